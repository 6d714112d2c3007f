/*
 * Turns forum thread pages into HTML for display and extracts per-message and per-topic fields.
 * returnHTML parses one page layout with jsoup and fills five parallel lists (post, author,
 * subject, date, id), one entry per message. It then renders them into a self-contained styled
 * page. returnPost, returnAuthor and returnSubject read those lists by index, so returnHTML must
 * run first. The returnSubjects family cuts a topic listing apart by plain string search.
 * newHTMLParse restyles a different page layout by removing page chrome and injecting CSS.
 */
package com.melvono.app;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class ParseMessageData {

	public ParseMessageData(){
		
		
		
	}
	
	String _passedHTML;
	/**
	 * Parallel per-message lists, recreated on each returnHTML call; index i in every list
	 * describes the same message.
	 */
	ArrayList<String> messagePost;
	ArrayList<String> messageAuthor;
	ArrayList<String> messageSubject;
	ArrayList<String> messageDate;
	ArrayList<String> messageID;
	/**
	 * Set from the first message subject only while empty, so it survives later returnHTML calls
	 * on the same object. newHTMLParse overwrites it.
	 */
	String messageTitle = "";
	
	/**
	 * Sanitizes a fragment with jsoup's relaxed whitelist, widened to allow font and hr and the
	 * font color, size and face attributes. Tags and attributes outside that list are dropped.
	 */
	private static String cleanPostHtml(String html) {
		Whitelist whitelist = Whitelist.relaxed()
				.addTags("font", "hr")
				.addAttributes("font", "color", "size", "face");
		return Jsoup.clean(html, whitelist);
	}
	
public String returnHTML(String str, Context context){
		// Strips the locked-topic banner and all line breaks before parsing.
		String str2 = str.replace("<font size=1><b>LOCKED TOPIC</b></font>", "").replace("\n", "").replace(System.getProperty("line.separator"), "").replace("\n", "").replace("\r", "");
		
		// The head carries the message styles and the reply link colour taken from resources. It
		// also holds a moveWindow script that jumps to the bottomscroll anchor appended at the
		// end.
		String returnHTML = "<html><head><meta name=\"viewport\" content=\"width = 320\" /><style type=\"text/css\">body {background-color:#c1c1c1;}ul {  padding-bottom: 1em;}div.msg { margin-bottom:6px;  -moz-border-radius: .5em;  -webkit-border-radius: .5em;  border-radius: .5em;  padding: .5em; background-color:#ffffff;}div.msg div.message-head {  border-bottom: 1px solid #666;  padding-bottom: .5em;  zoom: 1;}div.msg div.message-head cite {  color: #111;  font-weight: bold;}div.msg div.message-head time {  float: right;  font-size: 85%;  line-height: 1.5em;  margin-right: 2em;} a.reply {color:"+context.getResources().getString(R.string.replyColor)+"; -webkit-touch-callout: none;  float: right;  font-weight: bold;  text-decoration: none;}div.msg div.message-subject {  color: #000;  font-size: 108%;  font-weight: bold;  line-height: 1.5em;  margin: 0;  padding: .2em 0 0 0;}div.msg div.message-text {  color: #000;  font-size: 108%;  line-height: 1.5em;  margin: 0;  padding: .2em 0 .5em 0;}div.msg p.message-mobile {  color: #666;  font-size: 80%;  font-style: italic;  margin: 0;  padding: .4em 0 0 0;}</style></head><body><script type=\"text/javascript\" language=\"javascript\">function moveWindow(){window.location.hash=\"bottomscroll\";}</script>";
		
		messagePost = new ArrayList<String>();
		messageAuthor = new ArrayList<String>();
		messageSubject = new ArrayList<String>();
		messageDate = new ArrayList<String>();
		messageID = new ArrayList<String>();
		
		Document doc = Jsoup.parse(str2);
		Elements nt = doc.body().select("div#view-posts div.bd ul");
		for (Element intElement : nt) {
			Elements subElements = intElement.children();
			// Only lists directly under an element whose class attribute is exactly "bd" are read.
			// The first list under any other parent ends the scan, along with all lists after it.
			if (!intElement.parent().className().equals("bd")) {
				break;
			}
			
			for (Element message : subElements) {
				// Only li children count, and one whose markup mentions LOCKED TOPIC is skipped
				// entirely, adding to none of the lists.
				if (message.tagName().equals("li") && message.html().indexOf("LOCKED TOPIC") == -1) {
					
					
					// A post with a message-body div uses its contents directly; otherwise the
					// text is cut out of message-text below.
					Elements needs = message.select("div.message-body");
					
					if(needs.size() > 0){
						
						
						String tmpHTML = needs.first().html();
							// A message-link block, when present, is appended after two line
							// breaks.
							needs = message.select("div.message-link");
							
							if(needs.size() > 0){
								tmpHTML = tmpHTML +"<br /><br />"+needs.first().html();
							}
						
						messagePost.add(cleanPostHtml(tmpHTML));
					
						
					}
					else{
						
						 String tmpHTML = message.select("div.message-text").first().html();
						 
						 // post text sits after the first script block, up to the next script or the "Posted" footer
						 int indexTmp = tmpHTML.indexOf("</script");
						 // Adding 9, the length of "</script>", moves the start past that closing
						 // tag.
						 indexTmp = indexTmp + 9;
						 int indexTmp2 = tmpHTML.indexOf("<script", indexTmp);
						 
						 if(indexTmp2 == -1){
							 // With no second script, the slice ends 21 characters before the
							 // "Posted" footer font tag.
							 indexTmp2 = tmpHTML.indexOf("<font size=\"1\">Posted", indexTmp) - 21;
						 }
						 tmpHTML = tmpHTML.substring(indexTmp, indexTmp2);
						 
						 needs = message.select("div.message-link");
							
							if(needs.size() > 0){
								tmpHTML = tmpHTML +"<br /><br />"+needs.first().html();
							}
						 
						 messagePost.add(cleanPostHtml(tmpHTML));
						
					}
					
					needs = message.select("div.message-subject");
					// Subject, author and date each take the first match. The title keeps the raw
					// subject html, not the cleaned one.
					messageSubject.add(cleanPostHtml(needs.first().html()));
					if(messageTitle.equals("")){
						messageTitle = needs.first().html();
					}
					
					needs = message.select("cite");
					messageAuthor.add(cleanPostHtml(needs.first().html()));
					
					needs = message.select("time");
					messageDate.add(cleanPostHtml(needs.first().html()));
					
					needs = message.select("div.message-head a");
					
					// The id is the rid query value up to the next ampersand or the end: href
					// "...?rid=987&x=1" gives "987".
					int indexTmp = needs.first().attr("href").indexOf("rid=");
					indexTmp = indexTmp + 4;
					int indexTmp2 = needs.first().attr("href").indexOf("&", indexTmp);
					
					if(indexTmp2 == -1){
						messageID.add(needs.first().attr("href").substring(indexTmp));
					}
					else{
						messageID.add(needs.first().attr("href").substring(indexTmp, indexTmp2));
					}
				}
			}
		}
		
		// The author count drives the loop. Every accepted li added one entry to all five lists,
		// so they share its length.
		for(int i=0;i<messageAuthor.size();i++){
			returnHTML = returnHTML + "<div class='msg'><div class='message-head'><cite>" + messageAuthor.get(i);
			// Each reply link carries the message id and "loc" plus the index; id 987 at index 2
			// gives "...compose?987&loc2".
			returnHTML = returnHTML + "</cite><a class=\"reply\" href=\"http://www.forumapp.example/rivals_board_compose?"+messageID.get(i)+"&loc"+i+"";
			returnHTML = returnHTML + "\">Reply</a><time>"+messageDate.get(i)+"</time>";
			returnHTML = returnHTML + "</div><div class='message-subject'>" + messageSubject.get(i);
			// Images are capped at 300px wide by inserting a style into every img tag.
			returnHTML = returnHTML + "</div><div class='message-text'>" + messagePost.get(i).replace("<img ", "<img style=\"max-width:300px\" ");
			returnHTML = returnHTML + "</div></div>";

		}
		returnHTML = returnHTML + "<a name=\"bottomscroll\"></a></body></html>";
		return returnHTML;
	}

public ArrayList<String> returnSubjects(String str){
	
	ArrayList<String> returnVal = new ArrayList<String>();
	
	// Splits on each message2.asp occurrence. Piece 0 is the text before the first one and is
	// skipped, so each later piece describes one topic.
	String[] split_string = TextUtils.split(str, "message2.asp");
	
	for(int i=0;i<split_string.length;i++){
		if(i!=0){
			
			int indexTmp = split_string[i].indexOf(">");
			int indexTmp2 = split_string[i].indexOf("</a>");
			// The subject is the link text, from after the first ">" to the first "</a>".
			returnVal.add(split_string[i].substring((indexTmp+1), indexTmp2));
			
		}
		
	}
	
	
	return returnVal;
}

public ArrayList<String> returnIDs(String str){
	ArrayList<String> returnVal = new ArrayList<String>();
	
	String[] split_string = TextUtils.split(str, "message2.asp");
	
	for(int i=0;i<split_string.length;i++){
		if(i!=0){
			
			int indexTmp = split_string[i].indexOf("&mid=");
			int indexTmp2 = split_string[i].indexOf("&fid=");
			// The id sits between "&mid=" (5 characters skipped) and "&fid=", so "&mid=42&fid=3"
			// gives "42".
			returnVal.add(split_string[i].substring((indexTmp+5), indexTmp2));
			
		}
		
	}

		return returnVal;
	}


public ArrayList<String> returnPosted(String str){
	ArrayList<String> returnVal = new ArrayList<String>();
	
	String[] split_string = TextUtils.split(str, "message2.asp");
	for(int i=0;i<split_string.length;i++){
		if(i!=0){
			
			int indexTmp = split_string[i].indexOf("Started by: ");
			int indexTmp2 = split_string[i].indexOf(", Last Post");
			// Adding 12 skips "Started by: ", and the name runs up to ", Last Post".
			returnVal.add(split_string[i].substring((indexTmp+12), indexTmp2));
			
		}
		
	}
	
	
	return returnVal;
}

public ArrayList<String> returnPostCount(String str){
	ArrayList<String> returnVal = new ArrayList<String>();
	
	String[] split_string = TextUtils.split(str, "message2.asp");
	for(int i=0;i<split_string.length;i++){
		if(i!=0){
			
			int indexTmp = split_string[i].indexOf("</a>");
			int indexTmp2 = split_string[i].indexOf("<br>");
			// The count is cut from 6 characters after the first "</a>" to 7 characters before the
			// first "<br>".
			returnVal.add(split_string[i].substring((indexTmp+6), indexTmp2-7));
			
		}
		
	}
	
	
	return returnVal;
}

public ArrayList<String> returnDate(String str){
	ArrayList<String> returnVal = new ArrayList<String>();
	
	String[] split_string = TextUtils.split(str, "message2.asp");
	for(int i=0;i<split_string.length;i++){
		if(i!=0){
			
			int indexTmp = split_string[i].indexOf("Last Post: ");
			int indexTmp2 = split_string[i].indexOf("</font>");
			// Adding 11 skips "Last Post: ", and the text runs to the first "</font>". Any cc0000
			// font opening tag is shown as "- ".
			returnVal.add(split_string[i].substring((indexTmp+11), indexTmp2).replaceAll("<font color=\"cc0000\">", "- "));
			
		}
		
	}
	
	
	return returnVal;
}

public String returnPost(int i){
	
	// Quotes message i for a reply. The index must come from the lists filled by the latest
	// returnHTML call.
	String message = messagePost.get(i);
	
	return "<blockquote><hr noshade color=#cccccc>Originally posted by " + messageAuthor.get(i) + ":<br><b><font size=\"2\">"+message+"</font></b><hr noshade color=#cccccc></blockquote>";
}

public String returnAuthor(int i){
	
	return messageAuthor.get(i);
}

public String returnSubject(int i){
	
	String getSubject = messageSubject.get(i);
	
	// The check ignores case: "Game day" becomes "Re: Game day", while "RE: Game day" is returned
	// unchanged.
	if(!getSubject.toLowerCase().startsWith("re:")){
		
		getSubject = "Re: "+getSubject;
		
	}
	
	return getSubject;
}

public String newHTMLParse(String str, Context context){
	
	
	Document doc = Jsoup.parse(str);
	
	// read the title before the title bar is stripped
	Elements innerElem = doc.select("div.titleBar h1");
	for(Element inner_elem : innerElem){
		// With several matches, the last h1's text wins.
		messageTitle = inner_elem.text();
	}
	
	// Removes page chrome: header, footer, navigation, breadcrumb, funbox, widget, share,
	// quick-reply and editor blocks.
	doc.select("header").remove();
	doc.select("footer").remove();
	doc.select(".pageNavLinkGroup").remove();
	doc.select(".funboxWrapper").remove();
	doc.select(".breadBoxTop").remove();
	doc.select("div.funbox_above_top_breadcrumb").remove();
	doc.select("span.funbox_above_top_breadcrumb").remove();
	doc.select("span.funbox_sidebar_top").remove();
	doc.select("div#headerProxy").remove();
	doc.select("div.titleBar").remove();
	doc.select("div.WidgetFramework_WidgetRenderer_Html").remove();
	doc.select("div.WidgetFramework_WidgetRenderer_FeedReader").remove();
	
	doc.select("fieldset.breadcrumb").remove();
	doc.select("strong.newIndicator").remove();
	doc.select("a.control.delete").remove();
	doc.select("div.quickReply.message").remove();
	doc.select("div.sharePage").remove();
	doc.select("form.blendedEditor").remove();
	doc.select("a.MultiQuoteControl").remove();
	// Serializes the pruned document. The steps below use plain replace, which changes every
	// occurrence, including any in post text.
	String return_html = doc.html();
	
	
	// Injects the control1 and control2 button styles and the moveWindow script just before the
	// closing head tag.
	return_html = return_html.replace("</head>", "<style>\n.message123{ border-top: 0px solid #000000;\n"+
"padding-bottom: 30px;\n padding-top:10px;\n}\n"+
".control1\n"+
"{color: #0d2050;\n"+
"background-color: #FFFFFF;\n"+
"padding-right: 13px;\n"+
"padding-left: 13px;\n"+
"margin: 8px 1px 4px 0;\n"+
"border: 1px solid rgb(226, 226, 226);\n"+
"-webkit-border-radius: 4px;\n"+
"-moz-border-radius: 4px;\n"+
"-khtml-border-radius: 4px;\n"+
"border-radius: 4px;\n"+
"line-height: 24px;\n"+
"float: none;\n"+
"display: inline-block;\n"+
"vertical-align: middle; font-size:15px; padding-top:6px; padding-bottom:6px;}  \n"+
"  .control2\n"+
"{color: #0d2050;\n"+
"background-color: #FFFFFF;\n"+
"padding-right: 3px;\n"+
"padding-left: 3px;\n"+
"margin: 0px 1px 4px 0;\n"+
"border: 1px solid rgb(226, 226, 226);\n"+
"-webkit-border-radius: 4px;\n"+
"-moz-border-radius: 4px;\n"+
"-khtml-border-radius: 4px;\n"+
"border-radius: 4px;\n"+
"line-height: 24px;\n"+
"float: none;\n"+
"display: inline-block;\n"+
"vertical-align: middle; font-size:10px;}</style>"+
"<script type=\"text/javascript\" language=\"javascript\">function moveWindow(){window.location.hash=\"bottomscroll\";}</script></head>");
	// This is the bottom anchor that moveWindow scrolls to.
	return_html = return_html.replace("</body>", "<a name=\"bottomscroll\"></a></body>");
	return_html = return_html.replace("ReplyQuote", "ReplyQuote1");
	// Renaming the control classes gives reply and like the larger control1 style, and edit and
	// report the smaller control2 one.
	return_html = return_html.replace("control reply", "control1 reply");
	return_html = return_html.replace("control like", "control1 like");
	return_html = return_html.replace("control edit", "control2 edit");
	return_html = return_html.replace("control report", "control2 report");
	// "+ Quote" labels are deleted, and every "style=1" becomes "style=8".
	return_html = return_html.replace("+ Quote", "");
	return_html = return_html.replace("style=1", "style=8");
	
	return return_html;
}

}
