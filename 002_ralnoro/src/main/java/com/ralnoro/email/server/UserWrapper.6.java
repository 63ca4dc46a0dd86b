package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailBroadcastGroupProxy;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.email.rmi.rss.InternalRssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.server.standalone.FileBroadcastGroup;
import com.ralnoro.email.server.standalone.ResourceGroupImpl;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;
import javax.swing.ImageIcon;

public class UserWrapper extends UnicastRemoteObject implements BulkEmailServer
{
	/** The server we are located in.*/
	private ServerCore m_server = null;
	/** The user we are wrapping the server APIs for. */
	private String m_user = null;
	
	/** The address of the client host making the request. */
	private String m_clienthost = null;
	
	/** Access to valid user objects */
	private BulkEmailServerUserContext m_context = null;
	
	/** Adds logs messages to system*/
	private BulkEmailServerLog m_log = null;
	
	private int m_auth_level = 1;
	
	private int m_logging_level = 1;
	
	/** System global properties */
	private Properties m_props = BulkEmailUtils.getProperties();
	
	/**
	 * Returns true if the given file lies directly inside the given folder.
	 */
	private static boolean isDirectChild(File folder, File f)
	throws IOException
	{
		File parent = f.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(folder.getCanonicalFile());
	}
	
	public RemoteFile renameResourceFile(RemoteFile file, String newName)
	throws RemoteException
	{
		if (getConfigObject().getServerMode() == 2)
		{
			throw new RemoteException(m_props.getProperty("InvalidMethod.txt"));
		}
	
		if (m_auth_level < 2)
		{
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		
		if (m_logging_level >= 2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "renameResourceFile");
			m_log.addNote(m);
		}
		
		/** 
		 * Check and see if we can write to this thing.
		 */
		InternalGroup ig = new ResourceGroupImpl(file.getFile().getParentFile(), null, null);
		
		if (m_context.getAuthLevel() != 4)
		{
			if (!ig.canWrite(m_context))
			{
				throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
			}
			
			if (!ig.canRead(m_context))
			{
				throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
			}
		}
	
		File folder = file.getFile().getParentFile();
		boolean inFolder;
		try
		{
			inFolder = isDirectChild(folder,
				new File(BulkEmailUtils.joinPath(folder.getAbsolutePath(), newName)));
		}
		catch (IOException e)
		{
			throw new RemoteException(e.getMessage());
		}
		if (!inFolder)
		{
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
	
		/**
		 * Try and find any properties objects that also need renaming.
		 */
		String np = "";
		File dest = null;
		
		File mf = new File(file.getFile().getAbsolutePath() + "_properties");
		if (mf.exists())
		{
			np = BulkEmailUtils.joinPath(mf.getParentFile().getAbsolutePath(), newName + "_properties");
			dest = new File(np);
			
			try
			{
				FileInputStream is = new FileInputStream(mf);
				FileOutputStream os = new FileOutputStream(dest);
				BulkEmailUtils.copyStream(is, os);
				
				/**
				 * Try and delete the old one.  If we can't, just truncate it.
				 */
				if (!mf.delete())
				{
					os = new FileOutputStream(mf);
					os.close();
				}
			}
			catch (Exception e)
			{
				throw new RemoteException(e.getMessage());
			}
		}
		
		np = BulkEmailUtils.joinPath(file.getFile().getParentFile().getAbsolutePath(), newName);
		dest = new File(np);
		File nnf = dest;
		if (!file.getFile().renameTo(dest))
		{
			throw new RemoteException(m_props.getProperty("ResRenameFailed.txt"));
		}
		
		Properties p = new Properties();
		p.put("Group", ig);
		p.put("User", m_context.getUserId());
		p.put("Resource", file);
        p.put("Action", "Rename");
		
		if (!m_res_loading)
	    {
		    SupervisorThread.getListenerManager().fireOnServerNotify("ResUpdate", p);
	    }
		
		try
		{
			return new RemoteFile(nnf);
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}
	
	/**
	 * Moves one file to another group.
	 */
	public RemoteFile moveResourceFile(ResourceGroup group, RemoteFile file)
    throws RemoteException
	{
	    if (getConfigObject().getServerMode() == 2)
		{
			throw new RemoteException(m_props.getProperty("InvalidMethod.txt"));
		}
	    
	    if (m_auth_level < 2)
		{
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		
		if (m_logging_level >= 2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "moveResourceFile");
			m_log.addNote(m);
		}
		
		/** 
		 * Check and see if we can write to this thing.
		 */
		InternalGroup ig = new ResourceGroupImpl(file.getFile().getParentFile(), null, null);
		
		if (m_context.getAuthLevel() != 4)
		{
			if (!ig.canWrite(m_context))
			{
				throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
			}
			
			if (!ig.canRead(m_context))
			{
				throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
			}
		}
	    
	    if (group == null)
	    {
	        group = new ResourceGroupImpl();
	    }
	    
	    /**
	     * Check and see if we can write to this directory.
	     */
	    ig = (InternalGroup)group;
		
		if (m_context.getAuthLevel() != 4)
		{
			if (!ig.canWrite(m_context))
			{
				throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
			}
			
			if (!ig.canRead(m_context))
			{
				throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
			}
		}
		
		String np = BulkEmailUtils.joinPath(BulkEmailUtils.getRootDir().getAbsolutePath(),
		    group.getGroupPath(), file.getName());
	    File dest = new File(np);
		File nnf = dest;
		/**
	     * Move the thing.
	     */
	    try
		{
			FileInputStream is = new FileInputStream(file.getFile());
			FileOutputStream os = new FileOutputStream(dest);
			BulkEmailUtils.copyStream(is, os);
			is.close();
			os.close();
			file.getFile().delete();
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
		
		np = BulkEmailUtils.joinPath(BulkEmailUtils.getRootDir().getAbsolutePath(),
		    group.getGroupPath(), file.getName() + "_properties");
	    dest = new File(np);
	    
	    /**
	     * Move the property file; an empty one is created if it doesn't exist.
	     */
	    try
		{
			FileOutputStream os = new FileOutputStream(dest);

	    	File mf = new File(file.getFile().getAbsolutePath() + "_properties");
	    	if (mf.exists())
	    	{
				FileInputStream is = new FileInputStream(mf);
				BulkEmailUtils.copyStream(is, os);
				is.close();
				os.close();
				mf.delete();
	    	}
	    	else
	    	{
	    		os.close();
	    	}
		}
		catch (Exception e)
		{
			throw new RemoteException(m_props.getProperty("ResRenameFailed.txt"));
		}
		
		Properties p = new Properties();
		p.put("Group", ig);
		p.put("User", m_context.getUserId());
		p.put("Resource", file);
        p.put("Action", "Move");
		
		if (!m_res_loading)
	    {
		    SupervisorThread.getListenerManager().fireOnServerNotify("ResUpdate", p);
	    }
		
		try
		{
			return new RemoteFile(nnf);
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}
	
	/**
	 * Replaces the contents of an existing resource file in its own group.
	 */
	public RemoteFile updateResourceFile(RemoteFile file, BulkEmailServerRemoteStream stream)
    throws RemoteException
	{
	    InternalGroup ig = new ResourceGroupImpl(file.getFile().getParentFile(), null, null);
	    return updateResourceFile((ResourceGroup)ig, file.getName(), stream);
	}
	
	/**
	 * Replaces the contents of an existing resource file in the given group.
	 */
	public RemoteFile updateResourceFile(ResourceGroup group, String fileName, BulkEmailServerRemoteStream stream)
    throws RemoteException
	{	
	    if (getConfigObject().getServerMode() == 2)
		{
			throw new RemoteException(m_props.getProperty("InvalidMethod.txt"));
		}
	    
	    if (m_auth_level < 2)
		{
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		
		if (m_logging_level >= 2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "updateResourceFile");
			m_log.addNote(m);
		}
		
	    if (group == null)
	    {
	        group = new ResourceGroupImpl();
	    }
	    
		/**
	     * Check and see if we can write to this directory.
	     */
	    InternalGroup ig = (InternalGroup)group;
		
		if (m_context.getAuthLevel() != 4)
		{
			if (!ig.canWrite(m_context))
			{
				throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
			}
			
			if (!ig.canRead(m_context))
			{
				throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
			}
		}
		
	    try
	    {
	        FileBroadcastGroup fg = (FileBroadcastGroup)ig;
	        
	        File nf = new File(BulkEmailUtils.joinPath(fg.getGroupFile().getAbsolutePath(), fileName));
	        if (!isDirectChild(fg.getGroupFile(), nf))
	        {
	        	throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
	        }
	        if (!nf.exists())
	        {
	        	throw new RemoteException(m_props.getProperty("ResNoExists.txt"));
	        }
	        
	        FileOutputStream os = new FileOutputStream(nf);
		    if (stream != null)
		    {
		        InputStream is = new BulkEmailServerStreamAdapter(stream);
	            BulkEmailUtils.copyStream(is, os);
		    }
		    else
		    {
		        os.close();
		    }
		    
		    RemoteFile rf = new RemoteFile(nf);
		    Properties mf = getResourceProperties(rf);
		    if (rf.getMimeType().indexOf("image") != -1)
	        {
	            try
	            {
	                Image ic;
	                Toolkit tk = Toolkit.getDefaultToolkit();
	                ic = tk.getImage(rf.getFile().getAbsolutePath());
	                ImageIcon icon = new ImageIcon(ic);
	                ic = icon.getImage();
	                if (ic != null)
	                {
	                    mf.setProperty("ImageWidth", Long.toString(ic.getWidth(null)));
	                    mf.setProperty("ImageHeight", Long.toString(ic.getHeight(null)));
	                    
	                    try
                        {
	                        /**
	                         * Determine the aspect ratio of the picture now at least.
	                         */
	                        double aspect = (double)ic.getWidth(null) / (double)ic.getHeight(null);
	                        mf.setProperty("ImageAspect", Double.toString(aspect));
                        }
                        catch (Exception eatit)
                        {
                            eatit.printStackTrace();
                        }
	                }
	            }
	            catch (java.lang.NoClassDefFoundError error)
	            {
	                error.printStackTrace();
	                mf.setProperty("ImageWidth", "100");
	                mf.setProperty("ImageHeight", "100");
	                mf.setProperty("ImageAspect", "1");
	            }
	            catch (Exception ex)
                {
                    ex.printStackTrace();
                    mf.setProperty("ImageWidth", "100");
                    mf.setProperty("ImageHeight", "100");
                    mf.setProperty("ImageAspect", "1");
                }
	        }
		    
		    mf.setProperty("ModifiedBy", m_context.getUserId());
		    setResourceProperties(rf, mf);
		    
		    Properties p = new Properties();
	        p.put("Group", ig);
	        p.put("User", m_context.getUserId());
	        p.put("Resource", rf);
	        p.put("Action", "Update");
	        
	        if (!m_res_loading)
		    {
			    SupervisorThread.getListenerManager().fireOnServerNotify("ResUpdate", p);
		    }
	        
	        return rf;
	    }
	    catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}
	
	/**
     * Set to true when Resource files are being loaded.
     */
    private static boolean m_res_loading = false;
    
    /**
     * Set to true when rss files are being loaded.
     */
    private static boolean m_rss_loading = false;
    
    /**
     * Set the state of resource loading.
     */
    public void setResourceLoading(boolean state)
	throws RemoteException
    {
        m_res_loading = state;
    }
    
    /**
     * Set the state of rss loading.
     */
    public void setRssLoading(boolean state)
	throws RemoteException
    {
        m_rss_loading = state;
    }
	
	public ResourceGroup getResourceGroupByMoniker(String moniker)
	throws RemoteException
    {
	    Vector list = getAllResourceGroups();
	    
        if (moniker.equalsIgnoreCase("ResourceGroup_null") ||
            moniker.equalsIgnoreCase("ResourceGroup_root"))
        {
            ResourceGroup root =  getResourceGroup("\\");
            return root;
        }
        else
        {
            BulkEmailBroadcastGroupProxy hit = findGroup(list, moniker);

            if (hit != null)
            {
            	return (ResourceGroup)hit.getRemoteGroup();
            }
            else
            {
                if (hit == null)
                {
                    /**
                     * Check it against the root group as well.
                     */
                    ResourceGroup root =  getResourceGroup("\\");
                    if (root.getMoniker().equalsIgnoreCase(moniker))
                    {
                        return root;
                    }
                }
                throw new RemoteException(m_props.getProperty("NoGroupFound.txt"));
            }
        }
    }
	
	/**
	 * Returns the properties file associated with an uploaded resource file.
	 * Has the same name with _properties appended.
	 */
	public Properties getResourceProperties(RemoteFile rf)
		throws RemoteException
	{
	    if (getConfigObject().getServerMode() == 2)
		{
			throw new RemoteException(m_props.getProperty("InvalidMethod.txt"));
		}
	    
	    if (m_auth_level < 2)
		{
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		
		if (m_logging_level >= 2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "getResourceProperties");
			m_log.addNote(m);
		}
		
	    /** 
		 * Check and see if we can read this thing.
		 */
		InternalGroup ig = new ResourceGroupImpl(rf.getFile().getParentFile(), null, null);
		
		if (m_context.getAuthLevel() != 4)
		{
			if (!ig.canRead(m_context))
			{
				throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
			}
		}
	    
	    String np = rf.getFile().getAbsolutePath() + "_properties";
	    File nf = new File(np);
		Properties p = new Properties();
		try
		{
		    if (nf.exists())
		    {
			    FileInputStream is = new FileInputStream(nf);
			    p.load(is);
			    is.close();
			}
		    
		    if (rf.getMimeType().indexOf("image") != -1 && !p.containsKey("ImageWidth"))
	        {
	            try
	            {
	                Image ic;
	                Toolkit tk = Toolkit.getDefaultToolkit();
	                ic = tk.getImage(rf.getFile().getAbsolutePath());
	                ImageIcon icon = new ImageIcon(ic);
	                ic = icon.getImage();
	                if (ic != null)
	                {
	                    rf.getProperties().setProperty("ImageWidth", Long.toString(ic.getWidth(null)));
	                    rf.getProperties().setProperty("ImageHeight", Long.toString(ic.getHeight(null)));
	                    
	                    try
                        {
	                        /**
	                         * Determine the aspect ratio of the picture now at least.
	                         */
	                        double aspect = (double)ic.getWidth(null) / (double)ic.getHeight(null);
	                        rf.getProperties().setProperty("ImageAspect", Double.toString(aspect));
                        }
                        catch (Exception eatit)
                        {
                            eatit.printStackTrace();
                        }
	                }
	            }
	            catch (java.lang.NoClassDefFoundError error)
	            {
	                error.printStackTrace();
	                rf.getProperties().setProperty("ImageWidth", "100");
	                rf.getProperties().setProperty("ImageHeight", "100");
	                rf.getProperties().setProperty("ImageAspect", "1");
	            }
	            catch (Exception ex)
                {
                    ex.printStackTrace();
                    rf.getProperties().setProperty("ImageWidth", "100");
                    rf.getProperties().setProperty("ImageHeight", "100");
                    rf.getProperties().setProperty("ImageAspect", "1");
                }
	        }
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}

		return p;
	}
	
	/**
	 * Sets the properties for a given file upload.
	 */
	public Properties setResourceProperties(RemoteFile rf, Properties p)
		throws RemoteException
	{
	    if (getConfigObject().getServerMode() == 2)
		{
			throw new RemoteException(m_props.getProperty("InvalidMethod.txt"));
		}
	    
	    if (m_auth_level < 2)
		{
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		
		if (m_logging_level >= 2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "setResourceProperties");
			m_log.addNote(m);
		}
		
		/** 
		 * Check and see if we can write to this thing.
		 */
		InternalGroup ig = new ResourceGroupImpl(rf.getFile().getParentFile(), null, null);
		
		if (m_context.getAuthLevel() != 4)
		{
			if (!ig.canWrite(m_context))
			{
				throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
			}
		}
	    
	    String np = rf.getFile().getAbsolutePath() + "_properties";
	    File nf = new File(np);
	    try
	    {
	        FileOutputStream os = new FileOutputStream(nf);
		    p.store(os, "Resource Properties");
		    os.close();
	    }
	    catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
	    
	    /** 
		 * Fire a notification event to all interested parties.
		 */
		Properties ep = new Properties();
        ep.put("Group", ig);
        ep.put("User", m_context.getUserId());
        
        if (!m_res_loading)
	    {
		    SupervisorThread.getListenerManager().fireOnServerNotify("ResPropUpdate", ep);
	    }
	    
	    return p;
	}

	public void addRssFeedDefinition (RssFeedDefinition feedDef)
	throws RemoteException
	{
	    if (m_auth_level < 4)
		{
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}

		if (m_logging_level >= 2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "addRssFeedDefinition");
			m_log.addNote(m);
		}
	    
		try
		{
	        m_server.getRssFeedDefinitionManager().addRssFeedDefinition(feedDef);
	        FeedCacheExtension.resetIndexPages();
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
		
		Properties p = new Properties();
		p.put("Feed", feedDef);
		p.put("User", m_context.getUserId());
        p.put("Action", "Add");
		
		if (!m_rss_loading)
	    {
		    SupervisorThread.getListenerManager().fireOnServerNotify("RssUpdate", p);
	    }
	}
	
	public void removeRssFeedDefinition (RssFeedDefinition feedDef)
	throws RemoteException
	{
	    if (m_auth_level < 4)
		{
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}
		
		if (m_logging_level >= 2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "removeRssFeedDefinition");
			m_log.addNote(m);
		}
	    
		try
		{
			m_server.getRssFeedDefinitionManager().removeRssFeedDefinition(feedDef);
			
			/**
             * Remove the cached feed for this definition.
             */
            CachedFeed.removeCachedFeed(ServerCore.getInternalConnection(), feedDef.getMoniker());
            FeedCacheExtension.resetIndexPages();
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
		
		Properties p = new Properties();
		p.put("Feed", feedDef);
		p.put("User", m_context.getUserId());
        p.put("Action", "Remove");
		
		if (!m_rss_loading)
	    {
		    SupervisorThread.getListenerManager().fireOnServerNotify("RssUpdate", p);
	    }
	}
	
	public void updateRssFeedDefinition (RssFeedDefinition feedDef) 
	throws RemoteException
	{
	    if (m_auth_level < 4)
		{
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}

		if (m_logging_level >= 2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "updateRssFeedDefinition");
			m_log.addNote(m);
		}
	    
		try
		{
			m_server.getRssFeedDefinitionManager().updateRssFeedDefinition(feedDef);
			
			/**
             * Bind to the cached feed for the updated definition.
             */
            CachedFeed cf = CachedFeed.getCachedFeed(ServerCore.getInternalConnection(), feedDef.getMoniker());
            cf.bind();
            FeedCacheExtension.resetIndexPages();
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
		
		Properties p = new Properties();
		p.put("Feed", feedDef);
		p.put("User", m_context.getUserId());
        p.put("Action", "Update");
		
		if (!m_rss_loading)
	    {
		    SupervisorThread.getListenerManager().fireOnServerNotify("RssUpdate", p);
	    }
	}
	
	/**
	 * Lists the rss feed definitions this user can read, sorted.
	 * Use getRssFeedItems to pull the items of a feed.
	 */
	public Vector getRssFeedDefinitions()
	throws RemoteException
	{
	    if (m_logging_level >= 2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "getRssFeedDefinitions");
			m_log.addNote(m);
		}
	    
		try
		{
			Vector defs = m_server.getRssFeedDefinitionManager().getRssFeedDefinitions();
			/**
			 * Remove any definitions this user can't access.
			 */
			for (int i = defs.size() - 1; i >= 0; --i)
			{
				InternalRssFeedDefinition rfd = (InternalRssFeedDefinition)defs.get(i);
				if (m_context.getAuthLevel() != 4)
				{
					if (!rfd.canRead(m_context))
					{
						defs.remove(i);
					}
				}
			}
			
			Collections.sort(defs);
            return defs;
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}
	
	public RssFeedDefinition newRssFeedDefinition()
	throws RemoteException
	{
	    if (m_auth_level < 4)
		{
			throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));
		}

		if (m_logging_level >= 2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "newRssFeedDefinition");
			m_log.addNote(m);
		}
	    
		try
		{
	        return m_server.getRssFeedDefinitionManager().newRssFeedDefinition();
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}
	
	public Vector getRssFeedItems(String feedMoniker)
	throws RemoteException
	{
	    if (m_logging_level >= 2)
		{
			String m = BulkEmailUtils.formatMessage("UserLogMessage.txt",
				m_user, m_clienthost, "getRssFeedItems");
			m_log.addNote(m);
		}
	    
	    InternalRssFeedDefinition rfd = null;
		
		try
		{
		    rfd = (InternalRssFeedDefinition)m_server.getRssFeedDefinitionManager().lookupRssFeed(feedMoniker);
		    return rfd.getRssItems();
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}

}
