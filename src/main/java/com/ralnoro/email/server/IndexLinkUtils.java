/*
 * Turns the tracked links in a broadcast's HTML content into indexed links built from XSL
 * expressions, and can also copy a client's remote stream into a temp HTML file.
 * doAltDynamicLinkMunginate reads the content from a URL. getStringsWithoutXSL then unwraps each
 * tracker expression into its plain link, fills maps of tracked and non-tracked parameters and
 * lifts out header/footer blocks. The HTML link editor rewrites every link, and the crumb image
 * and header/footer are put back. EM directive lines are wrapped in "[[[" and "]]]" markers before
 * parsing, and those markers become CRLF at the end.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.html.HtmlContentLink;
import com.ralnoro.email.html.HtmlContentTidyLinkEditor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.BulkEmailURLAuthenticator;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.asp.AspBroadcast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Holds only static helpers and no fields; all working state travels through the maps, vectors and
 * the one-element flag array that callers pass in.
 */
public class IndexLinkUtils {
	/**
	 * return document that contains html from the remote stream returned from client
	 */
	public static File getHtmlContentWithResolvedIndexLinks(BulkEmailServerRemoteStream tempStream, BulkEmailBroadcast broadcast) throws Exception {
		// A null stream or an empty HTML part gives null without touching the disk; the broadcast
		// itself must be non-null because it is dereferenced next.
		if(tempStream==null)
			return null;

		if(broadcast.getHtmlPart()==null || broadcast.getHtmlPart().length() == 0)
			return null;
		
		File tempDir = BulkEmailUtils.getTempDir();
		// The file name is the moniker plus "_temp.html" in the shared temp directory, so two
		// calls for the same moniker write the same file.
		String outFile = BulkEmailUtils.joinPath(tempDir.getAbsolutePath(), broadcast.getMoniker()+"_temp.html");
		
		BulkEmailServerStreamAdapter in = new BulkEmailServerStreamAdapter(tempStream);
		FileOutputStream outStream = new FileOutputStream(outFile);
		
		BulkEmailUtils.copyStream(in, outStream);
		return new File(outFile);
	}
	
