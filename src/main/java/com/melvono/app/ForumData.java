/*
 * Loads the forum_ids string array once, then looks up a forum ID by board number.
 */
package com.melvono.app;

import android.content.Context;

public class ForumData {

	private final String[] forumIDs;

	public ForumData(Context context) {
		forumIDs = context.getResources().getStringArray(R.array.forum_ids);
	}

	/** Boards count from 1, as the curBoard preference does. */
	public String getForumID(int board) {
		// Board 1 reads index 0; board 0, or a board past the array's length, throws
		// ArrayIndexOutOfBoundsException.
		return forumIDs[board - 1];
	}
}
