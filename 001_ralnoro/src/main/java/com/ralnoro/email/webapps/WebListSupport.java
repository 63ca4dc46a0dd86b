/*
 * Backs a web page that lists groups and broadcasts. Its setters take in the request parameters,
 * and from them it builds the column sort links and a base tool URL. It opens a server connection
 * on the first call to getSDMServer, using server, user and the encoded password, then reuses it
 * for listing and for the report check. Both password getters copy session into password when no
 * password was set. Call setCol before initColumnURLs or createBaseURL so they use the requested
 * sort.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.client.SASOOBAdapter;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.security.SecurityUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class WebListSupport {

	private String server = "localhost";
	private String user   = "anonymous";
	private String message = "";
	private boolean time;
	private String gid;
	private String password;
	private String securityEncodedPassword;
	private String session;
	private String col;
	private String path;
	private String moniker;
	private String lcl;
	private boolean debug;
	private boolean noheader;
	private boolean notoolbar;
	private boolean editable;
	private boolean showfind;
	
	private String nameURL;
	private String typeURL;
	private String pathURL;
	private String modifiedByURL;
	private String dateURL;
	
	/**
	 * Holds the sort column, 1 to 5 for the five headers in initColumnURLs. The sign flips when
	 * the current column's header is clicked again.
	 */
	private int sortedColumn = 1;
	
	private BulkEmailServer sdmServer;
	
	private String findText;
 

	public void init() throws UnsupportedEncodingException {
		// Decoding runs before escaping, so percent-encoded markup such as %3C becomes '<' and is
		// then turned into an entity. In the other order it would pass through unescaped.
		message = URLDecoder.decode(message, "UTF-8");
		message = BroadcastUtil.escapeEntity(message);		
	}
	
	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = server;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}

	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	public boolean isTime() {
		return time;

	}
	public void setTime(boolean time) {
		this.time = time;
	}

	public String getGid() {
		return gid;
	}
	
	public void setGid(String gid) {
		this.gid = gid;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getSession() {
		return session;
	}
	
	public void setSession(String session) {
		this.session = session;
	}
	
	public String getCol() {
		return col;
	}
	
	public void setCol(String col) {
		// The raw string is kept even when it is not a number. For "abc" parsing fails and
		// sortedColumn keeps its old value, which is 1 by default.
		this.col = col;
		if(col != null) {
			try {
				sortedColumn = Integer.parseInt(col);
			}catch(Exception e) {
				//ignored (leave sortedColumn as is)
				e.printStackTrace();
			}
		}
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMoniker() {
		return moniker;
	}

	public void setMoniker(String moniker) {
		this.moniker = moniker;
	}

	public String getLcl() {
		return lcl;
	}

	public void setLcl(String lcl) {
		this.lcl = lcl;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isNoheader() {
		return noheader;
	}

	public void setNoheader(boolean noheader) {
		this.noheader = noheader;
	}

	public boolean isNotoolbar() {
		return notoolbar;
	}

	public void setNotoolbar(boolean notoolbar) {
		this.notoolbar = notoolbar;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isShowfind() {
		return showfind;
	}

	public void setShowfind(boolean showfind) {
		this.showfind = showfind;
	}

	public String getFindText() {
		return findText;
	}


	public void setFindText(String findText) {
		this.findText = findText;
	}


	public String getNameURL() {
		return nameURL;
	}

	public String getTypeURL() {
		return typeURL;
	}

	public String getPathURL() {
		return pathURL;
	}

	public String getModifiedByURL() {
		return modifiedByURL;
	}

	public String getDateURL() {
		return dateURL;
	}

	public void initColumnURLs(String selfURL) {
		
		//strip the col and message parameters from the url
		try {
			// Only the first "&col=" is cut, and only when '&' comes before it. Example:
			// "list?x=1&col=2&message=hi&y=3" becomes "list?x=1&message=hi&y=3", and the next step
			// makes it "list?x=1&y=3".
			int s = selfURL.indexOf("&col=");
			// When s is -1 this search starts at 0, but its result is ignored because the s check
			// below fails.
			int e = selfURL.indexOf("&", s +1);
			if(s != -1) {
				String turl = selfURL.substring(0,s);
				if(e != -1) {
					turl += selfURL.substring(e);
				}
				selfURL = turl;
			}
			s = selfURL.indexOf("&message=");
			e = selfURL.indexOf("&", s +1);
			if(s != -1) {
				String turl = selfURL.substring(0,s);
				if(e != -1) {
					turl += selfURL.substring(e);
				}
				selfURL = turl;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		nameURL = selfURL + "&col=1";
		if(sortedColumn == -1 || sortedColumn == 1) {
			// The header of the current sort column links to the opposite sign. With sortedColumn
			// 1 this yields "&col=-1", and with -1 it yields "&col=1". Every other header gets its
			// fixed positive number.
			nameURL = selfURL + "&col=" + sortedColumn*-1;
		}
		
		pathURL = selfURL + "&col=2";
		if(sortedColumn == -2 || sortedColumn == 2) {
			pathURL = selfURL + "&col=" + sortedColumn*-1;
		}
		
		typeURL = selfURL + "&col=3";
		if(sortedColumn == -3 || sortedColumn == 3) {
			typeURL = selfURL + "&col=" + sortedColumn*-1;
		}
		
		modifiedByURL = selfURL + "&col=4";
		if(sortedColumn == -4 || sortedColumn == 4) {
			modifiedByURL = selfURL + "&col=" + sortedColumn*-1;
		}
		
		dateURL = selfURL + "&col=5";
		if(sortedColumn == -5 || sortedColumn == 5) {
			dateURL = selfURL + "&col=" + sortedColumn*-1;
		}
		
	}

	public int getSortedColumn() {
		return sortedColumn;
	}
	
	public String getURLEncodedPassword() throws Exception {
		// Besides returning a value, this writes session into the password field. When both are
		// null, the encoded placeholder "_null_" is returned and password stays null.
		if(password == null) {
			if(session != null) {
				password = session;
				return URLEncoder.encode(password, "UTF-8");				
			}else {
				return URLEncoder.encode("_null_", "UTF-8");				
			}
		}else {
			return URLEncoder.encode(password, "UTF-8");
		}
	}

	public String getSecurityUtilEncodedPassword() {
		// The result is cached after the first non-null computation. A value starting with
		// "{sas001}" is passed through as is. With no password and no session it returns null, and
		// the next call tries again.
		if(securityEncodedPassword == null) {
			if(password == null && session != null) {
				password = session;
			}
			if(password != null) {
				if(password.startsWith("{sas001}")) {
					securityEncodedPassword = password;
				}else {
					securityEncodedPassword = SecurityUtils.encodePassword(password);
				}
			}
		}
		return securityEncodedPassword;
	}	
	
	public boolean isEnableSASReport() throws Exception {
		boolean enable = false;
		// Any failure, including a failed server connection, is printed and reported as false.
		try {
			enable = SASOOBAdapter.isOOBAdapterAvailable(getSDMServer());
		}catch(Exception exp) {
			exp.printStackTrace();
		}
		return enable;
	}
	
	public BulkEmailServer getSDMServer() throws RemoteException {
		// The connection is made once and then kept for this object's lifetime. Its credentials
		// are the server, user and encoded password as they stand at the time of that first call.
		if(sdmServer == null) {
		    sdmServer = BulkEmailClientConnectionFactory.getServerConnection(server, user, getSecurityUtilEncodedPassword(), false);			
		}
		return sdmServer;
	}
	public List getAllGroupsAndBroadcasts(HttpServletRequest request)  throws RemoteException {
		List broadcasts = getSDMServer().getAllGroupsAndBroadcasts();
		// The server's full list is ordered using the current sort column and the find text.
		return BroadcastUtil.sortBroadcastAndGroups(broadcasts, request, getSortedColumn(), getFindText());
	}
	
	/**
	 * Flags are appended only when true, except debug, which is always written as true or false.
	 * The session parameter carries the URL-encoded password, so this call may copy session into
	 * password.
	 */
	public String createBaseURL() throws Exception {
		StringBuilder baseURL = new StringBuilder("./ebtool");
		baseURL.append("?server=").append(URLEncoder.encode(server, "UTF-8"));
		baseURL.append("&user=").append(URLEncoder.encode(user, "UTF-8"));
		baseURL.append("&consumer=SDMWS");
		if(this.getLcl() != null) {
		    baseURL.append("&lcl=").append(URLEncoder.encode(this.getLcl(), "UTF-8"));
		}
		if(isNoheader()) {
			baseURL.append("&noheader=").append("true");
		}
		if(isNotoolbar()) {
			baseURL.append("&notoolbar=").append("true");
		}
		if(isEditable()) {
			baseURL.append("&editable=").append("true");
		}
		if(isTime()) {
			baseURL.append("&time=").append("true");
		}
		baseURL.append("&col=").append(getSortedColumn());
		baseURL.append("&debug=").append(this.isDebug());
		baseURL.append("&session=").append(getURLEncodedPassword());
		
		return baseURL.toString();
	}
}
