/*
 * Reports one broadcast's contact-history and response-history rows as XML, or prints an XML map
 * that describes that XML. doCommand reads optional stime/etime bounds and a mode, then takes one
 * of several branches. The reset branch strips CI* properties from broadcasts marked MAExport. The
 * map branch prints a column layout for /response/rec or /audit/rec. The response, audit, replych
 * and replyrh branches query JDBC tables and write rec elements. The formulate* helpers build SQL
 * whose first placeholder is the broadcast moniker, and queryData binds any further values in list
 * order. MatchingAuditRecord joins each reply row to the newest sent audit row for the same
 * address.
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
import com.ralnoro.jdbc.util.JDBCUtils;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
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
 * Holds only static methods and a static nested class, so no state is kept between calls; each
 * call works only from its arguments and the server.
 */
public class ebCiqueryCommand implements ebCommandInterface {

	/**
	 * Writes everything to out. An exception inside any branch is caught and turned into an error
	 * element rather than thrown to the caller.
	 */
	public static void doCommand(BulkEmailServer server, Properties cmdLineArguments,boolean debug,PrintWriter out) throws Exception{
	    
		try {
		
		    // The server properties supply the MA* switches that decide which clicks, views and
		    // audit statuses are written.
		    Properties sprops = server.getServerProperties();
			// Both bounds default to -1, which the formulate* helpers treat as no bound.
			// Non-numeric text throws NumberFormatException, which the outermost catch reports as
			// an error element.
			long stime = Long.parseLong(cmdLineArguments.getProperty("stime","-1"));
			long etime = Long.parseLong(cmdLineArguments.getProperty("etime","-1"));
			
			// remove the CI history recording properties on all MA sends
			if (cmdLineArguments.containsKey("reset")){
			    Vector all = server.getEmailBroadcasts();
			    out.println("<reset_list>");
			    for (int i=0;i<all.size();i++){
			        BulkEmailBroadcast b = (BulkEmailBroadcast)all.get(i);
	                // Broadcasts without an MAExport property are neither changed nor listed.
	                if (b.getProperty("MAExport", null)!=null){
	                    // remove all contact history client-side execution properties from MA exports 
	                    out.println("<broadcast>");
	                    Properties p = b.getProperties();
        	            // Twenty keys are removed: the End, Ticket, Start, Data and Map suffixes
        	            // for each of CIReplyContact, CIReplyResponse, CIResponseHistory and
        	            // CIContactHistory.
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
        	            // updateBroadcast runs after all the removals, so the server receives the
        	            // broadcast with every key already gone. Name and moniker are escaped
        	            // before being placed in XML.
        	            server.updateBroadcast(b);
    	                out.println("<name>"+ebTool.escape(b.getName())+"</name>");
    	                out.println("<moniker>"+ebTool.escape(b.getMoniker())+"</moniker>");
	                    out.println("</broadcast>");
	                }
	            }
	            out.println("</reset_list>");
			}
			else{ 
			
		        // resolve the broadcast, it is needed below
			    BulkEmailBroadcast b = ebTool.resolveBroadcast(server,cmdLineArguments,out);
			
			    // Defaults to response and is compared ignoring case. A mode that matches none of
			    // the branches produces no body.
			    String mode = cmdLineArguments.getProperty("mode","response");
				
				// BessTime values are rewritten in this pattern, with milliseconds, to match the
				// IS8601DT width 23.3 format that the map columns declare.
				SimpleDateFormat sf = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss.SSS");
				// Map output prints its own declaration and the xml argument suppresses this one,
				// so a declaration appears at most once.
				if (!cmdLineArguments.containsKey("map") && !cmdLineArguments.containsKey("xml"))
					out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				// The map must describe what the data modes print: response and replyrh both write
				// /response/rec rows, and audit and replych both write /audit/rec rows.
				if (cmdLineArguments.containsKey("map")){
				    /* have to distingtuish between an audit (bc status='' ) and the cases of replies */  
				    if (mode.equalsIgnoreCase("response")||mode.equalsIgnoreCase("replyrh")){
    					// Tracked variables decide which SUBJECT_ID columns the map declares, in
    					// the same way the response query adds them to its select list.
    					Vector vars = null;
    					vars = b.getTrackedVariables();
    					out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    					out.println("<SXLEMAP xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" name=\"ciqueryr\" version=\"1.2\" xsi:noNamespaceSchemaLocation=\"http://www.ralnoro.com/xml/schema/sxle12.xsd\">");
    					out.println("<TABLE name=\"rhupdate\">");
    					out.println("\t<TABLE-PATH syntax=\"XPath\">/response/rec</TABLE-PATH>");
    					out.println("<COLUMN name=\"RESPONSE_CD\">");
    					out.println("\t<PATH syntax=\"XPath\">/response/rec/RESPONSE_CD</PATH>");
    					out.println("\t<TYPE>character</TYPE>");
    					out.println("\t<DATATYPE>string</DATATYPE>");
    					out.println("\t<LENGTH>3</LENGTH>");
    					out.println("</COLUMN>");
    					out.println("<COLUMN name=\"RESPONSE_DTTM\">");
    					out.println("\t<PATH syntax=\"XPath\">/response/rec/RESPONSE_DTTM</PATH>");
    					out.println("\t<TYPE>numeric</TYPE>");
    					out.println("\t<DATATYPE>dateTime</DATATYPE>");
    					out.println("\t<FORMAT width=\"23.3\">IS8601DT</FORMAT>");
    					out.println("\t<INFORMAT width=\"23.3\">IS8601DT</INFORMAT>");
    					out.println("</COLUMN>");
    					out.println("<COLUMN name=\"RESPTRACKING_CD\">");
    					out.println("\t<PATH syntax=\"XPath\">/response/rec/RESPTRACKING_CD</PATH>");
    					out.println("\t<TYPE>numeric</TYPE>");
    					out.println("\t<DATATYPE>integer</DATATYPE>");
    					out.println("</COLUMN>");
    					// Only tracked names starting with S or s produce a column, with the first
    					// letter replaced. For example, S1 becomes SUBJECT_ID1 and S2 becomes
    					// SUBJECT_ID2, the same renaming the response branch applies to result
    					// columns.
    					if (vars!=null&&vars.size()>0){
    						for (int i=0;i<vars.size();i++){
    							String columnName = (String)vars.get(i);
    							if (columnName.toUpperCase().startsWith("S")){
    								String newColName = "SUBJECT_ID"+columnName.substring(1,columnName.length());
        							out.println("<COLUMN name=\""+newColName+"\">");
        							out.println("\t<PATH syntax=\"XPath\">/response/rec/"+newColName+"</PATH>");
        							out.println("\t<TYPE>character</TYPE>");
        							out.println("\t<DATATYPE>string</DATATYPE>");
        							out.println("\t<LENGTH>255</LENGTH>");
        							out.println("</COLUMN>");
    							}
    						}	
    						
    					}else{
    						// use default
    						out.println("<COLUMN name=\"SUBJECT_ID1\">");
    						out.println("\t<PATH syntax=\"XPath\">/response/rec/SUBJECT_ID1</PATH>");
    						out.println("\t<TYPE>character</TYPE>");
    						out.println("\t<DATATYPE>string</DATATYPE>");
    						out.println("\t<LENGTH>255</LENGTH>");
    						out.println("</COLUMN>");
    					}
    					out.println("<COLUMN name=\"TREATMENT_SK\">");
    					out.println("\t<PATH syntax=\"XPath\">/response/rec/TREATMENT_SK</PATH>");
    					out.println("\t<TYPE>numeric</TYPE>");
    					out.println("\t<DATATYPE>integer</DATATYPE>");
    					out.println("</COLUMN>");
    					// These two columns read from /response/constants instead of each rec.
    					// They match the single constants element (sdm _EM, irf N) that the
    					// response and replyrh branches print once near the top.
    					out.println("<COLUMN name=\"INFERRED_RESPONSE_FLG\"  retain=\"YES\">");
    					out.println("\t<PATH syntax=\"XPath\">/response/constants/irf</PATH>");
    					out.println("\t<TYPE>character</TYPE>");
    					out.println("\t<DATATYPE>string</DATATYPE>");
    					out.println("\t<LENGTH>1</LENGTH>");
    					out.println("</COLUMN>");
    					out.println("<COLUMN name=\"RESPONSE_CHANNEL_CD\"  retain=\"YES\">");
    					out.println("\t<PATH syntax=\"XPath\">/response/constants/sdm</PATH>");
    					out.println("\t<TYPE>character</TYPE>");
    					out.println("\t<DATATYPE>string</DATATYPE>");
    					out.println("\t<LENGTH>3</LENGTH>");
    					out.println("</COLUMN>");
    					out.println("<COLUMN name=\"EXTERNAL_RESPONSE_INFO_ID1\">");
    					out.println("\t<PATH syntax=\"XPath\">/response/rec/EXTERNAL_RESPONSE_INFO_ID1</PATH>");
    					out.println("\t<TYPE>character</TYPE>");
    					out.println("\t<DATATYPE>string</DATATYPE>");
    					out.println("\t<LENGTH>32</LENGTH>");
    					out.println("</COLUMN>");
    					out.println("<COLUMN name=\"EXTERNAL_RESPONSE_INFO_ID2\">");
    					out.println("\t<PATH syntax=\"XPath\">/response/rec/EXTERNAL_RESPONSE_INFO_ID2</PATH>");
    					out.println("\t<TYPE>character</TYPE>");
    					out.println("\t<DATATYPE>string</DATATYPE>");
    					out.println("\t<LENGTH>32</LENGTH>");
    					out.println("</COLUMN>");
    					out.println("</TABLE>");
    					out.println("</SXLEMAP>");
				    }else if (mode.equalsIgnoreCase("audit")||mode.equalsIgnoreCase("replych")){
				        Vector vars = null;
				        vars = b.getTrackedVariables();
				        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				        out.println("<SXLEMAP xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" name=\"ciquerya\" version=\"1.2\" xsi:noNamespaceSchemaLocation=\"http://www.ralnoro.com/xml/schema/sxle12.xsd\">");
                        out.println("<TABLE name=\"chupdate\">");
                        out.println("\t<TABLE-PATH syntax=\"XPath\">/audit/rec</TABLE-PATH>");
                        out.println("<COLUMN name=\"CHSTATUS_CD\">");
                        out.println("\t<PATH syntax=\"XPath\">/audit/rec/CHSTATUS_CD</PATH>");
                        out.println("\t<TYPE>character</TYPE>");
                        out.println("\t<DATATYPE>string</DATATYPE>");
                        out.println("\t<LENGTH>3</LENGTH>");
                        out.println("</COLUMN>");
                        out.println("<COLUMN name=\"CONTACT_DTTM\">");
                        out.println("\t<PATH syntax=\"XPath\">/audit/rec/CONTACT_DTTM</PATH>");
                        out.println("\t<TYPE>numeric</TYPE>");
                        out.println("\t<DATATYPE>dateTime</DATATYPE>");
                        out.println("\t<FORMAT width=\"23.3\">IS8601DT</FORMAT>");
                        out.println("\t<INFORMAT width=\"23.3\">IS8601DT</INFORMAT>");
                        out.println("</COLUMN>");
                        out.println("<COLUMN name=\"RESPTRACKING_CD\">");
                        out.println("\t<PATH syntax=\"XPath\">/audit/rec/RESPTRACKING_CD</PATH>");
                        out.println("\t<TYPE>numeric</TYPE>");
                        out.println("\t<DATATYPE>integer</DATATYPE>");
                        out.println("</COLUMN>");
                        if (vars!=null&&vars.size()>0){
                            for (int i=0;i<vars.size();i++){
                                String columnName = (String)vars.get(i);
                                if (columnName.toUpperCase().startsWith("S")){
                                    String newColName = "SUBJECT_ID"+columnName.substring(1,columnName.length());
                                    out.println("<COLUMN name=\""+newColName+"\">");
                                    out.println("\t<PATH syntax=\"XPath\">/audit/rec/"+newColName+"</PATH>");
                                    out.println("\t<TYPE>character</TYPE>");
                                    out.println("\t<DATATYPE>string</DATATYPE>");
                                    out.println("\t<LENGTH>255</LENGTH>");
                                    out.println("</COLUMN>");
                                }
                            }   
                            
                        }else{
                            // use default
                            out.println("<COLUMN name=\"SUBJECT_ID1\">");
                            out.println("\t<PATH syntax=\"XPath\">/audit/rec/SUBJECT_ID1</PATH>");
                            out.println("\t<TYPE>character</TYPE>");
                            out.println("\t<DATATYPE>string</DATATYPE>");
                            out.println("\t<LENGTH>255</LENGTH>");
                            out.println("</COLUMN>");
                        }
                        out.println("<COLUMN name=\"OCCURRENCE_NO\">");
                        out.println("\t<PATH syntax=\"XPath\">/audit/rec/OCCURRENCE_NO</PATH>");
                        out.println("\t<TYPE>numeric</TYPE>");
                        out.println("\t<DATATYPE>integer</DATATYPE>");
                        out.println("</COLUMN>");
                        out.println("</TABLE>");
                        out.println("</SXLEMAP>");
				    }
				}
				else if (mode.equalsIgnoreCase("response")){
    		        // Both switches default to true. Boolean.valueOf treats any text other than
    		        // true (ignoring case) as false, so a misspelled value turns recording off.
    		        boolean recClicks = Boolean.valueOf(sprops.getProperty("MARecordClick",""+true)).booleanValue();
	                boolean recViews = Boolean.valueOf(sprops.getProperty("MARecordView",""+true)).booleanValue();
	                    
    		        // constants in XML. needs to be one per top level
    		        out.println("<response>");
	                out.println("<constants><sdm>_EM</sdm><irf>N</irf></constants>");
	                	           
    		        // An exception here stops the remaining collectors and is written as an error
    		        // element inside response, so the closing response tag is still printed.
    		        try{
    		        	Vector vars = b.getTrackedVariables();
    		        	// Each collector names its own data provider and table. The same query
    		        	// shape runs against each of them, and all their rows go into one response
    		        	// element.
    		        	Vector responseCollectors = server.getResponseCollectors(b.getMoniker());
    	            	for (int i=0;i<responseCollectors.size();i++){
    	            	    
    		                ResponseCollector dc = (ResponseCollector)responseCollectors.get(i);     			            
        		        	if (dc!=null){ 
        		        		BulkEmailDataProvider dataProvider = dc.getDataProvider();
    		                    String tableName = dc.getTable();
    		                    // The connection is closed in the finally below even when the
    		                    // query or the output fails.
    		                    Connection  m_connection = BulkEmailUtils.getDataConnection(dataProvider);
                                try{
                                String whereClause = formulateWhereClause(tableName,b.getMoniker(),vars,stime,etime);
                                // values is null because the response query has only the broadcast
                                // placeholder.
                                ResultSet m_rs = queryData(m_connection,whereClause,b.getMoniker(),null);
                                if (m_rs!=null){
                                    ResultSetMetaData rsmd = null;
                                    rsmd = m_rs.getMetaData();
                                    int Max = rsmd.getColumnCount();
                                    int eventIdx = -1;
                                    int bessTimeIdx = -1;
                                    int rtcIdx = -1;
                                    /* we have to loop through the columns to be sure their names are as expected */
                                    HashMap subjectIndices = new HashMap();
                                    // The query asks for BESSTIME while the check looks for
                                    // BessTime, so names are matched ignoring case. Positions are
                                    // found by name because the select list grows with the tracked
                                    // variables.
                                    for (int j=1;j<=Max;j++){
                                    	String columnName = rsmd.getColumnName(j).trim();
                                    	if (columnName.equalsIgnoreCase("BessEvent"))
                                    		eventIdx = j;
                                    	else if (columnName.equalsIgnoreCase("BessTime"))
                                    		bessTimeIdx = j;
                                    	else if (columnName.equalsIgnoreCase("RTC"))
                                    		rtcIdx = j;
                                    	else if (columnName.toUpperCase().startsWith("S")){
                                    		// Any other column starting with S is renamed as in
                                    		// the map. For example, a tracked s3 becomes
                                    		// SUBJECT_ID3.
                                    		String newColName = "SUBJECT_ID"+columnName.substring(1,columnName.length());
                                    		subjectIndices.put(newColName,new Integer(j));
                                    	}
                                    }
                                    boolean skipIt = false;
                                    // Rows are emitted only if BessEvent, BessTime and RTC were
                                    // all found. RTC can only be present when a tracked variable
                                    // is named RTC, because the select list is BessEvent, BESSTIME
                                    // and the tracked variables.
                                    while (m_rs.next()&&eventIdx!=-1&&bessTimeIdx!=-1&&rtcIdx!=-1){
                                    	String event = m_rs.getString(eventIdx).trim();
                                    	skipIt=false;
                                    	// click is tested before view, so an event containing both
                                    	// counts as a click. The query already drops events ending
                                    	// in pview, pclick or pubp, which these indexOf tests
                                    	// would otherwise match.
                                    	if (event.indexOf("click")>-1){
                                    	    if (recClicks)
                                    	        event="_EC";
                                    	    else
                                    	        skipIt=true;
                                    	}else if (event.indexOf("view")>-1){
                                        	if (recViews)
                                        	    event="_EO";
                                        	else
                                        	    skipIt=true;
                                    	}else{
                                    	    // Events that are neither clicks nor views are
                                    	    // dropped; the text assigned here is never written
                                    	    // because skipIt is set.
                                    	    event = "WTF";
                                    	    skipIt=true;
                                    	}
                                    	if (!skipIt){
                                    		out.println("<rec>");
                                    		try{
                                    			out.println("<RESPONSE_CD>"+event+"</RESPONSE_CD>");
                                    			// A null BessTime makes toString throw. The catch
                                    			// below prints the trace, and the rec is then closed
                                    			// holding only the elements written so far.
                                    			String time = m_rs.getObject(bessTimeIdx).toString().trim();
                                    			String value="";
                                    			try{
                                    				// Timestamp.valueOf accepts only the form
                                    				// yyyy-[m]m-[d]d hh:mm:ss[.f...]. Any other text
                                    				// leaves value empty, and RESPONSE_DTTM is then
                                    				// written empty rather than dropping the row.
                                    				Timestamp ts = Timestamp.valueOf(time);
                                    				value = sf.format(ts);
                                    			}catch (Exception e){
                                    				e.printStackTrace();
                                    			}
                                    			out.println("<RESPONSE_DTTM>"+value+"</RESPONSE_DTTM>");
                                    			String rtc = m_rs.getString(rtcIdx);
                                    			// A null tracking code is written as an empty
                                    			// element instead of the text null.
                                    			if (rtc==null) rtc="";
                                    			out.println("<RESPTRACKING_CD>"+rtc.trim()+"</RESPTRACKING_CD>");
                                    			// do the subject ids
                                    			Set set = subjectIndices.entrySet();
                                    			Iterator iterator = set.iterator();
                                    			while(iterator.hasNext()) {
                                    				Map.Entry mapentry = (Map.Entry)iterator.next();
                                    				Object newColName = mapentry.getKey();
                                    				int idx = ((Integer)mapentry.getValue()).intValue();
                                    				String v = m_rs.getString(idx);
                                    				// Null subject values become empty elements;
                                    				// non-null values are trimmed and escaped, since
                                    				// subject data may hold XML characters.
                                    				if (v==null) v="";
                                    				out.println("<"+newColName+">"+ebTool.escape(v.trim())+"</"+newColName+">");
                                    			}
                                    		}catch (Exception eee){eee.printStackTrace();}
                                    		out.println("</rec>");
                                    	}
                                    }
                                }
                                m_rs.close();
                                }finally{
                                m_connection.close();
                                }
        		         }else{
        		        	// A null collector entry is reported through postError, and the loop
        		        	// moves on to the next collector.
        		        	errMessage(cmdLineArguments,out,"response collector is null");
        		        	}
    		        }
	            } catch(Exception ee){
	            	ee.printStackTrace();
	            	out.println("<error>");
	            	ebTool.postError(out,ee.getMessage());
	            	out.println("</error>");
	            }
			out.println("</response>");
		}
		else if (mode.equalsIgnoreCase("audit")){ // when mode = audit
		    Vector auditTypes = new Vector();
	    	
		    // All five switches default to false, so audit output needs at least one MA* record
		    // property set to true.
		    boolean recInvalid = Boolean.valueOf(sprops.getProperty("MARecordInvalid",""+false)).booleanValue();
	    	boolean recDup = Boolean.valueOf(sprops.getProperty("MARecordDup",""+false)).booleanValue();
	    	boolean recAbortFailed = Boolean.valueOf(sprops.getProperty("MARecordAbortFailed",""+false)).booleanValue();
            boolean recOptOut = Boolean.valueOf(sprops.getProperty("MARecordOptOut",""+false)).booleanValue();
            boolean recDynamicAbort = Boolean.valueOf(sprops.getProperty("MARecordDynamicAbort",""+false)).booleanValue();

            // These strings are bound, in this order, to the status=? placeholders.
            // MARecordAbortFailed adds two values. For example, with only duplicate and
            // abort/failed on, the list is duplicate, abort, failed, bound at positions 2, 3 and
            // 4.
            if (recInvalid)
                auditTypes.add("invalid");
            if (recDup)
                auditTypes.add("duplicate");
            if (recOptOut)
                auditTypes.add("optout");
            if (recDynamicAbort)
                auditTypes.add("dynamic abort");
            if (recAbortFailed){
                auditTypes.add("abort");
                auditTypes.add("failed");
            }
            // With an empty list no query runs; an audit element holding an error is printed
            // instead, so the caller still receives the expected root.
            if (auditTypes.size()>0){    
		        Vector historyRecords = server.getHistoryRecords(b.getMoniker());
			    out.println("<audit>");
				try{
            		// Keys combine the audit table and the provider URI, so records sharing both
            		// are queried only once; a later record with the same key replaces the earlier
            		// one. Only the email, sms, asp and mobile channels count.
            		Hashtable h = new Hashtable();
            		for (int i=0;i<historyRecords.size();i++){
            			HistoryRecord r = (HistoryRecord)historyRecords.get(i);
            			if (r.getChannel().equalsIgnoreCase("email")||r.getChannel().equalsIgnoreCase("sms")||r.getChannel().equalsIgnoreCase("asp")||r.getChannel().equalsIgnoreCase("mobile")){
            				h.put(r.getAuditTable()+"@"+r.getAuditProvider().getURI(),r);
            			}
            		}
            		Enumeration en = h.keys();
            		while (en.hasMoreElements()){
            			String tableName = en.nextElement().toString();
            			HistoryRecord r = (HistoryRecord)h.get(tableName);
            			// The table name is the text of the key before the first @.
            			tableName = tableName.substring(0,tableName.indexOf("@"));
                        BulkEmailDataProvider dataProvider = r.getAuditProvider();
                        if (tableName!=null&&dataProvider!=null){
                            String whereClause = formulateAuditWhereClause(tableName,b.getMoniker(),auditTypes,stime,etime);
                            Connection  m_connection = BulkEmailUtils.getDataConnection(dataProvider);
                            try{
                            // queryData binds the moniker to broadcast=? and the audit types to
                            // the status placeholders that follow it.
                            ResultSet m_rs =queryData(m_connection,whereClause,b.getMoniker(),auditTypes);
					        if (m_rs!=null){
						        ResultSetMetaData rsmd = null;
						        rsmd = m_rs.getMetaData();
						        int Max = rsmd.getColumnCount();
                        	    int statusIdx = -1;
                        	    int bessTimeIdx = -1;
                        	    int auditidIdx = -1;
                        	    for (int j=1;j<=Max;j++){
                        	    	String columnName = rsmd.getColumnName(j).trim();
                        	    	if (columnName.equalsIgnoreCase("status"))
                        	    		statusIdx = j;
                        	    	else if (columnName.equalsIgnoreCase("BessTime"))
                        	    		bessTimeIdx = j;
                        	    	else if (columnName.equalsIgnoreCase("AUDITID"))
                                		auditidIdx = j;

                        	    }
                        	    boolean skipIt = false;
                        	    String[] auditIdParts = null;
                        	    while (m_rs.next()){
                        	    	String event = m_rs.getString(statusIdx).trim();
                        	    	
                        	    	skipIt = false;
                        	    	// dynamic abort is tested before abort because its text
                        	    	// contains abort. Every enabled status maps to the same code
                        	    	// _30, and a disabled one drops the row.
                        	    	if (event.indexOf("dynamic abort")>-1){
                        	    	    if (recDynamicAbort)
                        	    	        event = "_30";
                                        else
                                            skipIt = true;
                        	    	}else if (event.indexOf("abort")>-1||event.indexOf("failed")>-1){
                        	    	    if (recAbortFailed)
                                            event = "_30";
                                        else
                                            skipIt = true;
                        	    	}else if (event.indexOf("invalid")>-1){
                        	    	    if (recInvalid) 
                                            event = "_30";
                                        else
                                            skipIt = true;
                        	    	}else if (event.indexOf("optout")>-1){
                        	    	    if (recOptOut)
                                            event = "_30";
                                        else
                                            skipIt = true;
                        	    	}else if (event.indexOf("duplicate")>-1){
                        	    	    if (recDup)
                                            event = "_30";
                                        else
                                            skipIt = true;
                        	    	}
                        	    	String time = m_rs.getObject(bessTimeIdx).toString().trim();
                        	    	String value="";
                        	    	try{
                        	    		Timestamp ts = Timestamp.valueOf(time);
                        	    		value = sf.format(ts);
                        	    	}catch (Exception e){
                        	    		e.printStackTrace();
                        	    	}
                        	    	// AUDITID is a comma-separated list: the first part becomes
                        	    	// RESPTRACKING_CD and each later part becomes SUBJECT_IDk,
                        	    	// counting from 1. For example, R7,A,B gives RESPTRACKING_CD
                        	    	// R7, SUBJECT_ID1 A and SUBJECT_ID2 B. A null or blank AUDITID
                        	    	// drops the row.
                        	    	Object auditidObj = m_rs.getObject(auditidIdx);
                        	    	String auditid = auditidObj==null?null:auditidObj.toString().trim();
                        	    	if (auditid!=null&&auditid.trim().length()>0){
                        	    		// auditIdParts is reassigned for every row that has an
                        	    		// AUDITID, and rows without one are skipped, so parts from
                        	    		// an earlier row are never written.
                        	    		auditIdParts = auditid.split(",");
                        	        }else
                        	        	skipIt = true;
                        	    	if (!skipIt){
                        	    		out.println("<rec>");
                        	    		try{
                        	    			out.println("<CONTACT_DTTM>"+value+"</CONTACT_DTTM>");
                                            out.println("<CHSTATUS_CD>"+event+"</CHSTATUS_CD>");
                        	    			
                        	    			for (int k=0;k<auditIdParts.length;k++){
                        	    				if (k==0)
                        	    					out.println("<RESPTRACKING_CD>"+ebTool.escape(auditIdParts[k])+"</RESPTRACKING_CD>");
                        	    				else
                        	    					out.println("<SUBJECT_ID"+k+">"+ebTool.escape(auditIdParts[k])+"</SUBJECT_ID"+k+">");
                        	    			}
                        	    		}catch (Exception eee){eee.printStackTrace();}
                        	    		out.println("</rec>");
                        	    	}
                        	    }
                        	}
                        	if (m_rs!=null) m_rs.close();
                            }finally{
                            m_connection.close();
                            }
                        }else{
                            // The message names whichever of the table and the provider is
                            // missing, so an operator can tell which history record setting is
                            // absent.
                            if (tableName==null&&dataProvider==null)
                                errMessage(cmdLineArguments,out,"Audit table and provider are null");
                            else if (tableName==null)
                                errMessage(cmdLineArguments,out,"Audit table for provider "+dataProvider+" is null");
                            else if (dataProvider==null)
                                errMessage(cmdLineArguments,out,"Audit provider for audit table "+tableName+" is null");
                        }
                    }	
                }
            	catch (Exception eee){
            		eee.printStackTrace();
            		out.println("<error>");
            		ebTool.postError(out,eee.getMessage());
            		out.println("</error>");
                }
		    
		        out.println("</audit>");
		    } else{
		        // An empty but valid audit root with an error lets the caller parse the reply the
		        // same way as a normal one.
		        out.println("<audit><error>No Customer Intelligence contact history options are on</error></audit>");
		    }
		}
		else if (mode.equalsIgnoreCase("replych")||mode.equalsIgnoreCase("replyrh")){ // when mode = replies
		    /* join the audit data to the response history data */
		    String enclosingTags = "audit";
		    // The root element matches the map layout: replych rows are read as /audit/rec and
		    // replyrh rows as /response/rec.
		    if (mode.equalsIgnoreCase("replyrh"))
		        enclosingTags = "response";
		    
		    Vector replyTypes = new Vector();
		    BulkEmailBounceConfig bconfig = server.getBounceConfigObject();
            Vector categories = bconfig.getCategoryList();
            // Only categories flagged isMaFilter count. replych takes those also flagged
            // isMaFailedContact, and replyrh takes those also flagged isMaResponse. The category
            // names become the Type=? values.
            for (int i=0;i<categories.size();i++){
                BounceCategory cat = (BounceCategory)categories.get(i);
                if (cat.isMaFilter()){
                    if (mode.equalsIgnoreCase("replych")&&cat.isMaFailedContact())
                        replyTypes.add(cat.getCategory());
                    else if (mode.equalsIgnoreCase("replyrh")&&cat.isMaResponse())
                        replyTypes.add(cat.getCategory());
                }    
            }
            if (replyTypes.size()>0){
                // Reply rows live in the bounce configuration database, reached with its own JDBC
                // driver, URI, user, password and table rather than a broadcast data provider.
                BulkEmailDataProvider dataProvider = new BulkEmailDataProviderImpl(bconfig.getJDBCDriver(),bconfig.getJDBCUri(),bconfig.getJDBCUser(),bconfig.getJDBCPassword()); 
                String tableName = bconfig.getJDBCTable();
                Connection connection = BulkEmailUtils.getDataConnection(dataProvider);
                try{
                
                /* have to do a doubly-dependent query - have to ask DB for the reply info,than loop through tracking info */
                String whereClause = formulateReplyWhereClause(connection,b.getMoniker(),tableName,replyTypes,stime,etime);
                // queryData binds the moniker to id = ? and the reply category names to the Type
                // placeholders that follow. If building or running the query throws, no root
                // element is printed and the outermost catch writes the error.
                ResultSet m_rs = queryData(connection,whereClause,b.getMoniker(),replyTypes);
		        out.println("<"+enclosingTags+">");
	            out.println("<constants><sdm>_EM</sdm><irf>N</irf></constants>");
	            try{
                	if (m_rs!=null){
                		ResultSetMetaData rsmd = null;
                		rsmd = m_rs.getMetaData();
                		int Max = rsmd.getColumnCount();
                		int embeddedIdx = -1;
                		int bessTimeIdx = -1;
                		int fromIdx = -1;
                		// Both from and from_ set fromIdx. The select list puts From before From_,
                		// so From_ wins when the table has both.
                		for (int j=1;j<=Max;j++){
                			String columnName = rsmd.getColumnName(j).trim();
                			if (columnName.equalsIgnoreCase("embedded"))
                				embeddedIdx = j;
                			else if (columnName.equalsIgnoreCase("BessTime"))
                				bessTimeIdx = j;
                			else if (columnName.equalsIgnoreCase("from"))
                				fromIdx = j;
                			// the sender column may also be named from_
                			else if (columnName.equalsIgnoreCase("from_"))
                				fromIdx = j;
                		}
                		// No rows are emitted unless BessTime, a sender column and Embedded were
                		// all found; the select list includes only the columns the table actually
                		// has.
                		while (m_rs.next()&&bessTimeIdx!=-1&&fromIdx!=-1&&embeddedIdx!=-1){
                			Object fromObj = m_rs.getObject(fromIdx);
                			Object embeddedObj = m_rs.getObject(embeddedIdx);
                			String from = fromObj==null?null:fromObj.toString().trim();
                			String embedded = embeddedObj==null?null:embeddedObj.toString().trim();
                			// do the join!
                			MatchingAuditRecord mar = null;
                			// Rows with neither a sender nor an embedded address are dropped
                			// without a lookup. Every other row builds its own
                			// MatchingAuditRecord, which queries each distinct audit table of the
                			// broadcast again.
                			if ((from!=null&&from.length()>0)||(embedded!=null&&embedded.length()>0))
                			    mar = new MatchingAuditRecord(server,b,from,embedded);
                			if (mar!=null&&mar.wasFound()){
	                			String time = m_rs.getObject(bessTimeIdx).toString().trim();
	                			String value="";
	                			try{
	                				Timestamp ts = Timestamp.valueOf(time);
	                				value = sf.format(ts);
	                			}catch (Exception e){
	                				e.printStackTrace();
	                			}
	                			out.println("<rec>");
	                			try{
	                			    // replyrh writes response code _ER and replych writes contact
	                			    // status _30, each with the timestamp under the element name
	                			    // its layout expects.
	                			    if (mode.equalsIgnoreCase("replyrh")){
	                			        out.println("<RESPONSE_DTTM>"+value+"</RESPONSE_DTTM>");
	                			        out.println("<RESPONSE_CD>_ER</RESPONSE_CD>");
	                			    }else{
	                			        out.println("<CONTACT_DTTM>"+value+"</CONTACT_DTTM>");
	                			        out.println("<CHSTATUS_CD>_30</CHSTATUS_CD>");
	                			    }
	                				// The tracking code and subject ids come from the matched
	                				// audit row, not from the reply row. Subject elements are
	                				// numbered from 1 in AUDITID order.
	                				out.println("<RESPTRACKING_CD>"+ebTool.escape(mar.getRtc())+"</RESPTRACKING_CD>");
	                				Vector subjectIds = mar.getSubjectIds();
	                				if (subjectIds!=null){
	                					for (int k=0;k<subjectIds.size();k++){
	                						out.println("<SUBJECT_ID"+new Integer(k+1)+">"+ebTool.escape((String)subjectIds.get(k))+"</SUBJECT_ID"+new Integer(k+1)+">");
	                					}
	                				}
	                			}catch (Exception eee){eee.printStackTrace();}
	                			out.println("</rec>");
                			}    
                		}
                	}
	            }catch (Exception eee){
                    eee.printStackTrace();
                    out.println("<error>");
                    ebTool.postError(out,eee.getMessage());
                    out.println("</error>");
                }
	            out.println("</"+enclosingTags+">");
                }finally{
                // A failure while closing is only printed, so it cannot replace an error already
                // written or thrown inside the block.
                try {
                    if(connection!=null) connection.close();
                } catch(Exception ignore){ignore.printStackTrace();}
                }
		    }else{// no categories, still put something back
            // With no matching categories, an empty root element still goes back, so the caller
            // gets well-formed output.
            out.println("<"+enclosingTags+">");
            out.println("</"+enclosingTags+">");
		    }
		}
		}
		}catch (Exception e) {
			// Output written before the failure stays, so this error element may follow a partly
			// written root. The stack trace goes into the output only in debug mode.
			out.println("<error>");
	          ebTool.postError(out,e.getMessage());
	          if (debug)
	              e.printStackTrace(out);
	        out.println("</error>");
		}
	}
	
