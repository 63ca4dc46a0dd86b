/*
 * Prepares message text for embedding in an XSL stylesheet. encode writes markup characters,
 * non-ASCII characters and line breaks as xsl:text elements with output escaping disabled, while
 * processing instructions and xsl elements pass through unchanged. Its xslCount and intag values
 * carry state from one character to the next. encodeAolPreview escapes a buffer for HTML display
 * but keeps anchor tags and opening font tags intact.
 */
package com.ralnoro.email.aol;

import java.io.PushbackReader;
import java.io.Reader;
import java.io.Writer;

public class AolEncoder {

	public static void encode(Reader reader, Writer writer) throws Exception {

		// Open xsl depth. It rises for "<xsl" and falls for "</xsl" and for a tag ending
		// "/>". While it is above zero, a newline is dropped instead of becoming <br>.
		int xslCount = 0;
		boolean intag = false;
		
		// A pushback size of four matches the most lookahead characters returned to the stream
		// after a "<".
		reader = new PushbackReader(reader, 4);
		int inChar = reader.read();
		while (inChar != -1) {

			// Each character at or above 127 is wrapped in its own xsl:text element.
			if (inChar >= 127) {
				char[] charBuf = { (char) inChar };
				writer.write("<xsl:text disable-output-escaping='yes'>"
						+ new String(charBuf) + "</xsl:text>");
			} else {
				switch (inChar) {
				case (char) 10:
					// Inside a tag the newline is kept raw; outside a tag but inside an open xsl
					// element it is dropped.
					if (!intag && xslCount == 0) {
						writer
								.write("<xsl:text disable-output-escaping='yes'>&lt;br&gt;</xsl:text>");
					} else if (intag) {
						writer.write(inChar);
					}
					break;
				case (char) 60: {
					
					int nextChar1 = reader.read();
					if (nextChar1 == (char) 62) {
						// "<>"
						writer
								.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
						writer
								.write("<xsl:text disable-output-escaping='yes'>&gt;</xsl:text>");
					} else {

						
						int nextChar2 = reader.read();
						if (nextChar2 == (char) 62) {
							// "<x>"
							writer
									.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
							writer.write(nextChar1);
							writer
									.write("<xsl:text disable-output-escaping='yes'>&gt;</xsl:text>");
						} else {

							int nextChar3 = reader.read();
							if (nextChar3 == (char) 62) {
								// "<xx>"
								writer
										.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
								writer.write(nextChar1);
								writer.write(nextChar2);
								writer
										.write("<xsl:text disable-output-escaping='yes'>&gt;</xsl:text>");
							} else {

								int nextChar4 = reader.read();
								if (nextChar4 == (char) 62) {
									// "<xxx>"
									writer
											.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
									writer.write(nextChar1);
									writer.write(nextChar2);
									writer.write(nextChar3);
									writer
											.write("<xsl:text disable-output-escaping='yes'>&gt;</xsl:text>");
								} else {

									// With four characters read and no ">" among them, the text is
									// either an instruction or xsl element to copy verbatim, or
									// the start of an ordinary tag.
									if ((nextChar1 == (char) 63)
											|| (nextChar1 == (char) 120
													&& nextChar2 == (char) 115 && nextChar3 == (char) 108)
											|| (nextChar1 == (char) 47
													&& nextChar2 == (char) 120
													&& nextChar3 == (char) 115 && nextChar4 == (char) 108)) {
										// "<?" || "<xsl" || "</xsl"
										writer.write("<");
										writer.write(nextChar1);
										if (nextChar2 != -1) writer.write(nextChar2);
										if (nextChar3 != -1) writer.write(nextChar3);
										if (nextChar4 != -1) writer.write(nextChar4);
										inChar = reader.read();
										// lChar tracks the last character before ">" so a
										// self-closing "/>" can be detected. For "<xsl:value-of
										// select='x'/>" the count rises and then falls back to
										// zero.
										int lChar = nextChar4;

										if (nextChar1 == (char) 47
												&& nextChar2 == (char) 120
												&& nextChar3 == (char) 115
												&& nextChar4 == (char) 108) {
											// "</xsl"
											xslCount--;
										} else if (nextChar1 != (char) 63) {
											// "<xsl"
											xslCount++;
										}
										
										while ((inChar != -1) && (inChar != (char) 62)) {
											writer.write(inChar);
											lChar = inChar;
											inChar = reader.read();
										}
										if (inChar == (char) 62) {
											writer.write(inChar);
										}
										if (lChar == (char) 47 && nextChar1 != (char) 63) {
											// "/>"
											xslCount--;
										}

									} else {
										// For an ordinary tag only "<" is escaped, and intag stays
										// set until the next ">", so newlines inside the tag are
										// kept.
										intag = true;
										writer
												.write("<xsl:text disable-output-escaping='yes'>&lt;</xsl:text>");
										int[] ahead = { nextChar1, nextChar2, nextChar3, nextChar4 };
										// Unread in reverse so nextChar1 is read first.
										// End-of-stream markers are not pushed back, so a "<" at
										// the very end just yields the escaped "<".
										for (int k = ahead.length - 1; k >= 0; k--) {
											if (ahead[k] != -1) {
												((PushbackReader) reader).unread(ahead[k]);
											}
										}
									}
								}
							}
						}
					}
				}
					break;
				case (char) 62:
					intag = false;
					writer
							.write("<xsl:text disable-output-escaping='yes'>&gt;</xsl:text>");
					break;
				case (char) 38:
					writer
							.write("<xsl:text disable-output-escaping='yes'>&amp;</xsl:text>");
					break;
				default:
					writer.write(inChar);
					break;
				}
			}

			inChar = reader.read();
		}
	}

