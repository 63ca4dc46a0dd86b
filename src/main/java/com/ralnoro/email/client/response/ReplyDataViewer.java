/*
 * Shows reply and opt-out data from a bulk email server in a two-tab pane, with a menu bar, tool
 * bar and table popup built from XML resources. Every command from those bars arrives at
 * processCommand, which mostly forwards to the panel of the currently selected tab and wraps
 * longer work in setBusy(true) and setBusy(false). setMenuState enables or disables the copy,
 * select, print, save and export items from the current table's selection, rows and columns, then
 * turns export off for non-admin users. show asks the server to hold, and dispose closes the tab
 * connections, the server and the stop listener.
 */
package com.ralnoro.email.client.response;

import com.ralnoro.email.client.ClientStopListener;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.connections.manager.JDBCConnectionEditor;
import com.ralnoro.jdbc.util.selectors.JDBCOpenTableDialog;
import com.ralnoro.jdbc.util.viewer.JDBCTableViewer;
import com.ralnoro.swing.util.SASJavaHelp;
import com.ralnoro.visuals.common.ClientFrame;
import com.ralnoro.visuals.common.MuteXMLMenuBar;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.common.MuteXMLToolBar;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLHelpEvent;
import com.ralnoro.visuals.util.XMLHelpListener;
import com.ralnoro.visuals.util.XMLMenuBar;
import com.ralnoro.visuals.util.XMLPopupMenu;
import com.ralnoro.visuals.util.XMLToolBar;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

/**
 * This is the query viewer
 */

