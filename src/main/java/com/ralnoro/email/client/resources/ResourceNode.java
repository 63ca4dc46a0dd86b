package com.ralnoro.email.client.resources;

import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.visuals.util.XMLCommandListener;

import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * A node in the resources tree that also handles XML commands. Each lifecycle method is given the
 * console it acts on.
 */
public interface ResourceNode extends MutableTreeNode, XMLCommandListener {
	
	public void refreshView(ResourceConsole console) throws Exception;

	public void activateNode(ResourceConsole console) throws Exception;

	public void deactivateNode(ResourceConsole console) throws Exception;

	public void expandNode(ResourceConsole console) throws Exception;
	
	public void collapseNode(ResourceConsole console) throws Exception;

	public void refresh(ResourceConsole console) throws Exception;

	public Icon getCloseIcon();

	public Icon getLeafIcon();

	public Icon getOpenIcon();

	public void setCommandItemsState();
	
	/**
	 * ResourceRootNode reads the keys "expanded" (default true) and "selected" (default false)
	 * from this node's preferences.
	 */
	public Preferences getNodePreferences();
	
	public TreePath getTreePath();
	
	// Returns the resource group associated with a potential remote file
	// May return null if no resource group apply, for example if node is a resource group 
	public ResourceGroup getResourceGroup();

}
