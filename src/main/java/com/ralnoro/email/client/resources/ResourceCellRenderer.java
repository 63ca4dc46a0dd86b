/*
 * Draws each table cell with the closed icon of the ResourceNode it holds, and with no icon for
 * any other value, then lets the default renderer set text and colours. On an exception it still
 * falls back to default rendering.
 */
package com.ralnoro.email.client.resources;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ResourceCellRenderer extends DefaultTableCellRenderer {
	
	private static final long serialVersionUID = 1L;

	/* (non-Javadoc)
	 * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent ( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
		try {
		if ( value instanceof ResourceNode ) {
			ResourceNode rn = (ResourceNode)value;
			setIcon(rn.getCloseIcon());
		} else {
			// Clearing the icon is needed because one renderer component is reused for every cell;
			// otherwise a non-node cell would show the previous node's icon.
			setIcon(null);
		}
		super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
		invalidate();
		} catch (Exception e) {
			super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
			e.printStackTrace();
		}
		return this;
	}
}
