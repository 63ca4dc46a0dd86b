package com.ralnoro.email.client;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerThread;

import java.sql.Timestamp;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * The ThreadsModel is the TableModel to drive the threads table.
 * This class queries the BulkEmailServer object to get a Vector
 * populated with BulkEmailServerThread objects - objects that
 * identify a single thread handling an email server broadcast.
 */
public class ThreadsModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;
	Vector m_threads = new Vector();
	private BulkEmailServer m_server = null;
	Properties m_props = EmailServerClientUtils.getProperties();

	/**
	 * The constructor stores the emailServer object used to
	 * populate the backing Vector for the threads table.
	 */
	public ThreadsModel(BulkEmailServer emailServer)
	{
		m_server = emailServer;
		new InitThread().start();
	}

	/**
	 * Replaces the table contents with the server's current threads
	 */
	public void reset(BulkEmailServer emailServer)
	{
		// Clearing first keeps rows from doubling when the server returns the same threads again.
		resetTableModel();
		populateTableModel(emailServer);
	}

	/**
	 * Prepares the threads table model for reuse.
	 */
	private void resetTableModel()
	{
		m_threads.clear();
	}

	/**
	 * Creates the vectors that represent the data.
	 */
	private void createVectors()
	{
		m_threads = new Vector();
	}

	/**
	 * Adds rows to the table from the server's thread list.
	 */
	private void populateTableModel(BulkEmailServer emailServer)
	{
		try
		{
			// A null server or a failed call is swallowed, which leaves the table empty after
			// reset.
			Vector threads = emailServer.getThreadList();
			if (threads.size()>0)
			{
				for (int j=0;j<threads.size();j++)
				{
					// An element of another type ends the copy at that point, keeping the rows
					// added before it.
					BulkEmailServerThread thread = (BulkEmailServerThread)threads.get(j);
					m_threads.add(thread);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Adds a thread to the table.
	 */
	public void addThread(BulkEmailServerThread thread)
	{
		try
		{
			// Null threads are ignored. Duplicates are not checked, so the same thread can be
			// added twice.
			if (thread!=null)
			{
				if (m_threads==null)
				{
					createVectors();
				}
				m_threads.add(thread);
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
		}
	}

	/**
	 * Removes the first thread with the same id and host from the table.
	 */
	public void removeThread(BulkEmailServerThread thread)
	{
		try
		{
			// Rows match by id plus host rather than by reference, so a copy received from the
			// server still removes the local row. A null argument, or a row with a null id before
			// the match, ends the search without removing anything.
			String matchHost = thread.getHost();
			String matchId = thread.getId();
			for (int i=0;i<m_threads.size();i++)
			{
				BulkEmailServerThread t = (BulkEmailServerThread)m_threads.get(i);
				if (t.getId().equals(matchId) && t.getHost().equals(matchHost))
				{
					m_threads.remove(i);
					return;
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The number of columns shown in the threads table
	 */
	public int getColumnCount()
	{
		return 5;
	}

	/**
	 * The number of rows of threads
	 */
	public int getRowCount()
	{
		return m_threads.size();
	}

	/**
	 * Gets the column name for column index 'col'
	 */
	public String getColumnName(int col)
	{
		switch (col)
		{
            case 0: return m_props.getProperty("Id.txt");
            case 1: return m_props.getProperty("Host.txt");
            case 2: return m_props.getProperty("StartTimeHeader.txt");
            case 3: return m_props.getProperty("Controller.txt");
            case 4: return m_props.getProperty("Desc.txt");
            default: return "WTF";
		}
	}

	/**
	 * Gets the value for row/column 'col' and displays it in
	 * the threads table.
	 */
	public Object getValueAt(int row, int col)
	{
		try
		{
			BulkEmailServerThread t = (BulkEmailServerThread)m_threads.get(row);
			switch (col)
			{
				case 0:
				{
					return t.getId();
				}
				case 1:
				{
					return t.getHost();
				}
				case 2:
				{
					long tvalue = t.getStartTime();
					// The start time is in milliseconds since the epoch, shown in Timestamp's
					// yyyy-mm-dd hh:mm:ss.fffffffff form in the local zone.
					Timestamp ts = new Timestamp(tvalue);
					return ts.toString();
				}
				case 3:
				{
					return t.getController();
				}
				case 4:
				{
					return t.getDesc();
				}
				default:
				{
					return "";
				}
			}
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Cells in the thread table are not editable
	 */
	public boolean isCellEditable(int row, int col)
	{
		return false;
	}

	/**
	 * Clears the internal vector containing the data
	 * backing the table
	 */
	public void clear()
	{
		m_threads.clear();
	}

	/**
	 * A thread for performing the work to populate the table model.
	 * This adds a bit of asynchronous appeal so that the swing UI
	 * doesn't lock up during refreshes.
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
				reset(m_server);
				// Listeners are notified once, after the whole reset.
				fireTableDataChanged();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
