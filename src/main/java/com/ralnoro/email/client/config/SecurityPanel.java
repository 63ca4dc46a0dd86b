/*
 * Builds a Swing panel where the security mode (none, basic user and group lists, or a metadata
 * server) and an optional proxy are chosen, then writes those choices into a config object and the
 * current security manager. The constructor stores the server, config and manager. initialize then
 * creates the widgets and seeds the proxy fields from the config. layoutWidgets stacks them around
 * a card panel with the cards "basic", "none" and "oma", and populateSecurity loads users and
 * groups from the manager and shows the card for its type. Changing the mode combo replaces
 * m_security and runs populateSecurity again. User and group edits change only the m_users and
 * m_groups vectors until storeValues or doOK hands them to the manager; validateData checks the
 * proxy fields that those two methods parse.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerSecurityMgr;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.UserGroup;
import com.ralnoro.email.security.BasicSecurityMgr;
import com.ralnoro.email.security.NoSecurityMgr;
import com.ralnoro.email.security.OMASecurityMgr;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class SecurityPanel extends JPanel implements ActionListener, ListSelectionListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Current security manager. actionPerformed replaces it on every mode change, and storeValues,
	 * doOK and setOMAOptions push users, groups and metadata properties into it.
	 */
	private BulkEmailServerSecurityMgr m_security = null;
	/**
	 * Supplies the manager for a newly chosen mode; when it is null, actionPerformed builds a
	 * local manager instead.
	 */
	private BulkEmailServer m_server = null;
	/**
	 * Gives the initial proxy host and port, and is the object doOK writes proxy and security
	 * level into.
	 */
	private BulkEmailServerConfig m_config = null;
	
	private JLabel m_desc_label = null;
	/**
	 * Localized texts; every label, button caption and message in the panel is looked up in it by
	 * key.
	 */
	private Properties m_props = EmailServerClientUtils.getProperties();
	
	//  user list panel
	private JPanel m_top_panel = null;
	private JPanel m_bottom_panel = null;
	private JComboBox m_mode_cbox = null;
	private JList m_user_list = null;
	private JScrollPane m_user_scrollpane = null;
	private JList m_group_list = null;
	private JScrollPane m_group_scrollpane = null;
	

	//  user list panel buttons
	private JButton m_add_button = null;
	private JButton m_edit_button = null;
	private JButton m_delete_button = null;
	
	//  group list panel buttons
	private JButton m_group_add_button = null;
	private JButton m_group_edit_button = null;
	private JButton m_group_delete_button = null;

	private JPanel m_button_panel = null;
	private JPanel m_group_button_panel = null;
	private JPanel m_user_panel = null;
	private JPanel m_group_panel = null;

	//  proxy
	private JCheckBox m_proxy_cb = null;
	private JLabel m_proxy_host_label = null;
	private JLabel m_proxy_port_label = null;
	private JTextField m_proxy_host_entry = null;	
	private ProxyTextField m_proxy_port_entry = null;

	/**
	 * Switches m_card_panel between the three cards registered in layoutWidgets; the names passed
	 * to show in populateSecurity must match those card names.
	 */
	private CardLayout m_card_layout = new CardLayout();

	
	//  user list
	private Vector m_users = new Vector();
	private Vector m_groups = new Vector();
		
	private JPanel m_none_panel = new JPanel();
	private JPanel m_metadata_panel = new JPanel();
	private JPanel m_whole_panel = null;
	/**
	 * Outer instance kept for MouseHandler, which uses it as the dialog parent and message owner.
	 */
	private SecurityPanel m_self = this;
	/**
	 * Base size for the list panes, which get 75% of the width and 25% of the height: 500*0.75 =
	 * 375 by 420*0.25 = 105 pixels.
	 */
	private int width=500;
	private int height=420;

	private JLabel m_none_label = null;
	private JLabel m_metadata_server = null;
	private JTextField m_metadata_field = null;
	private JSeparator m_metadata_sep = new JSeparator(JSeparator.HORIZONTAL);
	private JLabel m_admin_label = null;
	private JLabel m_admin_userid_label = null;
	private JTextField m_admin_userid_field = null;
	private JLabel m_admin_pass_label = null;
	private JLabel m_admin_confirm_label = null;
	private JPasswordField m_admin_pass = null;
	private JPasswordField m_admin_confirm = null;
	
	/**
	 * Metadata settings as loaded by populateSecurity: the server as "host:port", the root user
	 * and the decoded password. validateData compares the fields with them to decide whether a
	 * confirmed password is required.
	 */
	private String original_metadataServer = "";
	private String original_rootUser = "";
	private String original_oldPassword = "";

	/**
	 * Holds the three mode cards and sits inside m_top_panel.
	 */
	private JPanel m_card_panel = new JPanel();
	private JPanel anotherPanel = new JPanel();
	/**
	 * The basic pane holds the Users tab and the oma pane holds the Server tab. The shared
	 * m_group_panel is the second tab of whichever pane is active, so populateSecurity removes tab
	 * 1 from the pane being left before adding the group panel to the other.
	 */
	private JTabbedPane basic_tabbedPane = new JTabbedPane();
	private JTabbedPane oma_tabbedPane   = new JTabbedPane();
	
	/**
	 * When true, the group button handlers print trace lines to standard output.
	 */
	private boolean DEBUG = false;

	
	/**
	 * The order is required. initialize creates the widgets, layoutWidgets places them and reads
	 * the manager type to decide where the Groups tab starts, and populateSecurity fills them. The
	 * combo listener is attached last so the selection made while populating at startup does not
	 * trigger a mode change.
	 */
	public SecurityPanel (BulkEmailServer server, BulkEmailServerConfig config, BulkEmailServerSecurityMgr security)
	{
		super();
		
		m_config = config;
		m_security = security;
		m_server = server;
		
		initialize();
		layoutWidgets();
		populateSecurity();

		m_mode_cbox.addActionListener(this);
	}
	
	
	/**
	 * Creates every widget, seeds the proxy checkbox and fields from m_config, and registers this
	 * panel as listener for the checkbox, the six buttons and both list selections. Double-clicks
	 * go to MouseHandler.
	 */
	protected void initialize()
	{
		m_top_panel = new JPanel();
		m_bottom_panel = new JPanel();
		m_user_panel = new JPanel();
		m_group_panel = new JPanel();
		m_button_panel = new JPanel();
		m_group_button_panel = new JPanel();
		m_whole_panel = new JPanel();
		m_proxy_host_entry = new JTextField (20);	
		m_proxy_port_entry = new ProxyTextField (20);
		
		m_mode_cbox = new JComboBox();
		// The order of these items fixes the mapping used everywhere else: index 0 is none, 1 is
		// basic and 2 is metadata.
		m_mode_cbox.addItem(m_props.getProperty("None.txt"));
		m_mode_cbox.addItem(m_props.getProperty("Basic.txt"));
		m_mode_cbox.addItem(m_props.getProperty("Metadata.txt"));
		
		m_none_label = new JLabel(m_props.getProperty("NoSecurityDesc.txt"));
		m_none_panel.add(m_none_label);
		
		m_metadata_server = new JLabel(m_props.getProperty("MetadataDesc.txt"));
		m_metadata_field = new JTextField (40);
	
		m_admin_label = new JLabel(m_props.getProperty("AdminDesc.txt"));
		m_admin_userid_label = new JLabel(m_props.getProperty("UserDialog.User.txt"));
		m_admin_userid_field = new JTextField(15);
		m_admin_pass_label = new JLabel(m_props.getProperty("UserDialog.Password.txt"));
		m_admin_confirm_label = new JLabel(m_props.getProperty("UserDialog.Confirm.txt"));
		m_admin_pass = new JPasswordField (15);
		m_admin_confirm = new JPasswordField (15);
		
		m_proxy_host_label = new JLabel(m_props.getProperty("Config.Security.Proxy.txt"));
		m_proxy_port_label = new JLabel(m_props.getProperty("Config.Security.ProxyPort.txt"));
		
		m_add_button = new JButton(m_props.getProperty("Config.Security.Add.txt"));
		m_delete_button = new JButton (m_props.getProperty("Config.Security.Delete.txt"));
		m_edit_button = new JButton(m_props.getProperty("Config.Security.Edit.txt"));
		
		m_group_add_button = new JButton(m_props.getProperty("Config.Security.Add.txt"));
		m_group_delete_button = new JButton (m_props.getProperty("Config.Security.Delete.txt"));
		m_group_edit_button = new JButton(m_props.getProperty("Config.Security.Edit.txt"));		

		m_desc_label = new JLabel (m_props.getProperty("Config.Security.Desc.txt"));
		// Fixes the description label's preferred width at 400 and adds 30 to its preferred
		// height.
		Dimension d = m_desc_label.getPreferredSize();
		d.setSize(400.0, d.getHeight()+30.0);
		m_desc_label.setPreferredSize(d);

		m_proxy_cb = new JCheckBox (m_props.getProperty("Config.Security.UseProxy.txt"));
		
		m_user_list = new JList();
		m_user_scrollpane = new JScrollPane (m_user_list);
		m_user_list.setCellRenderer(new UserRenderer());
		m_user_scrollpane.setPreferredSize(new Dimension ((int)(width*0.75), (int)(height*0.25)));

		// group stuff
		m_group_list = new JList();
		m_group_scrollpane = new JScrollPane (m_group_list);
		m_group_list.setCellRenderer(new UserGroupRenderer());
		m_group_scrollpane.setPreferredSize(new Dimension ((int)(width*0.75), (int)(height*0.25)));

		Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
		basic_tabbedPane.setTabPlacement(JTabbedPane.TOP);
		oma_tabbedPane.setTabPlacement(JTabbedPane.TOP);

		Border modeBorder = BorderFactory.createTitledBorder(etched, m_props.getProperty("Config.Security.TopPanel.txt"));
		m_top_panel.setBorder(modeBorder);

		Border anotherBorder = BorderFactory.createTitledBorder(etched, m_props.getProperty("Config.Security.Mode.txt"));
		anotherPanel.setBorder(anotherBorder);
		
		Border proxyBorder =  BorderFactory.createTitledBorder(etched, m_props.getProperty("Config.Security.BottomPanel.txt"));
		m_bottom_panel.setBorder(proxyBorder);

		//  configure proxy fields for enabling/disabling
		m_proxy_cb.addActionListener(this);
		// The checkbox starts checked only when the config has a non-empty host; host and port are
		// then filled in. A null or empty host leaves both fields empty, disabled and read-only.
		String proxy = m_config.getProxyHost();
		// if we have a proxy, the default is checked
		if ( ! (((proxy == null) || (proxy.equalsIgnoreCase(""))) ))
		{
			m_proxy_cb.setSelected(true);
			m_proxy_host_entry.setText(proxy);
			m_proxy_port_entry.setText(String.valueOf(m_config.getProxyPort()));
		}
		else
		{
			// otherwise, default is unchecked
			m_proxy_cb.setSelected(false);
			m_proxy_host_entry.setEnabled(false);
			m_proxy_host_entry.setEditable(false);
			m_proxy_port_entry.setEnabled(false);
			m_proxy_port_entry.setEditable(false);
		}
		
		//  add the list as a list selection listener
		m_user_list.getSelectionModel().addListSelectionListener (this);
		m_group_list.getSelectionModel().addListSelectionListener (this);
		
		//  set the button actions
		m_add_button.addActionListener (this);
		m_edit_button.addActionListener(this);
		m_delete_button.addActionListener (this);
		m_group_add_button.addActionListener (this);
		m_group_edit_button.addActionListener(this);
		m_group_delete_button.addActionListener (this);
		
		//  add mouse listener to capture double clicks
		m_user_list.addMouseListener (new MouseHandler());
		m_group_list.addMouseListener (new MouseHandler());		
	}
	
	/**
	 * Reads the type of m_security and makes the combo, buttons, lists and visible card match it.
	 * Any exception, including a RemoteException from the manager, is printed and leaves the
	 * widgets as far as they had been updated.
	 */
	private void populateSecurity()
	{
		try
		{
			// None
			if (m_security.getType() == BulkEmailConstants.SECURITY_NONE)
			{
				m_mode_cbox.setSelectedIndex(0);
				
				m_add_button.setEnabled(false);
				m_delete_button.setEnabled(false);
				m_edit_button.setEnabled(false);
				
				// In none mode the lists are still loaded from the manager with every button
				// disabled, although the "none" card does not show them.
				m_users = m_security.getUsers();
				m_user_list.setListData(m_users);

				m_group_add_button.setEnabled(false);
				m_group_delete_button.setEnabled(false);
				m_group_edit_button.setEnabled(false);

				m_groups = m_security.getUserGroups();
				m_group_list.setListData(m_groups);
				
				m_card_layout.show(m_card_panel, "none");
			}
			// Basic
			else if (m_security.getType() == BulkEmailConstants.SECURITY_BASIC)
			{
				// Moves the shared group panel out of the metadata pane before it is added to the
				// basic pane further down.
				if (oma_tabbedPane.getTabCount() > 1)
					oma_tabbedPane.removeTabAt(1);					
				
				m_mode_cbox.setSelectedIndex(1);				

				m_add_button.setEnabled(true);
				m_delete_button.setEnabled(false);
				
				m_users = m_security.getUsers();
				m_user_list.setListData(m_users);
				
				m_group_add_button.setEnabled(true);
				m_group_delete_button.setEnabled(false);
				m_groups = m_security.getUserGroups();
				m_group_list.setListData(m_groups);				

				// A null event is enough, because valueChanged reads only the current list
				// selections to set the edit and delete buttons.
				valueChanged(null);

				// show the tabbed pane since we changed modes				
				basic_tabbedPane.addTab(m_props.getProperty("Config.Security.Groups.txt"), m_group_panel);
				m_card_layout.show(m_card_panel, "basic");
			}
			// Metadata
			else if (m_security.getType() == BulkEmailConstants.SECURITY_OMA)
			{
				
				if (basic_tabbedPane.getTabCount() > 1)
					basic_tabbedPane.removeTabAt(1);
				
				m_mode_cbox.setSelectedIndex(2);
				
				// Metadata mode has no user list, so clear it out
				m_users = new Vector();
				
				m_group_add_button.setEnabled(true);
				m_group_delete_button.setEnabled(false);
				m_groups = m_security.getUserGroups();
				m_group_list.setListData(m_groups);

				valueChanged(null);
				// show the tabbed pane since we changed modes
				oma_tabbedPane.addTab(m_props.getProperty("Config.Security.Groups.txt"), m_group_panel);
				m_card_layout.show(m_card_panel, "oma");
				
				// A missing server defaults to "localhost" and a missing port to 8561. For
				// example, a server "mdhost" with no port yields the field text and original value
				// "mdhost:8561". A non-numeric port makes parseLong throw, which is caught below
				// and leaves the rest of this branch undone.
				Properties p = m_security.getProperties();
				String metadataServer = p.getProperty("metadataServer", "localhost");
				long metadataPort = Long.parseLong(p.getProperty("metadataPort", "8561"));
				original_metadataServer = metadataServer + ":" + metadataPort;
				
				if(metadataServer != null)
				{
					m_metadata_field.setText(metadataServer + ":" + metadataPort);
				}
				else
				{
					m_metadata_field.setText("");
				}
				
				original_rootUser = p.getProperty("rootUser", "semroot");
				m_admin_userid_field.setText(original_rootUser);
				// The stored password is read from rootPasswordConfirm and decoded through
				// SecurityUtils. The confirm field is not filled, so validateData can tell whether
				// a confirmation was typed.
				original_oldPassword = p.getProperty("rootPasswordConfirm", "");
				original_oldPassword = SecurityUtils.decodePassword(original_oldPassword);
				m_admin_pass.setText(original_oldPassword);
				
			}
			
		}
		catch (Exception e)
		{ 
			e.printStackTrace(); 
		}	
	}
	
	/**
	 * Called when the proxy checkbox is clicked. It sets whether the host and port fields are
	 * enabled and editable from the checkbox state. When m_config has a non-empty host, it then
	 * resets both fields to the configured values and replaces any typed text; with no configured
	 * host, typed text stays.
	 */
	private void populateProxy()
	{					
		//  configure proxy fields for enabling/disabling
		if ( !  m_proxy_cb.isSelected() )
		{
			m_proxy_host_entry.setEnabled(false);
			m_proxy_host_entry.setEditable(false);
			m_proxy_port_entry.setEnabled(false);
			m_proxy_port_entry.setEditable(false);
		}
		else
		{
			m_proxy_host_entry.setEnabled(true);
			m_proxy_host_entry.setEditable(true);
			m_proxy_port_entry.setEnabled(true);
			m_proxy_port_entry.setEditable(true);
		}
		
		String proxy = m_config.getProxyHost();
		if ( ! (((proxy == null) || (proxy.equalsIgnoreCase(""))) ))
		{
			m_proxy_host_entry.setText(proxy);
			m_proxy_port_entry.setText(String.valueOf(m_config.getProxyPort()));
		}
		
	}
	
	/**
	 * Builds nested GridBag layouts: the metadata card, the two button columns, the user and group
	 * panels, the tabbed panes, the card panel, the proxy panel, the mode combo panel, and a whole
	 * panel that stacks header, separator, description, mode, cards and proxy. One
	 * GridBagConstraints object is reused, since GridBagLayout copies the constraints on each add,
	 * so each block resets the fields it needs.
	 */
	protected void layoutWidgets()
	{
		GridBagConstraints c = new GridBagConstraints();
		
		m_metadata_panel.setLayout(new GridBagLayout());

		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 4;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (10, 5, 0, 5);
		// Rows 0 to 3 of the metadata card span all four columns; the user id row and the password
		// and confirm row follow.
		m_metadata_panel.add(m_metadata_server, c);	
		
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 4;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (0, 5, 0, 5);
		m_metadata_panel.add(m_metadata_field, c);	
		
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 4;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (3, 5, 3, 5);
		m_metadata_panel.add(m_metadata_sep, c);
		
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 4;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (0, 5, 0, 5);
		m_metadata_panel.add(m_admin_label, c);
		
		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (0, 5, 0, 5);
		m_metadata_panel.add(m_admin_userid_label, c);
		
		c.gridx = 1;
		c.gridy = 4;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (10, 5, 10, 5);
		m_metadata_panel.add(m_admin_userid_field,c);

		c.gridx = 0;
		c.gridy = 5;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets (0, 5, 7, 5);
		m_metadata_panel.add(m_admin_pass_label, c);
		
		c.gridx = 1;
		c.gridy = 5;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (0, 5, 7, 5);
		m_metadata_panel.add(m_admin_pass,c);
		
		c.gridx = 2;
		c.gridy = 5;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets (0, 5, 7, 5);
		m_metadata_panel.add(m_admin_confirm_label, c);
			
		c.gridx = 3;
		c.gridy = 5;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (0, 5, 7, 5);
		m_metadata_panel.add(m_admin_confirm,c);
				
		m_top_panel.setLayout(new GridBagLayout());
		//*******************************************************************************
		m_button_panel.setLayout (new GridBagLayout());

		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (0, 0, 0, 0);
		m_button_panel.add (m_add_button,c);

		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (0, 0, 0, 0);
		m_button_panel.add (m_edit_button,c);

		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (0, 0, 0, 0);
		m_button_panel.add (m_delete_button,c);

		// Group Buttons panel
		m_group_button_panel.setLayout (new GridBagLayout());

		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (0, 0, 0, 0);
		m_group_button_panel.add (m_group_add_button,c);

		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (0, 0, 0, 0);
		m_group_button_panel.add (m_group_edit_button,c);

		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (0, 0, 0, 0);
		m_group_button_panel.add (m_group_delete_button,c);

		//User Panel
		m_user_panel.setLayout( new GridBagLayout());

		// User and group panels each have one row: the list in column 0, and its button column in
		// column 1, anchored north.
		int row = 0;

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (0, 10, 10, 0);
		m_user_panel.add (m_user_scrollpane,c);

		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTH;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets (0, 10, 0, 10);
		m_user_panel.add (m_button_panel,c);

		//  Group Panel
		m_group_panel.setLayout( new GridBagLayout());

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (0, 10, 10, 0);
		m_group_panel.add (m_group_scrollpane,c);

		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTH;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets (0, 10, 0, 10);
		m_group_panel.add (m_group_button_panel,c);

		// The first tab of each pane is fixed; the Groups tab is added after it, so it is always
		// at index 1, the index populateSecurity removes.
		basic_tabbedPane.addTab(m_props.getProperty("Config.Security.Users.txt"), m_user_panel);
		oma_tabbedPane.addTab(m_props.getProperty("Config.Security.Server.txt"), m_metadata_panel);

		// The starting mode decides which pane gets the Groups tab first, and none mode shares the
		// basic pane. If the type cannot be read, the group panel is in neither pane until a later
		// basic or metadata populate adds it.
		try
		{
			if ((m_security.getType() == BulkEmailConstants.SECURITY_BASIC) || 
				(m_security.getType() == BulkEmailConstants.SECURITY_NONE))
				basic_tabbedPane.addTab(m_props.getProperty("Config.Security.Groups.txt"), m_group_panel);
			else if(m_security.getType() == BulkEmailConstants.SECURITY_OMA)
				oma_tabbedPane.addTab(m_props.getProperty("Config.Security.Groups.txt"), m_group_panel);
		}
		catch(RemoteException re){
			// ignored
		}

		// Places the card panel in row 1 of m_top_panel, spanning three columns.
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (0, 0, 0, 0);

		// These card names are the ones populateSecurity passes to m_card_layout.show.
		m_card_panel.setLayout(m_card_layout);
		m_card_panel.add(basic_tabbedPane, "basic");
		m_card_panel.add(m_none_panel, "none");
		m_card_panel.add(oma_tabbedPane, "oma");
		
		m_top_panel.add(m_card_panel, c);

		//*********************************************************************************
		m_bottom_panel.setLayout(new GridBagLayout());
		
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (0, 5, 0, 5);
		m_bottom_panel.add (m_proxy_cb,c);

		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (5, 5, 0, 5);
		m_bottom_panel.add (m_proxy_host_label,c);
		
		
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (5, 5, 0, 5);
		m_bottom_panel.add (m_proxy_host_entry,c);

		c.gridx = 2;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (5, 5, 5, 5);
		m_bottom_panel.add (m_proxy_port_label,c);
		
		
		c.gridx = 3;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (5, 5, 5, 5);
		m_bottom_panel.add (m_proxy_port_entry,c);
		//*******************************************************************************
		anotherPanel.setLayout(new GridBagLayout());
		
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (0, 5, 5, 5);
		anotherPanel.add (m_mode_cbox,c);
		//*******************************************************************************
		//*******************************************************************************

		m_whole_panel.setLayout( new GridBagLayout());
		
		int rowrow = 0;
		
		JLabel m_header = new JLabel(m_props.getProperty("Config.Security.Title.txt"));
			
		c.gridx = 0;
		c.gridy = rowrow;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (10, 5, 0, 5);
		m_whole_panel.add (m_header, c);
		
		rowrow++;
		
		JSeparator separateMe = new JSeparator();
		
		c.gridx = 0;
		c.gridy = rowrow;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		// The very small vertical weight keeps the separator, description and mode rows from
		// taking spare height; the cards and proxy rows, with weight 1.0, take most of it.
		c.weighty = 0.001;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (5,5,0,5);
		separateMe.setForeground(m_whole_panel.getForeground());
		m_whole_panel.add(separateMe,c);
		
		rowrow++;
				
		c.gridx = 0;
		c.gridy = rowrow;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 0.001;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (5, 5, 0, 5);
		m_whole_panel.add (m_desc_label, c);
		
		rowrow++;
		
		c.gridx = 0;
		c.gridy = rowrow;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 0.001;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (5, 5, 0, 5);
		m_whole_panel.add (anotherPanel,c);
		

		
		rowrow++;
		
		c.gridx = 0;
		c.gridy = rowrow;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		// A horizontal weight of 10 here against 1.0 on the other rows; each row has its own cell,
		// so in practice every row fills the single column.
		c.weightx = 10.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (5, 5, 0, 5);
		m_whole_panel.add (m_top_panel,c);
		
		rowrow++;

		c.gridx = 0;
		c.gridy = rowrow;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (5, 5, 0, 5);
		m_whole_panel.add (m_bottom_panel,c);
	
		add(m_whole_panel);

		

	}

	/**
	 * Single handler for the mode combo, the proxy checkbox, the six buttons, and the synthetic
	 * group edit event sent by MouseHandler. The combo is tested on its own; all other sources go
	 * through one if/else chain, and at most one branch runs for each event.
	 */
	public void actionPerformed (ActionEvent e)
	{
		if (e.getSource() == m_mode_cbox)
		{
			// Same index to type mapping as in validateData, storeValues and doOK; any index other
			// than 0 or 1 counts as metadata.
			int pos = m_mode_cbox.getSelectedIndex();
			int type;
			if (pos == 0)
				type = BulkEmailConstants.SECURITY_NONE;
			else if (pos == 1)
				type = BulkEmailConstants.SECURITY_BASIC;
			else
				type = BulkEmailConstants.SECURITY_OMA;
			
			// With a server, the manager for the new mode comes from it. Without one, a local
			// manager is built instead. Either way the panel is repopulated from the new manager,
			// or from the current one when the server cannot supply the new manager.
			if (m_server != null)
			{
				try
				{
					// If getSecurityManager throws, m_security keeps the old manager and the catch
					// repopulates from it, which also resets the combo to the old mode.
					m_security = m_server.getSecurityManager(type);
					
					populateSecurity();
				}
				catch(Exception ee)
				{
					ee.printStackTrace();
					populateSecurity();
				}	
			}
			else
			{
				try
				{
					switch(type)
					{
						case BulkEmailConstants.SECURITY_BASIC:
						{
							// A local basic manager is built over users.xml in the client's config
							// directory.
							String users_xml_file = BulkEmailUtils.joinPath(BulkEmailUtils.getConfigDir().getAbsolutePath(), "users.xml");
							m_security = new BasicSecurityMgr(users_xml_file);	
							break;
						}

						case BulkEmailConstants.SECURITY_OMA:
							m_security = new OMASecurityMgr();						
							break;
							
						case BulkEmailConstants.SECURITY_NONE:
						default:
							m_security = new NoSecurityMgr();
							break;
					}
					
					populateSecurity();
					
				}
				catch(Exception ee)
				{
					ee.printStackTrace();					
				}	
			}
		}
		
		if (e.getSource() == m_proxy_cb)
		{
			populateProxy();
		}
		else
		if (e.getSource() == m_group_add_button)
		{
			if (DEBUG)
				System.out.println("Group Add button pressed");
			
			try
			{
				// The group dialog's result is handled below as follows: 1 means accepted, -1
				// means the name was rejected, and any other value means cancelled.
				UserGroup group = newGroup();
				
				UserGroupDialog dlg = new UserGroupDialog(EmailServerClientUtils.getParentDialog(this), group, m_users, m_groups, m_security.getType());
				
				int ok = dlg.post();
				
				if (ok == 1)
				{
					// The check ignores case, so a new group "sales" is refused while "Sales"
					// exists.
					if(groupExists(group.getName(), (UserGroup)null))
					{
						Toolkit.getDefaultToolkit().beep();
						String warn = m_props.getProperty("Config.Security.GroupExists.txt");
						JOptionPane.showMessageDialog (this,
														warn,
														EmailServerClientUtils.errorString(),
														JOptionPane.ERROR_MESSAGE);
						return;						
					}
					
					// The group is kept only in the working vector; setListData shows the same
					// vector again.
					m_groups.add(group);
					m_group_list.setListData(m_groups);
					JOptionPane.showMessageDialog(this, m_props.getProperty("GroupAdded.txt"), m_props.getProperty("Success.txt"), JOptionPane.INFORMATION_MESSAGE);
					
				}
				else
				if (ok != -1)
				{
					return;
				}
				else
				// invalid name
				{
					Toolkit.getDefaultToolkit().beep();
					String warn = m_props.getProperty("Config.Security.GroupExists.txt");
					JOptionPane.showMessageDialog (this,
													warn,
													EmailServerClientUtils.errorString(),
													JOptionPane.ERROR_MESSAGE);
					return;
				}
		
			}
			catch(Exception ee)
			{
				Toolkit.getDefaultToolkit().beep();
				ee.printStackTrace();
				return;
			}

		}
		else if (e.getSource() == m_add_button)
		{
			try
			{
				// newUser supplies an unused default id, and the manager builds the context with
				// an empty password and auth level 3 before the dialog edits it.
				BulkEmailServerUserContext n = m_security.newUser(newUser(), "", 3);
				UserDialog dlg = new UserDialog(EmailServerClientUtils.getParentDialog(this), n, true);
				
				boolean ok = dlg.post();
				
				if (ok == false)
				{
					return;
				}
				
				// Added only if no existing user has the same id ignoring case; passing null
				// checks against every user.
				if (!userExists(n.getUserId(), null))
				{
					//  add the user
					m_users.add (n);
					m_user_list.setListData(m_users);
					JOptionPane.showMessageDialog(this, m_props.getProperty("UserAdded.txt"), m_props.getProperty("Success.txt"), JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					Toolkit.getDefaultToolkit().beep();
					String warn = m_props.getProperty("Config.Security.UserExists.txt");
					JOptionPane.showMessageDialog (this,
													warn,
													EmailServerClientUtils.errorString(),
													JOptionPane.ERROR_MESSAGE);
					return;
				}
				
			}
			catch(Exception ee)
			{
				Toolkit.getDefaultToolkit().beep();
				ee.printStackTrace();
				return;
			}
		}
		else
		if (e.getSource() == m_group_edit_button)
		{
			if (DEBUG)
				System.out.println("Group Edit button pressed");
			
			try
			{
				// Edit is enabled only for a single selection (see valueChanged). With none
				// selected, group is null and the exception path below just beeps.
				UserGroup group = (UserGroup)m_group_list.getSelectedValue();
				UserGroup ng = null;
				ng = newGroup();
				// The working copy starts with the same members as the selected group, so the
				// dialog edits them without touching the group until OK.
				ng.setMembers(group.getMembers());
				// ng is a working copy holding group's members. Only its members are copied back
				// on OK.
				UserGroupDialog dlg = new UserGroupDialog(EmailServerClientUtils.getParentDialog(this), group, ng, m_users, m_groups, m_security.getType());
				
				int ok = dlg.post();
				
				if (ok == 1)
				{
					// Excluding group lets a group keep its own name.
					if(groupExists(group.getName(), group))
					{
						if (DEBUG)
							System.out.println("Got OKAY but groupExists: " + group.getName());
						
						Toolkit.getDefaultToolkit().beep();
						String warn = m_props.getProperty("Config.Security.GroupExists.txt");
						JOptionPane.showMessageDialog (this,
														warn,
														EmailServerClientUtils.errorString(),
														JOptionPane.ERROR_MESSAGE);
						return;						
					}
					
					// setListData clears the selection, so the selected index is saved first and
					// restored afterwards.
					group.setMembers(ng.getMembers());
					int pos = m_group_list.getSelectedIndex();
					m_group_list.setListData(m_groups);
					m_group_list.setSelectedIndex(pos);
				}
				else
				if (ok != -1)
				{
					return;					
				}
				else
				// invalid name
				{
					if (DEBUG)
						System.out.println("INVALIDNAME returned: Group " + group.getName() + " already exists");
					
					Toolkit.getDefaultToolkit().beep();
					String warn = m_props.getProperty("Config.Security.GroupExists.txt");
					JOptionPane.showMessageDialog (this,
													warn,
													EmailServerClientUtils.errorString(),
													JOptionPane.ERROR_MESSAGE);
					return;
				}
		
			}
			catch(Exception ee)
			{
				Toolkit.getDefaultToolkit().beep();
				ee.printStackTrace();
				return;
			}
		}
		else
		if (e.getSource() == m_edit_button)
		{
			try
			{
				BulkEmailServerUserContext u = (BulkEmailServerUserContext)m_user_list.getSelectedValue();
				
				if (u == null)
				{
					Toolkit.getDefaultToolkit().beep();
					return;	// nothing selected						
				}
				
				//  get the user
				
				BulkEmailServerUserContext n = m_security.newUser(u.getUserId(), u.getPassword(), u.getAuthLevel());
				UserDialog dlg = new UserDialog(EmailServerClientUtils.getParentDialog(this), n, false);
					
				boolean ok = dlg.post();
				
				//  if posted successfully, get the data
				
				if (ok == false)
				{
					return;
				}
				
				// Passing u as exclude lets a user keep their own id, while a clash with any other
				// user, ignoring case, is refused.
				if (!userExists(n.getUserId(), u))
				{
					//  update the user
					u.setUserId(n.getUserId());
					u.setPassword(n.getPassword());
					u.setAuthLevel(n.getAuthLevel());
						
					int pos = m_user_list.getSelectedIndex();
					m_user_list.setListData(m_users);
					m_user_list.setSelectedIndex(pos);				
				}
				else
				{
					Toolkit.getDefaultToolkit().beep();
					String warn = m_props.getProperty("Config.Security.UserExists.txt");
					JOptionPane.showMessageDialog (this,
													warn,
													EmailServerClientUtils.errorString(),
													JOptionPane.ERROR_MESSAGE);
					return;
				}
				
			}
			catch(Exception ee)
			{
				Toolkit.getDefaultToolkit().beep();
				ee.printStackTrace();
				return;
			}
		}
		else
		if (e.getSource() == m_group_delete_button)
		{
			if (DEBUG)
				System.out.println("Group Delete button pressed");
			
			try
			{
				// Any exception from the delete, including one from its confirmation dialog, is
				// printed after a beep.
				deleteSelectedGroups();

			}
			catch (Exception ee)
			{
				Toolkit.getDefaultToolkit().beep();
				ee.printStackTrace();
				return;
			}
		}
		else
			if (e.getSource() == m_delete_button)
			{	// delete
				try
				{
					deleteSelectedUsers();
				}
				catch (Exception ee)
				{
					Toolkit.getDefaultToolkit().beep();
					ee.printStackTrace();
					return;
				}
			}

	}
	
	/**
	 * Returns false, after showing an error, in three cases: the proxy is checked with an empty
	 * host or port, basic mode has no users, or metadata credentials need confirming and are not
	 * confirmed. Other cases return true. Callers use this before storeValues or doOK, whose
	 * parseInt calls need a non-empty port.
	 */
	public boolean validateData()
	{
		// if you have to, validate the proxy & proxy port
		if (m_proxy_cb.isSelected())
		{
			String phost = m_proxy_host_entry.getText();
			String pport = m_proxy_port_entry.getText();
			
			// ProxyDocument lets the port field hold only digits, so a non-empty value here
			// contains digits only.
			if ( (phost == null) || (pport == null) || (phost.equalsIgnoreCase("")) || (pport.equalsIgnoreCase("")) )
			{
				String warn = m_props.getProperty("Config.Security.NoProxy.txt");
				JOptionPane.showMessageDialog (this,
												warn,
												EmailServerClientUtils.errorString(),
												JOptionPane.ERROR_MESSAGE);
				
				return false;
			}
		}
		
		//  see which type of security is selected
		int pos = m_mode_cbox.getSelectedIndex();
		int type;
		if (pos == 0)
			type = BulkEmailConstants.SECURITY_NONE;
		else if (pos == 1)
			type = BulkEmailConstants.SECURITY_BASIC;
		else
			type = BulkEmailConstants.SECURITY_OMA;

		
		//   If basic security, you have to have more than 0 users.
		if (type == BulkEmailConstants.SECURITY_BASIC)
		{
			if (m_users.size() == 0)
			{
				String warn = m_props.getProperty("Config.Security.NoUsers.txt");
				JOptionPane.showMessageDialog (this,
												warn,
												EmailServerClientUtils.errorString(),
												JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		else if (type == BulkEmailConstants.SECURITY_OMA)
		{
			try
			{
				String metaServer = m_metadata_field.getText().trim();
				String user = m_admin_userid_field.getText().trim();
				String password = new String(m_admin_pass.getPassword());
				String confirmPassword = new String(m_admin_confirm.getPassword());
				
				// Confirmation is needed when the server (ignoring case), the user (ignoring case)
				// or the password (exactly) differ from the loaded values, when the user is empty,
				// or when anything is typed in the confirm field. For example, an unchanged
				// "localhost:8561", the same user and password, and an empty confirm return true
				// at once.
				boolean prompt = false;
				
				if(!metaServer.equalsIgnoreCase(original_metadataServer)){
					prompt = true;
				}
				else if(!user.equalsIgnoreCase(original_rootUser)){
					prompt = true;
				}
				else if(!password.equals(original_oldPassword)){
					prompt = true;
				}
				else if(original_oldPassword == null){
					prompt = true;
				}
				else if(original_rootUser == null){
					prompt = true;
				}
				else if(user.length() == 0){
					prompt = true;
				}
				else if(confirmPassword.length() > 0){
					prompt = true;
				}
				
				if(!prompt) return true;
				
				// Metadata requires a userid and a confirmed password
				String confirm = new String(m_admin_confirm.getPassword());
			    // A confirmed change needs the confirm text to equal the password, and both the
			    // password and the user must be non-blank after trimming.
			    if ( (confirm.equals(password))	&&
			    	(password != null)	&&
			       (password.trim().length() != 0)	&&
			       (user != null)	&&
			       (user.trim().length() != 0)
			       )
			    {
			      	return true;
			    }
			    else
			    {
			    	JOptionPane.showMessageDialog (this,
			    			m_props.getProperty("PasswordRequired.txt"),
			    			EmailServerClientUtils.errorString(), 
			    			JOptionPane.ERROR_MESSAGE);
			    	return false;
			    }
			}
			catch(Exception e){
				EmailServerClientUtils.postExceptionDialog(this, e);
				
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Copies the panel's state into newConfig and the current manager without validating it. An
	 * unchecked proxy is stored as an empty host and port -1. Basic mode hands over users and
	 * groups; metadata mode hands over groups and the server properties; none mode sends nothing
	 * to the manager. Manager errors are printed and shown in a dialog.
	 */
	public void storeValues(NewConfigInfo newConfig)
	{
		//  Proxy information.  Uncheck if necessary
		if (m_proxy_cb.isSelected())
		{
			newConfig.setProxyHost(m_proxy_host_entry.getText());
			// Throws NumberFormatException on an empty port, so validateData must pass first.
			newConfig.setProxyPort(Integer.parseInt(m_proxy_port_entry.getText()));
		}
		else
		{
			newConfig.setProxyHost("");
			newConfig.setProxyPort(-1);
		}
		
		//  see which type of security, and populate the security with that type
		int pos = m_mode_cbox.getSelectedIndex();
		int type;
		if (pos == 0)
			type = BulkEmailConstants.SECURITY_NONE;
		else if (pos == 1)
			type = BulkEmailConstants.SECURITY_BASIC;
		else
			type = BulkEmailConstants.SECURITY_OMA;
		
		newConfig.setSecurityLevel(type);
		
		// You've got the type.  Let the Security Manager set up its stuff;
		try
		{	
			if (type == BulkEmailConstants.SECURITY_BASIC)
			{
				m_security.setUsers(m_users);
				m_security.setUserGroups(m_groups);	
			}
			else if(type == BulkEmailConstants.SECURITY_OMA)
			{
				m_security.setUserGroups(m_groups);
				setOMAOptions();
			}
		}
		catch (Exception e){ e.printStackTrace(); EmailServerClientUtils.postExceptionDialog(this, e); }	
	}

	/**
	 * Same steps as storeValues, but writes the proxy and security level into m_config, the config
	 * this panel was built with.
	 */
	public void doOK()
	{
		//  Proxy information.  Uncheck if necessary
		if (m_proxy_cb.isSelected())
		{
			String phost = m_proxy_host_entry.getText();
			String pport = m_proxy_port_entry.getText();
			
			if ((phost != null) && (pport != null) && (!phost.equalsIgnoreCase("")) &&
				(phost.equalsIgnoreCase("")) )
			{
			}

			// Throws NumberFormatException on an empty port, so validateData must pass first.
			m_config.setProxyHost(m_proxy_host_entry.getText());
			m_config.setProxyPort(Integer.parseInt(m_proxy_port_entry.getText()));
			
		}
		else
		{
			m_config.setProxyHost("");
			m_config.setProxyPort(-1);
		}
		
		//  see which type of security, and populate the security with that type
		int pos = m_mode_cbox.getSelectedIndex();
		int type;
		if (pos == 0)
			type = BulkEmailConstants.SECURITY_NONE;
		else if (pos == 1)
			type = BulkEmailConstants.SECURITY_BASIC;
		else
			type = BulkEmailConstants.SECURITY_OMA;
		
		m_config.setSecurityLevel(type);

		
		// You've got the type.  Let the Security Manager set up its stuff;
		try
		{	
			if (type == BulkEmailConstants.SECURITY_BASIC)
			{
				m_security.setUsers(m_users);
				m_security.setUserGroups(m_groups);	
			}
			else if(type == BulkEmailConstants.SECURITY_OMA)
			{
				m_security.setUserGroups(m_groups);
				setOMAOptions();
			}
		}
		catch (Exception e){ e.printStackTrace(); EmailServerClientUtils.postExceptionDialog(this, e); }	
	}

		
	/**
	 * Port field whose document accepts digits only. It registers itself as listener on that
	 * document, and its three listener methods do nothing.
	 */
	private class ProxyTextField extends JTextField implements DocumentListener
	{		
		private static final long serialVersionUID = 1L;
		
		public ProxyTextField (int columns) 
		{
			super(columns);
		}
		
		/**
		 * The JTextField constructor calls this to build its model, so the digit-only document is
		 * in place before any text is set.
		 */
		protected Document createDefaultModel() 
		{
			Document doc = new ProxyDocument();
			doc.addDocumentListener(this);
			return doc;
		}
		
		public void changedUpdate (DocumentEvent e){}
		public void insertUpdate (DocumentEvent e){}
		public void removeUpdate (DocumentEvent e){}
		
		// accepts digits only
		private class ProxyDocument extends PlainDocument
		{
			private static final long serialVersionUID = 1L;

			/**
			 * Rejects the whole insertion, with a beep, if any character is not a digit. For
			 * example, pasting "80a" inserts nothing, while "8080" is inserted; empty text passes
			 * the loop.
			 */
			public void insertString (int offs, 
									   String text, 
									   AttributeSet attributes) 
			throws BadLocationException
			{
				for (int i = 0; i < text.length(); i++) 
				{
					if (!Character.isDigit(text.charAt(i))) 
					{
						Toolkit.getDefaultToolkit().beep();
						return;
					}
				}
				
				super.insertString (offs, text, attributes);
			}
		}
	}
	
	/**
	 * For each list on its own, delete is enabled when at least one row is selected, and edit only
	 * when exactly one is. With no selection, both are disabled. The event is not read, which lets
	 * populateSecurity call this with null.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		// user list evaluation
		if (m_user_list.getSelectedIndex() == -1)
		{
			m_delete_button.setEnabled(false);
			m_edit_button.setEnabled(false);
		}
		else
		{
			m_delete_button.setEnabled(true);
			m_edit_button.setEnabled(true);
			
			if (m_user_list.getSelectedIndices().length > 1)
				m_edit_button.setEnabled(false);
		}
		// group list evaluation
		if (m_group_list.getSelectedIndex() == -1)
		{
			m_group_delete_button.setEnabled(false);
			m_group_edit_button.setEnabled(false);
		}
		else
		{
			m_group_delete_button.setEnabled(true);
			m_group_edit_button.setEnabled(true);
			
			if (m_group_list.getSelectedIndices().length > 1)
				m_group_edit_button.setEnabled(false);
		}		
	}
	
	/**
	 * True if any user other than exclude has this id, ignoring case. exclude is compared by
	 * reference, so the entry being edited is skipped; null excludes nothing.
	 */
	private boolean userExists(String user, BulkEmailServerUserContext exclude)
	{
		for (int i = 0; i < m_users.size(); i++)
		{
			BulkEmailServerUserContext u = (BulkEmailServerUserContext)m_users.get(i);
			if( (u != exclude) && (u.getUserId().equalsIgnoreCase(user) ) )
				return true;
		}
		
		return false;
	}
	
	/**
	 * Group version of userExists: a case-insensitive name match, skipping exclude by reference.
	 */
	private boolean groupExists(String group, UserGroup exclude)
	{
		for (int i = 0; i < m_groups.size(); i++)
		{
			UserGroup ug = (UserGroup)m_groups.get(i);
			if( (ug != exclude) && (ug.getName().equalsIgnoreCase(group) ) )
				return true;
		}
		
		return false;
	}
		
	/**
	 * Tries the localized base name first, then the base followed by 1, 2 and so on, and returns
	 * the first that no user has. For example, if the base and base1 are taken, it returns base2.
	 */
	private String newUser()
	{
		int i = 0;
		while (true)
		{
			String nuser = m_props.getProperty("Config.Security.NewUser.txt");
			
			if (i != 0)
				nuser += i;
			
			if (!userExists(nuser, null))
			{
				return nuser;
			}

			i++;
		}
	}
	
	
	/**
	 * Same numbering scheme as newUser, checked against group names; the manager then creates the
	 * group for the first free name.
	 */
	private UserGroup newGroup()
	{
		int i = 0;
		while (true)
		{
			String ngroup = m_props.getProperty("Config.Security.NewGroup.txt");
			
			if (i != 0)
				ngroup += i;
			
			if (!groupExists(ngroup, (UserGroup)null))
			{
				try
				{
					// A RemoteException here is passed on to the caller.
					return m_security.newUserGroup(ngroup);
				}
				catch (RemoteException re){ throw new RuntimeException(re); }
			}

			i++;
		}
	}
	
	/**
	 * With nothing selected, beeps and returns. Otherwise it asks Yes/No and, on Yes, removes each
	 * selected object from m_users by value. The list is refreshed on both answers, and the
	 * refresh also clears the selection.
	 */
	private void deleteSelectedUsers()
	throws Exception
	{
		int pos = m_user_list.getSelectedIndex();
		Object[] selected_rows = null;
		
		if ( pos != -1)
		{
			selected_rows = m_user_list.getSelectedValues();
		}
		else		// row not selected
		{
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		
		Object[] options = new Object[2];
		options[0] = new String(m_props.getProperty("Yes.txt"));
		options[1] = new String(m_props.getProperty("No.txt"));
			
		int n = JOptionPane.showOptionDialog (this, m_props.getProperty("Config.Security.Confirmation.txt"),
					m_props.getProperty("Config.Security.ConfirmationTit.txt"), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

		if (n == JOptionPane.YES_OPTION)
		{
			for (int j = selected_rows.length-1; j >= 0; j--)
			{
				Object o = selected_rows[j];
				
				m_users.remove(o);
			}
		}
		
		m_user_list.setListData(m_users);

		
	}
	
	/**
	 * Group version of deleteSelectedUsers, with its own confirmation text; it removes the
	 * selected groups from m_groups by value on Yes.
	 */
	private void deleteSelectedGroups()
	throws Exception
	{
		int pos = m_group_list.getSelectedIndex();
		Object[] selected_rows = null;
		
		if ( pos != -1)
		{
			selected_rows = m_group_list.getSelectedValues();

		}
		else		// row not selected
		{
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		
		Object[] options = new Object[2];
		options[0] = new String(m_props.getProperty("Yes.txt"));
		options[1] = new String(m_props.getProperty("No.txt"));
			
		int n = JOptionPane.showOptionDialog (this, m_props.getProperty("Config.Security.Group.Confirmation.txt"),
					m_props.getProperty("Config.Security.ConfirmationTit.txt"), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

		if (n == JOptionPane.YES_OPTION)
		{
			for (int j = selected_rows.length-1; j >= 0; j--)
			{
				Object o = selected_rows[j];
				
				m_groups.remove(o);
			}
		}
		
		m_group_list.setListData(m_groups);
		
	}
	
	/**
	 * Attached to both lists. A double-click runs the same edit flow as the Edit button, working
	 * on the selected user, or on the selected group when the group list is clicked.
	 */
	private class MouseHandler extends MouseAdapter
	{
		/**
		 * A press with click count 2 edits the item under the selection. The group list is routed
		 * through actionPerformed with a synthetic event from the group edit button, so it runs
		 * the same flow as that button, whether or not the button is enabled. For the user list,
		 * the Edit button's steps are repeated here, with m_self as dialog parent.
		 */
		public void mousePressed(MouseEvent e)
		{
			// double-click: edit the user
			if (e.getClickCount() == 2)
			{
				if (e.getSource() == m_group_list)
				{
					SecurityPanel.this.actionPerformed(new ActionEvent(m_group_edit_button, ActionEvent.ACTION_PERFORMED, null));
					return;
				}
				try
				{
					//  get the user
					BulkEmailServerUserContext u = (BulkEmailServerUserContext)m_user_list.getSelectedValue();
					
					if (u == null)
					{
						Toolkit.getDefaultToolkit().beep();
						return;	// nothing selected						
					}
					
					BulkEmailServerUserContext n = m_security.newUser(u.getUserId(), u.getPassword(), u.getAuthLevel());
					UserDialog dlg = new UserDialog(EmailServerClientUtils.getParentDialog(m_self), n, false);
						
					boolean ok = dlg.post();
					
					//  if posted successfully, get the data
					
					if (ok == false)
					{
						return;
					}
					
					if (!userExists(n.getUserId(), u))
					{
						//  update the user
						u.setUserId(n.getUserId());
						u.setPassword(n.getPassword());
						u.setAuthLevel(n.getAuthLevel());
				
						int pos = m_user_list.getSelectedIndex();
						m_user_list.setListData(m_users);
						m_user_list.setSelectedIndex(pos);
						
					}
					else
					{
						Toolkit.getDefaultToolkit().beep();
						String warn = m_props.getProperty("Config.Security.UserExists.txt");
						JOptionPane.showMessageDialog (m_self,
														warn,
														EmailServerClientUtils.errorString(),
														JOptionPane.ERROR_MESSAGE);
						return;
					}		
					
				}
				catch(Exception ee)
				{
					Toolkit.getDefaultToolkit().beep();
					ee.printStackTrace();
					return;
				}				
			}
		}
	}
	
	/**
	 * Copies the metadata fields into the manager's properties and stores them back with
	 * setProperties. Errors are shown in a dialog.
	 */
	private void setOMAOptions()
	{
		try{
			Properties omaProps = m_security.getProperties(); 

			// "host:port"; without a port the default port is used
			String omrServerAndPort = m_metadata_field.getText().trim();
			// "mdhost:9000" splits into server "mdhost" and port "9000". Text with no colon, or
			// with more than one, is stored whole as the server, with port 8561.
			String [] pairs = omrServerAndPort.split(":");

			if(pairs != null && pairs.length == 2){
				omaProps.setProperty("metadataServer", pairs[0]);
				omaProps.setProperty("metadataPort", pairs[1]);
			}
			else{
				omaProps.setProperty("metadataServer", omrServerAndPort);
				omaProps.setProperty("metadataPort", "8561");
			}

			// The user id is trimmed; the password field's text is stored unchanged under both
			// rootPassword and rootPasswordConfirm.
			omaProps.setProperty("rootUser", m_admin_userid_field.getText().trim());
			omaProps.setProperty("rootPassword", new String(m_admin_pass.getPassword()));
			omaProps.setProperty("rootPasswordConfirm", new String(m_admin_pass.getPassword()));
			
			// keep existing values, otherwise set defaults
			if(omaProps.getProperty("repository") == null){
				omaProps.setProperty("repository", "Foundation");
			}
			
			if(omaProps.getProperty("domain") == null){
				omaProps.setProperty("domain", "DefaultAuth");
			}
			
			if(omaProps.getProperty("softwareComponent") == null){
				omaProps.setProperty("softwareComponent", "SASWIPServices9.2 Local Services");
			}
			
			m_security.setProperties(omaProps);

		}
		catch(Exception e){
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
	}
	
}