	/**
	 * rewrite the tracked links of the content doc into indexed links -- process is only applicable if resolveIndexedLink at run time is true
	 */
	public static BulkEmailServerRemoteStreamImpl doAltDynamicLinkMunginate (BulkEmailServer server, BulkEmailBroadcast theBroadcast, String htmlContentURL) throws Exception {
		// Any value other than "true" (case ignored) turns the rewrite off, and the caller then
		// gets null instead of a stream.
		boolean resolveIndexedLinkAtRuntime = (server.getServerProperty("ResolveIndexLinkAtRuntime", "false")).equalsIgnoreCase("true") ? true : false;
		if(!resolveIndexedLinkAtRuntime)
			return null;
		// ASP, SMS and multi-channel broadcasts are never rewritten here.
		if(theBroadcast instanceof AspBroadcast ||
				theBroadcast instanceof BulkEmailSMSBroadcast || theBroadcast instanceof MultiChannelBroadcast)
			 return null;
		if(htmlContentURL ==null || htmlContentURL.length()==0)
			return null;

		Vector<String> oldLinks = new Vector<String>();
		String response_table_xsl = "<xsl:value-of select='$rtable'/>";
		String servlet = server.getConfigObject().getLinkResolverHREF();
		// Only the last "get" in the resolver address, its path part, is changed.
		servlet = servlet.replaceFirst("get(?!.*get)", "reglink");
		String newLink="";
		int linkId=0, linkInstance=1;
		Vector<String> track_columns = theBroadcast.getTrackedVariables();
		Vector<String> track_list = theBroadcast.getTrackedLinks();
		boolean encodeVariables = (server.getServerProperty("EncodeTrackedVariables", "false")).equalsIgnoreCase("true") ? true : false;
		
		// A one-element array lets findEndOfLink clear the flag as an out-parameter. Once any
		// tracker clears it, it stays false for every link in this run until the reset after the
		// loop.
		boolean passTracking[] = new boolean[1];
		passTracking[0] = true;
		// Both are constant true, so the crumb and header/footer pass below always runs.
		boolean includeCrumb = true, includeWebLink = true;
		URL url = new URL(htmlContentURL);
		BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(url);
		Map<String, String> headerFooterMap = new HashMap<String, String> (); 
		// added to cover the non tracked parameter option
		Map<String, String> paramMap = new HashMap<String, String> ();
		// added to cover the tracked parameter option
		Map<String, Vector<String>> trackingMap = new HashMap<String, Vector<String>> ();
		// links extracted from the tracker expressions
		Vector<String> addLinks = new Vector<String>();
		String mpString = BulkEmailUtils.getStreamString(authenticator.openStream(), "UTF-8");
		// Tracker expressions are removed before EM preprocessing and HTML parsing so the link
		// editor sees plain links. The maps filled here are keyed by protocol plus link and are
		// read back in the loop.
		mpString= getStringsWithoutXSL(mpString, addLinks, headerFooterMap, paramMap, trackingMap, track_list, passTracking);
		mpString= preProcessEMdirective(mpString, 0);
		Reader reader = new StringReader(mpString);
		HtmlContentTidyLinkEditor linkEditor = new HtmlContentTidyLinkEditor(reader);  
		Vector<HtmlContentLink> links = linkEditor.getLinks();
		
		boolean compatible_with_22 = server.getServerProperty("2.2Compatible", "false").equalsIgnoreCase("true") ? true : false;
		// With no links, nothing is written and the method falls through to null.
		if(links.size()>0)
		{
			for(int i = 0; i < links.size(); i++) {
				HtmlContentLink link = links.get(i);
				String currentLink = link.getLink();
				// The original text is kept in the same order as the links so it can be restored
				// after the file is written.
				oldLinks.add(currentLink);
				
				try
				{
					// A lookup failure is rethrown and leaves the method, because this loop sits
					// outside the try that turns errors into null.
					linkId = BulkEmailUtils.getLinkIdFromServlet(currentLink, servlet);
				} catch (Exception ee) {
					throw ee;
				}
				linkInstance = link.getLinkId();
				String vars = "";
				
				// append the tracked variables collected for this link
				if(trackingMap.get(currentLink)!=null)
				{
					Vector<String> tracked = trackingMap.get(currentLink);
					for(String trakVar : tracked) 
					{	

						// An entry such as "city=<xsl:value-of select='city'/>" splits on '=' into
						// three parts. part[2] is "'city'/>", quotes at 0 and 5 give "city", and
						// the link gets "&"+shift13("city")+"=" plus a shift13(city) expression,
						// or city_URL when encoding is on.
						if(trakVar.indexOf("=")>0) {
							
							if(trakVar.indexOf("xsl:value")>0) {
								String[] part = trakVar.split("=");
								if (part.length != 3)
									continue;
								String valOfVar = part[2];
								int startV = valOfVar.indexOf("'");
								int endV = valOfVar.indexOf("'/>");
								if(startV>-1 && endV>0 && endV>startV) {
									if (encodeVariables)
										vars += "&"+BulkEmailUtils.shift13(part[0]) + "=" + 
												"<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + 
												valOfVar.substring(startV+1,endV)+ "_URL)'/>";
									else 
										vars += "&"+BulkEmailUtils.shift13(part[0]) + "=" + 
												"<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + 
												valOfVar.substring(startV+1,endV)+ ")'/>";											
								}
							} else
								vars += "&"+BulkEmailUtils.shift13(trakVar) ;
						} else {
							// Bare names come from getTrackedParameters when the value repeated
							// the name, and they are rebuilt as a name=expression pair.
							if (encodeVariables)
								vars += "&"+BulkEmailUtils.shift13(trakVar) + "=" + 
										"<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + 
										trakVar+ "_URL)'/>";
							else
								vars += "&"+BulkEmailUtils.shift13(trakVar) + "=" + 
										"<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + 
										trakVar+ ")'/>";
						}
					}
				}
				
				// non-tracked parameters: xsl expressions stay part of the xslt expression,
				// plain values are shifted directly.
				StringBuffer noTrackPart = new StringBuffer();
				if(paramMap.size()>0 && paramMap.containsKey(currentLink))
				{
					String extraParam = paramMap.get(currentLink);
					// Encoded ampersands become ".-26.", the separator getMapFromString splits on.
					extraParam = (extraParam.indexOf("%26")== -1) ? extraParam : extraParam.replaceAll("\\%26", ".-26.");
					Map<String, String> currentNonTrackMap = getMapFromString(extraParam);
					
					if(currentNonTrackMap.size()>0)
					{
						// The ":" prefix means the ".-26." separator is only added once the buffer
						// holds more than ":" plus one character, that is, between pairs.
						noTrackPart.append(":");
						for(Iterator<String> iterator = currentNonTrackMap.keySet().iterator(); iterator.hasNext();) 
						{	
							if(noTrackPart.length()>2)
								noTrackPart.append(".-26.");
							Object object = iterator.next();
							String key = (String)object;
							
							// Keys ending in "_NONTK" held plain values; the suffix is cut off
							// before the key is shifted.
							int nonTkIndex = key.indexOf("_NONTK");
							if(nonTkIndex>0)
							{
								noTrackPart.append(BulkEmailUtils.shift13(key.substring(0, nonTkIndex))+"=");
								String value = currentNonTrackMap.get(key) +"";
								//value is always plain, shift it here
								noTrackPart.append(BulkEmailUtils.shift13(value));
							}
							else
							{
								noTrackPart.append(BulkEmailUtils.shift13(key)+"=");
								String value = "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13("+currentNonTrackMap.get(key)+")'/>";
								noTrackPart.append(value);	
							} 					
						}
					}
					else
					{
						// Without any "=<xsl:" pair, the whole parameter text is shifted as one
						// piece.
						noTrackPart.append(":"+BulkEmailUtils.shift13(extraParam));	
					}
				}
				// Example: linkId 4, instance 2 and tracking passed give "?id=-4.-2:-" followed by
				// the moniker from character 11 and the shifted table. The non-tracked part is
				// only added when it holds more than the bare ":".
				newLink="<xsl:value-of select='$getlink'/>?id=";
				if (passTracking[0]) 
					newLink += "-";
				newLink += linkId + ".-" + linkInstance +
				           ":-" + "<xsl:value-of select='substring($moniker,11)'/>:" +
			               "<xsl:value-of select='$rtable_s13'/>" +
			               (noTrackPart.length()>1 ? noTrackPart.toString() : "") +
			               vars;
			
				// add AppID
				newLink += "<xsl:if test='string($appid)'>&"+BulkEmailUtils.shift13("appid")+"=<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13($appid)'/></xsl:if>";
	
				// The new link is set in the editor's own link object, so the write below emits
				// it.
				link.setLink(newLink);
			}
			
			passTracking[0] = true;
	 		try{
	 			// use tmp directory to create the html file
				File tmp = File.createTempFile("bes_dynamic_"+Long.toString(System.currentTimeMillis(), 36), ".html");
				FileOutputStream outStream = new FileOutputStream(tmp);
				OutputStreamWriter osw = new OutputStreamWriter(outStream, "UTF-8");
				linkEditor.write(osw);
				// The writer is closed before the file is read back, so the reread sees all the
				// rewritten content.
				osw.close();
				outStream.close();
				
				if (includeCrumb || includeWebLink) {
					FileInputStream cstream = new FileInputStream(tmp.getAbsolutePath());
					String cstring = BulkEmailUtils.getStreamString(cstream, "UTF-8");
					String crumbletString = "";
					// This branch runs only in 2.2 mode and only when no "crumblet" text exists
					// yet. Its crumb passes the table, raw tracked column values, _mid_, _aol_ and
					// an optional _id_.
					if (includeCrumb && compatible_with_22 && cstring.indexOf("crumblet")==-1)	
					{
						String crumbString = "<img src=\"<xsl:value-of select='$crumblet'/>?table=" + response_table_xsl;
						if(!compatible_with_22)
							crumbString = "<img src=\"<xsl:value-of select='$crumblet'/>?gnory=" +
										  "<xsl:value-of select='$rtable_s13'/>";
						if(track_columns!=null)
							for (int c = 0; c < track_columns.size(); c++)
								if(!encodeVariables)
									crumbString += "&" + track_columns.get(c) + "=" +
									"<xsl:value-of select='" + track_columns.get(c)	+ "'/>";
								else
									crumbString += "&" + track_columns.get(c) + "=" +
									"<xsl:value-of select='" + track_columns.get(c)	+ "_URL'/>";
						crumbString += "&_mid_=<xsl:value-of select='$moniker'/>";
						crumbString += "&_aol_=<xsl:value-of select='$aol'/>";
						crumbString += "<xsl:if test='string($appid)'>&_id_=<xsl:value-of select='$appid'/></xsl:if>";
						crumbString += "\">";
						crumbletString = crumbString;
					} else if (includeCrumb && !compatible_with_22) {
						String vars = "";
						if(track_columns!=null)
							for (int k = 0; k < track_columns.size(); k++)
							{
								String var = track_columns.get(k);
								if(!encodeVariables)
									vars += "&"+BulkEmailUtils.shift13(var) + "=" + 
											"<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + 
											var + ")'/>";

								else
									vars += "&"+BulkEmailUtils.shift13(var) + "=" + 
									"<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + 
									var  + "_URL)'/>";
							}
						
						newLink="<xsl:value-of select='$getlink'/>?id=";
						newLink += "0.-1" +
						           ":-" + "<xsl:value-of select='substring($moniker,11)'/>:" +
					               "<xsl:value-of select='$rtable_s13'/>" +
					               vars;
						// add AppID
						newLink += "<xsl:if test='string($appid)'>&"+BulkEmailUtils.shift13("appid")+"=<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13($appid)'/></xsl:if>";
						
						String crumbString = "<!--crumblet--><img src=\"" + newLink  + "\"" + ">"+ "</img>";			
						crumbletString = crumbString;
					}				
					
					// The order matters: hrefs are fixed first, then the crumb goes before the
					// last "</body>", and then getStringWithXSL cuts the tail at "</body>" to
					// append the footer. Markers become CRLF last.
					cstring = getCorrectIndexedLinkinHref(cstring);
					cstring = getCorrectCrumbEntry(cstring, crumbletString);
					cstring = getStringWithXSL(cstring, headerFooterMap);
					cstring = postProcessEMdirective(cstring);
					outStream = new FileOutputStream(tmp);
					osw = new OutputStreamWriter(outStream, "UTF-8");
					osw.write(cstring);
					osw.close();
					outStream.close();				
				}
				
				// Puts the original links back into the editor's link objects after the file is
				// written.
				for(int i = 0; links!=null && i < links.size(); i++) {
					HtmlContentLink link = links.get(i);
					link.setLink(oldLinks.get(i));
				}
				
				return  new BulkEmailServerRemoteStreamImpl(new FileInputStream(tmp.getAbsolutePath()), "UTF-8");
	 		} catch (Exception e){
	 			e.printStackTrace();
	 			return null;
	 		}
		}
		
		return null;
	}

