/*
 * Reads and edits the recipient data of a bulk email broadcast by exchanging XML with one stored
 * process. Each public method builds a layered argument map (the work library and debug flag from
 * a config file, then the broadcast's table, moniker, work table and columns, then an optional row
 * range). It serializes user edits or column preferences to XML, runs the stored process, and
 * parses the XML it returns into table, row and cell objects. Paging, single rows, restore, column
 * preferences and clearing work tables differ mainly in the action argument. Apart from the logger
 * the class holds no state, and each call opens and destroys its own stored-process handle.
 */
package com.ralnoro.email.contenteditor;

import com.ralnoro.email.common.error.SDMException;
import com.ralnoro.email.contenteditor.client.RecipientCellDO;
import com.ralnoro.email.contenteditor.client.RecipientRowDO;
import com.ralnoro.email.contenteditor.client.RecipientTableDO;
import com.ralnoro.email.log.Log;
import com.ralnoro.email.log.LoggingService;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.security.metadata.PlatformServicesUtility;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.utils.XMLUtil;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.storedprocess.Execution2Interface;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RecipientDataGrid {
	
	private static final String TABLE_TAG                     = "TABLE";
	private static final String COL_NAME_TAG                  = "COLNAME";
	private static final String COL_DISPLAY_INDEX_TAG         = "DISPLAYINDEX";
	private static final String COL_DB_INDEX_TAG              = "DBINDEX";
	private static final String COL_DISPLAY_STATUS_TAG        = "DISPLAYSTATUS";
	private static final Object COL_DATA_TYPE_TAG             = "TYPE";
	private static final Object COL_MAX_LENGTH_TAG            = "LENGTH";
	private static final String EDITED_COLS_TAG               = "EDITEDCOLS";
	private static final String DISPLAY_COLS_TAG              = "DISPLAYCOLS";
	private static final String RECIPIENT_TAG                 = "RECIPIENT";
	/**
	 * Element holding the row id that comes back from the stored process. It links a row, its
	 * cells and its EDITEDCOLS entries, and its numeric value on the first and last row gives a
	 * page's start and end index.
	 */
	private static final String INTERNAL_ROW_ID_TAG           = "_S_ROWID_";
	/**
	 * Row element whose value is ROW_MODIFIED or ROW_NEWLY_ADDED; rows sent with no status are
	 * neither.
	 */
	private static final String STATUS_IDENTIFIER_TAG         = "_EC_STATUS_";
	/**
	 * Same text as COL_NAME_TAG, but read only inside EDITEDCOLS elements, where it names the
	 * edited column.
	 */
	private static final String EDITED_COL_NAME_TAG           = "COLNAME";
	private static final String TOTAL_RECIPIENTS_TAG          = "TOTALRECIPIENTS";
	private static final String TOTAL_ROWS_TAG                = "TOTALROWS";
	private static final String ERROR_TABLE_TAG               = "ERRORTABLE";
	private static final String ERRORFLAG_TAG                 = "ERRORFLAG";
	private static final String ROW_MODIFIED                  = "M";
	private static final String ROW_NEWLY_ADDED               = "A";
	
	/**
	 * Parameter names set on the stored process for every entry of an argument map.
	 */
	private static final String PARAM_EM_DEBUG                = "EMDebug";
	private static final String PARAM_WORK_LIBNAME            = "worklibnm";
	private static final String PARAM_WORK_TABLE              = "worktbl";
	private static final String PARAM_SOURCE_TABLE_NAME       = "sourcetblnm";
	private static final String PARAM_END_ROW                 = "endrow";
	private static final String PARAM_INIT_ROW                = "initrow";
	private static final String PARAM_ACTION                  = "action";
	private static final String PARAM_MONIKER                 = "moniker";
	private static final String PARAM_COLUMN_NAMES            = "columnnames";
	
	private static final String SP_NAME                       = "SEM_EDITCONTENT";
	/**
	 * Named from the stored process's side: this class writes its request to cestmin and reads the
	 * reply from cestmout.
	 */
	private static final String SP_OUTPUT_STREAM_NAME         = "cestmout";
	private static final String SP_INPUT_STREAM_NAME          = "cestmin";
	private static final String SP_ACTION_GETPAGE             = "GETPAGE";
	private static final String SP_ACTION_GETROW              = "GETROW";
	private static final String SP_ACTION_RESTORE             = "RESTORE";
	private static final String SP_ACTION_GETTABPROPERTY      = "GETTABPROPERTY";
	private static final String SP_ACTION_SETTABPROPERTY      = "SETTABPROPERTY";
	/**
	 * For this action executeSP neither writes input XML nor reads output.
	 */
	private static final String SP_ACTION_CLEARSESSION        = "CLEARSESSION";
	
	
	
	private Log log = LoggingService.getInstance().getLog(getClass());
	
	
	
	/**
	 * Joins the names with single spaces and passes them as the work table parameter of a
	 * CLEARSESSION call; for example ["t1","t2"] becomes "t1 t2", and an empty list sends an empty
	 * string.
	 */
	public void cleanupTempTables(List<String> tableNames) throws SDMException {
		log.debug("About to clean the temp tables :- " + tableNames);
		StringBuilder tableNamesStrBuilder = new StringBuilder();
		for (String tableName : tableNames) {
			tableNamesStrBuilder.append(tableName + " ");
		}
		// Trimming removes the space left after the last name.
		String tokenizedTableNames = tableNamesStrBuilder.toString().trim();
		
		Map<String, String> spArgsMap = getSpArgsMap(SP_ACTION_CLEARSESSION);
		spArgsMap.put(PARAM_WORK_TABLE, tokenizedTableNames);
		// The result is discarded; for CLEARSESSION executeSP returns an empty string.
		executeSP("", spArgsMap);
	}
	
	
	
	/**
	 * Runs GETTABPROPERTY and turns each DISPLAYCOLS element of the reply into a cell carrying its
	 * name, display index and database index. Integer.parseInt throws an unchecked
	 * NumberFormatException if either index is missing or not numeric.
	 */
	public List<RecipientCellDO> getRecipientTableColumnPref(BulkEmailBroadcast broadcast, 
	                                                         String tempTableName) throws SDMException {
		Document document = null;
		List<RecipientCellDO> recTableCells = new ArrayList<RecipientCellDO>();
		
		Map<String, String> spArgsMap = getSpArgsMap(broadcast, tempTableName, SP_ACTION_GETTABPROPERTY);
		// This action sends no request body, only parameters.
		String xml = executeSP("", spArgsMap);

		try {
			document = XMLUtil.newDocument(xml);
		} 
		catch (XMLUtil.XMLException e) {
			log.error("Error parsing XML Document recieived from sp. ", e);
			log.error("Erroneous XML contents :- " + xml);
			throw new SDMException("Error converting XML Document (recieived from sp) to DO.", e);
		}
		NodeList columnNodes = null;
		if (document != null) {
			columnNodes = document.getElementsByTagName(DISPLAY_COLS_TAG);
		}
		if (columnNodes != null) {
			int length = columnNodes.getLength();
			for (int count = 0; count < length; count++) {
				RecipientCellDO cellDO = new RecipientCellDO();
				Node node = columnNodes.item(count);
				Map<String,String> nodeMap = XMLUtil.convertNodeToMap(node, true);
				cellDO.setColumnName(nodeMap.get(COL_NAME_TAG));
				cellDO.setColumnIndex(Integer.parseInt(nodeMap.get(COL_DISPLAY_INDEX_TAG)));
				cellDO.setDbColumnIndex(Integer.parseInt(nodeMap.get(COL_DB_INDEX_TAG)));
				// Only an exact "N" changes the cell; any other or missing value leaves the cell's
				// own default for displayable.
				if ("N".equals(nodeMap.get(COL_DISPLAY_STATUS_TAG))) {
					cellDO.setDisplayable(false);
				}
				recTableCells.add(cellDO);
			}
		}
		return recTableCells;
	}
	
	
	/**
	 * The reverse of getRecipientTableColumnPref: it writes one DISPLAYCOLS element per non-null
	 * cell under a TABLE root and sends it with SETTABPROPERTY. A null or empty list still sends
	 * an empty TABLE element, and null cells are skipped with a warning.
	 */
	public void setRecipientTableColumnPref(BulkEmailBroadcast broadcast, 
	                                        String tempTableName, 
	                                        List<RecipientCellDO> modifications) throws SDMException {
		log.debug("User modifications for column names are :- " + modifications);
		String xml = "";
		Document document = null;
		try {
			document = XMLUtil.newDocument();
		} catch (XMLUtil.XMLException e) {
			log.error("Error creating XML Document for feeding SP.", e);
		}
		Node node = document.createElement(TABLE_TAG);
		document.appendChild(node);

		if (document != null && node !=null && modifications != null && !modifications.isEmpty()) {
			for (RecipientCellDO cellDO : modifications) {
				if (cellDO == null) {
					log.warn("Null RecipientCellDO received while modifying the column display preferances");
					continue;
				}
				Node displayColNode = document.createElement(DISPLAY_COLS_TAG);
				displayColNode.appendChild(XMLUtil.newTextElement(document, COL_NAME_TAG, cellDO.getColumnName()));
				displayColNode.appendChild(XMLUtil.newTextElement(document, COL_DISPLAY_INDEX_TAG, ""+cellDO.getColumnIndex()));
				// Y/N matches the "N" test used when the preferences are read back.
				displayColNode.appendChild(XMLUtil.newTextElement(document, COL_DISPLAY_STATUS_TAG, cellDO.isDisplayable() ? "Y" : "N"));
				displayColNode.appendChild(XMLUtil.newTextElement(document, COL_DB_INDEX_TAG, ""+cellDO.getDbColumnIndex()));
				node.appendChild(displayColNode);
			}
		}
		else {
			if(modifications == null || modifications.isEmpty()){
				log.warn("Null/Empty list received in setRecipientTableColumnPref");
			}
		}		
		Map<String, String> spArgsMap = getSpArgsMap(broadcast, tempTableName, SP_ACTION_SETTABPROPERTY);
		
		try {
			xml = XMLUtil.nodeToString(node, true);
		} catch (XMLUtil.XMLException e) {
			log.error("Error converting XML Document to string. ", e);
		}
		// If serialization failed, xml is still "" and an empty request is sent.
		executeSP(xml, spArgsMap);
	}
	
	
	
	/*Fetches a page of recipients, passing any modified rows to the stored process*/
	public RecipientTableDO getRecipientTable(int startIndex, 
	                                                             int endIndex, 
	                                                             List<RecipientRowDO> modifications,
	                                                             BulkEmailBroadcast broadcast,
	                                                             String tempTableName) throws SDMException {
		// The modified rows go out as input XML in the same round trip that fetches the page.
		return getRecipients(startIndex, endIndex,  modifications, broadcast, tempTableName, SP_ACTION_GETPAGE);
	}
	
	public RecipientTableDO getRestoredRecipientTable(int startIndex, 
	                                                                     int endIndex, 
	                                                                     BulkEmailBroadcast broadcast, 
	                                                                     String tempTableName) throws SDMException {
		// Passes no modifications, so the request body is an empty TABLE element.
		return getRecipients(startIndex, endIndex, null, broadcast,tempTableName, SP_ACTION_RESTORE);
	}
	
	
	/**
	 * Fetches a one-row range (start and end both equal index) with GETROW and returns its first
	 * row. A reply with no rows raises an SDMException naming the index, moniker and temp table.
	 */
	public RecipientRowDO getRecipientRow(int index, BulkEmailBroadcast broadcast, String tempTableName) throws SDMException {
		RecipientTableDO recipients = getRecipients(index, index, null, broadcast, tempTableName, SP_ACTION_GETROW);
		if (recipients != null && recipients.getRecipients() != null && !recipients.getRecipients().isEmpty()) {
			return recipients.getRecipients().get(0);
		}
		throw new SDMException("Invalid recipient index (" + index + ") for broadcast='" + broadcast.getMoniker() + 
		                       "' and temp table ='"+tempTableName+"'");
	}
	
	
	/**
	 * Shared pipeline for the row actions: build the arguments with the row range, serialize the
	 * modifications, execute, parse the reply, then stamp the source table name on the result.
	 */
	private RecipientTableDO getRecipients(int startIndex, 
	                                       int endIndex,
	                                       List<RecipientRowDO> modifications, 
	                                       BulkEmailBroadcast broadcast, 
	                                       String tempTableName,
	                                       String action) throws SDMException {
		log.debug("Request to fetch Recipients ("+startIndex+" - "+endIndex+") for Broadcast " + broadcast.getMoniker() + "." + 
		            (modifications != null ? " Modifications are as follows :- \n" + modifications : " No data modified."));
		
		Map<String, String> argsMap         = getSpArgsMap(startIndex, endIndex, broadcast, tempTableName, action);
		// A null list still yields a TABLE root element with no children.
		String spInputXML                   = convertDOtoXML(modifications, true);
		String xml                          = executeSP(spInputXML, argsMap);
		RecipientTableDO recipientTableDO   = convertXMLtoDO(xml);		
		
		// Taken from the arguments sent rather than from the reply; a blank name leaves the table
		// object's name as it was.
		String srcTableName =  argsMap.get(PARAM_SOURCE_TABLE_NAME);
		if(srcTableName == null || srcTableName.trim().equals("")){
			//skip
		}else{
			recipientTableDO.setRecipientTableName(srcTableName);
		}
		
		return recipientTableDO;
	}



	/**
	 * Parses the reply into rows, column metadata, the total row count and an error flag. A blank
	 * reply gives an object with the error flag set and no rows; unparseable XML raises an
	 * SDMException.
	 */
	private RecipientTableDO convertXMLtoDO(String xml) throws SDMException {
		RecipientTableDO recipientTableDO = new RecipientTableDO();
		if (xml != null && !xml.trim().equals("")) {
			List<RecipientRowDO> recipients = new ArrayList<RecipientRowDO>();
			Document document = null;
			try {
				document = XMLUtil.newDocument(xml);
			}
			catch (XMLUtil.XMLException e) {
				log.error("Error converting XML Document (recieived from sp) to DO. XML contents and exception trace as follows");				
				log.error("Error XML contents :- " + xml);
				log.error("Error stack trace  :- ", e);
				throw new SDMException("Error converting XML Document (recieived from sp) to DO.", e);
			}

			// Gathered before the rows so each cell can be flagged as edited while it is built.
			Map<String, List<String>> modificationMetadata = getModificationMetadata(document);
			NodeList recipientNodes = null;
			if (document != null) {
				recipientNodes = document.getElementsByTagName(RECIPIENT_TAG);
			}
			if (recipientNodes != null) {
				int length = recipientNodes.getLength();
				for (int count = 0; count < length; count++) {
					RecipientRowDO recipientRowDO = new RecipientRowDO();
					List<RecipientCellDO> columnDOList = new ArrayList<RecipientCellDO>();
					Node node = recipientNodes.item(count);
					Map<String,String> nodeMap = XMLUtil.convertNodeToMap(node, true);
					// Cell order and colIndex follow the map's key iteration order. The row id and
					// status keys are skipped without using an index, so keys _S_ROWID_, EMAIL,
					// NAME in that order give EMAIL index 0 and NAME index 1.
					Set<String> keySet = nodeMap.keySet();
					Iterator<String> iter = keySet.iterator();
					String internalRowId = nodeMap.get(INTERNAL_ROW_ID_TAG);
					// The first and last recipients give the page bounds; with a single row both
					// come from it. A missing or non-numeric row id throws NumberFormatException
					// here.
					if (count == 0) {
						recipientTableDO.setStartIndex(Integer.parseInt(nodeMap.get(INTERNAL_ROW_ID_TAG)));
					}
					if (count == length - 1) {
						recipientTableDO.setEndIndex(Integer.parseInt(nodeMap.get(INTERNAL_ROW_ID_TAG)));
					}
					// Any status other than A or M leaves both flags false.
					String rowModStatus = nodeMap.get(STATUS_IDENTIFIER_TAG);
					if (ROW_NEWLY_ADDED.equals(rowModStatus)) {
						recipientRowDO.setRowNewlyAdded(true);
					}
					else if (ROW_MODIFIED.equals(rowModStatus)) {
						recipientRowDO.setRowModified(true);
					}
					int colIndex = 0;
					while (iter.hasNext()) {
						String colName = iter.next();
						String colData = nodeMap.get(colName);
						if (STATUS_IDENTIFIER_TAG.equals(colName) || INTERNAL_ROW_ID_TAG.equals(colName)) {
							continue;
						}
						RecipientCellDO recCell = new RecipientCellDO();
						recCell.setColumnName(colName);
						// Null data leaves the cell's default value.
						if (colData != null) {
							recCell.setData(colData);
						}
						recCell.setRowId(internalRowId);
						recCell.setColumnIndex(colIndex++);
						List<String> list = modificationMetadata.get(internalRowId);
						// The edit lists are stored in lower case, so a column "Email" matches an
						// edit recorded as "EMAIL".
						if (list!= null && list.contains(colName.toLowerCase())) {
							recCell.setDataModified(true);
						}
						columnDOList.add(recCell);
					}
					recipientRowDO.setColumns(columnDOList);
					recipientRowDO.setRowId(internalRowId);
					recipients.add(recipientRowDO);
				}
			}
			
			// Here the column index is the element's position among DISPLAYCOLS, not its
			// DISPLAYINDEX value.
			NodeList columnMetadataNodes = null;
			List<RecipientCellDO> columnMetadata = new ArrayList<RecipientCellDO>();
			if (document != null) {
				columnMetadataNodes = document.getElementsByTagName(DISPLAY_COLS_TAG);
			}
			if (columnMetadataNodes != null) {
				int length = columnMetadataNodes.getLength();
				for (int count = 0; count < length; count++) {
					RecipientCellDO colMetadataDO = new RecipientCellDO();
					Node node = columnMetadataNodes.item(count);
					Map<String,String> nodeMap = XMLUtil.convertNodeToMap(node, true);
					colMetadataDO.setColumnName(nodeMap.get(COL_NAME_TAG));
					colMetadataDO.setColumnIndex(count);
					colMetadataDO.setDataType(Integer.parseInt(nodeMap.get(COL_DATA_TYPE_TAG)));
					colMetadataDO.setMaxlength(Integer.parseInt(nodeMap.get(COL_MAX_LENGTH_TAG)));
					columnMetadata.add(colMetadataDO);
				}
				// Set even when no DISPLAYCOLS elements exist, giving an empty list.
				recipientTableDO.setColumnMetadata(columnMetadata);
			}
			
			NodeList recipientCountNodes = null;
			if (document != null) {
				recipientCountNodes = document.getElementsByTagName(TOTAL_RECIPIENTS_TAG);
			}
			// Only the first TOTALRECIPIENTS element is read; a bad number is logged and the total
			// row count is left unchanged.
			if((recipientCountNodes != null) && (recipientCountNodes.getLength() > 0 )) {
				Node node = recipientCountNodes.item(0);
				Map<String, String> nodeMap = XMLUtil.convertNodeToMap(node, true);
				String totalRowsString = nodeMap.get(TOTAL_ROWS_TAG);
				try {
					int totalRows = Integer.parseInt(totalRowsString);
					recipientTableDO.setTotalRows(totalRows);
				}
				catch (Exception e) {
					log.error("Invalid data received for "+TOTAL_RECIPIENTS_TAG+" from SP. Data = '"+totalRowsString+"'");
				}
			}
			NodeList dummyTableNodes = null;			
			if (document != null) {
				dummyTableNodes = document.getElementsByTagName(ERROR_TABLE_TAG);
			}
			// Boolean.parseBoolean gives true only for "true" in any case, so a missing ERRORFLAG
			// reads as false.
			if((dummyTableNodes != null) && (dummyTableNodes.getLength() > 0 )) {
				Node node = dummyTableNodes.item(0);
				Map<String, String> nodeMap = XMLUtil.convertNodeToMap(node, true);
				String dummyRowString = nodeMap.get(ERRORFLAG_TAG);
				recipientTableDO.setError(Boolean.parseBoolean(dummyRowString));
			}
			recipientTableDO.setRecipients(recipients);
		}else{			
			// An empty reply is reported as an error rather than as a table with no rows.
			recipientTableDO.setError(true);
		}//end if((xml !=null) 
		return recipientTableDO;
	}
	
	
	
	/**
	 * Builds a map from row id to the lower-cased names of the columns edited in that row, one
	 * EDITEDCOLS element per edit. Child tags are matched ignoring case and their values are
	 * trimmed; duplicate edits stay in the list.
	 */
	private Map<String, List<String>> getModificationMetadata(Document xmlDoc) {
		Map<String, List<String>> modMetadata = new HashMap<String, List<String>>();
		NodeList editedElements = null;
		if (xmlDoc != null) {
			editedElements = xmlDoc.getElementsByTagName(EDITED_COLS_TAG);
		}
		if (editedElements != null) {
			int length = editedElements.getLength();
			for (int count = 0; count < length; count++) {
				Node node = editedElements.item(count);
				if(node.getNodeType() == Node.ELEMENT_NODE){
					NodeList childNodes = node.getChildNodes();
					if(childNodes !=null){
						int length2 = childNodes.getLength();
						String rowId = null;
						String colName = null;
						for (int j = 0; j < length2; j++) {
							Node item = node.getChildNodes().item(j);
							if (item != null) {
								if (item.getNodeName().equalsIgnoreCase(INTERNAL_ROW_ID_TAG)) {
									// Takes the value of the tag's first child, its text.
									rowId = item.getChildNodes().item(0).getNodeValue();
									rowId = rowId != null ? rowId.trim() : null;
								}
								else if (item.getNodeName().equalsIgnoreCase(EDITED_COL_NAME_TAG)) {
									colName = item.getChildNodes().item(0).getNodeValue();
									colName = colName != null ? colName.trim() : null;
								}
							}
						}
						// An EDITEDCOLS entry lacking either child is logged and skipped.
						if (rowId != null && colName != null) {
							List<String> list = modMetadata.get(rowId);
							if (list != null) {
								list.add(colName.toLowerCase());
							}
							else {
								List<String> colNames = new ArrayList<String>();
								colNames.add(colName.toLowerCase());
								modMetadata.put(rowId, colNames);
							}
						}
						else {
							log.error("Invalid tag contents for tag:" + EDITED_COLS_TAG);
						}
					}
				}
			}
		}
		return modMetadata;
	}
	

	
	/*FOR INITROW, ENDROW, ACTION CASE*/
	private Map<String, String> getSpArgsMap(int startIndex, int endIndex, BulkEmailBroadcast broadcast,
			                                 String tempTableName,
			                                 String action)
			throws SDMException {
		// Adds the row range on top of the broadcast-level arguments.
		Map<String, String> spArgsMap = getSpArgsMap(broadcast,tempTableName, action);
		
		// Indexes travel as decimal strings, e.g. 1 becomes "1".
		spArgsMap.put(PARAM_INIT_ROW, "" + startIndex);
		spArgsMap.put(PARAM_END_ROW, "" + endIndex);
		return spArgsMap;
	}


	/*Adds the broadcast's source table, moniker, work table and column names to the common arguments*/
	
	private Map<String, String> getSpArgsMap(BulkEmailBroadcast broadcast, String tempTableName, String action) throws SDMException {
		Map<String, String> argsMap = getSpArgsMap(action);
		
		String recipientTable     = broadcast.getTable();
		// Joined with single spaces, as the temp table names are in cleanupTempTables.
		List<String> columnList   = broadcast.getBroadcastVariables();
		StringBuilder colNameBuilder = new StringBuilder();
	    for (String columnName : columnList) {	    	
	    	colNameBuilder.append(columnName+" ");
        }
	    String  columns = colNameBuilder.toString().trim();
	    String  moniker = broadcast.getMoniker();
	    
		try {
			argsMap.put(PARAM_SOURCE_TABLE_NAME, recipientTable);
			argsMap.put(PARAM_MONIKER, moniker);
			argsMap.put(PARAM_WORK_TABLE, tempTableName);
			argsMap.put(PARAM_COLUMN_NAMES, columns);			
		}
		catch (Exception re) {
			log.error("Error occurred while populating SP argument values for Broadcast - "+broadcast.getMoniker(), re);
			throw new SDMException("Error occurred while populating SP argument values for Broadcast - "+broadcast.getMoniker(), re);
		}
		return argsMap;
	}
	
	
	/*Common arguments for every action: work library, debug flag and the action itself*/
	
	private Map<String, String> getSpArgsMap(String action) throws SDMException {
		Map<String, String> argsMap = new HashMap<String, String>();
		
		try {
			File configDir = BulkEmailUtils.getConfigDir();
			File omrConfigFile = new File(BulkEmailUtils.joinPath(configDir.getAbsolutePath(), "omasec.properties"));
			Properties omrDetails = new Properties();
			// try-with-resources closes the file even when loading fails.
			try (FileInputStream omrConfigFileStream = new FileInputStream(omrConfigFile)) {
				omrDetails.load(omrConfigFileStream);
			}
			String sdmTempLibname = omrDetails.getProperty("sdmTempLibname", "LIBNAME SDMWORK 'C:\\MADev';");
			String emDebug = omrDetails.getProperty(PARAM_EM_DEBUG, "Y");
			
			argsMap.put(PARAM_WORK_LIBNAME, sdmTempLibname);
			argsMap.put(PARAM_EM_DEBUG, emDebug);
			argsMap.put(PARAM_ACTION, action);			
		}		
		catch (Exception re) {
			log.error("Error occurred while populating SP argument values ", re);
			throw new SDMException("Error occurred while populating SP argument values ", re);
		}		
		return argsMap;
	}
	
	
		
	/**
	 * One round trip: it gets a handle, copies every argument into a parameter, starts execution,
	 * writes the input XML as UTF-8, reads the reply, and then waits for completion. In the
	 * finally block it closes the streams and destroys the execution and the handle. It returns ""
	 * for CLEARSESSION.
	 */
	private String executeSP(String spInputXML, Map<String, String> spArgsMap) throws SDMException {
		long startTime = System.currentTimeMillis();
		StringBuilder stringBuilder = new StringBuilder();
		boolean sync = false;
		// get handle to the stored process
		StoredProcess2Interface spi = null;
		try{
			spi = PlatformServicesUtility.getStoredProcess("SEM_EDITCONTENT");
		}catch(ServiceException e1){			
			e1.printStackTrace();
			throw new SDMException("ServiceException occured while getting a handle to the sp :SEM_EDITCONTENT", e1);
		}catch(RemoteException e1){			
			e1.printStackTrace();
			throw new SDMException("RemoteException occured while getting a handle to the sp :SEM_EDITCONTENT", e1);
		}
		
		Execution2Interface ei = null;
		OutputStreamWriter osw = null;
		BufferedReader in = null;
		try {
			Set<String> keySet = spArgsMap.keySet();
			for (String key : keySet) {
				spi.setParameterValue(key, spArgsMap.get(key));
			}
			log.debug("About to execute sp(SEM_EDITCONTENT). Params="+spArgsMap);
			// sync is false, so the waitForCompletion branch below runs on every call.
			ei = spi.execute(sync, null, false, null);
			if (!SP_ACTION_CLEARSESSION.equals(spArgsMap.get(PARAM_ACTION))) {
				OutputStream os = ei.getOutputStream(SP_INPUT_STREAM_NAME);
				osw = new OutputStreamWriter(os, "UTF-8");
				log.debug("XML streamed into the SP :- "+spInputXML);
				osw.write(spInputXML);
				osw.flush();
				// The whole request is written and closed before the output stream is opened.
				osw.close();
				
				
				// read the XML produced by the stored process

				InputStream is = ei.getInputStream(SP_OUTPUT_STREAM_NAME);
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");

				in = new BufferedReader(isr);
				String inputLine;

				// readLine drops line breaks, so the returned XML is a single line with its lines
				// joined directly.
				while ((inputLine = in.readLine()) != null) {
					stringBuilder.append(inputLine);
				}
				log.debug("XML Received from SP  :- "+stringBuilder.toString());
			}
			else {
				log
						.debug("No XML streaming to/from SP because action="
								+ spArgsMap.get(PARAM_ACTION));
			}
			if (!sync) {
				ei.waitForCompletion();
				long stopTime = System.currentTimeMillis();
				log.debug("Total time for completing sp(SEM_EDITCONTENT) execution : " + timeToString(stopTime - startTime));
			}
		}
		catch (Exception ex){
			log.error("Exception occurred while executing SP (SEM_EDITCONTENT). "+ex);			
			throw new SDMException("Exception occurred while executing SP (SEM_EDITCONTENT). ", ex);
		}
		finally {
			// Each cleanup step has its own try so one failure does not skip the rest.
			try { if (osw != null) osw.close(); } catch (Exception e) { log.debug("Error closing SP input stream. " + e); }
			try { if (in != null) in.close(); } catch (Exception e) { log.debug("Error closing SP output stream. " + e); }
			try { if (ei != null) ei.destroy(); } catch (Exception e) { log.error("Error destroying SP execution. " + e); }
			// spi cannot be null here, because failing to get it threw before this try.
			try { spi.destroy(); } catch (Exception e) { log.error("Error destroying SP handle. " + e); }
		}
		return stringBuilder.toString();
	}
	
	
	
	/**
	 * Wraps the rows in a TABLE root and serializes it; a null or empty list gives an empty TABLE
	 * element.
	 */
	private String convertDOtoXML(List<RecipientRowDO> recipients,
			                      boolean              indent) throws SDMException {
		String xml      = "";	
		Document document = null;
		try {
			document = XMLUtil.newDocument();
		}
		catch (XMLUtil.XMLException e) {
			log.error("Error creating XML Document for feeding SP. Exception thrown is : " + e.getMessage());
		}
		Node node = document.createElement(TABLE_TAG);
		document.appendChild(node);
		this.populateModifiedDataAndMetadataXML(document, node, recipients);
		
		try {
			xml = XMLUtil.nodeToString(node, indent);
		}
		catch (XMLUtil.XMLException e) {
			log.error("Error converting XML Document to string . Exception thrown is : " + e.getMessage());
		}
		
		return xml;
	}
	
	
	
	/**
	 * Writes one RECIPIENT element per non-null row, holding its row id, a status (A takes
	 * precedence over M) and one element per cell named after its column. Each edited cell of a
	 * row that is not new also gets an EDITEDCOLS entry. A cell with a null name or null data
	 * aborts the whole conversion with an SDMException.
	 */
	private void populateModifiedDataAndMetadataXML(Document               document, 
			                                        Node                   node, 
			                                        List<RecipientRowDO>   recipients) throws SDMException {
		
		if (document != null && node !=null && recipients != null && !recipients.isEmpty()) {
			List<Node> modificationData = new ArrayList<Node>();
			for (RecipientRowDO recipientRowDO : recipients) {
				if (recipientRowDO == null) {
					continue;
				}
				Node recipientNode = document.createElement(RECIPIENT_TAG);
				recipientNode.appendChild(XMLUtil.newTextElement(document, INTERNAL_ROW_ID_TAG, recipientRowDO.getRowId()));
				if (recipientRowDO.isRowNewlyAdded()) {
					recipientNode.appendChild(XMLUtil.newTextElement(document, STATUS_IDENTIFIER_TAG, ROW_NEWLY_ADDED));
				}
				else if (recipientRowDO.isRowModified()) {
					recipientNode.appendChild(XMLUtil.newTextElement(document, STATUS_IDENTIFIER_TAG, ROW_MODIFIED));
				}
				
				List<RecipientCellDO> columnDOList = recipientRowDO.getColumns();
				if (columnDOList != null && !columnDOList.isEmpty()) {
					for (RecipientCellDO cellDO : columnDOList) {
						if (cellDO.getColumnName() == null || cellDO.getData() == null) {
							throw new SDMException("Recipient Cell column name and cell data cannot be null");
						}
						recipientNode.appendChild(XMLUtil.newTextElement(document, cellDO.getColumnName(), cellDO.getData()));
						// New rows get no EDITEDCOLS entries, even when their cells are flagged as
						// modified.
						if (!recipientRowDO.isRowNewlyAdded() && cellDO.isDataModified()) {
							Node editedDataNode = document.createElement(EDITED_COLS_TAG);
							editedDataNode.appendChild(XMLUtil.newTextElement(document, INTERNAL_ROW_ID_TAG, recipientRowDO.getRowId()));
							editedDataNode.appendChild(XMLUtil.newTextElement(document, EDITED_COL_NAME_TAG, cellDO.getColumnName()));
							modificationData.add(editedDataNode);
						}
					}
				}
				node.appendChild(recipientNode);
			}
			// Appended after all RECIPIENT elements, so edit markers always follow the rows.
			for (Node modData : modificationData) {
				node.appendChild(modData);
			}
		}
	}


	/**
	 * Formats milliseconds for the log. Under a minute it shows seconds only, e.g. 12500 ms gives
	 * "12.5 seconds"; otherwise 125300 ms is 125.3 s, which gives "2 minutes 5.3 seconds".
	 */
	private static String timeToString(long time) {
		StringBuffer result = new StringBuffer();
		// Required by the format signature; its recorded position is not used.
		FieldPosition fieldPos = new FieldPosition(0);
		double elapsed  = time / 1000.00;
		// The default-locale pattern rounds to at most three fraction digits, which hides
		// floating-point remainders such as 5.2999999.
		DecimalFormat format = new DecimalFormat();
		if (elapsed < 60) {
			result = format.format(elapsed, result, fieldPos);
			result.append(" seconds");
		}
		else {
			double minutes = Math.floor(elapsed/60);
			double seconds = elapsed - (minutes*60);
			result = format.format(minutes, result, fieldPos);
			result.append(" minutes ");
			result = format.format(seconds, result, fieldPos);
			result.append(" seconds");
		}
		return result.toString();
	}
	
	
}
