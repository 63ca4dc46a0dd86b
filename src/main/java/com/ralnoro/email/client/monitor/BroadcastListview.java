/*
 * Lists broadcasts fetched from the server in a sortable flat table inside the monitor's tabbed
 * pane, and carries out menu actions on the selected rows. The constructor loads a BroadcastModel,
 * wraps it in a TableSorter, sizes the columns and attaches a BroadcastPopup. Most broadcast
 * actions are passed straight to that popup. Deletion is done here, with confirmation, lock and
 * RSS feed item checks. Tab and selection changes make the monitor recompute its menu states, and
 * refresh and clear update the status line's broadcast count.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.BroadcastCellRenderer;
import com.ralnoro.email.client.BroadcastItem;
import com.ralnoro.email.client.BroadcastModel;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.TableSorter;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssItem;

import java.awt.BorderLayout;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

/**
 * The broadcast list view.
 */
public class BroadcastListview extends JPanel implements ChangeListener, ListSelectionListener
{
    private static final long serialVersionUID = 1L;
    /**
     * The table is built on the TableSorter, so table.getModel() returns the sorter rather than
     * the BroadcastModel.
     */
    JTable table;
    JScrollPane scrollPane;
    BroadcastModel model;
    BulkEmailMonitor monitor;
    JTabbedPane m_tabber=null;
    /**
     * Localized strings are read when the view is created, and used for dialog buttons and to
     * recognize the dynamic type label.
     */
    Properties m_props = EmailServerClientUtils.getProperties();
    /**
     * Created at the end of the constructor; most action methods below delegate to it, so they
     * rely on construction having finished.
     */
    BroadcastPopup popup = null;

