/*
 * A remote group of email broadcasts backed by a directory under the broadcast root:
 * subdirectories are subgroups, ".xml" files are broadcasts, and per-group settings live in
 * "group.properties". The constructor loads that file, fills in any missing Moniker, CreationTime
 * or LastModifiedUser, and writes it back. Listing methods build a fresh group object for each
 * subdirectory and ask the factory to load each broadcast, attaching it to this group. Create,
 * rename, move and remove act on the file system directly and persist settings through
 * setGroupProperties. Group paths given to clients are relative to the broadcast root, use
 * backslashes, and the root itself is "\".
 */
package com.ralnoro.email.server.standalone;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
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

	/**
	 * Directory this group stands for; name, paths and member listings all derive from it, and
	 * setPath and renameGroup replace it.
	 */
	protected File groupDirectory = null;

	protected FileBroadcastFactory factory = null;

	/**
	 * Null when built by getParentGroup or the no-argument constructor; getParentGroup then
	 * derives a parent from the directory instead.
	 */
	protected BulkEmailBroadcastGroup parentGroup = null;

	protected Properties properties = null;

	protected String m_moniker = "";

	/**
	 * In-memory copy of group.properties; canRead and canWrite reload the file into it, and
	 * setGroupProperties replaces it after a successful write.
	 */
	protected Properties groupProperties = new Properties();

	/**
	 * Creation time in milliseconds as a decimal string, parsed by getCreationTime; it keeps "-1"
	 * only when the file-backed constructor is not run.
	 */
	protected String created = "-1";

	/**
	 * Leaves groupDirectory and factory null; setPath supplies the directory.
	 */
	public FileBroadcastGroupImpl() throws RemoteException {
		this.properties = BulkEmailUtils.getProperties();
	}

	public FileBroadcastGroupImpl(File dir, FileBroadcastFactory factory,
			BulkEmailBroadcastGroup parent,
			BulkEmailServerUserContext userContext) throws RemoteException {
		this.properties = BulkEmailUtils.getProperties();
		this.groupDirectory = dir;
		this.factory = factory;
		this.parentGroup = parent;

		// Any failure in this block is only printed, so the object is still built with whatever
		// properties were loaded.
		try {
			File propertyFile = new File(BulkEmailUtils.joinPath(
					this.groupDirectory.getAbsolutePath(), "group.properties"));
			if (propertyFile.exists()) {
				FileInputStream fs = new FileInputStream(propertyFile);
				try {
					this.groupProperties.load(fs);
				} finally {
					fs.close();
				}
			}
			this.created = this.groupProperties.getProperty("CreationTime",
					null);
			this.m_moniker = this.groupProperties.getProperty("Moniker", null);
			String lastModifiedUser = this.groupProperties.getProperty(
					"LastModifiedUser", null);

			// The file is rewritten only when one of the three keys is missing, so a complete file
			// is left as it is.
			if ((this.m_moniker == null)
					|| (this.created == null)
					|| (lastModifiedUser == null)) {
				if (this.m_moniker == null) {
					// The moniker is "Group_" plus a unique number in base 36, e.g. 46655 gives
					// "Group_zzz".
					this.m_moniker = "Group_"
							+ Long
									.toString(BulkEmailUtils.getUniqueMoniker(),
											36);
					// wait must hold the object's monitor or it throws
					// IllegalMonitorStateException; here it pauses about 5 ms.
					synchronized (this.m_moniker) {
						this.m_moniker.wait(5);
					}
					//Set moniker in properties
					this.groupProperties.setProperty("Moniker", this.m_moniker);
				}

				//If we do not have a creation time?
				if (this.created == null) {
					//Get the directory last modified time
					this.created = Long.toString(dir.lastModified());
					// Persisting the directory's last-modified time fixes the creation time, so
					// later changes to the directory do not move it.
					this.groupProperties
							.setProperty("CreationTime", this.created);
				}

				//If we do not have a last modified user?
				if (lastModifiedUser == null && userContext != null) {
					// getSubGroups and getMembers pass a null context, so for them this key stays
					// unset and the file is rewritten on each such construction.
					lastModifiedUser = userContext.getUserId();
					this.groupProperties.setProperty("LastModifiedUser",
							lastModifiedUser);
				}

				FileOutputStream fs = new FileOutputStream(propertyFile);
				try {
					this.groupProperties.store(fs, "Group Properties");
				} finally {
					fs.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getName() throws RemoteException {
		return this.groupDirectory.getName();
	}

	/**
	 * Strips the root prefix: with root /data/bc and group /data/bc/a/b, "/a/b" becomes "\a\b";
	 * the root itself gives "" and so "\".
	 */
	public String getGroupPath() throws RemoteException {
		String rootPath = this.getAbsoluteRootPath();
		String groupPath = this.groupDirectory.getAbsolutePath();
		int startIndex = rootPath.length();
		int endIndex = groupPath.length();
		return getSubPath(groupPath, startIndex, endIndex);
	}

	public String getParentGroupPath() throws RemoteException {
		String rootPath = this.getAbsoluteRootPath();
		String groupPath = this.groupDirectory.getAbsolutePath();
		int startIndex = rootPath.length();
		// Ends before the separator and the group's name: for /data/bc/a/b the result is "\a", and
		// for a top-level group /data/bc/a the empty remainder becomes "\".
		int endIndex = groupPath.length() - this.getName().length() - 1;
		return getSubPath(groupPath, startIndex, endIndex);
	}

	private String getSubPath(String groupPath, int startIndex, int endIndex) {
		String parentGroupPath = groupPath.substring(startIndex, endIndex);
		if (parentGroupPath != null) {
			parentGroupPath = parentGroupPath.replace(File.separatorChar, '\\');
		}
		// A blank remainder means the group is the root.
		if (parentGroupPath.trim().length() == 0) {
			parentGroupPath = "\\";
		}
		return parentGroupPath;
	}

	protected String getAbsoluteRootPath() {
		return BulkEmailUtils.getBroadcastDir().getAbsolutePath();
	}

	public long getLastModified() throws RemoteException {
		return this.groupDirectory.lastModified();
	}

	/**
	 * Each subdirectory becomes a new group with this as parent and no user context; a null
	 * listing yields an empty vector.
	 */
	public Vector getSubGroups() throws RemoteException {
		Vector groups = new Vector();
		File[] BroadcastDirList = factory
				.getEmailBroadcastDirList(this.groupDirectory);
		if (BroadcastDirList == null) {
			return groups;
		}
		for (int i = 0; i < BroadcastDirList.length; i++) {
			if (BroadcastDirList[i].isDirectory()) {
				FileBroadcastGroupImpl g = new FileBroadcastGroupImpl(
						BroadcastDirList[i], this.factory, this, null);
				groups.add(g);
			}
		}
		return groups;
	}

	public Vector getMembers() throws RemoteException {
		return this.getMembers(true);
	}

	/**
	 * With getGroups false only broadcasts are returned, which checkForExistance uses.
	 */
	private Vector getMembers(boolean getGroups) throws RemoteException {

		Vector Broadcasts = new Vector();
		File[] BroadcastDirList = this.factory
				.getEmailBroadcastDirList(this.groupDirectory);

		if (BroadcastDirList == null) {
			return Broadcasts;
		}
		for (int i = 0; i < BroadcastDirList.length; i++) {

			if (BroadcastDirList[i].isDirectory()) {

				//Do not add group if not required
				if (getGroups) {
					FileBroadcastGroupImpl g = new FileBroadcastGroupImpl(
							BroadcastDirList[i], this.factory, this, null);
					Broadcasts.add(g);
				}

			} else {
				if (BroadcastDirList[i].getName().endsWith(".xml")) {
					// The file name without its four-character ".xml" suffix, e.g. "news.xml" to
					// "news", is passed to the factory with the file's directory.
					String cn = BroadcastDirList[i].getName().substring(0,
							BroadcastDirList[i].getName().length() - 4);
					BulkEmailBroadcast b;
					try {
						b = factory.lookupBroadcast(null, cn,
								BroadcastDirList[i].getParentFile()
										.getAbsolutePath());
						// A lookup failure or a non-file broadcast is printed and that file is
						// left out of the result, which moveGroup relies on when counting members.
						FileBroadcastImpl fb = (FileBroadcastImpl) b;
						fb.setGroup(this);
						Broadcasts.add(b);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}
		return Broadcasts;
	}

	public BulkEmailBroadcastGroup newSubGroup(String groupName,
			BulkEmailServerUserContext userContext) throws RemoteException {
		// The name must be one path component that resolves directly inside this directory,
		// checked before anything is created.
		if (!isGroupNameInDirectory(this.groupDirectory, groupName)) {
			throw new RemoteException(
					this.properties.getProperty("GroupCreationFailed.txt"));
		}
		File subdir = new File(BulkEmailUtils.joinPath(this.groupDirectory
				.getAbsolutePath(), groupName));
		if (subdir.exists()) {
			throw new RemoteException(
					this.properties.getProperty("GroupExists.txt"));
		} else {
			if (!subdir.mkdir()) {
				throw new RemoteException(
						this.properties.getProperty("GroupCreationFailed.txt"));
			}
			// Built with the caller's context, so its moniker, creation time and LastModifiedUser
			// are written immediately.
			InternalGroup subGroup = new FileBroadcastGroupImpl(subdir,
					this.factory, this, userContext);
			Properties subGroupProperties = subGroup.getProperties();
			// Copies the parent's settings into the new group's own Properties, then persists
			// them; identity keys stay the subgroup's own.
			Enumeration e = this.groupProperties.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement().toString();
				//Inherit parent properties except the per-group ones
				if (!key.equalsIgnoreCase("Moniker")
						&& !key.equalsIgnoreCase("Description")
						&& !key.equalsIgnoreCase("DisplayKey")
						&& !key.equalsIgnoreCase("CreationTime")
						&& !key.equalsIgnoreCase("LastModifiedUser")) {
					subGroupProperties.setProperty(key, this.groupProperties
							.getProperty(key));
				}
			}
			subGroup.setGroupProperties(subGroupProperties);
			return subGroup;
		}
	}

	public BulkEmailBroadcast moveBroadcast(BulkEmailBroadcast b)
			throws RemoteException {
		// Rejects a different broadcast with the same name in this group before anything is
		// changed.
		this.checkForExistance(b);
		try {
			FileBroadcastImpl fb = (FileBroadcastImpl) b;
			File exists = new File(fb.getPath());
			// The target file is the broadcast's moniker plus ".xml" in this directory.
			File newfile = new File(this.groupDirectory, b.getMoniker() + ".xml");
			fb.setPath(newfile.getAbsolutePath());
			// The broadcast is written at its new path before the old file is touched, so a
			// failure here leaves the old file in place.
			this.factory.updateBroadcast(null, fb);
			//Delete the old broadcast
			if (exists.exists()
					&& !exists.getAbsoluteFile().equals(newfile.getAbsoluteFile())) {
				// When deletion fails, the file is scheduled for deletion at exit and opening it
				// for output truncates it to zero bytes.
				if (!exists.delete()) {
					exists.deleteOnExit();
					FileOutputStream os = new FileOutputStream(exists);
					os.close();
				}
			}
			fb.setGroup(this);
			return fb;
		} catch (Exception e) {
			// Any failure reaches the caller as a RemoteException carrying only the message.
			throw new RemoteException(e.getMessage());
		}
	}

	public void setPath(String path) throws RemoteException {
		File dir = new File(path);
		// The directory must exist and resolve, canonically, to the broadcast root or somewhere
		// below it.
		if (!dir.exists() || !isInsideBroadcastRoot(dir)) {
			throw new RemoteException(this.properties
					.getProperty("DirectoryNoExist.txt"));
		}
		if (!dir.isDirectory()) {
			throw new RemoteException(this.properties
					.getProperty("PathNotADirectory.txt"));
		}
		this.groupDirectory = dir;
	}

	public String getPath() throws RemoteException {
		return this.groupDirectory.getAbsolutePath();
	}

	/**
	 * Rejects null, ".", ".." and either slash on any platform, then requires the canonical
	 * child's parent to be the canonical parent, catching names that resolve elsewhere such as
	 * through a link.
	 */
	private boolean isGroupNameInDirectory(File parent, String name) {
		if (name == null || name.equals(".") || name.equals("..")
				|| name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
				|| name.indexOf(File.separatorChar) >= 0) {
			return false;
		}
		try {
			File child = new File(parent, name).getCanonicalFile();
			return parent.getCanonicalFile().equals(child.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Walks up the canonical parents; a directory equal to the root counts as inside, and an I/O
	 * error counts as outside.
	 */
	private boolean isInsideBroadcastRoot(File dir) {
		try {
			File root = BulkEmailUtils.getBroadcastDir().getCanonicalFile();
			for (File f = dir.getCanonicalFile(); f != null; f = f.getParentFile()) {
				if (f.equals(root)) {
					return true;
				}
			}
		} catch (IOException e) {
			return false;
		}
		return false;
	}

	public void removeGroup() throws RemoteException {
		removeDir(this.groupDirectory);
	}

	/**
	 * Depth-first: files first, then the emptied directory; the first failed delete throws and
	 * leaves the tree partly removed, while a null listing does nothing.
	 */
	private void removeDir(File d) throws RemoteException {
		File[] files = d.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					removeDir(files[i]);
				} else {
					if (!files[i].delete()) {
						throw new RemoteException(this.properties
								.getProperty("GroupInUse.txt"));
					}
				}
			}
			if (!d.delete()) {
				throw new RemoteException(this.properties
						.getProperty("GroupInUse.txt"));
			}
		}
	}

	/**
	 * With no stored parent, builds one from the parent directory unless this is the root, whose
	 * path "\" has length 1; the root gets null.
	 */
	public BulkEmailBroadcastGroup getParentGroup() throws RemoteException {
		if (this.parentGroup == null) {
			if (this.getGroupPath().length() > 1) {
				return new FileBroadcastGroupImpl(this.groupDirectory
						.getParentFile(), this.factory, null, null);
			}
		}
		return this.parentGroup;
	}

	public void addBroadcast(BulkEmailBroadcast b) throws RemoteException {
		checkForExistance(b);
		this.moveBroadcast(b);
	}

	public void renameGroup(String groupName,
			BulkEmailServerUserContext userContext) throws RemoteException {
		// Validated against the parent directory because renaming keeps the group at the same
		// level.
		if (!isGroupNameInDirectory(this.groupDirectory.getAbsoluteFile().getParentFile(), groupName)) {
			throw new RemoteException(this.properties.getProperty("GroupRenameFailed.txt"));
		}
		File fileWithNewName = new File(BulkEmailUtils.joinPath(this.groupDirectory.getParent(), groupName));
		if (fileWithNewName.exists()) {
			throw new RemoteException(this.properties.getProperty("GroupExists.txt"));
		} else {
			// renameTo reports failure by returning false; on success the properties are written
			// at the new location, and userContext must be non-null here.
			if (this.groupDirectory.renameTo(fileWithNewName)) {
				this.groupDirectory = fileWithNewName;
				this.groupProperties.setProperty("LastModifiedUser", userContext.getUserId());
				this.setGroupProperties(this.groupProperties);
			} else {
				throw new RemoteException(this.properties.getProperty("GroupRenameFailed.txt"));
			}
		}
	}
	
	public void moveGroup(BulkEmailBroadcastGroup groupToMove, BulkEmailServerUserContext userContext) throws RemoteException {

		FileBroadcastGroup fileGroupToMove = (FileBroadcastGroup) groupToMove;
		
		// Paths are compared root-relative, so moving a group onto itself is refused.
		if (this.getGroupPath().equals(groupToMove.getGroupPath())) {
			throw new RemoteException(this.properties.getProperty("GroupToItself.txt"));
		}
		String movedGroupPath = groupToMove.getGroupPath();
		// The trailing backslash keeps "\a" from matching "\ab"; a target such as "\a\b" starts
		// with "\a\" and is refused as a descendant.
		if (!movedGroupPath.endsWith("\\")) {
			movedGroupPath = movedGroupPath + "\\";
		}
		if (this.getGroupPath().startsWith(movedGroupPath)) {
			throw new RemoteException(BulkEmailUtils.formatMessage("GroupExists2.txt",
					groupToMove.getName(), this.getName()));
		}
		// A same-named entry already in this group blocks the move.
		File moved_path = new File(BulkEmailUtils.joinPath(this.groupDirectory
				.getAbsolutePath(), groupToMove.getName()));
		if (moved_path.exists()) {
			throw new RemoteException(BulkEmailUtils.formatMessage("GroupExists3.txt",
					groupToMove.getName(), this.getName()));
		}
		Vector memberList = fileGroupToMove.getMembers();
		// getMembers leaves out a broadcast file that fails to load, and removing the source would
		// delete it, so such a group is not moved.
		long loaded = 0;
		for (int i = 0; i < memberList.size(); i++) {
			if (memberList.get(i) instanceof BulkEmailBroadcast) {
				loaded++;
			}
		}
		// getMemberCount counts every non-directory file not ending in ".properties", so a failed
		// broadcast load or any other stray file makes the counts differ and stops the move.
		if (loaded != fileGroupToMove.getMemberCount()) {
			throw new RemoteException(this.properties.getProperty("GroupInUse.txt"));
		}
		//Create the target group and move every member into it
		FileBroadcastGroup movedGroup = (FileBroadcastGroup) this.newSubGroup(
				groupToMove.getName(), null);
		for (int i = 0; i < memberList.size(); i++) {
			Object member = memberList.get(i);
			if (member instanceof BulkEmailBroadcast) {
				BulkEmailBroadcast b = (BulkEmailBroadcast) member;
				// Subgroups are moved recursively, and each recursive call removes its own source
				// directory when done.
				movedGroup.moveBroadcast(b);
			} else if (member instanceof BulkEmailBroadcastGroup) {
				BulkEmailBroadcastGroup group = (BulkEmailBroadcastGroup) member;
				movedGroup.moveGroup(group, userContext);
			}
		}
		// All old keys overwrite the new group's, so Moniker, CreationTime and LastModifiedUser
		// carry over from the source.
		Properties newProperties = movedGroup.getProperties();
		Properties oldProperties = fileGroupToMove.getProperties();
		Enumeration keys = oldProperties.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			newProperties.setProperty(key, oldProperties.getProperty(key));
		}
		// The source is removed only after every member is moved and the settings are stored.
		movedGroup.setGroupProperties(newProperties);
		//Remove the moved group...
		fileGroupToMove.removeGroup();
	}

	/**
	 * Throws when a member has the same name ignoring case but a moniker that does not end with
	 * b's moniker, so b itself passes.
	 */
	public void checkForExistance(BulkEmailBroadcast b) throws RemoteException {
		Vector v = this.getMembers(false);
		for (int i = 0; i < v.size(); i++) {
			Object o = v.get(i);
			if (o instanceof BulkEmailBroadcast) {
				BulkEmailBroadcast p = (BulkEmailBroadcast) o;
				//Reject a different broadcast with the same name
				if (p.getName().equalsIgnoreCase(b.getName())
						&& !p.getMoniker().endsWith(b.getMoniker())) {
					throw new RemoteException(BulkEmailUtils.formatMessage(
							"BroadcastExistsInGroup.txt", p.getName()));
				}
			}
		}
	}

	/**
	 * Each proxy takes a snapshot of the subgroup's name, path, last-modified time and properties
	 * along with the group itself.
	 */
	public Vector getSubGroupProxies() throws RemoteException {
		Vector v = this.getSubGroups();
		Vector v2 = new Vector();
		for (int i = 0; i < v.size(); i++) {
			BulkEmailBroadcastGroup ng = (BulkEmailBroadcastGroup) v.get(i);
			GroupProxyImpl ngp = new GroupProxyImpl(ng.getName(), ng
					.getGroupPath(), ng.getLastModified(), ng, ng
					.getProperties());
			v2.add(ngp);
		}
		return v2;
	}

	public Properties getProperties() throws RemoteException {
		return this.groupProperties;
	}

	public String getDescription() throws RemoteException {
		return this.groupProperties.getProperty("Description", "");
	}

	public String getMoniker() throws RemoteException {
		return this.m_moniker;
	}

	public void setGroupDescription(String desc) throws RemoteException {
		this.groupProperties.setProperty("Description", desc);
		this.setGroupProperties(this.groupProperties);
	}

	public void setLastModifiedUser(String userId) throws RemoteException {
		this.groupProperties.setProperty("LastModifiedUser", userId);
		this.setGroupProperties(this.groupProperties);
	}

	/**
	 * The in-memory reference is replaced only after a successful store; callers that edit
	 * groupProperties first, as setGroupDescription does, have already changed memory even if the
	 * write fails.
	 */
	public BulkEmailBroadcastGroup setGroupProperties(Properties plist)
			throws RemoteException {
		try {
			File pfile = new File(BulkEmailUtils.joinPath(this.groupDirectory
					.getAbsolutePath(), "group.properties"));
			FileOutputStream fs = new FileOutputStream(pfile);
			try {
				plist.store(fs, "Group Properties");
			} finally {
				fs.close();
			}
			this.groupProperties = plist;
		} catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
		return this;
	}

	/**
	 * Reloads the file into the existing Properties; load adds and overwrites keys but keeps keys
	 * no longer in the file, and a read failure is printed while the check uses what is in memory.
	 */
	public boolean canRead(BulkEmailServerUserContext user)
			throws RemoteException {
		try {
			File pfile = new File(BulkEmailUtils.joinPath(this.groupDirectory
					.getAbsolutePath(), "group.properties"));
			if (pfile.exists()) {
				FileInputStream fs = new FileInputStream(pfile);
				this.groupProperties.load(fs);
				fs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SecurityUtils.canRead(this.groupProperties, user);
	}

	public boolean canWrite(BulkEmailServerUserContext user)
			throws RemoteException {
		try {
			File pfile = new File(BulkEmailUtils.joinPath(this.groupDirectory
					.getAbsolutePath(), "group.properties"));
			if (pfile.exists()) {
				FileInputStream fs = new FileInputStream(pfile);
				this.groupProperties.load(fs);
				fs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SecurityUtils.canWrite(this.groupProperties, user);
	}

	public File getGroupFile() throws RemoteException {
		return this.groupDirectory;
	}

	/**
	 * Clamped to the last modification: a stored 2000 with a last-modified of 1500 reports 1500.
	 */
	public long getCreationTime() throws RemoteException {
		long l = Long.parseLong(this.created);
		//Creation time is never reported later than the last modification
		if (l > this.getLastModified()) {
			l = this.getLastModified();
		}
		return l;
	}

	public String getLastModifiedUser() throws RemoteException {
		return this.groupProperties.getProperty("LastModifiedUser", "");
	}

	/**
	 * A null listing throws inside the try and is printed, giving a count of 0.
	 */
	public long getMemberCount() throws RemoteException {
		long count = 0;
		try {
			File[] files = this.groupDirectory.listFiles();
			for (int i =0; i < files.length; i++) {
				File f = files[i];
				if (!f.isDirectory()) {
					if (!f.getAbsolutePath().endsWith(".properties")) {
						count++;
					} 				
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
}
