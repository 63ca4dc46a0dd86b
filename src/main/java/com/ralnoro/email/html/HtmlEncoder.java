/*
 * Turns character streams of message text into markup for an XSL stylesheet or for an editor. Each
 * public method reads a Reader one char at a time until end of stream and writes to a Writer,
 * keeping only local state. A '<' triggers a lookahead of up to four chars that tells short
 * bracketed text apart from xsl tags and processing instructions. The XSL encoders wrap entities
 * and chars from 127 up in xsl:text elements with output escaping disabled, while copying xsl
 * markup through. encodeString and encodeSubject wrap tencode for a String, and encodeOnlyXsl
 * relies on the private writer helpers.
 */
package com.ralnoro.email.html;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

public class HtmlEncoder { 

	/**
	 * Escapes HTML Character Entities
	 */
	public static void encode(Reader in, Writer out) throws Exception {
		// Entities and chars from 127 up are wrapped in xsl:text elements with output escaping
		// disabled, so the stylesheet emits them verbatim.
		int ch;
		// looking counts xsl tags that are open and not yet closed; while it is above zero,
		// spaces, newlines and chars from 127 up are copied raw. space is true while an xsl:text
		// element opened for a run of spaces is still open.
		int looking = 0;
		boolean space = false;
		for (ch = in.read(); ch != -1; ch = in.read()) {
			switch (ch) {
			case ' ':
				// Boolean.getBoolean reads a system property and is true only when it is set to
				// "true". A run of spaces becomes one xsl:text element: the first space opens it,
				// later spaces are written plain, and the next non-space char closes it, so two
				// spaces followed by 'a' give <xsl:text>  </xsl:text>a.
				if (Boolean.getBoolean("HTMLEscapeSpaces") && looking == 0) {
					if (space)
						out.write(" ");
					else
						out.write("<xsl:text> ");
					space = true;
				} else
					out.write(ch);
				break;
			// Every case other than a space closes a pending space run first, so the xsl:text
			// element never swallows other content.
			case '\n':
				if (space)
					out.write("</xsl:text>");
				space = false;
				if (Boolean.getBoolean("HTMLEscapeNewLines") && looking == 0)
					out.write("<xsl:text>\n</xsl:text>");
				else
					out.write(ch);
				break;
			case '&':
				if (space)
					out.write("</xsl:text>");
				space = false;
				out.write("<xsl:text disable-output-escaping='yes'>&amp;</xsl:text>");
				break;
			case '<':
				if (space)
					out.write("</xsl:text>");
				space = false;
				// At end of stream each lookahead char becomes a space so the comparisons still
				// work. '<>' and up to three chars before '>' are treated as text and escaped, so
				// "<br>" gives an escaped &lt;, then br, then an escaped &gt;.
				int c1 = in.read();
				if (c1 == -1)
					c1 = ' ';
				if (c1 == '>') {
					out.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
					out.write("<xsl:text disable-output-escaping='yes'>&gt;</xsl:text>");
					break;
				}
				int c2 = in.read();
				if (c2 == -1)
					c2 = ' ';
				if (c2 == '>') {
					out.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
					out.write(c1);
					out.write("<xsl:text disable-output-escaping='yes'>&gt;</xsl:text>");
					break;
				}
				int c3 = in.read();
				if (c3 == -1)
					c3 = ' ';
				if (c3 == '>') {
					out.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
					out.write(c1);
					out.write(c2);
					out.write("<xsl:text disable-output-escaping='yes'>&gt;</xsl:text>");
					break;
				}
				int c4 = in.read();
				if (c4 == -1)
					c4 = ' ';
				if (c4 == '>') {
					out.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
					out.write(c1);
					out.write(c2);
					out.write(c3);
					out.write("<xsl:text disable-output-escaping='yes'>&gt;</xsl:text>");
					break;
				}
				// A lead of "<?", "<xsl" or "</xsl" is copied unescaped; a closing tag lowers
				// looking before its body is copied.
				if (c1 == '?' || (c1 == 'x' && c2 == 's' && c3 == 'l')
						|| (c1 == '/' && c2 == 'x' && c3 == 's' && c4 == 'l')) {
					/* pass xsl tags and processing instructions through */
					out.write("<");
					boolean opening = false;
					if (c1 == '/')
						looking--;
					else
						opening = true;
					out.write(c1);
					out.write(c2);
					out.write(c3);
					out.write(c4);
					ch = in.read();
					// quotes counts quote chars, including any among c1 to c4, so a '>' inside an
					// attribute value does not end the tag. In <xsl:if test='a>b'>, the first '>'
					// follows one quote and is copied; the second follows two and ends the tag.
					int quotes = 0;
					if ((c1 == '\'') || (c1 == '\"'))
						quotes++;
					if ((c2 == '\'') || (c2 == '\"'))
						quotes++;
					if ((c3 == '\'') || (c3 == '\"'))
						quotes++;
					if ((c4 == '\'') || (c4 == '\"'))
						quotes++;
					// prev ends as the last char copied before '>', so a tag ending in "/>" leaves
					// looking unchanged. Any other tag in this branch, processing instructions
					// included, raises it.
					int prev = ch;
					// copy up to the closing '>' that is not inside quotes
					while (true) {
						if ((ch == '\'') || (ch == '\"'))
							quotes++;
						if ((ch == -1) || ((ch == '>') && (quotes % 2 == 0)))
							break;
						out.write(ch);
						prev = ch;
						ch = in.read();
					}
					if (opening && prev != '/')
						looking++;
					// At end of stream the tag is written without a '>'.
					if (ch == '>')
						out.write(ch);
				} else {
					// Any other '<' is escaped and the four consumed chars are written back, with
					// each '<' among them escaped too, because the main loop no longer sees them.
					out.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
					if (c1 == '<'){
						out.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
					}	
					else
						out.write(c1);
					if (c2 == '<'){
						out.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
					}	
					else
						out.write(c2);
					if (c3 == '<'){
						out.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
					}	
					else
						out.write(c3);
					if (c4 == '<'){
						out.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
					}	
					else
						out.write(c4);
				}
				break;
			case '>':
				if (space)
					out.write("</xsl:text>");
				space = false;
				out.write("<xsl:text disable-output-escaping='yes'>&gt;</xsl:text>");
				break;
			default:
				if (space)
					out.write("</xsl:text>");
				space = false;
				// Chars from 127 up are wrapped only outside xsl markup.
				if (ch >= 127 && looking == 0) {
					char[] c = new char[1];
					c[0] = (char) ch;
					out.write("<xsl:text disable-output-escaping='yes'>"
							+ new String(c) + "</xsl:text>");
				} else
					out.write(ch);
				break;
			}
		}
		// Closes a space run that is still open when the input ends.
		if (space)
			out.write("</xsl:text>");
	}

	
	public static void edit_encode(Reader in, Writer out) throws Exception {
		// Masks xsl tags and processing instructions so they survive as plain text: the lead '<'
		// and the closing '>' become _lt_ and _gt_, and quotes, spaces, '&' and '!' inside the tag
		// become tokens. <xsl:if test="x"> gives _lt_xsl:if_space_test=_quot_x_quot__gt_, while
		// other '<' and '>' are copied as they are.
		int ch;
		for (ch = in.read(); ch != -1; ch = in.read()) {
			switch (ch) {
			case '<':
				int c1 = in.read();
				if (c1 == '>') {
					out.write("<>");
					break;
				}
				int c2 = in.read();
				if (c2 == '>') {
					out.write("<");
					out.write(c1);
					out.write(">");
					break;
				}
				int c3 = in.read();
				if (c3 == '>') {
					out.write("<");
					out.write(c1);
					out.write(c2);
					out.write(">");
					break;
				}
				int c4 = in.read();
				if (c4 == '>') {
					out.write("<");
					out.write(c1);
					out.write(c2);
					out.write(c3);
					out.write(">");
					break;
				}

				if (c1 == '?' || (c1 == 'x' && c2 == 's' && c3 == 'l')
						|| (c1 == '/' && c2 == 'x' && c3 == 's' && c4 == 'l')) {
					/* mask xsl tags and processing instructions */
					out.write("_lt_");
					out.write(c1);
					out.write(c2);
					out.write(c3);
					out.write(c4);
					ch = in.read();
					// Quotes are not counted here, so the first '>' ends the tag even inside an
					// attribute value.
					while ((ch != '>') && (ch != -1)) {
						if (ch == '\"')
							out.write("_quot_");
						else if (ch == ' ')
							out.write("_space_");
						else if (ch == '&')
							out.write("_amp_");
						else if (ch == '\'')
							out.write("_squot_");
						else if (ch == '!')
							out.write("_not_");
						else
							out.write(ch);
						ch = in.read();
					}
					if (ch == '>')
						out.write("_gt_");
				} else {
					out.write("<");
					if (c1 == '<')
						out.write("<");
					else
						out.write(c1);
					if (c2 == '<')
						out.write("<");
					else
						out.write(c2);
					if (c3 == '<')
						out.write("<");
					else
						out.write(c3);
					if (c4 == '<')
						out.write("<");
					else
						out.write(c4);
				}
				break;
			case '>':
				out.write(">");
				break;
			default:
				out.write(ch);
				break;
			}
		}
	}

	
	public static void tencode(Reader in, Writer out) throws Exception {
		// Tags are handled as in encode, with looking counting open xsl tags, but there is no
		// space-run state: each space is wrapped on its own when the EscapeSpaces property is
		// true.
		int ch;
		int looking = 0;
		for (ch = in.read(); ch != -1; ch = in.read()) {
			// The listed control chars and 0xFFFF become spaces before any other handling, so from
			// here on they are treated as spaces.
			if ((ch == 0) || (ch == 0xB) || (ch == 0xC) || (ch == 0xE)
					|| (ch == 0xF) || (ch == 0x10) || (ch == 0x11)
					|| (ch == 0x12) || (ch == 0x13) || (ch == 0x14)
					|| (ch == 0x15) || (ch == 0x1) || (ch == 0x16)
					|| (ch == 0x17) || (ch == 0x18) || (ch == 0x19)
					|| (ch == 0x1A) || (ch == 0x1B) || (ch == 0x1C)
					|| (ch == 0x1D) || (ch == 0x1E) || (ch == 0x1F)
					|| (ch == 0x2) || (ch == 0x3) || (ch == 0x4) || (ch == 0x5)
					|| (ch == 0x6) || (ch == 0x7) || (ch == 0xFFFF))
				ch = ' ';

			// This check runs before the switch, so it applies to every char from 127 up while
			// outside xsl markup.
			if (ch >= 127 && looking == 0) {
				char[] c = new char[1];
				c[0] = (char) ch;
				out.write("<xsl:text disable-output-escaping='yes'>"
						+ new String(c) + "</xsl:text>");
				continue;
			}
			switch (ch) {
			case ' ':
				if (Boolean.getBoolean("EscapeSpaces") && looking == 0)
					out.write("<xsl:text> </xsl:text>");
				else
					out.write(' ');
				break;
			case '\n':
				if (Boolean.getBoolean("EscapeNewLines") && looking == 0)
					out.write("<xsl:text>\n</xsl:text>");
				else
					out.write('\n');
				break;
			case '&':
				out.write("<xsl:text disable-output-escaping='yes'>&amp;</xsl:text>");
				break;
			case '<':
				int c1 = in.read();
				if (c1 == -1)
					c1 = ' ';
				if (c1 == '>') {
					out.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
					out.write("<xsl:text disable-output-escaping='yes'>&gt;</xsl:text>");
					break;
				}
				int c2 = in.read();
				if (c2 == -1)
					c2 = ' ';
				if (c2 == '>') {
					out.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
					out.write(c1);
					out.write("<xsl:text disable-output-escaping='yes'>&gt;</xsl:text>");
					break;
				}
				int c3 = in.read();
				if (c3 == -1)
					c3 = ' ';
				if (c3 == '>') {
					out.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
					out.write(c1);
					out.write(c2);
					out.write("<xsl:text disable-output-escaping='yes'>&gt;</xsl:text>");
					break;
				}
				int c4 = in.read();
				if (c4 == -1)
					c4 = ' ';
				if (c4 == '>') {
					out.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
					out.write(c1);
					out.write(c2);
					out.write(c3);
					out.write("<xsl:text disable-output-escaping='yes'>&gt;</xsl:text>");
					break;
				}
				if (c1 == '?' || (c1 == 'x' && c2 == 's' && c3 == 'l')
						|| (c1 == '/' && c2 == 'x' && c3 == 's' && c4 == 'l')) {
					/* pass xsl tags and processing instructions through */
					out.write("<");
					boolean opening = false;
					if (c1 == '/')
						looking--;
					else
						opening = true;
					out.write(c1);
					out.write(c2);
					out.write(c3);
					out.write(c4);
					ch = in.read();
					int quotes = 0;
					if ((c1 == '\'') || (c1 == '\"'))
						quotes++;
					if ((c2 == '\'') || (c2 == '\"'))
						quotes++;
					if ((c3 == '\'') || (c3 == '\"'))
						quotes++;
					if ((c4 == '\'') || (c4 == '\"'))
						quotes++;
					int prev = ch;
					// copy up to the closing '>' that is not inside quotes
					while (true) {
						if ((ch == '\'') || (ch == '\"'))
							quotes++;
						if ((ch == -1) || ((ch == '>') && ((quotes % 2) == 0)))
							break;
						out.write(ch);
						prev = ch;
						ch = in.read();
					}
					if (opening && prev != '/')
						looking++;
					if (ch == '>')
						out.write(ch);
				} else {
					// The four consumed chars are written back unescaped.
					out.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
					out.write(c1);
					out.write(c2);
					out.write(c3);
					out.write(c4);
				}
				break;
			case '>':
				out.write("<xsl:text disable-output-escaping='yes'>&gt;</xsl:text>");
				break;
			default:
				out.write(ch);
				break;
			}
		}
	}