	/* cut down audit_entry record for MA */
	public static class MatchingAuditRecord{
	    /**
	     * Subject ids taken from the AUDITID parts after the first; stays empty when nothing
	     * matches.
	     */
	    private Vector subject_ids = new Vector();
	    /**
	     * First AUDITID part of the matched row; stays empty when nothing matches.
	     */
	    private String rtc = "";
	    /**
	     * Set only after a non-blank AUDITID was found; stays false on no match or on any
	     * exception.
	     */
	    private boolean found = false;
	    
	    /**
	     * Searches the audit tables of the broadcast's email, sms, asp and mobile history records
	     * for the newest sent row whose ADDRESS equals the sender or the embedded address, then
	     * splits its AUDITID.
	     */
	    public MatchingAuditRecord(BulkEmailServer server,BulkEmailBroadcast b,String from,String embedded){

	        try{
	            // Both addresses are lowercased, so they are compared against ADDRESS in lowercase
	            // form.
	            if (from!=null)
	                from= from.toLowerCase();
	            if (embedded!=null)
	                embedded= embedded.toLowerCase();
	            Vector historyRecords = server.getHistoryRecords(b.getMoniker());
	    		Hashtable h = new Hashtable();
	    		for (int i=0;i<historyRecords.size();i++){
	    			HistoryRecord r = (HistoryRecord)historyRecords.get(i);
	    			if (r.getChannel().equalsIgnoreCase("email")||r.getChannel().equalsIgnoreCase("sms")||r.getChannel().equalsIgnoreCase("asp")||r.getChannel().equalsIgnoreCase("mobile")){
	    				h.put(r.getAuditTable()+"@"+r.getAuditProvider().getURI(),r);
	    			}
	    		}
	    		String mostRecentRecordAuditid = "";
	    		long mostRecentTimeStamp = -1;
	    		Enumeration en = h.keys();
	    		while (en.hasMoreElements()){
	    			String tableName = en.nextElement().toString();
	    			HistoryRecord r = (HistoryRecord)h.get(tableName);
	    			tableName = tableName.substring(0,tableName.indexOf("@"));
	                BulkEmailDataProvider dataProvider = r.getAuditProvider();
	                if (tableName!=null&&dataProvider!=null){
	                    
	                    // Only sent rows of this broadcast from audit events qualify; JAVATIME is
	                    // read to choose between rows found in different tables.
	                    String whereClause = "select JAVATIME,AUDITID from "+tableName+" where (status='sent') AND (broadcast=?) AND (BessEvent LIKE '%audit%')";
	                    
	                    // the broadcast and the reply addresses are bound as parameters
	                    Vector addresses = new Vector();
	                    // The vector order matches the placeholder order: moniker, then from, then
	                    // embedded. With both addresses the clause ends AND ((ADDRESS=?) OR
	                    // (ADDRESS=?)); with one address it is a single ADDRESS=? test.
	                    addresses.add(b.getMoniker());
	                    if (from!=null&&from.length()>0){
	                        whereClause+=" AND ((ADDRESS=?)";
	                        addresses.add(from);
	                        if (embedded!=null&&embedded.length()>0){
	                            whereClause+= " OR (ADDRESS=?))";
	                            addresses.add(embedded);
	                        }else
	                            whereClause +=")";
	                    }else if (embedded!=null&&embedded.length()>0){
	                        whereClause+=" AND (ADDRESS=?)";
	                        addresses.add(embedded);
	                    }
	                    
	                    Connection  m_connection = BulkEmailUtils.getDataConnection(dataProvider);
	                    try{
	                    PreparedStatement ps = m_connection.prepareStatement(whereClause);
	                    for (int i=0;i<addresses.size();i++)
	                        ps.setString(i+1,(String)addresses.get(i));
	                    ResultSet m_rs = ps.executeQuery();
	                    if (m_rs!=null){
	                    	ResultSetMetaData rsmd = null;
	                    	rsmd = m_rs.getMetaData();
	                    	int Max = rsmd.getColumnCount();
	                    	// AUDITID is rtc,subject ids...
	                    	int auditIdIdx = -1;
	                    	int javaTimeIdx = -1;
	                    	for (int j=1;j<=Max;j++){
	                    		String columnName = rsmd.getColumnName(j).trim();
	                    		if (columnName.equalsIgnoreCase("AUDITID"))
	                    			auditIdIdx = j;
	                    		else if (columnName.equalsIgnoreCase("JAVATIME"))
	                    			javaTimeIdx = j;
	                    	}
	                    	// Only the first row each table returns is read. The query has no
	                    	// ORDER BY, so which row that is depends on the database.
	                    	if (m_rs.next()){
	                    		// A null AUDITID throws here; the outer catch ends the whole
	                    		// search with found still false.
	                    		String auditid = m_rs.getString(auditIdIdx).trim();
	                    		long time = -1;
	                    		try{
	                    			time = m_rs.getLong(javaTimeIdx);
	                    		}catch (Exception e){
	                    			e.printStackTrace();
	                    		}
	                    		// The first row found is kept, and a later table replaces it only
	                    		// with a strictly larger JAVATIME. For example, times 500 then 800
	                    		// keep the 800 row, while 800 then 800 keep the first. A failed
	                    		// read leaves time at -1.
	                    		if (mostRecentTimeStamp==-1){
	                    			mostRecentTimeStamp = time;
	                    			mostRecentRecordAuditid = auditid;
	                    		}else if (time>mostRecentTimeStamp){
	                    			mostRecentTimeStamp = time;
	                    			mostRecentRecordAuditid = auditid;
	                    		}
	                    	}
	                    }
	                    m_rs.close();
	                    }finally{
	                    m_connection.close();
	                    }
	                }
	            }
	            
	            // The first comma-separated part becomes rtc and the rest become subject ids in
	            // order. For example, X,Y,Z gives rtc X and subject ids Y and Z.
	            if (mostRecentRecordAuditid!=null&&mostRecentRecordAuditid.trim().length()>0){
	            	found = true;
	            	String[] auditIdParts = mostRecentRecordAuditid.split(",");
	            	if (auditIdParts!=null){
	            		for (int i=0;i<auditIdParts.length;i++){
	            			if (i==0)
	            				rtc = auditIdParts[0];
	            			else
	            				subject_ids.add(auditIdParts[i]);
	            		}
	            	}
	            }
	            
	        }catch (Exception e){
	            // Errors are only printed. The caller sees a record whose wasFound is false unless
	            // the final split had already completed.
	            e.printStackTrace();
	        }
	    }
	    
