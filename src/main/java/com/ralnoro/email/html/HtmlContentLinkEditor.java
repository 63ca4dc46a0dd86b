/*
 * Contract for an editor that exposes the links it found and writes out the edited HTML.
 */
package com.ralnoro.email.html;

import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.Vector;

public interface HtmlContentLinkEditor extends Serializable
{
   public Vector getLinks();
   public void write(OutputStreamWriter w) throws Exception;
}
