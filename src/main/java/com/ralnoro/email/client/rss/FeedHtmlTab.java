/*
 * Builds a tab panel that shows two read-only HTML snippets for an RSS feed, one for its link and
 * one for its image, each beside a copy button. The constructor builds the layout on the calling
 * thread, then starts a separate thread that asks the feed definition for both snippets through
 * the server and fills the two text fields. Pressing a button copies the selected text of its
 * field to the clipboard. The tab holds no editable input, so its validation and OK hooks return
 * true.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class FeedHtmlTab
	extends JPanel
	implements ActionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Refers to this panel itself, so every layout and add call below works on the tab.
	 */
	private JPanel m_panel = this;
	private JLabel topLabel = null;
	private JLabel linkLabel = null;
	private JTextField linkArea = null;
	private JButton linkButton = null;
	private JLabel imageLabel = null;
	private JTextField imageArea = null;
	private JButton imageButton = null;
	private RssFeedDefinition feed = null;
	/**
	 * Supplies the label and button texts by key; a missing key gives a null label text.
	 */
	private Properties m_props = EmailServerClientUtils.getProperties();
	private BulkEmailServer m_server;
	private JSeparator sep1 = new JSeparator();

	/**
	 * initComponents must run before the thread starts, because populateComponents writes into
	 * linkArea and imageArea, which stay null until the layout is built.
	 */
	public FeedHtmlTab(BulkEmailServer server, RssFeedDefinition feed) {
		this.feed = feed;
		m_server = server;
		initComponents();
		// run the initialization in a separate thread
		InitThread it = new InitThread();
		it.start();
	}

	/**
	 * Runs populateComponents on its own thread, so the constructor returns without waiting for
	 * the two getFeedHtmlReference calls to the server.
	 */
	public class InitThread
		extends Thread {
		@Override
		public void run() {
			populateComponents();
		}
	}

	/**
	 * Uses a three-column grid: rows 0 to 2 span all columns, rows 3 and 5 put a field across
	 * columns 0 and 1 with its button in column 2. Any exception is printed and the panel may be
	 * left partly built.
	 */
	private void initComponents() {
		try {
			GridBagConstraints gbc = new GridBagConstraints();
			m_panel.setLayout(new GridBagLayout());
			// create components
			topLabel = new JLabel(m_props.getProperty("Rss.Html.TopMessage.txt"));
			linkLabel = new JLabel(m_props.getProperty("Rss.Html.LinkLabel.txt"));
			linkArea = new JTextField();
			topLabel.setPreferredSize(new Dimension(375, 100));
			// Keeps the field's natural height while fixing its preferred width at 335.
			Dimension d = linkArea.getPreferredSize();
			linkArea.setPreferredSize(new Dimension(335, d.height));
			linkButton = new JButton(m_props.getProperty("Rss.Html.Copy.txt"));
			linkButton.addActionListener(this);
			imageLabel = new JLabel(m_props.getProperty("Rss.Html.ImageLabel.txt"));
			imageArea = new JTextField();
			imageArea.setPreferredSize(new Dimension(335, d.height));
			imageButton = new JButton(m_props.getProperty("Rss.Html.Copy.txt"));
			imageButton.addActionListener(this);

			int leftRightMargins = 25;
			// add the top label that explains the tab
			int row = 0;
			// The single gbc object is reused for every component, so each block resets the
			// constraints it needs; any value a block does not set carries over, for example
			// weightx 1 from the image field to the image button.
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			gbc.gridwidth = 3;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, leftRightMargins, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			m_panel.add(topLabel, gbc);
			// add a separator
			row++;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridwidth = 3;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, leftRightMargins, 5, leftRightMargins);
			gbc.gridx = 0;
			gbc.gridy = row;
			gbc.anchor = GridBagConstraints.WEST;
			m_panel.add(sep1, gbc);
			// add the link label
			row++;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 3;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, leftRightMargins, 5, leftRightMargins);
			gbc.gridx = 0;
			gbc.gridy = row;
			gbc.anchor = GridBagConstraints.WEST;
			m_panel.add(linkLabel, gbc);
			// add the link text area
			row++;
			// A weight of 100 against the button's 1 gives the field's columns most of any extra
			// width.
			gbc.weightx = 100;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, leftRightMargins, 5, 2);
			gbc.gridx = 0;
			gbc.gridy = row;
			gbc.anchor = GridBagConstraints.WEST;
			m_panel.add(linkArea, gbc);
			// add the link button
			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 2, 5, leftRightMargins);
			gbc.gridx = 2;
			gbc.gridy = row;
			gbc.anchor = GridBagConstraints.EAST;
			m_panel.add(linkButton, gbc);
			// add the image label
			row++;
			gbc.weightx = 100;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 3;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, leftRightMargins, 5, leftRightMargins);
			gbc.gridx = 0;
			gbc.gridy = row;
			gbc.anchor = GridBagConstraints.WEST;
			m_panel.add(imageLabel, gbc);
			// add the image text area
			row++;
			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			// The larger bottom inset of 35 leaves space below the last row.
			gbc.insets = new Insets(5, leftRightMargins, 35, 2);
			gbc.gridx = 0;
			gbc.gridy = row;
			gbc.anchor = GridBagConstraints.WEST;
			m_panel.add(imageArea, gbc);
			// add the image button
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 2, 35, leftRightMargins);
			gbc.gridx = 2;
			gbc.gridy = row;
			gbc.anchor = GridBagConstraints.EAST;
			m_panel.add(imageButton, gbc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If either server call throws, an error dialog is posted and the remaining steps are skipped;
	 * a failed link call leaves the image field empty.
	 */
	private void populateComponents() {
		try {
			// 1: reference type for the feed link
			String linkHtml = feed.getFeedHtmlReference(m_server, 1);
			linkArea.setText(linkHtml);
			linkArea.setEditable(false);
			linkArea.setCaretPosition(0);
			// Selecting all at the start means pressing a copy button copies the whole snippet.
			linkArea.selectAll();
			// mouseEntered arms the flag only when the field lacks focus, and the next click
			// selects everything and disarms it. Clicks in a field that already has focus keep the
			// user's partial selection.
			linkArea.addMouseListener(new MouseAdapter() {
				private boolean doSelectAll = false;

				@Override
				public void mouseClicked(MouseEvent e) {
					if (doSelectAll) {
						((JTextField) e.getSource()).setCaretPosition(0);
						((JTextField) e.getSource()).selectAll();
						doSelectAll = false;
					}
				}

				@Override
				public void mouseEntered(MouseEvent e) {
					if (!((JTextField) e.getSource()).hasFocus()) {
						doSelectAll = true;
					}
				}
			});
			// 4: reference type for the feed image
			String imageHtml = feed.getFeedHtmlReference(m_server, 4);
			imageArea.setText(imageHtml);
			imageArea.setEditable(false);
			imageArea.setCaretPosition(0);
			imageArea.selectAll();
			imageArea.addMouseListener(new MouseAdapter() {
				private boolean doSelectAll = false;

				@Override
				public void mouseClicked(MouseEvent e) {
					if (doSelectAll) {
						((JTextField) e.getSource()).setCaretPosition(0);
						((JTextField) e.getSource()).selectAll();
						doSelectAll = false;
					}
				}

				@Override
				public void mouseEntered(MouseEvent e) {
					if (!((JTextField) e.getSource()).hasFocus()) {
						doSelectAll = true;
					}
				}
			});

		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
	}

	/**
	 * There is no input to check, so the tab is always valid.
	 */
	public boolean verifyValid() {
		return true;
	}

	public boolean doOK() {
		// nothing interesting to do
		return true;
	}

	/**
	 * copy() puts only the field's current selection on the clipboard, so a narrowed selection
	 * copies just that part.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == linkButton) {
				// copy the string to the clipboard
				linkArea.copy();
			}
			if (e.getSource() == imageButton) {
				// copy the string to the clipboard
				imageArea.copy();
			}
		} catch (Exception ex) {
			EmailServerClientUtils.postExceptionDialog(this, ex);
		}
	}
}
