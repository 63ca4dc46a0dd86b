/*
 * Presents the direct ResourceNode children of one tree node as rows of a single-column, read-only
 * table model. refresh copies those children into a list, once at construction and again whenever
 * it is called. Rows are read from that list, so tree changes appear only after refresh. Listener
 * registration and setValueAt do nothing, so tables using this model receive no change events.
 */
package com.ralnoro.email.client.resources;

import com.ralnoro.email.client.EmailServerClientUtils;

import java.util.Properties;
import java.util.Vector;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;
import javax.swing.tree.MutableTreeNode;

public class ResourceModel implements TableModel {
	
	private static final long serialVersionUID = 1L;

	private MutableTreeNode m_node = null;
	
	private Properties m_props = EmailServerClientUtils.getProperties();
	
	public ResourceModel(MutableTreeNode node) {
		m_node = node;
		refresh();
	}
	
	/**
	 * Although declared below the constructor, this field initialiser runs before the constructor
	 * body, so the list exists when the constructor calls refresh.
	 */
	Vector nodelist = new Vector();

	public void refresh() {
		nodelist.clear();
		int count = m_node.getChildCount();
		for (int i = 0; i < count; i++) {
			Object o = m_node.getChildAt(i);
			// Children of other types are skipped, so row indexes can differ from child indexes.
			// For example, children [A, x, B] where only A and B are ResourceNodes give A at row 0
			// and B at row 1.
			if ( o instanceof ResourceNode ) {
				nodelist.add(o);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#addTableModelListener(javax.swing.event.TableModelListener)
	 */
	public void addTableModelListener(TableModelListener l) {
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnClass(int)
	 */
	public Class getColumnClass(int columnIndex) {
		// Reports ResourceNode as the column type for JTable's renderer lookup; ResourceRootNode
		// also sets ResourceCellRenderer on column 0 directly.
		return ResourceNode.class;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return 1;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	public String getColumnName(int columnIndex) {
		return m_props.getProperty("ResourceGroups.txt");
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		// columnIndex is ignored since there is only one column; a row index outside the list
		// throws from Vector.
		return nodelist.get(rowIndex);
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#removeTableModelListener(javax.swing.event.TableModelListener)
	 */
	public void removeTableModelListener(TableModelListener l) {
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		if ( nodelist == null ) {
			return 0;
		}
		return nodelist.size();
	}

}