	/**
	 * replace the tracker expressions by the plain links they wrap, recording
	 * their tracked and non-tracked parameters, then strip the header/footer links.
	 */
	private static String getStringsWithoutXSL(String vString, Vector<String> linkAdded,
			Map<String, String> map_header_footer, Map<String, String> paramMap, Map<String, Vector<String>> trackMap, Vector<String> tracked, boolean passTracking[])
	{
		
		// Handles only the first tracker expression and the first "</xsl:if>", then recurses on
		// the edited text until no tracker remains.
		StringBuffer toCorrectLink = new StringBuffer(vString);
		int startIndex = toCorrectLink.indexOf("<xsl:value-of select='$tracker'/>?link");
		int endIndex = toCorrectLink.indexOf("</xsl:if>");
		if(startIndex!=-1 && endIndex!=-1)
		{
			String currentExtractedLink = "";
			if(endIndex<startIndex)
			{
				// When a "</xsl:if>" comes before the tracker, the end is searched again from the
				// tracker, and endIndex is shifted back to an absolute position.
				currentExtractedLink= toCorrectLink.substring(startIndex);
				endIndex= currentExtractedLink.indexOf("</xsl:if>");
				currentExtractedLink= currentExtractedLink.substring(0, endIndex);
				endIndex=startIndex+endIndex;
			}
			else
				currentExtractedLink= toCorrectLink.substring(startIndex, endIndex);
			
			String protocol = "http://";
			// The scheme is detected in its doubly percent-encoded form; http is the default.
			if(currentExtractedLink.indexOf("https%253A%252F%252F")!=-1)
				protocol = "https://";	
			else if(currentExtractedLink.indexOf("http%253A%252F%252F")!=-1)
				protocol = "http://";
			else if(currentExtractedLink.indexOf("ftp%253A%252F%252F")!=-1)
				protocol = "ftp://";
			
			int start = currentExtractedLink.indexOf("%253A%252F%252F");
			// Without an encoded scheme, unwrapping stops here and any trackers left stay as they
			// are.
			if(start==-1)
				return removeApplicationAddedLinks(toCorrectLink, map_header_footer);
			// 15 is the length of "%253A%252F%252F", so start points at the host.
			start+=15;
			int upto = findEndOfLink(currentExtractedLink, passTracking);
			int uptoLimit = upto;
			// Fallback when findEndOfLink finds no end: cut at the first "%26", or at "&" when
			// "%26" is missing. Only the "%26" path records non-tracked parameters, and neither
			// path records tracked ones.
			if(upto<0)
			{
				upto = currentExtractedLink.indexOf("%26");
				uptoLimit = upto +3;
				if(uptoLimit>3)
				{
					String extractedLink = currentExtractedLink.substring(start,upto);	extractedLink = extractedLink.replaceAll("%252F", "/");
					getNonTrackedParameters(protocol+extractedLink, currentExtractedLink, paramMap, uptoLimit);
					linkAdded.add(extractedLink);
					// endIndex+9 also removes the 9-character "</xsl:if>".
					toCorrectLink.replace(startIndex, endIndex+9, protocol+extractedLink);
				} else {
					upto = currentExtractedLink.indexOf("&");
					uptoLimit = upto +1;
					String extractedLink = currentExtractedLink.substring(start,upto);	extractedLink = extractedLink.replaceAll("%252F", "/");
					linkAdded.add(extractedLink);
					toCorrectLink.replace(startIndex, endIndex+9, protocol+extractedLink);
				}
			}
			else
			{
			String extractedLink = currentExtractedLink.substring(start,upto);	    extractedLink = extractedLink.replaceAll("%252F", "/");
			extractedLink = extractedLink.replaceAll("%253F", "?");
			extractedLink = extractedLink.replaceAll("%253D%257B%257B", "={{");
			extractedLink = extractedLink.replaceAll("%257D%257D", "}}");
			extractedLink = extractedLink.replaceAll("%253A", ":");
			getNonTrackedParameters(protocol+extractedLink, currentExtractedLink, paramMap, upto-start);
			getTrackedParameters(protocol+extractedLink, currentExtractedLink, trackMap, tracked);
			
			linkAdded.add(extractedLink);
			toCorrectLink.replace(startIndex, endIndex+9, protocol+extractedLink);
			}
			
			return getStringsWithoutXSL(toCorrectLink.toString(), linkAdded, map_header_footer, paramMap, trackMap, tracked, passTracking);
		}
		else
			return removeApplicationAddedLinks(toCorrectLink, map_header_footer);
	}
	
