/*
 * Holds the broadcasts shown in a seven-column Swing table and loads them from a BulkEmailServer.
 * Each refresh overload stores its arguments, empties the row list and starts a PopulateThread.
 * That thread waits until no other load of this model is running, then calls
 * populateTableModelImmediate. The load fetches default-group members, one group's members or all
 * broadcasts, keeps those whose type is enabled in the filter bit mask, and fires a data-changed
 * event. addBroadcast, updateBroadcast and removeBroadcast then edit the loaded rows in place,
 * matching broadcasts by moniker without regard to case.
 */
package com.ralnoro.email.client;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.asp.AspBroadcast;

import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class BroadcastModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private BulkEmailServer m_server;
	private Vector m_broadcasts = new Vector();
	/**
	 * Bit mask of enabled broadcast types; -1 has every bit set, so every flag tested during
	 * population is present until setFilter narrows it.
	 */
	private long m_filter = -1;
	/**
	 * Only mode 1 loads rows; any other value leaves the table empty after each population.
	 */
	private int m_mode = 1; 
	private Properties m_props = EmailServerClientUtils.getProperties();
	private BulkEmailBroadcastGroup m_group = null;
	private boolean defaultGroup = false;
		
	/**
	 * Read from the sem.debug system property; when true, each load prints how long it took.
	 */
	private static boolean m_debug = Boolean.getBoolean("sem.debug");

	public BroadcastModel(BulkEmailServer s) throws Exception {
		m_server = s;
		refresh(s, (BulkEmailBroadcastGroup)null);
	}
	
	public BroadcastModel(BulkEmailServer s, BulkEmailBroadcastGroup g) throws Exception {
		m_server = s;
		m_group = g;
		refresh(s, m_group);
	}

	public BroadcastModel(BulkEmailServer s, BulkEmailBroadcastGroup g, boolean join) throws Exception {
		m_server = s;
		m_group = g;
		// With join false no load starts, so the table stays empty until a refresh call; with join
		// true the constructor blocks until the first load has finished.
		if(join)
			refresh(s, m_group).join();
	}

	public BroadcastModel(BulkEmailServer s, int mode, BulkEmailBroadcastGroup g) throws Exception {
		m_server = s;
		m_mode = mode;
		refresh(s, g);
	}

	public BroadcastModel(BulkEmailServer s, int mode, boolean def_group) throws Exception {
		m_server = s;
		m_mode = mode;
		defaultGroup=def_group;
		refresh(s, defaultGroup);
	}
	
	public Thread refresh(BulkEmailServer s, int mode, boolean def_group) throws Exception {
		m_mode = mode;
		m_server = s;
		this.defaultGroup = def_group;
		// populateTableModelImmediate resets the rows again on its own thread; this earlier reset
		// only empties the list before that thread starts.
		resetTableModel();
		return populateTableModel(s, (BulkEmailBroadcastGroup)null, defaultGroup);
	}
	
	public Thread refresh(BulkEmailServer s, boolean def_group) throws Exception {
		m_server = s;
		this.defaultGroup = def_group;
		resetTableModel();
		return populateTableModel(s, (BulkEmailBroadcastGroup)null, defaultGroup);
	}
	

	public Thread refresh(BulkEmailServer s, BulkEmailBroadcastGroup g) throws Exception {
		m_server = s;
		m_group = g;
		resetTableModel();
		// Group refreshes always pass false for the default-group flag, so a non-null group lists
		// that group's members and a null one lists all broadcasts.
		return populateTableModel(s, m_group, false);
	}

	
	public Thread refresh(BulkEmailServer s, int mode, BulkEmailBroadcastGroup g) throws Exception {
		m_server = s;
		m_mode = mode;
		m_group = g;	
		resetTableModel();
		return populateTableModel(s, m_group, false);
	}

	
	public void resetTableModel() {
		m_broadcasts = new Vector();
	}

	/**
	 * Returns the started thread so a caller can join() it when the rows must be loaded before it
	 * continues, as the selector dialog does on a tree selection.
	 */
	public Thread populateTableModel(BulkEmailServer s, BulkEmailBroadcastGroup group, boolean def_group) {

		PopulateThread pt = new PopulateThread(s, group, def_group);
		pt.start();
		return pt;
	}

	public void populateTableModelImmediate(BulkEmailServer s, BulkEmailBroadcastGroup group, boolean def_group) throws Exception {
	
		long stime = System.currentTimeMillis();
		
		// Records the group being loaded in the shared client utilities before any server call,
		// even when the load later fails.
		EmailServerClientUtils.setLastGroup(group);
	
		resetTableModel();
		
		// With no server, or a mode other than 1, the list stays empty and only the change event
		// is fired.
		if(s!=null && m_mode==1) {
			try {
				Vector broadcasts = null;
				// The default-group flag wins over the group argument: getGroupMembers(null) is
				// used for it, then the given group's members, else every broadcast.
				if(def_group)
					 broadcasts = s.getGroupMembers(null);
				else if(group!=null)		
					broadcasts = s.getGroupMembers(group);
				else
					broadcasts = s.getEmailBroadcasts();
				
				if(broadcasts.size()>0) {
					for(int j=0; j<broadcasts.size(); j++) {
					 
						Object o = broadcasts.get(j);
						
						if(o instanceof BulkEmailBroadcast) {
							BulkEmailBroadcast b = (BulkEmailBroadcast)broadcasts.get(j);						
							boolean addIt = false;						
							// keep only the broadcast types enabled in the filter bit mask
							if(b.getType()==BulkEmailConstants.DYNAMIC &&((m_filter&BulkEmailConstants.EMAIL_FLAG)>0))
								addIt = true;
							// Static broadcasts share the email flag with dynamic ones; for
							// example, a filter holding only SMS_FLAG drops both of them and keeps
							// only SMS rows.
							if(b.getType()==BulkEmailConstants.STATIC &&((m_filter&BulkEmailConstants.EMAIL_FLAG)>0))
								addIt = true;
							if(b.getType()==BulkEmailConstants.MULTICHANNEL &&((m_filter&BulkEmailConstants.MULTICHANNEL_FLAG)>0))
								addIt = true;
							if(b.getType()==BulkEmailConstants.ASP &&((m_filter&BulkEmailConstants.ASP_FLAG)>0))
								addIt = true;
							if(b.getType()==BulkEmailConstants.SMS &&((m_filter&BulkEmailConstants.SMS_FLAG)>0))
								addIt = true;								
							 
							if(addIt) {
							
								BroadcastItem item = new BroadcastItem(b);
								
								m_broadcasts.add(item); 
							}
						}
					}
				}
				
			} catch(Exception e) {
				// Server failures propagate with the row list left empty and no change event
				// fired; PopulateThread catches and prints them.
				throw e;
			}
		} 
		
		// Runs on the calling thread, which for a refresh is the PopulateThread rather than the
		// Swing event thread.
		fireTableDataChanged();
		long etime = System.currentTimeMillis();
		
		if(m_debug) System.out.println("NOTE: Total group read took "+(etime-stime)+" milliseconds.");
	}
	 

	public int getColumnCount() {
		return 7;
	}

	public int getRowCount() {
		
		return m_broadcasts.size();
		
	}

	public String getColumnName(int col) {
		switch(col)	{
			case 0:
				return m_props.getProperty("Name.txt");					
			case 1:
				return m_props.getProperty("Channel.txt");					
			case 2:
				return m_props.getProperty("User.txt");
			case 3:
				return m_props.getProperty("Description.txt");
			case 4:
				return m_props.getProperty("Moniker.txt");
			case 5:
				return m_props.getProperty("Modified.txt");
			case 6:
				return m_props.getProperty("Group.txt");
		}
		return "";
	}

	public Object getValueAt(int row, int col) {

		try {
			BroadcastItem item = (BroadcastItem)m_broadcasts.get(row);
			
			// Reading any cell has a side effect: the first dynamic broadcast with a nonzero last
			// execution time read while no last broadcast is recorded becomes the shared last
			// broadcast.
			if(item.getBroadcast().getLastExecutionTime()!=0 && item.getBroadcast().getType()==BulkEmailConstants.DYNAMIC && EmailServerClientUtils.getLastBroadcast()==null) {
				EmailServerClientUtils.setLastBroadcast(item.getBroadcast());
			}
			
			
			switch(col) {
				case 0:
					// Column 0 returns the whole item, so the name renderer and the selector's
					// getSelectedBroadcast can reach the broadcast through it.
					return item;
				case 1:
					// The instanceof checks run in this order, so a broadcast matching more than
					// one class gets the first label; anything not multichannel, SMS, ASP or
					// dynamic is labelled static.
					if(item.getBroadcast() instanceof MultiChannelBroadcast) {				
						return m_props.getProperty("MultiChannel.txt");					
					} else if(item.getBroadcast() instanceof BulkEmailSMSBroadcast) {	 
						return m_props.getProperty("SMS.txt");
					} else if(item.getBroadcast() instanceof AspBroadcast) {
						AspBroadcast ab = (AspBroadcast)item.getBroadcast();
						if(ab.isWapDriver())
						  return m_props.getProperty("AspWap.txt");
					    else
						  return m_props.getProperty("Asp.txt");
					} else {
						if(item.getBroadcast() instanceof BulkEmailDynamicBroadcast) {				
							return  m_props.getProperty("Dynamic.txt");
						} else {
							return  m_props.getProperty("Static.txt");
						}
					}
				case 2:
					// The user running the broadcast is shown before the user holding its lock;
					// with neither, the cell is empty.
					if(item.getRunningUser()!=null)
						return item.getRunningUser();
					else {
						if(item.getBroadcast().getLockedUser()==null)
							return "";
						else
							return item.getBroadcast().getLockedUser();
					}
				case 3:
					return item.getBroadcast().getDesc();
				case 4:					
					return item.getBroadcast().getMoniker();
				case 5:		
					return item.getModifiedTime();
				case 6:
					return item.getBroadcast().getGroupPath();									
				
					
			}
		} catch(Exception e)	{
		
		}
		// A bad row index, or any exception while reading the broadcast, yields an empty string
		// instead of an error during painting.
		return "";
	}

	public boolean isCellEditable(int row, int col) {
		return false;
	}

	/**
	 * Empties the list without firing a change event, so a view keeps its old row count until the
	 * next event.
	 */
	public void clear() {
		resetTableModel();
	
	}

	public void addBroadcast(BulkEmailBroadcast b) {
	
		// re-get the broadcast
		try {
			// The server's copy replaces the passed object; if the lookup throws, the passed
			// object is added as given.
			b = m_server.getBroadcast(b.getMoniker());
		} catch(Exception e) {

		}
		
		BroadcastItem item = new BroadcastItem(b);
		
		m_broadcasts.add(item); 
		
		fireTableDataChanged();
	
	}

	public void removeBroadcast(BulkEmailBroadcast b)  {

		for(int i=0; i<m_broadcasts.size(); i++) {
			BroadcastItem item = (BroadcastItem)m_broadcasts.get(i);
		
			if(item.getBroadcast().getMoniker().equalsIgnoreCase(b.getMoniker())) {
				m_broadcasts.remove(item);
				// Stepping back revisits the index the next element shifted into, so every item
				// with a matching moniker is removed, not just the first.
				i--;
			} 
		}
		
		m_broadcasts.trimToSize();
	
		fireTableDataChanged();
	}

	public void updateBroadcast(BulkEmailBroadcast b) {
		
		// re-get the broadcast
		try {
			b = m_server.getBroadcast(b.getMoniker());
		} catch(Exception e) {

		}
				
		boolean found = false;
		for(int i=0; i<m_broadcasts.size();i++) {
			BroadcastItem item = (BroadcastItem)m_broadcasts.get(i);
			// Every item with a matching moniker gets the fresh broadcast; when none matches, a
			// new row is appended, so an update also acts as an add.
			if(item.getBroadcast().getMoniker().equalsIgnoreCase(b.getMoniker())) {
				found = true;
				item.setBroadcast(b);
			}
		}
		
		
		if(!found) {
			BroadcastItem item = new BroadcastItem(b);
			
			m_broadcasts.add(item); 
		
		}
		
		fireTableDataChanged();

	}

	/**
	 * Shared by all PopulateThreads of this model; m_locked marks that a load is in progress.
	 */
	Object lockObject = new Object();
	boolean m_locked = false;
	
	private class PopulateThread extends Thread {
		
		private BulkEmailServer t_server;
		private BulkEmailBroadcastGroup t_group;
		private boolean t_def_group;

		public PopulateThread(BulkEmailServer s, BulkEmailBroadcastGroup group, boolean def_group) {
			t_server = s;
			t_group = group;
			t_def_group = def_group;
		}

		public void run() {

			// Waits while another load holds the flag, then claims it, so loads of one model run
			// one at a time in no fixed order; the flag is cleared and waiters woken even when the
			// load fails, because its exception is caught first.
			synchronized(lockObject) {
				while(m_locked) {
					try {
						lockObject.wait();
					}  catch(Exception e) {}
				}

				m_locked = true;				
			}

			try {
				populateTableModelImmediate(t_server, t_group, t_def_group);				
			} catch(Exception e) {
				e.printStackTrace();
			}

			synchronized(lockObject) {
				m_locked = false;
				lockObject.notifyAll();				
			}
			
		}
		

	}

	/**
	 * Takes effect at the next population; rows already loaded are not filtered again.
	 */
	public void setFilter(long filter) {
		m_filter = filter;
		
		
	}
}
