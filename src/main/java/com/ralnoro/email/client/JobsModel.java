package com.ralnoro.email.client;

import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerState;

import java.sql.Timestamp;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * The AbstractTableModel extension that backs the jobs table.
 * The model retrieves the list of jobs from the server, and
 * presents it for display in the JTable object. It can also refresh
 * itself synchronously or asynchronously.
 */
public class JobsModel extends AbstractTableModel
{
	/**
	 * m_jobs is replaced by a new Vector on every successful status fetch, so a list returned
	 * earlier by getJobs may no longer be the one backing the table.
	 */
	private static final long serialVersionUID = 1L;
	private BulkEmailServer m_server = null;
	private Vector m_jobs = new Vector();
	private Properties m_props = EmailServerClientUtils.getProperties();

	/**
	 * Constructor takes the server object, and sets the table model up
	 */
	public JobsModel(BulkEmailServer emailServer)
	{
		m_server = emailServer;
		// The first load runs off the constructing thread, so the table shows zero rows until it
		// finishes.
		InitThread initThread = new InitThread();
		initThread.start();
	}

	/**
	 * Refresh the model using the passed server object
	 */
	public void refresh(BulkEmailServer emailServer)
	{
		m_server = emailServer;
		resetTableModel();
		if (m_jobs!=null)
		{
			m_jobs.clear();
		}
		populateTableModel(emailServer);
	}

	/**
	 * Prepares the model to be populated
	 */
	public void resetTableModel()
	{
		m_jobs.clear();
	}

	/**
	 * Gets the server status object and uses it to populate the internal
	 * vector used to drive the table. The method starts by examining both
	 * the job queue and the current jobs list. If either of them has
	 * entries, the code creates an internal vector by adding the
	 * current jobs first, followed by the entries in the job queue.
	 * The job queue typically contains entries that are waiting for
	 * the BulkEmailServer to get around to them. The current jobs are
	 * those in progress.
	 */
	public void populateTableModel(BulkEmailServer emailServer)
	{
		if (emailServer!=null)
		{
			try
			{
				BulkEmailServerState status = emailServer.getServerStatus();
				Vector jobs = status.getJobQueue();
				// A new Vector is assigned before the copy loops, so a server with no jobs leaves
				// the table empty rather than keeping old rows.
				m_jobs = new Vector();
				Vector cjobs = status.getCurrentJobs();
				if (jobs.size()>0 || cjobs.size()>0)
				{
					// Current jobs come first, then queued jobs. A row index passed to getJob
					// follows this order.
					for (int j=0;j<cjobs.size();j++)
					{
						BulkEmailJob b = (BulkEmailJob)cjobs.get(j);
						m_jobs.add(b);
					}
					for (int j=0;j<jobs.size();j++)
					{
						BulkEmailJob b = (BulkEmailJob)jobs.get(j);
						m_jobs.add(b);
					}
				}
			}
			catch (Exception e)
			{
				// A failed fetch is only printed. After refresh this leaves the table empty.
				System.out.println(e);
			}
		}
	}

	/**
	 * There are 5 columns of information in the table.
	 */
	public int getColumnCount()
	{
		return 5;
	}

	/**
	 * The number of rows is determined by how many jobs were returned
	 * by the server.
	 */
	public int getRowCount()
	{
		return m_jobs.size();
	}

	/**
	 * Returns the job at the specified index
	 */
	public BulkEmailJob getJob(int index)
	{
		if (m_jobs!=null)
		{
			return (BulkEmailJob)m_jobs.get(index);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns the header titles for the five table columns.
	 */
	public String getColumnName(int col)
	{
		switch (col)
		{
			case 0:
			return m_props.getProperty("Name.txt");
			case 1:
			return m_props.getProperty("Status.txt");
			case 2:
			return m_props.getProperty("Time.txt");
			case 3:
			return m_props.getProperty("Moniker.txt");
			case 4:
			return m_props.getProperty("UserColumn.txt");
			default:
			return "";
		}
	}

	/**
	 * Gets the value to be displayed in the row/column position
	 * denoted by the input parameters.
	 */
	public Object getValueAt(int row, int col)
	{
		try
		{
			BulkEmailJob job = (BulkEmailJob)m_jobs.get(row);
			switch (col)
			{
				case 0:
				{
					return job.getBroadcast().getName();
				}
				case 1:
				{
					return job.getStatusString();
				}
				case 2:
				{
					long tvalue = job.getQueuedTime();
					// A job with no queued time (zero or negative) shows its start time instead.
					if (tvalue<=0)
					{
						tvalue = job.getStartTime();
					}
					Timestamp ts = new Timestamp(tvalue);
					return ts.toString();
				}
				case 3:
				{
					return job.getBroadcast().getMoniker();
				}
				case 4:
				{
					return job.getUserId();
				}
				default:
				{
					return "";
				}
			}
		}
		catch (Exception e)
		{
			// Any failure shows an empty cell instead of throwing into the table, including a row
			// index past the end after a refresh.
			return "";
		}
	}

	/**
	 * No cells are editable.
	 */
	public boolean isCellEditable(int row, int col)
	{
		return false;
	}

	/**
	 * Clears the table model data.
	 */
	public void clear()
	{
		try
		{
			m_jobs.clear();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Get the list of jobs in a Vector object.
	 */
	public Vector getJobs()
	{
		return m_jobs;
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
				refresh(m_server);
				// Listeners are notified once, after the whole list has been rebuilt.
				fireTableDataChanged();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
