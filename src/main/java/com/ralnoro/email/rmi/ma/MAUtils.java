package com.ralnoro.email.rmi.ma;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MAUtils {
	
	public static void main(String[] args){
		try {
			// The calls repeat ten times so that later passes use the cached session and business
			// contexts.
			for (int j = 0; j < 10; j++) {
				Vector v = MAUtils.getBusinessContexts("http://ma-host.example:7002/ci51/ws", "demo_user", "PASSWORD");
				for (int i = 0; i < v.size(); i++){
				}
				v = MAUtils.getExportDefinitions("http://ma-host.example:7002/ci51/ws", "demo_user", "PASSWORD", null);
			}
			
			MAUtils.reset();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a list of all the Marketing Automation Business Contexts
	 * in a Vector.
	 */
	public static Vector getBusinessContexts(String url, String user, String password) throws Exception{
		// A null or blank url returns an empty Vector without any service call. The four-argument
		// getExportDefinitions has no such check.
		if (url == null || url.trim().length() == 0)
			return (new Vector());

		String massagedUrl = url;
		massagedUrl += "?action=listBusinessContexts";
		String s = null;
		
		if (Boolean.getBoolean("PreventMASessions")){
			if (Boolean.getBoolean("MADebug")){
				System.out.println("NOTE: Web service session caching is off.");
			}
			massagedUrl += ("&user="+URLEncoder.encode(user, "UTF-8"));
			// A password that already contains "{sas001}" is treated as encoded and is sent as it
			// is. Otherwise it is encoded first.
			if (password.indexOf("{sas001}") == -1)
				password = SecurityUtils.encodePassword(password);
			massagedUrl += ("&password="+URLEncoder.encode(password, "UTF-8"));
		}
		else{
			s = getSession(url, user, password);	
			massagedUrl += ("&session="+URLEncoder.encode(s, "UTF-8"));
		}
		

		if (Boolean.getBoolean("MADebug")){
			System.out.println("NOTE: Utility URL is - " + massagedUrl);
		}
		
		return (getBusinessContexts(massagedUrl));
	}
	
	/**
	 * Tests the CI model service, going through the ciproxy when it is configured.
	 */
	public static void testModelService(BulkEmailServer s, String url, String u, String p) throws Exception{
		if (useCIProxy(s)){ //is set in properties, and is set to "true"
			//here we can do a regular get request.
			if (!url.endsWith("/"))
				url += "/";
			
			String massagedUrl = url;
			// The proxy path sends a plain GET with the ticket "test". Success means only that the
			// response parsed as XML.
			massagedUrl += "Status?EXECUTION_TICKET=test";
			
			URL pUrl = new URL(massagedUrl);
			BulkEmailUtils.parseXML(pUrl);
		}
		else{
			getCITicketStatus(s, url, "test", u, p, false);
		}
	}
	
	/**
	 * Gets the ticket status from CI. If CIModelUseProxy is set, then the proxy 
	 * servlet call is made.
	 */
	public static String getCITicketStatus(BulkEmailServer s, String url, String ticket, String u, String p, boolean dispose) throws Exception{
		InputStream rawStream = null;
		if (!useCIProxy(s)){
			rawStream = getCITicketStatusRaw(url, ticket, u, p, dispose);
		}
		else{ //needs to go through the ciproxy servelet
			String ebTool = getWebAppURL(s);
			ebTool += "ebtool";
			// The {0}, {1} and {2} placeholders are left unfilled here and passed through
			// getGroupReportURL. The ticket and dispose values are appended as they are.
			String parms = "action=ciproxy&server={0}&user={1}&password={2}&ticket="+ticket+
				"&dispose="+dispose+"&foo=bar";
			parms = s.getGroupReportURL(parms, null);
			if (Boolean.getBoolean("MADebug")){
				System.out.println("NOTE: EBTOOL post - " + ebTool + "?" + parms);
			}						
			rawStream = BulkEmailUtils.postThis(ebTool, parms);
		}
		try{
		return (parseTicketStatus(BulkEmailUtils.parseXML(rawStream)));
		}
		catch (Exception e){
			if (Boolean.getBoolean("MADebug")){
				e.printStackTrace();
			}
			// Parse failures are returned as a string starting with "fatal.error: " instead of
			// being thrown. Callers must check that prefix. Errors while obtaining the stream
			// still propagate.
			return ("fatal.error: " + e.getMessage());
		}
	}
	
	/**
	 * Gets the ticketStatus from the exec service in CI via Marketing Automation Web Services API.
	 *	@param 	url - the Marketing Automation Web Services API URL. For example, 
	 *			http://myhost.example/ci50/
	 *	@param 	ticket - the ticket to check
	 *	@param 	u - the user with permissions needed to run the agent services.
	 *	@param 	p - the password of the user.
	 * 	@return the ticket status as an InputStream
	 */
	public static InputStream getCITicketStatusRaw(String url, String ticket, String u, String p, boolean dispose) throws Exception{
		if (!url.endsWith("/"))
			url += "/";
		String massagedUrl = url;
		massagedUrl += "Status?EXECUTION_TICKET="+ticket+"&"+"U"+"="+URLEncoder.encode(u, "UTF-8")+
			"&"+"P"+"="+URLEncoder.encode(p, "UTF-8")+"&DISPOSE="+dispose;
	
		if (Boolean.getBoolean("MADebug")){
			System.out.println(massagedUrl);
		}
		
		URL pUrl = new URL(massagedUrl);	
		
		if (Boolean.getBoolean("MADebug")){
			System.out.println("NOTE: Utility URL is - " + massagedUrl);
		}
		
		// The caller owns the returned stream and must close it.
		return (pUrl.openStream());
	}
	
	/**
	 * Updates CI Contact History. If CIModelUseProxy is set, then the proxy servlet is used
	 * to update CI Contact History.
	 */
	public static String updateCIContactHistory(BulkEmailServer server, String url, String xml, String map, String u, String p) throws Exception{
		InputStream rawStream = null;
		if (!useCIProxy(server)){
			rawStream = updateCIContactHistoryRaw(url, xml, map, u, p);						
		}
		else{ //needs to go through the ciproxy servelet
			String ebTool = getWebAppURL(server);
			ebTool += "ebtool";
			String parms = "action=ciproxy&contact=1&server={0}&user={1}&password={2}&data=";
			parms += URLEncoder.encode(xml, "UTF-8");
			parms += "&map=";
			parms += URLEncoder.encode(map, "UTF-8");
			parms = server.getGroupReportURL(parms, null);
						
			if (Boolean.getBoolean("MADebug")){
				System.out.println("NOTE: EBTOOL Post - " + ebTool+"?"+parms);
			}
			
			rawStream = BulkEmailUtils.postThis(ebTool, parms);
		}
		String ticket = null;
		
		Document doc = BulkEmailUtils.parseXML(rawStream);
		ticket = parseTicket(doc);
						
		return (ticket);
	}

	
	/**
	 * Posts a bulk contact history update directly to CI.
	 */
	public static InputStream updateCIContactHistoryRaw(String url, String xml, String map, String u, String p) throws Exception{
		if (!url.endsWith("/"))
			url += "/";
		
		String massagedUrl = url;
		massagedUrl +="CHBulkUpdate";
			
		StringBuffer content = new StringBuffer();
		content.append("BULK_UPD_DATA_LOCATION");
		content.append("=");
		content.append(URLEncoder.encode(xml, "UTF-8"));
		content.append("&");
		content.append("BULK_UPD_XMLMAP_LOCATION");
		content.append("=");
		content.append(URLEncoder.encode(map, "UTF-8"));
		content.append("&");
		content.append("U");
		content.append("=");
		content.append(URLEncoder.encode(u, "UTF-8"));
		content.append("&");
		content.append("P");
		content.append("=");
		content.append(URLEncoder.encode(p, "UTF-8"));
		content.append("&FOO=BAR");
		
		// When MADump is set, the whole form body is printed, including the U and P values.
		if (Boolean.getBoolean("MADump")){
			System.out.println("TAKING A POST DUMP: " + content);
		}
		
		if (Boolean.getBoolean("MADebug")){
			System.out.println("NOTE: Utility URL is - " + massagedUrl);
		}
		
		return (BulkEmailUtils.postThis(massagedUrl, content.toString()));	
	}

	
	/**
	 * Updates CI Response history. If CIModelUseProxy is set, then the proxy servlet is used
	 * to update CI response history. BulkEmailServer can be null in which case the method
	 * uses System properties.
	 */
	public static String updateCIResponseHistory(BulkEmailServer server, String url, String xml, String map, String u, String p) throws Exception{
		InputStream rawStream = null;
		if (!useCIProxy(server)){
			rawStream = updateCIResponseHistoryRaw(url, xml, map, u, p);
		}
		else{ //needs to go through the ciproxy servelet
			String ebTool = getWebAppURL(server);
			ebTool += "ebtool";
			String parms = "action=ciproxy&response=1&server={0}&user={1}&password={2}&data=";
			parms += URLEncoder.encode(xml, "UTF-8");
			parms += "&map=";
			parms += URLEncoder.encode(map, "UTF-8");
			parms = server.getGroupReportURL(parms, null);
						
			if (Boolean.getBoolean("MADebug")){
				System.out.println("NOTE: EBTOOL Post - " + ebTool+"?"+parms);
			}
			
			rawStream = BulkEmailUtils.postThis(ebTool, parms);
		}
		String ticket = null;
		
		Document doc = BulkEmailUtils.parseXML(rawStream);
		ticket = parseTicket(doc);
						
		return (ticket);
	}
	
	
	/**
	 * Posts a bulk response history insert directly to CI.
	 */
	public static InputStream updateCIResponseHistoryRaw(String url, String xml, String map, String u, String p) throws Exception{
		if (!url.endsWith("/"))
			url += "/";
		String massagedUrl = url;
		massagedUrl += "RHBulkInsert";
		
		StringBuffer content = new StringBuffer();
		content.append("BULK_UPD_DATA_LOCATION");
		content.append("=");
		content.append(URLEncoder.encode(xml, "UTF-8"));
		content.append("&");
		content.append("BULK_UPD_XMLMAP_LOCATION");
		content.append("=");
		content.append(URLEncoder.encode(map, "UTF-8"));
		content.append("&");
		content.append("U");
		content.append("=");
		content.append(URLEncoder.encode(u, "UTF-8"));
		content.append("&");
		content.append("P");
		content.append("=");
		content.append(URLEncoder.encode(p, "UTF-8"));
		content.append("&FOO=BAR");
		
		if (Boolean.getBoolean("MADump")){
			System.out.println("TAKING A POST DUMP: " + content);
		}
		
		if (Boolean.getBoolean("MADebug")){
			System.out.println("NOTE: Utility URL is - " + massagedUrl);
		}
		
		return (BulkEmailUtils.postThis(massagedUrl, content.toString()));	
	}
	
	/**
	 * Tests connection with a URL, user and password, and returns whether or not the
	 * properties are correct by pinging the utility servlet with the properties.
	 * 
	 * @param url - the utility URL. For example, http://myhost.example/ci50
	 * @param user - the user with permissions needed to view data exports.
	 * @param password - the password of the user.
	 */
	public static boolean testMAConnection(String url, String user, String password) throws Exception{
		String massagedUrl = url;
		massagedUrl += "?action=test";
		massagedUrl += ("&user="+URLEncoder.encode(user, "UTF-8"));
		if (password.indexOf("{sas001}") == -1)
			password = SecurityUtils.encodePassword(password);
		massagedUrl += ("&password="+URLEncoder.encode(password, "UTF-8"));
		if (Boolean.getBoolean("MADebug")){
			System.out.println("NOTE: Utility URL is - " + massagedUrl);
		}
		
		return (isMaThere(massagedUrl));
	}
	
	/**
	 * Session based connection test. The session is always taken as valid.
	 * 
	 * @param url - the utility URL. For example, http://myhost.example/ci50
	 * @param session - the session id of the user.
	 */
	
	public static boolean testMAConnection(String url, String session) throws Exception{
		return (true);
	}
	
	
	/**
	 * Pings the Marketing Automation Utility Servlet and relays the status of the connection (test).
	 * @param url - the URL of the utility servlet.
	 */
	private static boolean isMaThere(String url)throws Exception{
		boolean status = false;
		URL httpPost = new URL(url);
		Document doc = BulkEmailUtils.parseXML(httpPost);
		status = parseMaTestResults(doc);
		return (status);
	}
	/**
	 * Parses the result of the utility service ping, looking for success or failure.
	 */
	private static boolean parseMaTestResults(Document doc) throws Exception{
		Node n;
		NodeList pNodeList = doc.getChildNodes();
		for (int i = 0; i < pNodeList.getLength(); i++){
			n = pNodeList.item(i);
			switch (n.getNodeType()) {
			case Node.ELEMENT_NODE:
				// Only the document's top-level element is checked. Any root other than
				// ConnectionSuccessful or error yields false.
				if (n.getNodeName().equalsIgnoreCase("ConnectionSuccessful")){
					return true;
				}
				else if (n.getNodeName().equalsIgnoreCase("error")){
					String err = n.getChildNodes().item(0).getNodeValue();
					if(Boolean.getBoolean("MADebug")){
						System.out.println(err);
					}
					// The message is cut just before the first " at ". "Login failed at com.x"
					// becomes "Login failed", which drops the space as well.
					int pos = err.indexOf(" at ");
					if (pos!= -1)
						err = err.substring(0,pos);
					throw new Exception(err);
				}
				break;
			}
		}
		return false;
	}
	
	/**
	 * Returns a list of all the Marketing Automation Export Definitions
	 * in a Vector.
	 * @param url - the Marketing Automation Web Services API URL. For example, 
	 * 				http://myhost.example/ci50/
	 * @param user - the user with permissions needed to view data exports.
	 * @param password - the password of the user.
	 * @param context - the business context to get information about.
	 */
	public static Vector getExportDefinitions(String url, String user, String password, String context) throws Exception{
		String massagedUrl = url;
		massagedUrl += "?action=listExportDefinitions";
		String s = null;
		
		if (Boolean.getBoolean("PreventMASessions")){
			if (Boolean.getBoolean("MADebug")){
				System.out.println("NOTE: Web service session caching is off.");
			}
			massagedUrl += ("&user="+URLEncoder.encode(user, "UTF-8"));
			if (password.indexOf("{sas001}") == -1)
				password = SecurityUtils.encodePassword(password);
			massagedUrl += ("&password="+URLEncoder.encode(password, "UTF-8"));
		}
		else{
			s = getSession(url, user, password);	
			massagedUrl += ("&session="+URLEncoder.encode(s, "UTF-8"));
		}
		
		// The output parameter is always "sdm".
		massagedUrl += ("&output="+"sdm");
		
		if (context != null){
			String de = URLEncoder.encode(context, "UTF-8");
			// The context is encoded twice. "A B" becomes "A+B" and is sent as "A%2BB", so the
			// server sees it still encoded once after its own decoding.
			massagedUrl += ("&context="+URLEncoder.encode(de, "UTF-8"));
		}
		if (Boolean.getBoolean("MADebug")){
			System.out.println("NOTE: Utility URL is - " + massagedUrl);
		}
		
		return (getExportDefinitions(massagedUrl));
	}
	
	/*
	 * Keep this around so we don't need to make a service call for every map lookup.
	 */
	private static Vector m_bc_list = null; //cached List of business contexts.
	/**
	 * This is in milliseconds since the epoch. A value of 0 marks the list as expired.
	 */
	private static long m_bc_ctime = 0; //creation time of cached info above
	
	/**
	 * Returns a list of all the Marketing Automation Business Contexts
	 * in a Vector.
	 * @param url - the Marketing Automation Business Context URL. This URL
	 * 				needs to have a ?action=listBusinessContexts request on it.
	 */
	public static synchronized Vector getBusinessContexts(String url) throws Exception{
		try{
			long stime = System.currentTimeMillis();
			
			String lv = System.getProperty("MABusinessContextTTL", "3600");
			long m = Long.parseLong(lv) * 1000;
			// m_bc_ctime starts at 0 and is zeroed by reset(), so the next call after either
			// always rebuilds the list. With the default "3600" the list is kept for 3,600,000 ms.
			long diff = System.currentTimeMillis() - m_bc_ctime;

			if (lv == null || diff > m){				
				if (Boolean.getBoolean("MADebug")){
					System.out.println("NOTE: Building BusinessContext cache.");
				}
				// The cache is cleared before the fetch. A failed fetch then leaves nothing stale
				// behind, and the catch below resets everything.
				m_bc_list = null;	
				m_bc_ctime = 0;		
				Vector bcList = null;
				URL httpPost = new URL(url);
				Document doc = BulkEmailUtils.parseXML(httpPost);
				bcList = parseBusinessContexts(doc);
				m_bc_list = bcList;
				m_bc_ctime = System.currentTimeMillis();
				
				long etime = System.currentTimeMillis();
				
				long difftime = (etime - stime);
				if (Boolean.getBoolean("MADebug")){
					System.out.println("NOTE: " + m_bc_list.size()+ " contexts returned in " + difftime +" milliseconds.");
				}
				return bcList;
			}
			
			long etime = System.currentTimeMillis();
			
			long difftime = (etime - stime);
			if (Boolean.getBoolean("MADebug")){
				System.out.println("NOTE: " + m_bc_list.size()+ " contexts returned in " + difftime +" milliseconds.");
			}
			return m_bc_list;
		}
		catch(Exception e){
			// Any failure, including a bad MABusinessContextTTL value, clears every cache and
			// releases the cached session before rethrowing.
			reset();
			throw e;
		}
	}
	
	/**
	 * Returns a list of all the Marketing Automation Export Definitions
	 * in a Vector.
	 * @param url - the Marketing Automation Export Definitions URL. This URL
	 * 				needs to have a ?action=listExportDefinitions request on it.
	 */
	public static Vector getExportDefinitions(String url) throws Exception{
		try{
		long stime = System.currentTimeMillis();
		
		Vector edList = null;
		URL httpPost = new URL(url);
		Document doc = BulkEmailUtils.parseXML(httpPost);
		edList = parseExports(doc);
		long etime = System.currentTimeMillis();
		
		long difftime = (etime - stime);
		if (Boolean.getBoolean("MADebug")){
			System.out.println("NOTE: " + edList.size()+ " exports returned in " + difftime +" milliseconds.");
		}
		return edList;
		}
		catch(Exception e){
			reset();
			throw e;
		}
	}
	

	/**
	 * Parses a returned XML doc, and returns a vector of the business contexts.
	 * (MABusinessContext) objects.
	 */
	private static Vector parseBusinessContexts(Document doc) throws Exception{	
		Vector bcList = new Vector();
		Node n;
		NodeList myNodeList = null;
		NodeList pNodeList = doc.getChildNodes();
		for (int i = 0; i < pNodeList.getLength(); i++){
			n = pNodeList.item(i);
			switch (n.getNodeType()) {
			case Node.ELEMENT_NODE:
				if (n.getNodeName().equalsIgnoreCase("MABusinessContexts")){
					myNodeList = n.getChildNodes();
				}
				else if (n.getNodeName().equalsIgnoreCase("error")){
					String err = n.getChildNodes().item(0).getNodeValue();
					if(Boolean.getBoolean("MADebug")){
						System.out.println(err);
					}
					
					int pos = err.indexOf("at");
					if (pos!= -1)
						err = err.substring(0,pos-1);
					throw new Exception(err);
				}
				break;
			}
		}
		if (myNodeList == null)
			throw new Exception("The MABusinessContexts element in the XML payload is missing.");
		
		for (int i = 0; i < myNodeList.getLength(); i++){
			n = myNodeList.item(i);
			switch (n.getNodeType()) {
			case Node.ELEMENT_NODE:
				if (n.getNodeName().equalsIgnoreCase("BusinessContext")){
					MABusinessContext c = parseBusinessContext(n);
					bcList.add(c);
				}
				break;
			}
		}
		return bcList;
	
	}
	
	/**
	 * Parses a returned XML doc, and returns a vector of the exports.
	 * (MAExport) objects.
	 */
	private static Vector parseExports(Document doc) throws Exception{	
		Vector edList = new Vector();
		Node n;
		NodeList myNodeList = null;
		NodeList pNodeList = doc.getChildNodes();
		for (int i = 0; i < pNodeList.getLength(); i++){
			n = pNodeList.item(i);
			switch (n.getNodeType()) {
			case Node.ELEMENT_NODE:
				if (n.getNodeName().equalsIgnoreCase("MAExports")){
					myNodeList = n.getChildNodes();
				}
				else if (n.getNodeName().equalsIgnoreCase("error")){
					String err = n.getChildNodes().item(0).getNodeValue();
					if(Boolean.getBoolean("MADebug")){
						System.out.println(err);
					}
					
					int pos = err.indexOf("at");
					if (pos!= -1)
						err = err.substring(0,pos-1);
					throw new Exception(err);
				}
				break;
			}
		}
		// A missing MAExports root throws. An MAExports root with no ExportDefinition children
		// gives an empty Vector.
		if (myNodeList == null)
			throw new Exception("The MAExports element in the XML payload is missing.");
		
		for (int i = 0; i < myNodeList.getLength(); i++){
			n = myNodeList.item(i);
			switch (n.getNodeType()) {
			case Node.ELEMENT_NODE:
				if (n.getNodeName().equalsIgnoreCase("ExportDefinition")){
					MAExport e = parseExport(n);
					edList.add(e);
				}
				break;
			}
		}
		return edList;
	}
	
	/**
	 * Parses the mawebserviceurl from the returned hub object (set
	 * via getModelURL) and returns it.
	 */
	private static String parseCommonURL(Document doc) throws Exception{	
		String v = null;
		Node n;
		NodeList myNodeList = null;
		NodeList pNodeList = doc.getChildNodes();
		for (int i = 0; i < pNodeList.getLength(); i++){
			n = pNodeList.item(i);
			switch (n.getNodeType()) {
			case Node.ELEMENT_NODE:
				if (n.getNodeName().equalsIgnoreCase("ci_common")){
					myNodeList = n.getChildNodes();
				}
				else if (n.getNodeName().equalsIgnoreCase("error")){
					String err = n.getChildNodes().item(0).getNodeValue();
					if(Boolean.getBoolean("MADebug")){
						System.out.println(err);
					}
					
					int pos = err.indexOf("at");
					if (pos!= -1)
						err = err.substring(0,pos-1);
					throw new Exception(err);
				}
				break;
			}
		}
		// A missing ci_common root throws. A missing mawebserviceurl child returns null, and an
		// empty one throws below.
		if (myNodeList == null)
			throw new Exception("The ci_common element in the XML payload is missing.");
		
		for (int i = 0; i < myNodeList.getLength(); i++){
			n = myNodeList.item(i);
			switch (n.getNodeType()) {
			case Node.ELEMENT_NODE:
				if (n.getNodeName().equalsIgnoreCase("mawebserviceurl")){
					try{
						v = n.getChildNodes().item(0).getNodeValue();
					}
					catch(NullPointerException npe){
						throw new Exception("The mawebserviceurl element in the XML payload is undefined.");
					}
					v = v.trim();
				}
				break;
			}
		}
		return v;
	}
	
	
	/**
	 * Associates a MABusinessContext with a node on the DOM tree. The node should 
	 * be a BusinessContext Element.
	 */
	private static MABusinessContext parseBusinessContext(Node n){
		MABusinessContext ctxt = new MABusinessContext();
		String v = "";
		
		NodeList myNodeList = n.getChildNodes();
		for (int i = 0; i < myNodeList.getLength(); i++){
			Node cn = myNodeList.item(i);
			switch (cn.getNodeType()) {
			case Node.ELEMENT_NODE:
				// Elements with no child node, such as <Name/>, are skipped, so that field stays
				// at the MABusinessContext default.
				if (cn.getChildNodes().item(0)==null)
					break;
				if (cn.getNodeName().equalsIgnoreCase("Name")){
					try{
						v = cn.getChildNodes().item(0).getNodeValue();
						v = v.trim();
						ctxt.setName(v);
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				else if (cn.getNodeName().equalsIgnoreCase("Description")){
					try{
						v = cn.getChildNodes().item(0).getNodeValue();
						v = v.trim();
						ctxt.setDescription(v);
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				else if (cn.getNodeName().equalsIgnoreCase("InformationMap")){
					try{
						v = cn.getChildNodes().item(0).getNodeValue();
						v = v.trim();
						ctxt.setMap(v);
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				
				break;
			}
		}

		return ctxt;
	}
	
	
	
	/**
	 * Associates an MAExport to a node on the DOM tree. The 
	 * node should be an Export Element.
	 */
	private static MAExport parseExport(Node n){
		MAExport expDef = new MAExport();
		String v = "";
		NodeList myNodeList = n.getChildNodes();
		for (int i = 0; i < myNodeList.getLength(); i++){
			Node cn = myNodeList.item(i);
			switch (cn.getNodeType()) {
			case Node.ELEMENT_NODE:
				if (cn.getChildNodes().item(0)==null)
					break;
				if (cn.getNodeName().equalsIgnoreCase("Name")){
					try{
						v = cn.getChildNodes().item(0).getNodeValue();
						v = v.trim();
						expDef.setName(v);
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				else if (cn.getNodeName().equalsIgnoreCase("Description")){
					try{
						v = cn.getChildNodes().item(0).getNodeValue();
						v = v.trim();
						expDef.setDescription(v);
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				else if (cn.getNodeName().equalsIgnoreCase("InformationMap")){
					try{
						v = cn.getChildNodes().item(0).getNodeValue();
						v = v.trim();
						expDef.setMap(v);
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				else if (cn.getNodeName().equalsIgnoreCase("Owner")){
					try{
						v = cn.getChildNodes().item(0).getNodeValue();
						v = v.trim();
						expDef.setOwner(v);
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				else if (cn.getNodeName().equalsIgnoreCase("Id")){
					try{
						v = cn.getChildNodes().item(0).getNodeValue();
						v = v.trim();
						expDef.setId(v);
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				else if (cn.getNodeName().equalsIgnoreCase("LineItems")){
					Vector items = parseLineItems(cn);
					expDef.setLineItems(items);
				}
				
				break;
			}
		}
		return expDef;
	}
	
	/**
	 * Associates a vector of an MAExport's LineItem elements with an MAExport Element. The 
	 * node should be an Export Element.
	 */
	private static Vector parseLineItems(Node n){
		Vector items = new Vector();
		NodeList myNodeList = n.getChildNodes();
		for (int i = 0; i < myNodeList.getLength(); i++){
			Node cn = myNodeList.item(i);
			switch (cn.getNodeType()) {
			case Node.ELEMENT_NODE:
				// An Item element with no child node is not added at all.
				if (cn.getChildNodes().item(0)==null)
					break;
				if (cn.getNodeName().equalsIgnoreCase("Item")){
					MALineItem item = parseLineItem(cn);
					items.add(item);
				}
				
				break;
			}
		}
		return items;
	}
	
	/**
	 * Associates an MALineItem with an Item element.
	 */
	private static MALineItem parseLineItem(Node n){
		MALineItem item = new MALineItem();
		String v = "";
		NodeList myNodeList = n.getChildNodes();
		for (int i = 0; i < myNodeList.getLength(); i++){
			Node cn = myNodeList.item(i);
			switch (cn.getNodeType()) {
			case Node.ELEMENT_NODE:
				if (cn.getChildNodes().item(0)==null)
					break;
				// Field maps to the description, and OutputName maps to the name.
				if (cn.getNodeName().equalsIgnoreCase("Field")){
					try{
						v = cn.getChildNodes().item(0).getNodeValue();
						v = v.trim();
						item.setDescription(v);						
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				else if (cn.getNodeName().equalsIgnoreCase("OutputName")){
					try{
						v = cn.getChildNodes().item(0).getNodeValue();
						v = v.trim();
						item.setName(v);						
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				else if (cn.getNodeName().equalsIgnoreCase("FieldPosition")){
					try{
						v = cn.getChildNodes().item(0).getNodeValue();
						v = v.trim();
						// A non-integer FieldPosition is printed and ignored, so the item keeps
						// its default position.
						item.setPosition(Integer.parseInt(v));						
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				else if (cn.getNodeName().equalsIgnoreCase("Format")){
					try{
						v = cn.getChildNodes().item(0).getNodeValue();
						v = v.trim();
						item.setFormat(v);						
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}	
				break;
			}
		}
		return item;
	}
	
	/**
	 *  Parses the execution ticket from the returned document, throwing on an ERROR element.
	 */
	private static String parseTicket(Document doc) throws Exception{
		NodeList pNodeList = doc.getChildNodes();
		for (int i = 0; i < pNodeList.getLength(); i++){
			Node n = pNodeList.item(i);
			switch (n.getNodeType()) {
			case Node.ELEMENT_NODE:
				NodeList ppNodeList = n.getChildNodes();
				// Only children of the root element are searched, in document order. The first
				// EXECUTION_TICKET or ERROR found decides the result, and the ticket is returned
				// untrimmed.
				for (int j = 0; j < ppNodeList.getLength(); j++){
					Node nn = ppNodeList.item(j);
					switch (nn.getNodeType()) {
					case Node.ELEMENT_NODE:
						if (nn.getNodeName().equalsIgnoreCase("EXECUTION_TICKET")){
							String v = nn.getChildNodes().item(0).getNodeValue();
							return v;
						}
						else if (nn.getNodeName().equalsIgnoreCase("ERROR")){
							String v = nn.getChildNodes().item(0).getNodeValue();
							throw new Exception(v);
						}
						break;
					}
				}
				break;
			}
		}
		// This is reached when no root element holds an EXECUTION_TICKET or ERROR child.
		throw new Exception("No ticket was returned.");		
	}
	
	/**
	 * Returns the ticketStatus value.
	 */
	private static String parseTicketStatus(Document doc) throws Exception{
		NodeList pNodeList = doc.getChildNodes();
		// "status.bogus" is returned when no child of the root element is EXECUTION_STATUS_KEY. If
		// there are several, the last one wins.
		String status = "status.bogus";
		for (int i = 0; i < pNodeList.getLength(); i++){
			Node n = pNodeList.item(i);
			switch (n.getNodeType()) {
			case Node.ELEMENT_NODE:
				NodeList ppNodeList = n.getChildNodes();
				for (int j = 0; j < ppNodeList.getLength(); j++){
					Node nn = ppNodeList.item(j);
					switch (nn.getNodeType()) {
					case Node.ELEMENT_NODE:
						if (nn.getNodeName().equalsIgnoreCase("EXECUTION_STATUS_KEY")){
							String v = nn.getChildNodes().item(0).getNodeValue();
							v = v.trim();
							status = v;
						}
						break;
					}
				}
				break;
			}
		}
		return status;
	}
	
	/**
	 * Returns the session value.
	 */
	private static String parseSession(Document doc) throws Exception{
		NodeList pNodeList = doc.getChildNodes();
		String session = null;
		for (int i = 0; i < pNodeList.getLength(); i++){
			Node n = pNodeList.item(i);
			switch (n.getNodeType()) {
			case Node.ELEMENT_NODE:
				// The value is null unless the root element is sessionid.
				if (n.getNodeName().equalsIgnoreCase("sessionid")){
					String v = n.getChildNodes().item(0).getNodeValue();
					v = v.trim();
					session = v;
				}
				break;
			}
		}

		return session;
	}
	
	/**
	 * Returns true if Server properties contain a "CIModelUseProxy" key with a value
	 * "true", and a "WebAppURL" key.
	 */
	private static boolean useCIProxy(BulkEmailServer s) throws Exception{
		Properties p = System.getProperties();
		// When a server is given, its properties replace the System properties entirely. The
		// System properties are not used as a fallback.
		if (s != null)
			p = s.getServerProperties();
		
		// The proxy is used only when WebAppURL is present and CIModelUseProxy equals "true" in
		// any case.
		if (p.getProperty("WebAppURL", null) == null){
			return (false);
			
		}
		
		String ciProxy = p.getProperty("CIModelUseProxy", "false");
		if (ciProxy.equalsIgnoreCase("true"))
			return (true);
		else
			return (false);
	}
	
	/**
	 * Gets the "WebAppURL" key from the server properties, or from the System
	 * properties when no server is given.
	 */
	private static String getWebAppURL(BulkEmailServer s) throws Exception{
		// As in useCIProxy, a non-null server's properties win even when they lack WebAppURL and
		// the System property has it.
		String webAppURL = System.getProperty("WebAppURL", null);
		if (s!= null)
			webAppURL = s.getServerProperties().getProperty("WebAppURL", null);
		if (webAppURL == null){
			
			throw new Exception("WebAppURL is not set, ciproxy call failed.");
		}
		
		return webAppURL;
	}
	
	/**
	 * Takes in a SAS Marketing Automation Utilities URL, such as 
	 * http://myserver.example:7000/ci50/, and credentials, queries
	 * the ci_common hub and returns its mawebserviceurl.
	 */
	public static String getModelURL(String url, String user, String password) throws Exception{		
		String massagedUrl = url;
		massagedUrl += "?action=ci_common";
		massagedUrl += ("&user="+URLEncoder.encode(user, "UTF-8"));
		if (password.indexOf("{sas001}") == -1)
			password = SecurityUtils.encodePassword(password);
		massagedUrl += ("&password="+URLEncoder.encode(password, "UTF-8"));
		URL httpPost = new URL(massagedUrl);
		Document doc = BulkEmailUtils.parseXML(httpPost);
		if (Boolean.getBoolean("MADebug")){
			System.out.println("NOTE: Utility URL is - " + massagedUrl);
		}
		String v = parseCommonURL(doc);
		
		return v;
	}
	
	/**
	 * Same as above method, but relies on Server/System props instead
	 * of direct properties. The result is cached until reset.
	 */
	private static String m_commonURL = null;
	public static String getModelURL(BulkEmailServer s) throws Exception{
		String webAppURL = null; 
		
		// Once set, the cached URL is returned for any server argument until reset() clears it.
		if (m_commonURL != null)
			return m_commonURL;
		
		if (s != null){
			webAppURL = s.getServerProperty("MAWebAppURL", null);
			if (webAppURL == null)
				throw new Exception("MAWebAppURL not set.");			
		
			// A missing user or password becomes "", and this still makes the service call.
			String user = s.getServerProperty("MAUserid", "");
			String password = s.getServerProperty("MAPassword", "");	
			m_commonURL = getModelURL(webAppURL, user, password);
		}
		else{
			webAppURL = System.getProperty("MAWebAppURL", null);
			if (webAppURL == null)
				throw new Exception("MAWebAppURL not set.");
			
			String user = System.getProperty("MAUserid", "");
			String password = System.getProperty("MAPassword", "");
			m_commonURL = getModelURL(webAppURL, user, password);
		}
		return m_commonURL;	
	}
	
	private static String m_session = null;
	private static String m_session_url = null;
	private static long m_session_ctime = 0;
	
	/**
	 * Gets a web service session and caches it for MASessionTTL seconds so we
	 * don't need to make a service call for every map lookup.
	 */
	public static synchronized String getSession(String url, String u, String p) throws Exception{
		long stime = System.currentTimeMillis();
		String lv = System.getProperty("MASessionTTL", "3600");
		long m = Long.parseLong(lv) * 1000;
		long diff = System.currentTimeMillis() - m_session_ctime;
		
		if (m_session != null){
			//see if this thing is still valid. if not, grab another session.
			try{
				// The two-argument test always returns true and never throws, so a cached session
				// is replaced only when it is older than the TTL or is absent.
				boolean test = testMAConnection(url, m_session);
				if (Boolean.getBoolean("MADebug")){
					System.out.println("NOTE: Result of session test - " + test);
				}
			}
			catch(Exception e){
				m_session = null;
				e.printStackTrace();
			}
		}

		// The TTL is in seconds. The default "3600" becomes 3,600,000 ms. Because m_session_ctime
		// starts at 0, the first call always fetches a session.
		if (lv == null || diff > m || m_session == null){
		
			if (Boolean.getBoolean("MADebug")){
				System.out.println("NOTE: Getting cached session.");
			}
			
			// Any previous session is released at the url that issued it, before the fields are
			// cleared. If that release throws, no new session is requested.
			releaseSession(m_session_url, m_session);
			m_session = null;
			m_session_ctime = 0;
			m_session_url = null;
			String massagedUrl = url;
			massagedUrl += "?action=getSession";
			massagedUrl += ("&user="+URLEncoder.encode(u, "UTF-8"));
			if (p.indexOf("{sas001}") == -1)
				p = SecurityUtils.encodePassword(p);
			massagedUrl += ("&password="+URLEncoder.encode(p, "UTF-8"));
			
			if (Boolean.getBoolean("MADebug")){
				System.out.println("NOTE: Utility URL is - " + massagedUrl);
			}
			
			URL httpPost = new URL(massagedUrl);
			Document doc = BulkEmailUtils.parseXML(httpPost);
			m_session = parseSession(doc);
			// The issuing url is recorded so that reset() releases the session at the same place
			// that granted it.
			m_session_url = url;
			m_session_ctime = System.currentTimeMillis();
			long etime = System.currentTimeMillis();
			
			long difftime = (etime - stime);
			if (Boolean.getBoolean("MADebug")){
				System.out.println("NOTE: New session is  - " + m_session);
				System.out.println("NOTE: It took " + difftime +" milliseconds to get the session.");
			}
		}
		return m_session;
	}
	
	/**
	 * Releases the given web service session at the utility URL.
	 */
	public static void releaseSession(String url, String session) throws Exception{
		// A null session is a no-op, so callers may pass the cached field without checking it.
		if (session == null)
			return;
		String massagedUrl = url;
		massagedUrl += "?action=releaseSession";
		massagedUrl += ("&session="+URLEncoder.encode(session, "UTF-8"));
						
		if (Boolean.getBoolean("MADebug")){
			System.out.println("NOTE: Utility URL is - " + massagedUrl);
		}
		
		URL httpPost = new URL(massagedUrl);
		// The response is not read. The stream is opened only to send the request and is then
		// closed.
		httpPost.openStream().close();
		
		if (Boolean.getBoolean("MADebug")){
			System.out.println("NOTE: Releasing session - " + m_session);
		}
	}
	
	public static synchronized void reset() throws Exception{
		if (Boolean.getBoolean("MADebug")){
			System.out.println("NOTE: Reseting all MAUtil caches.");
		}
		m_commonURL = null;
		// The session is released before the fields are cleared. If that release throws, the
		// remaining caches keep their values.
		if (m_session != null && m_session_url != null){
			releaseSession(m_session_url, m_session); 
		}
		m_session = null;
		m_session_url = null;
		m_session_ctime = 0;
		
		m_bc_ctime = 0;
		m_bc_list = null;
	}
	
	public static synchronized void resetLater(){
		// The reset runs on a new thread so the caller does not wait on the release call. Errors
		// are only printed.
		if (!m_in_reset){
			ResetThread rt = new ResetThread();
			m_in_reset = true;
			rt.start();
		}
	}
	
	/**
	 * This is set only while a ResetThread is running reset().
	 */
	private static volatile boolean m_in_reset = false;
	private static class ResetThread extends Thread{
		public void run(){
			m_in_reset = true;
			try{
				reset();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			m_in_reset = false;
		}
	}
}
