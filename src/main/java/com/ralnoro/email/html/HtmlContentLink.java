/*
 * Contract for one link found in HTML content: its URL, its text and its id.
 */
package com.ralnoro.email.html;

import java.io.Serializable;

public interface HtmlContentLink extends Serializable
{
   public String getLink();
   public String getLinkText();
   public void setLinkText(String t);
   public void setLink(String t);
   public int getLinkId();
}
