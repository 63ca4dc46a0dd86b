/*
 * Declares a mutable tree node that also takes XML commands and is driven by its console through
 * activate, deactivate, expand, collapse and refresh, each given the ExplorerConsole and each
 * allowed to throw. It supplies its own open, closed and leaf icons, preferences and tree path.
 */
package com.ralnoro.jdbc.explorer;

import com.ralnoro.visuals.util.XMLCommandListener;

import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public interface ExplorerConsoleNode extends MutableTreeNode, XMLCommandListener
{
	public void activateNode(ExplorerConsole console) throws Exception;
	public void deactivateNode(ExplorerConsole console) throws Exception;
	public void expandNode(ExplorerConsole console) throws Exception;
	public void collapseNode(ExplorerConsole console) throws Exception;
	public void refresh(ExplorerConsole console) throws Exception;
	public Icon getCloseIcon();
	public Icon getLeafIcon();
	public Icon getOpenIcon();
	public void close();
	public void setCommandItemsState();	
	public Preferences getNodePreferences();
	public TreePath getTreePath();
}
