package com.ralnoro.email.client.content.preferences;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditor;
import com.ralnoro.email.client.content.ContentEditorActions;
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

/**
 *  Panel that contains the HTML Content Editor preferences
 */
public class HtmlTab extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;
private JLabel browseCmdLabel = null;
  private JTextField browseCmdEntry = null;
  private JLabel editorCmdLabel = null;
  private JTextField editorCmdEntry = null;
  private JButton testEditor = null;
  private JButton testButton = null;
  private JCheckBox useWebBrowser = null;

  // Whether we should escape the text before sending it to XML Editor or not
   private JCheckBox escapeCB = null;

  // Content Editor object to get current settings
  private ContentEditor ceditor = null;

  // Message strings
  private Properties m_props = EmailServerClientUtils.getProperties();

  // Hold the setting of the web browser
  private boolean webBrowserOn = false;

  /** Constructor */
  public HtmlTab(ContentEditor ced) {
	  ceditor = ced;

	// Test button for verifying browser commands
	testButton = new JButton(m_props.getProperty("Test.txt"));
	testButton.addActionListener(this);

	// Test button for verifying html editor command
	testEditor = new JButton(m_props.getProperty("Test.txt"));
	testEditor.addActionListener(this);

	// Edit command to use for html files
    editorCmdLabel = new JLabel(m_props.getProperty("CmdEdit.txt"));
	editorCmdLabel.setPreferredSize(new Dimension(500,20));
    editorCmdEntry = new JTextField(20);

	// Browse command to use
    browseCmdLabel = new JLabel(m_props.getProperty("Cmd.txt"));
	browseCmdLabel.setPreferredSize(new Dimension(500,20));
    browseCmdEntry = new JTextField(20);

	// xml escaping checkbox
	escapeCB = new JCheckBox(m_props.getProperty("EscapeXSLOption.txt"));

	// Checkbox for using internet explorer.  It is hidden when Internet Explorer is not supported
	useWebBrowser = new JCheckBox(m_props.getProperty("WindowsWebBrowser.txt"));

	// Build dialog box
	GridBagConstraints c = new GridBagConstraints();
	setLayout(new GridBagLayout());

	// Constraints for a long text entry.
	c.gridx = 0;
	c.gridy = 0;
	c.gridwidth = 3;
	c.gridheight = 1;
	c.anchor = GridBagConstraints.NORTHWEST;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.insets = new Insets(10,10,5,5);
	add(browseCmdLabel, c);

	// Constraints for a long text entry
	c.gridx = 0;
	c.gridy = 1;
	c.gridwidth = 2;
	c.gridheight = 1;
	c.weightx = 10.0;
	c.anchor = GridBagConstraints.WEST;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.insets = new Insets(5,10,5,5);
	add(browseCmdEntry, c);

	// handy button to test the function of the browse command
	c.gridx = 2;
	c.gridy = 1;
	c.gridwidth = 1;
	c.gridheight = 1;
	c.weightx = 0.0;
	c.anchor = GridBagConstraints.WEST;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.insets = new Insets(5,0,5,10);
	add(testButton, c);

	// Constraints for a long text entry.  This one is for html edit
	c.gridx = 0;
	c.gridy = 2;
	c.gridwidth = 3;
	c.gridheight = 1;
	c.anchor = GridBagConstraints.NORTHWEST;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.insets = new Insets(10,10,5,5);
	add(editorCmdLabel, c);

	// Constraints for a long text entry
	c.gridx = 0;
	c.gridy = 3;
	c.gridwidth = 2;
	c.gridheight = 1;
	c.weightx = 10.0;
	c.anchor = GridBagConstraints.WEST;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.insets = new Insets(5,10,5,5);
	add(editorCmdEntry, c);

	// handy button to test the function of the edit command
	c.gridx = 2;
	c.gridy = 3;
	c.gridwidth = 1;
	c.gridheight = 1;
	c.weightx = 0.0;
	c.anchor = GridBagConstraints.WEST;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.insets = new Insets(5,0,5,10);
	add(testEditor, c);

	// Whether we should escape the xsl or not.
	c.gridx = 0;
	c.gridy = 4;
	c.gridwidth = 3;
	c.gridheight = 1;
	c.weightx = 0.0;
	c.anchor = GridBagConstraints.WEST;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.insets = new Insets(10,10,5,5);
	add(escapeCB, c);

	if (useWebBrowser != null)
	{
		// The check box to use the internet explorer browser
		c.gridx = 0;
		c.gridy = 5;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5,10,0,10);
		add(useWebBrowser, c);
	}

    init();
  }

  /** Initialize this class */
  public void init() {

	// Fill in fields with current preferences
    if (ceditor != null) {

		// Initialize the browse command
		browseCmdEntry.setText(ContentEditorActions.getBrowserCommand());

		// Initialize the editor command
		editorCmdEntry.setText(ContentEditorActions.getEditorCommand());

		// Initialize the xsl escaping checkbox
		escapeCB.setSelected(ceditor.getPreferences().getBoolean("ce.xsl.escaping", true));

		if (useWebBrowser != null)
		{
			webBrowserOn = (BrowserUtils.getBrowserPreference() == BrowserUtils.INTERNET_EXPLORER);
			useWebBrowser.setSelected(webBrowserOn);
		}
	}

	if (!BrowserUtils.isInternetExplorerSupported())
	{
		// If IE is not supported, don't display check box
		useWebBrowser.setVisible(false);
	}

  }

  /** Handle ok button preference saving */
  public void doOK() {
	if (ceditor != null) {
		// Save the browse command
		ceditor.getPreferences().put("ce.browser.cmd",
									 browseCmdEntry.getText());

		// Save the editor command
		ceditor.getPreferences().put("ce.html.editor.command",
									 editorCmdEntry.getText());

		// Save whether the xsl is to be escaped or not
		ceditor.getPreferences().putBoolean("ce.xsl.escaping",
											 escapeCB.isSelected());

		if (useWebBrowser != null)
		{
			// If the preference is changed, alert the user
			if (useWebBrowser.isSelected() != webBrowserOn)
			{
				// The browser preference is set
				BrowserUtils.setBrowserPreference(useWebBrowser.isSelected() ?
												  BrowserUtils.INTERNET_EXPLORER :
												  BrowserUtils.JAVA_DEFAULT);

				// Let the user know that the browser preference has changed
				JOptionPane.showMessageDialog(this,
											  m_props.getProperty("WebBrowsePref.txt"),
											  m_props.getProperty("WebNext.txt"),
											  JOptionPane.INFORMATION_MESSAGE);
			}
		}

	}
}

 public void actionPerformed(ActionEvent e) {
 	try {
		if (e.getSource() == testButton)
		{
			String value = browseCmdEntry.getText();

			if (value.indexOf("{0}") == -1)
			{
				JOptionPane.showMessageDialog(
								this,
								m_props.getProperty("BrowserTestFailure.txt"),
								EmailServerClientUtils.errorString(),
								JOptionPane.ERROR_MESSAGE);
				return;
			}
			File f = File.createTempFile("bes_"
				+ Long.toString(System.currentTimeMillis(), 36), ".html");
			f.deleteOnExit();

			OutputStreamWriter w =
				new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
			PrintWriter out = new PrintWriter(w);
			String html = m_props.getProperty("BrowserTextHtml.txt");
			html = html.
				replaceAll("<html>",
					"<html><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
			out.write(html);
			out.close();

			String[] command = XslEditorActions.splitCommand(browseCmdEntry.getText());
			for (int i = 0; i < command.length; i++)
				command[i] = Message.format(command[i], f.getAbsolutePath());

			Runtime.getRuntime().exec(command);
		}
		else if (e.getSource() == testEditor)
		{
			String value = editorCmdEntry.getText();

			if (value.indexOf("{0}") == -1)
			{
				JOptionPane.showMessageDialog(
								this,
								m_props.getProperty("BrowserTestFailure.txt"),
								EmailServerClientUtils.errorString(),
								JOptionPane.ERROR_MESSAGE);
				return;
			}
			File f = File.createTempFile("bes_"
				+ Long.toString(System.currentTimeMillis(), 36), ".html");
			f.deleteOnExit();

			OutputStreamWriter w =
				new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
			PrintWriter out = new PrintWriter(w);
			String html = m_props.getProperty("BrowserTextHtml.txt");
			html = html.
				replaceAll("<html>",
					"<html><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
			out.write(html);
			out.close();

			String[] command = XslEditorActions.splitCommand(editorCmdEntry.getText());
			for (int i = 0; i < command.length; i++)
				command[i] = Message.format(command[i], f.getAbsolutePath());

			Runtime.getRuntime().exec(command);
		}
	} catch (Exception ex) {
		EmailServerClientUtils.postExceptionDialog(this, ex);
	}
 }
}
