package com.ralnoro.email.server.standalone;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.InternalDistributionList;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BroadcastFactory;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.InternalGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The file broadcast store. The broadcast root folder (BulkEmailUtils.getBroadcastDir) is the root
 * group; each sub folder is a group (FileBroadcastGroupImpl, with its group.properties) and each
 * broadcast is a file &lt;moniker&gt;.xml in the folder of its group:
 *
 * <pre>
 * &lt;broadcast moniker="Broadcast_x1" type="4" class="...DynamicFileBroadcastImpl"&gt;
 *   &lt;provider name="" driver="" uri="" user="" password="(encoded)"&gt;&lt;property name="" value=""/&gt;&lt;/provider&gt;
 *   &lt;value name="Subject" type="string"&gt;...&lt;/value&gt;
 *   &lt;value name="Cc" type="vector"&gt;&lt;item&gt;...&lt;/item&gt;&lt;/value&gt;
 *   &lt;property name="..." value="..."/&gt;
 *   &lt;parm name="..." value="..."/&gt; &lt;adminparm name="..." value="..."/&gt;  (ASP broadcasts)
 * &lt;/broadcast&gt;
 * </pre>
 *
 * The values are every property of the broadcast class that has a public getter and setter of type
 * String, int, long, double, boolean or Vector (of Strings). The root group is passed as null.
 * Distribution lists are kept in distributionlists.dat in the config folder.
 */
public class FileBroadcastFactory implements BroadcastFactory {

  /** moniker -> folder of its file, checked before use */
  private Hashtable m_paths = new Hashtable();

  private static final Object m_dlist_lock = new Object();

  protected Properties m_props = null;

  public FileBroadcastFactory() {
    m_props = BulkEmailUtils.getProperties();
    File root = getRoot();
    if (!root.exists())
      root.mkdirs();
  }

  protected File getRoot() {
    return BulkEmailUtils.getBroadcastDir();
  }

  /**
   * The entries of a group folder, sorted by name; null when the folder cannot be listed.
   */
  public File[] getEmailBroadcastDirList(File dir) {
    File[] files = dir.listFiles();
    if (files != null)
      Arrays.sort(files);
    return files;
  }

  // ---------------------------------------------------------------- broadcasts

  public BulkEmailBroadcast lookupBroadcast(BulkEmailServerUserContext ctx, String moniker)
      throws RemoteException {
    String path = getBroadcastPath(ctx, moniker);
    if (path == null)
      throw new RemoteException(m_props.getProperty("NoBroadcast.txt"));
    return lookupBroadcast(ctx, moniker, path);
  }

  /**
   * Reads &lt;moniker&gt;.xml from the given group folder (absolute path).
   */
  public BulkEmailBroadcast lookupBroadcast(BulkEmailServerUserContext ctx, String moniker,
      String groupPath) throws RemoteException {
    checkMoniker(moniker);
    File dir = new File(groupPath);
    File f = new File(dir, moniker + ".xml");
    if (!f.exists() || !isInsideRoot(f))
      throw new RemoteException(m_props.getProperty("NoBroadcast.txt"));
    FileBroadcastImpl b = readBroadcast(f);
    b.setPath(f.getAbsolutePath());
    b.setGroup(groupFor(dir));
    m_paths.put(moniker, dir.getAbsolutePath());
    return b;
  }

  public void registerBroadcast(BulkEmailServerUserContext ctx, BulkEmailBroadcastGroup group,
      BulkEmailBroadcast b) throws RemoteException {
    checkMoniker(b.getMoniker());
    FileBroadcastGroup g = fileGroup(group);
    g.checkForExistance(b);
    File dir = new File(g.getPath());
    long now = System.currentTimeMillis();
    if (b.getCreationTime() == 0)
      b.setCreationTime(now);
    b.setModifiedTime(now);
    File f = new File(dir, b.getMoniker() + ".xml");
    if (b instanceof FileBroadcast) {
      FileBroadcast fb = (FileBroadcast) b;
      if (ctx != null) {
        fb.setCreatedUser(ctx.getUserId());
        fb.setLastModifiedUser(ctx.getUserId());
      }
      fb.setPath(f.getAbsolutePath());
    }
    writeBroadcast(f, b);
    if (b instanceof FileBroadcastImpl)
      ((FileBroadcastImpl) b).setGroup(group);
    m_paths.put(b.getMoniker(), dir.getAbsolutePath());
  }

