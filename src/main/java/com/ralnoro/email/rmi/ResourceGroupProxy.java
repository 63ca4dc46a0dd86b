/*
 * Adds nothing to BulkEmailBroadcastGroupProxy, so it serves only as a separate type name.
 */
package com.ralnoro.email.rmi;

public interface ResourceGroupProxy extends BulkEmailBroadcastGroupProxy
{
}
