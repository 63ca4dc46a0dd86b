/*
 * Lets the user choose the content type of a new broadcast in one wizard step. A combo box lists
 * localized built-in types (static only when the server flag allows it, then dynamic,
 * multi-channel and SMS), followed by the ASP providers fetched from the server. The constructor
 * loads the providers before building widgets, initialize preselects the entry matching the last
 * saved type, and actionPerformed updates a description label on each selection. validateData
 * copies the choice into the shared NewBroadcastInfo and the wizard preferences, and
 * getConditionState later reads that type to return the next branch, "email" or "data".
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.asp.AspRenderer;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.rmi.asp.AspProvider;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSeparator;

public class ContentTypePanel extends WAPropertyTab implements ActionListener {

	private static final long serialVersionUID = 1L;
	private WAPanel m_panel;
	private JLabel m_header;
	private JSeparator m_separator;
	/**
	 * Holds a mix of localized String entries and AspProvider objects, so every reader of the
	 * selected item checks its type first.
	 */
	private JComboBox m_type_combo;
	private JLabel m_type_description;
	private JLabel m_type_label;
	private BulkEmailServer m_emailServer;
	private Properties m_props;
	private NewBroadcastInfo newBroadcast;
	private BroadcastWizard m_wizard;
	/**
	 * Stays null when the provider fetch fails; initialize then lists only the built-in types.
	 */
	private Vector m_asps;

	/**
	 * Constructor for the panel that selects the type of content to be
	 * delivered (static, dynamic, multi-channel, SMS or an ASP provider).
	 * 
	 * @param wizard
	 *            The broadcast wizard that owns this panel
	 */
	public ContentTypePanel(BroadcastWizard wizard) {
		m_wizard = wizard;
		m_emailServer = wizard.getBulkEmailServer();
		newBroadcast = wizard.getNewBroadcast();
		m_props = EmailServerClientUtils.getProperties();

		// The ASP providers are fetched from the server and the widgets built on the calling
		// thread, so every widget field exists once the constructor returns.
		try {
			// If the server call throws, the trace is printed and construction goes on without
			// providers.
			m_asps = m_emailServer.getAspProviderManager().getAspProviders();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// initialize must run first, because layoutWidgets adds the widgets it creates.
		initialize();
		layoutWidgets();
	}

	/**
	 * Routine to instantiate all of the panel widgets
	 */
	protected void initialize() {
		Vector combobox_entries = new Vector();
		// Compared after trimming and ignoring case against each entry's display name, so the
		// saved type is matched by name and not by position.
		String last_broadcastType = m_wizard.getWizardPreferences().getLastBroadcastType();

		m_header = new JLabel(m_props.getProperty("BroadcastType.txt"));
		m_separator = new JSeparator();

		m_panel = new WAPanel();

		m_type_label = new JLabel(m_props.getProperty("BroadcastType2.txt"));
		m_type_description = new JLabel("");
		m_type_description.setPreferredSize(new Dimension(500, 180));

		// Static is added only when the server property is true, so the positions of all later
		// entries shift by one; this is why the saved index is found by name.
		if (ServerProperties.getBoolean(m_wizard.getBulkEmailServer(), "StaticEmailSupported")) {
			combobox_entries.add(m_props.getProperty("Static.txt"));
		}
		combobox_entries.add(m_props.getProperty("Dynamic.txt"));

		combobox_entries.add(m_props.getProperty("MultiChannel.txt"));
		combobox_entries.add(m_props.getProperty("SMS.txt"));

		if (m_asps != null) {
			for (int i = 0; i < m_asps.size(); i++)
				combobox_entries.add(m_asps.get(i));

		}

		// Defaults to 0, so the first entry is selected when no name matches. Example: static
		// supported and last type equal to the dynamic text gives entries [static, dynamic, …] and
		// the loop stops at i = 1.
		int index = 0;
		for (int i = 0; i < combobox_entries.size(); i++) {
			String item = "";
			Object o = combobox_entries.get(i);
			if (o instanceof AspProvider) {
				try {
					// If getName throws, the trace is printed and the loop moves on to the next
					// entry.
					item = ((AspProvider) o).getName();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				item = (String) o;
			}
			if (last_broadcastType.trim().equalsIgnoreCase(item)) {
				index = i;
				break;
			}
		}
		m_type_combo = new JComboBox(combobox_entries);
		m_type_combo.setRenderer(new AspRenderer());
		// The selection is set before the listener is attached, so it does not trigger
		// actionPerformed; the explicit call below fills the description for the initial entry.
		m_type_combo.setSelectedIndex(index);
		m_type_combo.addActionListener(this);

		// Passing null works because actionPerformed reads only the combo box, never its event.
		actionPerformed(null);
	}

	/**
	 * Builds a two-column grid: header and separator span rows 0 and 1, label and combo share row
	 * 2, and the description spans row 3. Because c is reused, the insets set for the first rows
	 * carry over to the label and combo.
	 */
	protected void layoutWidgets() {
		GridBagConstraints c = new GridBagConstraints();

		m_panel.setLayout(new GridBagLayout());

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_header, c);

		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_separator, c);

		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		m_panel.add(m_type_label, c);

		c.gridx = 1;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		m_panel.add(m_type_combo, c);

		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		// NONE keeps the description at its 500x180 preferred size instead of stretching it.
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_type_description, c);

		add(m_panel);
	}

	/*
	 * Validating data looks at what combobox item is selected and stores its
	 * name as the broadcast type (and the ASP provider, if one is selected).
	 */
	public boolean validateData() {
		// Always returns true. An ASP provider stores its name as the type and the provider
		// itself; a built-in entry stores its string. If getName throws, nothing is stored.
		Object o = m_type_combo.getSelectedItem();
		if (o instanceof AspProvider) {
			try {
				m_wizard.getWizardPreferences().setLastBroadcastType(((AspProvider) o).getName());
				newBroadcast.setBroadcastType(((AspProvider) o).getName());
				newBroadcast.setAspProvider((AspProvider) o);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		} else {
			m_wizard.getWizardPreferences().setLastBroadcastType(o.toString());
			newBroadcast.setBroadcastType(o.toString());
		}
		return true;
	}

	/**
	 * Tags the change "ContentType" so wizard listeners know which step changed.
	 */
	public void onNext() {
		if (m_wizard != null)
			m_wizard.fireNewBroadcastChangedListener("ContentType");
	}

	public String getHelpTopic() {
		return this.getClass().getName();
	}

	/**
	 * ActionPerformed Routine to perform the action upon the selection
	 * 
	 */

	public void actionPerformed(ActionEvent e) {
		// Matches the selected text against each localized type name, ignoring case; anything
		// unmatched gets a blank description.
		Object o = m_type_combo.getSelectedItem();
		if (o instanceof AspProvider) {
			try {
				m_type_description.setText(((AspProvider) o).getDesc());
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		} else if (o.toString().equalsIgnoreCase(m_props.getProperty("Static.txt"))) {
			m_type_description.setText(m_props.getProperty("StaticDesc.txt"));
		} else if (o.toString().equalsIgnoreCase(m_props.getProperty("Dynamic.txt"))) {
			m_type_description.setText(m_props.getProperty("DynamicDesc.txt"));
		} else if (o.toString().equalsIgnoreCase(m_props.getProperty("SMS.txt"))) {
			m_type_description.setText(m_props.getProperty("SMSDesc.txt"));
		} else if (o.toString().equalsIgnoreCase(m_props.getProperty("Clickatell.txt"))) {
			m_type_description.setText(m_props.getProperty("ClickatellDesc.txt"));
		} else if (o.toString().equalsIgnoreCase(m_props.getProperty("MultiChannel.txt"))) {
			m_type_description.setText(m_props.getProperty("MultiChannelDesc.txt"));
		} else {
			m_type_description.setText("");
		}
	}

	/***
	 * Returns "email" for static or dynamic broadcasts when the server defines
	 * email variables, marking the user source panel as already handled;
	 * otherwise returns "data".
	 */
	public String getConditionState() {
		// Without the EmailVariables property, "data" is returned for every type and
		// UserSourcePanel is left untouched.
		String columns = ServerProperties.getProperty(m_emailServer, "EmailVariables", null);
		if (columns == null)
			return "data";

		// Example: type dynamic with EmailVariables defined sets UserSourcePanel and returns
		// "email"; multi-channel falls through to "data".
		if (newBroadcast.getBroadcastType().equalsIgnoreCase(m_props.getProperty("Static.txt")) || newBroadcast.getBroadcastType().equalsIgnoreCase(m_props.getProperty("Dynamic.txt"))) {
			// Records that the user source step is covered; DataSourcePanelContainer.validateData
			// removes this key again.
			newBroadcast.getBroadcastProperties().setProperty("UserSourcePanel", "true");
			return "email";
		}

		return "data";
	}
}
