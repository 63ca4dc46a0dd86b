/*
 * Decides whether a message body is plain enough to pass. aolTagCheck returns true only when the
 * text has none of a set of document-level markers, JTidy parses it without an exception, and
 * parseHTMLTree finds every element in the resulting DOM on an allow-list of simple formatting
 * tags. Every other outcome returns false.
 */
package com.ralnoro.email.aol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

public class AolActions {

	public static boolean aolTagCheck(String aolContent) {

		// Only the exact lower-case and upper-case spellings listed are matched, and any one of
		// them rejects the content before parsing.
		if (aolContent.indexOf("<head>") == -1 && aolContent.indexOf("<HEAD>") == -1 && aolContent.indexOf("<title>") == -1 && aolContent.indexOf("<TITLE>") == -1 && aolContent.indexOf("<HTML>") == -1 && aolContent.indexOf("<html>") == -1 && aolContent.indexOf("<!DOCTYPE") == -1 && aolContent.indexOf("<META") == -1
				&& aolContent.indexOf("<TABLE") == -1 && aolContent.indexOf("<meta") == -1 && aolContent.indexOf("<table") == -1
				&& aolContent.indexOf("<style") == -1 && aolContent.indexOf("<STYLE") == -1) {
			File tidyLog = null;
			PrintWriter tidyErr = null;
			try {
				Tidy tidy = new Tidy();
				tidy.setQuoteMarks(false);
				tidy.setXmlOut(true);
				tidy.setQuiet(true);
				tidy.setShowWarnings(false);
				tidy.setInputEncoding("UTF8");
				tidy.setOutputEncoding("UTF8");

				// Tidy's error output goes to a temporary log that the finally block closes and
				// deletes, so nothing is left on disk.
				tidyLog = File.createTempFile("bes_tidy_" + System.currentTimeMillis(), ".log");
				tidyErr = new PrintWriter(new FileWriter(tidyLog), true);
				tidy.setErrout(tidyErr);
				tidy.setWord2000(true);

				ByteArrayOutputStream outStream = new ByteArrayOutputStream();

				// The string is encoded to UTF-8 bytes to match the input encoding set on Tidy
				// above.
				OutputStreamWriter writer = new OutputStreamWriter(outStream, "UTF-8");
				writer.write(aolContent);
				writer.flush();
				outStream.close();

				ByteArrayInputStream sourceStream = new ByteArrayInputStream(outStream.toByteArray());
				outStream = new ByteArrayOutputStream();
				Document doc = tidy.parseDOM(sourceStream, outStream);

				boolean hasBadTags = parseHTMLTree(doc.getChildNodes());

				return !hasBadTags;
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			} finally {
				if (tidyErr != null) {
					tidyErr.close();
				}
				if (tidyLog != null) {
					tidyLog.delete();
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * Walks the DOM depth first and returns true at the first element whose name, ignoring case,
	 * is not on the allow-list. Text, comments and other non-element nodes are skipped, and a null
	 * list counts as clean.
	 */
	private static boolean parseHTMLTree(NodeList nodeList) {
		if (nodeList == null) {
			return false;
		}
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				String tag = node.getNodeName();
				if (tag != null && (!tag.equalsIgnoreCase("html") && !tag.equalsIgnoreCase("title") && !tag.equalsIgnoreCase("head") && !tag.equalsIgnoreCase("meta") && !tag.equalsIgnoreCase("big") && !tag.equalsIgnoreCase("body")
						&& !tag.equalsIgnoreCase("b") && !tag.equalsIgnoreCase("br") && !tag.equalsIgnoreCase("font") && !tag.equalsIgnoreCase("h1") && !tag.equalsIgnoreCase("h2") && !tag.equalsIgnoreCase("h3") && !tag.equalsIgnoreCase("a") && !tag.equalsIgnoreCase("i") && !tag.equalsIgnoreCase("p")
						&& !tag.equalsIgnoreCase("small") && !tag.equalsIgnoreCase("strong") && !tag.equalsIgnoreCase("sub") && !tag.equalsIgnoreCase("sup") && !tag.equalsIgnoreCase("s") && !tag.equalsIgnoreCase("u") && !tag.equalsIgnoreCase("pre"))) {
					// Tag not in the allowed list
					return true;
				}
				boolean badTag = parseHTMLTree(node.getChildNodes());
				if (badTag) {
					return badTag;
				}
				break;
			default:
				break;
			}
		}
		return false;
	}
}
