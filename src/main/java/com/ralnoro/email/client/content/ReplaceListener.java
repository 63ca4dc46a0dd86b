/*
 * A listener with two callbacks, each given a ReplaceEvent from a ReplaceDialog.
 */
package com.ralnoro.email.client.content;

import java.util.EventListener;

public interface ReplaceListener extends EventListener
{
   public void getNextDocument(ReplaceEvent evt);
   public void getFirstDocument(ReplaceEvent evt);
}
