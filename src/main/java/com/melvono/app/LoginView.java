/*
 * Builds the login form in code and sends its two fields as a POST to the forum's login path. A
 * reply without the logged-out marker finishes the screen. Anything else shows a toast and leaves
 * the screen open for another try. The caller, which started this screen for a result, acts on the
 * finish.
 */
package com.melvono.app;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/** Signs in to the forums; the session cookies land in PersistentCookieStore and the result is 1. */
public class LoginView extends SherlockActivity {

	/**
	 * These fields are package-private so tests can fill them and press the button directly, as
	 * Site.logIn does.
	 */
	EditText username, password;

	Button loginbtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("Login");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		username = new EditText(this);
		username.setHint("Username");
		password = new EditText(this);
		password.setHint("Password");
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		loginbtn = new Button(this);
		loginbtn.setText("Login");
		layout.addView(username);
		layout.addView(password);
		layout.addView(loginbtn);
		this.setContentView(layout);

		loginbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
	}

	void login() {
		RequestParams params = new RequestParams();
		params.put("login", username.getText().toString());
		params.put("password", password.getText().toString());

		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(new PersistentCookieStore(this));
		client.setUserAgent("rivals-app");
		// AsyncHttpClient delivers these callbacks on the main looper, which lets them finish the
		// activity and show toasts; tests idle that looper to see the outcome.
		client.post("https://" + getResources().getString(R.string.siteName) + ".forums.melvono.com/login/login",
				params, new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						// Non-2xx statuses and network errors land here and are treated the same
						// as a wrong password.
						refused();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						// the site marks a page for a visitor without a session "loggedout"
						if (responseString.toLowerCase().indexOf("loggedout") != -1) {
							refused();
							return;
						}
						// The thread screen reloads on result 1 once its access dialog sent the
						// user here, as AccessTest checks.
						setResult(1);
						finish();
					}
				});
	}

	void refused() {
		Toast.makeText(this, "Unable to log in: check your username and password", Toast.LENGTH_LONG).show();
	}
}
