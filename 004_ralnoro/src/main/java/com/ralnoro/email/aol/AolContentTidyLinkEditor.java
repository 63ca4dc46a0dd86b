/*
 * Finds each bare "http:" link in the text and wraps it in an anchor that opens in a new window,
 * then passes the rewritten text to the inherited init. The constructor reads the whole reader
 * into a buffer, runs fixupLinks on it and sets m_preserve_newlines before init.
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
		StringBuffer aolBuffer = new StringBuffer(aolContent);

		fixupLinks(aolBuffer);

		m_preserve_newlines = true;
		StringReader stringReader = new StringReader(aolBuffer.toString());

		init(stringReader);
	}

	public static void fixupLinks(StringBuffer aolBuffer) {
		int hpos = aolBuffer.indexOf("http:");
		int spos = 0;
		int epos = 0;
		while (hpos != -1) {

			spos = hpos;
			// Backs up to the quote or whitespace before the link; at index 0 it stops even if
			// that character belongs to the link.
			while (spos > 0 && aolBuffer.charAt(spos) != (char) '"' && aolBuffer.charAt(spos) != (char) '\'' && aolBuffer.charAt(spos) != (char) '\t' && aolBuffer.charAt(spos) != (char) '\n' && aolBuffer.charAt(spos) != (char) ' ' && aolBuffer.charAt(spos) != (char) '\r') {
				spos--;
			}
			epos = hpos;
			while (epos < aolBuffer.length() && aolBuffer.charAt(epos) != (char) '"' && aolBuffer.charAt(epos) != (char) '\'' && aolBuffer.charAt(epos) != (char) '\t' && aolBuffer.charAt(epos) != (char) '\n' && aolBuffer.charAt(epos) != (char) ' ' && aolBuffer.charAt(epos) != (char) '\r') {
				epos++;
			}

			// Links not already inside a quoted attribute get wrapped in an anchor
			if (aolBuffer.charAt(spos) != (char) '"' && aolBuffer.charAt(spos) != (char) '\'') {
				int lpos = (spos != 0 || "\t\n \r".indexOf(aolBuffer.charAt(spos)) >= 0) ? spos + 1 : spos;
				String link = aolBuffer.substring(lpos, epos);
				link = "<a href=\"" + link + "\" target=\"_blank\">" + link + "</a>";

				aolBuffer.replace(lpos, epos, link);
				// Resume after the inserted anchor so the two copies of the URL inside it are not
				// wrapped again.
				epos = (lpos + link.length());
			}

			hpos = aolBuffer.indexOf("http:", epos + 1);

		}

	}

}
