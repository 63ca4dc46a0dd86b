/*
 * Builds and runs the wizard tab where the user sets a broadcast's address variable, subject,
 * From, SMTP MAIL FROM and Reply-To, and chooses whether to include a web link. Each constructor
 * calls initialize, which fills the widgets from server properties and saved preferences, and then
 * layoutWidgets, which places them. A flag set in initialize decides whether layoutWidgets adds
 * the mail-from row, so that order is required. While the wizard runs, onNewBroadcastUpdated and
 * itemStateChanged keep the fields in step with the broadcast and the From and Reply-To combos.
 * validateData checks the input and then writes it to both the broadcast and the preferences.
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.NewBroadcastContentWizard;
import com.ralnoro.email.client.content.VariableSource;
import com.ralnoro.email.client.monitor.ExpressionButton;
import com.ralnoro.email.client.monitor.ExpressionField;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;

public class EmailHeaderPanel extends WAPropertyTab implements NewBroadcastInfoChangeListener, VariableSource, ItemListener {

    private static final long serialVersionUID = 1L;

    /**
     * Holds every widget. layoutWidgets arranges it in a grid of three columns (label, field,
     * expression button) and adds it to the tab.
     */
    private WAPanel m_panel;
    private JLabel m_header;
    private JSeparator m_separator;
    private JLabel m_addressVar;
    private JComboBox addressVar_combo;
    private JLabel m_subject;
    private ExpressionField subject_entry;
    private ExpressionButton subject_button;
    private JLabel m_from;
    private ExpressionField from_entry;
    /**
     * Stays null unless the broadcast supplies a list of allowed From addresses. When set,
     * layoutWidgets shows it in place of from_entry, and the hidden from_entry still holds the
     * value that validateData reads.
     */
    private JComboBox from_combo = null;
    private ExpressionButton from_button;
    private JLabel m_mail_from;
    private ExpressionField mail_from_entry;
    private ExpressionButton mail_from_button;
    private JLabel m_reply;
    private ExpressionField reply_entry;
    /**
     * Works like from_combo, but for the list of allowed Reply-To addresses.
     */
    private JComboBox reply_combo = null;
    private ExpressionButton reply_button;
    private JCheckBox web_link_button;
    /**
     * Variables offered to the expression fields through getVariables. They come from the edited
     * broadcast or from the table variable list, and stay null until one of those sets them.
     */
    private Vector variables = null;

    private BulkEmailServer m_emailServer;
    private Properties m_props;
    private NewBroadcastInfo newBroadcast;
    private BroadcastWizard m_wizard;
    private NewBroadcastContentWizard m_ctwizard;
    private WizardPreferences m_prefs;
    
    /**
     * Set by initialize when the server forces the mail-from address; layoutWidgets then leaves
     * out the whole mail-from row.
     */
    boolean m_from_set = false;

    /**
     * Used for a new broadcast: the fields keep the defaults from the server properties and
     * preferences that initialize loads.
     */
    public EmailHeaderPanel(BroadcastWizard wizard) {
        m_wizard = wizard;
        newBroadcast = m_wizard.getNewBroadcast();
        m_emailServer = m_wizard.getBulkEmailServer();
        m_prefs = m_wizard.getWizardPreferences();
        m_props = EmailServerClientUtils.getProperties();

        initialize();
        layoutWidgets();
        // Moves each caret to index 0 so a long prefilled value shows from its start rather than
        // its end.
        from_entry.setCaretPosition(0);
        subject_entry.setCaretPosition(0);
        reply_entry.setCaretPosition(0);
        mail_from_entry.setCaretPosition(0);
    }

    /**
     * Used to edit the content of an existing broadcast: after the defaults load, the broadcast's
     * own values overwrite them and the address variable is fixed.
     */
    public EmailHeaderPanel(NewBroadcastContentWizard wizard) {
        m_ctwizard = wizard;
        newBroadcast = m_ctwizard.getNewBroadcast();
        m_emailServer = m_ctwizard.getServer();
        m_prefs = m_ctwizard.getWizardPreferences();
        m_props = EmailServerClientUtils.getProperties();

        initialize();
        layoutWidgets();
        BulkEmailBroadcast b = wizard.getBroadcast();
        // initialize may already have put the server's EmailAddressVariable in the combo; the item
        // is then appended after it, and index 0 still selects the server's variable.
        addressVar_combo.addItem(b.getAddrVar());
        addressVar_combo.setSelectedIndex(0);
        addressVar_combo.setEnabled(false);
        variables = b.getBroadcastVariables();
        from_entry.setText(b.getFrom());
        reply_entry.setText(b.getReplyTo());
        mail_from_entry.setText(b.getMailFrom());
        subject_entry.setText(b.getSubject());
        // A missing IncludeWebLink property reads as "false", so the checkbox starts cleared.
        Boolean bv = Boolean.valueOf(b.getProperty("IncludeWebLink", "false"));
        web_link_button.setSelected(bv); 
        from_entry.setCaretPosition(0);
        subject_entry.setCaretPosition(0);
        reply_entry.setCaretPosition(0);
        mail_from_entry.setCaretPosition(0);
    }

    protected void initialize() {
        Dimension dim;

        m_panel = new WAPanel();
        m_header = new JLabel(m_props.getProperty("EmailWizardHeader.txt"));
        m_separator = new JSeparator();

        m_addressVar = new JLabel(m_props.getProperty("EmailAddrVar.txt"));
        addressVar_combo = new JComboBox();
        dim = addressVar_combo.getPreferredSize();
        // Keeps the combo's natural height but fixes its width at 375 pixels, so the row width
        // doesn't change with the items that are loaded later.
        addressVar_combo.setPreferredSize(new Dimension(375, dim.height));

        web_link_button = new JCheckBox(m_props.getProperty("IncludeWebLinkOption.txt"));
        web_link_button.setSelected(m_prefs.getLastWebLink());

        int entrySize = 5;
        m_subject = new JLabel(m_props.getProperty("Subject.txt"));
        // Each expression field is built with this panel, which supplies the variables through
        // getVariables.
        subject_entry = new ExpressionField(this, entrySize);
        subject_button = new ExpressionButton(subject_entry);

        m_from = new JLabel(m_props.getProperty("From.txt"));
        from_entry = new ExpressionField(this, entrySize, true);
        from_button = new ExpressionButton(from_entry);

        m_mail_from = new JLabel(m_props.getProperty("MailFrom.txt"));
        mail_from_entry = new ExpressionField(this, entrySize, true);
        mail_from_button = new ExpressionButton(mail_from_entry);


        m_from = new JLabel(m_props.getProperty("From.txt"));
        // The server's DefaultFrom wins; the last From saved in the preferences is used only when
        // the server sets none.
        String v = ServerProperties.getProperty(m_emailServer, "DefaultFrom", m_prefs.getLastFrom());

        // These replace the From field and button created a few lines above. The ones made here
        // get the default text and the combo handling, and they are the ones layoutWidgets places
        // and validateData reads.
        from_entry =  new ExpressionField(this, entrySize, true);
        from_button = new ExpressionButton(from_entry);
        from_entry.setText(v);
        Vector fromList = newBroadcast.getPossibleFromList();
        if (fromList != null && fromList.size() > 0) {
            boolean found_match = false;
            // When a fixed list exists, the user picks from the combo, so the expression button is
            // hidden.
            from_button.setVisible(false);
            from_combo = new JComboBox();
            for (int i=0; i< fromList.size(); i++){
                String t = fromList.get(i).toString();
                from_combo.addItem(t);
                // Matches without regard to case, and the entry takes the list's spelling. For
                // example, with list [a@x, b@x] and default "B@X", index 1 is selected and the
                // entry becomes "b@x".
                if (t.equalsIgnoreCase(v)) {
                    from_entry.setText(t);
                    from_combo.setSelectedIndex(from_combo.getItemCount()-1);
                    found_match = true;
                }
            }
            // If the default matches no entry, the first entry is taken, so From is never left
            // holding a value outside the list.
            if (!found_match) {
                from_combo.setSelectedIndex(0);
                from_entry.setText(from_combo.getSelectedItem().toString());
            }
            // The listener is attached only after the first selection, so the setup selections
            // above don't reach itemStateChanged.
            from_combo.addItemListener(this);
        }
        subject_entry.setText(m_prefs.getLastSubject());

        
        m_reply = new JLabel(m_props.getProperty("ReplyTo.txt"));
        reply_entry = new ExpressionField(this, entrySize, true);
        reply_button = new ExpressionButton(reply_entry);
        // The Reply-To default uses the same order as From: the server's DefaultReplyTo first,
        // then the last Reply-To saved in the preferences.
        v = ServerProperties.getProperty(m_emailServer, "DefaultReplyTo", m_prefs.getLastReplyTo());
        reply_entry.setText(v);

        Vector replyList = newBroadcast.getPossibleReplyToList();
        if (replyList != null && replyList.size() > 0) {
            boolean found_match = false;
            reply_button.setVisible(false);
            reply_combo = new JComboBox();
            for (int i=0; i< replyList.size(); i++){
                String t = replyList.get(i).toString();
                reply_combo.addItem(t);
                if (t.equalsIgnoreCase(v)) {
                    reply_entry.setText(t);
                    reply_combo.setSelectedIndex(reply_combo.getItemCount()-1);
                    found_match = true;
                }
            }
            if (!found_match) {
                reply_combo.setSelectedIndex(0);
                reply_entry.setText(reply_combo.getSelectedItem().toString());
            }
            reply_combo.addItemListener(this);
        }  

        String lmf = ServerProperties.getProperty(m_emailServer, "DefaultSMTPFrom", m_prefs.getLastMailFrom());
        mail_from_entry.setText(lmf);

        Properties sprops = ServerProperties.getProperties(m_emailServer);

        // A server-wide mail-from override replaces the default just set, locks the field and its
        // button, and sets m_from_set so layoutWidgets drops the row.
        String fo = sprops.getProperty("EmailFromOverride", null);
        if (fo != null) {
            mail_from_entry.setText(fo);
            mail_from_entry.setEnabled(false);
            mail_from_button.setEnabled(false);
            m_from_set = true;
        }

        // A server-defined address variable cuts the combo down to that one locked entry.
        // populateAddressVarCombo later rebuilds the list and keeps this lock only when the
        // variable is among the table's variables.
        String addr = sprops.getProperty("EmailAddressVariable", null);
        if (addr != null) {
            addressVar_combo.removeAllItems();
            addressVar_combo.addItem(addr);
            addressVar_combo.setSelectedIndex(0);
            addressVar_combo.setEnabled(false);
        }
    }

    protected void layoutWidgets() {
        // Inset to the left of the expression buttons; zero puts each button right against its
        // field.
        int button_left = 0;
        int row = 0;
        GridBagConstraints c = new GridBagConstraints();
        m_panel.setLayout(new GridBagLayout());

        // The same constraints object is reused for every cell. Every property is reset before
        // each add, so no value carries over from the cell before.
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        // The header, separator and web-link checkbox span all three columns; the other rows use
        // one cell per column.
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5,0,5,0);
        m_panel.add(m_header, c);
        row++;

        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5,0,5,0);
        m_panel.add(m_separator, c);
        row++;

        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.VERTICAL;
        c.insets = new Insets(25,0,5,0);
        m_panel.add(m_addressVar, c);

        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(25,10,5,0);
        m_panel.add(addressVar_combo, c);
        row++;

        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.VERTICAL;
        c.insets = new Insets(5,0,5,0);
        m_panel.add(m_subject, c);

        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5,10,5,0);
        m_panel.add(subject_entry, c);

        c.gridx = 2;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.EAST;
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5,button_left,5,0);
        m_panel.add(subject_button, c);
        row++;

        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.VERTICAL;
        c.insets = new Insets(5,0,5,0);
        m_panel.add(m_from, c);

        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5,10,5,0);
        c.weightx = 1.0;
        // Only one of the combo and the entry is placed, and the combo takes precedence when the
        // broadcast supplies a From list.
        if (from_combo != null) {
            m_panel.add(from_combo, c);
        }
        else {
            m_panel.add(from_entry, c);
        }

        c.gridx = 2;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.EAST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5,button_left,5,0);
        c.weightx = 1.0;
        m_panel.add(from_button, c);

        // The row counter advances inside this block, so when the row is left out, Reply-To moves
        // up directly beneath From.
        if (!m_from_set) {
            row++;
            c.gridx = 0;
            c.gridy = row;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.VERTICAL;
            c.insets = new Insets(5,0,5,0);
            c.weightx = 1.0;
            m_panel.add(m_mail_from, c);

            c.gridx = 1;
            c.gridy = row;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(5,10,5,0);
            c.weightx = 1.0;
            m_panel.add(mail_from_entry, c);

            c.gridx = 2;
            c.gridy = row;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.EAST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(5,button_left,5,0);
            c.weightx = 1.0;
            m_panel.add(mail_from_button, c);
        }
        row++;

        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.VERTICAL;
        c.insets = new Insets(5,0,5,0);
        m_panel.add(m_reply, c);

        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        // This is the largest weight in the field column, so that column takes most of any extra
        // width.
        c.weightx = 10.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5,10,5,0);
        if (reply_combo != null) {
            m_panel.add(reply_combo, c);
        }
        else {
            m_panel.add(reply_entry, c);
        }

        c.gridx = 2;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.EAST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 1.0;
        c.insets = new Insets(5,button_left,5,0);
        m_panel.add(reply_button, c);
        row++;

        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5,0,5,0);
        c.weightx = 1.0;
        m_panel.add(web_link_button, c);
        // Adds the finished grid to the tab itself.
        add(m_panel);
    }

    /**
     * Reacts to a change in part of the broadcast; updatedPart is tested by substring, so one
     * string can name several parts.
     */
    public void onNewBroadcastUpdated(String updatedPart) {
        // When header values are applied, the three text fields are overwritten and the method
        // returns early, so the address-variable and broadcast-type updates below are skipped.
        // Only the entry fields change, not the From or Reply-To combos.
        if (updatedPart.indexOf("appid_header") > -1) {
            String subject = newBroadcast.getSubject();
            subject_entry.setText(subject);

            String from = newBroadcast.getFrom();
            from_entry.setText(from);
            
            String replyTo = newBroadcast.getReplyTo();
            reply_entry.setText(replyTo);

            return;
        }

        // A change of data source or content type can change the table's variables, so the
        // address-variable list is rebuilt.
        if (updatedPart.indexOf("DataSource") > -1
                || updatedPart.indexOf("ContentType") > -1) {
            populateAddressVarCombo();
        }

        // hide the mail from fields and disable the expression buttons for a static broadcast
        boolean showMailFrom = true;
        if (newBroadcast.getBroadcastType().equalsIgnoreCase("Static")) {
            showMailFrom = false;
        } else {
            showMailFrom = true;
        }

        // The expression buttons follow the same flag as the mail-from row, so a static broadcast
        // offers no expression editing for subject, From or Reply-To.
        m_mail_from.setVisible(showMailFrom);
        mail_from_entry.setVisible(showMailFrom);
        mail_from_button.setVisible(showMailFrom);
        subject_button.setEnabled(showMailFrom);
        from_button.setEnabled(showMailFrom);
        reply_button.setEnabled(showMailFrom);
    }

    /**
     * Rebuilds the address-variable list from the broadcast's table variables. It preselects the
     * broadcast's current variable, or the last one saved in the preferences when that is blank.
     * For example, with variables [EMAIL, Name] and a saved "email", index 0 is selected and the
     * combo is locked unless the broadcast is in address-variable editing mode.
     */
    private void populateAddressVarCombo() {
        String addr = ServerProperties.getProperty(m_emailServer, "EmailAddressVariable", null);
        boolean found = false;

        addressVar_combo.removeAllItems();
        String lastAddrVar = null;
        lastAddrVar = newBroadcast.getEmailAddressVar();
        if (lastAddrVar == null || lastAddrVar.trim().length() == 0)
            lastAddrVar = m_prefs.getLastAddrVar();
        
        int selpos = -1;

        try {
            variables = newBroadcast.getTableVariableList();

            // With no variable list the combo stays empty, and validateData then rejects the page
            // because no address variable is selected.
            if (variables == null)
                return;

            int Max = variables.size();
            for (int i = 0; i < Max; i++) {
                addressVar_combo.addItem(variables.get(i));   
                if (lastAddrVar != null
                        && lastAddrVar.equalsIgnoreCase((String)variables.get(i)))
                    selpos = i;
                if (addr != null  && addr.equalsIgnoreCase(variables.get(i).toString()))
                    found = true;
            }
         // A remembered variable that is no longer in the list leaves the default selection and
         // the combo enabled.
         if (selpos != -1)
            addressVar_combo.setSelectedIndex(selpos);
         if (selpos != -1 && !newBroadcast.getEditingAddrVar())
            addressVar_combo.setEnabled(false);
         else
            addressVar_combo.setEnabled(true);
         
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A server-defined address variable that exists in the table takes priority over
        // everything above and is the only, locked choice.
        if (found) {
            addressVar_combo.removeAllItems();
            addressVar_combo.addItem(addr);
            addressVar_combo.setSelectedIndex(0);
            addressVar_combo.setEnabled(false);
        }
    }

    /**
     * Returns the variables loaded by the last constructor or rebuild, or null if none were
     * loaded.
     */
    public Vector getVariables() {
        return variables;
    }

    /**
     * Returns false, after showing a dialog, at the first failed check. Nothing is written to the
     * broadcast or the preferences until every check passes.
     */
    public boolean validateData() {

        if (from_entry.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(this, m_props
                    .getProperty("EnterFrom.txt"), m_props.getProperty("FromRequired.txt"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (subject_entry.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(this, m_props
                    .getProperty("EnterSubject.txt"), m_props.getProperty("SubjectRequired.txt"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Catches an empty combo, for example when the table had no variables.
        if (addressVar_combo.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(this, m_props.getProperty("EmailAddrVar.txt"),
                    m_props.getProperty("EmailAddrVar.txt"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

		    
	    String from = from_entry.getText();
	    String reply = reply_entry.getText();
	    
	    // Values containing an XSL tag are computed later, so they are not parsed as addresses.
	    // Each literal value is parsed by InternetAddress and then by the client's own address
	    // check.
	    if (from != null && from.indexOf("<xsl:") == -1) {
			try {
				new InternetAddress(from.trim());
				EmailServerClientUtils.checkEmailAddress(from.trim());
			} catch (AddressException ae) {
				// The error dialog's result decides the outcome: false stops validation, and true
				// lets the address be accepted as typed.
				if (!EmailServerClientUtils.displayEmailAddressErrorDialog(m_emailServer, this, ae, from.trim()))
					return false;
			} catch (Exception e) {
				EmailServerClientUtils.postExceptionDialog(this, e);
				return false;
			}
		}
	    // Reply-To is optional, so an empty value skips the address checks; From always runs them
	    // because it was already required to be non-empty.
	    if (reply != null && reply.indexOf("<xsl:") == -1 && reply.length() > 0) {
			try {
				new InternetAddress(reply.trim());
				EmailServerClientUtils.checkEmailAddress(reply.trim());
			} catch (AddressException ae) {
				if (!EmailServerClientUtils.displayEmailAddressErrorDialog(m_emailServer, this, ae, reply.trim()))
					return false;
			} catch (Exception e) {
				EmailServerClientUtils.postExceptionDialog(this, e);
				return false;
			}
		}

        // Each value is trimmed and stored twice, once on the broadcast and once as the preference
        // that seeds the next new broadcast.
        newBroadcast.setIncludeWebLink(web_link_button.isSelected());
        m_prefs.setLastWebLink(web_link_button.isSelected());

        newBroadcast.setReplyTo(reply_entry.getText().trim());
        m_prefs.setLastReplyTo(reply_entry.getText().trim());
        
        newBroadcast.setFrom(from_entry.getText().trim());
        m_prefs.setLastFrom(from_entry.getText().trim());
        
        newBroadcast.setMailFrom(mail_from_entry.getText().trim());
        m_prefs.setLastMailFrom(mail_from_entry.getText().trim());
        
    	// The selected item is cast to String; the combo is filled from the server property or the
    	// variable list.
    	newBroadcast.setEmailAddressVar(((String) addressVar_combo.getSelectedItem()).trim());

        newBroadcast.setSubject(subject_entry.getText().trim());
        m_prefs.setLastSubject(subject_entry.getText().trim());
        m_prefs.setLastAddrVar(((String) addressVar_combo.getSelectedItem()).trim());

        return true;
    }

    public String getHelpTopic() {
        // The help topic is this class's fully qualified name.
        return getClass().getName();
    }

    /**
     * Reports the broadcast type (for example "Static") as this tab's condition state.
     */
    public String getConditionState() {
        return newBroadcast.getBroadcastType();
    }

    /**
     * Copies a combo choice into its hidden text field, which is the value validateData reads and
     * saves. DESELECTED events are ignored, so each change is copied once.
     */
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            if (e.getSource() == from_combo)
                from_entry.setText(from_combo.getSelectedItem().toString());
            else if (e.getSource() == reply_combo)
                reply_entry.setText(reply_combo.getSelectedItem().toString());
        }
    }
}
