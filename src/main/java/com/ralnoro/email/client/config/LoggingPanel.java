/*
 * Edits the logging and audit settings of a bulk email server configuration: audit level, server
 * logging level, echo, unique audit tables, and an optional database table for audit records.
 * populate maps stored codes onto combo indices; storeValues writes the choices into a
 * NewConfigInfo, and doOK writes them back into the config passed in. An audit table is chosen
 * through a JDBC table dialog and validated before it is held in m_new_provider and m_new_table.
 * validateData requires a table when table auditing is on and rejects localhost URIs, and
 * setButtonStates enables dependent controls according to the audit choice and checkbox.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;
import com.ralnoro.jdbc.util.selectors.JDBCSaveTableDialog;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class LoggingPanel extends JPanel implements ActionListener
{
   private static final long serialVersionUID = 1L;
   private JLabel m_logging_label;
   private JLabel m_audit_label;
   private JComboBox m_audit;
   private JLabel m_level_label;
   private JComboBox m_level;
   private JCheckBox m_echo;
   private JCheckBox m_audit_table;
   private JButton m_cfg_audit_table;
   private JCheckBox m_unique_audit;
   private JPanel m_panel;

   /**
    * May be null; populate, validateData and actionPerformed check for null, but doOK requires a
    * non-null config.
    */
   private BulkEmailServerConfig m_config = null;
   /**
    * Set together with m_new_table only after a table validates; null means nothing new was
    * chosen, so the config's stored table stays in effect.
    */
   private JDBCDataProvider m_new_provider = null;
   private String m_new_table = null;
   private Properties m_props;

   /**
    * Widgets are created first, then labelled and the combos built, laid out, and finally filled
    * from the config so that setButtonStates sees the finished combos.
    */
   public LoggingPanel(BulkEmailServerConfig config)
   {
      super();
      m_logging_label = new JLabel();
      m_audit_label = new JLabel();
      m_level_label = new JLabel();
      m_echo = new JCheckBox();
      m_audit_table = new JCheckBox();
      m_cfg_audit_table = new JButton();
      m_unique_audit = new JCheckBox();
      m_panel = new JPanel();

      m_config = config;

      m_props = EmailServerClientUtils.getProperties();

      initialize();
      layoutWidgets();
      populate();

   }

   protected void initialize()
   {
      // The button's right inset in layoutWidgets is computed against a width of 450, just inside
      // this 500-pixel width.
      m_panel.setPreferredSize(new Dimension(500, 300));
      m_logging_label.setText(m_props.getProperty("LoggingOptions.txt"));
      m_audit_label.setText(m_props.getProperty("AuditRec.txt"));
      m_level_label.setText(m_props.getProperty("ServerLog.txt"));
      m_echo.setText(m_props.getProperty("EchoLog.txt"));
      m_unique_audit.setText(m_props.getProperty("UniqueAuditTables.txt"));
      m_audit_table.setText(m_props.getProperty("WriteAuditToTable.txt"));
      m_cfg_audit_table.setText(m_props.getProperty("ConfigureAuditTable.txt"));
      // The checkbox, button and audit combo all route to actionPerformed, which refreshes enable
      // states first.
      m_audit_table.addActionListener(this);
      m_cfg_audit_table.addActionListener(this);

      // Order matters: indices 0, 1 and 2 map to audit codes 9, 8 and 10 in populate, storeValues
      // and doOK, and index 1 disables table auditing.
      String[] auditValues =
      {m_props.getProperty("Config.Audit1.txt"),
	  m_props.getProperty("Config.Audit2.txt"),
	  m_props.getProperty("Config.Audit3.txt")};
      m_audit = new JComboBox<>(auditValues);
      // Indices 0, 1 and 2 map to logging levels 1, 2 and 3.
      String[] levelValues =
      {m_props.getProperty("Config.Level1.txt"),
	  m_props.getProperty("Config.Level2.txt"),
	  m_props.getProperty("Config.Level3.txt")};
      m_level = new JComboBox<>(levelValues);
      // Registered here, so the setSelectedIndex calls in populate also fire actionPerformed and
      // refresh the button states.
      m_audit.addActionListener(this);
   }

   /**
    * A code outside the known values leaves the combo at its default index 0. For example, audit
    * level 8 selects index 1, and setButtonStates then disables the table controls. The table
    * checkbox is ticked only if the config holds a non-empty table name. With a null config only
    * echo is cleared, and the controls keep their default enabled state.
    */
   private void populate()
   {
      if(m_config != null)
      {
	 if(m_config.echoLog())
	    m_echo.setSelected(true);
	 else
	    m_echo.setSelected(false);

	 if(m_config.getUniqueAuditTables())
	    m_unique_audit.setSelected(true);
	 else
	    m_unique_audit.setSelected(false);

	 if(m_config.getAuditLevel() == 9)
	    m_audit.setSelectedIndex(0);
	 else if(m_config.getAuditLevel() == 8)
	    m_audit.setSelectedIndex(1);
	 else if(m_config.getAuditLevel() == 10)
	    m_audit.setSelectedIndex(2);

	 if(m_config.getLoggingLevel() == 1)
	    m_level.setSelectedIndex(0);
	 else if(m_config.getLoggingLevel() == 2)
	    m_level.setSelectedIndex(1);
	 else if(m_config.getLoggingLevel() == 3)
	    m_level.setSelectedIndex(2);

	 if((m_config.getAuditTable() != null) && (m_config.getAuditTable().length() > 0))
	    m_audit_table.setSelected(true);
	 else
	    m_audit_table.setSelected(false);

	 setButtonStates();
      }
      else
      {
	 m_echo.setSelected(false);
      }
   }

   protected void layoutWidgets()
   {
      int row = 0;
      int heavy = 10;
      GridBagConstraints c = new GridBagConstraints();
      m_panel.setLayout(new GridBagLayout());

      // Logging Options Label
      c.weightx = heavy;
      c.weighty = 1.0;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 3;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(10, 5, 0, 5);
      m_panel.add(m_logging_label, c);

      ++row;

      // Audit Level
      c.weightx = heavy;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(0, 5, 0, 5);
      m_panel.add(m_audit_label, c);

      c.weightx = 1.0;
      c.gridx = 1;
      c.gridy = row;
      c.gridwidth = 2;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.EAST;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(0, 5, 0, 5);
      m_panel.add(m_audit, c);

      ++row;

      // Auditing To Database
      c.weightx = heavy;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 3;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(0, 5, 0, 5);
      m_panel.add(m_audit_table, c);

      ++row;

      c.weightx = heavy;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 3;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(0, 5, 0, 5);
      m_panel.add(m_unique_audit, c);

      ++row;

      c.weightx = heavy;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 3;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      // The left inset of 25 indents the button under the checkbox, and the right inset shrinks
      // its cell. For example, a button 150 wide gets a right inset of 300.
      c.insets = new Insets(0, 25, 0, 450
	  - (int) m_cfg_audit_table.getPreferredSize().getWidth());
      m_panel.add(m_cfg_audit_table, c);

      ++row;

      // Server Logging Level
      c.weightx = heavy;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(0, 5, 0, 5);
      m_panel.add(m_level_label, c);

      c.weightx = heavy;
      c.gridx = 1;
      c.gridy = row;
      c.gridwidth = 2;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(0, 5, 0, 5);
      m_panel.add(m_level, c);

      ++row;

      // Echo
      c.weightx = heavy;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 3;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(0, 5, 0, 5);
      m_panel.add(m_echo, c);

      add(m_panel);
   }

   /**
    * Two rules apply only when table auditing is ticked and the audit index is not 1. First, some
    * table must exist, either newly chosen or stored in the config. Second, a newly chosen
    * provider whose URI contains "localhost" anywhere is rejected. The stored config's URI is not
    * checked.
    */
   public boolean validateData()
   {
      if(m_audit_table.isSelected() && m_new_table == null
	  && (m_config == null || m_config.getAuditTable() == null || m_config.getAuditTable().length() == 0)
	  && m_audit.getSelectedIndex() != 1)
      {
	 String msg = m_props.getProperty("AuditConfigureRequired.txt");
	 Dialog d = EmailServerClientUtils.getParentDialog(this);
	 JOptionPane.showMessageDialog(d, msg, EmailServerClientUtils.errorString(),
	    JOptionPane.ERROR_MESSAGE);
	 return false;
      }

      if((m_audit_table.isSelected()) && (m_new_provider != null)
	  && (m_audit.getSelectedIndex() != 1))
      {
	 if(m_new_provider.getURI().indexOf("localhost") > -1)
	 {
	    String msg = m_props.getProperty("NoLocalHostAudit.txt");
	    Dialog d = EmailServerClientUtils.getParentDialog(this);
	    JOptionPane.showMessageDialog(d, msg,
	       EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
	    return false;
	 }

      }

      return true;
   }

   /**
    * An unselected combo (index -1) yields code 0. Audit connection fields are written only when a
    * new provider and table were chosen and the box is ticked; unticking clears all six to empty
    * strings. Ticked with no new choice leaves them untouched.
    */
   public void storeValues(NewConfigInfo newConfig)
   {
      int audit_level = 0;
      int log_level = 0;

      if(m_audit.getSelectedIndex() == 0)
	 audit_level = 9;
      else if(m_audit.getSelectedIndex() == 1)
	 audit_level = 8;
      else if(m_audit.getSelectedIndex() == 2)
	 audit_level = 10;

      newConfig.setLoggingAudit(audit_level);

      if(m_level.getSelectedIndex() == 0)
	 log_level = 1;
      else if(m_level.getSelectedIndex() == 1)
	 log_level = 2;
      else if(m_level.getSelectedIndex() == 2)
	 log_level = 3;

      newConfig.setLoggingLevel(log_level);
      newConfig.setUniqueAuditTables(m_unique_audit.isSelected());
      newConfig.setLoggingEcho(m_echo.isSelected());

      if((m_new_table != null) && (m_new_provider != null)
	  && (m_audit_table.isSelected()))
      {
	 newConfig.setAuditConnectionName(m_new_provider.getConnectionName());
	 newConfig.setAuditDriver(m_new_provider.getDriver());
	 newConfig.setAuditUri(m_new_provider.getURI());
	 newConfig.setAuditUser(m_new_provider.getUserID());
	 newConfig.setAuditPassword(m_new_provider.getPassword());
	 newConfig.setAuditTable(m_new_table);
      }

      if(!m_audit_table.isSelected())
      {
	 newConfig.setAuditConnectionName("");
	 newConfig.setAuditDriver("");
	 newConfig.setAuditUri("");
	 newConfig.setAuditUser("");
	 newConfig.setAuditPassword("");
	 newConfig.setAuditTable("");
      }
   }

   /**
    * Same mapping and clearing rules as storeValues, but applied to m_config, which must not be
    * null.
    */
   public void doOK()
   {

      int audit_level = 0;
      int log_level = 0;

      if(m_audit.getSelectedIndex() == 0)
	 audit_level = 9;
      else if(m_audit.getSelectedIndex() == 1)
	 audit_level = 8;
      else if(m_audit.getSelectedIndex() == 2)
	 audit_level = 10;

      m_config.setAuditLevel(audit_level);
      m_config.setUniqueAuditTables(m_unique_audit.isSelected());
      m_config.setLogEcho(m_echo.isSelected());

      if(m_level.getSelectedIndex() == 0)
	 log_level = 1;
      else if(m_level.getSelectedIndex() == 1)
	 log_level = 2;
      else if(m_level.getSelectedIndex() == 2)
	 log_level = 3;

      m_config.setLoggingLevel(log_level);

      if((m_new_table != null) && (m_new_provider != null)
	  && (m_audit_table.isSelected()))
      {
	 m_config.setAuditConnectionName(m_new_provider.getConnectionName());
	 m_config.setAuditDriver(m_new_provider.getDriver());
	 m_config.setAuditUri(m_new_provider.getURI());
	 m_config.setAuditUser(m_new_provider.getUserID());
	 m_config.setAuditPassword(m_new_provider.getPassword());
	 m_config.setAuditTable(m_new_table);
      }

      if(!m_audit_table.isSelected())
      {
	 m_config.setAuditConnectionName("");
	 m_config.setAuditDriver("");
	 m_config.setAuditUri("");
	 m_config.setAuditUser("");
	 m_config.setAuditPassword("");
	 m_config.setAuditTable("");
      }
   }

   /**
    * Any event first refreshes enable states. For the configure button, the dialog is pre-filled
    * with the new selection or else the config's stored connection and table. A true result from
    * post is treated as the user confirming.
    */
   public void actionPerformed(ActionEvent e)
   {
      setButtonStates();

      if(e.getSource() == m_cfg_audit_table)
      {
	 Dialog d = EmailServerClientUtils.getParentDialog(this);
	 String p = (m_new_provider != null ? m_new_provider.getConnectionName()
	     : null);
	 String t = m_new_table;

	 if(p == null && m_config != null)
	    p = m_config.getAuditConnectionName();

	 if(t == null && m_config != null)
	    t = m_config.getAuditTable();

	 JDBCSaveTableDialog dlg = new JDBCSaveTableDialog(d, p, t);
	 dlg.setWindowMessage(m_props.getProperty("SelectAuditTable.txt"));
	 dlg.setTitle(m_props.getProperty("ConfigureAuditTableTitle.txt"));
	 boolean ok = dlg.post();
	 if(ok)
	 {
	    JDBCDataProvider jp = dlg.getProvider();
	    // A server-side data provider is built from the dialog's connection fields so the chosen
	    // table can be validated before it is accepted.
	    BulkEmailDataProvider ep = new BulkEmailDataProviderImpl(jp.getDriver(),
	       jp.getURI(), jp.getUserID(), jp.getPassword(), jp.getProperties());
	    try
	    {
	       BulkEmailUtils.validateTable(ep, dlg.getTable());
	    }
	    catch(Exception bte)
	    {
	       EmailServerClientUtils.postExceptionDialog(this, bte);
	       // On validation failure the previous selection is kept and the error is shown.
	       return;
	    }
	    // Both are saved together, so storeValues, doOK and validateData see both or neither.
	    m_new_provider = dlg.getProvider();
	    m_new_table = dlg.getTable();
	 }
      }
   }

   /**
    * Audit index 1 disables all three controls. Otherwise the checkbox is enabled, and the
    * configure button and the unique-tables box follow its ticked state. A disabled unique-tables
    * box still has its selection stored.
    */
   private void setButtonStates()
   {

      int pos = m_audit.getSelectedIndex();

      if(pos == 1)
      {

	 m_audit_table.setEnabled(false);
	 m_cfg_audit_table.setEnabled(false);
	 m_unique_audit.setEnabled(false);

      }
      else
      {
	 m_audit_table.setEnabled(true);

	 if(m_audit_table.isSelected())
	 {
	    m_cfg_audit_table.setEnabled(true);
	    m_unique_audit.setEnabled(true);
	 }
	 else
	 {

	    m_cfg_audit_table.setEnabled(false);
	    m_unique_audit.setEnabled(false);
	 }
      }
   }
}
