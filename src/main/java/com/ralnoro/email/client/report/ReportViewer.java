package com.ralnoro.email.client.report;

import com.ralnoro.email.client.ClientStopListener;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.EmailSummaryView;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.connections.manager.JDBCConnectionEditor;
import com.ralnoro.jdbc.util.selectors.JDBCOpenTableDialog;
import com.ralnoro.jdbc.util.viewer.JDBCTableViewer;
import com.ralnoro.swing.util.SASJavaHelp;
import com.ralnoro.visuals.common.ClientFrame;
import com.ralnoro.visuals.common.MuteXMLMenuBar;
import com.ralnoro.visuals.common.MuteXMLToolBar;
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
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * The main BES summary viewer frame.
 */
public class ReportViewer extends ClientFrame implements XMLCommandListener, XMLHelpListener, ActionListener {

	private static final long serialVersionUID = 1L;

	// SAS Java Help object instance.
	private SASJavaHelp sasJH = new SASJavaHelp("bes");

    // The menu bar.
    private XMLMenuBar menuBar;

    // The tool bar.
    private XMLToolBar toolBar;

    // The status line.
    private JTextField status;

    // The admin flag.
    private boolean m_admin = false;

    // Summary explorer panel.
    private SummaryExplorerPanel summaryExplorerPanel;

    // Application default page format.
    private static PageFormat m_pf = null;

    // A transparent image.
    private ImageIcon blankIcon = null;
    
    // The hash map that tracks the dynamic menus and their associated objects.
	private HashMap summaryViewMap = null;
	
	// The server side summary list as a vector of EmailSummaryViews.
	private Vector summaryList = null;
	
	// Used to get the id to place a DynamicMenuItem in its hash map.
	private int dynamicMenuIndex = 0;
    
    // The listener for this viewer.
    private ReportViewerListener m_listener = null;

	// Button group supporting the mutex functionality of the summary menu items.
	private ButtonGroup group = null;

	// User preferences object instance.
	public static Preferences m_prefs = Preferences.userNodeForPackage(ReportViewer.class);

    // The system email properties.
    private Properties m_props = EmailServerClientUtils.getProperties();

	// The server.
	private BulkEmailServer m_server;
	
	// The BulkEmailBroadcast.
	private BulkEmailBroadcast m_broadcast;
	
	/**
	 * The moniker handed to the summary explorer panel.
	 */
	private String moniker = "";
        
    private ClientStopListener m_stop_listener = null;
	   
    /**
     * Create the report viewer frame instance.
     */
    public ReportViewer(BulkEmailServer server, String moniker, BulkEmailBroadcast broadcast) throws Exception {

		    this.moniker = moniker;
		    
		    m_stop_listener = new ClientStopListener(this, server);
        PrinterJob pj = PrinterJob.getPrinterJob();
        // m_pf is static and shared by all viewers. Each new viewer resets it to the printer's
        // default page, replacing any format set through setPageFormat().
        m_pf = pj.defaultPage();
        
        m_broadcast = broadcast;
        
        m_server = server;
        
        // Fetch the summary views before the window and its view menu are built.
        summaryList = m_server.getSummaryViews();
        initWindow();
	
        // When the explorer canvas is present, start with find disabled.
        if (summaryExplorerPanel.getExplorerCanvas() != null) {
        
	    		try {
	    			menuBar.setItemsState("find", false);
			
	    			// Initialize the find icon state to false.
	    			toolBar.setItemsState("find", false);
	    		}
	    		catch (Exception e) {
	    			e.printStackTrace();
	    		}
        }	
    }

