/*
 * Renders each table cell as the default text for its value together with a feed icon loaded from
 * a classpath resource.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

//-----------------------------------------------------------------------------
public class RssFeedCellRenderer extends DefaultTableCellRenderer {

   private static final long serialVersionUID = 1L;

   public RssFeedCellRenderer( RssFeedRootNode rootNode )
   {
   }

   public RssFeedCellRenderer()
   {
   }

   /**
    * The icon is set before the superclass call, which then applies the text and colours; if
    * building the icon throws, the cell still gets default rendering and the error is printed. The
    * same renderer instance is returned for every cell.
    */
   public Component getTableCellRendererComponent(
      JTable table, Object value,
      boolean isSelected, boolean hasFocus,
      int row, int column) {

      try {
         ImageIcon m_close_icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/FeedIcon.gif"));
         setIcon( m_close_icon );
         super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
         invalidate();
      }
      catch ( Exception e ) {
         super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
         e.printStackTrace();
      }
      return this;
   }

}
