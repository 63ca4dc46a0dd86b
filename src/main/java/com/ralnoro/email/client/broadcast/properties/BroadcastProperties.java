package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.client.ClientStopListener;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;

/**
 * Properties dialog for a single job.
 */
public class BroadcastProperties
extends com.ralnoro.visuals.common.ClientDialog 
implements java.io.Serializable, java.awt.event.ActionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Built in initWindow. The OK, Apply, Cancel, Escape and window-close paths all go through it.
	 */
	private PropertiesTabber 	tabber			= null;
	private BulkEmailServer 	emailServer 	= null;
	private BulkEmailMonitor 	m_monitor;
	private String				m_moniker;
	private String				m_name;

	/**
	 * Common buttons at the bottom of the sheet.
	 */
	private javax.swing.JButton okBtn			= null;
	private javax.swing.JButton applyBtn		= null;
	private javax.swing.JButton cancelBtn		= null;
	private javax.swing.JButton helpBtn			= null;

	/**
	 * Solution properties.
	 */
	Properties 					m_props			= EmailServerClientUtils.getProperties();

	/**
	 * Who our parent is.
	 */
	private javax.swing.JFrame 	m_parent = null;

	/**
	 * Class listening for a stop.
	 */
	private ClientStopListener 	m_stop_listener = null;

	/**
	 * Properties Dialog for Broadcast Jobs
	 * @param monitor The monitor instance
	 * @param parent Parent of this dialog
	 * @param moniker Moniker for the running broadcast
	 * @param name Title for this dialog
	 */
	public BroadcastProperties(BulkEmailMonitor monitor, javax.swing.JFrame parent, String moniker, String name) {
		super(parent);

		// -----------------------------------------------------------------------------------------------------------
		// Load all the dialogs so we can efficiently use the cache
		// -----------------------------------------------------------------------------------------------------------
		com.ralnoro.visuals.common.Utils.getAllDialogs();

		// -----------------------------------------------------------------------------------------------------------
		// Timer issues
		// -----------------------------------------------------------------------------------------------------------
		long stime = System.currentTimeMillis();

		// -----------------------------------------------------------------------------------------------------------
		// Init
		// -----------------------------------------------------------------------------------------------------------
		m_monitor 		= monitor;
		m_parent 		= parent;
		m_moniker 		= moniker;
		m_name 			= name;
		// The same server handle is passed to the stop listener and later closed in dispose.
		emailServer 	= monitor.getServerInterface();

		// -----------------------------------------------------------------------------------------------------------
		// Build the window
		// -----------------------------------------------------------------------------------------------------------
		initWindow();

		// -----------------------------------------------------------------------------------------------------------
		// Make a watch class for us
		// -----------------------------------------------------------------------------------------------------------
		try{ m_stop_listener = new ClientStopListener(this, emailServer); } catch (java.lang.Exception e) {}


		// -----------------------------------------------------------------------------------------------------------
		// Timer issues
		// -----------------------------------------------------------------------------------------------------------
		long etime = System.currentTimeMillis();
		// The timing line is printed only when the monitor's debug flag is set.
		if ( com.ralnoro.email.client.monitor.BulkEmailMonitor.m_debug )
			System.out.println("NOTE: Properties sheet initialization took " + (etime-stime) + " milliseconds");
	}

	/**
	 * Common code for initializing the window
	 */
	private void initWindow() {
		EmailServerClientUtils.setLookAndFeel(this);

		// Create all of the buttons to go on the bottom
		javax.swing.JPanel buttonPanel = new javax.swing.JPanel();
		okBtn 		= new javax.swing.JButton( EmailServerClientUtils.okString() );
		cancelBtn 	= new javax.swing.JButton( EmailServerClientUtils.cancelString() );
		helpBtn 	= new javax.swing.JButton( EmailServerClientUtils.helpString() );
		applyBtn 	= new javax.swing.JButton( m_props.getProperty("Apply.txt") );

		// Make all of the buttons the same size
		java.awt.Dimension ok_dim		=	okBtn.getPreferredSize();
		java.awt.Dimension cancel_dim 	=	cancelBtn.getPreferredSize();
		java.awt.Dimension help_dim		= 	helpBtn.getPreferredSize();
		java.awt.Dimension apply_dim	= 	applyBtn.getPreferredSize();

		// Starts from Cancel and keeps the widest preferred size. That whole Dimension, height
		// included, is then given to all four buttons.
		java.awt.Dimension max_dim	= cancel_dim;
		if (ok_dim.getWidth() > max_dim.getWidth()) max_dim = ok_dim;
		if (help_dim.getWidth() > max_dim.getWidth()) max_dim = help_dim;
		if (apply_dim.getWidth() > max_dim.getWidth()) max_dim = apply_dim;

		cancelBtn.setPreferredSize(max_dim);
		helpBtn.setPreferredSize(max_dim);
		okBtn.setPreferredSize(max_dim);
		applyBtn.setPreferredSize(max_dim);

		// Set the button panel layout
		buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
		// Adding order is the on-screen order, right-aligned.
		buttonPanel.add(okBtn);
 		buttonPanel.add(cancelBtn);
		buttonPanel.add(applyBtn);
		buttonPanel.add(helpBtn);
		
		// Add listeners
		okBtn.addActionListener( this );
		cancelBtn.addActionListener( this );
		helpBtn.addActionListener( this );
		applyBtn.addActionListener( this );

		// Make all of the tabs
		tabber = new com.ralnoro.email.client.broadcast.properties.PropertiesTabber(m_monitor, m_moniker);

		// Add things into the main content pane
		java.awt.Container contentPane = getContentPane();
		contentPane.add(tabber, java.awt.BorderLayout.CENTER);
		contentPane.add(buttonPanel, java.awt.BorderLayout.SOUTH);

		// Set title
		setWindowTitle();

		// Bring the window up to the middle of the parent window
		this.setSize( 560, 430);
		// Centers over the monitor, not over m_parent.
		this.setLocationRelativeTo(m_monitor);

		// Add key listeners
		addKeyListeners(this, new cKeyHandler());
		
		// Make OK the default button
		getRootPane().setDefaultButton( okBtn );

		// Add a window listener for the close event
		addWindowListener(new java.awt.event.WindowAdapter() {
			// Closing the window disposes the parent and runs the exit check before the tabber
			// connection is closed.
			public void windowClosing(final java.awt.event.WindowEvent e) {
				// Clean it up
				m_parent.setVisible(false);
				m_parent.dispose();

				// Do the exit check
				EmailServerClientUtils.exitCheck();

				// Close the connection
				tabber.closeConnection();
			}
		});
	}

	/**
	 * Sets the title for this window.
	 */
	private void setWindowTitle() {
		// Set title
		try{ setTitle( EmailServerClientUtils.formatMessage( "PropertiesFor.txt", m_name ) ); } catch (java.lang.Exception e) {}
	}

	/**
	 * Standard event handler
	 */
	public void actionPerformed( java.awt.event.ActionEvent e ) {
		// Get the source
		Object source = e.getSource();

		// OK disposes the parent only when doOK reports the dialog may be dismissed. Otherwise the
		// dialog stays open.
		if( source == okBtn ) {
			boolean dismiss = doOK();
			if ( dismiss ) {
				m_parent.setVisible(false);
				m_parent.dispose();

				// Do the exit check
				EmailServerClientUtils.exitCheck();
			}
		}
		else if( source == applyBtn ) {
			// Apply saves the tabs, ignores the result and leaves the dialog open.
			tabber.doOK();
		}
		else if( source == cancelBtn ) {
			// Cancel and Escape run the same sequence: this dialog, then the parent, then the exit
			// check, then the tabber connection.
			setVisible( false );
			dispose();

			// Dispose of the parent
			m_parent.setVisible(false);
			m_parent.dispose();

			// Do the exit check
			EmailServerClientUtils.exitCheck();

			// Close the connection
			tabber.closeConnection();
		}
		else if ( source == helpBtn) {
			onHelp();
		}
	}
	/**
	 * Class to handle keyboard logic
	 */
	protected class cKeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			int eKeyCode = e.getKeyCode();

			switch ( eKeyCode ) {
			// Only Escape is handled. Other keys pass through untouched.
			case KeyEvent.VK_ESCAPE :
				setVisible( false );
				dispose();

				// Dispose of the parent
				m_parent.setVisible(false);
				m_parent.dispose();

				// Do the exit check
				EmailServerClientUtils.exitCheck();

				// Close the connection
				tabber.closeConnection();
				break;
			}
		}
	}//end of KeyHandler-----------------------------------------------------------------------------------------------------

	/**
	 * Method to add key listeners to all classes in our container
	 */
	protected void addKeyListeners( java.awt.Container container, cKeyHandler keyHandler) {
		// Recurses so every nested component gets the handler, because key events go to the
		// focused component rather than to the dialog. Only components present at call time are
		// covered, which is why initWindow calls this after the tabber and buttons are added.
		java.awt.Component[] aComps = container.getComponents();
		int nComps = aComps.length;

		for( int iComp = 0; iComp < nComps; iComp++ ) {
			aComps[iComp].addKeyListener( keyHandler );

			// Continue if this component is a container
			if( aComps[iComp] instanceof java.awt.Container )
				addKeyListeners((java.awt.Container)aComps[iComp], keyHandler);
		}
	}

	/**
	 * Returns whether the dialog may be dismissed. Lock code 1 returns true without saving the
	 * tabs, and code 2 returns false. Any other code, or an exception after its dialog is shown,
	 * falls through to saving via the tabber.
	 */
	private boolean doOK() {
		// ---------------------------------------------------------------------------------------------------------
		// Check the lock
		// ---------------------------------------------------------------------------------------------------------
		try {
			// Get the lock
			com.ralnoro.email.rmi.BulkEmailBroadcast b = m_monitor.getServerInterface().getBroadcast(m_moniker);
			int opCode = EmailServerClientUtils.lockBreakDialog(this, b);
			switch(opCode) {
			case 1:
				return true;
			case 2:	
				return false;
			}
		} catch (java.lang.Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
		}

		// On a successful save this dialog disposes itself and closes the tabber connection. The
		// caller then disposes the parent.
		boolean dismiss = tabber.doOK();
		if ( dismiss ) {
			setVisible(false);
			dispose();

			// Close the connection
			tabber.closeConnection();
		}
		return dismiss;
	}

	/**
	 * Shows the dialog, then holds the server.
	 */
	public void show() {
		// The server is held only after the dialog is shown. A failure is printed and the dialog
		// stays up.
		super.show();
		try {
			emailServer.hold();
		} catch(java.lang.Exception e) {e.printStackTrace();}
	}//end of show-----------------------------------------------------------------------------------------------------

	/**
	 * Shows context-sensitive help.
	 */
	private void onHelp() {
		try {
			// The help topic is chosen by the suffix of the selected tab's class name. An
			// unmatched tab passes an empty context.
			String tabClass = new String (tabber.getSelectedComponent().getClass().getName());
			String context  = new String ("");

			if ( tabClass.endsWith("GeneralTab") )
				context = "bes_bpropgeneraltab";
			else if ( tabClass.endsWith("DataSourceTab") )
				context = "bes_bpropdatatab";
			else if ( tabClass.endsWith("HeaderTab") )
				context = "bes_bpropheadertab";
			else if ( tabClass.endsWith("ContentTab") )
				context = "bes_bpropcontenttab";
			else if ( tabClass.endsWith("LogTab") )
				context = "bes_bproplogtab";
			else if ( tabClass.endsWith("AuditTab") )
				context = "bes_bpropaudittab";
			else if ( tabClass.endsWith("HistoryRecordTab") )
				context = "bes_bprophistorytab";
			else if ( tabClass.endsWith("SummaryTab") )
				context = "bes_bpropsummarytab";
			else if ( tabClass.endsWith("TrackingTab") )
				context = "bes_bproptracktab";
			else if ( tabClass.endsWith("WebTab") )
				context = "bes_bpropweb";
			else if ( tabClass.endsWith("WapPanel") )
				context = "bes_bpropwaptab";

			// Now launch the help context
			EmailServerClientUtils.showHelp(context, this);
		} catch (java.lang.Exception error) {
			EmailServerClientUtils.postExceptionDialog(this, error);
		}
	}//end of onHelp

	/**
	 * Static, so it is shared by every instance. Once any instance has closed its server, later
	 * disposes skip emailServer.close().
	 */
	private static boolean m_closed = false;
	public void dispose() {
		// Hide the parent
		m_parent.setVisible(false);
		if ( m_stop_listener != null ) m_stop_listener.close();

		super.dispose();
		try {
			// m_closed becomes true only when close returns normally, so a close that throws is
			// tried again on the next dispose.
			if ( !m_closed ) emailServer.close();
			m_closed = true;
		} catch(java.lang.Exception e){e.printStackTrace();}
	}//end of dispose------------------------------------------------------------------------------------------

	public String getMoniker() {
		return m_moniker;
	}

	/*
	 * STATIC utilities
	 */
	/**
	 * Gets the visible properties dialog for a job, so that a user does not
	 * get multiple dialogs per job.
	 */
	public static BroadcastProperties getPropertiesDialog(String moniker) {

		// Scans every dialog known to the common utilities. The moniker match ignores case and
		// only visible dialogs count, so a hidden dialog for the same job yields null.
		java.util.Vector list = com.ralnoro.visuals.common.Utils.getAllDialogs();
		try {
			for (int i = 0; i<list.size(); i++) {
				Object o = list.get(i);
				if (o instanceof BroadcastProperties) {
					BroadcastProperties bp = (BroadcastProperties)o;
					if (bp.getMoniker().equalsIgnoreCase(moniker) && bp.isVisible()) {
						return bp;
					}
				}
			}
			return null;
		}
		catch (Exception e) {e.printStackTrace();}
		return null;
	}//getPropertiesDialog-------------------------------------------------------------------------------------------------------
}//end of BroadcastProperties-----------------------------------------------------------------------------------------------