	/**
	 * Private utility method for adding each of the views to the
	 * menu and for loading hash map which stores a reference to
	 * each of the DynamicMenuItem instances.
	 */
	private void populateViewMenu() {
    
		try {
        
			// Initialize the transparent icon.
			blankIcon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Blank.gif"));

            // Create a new, empty hash map.
            summaryViewMap = new HashMap();
            
            // Instantiate the button group.
            group = new ButtonGroup();
                
            // Add each view to the menu from our summary views list.
            for (int i = 0; i < summaryList.size(); i++) {
	  		    
	  		    EmailSummaryView vd = (EmailSummaryView) summaryList.get(i);
                
                // Create and populate a dynamic menu item.
	  		    String key = "dynamicMenu" + dynamicMenuIndex++;
	  		    DynamicMenuItem di = new DynamicMenuItem(key, vd);
	  		    summaryViewMap.put(key, di);
					
                JMenuItem item = new JCheckBoxMenuItem(vd.getPrintableName());
				item.setIcon(blankIcon);
				item.setActionCommand(key);
				item.addActionListener(this);
				
				// Add the item to the button group for mutex behaviour.
				group.add(item);
				
				// Add the view to the menu.
		    	menuBar.addDynamicMenuItem("SummaryViewList", item);  
		    	
            }               
		}
        catch (Exception e) {
        	e.printStackTrace();
        }
   	}
    
    /**
    * Initialize the window.  Builds the menus and toolbar, the summary
    * explorer in the center of the frame and the status line, and applies
    * the saved size and location preferences.
    */
	private void initWindow() throws Exception {
    	
    	// Use the user's default look and feel.
    	EmailServerClientUtils.setLookAndFeel(this);
    	
        // Create the status line text box.
   		status = new JTextField();
		status.setEditable(false);
   	    status.setText("   ");
   	    
        // m_admin must be known before the explorer view preference and the admin-only menu items
        // are applied below.
        m_admin = BulkEmailMonitor.isAdmin(m_server);
   	    
   		Border border1 = BorderFactory.createLoweredBevelBorder();
   		status.setBorder(border1);
   	    
    	try {
    		
    		// Build the xml driven tool bar and menu bars according to their
    		// xml specification files.  Attach help listeners to the menu bar
    		// and tool bar.
    		toolBar = MuteXMLToolBar.create("com/ralnoro/email/client/res/ReportViewerTB.xml",
                                                        "com/ralnoro/email/client/res/",
                                                        "com/ralnoro/email/client/res/",
                                                        1);
    		toolBar.setFloatable(false);
		    
		    menuBar = MuteXMLMenuBar.create("com/ralnoro/email/client/res/ReportViewerMB.xml",
                                                         "com/ralnoro/email/client/res/",
                                                         "com/ralnoro/email/client/res/", 0);
		    menuBar.addHelpListener(this);
		    
		    // Attach command listeners to the menu bar and tool bar.
		    menuBar.addCommandListener(this);
		    toolBar.addHelpListener(this);
		    toolBar.addCommandListener(this);
			
			// Add the tool bar to the layout.
		    getContentPane().add(toolBar, "North");
		    
		    // Put the menu bar in place.
		    setJMenuBar(menuBar);
		}
    	catch (Exception e) {
    		// A failure here is only logged. menuBar then stays null, and the menu calls after
    		// populateViewMenu() throw out of the constructor.
    		System.out.println(e);
			e.printStackTrace();
    	}
    	
    	
    	// Fill the summary view menu.
    	populateViewMenu();
    	
        // Closing is handled by the window listener below.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
        addWindowListener(new WindowAdapter() {
            
        	public void windowClosing(WindowEvent e) {
				if (exitConfirmation()) {
					// exitConfirmation() always returns true, so closing the window always runs
					// close().
					close();
				}
            }
        });
    		
		summaryExplorerPanel = new SummaryExplorerPanel(this, m_server, moniker);
		
		// Initialize the explorer view mode preference setting...
        // explorer view defaults to false if the user isn't an admin.
		boolean explorerView = m_prefs.getBoolean("rv.explorerView", false);
		// Non-admins always start outside explorer view, whatever "rv.explorerView" holds.
		if (!m_admin) explorerView = false;
		summaryExplorerPanel.setExplorerView(explorerView, false);
		// The menu check mark starts out matching the explorer view mode that was just applied.
		menuBar.setSelectedItemsState("navigator", explorerView);
		
		// The following few items should not be shown to nonadmin users.
		menuBar.setItemsState("navigator", m_admin);
		// These items are enabled only for admins.
		menuBar.setItemsState("jdbc_dialog", m_admin);  
		menuBar.setItemsState("edit_summary", m_admin);
		menuBar.setItemsState("add_summary", m_admin);
		
		Container contentPane = getContentPane();

		JPanel singlePanel = new JPanel();
		
		singlePanel.setLayout(new BorderLayout());
		
		GridBagConstraints gbc = new GridBagConstraints();
		
		singlePanel.add(summaryExplorerPanel, "Center");
        
        JPanel singleControls = new JPanel();
		        
        singleControls.setLayout(new GridBagLayout());
		
		JPanel bogus = new JPanel();
		    
		bogus.setLayout(new BorderLayout());
		       		
   		bogus.add(status, "Center");
   	    
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0,0,0,0);
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weighty = 1;
		gbc.weightx = 20;
		gbc.anchor = GridBagConstraints.NORTH;
		singleControls.add(bogus, gbc);
        
