/*
 * Wires a story ListView. The rows and the click positions share one StoryDataList, so a clicked
 * position maps straight to its story ID, which StoryView reads as the storyID extra.
 */
package com.melvono.app;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;

public class PanelBuilder {

	/**
	 * Fills the list with the stories of the index page, selects a row, and opens the story of a
	 * row that is clicked.
	 */
	public static void createList(final SherlockActivity activity, String html, int selected, int type,
			ListView listView) {
		final StoryDataList stories = new StoryDataList(activity, listView, html, type);
		// the adapter was set before its data, so the list must hear that its rows changed
		stories.setSelected(selected);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked row is marked selected before the story opens; in StoryTest, row 1
				// of the all-stories list sends ID 102.
				stories.setSelected(position);
				Intent mStory = new Intent(activity, StoryView.class);
				mStory.putExtra("storyID", stories.returnStoryID(position));
				activity.startActivity(mStory);
			}
		});
	}
}
