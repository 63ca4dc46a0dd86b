/*
 * A Swing frame that shows one broadcast's results from a bulk-email server. Its menu bar, tool
 * bar and table popup are built from XML resources and send commands and hover help back to this
 * frame. processCommand sends each command string to a handler, and most table actions go to the
 * Tabber's current panel, wrapped in setBusy(true)/setBusy(false). setMenuState enables items from
 * the current table's selection, rows and columns, then turns off admin-only items. Showing the
 * frame calls the server's hold(); disposing it closes the tab connections, the server and the
 * stop listener.
 */
package com.ralnoro.email.client.response;

import com.ralnoro.email.client.ClientStopListener;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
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
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

/**
 * Result viewer window for one broadcast. Tabs, printing and export go to the current tab's panel.
 */
public class QueryViewer extends ClientFrame implements XMLCommandListener, XMLHelpListener, QueryWindow {
	private static final long serialVersionUID = 1L;
	/**
	 * Help viewer for the three help commands in processCommand, each of which passes its own
	 * topic id.
	 */
	private SASJavaHelp			sasJH 			= new SASJavaHelp("bes");
	private XMLMenuBar 			menuBar;
	private XMLToolBar 			toolBar;
	private XMLPopupMenu		popup;
	private JTextField 			status;
	/**
	 * Both stay null when started through main; show() and dispose() catch the exceptions that a
	 * null server then causes.
	 */
	private BulkEmailServer 	m_server		= null;
	private BulkEmailBroadcast 	m_broadcast		= null;
	private boolean 			m_admin 		= false;
	private Tabber 				tabber;
	/**
	 * Static, so the page format is shared by every open viewer. setPageFormat affects them all.
	 */
	private static PageFormat 	m_pf 			= null;
	/**
	 * Public and static, so every viewer reads and writes the same user preference node;
	 * getPreferences returns it.
	 */
	public static Preferences   m_prefs 		= Preferences.userNodeForPackage(QueryViewer.class);
	/**
	 * Handed to the Tabber in initWindow, so it must be assigned before initWindow runs.
	 */
	private String 				moniker 		= "";
	/**
	 * Filled by EmailServerClientUtils when the field initializers run, before the constructor
	 * body.
	 */
	Properties 					m_props 		= EmailServerClientUtils.getProperties();
	/**
	 * Created only after initWindow returns normally; dispose closes it after the server.
	 */
	private ClientStopListener  m_stop_listener = null;

	public QueryViewer(BulkEmailServer server, String moniker, BulkEmailBroadcast broadcast) throws Exception {
        this.moniker = moniker;
        
        // A default page is taken from the printer job only while no viewer has stored a format.
        // Later viewers reuse the shared value, including one stored through setPageFormat.
        PrinterJob job = PrinterJob.getPrinterJob();
        if (m_pf == null) m_pf = job.defaultPage();
        m_broadcast = broadcast;
        m_server = server;
        // Must be set before initWindow(), whose final setMenuState() call reads m_admin. Tabber
        // is built there from m_server and moniker, so those are assigned first too.
        m_admin = BulkEmailMonitor.isAdmin(server);
        initWindow();
        m_stop_listener = new ClientStopListener(this, server);
	}