	/**
	 * Returns the index in currLink just past the link part, or a negative value when none is
	 * found. A closing "%257D%257D" (10 characters) counts only if it comes before the next
	 * "<xsl:value-of" or before "&table". Otherwise the end is just past "%253F" (5 characters),
	 * or at "&table" when there is no query. An end at "&table", for example
	 * "...%252Fpage&table=t", clears the tracking flag.
	 */
	private static int findEndOfLink(String currLink, boolean passTracking[])
	{
		int end = currLink.indexOf("%253F");
		int startOfXslExpression = currLink.indexOf("%253D%257B%257B");
		int endOfXslExpression = currLink.indexOf("%257D%257D");
		int startOfTable = 0;
		if(endOfXslExpression>startOfXslExpression)
		{
			int startOfXslSelect = currLink.indexOf("<xsl:value-of");
			startOfTable = currLink.indexOf("&table");
			// The tracker itself begins with "<xsl:value-of", so the search skips its 13
			// characters to find the next one.
			if(startOfXslSelect==0)
				startOfXslSelect = currLink.indexOf("<xsl:value-of",13);
			// the & could be comming from xsl expression so considering only from start selected
			if(endOfXslExpression<startOfXslSelect || endOfXslExpression<startOfTable)
				end= endOfXslExpression+10;
		}
		else
		{
			startOfTable = currLink.indexOf("&table");
			if(end<0)
				end = startOfTable;
			else
				end+=5;
		}
		if (startOfTable == end)
			passTracking[0] = false;
		return end;
	}
	
