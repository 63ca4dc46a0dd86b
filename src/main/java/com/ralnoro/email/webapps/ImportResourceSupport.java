/*
 * Builds a Swing tree model of server resource groups and files for a resource picker, reading
 * group contents through getSDMServer2 and recursing into each subgroup by moniker. Bean
 * properties set before the call shape the result: types limits which MIME types appear, nomhtml
 * hides MHTML files and nolocked hides files someone holds an edit lock on. Each file node gets a
 * javascript URL that passes its resource path to setSelectedResource, while group nodes carry no
 * URL. Every call wraps its root node in a fresh invisible root, and on a server failure it stores
 * the error in message and returns the root as it stands.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.servlet.tbeans.models.TreeNode;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.lang.StringUtils;

public class ImportResourceSupport  extends AbstractSupport {
	
	/**
	 * Uppercased MIME types from the types property; null means files are not filtered by type.
	 */
	private List<String> typesMap = null;
	/**
	 * With the default "true", files carrying an EditLockUser property are left out of the tree.
	 */
	private String nolocked ="true";
	private String title = "";
	private String types = "";
	private String key = "";
	private String cburl = "";
	private String nomhtml = "";
	private String name= "";
	private boolean forEditContent = false;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	public String getNolocked() {
		return nolocked;
	}

	public void setNolocked(String nolocked) {
		this.nolocked = nolocked;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTypes() {
		return types;
	}

	public void setTypes(String types) {
		this.types = types;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getCburl() {
		return cburl;
	}

	public void setCburl(String cburl) {
		this.cburl = cburl;
	}

	public String getNomhtml() {
		return nomhtml;
	}

	public void setNomhtml(String nomhtml) {
		this.nomhtml = nomhtml;
	}

	/**
	 * This method retrieves resource tree from the server.
	 * 
	 * @return tree model rooted at the top resource group
	 * @throws RemoteException
	 * @throws UnsupportedEncodingException
	 */
	public DefaultTreeModel getResourceTreeModel(HttpServletRequest request)
			throws RemoteException, UnsupportedEncodingException {

		// A backslash is the top-level path, so the root node's text, name and title are all a
		// single backslash.
		TreeNode rootGroupNode = createNode("\\", "\\", "\\", null,
				"BulkEmailFolder.gif", "BulkEmailFolderOpen.gif");

		rootGroupNode.setExpanded(true);

		// A null group id makes the overload list the top-level group.
		return getResourceTreeModel(request, null, rootGroupNode);
	}

	public DefaultTreeModel getResourceTreeModel(HttpServletRequest request, String gid,
			TreeNode rootGroupNode) throws RemoteException,
			UnsupportedEncodingException {

		Properties props = BroadcastUtil.getProperties(request);
		String path ="\\";
		
		// Entries are split on commas without trimming, so "text/html,image/gif" gives TEXT/HTML
		// and IMAGE/GIF, while a space after the comma would stay part of the second entry and
		// stop it matching.
		if (types != null && types.trim().length() > 0 && !types.equalsIgnoreCase("null")) {
			this.typesMap = new ArrayList<String>();
			String filters[] = types.split(",");
			for (int i = 0; i < filters.length; i++) {
				typesMap.add(filters[i].toUpperCase());
			}
		}
		
		// A moniker that can't be resolved records the error in message and leaves the group
		// empty.
		if (gid != null  && !gid.equalsIgnoreCase("ResourceGroup_null")) {
			try {
				ResourceGroup g = getSDMServer2().getResourceGroupByMoniker(gid);
				path = g.getGroupPath();
				path = path ==null?"\\":path.trim();
				
			} catch (Exception ge) {
				message = ge.getMessage();
				TreeNode invisbleRootNode = new TreeNode();
				invisbleRootNode.add(rootGroupNode);
				return new DefaultTreeModel(invisbleRootNode);
			}
		}


		ResourceGroup g = null;
		try {
			// For the top-level path g stays null, and that null is what is passed on to
			// getResourceGroupMembers.
			if (!path.equalsIgnoreCase("\\"))
				g = getSDMServer2().getResourceGroup(path);
		} catch (Exception ge) {
			// The message puts the failing path and the error text on either side of an HTML
			// paragraph tag.
			message = path + "<p>" + ge.getMessage();
			TreeNode invisbleRootNode = new TreeNode();
			invisbleRootNode.add(rootGroupNode);
			return new DefaultTreeModel(invisbleRootNode);
		}

		List<Object> contents = null;
		contents = getSDMServer2().getResourceGroupMembers(g);
		for (int i = 0; i < contents.size(); i++) {
			Object o = contents.get(i);

			if (o instanceof RemoteFile) {
				RemoteFile fileResource = (RemoteFile) o;
				// A file is kept unless it is MHTML with nomhtml set to "true", and only if no
				// type filter is set or its uppercased MIME type is in the list.
				if ((!fileResource.getType().equalsIgnoreCase("MHTML") || !nomhtml.equalsIgnoreCase("true"))  &&
						(typesMap == null || typesMap.contains(fileResource.getMimeType().toUpperCase()))) {
					String icon = "./TextFile.gif";
					String lu = fileResource.getProperties().getProperty(
							"EditLockUser", null);
					
					 // Only the icon's file name is kept, so an icon path of icons/Doc.gif becomes
					 // ./Doc.gif.
					 if (fileResource.getIcon() != null && fileResource.getIcon().trim().length()>0){
						 File tf = new File(fileResource.getIcon());
						 icon = "./"+tf.getName();
					 }
					
					 String resourceName = fileResource.toString();
					 // An unlocked file is always added; a locked one is added only when nolocked
					 // is anything but "true".
					 if (lu == null || (!nolocked.equalsIgnoreCase("true"))) { 
					 TreeNode resourceNode = createNode(resourceName,
							resourceName, resourceName, fileResource
									.getResourcePath(), icon, icon);
					 rootGroupNode.add(resourceNode);
			
					}
				}

			} else if (o instanceof ResourceGroup) {
				ResourceGroup folderResource = (ResourceGroup) o;
				// These locals hide the key and name bean fields, so those fields are left
				// unchanged; a DisplayKey makes the label come from the localized properties.
				String key = folderResource.getProperties().getProperty("DisplayKey",
						null);
				String name = "";
				if (key == null) {
					name = folderResource.getName();
				} else {
					name = props.getProperty(key);
				}
				String icon = "./GlobeFolder.gif";
				
				String gp = folderResource.getGroupPath();
				
				// Folders under the image or link library paths get their own icons, and the
				// library root folder itself takes its localized title in place of its name.
				if (gp.startsWith("\\images")) {
					icon ="./ImageFolder.gif";
					// the library root gets its localized title
					if (gp.equalsIgnoreCase("\\images")) {
						name = props.getProperty("ImageLibraries.txt");
					}
				} else if (gp.startsWith("\\links")) {
					icon ="./LinkFolder.gif";
					// the library root gets its localized title
					if (gp.equalsIgnoreCase("\\links")) {
						name = props.getProperty("LinkLibraries.txt");
					}
				}
								

				TreeNode resourceNode = createNode(name, name, name, null, icon, icon);

				// The recursive call fills resourceNode in place and its returned model is
				// dropped, so the tree is as deep as the group nesting.
				getResourceTreeModel(request, folderResource.getMoniker(), resourceNode);

				rootGroupNode.add(resourceNode);
			}

		}

		TreeNode invisbleRootNode = new TreeNode();
		invisbleRootNode.add(rootGroupNode);

		return new DefaultTreeModel(invisbleRootNode);
	}
	
	/**
	 * This method replaces single quotes in the inString with "&amp;quot".
	 * @param inString
	 * @return String
	 */
	private static String escapeSpecial(String inString) {
		// Null input gives null back.
		if (inString != null) {
			return inString.replaceAll("\'", "&quot");
		}
		return null;
	}

	private TreeNode createNode(String text, String name, String title,
			String url, String defaultImage, String expandedImage) {
		TreeNode node = new TreeNode();

		node.setText(text);
		node.setName(name);
		node.setTitle(title);

		node.setDefaultImage(defaultImage);

		// Only nodes built with a URL, which here means file nodes, become clickable.
		if (url != null) {
			
			url = escapeSpecial (url);
			name = escapeSpecial (name);
			
			// Single quotes are replaced first so they cannot end the string literal, then each
			// backslash is doubled so the literal keeps it, so \images\logo.gif becomes
			// setSelectedResource('\\images\\logo.gif').
			node.setURL("javascript:setSelectedResource('"
					+ StringUtils.replace(url, "\\", "\\\\") + "')");
		}
		if (expandedImage != null) {
			node.setExpandedImage(expandedImage);
		}

		return node;
	}

	/**
	 * The flag is only stored and read back here; nothing in this class uses it.
	 */
	public void setForEditContent(boolean b) {
		this.forEditContent = b;
	}
	public boolean getForEditContent() {
		return this.forEditContent ;
	}

}
