/*
 * Shows the JDBC connection settings for a data source and collects a user ID and password to go
 * with them. The driver, URI and table are read-only labels, first filled from the last values
 * held in WizardPreferences; the user ID and password are editable fields. The constructor loads
 * the text resources, builds every widget in initialize and then places them with layoutWidgets,
 * and that order must hold. Callers can replace the shown values with updateValues and read them
 * back through getTable and getProvider.
 */
package com.ralnoro.email.client.monitor.jdbc;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.broadcast.wizard.WizardPreferences;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.workspace.WAPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class CredentialsPrompter extends JPanel
{
private static final long serialVersionUID = 1L;

/**
 * Inner panel that holds the grid. layoutWidgets adds it as this panel's only child, so the grid
 * sits inside the JPanel's default layout instead of being this component's own layout.
 */
private WAPanel m_panel;

private JLabel m_jdbc;
private JLabel jdbc_uri;

private JLabel m_jdbcDriver;
private JLabel jdbcDriver_entry;

private JLabel m_userid;
private JTextField userid_entry;

private JLabel m_password;
private JPasswordField password_entry;

private JLabel m_datasrc;
private JLabel datasrc_entry;


private Properties m_props;

/**
 * Created with each prompter, so the starting driver, URI and table are whatever the preferences
 * return at construction time.
 */
private WizardPreferences m_prefs  = new WizardPreferences();

public CredentialsPrompter(BulkEmailServer server)
{
   // Must be loaded before initialize runs, because every label caption is read from these
   // properties.
   m_props = EmailServerClientUtils.getProperties();

   initialize();
   layoutWidgets();
}

protected void initialize()
{
   m_panel = new WAPanel();

   m_jdbcDriver = new JLabel(m_props.getProperty("JDBC.txt"));
   jdbcDriver_entry = new JLabel();

   m_jdbc = new JLabel(m_props.getProperty("JDBCURI.txt"));
   jdbc_uri = new JLabel();

   m_userid = new JLabel(m_props.getProperty("Userid.txt"));
   userid_entry = new JTextField(35);

   m_password = new JLabel(m_props.getProperty("Password.txt"));
   password_entry = new JPasswordField(35);

   m_datasrc = new JLabel(m_props.getProperty("JDBCTable.txt"));
   datasrc_entry = new JLabel();


   // Only the three read-only labels are prefilled. The user ID and password start empty until
   // updateValues supplies them.
   jdbc_uri.setText(m_prefs.getLastJDBCUri());
   datasrc_entry.setText(m_prefs.getLastJDBCTable());
   jdbcDriver_entry.setText(m_prefs.getLastJDBCDriver());
}

protected void layoutWidgets()
{
   GridBagConstraints c = new GridBagConstraints();

   m_panel.setLayout(new GridBagLayout());

   // One constraints object is reused for every cell, so each cell below resets every field it
   // depends on. Leaving one out would carry over the previous cell's value.
   c.weightx = 1.0;
   c.weighty = 1.0;

   // Builds five rows of label and value: driver, URI, table, user ID and password. Labels go in
   // column 0 with no left inset, and values go in column 1 indented by padding pixels.
   int padding = 10;
   int row = 0;
   int col = 0;

   c.gridx = col;
   c.gridy = row;
   c.gridwidth = 1;
   c.gridheight = 1;
   c.anchor = GridBagConstraints.WEST;
   c.fill = GridBagConstraints.HORIZONTAL;
   c.insets = new Insets(5, 0, 5, 0);
   m_panel.add(m_jdbcDriver, c);

   col++;

   c.gridx = col;
   c.gridy = row;
   c.gridwidth = 1;
   c.gridheight = 1;
   c.anchor = GridBagConstraints.WEST;
   c.fill = GridBagConstraints.HORIZONTAL;
   c.insets = new Insets(5, padding, 5, 0);
   m_panel.add(jdbcDriver_entry, c);

   row++;
   col = 0;

   c.gridx = col;
   c.gridy = row;
   c.gridwidth = 1;
   c.gridheight = 1;
   c.anchor = GridBagConstraints.WEST;
   c.fill = GridBagConstraints.HORIZONTAL;
   c.insets = new Insets(5, 0, 5, 0);
   m_panel.add(m_jdbc, c);

   col++;

   c.gridx = col;
   c.gridy = row;
   c.gridwidth = 1;
   c.gridheight = 1;
   c.anchor = GridBagConstraints.WEST;
   c.fill = GridBagConstraints.HORIZONTAL;
   c.insets = new Insets(5, padding, 5, 0);
   m_panel.add(jdbc_uri, c);

   row++;
   col = 0;

   c.gridx = col;
   c.gridy = row;
   c.gridwidth = 1;
   c.gridheight = 1;
   c.anchor = GridBagConstraints.WEST;
   c.fill = GridBagConstraints.HORIZONTAL;
   c.insets = new Insets(5, 0, 5, 0);
   m_panel.add(m_datasrc, c);

   col++;

   c.gridx = col;
   c.gridy = row;
   c.gridwidth = 1;
   c.gridheight = 1;
   c.anchor = GridBagConstraints.WEST;
   c.fill = GridBagConstraints.HORIZONTAL;
   c.insets = new Insets(5, padding, 5, 0);
   m_panel.add(datasrc_entry, c);

   row++;
   col = 0;

   c.gridx = col;
   c.gridy = row;
   c.gridwidth = 1;
   c.gridheight = 1;
   c.anchor = GridBagConstraints.WEST;
   c.fill = GridBagConstraints.HORIZONTAL;
   c.insets = new Insets(5, 0, 5, 0);
   m_panel.add(m_userid, c);

   col++;

   c.gridx = col;
   c.gridy = row;
   c.gridwidth = 1;
   c.gridheight = 1;
   c.anchor = GridBagConstraints.WEST;
   c.fill = GridBagConstraints.HORIZONTAL;
   c.insets = new Insets(5, padding, 5, 0);
   m_panel.add(userid_entry, c);

   row++;
   col = 0;

   c.gridx = col;
   c.gridy = row;
   c.gridwidth = 1;
   c.gridheight = 1;
   c.anchor = GridBagConstraints.WEST;
   c.fill = GridBagConstraints.HORIZONTAL;
   c.insets = new Insets(5, 0, 5, 0);
   m_panel.add(m_password, c);

   col++;

   c.gridx = col;
   c.gridy = row;
   c.gridwidth = 1;
   c.gridheight = 1;
   c.anchor = GridBagConstraints.WEST;
   c.fill = GridBagConstraints.HORIZONTAL;
   c.insets = new Insets(5, padding, 5, 0);
   m_panel.add(password_entry, c);

   add(m_panel);
}

/**
 * A null provider leaves the four connection fields unchanged, and a null table keeps the current
 * table text, so either part can be updated alone. An empty table string is still applied.
 */
public void updateValues(BulkEmailDataProvider p, String table)
{
   if (p != null)
   {
      jdbc_uri.setText(p.getURI());
      jdbcDriver_entry.setText(p.getDriver());
      userid_entry.setText(p.getUserID());
      password_entry.setText(p.getPassword());
   }
   if (table != null)
      datasrc_entry.setText(table);
}

public String getTable()
{
   // The text is trimmed, so a table shown as "  orders " returns "orders".
   return datasrc_entry.getText().trim();
}

public BulkEmailDataProvider getProvider()
{
   // Builds a new provider from the values shown now. The password's char array becomes a String
   // here, and the driver, URI and user ID are passed untrimmed.
   return new BulkEmailDataProviderImpl(
                        jdbcDriver_entry.getText(),
                        jdbc_uri.getText(),
                        userid_entry.getText(), new String(password_entry.getPassword()));
}

}
