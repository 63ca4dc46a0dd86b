/*
 * Lets the user send a WAP preview of an ASP broadcast to one or more mobile numbers. Each
 * constructor stores the server and broadcast, works out the content file (a temporary copy of the
 * broadcast's text part, or a file passed in), builds the form in initComponents, centres itself
 * on the caller and calls show(). When OK is pressed, actionPerformed checks the URL and numbers,
 * writes the URL into the broadcast, and sends one preview per number, either through the server
 * or through the content editor, depending on whether a file is held. Every close path ends in the
 * overridden dispose.
 */
package com.ralnoro.email.client.asp;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditor;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.common.ComponentCleaner;
import com.ralnoro.visuals.common.SmartComboBox;
import com.ralnoro.visuals.common.Utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class WapPreviewDialog extends ClientDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;

	Properties m_props = EmailServerClientUtils.getProperties();

    private JLabel previewAddressLabel = null;
    private SmartComboBox previewAddressEntry = null;
    
    private JLabel urlLabel = null;
    private JTextField wapUrl = null;
    
    private JButton okButton = null;
    private JButton cancelButton = null;
    private JPanel buttonPanel = null;

    /**
     * Holds the caller only until each constructor reassigns it to this dialog, so the error boxes
     * and previews opened from actionPerformed are owned by this dialog.
     */
    Component parent = null;
    
    BulkEmailServer m_server = null;
    
    BulkEmailBroadcast m_broadcast = null;
    /**
     * Content file used by the OK path. It stays null if the temporary copy fails, and the OK path
     * then sends previews through the server instead.
     */
    private File m_file = null;
    
    public WapPreviewDialog(JFrame parent, BulkEmailServer server, BulkEmailBroadcast broadcast, String url)
    {
    	super(parent, true);
        this.parent = parent;
        m_broadcast = broadcast;
        m_server = server;
        try
		{
			// A failure here is only printed, so the dialog still opens with m_file left null.
			BulkEmailServerRemoteStream remoteStream = m_server.getServerStream(m_broadcast.getTextPart());
			m_file = BulkEmailUtils.createTemporaryFile(remoteStream);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
        initComponents();
        getRootPane().setDefaultButton(okButton);
        setResizable(false);
        addKeyListeners(this, new cKeyHandler());
        this.pack();

        // This runs after the layout is built. The centring below uses the constructor's parent
        // parameter, which shadows this field, so it still centres on the caller.
        this.parent = this;
        
        Point start = parent.getLocation();
        Dimension  screenSize = parent.getSize();

        Dimension size = getSize();
        // Centres the packed dialog on the caller, for example parent at (100,50) sized 800x600
        // and dialog 400x200 gives (100+400-200, 50+300-100) = (300,250).
        setLocation (start.x+(screenSize.width / 2) - (size.width / 2), start.y+(screenSize.height / 2) - (size.height / 2));
        
        if (url != null)
        {
        	wapUrl.setText(url);
        }
        show();
    }

    /**
     * Uses the given file directly instead of copying the broadcast's text part from the server.
     */
    public WapPreviewDialog(JFrame parent, BulkEmailServer server, BulkEmailBroadcast broadcast, String url, File file)
    {
    	super(parent, true);
        m_file = file;
        this.parent = parent;
        m_broadcast = broadcast;
        m_server = server;
        initComponents();
        getRootPane().setDefaultButton(okButton);
        setResizable(false);
        addKeyListeners(this, new cKeyHandler());
        this.pack();
        
        this.parent = this;
        
        Point start = parent.getLocation();
        Dimension  screenSize = parent.getSize();

        Dimension size = getSize();
        setLocation (start.x+(screenSize.width / 2) - (size.width / 2), start.y+(screenSize.height / 2) - (size.height / 2));
        
        if (url != null)
        {
        	wapUrl.setText(url);
        }
        show();

    }

     /**
      * Same steps as the first constructor, but owned by a Dialog.
      */
     public WapPreviewDialog(Dialog parent, BulkEmailServer server, BulkEmailBroadcast broadcast, String url)
     {
        super(parent,true);
        this.parent = parent;
        
        m_broadcast = broadcast;
        m_server = server;
        try
		{
			BulkEmailServerRemoteStream remoteStream = m_server.getServerStream(m_broadcast.getTextPart());
			m_file = BulkEmailUtils.createTemporaryFile(remoteStream);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
        initComponents();
        getRootPane().setDefaultButton(okButton);
        setResizable(false);
        addKeyListeners(this, new cKeyHandler());
        this.pack();
        
        this.parent = this;
        
        Point start = parent.getLocation();
        Dimension  screenSize = parent.getSize();

        Dimension size = getSize();
        setLocation (start.x+(screenSize.width / 2) - (size.width / 2), start.y+(screenSize.height / 2) - (size.height / 2));
        
        if (url != null)
        {
        	wapUrl.setText(url);
        }
        show();
    }

     private void initComponents()
     {
       GridBagConstraints gbc = new GridBagConstraints();
	
       this.setTitle(m_props.getProperty("WAPBroadcastPreview.txt"));
       // Closing from the title bar goes through the overridden dispose, so the components are
       // cleaned the same way as with the buttons.
       this.addWindowListener(new WindowAdapter()
	   {
		    public void windowClosing(final WindowEvent event)
		    {
		        dispose();
		    }
	   });
	  
	  // Create all components
       urlLabel = new JLabel(m_props.getProperty("WAPUrlColon.txt"));
       wapUrl = new javax.swing.JTextField();
       
       previewAddressLabel = new JLabel(m_props.getProperty("MobileNumberColon.txt"));
       
    // Create the mobile number entry for WAP broadcasts
       if (m_broadcast.getType() == BulkEmailConstants.ASP)
       {
    	   // The entry is built only for ASP broadcasts and is prefilled from the preference saved
    	   // under ce.previewdlg.previewAspAddress, or empty if there is none.
    	   previewAddressEntry = new SmartComboBox("sem_preview_asp_addr", -1);
       	previewAddressEntry.setText(ContentEditor.m_prefs.get("ce.previewdlg.previewAspAddress", ""));
       }

		Dimension previewSize = previewAddressEntry.getPreferredSize();
		// Fixes the entry at 285 pixels wide and keeps its natural height.
		previewAddressEntry.setPreferredSize(new Dimension(285, previewSize.height));
		
		okButton = new JButton(EmailServerClientUtils.okString());
        cancelButton = new JButton(EmailServerClientUtils.cancelString());
        buttonPanel = new JPanel();
       
        Dimension ok_dim = okButton.getPreferredSize();
        Dimension cancel_dim = cancelButton.getPreferredSize();

        // Gives both buttons the wider of the two preferred sizes, so they line up at the same
        // width.
        if(ok_dim.getWidth() > cancel_dim.getWidth())
        {
          cancelButton.setPreferredSize(ok_dim);
        }
        else
        {
          okButton.setPreferredSize(cancel_dim);
        }
	  
	  buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
	  buttonPanel.add(okButton);
	  buttonPanel.add(cancelButton);
	      
      
	    getAccessibleContext().setAccessibleDescription(m_props.getProperty("PreviewTitle.txt"));
	
	    // these will always be used in our panel
	    getContentPane().setLayout(new GridBagLayout());
	    gbc.fill = GridBagConstraints.NONE;
	    gbc.gridwidth = 1;
	    gbc.gridheight = 1;
	    gbc.insets = new Insets(5, 5, 5, 5);
	    gbc.gridx = 0;
	    gbc.gridy = 0;
	    getContentPane().add(previewAddressLabel, gbc);

	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.gridwidth = 1;
	    gbc.gridheight = 1;
	    gbc.insets = new Insets(5, 5, 5, 5);
	    gbc.gridx = 1;
	    gbc.gridy = 0;
	    getContentPane().add(previewAddressEntry, gbc);

	    
	    gbc.fill = GridBagConstraints.NONE;
	    // The anchor is never reset, so the URL field and button panel added later with this same
	    // gbc are also anchored north-west.
	    gbc.anchor = GridBagConstraints.NORTHWEST;
	    gbc.gridwidth = 1;
	    gbc.gridheight = 1;
	    gbc.insets = new Insets(5, 5, 5, 5);
	    gbc.gridx = 0;
	    gbc.gridy = 1;
	    getContentPane().add(urlLabel, gbc);

	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.gridwidth = 1;
	    gbc.gridheight = 1;
	    gbc.insets = new Insets(0, 5, 5, 5);
	    gbc.gridx = 1;
	    gbc.gridy = 1;
	    getContentPane().add(wapUrl, gbc);

	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.gridwidth = 2;
	    gbc.gridheight = 1;
	    gbc.insets = new Insets(5, 5, 5, 5);
	    gbc.gridx = 0;
	    gbc.gridy = 3;
	    // The button panel spans both columns, below the address and URL rows.
	    getContentPane().add(buttonPanel, gbc);

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		
		
      } // end initComponents()

    public void actionPerformed(ActionEvent e)
    {
      if (e.getSource() == okButton)
	  {
    	  // The URL is checked before the numbers, so with both fields empty only the missing URL
    	  // message is shown.
    	  if (wapUrl.getText() == null || wapUrl.getText().trim().length() == 0)
    	  {
    	        JOptionPane.showMessageDialog(parent, m_props.getProperty("NoWappy.txt"),
    	        		Utils.errorString(),
    	                JOptionPane.ERROR_MESSAGE);
    	        return;
    	    }

    	  if (previewAddressEntry.getText() == null || previewAddressEntry.getText().trim().length() == 0)
    	  {
    	        JOptionPane.showMessageDialog(parent, m_props.getProperty("MobileNumberEmpty.txt"),
    	                Utils.errorString(),
    	                JOptionPane.ERROR_MESSAGE);
    	        return;
    	    }

    	  
        BulkEmailBroadcast wbroadcast = m_broadcast;
        
    	// The trimmed URL is written into the shared broadcast object before the numbers are
    	// checked, so it stays set even if validation then fails.
    	AspBroadcast aspBroadcast = (AspBroadcast)wbroadcast;      	  
    	aspBroadcast.setWapUrl(wapUrl.getText().trim());

    	String addressList = previewAddressEntry.getText();
    	String separator = ",";
    	// Comma is the separator if any comma is present, otherwise semicolon. For example
    	// "0711;0722" splits into two entries and "0711" gives one. Entries are not trimmed, so
    	// "0711, 0722" yields " 0722", which isNumeric rejects.
    	if (addressList.indexOf(",") == -1)
    		separator = ";";
    	String[] paddr = addressList.split(separator);
    	
		String badNumbers = "";
		
		// Check numbers
		for (int i = 0; i < paddr.length; i++)
		{
	    	// Every entry is checked before anything is sent, and the rejected ones are joined
	    	// with commas, for example "12a,34,x9" reports "12a,x9".
	    	String number = paddr[i];
	    	if (isNumeric(number) == false)
	    	{
	    		if (badNumbers.length() > 0)
	    			badNumbers += ",";
	    		
	    		badNumbers += number;
	    	}
		}

		// Any bad number stops the send and leaves the dialog open so the list can be corrected.
		if (badNumbers.length() > 0)
		{
	        JOptionPane.showMessageDialog(parent, EmailServerClientUtils.formatMessage("BadMobileNumber.txt", badNumbers),
	                Utils.errorString(),
	                JOptionPane.ERROR_MESSAGE);
	        return;
		}
    	
    	try 
    	{
			// One preview goes out per number, in list order, and a fresh XML stream is built each
			// time.
			for (int i = 0; i < paddr.length; i++)
			{
		    	String number = paddr[i];
		    	if (m_file == null)
		    	{
		    		// No content file: the preview XML is wrapped in a remote stream and the
		    		// server sends the preview.
		    		InputStream previewStream = BulkEmailUtils.getPreviewXMLStream(aspBroadcast, 1);
		    		BulkEmailServerRemoteStreamImpl remoteStream = new BulkEmailServerRemoteStreamImpl(previewStream);
		    		m_server.previewEmailBroadcast(m_broadcast, number, remoteStream);
		    	}
		    	else
		    	{
		    		InputStream is = BulkEmailUtils.getPreviewXMLStream(aspBroadcast, 1);
		    		// With a content file, the XML is read into a string and handed to the content
		    		// editor preview along with the file and the number.
		    		String xml = BulkEmailUtils.getStreamString(is);

		    		ContentEditorActions.previewContent(parent, m_server, aspBroadcast, null, m_file, null, null, xml, number);
		    	}
			}
		} catch (Exception ex)
		{
			// The first failure ends the loop, so later numbers are skipped, and the dialog still
			// closes below.
			EmailServerClientUtils.postExceptionDialog(this,ex);
		}

        setVisible(false);
        dispose();

	  } // end if okButton was pushed
      else if (e.getSource() == cancelButton)
	  {
        setVisible(false);
        dispose();
	  } // end if cancelButton was pushed
    } // end actionPerformed()
    
    /**
     * Checks if String is numeric
     *
     * @param value  String value to check
     *
     * @return True if specified String is numeric false otherwise
     */
    public static boolean isNumeric(String value)  
    {
        try  
        {
            // Accepts anything Long.parseLong parses, including a leading '+' or '-'. It returns
            // false for null, empty, spaced or non-digit text, and for values outside the long
            // range, such as a 20-digit number.
            Long.parseLong(value);  
        }
        catch(NumberFormatException nfe)  
        {
            return(false);
        }

        return(true);
    } // end isNumeric()    
    
    /**
     * Instance of KeyAdapter to listen for certain keys.
     */
    protected class cKeyHandler extends KeyAdapter
    {
        /**
         * @see KeyAdapter#keyPressed(KeyEvent)
         */
        public void keyPressed(KeyEvent e)
        {
            int eKeyCode = e.getKeyCode();
            switch (eKeyCode)
            {
                case KeyEvent.VK_ESCAPE:
                    // Escape only disposes, which runs the component cleanup, and the key is
                    // ignored by anything else here.
                    dispose();
                    break;
                default:
                    // do nothing is the default
                    break;
            } // end switch of the key code
        } // end keyPressed()
    } // end cKeyHandler class

    /**
     * Recursively adds the KeyListener for the specified Container
     *
     * @param container  The current Container to add listeners to.
     * @param keyHandler The KeyListener to add to this Container's child Components.
     */
    protected void addKeyListeners(Container container, cKeyHandler keyHandler)
    {
        // Called after initComponents, so it reaches every component built there. Components added
        // afterwards would not get the Escape handler.
        Component[] aComps = container.getComponents();
        int nComps = aComps.length;

        for (int iComp = 0; iComp < nComps; iComp++)
        {
            aComps[iComp].addKeyListener(keyHandler);
            if (aComps[iComp] instanceof Container)
            {
                addKeyListeners((Container) aComps[iComp], keyHandler);
            }
        } // end for each child component
    } // end addKeyListeners()

   /**
    * We override this so we can clean out the components.
    */
   public void dispose()
   {
       // Cleans the components before the window itself is released. The title bar, Escape, OK and
       // Cancel all come through here.
       ComponentCleaner.cleanComponent(this);
       super.dispose();
   } // end dispose()
    
}
