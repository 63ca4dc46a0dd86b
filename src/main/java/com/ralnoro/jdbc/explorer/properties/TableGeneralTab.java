/*
 * Builds the general properties panel for one table or view. It shows a header with a large icon,
 * then read-only fields for name, type, row count and owning database entity, a separator, and the
 * connection's name, driver and URI, laid out on a three-column GridBagLayout. Everything is built
 * in the constructor through populate, which reads metadata only to pick the label for the
 * database field. The row count is filled in later by SizeThread, which is started as the last
 * step of the layout, runs a count query on the same connection and writes the result into the
 * size field.
 */
package com.ralnoro.jdbc.explorer.properties;

import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.text.Message;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 *
 * Holds the general tab for the table properties
 * 
 */
public class TableGeneralTab extends JPanel
    implements ActionListener
{
    private static final long serialVersionUID = 1L;
    
    private JPanel m_panel = null;

    /**
     * Supplies the connection name, driver and URI fields; it must not be null, since those reads
     * sit outside any try.
     */
    private JDBCNamedConnection m_connection = null;
    
    // Our JDBC connection
    protected Connection m_jdbc_connection = null;
    // and its metadata
    private DatabaseMetaData m_metadata    = null;
    
    private ResourceBundle m_props = TableProperties.m_props;

    private JLabel m_top_label = null;
    
    private JSeparator m_sep1 = new JSeparator();

    private JLabel m_name_label = null;
    private JTextField m_name_field = null;

    private JLabel m_type_label = null;
    private JTextField m_type_field = null;

    private JLabel m_db_label = null;
    private JTextField m_db_field = null;
    
    private JSeparator m_sep2 = new JSeparator();

    private JLabel m_cname_label = null;
    private JTextField m_cname_field = null;
    
    private JLabel m_cdriver_label = null;
    private JTextField m_cdriver_field = null;
    
    private JLabel m_curi_label = null;
    private JTextField m_curi_field = null;

    private JLabel m_size_label = null;
    private JTextField m_size_field = null;

    private String m_table = null;
    private String m_entity = null;
    /**
     * Chooses whether the database label uses the driver's catalog term or its schema term.
     */
    private boolean m_has_catalogs = false;
    /**
     * Compared to "view", ignoring case and surrounding spaces, to pick the header icon.
     */
    private String  m_type   = null;
 
    public TableGeneralTab(JDBCNamedConnection connection, String entity, 
                            String table, String type, boolean hasCatalogs, 
                            Connection jdbc_connection)
    {
        m_type = type;
        m_entity = entity;
        m_table = table;
        m_has_catalogs = hasCatalogs;
        m_connection = connection;
        m_jdbc_connection = jdbc_connection;
        // populate runs at once, so every field it reads is assigned before it.
        populate();
    }

    private void populate()
    {
        ImageIcon icon = null;

        try
        {
            // A null type throws here and leaves the icon unset.
            if (m_type.trim().equalsIgnoreCase("view"))
                icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/ViewDataBig.gif"));
            else
                icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/DataSetBig.gif"));
        } catch (Exception e)
        {
          e.printStackTrace();
        }

        try
        {
            // A failure here leaves m_metadata null. The database label then keeps its bundle text
            // and the database field stays empty, because the catch around the term lookup also
            // skips setting the entity.
            m_metadata = m_jdbc_connection.getMetaData();
        } catch (Exception e)
        {
          e.printStackTrace();
        }

        m_panel  = this;

        // The header shows the bare table name beside the icon, with a 25-pixel gap when an icon
        // was loaded.
        m_top_label = new JLabel(m_table);
        if (icon!=null)
        {
            m_top_label.setIcon(icon);
            m_top_label.setIconTextGap(25);
        }

        m_name_label = new JLabel(m_props.getString("NameColon.txt"));
        m_cdriver_label = new JLabel(m_props.getString("DriverColon.txt"));
        m_cname_label = new JLabel(m_props.getString("ConnectionColon.txt"));
        m_curi_label = new JLabel(m_props.getString("UriColon.txt"));
        m_db_label = new JLabel(m_props.getString("DatabaseColon.txt"));
        m_type_label = new JLabel(m_props.getString("Type2Colon.txt"));
        m_size_label = new JLabel(m_props.getString("SizeColon.txt"));
        
        m_name_field = new JTextField(30);
        m_size_field = new JTextField(30); 
        m_cdriver_field = new JTextField(30);
        m_curi_field = new JTextField(30);
        m_db_field = new JTextField(30);
        m_type_field = new JTextField(30);
        m_cname_field = new JTextField(30);

        // Every field is display only; this tab has nothing to apply.
        m_name_field.setEditable(false);
        m_cdriver_field.setEditable(false);
        m_curi_field.setEditable(false);
        m_db_field.setEditable(false);
        m_type_field.setEditable(false);
        m_cname_field.setEditable(false);
        m_size_field.setEditable(false);
        
        m_name_field.setText(m_table);

        m_type_field.setText(m_type);
        try
        {
            // The label follows the driver's own wording, upper-cased with a colon, e.g. a schema
            // term of "schema" gives "SCHEMA:".
            if (m_has_catalogs)
                m_db_label.setText(m_metadata.getCatalogTerm().toUpperCase()+":");
            else
                m_db_label.setText(m_metadata.getSchemaTerm().toUpperCase()+":");

            m_db_field.setText(m_entity);
        }
        catch (Exception e) { e.printStackTrace(); }

        m_cname_field.setText(m_connection.getName());
        m_cdriver_field.setText(m_connection.getDriver());
        m_curi_field.setText(m_connection.getURI());

        // borderSize is the outer margin in pixels on both sides. heavy is the horizontal weight
        // of fields and separators against 0.1 for labels, so almost all extra width goes to the
        // fields.
        int borderSize = 25;
        int heavy      = 2;

        try
        {
            // One constraints object is reused for every cell, so each block sets every property
            // again rather than inheriting the previous cell's values.
            GridBagConstraints c = new GridBagConstraints();
            m_panel.setLayout(new GridBagLayout());
            int row = 0;

            // top label (row 0)
            c.weightx = 0.1;
            c.gridx = 0;
            c.gridy = row;
            // The header and both separators span all three grid columns; each row below puts a
            // label in column 0 and its field across columns 1 and 2.
            c.gridwidth = 3;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(10,borderSize,5,0);
            m_panel.add(m_top_label, c);

            row++;
            // Separator 1
            c.weightx = heavy;
            c.gridx = 0;
            c.gridy = row;
            c.gridwidth = 3;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(5,borderSize,0,borderSize);
            m_panel.add(m_sep1, c);

            row++;
            // Name
            c.weightx = 0.1;
            c.gridx = 0;
            c.gridy = row;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(5,borderSize,5,5);
            m_panel.add(m_name_label, c);

            c.weightx = heavy;
            c.gridx = 1;
            c.gridy = row;
            c.gridwidth = 2;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(5,0,5,borderSize);
            m_panel.add(m_name_field, c);

            row++;
            // Type 
            c.weightx = 0.1;
            c.gridx = 0;
            c.gridy = row;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(5,borderSize,5,5);
            m_panel.add(m_type_label, c);

            c.weightx = heavy;
            c.gridx = 1;
            c.gridy = row;
            c.gridwidth = 2;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(5,0,5,borderSize);
            m_panel.add(m_type_field, c);

            row++;
            // Size 
            c.weightx = 0.1;
            c.gridx = 0;
            c.gridy = row;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(5,borderSize,5,5);
            m_panel.add(m_size_label, c);

            c.weightx = heavy;
            c.gridx = 1;
            c.gridy = row;
            c.gridwidth = 2;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(5,0,5,borderSize);
            m_panel.add(m_size_field, c);

            row++;
            // Database 
            c.weightx = 0.1;
            c.gridx = 0;
            c.gridy = row;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(5,borderSize,5,5);
            m_panel.add(m_db_label, c);

            c.weightx = heavy;
            c.gridx = 1;
            c.gridy = row;
            c.gridwidth = 2;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(5,0,5,borderSize);
            m_panel.add(m_db_field, c);


            row++;
            // Separator 2
            c.weightx = heavy;
            c.gridx = 0;
            c.gridy = row;
            c.gridwidth = 3;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(5,borderSize,0,borderSize);
            m_panel.add(m_sep2, c);


            row++;
            // Connection Name
            c.weightx = 0.1;
            c.gridx = 0;
            c.gridy = row;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(5,borderSize,5,5);
            m_panel.add(m_cname_label, c);

            c.weightx = heavy;
            c.gridx = 1;
            c.gridy = row;
            c.gridwidth = 2;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(5,0,5,borderSize);
            m_panel.add(m_cname_field, c);

            row++;
            // Driver
            c.weightx = 0.1;
            c.gridx = 0;
            c.gridy = row;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(5,borderSize,5,5);
            m_panel.add(m_cdriver_label, c);

            c.weightx = heavy;
            c.gridx = 1;
            c.gridy = row;
            c.gridwidth = 2;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(5,0,5,borderSize);
            m_panel.add(m_cdriver_field, c);

            row++;
            // URI
            c.weightx = 0.1;
            c.gridx = 0;
            c.gridy = row;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(5,borderSize,5,5);
            m_panel.add(m_curi_label, c);

            c.weightx = heavy;
            c.gridx = 1;
            c.gridy = row;
            c.gridwidth = 2;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            // The last field gets a bottom inset of 10, matching the top inset of the header.
            c.insets = new Insets(5,0,10,borderSize);
            m_panel.add(m_curi_field, c);

            // Started only after the whole layout succeeds; if an earlier step throws, the size
            // field is never filled.
            SizeThread st = new SizeThread();
            st.start();
        } catch (Exception e) { e.printStackTrace(); }

    }

    /**
     * Called from the parent when OK is pressed.  Test for correct/valid
     * values in the tab. Returns true on success, false to cancel
     * the apply. 
     */
    public boolean doOK() 
    { 
        // Nothing on this tab can be edited, so OK is always accepted.
        return true;
    }

    // Implement to handle your own buttons.
    public void actionPerformed(ActionEvent e)
    {}

    // Counts the table's rows in the background and shows the result
    public class SizeThread extends Thread
    {
        /**
         * Any failure, from building the table spec to reading the count, is swallowed silently,
         * leaving the size field as it was last set.
         */
        public void run()
        {
            try
            {
                String table = null;

                // JDBCUtils builds the name used in the FROM clause from the entity and the table.
                table = JDBCUtils.getTableSpec(m_jdbc_connection, 
                                                  m_entity, m_table);                                                 

                String sql = "select count(*) from "+table;

                Statement s = m_jdbc_connection.createStatement();
                try
                {

                // Matches on the connection's class name. The MySQL driver reads a fetch size of
                // Integer.MIN_VALUE as a request to stream rows instead of loading them all.
                if (m_jdbc_connection.getClass().toString().indexOf("mysql")!=-1)
                    s.setFetchSize(Integer.MIN_VALUE);

                ResultSet rs = s.executeQuery(sql);

                long count = 0;

                String fmt = m_props.getString("RowFormat.txt");
    
                // Shows the format with a count of 0 first; if the query returns no row, that
                // value stays.
                m_size_field.setText(Message.format(fmt, Long.toString(count)));

                if (rs.next())
                {
                    count = rs.getLong(1);
                    // The count is the single value in column 1 of the first row.
                    m_size_field.setText(Message.format(fmt, Long.toString(count)));

                }
     
                rs.close(); 
                }
                finally
                {
                    // The finally block closes the statement even when the query throws; under
                    // JDBC, closing a statement also closes its open result set.
                    s.close();
                }
        
            } catch (Exception e) {}
        }
    }
}