	    public boolean wasFound(){
	        return found;
	    }
        public Vector getSubjectIds() {
            // Returns the object's own Vector, so changes made by a caller show up in later calls.
            return subject_ids;
        }
        public String getRtc() {
            return rtc;
        }
	}
	
	/**
	 * Builds the reply select: BessTime plus whichever of From, From_ and Embedded exist, rows
	 * whose BessEvent contains Reply, id bound to the moniker, optional JAVATIME bounds, and one
	 * Type=? per reply category.
	 */
	private static String formulateReplyWhereClause(Connection connection,String moniker,String table,Vector replyTypes,long stime,long etime) throws Exception{
        
	    // auto-dectect columns
	    Vector columns = JDBCUtils.getTableColumns(connection,table,true);
	    
		// Columns are included only if the table has them, ignoring case. For example, a table
		// with From and Embedded gives the list BessTime,From,Embedded.
		String vars = " BessTime"+(contains(columns,"From")?",From":"")+(contains(columns,"From_")?",From_":"")+(contains(columns,"Embedded")?",Embedded":"");
        String whereClause = "select"+vars+" from ";
        whereClause+=table;
        whereClause +=" where ";
        whereClause+=" (BessEvent LIKE '%Reply%') ";
        whereClause+= " AND (id = ?) ";
        
        // With stime 1000 and etime 2000 this adds AND( (JAVATIME >= 1000 AND JAVATIME <= 2000 )
        // OR JAVATIME=-1). Rows with JAVATIME -1 pass every bound.
        if (stime!=-1&&etime!=-1){
            whereClause+=" AND( (JAVATIME >= "+stime+" AND JAVATIME <= "+etime+" ) OR JAVATIME=-1)"; 
        }else if (stime!=-1){
            whereClause+=" AND ( JAVATIME >= "+stime+" OR JAVATIME=-1)"; 
        }else if (etime!=-1){
            whereClause+=" AND ( JAVATIME <= "+etime+" OR JAVATIME=-1)"; 
        }
        
        // Two types give AND ( (Type=?) OR  (Type=?)); one type gives AND  (Type=?) with no
        // parentheses, so the OR group cannot widen the other conditions.
        if (replyTypes.size()>0){
            whereClause +=" AND ";
            for (int i=0;i<replyTypes.size();i++){
                if (i==0&&replyTypes.size()>1) whereClause+="(";
                else if (i>0) whereClause+= " OR ";
                whereClause+= " (Type=?)";
                if (i==replyTypes.size()-1&&replyTypes.size()>1) whereClause+= ")";
            }
        }
        return whereClause;
	}
	
