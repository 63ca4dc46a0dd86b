package com.ralnoro.email.rmi;

/**
 * Defines a static broadcast within the server.
 *
 */
public interface BulkEmailStaticBroadcast extends BulkEmailBroadcast {

}
