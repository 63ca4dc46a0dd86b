/*
 * Shows a Properties object as a read-only two-column table of keys and values with localized
 * headers. setProperties swaps in a new object and tells the table to redraw. The model reads the
 * tab's current Properties object on every call, so rows always reflect the object most recently
 * set.
 */
package com.ralnoro.email.client.report.sas;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class RunPropertiesTab extends JPanel {
    private static final long serialVersionUID = 1L;
    private JTable m_table=new JTable();
    
    /**
     * Starts empty, so the table shows no rows until setProperties is called.
     */
    private Properties m_props=new Properties();
    private PropertiesModel m_model=new PropertiesModel();
    
    public RunPropertiesTab(BulkEmailServer server) {
        super(new BorderLayout());
        add(new JScrollPane(m_table));
        m_table.setModel(m_model);
    }
    
    public void setProperties(Properties props) {
        // Keeps the given object itself. Later changes to it appear only when the table next
        // repaints, because no event is fired for them.
        m_props=props;
        m_model.fireTableDataChanged();
    }
    
    public class PropertiesModel extends AbstractTableModel{
        private static final long serialVersionUID = 1L;
        public int getColumnCount() {
            return 2;
        }
        public int getRowCount() {
            return m_props.size();
        }
        public String getColumnName(int col) {
            switch(col) {
                case 0 : return EmailServerClientUtils.getProperties().getProperty("SMTP.Property.txt");
                case 1 : return EmailServerClientUtils.getProperties().getProperty("SMTP.Value.txt");
                default : return "";
            }
        }
        public Object getValueAt(int row,int col) {
            try {
                if (col==0) {
                    // Finds a row's key by stepping through the key enumeration row+1 times, so
                    // row 2 yields the third key. Both columns walk the same enumeration, which
                    // keeps keys and values paired while the map is unchanged.
                    Enumeration e=m_props.keys();
                    String v="";
                    for (int i=0; i<=row; i++) {
                        // A non-String key or a row past the end throws here and is caught below,
                        // so the cell shows an empty string.
                        v=(String)e.nextElement();
                    }
                    return v;
                } else if (col==1) {
                    Enumeration e=m_props.keys();
                    String v="";
                    for (int i=0; i<=row; i++) {
                        v=(String)e.nextElement();
                    }
                    // A key with no string value shows as an empty cell.
                    return m_props.getProperty(v,"");
                }
                return "";
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        public boolean isCellEditable(int row,int col) {
            return false;
        }
    }
}
