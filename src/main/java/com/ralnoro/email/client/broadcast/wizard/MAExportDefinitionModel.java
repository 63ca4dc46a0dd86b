/*
 * Holds a business context's export definitions as a read-only three-column table of object, owner
 * and formatted modification time. A refresh stores the server, clears the rows, asks the server
 * for the context's exports and fires a data-changed event. Rows are reported only after a server
 * has been set, so a model built with the no-argument constructor is empty until its first
 * refresh.
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ma.MAExport;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class MAExportDefinitionModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;
	private BulkEmailServer m_server;
    /**
     * Replaced as a whole on each reset and reload rather than edited in place.
     */
    private Vector m_exps = new Vector();
    // export definitions are only retrieved in mode 1
    private int m_mode = 1;
    private String m_bcName = "";
    private Properties m_props = EmailServerClientUtils.getProperties();
        
    /**
     * Set by starting the JVM with -Dsem.debug=true; enables the timing line printed after each
     * load.
     */
    private static boolean m_debug = Boolean.getBoolean( "sem.debug" );
    
	/**
	 * Locale-dependent medium date and time format used for column 2.
	 */
	private SimpleDateFormat instance = (SimpleDateFormat)DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault() );

    /**
     * Leaves m_server null, so getRowCount returns 0 until a refresh supplies a server.
     */
    public MAExportDefinitionModel()
    {
    }


    public MAExportDefinitionModel(BulkEmailServer emailServer, String bcName ) throws Exception
    {
        m_server = emailServer;
        m_bcName = bcName;
        refresh( m_server, m_bcName );
    }

    public MAExportDefinitionModel(BulkEmailServer emailServer, String bcName, int mode ) throws Exception
    {
        m_server = emailServer;
        m_bcName = bcName;
        m_mode = mode;

        refresh( emailServer, bcName );
    }

    public void refresh( BulkEmailServer emailServer, String bcName, int mode ) throws Exception
    {
        m_mode = mode;
        m_server = emailServer;
        m_bcName = bcName;
        resetTableModel();
        populateTableModel( emailServer, bcName );

    }

    /**
     * Keeps the current mode; populateTableModel records the context name.
     */
    public void refresh( BulkEmailServer emailServer, String bcName ) throws Exception
    {
        m_server = emailServer;
        resetTableModel();
        populateTableModel( emailServer, bcName );
    }

    public void resetTableModel()
    {
        m_exps = new Vector();
    }
    
    public void populateTableModel( BulkEmailServer emailServer, String bcName ) throws Exception
    {
        long stime = System.currentTimeMillis();
        m_bcName = bcName;
        resetTableModel();
        
        // The context named "Master Business Context" is sent to the server as null, while
        // m_bcName keeps the displayed name.
        if( bcName.equalsIgnoreCase("Master Business Context") )
            bcName = null;
        
        // In any other mode, or with a null server, the list stays empty after the reset above,
        // and listeners are still notified.
        if( emailServer != null && m_mode == 1 )
        {
            try
            {
                m_exps = emailServer.getMAExportDefinitions(bcName);
            }
            catch( Exception e )
            {
                throw e;
            }
        }
  
        fireTableDataChanged();
        
        long etime = System.currentTimeMillis();
        if( m_debug )
            System.out.println("NOTE: getMAExportDefinitions() took " + ( etime - stime ) + " milliseconds.");

    }

    public int getColumnCount()
    {
        return 3;
    }

    public int getRowCount()
    {
        // Guards the state before the first refresh, when m_exps is empty anyway.
        if( m_server == null )
            return 0;
            
        return m_exps.size();
    }

    public String getColumnName( int col )
    {
        switch( col )
        {
            case 0:
                return m_props.getProperty("Name.txt");
            case 1:
                return m_props.getProperty("MAOwner.txt");
            case 2:
                return m_props.getProperty("MALastModified.txt");
            default:
                return "";
        }
    }

    /**
     * Any exception, such as a bad row index, makes the cell an empty string.
     */
    public Object getValueAt( int row, int col )
    {
        try
        {
            MAExport maexp = (MAExport)m_exps.get( row );
            switch( col )
            {
                case 0:
                    // Returns the MAExport itself, so the panel can read the selected export back
                    // from column 0.
                    return maexp;
                case 1:
                    return maexp.getOwner();
                case 2:
                    // The modification value is passed to the Date constructor, so it is read as
                    // milliseconds since the epoch.
                    Date date = new Date(maexp.getModified());
                    return instance.format(date);
                default:
                    return "";
            }
        }
        catch (Exception e )
        {
        }

        return "";
    }

    /**
     * Returns the whole MAExport for a row; rows past the end give null, and a negative row fails
     * inside get and also gives null.
     */
    public Object getValueAt( int row )
    {
        try
        {
            // out-of-range rows yield null
            if( m_exps.size() <= row )
                return null;
            
            return m_exps.get( row );
        }
        catch (Exception e )
        {
        }

        return null;
    }

    

    public boolean isCellEditable(int row, int col)
    {
        return false;
    }

    public void clear()
    {
        resetTableModel();
    }

    Object lockObject = new Object();
    boolean m_locked = false;



}
