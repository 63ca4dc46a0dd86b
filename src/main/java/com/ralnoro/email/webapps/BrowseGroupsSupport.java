/*
 * Builds Swing tree models of a bulk email server's broadcast groups or resource groups for a
 * browse page, from settings passed in through the bean setters. The server connection is opened
 * lazily by getSDMServer with the user and an encoded password taken from password or session, and
 * it is reused by every later call until closeSDMServer. getTreeModel and getResourceTreeModel
 * each create the root node and then recurse through addSubNodes or addResourceSubNodes, asking
 * the server for each group's children. While a tree is built, the group whose path matches
 * selectedPath, ignoring case, is kept in selectedNode, and createNode gives each group node a
 * JavaScript link that carries the escaped path.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.servlet.tbeans.models.TreeNode;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.lang.StringUtils;

public class BrowseGroupsSupport
{
    /**
     * Server and user are handed to the connection factory only when getSDMServer first connects,
     * so changing them after that has no effect on the open connection.
     */
    private String server = "localhost";
    private String user = "anonymous";
    /**
     * Plain or already-encoded password; when it is null, getSecurityUtilEncodedPassword fills it
     * in from session.
     */
    private String password;
    private String session;
    /**
     * Cached result of getSecurityUtilEncodedPassword; once it is set, it is returned unchanged
     * even if password or session changes later.
     */
    private String securityEncodedPassword;
    
    /**
     * Group path to mark as selected; it is compared with each group's path ignoring case, and a
     * null value matches no group.
     */
    private String selectedPath;
    
    private boolean resource;
    /**
     * When true, the trees also hold broadcasts or files as disabled leaves; when false, only
     * subgroups are fetched.
     */
    private boolean showAllItems;
    /**
     * Set only as a side effect of building a tree; it stays null until a tree model method runs
     * or when no group path matches.
     */
    private TreeNode selectedNode;   
    
	/**
	 * One connection, shared by both tree builders and by every recursive child lookup.
	 */
	private BulkEmailServer sdmServer;
    
    /**
     * Get server
     * @return String
     */
    public String getServer()
    {
        return server;
    }
    
    /**
     * Set server
     * @param string
     */
    public void setServer(String string)
    {
        server = string;
    }
    
    /**
     * Get user
     * @return String
     */
    public String getUser()
    {
        return user;
    }
    
    /**
     * Set user
     * @param string
     */
    public void setUser(String string)
    {
        user = string;
    }
    
    /**
     * Get password
     * @return String
     */
    public String getPassword()
    {
        return password;
    }
    
    /**
     * Set password
     * @param string
     */
    public void setPassword(String string)
    {
        password = string;
    }
    
    /**
     * Get session
     * @return String
     */
    public String getSession()
    {
        return session;
    }
    
    /**
     * Set session
     * @param string
     */
    public void setSession(String string)
    {
        session = string;
    }
    
    /**
     * @return Whether a browse resource tree.
     */
    public boolean isResource()
    {
        return resource;
    }
    
    /**
     * @param b Set to browse resource tree.
     */
    public void setResource(boolean b)
    {
        resource = b;
    }
    
    /**
     * @return Get the selected path.
     */
    public String getSelectedPath()
    {
        return selectedPath;
    }
    
    /**
     * @param s Set the selected path.
     */
    public void setSelectedPath(String s)
    {
        selectedPath = s;
    }
    
    /**
     * Get the selected node.
     * @return TreeNode
     */
    public TreeNode getSelectedNode()
    {
        return selectedNode;
    }

    /**
     * Get showAllItems
     * @return boolean
     */
    public boolean isShowAllItems()
    {
        return showAllItems;
    }
    

    /**
     * Set showAllItems
     * @param b The showAllItems to set
     */
    public void setShowAllItems(boolean b)
    {
        showAllItems = b;
    }
    
    /**
     * Return the SDM Server. If not connected to the server yet, attempt to do so.
     * @return Server connected to the server
     * @throws RemoteException
     */
    public BulkEmailServer getSDMServer() throws RemoteException
    {
        // Connects only on the first call; if the factory throws, the field stays null and the
        // next call tries again.
        if (sdmServer == null)
        {
            this.sdmServer = BulkEmailClientConnectionFactory.getServerConnection(this.server, this.user, this.getSecurityUtilEncodedPassword(), false);
        }
        
        return sdmServer;
    }
    
    /**
     * Return the encoded password to be used with SecurityUtil.
     * @return String an encoded password
     */
    public String getSecurityUtilEncodedPassword()
    {
        // Derived once, with password tried first and session second; if both are null, the result
        // is null and that null is what the connection factory receives.
        if (securityEncodedPassword == null)
        {
            if (this.password == null)
            {
                if (session != null)
                {
                    this.password = session;
                }
            }
            if (this.password != null)
            {
                // A password that already starts with this prefix is kept unchanged, so it is not
                // encoded a second time; any other value goes through
                // SecurityUtils.encodePassword.
                if (password.startsWith("{sas001}"))
                {
                    this.securityEncodedPassword = this.password;
                }
                else
                {
                    this.securityEncodedPassword = SecurityUtils.encodePassword(this.password);
                }
            }
        }
        return securityEncodedPassword;
    }

    /**
     * Returns the tree model representing the contents of the BulkEmail Server.
     * @return DefaultTreeModel
     * @throws RemoteException
     */
    public DefaultTreeModel getTreeModel() throws RemoteException
    {
        Properties serverProps;
        BulkEmailBroadcastGroup rootGroup;
        TreeNode rootGroupNode;
        
        // Properties are fetched once and passed down the recursion, so broadcast icons can be
        // chosen without asking the server again.
        serverProps = getSDMServer().getServerProperties();
        // The group returned for a null argument becomes the top node, which shows its path as
        // text instead of its name.
        rootGroup = getSDMServer().getBroadcastGroup(null);
        rootGroupNode = createNode(rootGroup.getGroupPath(), rootGroup.getMoniker(), rootGroup.getGroupPath(), rootGroup.getGroupPath(), "BulkEmailFolder.gif", "BulkEmailFolderOpen.gif", null);
        rootGroupNode.setExpanded(true);
        // The root is checked before any child, so on a match it wins, and the later null checks
        // keep children from replacing it.
        if (rootGroup.getGroupPath().equalsIgnoreCase(selectedPath))
        {
            selectedNode = rootGroupNode;
        }
        
        // The real root is wrapped in an unlabelled parent node, and that parent becomes the model
        // root.
        TreeNode invisbleRootNode = new TreeNode();
        invisbleRootNode.add(rootGroupNode);
        this.addSubNodes(rootGroup, rootGroupNode, serverProps);
        
        return new DefaultTreeModel(invisbleRootNode);
    }
    
    private void addSubNodes(BulkEmailBroadcastGroup parentGroup, TreeNode parentNode, Properties serverProps) throws RemoteException
    {
        Vector content;
        
        // With showAllItems, members mix groups and broadcasts; otherwise only subgroups are
        // returned and the else branch below is never reached.
        if (isShowAllItems())
        {
            content = getSDMServer().getGroupMembers(parentGroup);
        }
        else
        {
            content = getSDMServer().getSubGroups(parentGroup);
        }
        // Members are expected to be groups or broadcasts, because every non-group element is cast
        // to BulkEmailBroadcast.
        Iterator i = content.iterator();
        while (i.hasNext())
        {
            Object object = i.next();
            if (object instanceof BulkEmailBroadcastGroup)
            {
                BulkEmailBroadcastGroup group =  (BulkEmailBroadcastGroup) object;
                TreeNode newNode = createNode(group.getName(), group.getMoniker(), group.getGroupPath(), group.getGroupPath(), "BulkEmailFolder.gif", "BulkEmailFolderOpen.gif", null);
                parentNode.add(newNode);
                // Only the first matching group in depth-first order becomes selectedNode.
                if (selectedNode == null && group.getGroupPath().equalsIgnoreCase(selectedPath))
                {
                    selectedNode = newNode;
                }
                // Recurses depth-first with one server call per group, so a deep or wide hierarchy
                // means many remote calls.
                addSubNodes(group, newNode, serverProps);
            }
            else
            {
                BulkEmailBroadcast broadcast = (BulkEmailBroadcast) object;
                String icon = BroadcastUtil.getBroadcastIcon(serverProps, broadcast);
                // No URL is passed, so broadcast leaves get no link, and they are disabled; the
                // icon from BroadcastUtil serves as both the default and the disabled image.
                TreeNode newNode = createNode(broadcast.getName(), broadcast.getMoniker(), broadcast.getGroupPath() , null, icon, null, icon);
                newNode.setEnabled(false);
                parentNode.add(newNode);
            }
        }
    }
    
    /**
     * Only a non-null url produces a link, which calls the page's setSelectedPath JavaScript
     * function with the escaped path; a null expanded or disabled image is simply not set on the
     * node.
     */
    private TreeNode createNode(String text, String name, String title, String url, String defaultImage, String expandedImage, String disabledImage)
    {
        TreeNode newNode = new TreeNode();
        newNode.setText(text);
        newNode.setName(name);
        newNode.setTitle(title);
        if (url != null)
        {
            newNode.setURL("javascript:setSelectedPath('" + getEscapedPath(url) + "')");
        }
        newNode.setDefaultImage(defaultImage);
        if (expandedImage != null)
        {
            newNode.setExpandedImage(expandedImage);
        }
        if (disabledImage != null)
        {
            newNode.setDisabledImage(disabledImage);
        }
        return newNode;
    }
   
    /**
     * Returns the tree model representing the resources of the BulkEmail Server.
     * @return DefaultTreeModel
     * @throws RemoteException
     */
    public DefaultTreeModel getResourceTreeModel() throws RemoteException
    {
        Properties serverProps;
        ResourceGroup rootGroup;
        TreeNode rootGroupNode;
        
        serverProps = getSDMServer().getServerProperties();
        // Mirrors getTreeModel for resource groups and writes the same selectedNode field, so
        // whichever builder runs last decides the selection.
        rootGroup = getSDMServer().getResourceGroup(null);
        rootGroupNode = createNode(rootGroup.getGroupPath(), rootGroup.getMoniker(), rootGroup.getGroupPath(), rootGroup.getGroupPath(), "BulkEmailFolder.gif", "BulkEmailFolderOpen.gif", null);
        rootGroupNode.setExpanded(true);
        if (rootGroup.getGroupPath().equalsIgnoreCase(selectedPath))
        {
            selectedNode = rootGroupNode;
        }
        
        TreeNode invisbleRootNode = new TreeNode();
        invisbleRootNode.add(rootGroupNode);
        this.addResourceSubNodes(rootGroup, rootGroupNode, serverProps);
        
        return new DefaultTreeModel(invisbleRootNode);
    }
    
    private void addResourceSubNodes(ResourceGroup parentGroup, TreeNode parentNode, Properties serverProps) throws RemoteException
    {
        Vector content;
        
        // With showAllItems, members are resource groups or RemoteFile entries, and every
        // non-group element is cast to RemoteFile.
        if (isShowAllItems())
        {
            content = getSDMServer().getGroupMembers(parentGroup);
        }
        else
        {
            content = getSDMServer().getResourceSubGroups(parentGroup);
        }
        Iterator i = content.iterator();
        while (i.hasNext())
        {
            Object object = i.next();
            if (object instanceof ResourceGroup)
            {
                ResourceGroup group =  (ResourceGroup) object;
                TreeNode newNode = createNode(group.getName(), group.getMoniker(), group.getGroupPath(), group.getGroupPath(), "BulkEmailFolder.gif", "BulkEmailFolderOpen.gif", null);
                parentNode.add(newNode);
                if (selectedNode == null && group.getGroupPath().equalsIgnoreCase(selectedPath))
                {
                    selectedNode = newNode;
                }
                addResourceSubNodes(group, newNode, serverProps);
            }
            else
            {
                RemoteFile file = (RemoteFile) object;
                String icon = file.getIconName();
                // A file node uses the file name for both its text and its name, and its resource
                // path as the title.
                TreeNode newNode = createNode(file.getName(), file.getName(), file.getResourcePath() , null, icon, null, icon);
                newNode.setEnabled(false);
                parentNode.add(newNode);
            }
        }
    }
    
    /**
     * Escape the path for use inside a single-quoted JavaScript string literal
     * @param path
     * @return String
     */
    private String getEscapedPath(String path)
    {
        // Keeps ASCII letters, digits, underscore, hyphen, dot and slash as they are; every other
        // char becomes a JavaScript escape made of a backslash, the letter u and four hex digits,
        // so quotes and backslashes cannot end the single-quoted literal. For example, a space
        // becomes backslash, u, 0, 0, 2, 0.
        StringBuilder escaped = new StringBuilder(path.length());
        for (int i = 0; i < path.length(); i++)
        {
            char c = path.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '_' || c == '-' || c == '.' || c == '/')
            {
                escaped.append(c);
            }
            else
            {
                // The format pads to four lowercase hex digits, and a char never exceeds four, so
                // characters outside the BMP come out as two escaped surrogate halves.
                escaped.append(String.format("\\u%04x", Integer.valueOf(c)));
            }
        }

        return escaped.toString();
    }
    /**
     * Closes the SDM Server connection.
     * @throws RemoteException
     */
    public void closeSDMServer() throws RemoteException
    {
        // Does nothing when getSDMServer never connected.
        if (this.sdmServer != null)
        {
           sdmServer.close();  
        }
    }
}