	/**
	 * Copies inBuffer with "<", ">" and "&" escaped, except that anchor tags and opening font tags
	 * followed by a space or whitespace character are copied through to their first ">". A closing
	 * font tag is escaped like any other.
	 */
	public static StringBuffer encodeAolPreview(StringBuffer inBuffer) throws Exception {

		StringBuffer outBuffer = new StringBuffer();
		
		for (int i = 0; i < inBuffer.length(); i++) {
			char ch = inBuffer.charAt(i);
			switch (ch) {
			case '<':
				String candidate = inBuffer.substring(i, Math.min(i + 6, inBuffer.length()));
				// pad short tails so the prefix checks below stay in range
				while (candidate.length() < 6) {
					candidate += '\0';
				}
				if (candidate.substring(0,3).equalsIgnoreCase("<a ")  
						|| candidate.substring(0,3).equalsIgnoreCase("<a\n")  
						|| candidate.substring(0,3).equalsIgnoreCase("<a\r")  
						|| candidate.substring(0,3).equalsIgnoreCase("<a\t")  
						|| candidate.substring(0,4).equalsIgnoreCase("</a>")  
						|| candidate.substring(0,6).equalsIgnoreCase("<font ")  
						|| candidate.substring(0,6).equalsIgnoreCase("<font\n")  
						|| candidate.substring(0,6).equalsIgnoreCase("<font\t")  
						|| candidate.substring(0,6).equalsIgnoreCase("<font\r")) {
					outBuffer.append('<');
					i++;
					// The test looks at the character before i, so the loop stops just after
					// copying ">" or at the end of the buffer. For "<a href='x'>t", i ends on "t",
					// and i-- lets the for loop land on it again.
					while(i < inBuffer.length() && inBuffer.charAt(i-1) != '>' ) {
						outBuffer.append(inBuffer.charAt(i));
						i++;
					}
					i--;
				} else {
					outBuffer.append("&lt;");
				}
				break;
			case '>':
				outBuffer.append("&gt;");
				break;
			case '&':
				outBuffer.append("&amp;");
				break;
			default:
				outBuffer.append(ch);
				break;
			}
			
		}
		return outBuffer;
	}
	

}
