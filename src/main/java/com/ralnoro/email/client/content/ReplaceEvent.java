/*
 * An event whose source is the ReplaceDialog that created it.
 */
package com.ralnoro.email.client.content;

import java.util.EventObject;

public class ReplaceEvent extends EventObject
{
   private static final long serialVersionUID = 1L;

   public ReplaceEvent(ReplaceDialog source)
   {
      super(source);
   }
}
