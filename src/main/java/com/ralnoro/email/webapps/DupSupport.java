package com.ralnoro.email.webapps;

/**
 * Web application support class for duplicating an item under a new name.
 */
public class DupSupport extends AbstractSupport {

	/** The error message, if any. */
	private String error;
	/** The item's object identifier. */
	private String gid;
	/** The item's new name. */
	private String newName;
	/** True if the item is a resource, false if it is a broadcast. */
    private boolean resource;
/** Properties value. */
    private String props;
/** Path of the item. */
    private String path;
/** Broadcast path. */
    private String broadcast;
/** Browse groups page URL. */
    private String browseURL;
/** Resource path. */
    private String resourcePath;
/** Parent group path. */
    private String parentGroupPath;
/**
 * getError
 * @return String
 */
public String getError() {
	return error;
}
/**
 * setError
 * @param error String
 */
public void setError(String error) {
	this.error = error;
}
/**
 * getGid
 * @return String
 */
public String getGid() {
	return gid;
}
/**
 * setGid
 * @param gid String
 */
public void setGid(String gid) {
	this.gid = gid;
}
/**
 * getNewName
 * @return String
 */
public String getNewName() {
	return newName;
}
/**
 * setNewName
 * @param newName String
 */
public void setNewName(String newName) {
	this.newName = newName;
}
/**
 * isResource
 * @return boolean
 */
public boolean isResource() {
	return resource;
}
/**
 * setResource
 * @param resource boolean
 */
public void setResource(boolean resource) {
	// The value chooses between a resource and a broadcast when the item is duplicated.
	this.resource = resource;
}
	/**
	 * getProps
	 * @return String
	 */
	public String getProps() {
		return props;
	}
	/**
     * setProps
     * @param props String
     */
    public void setProps(String props) {
        this.props = props;
    }
	/**
	 * getPath
	 * @return String
	 */
	public String getPath() {
		return path;
	}
	/**
	 * setPath
	 * @param path String
	 */
	public void setPath(String path) {
		this.path = path;
	}
	/**
	 * getBroadcast
	 * @return String
	 */
	public String getBroadcast() {
		return broadcast;
	}
	/**
	 * setBroadcast
	 * @param broadcast String
	 */
	public void setBroadcast(String broadcast) {
		this.broadcast = broadcast;
	}
	/**
	 * getResourcePath
	 * @return String
	 */
	public String getResourcePath() {
		return resourcePath;
	}
	/**
	 * setResourcePath
	 * @param resourcePath String
	 */
	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}
	/**
	 * getParentGroupPath
	 * @return String
	 */
	public String getParentGroupPath() {
		return parentGroupPath;
	}
	/**
	 * setParentGroupPath
	 * @param path String
	 */
	public void setParentGroupPath(String path) {
		parentGroupPath = path;
	}
	/**
	 * Returns the relative page ./browseGroups.jsp when no browse URL has been set. The default is
	 * stored on first use, and nothing here ever assigns another value, so every call returns that
	 * page.
	 */
	public String getBrowseURL() throws Exception {
		if (browseURL == null)
			browseURL = "./browseGroups.jsp";
				
		return browseURL;
	}
}
