package com.ralnoro.xsl.editor.dialogs;

import com.ralnoro.text.Message;
import com.ralnoro.visuals.common.browser.BrowserUtils;
import com.ralnoro.xsl.editor.MainPanel;
import com.ralnoro.xsl.editor.Utils;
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
 * A preferences tab for selecting an external application to use into which you
 * can load HTML files, e.g. Windows, Internet Explorer, or Netscape.
 */
public class HtmlTab extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	/** The label next to the field for the browser's command */
	private JLabel browseCmdLabel = null;

	/** Entry for the command used to run the browser */
	private JTextField browseCmdEntry = null;

	/** Button to test the browser */
	private JButton testButton = null;

	/** Use the Web browser to display style editor info? */
	private boolean webBrowserOn = false;

	/** The main panel whose preferences are edited */
	private MainPanel ceditor = null;

	/** CheckBox for enabling Web browser display */
	private JCheckBox useWebBrowser = null;

	/** properties for text from MessageBundle.txt */
	private Properties m_props = Utils.getProperties();

	/**
	 * Constructor
	 * 
	 * @param xed the style editor
	 */
	public HtmlTab(MainPanel xed)
	{
		// A null main panel is allowed. Then init leaves the command field empty and doOK does not
		// save it.
		ceditor = xed;

		testButton = new JButton(m_props.getProperty("Test.txt"));
		testButton.addActionListener(this);

		browseCmdLabel = new JLabel(m_props.getProperty("Cmd.txt"));
		browseCmdLabel.setPreferredSize(new Dimension(280, 20));
		browseCmdEntry = new JTextField(20);

		useWebBrowser = new JCheckBox(m_props.getProperty("WindowsWebBrowser.txt"));

		GridBagConstraints c = new GridBagConstraints();
		setLayout(new GridBagLayout());

		// span the top
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 10, 5, 5);
		add(browseCmdLabel, c);

		// run command
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.weightx = 10;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 10, 5, 5);
		add(browseCmdEntry, c);

		// run test
		c.gridx = 2;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 10);
		add(testButton, c);

		// use the Windows Web browser?
		if (useWebBrowser != null)
		{
			c.gridx = 0;
			c.gridy = 2;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.weightx = 0;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(30, 0, 0, 10);
			add(useWebBrowser, c);
		}

		// This runs after every component has been added, so the fields start out showing the
		// stored settings.
		init();
	} // constructor

	/**
	 * Initialize the buttons and fields settings
	 */
	public void init()
	{
		if (ceditor != null)
			browseCmdEntry.setText(XslEditorActions.getBrowserCommand());
		// The box is checked only when the stored preference equals 2. The starting state is kept
		// in webBrowserOn so that doOK can tell whether the user changed it.
		webBrowserOn = (BrowserUtils.getBrowserPreference() == BrowserUtils.INTERNET_EXPLORER);
		useWebBrowser.setSelected(webBrowserOn);

		// leave storage as is, but hide checkbox if no IE support
		if (!BrowserUtils.isInternetExplorerSupported())
		{
			// This only hides the box. The stored preference and the checked state are left alone,
			// so doOK sees no change and writes nothing.
			useWebBrowser.setVisible(false);
		}
	} // init

	/**
	 * Handle the OK button
	 */
	public void doOK()
	{
		if (ceditor != null)
			ceditor.getPreferences().put("browser.cmd", browseCmdEntry.getText());

		// handle the use of the Windows Web browser
		if (useWebBrowser != null && useWebBrowser.isSelected() != webBrowserOn)
		{
			// This runs only when the box differs from the state read in init, so pressing OK
			// without touching it neither rewrites the preference nor shows the notice. Checked
			// saves 2 and unchecked saves 1.
			BrowserUtils.setBrowserPreference(useWebBrowser.isSelected() ? BrowserUtils.INTERNET_EXPLORER : BrowserUtils.JAVA_DEFAULT);
			// tell user that new preference will be used at next startup
			JOptionPane.showMessageDialog(this, m_props.getProperty("WebBrowsePref.txt"), m_props
					.getProperty("WebNext.txt"), JOptionPane.INFORMATION_MESSAGE);
		}
	} // doOK

	/**
	 * User hit the Test button, so validate that we have a sensible command string,
	 * and if so then try to run it, passing in the path of a little HTML file.
	 * 
	 * @param e the button event
	 */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// validate that the string has a {0}, so it will parse
			String value = browseCmdEntry.getText();
			// Message.format puts the temp file's path in place of {0}. Without it the browser
			// would start with no path to the file, so the test stops here with an error dialog.
			if (value.indexOf("{0}") == -1)
			{
				JOptionPane.showMessageDialog(this, m_props.getProperty("BrowserTestFailure.txt"),
						Utils.errorString(), JOptionPane.ERROR_MESSAGE);
				return;
			}

			// make a little file to pass to the browser
			File f = File.createTempFile("browserTest", ".html");
			// The file is deleted only when the JVM exits, so the browser can still read it while
			// the editor is running.
			f.deleteOnExit();

			// make a file to contain the text; force UTF-8 so that the
			// file can have i18n characters in it without trouble
			OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
			PrintWriter out = new PrintWriter(w);
			String html = m_props.getProperty("BrowserTextHtml.txt");
			// The meta tag declares UTF-8 to match the writer's encoding. It is added only after
			// an exact lowercase "<html>" in the message text.
			html = html.replaceAll("<html>",
					"<html><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
			out.write(html);
			// Closing flushes the text to disk before the browser is started on the file.
			out.close();

			// run the process
			// The command is split at whitespace outside double quotes before the path is inserted,
			// so a quoted program path and the file path each stay one argument.
			String[] command = XslEditorActions.splitCommand(browseCmdEntry.getText());
			for (int i = 0; i < command.length; i++)
				command[i] = Message.format(command[i], f.getAbsolutePath());
			Runtime.getRuntime().exec(command);
		} catch (Exception ex)
		{
			// A failure to create the file or to start the process is shown in a dialog and does
			// not propagate out of the event handler.
			Utils.postExceptionDialog(this, ex);
		}
	} // actionPerformed

} // class HtmlTab
