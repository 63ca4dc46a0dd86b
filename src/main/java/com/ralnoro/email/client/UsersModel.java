package com.ralnoro.email.client;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table model to contain information about clients connected to the manager <BR>
 * 
 * @see javax.swing.table.AbstractTableModel UsersModel is an extension of AbstractTableModel to manage the
 * data required to display a table of BulkEmailServerConnectionInfo objects
 * where each column contains an element from the contents.
 */

public class UsersModel extends AbstractTableModel
{
  private static final long serialVersionUID = 1L;
  private BulkEmailServer m_server = null;
  private Vector m_connections = new Vector();
  private static DateFormat instance = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
  private Properties m_props = EmailServerClientUtils.getProperties();    

   /**
    * Create table model instance with server information obtained from the Bulk E-Mail Server
    * 
    * @param emailServer
    *            Bulk E-Mail Server to query for client connections
    */
    public UsersModel (BulkEmailServer emailServer)
    {
       m_server = emailServer;
       InitThread it = new InitThread();
       it.start();
    }

   /**
    * Refresh the model with new data.
    * 
    * @param emailServer
    *            Bulk E-Mail Server to query for client connections
    */
   public void refresh ( BulkEmailServer emailServer )
   {
      // This method fires no table event, so callers must fire one afterwards, as InitThread does.
      m_server = emailServer;
      resetTableModel();
      if(m_connections != null)
        m_connections.clear();
      populateTableModel(emailServer);
   }
    
  public void resetTableModel ()
  {
    m_connections.clear();
  }

  public void populateTableModel (BulkEmailServer emailServer)
  {
       if (emailServer!= null)
       {
          try
          {
             // Replaces the list with the server's result. If the call throws, the list stays
             // cleared and the table shows no rows.
             m_connections = emailServer.getClientConnections();
          }        
          catch ( Exception e )
          {
             System.out.println(e);
          }
       }
  }
  
   /**
    * The order user, client host, connection time must match getColumnName and getValueAt.
    */
   public int getColumnCount()
   {
      // Return the user information columns
      return 3;
   }

   public int getRowCount()
   {
      return m_connections.size();
   }

   public String getColumnName (int col)
   {
   
      switch (col)
      {
         case 0 : 
           return m_props.getProperty("User.txt");

         case 1 : 
           return m_props.getProperty("ClientHost.txt");

         case 2 : 
           return m_props.getProperty("ConnectionTime.txt");
           
      }

      return "";
   }

   /**
    * Any failure, such as a row out of range or an unexpected element type, yields an empty string
    * instead of throwing.
    */
   public Object getValueAt ( int row, int col )
   {
      try
      {
         BulkEmailServerConnectionInfo info = (BulkEmailServerConnectionInfo) m_connections.get(row);
  
         switch ( col )
         {
            case 0 :
            return info.getClientUser();

           case 1 :
            return info.getClientHost();

           case 2 :
              // The connect time is passed to Timestamp, which treats it as milliseconds since the
              // epoch.
              long tvalue = info.getConnectTime();
              Timestamp ts = new Timestamp(tvalue);
              return instance.format(ts);

         }
        return "";
     }
     catch (Exception e) {}

     return "";
  }

  public boolean isCellEditable(int row, int col)
  {
     // default
     return false;
  }

  public void clear()
  {
    try
     {
            m_connections.clear();
     }
     catch (Exception e) {}
  }
  
  private class InitThread extends Thread
  {
   public void run ()
   {
      try
      {
         refresh(m_server);
         fireTableDataChanged();
         
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
  }
}
