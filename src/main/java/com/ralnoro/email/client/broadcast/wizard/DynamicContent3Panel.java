/*
 * Wizard page where the user names a response table, chooses which table variables to track, and
 * sets whether variables pass to the target. Either BroadcastWizard (new broadcast, table name
 * remembered from preferences) or NewBroadcastContentWizard (table name taken from an existing
 * broadcast and made read-only) can build it. When an earlier page reports a change, populateList
 * refills the list from the shared NewBroadcastInfo, restores the tracked selections, and applies
 * server properties that can lock the list, generate the table name, or force the checkbox.
 * validateData is meant to pass before onNext writes the choices back to NewBroadcastInfo and to
 * the wizard preferences.
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.NewBroadcastContentWizard;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
*
* This class implements a Wizard Panel class for the third panel in the group of panels for creating a new Broadcast
* from the BroadcastWizard.  It implements functionality supporting this panel.
*
*/

public class DynamicContent3Panel extends WAPropertyTab implements NewBroadcastInfoChangeListener {

   private static final long serialVersionUID = 1L;

   private JLabel m_header;
   private JSeparator m_separator;
   private WAPanel m_panel;

   private JLabel m_responseTable;
   private JTextField responseTable_entry;

   private JScrollPane scrollPane;
   private JList trackCol_list;

   private JCheckBox m_checkbox;

   private BulkEmailServer m_emailServer;

   // Client display strings
   private Properties m_props;

   /**
    * Shared with the other wizard pages: populateList reads the variable list and tracked columns
    * from it, and saveUserInput writes the choices back.
    */
   private NewBroadcastInfo newBroadcast;

   /**
    * Only one of these two is set, depending on the constructor; onNext and validateData test
    * m_wizard to choose the branch.
    */
   private BroadcastWizard m_wizard = null;
   private NewBroadcastContentWizard m_ctwizard = null;
   private WizardPreferences m_prefs = null;

   /**
    * Snapshot of the tracked columns, taken the first time a preselected list stays editable.
    * saveUserInput adds these back, so the user can add variables but cannot drop these.
    */
   private Vector m_protected_tracked_vars = null;

   public DynamicContent3Panel(BroadcastWizard wizard) {
      m_wizard = wizard;
      m_emailServer = wizard.getBulkEmailServer();
      m_props = EmailServerClientUtils.getProperties();
      newBroadcast = wizard.getNewBroadcast();
      m_prefs = m_wizard.getWizardPreferences();
      initialize();
      layoutWidgets();
   }

   public DynamicContent3Panel(NewBroadcastContentWizard wizard) {
      m_ctwizard = wizard;
      m_emailServer = m_ctwizard.getServer();
      m_props = EmailServerClientUtils.getProperties();
      newBroadcast = wizard.getNewBroadcast();
      m_prefs = wizard.getWizardPreferences();
      initialize();
      // The cast requires the wizard's broadcast to be dynamic; the table comes from that
      // broadcast and cannot be edited here.
      responseTable_entry.setText(((BulkEmailDynamicBroadcast)wizard.getBroadcast()).getResponseTable());
      responseTable_entry.setEditable(false);
      layoutWidgets();
   }


   protected void initialize() {
      // The header wording depends on whether the server defines ResponseTableBase, which is also
      // the case where populateList generates the table name and hides the field.
      if(ServerProperties.getProperty(m_emailServer, "ResponseTableBase", null) != null)
         m_header = new JLabel(m_props.getProperty("TrackingWhatVars2.txt"));
      else
         m_header = new JLabel(m_props.getProperty("TrackingWhatVars.txt"));

      m_header.setPreferredSize(new Dimension(500, 80));

      m_responseTable = new JLabel(m_props.getProperty("ResponseTable.txt"));
      responseTable_entry = new JTextField();

      m_separator = new JSeparator();

      m_panel = new WAPanel();

      trackCol_list = new JList<>();
      scrollPane = new JScrollPane(trackCol_list);
      scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setPreferredSize(new Dimension(300, 230));

      if (m_wizard != null) {
         // Only the BroadcastWizard path restores the last used table name; the other path has
         // already set it from the broadcast.
         if ((m_wizard.getWizardPreferences().getLastResponseTable() != null)) {
            responseTable_entry.setText(m_wizard.getWizardPreferences().getLastResponseTable());
         }
      }


      m_checkbox = new JCheckBox(m_props.getProperty("PassVariablesToTarget.txt"));
      if (m_prefs != null) {
         m_checkbox.setSelected(m_prefs.getLastPassThru());
      }
   }

