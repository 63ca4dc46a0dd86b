package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.GroupProxyImpl;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.email.send.ThrottleManager;
import com.ralnoro.email.server.standalone.FileBroadcastGroup;
import com.ralnoro.email.server.standalone.ResourceGroupImpl;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;
import java.util.Vector;
import javax.swing.ImageIcon;

public class UserWrapper
    extends UnicastRemoteObject
    implements BulkEmailServer
{

    private String m_user = null;
    private String m_clienthost = null;
    private BulkEmailServerUserContext m_context = null;
    private BulkEmailServerLog m_log = null;
    private int m_auth_level = 1;
    private int m_logging_level = 1;
    private Properties m_props = BulkEmailUtils.getProperties();

    private static boolean m_res_loading = false;

/*----------------------------------------------------------------------
|	getRegisteredAppIds
 */
    public Vector getRegisteredAppIds() throws RemoteException
    {
        Vector list = new Vector();
        File apsDir = BulkEmailUtils.getAppIdsDir();
        File[] files = apsDir.listFiles();
        if(files != null)
        {
            for(int i=0; i<files.length; i++)
            {
                String n = files[i].getName();
                n = n.replaceAll("AppId_","");
                list.add(n);
            }
        }
        return list;
    }
/*----------------------------------------------------------------------
|	setThrottledDomains
 */
    public void setThrottledDomains(java.util.Properties plist) throws RemoteException
    {
        if(m_auth_level != 4)
            throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));

        ThrottleManager.setThrottledDomains(plist);
    }
/*----------------------------------------------------------------------
|	getThrottledDomains
 */
    public java.util.Properties getThrottledDomains() throws RemoteException
    {
        if(m_auth_level != 4)
            throw new RemoteException(m_props.getProperty("PermissionDenied.txt"));

        return ThrottleManager.getThrottledDomains();
    }
/*----------------------------------------------------------------------
|	getUpdatedJars
 */
    public Vector getUpdatedJars() throws RemoteException
    {
        try
        {
            Vector rml = new Vector();
            Vector raw = BulkEmailUtils.getDirectoryList("!BULK_HOME/jars");
            for(int i=0; i<raw.size(); i++)
            {
                File f = (File)raw.get(i);
                RemoteFile rf = new RemoteFile(f);
                rml.add(rf);
            }
            return rml;
        }
        catch(Exception e)
        {
            throw new RemoteException(e.getMessage());
        }
    }

/*----------------------------------------------------------------------
|	fireServerNotification
 */
    public void fireServerNotification(
        String reason,
        Properties parms
    ) throws RemoteException
    {
        parms.put("User",m_context.getUserId());
        SupervisorThread.getListenerManager().fireOnServerNotify(reason,parms);
    }

/*----------------------------------------------------------------------
|	getAllResourceGroups
 */
    public Vector getAllResourceGroups() throws RemoteException
    {
        if(getConfigObject().getServerMode() == 2)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        Vector sg = getResourceSubGroupProxies(null);
        for(int i=0; i<sg.size(); i++)
        {
            populateProxy((GroupProxyImpl)sg.get(i));
        }
        return sg;
    }
/*----------------------------------------------------------------------
|	getResourceSubGroups
 */
    public Vector getResourceSubGroups(ResourceGroup group) throws RemoteException
    {
        if(getConfigObject().getServerMode() == 2)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        if(m_logging_level >= 3)
        {
            String m = BulkEmailUtils.formatMessage(
                            "UserLogMessage.txt",
                            m_user,
                            m_clienthost,
                            "getResourceSubGroups");
            m_log.addNote(m);
        }
        
        if(group == null) group = new ResourceGroupImpl();
        Vector list = ((InternalGroup)group).getSubGroups();
        
        if(m_context.getAuthLevel() != 4)
        {
            if(group == null)
            {
                group = getResourceGroup("\\");
                InternalGroup ig = (InternalGroup)group;
                if(!ig.canRead(m_context)) return new Vector();
            }
            for(int i=0; i<list.size(); i++)
            {
                Object o = list.get(i);
                if(o instanceof InternalGroup)
                {
                    InternalGroup ig = (InternalGroup)o;
                    if(!ig.canRead(m_context))
                    {
                        list.remove(o);
                        i--;
                    }
                }
            }
        }
        return list;
    }