    /**
     * Compares each element's toString ignoring case. Any exception, such as a null vector or a
     * null element, makes the answer false.
     */
    private static boolean contains(Vector v,String in){
        try{
            for (int i=0;i<v.size();i++){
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
     * Selects rows of this broadcast from audit events. Each audit type adds an exact status=?
     * test, and the tests are grouped with OR as in the reply clause.
     */
    private static String formulateAuditWhereClause(String table,String moniker,Vector auditTypes,long stime,long etime) throws Exception{
        String whereClause = "select status,BessTime,ADDRESS,AUDITID from ";
        whereClause+=table;
        whereClause +=" where ";
        whereClause+="(broadcast=?) AND (BessEvent LIKE '%audit%')";
        if (stime!=-1&&etime!=-1){
            whereClause+=" AND( (JAVATIME >= "+stime+" AND JAVATIME <= "+etime+" ) OR JAVATIME=-1)"; 
        }else if (stime!=-1){
            whereClause+=" AND ( JAVATIME >= "+stime+" OR JAVATIME=-1)"; 
        }else if (etime!=-1){
            whereClause+=" AND ( JAVATIME <= "+etime+" OR JAVATIME=-1)"; 
        }
        if (auditTypes.size()>0){
            whereClause +=" AND ";
            for (int i=0;i<auditTypes.size();i++){
                if (i==0&&auditTypes.size()>1) whereClause+="(";
                else if (i>0) whereClause+= " OR ";
                whereClause+= " (status=?)";
                if (i==auditTypes.size()-1&&auditTypes.size()>1) whereClause+= ")";
            }
        }
        return whereClause;
    }
	
	/**
	 * Tracked variable names are appended to the select list exactly as given, so each must be a
	 * real column of the collector table.
	 */
	private static String formulateWhereClause(String table,String moniker,Vector columns,long stime,long etime) throws Exception{
		String vars = " BessEvent,BESSTIME";
        for (int i=0;i<columns.size();i++){
            vars+=","+columns.get(i).toString();
        }
        String whereClause = "select "+vars+" from ";
        whereClause+=table;
        whereClause +=" where ";
        whereClause+="(broadcast=?)";
        if (stime!=-1&&etime!=-1){
            whereClause+=" AND( (JAVATIME >= "+stime+" AND JAVATIME <= "+etime+" ) OR JAVATIME=-1)"; 
        }else if (stime!=-1){
            whereClause+=" AND ( JAVATIME >= "+stime+" OR JAVATIME=-1)"; 
        }else if (etime!=-1){
            whereClause+=" AND ( JAVATIME <= "+etime+" OR JAVATIME=-1)"; 
        }
        // These suffix patterns remove events ending in pview, pclick or pubp before the click and
        // view substring tests run.
        whereClause+=" AND (BessEvent NOT LIKE '%pview') AND (BessEvent NOT LIKE '%pclick') AND (BessEvent NOT LIKE '%pubp')";
        return whereClause;
	}
	
	/**
	 * Runs the query text through a plain Statement and returns the open result set; the table
	 * argument plays no part in the query.
	 */
	public static ResultSet getDataRS(Connection c,String table,String query) throws Exception{
    	Statement s = c.createStatement();
    	ResultSet rs = s.executeQuery(query);
    	return rs;
    }
	
	/**
	 * Placeholder 1 is always the moniker and values fill positions from 2 in list order, so every
	 * clause passed here must put its moniker placeholder first. The result set is returned open
	 * for the caller to close.
	 */
	private static ResultSet queryData(Connection c,String query,String moniker,Vector values) throws Exception{
    	PreparedStatement ps = c.prepareStatement(query);
    	ps.setString(1,moniker);
    	if (values!=null){
    		for (int i=0;i<values.size();i++)
    			ps.setString(i+2,values.get(i).toString());
    	}
    	return ps.executeQuery();
    }
	
	public static void errMessage(Properties cmdLineArguments,PrintWriter out,String message){
	    // Delegates to ebTool.postError; the argument properties do not affect the message.
	    ebTool.postError(out,message);
	}
	
	/** doCommandHelp - prints the help text for this command
	 * @param out - print writer to print help text to
	 */
	public static void doCommandHelp(PrintWriter out){
		out.println();
		Properties props = ebTool.getProperties();
		// The help text is the ebTool property under this key; if the key is absent, println
		// writes the text null.
		out.println(props.getProperty("MashitUsage.txt"));
	}
}
