/*
 * Shows, in a wizard tab, a table of candidate preview recipients, and turns the rows the user
 * selects into an XML merge document for the server. The owning PreviewWizard fills the table by
 * passing a ResultSet to populateSelectionTable, and reads the selection back through
 * getPreviewXML. A right-click popup menu, loaded from an XML resource, sends commands to
 * processCommand. That method either switches the table to unique values of chosen columns behind
 * a progress dialog, or asks the wizard to fetch rows again under a typed or cleared SQL where
 * clause.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.viewer.JDBCTable;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * PreviewSelectionPanel is displayed when previewing a broadcast.  A subset of the actual recipients to be sent a broadcast is fetched and displayed here.
 *
 * @see ExecuteRecipientsPanel
 * @see BulkEmailBroadcast
 * @see BulkEmailServer
 * @see JDBCTable
 * @see WAPanel
 *
 */

public class PreviewSelectionPanel extends WAPropertyTab implements ActionListener, MouseListener , XMLCommandListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * Localized text looked up by key for labels, titles and error messages.
	 */
	private Properties m_props;
	private PreviewWizard m_wizard = null;
	/**
	 * Taken from the wizard; used only to read the PreviewSelectionMax server property.
	 */
	private BulkEmailServer m_server = null;

	private WAPanel m_panel;
	private JLabel  m_header;

	private JSeparator m_separator;

	private BulkEmailBroadcast m_broadcast = null;

	/**
	 * Stays null if the menu resource fails to load, since the constructor only prints that
	 * exception.
	 */
	private XMLPopupMenu popup;

	// widgets
	private JDBCTable m_selection_table = null;
	private JScrollPane m_sp = null;

	/**
	 * The wizard must really be a PreviewWizard, because the cast fails for any other
	 * ExecuteWizard. initialize must run before layoutWidgets, which adds the widgets it creates.
	 */
	public PreviewSelectionPanel(ExecuteWizard wizard, BulkEmailBroadcast broadcast)
	{
		m_broadcast = broadcast;
		m_wizard = (PreviewWizard)wizard;
		m_server = m_wizard.getServerInterface();
		m_props = EmailServerClientUtils.getProperties();
		initialize();
		layoutWidgets();
		// load popup menu
		try
		{
			popup = MuteXMLPopupMenu.create( "com/ralnoro/email/client/res/PreviewSelectionMenu.xml",
			"com/ralnoro/email/client/res/",
			"com/ralnoro/email/client/res/", 1);
			popup.addCommandListener(this);
		}
		catch ( Exception e ){ e.printStackTrace(); }
	}

	protected void initialize()
	{
		m_panel = new WAPanel();
		m_header = new JLabel( m_props.getProperty("PreviewSelection.txt") );
		m_separator = new JSeparator();

		m_selection_table = new JDBCTable("preview_selections");
		m_sp = new JScrollPane(m_selection_table);
		// Fixes the table's visible area at 475x325 pixels; extra rows scroll.
		m_sp.setPreferredSize( new Dimension(475,325) );
	}

	public boolean validateData()
	{
		return false;
	}

	/**
	 * Lays out three rows spanning two grid columns: the header at its natural width, then the
	 * separator and the table, both stretched across.
	 */
	protected void layoutWidgets()
	{
		GridBagConstraints c = new GridBagConstraints();

		m_panel.setLayout( new GridBagLayout() );

		int row = 0;

		c.weightx = 1.0;
		c.gridx = 0; c.gridy = row; c.gridwidth = 2; c.gridheight = 1; c.anchor = GridBagConstraints.WEST;   c.weighty = 1.0; c.fill = GridBagConstraints.NONE; c.insets = new Insets(5,0,5,0); m_panel.add( m_header, c );
		row++;

		c.gridx = 0; c.gridy = row; c.gridwidth = 2; c.gridheight = 1; c.anchor = GridBagConstraints.WEST;   c.weighty = 1.0; c.fill = GridBagConstraints.HORIZONTAL; c.insets = new Insets(5,0,5,0); m_panel.add( m_separator, c );
		row++;

		c.gridx = 0; c.gridy = row; c.gridwidth = 2; c.gridheight = 1; c.anchor = GridBagConstraints.WEST;   c.weighty = 1.0; c.fill = GridBagConstraints.HORIZONTAL; c.insets = new Insets(5,0,5,0); m_panel.add( m_sp, c );

		add( m_panel );
	}

	public void actionPerformed(ActionEvent e)
	{
	}

	public void populateSelectionTable(ResultSet rs)
	{
		m_selection_table.addMouseListener(this);
		// The row limit is PreviewSelectionMax (default "1000") but never below 100, so a setting
		// of "50" still gives 100. A value that is not numeric makes parseInt throw.
		m_selection_table.setResultSet( rs, Math.max(100, Integer.parseInt(ServerProperties.getProperty(m_server, "PreviewSelectionMax", "1000"))) );
	}

	/**
	 * Return a stream containing an XML representation of the preview's data.
	 * @exception Exception
	 * @return BulkEmailServerRemoteStream
	 */
	protected BulkEmailServerRemoteStream getPreviewXML() throws Exception
	{
		// With nothing selected there is nothing to merge, so the localized NoSelections message
		// is thrown to the caller instead.
		if ( m_selection_table.getSelectedRowCount() <= 0 ) throw new Exception( m_props.getProperty("NoSelections.txt") );
		// HACK: Dump the XML content to a temp file
		File tempFile = File.createTempFile("bes_preview", ".xml");
		// The file is removed only when the JVM exits, not on return, because the returned stream
		// still reads from it.
		tempFile.deleteOnExit();
		JTable table = m_selection_table;
		// Written as UTF-8 to match both the XML declaration and the encoding handed to the remote
		// stream.
		OutputStreamWriter w = new OutputStreamWriter( new FileOutputStream(tempFile), "UTF-8");
		PrintWriter out = new PrintWriter(w);
		try
		{
		TableModel model = table.getModel();
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<TABLE>");
		String t;
		// Each selected row becomes one MERGEDATA element, in the order getSelectedRows returns.
		int[] rows = table.getSelectedRows();
		for ( int i =0; i < table.getSelectedRowCount(); i++ )
		{
			int num_columns = model.getColumnCount();
			out.println("<MERGEDATA>");
			for ( int j =0; j < num_columns; j++ )
			{
				// Upper-cased column names become element names, so a column "email" yields EMAIL
				// and EMAIL_URL; columns with a blank name are skipped.
				t = model.getColumnName(j).toUpperCase();
				String v = model.getValueAt( rows[i], j).toString();
				String v2 = model.getValueAt( rows[i], j).toString();
				if ( t == null || t.trim().length() == 0 ) continue;

				out.print("<" + t + ">" );
				v = BulkEmailUtils.escape(v);
				out.print( v );
				out.println("</" + t + ">" );

				out.print("<" + t + "_URL>" );
				// The _URL form is URL-encoded, then XML-escaped: "a b&c" becomes "a+b%26c", while
				// the plain element carries the escaped "a b&amp;c".
				out.print( BulkEmailUtils.escape(java.net.URLEncoder.encode(v2, "UTF-8")) );
				out.println("</" + t + "_URL>" );
				// A response-tracking column is also written under the short names RTC and
				// RTC_URL.
				if ( t.equalsIgnoreCase("RESPTRACKING_CD") )
				{
					out.print("<RTC>" );
					out.print( v );
					out.println("</RTC>" );
					
					out.print("<RTC_URL>" );
					out.print( BulkEmailUtils.escape(java.net.URLEncoder.encode(v2, "UTF-8")) );
					out.println("</RTC_URL>" );
				}
				if ( t.toUpperCase().indexOf("SUBJECT_ID") != -1 )
				{
					// Adds a short alias for any column whose name contains SUBJECT_ID, e.g.
					// PATIENT_SUBJECT_ID is also written as PATIENT_S and PATIENT_S_URL.
					String kprime = t.toUpperCase().replaceAll("SUBJECT_ID", "S");
					out.print("<" + kprime + ">" );
					out.print( v );
					out.println("</" + kprime + ">" );
					out.print("<" + kprime + "_URL>" );
					out.print( BulkEmailUtils.escape(java.net.URLEncoder.encode(v2, "UTF-8")) );
					out.println("</" + kprime + "_URL>" );
				}
			}
			out.println("</MERGEDATA>");
		}
		out.println("</TABLE>");
		}
		finally
		{
		w.close();
		out.close();
		}
		// Prints the whole document to standard output, then opens a second stream over the file
		// for the server to read.
		FileInputStream i = new FileInputStream(tempFile);
		System.out.println( BulkEmailUtils.getStreamString(i, "UTF-8") );
		return new BulkEmailServerRemoteStreamImpl(new FileInputStream(tempFile), "UTF-8");
	}

