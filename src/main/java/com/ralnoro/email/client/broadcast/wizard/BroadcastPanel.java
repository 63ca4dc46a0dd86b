/*
 * First wizard page, which collects the broadcast's name, description and group, plus an
 * application identifier when the server configures an identifier lister. The constructor fetches
 * the identifier list before building widgets, because initialize and layoutWidgets both decide
 * from whether that list is null if the identifier row exists. layoutWidgets also proposes a
 * default name, adding a numbered suffix until the server reports it unused in the initial group,
 * unless the server's "NetConservation" setting is true. validateData checks that the name is
 * non-empty and unused in the chosen group, writes the fields into the shared NewBroadcastInfo,
 * stores the chosen identifier as a preference and notifies the wizard. Choosing an identifier can
 * also send the broadcast to a server-side correlation class that may rewrite the description.
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.BroadcastGroupSelectorPanel;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.visuals.common.SmartComboBox;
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

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 * Wizard panel that describes the broadcast being created.
 */
public class BroadcastPanel extends WAPropertyTab implements ActionListener {

	private static final long serialVersionUID = 1L;

	private WAPanel m_panel;

	private JLabel m_header; // Heading label

	private JSeparator m_separator; // Separator

	private JLabel m_name; // Name label

	private JTextField name_entry; // Name entry field

	private JLabel m_desc; // Description label

	private JTextField desc_entry; // Description entry field

	private JLabel m_group;

	private BroadcastGroupSelectorPanel group_panel;

	private BulkEmailServer m_emailServer;

	private Properties m_props; // Localized text properties

	private NewBroadcastInfo newBroadcast;
	
	private BroadcastWizard m_wizard;
	
	private BulkEmailBroadcastGroup m_current_group = null;
	
	private JLabel m_appid;
	
	private SmartComboBox m_appid_field;
	
	private Vector m_appid_list = null;

	/**
	 * m_appid_list stays null when "AppIdListerClass" is unset or fetching fails, and the
	 * identifier label and combo are then never laid out.
	 */
	public BroadcastPanel (BroadcastWizard wizard) {
		
		m_wizard = wizard;
		m_emailServer = wizard.getBulkEmailServer();
		newBroadcast = wizard.getNewBroadcast();
		m_props = EmailServerClientUtils.getProperties();
		if (ServerProperties.getProperty(m_emailServer,"AppIdListerClass",null) != null) {
			try {
				m_appid_list = m_emailServer.getApplicationIdentifiers();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		initialize();
		layoutWidgets();
		m_appid_field.updateUI();
	}

	/**
	 * Initialize the panel's widgets.
	 */
	protected void initialize () {
		m_header = new JLabel(m_props.getProperty("NewBroadcast.txt"));
		m_header.setPreferredSize(new Dimension(500,90));
		m_name = new JLabel(m_props.getProperty("BroadcastName.txt"));
		m_desc = new JLabel(m_props.getProperty("BroadcastDescription.txt"));

		m_separator = new JSeparator();

		name_entry = new JTextField();
		desc_entry = new JTextField();
		m_group = new JLabel(m_props.getProperty("Wizard.Group.txt"));
		
		m_appid = new JLabel(m_props.getProperty("ApplicationIdentifier.txt"));
		m_appid_field = new SmartComboBox("_null_",-9999);
		m_appid_field.setMaxWidth(512);
		m_appid_field.addActionListener(this);
		m_appid_field.setEditable(true);
		// The combo's natural height is used to give the combo, name and description fields a
		// 100-pixel preferred width at that same height.
		Dimension d = m_appid_field.getPreferredSize();
		m_appid_field.setPreferredSize(new Dimension(100,d.height));
		m_appid_field.setMaximumSize(new Dimension(100,d.height));
		
		name_entry.setPreferredSize(new Dimension(100,d.height));
		name_entry.setMaximumSize(new Dimension(100,d.height));
		
		desc_entry.setPreferredSize(new Dimension(100,d.height));
		desc_entry.setMaximumSize(new Dimension(100,d.height));
		
		// Preselects the last item whose text matches the stored "sem.last_appid" preference,
		// ignoring case; with no match the first item is chosen, and an empty list selects
		// nothing.
		if (m_appid_list != null) {
			int selpos = 0;
			for (int i=0; i < m_appid_list.size(); i++) {
				String l = WizardPreferences.m_prefs.get("sem.last_appid","");
				if (m_appid_list.get(i).toString().equalsIgnoreCase(l)) {
					selpos = i;
				}
				m_appid_field.addItem(m_appid_list.get(i));
			}
			if (m_appid_list.size() > 0) {
				m_appid_field.setSelectedIndex(selpos);
			}			
			d = m_appid_field.getPreferredSize();
			m_appid_field.setPreferredSize(new Dimension(100,d.height));
			m_appid_field.updateUI();
		}
		
		// The wizard's initial group seeds the selector and is also the group used below to check
		// the default name.
		m_current_group = m_wizard.getInitializedGroup();
		group_panel = new BroadcastGroupSelectorPanel(m_emailServer, m_current_group);
				
		// The group selector is given 100 pixels of height when the identifier row is present and
		// 150 otherwise.
		if (m_appid_list != null) {
			group_panel.setPreferredSize(new Dimension(450,100));
		} else {
			group_panel.setPreferredSize(new Dimension(450,150));			
		}

		m_panel = new WAPanel();
	}

	/**
	 * Layout the widgets on the panel.
	 */
	protected void layoutWidgets () {
		GridBagConstraints c = new GridBagConstraints();
		int row = 0;

		m_panel.setLayout(new GridBagLayout());

		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 10, 5, 10);
		m_panel.add(m_header, c);
		
		row++;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 10, 5, 10);
		m_panel.add(m_separator, c);

		row++;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 10, 5, 10);
		m_panel.add(m_name, c);

