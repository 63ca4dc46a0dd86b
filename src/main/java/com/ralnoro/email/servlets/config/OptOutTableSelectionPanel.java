/*
 * Wizard page that selects the database connection and table for opt-out records, plus an optional
 * redirect URL. initialize restores the last choices from the wizard preferences, layoutWidgets
 * arranges the header, table selector and redirect box, and the constructor then calls
 * actionPerformed so the URL field's enabled state matches the restored checkbox. validateData
 * tests the URL, makes sure the table exists by creating it when a probe query fails, saves the
 * choices to preferences and copies them into the shared ConfigurationInfo. onNext notifies the
 * wizard's listeners, and close, called by the wizard on Cancel and Finish, releases the
 * selector's connection.
 */
package com.ralnoro.email.servlets.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.servlets.ServletUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;
import com.ralnoro.jdbc.util.selectors.JDBCTableSelectionPanel;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 * <P>
 * A Panel for configuring the database table where the opt-out links sent within
 * the E-mail link's are to be sent
 * </P>
 * 
 */
public class OptOutTableSelectionPanel extends WAPropertyTab
    implements ActionListener 
{
    private static final long serialVersionUID = 1L;

    private WAPanel m_panel;

    private JDBCTableSelectionPanel m_table_panel;
    private JLabel m_header;
    private JSeparator m_separator;
    private Properties m_props;
    /**
     * Shared with the wizard and the link-table panel; this page writes to it only at the end of a
     * successful validateData.
     */
    private ConfigurationInfo m_info;
    private ServletConfigurationWizard m_wizard;

    private JCheckBox m_define_redir = null;
    private JLabel m_url = null;
    private JTextField m_redir_link = null;

    public OptOutTableSelectionPanel(ServletConfigurationWizard wizard, ConfigurationInfo info)
    {
        m_wizard = wizard;
        m_info = info;
        m_props = ServletUtils.getProperties();

        initialize();
        layoutWidgets();
        // Must follow initialize because it reads m_define_redir; the null event is fine since
        // actionPerformed never reads its argument.
        actionPerformed(null);
    }

    protected void initialize()
    {
        m_panel = new WAPanel();

        try
        {
            // Reaches the java.util.prefs node held by the preferences object;
            // getWizardPreferences builds a new wrapper on each call.
            Preferences prefs = ServletConfigurationWizard.getWizardPreferences().m_prefs;

            // First-run defaults: manager "My connections", provider "Default Connection", and an
            // empty table name.
            String m = prefs.get("OptOutJDBCManager", "My connections");
            String p = prefs.get("OptOutJDBCProvider", "Default Connection");
            String t = prefs.get("OptOutTable", "");

            m_header = new JLabel(m_props.getProperty("OptOutTableHeader.txt"));
            m_separator = new JSeparator();

            m_define_redir = new JCheckBox(m_props.getProperty("OptOutRedirect.txt"));
            m_define_redir.addActionListener(this);

            m_url = new JLabel(m_props.getProperty("URL.txt"));
            m_redir_link = new JTextField();

            // validateData stores this flag with put and Boolean.toString, which getBoolean reads
            // back as true or false.
            if (prefs.getBoolean("OptOutRedirect", false))
            {
                m_define_redir.setSelected(true);
            }
            else
            {
                m_define_redir.setSelected(false);
            }

            m_redir_link.setText(prefs.get("OptOutRedirectLink", ""));
            // Created last in the try, so any earlier failure leaves m_table_panel null;
            // layoutWidgets, validateData and close check for that.
            m_table_panel = new JDBCTableSelectionPanel(null, new Dimension(450, 205),
                    m, p, t);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void layoutWidgets()
    {
        int row;

        GridBagConstraints c = new GridBagConstraints();

        m_panel.setLayout(new GridBagLayout());

        row = 0;

        JPanel errorPanel = new JPanel();
        Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        Border modeBorder = BorderFactory.createTitledBorder(etched,
                m_props.getProperty("OptOutNotifyOptions.txt"));
        errorPanel.setBorder(modeBorder);
        errorPanel.setLayout(new GridBagLayout());

        // Redirect box, row 0: the checkbox spans all three columns.
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(5, 7, 0, 0);
        row++;

        errorPanel.add(m_define_redir, c);

        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5, 7, 0, 0);

        errorPanel.add(m_url, c);

        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        // The text field spans columns 1 and 2 and takes all extra width in its row, since the
        // label was added with the default weightx of 0.
        c.weightx = 20;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 7, 8, 20);

        errorPanel.add(m_redir_link, c);

        row = 0;
        // The same constraints object is reused (GridBagLayout copies it on add), so weightx is
        // reset from 20 before the main panel's rows: header 0, separator 1, table selector 2,
        // redirect box 3.
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5, 0, 5, 0);

        m_panel.add(m_header, c);

        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 5, 0);

        m_panel.add(m_separator, c);

        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(10, 0, 0, 0);

        if (m_table_panel != null)
            m_panel.add(m_table_panel, c);

        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 0, 0);

        m_panel.add(errorPanel, c);

        this.add(m_panel);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.workspace.WAPropertyTab#onNext()
     */
    public void onNext()
    {
        if (m_wizard != null)
        {
            // Sends the part name OptOutTableSelection; in wizinit the listeners are the
            // connection, additional-jars and JMS panels.
            m_wizard.fireConfigChangedListener("OptOutTableSelection");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.workspace.WAPropertyTab#validateData()
     */
    public boolean validateData()
    {
        try
        {
            // Any exception from testURL is caught below, shown in a dialog, and fails validation
            // before any database work.
            if (m_define_redir.isSelected())
            {
                BulkEmailUtils.testURL(m_redir_link.getText().trim());
            }

            Preferences prefs = ServletConfigurationWizard.getWizardPreferences().m_prefs;

            // Rejects a missing selector, connection manager or provider, or a blank or
            // whitespace-only table name, before touching the database.
            if (m_table_panel == null
                    || m_table_panel.getSelectedConnectionManager() == null
                    || m_table_panel.getProvider() == null
                    || m_table_panel.getTable() == null
                    || m_table_panel.getTable().trim().length() == 0)
            {
                JOptionPane.showMessageDialog(this, m_props.getProperty("OptOutTableMustExist.txt"));
                return false;
            }

            JDBCDataProvider p = m_table_panel.getProvider();

            // Check that the table exists, else create it.
            BulkEmailDataProvider dp = new BulkEmailDataProviderImpl(p.getConnectionName(),
                    p.getDriver(), p.getURI(), p.getUserID(), p.getPassword());
            String table = m_table_panel.getTable();
            validateTable(dp, table);

            // The (1=2) filter returns no rows, so this only confirms that the table can be
            // queried through the selector's own connection after validateTable has run.
            String sql = "select * from " + table + " where (1=2)";

            Statement probe = m_table_panel.getConnection().createStatement();
            try
            {
                probe.execute(sql);
            }
            finally
            {
                probe.close();
            }

            // Preferences and ConfigurationInfo are written only after every check has passed; the
            // link is stored as typed, while the URL test above used the trimmed text.
            prefs.put("OptOutJDBCManager", m_table_panel.getSelectedConnectionManager().getName());
            prefs.put("OptOutJDBCProvider", m_table_panel.getProvider().getConnectionName());
            prefs.put("OptOutTable", m_table_panel.getTable());
            prefs.put("OptOutRedirect", Boolean.toString(m_define_redir.isSelected()));
            prefs.put("OptOutRedirectLink", m_redir_link.getText());

            m_info.setOptOutProvider(p);
            m_info.setOptOutTable(table);
            m_info.setOptOutRedirect(m_define_redir.isSelected());
            m_info.setOptOutRedirectLink(m_redir_link.getText());
            return true;
        }
        catch (Exception e)
        {
            // Any failure, including one from table creation, is shown to the user and the page
            // stays invalid.
            EmailServerClientUtils.postExceptionDialog(this, e);
        }
        return false;
    }

    public void close()
    {
        // Called by the wizard's onCancel and onFinish.
        if (m_table_panel != null)
            m_table_panel.closeConnection();
    }

    /**
     * Check to see if the table exists. If it does not, it will be created for
     * the user by this routine.
     * 
     * @param p
     * @throws Exception
     */
    protected void validateTable(BulkEmailDataProvider p, String table)
        throws Exception
    {
        // Opens its own connection through getDataConnection; the statement and connection are
        // closed in finally whether the table existed, was created, or creation threw.
        Connection c = BulkEmailUtils.getDataConnection(p);
        Statement s = c.createStatement();

        try
        {
            ResultSet rs = s.executeQuery("select * from " + table + " where(1=2)");
            rs.close();
        }
        catch (Exception e)
        {
            // Any failure of the probe, not only a missing table, leads to a CREATE attempt; if
            // that also fails, its exception reaches the caller after cleanup.
            StringBuffer createString = new StringBuffer();
            createString.append(
                    "CREATE TABLE " + table + " (BESSTIME varchar(32),BESSEVENT varchar(32),ADDRESS varchar(256)) ");

            if (c.getClass().toString().indexOf("HPT4Connection") != -1)
                createString.append(" no partition ");

            s.execute(createString.toString());
        }
        finally
        {
            if (s != null)
                s.close();
            if (c != null)
                c.close();
        }
    }

    /**
     * Fired by the checkbox and called once from the constructor; the label and field are enabled
     * and editable only while the checkbox is selected, and the link text is kept either way.
     */
    public void actionPerformed(ActionEvent evt)
    {
        if (m_define_redir.isSelected())
        {
            m_url.setEnabled(true);
            m_redir_link.setEnabled(true);
            m_redir_link.setEditable(true);
        }
        else
        {
            m_url.setEnabled(false);
            m_redir_link.setEnabled(false);
            m_redir_link.setEditable(false);
        }
    }
}
