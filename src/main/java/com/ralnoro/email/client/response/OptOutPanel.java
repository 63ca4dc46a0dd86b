/*
 * Shows the rows of the server's opt-out table in a QueryTable, filtered by an optional where
 * clause the user types. The constructor builds the layout and then calls populate. When the frame
 * is showing, populate runs populateImmediate through a ProgressDialog; otherwise it calls it
 * directly. populateImmediate builds "select * from <table> [where <filter>]", reuses or opens a
 * JDBC connection, swaps in the new result set under a lock on the panel, and gives the rows to
 * the table. It then starts a ReadWaiter, which closes the result set once the table has read
 * every row. The connection is closed as well, but only if no newer query has replaced that result
 * set. Printing, copying, export and selection are passed straight to responseTable.
 */
package com.ralnoro.email.client.response;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.viewer.JDBCViewerTableModel;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.workspace.JDBCTableModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/********************************************************************************
*
* Purpose:      This class does a query on the opt-out table and displays
*               the table in a QueryTable.
*
* Class:        OptOutPanel
*
* Extends:      JPanel
* Implements:   ActionListener
*               PrintableQueryPanel
*
*
*********************************************************************************/
public class OptOutPanel
    extends JPanel
    implements ActionListener, PrintableQueryPanel
{   
	private static final long serialVersionUID = 1L;
    
	private JLabel          filterLabel = null;
    private JTextField      filterField = null;
    
    private JScrollPane     scrollPane = null;
    private QueryTable      responseTable = null;

    /**
     * m_connection and m_rs are shared with ReadWaiter threads, and both sides change them only
     * while holding the panel's own lock.
     */
    private Connection      m_connection = null;
    private ResultSet       m_rs = null;
    private JDBCViewerTableModel model = null;
    private QueryWindow     m_qparent = null;
    private BulkEmailServer  server = null;

    private Properties           m_props = EmailServerClientUtils.getProperties();
    
    
    /**
     * Constructor
     */
    public OptOutPanel(QueryWindow parent, BulkEmailServer emailServer)
        throws Exception
    {
        m_qparent = parent;
        server = emailServer;
        initWindow();
        populate();
    } /* end constructor */


    private void initWindow()
        throws Exception
    {
        filterLabel = new JLabel(m_props.getProperty("QueryWhereClause.txt"));
        filterField = new JTextField(100);
        filterField.addActionListener(this);
        // Restores the filter saved under "optout.userwhere" by the last query that completed
        // without an exception.
        filterField.setText(m_qparent.getPreferences().get("optout.userwhere", ""));
         
        // add the response table
        responseTable = new QueryTable(m_qparent, "optout");
        responseTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Add the table to a scroll pane
        scrollPane = new JScrollPane(responseTable);
        // The table's mouse adapter is also attached to the scroll pane, so clicks in the empty
        // viewport below the rows reach it.
        scrollPane.addMouseListener(responseTable.getMouseAdapter());

        // initialize the top panel
        GridBagConstraints c = new GridBagConstraints();
        int row = 0;
        // Gives the filter field a horizontal weight of 5 against the label's 1, so extra width is
        // split one part to the label and five parts to the field.
        int heavy = 5;
        setLayout(new GridBagLayout());

        // Add the where clause label
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = c.WEST;
        c.weighty = 1.0;
        c.fill = c.HORIZONTAL;
        c.insets = new Insets(0,10,0,0);
        add(filterLabel, c);

        // Add the user's where clause text field
        c.weightx = heavy;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = c.WEST;
        c.weighty = 1.0;
        c.fill = c.HORIZONTAL;
        c.insets = new Insets(0,5,0,10);
        add(filterField, c);

        // Add the table scroll pane
        row++;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = c.WEST;
        // A vertical weight of 10 against 1 for the filter row gives almost all extra height to
        // the table.
        c.weighty = 10.0;
        c.fill = c.BOTH;
        c.insets = new Insets(0,0,0,0);
        add(scrollPane, c);

        // The handler's switch has no cases, so these listeners react to no key.
        addKeyListeners(this, new cKeyHandler());
        
        // Set the look and feel
        EmailServerClientUtils.setLookAndFeel(this);

    } /* initWindow() */


    /**
     * Populate query panel with data from the opt-out table but make the call
     * with a progress window.
     */
    private void
    populate()
        throws Exception
    {
        if (m_qparent.getFrame().isVisible())
        {
            String tit = m_props.getProperty("QueryProgressTitle.txt");
            String msg = m_props.getProperty("QueryBroadcastProgress2.txt");
            ProgressDialog m_OpRequestUI = new ProgressDialog(m_qparent.getFrame(), msg);
    		m_OpRequestUI.setTitle(tit);
            m_OpRequestUI.setDelayBeforeProgressCancelDialog(1000);
            Object[] plist = new Object[1];
            plist[0] = m_OpRequestUI;
            // The ProgressDialog calls the method by its name string, with the dialog as its
            // single argument, so renaming or changing the signature of populateImmediate breaks
            // this call.
            m_OpRequestUI.exec(this, "populateImmediate", plist);
        } else
        {
            // Passing null is handled here because the exception path checks pdlg for null, and
            // the validation path uses pdlg only while the frame is visible.
            populateImmediate(null);
        }
    } /* populate() */


    /**
     * Do query on the opt-out table and formulate a where clause to pass to the
     * Table viewer.
     */
    public void
    populateImmediate(ProgressDialog pdlg)
        throws Exception
    {
        setBusy(true);
        BulkEmailDataProvider dataProvider = null;
        String tableName = null;
        try
        {
        	dataProvider = server.getOptOutProvider();
            tableName = server.getOptOutTable();
            
            // The connection is kept between queries. It is null only at the start, after
            // closeConnection, or after a ReadWaiter has closed it.
            if (m_connection == null)
            {
	            m_connection = BulkEmailUtils.getDataConnection(dataProvider);
            }
            // With table T and the filter "a = 1" this gives "select * from T where a = 1". A
            // blank filter gives "select * from T".
            String whereClause = formulateWhereClause(tableName);
            
            // Validate SQL statement
            if (!QueryUtils.validateSQLStatements(whereClause))
            {
                // Unknown keyword in SQL string
                if (m_qparent.getFrame().isVisible())
                {
                    // Closes the progress dialog before the error box, so the error is not hidden
                    // behind it.
                    pdlg.dispose();
                    JOptionPane.showMessageDialog(m_qparent.getFrame(), m_props.getProperty("QuerySQLError.txt"),  EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
                }
                setBusy(false);
                m_qparent.setMenuState();
                return;
            }

            // This shares a lock with ReadWaiter, which may have closed and cleared the connection
            // since the check above, hence the second null check.
            synchronized (this)
            {
                if (m_connection == null)
                {
                    m_connection = BulkEmailUtils.getDataConnection(dataProvider);
                }
                // The previous result set and its statement are released before being replaced,
                // and any ReadWaiter still holding them will find that m_rs no longer matches.
                closeResultSet(m_rs);
                m_rs = null;
                m_rs = getDataRS(m_connection, tableName, whereClause);
            }
            if (m_rs != null)
            {
            	
          	    model = responseTable.setResultSet(m_rs);     
                 
                // The waiter keeps this exact result set, so it can later tell whether a newer
                // query has replaced it.
                ReadWaiter r = new ReadWaiter(m_rs, model);
                r.start();              
            } else
            {
                responseTable.setModel(null);
            }
            // Saved only on success, because any exception above skips this line.
            m_qparent.getPreferences().put("optout.userwhere", filterField.getText());       
        } catch(Exception e)
        {
            if (pdlg != null)
            	pdlg.dispose();
            // When the frame is hidden, failures are dropped without any message.
            if (m_qparent.getFrame().isVisible())
            {
               EmailServerClientUtils.postExceptionDialog(m_qparent.getFrame(), e);
            }
        }
        // Reached both on success and after a caught exception. The validation failure clears the
        // busy state itself before returning early.
        setBusy(false);
    } /* populateImmediate() */
    
    
    public static ResultSet getDataRS(Connection c, 
                                      String table, 
		                                  String query)
        throws Exception
    {
        // On success the statement stays open along with the result set, and closeResultSet closes
        // both later. On failure it is closed here before rethrowing.
        Statement s = c.createStatement();
        ResultSet rs = null;
        try
        {
            rs = s.executeQuery(query);
        } catch (Exception e)
        {
            s.close();
            throw e;
        }
        return rs;
    }

    private static void closeResultSet(ResultSet rs)
    {
        try
        {
            if (rs != null)
            {
                // The statement is fetched before the result set is closed, since a closed result
                // set may throw from getStatement. Any error during cleanup is ignored.
                Statement s = rs.getStatement();
                rs.close();
                if (s != null)
                    s.close();
            }
        } catch (Exception ignore) {}
    }

    /* add the select * from table clause and add it to the where clause */
	private String
	formulateWhereClause(String table) throws Exception
    {
		String whereClause = "select * from ";
		whereClause += table;
		
		String userWhereClause = filterField.getText();
		// A filter of only spaces counts as empty and adds no where clause.
		if (userWhereClause != null && userWhereClause.trim().length() > 0)
		{
			whereClause += " where ";
			whereClause += userWhereClause;
		}
		return whereClause;
	} /* formulateWhereClause() */

    // This is for catching the enter or carriage return in the where clause
    // text field so we can fire off the query
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            Object source = e.getSource();
            if (source == filterField)
            {
                // Pressing Enter in the filter field reruns the whole query with its current text.
                populate();
            }
        } catch (Exception ouch)
        {
            EmailServerClientUtils.postExceptionDialog(m_qparent.getFrame(), ouch);
        }
    } /* actionPerformed() */


    // Key handler that currently ignores all keys
    protected class cKeyHandler
        extends KeyAdapter
    {
        public void keyPressed(KeyEvent e)
        {
            int eKeyCode = e.getKeyCode();
            switch(eKeyCode)
            {
            }
        }
    }

    // Recursively add the key listener to every component
    protected void addKeyListeners(Container container, cKeyHandler keyHandler)
    {
        Component[] aComps = container.getComponents();
        int nComps = aComps.length;
        for (int iComp = 0; iComp < nComps; iComp++)
        {
            aComps[iComp].addKeyListener(keyHandler);
            if (aComps[iComp] instanceof Container)
                addKeyListeners((Container) aComps[iComp], keyHandler);
        }
    } /* addKeyListeners() */

    /**
     * Pass print request to the responsetable
     */
    public void
    printDlg(QueryWindow parent)
    {
    	String tit = "";
    	responseTable.printDlg(parent, tit);
    } /* printDlg() */

    /**
     * Pass page setup request to the responsetable
     */
     public void
     pageSetupDlg(QueryWindow parent)
     {
     	responseTable.pageSetupDlg(parent);
     } /* pageSetupDlg() */


     /**
      * Pass print preview request to the responsetable
      */
     public void
     printPreviewDlg(QueryWindow parent) 
     {
        String tit = "";
    	responseTable.printPreviewDlg(parent, tit);
     } /* printPreviewDlg() */

     /** Printable interface is here just to satisfy the compiler */
     public int
     print(Graphics g, PageFormat pageFormat, int pageIndex)
         throws PrinterException
     {
        // Returns NO_SUCH_PAGE for every page; real printing goes through printDlg to
        // responseTable.
        return Printable.NO_SUCH_PAGE;
     } /* print() */

    public void closeConnection()
    {
        try
        {
            closeResultSet(m_rs);
            if (m_connection != null)
                m_connection.close();        
            // If closing throws, these lines are skipped and both fields keep their old values.
            m_connection = null;
            m_rs = null;
        } catch (Exception ignore) {}
    } /* closeConnection() */


    /**
     * Close the current connection and run the query again.
     */
    public void refresh()
    {
        try
        {
            // Closing first forces populateImmediate to open a new connection, instead of reusing
            // the old one.
            closeConnection();
            populate();
        } catch (Exception e)
        {
            EmailServerClientUtils.postExceptionDialog(m_qparent.getFrame(), e);
        }
    } /* refresh() */


    /**
     * Pass save as request to the responsetable
     */
    public void
    saveAs(QueryWindow parent, boolean all)
    {
    	responseTable.saveAs(parent, all);
    } /* saveAs() */
    
    // Closes the result set, and the connection if no newer query uses it, once the table model has read all rows
    class ReadWaiter extends Thread {   
        private ResultSet rs = null;
        private JDBCViewerTableModel readModel = null;

        ReadWaiter(ResultSet rs, JDBCViewerTableModel readModel)
        {
            this.rs = rs;
            this.readModel = readModel;
        }

        public void run() 
        {
            // The thread locks itself because wait() needs its own monitor; no other code waits on
            // it.
            synchronized (this) 
            {
                try
                {
                    JDBCTableModel jmodel = readModel.getJDBCTableModel();
                    // Checks about once a second until the model reports all rows read or is
                    // closed. A closed model ends the loop without closing anything here.
                    while (!jmodel.isClosed()) 
                    {
                        if (!jmodel.getDoneWithRead()) 
                        	wait(1000);
                        if (jmodel.getDoneWithRead()) 
                        {
                            synchronized (OptOutPanel.this)
                            {
                                closeResultSet(rs);
                                // If a newer query has replaced m_rs, the connection is now in use
                                // by that query, so only the old result set is closed.
                                if (m_rs == rs)
                                {
                                    if (m_connection != null)
                                        m_connection.close();        
                                    m_connection = null;
                                    m_rs = null; 
                                }
                            }
                            break;
                        }
                    }              
                } catch (Exception respTableError)
                {
                    // has been shut down
                }
            }
        }
    }

    public void
    selectAll(QueryWindow parent)
    {
    	responseTable.selectAll(parent);
    }

    public void
    copy(QueryWindow parent)
    {
    	responseTable.copy(parent);
    }
    
    public void 
    export(QueryWindow parent, boolean all)
    {
    	responseTable.export(parent, all);
    }
    
    public JDBCViewerTableModel setResultSet(ResultSet rs) 
    {
    	return responseTable.setResultSet(rs);
    }
    
    public javax.swing.JTable getTable() 
    {
    	// Returns the live table component, not a copy of it.
    	return responseTable;
    }
    
    public void setBusy(boolean busy)
    {
        Cursor c = null;
        // A null cursor makes each component use its parent's cursor again, which ends the wait
        // cursor.
        if (busy) c = new Cursor(Cursor.WAIT_CURSOR);
        setCursor(c);
        responseTable.setBusy(busy);
        filterField.setCursor(c);
        filterLabel.setCursor(c);
    }

}  /* end class OptOutPanel */
