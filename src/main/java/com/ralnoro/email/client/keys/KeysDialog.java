/*
 * Dialog that holds a KeysExplorer above a row of OK and Cancel buttons. OK asks the explorer to
 * save and closes only when that returns true. Cancel and Escape close without saving, so edits
 * kept in the KeyItems are never sent. Everything is built by initWindow from the constructor; any
 * exception there is printed and leaves the dialog partly built.
 */
package com.ralnoro.email.client.keys;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.common.ClientDialog;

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

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class KeysDialog extends ClientDialog implements Serializable, ActionListener
{
    private static final long serialVersionUID = 1L;

    private KeysExplorer m_keys_explorer = null;
    private BulkEmailServer m_server = null;
    private BulkEmailMonitor m_monitor;

    private JButton okBtn = null;
    private JButton cancelBtn = null;
    
    Properties m_props = EmailServerClientUtils.getProperties();

    public
    KeysDialog( JFrame frame, BulkEmailServer server )
    {
        super( frame );
        
        m_server = server;

        try
        {
        	initWindow();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void 
    initWindow()
    throws Exception
    {
        EmailServerClientUtils.setLookAndFeel( this );

    	// ------------------------------------------------------------
    	// Create the components
    	// ------------------------------------------------------------

        JPanel buttonPanel = new JPanel();

        okBtn = new JButton( EmailServerClientUtils.okString() );
        cancelBtn = new JButton( EmailServerClientUtils.cancelString() );

		// Creating the explorer also creates the key list, which starts loading the keys in the
		// background.
		m_keys_explorer = new KeysExplorer( m_server );

    	// ------------------------------------------------------------
    	// Make the buttons identical widths
    	// ------------------------------------------------------------
    	
        Dimension ok_dim = okBtn.getPreferredSize();
        Dimension cancel_dim = cancelBtn.getPreferredSize();
        
        // Both buttons get the wider preferred size; e.g. OK at 60 wide and Cancel at 75 makes
        // both 75. On a tie the Cancel size is kept.
        Dimension max_dim = cancel_dim;
        if ( ok_dim.getWidth() > max_dim.getWidth() )
        	max_dim = ok_dim;

        cancelBtn.setPreferredSize( max_dim );
        okBtn.setPreferredSize( max_dim );

        buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT ) );
        buttonPanel.add( okBtn );
        buttonPanel.add( cancelBtn );

        okBtn.addActionListener( this );
        cancelBtn.addActionListener( this );

        Container contentPane = getContentPane();
        
        contentPane.add( m_keys_explorer, BorderLayout.CENTER );
        contentPane.add( buttonPanel, BorderLayout.SOUTH );

        setWindowTitle();

        setSize( 620, 430 );
        setLocationRelativeTo( m_monitor );
        
        // Must follow the adds above, because only components already in the tree get the handler.
        this.addKeyListeners( this, new cKeyHandler() );
        
        // Enter anywhere in the dialog triggers OK.
        this.getRootPane().setDefaultButton( okBtn );

        addWindowListener
        (
	        new WindowAdapter()
	        {
	            // Does nothing; what the close box does depends on the dialog's default close
	            // operation.
	            public void windowClosing(WindowEvent e)
	            {
	            }
	        }
        );
    }
    
    private void
	setWindowTitle()
    {
        try
        {
            setTitle( "Manage Integration Keys (PROTOTYPE)" );
        }
        catch (Exception ex)
        {
        }
    }

    public void
	actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();

        if ( source == okBtn )
        {
            // A false result (no server or a failed save) keeps the dialog open.
            if ( doOK() )
            {
                setVisible( false );
                dispose();
            }
        }
        else if ( source == cancelBtn )
        {
            setVisible( false );
            dispose();
        }
    }

    // Closes the dialog when Escape is pressed
    protected class 
    cKeyHandler extends KeyAdapter
    {
        public void 
        keyPressed( KeyEvent e )
        {
            // Key events go to the focused component rather than to the dialog, which is why this
            // handler is added to every component.
            int eKeyCode = e.getKeyCode();

            switch ( eKeyCode )
            {
                case KeyEvent.VK_ESCAPE :
                {
                    setVisible( false );
                    dispose();

                    break;
                }
            }
        }
    }

     /**
      * Walks the component tree depth first; every Swing component is a Container, so the
      * recursion reaches all nested components.
      */
     protected void
    addKeyListeners( Container container, cKeyHandler keyHandler )
    {
        Component[] aComps = container.getComponents();

        int nComps = aComps.length;

        for ( int iComp = 0; iComp < nComps; ++iComp )
        {
            aComps[iComp].addKeyListener( keyHandler );

            if ( aComps[iComp] instanceof Container )
            	addKeyListeners( (Container) aComps[iComp], keyHandler );
        }
    }
    
    private boolean 
    doOK()
    {
    	try
    	{
    		// Exceptions from saving are shown to the user and give false, keeping the dialog
    		// open. Keys saved before the failure are already on the server and are sent again on
    		// the next OK, since their modified flags stay set.
    		return m_keys_explorer.doOK();
    	}
        catch (Exception e)
        {
        	EmailServerClientUtils.postExceptionDialog( this, e );
        }
        
        return false;
    }
    
    public void 
    dispose()
    {
    	super.dispose();
    }
}