		// "Last" places the status line at the bottom of the panel, below the explorer.
		singlePanel.add(singleControls, "Last");
			
		contentPane.add(singlePanel, "Center");
		
		try {
			ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Summary.gif"));
	    	setIconImage(ic.getImage());
		}
		catch (Exception exc) {}
		
    	// Set the frame title.
    	setWindowTitle();
    	
    	// Set the size.
    	setSize(m_prefs.getInt("rv.width", 600), m_prefs.getInt("rv.height", 600));

    	// Set the location.
    	if (m_prefs.getInt("rv.x", -1) > -1 && m_prefs.getInt("rv.y", -1) > -1) {
    		// The fallback of 0 is never used, because both keys were just checked.
    		setLocation(m_prefs.getInt("rv.x", 0), m_prefs.getInt("rv.y", 0));
    	}
    	else {
    		// A null component centers the frame on the screen.
    		setLocationRelativeTo(null);
    	}

		// Create a new ReportViewer listener for server interaction.
		try {
			// This listener is removed in close(). A null broadcast makes getMoniker() throw here,
			// and the viewer then runs without a server listener.
			m_listener = new ReportViewerListener(this, m_broadcast.getMoniker(), "");
	    	m_server.addServerListener(m_listener);
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
    }

    /**
     * Set the frame title.
     *
     */
    private void setWindowTitle() {
    	// If there is a broadcast, include the broadcast name in the title.
    	String broadcastName = "";
    	if (m_broadcast != null) {
    		// With no broadcast, the title is formatted with an empty name.
    		broadcastName = m_broadcast.getName();
    	}
		try {
    		setTitle(EmailServerClientUtils.formatMessage("ReportViewer.txt", broadcastName));
		} catch (Exception e) {}
    }

	/**
 	* Process a user selecting a report view by clicking on
 	* one of the items contained in the summary view menu.
 	*/
	public void actionPerformed(ActionEvent e) {
  		
  		String command = e.getActionCommand();
  		
  		// A DynamicMenuItem to the view menu was pressed.  Obtain
    	// the DynamicMenuItem instance from the hash map by using
    	// the action command to do a key lookup.
  		DynamicMenuItem menuItem = (DynamicMenuItem) summaryViewMap.get(command);
  		
  		// Extract the email summary view from the item and display.
  		EmailSummaryView vd = menuItem.getVd();
  		summaryExplorerPanel.updateExplorer(vd);
   	}    

