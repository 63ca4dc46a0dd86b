/*
 * Finds links in HTML content with the Swing HTMLEditorKit instead of JTidy. The constructor
 * escapes the input through HtmlEncoder.encodeAllButLinks, restores the structural tags, reads the
 * result into an HTMLDocument and collects an HtmlContentKitLink for each anchor element whose
 * href starts with "http:". Those links share attribute sets with the document, so URL changes
 * made through them show up when write serializes the document with HTMLWriter and HtmlDecoder.
 */
package com.ralnoro.email.html;

import com.ralnoro.email.server.BulkEmailUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.HTMLWriter;

/*
 *         <p>
 *         The kit link editor (i.e. the JDK link editor) is an alternate link
 *         preparser and retriever, built on the JDK HTML editor kit.
 *         </p>
 */
public class HtmlContentKitLinkEditor implements HtmlContentLinkEditor
{
   private static final long serialVersionUID = 1L;

   private HTMLEditorKit m_kit;
   private HTMLDocument m_document;
   private Vector m_links = new Vector();

   public HtmlContentKitLinkEditor(Reader reader) throws Exception
   {
      m_kit = new HTMLEditorKit();
      m_document = (HTMLDocument) m_kit.createDefaultDocument();
      // Without this property the kit throws ChangedCharSetException, instead of reading the
      // content, when the content declares a meta charset.
      m_document.putProperty("IgnoreCharsetDirective", Boolean.TRUE);

      StringWriter swriter = new StringWriter();
      HtmlEncoder.encodeAllButLinks(reader, swriter);
      swriter.flush();
      String buffer = swriter.getBuffer().toString();

      // encodeAllButLinks escapes every tag except links. Only these structural tags are turned
      // back into markup, in all-lower or all-upper case, so a mixed-case tag such as
      // "&lt;Body&gt;" stays escaped.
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

      StringReader sreader = new StringReader(buffer);
      // Reads into the empty document at offset 0.
      m_kit.read(sreader, m_document, 0);

      // extract out the links
      Element elem;
      ElementIterator it = new ElementIterator(m_document);
      SimpleAttributeSet s;
      while ((elem = it.next()) != null) {
         AttributeSet a = elem.getAttributes();
         if ((s = (SimpleAttributeSet) a.getAttribute(HTML.Tag.A)) != null) {
            // The prefix is "http:", so https and mailto links are not collected.
            if (s.getAttribute(HTML.Attribute.HREF) != null
                  && s.getAttribute(HTML.Attribute.HREF).toString().startsWith(
                        "http:")) {
               // The text is the element's span of the document, so an element from offset 10 to
               // 15 gives its 5 characters.
               int length = elem.getEndOffset() - elem.getStartOffset();
               HtmlContentLink link = new HtmlContentKitLink(
                     (String) s.getAttribute(HTML.Attribute.HREF), elem
                           .getDocument().getText(0 + elem.getStartOffset(),
                                 length), s);

               m_links.add(link);
            }
         }
      }
   }

   public Vector getLinks()
   {
      return m_links;
   }

   public void write(OutputStreamWriter writer) throws Exception
   {
      // convert to input stream first
      ByteArrayOutputStream bstream = new ByteArrayOutputStream();
      OutputStreamWriter twriter = new OutputStreamWriter(bstream, "UTF-8");
      HTMLWriter w = new HTMLWriter(twriter, m_document, 0, m_document
            .getLength());
      w.write();
      // The UTF-8 writer must be flushed before toByteArray, or characters still buffered in it
      // would be lost. The bytes are then read back as UTF-8.
      twriter.flush();

      ByteArrayInputStream istream = new ByteArrayInputStream(bstream
            .toByteArray());
      String html = BulkEmailUtils.getStreamString(istream, "UTF-8");
      html = HtmlDecoder.decode(html);
      writer.write(html);
      writer.flush();
   }

}
