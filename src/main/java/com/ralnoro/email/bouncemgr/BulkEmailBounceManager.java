package com.ralnoro.email.bouncemgr;

import com.ralnoro.email.bouncemgr.category.CategoryProperties;
import com.ralnoro.email.bouncemgr.config.ConfigDialog;
import com.ralnoro.email.bouncemgr.config.ReplyMgrConfigImpl;
import com.ralnoro.email.client.ClientStopListener;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.client.response.ReplyDataViewer;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.selectors.JDBCOpenTableDialog;
import com.ralnoro.jdbc.util.viewer.JDBCTableViewer;
import com.ralnoro.swing.util.SASJavaHelp;
import com.ralnoro.visuals.common.ClientFrame;
import com.ralnoro.visuals.common.MuteXMLMenuBar;
import com.ralnoro.visuals.common.MuteXMLToolBar;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLHelpEvent;
import com.ralnoro.visuals.util.XMLHelpListener;
import com.ralnoro.visuals.util.XMLMenuBar;
import com.ralnoro.visuals.util.XMLToolBar;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.border.Border;

/**
 * GUI component that manages the processing of bounced emails
 * 
 * The bounced email processor is launched in stand-alone or client/server mode.
 * If launched in stand-alone, all processing to find bounced emails and
 * classify them occurs within this application. If launched as a client, all
 * processing is done by a BulkEmailServer instance.
 * </p>
 * 
 * @see com.ralnoro.jdbc.util.viewer.JDBCTableViewer
 * @see com.ralnoro.jdbc.util.selectors.JDBCOpenTableDialog
 */

public class BulkEmailBounceManager extends ClientFrame implements XMLHelpListener, XMLCommandListener, Serializable {
	private static final long serialVersionUID = 1L;

	private SASJavaHelp sasJH = new SASJavaHelp("bes");
	XMLMenuBar menuBar;
	XMLToolBar toolBar;
	ReplyMgrPanel panel;
	JLabel status = null;
	JFrame m_frame = this;
	Properties m_props = ReplyManagerUtils.getProperties();
	BulkEmailBounceConfig m_config = null;
	BulkEmailServer m_server = null;

