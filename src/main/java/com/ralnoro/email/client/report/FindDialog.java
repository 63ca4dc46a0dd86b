/*
 * Hosts a FindPanel in a dialog over the given editor pane, sized to the panel and placed at the
 * top right of the editor's parent. Creating it also shows it; Escape, the window close box and
 * the panel's Close button each dispose it.
 */
package com.ralnoro.email.client.report;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.JEditorPane;
import javax.swing.JTextField;

public class FindDialog extends ClientDialog
{
    private static final long serialVersionUID = 1L;
 
    Properties m_props = EmailServerClientUtils.getProperties();
    FindPanel wfind = null;

	public FindDialog (Frame parent, JEditorPane editorPane, JTextField errorField) 
	{
	    super(parent);

        // Built before initComponents, which adds it to the content pane.
        wfind = new FindPanel(this, editorPane, errorField);
        
        initComponents();
        
        setResizable(false);
        // Clears any earlier message from the status field.
        errorField.setText(" ");
        // Packed before the size is read, so the position math uses the real dialog size.
        pack ();
        Dimension size = getSize();
        Dimension screenSize = parent.getSize();
        
        Point start = null;
        try
        {
        	// try to locate under this or parent
        	start = editorPane.getParent().getLocationOnScreen();
        	Dimension d = editorPane.getParent().getSize();
        	Dimension dd = getSize();
        	// Aligns the dialog's right edge with the right edge of the editor's parent: a parent
        	// at x 100 and 600 wide with a 400-wide dialog gives x 300. A negative x falls back to
        	// centring on the parent frame.
        	int xpos = start.x + (d.width - dd.width);
        	if (xpos>=0)
        	  setLocation(xpos, start.y);
        	else
        	{
              start = parent.getLocation();
              setLocation(start.x + screenSize.width/2 - size.width/2,
            		  start.y + screenSize.height/2 - size.height/2);
        	}
	    } catch (Exception e)
	    {
	        // getLocationOnScreen throws if the editor's parent is not showing, and a null parent
	        // lands here too; the dialog is then placed relative to the frame.
	        setLocationRelativeTo(parent);
	    }
        	
        // Runs after the panel is added, so every nested component gets the Escape handler.
        addKeyListeners(this, new cKeyHandler());
        
        this.show();
    }
    

    
    private void initComponents()
    {
        
        GridBagConstraints gbc  = new GridBagConstraints();
        
        setTitle( m_props.getProperty("Find.txt") );

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
            	FindDialog.this.dispose();
            }
        });
        getAccessibleContext().setAccessibleDescription(m_props.getProperty("Find.txt"));
        getContentPane().setLayout(new GridBagLayout());
        
        //
        // Find Panel contains all items
        //
        
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth  = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 0;
        gbc.gridy = 0;
        
        getContentPane().add(wfind, gbc);

        
    }
    
	protected class cKeyHandler extends KeyAdapter
	{
	    public void keyPressed(KeyEvent e)
	    {
	        int eKeyCode;
	        eKeyCode = e.getKeyCode();

	        switch (eKeyCode)
	        {
	            case KeyEvent.VK_ESCAPE:
	            	FindDialog.this.dispose();
	                 break;
	        }
	    }
	}

	/**
	 * Recursively adds the handler to each nested component.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler)
	{
	    Component[] aComps = container.getComponents();
	    int nComps = aComps.length;
	    for (int iComp = 0; iComp < nComps; iComp++)
	    {
	        aComps[iComp].addKeyListener(keyHandler);
	        if (aComps[iComp] instanceof Container)
	            addKeyListeners((Container)aComps[iComp], keyHandler);
	    }
	}

}
