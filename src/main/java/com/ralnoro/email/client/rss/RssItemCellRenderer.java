package com.ralnoro.email.client.rss;

import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class RssItemCellRenderer extends DefaultTableCellRenderer 
{
  private static final long serialVersionUID = 1L;
  /**
   * Both icons are static, so every new renderer reloads them and replaces them for all instances.
   * If loading fails they keep their previous values, which may be null.
   */
  private static ImageIcon activeArticle = null;
  private static ImageIcon inactiveArticle = null;

  public RssItemCellRenderer()
  {
    super();
    try
    {
      activeArticle = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/ActiveArticle.gif"));
      inactiveArticle = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/InactiveArticle.gif"));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
  {
    try
    {
      /*
       * Check to see if the value is a valid RssItem and get the appropriate
       * icon for the state, active or inactive
       */
      if (value instanceof RssItem)
      {
        RssItem ri = (RssItem)value;
  
        // One component draws every cell, so a value that is not an RssItem keeps the icon set for
        // the last cell rendered.
        if (ri.isActive())
          setIcon(activeArticle);
        else
          setIcon(inactiveArticle);
      }
      
      /*
       * Do the rest of what the renderer is supposed to do
       */
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      invalidate();
    }
    catch (Exception e)
    {
      // Even on failure the superclass still sets the text and colours, so the cell is drawn.
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      e.printStackTrace();
    }
    return this;
  }
}
