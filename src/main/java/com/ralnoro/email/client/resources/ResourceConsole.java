package com.ralnoro.email.client.resources;

import com.ralnoro.email.rmi.BulkEmailServer;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTree;

/**
 * What a ResourceNode uses to reach its console: the tree, the frame, the server and the area that
 * shows the active node's component.
 */
public interface ResourceConsole {
	
	/**
	 * 
	 * @param comp JComponent to be displayed in the resources console view.
	 */
	public void setNodeComponent(JComponent comp);

	/**
	 * 
	 * @return The tree object used in the resources console
	 */
	public JTree getTree();
	
	/**
	 * Server interface that nodes use for remote work.
	 */
	public BulkEmailServer getServerInterface();
	
	/**
	 * @return The current resources console frame
	 */
	public JFrame getFrame();
	
	/**
	 * @return The height of the current panel
	 */
	public int getHeight();

}
