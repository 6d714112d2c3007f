/*
 * Checks the story lists and the story screen against the local site: which stories each list
 * shows and how its rows read, and that a row opens its story. It also checks that ParseStory
 * strips the share, Facebook and related parts, and that a missing page or missing site only
 * closes the loading dialog. The helpers wait for MyDialog to close, which happens on both success
 * and failure.
 */
package com.melvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvono.stub.SiteServer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoryTest {

	@Before
	public void site() throws Exception {
		Site.start();
	}

	static StoryTable storyList(int type) throws InterruptedException {
		StoryTable table = Robolectric.buildActivity(StoryTable.class, new Intent().putExtra("type", type)).setup().get();
		Site.waitFor(() -> !table.MyDialog.isShowing());
		return table;
	}

	static String row(ListView list, int index) {
		// getView with no recycled view builds the row, and innerText joins its texts with spaces:
		// subject, then author, then date.
		return shadowOf((ViewGroup) list.getAdapter().getView(index, null, list)).innerText();
	}

	static String storyShown(String storyID) throws InterruptedException {
		StoryView story = Robolectric.buildActivity(StoryView.class, new Intent().putExtra("storyID", storyID)).setup().get();
		Site.waitFor(() -> !story.MyDialog.isShowing());
		// Null means nothing was loaded, which is what a failed download leaves.
		return shadowOf(story.browsermain).getLastLoadDataWithBaseURL() == null ? null
				: shadowOf(story.browsermain).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void footballListShowsOnlyFootballStories() throws Exception {
		StoryTable table = storyList(1);
		assertEquals("Football Stories", table.getTitle());
		// Type 1 keeps only the index's football rows, two of them.
		assertEquals(2, table.story_list.getAdapter().getCount());
		assertEquals("Tigers open fall camp Ann Carter 8/3/2026", row(table.story_list, 0));
		assertEquals("Depth chart questions Ann Carter 8/1/2026", row(table.story_list, 1));
	}

	@Test
	public void allStoriesListAndRowClickOpensTheStory() throws Exception {
		StoryTable table = storyList(3);
		// The all-stories list is titled Stories, not All Stories as in the drawer.
		assertEquals("Stories", table.getTitle());
		assertEquals(3, table.story_list.getAdapter().getCount());
		assertEquals("Guard commits to the Tigers Ben Ortiz 8/2/2026", row(table.story_list, 1));

		shadowOf(table.story_list).performItemClick(1);
		Intent started = shadowOf(table).getNextStartedActivity();
		assertEquals(StoryView.class.getName(), started.getComponent().getClassName());
		// Row 1's ID comes from the CID in its link.
		assertEquals("102", started.getStringExtra("storyID"));
	}

	@Test
	public void storyViewShowsAStoryWithoutShareAndFacebookParts() throws Exception {
		String page = storyShown("101");
		assertTrue(page.contains("eight starters back on offense"));
		assertFalse(page.contains("st_sharethis_vcount"));
		assertFalse(page.contains("<iframe"));
		assertFalse(page.contains("fb:comments"));
	}

	@Test
	public void storyViewShowsABlipWithoutRelatedStories() throws Exception {
		// Story 102 is a blip page, so the blip parser builds it.
		String page = storyShown("102");
		assertTrue(page.contains("A four-star guard gave his word"));
		assertFalse(page.contains("relatedcontainer"));
	}

	@Test
	public void pagesWithoutTheUsualPartsStillParse() {
		ParseStory parse = new ParseStory();
		// A page without the article part still yields a document, ending in an empty body.
		assertTrue(parse.returnHTML("<html><body>Not found</body></html>", "9").endsWith("<body></body></html>"));
		assertTrue(parse.returnHTML("<div id=\"article\"><div class=\"bd\">Eight starters are back.</div></div>", "9")
				.contains("Eight starters are back."));
		// A page holding only the fb-root div comes back unchanged.
		assertEquals("<div id=\"fb-root\"></div><p>story</p>", parse.removeFacebook("<div id=\"fb-root\"></div><p>story</p>"));
		// The blip text is kept and the related container is dropped.
		String blip = parse.returnHTMLBlip("<h2>Guard commits</h2><p>He said yes.</p><div id=\"relatedcontainer\"><div>Other</div>", "9");
		assertTrue(blip.contains("He said yes."));
		assertFalse(blip.contains("relatedcontainer"));
	}

	@Test
	public void pagesTheSiteDoesNotHoldDismissTheDialog() throws Exception {
		assertNull(storyShown("999"));

		// Serving a directory with no pages makes every request fail, so the list never gets an
		// adapter.
		SiteServer.start(new File("target/no-site"));
		assertNull(storyList(3).story_list.getAdapter());
	}
}