/*----------------------------------------------------------------------
|	getResourceSubGroupProxies
 */
    public Vector getResourceSubGroupProxies(
        ResourceGroup group
    ) throws RemoteException
    {
        if(getConfigObject().getServerMode() == 2)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        Vector v = getResourceSubGroups(group);
        Vector v2 = new Vector();
        
        for(int i=0; i<v.size(); i++)
        {
            BulkEmailBroadcastGroup ng = (BulkEmailBroadcastGroup)v.get(i);
            
            GroupProxyImpl ngp = new GroupProxyImpl(
                                        ng.getName(),
                                        ng.getGroupPath(),
                                        ng.getLastModified(),
                                        ng,
                                        ng.getProperties());
            
            v2.add(ngp);
        }
        return v2;
    }
/*----------------------------------------------------------------------
|	getResourceSubGroupProxiesAll
 */
    public Vector getResourceSubGroupProxiesAll(
        ResourceGroup group
    ) throws RemoteException
    {
        if(getConfigObject().getServerMode() == 2)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        Vector groupProxies = new Vector();
        getResourceSubGroupProxiesRecurse(group,groupProxies);
        return groupProxies;
    }
/*----------------------------------------------------------------------
|	getResourceSubGroupProxiesRecurse
 */
    private void getResourceSubGroupProxiesRecurse(
        ResourceGroup group,
        Vector groupProxiesToAppend
    ) throws RemoteException
    {
        Vector v = getResourceSubGroups(group);
        
        for(int i=0; i<v.size(); i++)
        {
            BulkEmailBroadcastGroup ng = (BulkEmailBroadcastGroup)v.get(i);
            
            GroupProxyImpl ngp = new GroupProxyImpl(
                                        ng.getName(),
                                        ng.getGroupPath(),
                                        ng.getLastModified(),
                                        ng,
                                        ng.getProperties());
            
            groupProxiesToAppend.add(ngp);
            ResourceGroup ng2 = (ResourceGroup)ng; 
            getResourceSubGroupProxiesRecurse(ng2,groupProxiesToAppend);
        }
    }
/*----------------------------------------------------------------------
|	getResourceGroup
 */
    public ResourceGroup getResourceGroup(
        String groupPath
    ) throws RemoteException
    {
        if(getConfigObject().getServerMode() == 2)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        if(m_logging_level >= 3)
        {
            String m = BulkEmailUtils.formatMessage(
                            "UserLogMessage.txt",
                            m_user,
                            m_clienthost,
                            "getResourceGroup");
            m_log.addNote(m);
        }
        ResourceGroup g = BulkEmailUtils.getResourceGroup(groupPath);
        
        if(m_context.getAuthLevel() != 4)
        {
            InternalGroup ig = (InternalGroup)g;
            if(!ig.canRead(m_context))
            {
                throw new RemoteException(
                            m_props.getProperty("PermissionDenied.txt"));
            }
        }
                            
        
        return g;
    }
/*----------------------------------------------------------------------
|	getResourceGroupMembers
 */
    public Vector getResourceGroupMembers(
        ResourceGroup group
    ) throws RemoteException
    {
        if(getConfigObject().getServerMode() == 2)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        if(m_logging_level >= 3)
        {
            String m = BulkEmailUtils.formatMessage(
                            "UserLogMessage.txt",
                            m_user,
                            m_clienthost,
                            "getResourceGroupMembers");
            m_log.addNote(m);
        }
        if(group == null) group = new ResourceGroupImpl();
        InternalGroup ig = (InternalGroup)group;
        
        if(m_context.getAuthLevel() != 4 && !ig.canRead(m_context))
        {
            throw new RemoteException(
                        m_props.getProperty("PermissionDenied.txt"));
        }
                            
        return ig.getMembers();
    }
/*----------------------------------------------------------------------
|	createResourceGroup
 */
    public ResourceGroup createResourceGroup(ResourceGroup parentGroup,String name)
        throws RemoteException
    {
        if(getConfigObject().getServerMode() == 2)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        if(m_auth_level < 2)
        {
            throw new RemoteException(
                        m_props.getProperty("PermissionDenied.txt"));
        }
        if(m_logging_level >= 3)
        {
            String m = BulkEmailUtils.formatMessage(
                            "UserLogMessage.txt",
                            m_user,
                            m_clienthost,
                            "createResourceGroup");
            m_log.addNote(m);
        }

        if(ServerCore.m_server_properties.getProperty(
                            "AllowSpacesInGroupName",
                            "true")
                .equalsIgnoreCase("false") &&
           name.indexOf(' ') != -1)
        {
            StringBuffer buff = new StringBuffer(
                m_props.getProperty("GroupCreationFailed.txt"));
            buff.append(" ");
            buff.append(m_props.getProperty("GroupNameContainsSpaces.txt"));
            throw new RemoteException(buff.toString());
        }

        if(parentGroup == null) parentGroup = new ResourceGroupImpl();
        InternalGroup ig = (InternalGroup)parentGroup;
        
        if(m_context.getAuthLevel() != 4)
        {
            if(!ig.canWrite(m_context))
            {
                throw new RemoteException(
                            m_props.getProperty("PermissionDenied.txt"));
            }
            if(!ig.canRead(m_context))
            {
                throw new RemoteException(
                            m_props.getProperty("PermissionDenied.txt"));
            }
        }

        ResourceGroup rg =
            (ResourceGroup)ig.newSubGroup(name,m_context);

        Properties p = new Properties();
        p.put("Group",rg);
        p.put("User",m_context.getUserId());
        p.setProperty("CreatedBy",m_context.getUserId());
        p.put("Action","Create");
        
        if(!m_res_loading)
        {
            SupervisorThread.getListenerManager().fireOnServerNotify(
                "ResGroupUpdate",p);
        }
                                            
        return rg;
    }
