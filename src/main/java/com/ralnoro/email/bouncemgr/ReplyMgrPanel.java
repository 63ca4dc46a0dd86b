/*
 * Split-pane view of the bounce configuration. On the left is a tree whose root stands for the
 * whole config and whose direct children are one node per bounce category. On the right, a
 * DetailPanel shows whichever NodeInfo is selected. Tree selection events push the chosen NodeInfo
 * into the detail panel. Right-clicks show one popup for the root and another for categories, and
 * their commands come back through processCommand. The config object m_config is shared by every
 * node, the detail panel and the delete logic. The refresh methods patch or rebuild the children
 * of top after categories are added, reordered or removed.
 */
package com.ralnoro.email.bouncemgr;

import com.ralnoro.email.bouncemgr.category.CategoryProperties;
import com.ralnoro.email.bouncemgr.config.ReplyMgrConfigImpl;
import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ReplyMgrPanel extends JPanel 
implements
TreeSelectionListener,
XMLCommandListener, 
MouseListener,
ComponentListener,
FocusListener,
NewCategoryParentInterface
{
  private static final long serialVersionUID = 1L;
  private JSplitPane              splitPane;
  private DetailPanel             detailPanel;
  private JScrollPane             leftsideView;
  private JTree                   tree;
  /**
   * Root node of the tree model. Category nodes are added only as its direct children, so the tree
   * is two levels deep.
   */
  private DefaultMutableTreeNode  top            = null;
  /**
   * Root node's data, pairing the config with the ReturnedMail.txt label. The detail panel shows
   * it first.
   */
  private NodeInfo                root_userdata  = null;
  private BulkEmailBounceConfig   m_config;
  /**
   * Resource text, read once when the field is initialized before the constructor body runs.
   */
  private Properties              m_props        = ReplyManagerUtils.getProperties();
  /**
   * Menu for category nodes. It stays null if its XML can't be built, and displayMenu then shows
   * no menu at all.
   */
  private XMLPopupMenu            popup          = null;
  /**
   * Menu shown when the root node is right-clicked.
   */
  private XMLPopupMenu            root_popup     = null;
  private BulkEmailBounceManager  m_manager      = null;
    
  public ReplyMgrPanel(BulkEmailBounceManager manager, BulkEmailBounceConfig config) 
  {
    m_config = config;
    m_manager = manager;
    
    // Tree children follow the order of the config's category list.
    Vector m_categoryList = m_config.getCategoryList();

    root_userdata = new NodeInfo(m_config, m_props.getProperty("ReturnedMail.txt"));
    top = new DefaultMutableTreeNode(root_userdata);
    // The detail panel starts out showing the root node's data, matching the row the tree selects
    // first.
    detailPanel = new DetailPanel(manager, m_config, root_userdata);

    for (int j = 0; j < m_categoryList.size(); j++)
    {
      DefaultMutableTreeNode node;
      BounceCategory b = (BounceCategory)m_categoryList.get(j);
      NodeInfo userdata = new NodeInfo(m_config, b);
      node = new DefaultMutableTreeNode(userdata);
      top.add(node);
    }

    tree = new JTree(top);
    // setTreeProperties selects row 0 before it adds the selection listener, so that first
    // selection sends no duplicate update to the detail panel.
    setTreeProperties(tree);
    tree.addComponentListener(this);

    try
    {
      // If either folder icon fails to load, the exception is swallowed and the tree keeps its
      // default renderer.
      ImageIcon ic = new ImageIcon(com.ralnoro.visuals.util.XMLUtility.urlFromFile("com/ralnoro/email/bouncemgr/res/BulkEmailFolder.gif"));
      ImageIcon openIcon = new ImageIcon(com.ralnoro.visuals.util.XMLUtility.urlFromFile("com/ralnoro/email/bouncemgr/res/BulkEmailFolderOpen.gif"));
      DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
      renderer.setLeafIcon(ic);
      renderer.setClosedIcon(ic);
      renderer.setOpenIcon(openIcon);
      tree.setCellRenderer(renderer);
    }
    catch (Exception e)
    {
    }

    leftsideView = new JScrollPane(tree);
    // Both scroll bars are made non-focusable, so focus traversal skips them and the tree keeps
    // keyboard focus.
    leftsideView.getHorizontalScrollBar().setFocusable(false);
    leftsideView.getVerticalScrollBar().setFocusable(false);

    try
    {
      popup = MuteXMLPopupMenu.create(
              "com/ralnoro/email/bouncemgr/res/BounceCategoryPopup.xml",
              "com/ralnoro/email/bouncemgr/res/",
              "com/ralnoro/email/bouncemgr/res/",
              0);
      popup.addCommandListener(this);
      // Updates the new popup's component tree to the current look and feel.
      ReplyManagerUtils.setLookAndFeel(popup);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    try
    {
      root_popup = MuteXMLPopupMenu.create(
                   "com/ralnoro/email/bouncemgr/res/BounceRootNodePopup.xml",
                   "com/ralnoro/email/bouncemgr/res/",
                   "com/ralnoro/email/bouncemgr/res/",
                   0);
      root_popup.addCommandListener(this);
      ReplyManagerUtils.setLookAndFeel(root_popup);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }


    //Add the tree view and the detail panel to a split pane.
    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    splitPane.setLeftComponent(leftsideView);
    splitPane.setRightComponent(detailPanel);

    // Gives the tree 200 pixels out of a preferred 600-pixel width.
    splitPane.setDividerLocation(200); 
    splitPane.setPreferredSize(new Dimension(600, 600));

    GridBagConstraints c = new GridBagConstraints();
    setLayout(new GridBagLayout());
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.insets = new Insets(0,0,0,0);
    c.anchor = GridBagConstraints.SOUTH;
    add(splitPane, c);

    // The detail panel gets a reference to the tree only after the whole split pane is built.
    detailPanel.setTree(tree);
  }

  /**
   * Re-sends the current selection's data to the detail panel so it redraws. It does nothing when
   * no node is selected.
   */
  public void refresh()
  {
    NodeInfo userData = getSelectedNodeUserObject();
    if(userData == null)
    {
      return;
    }
    detailPanel.setBulkEmailBounceNodeInfo(userData);
  }
  
  /**
   * A non-null userdata is appended as the last category node, the model is reloaded, and the new
   * node is then selected by category name. A null argument only reloads the tree.
   */
  public void newCategoryRefresh(NodeInfo userdata)
  {
    if (userdata != null)
    {
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(userdata);
      top.add(node);
      refreshTree(tree);
      selectMatch(userdata.getCategory());
    }
    else
    {
      refreshTree(tree);
    }
  }
  
  /**
   * Throws away all category nodes and rebuilds them in the order of categoryList. Row 0, the
   * root, is then selected. Only when a node really is selected does the config get the new list
   * and the root data get pushed to the detail panel.
   */
  public void reorderCategoryRefresh(Vector categoryList)
  {
    top.removeAllChildren();
    
    for (int j = 0; j < categoryList.size(); j++)
    {
      DefaultMutableTreeNode node;
      BounceCategory b = (BounceCategory)categoryList.get(j);
      NodeInfo userdata = new NodeInfo(m_config, b);
      node = new DefaultMutableTreeNode(userdata);
      top.add(node);
    }

    refreshTree(tree);
    tree.setSelectionRow(0);

    DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
    if (node == null)
    {
      return;
    }

    NodeInfo nodeInfo = (NodeInfo)node.getUserObject();

    if (nodeInfo != null)
    {
      // The new node objects already point at m_config, so setting the list here also updates what
      // they see.
      m_config.setCategoryList(categoryList); 
      nodeInfo.setConfig(m_config); 
      detailPanel.setBulkEmailBounceNodeInfo(nodeInfo);
    }
  }
  
  /**
   * Selects the first node whose category name equals that of catToSelect. If no node matches, the
   * selection stays as it was.
   */
  public void selectMatch(BounceCategory catToSelect)
  {
    recurseMatchSearch(top, catToSelect);
    getSelectedNodeUserObject();
  }
  
/**** RECURSION: look for a name match ***************************************/
  public boolean recurseMatchSearch(DefaultMutableTreeNode thisNode, BounceCategory catToSelect) 
  {
    for (int i=0; i<thisNode.getChildCount(); i++) 
    {
      DefaultMutableTreeNode tn = (DefaultMutableTreeNode)thisNode.getChildAt(i);
      if (checkMatch(tn, catToSelect))
      {
        TreePath path = new TreePath(tn.getPath());
        tree.setSelectionPath(path);
        return true;
      }
      else 
      {
        boolean done = recurseMatchSearch(tn, catToSelect); 
        if (done) 
        {
           return true;
        }
      }
    }

  return false;
  }

  /**
   * Two categories match when their getCategory() strings are equal. A node without user data
   * fails. So does any exception while reading the names, such as a null category, which is also
   * logged.
   */
  public boolean checkMatch(DefaultMutableTreeNode node, BounceCategory catToSelect)
  {
    NodeInfo userData = (NodeInfo)node.getUserObject();
    String category = null;

    if(userData == null)
    {
      return false;
    }

    try
    {
      category = catToSelect.getCategory();
      if (!category.equals(userData.getCategory().getCategory()))
      {
        return false;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }

    return true;
  }


  /**
   * Nodes are added to and removed from top directly, not through the model's insert and remove
   * methods. reload is what tells the tree the whole structure changed, so those edits become
   * visible.
   */
  public void refreshTree(JTree tmpTree) 
  {
    ((DefaultTreeModel)tmpTree.getModel()).reload();
    tmpTree.treeDidChange();
    tmpTree.revalidate();
    tmpTree.repaint();
  }

  private void setTreeProperties(JTree tree) 
  {
    tree.setSelectionRow(0);
    tree.getSelectionModel().setSelectionMode
                        (TreeSelectionModel.SINGLE_TREE_SELECTION);
    // Single selection means valueChanged and processCommand always deal with at most one node.
    tree.addTreeSelectionListener(this);
    tree.addMouseListener(this);
    tree.addFocusListener(this);
  }

  /**
   * Reads the selection from the tree, not from the event. A cleared selection leaves the detail
   * panel unchanged.
   */
  public void valueChanged(TreeSelectionEvent e)
  {
    DefaultMutableTreeNode node = null;

    node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();

    if (node == null)
    {
      return;
    }

    NodeInfo nodeInfo = (NodeInfo)node.getUserObject();

    if (nodeInfo != null)
    {
      detailPanel.setBulkEmailBounceNodeInfo(nodeInfo);
    }
  }

  /**
   * Returns the selected node's data, or null when nothing is selected.
   */
  private NodeInfo getSelectedNodeUserObject()
  {
    TreePath tp = tree.getSelectionPath();
    if (tp == null)
    {
      return null;
    }

    DefaultMutableTreeNode cn = (DefaultMutableTreeNode)tp.getLastPathComponent();
    if (cn == null)
    {
      return null;
    }
    return (NodeInfo)cn.getUserObject();
  }

  public void displayHelp(com.ralnoro.visuals.util.XMLHelpEvent e)
  {
  }
  public void unDisplayHelp(com.ralnoro.visuals.util.XMLHelpEvent e)
  {
  }
  public void mouseClicked(MouseEvent e)
  {
  }
  public void mouseEntered(MouseEvent e)
  {
  }
  /**
   * Which mouse event is the popup trigger depends on the platform, so it is checked on both press
   * and release.
   */
  public void mousePressed(MouseEvent e)
  {
    if(e.isPopupTrigger())
    {
      displayMenu(e);
    }
  }
  public void mouseReleased(MouseEvent e)
  {
    if(e.isPopupTrigger())
    {
      displayMenu(e);
    }
  }

  /**
   * The row under the pointer is selected first, so a later menu command acts on the clicked node.
   * A menu appears only when the click lands on a node. The root menu is chosen when that node is
   * top itself, by identity.
   */
  public void displayMenu(MouseEvent e)
  {
    if(popup == null)
    {
      return;
    }

    // Uses the event's source tree, which shadows the field of the same name.
    JTree tree = (JTree)e.getComponent();
    TreePath path = tree.getPathForLocation(e.getX(), e.getY());

    int selRow = tree.getRowForLocation(e.getX(), e.getY());
    if(selRow != -1)
    {
      tree.setSelectionRow(selRow);
    }  

    if(path != null)
    {
      if(path.getLastPathComponent().equals(top))
      {
        root_popup.show(e.getComponent(), e.getX(), e.getY());
      }
      else
      {
        popup.show(e.getComponent(), e.getX(), e.getY());
      }
    }
  }

  public void mouseExited(MouseEvent e)
  {
  }
	/**
	 * userData and tp are captured from the selection before any dialog opens, so later selection
	 * changes don't affect the command being handled.
	 */
	public void processCommand(com.ralnoro.visuals.util.XMLCommandEvent e) 
  {
    NodeInfo userData = getSelectedNodeUserObject();

    TreePath tp = tree.getSelectionPath();

    if (e.getCommand().equals("_new_"))
    {
    /***************************************************************************
     * New Category has been chosen from the drop down menu.  In response,
     * create a hidden JFrame and invoke the CategoryProperties dialog.
     */
    
      javax.swing.JFrame hidden = new javax.swing.JFrame(m_props.getProperty("NewCat.txt"));
      try
      {
        ImageIcon ic = new ImageIcon(com.ralnoro.visuals.util.XMLUtility.urlFromFile("com/ralnoro/email/bouncemgr/res/AddFilter.gif"));
        // The hidden owner frame sits off screen at 1x1 pixels and only carries the title and icon
        // for the dialog.
        hidden.setBounds(-1000, -1000, 1, 1);
        hidden.setIconImage(ic.getImage());
      }
      catch (Exception eatit)
      {
      }
      hidden.setVisible(true);
      CategoryProperties window = new CategoryProperties(hidden, m_config, this);
      // Modal, so this call blocks until the new-category dialog closes.
      window.setModal(true);
      window.setLocationRelativeTo(m_manager);
      window.setVisible(true);
    }
    else if (e.getCommand().equals("_delete_"))
    {
    /***************************************************************************
     * Delete the selected category.
     */
      int response = 0;
      // options[0] is Yes, so a response of 0 means delete. No is the default button, and closing
      // the dialog returns -1, which deletes nothing.
      Object[] options = new Object[2];
      options[0] = new String(m_props.getProperty("Yes.txt"));
      options[1] = new String(m_props.getProperty("No.txt"));

      if (userData.getNumItems() > 0)
      {
        response = JOptionPane.showOptionDialog(this,
                                                m_props.getProperty("DeleteCatWithMatch.txt"),
                                                m_props.getProperty("DeleteCategory.txt"),
                                                JOptionPane.YES_NO_OPTION,
                                                JOptionPane.QUESTION_MESSAGE,
                                                null, options, options[1]);
      }
      else
      {
        response = JOptionPane.showOptionDialog(this,
                                                m_props.getProperty("DeleteCatNoMatch.txt"),
                                                m_props.getProperty("DeleteCategory.txt"),
                                                JOptionPane.YES_NO_OPTION,
                                                JOptionPane.QUESTION_MESSAGE,
                                                null, options, options[1]);
      }

      if (response == 0)
      {
        // A shallow copy of the list, kept so the category can be restored if saving fails.
        Vector savedList = (Vector)m_config.getCategoryList().clone();
        m_config.removeCategory(userData.getCategory());
        try
        {
          // Saved to the server when connected, otherwise written locally. If saving throws, the
          // previous category list is put back in m_config and the user is shown the error.
          BulkEmailServer server = m_manager.getServer();
          if(server != null)
          {  
            server.setBounceConfigObject(m_config);
          }
          else
          {
            ReplyMgrConfigImpl.write(m_config);
          }
          // Without a selection path the config is already saved, but the tree is left untouched.
          if (tp == null)
          {
            return;
          }
          DefaultMutableTreeNode cn = (DefaultMutableTreeNode)tp.getLastPathComponent();
          if (cn != null)
          {
            deleteCategoryRefresh(cn);
          }
        }
        catch (Exception exception)
        {
          exception.printStackTrace();
          m_config.setCategoryList(savedList);
          JOptionPane.showMessageDialog(this, exception.toString(),
                                        m_props.getProperty("DeleteCategory.txt"),
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    }
    else if (e.getCommand().equals("_properties_"))
    {
    /***************************************************************************
     * If there is already an instance of the CategoryProperties dialog open
     * for the selected category, then bring it to the front instead of 
     * creating another dialog, otherwise create a new instance of the 
     * CategoryProperties dialog.
     */
      CategoryProperties window = null;
      try
      {
        // Looks up a properties dialog already open for this category name. A failed lookup is
        // logged and treated as none open.
        window = CategoryProperties.getCategoryProperties(userData.getCategory().getCategory());
      }
      catch (Exception ignore)
      {
        ignore.printStackTrace();
      }
      if (window == null)
      {
        JFrame hidden = null;
        try
        {
          hidden = new javax.swing.JFrame(
            ReplyManagerUtils.formatMessage("PropertiesFor.txt", userData.getCategory().getLabel()));
          ImageIcon ic = new ImageIcon(com.ralnoro.visuals.util.XMLUtility.urlFromFile
                                       ("com/ralnoro/email/bouncemgr/res/Filter.gif"));
          hidden.setBounds(-1000, -1000, 1, 1);
          hidden.setIconImage(ic.getImage());
        }
        catch (Exception eatit)
        {
        }
        hidden.setVisible(true);
        // Unlike the new-category dialog, this one is not made modal, so the method returns while
        // it stays open.
        window = new CategoryProperties(hidden, userData, this);
        window.setLocationRelativeTo(m_manager);
        window.setVisible(true);
      }
      else
      {
        window.toFront();
      }
    }
  }
  
  /**
   * Removes a category node straight from the root, then reloads so the tree shows the change.
   */
  public void deleteCategoryRefresh(DefaultMutableTreeNode deleteNode)
  {
    top.remove(deleteNode);
    refreshTree(tree);
  }
  
  public void componentResized(ComponentEvent e)
  {
  }
  public void componentMoved(ComponentEvent e)
  {
  }
  public void componentShown(ComponentEvent e)
  {
  }
  public void componentHidden(ComponentEvent e)
  {
  }
  public void focusGained(FocusEvent e)
  {
  }
  public void focusLost(FocusEvent e)
  {
  }
  /**
   * Returns null when the manager has no server, which processCommand takes to mean the config
   * must be written locally.
   */
  public BulkEmailServer getServer()
  {
    return m_manager.getServer();
  }
  /**
   * Passes through to the detail panel, which does the work on the items it shows.
   */
  public void deleteSelectedItems()
  {
    detailPanel.deleteSelectedItems();
  }
  public void selectAll()
  {
    detailPanel.selectAll();
  }
  public void stopModelThread()
  {
    detailPanel.stopModelThread();
  }
  
  /**
   * Points the root node and every category node at the new config.
   */
  public void setConfig(BulkEmailBounceConfig config)
  {
    try
    {
      m_config = config;
      root_userdata.setConfig(config);
      int count = top.getChildCount();
      
      for(int i = 0; i < count; i++)
      {
        DefaultMutableTreeNode n = (DefaultMutableTreeNode)top.getChildAt(i);
        NodeInfo info = (NodeInfo)n.getUserObject();
        // Every child is expected to hold a NodeInfo. If one throws, the loop stops and is logged,
        // and the remaining nodes keep the old config.
        info.setConfig(config);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
