/*
 * Builds the tree model behind a resource picker by recursively walking group members fetched from
 * the server. Broadcasts are kept or dropped by the types bit flags and their lock state, and
 * subgroups become nested nodes. Clickable nodes get a JavaScript URL carrying the escaped path,
 * name and moniker. Every returned model wraps the given root under an extra invisible root node,
 * including the models returned when a group lookup fails and message is set.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.servlet.tbeans.models.TreeNode;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.swing.tree.DefaultTreeModel;


public class ExportResourceSupport extends AbstractSupport {
	private java.util.List<String> typesMap = null;
	/**
	 * While this is "true", broadcasts that show the Locked.gif icon or have a locked user are
	 * left out of the tree.
	 */
	private String nolocked = "true";
	private String title="";
	private String types="";
	private String key="";
	private String cburl="";
	private String nomhtml="";
	private String name="";
	private boolean forEditContent = false;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the nolocked
	 */
	public String getNolocked() {
		return nolocked;
	}
	/**
	 * @param nolocked the nolocked to set
	 */
	public void setNolocked(String nolocked) {
		this.nolocked = nolocked;
	}
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @return the types
	 */
	public String getTypes() {
		return types;
	}
	/**
	 * @param types the types to set
	 */
	public void setTypes(String types) {
		this.types = types;
	}
	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}
	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}
	/**
	 * @return the cburl
	 */
	public String getCburl() {
		return cburl;
	}
	/**
	 * @param cburl the cburl to set
	 */
	public void setCburl(String cburl) {
		this.cburl = cburl;
	}
	/**
	 * @return the nomhtml
	 */
	public String getNomhtml() {
		return nomhtml;
	}
	/**
	 * @param nomhtml the nomhtml to set
	 */
	public void setNomhtml(String nomhtml) {
		this.nomhtml = nomhtml;
	}    
    
    public DefaultTreeModel getResourceTreeModel(HttpServletRequest request) throws RemoteException, UnsupportedEncodingException {
		// The root group is the path "\" with folder icons; it is shown expanded and has no URL.
		TreeNode rootGroupNode = createNode("\\", "\\", "\\", null, "BulkEmailFolder.gif", "BulkEmailFolderOpen.gif", null);
		
		rootGroupNode.setExpanded(true);
		return getResourceTreeModel(request,null,rootGroupNode);	
	}	  

    /**
     * Fills rootGroupNode in place and calls itself for each subgroup, so the full tree is built
     * in one call.
     */
    public DefaultTreeModel getResourceTreeModel(HttpServletRequest request, String gid, TreeNode rootGroupNode) throws RemoteException, UnsupportedEncodingException {
    	Properties props = BroadcastUtil.getProperties(request);
    	String path = null;
    	long typesFlag = -1;
    	
    	// A null, empty or "null" types value keeps the flag at -1, where all bits are set and every type
    	// is shown. Otherwise each comma-separated entry must parse as a long, and the entries are
    	// combined bitwise. For example, "5" sets bits 1 and 4, which selects
    	// email and SMS.
    	if(types != null && !types.trim().isEmpty() && !types.equalsIgnoreCase("null")){
    		typesMap = new ArrayList<String>();
    		String[] filters = types.split(",");
    		typesFlag = 0;
    		for (int i = 0; i < filters.length; i++) {
    			typesMap.add(filters[i].toUpperCase());
    			// Only the parsed value is trimmed; typesMap keeps each entry untrimmed, and a
    			// non-numeric entry throws NumberFormatException out of the method.
    			typesFlag |= Long.parseLong(filters[i].trim());
    		}
    	}
    	
    	// Get a list of all objects (BulkEmailBroadcast, BulkEmailBroadcastGroup)
    	// within the specified group.
    	if (gid != null && !gid.equalsIgnoreCase("ResourceGroup_null")) {
			// A failed lookup stops at this level and returns the root with nothing added; a group
			// with no path is treated as "\".
			try {
				BulkEmailBroadcastGroup g = getSDMServer().getGroupByMoniker(gid);
				path = g.getGroupPath();
				path = path!=null? path.trim() : "\\" ;
			} catch ( Exception ge ) {
				message = ge.getMessage();
				TreeNode invisbleRootNode = new TreeNode();
				invisbleRootNode.add(rootGroupNode);
				return new DefaultTreeModel(invisbleRootNode);
			}
    	}
    	// g stays null when no gid was given or the path is "\", and is passed to getGroupMembers
    	// as is.
    	BulkEmailBroadcastGroup g =null;
		try{
	    	if (path != null && !path.equalsIgnoreCase("\\")) {
	    		g = getSDMServer().getBroadcastGroup(path);
	    	}
    	} catch ( Exception ge ) {
    		message = path +"<p>"+ ge.getMessage();
    		TreeNode invisbleRootNode = new TreeNode();
    		invisbleRootNode.add(rootGroupNode);
    		return new DefaultTreeModel(invisbleRootNode);
		}
    	List<Object> contents=null;
	        contents =  getSDMServer().getGroupMembers(g);
        int ci = 0;
        for (int i = 0; i < contents.size(); i++) {
	        Object o = contents.get(i);       
        	if (o instanceof BulkEmailBroadcast) {
            	BulkEmailBroadcast fileResource = (BulkEmailBroadcast)o;
            	String name = fileResource.getName();
            	// (4=tracked email, 5=static email, 6=SMS, 8=ASP list, 9=multichannel)
            	// typesFlag bits: 1=email, 2=ASP list, 4=SMS, 8=multichannel

            	String type = "";
        	    	
        	    	// With typesFlag -1, every check below passes; a type not listed falls to
        	    	// default and is kept with an empty label.
        	    	switch (fileResource.getType()){
        	    		case BulkEmailConstants.DYNAMIC :
        	    			type = props.getProperty("TrackedEmail.txt");
        	    			if ((typesFlag & BulkEmailConstants.EMAIL_FLAG) == 0){
        	    				--ci;
        	    				continue;
        	    			}
        	    			break;
        	    		case BulkEmailConstants.STATIC :
        	    			type = props.getProperty("StaticEmail.txt");
        	    			if ((typesFlag & BulkEmailConstants.EMAIL_FLAG) == 0){
        	    				--ci;
        	    				continue;
        	    			}
        	    			break;
        	    		case BulkEmailConstants.SMS :
        	    			type = props.getProperty("SMS.txt");
        	    			if ((typesFlag & BulkEmailConstants.SMS_FLAG) == 0){
        	    				--ci;
        	    				continue;
        	    			}
        	    			break;
        	    		case BulkEmailConstants.ASP :
        	    			type = props.getProperty("ASP.txt");
        	    			if ((typesFlag & BulkEmailConstants.ASP_FLAG) == 0){
        	    				--ci;
        	    				continue;
        	    			}
        	    			break;
        	    		case BulkEmailConstants.MULTICHANNEL :
        	    			type = props.getProperty("MultiChannel.txt");
        	    			if ((typesFlag & BulkEmailConstants.MULTICHANNEL_FLAG) == 0){
        	    				--ci;
        	    				continue;
        	    			}
        	    			break;
        	    		default:
        	    			break;
        	    	}

        	String icon = "";
            icon = BroadcastUtil.getBroadcastIcon(props, fileResource);

            // locked broadcasts are skipped unless nolocked is other than "true"
            if (!icon.equalsIgnoreCase("Locked.gif") && fileResource.getLockedUser() == null
            		|| !nolocked.equalsIgnoreCase("true")) {
        	    	String str = fileResource.getGroupPath() + "\\" + fileResource.getName();
        	    	TreeNode resourceNode = createNode(name, name, name, str, icon, icon, fileResource.getMoniker());
        	    	rootGroupNode.add(resourceNode);
            } else {
            	--ci;
            }
        }
        else if (o instanceof BulkEmailBroadcastGroup) {
        	    BulkEmailBroadcastGroup folderResource = (BulkEmailBroadcastGroup)o;        	
        	    // A DisplayKey property swaps the folder's own name for a localized label; if the
        	    // key is missing from props, the name is null.
        	    String key = folderResource.getProperties().getProperty("DisplayKey", null);
        	    String name = "";
        	    if ( key == null) {
        	    	name = folderResource.getName();
        	    } else {
        	    	name = props.getProperty(key);
        	    }

        	    String icon = "./GlobeFolder.gif";
        	    String gp = folderResource.getGroupPath();
        	    // Folders under \images and \links get their own icons, and the two top folders
        	    // get localized names, which replace any DisplayKey label.
        	    if(gp.startsWith("\\images")){
        	    	icon = "./ImageFolder.gif";
        	    	if(gp.equalsIgnoreCase("\\images"))
        	    		name = props.getProperty("ImageLibraries.txt");
        	    }
        	    else if(gp.startsWith("\\links")){
        	    	icon = "./LinkFolder.gif";
        	    	if(gp.equalsIgnoreCase("\\links"))
        	    		name = props.getProperty("LinkLibraries.txt");
        	    }
	    	        
    	    	TreeNode resourceNode = createNode(name, name, name, null,icon, icon,
                null);
    	    // The return value is discarded, since the recursion fills resourceNode itself; if the
    	    // subgroup lookup fails, the node stays empty and message is overwritten.
    	    getResourceTreeModel(request,folderResource.getMoniker(), resourceNode);
        	rootGroupNode.add(resourceNode);
        	}
        }
        TreeNode invisbleRootNode = new TreeNode();
        invisbleRootNode.add(rootGroupNode);
        return new DefaultTreeModel(invisbleRootNode);
    }

	private static String escapeSpecial(String inString) {
	 	if ( inString != null) {
			StringBuilder outString = new StringBuilder(inString.length());
			for (int i = 0; i < inString.length(); i++) {
				char c = inString.charAt(i);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
						|| c == ' ' || c == '_' || c == '.' || c == '-') {
					outString.append(c);
				} else {
					outString.append(String.format("\\u%04x", (int) c));
				}
			}
			return outString.toString();
		} else return null;
	}	
	/**
	 * Only nodes given a url become clickable; text, name and title are stored unescaped, and name
	 * is escaped only inside the JavaScript call. A null moniker is inserted as the text null.
	 */
	private TreeNode createNode(String text, String name, String title, String url, String defaultImage, String expandedImage, String moniker ){
		TreeNode node = new TreeNode();
		node.setText(text);
		node.setName(name);
		node.setTitle(title);
		node.setDefaultImage(defaultImage);
		if ( url != null) {
			url = escapeSpecial(url);
			name = escapeSpecial(name);
			node.setURL("javascript:setSelectedResource('" + url + "','" + name + "','" + escapeSpecial(moniker) + "' )");
		} 
		if (expandedImage!=null){
			node.setExpandedImage(expandedImage);
		}
		return node;
	}
	
	 // helper method to indicate the usage of this bean for edit content group support.
	 public void setForEditContent(boolean forEditContent) {
		 // Only stored and returned here; nothing in this class reads it.
		 this.forEditContent = forEditContent;
	 }

	 public boolean getForEditContent() {
		 return forEditContent;
	 }
  
}
