/*
 * Builds a preferences dialog around a PreferencesTabber, with matched OK and Cancel buttons,
 * sized and centred over the parent frame. OK asks the tabber to accept its settings, and only
 * when it does is the dialog closed and the viewer told to reapply font preferences. Cancel,
 * Escape pressed in any component and the window close box all hide and dispose the dialog, then
 * call exitCheck. The Escape handler is attached by walking the component tree once, after every
 * component has been added.
 */
package com.ralnoro.email.client.report;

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

/**
 * Preferences dialog for the report viewer.
 */
public class ReportViewerPreferences 
	extends ClientDialog 
	implements Serializable, ActionListener{
	private static final long serialVersionUID = 1L;
	private PreferencesTabber tabber = null;
	private JButton okBtn = null;
	private JButton cancelBtn = null;
	/**
	 * Shared client text table, used here for the window title key.
	 */
	Properties m_props = EmailServerClientUtils.getProperties();
	private JFrame m_parent = null;
	/**
	 * Viewer passed to the tabber and told to reapply fonts after a successful OK; main passes
	 * null here.
	 */
	private ReportViewer rv = null;
	
    
    public ReportViewerPreferences(JFrame parent, ReportViewer viewer) {
		super(parent);
		// Assigned before initWindow because initWindow hands rv to the PreferencesTabber
		// constructor.
		ReportViewerPreferences.this.rv = viewer;
        m_parent = parent;
        initWindow();
    }

    private void initWindow(){
    	
    	EmailServerClientUtils.setLookAndFeel(ReportViewerPreferences.this);
    	
    	JPanel buttonPanel = new JPanel();
    	okBtn = new JButton (EmailServerClientUtils.okString());
    	cancelBtn = new JButton (EmailServerClientUtils.cancelString());
    	// Both buttons get the wider preferred size so they match; for example widths 60 and 75
    	// make both 75.
    	Dimension ok_dim = okBtn.getPreferredSize();
    	Dimension cancel_dim = cancelBtn.getPreferredSize();
    	if (ok_dim.getWidth()>cancel_dim.getWidth())
    		cancelBtn.setPreferredSize(ok_dim);
    	else
    		okBtn.setPreferredSize(cancel_dim);
    	buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    	buttonPanel.add(okBtn);
    	buttonPanel.add(cancelBtn);
    	okBtn.addActionListener(ReportViewerPreferences.this);
    	cancelBtn.addActionListener(ReportViewerPreferences.this);
    	
    	tabber = new PreferencesTabber(rv);
    	Container contentPane = getContentPane();
    	contentPane.add(tabber, BorderLayout.CENTER);
    	contentPane.add(buttonPanel, BorderLayout.SOUTH);
    	setWindowTitle();
    	// The size is set before centring because the arithmetic below reads getSize(); a parent
    	// at (100,100) sized 800x600 puts this 300x250 dialog at (350,275).
    	setSize(300,250);
		setResizable(true);
		
		Point start = m_parent.getLocation();
        Dimension screenSize = m_parent.getSize();
        Dimension size = getSize();
        setLocation (start.x+screenSize.width/2-size.width/2, 
        		     start.y+screenSize.height/2-size.height/2);
		
		// Registered after both panels are added so the recursive walk reaches every button and
		// tab component.
		addKeyListeners(ReportViewerPreferences.this, new cKeyHandler());
        
        // Pressing Enter fires the OK button.
        getRootPane().setDefaultButton(okBtn);
		
		// Closing this window acts like Cancel: hide, dispose, then check for exit.
		addWindowListener (new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent e){
				ReportViewerPreferences.this.setVisible(false);
				ReportViewerPreferences.this.dispose();
				EmailServerClientUtils.exitCheck();
			}
		});
		
    }
    private void setWindowTitle(){
    	// Any exception while reading or setting the title is swallowed, so the dialog still opens
    	// without one.
    	try{
    	setTitle (m_props.getProperty("Preferences.txt"));}catch(Exception e2){}
    }
    public void actionPerformed(ActionEvent e){
    	Object source = e.getSource();
    	// exitCheck runs only when doOK accepted the settings and closed the dialog; a rejected OK
    	// leaves the dialog open.
    	if (source == okBtn){
    		boolean dismiss = doOK();
    		if (dismiss)
    			EmailServerClientUtils.exitCheck();
    	}else if (source == cancelBtn){
    		setVisible(false);
    		dispose();
    		EmailServerClientUtils.exitCheck();
    	}
    }
    
    /**
     * Escape behaves like Cancel; every other key is ignored.
     */
    protected class cKeyHandler extends KeyAdapter{
    	public void keyPressed(KeyEvent e){
    		int eKeyCode = e.getKeyCode();
    	    switch (eKeyCode){
    	    	case KeyEvent.VK_ESCAPE:
    	    		ReportViewerPreferences.this.setVisible(false);
    	    		ReportViewerPreferences.this.dispose();
    	    		EmailServerClientUtils.exitCheck();
    	    	break;
    	    }
    	}
    }
    
    /**
     * Depth-first walk in which each component, nested containers included, gets the same handler
     * instance before its children are visited.
     */
    protected void addKeyListeners(Container container, cKeyHandler keyHandler)
    {
        Component[] aComps = container.getComponents();
        int nComps = aComps.length;
        for (int iComp = 0; iComp < nComps; iComp++)
        {
            aComps[iComp].addKeyListener(keyHandler);
            if (aComps[iComp] instanceof Container)
            {
                addKeyListeners((Container)aComps[iComp], keyHandler);
          }
        }
      }
    
    private boolean doOK(){
    	// The tabber decides whether the entered settings are acceptable; false keeps the dialog
    	// showing.
    	boolean dismiss = tabber.doOK();
    	if (dismiss){
    		setVisible(false);
    		dispose();
    		// Font preferences are reapplied only after a successful OK.
    		rv.processFontPreferences();
    	}
    	return dismiss;
    }
     
     /**
      * Standalone launch over a fresh empty frame, with no viewer attached.
      */
     public static void main(String[] args){
    	 ReportViewerPreferences p = new ReportViewerPreferences(new JFrame(),null);
    	 p.show();
     }
}
