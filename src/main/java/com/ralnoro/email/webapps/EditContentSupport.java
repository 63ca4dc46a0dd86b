/*
 * Serves the content-editing pages. Request parameters set its paging and view fields, and it
 * fetches pages of the recipient table through getSDMServer2. It also builds the URLs that link
 * the grid, editor, properties, weblist, lock/unlock and async content pages.
 * createModifiedRowList turns posted grid parameters into row and cell objects, which the next
 * getRecipientTable call sends to the server with the requested page and then clears. Paging uses
 * 1-based inclusive row indexes in windows of DATA_SET_SIZE rows, and startIndex, endIndex and
 * action must all be set before getRecipientTable, because calculateStartAndEndIndex reads them.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.contenteditor.client.RecipientCellDO;
import com.ralnoro.email.contenteditor.client.RecipientRowDO;
import com.ralnoro.email.contenteditor.client.RecipientTableDO;

import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class EditContentSupport extends AbstractSupport {

	/** Initial size of the RecipientTableDO */
	public static final int DATA_SET_SIZE = 250;
	/**
	 *  Default (empty) list of modified rows
	 **/
	private static final List<RecipientRowDO> EMPTY_ROW_LIST = new ArrayList<RecipientRowDO>(0);

	/**
	 * Codes compared against action in calculateStartAndEndIndex; any other value, including the
	 * default 0, takes the default branch and keeps startIndex.
	 */
	private static final int  ACTION_PREVIOUS = 1;
	private static final int  ACTION_START_INDEX = 2;
	private static final int  ACTION_END_INDEX = 3;
	private static final int  ACTION_NEXT = 4;
		
	private String sessionId;
	private String mode = "view";
	private int	startIndex;
	private int	endIndex;
	private int action;
	private int selectedTabIndex;
	/**
	 * When true, getRecipientTable fetches the restored table instead of the current page.
	 */
	private boolean restore;
	private boolean showNoTableMessage;
	private boolean saveEditor;
	/**
	 * Holds the edited rows until the next getRecipientTable call, which resets it to the shared
	 * empty list so the same edits are not sent twice.
	 */
	private List<RecipientRowDO> modifiedRowList = EMPTY_ROW_LIST;
	private String tableName;
	private Properties properties;
	private String contentType;

	/**
	 * Starts on the first page, rows 1 to 250.
	 */
	public EditContentSupport() {
		startIndex = 1;
		endIndex = DATA_SET_SIZE;
	}
	
	/**
	 * Names over 50 characters become their first 47 characters plus "...", so a 60-character name
	 * comes back exactly 50 long; a null name becomes empty.
	 */
	public String getBroadcastName() throws RemoteException {
		String name = getSDMServer2().getBroadcast(getMoniker()).getName();
		if (name == null)
			name = "";
		if (name.length() > 50)
			name = name.substring(0, 47) + "...";
		return name;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public boolean isRestore() {
		return restore;
	}

	public void setRestore(boolean restore) {
		this.restore = restore;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public boolean isShowNoTableMessage() {
		return showNoTableMessage;
	}
	
	public void setShowNoTableMessage(boolean showNoTableMessage) {
		this.showNoTableMessage = showNoTableMessage;
	}

	public boolean isSaveEditor() {
		return saveEditor;
	}

	public void setSaveEditor(boolean saveContent) {
		this.saveEditor = saveContent;
	}

	public int getSelectedTabIndex() {
		return selectedTabIndex;
	}

	public void setSelectedTabIndex(int selectedTabIndex) {
		this.selectedTabIndex = selectedTabIndex;
	}

	/**
	 * Takes a raw List; getRecipientTable passes its contents to the server as RecipientRowDO
	 * rows.
	 */
	public void setModifiedRowList(List modifiedRowList) {
		this.modifiedRowList = modifiedRowList;
	}

	public List getModifiedRowList() {
		return modifiedRowList;
	}

	/**
	 * Returns the recipient table used to render the datagrid: either the
	 * restored recipient table or the current page of the recipient table,
	 * with any modified rows applied.
	 * @throws RemoteException
	 */
	public RecipientTableDO getRecipientTable() throws RemoteException {
		RecipientTableDO table = null;
		if (restore) {
			// The restored table is always read as rows 1 to DATA_SET_SIZE, ignoring the paging
			// fields and any modified rows.
			table = getSDMServer2().getRestoredRecipientTable(1, DATA_SET_SIZE, getMoniker(), getTableName());
		}
		else {
			// reset the start and end index values
			calculateStartAndEndIndex();
			int start = getStartIndex();
			int end = getEndIndex();
			if (start == 0 && end == 0) {
				start = 1;
				end = DATA_SET_SIZE;
			}
			table = getSDMServer2().getRecipientTable(start, end, getModifiedRowList(), getMoniker(), getTableName());
		}
		// Cleared on both branches, so in restore mode any pending modified rows are discarded
		// without being sent.
		setModifiedRowList(EMPTY_ROW_LIST);
		return table;
	}
	
	/**
	 * It is expected that startIndex, endIndex, and action are set prior to invoking this method
	 */
	private void calculateStartAndEndIndex() {
		// Worked cases with DATA_SET_SIZE 250: start 501 and PREVIOUS gives 251..500; start 100
		// and PREVIOUS clamps to 1..250; start 251 and NEXT gives 501..750 with no upper bound;
		// end 600 and END_INDEX gives 351..600; START_INDEX keeps start and sets end to start+249.
		switch (action) {
			case ACTION_PREVIOUS:
				int tempIndex = startIndex - DATA_SET_SIZE;
				startIndex = tempIndex > 0 ? tempIndex : 1; 
				endIndex = startIndex + DATA_SET_SIZE - 1;
				break;
			case ACTION_START_INDEX:
				endIndex = startIndex + DATA_SET_SIZE - 1;
				break;
			case ACTION_END_INDEX:
				int index = endIndex - DATA_SET_SIZE + 1;
				startIndex = index > 0 ? index : 1; 
				break;
			case ACTION_NEXT:
				startIndex = startIndex + DATA_SET_SIZE;
				endIndex = startIndex + DATA_SET_SIZE - 1;
				break;
			default:
				endIndex = startIndex + DATA_SET_SIZE - 1;
				break;
		}
	}

	/**
	 * Generates a url which will point the user to the <code>editContentTop.jsp</code> JSP component,
	 * which holds the datagrid.
	 */
	public String createDataGridURL() throws Exception {
		// Server, user and moniker are appended as the getters return them, and only the session
		// value goes through an encoding helper; showNoTableMessage=true is set only on this URL.
		StringBuilder url = new StringBuilder("./editContentTop.jsp");
		url.append("?server=").append(getServer());
		url.append("&user=").append(getUser());
		url.append("&debug=").append(isDebug());
		url.append("&session=").append(getURLEncodedPassword());
		url.append("&moniker=").append(getMoniker());
		url.append("&showNoTableMessage=true");
		return url.toString();
	}

	/**
	 * Generates a url which will point the user to the <code>editContentBottom.jsp</code> JSP component,
	 * which holds the content editor.
	 */
	public String createEditorURL() throws Exception {
		// Same parameters as the grid URL, minus showNoTableMessage.
		StringBuilder url = new StringBuilder("./editContentBottom.jsp");
		url.append("?server=").append(getServer());
		url.append("&user=").append(getUser());
		url.append("&debug=").append(isDebug());
		url.append("&session=").append(getURLEncodedPassword());
		url.append("&moniker=").append(getMoniker());
		return url.toString();
	}
	
	/**
	 * Generates a url which will point the user to /editContentTableProperties.jsp
	 */
	public String createPropertiesURL() throws Exception {
		StringBuilder url = new StringBuilder("./editContentTableProperties.jsp");
		url.append("?server=").append(getServer());
		url.append("&user=").append(getUser());
		url.append("&debug=").append(isDebug());
		url.append("&session=").append(getURLEncodedPassword());
		url.append("&moniker=").append(getMoniker());
		return url.toString();
	}
	
	// generate a doubly URL-encoded URL that will return weblist.jsp with an editable datagrid
	public String createWeblistURL() throws Exception {
		// Uses the security-util password encoding and carries no moniker; after the double
		// encoding a '?' becomes "%253F", so the URL survives one round of decoding when it is
		// passed as a parameter value.
		StringBuilder url = new StringBuilder("./weblist.jsp");
		url.append("?server=").append(getServer());
		url.append("&user=").append(getUser());
		url.append("&debug=").append(isDebug());
		url.append("&session=").append(getSecurityUtilEncodedPassword());
		url.append("&editable=true");
		url.append("&noheader=").append(isNoheader());
		String weblistURL = url.toString();
		weblistURL =  URLEncoder.encode(URLEncoder.encode(weblistURL, "UTF-8"), "UTF-8");
		return weblistURL;
	}

	// get the URL to lock the broadcast thru the ebtool servlet
	public String createLockURL() throws Exception {
		// Debug is not passed to the servlet; img=true is sent together with the lock action.
		StringBuilder url = new StringBuilder("./ebtool");
		url.append("?server=").append(getServer());
		url.append("&user=").append(getUser());
		url.append("&session=").append(getSecurityUtilEncodedPassword());
		url.append("&action=lock&img=true");
		url.append("&moniker=").append(getMoniker());
		return url.toString();
	}
	
	// get the URL to unlock the broadcast thru the ebtool servlet
	public String createUnLockURL() throws Exception {
		// Mirrors createLockURL except for action=unlock.
		StringBuilder url = new StringBuilder("./ebtool");
		url.append("?server=").append(getServer());
		url.append("&user=").append(getUser());
		url.append("&session=").append(getSecurityUtilEncodedPassword());
		url.append("&action=unlock&img=true");
		url.append("&moniker=").append(getMoniker());
		return url.toString();
	}
	

	// generate a URL that will return asyncEditContent.jsp for the current row and content type
	public String createAsyncContentURL(String contentType) throws Exception {
		// The row comes from getRow, and the content type comes from the argument, not the
		// contentType field.
		StringBuilder url = new StringBuilder("./asyncEditContent.jsp");
		url.append("?server=").append(getServer());
		url.append("&user=").append(getUser());
		url.append("&session=").append(getSecurityUtilEncodedPassword());
		url.append("&moniker=").append(getMoniker());
		url.append("&row=").append(getRow());
		url.append("&contentType=").append(contentType);
		return url.toString();
	}

	/**
	 * The HttpServletRequest knows the current row, column, and data affected.
	 */
	public void createModifiedRowList(HttpServletRequest request) {
		// *Map* model
		Map<String, RecipientRowDO> rowMap = new HashMap<String, RecipientRowDO>();
		// Two passes over the parameter names are needed because their order is not guaranteed:
		// this first pass collects every row and column name, so the second pass can attach cells
		// to rows that already exist.
		Map<Integer, String> columnNameMap = new HashMap<Integer, String>();

		Enumeration parameters = request.getParameterNames();
		while (parameters.hasMoreElements())  {
			String param = (String)parameters.nextElement();
			// "rowId_7_inserted" marks the row newly added, "rowId_7_edited" marks it modified,
			// and a bare "rowId_7" sets neither flag; the row is keyed by the parameter's value,
			// and a repeated value replaces the earlier row.
			if (param.startsWith("rowId")) {
				String[] rowIdParts = param.split("_");

				String id = request.getParameter(param);

				RecipientRowDO rowDO = new RecipientRowDO();
				rowDO.setRowId(id);
				if (rowIdParts.length >= 3) { // Row was inserted or edited
					if ("inserted".equals(rowIdParts[2]))
						rowDO.setRowNewlyAdded(true);
					else
						rowDO.setRowModified(true);
				}

				rowMap.put(id, rowDO);
			}
			else if (param.startsWith("columnName")) {
				String[] columnNameParts = param.split("_");
				String name = request.getParameter(param);
				// "columnName_3" with value "Email" maps 3 to "Email"; a non-numeric second
				// segment throws NumberFormatException.
				columnNameMap.put(Integer.valueOf(columnNameParts[1]), name);
			}
		}

		// With no rowId parameters, the cell pass is skipped and modifiedRowList is left as it
		// was.
		if (rowMap.size() > 0) {
			// Create RecipientCellDO for each cell in each RecipientRowDO
			parameters = request.getParameterNames();
			while (parameters.hasMoreElements())  {
				String param = (String)parameters.nextElement();
				if (param.startsWith("columnId")) {
					String[] columnIdParts = param.split("_");

					// For "columnId_7_3_changed", row key "7" and index 2 (the 1-based segment
					// made 0-based) with modified true; the column name is looked up by that
					// 0-based index.
					String rowId = columnIdParts[1];
					int index = Integer.parseInt(columnIdParts[2]) - 1;
					boolean modified = columnIdParts.length >= 4 && "changed".equals(columnIdParts[3]);

					RecipientCellDO cellDO = new RecipientCellDO();
					cellDO.setRowId(rowId);
					cellDO.setColumnIndex(index);
					cellDO.setColumnName(columnNameMap.get(index));

					cellDO.setData(request.getParameter(param));

					cellDO.setDataModified(modified);

					// Add the cell to the row
					RecipientRowDO rowDO = rowMap.get(rowId);
					// The row segment must equal some rowId parameter's value; otherwise rowDO is
					// null and this call throws.
					rowDO.addRecipientCellDO(cellDO);
				}
			}

			// Rows come out in HashMap order, not in request order.
			setModifiedRowList(new ArrayList<RecipientRowDO>(rowMap.values()));
		}
	}

	/**
	 * Persists the user preference on columns hidden / visible
	 */
	public void setColumnPreference(List columnPreference) throws Exception {
		getSDMServer2().setRecipientTableColumnPref(getMoniker(), getTableName(), columnPreference);
	}

	public List getColumnPreference() throws Exception {
		return getSDMServer2().getRecipientTableColumnPref(getMoniker(), getTableName());
	}
	
	/**
	 * A row id of "null" in any case is sent to the server as a real null.
	 */
	public Map quickPreview(String rowId) throws Exception {
		String rowIden = rowId;
		if (rowIden != null && rowIden.equalsIgnoreCase("null")) {
			rowIden = null;
		}
		return getSDMServer2().getPreviewContent(rowIden, getTableName(), getMoniker());
	}
	
	public String getPreviewContent() throws Exception {
		Map displayContent = quickPreview(getRow());
		@SuppressWarnings("unchecked")
		List<String> display = (List)displayContent.get(getContentType());
		return display.get(0);
	}
	
	public boolean saveEditorContent(HttpServletRequest request)   throws Exception  {
		boolean contentSaved = false;
		String text = request.getParameter("text");
		String html = request.getParameter("html");
		String mobile = request.getParameter("mobile");
		String whole = request.getRequestURL().toString();
		String webapp = request.getRequestURI();
		// Strips the request URI from the full URL, leaving scheme, host and port; replaceAll
		// treats the URI as a regular expression.
		String websrv = whole.replaceAll(webapp, "");
		try {
			// Any failure of the save is printed and reported as false.
			contentSaved = getSDMServer2().saveEditorContent(html, text, mobile, getMoniker(), websrv);
		}
		catch (Exception e) {
			// Failures are printed and the method returns false rather than propagating them.
			e.printStackTrace();
		}
		return contentSaved;
	}

	/**
	 * Cells with column index 0 come first in input order, followed by the others placed by index
	 * 1..n: indexes [0,2,1,0] give [0,0,1,2]. If two non-zero cells share an index, the map is
	 * smaller than the list and every non-zero cell is left out; indexes {1,3} would add the cell
	 * for 1 and then a null for 2.
	 */
	@SuppressWarnings("unchecked")
	public List getSortedColumnPreference(List tableCols) {
		List sortedList = new ArrayList(tableCols.size());
		List unsortedList = new ArrayList();
		Map sortedMap = new HashMap();
		int sortIndex = 0;
		
		for (Iterator i = tableCols.iterator(); i.hasNext();) {
			RecipientCellDO rcellDO = (RecipientCellDO)i.next();
			if (rcellDO.getColumnIndex() == 0) {
				sortedList.add(sortIndex,rcellDO);
				sortIndex++;
			}
			else {
				unsortedList.add(rcellDO);
			}
        }
		
		for (Iterator i = unsortedList.iterator(); i.hasNext();) {
			RecipientCellDO rcellDO = (RecipientCellDO)i.next();
			sortedMap.put(rcellDO.getColumnIndex(), rcellDO);
		}
		
		if (unsortedList.size() == sortedMap.size()) {
			for (int mIndex = 0; mIndex < unsortedList.size(); mIndex++) {
				sortedList.add(sortIndex,sortedMap.get(mIndex + 1));
				sortIndex++;
			}
		}
		
		return sortedList;
	}

	// helper method to get the tab title based on the tab key name.
	public String getTabTitle(String titleKey) {
		// Keys other than HTML, Text and Mobile are returned unchanged; properties must be set
		// before any of those three is asked for, and a missing property yields null.
		String tabTitle = titleKey;
		
		if ("HTML".equals(titleKey)) {
			tabTitle = properties.getProperty("HtmlTab.txt");
		}
		else if ("Text".equals(titleKey)) {
			tabTitle = properties.getProperty("TextTab.txt");
		}
		else if ("Mobile".equals(titleKey)) {
			tabTitle = properties.getProperty("MobileTab.txt");
		}
		
		return tabTitle;	
	}
	
}
