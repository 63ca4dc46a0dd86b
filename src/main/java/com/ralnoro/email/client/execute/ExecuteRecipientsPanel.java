/*
 * Lets the user choose who receives a broadcast and then previews, runs or schedules it against
 * that choice. There are three recipient sources: a database table, one or more distribution
 * lists, or a text file that is copied into a temporary table. The combo's item order is fixed,
 * and when the table panel is absent every method adds one to the selected index, so positions 0,
 * 1 and 2 mean table, list and file. validateData must run before executeBroadcast, because it
 * records the choice in the wizard's ExecuteInfo and sets m_temp_table and m_temp_abort, which
 * executeTable reads. In WAP mode the companion AspBroadcast is the one executed, with subject,
 * URL and app id copied from the main broadcast.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.DistributionList;
import com.ralnoro.email.rmi.DistributionListTableElement;
import com.ralnoro.email.rmi.ScheduleManager;
import com.ralnoro.email.rmi.ScheduledBroadcast;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProviderImpl;
import com.ralnoro.jdbc.util.selectors.JDBCTableSelectionPanel;
import com.ralnoro.visuals.common.ClientFileChooser;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.mail.internet.InternetAddress;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import com.ralnoro.email.rmi.BulkEmailConstants;

/**
 *
 * Panel that lets user enter recipients for a broadcast.
 *
 */
public class ExecuteRecipientsPanel extends WAPropertyTab implements ActionListener
{
	private static final long				serialVersionUID	= 1L;
	/**
	 * Localized strings, looked up by key for labels, dialog messages and combo items.
	 */
	private Properties						m_props;

	private ExecuteWizard					m_wizard			= null;
	private WAPanel							m_panel;
	private JLabel							m_header;
	private JSeparator						m_separator;
	/**
	 * Recipient source selector. Its item strings are also the card names in m_card_panel, so the
	 * selected text picks the card to show.
	 */
	private JComboBox						m_type;
	private JLabel							m_type_label;
	/**
	 * Holds one card per recipient source and is driven by m_card_layout.
	 */
	private JPanel							m_card_panel		= new JPanel();
	private BulkEmailBroadcast				m_broadcast			= null;
	/**
	 * Stays null when the server sets HideTables; every index check below then shifts by one.
	 */
	private JDBCTableSelectionPanel			m_table_panel		= null;
	private CardLayout						m_card_layout		= new CardLayout();
	/**
	 * When true, the file source is not offered and the header uses the preview text.
	 */
	private boolean							m_preview			= false;

	private JLabel							m_file_label		= null;
	private JTextField						m_file_field		= null;
	private JButton							m_browse			= null;
	private JLabel							m_format_label		= null;
	private JComboBox						m_format_combo		= null;
	private JPanel							m_file_panel		= new JPanel();
	private JPanel							m_list_panel		= new JPanel();

	private DistributionListPanel			m_dpanel			= null;

	/**
	 * Built only when the server configures a temp-table driver, URI and base name; when it is
	 * null, the file option and the file form are both left out.
	 */
	private JDBCDataProvider				m_temp_provider		= null;
	/**
	 * Prefix for temporary table names; the current millisecond count is appended to make each
	 * name.
	 */
	private String							m_temp_base			= null;
	/**
	 * Temporary table filled from the chosen file. It is null for the table and list sources and
	 * after an upload is cancelled, and executeTable uses it to choose between the temporary table
	 * and the selected table.
	 */
	private String							m_temp_table		= null;
	/**
	 * Hands the JDBC connection to the upload worker, because ProgressDialog.exec passes it only
	 * the dialog and the file.
	 */
	private Connection						m_temp_connection	= null;
	/**
	 * Set when an upload is cancelled or fails, so executeTable refuses to run; each validateData
	 * pass clears it first.
	 */
	private boolean							m_temp_abort		= false;

	/**
	 * Server property HideTables; when set, the table source and its panel are never created.
	 */
	private boolean							m_hide_tables;
	private ExecuteWizardPreferences		m_prefs;

	/**
	 * Routes recipients to the WAP companion, and makes ExecuteInfo record Mobile fields instead
	 * of Email fields.
	 */
	private boolean							m_wap				= false;
	private BulkEmailServer					m_emailServer		= null;
	/**
	 * Fetched from the wizard only when m_wap is true; otherwise it stays null.
	 */
	private AspBroadcast					wapCompanion		= null;

	/**
	 * The wizard's record of the chosen recipient source, filled in by validateData.
	 */
	private ExecuteInfo						m_executeInfo		= null;

	/**
	 * Builds the normal execution tab, with preview off.
	 */
	public ExecuteRecipientsPanel(ExecuteWizard wizard, BulkEmailBroadcast broadcast, boolean wap)
	{
		this(wizard, broadcast, false, wap);
	}

	/**
	 * The order of calls matters: initTemporaryProvider must set m_temp_provider before initialize
	 * decides whether to offer the file source, and initialize creates the widgets that
	 * layoutWidgets places.
	 */
	public ExecuteRecipientsPanel(ExecuteWizard wizard, BulkEmailBroadcast broadcast, boolean preview,
									boolean wap)
	{
		super();
		m_emailServer = wizard.getServerInterface();
		m_executeInfo = wizard.getExecuteInfo();
		m_broadcast = broadcast;
		m_wap = wap;
		if (m_wap)
		{
			wapCompanion = wizard.getWapCompanion();
		}
		m_wizard = wizard;
		m_prefs = wizard.getWizardPreferences();
		// Read from the server once, and used by initialize and by every index adjustment.
		m_hide_tables = ServerProperties.getBoolean(m_emailServer, "HideTables");
		m_props = EmailServerClientUtils.getProperties();
		m_preview = preview;
		initTemporaryProvider();
		initialize();
		layoutWidgets();
	}

