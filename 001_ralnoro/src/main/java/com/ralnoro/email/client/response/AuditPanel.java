/*
 * Shows, in a table, the audit rows recorded for one broadcast, read from an audit table chosen
 * among the broadcast's history records and narrowed by event status and an optional user SQL
 * condition. Building the panel fills the combos, restores the last event choice and filter from
 * preferences keyed by the moniker, then runs the query. Every combo or filter action reruns it,
 * on a progress dialog when the frame is visible. The connection and result set are shared fields
 * guarded by the panel's lock, and a background ReadWaiter closes them once the table model has
 * finished reading. Printing, export and copy are passed to the QueryTable.
 */
package com.ralnoro.email.client.response;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.viewer.JDBCViewerTableModel;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.common.StaticUtils;
import com.ralnoro.workspace.JDBCTableModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Query Panel that returns the audit subset of the broadcast message records.
 * @see             QueryWindow 
 */

public class AuditPanel extends JPanel implements ActionListener, PrintableQueryPanel
{
	private static final long serialVersionUID = 1L;
    private JLabel auditTableLabel = null;
    private JComboBox auditTableCombo = null;
    private JLabel linkLabel = null;   
    private JComboBox eventCombo = null;
    private JLabel filterLabel = null;   
    private JTextField filterField = null;   
    private JScrollPane scrollPane = null;
    private QueryTable responseTable = null;
    /**
     * Reused across queries until closeConnection or a ReadWaiter closes it and sets it to null;
     * both that thread and populateImmediate change it under the panel's lock.
     */
    private Connection m_connection = null;
    /**
     * The result set now shown; a ReadWaiter compares its own copy with this field to decide
     * whether the connection still belongs to it.
     */
    private ResultSet m_rs = null;
    private JDBCViewerTableModel model = null;
    /**
     * Holds HistoryRecord objects, cast as such when the table list is built.
     */
    private Vector historyRecords = null;
    /**
     * Names the broadcast matched in the query's broadcast condition and prefixes the preference
     * keys for the event index and the filter text.
     */
    private String moniker ="";
    /**
     * Localized label of the first event item, kept as the same String instance so the query can
     * tell the "all events" choice by reference.
     */
    private String allEvents="";
    /**
     * Table of the last query, used upper-cased in print titles.
     */
    private String table="";
    private QueryWindow m_qparent = null;
    private Properties m_props = EmailServerClientUtils.getProperties();

    public AuditPanel(QueryWindow parent,Vector historyRecords, String moniker)
    {
        m_qparent = parent;
        this.historyRecords=historyRecords;
        this.moniker=moniker;
        initWindow();
        populate();
    }
    
    /**
     * Wraps a history record for the table combo; toString gives both the shown text and the key
     * for removing duplicates, as table@providerURI.
     */
    private class AuditEntry
    {
    		private HistoryRecord m_record=null;
    		public AuditEntry(HistoryRecord r)
    		{
    			m_record=r;
    		}
    		public String toString()
    		{
    			return (m_record.getAuditTable() + "@" + m_record.getAuditProvider().getURI());
    		}
    		public BulkEmailDataProvider getProvider()
    		{
    			return(m_record.getAuditProvider());
    		}
    		public String getTable()
    		{
    			return(m_record.getAuditTable());
    		}
    }

