/*
 * Answers a command-line query about one broadcast's CI data by writing XML to the given writer,
 * or, with reset, clears CI export properties on broadcasts. doCommand branches on the reset and
 * map arguments and then on mode. The map path prints an XML map that describes the record
 * columns. The data paths read rows over JDBC from response collector tables, audit tables or the
 * bounce reply table, and print one rec element per accepted row. The formulate methods build the
 * SQL text and leave the broadcast moniker and reply types as placeholders, which getDataRS binds
 * in that order; MatchingAuditRecord ties each reply back to the newest matching sent-audit row.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.history.ResponseCollector;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Has only static members plus the nested MatchingAuditRecord. Each JDBC connection is opened
 * inside the method that uses it and closed in a finally block there, so no connection outlives a
 * call.
 */
public class ebCiqueryCommand implements ebCommandInterface {

	/**
	 * Picks its output from the arguments. With reset it lists and clears broadcasts. With map it
	 * prints the column map for the mode. Otherwise it prints data for mode response, audit,
	 * replych or replyh. Any exception that escapes the inner handlers becomes a single error
	 * element.
	 */
	public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out) throws Exception {
		// Total elapsed time is printed to standard output at the end of every call, even when the
		// extra log is turned off.
		long totalStrtTime = System.currentTimeMillis();
		try
		{
			Properties sprops = server.getServerProperties();
			// A value of -1 means that side of the time window is open; the formulate methods then
			// leave that JAVATIME bound out. Text that is not a number throws here, and the outer
			// catch reports it as an error element.
			long stime = Long.parseLong(cmdLineArguments.getProperty("stime","-1"));
			long etime = Long.parseLong(cmdLineArguments.getProperty("etime","-1"));
			// Boolean.getBoolean reads a JVM system property, so the extra CIQuery log lines stay
			// on unless DisableExtraLogInReports is set to true.
			boolean printExtraLog = !Boolean.getBoolean("DisableExtraLogInReports");
			// Reset ignores mode and map and returns before any broadcast is resolved, so it acts
			// on every broadcast the server holds.
			if (cmdLineArguments.containsKey("reset"))
			{
				Vector all = server.getEmailBroadcasts();
				out.println("<reset_list>");
				for (int i = 0; i < all.size(); i++)
				{
					BulkEmailBroadcast b = (BulkEmailBroadcast)all.get(i);

					// Only broadcasts that carry an MAExport property are cleared and listed; all
					// others are passed over silently.
					if (b.getProperty("MAExport", null) != null){
						out.println("<broadcast>");
					
						// Removes the End, Ticket, Start, Data and Map keys for each of the four
						// families CIReplyContact, CIReplyResponse, CIResponseHistory and
						// CIContactHistory, then hands the broadcast to updateBroadcast.
						Properties p = b.getProperties();
						p.remove("CIReplyContactEnd");
						p.remove("CIReplyContactTicket");
						p.remove("CIReplyContactStart");
						p.remove("CIReplyContactData");
						p.remove("CIReplyContactMap");
						p.remove("CIReplyResponseEnd");
						p.remove("CIReplyResponseTicket");
						p.remove("CIReplyResponseStart");
						p.remove("CIReplyResponseData");
						p.remove("CIReplyResponseMap");
						p.remove("CIResponseHistoryEnd");
						p.remove("CIResponseHistoryTicket");
						p.remove("CIResponseHistoryStart");
						p.remove("CIResponseHistoryData");
						p.remove("CIResponseHistoryMap");
	
						p.remove("CIContactHistoryEnd");
						p.remove("CIContactHistoryTicket");
						p.remove("CIContactHistoryStart");
						p.remove("CIContactHistoryData");
						p.remove("CIContactHistoryMap");
						server.updateBroadcast(b);
	
						out.println("<name>" + ebTool.escape(b.getName()) + "</name>");
						out.println("<moniker>" + ebTool.escape(b.getMoniker()) + "</moniker>");
						out.println("</broadcast>");
					}
				}
				out.println("</reset_list>");
				return;
			}
	
			BulkEmailBroadcast b = ebTool.resolveBroadcast(server, cmdLineArguments, out);
	
			// Mode defaults to response and is compared ignoring case. An unknown mode prints
			// nothing past the XML declaration.
			String mode = cmdLineArguments.getProperty("mode","response");
	
			// SSS prints milliseconds padded to three digits: 5 ms prints as 005, and 123 ms
			// as 123, the IS8601DT width 23.3 the map declares.
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	
			// The map branches print their own declaration, and the xml argument suppresses it, so
			// the declaration is written at most once.
			if (!cmdLineArguments.containsKey("map") && !cmdLineArguments.containsKey("xml"))
				out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	
			if (cmdLineArguments.containsKey("map"))
			{
				// replyrh uses the response map because the reply output in that mode writes
				// RESPONSE_DTTM and RESPONSE_CD inside a response element, just like the response
				// data.
				if (mode.equalsIgnoreCase("response") || mode.equalsIgnoreCase("replyrh"))
				{
					Vector vars = null;
					vars = b.getTrackedVariables();
					out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					out.println("<SXLEMAP xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" name=\"ciqueryr\" version=\"1.2\" xsi:noNamespaceSchemaLocation=\"http://www.ralnoro.com/xml/schema/sxle12.xsd\">");
					out.println("<TABLE name=\"rhupdate\">");
					out.println("	<TABLE-PATH syntax=\"XPath\">/response/rec</TABLE-PATH>");
	
					out.println("<COLUMN name=\"RESPONSE_CD\">");
					out.println("	<PATH syntax=\"XPath\">/response/rec/RESPONSE_CD</PATH>");
					out.println("	<TYPE>character</TYPE>");
					out.println("	<DATATYPE>string</DATATYPE>");
					out.println("	<LENGTH>3</LENGTH>");
					out.println("</COLUMN>");
					out.println("<COLUMN name=\"RESPONSE_DTTM\">");
					out.println("	<PATH syntax=\"XPath\">/response/rec/RESPONSE_DTTM</PATH>");
					out.println("	<TYPE>numeric</TYPE>");
					out.println("	<DATATYPE>dateTime</DATATYPE>");
					out.println("	<FORMAT width=\"23.3\">IS8601DT</FORMAT>");
					out.println("	<INFORMAT width=\"23.3\">IS8601DT</INFORMAT>");
					out.println("</COLUMN>");
					out.println("<COLUMN name=\"RESPTRACKING_CD\">");
					out.println("	<PATH syntax=\"XPath\">/response/rec/RESPTRACKING_CD</PATH>");
					out.println("	<TYPE>numeric</TYPE>");
					out.println("	<DATATYPE>integer</DATATYPE>");
					out.println("</COLUMN>");
					// Each tracked variable whose name starts with S, in either case, gives one
					// column. Everything after the first character is appended to SUBJECT_ID, so
					// s2 becomes SUBJECT_ID2.
					if (vars != null && vars.size() > 0)
					{
						for (int i = 0; i < vars.size(); i++)
						{
							String columnName = (String)vars.get(i);
							if (columnName.toUpperCase().startsWith("S"))
							{
								String newColName = "SUBJECT_ID" + columnName.substring(1, columnName.length());
								out.println("<COLUMN name=\"" + newColName + "\">");
								out.println("	<PATH syntax=\"XPath\">/response/rec/" + newColName + "</PATH>");
								out.println("	<TYPE>character</TYPE>");
								out.println("	<DATATYPE>string</DATATYPE>");
								out.println("	<LENGTH>255</LENGTH>");
								out.println("</COLUMN>");
							}
						}
					} else {
							// With no tracked variables, a single SUBJECT_ID1 column is declared,
							// which matches the first subject part that the reply output writes.
							out.println("<COLUMN name=\"SUBJECT_ID1\">");
							out.println("	<PATH syntax=\"XPath\">/response/rec/SUBJECT_ID1</PATH>");
							out.println("	<TYPE>character</TYPE>");
							out.println("	<DATATYPE>string</DATATYPE>");
							out.println("	<LENGTH>255</LENGTH>");
							out.println("</COLUMN>");
					}
					out.println("<COLUMN name=\"TREATMENT_SK\">");
					out.println("	<PATH syntax=\"XPath\">/response/rec/TREATMENT_SK</PATH>");
					out.println("	<TYPE>numeric</TYPE>");
					out.println("	<DATATYPE>integer</DATATYPE>");
					out.println("</COLUMN>");
					// Takes its value from the constants element, which the data output prints
					// once before the records; the constants are _EM and N.
					out.println("<COLUMN name=\"INFERRED_RESPONSE_FLG\"  retain=\"YES\">");
					out.println("	<PATH syntax=\"XPath\">/response/constants/irf</PATH>");
					out.println("	<TYPE>character</TYPE>");
					out.println("	<DATATYPE>string</DATATYPE>");
					out.println("	<LENGTH>1</LENGTH>");
					out.println("</COLUMN>");

					out.println("<COLUMN name=\"RESPONSE_CHANNEL_CD\"  retain=\"YES\">");
					out.println("	<PATH syntax=\"XPath\">/response/constants/sdm</PATH>");
					out.println("	<TYPE>character</TYPE>");
					out.println("	<DATATYPE>string</DATATYPE>");
					out.println("	<LENGTH>3</LENGTH>");
					out.println("</COLUMN>");
					
					out.println("<COLUMN name=\"EXTERNAL_RESPONSE_INFO_ID1\">");
					out.println("	<PATH syntax=\"XPath\">/response/rec/EXTERNAL_RESPONSE_INFO_ID1</PATH>");
					out.println("	<TYPE>character</TYPE>");
					out.println("	<DATATYPE>string</DATATYPE>");
					out.println("	<LENGTH>32</LENGTH>");
					out.println("</COLUMN>");

					out.println("<COLUMN name=\"EXTERNAL_RESPONSE_INFO_ID2\">");
					out.println("	<PATH syntax=\"XPath\">/response/rec/EXTERNAL_RESPONSE_INFO_ID2</PATH>");
					out.println("	<TYPE>character</TYPE>");
					out.println("	<DATATYPE>string</DATATYPE>");
					out.println("	<LENGTH>32</LENGTH>");
					out.println("</COLUMN>");

					out.println("</TABLE>");
					out.println("</SXLEMAP>");
				}
				else if (mode.equalsIgnoreCase("audit") || mode.equalsIgnoreCase("replych"))
				{
					Vector vars = null;
					vars = b.getTrackedVariables();
					out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					out.println("<SXLEMAP xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" name=\"ciquerya\" version=\"1.2\" xsi:noNamespaceSchemaLocation=\"http://www.ralnoro.com/xml/schema/sxle12.xsd\">");
					out.println("<TABLE name=\"chupdate\">");
					out.println("	<TABLE-PATH syntax=\"XPath\">/audit/rec</TABLE-PATH>");

					out.println("<COLUMN name=\"CHSTATUS_CD\">");
					out.println("	<PATH syntax=\"XPath\">/audit/rec/CHSTATUS_CD</PATH>");
					out.println("	<TYPE>character</TYPE>");
					out.println("	<DATATYPE>string</DATATYPE>");
					out.println("	<LENGTH>3</LENGTH>");
					out.println("</COLUMN>");
					out.println("<COLUMN name=\"CONTACT_DTTM\">");
					out.println("	<PATH syntax=\"XPath\">/audit/rec/CONTACT_DTTM</PATH>");
					out.println("	<TYPE>numeric</TYPE>");
					out.println("	<DATATYPE>dateTime</DATATYPE>");
					out.println("	<FORMAT width=\"23.3\">IS8601DT</FORMAT>");
					out.println("	<INFORMAT width=\"23.3\">IS8601DT</INFORMAT>");
					out.println("</COLUMN>");
					out.println("<COLUMN name=\"RESPTRACKING_CD\">");
					out.println("	<PATH syntax=\"XPath\">/audit/rec/RESPTRACKING_CD</PATH>");
					out.println("	<TYPE>numeric</TYPE>");
					out.println("	<DATATYPE>integer</DATATYPE>");
					out.println("</COLUMN>");

					// Subject columns are derived from the tracked variables with the same S rule
					// as the response map.
					if (vars != null && vars.size() > 0)
					{
						for (int i = 0; i < vars.size(); i++)
						{
							String columnName = (String)vars.get(i);
							if (columnName.toUpperCase().startsWith("S"))
							{
								String newColName = "SUBJECT_ID" + columnName.substring(1, columnName.length());
								out.println("<COLUMN name=\"" + newColName + "\">");
								out.println("	<PATH syntax=\"XPath\">/audit/rec/" + newColName + "</PATH>");
								out.println("	<TYPE>character</TYPE>");
								out.println("	<DATATYPE>string</DATATYPE>");
								out.println("	<LENGTH>255</LENGTH>");
								out.println("</COLUMN>");
							}
						}
					} else {
							out.println("<COLUMN name=\"SUBJECT_ID1\">");
							out.println("	<PATH syntax=\"XPath\">/audit/rec/SUBJECT_ID1</PATH>");
							out.println("	<TYPE>character</TYPE>");
							out.println("	<DATATYPE>string</DATATYPE>");
							out.println("	<LENGTH>255</LENGTH>");
							out.println("</COLUMN>");
					}
					out.println("<COLUMN name=\"OCCURRENCE_NO\">");
					out.println("	<PATH syntax=\"XPath\">/audit/rec/OCCURRENCE_NO</PATH>");
					out.println("	<TYPE>numeric</TYPE>");
					out.println("	<DATATYPE>integer</DATATYPE>");
					out.println("</COLUMN>");

					out.println("</TABLE>");
					out.println("</SXLEMAP>");
				}
			}
			else
			{
				if (mode.equalsIgnoreCase("response"))
				{
					// Clicks and views are both recorded unless the server properties turn them
					// off.
					boolean recClicks = Boolean.valueOf(sprops.getProperty("MARecordClick","true")).booleanValue();
					boolean recViews 	= Boolean.valueOf(sprops.getProperty("MARecordView","true")).booleanValue();
	
					if (printExtraLog)
						System.out.println("CIQuery: Collecting response data for " + b.getName());
	
					out.println("<response>");
					out.println("<constants><sdm>_EM</sdm><irf>N</irf></constants>");
					try
					{
						Vector vars = b.getTrackedVariables();
						long strtTime = System.currentTimeMillis();
						// Each collector brings its own data provider and table, so one broadcast
						// can yield records from several databases within a single response
						// element.
						Vector responseCollectors = server.getResponseCollectors(b.getMoniker());
						long endTime = System.currentTimeMillis();
						if (printExtraLog){
							System.out.print("CIQuery: Response collectors are successfully retrieved for " + b.getName() + ", size: " + responseCollectors.size());
							System.out.println(", time: " + (endTime-strtTime) + " ms");
						}
						// The try around this loop means an exception in one collector stops all
						// the collectors after it. Its message goes into an error element inside
						// response.
						for (int i = 0; i < responseCollectors.size(); i++)
						{
							ResponseCollector dc = (ResponseCollector) responseCollectors.get(i);
							if (dc != null)
							{
								BulkEmailDataProvider dataProvider = dc.getDataProvider();
								String tableName = dc.getTable();
								if (printExtraLog){
									System.out.println("CIQuery: Initiating connection to table: " + tableName);
									if (dataProvider != null){
										System.out.print("CIQuery: Data provider [Connection Name: " + dataProvider.getConnectionName());
										System.out.print(", URI: " + dataProvider.getURI());
										System.out.print(", Driver: " + dataProvider.getDriver());
										System.out.println(", UserId: " + dataProvider.getUserID() + "]");
									}else{
										System.out.println("CIQuery: Dataprovider is null.");
									}
								}
								strtTime = System.currentTimeMillis();
								java.sql.Connection m_connection = BulkEmailUtils.getDataConnection(dataProvider);
								try{
								endTime = System.currentTimeMillis();
								if (printExtraLog)
									System.out.println("CIQuery: Connection successful to table" + tableName + " in " + (endTime-strtTime) + " ms");
								// The select list is BessEvent, BESSTIME and the tracked
								// variables. The RTC column is read below, so it must be one of
								// the tracked variables or no record is printed.
								String whereClause = formulateWhereClause(tableName, b.getMoniker(), vars, stime, etime);
								if (printExtraLog)
									System.out.println("CIQuery: Query to be fired: " + whereClause);
								strtTime = System.currentTimeMillis();
								// The single placeholder, broadcast=?, is bound to the moniker. No
								// other values are passed.
								ResultSet m_rs = getDataRS (m_connection, whereClause, b.getMoniker(), null);
								endTime = System.currentTimeMillis();
								if (printExtraLog)
									System.out.println("CIQuery: Time to execute query: " + (endTime-strtTime) + " ms");
								if (m_rs != null)
								{
									strtTime = System.currentTimeMillis();
									java.sql.ResultSetMetaData rsmd = null;
									rsmd = m_rs.getMetaData();
									int Max = rsmd.getColumnCount();
									int eventIdx = -1;
									int bessTimeIdx = -1;
									int rtcIdx = -1;
									// HashMap iteration order is unspecified, so the SUBJECT_ID
									// elements in a rec need not follow column order.
									HashMap subjectIndices = new java.util.HashMap ();
									// Column names are matched ignoring case. BessEvent, BessTime
									// and RTC are tested first; any other column starting with S
									// is a subject column renamed with the SUBJECT_ID rule.
									for (int j = 1; j <= Max; j++)
									{
										String columnName = rsmd.getColumnName(j).trim();
										if (columnName.equalsIgnoreCase("BessEvent")){
											eventIdx = j;
										}
										else if (columnName.equalsIgnoreCase("BessTime")){
											bessTimeIdx = j;
										}
										else if (columnName.equalsIgnoreCase("RTC")){
											rtcIdx = j;
										}
										else if (columnName.toUpperCase().startsWith("S")){
											String newColName = "SUBJECT_ID" + columnName.substring(1, columnName.length());
											subjectIndices.put(newColName, new Integer(j));
										}
									}
									boolean skipIt = false;
									// next() runs before the index checks. If any of the three
									// required columns is missing, the first row is used up and
									// the loop ends without printing anything.
									while (m_rs.next() && eventIdx != -1 && bessTimeIdx != -1 && rtcIdx != -1) 
									{
										String event = m_rs.getString(eventIdx).trim();
										skipIt = false;
										// The substring tests are case sensitive, and click is
										// tested before view. An event that contains neither is
										// always skipped, whatever the flags say.
										if (event.indexOf("click") > -1){ 
											if (recClicks)
												event = "_EC";
											else
												skipIt = true;
										}
										else if (event.indexOf("view") > -1){
											if (recViews)
		 										event = "_EO";
											else
												skipIt = true;
										}
										else
										{
											event = "WTF";
											skipIt = true;
										}
		
										if (!skipIt){
											out.println("<rec>");
											try
											{
												out.println("<RESPONSE_CD>" + event + "</RESPONSE_CD>");
												// A null time throws here. The catch below then
												// leaves this rec holding only its RESPONSE_CD
												// before closing it.
												String time = m_rs.getObject(bessTimeIdx).toString().trim();
												String value="";
												try{
													// Timestamp.valueOf accepts only the JDBC escape
													// form yyyy-[m]m-[d]d hh:mm:ss[.f...]. Any other
													// text leaves the value empty, so RESPONSE_DTTM is
													// printed blank.
													java.sql.Timestamp ts = java.sql.Timestamp.valueOf(time);
													value = sf.format(ts);
												}catch(Exception e){	e.printStackTrace();	}
												out.println("<RESPONSE_DTTM>" + value + "</RESPONSE_DTTM>");
												String rtc = m_rs.getString(rtcIdx);
												if (rtc == null) rtc = "";
												out.println("<RESPTRACKING_CD>" + rtc.trim() + "</RESPTRACKING_CD>");
												Set set = subjectIndices.entrySet();
												Iterator iterator = set.iterator();
												while(iterator.hasNext()) {
													Map.Entry mapentry = (Map.Entry)iterator.next();
													Object newColName = mapentry.getKey();
													int idx = ((Integer)mapentry.getValue()).intValue();
													//Get the subject ID at the index in the result set.
													String v = m_rs.getString(idx);
													// A null subject value is printed as an empty
													// element rather than skipped, so every rec carries
													// the same set of subject elements.
													if (v == null) v = "";
													out.println("<"+newColName+">" + ebTool.escape(v.trim()) +"</"+newColName+">");
												}
											}catch(Exception eee){
												eee.printStackTrace();
											}
											out.println("</rec>");
										}
									}
									endTime = System.currentTimeMillis();
									if (printExtraLog)
										System.out.println("CIQuery: Resulset with " + m_rs.getRow() + " records processed in " + (endTime-strtTime)+" ms");
								}
								m_rs.close();
								}finally{
								m_connection.close(); 
								}
							}
							else
							{
								// A null collector adds an error message and the loop goes on to
								// the next collector.
								errMessage(cmdLineArguments, out, "response collector is null");
							}
						}
					}
					catch(Exception ee)
					{
						ee.printStackTrace();
						out.println("<error>");
						ebTool.postError(out, ee.getMessage());
						out.println("</error>");
					}
					out.println("</response>");
				}
				else if (mode.equalsIgnoreCase("audit"))
				{
					// These literals are put into the SQL as exact status values, and the same
					// words are matched as substrings when the rows are mapped below.
					Vector auditTypes = new Vector ();
					boolean recInvalid 		= Boolean.valueOf(sprops.getProperty("MARecordInvalid","false")).booleanValue();
					boolean recDup 			= Boolean.valueOf(sprops.getProperty("MARecordDup" ,"false")).booleanValue();
					boolean recAbortFailed 	= Boolean.valueOf(sprops.getProperty("MARecordAbortFailed","false")).booleanValue();
					boolean recOptOut 		= Boolean.valueOf(sprops.getProperty("MARecordOptOut","false")).booleanValue();
					boolean recDynamicAbort 	= Boolean.valueOf(sprops.getProperty("MARecordDynamicAbort","false")).booleanValue();
					
					if (printExtraLog)
						System.out.println("CIQuery: Collecting audit data for " + b.getName());
					if (recInvalid) auditTypes.add("invalid");
					if (recDup) auditTypes.add("duplicate");
					if (recOptOut) auditTypes.add("optout");
					if (recDynamicAbort) auditTypes.add("dynamic abort");
					// One flag covers both abort and failed statuses.
					if (recAbortFailed){
						auditTypes.add("abort");
						auditTypes.add("failed");
					}
					// With no audit option turned on, no query is run and an error element
					// explains why.
					if (auditTypes.size() > 0)
					{
						Vector historyRecords = server.getHistoryRecords(b.getMoniker());
						
						out.println("<audit>");
						try{
							// Keys are the audit table plus @ plus the provider URI. Two history
							// records with table T on the same URI collapse into T@uri, and the
							// later one wins, so each table and database pair is queried once.
							// Hashtable enumeration order is unspecified.
							Hashtable h = new Hashtable();
							for (int i = 0; i < historyRecords.size(); i++)
							{					
								HistoryRecord r = (HistoryRecord)historyRecords.get(i);
								// Only the email, sms, asp and mobile channels are compared,
								// ignoring case; records on any other channel are left out.
								if (r.getChannel().equalsIgnoreCase("email") || r.getChannel().equalsIgnoreCase("sms") || r.getChannel().equalsIgnoreCase("asp") || r.getChannel().equalsIgnoreCase("mobile")){
									h.put(r.getAuditTable() + "@" + r.getAuditProvider().getURI(), r);
								}
							}							
							Enumeration en = h.keys();
							while(en.hasMoreElements()){
								String tableName = en.nextElement().toString();
								HistoryRecord r = (HistoryRecord)h.get(tableName);
								// Cuts the key at its first @ to get the table name back.
								tableName = tableName.substring(0, tableName.indexOf("@"));
								BulkEmailDataProvider dataProvider = r.getAuditProvider();
								if (tableName != null && dataProvider != null){
									if (printExtraLog){
										System.out.println("CIQuery: Connection attempt to table: " + tableName);
										if (dataProvider != null){
											System.out.print("CIQuery: Data provider [Connection Name: " + dataProvider.getConnectionName());
											System.out.print(", URI: " + dataProvider.getURI());
											System.out.print(", Driver: " + dataProvider.getDriver());
											System.out.println(", UserId: " + dataProvider.getUserID() + "]");
										}
									}
									String whereClause = formulateAuditWhereClause(tableName, b.getMoniker(), auditTypes, stime, etime);
									long strtTime = System.currentTimeMillis();
									java.sql.Connection m_connection = BulkEmailUtils.getDataConnection(dataProvider);
									try{
									long endTime = System.currentTimeMillis();
									if (printExtraLog){
										System.out.println("CIQuery: Connection successful to table" + tableName + " in " + (endTime-strtTime) + " ms");
										System.out.println("CIQuery: Query to be fired: " + whereClause);
									}
									strtTime = System.currentTimeMillis();
									// The status values are already literals in the SQL, so only
									// the moniker is bound.
									ResultSet m_rs = getDataRS (m_connection, whereClause, b.getMoniker(), null);
									endTime = System.currentTimeMillis();
									if (printExtraLog)
										System.out.println("CIQuery: Time to execute query: " + (endTime-strtTime) + " ms");
									if (m_rs != null)
									{
										strtTime = System.currentTimeMillis();
										java.sql.ResultSetMetaData rsmd = null;
										rsmd = m_rs.getMetaData();
										int Max = rsmd.getColumnCount();
										int statusIdx = -1;
										int bessTimeIdx = -1;
										int auditidIdx = -1;
										// The query's select list names status, BessTime and
										// AUDITID. If one of them is not found, its index stays
										// -1, the read below throws, and the outer catch ends the
										// audit output.
										for (int j = 1; j <= Max; j++){
											String columnName = rsmd.getColumnName(j).trim();
											if (columnName.equalsIgnoreCase("status")){
												statusIdx = j;
											}
											else if (columnName.equalsIgnoreCase("BessTime")){
												bessTimeIdx = j;
											}
											else if (columnName.equalsIgnoreCase("AUDITID")){
												auditidIdx = j;
											}
										}
										boolean skipIt = false;
										while (m_rs.next()) 
										{
											String event = m_rs.getString(statusIdx).trim();
											skipIt = false;
											// dynamic abort must be tested before abort, because
											// the text dynamic abort also contains abort. Every
											// accepted status maps to _30.
											if (event.indexOf("dynamic abort") > -1)
											{
												if (recDynamicAbort)
													event = "_30";
												else
													skipIt = true;
											} 
											else if (event.indexOf("abort") > -1 || event.indexOf("failed") > -1)
											{
												if (recAbortFailed)
													event = "_30";
												else
													skipIt = true;
											} 
											else if (event.indexOf("invalid") > -1){ 
												if (recInvalid)
													event = "_30";
												else
													skipIt = true;
											}
											else if (event.indexOf("optout") > -1)
											{
												if (recOptOut)
													event = "_30";
												else
													skipIt = true;
											} 
											else if (event.indexOf("duplicate") > -1)
											{
												if (recDup)
													event = "_30";
												else
													skipIt = true;
											}
			
			
											String time = m_rs.getObject(bessTimeIdx).toString().trim();
											String value="";
											try{
												java.sql.Timestamp ts = java.sql.Timestamp.valueOf(time);
												value = sf.format(ts);
											}catch(Exception e){	e.printStackTrace();	}
											String[] auditIdParts = null;
											Object auditidObj = m_rs.getObject(auditidIdx);
											String auditid = auditidObj == null ? null : auditidObj.toString().trim();
											// An empty or null AUDITID skips the row, because its
											// parts supply the tracking code and subject IDs.
											if (auditid != null && auditid.trim().length() > 0)
												auditIdParts = auditid.split(",");
											else
												skipIt = true;
											
											if (!skipIt){
												out.println("<rec>");
												try
												{
													out.println("<CONTACT_DTTM>" + value + "</CONTACT_DTTM>");
													out.println("<CHSTATUS_CD>" + event + "</CHSTATUS_CD>");
													// Part 0 is the tracking code and part k is
													// SUBJECT_IDk. For example, AUDITID 12,a,b gives
													// RESPTRACKING_CD 12, SUBJECT_ID1 a and SUBJECT_ID2
													// b.
													for (int k=0; k<auditIdParts.length; k++){
														if (k == 0)
															out.println("<RESPTRACKING_CD>" + ebTool.escape(auditIdParts[k]) + "</RESPTRACKING_CD>");
														else
															out.println("<SUBJECT_ID" + k + ">" + ebTool.escape(auditIdParts[k]) + "</SUBJECT_ID" + k + ">");
													}
												}catch(Exception eee){
													eee.printStackTrace();
												}
												out.println("</rec>");
											}
										}
									}
									endTime = System.currentTimeMillis();
									if (printExtraLog)
										System.out.println("CIQuery: Resulset with " + m_rs.getRow() + " records processed in " + (endTime-strtTime)+" ms");
									if (m_rs != null) m_rs.close();
									}finally{
									m_connection.close();
									}
								}
								else if (tableName == null && dataProvider == null){
									errMessage(cmdLineArguments, out, "Audit table and provider are null");
								}
								else if (tableName == null){
									errMessage(cmdLineArguments, out, "Audit table for provider " + dataProvider + " is null");
								}
								else if (dataProvider == null){
									errMessage(cmdLineArguments, out, "Audit provider for audit table " + tableName + " is null");
								}
							}
						}catch(Exception eee){
							eee.printStackTrace();
							out.println("<error>");
							ebTool.postError(out, eee.getMessage());
							out.println("</error>");
						}						
						out.println("</audit>");
					}
					else
					{
						out.println("<audit><error>No Customer Intelligence contact history options are on</error></audit>");
					}
				}
				else if (mode.equalsIgnoreCase("replych") || mode.equalsIgnoreCase("replyrh"))
				{
					if (printExtraLog)
						System.out.println("CIQuery: Collecting reply data for " + b.getName());
					// replych writes contact-history records under audit; replyrh writes response
					// records under response.
					String enclosingTags = "audit";
					if (mode.equalsIgnoreCase("replyrh")){
						enclosingTags = "response";
					}

					Vector replyTypes = new Vector ();
					BulkEmailBounceConfig bconfig = server.getBounceConfigObject();
					Vector categories = bconfig.getCategoryList();
					// A category is used only when it has the MA filter set and is marked either
					// as a failed contact, for replych, or as a response, for replyrh.
					for(int i=0; i<categories.size(); i++){
						BounceCategory cat =(BounceCategory)categories.get(i);
						if (cat.isMaFilter()) {
							if (mode.equalsIgnoreCase("replych") && cat.isMaFailedContact()){
								replyTypes.add(cat.getCategory());
							}else if (mode.equalsIgnoreCase("replyrh") && cat.isMaResponse()){
								replyTypes.add(cat.getCategory());
							}
						}
					}
					if (printExtraLog)
						System.out.println("CIQuery: Reply types size: " + replyTypes.size());
					// With no matching category, an empty enclosing element is printed and no
					// database is touched.
					if (replyTypes.size() > 0)
					{
						// Replies come from the bounce configuration's own JDBC settings and
						// table, not from the broadcast's providers.
						BulkEmailDataProvider dataProvider = new BulkEmailDataProviderImpl(bconfig.getJDBCDriver(), bconfig.getJDBCUri(), bconfig.getJDBCUser(), bconfig.getJDBCPassword());
						String tableName = bconfig.getJDBCTable();
						if (printExtraLog){
							System.out.println("CIQuery: Initiating connection to table: " + tableName);
							if (dataProvider != null){
								System.out.print("CIQuery: Data provider [Connection Name: " + dataProvider.getConnectionName());
								System.out.print(", URI: " + dataProvider.getURI());
								System.out.print(", Driver: " + dataProvider.getDriver());
								System.out.println(", UserId: " + dataProvider.getUserID() + "]");
							}else{
								System.out.println("CIQuery: Dataprovider is null.");
							}
						}
						long strtTime = System.currentTimeMillis();
						java.sql.Connection connection = BulkEmailUtils.getDataConnection(dataProvider);
						try{
						long endTime = System.currentTimeMillis();
						// The clause is built after connecting because it reads the reply table's
						// column list to decide which address columns to select.
						String whereClause = formulateReplyWhereClause(connection, b.getMoniker(), tableName, replyTypes, stime, etime);
						if (printExtraLog)
	 					{
							System.out.println("CIQuery: Connection successful to table" + tableName + " in " + (endTime-strtTime) + " ms");
							System.out.println("CIQuery: Query to be fired: " + whereClause);
						}
						strtTime = System.currentTimeMillis();
						// Binds the moniker to id=? and then each reply type to one Type
						// placeholder, in vector order, which is the order the clause creates
						// them.
						ResultSet m_rs = getDataRS (connection, whereClause, b.getMoniker(), replyTypes);
						endTime = System.currentTimeMillis();
						if (printExtraLog)
							System.out.println("CIQuery: Time to execute query: " + (endTime-strtTime) + " ms");

						// The enclosing element opens only after the query has run. A failure
						// before this point reaches the outer catch as a bare error element.
						out.println("<" + enclosingTags + ">");
						out.println("<constants><sdm>_EM</sdm><irf>N</irf></constants>");
						
						try{
							if (m_rs != null)
							{
								strtTime = System.currentTimeMillis();
								java.sql.ResultSetMetaData rsmd = null;
								rsmd = m_rs.getMetaData();
								int Max = rsmd.getColumnCount();
								int embeddedIdx = -1;
								int bessTimeIdx = -1;
								int fromIdx = -1;
								// Either from or from_ supplies the sender column. If both exist,
								// the one that comes later in column order is used.
								for (int j = 1; j <= Max; j++)
								{
									String columnName = rsmd.getColumnName(j).trim();
									if (columnName.equalsIgnoreCase("embedded")){
										embeddedIdx = j;
									}
									else if (columnName.equalsIgnoreCase("BessTime")){
										bessTimeIdx = j;
									}
									else if (columnName.equalsIgnoreCase("from")){
										fromIdx = j;
									}
									else if (columnName.equalsIgnoreCase("from_")){
										fromIdx = j;
									}
								}
								while (m_rs.next() && bessTimeIdx!= -1 && fromIdx!=-1 && embeddedIdx!=-1) 
									{
										Object fromObj 		= m_rs.getObject(fromIdx);
										Object embeddedObj 	= m_rs.getObject(embeddedIdx);
										String from 		= fromObj == null ? null : fromObj.toString().trim();
										String embedded 	= embeddedObj == null ? null : embeddedObj.toString().trim();
	
										long strtTime1 = System.currentTimeMillis();
	
										MatchingAuditRecord mar = null;
										// A reply with neither address gets no lookup. Each lookup
										// queries every audit table of the broadcast again, so the
										// cost grows with reply rows times audit tables.
										if ((from != null && from.length() > 0) || (embedded != null && embedded.length() > 0)){
											mar = new MatchingAuditRecord(server, b, from, embedded);
										}
										long endTime1 = System.currentTimeMillis();
										if (printExtraLog){
											System.out.println("CIQuery: Time taken to correlate \'from\' address " + from + " and \'embedded\' address " + embedded + " to audit table: " + (endTime1-strtTime1) + " ms");
										}

										// Replies without any address cannot be correlated and are skipped
										if (mar != null && mar.wasFound())
											{
												String time = m_rs.getObject(bessTimeIdx).toString().trim();
												String value="";
												try{
													java.sql.Timestamp ts = java.sql.Timestamp.valueOf(time);
													value = sf.format(ts);
												}catch(Exception e){	e.printStackTrace();	}
			
												out.println("<rec>");
												try
												{
													// Both modes write the same tracking code and
													// subject IDs; only the date and code element names
													// change, using _ER for responses and _30 for
													// contacts.
													if (mode.equalsIgnoreCase("replyrh")){
														out.println("<RESPONSE_DTTM>" + value + "</RESPONSE_DTTM>");
														out.println("<RESPONSE_CD>_ER</RESPONSE_CD>");
													}
													else{												
														out.println("<CONTACT_DTTM>" + value + "</CONTACT_DTTM>");
														out.println("<CHSTATUS_CD>_30</CHSTATUS_CD>");
													}
													out.println("<RESPTRACKING_CD>" + ebTool.escape(mar.getRtc()) + "</RESPTRACKING_CD>");
													Vector subjectIds = mar.getSubjectIds();
													if (subjectIds != null){
														for (int k=0; k<subjectIds.size(); k++){
															// Subject elements are numbered from 1, so the first
															// subject ID is written as SUBJECT_ID1, matching the
															// map.
															out.println("<SUBJECT_ID" + new Integer(k+1) + ">" + ebTool.escape((String)subjectIds.get(k)) + "</SUBJECT_ID" + new Integer(k+1) + ">");
														}
													}
												}catch(Exception eee){
													eee.printStackTrace();
												}
												out.println("</rec>");
										}
									}
								endTime = System.currentTimeMillis();
								if (printExtraLog)
									System.out.println("CIQuery: Resulset with " + m_rs.getRow() + " reply records processed in " + (endTime-strtTime)+" ms");
							}
						}catch(Exception eee){
							eee.printStackTrace();
							out.println("<error>");
							ebTool.postError(out, eee.getMessage());
							out.println("</error>");
						}						
						out.println("</" + enclosingTags + ">");
						}finally{
						// A failure while closing is only printed, so it cannot replace an
						// exception already on its way out of the try.
						try{
							if (connection != null) connection.close();
						}catch(Exception ignore){	ignore.printStackTrace();	}
						}
					}
					else
					{
						out.println("<" + enclosingTags + ">");
						out.println("</" + enclosingTags + ">");
					}
				}
			}
		}
		catch (Exception e)
		{
			out.println("<error>");
			ebTool.postError(out, e.getMessage());
			if (debug)
				e.printStackTrace(out);
			out.println("</error>");
		}
		System.out.println("CIQuery: Total time to process request " + (System.currentTimeMillis()-totalStrtTime) + " ms");
	}
	
	/**
	 * Looks up the sent-audit row for one reply and splits its AUDITID into a tracking code and
	 * subject IDs. All the work happens in the constructor; afterwards the object only answers the
	 * getters.
	 */
	public static class MatchingAuditRecord
	{
		/**
		 * If no row is found, these defaults remain, giving an empty tracking code, no subject IDs
		 * and found false.
		 */
		private Vector subject_ids = new Vector();
		private String rtc = "";
		private boolean found = false;
		
		/**
		 * Expects at least one of the two addresses to be non-empty, which doCommand checks before
		 * constructing.
		 */
		public MatchingAuditRecord(BulkEmailServer server, BulkEmailBroadcast b, String from, String embedded)
		{
			try{
				// Addresses are lowercased before binding, so they match stored ADDRESS values
				// written in lower case unless the database compares case-insensitively.
				if (from != null) from = from.toLowerCase();
				if (embedded != null) embedded = embedded.toLowerCase();
				boolean printExtraLog = !Boolean.getBoolean("DisableExtraLogInReports");

				// The same channel filter and table@URI grouping as the audit branch, so each
				// audit table and database is searched once.
				Vector historyRecords = server.getHistoryRecords(b.getMoniker());
				Hashtable h = new Hashtable();
				for (int i = 0; i < historyRecords.size(); i++)
				{					
					HistoryRecord r = (HistoryRecord)historyRecords.get(i);
					if (r.getChannel().equalsIgnoreCase("email") || r.getChannel().equalsIgnoreCase("sms") || r.getChannel().equalsIgnoreCase("asp") || r.getChannel().equalsIgnoreCase("mobile")){
						h.put(r.getAuditTable() + "@" + r.getAuditProvider().getURI(), r);
					}
				}
				String mostRecentRecordAuditid = "";
				long mostRecentTimeStamp = -1;
				Enumeration en = h.keys();
				while(en.hasMoreElements()){
					String tableName = en.nextElement().toString();
					HistoryRecord r = (HistoryRecord)h.get(tableName);
					tableName = tableName.substring(0, tableName.indexOf("@"));
					BulkEmailDataProvider dataProvider = r.getAuditProvider();
					if (tableName != null && dataProvider != null){
						if (printExtraLog){
							System.out.print("CIQuery: Audit data provider " + dataProvider.toString());
						}
						// Only rows with status sent and an audit BessEvent for this broadcast are
						// candidates.
						String whereClause = "select JAVATIME,AUDITID from " + tableName + " where (status='sent') AND (broadcast=?) AND (BessEvent LIKE '%audit%')";
						// Addresses come from received mail, so they are bound as parameters
						boolean hasFrom = from != null && from.length() > 0;
						boolean hasEmbedded = embedded != null && embedded.length() > 0;
						// From only gives AND ((ADDRESS=?)), embedded only gives AND (
						// (ADDRESS=?)), and both give AND ((ADDRESS=?) OR (ADDRESS=?)).
						if (hasFrom){
							whereClause = whereClause + " AND ((ADDRESS=?)";
						}
						if (hasEmbedded){
							whereClause = whereClause + (hasFrom ? " OR" : " AND (") + " (ADDRESS=?))";
						}else{
							whereClause = whereClause + ")";
						}
						long strtTime = System.currentTimeMillis();
						java.sql.Connection m_connection = BulkEmailUtils.getDataConnection(dataProvider);
						try{
						long endTime = System.currentTimeMillis();
						if (printExtraLog){
							System.out.println("CIQuery: Connection successful to audit table " + tableName + " in " + (endTime-strtTime) + " ms");
							System.out.println("CIQuery: Query to be fired: " + whereClause);
						}
						strtTime = System.currentTimeMillis();
						// Placeholders are filled in the order the clause added them: moniker,
						// then from, then embedded.
						java.sql.PreparedStatement ps = m_connection.prepareStatement(whereClause);
						int paramIdx = 1;
						ps.setString(paramIdx++, b.getMoniker());
						if (hasFrom) ps.setString(paramIdx++, from);
						if (hasEmbedded) ps.setString(paramIdx++, embedded);
						ResultSet m_rs = ps.executeQuery();
						endTime = System.currentTimeMillis();
						if (printExtraLog){
							System.out.println("CIQuery: Time to execute query: " + (endTime-strtTime) + " ms");
						}
						if (m_rs != null)
						{
							strtTime = System.currentTimeMillis();
							java.sql.ResultSetMetaData rsmd = null;
							rsmd = m_rs.getMetaData();
							int Max = rsmd.getColumnCount();
							int auditIdIdx = -1;
							int javaTimeIdx = -1;
							for (int j = 1; j <= Max; j++)
							{
								String columnName = rsmd.getColumnName(j).trim();
								if (columnName.equalsIgnoreCase("AUDITID")){
									auditIdIdx = j;
								}
								else if (columnName.equalsIgnoreCase("JAVATIME")){
									javaTimeIdx = j;
								}
							}
							// Only the first row of each table is weighed. The query has no ORDER
							// BY, so which row that is depends on the database.
							if (m_rs.next()) 
							{
								// A null AUDITID throws here. The catch at the end then leaves
								// found false, and the reply is skipped.
								String auditid = m_rs.getString(auditIdIdx).trim();
								long time = -1;
								try{
									// A JAVATIME that cannot be read as a long counts as -1.
									time = m_rs.getLong(javaTimeIdx);
								}catch(Exception e){
									e.printStackTrace();
								}
								// The first row seen is always adopted; after that a row replaces
								// it only with a strictly greater time. With tables returning 500
								// and 800, 800 wins; on a tie the earlier table keeps it.
								if (mostRecentTimeStamp == -1){
									mostRecentTimeStamp = time;
									mostRecentRecordAuditid = auditid;
								}
								else if (time > mostRecentTimeStamp){
									mostRecentTimeStamp = time;
									mostRecentRecordAuditid = auditid;
								}
							}
						}
						endTime = System.currentTimeMillis();
						if (printExtraLog){
							System.out.println("CIQuery: Resulset with " + m_rs.getRow() + " audit records processed in " + (endTime-strtTime)+" ms");
						}
						m_rs.close();
						}finally{
						m_connection.close();
						}
					}
				}
	 			// found is set only for a non-blank AUDITID. For example, 77,a,b gives rtc 77 and
	 			// subject IDs a and b.
	 			if (mostRecentRecordAuditid != null && mostRecentRecordAuditid.trim().length() >0){
					found = true;
					String[] auditIdParts = mostRecentRecordAuditid.split(",");
					if (auditIdParts != null)
					{
						for (int i=0; i<auditIdParts.length; i++)
						{
							if (i == 0)
								rtc = auditIdParts[0];
							else
								subject_ids.add(auditIdParts[i]);
						}
					}
				}
			}
			catch(Exception e){
				if (!Boolean.getBoolean("DisableExtraLogInReports"))
					System.out.println("CIQuery: Audit table correlation for \'from\' address " + from + " and \'embedded\' address " + embedded + " failed");
				e.printStackTrace();
			}
		}
		
		public boolean wasFound()
		{
			return found;
		}
		
		/**
		 * Returns the internal Vector itself, so changes made by the caller show up in this
		 * object.
		 */
		public Vector getSubjectIds()
		{
			return subject_ids;
		}
		
		public String getRtc()
		{
			return rtc;
		}
	}
	
	/**
	 * Builds the reply query, selecting BessTime plus whichever of From, From_ and Embedded the
	 * table has. It filters on a Reply event, the broadcast id, the optional time window and the
	 * reply types. The moniker parameter is not put into the text; it is bound to id=? by
	 * getDataRS.
	 */
	private static String formulateReplyWhereClause(java.sql.Connection connection, String moniker, String table, Vector replyTypes, long stime, long etime) throws Exception
	{
		Vector columns = com.ralnoro.jdbc.util.JDBCUtils.getTableColumns(connection, table, true);
		// The column names are checked ignoring case. A table with From and Embedded but no From_
		// gives select BessTime,From,Embedded.
		String vars = " BessTime" + (contains(columns, "From") ? ",From" : "") + (contains(columns, "From_") ? ",From_" : "") + (contains(columns, "Embedded") ? ",Embedded" : "");
		
		String whereClause = "select" + vars + " from ";
		whereClause += table;
		whereClause += " where ";
		whereClause += " (BessEvent LIKE '%Reply%') ";
		whereClause +=" AND (id = ?) ";
		// Both bounds are inclusive, and rows with JAVATIME -1 always pass. With stime 1000 and
		// etime 2000 this adds AND( (JAVATIME >= 1000 AND JAVATIME <= 2000 ) OR JAVATIME=-1).
		if(stime!=-1 && etime!=-1){
	 		whereClause +=" AND( (JAVATIME >= " + stime +" AND JAVATIME <= " + etime + " ) OR JAVATIME=-1)";
		}
		else if(stime!=-1){
	 		whereClause +=" AND ( JAVATIME >= " + stime + " OR JAVATIME=-1)";
		}
		else if(etime!=-1){
	 		whereClause +=" AND ( JAVATIME <= " + etime +" OR JAVATIME=-1)";
		}
		// Adds one placeholder per type, in parentheses when there is more than one. Two types
		// give AND ( (Type=?) OR  (Type=?)); one type gives AND  (Type=?).
		if (replyTypes.size() > 0)
		{
			whereClause +=  " AND ";
			for (int i = 0; i < replyTypes.size(); i++)
			{
				
				if (i == 0)
				{
					if (replyTypes.size() > 1) whereClause +=  "(";
				}
				else
				{
					whereClause += " OR ";
				}
				// When the driver's connection class name contains teradata, the type column is
				// written as Type_ instead of Type.
				if (connection.getClass().getName().indexOf("teradata")!=-1){
					whereClause +=  " (Type_=?)";
				}else{
					whereClause +=  " (Type=?)";
				}
				if (i == (replyTypes.size() - 1))
				{
					if (replyTypes.size() > 1) whereClause +=  ")";
				}
			}
		}
		return whereClause;
	}
	
	/**
	 * Compares each element's toString to in, ignoring case. Any exception, such as on a null
	 * vector, is reported as not found.
	 */
	private static boolean contains(Vector v, String in)
	{
		try{
			for (int i=0; i<v.size(); i++){
				String c = v.get(i).toString();
				if (c.equalsIgnoreCase(in))
					return true;
			}
			return false;
		}
		catch (Exception e){
			return false;
		}
	}

 	/**
 	 * Builds the audit query: the broadcast placeholder, an audit BessEvent, the optional JAVATIME
 	 * window with the same rules as the reply query, and the status values written in as quoted
 	 * literals ORed together in parentheses when there are several.
 	 */
 	private static String formulateAuditWhereClause(String table, String moniker, Vector auditTypes, long stime, long etime) throws Exception
	{
		String whereClause = "select status,BessTime,ADDRESS,AUDITID from ";
		whereClause += table;
		whereClause += " where ";
		whereClause +=  "(broadcast=?) AND (BessEvent LIKE '%audit%')";
		if(stime!=-1 && etime!=-1){
	 		whereClause +=" AND( (JAVATIME >= " + stime +" AND JAVATIME <= " + etime + " ) OR JAVATIME=-1)";
		}
		else if(stime!=-1){
	 		whereClause +=" AND ( JAVATIME >= " + stime + " OR JAVATIME=-1)";
		}
		else if(etime!=-1){
	 		whereClause +=" AND ( JAVATIME <= " + etime +" OR JAVATIME=-1)";
		}
		if (auditTypes.size() > 0)
		{
			whereClause +=  " AND ";
			for (int i = 0; i < auditTypes.size(); i++)
			{
				if (i == 0)
				{
					if (auditTypes.size() > 1) whereClause +=  "(";
				}
				else
				{
					whereClause += " OR ";
				}
				whereClause +=  " (status='" + auditTypes.get(i) + "')";
				if (i == (auditTypes.size() - 1))
				{
					if (auditTypes.size() > 1) whereClause +=  ")";
				}
			}
		}
		return whereClause;
	}

	/**
	 * Builds the response query, selecting BessEvent, BESSTIME and each column name in the order
	 * given, for rows of the bound broadcast inside the optional JAVATIME window.
	 */
	private static String formulateWhereClause(String table, String moniker, Vector columns, long stime, long etime) throws Exception
	{ 
		String vars = " BessEvent,BESSTIME";
		for (int i = 0; i < columns.size(); i++)
		{
			vars += "," + columns.get(i).toString();
		}
		String whereClause = "select " + vars + " from ";
		whereClause += table;
		whereClause += " where ";
		whereClause += "(broadcast=?)";
		if(stime!=-1 && etime!=-1){
	 		whereClause +=" AND( (JAVATIME >= " + stime +" AND JAVATIME <= " + etime + " ) OR JAVATIME=-1)";
		}
		else if(stime!=-1){
	 		whereClause +=" AND ( JAVATIME >= " + stime + " OR JAVATIME=-1)";
		}
		else if(etime!=-1){
	 		whereClause +=" AND ( JAVATIME <= " + etime +" OR JAVATIME=-1)";
		}
		// These LIKE patterns have no trailing wildcard, so they drop only events that end in
		// pview, pclick or pubp; the plain click and view events still match.
		whereClause += " AND (BessEvent NOT LIKE '%pview') AND (BessEvent NOT LIKE '%pclick') AND (BessEvent NOT LIKE '%pubp')" ;
		return whereClause;
	}

	/**
	 * Runs query as a plain Statement with nothing bound.
	 */
	public static ResultSet getDataRS(java.sql.Connection c, String table, String query) throws Exception 
	{
		java.sql.Statement s = c.createStatement();
		return s.executeQuery(query);
	}

	/**
	 * The moniker always fills the first placeholder, followed by each value as a string. The
	 * query must therefore hold exactly one more placeholder than values has elements.
	 */
	private static ResultSet getDataRS(java.sql.Connection c, String query, String moniker, Vector values) throws Exception
	{
		java.sql.PreparedStatement ps = c.prepareStatement(query);
		int idx = 1;
		ps.setString(idx++, moniker);
		if (values != null){
			for (int i = 0; i < values.size(); i++)
				ps.setString(idx++, String.valueOf(values.get(i)));
		}
		return ps.executeQuery();
	}

	/**
	 * Writes message through ebTool.postError.
	 */
	public static void errMessage(Properties cmdLineArguments, PrintWriter out, String message){
		ebTool.postError(out, message);
	}

	/**
	 * Prints a blank line and then the text stored under MashitUsage.txt in ebTool's properties.
	 */
	public static void doCommandHelp(PrintWriter out)
	{
		out.println();
		Properties props = ebTool.getProperties();
		out.println(props.getProperty("MashitUsage.txt"));
	}

}
