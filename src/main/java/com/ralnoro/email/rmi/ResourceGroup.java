/*
 * Declares no members of its own and is used only as a distinct type extending
 * BulkEmailBroadcastGroup.
 */
package com.ralnoro.email.rmi;

public interface ResourceGroup extends BulkEmailBroadcastGroup
{
}
