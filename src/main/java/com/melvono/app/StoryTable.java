/*
 * Shows the story list for one sport. onCreate reads the sport type from the launching intent,
 * titles the screen, shows a cancellable progress dialog and fetches the story index; on success
 * the page goes to PanelBuilder.createList with the list view, and the dialog is dismissed either
 * way. The navigation drawer is set up alongside, and its toggle receives option-menu taps.
 */
package com.melvono.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class StoryTable extends SherlockActivity {

	ProgressDialog MyDialog;

	ListView story_list;

	String _html;

	Handler handler;

	
	NavigationDrawerSetup navDrawer;

	
	final SherlockActivity myApp = this;

	int type;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor(getResources().getString(
						R.string.primaryColor))));
		this.setContentView(R.layout.forummain);
		
		// Types 1 and 2 name a sport in the title; any other value leaves the prefix empty, and
		// the same value is passed on to filter the list.
		type = this.getIntent().getExtras().getInt("type");

		story_list = (ListView) findViewById(R.id.forum_list);
		String storytype = "";
		if(type==1)
			storytype = "Football ";
		if(type==2)
			storytype = "Basketball ";
		
		this.setTitle(storytype+"Stories");
		
		MyDialog = ProgressDialog.show(myApp, "Loading "+storytype+"Stories",
				" Loading. Please wait ... ", true, true,
				new DialogInterface.OnCancelListener() {
					// Cancelling the dialog before the response arrives closes the screen.
					public void onCancel(DialogInterface dialog) {
						StoryTable.this.finish();
					}
				});

		AsyncHttpClient client = new AsyncHttpClient();
		client.get("http://"+getResources().getString(R.string.siteName)+".sportsite.example/storyindex.asp?show=75&Month=90", new TextHttpResponseHandler() {
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		    	Log.e("STRING", String.valueOf(responseString));
		        Log.e("Fail", String.valueOf(throwable.getLocalizedMessage()));
		        // The dialog is also dismissed on failure, leaving the list empty.
		        MyDialog.dismiss();
		    }

		    @Override
		    public void onSuccess(int statusCode, Header[] headers, String responseString) {
		    	PanelBuilder.createList(myApp, responseString, 0, type, story_list);
		    	
		    	MyDialog.dismiss();
		    }
		});
		
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		ListView drawerList =(ListView) findViewById(R.id.left_drawer);

		navDrawer = new NavigationDrawerSetup(this,  drawerLayout, drawerList);     

	}



	@Override
    public boolean onOptionsItemSelected(MenuItem menuItem){    

		// Returning true regardless marks every menu item as handled, whether or not the drawer
		// toggle consumed it.
		if(navDrawer.mDrawerToggle.onOptionsItemSelected(menuItem) ) {
			
		}
		return true;
	}
	
}