   protected void layoutWidgets(){
         // Thirteen visible rows set the list's height inside the scroll pane.
         trackCol_list.setVisibleRowCount(13);

         GridBagConstraints c = new GridBagConstraints();

         m_panel.setLayout(new GridBagLayout());

         c.weightx=1.0;
         c.gridx=0;
         c.gridy=0;
         c.gridwidth=2;
         c.gridheight=1;
         c.anchor=GridBagConstraints.WEST;
         c.weighty=1.0;
         c.weightx=1.0;

         c.fill=GridBagConstraints.NONE;
         c.insets = new Insets(5, 0, 5, 0);
         // Rows from top to bottom: header, separator, table label and field, variable list,
         // checkbox; rows other than the label row span both columns.
         m_panel.add(m_header, c);

         c.gridx=0;
         c.gridy=1;
         c.gridwidth=2;
         c.gridheight=1;
         c.anchor=GridBagConstraints.WEST;
         c.weighty=1.0;
         c.weightx=1.0;
         c.fill=GridBagConstraints.HORIZONTAL;
         c.insets = new Insets(5, 0, 5, 0);

         m_panel.add(m_separator, c);

         c.gridx=0;
         c.gridy=2;
         c.gridwidth=1;
         c.gridheight=1;
         c.anchor=GridBagConstraints.WEST;
         c.weighty=1.0;
         // The low weight on the label gives most of the extra width to the text field beside it.
         c.weightx=0.1;
         c.fill=GridBagConstraints.NONE;
         c.insets = new Insets(5, 0, 5, 0);
         m_panel.add(m_responseTable, c);

         c.gridx=1;
         c.gridy=2;
         c.gridwidth=1;
         c.gridheight=1;
         c.anchor=GridBagConstraints.WEST;
         c.weighty=1.0;
         c.weightx=1.0;
         c.fill=GridBagConstraints.HORIZONTAL;
         c.insets = new Insets(5, 0, 5, 0);
         m_panel.add(responseTable_entry, c);

         c.gridx=0;
         c.gridy=3;
         c.gridwidth=2;
         c.gridheight=1;
         c.anchor=GridBagConstraints.WEST;
         c.weighty=1.0;
         c.fill=GridBagConstraints.HORIZONTAL;
         c.insets = new Insets(5, 0, 5, 0);
         m_panel.add(scrollPane, c);

         c.gridx=0;
         c.gridy=4;
         c.gridwidth=2;
         c.gridheight=1;
         c.anchor=GridBagConstraints.WEST;
         c.weighty=1.0;
         c.fill=GridBagConstraints.HORIZONTAL;
         c.insets = new Insets(5, 0, 5, 0);
         m_panel.add(m_checkbox, c);


         add(m_panel);
   }

   public void onNewBroadcastUpdated(String updatedPart) {
      // indexOf matches the part name anywhere in the string, so any name that contains
      // DynamicContent1 also triggers this branch.
      if (updatedPart.indexOf("DynamicContent1") > -1) {
			trackCol_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
         populateList();
      }
      else if (updatedPart.indexOf("ClickatellContent") > -1) {
         populateList();
		   // Clickatell content allows only one tracked variable to be selected.
		   trackCol_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      }
   }

