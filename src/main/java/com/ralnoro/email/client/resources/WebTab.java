/*
 * Shows a resource file's web URL read-only, with a Test button and a checkbox for the file's
 * "WebEnabled" property. The constructor takes labels from the client properties, builds four
 * GridBagLayout rows, and sets the checkbox from the file's saved property. doOK writes a changed
 * checkbox value to the server, then stores the server's fresh copy in the shared
 * RemoteFileProperties holder. init and the Test button read the file from that holder, so both
 * see the last saved state, not unsaved checkbox clicks.
 */
package com.ralnoro.email.client.resources;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.RemoteFile;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class WebTab extends JPanel implements ActionListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Starts as the file passed in; doOK replaces it with the copy returned by the server.
     */
    private RemoteFile m_file;

    private JPanel m_panel;

    private JLabel m_webLabel;

    private JLabel m_webURL;

    private JTextField m_webURLValue;

    private JCheckBox m_webAvailable;

    private JButton m_test1;

    private JSeparator m_separator;

    /**
     * Last saved WebEnabled value; doOK compares it with the checkbox so the server is contacted
     * only when the user changed it.
     */
    private boolean m_webEnabled;

    private Properties m_props;

    private BulkEmailServer m_server;

    /**
     * Holder shared with the rest of the editing dialog; doOK updates it and the Test button and
     * init read from it.
     */
    private RemoteFileProperties m_rmf = null;

    /**
     * @param server
     * @param rf
     * @param rmf
     */
    public WebTab(BulkEmailServer server, RemoteFile rf, 
    		RemoteFileProperties rmf)
    {
        super();
        m_server = server;
        m_rmf = rmf;
        m_file = rf;
        // The tab itself is the container, so every component below is added directly to this
        // panel.
        m_panel = this;
        m_props = com.ralnoro.email.client.EmailServerClientUtils.getProperties();

        populate();
    }

    private void populate() 
    {
    	// heavy is a column weight: in the URL row the field has weightx 15 against 0.1 for the
    	// label and 1.0 for the button, so it gets about 15/16.1 ≈ 93% of any extra width.
    	int borderSize = 25;
    	int heavy = 15;
        // do layout
        GridBagConstraints c = new GridBagConstraints();
        m_panel.setLayout(new GridBagLayout());

        m_webLabel = new JLabel(m_props.getProperty("ResWebPath.txt"));
        m_webURL = new JLabel(m_props.getProperty("URL.txt"));
        m_webURLValue = new JTextField(m_file.getResourceUrl(m_server));
        m_test1 = new JButton(m_props.getProperty("Test.txt"));
        m_test1.addActionListener(this);
        m_separator = new JSeparator();
        
        // Moves the caret to the start so a long URL shows its beginning, not its end.
        m_webURLValue.setCaretPosition(0);
        m_webAvailable = new JCheckBox(m_props.getProperty("WebAvailable2.txt"));
        int row = 0;

        c.weightx = heavy;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(borderSize, borderSize, 5, borderSize);
        m_panel.add(m_webLabel, c);

        row++;
        
        c.weightx = .1;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5, borderSize, 5, 0);
        m_panel.add(m_webURL, c);
         
        c.weightx = heavy;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 10, 5, 5);
        m_panel.add(m_webURLValue, c);
         
        c.weightx = 1.0;
        c.gridx = 2;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.EAST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        // Right inset is borderSize - 5 = 20, lining the button up roughly with the 25-pixel
        // margin of the other rows.
        c.insets = new Insets(5, 5, 5, borderSize - 5);
        m_panel.add(m_test1, c);
        
        row++;
        
        c.weightx = heavy;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(5, borderSize, 5, borderSize);
        m_panel.add(m_separator, c);
        
        row++;

         c.weightx = heavy;
         c.gridx = 0;
         c.gridy = row;
         c.gridwidth = 3;
         c.gridheight = 1;
         c.anchor = GridBagConstraints.WEST;
         c.weighty = 1.0;
         c.fill = GridBagConstraints.HORIZONTAL;
         // The 150-pixel bottom inset keeps the checkbox near the top and leaves empty space below
         // it.
         c.insets = new Insets(5, borderSize, 150, borderSize);
         m_panel.add(m_webAvailable, c);

         m_webURLValue.setEditable(false);

        // A missing property defaults to "false"; any value other than "true", ignoring case,
        // leaves the box unchecked.
        if (Boolean.valueOf(m_file.getProperties().getProperty("WebEnabled", "false")).booleanValue())
        {
            m_webEnabled = true;
            m_webAvailable.setSelected(true);
        }
        else
        {
            m_webEnabled = false;
            m_webAvailable.setSelected(false);
        }
    }

    /**
     * This method is called when the OK button of the dialog is pressed, and allows this tab a 
     * chance to do any closing activities. If this method returns false, the calling dialog should not
     * close.
     * @return Returns true if the Editing dialog should be closed.
     */
    public boolean doOK() {
    	try {
    		// Skips all remote calls when the checkbox still matches the saved state.
    		if (m_webEnabled != m_webAvailable.isSelected()) 
    		{
    			// refetch the RemoteFile from the server before updating its properties
    			m_file = m_rmf.getRemoteFile();
    			// Looks the file up again by its resource path, so the properties written are the
    			// server's current ones.
    			m_file = m_server.getResourceFile(m_file.getResourcePath());
    			m_file.getProperties().setProperty("WebEnabled", Boolean.toString(m_webAvailable.isSelected()));
    			m_server.setResourceProperties(m_file,
    					m_file.getProperties());
    			// Updated only after the save succeeds, so a later OK with no further change does
    			// nothing.
    			m_webEnabled = m_webAvailable.isSelected();
    			// Copy the saved file back to the root, which the Test button reads
    			m_rmf.setRemoteFile(m_file);
    		}
    	} catch (Exception e) {
    		// On any failure the dialog stays open and m_webEnabled keeps its old value, so
    		// pressing OK again retries the save.
    		EmailServerClientUtils.postExceptionDialog(this, e);
    		return false;
    	}
    	
		// Reached only when no exception occurred, so the dialog may close.
		return true;
    }
    
    protected void init() {
        // Reloads the URL from the holder's current file, which may differ from the one passed to
        // the constructor.
        m_webURLValue.setText(m_rmf.getRemoteFile().getResourceUrl(m_server));
    }
    
    
    public void actionPerformed(ActionEvent e)
    {
        // The check uses the saved property in the holder, not the checkbox, so ticking the box
        // without pressing OK still gets the not-web-enabled error.
        try
        {
            // only web-enabled resources can be tested
            if (!Boolean.valueOf(m_rmf.getRemoteFile().getProperties().getProperty("WebEnabled", "false")).booleanValue())
            {
                String msg = m_props.getProperty("NotWebEnabledTest2.txt");
                JOptionPane.showMessageDialog(this, msg, 
                		com.ralnoro.email.client.EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
                return;
            }

            // test the ability to open the resource
            String url = m_rmf.getRemoteFile().getResourceUrl(m_server);
            ContentEditorActions.openInBrowser(url);

            // iconify all of the windows if shift was held
            if ((e.getModifiers() & ActionEvent.SHIFT_MASK) > 0)
            {
                // hide this window
                Dialog d = EmailServerClientUtils.getParentDialog(this);
                // getParentDialog can return null when the tab is not inside a dialog; then only
                // the frames are minimized.
                if (d != null) d.toBack();

                // minimize all frames
                Frame frames[] = JFrame.getFrames();
                // Iconifies every Frame the application has created, so the browser window is left
                // in front.
                for (int i = 0; i < frames.length; i++)
                {
                    frames[i].setExtendedState(Frame.ICONIFIED);
                }
            }
        }
        catch (Exception ex)
        {
        	// Errors from the server or from opening the browser are shown to the user, and the
        	// panel stays usable.
        	EmailServerClientUtils.postExceptionDialog(this, ex);
        }
    }
}
