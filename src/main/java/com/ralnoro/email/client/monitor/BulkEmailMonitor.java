/*
 * Runs the main Swing window of an email broadcast client over a remote BulkEmailServer, in a
 * console layout (mode 1) or a studio layout (mode 2). Each constructor first obtains a server:
 * the default saved connection, a login dialog, or a server passed in. It then copies the server's
 * settings into JVM system properties with configInitialize and registers a listener and the JDBC
 * connection manager on an InitListenerThread. initWindow builds the menus, toolbar, status line
 * and EmailStudioMainPanel. Menu and toolbar commands all arrive at processCommand, and the
 * set*State methods read the shared emailServer, serverConfig, m_admin and m_auth_level fields to
 * enable or hide items.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.bouncemgr.BulkEmailBounceManager;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.RunningTester;
import com.ralnoro.email.client.SplashScreen;
import com.ralnoro.email.client.broadcast.wizard.BroadcastWizard;
import com.ralnoro.email.client.broadcast.wizard.WizardPreferences;
import com.ralnoro.email.client.config.ConfigDialog;
import com.ralnoro.email.client.ebtool.ebTool;
import com.ralnoro.email.client.keys.KeysDialog;
import com.ralnoro.email.client.login.EmailServerConnectDialog;
import com.ralnoro.email.client.monitor.preferences.MonitorPreferences;
import com.ralnoro.email.client.report.sas.SASReportManagerDialog;
import com.ralnoro.email.client.response.ReplyDataViewer;
import com.ralnoro.email.jms.QueueMonitor;
import com.ralnoro.email.jms.TopicMonitor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailConnection;
import com.ralnoro.email.rmi.BulkEmailConnectionManagerFactory;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.BulkEmailServerState;
import com.ralnoro.email.rmi.BulkEmailServerThread;
import com.ralnoro.email.rmi.BulkEmailSocketFactory;
import com.ralnoro.email.rmi.ScheduleManager;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.servlets.config.ServletConfigurationWizard;
import com.ralnoro.jdbc.explorer.JDBCExplorer;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProviderImpl;
import com.ralnoro.jdbc.util.selectors.JDBCOpenTableDialog;
import com.ralnoro.jdbc.util.selectors.JDBCSaveTableDialog;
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
import com.ralnoro.workspace.WAdminResource;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The frame is its own XML help and command listener. Hover text from the menu bar and toolbar
 * therefore lands in the status line, and every menu or toolbar command is routed through
 * processCommand.
 */
public class BulkEmailMonitor extends ClientFrame implements XMLHelpListener, XMLCommandListener, Serializable, RunningTester
{
	private static final long serialVersionUID = 1L;

	/**
	 * Help helper created with "bes". Its showHelp is called for the free-text topic command and
	 * for the two fixed topics of the _help1_ and _help2_ commands.
	 */
	private SASJavaHelp sasJH = new SASJavaHelp("bes");

	/**
	 * Assigned through setXMLMenuBar in initWindow. Most state methods dereference it without a
	 * null check, so they may only run after initWindow has built it.
	 */
	XMLMenuBar menuBar;

	/**
	 * Assigned through setXMLToolBar in initWindow. Like menuBar, it is used unguarded by
	 * setButtonStates and the set*Items helpers.
	 */
	XMLToolBar toolBar;

	/**
	 * Created at the start of initWindow. It shows hover help, the connected server and user, and
	 * the running and paused flags.
	 */
	BulkEmailMonitorStatusLine status;

	/**
	 * Null until initWindow creates it, and creation failure ends the process. Some getters
	 * null-check it; getEventTab, getCurrentGroup, show and setStopItems do not.
	 */
	EmailStudioMainPanel tabber = null;

	/**
	 * Overwritten with the connection's server host only by the constructor that receives a ready
	 * BulkEmailServer.
	 */
	String m_server = "localhost";

	/**
	 * Null whenever no server is connected. The stop, close, exit and onStop paths reset it to
	 * null, and isStopped, setButtonStates, setAdminUI and the _new_connection_ command branch on
	 * that.
	 */
	BulkEmailServer emailServer = null;

	/**
	 * Host, port and user of the current connection. The status line and setWindowTitle read it.
	 */
	BulkEmailServerConnectionInfo connectionInfo = null;

	/**
	 * Server configuration object. Its server mode (grid node or not) and security level drive
	 * which items setButtonStates, setAdminUI and the password item allow.
	 */
	BulkEmailServerConfig serverConfig = null;

	/**
	 * A single listener object receives server, thread and lock events. InitListenerThread adds
	 * all three registrations, but the teardown paths remove the thread registration only when
	 * m_admin is true.
	 */
	BulkEmailMonitorListener m_listener;

	/**
	 * Set to true by the _stop_ command and by onStop. isStopped reports it together with a null
	 * emailServer.
	 */
	boolean serverStopped = false;

	/**
	 * Localized message table. Dialog texts, titles and button labels are looked up from it by
	 * key, for example Yes.txt and No.txt.
	 */
	Properties m_props = EmailServerClientUtils.getProperties();

	/**
	 * The frame itself, kept so the anonymous window-closing handler can hide and dispose it.
	 */
	JFrame m_frame = null;

	/**
	 * Cleared to false for windows opened through the constructor that receives a server, that is,
	 * secondary windows opened by _new_connection_.
	 */
	boolean m_exit = true;

	/**
	 * Broadcast wizard preferences, handed out by getPreferences.
	 */
	WizardPreferences m_prefs = new WizardPreferences();

	/**
	 * Selects the layout. In initWindow and setWindowTitle a value of 2 picks the studio resources
	 * and title and any other value picks the console ones. Window size instead tests for 1: 1
	 * gives 640x480 and anything else 85% of the screen.
	 */
	int m_mode = 1;

	/**
	 * The server's named JDBC connection manager. InitListenerThread fetches it and adds it to
	 * JDBCNamedConnectionFactory, and each disconnect path removes it and nulls the field.
	 */
	JDBCNamedConnectionManager m_con_mgr = null;

	/**
	 * Static per-user preferences node for this package, so all monitor windows in the JVM share
	 * it. It is exposed through getStudioPreferences.
	 */
	private static Preferences m_studio_prefs = Preferences.userNodeForPackage(BulkEmailMonitor.class);

	/**
	 * Recomputed by configInitialize through the isAdmin probe, and forced to false by setAdminUI
	 * when no server is connected. When true it passes every can* check except
	 * canRemoveResourceGroup.
	 */
	protected boolean m_admin = false;

	/**
	 * Authorization level read from the server in configInitialize, falling back to 1 on
	 * RemoteException. The can* methods require at least 2 for create, update, remove and rename,
	 * and at least 3 for execute and cancel.
	 */
	private int m_auth_level = 1;

	/**
	 * The last set of server properties that configInitialize copied into the JVM system
	 * properties.
	 */
	private java.util.Properties m_current_props = new java.util.Properties();

	/**
	 * Read once from the sem.debug system property. It turns on the timing printouts and the
	 * listing of the server properties.
	 */
	public static boolean m_debug = Boolean.getBoolean("sem.debug");

	/**
	 * Starts from the CustomSocketFactory system property. The first constructor overwrites it
	 * with the server's own CustomSocketFactory setting after a default connection, and because
	 * the field is static that value is seen by later windows.
	 */
	public static boolean m_custom_sf = Boolean.getBoolean("CustomSocketFactory");