    private void initWindow() throws Exception {
    	
    	// Applied before any child component of this frame is created.
    	EmailServerClientUtils.setLookAndFeel(this);
    	
		status = new JTextField();
		status.setEditable(false);
		status.setText("   ");
		Border border = BorderFactory.createLoweredBevelBorder();
		status.setBorder(border);
		
		// If one XML resource fails, the stack trace is printed and construction goes on. That bar
		// and every bar after it in this block stay null.
		try {
            toolBar = MuteXMLToolBar.create("com/ralnoro/email/client/res/QueryViewerTB.xml","com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/", 1);
			toolBar.setFloatable(false);

			
            menuBar = MuteXMLMenuBar.create("com/ralnoro/email/client/res/QueryViewerMB.xml", "com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/",
					0);
            
            popup = MuteXMLPopupMenu.create("com/ralnoro/email/client/res/TablePopup.xml", "com/ralnoro/email/client/res/",
                    "com/ralnoro/email/client/res/", 0);
			
			// Commands from all three sources reach processCommand, and hover help reaches
			// displayHelp and unDisplayHelp.
			menuBar.addHelpListener(this);
			menuBar.addCommandListener(this);
			toolBar.addHelpListener(this);
			toolBar.addCommandListener(this);
			popup.addHelpListener(this);
			popup.addCommandListener(this);
			// The tool bar takes the content pane's north edge; the tab and status panel is added
			// later in the centre.
			getContentPane().add(toolBar, "North");
			setJMenuBar(menuBar);
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();

		}
		// Closing the window goes through exitConfirmation() instead of disposing directly.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// The close button and the _close_ command both go through exitConfirmation before
		// dispose.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent ev) {
				if (exitConfirmation()) {
					dispose();
				}
			}
		});

		// Built after the bars, from the server and moniker the constructor already set.
		tabber = new Tabber(this, m_server, moniker);

		Container contentPane = getContentPane();
		JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
		
		GridBagConstraints gbc = new GridBagConstraints();

        panel.add(tabber, BorderLayout.CENTER);
        
		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new GridBagLayout());
		
		// The wrapper lets the status field fill it through BorderLayout, and the wrapper then
		// takes the single grid cell.
		JPanel bogus = new JPanel();
		bogus.setLayout(new BorderLayout());
		bogus.add(status, BorderLayout.CENTER);

		// The status field is the only cell, so its positive weights and BOTH fill stretch it
		// across the status panel.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridx = 0;
		// With only one component in the grid, the row index has no effect on its position.
		gbc.gridy = 1;
		gbc.weighty = 1;
		gbc.weightx = 20;
		gbc.anchor = GridBagConstraints.NORTH;
		statusPanel.add(bogus, gbc);

		panel.add(statusPanel, BorderLayout.PAGE_END);
		contentPane.add(panel, BorderLayout.CENTER);

		// If the icon cannot be loaded, the error is ignored and the frame keeps its default icon.
		try {
			ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Query.gif"));
			setIconImage(ic.getImage());
		} catch (Exception e) {

		}

		setWindowTitle();
		// Size is set first so that setLocationRelativeTo(null) centres the final size on screen.
		setSize(600, 800);
		setLocationRelativeTo(null);
		
		// Runs last, once the tabber and all three bars exist, so the first enable states match
		// the opening tab.
		setMenuState();
	}

	/**
	 * The broadcast's name goes into the "QueryViewer.txt" message. With no broadcast an empty
	 * name is used, and a formatting error leaves the title unset.
	 */
	private void setWindowTitle() {
		String broadcastName = "";
		if ( m_broadcast != null ) {
		    broadcastName = m_broadcast.getName();
		}
		try {
			setTitle(EmailServerClientUtils.formatMessage("QueryViewer.txt", broadcastName));
		} catch (Exception e) {
		}
	}

	/**
	 * Commands are matched by exact string, and a null or unknown command does nothing. Names
	 * ending in _sels_ pass false, so only the selected rows are used.
	 */
	public void processCommand(XMLCommandEvent evt) {
		String command = null;
		command = evt.getCommand();

		if ( command != null ) {
			if ( command.equals("_save_as_") ) {
				saveAs(true);
			} else if ( command.equals("_save_as_sels_") ) {
				saveAs(false);
			} else if ( command.equals("_print_") ) {
				printDlg();
			} else if ( command.equals("_export_") ) {
				export(true);
			} else if ( command.equals("_export_sels_") ) {
				export(false);
			} else if ( command.equals("_preview_") ) {
				printPreviewDlg();
			} else if ( command.equals("_email_") ) {
			    // The dialog gets the current tab's table; this frame keeps no reference to it.
			    new MailQueryDialog(this, m_server, m_broadcast, tabber.getCurrentPanel().getTable());
			} else if ( command.equals("_page_setup_") ) {
				pageSetupDlg();
			} else if ( command.equals("_refresh_") ) {
				refresh();
			} else if ( command.equals("_prefs_") ) {
			    // setBusy(false) runs only after show() returns.
			    setBusy(true);
			    QueryViewerPreferences p = new QueryViewerPreferences(this, this);
			    p.show();
			    setBusy(false);
			} else if ( command.equals("_jdbc_config_") ) {
                // The server's connection manager is installed globally just for this dialog and
                // reset to null afterwards. A failure to get it is ignored and the dialog still
                // opens.
                try {
                    JDBCNamedConnectionManager n = m_server.getConnectionManager();
                    JDBCNamedConnectionFactory.setConnectionManager(n);
                } catch (Exception e) { }
				setBusy(true);
                try {
                    JDBCConnectionEditor jdbcDialog = new JDBCConnectionEditor(this, "", false);
                    jdbcDialog.post();
                } catch (Exception e) {
                    e.printStackTrace();
                }
				setBusy(false);
				JDBCNamedConnectionFactory.setConnectionManager(null);
			} else if ( command.equals("_vt_") ) {
                // Same pattern as _jdbc_config_: the manager is installed globally and reset
                // afterwards. The table viewer is built only when the dialog returns true, and its
                // errors are ignored. Admin status is asked from the server again here instead of
                // read from m_admin.
                try {
                    JDBCNamedConnectionManager n = m_server.getConnectionManager();
                    JDBCNamedConnectionFactory.setConnectionManager(n);
                } catch (Exception e) { }
				setBusy(true);
				JDBCOpenTableDialog openDlg = new JDBCOpenTableDialog(this);
				boolean execute = openDlg.post();
				if (execute) {
					try {
						JDBCTableViewer viewer = new JDBCTableViewer(this, openDlg.getProvider(), openDlg.getTable(), BulkEmailMonitor.isAdmin(m_server));
						viewer.show();
					} catch (Exception ee) {
					}
				}
				setBusy(false);
				JDBCNamedConnectionFactory.setConnectionManager(null);
			} else if ( command.equals("_close_") ) {
				if (exitConfirmation()) {
					dispose();
				}
			} else if ( command.equals("_copy_") ) {
				copy();
			} else if ( command.equals("_select_all_") ) {
				selectAll();
			} else if ( command.equals("_help_") ) {
				sasJH.showHelp("bes_intro");
			} else if ( command.equals("_help2_") ) {
				sasJH.showHelp("bes_qbresponsetab");
			} else if ( command.equals("_help3_") ) {
				sasJH.showHelp("bes_edit_index");
			} else if ( command.equals("_about_") ) {
				// The busy cursor stays until show() returns.
				setBusy(true);
				QueryViewerAboutDialog aboutDlg = new QueryViewerAboutDialog(this, m_server);
				aboutDlg.show();
				setBusy(false);
			}
		}
	}


	/**
	 * Applies the cursor to the frame, bars, status field and tabber. getCurrentPanel() must be
	 * non-null here.
	 */
	public void setBusy(boolean busy) {
		// A null cursor makes each component inherit its parent's cursor, which undoes the wait
		// cursor. The tool bar is disabled while busy, and the current panel gets the same flag.
		Cursor c = null;
		if ( busy ) {
			c = new Cursor(Cursor.WAIT_CURSOR);
		} else {
			c = null;
		}
		setCursor(c);
		menuBar.setCursor(c);
		toolBar.setCursor(c);
		status.setCursor(c);
		tabber.setCursor(c);
		toolBar.setEnabled(!busy);
		tabber.getCurrentPanel().setBusy(busy);
	}

	public void setStatus(String text) {
		status.setText(text);
	}

	/**
	 * The hovered item's help text replaces the status line, and unDisplayHelp blanks it again.
	 */
	public void displayHelp(XMLHelpEvent e) {
		status.setText(e.getHelp());
	}

	public void unDisplayHelp(XMLHelpEvent e) {
		status.setText("    ");
	}

	/**
	 * Starts a viewer with a null server, moniker and broadcast, so the title uses an empty
	 * broadcast name.
	 */
	public static void main(String[] args) {
		try {
			QueryViewer viewer = new QueryViewer(null,null,null);
			viewer.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Only the current tab is refreshed.
	 */
	public void refresh() {
	    setBusy(true);
	    tabber.getCurrentPanel().refresh();
	    setBusy(false);
	}

	public JTextField getStatusLine() {
		return status;
	}

	/**
	 * Always returns true, so both close paths dispose the frame without asking.
	 */
	public boolean exitConfirmation() {
	    return true;
	}

	public Tabber getTabber() {
		return tabber;
	}
	
	public Preferences getPreferences() {
	    return m_prefs;
	}

	public BulkEmailBroadcast getBroadcast() {
	    return m_broadcast;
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
     * Returns a visible viewer whose broadcast moniker equals b's, or null. Frame.getFrames() also
     * lists hidden frames, so only visible ones match.
     */
    public static QueryViewer getQueryViewer(BulkEmailBroadcast b) {
        QueryViewer rv = null;

        System.gc();
        
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] instanceof QueryViewer) {
                rv = (QueryViewer) frames[i];
                if (rv.isVisible()) {
                    // Viewers are matched by broadcast moniker, not by object identity. For
                    // example, a visible viewer whose broadcast has the same moniker as b is
                    // returned even when the two are different broadcast objects.
                    if ( rv.getBroadcast().getMoniker().equals(b.getMoniker())) {
                        return rv;    
                    }
                }
            }
        }

        return null;
	}
    
    public JFrame getFrame() {
        return this;
    }

    /**
     * Printing, page setup and preview each run on the current tab's panel, with this frame as
     * owner.
     */
    public void printDlg() {
        tabber.getCurrentPanel().printDlg(this);
    }

    public void pageSetupDlg() {
        tabber.getCurrentPanel().pageSetupDlg(this);
    }

    public void printPreviewDlg() {
        tabber.getCurrentPanel().printPreviewDlg(this);
    }
    
    /**
     * The tabber closes its connections; dispose calls this.
     */
    public void closeConnections() {
        tabber.closeConnections();
    }
    
    /**
     * The menus are updated afterwards because selecting rows changes whether copy is enabled.
     */
    public void selectAll() {
        tabber.getCurrentPanel().selectAll(this);
        setMenuState();
    }
    
    /**
     * all=true saves the whole table (_save_as_); false saves only the selection (_save_as_sels_).
     */
    public void saveAs(boolean all) {
        setBusy(true);
        tabber.getCurrentPanel().saveAs(this, all);
        setBusy(false);
    }

    /**
     * Copy runs without the busy cursor, unlike save and export.
     */
    public void copy() {
        tabber.getCurrentPanel().copy(this);
    }

    /**
     * all follows the same rule as saveAs: true for _export_, false for _export_sels_.
     */
    public void export(boolean all) {
        setBusy(true);
        tabber.getCurrentPanel().export(this, all);
        setBusy(false);
    }
	
    /**
     * Enables copy only with selected rows, select only with rows, and print, save and export only
     * with columns. Export and the JDBC item are then turned off for non-admins, outside the try,
     * so this also applies after an exception above. The early returns leave the method before
     * that admin block.
     */
    public void setMenuState() {
    	try {
			if (tabber == null) {
			    return;
			}
			if (tabber.getCurrentPanel() == null) {
			    return;
			}
			
			JTable table = tabber.getCurrentPanel().getTable();
			// Example: a table with 10 rows and 3 selected turns copy and select on; with 0 rows
			// both turn off.
			if (table.getSelectedRowCount() > 0) {
				menuBar.setItemsState("copy", true);
				toolBar.setItemsState("copy", true);
				popup.setItemsState("copy", true);
				
			}
			else {
				menuBar.setItemsState("copy", false);
				toolBar.setItemsState("copy", false);
				popup.setItemsState("copy", false);
			}
			
			if (table.getRowCount() > 0) {
				menuBar.setItemsState("select", true);
				popup.setItemsState("select", true);
			}
			else {
				menuBar.setItemsState("select", false);
				popup.setItemsState("select", false);
			}
			
			// Print, save and export depend only on whether the table has columns, so an empty
			// result that still has columns can be printed and saved.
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
			}
			else {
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

		// m_admin is fixed at construction, so a change in the user's rights appears only in a new
		// viewer.
		if ( !m_admin ) {
		    menuBar.setItemsState("export", false);
		    toolBar.setItemsState("export", false);
		    popup.setItemsState("export", false);
		    menuBar.setItemsState("jdbc_dialog", false);
		}	
    }
    
	/**
	 * The frame is disposed before the connections and server close. m_stop_listener.close() runs
	 * even if m_server.close() throws.
	 */
	public void dispose() {
		// The frame is already disposed when the connections close, so closeConnections still runs
		// if the frame is gone.
		super.dispose();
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
    
    /**
     * The popup opens at the mouse point, given relative to the component that got the event.
     */
    public void postPopup(MouseEvent e) {
    	popup.show(e.getComponent(), e.getX(), e.getY());
    }
    
    /**
     * m_server.hold() runs after the window is shown. A failure only prints a stack trace.
     */
    public void show() {
        // The window becomes visible before hold() is called, so it still shows if hold() fails.
        super.show();
        try {
            m_server.hold();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