/*----------------------------------------------------------------------
|	removeResourceGroup
 */
    public void removeResourceGroup(ResourceGroup group)
        throws RemoteException
    {
        if(getConfigObject().getServerMode() == 2)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        if(m_auth_level < 2)
        {
            throw new RemoteException(
                        m_props.getProperty("PermissionDenied.txt"));
        }
        if(m_logging_level >= 3)
        {
            String m = BulkEmailUtils.formatMessage(
                            "UserLogMessage.txt",
                            m_user,
                            m_clienthost,
                            "deleteResourceGroup");
            m_log.addNote(m);
        }
        InternalGroup ig = (InternalGroup)group;
        
        if(m_context.getAuthLevel() != 4)
        {
            if(!ig.canWrite(m_context))
            {
                throw new RemoteException(
                                m_props.getProperty("PermissionDenied.txt"));
            }
            if(!ig.canRead(m_context))
            {
                throw new RemoteException(
                                m_props.getProperty("PermissionDenied.txt"));
            }
        }
 
        ig.removeGroup();
        
        Properties p = new Properties();
        p.put("Group",ig);
        p.put("User",m_context.getUserId());
        p.put("Action","Remove");
        
        if(!m_res_loading)
        {
            SupervisorThread.getListenerManager().fireOnServerNotify(
                "ResGroupUpdate",p);
        }
        
    }
/*----------------------------------------------------------------------
|	renameResourceGroup
 */
    public ResourceGroup renameResourceGroup(ResourceGroup group,String newName)
        throws RemoteException
    {
        if(getConfigObject().getServerMode() == 2)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        if(m_auth_level < 2)
        {
            throw new RemoteException(
                        m_props.getProperty("PermissionDenied.txt"));
        }
        if(m_logging_level >= 3)
        {
            String m = BulkEmailUtils.formatMessage(
                            "UserLogMessage.txt",
                            m_user,
                            m_clienthost,
                            "renameResourceGroup");
            m_log.addNote(m);
        }
        if(ServerCore.m_server_properties.getProperty(
                            "AllowSpacesInGroupName",
                            "true")
                .equalsIgnoreCase("false") &&
           newName.indexOf(' ') != -1)
        {
            StringBuffer buff = new StringBuffer(
                m_props.getProperty("GroupCreationFailed.txt"));
            buff.append(" ");
            buff.append(m_props.getProperty("GroupNameContainsSpaces.txt"));
            throw new RemoteException(buff.toString());
        }

        InternalGroup ig = (InternalGroup)group;
        
        if(m_context.getAuthLevel() != 4)
        {
            if(!ig.canWrite(m_context))
            {
                throw new RemoteException(
                                m_props.getProperty("PermissionDenied.txt"));
            }
            if(!ig.canRead(m_context))
            {
                throw new RemoteException(
                                m_props.getProperty("PermissionDenied.txt"));
            }
        }
        
        ig.renameGroup(newName,m_context);
        
        Properties p = new Properties();
        p.put("Group",ig);
        p.put("User",m_context.getUserId());
        p.put("Action","Rename");
        
        if(!m_res_loading)
        {
            SupervisorThread.getListenerManager().fireOnServerNotify(
                "ResGroupUpdate",p);
        }

        return (ResourceGroup)ig;
    }