	/**
	 * Each block from "{{#if($web!='true')}}" through the 10-character "{{#endif}}" is removed. It
	 * is saved as HEADER if it holds "?id=", otherwise as FOOTER if it holds "?mk=". A later block
	 * of the same kind overwrites the earlier one, and recursion continues until none remain.
	 */
	private static String removeApplicationAddedLinks(StringBuffer vString, Map<String, String> headerFooterMap)
	{
		int startIndex = vString.indexOf("{{#if($web!='true')}}");
		int endIndex = vString.indexOf("{{#endif}");
		if(startIndex!=-1 && endIndex!=-1)
		{
			String hold = vString.substring(startIndex, endIndex+10);
			if(hold.indexOf("?id=")>0)
				headerFooterMap.put("HEADER", hold);
			else if(hold.indexOf("?mk=")>0)
				headerFooterMap.put("FOOTER", hold);
			vString.replace(startIndex, endIndex+10,"");
			
			return removeApplicationAddedLinks(vString, headerFooterMap);
		}
		else	
			return vString.toString();
	}
	
	/**
	 * Nothing changes when no header or footer was saved. Without a "<body" tag the scan starts at
	 * the end, so no header is inserted, but the footer and closing tags are still appended.
	 */
	private static String getStringWithXSL(String vString, Map<String, String> headerFooterMap)
	{
		StringBuffer buffer = new StringBuffer(vString);
		if(headerFooterMap!=null && headerFooterMap.size()>0)
		{
			int body_pos = buffer.indexOf("<body");
			if(body_pos==-1)
				body_pos = buffer.indexOf("<BODY");
			if(body_pos==-1)
				body_pos = buffer.length();
			
			int i = body_pos;
			for(i=body_pos; i<buffer.length() && buffer.charAt(i)!='>'; i++);
			String fixIt = (headerFooterMap.get("HEADER")==null)? "" : headerFooterMap.get("HEADER");
			if (i<buffer.length()) {
				// The header goes right after the character that follows the opening body tag's
				// '>'.
				String front = buffer.substring(0,i+2);
				String back = buffer.substring(i+2);
				buffer = new StringBuffer(front + fixIt + back);
			}
			int end_pos = buffer.indexOf("</body>");
			if(end_pos==-1)
				end_pos = buffer.indexOf("</BODY>");
			// Everything from the first closing body tag onward is dropped, so trailing markup is
			// replaced by the footer plus "</body></html>".
			if(end_pos>-1)
				buffer.delete(end_pos, buffer.length());
			fixIt = (headerFooterMap.get("FOOTER")==null) ? "" : headerFooterMap.get("FOOTER");
			buffer.append(fixIt + "</body></html>"); 
		}
		return buffer.toString();
	}
	
