/*
 * Contract for a parent that accepts a NodeInfo refresh and supplies its server.
 */
package com.ralnoro.email.bouncemgr;

import com.ralnoro.email.rmi.BulkEmailServer;

public interface NewCategoryParentInterface {
    public void newCategoryRefresh(NodeInfo info);
    public BulkEmailServer getServer();
}
