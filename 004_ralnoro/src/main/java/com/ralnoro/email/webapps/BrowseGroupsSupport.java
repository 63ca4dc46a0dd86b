/*
 * Builds tree models of the remote server's broadcast groups or resource groups, for a page where
 * the user picks a group. getTreeModel and getResourceTreeModel fetch the root group, wrap it in
 * an expanded node under an invisible root, then recurse through addSubNodes or
 * addResourceSubNodes, which create each node through createNode. Group nodes get a javascript
 * link carrying the escaped group path, while broadcast and file members become disabled nodes
 * with no link. While nodes are built, selectedPath is compared with each group path and the first
 * match is kept in selectedNode; showAllItems decides whether non-group members are fetched at
 * all.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.servlet.tbeans.models.TreeNode;

import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.lang.StringUtils;

/**
 * Web application support class for browsing bulk email groups.
 */
public class BrowseGroupsSupport extends AbstractSupport {
	/** Path of previously selected group. */
	private String selectedPath;
	/** True if selecting a resource group.  Else false, it's a broadcast group. */
	private boolean resource;
	/** True to show all group members, not only the subgroups. */
	private boolean showAllItems;
	/** Node representing the previously selected group. */
	private TreeNode selectedNode;
/**
 * isResource
 * @return boolean
 */
public boolean isResource() {
	return resource;
}
/**
 * setResource
 * @param t boolean
 */
public void setResource(boolean t) {
	resource = t;
}
/**
 * getSelectedPath
 * @return String
 */
public String getSelectedPath() {
	return selectedPath;
}
/**
 * setSelectedPath
 * @param path String
 */
public void setSelectedPath(String path) {
	selectedPath = path;
}
	/**
	 * Holds a node only after getTreeModel or getResourceTreeModel has run on this instance;
	 * selectedNode is only assigned while null, so a node kept from an earlier call stays.
	 */
	public TreeNode getSelectedNode() {
		return selectedNode;
	}
/**
 * isShowAllItems
 * @return boolean
 */
public boolean isShowAllItems() {
	return showAllItems;
}
/**
 * setShowAllItems
 * @param t boolean
 */
public void setShowAllItems(boolean t) {
	showAllItems = t;
	}

    public DefaultTreeModel getTreeModel(HttpServletRequest request) throws RemoteException {
		Properties properties  = getSDMServer2().getServerProperties();

         // Get the root group.
        BulkEmailBroadcastGroup rootGroup = getSDMServer2().getBroadcastGroup(
                null);

        // Create the tree node root.
        TreeNode rootGroupNode =
            createNode(rootGroup.getGroupPath(),
                       rootGroup.getMoniker(),
                       rootGroup.getGroupPath(),
                       rootGroup.getGroupPath(),
                       "BulkEmailFolder.gif",
                       "BulkEmailFolderOpen.gif",
                       null);
		rootGroupNode.setExpanded(true);
		// equalsIgnoreCase returns false for a null selectedPath, so with no prior selection the
		// root is not matched here.
		if (rootGroup.getGroupPath().equalsIgnoreCase(selectedPath))
			selectedNode = rootGroupNode;

        // Create the invisible tree node root and add
        // the tree node root as its only child
        TreeNode invisbleRootNode = new TreeNode();
        // The invisible node becomes the model's root, so the real root group is shown as its
        // single top-level child.
        invisbleRootNode.add(rootGroupNode);

        // Subgroups are matched against selectedPath before the fallback below, so a deeper match
        // wins over the root.
        addSubNodes(request, rootGroup, rootGroupNode, properties);

		// If we didn't find the selected node, set it to be the root.
		if (selectedNode == null) {
			// selectedPath is also rewritten so the page reports the root as the current
			// selection.
			selectedNode = rootGroupNode;
			selectedPath = rootGroup.getGroupPath();
	}

        return new DefaultTreeModel(invisbleRootNode);
    }

