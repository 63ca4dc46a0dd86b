/*
 * Reads the columns of one database table from JDBC metadata and shows them in a read-only Swing
 * table, all once, during construction. populate asks DatabaseMetaData.getColumns for the table
 * and wraps each result row in a ColumnObject. It sorts them by name, ignoring case, into
 * m_columns, which ColumnsModel then serves as six columns: the object itself, type name, size,
 * description, default and nullable. MyCellRenderer draws the first column with an icon picked
 * from the column's java.sql.Types code. The icons and the metadata are loaded before the table is
 * filled, since the renderer and the query both use them.
 */
package com.ralnoro.jdbc.explorer.properties;

import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.viewer.JDBCTable;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 *
 * Holds the columns tab for the table properties
 *
 */
public class TableColumnsTab extends JPanel
    implements ActionListener
{
    private static final long serialVersionUID = 1L;

    private JPanel m_panel       = null;

    private JDBCTable  m_table   = null;

    // Our JDBC connection
    protected Connection m_jdbc_connection = null;
    // and its metadata
    private DatabaseMetaData m_metadata    = null;

    /**
     * Header texts for ColumnsModel are looked up in this bundle, which is shared with
     * TableProperties.
     */
    private ResourceBundle m_props = TableProperties.m_props;
    private String         m_entity      = "";
    private String         m_table_name  = "";
    /**
     * True makes m_entity the catalog argument of getColumns; false makes it the schema argument.
     */
    private boolean	   m_has_catalogs= false;

    /**
     * One icon per type group; MyCellRenderer picks among them by SQL type code, with
     * m_numeric_icon as the catch-all.
     */
    private ImageIcon m_numeric_icon = null;
    private ImageIcon m_char_icon = null;
    private ImageIcon m_date_icon = null;
    private ImageIcon m_time_icon = null;
    private ImageIcon m_binary_icon = null;
    private ImageIcon m_boolean_icon = null;
    private ImageIcon m_array_icon = null;


    /**
     * populate runs at once, so the panel is fully built and filled before the constructor
     * returns.
     */
    public TableColumnsTab(JDBCNamedConnection connection, String entity,
                           String table, boolean has_catalogs, Connection jdbc_connection)
    {
        m_entity = entity;
        m_table_name = table;
        m_has_catalogs = has_catalogs;
        m_jdbc_connection = jdbc_connection;
        populate();
    }

    private void populate()
    {
        m_panel = this;

        m_table = new JDBCTable("columns");

        try
        {
            // A null connection leaves m_metadata null; getColumns below then throws, the outer
            // catch prints it, and the table never gets a ColumnsModel.
            if (m_jdbc_connection!=null)
                m_metadata = m_jdbc_connection.getMetaData();
            
            m_numeric_icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/TypeNumeric.gif"));
            m_char_icon    = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/TypeCharacter.gif"));
            m_date_icon    = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/TypeDate.gif"));
            m_time_icon    = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/TypeTime.gif"));

            m_binary_icon    = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/TypeBinary.gif"));
            m_boolean_icon  = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/TypeBoolean.gif"));
            m_array_icon  = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/TypeArray.gif"));

        } catch (Exception e)
        {
            e.printStackTrace();
        }

    	m_panel.setLayout(new BorderLayout());

        // The scroll pane holding the table fills the whole panel through BorderLayout.CENTER.
        JScrollPane sp = new JScrollPane(m_table);

        // Fill in the columns
        ResultSet rs    = null;
        try
        {

            // The entity goes in the catalog slot or the schema slot depending on m_has_catalogs;
            // the null column pattern asks for every column of the table.
            if (m_has_catalogs)
            	rs = m_metadata.getColumns(m_entity, null, m_table_name, null);
            else
            	rs = m_metadata.getColumns(null, m_entity, m_table_name, null);

            while (rs.next())
            {
                ColumnObject co = new ColumnObject();

                // Indexes follow the standard getColumns layout: 4 is COLUMN_NAME, 12 REMARKS, 7
                // COLUMN_SIZE and 5 DATA_TYPE. A null name makes trim throw, which ends the whole
                // loop in the outer catch.
                co.setName(rs.getString(4).trim());

                co.setDesc(rs.getString(12));
                co.setSize(rs.getString(7));
                // Setting the code also fills the type name through getTypeString, e.g. 12 becomes
                // VARCHAR.
                co.setSqlType(rs.getInt(5));


                /* Not every driver supplies the default and nullable
                   columns, so failures here are ignored.
                */
                try
                {
                    co.setDefault(rs.getString("COLUMN_DEF"));
                } catch (Exception e) {}

                try
                {
                    co.setNullable(rs.getString("IS_NULLABLE"));
                } catch (Exception e) {}

                m_columns.add(co);
            }
	    // Sorting uses ColumnObject.compareTo, so rows appear by name ignoring case rather than in
	    // the order the driver returned them.
	    Collections.sort(m_columns);

            ColumnsModel model = new ColumnsModel();
            m_table.setModel(model);

            // Only the first column gets the icon renderer, and it relies on getValueAt returning
            // the ColumnObject itself for that column.
            m_table.getColumnModel().getColumn(0).setCellRenderer(new MyCellRenderer());

            TableColumn column = null;
            // Widths by position: name 200, type 100, size 50, and 300 for description, default
            // and nullable.
            for (int i = 0; i < m_table.getColumnModel().getColumnCount(); i++)
            {
                column = m_table.getColumnModel().getColumn(i);
                switch(i)
                {
                    case 0: column.setPreferredWidth(200); break;
                    case 1: column.setPreferredWidth(100); break;
                    case 2: column.setPreferredWidth(50); break;
                    default: column.setPreferredWidth(300); break;
                }
            }
        } catch (Exception e) { e.printStackTrace();}
        finally
        {
            // Closing in finally releases the result set even when a row fails part way through.
            if (rs != null)
                try { rs.close(); } catch (Exception e) {}
        }

        m_panel.add(sp, BorderLayout.CENTER);

    }

    /**
     * Called from the parent when OK is pressed.  Test for correct/valid
     * values in the tab. Returns true on success, false to cancel
     * the apply.
     */
    public boolean doOK()
    {
        // verifyValid always returns true, so OK is always allowed.
        if (verifyValid())
        {
            return true;
        }

        return false;
    }

    /**
     * Verifies that all the values in the tab are correct/valid.
     * Return true if all values are correct/valid to allow
     * the apply, false otherwise.
     */
    public boolean verifyValid()
    {
        return true;
    }

    // Implement to handle your own buttons.
    public void actionPerformed(ActionEvent e)
    {}

    /**
     * Shows the column name with an icon chosen by its SQL type code.
     */
    private class MyCellRenderer extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        public MyCellRenderer()
        {
            super();
        }

        public Component getTableCellRendererComponent(JTable table,
                                                                       Object value,
                                                                       boolean isSelected,
                                                                       boolean hasFocus,
                                                                       int row,
                                                                       int column)
        {
            try
            {
                if (value instanceof ColumnObject)
                {
                    ColumnObject item = (ColumnObject) value;

                    // Codes not listed here, such as INTEGER or DECIMAL, fall through to the
                    // numeric icon.
                    switch (item.getSqlType())
                    {
                        case Types.BIT:
                        case Types.BOOLEAN:
                        {
                            this.setIcon(m_boolean_icon);
                            break;
                        }
                        case Types.LONGVARBINARY:
                        case Types.BINARY:
                        case Types.BLOB:
                        {
                            this.setIcon(m_binary_icon);
                            break;
                        }
                        case Types.LONGVARCHAR:
                        case Types.CHAR:
                        case Types.VARCHAR:
                        case Types.CLOB:
                        {
                            this.setIcon(m_char_icon);
                            break;
                        }
                        case Types.DATE:
                        {
                            this.setIcon(m_date_icon);
                            break;
                        }
                        case Types.TIME:
                        case Types.TIMESTAMP:
                        {
                            this.setIcon(m_time_icon);
                            break;
                        }
                        case Types.ARRAY:
                        {
                            this.setIcon(m_array_icon);
                            break;
                        }
	                    default:
        	            {
            	            this.setIcon(m_numeric_icon);
                	        break;
                    	}
                    }
                }
                // The superclass call sets colors and the text from value.toString(), here the
                // column name, and leaves the icon alone. One renderer object draws every cell, so
                // the icon must be set again for each ColumnObject before returning.
                super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);

                invalidate();

            } catch (Exception e){}
            return this;
        }
    }

    /**
     * Reads straight from m_columns, so it is set on the table only after the list is filled and
     * sorted.
     */
    public class ColumnsModel extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;

        public int getColumnCount()
        {
            return 6;
        }

        public int getRowCount()
        {
            return m_columns.size();
        }

        /**
         * Column 0 returns the object itself for MyCellRenderer; the others return trimmed
         * strings. A null field, such as a missing description, makes trim throw, so the cell
         * shows an empty string, as does any column index past 5.
         */
        public Object getValueAt(int row, int column)
        {
            try
            {
                ColumnObject item = (ColumnObject) m_columns.get(row);

                switch (column)
                {
                    case 0:
                        return item;
                    case 1:
                        return item.getType().trim();
                    case 2:
                        return item.getSize().trim();
                    case 3:
                        return item.getDesc().trim();
                    case 4:
                        return item.getDefault().trim();
                    case 5:
                        return item.getNullable().trim();
                }

            } catch (Exception e) {}
            return "";
        }

       /**
        * Header texts come from the resource bundle; an index past 5 gets an empty header.
        */
       public String getColumnName(int i)
        {
            switch (i)
            {
                case 0:
                    return m_props.getString("Name.txt");
                case 1:
                    return m_props.getString("Type.txt");
                case 2:
                    return m_props.getString("Size.txt");
                case 3:
                    return m_props.getString("Description.txt");
                case 4:
                    return m_props.getString("DefaultValue.txt");
                case 5:
                    return m_props.getString("IsNullable.txt");
            }
            return "";
        }
    }

    /**
     * Scans the public constants of java.sql.Types by reflection and returns the name of the first
     * one whose value equals type, e.g. 4 gives INTEGER. A code with no match returns an empty
     * string.
     */
    private String getTypeString(int type)
    {
        try
        {
            Field[] fields = Types.class.getFields();
            for (int i = 0; i < fields.length; i++)
                if (fields[i].getInt(null) == type)
                    return fields[i].getName();

        } catch (Exception e) { e.printStackTrace();}
        return "";
    }

    /**
     * Filled once by populate and read by ColumnsModel; every element is a ColumnObject.
     */
    private Vector m_columns = new Vector();

    /**
     * One row of the table; toString returns the name so that the default renderer prints it and
     * compareTo can sort on it.
     */
    public class ColumnObject implements Comparable
    {
        public String toString() { return m_name; }

        private String m_name = "";
        public String getName() { return m_name; }
        public void setName(String v) { m_name = v; }

        private int m_sql_type = 0;
        public int getSqlType() { return m_sql_type; }
        /**
         * Setting the code also derives m_type, which is why the type name has no setter of its
         * own.
         */
        public void setSqlType(int v) { m_sql_type = v; m_type = getTypeString(v); }

        private String m_type = "";
        public String getType() { return m_type; }

        private String m_size = "";
        public String getSize() { return m_size; }
        public void setSize(String v) { m_size = v; }

        private String m_desc = "";
        public String getDesc() { return m_desc; }
        public void setDesc(String v) { m_desc = v; }

	public int compareTo(Object o)
	{
	    // Upper-cases both names before comparing, so "id" sorts before "Name" because "ID" <
	    // "NAME".
	    return this.toString().toUpperCase().compareTo(o.toString().toUpperCase());
	}

        private String m_nullable = "N/A";
        public String getNullable() { return m_nullable; }
        /**
         * A null from the driver becomes N/A, so the nullable cell is not blank in that case.
         */
        public void setNullable(String nullable)
	{
	    m_nullable = nullable;
	    if (m_nullable==null)
	        m_nullable="N/A";
	}

        private String m_defvalue = "";
        public String getDefault() { return m_defvalue; }
        /**
         * A null default is ignored and the empty string kept, so a column without a default shows
         * an empty cell.
         */
        public void setDefault(String defvalue)
	{
	    if (defvalue!=null)
	        m_defvalue = defvalue;
	}

    }
}
