/*
 * Table model that shows a vector of ReferenceDefinition records as name and value columns, with
 * only the value editable. num_rows is a cached count that addRow, deleteRow and refresh keep in
 * step with the vector while firing the matching table events. updatePreferences writes every
 * record's value to user preferences, keyed by name and by the id given at construction.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;

import java.util.Properties;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.table.AbstractTableModel;

public class VariableTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

	private static Properties m_props = EmailServerClientUtils.getProperties();

    Vector recs;

    int num_rows = 0;

    /**
     * Static, so every model writes to the same preferences node for the ContentEditor package.
     */
    private static Preferences m_prefs = Preferences
            .userNodeForPackage(ContentEditor.class);

    private long m_id = 0;

    public VariableTableModel(Vector recs, long id) {
        super();
        this.recs = recs;
        m_id = id;
        populateTableModel(recs);
    }

    public void refresh(Vector recs) {
        this.recs = recs;
        populateTableModel(recs);
        fireTableDataChanged();
    }

    /**
     * A null vector gives zero rows.
     */
    public void populateTableModel(Vector recs) {
        if (recs != null)
            num_rows = recs.size();
        else
            num_rows = 0;

    }

    public ReferenceDefinition getObjectForRow(int row) {
        ReferenceDefinition rec = null;
        if (recs != null) {
            if (row < recs.size()) {
                rec = (ReferenceDefinition) recs.get(row);
            }
        }
        return rec;
    }

    /**
     * Removes from the stored vector itself, so the Vector the caller passed in changes too.
     */
    public void deleteRow(int row) {
        recs.remove(row);
        num_rows--;
        fireTableRowsDeleted(row, row);
    }

    public void addRow(ReferenceDefinition newRef) {
        recs.add(newRef);
        num_rows++;
        fireTableRowsInserted(num_rows - 1, num_rows - 1);
    }

    public int getColumnCount() {
        return 2;
    }

    public int getRowCount() {
        return num_rows;
    }

    public String getColumnName(int col) {
        switch (col) {
        case 0:
            return m_props.getProperty("NameColumnLabel.txt");
        case 1:
            return m_props.getProperty("ValueColumnLabel.txt");
        default:
            return "";
        }
    }

    public Object getObjectAt(int row) {
        if (recs != null) {
            if (row < recs.size()) {
                return recs.get(row);
            }
        }
        return null;
    }

    public Object getValueAt(int row, int col) {

        if (recs != null) {
            if (row < recs.size()) {
                ReferenceDefinition rec = (ReferenceDefinition) recs.get(row);
                switch (col) {
                case 0:
                    return rec.getName();
                case 1:
                    // An empty value shows the default instead; the record itself is not changed
                    // here.
                    if (rec.getValue().equals(""))
                        return rec.getDefaultValue();
                    else
                        return rec.getValue();
                }
            }
        }
        return "";
    }

    /**
     * Writes the value's string form whatever the column, though only column 1 is editable.
     */
    public void setValueAt(Object aValue, int row, int col) {
        ReferenceDefinition rec = (ReferenceDefinition) recs.get(row);
        rec.setValue(aValue.toString());
        fireTableCellUpdated(row, col);

    }

    public boolean isCellEditable(int row, int col) {
        if (col == 1)
            return true;
        else
            return false;
    }

    /**
     * Empty values are first replaced by the default in the record itself; for name city and id 7
     * the key is ce.var.city_7.
     */
    public void updatePreferences() {
        if (recs != null) {
            for (int i = 0; i < recs.size(); i++) {
                ReferenceDefinition ref = (ReferenceDefinition) recs.get(i);
                if (ref.getValue().equals(""))
                    ref.setValue(ref.getDefaultValue());
                m_prefs.put("ce.var." + ref.getName() + "_" + m_id, ref
                        .getValue());
            }
        }
    }
}
