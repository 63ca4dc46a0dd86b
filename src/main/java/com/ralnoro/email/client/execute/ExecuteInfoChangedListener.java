package com.ralnoro.email.client.execute;

import java.util.EventListener;

/**
 * Told by the execute wizard when a part of the execute information changed.
 */
public interface ExecuteInfoChangedListener extends EventListener
{
    /**
     * @param updatedPart names the part that changed, e.g. "schedule".
     */
    public void onExecuteInfoUpdated( String updatedPart );
}
