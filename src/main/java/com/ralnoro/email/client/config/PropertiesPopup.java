/*
 * Context menu for the properties table, offering delete, find and add. Mouse presses and releases
 * both go to showPopup. On a popup trigger it records the table row under the pointer in
 * m_selected_row and shows a menu built from an XML resource. The menu's commands come back
 * through processCommand, which routes them to the PropertiesPanel and its table. The delete
 * command reads m_selected_row, so it relies on showPopup having run first. An exception raised
 * while handling a command is shown in an exception dialog.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
 * A class used to process popup commands from the PropertiesPanel
 *
 */
public class PropertiesPopup extends MouseAdapter implements XMLCommandListener
{
    /**
     * When true, mouse and command handling print trace lines to standard output.
     */
    private static boolean DEBUG = false;
    XMLPopupMenu popup;
    PropertiesPanel  m_properties_panel = null;
    JTable           m_properties_table = null;
    Properties       m_props = EmailServerClientUtils.getProperties();
    /**
     * Row under the pointer at the last popup trigger on a JTable; -1 before any popup, or when
     * the click was not on a row.
     */
    private int      m_selected_row = -1;

    public PropertiesPopup(JTable table, PropertiesPanel propertiesPanel)
    {
        m_properties_panel = propertiesPanel;
        m_properties_table = table;
        
        try
        {
            // The menu's items and commands are defined in the named XML resource.
            popup = MuteXMLPopupMenu.create(
                "com/ralnoro/email/client/res/PropertiesPopup.xml",
                "com/ralnoro/email/client/res/",
                "com/ralnoro/email/client/res/",
                1);

            popup.addCommandListener( this );
        }
        catch (Exception e)
        {
            // A failure here is only printed, and construction carries on.
            e.printStackTrace();
        }

        EmailServerClientUtils.setLookAndFeel(popup);
    }

    /**
     * The popup trigger comes on press on some platforms and on release on others, so both
     * handlers check for it.
     */
    public void mousePressed(MouseEvent e)
    {
        if (DEBUG)
        {
            System.out.println("In PropertiesPopup.mousePressed");
        }
        showPopup(e);
    }
    public void mouseReleased(MouseEvent e)
    {
        if (DEBUG)
        {
            System.out.println("In PropertiesPopup.mouseReleased");
        }
        showPopup(e);
    }
    private void showPopup(MouseEvent e)
    {
        if (DEBUG)
        {
            System.out.println("PropertiesPopup.maybeShowPopup");
        }
        if (e.isPopupTrigger())
        {
            if (DEBUG)
            {
                System.out.println("Selected item class is " + e.getSource().getClass());
            }
            if (e.getSource() instanceof JTable)
            {
                if (DEBUG)
                {
                    System.out.println("Its a JTable");
                }
                JTable table = (JTable) e.getSource();
                m_properties_table.getSelectedRow();
                if (DEBUG)
                {
                    System.out.println("getSelecteRow returns: " + m_properties_table.getSelectedRow());
                }
                // rowAtPoint gives -1 when the click is below the last row, so delete then does
                // nothing.
                m_selected_row = table.rowAtPoint(e.getPoint());
                if (DEBUG)
                {
                    System.out.println("rowAtPoint returns: " + m_selected_row);
                }
            }

            // The menu opens at the click point, relative to the component that got the event.
            popup.show(e.getComponent(),
                           e.getX(), e.getY());
        }
    }

