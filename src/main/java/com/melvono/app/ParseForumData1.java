/*
 * Pulls a thread listing out of forum HTML into parallel lists, with one entry per thread in each
 * list. doParse cleans the markup with HtmlCleaner and then runs one XPath query per column over
 * the discussionListItems list. Each match is appended to that column's list, so index i across
 * the lists lines up only when every row yields exactly one match for each query. The lists are
 * never cleared, so a second call appends its rows after those of the first. The parse time is
 * logged at the end.
 */
package com.melvono.app;

import android.util.Log;

import java.util.ArrayList;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class ParseForumData1 {
	
	/**
	 * Column lists filled by doParse; callers read them by index after it returns.
	 */
	ArrayList<String> subjectData = new ArrayList<String>();
	ArrayList<String> idData = new ArrayList<String>();
	ArrayList<String> urlData = new ArrayList<String>();
	ArrayList<String> postCountData = new ArrayList<String>();
	ArrayList<String> posterData = new ArrayList<String>();
	ArrayList<String> lastPosterData = new ArrayList<String>();
	ArrayList<String> dateData = new ArrayList<String>();
	ArrayList<String> pinData = new ArrayList<String>();
	ArrayList<String> userImageArray = new ArrayList<String>();
	ArrayList<Integer> pageCountData = new ArrayList<Integer>();
	
	String _passedHTML;
	
	public void doParse(final String s) {
		
		
				long startTime = System.currentTimeMillis();
				HtmlCleaner htmlCleaner = new HtmlCleaner();
				 CleanerProperties props = htmlCleaner.getProperties();
				 props.setAllowHtmlInsideAttributes(false);
				 props.setAllowMultiWordAttributes(true);
				 props.setRecognizeUnicodeChars(true);
				 props.setOmitComments(true);
				 
		TagNode root = htmlCleaner.clean(s);
		
        try {
			
			// Titles with the PreviewTooltip class are preferred. Only when none match does the
			// else branch take every title link.
			Object[] xpathResult = root.evaluateXPath("//ol[@class='discussionListItems']/li/div[@class='listBlock main']/div[@class='titleText']/h3[@class='title']/a[@class='PreviewTooltip']");
			
			TagNode nodeElement;
			if (xpathResult.length != 0) {
			for (int o = 0; o < xpathResult.length; o++) {
			
				nodeElement = (TagNode) xpathResult[o];

				subjectData.add(nodeElement.getText().toString());
				// Example: href "threads/some-topic.1234/unread" is stored as
				// "threads/some-topic.1234/".
				urlData.add(nodeElement.getAttributeByName("href").replace("/unread", "/"));
				
				// The id is taken after the last dot: "1234/unread" loses its slash and the word
				// unread, leaving "1234". An href with no dot records "0".
				int lastDot = nodeElement.getAttributeByName("href").lastIndexOf(".");
				if (lastDot != -1) {
					idData.add(nodeElement.getAttributeByName("href").substring(lastDot+1).replace("/", "").replace("unread", ""));
				} else {
					idData.add("0");
				}	
				
			}
		
			} else {
				// no tooltip links: fall back to plain title links
				 xpathResult = root.evaluateXPath("//ol[@class='discussionListItems']/li/div[@class='listBlock main']/div[@class='titleText']/h3[@class='title']/a");
				 for (int o = 0; o < xpathResult.length; o++) {
						
						nodeElement = (TagNode) xpathResult[o];

						subjectData.add(nodeElement.getText().toString());
						// Unlike the tooltip branch, the href is stored here unchanged.
						urlData.add(nodeElement.getAttributeByName("href"));	
					
						int lastDot = nodeElement.getAttributeByName("href").lastIndexOf(".");
						if (lastDot != -1) {
							idData.add(nodeElement.getAttributeByName("href").substring(lastDot+1).replace("/", "").replace("unread", ""));
						} else {
							idData.add("0");
						}
					}
					
			}
			 
			 xpathResult = root.evaluateXPath("//ol[@class='discussionListItems']/li/div[@class='listBlock main']/div[@class='titleText']/div[@class='secondRow']/div[@class='posterDate muted']");
			 
			 for (int o = 0; o < xpathResult.length; o++) {
					
					nodeElement = (TagNode) xpathResult[o];
					
					
					Object[] result = nodeElement.evaluateXPath("//a[@class='username']");
					
					if (result.length > 0) {
						TagNode innerNode = (TagNode) result[0];
						posterData.add(innerNode.getText().toString());
					} else {
						posterData.add("???");
					}
					
					 // The last page link holds the highest page number, so a thread linking pages
					 // 2, 3 and 7 records 7. A thread without page links counts as one page.
					 Object[] result2 = nodeElement.evaluateXPath("//span[@class='itemPageNav']/a");
					 if (result2.length > 0) {
							
						  TagNode innerNode = (TagNode) result2[result2.length-1];
							pageCountData.add(Integer.parseInt(innerNode.getText().toString()));
						} else {
							pageCountData.add(1);
						}
				}
			 
			 xpathResult = root.evaluateXPath("//ol[@class='discussionListItems']/li/div[@class='listBlock lastPost']/dl/dt/a");
			 for (int o = 0; o < xpathResult.length; o++) {
			    	
				 nodeElement = (TagNode) xpathResult[o];
		    	lastPosterData.add(nodeElement.getText().toString());
		    	
			 }
			 
			 xpathResult = root.evaluateXPath("//ol[@class='discussionListItems']/li/div[@class='listBlock lastPost']/dl/dd/a");
			 for (int o = 0; o < xpathResult.length; o++) {
			    	
				 nodeElement = (TagNode) xpathResult[o];
		      
				 // A date in an abbr is preferred, then one in a span. "???" keeps one entry per
				 // matched link when neither exists.
				 Object[] result = nodeElement.evaluateXPath("//abbr");
				 if (result.length > 0) {
						TagNode innerNode = (TagNode) result[0];
						dateData.add(innerNode.getText().toString());
					} else {
						
						 Object[] result2 = nodeElement.evaluateXPath("//span");
						 if (result2.length > 0) {
								TagNode innerNode = (TagNode) result2[0];
								dateData.add(innerNode.getText().toString());
							} else {
								 dateData.add("???");
							}
						
					}
			 }
			 
			 xpathResult = root.evaluateXPath("//ol[@class='discussionListItems']/li/div[@class='listBlock stats pairsJustified']/dl[@class='major']/dd");
			 for (int o = 0; o < xpathResult.length; o++) {
			    	
				 nodeElement = (TagNode) xpathResult[o];
		    	// Thousands separators are removed before parsing and one is added, so a count of
		    	// "1,234" is stored as "1235".
		    	int replyBuild = Integer.parseInt(nodeElement.getText().toString().replace(",", "").trim())+1;
		    	
		    	postCountData.add(replyBuild+"");
			 }
			 		 
			 xpathResult = root.evaluateXPath("//ol[@class='discussionListItems']/li/div[@class='listBlock posterAvatar']/span/a/img");
			 for (int o = 0; o < xpathResult.length; o++) {
			    	
				 nodeElement = (TagNode) xpathResult[o];
			    	
				 // Avatar URLs are moved from the "avatars/s" path to "avatars/m" by plain
				 // substitution.
				 userImageArray.add(nodeElement.getAttributeByName("src").replace("avatars/s", "avatars/m"));
				 
			 }
			 
			 xpathResult = root.evaluateXPath("//ol[@class='discussionListItems']/li");
			 for (int o = 0; o < xpathResult.length; o++) {
			    	
				 
				 nodeElement = (TagNode) xpathResult[o];
		    	// Rows whose class contains "heading" get no entry. A class containing "sticky"
		    	// records "1"; every other row records "0".
		    	if (!(nodeElement.getAttributeByName("class").indexOf("heading") != -1)) {
		    		if (nodeElement.getAttributeByName("class").indexOf("sticky") != -1) {
		    			
		    		pinData.add("1");
		    	} else {
		    		pinData.add("0");
		    	}
		    	}
			 }

		} catch (XPatherException e) {

			// An XPath error ends parsing early, and the lists keep whatever rows were added
			// before it.
			e.printStackTrace();

			Log.e("ERROR", "PARSING");

		}

		long afterTime = System.currentTimeMillis();
		
		
		long afterTotalTime = afterTime - startTime;
		
		// Logs, under the tag TIME, the milliseconds elapsed from before cleaning to this point.
		Log.e("TIME", afterTotalTime + "");

		
	}
	
	
	
	
}
