package com.ralnoro.email.client.asp;

import com.ralnoro.email.rmi.asp.AspProvider;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * List and combo renderer for ASP providers: the ASP icon and the provider name. Other entries
 * (the plain content type names in the wizard's combo) show as their text without an icon.
 */
public class AspRenderer extends DefaultListCellRenderer
{
   private static final long serialVersionUID = 1L;
   ImageIcon m_asp = null;

   public AspRenderer()
   {
      try
      {
         // If loading throws, m_asp stays null and providers show only text.
         m_asp = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Asp.gif"));
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   public Component getListCellRendererComponent(JList list, Object value, int index,
                                                 boolean isSelected, boolean cellHasFocus)
   {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      if (value instanceof AspProvider)
      {
         try
         {
            setText(((AspProvider)value).getName());
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
         setIcon(m_asp);
      }
      return this;
   }
}
