/*
 * Callback that tells wizard pages which part of the broadcast changed.
 */
package com.ralnoro.email.client.broadcast.wizard;

import java.util.EventListener;

public interface NewBroadcastInfoChangeListener extends EventListener
{
    public void onNewBroadcastUpdated(String updatedPart);
}