	/**
	 * Builds the main window for the studio entry point. It tries the saved default connection
	 * silently, builds the window either way, and shows a login dialog if no server was obtained.
	 * It enables the tabs only once a server exists, and the splash screen stays up until all of
	 * this has finished.
	 */
	public BulkEmailMonitor(int mode, String server)
	{
		if (m_custom_sf)
		{
			BulkEmailSocketFactory sf = new BulkEmailSocketFactory();
			try
			{
				// RMISocketFactory accepts a global factory only once per JVM and throws if one is
				// already set. That exception is printed and ignored, and the previously installed
				// factory stays in place.
				java.rmi.server.RMISocketFactory.setSocketFactory(sf);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Start time for the total initialization time printed in debug mode.
		long stime = System.currentTimeMillis();
		SplashScreen splash = null;
		try
		{
			// The splash screen and the listener are created in one try block, so if the splash
			// constructor throws, m_listener is never created.
			splash = new SplashScreen(this, mode);
			m_listener = new BulkEmailMonitorListener(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		m_mode = mode;
		m_frame = this;

		// Stays true unless the default connection succeeds completely. It then chooses between
		// the disabled-UI setup and the connected status line, and it also gates the post-login
		// tab refresh further down.
		boolean needsInit = true;

		// Do we have a default connection defined?
		BulkEmailConnection dc = BulkEmailConnectionManagerFactory.getConnectionManager().getDefaultConnection();
		if (dc != null)
		{
			// Looks like this might work....
			try
			{
				long s = System.currentTimeMillis();
				// Connects with the stored server, user and password. Any exception in this block
				// resets emailServer and serverConfig, which sends startup to the login dialog
				// below.
				emailServer = BulkEmailClientConnectionFactory.getServerConnection(dc.getServer(), dc.getUser(), dc.getPassword(), false);
				m_custom_sf = ServerProperties.getBoolean(emailServer, "CustomSocketFactory");
				long e = System.currentTimeMillis();
				if (m_debug)
				{
					System.out.println("NOTE: Bind took " + (e - s) + " milliseconds");
				}
				serverConfig = emailServer.getConfigObject();
				// Must follow getConfigObject, because configInitialize returns immediately while
				// serverConfig is null.
				configInitialize();
				// The listener thread is created here but started only after getConnectionInfo
				// succeeds. If getConnectionInfo throws, the listeners are never registered for
				// this attempt, while the jar update thread has already been started.
				InitListenerThread it = new InitListenerThread();
				JarUpdateThread jt = new JarUpdateThread(emailServer, this);
				jt.start();
				connectionInfo = emailServer.getConnectionInfo();
				needsInit = false;
				e = System.currentTimeMillis();
				// Listener and connection-manager registration run on their own thread, so
				// m_con_mgr may still be null while the rest of the constructor runs.
				it.start();
				if (m_debug)
				{
					System.out.println("NOTE: Connection acquisition took " + (e - s) + " milliseconds");
				}
			}
			catch (Exception e)
			{
				// No worries - we'll log in graphically.
				emailServer = null;
				serverConfig = null;
			}
		}

		// Builds the menus, toolbar and tabs with whatever emailServer currently holds, which may
		// be null. initWindow also evaluates every item state against that connection.
		initWindow();

		// No default connection: the window is shown at once, so that the login dialog below has a
		// visible owner and setBusy is not a no-op. Server actions, the tabs and the status line
		// start disabled.
		if (needsInit) // Didn't connect
		{
			setVisible(true);
			setStopItems(false);
			setResumeItems(false);
			setPauseItems(false);
			setRefreshItems(false);

			status.setServer(null);
			status.setUser(null);
			tabber.setEnabled(false);
			status.setEnabled(false);
		}

		else // Did connect
		{
			status.setUser(connectionInfo.getClientUser());
			status.setServer(connectionInfo.getServerHost());
		}

		// Do some more heavy-lifting. Also handles the case
		// where we didn't connect on the first pass
		try
		{
			// Second chance at connecting. A modal login dialog returns the chosen server, or null
			// if the user gives up.
			if (emailServer == null)
			{
				setBusy(true);

				EmailServerConnectDialog loginDialog = new EmailServerConnectDialog(this);
				EmailServerClientUtils.setLookAndFeel(loginDialog);
				emailServer = loginDialog.getConnection(true);

				setAutoSize(false);
				setBusy(false);

				if (emailServer != null)
				{
					serverConfig = emailServer.getConfigObject();
					configInitialize();
					InitListenerThread it = new InitListenerThread();
					// On this path the listener thread object is not started as a thread.
					// invokeLater runs its run method on the Swing event thread once the events
					// already queued there are processed.
					SwingUtilities.invokeLater(it);
					JarUpdateThread jt = new JarUpdateThread(emailServer, this);
					jt.start();

					connectionInfo = emailServer.getConnectionInfo();
					getMainPanel().usersRefresh();
				}
			}
		}
		catch (Exception e)
		{
			EmailServerClientUtils.postExceptionDialog(this, e);
		}

		// emailServer must be non-null to initialize the tab.
		if (emailServer != null)
		{
			// tabber.init needs a live server, so it is skipped entirely while disconnected.
			tabber.init();
		}

		// Runs only when the connection came from the login dialog. It enables the tabs and items
		// that initWindow left disabled, because initWindow ran before any server existed.
		if (emailServer != null && needsInit) // Connected after first failure
		{
			tabber.refreshServerLogTab();
			tabber.refreshBroadcastTab(null);
			tabber.refreshJobTab();
			tabber.initEventTab();

			setStopItems(true);

			setRefreshItems(true);
			setChangePasswordMenuItemState();
			setCreateSampleTableMenuItemState();
			setButtonStates();

			try
			{
				// The status is fetched and discarded, and any failure is ignored.
				emailServer.getServerStatus();
			}
			catch (Exception e)
			{
			}

			setWindowTitle();
			tabber.setEnabled(true);
			status.setEnabled(true);
			status.setUser(connectionInfo.getClientUser());
			status.setServer(connectionInfo.getServerHost());
			// Reapplies the server settings and recomputes m_admin, so that setAdminUI on the next
			// line sees the current rights.
			configInitialize();
			setAdminUI();
		}

		// The splash screen is released only after all connection and UI work is done, whether or
		// not a server was reached.
		if (splash != null)
		{
			splash.setVisible(false);
			splash.dispose();
		}

		long etime = System.currentTimeMillis();

		if (m_debug)
		{
			System.out.println("NOTE: Client initialization took " + (etime - stime) + " milliseconds");
		}
	}

	/**
	 * Opens a further window for an already connected server; _new_connection_ uses it when the
	 * current window has a server. Any failure shows an error, disposes the half-built frame and
	 * rethrows as a RuntimeException, so the caller's catch handles it. This constructor has no
	 * login fallback and no splash screen.
	 */
	public BulkEmailMonitor(int mode, BulkEmailServer server)
	{
		m_exit = false;
		m_frame = this;
		m_mode = mode;

		try
		{
			m_listener = new BulkEmailMonitorListener(this);
			emailServer = server;
			serverConfig = emailServer.getConfigObject();
			configInitialize();

			InitListenerThread it = new InitListenerThread();
			JarUpdateThread jt = new JarUpdateThread(emailServer, this);
			jt.start();

			connectionInfo = emailServer.getConnectionInfo();
			m_server = connectionInfo.getServerHost();
			it.start();
		}
		catch (Exception e)
		{
			EmailServerClientUtils.postExceptionDialog((JFrame) null, e);
			// At this point tabber is still null, so the overridden dispose skips savePreferences.
			dispose();
			throw new RuntimeException(e);
		}

		// Unlike the first constructor, initWindow runs only after the server and its listener
		// thread are in place.
		initWindow();
		status.setUser(connectionInfo.getClientUser());
		status.setServer(connectionInfo.getServerHost());
		tabber.init();
	}

	/**
	 * Builds the UI in a fixed order. The menu bar and toolbar come first, because the close
	 * handler, setButtonStates and the state calls at the end dereference them. The status line
	 * exists before any of them, and the tab panel is built before the final state calls that
	 * query it.
	 */
	private void initWindow()
	{
		ebTool.makeCmdFileKludge();

		EmailServerClientUtils.setLookAndFeel(this);
		status = new BulkEmailMonitorStatusLine();

		// Toolbar and menuBar
		try
		{
			String toolFile = "com/ralnoro/email/client/res/MonitorTB.xml";
			String menuFile = "com/ralnoro/email/client/res/MonitorMB.xml";

			// Mode 2 swaps in the studio toolbar and menu resources and the studio.* keys for
			// window geometry. Every other mode keeps the monitor resources and uses the console.*
			// keys.
			if (m_mode == 2)
			{
				toolFile = "com/ralnoro/email/client/res/StudioTB.xml";
				menuFile = "com/ralnoro/email/client/res/StudioMB.xml";
				m_width_key = "studio.width";
				m_height_key = "studio.height";
				m_x_key = "studio.x";
				m_y_key = "studio.y";
				m_state_key = "studio.state";
			}
			else
			{
				m_width_key = "console.width";
				m_height_key = "console.height";
				m_x_key = "console.x";
				m_y_key = "console.y";
				m_state_key = "console.state";
			}

			XMLToolBar tb = MuteXMLToolBar.create(toolFile, "com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/", 1);
			XMLMenuBar mb = MuteXMLMenuBar.create(menuFile, "com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/", 0);
			setXMLMenuBar(mb);
			mb.addHelpListener(this);
			mb.addCommandListener(this);
			setXMLToolBar(tb);
			tb.addHelpListener(this);
			tb.addCommandListener(this);

		}
		catch (Exception e)
		{
			System.out.println(e);
			e.printStackTrace();
		}

		// The frame ignores the native close so that the listener below decides. exitConfirmation
		// can veto the close, and the connection is torn down before dispose.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				if (!exitConfirmation())
				{
					return;
				}

				try
				{
					// Teardown order is: close the server properties, remove the listener
					// registrations, close the server, then drop the JDBC connection manager. With
					// no server connected the listener calls throw, and the empty catch still lets
					// the frame be hidden and disposed.
					ServerProperties.close(emailServer);
					emailServer.removeServerListener(m_listener);
					if (m_admin)
					{
						emailServer.removeThreadListener(m_listener);
					}
					emailServer.removeLockListener(m_listener);
					emailServer.close();

					if (m_con_mgr != null)
					{
						JDBCNamedConnectionFactory.removeConnectionManager(m_con_mgr);
					}

					m_con_mgr = null;
					emailServer = null;
				}
				catch (Exception ee)
				{
				}

				m_frame.setVisible(false);
				m_frame.dispose();
				EmailServerClientUtils.exitCheck();
			}
		});

		// Tabbed pane
		try
		{
			// Without the tab panel the window cannot work, so a failure here shows the error and
			// ends the JVM with status -1.
			tabber = new EmailStudioMainPanel(m_mode, emailServer, this);
		}
		catch (Exception e)
		{
			EmailServerClientUtils.postExceptionDialog((JFrame) null, e);
			System.exit(-1);
		}

		// Explorer view is the initial broadcast view, matching what the _explorerview_ command
		// selects.
		menuBar.setSelectedItemsState("_broadcast_explorerview_", true);

		Container contentPane = getContentPane();
		// The status line goes to the south edge and the tabs to the centre. setXMLToolBar has
		// already placed the toolbar at the north edge of the same content pane.
		contentPane.add(status, "South");
		contentPane.add(tabber, "Center");
		setButtonStates();

		try
		{
			String ifile = "com/ralnoro/email/client/res/BulkEmailServerMonitor.gif";
			if (m_mode == 2)
				ifile = "com/ralnoro/email/client/res/BulkEmailStudio.gif";
			ImageIcon ic = new ImageIcon(com.ralnoro.visuals.util.XMLUtility.urlFromFile(ifile));
			setIconImage(ic.getImage());
		}
		catch (Exception e)
		{
		}

		setWindowTitle();
		if (m_mode == 1)
		{
			setSize(640, 480);
		}
		else
		{
			// Non-console windows get 85% of the screen in each direction. For example, a
			// 1920x1080 screen gives 1632x918 after the int casts.
			Dimension max = this.getToolkit().getScreenSize();
			setSize((int) (max.width * .85), (int) (max.height * .85));
		}
		// A null reference component centres the window on the screen.
		setLocationRelativeTo(null);

		try
		{
			// Syncs the full-log checkbox and every selection- and rights-dependent item with the
			// freshly built tabs. Failures are only printed, so the window still opens.
			menuBar.setSelectedItemsState("full", getEventTab().getFullLog());
			setDeleteMenuItemState();
			setRenameMenuItemState();
			setNewGroupMenuItemState();
			setBroadcastItemsState();
			setJobItemsState();
			setChangePasswordMenuItemState();
			setCreateSampleTableMenuItemState();
			setAdminUI();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println(EmailServerClientUtils.getOriginatingException(e));
		}
	}

	/**
	 * Launches the studio window (mode 2). If LocaleOverride is set, the locale is switched only
	 * while WAdminResource is built, using LanguageOverride and CountryOverride with defaults en
	 * and US, and is then restored.
	 */
	public static void main(String[] args)
	{
		Locale old = Locale.getDefault();
		try
		{
			if (Boolean.getBoolean("LocaleOverride"))
			{
				Locale l = new Locale(System.getProperty("LanguageOverride", "en"), System.getProperty("CountryOverride", "US"));
				Locale.setDefault(l);
				new WAdminResource(com.ralnoro.workspace.WAWizardDialog.class);
				Locale.setDefault(old);
			}
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
		}

		String server = "";
		if (args.length > 0)
		{
			server = args[0];
		}
		// A first argument starting with a dash is treated as an option rather than a server name.
		// For example, "-debug" becomes an empty server string.
		if (server.startsWith("-"))
			server = "";
		int mode = 2;
		BulkEmailMonitor window = new BulkEmailMonitor(mode, server);
		window.setVisible(true);
	}

	/**
	 * Shows a menu or toolbar item's help text in the status line while it is hovered.
	 * unDisplayHelp below blanks it again with spaces.
	 */
	public void displayHelp(XMLHelpEvent e)
	{
		status.setText(e.getHelp());
	}

	public void unDisplayHelp(XMLHelpEvent e)
	{
		status.setText("    ");
	}

	/**
	 * A previous toolbar is only hidden, not removed from the content pane. The new one is added
	 * at the north edge and cannot be dragged off.
	 */
	public void setXMLToolBar(XMLToolBar newBar)
	{
		if (toolBar != null)
		{
			toolBar.setVisible(false);
		}
		toolBar = newBar;
		getContentPane().add(newBar, "North");
		toolBar.setFloatable(false);
	}

	/**
	 * A previous menu bar is hidden and then replaced as the frame's JMenuBar.
	 */
	public void setXMLMenuBar(XMLMenuBar newMenuBar)
	{
		if (menuBar != null)
		{
			menuBar.setVisible(false);
		}
		menuBar = newMenuBar;
		setJMenuBar(menuBar);
	}

	public XMLMenuBar getXMLMenuBar()
	{
		return menuBar;
	}

	public XMLToolBar getXMLToolBar()
	{
		return toolBar;
	}

	/**
	 * Remembers the last help topic entered, so the go-to-topic dialog offers it as the default.
	 */
	private String m_last_topic = "";

	/**
	 * Dispatches a menu or toolbar command by its exact string; a null or unknown command does
	 * nothing. Several branches borrow the server's JDBC connection manager around a dialog:
	 * setConnectionManager(n) before and setConnectionManager(null) after, with failures to get it
	 * ignored. Branches that touch emailServer do not all check it for null.
	 */
	public void processCommand(XMLCommandEvent evt)
	{
		String command = null;
		command = evt.getCommand();
		// Clears any hover help before the command runs.
		status.setText("     ");

		if (command != null)
		{
			if (command.equals("_goto_topic_"))
			{
				Object[] possibilities = null;
				String msg = "Enter help topic:";
				String tit = "Go To Topic...";
				// With no list of choices the dialog offers a free text field. It returns null on
				// cancel, and the next line treats that like blank input.
				String topic = (String) JOptionPane.showInputDialog(this, msg, tit, JOptionPane.PLAIN_MESSAGE, null, possibilities, m_last_topic);
				if (topic == null || topic.trim().length() == 0)
					return;
				try
				{
					m_last_topic = topic;
					sasJH.showHelp(topic);
				}
				catch (Exception error)
				{
					EmailServerClientUtils.postExceptionDialog(this, error);
				}
			}
			else if (command.equals("_save_log_"))
			{
				MonitorActions.saveLog(this, this);
			}
			else if (command.equals("_cleanup_"))
			{
				String msg = m_props.getProperty("CleaningMessage.txt");
				String tit = m_props.getProperty("CleaningTitle.txt");
				// The string "cleanupLogs" and the one-element argument array must match the
				// public cleanupLogs(ProgressDialog) method below.
				ProgressDialog m_OpRequestUI = new ProgressDialog(this, msg);
				m_OpRequestUI.setTitle(tit);
				m_OpRequestUI.setDelayBeforeProgressCancelDialog(333);

				Object plist[] = new Object[1];
				plist[0] = m_OpRequestUI;
				m_OpRequestUI.exec(this, "cleanupLogs", plist);
			}
			else if (command.equals("_rss_index_page_"))
			{
				try
				{
					String fi = serverConfig.getTrackerHREF();
					if (fi == null || fi.trim().length() == 0)
					{
						// No tracking tier, so there is no feed page to open.
						throw new Exception(m_props.getProperty("NoTrackingTierDefinedError.txt"));
					}
					// The last "redir" in the tracker URL becomes the feed path for this server's id.
					// For example, ".../redir" with self id 7 becomes ".../feeds?id=7".
					fi = fi.replaceFirst("redir(?!.*redir)", "feeds?id=" + serverConfig.getSelfId());
					com.ralnoro.email.client.content.ContentEditorActions.openInBrowser(fi);
					toBack();
				}
				catch (Exception e)
				{
					EmailServerClientUtils.postExceptionDialog(this, e);
				}
			}
			else if (command.equals("_clear_"))
			{
				MonitorActions.clearLog(this);
			}
			else if (command.equals("_run_group_report_"))
			{
				tabber.getMainPanel().processSASGroupReport();
			}
			else if (command.equals("_manage_sas_reports_"))
			{
				try
				{
					SASReportManagerDialog editorDialog = new SASReportManagerDialog(this, emailServer, EmailServerClientUtils.getLastBroadcast(), EmailServerClientUtils.getLastGroup());
					editorDialog.post();
				}
				catch (Exception ex)
				{
					EmailServerClientUtils.postExceptionDialog(this, ex);
				}
			}
			else if (command.equals("_create_sample_table_"))
			{
				createSampleData();
			}
			else if (command.equals("_bquery_"))
			{
				doQueryWindow();
			}
			else if (command.equals("_find_"))
			{
				FindBroadcastDialog fbd = new FindBroadcastDialog(this);
				fbd.post();
			}
			else if (command.equals("_full_log_"))
			{
				// After toggling, the checkbox is re-read from the event tab, so the menu shows
				// the tab's real state.
				MonitorActions.fullLog(this);
				menuBar.setSelectedItemsState("full", getEventTab().getFullLog());
			}
			else if (command.equals("_war_config_"))
			{
				try
				{
					// The servlet wizard runs with the server's connection manager installed
					// globally. The manager is cleared after the wizard closes, even if the wizard
					// threw.
					JDBCNamedConnectionManager n = getServerInterface().getConnectionManager();
					JDBCNamedConnectionFactory.setConnectionManager(n);
				}
				catch (Exception e)
				{
				}
				setBusy(true);

				try
				{
					ServletConfigurationWizard wiz = new ServletConfigurationWizard(this);
					wiz.show();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				setBusy(false);
				JDBCNamedConnectionFactory.setConnectionManager(null);
			}
			else if (command.equals("_new_connection_"))
			{
				// The tabs' enabled state is saved first because setBusy(false) re-enables every
				// component through setLocked. If the user cancels, the tabs and status line are
				// disabled again when they were disabled before.
				boolean tabberEnabled = tabber.isEnabled();
				setBusy(true);
				BulkEmailServer newConnection = null;
				EmailServerConnectDialog loginDialog = new EmailServerConnectDialog(this);
				EmailServerClientUtils.setLookAndFeel(loginDialog);
				newConnection = loginDialog.getConnection(false);

				setBusy(false);
				if (newConnection != null)
				{
					try
					{
						// A window without a server adopts the new connection in place and runs
						// the same enable sequence as the first constructor. A window that already
						// has a server keeps it, and the new connection opens in a second window
						// instead.
						if (emailServer == null)
						{
							tabber.clear();
							emailServer = newConnection;

							connectionInfo = emailServer.getConnectionInfo();
							serverConfig = emailServer.getConfigObject();
							configInitialize();
							InitListenerThread it = new InitListenerThread();
							JarUpdateThread jt = new JarUpdateThread(emailServer, this);
							jt.start();
							it.start();
							tabber.init();

							tabber.refreshServerLogTab();
							tabber.refreshBroadcastTab(null);
							tabber.refreshJobTab();
							tabber.initEventTab();
							setStopItems(true);
							setRefreshItems(true);
							setChangePasswordMenuItemState();
							BulkEmailServerState state = emailServer.getServerStatus();

							// Mirrors the server's current state: paused shows the resume items,
							// and otherwise the pause items are shown and the running flag
							// reflects whether any jobs are current.
							if (state.getState() == BulkEmailConstants.PAUSED)
							{
								pausePressed();
							}
							else
							{
								resumePressed();
								status.setRunning(state.getCurrentJobs().size() != 0);
							}

							setButtonStates();
							setAdminUI();
							setWindowTitle();
							tabber.setEnabled(true);
							status.setEnabled(true);
							status.setUser(connectionInfo.getClientUser());
							status.setServer(connectionInfo.getServerHost());
							tabber.getMainPanel().usersRefresh();

							return;
						}
						BulkEmailMonitor new_monitor = new BulkEmailMonitor(m_mode, newConnection);
						new_monitor.setVisible(true);
						Rectangle r1 = BulkEmailMonitor.this.getBounds();
						Rectangle r2 = new_monitor.getBounds();
						// Keeps the new window from sitting exactly on top of this one. Bounds of
						// (100,100,800,600) on both become (125,125,800,600) for the new window.
						if (r1.equals(r2))
						{
							Rectangle r3 = new Rectangle(r2.x + 25, r2.y + 25, r2.width, r2.height);
							new_monitor.setBounds(r3);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else if (!tabberEnabled)
				{
					tabber.setEnabled(false);
					status.setEnabled(false);
				}
			}
			else if (command.equals("_new_"))
			{
				setBusy(true);
				try
				{
					JDBCNamedConnectionManager n = getServerInterface().getConnectionManager();
					JDBCNamedConnectionFactory.setConnectionManager(n);
				}
				catch (Exception e)
				{
				}

				// The broadcast wizard runs under the override locale when LocaleOverride is set.
				// The saved default locale is restored afterwards, even if the wizard threw.
				Locale old = Locale.getDefault();
				try
				{
					if (Boolean.getBoolean("LocaleOverride"))
					{
						Locale l = new Locale(System.getProperty("LanguageOverride", "en"), System.getProperty("CountryOverride", "US"));
						Locale.setDefault(l);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					BroadcastWizard wiz = new BroadcastWizard(emailServer, this, getCurrentGroup(),getServerProperties());
					wiz.show();
					// The wizard is rebuilt from scratch and shown again for as long as it reports
					// that sizing failed.
					while(wiz.sizingFailed())
					{
						wiz = new BroadcastWizard(emailServer, this, getCurrentGroup(),getServerProperties());
						wiz.show();
					}
				}
				catch (Exception exception)
				{
					EmailServerClientUtils.postExceptionDialog(this, exception);
				}

				try
				{
					Locale.setDefault(old);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				JDBCNamedConnectionFactory.setConnectionManager(null);
				setBusy(false);
			}
			else if (command.equals("_exit_"))
			{
				// Same teardown as the window-closing handler. Exceptions are swallowed, so the
				// frame is disposed and exitCheck runs even when the connection is already broken.
				if (!exitConfirmation())
				{
					return;
				}

				try
				{
					ServerProperties.close(emailServer);
					emailServer.removeServerListener(m_listener);
					if (m_admin)
					{
						emailServer.removeThreadListener(m_listener);
					}

					emailServer.removeLockListener(m_listener);
					emailServer.close();
					emailServer = null;

					JDBCNamedConnectionFactory.removeConnectionManager(m_con_mgr);
					m_con_mgr = null;
				}
				catch (Exception ee)
				{
				}
				dispose();
				EmailServerClientUtils.exitCheck();
			}
			else if (command.equals("_stop_"))
			{
				// Verify we want to do this.
				Object[] options = new Object[2];
				// showOptionDialog returns the chosen index, so the first button, Yes, maps to
				// YES_OPTION (0). The last argument makes No the default button.
				options[0] = new String(m_props.getProperty("Yes.txt"));
				options[1] = new String(m_props.getProperty("No.txt"));

				int n = JOptionPane.showOptionDialog(this, m_props.getProperty("StopServer.txt"), m_props.getProperty("Stop.txt"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);

				if (n == JOptionPane.YES_OPTION)
				{
					try
					{
						ServerProperties.close(emailServer);
						emailServer.removeServerListener(m_listener);
						if (m_admin)
						{
							emailServer.removeThreadListener(m_listener);
						}

						emailServer.removeLockListener(m_listener);
						// The server is stopped before this client closes its connection. Any
						// failure shows the error and returns with the UI unchanged.
						emailServer.stopServer();
						emailServer.close();
						JDBCNamedConnectionFactory.removeConnectionManager(m_con_mgr);
						m_con_mgr = null;
						emailServer = null;
					}
					catch (Exception e)
					{
						EmailServerClientUtils.postExceptionDialog(this, e);
						return;
					}

					// A stopped server leaves the window connected to nothing. Every server item
					// is disabled, the status line is cleared, and the tabs are emptied.
					serverStopped = true;
					setStopItems(false);
					setResumeItems(false);
					setPauseItems(false);
					setRefreshItems(false);
					status.setServer(null);
					status.setUser(null);
					status.setRunning(false);
					status.setPaused(false);
					emailServer = null;
					m_con_mgr = null;
					tabber.clear();
				}
			}
			else if (command.equals("_close_"))
			{
				// Verify we want to do this.
				Object[] options = new Object[2];
				options[0] = new String(m_props.getProperty("Yes.txt"));
				options[1] = new String(m_props.getProperty("No.txt"));

				// Disconnects without stopping the server. Teardown errors are ignored, and the UI
				// is always reset to the disconnected state afterwards.
				int n = JOptionPane.showOptionDialog(this, m_props.getProperty("DisconnectServer.txt"), m_props.getProperty("Disconnect.txt"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);

				if (n == JOptionPane.YES_OPTION)
				{
					try
					{
						ServerProperties.close(emailServer);
						emailServer.removeServerListener(m_listener);
						if (m_admin)
						{
							emailServer.removeThreadListener(m_listener);
						}

						emailServer.removeLockListener(m_listener);
						emailServer.close();
						JDBCNamedConnectionFactory.removeConnectionManager(m_con_mgr);
						m_con_mgr = null;
					}
					catch (Exception e)
					{
					}

					setStopItems(false);
					setResumeItems(false);
					setPauseItems(false);
					setRefreshItems(false);
					status.setServer(null);
					status.setUser(null);

					emailServer = null;
					m_con_mgr = null;
					tabber.clear();
					tabber.setEnabled(false);
					status.setEnabled(false);
				}
			}
			else if (command.equals("_pause_"))
			{
				try
				{
					// Only asks the server to pause. Pause and resume items are switched
					// elsewhere, through pausePressed, resumePressed or setButtonStates.
					emailServer.pauseServer();
				}
				catch (Exception e)
				{
					EmailServerClientUtils.postExceptionDialog(this, e);
				}
			}
			else if (command.equals("_config_dlg_"))
			{
				// Does nothing when disconnected. After the modal dialog closes, configInitialize
				// reapplies the possibly changed settings to the system properties and admin flag
				// before the buttons are recomputed.
				if (getServerInterface() != null)
				{
					try
					{
						JDBCNamedConnectionManager n = getServerInterface().getConnectionManager();
						JDBCNamedConnectionFactory.setConnectionManager(n);
					}
					catch (Exception e)
					{
					}

					setBusy(true);
					try
					{
						ConfigDialog cdlg = new ConfigDialog(this, getServerInterface());
						cdlg.setModal(true);
						cdlg.show();
						configInitialize();
					}
					catch (Exception ex)
					{
						EmailServerClientUtils.postExceptionDialog(this, ex);
					}
					setButtonStates();
					setBusy(false);

					JDBCNamedConnectionFactory.setConnectionManager(null);
				}
			}
			else if (command.equals("_prefs_"))
			{
				setBusy(true);
				MonitorPreferences pdlg = new MonitorPreferences(this);
				pdlg.show();
				setBusy(false);
			}
			else if (command.equals("_edit_text_"))
			{
				tabber.getMainPanel().editBroadcastText();
			}
			else if (command.equals("_edit_html_"))
			{
				tabber.getMainPanel().editBroadcastHTML();
			}
			else if (command.equals("_web_edit_"))
			{
				tabber.getMainPanel().editBroadcastTinyMCE();
			}
			else if (command.equals("_about_"))
			{
				setBusy(true);
				AboutDialog aboutDlg = new AboutDialog(this, emailServer);
				aboutDlg.show();
				setBusy(false);
			}
			else if (command.equals("_change_password_"))
			{
				ChangePasswordDialog cpwDialog = new ChangePasswordDialog(this, emailServer);
				cpwDialog.post();
			}
			else if (command.equals("_queue_monitor_"))
			{
				setBusy(true);
				// Fields are prefilled from the server's JMS settings only when a configuration is
				// loaded. Otherwise the monitor opens empty.
				QueueMonitor m = new QueueMonitor();
				if (serverConfig != null)
				{
					m.setContext(serverConfig.getJndiContext());
					m.setFactory(serverConfig.getJmsFactory());
					m.setPassword(serverConfig.getJmsPassword());
					m.setUser(serverConfig.getJmsUser());
					m.setQueue(serverConfig.getJmsQueue());
					m.setUri(serverConfig.getJmsUri());
				}
				m.setVisible(true);
				setBusy(false);
			}
			else if (command.equals("_topic_monitor_"))
			{
				setBusy(true);
				TopicMonitor m = new TopicMonitor();
				if (serverConfig != null)
				{
					m.setContext(serverConfig.getJndiContext());
					m.setFactory(serverConfig.getJmsFactory());
					m.setPassword(serverConfig.getJmsPassword());
					m.setUser(serverConfig.getJmsUser());
					m.setTopic(serverConfig.getJmsTopic());
					m.setUri(serverConfig.getJmsUri());
				}

				m.setVisible(true);
				setBusy(false);
			}
			else if (command.equals("_vt_"))
			{
				try
				{
					JDBCNamedConnectionManager n = getServerInterface().getConnectionManager();
					JDBCNamedConnectionFactory.setConnectionManager(n);
				}
				catch (Exception e)
				{
				}
				setBusy(true);
				JDBCOpenTableDialog openDlg = new JDBCOpenTableDialog(this);
				// post returns true only when a provider and table were chosen. The viewer gets
				// the result of a fresh isAdmin probe, not the cached m_admin.
				boolean execute = openDlg.post();
				if (execute)
				{
					try
					{
						JDBCTableViewer viewer = new JDBCTableViewer(this, openDlg.getProvider(), openDlg.getTable(), isAdmin(emailServer));
						viewer.show();
					}
					catch (Exception ee)
					{
						EmailServerClientUtils.postExceptionDialog((JFrame) null, ee);
					}
				}
				setBusy(false);
				JDBCNamedConnectionFactory.setConnectionManager(null);
			}
			else if (command.equals("_resume_"))
			{
				try
				{
					emailServer.resumeServer();
				}
				catch (Exception e)
				{
					EmailServerClientUtils.postExceptionDialog(this, e);
				}
			}
			else if (command.equals("_refresh_"))
			{
				// Re-registers the listener from scratch: server properties are reset and the
				// listener removed, then added again. The thread registration is touched only for
				// admins, and each half ignores its own errors. All tabs and the cached
				// configuration are then reloaded.
				setBusy(true);

				try
				{
					ServerProperties.reset(emailServer);
					emailServer.removeServerListener(m_listener);
					if (m_admin)
					{
						emailServer.removeThreadListener(m_listener);
					}

					emailServer.removeLockListener(m_listener);
				}
				catch (Exception e)
				{
				}

				try
				{
					emailServer.addServerListener(m_listener);

					if (m_admin)
					{
						emailServer.addThreadListener(m_listener);
					}

					emailServer.addLockListener(m_listener);
				}
				catch (Exception e)
				{
				}

				tabber.refreshServerLogTab();
				tabber.refreshBroadcastTab(null);
				tabber.refreshJobTab();
				tabber.getMainPanel().refreshRssTab(null);
				tabber.getMainPanel().refreshResourcesTab();
				tabber.getEventTab().refresh();
				tabber.getMainPanel().usersRefresh();

				refreshConfigObject();
				setButtonStates();
				System.gc();
				setBusy(false);
			}
			else if (command.equals("_help1_"))
			{
				sasJH.showHelp("bes_intro");
			}
			else if (command.equals("_help2_"))
			{
				sasJH.showHelp("bes_bescomps");
			}
			else if (command.equals("_delete_"))
			{
				tabber.getMainPanel().processDelete();
				// Deleting changes the selection, so the delete item's availability is recomputed.
				setDeleteMenuItemState();
			}
			else if (command.equals("_rename_"))
			{
				tabber.getMainPanel().processRename();
			}
			else if (command.equals("_select_all_"))
			{
				tabber.getMainPanel().selectAll();
			}
			else if (command.equals("_new_group_"))
			{
				tabber.newGroup();
			}
			else if (command.equals("_duplicate_"))
			{
				tabber.duplicateBroadcast();
			}
			else if (command.equals("_new_content_"))
			{
				tabber.getMainPanel().processDefineNewContent();
			}
			else if (command.equals("_vreport_"))
			{
				tabber.getMainPanel().processVisualReport();
			}
			else if (command.equals("_cvreport_"))
			{
				tabber.getMainPanel().processCustomizedVisualReport();
			}
			else if (command.equals("_sas_report_"))
			{
				tabber.getMainPanel().processSASReport();
			}
			else if (command.equals("_summarize_"))
			{
				tabber.getMainPanel().summarizeBroadcast();
			}
			else if (command.equals("_query_"))
			{
				tabber.getMainPanel().queryBroadcast();
			}
			else if (command.equals("_migrate_"))
			{
				tabber.replicateBroadcast();
			}
			else if (command.equals("_content_"))
			{
				tabber.editBroadcastContent();
			}
			else if (command.equals("_response_"))
			{
				tabber.changeResponseTable();
			}
			else if (command.equals("_props_"))
			{
				try
				{
					JDBCNamedConnectionManager n = getServerInterface().getConnectionManager();
					JDBCNamedConnectionFactory.setConnectionManager(n);
				}
				catch (Exception e)
				{
				}
				tabber.showBroadcastProperties();
				JDBCNamedConnectionFactory.setConnectionManager(null);
			}
			else if (command.equals("_execute_"))
			{
				try
				{
					JDBCNamedConnectionManager n = getServerInterface().getConnectionManager();
					JDBCNamedConnectionFactory.setConnectionManager(n);
				}
				catch (Exception e)
				{
				}
				tabber.executeBroadcast();
				JDBCNamedConnectionFactory.setConnectionManager(null);
			}
			else if (command.equals("_preview_"))
			{
				try
				{
					JDBCNamedConnectionManager n = getServerInterface().getConnectionManager();
					JDBCNamedConnectionFactory.setConnectionManager(n);
				}
				catch (Exception e)
				{
				}
				tabber.previewBroadcast();
				JDBCNamedConnectionFactory.setConnectionManager(null);
			}
			else if (command.equals("_cancel_"))
			{
				tabber.cancelJob();
			}
			else if (command.equals("_listview_"))
			{
				// Switching views changes what is selected, so the radio pair is flipped and the
				// selection-based items are recomputed.
				tabber.setExplorerView(false);
				menuBar.setSelectedItemsState("_broadcast_explorerview_", false);
				menuBar.setSelectedItemsState("_broadcast_listview_", true);
				setNewGroupMenuItemState();
				setDeleteMenuItemState();
				setRenameMenuItemState();
				setBroadcastItemsState();
			}
			else if (command.equals("_explorerview_"))
			{
				tabber.setExplorerView(true);
				menuBar.setSelectedItemsState("_broadcast_explorerview_", true);
				menuBar.setSelectedItemsState("_broadcast_listview_", false);
				setNewGroupMenuItemState();
				setDeleteMenuItemState();
				setRenameMenuItemState();
				setBroadcastItemsState();
			}
			else if (command.equals("_jdbc_explorer_"))
			{
				setBusy(true);
				try
				{
					JDBCExplorer explorer = new JDBCExplorer();
					explorer.setSize(640, 480);
					explorer.setLocationRelativeTo(null);
					explorer.show();
				}
				catch (Exception ex)
				{
					EmailServerClientUtils.postExceptionDialog(this, ex);
				}
				setBusy(false);
			}
			else if (command.equals("_manage_keys_"))
			{
				setBusy(true);
				try
				{
					KeysDialog dlg = new KeysDialog(this, emailServer);
					dlg.show();
				}
				catch (Exception ex)
				{
					EmailServerClientUtils.postExceptionDialog(this, ex);
				}
				setBusy(false);
			}
			else if (command.equals("_manage_asp_") || command.equals("_manage_dlists_"))
			{
				setBusy(true);
				try
				{
					if (command.equals("_manage_asp_"))
						new com.ralnoro.email.client.asp.AspDefinitionManager(this, emailServer).post();
					else
						new com.ralnoro.email.client.execute.DistributionListManager(this, emailServer).post();
				}
				catch (Exception ex)
				{
					EmailServerClientUtils.postExceptionDialog(this, ex);
				}
				setBusy(false);
			}
			else if (command.equals("_bouncemgr_"))
			{
				setBusy(true);

				// Without a server the bounce manager opens standalone. With one, an existing
				// manager instance is reused when getReplyManager returns one, and is brought to
				// the front.
				if (emailServer == null)
				{
					BulkEmailBounceManager mgr = new BulkEmailBounceManager();
					mgr.show();
				}
				else
				{
					try
					{
						BulkEmailBounceManager mgr = BulkEmailBounceManager.getReplyManager();
						if (mgr == null)
						{
							mgr = new BulkEmailBounceManager(emailServer);
						}
						mgr.show();
						mgr.toFront();
					}
					catch (java.lang.Exception xe)
					{
						xe.printStackTrace();
					}
				}

				setBusy(false);
			}
		}
	}

	/**
	 * Derives broadcast items from the current selection combined with rights using a
	 * non-short-circuit &. The edit and view content items are mutually exclusive: with a
	 * selection and canUpdateBroadcast false, editcontent is disabled and hidden while viewcontent
	 * is enabled and shown. The report and query items need a dynamic broadcast to be selected.
	 */
	public void setBroadcastItemsState()
	{
		if (tabber == null)
		{
			return;
		}

		try
		{
			menuBar.setItemsState("duplicate", (tabber.listHasSelection() & canCreateEmailBroadcast()));
			menuBar.setItemsState("migrate", (tabber.listHasSelection() & canCreateEmailBroadcast()));
			menuBar.setItemsState("execute", (tabber.listHasSelection() & canExecuteEmailBroadcasts()));
			menuBar.setItemsState("preview", tabber.listHasSelection());
			menuBar.setItemsState("cvreport", tabber.listHasSelection());
			menuBar.setItemsState("vreport", tabber.listHasSelection());
			menuBar.setItemsState("sasreports", tabber.listHasSelection());
			boolean authorized = canUpdateBroadcast();
			menuBar.setItemsState("editcontent", (tabber.listHasSelection() & authorized));
			menuBar.setItemsVisible("editcontent", (tabber.listHasSelection() & authorized));
			menuBar.setItemsState("viewcontent", (tabber.listHasSelection() & !authorized));
			menuBar.setItemsVisible("viewcontent", (tabber.listHasSelection() & !authorized));
			menuBar.setItemsState("properties", tabber.listHasSelection());
			menuBar.setItemsState("report", tabber.listHasDynamicSelection());
			menuBar.setItemsState("query", tabber.listHasDynamicSelection());
		}
		catch (Exception e)
		{
			System.out.println(EmailServerClientUtils.getOriginatingException(e));
		}
	}

	/**
	 * Forces read-only content access: the edit item is disabled and hidden, and the view item is
	 * enabled and shown.
	 */
	public void setViewMenuItemState()
	{
		if (tabber == null)
		{
			return;
		}

		try
		{
			menuBar.setItemsState("editcontent", false);
			menuBar.setItemsVisible("editcontent", false);
			menuBar.setItemsState("viewcontent", true);
			menuBar.setItemsVisible("viewcontent", true);
		}
		catch (Exception e)
		{
			System.out.println(EmailServerClientUtils.getOriginatingException(e));
		}
	}

	/**
	 * There is no tabber null check here, so if the tabs are missing the resulting exception is
	 * caught and printed.
	 */
	public void setJobItemsState()
	{
		try
		{
			menuBar.setItemsState("cancel", tabber.cancelAvailable());
		}
		catch (Exception e)
		{
			System.out.println(EmailServerClientUtils.getOriginatingException(e));
		}
	}

	public void setChangePasswordMenuItemState()
	{
		boolean enabled = false;

		// Password changes are offered only under the basic security level. With no configuration
		// loaded the item is disabled.
		if (serverConfig != null && serverConfig.getSecurityLevel() == BulkEmailConstants.SECURITY_BASIC)
		{
			enabled = true;
		}

		menuBar.setItemsState("password", enabled);
	}

	public void setCreateSampleTableMenuItemState()
	{
		// Sample table creation is turned off in grid mode.
		if (this.getServerConfig() != null && this.getServerConfig().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
		{
			menuBar.setItemsState("create_sample_table", false);

		}
		else
		{
			// Re-enable the item, e.g. after a server restart.
			menuBar.setItemsState("create_sample_table", true);
		}
	}

	public void setDeleteMenuItemState()
	{
		try
		{
			if (tabber == null)
			{
				return;
			}

			boolean da = tabber.deleteAvailable();
			boolean authorized = canRemoveEmailBroadcast();
			menuBar.setItemsState("delete", (da & authorized));
			// The response item reuses the delete authorization but needs dynamic broadcasts to be
			// selected instead of deletable items.
			da = tabber.getMainPanel().dynamicBroadcastsSelected();
			menuBar.setItemsState("response", (da & authorized));
		}
		catch (Exception e)
		{
			System.out.println(EmailServerClientUtils.getOriginatingException(e));
		}
	}

	/**
	 * Rename needs both a renamable selection and update rights. The menu call is the only step
	 * guarded against exceptions.
	 */
	public void setRenameMenuItemState()
	{
		if (tabber == null)
		{
			return;
		}

		boolean da = tabber.renameAvailable();
		boolean authorized = canUpdateBroadcast();

		try
		{
			menuBar.setItemsState("rename", (da & authorized));
		}
		catch (Exception e)
		{
			System.out.println(EmailServerClientUtils.getOriginatingException(e));
		}
	}

	/**
	 * A new group needs tab support for it and create-group rights.
	 */
	public void setNewGroupMenuItemState()
	{
		if (tabber == null)
		{
			return;
		}

		boolean authorized = canCreateGroup();
		try
		{
			menuBar.setItemsState("newgroup", (tabber.newGroupAvailable() & authorized));
		}
		catch (Exception e)
		{
			System.out.println(EmailServerClientUtils.getOriginatingException(e));
		}
	}

	/**
	 * Has three outcomes. With no server, everything is disabled and the method returns early,
	 * skipping the web-app and admin steps below. On a grid node, broadcast and report items are
	 * disabled and it also returns early. Otherwise the pause and resume items follow the server
	 * state. If reading the server status fails, the catch disables server items and continues.
	 */
	public void setButtonStates()
	{
		try
		{
			if (emailServer == null)
			{
				setStopItems(false);
				setResumeItems(false);
				setPauseItems(false);
				setRefreshItems(false);

				status.setServer(null);
				status.setUser(null);
				status.setEnabled(false);
				menuBar.setItemsState("vreport", false);
				menuBar.setItemsState("sasreports", false);
				menuBar.setItemsState("cvreport", false);
				menuBar.setItemsState("jdbc_explore", false);
				toolBar.setItemsState("jdbc_explore", false);
				menuBar.setItemsState("findbroadcast", false);
				menuBar.setItemsState("sas_reporting", false);
				toolBar.setItemsState("group_sas_report", false);
				menuBar.setItemsState("bquery", false);
				return;
			}

			try
			{
				// Fetched before the mode test, so an unreachable server lands in the catch and
				// the whole window degrades to disconnected items.
				BulkEmailServerState s = emailServer.getServerStatus();
				if (serverConfig.getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
				{
					menuBar.setItemsState("vreport", false);
					menuBar.setItemsState("sasreports", false);
					menuBar.setItemsState("cvreport", false);
					menuBar.setItemsState("new_broadcast", false);
					menuBar.setItemsState("newgroup", false);
					menuBar.setItemsState("bouncemgr", false);
					toolBar.setItemsState("bouncemgr", false);
					toolBar.setItemsState("new_broadcast", false);
					menuBar.setItemsState("config_dlg", true);
					menuBar.setItemsVisible("viewMenu", false);
					setPauseItems(false);
					setResumeItems(false);
					menuBar.setItemsState("response", false);
					menuBar.setItemsState("bquery", false);
					menuBar.setItemsState("jdbc_explore", false);
					toolBar.setItemsState("jdbc_explore", false);
					menuBar.setItemsState("findbroadcast", false);
					menuBar.setItemsState("sas_reporting", false);
					toolBar.setItemsState("group_sas_report", false);
					tabber.getMainPanel().setEnabled(true);
					// This return leaves the whole method, so grid nodes skip the web-app
					// visibility block and the setAdminUI call at the end.
					return;
				}

				else
				{
					menuBar.setItemsVisible("viewMenu", true);
					status.setRunning(s.getCurrentJobs().size() != 0);

					if (s.getState() == BulkEmailConstants.PAUSED)
					{
						status.setPaused(true);
						setPauseItems(false);
						setResumeItems(true);
					}
					else
					{
						status.setPaused(false);
						setPauseItems(true);
						setResumeItems(false);
					}
				}
			}
			catch (Exception e)
			{
				menuBar.setItemsState("cvreport", false);
				menuBar.setItemsState("vreport", false);
				menuBar.setItemsState("sasreports", false);
				toolBar.setItemsState("group_sas_report", false);
				setStopItems(false);
				setResumeItems(false);
				setPauseItems(false);
				setRefreshItems(false);
				status.setServer(null);
				status.setUser(null);
				status.setEnabled(false);
				toolBar.setItemsState("bouncemgr", false);
				menuBar.setItemsState("jdbc_explore", false);
				toolBar.setItemsState("jdbc_explore", false);
				menuBar.setItemsState("findbroadcast", false);
				menuBar.setItemsState("bquery", false);
				menuBar.setItemsState("sas_reporting", false);
			}
		}
		catch (Exception e)
		{
			System.out.println(EmailServerClientUtils.getOriginatingException(e));
		}

		// Report and web-edit items are visible only when the server defines WebAppURL and is not
		// a grid node. cvreport additionally follows the ShowCustomizeContentMenuItems property.
		String web_app_url = ServerProperties.getProperty(emailServer, "WebAppURL", null);

		try
		{
			// Loads the configuration lazily if an earlier step left it null while a server is
			// connected.
			if (serverConfig == null && emailServer != null)
			{
				serverConfig = emailServer.getConfigObject();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (web_app_url != null && serverConfig.getServerMode() != BulkEmailConstants.SERVER_GRID_NODE)
		{
			menuBar.setItemsVisible("cvreport", ServerProperties.getBoolean(emailServer, "ShowCustomizeContentMenuItems"));
			menuBar.setItemsVisible("vreport", true);
			menuBar.setItemsVisible("sasreports", true);
			menuBar.setItemsVisible("webedit", true);
			toolBar.setItemsVisible("group_sas_report", true);
		}
		else
		{
			menuBar.setItemsVisible("vreport", false);
			menuBar.setItemsVisible("cvreport", false);
			menuBar.setItemsVisible("sasreports", false);
			menuBar.setItemsVisible("webedit", false);
			toolBar.setItemsVisible("group_sas_report", false);
		}

		// Admin visibility is applied last, so it overrides states set above.
		setAdminUI();
	}

	public void updateFullLogMenuItemState()
	{
		menuBar.setSelectedItemsState("full", getEventTab().getFullLog());
	}

	/**
	 * Pause affects the matching menu and toolbar items together, and resume below does the same.
	 */
	private void setPauseItems(boolean state)
	{
		menuBar.setItemsState("pause", state);
		toolBar.setItemsState("pause", state);
	}

	/**
	 * Besides refresh, this shows the go-to-topic item only when the HelpDebug system property is
	 * true, whatever the state argument.
	 */
	private void setRefreshItems(boolean state)
	{
		menuBar.setItemsState("refresh", state);
		toolBar.setItemsState("refresh", state);
		try
		{
			boolean hd = Boolean.getBoolean("HelpDebug");
			menuBar.setItemsVisible("goto_topic", hd);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void setResumeItems(boolean state)
	{
		menuBar.setItemsState("resume", state);
		toolBar.setItemsState("resume", state);
	}

	/**
	 * Master switch for all items that need a connection. new_broadcast and newgroup additionally
	 * need rights. The response item is only ever turned off here; turning it on is left to
	 * setDeleteMenuItemState.
	 */
	private void setStopItems(boolean state)
	{
		tabber.getMainPanel().setEnabled(state);
		menuBar.setItemsState("stop", state);
		toolBar.setItemsState("stop", state);
		menuBar.setItemsState("new_broadcast", (state & canCreateEmailBroadcast()));
		menuBar.setItemsState("close", state);
		menuBar.setItemsState("bquery", state);
		menuBar.setItemsState("warcfg", state);
		menuBar.setItemsState("prefs", state);
		menuBar.setItemsState("password", state);
		menuBar.setItemsState("jdbc_dialog", state);
		menuBar.setItemsState("manage_asp", state);
		toolBar.setItemsState("close", state);
		toolBar.setItemsState("new_broadcast", (state & canCreateEmailBroadcast()));
		menuBar.setItemsState("config_dlg", state);
		menuBar.setItemsState("saveLog", state);
		menuBar.setItemsState("clear", state);
		menuBar.setItemsState("deleteLog", state);
		menuBar.setItemsState("full", state);
		menuBar.setItemsState("newgroup", (state & canCreateGroup()));
		menuBar.setItemsState("bouncemgr", state);
		menuBar.setItemsState("sas_reporting", state);
		menuBar.setItemsState("findbroadcast", state);
		toolBar.setItemsState("bouncemgr", state);
		toolBar.setItemsState("group_sas_report", state);

		if (!state)
		{
			menuBar.setItemsState("response", state);
		}
	}

	/**
	 * UI side of a pause: the status line shows paused, and only resume is enabled.
	 */
	public void pausePressed()
	{
		status.setPaused(true);
		setPauseItems(false);
		setResumeItems(true);
	}

	/**
	 * UI side of a resume: the reverse of pausePressed.
	 */
	public void resumePressed()
	{
		status.setPaused(false);
		setPauseItems(true);
		setResumeItems(false);
	}

	public BulkEmailMonitorStatusLine getStatusLine()
	{
		return status;
	}

	public JTextArea getEventTextArea()
	{
		if (tabber != null)
		{
			return tabber.getEventTextArea();
		}
		else
		{
			return null;
		}
	}

	public EmailStudioMainPanel getTabber()
	{
		return tabber;
	}

	public BulkEmailServer getServerInterface()
	{
		return emailServer;
	}

	/**
	 * Does nothing while the frame is hidden, for example during the constructor before
	 * setVisible. Going busy disables the content pane and menu bar recursively with a wait
	 * cursor. Going idle re-enables every component, then setButtonStates disables again whatever
	 * the connection state forbids.
	 */
	public void setBusy(boolean busy)
	{
		if (!this.isVisible())
		{
			return;
		}

		com.ralnoro.visuals.common.StaticUtils.setBusy((Component) this, busy);

		Cursor c = null;
		if (busy)
		{
			c = new Cursor(Cursor.WAIT_CURSOR);
		}
		else
		{
			c = null;
		}
		setLocked(busy, getContentPane(), c);
		setLocked(busy, menuBar, c);

		if (!busy)
		{
			setButtonStates();
		}
	}

	/**
	 * Walks the component tree depth-first, locking children before their container. A null cursor
	 * makes each component inherit its parent's cursor again.
	 */
	public void setLocked(boolean locked, Container c, Cursor cs)
	{
		Component[] comp = c.getComponents();
		for (int i = 0; i < comp.length; i++)
		{
			if (comp[i] instanceof Container)
			{
				setLocked(locked, (Container) comp[i], cs);
			}
		}
		c.setCursor(cs);
		c.setEnabled(!locked);
	}

	/**
	 * The title is built from a resource pattern with host and port. In mode 1 a controller gets
	 * the monitor title and any other server mode gets the grid title; other modes get the studio
	 * title. Without a configuration the no-connection title is used. Errors leave the previous
	 * title.
	 */
	private void setWindowTitle()
	{
		try
		{
			if (serverConfig == null)
			{
				setTitle(m_props.getProperty("MonitorNoConnection.txt"));
				return;
			}

			String port = String.valueOf(connectionInfo.getPort());
			if (m_mode == 1)
			{
				if (serverConfig.getServerMode() == BulkEmailConstants.SERVER_CONTROLLER)
				{
					setTitle(EmailServerClientUtils.formatMessage("MonitorTitle.txt", connectionInfo.getServerHost(), port));
				}
				else
				{
					setTitle(EmailServerClientUtils.formatMessage("GridMonitorTitle.txt", connectionInfo.getServerHost(), port));
				}
			}
			else
			{
				setTitle(EmailServerClientUtils.formatMessage("StudioTitle.txt", connectionInfo.getServerHost(), port));
			}
		}
		catch (Exception e)
		{
		}
	}

	public BulkEmailServerConnectionInfo getConnectionInfo()
	{
		return connectionInfo;
	}

	public BulkEmailServerConfig getServerConfig()
	{
		return serverConfig;
	}

	/**
	 * Delegates without a null check, so it needs initWindow to have built the tabs.
	 */
	public EventTab getEventTab()
	{
		return tabber.getEventTab();
	}

	/**
	 * Thread events are forwarded only when the tabs exist. Events arriving before initWindow
	 * completes are dropped, and the same applies to the two methods below.
	 */
	public void threadStarted(BulkEmailServerThread thread)
	{
		if (tabber != null)
		{
			tabber.threadStarted(thread);
		}
	}

	public void threadFinished(BulkEmailServerThread thread)
	{
		if (tabber != null)
		{
			tabber.threadFinished(thread);
		}
	}

	public void threadRefresh()
	{
		if (tabber != null)
		{
			tabber.threadRefresh();
		}
	}

	public void refreshConfigObject()
	{
		try
		{
			// Reloads the configuration from the server. If this throws, the empty catch keeps the
			// previous serverConfig. The calls that follow discard their results.
			serverConfig = emailServer.getConfigObject(true);
			serverConfig.getProxyHost();
			ServerProperties.getProperty(emailServer, "sem.inherit-encoding", serverConfig.getUTF8Mode() ? "false" : "true");
			ServerProperties.getProperty(emailServer, "sem.Content-Transfer-Encoding", serverConfig.getTransferEncoding());
		}
		catch (Exception re)
		{
		}
	}

	/**
	 * Treated as stopped after an explicit stop or whenever no server is connected.
	 */
	public boolean isStopped()
	{
		return serverStopped || emailServer == null;
	}

	/**
	 * Pushes server settings into the JVM-wide system properties, so they affect every window and
	 * library in the process: proxy settings, preview flags, transfer encoding, and
	 * inherit-encoding as the inverse of UTF-8 mode (UTF-8 on gives "false"). It then refreshes
	 * the admin flag and level and copies every server property over the system properties. Those
	 * are copied last, so a server property with the same name wins.
	 */
	protected void configInitialize()
	{
		if (serverConfig == null)
		{
			return; // does not apply as we're just starting out
		}

		// Proxy
		String m_proxy = serverConfig.getProxyHost();
		int m_proxy_port = serverConfig.getProxyPort();
		// An empty proxy host only sets proxySet to false. proxyHost and proxyPort from an earlier
		// connection stay in the system properties.
		if (m_proxy == null || m_proxy.trim().length() == 0)
		{
			System.getProperties().put("proxySet", "false");
		}

		else
		{
			System.getProperties().put("proxySet", "true");
			System.getProperties().put("proxyHost", m_proxy);
			System.getProperties().put("proxyPort", String.valueOf(m_proxy_port));
		}

		System.getProperties().put("sem.preview_split", Boolean.toString(serverConfig.getPreviewSplitting()));
		System.getProperties().put("sem.preview_id_prefix", Boolean.toString(serverConfig.getPreviewPrefixing()));
		System.getProperties().put("sem.Content-Transfer-Encoding", serverConfig.getTransferEncoding());
		System.getProperties().setProperty("sem.inherit-encoding", Boolean.toString(!serverConfig.getUTF8Mode()));

		m_admin = isAdmin(emailServer);

		try
		{
			m_auth_level = emailServer.getUserLevel();
		}
		catch (RemoteException e1)
		{
			m_auth_level = 1;
			e1.printStackTrace();
		}

		// Copy the server's properties into the system properties
		try
		{
			m_current_props = ServerProperties.getProperties(emailServer);
			if (m_debug)
			{
				m_current_props.list(System.out);
			}
			Enumeration e = m_current_props.propertyNames();
			while (e.hasMoreElements())
			{
				String p = e.nextElement().toString();
				String v = m_current_props.getProperty(p);
				System.getProperties().setProperty(p, v);
			}
			// If neither the JVM nor the server defined SASReportingEnabled, it defaults to true.
			if (System.getProperty("SASReportingEnabled", null) == null)
			{
				System.setProperty("SASReportingEnabled", "true");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Rights-based visibility: the pause, resume, stop and JMS items appear only for admins. On a
	 * grid node, bounce management, ASP, distribution lists and SAS reporting are always disabled
	 * and the response item is hidden. The other admin tools follow m_admin in both modes.
	 * Exceptions are ignored.
	 */
	private void setAdminUI()
	{
		try
		{
			// Without a server nobody counts as admin, so the admin-only items hide.
			if (emailServer == null)
			{
				m_admin = false;
			}

			menuBar.setItemsVisible("pause", m_admin);
			toolBar.setItemsVisible("pause", m_admin);
			menuBar.setItemsVisible("resume", m_admin);
			toolBar.setItemsVisible("resume", m_admin);
			menuBar.setItemsVisible("stop", m_admin);
			toolBar.setItemsVisible("stop", m_admin);
			menuBar.setItemsVisible("jms", m_admin);

			// In grid mode, disable the menu items
			// that are not appropriate for this operating mode.
			if (serverConfig != null && serverConfig.getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
			{
				menuBar.setItemsState("bouncemgr", false);
				toolBar.setItemsState("bouncemgr", false);
				menuBar.setItemsState("jdbc_dialog", m_admin);
				menuBar.setItemsState("manage_asp", false);
				menuBar.setItemsState("config_dlg", m_admin);
				menuBar.setItemsState("warcfg", m_admin);
				menuBar.setItemsState("manage_dlists", false);
				menuBar.setItemsState("jdbc_explore", m_admin);
				toolBar.setItemsState("jdbc_explore", m_admin);
				menuBar.setItemsState("sas_reporting", false);
				menuBar.setItemsVisible("response", false);
			}
			else
			{
				menuBar.setItemsState("bouncemgr", m_admin);
				toolBar.setItemsState("bouncemgr", m_admin);
				menuBar.setItemsState("jdbc_dialog", m_admin);
				menuBar.setItemsState("manage_asp", m_admin);
				menuBar.setItemsState("config_dlg", m_admin);
				menuBar.setItemsState("warcfg", m_admin);
				menuBar.setItemsState("jdbc_explore", m_admin);
				toolBar.setItemsState("jdbc_explore", m_admin);
				menuBar.setItemsVisible("response", m_admin);
				menuBar.setItemsState("deleteLog", m_admin);
				menuBar.setItemsState("manage_dlists", m_admin);
				try
				{
					menuBar.setItemsState("sas_reporting", m_admin);
					menuBar.setItemsVisible("sas_reporting", true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			menuBar.setItemsState("jms", m_admin);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Handles a server stop reported from outside this window's commands. The UI is cleared first,
	 * then the connection is torn down if one exists. emailServer is nulled even when teardown
	 * throws.
	 */
	public void onStop()
	{
		try
		{
			serverStopped = true;
			tabber.clear();
			this.setStopItems(false);
			this.setResumeItems(false);
			this.setPauseItems(false);
			this.setRefreshItems(false);

			status.setServer(null);
			status.setUser(null);
			status.setRunning(false);
			status.setPaused(false);

			if (emailServer != null)
			{
				ServerProperties.close(emailServer);
				emailServer.removeServerListener(m_listener);
				if (m_admin)
				{
					emailServer.removeThreadListener(m_listener);
				}
				emailServer.removeLockListener(m_listener);
				emailServer.close();
				JDBCNamedConnectionFactory.removeConnectionManager(m_con_mgr);
				m_con_mgr = null;
			}
		}
		catch (Exception e)
		{
			System.out.println(EmailServerClientUtils.getOriginatingException(e));
		}
		emailServer = null;
	}

	/**
	 * Registers the listener for server, thread and lock events (the thread registration
	 * regardless of admin rights), then fetches the server's connection manager and adds it to
	 * JDBCNamedConnectionFactory. A failure leaves m_con_mgr unset and is only printed.
	 */
	private class InitListenerThread extends Thread
	{
		public void run()
		{
			try
			{
				emailServer.addServerListener(m_listener);
				emailServer.addThreadListener(m_listener);
				emailServer.addLockListener(m_listener);
				m_con_mgr = emailServer.getConnectionManager();
				JDBCNamedConnectionFactory.addConnectionManager(m_con_mgr);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Delegates without a null check; it needs the tabs to exist.
	 */
	public BulkEmailBroadcastGroup getCurrentGroup()
	{
		return tabber.getCurrentGroup();
	}

	protected WizardPreferences getPreferences()
	{
		return m_prefs;
	}

	/**
	 * Saves the tab panel's preferences before the frame is released, when the tabs exist.
	 */
	public void dispose()
	{
		if (tabber != null)
		{
			tabber.savePreferences();
		}
		super.dispose();
	}

	/**
	 * Applies saved preferences to the tabs before the frame appears. tabber must exist, which
	 * both constructors ensure before any show.
	 */
	public void show()
	{
		tabber.processPreferences();
		super.show();
	}

	public static Preferences getStudioPreferences()
	{
		return m_studio_prefs;
	}

	public StudioPanel getMainPanel()
	{
		if (tabber == null)
		{
			return null;
		}
		else
		{
			return tabber.getMainPanel();
		}
	}

	public int getMode()
	{
		return m_mode;
	}

	/**
	 * Returns null when there are no tabs or no main panel to ask.
	 */
	public String isBroadcastRunning(BulkEmailBroadcast b)
	{
		if (tabber != null && tabber.getMainPanel() != null)
		{
			return getMainPanel().isBroadcastRunning(b);
		}
		return null;
	}

	/**
	 * Reuses an existing query viewer if there is one. Otherwise it builds one from the server's
	 * bounce configuration.
	 */
	protected void doQueryWindow()
	{
		setBusy(true);
		try
		{
			ReplyDataViewer rdv = ReplyDataViewer.getQueryViewer();
			if (rdv == null)
			{
				rdv = new ReplyDataViewer(emailServer.getBounceConfigObject(), emailServer);
			}
			rdv.show();
		}
		catch (Exception e)
		{
			EmailServerClientUtils.postExceptionDialog(this, e);
		}

		setBusy(false);
	}

	/**
	 * Probes for admin rights by fetching the security manager. Any exception, including a null
	 * server, yields false.
	 */
	public static boolean isAdmin(BulkEmailServer s)
	{
		try
		{
			// Only administrators may fetch the security manager.
			s.getSecurityManager();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Returns null for grid nodes, when disconnected, or on any error. It first loads the
	 * configuration lazily so the grid test can be made.
	 */
	public ScheduleManager getScheduleManager()
	{
		try
		{
			try
			{
				if (serverConfig == null && emailServer != null)
				{
					serverConfig = emailServer.getConfigObject();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (serverConfig != null && serverConfig.getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
			{
				return null;
			}

			if (emailServer == null)
			{
				return null;
			}

			return emailServer.getScheduleManager();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public boolean isAdmin()
	{
		return m_admin;
	}

	/**
	 * Reads the server's property set for the current connection. The _new_ command passes it to
	 * the broadcast wizard.
	 */
	public Properties getServerProperties()
	{
		return ServerProperties.getProperties(emailServer);
	}

	/**
	 * Asks a content editor about unsaved work before leaving. Only when exactly one ContentEditor
	 * frame exists, and it is visible, is it asked. Its veto cancels the exit; otherwise the
	 * editor is closed. With none or several editor frames the exit goes ahead without asking.
	 */
	public boolean exitConfirmation()
	{
		// Handle anything outstanding in the content editor.
		int count = 0;
		java.awt.Frame[] frames = java.awt.Frame.getFrames();
		for (int i = 0; i < frames.length; i++)
		{
			if (frames[i] instanceof com.ralnoro.email.client.content.ContentEditor)
			{
				count++;
			}
		}

		if (count == 1)
		{
			for (int i = 0; i < frames.length; i++)
			{
				if (frames[i] instanceof com.ralnoro.email.client.content.ContentEditor)
				{
					com.ralnoro.email.client.content.ContentEditor ce = (com.ralnoro.email.client.content.ContentEditor) frames[i];
					if (ce.isVisible()) // Yes, if not editing, visible is false
					{
						boolean exit = ce.exitConfirmation();
						if (!exit)
						{
							return false;
						}
						else
						{
							ce.close();
						}
					}
				}
			}
		}
		return true;
	}

	public BroadcastExplorerView getBroadcastExplorerView()
	{
		return tabber.getBroadcastExplorerView();
	}

	/**
	 * Creates the sample contact table in a database and table the user picks. Reading the table
	 * first tests whether it exists: success asks to replace it, and any exception is taken to
	 * mean it is absent. The table is dropped if confirmed, then the connection is closed and
	 * populateSampleData runs under a progress dialog.
	 */
	public void createSampleData()
	{
		JDBCSaveTableDialog saveDlg = new JDBCSaveTableDialog(this, m_props.getProperty("CreateSampleData.txt"));
		boolean p = saveDlg.post();
		boolean deleteFirst = false;
		if (p)
		{
			Connection c = null;
			try
			{
				c = JDBCUtils.getDataConnection(saveDlg.getProvider());
				try
				{
					// Only a successful read marks the table as existing. The SQLException and
					// generic catches below leave deleteFirst false.
					ResultSet rs = JDBCUtils.getDataRS(c, saveDlg.getTable());
					rs.close();
					Object[] options = new Object[2];
					options[0] = new String(JDBCUtils.getResourceBundle().getString("Yes.txt"));
					options[1] = new String(JDBCUtils.getResourceBundle().getString("No.txt"));
					String msg = JDBCUtils.formatMessage("ReplaceFileText.txt", saveDlg.getTable());
					int n = JOptionPane.showOptionDialog(this, msg, JDBCUtils.getResourceBundle().getString("ReplaceConfirmation.txt"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
					if (n != JOptionPane.YES_OPTION)
					{
						c.close();
						return;
					}
					// Reached only after the user confirmed replacing the existing table.
					deleteFirst = true;
				}
				catch (SQLException sqlex)
				{
				}
				catch (Exception e)
				{
				}

				if (deleteFirst)
				{
					String delStr = "DROP TABLE " + saveDlg.getTable();
					Statement ds = c.createStatement();
					try
					{
						ds.execute(delStr);
					}
					finally
					{
						ds.close();
					}
				}

				if (c != null)
				{
					c.close();
				}
				String msg = EmailServerClientUtils.formatMessage("PreparingSampleTable.txt", saveDlg.getTable() + "@" + saveDlg.getProvider().getURI());
				String tit = JDBCUtils.getResourceBundle().getString("ExportTitle.txt");
				ProgressDialog m_OpRequestUI = new ProgressDialog(this, msg);
				m_OpRequestUI.setTitle(tit);
				m_OpRequestUI.setDelayBeforeProgressCancelDialog(333);

				// The array order (dialog, provider, table) must match the parameters of
				// populateSampleData, which the exec call names by string.
				Object plist[] = new Object[3];
				plist[0] = m_OpRequestUI;
				plist[1] = saveDlg.getProvider();
				plist[2] = saveDlg.getTable();
				m_OpRequestUI.exec(this, "populateSampleData", plist);
			}
			catch (Exception e)
			{
				if (c != null)
				{
					try
					{
						c.close();
					}
					catch (Exception ignore)
					{
					}
				}
				EmailServerClientUtils.postExceptionDialog(this, e);
			}
		}
	}

	/**
	 * Target of the progress dialog started by the _cleanup_ command; it passes the dialog on to
	 * the log cleanup.
	 */
	public void cleanupLogs(ProgressDialog pdlg)
	{
		MonitorActions.cleanupLog(pdlg, this);
	}

	/**
	 * Runs the sample SQL file in the application home directory line by line, one statement per
	 * line, on the chosen provider. It then points each broadcast in the \Samples\Dynamic and
	 * \Samples\SMS groups at the new table and provider credentials. On any failure everything
	 * opened is closed, the dialog is dismissed and the error shown.
	 */
	public void populateSampleData(ProgressDialog pdlg, JDBCDataProviderImpl p, String table)
	{
		Connection c = null;
		BufferedReader br = null;
		Statement s = null;
		try
		{
			java.io.File appHome = BulkEmailUtils.getAppHome();
			String samples = BulkEmailUtils.joinPath(appHome.getAbsolutePath(), "samples", "contact_details.sql");
			FileReader fr = new FileReader(samples);
			br = new BufferedReader(fr);
			c = JDBCUtils.getDataConnection(p);
			s = c.createStatement();
			String sql = br.readLine();
			int count = 0;
			while (sql != null)
			{
				if (count == 0)
				{
					pdlg.setMessage(EmailServerClientUtils.formatMessage("CreatingTableMsg.txt", table));
				}

				else if (count <= 2500) // progress messages stop after 2500 rows
				{
					pdlg.setMessage(EmailServerClientUtils.formatMessage("AddingRowMsg.txt", Integer.toString(count), table));
				}

				count++;
				// Every {{TABLE}} placeholder becomes the chosen table name. For example, "INSERT
				// INTO {{TABLE}} ..." with table CONTACTS becomes "INSERT INTO CONTACTS ...".
				sql = sql.replaceAll("\\{\\{TABLE\\}\\}", table);

				// A CREATE TABLE statement gets an extra clause when the JDBC connection's class
				// name contains HPT4Connection.
				if (sql.indexOf("CREATE TABLE") != -1 && c.getClass().toString().indexOf("HPT4Connection") != -1)
				{
					sql = sql + " no partition ";
				}

				s.execute(sql);
				sql = br.readLine();
			}

			s.close();
			c.close();
			// Nulled so the catch block will not close the connection a second time.
			c = null;
			br.close();

			if (emailServer != null)
			{
				// Point the sample broadcasts at the new table.
				BulkEmailBroadcastGroup g = emailServer.getBroadcastGroup("\\Samples\\Dynamic");
				java.util.Vector members = emailServer.getGroupMembers(g);

				for (int i = 0; i < members.size(); i++)
				{
					Object o = members.get(i);
					if (o instanceof BulkEmailBroadcast)
					{
						BulkEmailBroadcast b = (BulkEmailBroadcast) o;
						pdlg.setMessage(EmailServerClientUtils.formatMessage("SettingSampleTable.txt", b.getName()));
						// The Dynamic group reads ResponseTableBase from the server's properties.
						// When it is set, each dynamic broadcast gets that value with "00"
						// appended as its response table.
						String responseTableBase = ServerProperties.getProperty(emailServer, "ResponseTableBase", null);
						if (responseTableBase != null)
						{
							if (b instanceof BulkEmailDynamicBroadcast)
							{
								BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) b;
								db.setResponseTable(responseTableBase + "00");
							}
						}

						b.setTable(table);
						b.setProviderDriver(p.getDriver());
						b.setProviderUserId(p.getUserID());
						b.setProviderPassword(p.getPassword());
						b.setProviderURI(p.getURI());
						emailServer.updateBroadcast(b);
					}
				}

				g = emailServer.getBroadcastGroup("\\Samples\\SMS");
				members = emailServer.getGroupMembers(g);

				for (int i = 0; i < members.size(); i++)
				{
					Object o = members.get(i);
					if (o instanceof BulkEmailBroadcast)
					{
						BulkEmailBroadcast b = (BulkEmailBroadcast) o;
						pdlg.setMessage(EmailServerClientUtils.formatMessage("SettingSampleTable.txt", b.getName()));
						// The SMS group reads ResponseTableBase from the JVM system properties
						// instead, which configInitialize fills from the server's properties.
						String responseTableBase = System.getProperty("ResponseTableBase", null);
						if (responseTableBase != null)
						{
							if (b instanceof BulkEmailDynamicBroadcast)
							{
								BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) b;
								db.setResponseTable(responseTableBase + "00");
							}
						}

						b.setTable(table);
						b.setProviderDriver(p.getDriver());
						b.setProviderUserId(p.getUserID());
						b.setProviderPassword(p.getPassword());
						b.setProviderURI(p.getURI());
						emailServer.updateBroadcast(b);
					}
				}
			}
			pdlg.dispose();
		}
		catch (Exception e)
		{
			if (c != null)
			{
				try
				{
					c.close();
				}
				catch (Exception ignore)
				{
				}
			}
			if (s != null)
			{
				try
				{
					s.close();
				}
				catch (Exception ignore)
				{
				}
			}
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (Exception ignore)
				{
				}
			}
			pdlg.dispose();
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
	}

	/**
	 * Reads the LockSentBroadcasts server property; when disconnected it is false.
	 */
	public boolean lockSentBroadcasts()
	{
		if (emailServer != null)
		{
			return ServerProperties.getBoolean(emailServer, "LockSentBroadcasts");
		}
		return false;
	}

	// Authorization-wrapped utility methods

	public boolean canRemoveEmailBroadcast()
	{
		// Admins may always remove. Other users need level 2 or higher, so level 1 gives false and
		// level 2 gives true.
		if (m_admin)
			return true;
		if (m_auth_level < 2)
		{
			return false;
		}
		return true;
	}

	public boolean canCreateGroup()
	{
		// Same rule as removal: admin, or level 2 and above.
		if (m_admin)
			return true;
		if (m_auth_level < 2)
		{
			return false;
		}

		return true;
	}

	public boolean canCreateEmailBroadcast()
	{
		// Same rule: admin, or level 2 and above. setStopItems and setBroadcastItemsState combine
		// it with their own conditions.
		if (m_admin)
			return true;
		if (m_auth_level < 2)
		{
			return false;
		}
		return true;
	}

	public boolean canRenameGroup()
	{
		// Same rule: admin, or level 2 and above.
		if (m_admin)
			return true;
		if (m_auth_level < 2)
		{
			return false;
		}
		return true;
	}

	public boolean canExecuteEmailBroadcasts()
	{
		// Execution needs more than editing: a non-admin at level 2 gets false, and level 3 and
		// above gets true.
		if (m_admin)
			return true;
		if (m_auth_level < 3)
		{
			return false;
		}
		return true;
	}

	public boolean canCancelEmailBroadcast()
	{
		// Same threshold as execution: admin, or level 3 and above.
		if (m_admin)
			return true;
		if (m_auth_level < 3)
		{
			return false;
		}
		return true;
	}

	public boolean canUpdateBroadcast()
	{
		// Admin, or level 2 and above. It decides between the edit and view content items.
		if (m_admin)
			return true;
		if (m_auth_level < 2)
		{
			return false;
		}
		return true;
	}
	
	public boolean canRemoveResourceGroup()
	{
		// Unlike the other checks, m_admin is not consulted. Grid nodes always get false;
		// otherwise level 2 and above is needed, and a loaded server configuration is required.
		if (getServerConfig().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
		{
			return false;
		}
		else if (m_auth_level < 2)
		{
			return false;
		}
		return true;
	}
	
}