	private static String getCorrectCrumbEntry(String vString, String replace) {
		StringBuffer buffer = new StringBuffer(vString);
		
		// A crumb already marked with "<!--crumblet-->" is left alone. An earlier crumb, the text
		// from the last "<img" up to just before the last "</body>", is replaced; otherwise the
		// crumb goes before the last "</body>".
		if (buffer.indexOf("<!--crumblet-->")>0)
			return vString;
		
		// An empty crumb leaves the text unchanged. Replacement needs "crumblet" to appear
		// somewhere after the last "<img".
		if((replace!=null && replace.length()>1))
		{
			int start = vString.lastIndexOf("<img");
			int end =  vString.lastIndexOf("</body>");
			if (start > -1 && vString.indexOf("crumblet", start) > -1)
				buffer.replace(start, end-1, replace);
			else if (end > -1)
				buffer.insert(end, replace);
		}
		return buffer.toString();
	}
	
	/**
	 * Each 13-character "select=\">?id=" becomes "select=\"$getlink\"/>?id=". The new text holds
	 * no match, so the recursion ends once all are fixed.
	 */
	private static String getCorrectIndexedLinkinHref(String vString) {
		int indexOfBad = vString.indexOf("select=\">?id=");
		if (indexOfBad>0) {
			StringBuffer buffer = new StringBuffer(vString);
			buffer.replace(indexOfBad, indexOfBad+13, "select=\"$getlink\"/>?id=");
			return getCorrectIndexedLinkinHref(buffer.toString());
		}
		return vString;	
	}
	