	/**
	 * Builds the header, the source combo and the cards, then selects an initial source.
	 * MULTICHANNEL broadcasts use the WAP intro in WAP mode, ASP broadcasts use the generic intro,
	 * and the rest use the execution intro; in preview mode all but the WAP case use the preview
	 * intro.
	 */
	protected void initialize()
	{
		m_panel = new WAPanel();
		if (m_broadcast.getType() == BulkEmailConstants.MULTICHANNEL)
		{
			if (m_wap)
			{
				m_header = new JLabel(m_props.getProperty("WapExecutionIntro.txt"));
			}
			else
			{
				m_header = new JLabel(m_props.getProperty(m_preview ? "PreviewIntro.txt"
																: "ExecutionIntro.txt"));
			}
		}
		else if (m_broadcast.getType() == BulkEmailConstants.ASP)
		{
			m_header = new JLabel(m_props.getProperty(m_preview ? "PreviewIntro.txt"
																: "GenericIntro.txt"));
		}
		else
		{
			m_header = new JLabel(m_props.getProperty(m_preview ? "PreviewIntro.txt"
																: "ExecutionIntro.txt"));
		}
		m_separator = new JSeparator();
		m_type_label = new JLabel(m_props.getProperty("ExeListType.txt"));
		m_type = new JComboBox();

		// These three strings serve both as combo items and as card names, which ties each item to
		// its card.
		String t = m_props.getProperty("ExeTable.txt");
		String f = m_props.getProperty("ExeFile.txt");
		String d = m_props.getProperty("ExeList.txt");

		// Items are added in the order table, list, file. The pos arithmetic in validateData,
		// executeBroadcast and previewBroadcast depends on this order.
		if (!m_hide_tables)
		{
			m_type.addItem(t);
		}
		m_type.addItem(d);
		// The file source needs a configured temporary database and is not offered for previews.
		if (m_temp_provider != null && !m_preview)
		{
			m_type.addItem(f);
		}

		long stime = System.currentTimeMillis();

		if (!m_hide_tables)
		{
			// The table chooser opens on the broadcast's own provider and table, at a preferred
			// size of 475 by 200.
			m_table_panel = new JDBCTableSelectionPanel(	null, new Dimension(475, 200),
															BulkEmailUtils.castProvider(m_broadcast.getProvider()),
															m_broadcast.getTable());
		}

		long etime = System.currentTimeMillis();
		if (ExecuteWizard.m_debug)
		{
			System.out.println("NOTE: table panel took " + (etime - stime) + " milliseconds");
		}

		// Cards are keyed by the same text as the combo items so that actionPerformed can show
		// them by name.
		m_card_panel.setLayout(m_card_layout);
		if (m_table_panel != null)
		{
			m_card_panel.add(t, m_table_panel);
		}
		initListPanel();
		m_card_panel.add(d, m_list_panel);
		initFilePanel();
		// The file card is added even when initFilePanel left it empty; it has no combo item in
		// that case, so it is never shown.
		m_card_panel.add(f, m_file_panel);

		m_type.addActionListener(this);
		try
		{
			try
			{
				// A broadcast with a saved DistributionList property opens on the list source,
				// which is index 0 when tables are hidden and index 1 otherwise; any error here is
				// printed and the default selection is kept.
				if (m_broadcast.getProperty("DistributionList", null) != null)
				{
					m_type.setSelectedIndex(m_hide_tables ? 0 : 1);
				}
				else
				{
					m_type.setSelectedIndex(0);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception ignore)
		{

		}
		// Passing null shows the card for the current selection; actionPerformed checks the event
		// source only when the event is non-null.
		actionPerformed(null);

		Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
		m_card_panel.setBorder(etched);
		// Several lists may be picked; validateData, executeList and scheduling all walk every
		// selected list.
		m_dpanel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}

	/**
	 * Builds the distribution list chooser, passing it a flag word derived from the broadcast
	 * type.
	 */
	private void initListPanel()
	{
		long stime = System.currentTimeMillis();

		long fmt = 0;

		// Worked values: MULTICHANNEL gives 2 in WAP mode and 1 otherwise; ASP gives 2, SMS gives
		// 4, DYNAMIC or STATIC gives 1, and any other type leaves 0.
		if (m_broadcast.getType() == BulkEmailConstants.MULTICHANNEL)
		{
			if (m_wap)
			{
				fmt = 2;
			}
			else
			{
				fmt = 1;
			}
		}
		else
		{
			if (m_broadcast.getType() == BulkEmailConstants.ASP)
			{
				fmt |= 2;
			}
			if (m_broadcast.getType() == BulkEmailConstants.SMS)
			{
				fmt |= 4;
			}
			if (m_broadcast.getType() == BulkEmailConstants.DYNAMIC ||
				m_broadcast.getType() == BulkEmailConstants.STATIC )
			{
				fmt |= 1;
			}
		}

		// The broadcast's saved DistributionList property is passed in, so the chooser can start
		// with that list.
		m_dpanel = new DistributionListPanel(	m_wizard.getServerInterface(),
												m_broadcast.getProperty("DistributionList", null),
												fmt);
		m_list_panel.setLayout(new BorderLayout());
		m_list_panel.add(m_dpanel, BorderLayout.CENTER);
		m_dpanel.setPreferredSize(new Dimension(450, 275));

		long etime = System.currentTimeMillis();
		if (ExecuteWizard.m_debug)
		{
			System.out.println("NOTE: Distribution list panel took " + (etime - stime) +
								" milliseconds");
		}
	}

	/**
	 * Builds the file import form only when a temporary provider exists; otherwise m_file_panel
	 * stays empty and the file fields stay null.
	 */
	private void initFilePanel()
	{
		long stime = System.currentTimeMillis();
		if (m_temp_provider != null)
		{
			m_file_label = new JLabel(m_props.getProperty("FileToImport.txt"));
			m_file_field = new JTextField(35);
			m_format_label = new JLabel(m_props.getProperty("FileFormat.txt"));
			m_format_combo = new JComboBox();
			m_browse = new JButton(m_props.getProperty("Browse.txt"));
			m_browse.addActionListener(this);
			// Only one format is offered, one address per line, which matches how the upload
			// methods read the file.
			m_format_combo.addItem(m_props.getProperty("OnePerLine.txt"));
			m_format_combo.setSelectedIndex(0);

			// Row 0 holds the label, the path field and Browse (which spans two columns); row 1
			// holds the format label and the combo spanning two columns.
			int row;
			GridBagConstraints c = new GridBagConstraints();
			m_file_panel.setLayout(new GridBagLayout());
			row = 0;
			c.weightx = 1.0D;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0D;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(40, 10, 5, 10);
			m_file_panel.add(m_file_label, c);
			c.weightx = 1.0D;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0D;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(40, 10, 5, 10);
			m_file_panel.add(m_file_field, c);
			c.weightx = 1.0D;
			c.gridx = 2;
			c.gridy = row;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0D;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(40, 10, 5, 10);
			m_file_panel.add(m_browse, c);

			row++;

			c.weightx = 1.0D;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0D;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(20, 10, 65, 10);
			m_file_panel.add(m_format_label, c);
			c.weightx = 1.0D;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0D;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(20, 10, 65, 10);
			m_file_panel.add(m_format_combo, c);
		}
		long etime = System.currentTimeMillis();
		if (ExecuteWizard.m_debug)
		{
			System.out.println("NOTE: File panel took " + (etime - stime) + " milliseconds");
		}
	}

	/**
	 * Checks the chosen source and records it before the wizard moves on; it returns false after
	 * showing a dialog. For files it also creates and fills the temporary table. Any exception
	 * closes the connection opened here and returns false.
	 */
	public boolean validateData()
	{
		Connection c = null;

		try
		{
			// WAP recipients use the companion's address column; it stays empty if no companion
			// was found.
			String addrvar = "";
			if (m_wap)
			{
				if (wapCompanion != null)
				{
					addrvar = wapCompanion.getAddrVar();
				}
			}
			else
			{
				addrvar = m_broadcast.getAddrVar();
			}

			// Shifting by one makes pos mean 0 for table, 1 for list and 2 for file, whether or
			// not the table item exists.
			int pos = m_type.getSelectedIndex();
			if (m_table_panel == null)
			{
				pos++;
			}

			if (pos == 0)
			{
				m_temp_abort = false;
				m_temp_table = null;
				// Preferences keep the raw combo index, not the shifted pos.
				m_prefs.setRecipientType(m_type.getSelectedIndex());
				// A missing or empty table name falls through to the NoTableSpecified error.
				if (m_table_panel.getTable() != null && m_table_panel.getTable().length() != 0)
				{
					if (m_wap)
					{
						m_executeInfo.setMobileTableConnectionName(m_table_panel.getProvider()
							.getConnectionName());
						m_executeInfo.setMobileRecipListType("table");
						m_executeInfo.setMobileTableName(m_table_panel.getTable());
					}
					else
					{
						m_executeInfo.setEmailTableConnectionName(m_table_panel.getProvider()
							.getConnectionName());
						m_executeInfo.setEmailRecipListType("table");
						m_executeInfo.setEmailTableName(m_table_panel.getTable());
					}

					// Passes only if the table's columns include the address variable, or if the
					// broadcast is ASP.
					return validateTable(	BulkEmailUtils.castProvider(m_table_panel.getProvider()),
											m_table_panel.getTable(),
											addrvar);
				}
				JOptionPane.showMessageDialog(	this,
												m_props.getProperty("NoTableSpecified.txt"),
												EmailServerClientUtils.errorString(),
												JOptionPane.ERROR_MESSAGE);
				return false;
			}
			else if (pos == 1)
			{
				m_temp_abort = false;
				m_prefs.setRecipientType(m_type.getSelectedIndex());
				// Used only to check that something is selected; all selected lists are validated
				// below.
				DistributionList dlist = m_dpanel.getSelectedList();
				if (dlist == null)
				{
					JOptionPane.showMessageDialog(	this,
													m_props.getProperty("NoDistributionListSelected.txt"),
													Utils.warningString(),
													JOptionPane.WARNING_MESSAGE);
					return false;
				}

				Vector dlists = m_dpanel.getSelectedLists();
				Vector distListNames = new Vector();

				// Every table of every selected list must pass validateTable. For example, two
				// lists of three tables each give up to six checks, and the first failure returns
				// before ExecuteInfo is updated.
				for (int j = 0; j < dlists.size(); j++)
				{
					dlist = (DistributionList) dlists.get(j);
					distListNames.add(dlist.getName());
					Vector elements = dlist.getElements();
					for (int i = 0; i < elements.size(); i++)
					{
						DistributionListTableElement te = (DistributionListTableElement) elements.get(i);
						boolean test = validateTable(te.getDataProvider(), te.getTable(), addrvar);
						if (!test)
						{
							return test;
						}
					}
				}

				if (m_wap)
				{
					m_executeInfo.setMobileDistLists(distListNames);
					m_executeInfo.setMobileRecipListType("distlists");
				}
				else
				{
					m_executeInfo.setEmailDistLists(distListNames);
					m_executeInfo.setEmailRecipListType("distlists");
				}

				return true;
			}
			else
			{
				m_prefs.setRecipientType(m_type.getSelectedIndex());
				m_temp_abort = false;
				// A path that is blank after trimming is rejected before any table is created.
				if (m_file_field.getText() == null ||
					m_file_field.getText().trim().length() == 0)
				{
					JOptionPane.showMessageDialog(	this,
													m_props.getProperty("NoFileSpecified.txt"),
													Utils.warningString(),
													JOptionPane.WARNING_MESSAGE);
					return false;
				}

				// The untrimmed field text is used for the existence check.
				File inFile = new File(m_file_field.getText());
				if (!inFile.exists())
				{
					JOptionPane.showMessageDialog(	this,
													m_props.getProperty("BadFile.txt"),
													Utils.warningString(),
													JOptionPane.WARNING_MESSAGE);
					return false;
				}

				// Opens a connection to the temporary database; the upload methods close it.
				c = JDBCUtils.getDataConnection(m_temp_provider);
				Statement s = c.createStatement();
				// Each validation creates a fresh table, named from the base plus the current
				// milliseconds, so repeated attempts never reuse a name.
				m_temp_table = m_temp_base + System.currentTimeMillis();
				// One varchar(255) column, named after the address variable, so the broadcast can
				// read addresses from it like any recipient table.
				String sql = "CREATE TABLE " + m_temp_table + " (" + addrvar + " varchar(255))";
				s.execute(sql);

				DatabaseMetaData md = c.getMetaData();
				boolean status = false;
				try
				{
					// Batch insert is used when the driver reports support for it. If the
					// capability check or the batch path throws, the row-by-row upload is tried
					// instead.
					if (md.supportsBatchUpdates())
					{
						status = uploadFileBatch(c, inFile);
					}
					else
					{
						status = uploadFile(c, inFile);
					}
				}
				catch (Exception ignore)
				{
					status = uploadFile(c, inFile);
				}

				// A false status drops the partly filled table and clears the name, so
				// executeTable will not use it.
				if (!status)
				{
					c.createStatement().execute("drop table " + m_temp_table);
					m_temp_table = null;
				}

				// The trimmed path is recorded whether or not the upload succeeded.
				String filename = m_file_field.getText().trim();
				if (m_wap)
				{
					m_executeInfo.setMobileFileName(filename);
					m_executeInfo.setMobileRecipListType("file");
				}
				else
				{
					m_executeInfo.setEmailFileName(filename);
					m_executeInfo.setEmailRecipListType("file");
				}

				return status;
			}
		}
		catch (Exception e)
		{
			// Closing here covers failures between opening the connection and handing it to an
			// upload method.
			if (c != null)
			{
				try
				{
					c.close();
				}
				catch (Exception ouch)
				{
					// Eat it
				}
			}
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
		}
	}

	public void onNext()
	{

	}

	/**
	 * Places the header and separator across two columns, then the type label and combo, then the
	 * card panel, which fills the remaining space in both directions.
	 */
	protected void layoutWidgets()
	{
		GridBagConstraints c = new GridBagConstraints();
		m_panel.setLayout(new GridBagLayout());
		int row = 0;

		c.weightx = 1.0D;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0D;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_header, c);

		row++;

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0D;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_separator, c);

		row++;

		c.weightx = 1.0D;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0D;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(10, 10, 10, 10);
		m_panel.add(m_type_label, c);

		c.weightx = 1.0D;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0D;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 10, 10, 10);
		m_panel.add(m_type, c);

