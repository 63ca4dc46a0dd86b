package com.ralnoro.jdbc.util.connections.manager;

import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.JDBCUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Named JDBC connections kept in an XML file (the server's config/connections.xml, or the user's
 * own connections file):
 *
 * <pre>
 * &lt;connections&gt;
 *   &lt;connection name="" driver="" provider="" uri="" userid="" password="(encoded)"/&gt;
 * &lt;/connections&gt;
 * </pre>
 *
 * Passwords are stored encoded, as JDBCUtils.encodePassword makes them.
 */
public class FileBasedConnectionManagerImpl extends UnicastRemoteObject implements JDBCNamedConnectionManager
{
  private static final long serialVersionUID = 1L;

  private boolean m_editable = false;
  private File m_file = null;
  private Vector m_connections = new Vector();
  private String m_name = "";
  private String m_description = "";
  private byte[] m_icon = null;

  /**
   * The user's own connections, in .jdbcconnections.xml in the user's home directory.
   */
  public FileBasedConnectionManagerImpl(boolean editable) throws RemoteException
  {
    this(editable, new File(System.getProperty("user.home"), ".jdbcconnections.xml"));
  }

  public FileBasedConnectionManagerImpl(boolean editable, File connectionsFile) throws RemoteException
  {
    super();
    m_editable = editable;
    m_file = connectionsFile;
    refresh();
  }

  public synchronized Vector getConnections() throws RemoteException
  {
    return m_connections;
  }

  public synchronized void setConnections(Vector connections) throws RemoteException
  {
    if (!m_editable)
      throw new RemoteException("The connections of " + m_file.getAbsolutePath() + " cannot be changed.");
    m_connections = (connections == null) ? new Vector() : connections;
    save();
  }

  public boolean connectionsEditable() throws RemoteException
  {
    return m_editable;
  }

  /**
   * A new connection, not stored until setConnections; the password is given in clear text.
   */
  public JDBCNamedConnection getNewConnection(String name, String driver, String uri, String userid,
                                              String password) throws RemoteException
  {
    return new JDBCNamedConnectionImpl(name, driver, uri, userid,
        JDBCUtils.encodePassword(password == null ? "" : password));
  }

  public String getDescription() throws RemoteException
  {
    return m_description;
  }

  public void setDescription(String description)
  {
    m_description = description;
  }

  public String getName() throws RemoteException
  {
    return m_name;
  }

  public void setName(String name)
  {
    m_name = name;
  }

  public byte[] getIcon() throws RemoteException
  {
    return m_icon;
  }

  public void setIcon(byte[] icon)
  {
    m_icon = icon;
  }

  /**
   * Reads the file again; a missing file means no connections.
   */
  public synchronized void refresh() throws RemoteException
  {
    Vector v = new Vector();
    if (m_file.exists())
    {
      try
      {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setExpandEntityReferences(false);
        Document doc;
        FileInputStream in = new FileInputStream(m_file);
        try
        {
          doc = dbf.newDocumentBuilder().parse(in);
        }
        finally
        {
          in.close();
        }
        NodeList nodes = doc.getDocumentElement().getElementsByTagName("connection");
        for (int i = 0; i < nodes.getLength(); i++)
        {
          Element e = (Element) nodes.item(i);
          v.add(new JDBCNamedConnectionImpl(e.getAttribute("name"), e.getAttribute("driver"),
              e.getAttribute("provider"), e.getAttribute("uri"), e.getAttribute("userid"),
              JDBCUtils.encodePassword(e.getAttribute("password"))));
        }
      }
      catch (Exception e)
      {
        throw new RemoteException(e.getMessage(), e);
      }
    }
    m_connections = v;
  }

  private void save() throws RemoteException
  {
    try
    {
      File dir = m_file.getAbsoluteFile().getParentFile();
      if (dir != null && !dir.exists())
        dir.mkdirs();
      PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(m_file), "UTF-8"));
      out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      out.println("<connections>");
      for (int i = 0; i < m_connections.size(); i++)
      {
        JDBCNamedConnection c = (JDBCNamedConnection) m_connections.get(i);
        out.println("  <connection name=\"" + escape(c.getName()) + "\" driver=\"" + escape(c.getDriver())
            + "\" provider=\"" + escape(c.getDriverProvider()) + "\" uri=\"" + escape(c.getURI())
            + "\" userid=\"" + escape(c.getUserid()) + "\" password=\""
            + escape(JDBCUtils.encodePassword(c.getPassword() == null ? "" : c.getPassword())) + "\"/>");
      }
      out.println("</connections>");
      out.close();
      if (out.checkError())
        throw new RemoteException("The connections could not be written to " + m_file.getAbsolutePath());
    }
    catch (Exception e)
    {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  private static String escape(String in)
  {
    if (in == null)
      return "";
    String out = in.replaceAll("&", "&amp;");
    out = out.replaceAll("\"", "&quot;");
    out = out.replaceAll("<", "&lt;");
    out = out.replaceAll(">", "&gt;");
    return out;
  }
}
