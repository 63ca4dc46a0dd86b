/*
 * Callback told the job id whose broadcast cache entries are being released.
 */
package com.ralnoro.email.rmi;

import java.util.EventListener;

public interface BroadcastCacheListener extends EventListener
{
    public void releaseExtensionCache(String jid);
}