/*----------------------------------------------------------------------
|	moveResourceGroup
 */
    public void moveResourceGroup(
        ResourceGroup source,
        ResourceGroup destination
    ) throws RemoteException
    {
        if(getConfigObject().getServerMode() == 2)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        InternalGroup iSource = (InternalGroup)source;
        InternalGroup iDestination = (InternalGroup)destination;
        
        if(m_auth_level < 2)
        {
            throw new RemoteException(
                        m_props.getProperty("PermissionDenied.txt"));
        }
        if(m_logging_level >= 2)
        {
            String m = BulkEmailUtils.formatMessage(
                            "UserLogMessage.txt",
                            m_user,
                            m_clienthost,
                            "moveResourceGroup");
            m_log.addNote(m);         
        }
        
        if(m_context.getAuthLevel() != 4)        
        {        
            InternalGroup ig = (InternalGroup)destination;
            if(ig == null) ig = (InternalGroup)getResourceGroup("\\");
            if(!ig.canWrite(m_context))
            {
                String m = BulkEmailUtils.formatMessage(
                                    "WriteAccessDenied.txt",
                                    ig.getGroupPath());
                throw new RemoteException(m);
            }
            ig = (InternalGroup)source.getParentGroup();
            if(ig == null) ig = (InternalGroup)getResourceGroup("\\");
            if(!ig.canWrite(m_context))
            {
                String m = BulkEmailUtils.formatMessage(
                                    "WriteAccessDenied.txt",
                                    ig.getGroupPath());
                throw new RemoteException(m);
            }            
        }
        iDestination.moveGroup(iSource,m_context);

        Properties p = new Properties();
        p.put("Group",iDestination);
        p.put("User",m_context.getUserId());
        
        if(!m_res_loading)
        {
            SupervisorThread.getListenerManager().fireOnServerNotify(
                "ResGroupUpdate",p);
        }

        return;
    }
/*----------------------------------------------------------------------
|	getResourceFile
 */
    public RemoteFile getResourceFile(String path)
        throws RemoteException
    {
        if(getConfigObject().getServerMode() == 2)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        return BulkEmailUtils.getResourceFile(path);
    }

/*----------------------------------------------------------------------
|	createResourceFile
 */
    public RemoteFile createResourceFile(
        ResourceGroup group,
        String fileName,
        String description,
        BulkEmailServerRemoteStream stream
    )
        throws RemoteException
    {
        if(getConfigObject().getServerMode() == 2)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        if(m_auth_level < 2)
        {
            throw new RemoteException(
                        m_props.getProperty("PermissionDenied.txt"));
        }
        if(m_logging_level >= 2)
        {
            String m = BulkEmailUtils.formatMessage(
                            "UserLogMessage.txt",
                            m_user,
                            m_clienthost,
                            "createResourceFile");
            m_log.addNote(m);
        }
        if(group == null) group = new ResourceGroupImpl();
        
        InternalGroup ig = (InternalGroup)group;
        if(m_context.getAuthLevel() != 4)
        {
        
            if(!ig.canWrite(m_context))
            {
                throw new RemoteException(
                                m_props.getProperty("PermissionDenied.txt"));
            }
            if(!ig.canRead(m_context))
            {
                throw new RemoteException(
                                m_props.getProperty("PermissionDenied.txt"));
            }
        }
        try
        {
            FileBroadcastGroup fg = (FileBroadcastGroup)ig;
            File nf = new File(
                            BulkEmailUtils.joinPath(
                                fg.getGroupFile().getAbsolutePath(),
                                fileName));
            if(!isInsideDir(fg.getGroupFile(), nf))
            {
                throw new RemoteException(
                                m_props.getProperty("PermissionDenied.txt"));
            }
            if(nf.exists())
            {
                throw new RemoteException(
                                m_props.getProperty("ResExists.txt"));
            }

            FileOutputStream os = new FileOutputStream(nf);
            if(stream != null)
            {
                InputStream is = new BulkEmailServerStreamAdapter(stream);
                BulkEmailUtils.copyStream(is, os);
            }
            else
            {
                os.close();
            }

            RemoteFile rf = new RemoteFile(nf);

            Properties mf = new Properties();
            mf.setProperty("CreationTime",
                            Long.toString(System.currentTimeMillis()));
            mf.setProperty("CreatedBy",
                            m_context.getUserId());
            mf.setProperty("ModifiedBy",
                            m_context.getUserId());
            if(description != null)
            {
                mf.setProperty("Description",description);
            }
            else
            {
                mf.setProperty("Description","");
            }
            mf.setProperty("WebEnabled",
                            ServerCore.m_server_properties.getProperty(
                                "DefaultWebAccess",
                                "true"));


//----------------------------------------------------------------------
// FROM THIS POINT DOWN WE ARE EXTRACTING METADATA INFORMATION.

            if(rf.getMimeType().indexOf("image") != -1)
            {
                
                try
                {
                    Image ic = Toolkit.getDefaultToolkit().getImage(
                                    rf.getFile().getAbsolutePath());
                    ImageIcon icon = new ImageIcon(ic);
                    ic = icon.getImage();
                    if(ic != null)
                    {
                        mf.setProperty("ImageWidth",
                            Long.toString(ic.getWidth(null)));
                        mf.setProperty("ImageHeight",
                            Long.toString(ic.getHeight(null)));
                        try
                        {
                            double aspect = (double)ic.getWidth(null) /
                                            ic.getHeight(null);
                            mf.setProperty("ImageAspect",
                                Double.toString(aspect));
                        }
                        catch (Exception eatit)
                        {
                            eatit.printStackTrace();
                        }
                        
                    }
                }
                 
                catch(NoClassDefFoundError error)
                {
                    error.printStackTrace();
                    mf.setProperty("ImageWidth",
                        "100");
                    mf.setProperty("ImageHeight",
                        "100");
                    mf.setProperty("ImageAspect",
                        "1");
                }
                
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    mf.setProperty("ImageWidth",
                        "100");
                    mf.setProperty("ImageHeight",
                        "100");
                    mf.setProperty("ImageAspect",
                        "1");
                }
            }
            if(rf.getMimeType().indexOf("text") != -1)
            {
                mf.setProperty("TextEncoding",
                    ServerCore.m_server_properties.getProperty("DefaultTextEncoding","UTF-8"));
            }
            
//----------------------------------------------------------------------

            nf = new File(
                            BulkEmailUtils.joinPath(
                                fg.getGroupFile().getAbsolutePath(),
                                fileName + "_properties"));
            if(!isInsideDir(fg.getGroupFile(), nf))
            {
                throw new RemoteException(
                                m_props.getProperty("PermissionDenied.txt"));
            }
            os = new FileOutputStream(nf);
            mf.store(os,"Resource Properties");
            os.close();
            rf.setProperties(mf);
             
            Properties p = new Properties();
            p.put("Group",ig);
            p.put("User",m_context.getUserId());
            p.put("Resource",rf);
            p.put("Action","Create");
        
            if(!m_res_loading)
            {
                SupervisorThread.getListenerManager().fireOnServerNotify(
                    "ResUpdate",p);
            }

            return rf;
        }
        catch(Exception e)
        {
            throw new RemoteException(e.getMessage());
        }
    }
