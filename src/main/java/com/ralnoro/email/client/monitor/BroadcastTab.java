/*
 * Holds the broadcast tab's content, which is either an explorer view or a flat list view, and
 * lets the monitor switch between them. Each view is created the first time it is shown and is
 * kept afterwards. Actions and availability queries go only to the visible view. Refresh, clear,
 * select-all and broadcast add, remove and update notices go to every view created so far, so a
 * hidden view stays current.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The broadcast tab.
 */
public class BroadcastTab extends JPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Both views start null and are created on first use; after a switch the hidden one is kept,
     * not discarded.
     */
    BroadcastExplorerView explorerview = null;
    BroadcastListview listview = null;
    /**
     * Selects the view that receives action calls; it is set only through setExplorerView.
     */
    private boolean explorerView = true;
    private JTabbedPane m_tabber = null;
	private BulkEmailMonitor m_emailMonitor = null;

    public BroadcastTab(JTabbedPane tabber, BulkEmailMonitor emailMonitor)
    {
	this(tabber,emailMonitor,true);
    }

    public BroadcastTab(JTabbedPane tabber, BulkEmailMonitor emailMonitor, boolean expView)
    {
		m_tabber = tabber;
		m_emailMonitor = emailMonitor;
		setLayout( new BorderLayout());
		setExplorerView(expView);
    }
    
    /**
     * Removes the current child, creates the chosen view if it does not exist yet, adds it and
     * calls updateUI to redraw. After this call the chosen view is never null, which the action
     * methods rely on.
     */
    public void setExplorerView(boolean explorerView)
    {
		this.explorerView = explorerView;
		removeAll();
		if (explorerView)
		{
			if(explorerview==null)
			{
				explorerview = new BroadcastExplorerView(m_tabber,m_emailMonitor);
			}
			add(explorerview);
		}
		else
		{
			if(listview==null)
			{
				listview = new BroadcastListview(m_tabber,m_emailMonitor);
			}
			add(listview);
		}
		updateUI();
    }
    
    /**
     * Applies to every view created so far, visible or not.
     */
    public void selectAll()
    {
    	if(listview!=null)
    	{
    		listview.selectAll();
    	}
    	if(explorerview!=null)
    	{
    		explorerview.selectAll();
    	}
    }
    
    /**
     * The broadcast argument is ignored; each existing view reloads completely.
     */
    public void refresh(BulkEmailBroadcast b)
    {
        if(listview!=null)
        {
            listview.refresh();
        }
        if(explorerview!=null)
        {
            explorerview.refresh();
        }
    }
    
    /**
     * The group argument is ignored in the same way.
     */
    public void refreshGroups(BulkEmailBroadcastGroup g)
    {
        if(listview!=null)
        {
            listview.refresh();
        }
        if(explorerview!=null)
        {
            explorerview.refresh();
        }
    }
    
	/**
	 * Process a delete in the current view.
	 */
	public void processDelete()
	{
		// Action methods like this one call only the visible view, which setExplorerView has
		// always created.
		if(!explorerView)
			listview.processDelete();
		else
			explorerview.processDelete();
	}
	
	/**
	 * Process a rename in the current view.
	 */
	public void processRename()
	{
		if(!explorerView)
			listview.processRename();
		else
			explorerview.processRename();
	}	
	
	public void executeBroadcast()
	{
		if(!explorerView)
			listview.executeBroadcast();
		else
			explorerview.executeBroadcast();
	}
	
	public void previewBroadcast()
	{
		if(!explorerView)
			listview.previewBroadcast();
		else
			explorerview.previewBroadcast();
	}
	
	public void duplicateBroadcast()
	{
		if(!explorerView)
			listview.duplicateBroadcast();
		else
			explorerview.duplicateBroadcast();
	}
	
	public void replicateBroadcast()
	{
		if(!explorerView)
			listview.replicateBroadcast();
		else
			explorerview.replicateBroadcast();
	}
	
	public void editBroadcastContent()
	{
		if(!explorerView)
			listview.editBroadcastContent();
		else
			explorerview.editBroadcastContent();
	}
	
	public void editBroadcastHTML()
	{
		if(!explorerView)
			listview.editBroadcastHTML();
		else
			explorerview.editBroadcastHTML();
	}
	
	public void editBroadcastText()
	{
		if(!explorerView)
			listview.editBroadcastText();
		else
			explorerview.editBroadcastText();
	}
	
	public void changeResponseTable()
	{
		if(!explorerView)
			listview.changeResponseTable();
		else
			explorerview.changeResponseTable();
	}
	
	public void showBroadcastProperties()
	{
		if(!explorerView)
			listview.showBroadcastProperties();
		else
			explorerview.showBroadcastProperties();
	}
    
    public boolean deleteAvailable()
    {
		if(!explorerView)
		{
			return listview.deleteAvailable();
		}
		else
		{
			return explorerview.deleteAvailable();
		}
    }
    
    public boolean renameAvailable()
    {
		if(!explorerView)
		{
			return listview.renameAvailable();
		}
		else
		{
			return explorerview.renameAvailable();
		}
    }
    
    public boolean listHasSelection()
    {
		if(!explorerView)
		{
			return listview.listHasSelection();
		}
		else
		{
			// The explorer view's method is named listHasSelections, not listHasSelection.
			return explorerview.listHasSelections();
		}
    }

    public boolean listHasDynamicSelection()
    {
		if(!explorerView)
		{
			return listview.listHasDynamicSelection();
		}
		else
		{
			return explorerview.listHasDynamicSelection();
		}
    }
    
    /**
     * New groups are offered only while the explorer view is shown.
     */
    public boolean newGroupAvailable()
    {
    	return explorerView;
    }
    
    public void clear()
    {
    	if(listview!=null)
    	{
    		listview.clear();
    	}
    	if(explorerview!=null)
    	{
    		explorerview.clear();
    	}
    }
    
    /**
     * Goes to the explorer view whenever it exists, even if the list view is the one being shown.
     */
    public void newGroup()
    {
    	if(explorerview!=null)
    	{
    		explorerview.newGroup();
    	}
    }
    
    /**
     * Returns the explorer view's group if that view was ever created, even in list mode;
     * otherwise null.
     */
    public BulkEmailBroadcastGroup getCurrentGroup()
    {
		if(explorerview!=null)
			return explorerview.getCurrentGroup();
		else
	    	return null;
    }
    
    public boolean inExplorerView()
    {
    	return explorerView;
    }
    
    /**
     * The list view receives only the broadcast, while the explorer view also gets the group path.
     */
    public void addBroadcast(String groupPath,BulkEmailBroadcast b)
    {
    	if(listview!=null)
    	{
    		listview.addBroadcast(b);
    	}
    	if(explorerview!=null)
    	{
    		explorerview.addBroadcast(groupPath,b);
    	}
    }
    
    public void removeBroadcast(String groupPath,BulkEmailBroadcast b)
    {
    	if(listview!=null)
    	{
    		listview.removeBroadcast(b);
    	}
    	if(explorerview!=null)
    	{
    		explorerview.removeBroadcast(groupPath,b);
    	}
    }
    
    public void updateBroadcast(String path, BulkEmailBroadcast b)
    {
    	if(listview!=null)
    	{
    		listview.updateBroadcast(b);
    	}
    	if(explorerview!=null)
    	{
    		explorerview.updateBroadcast(path,b);
    	}
    }
	
	public void summarizeBroadcast()
	{
		if(!explorerView)
			listview.summarizeBroadcast();
		else
			explorerview.summarizeBroadcast();
	}
	
	public void queryBroadcast()
	{
		if(!explorerView)
			listview.queryBroadcast();
		else
			explorerview.queryBroadcast();
	}
	
	public boolean dynamicBroadcastsSelected()
	{
		// The visible view answers.
		if(!explorerView && listview!=null)
		{
			return listview.dynamicBroadcastsSelected();
		}
		else if(explorerview!=null)
		{
			return explorerview.dynamicBroadcastsSelected();
		}
		return false;
	}
	
	public BroadcastExplorerView getBroadcastExplorerView()
	{
		return explorerview;
	}
	 
}
