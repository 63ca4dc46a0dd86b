/*
 * Host-window contract for RSS feed views: shows a node's component and exposes the tree, server
 * connection, frame, refresh toggle and height.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.email.rmi.BulkEmailServer;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTree;

public interface RssFeedConsole {

   public void setNodeComponent( JComponent component );

   public JTree getTree();

   public BulkEmailServer getServerInterface();

   public JFrame getFrame();
   
   public void setRefreshAbility( boolean value );
   
   public int getHeight();
}
