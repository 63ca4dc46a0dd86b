package com.ralnoro.email.client.config.throttling;

import com.ralnoro.email.client.EmailServerClientUtils;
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

/**
 * Dialog for the throttled domain settings
 *
 */
public class ThrottlingDialog extends ClientDialog implements Serializable, ActionListener
{

	private static final long serialVersionUID = 1L;
	private BulkEmailServer m_server = null;
	private JFrame m_parent;
	
	/**
	 * Buttons to get out of the window
	 */
	private JButton okBtn = null;
	private JButton cancelBtn = null;


	Properties m_props;

	private DomainPanel m_dom_panel = null;

	/**
	 * ClientDialog
	 * @param frame
	 * @param server
	 */
	public ThrottlingDialog(JFrame frame,BulkEmailServer server)
	{
		super(frame);
		m_props = EmailServerClientUtils.getProperties();

		m_parent = frame;
		// Modal, so the caller is blocked until OK, Cancel or Escape closes the dialog.
		setModal(true);
		setResizable(false);
		m_server = server;
		try
		{
			// A failure here is only printed, and the dialog may be left partly built.
			initWindow();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}

	/**
	 * Create the main window and all its components
	 * @throws Exception 
	 */
	private void initWindow() throws Exception
	{
		EmailServerClientUtils.setLookAndFeel(this);
		JPanel buttonPanel = new JPanel();
		
		okBtn = new JButton(EmailServerClientUtils.okString());
		cancelBtn = new JButton(EmailServerClientUtils.cancelString());

		// To make all the buttons the same length use the maximum
		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();
		
		// Both buttons get the wider of the two preferred sizes, so they show at equal width.
		Dimension max_dim = cancel_dim;
		if (ok_dim.getWidth()>max_dim.getWidth())
			max_dim = ok_dim;
		cancelBtn.setPreferredSize(max_dim);
		okBtn.setPreferredSize(max_dim);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);
		
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);

		Container contentPane = getContentPane();
		// The panel fetches the throttled domains from the server while it is being built.
		m_dom_panel = new DomainPanel(m_server);
		
		contentPane.add(m_dom_panel, BorderLayout.CENTER);

		
		
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		setWindowTitle();
		
		setSize(480,430);

		// Centre on the parent window 
		setLocationRelativeTo(m_parent);
		

		
		// This must follow all the add calls: only components present now get the Escape handler,
		// searched recursively.
		addKeyListeners(this, new cKeyHandler());
		
		// Enter anywhere triggers OK.
		getRootPane().setDefaultButton(okBtn);
		
		addWindowListener(new WindowAdapter(){
	        public void windowClosing(WindowEvent e) {
	        }});

	} // initWindow

	private void setWindowTitle()
	{
		try
		{
			setTitle(m_props.getProperty("ThrottledWindowTit.txt"));
		}
		catch (Exception e)
		{
			// Do nothing
		}
	}
	
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        if ( source == okBtn )
          {
            // On failure the dialog stays open so the user can retry or cancel. With no server,
            // false is returned without any message.
            if (doOK()) // Close only if the settings were saved
            {
            	setVisible(false);
            	dispose();
            }
          }
          else if ( source == cancelBtn )
          {
        	  setVisible(false);
        	  dispose();          
          }      
    }
    
    /** Local KeyHandler class for handling keypresses when the indicator is in focus */
    protected class cKeyHandler extends KeyAdapter
    {
    public void keyPressed(KeyEvent e)
    {
      int eKeyCode = e.getKeyCode();
      switch(eKeyCode)
      {
      	
      	// Escape acts like Cancel: the dialog closes and nothing is sent to the server.
      	case java.awt.event.KeyEvent.VK_ESCAPE: 
      		setVisible(false);
      		dispose();
      		return;
      	default:
      		return;
      }
    }

    } // protected class cKeyHandler extends KeyAdapter

    /**
     * Walks the component tree depth-first, so nested panels and the table also get the handler.
     */
    protected void addKeyListeners(Container container,
    		cKeyHandler keyHandler)
    {
    	// Add a key listener to each of the components in this container that has one
    	Component[] aComps = container.getComponents();
    	int nComps = aComps.length;
    	for (int iComp = 0; iComp < nComps; iComp++) {
    		aComps[iComp].addKeyListener(keyHandler);
    		if (aComps[iComp] instanceof Container)
    		{
    			addKeyListeners((Container)aComps[iComp], keyHandler);
    		} // if (aComps[iComp] instanceof Container)
    	} // for (int iComp = 0; iComp < nComps; iComp++)
    } // protected void addKeyListeners(Container container...

    /**
	 * @return true if the domain settings were saved
	 */
	private boolean doOK()
	{
		try
		{
			// A server exception is shown in a dialog and reported as not saved, which keeps the
			// window open.
			return m_dom_panel.doOK();
		}
		catch(Exception e)
		{
			EmailServerClientUtils.postExceptionDialog(this,e);
			return false;
		}
	}
	


	public void dispose()
	{
		super.dispose();
	}
	
}
