/*
 * Handles mouse input and menu commands for a SendPanel's SMTP server table. A double-click edits
 * the selected row, and a popup trigger shows an XML-defined menu whose edit and delete items
 * depend on the selection and the row count. Menu commands add, delete or edit servers through
 * SendPanel calls. After a successful add, warningCheck scans every server's "sem.provider"
 * property and shows each kind of warning at most once.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.config.smtp.SettingsDialog;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.send.JavaMailServer;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;

import java.awt.Dialog;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
 * Handle popup/actions for SMTP servers panel.   
 *
 */
public class ServersPopup extends MouseAdapter implements XMLCommandListener {

    /**
     * Built in the constructor; if creation throws, it stays null.
     */
    XMLPopupMenu popup;
    JTable serverTable = null;
    BulkEmailServerConfig m_config = null;
    SendPanel m_send_panel = null;

    Properties m_props = EmailServerClientUtils.getProperties();

    int moniker_column = 3;

    /**
    * Constructs a popup menu via an XMLCommandDefinition file.
    */
    public ServersPopup(SendPanel sendPanel) {

        m_send_panel = sendPanel;
        serverTable = m_send_panel.getTable();
        try {
            // The menu is defined in an XML resource, and registering this object routes item
            // selections to processCommand.
            popup = MuteXMLPopupMenu.create(
                "com/ralnoro/email/client/res/BulkEmailEmailServers.xml",
                "com/ralnoro/email/client/res/",
                "com/ralnoro/email/client/res/", 1);

            popup.addCommandListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        EmailServerClientUtils.setLookAndFeel(popup);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // check for doubleclick for quick navigate
        if (e.getClickCount() == 2) {

            JTable table = m_send_panel.getTable();
            if (table.getSelectedRowCount() > 0) {

                m_send_panel.editServer(table.getSelectedRow());

            }
        }
        // Both press and release call maybeShowPopup because platforms differ on which event
        // counts as the popup trigger.
        maybeShowPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        maybeShowPopup(e);
    }


    private void maybeShowPopup(MouseEvent e) {
        JTable t = m_send_panel.getTable();

        if (e.isPopupTrigger()) {

            // Both items are disabled first, then re-enabled by rule. Delete needs a selection and
            // more than one row, so the last remaining server cannot be deleted. Edit needs only a
            // selection; for example, one selected row out of one total enables edit alone.
            popup.setItemsState("delete", false); 
            popup.setItemsState("edit", false); 

            if (t.getSelectedRowCount() > 0 && t.getModel().getRowCount() > 1) {

                popup.setItemsState("delete", true); 
                popup.setItemsState("edit", true); 

            } else if (t.getSelectedRowCount() > 0) {

                popup.setItemsState("edit", true); 
            }

            popup.show(e.getComponent(), e.getX(), e.getY());

        } else if (e.isPopupTrigger ()) {
        } 
    }

    /**
    * Processes the event thrown by the XMLMenuItems and
    * propagates the event to the registered listeners.
    */
    public void processCommand(XMLCommandEvent e) {

        // add button
        if (e.getCommand().equals("_add_")) {
            // A new server is seeded with a placeholder host, and the dialog edits it in place; it
            // is added only if post returns true.
            Properties p = new Properties();
            p.setProperty ("mail.smtp.host", "mailhost");

            JavaMailServer smtpServer = new JavaMailServer(p, "" , "");
            Dialog d = EmailServerClientUtils.getParentDialog(m_send_panel);
            SettingsDialog cdlg = new SettingsDialog(d, smtpServer);
            boolean ok = cdlg.post();

            if (ok) {
                m_send_panel.addServer(smtpServer);
            }

            // Runs after addServer, so the scan includes the new server.
            if (ok)
                warningCheck();
        }

        // delete button
        else if (e.getCommand().equals("_delete_")) {

            // Localized Yes/No labels, with No as the default focus.
            Object[] options = new Object[2];
            options[0] = new String(m_props.getProperty("Yes.txt"));
            options[1] = new String(m_props.getProperty("No.txt"));
            int n = JOptionPane.showOptionDialog(m_send_panel,
                            m_props.getProperty("DeleteSelEmailServer.txt"), 
                            m_props.getProperty("DeleteEmailServer.txt"), 
                              JOptionPane.YES_NO_OPTION,
                              JOptionPane.QUESTION_MESSAGE,
                              null,
                              options,
                              options[1]);

            // The dialog returns the chosen option's index, and YES_OPTION is 0, matching the Yes
            // label's position.
            if (n == JOptionPane.YES_OPTION) {

                JTable table = m_send_panel.getTable();
                // Removes whichever row is selected when the user confirms.
                int srow = table.getSelectedRow();
                m_send_panel.removeServer(srow);
            }
        }

        // edit button
        else if (e.getCommand().equals("_edit_")) {
            JTable table = m_send_panel.getTable();
            m_send_panel.editServer(table.getSelectedRow());
        }

    }


    /**
     * Makes two checks over all servers in table order. The once flags limit each warning to a
     * single dialog per scan. For example, providers "a", "b", "c" mismatch twice but warn only
     * once. Servers without the property count as "".
     */
    protected void warningCheck () {

        // check that if we have ESMTP spooling, all must be the same
        SendPanel.EmailServerModel model = (SendPanel.EmailServerModel)serverTable.getModel();
        Vector v = model.getEmailServers();
        String lastProvider = null;
        boolean once1 = false;
        boolean once2 = false;
        for (int i = 0; i < v.size(); i++){
            JavaMailServer l = (JavaMailServer) v.get(i);
            if (l.getServerProperties().getProperty ("sem.provider", "").indexOf ("sas") != -1) {
                if (!once1) {
                    
                    JOptionPane.showMessageDialog(serverTable, m_props.getProperty("SMTPSpooler.txt"), EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
                }
                once1 = true;
            }
            // Compares each server only with the one before it, so any change along the list
            // triggers the warning.
            if (lastProvider != null && !lastProvider.equalsIgnoreCase (l.getServerProperties().getProperty ("sem.provider", ""))) {
                if (!once2) {                
                    JOptionPane.showMessageDialog(serverTable, m_props.getProperty("SMTPHomoRequired.txt"), EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
                }
                once2 = true;
            }
                      
            lastProvider = l.getServerProperties().getProperty ("sem.provider", "");
        }
    }

}
