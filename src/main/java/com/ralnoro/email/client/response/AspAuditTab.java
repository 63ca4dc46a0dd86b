package com.ralnoro.email.client.response;

import com.ralnoro.email.rmi.BulkEmailServer;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Tab that hosts an AspAuditPanel.
 */
public class AspAuditTab extends JPanel
{
	private static final long serialVersionUID = 1;
	private AspAuditPanel auditPanel;
	private Vector historyRecords = null;
	private String moniker = "";
	private QueryWindow m_parent = null;
	private BulkEmailServer besIface = null;

	/**
	 * AspAuditTab constructor.
	 *
	 * @param m_parent = requesting QueryWindow.
	 * @param hrecords = historical records vector.
	 * @param moniker = broadcast moniker.
	 */
	public AspAuditTab(BulkEmailServer besIface, QueryWindow m_parent, Vector hrecords, String moniker)
	{
		this.m_parent = m_parent;
		historyRecords = hrecords;
		this.moniker = moniker;
		this.besIface = besIface;
		init();
	}

	/**
	 * Initialize GUI components.
	 */
	private void init()
	{
		auditPanel = new AspAuditPanel(besIface, m_parent, historyRecords, moniker);
		try
		{
			//Place our panels on the contentPane.
			setLayout(new BorderLayout());
			add(auditPanel, BorderLayout.CENTER);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void savePreferences()
	{
	}

	public void reinit()
	{
	}

	public PrintableQueryPanel getPrintablePanel()
	{
		return auditPanel;
	}

	public void closeConnection()
	{
		auditPanel.closeConnection();
	}

	public void refresh()
	{
		auditPanel.refresh();
	}

}
