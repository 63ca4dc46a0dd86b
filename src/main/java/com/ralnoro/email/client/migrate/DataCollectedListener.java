/*
 * Callback that tells a panel which wizard tab has just finished collecting its data.
 */
package com.ralnoro.email.client.migrate;

import java.util.EventListener;

public interface DataCollectedListener extends EventListener {
    void onDataCollected(String whoDoneIt);
}
