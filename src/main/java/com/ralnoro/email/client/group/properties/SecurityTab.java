package com.ralnoro.email.client.group.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerSecurityMgr;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.DistributionList;
import com.ralnoro.email.rmi.UserGroup;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.security.BulkEmailServerUser;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Security tab for one of three kinds of object: a broadcast group, an RSS feed or a distribution
 * list. Each constructor sets just one of m_group, m_feed and m_dlist, and doOK writes back only
 * to the one that is set.
 */
public class SecurityTab extends JPanel implements ActionListener,
		ListSelectionListener {

	private static final long serialVersionUID = 1L;

	private JTable m_propertyTable;

	private GroupPropertiesModel m_model = null;

	private JScrollPane m_scrollpane;

	private JList m_user_list = null;

	private JScrollPane m_user_scrollpane = null;

	private JButton m_add_button = null;

	private JButton m_delete_button = null;

	private JPanel m_button_panel = new JPanel ();

	private JPanel m_user_panel = new JPanel ();

	private JLabel m_user_list_label;

	private JLabel m_property_list_label;

	private String m_all_users;

	private boolean m_DefaultReadAccess = true;

	private boolean m_DefaultWriteAccess = true;

	private Properties m_obj_props = new Properties ();

	private Exception m_load_error = null;

	private BulkEmailBroadcastGroup m_group = null;

	private RssFeedDefinition m_feed = null;

	private DistributionList m_dlist = null;

	private Vector m_displayed_users = new Vector ();

	private Properties m_props;

	private BulkEmailServer m_server;

	private BulkEmailServerSecurityMgr m_security;
	
	private boolean DEBUG = false;

	/**
	 * The constructor of the Security Tab.
	 *
	 * @param server	  The instance of the Server Object.
	 * @param group   The instance of the Group Object.
	 */

	public SecurityTab (BulkEmailServer server, BulkEmailBroadcastGroup group) {
		super ();

		m_group = group;
		m_server = server;

		// get the appropriate properties file
		m_props = EmailServerClientUtils.getProperties ();

		try {
			// If this fails, m_obj_props stays the empty Properties from its field initialiser, so
			// both default access flags read as true and every access list is empty.
			m_obj_props = group.getProperties ();
		} catch (Exception e) {
			m_load_error = e;
			e.printStackTrace ();
		}

		populate ();
	} // end constructor

	public SecurityTab (BulkEmailServer server, RssFeedDefinition feed) {

		m_feed = feed;
		m_server = server;

		// get the appropriate properties file
		m_props = EmailServerClientUtils.getProperties ();

		try {
			m_obj_props = feed.getProperties ();
		} catch (Exception e) {
			m_load_error = e;
			e.printStackTrace ();
		}

		populate ();

	} // end constructor

	public SecurityTab (BulkEmailServer server, DistributionList dlist) {

		m_dlist = dlist;
		m_server = server;

		// get the appropriate properties file
		m_props = EmailServerClientUtils.getProperties ();

		try {
			m_obj_props = dlist.getProperties ();
		} catch (Exception e) {
			m_load_error = e;
			e.printStackTrace ();
		}

		populate ();
	} // end constructor

	/**
	 * Populates GUI objects onto the panel
	 */
	private void populate () {

		m_user_list_label = new JLabel (m_props
				.getProperty ("Group.SecurityTab.UserListLabel.txt"));
		m_property_list_label = new JLabel (m_props
				.getProperty ("Group.SecurityTab.Permissions.txt"));
		m_all_users = new String (m_props.getProperty ("Group.SecurityTab.AllUsers.txt"));

		m_model = new GroupPropertiesModel ();
		m_propertyTable = new JTable (m_model);

		m_scrollpane = new JScrollPane (m_propertyTable);

		// populate defaultReadAccess and defaultWriteAccess vars from this
		// groups properties and initialize displayed_users

		final Properties p = m_obj_props;
		// A missing key counts as true. Any stored value other than "true" (case ignored) counts
		// as false.
		m_DefaultReadAccess = Boolean.valueOf (
				p.getProperty ("DefaultReadAccess", "true")).booleanValue ();
		m_DefaultWriteAccess = Boolean.valueOf (
				p.getProperty ("DefaultWriteAccess", "true")).booleanValue ();

		// put all users there first
		m_displayed_users.add (m_all_users);
		m_model.addNewUser (m_all_users);
		m_model.setSelectedUser (m_all_users);
		m_model.setDefaultReadAccess (m_DefaultReadAccess);
		m_model.setDefaultWriteAccess (m_DefaultWriteAccess);

//		OK, we need to go through the users and groups list and add User and Group objects to the reference list
		createDisplayedUsersList(p.getProperty ("ReadAccessList", ""));
		createDisplayedUsersList(p.getProperty ("ReadDenyList", ""));
		createDisplayedUsersList(p.getProperty ("WriteAccessList", ""));
		createDisplayedUsersList(p.getProperty ("WriteDenyList", ""));

		createDisplayedUsersList(p.getProperty ("GroupReadAccessList", ""));
		createDisplayedUsersList(p.getProperty ("GroupReadDenyList", ""));
		createDisplayedUsersList(p.getProperty ("GroupWriteDenyList", ""));
		createDisplayedUsersList(p.getProperty ("GroupWriteAccessList", ""));
		
		// show permissions for other users
		m_model.createUsersList ( p.getProperty ("ReadAccessList", ""), 0 );
		m_model.createUsersList ( p.getProperty ("ReadDenyList", ""), 2 );
		m_model.createUsersList ( p.getProperty ("WriteDenyList", ""), 3 );
		m_model.createUsersList ( p.getProperty ("WriteAccessList", ""), 1 );

		// show permissions for other groups
		m_model.createGroupsList (  p.getProperty ("GroupReadAccessList", ""), 0 );
		m_model.createGroupsList (  p.getProperty ("GroupReadDenyList", ""), 2 );
		m_model.createGroupsList (  p.getProperty ("GroupWriteDenyList", ""), 3 );
		m_model.createGroupsList (  p.getProperty ("GroupWriteAccessList", ""), 1 );


		// On failure m_security stays null and is passed as is to AddEntityDialog.
		try {
			m_security = m_server.getSecurityManager ();
		} catch (RemoteException rex) {
		}

		m_add_button = new javax.swing.JButton (m_props
				.getProperty ("Group.SecurityTab.AddButton.txt"));
		m_delete_button = new javax.swing.JButton (m_props
				.getProperty ("Group.SecurityTab.RemoveButton.txt"));
		Dimension dim = m_delete_button.getPreferredSize ();
		// In the vertical BoxLayout, capping the add button at the delete button's preferred size
		// keeps both buttons the same width.
		m_add_button.setMaximumSize (dim);
		m_user_list = new JList ();
		m_user_list.setCellRenderer (new MyRenderer ());
		m_user_list.setSelectionMode (0); // single selection
		m_user_scrollpane = new JScrollPane (m_user_list);
		m_scrollpane.setPreferredSize (new Dimension (480, 80));
		m_user_scrollpane.setPreferredSize (new Dimension (380, 80));
		m_user_list.setListData (m_displayed_users);
		// The listener is attached before the first selection, so selecting index 0 already fires
		// valueChanged and tells the model which user is selected.
		m_user_list.getSelectionModel ().addListSelectionListener (this);
		m_add_button.addActionListener (this);
		m_delete_button.addActionListener (this);
		m_user_list.setSelectedIndex (0);
		m_delete_button.setEnabled(false);

		JPanel m_panel = new JPanel ();
		m_panel.setLayout (new GridBagLayout ());

		// set GUI constraints
		GridBagConstraints panelConstraints = new GridBagConstraints ();

		int row = 0;
		m_user_panel.setLayout (new GridBagLayout ());
		GridBagConstraints userConstraints = new GridBagConstraints ();

		userConstraints.gridx = 0;
		panelConstraints.gridy = 0;
		userConstraints.gridwidth = 1;
		panelConstraints.gridheight = 1;
		userConstraints.anchor = GridBagConstraints.WEST;
		userConstraints.fill = GridBagConstraints.HORIZONTAL;
		userConstraints.insets = new Insets (5, 0, 5, 5);
		m_user_panel.add (m_user_list_label, userConstraints);

		userConstraints.gridx = 0;
		userConstraints.gridy = 1;
		userConstraints.gridwidth = 1;
		userConstraints.gridheight = 1;
		userConstraints.anchor = GridBagConstraints.WEST;
		userConstraints.fill = GridBagConstraints.HORIZONTAL;
		userConstraints.insets = new Insets (5, 0, 5, 5);
		m_user_panel.add (m_user_scrollpane, userConstraints);

		m_button_panel.setLayout (new BoxLayout (m_button_panel,
				BoxLayout.Y_AXIS));
		m_button_panel.add (m_add_button);
		m_button_panel.add (m_delete_button);

		userConstraints.gridx = 2;
		userConstraints.gridy = 1;
		userConstraints.gridwidth = 1;
		userConstraints.gridheight = 1;
		userConstraints.anchor = GridBagConstraints.WEST;
		userConstraints.fill = GridBagConstraints.HORIZONTAL;
		userConstraints.insets = new Insets (5, 5, 5, 5);
		m_user_panel.add (m_button_panel, userConstraints);

		panelConstraints.gridx = 0;
		panelConstraints.gridy = row;
		panelConstraints.gridwidth = 1;
		panelConstraints.gridheight = 1;
		panelConstraints.anchor = GridBagConstraints.WEST;
		panelConstraints.fill = GridBagConstraints.HORIZONTAL;
		panelConstraints.insets = new Insets (5, 0, 5, 5);
		m_panel.add (m_user_panel, panelConstraints);
		++row;
		panelConstraints.gridx = 0;
		panelConstraints.gridy = row;
		panelConstraints.gridwidth = 1;
		panelConstraints.gridheight = 1;
		panelConstraints.anchor = GridBagConstraints.WEST;
		panelConstraints.fill = GridBagConstraints.HORIZONTAL;
		panelConstraints.insets = new Insets (5, 10, 5, 5);
		m_panel.add (m_property_list_label, panelConstraints);
		++row;
		panelConstraints.gridx = 0;
		panelConstraints.gridy = row;
		panelConstraints.gridwidth = 1;
		panelConstraints.gridheight = 1;
		panelConstraints.anchor = GridBagConstraints.WEST;
		panelConstraints.fill = GridBagConstraints.HORIZONTAL;
		panelConstraints.insets = new Insets (5, 10, 5, 5);
		m_panel.add (m_scrollpane, panelConstraints);

		this.add (m_panel, panelConstraints);

	}

	public boolean verifyValid () {
		return true;
	}

	/**
	 * Adds the entities named in a comma-separated list to m_displayed_users. An empty or blank
	 * list adds nothing.
	 */
	public void createDisplayedUsersList (String list) {

		Vector users = null;
		// If the server call fails, the type stays at 11 but users stays null, so names cannot be
		// resolved as users.
		int securityType = 11;
		try { 
			securityType = m_server.getSecurityManager().getType();
			if ((securityType == 11) ||
		        (securityType == 12))
					 users = m_server.getSecurityManager().getUsers();
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		if (list.trim().length() > 0) {
			String[] nameStr = list.split(",");
			for (int i = 0; i < nameStr.length; i++) {
				try {
					// Each name is first looked up as a group. It is tried as a user only when
					// that lookup throws RemoteException. A null result without an exception adds
					// nothing.
					UserGroup ug = m_server.getSecurityManager().getUserGroup(nameStr[i]);
					if (ug != null && !groupExists(nameStr[i])) {
						if (DEBUG) System.out.println("Adding group: " + ug.getName());
						m_displayed_users.add ( ug );
					}
				} catch (RemoteException e) {
					if (users != null ) {
						BulkEmailServerUserContext userObject = null;
		   				for ( int j = 0; j < users.size(); j++ ) {
		   					userObject = (BulkEmailServerUser) users.get(j);
		   					// The user id must match exactly, while the duplicate check ignores
		   					// case.
		   					if ( userObject.getUserId().equals(nameStr[i]) && !userExists(nameStr[i])) {
		   						m_displayed_users.add ( userObject );
		   					}
		   				}
					// if there are no users, it's probably going to be a OMA group
					} else if ( securityType == 13 ) {
						if ( !userExists(nameStr[i])) {
							if (DEBUG) System.out.println("Adding OMA user as a string: " + nameStr[i]);
							m_displayed_users.add ( nameStr[i] );
						}
					}
				}
				
			}
		}
	}
	 

	/**
	 * Call upon "OK" this method is called to update the group properties with
	 * the appropriate settings
	 *
	 * @return    Always returns <code>true</code>.
	 */
	public boolean doOK () {

		if (null != m_load_error) {
			EmailServerClientUtils.postExceptionDialog (this, m_load_error);
			return true;
		}

		try {

			Properties p = m_obj_props;

			// For a group, the other keys come from the group's current properties, not the copy
			// read when the tab opened. Only the ten security keys below are overwritten.
			if (null != m_group) { // fetch the properties from the group object first
				p = m_group.getProperties ();
			}

			p.setProperty ("ReadAccessList", m_model.getReadAccessList ());
			p.setProperty ("WriteAccessList", m_model.getWriteAccessList ());
			p.setProperty ("ReadDenyList", m_model.getReadDenyList ());
			p.setProperty ("WriteDenyList", m_model.getWriteDenyList ());
			p.setProperty ("GroupReadAccessList", m_model.getGroupReadAccessList ());
			p.setProperty ("GroupWriteAccessList", m_model.getGroupWriteAccessList ());
			p.setProperty ("GroupReadDenyList", m_model.getGroupReadDenyList ());
			p.setProperty ("GroupWriteDenyList", m_model.getGroupWriteDenyList ());
			p.setProperty ("DefaultReadAccess", Boolean.toString (m_model
					.getDefaultReadAccess ()));
			p.setProperty ("DefaultWriteAccess", Boolean.toString (m_model
					.getDefaultWriteAccess ()));

			if (null != m_group) {
				m_server.setGroupProperties ( m_group, p );
			}
			if (null != m_feed) {
				m_feed.setRssFeedProperties(p);
			}
			if (null != m_dlist) {
				m_dlist.setProperties(p);
			}

		} catch (Exception e) {

			EmailServerClientUtils.postExceptionDialog (this, e);
		}

		return true;
	}

	/**
	 * Handles ActionEvents, specifically the events generated by the pressing
	 * of the "Add..." and "Remove" buttons.
	 *
	 * @param e	   The instance of the action event.
	 */
	public void actionPerformed (ActionEvent e) {

		if (e.getSource () == m_add_button) {

			// The dialog returns a Vector that may mix users and groups. Entries of any other type
			// are ignored.
			AddEntityDialog dlg = new AddEntityDialog (Utils.getParentDialog (this),m_security );
			Vector entities = dlg.post ();

			if (null != entities) {

				for (int i = 0; i < entities.size (); i++) {
					Object o = entities.get (i);

					if (null != o) {
						if (o instanceof BulkEmailServerUserContext) {
							String s = o.toString ();
							// Users and groups share one name space: the check compares
							// case-insensitively against every displayed entry, including the "All
							// users" label.
							if (!userExists (s)) {
								m_displayed_users.add ( (BulkEmailServerUserContext)o);
								m_user_list.setListData (m_displayed_users);// clear cached data and get new data
								m_user_list.setSelectedValue (o, true);
								// The model is given the object, but permissions and selection are
								// keyed by its toString name.
								m_model.addNewUser ( o);
								m_model.setDefaultPermissions ( s );
								m_model.setSelectedUser ( s );
							} // end if
						} else if (o instanceof UserGroup ) {
							String s = o.toString();
							if (!groupExists (s)) {
								m_displayed_users.add ( (UserGroup)o);
								m_user_list.setListData (m_displayed_users);// clear cached data and get new data
								m_user_list.setSelectedValue (o, true);
								m_model.addNewUser ( o);
								m_model.setDefaultPermissions ( s );
								m_model.setSelectedUser ( s );
							} // end if
						} // end if
					} // end if
				} // end for
			} // end outer if
		} else if (e.getSource () == m_delete_button) {

			try {
				deleteSelectedUsers ();

			} catch (Exception ee) {

				Toolkit.getDefaultToolkit ().beep ();
				ee.printStackTrace ();
			} // end try / catch
		} // end large if
		
	}

	/**
	 * Handles ListSelectionEvents generated as a result of user actions on the
	 * user list object inside of the GUI.
	 *
	 * @param evt		The instance of the ListSelectionEvent.
	 */
	public void valueChanged (ListSelectionEvent evt) {

		// Replacing the list data clears the selection. This falls back to the "All users" entry
		// at index 0; selecting it fires a nested event.
		if (m_user_list.getSelectedValue () == null) { 
			m_user_list.setSelectedIndex ( 0 );
			m_model.setSelectedUser ( m_user_list.getSelectedValue().toString() );	
		}
		
		if (!evt.getValueIsAdjusting ()) {
			// if value is All Users then its not deletable, otherwise it
			// is deletable
			if (m_user_list.getSelectedValue ().toString().equalsIgnoreCase (m_all_users) ) {
				m_delete_button.setEnabled (false);
				
			} else {
				m_delete_button.setEnabled (true);
			}
		
			m_model.setSelectedUser ( m_user_list.getSelectedValue ().toString());
		
		}

	}

	/**
	 * A helper method which is used to determine if a given user (by name)
	 * already exists in the Vector of m_displayed_users if the user already
	 * exists then the method returns <code>true</code> otherwise it returns
	 * <code>false</code>.
	 *
	 * @param user The String representing the name of the user.
	 * @return Returns <code>true</code> if user already exists, <code>false
	 *         </code> if not.
	 */

	private boolean userExists (String user) {
		// Compares each entry's toString, so users, groups and plain-string names all count.
		for (int i = 0; i < m_displayed_users.size (); i++) {
			String u = m_displayed_users.get (i).toString();
	
			if (u.equalsIgnoreCase (user)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A helper method which is used to determine if a given group (by name)
	 * already exists in the Vector of m_displayed_users if the group already
	 * exists then the method returns <code>true</code> otherwise it returns
	 * <code>false</code>.
	 *
	 * @param name The String representing the name of the group.
	 * @return Returns <code>true</code> if group already exists, <code>false
	 *         </code> if not.
	 */

	private boolean groupExists (String name) {
		// Performs the same check as userExists, over the same vector.
		for (int i = 0; i < m_displayed_users.size (); i++) {
			String u = m_displayed_users.get(i).toString();
	
			if (u.equalsIgnoreCase (name)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A helper method which is used to remove user when the user triggers the
	 * Remove user button.
	 */
	private void deleteSelectedUsers () throws Exception {

		int pos = m_user_list.getSelectedIndex ();
		// The name is trimmed before the model lookup, while pos removes the entry from the vector
		// by position.
		String userName = m_user_list.getSelectedValue ().toString().trim();
		
		if (pos != -1) {

			Object[] options = new Object[2];

			options[0] = new String (m_props.getProperty ("Yes.txt"));
			options[1] = new String (m_props.getProperty ("No.txt"));

			int n = JOptionPane.showOptionDialog (this, m_props
					.getProperty ("Group.SecurityTab.RemoveConfirm.txt"), m_props
					.getProperty ("Group.SecurityTab.ConfirmationTit.txt"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
					options, options[0]);

			// With custom options the dialog returns the index of the chosen button. Index 0
			// ("Yes") equals YES_OPTION, and closing the dialog returns -1, which counts as "No".
			if (n == JOptionPane.YES_OPTION) {
				m_displayed_users.remove (pos);
				m_model.removeUser ( userName );
				m_user_list.setListData (m_displayed_users);// clear cached data and get new data
				// After removal, selection in the model goes back to the "All users" entry at
				// index 0.
				m_model.setSelectedUser ( m_displayed_users.get(0).toString());		

			} // end if
		} else {
			Toolkit.getDefaultToolkit ().beep ();
		} // end outer if

	} // end method

	/**
	 * Filled in by MyRenderer's constructor. If loading fails they stay null and the entries show
	 * no icon.
	 */
	ImageIcon m_user_icon = null;

	ImageIcon m_group_icon = null;

	/**
	 * A renderer class which is used to change the icons associated with the
	 * groups and users on the group properties tabs.
	 */

	private class MyRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 1L;

		/**
		 * Overidding super routine to return icons associated with the a list
		 * item depending on whether or not the index selected is a user or a
		 * group.
		 *
		 * @param list The instance of the JList object.
		 * @param value The object which represents the value in the list.
		 * @param index The integer which represents the index of the current
		 *        list.
		 * @param isSelected The <code>boolean</code> to determine whether or
		 *        not the item is selected and highlighted.
		 * @param cellHasFocus The <code>boolean</code> to determine if the cell
		 *        has focus.
		 * @return Returns an instance of the Component (actually a JLabel).
		 */
		public Component getListCellRendererComponent (JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			
			// The super call sets colours and text and clears the icon for non-Icon values, so
			// entries of any other type show no icon.
			super.getListCellRendererComponent (list, value, index, isSelected, cellHasFocus);
			
			if ( value instanceof UserGroup ) {
				setIcon (m_group_icon);
				
			} else if ( value instanceof BulkEmailServerUserContext) {
				setIcon (m_user_icon);
	
			} else if ( value instanceof String ) {
				// Check for the "All users"
				if ( ((String)value).equalsIgnoreCase(m_all_users)) {
					setIcon (m_group_icon);
				} else {
					setIcon (m_user_icon);
				}
			}
			
			try {
				setText (value.toString());
			} catch (Exception e) {
				e.printStackTrace ();
			}

			return this;

		} // end method

		/**
		 * Constructor which retrieves GIF images from their storage
		 * repositories.
		 */

		public MyRenderer () {

			try {
				String file = "com/ralnoro/email/client/res/User.gif";

				URL url = XMLUtility.urlFromFile (file);
				m_user_icon = new ImageIcon (url);

				file = "com/ralnoro/email/client/res/UserGroup.gif";

				url = XMLUtility.urlFromFile (file);
				m_group_icon = new ImageIcon (url);

			} catch (Exception e) {

			} // end try / catch

		} // end constructor	
	}	
}
