/*
 * Turns fetched story pages into standalone HTML strings and strips unwanted blocks from them.
 * returnHTML wraps the article region in a fixed head of scripts, viewport settings and styles, or
 * returns the sentinel ISAMESSAGE when the article body holds almost no text. returnHTMLBlip cuts
 * a different region and passes it through removeRelated, which uses findOccurrences to balance
 * nested div tags. All work is plain indexOf searching, so results depend on the exact spelling of
 * the markers in the page.
 */
package com.melvono.app;

import android.util.Log;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class ParseStory {

	public String returnHTML(String passedHTML, String CID) {

		String returnHTML = "<!DOCTYPE html public>" + "<html>" + "<head>"
				+ "<script type=\"text/javascript\" src=\"http://yui.yahooapis.com/3.4.1/build/yui/yui-min.js\"></script> ";

		returnHTML += "\t\t<script type=\"text/javascript\" src=\"http://static.sportsite.example/scripts.js\"></script>";
		returnHTML += "<script src=\"http://media.sportsite.example/js/insert.js\"></script>    ";
		returnHTML += "\t\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />"
				+ "\t\t<meta name=\"apple-mobile-web-app-capable\" content=\"yes\" />"
				+ "\t\t<meta name=\"format-detection\" content=\"telephone=no\" />"
				+ "\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\"http://yui.yahooapis.com/combo?3.3.0/build/cssreset/reset-min.css&3.3.0/build/cssfonts/fonts-min.css&3.3.0/build/cssgrids/grids-min.css\">"
				+ "\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\"http://static.sportsite.example/style.css?v=001\">"
				+ "\t\t<script type=\"text/javascript\" src=\"http://yui.yahooapis.com/3.4.1/build/yui/yui-min.js\"></script> "
				+ "\t\t<script type=\"text/javascript\" src=\"http://static.sportsite.example/scripts.js\"></script>"
				+

				"\t\t\t\t\t<style type=\"text/css\">"
				+ "\t\t\t\theader," + "\t\t\t\t#footer {" + "\t\t\t\t\tbackground: #333;"
				+ "\t\t\t\t\tbackground-image: -moz-linear-gradient(center top,#333 0%, #111 100%);"
				+ "\t\t\t\t\tbackground-image: -webkit-gradient(linear,left top,left bottom,color-stop(0, #333),color-stop(1, #111));" + "\t\t\t\t}"
				+ "\t\t\t\t#nav," + "\t\t\t\t#footer .bd ul {" + "\t\t\t\t  border-color: #333;"
				+ "\t\t\t\t}" + "\t\t\t\t#main {" + "\t\t\t\t  background: #333;"
				+ "\t\t\t\t  background-image: -moz-linear-gradient(center top,#333 0%, #111 50%, #333 95%, #111 100%);"
				+ "\t\t\t\t  background-image: -webkit-gradient(linear,left top,left bottom,color-stop(0%, #333),color-stop(50%, #111),color-stop(95%, #333),color-stop(100%, #111));"
				+ "\t\t\t\t}" +

				"\t\t\t</style>" +

				"\t\t\t</head><body>";

		// Finds the article marker, then backs up to the "<div" that opens its element; if the
		// marker is absent, lastIndexOf from -1 also yields -1, so start stays -1.
		int start = passedHTML.indexOf(
				"id=\"article\"");
		
		start = passedHTML.lastIndexOf("<div", start);

		// End is the last "</div" before the main end comment, so that closing tag is left out;
		// with no comment both searches give -1 and the cut runs to the page end.
		int end = passedHTML.indexOf("<!-- END div#main -->");
		end = passedHTML.lastIndexOf("</div", end);
		if (end == -1) end = passedHTML.length();

		// a page without the article, such as an error page, adds no body
		if (start != -1) returnHTML += passedHTML.substring(start, end);

		returnHTML += ("</body></html>");

		// an article body with almost no text is a message page, not a story
		HtmlCleaner cleaner = new HtmlCleaner();
		// The check parses the original page, not the wrapped result, and looks only at the first
		// bd div: a body whose text is "Error" (5 characters) makes the method return ISAMESSAGE,
		// so callers must test for that sentinel.
		TagNode node = cleaner.clean(passedHTML);
		try {
			Object[] subnodes = node.evaluateXPath("//div[@id='article']/div[@class='bd']");
			if(subnodes.length>0) {
					TagNode resultNode = (TagNode)subnodes[0];
						if(resultNode.getText().toString().length() < 10) {
							returnHTML = "ISAMESSAGE";
							
						}
			}
			
		} catch (XPatherException e) {
			// On an XPath failure the wrapped page is returned unchanged.
			e.printStackTrace();
		}

		return returnHTML;

	}

	public String removeShareThis(String html) {
		html = html.replace("sharethis.com", "localhostshare.com");
		
		
		int startPos = html.indexOf("stLight");
		if(startPos!=-1) {
			// The cut runs from the first "<span" after stLight through the "</span>" after the
			// vote-count marker; if any marker is missing, endPos stays -1 and only the host
			// rename applies.
			startPos = html.indexOf("<span", startPos);
			int endPos = startPos == -1 ? -1 : html.indexOf("st_sharethis_vcount", startPos);
			endPos = endPos == -1 ? -1 : html.indexOf("</span>", endPos);
			
			if (endPos != -1) html = html.substring(0, startPos)+html.substring(endPos+"</span>".length());
		}
		
		return html;
	}

	public String removeFacebook(String html) {
		// The host is renamed the same way; then the iframe after fb-root and the whole
		// fb:comments element, closing tag included, are cut.
		html = html.replace("connect.facebook.net", "localhostfacebook");
		
		int startPos = html.indexOf("fb-root");
		if(startPos!=-1) {
			startPos = html.indexOf("<iframe", startPos);
			int endPos = html.indexOf("</iframe", startPos);
			
			// the iframe may not be injected yet
			if (startPos != -1) html = html.substring(0, startPos)+html.substring(endPos+"</iframe>".length());
		}
		
		startPos = html.indexOf("<fb:comments");
		if(startPos!=-1) {
			int endPos = html.indexOf("</fb:comments>", startPos);
			
			html = html.substring(0, startPos)+html.substring(endPos+"</fb:comments>".length());
		} 
		
		return html;
	}

	public String removeRelated(String htmlString) {
		// remove related
		boolean keepGoing = true;

		int start = htmlString.indexOf("<div id=\"relatedcontainer\">");
		if (start != -1) {
			// The +6 puts nextClose just past "</div>", so each trial substring includes the
			// closing tag; a failed search gives -1 + 6 = 5, which the loop reads as no tag left.
			int nextClose = htmlString.indexOf("</div>", start) + 6;
			int endInt = 0;
			// extend to the closing tag that balances the nested divs
			while (keepGoing) {
				if (nextClose == 5) { // indexOf gave -1: no closing tag is left, so the container runs to the end
					endInt = htmlString.length();
					break;
				}
				// The region ends at the first close where opens equal closes: for a container
				// holding "<div>a</div>", the first trial has two opens and one close, so the loop
				// extends to the next close, where both counts are 2.
				int lastClose = findOccurrences("</div>", htmlString.substring(start, nextClose));
				int lastOpen = findOccurrences("<div", htmlString.substring(start, nextClose));
				if (lastOpen == lastClose) {
					endInt = nextClose;
					keepGoing = false;
				} else {
					nextClose = htmlString.indexOf("</div>", nextClose) + 6;
				}
			}
			htmlString = htmlString.substring(0, start) + htmlString.substring(endInt);
		}

		return htmlString;

		
	}

	public int findOccurrences(String tmp, String text) {
		int startPos = 0;
		int occurrences = 0;

		while (true) {
			// Restarting one past each hit counts overlapping matches.
			startPos = text.indexOf(tmp, startPos);
			if (startPos == -1) {
				break;
			} else {
				occurrences++;
				startPos++;
			}
		}

		return occurrences;
	}

	public String returnHTMLBlip(String passedHTML, String CID) {

		String returnHTML = "<html>" + "<head>"
				+ "<meta name=\"viewport\" content=\"width = 320\" />"
				+ "<style type=\"text/css\">a {color:#750000} </style>"
				+ "</head><body>"
				+ "<script language=\"Javascript\" src=\"http://media.sportsite.example/js/insert.js\" type=\"text/javascript\"></script>";

		// When the share counter is absent, the -1 start is treated as 0, so the "<h2>" search
		// begins at the page start; the cut ends at the fb-root div or the page end.
		int start = passedHTML.indexOf("st_sharethis_vcount");
		start = passedHTML.indexOf("<h2>", start);
		int end = passedHTML.indexOf("<div id=\"fb-root", start);
		if (end == -1) end = passedHTML.length();
		returnHTML += passedHTML.substring(start, end);

		returnHTML += ("</body></html>");

		return removeRelated(returnHTML);

	}
	
	/**
	 * Logs text at error level in 4000-character chunks: 9000 characters log as 4000, 4000 and
	 * 1000 through two recursive calls.
	 */
	public static void longInfo(String str) {
        if(str.length() > 4000) {
            Log.e("e", str.substring(0, 4000));
            longInfo(str.substring(4000));
        } else
            Log.e("e", str);
    }

}
