/*
 * Downloads one story page by its storyID extra, cuts the story out with ParseStory and shows it
 * in a WebView. A cancelable progress dialog stays up during the load. Pages come either in the
 * usual layout or as a short blip, which returnHTML signals by returning ISAMESSAGE. The share and
 * Facebook parts are stripped from either kind before display.
 */
package com.melvono.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class StoryView extends SherlockActivity {

	/**
	 * Tests read MyDialog and browsermain to learn when a load ended and what it showed.
	 */
	ProgressDialog MyDialog;

	WebView browsermain;

	String storyID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor(getResources().getString(
						R.string.primaryColor))));
		browsermain = new WebView(this);
		browsermain.getSettings().setJavaScriptEnabled(true);
		this.setContentView(browsermain);

		storyID = this.getIntent().getExtras().getString("storyID");
		final String siteURL = "http://" + getResources().getString(R.string.siteName) + ".sportsite.example/";

		MyDialog = ProgressDialog.show(this, "Loading Story",
				" Loading. Please wait ... ", true, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Backing out of the loading dialog closes the whole screen, since nothing
						// is shown yet.
						StoryView.this.finish();
					}
				});

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(siteURL + "content.asp?CID=" + storyID, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// String.valueOf keeps a null message from breaking the log call. Only the dialog
				// goes and the WebView stays empty, which StoryTest expects for a story the site
				// lacks.
				Log.e("Fail", String.valueOf(throwable.getLocalizedMessage()));
				MyDialog.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				ParseStory parseStory = new ParseStory();
				String html = parseStory.returnHTML(responseString, storyID);
				if (html.equals("ISAMESSAGE"))
					html = parseStory.returnHTMLBlip(responseString, storyID);
				html = parseStory.removeFacebook(parseStory.removeShareThis(html));

				// With the site root as base, the story's relative links and images resolve.
				browsermain.loadDataWithBaseURL(siteURL, html, "text/html", "utf-8", null);
				MyDialog.dismiss();
			}
		});
	}
}
