/*
 * Builds the editing tab of the monitor's preferences dialog. On it the user sets the commands
 * that launch external HTML and text editors, the editing mode and an XSL escaping option. The
 * constructor lays out the widgets and calls init, which loads the current values. doOK writes the
 * widget values back to a Preferences node that all instances share. Each Test button writes a
 * sample file to a temporary location and runs the matching command on it, so a command can be
 * tried before it is saved. A fourth editing-mode choice appears only when the connected server
 * reports a WebAppURL property.
 */
package com.ralnoro.email.client.monitor.preferences;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditor;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.text.Message;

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
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EditingTab extends JPanel implements ActionListener
{
	private static final long serialVersionUID = 1L;
	private JLabel editorCmdLabel = null;
	private JTextField editorCmdEntry = null;
	private JLabel teditorCmdLabel = null;
	private JTextField teditorCmdEntry = null;
	private JLabel semanticLabel = null;
	private JComboBox semanticCombo = null;
	private JCheckBox escapeCB = null;
	private JButton testHTMLEditor = null;
	private JButton testTextEditor = null;

	private Properties m_props = EmailServerClientUtils.getProperties();
	/**
	 * Static, so every tab instance reads and writes the same user node, keyed by the package of
	 * ContentEditor. The keys used with it are the ce.* names below.
	 */
	private static Preferences m_prefs = Preferences
			.userNodeForPackage(ContentEditor.class);

	public EditingTab(BulkEmailMonitor monitor)
	{
		testHTMLEditor = new JButton(m_props.getProperty("Test.txt"));
		testHTMLEditor.addActionListener(this);
		testTextEditor = new JButton(m_props.getProperty("Test.txt"));
		testTextEditor.addActionListener(this);

		editorCmdLabel = new JLabel(m_props.getProperty("CmdEdit.txt"));
		editorCmdLabel.setPreferredSize(new Dimension(500, 20));
		editorCmdEntry = new JTextField(20);

		teditorCmdLabel = new JLabel(m_props.getProperty("TextEditCmd.txt"));
		teditorCmdLabel.setPreferredSize(new Dimension(500, 20));
		teditorCmdEntry = new JTextField(20);

		semanticLabel = new JLabel(m_props.getProperty("EditingSemantic.txt"));
		semanticLabel.setPreferredSize(new Dimension(500, 20));
		semanticCombo = new JComboBox();
		// Item order matters: init and doOK map indexes 0 to 3 to the stored strings sem, html,
		// text and web. Inserting or reordering items shifts those mappings.
		semanticCombo.addItem(m_props.getProperty("EditBroadcastDefinition.txt"));
		semanticCombo.addItem(m_props.getProperty("EditHTMLExternally.txt"));
		semanticCombo.addItem(m_props.getProperty("EditTextExternally.txt"));

		try
		{
			// Any exception while querying the server is printed and ignored, which leaves the
			// combo with three items.
			if (monitor.getServerInterface() != null
					&& ServerProperties.getProperty(monitor
							.getServerInterface(), "WebAppURL", null) != null)
				{
				// If we have it, then you might as well use it.
				semanticCombo.addItem(m_props.getProperty("EditTinyMCE.txt"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		escapeCB = new JCheckBox(m_props.getProperty("EscapeXSLOption.txt"));

		// One constraints object is reused for every cell, so each field set here stays in force
		// for later cells until it is reassigned. The result is a three-column grid: labels span
		// all columns, each command field takes two and its Test button takes one.
		GridBagConstraints c = new GridBagConstraints();

		this.setLayout(new GridBagLayout());

		int row = 0;

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 10, 5, 5);
		add(editorCmdLabel, c);
		++row;

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		// The field gets weight 10 and its Test button 0, so any extra width goes to the field.
		c.weightx = 10;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 10, 5, 5);
		add(editorCmdEntry, c);
		c.gridx = 2;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 10);
		add(testHTMLEditor, c);
		++row;

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 10, 5, 5);
		add(teditorCmdLabel, c);
		++row;

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.weightx = 10;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 10, 5, 5);
		add(teditorCmdEntry, c);
		c.gridx = 2;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 10);
		add(testTextEditor, c);
		++row;

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 10, 5, 5);
		add(semanticLabel, c);
		++row;

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.weightx = 10;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 10, 5, 10);
		add(semanticCombo, c);
		++row;

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.weightx = 10;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 10, 5, 10);
		add(escapeCB, c);

		init();
	}

	public void init()
	{
		editorCmdEntry.setText(ContentEditorActions.getEditorCommand());
		teditorCmdEntry.setText(ContentEditorActions.getTextEditorCommand());
		// Escaping defaults to on when the key has never been stored.
		escapeCB.setSelected(m_prefs.getBoolean("ce.xsl.escaping", true));

		// A missing or unrecognised value falls to index 0. If web is stored but the fourth item
		// was not added for this server, setSelectedIndex(3) throws IllegalArgumentException. The
		// exception is printed and the combo keeps its current selection.
		String semantic = m_prefs.get("ce.editor.semantic", "sem");
		try
		{
			if (semantic.equalsIgnoreCase("web"))
				semanticCombo.setSelectedIndex(3);
			else if (semantic.equalsIgnoreCase("html"))
				semanticCombo.setSelectedIndex(1);
			else if (semantic.equalsIgnoreCase("text"))
				semanticCombo.setSelectedIndex(2);
			else
				semanticCombo.setSelectedIndex(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Called from the dialog's OK path. The command texts are stored exactly as typed, even when
	 * empty.
	 */
	public void doOK()
	{
		m_prefs.put("ce.html.editor.command", editorCmdEntry.getText());
		m_prefs.put("ce.text.editor.command", teditorCmdEntry.getText());
		m_prefs.putBoolean("ce.xsl.escaping", escapeCB.isSelected());
		int pos = semanticCombo.getSelectedIndex();
		// An index of -1, meaning nothing is selected, falls to the default branch and stores sem.
		switch (pos)
		{
		case 1:
			m_prefs.put("ce.editor.semantic", "html");
			break;
		case 2:
			m_prefs.put("ce.editor.semantic", "text");
			break;
		case 3:
			m_prefs.put("ce.editor.semantic", "web");
			break;
		default:
			m_prefs.put("ce.editor.semantic", "sem");
			break;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == testTextEditor)
			{
				String value = teditorCmdEntry.getText();
				// Without a {0} token there is nowhere to put the sample file's path, so an error
				// dialog is shown and nothing is run. An empty field fails here too.
				if (value.indexOf("{0}") == -1)
				{
					JOptionPane.showMessageDialog(this, m_props
							.getProperty("EditTestFailure.txt"),
							EmailServerClientUtils.errorString(),
							JOptionPane.ERROR_MESSAGE);

					return;
				}

				// The sample file remains until the JVM exits, so the editor started below can
				// still open it after this method returns.
				File f = File.createTempFile("bes", ".txt");
				f.deleteOnExit();
				OutputStreamWriter w = new OutputStreamWriter(
						new FileOutputStream(f), "UTF-8");
				PrintWriter out = new PrintWriter(w);
				out.write(m_props.getProperty("EditTestText.txt"));
				out.close();

				// The command is split on whitespace before the path is substituted, so a path
				// with spaces stays one argument. It runs without a shell.
				StringTokenizer st = new StringTokenizer(teditorCmdEntry.getText());
				// For example, the command edit {0} gives two tokens. Each is formatted with the
				// absolute path, and exec receives a two-element array.
				String[] command = new String[st.countTokens()];
				for (int i = 0; i < command.length; i++)
					command[i] = Message.format(st.nextToken(), f
							.getAbsolutePath());

				// exec returns as soon as the process starts, and its exit status and output are
				// not read. Only a failure to start the process reaches the catch below.
				Runtime.getRuntime().exec(command);
			}
			else if (e.getSource() == testHTMLEditor)
			{
				String value = editorCmdEntry.getText();
				if (value.indexOf("{0}") == -1)
				{
					JOptionPane.showMessageDialog(this, m_props
							.getProperty("EditTestFailure.txt"),
							EmailServerClientUtils.errorString(),
							JOptionPane.ERROR_MESSAGE);

					return;
				}

				File f = File.createTempFile("bes", ".html");
				f.deleteOnExit();
				OutputStreamWriter w = new OutputStreamWriter(
						new FileOutputStream(f), "UTF-8");
				PrintWriter out = new PrintWriter(w);
				String html = m_props.getProperty("BrowserTextHtml.txt");
				// The meta tag goes right after a lowercase <html> so a browser reads the UTF-8
				// file with the right charset. Text without that exact tag is written unchanged.
				html = html.replaceAll("<html>",
						"<html><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
				out.write(html);
				out.close();

				StringTokenizer st = new StringTokenizer(editorCmdEntry.getText());
				String[] command = new String[st.countTokens()];
				for (int i = 0; i < command.length; i++)
					command[i] = Message.format(st.nextToken(), f
							.getAbsolutePath());

				Runtime.getRuntime().exec(command);
			}
		}
		catch (Exception ex)
		{
			// Covers failures in file creation, writing and process start for both buttons.
			EmailServerClientUtils.postExceptionDialog(this, ex);
		}
	}
}