		row++;

		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.weightx = 1.0D;
		c.gridy = row;
		c.insets = new Insets(10, 10, 10, 10);
		c.gridx = 0;
		m_panel.add(m_card_panel, c);
		this.add(m_panel);

	}

	/**
	 * Handles both combo changes and Browse clicks, because both register this panel. Each event
	 * first re-shows the card named by the selected item.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object key = m_type.getSelectedItem();
		m_card_layout.show(m_card_panel, key.toString());
		// The getSource test keeps combo events and the initial null call from opening the
		// chooser.
		if (e != null && e.getSource() == m_browse)
		{
			JFileChooser m_chooser = new ClientFileChooser(m_wizard);
			int btn = m_chooser.showOpenDialog(m_wizard);
			if (btn == JFileChooser.APPROVE_OPTION)
			{
				// Only an approved choice replaces the path; a cancelled dialog leaves the field
				// unchanged.
				m_file_field.setText(m_chooser.getSelectedFile().getAbsolutePath());
			}
		}
	}

	/**
	 * Dispatches on the same shifted position as validateData. The file source goes through
	 * executeTable, which picks up the temporary table that validateData filled.
	 */
	protected boolean executeBroadcast(int mode, Date start) throws Exception
	{
		int pos = m_type.getSelectedIndex();
		if (m_table_panel == null)
		{
			pos++;
		}

		if (pos == 0)
		{
			return executeTable(mode, start);
		}
		else if (pos == 1)
		{
			return executeList(mode, start);
		}
		else
		{
			return executeTable(mode, start);
		}
	}

	/**
	 * In WAP mode the companion is previewed after the main broadcast's subject and web URL are
	 * copied onto it. With sample type 1, the selected table's connection details and the sample
	 * size go to the server with the broadcast object; otherwise the server gets the moniker and
	 * the preview XML. Either way the server is called once per address in plist.
	 */
	protected boolean previewTable(PreviewWizard wizard, String[] plist) throws Exception
	{
		BulkEmailBroadcast broadcastToActuallyExecute = null;
		if (m_wap)
		{
			broadcastToActuallyExecute = wapCompanion;
			wapCompanion.setSubject(m_broadcast.getSubject());
			wapCompanion.setWapUrl(m_broadcast.getWebUrl(	m_emailServer,
															4));
		}
		else
		{
			broadcastToActuallyExecute = m_broadcast;
		}

		int mode = wizard.getSampleType();
		if (mode == 1)
		{
			JDBCDataProvider p = m_table_panel.getProvider();
			broadcastToActuallyExecute.setProviderDriver(p.getDriver());
			broadcastToActuallyExecute.setProviderURI(p.getURI());
			broadcastToActuallyExecute.setProviderUserId(p.getUserID());
			broadcastToActuallyExecute.setProviderPassword(p.getPassword());
			broadcastToActuallyExecute.setTable(m_table_panel.getTable());
			broadcastToActuallyExecute.setPreviewCount(wizard.getSampleSize());
			for (int i = 0; i < plist.length; i++)
			{
				m_wizard.getServerInterface().previewEmailBroadcast(	broadcastToActuallyExecute,
																		plist[i],
																		wizard.getPreviewTypes());
			}
			return true;
		}
		else
		{
			for (int i = 0; i < plist.length; i++)
			{
				m_wizard.getServerInterface().previewEmailBroadcast(broadcastToActuallyExecute.getMoniker(),
																	plist[i],
																	wizard.getPreviewXML(),
																	wizard.getPreviewTypes());
			}
			return true;
		}
	}

	/**
	 * Same as previewTable, but sample type 1 takes its data from the list chooser. That needs a
	 * selected list with at least one table; an empty element Vector throws from get(0).
	 */
	protected boolean previewList(PreviewWizard wizard, String[] plist) throws Exception
	{

		BulkEmailBroadcast broadcastToActuallyExecute = null;
		if (m_wap)
		{
			broadcastToActuallyExecute = wapCompanion;
			wapCompanion.setSubject(m_broadcast.getSubject());
			wapCompanion.setWapUrl(m_broadcast.getWebUrl(	m_emailServer,
															4));
		}
		else
		{
			broadcastToActuallyExecute = m_broadcast;
		}

		int mode = wizard.getSampleType();
		if (mode == 1)
		{
			// Picks the first table in the distribution list
			DistributionList list = m_dpanel.getSelectedList();
			Vector elements = list.getElements();
			DistributionListTableElement te = (DistributionListTableElement) elements.get(0);
			broadcastToActuallyExecute.setProvider(te.getDataProvider());
			broadcastToActuallyExecute.setTable(te.getTable());
			broadcastToActuallyExecute.setPreviewCount(wizard.getSampleSize());
			for (int i = 0; i < plist.length; i++)
			{
				m_wizard.getServerInterface().previewEmailBroadcast(	broadcastToActuallyExecute,
																		plist[i],
																		wizard.getPreviewTypes());
			}
			return true;
		}
		else
		{
			// Send the preview to each of the given addresses
			for (int i = 0; i < plist.length; i++)
			{
				m_wizard.getServerInterface().previewEmailBroadcast(broadcastToActuallyExecute.getMoniker(),
																	plist[i],
																	wizard.getPreviewXML(),
																	wizard.getPreviewTypes());
			}
			return true;
		}
	}

	/**
	 * Runs now or schedules, using the temporary table when validateData made one and the selected
	 * table otherwise. It returns false only when an earlier upload was aborted.
	 */
	protected boolean executeTable(int mode, Date start) throws Exception
	{
		if (m_temp_abort)
		{
			JOptionPane.showMessageDialog(	this,
											m_props.getProperty("UploadFailed.txt"),
											Utils.errorString(),
											JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Any mode other than IMMEDIATE goes to scheduleBroadcast, which resolves the WAP
		// companion on its own.
		if (mode == ExecuteSchedulePanel.IMMEDIATE)
		{

			BulkEmailBroadcast broadcastToActuallyExecute = null;

			// The companion carries the main broadcast's moniker as its app id, which links the
			// WAP run to the main broadcast.
			if (m_wap)
			{
				broadcastToActuallyExecute = wapCompanion;
				wapCompanion.setSubject(m_broadcast.getSubject());
				wapCompanion.setWapUrl(m_broadcast.getWebUrl(	m_emailServer,
																4));
				wapCompanion.setAppId(m_broadcast.getMoniker());
			}
			else
			{
				// A broadcast acting as a WAP driver is run here without an app id,
				// so it executes as a plain broadcast.

				AspBroadcast ab = null;
				broadcastToActuallyExecute = m_broadcast;
				if (m_broadcast instanceof AspBroadcast)
				{
					ab = (AspBroadcast) m_broadcast;

					if (ab.isWapDriver())
					{
						ab.setAppId("");
					}
				}

			}

			// The selected provider's driver, URI, user and password are copied field by field
			// onto the broadcast.
			if (m_temp_table == null)
			{
				JDBCDataProvider p = m_table_panel.getProvider();
				broadcastToActuallyExecute.setProviderDriver(p.getDriver());
				broadcastToActuallyExecute.setProviderURI(p.getURI());
				broadcastToActuallyExecute.setProviderUserId(p.getUserID());
				broadcastToActuallyExecute.setProviderPassword(p.getPassword());
				broadcastToActuallyExecute.setTable(m_table_panel.getTable());
			}
			else
			{
				// The temp-table flag marks the table as a temporary upload rather than a user
				// table.
				broadcastToActuallyExecute.setProvider(BulkEmailUtils.castProvider(m_temp_provider));
				broadcastToActuallyExecute.setTable(m_temp_table);
				broadcastToActuallyExecute.setUsingTempTable(true);
			}

			m_wizard.getServerInterface().executeEmailBroadcast(broadcastToActuallyExecute);
			return true;
		}
		else
		{
			// The same source choice as the immediate branch, passed as provider, table name and
			// flag.
			BulkEmailDataProvider p = null;
			String tableName = null;
			boolean isTempTable = false;
			if (m_temp_table == null)
			{
				p = BulkEmailUtils.castProvider(m_table_panel.getProvider());
				tableName = m_table_panel.getTable();
			}
			else
			{
				p = BulkEmailUtils.castProvider(m_temp_provider);
				tableName = m_temp_table;
				isTempTable = true;
			}
			// The main broadcast is passed, not the companion; scheduleBroadcast looks the
			// companion up again from m_wap.
			scheduleBroadcast(	m_emailServer,
								m_broadcast,
								mode,
								start.getTime(),
								m_wap,
								p,
								tableName,
								isTempTable);

		}
		return true;
	}

	/**
	 * @param server - the BulkEmailServer instance to use
	 * @param broadcast - the broadcast generating this schedule
	 * @param mode - the schedule mode chosen in the wizard
	 * @param stime - start time, as returned by Date().getTime()
	 * @param doWap - true if it's a WAP broadcast
	 * @param p - the data provider for the table which contains the addresses
	 * @param tableName - the table which contains the addresses
	 * @param isTempTable - true if we're using a temporary table
	 * @throws Exception
	 */
	public static void scheduleBroadcast(	BulkEmailServer server,
											BulkEmailBroadcast broadcast,
											int mode,
											long stime,
											boolean doWap,
											BulkEmailDataProvider p,
											String tableName,
											boolean isTempTable) throws Exception
	{
		// Builds one ScheduledBroadcast and adds it to the server's schedule manager; it is static
		// so it can be called without a panel.
		BulkEmailBroadcast broadcastToActuallyExecute = null;
		AspBroadcast wapCompanion = null;

		// The companion is looked up only for MULTICHANNEL broadcasts. Its moniker comes from the
		// broadcast's WapEnablementBroadcast property, with the server-wide property of the same
		// name as the default, and a lookup failure is only printed.
		if (doWap)
		{
			// Try to retrieve the wap companion of the broadcast.

			if (broadcast.getType() == BulkEmailConstants.MULTICHANNEL)
			{
				try
				{
					String m_wapDriverMoniker = broadcast.getProperty(	"WapEnablementBroadcast",
																		ServerProperties.getProperty(	server,
																										"WapEnablementBroadcast",
																										null));

					wapCompanion = (AspBroadcast) server.getBroadcast(m_wapDriverMoniker);

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			broadcastToActuallyExecute = wapCompanion;

			wapCompanion.setSubject(broadcast.getSubject());
			wapCompanion.setWapUrl(broadcast.getWebUrl(server, 4));
			wapCompanion.setAppId(broadcast.getMoniker());
		}
		else
		{
			// A broadcast acting as a WAP driver is scheduled without an app id,
			// so it executes as a plain broadcast.

			AspBroadcast ab = null;
			broadcastToActuallyExecute = broadcast;
			if (broadcast instanceof AspBroadcast)
			{
				ab = (AspBroadcast) broadcast;

				if (ab.isWapDriver())
				{
					ab.setAppId("");
				}
			}

		}

		// The name comes from ScheduledName.txt with the executed broadcast's moniker. Double
		// quotes become single quotes, then a numeric suffix is added if needed to make the name
		// unique.
		ScheduleManager mgr = server.getScheduleManager();
		String name = EmailServerClientUtils.formatMessage(	"ScheduledName.txt",
															broadcastToActuallyExecute.getMoniker());
		name = name.replace('"', '\'');
		name = generateUniqueName(mgr, name);

		ScheduledBroadcast sb = mgr.newScheduledBroadcast();

		sb.setMoniker(broadcastToActuallyExecute.getMoniker());

		// Maps the wizard's mode to a schedule type. A mode not listed leaves the type unset.
		switch (mode)
		{
			case ExecuteSchedulePanel.ONCE:
				sb.setType(BulkEmailConstants.SCHEDULE_ONCE);
				break;
			case ExecuteSchedulePanel.DAILY:
				sb.setType(BulkEmailConstants.SCHEDULE_DAILY);
				break;
			case ExecuteSchedulePanel.WEEKLY:
				sb.setType(BulkEmailConstants.SCHEDULE_WEEKLY);
				break;
			case ExecuteSchedulePanel.MONTHLY:
				sb.setType(BulkEmailConstants.SCHEDULE_MONTHLY);
				break;
		}

		sb.setProvider(p);
		sb.setTable(tableName);
		sb.setUsingTempTable(isTempTable);

		sb.setStartTime(stime);
		sb.setName(name);

		String d = "";

		// User tables are described by broadcast name, table and provider URI; temporary tables
		// only by broadcast name.
		if (!isTempTable)
		{
			d = EmailServerClientUtils.formatMessage(	"ScheduledDesc.txt",
														broadcastToActuallyExecute.getName(),
														tableName,
														p.getURI());
		}
		else
		{
			d = EmailServerClientUtils.formatMessage(	"ScheduledDesc3.txt",
														broadcastToActuallyExecute.getName());
		}

		// Escaped so that &, < and > in names or URIs become entities.
		d = escape(d);
		sb.setDescription(d);
		BulkEmailServerConnectionInfo info = server.getConnectionInfo();
		// Records the server the schedule was made on as host:port, taken from the live connection
		// info.
		sb.setServer(info.getServerHost() + ":" + info.getPort());
		// WAP entries also carry the subject, web URL and the main broadcast's moniker as app id.
		if (doWap)
		{
			sb.setSubject(broadcast.getSubject());
			sb.setWapUrl(broadcast.getWebUrl(server, 4));
			sb.setAppId(broadcast.getMoniker());
		}
		mgr.addScheduledBroadcast(sb);
	}

	/**
	 * Appends " (n)" to base, counting from 1, until no scheduled broadcast matches. For example,
	 * if "X" and "X (1)" exist, the result is "X (2)". Any exception during the check returns base
	 * unchanged.
	 */
	private static String generateUniqueName(ScheduleManager mgr, String base) throws Exception
	{
		int count = 1;
		Vector slist = mgr.getScheduledBroadcasts();
		String name = base;
		try
		{
			while (DistributionTabber.vectorContains(slist, name))
			{
				name = base + " (" + (count++) + ")";
				name = name.replace('"', '\'');
			}
		}
		catch (Exception ignore)
		{
			return base;
		}

		return name;
	}

	/**
	 * Executes or schedules the broadcast once for every table of every selected list, after
	 * preparing the WAP companion or clearing a WAP driver's app id as executeTable does.
	 */
	protected boolean executeList(int mode, Date start) throws Exception
	{

		BulkEmailBroadcast broadcastToActuallyExecute = null;

		if (m_wap)
		{
			broadcastToActuallyExecute = wapCompanion;
			wapCompanion.setSubject(m_broadcast.getSubject());
			wapCompanion.setWapUrl(m_broadcast.getWebUrl(	m_emailServer,
															4));
			wapCompanion.setAppId(m_broadcast.getMoniker());

		}
		else
		{
			// A broadcast acting as a WAP driver is run here without an app id,
			// so it executes as a plain broadcast.

			AspBroadcast ab = null;
			broadcastToActuallyExecute = m_broadcast;

			if (m_broadcast instanceof AspBroadcast)
			{
				ab = (AspBroadcast) m_broadcast;

				if (ab.isWapDriver())
				{
					ab.setAppId("");
				}
			}
		}

		// Immediate runs reuse one broadcast object and reset its provider and table before each
		// server call. For example, two lists of two tables each give four executions.
		if (mode == ExecuteSchedulePanel.IMMEDIATE)
		{
			Vector lists = m_dpanel.getSelectedLists();
			for (int j = 0; j < lists.size(); j++)
			{
				DistributionList list = (DistributionList) lists.get(j);
				Vector elements = list.getElements();
				for (int i = 0; i < elements.size(); i++)
				{
					DistributionListTableElement te = (DistributionListTableElement) elements.get(i);

					broadcastToActuallyExecute.setProvider(te.getDataProvider());
					broadcastToActuallyExecute.setTable(te.getTable());
					m_wizard.getServerInterface().executeEmailBroadcast(broadcastToActuallyExecute);
				}
			}
			return true;
		}
		else
		{
			// The manager and connection info are fetched once and shared by every entry created
			// below.
			Vector lists = m_dpanel.getSelectedLists();
			ScheduleManager mgr = m_wizard.getServerInterface().getScheduleManager();
			BulkEmailServerConnectionInfo info = m_wizard.getServerInterface().getConnectionInfo();

			for (int j = 0; j < lists.size(); j++)
			{
				DistributionList list = (DistributionList) lists.get(j);
				Vector elements = list.getElements();

				for (int i = 0; i < elements.size(); i++)
				{
					DistributionListTableElement te = (DistributionListTableElement) elements.get(i);
					// Each table gets its own schedule entry, with a name made unique against the
					// manager's current list.
					String name = EmailServerClientUtils.formatMessage(	"ScheduledName.txt",
																		m_broadcast.getMoniker());
					name = name.replace('"', '\'');
					name = generateUniqueName(mgr, name);
					ScheduledBroadcast sb = mgr.newScheduledBroadcast();

					sb.setMoniker(m_broadcast.getMoniker());
					switch (mode)
					{
						case ExecuteSchedulePanel.ONCE:
							sb.setType(BulkEmailConstants.SCHEDULE_ONCE);
							break;
						case ExecuteSchedulePanel.DAILY:
							sb.setType(BulkEmailConstants.SCHEDULE_DAILY);
							break;
						case ExecuteSchedulePanel.WEEKLY:
							sb.setType(BulkEmailConstants.SCHEDULE_WEEKLY);
							break;
						case ExecuteSchedulePanel.MONTHLY:
							sb.setType(BulkEmailConstants.SCHEDULE_MONTHLY);
							break;
					}
					// Each entry points at one list table rather than at the whole list.
					sb.setProvider(te.getDataProvider());
					sb.setTable(te.getTable());
					sb.setStartTime(start.getTime());
					sb.setName(name);
					String d = EmailServerClientUtils.formatMessage(	"ScheduledDesc2.txt",
																		m_broadcast.getName(),
																		list.getName(),
																		te.getTable());
					d = escape(d);
					sb.setDescription(d);
					sb.setServer(info.getServerHost() + ":" + info.getPort());

					// Here the app id is the main broadcast's own app id, not its moniker.
					if (m_wap)
					{
						sb.setSubject(m_broadcast.getSubject());
						sb.setWapUrl(m_broadcast.getWebUrl(	m_emailServer,
															4));
						sb.setAppId(m_broadcast.getAppId());
					}
					mgr.addScheduledBroadcast(sb);
				}
			}
			return true;
		}
	}

	/**
	 * Sends preview messages to the addresses in plist for the table or list source.
	 */
	public boolean previewBroadcast(PreviewWizard wizard, String[] plist) throws Exception
	{
		int pos = m_type.getSelectedIndex();
		if (m_table_panel == null)
		{
			pos++;
		}

		// For SMS broadcasts, bare phone numbers are addressed through the
		// broadcast's SMS gateway.

		if (m_broadcast.getType() == BulkEmailConstants.SMS)
		{
			for (int i = 0; i < plist.length; i++)
			{
				BulkEmailSMSBroadcast sb = (BulkEmailSMSBroadcast) m_broadcast;

				// For SMS, an entry without "@" is treated as a phone number: it is stripped and
				// joined to the broadcast's SMS gateway. The caller's array is changed in place.
				if (plist[i].trim().indexOf("@") == -1)
				{
					String a = BulkEmailUtils.stripPhoneNumber(plist[i].trim());
					plist[i] = a + "@" + sb.getSMSGateway();
				}
			}
		}

		if (pos == 0)
		{
			return previewTable(wizard, plist);
		}
		else if (pos == 1)
		{
			return previewList(wizard, plist);
		}
		else
		{
			throw new Exception("Not implemented yet.");
		}
	}

	/**
	 * Kept open because the ResultSet returned by getPreviewSelectionTable depends on it; it is
	 * closed on the next call or by close().
	 */
	protected Connection	m_selection_connection	= null;

	/**
	 * Returns every row of the current table or first list table, selecting the address column
	 * first. For example, address var email and columns EMAIL, NAME, CITY give "select
	 * email,NAME,CITY from T". A non-null wc is added as a WHERE clause in parentheses.
	 */
	public ResultSet getPreviewSelectionTable(String wc) throws Exception
	{
		// The previous result's connection is closed before a new one replaces it.
		if (m_selection_connection != null)
		{
			m_selection_connection.close();
		}

		String tableName = null;

		// Unlike validateData, this tests the raw index: 0 is the table source only when the table
		// panel exists.
		if (m_table_panel != null && m_type.getSelectedIndex() == 0)
		{
			m_selection_connection = JDBCUtils.getDataConnection(m_table_panel.getProvider());
			tableName = m_table_panel.getTable();
		}
		else if (m_type.getSelectedIndex() == (m_table_panel == null ? 0 : 1))
		{
			DistributionList list = m_dpanel.getSelectedList();
			Vector elements = list.getElements();
			DistributionListTableElement te = (DistributionListTableElement) elements.get(0);
			m_selection_connection = BulkEmailUtils.getDataConnection(te.getDataProvider());
			tableName = te.getTable();
		}

		// Columns equal to the address variable, ignoring case, are skipped so that the address
		// column appears only once, at the front.
		Vector columns = JDBCUtils.getTableColumns(m_selection_connection, tableName, false);
		String vlist = m_broadcast.getAddrVar();

		for (int i = 0; i < columns.size(); i++)
		{
			String c = columns.get(i).toString();
			if (!c.equalsIgnoreCase(m_broadcast.getAddrVar()))
			{
				vlist += ("," + c);
			}
		}
		String sql = "";
		sql = "select " + vlist + " from " + tableName;
		if (wc != null)
		{
			sql += " where (" + wc + ")";
		}
		return m_selection_connection.createStatement().executeQuery(sql);
	}

	/**
	 * Closes the preview connection. Any exception, including the one raised when no connection
	 * was ever opened, is ignored.
	 */
	public void close()
	{
		try
		{
			m_selection_connection.close();
		}
		catch (Exception ignore)
		{

		}
	}

	/**
	 * Checks that table t from provider p has the address column, showing an error dialog and
	 * returning false otherwise.
	 */
	private boolean validateTable(BulkEmailDataProvider p, String t, String addrvar) throws Exception
	{
		// A null column list means the table could not be read, which gets its own NoVar error.
		Vector columns = BulkEmailUtils.getTableColumns(p, t);
		if (columns == null)
		{
			JOptionPane.showMessageDialog(	this,
											m_props.getProperty("NoVar.txt"),
											m_props.getProperty("Error.txt"),
											JOptionPane.ERROR_MESSAGE);
			return false;
		}

		boolean found = false;

		// The column match ignores case; ASP broadcasts skip the check.
		if (m_broadcast.getType() != BulkEmailConstants.ASP)
		{
			for (int j = 0; j < columns.size(); j++)
			{
				if (((String) columns.get(j)).equalsIgnoreCase(addrvar))
				{
					found = true;
					break;
				}
			}
		}
		else
		{
			found = true;	// Generic Broadcasts don't have address vars
		}

		if (!found)
		{
			String msg = EmailServerClientUtils.formatMessage(	"BadAddressWiz.txt",
																addrvar,
																t);
			JOptionPane.showMessageDialog(	this,
											msg,
											m_props.getProperty("Error.txt"),
											JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Turns &, < and > into XML entities for schedule descriptions.
	 */
	private static String escape(String in)
	{
		// & is replaced first so that the entities added by the later replacements are not escaped
		// again. For example, "a<b&c" becomes "a&lt;b&amp;c".
		String out = in.replaceAll("&", "&amp;");
		out = out.replaceAll("<", "&lt;");
		out = out.replaceAll(">", "&gt;");
		return out;
	}

	/**
	 * The provider behind the current source: the table panel's for the table source, the first
	 * table of the first selected list for the list source, and null for the file source.
	 */
	protected JDBCDataProvider getProvider()
	{
		if (m_table_panel != null && m_type.getSelectedIndex() == 0)
		{
			return m_table_panel.getProvider();
		}

		if (m_type.getSelectedIndex() == (m_table_panel == null ? 0 : 1))
		{
			DistributionList list = m_dpanel.getSelectedList();
			Vector elements = list.getElements();
			DistributionListTableElement te = (DistributionListTableElement) elements.get(0);

			return BulkEmailUtils.castProvider(te.getDataProvider());
		}
		return null;
	}

	/**
	 * Table name counterpart of getProvider, with the same index rules and the same null for the
	 * file source.
	 */
	protected String getTable()
	{
		if (m_table_panel != null && m_type.getSelectedIndex() == 0)
		{
			return m_table_panel.getTable();
		}

		if (m_type.getSelectedIndex() == (m_table_panel == null ? 0 : 1))
		{
			DistributionList list = m_dpanel.getSelectedList();
			Vector elements = list.getElements();
			DistributionListTableElement te = (DistributionListTableElement) elements.get(0);
			return te.getTable();
		}
		return null;
	}

	/**
	 * Reads the temporary database settings from the server. Driver, URI and base name are
	 * required; user and password may be null.
	 */
	private void initTemporaryProvider()
	{
		String tempDriver = ServerProperties.getProperty(m_wizard.emailServer, "TempTableDriver",
											null);
		String tempURI = ServerProperties.getProperty(m_wizard.emailServer, "TempTableURI", null);
		String tempUser = ServerProperties.getProperty(m_wizard.emailServer, "TempTableUser", null);
		String tempPass = ServerProperties.getProperty(m_wizard.emailServer, "TempTablePassword",
											null);
		m_temp_base = ServerProperties.getProperty(m_wizard.emailServer, "TempTableBaseName", null);

		if (tempDriver == null || tempURI == null || m_temp_base == null)
		{
			return;
		}

		m_temp_provider = new JDBCDataProviderImpl(tempDriver, tempURI, tempUser, tempPass);
	}

	/**
	 * Starts the row-by-row upload on a ProgressDialog. The dialog calls back the method named
	 * uploadFile on this panel with the dialog and the file, which matches the (ProgressDialog,
	 * File) overload.
	 */
	public boolean uploadFile(Connection c, File in)
	{
		String msg = m_props.getProperty("UploadProgressStart.txt");
		String tit = m_props.getProperty("UploadProgressTit.txt");
		ProgressDialog m_OpRequestUI = new ProgressDialog(this, msg);
		m_OpRequestUI.setTitle(tit);
		m_OpRequestUI.setDelayBeforeProgressCancelDialog(0);
		Object[] plist = new Object[2];
		plist[0] = m_OpRequestUI;
		plist[1] = in;
		// Must be set before exec, since the worker reads the connection from this field.
		m_temp_connection = c;
		m_OpRequestUI.exec(this, "uploadFile", plist);
		// The result is true whatever the worker does; its outcome reaches executeTable through
		// m_temp_abort and m_temp_table.
		return true;
	}

	/**
	 * Batch counterpart of uploadFile; the dialog calls back the (ProgressDialog, File) overload
	 * of uploadFileBatch.
	 */
	public boolean uploadFileBatch(Connection c, File in)
	{
		String msg = m_props.getProperty("UploadProgressStart.txt");
		String tit = m_props.getProperty("UploadProgressTit.txt");
		ProgressDialog m_OpRequestUI = new ProgressDialog(this, msg);
		m_OpRequestUI.setTitle(tit);
		m_OpRequestUI.setDelayBeforeProgressCancelDialog(0);
		Object[] plist = new Object[2];
		plist[0] = m_OpRequestUI;
		plist[1] = in;
		m_temp_connection = c;
		m_OpRequestUI.exec(this, "uploadFileBatch", plist);
		return true;
	}

	/**
	 * Reads the file one address per line and queues an insert into m_temp_table for each accepted
	 * line. All inserts are committed once at the end, and the connection is closed whether the
	 * upload finishes or fails.
	 */
	public boolean uploadFileBatch(ProgressDialog pdlg, File in)
	{
		String addrvar = "";
		if (m_wap)
		{
			addrvar = wapCompanion.getAddrVar();
		}
		else
		{
			addrvar = m_broadcast.getAddrVar();
		}
		Connection c = m_temp_connection;
		BufferedReader bf = null;

		try
		{
			// Auto-commit is off so that the whole batch commits together at the end.
			c.setAutoCommit(false);
			PreparedStatement s = c.prepareStatement("INSERT INTO " + m_temp_table + " (" + addrvar +
					") VALUES(?)");
			bf = new BufferedReader(new FileReader(in));
			String nextLine = bf.readLine();
			while (nextLine != null)
			{
				// Lines are trimmed, and blank lines are skipped without a prompt.
				nextLine = nextLine.trim();
				if (nextLine.length() == 0)
				{
					nextLine = bf.readLine();
					continue;
				}

				try
				{
					if (m_wap)
					{
						nextLine = BulkEmailUtils.stripPhoneNumber(nextLine);
						// WAP lines are stripped as phone numbers; anything shorter than 5
						// characters after stripping is questioned.
						if (nextLine.length() < 5)
						{

							Object[] options = new Object[2];
							options[0] = new String(m_props.getProperty("Yes.txt"));
							options[1] = new String(m_props.getProperty("No.txt"));

							String msg = EmailServerClientUtils.formatMessage(	"BadAddress.txt",
																				nextLine,
																				"Length less than 5.");
							// With custom options, the return value is the index of the chosen
							// button: the Yes label at index 0 equals YES_OPTION and No at index 1
							// equals NO_OPTION. No is the default button.
							int n = JOptionPane.showOptionDialog(	pdlg.getDialog(),
																	msg,
																	EmailServerClientUtils.warningString(),
																	JOptionPane.YES_NO_OPTION,
																	JOptionPane.QUESTION_MESSAGE,
																	null,
																	options,
																	options[1]);

							// Yes skips the line and continues; No or closing the dialog cancels
							// the whole upload.
							if (n == JOptionPane.YES_OPTION)
							{
								// We don't upload this address
							}
							else if (n == JOptionPane.NO_OPTION || n == JOptionPane.CLOSED_OPTION)
							{
								// Cancelling disposes the dialog, releases the reader and
								// statement, restores auto-commit, drops the temporary table,
								// closes the connection and sets the abort flag.
								pdlg.dispose();
								bf.close();
								s.close();
								c.setAutoCommit(true);
								c.createStatement().execute("drop table " + m_temp_table);
								c.close();
								m_temp_table = null;
								m_temp_abort = true;
								return false;
							}

							nextLine = bf.readLine();
							continue;
						}
					}
					else
					{
						// The InternetAddress is built only for its parsing, which throws on a
						// malformed address and sends the line to the prompt below.
						InternetAddress a = new InternetAddress(nextLine);
					}
				}
				catch (Exception bae)
				{
					// The same Yes/No prompt, showing the parser's message as the reason.
					Object[] options = new Object[2];
					options[0] = new String(m_props.getProperty("Yes.txt"));
					options[1] = new String(m_props.getProperty("No.txt"));

					String msg = EmailServerClientUtils.formatMessage(	"BadAddress.txt",
																		nextLine,
																		bae.getMessage());
					int n = JOptionPane.showOptionDialog(	pdlg.getDialog(),
															msg,
															EmailServerClientUtils.warningString(),
															JOptionPane.YES_NO_OPTION,
															JOptionPane.QUESTION_MESSAGE,
															null,
															options,
															options[1]);

					if (n == JOptionPane.YES_OPTION)
					{
						// We don't upload this address
					}
					else if (n == JOptionPane.NO_OPTION || n == JOptionPane.CLOSED_OPTION)
					{
						pdlg.dispose();
						bf.close();
						s.close();
						c.setAutoCommit(true);
						c.createStatement().execute("drop table " + m_temp_table);
						c.close();
						m_temp_table = null;
						m_temp_abort = true;
						return false;
					}
					nextLine = bf.readLine();
					continue;
				}

				// Upload it
				String m = EmailServerClientUtils.formatMessage("UploadProgress.txt", nextLine);
				pdlg.setMessage(m);
				s.setString(1, nextLine);
				// Accepted lines are only queued here; nothing reaches the database until
				// executeBatch.
				s.addBatch();
				nextLine = bf.readLine();
			}
			// The batch runs and commits only after the whole file has been read, so a cancel
			// before this point inserts nothing.
			s.executeBatch();
			c.commit();
			c.setAutoCommit(true);
			s.close();
			bf.close();
			c.close();
		}
		catch (Exception e)
		{
			// On failure the flag stops execution, the dialog closes, the error is shown, and the
			// reader and connection are closed.
			m_temp_abort = true;
			pdlg.dispose();
			EmailServerClientUtils.postExceptionDialog(this, e);
			try
			{
				if (bf != null)
				{
					bf.close();
				}
				c.close();
			}
			catch (Exception ouch)
			{
			}
			return false;
		}

		return true;
	}

	/**
	 * Row-by-row counterpart of uploadFileBatch, used when batching is unsupported or fails. It
	 * applies the same line validation and the same Yes/No prompts.
	 */
	public boolean uploadFile(ProgressDialog pdlg, File in)
	{
		String addrvar = "";
		if (m_wap)
		{
			addrvar = wapCompanion.getAddrVar();
		}
		else
		{
			addrvar = m_broadcast.getAddrVar();
		}
		Connection c = m_temp_connection;
		BufferedReader bf = null;

		try
		{
			bf = new BufferedReader(new FileReader(in));
			String nextLine = bf.readLine();
			while (nextLine != null)
			{
				nextLine = nextLine.trim();
				if (nextLine.length() == 0)
				{
					nextLine = bf.readLine();
					continue;
				}

				try
				{
					if (m_wap)
					{
						// The same WAP rule: a number shorter than 5 characters after stripping
						// triggers the prompt.
						nextLine = BulkEmailUtils.stripPhoneNumber(nextLine);
						if (nextLine.length() < 5)
						{

							Object[] options = new Object[2];
							options[0] = new String(m_props.getProperty("Yes.txt"));
							options[1] = new String(m_props.getProperty("No.txt"));

							String msg = EmailServerClientUtils.formatMessage(	"BadAddress.txt",
																				nextLine,
																				"Length less than 5.");
							int n = JOptionPane.showOptionDialog(	pdlg.getDialog(),
																	msg,
																	EmailServerClientUtils.warningString(),
																	JOptionPane.YES_NO_OPTION,
																	JOptionPane.QUESTION_MESSAGE,
																	null,
																	options,
																	options[1]);

							if (n == JOptionPane.YES_OPTION)
							{
								// We don't upload this address
							}
							else if (n == JOptionPane.NO_OPTION ||
										n == JOptionPane.CLOSED_OPTION)
							{
								// Cancelling drops the temporary table and closes the connection.
								// Rows inserted before the cancel go with the table.
								pdlg.dispose();
								bf.close();
								c.createStatement().execute("drop table " + m_temp_table);
								c.close();
								m_temp_table = null;
								m_temp_abort = true;
								return false;
							}

							nextLine = bf.readLine();
							continue;
						}
					}
					else
					{
						InternetAddress a = new InternetAddress(nextLine);
					}
				}
				catch (Exception bae)
				{
					Object[] options = new Object[2];
					options[0] = new String(m_props.getProperty("Yes.txt"));
					options[1] = new String(m_props.getProperty("No.txt"));

					String msg = EmailServerClientUtils.formatMessage(	"BadAddress.txt",
																		nextLine,
																		bae.getMessage());
					int n = JOptionPane.showOptionDialog(	pdlg.getDialog(),
															msg,
															EmailServerClientUtils.warningString(),
															JOptionPane.YES_NO_OPTION,
															JOptionPane.QUESTION_MESSAGE,
															null,
															options,
															options[1]);

					if (n == JOptionPane.YES_OPTION)
					{
						// We don't upload this address
					}
					else if (n == JOptionPane.NO_OPTION || n == JOptionPane.CLOSED_OPTION)
					{
						pdlg.dispose();
						bf.close();
						c.createStatement().execute("drop table " + m_temp_table);
						c.close();
						m_temp_table = null;
						m_temp_abort = true;
						return false;
					}
					nextLine = bf.readLine();
					continue;
				}

				// Upload it
				String m = EmailServerClientUtils.formatMessage("UploadProgress.txt", nextLine);
				pdlg.setMessage(m);
				// A fresh statement is prepared and closed for each line, so every row is inserted
				// as soon as it is accepted, under the connection's current commit mode.
				String sql = "INSERT INTO " + m_temp_table + " (" + addrvar +
						") VALUES(?)";
				PreparedStatement s = c.prepareStatement(sql);
				s.setString(1, nextLine);
				s.execute();
				s.close();

				nextLine = bf.readLine();
			}
			// After the last line the reader and connection are closed; the table stays for
			// executeTable to use.
			bf.close();
			c.close();
		}
		catch (Exception e)
		{
			// Same failure handling as the batch version: set the abort flag, close the dialog,
			// report the error and close resources.
			m_temp_abort = true;
			pdlg.dispose();
			EmailServerClientUtils.postExceptionDialog(this, e);
			try
			{
				if (bf != null)
				{
					bf.close();
				}
				c.close();
			}
			catch (Exception ouch)
			{
			}
			return false;
		}
		return true;
	}

}
