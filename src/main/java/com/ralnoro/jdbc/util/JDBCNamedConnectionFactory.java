package com.ralnoro.jdbc.util;

import com.ralnoro.jdbc.util.connections.manager.FileBasedConnectionManagerImpl;
import com.ralnoro.visuals.util.XMLUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.event.EventListenerList;

/**
 * JDBCNamedConnectionFactory creates and provides access to a
 * JDBCNamedConnectionManager for JDBCNamedConnections.
 * <br>
 * The factory can handle multiple managers.  A local file based
 * implementation is always installed.  getConnectionManager() and
 * setConnectionManager() work on a single current manager. You can access
 * other managers using getInstalledConnectionManagers().
 *
 */
public class JDBCNamedConnectionFactory
{
  private static JDBCNamedConnectionManager m_local_manager=null;
  private static JDBCNamedConnectionManager m_sys_manager=null;
  public static JDBCNamedConnectionManager m_manager=null;
  private static Vector m_installed_managers=null;

  /**
   * Add a new connection manager (a new connection manager is added to the front).
   * @param mgr  the JDBCNamedConnectionManager to be added.
   * @throws Exception - any errors
   */
  static public void addConnectionManager(JDBCNamedConnectionManager mgr) throws Exception
  {
    initConnectionManagerVector();
    // Newer managers go to index 0. When managers share a name and description, the later added
    // one is listed instead of the older.
    m_installed_managers.add(0,mgr);
    fireManagerInstalled(mgr);
  }

  /**
   * Remove a connection manager.
   * @param mgr  the JDBCNamedConnectionManager to be removed.
   * @throws Exception - any errors
   */
  static public void removeConnectionManager(JDBCNamedConnectionManager mgr) throws Exception
  {
    initConnectionManagerVector();
    // Only the first equal entry is removed. A manager added twice stays installed once.
    m_installed_managers.remove(mgr);
    m_installed_managers.trimToSize();
    fireManagerUninstalled(mgr);
  }

  /**
   * Returns a Vector of installed connection managers.
   * @return  the Vector.
   * @throws Exception - any errors
   */
  static public Vector getInstalledConnectionManagers() throws Exception
  {
    initConnectionManagerVector();
    Vector managerList = new Vector();

    // Managers are de-duplicated by name plus description, keeping the first in vector order. A
    // null name or description makes equals throw, and remote managers may throw RemoteException
    // here.
    for(int i =0; i < m_installed_managers.size();i++)
    {
      JDBCNamedConnectionManager tmgr = (JDBCNamedConnectionManager) m_installed_managers.get(i);
      boolean found = false;
      for(int j = 0; j < managerList.size() && !found;j++)
      {
        JDBCNamedConnectionManager mgr = (JDBCNamedConnectionManager) managerList.get(j);
        if ( (tmgr.getName().equals(mgr.getName()) ) &&
            (tmgr.getDescription().equals(mgr.getDescription()))
            )
             found=true;
      }
      if (!found)
        managerList.add( tmgr );
    }
    return managerList;
  }

