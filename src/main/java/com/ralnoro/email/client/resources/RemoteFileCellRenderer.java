/*
 * Renders a table cell that holds a RemoteFile with an icon, followed by the default text and
 * colours. A file whose properties carry an EditLockUser entry gets the fixed edit-lock image. Any
 * other file gets the image at its own icon path, which is cached in a map shared by all renderer
 * instances. Any exception falls back to plain default rendering.
 */
package com.ralnoro.email.client.resources;

import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class RemoteFileCellRenderer extends DefaultTableCellRenderer {
	
private static final long serialVersionUID = 1L;
/**
 * Keyed by icon path string and static, so every renderer instance shares it and each path is
 * loaded from its URL only once.
 */
private static Hashtable m_icons = new Hashtable();
private ImageIcon m_edit_lock = null;

public RemoteFileCellRenderer() {
	try {
		m_edit_lock = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/EditBulkEmailSmall.gif"));
	} catch (Exception e) {
		e.printStackTrace();
	}
}
	public Component getTableCellRendererComponent ( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
		try {
		// No icon is set for a value of another type, so such a cell keeps the icon left by the
		// previous call on this reused component.
		if ( value instanceof RemoteFile ) {
			RemoteFile rf = (RemoteFile)value;
			if ( rf.getProperties().getProperty("EditLockUser",null) != null ) {
				setIcon(m_edit_lock);
			} else {
				ImageIcon ic = (ImageIcon)m_icons.get(rf.getIcon());
				if ( null == ic ) {
					ic = (new ImageIcon(XMLUtility.urlFromFile(rf.getIcon())));
					m_icons.put(rf.getIcon(),ic);
				}
				setIcon(ic);
			}
		}
		super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
		invalidate();
		} catch (Exception e) {
			// Reached when icon loading or the property lookup throws; the super call still fills
			// in text and colours so the cell is drawn.
			super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
			e.printStackTrace();
		}
		return this;
	}
}
