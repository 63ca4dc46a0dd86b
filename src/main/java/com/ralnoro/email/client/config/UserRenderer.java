package com.ralnoro.email.client.config;

import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * List cell renderer for users: the person icon and the user id.
 */
public class UserRenderer extends DefaultListCellRenderer
{
   private static final long serialVersionUID = 1L;
   ImageIcon m_person = null;

   public UserRenderer()
   {
      try
      {
         // If loading throws, m_person stays null and cells show only text.
         m_person = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/User.gif"));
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
      if (value instanceof BulkEmailServerUserContext)
      {
         setText(((BulkEmailServerUserContext)value).getUserId());
      }
      setIcon(m_person);
      return this;
   }
}
