/*
 * Shows the details of one past run of a broadcast as a read-only, two-column property and value
 * table. The run is picked from a combo box of history records. Construction and each combo
 * selection call refresh, which starts a background thread. That thread locks the shared
 * historyInfoRecords vector, rebuilds it from the selected record, wraps a copy in a SummaryModel
 * and hands the model to the event thread to install. Labels come from the client properties by
 * key, and RSS feed records get a different set of rows from delivery records.
 */
package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * The HistoryRecordPanel creates a History Panel of various information to
 * be placed in a Tab Titled History.
 **/
public class HistoryRecordPanel extends JPanel implements ActionListener
{
    private static final long serialVersionUID = 1L;

    private JLabel executionDate = null;
    private JComboBox combo = null;
    /**
     * Records offered in the combo box; the constructor stores them before initPanel builds the
     * combo from this vector.
     */
    private Vector historyRecords = null;
    private JScrollPane m_scrollPane;
    private JTable historyInfo_table;

    /**
     * Rows being built by the populate thread; the same object is the lock that keeps populate
     * runs one at a time.
     */
    private Vector historyInfoRecords = new Vector();

    /**
     * Source of every label and column name, looked up by key; Properties.getProperty gives null
     * for a missing key, and that null then shows in the table.
     */
    private Properties m_props = EmailServerClientUtils.getProperties();

    /**
     * Used here only to look up the RSS feed definition for feed records.
     */
    private BulkEmailServer server = null;


    public HistoryRecordPanel(BulkEmailServer server, Vector historyRecords)
    {
        this.historyRecords = historyRecords;
        this.server = server;
        initPanel();
        // Must come after initPanel, because the populate thread reads the combo's selection and
        // sets the table's model, and both are created there.
        refresh();
    }

    private void initPanel()
    {
        executionDate = new JLabel(m_props.getProperty("StartTimeLabel.txt"));

        combo = new JComboBox(historyRecords);
        combo.addActionListener(this);
        historyInfo_table = new JTable();
        m_scrollPane = new JScrollPane(historyInfo_table);
        // Preferred viewport of 300 by 220 pixels, which sets how much room the scroll pane asks
        // for in the layout.
        historyInfo_table.setPreferredScrollableViewportSize(new Dimension(300,220));


        GridBagConstraints c = new GridBagConstraints();
        int row = 0;
        // Weight for the combo and table against the label's 1.0, so spare width is split 1 to 5;
        // for example, 60 spare pixels give the label 10 and the combo 50.
        int heavy = 5;

        setLayout(new GridBagLayout());

        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST ;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        // Ten pixel left margin for the label; the combo and table below use five.
        c.insets = new Insets(0,10,0,0);
        add(executionDate, c);

        c.weightx = heavy;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST ;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0,5,0,0);
        add(combo, c);
        row++;

