/*
 * Shows a modal dialog that asks for a name and a URL and stores that URL on a bulk email server
 * as a link resource in a given resource group. The constructor builds the form, wires Enter to OK
 * and Escape to close, and centers the dialog over its parent frame. post() shows the dialog and
 * returns whether OK completed. OK runs doOK(), which checks both fields and confirms the URL can
 * be opened. It then uploads the URL text itself as a file named after the entered name with
 * ".link" appended.
 */
package com.ralnoro.email.client.resources;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.common.SmartComboBox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Acts as its own listener for both buttons; actionPerformed tells them apart by event source.
 */
public class AddURLDialog extends ClientDialog
	implements ActionListener
{
	private static final long serialVersionUID = 1L;
    Properties m_props = EmailServerClientUtils.getProperties();
	private     JLabel      nameLabel = null;
	private     JTextField  nameEntry = null;
	private     JLabel      urlLabel = null;
	private     SmartComboBox urlCombo = null;
	private     JButton     okButton = null;
	private     JButton     cancelButton = null;
	private     JPanel      buttonPanel = null;
	/**
	 * Stays false unless doOK() succeeds, so Cancel, Escape and closing the window all make post()
	 * report false.
	 */
	boolean okPressed = false;
	
	private BulkEmailServer 		m_server = null;
	private ResourceGroup			m_group = null;
	
JDialog parent = null;

    /** Creates the modal dialog, centered over its parent frame. */
    public AddURLDialog(JFrame parent,  BulkEmailServer server, ResourceGroup group) {
        // Passing true makes the dialog modal, which is what lets post() block until the user
        // finishes.
        super(parent, true);

        m_server = server;
        m_group = group;
        
        initComponents();
        // Pressing Enter in any field fires the OK button.
        getRootPane().setDefaultButton(this.okButton);
        setResizable(false);
        // Must run after initComponents(), because it only reaches components that already exist.
        addKeyListeners(this, new cKeyHandler());
        // Packing first gives getSize() the real dialog size used for centering below.
        pack();

        Point start = parent.getLocation();
        Dimension screenSize = parent.getSize();
        Dimension size = getSize();
        // Example: parent at (100, 50) sized 800x600 with a 400x150 dialog gives x = 100 + 400 -
        // 200 = 300 and y = 50 + 300 - 75 = 275.
        setLocation(start.x + (screenSize.width/2) -
                (size.width/2), start.y +
                (screenSize.height/2) - (size.height/2));
       
    }


   /** This method is called from within the constructor to
    * initialize the form. */
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();

        // Set title of Frame
        setTitle(m_props.getProperty("AddUrlTit.txt"));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                // Closing from the title bar only disposes, leaving okPressed unchanged.
                dispose();
            }
        });

        urlLabel = new JLabel(m_props.getProperty("AddUrlLabel.txt"));
        urlCombo = new SmartComboBox("addurl", 25);
        urlCombo.setMaxWidth(350);
        urlCombo.setPreferredSize(new Dimension(350, urlCombo.getPreferredSize().height));

        
        nameLabel = new JLabel(m_props.getProperty("AddUrlName.txt"));
        nameEntry = new JTextField(35);
        nameEntry.setText(m_props.getProperty("AddUrlNewName.txt"));
        
        okButton = new JButton(EmailServerClientUtils.okString());
        cancelButton = new JButton(EmailServerClientUtils.cancelString());
        buttonPanel = new JPanel();

        Dimension ok_dim = okButton.getPreferredSize();
        Dimension cancel_dim = cancelButton.getPreferredSize();
        // The narrower button gets the wider one's whole preferred size, so both buttons match.
        if(ok_dim.getWidth() > cancel_dim.getWidth())
            cancelButton.setPreferredSize(ok_dim);
        else
            okButton.setPreferredSize(cancel_dim);

        buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
      
        getContentPane().setLayout(new java.awt.GridBagLayout());

        gridBagConstraints.fill = java.awt.GridBagConstraints.NONE;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        getContentPane().add(nameLabel, gridBagConstraints);

        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        getContentPane().add(nameEntry, gridBagConstraints);

        gridBagConstraints.fill = java.awt.GridBagConstraints.NONE;
        // The shared constraints object never resets anchor, so NORTHWEST also applies to the URL
        // combo and the button row.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        getContentPane().add(urlLabel, gridBagConstraints);

        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        // A zero top inset pulls the combo closer to the row above it.
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        getContentPane().add(urlCombo, gridBagConstraints);
       
        int row = 2;       
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // The button row spans both grid columns, under the labels and the fields.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = row;
        getContentPane().add(buttonPanel, gridBagConstraints);

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);    
     
       	populateCombo();
    }
    
    private void populateCombo()
    {
    	if(m_server != null)
    	{
    	}
    	
    	if(m_group != null)
    	{
    		
    	}
    	
    	// An editable combo lets the user type a URL instead of only choosing one.
    	urlCombo.setEditable(true);
    	
    }

    public boolean post()
	{
		// Because the dialog is modal, show() returns only after the dialog is hidden or disposed.
		show();
		return okPressed;
	}


	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource() == okButton)
		{
			// If doOK() fails, it has already shown the error and the dialog stays open for a
			// correction.
			okPressed = doOK();
			if(okPressed)
			{
				setVisible(false);
				this.dispose();
			}
		}
		else if(e.getSource() == cancelButton)
		{
			okPressed = false;
			setVisible(false);
			this.dispose();
		}
			
	}

    // ------------------------------------------------------------------
    // various key handlers
    // ------------------------------------------------------------------

   protected class cKeyHandler extends KeyAdapter
    {
        public void keyPressed(KeyEvent e)
        {
            int eKeyCode = e.getKeyCode();
            switch ( eKeyCode )  {
                case KeyEvent.VK_ESCAPE:
                    // Escape closes without setting okPressed, so post() then returns the value it
                    // already had.
                    dispose();
                    break;
                default:
                    break;
            }
        }
    }

    protected void addKeyListeners(Container container, cKeyHandler oKeyHandler)
    {
        Component[] aComps = container.getComponents();
        int nComps = aComps.length;
        for ( int iComp=0; iComp<nComps; iComp++ )  {
            // Key events go to the focused component, so the handler is attached to every
            // component, nested ones included, through recursion.
            aComps[iComp].addKeyListener(oKeyHandler);
            if ( aComps[iComp] instanceof Container )  {
                addKeyListeners((Container)aComps[iComp], oKeyHandler);
            }
        }
    }

    public boolean doOK()
    {
        try
        {                                  	
        	String url = urlCombo.getText();
        	String name = nameEntry.getText();
        	// Text that is empty or only whitespace counts as missing, and the thrown message is
        	// shown by the catch block below.
        	if(url == null || url.trim().length() == 0 ||
        	   name == null || name.trim().length() == 0)
        	   throw new Exception(m_props.getProperty("AddUrlMissing.txt"));

           	// A malformed URL throws here, and openStream fails when the target cannot be opened;
           	// the stream is closed unread, so this only checks that the URL can be reached.
           	URL vUrl = new URL(url);
        	InputStream istream = vUrl.openStream();
        	istream.close();
        	ByteArrayOutputStream ldata = new ByteArrayOutputStream();
        	// The uploaded content is the URL string encoded as UTF-8, not the page it points to.
        	OutputStreamWriter w = new OutputStreamWriter(ldata, "UTF-8");
        	PrintWriter out = new PrintWriter(w);
        	out.write(url);
        	// Closing the PrintWriter flushes the text into ldata before the bytes are read.
        	out.close();
        	w.close();
        	    
        	istream = new ByteArrayInputStream(ldata.toByteArray());
        	BulkEmailServerRemoteStreamImpl rstream = new BulkEmailServerRemoteStreamImpl(istream);
        	// The name is used untrimmed, so entering "Home" produces the resource file
        	// "Home.link".
        	m_server.createResourceFile(m_group, name + ".link", rstream);
           
        	// Reached only after the server call returns without an exception.
        	urlCombo.saveText();
        	
        	return true;
        }
        catch(Exception e)
        {
            // Every failure, from validation, the URL check or the server call, ends here as an
            // error dialog and returns false.
            EmailServerClientUtils.postExceptionDialog(this, e);
        	return false;
        }

    }

}
