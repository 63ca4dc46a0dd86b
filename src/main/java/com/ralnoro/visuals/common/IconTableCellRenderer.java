/*
 * Renders table cells with one stored icon beside the default text rendering. Each call applies
 * the stored icon, then lets DefaultTableCellRenderer set the text and colors, and returns itself
 * as the shared component. setIcon here only replaces the stored icon, which takes effect on the
 * next render.
 */
package com.ralnoro.visuals.common;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
* A subclass of <code>DefaultTableCellRenderer</code> that implements
* the <code>TableCellRenderer</code> interface. Renders a cell
* with an <code>Icon</code>
* 
* 
* @see #getTableCellRendererComponent
*/

public class IconTableCellRenderer extends DefaultTableCellRenderer
{
    private static final long serialVersionUID = 1L;
    
    private ImageIcon m_icon = null;
    
    public IconTableCellRenderer(ImageIcon icon)
    {
        super();
        m_icon = icon;
    }
    
    public void setIcon(ImageIcon icon)
    {
        m_icon = icon;
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column)
    {
        try{
            // The icon is reapplied on every call because one component instance paints every
            // cell; any exception is printed and the renderer is still returned.
            super.setIcon(m_icon);
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            this.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }

	    return this;
    }
}
