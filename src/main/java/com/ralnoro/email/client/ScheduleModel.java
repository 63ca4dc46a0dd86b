package com.ralnoro.email.client;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ScheduleManager;
import com.ralnoro.email.rmi.ScheduledBroadcast;

import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * The table model for the schedule panel.  The model retrieves the list of
 * broadcasts from the server and displays them in the JTable object.  It
 * can also refresh itself synchronously or asynchronously.
 */
public class ScheduleModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;
	private BulkEmailServer m_server = null;
	/**
	 * This Vector is filled in place and never replaced.
	 */
	private Vector m_items = new Vector();
	private Properties m_props = EmailServerClientUtils.getProperties();

	/**
	 * Constructor takes a server object to populate itself from.
	 */
	public ScheduleModel(BulkEmailServer emailServer)
	{
		m_server = emailServer;
		InitThread initThread = new InitThread();
		initThread.start();
	}

	/**
	 * Refresh the schedule table using the passed server object.
	 */
	public void refresh(BulkEmailServer emailServer)
	{
		m_server = emailServer;
		resetTableModel();
		if (m_items!=null)
		{
			m_items.clear();
		}
		populateTableModel(emailServer);
	}

	/**
	 * Clear the backing vector to prepare for repopulation.
	 */
	public void resetTableModel()
	{
		m_items.clear();
	}

	/**
	 * m_locked marks a population in progress; it is read and set while holding m_lock_object,
	 * which is also used to wait for and signal the end of that population.
	 */
	private boolean m_locked = false;
	private Object m_lock_object = new Object();

	/**
	 * Populate the vector used to drive the table.  If another population
	 * is already in progress, waits for it to finish instead.
	 */
	public void populateTableModel(BulkEmailServer emailServer)
	{
		// A caller arriving during a population does not fetch again. It waits until the running
		// population notifies, then returns with that result.
		boolean running;
		synchronized (m_lock_object)
		{
			running = m_locked;
			m_locked = true;
		}
		if (running)
		{
			synchronized (m_lock_object)
			{
				try
				{
					while (m_locked)
						m_lock_object.wait();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			if (emailServer!=null)
			{
				try
				{
					ScheduleManager manager = emailServer.getScheduleManager();
					Vector list = manager.getScheduledBroadcasts();
					// Each entry is handled separately, so a bad one is skipped without losing the
					// rest. Its stack trace prints only when the system property sem.debug is
					// "true".
					for (int i=0;i<list.size();i++)
					{
						try
						{
							ScheduledBroadcast sb = (ScheduledBroadcast)list.get(i);
							BulkEmailBroadcast b = null;
							try
							{
								// A failed broadcast lookup leaves b null. The item is still
								// added, and its getName returns "".
								b = emailServer.getBroadcast(sb.getMoniker());
							}
							catch (Exception e1)
							{
							}
							ScheduledItem item = new ScheduledItem(sb,b);
							m_items.add(item);
						}
						catch (Exception e)
						{
							if (Boolean.getBoolean("sem.debug"))
							{
								e.printStackTrace();
							}
						}
					}
				}
				catch (Exception e)
				{
					
				}
			}
			// Listeners are notified even when the server is null or the fetch failed, and before
			// any waiters are released.
			fireTableDataChanged();
			synchronized (m_lock_object)
			{
				m_locked = false;
				m_lock_object.notifyAll();
			}
		}
	}

	/**
	 * Return the count of columns.
	 */
	public int getColumnCount()
	{
		return 5;
	}

	/**
	 * Return the number of rows in the table.
	 */
	public int getRowCount()
	{
		return m_items.size();
	}

	/**
	 * Return the heading for the specified column.
	 */
	public String getColumnName(int col)
	{
		switch (col)
		{
            case 0: return m_props.getProperty("Description.txt");
            case 1: return m_props.getProperty("StartTimeHeader.txt");
            case 2: return m_props.getProperty("Recurrence.txt");
            case 3: return m_props.getProperty("Owner.txt");
            case 4: return m_props.getProperty("TableNoColon.txt");
            default: return "";
		}
	}

	/**
	 * Get the value in the given row/col, to display in the JTable.
	 */
	public Object getValueAt(int row, int col)
	{
		try
		{
			ScheduledItem item = (ScheduledItem)m_items.get(row);
			switch (col)
			{
                case 0: return item;
                case 1: return item.m_start;
                case 2: return item.m_type;
                case 3: return item.m_owner;
                case 4:
                {
                    // Example: table "ORDERS" with provider URI "jdbc:x" shows "ORDERS@jdbc:x".
                    // Any exception, such as a null provider, shows an empty cell.
                    return item.getScheduledBroadcast().getTable() + "@" + item.getScheduledBroadcast().getProvider().getURI();
                }
                default: return "";
			}
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * None of the cells are editable for this table.
	 */
	public boolean isCellEditable(int row, int col)
	{
		return false;
	}

	/**
	 * Clear the data from the table model (empty the table).
	 */
	public void clear()
	{
		try
		{
			m_items.clear();
			fireTableDataChanged();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * A thread for performing the work of populating the model.
	 */
	private class InitThread extends Thread
	{

		/**
		 * Runs the thread
		 */
		public void run()
		{
			try
			{
				refresh(m_server);
				// populateTableModel has already fired a change, so listeners are notified a
				// second time here.
				fireTableDataChanged();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
}