public class ReplyDataViewer extends ClientFrame implements XMLCommandListener,
		XMLHelpListener, QueryWindow {

	private static final long serialVersionUID = 1L;
	private SASJavaHelp sasJH = new SASJavaHelp("bes");
	private ReplyTabber tabber = null;
	private XMLMenuBar menuBar;
	private XMLToolBar toolBar;
	private XMLPopupMenu popup;

	private JTextField status;
	private BulkEmailServer m_server = null;
	/**
	 * Static, so it is shared by every viewer in the JVM: setPageFormat on one window changes the
	 * page format seen by all of them. It starts as the printer job's default page when the class
	 * loads.
	 */
	private static PageFormat m_pf = PrinterJob.getPrinterJob()
			.defaultPage();
	
	 /**
	  * Static preferences node for this package, shared by all instances and returned by
	  * getPreferences.
	  */
	 public static Preferences m_prefs = Preferences.userNodeForPackage(ReplyDataViewer.class);
	Properties m_props = EmailServerClientUtils.getProperties();
	private ClientStopListener m_stop_listener = null;
	/**
	 * Computed once in the constructor; setMenuState uses it to force export and jdbc_dialog items
	 * off for non-admins.
	 */
	private boolean m_admin = false;


	/**
	 * The tabber must exist before initWindow, because initWindow places it in the layout and ends
	 * with setMenuState, which reads the tabber's current table. The stop listener is attached
	 * last, once the window is built.
	 */
	public ReplyDataViewer(BulkEmailBounceConfig bconfig, BulkEmailServer server)
			throws Exception {
		m_server = server;
		m_admin = BulkEmailMonitor.isAdmin(server);
		tabber = new ReplyTabber(this, server);
		initWindow();
		m_stop_listener = new ClientStopListener(this, server);
	}

	private void initWindow() throws Exception {
		EmailServerClientUtils.setLookAndFeel(this);
		status = new JTextField();
		status.setEditable(false);
		status.setText("   ");
		Border border = BorderFactory.createLoweredBevelBorder();
		status.setBorder(border);
		// If any of the three XML resources fails to load, the exception is printed and window
		// setup continues with the bars built so far.
		try {
			toolBar = MuteXMLToolBar
					.create("com/ralnoro/email/client/res/QueryViewerTB.xml",
							"com/ralnoro/email/client/res/",
							"com/ralnoro/email/client/res/",
							1);
			toolBar.setFloatable(false);
			menuBar = MuteXMLMenuBar
					.create("com/ralnoro/email/client/res/QueryViewerMB.xml",
							"com/ralnoro/email/client/res/",
							"com/ralnoro/email/client/res/",
							0);
			menuBar.setItemsVisible("optout_remove", true);
			
			// The popup is not added to the layout; it is only shown on demand by postPopup.
			popup = MuteXMLPopupMenu
					.create("com/ralnoro/email/client/res/TablePopup.xml",
							"com/ralnoro/email/client/res/",
							"com/ralnoro/email/client/res/", 0);
			menuBar.addHelpListener(this);
			menuBar.addCommandListener(this);
			toolBar.addHelpListener(this);
			toolBar.addCommandListener(this);
			popup.addHelpListener(this);
			popup.addCommandListener(this);

			// add the components
			getContentPane().add(toolBar, BorderLayout.NORTH);
			setJMenuBar(menuBar);
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}

		// allow for confirmation right here if you want it here
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// With the default close operation doing nothing, this listener decides. exitConfirmation
		// returns true, so closing the window always runs the overridden dispose and its cleanup.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (exitConfirmation())
					dispose();
			}
		});
		Container contentPane = getContentPane();
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		panel.add(tabber, BorderLayout.CENTER);
		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new GridBagLayout());
		JPanel bogus = new JPanel();
		bogus.setLayout(new BorderLayout());
		bogus.add(status, BorderLayout.CENTER);
		// BOTH fill with a large weightx lets the status field stretch across the full width of
		// the bottom strip.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weighty = 1.0;
		gbc.weightx = 20.0;
		gbc.anchor = GridBagConstraints.NORTH;
		statusPanel.add(bogus, gbc);
		panel.add(statusPanel, BorderLayout.PAGE_END);

		contentPane.add(panel, BorderLayout.CENTER);
		
	
		// A missing or unreadable icon is ignored and the frame keeps its default icon.
		try
		{
			ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Query.gif"));
			setIconImage(ic.getImage());
		}
		catch(Exception ee)
		{ //ignore
		}
		setWindowTitle();
		setSize(600, 800);
		setLocationRelativeTo(null);  // center the window on the screen
		// The initial item states reflect the first tab's table, since the tabber starts on tab 0.
		setMenuState();
	}
	
	private void setWindowTitle()
	{
		try
		{
			setTitle(m_props.getProperty("QueryReplyDataTitle.txt"));
		}
		catch(Exception e)
		{
			
		}	
		
	}

	// GUI Implementations

	public void processCommand(XMLCommandEvent evt) {
		// Commands are matched by exact string; a null or unknown command does nothing.
		String command = null;
		command = evt.getCommand();
		if (command != null) {

			if (command.equals("_save_as_"))
				saveAs(true);
			else if (command.equals("_save_as_sels_"))
				saveAs(false);
			else if (command.equals("_print_"))
				printDlg();
			else if (command.equals("_export_"))
				export(true);
			else if (command.equals("_export_sels_"))
				export(false);
			else if (command.equals("_preview_"))
				printPreviewDlg();
			else if (command.equals("_email_"))
			  new MailQueryDialog(this, m_server, tabber.getCurrentPanel().getTable());
			else if (command.equals("_page_setup_"))
				pageSetupDlg();
			else if (command.equals("_refresh_"))
				refresh();
			else if (command.equals("_jdbc_config_")) {
				// The server's connection manager is installed in the static factory only for the
				// duration of the dialog and cleared afterwards. If fetching it fails, the error
				// is ignored and the dialog still opens.
				try {
				JDBCNamedConnectionManager n = m_server.getConnectionManager();
				JDBCNamedConnectionFactory.setConnectionManager(n);
				} catch (Exception e) {
					;
				}
				setBusy(true);
				try {
				JDBCConnectionEditor jdbcDialog =
								new JDBCConnectionEditor(this, "", false);
				jdbcDialog.post();
				} catch (Exception e) { e.printStackTrace();}
				setBusy(false);
				JDBCNamedConnectionFactory.setConnectionManager(null);
			} else if (command.equals("_vt_")) {
				try {
					JDBCNamedConnectionManager n = m_server.getConnectionManager();
					JDBCNamedConnectionFactory.setConnectionManager(n);
					} catch (Exception e) {
						;
					}
				setBusy(true);
				JDBCOpenTableDialog openDlg = new JDBCOpenTableDialog(this);
				// A table viewer opens only when the dialog returns true; the admin flag is asked
				// of the server again here rather than read from m_admin.
				boolean execute = openDlg.post();
				if (execute) {
					try {
					JDBCTableViewer viewer =
							new JDBCTableViewer(this,
									openDlg.getProvider(),
									openDlg.getTable(),
									BulkEmailMonitor.isAdmin(m_server));
					viewer.show();
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
				setBusy(false);
				// Runs whether or not a table was opened, so the factory never keeps this server's
				// manager after the command.
				JDBCNamedConnectionFactory.setConnectionManager(null);
			} else if (command.equals("_close_")) {
				if (exitConfirmation())
					this.dispose();
			} else if (command.equals("_copy_"))
				copy();
			else if (command.equals("_select_all_"))
				selectAll();
			else if (command.equals("_help_")) {
				sasJH.showHelp("bes_intro");
			} else if (command.equals("_help2_"))
				sasJH.showHelp("bes_queryreplydata");
			else if (command.equals("_help3_"))
				sasJH.showHelp("bes_edit_index");
			else if (command.equals("_opt_remove_"))
				doOptOutRemoval();
			else if (command.equals("_about_")) {
				setBusy(true);
				QueryViewerAboutDialog aboutDlg = new QueryViewerAboutDialog(
						this, m_server);
				aboutDlg.show();
				setBusy(false);
			}
		}
	} //  process Command
	
	/**
	 * Busy sets the wait cursor on the frame, bars, status line and tabber and disables the tool
	 * bar; not busy passes a null cursor, which restores the inherited one, and re-enables it. The
	 * current tab's panel is told the same state.
	 */
	public void setBusy(boolean busy)
	{
		Cursor c = null;
		if (busy)
			c = new Cursor(Cursor.WAIT_CURSOR);
		else
			c = null;
		setCursor(c);
		menuBar.setCursor(c);
		toolBar.setCursor(c);
		status.setCursor(c);
		tabber.setCursor(c);
		toolBar.setEnabled(!busy);
		tabber.getCurrentPanel().setBusy(busy);
	} // set busy
	
	public void setStatus(String text)
	{
		status.setText(text);
	}
	
	public void displayHelp(XMLHelpEvent e)
	{
		status.setText(e.getHelp());
	}

  /**
   * A few spaces rather than an empty string keep the status line holding text after help is
   * cleared.
   */
  public void unDisplayHelp(XMLHelpEvent e)
	{
		status.setText("    ");
	}
	
	public void refresh()
	{
		setBusy(true);
		tabber.getCurrentPanel().refresh();			
		setBusy(false);
	}
	
	public JTextField getStatusLine()
	{
		return status;
	}

	/**
	 * Always allows closing, both from the window's close button and the _close_ command.
	 */
	public boolean exitConfirmation() {
		// always return true
		return true;
	}

	/**
	 * Always returns null, so callers going through QueryWindow must handle a null Tabber from
	 * this viewer.
	 */
	public Tabber getTabber() {
		return null;
	}

	public Preferences getPreferences() {
		return m_prefs;
	}

	/**
	 * Always returns null; this viewer has no broadcast.
	 */
	public BulkEmailBroadcast getBroadcast() {
		return null;
	}

	public BulkEmailServer getServer() {
		return m_server;
	}

	public PageFormat getPageFormat() {
		return m_pf;
	}

	public void setPageFormat(PageFormat pf) {
		m_pf = pf;
		
	}

	/**
	 * Scans every frame in the JVM and returns the first visible ReplyDataViewer in
	 * Frame.getFrames order, or null if none is visible. Hidden or disposed viewers are skipped.
	 */
	public static ReplyDataViewer getQueryViewer() {
		// find a visible reply data viewer frame
		System.gc();
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] instanceof ReplyDataViewer) {
				ReplyDataViewer rv = (ReplyDataViewer) frames[i];
				if (rv.isVisible())
					return rv;
			}
		}
		return null; // default
	}

	public JFrame getFrame() {
	 return this;
	}

	public void printDlg() {
		tabber.getCurrentPanel().printDlg(this);
	} // printDlg

	public void pageSetupDlg() {
		tabber.getCurrentPanel().pageSetupDlg(this);
	}

	public void printPreviewDlg() {
		tabber.getCurrentPanel().printPreviewDlg(this);
	}

	public void closeConnections() {
		tabber.closeConnections();
	}

	/**
	 * The menu state is recomputed afterwards because selecting all rows changes whether copy is
	 * enabled.
	 */
	public void selectAll() {
		tabber.getCurrentPanel().selectAll(this);
		setMenuState();
	}

	public void saveAs(boolean all) {
		setBusy(true);
		tabber.getCurrentPanel().saveAs(this, all);
		setBusy(false);
	}

	public void copy() {
		tabber.getCurrentPanel().copy(this);
	}

	public void export(boolean all) {
		setBusy(true);
		tabber.getCurrentPanel().export(this,all);
		setBusy(false);
	}

	/**
	 * Example: a table with 3 columns and 0 rows gives copy off, select off, and print, saveAs and
	 * export on. The select items exist only on the menu bar and popup. Any exception, such as
	 * having no current table, is printed and the admin check below still runs.
	 */
	public void setMenuState() {
		try {
			JTable table = tabber.getCurrentPanel().getTable();
			if (table.getSelectedRowCount() > 0) {
				menuBar.setItemsState("copy", true);
				toolBar.setItemsState("copy", true);
				popup.setItemsState("copy", true);
			} else {
				menuBar.setItemsState("copy", false);
				toolBar.setItemsState("copy", false);
				popup.setItemsState("copy", false);
			}
			if (table.getRowCount() > 0) {
				menuBar.setItemsState("select", true);
				popup.setItemsState("select", true);
			} else {
				menuBar.setItemsState("select", false);
				popup.setItemsState("select", false);
			}

			if (table.getColumnModel().getColumnCount() > 0) {
				menuBar.setItemsState("print", true);
				toolBar.setItemsState("print", true);
				popup.setItemsState("print", true);
				menuBar.setItemsState("saveAs", true);
				toolBar.setItemsState("saveAs", true);
				popup.setItemsState("saveAs", true);
				menuBar.setItemsState("export", true);
				toolBar.setItemsState("export", true);
				popup.setItemsState("export", true);

			} else {
				menuBar.setItemsState("print", false);
				toolBar.setItemsState("print", false);
				popup.setItemsState("print", false);
				menuBar.setItemsState("saveAs", false);
				toolBar.setItemsState("saveAs", false);
				popup.setItemsState("saveAs", false);
				menuBar.setItemsState("export", false);
				toolBar.setItemsState("export", false);
				popup.setItemsState("export", false);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// admin stuff
		if (!m_admin) {
			menuBar.setItemsState("export", false);
			toolBar.setItemsState("export", false);
			popup.setItemsState("export", false);
			menuBar.setItemsState("jdbc_dialog", false);

		}

	}

	/**
	 * The frame is disposed first, then tab connections, server and stop listener are closed.
	 * Server and listener failures are printed separately so one does not stop the other.
	 */
	public void dispose() {
		super.dispose();
		// closeout the connections
		closeConnections();
		try {
			m_server.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			m_stop_listener.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void postPopup(MouseEvent e) {
		// post the popup menu
		popup.show(e.getComponent(), e.getX(), e.getY());

	}

	/**
	 * The server is put on hold only after the frame is shown; a failure is printed and the window
	 * stays open.
	 */
	public void show() {
		super.show();
		try {
			m_server.hold();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a free-text input dialog with an empty default. Cancel returns null and all-blank
	 * input is ignored. Otherwise the trimmed text is removed from the opt-out table and the
	 * opt-out tab is refreshed so the removal shows at once.
	 */
	public void doOptOutRemoval() {
		Object[] possibilities = null;
		String address = (String) JOptionPane.showInputDialog(this,
				m_props.getProperty("RemoveOptOut.txt"),
				 m_props.getProperty("RemoveOptOutTit.txt"),
				JOptionPane.PLAIN_MESSAGE, null, possibilities, "");

		// if an address was entered, remove it
		if (address != null && (address.trim().length() != 0) ) {
			// remove from opt outs
			try {
				m_server.removeFromOptOutTable(address.trim());
				tabber.refreshOptOuts();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

} // viewer
