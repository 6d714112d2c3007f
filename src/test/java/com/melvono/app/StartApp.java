/*
 * Runs the all-stories list, type 3, against the local site. It waits for the loading dialog to
 * close, then prints the list's title and each row's text.
 */
package com.melvono.app;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: the site stand-in with the sample pages, then StoryTable with type 3
 * through Robolectric; prints the title and the rows it shows. Not a test: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Site.start();
		StoryTable table = Robolectric.buildActivity(StoryTable.class, new Intent().putExtra("type", 3)).setup().get();
		Site.waitFor(() -> !table.MyDialog.isShowing());
		System.out.println(table.getTitle());
		// Rows are read through the adapter, so every row prints even though nothing lays the list
		// out.
		for (int i = 0; i < table.story_list.getAdapter().getCount(); i++)
			System.out.println(StoryTest.row(table.story_list, i));
	}
}