    public BroadcastListview(JTabbedPane tabber, BulkEmailMonitor emailMonitor)
    {
        monitor = emailMonitor;
        m_tabber = tabber;
        try
        {
            // The model exists before the first load, so if the load cannot start the error is
            // shown in a dialog and construction carries on with an empty table.
            model = new BroadcastModel(emailMonitor.getServerInterface(),(BulkEmailBroadcastGroup)null,false);
            model.refresh(emailMonitor.getServerInterface(),emailMonitor.getServerConfig().getServerMode(),null);
        }
        catch (Exception e)
        {
            EmailServerClientUtils.postExceptionDialog(this,e);
        }
        TableSorter sorter = new TableSorter(model);
        table = new JTable(sorter); 
        // Giving the sorter the table header lets it respond to clicks on the column headers.
        sorter.setTableHeader(table.getTableHeader());
        scrollPane = new JScrollPane(table);
        setLayout( new BorderLayout());
        add(scrollPane);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		// With auto-resize off, the preferred widths below are kept, and the horizontal scroll bar
		// appears once the total width exceeds the viewport.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		TableColumn column = null;
        // Widths by column position: 0 gets 200, 1 gets 75, 2 and 5 get 150, 3 and 4 get 250; any
        // further column keeps its default width.
        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++)
        {
            column = table.getColumnModel().getColumn(i);
            switch (i)
            {
                case 0:
                    column.setPreferredWidth(200);
                    break;
                case 1:
                	column.setPreferredWidth(75);
                    break;
                case 2:
                case 5:
                	column.setPreferredWidth(150);
                    break;  
                case 3:
                case 4:
                	column.setPreferredWidth(250);
                    break;            
            }
        }
        // The popup listens on both the table and the scroll pane, so clicks in the empty area
        // below the last row also reach it.
        popup = new BroadcastPopup(table,monitor);
        table.addMouseListener(popup);
        // Only column 0, which holds the BroadcastItem objects, gets the custom renderer.
        table.getColumnModel().getColumn(0).setCellRenderer(new BroadcastCellRenderer(emailMonitor));      
        scrollPane.addMouseListener(popup);
        // Listening on the tab model means that switching tabs re-runs stateChanged and recomputes
        // menu states.
        m_tabber.getModel().addChangeListener(this);
		table.getSelectionModel().addListSelectionListener(this);
    }

    /**
     * Reloads the rows from the server, tells the table its data changed and shows the new row
     * count; any failure goes to an exception dialog and leaves the table as it was.
     */
    public void refresh()
    {
        try
        {
        	model.refresh(monitor.getServerInterface(),monitor.getServerConfig().getServerMode(),null);
        	table.revalidate();
        	// Firing after the reload makes the sorter and the table rebuild their rows from the
        	// new model contents.
        	model.fireTableDataChanged();
			table.tableChanged(new TableModelEvent(model));
			// With 12 rows, for example, "12" is inserted into the Monitor.BroadcastCount.txt
			// message.
			String m = EmailServerClientUtils.formatMessage("Monitor.BroadcastCount.txt",Integer.toString(model.getRowCount()));
			monitor.getStatusLine().setText(m);
        }
        catch (Exception e)
        {
            EmailServerClientUtils.postExceptionDialog(this,e);
        }
        
    }
    
    /**
     * Empties the model locally without contacting the server, so the status line then reports a
     * count of 0.
     */
    public void clear()
    {
    	model.clear();
    	table.revalidate();
    	model.fireTableDataChanged();
		table.tableChanged(new TableModelEvent(model));
		String m = EmailServerClientUtils.formatMessage("Monitor.BroadcastCount.txt",Integer.toString(model.getRowCount()));
		monitor.getStatusLine().setText(m);
    }
	
	/**
	 * A selection change reuses the tab-change handler, so the menu states follow both the current
	 * tab and the selected rows.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		stateChanged(null);
	}
	
	public void stateChanged(ChangeEvent e) 
    {
		// The select_all item is enabled only while the tab at index 1 is selected; which tab
		// holds this view is not checked.
		if(m_tabber.getModel().getSelectedIndex()==1)
		{
			monitor.getXMLMenuBar().setItemsState("select_all",true);
		}
		else
		{
			monitor.getXMLMenuBar().setItemsState("select_all",false);
		}
        monitor.setDeleteMenuItemState();
        monitor.setRenameMenuItemState();
        monitor.setBroadcastItemsState();
    }
    
    public void selectAll()
    {
    	table.selectAll();
    }
    
    public boolean renameAvailable()
    {
    	return listHasSelection();
    }
    
    public boolean deleteAvailable()
    {
    	return listHasSelection();
    }
    
    /**
     * True when at least one row is selected; false before the table exists.
     */
    public boolean listHasSelection()
    {
    	if(table!=null)
    	{
    		if(table.getSelectedRow()==-1)
    			return false;
    		else
    			return true;
    	}
    	else
    		return false;
    }
    
    /**
     * Checks the type text in column 1 of each selected row against the localized Dynamic.txt
     * label and returns true at the first match; with no rows selected it returns false.
     */
    public boolean listHasDynamicSelection()
    {
    	if(table!=null)
    	{
			int rows[] = table.getSelectedRows();
    		for(int i=0;i<rows.length;i++)
    		{
    			String broadcastType = (String)table.getModel().getValueAt(rows[i],1);
    			if(broadcastType.equals(m_props.getProperty("Dynamic.txt")))
    				return true;
    		}
    	}
    	return false;
    }
    
    public void processRename()
    {
    	popup.renameBroadcast();
    }
    
	/**
	 * Asks once for confirmation, then deletes each selected broadcast on the server, first
	 * checking its lock and, for multichannel broadcasts, any dependent RSS feed items.
	 */
	public void processDelete()
	{
		int selected_row = -1;
		int selected_rows[] = new int[0];
		if(table!=null)
		{
			selected_row = table.getSelectedRow();
			selected_rows = table.getSelectedRows();
		}
		// With no row selected, nothing happens and no dialog is shown.
		if (selected_row == -1) return;
		Object[] options = new Object[2];
		options[0] = new String(m_props.getProperty("Yes.txt"));
		options[1] = new String(m_props.getProperty("No.txt"));
		// In this first dialog the default button is No (options[1]).
		int n = JOptionPane.showOptionDialog(monitor,m_props.getProperty("DeleteIt.txt"),
		m_props.getProperty("DeleteBroadcast.txt"),JOptionPane.YES_NO_OPTION,
		JOptionPane.QUESTION_MESSAGE,null,options,options[1]);
		// OK_OPTION has the same value as YES_OPTION (0), so choosing the first option, Yes,
		// proceeds.
		if(n==JOptionPane.OK_OPTION)
		{
			// Rows are processed from last to first. If one row throws, the exception is shown and
			// the loop continues with the next row.
			for(int j=selected_rows.length-1;j>=0;j--)
			{
				BroadcastItem item = (BroadcastItem)table.getModel().getValueAt(selected_rows[j],0);
				try
				{
					BulkEmailBroadcast b = item.getBroadcast();
					// The lock dialog's result decides the outcome: 0 deletes this broadcast, 2
					// stops every remaining deletion, and any other value skips only this
					// broadcast.
					int opcode = EmailServerClientUtils.lockBreakDialog(monitor,b);
					switch(opcode)
					{
						case 0:
						{
							// type 9 broadcasts may have dependent RSS feed items
							if(b.getType()==BulkEmailConstants.MULTICHANNEL)
							{
								Vector affectedFeedItems = monitor.getServerInterface().getDeleteAffectedFeedItems(b.getMoniker());
								if(affectedFeedItems!=null && affectedFeedItems.size()>0)
								{
									options[0] = new String(m_props.getProperty("Yes.txt"));
									options[1] = new String(m_props.getProperty("No.txt"));
									// Builds one FIList.txt entry per affected item from the
									// item's title and the title of the feed definition it belongs
									// to.
									String feeds="";
									for(int k=0;k<affectedFeedItems.size();k++)
									{
										RssItem fi = (RssItem)affectedFeedItems.get(k);
										RssFeedDefinition rfd = monitor.getServerInterface().getRssFeedDefinition(fi.getFeedMoniker());
										feeds+=EmailServerClientUtils.formatMessage("FIList.txt",fi.getTitle(),rfd.getTitle());
									}
									// Unlike the first dialog, this warning defaults to Yes
									// (options[0]).
									n = JOptionPane.showOptionDialog(monitor,
											EmailServerClientUtils.formatMessage("FIDelWarn.txt",feeds),
											m_props.getProperty("DeleteBroadcast.txt"),
											JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,
											null,options,options[0]);
									// Declining stops the whole delete, including rows not yet
									// processed. Accepting deletes the feed items before the
									// broadcast itself.
									if(n!=JOptionPane.OK_OPTION)									
										return;
									else
										monitor.getServerInterface().deleteFeedItems(affectedFeedItems);
						    	} 	
							}
					    	monitor.getServerInterface().removeEmailBroadcast(b.getMoniker());
					    	break;
						}
						case 2:
							return;
					}
				}
				catch (Exception exception)
				{
					EmailServerClientUtils.postExceptionDialog(monitor,exception);
				}
			}
		}
	}
	
	/**
	 * These action methods pass the call to the popup, which works on the same table selection.
	 */
	public void executeBroadcast()
	{
		popup.executeBroadcast();
	}
	
	public void previewBroadcast()
	{
		popup.previewBroadcast();
	}
	
	public void duplicateBroadcast()
	{
		popup.duplicateBroadcast();
	}
	
	public void replicateBroadcast()
	{
		popup.replicateBroadcast();
	}
	
	public void editBroadcastContent()
	{
		popup.editBroadcastContent();
	}
	
	public void changeResponseTable()
	{
		popup.changeResponseTable();
	}
	
	public void showBroadcastProperties()
	{
		popup.showBroadcastProperties();
	}
	
	/**
	 * The add, remove and update notices ignore the broadcast argument and reload the whole list
	 * from the server.
	 */
	public void addBroadcast(BulkEmailBroadcast b)
	{
		refresh();
	}
	
	public void removeBroadcast(BulkEmailBroadcast b)
	{
		refresh();
	}
	
	public void updateBroadcast(BulkEmailBroadcast b)
	{
		refresh();
	}
	
	public void summarizeBroadcast()
	{
		popup.summarizeBroadcast();
	}
	
	public void queryBroadcast()
	{
		popup.queryBroadcast();
	}
	
	public boolean dynamicBroadcastsSelected()
	{
		return popup.dynamicBroadcastsSelected();
	}
	
	public void editBroadcastHTML()
	{
		popup.editBroadcastHTML();
	}
	
	public void editBroadcastText()
	{
		popup.editBroadcastText();
	}
}
