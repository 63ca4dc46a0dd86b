/*
 * Serves as the base tree node for the RSS feed console and keeps each node's selected and
 * expanded state in java.util.prefs, under a node path built from this node's position in the
 * tree. Mouse handlers send popup triggers to displayNodePopup when the event lands on this node
 * in a JTree, and to displayPopup otherwise. The helper actions ask the user to confirm or enter a
 * value, then call BulkEmailServer to add, remove, rename or update feed definitions and items, or
 * open the matching dialog or wizard. Errors from these actions are shown with postExceptionDialog
 * instead of being thrown. The icon, popup, refresh and command hooks are empty by default.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.rss.wizard.FeedItemWizard;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.visuals.util.XMLCommandEvent;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class BasicNode extends DefaultMutableTreeNode 
{
  Properties m_props = EmailServerClientUtils.getProperties();

	private static final long serialVersionUID = 1L;

	/**
	 * Stores "selected" as true and flushes at once so the state is written to the backing store
	 * now. Any Exception is swallowed, so a preferences failure does not stop the caller.
	 */
	public void activateNode (RssFeedConsole console) throws Exception
  {
    try
    {
      // The first call builds and caches the preferences node; the second call reuses the cached
      // m_prefs.
      getNodePreferences().putBoolean ("selected", true);
      getNodePreferences().flush();
    }
    catch (Exception e)
    {
    }
  }

  public void deactivateNode (RssFeedConsole console) throws Exception
  {
	  try
	  {
		  getNodePreferences().putBoolean ("selected", false);
		  getNodePreferences().flush();
	  }
	  catch (Exception e)
	  {
	  }
  }

  /**
   * Works like activateNode, but records the "expanded" flag that the collapse handler clears.
   */
  public void expandNode (RssFeedConsole console) throws Exception
  {
	  try
	  {
		  getNodePreferences().putBoolean ("expanded", true);
		  getNodePreferences().flush();
	  }
	  catch (Exception e)
	  {
	  }
  }

  public void collapseNode (RssFeedConsole console) throws Exception
  {
	  try
	  {
		  getNodePreferences().putBoolean ("expanded", false);
		  getNodePreferences().flush();
	  }
	  catch (Exception e)
	  {
	  }
  }

  public void refresh (RssFeedConsole console) throws Exception
  {
  }

  public Icon getCloseIcon ()
  { return null; }

  public Icon getLeafIcon ()
  { return null;  }

  public Icon getOpenIcon ()
  { return null; }

  public void close()
  {
  	
  }
  
  /**  Processes the given XMLCommandEvent. Does nothing by default.
   */
  public void processCommand (XMLCommandEvent commandEvent)
  {

  }


  /**
   * All three popup-capable handlers repeat the same test, because Swing reports isPopupTrigger on
   * press on some platforms and on release on others. In a JTree the popup opens only when the
   * point resolves to a path whose last component is this very node.
   */
  public void mouseClicked (MouseEvent e)
  {
    if ( e.getSource() instanceof JTree )
    {
      JTree t = (JTree) e.getSource();
      // getPathForLocation returns null when the point is not over a row, which the null check
      // covers.
      TreePath p = t.getPathForLocation( e.getX(), e.getY() );
      if ( p != null && p.getLastPathComponent() == this && e.isPopupTrigger() )
        displayNodePopup(e);
    }
    else if ( e.isPopupTrigger() )
    {
      displayPopup (e);
    }
  }
  public void mouseEntered (MouseEvent e)
  {
  }

  public void mousePressed (MouseEvent e)
  {
    if ( e.getSource() instanceof JTree )
    {
      JTree t = (JTree) e.getSource();
      TreePath p = t.getPathForLocation( e.getX(), e.getY() );
      if ( p != null && p.getLastPathComponent() == this && e.isPopupTrigger() )
        displayNodePopup(e);
    }
    else if ( e.isPopupTrigger() )
    {
      displayPopup (e);
    }
  }
  public void mouseReleased (MouseEvent e)
  {
    if ( e.getSource() instanceof JTree )
    {
      JTree t = (JTree) e.getSource();
      TreePath p = t.getPathForLocation( e.getX(), e.getY() );
      if ( p != null && p.getLastPathComponent() == this && e.isPopupTrigger() )
        displayNodePopup(e);
    }
    else if ( e.isPopupTrigger() )
    {
      displayPopup (e);
    }
  }
  public void mouseExited (MouseEvent e)
  {
  }

  public void setCommandItemsState ()
  {
  }

  /** The preferences node for this node */
  private Preferences m_prefs = null;

  /** Returns the preferences node for this node */
  public Preferences getNodePreferences()
  { 
  	try
  	{
  		// The path is built on the first call and then kept, so renaming or moving the node later
  		// does not change which preferences node it uses.
  		if ( m_prefs == null ) 
  		{
  			Preferences base = Preferences.userNodeForPackage(BasicNode.class);

  			TreeNode[] node_path = getPath();
  			// Joins each node's toString with "/" and adds no trailing slash. For example, a root
  			// "Feeds" with a child "News" gives "Feeds/News", a relative name resolved under the
  			// package node.
  			String path_str = "";
  			for(int i=0; i<node_path.length; i++)
  			{
  				path_str +=    node_path[i].toString() 
  				+ (i != node_path.length - 1 ? "/" : ""); 
  			}
  			m_prefs = base.node(path_str);
  		}
  	}
  	catch (Exception e)
  	{
  		e.printStackTrace();
  		// On failure it falls back to the package node itself, so every node that fails here
  		// shares one set of keys.
  		m_prefs = Preferences.userNodeForPackage(BasicNode.class);
  	}

  	return m_prefs; 
  }

  /** Clears the preferences for the passed in node.
   */
  public static void clearNodePreferences(DefaultMutableTreeNode node)
  {
	  try
	  {
		  Preferences base = Preferences.userNodeForPackage(BasicNode.class);

		  // Builds the same path string as getNodePreferences, so it targets the node that the
		  // instance method writes to. clear() removes that node's keys but keeps the node and its
		  // children.
		  TreeNode[] node_path = node.getPath();
		  String path_str = "";
		  for(int i=0; i<node_path.length; i++)
		  {
			  path_str +=    node_path[i].toString() 
			  + (i != node_path.length - 1 ? "/" : ""); 
		  }
		  base.node(path_str).clear();
	  }
	  catch (Exception e)
	  {
		  //  swallow exception - if we can't clear it, nothing to do about it
	  }
  }

  /** Returns a new TreePath object initialized with the path of this node */
  public TreePath getTreePath()
  {
    return new TreePath( getPath() ); 
  }


  public void displayPopup (MouseEvent e)
  {
  }


  public void displayNodePopup (MouseEvent e)
  {
  }

  /** Provides a mechanism for removing an RssFeedDefinition on a node */
  public void removeRssFeedDefinition ( Component parent, BulkEmailServer s, RssFeedDefinition feed)
  {
    try
    {
    	String feedName = feed.getTitle();
        // options[1] ("No") is passed as the initial value, so pressing Enter declines the
        // deletion.
        Object[] options = new Object[2];
    	options[0] = new String (m_props.getProperty ("Yes.txt"));
        options[1] = new String (m_props.getProperty ("No.txt"));
        
        int n = JOptionPane.showOptionDialog(
           parent, EmailServerClientUtils.formatMessage ("DeleteFeedDef.txt", feedName),
           m_props.getProperty ("DeleteFeed.txt"),
           JOptionPane.YES_NO_OPTION,
           JOptionPane.QUESTION_MESSAGE,
           null,
           options,
           options[1]);
        // Index 0 is "Yes". Closing the dialog returns CLOSED_OPTION (-1), so nothing is removed.
        if (n == 0)
        {
           s.removeRssFeedDefinition( feed );
        }
    }
    catch ( Exception e )
    {
    	EmailServerClientUtils.postExceptionDialog(parent, e);

    }
  }
  
  public void removeRssFeedDefinitions ( Component parent, BulkEmailServer s, Vector feeds)
  {
    try
    {
    	RssFeedDefinition feed;
        Object[] options = new Object[2];
    	options[0] = new String (m_props.getProperty ("Yes.txt"));
        options[1] = new String (m_props.getProperty ("No.txt"));
        
        // One confirmation covers the whole vector, and its message names no single feed.
        int n = JOptionPane.showOptionDialog(
           parent, m_props.getProperty ("DeleteFeedDefs.txt"),
           m_props.getProperty ("DeleteFeeds.txt"),
           JOptionPane.YES_NO_OPTION,
           JOptionPane.QUESTION_MESSAGE,
           null,
           options,
           options[1]);
        if (n == 0)
        {
           // Removes the feeds one call at a time. An exception ends the loop, so feeds before it
           // stay removed and the rest are kept.
           for (int i=0;i<feeds.size();i++)
           {
             feed = (RssFeedDefinition) feeds.get(i);
             s.removeRssFeedDefinition( feed );
           }
        }
    }
    catch ( Exception e )
    {
    	EmailServerClientUtils.postExceptionDialog(parent, e);

    }
  }

  /** Provides a mechanism for adding an RssFeedDefinition on a node */
  public void addRssFeedDefinition ( Component parent, BulkEmailServer s )
  {
    try
    {
      AddRssFeedDefinitionDialog dlg;
      dlg  = new AddRssFeedDefinitionDialog (EmailServerClientUtils.getParentFrame(parent), s, null);
      dlg.post();
    }
    catch ( Exception e )
    {
    	EmailServerClientUtils.postExceptionDialog(parent, e);
    }
  }

  /** Provides a mechanism for adding an RssFeedItem on a node */
  public void addRssFeedItem (Component parent, BulkEmailServer s, Vector feeds, RssItem feedItem)
  {
    try
    {
    	FeedItemWizard wiz;
	    
	    // The wizard gets the selected feeds. The feedItem argument is not passed on.
	    wiz = new FeedItemWizard (s, EmailServerClientUtils.getParentFrame(parent), feeds);
	    wiz.show();
    }
    catch ( Exception e )
    {
    	EmailServerClientUtils.postExceptionDialog(parent, e);
    }

  }

  /** Provides a mechanism for updating an RssFeedDefinition on a node */
  public void updateRssFeedDefinition ( Component parent, BulkEmailServer s, RssFeedDefinition feed)
  {
    try
    {
    	RssFeedDefinitionProperties dlg;
        dlg = new RssFeedDefinitionProperties (EmailServerClientUtils.getParentFrame(parent), s, feed);
        dlg.show();
    }
    catch ( Exception e )
    {
    	EmailServerClientUtils.postExceptionDialog(parent, e);
    }
  } 

  /** Provides a mechanism for renaming an RssFeedDefinition on a node */
  public void renameRssFeedDefinition ( Component parent, BulkEmailServer s, RssFeedDefinition feedDef)
  {
    try
    {
    	Object[] possibilities = null;
        String newTitle = (String)JOptionPane.showInputDialog(
                    parent,
                    m_props.getProperty ("ChangeFDTitle.txt"),
                    m_props.getProperty ("ChangeTitle.txt"),
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    possibilities,
                    feedDef.getTitle());
        
        // showInputDialog returns null when the user cancels, and that leaves the definition
        // untouched.
        if (newTitle == null)
        	return;
        
        newTitle = newTitle.trim();
        
        // Checked after trimming, so a whitespace-only title is rejected too.
        if (newTitle.length() <= 0)
        {
            JOptionPane.showMessageDialog (parent,
				    m_props.getProperty ("TitleRequired.txt"),
				    m_props.getProperty ("TitleReq.txt"),
                    JOptionPane.ERROR_MESSAGE);
        	return;
        }
        
        String oldTitle = feedDef.getTitle();
        // The title is changed on the local object before the server call. The inner catch puts
        // the old title back, so the object does not keep a title the server refused.
        feedDef.setTitle(newTitle);
	    try
	    {
	      s.updateRssFeedDefinition (feedDef);
	    }
        catch(Exception e)
        {
          // restore the title if the server rejected the change
          feedDef.setTitle(oldTitle);
        	EmailServerClientUtils.postExceptionDialog(parent, e);
            return;
        }
    }
    catch ( Exception e )
    {
    	// Reached by failures outside the update call, such as a dialog or property error.
    	EmailServerClientUtils.postExceptionDialog(parent, e);
    } 
  } 

  public void removeRssFeedItem ( Component parent, BulkEmailServer s, RssFeedDefinition feed, RssItem feedItem)
  {
    try
    {
        Object[] options = new Object[2];
    	options[0] = new String (m_props.getProperty ("Yes.txt"));
        options[1] = new String (m_props.getProperty ("No.txt"));
        
        // The confirmation text is formatted with both the item title and the feed title.
        int n = JOptionPane.showOptionDialog(
           parent, EmailServerClientUtils.formatMessage ("DeleteFeedItemConf.txt", feedItem.getTitle(), feed.getTitle()),
           m_props.getProperty ("DeleteFeedItem.txt"),
           JOptionPane.YES_NO_OPTION,
           JOptionPane.QUESTION_MESSAGE,
           null,
           options,
           options[1]);
        if (n == 0)
        {
          // Deletion uses the feed object itself, while updateRssFeedItem below is keyed by the
          // feed's moniker.
          s.deleteRssFeedItem (feed, feedItem);
        }
    }
    catch ( Exception e )
    {
    	EmailServerClientUtils.postExceptionDialog(parent, e);

    }
  }
  
  /** Provides a mechanism for removing several RssFeedItems on a node */
  public void removeRssFeedItems ( Component parent, BulkEmailServer s, RssFeedDefinition feed, Vector feedItems)
  {
    try
    {
      Object[] options = new Object[2];
  	  options[0] = new String (m_props.getProperty ("Yes.txt"));
      options[1] = new String (m_props.getProperty ("No.txt"));
      
      int n = JOptionPane.showOptionDialog(
         parent, m_props.getProperty ("DeleteFeedItemsConf.txt"),
         m_props.getProperty ("DeleteFeedItems.txt"),
         JOptionPane.YES_NO_OPTION,
         JOptionPane.QUESTION_MESSAGE,
         null,
         options,
         options[1]);
      if (n == 0)
      {
        RssItem feedItem;
        // Deletes one by one under a single confirmation. The first failure stops the loop and
        // leaves the remaining items in place.
        for (int i=0;i<feedItems.size();i++)
        {
          feedItem = (RssItem) feedItems.get(i);
          s.deleteRssFeedItem (feed, feedItem);
        }
      }
    }
    catch ( Exception e )
    {
    	EmailServerClientUtils.postExceptionDialog(parent, e);

    }
  }

  public void renameRssFeedItem ( Component parent, BulkEmailServer s, RssFeedDefinition feedDef, RssItem feedItem)
  {
    String oldTitle = "";
    // The old title is captured before the prompt so it can be restored if the server update
    // fails.
    oldTitle = feedItem.getTitle();
    try
    {
      	Object[] possibilities = null;
        String newTitle = (String)JOptionPane.showInputDialog(
                    parent,
                    m_props.getProperty ("NewFeedItemName.txt"),
                    m_props.getProperty ("RenameFeedItem.txt"),
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    possibilities,
                    feedItem.getTitle());
        
        if (newTitle == null)
          return;
        
        newTitle = newTitle.trim();
        
        // The comparison ignores case, so renaming "news" to "News" counts as no change and
        // nothing is sent to the server.
        if (newTitle.equalsIgnoreCase (feedItem.getTitle()))
          return;
        
        // Comes after the equality test, so an empty entry for an item whose title is already
        // empty returns quietly with no error message.
        if (newTitle.length() <= 0)
        {
            JOptionPane.showMessageDialog (parent,
				    m_props.getProperty ("TitleRequired.txt"),
				    m_props.getProperty ("TitleReq.txt"),
                    JOptionPane.ERROR_MESSAGE);
        	return;
        }
        
        feedItem.setTitle(newTitle);
	    
	    try
	    {
	      // The item is updated in the feed named by feedDef's moniker, after its title was
	      // changed locally.
	      s.updateRssFeedItem (feedDef.getMoniker(), feedItem);
	    }
        catch(Exception e)
        {
          // restore the title if the server rejected the change
          feedItem.setTitle(oldTitle);
          EmailServerClientUtils.postExceptionDialog(parent, e);
          return;
        }
    }
    catch ( Exception e )
    {
    	EmailServerClientUtils.postExceptionDialog(parent, e);
    } 
  }
  
  public void updateRssFeedItem ( Component parent, BulkEmailServer s, RssFeedDefinition feed, RssItem feedItem)
  {
    try
    {
      RssItemProperties dlg;
      // Opens the properties dialog for the item within the given feed. Any saving is left to that
      // dialog.
      dlg = new RssItemProperties (EmailServerClientUtils.getParentFrame(parent), s, feed, feedItem);
      dlg.show();
    }
    catch ( Exception e )
    {
    	EmailServerClientUtils.postExceptionDialog(parent, e);
    }
  } 
   
}
