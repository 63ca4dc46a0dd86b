package com.ralnoro.email.client.content;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * Document of the content source editor. Tabs are 4 columns wide, as in printing. While the
 * editor has tag completion on, typing the '>' that closes a start tag such as &lt;td class="x"&gt;
 * inserts the matching end tag after the caret. End tags, empty tags, comments, declarations and
 * processing instructions get none.
 */
public class ContentDocument extends com.ralnoro.xsl.editor.util.ContentDocument
{
   private static final long serialVersionUID = 1L;

   private ContentEditorPane m_editor = null;

   public ContentDocument(ContentEditorPane editor)
   {
      super();
      m_editor = editor;
   }

   public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
   {
      super.insertString(offs, str, a);
      if (m_editor == null || !m_editor.isTagCompletion() || !">".equals(str))
         return;
      String name = getOpenedTagName(offs);
      if (name == null)
         return;
      super.insertString(offs + 1, "</" + name + ">", null);
      m_editor.setCaretPosition(offs + 1);
   }

   /**
    * The name of the start tag closed by the '>' at offs, or null when there is none.
    */
   private String getOpenedTagName(int offs) throws BadLocationException
   {
      String text = getText(0, offs);
      int lt = text.lastIndexOf('<');
      if (lt < 0 || text.indexOf('>', lt) >= 0)
         return null;
      String tag = text.substring(lt + 1);
      if (tag.length() == 0 || tag.endsWith("/"))
         return null;
      char first = tag.charAt(0);
      if (first == '/' || first == '!' || first == '?' || Character.isWhitespace(first))
         return null;
      int end = 0;
      while (end < tag.length() && !Character.isWhitespace(tag.charAt(end)))
         end++;
      return tag.substring(0, end);
   }
}
