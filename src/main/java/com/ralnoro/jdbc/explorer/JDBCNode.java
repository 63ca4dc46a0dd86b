package com.ralnoro.jdbc.explorer;

import com.ralnoro.jdbc.util.JDBCTableEvent;
import com.ralnoro.jdbc.util.JDBCTableListener;
import com.ralnoro.visuals.common.Utils;

import java.awt.event.MouseListener;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * This is the base class for all of the nodes in the JDBC Explorer tree.
 */
public class JDBCNode extends DefaultMutableTreeNode 
       implements ExplorerConsoleNode, MouseListener, JDBCTableListener {

  private static final long serialVersionUID = 1L;

  /**
   * Activates the node.
   * Saves the selected status in the node preferences.
   *
   * @param console the parent GUI this node is connected to.
   * @exception Exception on error.
   */
  public void activateNode( ExplorerConsole console ) throws Exception {
    try { 
      // Failures writing or flushing preferences are swallowed, so a preferences problem never
      // stops the node from activating.
      getNodePreferences().putBoolean("selected", true);
      getNodePreferences().flush();
    } catch( Exception e ) {}
  }

  /**
   * Deactivates the node.
   * Saves the unselected status in the node preferences.
   * @param console the parent GUI this node is connected to.
   * @exception Exception on error.
   */
  public void deactivateNode( ExplorerConsole console ) throws Exception {
    try {
      getNodePreferences().putBoolean("selected", false);
      getNodePreferences().flush();
    } catch( Exception e ) {}
  }

  /**
   * Expands the node. Saves status when expanding.
   * @param console the parent GUI this node is connected to.
   * @exception Exception on error.
   */
  public void expandNode( ExplorerConsole console ) throws Exception {
    try {
      getNodePreferences().putBoolean("expanded", true);
      getNodePreferences().flush();
    } catch( Exception e ) {}
  }

  /**
   * Collapses the node. Saves status when collapsing.
   * @param console the parent GUI this node is connected to.
   * @exception Exception on error.
   */
  public void collapseNode( ExplorerConsole console ) throws Exception {
    try {
      getNodePreferences().putBoolean("expanded", false);
      getNodePreferences().flush();
    } catch( Exception e ) {}
  }

  /**
   * Inform node to refresh its contents.
   * @param guiConsole the parent GUI this node is connected to.
   * @exception Exception on error.
   */
  public void refresh(ExplorerConsole guiConsole) throws Exception {
    // Do nothing by default.
  }

  /**
   * Returns the close icon for this node.
   * The close icon is shown in the tree view when a node is collapsed.
   * @return the close icon; null by default.
   */
  public javax.swing.Icon getCloseIcon() {
    return null;
  }

  /**
   * Returns the leaf icon for this node.
   * The leaf icon is shown in the tree view when a node has no children.
   * @return the leaf icon; null by default.
   */
  public javax.swing.Icon getLeafIcon() {
    return null;
  }

  /**
   * Returns the open icon for this node.
   * The open icon is shown in the tree view when a node is expanded.
   * @return the open icon; null by default.
   */
  public javax.swing.Icon getOpenIcon() {
    return null;
  }

  /**
   * Informs the node to close.
   * Any functions that need to be performed before the node is removed
   * from the tree should be done here.
   */
  public void close() {
  }

  /**
   * Handles commands.
   */
  public void processCommand( com.ralnoro.visuals.util.XMLCommandEvent event ) {
    String command = event.getCommand();
    // This default only warns, naming the command. Subclasses override it for the commands they
    // support.
    JOptionPane.showMessageDialog(null, "'"
                + command + "' command not implemented yet.",
                Utils.warningString(), javax.swing.JOptionPane.WARNING_MESSAGE);
  }

  /**
   * Handles mouse click events
   */
  public void mouseClicked( java.awt.event.MouseEvent e) {
    // Tree events count only when the clicked path ends at this node. Events from any other source
    // go to displayPopup. The popup trigger is checked on click, press and release because
    // platforms report it on different events.
    if (e.getSource() instanceof JTree) {
      JTree t = (JTree)e.getSource();
      TreePath p = t.getPathForLocation(e.getX(), e.getY());
      if (p == null)
        return;
      if (p.getLastPathComponent() != this)
        return; // not our node
      if (e.isPopupTrigger()) {
        displayNodePopup(e);
      }
    } else {
      if (e.isPopupTrigger()) {
        displayPopup(e);
      }
    }
  }

  /**
   * Handles mouse entered events
   */
  public void mouseEntered( java.awt.event.MouseEvent e) {
  }

  /**
   * Handles mouse pressed events
   */
  public void mousePressed( java.awt.event.MouseEvent e) {
    if (e.getSource() instanceof JTree) {
      JTree t = (JTree)e.getSource();
      TreePath p = t.getPathForLocation(e.getX(), e.getY());
      if (p == null)
        return;
      if (p.getLastPathComponent() != this)
        return; // not our node
      if (e.isPopupTrigger()) {
        displayNodePopup(e);
      }
    } else {
      if (e.isPopupTrigger()) {
        displayPopup(e);
      }
    }
  }

  /**
   * Handles mouse released events
   */
  public void mouseReleased( java.awt.event.MouseEvent e) {
    if (e.getSource() instanceof JTree) {
      JTree t = (JTree)e.getSource();
      TreePath p = t.getPathForLocation(e.getX(), e.getY());
      if (p == null)
        return;
      if (p.getLastPathComponent() != this)
        return; // not our node
      if (e.isPopupTrigger()) {
        displayNodePopup(e);
      }
    } else {
      if (e.isPopupTrigger()) {
        displayPopup(e);
      }
    }
  }

  /**
   * Handles mouse exited events
   */
  public void mouseExited( java.awt.event.MouseEvent e) {
  }

  //
  //  close all of the children of this node (and their children), then remove them
  public void removeAllChildren() {
    // Children are closed before super drops them, so each one can release its listeners while it
    // is still reachable. This node itself is not closed.
    for (int i = 0; i < getChildCount(); i++) {
      DefaultMutableTreeNode cn = (DefaultMutableTreeNode)getChildAt(i);
      closeNode(cn);
    }
    super.removeAllChildren();
  }

  //
  // given a node, close it and all of its children
  private void closeNode(DefaultMutableTreeNode n) {
    // Only ExplorerConsoleNode instances get close(), but plain tree nodes are still descended
    // into. Each parent is closed before its children.
    if (n instanceof ExplorerConsoleNode) {
      ExplorerConsoleNode en = (ExplorerConsoleNode)n;
      en.close();
    }
    for (int i = 0; i < n.getChildCount(); i++) {
      DefaultMutableTreeNode cn = (DefaultMutableTreeNode)n.getChildAt(i);
      closeNode(cn);
    }
  }

  /**
   * Informs the node to turn on or off commands that relate to the node.
   */
  public void setCommandItemsState() {
  }

  // implement JDBCTableListener
  public void tableCreated( JDBCTableEvent evt ){}
  public void tableDeleted( JDBCTableEvent evt ){}
  public void tableRenamed( JDBCTableEvent evt ){}
  public void tableStructureChanged( JDBCTableEvent evt ){}
  public void tableChanged( JDBCTableEvent evt ){}
  public void schemaChanged(JDBCTableEvent evt ){}

  private java.util.prefs.Preferences m_prefs = null;

  /**
   * Returns the preferences for this node.
   * The node name is based on the full path of this node.
   * If the preferences node could not be obtained, the package
   * user preferences node is returned instead.
   */
  public java.util.prefs.Preferences getNodePreferences(){
    try {
      // create one instance per node
      if (m_prefs == null) {
        java.util.prefs.Preferences base = 
             java.util.prefs.Preferences.userNodeForPackage(JDBCNode.class);

        // The key is each node's toString joined by "/" from the root, e.g. root "A" with child
        // "B" gives "A/B". Siblings with the same name therefore share one preferences node, and a
        // name containing "/" adds an extra level.
        TreeNode[] node_path = getPath();
        String path_str = "";
        for (int i = 0; i < node_path.length; i++) {
          path_str += node_path[i].toString()
                   + ((i != node_path.length-1)?"/":"");
        }
        m_prefs = base.node(path_str);
      }
    } catch (Exception e) {
      // If Preferences.node rejects the path (for example, a name longer than the Preferences
      // limit), every node that falls back shares the same "selected" and "expanded" keys in the
      // package node.
      e.printStackTrace();
      // if there is a problem, fall back to the package user preferences
      m_prefs = java.util.prefs.Preferences.userNodeForPackage(JDBCNode.class);
    }

    return m_prefs;
  }

  /**
   * Clears the preferences for a given node.
   */
  public static void clearNodePreferences(DefaultMutableTreeNode node) {
    try {
      java.util.prefs.Preferences base = 
           java.util.prefs.Preferences.userNodeForPackage(JDBCNode.class);
      // This builds the same path as getNodePreferences, so it clears what that method wrote.
      // clear() removes only this node's keys, not its child nodes. Failures are ignored.
      TreeNode[] node_path = node.getPath();
      String path_str = "";
      for (int i = 0; i < node_path.length; i++) {
        path_str += node_path[i].toString()
                 + ((i != node_path.length-1)?"/":"");
      }
      base.node(path_str).clear();
    } catch (Exception e) {}
  }

  /**
   * Returns the node's path
   */
  public TreePath getTreePath() {
    // The path runs from the tree root down to this node.
    return new TreePath(getPath());
  }

  /**
   * Displays a popup menu on the console's tree
   */
  public void displayPopup( java.awt.event.MouseEvent e ) {
  }

  /**
   * Displays a popup menu based on the node, in the tree
   */
  public void displayNodePopup( java.awt.event.MouseEvent e ) {
  }

}