	/**
	 * Constructor. Used in stand-alone mode, where bounces are processed
	 * within this application
	 */
	public BulkEmailBounceManager() {
		// A failure here is only printed. The window is still built, and the connection test below
		// decides whether to offer the configuration dialog.
		try {
			m_config = new ReplyMgrConfigImpl();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// initWindow creates menuBar, toolBar and the panel, so it must run before setBusy and
		// before the bquery item-state calls below.
		initWindow();
		setVisible(true);
		setBusy(true);

		// test the connection to make sure everything's set properly
		try {
			Inbox inbox = new Inbox(m_config);
			inbox.close(false);
		} catch (Exception e) {
			Object[] options = new Object[2];
			options[0] = new String(m_props.getProperty("Yes.txt"));
			options[1] = new String(m_props.getProperty("No.txt"));
			String msg = ReplyManagerUtils.formatMessage("ConfigErrorQuestion.txt", e.getMessage());
			int n = JOptionPane.showOptionDialog(this, msg, m_props.getProperty("ConfigError.txt"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, // do
																																			// not
																																			// use
																																			// a
																																			// custom
																																			// Icon
					options, // the titles of buttons
					options[0]); // default button title
			// Only the Yes button opens the configuration dialog. No, or closing the prompt,
			// leaves the manager open with the current settings.
			if (n == JOptionPane.YES_OPTION) {
				doConfigDialog();
			}
		}

		setBusy(false);

		// The bounce query command is disabled in stand-alone mode. Any failure here, such as a
		// bar that failed to load, is ignored.
		try {
			menuBar.setItemsState("bquery", false);
			toolBar.setItemsState("bquery", false);
		} catch (Exception ouch) {
			// not really a big deal
		}
	}

	/**
	 * Constructor. Used in client mode, where the given BulkEmailServer
	 * processes the bounces
	 * 
	 * @param server
	 *            the instance of the BulkEmailServer that processes the bounced
	 *            emails
	 */
	public BulkEmailBounceManager(BulkEmailServer server) {
		super();
		try {
			// The server reference is kept before the calls that can throw, so it is set even if
			// fetching the config fails. The ClientStopListener is created only for its side
			// effect, and the instance is not kept.
			m_server = server;
			m_config = server.getBounceConfigObject();
			new ClientStopListener(this, server);
		} catch (Exception e) {
			e.printStackTrace();
		}
		initWindow();

		// test the connection to make sure everything's set properly
		try {
			setBusy(true);
			Inbox inbox = new Inbox(m_config);
			inbox.close(false);
			// Bounce processing runs on StartupThread so that the constructor does not wait on the
			// server.
			StartupThread t = new StartupThread();
			setBusy(true);
			t.start();
		} catch (Exception e) {
			Object[] options = new Object[2];
			options[0] = new String(m_props.getProperty("Yes.txt"));
			options[1] = new String(m_props.getProperty("No.txt"));
			String msg = ReplyManagerUtils.formatMessage("ConfigErrorQuestion.txt", e.getMessage());
			int n = JOptionPane.showOptionDialog(this, msg, m_props.getProperty("ConfigError.txt"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, // do
																																			// not
																																			// use
																																			// a
																																			// custom
																																			// Icon
					options, // the titles of buttons
					options[0]); // default button title
			if (n == JOptionPane.YES_OPTION) {
				// The server's connection manager is installed globally only for the duration of
				// the dialog, then reset to null so later JDBC lookups do not keep using it. If it
				// cannot be fetched, the dialog runs without it.
				try {
					JDBCNamedConnectionManager nm = m_server.getConnectionManager();
					JDBCNamedConnectionFactory.setConnectionManager(nm);
				} catch (Exception eatit) {
					// nothing to do here
				}
				doConfigDialog();
				JDBCNamedConnectionFactory.setConnectionManager(null);
			}
		}

		setBusy(false);
	}

	/**
	 * Initializes the GUI components of the window
	 */
	private void initWindow() {
		ReplyManagerUtils.setLookAndFeel(this);

		status = new JLabel("   ");
		Border border1 = BorderFactory.createLoweredBevelBorder();
		status.setBorder(border1);

		try {
			XMLToolBar tb = MuteXMLToolBar.create("com/ralnoro/email/bouncemgr/res/BounceMgrTB.xml", "com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/", 1);
			XMLMenuBar mb = MuteXMLMenuBar.create("com/ralnoro/email/bouncemgr/res/BounceMgrMB.xml", "com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/", 0);

			setXMLMenuBar(mb);
			mb.addHelpListener((XMLHelpListener) this);
			mb.addCommandListener((XMLCommandListener) this);
			setXMLToolBar(tb);
			tb.addHelpListener((XMLHelpListener) this);
			tb.addCommandListener((XMLCommandListener) this);

		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}

		// The panel receives the config as it is now; doConfigDialog passes later changes through
		// setConfig.
		panel = new ReplyMgrPanel(BulkEmailBounceManager.this, m_config);

		// Closing the window hides and disposes it before exitCheck runs, in the same order as the
		// exit command.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				m_frame.setVisible(false);
				m_frame.dispose();
				EmailServerClientUtils.exitCheck();
			}
		});

		Container contentPane = getContentPane();
		contentPane.add(panel);
		contentPane.add(status, BorderLayout.SOUTH);

		try {
			ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/bouncemgr/res/bouncemgr.gif"));
			setIconImage(ic.getImage());
		} catch (Exception eatit) {
			// not a big deal if the gif can't be opened
		}
		setWindowTitle();
		// A null argument centres the 640x480 window on the screen.
		setSize(640, 480);
		setLocationRelativeTo(null);
	}

	/**
	 * Main entry point. Starts the manager in stand-alone mode.
	 */
	public static void main(String args[]) {
		BulkEmailBounceManager window = new BulkEmailBounceManager();
		window.setVisible(true);
	}

	/**
	 * Starts the processing of emails in client mode
	 */
	private class StartupThread extends Thread {
		/**
		 * setBusy(false) is called on both paths so the wait cursor is cleared whether processing
		 * succeeds or throws.
		 */
		public void run() {
			try {
				m_server.processBounces(true);
				setBusy(false);
			} catch (Exception e) {
				setBusy(false);
			}
		}
	}