		row++;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 10, 5, 10);
		m_panel.add(name_entry, c);

		row++;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 10, 5, 10);
		m_panel.add(m_desc, c);

		row++;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 10, 5, 10);
		m_panel.add(desc_entry, c);
		
		// Rows so far are 0 to 5; with identifiers the group label lands on row 8 and its selector
		// on 9, otherwise on 6 and 7.
		row++;		
		
		if (m_appid_list != null) {
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new Insets(5, 10, 5, 10);
			m_panel.add(m_appid, c);
			
			row++;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 10, 5, 10);
			m_panel.add(m_appid_field, c);
			row++;
		}
		
		
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 10, 5, 0);
		m_panel.add(m_group, c);
		
		row++;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5, 20, 5, 0);
		m_panel.add(group_panel, c);

		add(m_panel);
		
		// If the base name already exists, the loop tries the base followed by " (1)", then " (2)"
		// and so on; an exception ends the search and keeps the last candidate tried.
		String cname = m_props.getProperty("NewCampName.txt");
		if (ServerProperties.getBoolean(m_emailServer,"NetConservation") == false) {
			int count = 1;
			try {
				while (m_emailServer.broadcastExists(m_current_group,cname)) {
					cname = (m_props.getProperty("NewCampName.txt")) + " (" + (count++) + ")";
				}
			} catch (Exception e) {
				
			}
		}
		name_entry.setText(cname);
		// Selecting the suggestion means the first keystroke replaces it.
		name_entry.selectAll();
	}
	
	public boolean validateData() {
		if (name_entry.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, m_props.getProperty("SpecifyName.txt"),
					m_props.getProperty("NameRequired.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// The group is re-read from the selector because the user may have picked a different one
		// since initialization.
		m_current_group = group_panel.getGroup();

		// If the existence check itself throws, the error is printed and validation goes on as
		// though the name were unique.
		try {
			if (m_emailServer.broadcastExists(m_current_group, name_entry.getText().trim())) {
				JOptionPane.showMessageDialog(this,
					m_props.getProperty("SpecifyUniqueName.txt"),
					m_props.getProperty("NameExists.txt"),
					JOptionPane.ERROR_MESSAGE);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		newBroadcast.setName(name_entry.getText().trim());
		newBroadcast.setDescription(desc_entry.getText().trim());		
		newBroadcast.setGroup(m_current_group);
		
		try {
			if (m_appid_list != null) {
				String v = m_appid_field.getSelectedItem().toString();
				// The text before the first "(" becomes the identifier, e.g. "ABC (Billing)" gives
				// "ABC", while the full item text is saved as the preference so initialize can
				// match it against item text later.
				String[] values = v.split("\\(");
				newBroadcast.setAppid(values[0].trim());
				WizardPreferences.m_prefs.put("sem.last_appid",m_appid_field.getSelectedItem().toString());
				m_wizard.fireNewBroadcastChangedListener("appid");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	public String getHelpTopic() {
		return getClass().getName();
	}

	/**
	 * Acts on combo events only when "AppIdCorrelationClass" is configured: sets the identifier as
	 * validateData does, copies the untrimmed description, and calls "correlateContent" on that
	 * class with the broadcast as its single Object-typed argument.
	 */
	public void actionPerformed(ActionEvent e) {
		String c = ServerProperties.getProperty(m_emailServer,"AppIdCorrelationClass",null);
		BulkEmailServer server = null;
		try {
			if (c != null) {
				try {
					if (m_appid_list != null) {
						String v = m_appid_field.getSelectedItem().toString();
						String[] values = v.split("\\(");
						newBroadcast.setAppid(values[0].trim());
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				server = m_wizard.getBulkEmailServer();
				Vector sig = new Vector();
				Vector parms = new Vector();
				sig.add(Object.class);
				parms.add(newBroadcast);
				if (desc_entry.getText() != null) {
					newBroadcast.setDescription(desc_entry.getText());
				} else {
					newBroadcast.setDescription("");					
				}
				newBroadcast.insureSerializable();
				NewBroadcastInfo massaged = (NewBroadcastInfo) server.invokeRemoteMethod(c,
						"correlateContent", sig, parms);
				// Only the description is taken from the returned broadcast, and only when both
				// the result and its description are non-null.
				if (massaged != null && massaged.getDescription() != null) {
					desc_entry.setText(massaged.getDescription());
				}
			}
		} catch (Exception ex) {
			// Any failure in the correlation call is reported to the user in a dialog rather than
			// only printed.
			EmailServerClientUtils.postExceptionDialog(this,ex);
		}
	}

}
