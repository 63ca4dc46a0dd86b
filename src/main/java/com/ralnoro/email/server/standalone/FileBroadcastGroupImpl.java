/*
 * Represents a group of email broadcasts as a directory on disk, exported as an RMI remote object.
 * Subdirectories are subgroups, .xml files are broadcasts loaded through the factory, and a
 * group.properties file holds the moniker, creation time, last-modified user, description and
 * access settings. The constructor loads or completes group.properties, setGroupProperties
 * rewrites it, and canRead and canWrite reload it before asking SecurityUtils. Group paths are
 * reported relative to the broadcast root with backslash separators. Moving a group rebuilds it as
 * a new subgroup here and then deletes the source tree.
 */
package com.ralnoro.email.server.standalone;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.FolderMemberCount;
import com.ralnoro.email.rmi.GroupProxyImpl;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.InternalGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class FileBroadcastGroupImpl extends UnicastRemoteObject implements
    FileBroadcastGroup {

  private static final long serialVersionUID = 1L;

  protected File groupDirectory = null;

  protected FileBroadcastFactory factory = null;

  protected BulkEmailBroadcastGroup parentGroup = null;

  protected Properties properties = null;

  protected String m_moniker = "";

  protected Properties groupProperties = new Properties();

  protected String created = "-1";

  /**
   * This leaves groupDirectory and factory null, and most methods dereference groupDirectory, so
   * setPath must run before they are used.
   */
  public FileBroadcastGroupImpl() throws RemoteException {
    properties = BulkEmailUtils.getProperties();
  }

  /**
   * Constructor that takes the group directory.
   */
  public FileBroadcastGroupImpl(File dir, FileBroadcastFactory factory,
      BulkEmailBroadcastGroup parent, BulkEmailServerUserContext userContext)
      throws RemoteException {
    properties = BulkEmailUtils.getProperties();
    this.groupDirectory = dir;
    this.factory = factory;
    this.parentGroup = parent;
    try {
      // When the file is absent the map stays empty, all three keys read as null, and the branch
      // below writes a new group.properties.
      File propertyFile = new File(BulkEmailUtils.joinPath(groupDirectory.getAbsolutePath(),
          "group.properties"));
      if (propertyFile.exists()) {
        FileInputStream fs = new FileInputStream(propertyFile);
        try {
          groupProperties.load(fs);
        } finally {
          fs.close();
        }
      }
      created = groupProperties.getProperty("CreationTime", null);
      m_moniker = groupProperties.getProperty("Moniker", null);
      String lastModifiedUser = groupProperties.getProperty("LastModifiedUser", null);

      // The file is rewritten only when a key is missing; with a null userContext LastModifiedUser
      // stays missing, so every later construction that also passes null, as getSubGroups does,
      // writes the file again.
      if ((m_moniker == null) || (created == null) || (lastModifiedUser == null)) {

        if (m_moniker == null) {
          // The unique number is written in base 36, so 1295 gives "Group_zz".
          m_moniker = "Group_" + Long.toString(BulkEmailUtils.getUniqueMoniker(), 36);
          synchronized (m_moniker) {
            // wait must be called while holding the monitor, hence the synchronized block; nothing
            // else synchronizes on this new string, so this pauses for about 5 ms.
            m_moniker.wait(5);
          }
          groupProperties.setProperty("Moniker", m_moniker);
        }

        if (created == null) {
          // With no stored value, the directory's last-modified time in milliseconds stands in as
          // the creation time.
          created = Long.toString(dir.lastModified());
          groupProperties.setProperty("CreationTime", created);
        }

        if (lastModifiedUser == null && userContext != null) {
          lastModifiedUser = userContext.getUserId();
          groupProperties.setProperty("LastModifiedUser", lastModifiedUser);
        }

        FileOutputStream fs = new FileOutputStream(propertyFile);
        try {
          groupProperties.store(fs, "Group Properties");
        } finally {
          fs.close();
        }
      }
    } catch (Exception e) {
      // Every failure is printed and swallowed, so the object is built anyway; if created stayed
      // null, getCreationTime later fails in Long.parseLong.
      e.printStackTrace();
    }

  }

  /**
   * Return the name of the group which is the same as the directory name.
   * 
   * @return The name of the group.
   */
  public String getName() throws RemoteException {
    return groupDirectory.getName();
  }

  /**
   * Return the group path where the root of the email broadcast directory is equal to "\". All sub group paths are
   * delimited using the "\" character.
   * 
   * @return The path of the group.
   * @throws RemoteException
   */
  public String getGroupPath() throws RemoteException {
    String rootPath = getAbsoluteRootPath();
    String groupPath = groupDirectory.getAbsolutePath();
    int startIndex = rootPath.length();
    int endIndex = groupPath.length();
    // With root /data/bc and group /data/bc/Sales/East, this yields "\Sales\East"; the root
    // directory itself yields an empty string, which getSubPath turns into "\".
    return getSubPath(groupPath, startIndex, endIndex);
  }

  /**
   * Return the group path where the root of the email broadcast directory is equal to "\". All sub group paths are
   * delimited using the "\" character.
   * 
   * @return The parent group's path of the group.
   * @throws RemoteException
   */
  public String getParentGroupPath() throws RemoteException {
    String rootPath = getAbsoluteRootPath();
    String groupPath = groupDirectory.getAbsolutePath();
    int startIndex = rootPath.length();
    // This cuts off the name and its separator; with root /r and group /r/Sales the end is 8 - 5 -
    // 1 = 2, giving "" and so "\", and Math.max keeps the end from falling below the start when
    // the group is the root itself.
    int endIndex = Math.max(startIndex, groupPath.length() - getName().length() - 1);
    return getSubPath(groupPath, startIndex, endIndex);
  }

  private String getSubPath(String groupPath, int startIndex, int endIndex) {
    String parentGroupPath = groupPath.substring(startIndex, endIndex);
    if (parentGroupPath != null) {
      parentGroupPath = parentGroupPath.replace(File.separatorChar, '\\');
    }
    // An empty or blank result stands for the broadcast root.
    if (parentGroupPath.trim().length() == 0) {
      parentGroupPath = "\\";
    }
    return parentGroupPath;
  }

  protected String getAbsoluteRootPath() {
    return BulkEmailUtils.getBroadcastDir().getAbsolutePath();
  }

  /**
   * Returns the last modified time of this Broadcast group.
   */
  public long getLastModified() throws RemoteException {
    return groupDirectory.lastModified();
  }

  /**
   * Returns a vector of BulkEmailBroadcastGroups that are sub directories of this group directory.
   * 
   * @return Vector
   * @throws RemoteException
   */
  public Vector getSubGroups() throws RemoteException {
    Vector groups = new Vector();
    // The factory decides which entries count; a null listing yields an empty vector instead of an
    // error.
    File[] BroadcastDirList = factory.getEmailBroadcastDirList(groupDirectory);
    if (BroadcastDirList == null) {
      return groups;
    }
    for (int i = 0; i < BroadcastDirList.length; i++) {
      if (BroadcastDirList[i].isDirectory() == false) {
        continue;
      }

      // Each subgroup is built with a null user context, so its constructor reads, or creates,
      // that directory's group.properties.
      FileBroadcastGroupImpl g = new FileBroadcastGroupImpl(BroadcastDirList[i], factory, this, null);
      groups.add(g);
    }
    return groups;
  }

  /**
   * Returns a vector of BulkEmailBroadcasts and BulkEmailBroadcastGroups that are sub directories of this group
   * directory.
   * 
   * @return Vector of all sub groups and broadcasts.
   * @throws RemoteException
   */
  public Vector getMembers() throws RemoteException {
    return getMembers(true);
  }

  /**
   * checkForExistance passes false to skip building subgroup objects; directories are skipped in
   * both modes.
   */
  private Vector getMembers(boolean getGroups) throws RemoteException {
    Vector Broadcasts = new Vector();
    File[] BroadcastDirList = factory.getEmailBroadcastDirList(groupDirectory);
    if (BroadcastDirList == null) {
      return Broadcasts;
    }

    for (int i = 0; i < BroadcastDirList.length; i++) {
      if (BroadcastDirList[i].isDirectory()) {
        if (getGroups) {
          FileBroadcastGroupImpl g = new FileBroadcastGroupImpl(BroadcastDirList[i], factory, this, null);
          Broadcasts.add(g);
        }
        continue;
      }

      if (BroadcastDirList[i].getName().endsWith(".xml") == false) {
        continue;
      }
      // Removing the four characters of ".xml" gives the broadcast name, so "Spring.xml" becomes
      // "Spring", looked up in the file's own directory.
      String cn = BroadcastDirList[i].getName().substring(0,
          BroadcastDirList[i].getName().length() - 4);
      // A file that fails to load or cast is printed and left out of the result, which moveGroup
      // checks for before moving anything.
      try {
        BulkEmailBroadcast b = factory.lookupBroadcast(null, cn,
            BroadcastDirList[i].getParentFile().getAbsolutePath());
        FileBroadcastImpl fb = (FileBroadcastImpl) b;
        fb.setGroup(this);
        Broadcasts.add(b);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return Broadcasts;
  }

  public BulkEmailBroadcastGroup newSubGroup(String groupName,
      BulkEmailServerUserContext userContext) throws RemoteException {
    File subdir = new File(
        BulkEmailUtils.joinPath(groupDirectory.getAbsolutePath(), groupName));
    if (subdir.exists()) {
      throw new RemoteException(properties.getProperty("GroupExists.txt"));
    }
    // The name can hold ".." or separators, so this rejects any name that does not resolve to a
    // directory directly under this group.
    checkDirectChild(groupDirectory, subdir, "GroupCreationFailed.txt");
    if (subdir.mkdir() == false) {
      throw new RemoteException(properties.getProperty("GroupCreationFailed.txt"));
    }
    // The constructor gives the child a fresh moniker and creation time, and the copy below adds
    // the parent's other keys before a single store.
    InternalGroup subGroup = (InternalGroup) new FileBroadcastGroupImpl(subdir, factory,
        this, userContext);
    // Copies this group's keys into the child except Moniker, Description, DisplayKey,
    // CreationTime and LastModifiedUser.
    Properties subGroupProperties = subGroup.getProperties();
    Enumeration e = groupProperties.keys();
    while (e.hasMoreElements()) {
      String key = e.nextElement().toString();
      if (key.equalsIgnoreCase("Moniker")) {
        continue;
      }
      if (key.equalsIgnoreCase("Description")) {
        continue;
      }
      if (key.equalsIgnoreCase("DisplayKey")) {
        continue;
      }
      if (key.equalsIgnoreCase("CreationTime")) {
        continue;
      }
      if (key.equalsIgnoreCase("LastModifiedUser")) {
        continue;
      }
      subGroupProperties.setProperty(key, groupProperties.getProperty(key));
    }
    subGroup.setGroupProperties(subGroupProperties);

    return subGroup;
  }

  public BulkEmailBroadcast moveBroadcast(BulkEmailBroadcast b)
      throws RemoteException {

    // This rejects the move when a different broadcast with the same name already sits in this
    // group.
    this.checkForExistance(b);
    try {
      FileBroadcastImpl fb = (FileBroadcastImpl) b;
      File exists = new File(fb.getPath());

      // The destination file is named after the broadcast's moniker, not its display name.
      File newfile = new File(groupDirectory, b.getMoniker() + ".xml");
      fb.setPath(newfile.getAbsolutePath());

      // The broadcast is handed to the factory with its new path set before the old file is
      // handled.
      factory.updateBroadcast(null, fb);

      // The old file is removed only when it exists and is not the new file; if deletion fails, it
      // is scheduled for deletion at JVM exit and truncated to zero bytes by opening and closing
      // an output stream on it.
      if (exists.exists() && !exists.getAbsoluteFile().equals(newfile.getAbsoluteFile())
          && !exists.delete()) {

        exists.deleteOnExit();
        FileOutputStream os = new FileOutputStream(exists);
        os.close();
      }
      fb.setGroup(this);
      return fb;
    } catch (Exception e) {
      // Every exception is rethrown as a RemoteException carrying only its message.
      throw new RemoteException(e.getMessage());
    }
  }

  public void setPath(String path) throws RemoteException {
    File dir = new File(path);
    if (!dir.exists()) {
      throw new RemoteException(properties.getProperty("DirectoryNoExist.txt"));
    } else if (!dir.isDirectory()) {
      throw new RemoteException(properties.getProperty("PathNotADirectory.txt"));
    }
    // Only the directory is replaced; groupProperties and the moniker still hold values from the
    // earlier directory.
    groupDirectory = dir;
  }

  public String getPath() throws RemoteException {
    return groupDirectory.getAbsolutePath();
  }

  public void removeGroup() throws RemoteException {
    removeDir(groupDirectory);
  }

  /**
   * This deletes depth-first, so a file that cannot be deleted aborts the run with GroupInUse
   * after earlier entries are already gone; a null listing deletes nothing and raises no error.
   */
  private void removeDir(File d) throws RemoteException {
    File[] files = d.listFiles();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory()) {
          removeDir(files[i]);
        } else if (!files[i].delete()) {
          throw new RemoteException(properties.getProperty("GroupInUse.txt"));
        }
      }

      if (!d.delete()) {
        throw new RemoteException(properties.getProperty("GroupInUse.txt"));
      }
    }
  }

  public BulkEmailBroadcastGroup getParentGroup() throws RemoteException {
    // A group built without a parent, other than the root ("\"), gets a fresh object for its
    // parent directory; the root returns parentGroup, which is null unless one was given.
    if (parentGroup == null && this.getGroupPath().length() > 1) {
      return new FileBroadcastGroupImpl(groupDirectory.getParentFile(), factory, null, null);
    } else {
      return parentGroup;
    }
  }

  public void addBroadcast(BulkEmailBroadcast b) throws RemoteException {
    // moveBroadcast runs the same check again before moving.
    checkForExistance(b);
    this.moveBroadcast(b);
  }

  public void renameGroup(String groupName, BulkEmailServerUserContext userContext)
      throws RemoteException {
    File fileWithNewName = new File(
        BulkEmailUtils.joinPath(groupDirectory.getParent(), groupName));

    if (fileWithNewName.exists()) {
      throw new RemoteException(properties.getProperty("GroupExists.txt"));
    }
    // This uses the canonical parent because getParent can be null for a relative path, and it
    // rejects names that would land outside the current parent directory.
    checkDirectChild(groupDirectory.getAbsoluteFile().getParentFile(), fileWithNewName,
        "GroupRenameFailed.txt");

    if (groupDirectory.renameTo(fileWithNewName)) {
      groupDirectory = fileWithNewName;
      // userContext must not be null; it is read only after the directory has already been
      // renamed.
      groupProperties.setProperty("LastModifiedUser", userContext.getUserId());
      this.setGroupProperties(groupProperties);
    } else {
      throw new RemoteException(properties.getProperty("GroupRenameFailed.txt"));
    }
  }

  /**
   * This compares canonical forms, which resolves ".." and links: with parent /r/A, a child
   * /r/A/../B becomes /r/B, whose parent /r differs, so it is rejected, and a null parent is
   * always rejected.
   */
  private void checkDirectChild(File parent, File child, String messageKey)
      throws RemoteException {
    try {
      File canonicalParent = parent == null ? null : parent.getCanonicalFile();
      File canonicalChildParent = child.getCanonicalFile().getParentFile();
      if (canonicalParent == null || !canonicalParent.equals(canonicalChildParent)) {
        throw new RemoteException(properties.getProperty(messageKey));
      }
    } catch (IOException e) {
      throw new RemoteException(properties.getProperty(messageKey), e);
    }
  }

  public void moveGroup(BulkEmailBroadcastGroup groupToMove,
      BulkEmailServerUserContext userContext) throws RemoteException {
    
    FileBroadcastGroup fileGroupToMove = (FileBroadcastGroup) groupToMove;
    // Moving a group onto itself or into its own descendant is refused; adding "\" means a group
    // at "\Sales2" is not treated as inside "\Sales".
    if (this.getGroupPath().equals(groupToMove.getGroupPath())) {
      throw new RemoteException(properties.getProperty("GroupToItself.txt"));
    } else if (this.getGroupPath().startsWith(groupToMove.getGroupPath().endsWith("\\")
        ? groupToMove.getGroupPath() : groupToMove.getGroupPath() + "\\")) {
      throw new RemoteException(BulkEmailUtils.formatMessage("GroupExists2.txt", groupToMove.getName(), this.getName()));
    }

    File moved_path = new File(
        BulkEmailUtils.joinPath(groupDirectory.getAbsolutePath(), groupToMove.getName()));
    if (moved_path.exists()) {
      throw new RemoteException(BulkEmailUtils.formatMessage("GroupExists3.txt", groupToMove.getName(), this.getName()));
    }

    // The member list is taken once, before the destination exists or anything has moved.
    Vector memberList = fileGroupToMove.getMembers();
    // getMembers leaves out a broadcast file that fails to load, and removing the source would
    // delete it, so such a group is not moved.
    long loaded = 0;
    for (int i = 0; i < memberList.size(); i++) {
      if (memberList.get(i) instanceof BulkEmailBroadcast) {
        loaded++;
      }
    }
    // getFolderMemberCount counts every .xml name, so a shortfall means some broadcast failed to
    // load.
    if (loaded != fileGroupToMove.getFolderMemberCount().getBroadcastCount()) {
      throw new RemoteException(properties.getProperty("GroupInUse.txt"));
    }
    // The new subgroup starts with a fresh moniker and creation time, but copying all old keys
    // below, Moniker and CreationTime included, replaces them in group.properties.
    FileBroadcastGroup movedGroup = (FileBroadcastGroup) newSubGroup(groupToMove
        .getName(), null);

    for (int i = 0; i < memberList.size(); i++) {
      Object member = memberList.get(i);
      if (member instanceof BulkEmailBroadcast) {
        BulkEmailBroadcast b = (BulkEmailBroadcast) member;
        movedGroup.moveBroadcast(b);
      } else if (member instanceof BulkEmailBroadcastGroup) {
        BulkEmailBroadcastGroup group = (BulkEmailBroadcastGroup) member;
        // Nested groups recurse through this method, each deleting its own source once its members
        // are moved.
        movedGroup.moveGroup(group, userContext);
      }
    }

    Properties newProperties = movedGroup.getProperties();
    Properties oldProperties = fileGroupToMove.getProperties();

    Enumeration keys = oldProperties.keys();
    while (keys.hasMoreElements()) {
      String key = keys.nextElement().toString();
      newProperties.setProperty(key, oldProperties.getProperty(key));
    }
    movedGroup.setGroupProperties(newProperties);

    // The source tree is removed only after every member and the properties have been copied.
    fileGroupToMove.removeGroup();

  }

  public void checkForExistance(BulkEmailBroadcast b) throws RemoteException {
    Vector members = getMembers(false);
    for (int i = 0; i < members.size(); i++) {
      Object member = members.get(i);
      if (member instanceof BulkEmailBroadcast) {
        BulkEmailBroadcast existing = (BulkEmailBroadcast) member;
        if ((existing.getName().equalsIgnoreCase(b.getName()))
            && !(existing.getMoniker().endsWith(b.getMoniker()))) {
          throw new RemoteException(BulkEmailUtils.formatMessage("BroadcastExistsInGroup.txt", existing.getName()));
        }
      }
    }
  }

  public Vector getSubGroupProxies() throws RemoteException {
    Vector members = getSubGroups();
    Vector proxies = new Vector();
    for (int i = 0; i < members.size(); i++) {
      BulkEmailBroadcastGroup ng = (BulkEmailBroadcastGroup) members.get(i);
      // Each proxy snapshots the name, path, time and properties at the moment it is built.
      GroupProxyImpl ngp = new GroupProxyImpl(ng.getName(), ng.getGroupPath(),
          ng.getLastModified(), ng, ng.getProperties());
      proxies.add(ngp);
    }
    return proxies;
  }

  public Properties getProperties() throws RemoteException {
    // This returns the live map; newSubGroup and moveGroup edit it and then pass it back to
    // setGroupProperties.
    return this.groupProperties;
  }

  public String getDescription() throws RemoteException {
    return this.groupProperties.getProperty("Description", "");
  }

  public String getMoniker() throws RemoteException {
    return m_moniker;
  }

  public void setGroupDescription(String desc) throws RemoteException {
    groupProperties.setProperty("Description", desc);
    this.setGroupProperties(groupProperties);
  }

  public void setLastModifiedUser(String userId) throws RemoteException {
    groupProperties.setProperty("LastModifiedUser", userId);
    this.setGroupProperties(groupProperties);
  }

  /**
   * This overwrites group.properties with plist and adopts the map only after the store succeeds,
   * so a failed write leaves the in-memory properties as they were.
   */
  public BulkEmailBroadcastGroup setGroupProperties(Properties plist)
      throws RemoteException {
    try {
      File pfile = new File(
          BulkEmailUtils.joinPath(groupDirectory.getAbsolutePath(), "group.properties"));
      FileOutputStream fs = new FileOutputStream(pfile);
      try {
        plist.store(fs, "Group Properties");
      } finally {
        fs.close();
      }
      groupProperties = plist;
      return this;
    } catch (Exception e) {
      throw new RemoteException(e.getMessage());
    }

  }

  public boolean canRead(BulkEmailServerUserContext user) throws RemoteException {
    try {
      File pfile = new File(BulkEmailUtils.joinPath(groupDirectory.getAbsolutePath(),
          "group.properties"));
      if (pfile.exists()) {
        FileInputStream fs = new FileInputStream(pfile);
        try {
          // Reloading on each check picks up edits made on disk; load merges into the existing
          // map, so keys removed from the file stay in memory.
          groupProperties.load(fs);
        } finally {
          fs.close();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return SecurityUtils.canRead(this.groupProperties, user);
  }

  public boolean canWrite(BulkEmailServerUserContext user) throws RemoteException {
    try {
      File pfile = new File(BulkEmailUtils.joinPath(groupDirectory.getAbsolutePath(),
          "group.properties"));
      if (pfile.exists()) {
        FileInputStream fs = new FileInputStream(pfile);
        try {
          groupProperties.load(fs);
        } finally {
          fs.close();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return SecurityUtils.canWrite(this.groupProperties, user);
  }

  public File getGroupFile() throws RemoteException {
    return groupDirectory;
  }

  public long getCreationTime() throws RemoteException {
    // A creation time after the last modification is clamped, so 2000 against a last-modified time
    // of 1500 returns 1500.
    long time = Long.parseLong(created);
    // Never report a creation time later than the directory's last-modified time.
    if (time > this.getLastModified()) {
      time = this.getLastModified();
    }
    return time;
  }

  public String getLastModifiedUser() throws RemoteException {
    return this.groupProperties.getProperty("LastModifiedUser", "");
  }

  public long getMemberCount() throws RemoteException {
    long count = 0;
    try {
      File[] files = this.groupDirectory.listFiles();
      // A null listing throws here, is caught, and the count stays 0; every plain file except
      // .properties files counts, whatever its extension.
      for (int i = 0; i < files.length; i++) {
        File f = files[i];
        if (f.isDirectory()) {
          continue;
        }
        if (f.getAbsolutePath().endsWith(".properties")) {
          continue;
        }
        count++;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return count;
  }

  public FolderMemberCount getFolderMemberCount() throws RemoteException {
    long folderCount = 0;
    long fileCount = 0;
    try {
      String[] files = this.groupDirectory.list();
      for (int i = 0; i < files.length; i++) {
        // For entries {A.xml, Sub, group.properties, notes.txt} this gives one broadcast and two
        // folders, because any name not ending in .xml or .properties counts as a folder.
        if (files[i].endsWith(".xml")) {
          fileCount++;
        } else if (!files[i].endsWith(".properties")) {
          folderCount++;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return new FolderMemberCount(fileCount, folderCount);
  }

}