    private void initWindow()
    {
        auditTableLabel = new JLabel(m_props.getProperty("QueryAuditTable.txt"));
        
        // Records with no audit table or provider are skipped, and entries whose table@URI text
        // matches an earlier one ignoring case are dropped, so two records pointing at "AUD@db1"
        // and "aud@db1" give a single entry.
        Vector auditList=new Vector();
        for(int i=0; i<historyRecords.size(); i++)
        {
        		HistoryRecord r = (HistoryRecord) historyRecords.get(i);
        		if(r.getAuditTable()==null || r.getAuditProvider()==null) continue;
        		boolean addEntry=true;
        		AuditEntry a =new AuditEntry(r);
        		for(int z=0; z<auditList.size(); z++)
        		{
        			if(a.toString().equalsIgnoreCase(auditList.get(z).toString()))
        			{
        				addEntry=false;
        			}
        		}
        		if (addEntry) auditList.add(a);
        }

        auditTableCombo   = new JComboBox(auditList);
        linkLabel = new JLabel(m_props.getProperty("QueryAuditEvent.txt"));
        
        Vector comboItems = new Vector();
        allEvents=m_props.getProperty("QueryAllAuditEvents.txt");
        comboItems.add(allEvents);
        comboItems.add("sent");
        comboItems.add("send simulated");
        comboItems.add("failed");
        comboItems.add("abort");
        comboItems.add("invalid");
        comboItems.add("optout");
        comboItems.add("duplicate");
        comboItems.add("dynamic abort");
        eventCombo = new JComboBox(comboItems);
        // The saved index is applied before the combo gets its listener, so restoring it does not
        // start a query of its own.
        eventCombo.setSelectedIndex(m_qparent.getPreferences().getInt(moniker+".audit.event",0));
        
        filterLabel = new JLabel(m_props.getProperty("QueryWhereClause.txt"));  
        filterField = new JTextField(100);
        filterField.addActionListener(this);
        filterField.setText(m_qparent.getPreferences().get(moniker+".audit.userwhere",""));       
        
        responseTable = new QueryTable(m_qparent,"audit");
        responseTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        scrollPane    = new JScrollPane(responseTable);
        scrollPane.addMouseListener(responseTable.getMouseAdapter());
        // Listeners are added only after both combos hold their items and selections, so building
        // them does not run populate.
        eventCombo.addActionListener(this);
        auditTableCombo.addActionListener(this);        
        GridBagConstraints c = new GridBagConstraints();   
        int row=0;
        int heavy=5;
        
        // Two columns: labels with weight 1 and controls with weight 5, so the controls take most
        // of the width; the scroll pane below spans both columns and its weighty of 10 gives it
        // most of the height.
        setLayout(new GridBagLayout()); 
        c.weightx   = 1.0;    
        c.gridx     = 0;
        c.gridy     = row; 
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor    = GridBagConstraints.WEST;
        c.weighty   = 1.0;
        c.fill 		= GridBagConstraints.HORIZONTAL;
        c.insets    = new Insets(0,10,0,0);
        add(auditTableLabel, c);
        
        c.weightx   = heavy;
        c.gridx     = 1;
        c.gridy     = row; 
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor    = GridBagConstraints.WEST;
        c.weighty   = 1.0;
        c.fill 		= GridBagConstraints.HORIZONTAL;
        c.insets    = new Insets(0,5,0,10);
        add(auditTableCombo, c);
        row++;

        c.weightx   = 1.0;    
        c.gridx     = 0;
        c.gridy     = row; 
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor    = GridBagConstraints.WEST;
        c.weighty   = 1.0;
        c.fill 		= GridBagConstraints.HORIZONTAL;
        c.insets    = new Insets(0,10,0,0);
        add(linkLabel, c);
        
        c.weightx   = heavy;
        c.gridx     = 1;
        c.gridy     = row; 
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor    = GridBagConstraints.WEST;
        c.weighty   = 1.0;
        c.fill 		= GridBagConstraints.HORIZONTAL;
        c.insets    = new Insets(0,5,0,10);
        add(eventCombo, c);
        row++;

        c.weightx   = 1.0;    
        c.gridx     = 0;
        c.gridy     = row; 
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor    = GridBagConstraints.WEST;
        c.weighty   = 1.0;
        c.fill 		= GridBagConstraints.HORIZONTAL;
        c.insets    = new Insets(0,10,0,0);
        add(filterLabel, c);        
        c.weightx   = heavy;
        c.gridx     = 1;
        c.gridy     = row; 
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor    = GridBagConstraints.WEST;
        c.weighty   = 1.0;
        c.fill 		= GridBagConstraints.HORIZONTAL;
        c.insets    = new Insets(0,5,0,10);
        add(filterField, c);
        row++;

        c.weightx   = 1.0;
        c.gridx     = 0;
        c.gridy     = row;
        c.gridwidth = 2;
        c.gridheight= 1;
        c.anchor    = GridBagConstraints.WEST;
        c.weighty   = 10;
        c.fill      = GridBagConstraints.BOTH;
        c.insets    = new Insets(0,0,0,0);
        add(scrollPane, c);
                
        // Runs after every component is added, since addKeyListeners only walks children present
        // at call time.
        addKeyListeners(this, new cKeyHandler());
        EmailServerClientUtils.setLookAndFeel(this);
    }
    
    private void populate()
    {
        // With the frame showing, ProgressDialog.exec is given the method name "populateImmediate"
        // and the dialog as its one argument, so that public method's name and signature must stay
        // as they are; otherwise the query runs on the calling thread with a null dialog.
        if(m_qparent.getFrame().isVisible())
        {
            String tit=m_props.getProperty("QueryProgressTitle.txt");
            String msg=m_props.getProperty("QueryBroadcastProgress2.txt");
            ProgressDialog m_OpRequestUI = new ProgressDialog(m_qparent.getFrame(),msg);
            m_OpRequestUI.setTitle(tit);
            m_OpRequestUI.setDelayBeforeProgressCancelDialog(1000);
            Object[] plist= new Object[1];
            plist[0] = (Object) m_OpRequestUI;
            m_OpRequestUI.exec(this,"populateImmediate",plist);
        }
        else
        {
            populateImmediate(null);
        }
    }

