/*
 * Finds every plain-text "http:" and "https:" URL in a message body and rewrites the ones chosen
 * for tracking into XSL that builds a link-resolver URL. The constructor reads the whole body,
 * records each URL with its character span and sorts the spans by start. write then builds one
 * replacement per span, splices them into a copy of the body from last to first, and writes the
 * result, leaving untracked URLs unchanged.
 */
package com.ralnoro.email.text;

import com.ralnoro.email.client.broadcast.wizard.NewBroadcastInfo;
import com.ralnoro.email.html.HtmlContentLinkEditor;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.util.Collections;
import java.util.Vector;

public class TextContentLinkEditor implements HtmlContentLinkEditor
{
	private static final long serialVersionUID = 1L;
	BulkEmailServer besIface = null;
	NewBroadcastInfo info = null;
	private boolean encodeVariables;
	/**
	 * InternalTextLink entries, sorted by start offset once the constructor ends; write pairs
	 * index i here with index i of newLinks.
	 */
	Vector links = new Vector();
	Vector newLinks = new Vector();
	String content = "";
	StringBuffer newContent = null;

	public TextContentLinkEditor( Reader reader, BulkEmailServer serverIface, NewBroadcastInfo bInfo) throws Exception
	{
	    this.besIface = serverIface;
	    encodeVariables = ServerProperties.getBoolean(this.besIface, "EncodeTrackedVariables");
	    this.info = bInfo;
	    content = BulkEmailUtils.getReaderString(reader);

	    // List internal links
	    int index = 0, scanIndex = 0, endIdx = 0, nlIdx = 0;
	    String link = "";
	    while (index != -1)
	    {
	    	index = content.indexOf("http:", scanIndex);
	    	if ( index != -1 )
	    	{
	    		endIdx = content.indexOf( ' ', index );
	    		nlIdx = content.indexOf( '\n', index );
	    		if ( endIdx != -1 && nlIdx != -1 && nlIdx < endIdx )
	    		{
	    			endIdx = nlIdx;
	    		}
	    		if ( endIdx == -1 )
	    		{
	    			endIdx = nlIdx > -1 ? nlIdx : (content.length());
	    		}
	    		link = content.substring( index, endIdx );
	    		InternalTextLink lo = new InternalTextLink( link, new Integer(index), new Integer(endIdx) );
	    		links.add( lo );
		    	scanIndex = index+1;
	    	}
	    }

	    index = 0;
	    scanIndex = 0;
	    // "http:" never matches inside "https:", so this pass adds the secure URLs without
	    // repeating entries from the first pass.
	    while (index != -1)
	    {
	    	index = content.indexOf("https:", scanIndex);
	    	if ( index != -1 )
	    	{
	    		endIdx = content.indexOf( ' ', index );
	    		nlIdx = content.indexOf( '\n', index );
	    		if ( endIdx != -1 && nlIdx != -1 && nlIdx < endIdx )
	    		{
	    			endIdx = nlIdx;
	    		}
	    		if ( endIdx == -1 )
	    		{
	    			endIdx = nlIdx > -1 ? nlIdx : (content.length());
	    		}
	    		link = content.substring( index, endIdx );
	    		InternalTextLink lo = new InternalTextLink( link, new Integer(index), new Integer(endIdx) );
	    		links.add( lo );
		    	scanIndex = index+1;
	    	}
		    // Sorting by start merges both passes into text order, which the instance count and
		    // the back-to-front splice in write rely on.
		    Collections.sort(links);
	    }
	}

	/**
	 * Matching uses exact string equality on each entry's toString, so a URL that differs in case
	 * or trailing punctuation is not tracked.
	 */
	public boolean isTracked(Vector trackedLinks, String link)
	{
		String tmpLink = "";
		for (int i=0; i<trackedLinks.size(); i++)
		{
			tmpLink = trackedLinks.get(i).toString();
			if ( tmpLink.equals(link) ){ return true;}
		}
		return false;
	}

