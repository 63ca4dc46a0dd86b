/*
 * Fills a history tab with a HistoryRecordPanel when there is at least one history record, and
 * otherwise with a NoHistoryRecordsPanel built from the broadcast. The constructor stores its
 * three arguments before init, which reads them.
 */
package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JPanel;

public class HistoryRecordTab extends JPanel
{
    private static final long serialVersionUID = 1L;
    private HistoryRecordPanel historyRecordPanel;
    private NoHistoryRecordsPanel noHistoryRecordsPanel;
    private BulkEmailServer besIface = null;
    private Vector historyRecords = null;
    private BulkEmailBroadcast broadcast=null;

    public HistoryRecordTab(BulkEmailServer besIface,Vector historyRecords, BulkEmailBroadcast broadcast)
    {
        this.historyRecords = historyRecords;
        this.broadcast = broadcast;
        this.besIface = besIface;
        init();
    }


    private void init()
    {
        setLayout(new BorderLayout());
        try
        {
            // A null or empty vector chooses the no-history panel, so the record panel built here
            // always starts with a record selected in its combo.
            if (historyRecords != null && historyRecords.size() > 0)
            {
                historyRecordPanel = new HistoryRecordPanel(besIface, historyRecords);
                add(historyRecordPanel,BorderLayout.CENTER);
            }
            else
            {
                noHistoryRecordsPanel = new NoHistoryRecordsPanel(broadcast);
                add(noHistoryRecordsPanel,BorderLayout.CENTER);
            }
        }
        catch (Exception e)
        {
            // A construction error is printed, and the tab keeps whatever was added before the
            // failure.
            e.printStackTrace();
        }
    }
}
