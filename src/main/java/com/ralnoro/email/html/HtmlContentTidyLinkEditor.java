/*
 * Parses an HTML message body with JTidy into a DOM, collects the links it contains, and later
 * prints the tree back as HTML text. init passes the input through HtmlEncoder and restores a
 * fixed set of structural tags and comment markers. When asked, it also swaps line breaks for a
 * marker. It then parses the text as UTF-8 and walks the tree for a and area elements. parseLink
 * keeps each href starting with http, or with mailto when tracking is on, and numbers repeats of
 * the same URL. write pretty-prints the shared DOM and reverses the placeholder substitutions.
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
import org.w3c.tidy.Configuration;
import org.w3c.tidy.Tidy;

public class HtmlContentTidyLinkEditor implements HtmlContentLinkEditor
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Holds the collected HtmlContentTidyLink objects in document order; getLinks returns this
	 * same vector.
	 */
	private Vector m_links = new Vector();
	/**
	 * Built by init, passed to every link in its constructor, and printed by write.
	 */
	private Document m_doc = null;
	/**
	 * Configured once in init and reused by write, so write needs init to have run first.
	 */
	private Tidy m_tidy = null;
	/**
	 * Counts every a or area element seen, whether or not its href is kept.
	 */
	private int m_raw_link_count = 0;
	protected boolean m_preserve_newlines = false;
	/**
	 * Read once when the class loads; it is true only if the system property TrackMailToLinks
	 * equals true, ignoring case.
	 */
	public static boolean m_track_mailto = Boolean.getBoolean("TrackMailToLinks");
	
	/**
	 * Leaves m_doc and m_tidy null and the link list empty until init is called; init is
	 * protected, so a subclass can call it.
	 */
	public HtmlContentTidyLinkEditor() throws Exception
	{
	}
	
	public HtmlContentTidyLinkEditor(Reader reader, boolean preserve_newlines) throws Exception
	{
		// Must be set before init, which reads it to decide whether to mark line breaks.
		m_preserve_newlines = preserve_newlines;
		init(reader);
	}
	
	public HtmlContentTidyLinkEditor(Reader reader) throws Exception
	{
		init(reader);
	}
	
	public Vector getLinks()
	{
		return(m_links);
	}
	
	public void write(OutputStreamWriter writer) throws Exception
	{
		ByteArrayOutputStream bstream = new ByteArrayOutputStream();
		
		if(this.m_preserve_newlines)
		{
			// A wide wrap length and no section wrapping keep Tidy from adding its own line
			// breaks, which the step below would turn into spaces.
			m_tidy.setWraplen(9999);
			m_tidy.setWrapSection(false);
		}
		// The output encoding was set to UTF-8 in init, so the bytes are read back with the same
		// charset.
		m_tidy.pprint(m_doc, bstream);
		ByteArrayInputStream istream = new ByteArrayInputStream(bstream.toByteArray());
		String html = BulkEmailUtils.getStreamString(istream, "UTF-8");
		
		html = HtmlDecoder.decode(html);
		
		if(this.m_preserve_newlines)
		{
			// Runs before the newline markers are restored, so only Tidy's CRLF breaks become
			// spaces, while the original breaks survive as markers until the later step.
			html = html.replaceAll("\r\n", " ");
		}
		// Placeholders become literal characters only after HtmlDecoder has run, so that step
		// never sees them.
		html = html.replaceAll("__lt;", "<");
		html = html.replaceAll("__gt;", ">");
		html = html.replaceAll("__quot;", "\"");
		html = html.replaceAll("__amp;", "&");
		
		if(this.m_preserve_newlines)
		{
			html = html.replaceAll("__nl;", "\n");
		}
		
		// Look for and nuke empty <title></title> block
		html = html.replaceAll("<title></title>", "");
		
		writer.write(html);
		// Flushes but does not close; the caller keeps the writer.
		writer.flush();
	}
	
	protected void init(Reader reader) throws Exception
	{
		StringWriter swriter = new StringWriter();
		// Only the tags listed below and the comment markers are turned back into markup after
		// this encoding step.
		HtmlEncoder.encodeAllButLinks(reader, swriter);
		swriter.flush();
		String buffer = swriter.getBuffer().toString();
		
		// Change these particular encoded tags back to un-encoded, legit tags
		buffer = buffer.replaceAll("&lt;html&gt;", "<html>");
		buffer = buffer.replaceAll("&lt;/html&gt;", "</html>");
		buffer = buffer.replaceAll("&lt;body&gt;", "<body>");
		buffer = buffer.replaceAll("&lt;/body&gt;", "</body>");
		buffer = buffer.replaceAll("&lt;pre&gt;", "<pre>");
		buffer = buffer.replaceAll("&lt;/pre&gt;", "</pre>");
		buffer = buffer.replaceAll("&lt;head&gt;", "<head>");
		buffer = buffer.replaceAll("&lt;/head&gt;", "</head>");
		buffer = buffer.replaceAll("&lt;title&gt;", "<title>");
		buffer = buffer.replaceAll("&lt;/title&gt;", "</title>");
		
		// Upper-case variants are restored as well, always as lower-case tags.
		buffer = buffer.replaceAll("&lt;HTML&gt;", "<html>");
		buffer = buffer.replaceAll("&lt;/HTML&gt;", "</html>");
		buffer = buffer.replaceAll("&lt;BODY&gt;", "<body>");
		buffer = buffer.replaceAll("&lt;/BODY&gt;", "</body>");
		buffer = buffer.replaceAll("&lt;PRE&gt;", "<pre>");
		buffer = buffer.replaceAll("&lt;/PRE&gt;", "</pre>");
		buffer = buffer.replaceAll("&lt;HEAD&gt;", "<head>");
		buffer = buffer.replaceAll("&lt;/HEAD&gt;", "</head>");
		buffer = buffer.replaceAll("&lt;TITLE&gt;", "<title>");
		buffer = buffer.replaceAll("&lt;/TITLE&gt;", "</title>");
		
		// replace line breaks with a marker
		if(m_preserve_newlines)
		{
			// CRLF is replaced first so each pair becomes one marker; replacing the LF alone first
			// would leave a stray CR.
			buffer = buffer.replaceAll("\r\n", "__nl;");
			buffer = buffer.replaceAll("\n", "__nl;");
		}
		
		// undo the encoding of html comment markers
		buffer = buffer.replaceAll("&lt;!--", "<!--");
		buffer = buffer.replaceAll("--&gt;", "-->");
		
		// The text is written out as UTF-8 bytes because Tidy reads a byte stream whose input
		// encoding is set to UTF-8.
		ByteArrayOutputStream utf8Stream = new ByteArrayOutputStream();
		OutputStreamWriter utf8writer = new OutputStreamWriter(utf8Stream, "UTF-8");
		
		BulkEmailUtils.copyUtil(new StringReader(buffer), utf8writer);
		utf8writer.close();
		
		ByteArrayInputStream utf8Input = new ByteArrayInputStream(utf8Stream.toByteArray());
		
		m_tidy = new Tidy();
		m_tidy.setQuoteMarks(false);
		m_tidy.setXmlOut(true);
		m_tidy.setQuiet(true);
		m_tidy.setShowWarnings(false);
		m_tidy.setInputEncoding("UTF-8");
		m_tidy.setOutputEncoding("UTF-8");
		// Tidy's messages go to a temporary log file named from the current time in base 36. The
		// finally block closes and deletes it even when parsing throws.
		File t = File.createTempFile("bes_tidy_" + Long.toString(System.currentTimeMillis(), 36), ".log");
		PrintWriter tErr = new PrintWriter(new FileWriter(t), true);
		m_tidy.setErrout(tErr);
		m_tidy.setWord2000(true);
		// Receives Tidy's printed output during parsing; only the returned DOM is used, and this
		// stream is dropped.
		ByteArrayOutputStream tStream = new ByteArrayOutputStream();
		try
		{
			m_doc = m_tidy.parseDOM(utf8Input, tStream);
		}
		finally
		{
			tErr.close();
			t.delete();
		}
		tStream.close();
		tStream = null;
		// Link collection starts from the document's top-level nodes.
		parseHTMLTree(m_doc.getChildNodes());
	}
	
	/**
	 * Walks the tree depth-first, visiting only element nodes and recursing into every element's
	 * children. Links nested anywhere, even inside other links, are therefore found in document
	 * order.
	 */
	private void parseHTMLTree(NodeList nodeList)
	{
		if(nodeList == null)
		{
			return;
		}
		
		for(int i = 0; i < nodeList.getLength(); i++)
		{
			Node n = nodeList.item(i);
			
			switch(n.getNodeType())
			{
				case Node.ELEMENT_NODE:
					if(n.getNodeName().equalsIgnoreCase("a"))
					{
						String t = "";
						
						// The link text is the value of the first child. If that child is an
						// element, its DOM value is null, and an element with no children gives an
						// empty string.
						if(n.getChildNodes().item(0) != null)
						{
							t = n.getChildNodes().item(0).getNodeValue();
						}
						// The first child node itself, possibly null, is passed to the link along
						// with the text.
						Node tN = n.getChildNodes().item(0);
						parseLink(tN, n, t);
						parseHTMLTree(n.getChildNodes());
					}
					else if(n.getNodeName().equalsIgnoreCase("area"))
					{
						String t = "";
						
						if(n.getChildNodes().item(0) != null)
						{
							t = n.getChildNodes().item(0).getNodeValue();
						}
						Node tN = n.getChildNodes().item(0);
						parseLink(tN, n, t);
						parseHTMLTree(n.getChildNodes());
					}
					else
					{
						parseHTMLTree(n.getChildNodes());
					}
					
					break;
				default:
					break;
			}
		}
	}
	
	private void parseLink(Node tN, Node n, String text)
	{
		NamedNodeMap myAttrList = n.getAttributes();
		// Counted before the attribute check, so elements without attributes still add to the raw
		// count.
		m_raw_link_count++;
		
		if(myAttrList == null)
		{
			return;
		}
		
		for(int i = 0; i < myAttrList.getLength(); i++)
		{
			Node cn = myAttrList.item(i);
			
			if(cn.getNodeName() == null)
			{
				continue;
			}
			
			switch(cn.getNodeType())
			{
				case Node.ATTRIBUTE_NODE:
				
					// This is it - we want the href attribute
					if(cn.getNodeName().equalsIgnoreCase("href"))
					{
						if(cn.getNodeValue() != null)
						{
							// startsWith("http") also accepts https. mailto links are kept only
							// when tracking is enabled, and any other scheme or a relative href is
							// skipped.
							if(cn.getNodeValue().startsWith("http") || (cn.getNodeValue().startsWith("mailto") && m_track_mailto))
							{
								if(n.getNodeName().equalsIgnoreCase("area"))
								{
								}
								
								HtmlContentTidyLink l = new HtmlContentTidyLink(tN, cn.getNodeValue(), text, cn, m_doc, n);
								
								
								// count the occurrence of this link for use as a link id
								int count = 0;
								
								for(int z = 0; z < m_links.size(); z++)
								{
									HtmlContentTidyLink pl = (HtmlContentTidyLink) m_links.get(z);
									
									if(pl.getLink().equals(l.getLink()))
									{
										count++;
									}
								}
								l.setLinkId(count + 1);
								m_links.add(l);
							}
						}
					}
					break;
				default:
					break;
			}
		}
	}
}