	/**
	 * Takes the text from upto to "&table", or to an earlier "&_lid_", and keeps what follows its
	 * first "%26". For example, "abc%26size=10" stores "size=10" under the link key. Nothing is
	 * stored without "&table" or "%26".
	 */
	private static void getNonTrackedParameters(String vString, String extractedString, Map<String, String> vMap, int upto)
	{
		int andIndex = extractedString.indexOf("&table");
		int lidIndex = extractedString.indexOf("&_lid_");
		if(upto>0 && andIndex>0)
		{
			if (lidIndex>0 && lidIndex<andIndex)
				andIndex = lidIndex;

			String nonTrackedParameter = extractedString.substring(upto, andIndex);
			if(nonTrackedParameter.indexOf("%26")>0)
			{
				int startOfParam = nonTrackedParameter.indexOf("%26");
				nonTrackedParameter = nonTrackedParameter.substring(startOfParam+3);
				vMap.put(vString, nonTrackedParameter);
			}
		}	
	}
	
	/**
	 * Parses only when "=<xsl:" appears. For "size=<xsl:value-of select='sz'/>", select= is at 14,
	 * so +8 lands on 's', and the end before "/>" minus one drops the quote, giving "size"→"sz".
	 * Plain pairs like "a=1" become "a_NONTK"→"1", and parts without '=' are dropped.
	 */
	private static Map<String, String> getMapFromString(String vString)
	{
		HashMap<String, String> mapOfNonTrackVar = new HashMap<String, String>();
		if(vString.indexOf("=<xsl:")>0)
		{
			String[] parts = vString.split("\\.-26\\.");
			int index = 0 ;
			while(index<parts.length)
			{	
				String current = parts[index];
				int seperator = current.indexOf("=");
				if(seperator>0)
				{
					String key = current.substring(0, seperator);
					String value = current.substring(seperator+1); 
					int startQuote = value.indexOf("select=");
					int endQuote = value.indexOf("/>");
					if(startQuote>0 && endQuote>0 && endQuote>startQuote)
					{
						value = value.substring(startQuote+8,endQuote-1);
						mapOfNonTrackVar.put(key, value);
					}
					else
					{
						mapOfNonTrackVar.put(key + "_NONTK", value);
					}
				}
				index++;
			}
		}
		return mapOfNonTrackVar;
	}
	
