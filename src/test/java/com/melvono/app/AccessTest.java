/*
 * Checks what a thread screen does when the site refuses it for lack of a session. It covers the
 * access dialog's three buttons and cancel, a subscriber signing in through the dialog and then
 * seeing the thread, and a wrong password keeping LoginView open. Every test first starts the
 * local SiteServer. accessDialog waits until that dialog, not the loading one, is shown.
 */
package com.melvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.melvono.stub.SiteServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccessTest {

	@Before
	public void site() throws Exception {
		Site.start();
	}

	/** The access dialog that a thread read without a session shows. */
	static AlertDialog accessDialog() throws InterruptedException {
		AlertDialog dialog = (AlertDialog) Site.latestDialog();
		assertEquals("Unable to Access Content", shadowOf(dialog).getTitle());
		return dialog;
	}

	@Test
	public void accessDialogButtons() throws Exception {
		// Each case opens a fresh thread screen, since the one before has finished or moved on to
		// login.
		mMessage screen = MessageTest.thread("threads/big-game.12/", 1);
		// The positive button opens the subscribe page in a browser and closes the thread.
		Site.press(accessDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent trial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, trial.getAction());
		assertTrue(trial.getDataString().startsWith("https://secure.melvono.com/nssubscribe.asp?sid=1&"));
		assertTrue(screen.isFinishing());

		screen = MessageTest.thread("threads/big-game.12/", 1);
		// The neutral button starts LoginView for a result and keeps the thread open to receive
		// it.
		Site.press(accessDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(LoginView.class.getName(),
				shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertFalse(screen.isFinishing());

		screen = MessageTest.thread("threads/big-game.12/", 1);
		Site.press(accessDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());

		screen = MessageTest.thread("threads/big-game.12/", 1);
		accessDialog().cancel();
		// The cancel listener runs on the main looper, which must be idled before the screen
		// reports finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void subscriberLogsInAndTheThreadLoads() throws Exception {
		SiteServer.addSubscriber("fan", "tigers");
		mMessage screen = MessageTest.thread("threads/big-game.12/", 1);
		Site.press(accessDialog(), DialogInterface.BUTTON_NEUTRAL);
		IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();

		// LoginView starts from the very intent the thread sent, as it would on a device.
		LoginView loginView = Site.logIn(Robolectric.buildActivity(LoginView.class, login.intent).setup().get(), "tigers");
		assertTrue(loginView.isFinishing());
		assertEquals(1, shadowOf(loginView).getResultCode());

		// Handing result 1 back to the thread triggers the reload that shows the first post.
		shadowOf(screen).receiveResult(login.intent, 1, null);
		MessageTest.shows(screen, "Who is ready for Saturday?");
	}

	@Test
	public void wrongPasswordKeepsLoginOpen() throws Exception {
		SiteServer.addSubscriber("fan", "tigers");
		// This password differs from the one stored for the subscriber, so the site answers with
		// its logged-out page.
		LoginView loginView = Site.logIn(Robolectric.setupActivity(LoginView.class), "lions");
		assertFalse(loginView.isFinishing());
		assertEquals("Unable to log in: check your username and password", ShadowToast.getTextOfLatestToast());
	}
}
