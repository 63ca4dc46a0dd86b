/*
 * Shows a modal dialog where the user picks the data source and table that responses are read
 * from, using a CredentialsPrompter panel. The panel is pre-filled from the server's response
 * provider, or from the passed provider if that lookup throws. Pressing OK asks the server to test
 * the provider and read the table's columns. The dialog closes with a positive result only if both
 * calls succeed. Callers call post(), which blocks until the dialog closes, and then read
 * getTable() and getProvider() from the panel.
 */
package com.ralnoro.email.client.monitor.jdbc;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal dialog requesting data source info for a response table.
 * 
 */
public class ResponseTableDialog extends ClientDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * Stays false unless doOK passes both server checks, so Cancel, Escape and closing the window
	 * all make post() return false.
	 */
	private boolean execute = false; // The modal dialog return value
    private javax.swing.JFrame m_parent;
    private JButton okBtn = null;
    private JButton cancelBtn = null;
    private JPanel topPanel = new JPanel();    
    private JLabel topLine  = null;
    private BulkEmailServer  m_server  = null;
    Properties   m_props   = EmailServerClientUtils.getProperties();
    private CredentialsPrompter m_src_panel = null;


    public ResponseTableDialog(JFrame parent, 
                               String name,
                               BulkEmailServer server,
                               BulkEmailDataProvider p, 
                               String table)
    {

        super(parent);
        m_parent = parent;
        m_server = server;
        // The server is handed to the panel, whose getProvider() and getTable() supply the values
        // that doOK verifies and the getters return.
        m_src_panel = new CredentialsPrompter(server);  
        			
        // Starting from the passed provider means it is still used when the server lookup below
        // throws.
        BulkEmailDataProvider provider = p;
        try 
        {
            // On success, the server's current response provider replaces the passed one
            // completely.
            provider = server.getResponseProvider();
        } catch (Exception e) 
        {
            e.printStackTrace();
        }
        m_src_panel.updateValues(provider, table);
        setResizable(false);
        setModal(true);        
        initWindow();
    }

    private void initWindow()
    {    	
        EmailServerClientUtils.setLookAndFeel(this);
        JPanel buttonPanel = new JPanel();
        okBtn = new JButton(m_props.getProperty("CredentialOK.txt"));
        cancelBtn = new JButton(m_props.getProperty("CredentialCancel.txt"));
        topLine = new JLabel(m_props.getProperty("ResponseCredentials.txt"));

        // initialize the top panel
        GridBagConstraints c = new GridBagConstraints();
        topPanel.setLayout(new GridBagLayout());
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = c.WEST;
        c.weighty = 1.0;
        c.fill = c.HORIZONTAL;
        c.insets = new Insets(10,40,5,0);
        topPanel.add(topLine, c);

        // make the ok and cancel buttons equal widths
        Dimension ok_dim  = okBtn.getPreferredSize();
        Dimension cancel_dim = cancelBtn.getPreferredSize();
        // Whichever button is wider gives its size to the other: an OK of 60 px and a Cancel of 80
        // px both end up 80 px wide, and a tie takes the else branch.
        if (ok_dim.getWidth() > cancel_dim.getWidth())
            cancelBtn.setPreferredSize(ok_dim);
        else
            okBtn.setPreferredSize(cancel_dim);

        // Set the layout manager
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okBtn);
        buttonPanel.add(cancelBtn);
        okBtn.addActionListener(this);
        cancelBtn.addActionListener(this);
        Container contentPane=getContentPane();
        contentPane.add(topPanel, BorderLayout.NORTH);
        contentPane.add(m_src_panel, BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);        

        setWindowTitle();
        setSize(500,250);
        setLocationRelativeTo(m_parent);
        // Must run after every component is added, because it walks only the components present
        // now, so anything added later gets no Escape handling.
        addKeyListeners(this, new cKeyHandler());
        // Pressing Enter anywhere in the dialog fires OK.
        getRootPane().setDefaultButton(okBtn);
    } /* initWindow() */


    private void setWindowTitle()
    {
        try
        {
            // An exception from the lookup or from setTitle is swallowed so that the dialog still
            // opens, just without this title.
            setTitle(m_props.getProperty("RespCred.txt"));
        } catch (Exception whoops_no_title) { }
    }

    /*
     * Handle the button actions.
     */
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        if (source == okBtn)
        {
            doOK();
        } else if ( source == cancelBtn)
        {
            setVisible(false);
            dispose();
        }
    } /* actionPerformed() */

    // Escape to cancel response table dialog
    protected class cKeyHandler
        extends KeyAdapter
    {
        public void keyPressed(KeyEvent e)
        {
            int eKeyCode = e.getKeyCode();
            switch(eKeyCode)
            {
                // Escape behaves like Cancel and leaves execute false.
                case KeyEvent.VK_ESCAPE:
                    setVisible(false);
                    dispose();
                    break;
            }
        }
    }

    // Recursively add the key listener to every component
    protected void addKeyListeners(Container container, cKeyHandler keyHandler)
    {
        Component[] aComps = container.getComponents();
        int nComps = aComps.length;
        for (int iComp = 0; iComp < nComps; iComp++)
        {
            aComps[iComp].addKeyListener(keyHandler);
            // Descending into containers reaches the fields nested inside the credentials panel,
            // not just the top-level panels.
            if (aComps[iComp] instanceof Container)
                addKeyListeners((Container) aComps[iComp], keyHandler);
        }
    }


    private void doOK()
    {
        try
        {
            // verify
            BulkEmailDataProvider p = m_src_panel.getProvider();
            // Throws if the provider cannot be used, which lands in the outer catch and keeps the
            // dialog open.
            m_server.testProvider(p);
    	    try 
            {
                // The returned columns are discarded: the call only checks that the chosen table
                // can be read with this provider.
                m_server.getTableColumns(p, m_src_panel.getTable());
            } 
            catch (Exception re) 
            {
                EmailServerClientUtils.postExceptionDialog(this, re);
                return;
            }
        } catch (Exception exception)
        {
            EmailServerClientUtils.postExceptionDialog(this, exception);
            return;
        }
	    // Only reached when both checks passed without throwing.
	    execute = true;
        setVisible(false);
        dispose();
        return;
    } /* doOK() */

    
    public boolean post()
	{
		// Because the dialog is modal, this blocks until doOK, Cancel or Escape hides it, so
		// execute is final when it is read.
		show();
		return execute;
	}
    
    public String getTable()
    {
    	return m_src_panel.getTable();
    }
    
    public BulkEmailDataProvider getProvider()
    {
    	return m_src_panel.getProvider();
    }
}
