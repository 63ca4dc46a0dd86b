/*
 * Builds a wizard tab that gathers SMS broadcast settings: the table column that holds phone
 * numbers, the gateway, the subject and the sender. The constructor creates the widgets and starts
 * a background thread that asks the server for gateways and fills the combo on the event thread.
 * It then lays out the grid and applies any server default sender. Saved preferences prefill the
 * fields between runs, and a data source change refills the column combo. validateData checks the
 * input, writes it into the shared NewBroadcastInfo and saves it as preferences.
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.VariableSource;
import com.ralnoro.email.client.monitor.ExpressionField;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.SMSGateway;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.mail.internet.InternetAddress;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

public class SMSHeaderPanel extends WAPropertyTab implements NewBroadcastInfoChangeListener, VariableSource 
{
	private static final long serialVersionUID = 1L;
	/**
	 * Inner panel that holds the whole grid and is added to this tab at the end of layoutWidgets.
	 */
	private WAPanel m_panel;
	
	private JLabel m_header;
	
	private JSeparator m_separator;

	private JLabel m_addressVar;
	private JComboBox addressVar_combo;
 
	private JLabel m_subject;
	private ExpressionField subject_entry;

	private JLabel m_from;
	private ExpressionField from_entry;

	private JLabel m_gateway;
	private JComboBox gateway_combo;
	
	
    /**
     * Stays null until the first DataSource update runs populateAddressVarCombo.
     */
    private Vector  variables = null;
    
	private BulkEmailServer m_emailServer;
	private Properties m_props;
	private NewBroadcastInfo newBroadcast;
	private BroadcastWizard m_wizard; 
	
    /**
     * One node for the whole package, shared by every instance, holding the keys lastSMSSubject,
     * lastSMSFrom, lastSMSGateway and lastSMSPhoneVariable.
     */
    private static Preferences m_prefs = Preferences.userNodeForPackage(SMSHeaderPanel.class);
	
	public SMSHeaderPanel (BroadcastWizard wizard) {
		m_wizard = wizard;
		newBroadcast = m_wizard.getNewBroadcast();
		m_emailServer = wizard.getBulkEmailServer();
		m_props = EmailServerClientUtils.getProperties();
		initialize();
		layoutWidgets();
		
        // This runs after initialize, so a server default sender replaces the one restored from
        // preferences.
        String  smsfrom  = ServerProperties.getProperty(m_emailServer, "DefaultSMSFrom", null);
        if (smsfrom != null) {
        	from_entry.setText(smsfrom);
        }

	}
	
	/**
	 * Inits the default widget states
	 * 
	 */
	protected void initialize() {
		m_panel =  new WAPanel();
		m_header = new JLabel(m_props.getProperty("SMSWizardHeader.txt"));  
		m_header.setPreferredSize(new Dimension(500, 60));
		m_separator = new JSeparator();
		m_addressVar = new JLabel(m_props.getProperty("PhoneAddrVar.txt")); 
		addressVar_combo = new JComboBox();
		m_subject = new JLabel(m_props.getProperty("Subject.txt")); 
		subject_entry = new ExpressionField(this, 30);
		m_from = new JLabel(m_props.getProperty("From.txt"));
		from_entry = new ExpressionField (this, 30);  
		m_gateway = new JLabel(m_props.getProperty("SMSGateway.txt"));
		gateway_combo = new JComboBox();
        Dimension dim = gateway_combo.getPreferredSize();
        // Only the width is fixed, at 150; the height keeps the combo's own preferred height.
        gateway_combo.setPreferredSize(new Dimension(150, dim.height));

	    // get the last used subject if it was entered
	    subject_entry.setText(m_prefs.get("lastSMSSubject", ""));
	    
	    // get the last used address if it was entered
	    from_entry.setText(m_prefs.get("lastSMSFrom", ""));
	    
	    // The gateway list is fetched off the event thread, so the gateway combo can still be
	    // empty when the constructor returns.
	    InitThread initThread = new InitThread();
	    initThread.start();
	 
        //if a default phone number field has been set for the server, 
        //then mark that one as the one to get emailed to and lock it

        Vector  tableVars = newBroadcast.getTableVariableList();
        if (tableVars != null) {
        	for (int i = 0; i < tableVars.size(); i++) {
        		addressVar_combo.addItem(tableVars.get(i));
        	}
        }
        
        // A server-wide phone column replaces the table's columns with that single entry and locks
        // it. A later DataSource update refills the list and sets the enabled state from
        // getEditingAddrVar.
        String  phoneVar  = ServerProperties.getProperty(m_emailServer, "PhoneNumberVariable", null);

        if (phoneVar != null) {
            addressVar_combo.removeAllItems();
            addressVar_combo.addItem(phoneVar);
            addressVar_combo.setSelectedIndex(0);
            addressVar_combo.setEnabled(false);
        }
        
	}
	
	private class InitThread extends Thread {
		public void run() {
			populateGateways();
		}
	}
	
	private void populateGateways() {
		try {
	     	// A remote call. If it fails, the exception is printed, the combo stays as it was, and
	     	// the restore step below still runs.
	     	Vector gateways = m_emailServer.getSMSGateways();
	     	// The combo is changed on the event thread. Waiting here keeps an error from it in the
	     	// catch below.
	     	SwingUtilities.invokeAndWait(new Runnable() {
	     		public void run() {
			    	for (int i=0; i<gateways.size(); i++) {
			    		gateway_combo.addItem(gateways.get(i));
			    	}
		        	gateway_combo.setSelectedIndex(0);
	     		}
	     	});
		}
		catch (Exception e) { e.printStackTrace(); }

		// Queued after the fill. It selects the first item whose text contains the saved gateway,
		// so saved "abc" matches an item "xabcx". An empty saved value matches item 0.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String lastItem = m_prefs.get("lastSMSGateway", "");
			    for (int i=0; i<gateway_combo.getItemCount(); i++) {
			    	if (gateway_combo.getItemAt(i).toString().indexOf(lastItem) != -1) {
			    		gateway_combo.setSelectedIndex(i);
			    		break;
			    	}
			    }
	    
			    try {
			    	// Falls back to the first item when the selection is blank. A null selection
			    	// throws here and is silently ignored.
			    	if (gateway_combo.getSelectedItem().toString().trim().length() == 0) {
		    			gateway_combo.setSelectedIndex(0);
			    	}
			    }
			    catch (Exception e) {}
	    
			    // Made editable only after loading, so the user can type a gateway domain; typed
			    // text arrives as a String and is handled in validateData.
			    gateway_combo.setEditable(true);
			}
		});
        
	}
	
	/**
	 * Layout the GUI using a grid bag layout
	 * 
	 */
	protected void layoutWidgets () {
		// One constraints object is reused for every cell, so weightx, set once below, applies to
		// all of them. Each later block resets the other fields it needs.
		GridBagConstraints constraints = new GridBagConstraints ();
		m_panel.setLayout (new GridBagLayout ());

		constraints.weightx = 1.0;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_header, constraints);

				// Row 1 is a separator across both columns; rows 2 to 5 put a label in column 0
				// and its field in column 1, indented by 20.
				constraints.gridx = 0;
				constraints.gridy = 1;
				constraints.gridwidth = 2;
				constraints.gridheight = 1;
				constraints.anchor = GridBagConstraints.WEST;
				constraints.weighty = 1.0;
				constraints.fill = GridBagConstraints.HORIZONTAL;
				constraints.insets = new Insets(5, 0, 5, 0);
				m_panel.add(m_separator, constraints);
				
				constraints.gridx = 0;
				constraints.gridy = 2;
				constraints.gridwidth = 1;
				constraints.gridheight = 1;
				constraints.anchor = GridBagConstraints.WEST;
				constraints.weighty = 1.0;
				constraints.fill = GridBagConstraints.VERTICAL;
				// The top inset of 25 spaces the first field row away from the separator.
				constraints.insets = new Insets(25, 0, 5, 0);
				m_panel.add(m_addressVar, constraints);

				constraints.gridx = 1;
				constraints.gridy = 2;
				constraints.gridwidth = 1;
				constraints.gridheight = 1;
				constraints.anchor = GridBagConstraints.WEST;
				constraints.weighty = 1.0;
				constraints.fill = GridBagConstraints.HORIZONTAL;
				constraints.insets = new Insets(25, 20, 5, 0);
				m_panel.add(addressVar_combo, constraints);

				constraints.gridx = 0;
				constraints.gridy = 3;
				constraints.gridwidth = 1;
				constraints.gridheight = 1;
				constraints.anchor = GridBagConstraints.WEST;
				constraints.weighty = 1.0;
				constraints.fill = GridBagConstraints.VERTICAL;
				constraints.insets = new Insets(5, 0, 5, 0);
				m_panel.add(m_gateway, constraints);

				constraints.gridx = 1;
				constraints.gridy = 3;
				constraints.gridwidth = 1;
				constraints.gridheight = 1;
				constraints.anchor = GridBagConstraints.WEST;
				constraints.weighty = 1.0;
				constraints.fill = GridBagConstraints.HORIZONTAL;
				constraints.insets = new Insets(5, 20, 5, 0);
				m_panel.add(gateway_combo, constraints);
								
				constraints.gridx = 0;
				constraints.gridy = 4;
				constraints.gridwidth = 1;
				constraints.gridheight = 1;
				constraints.anchor = GridBagConstraints.WEST;
				constraints.weighty = 1.0;
				constraints.fill = GridBagConstraints.VERTICAL;
				constraints.insets = new Insets(5, 0, 5, 0);
				m_panel.add(m_subject, constraints);

				constraints.gridx = 1;
				constraints.gridy = 4;
				constraints.gridwidth = 1;
				constraints.gridheight = 1;
				constraints.anchor = GridBagConstraints.WEST;
				constraints.weighty = 1.0;
				constraints.fill = GridBagConstraints.HORIZONTAL;
				constraints.insets = new Insets(5, 20, 5, 0);
				m_panel.add(subject_entry, constraints);

				constraints.gridx = 0;
				constraints.gridy = 5;
				constraints.gridwidth = 1;
				constraints.gridheight = 1;
				constraints.anchor = GridBagConstraints.WEST;
				constraints.weighty = 1.0;
				constraints.fill = GridBagConstraints.VERTICAL;
				constraints.insets = new Insets(5, 0, 5, 0);
				m_panel.add(m_from, constraints);
				
				constraints.gridx = 1;
				constraints.gridy = 5;
				constraints.gridwidth = 1;
				constraints.gridheight = 1;
				constraints.anchor = GridBagConstraints.WEST;
				constraints.weighty = 1.0;
				constraints.fill = GridBagConstraints.HORIZONTAL;
				constraints.insets = new Insets(5, 20, 5, 0);
				m_panel.add(from_entry, constraints);
				
				add (m_panel);
	}
	
	public void onNewBroadcastUpdated (String updatedPart) {
		// Any update name that contains "DataSource" triggers a refill; a null name would throw.
		if (updatedPart.indexOf("DataSource") > -1) {
			populateAddressVarCombo();
		}
	}

	private void populateAddressVarCombo () {
		addressVar_combo.removeAllItems();		
		
	    // get the last used column if it was entered
		String lastAddrVar = null;
		// The selection prefers the broadcast's own address column and falls back to the last
		// saved phone column.
		lastAddrVar = newBroadcast.getEmailAddressVar();
		if ((lastAddrVar == null) || (lastAddrVar.trim().length() == 0))
			lastAddrVar = m_prefs.get("lastSMSPhoneVariable", "");
		
	    int selpos = -1;
		try {
			variables = newBroadcast.getTableVariableList();
			
			// A null list throws here and is caught below, leaving the combo empty; the enabled
			// state is still applied afterward.
			int Max = variables.size();
		
			for (int i = 0; i < Max; i++) {
				addressVar_combo.addItem(variables.get(i));
				// The match ignores case, and with duplicates the last match wins. A non-String
				// entry throws a ClassCastException and stops the list partway.
				if ((lastAddrVar != null) && (lastAddrVar.equalsIgnoreCase((String)variables.get(i)))) {
					selpos = i;
				}
				
			}
			
			// With no match, the combo keeps its default selection, which is the first item added.
			if (selpos != -1)
				addressVar_combo.setSelectedIndex(selpos);
		} 
		catch (Exception e) { e.printStackTrace(); }	
		addressVar_combo.setEnabled(newBroadcast.getEditingAddrVar());						
	}
	
	public Vector getVariables() {
		return variables;
	}
	
	/**
	 * Each check shows a dialog and returns false on the first failure. Nothing is written to the
	 * broadcast or to preferences unless every check passes.
	 */
	public boolean validateData () {
		if (from_entry.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, m_props.getProperty("EnterFrom.txt"), 
					m_props.getProperty("FromRequired.txt"), 
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (addressVar_combo.getSelectedItem() == null) {
			JOptionPane.showMessageDialog(this, m_props.getProperty("PhoneAddrVar.txt"), 
					m_props.getProperty("PhoneAddrVar.txt"), 
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (gateway_combo.getSelectedItem() == null) {
			JOptionPane.showMessageDialog(this, m_props.getProperty("SMSGateway.txt"), 
					m_props.getProperty("SMSGateway.txt"), 
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
        // best effort to make sure i'm being entered properly
        String  from = from_entry.getText();
        if (from != null) {
        	from  = from.trim();
        	// substitute placeholders so the address can be validated
            from = from.replaceAll("<<Moniker>>", "Broadcast_" + System.currentTimeMillis());
            from = from.replaceAll("<<Name>>", "New Broadcast");
        }
        
        // A sender containing XSL markup is built at send time, so it is not parsed as an address.
        if (from != null && from.indexOf("<xsl:") == -1) {
            try {
                new InternetAddress(from);
            } catch (Exception e) {
                EmailServerClientUtils.postExceptionDialog(this, e);
                
                return false;
            }
        }
 
        // The raw text is stored with its placeholders intact; the substituted copy was used only
        // for the check.
        newBroadcast.setFrom(from_entry.getText().trim());

        String domain = "";
        Object selected = gateway_combo.getSelectedItem();
        // A listed gateway contributes its domain, while typed text is used as it stands.
        if (selected instanceof SMSGateway) {
        	domain = ((SMSGateway)selected).getDomain();
        }
        else {
        	domain = selected.toString();
        }
        
        newBroadcast.setSMSGateway(domain.trim());
        
        // Preferences are written only after a successful validation, so a rejected entry is not
        // remembered.
        m_prefs.put("lastSMSFrom", from_entry.getText().trim());
        m_prefs.put("lastSMSSubject", subject_entry.getText().trim());
        m_prefs.put("lastSMSGateway", domain.trim());
        m_prefs.put("lastSMSPhoneVariable", addressVar_combo.getSelectedItem().toString().trim());
        
        // save the generic attribute
        newBroadcast.setEmailAddressVar(((String)addressVar_combo.getSelectedItem()).trim());

		newBroadcast.setSubject(subject_entry.getText().trim());
        
		return true;
	}

    /**
     * The fully qualified class name serves as the help topic key.
     */
    public String getHelpTopic () {
        return getClass().getName();
    }
}
