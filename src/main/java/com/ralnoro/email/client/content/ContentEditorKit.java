/*
 * A Swing editor kit for "text/xsl" content that creates a ContentDocument bound to its pane. Its
 * view factory makes a ContentView for every element, and all of them share this kit's one
 * ContentContext. setFont pushes the font into that context.
 */
package com.ralnoro.email.client.content;

import java.awt.Font;

import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class ContentEditorKit extends DefaultEditorKit
{
   private static final long serialVersionUID = 1L;

   /**
    * The token ids index TEXT_VALUES, and unused indexes map to null; for example COMMENT, 16,
    * maps to "comment" and STRING, 21, to "string".
    */
   protected static int ENAME = 1;
   protected static int EPREFIX = 2;
   protected static int EVALUE = 3;

   protected static int ANAME = 5;
   protected static int APREFIX = 6;
   protected static int AVALUE = 7;

   protected static int NSNAME = 10;
   protected static int NSPREFIX = 11;
   protected static int NSVALUE = 12;

   protected static int ENTITY = 15;
   protected static int COMMENT = 16;
   protected static int DECLARATION = 17;

   protected static int SPECIAL = 20;
   protected static int STRING = 21;

   protected static final String[] TEXT_VALUES =
   { null, "element-name", "element-prefix", "element-value", null, "attribute-name", "attribute-prefix", "attribute-value",
         null, null, "namespace-name", "namespace-prefix", "namespace-value", null, null, "entity", "comment", "declaration", null,
         null, "special", "string" };

   /**
    * Evaluates to 22, one past the highest token id.
    */
   protected static int MAX_TOKENS = TEXT_VALUES.length;

   /**
    * Static, so the font is shared by every kit, while each kit keeps its own context; setFont on
    * one kit updates only that kit's context.
    */
   private static Font font = null;

   private ContentContext context = null;

   private ViewFactory factory = null;

   private ContentEditorPane editor = null;

   public ContentEditorKit(ContentEditorPane editor)
   {
      this.editor = editor;
      factory     = new ContentViewFactory();
      context     = new ContentContext();
   }

   public String getContentType()
   {
      return "text/xsl";
   }

   public void setFont(Font f)
   {
      font = f;
      context.setFont(font);
   }

   public Font getFont()
   {
      return font;
   }

   public Document createDefaultDocument()
   {
      return new ContentDocument(editor);
   }

   // The following classes are used to customize the views
   final public ViewFactory getViewFactory()
   {
      return factory;
   }

   class ContentViewFactory implements ViewFactory
   {
      public View create(Element elem)
      {
         return new ContentView(context, elem);
      }
   }

}
