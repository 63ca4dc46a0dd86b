/*
 * A settings panel for the command that opens HTML reports, plus a check box that switches a
 * browser preference. The constructor lays out three rows (label, command field with a test
 * button, check box) and then calls init to load the current values. doOK writes those values
 * back. The test button writes a temporary HTML page and runs the typed command with that page's
 * path filled in.
 */
package com.ralnoro.email.client.report;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.text.Message;
import com.ralnoro.visuals.common.browser.BrowserUtils;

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
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class HtmlTab extends JPanel implements ActionListener {
    
    private static final long serialVersionUID = 1L;
    private JLabel browseCmdLabel = null;
    private JTextField browseCmdEntry = null;
    private JButton testButton = null;
    private ReportViewer rv = null;
    private Properties m_props = EmailServerClientUtils.getProperties();
    /**
     * Holds the preference as it stood when init ran, so doOK can tell whether the user changed
     * the check box; preference value 2 maps to checked and any other value to unchecked.
     */
    private boolean webBrowserOn = false;
    private JCheckBox useWebBrowser = null;

    public HtmlTab(ReportViewer reportViewer) {
        rv = reportViewer;
        testButton = new JButton(m_props.getProperty("Test.txt"));
        testButton.addActionListener(this);
        browseCmdLabel = new JLabel(m_props.getProperty("Cmd.txt"));
        browseCmdLabel.setPreferredSize(new Dimension(280, 20));
        browseCmdEntry = new JTextField(20);
        useWebBrowser = new JCheckBox(m_props.getProperty("WindowsWebBrowser.txt"));

        GridBagConstraints c = new GridBagConstraints();
        setLayout(new GridBagLayout());
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10, 10, 5, 5);
        add(browseCmdLabel, c);

        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.weightx = 10.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 10, 5, 5);
        add(browseCmdEntry, c);

        c.gridx = 2;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(5, 0, 5, 10);
        add(testButton, c);

        if ( useWebBrowser != null ) {
            c.gridx = 0;
            c.gridy = 2;
            c.gridwidth = 3;
            c.gridheight = 1;
            c.weightx = 0.0;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(5, 0, 0, 10);
            add(useWebBrowser, c);
        }

        init();
    }

    public void init() {
        // The command field is left empty when no viewer was supplied, and doOK then also skips
        // saving it.
        if ( rv != null ) {
            browseCmdEntry.setText(ReportViewer.getBrowserCommand());
        }
        webBrowserOn = BrowserUtils.getBrowserPreference() == 2;
        useWebBrowser.setSelected(webBrowserOn);
        // Hiding the box leaves its selection equal to webBrowserOn, so doOK sees no change and
        // writes no preference.
        if ( !BrowserUtils.isInternetExplorerSupported() ) {
            useWebBrowser.setVisible(false);
        }
    }

    public void doOK() {

        if ( rv != null ) {
            // Saved under the key rv.browser.cmd in the viewer's preferences.
            rv.getPreferences().put("rv.browser.cmd", browseCmdEntry.getText());
        }
        if ( useWebBrowser != null ) {
            // The preference is written, and the notice shown, only when the box differs from its
            // state at init time, so pressing OK without a change does nothing here.
            if ( useWebBrowser.isSelected() != webBrowserOn ) {
                // Set the property and inform the user that the new 
                // preference takes effect the next time a report is launched. 
                BrowserUtils.setBrowserPreference(useWebBrowser.isSelected() ? 2 : 1);
                JOptionPane.showMessageDialog(this, m_props.getProperty("WebBrowsePref.txt"), m_props.getProperty("WebNext.txt"), JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }
    
    public void actionPerformed(ActionEvent e) {
        try {
            String value = browseCmdEntry.getText();
            // The command must contain the {0} placeholder that receives the test file's path;
            // without it an error dialog is shown and no file is written or process started.
            if ( value.indexOf("{0}") == -1 ) {
                JOptionPane.showMessageDialog(this, m_props.getProperty("BrowserTestFailure.txt"), EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The file is removed only when the JVM exits, so the launched browser can still read
            // it after this method returns.
            File f = File.createTempFile("bes", ".html");
            f.deleteOnExit();
            // UTF-8 is required to display localised HTML
            OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f),"UTF-8");
            PrintWriter out = new PrintWriter(w);

            /* 
            * Build out a simple 'Test of the browse command' HTML file which 
            * we can feed to the browser command to test the config.
            */
            String html = m_props.getProperty("BrowserTextHtml.txt");
            // The regex has no special characters, so it matches the literal lowercase tag; the
            // meta charset is inserted after each match, and an uppercase tag gets none.
            html = html.replaceAll("<html>", "<html><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
            out.write(html);
            // Closing flushes the writer, so the file is complete before the browser is started
            // below.
            out.close();

            // The command is split on whitespace into program and arguments before the path is
            // inserted, and exec returns without waiting for the browser.
            StringTokenizer st = new StringTokenizer(browseCmdEntry.getText());
            String[] command = new String[st.countTokens()];
            for (int i = 0; i < command.length; i++) {
                // For example, "browser {0}" gives the two elements "browser" and the absolute
                // temp path; each token goes through Message.format on its own.
                command[i] = Message.format(st.nextToken(), f.getAbsolutePath());
            }
            Runtime.getRuntime().exec(command);
        }
        catch (Exception ex) {
            // Any failure is reported in a dialog rather than propagated, including a missing
            // property, a temp-file error or a failed exec.
            EmailServerClientUtils.postExceptionDialog(this, ex);
        }
    }
    
}
