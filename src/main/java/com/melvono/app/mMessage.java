/*
 * Shows one forum thread in a WebView: it fetches the thread page over HTTP with the persistent
 * session cookies, rewrites the HTML through ParseMessageData on a worker thread, and loads the
 * result into the WebView on the UI thread. onCreate copies the HTTP client's cookies into the
 * WebView's cookie manager, reads the thread id and page numbers from the launching Intent, and
 * starts the first load. The WebViewClient installed by setupBrowser intercepts taps: a sentinel
 * link opens a page picker, quote and compose links open the reply screen, story links open
 * StoryView, like links load in place, and other links go to an external browser. A page marked as
 * logged out, or a failed fetch, shows a dialog offering sign-up, login or leaving, and a result
 * code of 1 from the login or reply screens reloads the thread.
 */
package com.melvono.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.TextHttpResponseHandler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.cookie.Cookie;
import org.apache.http.protocol.HttpContext;

public class mMessage extends SherlockActivity {
    /**
     * Keys for the tracker cache in mTrackers; getTracker builds the tracker for every key from
     * the same configuration resource, so the keys differ only as cache slots.
     */
    public enum TrackerName {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER,
    }

    /**
     * Progress dialog of the most recent load; loadMessage and downloadReply each replace it, and
     * the response handlers and onPageFinished dismiss whichever dialog this field holds at that
     * moment.
     */
    ProgressDialog MyDialog;
    WebView browsermain;
    /**
     * Resolved in onCreate from the saved board number and passed on to the reply screen.
     */
    String forumID;
    /**
     * Thread path appended to the site URL for every load and passed to the reply screen as the
     * thread id.
     */
    String messageID;
    String _html, linkURL, linkName;
    Handler handler;
    SherlockActivity myApp = this;
    Button postbtn, linkbtn, cancelbtn, quotebtn;
    ArrayList<String> messagePost;
    ForumData forums;
    NavigationDrawerSetup navDrawer;
    /**
     * Parser of the latest loaded page; compose links and downloadReply read it later, so a thread
     * load must have reached the parsing step before they run.
     */
    ParseMessageData pData;
    boolean loadingReply, isLink;
    /**
     * Vertical offset to restore once a page finishes loading; zero means no restore.
     */
    int scrollY;
    EditText subject, body;
    String curRepMessage;
    int curMessageLoc;
    ImageButton downbtn;
    /**
     * Number of pages in the thread and the page shown, both from the launching Intent; page is
     * 1-based and drives the page suffix in loadMessage.
     */
    int page_count = 1;
    int page = 1;
    /**
     * Filled lazily by getTracker, one Tracker per key.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor(getResources().getString(R.string.primaryColor))));
        forums = new ForumData(this);
        setContentView(R.layout.messagewithdownarrow);
        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when an extra is absent, so a launch without page numbers leaves page
        // at 0 and loadMessage adds no page suffix.
        messageID = extras.getString("message");
        page_count = extras.getInt("page_count");
        page = extras.getInt("page");

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The board number defaults to 1 when none has been saved.
        int curForum = mPrefs.getInt("curBoard", 1);

        PersistentCookieStore myCookieStore = new PersistentCookieStore(myApp);
        List<Cookie> cookies = myCookieStore.getCookies();

        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();

        // Each cookie from the HTTP client's persistent store is copied into the WebView's cookie
        // manager under its own domain, so the WebView carries the same session as the
        // AsyncHttpClient calls; only name=value is copied, not path or expiry.
        for (int i = 0; i < cookies.size(); i++) {
            Cookie eachCookie = cookies.get(i);
            String cookieString = eachCookie.getName() + "=" + eachCookie.getValue();
            cookieManager.setCookie(eachCookie.getDomain(), cookieString);
        }
        // Writes the copied cookies out through the legacy sync manager; startSync below keeps it
        // syncing while the activity runs.
        CookieSyncManager.getInstance().sync();
        forumID = forums.getForumID(curForum);
        CookieSyncManager.createInstance(myApp);
        CookieSyncManager.getInstance().startSync();
        browsermain = (WebView) findViewById(R.id.webviewmessage);
        browsermain.getSettings().setJavaScriptEnabled(true);
        browsermain.getSettings().setPluginState(WebSettings.PluginState.ON);

        // The first load can start before setupBrowser installs the WebViewClient, because the
        // fetch is asynchronous and the WebView only receives HTML later in the UI-thread
        // callback.
        loadMessage("https://" + getResources().getString(R.string.siteName) + ".forums.melvono.com/" + messageID);

        setupBrowser();

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        navDrawer = new NavigationDrawerSetup(this, drawerLayout, drawerList);
        downbtn = (ImageButton) findViewById(R.id.downbtn);
        // pageDown with true jumps the WebView to the bottom of the content rather than scrolling
        // by one screen.
        downbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                browsermain.pageDown(true);
            }
        });

        // Get tracker.
        Tracker t = getTracker(TrackerName.APP_TRACKER);

        // Send a read event.
        t.send(new HitBuilders.EventBuilder().setCategory("Message").setAction("Read")
                .setLabel(getResources().getString(R.string.siteNameUppercase)).build());
    }

    /**
     * Creates the tracker for a key on first request and caches it; synchronized so two concurrent
     * first calls cannot build two trackers for the same key.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTrackers.put(trackerId, analytics.newTracker(R.xml.global_tracker));

        }
        return mTrackers.get(trackerId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (navDrawer.mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Refresh reloads the current page, keeping the page number chosen last; every other item
        // is consumed without action, since the method returns true for all items.
        switch (item.getItemId()) {
        case R.id.forum_refresh:
            loadMessage("https://" + getResources().getString(R.string.siteName) + ".forums.melvono.com/" + messageID);
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * Appends the page suffix, shows a cancelable progress dialog, fetches the page with the
     * persistent cookies, and hands the HTML to a worker thread for parsing. For page 3 the text
     * page-3 is appended with no separator added; pages 0 and 1 add nothing.
     */
    public void loadMessage(String url) {
        String page_string = "";
        if (page > 1) page_string = "page-" + page;
        url = url + page_string;
        // Kept final so the failure handler can compare redirect targets against the URL actually
        // requested, including its page suffix.
        final String requestUrl = url;

        Log.e("URL", url);
        // Cancelling the dialog with the back key closes the whole activity, not just the request.
        MyDialog = ProgressDialog.show(myApp, "Loading Message", " Loading. Please wait ... ", true, true,
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
        AsyncHttpClient client = new AsyncHttpClient();
        // A new client and cookie store are made per request; the store reads the cookies saved
        // for the app, so cookies set by a login are used on the next load.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(myApp);
        client.setCookieStore(myCookieStore);
        client.setUserAgent("rivals-app");
        // Only a 307 whose location starts with the fixed host prefix is followed by the client;
        // any other redirect is not followed and arrives in onFailure as a 3xx status.
        client.setRedirectHandler(new RedirectHandler() {

            @Override
            public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
                return URI.create(response.getFirstHeader("location").getValue());
            }

            @Override
            public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                if (response.getStatusLine().getStatusCode() == 307 && response.containsHeader("location")
                        && response.getFirstHeader("location").getValue().startsWith("https://n.melvono.com/"))
                    return true;
                return false;
            }
        });
        client.get(url, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (MyDialog.isShowing()) {
                    MyDialog.dismiss();
                }
                // A 307 that was not followed is loaded again from its Location header
                if (statusCode == 307 && headers != null && headers.length > 0) {
                    for (Header header : headers) {
                        // The header name is matched case-sensitively as Location and the target
                        // must pass isSiteLocation; loadMessage appends the current page suffix
                        // again to the redirect target, and the call recurses for each further
                        // redirect.
                        if (header.getName().equals("Location") && isSiteLocation(requestUrl, header.getValue())) {
                            loadMessage(header.getValue());
                            return;
                        }
                    }
                }
                if (headers != null) {
                    for (Header header : headers) {
                        Log.e("Fail", "KDR " + header.getName() + " : " + header.getValue());
                    }

                    Log.e("Fail", "S " + headers.toString());
                }
                if (responseString != null) Log.e("Fail", responseString);
                // Every other failure, including network errors with no headers, ends in the
                // access dialog.
                showLoginMessage();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // A "loggedout" marker in the <html> tag means the user has no access
                int html_start = responseString.indexOf("<html");
                if (html_start != -1) {
                    // The search for the closing bracket starts after the five characters of
                    // <html, so the offset is shifted back to an absolute index. For <html
                    // class="x"> at index 0 the offset is 10 and html_end becomes 15, so the tag
                    // text without its bracket is checked.
                    int html_end = responseString.substring(html_start + 5).indexOf(">");
                    if (html_end != -1)
                    {
                        html_end += html_start + 5;
                        // toLowerCase makes the match case-insensitive, so LoggedOut in the tag
                        // also counts.
                        if (responseString.substring(html_start, html_end).toLowerCase().indexOf("loggedout") != -1) {
                            MyDialog.dismiss();
                            showLoginMessage();
                        }
                    }

                }
                final String response = responseString;
                // Parsing runs off the UI thread; the title and WebView are only touched inside
                // runOnUiThread below.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        _html = response;

                        pData = new ParseMessageData();

                        String tempHTML = pData.newHTMLParse(_html, myApp);
                        // Points stylesheet and image paths at a different theme directory;
                        // replace changes every occurrence.
                        tempHTML = tempHTML.replace("default/xenforo", "rivals_base/xenforo");

                        // Each closing form tag gets a link to the sentinel href
                        // loadpageforme1234, which shouldOverrideUrlLoading turns into the page
                        // picker instead of a navigation.
                        if (page_count > 1) tempHTML = tempHTML
                                .replace(
                                        "</form>",
                                        "<center><a href=\"loadpageforme1234\" class=\"control1\">Load Another Page</a></center></form>");
                        final String final_html = tempHTML;
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                myApp.setTitle(pData.messageTitle);

                                browsermain.setScrollbarFadingEnabled(true);
                                browsermain.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                                browsermain.loadDataWithBaseURL("", final_html, "text/html", "utf-8",
                                        "http://missouri.forums.melvono.com/");
                                MyDialog.dismiss();
                            }
                        });

                    }

                });

                t.start();
            }
        });
    }

    /**
     * Accepts a redirect target that starts with the fixed host prefix, or an https URI on the
     * same host as the request, compared case-insensitively. A relative location has no host and
     * is refused, as is a plain-http target on the same host or any string the URI parser rejects.
     */
    private static boolean isSiteLocation(String requestUrl, String location) {
        if (location == null) return false;
        if (location.startsWith("https://n.melvono.com/")) return true;
        try {
            URI target = new URI(location);
            URI source = new URI(requestUrl);
            return "https".equalsIgnoreCase(target.getScheme()) && target.getHost() != null
                    && target.getHost().equalsIgnoreCase(source.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Offers three ways out of a page the user cannot read: the sign-up page in an external
     * browser, the login screen under request code 222, or leaving. Every choice but Login, and
     * cancelling the dialog, finishes the activity; after login, onActivityResult reloads when the
     * result code is 1.
     */
    public void showLoginMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
        builder.setTitle("Unable to Access Content");
        builder.setMessage("You must be an Ultimate Ticket subscriber to view this message.");
        builder.setPositiveButton("Free Trial", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Uri uriUrl = Uri
                        .parse("https://secure.melvono.com/nssubscribe.asp?sid="
                                + getResources().getString(R.string.SID)
                                + "&strk=lmastnew&plan=4&term=12&up=4:1");
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchBrowser);
                finish();
            }
        });

        builder.setNeutralButton("Login", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent mLogin = new Intent(myApp, LoginView.class);
                startActivityForResult(mLogin, 222);
            }
        });
        builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Installs the client that sees every link tapped in the rendered thread; the checks run in
     * order and the first match wins.
     */
    public void setupBrowser() {
        browsermain.getSettings().setJavaScriptEnabled(true);
        browsermain.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // A stored offset is restored after a 200 ms delay and then cleared, so later
                // loads start at the top.
                if (scrollY != 0) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            browsermain.scrollTo(0, scrollY);
                            scrollY = 0;
                            MyDialog.dismiss();
                        }
                    }, 200);
                } else if (MyDialog.isShowing()) {
                    MyDialog.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("URL", url);
                // Returning false lets the WebView load like links itself, with its copied
                // cookies, instead of sending them to the external browser below.
                if (url.indexOf("/like") != -1) {
                    return false;
                }
                if (url.indexOf("loadpageforme1234") != -1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
                    builder.setTitle("Select a Page:");
                    // Labels run from 1 to page_count; with page_count 3 they are 1, 2 and 3, and
                    // tapping 2 gives which 1, so page becomes 2 and the thread reloads with the
                    // page-2 suffix. Picking the current page does nothing.
                    final String[] pages = new String[page_count];
                    for (int j = 1; j <= page_count; j++)
                        pages[j - 1] = "" + j;
                    builder.setCancelable(true);
                    builder.setItems(pages, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (page != (which + 1)) {
                                page = (which + 1);
                                loadMessage("https://" + getResources().getString(R.string.siteName)
                                        + ".forums.melvono.com/" + messageID);

                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return true;
                }
                // YES fetches the reply form with the quote parameter as given; NO first rewrites
                // ?quote to ?quote123, changing the parameter name in the request.
                if (url.indexOf("reply?quote=") != -1) {
                    final String reply_url = url;
                    new AlertDialog.Builder(myApp).setTitle("Quote Message?")
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadReply(reply_url);
                                }
                            }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadReply(reply_url.replace("?quote", "?quote123"));
                                }
                            }).show();

                    return true;
                } else if (url.indexOf("rivals_board_compose") != -1) {
                    // The message id sits between the first question mark and the next ampersand,
                    // and the post index is every character after the first loc. For a URL ending
                    // ?987&loc5, replyMessage is 987 and loc is 5, which picks the subject and
                    // post text out of pData.
                    int start = url.indexOf("?");
                    start++;
                    int end = url.indexOf("&", start);
                    String replyMessage = url.substring(start, end);
                    start = url.indexOf("loc") + 3;

                    Intent replyMessages = new Intent(myApp, MessageReply.class);

                    int loc = Integer.parseInt(url.substring(start));

                    replyMessages.putExtra("messageID", replyMessage);
                    replyMessages.putExtra("threadID", messageID);
                    replyMessages.putExtra("title", pData.returnSubject(loc));
                    replyMessages.putExtra("quote", pData.returnPost(loc));
                    replyMessages.putExtra("forumID", forumID);
                    startActivityForResult(replyMessages, 222);
                    return true;
                } else if (url.indexOf("content.asp?CID") != -1) {

                    Intent mStory = new Intent(myApp, StoryView.class);
                    // 16 is the length of content.asp?CID=, so start lands on the id, which runs
                    // to the next ampersand or the end; content.asp?CID=42&x=1 gives 42.
                    int start = url.indexOf("content.asp?CID=");
                    start += 16;
                    int end = url.indexOf("&", start);
                    if (end == -1) mStory.putExtra("storyID", url.substring(start));
                    else mStory.putExtra("storyID", url.substring(start, end));
                    startActivity(mStory);
                    return true;
                } else {
                    // Any other link opens outside the app, and returning true keeps the WebView
                    // on the thread.
                    Uri uriUrl = Uri.parse(url);
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                    startActivity(launchBrowser);
                    return true;
                }
            }
        });
    }

    /**
     * Fetches the reply form without following any redirect, parses it with the pData left by the
     * last thread load, and passes the parsed HTML and the source URL to the reply screen under
     * request code 222.
     */
    public void downloadReply(String url) {
        MyDialog = ProgressDialog.show(myApp, "Loading Reply", " Loading. Please wait ... ", true, true,
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(myApp);
        client.setCookieStore(myCookieStore);
        client.setUserAgent("rivals-app");
        client.setRedirectHandler(new RedirectHandler() {

            @Override
            public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
                return null;
            }

            @Override
            public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                return false;
            }
        });
        client.get(url, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed fetch only closes the dialog; the thread stays on screen and no message
                // is shown.
                if (MyDialog.isShowing()) {
                    MyDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                String tempHTML = pData.newHTMLParse(responseString, myApp);
                System.out.println(tempHTML);
                Intent replyMessages = new Intent(myApp, MessageReply.class);
                replyMessages.putExtra("html", tempHTML);
                replyMessages.putExtra("url", url);
                startActivityForResult(replyMessages, 222);
                MyDialog.dismiss();
            }
        });
    }

    /**
     * Returns the text before the first percent sign; the value must contain one, since indexOf
     * returns -1 otherwise and substring then throws.
     */
    public String getUSERID(String CookiePassed) {
        int ch1 = CookiePassed.indexOf("%");
        return CookiePassed.substring(0, ch1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so a result of 1 from either the login screen or the
        // reply screen reloads the current page.
        if (resultCode == 1) {
            loadMessage("https://" + getResources().getString(R.string.siteName) + ".forums.melvono.com/" + messageID);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.message, menu);

        return super.onCreateOptionsMenu(menu);
    }
}