	/**
	 * Displays the window, then calls hold() on the server.
	 */
	public void show() {
		// hold() is called each time the window is shown. Exceptions are only printed, so the
		// window stays up.
		super.show();
		try {
			m_server.hold();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the panel's model thread, disposes the window and closes the
	 * server.
	 */
	public void dispose() {
		// The panel's model thread is stopped before the frame is disposed. The server is closed
		// last, and a failure there is only printed.
		panel.stopModelThread();
		super.dispose();
		try {
			m_server.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Displays help from the toolbar and menu bar buttons in the status line
	 */
	public void displayHelp(XMLHelpEvent e) {
		status.setText(e.getHelp());
	}

	/**
	 * Clears help from the toolbar and menu bar buttons in the status line
	 */
	public void unDisplayHelp(XMLHelpEvent e) {
		status.setText("    ");
	}

	/**
	 * Sets the active instance of XMLToolBar
	 * 
	 * @see com.ralnoro.visuals.util.XMLToolBar
	 */
	public void setXMLToolBar(XMLToolBar newBar) {
		// The old bar is hidden but stays in the content pane. The new one is added at NORTH and
		// cannot be floated.
		if (toolBar != null) {
			toolBar.setVisible(false);
		}
		toolBar = newBar;
		getContentPane().add(newBar, BorderLayout.NORTH);
		toolBar.setFloatable(false);
	}

	/**
	 * Sets the active instance of XMLmenuBar
	 * 
	 * @see com.ralnoro.visuals.util.XMLMenuBar
	 */
	public void setXMLMenuBar(XMLMenuBar newMenuBar) {
		if (menuBar != null) {
			menuBar.setVisible(false);
		}
		menuBar = newMenuBar;
		setJMenuBar(menuBar);
	}

	/**
	 * Returns a reference to the active XMLMenuBar component
	 */
	public XMLMenuBar getXMLMenuBar() {
		return menuBar;
	}

	/**
	 * Returns a reference to the active XMLToolBar component
	 */
	public XMLToolBar getXMLToolBar() {
		return toolBar;
	}

	/**
	 * Processes input from the toolbar buttons and menu bar buttons. This
	 * method dispatches the appropriate method in this class to process the
	 * command.
	 */
	public void processCommand(XMLCommandEvent evt) {
		String command = null;

		command = evt.getCommand();
		// The status line is cleared on every command, including unknown ones.
		status.setText("     ");
		if (command != null) {

			// select all records
			if (command.equals("_select_all_")) {
				panel.selectAll();
			}

			// add a new category
			else if (evt.getCommand().equals("_new_")) {
				// The category dialog is owned by a 1x1 frame placed off screen at -1000,-1000.
				// This lets the owner carry the NewCat title and the AddFilter icon without
				// showing a visible window.
				JFrame hidden = new JFrame(m_props.getProperty("NewCat.txt"));
				try {
					ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/bouncemgr/res/AddFilter.gif"));
					hidden.setBounds(-1000, -1000, 1, 1);
					hidden.setIconImage(ic.getImage());
				} catch (Exception eatit) {
					// icon can't be read, and that's ok
				}
				hidden.setVisible(true);
				CategoryProperties window = new CategoryProperties(hidden, m_config, panel);
				// Because the dialog is modal, setVisible blocks until it closes.
				window.setModal(true);
				window.setLocationRelativeTo(BulkEmailBounceManager.this);
				window.setVisible(true);

			}

			// delete record
			else if (command.equals("_delete_")) {
				panel.deleteSelectedItems();
			}

			// configuration options
			else if (command.equals("_bopts_")) {
				// This uses the same install-then-reset pattern for the global connection manager
				// as the startup configuration prompt.
				try {
					JDBCNamedConnectionManager n = m_server.getConnectionManager();
					JDBCNamedConnectionFactory.setConnectionManager(n);
				} catch (Exception e) {
					// no server connection manager; continue without one
				}
				doConfigDialog();
				JDBCNamedConnectionFactory.setConnectionManager(null);
			}

			// bounce query
			else if (command.equals("_bquery_")) {
				doQueryWindow();
			}

			// about box
			else if (command.equals("_about_")) {
				setBusy(true);
				ReplyMgrAboutDialog aboutDlg = new ReplyMgrAboutDialog(this, m_server);
				aboutDlg.show();
				setBusy(false);
			}

			// exit
			else if (command.equals("_exit_")) {
				m_frame.setVisible(false);
				dispose();
				EmailServerClientUtils.exitCheck();
			}

			// SAS Help menu option
			else if (command.equals("_help1_")) {
				sasJH.showHelp("bes_intro");
			}

			// SAS Help menu option
			else if (command.equals("_help2_")) {
				sasJH.showHelp("bes_broadreplymanager");
			}

			// View a table
			else if (command.equals("_vt_")) {
				try {
					JDBCNamedConnectionManager n = m_server.getConnectionManager();
					JDBCNamedConnectionFactory.setConnectionManager(n);
				} catch (Exception e) {
					// no server connection manager; continue without one
				}
				// The connection manager stays installed until the viewer returns and is reset
				// afterwards. Viewer errors are swallowed so the reset and the cursor restore
				// always run.
				setBusy(true);
				JDBCOpenTableDialog openDlg = new JDBCOpenTableDialog(this);
				boolean execute = openDlg.post();
				if (execute) {
					try {
						JDBCTableViewer viewer = new JDBCTableViewer(this, openDlg.getProvider(), openDlg.getTable(), BulkEmailMonitor.isAdmin(m_server));
						viewer.show();
					} catch (Exception ee) {
						// errors opening the viewer are ignored
					}
				}
				setBusy(false);
				JDBCNamedConnectionFactory.setConnectionManager(null);
			}

			// refresh record display
			else if (command.equals("_refresh_")) {
				// ProgressDialog.exec invokes processEmails by name, with the dialog as its only
				// argument. Renaming processEmails or changing its parameters breaks this command.
				String tit = EmailServerClientUtils.getProperties().getProperty("ProcessingTitle.txt");
				String msg = EmailServerClientUtils.formatMessage("ProcessingMessage.txt", m_config.getEmailServer());
				ProgressDialog m_OpRequestUI = new ProgressDialog(this, msg);
				m_OpRequestUI.setTitle(tit);
				m_OpRequestUI.setDelayBeforeProgressCancelDialog(1000);
				// start email processing
				Object[] plist = new Object[1];
				plist[0] = m_OpRequestUI;
				m_OpRequestUI.exec(this, "processEmails", plist);
			}
		}
	}

	/**
	 * Checks for bounced emails and displays them
	 */
	public void processEmails(ProgressDialog pdlg) {

		// test the connection to make sure everything's set properly
		try {
			setBusy(true);
			Inbox inbox = new Inbox(m_config);
			inbox.close(false);
		} catch (Exception e) {
			// The progress dialog is closed before the error prompt. Processing below still runs
			// after the prompt, whatever the answer.
			pdlg.dispose();
			Object[] options = new Object[2];
			options[0] = new String(m_props.getProperty("Yes.txt"));
			options[1] = new String(m_props.getProperty("No.txt"));
			String msg = ReplyManagerUtils.formatMessage("ConfigErrorQuestion.txt", e.getMessage());
			int n = JOptionPane.showOptionDialog(this, msg, m_props.getProperty("ConfigError.txt"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, // do
																																			// not
																																			// use
																																			// a
																																			// custom
																																			// Icon
					options, // the titles of buttons
					options[0]); // default button title
			if (n == JOptionPane.YES_OPTION) {
				try {
					JDBCNamedConnectionManager n2 = m_server.getConnectionManager();
					JDBCNamedConnectionFactory.setConnectionManager(n2);
				} catch (Exception ex) {
					// no server connection manager; continue without one
				}
				doConfigDialog();
				JDBCNamedConnectionFactory.setConnectionManager(null);
			}
		}

		// process any new emails
		try {
			setBusy(true);
			// In stand-alone mode, FilterThread does the work, and join makes this method wait for
			// it so panel.refresh shows the results. In client mode, the config is reloaded from
			// the server before the server processes.
			if (m_server == null) {
				FilterThread workThread = new FilterThread();
				workThread.start();
				workThread.join();
			} else { // let the server handle the processing
				m_config = m_server.getBounceConfigObject();
				m_server.processBounces(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// These run even if processing threw, so the panel is refreshed and the cursor and dialog
		// are always cleared.
		panel.refresh();
		setBusy(false);
		pdlg.dispose();
	}

	/**
	 * Sets the cursor of all components
	 */
	public void setBusy(boolean busy) {
		Cursor c = null;

		if (busy) {
			c = new Cursor(Cursor.WAIT_CURSOR);
		} else {
			c = new Cursor(Cursor.DEFAULT_CURSOR);
		}

		// Only the frame's direct child components get the cursor.
		Component[] components = getComponents();
		for (int i = 0; i < components.length; i++) {
			components[i].setCursor(c);
		}

		// Button states are refreshed only when leaving the busy state. setButtonStates does
		// nothing here and is meant to be overridden.
		if (busy == false) {
			setButtonStates();
		}
	}

	/**
	 * Sets the window title
	 */
	private void setWindowTitle() {
		try {
			setTitle(m_props.getProperty("BounceManagerTitle.txt"));
		} catch (Exception e) {
			// no title. not a big deal.
		}
	}

	/**
	 * Returns the status line GUI component
	 */
	public JLabel getStatusLine() {
		return status;
	}

	/**
	 * Hook for enabling/disabling the buttons on the screen; does nothing here
	 */
	public void setButtonStates() {

	}

	/**
	 * Displays a dialog to configure mail access parameters
	 */
	public void doConfigDialog() {
		setBusy(true);
		ConfigDialog cd = null;
		try {
			// The config is reloaded before the dialog so it starts from the current settings. On
			// failure an error is shown and no dialog opens.
			if (m_server != null) {
				m_config = m_server.getBounceConfigObject();
			} else {
				m_config = new ReplyMgrConfigImpl();
			}
		} catch (Exception eee) {
			EmailServerClientUtils.postExceptionDialog(this, eee);
			setBusy(false);
			return;
		}
		// In client mode the dialog edits settings through the server; in stand-alone mode it
		// edits a freshly loaded local config.
		if (m_server != null) {
			cd = new ConfigDialog(this, m_server, panel);

		} else {
			cd = new ConfigDialog(this, m_config, panel);

		}
		if (cd != null) {
			cd.show();

			// refresh config object after updating
			try {
				// After the dialog closes, the config is re-read and handed to the panel so it
				// works with the saved values.
				if (m_server != null) {
					m_config = m_server.getBounceConfigObject();
				} else {
					m_config = new ReplyMgrConfigImpl();
				}
				panel.setConfig(m_config);
			} catch (Exception eee) {
				EmailServerClientUtils.postExceptionDialog(this, eee);
				setBusy(false);
				return;
			}
		}
		setBusy(false);
	}

	/**
	 * Returns the reference to the instance of BulkEmailServer used by this
	 * GUI component.
	 */
	public BulkEmailServer getServer() {
		return m_server;
	}

	/**
	 * Displays the bounce query window
	 */
	protected void doQueryWindow() {
		setBusy(true);
		try {
			// An existing query viewer is reused; a new one is created only when none exists.
			ReplyDataViewer rdv = ReplyDataViewer.getQueryViewer();
			if (rdv == null) {
				rdv = new ReplyDataViewer(m_config, m_server);
			}
			rdv.show();
		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
		setBusy(false);
	}

	/**
	 * Returns a pointer to the current visible instance of this class, if any
	 * 
	 * @return null if there is no active BulkEmailBounceManager in the JVM
	 */
	public static BulkEmailBounceManager getReplyManager() {
		BulkEmailBounceManager rv = null;

		System.gc();

		// look for a visible manager among the open frames
		Frame[] frames = Frame.getFrames();
		// The first visible manager found is returned. Hidden or disposed managers are skipped,
		// and null is returned when none is visible.
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] instanceof BulkEmailBounceManager) {
				rv = (BulkEmailBounceManager) frames[i];
				if (rv.isVisible()) {
					return rv;
				}
			}
		}
		return null;
	}
}
