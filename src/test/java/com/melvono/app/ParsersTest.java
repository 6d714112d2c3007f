/*
 * Checks three HTML parsers on small inline pages. ParseForumData1 reads the forum thread list,
 * and ParseMessageData reads the older board listing and message page. Each expected list is in
 * page order, one entry per thread or post, so the assertions also show how raw markup becomes
 * each field.
 */
package com.melvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	/**
	 * Two thread items cover both branches of each field: the first is sticky, has page links and
	 * a comma in its reply count, and the second has none of these.
	 */
	static final String FORUM_LIST = "<ol class=\"discussionListItems\">"
			+ "<li id=\"thread-12\" class=\"discussionListItem visible sticky\">"
			+ "<div class=\"listBlock posterAvatar\"><span class=\"avatarContainer\"><a href=\"members/fan.1/\"><img src=\"data/avatars/s/0/1.jpg\"></a></span></div>"
			+ "<div class=\"listBlock main\"><div class=\"titleText\"><h3 class=\"title\"><a href=\"threads/big-game.12/unread\" class=\"PreviewTooltip\">Big game thread</a></h3>"
			+ "<div class=\"secondRow\"><div class=\"posterDate muted\"><a href=\"members/fan.1/\" class=\"username\">fan</a>"
			+ "<span class=\"itemPageNav\"><a href=\"threads/big-game.12/page-2\">2</a><a href=\"threads/big-game.12/page-3\">3</a></span></div></div></div></div>"
			+ "<div class=\"listBlock stats pairsJustified\"><dl class=\"major\"><dt>Replies:</dt><dd> 1,041 </dd></dl></div>"
			+ "<div class=\"listBlock lastPost\"><dl class=\"lastPostInfo\"><dt><a href=\"members/coach.2/\" class=\"username\">coach</a></dt>"
			+ "<dd><a href=\"posts/99/\" class=\"dateTime\"><abbr class=\"DateTime\">Aug 3, 2026 at 9:15 PM</abbr></a></dd></dl></div></li>"
			+ "<li id=\"thread-13\" class=\"discussionListItem visible\">"
			+ "<div class=\"listBlock posterAvatar\"><span class=\"avatarContainer\"><a href=\"members/tiger.3/\"><img src=\"data/avatars/s/0/3.jpg\"></a></span></div>"
			+ "<div class=\"listBlock main\"><div class=\"titleText\"><h3 class=\"title\"><a href=\"threads/recruiting.13/\" class=\"PreviewTooltip\">Recruiting board</a></h3>"
			+ "<div class=\"secondRow\"><div class=\"posterDate muted\"><a href=\"members/tiger.3/\" class=\"username\">tiger</a></div></div></div></div>"
			+ "<div class=\"listBlock stats pairsJustified\"><dl class=\"major\"><dt>Replies:</dt><dd>4</dd></dl></div>"
			+ "<div class=\"listBlock lastPost\"><dl class=\"lastPostInfo\"><dt><a href=\"members/fan.1/\" class=\"username\">fan</a></dt>"
			+ "<dd><a href=\"posts/98/\" class=\"dateTime\"><span class=\"DateTime\">Aug 2, 2026</span></a></dd></dl></div></li></ol>";

	/**
	 * Each board row holds a link with the message ID in mid, a post count in parentheses, and a
	 * line with the starter, date and time.
	 */
	static final String OLD_BOARD = "<table><tr><td><a href=\"message2.asp?bid=1&mid=100&fid=2\">Big game</a> (12 posts)<br>"
			+ "<font size=\"1\">Started by: fan, Last Post: 8/3/2026 <font color=\"cc0000\">9:15 PM</font></font></td></tr>"
			+ "<tr><td><a href=\"message2.asp?bid=1&mid=101&fid=2\">Recruiting</a> (3 posts)<br>"
			+ "<font size=\"1\">Started by: tiger, Last Post: 8/2/2026 <font color=\"cc0000\">7:00 AM</font></font></td></tr></table>";

	/**
	 * The first post has a reply link with an extra bid parameter and a message-body div. The
	 * second has a bare reply link, a subject already starting with Re: and text between script
	 * tags.
	 */
	static final String OLD_MESSAGE = "<div id=\"view-posts\"><div class=\"bd\"><ul>"
			+ "<li><div class=\"message-head\"><cite>fan</cite><time>8/3/2026</time><a href=\"reply.asp?rid=501&bid=1\">Reply</a></div>"
			+ "<div class=\"message-subject\">Big game</div><div class=\"message-body\">Who is ready?</div></li>\n"
			+ "<li><div class=\"message-head\"><cite>coach</cite><time>8/4/2026</time><a href=\"reply.asp?rid=502\">Reply</a></div>"
			+ "<div class=\"message-subject\">Re: Big game</div>"
			+ "<div class=\"message-text\"><script>show()</script>We are.<script>ad()</script></div></li></ul></div></div>";

	@Test
	public void forumListParsing() {
		ParseForumData1 forum = new ParseForumData1();
		forum.doParse(FORUM_LIST);
		assertEquals(Arrays.asList("Big game thread", "Recruiting board"), forum.subjectData);
		// The trailing unread is dropped from the first thread's link.
		assertEquals(Arrays.asList("threads/big-game.12/", "threads/recruiting.13/"), forum.urlData);
		// The ID is the number after thread- in each item's id.
		assertEquals(Arrays.asList("12", "13"), forum.idData);
		assertEquals(Arrays.asList("fan", "tiger"), forum.posterData);
		// The last page link, page-3, gives 3 pages; a thread without page links counts as 1.
		assertEquals(Arrays.asList(3, 1), forum.pageCountData);
		assertEquals(Arrays.asList("coach", "fan"), forum.lastPosterData);
		assertEquals(Arrays.asList("Aug 3, 2026 at 9:15 PM", "Aug 2, 2026"), forum.dateData);
		// Post counts are replies plus the opening post: 1,041 loses its comma and spaces and
		// becomes 1042, and 4 becomes 5.
		assertEquals(Arrays.asList("1042", "5"), forum.postCountData);
		// Avatar paths move from the small s folder to the medium m folder.
		assertEquals(Arrays.asList("data/avatars/m/0/1.jpg", "data/avatars/m/0/3.jpg"), forum.userImageArray);
		// The sticky class gives 1; any other item gives 0.
		assertEquals(Arrays.asList("1", "0"), forum.pinData);
	}

	@Test
	public void oldBoardListing() {
		ParseMessageData parse = new ParseMessageData();
		assertEquals(Arrays.asList("Big game", "Recruiting"), parse.returnSubjects(OLD_BOARD));
		// IDs come from the mid parameter, not from bid or fid.
		assertEquals(Arrays.asList("100", "101"), parse.returnIDs(OLD_BOARD));
		assertEquals(Arrays.asList("fan", "tiger"), parse.returnPosted(OLD_BOARD));
		assertEquals(Arrays.asList("12", "3"), parse.returnPostCount(OLD_BOARD));
		// The date and the time in the coloured font are joined with a spaced dash.
		assertEquals(Arrays.asList("8/3/2026 - 9:15 PM", "8/2/2026 - 7:00 AM"), parse.returnDate(OLD_BOARD));
	}

	@Test
	public void oldMessagePage() {
		ParseMessageData parse = new ParseMessageData();
		String page = parse.returnHTML(OLD_MESSAGE, RuntimeEnvironment.getApplication());
		// Each reply link becomes a compose link carrying the rid value and the post's index after
		// loc, whether or not other parameters follow rid.
		assertTrue(page.contains("rivals_board_compose?501&loc0"));
		assertTrue(page.contains("rivals_board_compose?502&loc1"));
		assertEquals("fan", parse.returnAuthor(0));
		assertEquals("coach", parse.returnAuthor(1));
		// The first post's reply text opens with the quoted author and then the post body.
		assertTrue(parse.returnPost(0).contains("Originally posted by fan:<br><b><font size=\"2\">Who is ready?</font>"));
		// Script elements are removed and only the post text remains.
		assertEquals("We are.", parse.messagePost.get(1).trim());
		// Subjects get a Re: prefix, and one that already has it is not given a second.
		assertEquals("Re: Big game", parse.returnSubject(0));
		assertEquals("Re: Big game", parse.returnSubject(1));
	}
}