    /**
     * Process menu and tool bar commands.
     */
    public void processCommand(XMLCommandEvent evt) {
       
    	String command = null;
    	
    	// Get the command id from the menu or tool bar event.
		command = evt.getCommand();
		
        // If the command was null, do nothing.
        if (command != null) {
            
            // Always allow save as function.
            if (command.equals("_save_as_")) {
				summaryExplorerPanel.saveAsHtml();
			}    
            
            // Always allow the print function.
            else if (command.equals("_print_")) {
				summaryExplorerPanel.printDlg();
			}

            // Always allow the print preview function.
			else if (command.equals("_preview_")) {
				summaryExplorerPanel.doPrintPreviewDlg(this);
			}
			
            // Allow the user to invoke a page setup dialog.
			else if (command.equals("_page_setup_")) {
				summaryExplorerPanel.pageSetupDlg();
			}
			
            // Allow the search dialog.
			else if (command.equals("_find_")) {
				summaryExplorerPanel.find();
			}
			
            // Allow the summary refresh function.
			else if (command.equals("_refresh_")) {
				// The wait cursor appears only while the frame is visible, as setBusy ignores
				// hidden frames.
				setBusy(true);
				summaryExplorerPanel.refresh();
				setBusy(false);
			}

			// Handle the editing of the report customizations.
			else if (command.equals("_edit_summary_")) {
				setBusy(true);
				summaryExplorerPanel.editSelectedReport();
				setBusy(false);
			}

			// Handle the renaming of the selected report view.
			else if (command.equals("_rename_summary_")) {
				setBusy(true);
				summaryExplorerPanel.renameSelectedSummary();
				setBusy(false);
			}

			// Handle the removal of the selected report view.
			else if (command.equals("_remove_summary_")) {
				setBusy(true);
				summaryExplorerPanel.removeSelectedReport();
				setBusy(false);
			}

			// Allow report view adding from the menus.
			else if (command.equals("_add_summary_")) {
				setBusy(true);
				addSummary();
				setBusy(false);
			}

			// Handle toggling the explorer view mode on and off.
			else if (command.equals("_navigator_")) {
				setBusy(true);
				summaryExplorerPanel.setExplorerView(!summaryExplorerPanel.getExplorerView(), true);
				setBusy(false);
			}
			
			// Allow the user to email content to a recipient.
			else if (command.equals("_email_")) {
				setBusy(true);
				summaryExplorerPanel.email();
				setBusy(false);
			}
			           
            // Allow the user to make font, color, and report customization changes.
			else if (command.equals("_prefs_")) {
            setBusy(true);
				ReportViewerPreferences p = new ReportViewerPreferences(this, this);
				p.show();
            setBusy(false);
			}
			
			// Close the viewer.
			else if (command.equals("_close_")) {
            if (exitConfirmation()) {
            	close();
            }
			}
			
		    // Handle the config JDBC connection dialog option.
		    else if (command.equals("_jdbc_config_")) {		        		        
		        
		        // Give the JDBC named connection factory a refrence to the JDBC named
	            // connection manager on the server.  This enables us to share all the
	            // connections that the server knows about with the client...
		        try {
		            // The server's connection manager is installed only while the dialog runs and
		            // is reset to null afterwards. If fetching it fails, the dialog opens without
		            // it.
		            JDBCNamedConnectionManager n = m_server.getConnectionManager();	            
		            JDBCNamedConnectionFactory.setConnectionManager(n);
		        } 
		        catch (Exception e) {}
	            
	            setBusy(true);
		        
		        try {
		        	JDBCConnectionEditor jdbcDialog = new JDBCConnectionEditor(this, "", false);
		            jdbcDialog.post();
		        } 
		        catch (Exception e) {
		            e.printStackTrace();
		        }
		        
		        setBusy(false);
		        JDBCNamedConnectionFactory.setConnectionManager(null);	        
		    }
		    
		    // handle the "view tables" menu item
		    else if ( command.equals("_vt_") ) {
		        
		        // Give the JDBC named connection factory a refrence to the JDBC named
	            // connection manager on the server.  This enables us to share all the
	            // connections that the server knows about with the client...
		        try {
		            JDBCNamedConnectionManager n = m_server.getConnectionManager();	            
		            JDBCNamedConnectionFactory.setConnectionManager(n);
		        } 
		        catch (Exception e) {}
	            
	            setBusy(true);
	            
		        JDBCOpenTableDialog openDlg = new JDBCOpenTableDialog(this);
		        // The table viewer opens only when the dialog returns true.
		        boolean execute = openDlg.post();

		        if ( execute ) {
		            try {
		                JDBCTableViewer viewer = new JDBCTableViewer(this, 
							    					  openDlg.getProvider(), 
							                          openDlg.getTable(),
							                          BulkEmailMonitor.isAdmin(m_server));
				        viewer.show();
		            }
		            catch (Exception ee) {
		            	EmailServerClientUtils.postExceptionDialog(this, ee);
		            }
			    }
		        
		        setBusy(false);
		        JDBCNamedConnectionFactory.setConnectionManager(null);	        
		    }
		    
			// Handle the launch of an external browser with the current
            // summary view rendered in the window.
			else if (command.equals("_ie_")) {
            setBusy(true);
				summaryExplorerPanel.ie();
            setBusy(false);
			}
			
            // Handle the copy function.
			else if (command.equals("_copy_")) {
				summaryExplorerPanel.copy();
			}
			
            // Handle the select all function.
			else if (command.equals("_select_all_")) {
				summaryExplorerPanel.selectAll();
			}
                
	        // Handle the user's request for help.
            else if (command.equals("_help_")) {

							// Request the SAS help topic
							sasJH.showHelp("bes_intro");

						}

            else if (command.equals("_help2_")) {

							// Request the SAS help topic
						  sasJH.showHelp("bes_broadcastsumwin");

						}

            else if (command.equals("_help3_")) {

							// Request the SAS help topic
							sasJH.showHelp("bes_edit_index");
	        	
             }

            // Handle the user's request to see the about dialog.
	        else if (command.equals("_about_")) {
	            setBusy(true);
	        	ReportViewerAboutDialog aboutDlg = new ReportViewerAboutDialog(this, m_server);
	            aboutDlg.show();
	            setBusy(false);
        	}
		}
    }    

