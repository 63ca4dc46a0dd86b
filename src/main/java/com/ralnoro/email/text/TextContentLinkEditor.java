/*
 * Finds every http: and https: URL in a plain-text body and, on write, turns the ones listed as
 * tracked into XSL-built redirect links while leaving the rest as they are. The constructor reads
 * the whole body and records each URL with its start and end offsets, sorted by start. write then
 * builds one replacement per recorded link, in the same order, and splices them into a copy of the
 * body from last to first so that earlier offsets stay valid.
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

public class TextContentLinkEditor implements HtmlContentLinkEditor {
	
	private static final long serialVersionUID = 1L;
	BulkEmailServer besIface = null;
	NewBroadcastInfo info = null;
    /**
     * Read from the EncodeTrackedVariables server property. When it is true, each tracked
     * variable's value comes from its _URL column instead of the raw column.
     */
    private boolean encodeVariables;

	/**
	 * Holds InternalTextLink entries sorted by start offset. After write runs, newLinks holds the
	 * replacement text at the same indexes.
	 */
	Vector links = new Vector();
	Vector newLinks = new Vector();
	String content = "";
	StringBuffer newContent = null;

	public TextContentLinkEditor( Reader reader, BulkEmailServer besIface, NewBroadcastInfo info ) 
		throws Exception
	{
		this.besIface = besIface;
		this.encodeVariables = ServerProperties.getBoolean(this.besIface, "EncodeTrackedVariables");
		this.info = info;
		
		content = BulkEmailUtils.getReaderString(reader);
		
		int index = 0;
		int i = 0;
		int j = 0;
		int k = 0;
		String link = "";
		
		// Parse for any links that match http://
		while (index != -1) {		
			index = content.indexOf("http:",i);		
			if ( index != -1 ) {
				j = content.indexOf(' ', index);	
				k = content.indexOf('\n', index );
				if (j != -1 && k != -1 && k < j) {
					j = k;
				}
				if ( j == -1 ) {
					if ( k > -1 ) {
						j = k;
					} else {
						j = content.length();
					}
				}
				link = content.substring(index, j);				
				InternalTextLink lo = new InternalTextLink(link, new Integer(index), new Integer(j));
				links.add(lo);
				i = index+1;
			}
		}
		
		// Parse for any links that match https://
		i = 0;
		index = 0;
		while (index != -1) {		
			// "http:" never matches inside "https:", so the two passes find different URLs and the
			// combined list has to be sorted again.
			index = content.indexOf("https:",i);		
			if ( index != -1 ) {
				j = content.indexOf(' ', index);	
				k = content.indexOf('\n', index );
				if (j != -1 && k != -1 && k < j) {
					j = k;
				}
				if ( j == -1 ) {
					if ( k > -1 ) {
						j = k;
					} else {
						j = content.length();
					}
				}
				link = content.substring(index, j);				
				InternalTextLink lo = new InternalTextLink(link, new Integer(index), new Integer(j));
				links.add(lo);
				i = index+1;
			}
			// write depends on this ascending order by start offset to splice from the end
			// backwards.
			Collections.sort(links);	
		}
	}

	/**
	 * Uses an exact, case-sensitive comparison against each entry's toString. It returns false for
	 * an empty list.
	 */
	public boolean isTracked( Vector trackedLinks, String link ) {
		String tmpLink = "";
		for ( int i=0; i < trackedLinks.size(); i++ ) {
			tmpLink = trackedLinks.get(i).toString();
			if ( tmpLink.equals(link) ) return true;
		}
		return false;
	}

	public void write(OutputStreamWriter writer) throws Exception {
		String link = "";
		String linkItem = "";
		String newLink = null;
		int linkId = 0;
		int linkInstance = 0;
		
		Vector trackedLinks = this.info.getTextTrackList();
		Vector trackedVars = this.info.getTrackColumns();
		
		boolean passAlong = info.getPassThru();
		
		String servlet = besIface.getConfigObject().getLinkResolverHREF();
		// Only the last "get" in the resolver HREF, its path part, is replaced.
		servlet = servlet.replaceFirst("get(?!.*get)", "reglink");
		
		for ( int i=0; i < links.size(); i++ ) {
			link = links.get(i).toString();
			if ( isTracked( trackedLinks, link) ) {
				try {	
					linkId = BulkEmailUtils.getLinkIdFromServlet(link, servlet);				
					// 	loop through to get instance of the url based on occurence in the list					
					linkInstance = 0;
					for ( int j=0; j <= i; j++ ) {
						linkItem = links.get(j).toString();
						if (linkItem.equals(link)) {
							linkInstance++;
						}
					}			
				} catch( Exception ee ) {
					throw(ee);
				}				
				String var = "";
				String vars = "";
				for( int k=0; k < trackedVars.size(); k++ ) {
					var = (String) trackedVars.get(k);
					if (!encodeVariables) {
						// Each tracked column adds one name=value pair, and both the name and the
						// value pass through shift13. The value is computed for each recipient
						// when the XSL runs.
						vars = vars + "&" + BulkEmailUtils.shift13(var) + "=<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + var + ")'/>";
					} else {
						vars = vars + "&" + BulkEmailUtils.shift13(var) + "=<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + var + "_URL)'/>";
					}
				}
				// The result refers to $getlink, $moniker, $rtable_s13 and $appid, so those
				// variables must be in scope in the stylesheet this text ends up in. The id reads
				// linkId.instance and gets a leading minus sign when pass-through is set.
				newLink = "<xsl:value-of select='$getlink'/>?id=";
				if (passAlong) newLink += "-";
				newLink += linkId + "." + linkInstance + ":-" + "<xsl:value-of select='substring($moniker,11)'/>" + ":"
						+ "<xsl:value-of select='$rtable_s13'/>" + vars;
				// Add appid token if there
				newLink += "<xsl:if test='string($appid)'>&" + BulkEmailUtils.shift13("appid") + "=<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13($appid)'/></xsl:if>";
			} else {
				newLink = link;
			}
			
			newLinks.add(newLink);
		}

		newContent = new StringBuffer(content);
		
		String nl = "";
		int startPos = 0;
		int endPos = 0;
		InternalTextLink lo = null;
		// Walking backwards matters because each replacement changes the length of the text.
		// Positions before a splice are untouched, so the next, earlier splice still lands on its
		// link.
		for ( int i=newLinks.size()-1; i >= 0; i-- ) {
			nl = (String) newLinks.get(i);
			lo = (InternalTextLink) links.get(i);
			
			startPos = lo.getStartPos();
			endPos = lo.getEndPos();
			
			newContent = newContent.replace(startPos, endPos, nl);
		}

		PrintWriter out = new PrintWriter(writer);
		out.write(newContent.toString());

		// Also closes the writer the caller passed in.
		writer.close();
	}
	
	/**
	 * Returns the internal list itself, so any change the caller makes affects a later write.
	 */
	public Vector getLinks() {
		return links;
	}

    private class InternalTextLink implements Comparable, Serializable {
    	
		private static final long serialVersionUID = 1L;
		Integer m_start;
    	String m_link;
    	Integer m_end;
    	
    	public InternalTextLink( String link, Integer start, Integer end) {
    		this.m_link = link;
    		this.m_start = start;
    		this.m_end = end;
    	}
    	
    	public String getLink() {
    		return this.m_link;
    	}
    	
    	public int getStartPos() {
    		return this.m_start.intValue();
    	}
    	
    	public int getEndPos() {
    		return this.m_end.intValue();
    	}

		/**
		 * Orders by start offset only, which gives Collections.sort its ascending order.
		 */
		public int compareTo(Object o) {
			InternalTextLink to = (InternalTextLink) o;
			return this.m_start.compareTo(to.m_start);
		}
		
		/**
		 * isTracked and write compare links through this method, so it must return the bare URL
		 * text.
		 */
		public String toString() {
			return this.m_link;
		}
    }
}