	/**
	 * Escapes everything except anchor tags
	 */
	public static void encodeAllButLinks(Reader in, Writer out) throws Exception {
		int ch;
		// Only two chars are read after '<', so any tag whose name starts with 'a' or 'A', or its
		// closing form, is copied unescaped up to the first '>'. "<b>x" gives &lt;b&gt;x.
		for (ch = in.read(); ch != -1; ch = in.read()) {
			switch (ch) {
			case '<':
				int c1 = in.read();
				int c2 = in.read();
				if ((c1 == 'a') || (c1 == 'A')
						|| ((c1 == '/') && ((c2 == 'a') || (c2 == 'A')))) {
					/* pass anchor tags through */
					out.write("<");
					out.write(c1);
					out.write(c2);
					ch = in.read();
					while ((ch != '>') && (ch != -1)) {
						out.write(ch);
						ch = in.read();
					}
					if (ch == '>')
						out.write(ch);
				} else {
					// Both consumed chars are written back with '>' escaped, because the main loop
					// no longer sees them.
					out.write("&lt;");
					if (c1 == '>')
						out.write("&gt;");
					else
						out.write(c1);
					if (c2 == '>')
						out.write("&gt;");
					else
						out.write(c2);
				}
				break;
			case '>':
				out.write("&gt;");
				break;
			case '&':
				out.write("&amp;");
				break;
			default:
				out.write(ch);
				break;
			}
		}
	}