    /**
     * Opens the add summary dialog.
     */
    public void addSummary() {
    	AddSummaryDialog dlg = new AddSummaryDialog(this, m_server, summaryList);
    	dlg.post();
    	
        // Get and check the new summary view created by the user!
    	EmailSummaryView summaryView = dlg.getSummaryView();

		// We were able to create a valid summary view.
		if (summaryView != null) {
		    
		    summaryExplorerPanel.editReport(summaryView.getName());
		}  
    }

	/**
	* Switches the wait cursor on or off for the frame and its main
	* components.  Does nothing while the frame is not visible.
	*/
	public void setBusy(boolean busy) {
        
        Cursor c = null;
        
		if (busy) {
			c = new Cursor(Cursor.WAIT_CURSOR);
		}
        else {
        	c = null;
        }
        
        // The cursor is chosen before this check, but a hidden frame gets no cursor or toolbar
        // change at all.
        if (! isVisible()) return;
        
        // A null cursor makes each component use its parent's cursor again.
        setCursor(c);
        menuBar.setCursor(c);
        toolBar.setCursor(c);
		status.setCursor(c);
		summaryExplorerPanel.setCursor(c);
        
        toolBar.setEnabled(!busy);
    }

    /**
     * Set the status line.
     */
    public void setStatus(String e) {
		status.setText(e);
	}

    /**
     * Display help.
     */
    public void displayHelp(XMLHelpEvent e) {
        status.setText(e.getHelp());
    }

    /**
     * Turn off help.
     */
    public void unDisplayHelp(XMLHelpEvent e) {
        status.setText("    ");
    }

