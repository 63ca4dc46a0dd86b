/*
 * Wraps one a or area element of the tidy editor's DOM, with its href attribute node and its first
 * child, so edits change that DOM directly.
 */
package com.ralnoro.email.html;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class HtmlContentTidyLink implements HtmlContentLink
{
   private static final long serialVersionUID = 1L;
   private int m_id = 1;
   private String m_url;
   String m_text;
   Node m_node;
   Node m_textNode;
   Document m_doc;
   Node m_n;

   public HtmlContentTidyLink(Node textNode, String url, String text, Node node, Document doc, Node n)
   {
      m_text = text;
      m_url = url;

      m_node = node;
      m_textNode = textNode;
      m_doc = doc;
      m_n = n;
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
      if (m_textNode == null)
      {
         // With no text node, a new one replaces the element in place, and a deep clone of the
         // element is appended at the end of its parent. The href node is then looked up again on
         // the clone.
         m_textNode = m_doc.createTextNode("got an area tag");
         Node clone = m_n.cloneNode(true);
         Node parent = m_n.getParentNode();
         parent.replaceChild(m_textNode, m_n);
         parent.appendChild(clone);
         if (m_node != null && m_node.getNodeType() == Node.ATTRIBUTE_NODE)
         {
            m_node = clone.getAttributes().getNamedItem(m_node.getNodeName());
         }
         m_n = clone;
      }
      m_textNode.setNodeValue(text);
   }

   public void setLink(String url)
   {
      m_url = url;

      // Placeholders keep these characters out of the DOM, and HtmlContentTidyLinkEditor.write
      // turns them back.
      m_url = m_url.replaceAll("<", "__lt;");
      m_url = m_url.replaceAll(">", "__gt;");
      m_url = m_url.replaceAll("\"", "__quot;");
      m_url = m_url.replaceAll("&", "__amp;");

      m_node.setNodeValue(m_url);
   }

   public int getLinkId()
   {
      return m_id;
   }

   public void setLinkId(int id)
   {
      m_id = id;
   }
}
