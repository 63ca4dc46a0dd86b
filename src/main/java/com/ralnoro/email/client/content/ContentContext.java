package com.ralnoro.email.client.content;

/**
 * Drawing settings shared by all views of one content editor kit: the font and the token colors.
 * The content editor colors its markup the same way as the XSL editor.
 */
public class ContentContext extends com.ralnoro.xsl.editor.util.ContentContext
{
   public ContentContext()
   {
      super();
   }
}
