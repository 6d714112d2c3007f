/*
 * Shared helpers for the Robolectric tests. They start the local SiteServer, poll the main looper
 * until a condition holds, sign in through LoginView, press dialog buttons and fetch the latest
 * dialog that is not a progress dialog. Network callbacks arrive on the main looper, so every wait
 * idles it in a loop.
 */
package com.melvono.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.melvono.stub.SiteServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Test helpers: the site stand-in with the sample pages in stubs/site, and waiting for loads. */
class Site {

	static void start() throws Exception {
		SiteServer.start(new File("stubs/site"));
	}

	/** Runs the main looper until done holds, for 15 s at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			// An assert ends the wait, so a stuck load fails the test with the message timed out
			// instead of hanging.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep gives the HTTP threads time to deliver their responses between
			// idles.
			Thread.sleep(10);
		}
	}

	/** Logs in through LoginView as a subscriber that the test adds. */
	static void subscribe() throws InterruptedException {
		SiteServer.addSubscriber("fan", "tigers");
		// The session cookies land in the persistent store, so screens opened later in the same
		// test are signed in.
		logIn(Robolectric.setupActivity(LoginView.class), "tigers");
	}

	static LoginView logIn(LoginView login, String password) throws InterruptedException {
		login.username.setText("fan");
		login.password.setText(password);
		login.loginbtn.performClick();
		// The wait returns on success, which finishes the screen, or on a toast, which any refusal
		// shows.
		waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
		return login;
	}

	/** Presses a button of a dialog; the dialog runs its listener on the main looper. */
	static void press(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog shown last, once it is not a progress dialog. */
	static Dialog latestDialog() throws InterruptedException {
		// Loading screens show a progress dialog first, so this waits past it for the dialog the
		// load ends in.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return ShadowDialog.getLatestDialog();
	}
}
