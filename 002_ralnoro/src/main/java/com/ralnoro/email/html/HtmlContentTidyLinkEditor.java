/*
 * Parses an HTML body with JTidy into a DOM, records its trackable links, and writes the possibly
 * edited DOM back out as text. init first runs the input through HtmlEncoder.encodeOnlyXsl and, in
 * newline-preserving mode, swaps line breaks for a "__nl;" marker. It then parses the UTF-8 bytes
 * with Tidy set to XML output and walks the tree to build m_links. write pretty-prints the same
 * DOM and turns the "__lt;", "__gt;", "__quot;", "__amp;" and "__nl;" markers back into
 * characters. The no-argument constructor leaves m_tidy and m_doc null, so write needs an instance
 * built with a Reader.
 */
package com.ralnoro.email.html;

import com.ralnoro.email.server.BulkEmailUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

public class HtmlContentTidyLinkEditor implements HtmlContentLinkEditor {
	private static final long serialVersionUID = 1L;
	private Vector m_links = new Vector();
	private Document m_doc = null;
    private Tidy m_tidy = null;
	private int m_raw_link_count = 0;
	protected boolean m_preserve_newlines = false;
	
	/**
	 * Read once from the TrackMailToLinks system property when the class loads, and shared by all
	 * instances.
	 */
	public static boolean m_track_mailto = Boolean.getBoolean("TrackMailToLinks");
	
	public HtmlContentTidyLinkEditor() throws Exception {
		
	}
	
	public HtmlContentTidyLinkEditor(Reader reader, boolean preserve_newlines) throws Exception {
		m_preserve_newlines = preserve_newlines;
		init(reader);
	}
	
	public HtmlContentTidyLinkEditor(Reader reader) throws Exception {
		init(reader);
	}

	public Vector getLinks() {
		return(m_links);
	}
	
	/**
	 * Writes the HTML to the given writer.
	 */
	public void write(OutputStreamWriter writer) throws Exception {
		ByteArrayOutputStream bstream = new ByteArrayOutputStream();
		if(m_preserve_newlines) {
			// A wrap length of 9999 keeps Tidy from breaking long lines, so the only newlines in
			// the output are the restored originals.
			this.m_tidy.setWraplen(9999);
			this.m_tidy.setWrapSection(false);
		}
		m_tidy.pprint(m_doc, bstream);
		
		ByteArrayInputStream istream = new ByteArrayInputStream(bstream.toByteArray());
		String html = BulkEmailUtils.getStreamString(istream,"UTF-8");
		html = HtmlDecoder.decode(html);
		// Line breaks added by the pretty-printer become spaces before the "__nl;" markers are
		// restored, so only source newlines survive. For example, "a\nb" is read as "a__nl;b" and
		// comes back as "a\nb".
		if(m_preserve_newlines) html = html.replaceAll("\r\n"," ");
		html = html.replaceAll("__lt;","<");
		html = html.replaceAll("__gt;",">");
		html = html.replaceAll("__quot;","\"");
		// __amp; is restored last, so "__amp;lt;" gives the text "&lt;" rather than "<".
		html = html.replaceAll("__amp;","&");
		if(m_preserve_newlines) html = html.replaceAll("__nl;","\n");

		html = html.replaceAll("<title></title>","");
		
		writer.write(html);
		writer.flush();
	}
		
