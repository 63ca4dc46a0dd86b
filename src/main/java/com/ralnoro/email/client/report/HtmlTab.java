/*
 * Builds a settings panel for the shell command that opens HTML reports and, where the platform
 * supports it, a checkbox for the Internet Explorer browser preference. The constructor lays out
 * the controls and calls init() to load the current values; the owning dialog calls doOK() to save
 * them. The test button runs the entered command on a freshly written sample page so the command
 * can be checked before saving.
 */
package com.ralnoro.email.client.report;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.text.Message;
import com.ralnoro.visuals.common.browser.BrowserUtils;
import com.ralnoro.xsl.editor.util.XslEditorActions;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class HtmlTab extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;
	private JLabel				browseCmdLabel 	= null;
	private JTextField				browseCmdEntry	= null;
	private JButton				testButton		= null;

	private ReportViewer 		rv				= null;
	
	private Properties 			m_props			= EmailServerClientUtils.getProperties();

	/**
	 * Browser preference as loaded by init(), compared in doOK() so the preference is only
	 * written, and the notice only shown, when the user changed the checkbox.
	 */
	private boolean 			webBrowserOn 	= false;
        private JCheckBox 			useWebBrowser 	= null;
	
	public HtmlTab(ReportViewer reportViewer)
        {
            rv = reportViewer;

            testButton = new JButton(m_props.getProperty("Test.txt"));
            testButton.addActionListener(this);
            
            browseCmdLabel = new JLabel(m_props.getProperty("Cmd.txt"));
            browseCmdLabel.setPreferredSize(new Dimension(280, 20));
            browseCmdEntry = new JTextField(20);
            
            useWebBrowser = new JCheckBox(m_props.getProperty("WindowsWebBrowser.txt"));
            
            GridBagConstraints c = new GridBagConstraints();
            setLayout(new GridBagLayout());
            
            // Browse label
            c.gridx = 0;
            c.gridy = 0;
            c.gridwidth = 3;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(10, 10, 5, 5);

            add(browseCmdLabel, c);
            
            
            // Browse command entry
            c.gridx = 0;
            c.gridy = 1;
            c.gridwidth = 2;
            c.gridheight = 1;
            c.weightx = 10;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(5, 10, 5, 5);

            add(browseCmdEntry, c);

            // Test Button
            c.gridx = 2;
            c.gridy = 1;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.weightx = 0;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(5, 0, 5, 10);

            add(testButton, c);

            if (useWebBrowser != null) { 
                // Web browser checkbox
                c.gridx = 0; 
                c.gridy = 2; 
                c.gridwidth = 3; 
                c.gridheight = 1; 
                c.weightx = 0; 
                c.anchor = GridBagConstraints.WEST; 
                c.fill = GridBagConstraints.HORIZONTAL; 
                c.insets = new Insets(5, 0, 0, 10); 

                add(useWebBrowser, c); 
            }

            init(); 
        }
	
	/**
	 * Method to initialize the GUI based on the settings the user has set.
	 */
	public void init()
        {
            if (rv != null) {
                // The command is only loaded when a ReportViewer was passed in; with null the
                // field starts empty and doOK() also skips saving it.
                browseCmdEntry.setText(com.ralnoro.email.client.report.ReportViewer.getBrowserCommand());
            } 

            webBrowserOn = (BrowserUtils.getBrowserPreference() == BrowserUtils.INTERNET_EXPLORER); 
            useWebBrowser.setSelected(webBrowserOn); 

            // The checkbox stays in the layout but is hidden when Internet Explorer is not
            // supported, so its selection keeps the loaded preference and doOK() sees no change.
            if (!BrowserUtils.isInternetExplorerSupported()) { 
                useWebBrowser.setVisible(false); 
            }
	}
	
	/**
	 * Method to handle the user pressing OK within the Dialog.
	 */
	public void doOK()
        {
		if (rv != null) {
	    		// Saved under the key rv.browser.cmd in the viewer's preferences, as typed,
	    		// without the {0} check that the test button applies.
	    		rv.getPreferences().put("rv.browser.cmd", browseCmdEntry.getText());
		}
                
                // Only a changed checkbox rewrites the preference, mapping selected to
                // INTERNET_EXPLORER and cleared to JAVA_DEFAULT, followed by an information
                // message.
                if ((useWebBrowser != null) && (useWebBrowser.isSelected() != webBrowserOn)) {
                    BrowserUtils.setBrowserPreference(useWebBrowser.isSelected() ? BrowserUtils.INTERNET_EXPLORER : BrowserUtils.JAVA_DEFAULT); 
                
                    JOptionPane.showMessageDialog(this, m_props.getProperty("WebBrowsePref.txt"), m_props.getProperty("WebNext.txt"), 
                        JOptionPane.INFORMATION_MESSAGE);
                }
	}
	
	/**
	 * Method to handle the test button: writes a sample HTML page to a
	 * temporary file and opens it with the configured browser command.
	 * 
	 * @param e
	 */
	public void actionPerformed(ActionEvent e)
        {
            try {
                String value = browseCmdEntry.getText();
                // A command without the {0} placeholder has nowhere to receive the file path, so
                // the test stops with an error dialog before any file is written.
                if (value.indexOf("{0}") == -1) {
                    JOptionPane.showMessageDialog(this, m_props.getProperty("BrowserTestFailure.txt"), EmailServerClientUtils.errorString(), 
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // The temporary name starts with bes and ends in .html, and deleteOnExit removes
                // the file only when the JVM exits, so the browser can still read it after this
                // method returns.
                File f = File.createTempFile("bes", ".html");
                f.deleteOnExit();
                
                OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");

                PrintWriter out = new PrintWriter(w);
                out.write(m_props.getProperty("BrowserTextHtml.txt"));
                out.close();
                
                // The command is split on whitespace outside double quotes before the path is inserted.
                String[] command = XslEditorActions.splitCommand(browseCmdEntry.getText());
                for (int i = 0; i < command.length; i++) {
                    // Each token is formatted with the absolute path as argument {0}; for the
                    // command browser {0} and a file /tmp/bes1.html the array becomes browser and
                    // /tmp/bes1.html.
                    command[i] = Message.format(command[i], f.getAbsolutePath());
                }
                // The process is started and not waited on; a failure to start it, like a failure
                // writing the file, reaches the exception dialog below.
                Runtime.getRuntime().exec(command);
            } catch (Exception ex) {
                EmailServerClientUtils.postExceptionDialog(this, ex);
            }
	}
}