    /**
     * Runs the query for the selected table and event and puts the result in the table; the dialog
     * is non-null only when populate saw a visible frame, which is the same case in which the
     * dialog is disposed here.
     */
    public void populateImmediate(ProgressDialog pdlg)
    {    	
        setBusy(true);
        AuditEntry a=(AuditEntry)auditTableCombo.getSelectedItem();
        BulkEmailDataProvider dataProvider=a.getProvider();
        String tableName=a.getTable();
        table=tableName;
        
        try
        {
            synchronized(this)
            {
                m_rs=null;
                // An existing connection is reused even if the selected table now names another
                // provider; refresh closes it first so that a new one is opened.
                if(this.m_connection==null) m_connection=BulkEmailUtils.getDataConnection(dataProvider);
            }
            String auditType=(String) eventCombo.getSelectedItem();
            
            String whereClause = formulateWhereClause(tableName,auditType,m_connection);

            // On failing validation the error is shown only with a visible frame, and the busy
            // state and menus are reset before the early return because the shared reset at the
            // end is skipped.
            if(!QueryUtils.validateSQLStatements(whereClause))
            {
                if(m_qparent.getFrame().isVisible())
                {
                    pdlg.dispose();
                    JOptionPane.showMessageDialog(
                        m_qparent.getFrame(),
                        m_props.getProperty("QuerySQLError.txt"), 
                        EmailServerClientUtils.errorString(),
                        JOptionPane.ERROR_MESSAGE);
                }
	            setBusy(false);
		        m_qparent.setMenuState();
                return;
            }

            // The statement is left open here; ReadWaiter closes it through the result set once
            // reading ends.
            m_rs=getDataRS(m_connection, tableName, whereClause);
            if(m_rs!=null)
            {
                model=responseTable.setResultSet(m_rs);
                // Takes copies of m_rs and model as it is built, so a later query does not change
                // which result set this thread closes.
                ReadWaiter r= new ReadWaiter();
                r.start();
            }
            else responseTable.setModel(null);
            // The filter text is saved only after a query that passes validation and throws
            // nothing.
            m_qparent.getPreferences().put(moniker+".audit.userwhere",filterField.getText());
        }
        catch(Exception e)
        {
            if(pdlg!=null) pdlg.dispose();
            if(m_qparent.getFrame().isVisible()) EmailServerClientUtils.postExceptionDialog(m_qparent.getFrame(),e);
        }
        
        setBusy(false);        
        m_qparent.setMenuState();
    }
    

    /**
     * Opens a statement on the connection and runs the query text as given.
     */
    public static ResultSet getDataRS(Connection c, String table, String query) throws Exception
    {    	
    	Statement s = c.createStatement();
		ResultSet rs = s.executeQuery(query);
        
        return rs;
    }

    
    /**
     * Builds the whole SELECT, not only its condition: status comes first, the broadcast column is
     * left out, and the other columns follow in table order. With columns status, broadcast, email
     * and moniker O'Neil, choosing failed gives "select status,email from T where
     * (broadcast='O''Neil') AND (BessEvent LIKE '%audit%') AND (status='failed')", with the user
     * filter added as a further AND group.
     */
    private String formulateWhereClause(String table, String auditType, Connection connection) throws Exception
    {
        // Columns are read through the panel's connection field.
        Vector columns = JDBCUtils.getTableColumns(m_connection, table, true);

        String vars=" status";
        for(int i=0; i<columns.size(); i++)
        {
        	if (columns.get(i).toString().equalsIgnoreCase("status")) continue;
        	else if(columns.get(i).toString().equalsIgnoreCase("broadcast")) continue;
        	else
        	{
        		// When the connection's class name contains "teradata", each column name is
        		// wrapped in double quotes.
        		if (connection.getClass().toString().indexOf("teradata") != -1)
        		{
        			vars+=",\""+columns.get(i).toString()+"\"";
        		}
        		else vars+=","+columns.get(i).toString();
        	}
        }
        
        String whereClause="select" + vars + " from ";
        whereClause+=table;
        whereClause+=" where ";
        whereClause+="(" + "broadcast='" + moniker.replace("'", "''") + "') AND (BessEvent LIKE '%audit%')";
        // A reference check: only the allEvents instance put first in the combo skips the status
        // condition.
        if(auditType!=allEvents) whereClause+=" AND (" + "status='" + auditType + "')";
        String userWhereClause=filterField.getText();
        if(userWhereClause!=null && userWhereClause.trim().length()>0)
        {
            whereClause+=" AND (" + userWhereClause + ")" ;
        }

        return(whereClause);
    }

