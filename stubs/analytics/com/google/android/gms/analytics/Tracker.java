/*
 * Stand-in for Google Analytics' Tracker: it keeps each hit sent, in order, and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {

	/**
	 * The real Tracker has no such list.
	 */
	public final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();

	public void send(Map<String, String> hit) {
		sent.add(hit);
	}
}