// #############################################################################
// mouse actions
	public void mousePressed(MouseEvent e)  { maybeShowPopup(e); }

	public void mouseReleased(MouseEvent e) { maybeShowPopup(e); }

	/**
	 * Checked on both press and release because Swing platforms differ in which of the two events
	 * is the popup trigger.
	 */
	private void maybeShowPopup(MouseEvent e)
	{
		if ( e.isPopupTrigger() )
		{
			popup.show( e.getComponent(), e.getX(), e.getY()  );
		}
	}

    public void mouseClicked(MouseEvent e) {};

    public void mouseEntered(MouseEvent e) {};

    public void mouseExited(MouseEvent e) { }

	public void processCommand(XMLCommandEvent e)
	{
		if ( e.getCommand().equals( "_unique_" ) )
		{
			// get list of columns
			UniqueValuesDialog d = new UniqueValuesDialog(m_wizard, m_broadcast);
			Vector varList = d.post();

			// autopopulate preview with unique keys
			if ( varList != null && m_wizard instanceof PreviewWizard )
			{
				String tit = m_props.getProperty("PreviewSelProgressTit.txt");
				String msg = m_props.getProperty("PreviewSelProgressMsg.txt");
				ProgressDialog m_OpRequestUI = null;
				// exec gets the method name as a string and an argument array, so
				// populateUniqueValues must keep this name and its (ProgressDialog, Vector)
				// parameter order.
				m_OpRequestUI = new ProgressDialog(this, msg);
				m_OpRequestUI.setTitle(tit);
				m_OpRequestUI.setDelayBeforeProgressCancelDialog(1000);
				Object[] plist = new Object[2];
				plist[0] = m_OpRequestUI;
				plist[1] = varList;

				m_OpRequestUI.exec(this, "populateUniqueValues", plist);		
			}
		}
		else if ( e.getCommand().equals( "_where_" ) )
		{
			Object[] possibilities = null;
			String msg = m_props.getProperty("SQLWhereMessage.txt");
			String tit = m_props.getProperty("SQLWhereTit.txt");
			String df = "";
			// The prompt starts with the last where clause saved in preferences, or empty the
			// first time.
			df = ExecuteWizardPreferences.m_prefs.get("Preview.Where.Clause", "");
			String wc = (String)JOptionPane.showInputDialog(this, msg, tit, JOptionPane.PLAIN_MESSAGE, null, possibilities, df);

			// A cancelled or blank entry leaves the table and the saved clause unchanged.
			if ( wc == null || wc.trim().length() == 0 ) return;
			m_wizard.populateSelectionTable(wc);
			ExecuteWizardPreferences.m_prefs.put("Preview.Where.Clause", wc);
		}
		else if ( e.getCommand().equals( "_where_clear_" ) )
		{
			// A null clause asks the wizard to fetch the preview rows with no where clause.
			m_wizard.populateSelectionTable(null);
		}
	}

	public void populateUniqueValues(ProgressDialog pdlg, Vector varList)
	{
		try
		{
			PreviewWizard pw = m_wizard;
			UniqueValuesModel m = pw.getUniqueModel(varList);
			// Replaces the result-set model with the unique-values model, then gives every column
			// a preferred width of 200.
			m_selection_table.setModel(m);

    		TableColumn column = null;
    		for ( int i = 0; i < m_selection_table.getColumnModel().getColumnCount(); i++ )
    		{
	  	  		column = m_selection_table.getColumnModel().getColumn(i);
  	 			column.setPreferredWidth(200);
    		}
		}
		catch ( Exception e )
		{
			// On failure the progress dialog is closed before the error dialog so the two don't
			// overlap.
			pdlg.dispose();
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
		pdlg.dispose();
	}
}
