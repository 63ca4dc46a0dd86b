package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.asp.AspBroadcast;

import java.util.Properties;
import java.util.Vector;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class represents the tab view within the broadcast properties dialog box. Which tabs
 * appear depends on the kind of broadcast: every broadcast has the general, summary, history,
 * audit and log tabs; dynamic ones (other than ASP) add the data source, header and tracking tabs;
 * e-mail ones the content and web tabs; mobile ones (SMS and multichannel) the WAP tab; ASP ones
 * the data source and parameters tabs.
 */
public class PropertiesTabber
    extends JTabbedPane
    implements ChangeListener
{
	private static final long serialVersionUID = 1L;

	BulkEmailServer server;
	BulkEmailBroadcast broadcast;
	String moniker;

	GeneralTab gtab = null;
	ContentTab ctab = null;
	DataSourceTab dtab = null;
	HeaderTab htab = null;
	AspParmsTab atab = null;
	WapPanel wtab = null;
	WebTab webtab = null;
	TrackingTab ttab = null;
	SummaryTab stab = null;
	HistoryRecordTab hrtab = null;
	AuditTab audtab = null;
	LogTab ltab = null;

	Properties m_props = null;

	public PropertiesTabber(BulkEmailMonitor emailMonitor, String moniker)
	{
		this(emailMonitor.getServerInterface(), moniker);
	}

	public PropertiesTabber(BulkEmailServer s, String moniker)
	{
		this.server = s;
		this.moniker = moniker;
		m_props = EmailServerClientUtils.getProperties();
		initTabber();
	}

	private void initTabber()
	{
		// If anything here throws, the tabs not yet added are skipped and the error is
		// reported to the user. The change listener is still registered.
		try {
			broadcast = server.getBroadcast(moniker);

			boolean asp = broadcast instanceof AspBroadcast;
			boolean sms = broadcast instanceof BulkEmailSMSBroadcast;
			boolean multi = broadcast instanceof MultiChannelBroadcast;
			boolean dynamic = broadcast instanceof BulkEmailDynamicBroadcast;

			gtab = new GeneralTab(server, broadcast);
			addTab(m_props.getProperty("General.txt"), gtab);

			if (!asp && !sms) {
				ctab = new ContentTab(server, broadcast);
				addTab(m_props.getProperty("Content.txt"), ctab);
			}
			if (dynamic || asp) {
				dtab = new DataSourceTab(server, broadcast);
				addTab(m_props.getProperty("Source.txt"), dtab);
			}
			// The header tab needs the broadcast's variables to pick the address variable.
			if (dynamic && !asp) {
				htab = new HeaderTab(server, broadcast);
				addTab(m_props.getProperty("Email.txt"), htab);
			}
			if (asp) {
				atab = new AspParmsTab(server, broadcast, BulkEmailMonitor.isAdmin(server));
				addTab(m_props.getProperty("Parameters.txt"), atab);
			}
			if (sms || multi) {
				wtab = new WapPanel(server, broadcast);
				addTab(m_props.getProperty("WapIntegration.txt"), wtab);
			}
			if (!asp && !sms) {
				webtab = new WebTab(server, broadcast);
				addTab(m_props.getProperty("WebTab.txt"), webtab);
			}
			if (dynamic && !asp) {
				ttab = new TrackingTab(server, moniker);
				addTab(m_props.getProperty("Tracking.txt"), ttab);
			}

			stab = new SummaryTab(server.getHistoryReportData(broadcast), broadcast);
			addTab(m_props.getProperty("Summary.txt"), stab);

			Vector historyRecords = server.getHistoryRecords(moniker);
			hrtab = new HistoryRecordTab(server, historyRecords, broadcast);
			addTab(m_props.getProperty("Execution.txt"), hrtab);

			audtab = new AuditTab(server, moniker);
			addTab(m_props.getProperty("AuditTab.txt"), audtab);

			ltab = new LogTab(server, moniker);
			addTab(m_props.getProperty("Log.txt"), ltab);
		} catch (Exception e) {
			e.printStackTrace();
			EmailServerClientUtils.postExceptionDialog(this, e);
		}

		// prepare to handle the tab changes that take place
		this.addChangeListener(this);
	}

	/**
	 * When the header tab comes up after the data source changed, its address variable choices
	 * are refilled from the new source.
	 */
	public void stateChanged(ChangeEvent e)
	{
		try {
			if (htab != null && dtab != null && getSelectedComponent() == htab && dtab.variablesChanged()) {
				htab.repopulate(dtab.getBroadcastVariables(), dtab.getAddressVariable());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Checks every tab, shows the first one that is not valid and returns false. Otherwise every
	 * tab applies its edits to the broadcast, which is saved on the server if any tab changed it.
	 * @return true if the data is good and saved
	 */
	public boolean doOK()
	{
		if (broadcast == null)
			return true;
		if (gtab != null && !gtab.verifyValid()) { setSelectedComponent(gtab); return false; }
		if (ctab != null && !ctab.verifyValid()) { setSelectedComponent(ctab); return false; }
		if (dtab != null && !dtab.verifyValid()) { setSelectedComponent(dtab); return false; }
		if (htab != null && !htab.verifyValid()) { setSelectedComponent(htab); return false; }
		if (atab != null && !atab.verifyValid()) { setSelectedComponent(atab); return false; }

		try {
			boolean update = false;
			if (gtab != null && gtab.doOK()) update = true;
			if (ctab != null && ctab.doOK()) update = true;
			if (dtab != null && dtab.doOK()) update = true;
			if (htab != null && htab.doOK()) update = true;
			if (atab != null && atab.doOK()) update = true;
			if (wtab != null && wtab.doOK()) update = true;
			if (webtab != null && webtab.doOK()) update = true;
			if (update) {
				server.updateBroadcast(broadcast);
			}
			return true;
		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
		}
	}

	/**
	 * Closes the connection the data source tab holds to the broadcast's table.
	 */
	public void closeConnection()
	{
		if (dtab != null)
			dtab.closeConnection();
	}
}
