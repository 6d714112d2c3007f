/*
 * Drives the thread screen, mMessage, against the local site. It covers loading a thread with its
 * title, session cookie and tracker hit, refreshing, choosing another page, three redirect cases,
 * replying with or without a quote, and where tapped links go. Most tests sign in first with
 * Site.subscribe. The links test does not, so its load ends in the access dialog.
 */
package com.melvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	/**
	 * This is the thread's full URL on the forum host, against which the reply links and the
	 * cookie are checked.
	 */
	static final String THREAD = "https://missouri.forums.melvono.com/threads/big-game.12/";

	@Before
	public void site() throws Exception {
		Site.start();
	}

	static mMessage thread(String message, int pageCount) {
		// Every screen starts on page 1; pageCount sets how many pages the picker can offer.
		Intent intent = new Intent().putExtra("message", message).putExtra("page", 1).putExtra("page_count", pageCount);
		return Robolectric.buildActivity(mMessage.class, intent).setup().get();
	}

	/** Waits for the thread's WebView to show a page holding text, and returns the page. */
	static String shows(mMessage screen, String text) throws InterruptedException {
		// Nothing is loaded before the first page arrives, so null is tested before the data is
		// read.
		Site.waitFor(() -> shadowOf(screen.browsermain).getLastLoadDataWithBaseURL() != null
				&& shadowOf(screen.browsermain).getLastLoadDataWithBaseURL().data.contains(text));
		return shadowOf(screen.browsermain).getLastLoadDataWithBaseURL().data;
	}

	static WebViewClient links(mMessage screen) {
		return shadowOf(screen.browsermain).getWebViewClient();
	}

	@Test
	public void threadLoadsWithTitlePostsCookiesAndReadEvent() throws Exception {
		Site.subscribe();
		mMessage screen = thread("threads/big-game.12/", 1);
		String page = shows(screen, "Who is ready for Saturday?");
		assertEquals("Big game thread", screen.getTitle());
		// With one page, the thread shows no page picker.
		assertFalse(page.contains("Load Another Page"));
		// The login's session cookie must also be present in the WebView's CookieManager for the
		// thread URL.
		assertTrue(CookieManager.getInstance().getCookie(THREAD).contains("xf_session="));
		// The first hit on the app tracker marks the thread as read, labelled with the site name
		// in capitals.
		Map<String, String> hit = screen.getTracker(mMessage.TrackerName.APP_TRACKER).sent.get(0);
		assertEquals("Message", hit.get("category"));
		assertEquals("Read", hit.get("action"));
		assertEquals("MISSOURI", hit.get("label"));

		ProgressDialog first = screen.MyDialog;
		// Refresh must replace MyDialog with a new progress dialog and close that dialog once the
		// reload ends.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.forum_refresh));
		assertNotSame(first, screen.MyDialog);
		Site.waitFor(() -> !screen.MyDialog.isShowing());
	}

	@Test
	public void pagePickerLoadsAnotherPage() throws Exception {
		Site.subscribe();
		mMessage screen = thread("threads/big-game.12/", 2);
		assertTrue(shows(screen, "Who is ready for Saturday?").contains("Load Another Page"));

		// The WebView's client takes the page-picker link itself and shows a list of pages instead
		// of loading it.
		assertTrue(links(screen).shouldOverrideUrlLoading(screen.browsermain, "loadpageforme1234"));
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		ProgressDialog shown = screen.MyDialog;
		// Item 0 is the page already shown, so no load starts and MyDialog stays the same object.
		shadowOf(picker).clickOnItem(0);
		assertSame(shown, screen.MyDialog);
		// Item 1 loads page 2, whose post text appears, and the screen records 2 in page.
		shadowOf(picker).clickOnItem(1);
		shows(screen, "Kickoff is at eleven.");
		assertEquals(2, screen.page);
	}

	@Test
	public void redirects() throws Exception {
		Site.subscribe();
		// followed by the client
		shows(thread("threads/moved.13/", 1), "This thread lives on the network host now.");
		// loaded again from its Location
		shows(thread("threads/old.14/", 1), "Who is ready for Saturday?");
		// anywhere else
		thread("threads/gone.15/", 1);
		// Only the third thread reaches this dialog; the two before it showed their text.
		assertEquals("Unable to Access Content", shadowOf((AlertDialog) Site.latestDialog()).getTitle());
	}

	@Test
	public void replyQuotesOrNotAndReloadsTheThreadOncePosted() throws Exception {
		Site.subscribe();
		mMessage screen = thread("threads/big-game.12/", 1);
		shows(screen, "Who is ready for Saturday?");

		// The client takes the quote link and asks whether to quote the post.
		assertTrue(links(screen).shouldOverrideUrlLoading(screen.browsermain, THREAD + "reply?quote=501"));
		// On the negative answer, the test expects a URL whose quote parameter has become quote123
		// and a form with no QUOTE tag.
		Site.press(Site.latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		// The reply page is fetched before MessageReply starts, so the test waits for the started
		// intent.
		Site.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		Intent unquoted = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(THREAD + "reply?quote123=501", unquoted.getStringExtra("url"));
		assertFalse(unquoted.getStringExtra("html").contains("[QUOTE="));

		assertTrue(links(screen).shouldOverrideUrlLoading(screen.browsermain, THREAD + "reply?quote=501"));
		Site.press(Site.latestDialog(), DialogInterface.BUTTON_POSITIVE);
		Site.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		IntentForResult quoted = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MessageReply.class.getName(), quoted.intent.getComponent().getClassName());
		// The thread starts replies with request code 222.
		assertEquals(222, quoted.requestCode);
		assertEquals(THREAD + "reply?quote=501", quoted.intent.getStringExtra("url"));
		// The positive answer keeps the quote, and the form arrives pre-filled with a QUOTE tag
		// naming the author and post 501.
		assertTrue(quoted.intent.getStringExtra("html").contains("[QUOTE=\"fan, post: 501\"]"));

		MessageReply reply = Robolectric.buildActivity(MessageReply.class, quoted.intent).setup().get();
		assertEquals(THREAD + "reply?quote=501", shadowOf(reply.browsermain).getLastLoadDataWithBaseURL().baseUrl);
		WebViewClient replyClient = shadowOf(reply.browsermain).getWebViewClient();
		// The reply page's own start does not finish the screen.
		replyClient.onPageStarted(reply.browsermain, THREAD + "reply?quote=501", null);
		assertFalse(reply.isFinishing());
		// Landing on a thread page after posting finishes it with result 1.
		replyClient.onPageStarted(reply.browsermain, THREAD + "page-2#post-503", null);
		assertTrue(reply.isFinishing());
		assertEquals(1, shadowOf(reply).getResultCode());

		ProgressDialog before = screen.MyDialog;
		// Result 1 makes the thread reload, which shows a new progress dialog.
		shadowOf(screen).receiveResult(quoted.intent, 1, null);
		assertNotSame(before, screen.MyDialog);
		Site.waitFor(() -> !screen.MyDialog.isShowing());
	}

	@Test
	public void linksOpenStoriesBrowserOrStayInTheThread() throws Exception {
		mMessage screen = thread("threads/big-game.12/", 1);
		// Waiting here lets the first load end before any links are tried.
		Site.latestDialog(); // the load ends, without a session, in the access dialog
		WebViewClient links = links(screen);

		// A story link opens StoryView with the CID value as storyID.
		assertTrue(links.shouldOverrideUrlLoading(screen.browsermain, "http://missouri.sportsite.example/content.asp?CID=7"));
		assertEquals("7", shadowOf(screen).getNextStartedActivity().getStringExtra("storyID"));
		// Parameters after the ID are cut off, so the ID is still 7.
		assertTrue(links.shouldOverrideUrlLoading(screen.browsermain, "http://missouri.sportsite.example/content.asp?CID=7&page=2"));
		Intent story = shadowOf(screen).getNextStartedActivity();
		assertEquals(StoryView.class.getName(), story.getComponent().getClassName());
		assertEquals("7", story.getStringExtra("storyID"));

		// A link on the forum host returns false, so the WebView loads it in place.
		assertFalse(links.shouldOverrideUrlLoading(screen.browsermain, THREAD + "posts/501/like"));

		// A link to any other host opens in the browser through ACTION_VIEW.
		assertTrue(links.shouldOverrideUrlLoading(screen.browsermain, "https://www.example.com/news"));
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://www.example.com/news"), browser.getData());
	}
}
