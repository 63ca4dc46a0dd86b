package com.ralnoro.email.client.content;

import javax.swing.text.Element;

/**
 * View that colors the markup of one line of content, with the XSL editor's parser and the colors
 * of the kit's context.
 */
public class ContentView extends com.ralnoro.xsl.editor.ContentView
{
   public ContentView(ContentContext context, Element elem)
   {
      super(context, elem);
   }
}