	/*
	 collect the tracked parameters of a link that are not in the tracked column list
	 */
	private static void getTrackedParameters(String vString, String extractedString, Map<String, Vector<String>> vMap, Vector<String> trackedCOl)
	{
		// Requires "&table" in the text. Splitting on "&" yields a leading empty part, which has
		// one '=' piece and is ignored.
		int andIndex = extractedString.indexOf("&table");
		String trackedString = extractedString.substring(andIndex);
		String[] parts = trackedString.split("&");
		Vector<String> storeTracked = new Vector<String> ();
		int index = 0 ;
		while(index<parts.length)
		{
			String part = parts[index];
			
			if(!trackedCOl.contains(part) && !part.startsWith("table") && !part.startsWith("_mid_") 
					&& !part.startsWith("_lid_")
					&& !part.startsWith("_aol_")
					&& !part.startsWith("_id_"))
			{
				String[] subpart = part.split("=");
				if(subpart.length==2)
				{
					// When the value mentions the name, as in "city=<xsl:value-of select='city'/>"
					// with three '=' pieces, only "city" is stored. Otherwise the whole part is
					// kept and later shifted as a literal.
					if(subpart[1].indexOf(subpart[0])>0)
						storeTracked.add(subpart[0]);
					else
						storeTracked.add(part);
				} else if (subpart.length == 3) {
					
					if(subpart[2].indexOf(subpart[0])>0)
						storeTracked.add(subpart[0]);
					else
						storeTracked.add(part);
				}			
			} // end of adding tracked parameters
			index++;
		}
		if(storeTracked.size()>0)
			vMap.put(vString, storeTracked);
	}

	/**
	 * Example: "x!EM_FOO\r\ny" finds the line break at 3 after "!EM_". "]]]" goes in at 8 and
	 * "[[[" at 1, giving "x[[[!EM_FOO]]]\r\ny", and postprocessing then yields
	 * "x\r\n!EM_FOO\r\n\r\ny". The search resumes past this directive.
	 */
	private static String preProcessEMdirective(String vString, int start) 
	{
		StringBuffer toCorrectString = new StringBuffer(vString);
		int startIndex = toCorrectString.indexOf("!EM_", start);
		if(startIndex ==-1) 
			return vString;
		String newString = toCorrectString.substring(startIndex + 4);
		int midIndex = newString.indexOf("! ");
		int returnIndex = newString.indexOf("\r");
		int newLineIndex = newString.indexOf("\n");
		int newLineReturnIndex = newString.indexOf("\r\n");
		int endIndex = findTheLeastOne(returnIndex, newLineIndex, newLineReturnIndex);
		// A result of 0 means either no line break or a break right after "!EM_"; both fall back
		// to the position of "! ".
		if(endIndex==0) endIndex = midIndex;
		toCorrectString.insert(startIndex + 4 + endIndex, "]]]") ;
		toCorrectString.insert(startIndex,"[[[");
		return preProcessEMdirective(toCorrectString.toString(), (startIndex + 4 + endIndex)); 
	}
	
	private static String postProcessEMdirective(String vString) 
	{
		String currentString = vString;
		// Every "[[[" and "]]]" in the text becomes CRLF, including any that were not inserted by
		// preProcessEMdirective.
		currentString = currentString.replaceAll("\\[\\[\\[", "\r\n");
		currentString = currentString.replaceAll("]]]", "\r\n");
		
		return currentString;
	}
	/**
	 * With the arguments used here, a "\r\n" match implies both single matches. So each reached
	 * branch returns the smallest index found, and the result is 0 when all three are -1.
	 */
	private static int findTheLeastOne(int ab, int bc, int cd)
	{
		int returnValue = 0;
		if(ab>-1 && bc>-1 && cd>-1)
		{
			returnValue = Math.min(ab, Math.min(bc, cd));
		}
		else if(ab==-1 && bc>-1 && cd>-1)
		{
			if(bc>cd) returnValue = cd;
			else returnValue = cd;
		}
		else if(ab==-1 && bc>-1)
			returnValue = bc;
		else if(ab==-1 && cd>-1)
			returnValue = cd;
		else if(bc==-1 && ab>-1 && cd>-1)
		{
			if(ab>cd) returnValue = cd;
			else returnValue = ab;			
		}
		else if(bc==-1 && ab>-1)
			returnValue = ab;
		else if(bc==-1 && cd>-1)
			returnValue = cd;
		else if(cd==-1 && ab>-1 && bc>-1)
		{
			if(ab>bc) returnValue = bc;
			else returnValue = ab;			
		}
		else if(cd==-1 && ab>-1)
			returnValue = ab;
		else if(cd==-1 && bc>-1)
			returnValue = bc;
		return returnValue;
	}

}
