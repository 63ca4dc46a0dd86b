/*
 * Builds the read-mostly "general" page of a group's property sheet: an icon and editable name,
 * the group type, an editable description, path, moniker, an optional contents count, and creation
 * and modification times. The constructor records whether the group is the root and loads the
 * client's localized text. It then calls populate, which reads everything from the group and
 * server once and lays it out in a GridBagLayout. doOK later compares the edited fields against
 * the values captured in populate and sends only the changes to the server, so populate must have
 * run first.
 */
package com.ralnoro.email.client.group.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 * The <code>GeneralTab</code> class represents
 * the general tabs of the property sheet
 */
public class GeneralTab extends JPanel {
	private static final long serialVersionUID = 1L;

	private JPanel m_panel = this;
	private ImageIcon m_icon;
	private JLabel m_iconLabel;
	private JTextField m_nameValue;
	/**
	 * Text first placed in the name field and the value doOK compares against to detect a rename;
	 * for the root and special resource paths it is a localized label rather than the group's real
	 * name.
	 */
	private String stored_name = ""; // old display name of group
	private JLabel m_desc;
	private JTextField m_descValue;
	private JLabel m_path;
	private JLabel m_pathValue;
	/**
	 * Description as read from the group, kept so doOK only calls the server when the user
	 * actually changed it.
	 */
	private String stored_desc = ""; // old description of group
	private JLabel m_monikerLabel;
	private JLabel m_monikerValue;
	private JLabel m_modified;
	private JLabel m_modifiedValue;
	private JLabel m_created;
	private JLabel m_createdValue;
	private JLabel m_type;
	private JLabel m_typeValue;
	private JLabel m_contents;
	private JLabel m_contentsValue;
	private JSeparator  m_separator = new JSeparator();
	private JSeparator  m_separator2 = new JSeparator();
	private BulkEmailBroadcastGroup m_group = null;
	private Properties m_props;
	private BulkEmailServer m_server;
	/**
	 * True when the group path is a single character, i.e. the top of the group tree; such a group
	 * is never renamed.
	 */
	private boolean m_root = false;
	/**
	 * Starts true and is cleared by populate for the root, the fixed resource folders and groups
	 * carrying a DisplayKey; it decides both whether the name field is editable and whether doOK
	 * may rename.
	 */
	private boolean renameAble = true;
	/**
	 * Constructor for the tab
	 * 
	 * @param server
	 *            BulkEmailServer we are talking about
	 * @param group
	 *            The group we are editing
	 */
	public GeneralTab(BulkEmailServer server, BulkEmailBroadcastGroup group) {
		this.m_group = group;
		try {
			// A path of length one marks the root; if the call throws, the group is treated as
			// non-root.
			if (group.getGroupPath().length() == 1) {
				this.m_root = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.m_server = server;
		// Loaded before populate because every label text there is looked up in these properties.
		m_props = EmailServerClientUtils.getProperties();
		this.populate();
	}

	/**
	 * Populates the GridBagLayout with the appropriate
	 * elements required to get this functionality
	 */
	private void populate() {
		int borderSize = 25;
		double heavy = 2.00;
		try {

			GridBagConstraints c = new GridBagConstraints();

			this.m_panel.setLayout(new java.awt.GridBagLayout());

			// Stays null if loading the icon throws before the lookup, which leaves the type value
			// label empty.
			String typeStr = null;
			try {
				if (this.m_group instanceof ResourceGroup) {
					this.m_icon = new ImageIcon(XMLUtility
							.urlFromFile("com/ralnoro/email/client/res/" + "ServerFolder.gif"));
					typeStr = m_props.getProperty("ResourceGroup.txt");
				} else {
					this.m_icon = new ImageIcon(XMLUtility
							.urlFromFile("com/ralnoro/email/client/res/" + "BulkEmailFolder.gif"));
					typeStr = m_props.getProperty("Group.txt");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.m_iconLabel = new JLabel(this.m_icon);

			// Root groups show a localized label instead of their own name; the checks below may
			// override this again.
			if (!this.m_root) {
				this.stored_name = this.m_group.getName();
			}  else {
				this.stored_name = m_props.getProperty("Broadcasts.txt");
			}

			// Fixed resource folders get localized names and cannot be renamed. For example, the
			// path "\\" is one character long, so it is also the root: stored_name is first set to
			// the Broadcasts text and then replaced by the HostedResources text.
			if (m_group instanceof ResourceGroup) {
				if (m_group.getGroupPath().equals("\\images")) {
					this.stored_name = m_props.getProperty("ImageNode.txt");
					this.renameAble = false;
				}
			}
			if (m_group instanceof ResourceGroup) {
				if (m_group.getGroupPath().equals("\\links")) {
					this.stored_name = m_props.getProperty("LinksNode.txt");
					this.renameAble = false;
				}
			}

			if (m_group instanceof ResourceGroup) {
				if (m_group.getGroupPath().equals("\\")) {
					this.stored_name = m_props.getProperty("HostedResources.txt");
					this.renameAble = false;
				}
			}

			this.m_nameValue = new JTextField(this.stored_name, 40);
			if (this.m_root) {
				this.renameAble = false;
			}

			// A group can name a key in the client properties as its display text; the name shown
			// is that value, falling back to stored_name, and renaming is switched off.
			// stored_name itself is left unchanged.
			String displayKey = m_group.getProperties().getProperty(
					"DisplayKey", null);
			if (displayKey != null) {
				String displayValue = this.m_props.getProperty(displayKey,
						this.stored_name);
				this.m_nameValue.setText(displayValue);
				renameAble = false;
			}

			this.m_nameValue.setEditable(this.renameAble);

			this.m_desc = new JLabel(this.m_props
					.getProperty("DescriptionColon.txt"));
			this.stored_desc = this.m_group.getDescription();
			this.m_descValue = new JTextField(this.stored_desc, 40);

			this.m_path = new JLabel(this.m_props.getProperty("Path.txt"));
			this.m_pathValue = new JLabel(this.m_group.getGroupPath());

			this.m_monikerLabel = new JLabel(this.m_props
					.getProperty("MonikerColon.txt"));
			this.m_monikerValue = new JLabel(this.m_group.getMoniker());

			DateFormat dateFormat = DateFormat.getDateTimeInstance(
					DateFormat.LONG, DateFormat.LONG);

			// Only resource groups get a contents row. Members that are themselves resource groups
			// count as subgroups and everything else as resources, so 3 files and 2 subfolders
			// give "3" and "2" to the message. For other groups m_contents stays null, which later
			// skips this row.
			if (this.m_group instanceof ResourceGroup) {
				this.m_contents = new JLabel(this.m_props
						.getProperty("GroupContents.txt"));
				Vector members = this.m_server
						.getResourceGroupMembers((ResourceGroup) this.m_group);
				int resourceCount = 0;
				int groupCount = 0;
				Object member;

				for (int i = 0; i < members.size(); i++) {
					member = members.get(i);
					if (member instanceof ResourceGroup) {
						++groupCount;
					} else {
						++resourceCount;
					}
				}
				String contentsText = EmailServerClientUtils.formatMessage(
						"GroupContentsValue.txt", Integer
								.toString(resourceCount), Integer
								.toString(groupCount));
				this.m_contentsValue = new JLabel(contentsText);

			}

			this.m_modified = new JLabel(this.m_props
					.getProperty("ModifiedColon.txt"));
			// The group's times are taken as milliseconds since the epoch and shown in the long
			// date and time style of the default locale.
			this.m_modifiedValue = new JLabel(dateFormat.format(new Date(
					this.m_group.getLastModified())));

			this.m_created = new JLabel(this.m_props.getProperty("CreatedColon.txt"));
			this.m_createdValue = new JLabel(dateFormat.format(new Date(
					this.m_group.getCreationTime())));

			this.m_type = new JLabel(this.m_props.getProperty("CType.txt"));
			this.m_typeValue = new JLabel(typeStr);

			// Do the layout stuff

			int row = 0;

			// Each row puts a label in column 0 with a small weight and its value in column 1
			// spanning three columns with weight heavy, so extra width goes mostly to the values.
			// The same constraints object is reused, so every field is reset before each add.
			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = java.awt.GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = java.awt.GridBagConstraints.NONE;
			// The first row gets the full border on top and left so the icon and name sit away
			// from the tab edge.
			c.insets = new java.awt.Insets(borderSize, borderSize, 5, 0);
			this.m_panel.add(this.m_iconLabel, c);

			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = java.awt.GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = java.awt.GridBagConstraints.HORIZONTAL;
			c.insets = new java.awt.Insets(borderSize, 5, 5, borderSize);
			this.m_panel.add(this.m_nameValue, c);

			++row;

			// Separators span all four columns with side insets only, giving a full-width rule
			// between sections.
			c.weightx = heavy;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 4;
			c.gridheight = 1;
			c.anchor = java.awt.GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = java.awt.GridBagConstraints.HORIZONTAL;
			c.insets = new java.awt.Insets(0, borderSize, 0,
					borderSize);
			this.m_panel.add(this.m_separator2, c);

			++row;

			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = java.awt.GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = java.awt.GridBagConstraints.VERTICAL;
			c.insets = new java.awt.Insets(5, borderSize, 5, 0);
			this.m_panel.add(this.m_type, c);

			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = java.awt.GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = java.awt.GridBagConstraints.VERTICAL;
			c.insets = new java.awt.Insets(5, 5, 5, 0);
			this.m_panel.add(this.m_typeValue, c);

			++row;

			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = java.awt.GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = java.awt.GridBagConstraints.NONE;
			c.insets = new java.awt.Insets(5, borderSize, 5, 0);
			this.m_panel.add(this.m_desc, c);

			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = java.awt.GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = java.awt.GridBagConstraints.HORIZONTAL;
			c.insets = new java.awt.Insets(5, 5, 5, borderSize);
			this.m_panel.add(this.m_descValue, c);

			++row;

			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = java.awt.GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = java.awt.GridBagConstraints.VERTICAL;
			c.insets = new java.awt.Insets(5, borderSize, 5, 0);
			this.m_panel.add(this.m_path, c);

			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = java.awt.GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = java.awt.GridBagConstraints.VERTICAL;
			c.insets = new java.awt.Insets(5, 5, 5, 0);
			this.m_panel.add(this.m_pathValue, c);

			++row;

			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = java.awt.GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = java.awt.GridBagConstraints.NONE;
			c.insets = new java.awt.Insets(5, borderSize, 5, 0);
			this.m_panel.add(this.m_monikerLabel, c);

			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = java.awt.GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = java.awt.GridBagConstraints.NONE;
			c.insets = new java.awt.Insets(5, 5, 5, 0);
			this.m_panel.add(this.m_monikerValue, c);

			++row;

			c.weightx = heavy;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 4;
			c.gridheight = 1;
			c.anchor = java.awt.GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = java.awt.GridBagConstraints.HORIZONTAL;
			c.insets = new java.awt.Insets(0, borderSize, 0,
					borderSize);
			this.m_panel.add(this.m_separator, c);
			++row;

			// From here value cells span one column and share the label weight of 0.1, so the
			// bottom rows no longer stretch their values across the tab.
			heavy = 0.10;

			if (this.m_contents != null) {
				c.weightx = 0.1;
				c.gridx = 0;
				c.gridy = row;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.anchor = java.awt.GridBagConstraints.WEST;
				c.weighty = 1.0;
				c.fill = java.awt.GridBagConstraints.VERTICAL;
				c.insets = new java.awt.Insets(5, borderSize, 5, 0);
				this.m_panel.add(this.m_contents, c);

				c.weightx = heavy;
				c.gridx = 1;
				c.gridy = row;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.anchor = java.awt.GridBagConstraints.WEST;
				c.weighty = 1.0;
				c.fill = java.awt.GridBagConstraints.VERTICAL;
				c.insets = new java.awt.Insets(5, 5, 5, 0);
				this.m_panel.add(this.m_contentsValue, c);
				c.weightx = 0.1;
			}

			// The row index advances even when the contents row was skipped; a grid row with no
			// components takes no space in GridBagLayout.
			++row;

			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = java.awt.GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = java.awt.GridBagConstraints.VERTICAL;
			c.insets = new java.awt.Insets(5, borderSize, 5, 0);
			this.m_panel.add(this.m_created, c);

			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = java.awt.GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = java.awt.GridBagConstraints.VERTICAL;
			c.insets = new java.awt.Insets(5, 5, 5, 0);
			this.m_panel.add(this.m_createdValue, c);
			c.weightx = 0.1;

			++row;

			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = java.awt.GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = java.awt.GridBagConstraints.VERTICAL;
			// The large bottom inset on the last row leaves blank space under the dates.
			c.insets = new java.awt.Insets(5, borderSize, 50, 0);
			this.m_panel.add(this.m_modified, c);

			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = java.awt.GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = java.awt.GridBagConstraints.VERTICAL;
			c.insets = new java.awt.Insets(5, 5, 50, 0);
			this.m_panel.add(this.m_modifiedValue, c);
			c.weightx = 0.1;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean verifyValid() {
		if (m_server != null) {
			return true;
		}

		return true;
	}

	/**
	 * Returns true even when a server call fails; the failure is shown in an exception dialog
	 * instead.
	 */
	public boolean doOK() {
		try {
			// The comparison uses the untrimmed text but the server receives it trimmed. For
			// example, if "Sales" was stored and the field holds "Sales ", the texts differ and
			// "Sales" is sent.
			if (!this.m_descValue.getText().equals(this.stored_desc)) {
				this.m_server.setGroupDescription(this.m_group, this.m_descValue.getText().trim());
			}

			// A rename is sent only for an editable, non-root group whose field text differs from
			// stored_name, so groups shown under a localized or DisplayKey label are never renamed
			// to that label.
			if (!this.m_root && this.renameAble && !this.m_nameValue.getText().equals(this.stored_name)) {
				this.m_server.renameGroup(this.m_group, this.m_nameValue.getText().trim());
			}
		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
		}

		return true;
	}
}