	protected void init(Reader reader) throws Exception {
		StringWriter swriter = new StringWriter();
		HtmlEncoder.encodeOnlyXsl(reader,swriter);
		swriter.flush();
		String buffer = swriter.getBuffer().toString();
		if(m_preserve_newlines) {
			// CRLF is replaced before a lone LF, so "\r\n" becomes a single marker instead of
			// leaving a stray carriage return.
			buffer = buffer.replaceAll("\r\n","__nl;");
			buffer = buffer.replaceAll("\n","__nl;");
		}
		ByteArrayOutputStream utf8Stream = new ByteArrayOutputStream();
		OutputStreamWriter utf8writer = new OutputStreamWriter(utf8Stream,"UTF-8");
		BulkEmailUtils.copyUtil(new StringReader(buffer),utf8writer);
		utf8writer.close();
		ByteArrayInputStream utf8Input = new ByteArrayInputStream(utf8Stream.toByteArray());
		m_tidy = new Tidy();
		m_tidy.setQuoteMarks(false);
		m_tidy.setXmlOut(true);
		m_tidy.setQuiet(true);
		m_tidy.setShowWarnings(false);
		m_tidy.setInputEncoding("UTF8");
		m_tidy.setOutputEncoding("UTF8");
		// Tidy's error output goes to a temp log that the finally block deletes whether or not
		// parsing throws.
		File t = File.createTempFile("bes_tidy_" + Long.toString(System.currentTimeMillis(), 36),".log");
		PrintWriter tErr = new PrintWriter(new FileWriter(t), true);
		m_tidy.setErrout(tErr);
		m_tidy.setWord2000(true);
		ByteArrayOutputStream tStream = new ByteArrayOutputStream();
		try {
			m_doc = m_tidy.parseDOM(utf8Input, tStream);
		} finally {
			tErr.close();
			t.delete();
		}
		tStream.close();
		tStream = null;
		parseHTMLTree(m_doc.getChildNodes());
	}

	/**
	 * Recursive walk that looks only at element nodes. Each a or area element goes to parseLink
	 * with its first child (null if it has none) as the text node, and its children are still
	 * walked, so nested links are also found.
	 */
	private void parseHTMLTree(NodeList nodeList) {
		if (nodeList == null) return;
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node n = nodeList.item(i);
			switch(n.getNodeType()) {
			case Node.ELEMENT_NODE:
				if (n.getNodeName().equalsIgnoreCase("a")) {
					String t = "";
					if (n.getChildNodes().item(0) != null) {
						 // If the first child is an element rather than text, DOM gives a null
						 // node value, so the link text can be null.
						 t = n.getChildNodes().item(0).getNodeValue();
					}
					Node tN = n.getChildNodes().item(0);
					parseLink(tN,n,t);
					parseHTMLTree(n.getChildNodes());
				}else if (n.getNodeName().equalsIgnoreCase("area")) {
					String t = "";
					if (n.getChildNodes().item(0) != null) {
						 t = n.getChildNodes().item(0).getNodeValue();
					}
					Node tN = n.getChildNodes().item(0);
					parseLink(tN,n,t);
					parseHTMLTree(n.getChildNodes());
				}else {
					parseHTMLTree(n.getChildNodes());
				}
				break;
			}
		}
	}
	
 	/**
 	 * Every call bumps m_raw_link_count, even for elements with no attributes or with untracked
 	 * hrefs.
 	 */
 	private void parseLink(Node tN,Node n, String text) {
		NamedNodeMap myAttrList = n.getAttributes();
		m_raw_link_count++;
		if (myAttrList == null) return;
		for (int i = 0; i < myAttrList.getLength(); i++) {
			Node cn = myAttrList.item(i);
			if(cn.getNodeName() == null) continue;
			switch (cn.getNodeType()) {
			case Node.ATTRIBUTE_NODE:
				if (cn.getNodeName().equalsIgnoreCase("href")) {
					if(cn.getNodeValue() == null) continue;
					// Only http links, and mailto links when enabled, are tracked
					if(cn.getNodeValue().startsWith("http") || 
							(cn.getNodeValue().startsWith("mailto") && m_track_mailto)) {
						if (n.getNodeName().equalsIgnoreCase("area")) {
						}
						HtmlContentTidyLink l = new HtmlContentTidyLink(tN,cn.getNodeValue(), text,cn,m_doc,n);
						// The id is one more than the number of links already stored with the same
						// URL; three links to one URL get ids 1, 2 and 3.
						int count = 0;
						for (int z = 0; z < m_links.size(); z++) {
							HtmlContentTidyLink pl = (HtmlContentTidyLink)m_links.get(z);
							if(pl.getLink().equals(l.getLink())) count++;
						}
						l.setLinkId(count+1);
						m_links.add(l);
					}
				}
				break;
			}
		}
	}
	
}
