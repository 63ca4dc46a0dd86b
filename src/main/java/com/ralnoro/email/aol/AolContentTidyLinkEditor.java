/*
 * Turns bare "http:" URLs in AOL message text into anchor tags that open in a new window, then
 * passes the rewritten text to the parent HTML tidy editor. The constructor reads the whole
 * reader, rewrites links in place, sets the newline flag, then calls init.
 */
package com.ralnoro.email.aol;

import com.ralnoro.email.html.HtmlContentTidyLinkEditor;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.Reader;
import java.io.StringReader;

public class AolContentTidyLinkEditor extends HtmlContentTidyLinkEditor {
	
	private static final long serialVersionUID = 1L;
	
	public AolContentTidyLinkEditor(Reader reader) throws Exception {
		String aolContent = BulkEmailUtils.getReaderString(reader);
		StringBuilder aolBuffer = new StringBuilder(aolContent);
		fixupLinks(aolBuffer);
		m_preserve_newlines = true;
		StringReader sreader = new StringReader(aolBuffer.toString());
		init(sreader);
	}

	public static void fixupLinks(StringBuilder aolBuffer) {
		int hpos = aolBuffer.indexOf("http:");
		int spos = 0;
		int epos = 0;
		while (hpos != -1) {
			// scan backwards through the buffer until we hit a boundary char
			spos = hpos;
			// Stops at index 0 even when no boundary character was found.
			while ((spos > 0) && (aolBuffer.charAt(spos) != '"')
					&& (aolBuffer.charAt(spos) != '\'')
					&& (aolBuffer.charAt(spos) != '\t')
					&& (aolBuffer.charAt(spos) != '\n')
					&& (aolBuffer.charAt(spos) != ' ')
					&& (aolBuffer.charAt(spos) != '\r'))
				spos--;
			// scan forwards through the buffer until we hit a boundary char
			epos = hpos;
			while ((epos < aolBuffer.length()) && (aolBuffer.charAt(epos) != '"')
					&& (aolBuffer.charAt(epos) != '\'')
					&& (aolBuffer.charAt(epos) != '\t')
					&& (aolBuffer.charAt(epos) != '\n')
					&& (aolBuffer.charAt(epos) != ' ')
					&& (aolBuffer.charAt(epos) != '\r'))
				epos++;
			// A URL starting right after a quote is treated as an existing attribute value and
			// left alone.
			if ((aolBuffer.charAt(spos) != '"')
					&& (aolBuffer.charAt(spos) != '\'')) {
				char sc = aolBuffer.charAt(spos);
				int start = ((spos != 0) || (sc == '\t') || (sc == '\n') || (sc == ' ') || (sc == '\r'))
						? spos + 1 : spos;
				String link = aolBuffer.substring(start, epos);
				link = "<a href=\"" + link + "\" target=\"_blank\">" + link + "</a>";
				aolBuffer.replace(start, epos, link);
				// Moves past the inserted anchor so its two URL copies are not wrapped again.
				epos = start + link.length();
			}
			hpos = aolBuffer.indexOf("http:", epos + 1);
		}
	}

}
