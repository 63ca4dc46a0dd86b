package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.VariableSource;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.client.monitor.ExpressionButton;
import com.ralnoro.email.client.monitor.ExpressionField;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.SMSGateway;
import com.ralnoro.email.rmi.ServerProperties;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The HeaderTab is the JPanel that contains the options for the 'from',
 * 'replyto', 'subject' and for the determination of exactly which variable will report the email address.
 */

public class HeaderTab extends JPanel implements
													VariableSource,
													ActionListener,
													ItemListener,
													ComponentListener {
	private static final long serialVersionUID = 1L;

	/**
	 * the panel that holds all components of this tab
	 */
	private JPanel m_panel;

	/**
	 * label for the combo box to select the variable
	 */
	private JLabel m_emailVariable;

	/**
	 * combo box that contains possible email address variables
	 */
	private JComboBox m_emailVariableCombo;

	/**
	 * label for the sms gateway
	 */
	private JLabel m_gateway;

	/**
	 * combo box that contains possible sms gateways, if this broadcast is an sms broadcast
	 */
	private JComboBox m_gatewayCombo;

	/**
	 * The current email address variable
	 */
	private String stored_variable;

	/**
	 * The current value in the combo box
	 */
	private String m_current_value = "";

	/**
	 * label for the subject field
	 */
	private JLabel m_subject;

	/**
	 * The value of the subject.
	 */
	private ExpressionField m_subjectValue;

	/**
	 * The previous subject.
	 */
	private String stored_subject;

	/**
	 * The button next to the subject field
	 */
	private ExpressionButton subject_button;

	/**
	 * The previous gateway
	 */
	private String stored_gateway = "";

	/**
	 * label for the from field
	 */
	private JLabel m_from;

	/**
	 * The value of the from.
	 */
	private ExpressionField m_fromValue;

	/**
	 * The previous from.
	 */
	private String stored_from;

	/**
	 * The button next to the from field
	 */
	private ExpressionButton from_button;

	/**
	 * label for the mail_from field
	 */
	private JLabel m_mail_from;

	/**
	 * The value of the mail_from.
	 */
	private ExpressionField m_mail_fromValue;

	/**
	 * The previous mail_from.
	 */
	private String stored_mail_from;

	/**
	 * The button next to the mail_from field
	 */
	private ExpressionButton mail_from_button;

	/**
	 * combo box for selecting from fields
	 */
	private JComboBox m_from_combo = null;

	/**
	 * Whether the broadcast is SMS or Email
	 */
	private boolean m_is_sms = false;

	/**
	 * label for the replyto field
	 */
	private JLabel m_replyTo;

	/**
	 * The value of the replyTo.
	 */
	private ExpressionField m_replyToValue;

	/**
	 * The previous replyTo.
	 */
	private String stored_replyTo;

	/**
	 * The button next to the replyTo field
	 */
	private ExpressionButton replyTo_button;

	/**
	 * combo box for replyto fields
	 */
	private JComboBox m_replyTo_combo = null;

	/**
	 * Whether or not the replyTo address is valid.
	 */
	private boolean m_replyTo_valid = false;

	/**
	 * Whether or not the from  is valid.
	 */
	private boolean m_from_valid = false;

	/**
	 * The broadcast that this properties tab will edit
	 */
	private BulkEmailBroadcast broadcast = null;

	/**
	 * The server that stores that broadcast and manages its activity
	 */
	private BulkEmailServer server = null;

	/**
	 * properties for the localized strings
	 */
	private Properties m_props;

	/**
	 * Whether the server overrides the mail from address
	 */
	private boolean m_from_set = false;

	/**
	 * @param server
	 *             The server that stores the broadcast
	 * @param broadcast
	 *             The broadcast that will have its properties edited
	 */
	public HeaderTab(BulkEmailServer server, BulkEmailBroadcast broadcast) {
		this.broadcast = broadcast;
		this.server = server;
		// The tab lays out its components directly on itself.
		m_panel = this;
		// Starts as the broadcast's stored address variable and then follows the combo through
		// actionPerformed.
		m_current_value = broadcast.getAddrVar();
		m_props = EmailServerClientUtils.getProperties();
		populate();
	}

	/**
	 * Setup the layout of the properties panel
	 */

	private void populate() {
		int sideBorderSize = 25;
		int topBottomBorderSize = 50;
		int heavy = 10 + 5;

		try {
			addComponentListener(this);
			GridBagConstraints c = new GridBagConstraints();
			m_panel.setLayout(new GridBagLayout());
			/*
			 * Add SMS Gateway:
			 * This combobox is only set up if the broadcast is an SMS broadcast.
			 * If it is, load up the initial gateway domain for a selection in the combo AND
			 * then load in the actual gateway objects themselves, as another scan of the
			 * combo box to set the actual selection index...
			 */
			m_gateway = new JLabel(m_props.getProperty("SMSGateway.txt"));
			m_gatewayCombo = new JComboBox();
			m_gatewayCombo.setEditable(true);
			if (broadcast instanceof BulkEmailSMSBroadcast) {
				m_is_sms = true;
				try {
					BulkEmailSMSBroadcast sb = (BulkEmailSMSBroadcast) broadcast;
					// The combo is editable and still empty here, so this puts the stored gateway
					// text in the editor even when no server gateway matches it; the loop below
					// then replaces it with a matching list entry if there is one.
					m_gatewayCombo.setSelectedItem(sb.getSMSGateway());
					stored_gateway = sb.getSMSGateway();
					Vector v = server.getSMSGateways();
					for (int i=0; i<v.size(); i++) {
						m_gatewayCombo.addItem(v.get(i));
					}
					for (int i=0; i<m_gatewayCombo.getItemCount(); i++) {
						// Substring match: the first entry whose text contains the stored gateway
						// is selected, and later matches are ignored.
						if (m_gatewayCombo.getItemAt(i).toString().indexOf(sb.getSMSGateway())
								!= -1 ) {
							m_gatewayCombo.setSelectedIndex(i);
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			/*
			 * below is the name of the variable that has the email/phone address
			 */
			m_emailVariable = new JLabel(
					m_props.getProperty(m_is_sms ? "PhoneAddrVar.txt" : "EmailAddrVar.txt"));
			m_emailVariableCombo = new JComboBox();
			String columns = ServerProperties.getProperty(server, "EmailVariables", null);
			// The address variable is locked only for non-admin users, and only when the server
			// defines EmailVariables.
			if (!BulkEmailMonitor.isAdmin(server) && columns != null) {
				m_emailVariableCombo.setEnabled(false);
			}

			stored_variable = broadcast.getAddrVar();

			//Register for action events
			m_emailVariableCombo.addActionListener(this);

			m_subject = new JLabel(m_props.getProperty("Subject.txt"));
			stored_subject = broadcast.getSubject();
			m_subjectValue = new ExpressionField(this, stored_subject);
			subject_button = new ExpressionButton(m_subjectValue);

			m_mail_from = new JLabel(m_props.getProperty("MailFrom.txt"));
			stored_mail_from = broadcast.getMailFrom();
			m_mail_fromValue = new ExpressionField(this, stored_mail_from, true);
			mail_from_button = new ExpressionButton(m_mail_fromValue);
			// When the server sets EmailFromOverride, mail-from cannot be edited and its row is
			// left out of the layout below.
			if (ServerProperties.getProperty(server, "EmailFromOverride", null)!=null){
				m_mail_fromValue.setEnabled(false);
				m_from_set = true;
			}

			m_from = new JLabel(m_props.getProperty("From.txt"));
			stored_from = broadcast.getFrom();
			// Without a DefaultFrom server property the default is the broadcast's own From.
			String defaultFrom = ServerProperties.getProperty(server, "DefaultFrom", stored_from);
			m_fromValue = new ExpressionField(this, stored_from, true);
			from_button = new ExpressionButton(m_fromValue);

			Vector fromList = this.getPossibleFromList();
			if (fromList != null && fromList.size() > 0) {
				boolean defaultFromFound = false;
				// The combo replaces the text field in the layout; the button is still added to
				// keep the third grid column.
				from_button.setVisible(false);
				m_from_combo = new JComboBox();
				for (int i=0;i<fromList.size();i++){
					String t = fromList.get(i).toString();
					m_from_combo.addItem(t);
					// The default is selected first, but a later match with the stored From moves
					// the selection there, so the broadcast's own value wins over the server
					// default.
					if (!defaultFromFound && !m_from_valid && t.equalsIgnoreCase(defaultFrom)) {
						defaultFromFound = true;
						m_fromValue.setText(t);
						m_from_combo.setSelectedIndex(m_from_combo.getItemCount()-1);
					}
					if (!m_from_valid && t.equalsIgnoreCase(stored_from)) {
						m_fromValue.setText(t);
						m_from_combo.setSelectedIndex(m_from_combo.getItemCount()-1);
						m_from_valid = true;
					}
				}

				// if stored from does not match a possible,
				// use the default, or the first one if a default isn't found
				if (!m_from_valid){
					if (!defaultFromFound){
						m_from_combo.setSelectedIndex(0);
					}
					m_fromValue.setText(m_from_combo.getSelectedItem().toString());

				}
				// Added only after the initial selection, so setup selections do not reach
				// itemStateChanged; the field text was already set directly above.
				m_from_combo.addItemListener(this);
			} else {
				// With no PossibleFrom list the field is free text and counts as valid.
				m_from_valid = true;
			}

			m_replyTo = new JLabel(m_props.getProperty("ReplyTo.txt"));
			stored_replyTo = broadcast.getReplyTo();
			String defaultReplyTo = ServerProperties.getProperty(server, "DefaultReplyTo", stored_replyTo);
			m_replyToValue = new ExpressionField(this, stored_replyTo, true);
			replyTo_button = new ExpressionButton(m_replyToValue);

			Vector replyList = this.getPossibleReplyToList();
			if (replyList != null && replyList.size() > 0) {
				replyTo_button.setVisible(false);
				m_replyTo_combo = new JComboBox();
				boolean defaultReplyToFound = false;
				for (int i=0; i < replyList.size(); i++){
					String t = replyList.get(i).toString();
					m_replyTo_combo.addItem(t);
					if (!defaultReplyToFound && !m_replyTo_valid && t.equalsIgnoreCase(defaultReplyTo)) {
						defaultReplyToFound = true;
						m_replyToValue.setText(t);
						m_replyTo_combo.setSelectedIndex(m_replyTo_combo.getItemCount()-1);
					}
					if (!m_replyTo_valid && t.equalsIgnoreCase(stored_replyTo)) {
						m_replyToValue.setText(t);
						m_replyTo_combo.setSelectedIndex(m_replyTo_combo.getItemCount()-1);
						m_replyTo_valid = true;
					}
				}

				// if stored reply-to does not match a possible
				if (!m_replyTo_valid){
					if (!defaultReplyToFound) {
						// take first one and set the field too
						m_replyTo_combo.setSelectedIndex(0);
					}
					m_replyToValue.setText(m_replyTo_combo.getSelectedItem().toString());

				}
				m_replyTo_combo.addItemListener(this);
			} else {
				m_replyTo_valid = true;
			}

			// Add EmailAddrVar componentBox
			int row = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(topBottomBorderSize, sideBorderSize, 5, 0);
			m_panel.add(m_emailVariable, c);
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(topBottomBorderSize, 10, 5, sideBorderSize);
			m_panel.add(m_emailVariableCombo, c);

			if (broadcast instanceof BulkEmailSMSBroadcast) {
				row = ++row;
				c.weightx = 1.0;
				c.weighty = 1.0;
				c.gridx = 0;
				c.gridy = row;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.fill = GridBagConstraints.NONE;
				c.insets = new Insets(5, sideBorderSize, 5, 0);
				m_panel.add(m_gateway, c);
				c.gridx = 1;
				c.gridy = row;
				c.gridwidth = 2;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new Insets(5, 10, 5, sideBorderSize);
				m_panel.add(m_gatewayCombo, c);
			}

			// add subject line
			row = ++row;
			c.weightx = 1.0;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, sideBorderSize, 5, 0);
			m_panel.add(m_subject, c);

			// Column weights are 1, 15 and 1, so the value column takes about 15 of every 17
			// pixels of extra width.
			c.weightx = heavy; // change weight to favor bigger area to right
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 10, 5, 0);
			m_panel.add(m_subjectValue, c);

			c.weightx = 1.0;
			c.gridx = 2;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 10, 5, sideBorderSize);
			m_panel.add(subject_button, c);

			// add the from line
			row = ++row;
			c.weightx = 1.0;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, sideBorderSize, 5, 0);
			m_panel.add(m_from, c);

			c.weightx = heavy; // change weight to favor bigger area to right
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 10, 5, 0);
			if (m_from_combo != null) {
				m_panel.add(m_from_combo, c);
			} else {
				m_panel.add(m_fromValue, c);
			}

			c.weightx = 1.0;
			c.gridx = 2;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 10, 5, sideBorderSize);
			m_panel.add(from_button, c);

			// add the mail from line
			if (broadcast.getType() == BulkEmailConstants.DYNAMIC && !m_from_set){
				row = ++row;
				c.weightx = 1.0;
				c.gridx = 0;
				c.gridy = row;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.fill = GridBagConstraints.NONE;
				c.insets = new Insets(5, sideBorderSize, 5, 0);
				m_panel.add(m_mail_from, c);

				c.weightx = heavy; // change weight to favor bigger area to right
				c.gridx = 1;
				c.gridy = row;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new Insets(5, 10, 5, 0);
				m_panel.add(m_mail_fromValue, c);

				c.weightx = 1.0;
				c.gridx = 2;
				c.gridy = row;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new Insets(5, 10, 5, sideBorderSize);
				m_panel.add(mail_from_button, c);
			}

			// SMS broadcasts get no reply-to row; this row carries the bottom border, mirroring
			// the top border on the first row.
			if (!(broadcast instanceof BulkEmailSMSBroadcast)) {
				// add the replyto line
				row = ++row;
				c.weightx = 1.0;
				c.gridx = 0;
				c.gridy = row;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.fill = GridBagConstraints.NONE;
				c.insets = new Insets(5, sideBorderSize, topBottomBorderSize, 0);
				m_panel.add(m_replyTo, c);

				c.weightx = heavy; // change weight to favor bigger area to right
				c.gridx = 1;
				c.gridy = row;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new Insets(5, 10, topBottomBorderSize, 0);
				if (m_replyTo_combo != null){
					m_panel.add(m_replyTo_combo, c);
				} else {
					m_panel.add(m_replyToValue, c);
				}

				c.weightx = 1.0;
				c.gridx = 2;
				c.gridy = row;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new Insets(5, 10, topBottomBorderSize, sideBorderSize);
				m_panel.add(replyTo_button, c);
			}

			// Type 5 broadcasts keep their header fields but lose the expression editors.
			if (broadcast.getType() == BulkEmailConstants.STATIC) {
				subject_button.setEnabled(false);
				from_button.setEnabled(false);
				replyTo_button.setEnabled(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Outside the try block, so the address variable combo is filled even if building the rest
		// of the layout throws.
		populateAddressVarCombo(stored_variable, this.getVariables());
	}

	/**
	 * Get a list of all the variables in the broadcast
	 * @return
	 *             A vector with the names of the variables in the broadcast
	 */

	public Vector getVariables() {
		return broadcast.getBroadcastVariables();
	}

	/**
	 * User selected OK.
	 * If any changes were made to the state of the display, then update the broadcast.
	 */
	public boolean doOK() {
		boolean updateBroadcast = false;

        // Values are compared with what was read at construction; only the address variable is
        // trimmed before comparing and storing.
        if (m_emailVariableCombo != null
                && m_emailVariableCombo.getSelectedItem() !=null
                && !m_emailVariableCombo.getSelectedItem().toString().trim().equals(stored_variable)) {
            broadcast.setAddrVar(m_emailVariableCombo.getSelectedItem().toString().trim());
        	updateBroadcast = true;
        }
        if (m_subjectValue != null
                && m_subjectValue.getText() != null
                && !m_subjectValue.getText().equals(stored_subject)) {
            broadcast.setSubject(m_subjectValue.getText());
        	updateBroadcast = true;
        }
        if (m_fromValue != null
                && m_fromValue.getText() != null
                && !m_fromValue.getText().equals(stored_from)) {
            broadcast.setFrom(m_fromValue.getText());
        	updateBroadcast = true;
        }
        if (m_mail_fromValue != null
                && m_mail_fromValue.getText() != null
                && !m_mail_fromValue.getText().equals(stored_mail_from)) {
            broadcast.setMailFrom(m_mail_fromValue.getText());
        	updateBroadcast = true;
        }
        if (m_replyToValue != null
                && m_replyToValue.getText() != null
                && !m_replyToValue.getText().equals(stored_replyTo)) {
            broadcast.setReplyTo(m_replyToValue.getText());
        	updateBroadcast = true;
        }


        if (broadcast instanceof BulkEmailSMSBroadcast) {
			String domain = "";
			Object g = m_gatewayCombo.getSelectedItem();
			// A gateway chosen from the list is an SMSGateway object and its domain is stored;
			// text typed into the editable combo arrives as a String and is stored as typed.
			if (g instanceof SMSGateway) {
				domain = ((SMSGateway)g).getDomain();
			} else {
				domain = g.toString();
			}
	        if (!domain.equalsIgnoreCase(stored_gateway)) {
	        	BulkEmailSMSBroadcast sb = (BulkEmailSMSBroadcast) broadcast;
	        	sb.setSMSGateway(domain);
	        	updateBroadcast = true;
	        }
        }
		return updateBroadcast;
	}

	/**
	 * Verify if the content of the display is valid.
	 */
	public boolean verifyValid() {
		boolean valid = true;
		Object o = m_emailVariableCombo.getSelectedItem();
		if (o != null && !o.toString().equals("")) {
			return valid;
		} else {
			// error
			javax.swing.JOptionPane.showMessageDialog(this,
			                m_props.getProperty("EmailAddReq.txt"),
			                m_props.getProperty("EmailVarReq.txt"),
			                javax.swing.JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	public void repopulate(Vector variables, String addrVariable) {
		// The fallback is read before populateAddressVarCombo runs; refilling the combo fires
		// action events that rewrite m_current_value, so the user's last choice is captured first.
		populateAddressVarCombo(addrVariable==null?m_current_value:addrVariable, variables);
	}

	public void actionPerformed(ActionEvent evt) {
		m_current_value = (String) m_emailVariableCombo.getSelectedItem();
	}

	private void populateAddressVarCombo(String defaultValue, Vector variables) {
		m_emailVariableCombo.removeAllItems();
		// With no variables the combo holds only defaultValue, so the current choice survives even
		// when the broadcast has no variable list.
		if (variables == null || variables.size() == 0) {
			m_emailVariableCombo.addItem(defaultValue);
			m_emailVariableCombo.setSelectedIndex(0);
			return;
		}
		// Selection order: the last case-insensitive match of defaultValue, else the last match of
		// the broadcast's stored address variable, else the first entry.
		int selpos = -1, altselpos=0;
		try {
			int Max = variables.size();
			for (int i = 0; i< Max; i++) {
				m_emailVariableCombo.addItem(variables.get(i));
				if (defaultValue != null &&
						defaultValue.equalsIgnoreCase((String) variables.get(i))) {
					selpos = i;
				}
				if (broadcast.getAddrVar().equalsIgnoreCase((String) variables.get(i)))
				{
					// at least found the stored variable, select this if no default is found
					altselpos = i;
				}
			}
			if (selpos != -1) {
				m_emailVariableCombo.setSelectedIndex(selpos);
			} else {
				m_emailVariableCombo.setSelectedIndex(altselpos);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads PossibleFrom1, PossibleFrom2, ... from the server properties
	 * until the first missing one.
	 */
	public Vector getPossibleFromList() {
		Properties server_props = null;
		try {
			server_props = server.getServerProperties();
		} catch (RemoteException e) {
			e.printStackTrace();
			return new Vector();
		}
		Vector m_possible_from_list = new Vector();
		String base = "PossibleFrom";
		int i = 1;
		while (true) {
			String p = base + i;
			String l = server_props.getProperty(p,null);
			if (l != null) {
				m_possible_from_list.add(l);
			} else {
				break;
			}
			i++;
		}
		return m_possible_from_list;
	}

	/**
	 * Reads PossibleReplyTo1, PossibleReplyTo2, ... from the server properties
	 * until the first missing one.
	 */
	public Vector getPossibleReplyToList() {
		Properties server_props = null;
		try {
			server_props = server.getServerProperties();
		} catch (RemoteException e) {
			e.printStackTrace();
			return new Vector();
		}
		Vector m_possible_replyto_list = new Vector();
		String base = "PossibleReplyTo";
		int i = 1;
		while (true) {
			String p = base + i;
			String l = server_props.getProperty(p,null);
			if (l != null) {
				m_possible_replyto_list.add(l);
			} else {
				break;
			}
			i++;
		}
		return m_possible_replyto_list;
	}

	public void itemStateChanged(ItemEvent e) {
		// A selection change also fires DESELECTED for the previous item; only the new selection
		// is copied into the text field that doOK reads.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			if (e.getSource() == m_from_combo) {
				m_fromValue.setText(m_from_combo.getSelectedItem().toString());
			} else if (e.getSource() == m_replyTo_combo) {
				m_replyToValue.setText(m_replyTo_combo.getSelectedItem().toString());
			}
		}
	}

	private boolean isThisTabShowing() {
		return this.isShowing();
	}

	public void componentHidden(ComponentEvent e) {
		// not used, but must satisfy the implements
	}

	public void componentMoved(ComponentEvent e) {
		// not used, but must satisfy the implements
	}

	public void componentResized(ComponentEvent e) {
		// not used, but must satisfy the implements
	}

	/**
	 * m_from_valid and m_replyTo_valid are set only in populate, so this warning comes up each
	 * time the tab is shown while the stored addresses were not in the server lists.
	 */
	public void componentShown(ComponentEvent e) {
		if (isThisTabShowing()) {
			// check the email addresses
			StringBuffer buff = new StringBuffer();
			if (!m_from_valid){
				buff.append(m_props.getProperty("FromNotValid.txt"));
			}
			if (!m_replyTo_valid) {
				buff.append(m_props.getProperty("ReplyToNotValid.txt"));
			}
			if (buff.length()>0){
				buff.append(m_props.getProperty("ReviewYourSelection.txt"));
				javax.swing.JOptionPane.showMessageDialog(this,
				                buff.toString(),
				                m_props.getProperty("InvalidEmailDlgTitle.txt"),
				                javax.swing.JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
