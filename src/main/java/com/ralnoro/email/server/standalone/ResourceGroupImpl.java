/*
 * Presents a directory tree under BulkEmailUtils.getRootDir() as resource groups. Each
 * subdirectory becomes a ResourceGroupImpl and each other file becomes a RemoteFile, except
 * group.properties and files ending in "_properties". Building a group for a directory reads that
 * directory's group.properties, fills in a missing Moniker, CreationTime or LastModifiedUser, and
 * writes the file back, so listing groups can write to disk. newSubGroup creates a directory one
 * level below this one and copies most of this group's properties into it. Adding or moving
 * broadcasts and moving groups throw RemoteException.
 */
package com.ralnoro.email.server.standalone;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.InternalGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * 
 * This class is used to define a static resource directory that uses the folder structure.  
 * The <code>ResourceGroup</code> interface can also be used for containers within the
 * Resource directory.
 */
public class ResourceGroupImpl extends FileBroadcastGroupImpl implements ResourceGroup {

	private static final long serialVersionUID = 1L;

	/**
	 * 
	 * This class is used to instantiate a top-level resource directory.
	 */
    public ResourceGroupImpl() throws RemoteException {
    	 
    	// Only the directory is set here: no group.properties is read and no parent is recorded.
    	groupDirectory = BulkEmailUtils.getRootDir();

    	
    }
	/**
	 * 
	 * This class is used to instantiate a ResourceGroup container via the direcotry structure.
	 * @param dir The directory for this group.
	 * @param parent The container that holds this container.
	 */
    public ResourceGroupImpl(File dir, ResourceGroupImpl parent, BulkEmailServerUserContext userContext) throws RemoteException {
    	
    	this.properties = BulkEmailUtils.getProperties();
    	this.groupDirectory = dir;
    	this.parentGroup = parent;
    	
    	
    	try {
    		
	    	// The properties file sits inside the group's own directory.
	    	File pfile = new File(BulkEmailUtils.joinPath(groupDirectory.getAbsolutePath(), "group.properties"));
	    	if(pfile.exists()) {
	    		FileInputStream fs = new FileInputStream(pfile);
	    		try {
	    			groupProperties.load(fs);
	    		} finally {
	    			fs.close();
	    		}
	    	}
	    	
	    	created = groupProperties.getProperty("CreationTime",null);
	    	m_moniker = groupProperties.getProperty("Moniker",null);
	    	String lastModifiedUser = groupProperties.getProperty("LastModifiedUser",null);
	    	
	    	// The file is rewritten only when at least one key is missing. Listing passes a null
	    	// user context, so LastModifiedUser stays unset for such groups and the file is
	    	// written again on every listing.
	    	if(m_moniker == null || created == null || lastModifiedUser == null) {
	    		
	    		if(m_moniker == null) {
	    			
	    			// For example, the prefix "ResourceGroup_" followed by the unique number
	    			// written in base 36.
	    			m_moniker = "ResourceGroup_" + Long.toString(BulkEmailUtils.getUniqueMoniker(),36);
	    			synchronized (m_moniker) { m_moniker.wait(5);}
	    			groupProperties.setProperty("Moniker",m_moniker);
	    			
	    		}
	    		
	    		if(created == null) {
	    			// CreationTime is the directory's last-modified time in epoch milliseconds,
	    			// not the time this file was written.
	    			created = Long.toString(dir.lastModified());
	    			groupProperties.setProperty("CreationTime",created);
	    		}
	    		
	    		if(lastModifiedUser == null && userContext != null) {
				
	    			lastModifiedUser = userContext.getUserId();
	    			groupProperties.setProperty("LastModifiedUser",lastModifiedUser);
	    			
	    		}
	    		
	    		FileOutputStream fs = new FileOutputStream(pfile);
	    		try {
	    			groupProperties.store(fs,"Group Properties");
	    		} finally {
	    			fs.close();
	    		}
	    		
	    	}    	
	    	
    	} catch (Exception e) {
    		// A read or write failure is only printed, and the group keeps whatever fields were
    		// set before the failure.
    		e.printStackTrace();
    	}
    	
    }
	
