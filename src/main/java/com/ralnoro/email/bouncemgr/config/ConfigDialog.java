/*
 * Shows a modal, fixed-size dialog that wraps a ConfigTabber with OK and Cancel buttons. Each
 * constructor stores either a live BulkEmailServer or a BulkEmailBounceConfig before calling
 * initWindow. initWindow picks the tabber constructor by whether m_server is non-null. OK asks the
 * tabber to validate and save, and closes only when it reports success. Cancel and Escape close
 * without saving.
 */
package com.ralnoro.email.bouncemgr.config;

import com.ralnoro.email.bouncemgr.ReplyManagerUtils;
import com.ralnoro.email.bouncemgr.ReplyMgrPanel;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ConfigDialog
	extends ClientDialog
	implements ActionListener	
{
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null if the tabber constructor throws; the dialog then shows only the buttons, and OK
	 * closes it at once.
	 */
	private ConfigTabber tabber		= null;
	private JButton	okBtn			= null;
	private JButton	cancelBtn		= null;

	Properties m_props 	= ReplyManagerUtils.getProperties();
	/**
	 * A constructor sets only one of m_bounce_config and m_server, and the other stays null.
	 */
	BulkEmailBounceConfig m_bounce_config = null;
	BulkEmailServer m_server = null;
	ReplyMgrPanel m_bouncePanel = null;
	
	public ConfigDialog( 	 JFrame				parent,
							BulkEmailServer		server,
							ReplyMgrPanel 		bouncePanel )
	{
		super( parent );
		
		// Both fields must be assigned before initWindow, which reads them to build the tabber.
		m_server = server;
		m_bouncePanel = bouncePanel;
		setResizable( false );
		setModal( true );
		initWindow();
		setLocationRelativeTo( parent );
	}
	
	public ConfigDialog( 	JFrame				parent,
							BulkEmailBounceConfig	config,
							ReplyMgrPanel 		bouncePanel )
	{
		super( parent );
		m_bounce_config = config;
		m_bouncePanel = bouncePanel;
		setResizable( false );
		setModal( true );
		initWindow();
		setLocationRelativeTo( parent );
	}

	public ConfigDialog( 	 Dialog				parent,
							BulkEmailServer		server,
							ReplyMgrPanel 		bouncePanel )
	{
		super( parent );
		
		m_server = server;
		m_bouncePanel = bouncePanel;
		setResizable( false );
		setModal( true );
		initWindow();
		setLocationRelativeTo( parent );
	}
	
	public ConfigDialog( 	Dialog				parent,
							BulkEmailBounceConfig	config,
							ReplyMgrPanel 		bouncePanel )
	{
		super( parent );
		m_bounce_config = config;
		m_bouncePanel = bouncePanel;
		setResizable( false );
		setModal( true );
		initWindow();
		setLocationRelativeTo( parent );
	}
	

	private void initWindow() {
		EmailServerClientUtils.setLookAndFeel( this );
		JPanel buttonPanel = new JPanel();
		okBtn    	 	= new JButton( m_props.getProperty( "OK.txt" ) );
		cancelBtn    	= new JButton( m_props.getProperty( "Cancel.txt"));
		
		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();
		// Gives both buttons the larger preferred size, height included; for example, OK at 50
		// wide and Cancel at 70 wide both end up 70 wide.
		if( ok_dim.getWidth() > cancel_dim.getWidth() )
			cancelBtn.setPreferredSize( ok_dim );
		else
			okBtn.setPreferredSize( cancel_dim );
		
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);
		// A failure here, such as a RemoteException while fetching the config from the server, is
		// printed and leaves tabber null.
		try {
			if( m_server != null )
				tabber = new ConfigTabber( m_server, m_bouncePanel );
			else
				tabber = new ConfigTabber( m_bounce_config, m_bouncePanel );
		} catch( Exception e ) {
			e.printStackTrace();
		}
		
		Container contentPane = getContentPane();
		if( tabber != null )
			contentPane.add(tabber, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		setWindowTitle();
		setSize( 600, 500 );
		// Runs after all components are added, because addKeyListeners only reaches components
		// present at this moment.
		addKeyListeners(this, new cKeyHandler());
		// Pressing Enter in a field triggers OK through the root pane's default button.
		getRootPane().setDefaultButton(okBtn);
	}

	

	private void setWindowTitle() 
	{
		try {
			setTitle(m_props.getProperty( "BounceManagerConfigTitle.txt") );			
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	public void actionPerformed( ActionEvent e ) {
		Object source = e.getSource();		

		if( source == okBtn ) {
			doOK();
		}
		else if (source == cancelBtn) {
			// Cancel closes without calling doOK, so neither tab validation nor saving runs.
			setVisible(false);
			dispose();
		}		
	}
	/**
	 * Escape closes the dialog the same way as Cancel, without calling doOK, so nothing is
	 * written.
	 */
	protected class cKeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode) {
					case KeyEvent.VK_ESCAPE :
					setVisible(false);
					dispose();
					break;
			}
		}
	}
	/**
	*  Recursively add KeyListeners to a window and it's sub components
	*/
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) 
	{
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++) {
			aComps[iComp].addKeyListener(keyHandler);
			// The recursion walks the whole subtree, so fields nested inside the tab panels also
			// get the Escape handler.
			if (aComps[iComp] instanceof Container)
				addKeyListeners((Container) aComps[iComp], keyHandler);
		}
	}

	
	
	private void doOK()
	{
		// A null tabber counts as done; otherwise the dialog stays open while a tab refuses its
		// values or saving fails.
		boolean done = tabber == null || tabber.doOK();
		if( done ) {
			setVisible( false );
			dispose();
		}
	}
}