        c.weightx = heavy;
        c.gridx = 0;
        c.gridy = row;
        // The table spans both columns of the second row and fills both directions, taking any
        // extra height.
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST ;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(0,5,0,0);
        add(m_scrollPane, c);
    }


    /**
     * Each call starts a new thread instead of working on the caller's thread; calls that overlap
     * wait on the lock in populateThread.run, so each one rebuilds the whole table in its turn.
     */
    public void refresh()
    {
        Thread t = new populateThread();
        t.start();
    }

    /**
     * Reads the selection itself when it runs instead of taking a record as a parameter, so a run
     * that waited for the lock shows whatever is selected once it gets it.
     */
    private class populateThread extends Thread
    {
        @Override
        public void run()
        {
            // One run at a time, so overlapping runs do not clear and fill the shared vector
            // together, and the run for the latest selection installs its model last.
            synchronized (HistoryRecordPanel.this.historyInfoRecords)
            {
                HistoryRecord rec = (HistoryRecord) HistoryRecordPanel.this.combo.getSelectedItem();

                /**
                 * Populate the private Vector of historyInfoRecords with
                 * information relevant to the broadcast.
                 **/
                String channel = rec.getChannel();
                String succeeded = "";
                String failed = "";
                String excluded = "";

                // Cleared first so rows from the previous selection are not carried into the new
                // model.
                HistoryRecordPanel.this.historyInfoRecords.clear();

                // The channel is compared ignoring case; a null or unknown channel goes to the
                // delivery branch and uses the default count labels.
                if (channel != null && channel.equalsIgnoreCase("rss"))
                {
                    long start = rec.getStartTime();
                    long end = rec.getEndTime();
                    String tzId = rec.getRssTimeZoneId();
                    // RSS dates are shown in the record's own time zone; TimeZone.getTimeZone
                    // gives GMT for an ID it does not recognise.
                    TimeZone tz = TimeZone.getTimeZone(tzId);


                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("BroadcastFeedItemTit.txt"), rec.getRssTitle()));

                    // Medium date and medium time in the default locale; this one formatter serves
                    // both the start row and the end row.
                    SimpleDateFormat instance = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
                    instance.setTimeZone(tz);

                    // A start of -1 means no fixed start time, so the Now.txt text is shown
                    // instead of a date.
                    if (start == -1)
                    {
                        HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("BroadcastFeedItemStart.txt"), HistoryRecordPanel.this.m_props.getProperty("Now.txt")));
                    }
                    else
                    {
                        HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("BroadcastFeedItemStart.txt"), instance.format(new java.util.Date(start))));
                    }

                    // An end of -1 means no end time, so the Indefinitely.txt text is shown
                    // instead of a date.
                    if (end == -1)
                    {
                        HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("BroadcastFeedItemEnd.txt"), HistoryRecordPanel.this.m_props.getProperty("Indefinitely.txt")));
                    }
                    else
                    {
                        HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("BroadcastFeedItemEnd.txt"), instance.format(new java.util.Date(end))));
                    }

                    // The feed title is asked of the server. A null definition gives an empty
                    // title. If the call throws, the feed title row is left out entirely, so the
                    // table has one row fewer.
                    try
                    {
                        RssFeedDefinition rfd = HistoryRecordPanel.this.server.getRssFeedDefinition(rec.getRssFeedDefMoniker());
                        String tit = "";

                        if (rfd != null)
                        {
                            tit = rfd.getTitle();
                        }
                        HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("FeedTit.txt"), tit));
                    }
                    catch (Exception ex)
                    {
                    }

                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("FeedMon.txt"), rec.getRssFeedDefMoniker()));
                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("ScheduledBy.txt"), rec.getUserid()));

                    // Any action other than unschedule, compared ignoring case and including a
                    // null action, shows the schedule text.
                    String action = rec.getRssAction();

                    if (action != null && action.equalsIgnoreCase("unschedule"))
                    {
                        action = HistoryRecordPanel.this.m_props.getProperty("DoFeedUnschedule.txt");
                    }
                    else
                    {
                        action = HistoryRecordPanel.this.m_props.getProperty("DoFeedSchedule.txt");
                    }
                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("ActionDone.txt"), action));
                }
                else
                {
                    // Picks the three count labels by channel: asp and mobile have their own keys,
                    // and every other channel uses the default keys.
                    if (channel != null && channel.equalsIgnoreCase("asp"))
                    {
                        succeeded = HistoryRecordPanel.this.m_props.getProperty("AspSuccSent.txt");
                        failed = HistoryRecordPanel.this.m_props.getProperty("AspUnsuccSent.txt");
                        excluded = HistoryRecordPanel.this.m_props.getProperty("AspExcluded.txt");
                    }
                    else
                        if (channel != null && channel.equalsIgnoreCase("mobile"))
                        {
                            succeeded = HistoryRecordPanel.this.m_props.getProperty("MobileSuccSent.txt");
                            failed = HistoryRecordPanel.this.m_props.getProperty("MobileUnsuccSent.txt");
                            excluded = HistoryRecordPanel.this.m_props.getProperty("MobileExcluded.txt");
                        }
                        else
                        {
                            succeeded = HistoryRecordPanel.this.m_props.getProperty("SuccSent.txt");
                            failed = HistoryRecordPanel.this.m_props.getProperty("UnsuccSent.txt");
                            excluded = HistoryRecordPanel.this.m_props.getProperty("Excluded.txt");
                        }

                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(succeeded, new Integer(rec.getNumberSent()).toString()) );
                    // The excluded and failed counts arrive as strings and are parsed here; text
                    // that is not a number throws NumberFormatException, which ends the run before
                    // a model is built.
                    int e = (Integer.parseInt(rec.getNumberExcluded())) ;
                    // Example: a record with 12 failed and 3 excluded shows 9 on the failed row
                    // and 3 on the excluded row.
                    int f = (Integer.parseInt(rec.getNumberFailed())) ;
                    // the failed count includes the excluded ones
                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(failed, (new Integer(f - e)).toString() ));
                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(excluded, new Integer(rec.getNumberExcluded()).toString()));
                    // Default style and zone, unlike the RSS branch, which sets the record's zone.
                    DateFormat dateFormatter = DateFormat.getDateTimeInstance();
                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("StartTimeLabel.txt"), dateFormatter.format(new java.util.Date(rec.getStartTime()))));
                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("EndTime.txt"), dateFormatter.format(new java.util.Date(rec.getEndTime()))));
                    // Elapsed milliseconds become seconds with a fraction; for example, a start of
                    // 1000 and an end of 3500 give 2500 ms, and the text 2.5 is passed into the
                    // NumberofSeconds.txt message.
                    long difftime = rec.getEndTime() - rec.getStartTime();
                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("ElapsedExecutionTime.txt"),  EmailServerClientUtils.formatMessage("NumberofSeconds.txt", Double.toString(difftime/1000.0)) ));

                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("LastExecutedBy.txt"), rec.getUserid()));
                    // The status and mode texts use a key built from the record's value plus .txt.
                    // The mode has its spaces removed first, so a mode of A B uses the key AB.txt.
                    // A value with no matching key shows null.
                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("StatusLabel.txt"), HistoryRecordPanel.this.m_props.getProperty(rec.getStatus().concat(".txt"))  ));
                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("ExecutionMode.txt"), HistoryRecordPanel.this.m_props.getProperty(rec.getMode().replaceAll(" ", "").concat(".txt"))  ));
                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("ResponseTable.txt"), rec.getResponseTable()));
                    String tmp = "";

                    // The provider URI and driver fall back to empty text when the response
                    // provider is null; the data and audit providers below follow the same
                    // pattern.
                    if (rec.getResponseDataProvider() != null)
                    {
                        tmp = rec.getResponseDataProvider().getURI();
                    }
                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("ProviderURI.txt"),tmp));
                    tmp = "";

                    if (rec.getResponseDataProvider() != null)
                    {
                        tmp = rec.getResponseDataProvider().getDriver();
                    }
                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("ProviderDriver.txt"),tmp));

                    String t = rec.getTable();

                    // A null or blank table name shows the PassedIn.txt text instead.
                    if ((t == null) || (t.trim().length() == 0))
                    {
                        t = HistoryRecordPanel.this.m_props.getProperty("PassedIn.txt");
                    }
                    rec.getDataProvider();
                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("BroadcastTable.txt"), t));

                    String wc = rec.getWhereClause();

                    // A null or blank where clause shows the NoneSpecified.txt text instead.
                    if ((wc == null) || (wc.trim().length() == 0))
                    {
                        wc = HistoryRecordPanel.this.m_props.getProperty("NoneSpecified.txt");
                    }
                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("BroadcastWhereClause.txt"), wc));
                    tmp = "";

                    if (rec.getDataProvider() != null)
                    {
                        tmp = rec.getDataProvider().getURI();
                    }
                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("BroadcastURI.txt"),tmp));
                    tmp = "";

                    if (rec.getDataProvider() != null)
                    {
                        tmp = rec.getDataProvider().getDriver();
                    }
                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("BroadcastDriver.txt"),tmp));
                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("AuditTable.txt"),rec.getAuditTable()));
                    tmp = "";

                    if (rec.getAuditProvider() != null)
                    {
                        tmp = rec.getAuditProvider().getURI();
                    }
                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("AuditURI.txt"),tmp));
                    tmp = "";

                    if (rec.getAuditProvider() != null)
                    {
                        tmp = rec.getAuditProvider().getDriver();
                    }
                    HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("AuditDriver.txt"),tmp));

                    // Only mobile records get the two moniker rows; these lookups carry English
                    // defaults for when the keys are missing.
                    if (channel != null && channel.equalsIgnoreCase("mobile"))
                    {
                        HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("MultichannelMoniker.txt", "Multichannel Moniker:"), rec.getMoniker()));
                        HistoryRecordPanel.this.historyInfoRecords.add(new HistoryInfoRecord(HistoryRecordPanel.this.m_props.getProperty("WapIntegrationBroadcastMoniker.txt", "WAP Integration Broadcast Moniker:"), rec.getWapCompanionMoniker()));
                    }
                }
                // The model copies the row references into its own vector, so a later run that
                // clears historyInfoRecords does not empty a table that is already installed.
                SummaryModel model = new SummaryModel(HistoryRecordPanel.this.historyInfoRecords);

                // The table is changed on the event thread.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // With the JTable default of creating columns from the model, setModel
                        // rebuilds the columns, so the widths are applied again after each
                        // install.
                        HistoryRecordPanel.this.historyInfo_table.setModel(model);
                        TableColumn column = null;

                        for (int i = 0; i < HistoryRecordPanel.this.historyInfo_table.getColumnModel().getColumnCount(); i++)
                        {
                            column = HistoryRecordPanel.this.historyInfo_table.getColumnModel().getColumn(i);

                            switch (i)
                            {
                                case 0:
                                    // Preferred widths of 230 pixels for the property column and
                                    // 266 for the value column.
                                    column.setPreferredWidth(230);
                                    break;
                                case 1:
                                    column.setPreferredWidth(266);
                                    break;
                            }
                        }
                    }
                });
            }
        }


            /**
             * One table row: a label and its text. Either may be null, for example when a property
             * key is missing.
             */
            private class HistoryInfoRecord
            {
                private String m_property = "";
                private String m_value = "";

                protected HistoryInfoRecord(String property, String value)
                {
                    m_property = property;
                    m_value = value;
                }

                protected String getProperty()
                {
                    return m_property;
                }

                protected String getValue()
                {
                    return m_value;
                }
            }


            /**
             * Read-only model over its own copy of HistoryInfoRecord rows; num_rows counts the
             * rows copied and is what getRowCount reports.
             */
            class SummaryModel extends AbstractTableModel
            {
                private static final long serialVersionUID = 1L;
                Vector auditRecs = new Vector();
                int num_rows = 0;

                public SummaryModel(Vector recs)
                {
                    refresh(recs);
                }

                /**
                 * Replaces every row; the reset has to come first or the new rows would be added
                 * after the old ones.
                 */
                public void refresh(Vector recs)
                {
                    resetTableModel();
                    populateTableModel(recs);
                }

                public void resetTableModel()
                {
                    auditRecs.clear();
                    num_rows = 0;
                }

                public void populateTableModel(Vector recs)
                {
                    try
                    {
                        // A null or empty vector leaves the model with zero rows.
                        if (recs != null && recs.size() > 0)
                        {
                            for (int j = 0; j < recs.size(); j++)
                            {
                                HistoryInfoRecord l = (HistoryInfoRecord) recs.get(j);

                                // Inserting at num_rows keeps the source order, because num_rows
                                // equals the current size of auditRecs.
                                auditRecs.add(num_rows,l);
                                ++num_rows;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // An element that is not a HistoryInfoRecord stops the copy at that point;
                        // the rows copied before it stay, and num_rows counts them.
                        System.out.println(e);
                    }
                }

                public int getColumnCount()
                {
                    return 2;
                }

                public int getRowCount()
                {
                    return num_rows;
                }

                @Override
                public String getColumnName(int col)
                {
                    switch (col)
                    {
                        case 0:
                            return HistoryRecordPanel.this.m_props.getProperty("Property.txt");
                        case 1:
                            return HistoryRecordPanel.this.m_props.getProperty("Value.txt");
                        default:
                            return "";
                    }
                }

                /**
                 * Rows past the end and columns other than 0 and 1 give empty text rather than an
                 * error.
                 */
                public Object getValueAt(int row, int col)
                {
                    if (auditRecs != null && row < auditRecs.size())
                    {
                        HistoryInfoRecord l = (HistoryInfoRecord)auditRecs.get(row);

                        switch (col)
                        {
                            case 0:
                                return l.getProperty();
                            case 1:
                                return l.getValue();
                            default:
                                break;
                        }
                    }
                    return "";
                }

                /**
                 * Writes are ignored; isCellEditable below also refuses every cell.
                 */
                @Override
                public void setValueAt(Object aValue, int row, int col)
                {
                }

                @Override
                public boolean isCellEditable(int row, int col)
                {
                    return false;
                }


            }
        }

    /**
     * Handle the combo box events.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Only events from the combo rebuild the table.
        Object source = e.getSource();
        if (source == combo)
        {
            refresh();
        }
    }

    /**
     * The switch has only a default case, so this handler does nothing with key presses.
     */
    protected class cKeyHandler extends KeyAdapter
    {
        @Override
        public void keyPressed(KeyEvent e)
        {
            int eKeyCode= e.getKeyCode();
            switch (eKeyCode)
            {
                default:
                    break;
            } // switch (eKeyCode)
        } // keyPressed()
    } // class cKeyHandler


    //////////////////////////////////////////////////////////////////////////
    //Adds A KeyListener To A Container( Usually A Whole Dialog Panel )
    ////////////////////////////////////////////////////////////////////////////////////////
    protected void addKeyListeners(Container container, cKeyHandler keyHandler )
    {
        // Walks the component tree depth first and adds the handler to each descendant, but not to
        // the container passed in.
        Component[] aComps = container.getComponents();
        int nComps = aComps.length;
        for (int iComp=0; iComp < nComps; iComp++)
        {
            aComps[iComp].addKeyListener(keyHandler);
            if( aComps[iComp] instanceof Container )
            addKeyListeners( (Container)aComps[iComp], keyHandler );
        }
    } // addKeyListeners()
}
