/*
 * Context menu for the job table, loaded from an XML menu resource, that cancels the selected jobs
 * after a confirmation. Mouse presses and releases on the table open the menu. Choosing its cancel
 * command, or a direct cancelJob call from JobTab, asks Yes/No and then sends a cancel request to
 * the server for each selected row's job.
 */
package com.ralnoro.email.client.monitor;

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

public class JobTabPopup extends MouseAdapter
    implements XMLCommandListener
{

    public JobTabPopup(BulkEmailMonitor monitor, JobTab jtab)
    {
        m_monitor = null;
        m_props = EmailServerClientUtils.getProperties();
        moniker_column = 3;
        jobTable = jtab.getTable();
        m_tab = jtab;
        m_monitor = monitor;
        try
        {
            // If loading the menu fails, the exception is printed and popup stays null.
            popup = MuteXMLPopupMenu.create("com/ralnoro/email/client/res/BulkEmailJobPopupMenu.xml", "com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/", 1);
            popup.addCommandListener(this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        EmailServerClientUtils.setLookAndFeel(popup);
    }

    /**
     * Both press and release are checked because platforms differ in which of the two events is
     * the popup trigger.
     */
    public void mousePressed(MouseEvent e)
    {
        maybeShowPopup(e);
    }

    public void mouseReleased(MouseEvent e)
    {
        maybeShowPopup(e);
    }

    private void maybeShowPopup(MouseEvent e)
    {
        if(e.isPopupTrigger())
        {
            popup.show(e.getComponent(), e.getX(), e.getY());
        } else
        if(e.isPopupTrigger());
    }

    public void processCommand(XMLCommandEvent e)
    {
        if(e.getCommand().equals("_cancel_"))
            cancelJob();
    }

    public void cancelJob()
    {
        // The selection is read before the dialog opens, so the rows selected when the command was
        // issued are the ones cancelled.
        int selected_rows[] = new int[0];
        if(jobTable != null)
            selected_rows = jobTable.getSelectedRows();
        Object options[] = new Object[2];
        options[0] = new String(m_props.getProperty("Yes.txt"));
        options[1] = new String(m_props.getProperty("No.txt"));
        // No is the default, so a stray Enter does not cancel.
        int n = JOptionPane.showOptionDialog(m_tab, m_props.getProperty("CancelIt.txt"), m_props.getProperty("CancelBroadcast.txt"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
        // Closing the dialog returns -1, which is handled the same as No.
        if(n != JOptionPane.YES_OPTION)
            return;
        // Rows are walked from last to first, and each cancel has its own try, so one failed
        // request does not stop the rest.
        for(int j = selected_rows.length - 1; j >= 0; j--)
            try
            {
                m_monitor.getServerInterface().cancelEmailBroadcast(m_tab.getJob(selected_rows[j]));
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }

    }

    JTable jobTable;
    JobTab m_tab;
    BulkEmailMonitor m_monitor;
    Properties m_props;
    int moniker_column;
    XMLPopupMenu popup;
}