  /**
   * Setup our default connection managers.  Default is a File based
   * connection manager.
   * @throws Exception
   */
  private static void initConnectionManagerVector() throws Exception
  {
    // The list is built once. Later calls change nothing, even if getConnectionManager has since
    // created a different local manager.
    if (m_installed_managers == null)
    {
      ResourceBundle b = JDBCUtils.getResourceBundle();
      FileBasedConnectionManagerImpl m = null;
      m_installed_managers = new Vector();

      // Default local manager
      if (m_local_manager == null)
      {
        m = new FileBasedConnectionManagerImpl(true);
        m_local_manager = m;
        m.setName( b.getString("MyConnections.txt") );
        m.setDescription( b.getString("MyConnectionsDesc.txt") );
        try
        {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          URL url = XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/Library.gif");
          JDBCUtils.copyStream(url.openStream(), out);
          m.setIcon(out.toByteArray());
        } catch(Exception e)
        {
          e.printStackTrace();
        }
      }

      // System manager, read from the file named by the sas.jdbc.SystemConnections property
      if (m_sys_manager ==null)
      {
        // Without this system property no system manager is created. Because the list is built
        // only once, a property set later is never read.
        String sysXML = System.getProperty("sas.jdbc.SystemConnections",null);
        if (sysXML!=null)
        {
          try
          {
            m = new FileBasedConnectionManagerImpl(true, new File(sysXML));
            m_sys_manager = m;
            m.setName( b.getString("SystemConnections.txt") );
            m.setDescription( b.getString("SystemConnectionsDesc.txt") );
            // A failure to load the icon is only printed; the system manager is still installed,
            // without an icon.
            try
            {
              ByteArrayOutputStream out = new ByteArrayOutputStream();
              URL url = XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/FolderGlobal.gif");
              JDBCUtils.copyStream(url.openStream(), out);
              out.close();
              m.setIcon(out.toByteArray());
            } catch(Exception e)
            {
              e.printStackTrace();
            }
            m_installed_managers.add(m_sys_manager);
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }
      }
      // The local manager always ends up last in the initial list. No install events are fired for
      // these defaults.
      m_installed_managers.add(m_local_manager);
    }
  }

  /**
   * Get the current JDBCNamedConnectionManager.  If none is set, a default one
   * is created and returned.
   * @return  the JDBCNamedConnectionManager.
   * @throws Exception - any errors
   */
  static public JDBCNamedConnectionManager getConnectionManager() throws Exception
  {
    // The explicitly set manager wins, then the local one. Returning the local one does not make
    // it current.
    if (m_manager != null)
      return m_manager;

    if (m_local_manager !=null)
      return m_local_manager;

    // If none is set, instantiate a file based connection manager
    m_manager = new FileBasedConnectionManagerImpl(true);
    m_local_manager = m_manager;
    return m_manager;
  }
  /**
   * Get the default local connection manager.
   * @return  the JDBCNamedConnectionManager.
   * @throws Exception - any errors
   */
  static public JDBCNamedConnectionManager getLocalConnectionManager() throws Exception
  {
    if (m_local_manager !=null)
      return m_local_manager;

    // If none is set, instantiate a file based connection manager
    m_local_manager = new FileBasedConnectionManagerImpl(true);
    return m_local_manager;
  }

  /**
   * Set the current JDBCNamedConnectionManager.
   * @param manager  the JDBCNamedConnectionManager.
   */
  static public void setConnectionManager(JDBCNamedConnectionManager manager)
  {
    // Setting null makes getConnectionManager fall back to the local manager.
    m_manager = manager;
  }
  private static EventListenerList listenerList = new EventListenerList();

  /**
   * Add a JDBCTableListener to get notified of changes to tables.
   *
   * @param   l the JDBCTableListener.
   */
  public static void addTableListener(JDBCTableListener l)
  {
    listenerList.add(JDBCTableListener.class, l);
    return;
  }

  /**
   * Remove a JDBCTableListener.
   *
   * @param   l the JDBCTableListener.
   */
  public static void removeTableListener(JDBCTableListener l)
  {
    listenerList.remove(JDBCTableListener.class, l);
    return;
  }

  /**
   * Fire a table created event.
   */
  public static void fireTableCreated(JDBCTableEvent evt)
  {
    // Each fire starts a new thread, so listeners run off the caller's thread, and the order
    // between separate events is not fixed.
    new TableCallbackThread(TableCallbackThread.TABLE_CREATED, evt);
  }
  /**
   * Fire a table deleted event.
   */
  public static void fireTableDeleted(JDBCTableEvent evt)
  {
    new TableCallbackThread(TableCallbackThread.TABLE_DELETED, evt);
  }
  /**
   * Fire a table changed event.
   */
  public static void  fireTableChanged(JDBCTableEvent evt)
  {
    new TableCallbackThread(TableCallbackThread.TABLE_CHANGED, evt);
  }
  /**
   * Fire a table renamed event.
   */
  public static void fireTableRenamed(JDBCTableEvent evt)
  {
    new TableCallbackThread(TableCallbackThread.TABLE_RENAMED, evt);
  }
  /**
   * Fire a table structure changed event.
   */
  public static void fireTableStructureChanged(JDBCTableEvent evt)
  {
    new TableCallbackThread(TableCallbackThread.TABLE_STRUCTURE_CHANED, evt);
  }
  /**
   * Fire a schema changed event.
   */
  public static void fireSchemaChanged(JDBCTableEvent evt)
  {
    new TableCallbackThread(TableCallbackThread.SCHEMA_CHANGED, evt);
  }

  private static EventListenerList mlistenerList = new EventListenerList();

  /**
   * Add a JDBCManagerListener to get notified of changes to JDBCNamedConnectionManagers.
   * @param   l the JDBCManagerListener.
   */
  public static void addManagerListener(JDBCManagerListener l)
  {
    mlistenerList.add(JDBCManagerListener.class, l);
    return;
  }
  /**
   * Remove a JDBCManagerListener.
   * @param   l the JDBCManagerListener.
   */
  public static void removeManagerListener(JDBCManagerListener l)
  {
    mlistenerList.remove(JDBCManagerListener.class, l);
    return;
  }
  /**
   * Fire a manager installed event.
   */
  public static void fireManagerInstalled(JDBCNamedConnectionManager m)
  {
    new ManagerCallbackThread(ManagerCallbackThread.MANAGER_INSTALLED, m);
  }
  /**
   * Fire a manager uninstalled event.
   */
  public static void fireManagerUninstalled(JDBCNamedConnectionManager m)
  {
    new ManagerCallbackThread(ManagerCallbackThread.MANAGER_UNINSTALLED, m);
  }

  /**
   * Fire a manager updated event.
   */
  public static void fireManagerUpdated(JDBCNamedConnectionManager m)
  {
    new ManagerCallbackThread(ManagerCallbackThread.MANAGER_UPDATED, m);
  }
  private static class ManagerCallbackThread extends Thread
  {
    /**
     * The constructor always overwrites this default before starting the thread.
     */
    int callback_id = MANAGER_UNINSTALLED;
    JDBCNamedConnectionManager m = null;

    public final static int MANAGER_INSTALLED = 0;
    public final static int MANAGER_UNINSTALLED = 1;
    public final static int MANAGER_UPDATED = 2;

    public ManagerCallbackThread(int id, JDBCNamedConnectionManager inManager)
    {
      callback_id=id;
      m = inManager;
      start();
    }
    public void run()
    {
      Object[] listeners = mlistenerList.getListenerList();
      // EventListenerList stores class and listener pairs, so the walk steps by 2 from the end and
      // the most recently added listener is called first. An exception from one listener is
      // printed and the rest still run.
      for (int i = listeners.length-2; i>=0; i-=2)
      {
        if (listeners[i]==JDBCManagerListener.class)
        {
          try
          {
            switch(callback_id)
            {
                case MANAGER_INSTALLED:
                ((JDBCManagerListener)listeners[i+1]).managerInstalled(m);
                  break;

                case MANAGER_UNINSTALLED:
                  ((JDBCManagerListener)listeners[i+1]).managerUninstalled(m);
                  break;

                case MANAGER_UPDATED:
                ((JDBCManagerListener)listeners[i+1]).managerUpdated(m);
                  break;
                default:
                  break;
            }
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    }
  }
  private static class TableCallbackThread extends Thread
  {
    int callback_id = TABLE_CHANGED;
    JDBCTableEvent m_event=null;

    public final static int SCHEMA_CHANGED=0;
    public final static int TABLE_CHANGED=1;
    public final static int TABLE_CREATED=2;
    public final static int TABLE_DELETED=3;
    public final static int TABLE_RENAMED=4;
    public final static int TABLE_STRUCTURE_CHANED=5;

    public TableCallbackThread(int id, JDBCTableEvent evt)
    {
      callback_id=id;
      m_event = evt;
      start();
    }
    public void run()
    {
      // This array is the list as of this moment; listeners added or removed during dispatch do
      // not affect this run.
      Object[] listeners = listenerList.getListenerList();
      for (int i = listeners.length-2; i>=0; i-=2)
      {
        if (listeners[i]==JDBCTableListener.class)
        {
          try
          {
            switch(callback_id)
            {
                case SCHEMA_CHANGED:
                  ((JDBCTableListener)listeners[i+1]).schemaChanged(m_event);
                  break;
                case TABLE_CHANGED:
                  ((JDBCTableListener)listeners[i+1]).tableChanged(m_event);
                  break;
                case TABLE_CREATED:
                  ((JDBCTableListener)listeners[i+1]).tableCreated(m_event);
                  break;
                case TABLE_DELETED:
                  ((JDBCTableListener)listeners[i+1]).tableDeleted(m_event);
                  break;
                case TABLE_RENAMED:
                  ((JDBCTableListener)listeners[i+1]).tableRenamed(m_event);
                  break;
                case TABLE_STRUCTURE_CHANED:
                  ((JDBCTableListener)listeners[i+1]).tableStructureChanged(m_event);
                  break;
              default:
                break;
            }
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    }
  }
}
