/*
 * Pulls one column per call out of the story index HTML. Each method splits the page into rows and
 * cuts the text between a start marker and an end marker. The lists returned by the methods
 * therefore line up by row index.
 */
package com.melvono.app;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Reads the story index page (storyindex.asp), one row per story:
 * <tr class="story"><td><a href="content.asp?CID=101">Subject</a></td><td class="author">Author</td>
 * <td class="date">8/3/2026</td><td class="sport">1</td></tr>
 * Sport 1 is football, 2 basketball.
 */
public class StoryTableData {

	public ArrayList<String> returnStories(String str){
		// The first quote-and-bracket in a row closes the story link's opening tag, so the field
		// is the link text up to the closing a tag.
		return returnField(str, "\">", "</a>");
	}

	public ArrayList<String> returnIDs(String str){
		return returnField(str, "content.asp?CID=", "\"");
	}

	public ArrayList<String> returnAuthors(String str){
		return returnField(str, "<td class=\"author\">", "</td>");
	}

	public ArrayList<String> returnDate(String str){
		return returnField(str, "<td class=\"date\">", "</td>");
	}

	public ArrayList<String> returnSport(String str){
		return returnField(str, "<td class=\"sport\">", "</td>");
	}

	private ArrayList<String> returnField(String str, String before, String after){
		ArrayList<String> returnVal = new ArrayList<String>();

		String[] split_string = TextUtils.split(str, "<tr class=\"story\">");

		// Starting at 1 skips the text before the first row marker.
		for(int i=1;i<split_string.length;i++){
			int indexTmp = split_string[i].indexOf(before) + before.length();
			// The end marker is searched from the field's start. For a row linking CID=101, the
			// start lands after the equals sign and the next quote ends the field, giving 101.
			// Every row must hold both markers.
			int indexTmp2 = split_string[i].indexOf(after, indexTmp);
			returnVal.add(split_string[i].substring(indexTmp, indexTmp2).trim());
		}

		return returnVal;
	}
}
