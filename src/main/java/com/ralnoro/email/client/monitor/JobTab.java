/*
 * Scrollable job list that shows the server's broadcast jobs in a JTable backed by JobsModel and
 * sends selection and cancel actions on to the monitor. The table's mouse events go to a
 * JobTabPopup, which carries out cancellation. After a cancel or a selection change, the monitor
 * is told to update its job controls. refresh reloads the model from the monitor's server
 * interface, and isBroadcastRunning searches the loaded jobs by broadcast moniker.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.JobsModel;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailJob;

import java.awt.Dimension;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

public class JobTab extends JScrollPane
    implements ListSelectionListener
{

    public JobTab(BulkEmailMonitor emailMonitor)
    {
        m_props = EmailServerClientUtils.getProperties();
        monitor = emailMonitor;
        model = new JobsModel(monitor.getServerInterface());
        table = new JTable(model);
        getViewport().add(table, null);
        // With AUTO_RESIZE_OFF the preferred widths below hold and a horizontal scroll bar appears
        // when needed.
        setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        TableColumn column = null;
        // Columns 0 to 4 get fixed preferred widths; any further columns keep the table's default
        // width.
        for(int i = 0; i < table.getColumnModel().getColumnCount(); i++)
        {
            column = table.getColumnModel().getColumn(i);
            switch(i)
            {
            default:
                break;

            case 0:
            case 1:
                column.setPreferredWidth(200);
                break;

            case 2:
            case 3:
                column.setPreferredWidth(250);
                break;

            case 4:
                column.setPreferredWidth(150);
                break;
            }
        }

        // The popup is built after the table exists because its constructor reads the table
        // through getTable.
        popup = new JobTabPopup(emailMonitor, this);
        table.addMouseListener(popup);
        table.getSelectionModel().addListSelectionListener(this);
        setMinimumSize(new Dimension(25, 25));
    }

    public void valueChanged(ListSelectionEvent e)
    {
        int selected_row = table.getSelectedRow();
        // Deselection events, where the selected row is -1, do not update the monitor's job
        // controls.
        if(selected_row > -1)
            monitor.setJobItemsState();
    }

    public boolean cancelAvailable()
    {
        int selected_rows[] = new int[0];
        // A null table is treated as an empty selection; the result is true when at least one row
        // is selected.
        if(table != null)
            selected_rows = table.getSelectedRows();
        if(selected_rows.length > 0)
            return true;
        else
            return false;
    }

    public void cancelJob()
    {
        popup.cancelJob();
        monitor.setJobItemsState();
    }

    public void refresh()
    {
        // Reloads the model from the server, then notifies the model's listeners and the table so
        // that changed row counts and contents are redrawn.
        model.refresh(monitor.getServerInterface());
        table.revalidate();
        model.fireTableDataChanged();
        table.tableChanged(new TableModelEvent(model));
    }

    public BulkEmailJob getJob(int i)
    {
        return model.getJob(i);
    }

    public JTable getTable()
    {
        return table;
    }

    public void clear()
    {
        model.clear();
        table.revalidate();
        model.fireTableDataChanged();
        table.tableChanged(new TableModelEvent(model));
    }

    /**
     * Returns the user id of the first loaded job whose broadcast moniker matches b's, ignoring
     * case ("Spring" matches "SPRING"). Returns null when there is no match, no job list, or an
     * exception.
     */
    public String isBroadcastRunning(BulkEmailBroadcast b)
    {
        try
        {
            Vector jobs = model.getJobs();
            for(int i = 0; jobs != null && i < jobs.size(); i++)
            {
                BulkEmailJob job = (BulkEmailJob)jobs.get(i);
                if(b.getMoniker().equalsIgnoreCase(job.getBroadcast().getMoniker()))
                    return job.getUserId();
            }

            return null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    private static final long serialVersionUID = 1L;
    JTable table;
    JobTabPopup popup;
    Properties m_props;
    JobsModel model;
    BulkEmailMonitor monitor;
}