  /**
   * Writes the broadcast to its file: the path the broadcast carries (a move sets a new one), else
   * where the store holds it.
   */
  public void updateBroadcast(BulkEmailServerUserContext ctx, BulkEmailBroadcast b)
      throws RemoteException {
    checkMoniker(b.getMoniker());
    File f = null;
    if (b instanceof FileBroadcast && ((FileBroadcast) b).getPath() != null) {
      File p = new File(((FileBroadcast) b).getPath());
      if (p.getName().equals(b.getMoniker() + ".xml") && isInsideRoot(p))
        f = p;
    }
    if (f == null) {
      String dir = getBroadcastPath(ctx, b.getMoniker());
      if (dir == null)
        throw new RemoteException(m_props.getProperty("NoBroadcast.txt"));
      f = new File(dir, b.getMoniker() + ".xml");
    }
    if (ctx != null && b instanceof FileBroadcast)
      ((FileBroadcast) b).setLastModifiedUser(ctx.getUserId());
    writeBroadcast(f, b);
    m_paths.put(b.getMoniker(), f.getAbsoluteFile().getParent());
  }

  public void removeBroadcast(BulkEmailServerUserContext ctx, BulkEmailBroadcast b)
      throws RemoteException {
    String dir = getBroadcastPath(ctx, b.getMoniker());
    if (dir == null)
      throw new RemoteException(m_props.getProperty("NoBroadcast.txt"));
    File f = new File(dir, b.getMoniker() + ".xml");
    m_paths.remove(b.getMoniker());
    if (!f.delete())
      throw new RemoteException(BulkEmailUtils.formatMessage("DeletingFile.txt", f.getAbsolutePath()));
  }

  public boolean broadcastExists(BulkEmailServerUserContext ctx, String moniker)
      throws RemoteException {
    return getBroadcastPath(ctx, moniker) != null;
  }

  /**
   * The absolute path of the folder holding the broadcast's file, or null when there is none.
   */
  public String getBroadcastPath(BulkEmailServerUserContext ctx, String moniker)
      throws RemoteException {
    if (moniker == null || !isSafeMoniker(moniker))
      return null;
    String cached = (String) m_paths.get(moniker);
    if (cached != null && new File(cached, moniker + ".xml").exists())
      return cached;
    m_paths.remove(moniker);
    File dir = findBroadcastDir(getRoot(), moniker + ".xml");
    if (dir == null)
      return null;
    m_paths.put(moniker, dir.getAbsolutePath());
    return dir.getAbsolutePath();
  }

