package com.ralnoro.email.client.config;

import com.ralnoro.email.rmi.UserGroup;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * List cell renderer for user groups: the group icon and the group name.
 */
public class UserGroupRenderer extends DefaultListCellRenderer
{
   private static final long serialVersionUID = 1L;
   ImageIcon m_group = null;

   public UserGroupRenderer()
   {
      try
      {
         // If loading throws, m_group stays null and cells show only text.
         m_group = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/UserGroup.gif"));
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
      if (value instanceof UserGroup)
      {
         setText(((UserGroup)value).getName());
      }
      setIcon(m_group);
      return this;
   }
}
