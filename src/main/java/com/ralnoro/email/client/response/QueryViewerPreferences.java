/*
 * Preferences dialog that places a PreferencesTabber above a right-aligned OK and Cancel row and
 * centres itself over the parent frame. OK hands validation to the tabber and closes the dialog
 * only when the tabber's doOK accepts. Cancel, the Escape key and the window close button all hide
 * and dispose the dialog, then call EmailServerClientUtils.exitCheck. An Escape key listener is
 * attached to every nested component, so Escape works wherever the focus is.
 */
package com.ralnoro.email.client.response;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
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

public class QueryViewerPreferences extends ClientDialog implements Serializable, ActionListener {

	private static final long serialVersionUID = 1L;
    private PreferencesTabber tabber  		    = null;
    private JButton okBtn           	    	= null;
    private JButton cancelBtn       	    	= null;
    Properties m_props  = EmailServerClientUtils.getProperties();
    private JFrame m_parent                   = null;
    private QueryViewer qv = null;

    /**
     * Both fields are set before initWindow, because initWindow builds the tabber from the viewer
     * and reads the parent's location and size; so the parent must not be null.
     */
    public QueryViewerPreferences(JFrame parent, QueryViewer viewer) {
		super(parent);
		qv = viewer;
		m_parent = parent;
		initWindow();
    }
	
    private void initWindow() {
    	
    	EmailServerClientUtils.setLookAndFeel(this);
    	
    	JPanel buttonPanel = new JPanel();
		 
		okBtn = new JButton(EmailServerClientUtils.okString());
		cancelBtn = new JButton(EmailServerClientUtils.cancelString());
		
		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();
		
		// Gives both buttons the larger preferred size: if OK is 60 wide and Cancel 75, OK takes
		// Cancel's whole Dimension, height included. When the widths are equal, the else branch
		// copies Cancel's size to OK.
		if (ok_dim.getWidth() > cancel_dim.getWidth()) {
			cancelBtn.setPreferredSize(ok_dim);
		}
		else {
			okBtn.setPreferredSize(cancel_dim);
		}
		
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);
		
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);
		

		tabber = new PreferencesTabber(qv);
		Container contentPane = getContentPane();
		
		contentPane.add(tabber, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		
		setWindowTitle();
		setSize(300,200);
		setResizable( true );
		Point start = m_parent.getLocation();
		Dimension screenSize = m_parent.getSize();
		Dimension size = getSize();
		// Centres the dialog on the parent: a parent at (100,50) sized 800x600 with this 300x200
		// dialog gives x = 100+400-150 = 350 and y = 50+300-100 = 250.
		setLocation((start.x + ((screenSize.width/2) - (size.width/2))), start.y + ((screenSize.height/2) - (size.height/2)));

		// This runs after the tabber and buttons are added, so the recursive walk reaches them;
		// components added later get no Escape handler.
		addKeyListeners(this, new cKeyHandler());
		// Enter presses OK through the default button.
		getRootPane().setDefaultButton(okBtn);
		addWindowListener(new WindowAdapter()
	        {
	            public void windowClosing(WindowEvent e)
	            {
	            		setVisible(false);
	            		dispose();
	                EmailServerClientUtils.exitCheck();
	            }
	        });

    }
    
    private void setWindowTitle() {
    	try {
    		setTitle("Preferences");
    	} catch (Exception e) {
    }
    }
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        if ( source == okBtn )
        {
        		// If the tabber rejects the input, the dialog stays open and exitCheck is not
        		// called.
        		boolean dismiss = doOK();
        		if ( dismiss ) {
                EmailServerClientUtils.exitCheck();
        		}
        }
        else if( source == cancelBtn )
        {
            setVisible( false );
            dispose();
            EmailServerClientUtils.exitCheck();
        }
    }
    
    protected class cKeyHandler extends KeyAdapter
    {
        public void keyPressed(KeyEvent e)
        {
            int eKeyCode = e.getKeyCode();
            switch (eKeyCode)
            {
                case KeyEvent.VK_ESCAPE:
            		  setVisible( false );
            	      dispose();
                    EmailServerClientUtils.exitCheck();
                    break;
                default:  break;
            }
        }
    }
    
    protected void addKeyListeners(Container container, cKeyHandler keyHandler)
    {
        // Walks the component tree depth-first. Swing components are themselves Containers, so the
        // walk also descends into buttons and the tabber's children.
        Component[] aComps = container.getComponents();
        int nComps = aComps.length;
        for ( int iComp=0 ; iComp < nComps ; iComp++ )
        {
            aComps[iComp].addKeyListener(keyHandler);
            if (aComps[iComp] instanceof Container)
            {
                addKeyListeners((Container) aComps[iComp], keyHandler);
            }
        }
    }
    
    private boolean doOK() {
		// Whether the dialog closes depends only on the tabber's result. Hiding and disposing
		// happen here, and the caller then runs exitCheck.
		boolean dismiss = tabber.doOK();
		if (dismiss) {
		    setVisible(false);
		    dispose();
		}
		return dismiss;
    }
    
	public static void main(String[] args) {
		QueryViewerPreferences p = new QueryViewerPreferences(null, null);
		p.show();
	}
}