    private void addSubNodes(HttpServletRequest request, BulkEmailBroadcastGroup parentGroup,
        TreeNode parentNode, Properties properties) throws RemoteException {

		Vector members;
		// With showAllItems true the members include broadcasts as well as subgroups; otherwise
		// only groups come back and the else branch below is not reached.
		if (isShowAllItems())
			members = getSDMServer2().getGroupMembers(parentGroup);
		else
			members = getSDMServer2().getSubGroups(parentGroup);

		Properties props = BroadcastUtil.getProperties(request);

    for (Object object : members) {
        if (object instanceof BulkEmailBroadcastGroup) {
			BulkEmailBroadcastGroup group = (BulkEmailBroadcastGroup) object;
            String key = group.getProperties().getProperty("DisplayKey", null);
            String name = "";
			
            // With a DisplayKey the label comes from the request's properties; if that key is
            // absent there, the label is null.
            if (key == null) { //check for displayKey
                name = group.getName();
            } else {
                name = props.getProperty(key);
            }
			
            TreeNode node = createNode(name,
                group.getMoniker(),
                group.getGroupPath(),
                group.getGroupPath(),
                "BulkEmailFolder.gif",
                "BulkEmailFolderOpen.gif",
                null);
            parentNode.add(node);
			
			// The null check keeps the first match in depth-first, parent-before-children order,
			// e.g. paths "A" and "a" both match "A" but only the first node built is kept.
			if (selectedNode == null && group.getGroupPath().equalsIgnoreCase(selectedPath))
				selectedNode = node;

            // Recursion depth follows the group nesting, one remote call per group.
            addSubNodes(request, group, node, properties);
        } else {
			// Any member that is not a group is cast to a broadcast, so another type would throw
			// ClassCastException.
			BulkEmailBroadcast broadcast = (BulkEmailBroadcast) object;
            String icon = BroadcastUtil.getBroadcastIcon(properties, broadcast);
            TreeNode node = createNode(broadcast.getName(),
                broadcast.getMoniker(), broadcast.getGroupPath(), null, icon, null, icon);
			// Passing a null url to createNode leaves the node without a link, and disabling it
			// keeps only groups selectable.
			node.setEnabled(false);
			
            parentNode.add(node);
        }
    }
    }

	private TreeNode createNode(String text, String name, String title, String url, String defaultImage,
				String expandedImage, String disabledImage) {
		TreeNode node = new TreeNode();
		node.setText(text);
		node.setName(name);
		node.setTitle(title);
		if (url != null)
			node.setURL("javascript:setSelectedPath(" + getEscapedPath(url) + ")");
		node.setDefaultImage(defaultImage);
		
			// A null image leaves the TreeNode's own setting untouched rather than clearing it.
			if (expandedImage != null)
			node.setExpandedImage(expandedImage);
		
			if (disabledImage != null)
			node.setDisabledImage(disabledImage);
		
		return node;
	}
	
 	public DefaultTreeModel getResourceTreeModel(HttpServletRequest request) throws RemoteException {
		Properties properties  = getSDMServer2().getServerProperties();

 		// Get the root group.
        ResourceGroup rootGroup = getSDMServer2().getResourceGroup(null);

 		// Create the tree node root.
		TreeNode rootGroupNode =
			createNode(rootGroup.getGroupPath(),
					   rootGroup.getMoniker(),
					   rootGroup.getGroupPath(),
					   rootGroup.getGroupPath(),
					   "BulkEmailFolder.gif",
					   "BulkEmailFolderOpen.gif",
					   null);
		rootGroupNode.setExpanded(true);
		if (rootGroup.getGroupPath().equalsIgnoreCase(selectedPath))
			selectedNode = rootGroupNode;
		
		// Create the invisible tree node root and add
		// the tree node root as its only child
		TreeNode invisbleRootNode = new TreeNode();
		invisbleRootNode.add(rootGroupNode);

		addResourceSubNodes(request, rootGroup, rootGroupNode, properties);

		// Unlike getTreeModel there is no fallback to the root, so selectedNode stays null when no
		// group path matches and none was kept.
		return new DefaultTreeModel(invisbleRootNode);
	}	

	private void addResourceSubNodes(HttpServletRequest request, ResourceGroup parentGroup,
		TreeNode parentNode, Properties properties) throws RemoteException {
		Vector members;

		if (isShowAllItems())
			members = getSDMServer2().getGroupMembers(parentGroup);
		else
	   members = getSDMServer2().getResourceSubGroups(parentGroup);
		Properties props = BroadcastUtil.getProperties(request);


    for (Object object : members) {
        if (object instanceof ResourceGroup) {
            ResourceGroup group = (ResourceGroup) object;
            String key = group.getProperties().getProperty("DisplayKey", null);
            String name = "";
            if (key == null) { //check for displayKey
                name = group.getName();
            } else {
                name = props.getProperty(key);
            }
            TreeNode node = createNode(name,
                group.getMoniker(),
                group.getGroupPath(),
                group.getGroupPath(),
                "BulkEmailFolder.gif",
                "BulkEmailFolderOpen.gif",
                null);
            parentNode.add(node);
			
			if (selectedNode == null && group.getGroupPath().equalsIgnoreCase(selectedPath))
				selectedNode = node;
			
            addResourceSubNodes(request, group, node, properties);
        } else {
            // Non-group members here are cast to RemoteFile; the file name serves as both text and
            // name, and the resource path as the title.
            RemoteFile file = (RemoteFile) object;
            String icon = file.getIconName();
            TreeNode node = createNode(file.getName(), file.getName(),
                file.getResourcePath(), null, icon,
                null, icon);
            node.setEnabled(false);
            parentNode.add(node);
        }
    }
		}

	private String getEscapedPath(String path) {
		// Backslashes are doubled so the JavaScript string keeps them literally, e.g. a\b yields
		// %22a\\b%22.
		return "%22" + StringUtils.replace(path, "\\", "\\\\") + "%22";
}
	}
