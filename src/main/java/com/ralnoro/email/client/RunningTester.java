package com.ralnoro.email.client;

import com.ralnoro.email.rmi.BulkEmailBroadcast;

/**
 * Implemented by callers that can report a broadcast's send state.
 */
public interface RunningTester 
{
    /**
     ** isBroadcastRunning: Reports on whether this broadcast is in the
     ** process of being sent or has already been sent.
     */
    public String isBroadcastRunning(BulkEmailBroadcast broadcast);
    public boolean lockSentBroadcasts();
}
