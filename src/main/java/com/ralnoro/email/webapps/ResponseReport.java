package com.ralnoro.email.webapps;

import com.ralnoro.email.aol.AolContentTidyLinkEditor;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.html.HtmlContentLink;
import com.ralnoro.email.html.HtmlContentLinkEditor;
import com.ralnoro.email.html.HtmlContentTidyLink;
import com.ralnoro.email.html.HtmlContentTidyLinkEditor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.history.ResponseCollector;
import com.ralnoro.jdbc.util.JDBCUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class ResponseReport {

	private HtmlContentLinkEditor link_editor = null;
	private Vector responseCollectors = null;
	private String moniker = "";
	ByteArrayOutputStream baOutStream = null;
	private Properties props = null;
	private Locale locale = Locale.getDefault();
	private Vector exceptions = new Vector();
	private Vector sortedLinks = null;
	
	//Broadcast moniker
	BulkEmailBroadcast broadcast = null;
	
	ConnectionCache m_connectionCache = new ConnectionCache();
	
	private Hashtable m_columns_cache = new Hashtable();
	
	///Server Properties
	BulkEmailServerConfig config = null;
	
    //Servlet names
    String servlet = "";
    String redirServlet = "";
    
	//Hashtable keyed on link containing LinkCounterObjects
	private Properties linkTable = new Properties();
	private Vector m_variables = null;
	
	//Link column
	private int linkIndex = -1;
	
	//////////DEBUG
	private long debug = 0;

	/**
	 * Used to create the response Report.  
	 * 
	 * @param besIface BulkEmailServer interface
	 * @param moniker A broadcast moniker whose name needs to be queried.  The moniker needs to at least be the same name as the broadcast.
	 * @param event The type of click to count.  Examples are all, wall, rall, etc.
	 * @throws Exception Thrown if a parsing exception occurred or if the content could not be fetched
	 * @see HtmlContentTidyLinkEditor
	 */
	public void createReport(BulkEmailServer besIface, String moniker, String event) throws Exception {
		
		createReport(besIface,moniker,event, null, null);
	}

	/**
	 * Used to create the response Report.  
	 * 
	 * @param besIface BulkEmailServer interface
	 * @param moniker A broadcast moniker whose name needs to be queried.  The moniker needs to at least be the same name as the broadcast.
	 * @param event The type of click to count.  Examples are all, wall, rall, etc.
	 * @param vars Name Vector of the variables of interest in the normal input to bulk email server. 
	 * @param vals Value Vector of the variables of interest in the normal input to bulk email server
	 * @throws Exception Thrown if a parsing exception occurred or if the content could not be fetched
	 * @see HtmlContentTidyLinkEditor
	 */
	public void createReport(BulkEmailServer besIface, String moniker, String event, Vector vars, Vector vals) throws Exception {
		
		createReport(besIface,moniker,event, vars, vals,null);
	}
	
	/**
	 * Used to create the response Report.  
	 * 
	 * @param besIface BulkEmailServer interface
	 * @param moniker A broadcast moniker whose name needs to be queried.  The moniker needs to at least be the same name as the broadcast.
	 * @param event The type of click to count.  Examples are all, wall, rall, etc.
	 * @param vars Name Vector of the variables of interest in the normal input to bulk email server. 
	 * @param vals Value Vector of the variables of interest in the normal input to bulk email server
	 * @param request Will be used to determine the source of content - servlet or caller.  null means a caller.
	 * @throws Exception Thrown if a parsing exception occurred or if the content could not be fetched
	 * @see HtmlContentTidyLinkEditor
	 */
	public void createReport(BulkEmailServer besIface, String moniker, String event,Vector vars, Vector vals, HttpServletRequest request) throws Exception {
		
		//Process content type
		String ct = "text/html";
		if(request!=null){
			//When you hit the servlet
			locale = BroadcastUtil.getLocale(request);
		}
		if(event==null){
			event="all";
		}
		if(event.equalsIgnoreCase("mall")){
			ct = "text/wap";
		}
		if(event.equalsIgnoreCase("tall")){
			ct = "text/plain";
		}
		if((debug&WebAppConstants.TRACE)!=0)System.out.println("Beginning of visual report creation.");
		this.moniker = moniker;
		
		try{
			//Get the broadcast
			broadcast = besIface.getBroadcast(moniker);
			
			//Get the server configuration
			config = besIface.getConfigObject();
			
			///Redirector - used to track clicks
			redirServlet = config.getTrackerHREF();
			
			///Link servlet - used to parse links that have url encoding issues
			///Determine base name of link servlet
			servlet = redirServlet.replaceFirst("redir(?!.*redir)", "reglink");
			
			//Grab the document to modify
			InputStream htmlStream = getContentStream(besIface,ct,broadcast, vars, vals);
			
			//Parse the stream so we can modify the links
			if(htmlStream!=null){
				//WasThere content we can report against
				InputStreamReader reader = new InputStreamReader(htmlStream,broadcast.getHtmlEncoding());
				link_editor = new HtmlContentTidyLinkEditor(reader);
				if((debug&WebAppConstants.TRACE)!=0)System.out.println("Visual report html has been parsed into a document.");
				
				//Grab a list of data collectors
				responseCollectors = besIface.getResponseCollectors(moniker);
				
				if((debug&WebAppConstants.TRACE)!=0)System.out.println("Got response collectors");
				
				//Munginate a document that has links modified for every link click tracked.  
				//Also create a hashtable matrix of possible click combinations.  A counter for each link, slot, and event.
				//Need link|slot|event
				
				try{
				doDynamicLinkMunginateOpt(request,besIface,event).close();
				
				if((debug&WebAppConstants.TRACE)!=0)System.out.println("Visual report generation is complete.");
				
				//Clean up the column cache
				m_columns_cache.clear();
				
				}finally{
					closeConnections();
				}
			}else{
				//There is no content to report upon.  All we can do is inform the user with
				//a message they can see
				String res = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>"+BroadcastUtil.formatMessage(request, "ReqContentEmpty.txt",ct)+ "</html>";
				
				//Convert to a stream			
				ByteArrayOutputStream copy = new ByteArrayOutputStream();
				PrintWriter out = new PrintWriter(new OutputStreamWriter(copy,"UTF-8"));
				out.print(res);
				out.flush();
				out.close();
				
				//Copy to output stream
				ByteArrayInputStream bi = new ByteArrayInputStream(copy.toByteArray());
				baOutStream = new ByteArrayOutputStream();
				BulkEmailUtils.copyStream(bi, baOutStream);
				
				if((debug&WebAppConstants.TRACE)!=0)System.out.println("Visual report generation is complete.");
			}
		}catch(Exception e){
			throw e;
		}
	}

	/**
	 * Sets the debug level for what printing messages / reporting will occur.  
	 * 0x1 is general debug printing. 0x2 is exception stack tracing.
	 * @param debug
	 */
	public void setDebugLevel(long debug){
		this.debug = debug;
	}
	

	/**
	 * Checks to see if a variable is in a table column
	 * @param tableColumns Vector containing the names of the columns of a JDBc table
	 * @param var Variable being tested
	 * @return boolean determining if the var exists in the column
	 */
	public boolean inTableColumns(Vector tableColumns, String var){
		if(tableColumns==null) return false;
		for(int i = 0;i<tableColumns.size();i++){
			if(((String)tableColumns.get(i)).equalsIgnoreCase(var)){
				return true;
			}
		}
		return false;
	}
	
	//Doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeSqlLiteral(String value){
		return value == null ? null : value.replace("'", "''");
	}
	
	//Also doubles backslashes on connections whose driver treats them as escapes
	private static String escapeSqlLiteral(Connection c, String value){
		String escaped = escapeSqlLiteral(value);
		String cn = c.getClass().toString();
		if(escaped != null && (cn.indexOf("mysql")!=-1 || cn.indexOf("mariadb")!=-1)){
			escaped = escaped.replace("\\", "\\\\");
		}
		return escaped;
	}
	
	private Vector makeLinkAliases(String link){
		
		// This array will contain the versions of the link that could exist in the database
		Vector linkAliases = new Vector();
		
		// Alternate hex and space versions of the URI
		try {
			if (link.indexOf('+') != -1) {
				linkAliases.add(link.replaceAll("\\+", " "));
			} else if (link.indexOf(" ") != -1) {
				linkAliases.add(link.replaceAll(" ", "+"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		int qidx = link.indexOf("?");
		if (qidx == -1) {
			if (linkAliases.size() == 0) {
				return null;
			} else {
				return linkAliases;
			}
		}
		String linkwoParms = link.substring(0, qidx + 1);
		String linkParms = link.substring(qidx + 1, link.length());
		String[] parms = linkParms.split("&");
		for (int i = 0; i < parms.length; i++) {
			int eidx = parms[i].indexOf("=");
			if (eidx > -1) {
				String nm = parms[i].substring(0, eidx + 1);
				String val = parms[i].substring(eidx + 1, parms[i].length());
				if (val.length() > 0) {
					try {
						String newval = URLEncoder.encode(val, "UTF-8");
						if (!newval.equalsIgnoreCase(val)) {
							parms[i] = nm + newval;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		String finalString = linkwoParms;
		for (int i = 0; i < parms.length; i++) {
			if (i > 0) {
				finalString += "&";
			}
			finalString += parms[i];
		}
		if (link.equalsIgnoreCase(finalString)) {
			if (linkAliases.size() == 0) return null;
			linkAliases.add(link);
			return linkAliases;
		}
		linkAliases.add(link);
		linkAliases.add(finalString);
		if (finalString.indexOf("+") > -1) {
			linkAliases.add(finalString.replaceAll("\\+", "%20"));
		}
		if (linkAliases.size() == 0) linkAliases = null;
		return linkAliases;
	}


	/**
	 * <p>
	 * The proper way to obtained individual link click information.
	 * </p>
	 * 
	 * <p>
	 * It has to be done this way due to a variety of reasons. The domain name might
	 * exceed 64 characters. To query a varchar that is too large, at least statement
	 * based query, one needs to use the like clause which means
	 * <a href="url">http://site.example/mypath</a> matches
	 * <a href="url">http://site.example/mypath2</a>. Hence you need to use a negative query.
	 * Since the variable can also us space and escaped characters a db query needs
	 * to hunt for this.
	 * 
	 * One also needs to know the order of the variable columns so one cannot assume that a link is always the "k" variable value or whatever.
	 * </p>
	 * 
	 * <pre>
	 * 
	 * 
	 * Query
	 * SELECT variables from table WHERE ((BessEvent='click') OR (BessEvent='rclick') OR(BessEvent='wclick')) AND (link LIKE 'abc %') AND (link NOT LIKE 'abcxyz %');
	 * </pre>
	 * 
	 * @param besIface
	 *            Bulk Email Server which has implemented response collectors.
	 * @param moniker
	 *            Something like Broadcast_abcdef12
	 * @param link
	 *            Link of interest.
	 * @param event
	 *            A "meta" event description. Examples are rall, wall, mall, all,
	 *            etc.
	 * @return A filled out vector of records to process.
	 * @throws Exception
	 *             Thrown if there is an error obtaining data.
	 */
	public Vector getLinkRecords(BulkEmailServer besIface, String moniker, String link, String linkid, String event) throws Exception{
		
		//Somewhere to put our results
		Vector resultSets = new Vector();
		ResultSet m_rs = null;
		
		//Create the variable name vector
		Vector trackedVars = null;
		
		//Save our moniker
		this.moniker = moniker;
		
		//Make sure we do not cache
		m_connectionCache.m_caching = false;
		
		//Process all data collectors
		try{
			
			//Get the broadcast
			broadcast = besIface.getBroadcast(moniker);
			
			//Build our tracking variables list
			trackedVars = broadcast.getTrackedVariables();	
			
			//Grab a list of data collectors
			responseCollectors = besIface.getResponseCollectors(moniker);
			
			for(int i=0;i<responseCollectors.size();i++){
				Connection connection = null;
				ResponseCollector dc = (ResponseCollector)responseCollectors.get(i);
				if(dc!=null){
					BulkEmailDataProvider dataProvider = dc.getDataProvider();
					
					//Get the driver connection
					try{		
						connection = m_connectionCache.getConnection(dataProvider);	
					}catch(Exception e){
						ReportException re = new ReportException(e,BulkEmailUtils.formatMessage("NoRespProviderAquired.txt",dataProvider.getURI(),dataProvider.getDriver()));
						exceptions.add(re);
					}
					
					if(connection!=null){
						//Grab response collector table name
						String tableName = dc.getTable();

						// Find column ordering.
						Vector columns = getColumns(dataProvider.getURI(),connection,tableName);

						//Make sure we have a link column
						if(getColumnIndex(columns,"link")==-1){
							
							///We need a link column
							exceptions.add(new ReportException(null,BroadcastUtil.formatMessage("NoLink.txt",tableName)));
						}else{
							
							// Get the index of the id for the link.
							int linkIdIndex = -1;
							
							// See if there is a linkid column.  We have not made a broadcast yet so
							// this is the first time we are trying to store any linkids.
							linkIdIndex = getColumnIndex(columns,"linkid");
							
							// We need to be able to store link ids. If there is no column do not hesitate.
							if(linkIdIndex==-1){
								try{
									
									// Alter the table.
									Statement alter = connection.createStatement();
									try{
										alter.execute("ALTER TABLE " + tableName +" ADD linkid varchar(255)");
									}finally{
										alter.close();
									}
									
									// Bust our cache for the table columns. We know the table has been updated.
									m_columns_cache.clear();
									columns = getColumns(dataProvider.getURI(),connection,tableName);
									
									// Get the index of the link column now that we have made a new column.
									linkIdIndex = getColumnIndex(columns, "linkid");
									
								}catch(Exception e){
									ReportException re = new ReportException(e,BroadcastUtil.formatMessage("LinkidUpdateFailed.txt",tableName));
									exceptions.add(re);
								}
							}		
							
							//Create an anti link if need be
							Vector antiLinks = mapAntiLinks(link);
							
							//Go through all the columns to see if we have some in case
							//the variable list reflects different versions of the query
							String vars = "";
							for(int j=0;trackedVars!=null && j<trackedVars.size();j++){
								if(inTableColumns(columns, (String)trackedVars.get(j))) {
									if (vars.length() == 0) {
										vars += "  " + trackedVars.get(j).toString();
									} else {
										vars += "," + trackedVars.get(j).toString();
									}
								}
							}
							vars += (vars.length() == 0 ? " " : ",") + "BessTime,RemoteHost,RemoteIPAddress,RemoteUser,link,linkid,Browser,BessEvent";
							String whereClause = "select"+vars+" from ";
							whereClause += tableName;
							whereClause += " where ";
							whereClause +="(broadcast='"+escapeSqlLiteral(connection,moniker)+"') AND ";
							whereClause += formulateEventClause(event);
							Vector linkAliases = makeLinkAliases(link);
							if (antiLinks.size() == 0) {
								if (linkAliases == null) {
									whereClause += " AND (link LIKE '%"+ escapeSqlLiteral(connection,link) + "%')";
								} else {
									whereClause += " AND (";
									for (int j = 0; j < linkAliases.size(); j++) {
										if (j > 0) whereClause += " OR ";
										whereClause += " (link LIKE '%" + escapeSqlLiteral(connection,(String)linkAliases.get(j)) + "%')";
									}
									whereClause += " )";
								}
							} else {
								whereClause += " AND ";
								whereClause +=" ((link LIKE '%"+escapeSqlLiteral(connection,link)+"%')";
								String antiLink = "";
								for (int k = 0; k < antiLinks.size(); k++) {
									antiLink = (String)antiLinks.get(k);
									whereClause += " AND (link NOT LIKE '%"+escapeSqlLiteral(connection,antiLink)+"%')";
								}
								whereClause += ")";
							}
							if (linkid != null && !linkid.equals("")) {
								whereClause += " AND ((linkid='" + escapeSqlLiteral(connection,linkid)
										+ "') OR (linkid = '')"
										+ " OR (linkid = 'null')"
										+ " OR (linkid IS null)" + ")";
							}
							if((debug&WebAppConstants.TRACE)!=0) System.out.println("\n"+ whereClause);
							if(whereClause!=null){	
								try{
									
									//Use our static version of the query to grab results
									m_rs = getDataRS(connection,tableName,whereClause);
									
									///Jam it into our results
									resultSets.add(m_rs);
								}catch(Exception e){
									ReportException re = new ReportException(e,BroadcastUtil.formatMessage("QueryFailedRP.txt",whereClause,dataProvider.getURI(),dataProvider.getDriver()));
									exceptions.add(re);
								}				
							}
						}
					}					
				}
			}
			
			//Make sure we allow a cache again
			m_connectionCache.m_caching = true;
			
		}catch(Exception e){
			
			//Make sure we allow a cache again
			m_connectionCache.m_caching = true;
			
			//Cannot even retrieve the broadcast
			throw e;
		}
		return resultSets;
		
	}
	
	/**
	 * Returns where clause for backend database queries
	 * @param event Currently can be mall,wall,rall,all,mallp,wallp,rallp,allp
	 * @return String portion of the .jdbc query
	 */
	public String formulateEventClause(String event){
		if((debug&WebAppConstants.TRACE)!=0)System.out.println("Formulating where clause for event "+event);
		if(event.equalsIgnoreCase("mall")) return "((BessEvent='mclick'))";
		if(event.equalsIgnoreCase("mallp")) return "((BessEvent='mpclick'))";
		if(event.equalsIgnoreCase("wall"))return "((BessEvent='wclick'))";
		if(event.equalsIgnoreCase("wallp"))return "((BessEvent='wpclick'))";
		if(event.equalsIgnoreCase("rall"))return "((BessEvent='rclick'))";
		if(event.equalsIgnoreCase("rallp"))return "((BessEvent='rpclick'))";
		if(event.equalsIgnoreCase("tall"))return "((BessEvent='tclick'))";
		if(event.equalsIgnoreCase("tallp"))return "((BessEvent='tpclick'))";
		if(event.equalsIgnoreCase("all"))return "((BessEvent='click'))";
		//For todo, grab all clicks that have rclick, wclick, and click in their name
		if(event.equalsIgnoreCase("todo"))return "((BessEvent='click') OR (BessEvent='rclick') OR (BessEvent='wclick'))";
		if(event.equalsIgnoreCase("allp"))return "((BessEvent='pclick'))";
		
		return "(BessEvent='"+escapeSqlLiteral(event)+"')";
	}
	
	
	/**
	 * Closes all response collector connections
	 */
	public void closeConnections(){
		try {
			m_connectionCache.closeConnections();
		} catch (Exception e) {
			ReportException re = new ReportException(e,"");
			exceptions.add(re);
		}
	}

	/**
	 * Get the data collector that represents table columns that allow for BessTime, BessEvent, BessCounter, link, linkid queries.
	 * @return Vector containing data collectors
	 */
	public Vector getResponseCollectors(){
		return responseCollectors;
	}
	
	/**
	 * Any exceptions that occurred
	 * @return Vector containing ReportExceptions
	 */
	public Vector getExceptions(){
		return exceptions;
	}

	/**
	 * Gets the quick preview content of the broadcast with the highlight style added.
	 * null is returned if there is no content.
	 */
	public InputStream getContentStream(BulkEmailServer besIface, BulkEmailBroadcast broadcast,String ct) throws Exception{
		
		//Get two streams
		ByteArrayOutputStream copy = null;
		
		try{
			//Grab the document to modify
			String css = besIface.getServerProperties().getProperty("VisualHighlightCSS","\nbackground-color:yellow\n");
			
			//If this is the case we have a secondary one.
			if(ct.indexOf("wap")!=-1){
				//We have a secondary.  However we only want one if we have a multi channel version
				if(!(broadcast instanceof MultiChannelBroadcast)){
					return null;					
				}
				
			}
			BulkEmailServerRemoteStream stream =  besIface.getQuickPreview(broadcast.getMoniker(),ct);
			
			///Copy into memory so we can use it again
			copy = new ByteArrayOutputStream();
			BulkEmailUtils.copyStream(new BulkEmailServerStreamAdapter(stream),copy);	
			
			//Is it empty?  Like plain text from html
			String txt = BulkEmailUtils.getStreamString(new ByteArrayInputStream(copy.toByteArray()),"UTF-8");
			
			if(txt==null || txt.trim().length()==0){
				return null;
			}
			//If this is plain text, we need to do a wrap in html
			if(ct.indexOf("plain")!=-1){
				
				//Fix up the plain text links
				StringBuilder bf = new StringBuilder(txt);
				AolContentTidyLinkEditor.fixupLinks(bf);
								
				txt = "<html><META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">";
				txt = txt+"<head><style type=\"text/css\">\nspan.highlight\n{\n"+css+" \n}\n</style>\n";
				txt = txt + "<title>"+broadcast.getName()+"</title>";
				txt = txt +  "<body><pre>"+bf.toString().trim()+ "</pre></body></html>";
								
				copy = new ByteArrayOutputStream();
				PrintWriter out = new PrintWriter(new OutputStreamWriter(copy,"UTF-8"));
				out.print(txt);
				out.flush();
				out.close();
			}else{
				//Find the body
				copy = new ByteArrayOutputStream();
				PrintWriter out = new PrintWriter(new OutputStreamWriter(copy,"UTF-8"));				
				txt = txt.replaceAll("<[bB][oO][dD][yY]", "<style type=\"text/css\">\nspan.highlight\n{\n"+css+"\n}\n</style>\n<body");
				out.print(txt);
				out.flush();
				out.close();
			}
			return new ByteArrayInputStream(copy.toByteArray());	
			
		}catch(Exception e){
			throw e;
		}
		
	}
	
	
	
	
	/**
	 * Gets a preview stream to parse through for the report.
	 * 
	 * @param besIface Connection to BESS server
	 * @param broadcast Broadcast we are grabbing preview content for
	 * @return InputStream to the content.  Content is UTF-8 encoded.  null is returned if no broadcast content exists.
	 * @throws Exception Thrown if the content stream could not be located
	 */
	public InputStream getContentStream(BulkEmailServer besIface, String ct, BulkEmailBroadcast broadcast,Vector vars, Vector vals) throws Exception{
		
		//Get two streams
		ByteArrayOutputStream copy = null;
		if(vars==null && vars==null){
			return getContentStream(besIface,broadcast,ct);
		}
		
		try{
			//Grab the document to modify
			String css = besIface.getServerProperties().getProperty("VisualHighlightCSS","\nbackground-color:yellow\n");
			
			//If this is the case we have a secondary one.
			if(ct.indexOf("wap")!=-1){
				//We have a secondary.  However we only want one if we have a multi channel version
				if(!(broadcast instanceof MultiChannelBroadcast)){
					return null;					
				}
			}

			String txt = BroadcastUtil.quickPreview(besIface, broadcast.getMoniker(), vars, vals, false, ct);
			if(txt==null || txt.trim().length()==0){
				return null;
			}
			//If this is plain text, we need to do a wrap in html
			if(ct.indexOf("plain")!=-1){
				
				//Fix up the plain text links
				StringBuilder bf = new StringBuilder(txt);
				AolContentTidyLinkEditor.fixupLinks(bf);
								
				txt = "<html><META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">";
				txt = txt+"<head><style type=\"text/css\">\nspan.highlight\n{\n"+css+" \n}\n</style>\n";
				txt = txt + "<title>"+broadcast.getName()+"</title>";
				txt = txt +  "<body><pre>"+bf.toString().trim()+ "</pre></body></html>";
								
				copy = new ByteArrayOutputStream();
				PrintWriter out = new PrintWriter(new OutputStreamWriter(copy,"UTF-8"));
				out.print(txt);
				out.flush();
				out.close();
			}else{
				//Find the body
				copy = new ByteArrayOutputStream();
				PrintWriter out = new PrintWriter(new OutputStreamWriter(copy,"UTF-8"));				
				txt = txt.replaceAll("<[bB][oO][dD][yY]", "<style type=\"text/css\">\nspan.highlight\n{\n"+css+"\n}\n</style>\n<body");
				out.print(txt);
				out.flush();
				out.close();
			}
			return new ByteArrayInputStream(copy.toByteArray());	
			
		}catch(Exception e){
			throw e;
		}
		
	}
	

	
	/**
	 * Runs a query and returns its result set.  
	 * @param c Connection to DBMS
	 * @param query unparsed query string to DBMS.
	 * @return ResultSet of the query
	 * @throws Exception thrown if the query cannot be processed
	 */
	public static ResultSet getDataRS(Connection c, String table, String query) throws Exception{
		
		//Create our result set
		Statement s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		if(c.getClass().toString().indexOf("mysql")!=-1)s.setFetchSize(Integer.MIN_VALUE);

		//Make the query and get the result set
		return s.executeQuery(query);
	}
	

	private Vector getColumns(String uri,Connection connection,String tableName){
		Vector columns  = null;
		try {
			 //Check the cache
			String key = tableName+"@"+uri;
			columns = (Vector)m_columns_cache.get(key);

			 //If we got a null, then get the columns.
			 //You might have nothing if you made the columns.
			if (columns==null) {
				if((debug&WebAppConstants.TRACE)!=0) System.out.println("Before column fetch.");
				columns = JDBCUtils.getTableColumns(connection,tableName, true);
				if((debug&WebAppConstants.TRACE)!=0) System.out.println("After column fetch.");
				 m_columns_cache.put(key, columns);
			}
			
		} catch (Exception e) {
			ReportException re = new ReportException(e,BroadcastUtil.formatMessage("GetColsFailed.txt",tableName));
			if((debug&WebAppConstants.EXCEPTIONS)!=0)e.printStackTrace();
			exceptions.add(re);
		}
		return columns;
	}
	
	//Returns the position of the column.  -1 if the column does not exist.
	private int getColumnIndex(Vector columns, String columnName){
		
		//Go through
		if(columns!=null){
			for(int j=0;j<columns.size();j++){
				if(columns.get(j).toString().equalsIgnoreCase(columnName)) {
					return j;
				}
			}
		}
		return -1;
	}
	
	/**
	 * @param link the unmodified link gotten directly from the html document
	 * @return String the link value that can be looked up in the link table
	 */
	public String stripLink(String link){
		String escLink = link;
		
		try {
			//
			// You can just strip the id="xyz" and
			// not worry about all the rest.
			//
			
			if (link.indexOf("pubp?id=") != -1) {
				Enumeration en = linkTable.keys();
				while (en.hasMoreElements()) {
					Object o = en.nextElement();
					if (o.toString().indexOf("pub?id") != -1) {
						return o.toString();
					}
				}
			}
			
			if((debug&WebAppConstants.TRACE)!=0)System.out.println("\nStripping link: "+escLink);
			
			int idx = escLink.indexOf("getp?id=");
			if (idx > -1) {
				String id = escLink.substring(idx+8);
				if((debug&WebAppConstants.TRACE)!=0)System.out.println("Stripped to id: "+id);
				
				int perIdx = id.indexOf(".");
				if (perIdx > -1) {
					id = id.substring(0, perIdx);
					if((debug&WebAppConstants.TRACE)!=0)System.out.println("The link id is "+id);
					escLink =  BulkEmailUtils.getLinkFromId(new Long(id), servlet);
				} else {
					if((debug&WebAppConstants.TRACE)!=0)System.out.println("Unable to find period that ends the id value in the indexed link.");
				}
				if((debug&WebAppConstants.TRACE)!=0)System.out.println("The updated link is "+escLink);
			}
			
			// Go up to the string containing redirServlet and skip to after it 
			// and before the other servlets.
			int redirIdx = escLink.indexOf(redirServlet);
			if(redirIdx>-1){
				//We have a redirServlet in our link.  Remove it and the info before it
				
				int equalsIdx = escLink.indexOf("=");
				int amperIdx = escLink.indexOf("&",equalsIdx);
				
				//Remove stuff
				if(equalsIdx>0 && amperIdx>0){					
					escLink = escLink.substring(equalsIdx+1,amperIdx);		

				}
			}
			escLink= URLDecoder.decode(escLink, "UTF-8");
			escLink= URLDecoder.decode(escLink, "UTF-8");
			
			if((debug&WebAppConstants.TRACE)!=0)System.out.println("The stripped link is "+escLink);
		} catch (Exception e) {
		}
		
		return escLink;
	}
	
	/** Convenience function to byte array output stream containing new html text as a string
	 * @return String containing text of html with decorations applied
	 */
	public String getModifiedHtml(){
		String outString = "";
		try{
			outString = new String(baOutStream.toByteArray(),"UTF-8");
		}catch(Exception e){
			e.printStackTrace();
		}
		return outString;
	}
	
	//Sort a vector based on link length
	private Vector sortLinks(Vector v){
		
		sortedLinks = new Vector();
		
		if(v!=null){
			
			for(int i=0;i<v.size();i++){
				//Get the next link									
				int j = 0;
				String link = v.get(i).toString();
									
				//Start at beginning match length to current length
				for(j=0;j<sortedLinks.size();j++){
					String tl = sortedLinks.get(j).toString();
					if(tl.length()<link.length()){
						//Link holds a longer length page link than tl, auto break									
						break;
					}
				}
				//Insert a the slot
				sortedLinks.add(j, link);
			}
		}
		return sortedLinks;
	}
	
	private String mapLink(String link) throws Exception{
		String tl;
		
		//Make a list of tracked links that is sorted based on link url length
		if(broadcast!=null){
			if(sortedLinks==null){
				sortedLinks =  sortLinks(broadcast.getTrackedLinks());
			}
		}
		
		//If the links contin message content
		if(broadcast!=null && sortedLinks!=null ){
			
			//Go through all the tracked links in order of length
			for(int i=0;i<sortedLinks.size();i++){
				tl = sortedLinks.get(i).toString();
				String t2 = URLDecoder.decode(tl, "UTF-8");
				if(link.startsWith(tl)){
					//return the tracked link url
					return tl;					
				}else if (link.startsWith(t2)) {
					return t2;
				}
				
			}
		}
		return link;
	}

    private Vector mapAntiLinks(String link){
    	
    	if((debug&WebAppConstants.TRACE)!=0) System.out.println("Mapping anti-links " + link);
		Vector links = new Vector();
	   	
		//Make a list of tracked links that is sorted based on link url length
		if(broadcast!=null){
			if (sortedLinks == null) {
				sortedLinks =  sortLinks(broadcast.getTrackedLinks());
			}
		}
		if((debug&WebAppConstants.TRACE)!=0) System.out.println("There are " + sortedLinks.size() + " sorted links.");
		
	   	//If the links contin message content
	   	if(broadcast!=null && sortedLinks!=null ){
	   		
	   		//Go through all the tracked links in order of length
	   		if((debug&WebAppConstants.TRACE)!=0) System.out.println("Looking for links like " + link);
	   		for(int i=0;i<sortedLinks.size();i++){
	   			String tl = sortedLinks.get(i).toString();
				if((debug&WebAppConstants.TRACE)!=0) System.out.println("sorted link " + tl);
	   			if (tl.startsWith(link) && !link.equals(tl)) {
					if((debug&WebAppConstants.TRACE)!=0) System.out.println("Got one " + tl);
	   				links.add(tl);
	   			}
	   		}
	   	}
	   	return links;
    }

	
	
	

	private int getVariableIndex(Connection c,String table, String variable) {
		
		try {
			
			if (m_variables == null) {
				m_variables = JDBCUtils.getTableColumns(c, table, true);
			}
			for (int i = 0; i < m_variables.size(); i++) {
				String v = m_variables.get(i).toString();
				if (v.equalsIgnoreCase(variable)) {
					return i+1;
				}
			}
		} catch (Exception e) {
			
		}
		return -1;
	}
	
	//Reads a column that may be missing from the table.  null when the column does not exist.
	private static String getOptionalString(ResultSet rs, int index) throws Exception {
		return index > 0 ? rs.getString(index) : null;
	}
	

    /**
     * Process all data collectors and load up a data structure containing all of the necessary information to respond to
     * client link requests
     */   
    public void analyzeResponseCollectorData(Vector responseCollectors, String moniker, String event) {
    	
    	//Used for result set processing
    	int eventIndex = 0;
    	int linkidIndex = 0;
    	int[] trackedVariableIndexTable = null;
    	
    	//Clear our link table
    	linkTable.clear();
    	
    	// Alternate hex and space versions of the URI
       	Vector linkList = broadcast.getTrackedLinks();
    	try {
        	if (linkList != null) {
           		for (int i = 0;i < linkList.size(); i++) {
           			String link = linkList.get(i).toString();
           			LinkCounterObject lo = new LinkCounterObject();
           			linkTable.put(link,lo);
           			String dlink = URLDecoder.decode(link, "UTF-8");
           			if (!dlink.equals(link)) {
           				linkTable.put(dlink,lo);
           			}
           		}
        	}
    	} catch (Exception e) {
    	    ReportException re = new ReportException(e,"");
			if((debug&WebAppConstants.EXCEPTIONS)!=0)e.printStackTrace();
			exceptions.add(re);
    	}
    	
    	//Process all tables / www providers
    	for(int i=0;i<responseCollectors.size();i++){
    		Connection connection = null;
    		ResponseCollector dc = (ResponseCollector)responseCollectors.get(i);
    		if((debug&WebAppConstants.TRACE)!=0)System.out.println("Processing response collector "+i);
    		if(dc!=null){
	    
    			BulkEmailDataProvider dataProvider = dc.getDataProvider();
	    	
    			//Get the driver connection
    			try{		
    				connection = m_connectionCache.getConnection(dataProvider);
    			}catch(Exception e){
	    			ReportException re = new ReportException(e,BroadcastUtil.formatMessage("NoRespProviderAquired.txt",dataProvider.getURI(),dataProvider.getDriver()));
	    			if((debug&WebAppConstants.EXCEPTIONS)!=0)e.printStackTrace();
	    			exceptions.add(re);
    			}
    	
    			if(connection!=null){
    				Statement stmt = null;
    				ResultSet rs = null;
    				if((debug&WebAppConstants.TRACE)!=0)System.out.println("Got a connection to "+dataProvider.getURI()+" "+dataProvider.getDriver());
    				//Grab response collector table name
    				String tableName = dc.getTable();
	    	
    				//Find the column positions
	    			m_variables = null;
	    			linkIndex = getVariableIndex(connection, tableName,"link");
	    			linkidIndex = getVariableIndex(connection, tableName,"linkid");
	    			eventIndex = getVariableIndex(connection, tableName,"BessEvent");
	    			Vector trackList = broadcast.getTrackedVariables();
	    			if(trackList!=null){
	    				trackedVariableIndexTable = new int[trackList.size()];
	    				for(int j=0;j<trackList.size();j++){
	    					String var = trackList.get(j).toString();
	    					//Create a new array item
	    					trackedVariableIndexTable[j]=getVariableIndex(connection, tableName,var);
	    				}
	    			}
		
		
	    			try{
	    				//Create the statment
		    			stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		    			if(connection.getClass().toString().indexOf("mysql")!=-1)stmt.setFetchSize(Integer.MIN_VALUE);

		    			//Select the rows of this broadcast for the event
		    			String sql = "SELECT * FROM " + tableName+" where (broadcast='"+escapeSqlLiteral(connection,moniker)+"' AND ";
		    			sql +=  formulateEventClause(event)+")";
		    			if((debug&WebAppConstants.TRACE)!=0)System.out.println(sql);
		    			//Run the query
		    			rs = stmt.executeQuery(sql);

		    			//Go through it and fill out our matrix
		    			if(rs!=null){
		    				
		        			while(rs.next()){
		        				String evt = rs.getString(eventIndex);
		        				evt = evt.trim();
		        				if(evt.equalsIgnoreCase("mclick")){
		        					//We have a mobile click row.  Check links
		        					String link = rs.getString(linkIndex);		
		        					if (link != null) {
		        						link = link.trim();
		        					}
		        					
		        					String linkid = getOptionalString(rs, linkidIndex);
		        					if (linkid != null) {
		        						linkid = linkid.trim();
		        					} else {
		        						linkid = "1";
		        					}
		        					if (link == null || link.length() == 0) {
		        						continue;
		        					}
		        					link = mapLink(link);
		        					LinkCounterObject co = (LinkCounterObject)linkTable.get(link);
		        					if(co==null){
		        						co = new LinkCounterObject();
		        					}

		        					co.incrementMobileCount(linkid);
		        					linkTable.put(link, co);
		        					
		        					
		        				}else if(evt.equalsIgnoreCase("rclick")){
		        					//We have a rss click row.  Check links
		        					String link = rs.getString(linkIndex);
		        					if (link != null) {
		        						link = link.trim();
		        					}
		        					String linkid = getOptionalString(rs, linkidIndex);
		        					if (linkid != null) {
		        						linkid = linkid.trim();
		        					} else {
		        						linkid = "1";
		        					}
		        					if (link == null || link.length() == 0) {
		        						continue;
		        					}
		        						
		        					link = mapLink(link);

		        					LinkCounterObject co = (LinkCounterObject)linkTable.get(link);
		        					if(co==null){
		        						co = new LinkCounterObject();
		        					}
		        					co.incrementRSSCount(linkid);
		        					linkTable.put(link, co);
		        				}else if(evt.equalsIgnoreCase("wclick")){
		        					//We have a web click row.  Check links
									String link = rs.getString(linkIndex);
									if (link != null) {
										link = link.trim();
									}
		        					String linkid = getOptionalString(rs, linkidIndex);
		        					if (linkid != null) {
		        						linkid = linkid.trim();
		        					} else {
		        						linkid = "1";
		        					}
		        					if (link == null || link.length() == 0) {
		        						continue;
		        					}
	        						link = mapLink(link);

									LinkCounterObject co = (LinkCounterObject)linkTable.get(link);
									if(co==null){
										co = new LinkCounterObject();
									}
									co.incrementWebCount(linkid);
									linkTable.put(link, co);
		        				}else if(evt.equalsIgnoreCase("pclick") || evt.equalsIgnoreCase("tpclick") || evt.equalsIgnoreCase("apclick")){
		        					//We have a preview row.  Check links
		        					//As a paranoid check we must make sure the link column exists
		        					
		        					if(linkIndex>0){
		        						//Grab the link and 	create it
										String link = rs.getString(linkIndex);
										if (link != null) {
											link = link.trim();
										}
		        						String linkid = getOptionalString(rs, linkidIndex);
		        						if (linkid != null) {
		        							linkid = linkid.trim();
		        						} else {
		        						        linkid = "1";
		        						}
		        						if (link == null || link.length() == 0) {
		        						        continue;
		        						}
		        						link = mapLink(link);
				        					
				        					LinkCounterObject co = (LinkCounterObject)linkTable.get(link);
				        					if(co==null){
				        						co = new LinkCounterObject();
				        					}
				        					co.incrementPreviewCount(linkid);
				        					linkTable.put(link, co);
		        					}

		        				}else if(evt.equalsIgnoreCase("click") || evt.equalsIgnoreCase("tclick") || evt.equalsIgnoreCase("aclick")){
		        					//We have a web click
		        					//As a paranoid check we must make sure the link column exists
		        					if(linkIndex>0){
		        						String link = rs.getString(linkIndex);
		        						if (link != null) {
		        							link = link.trim();
		        						}
		        						String linkid = getOptionalString(rs, linkidIndex);
		        						if (linkid != null) {
		        							linkid = linkid.trim();
		        						} else {
		        							linkid = "1";
		        						}
		        						if (linkid.length() == 0) {
		        							linkid = "1";
		        						}
		        						if (link == null || link.length() == 0) {
	        							        continue;
	        							}
		        						link = mapLink(link);
				        					
				        					LinkCounterObject co = (LinkCounterObject)linkTable.get(link);
				        					if(co==null){
				        						co = new LinkCounterObject();
				        					}
				        					co.incrementViewCount(linkid);
				        					linkTable.put(link, co);
				        					if(evt.equalsIgnoreCase("tclick"))co.incrementTextCount(linkid);
		        					}										
		        				}
		        			}
		    			}
	        	
		    			//Close the result set and statement
		    			if(rs!=null)rs.close();
		    			if(stmt!=null)stmt.close();
		    			connection=null;
	    			}catch(Exception eatit){
	    				eatit.printStackTrace();
	    				exceptions.add(new ReportException(eatit,""));
	    			}finally{
	    				try{
	    					if(rs!=null)rs.close();
	    					if(stmt!=null)stmt.close();
	    				}catch(Exception e){
	    				}
	    			}
    			}

    		}

    	}
    }
    
	/**
	 * Munginate a document with link info and follow variables if necessary.  The html document is grabbed using getContentStream(BulkEmailServer besIface, BulkEmailBroadcast broadcast).  Returns
	 * a server side stream we can use to make HTTP clients.
	 * 
	 * @param s BESS interface
	 * @param event type of click events to search for in response collector  - rall, wall, mall, all
	 * @return BulkEmailServerRemoteStreamImpl representing the modified document.
	 * @throws Exception Thrown if the modified document stream cannot be created or a general error occurred.
	 */    
    public BulkEmailServerRemoteStreamImpl doDynamicLinkMunginateOpt(BulkEmailServer s, String event) throws Exception {
    	return doDynamicLinkMunginateOpt(null,s,event);
    }
    
    /**
	 * Munginate a document with link info and follow variables if necessary.  The html document is grabbed using getContentStream(BulkEmailServer besIface, BulkEmailBroadcast broadcast).  Returns
	 * a server side stream we can use to make HTTP clients.
	 * 
	 * @param s BESS interface
	 * @param event type of click events to search for in response collector  - rall, wall, mall, all
	 * @return BulkEmailServerRemoteStreamImpl representing the modified document; closing it deletes its temporary file.
	 * @throws Exception Thrown if the modified document stream cannot be created or a general error occurred.
	 */    
	@SuppressWarnings("unchecked")
    public BulkEmailServerRemoteStreamImpl doDynamicLinkMunginateOpt(HttpServletRequest request,BulkEmailServer s, String event) throws Exception {
    	Vector links = new Vector();
    	Vector track_list = link_editor.getLinks();
    	Vector oldLinks = new Vector();
    	Vector oldTextLinks = new Vector();
    	try{
    		 
    		if(request!=null){
    			//When you hit the servlet
    			props  =  BroadcastUtil.getProperties(request);
    		}else{
    			//When you are using completely java
    			props  =  BroadcastUtil.getProperties();
    		}
    		
    		String webAppUrl = s.getServerProperties().getProperty("WebAppURL","");
    		String creds = s.getGroupReportURL("?server={0}&user={1}&password={2}&lcl="+locale.toString(),null);
	
	    	if (link_editor == null) return null;
			
	    	analyzeResponseCollectorData(responseCollectors,moniker,event);
	    	for (int i = 0; track_list != null && i < track_list.size(); i++) {
				
	    		HtmlContentTidyLink link = (HtmlContentTidyLink)track_list.get(i);
				
	    		if((debug&WebAppConstants.TRACE)!=0)System.out.println(
	    		        "Link url: "+link.getLink() +"                 "+
	    		        "Link text: "+link.getLinkText());
	    		
	    		oldTextLinks.add(link.getLinkText());
	    		oldLinks.add(link.getLink());
	    		String escLinkText = link.getLinkText();//Link text does not parse // characters well.
	    		String escLink = link.getLink();
	    		escLink = stripLink(escLink);
	    		if((debug&WebAppConstants.TRACE)!=0)System.out.println(
	            "stripped: "+escLink +"                 "+
	            "Link text: "+link.getLinkText());
	            
	            escLink = mapLink(escLink);
                if((debug&WebAppConstants.TRACE)!=0)System.out.println(
                "mapped  : "+escLink +"                 "+
                "Link text: "+link.getLinkText());
	            
	    		link.setLink(escLink);
	            
	    		int count = 0;
		    	String linkFromStoredList = link.getLink().trim();
		    	for (int z = 0; z < links.size(); z++) {
		    		HtmlContentTidyLink pl = (HtmlContentTidyLink)links.get(z);
		    		String linkFromDocument = pl.getLink().trim();
		    		if (linkFromDocument.equals(linkFromStoredList)) count++;
		    	}
		    	count++;
		    	//Note that the link needs to be unity based
	    		link.setLinkId(count);
	    		
	    		links.add(link);
	            
	            //create the link display
	            int numClickThrus = 0;
	            try{
	            	//Get the link
	            	LinkCounterObject co = (LinkCounterObject)linkTable.get(escLink);
	            	if(co!=null){
	            		if(event.equalsIgnoreCase("todo")){
	            			numClickThrus = co.getWebCount(""+count)+co.getRSSCount(""+count)+co.getViewCount(""+count);
	            		}else if(event.equalsIgnoreCase("allp")){	            		
	            			numClickThrus = co.getPreviewCount(""+count);
	            		}else if(event.equalsIgnoreCase("wall")){
	            			numClickThrus = co.getWebCount(""+count);
	            		}else if (event.equalsIgnoreCase("rall")){
		            		numClickThrus = co.getRSSCount(""+count);
	            		}else if (event.equalsIgnoreCase("mall")){
	            			numClickThrus = co.getMobileCount(""+count);
	            		}else if (event.equalsIgnoreCase("tall")){
	            			numClickThrus = co.getTextCount(""+count);
	            		}else{
	            			numClickThrus = co.getViewCount(""+count);
	            		}
	            	}else{
	            		numClickThrus = 0;
	            	}
	            }catch(Exception e){
	            	e.printStackTrace();
	            }
	            
	            //Setup the link to launch a drill down report
	            String clickThruHref = webAppUrl + "linkProgress.jsp"
						+ creds + "&event=" + URLEncoder.encode(event, "UTF-8")
						+ "&moniker=" + URLEncoder.encode(moniker, "UTF-8") + "&link="
						+ URLEncoder.encode(escLink, "UTF-8")
						+ "&linkid=" + link.getLinkId();
	            
	            //Display click thrus
	        	String clickThruString = "";
				if (numClickThrus == 1) {
					clickThruString = props.getProperty("ClickThrough.txt");
				} else {
					clickThruString = props.getProperty("ClickThroughs.txt");
				}
				String spacer = "";
				if (event.equalsIgnoreCase("tall")) spacer = "<br>";
	            escLinkText = ""+escLinkText+spacer+"<span class=\"highlight\"><a href="+clickThruHref+" target=\"_blank\">["+numClickThrus+" "+clickThruString+"]</a></span>"+spacer;
	            link.setLinkText(escLinkText);
			
	        }

	    	//Write out the changes to the document
	    	final File tmp = File.createTempFile("bes_rr_"+Long.toString(System.currentTimeMillis(),36),".html");
	    	FileOutputStream outStream = new FileOutputStream(tmp);
			OutputStreamWriter osw = new OutputStreamWriter(outStream,"UTF-8");
	    	link_editor.write(osw);
	    	osw.close();
	    	outStream.close();
	    	
	    	//make sure there is one of the streams
	    	baOutStream = new ByteArrayOutputStream();
	    	OutputStreamWriter baosw = new OutputStreamWriter(baOutStream,"UTF-8");
	    	link_editor.write(baosw);
	    	baosw.close();
	    	
	    	//Restore the links
	    	for (int i = 0; track_list != null && i < track_list.size(); i++) {
                HtmlContentLink link = (HtmlContentLink)track_list.get(i);
                link.setLinkText((String)oldTextLinks.get(i));
                link.setLink((String)oldLinks.get(i));
             
            }
	    	
	    	return new BulkEmailServerRemoteStreamImpl(new FileInputStream(tmp.getAbsolutePath()){
	    		public void close() throws IOException {
	    			super.close();
	    			tmp.delete();
	    		}
	    	},"UTF-8");
		}catch(Exception e){
			throw e;
		}

    }
    
    //Prints the analyzed view count of every link
    public void dumpAnalyzedResponses(){
    	
    	//Iterate
    	Enumeration keyList = linkTable.keys();
    	while(keyList.hasMoreElements()){
    		String key = keyList.nextElement().toString();
    		LinkCounterObject co = (LinkCounterObject)linkTable.get(key);
    		System.out.println("Key: "+key+" count: "+co.getViewCount("1"));  		
    	}
    }
    
	/**
	 * @param args cmd line args
	 */
	public static void main(String[] args) {
		
		BulkEmailServer besIface = null;
		try {
			ResponseReport rr = new ResponseReport();
			System.out.println("NOTE: Acquiring sdm connection.");
			besIface = BulkEmailClientConnectionFactory.getServerConnection("bes-host.example","admin","PASSWORD",false);
			System.out.println("NOTE: Creating report.");
			rr.createReport(besIface, "Broadcast_f1eiwosa" , "all");
			
			System.out.println("NOTE: Opening in a browser.");
			File f = File.createTempFile("report",".html");
			OutputStreamWriter w = new OutputStreamWriter( new FileOutputStream(f),"UTF-8");
			PrintWriter out = new PrintWriter(w);
			out.write(rr.getModifiedHtml());
			out.close();
			ContentEditorActions.openInBrowser(f);
		
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
