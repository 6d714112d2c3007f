/*
 * Stand-in for Google Analytics, which no registry here serves: it sends nothing anywhere.
 * Only the members this app calls; each Tracker keeps the hits sent to it.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	/**
	 * The configuration resource id is ignored here, while the real newTracker sets the Tracker up
	 * from that XML resource.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
