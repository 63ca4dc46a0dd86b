/*
 * Renders table cells as the default text label, with a user icon placed before the text of every
 * cell that uses this renderer. The icon is loaded once in the constructor and reused for every
 * cell.
 */
package com.ralnoro.email.client;

import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Cell renderer for Tables
 */
public class UserCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer
{
   private static final long serialVersionUID = 1L;
   /**
    * Stays null if the image fails to load, and cells are then drawn without an icon.
    */
   ImageIcon m_person = null;
   
   /*************************************************************************************************************
    * methods
    *************************************************************************************************************/
   public UserCellRenderer()
   {
     try
      {
         m_person = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/User.gif"));
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
    }

    /**
     * The icon is set before calling the superclass, which fills in the text and selection
     * colours. The same component is returned for every cell, and any exception is ignored.
     */
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column)
    {
        try 
        {
           setIcon(m_person);
           super.getTableCellRendererComponent(table,
                                              value, isSelected, hasFocus, row, column);
              invalidate();
        } catch (Exception e) {}
        return this;
    }
}