	/**
	 * Encodes a simple String
	 */
	public static String encodeString(String aString) throws Exception {
		// Runs the whole string through tencode into an in-memory buffer and returns the buffer's
		// text.
		StringReader is = new StringReader(aString);
		StringWriter os = new StringWriter();
		tencode(is, os);
		is.close();
		os.close();
		String result = os.getBuffer().toString();
		return (result);
	}

	public static String encodeSubject(String aString) throws Exception {
		// Produces the same result as encodeString for the same input.
		StringReader is = new StringReader(aString);
		StringWriter os = new StringWriter();
		tencode(is, os);
		is.close();
		os.close();
		String result = os.getBuffer().toString();
		return (result);
	}

	/**
	 * Escapes xsl tags, processing instructions and ampersands
	 */
	public static void encodeOnlyXsl(Reader in, Writer out) throws Exception {
		// Escapes only xsl tags, matched in any case, and processing instructions, plus '&'. Other
		// markup such as <b> passes through unchanged.
		int ch;
		for (ch = in.read(); ch != -1; ch = in.read()) {
			switch (ch) {
			case '<':
				int c1 = in.read();
				// Chars are read one at a time and matching stops at the first miss, so "<xy" is
				// written back as read after consuming only two chars past '<'.
				if (c1 == '?') {
					out.write("&lt;");
					out.write(c1);
					writeTillGreaterThanFound(in, out);
				} else if (c1 == 'x' || c1 == 'X') {
					int c2 = in.read();
					if (c2 == 's' || c2 == 'S') {
						int c3 = in.read();
						if (c3 == 'l' || c3 == 'L') {
							writeCharacters(out, "&lt;", c1, c2, c3);
							writeTillGreaterThanFound(in, out);
						} else {
							writeCharacters(out, "<", c1, c2, c3);
						}
					} else {
						writeCharacters(out, "<", c1, c2);
					}
				} else if (c1 == '/') {
					int c2 = in.read();
					if (c2 == 'x' || c2 == 'X') {
						int c3 = in.read();
						if (c3 == 's' || c3 == 'S') {
							int c4 = in.read();
							if (c4 == 'l' || c4 == 'L') {
								// A closing xsl tag gets both its '<' escaped here and its '>'
								// escaped by writeTillGreaterThanFound.
								writeCharacters(out, "&lt;", c1, c2, c3, c4);
								writeTillGreaterThanFound(in, out);
							} else {
								writeCharacters(out, "<", c1, c2, c3, c4);
							}
						} else {
							writeCharacters(out, "<", c1, c2, c3);
						}
					} else {
						writeCharacters(out, "<", c1, c2);
					}
				} else {
					out.write('<');
					out.write(c1);
				}
				break;
			case '>':
				out.write(">");
				break;
			case '&':
				out.append("&amp;");
				break;
			default:
				out.write(ch);
				break;
			}
		}
	}

	/**
	 * Writes a prefix followed by chars already consumed from the reader; the overloads differ
	 * only in how many chars follow.
	 */
	private static void writeCharacters(Writer out, String string, int c1, int c2) throws IOException {
		out.write(string);
		out.write(c1);
		out.write(c2);
	}

	private static void writeCharacters(Writer out, String string, int c1, int c2, int c3) throws IOException {
		out.write(string);
		out.write(c1);
		out.write(c2);
		out.write(c3);
	}

	private static void writeCharacters(Writer out, String string, int c1, int c2, int c3, int c4)
			throws IOException {
		out.write(string);
		out.write(c1);
		out.write(c2);
		out.write(c3);
		out.write(c4);
	}

	/**
	 * Copies the rest of a tag up to the first '>', escaping '&' and that '>'. Quotes are not
	 * tracked, and at end of stream nothing more is written.
	 */
	private static void writeTillGreaterThanFound(Reader in, Writer out) throws IOException {
		int ch = in.read();
		while (ch != -1 && ch != '>') {
			if (ch == '&')
				out.write("&amp;");
			else
				out.write(ch);
			ch = in.read();
		}
		if (ch == '>')
			out.write("&gt;");
	}
}
