/*
 * One WebView, with JavaScript on, holds the form that the thread screen passes in. Its client
 * decides from each page start whether the form has been sent. The siteURL prefix check means that
 * navigation to other hosts never ends the screen.
 */
package com.melvono.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Shows the site's reply page (extras "html" and "url"); its own form posts the reply with the
 * session cookies. When the site sends the WebView on to another of its pages, the reply is
 * posted: the result is 1, and the thread reloads.
 */
public class MessageReply extends SherlockActivity {

	WebView browsermain;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("Reply");
		Bundle extras = getIntent().getExtras();
		final String replyURL = extras.getString("url");
		final String siteURL = "https://" + getResources().getString(R.string.siteName) + ".forums.melvono.com/";

		browsermain = new WebView(this);
		browsermain.getSettings().setJavaScriptEnabled(true);
		browsermain.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The equals check stops the reply page's own start from counting as a post; a
				// thread page after a submit, such as one ending in page-2#post-503, finishes the
				// screen.
				if (url.startsWith(siteURL) && !url.equals(replyURL)) {
					setResult(1);
					finish();
				}
			}
		});
		this.setContentView(browsermain);
		// Using the reply URL as the base makes the form's relative action and links resolve
		// against the reply page.
		browsermain.loadDataWithBaseURL(replyURL, extras.getString("html"), "text/html", "utf-8", null);
	}
}
