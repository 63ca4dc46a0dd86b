/*
 * Link found by the Swing kit editor, holding its URL, its text and the anchor attribute set taken
 * from the document.
 */
package com.ralnoro.email.html;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;

public class HtmlContentKitLink implements HtmlContentLink
{
   private static final long serialVersionUID = 1L;
   private String m_url;
   private String m_text;
   SimpleAttributeSet m_aset;

   public HtmlContentKitLink(String url, String text, SimpleAttributeSet aset)
   {
      m_text = text;
      m_url = url;
      m_aset = aset;
   }

   public String getLink()
   {
      return m_url;
   }

   public String getLinkText()
   {
      return m_text;
   }

   public void setLinkText(String text)
   {
      m_text = text;
   }

   public void setLink(String url)
   {
      m_url = url;
      // Rewriting HREF in that shared attribute set is what makes the new URL appear when the
      // editor writes. setLinkText only changes the stored string.
      m_aset.removeAttribute(HTML.Attribute.HREF);
      m_aset.addAttribute(HTML.Attribute.HREF, url);
   }

   public int getLinkId()
   {
      return 1;
   }

}