	public void write( OutputStreamWriter writer ) throws Exception
	{
		String link = "";
		String linkItem = "";
		String newLink = "";
		int linkId = 0;
		int linkInstance = 0;
		Vector trackedLinks = info.getTextTrackList();
		Vector trackedVars = info.getTrackColumns();
		boolean passAlong = info.getPassThru();
		String servlet = besIface.getConfigObject().getLinkResolverHREF();
        // Only the last "get" in the HREF, the resolver's path part, is changed to "reglink".
        servlet = servlet.replaceFirst("get(?!.*get)", "reglink");
		for (int i=0; i<links.size(); i++)
		{
			link = links.get(i).toString();
			if ( isTracked(trackedLinks, link) )  // register and track!!
			{
				try
				{
			        linkId = BulkEmailUtils.getLinkIdFromServlet( link, servlet );
				    linkInstance = 0;
					// Counts equal URLs up to and including this one, so the second occurrence of
					// a URL gets ".2" after its link id.
					for (int j=0; j<=i; j++)
					{
						linkItem = links.get(j).toString();
						if ( linkItem.equals(link) )
						{	
							linkInstance += 1;
						}
					}
					String vars = "";
					for (int k=0; k<trackedVars.size(); k++)
					{
						String var = (String)trackedVars.get(k);
                        
						// Each tracked column adds a parameter whose name goes through shift13 and
						// whose value is an XSL call on that column, or on its "_URL" variant when
						// EncodeTrackedVariables is set.
						if (!encodeVariables)
						{
							vars += "&" + BulkEmailUtils.shift13(var) + "=" + "<xsl:value-of select=\'javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + var + ")\'/>";
						}
						else
						{
							vars += "&" + BulkEmailUtils.shift13(var) + "=" + "<xsl:value-of select=\'javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + var + "_URL)\'/>";
						}
					}
					// The result reads getlink?id=, a minus only when pass-through is on,
					// linkId.instance:-, the moniker from its eleventh character, a colon and
					// rtable_s13, then the column parameters, plus appid only when $appid is not
					// empty.
					newLink = "<xsl:value-of select=\"$getlink\"/>?id=";
					if ( passAlong )
					{
						newLink += "-";
					}
			        newLink += linkId + "." + linkInstance + ":-" + 
			                   "<xsl:value-of select=\"substring($moniker,11)\"/>:" + 
			                   "<xsl:value-of select=\"$rtable_s13\"/>" + vars;
					newLink += 	"<xsl:if test=\"$appid!=''\">&" + BulkEmailUtils.shift13("appid") + "=" + "<xsl:value-of select=\"javaext:com.ralnoro.email.server.BulkEmailUtils.shift13($appid)\"/></xsl:if>";
				}
				catch( Exception ee )
				{
					throw ee;
				}
			} 
			else
			{
				newLink = link;
			}
			newLinks.add(newLink);
		}
		newContent = new StringBuffer(content);
		String nl = "";
		int startPos=0, endPos=0;
		// Splicing from the last span back keeps earlier offsets valid, since a replacement of
		// different length only shifts the text after it.
		for (int i=newLinks.size()-1; i>=0; i--)
		{
			nl = (String)newLinks.get(i);
			InternalTextLink lo = (InternalTextLink)links.get(i);
			startPos = lo.getStartPos();
			endPos = lo.getEndPos();
			newContent = newContent.replace(startPos, endPos, nl);
		}
		PrintWriter out = new PrintWriter(writer);
		out.write(newContent.toString());
		writer.close(); 
	}

	public Vector getLinks()
	{
		return this.links;
	}

	private class InternalTextLink implements Comparable, Serializable
	{
		private static final long serialVersionUID = 1L;
		Integer m_start;
		String m_link;
		Integer m_end;

		public InternalTextLink(String link, Integer start, Integer end)
		{
			m_link = link;
			m_start = start;
			m_end = end;
		}

		public String getLink(){ return m_link; }
		public int getStartPos(){ return m_start.intValue(); }
		public int getEndPos(){ return m_end.intValue(); }
		
		public int compareTo(Object o)
		{
			InternalTextLink to = (InternalTextLink)o;
			return m_start.compareTo(to.m_start);
		}

		public String toString()
		{
			return m_link;
		}
	}
}
