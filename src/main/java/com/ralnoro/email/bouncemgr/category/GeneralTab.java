/*
 * Builds a Swing panel for editing one bounce category, filled once by the constructor from the
 * NodeInfo's category, the shared text properties and the bounce config. populate copies each
 * starting value into a stored_ or m_stored_ field and lays out the rows. verifyValid checks the
 * entries and shows a dialog for the first problem it finds. doOK then writes back into the same
 * BounceCategory only the values that differ from those copies, and reports whether it changed
 * anything. actionPerformed turns dependent fields on or off to follow their checkboxes, and the
 * MA controls are built only when the server defines MAWebAppURL.
 */
package com.ralnoro.email.bouncemgr.category;

import com.ralnoro.email.bouncemgr.NodeInfo;
import com.ralnoro.email.bouncemgr.ReplyManagerUtils;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 * Panel with the general settings of a bounce category.
 */
public class GeneralTab extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;
	private JPanel m_panel = null;
	private JLabel m_top_label = null;
	private JLabel m_categoryName;
	private JTextField m_categoryValue;
	/**
	 * Starting name, compared with the raw field text in doOK and verifyValid to tell whether the
	 * user edited it.
	 */
	private String stored_category = "";
	private JLabel m_desc;
	private JTextField m_descValue;
	private String stored_desc = "";
	private JLabel m_label;
	private JTextField m_labelValue;
	private String stored_label = "";
	private JSeparator separator = new JSeparator();
	private JSeparator top_separator = new JSeparator();
	private JSeparator bottom_separator = new JSeparator();
	private JSeparator middle_separator = new JSeparator();
	private NodeInfo nodeData = null;
	private BounceCategory category = null;
	/**
	 * Text resources for every label, checkbox and error dialog on this panel.
	 */
	private Properties m_props;
	/**
	 * Bounce configuration passed to ReplyManagerUtils.categoryExists when verifyValid checks a
	 * renamed category for duplicates.
	 */
	private BulkEmailBounceConfig m_config = null;
	private JCheckBox m_save_cb = null;
	private boolean m_stored_scan = false;
	private JLabel m_days_label = null;
	private JTextField m_days_value = null;
	/**
	 * Expiration days held as the text put in the field, not as an int, so doOK compares strings;
	 * the same holds for m_stored_threshold.
	 */
	private String m_stored_days = "";
	private boolean m_stored_saving = false;
	private JCheckBox m_auto_cb = null;
	private JLabel m_auto_label = null;
	private JTextField m_auto_value = null;
	private String m_stored_threshold = "";
	private boolean m_stored_auto = false;
	private JCheckBox m_scan_cb = null;
	private JSeparator ma_separator = new JSeparator();
	private JCheckBox m_ma = null;
	private JRadioButton m_ma_failed_contact = null;
	private JRadioButton m_ma_response = null;
	private boolean stored_ma = false;
	private boolean stored_ma_failed_contact = false;
	private boolean stored_ma_response = false;
	/**
	 * Server queried for the MAWebAppURL property that decides whether the MA rows exist.
	 */
	private BulkEmailServer server = null;

	/**
	 * The category, text properties and config must all be in place before populate runs, since
	 * populate reads all three while building the fields.
	 */
	public GeneralTab(NodeInfo userData, BulkEmailServer server) {
		nodeData = userData;
		this.server = server;
		category = nodeData.getCategory();
		m_props = ReplyManagerUtils.getProperties();
		m_config = userData.getBounceConfig();
		populate();
	}

	/**
	 * Creates the components and snapshots the category's values first, then places them on a
	 * three-column GridBagLayout one row at a time. Any exception is only printed, so a failure
	 * partway, for example a null category, leaves the panel partly built.
	 */
	private void populate() {
		m_panel = this;
		// 25 pixels of left and right margin and of icon gap; nested rows use twice this, 50, as
		// their indent.
		int borderSize = 25;
		// Value fields and separators get weightx 2 against 0.1 for labels, so nearly all extra
		// width goes to them.
		int heavy = 2;
		try {
			GridBagConstraints c = new GridBagConstraints();
			m_panel.setLayout(new GridBagLayout());
			stored_desc = category.getDescription();
			stored_label = category.getLabel();
			m_categoryName = new JLabel(m_props.getProperty("Name.txt"));
			stored_category = category.getCategory();
			m_categoryValue = new JTextField(stored_category);
			m_desc = new JLabel(m_props.getProperty("DescriptionLabel.txt"));
			m_descValue = new JTextField(stored_desc);
			m_label = new JLabel(m_props.getProperty("LabelLabel.txt"));
			m_labelValue = new JTextField(stored_label);
			// Scan checkbox
			m_scan_cb = new JCheckBox(m_props.getProperty("Scan.txt"));
			// Option to save replies or not
			m_save_cb = new JCheckBox(m_props.getProperty("Saving.txt"));
			m_days_label = new JLabel(m_props
				.getProperty("SaveExpiration.txt"));
			// Five columns is only the preferred width; the number of digits is checked later by
			// verifyValid.
			m_days_value = new JTextField(5);
			m_auto_cb = new JCheckBox(m_props.getProperty("AutoOptOut.txt"));
			m_auto_label = new JLabel(m_props.getProperty("AutoThreshold.txt"));
			m_auto_value = new JTextField(5);
			// The panel listens to its own checkboxes so actionPerformed can toggle their
			// dependent fields.
			m_auto_cb.addActionListener(this);
			m_days_value.setText(Integer.toString(category
				.getSaveExpiration()));
			m_auto_value.setText(Integer.toString(category
				.getAutoOptOutThreshold()));
			// Snapshots are read back from the fields, so a save expiration of 30 is stored as
			// "30". Later typing " 30 " trims to "30" and counts as unchanged, while "030" differs
			// and still stores 30.
			m_stored_days = m_days_value.getText();
			m_stored_threshold = m_auto_value.getText();
			m_stored_saving = category.getSavingReplies();
			m_stored_scan = category.getScan();
			m_stored_auto = category.getAutoOptOuts();
			m_save_cb.addActionListener(this);
			m_top_label = new JLabel(ReplyManagerUtils.formatMessage(
				"FilterTitle.txt", stored_label));

			try {
				// A missing icon throws into the empty catch, and the title simply shows without
				// an image.
				ImageIcon ic = new ImageIcon(XMLUtility
					.urlFromFile("com/ralnoro/email/bouncemgr/res/Filter32.gif"));
				m_top_label.setIcon(ic);
				m_top_label.setIconTextGap(borderSize);
			} catch (Exception e) {
			}

			// Sets the same starting enabled state that actionPerformed keeps up after each click.
			if (category.getSavingReplies()) {
				m_save_cb.setSelected(true);
				m_days_label.setEnabled(true);
				m_days_value.setEnabled(true);
			} else {
				m_save_cb.setSelected(false);
				m_days_label.setEnabled(false);
				m_days_value.setEnabled(false);
			}

			if (category.getAutoOptOuts()) {
				m_auto_cb.setSelected(true);
				m_auto_label.setEnabled(true);
				m_auto_value.setEnabled(true);
			} else {
				m_auto_cb.setSelected(false);
				m_auto_label.setEnabled(false);
				m_auto_value.setEnabled(false);
			}

			// For HardBounce or SoftBounce, in any letter case, scanning is forced on and locked.
			// If such a category was stored with scan false, doOK sees the ticked box differ from
			// m_stored_scan and calls setScan(true).
			if (!category.getCategory().equalsIgnoreCase("HardBounce")
				&& !category.getCategory().equalsIgnoreCase("SoftBounce")) {
				m_scan_cb.setSelected(category.getScan());
			} else {
				m_scan_cb.setSelected(true);
				m_scan_cb.setEnabled(false);
			}

			// Bottom margin under the auto opt-out row: 30 when that row ends the panel, cut to 5
			// when the MA rows follow it.
			int bottomSize = 30;

			// MA options are only shown when the server has an MA web app URL
			String maWebAppURL = ServerProperties.getProperty(server,
				"MAWebAppURL", null);
			// A null default means a server without MAWebAppURL gets no MA controls, and m_ma and
			// both radio buttons stay null.
			if (maWebAppURL != null) {

				m_ma = new JCheckBox(
					m_props.getProperty("MAUserReplyFilter.txt"));
				m_ma_failed_contact = new JRadioButton(
					m_props.getProperty("MAIsFailedContact.txt"));
				m_ma_response = new JRadioButton(
					m_props.getProperty("MAIsResponse.txt"));
				// The group keeps at most one of the two radio buttons selected, so selecting one
				// deselects the other.
				ButtonGroup rg = new ButtonGroup();
				rg.add(m_ma_failed_contact);
				rg.add(m_ma_response);

				bottomSize = 5;
				stored_ma = category.isMaFilter();
				stored_ma_failed_contact = category.isMaFailedContact();
				stored_ma_response = category.isMaResponse();

				m_ma.setSelected(stored_ma);
				m_ma_failed_contact.setSelected(stored_ma_failed_contact);
				m_ma_response.setSelected(stored_ma_response);

				// The radio buttons are usable only while the MA checkbox is ticked;
				// actionPerformed keeps this in step afterward.
				m_ma_failed_contact.setEnabled(m_ma.isSelected());
				m_ma_response.setEnabled(m_ma.isSelected());

				m_ma.addActionListener(this);
			}

			// adding components
			int row = 0;

			// Reply Category title
			c.weightx = .1;
			// The one constraints object is reused for every component, and each block resets all
			// the fields it relies on so no value leaks from the row before.
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(10, borderSize, 5, 0);
			m_panel.add(m_top_label, c);

			row++;

			// separator
			c.weightx = heavy;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, borderSize, 0, borderSize);
			m_panel.add(top_separator, c);

			// Label
			row++;
			c.weightx = .1;
			c.gridx = 0;
			c.gridy = row;
			// Labels sit in column 0 and their text fields span columns 1–2 on the same row.
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, borderSize, 5, 0);
			m_panel.add(m_label, c);

			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 0, 5, borderSize);
			m_panel.add(m_labelValue, c);

			// separator
			row++;
			c.weightx = heavy;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(0, borderSize, 0, borderSize);
			m_panel.add(separator, c);

			// Description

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
			m_panel.add(m_desc, c);

			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 0, 5, borderSize);
			m_panel.add(m_descValue, c);

			// Filter group

			row++;
			c.weightx = .1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, borderSize, 0, 0);
			m_panel.add(m_categoryName, c);

			c.weightx = heavy;
			// Here the value sits in column 2 only, leaving column 1 empty in this row.
			c.gridx = 2;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 0, 5, borderSize);
			m_panel.add(m_categoryValue, c);

			// separator
			row++;
			c.weightx = heavy;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, borderSize, 0, borderSize);
			m_panel.add(middle_separator, c);

			// Scan checkbox
			row++;
			c.weightx = heavy;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, borderSize, 0, borderSize);
			m_panel.add(m_scan_cb, c);

			row++;
			c.weightx = heavy;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, borderSize, 0, borderSize);
			m_panel.add(separator, c);

			// Save Replies
			row++;
			c.weightx = .1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, borderSize, 0, 0);
			m_panel.add(m_save_cb, c);

			row++;
			c.weightx = .1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			// Indented to 50 pixels so the days row reads as a child of the save checkbox above
			// it.
			c.insets = new Insets(5, borderSize * 2, 5, 0);
			m_panel.add(m_days_label, c);

			c.weightx = heavy;
			c.gridx = 2;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.EAST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 0, 5, borderSize);
			m_panel.add(m_days_value, c);

			row++;
			c.weightx = heavy;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, borderSize, 0, borderSize);
			m_panel.add(bottom_separator, c);

			// Auto Opt Outs options

			row++;
			c.weightx = .1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, borderSize, 0, 0);
			m_panel.add(m_auto_cb, c);

			row++;
			c.weightx = .1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			// bottomSize, set earlier, closes the panel with 30 pixels, or leaves 5 before the MA
			// separator.
			c.insets = new Insets(5, borderSize * 2, bottomSize, 0);
			m_panel.add(m_auto_label, c);
			c.weightx = heavy;
			c.gridx = 2;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.EAST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 0, bottomSize, borderSize);
			m_panel.add(m_auto_value, c);

			// Uses the same test as the construction step, so these adds run only when m_ma and
			// the radio buttons exist.
			if (maWebAppURL != null) {
				// separator
				row++;
				c.weightx = .1;
				c.gridx = 0;
				c.gridy = row;
				c.gridwidth = 3;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1.0;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new Insets(5, borderSize, 0, borderSize);
				m_panel.add(ma_separator, c);

				// MA options
				row++;
				c.weightx = .1;
				c.gridx = 0;
				c.gridy = row;
				c.gridwidth = 3;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1.0;
				c.fill = GridBagConstraints.NONE;
				c.insets = new Insets(5, borderSize, 0, 0);
				m_panel.add(m_ma, c);
				row++;
				c.weightx = .1;
				c.gridx = 0;
				c.gridy = row;
				c.gridwidth = 3;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1.0;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new Insets(5, borderSize * 2, 0, 0);
				m_panel.add(m_ma_failed_contact, c);
				row++;
				c.weightx = .1;
				c.gridx = 0;
				c.gridy = row;
				c.gridwidth = 3;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1.0;
				c.fill = GridBagConstraints.HORIZONTAL;
				// Extra bottom space after the last MA option.
				c.insets = new Insets(5, borderSize * 2, 10, 0);
				m_panel.add(m_ma_response, c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies each edited value into the category and returns true if any setter ran. Name,
	 * description and label are compared untrimmed but stored trimmed, so "Foo" edited to "Foo "
	 * still calls setCategory("Foo") and returns true. Calling verifyValid first keeps the
	 * parseInt calls from throwing. If one does throw, the changes applied before it stay on the
	 * category, a dialog is posted, and the flag as it stood is returned.
	 */
	public boolean doOK() {

		boolean updateCategory = false;

		try {

			if (m_categoryValue != null && m_categoryValue.getText() != null
				&& !m_categoryValue.getText().equals(stored_category)) {
				category.setCategory(m_categoryValue.getText().trim());
				updateCategory = true;
			}
			if (m_descValue != null && m_descValue.getText() != null
				&& !m_descValue.getText().equals(stored_desc)) {
				category.setDescription(m_descValue.getText().trim());
				updateCategory = true;
			}
			if (m_labelValue != null && m_labelValue.getText() != null
				&& !m_labelValue.getText().equals(stored_label)) {
				category.setLabel(m_labelValue.getText().trim());
				updateCategory = true;
			}
			// Threshold and days are trimmed before comparing. verifyValid has already turned
			// down a non-numeric entry, so parseInt does not throw here.
			if (m_auto_value.getText() != null
				&& !m_auto_value.getText().trim().equals(m_stored_threshold)) {
				category
					.setAutoOptOutThreshold(Integer.parseInt(m_auto_value
						.getText().trim()));
				updateCategory = true;
			}

			if (m_days_value.getText() != null
				&& !m_days_value.getText().trim().equals(m_stored_days)) {
				category.setSaveExpiration(Integer.parseInt(m_days_value
					.getText().trim()));
				updateCategory = true;
			}

			if (m_stored_auto != m_auto_cb.isSelected()) {
				category.setAutoOptOuts(m_auto_cb.isSelected());
				updateCategory = true;
			}
			if (m_stored_saving != m_save_cb.isSelected()) {
				category.setSavingReplies(m_save_cb.isSelected());
				updateCategory = true;
			}
			if (m_stored_scan != m_scan_cb.isSelected()) {
				category.setScan(m_scan_cb.isSelected());
				updateCategory = true;
			}

			// Because the two buttons share a group, switching from one to the other usually flips
			// both, so both setters run.
			if (m_ma_failed_contact != null
				&& stored_ma_failed_contact != m_ma_failed_contact
					.isSelected()) {
				category.setIsMaFailedContact(m_ma_failed_contact.isSelected());
				updateCategory = true;
			}

			if (m_ma_response != null
				&& stored_ma_response != m_ma_response.isSelected()) {
				category.setIsMaResponse(m_ma_response.isSelected());
				updateCategory = true;
			}

			// Null means the MA controls were never built, and the category's MA settings are left
			// as they are.
			if (m_ma != null && stored_ma != m_ma.isSelected()) {
				category.setIsMaFilter(m_ma.isSelected());
				updateCategory = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			EmailServerClientUtils.postExceptionDialog(this, e);
		}

		return updateCategory;
	}

	/**
	 * Runs the checks in a fixed order and stops at the first failure, showing one error dialog
	 * and returning false. Name, description and label must not be blank after trimming. A renamed
	 * category must not match an existing one. A ticked MA filter needs one of its options chosen.
	 * Both numbers must pass the pattern.
	 */
	public boolean verifyValid() {
		if (m_categoryValue.getText() == null
			|| m_categoryValue.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, m_props
				.getProperty("CategoryRequired.txt"), m_props
				.getProperty("ReqMiss.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		} else if (!m_categoryValue.getText().equals(stored_category)
			&& ReplyManagerUtils.categoryExists(m_categoryValue.getText()
				.trim(), m_config)) {
			JOptionPane.showMessageDialog(this, m_props
				.getProperty("DuplicateCategory.txt"), m_props
				.getProperty("DuplicateName.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		} else if (m_descValue.getText() == null
			|| m_descValue.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, m_props
				.getProperty("DescriptionRequired.txt"), m_props
				.getProperty("ReqMiss.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		} else if (m_labelValue.getText() == null
			|| m_labelValue.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, m_props
				.getProperty("LabelRequired.txt"), m_props
				.getProperty("ReqMiss.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		} else if (m_ma != null && m_ma.isSelected()
			&& !m_ma_failed_contact.isSelected()
			&& !m_ma_response.isSelected()) {
			JOptionPane.showMessageDialog(this, m_props
				.getProperty("MAPickWhere.txt"), m_props.getProperty("Error.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		} else if (!m_auto_value.getText().trim().matches("[-+]?\\d{1,9}")) {
			// The error message is the field's own label followed by the rejected entry.
			JOptionPane.showMessageDialog(this, m_auto_label.getText() + " "
				+ m_auto_value.getText(), m_props.getProperty("Error.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		} else if (!m_days_value.getText().trim().matches("[-+]?\\d{1,9}")) {
			JOptionPane.showMessageDialog(this, m_days_label.getText() + " "
				+ m_days_value.getText(), m_props.getProperty("Error.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Fires for the save, auto opt-out and MA checkboxes. The MA radio buttons change only when
	 * the MA box is the source. The save and auto rows are recalculated on every event whatever
	 * the source, which is harmless since they just mirror their checkboxes' current state.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == m_ma) {
			m_ma_failed_contact.setEnabled(this.m_ma.isSelected());
			m_ma_response.setEnabled(this.m_ma.isSelected());
		}

		if (m_save_cb.isSelected()) {
			m_days_label.setEnabled(true);
			m_days_value.setEnabled(true);
		} else {
			m_days_label.setEnabled(false);
			m_days_value.setEnabled(false);
		}

		if (m_auto_cb.isSelected()) {
			m_auto_label.setEnabled(true);
			m_auto_value.setEnabled(true);
		} else {
			m_auto_label.setEnabled(false);
			m_auto_value.setEnabled(false);
		}
	}
}
