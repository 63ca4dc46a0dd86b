/*
 * Edits the settings for connecting to the MA web application (URL, user id, password) and an MA
 * web service URL, loading them from server properties and saving them in doOK. layoutWidgets
 * builds two bordered sub-panels inside a header grid, and it adds the web service sub-panel only
 * when the server property IndependentCommonModel equals "true" in any letter case. Both Test
 * buttons go to actionPerformed: the first runs doTestButton through a ProgressDialog, and the
 * second tests the web service URL directly. The constructor must run initialize first, because
 * layoutWidgets adds the widgets it creates and populate fills the fields.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.rmi.ma.MAUtils;
import com.ralnoro.visuals.common.ProgressDialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 * This panel contains the GUI for the MA export definition configuration panel and is included as a preference tab.
 * It collects data and stores into the property strings.
 */
public class MAExportDefPanel extends JPanel implements ActionListener {
    private static final long serialVersionUID = 1L;
    private JLabel m_header;
    private JTextArea m_description;
    private JLabel m_webappurl_label = null;
    private JLabel m_userid_label = null;
    private JLabel m_pw_label = null;
    private JTextField m_webappurl = null;
    private JTextField m_userid = null;
    private JPasswordField m_pw = null;
    private JButton m_test = null;
    private JLabel m_description2;
    private JTextField m_webserviceurl = null;
    private JLabel m_webserviceurl_label = null;
    private JButton m_test2 = null;
    /**
     * Outer grid panel: header in row 0, separator in row 1, web application sub-panel in row 2
     * and, when shown, web service sub-panel in row 3.
     */
    private JPanel m_panel = new JPanel();
    private BulkEmailServer m_server = null;
    /**
     * Label text bundle, looked up by keys ending in ".txt", which supplies every caption and
     * message on this panel.
     */
    private Properties m_props;
    
    public MAExportDefPanel(BulkEmailServer server) {
        m_props = EmailServerClientUtils.getProperties();
        m_server = server;
        initialize();
        layoutWidgets();
        populate();
    }

    protected void initialize() {
        m_header = new JLabel(m_props.getProperty("MAExportHeader.txt"));
        // A word-wrapping JTextArea given the header's font and background, so a long description
        // wraps like label text instead of running off in a single line.
        m_description = new JTextArea(m_props.getProperty("MAExportDescription.txt"));
        m_description.setFont(m_header.getFont());
        m_description.setLineWrap(true);
        m_description.setWrapStyleWord(true);
        m_description.setBackground(m_header.getBackground());
        m_description2 = new JLabel(m_props.getProperty("MAExportDescription2.txt"));
	    m_webappurl_label = new JLabel(m_props.getProperty("MAWebAppUrl.txt"));
	    m_webserviceurl_label = new JLabel(m_props.getProperty("MAWebServiceURL.txt"));
	    m_userid_label =new JLabel(m_props.getProperty("MAUserid.txt"));
	    m_pw_label =new JLabel(m_props.getProperty("MAPassword.txt"));
	    // Only the two URL fields get a 35-column preferred width; the user id and password fields
	    // take their width from the grid's horizontal fill.
	    m_webappurl = new JTextField(35);
	    m_webserviceurl = new JTextField(35);
	    m_userid = new JTextField();
	    m_pw = new JPasswordField();
	    m_test = new JButton(m_props.getProperty("Test.txt"));
	    // Both buttons share this panel as their listener, and actionPerformed tells them apart by
	    // comparing object identity.
	    m_test.addActionListener(this);
	    m_test2 = new JButton(m_props.getProperty("Test.txt"));
	    m_test2.addActionListener(this);
    }

    private void populate() {
    	// Each read passes "" as the default, so a setting the server does not have shows as an
    	// empty field.
    	m_webappurl.setText(ServerProperties.getProperty(m_server, "MAWebAppURL", ""));
    	m_userid.setText(ServerProperties.getProperty(m_server, "MAUserid", ""));
    	m_pw.setText(ServerProperties.getProperty(m_server, "MAPassword", ""));
    	m_webserviceurl.setText(ServerProperties.getProperty(m_server, "MAWebServiceURL", ""));
    }
    