  private File findBroadcastDir(File dir, String fileName) {
    if (new File(dir, fileName).isFile())
      return dir;
    File[] files = getEmailBroadcastDirList(dir);
    if (files == null)
      return null;
    for (int i = 0; i < files.length; i++) {
      if (files[i].isDirectory()) {
        File found = findBroadcastDir(files[i], fileName);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  public BulkEmailBroadcast getBulkEmailBroadcast(BulkEmailServerUserContext ctx, String moniker)
      throws RemoteException {
    return lookupBroadcast(ctx, moniker);
  }

  /**
   * A new broadcast of the given type (4 dynamic, 5 static, 6 SMS, 8 ASP, 9 multi-channel); it is
   * stored only by registerBroadcast.
   */
  public BulkEmailBroadcast newBulkEmailBroadcast(BulkEmailServerUserContext ctx, int type)
      throws RemoteException {
    FileBroadcastImpl b = newInstance(type);
    if (ctx != null) {
      b.setCreatedUser(ctx.getUserId());
      b.setLastModifiedUser(ctx.getUserId());
    }
    return b;
  }

  private FileBroadcastImpl newInstance(int type) {
    switch (type) {
    case 5:
      return new StaticFileBroadcastImpl();
    case 6:
      return new SMSFileBroadcastImpl();
    case 8:
      return new AspFileBroadcastImpl();
    case 9:
      return new MultiChannelFileImpl();
    default:
      return new DynamicFileBroadcastImpl();
    }
  }

  /**
   * Every stored broadcast modified at or after fromPeriod (all of them for a negative value), in
   * the groups the user may read.
   */
  public Vector getEmailBroadcastObjects(BulkEmailServerUserContext ctx, long fromPeriod)
      throws RemoteException {
    Vector v = new Vector();
    collectBroadcasts(ctx, getRoot(), fromPeriod, v);
    return v;
  }

  private void collectBroadcasts(BulkEmailServerUserContext ctx, File dir, long fromPeriod,
      Vector v) throws RemoteException {
    File[] files = getEmailBroadcastDirList(dir);
    if (files == null)
      return;
    for (int i = 0; i < files.length; i++) {
      if (files[i].isDirectory()) {
        if (ctx != null && !new FileBroadcastGroupImpl(files[i], this, null, null).canRead(ctx))
          continue;
        collectBroadcasts(ctx, files[i], fromPeriod, v);
      } else if (files[i].getName().endsWith(".xml")) {
        String moniker = files[i].getName().substring(0, files[i].getName().length() - 4);
        try {
          BulkEmailBroadcast b = lookupBroadcast(ctx, moniker, dir.getAbsolutePath());
          if (fromPeriod < 0 || b.getModifiedTime() >= fromPeriod)
            v.add(b);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  public BulkEmailBroadcast moveBroadcast(BulkEmailServerUserContext ctx,
      BulkEmailBroadcastGroup group, BulkEmailBroadcast b) throws RemoteException {
    BulkEmailBroadcast moved = fileGroup(group).moveBroadcast(b);
    m_paths.remove(b.getMoniker());
    if (group == null && moved instanceof FileBroadcastImpl)
      ((FileBroadcastImpl) moved).setGroup(null);
    return moved;
  }

  /**
   * Moves the group src with its members into dst (null: the root group).
   */
  public void moveGroup(BulkEmailServerUserContext ctx, BulkEmailBroadcastGroup src,
      BulkEmailBroadcastGroup dst) throws RemoteException {
    fileGroup(dst).moveGroup(src, ctx);
    m_paths.clear();
  }

  public void lockBroadcast(BulkEmailServerUserContext ctx, BulkEmailBroadcast b, String user)
      throws RemoteException {
    BulkEmailBroadcast stored = lookupBroadcast(ctx, b.getMoniker());
    stored.setLockedUser(user);
    writeBroadcast(new File(((FileBroadcast) stored).getPath()), stored);
    b.setLockedUser(user);
  }

  // ---------------------------------------------------------------- groups

  /**
   * The sub groups of group (null: the root group) that the user may read.
   */
  public Vector getSubGroups(BulkEmailServerUserContext ctx, BulkEmailBroadcastGroup group)
      throws RemoteException {
    Vector groups = fileGroup(group).getSubGroups();
    return readable(ctx, groups);
  }

  public BulkEmailBroadcastGroup createSubGroup(BulkEmailServerUserContext ctx,
      BulkEmailBroadcastGroup parent, String name) throws RemoteException {
    return fileGroup(parent).newSubGroup(name, ctx);
  }

  /**
   * The groups the user may read and the broadcasts of the root folder.
   */
  public Vector getRootMembers(BulkEmailServerUserContext ctx) throws RemoteException {
    Vector members = new Vector();
    File root = getRoot();
    File[] files = getEmailBroadcastDirList(root);
    if (files == null)
      return members;
    for (int i = 0; i < files.length; i++) {
      if (files[i].isDirectory()) {
        FileBroadcastGroupImpl g = new FileBroadcastGroupImpl(files[i], this, null, null);
        if (ctx == null || g.canRead(ctx))
          members.add(g);
      } else if (files[i].getName().endsWith(".xml")) {
        String moniker = files[i].getName().substring(0, files[i].getName().length() - 4);
        try {
          members.add(lookupBroadcast(ctx, moniker, root.getAbsolutePath()));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return members;
  }

  /**
   * The group at a path such as "\A\B"; "\" is the root group.
   */
  public BulkEmailBroadcastGroup lookupGroup(BulkEmailServerUserContext ctx, String groupPath)
      throws RemoteException {
    File root = getRoot();
    File dir = root;
    if (groupPath != null) {
      String rel = groupPath.replace('\\', File.separatorChar).replace('/', File.separatorChar);
      while (rel.startsWith(File.separator))
        rel = rel.substring(1);
      if (rel.length() > 0)
        dir = new File(root, rel);
    }
    if (!dir.isDirectory() || !isInsideRoot(dir))
      throw new RemoteException(m_props.getProperty("DirectoryNoExist.txt"));
    return groupFor(dir);
  }

  public BulkEmailBroadcastGroup setGroupProperties(BulkEmailServerUserContext ctx,
      BulkEmailBroadcastGroup group, Properties props) throws RemoteException {
    return fileGroup(group).setGroupProperties(props);
  }

  /**
   * The group object of a folder; the root folder too gets one.
   */
  private BulkEmailBroadcastGroup groupFor(File dir) throws RemoteException {
    return new FileBroadcastGroupImpl(dir, this, null, null);
  }

  private FileBroadcastGroup fileGroup(BulkEmailBroadcastGroup group) throws RemoteException {
    if (group == null)
      return new FileBroadcastGroupImpl(getRoot(), this, null, null);
    return (FileBroadcastGroup) group;
  }

  private Vector readable(BulkEmailServerUserContext ctx, Vector groups) throws RemoteException {
    if (ctx == null)
      return groups;
    Vector v = new Vector();
    for (int i = 0; i < groups.size(); i++) {
      InternalGroup g = (InternalGroup) groups.get(i);
      if (g.canRead(ctx))
        v.add(g);
    }
    return v;
  }

  // ---------------------------------------------------------------- distribution lists

  protected File getDistributionListFile() {
    return new File(BulkEmailUtils.joinPath(BulkEmailUtils.getConfigDir().getAbsolutePath(),
        "distributionlists.dat"));
  }

  /**
   * The distribution lists the user may read.
   */
  public Vector getDistributionLists(BulkEmailServerUserContext ctx) throws RemoteException {
    Vector all = readDistributionLists();
    if (ctx == null)
      return all;
    Vector v = new Vector();
    for (int i = 0; i < all.size(); i++) {
      Object o = all.get(i);
      if (!(o instanceof InternalDistributionList) || ((InternalDistributionList) o).canRead(ctx))
        v.add(o);
    }
    return v;
  }

  /**
   * Stores the user's lists; lists the user could not read are kept as they were.
   */
  public void setDistributionLists(BulkEmailServerUserContext ctx, Vector lists)
      throws RemoteException {
    synchronized (m_dlist_lock) {
      Vector v = new Vector();
      if (lists != null)
        v.addAll(lists);
      if (ctx != null) {
        Vector all = readDistributionLists();
        for (int i = 0; i < all.size(); i++) {
          Object o = all.get(i);
          if (o instanceof InternalDistributionList && !((InternalDistributionList) o).canRead(ctx))
            v.add(o);
        }
      }
      try {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getDistributionListFile()));
        try {
          out.writeObject(v);
        } finally {
          out.close();
        }
      } catch (IOException e) {
        throw new RemoteException(e.getMessage(), e);
      }
    }
  }

  private Vector readDistributionLists() throws RemoteException {
    synchronized (m_dlist_lock) {
      File f = getDistributionListFile();
      if (!f.exists())
        return new Vector();
      try {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
        try {
          return (Vector) in.readObject();
        } finally {
          in.close();
        }
      } catch (Exception e) {
        throw new RemoteException(e.getMessage(), e);
      }
    }
  }

  // ---------------------------------------------------------------- files

  private static boolean isSafeMoniker(String moniker) {
    return moniker.length() > 0 && moniker.indexOf('/') == -1 && moniker.indexOf('\\') == -1
        && moniker.indexOf("..") == -1;
  }

  private void checkMoniker(String moniker) throws RemoteException {
    if (moniker == null || !isSafeMoniker(moniker))
      throw new RemoteException(m_props.getProperty("NoBroadcast.txt"));
  }

  private boolean isInsideRoot(File f) {
    try {
      String root = getRoot().getCanonicalPath();
      String path = f.getCanonicalPath();
      return path.equals(root) || path.startsWith(root + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * The values stored for a broadcast class: name -> getter, for each getter with a matching
   * setter of a stored type.
   */
  private static Hashtable getStoredValues(Class c) {
    Hashtable getters = new Hashtable();
    Method[] methods = c.getMethods();
    for (int i = 0; i < methods.length; i++) {
      Method m = methods[i];
      if (m.getParameterTypes().length != 0 || !isStoredType(m.getReturnType()))
        continue;
      String name;
      if (m.getName().startsWith("get"))
        name = m.getName().substring(3);
      else if (m.getName().startsWith("is"))
        name = m.getName().substring(2);
      else
        continue;
      // the file's place and the group are not values of the broadcast; the provider is stored whole
      if (name.length() == 0 || name.equals("Path") || name.equals("GroupPath") || name.equals("Moniker")
          || name.startsWith("Provider"))
        continue;
      if (getSetter(c, name, m.getReturnType()) != null)
        getters.put(name, m);
    }
    return getters;
  }

  private static Method getSetter(Class c, String name, Class type) {
    try {
      return c.getMethod("set" + name, new Class[] { type });
    } catch (NoSuchMethodException e) {
    }
    try {
      return c.getMethod("setIs" + name, new Class[] { type });
    } catch (NoSuchMethodException e) {
    }
    return null;
  }

  private static boolean isStoredType(Class t) {
    return t == String.class || t == Integer.TYPE || t == Long.TYPE || t == Double.TYPE
        || t == Boolean.TYPE || t == Vector.class;
  }

  private synchronized void writeBroadcast(File f, BulkEmailBroadcast b) throws RemoteException {
    try {
      PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
      out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      out.println("<broadcast moniker=\"" + esc(b.getMoniker()) + "\" type=\"" + b.getType()
          + "\" class=\"" + esc(b.getClass().getName()) + "\">");

      BulkEmailDataProvider p = b.getProvider();
      if (p != null) {
        String pw = p.getPassword();
        out.println("  <provider name=\"" + esc(p.getConnectionName()) + "\" driver=\"" + esc(p.getDriver())
            + "\" uri=\"" + esc(p.getURI()) + "\" user=\"" + esc(p.getUserID()) + "\" password=\""
            + esc(SecurityUtils.encodePassword(pw == null ? "" : pw)) + "\">");
        writePairs(out, "    ", "property", p.getProperties());
        out.println("  </provider>");
      }

      Hashtable getters = getStoredValues(b.getClass());
      Vector names = new Vector(getters.keySet());
      Collections.sort(names);
      for (int n = 0; n < names.size(); n++) {
        String name = (String) names.get(n);
        Method m = (Method) getters.get(name);
        Object value = m.invoke(b, new Object[0]);
        if (value == null)
          continue;
        if (value instanceof Vector) {
          Vector v = (Vector) value;
          out.print("  <value name=\"" + name + "\" type=\"vector\">");
          for (int i = 0; i < v.size(); i++)
            out.print("<item>" + esc(String.valueOf(v.get(i))) + "</item>");
          out.println("</value>");
        } else {
          out.println("  <value name=\"" + name + "\" type=\"" + m.getReturnType().getName() + "\">"
              + esc(value.toString()) + "</value>");
        }
      }

      writePairs(out, "  ", "property", b.getProperties());
      if (b instanceof AspFileBroadcastImpl) {
        writePairs(out, "  ", "parm", ((AspFileBroadcastImpl) b).getParms());
        writePairs(out, "  ", "adminparm", ((AspFileBroadcastImpl) b).getAdminParms());
      }
      out.println("</broadcast>");
      out.close();
      if (out.checkError())
        throw new IOException(f.getAbsolutePath());
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  private void writePairs(PrintWriter out, String indent, String tag, Properties props) {
    if (props == null)
      return;
    Enumeration keys = props.keys();
    while (keys.hasMoreElements()) {
      Object key = keys.nextElement();
      out.println(indent + "<" + tag + " name=\"" + esc(key.toString()) + "\" value=\""
          + esc(String.valueOf(props.get(key))) + "\"/>");
    }
  }

  private synchronized FileBroadcastImpl readBroadcast(File f) throws RemoteException {
    try {
      Document doc;
      FileInputStream in = new FileInputStream(f);
      try {
        doc = BulkEmailUtils.parseXML(in);
      } finally {
        in.close();
      }
      Element root = doc.getDocumentElement();
      String moniker = f.getName().substring(0, f.getName().length() - 4);
      int type = Integer.parseInt(root.getAttribute("type").trim());
      FileBroadcastImpl b = newInstance(type);
      b.m_moniker = moniker;
      b.setType(type);

      Hashtable getters = getStoredValues(b.getClass());
      NodeList nodes = root.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++) {
        Node n = nodes.item(i);
        if (n.getNodeType() != Node.ELEMENT_NODE)
          continue;
        Element e = (Element) n;
        String tag = e.getNodeName();
        if (tag.equals("provider")) {
          Properties pp = new Properties();
          readPairs(e, "property", pp);
          b.setProvider(new BulkEmailDataProviderImpl(e.getAttribute("name"), e.getAttribute("driver"),
              e.getAttribute("uri"), e.getAttribute("user"), e.getAttribute("password"), pp));
        } else if (tag.equals("value")) {
          String name = e.getAttribute("name");
          Method getter = (Method) getters.get(name);
          if (getter == null)
            continue;
          Class t = getter.getReturnType();
          Method setter = getSetter(b.getClass(), name, t);
          Object value;
          if (t == Vector.class) {
            Vector v = new Vector();
            NodeList items = e.getElementsByTagName("item");
            for (int j = 0; j < items.getLength(); j++)
              v.add(items.item(j).getTextContent());
            value = v;
          } else {
            String s = e.getTextContent();
            // a broadcast shipped in the home names its files there as "!BULK_HOME"
            if (t == String.class)
              value = s.replace("!BULK_HOME", BulkEmailUtils.getAppHome().getAbsolutePath());
            else if (t == Integer.TYPE)
              value = Integer.valueOf(s.trim());
            else if (t == Long.TYPE)
              value = Long.valueOf(s.trim());
            else if (t == Double.TYPE)
              value = Double.valueOf(s.trim());
            else
              value = Boolean.valueOf(s.trim());
          }
          setter.invoke(b, new Object[] { value });
        } else if (tag.equals("property")) {
          b.setProperty(e.getAttribute("name"), e.getAttribute("value"));
        } else if (tag.equals("parm") && b instanceof AspFileBroadcastImpl) {
          ((AspFileBroadcastImpl) b).addParm(e.getAttribute("name"), e.getAttribute("value"));
        } else if (tag.equals("adminparm") && b instanceof AspFileBroadcastImpl) {
          ((AspFileBroadcastImpl) b).addAdminParm(e.getAttribute("name"), e.getAttribute("value"));
        }
      }
      return b;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new RemoteException(f.getName() + ": " + e.getMessage(), e);
    }
  }

  private void readPairs(Element parent, String tag, Properties props) {
    NodeList nodes = parent.getElementsByTagName(tag);
    for (int i = 0; i < nodes.getLength(); i++) {
      Element e = (Element) nodes.item(i);
      props.setProperty(e.getAttribute("name"), e.getAttribute("value"));
    }
  }

  private static String esc(String s) {
    return (s == null) ? "" : BulkEmailUtils.escape(s);
  }
}