    public Vector getSubGroups() throws RemoteException {
    	
    	Vector groups = new Vector();
    	
    	File[] dirList = groupDirectory.listFiles();
    	
    	// listFiles returns null when the path is not a readable directory, so an empty vector is
    	// returned.
    	if(dirList == null) return groups;
    	
    	for(int i = 0; i < dirList.length; i++) {
    		
    		if(dirList[i].isDirectory()) {
    			// Every call builds new group objects with this group as parent. Each one's
    			// constructor may write its own group.properties.
    			ResourceGroupImpl g = new ResourceGroupImpl(dirList[i],this, null);
    			groups.add(g);
    		}
    		
    	}
    	
    	return groups;
     	
    }
    
    
	public Vector getMembers() throws RemoteException {

		Vector members = new Vector();
		
    	File[] dirList = groupDirectory.listFiles();
    	
    	if(dirList == null) return members;
    	
    	for(int i = 0; i < dirList.length; i++) {
    		
    		if(dirList[i].isDirectory()) {
    			ResourceGroupImpl g = new ResourceGroupImpl(dirList[i],this,null);
    			members.add(g);
    		} else {
    			
    			try {
    				// The group.properties test ignores case, but the "_properties" suffix test is
    				// case-sensitive.
    				if(!dirList[i].getName().equalsIgnoreCase("group.properties") && !dirList[i].getName().endsWith("_properties") ) {
	    				RemoteFile rf = new RemoteFile(dirList[i]);
	    				members.add(rf);
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		
    	}
    	
    	return members;
    	
	}
	
	public BulkEmailBroadcastGroup newSubGroup(String groupName, BulkEmailServerUserContext userContext) 
			throws RemoteException {
		
		File subdir = new File(BulkEmailUtils.joinPath(groupDirectory.getAbsolutePath(), groupName));
		boolean inside;
		try {
			// The canonical parent of the new directory must be this directory. For example, "a/b"
			// resolves under root/a and "../x" resolves outside the tree, so both are rejected. A
			// canonicalisation error also counts as outside.
			inside = groupDirectory.getCanonicalFile().equals(subdir.getCanonicalFile().getParentFile());
		} catch (IOException ioe) {
			inside = false;
		}
		if(!inside) {
			throw new RemoteException(properties.getProperty("GroupCreationFailed.txt"));
		}
		if(subdir.exists()) {
			throw new RemoteException(properties.getProperty("GroupExists.txt"));
		}

		// mkdir creates only one level and returns false on failure, for example when the parent
		// disappears.
		if(!subdir.mkdir()) {
			throw new RemoteException(properties.getProperty("GroupCreationFailed.txt"));
		}

		// Building the group writes its group.properties with a fresh moniker and the creating
		// user.
		InternalGroup ig = new ResourceGroupImpl(subdir, this, userContext);
		
		Properties pl = ig.getProperties();
		Enumeration e = groupProperties.keys();
		
		while(e.hasMoreElements()) {
			String key = e.nextElement().toString();
			// Every other key is copied, with names compared ignoring case, and replaces any
			// same-named key in the new group's properties, including CreationTime.
			if(!key.equalsIgnoreCase("Moniker")
					&& !key.equalsIgnoreCase("Description")
					&& !key.equalsIgnoreCase("DisplayKey") 
					&& !key.equalsIgnoreCase("LastModifiedUser")
					){ pl.setProperty(key,groupProperties.getProperty(key));
			}
		}
		
		ig.setGroupProperties(pl);
		
		return ig;
		
	}
	
	/**
	 * @return Returns the root directory, used in the GroupPath algorithm
	 */
	
	protected String getAbsoluteRootPath() {
		
		// Always the global root, whichever directory this group wraps.
		return BulkEmailUtils.getRootDir().getAbsolutePath();
		
	}
	
	/**
	 * 
	 * This method is not supported by Resource Directories.
	 * @throws RemoteException
	 */
	
	public BulkEmailBroadcast moveBroadcast(BulkEmailBroadcast b) throws RemoteException {
		
		throw new RemoteException("Not supported by resource groups.");
		
	}
	
	public BulkEmailBroadcastGroup getParentGroup() throws RemoteException {
		
		if(parentGroup != null) {
			return parentGroup;
		}
		
		// With no recorded parent, one is built from the parent directory only when the group path
		// is longer than one character. Otherwise this returns null, because parentGroup is null
		// on that path.
		if(getGroupPath().length() > 1) {
			return new ResourceGroupImpl(groupDirectory.getParentFile(),null,null); 
		}
		
		return parentGroup;
	}
	
	/**
	 * 
	 * This method is not supported by Resource Directories.
	 * @throws RemoteException
	 */

	public void addBroadcast(BulkEmailBroadcast b) throws RemoteException {

		throw new RemoteException("Not supported by resource groups.");
		
	}
	
	/**
	 * 
	 * This method is not supported by Resource Directories.
	 * @throws RemoteException
	 */
	
	public void moveGroup(BulkEmailBroadcastGroup movee, BulkEmailServerUserContext userContext) 
	throws RemoteException {

		throw new RemoteException("Not implemented yet for resource groups.");
		
	}
	
	public void renameGroup(String groupName, BulkEmailServerUserContext userContext) 
	throws RemoteException {

		// Renaming is left entirely to FileBroadcastGroupImpl.
		super.renameGroup(groupName,userContext);
		
		
	}
    
}