    protected void layoutWidgets() {
        GridBagConstraints c = new GridBagConstraints();
        m_panel.setLayout(new GridBagLayout());
        
        // Local sub-panels, each with its own grid, given titled etched borders with texts from
        // the bundle.
        JPanel m_panel1 = new JPanel();
        JPanel m_panel2 = new JPanel();
        m_panel1.setLayout(new GridBagLayout());
        m_panel2.setLayout(new GridBagLayout());

        Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        Border appBorder = BorderFactory.createTitledBorder(etched, m_props.getProperty("MAWebAppBorderTitle.txt"));
        Border serviceBorder = BorderFactory.createTitledBorder(etched, m_props.getProperty("MAWebServiceBorderTitle.txt"));
        m_panel1.setBorder(appBorder);
        m_panel2.setBorder(serviceBorder);
        
        int row = 0;
        int sideBorder = 10;
        int topBottomBorder = 5;
        int fieldSpacing = 12;
        // Remembers the outer-grid row where the sub-panels go; header and separator take rows 0
        // and 1.
        int saveMeRow = 0;
        
        // configuration description
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(15, 0, 5, 0);
        m_panel.add(m_header, c);
        
        Dimension d = m_header.getPreferredSize();
        d.setSize(500, d.getHeight() + 10);
        m_header.setPreferredSize(d);
        
        row++;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 15, 0);
        JSeparator separateMe = new JSeparator();
        separateMe.setForeground(m_panel.getForeground());
        m_panel.add(separateMe , c);

