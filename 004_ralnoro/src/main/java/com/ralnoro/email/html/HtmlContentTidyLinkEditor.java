/*
 * Turns HTML mail content into a JTidy DOM and collects its trackable links, so callers can
 * rewrite them before the content is written out again. init passes the input through
 * HtmlEncoder.encodeAllButLinks, restores a fixed set of structural tags, re-encodes the text as
 * UTF-8 and parses it. parseHTMLTree then walks the DOM, and parseLink wraps each qualifying href
 * in an HtmlContentTidyLink that edits that same DOM. write pretty-prints the DOM and reverses the
 * placeholder tokens that init and HtmlContentTidyLink.setLink insert, so it needs an instance
 * built through a Reader constructor.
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

public class HtmlContentTidyLinkEditor implements HtmlContentLinkEditor
{
   private static final long serialVersionUID = 1L;
   /**
    * Links in document order, handed to callers through getLinks, so edits made on them change
    * m_doc.
    */
   private Vector m_links = new Vector();
   private Document m_doc = null;
   private Tidy m_tidy = null;
   private int m_raw_link_count = 0;
   /**
    * When true, init replaces line breaks with "__nl;" markers, and write disables wrapping and
    * turns the markers back into newlines.
    */
   protected boolean m_preserve_newlines = false;
   public static boolean m_track_mailto;

   static
   {
      // Boolean.getBoolean is true only if the system property equals "true", ignoring case. The
      // property is read once at class load, but the field is public and parseLink checks it for
      // every link.
      m_track_mailto = Boolean.getBoolean("TrackMailToLinks");
   }

   /**
    * Leaves m_doc and m_tidy null, so getLinks gives an empty Vector and write cannot run.
    */
   public HtmlContentTidyLinkEditor() throws Exception
   {
   }

   public HtmlContentTidyLinkEditor(Reader reader, boolean preserve_newLives) throws Exception
   {
      // Must be set before init runs, because init reads it while building the buffer.
      m_preserve_newlines = preserve_newLives;
      init(reader);
   }

   public HtmlContentTidyLinkEditor(Reader reader) throws Exception
   {
      init(reader);
   }

   public Vector getLinks()
   {
      return m_links;
   }

   public void write(OutputStreamWriter writer) throws Exception
   {
      ByteArrayOutputStream bstream = new ByteArrayOutputStream();

      if (m_preserve_newlines)
      {
         // A very large wrap length keeps tidy from breaking long lines, so line breaks in the
         // output come from the __nl; markers.
         m_tidy.setWraplen(9999);
         m_tidy.setWrapSection(false);
      }
      m_tidy.pprint(m_doc, bstream);

      ByteArrayInputStream istream = new ByteArrayInputStream(bstream.toByteArray());
      // Tidy was told to emit UTF8, so the bytes are decoded as UTF-8.
      String html = BulkEmailUtils.getStreamString(istream, "UTF-8");
      html = HtmlDecoder.decode(html);

      // if we are "unwrapping" all the content, re-replace any new lines
      if (m_preserve_newlines)
      {
         // The original newlines are still __nl; markers at this point, so any CRLF left here came
         // from tidy's formatting. Flattening it first keeps the newlines restored below intact.
         html = html.replaceAll("\r\n", " ");
      }
      // Reverses the placeholders from HtmlContentTidyLink.setLink after HtmlDecoder.decode has
      // run, so decoding cannot touch them. For example, an href set to "a?x=1&y=2" is held as
      // "a?x=1__amp;y=2" in the DOM and becomes "a?x=1&y=2" again here.
      html = html.replaceAll("__lt;", "<");
      html = html.replaceAll("__gt;", ">");
      html = html.replaceAll("__quot;", "\"");
      html = html.replaceAll("__amp;", "&");
      if (m_preserve_newlines)
      {
         html = html.replaceAll("__nl;", "\n");
      }
      // Only drops an empty title written exactly in lower case.
      html = html.replaceAll("<title></title>", "");

      writer.write(html);
      writer.flush();
   }

   protected void init(Reader reader) throws Exception
   {
      StringWriter swriter = new StringWriter();
      // The replacements below expect structural tags to come back as &lt;tag&gt; text.
      HtmlEncoder.encodeAllButLinks(reader, swriter);
      swriter.flush();
      String buffer = swriter.getBuffer().toString();

      // Only these tags, in all-lower or all-upper case, become markup again, and upper-case ones
      // are restored in lower case.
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

      if (m_preserve_newlines)
      {
         // CRLF is replaced first, so "a\r\nb" becomes "a__nl;b" rather than leaving a stray
         // carriage return before the marker.
         buffer = buffer.replaceAll("\r\n", "__nl;");
         buffer = buffer.replaceAll("\n", "__nl;");
      }

      // carry forward comments
      buffer = buffer.replaceAll("&lt;!--", "<!--");
      buffer = buffer.replaceAll("--&gt;", "-->");

      // convert the content to utf8 before handing it to tidy
      ByteArrayOutputStream utf8Stream = new ByteArrayOutputStream();
      // Tidy's input encoding is set to UTF8 below, so the buffer must reach it as UTF-8 bytes.
      OutputStreamWriter utf8writer = new OutputStreamWriter(utf8Stream, "UTF-8");
      BulkEmailUtils.copyUtil(new StringReader(buffer), utf8writer);
      utf8writer.close();
      ByteArrayInputStream utf8Input = new ByteArrayInputStream(utf8Stream.toByteArray());

      m_tidy = new Tidy();
      // Plain quote marks, XML-style output and Word 2000 cleanup, with warnings and progress
      // messages turned off.
      m_tidy.setQuoteMarks(false);
      m_tidy.setXmlOut(true);
      m_tidy.setQuiet(true);
      m_tidy.setShowWarnings(false);
      m_tidy.setInputEncoding("UTF8");
      m_tidy.setOutputEncoding("UTF8");
      // Tidy's error messages go to a temporary log file, which the finally block closes and
      // deletes whether or not parsing throws.
      File t = File.createTempFile("bes_tidy_" + Long.toString(System.currentTimeMillis(), 36), ".log");
      PrintWriter tErr = new PrintWriter(new FileWriter(t), true);
      m_tidy.setErrout(tErr);
      m_tidy.setWord2000(true);

      ByteArrayOutputStream tStream = new ByteArrayOutputStream();
      try
      {
         // The DOM is kept for link edits and for write, while whatever tidy prints into tStream
         // is discarded.
         m_doc = m_tidy.parseDOM(utf8Input, tStream);
      }
      finally
      {
         tErr.close();
         t.delete();
      }
      tStream.close();
      tStream = null;

      parseHTMLTree(m_doc.getChildNodes());
   }

   /**
    * Recursive parser of the DOM tree. Picks out the links
    */
   private void parseHTMLTree(NodeList nodeList)
   {
      if (nodeList == null)
      {
         return;
      }

      // The walk is depth-first in document order. Only element nodes are examined and descended
      // into, so text and comment nodes are skipped.
      for (int i = 0; i < nodeList.getLength(); i++)
      {
         Node n = nodeList.item(i);
         switch (n.getNodeType())
         {
            case Node.ELEMENT_NODE:
               if (n.getNodeName().equalsIgnoreCase("a"))
               {
                  // pickup text node for <a> link
                  String t = "";
                  if (n.getChildNodes().item(0) != null)
                  {
                     t = n.getChildNodes().item(0).getNodeValue();
                  }
                  // tN is null for an empty anchor or an area, and HtmlContentTidyLink.setLinkText
                  // then creates a text node.
                  Node tN = n.getChildNodes().item(0);
                  parseLink(tN, n, t);
                  // Recursing into the anchor's children lets links nested inside it be collected
                  // too.
                  parseHTMLTree(n.getChildNodes());
               }
               else if (n.getNodeName().equalsIgnoreCase("area"))
               {
                  // pickup text node for <area> link
                  String t = "";
                  if (n.getChildNodes().item(0) != null)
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

   /**
    * Method to record the parsed URL
    */
   private void parseLink(Node tN, Node n, String text)
   {
      NamedNodeMap myAttrList = n.getAttributes();
      // Counts every a or area element passed in, whether or not it yields a link.
      m_raw_link_count++;
      if (myAttrList == null)
      {
         return;
      }

      for (int i = 0; i < myAttrList.getLength(); i++)
      {
         Node cn = myAttrList.item(i);
         if (cn.getNodeName() == null)
         {
            continue;
         }
         if (cn.getNodeType() == Node.ATTRIBUTE_NODE)
         {
            // Attribute names match case-insensitively. The value test checks only the prefix, so
            // https links match, and mailto links match only when m_track_mailto is true.
            if (cn.getNodeName().equalsIgnoreCase("href") == true && cn.getNodeValue() != null)
            {
               if (cn.getNodeValue().startsWith("http") || (cn.getNodeValue().startsWith("mailto") && m_track_mailto))
               {
                  if (n.getNodeName().equalsIgnoreCase("area"))
                  {
                  }

                  HtmlContentTidyLink l = new HtmlContentTidyLink(tN, cn.getNodeValue(), text, cn, m_doc, n);
                  int count = 0;
                  for (int z = 0; z < m_links.size(); z++)
                  {
                     HtmlContentTidyLink pl = (HtmlContentTidyLink) m_links.get(z);
                     if (pl.getLink().equals(l.getLink()) == true)
                     {
                        count++;
                     }
                  }
                  l.setLinkId(count + 1);
                  m_links.add(l);
               }
            }
         }
      }
   }

}
