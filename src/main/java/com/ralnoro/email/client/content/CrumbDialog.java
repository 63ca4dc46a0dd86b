/*
 * Modal dialog that inserts a tracking image tag into the editor's source pane. The user picks one
 * or more of the broadcast's variables. On OK, the text selected when the dialog opened is
 * removed, and an img tag whose src is built from XSL value-of expressions is inserted at the
 * selection start, or at the caret if there was no selection. The constructor builds the UI and
 * shows the dialog, so it returns only once the dialog closes. Cancel, Escape and closing the
 * window dispose without editing.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CrumbDialog extends ClientDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;

	private Properties					m_props				= EmailServerClientUtils.getProperties();

	private ContentSourceEditorPane		m_EditorPane		= null;
	private ContentEditor				m_Parent			= null;
	private BulkEmailBroadcast			m_Broadcast			= null;

	private JLabel						m_VarLabel			= new JLabel();
	private JList						m_VarList			= null;
	private JScrollPane					m_ScrollPane		= null;

	private JButton						okBtn				= null;
	private JButton						cancelBtn			= null;

	/**
	 * Set when text was selected at open time; m_start keeps that selection's start offset.
	 */
	private boolean						hasSelection		= false;

	private int							m_start				= 0;


	public CrumbDialog(ContentEditor parent, ContentSourceEditorPane pane)
	{
		super(parent);

		setTitle(m_props.getProperty("InsertTrackingCrumb.txt"));

		setModal(true);
		setResizable(false);

		m_EditorPane = pane;
		m_Parent = parent;
		m_Broadcast = parent.getBroadcast();

		init();

		setLocationRelativeTo(parent);
		show();
	}

	public void init()
	{
		m_VarLabel.setText(m_props.getProperty("VariablesWithCrumb.txt"));

		JPanel topPanel = new JPanel();
		JPanel buttonPanel = new JPanel();

		okBtn		= new JButton(EmailServerClientUtils.okString());
		cancelBtn	= new JButton(EmailServerClientUtils.cancelString());

		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);

		// The selection is read once, when the dialog opens, so OK acts on the range as it was
		// then.
		int start = m_EditorPane.getSelectionStart();
		int end = m_EditorPane.getSelectionEnd();

		if (start != end)
		{
			m_start = start;
			hasSelection = true;
		}

		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();

		// Both buttons get the wider preferred size so they match.
		if (ok_dim.getWidth() > cancel_dim.getWidth())
		{
			cancelBtn.setPreferredSize(ok_dim);
		} else {
			okBtn.setPreferredSize(cancel_dim);
		}

		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);

		GridBagConstraints gbc = new GridBagConstraints();

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent event)
			{
				dispose();
			}
		});

		topPanel.setLayout(new GridBagLayout());
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.weightx = 0.0;
		gbc.insets = new Insets(10, 10, 10, 5);
		gbc.gridx = 0;
		gbc.gridy = 0;
		topPanel.add(m_VarLabel, gbc);

		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 6;
		gbc.gridheight = 6;
		gbc.weightx = 1.0;
		gbc.weighty = 10.0;
		gbc.insets = new Insets(10, 10, 10, 10);
		gbc.gridx = 0;
		gbc.gridy = 1;

		m_VarList = new JList(m_Broadcast.getBroadcastVariables());
		m_ScrollPane = new JScrollPane(m_VarList);
		topPanel.add(m_ScrollPane, gbc);
		try
		{
			// Preselects the first variable so OK works without a click.
			m_VarList.setSelectedIndex(0);
		} catch (Exception e) { }

		setSize(new Dimension(400,300));
		setResizable(false);

		Container contentPane = getContentPane();
		contentPane.add(topPanel, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		getRootPane().setDefaultButton(okBtn);

		// The Escape handler is attached to every component so it works whatever holds focus.
		addKeyListeners(this, new cKeyHandler());
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == okBtn)
		{
			// At least one variable must be selected; otherwise an error is shown and the dialog
			// stays open.
			if (m_VarList.getModel().getSize() == 0 || m_VarList.getSelectedValues() == null
				|| m_VarList.getSelectedValues().length == 0)
			{
				String msg = m_props.getProperty("OneVariableRequired.txt");
				JOptionPane.showMessageDialog(m_Parent, msg, EmailServerClientUtils.errorString(),
											  JOptionPane.ERROR_MESSAGE);
				return;
			}

			int curpos = m_EditorPane.getCaretPosition();

			if (hasSelection)
			{
				m_EditorPane.replaceSelection("");
				// The crumb goes where the deleted selection began, not at the caret.
				curpos = m_start;
			}

			String xml = makeLinkXML();

			try
			{
				// The caret is placed at the start of the inserted tag.
				m_EditorPane.getDocument().insertString(curpos, xml, null);
				m_EditorPane.setCaretPosition(curpos);
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}

			dispose();
		} else if (e.getSource() == cancelBtn) {
			dispose();
		}
	}

	protected class cKeyHandler extends KeyAdapter
	{
		// closes the dialog on escape
		public void keyPressed(KeyEvent e)
		{
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode)
			{
				case KeyEvent.VK_ESCAPE :
					dispose();
					break;

				default :
					break;
			}
		}
	}

	/**
	 * Walks the component tree depth-first, adding the handler to containers and their children
	 * alike.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler)
	{
		Component[]			aComps;
		int					nComps, iComp;
		Container			containerTemp;

		aComps = container.getComponents();
		nComps = aComps.length;
		for (iComp = 0; iComp < nComps; iComp++)
		{
			aComps[iComp].addKeyListener(keyHandler);

			if (aComps[iComp] instanceof Container)
			{
				containerTemp = (Container)aComps[iComp];
				addKeyListeners(containerTemp, keyHandler);
			}
		}
	}

	/**
	 * Example: selecting EMAIL and CITY gives a src of
	 * $crumblet?table=$rtable&EMAIL=…&CITY=…&_mid_=$moniker, each part written as an xsl:value-of;
	 * &_id_=$appid is added only when $appid is not empty.
	 */
	protected String makeLinkXML()
	{
		Object[] track_columns = m_VarList.getSelectedValues();

		String response_table_xsl = "<xsl:value-of select=\"$rtable\"/>";

		String nl = "<xsl:value-of select=\"$crumblet\"/>?table=" + response_table_xsl;
		for (int c=0; c<track_columns.length; c++)
		{
			nl += "&" + track_columns[c] + "=<xsl:value-of select='" + track_columns[c] + "'/>";
		}
		nl += "&_mid_=<xsl:value-of select=\"$moniker\"/>";
		nl += "<xsl:if test=\"$appid!=''\">&_id_=<xsl:value-of select=\"$appid\"/></xsl:if>";

		nl = "<img src=\"" + nl + "\">\n";

		return nl;
	}
}