        row++;
        // saveMeRow becomes 2 here, and row keeps counting inside m_panel1, so its rows run 2 to
        // 6; GridBagLayout skips empty rows, so this starting row makes no visual difference.
        saveMeRow = row;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 10, 15, 10);
        m_panel1.add(m_description, c);
        
        row++;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(topBottomBorder, sideBorder, 0, 0);
        m_panel1.add(m_webappurl_label, c);
        
        // A weightx of 10 against the label's 1 gives the text field almost all of any extra width
        // in its row.
        c.weightx = 10.0;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(topBottomBorder, 5, 0, sideBorder);
        m_panel1.add(m_webappurl, c);
        
        row++;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(fieldSpacing, sideBorder, 0, 0);
        m_panel1.add(m_userid_label, c);
        
        c.weightx = 10.0;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(fieldSpacing, 5, 0, sideBorder);
        m_panel1.add(m_userid, c);
        
        row++;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(fieldSpacing, sideBorder, 0, 0);
        m_panel1.add(m_pw_label, c);
        
        c.weightx = 10.0;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(fieldSpacing, 5, 0, sideBorder);
        m_panel1.add(m_pw, c);

        // The test button spans both columns, centred, and with fill NONE it keeps its natural
        // width.
        row++;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.CENTER;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(fieldSpacing, sideBorder, 0, 0);
        m_panel1.add(m_test, c);
        
        // *****panel 2
        row = 0;
        // Panel 2 has its own grid, so its rows restart at 0.
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 15, 0);
        m_panel2.add(m_description2, c);

        row++;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(fieldSpacing, sideBorder, 0, 0);
        m_panel2.add(m_webserviceurl_label, c);
        
        c.weightx = 10.0;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(fieldSpacing, 5, 0, sideBorder);
        m_panel2.add(m_webserviceurl, c);
        
        row++;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.CENTER;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(fieldSpacing, sideBorder, 0, 0);
        m_panel2.add(m_test2, c);

        
        // Now add panel to main panel
        c.weightx = 1.0;
        c.gridx = 0;
        // The first sub-panel goes into the outer grid at row 2, directly below the separator.
        c.gridy = saveMeRow;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(topBottomBorder + 10, 0, 0, 0);
        m_panel.add(m_panel1, c);

        // Add panel 2 only when the IndependentCommonModel server property is true
        saveMeRow++;
        // saveMeRow is now 3. If the property lookup throws, the stack trace is printed, the web
        // service sub-panel is left out and the rest of the layout is still added.
        try {
			// The default "false" is used when the property is not set; only a value equal to
			// "true", ignoring case, shows the sub-panel.
			if (m_server.getServerProperty("IndependentCommonModel", "false").equalsIgnoreCase("true")) {
			    c.weightx = 1.0;
			    c.gridx = 0;
			    c.gridy = saveMeRow;
			    c.gridwidth = 1;
			    c.gridheight = 1;
			    c.anchor = GridBagConstraints.WEST;
			    c.weighty = 1.0;
			    c.fill = GridBagConstraints.HORIZONTAL;
			    c.insets = new Insets(topBottomBorder + 10, 0, 0, 0);
				m_panel.add(m_panel2, c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        
        this.add(m_panel);
    }

    public void actionPerformed(ActionEvent e)
    {    
        Object source = e.getSource();
    
        if (source == m_test)
        {
        	try
            {
                String msg = m_props.getProperty("CITestProgressMessage.txt");
                String tit = m_props.getProperty("CITestProgressTitle.txt");
        		// The progress dialog is owned by the dialog that contains this panel, and a delay
        		// of 0 lets its cancel dialog appear at once.
        		ProgressDialog m_OpRequestUI = new ProgressDialog(
                        EmailServerClientUtils.getParentDialog(this), msg);
                m_OpRequestUI.setTitle(tit);
        		m_OpRequestUI.setDelayBeforeProgressCancelDialog(0);
        		
                Object [] plist = new Object[1];
                plist[0] = m_OpRequestUI;
                // The method to run is named only by a string, so the compiler cannot catch a
                // rename of doTestButton or a change to its single ProgressDialog parameter.
                m_OpRequestUI.exec(this, "doTestButton", plist);
            }
            catch (Exception ex)
            {
            	EmailServerClientUtils.postExceptionDialog(this, ex);
            }
        } else if (source == m_test2) {
        	try {
        	    // Tests the trimmed web service URL with empty strings for the other two
        	    // arguments; success is shown only when the call returns without throwing.
        	    MAUtils.testModelService(m_server, m_webserviceurl.getText().trim(), "", "");
    			JOptionPane.showMessageDialog(this,  m_props.getProperty("MAExportTestSuccessful.txt"),
    					m_props.getProperty("MATestSuccessful.txt"), JOptionPane.INFORMATION_MESSAGE);
    		} catch (Exception ex) {
    			EmailServerClientUtils.postExceptionDialog(this, ex);
    		}
        }
    }    

    /**
     * Both URL fields, user id and password are written into the freshly fetched full property
     * set, so other server keys are kept; only the web service URL is trimmed.
     */
    public boolean doOK() {
    	try {
			Properties server_props = m_server.getServerProperties();
			server_props.setProperty("MAWebAppURL", m_webappurl.getText());
			server_props.setProperty("MAUserid", m_userid.getText());
			// JPasswordField gives its text as a char array, so it is turned into a String for the
			// property.
			server_props.setProperty("MAPassword", new String(m_pw.getPassword()));
			server_props.setProperty("MAWebServiceURL", m_webserviceurl.getText().trim());
			ServerProperties.setProperties(m_server, server_props);
		} catch (Exception e2) {
			EmailServerClientUtils.postExceptionDialog(this, e2);
			return false;
		}
		return true;
	}
    
    /**
     * No field is checked, so the result is always true.
     */
    public boolean validateData() {
        /**
         * Return true if all data is valid.
         */
        return true;
    }
    
    
    /**
     * Runs two checks at most: testMAConnection, then, when IndependentCommonModel is "false", a
     * model URL lookup through the web application. The progress dialog is disposed on both the
     * normal and the exception path before any message dialog opens.
     */
    public void doTestButton(ProgressDialog pdlg)
    {
        try
        {
        	String pw = new String(m_pw.getPassword());
        	pdlg.setMessage(m_props.getProperty("MATest1.txt"));
            boolean ok = MAUtils.testMAConnection(m_webappurl.getText(), 
                                              m_userid.getText(), pw);

            // This test is the reverse of the one in layoutWidgets, so a value such as "yes"
            // neither shows the web service sub-panel nor runs this lookup.
            if (m_server.getServerProperty("IndependentCommonModel", "false").equalsIgnoreCase("false")) {
            	// Look up the model URL through the web application
	        	pdlg.setMessage(m_props.getProperty("MATest2.txt"));
            	// The returned URL is not used; only an exception thrown from this call affects
            	// the outcome.
            	MAUtils.getModelURL(m_webappurl.getText(), m_userid.getText(), pw);
            }
        	pdlg.dispose();
        	// When testMAConnection returns false without throwing, the progress dialog closes and
        	// no message is shown.
        	if (ok)	{
    			JOptionPane.showMessageDialog(this,  m_props.getProperty("MAExportTestSuccessful.txt"),
    					m_props.getProperty("MATestSuccessful.txt"), JOptionPane.INFORMATION_MESSAGE);
    		}
        }
        catch (Exception e)
        {
        	pdlg.dispose();
        	EmailServerClientUtils.postExceptionDialog(this, e);
        }
    }


}
