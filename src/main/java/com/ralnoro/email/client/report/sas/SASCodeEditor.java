package com.ralnoro.email.client.report.sas;

import com.ralnoro.editor.CodeEditor;
import com.ralnoro.editor.CodeEditorPane;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.SASOOBAdapter;
import com.ralnoro.email.client.SASOOBAdapterJob;
import com.ralnoro.email.client.SASOOBAdapterResults;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCConnectionEditor;
import com.ralnoro.jdbc.util.selectors.JDBCOpenTableDialog;
import com.ralnoro.jdbc.util.viewer.JDBCTableViewer;
import com.ralnoro.swing.util.SASJavaHelp;
import com.ralnoro.visuals.common.ClientFrame;
import com.ralnoro.visuals.common.MuteXMLMenuBar;
import com.ralnoro.visuals.common.MuteXMLToolBar;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.common.browser.BrowserUtils;
import com.ralnoro.visuals.common.browser.ExplorerPanel;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLHelpEvent;
import com.ralnoro.visuals.util.XMLHelpListener;
import com.ralnoro.visuals.util.XMLMenuBar;
import com.ralnoro.visuals.util.XMLToolBar;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

public class SASCodeEditor extends ClientFrame 
			  		  implements XMLCommandListener, XMLHelpListener, 
			  		             UndoableEditListener, CaretListener
{
	private static final long serialVersionUID = 1L;
	private SASJavaHelp sasJH = new SASJavaHelp("bes");
	
	private XMLMenuBar menuBar;
	private XMLToolBar toolBar;
	private JTextField status;
	private JLabel line;
	private JLabel column;
	private BulkEmailServer m_server;
	private String m_prev_code = null;
	private String m_search_term = null;
	public static Preferences m_prefs = Preferences.userNodeForPackage(SASCodeEditor.class);
	static Properties m_props = EmailServerClientUtils.getProperties();
	private SASOOBAdapterJob m_sas_job = null;
	private JSplitPane m_split_pane;
	private JSplitPane m_top_pane;
	private CodeEditor m_editor = null;
	private ExplorerPanel m_explorer = null;
	private BasicWebPanel m_basic_panel = null;
	private Object m_target = null;
	private SASCodeEditor m_self = this;
	private JTabbedPane m_tabbed_pane = new JTabbedPane();
	private LogPanel m_log = null;
	private String m_error_url = null;
	private File m_error_file = null;
	private String m_start_url = null;
	private String m_nojava_url = null;
	private TargetTab m_target_tab = null;
	private RunPropertiesTab m_prop_tab = null;
	private Properties m_server_props = null;
	private EditorPanel m_compiled_tab = null;
	private ImageIcon m_success = null;
	private ImageIcon m_target_icon = null;
	private ImageIcon m_errors = null;
	private ImageIcon m_warnings = null;
	private ImageIcon m_sas_code = null;
	private ImageIcon m_prop_icon = null;
	private String m_current_url = null;
	
	public SASCodeEditor(BulkEmailServer server, SASOOBAdapterJob sasJob, Object target) throws Exception {
		
		// First we write out the files needed.
		m_server = server;
		m_sas_job = sasJob;
		m_target = target;
		// The error page is kept both as a URL for the explorer panel and as a File for the basic
		// panel.
		File ef = File.createTempFile("bes_error", ".html");
		m_error_file = ef;
		m_error_url = ef.toURL().toExternalForm();
		FileOutputStream os = new FileOutputStream(ef);
        OutputStreamWriter w = new OutputStreamWriter(os, "UTF-8");
        PrintWriter out = new PrintWriter(w);
		// A missing page text makes write throw, which fails construction.
		out.write(m_props.getProperty("SASErrorPage.txt"));
		out.close();
		ef = File.createTempFile("bes_start", ".html");
		m_start_url = ef.toURL().toExternalForm();
		os = new FileOutputStream(ef);
        w = new OutputStreamWriter(os, "UTF-8");
        out = new PrintWriter(w);
		out.write(m_props.getProperty("SASStartPage.txt"));
		out.close();
		// This uses the same prefix as the start page. createTempFile still gives a distinct file.
		ef = File.createTempFile("bes_start", ".html");
		m_nojava_url = ef.toURL().toExternalForm();
		os = new FileOutputStream(ef);
        w = new OutputStreamWriter(os, "UTF-8");
        out = new PrintWriter(w);
		out.write(m_props.getProperty("SASNoJavaPage.txt"));
		out.close();
		
		initWindow();
	}

	/**
	 ***********************************************************************
	 * @throws Exception
	 *
	 */
	private void initWindow() throws Exception {
		
		try {
			ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/SASProgrammingWindows.gif"));
			setIconImage(ic.getImage());
			m_target_icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Target.gif"));
			m_sas_code = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/CustomSASCode.gif"));
			m_errors = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/CodeInvalid.gif"));
			m_success = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/CodeValid.gif"));
			m_warnings = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/CodeOptimize.gif"));
			m_prop_icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Properties.gif"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		EmailServerClientUtils.setLookAndFeel(this);
		
		// Setup the status bar components.
		status = new JTextField();
		status.setEditable(false);
		status.setText("   ");

		line = new JLabel();
		line.setText(EmailServerClientUtils.formatMessage("Line.txt", Integer.toString(1)));
		column = new JLabel();
		column.setText(EmailServerClientUtils.formatMessage("Column.txt", Integer.toString(1)));
		
		// Line and column labels get a fixed 70-pixel width and the label's own height, so the
		// status bar does not shift as the numbers change.
		int fixedHeight = line.getPreferredSize().height;
		Dimension fixedSize = new Dimension(70, fixedHeight);
		line.setMinimumSize(fixedSize);
		line.setMaximumSize(fixedSize);
		line.setPreferredSize(fixedSize);
		column.setMinimumSize(fixedSize);
		column.setMaximumSize(fixedSize);
		column.setPreferredSize(fixedSize);
		
		// borders for status stuff.
		Border border1 = BorderFactory.createLoweredBevelBorder();
		status.setBorder(border1);
		line.setBorder(border1);
		column.setBorder(border1);
		
		// Setup the menu bar and the toolbar.
		try {
			toolBar = MuteXMLToolBar.create(
				"com/ralnoro/email/client/res/SASEditorTB.xml", "com/ralnoro/email/client/res/", 
				"com/ralnoro/email/client/res/", 1);
			toolBar.setFloatable(false);
			menuBar = MuteXMLMenuBar.create(
				"com/ralnoro/email/client/res/SASEditorMB.xml", "com/ralnoro/email/client/res/", 
				"com/ralnoro/email/client/res/", 0);
			// The external-browser items stay off until a run succeeds.
			toolBar.setItemsState("ie", false);
			menuBar.setItemsState("ie", false);
			
			// Check the clipboard here. Setup paste state based upon
			// the state of the system clipboard.
			try {
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				Transferable trans = clipboard.getContents(null);
				// Paste is enabled when the clipboard holds anything at all, whatever its flavor.
				// If the clipboard cannot be read, paste keeps its initial state.
				if (trans != null)
					setPasteState(true);
				else
					setPasteState(false);
			}
			catch (Exception e) { }
			
			menuBar.addHelpListener(this);
			menuBar.addCommandListener(this);
			toolBar.addHelpListener(this);
			toolBar.addCommandListener(this);
			getContentPane().add(toolBar, BorderLayout.NORTH);
			setJMenuBar(menuBar);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Listen for the close button.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e) {
				if (exitConfirmation()) {
					dispose();
					EmailServerClientUtils.exitCheck();
				}
			}
		});
		
		// Setup the content pane.
		Container contentPane = getContentPane();
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		GridBagConstraints gbc = new GridBagConstraints();
		
		// Setup the main split pane.
		m_split_pane = new JSplitPane();
		
		// setup the log stuff and the target stuff.
		m_log = new LogPanel(this);
		m_target_tab = new TargetTab(this, m_server, m_sas_job, m_target);
		m_tabbed_pane.addTab(m_props.getProperty("SASLog.txt"), m_warnings, m_log);
		// Batch jobs get no target tab, which shifts the index of every later tab down by one.
		if (!m_sas_job.getJobType().equalsIgnoreCase("batch"))
			m_tabbed_pane.addTab(m_props.getProperty("SASTarget.txt"), m_target_icon, m_target_tab);
		
		// properties tab.
		m_prop_tab = new RunPropertiesTab(m_server);
		m_tabbed_pane.addTab(m_props.getProperty("SASProperties.txt"), m_prop_icon, m_prop_tab);
		
		// compiled tabs.
		m_compiled_tab = new EditorPanel(this);
		m_tabbed_pane.addTab(m_props.getProperty("SASCompiledCode.txt"), m_sas_code, m_compiled_tab);
		
		m_split_pane.setBottomComponent(m_tabbed_pane);
		m_split_pane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		
		// Now setup the top being a split pane with code editor and a
		// web browser in the preview area.
		m_top_pane = new JSplitPane();
		m_editor = new CodeEditor(this);
		
		// Setup popup editing.
		new CodePopup(m_editor, this);
		new CodePopup(m_log.getEditor(), this);
		new CodePopup(m_compiled_tab.getEditor(), this);
		
		// Add stuff to the panes.
		m_top_pane.setLeftComponent(m_editor);
		// Only browser preference 2 tries the ExplorerPanel. If its native library fails to load,
		// the BasicWebPanel is used instead.
		boolean explorerStyle = BrowserUtils.getBrowserPreference() == BrowserUtils.INTERNET_EXPLORER;
		try {
			if (explorerStyle) {
				m_explorer = new ExplorerPanel();
			}
		}
		catch (java.lang.UnsatisfiedLinkError le) {
			le.printStackTrace();
		}
		if (m_explorer == null) {
			m_basic_panel = new BasicWebPanel();
			m_top_pane.setRightComponent(m_basic_panel);
		}
		else
			m_top_pane.setRightComponent(m_explorer);
		m_split_pane.setTopComponent(m_top_pane);
		
		// Now add the split pane to the content pane.
		panel.add(m_split_pane, BorderLayout.CENTER);

		// Divider positions are restored from user preferences, 425 and 350 pixels by default.
		// They are saved again in dispose.
		m_top_pane.setDividerLocation(m_prefs.getInt("saseditor.splithwidth", 425));
		m_split_pane.setDividerLocation(m_prefs.getInt("saseditor.splitvwidth", 350));

		// Allow the split panes to shrink their components fully.
		try {
			((JComponent) m_top_pane.getLeftComponent()).setMinimumSize(new Dimension(0,0));
			((JComponent) m_top_pane.getRightComponent()).setMinimumSize(new Dimension(0,0));
			((JComponent) m_split_pane.getTopComponent()).setMinimumSize(new Dimension(0,0));
			((JComponent) m_split_pane.getBottomComponent()).setMinimumSize(new Dimension(0,0));
		}
		catch (Exception e) {
		}

		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new GridBagLayout());
		
		// Ok add the bogus panel with the BorderLayout to make sure that we get
		// the status element to expand.
		JPanel bogus = new JPanel();
		bogus.setLayout(new BorderLayout());
		bogus.add(status, BorderLayout.CENTER);
		
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0,0,0,0);
		gbc.gridx = 0; gbc.gridy = 1;
		// Weight 20 against 1 and 1 gives the status field 20/22 of any spare width. Example: 220
		// spare pixels give 200 to status and 10 each to line and column.
		gbc.weighty = 1.0; gbc.weightx = 20;
		gbc.anchor = GridBagConstraints.NORTH;
		statusPanel.add(bogus, gbc);
		
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0,0,0,0);
		gbc.gridx = 1; gbc.gridy = 1;
		gbc.weighty = 1.0; gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.NORTH;
		statusPanel.add(line, gbc);
		
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0,0,0,0);
		gbc.gridx = 2; gbc.gridy = 1;
		gbc.weighty = 1.0; gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.NORTH;
		statusPanel.add(column, gbc);
		
		panel.add(statusPanel, BorderLayout.PAGE_END);
		contentPane.add(panel, BorderLayout.CENTER);

		setWindowTitle();
		setSize(900, 600);
		setLocationRelativeTo(null);
		m_editor.getEditorPane().addCaretListener(this);
		
		// Now remove the window listener as we do our own.
		WindowListener[] listeners = this.getWindowListeners();
		// Removes any CodeEditorPane window listeners, so closing goes only through the handler
		// above and its exitConfirmation.
		for (int i = listeners.length-1; i >= 0; i--) {
			if (listeners[i] instanceof CodeEditorPane) {
				this.removeWindowListener(listeners[i]);
			}
		}
		
		EmailServerClientUtils.setLookAndFeel(this);
	}

	/**
	 ***********************************************************************
	 * Ask the server for the SAS code.
	 *
	 */
	public void init() {

		// Show progress while initializing.
		String msg = EmailServerClientUtils.formatMessage("SASInit.txt", m_sas_job.getJobDesc());
		String tit = m_props.getProperty("SASInitTit.txt");
		ProgressDialog m_OpRequestUI = new ProgressDialog(m_self, msg);
        m_OpRequestUI.setTitle(tit);

        // Just kick off the raw function.
		m_OpRequestUI.setDelayBeforeProgressCancelDialog(500);
		Object[] plist = new Object[1];
		plist[0] = m_OpRequestUI;
		// initImmediate is named by string here, so its name and parameters must stay in step with
		// plist.
		m_OpRequestUI.exec(this, "initImmediate", plist);
	}
	
	/**
	 ***********************************************************************
	 * Final init immediate
	 *
	 * @param pdlg
	 */
	public void initImmediate(ProgressDialog pdlg) {
		try {
			m_server_props = m_server.getServerProperties();
			pdlg.setMessage(m_props.getProperty("GettingSASCode.txt"));
			populateEditor(pdlg);
			if (m_explorer != null) {
				
				// Keep the divider position before and after invalidation
				// of our explorer panel component.
				int pos = m_top_pane.getDividerLocation();
				m_explorer.setVisible(false);
				m_explorer.setVisible(true);
				m_top_pane.setDividerLocation(pos);
				m_explorer.getCanvas().setURL(m_start_url);
			}
			else if (m_basic_panel != null)
				m_basic_panel.setContent(m_error_file, "text/html");
			if (!m_sas_job.getJobType().equalsIgnoreCase("batch"))
				m_tabbed_pane.setSelectedIndex(1);
			updateCompiledCode();
		}
		catch (Exception e) {
			pdlg.dispose();
			EmailServerClientUtils.postExceptionDialog(this, e);
		}		
	}

	/**
	 ***********************************************************************
	 * populates the editor.
	 *
	 */
	public void populateEditor(ProgressDialog pdlg) {
		try {
			BulkEmailServerRemoteStream stream = 
						m_server.getServerStream("file:///" + m_sas_job.getJobPath()); 
			BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(stream);
			String code = BulkEmailUtils.getStreamString(adapter, "UTF-8");
			m_editor.setText(code);
			m_editor.setLineNumbers(true, false);
			m_prev_code = code;
		}
		catch (Exception e) {
			pdlg.dispose();
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
	}

	/**
	 ***********************************************************************
	 * Sets up the title.
	 *
	 */
	private void setWindowTitle() {
		setTitle(EmailServerClientUtils.formatMessage("SASReportEditor.txt", m_sas_job.getJobDesc()));
	}

	/**
	 ***********************************************************************
	 *
	 * @param e
	 */
	public void processCommand(XMLCommandEvent e) {
		
		// Menu events.
		if (e.getCommand().equals("_next_"))
			doFindNext();
		else if (e.getCommand().equals("_prev_"))
			doFindPrev();
		else if (e.getCommand().equals("_save_")) {
			setBusy(true);
			try {
				// First queue a delete for the job
				// (it may not exist so don't choke, but just queue).
				try {
					SASOOBAdapter.newAdapterJob(m_server, 
									m_sas_job.getJob(), m_sas_job.getJobType());
				}
				catch (Exception ignore) { }
				
				// Now write our file locally and pass in a stream
				// to the server for the install.
				File f = writeToFile();
				FileInputStream fs = new FileInputStream(f);
				BulkEmailServerRemoteStream rs = new BulkEmailServerRemoteStreamImpl(fs);
				SASOOBAdapter.updateAdapterJob(m_server, m_sas_job, rs);
				// The saved text becomes the baseline only after the update succeeds.
				// exitConfirmation compares against it.
				m_prev_code = m_editor.getText();
			} catch (Exception ex) {
				EmailServerClientUtils.postExceptionDialog(this, ex);
			}
			setBusy(false);
		}
		else if (e.getCommand().equals("_save_as_")) {
			try {
				m_editor.dlgSaveAs(this);
			} catch (Exception ex) {
				EmailServerClientUtils.postExceptionDialog(this, ex);
			}
		}
		else if (e.getCommand().equals("_include_file_")) {
		}
		else if (e.getCommand().equals("_cut_")) {
			m_editor.getEditorPane().cut();
		}
		else if (e.getCommand().equals("_refresh_")) {
			refresh();
		}
		else if (e.getCommand().equals("_print_")) {
			// Printing runs off the calling thread so its dialog does not hold up command
			// handling.
			Thread t = new Thread() {
				public void run() {
					m_editor.printDlg();
				}
			};
			t.start();
		}
		else if (e.getCommand().equals("_page_setup_")) {
			Thread t = new Thread() {
				public void run() {
					m_editor.pageSetupDlg();
					// After page setup the log and compiled tabs are refreshed to pick up the new
					// settings.
					reinit();
				}
			};
			t.start();
		}
		else if (e.getCommand().equals("_copy_"))
			m_editor.getEditorPane().copy();
		else if (e.getCommand().equals("_paste_"))
			m_editor.getEditorPane().paste();
		else if (e.getCommand().equals("_undo_")) {
			ActionMap map = m_editor.getEditorPane().getActionMap();
			Action action = map.get("undo");
			action.actionPerformed(e);
		}
		else if (e.getCommand().equals("_select_all_"))
			m_editor.getEditorPane().selectAll();
		else if (e.getCommand().equals("_find_"))
			m_editor.getEditorPane().dlgFind();
		else if (e.getCommand().equals("_replace_")) {
		}
		
		// If we've fall down to here then viewMenu items.
		if (e.getCommand().equals("_goto_"))
			m_editor.getEditorPane().dlgGoToLine();
		else if (e.getCommand().equals("_preview_")) {
		}
		// If we've fallen down to here then toolsMenu items.
		else if (e.getCommand().equals("_close_")) {
			if (exitConfirmation()) {
				dispose();
				EmailServerClientUtils.exitCheck();
			}
		}
		else if (e.getCommand().equals("_vt_")) {
			setBusy(true);
			JDBCOpenTableDialog openDlg = new JDBCOpenTableDialog(this);
			boolean execute = openDlg.post();
			if (execute) {
				try {
					JDBCTableViewer viewer = new JDBCTableViewer(this, openDlg.getProvider(), 
										openDlg.getTable(), BulkEmailMonitor.isAdmin(m_server));
					viewer.show();
				}
				catch (Exception ee) {
					EmailServerClientUtils.postExceptionDialog((JFrame)null, ee);
				}
			}
			setBusy(false);
		}
		else if (e.getCommand().equals("_jdbc_config_")) {
			setBusy(true);
			try {
				JDBCConnectionEditor jdbcDialog = new JDBCConnectionEditor(this, "", false);
				jdbcDialog.post();
			}
			catch (Exception ex) {
				EmailServerClientUtils.postExceptionDialog(this, ex);
			}
			setBusy(false);
		}
		else if (e.getCommand().equals("_manage_sas_reports_")) {
			try {
				SASReportManagerDialog editorDialog = 
					new SASReportManagerDialog(this, m_server, EmailServerClientUtils.getLastBroadcast(), 
												EmailServerClientUtils.getLastGroup());
				editorDialog.post();
			}
			catch (Exception ex) {
				EmailServerClientUtils.postExceptionDialog(this, ex);
			}
		}
		else if (e.getCommand().equals("_ie_")) {
			toBack();
			ExternalBrowserThread bt = new ExternalBrowserThread();
			bt.start();
		}
		else if (e.getCommand().equals("_prefs_")) {
			m_editor.dlgOptions(true, false);
			m_compiled_tab.refresh();
			m_log.refresh();
			m_tabbed_pane.invalidate();
			m_tabbed_pane.repaint();
		}
		// Finally falldown to the help menu.
		else if (e.getCommand().equals("_help1_"))
			sasJH.showHelp("bes_intro");
		else if (e.getCommand().equals("_help2_"))
			sasJH.showHelp("bes_sasedover");
		else if (e.getCommand().equals("_about_")) {
			setBusy(true);
			SASEditorAboutDialog aboutDlg = new SASEditorAboutDialog(this, m_server);
			aboutDlg.show();
			setBusy(false);
		}
		// Menu states are recomputed after every command, including unknown ones.
		setMenuStates();
	}

	/**
	 ***********************************************************************
	 * Sets the busyness state of the application.
	 *
	 * @param busy
	 */
	public void setBusy(boolean busy) {
		Cursor c = null;
		// The cursor is reset before the new one is set. The toolbar is disabled while busy.
		Utils.setCursor(this, c);
		// Set the wait cursor in busy mode.
		if (busy) {
			c = new Cursor(Cursor.WAIT_CURSOR);
		}
		else
			c = null;
		Utils.setCursor(this, c);
		toolBar.setEnabled(!busy);
	}
	
	/**
	 ***********************************************************************
	 * Sets the status.
	 *
	 * @param e
	 */
	public void setStatus(String e) {
		status.setText(e);
	}
	
	/**
	 ***********************************************************************
	 * Sets the line number status.
	 *
	 */
	public void setLineNumber(int lineNum) {
		String s = EmailServerClientUtils.formatMessage("Line.txt", 
					new Integer(lineNum).toString());
		line.setText(s);
	}
	
	/**
	 ***********************************************************************
	 * Sets the column number status.
	 *
	 */
	public void setColumnNumber(int colNum) {
		String s = EmailServerClientUtils.formatMessage("Column.txt", 
					new Integer(colNum).toString());
		column.setText(s);
	}
	
	/**
	 ***********************************************************************
	 * nukes number status.
	 *
	 */
	public void noNums() {
		line.setText("       ");
		column.setText("       ");
	}
	
	/**
	 ***********************************************************************
	 * Handles tool display.
	 *
	 */
	public void displayHelp(XMLHelpEvent e) {
		status.setText(e.getHelp());
	}

	/**
	 ***********************************************************************
	 * Handles tool nondisplay.
	 *
	 */
	public void unDisplayHelp(XMLHelpEvent e) {
		status.setText("    ");
	}

	/**
	 ***********************************************************************
	 * refresh
	 *
	 */
	public void refresh() {
		try {
			Object target = m_target_tab.getTarget();
			// Group jobs need a target. Broadcast jobs need a target that is not a group.
			if (m_sas_job.getJobType().equalsIgnoreCase("group") && target == null) {
				JOptionPane.showMessageDialog(this, m_props.getProperty("SelectGroup.txt"), 
						EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
				return;
			}
			else if (m_sas_job.getJobType().equalsIgnoreCase("broadcast") &&
					(target == null || target instanceof BulkEmailBroadcastGroup)) {
				JOptionPane.showMessageDialog(this, 
						m_props.getProperty("SelectBroadcast.txt"), 
						EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			String msg = m_props.getProperty("RunningSASCode2.txt");
			String tit = m_props.getProperty("SASReportEditor2.txt");
			ProgressDialog m_OpRequestUI = new ProgressDialog(this, msg);
	        m_OpRequestUI.setTitle(tit);

	        // Just kick off the raw function.
			m_OpRequestUI.setDelayBeforeProgressCancelDialog(0);
			Object[] plist = new Object[2];
			plist[0] = m_OpRequestUI;
			// false keeps the "RunningSASCode2" message instead of replacing it.
			plist[1] = new Boolean(false);
			m_OpRequestUI.exec(this, "refreshImmediate", plist);
		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
	}
	
	/**
	 ***********************************************************************
	 * refresh Final.
	 *
	 */
	public void refreshImmediate(ProgressDialog pdlg, Boolean initial) {
		try {
			if (initial)
				pdlg.setMessage(EmailServerClientUtils.formatMessage("RunningSASCode.txt", m_sas_job.toString()));
			m_target = m_target_tab.getTarget();
			Properties parms = new Properties();
			// GIF output is requested only for the basic panel. The explorer panel uses whatever
			// device the server or the job picks.
			if (m_explorer == null) {
				parms.setProperty("AdapterGraphExtension", "gif");
				parms.setProperty("AdapterGraphMimeType", "image/gif");
				parms.setProperty("AdapterGraphDevice", "GIF");
			}
			
			// OK now we will hand this over appropriately.
			SASOOBAdapterResults results = SASOOBAdapter.executeSASCode(m_server, m_target, m_editor.getText(), parms);
			pdlg.dispose();
			
			// A missing SysRC defaults to 9999 and is treated as an error.
			int sysrc = 0;
			// The result URL is kept for the external browser thread, even when the run failed.
			m_current_url = results.getResultFile().toURL().toExternalForm();
			if (m_explorer != null) {
				// A result with no SysRC is parsed as 9999 and shown as an error. This matches the
				// 9999 code that the generated job header sets by default.
				String rc = results.getMetaProperties().getProperty("SysRC", "9999");
				sysrc = Integer.parseInt(rc);
				String d = ServerProperties.getProperty(m_server, "AdapterGraphDevice", "activex");
				// The device comes from the result metadata when it has one, else from the server
				// property, else "activex". It decides how the result is shown.
				d = results.getMetaProperties().getProperty("GraphDevice", d);
				
				// The external-browser items are enabled only after a run whose SysRC is 0.
				if (sysrc == 0) {
					toolBar.setItemsState("ie", true);
					menuBar.setItemsState("ie", true);
				}
				else {
					toolBar.setItemsState("ie", false);
					menuBar.setItemsState("ie", false);
				}
				
				// Now based upon the device change.
				if (d.equalsIgnoreCase("activex")) {
					if (Integer.parseInt(rc) == 0) {
						
						// Without the "AdapterActiveXWorkAround" system property the
						// result is shown directly. With it, results containing ActiveX
						// graphs show the no-java page and open in an external browser.
						boolean wa = Boolean.getBoolean("AdapterActiveXWorkAround");
						if (!wa)
							m_explorer.getCanvas().setURL(results.getResultFile().toURL().toExternalForm());
						else {
							boolean graphs = false;
							try {
								graphs = containsActiveXGraphs(results.getResultFile());
							}
							catch (Exception e) {e.printStackTrace();}
							if (graphs) {
								m_explorer.getCanvas().setURL(m_nojava_url);
								
								// Open an external browser unless prevented.
								if (!Boolean.getBoolean("AdapterPreventAutoPop")) {
									ExternalBrowserThread bt = new ExternalBrowserThread();
									bt.start();
								}
							}
							else
								m_explorer.getCanvas().setURL(results.getResultFile().toURL().toExternalForm());
						}
					}
					else
						m_explorer.getCanvas().setURL(m_error_url);
				}
				else if (d.equalsIgnoreCase("gif")) {
					if (Integer.parseInt(rc) == 0)
						m_explorer.getCanvas().setURL(results.getResultFile().toURL().toExternalForm());
					else
						m_explorer.getCanvas().setURL(m_error_url);
				}
				else { // we're html based. ok load the message for the embed if it is needed.
					
					boolean graphs = false;
					try {
						graphs = containsJavaGraphs(results.getResultFile());
					}
					catch (Exception e) {e.printStackTrace();}
					if (Integer.parseInt(rc) == 0) {
						if (graphs) {
							m_explorer.getCanvas().setURL(m_nojava_url);
							
							// Auto ie activation if needed.
							if (!Boolean.getBoolean("AdapterPreventAutoPop")) {
								ExternalBrowserThread bt = new ExternalBrowserThread();
								bt.start();
							}
						}
						else
							m_explorer.getCanvas().setURL(results.getResultFile().toURL().toExternalForm());
					}
					else
						m_explorer.getCanvas().setURL(m_error_url);
				}
			}
			else if (m_basic_panel != null) {
				
				// Again, need to know the return code.
				String rc = results.getMetaProperties().getProperty("SysRC", "9999");
				sysrc = Integer.parseInt(rc);
				String ct = results.getMetaProperties().getProperty("MimeType", "text/plain");
				if (Integer.parseInt(rc) == 0)
					m_basic_panel.setContent(results.getResultFile(), ct);
				else
					m_basic_panel.setContent(m_error_file, "text/html");
			}
			
			// Now set the properties link here.
			m_prop_tab.setProperties(results.getMetaProperties());
			
			// Now read the log and show it.
			FileInputStream ls = new FileInputStream(results.getLogFile());
			String logText = BulkEmailUtils.getStreamString(ls, "UTF-8");
			m_log.getEditorPane().setReadOnly(true);
			m_log.getEditorPane().setLineNumbers(false);
			// Each form feed is replaced by one space, so the log length and search offsets do not
			// change.
			logText = logText.replace('\f', ' ');
			m_log.getEditor().setText(logText);
			
			// Check to see if an error is in the log.
			String error = getSASErrorText();
			String warning = getSASWarningText();
			// A nonzero SysRC counts as an error even when the log holds no error text. In that
			// case the search falls back to the warning text.
			if (logText.indexOf(error) != -1 || sysrc != 0) {
				
				// enable the buttons and do a default search.
				toolBar.setItemsState("next", true);
				toolBar.setItemsState("prev", true);
				menuBar.setItemsState("next", true);
				menuBar.setItemsState("prev", true);
				// Index 0 is the log tab, because it is always added first.
				m_tabbed_pane.setIconAt(0, m_errors);
				
				// Search for our errors.
				if (logText.indexOf(error) != -1)
					m_search_term = error;
				else
					m_search_term = warning;
				m_log.getEditorPane().setCaretPosition(0);
			}
			else if (logText.indexOf(warning) != -1) {
				
				// enable the buttons and do a default search.
				toolBar.setItemsState("next", true);
				toolBar.setItemsState("prev", true);
				menuBar.setItemsState("next", true);
				menuBar.setItemsState("prev", true);
				m_tabbed_pane.setIconAt(0, m_warnings);
				m_search_term = warning;
				m_log.getEditorPane().setCaretPosition(0);
			}
			else {
				
				// do not enable the buttons and remove any selection stuff.
				m_search_term = null;
				toolBar.setItemsState("next", false);
				toolBar.setItemsState("prev", false);
				menuBar.setItemsState("next", false);
				menuBar.setItemsState("prev", false);
				m_tabbed_pane.setIconAt(0, m_success);
				
				// Set our caret position to be just after the last character.
				m_log.getEditorPane().setCaretPosition(m_log.getEditorPane().getDocument().getLength());
			}
			
			// Do the search
			searchStartPosition = m_log.getEditorPane().getDocument().createPosition(0);
			doFindNext();
			
			// Our target may have changed. Update the compiled code.
			updateCompiledCode();
			m_tabbed_pane.invalidate();
			m_tabbed_pane.repaint();
		}
		catch (Exception e) {
			pdlg.dispose();
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
	}
	
	/**
	 ***********************************************************************
	 * Some conditional ones.
	 *
	 */
	public void setMenuStates() {
		setUndoState(canUndo());
		setPasteState(canPaste());
		setCopyState(canCopy());
		setCutState(canCut());
	}
	
	/**
	 ***********************************************************************
	 * undo
	 *
	 */
	public void setUndoState(boolean v) {
		toolBar.setItemsState("undo", v);
		menuBar.setItemsState("undo", v);
	}

	/**
	 ***********************************************************************
	 * paste
	 *
	 */
	public void setPasteState(boolean v) {
		toolBar.setItemsState("paste", v);
		menuBar.setItemsState("paste", v);
	}
	
	/**
	 ***********************************************************************
	 * copy
	 *
	 */
	public void setCopyState(boolean v) {
		toolBar.setItemsState("copy", v);
		menuBar.setItemsState("copy", v);
	}

	/**
	 ***********************************************************************
	 * cut
	 *
	 */
	public void setCutState(boolean v) {
		toolBar.setItemsState("cut", v);
		menuBar.setItemsState("cut", v);
	}
	
	/**
	 ***********************************************************************
	 * gets the status line.
	 *
	 * @return
	 */
	public JTextField getStatusLine() {
		return status;
	}
	
	/**
	 ***********************************************************************
	 * can undo
	 *
	 */
	public boolean canUndo() {
		return m_editor.canUndo();
	}

	/**
	 ***********************************************************************
	 * can cut
	 *
	 */
	public boolean canCut() {
		return m_editor.canCut();
	}
	
	/**
	 ***********************************************************************
	 * can paste
	 *
	 */
	public boolean canPaste() {
		return m_editor.canPaste();
	}
	
	/**
	 ***********************************************************************
	 * Can copy
	 *
	 */
	public boolean canCopy() {
		return m_editor.canCopy();
	}

	/**
	 ***********************************************************************
	 * Method exitConfirmation.
	 */
	public boolean exitConfirmation() {
		String curCode = m_editor.getText();
		// The comparison is case-sensitive, so edits that change only letter case also prompt. If the
		// code never loaded, m_prev_code is null and the user is always asked.
		if (curCode.equals(m_prev_code))
			return true;
		
		// OK, we need to ask for confirm.
		int sel = JOptionPane.showConfirmDialog(this, 
					m_props.getProperty("SaveChanges.txt"), 
					m_props.getProperty("SASReportEditor2.txt"), 
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE);
		// Nope.
		if (sel == JOptionPane.CANCEL_OPTION || sel == JOptionPane.CLOSED_OPTION)
			return false;
		else if (sel == JOptionPane.YES_OPTION) {
			// Get our file and rebuild.
			try {
				File f = writeToFile();
				FileInputStream fs = new FileInputStream(f);
				BulkEmailServerRemoteStream rs = new BulkEmailServerRemoteStreamImpl(fs);
				SASOOBAdapter.updateAdapterJob(m_server, m_sas_job, rs);
			} catch (Exception e) {
				EmailServerClientUtils.postExceptionDialog(this, e);
				// A failed save returns false, so the window stays open.
				return false;
			}
		}
		// Choosing No closes without saving.
		return true;
	}
	
	/**
	 ***********************************************************************
	 * Method getPreferences.
	 * @return Preferences
	 */
	public Preferences getPreferences() {
		return m_prefs;
	}
	
	/**
	 ***********************************************************************
	 * Gets the server.
	 *
	 * @return
	 */
	public BulkEmailServer getServer() {
		return m_server;
	}
	
	/**
	 ***********************************************************************
	 * Close
	 *
	 */
	public void close() {
		EmailServerClientUtils.exitCheck();
	}
	
	/**
	 ***********************************************************************
	 * disposes it.
	 *
	 */
	public void dispose() {
		
		// Update our preferences to the right thing.
		m_prefs.putInt("saseditor.splithwidth", m_top_pane.getDividerLocation());
		m_prefs.putInt("saseditor.splitvwidth", m_split_pane.getDividerLocation());
		try {
			// The editor closes the server connection it was given. A failure here is ignored.
			m_server.close();
		}
		catch (Exception ee) {
			// ignore..not significant.
		}
		super.dispose();
	}
	
	/**
	 ***********************************************************************
	 * Here, we're just updating the toolbar.
	 *
	 * @param e
	 */
    public void undoableEditHappened(UndoableEditEvent e) {
    	setMenuStates();
    }
    
	/**
	 ***********************************************************************
	 * Writes it to a file.
	 *
	 */
	private File writeToFile() throws Exception {
		File f = File.createTempFile("bes_code", ".sas");
		// The temp copy exists only to feed the upload stream and is deleted when the JVM exits.
		f.deleteOnExit();
		OutputStreamWriter w = new OutputStreamWriter(
							 	new FileOutputStream(f), "UTF-8");
        PrintWriter out = new PrintWriter(w);
		Document doc = m_editor.getDocument();
		String text = doc.getText(0, doc.getLength());
		out.write(text);
        w.close();
		out.close();
		return f;
	}
	
	/**
	 ***********************************************************************
	 * Sets the number stuff from the doc event.
	 *
	 */
	public void setNums(int caretPos) {
		Element root = m_editor.getDocument().getDefaultRootElement();
		if (root != null) {
			
			// Element index is 0-based, so add 1.
			int currentLine = root.getElementIndex(caretPos) + 1;  
			setLineNumber(currentLine);
			
			// Find relative positon.
			Element ele = root.getElement(currentLine-1);
			if (ele != null) {
				int idx = ele.getStartOffset();
				int currentColumn = caretPos-idx + 1;
				setColumnNumber(currentColumn);
			}
			else
				setColumnNumber(0);
		}
		else {
			setLineNumber(0);
			setColumnNumber(0);
		}
	}
	
	/**
	 ***********************************************************************
	 * gets the job.
	 *
	 * @return
	 */
	public SASOOBAdapterJob getAdapterJob() {
		return m_sas_job;
	}
	
	/**
	 ***********************************************************************
	 * gets a code editor.
	 *
	 * @return
	 */
	public static SASCodeEditor getCodeEditor(SASOOBAdapterJob job) {
		System.gc();	// To finalize stuff that should be closed out.
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] instanceof SASCodeEditor) {
				SASCodeEditor ce = (SASCodeEditor)frames[i];
				// An editor is reused only when it is visible and edits the same job path.
				if (ce.isVisible() &&
					ce.getAdapterJob().getJobPath().equals(job.getJobPath())) {
					return ce;
				}
			}
		}
		return null;
	}
	
    /**
     *******************************************************************************
     * This is a request for the current caret location.
     *
     * @param ce The event.
     */
    public void caretUpdate(CaretEvent ce) {
    	setMenuStates();
    	// Every caret move updates the edit states and the line and column display.
    	setNums(ce.getDot());
    }
    
    /**
     *******************************************************************************
     * Shows the "compiled" code so that users know what is being executed:
     * the generated job header, target specific macro variables, the user's
     * code and the job trailer.
     * 
     * @throws Exception on failure.
     */
    public void updateCompiledCode() throws Exception {
    	// "_null_" stands in when the server has no WebAppURL. It is then used both in the macro
    	// URL and in sem_url.
    	String WebAppURL = m_server_props.getProperty("WebAppURL",  "_null_");
    	// {0}, {1} and {2} are filled in by getGroupReportURL with the server, user and password.
    	String url = WebAppURL + "ebtool?action=sas&macros=true&server={0}&user={1}&password={2}";
    	url = m_server.getGroupReportURL(url, null);
    	String macroCode = "/* Generated SEM job header. */\n\n";
		macroCode += "FILENAME _MACROS URL '" + url + "' RECFM=V LRECL=32767 ENCODING=\"UTF-8\";\n";
		macroCode += "%include _MACROS;\n\n";
		String creds = "%let sem_server={0};\n";
		creds += "%let sem_user={1};\n";
		creds += "%let sem_password={2};\n";
		creds = m_server.getGroupReportURL(creds, null);
		// Restores braces that come back percent-encoded as %7B and %7D, so the %let lines read as
		// plain SAS.
		creds = creds.replaceAll("\\%7B", "{");
		creds = creds.replaceAll("\\%7D", "}");
		String sasCode = macroCode + creds;
		
		// Targets and target specific bits first
		BulkEmailBroadcast broadcast = null;
		BulkEmailBroadcastGroup group = null;
		Object target = m_target_tab.getTarget();
		if (target instanceof BulkEmailBroadcast)
			broadcast = (BulkEmailBroadcast) target;
		if (target instanceof BulkEmailBroadcastGroup)
			group = (BulkEmailBroadcastGroup) target;
		
		// If we're RSS then we get the title and description as those can
		// change at any time.
		if (m_sas_job.getJobType().equalsIgnoreCase("rss")) {
			try {
				RssFeedDefinition feed = (RssFeedDefinition) m_target_tab.getTarget();
				sasCode += "%let sem_rss_moniker=" + feed.getMoniker() + ";\n";
				// %nrstr keeps % and & inside titles and names from being resolved as macro calls
				// or references.
				sasCode += "%let sem_rss_title=%nrstr(" + feed.getTitle() + ");\n";
				sasCode += "%let sem_rss_desc=%nrstr(" + feed.getDesc() + ");\n";
			} catch (Exception e) {e.printStackTrace();}
		}
		
		// Now fill em depending on what we are.
		else if (!m_sas_job.getJobType().equalsIgnoreCase("batch")) {
			if (broadcast != null) {
				sasCode += "%let sem_broadcast_moniker=" + broadcast.getMoniker() + ";\n";
				sasCode += "%let sem_broadcast_name=%nrstr(" + broadcast.getName() + ");\n";
				sasCode += "%let sem_broadcast_type=" + broadcast.getType() + ";\n";
				if (broadcast instanceof BulkEmailDynamicBroadcast) {
					try {
						BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) broadcast;
						Vector trackedVars = db.getTrackedVariables();
						// Example: tracked variables [a, b, c] give "a b c" for track_vars and
						// "a,b,c" for track_csv. A null or empty list sets both to empty.
						if (trackedVars != null && trackedVars.size() > 0) {
							sasCode += "%let sem_broadcast_track_vars=%nrstr(";
							for (int i = 0; i < trackedVars.size(); i++) {
								String v = trackedVars.get(i).toString();
								sasCode += v;
								if (i < trackedVars.size() - 1)
									sasCode += " ";
							}
							sasCode += ");\n";
							sasCode += "%let sem_broadcast_track_csv=%nrstr(";
							for (int i = 0; i < trackedVars.size(); i++) {
								String v = trackedVars.get(i).toString();
								sasCode += v;
								if (i < trackedVars.size() - 1)
									sasCode += ",";
							}
							sasCode += ");\n";
						}
						else {
							sasCode += "%let sem_broadcast_track_vars=;\n";
							sasCode += "%let sem_broadcast_track_csv=;\n";
						}
					} catch (Exception e) {e.printStackTrace();}
				}
			}
			else if (group != null) {
				sasCode += "%let sem_group=%nrstr(" + group.getGroupPath() + ");\n";
				sasCode += "%let sem_group_moniker=%nrstr(" + group.getMoniker() + ");\n";
				// The group path is URL-encoded as UTF-8 for use in links.
				sasCode += "%let sem_group_encoded=%nrstr(" + URLEncoder.encode(group.getGroupPath(), "UTF-8") + ");\n";
				sasCode += "%let sem_group_name=%nrstr(" + group.getName() + ");\n";
			}
		}
		
		// url of our thing.
		sasCode += "%let sem_url=" + WebAppURL + ";\n\n";
		sasCode += "/* Setup temporary filerefs */\n\n";
		sasCode += "FILENAME _WEBOUT TEMP ENCODING=\"UTF-8\";\n";
		sasCode += "FILENAME _WEBMETA TEMP ENCODING=\"UTF-8\";\n\n";
		// The job starts with code 9999 and a "no results" message. A job that never sets its own
		// metadata therefore shows up as a failure.
		sasCode += "%sem_set_meta(text/plain,.txt,9999,Job initialized and produced no results. \n" +
										  							"See log for details.);\n\n";
		
		// Finally make a call to "init"
		sasCode += "%sem_init();\n\n";
		// The user's code sits between %sem_init and %sem_term, so the preview shows exactly what
		// is run.
		sasCode += m_editor.getText();
		sasCode += "\n\n%sem_term();";
		m_compiled_tab.getEditorPane().setText(sasCode);
		m_compiled_tab.getEditor().SetReadOnly(true);
		m_compiled_tab.getEditor().setLineNumbers(true, false);
    }
    
	/**
	 *******************************************************************************
	 * Gets the XML menubar.
	 * 
	 * @return the XML menubar.
	 */
	public XMLMenuBar getXMLMenuBar() {
		return menuBar;
	}

	/**
	 *******************************************************************************
	 * Finds the toolbar.
	 * 
	 * @return the XML toolbar.
	 */
	public XMLToolBar getXMLToolBar() {
		return toolBar;
	}
	
	protected void reinit() {
		m_compiled_tab.refresh();
		m_log.refresh();
		m_tabbed_pane.invalidate();
		m_tabbed_pane.repaint();
	}

	JTextComponent textComponent = null;
	private boolean m_search_down = true;
	
	/**
	 **************************************************************************
	 * Do find next in the error log stuff.
	 *
	 */
	public void doFindNext() {
		m_search_down = true;
		textComponent = m_log.getEditorPane();
		// textComponent is the shared target of processFindNext. It must be set to the log pane
		// first.
		processFindNext();
		textComponent.invalidate();
		textComponent.repaint();
		m_log.invalidate();
		m_log.repaint();
	}
	
	/**
	 **************************************************************************
	 * Do find previous in the error log stuff.
	 *
	 */
	public void doFindPrev() {
		m_search_down = false;
		textComponent = m_log.getEditorPane();
		processFindNext();
		textComponent.invalidate();
		textComponent.repaint();
		m_log.invalidate();
		m_log.repaint();
	}

	// Search parms
	private boolean searchWrap = false;
	private Position searchStartPosition;

	/**
	 **************************************************************************
	 * Returns the direction of the search. <CODE>true</CODE> means down.
	 *
	 * @return  <CODE>true</CODE> indicates searching down; <CODE>false</CODE> means up.
	 */
	private boolean searchDown() {
		return m_search_down;
	}
	
	/**
	 **************************************************************************
	 * Selects the next or previous occurrence of the search term in the log.
	 *
	 */
	private boolean processFindNext() {
		// A null term means the last run left no errors or warnings in the log, so there is
		// nothing to step to.
		if (m_search_term == null)
			return false;
		String needle = "";
		String haystack = null;
		
		// Get our search term and source indicator.
		needle = m_search_term;
		Document doc = textComponent.getDocument();
		try {
			haystack = doc.getText(0, doc.getLength());
		}
		catch (Exception e) {
			return false;
		}
		
		// Do search.
		int offset = textComponent.getSelectionStart();
		String selectedText = textComponent.getSelectedText();
		// This collapses the selection to its start. If nothing is found the old hit stays
		// unselected and the caret sits at its start.
		textComponent.setSelectionEnd(offset);
		// Both sides are lowercased, so the search ignores case.
		haystack = haystack.toLowerCase();
		needle = needle.toLowerCase();
		// When the term is already selected, the offset moves one step in the search direction so
		// the same hit is not found again. Example: "error" selected at 40 gives 41 going down, so
		// the next match after it is found, or 39 going up, so an earlier match is found.
		if (needle.equalsIgnoreCase(selectedText))
			if (searchDown())
				offset++;
			else
				offset--;
		int result = searchFor(needle, haystack, offset);
		if (result == -1) {
			getToolkit().beep();
			return false;
		}
		textComponent.setSelectionStart(result);
		textComponent.setSelectionEnd(result + needle.length());
		return true;
	}
	
	/**
	 **************************************************************************
	 * Finds the search term.
	 *
	 * @param needle
	 * @param haystack
	 * @param offset
	 */
	private int searchFor(String needle, String haystack, int offset) {
		int result;
		// Down finds the first match at or after offset. Up finds the last match starting at or
		// before offset.
		if (searchDown())
			result = haystack.indexOf(needle, offset);
		else
			result = haystack.lastIndexOf(needle, offset);

		if (result == -1)
			return result;
		int wrapResult;
		
		// Note - the result handling is different in the backward and forward code.
		// The forward code for the wrap case must bias by subtracting the offset, but
		// the backward version does not as the lastIndexOf function returns the position
		// of the start of the search term.
		if (searchDown())
			wrapResult = result - searchStartPosition.getOffset();
		else
			wrapResult = searchStartPosition.getOffset() - result - 1;

		if (searchWrap && wrapResult >= 0) {
			return -1;
		}
		else
			return result;
	}
	
	// Takes the server arguments on the command line and writes a status
	// to stdout telling whether the editor was opened.
	public static void main(String[] args) {
		
		// temporary frame for pop up.
		JFrame tempFrame = null;
		try {
			tempFrame = new JFrame(m_props.getProperty("SASReportEditor2.txt"));
			ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/SASProgrammingWindows.gif"));
			tempFrame.setIconImage(ic.getImage());
			// The frame is placed off screen and serves only as the parent for a startup exception
			// dialog. It is disposed once the editor exists.
			tempFrame.setLocation(-1000, -1000);
			tempFrame.setVisible(true);
			EmailServerClientUtils.setLookAndFeel(tempFrame);
			Properties cmdLineArguments = new Properties();
			for (int i = 0; i < args.length; i++) {
				String arg = args[i];
				// Arguments are "-name value" pairs. A flag followed by another flag, or by
				// nothing, gets "". Example: "-user u1 -debug -job j1" gives user=u1, debug="" and
				// job=j1.
				if (args[i].startsWith("-")) {
					try {
						if (!args[i+1].startsWith("-")) {
							String v = args[i+1];
							i++;
							cmdLineArguments.put(arg.substring(1), v);
						}
						else
							cmdLineArguments.put(arg.substring(1), "");
					}
					catch (Exception e) {
						// This catches the index past the end when the last argument is a flag.
						cmdLineArguments.put(arg.substring(1), "");
					}
				}
			}
			
			// Gets em for real.
			String server = cmdLineArguments.getProperty("server", "localhost");
			String user = cmdLineArguments.getProperty("user", "");
			String password = cmdLineArguments.getProperty("password", "");
			// The password arrives URL-encoded and is decoded as UTF-8.
			password = URLDecoder.decode(password, "UTF-8");
			String type = cmdLineArguments.getProperty("type", "broadcast");
			String job = cmdLineArguments.getProperty("job", "");
			String moniker = cmdLineArguments.getProperty("moniker", "Broadcast_1108665300405");
			String path = cmdLineArguments.getProperty("path", "//");
			BulkEmailServer iface = BulkEmailClientConnectionFactory.getServerConnection(
					 													server, user, password, false);
			
			// Resolve targets.
			Object target = null;
			BulkEmailBroadcast broadcast = null;
			BulkEmailBroadcastGroup group = null; 
			// Both lookups are tried and failures are ignored. The job type decides below which
			// result is kept.
			try {
				broadcast = iface.getBroadcast(moniker);
				target = broadcast;
			}
			catch (Exception ignore) { }
			
			try {
				group = iface.getBroadcastGroup(path);
				target = group;
			}
			catch (Exception ignore) {
				System.out.println(ignore.getMessage());
			}
			
			// Resolve our job.
			Vector jobs = SASOOBAdapter.getAvailableJobs(iface, type);
			SASOOBAdapterJob resolvedJob = null;
            for(int i = 0; i < jobs.size(); i++) {
            	String j = ((SASOOBAdapterJob)jobs.get(i)).getJob();
            	// The match ignores case. If several jobs match, the last one wins.
            	if (j.equalsIgnoreCase(job)) {
            		resolvedJob = (SASOOBAdapterJob)jobs.get(i);
            	}
            }
            if (resolvedJob == null)
            	throw new Exception("No job specified.");
            
			// Set our target according to the report type.
			if (type.equalsIgnoreCase("group"))
				target = group;
			else if (type.equalsIgnoreCase("broadcast"))
				target = broadcast;
			else
				target = null;
			
			// Now create and show the code editor window.
			SASCodeEditor editor = null;
			editor = new SASCodeEditor(iface, resolvedJob, target);
			tempFrame.dispose();
			editor.show();
			
			// Send a success code.
            System.out.println("<status><rc>0</rc></status>");
            System.out.flush();
            editor.init();
		}
		catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(tempFrame, e);
			// On any failure the caller gets rc -1 with the escaped exception text, and the
			// process exits with -1.
			System.out.println("<status><rc>-1</rc>");
			System.out.println("<exception>");
			String s = BulkEmailUtils.exceptionString(e);
			s = BulkEmailUtils.escape(s);
			System.out.println(s);
			System.out.println("</exception>");
			System.out.println("</status>");
            System.out.flush();
            System.exit(-1);
		}
	}

	/**
	 **************************************************************************
	 * Determines if any java graphs are found.
	 *
	 * @param f  The file to check.
	 * @return boolean. True if found else false.
	 */
	private boolean containsJavaGraphs(File f) throws Exception {
		
		// Hook up a buffer.
		FileInputStream in = new FileInputStream(f);
		// The file is read in chunks of sem.buffer_size bytes, 20480 by default. It returns true
		// on the first chunk that holds the marker.
		int size = Integer.parseInt(System.getProperties().getProperty("sem.buffer_size", "20480"));
		byte[] buffer = new byte[size];
		int i = 0;
		
		// Now read the buffer and check for applet markup.
		try {
			i = in.read(buffer);
			while (i != -1) {
				String s = new String(buffer, "UTF-8");
				if (s.indexOf("x-java-applet;version=1.4") != -1)
					return true;
				i = in.read(buffer);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			in.close();
		}
		return false;
	}

	/**
	 **************************************************************************
	 * Determines if any active X graphs are found.
	 *
	 * @param f  The file to check.
	 * @return boolean. True if found else false.
	 */
	private boolean containsActiveXGraphs(File f) throws Exception {
		
		// Hook up a buffer.
		FileInputStream in = new FileInputStream(f);
		int size = Integer.parseInt(System.getProperties().getProperty("sem.buffer_size", "20480"));
		byte[] buffer = new byte[size];
		int i = 0;
		
		// Now read the buffer and check for ActiveX object markup.
		try {
			i = in.read(buffer);
			while (i != -1) {
				String s = new String(buffer, "UTF-8");
				// Both markers must appear in the same chunk. The match is case-sensitive.
				if (s.indexOf("<OBJECT") != -1 &&
				    s.indexOf("CLSID:") != -1)
					return true;
				i = in.read(buffer);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			in.close();
		}
		return false;
	}
	
	/**
	 ***************************************************************************
	 * Internal class which opens the current result in an external browser.
	 */
	private class ExternalBrowserThread extends Thread {
		
		/**
		 * Executes a thread to fire up an external browser.
		 */
		public void run() {
			try {
				// Nothing opens before the first run sets m_current_url.
				if (m_current_url != null)
					ContentEditorActions.openInBrowser(m_current_url);
			}
			catch (Exception ex) {
				EmailServerClientUtils.postExceptionDialog(m_top_pane, ex);
			}
		}
	}

	Properties m_sas_lcl_props = null;
    /**
     * Gets the localized text that marks an error in the SAS log.
     *
     * @return the localized error text.
     */
    private String getSASErrorText() {
    	// The localized table is cached on the first call of either getter. It is then shared by
    	// both getters for the life of the window.
    	if (m_sas_lcl_props == null) {
    		m_sas_lcl_props = m_props;
	    	String lcl = ServerProperties.getProperty(m_server, "SASLocale", null);
	    	if (lcl != null) {
	    		// split em.
	    		try {
	    			// "en" gives Locale("en") and "en_US" gives Locale("en","US"). Any other
	    			// number of parts keeps the default properties.
	    			String parts[] = lcl.split("_");
	    			if (parts.length == 1) {
	    				Locale l = new Locale(parts[0]);
	    				m_sas_lcl_props = EmailServerClientUtils.getProperties(l);
	    			}
	    			else if (parts.length == 2) {
	    				Locale l = new Locale(parts[0], parts[1]);
	    				m_sas_lcl_props = EmailServerClientUtils.getProperties(l);
	    			}
	    		}
	    		catch (Exception e) {
	    			e.printStackTrace();
	    			m_sas_lcl_props = m_props;
	    		}
	    	}
    	}
    	return m_sas_lcl_props.getProperty("SASErrorMessage.txt");
    }
    
    /**
     * Gets the localized text that marks a warning in the SAS log.
     *
     * @return the localized warning text.
     */
    private String getSASWarningText() {
    	// This is the same lazy setup as in getSASErrorText. Either getter may run first.
    	if (m_sas_lcl_props == null) {
    		m_sas_lcl_props = m_props;
	    	String lcl = ServerProperties.getProperty(m_server, "SASLocale", null);
	    	if (lcl != null) {
	    		// split em.
	    		try {
	    			String parts[] = lcl.split("_");
	    			if (parts.length == 1) {
	    				Locale l = new Locale(parts[0]);
	    				m_sas_lcl_props = EmailServerClientUtils.getProperties(l);
	    			}
	    			else if (parts.length == 2) {
	    				Locale l = new Locale(parts[0], parts[1]);
	    				m_sas_lcl_props = EmailServerClientUtils.getProperties(l);
	    			}
	    		}
	    		catch (Exception e) {
	    			e.printStackTrace();
	    			m_sas_lcl_props = m_props;
	    		}
	    	}
    	}
    	return m_sas_lcl_props.getProperty("SASWarningMessage.txt");
    }
}