    public void actionPerformed(ActionEvent e)
    {
        Object source=e.getSource();
        // The event index is saved on every action, whatever its source.
        m_qparent.getPreferences().putInt(moniker+".audit.event",eventCombo.getSelectedIndex());

        if(source==auditTableCombo)
        {
            populate();
        }
        else if(source==eventCombo)
        {
            populate();
        }
        else if(source==filterField)
        {
                populate();
        }
    }     
              

    protected class cKeyHandler extends KeyAdapter
    {
        public void keyPressed(KeyEvent e)
        {
            int eKeyCode = e.getKeyCode();

            switch(eKeyCode)
            {
                case KeyEvent.VK_ENTER:
                {
                }
            }
        }
    }


    /**
     * Adds the handler to every component under the container, going down through nested
     * containers as well.
     */
    protected void addKeyListeners(Container container, cKeyHandler keyHandler) 
    {
        Component aComps[] = container.getComponents();
        int nComps = aComps.length;

        for (int iComp=0; iComp<nComps; iComp++) 
        {
            aComps[iComp].addKeyListener(keyHandler);

            if (aComps[iComp] instanceof Container) 
            {
                addKeyListeners((Container)aComps[iComp], keyHandler);
            }
        }
    }
    
    public void printDlg(QueryWindow parent)
    {
    	// Builds the title from the event label and the upper-cased table of the last query.
    	String tit=EmailServerClientUtils.formatMessage("AuditQueryTitle.txt",(eventCombo.getSelectedItem().toString()),table.toUpperCase());
		responseTable.printDlg(parent,tit);
    }
    
    public void pageSetupDlg(QueryWindow parent)
    {
    	responseTable.pageSetupDlg(parent);
    }

    public void printPreviewDlg(QueryWindow parent)
    {
    	String tit=EmailServerClientUtils.formatMessage("AuditQueryTitle.txt",(eventCombo.getSelectedItem().toString()),table.toUpperCase());
		responseTable.printPreviewDlg(parent,tit);
    }

    public int print(Graphics g, PageFormat pageFormat, int pageIndex)
      throws PrinterException
	{
		return NO_SUCH_PAGE;
	}

    /**
     * Closes the result set and then the connection; any exception is dropped.
     */
    public void closeConnection()
    {
        try
        {
            if(m_rs!=null) m_rs.close();
            if(m_connection!=null) m_connection.close();
            m_connection=null;
            m_rs=null;
        }
        catch(Exception e){}
    }

    /**
     * Closing first makes populateImmediate open a new connection for the table now selected.
     */
    public void refresh()
    {
        closeConnection();
        populate();
    }
    
    public void saveAs(QueryWindow parent, boolean all)
    {
        responseTable.saveAs(parent,all);
    }

    /**
     * Waits until the table model has read all rows or been closed, then closes the result set and
     * its statement. The connection is also closed only if the panel still shows this thread's
     * result set, so a newer query's connection is kept open.
     */
    class ReadWaiter extends Thread
    {
        private ResultSet rs=m_rs;
        private JDBCViewerTableModel mdl=model;
        public void run()
        {
            // The lock on this thread object is needed for wait; the panel lock is taken only
            // while closing, so populateImmediate is not held up for the whole wait.
            synchronized(this)
            {
                try
                {
                    JDBCTableModel jmodel=mdl.getJDBCTableModel();
                    while(!jmodel.isClosed())
                    {
                        // Checks every second at most, since the model gives this thread no notice
                        // when reading ends.
                        if(!jmodel.getDoneWithRead()) wait(1000);
                        if(jmodel.getDoneWithRead())
                        {
                            synchronized(AuditPanel.this)
                            {
                                Statement st=rs.getStatement();
                                rs.close();
                                if(st!=null) st.close();
                                if(m_rs==rs)
                                {
                                    if(m_connection!=null) m_connection.close();
                                    m_connection=null;
                                    m_rs=null;
                                }
                            }
                            return;
                        }
                    }
                }
                catch(Exception e){}
            }
        }
    }

    public void selectAll(QueryWindow parent)
    {
    	responseTable.selectAll(parent);
    }
    
    public void copy(QueryWindow parent)
    {
    	responseTable.copy(parent);
    }
    
    public void export(QueryWindow parent, boolean all)
    {
    	responseTable.export(parent,all);
    }
    
    public JDBCViewerTableModel setResultSet(ResultSet rs)
    {
    	return responseTable.setResultSet(rs);
    }

    public JTable getTable()
    {
    	return responseTable;
    }
    
    public void setBusy(boolean busy)
    {
        StaticUtils.setBusy((Component)this,busy);
    }
}
