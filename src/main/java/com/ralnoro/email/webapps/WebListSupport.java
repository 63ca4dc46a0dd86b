/*
 * Backs a list page of broadcasts and groups. Display flags arrive through setters, and the sort
 * column comes from setCol, where a negative number means that column sorted in reverse. From
 * these it builds the header sort links and the base query strings, and it fetches broadcast lists
 * from getSDMServer2 sorted by BroadcastUtil. The search text lives in the HTTP session, so it
 * carries over between requests. Some calls have an order: setCol before initColumnURLs,
 * initDateFormat before formatDate, and setProperties before getBroadcastType.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.client.SASOOBAdapter;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class WebListSupport extends AbstractSupport
{
	private boolean time;
	private String gid;
	private String col;
	private String path;
	private String lcl;
	private boolean notoolbar;
	private boolean editable;
	private boolean showfind;
	private boolean showMessage = true;
	private String folderDisplay = null;
	private String nameURL;
	private String typeURL;
	private String pathURL;
	private String modifiedByURL;
	private String dateURL;
	/**
	 * Holds a column number from 1 to 5 as used by initColumnURLs, negated for a reversed sort; it
	 * stays 1 until setCol parses a value.
	 */
	private int sortedColumn = 1;
	private String findText;
	private String previewURL;
	private String aspPreviewURL;
	private DateFormat dateFormat;
	private Properties properties;
	private boolean enableFolderDisplay = false;
	
	/**
	 * The message has to be URL-decoded as UTF-8 before escapeEntity sees it, so that
	 * percent-escapes are turned into real characters first.
	 */
	public void init() throws UnsupportedEncodingException {
		message = URLDecoder.decode( message, "UTF-8" );
		message = BroadcastUtil.escapeEntity(message);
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
	
	public String getCol() {
		return col;
	}
	
	public void setCol(String col) {
		this.col = col;
		// A col value that is not numeric only prints a stack trace, and sortedColumn keeps its
		// previous value.
		if(col != null) {
			try
			{
				sortedColumn = Integer.parseInt(col);
			}
			catch(Exception e)
			{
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
	
	public String getLcl() {
		return lcl;
	}
	
	public void setLcl(String lcl) {
		this.lcl = lcl;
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

	public String getFindText()
	{
		// Reads the session attribute rather than the findText field, so text saved during an
		// earlier request is still returned.
		return (String)getHttpSession().getAttribute("findText");
	}

	public void setFindText(String findText)
	{
		// A single space is how the caller clears the search; it stores "" in both the session and
		// the field.
		if( findText.equalsIgnoreCase(" ") )
		{
			getHttpSession().setAttribute("findText","");
			this.findText = "";
		}
		else
		{
			getHttpSession().setAttribute("findText",findText);
			this.findText = findText;
		}
	}

	public boolean isShowMessage() {
		return showMessage;
	}

	public void setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
	}
	
	/**
	 * 
	 * Get the runtime flag for whether FolderDisplay is enabled.
	 * 
	 * @return true if the SDM server is configured to use Folder Display, otherwise false.
	 * 
	 */
	public boolean isEnableFolderDisplay()
	{
		// The "false" default stays in place when the remote call fails, so a RemoteException
		// reads as folder display turned off.
		String folderDisplayEnabled = "false";
		try {
			folderDisplayEnabled = getSDMServer2().getServerProperty("FolderDisplayEnabled", "false");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if( folderDisplayEnabled.equalsIgnoreCase("true"))
		{
			return true;
		}
		return false;
	}
	
	public String getFolderDisplay() 
	{
		return folderDisplay;
	}

	public void setFolderDisplay(String folderDisplay) 
	{
		this.folderDisplay = folderDisplay;
	}

	public void setProperties(Properties properties)
	{
		this.properties = properties;
	}
	
	public String getNameURL()
	{
		return nameURL;
	}

	public String getTypeURL()
	{
		return typeURL;
	}

	public String getPathURL()
	{
		return pathURL;
	}

	public String getModifiedByURL()
	{
		return modifiedByURL;
	}

	public String getDateURL()
	{
		return dateURL;
	}
	
	/**
	 * Initialize the URLs for each of the headers.  These URLs represent
	 * what the servlet should do when each header is clicked.
	 *
	 * @param selfURL The URL for the current page.
	 */
	public void initColumnURLs(String selfURL)
	{
		// Removes any existing col and message parameters so that each header URL ends up with
		// exactly one col.
		String self = selfURLWithoutSortColumn(selfURL);
		
		// Index 3 with sortedColumn -3 gives typeURL ending in "&col=3", and with sortedColumn 3
		// it gives "&col=-3".
		nameURL = createColumnURL(self, 1);
		pathURL = createColumnURL(self, 2);
		typeURL = createColumnURL(self, 3);
		modifiedByURL = createColumnURL(self, 4);
		dateURL = createColumnURL(self, 5);
	}

	
	/**
	 * Remove the column and the message from the URL.
	 * @param selfURL The current URL
	 * @return The current URL without the column and message parameters.
	 */
	protected String selfURLWithoutSortColumn(String selfURL) 
	{
		String self = selfURL;
		try
		{
			// For "list?a=1&col=2&b=3", start points at "&col" and end at "&b", which leaves
			// "list?a=1&b=3". When col is the last parameter, end is -1 and everything from start
			// onward is dropped.
			int start = self.indexOf("&col=");
			int end = self.indexOf("&",start+1);

			if (start != -1)
			{
				String turl = self.substring(0,start);
				if(end != -1)
					turl += self.substring(end);
				 self = turl;
			}
			
			// Runs the same removal for message on the string that has already lost col.
			start = self.indexOf("&message=");
			end = self.indexOf("&",start+1);

			if (start != -1)
			{
				String turl = self.substring(0,start);
				if(end != -1)
					turl += self.substring(end);
				self = turl;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return self;
	}
	
	/**
	 * Build the sort URL for a column header. If the column is already the
	 * sorted one, the URL reverses the sort direction.
	 * @param selfURL The current URL without the sort column.
	 * @param index The column index.
	 * @return The URL for the column header.
	 */
	protected String createColumnURL(String selfURL, int index) 
	{
		String columnURL = selfURL + "&col=" + index;
		// When this header is the current sort column in either direction, its link carries the
		// negated current value, so clicking it toggles the direction.
		if(sortedColumn == index*-1 || sortedColumn == index)
		{
			columnURL = selfURL + "&col=" + sortedColumn*-1;
		}
		return columnURL;
	}

	public int getSortedColumn()
	{
		return sortedColumn;
	}
	
	public boolean isEnableSASReport() throws Exception {
		boolean enable = false;
		// Any failure while checking the adapter counts as not available.
		try {enable = SASOOBAdapter.isOOBAdapterAvailable (getSDMServer2());} catch(Exception exp) {exp.printStackTrace();}
		return enable;
	}
	
	
	/**
	 * Get all the BulkEmailBroadcast objects for the BulkEmailBroadcastGroup.
	 * This method also sorts the list.
	 * @param grp
	 * @return
	 * @throws RemoteException 
	 */
	public java.util.List getBroadcastForGroup(HttpServletRequest request,BulkEmailBroadcastGroup grp) throws RemoteException {
		// Sorts using the current sortedColumn and the findText stored in the session.
		java.util.List broadcasts = getSDMServer2().getBroadcastForGroup(grp);
		broadcasts = BroadcastUtil.sortBroadcastAndGroups(broadcasts,request,getSortedColumn(), getFindText());
		return broadcasts;
		
	}
	
	/**
 	  * Get a List of BulkEmailObject.
 	  * @return the definitions.
 	  * @throws java.rmi.RemoteException
 	  */
 	public java.util.List getAllGroupsAndBroadcasts(HttpServletRequest request) throws RemoteException 
 	{
 		java.util.List broadcasts = getSDMServer2().getAllGroupsAndBroadcasts();
		
 		broadcasts = BroadcastUtil.sortBroadcastAndGroups(broadcasts,request,getSortedColumn(), getFindText());
 		return broadcasts;
 	}
	
 	/**
	 * Create the base query string.  The base query string has a minimal
	 * amount of attributes to recompute this page.
	 * 
	 * @return
	 * @throws Exception
	 */
	public String createBaseURL() throws Exception
	{
		
		// Carries only the display flags, the sort column and debug; it has no server or user.
		StringBuilder baseURL = new StringBuilder("./ebtool");
		baseURL.append("?CLIENT_TYPE=SDM_WebStudio");
		
		if(getLcl() != null)
			baseURL.append("&lcl=").append(URLEncoder.encode(getLcl(), "UTF-8"));
		
		if(isNoheader())
			baseURL.append("&noheader=true");
		
		if(isNotoolbar())
			baseURL.append("&notoolbar=true");
		
		if(isEditable())
			baseURL.append("&editable=true");
		
		if(isTime())
			baseURL.append("&time=true");
		
		baseURL.append("&col=").append(getSortedColumn());
		baseURL.append("&debug=").append(isDebug());
		
		return baseURL.toString();
	}
	
	public String createBaseURLForViewSummary() throws Exception
	{
		
		StringBuilder baseURL = new StringBuilder("./ebtool");
		// String.valueOf turns a null server or user into the text "null" before it is encoded.
		baseURL.append("?server=").append(URLEncoder.encode(String.valueOf(getServer()), "UTF-8"));
		baseURL.append("&user=").append(URLEncoder.encode(String.valueOf(getUser()), "UTF-8"));
		baseURL.append("&CLIENT_TYPE=SDM_WebStudio");
		
		if(getLcl() != null)
			baseURL.append("&lcl=").append(URLEncoder.encode(getLcl(), "UTF-8"));
		
		if(isNoheader())
			baseURL.append("&noheader=true");
		
		if(isNotoolbar())
			baseURL.append("&notoolbar=true");
		
		if(isEditable())
			baseURL.append("&editable=true");
		
		if(isTime())
			baseURL.append("&time=true");
		
		baseURL.append("&col=").append(getSortedColumn());
		baseURL.append("&debug=").append(isDebug());
		// Whatever getURLEncodedPassword returns is appended without another encode call.
		baseURL.append( "&session=" + getURLEncodedPassword() );
		return baseURL.toString();

	}

	public String getPreviewURL() throws Exception
	{
		// Built on the first call and cached for the life of the bean, so later changes to the
		// debug flag are not picked up.
		if (previewURL == null)
		{
			StringBuilder url = new StringBuilder("./editContentPreviewBroadcast.jsp");
			url.append("?debug=").append(isDebug());
			
			previewURL = url.toString();
		}
		return previewURL;
	}
	
	public String getPreviewURL(String moniker) throws Exception
	{
		// The moniker is appended exactly as given, without encoding.
		return getPreviewURL() + "&moniker=" + moniker;
	}

	public String getAspPreviewURL() throws Exception
	{
		if (aspPreviewURL == null)
		{
			StringBuilder url = new StringBuilder("./aspPreviewBroadcast.jsp");
			url.append("?debug=").append(isDebug());
			
			aspPreviewURL = url.toString();
		}
		return aspPreviewURL;
	}
	
	public String getAspPreviewURL(String moniker) throws Exception
	{
		return getAspPreviewURL() + "&moniker=" + moniker;
	}

	public void initDateFormat(Locale locale)
	{
		// Until this runs, dateFormat is null and formatDate cannot format.
		dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
	}

	public String formatDate(long milliseconds)
	{
		Date date = new Date(milliseconds);
		return dateFormat.format(date);
	}

	public String getBroadcastType(BulkEmailBroadcast b)
	{

		String type = "";
		// A type that matches none of the cases returns ""; properties must already be set through
		// setProperties.
		switch(b.getType())
		{
			case BulkEmailConstants.DYNAMIC:
				type = properties.getProperty("TrackedEmail.txt");
				break;
			case BulkEmailConstants.STATIC:
				type = properties.getProperty("StaticEmail.txt");
				break;
			case BulkEmailConstants.SMS:
				type = properties.getProperty("SMS.txt");
				break;
			case BulkEmailConstants.ASP:
				type = properties.getProperty("ASP.txt");
				break;
			case BulkEmailConstants.MULTICHANNEL:
				type = properties.getProperty("MultiChannel.txt");
				break;
		}
		return type;
	}
	
	public boolean isAdmin()
	{
		boolean admin = false;
		try
		{
			// Only administrators may obtain the security manager
			getSDMServer2().getSecurityManager();
			admin=true;
		}
		catch(Exception eatit) { }
		return admin;
	}
	
	public boolean isEmptyFindText(HttpServletRequest request)
	{
		@SuppressWarnings("unchecked")
		Enumeration<String> params = request.getParameterNames();
		
		// Matches the parameter name without regard to case. The result is true only when a
		// findText parameter is present and empty, and false when the parameter is absent.
		while(params.hasMoreElements())
		{
			String paramName = params.nextElement();
			if(paramName.equalsIgnoreCase("findText"))
			{
				String value = request.getParameter(paramName);
				return (value == null || value.length() == 0);
			}
		}
		
		return false;
	}
}