   /**
    * Rebuilds the model from the broadcast's table variables, then selects each variable whose
    * trimmed name matches a tracked column case-insensitively.
    */
   private void populateList() {
      Vector allVars = newBroadcast.getTableVariableList();
      DefaultListModel dl = new DefaultListModel<>();
      for(int i = 0; i < allVars.size(); i++) {
         dl.addElement(allVars.get(i));
      }
      trackCol_list.setModel(dl);
      String rtable = newBroadcast.getResponseTable();
      // An empty or null stored table name leaves the current text, such as the name restored from
      // preferences, in place.
      if((rtable != null) && (rtable.length() != 0)) {
         responseTable_entry.setText(rtable);
      }
      Vector trkCols = newBroadcast.getTrackColumns();
      if(trkCols != null) {
         trackCol_list.clearSelection();
         for(int i = 0; i < allVars.size(); i++) {
					String s = ((String)allVars.get(i)).trim();

					if(inTrackedColList(s, trkCols)) {
						trackCol_list.addSelectionInterval(i,i);
					}
					// A tracked column named RTC selects the RESPTRACKING_CD variable.
					if (s.equalsIgnoreCase("RESPTRACKING_CD") && inTrackedColList("RTC", trkCols)) {
						trackCol_list.addSelectionInterval(i,i);
					}
					try {
						// The prefix SUBJECT_ID has ten characters, so SUBJECT_ID2 is selected
						// when the tracked columns hold S2.
						if (s.toUpperCase().startsWith("SUBJECT_ID") && inTrackedColList("S" + s.substring(10), trkCols)) {
							trackCol_list.addSelectionInterval(i,i);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
         }
      }

		// check whether tracked col list should be disabled
	   String allowTrkVarSelectionStr = ServerProperties.getProperty(m_emailServer, "AllowTrackedVarSelection", null);
   	boolean allowTrkVarSelection = false;
   	if (allowTrkVarSelectionStr != null) {
   		// Boolean.valueOf gives true only for the text true, in any case; any other value leaves
   		// selection disallowed.
   		allowTrkVarSelection = Boolean.valueOf(allowTrkVarSelectionStr).booleanValue();
   	}

   	// Not set means false, so pre-selected tracked vars lock the list.
   	if ((trackCol_list.getSelectedIndex() != -1) && (!newBroadcast.getEditingAddrVar())) {
   		if(!allowTrkVarSelection) {
   			trackCol_list.setEnabled(false);
   			m_checkbox.setEnabled(true);
   		}
   		else {
   			if(m_protected_tracked_vars == null) {
   				// Only the first snapshot is kept; later refills do not replace it.
   				m_protected_tracked_vars = new Vector(trkCols);
   			}
   		}
   	}
   	else {
   		trackCol_list.setEnabled(true);
   		m_checkbox.setEnabled(true);
   	}

	   try {
   		String rtablebase = ServerProperties.getProperty(m_emailServer, "ResponseTableBase", null);
   		if(rtablebase != null) {
   			long maxTables = Long.parseLong(ServerProperties.getProperty(m_emailServer, "MaxResponseTables","1000"));
   			// The suffix is the current time in milliseconds modulo MaxResponseTables, written in
   			// base 36. For example, with the default of 1000 and a time ending in 123, the suffix
   			// is 3f (3 times 36 plus 15).
   			rtablebase += Long.toString((System.currentTimeMillis() % maxTables),36);
   			responseTable_entry.setText(rtablebase);
   			// A generated name is neither editable nor shown, so the user cannot change it.
   			responseTable_entry.setEnabled(false);
   			m_responseTable.setVisible(false);
   			responseTable_entry.setVisible(false);
   		}
   		else {
   			m_responseTable.setVisible(true);
   			responseTable_entry.setVisible(true);

   		}
   	} catch (Exception e) {
   		e.printStackTrace();
   	}

   	try {
   		String passOverride = ServerProperties.getProperty(m_emailServer, "VarPassingOverride", null);
   		if (passOverride != null) {
   			// When VarPassingOverride is set, its value fixes the checkbox and the checkbox is
   			// hidden; any text other than true means unchecked.
   			boolean b = Boolean.valueOf(passOverride).booleanValue();
   			m_checkbox.setEnabled(false);
   			m_checkbox.setSelected((b) ? true : false);
   			m_checkbox.setVisible(false);
   		}
   	} catch (Exception e) {
   		e.printStackTrace();
   	}
   }
   /**
    * Compares trimmed names without regard to case and stops at the first match.
    */
   private boolean inTrackedColList(String val, Vector trackedCols) {
      for(int i = 0; i < trackedCols.size(); i++) {
         String trkedCol = ((String)trackedCols.get(i)).trim();
         if(val.equalsIgnoreCase(trkedCol)) {
            return true;
         }
      }
      return false;
   }

   public void onNext() {
   // save user input
   saveUserInput();

      // fire new broadcast changed listener
      if (m_wizard != null) {
         // Listeners are notified after saveUserInput, so they see the updated broadcast info.
         m_wizard.fireNewBroadcastChangedListener("DynamicContent3");
         // Stored so that initialize can restore the table name and checkbox on the next run.
         m_wizard.getWizardPreferences().setLastResponseTable(responseTable_entry.getText());
         m_wizard.getWizardPreferences().setLastPassThru(m_checkbox.isSelected());
      }
      else {
         m_ctwizard.fireNewBroadcastChangedListener("DynamicContent3");
         m_ctwizard.getWizardPreferences().setLastResponseTable(responseTable_entry.getText());
         m_ctwizard.getWizardPreferences().setLastPassThru(m_checkbox.isSelected());
      }

   }

   private void saveUserInput() {
      // The name is stored as typed, while validateData checks the trimmed text.
      newBroadcast.setResponseTable(responseTable_entry.getText());
		Object [] selections = trackCol_list.getSelectedValues();

		Vector v = new Vector();

		for (int i = 0; i < selections.length; i++) {
			v.add(selections[i]);
		}
   	// Each protected variable missing from the selection, compared without regard to case, is
   	// appended to the end.
   	if (m_protected_tracked_vars != null)
   	{
   		for (int j = 0; j < m_protected_tracked_vars.size(); j++)
   		{
   			boolean found = false;
   	   	for (int k = 0; k < v.size(); k++)
   	   	{
   	   		if(m_protected_tracked_vars.get(j).toString().equalsIgnoreCase(v.get(k).toString()))
   	   		{
   	   			found = true;
   	   		}
   	   	}
   	   	if (!found)
   	   	{
   	   		v.add(m_protected_tracked_vars.get(j));
   	   	}
   		}
   	}
		newBroadcast.setTrackColumns(v);
      newBroadcast.setPassThru(m_checkbox.isSelected());
   }

   public boolean validateData() {
   	Object [] selections = trackCol_list.getSelectedValues();
   	Vector v = new Vector();

		// With the default threshold of 3, selecting 4 variables asks for confirmation. Choosing
		// No (index 1) stops, but closing the prompt (-1) goes on.
		String warnTh = ServerProperties.getProperty(m_emailServer, "TrackedVariableWarningThreshold","3");
		if(selections.length > Integer.parseInt(warnTh)) {
			Object[] options = new Object[2];
			options[0] = new String(m_props.getProperty("Yes.txt"));
			options[1] = new String(m_props.getProperty("No.txt"));
   		int n = JOptionPane.showOptionDialog(this,
		    					m_props.getProperty("TrkVarWarn.txt"),
            			m_props.getProperty("Client.Warning.txt"),
		    					JOptionPane.YES_NO_OPTION,
            			JOptionPane.QUESTION_MESSAGE,
            			null,
            			options,
            			options[1]);


			if(n == 1) {
				return false;
			}
		}

   	for(int i = 0; i < selections.length; i++) {
   		v.add(selections[i]);
   	}

	   	// Validation runs only when a non-blank table name and at least one variable are given;
	   	// otherwise control drops to the error message at the end.
	   	if((responseTable_entry.getText() != null) && (!responseTable_entry.getText().trim().equals(""))
	   			&& (selections != null) && (selections.length != 0)) {
	   	try {
	   		// validate that table can be created or already exists
	   		BulkEmailServer server = null;
	   		if (m_wizard != null) {
	   			server = m_wizard.getBulkEmailServer();
	   		}
	   		else {
	   			server = m_ctwizard.getServer();
	   		}
	   		BulkEmailDataProvider p = server.getResponseProvider();
	   		// The validation checks that the named table can be created or already exists for the
	   		// selected variables.
	   		BulkEmailUtils.validateResponseTable(p, responseTable_entry.getText().trim(), v);
	   		return true;
	   	}
	   	catch(Exception e) {
	   		Object[] options = new Object[2];
				options[0] = new String(m_props.getProperty("Yes.txt"));
				options[1] = new String(m_props.getProperty("No.txt"));

	   		// put line breaks in message
	   		String emsg = (e.getMessage() != null) ? e.getMessage() : e.toString();
	   		StringBuffer b = new StringBuffer(emsg);
	   		int breakpoint = 72;
	   		for(int i=0; i < b.length(); i++) {
	   			// Wraps the error text about every 72 characters: at index 72 the scan moves
	   			// forward to the next space and inserts a line break before it, then wraps again
	   			// at the next multiple of 72.
	   			if (i > 0 && (i % breakpoint == 0)) {
	   				while((i < b.length()) && (b.charAt(i) != ' ')){
	   					i++;
	   				}
	   				b.insert(i, '\n');
	   			}
	   		}
		   	emsg = b.toString();

		   	String msg = EmailServerClientUtils.formatMessage("TableValidationError.txt",
		   			responseTable_entry.getText().trim(), emsg);

    		int n = JOptionPane.showOptionDialog(this,
		    					msg,
		    					m_props.getProperty("TableValidationErrorTitle.txt"),
		    					JOptionPane.YES_NO_OPTION,
            			JOptionPane.QUESTION_MESSAGE,
            			null,
            			options,
            			options[1]);

	   		// No or closing the dialog rejects the page; Yes accepts the table despite the
	   		// validation error.
	   		if((n == 1) || (n == -1)){
	   			return false;
	   		}
	   		else {
	   			return true;
	   		}
	   	}
   	}
	   // Reached only when the table name is blank or no variable is selected.
	   JOptionPane.showMessageDialog(this, m_props.getProperty("Wizard.ResponseRequired.txt"), EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
	   return false;
   }

   public String getHelpTopic() {
      return this.getClass().getName();
   }

   /**
    * The panel always shows if AlwaysShowTrackingPanel is set. Otherwise it is hidden when
    * variables are selected and the table name is generated, or when both the table field and the
    * list are disabled.
    */
   public boolean showTrackingParmPanel() {
      if(ServerProperties.getBoolean(m_emailServer, "AlwaysShowTrackingPanel")) {
         return true;
      }
      if((trackCol_list.getSelectedIndex() != -1) && (ServerProperties.getProperty(m_emailServer, "ResponseTableBase", null) != null)) {
         return false;
      }
      else if(!responseTable_entry.isEnabled() && !trackCol_list.isEnabled()) {
         return false;
      }
      return true;
   }
}