    public void processCommand(XMLCommandEvent e)
    {
        try
        {
            // Command strings are matched exactly against the ids the XML menu sends.
            if ( e.getCommand().equals("_delete_") )
            {
                if (DEBUG)
                {
                    System.out.println("In PropertiesPopup.processCommand - delete");
                }
                // Delete the property in the row where the popup was opened
                int row = m_selected_row;
                if (row < 0)
                {
                    return;
                }
                // Column 0 of the recorded row holds the property name; a null cell ends the
                // delete.
                String prop_name = (String) m_properties_panel.getTable().getValueAt(row, 0);
                if (prop_name == null)
                {
                    return;
                }
                if (DEBUG)
                {
                    System.out.println("Delete property: " +prop_name);
                }
                // Only a Yes answer deletes; the result of deleteProperty is used only for the
                // trace output.
                int answer = JOptionPane.showConfirmDialog(m_properties_panel, EmailServerClientUtils.formatMessage("DeletePropertyConfirm.txt", prop_name.trim()), m_props.getProperty("PropertiesPopupDeleteTitle.txt"), JOptionPane.YES_NO_OPTION);
                boolean deleted = false;
                if (answer == JOptionPane.YES_OPTION)
                {
                    deleted = m_properties_panel.getTable().deleteProperty(prop_name, row);
                    if (DEBUG)
                    {
                        System.out.println("property as deleted: " + deleted);
                    }
                }
                else
                {
                    if (DEBUG)
                    {
                        System.out.println("property as deleted: " + deleted);
                    }
                }
            }
            else if ( e.getCommand().equals("_find_") )
            {
                if (DEBUG)
                {
                    System.out.println("In PropertiesPopup.processCommand - find");
                }
                // Search for a property with the specified name and select it
                String prop_name = (String) JOptionPane.showInputDialog(m_properties_panel, m_props.getProperty("PropertiesPopupPropertyName.txt"), m_props.getProperty("PropertiesPopupFindTitle.txt"), JOptionPane.PLAIN_MESSAGE, null, null, "");
                boolean found = false;
                if (prop_name != null && prop_name.trim().length() != 0)
                {
                    found = m_properties_panel.selectProperty(prop_name);
                    if (!found)
                    {
                        JOptionPane.showMessageDialog(m_properties_panel, EmailServerClientUtils.formatMessage("PropertiesPopupPropertyNotFound.txt", prop_name.trim()), m_props.getProperty("PropertyPopupFindErrorTitle.txt"), JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
            else if (e.getCommand().equals("_add_"))
            {
                boolean added = false;
                if (DEBUG)
                {
                    System.out.println("In PropertiesPopup.processCommand - add");
                }
                // The input box is pre-filled with the localized default text.
                String s = (String) JOptionPane.showInputDialog(
                                    m_properties_panel,
                                    m_props.getProperty("PropertiesPopupText.txt"),
                                    m_props.getProperty("PropertiesPopupDialogTitle.txt"),
                                    JOptionPane.PLAIN_MESSAGE,
                                    null,
                                    null,
                                    m_props.getProperty("PropertiesPopupDefault.txt"));

                if ((s != null) && (s.trim().length() != 0))
                {
                	// This name is refused in any letter case: the exception carries the
                	// NoPopUp.txt message and ends up in the catch below.
                	if (s.equalsIgnoreCase("DisableJDBCExplorer"))
                	{
    					throw new Exception(EmailServerClientUtils.getProperties().getProperty("NoPopUp.txt"));
                	}
                    // addProperty returns false when the name already exists; on success the new
                    // row is selected.
                    added = m_properties_panel.getTable().addProperty(s);
                    if (!added)
                    {
                        JOptionPane.showMessageDialog(m_properties_panel, EmailServerClientUtils.formatMessage("PropertyAlreadyExists.txt", s.trim()), m_props.getProperty("PropertyPopupErrorTitle.txt"), JOptionPane.ERROR_MESSAGE);
                    }
                    else if (added)
                    {
                        // Select the property that we've just added
                        m_properties_panel.selectProperty(s);
                    }
                }
                else if (s != null)
                {
                    JOptionPane.showMessageDialog(m_properties_panel, m_props.getProperty("BlankPropertyString.txt"), m_props.getProperty("PropertyPopupErrorTitle.txt"), JOptionPane.ERROR_MESSAGE);
                }
                if (DEBUG)
                {
                    System.out.println("In PropertiesPopup.processCommand - property to add is " + s);
                }
             }
        }
        catch (Exception ex)
        {
            // Catches every exception raised by the three commands, including the refusal above.
            EmailServerClientUtils.postExceptionDialog(m_properties_panel, ex);
        }
    }

}