	/**
    * Creates and shows a ReportViewer without a server or broadcast.
    * The arguments are ignored.
    */
	public static void main(String[] args) {		
		try {
			ReportViewer viewer = new ReportViewer(null, null, null);
			viewer.setVisible(true);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Sets the copy menu item state.
     * @param v the new enabled state.
     */
    public void setCopyState(boolean v)
    {
    	menuBar.setItemsState("copy", v);
    }
    
    /**
     * Sets the select all menu item state.
     * @param v the new enabled state.
     */
    public void setSelectAllState(boolean v)
    {
    	menuBar.setItemsState("select", v);
    }
    
    /**
     * Retrieves the status line component.
     * @return the status line component.
     */
    public JTextField getStatusLine()
    {
	    return status;
    }
    
	/**
	 * Set the the title line and reinitialize the summary explorer panel.
	 */
	public void reinit(BulkEmailBroadcast b)
	{
		m_broadcast = b;
		setWindowTitle();
		summaryExplorerPanel.reinit();
	}

	/**
	 * Allows user to confirm that user really wishes to exit
	 * this utility.
	 */
	public boolean exitConfirmation() {
		return true;
	}

	/**
	 * Verifies that a broadcast exists, and if it does not, persists it under
	 * the collection it belonged to.
	 *
	 * @param parent the parent component to use to show any error messages.
	 * @param s the current server instance.
	 * @param b the broadcast to verify.
	 */
	protected static BulkEmailBroadcast verifyBroadcastExists(JFrame parent, BulkEmailServer s, BulkEmailBroadcast b) {

			try {

				try {

					// Any failure to fetch the broadcast is treated as "missing", and the
					// broadcast is recreated under b.getGroup(). On success the server's copy is
					// returned, not b.
					BulkEmailBroadcast ub = s.getBroadcast(b.getMoniker());

					return ub;
				}
				catch (Exception e1) {}

				// Create the broadcast for the current collection user.
				s.createEmailBroadcast(b.getGroup(), b);

				// Tell the user that the broadcast had to be restored.
				String m = EmailServerClientUtils.getProperties().getProperty("BroadcastRecovered.txt");

				// The warning is shown only after the broadcast was recreated without an
				// exception.
				JOptionPane.showMessageDialog(parent, m, EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);

				return b;
			}
			catch (Exception e) {
				// If recreation fails, the error is shown and the caller still gets the original
				// b.
				EmailServerClientUtils.postExceptionDialog(parent, e);
			}

			return b;
	}

	public SummaryExplorerPanel getTabber() {
		return summaryExplorerPanel;
	}

	/**
	 * Restore the window state from the preferences.
	 */
	public void processPreferences() {
		// The default 0 equals Frame.NORMAL.
		setExtendedState(m_prefs.getInt("rv.state", 0));
	}
	
	/**
	 * Retrieves this object instance's preferences node from the preference store
	 *
	 * @return the preferences node for this object instance.
	 */
	protected Preferences getPreferences() {

		return m_prefs;
	}

	public BulkEmailBroadcast getBroadcast() {
		return m_broadcast;
	}

	public BulkEmailServer getServer() {
		return m_server;
	}

	// Wrap up the close event.
	public void close() {

    	try {
    			// The server listener is removed first because dispose() below closes m_server,
    			// after which the server can no longer be reached to unregister it.
    			m_server.removeServerListener(m_listener);
    	}
    	catch (Exception e) {
    		EmailServerClientUtils.postExceptionDialog(this, e);
    	}

    	// Obtain the window dimensions and put them in the prefs.
    	int width = getWidth();
    	int height = getHeight();
    	int x = getX();
    	int y = getY();
    	int state = getExtendedState();

        // Explorer preferences are saved before dispose(), because dispose() closes the summary
        // explorer panel.
        summaryExplorerPanel.savePreferences();

    	setVisible(false);
    	dispose();

    	// Put the new values in the preferences.
    	m_prefs.putInt("rv.width", width);
    	m_prefs.putInt("rv.height", height);
    	m_prefs.putInt("rv.x", x);
    	m_prefs.putInt("rv.y", y);
    	m_prefs.putInt("rv.state", state);
    	m_prefs.putBoolean("rv.explorerView", summaryExplorerPanel.getExplorerView());

		// This runs after the preferences are written.
		EmailServerClientUtils.exitCheck();
	}

	/**
	 * Apply any font preferences.
	 */
	protected void processFontPreferences() {
	}

  protected static PageFormat getPageFormat() {
    return m_pf;
  }

  protected static void setPageFormat(PageFormat pf) {
    m_pf = pf;
  }

	public static ReportViewer getReportViewer(BulkEmailBroadcast b) {
		  // Frame.getFrames() also lists disposed frames that are not yet collected. The
		  // isVisible() test keeps only live viewers, and the first one showing the same broadcast
		  // moniker wins.
		  System.gc();
			Frame[] frames = Frame.getFrames();
			for (int i = 0; i < frames.length; i++) {
				if (frames[i] instanceof ReportViewer) {
					ReportViewer rv = (ReportViewer) frames[i];
					if (rv.isVisible() && rv.getBroadcast() != null && rv.getBroadcast().getMoniker().equals(b.getMoniker())) {

						return rv;

					}
				}
			}
		// No visible viewer for this moniker.
		return null;
	}

	public void refresh() {
        summaryExplorerPanel.refresh();
	}


	protected void broadcastUnlocked(BulkEmailBroadcast b) {
		// Tell the user what happened.
		String lu = b.getLockedUser();
		String msg = null;
		// Without a locking user name, the generic message is shown.
		if (lu == null) {
			msg = m_props.getProperty("LockBroken1.txt");
		}
		else {
			msg = EmailServerClientUtils.formatMessage("LockBroken2.txt", lu);
		}

		JOptionPane.showMessageDialog(this, msg, EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
	}

    /**
     * Private utility class for keeping track of the dynamically
     * maintained menu items in a hash map so they can be distinguished
     * during a menu selection in the actionPerformed method.
     */
    class DynamicMenuItem {
    		
    	private String menuIdentifier = "";
    	EmailSummaryView vd = null;
    	
    	public DynamicMenuItem(String id, EmailSummaryView vd) {
    		menuIdentifier = id;
    		this.vd = vd;
    	}
    	
    	public String getMenuIdentifier() {
    		return menuIdentifier;
    	}
    	
    	public void setMenuIdentifier(String id) {
    		menuIdentifier = id;
    	}
    	
    	public EmailSummaryView getVd() {
    		return vd;
    	}
    	
    	public void setVd(EmailSummaryView vd) { 
    		this.vd = vd;
    	}
    }
    
    /**
     * Reloads the summary views from the server and rebuilds the view menu.
     */
	private class SummaryUpdateThread extends Thread {

		/**
		 * Rebuild order: clear the dynamic menu, restart key numbering, refetch the list, rebuild
		 * the menu, refresh the explorer, then restore the selection. If the refetch throws, the
		 * view menu stays empty until the next update.
		 */
		public void run() {

			try {
				// Suspend progress posting while the update runs.
				summaryExplorerPanel.setPostProgress(false);
		    	
		    	// Clear the dynamic menu items before we attempt to repopulate them.
		    	menuBar.removeDynamicMenu("SummaryViewList");
		    	
		    	// Zero the hash item map index.
		    	dynamicMenuIndex = 0;
	
				summaryList = m_server.getSummaryViews();
				populateViewMenu();
	
				summaryExplorerPanel.html = null;
				summaryExplorerPanel.updateExplorer(summaryList);
				
				// Default is used when the selected summary goes away while BES is active.
				String report = summaryExplorerPanel.getLastSelectedReport();
				
				// The lookup ignores case, so a last selection of "default" counts as existing. A
				// null name never matches and falls back to "Default".
				if (! reportExists(report)) {
					report = "Default";
				}
				
				summaryExplorerPanel.selectMatch(report);
				setSelectedSummaryMenuItem(report);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			// Resume progress posting.
			summaryExplorerPanel.setPostProgress(true);
		}
	}
	
	/**
	 * Called when a summary view is updated on the server.  The update is queued on
	 * the event dispatch thread so the calling rmi request doesn't block.
	 */
	public void onSummaryUpdate(String user, EmailSummaryView v) throws RemoteException {
		
		// Start a thread to perform the summary update.
		SummaryUpdateThread ut = new SummaryUpdateThread();
		// user and v are not used. Every notification queues a full reload on the event
		// dispatch thread.
		SwingUtilities.invokeLater(ut);
	}
			
	/**
	 * Check for report name duplication.
	 */
	public boolean reportExists(String name) {
		// Names are compared ignoring case against printable names. An empty list always gives
		// false.
		for (int i = 0; i < summaryList.size(); i++) {
				if (((EmailSummaryView) summaryList.get(i)).getPrintableName().equalsIgnoreCase(name)) {
					return true;
				}
		}
		
		return false;
	}

	public void setRemoveSummaryViewMenuItem(boolean state) {
		// Non-admins always get a disabled item, whatever state is passed.
		if (! m_admin) state = false;
		menuBar.setItemsState("remove_summary", state);
		if (summaryExplorerPanel != null) {
			summaryExplorerPanel.setRemoveSummaryViewMenuItem(state);
		}
	}

	public void setEditSummaryViewMenuItem(boolean state) {
	}
	
	public void setRenameSummaryViewMenuItem(boolean state) {
		// Non-admins always get a disabled item, whatever state is passed.
		if (! m_admin) state = false;
		menuBar.setItemsState("rename_summary", state);
		if (summaryExplorerPanel != null) {
			summaryExplorerPanel.setRenameSummaryViewMenuItem(state);
		}
	}

	public Vector getSummaryList() {
		return summaryList;
	}
	
	public void setSelectedSummaryMenuItem(String report) {
		// Verify that the selected report matches one of the names
		// on the view list.
		Enumeration menus = group.getElements();
		while (menus.hasMoreElements()) {
			JCheckBoxMenuItem mi = (JCheckBoxMenuItem) menus.nextElement();
			if (mi.getText().equalsIgnoreCase(report)) {
				mi.setSelected(true);
				break;
			}
		}
	}
	
	/**
	 * setVisible(true) also reaches this override through Component.show(boolean), so every
	 * showing of the frame calls hold() on the server.
	 */
	public void show() {
		super.show();
		try {
			m_server.hold();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Order matters: the explorer panel is closed, then the frame, then the server and the stop
	 * listener. An exception at any step skips the steps after it.
	 */
	public void dispose() {
		try {
			summaryExplorerPanel.close();
			super.dispose();
			m_server.close();
            m_stop_listener.close();
		}
		catch (Exception e) {
		  e.printStackTrace();
        }
	}
	
	public static String getBrowserCommand() {
		String cmd = m_prefs.get("rv.browser.cmd", getDefaultBrowserCommand());
		// A missing, empty or all-blank preference falls back to the platform default.
		if (cmd.trim().length() == 0) cmd = getDefaultBrowserCommand();
		return cmd;
	}
	
	public static String getDefaultBrowserCommand() {
		String os = System.getProperty("os.name");
		// Any os.name containing "Windows" gets the quoted path form, and every other system gets
		// a file URL. {0} is left for the caller to fill.
		if (os.indexOf("Windows") > -1) return "explorer \"{0}\"";
		return "netscape \"file:///{0}\"";
	}
}
