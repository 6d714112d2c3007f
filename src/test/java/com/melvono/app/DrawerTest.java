/*
 * Checks that the home item opens and closes StoryTable's drawer, and that the drawer's second row
 * starts the basketball list.
 */
package com.melvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

	/** Runs the drawer's slide to its end: Robolectric never draws. */
	static void settle(DrawerLayout drawer) {
		// 60 steps of 16 ms give the slide 960 ms of looper time to finish.
		for (int i = 0; i < 60; i++) {
			drawer.computeScroll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	@Test
	public void homeTogglesTheDrawerAndItsItemsOpenStoryLists() {
		StoryTable table = Robolectric.buildActivity(StoryTable.class, new Intent().putExtra("type", 3)).setup().get();
		DrawerLayout drawer = (DrawerLayout) table.findViewById(R.id.drawer_layout);

		// True means the toggle took the home item.
		assertTrue(shadowOf(table).clickMenuItem(android.R.id.home));
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		shadowOf(table).clickMenuItem(android.R.id.home);
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));

		// Row 1 is Basketball Stories, so the new list must receive type 2.
		shadowOf((ListView) table.findViewById(R.id.left_drawer)).performItemClick(1);
		Intent stories = shadowOf(table).getNextStartedActivity();
		assertEquals(StoryTable.class.getName(), stories.getComponent().getClassName());
		assertEquals(2, stories.getIntExtra("type", 0));
	}
}