/*----------------------------------------------------------------------
|	isInsideDir
 */
    private static boolean isInsideDir(File base, File f) throws IOException
    {
        String b = base.getCanonicalPath();
        String p = f.getCanonicalPath();
        if(!b.endsWith(File.separator)) b = b + File.separator;
        return p.startsWith(b);
    }
/*----------------------------------------------------------------------
|	removeResourceFile
 */
    public void removeResourceFile(RemoteFile file)
        throws RemoteException
    {
        if(getConfigObject().getServerMode() == 2)
        {
            throw new RemoteException(
                        m_props.getProperty("InvalidMethod.txt"));
        }
        if(m_auth_level < 2)
        {
            throw new RemoteException(
                        m_props.getProperty("PermissionDenied.txt"));
        }
        if(m_logging_level >= 2)
        {
            String m = BulkEmailUtils.formatMessage(
                            "UserLogMessage.txt",
                            m_user,
                            m_clienthost,
                            "removeResourceFile");
            m_log.addNote(m);
        }
        InternalGroup ig = new ResourceGroupImpl(
                                file.getFile().getParentFile(),
                                null,
                                null);
        
        if(m_context.getAuthLevel() != 4)
        {
            if(!ig.canWrite(m_context))
            {
                throw new RemoteException(
                                m_props.getProperty("PermissionDenied.txt"));
            }
            if(!ig.canRead(m_context))
            {
                throw new RemoteException(
                                m_props.getProperty("PermissionDenied.txt"));
            }
        }
        if(file.getFile().delete() == false)
        {
            throw new RemoteException(
                            m_props.getProperty("ResInUse.txt"));
        }
        else
        {
            ig.setLastModifiedUser(m_context.getUserId());
            
            Properties p = new Properties();
            p.put("Group",ig);
            p.put("User",m_context.getUserId());
            p.put("Resource",file);
            p.put("Action","Remove");
            
            if(!m_res_loading)
            {
                SupervisorThread.getListenerManager().fireOnServerNotify(
                    "ResUpdate",p);
            }
            
        }
        File mf = new File(file.getFile().getAbsolutePath() + "_properties");
        if(mf.exists() && mf.delete() == false)
        {
            throw new RemoteException(
                                m_props.getProperty("ResInUse.txt"));
        }
    }

}
