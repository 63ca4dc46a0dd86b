/*
 * Shows a properties dialog for one remote file, with a PropertiesTabber in the centre and OK,
 * Cancel and Apply buttons below. Apply calls the tabber's doOK directly and keeps the dialog
 * open. OK first runs the lock-break dialog, and closes only when that returns 0 and the tabber's
 * doOK returns true. Cancel and Escape close without saving. A static lookup scans the open
 * dialogs for a visible one already showing a given resource path.
 */
package com.ralnoro.email.client.resources;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.common.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class RemoteFileProperties extends ClientDialog
	implements Serializable, ActionListener
{

private static final long serialVersionUID = 1L;
	
	private PropertiesTabber tabber = null;

	private BulkEmailServer emailServer = null; 

	private JFrame			m_monitor;

	private ResourceGroup 	m_group;

	private JButton okBtn = null;
	private JButton	cancelBtn = null;
	private JButton applyBtn = null;
	
	/**
	 * Localised text table, used here for the Apply button label.
	 */
	Properties m_props = EmailServerClientUtils.getProperties();

	RemoteFile 	m_file = null;

public RemoteFileProperties( JFrame parent, BulkEmailServer server, ResourceGroup group, RemoteFile file )
{
	super( parent );
	// The start time feeds only the debug timing message printed at the end of the constructor.
	long stime = System.currentTimeMillis();
	m_monitor = parent;
	m_group = group;
	m_file = file;
	emailServer = server;

	// Setup failures are printed and swallowed, so the constructor itself does not throw from
	// window construction.
	try {						
		initWindow();	
	} catch( Exception e ){
		e.printStackTrace();
	} 

	long etime = System.currentTimeMillis();
	if ( BulkEmailMonitor.m_debug ) {
		System.out.println("NOTE: Properties sheet initialization took "+(etime-stime)+" milliseconds");
	}

}

private void initWindow() throws Exception {

    /*
    	 * Set look and feel if applicable
    	 */
    	EmailServerClientUtils.setLookAndFeel(this);

    	/*
    	 * Create the button panel
    	 */
		JPanel buttonPanel = new JPanel();
		okBtn = new JButton( EmailServerClientUtils.okString() );
		cancelBtn = new JButton( EmailServerClientUtils.cancelString() );
		applyBtn = new JButton( m_props.getProperty("Apply.txt" ));
		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();
		Dimension apply_dim = applyBtn.getPreferredSize();
		// All three buttons get the widest preferred size. For example, widths of 60, 70 and 55
		// give all three the 70-wide dimension, so they line up evenly.
		Dimension max_dim = cancel_dim;
		if ( ok_dim.getWidth() > max_dim.getWidth() ) {
			max_dim = ok_dim;
		}
		if ( apply_dim.getWidth() > max_dim.getWidth() ) {
			max_dim = apply_dim;
		}
		cancelBtn.setPreferredSize(max_dim);
		okBtn.setPreferredSize(max_dim);
		applyBtn.setPreferredSize(max_dim);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);
		buttonPanel.add(applyBtn);
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);
		applyBtn.addActionListener(this);
		
		/*
		 * Add the tabbed pane
		 */
		tabber = new PropertiesTabber(emailServer,m_group,m_file,this);
		
		Container contentPane = getContentPane();
		contentPane.add(tabber,BorderLayout.CENTER);
		contentPane.add(buttonPanel,BorderLayout.SOUTH);
		
		setWindowTitle();
		setSize( 535, 430 );
		setLocationRelativeTo( m_monitor );

		// This must run after every component is added, because addKeyListeners walks only the
		// components present at this moment.
		addKeyListeners( this, new cKeyHandler() );

		getRootPane().setDefaultButton( okBtn );

		/*
		 * Create the window listener
		 */
		addWindowListener (
		   new WindowAdapter () {
		      // The empty handler adds no behaviour of its own when the window is closed from the
		      // title bar.
		      public void windowClosing (WindowEvent e) {
		      }
		   }
		);
}

private void setWindowTitle() {
	try {
		// The file name is inserted into the PropertiesFor.txt message; if this throws, the title
		// is simply left unset.
		setTitle(EmailServerClientUtils.formatMessage("PropertiesFor.txt",m_file.getName()));
	} catch (Exception e) {
		// not much we can do about this
	}
}

public void actionPerformed( ActionEvent e )
{
	Object source = e.getSource();
	if( source == okBtn )
	{
		// When doOK returns false the dialog stays open, so the user can retry or cancel.
		if (doOK()) {
		setVisible( false );
		dispose();
		} 
	} else if( source == applyBtn )
	{
		// Apply skips the lock-break check that OK performs.
		tabber.doOK();
	} else if( source == cancelBtn )
	{
		setVisible( false );
		dispose();
	}
}

/**
 * Closes and disposes on Escape, the same as Cancel; all other keys are ignored.
 */
protected class cKeyHandler extends KeyAdapter {
	public void keyPressed( KeyEvent e ) {
		int eKeyCode = e.getKeyCode();
		switch ( eKeyCode ) {
		case KeyEvent.VK_ESCAPE:
			setVisible( false );
			dispose();
			break;
		}
	}
}

/**
 * Recursive, depth first: every descendant of the container gets the handler, so Escape works
 * whichever child has focus. The container passed in is not itself given the listener.
 */
protected void addKeyListeners( Container container, cKeyHandler keyHandler ) {
	
	Component[] aComps = container.getComponents();
	int nComps = aComps.length;
	for( int iComp = 0; iComp < nComps; iComp++ ) {
		aComps[iComp].addKeyListener( keyHandler );
		if( aComps[iComp] instanceof Container ) {
			addKeyListeners( (Container)aComps[iComp], keyHandler );
		}
	}
	
}

// Returns false if we cannot acquire lock for file
private boolean doOK() {
	
	// First let's be sure we can get the lock
	
	int status = EmailServerClientUtils.lockBreakDialog(this,m_file);
	// Any non-zero status from the lock-break dialog aborts before the tabber saves anything.
	if ( status != 0 ) {
		return false;
	}
	return(tabber.doOK());
	
}

public void dispose() {
	super.dispose();
}

public RemoteFile getRemoteFile() {
	return(m_file);
}

public void setRemoteFile( RemoteFile f ) { m_file = f; }

// Returns null or the RemoteFileProperties object for the specified resource path
public static RemoteFileProperties getRemoteFileProperties(String path) {
	Vector list = Utils.getAllDialogs();
	try {
	for (int i = 0; i < list.size(); i++) {
		Object o = list.get(i);
		if ( o instanceof RemoteFileProperties ) {
			RemoteFileProperties rfp = (RemoteFileProperties)o;
				// Only visible dialogs match. If a check throws (for example, a dialog whose file
				// is null), the whole scan stops and null is returned, even if a later dialog
				// would have matched.
				if ( rfp.getRemoteFile().getResourcePath().equals(path) && rfp.isVisible() ) {
					return rfp;
				}
		}
	}
	} catch (Exception e) {
		e.printStackTrace();
	}
	return null;
}

}//end of class

// EOF
