/*
 * Wires a screen's navigation drawer. Its list names the three story lists, and a tap starts
 * StoryTable with that list's type and then closes the drawer. The action bar's home button opens
 * or closes the drawer through mDrawerToggle. The screen must hand its ActionBarSherlock menu
 * items to that public toggle, because the support toggle's own handler takes the platform
 * MenuItem type.
 */
package com.melvono.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class NavigationDrawerSetup {

	// the story lists, in the order of their type: 1 football, 2 basketball, 3 all
	static final String[] STORY_LISTS = { "Football Stories", "Basketball Stories", "All Stories" };

	public SherlockDrawerToggle mDrawerToggle;

	public NavigationDrawerSetup(final SherlockActivity activity, final DrawerLayout drawerLayout,
			final ListView drawerList) {
		drawerList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, STORY_LISTS));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent mStories = new Intent(activity, StoryTable.class);
				// Positions count from 0 and types from 1: tapping row 1, Basketball Stories,
				// sends type 2.
				mStories.putExtra("type", position + 1);
				activity.startActivity(mStories);
				drawerLayout.closeDrawer(drawerList);
			}
		});

		// Both calls are needed for the home item to appear and be delivered as android.R.id.home.
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		activity.getSupportActionBar().setHomeButtonEnabled(true);
		mDrawerToggle = new SherlockDrawerToggle(activity, drawerLayout);
		drawerLayout.setDrawerListener(mDrawerToggle);
		// Called after the listener is set, so the indicator matches the drawer's current state.
		mDrawerToggle.syncState();
	}

	/** The support library's drawer toggle, taking ActionBarSherlock's menu items. */
	public static class SherlockDrawerToggle extends ActionBarDrawerToggle {

		private final DrawerLayout drawerLayout;

		SherlockDrawerToggle(Activity activity, DrawerLayout drawerLayout) {
			super(activity, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
			this.drawerLayout = drawerLayout;
		}

		/** The home item opens or closes the drawer; any other item is left to the screen. */
		public boolean onOptionsItemSelected(MenuItem item) {
			if (item.getItemId() != android.R.id.home)
				return false;
			// isDrawerVisible is also true while the drawer is only partly out, so a press during
			// a slide closes it instead of opening it again.
			if (drawerLayout.isDrawerVisible(GravityCompat.START))
				drawerLayout.closeDrawer(GravityCompat.START);
			else
				drawerLayout.openDrawer(GravityCompat.START);
			return true;
		}
	}
}
