/*
 * Serves a web-published copy of a broadcast's content for one recipient over HTTP, and records
 * the view as a response event. doGet parses the id parameter into a link id, a broadcast moniker
 * and a content-type code, then resolves the server through TextLinkManager. It then either
 * forwards the whole request to a configured proxy or renders the content locally. Local rendering
 * has getXML build a MERGEDATA XML document from URL parameters or from one matching table row,
 * has the server or BulkEmailUtils format it, and streams the result back. For dynamic broadcasts
 * with a response table, records of the request are then queued on the data collection thread. The
 * static settings filled by init are shared by all requests, as are the caches of server
 * properties and column types and the per-data-provider queues and locks that serialize
 * column-type lookups.
 */
package com.ralnoro.email.servlets;

import com.ralnoro.email.aol.AolContentTidyLinkEditor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailResponseRecord;
import com.ralnoro.email.rmi.BulkEmailResponseRecordImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class PubContent extends HttpServlet 
{
  private static final long serialVersionUID = 1L;

  /**
   * Event name written into response records. It also picks the proxy path in doProxyGet and
   * decides whether the trouble flag is kept; "wpub" makes doProxyGet use the "pub?" path.
   */
  public String getEvent()
  {
	return "wpub";
  }
  
  /**
   * Appended to the content type name before formatting, e.g. "html" becomes "html;nop;wpub". The
   * ";nop" part is stripped again before ct is recorded, and its presence makes the trouble event
   * "click" rather than "pclick".
   */
  public String getContentSuffix()
  {
	return ";nop;wpub";
  }
  
  // Initialization Parameters.
  private static String driver = null;
  /**
   * Response-table connection settings copied into every response record; set once in init and
   * shared by all instances and requests.
   */
  private static String uri = null;
  private static String user = null;
  private static String password = null;
  
  /**
   * Settings handed to TextLinkManager to resolve the numeric link id from the request into the
   * server value.
   */
  private static String link_driver = null;
  private static String link_uri = null;
  private static String link_user = null;
  private static String link_password = null;
  private static String link_table = null;
  
  /**
   * Base URLs from the comma-separated proxy_list init parameter; when non-null, every request is
   * forwarded to one of them instead of being rendered here. proxy_c is the round-robin counter
   * that picks the first proxy to try.
   */
  private static List<String> proxy_list = null;
  private static long proxy_c = 0l;
  
  /**
   * JMS settings copied into each response record; init blanks the queue or topic name to an empty
   * string when its validation fails.
   */
  private static String jms_queue = null;
  private static String jms_factory = null;		  
  private static String jms_topic = null;
  private static String jms_uri = null;
  private static String jndi_context = null;
  private static String jms_user = null;
  private static String jms_password = null;
  
  /**
   * Base URL of a custom error page; when null or blank, doErrorPage answers with a 500 status
   * instead.
   */
  private static String error_page = null;
  
  /**
   * Set in init from the debug parameter and may be switched on later by doGet from the collection
   * thread; once true, doGet never turns it off again.
   */
  private static boolean debug = false;
  
  //Map of column types, keyed by the composition of broadcast moniker, table and list of tracked variables.
  private static Map<String, Map<String,Integer>> columnTypeMap = new ConcurrentHashMap<String, Map<String,Integer>>();
  
  /**
   * One queue and one lock per data provider, keyed by driver, URI and user id; getWhereClause
   * creates them lazily and both maps only ever grow.
   */
  private static ConcurrentMap<String,ReentrantLock> whereProcessingLocks = new ConcurrentHashMap<String,ReentrantLock>();
  private static ConcurrentMap<String,LinkedBlockingQueue<BroadcastWhereClauseLookup>> whereLookupQueues = new ConcurrentHashMap<String,LinkedBlockingQueue<BroadcastWhereClauseLookup>>();

  
  /**
   * Cache for getServerProperty shared by all requests; a property the server reports as null is
   * stored as the marker "_null_" so the server is not asked again.
   */
  private static Map<String,String> serverProperties = new HashMap<String,String>();
  
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
	// POST requests are handled exactly like GET.
	doGet(request, response);
  }
     
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    
	// Collects timings of the request phases; it reaches PubTimePrinter only on the proxied path
	// or when control falls through to the end of doGet.
	PubTime pubTime = new PubTime();
	
    Properties rawlist = null;
    BulkEmailServer besIface = null;
	CachedConnection cachedConnection = null;
    String moniker = "";
    String server = null;
    String ct;
    boolean shifty = false;
    boolean trouble = false;
    String queryString = "";
    InputStream is = null;
    String cv = null;
    String td = "";
    String remoteIP = null;
    String value;
    String browser;
    String xml = "";
    String name;
    long sp;
    
    // Locally seen client address; a RemoteIPAddress parameter added by a forwarding proxy
    // replaces it later.
    remoteIP = request.getRemoteAddr();
    if(remoteIP == null) remoteIP = "";
    
    try
    { 
    	// Lets the collection thread switch on logging at runtime; failures are ignored so a
    	// missing thread does not stop the request.
    	if (debug == false)
    		debug = ServletUtils.getCollectionThread().getDebug();
    }
    catch(Exception e)
    {
    }
    
    try
    { 
    	// Must run before any parameter is read, otherwise the container may decode parameters
    	// with its default encoding.
    	request.setCharacterEncoding("UTF-8");
    	queryString = request.getQueryString();
    	
    	if(debug)
    	{
    	  System.out.print("PUBLISH: "); System.out.print("Query String: ");
    	  System.out.println(queryString);
    	}
 	
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    
    try
    {
      browser = null;
      try
      {
    	browser = request.getHeader("user-agent");
      } catch(Exception e) { browser = null; }
      if(browser == null) browser = "";
      // Expected id format is link id, broadcast number, then optionally a content type code and a
      // fourth part, separated by colons. Example "-42:17:2" gives link 42 with shifty set,
      // moniker "Broadcast_17" and ct "2". A four-part id sets trouble and leaves ct at "1"; an id
      // without a colon throws and ends at the error page.
      final String id = request.getParameter("id");
      final String rss = request.getParameter("rss");
      RssFeedDefinition feed = null;
      if(id == null)
	  {
		// When id is missing, moniker is still empty, so the error page URL ends with an empty id.
		doErrorPage(moniker, response);
		return;
	  }
      final String[] parts = id.split(":");
      server = parts[0];
      moniker = "Broadcast_" + parts[1];
      ct = "1";
      if(parts.length == 3)
        ct = parts[2];
      if(parts.length == 4)
        trouble = true;
      
      // A negative link id only marks the query string as shifted; the absolute value is the real
      // id, so "-42" sets shifty and looks up link 42.
      long sid = Long.parseLong(server);
      if(sid < 0)
    	shifty = true;
      sid = Math.abs(sid);
      
      // rawlist holds the query-string values parsed by ServletUtils with the shifty flag; later
      // lookups prefer these over request.getParameter.
      rawlist = ServletUtils.parseProperties(queryString, shifty);
      if(debug) {System.out.print("PUBLISH: "); System.out.println("Raw Values: "+rawlist);}
      
      // Maps the numeric link id to a stored server value, which SecurityUtils decodes before it
      // is used as the CachedConnection key.
      TextLinkManager manager = TextLinkManager.getTextLinkManager(link_table, link_driver, link_uri, link_user, link_password,debug);
      server = manager.getLink(sid);
      server = SecurityUtils.decodePassword(server);
      
      pubTime.recordLink();
      
      if(proxy_list != null)
      {
    	// Round robin: with 3 proxies and proxy_c at 7, the first attempt goes to index 1; the
    	// counter resets after passing 10000 so it stays small.
    	sp = proxy_c % proxy_list.size();
    	proxy_c++;
    	if(proxy_c > 10000)
    	  proxy_c = 0;
    	
    	try
    	{
    	  //First level proxy attempt
    	  doProxyGet(server, sp, request, response);
    	
    	  pubTime.finish();
    	  PubTimePrinter.add(pubTime);
    	  return;
    	}
    	catch(Exception pf1)
    	{
    	  pf1.printStackTrace();
    	  System.out.print("PUBLISH: "); System.out.print("Proxy: 1st level proxy failure on ");
    	  System.out.println(proxy_list.get((int)sp).toString());
    	
    	  // After the chosen proxy fails, every proxy is tried in list order, including the one
    	  // that just failed, and the first success ends the request. If all of them fail, the
    	  // first failure is wrapped in ServletException, and the outer catch turns it into the
    	  // error page.
    	  for(int i=0; i<proxy_list.size(); i++)
    	  {
    	    try
    	    {
    	      //Try to fail over
    	      System.out.print("PUBLISH: "); System.out.print("Proxy: Attempting fail over on ");
    	      System.out.println(proxy_list.get(i).toString());
    	      doProxyGet(server, i, request, response);
    	      
    	      pubTime.finish();
    	      PubTimePrinter.add(pubTime);
    	      return;
    	    }
    	    catch(Exception pf2)
    	    {
    	      pf2.printStackTrace();
    	    }
    	  }
    	
    	  System.out.print("PUBLISH: "); System.out.println("Proxy: Catastrophic proxy failure. Nobody is listening. I'm going home.");
    	  //None of the proxies responded.
    	  throw new ServletException(pf1);
    	}
      }
      
      // Maps the numeric code to a content type name; unknown codes fall back to html, e.g. "4"
      // gives "wap" and "9" gives "html".
      if(ct.equalsIgnoreCase("1"))
    	ct = "html";
      else if(ct.equalsIgnoreCase("2"))
    	ct = "text";
      else if(ct.equalsIgnoreCase("3"))
        ct = "aol";
      else if(ct.equalsIgnoreCase("4"))
        ct = "wap";
      else
    	ct = "html";
    
      ct += getContentSuffix();
      
      // From here on, each branch that returns or throws releases the cached connection and nulls
      // besIface first, and the outer catch does the same for unexpected failures.
      cachedConnection = CachedConnection.getCachedConnection(server);
      besIface = cachedConnection.getConnection();
      
      pubTime.recordCachedConnection();
      
      BulkEmailBroadcast b = null;
      b = BroadcastAndHistoryCache.getBroadcast(besIface, moniker);
      
      pubTime.recordBroadcast();
      
      // Broadcasts without WebEnabled=true are refused; the NotWebEnabled.txt message is thrown
      // and reaches the error page through the outer catch.
      boolean webEnabled = Boolean.valueOf(b.getProperty("WebEnabled", "false")).booleanValue();
      if(!webEnabled)
      {
      	if (cachedConnection != null)
          {
            	cachedConnection.releaseConnection();
            	cachedConnection = null;
            	besIface = null;
      	}
      	
      	System.out.println("PUBLISH: Deny URL: " + request.getRequestURL()+"?"+request.getQueryString());
      	throw new ServletException(ServletUtils.getProperties().getProperty("NotWebEnabled.txt"));
      }
      
     
      
      try {
    	  
      
	      if(debug) {System.out.print("PUBLISH: "); System.out.println("Starting to format web content.");}
	      
	      try
	      {
		      // If building the merge data fails and the server defines WebPublicationErrorURL,
		      // the browser is redirected there; otherwise the exception goes to the catch below.
		      xml = getXML(besIface, b, request, rawlist, shifty);
		  }
		  catch(Exception ce)
		  {
			  final String errURL = getServerProperty(besIface, "WebPublicationErrorURL", null);
			  if (errURL != null)
			  {
			  	response.sendRedirect(errURL);
			  	if (cachedConnection != null)
			  	{
			  		cachedConnection.releaseConnection();
			  		cachedConnection = null;
			  		besIface = null;
			  	}
			  	return;
			  }
			  else
			  {
			  	throw ce;
			  }
		  }
	      
	      pubTime.recordXmlPreparation();
	      
	      // With WebPublicationDebug set, the raw merge XML is returned as text/xml instead of
	      // formatted content, and no response record is written.
	      if(getServerProperty(besIface, "WebPublicationDebug", "false").equalsIgnoreCase("true"))
	      {
	    	try{
	    	  //debug block
	    	  response.setContentType("text/xml");
	    	  PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
	    	  out.print(xml);
	    	  out.flush();
	    	}catch(Exception e){e.printStackTrace();}
	    	if (cachedConnection != null)
	    	{
	    		cachedConnection.releaseConnection();
	    		cachedConnection = null;
	    		besIface = null;
	    	}
	    	return;
	      }
	      
	      //process.
	      cv = request.getParameter("client");
	      // The client request parameter overrides the server's ClientSideWebPublication setting;
	      // only the value "true" selects client-side formatting.
	      if(cv == null)
	      {
	    	cv = getServerProperty(besIface, "ClientSideWebPublication", cv); 
	    	if(cv != null && debug)
	    	{ System.out.print("PUBLISH: "); System.out.println("Value of 'ClientSideWebPublication' is "+cv); }
	      }
	      
	      //This is the option for formating stuff on the client side.
	      if(cv != null && cv.equalsIgnoreCase("true"))
	      {
	    	if(debug){System.out.print("PUBLISH: "); System.out.println("Formatting web content on the client."); }
	    	// Client-side path: BulkEmailUtils renders the content into a file, which is then
	    	// streamed. Server path: the server's getQuickPreview returns a remote stream that is
	    	// wrapped as an InputStream.
	    	File f = BulkEmailUtils.getQuickPreview(besIface, b, ct, xml);
	    	is = new FileInputStream(f);
	      }
	      //Format the content on the server
	      else
	      {
	    	if(debug) { System.out.print("PUBLISH: "); System.out.println("Formatting web content on the server."); }
	    	BulkEmailServerRemoteStream rs = besIface.getQuickPreview(moniker, ct, xml);
	    	is = new BulkEmailServerStreamAdapter(rs);
	      }
	      
	      pubTime.recordXmlTransformation();
	      
	      // Text content goes through AolContentTidyLinkEditor.fixupLinks and is wrapped in a pre
	      // block so it displays as HTML; other types are copied byte for byte.
	      if(ct.indexOf("text") != -1)
	      {
	    	response.setContentType("text/html;charset=utf-8");
	    	td = BulkEmailUtils.getStreamString(is,"UTF-8");
	    	final StringBuilder bf = new StringBuilder(td);
	    	AolContentTidyLinkEditor.fixupLinks(bf);
	    	td = bf.toString().trim();
	    	td = "<html><body><pre>"+td+"</pre></body></html>";
	    	final PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
	    	out.print(td);
			out.flush();
	      } 
	      else
	      {
	        response.setContentType("text/html;charset=utf-8");
	      	BulkEmailUtils.copyStream(is, response.getOutputStream());
	      }
	      
	      // the feed's response table is read below, after the connection is released
	      if(rss != null)
	      {
	        // A failure here leaves feed null; the later read of its table catches the resulting
	        // exception, so only the feed record is lost.
	        try
	        {
	          feed = besIface.getRssFeedDefinition(rss);
	        }
	        catch(Exception re)
	        {
	          re.printStackTrace();
	        }
	      }
	      
	      //Release the database connection
          if (cachedConnection != null)
          {
            	cachedConnection.releaseConnection();
            	cachedConnection = null;
            	besIface = null;
          }
		  
	  } catch (Exception e)
	  {
	  	// Any rendering failure is logged with the request URL and replaced by the
	  	// PublicationFailure.txt message, which the outer catch sends to the error page.
	  	System.out.println("PUBLISH: Failure URL: " + request.getRequestURL()+"?"+request.getQueryString());
        if (e.getMessage() != null) System.out.println("PUBLISH: ERROR: " + e.getMessage());
        
        //Release the database connection
        if (cachedConnection != null)
        {
            cachedConnection.releaseConnection();
            cachedConnection = null;
            besIface = null;
        }

	  	throw new Exception(ServletUtils.getProperties().getProperty("PublicationFailure.txt"));
	  }
      
      String evt = "";
      String meLinkyLinky = "";
      String proxied = null;
      String proxiedValue = "";
      
      // Only dynamic broadcasts record a response. For them, each request parameter except id is
      // copied into plist and its name is appended to the column signature, in the order
      // getParameterNames returns them.
      if(b instanceof BulkEmailDynamicBroadcast)
      {
        final Properties plist = new Properties();
        final BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)b;
        final String table = db.getResponseTable();
        evt = getEvent();
        
        final Enumeration e = request.getParameterNames();
        
        final StringBuilder sb = new StringBuilder("link");
        
        // Holds the request URL plus only the original id parameter; it is recorded as the "link"
        // property.
        meLinkyLinky = request.getRequestURL().toString() + "?id="+request.getParameter("id");
        
        while(e.hasMoreElements())
        {
          name = (String)e.nextElement();
          if(name.equalsIgnoreCase("id"))
            continue;
          value = request.getParameter(name);
          // RemoteIPAddress, UserAgent and proxied are added by doProxyGet on a forwarding server.
          // They replace the locally seen address and browser and are kept out of the column
          // signature.
          if(name.equalsIgnoreCase("RemoteIPAddress"))
          {
              remoteIP = value;
              continue;
          }
          else if(name.equalsIgnoreCase("UserAgent"))
          {
              browser = value;
              continue;
          }
          else if(name.equalsIgnoreCase("proxied"))
          {
              proxied = name;
              if(value != null)
                  proxiedValue = value.trim();
              continue;
          }
          
          // With shifty set, both name and value pass through BulkEmailUtils.shift13, and a
          // rawlist value found for the name takes precedence over the request value.
          if(shifty)
          {
            name = BulkEmailUtils.shift13(name);
            value = BulkEmailUtils.shift13(value);
          } 
          
          try
          {
            if(rawlist != null)
            {
              if(shifty)
                value = rawlist.getProperty(BulkEmailUtils.shift13(name), value);
              else
             	value = rawlist.getProperty(name, value);
            }
          }catch(Exception exp){/*do nothing*/}
          
          plist.setProperty(name, value);
          // The column signature is "link" followed by every parameter name with no separator,
          // e.g. parameters a and b give "linkab"; r2's signature also has the event name
          // appended.
          sb.append(name);
          
        }//while
        
        // proxied is stored after the loop with its trimmed value, or an empty string when the
        // parameter had no value.
        if(proxied != null)
            plist.setProperty(proxied, proxiedValue);
        
        String evt2 = "";
        // The trouble flag from a four-part id applies only to the wpub and wpubp events; here it
        // yields "click" because the content suffix contains "nop".
        if(!getEvent().equalsIgnoreCase("wpub") && !getEvent().equalsIgnoreCase("wpubp")) 
          trouble = false;
        
        if(trouble) 
        {
          if(getContentSuffix().indexOf("nop") != -1)
            evt2 = "click";
          else
            evt2 = "pclick";
        } 
        
        // No record is written when the dynamic broadcast has no response table.
        if(table != null && !table.equals(""))
        {
          if(debug) { System.out.print("PUBLISH: "); System.out.print("Response Table: "+table); System.out.println(" , Event: "+getEvent());}
          // r is always queued for the broadcast's response table. r2 shares the same plist and
          // settings and is queued at most once: to the RSS feed's table when an rss parameter is
          // present, otherwise with evt2 as its event when trouble is set.
          final BulkEmailResponseRecord r = new BulkEmailResponseRecordImpl();
          final BulkEmailResponseRecord r2 = new BulkEmailResponseRecordImpl();
          
          String v = remoteIP;
          // Address, host and user are stored as empty strings when absent, since Properties
          // rejects null values.
          plist.setProperty("RemoteIPAddress", (v != null)? v : "" );
          v = request.getRemoteHost();
          plist.setProperty("RemoteHost", (v != null)? v : "" );
          v = request.getRemoteUser();
          plist.setProperty("RemoteUser", (v != null)? v : "" );
          plist.setProperty("Browser", browser);
          plist.setProperty("Broadcast", moniker);
          // Removes the ";nop" marker, so "html;nop;wpub" is recorded as "html;wpub".
          plist.setProperty("ct", ct.replaceAll(";nop", ""));
          plist.setProperty("link", meLinkyLinky);
          
          r.setProperties(plist);
          r.setDriver(driver);
          r.setURI(uri);
          r.setTable(table);
          r.setUserid(user);
          r.setPassword(password);
          r.setEvent(evt);
          r.setTime(System.currentTimeMillis());
          
          r2.setProperties(plist);
          r2.setDriver(driver);
          r2.setURI(uri);
          r2.setTable(table);
          r2.setUserid(user);
          r2.setPassword(password);
          r2.setEvent(evt);
          r2.setTime(System.currentTimeMillis());
          
          r.setJMSQueue(jms_queue);
          r.setJMSFactory(jms_factory);
          r.setJMSTopic(jms_topic);
          r.setJMSUri(jms_uri);
          r.setJndiContext(jndi_context);
          r.setJMSUser(jms_user);
          r.setJMSPassword(jms_password);
          r.setColumnSignature(sb.toString());
          
          r2.setJMSQueue(jms_queue);
          r2.setJMSFactory(jms_factory);
          r2.setJMSTopic(jms_topic);
          r2.setJMSUri(jms_uri);
          r2.setJndiContext(jndi_context);
          r2.setJMSUser(jms_user);
          r2.setJMSPassword(jms_password);
          r2.setColumnSignature(sb.toString()+getEvent());
          
          if(debug) {System.out.print("PUBLISH: "); System.out.println("Recorded Values: "+plist); }
          if(debug) {System.out.print("PUBLISH: "); System.out.println("(Feed) Response Table Signature - "+r.getColumnSignature()); }
          
          // Records are only handed to the collection thread here; nothing in this method writes
          // them to the database.
          final DataCollectionThread dt = ServletUtils.getCollectionThread(debug);
          dt.addRecord(r);
          
          if(rss != null)
          {
            try
            {
              final String feedTable = feed.getResponseTable();
              
              r2.setTable(feedTable);
              dt.addRecord(r2);
            }
            catch(Exception re)
            {
              re.printStackTrace();
            }
          }
          else if(trouble)
          {
            r2.setEvent(evt2);
            dt.addRecord(r2);
          }
        } 
      }//if
    } 
    catch (Exception e) 
    {
      // Every failure that reaches here, including exhausted proxies and publication errors, ends
      // at the error page; only a failure of doErrorPage itself makes the servlet rethrow, with
      // the original message.
      e.printStackTrace();
      if (cachedConnection != null)
      {
      	cachedConnection.releaseConnection();
      	cachedConnection = null;
      	besIface = null;
      }
      
      try
      {
      	doErrorPage(moniker, response);
      }
      catch(Exception ee)
      {
      	throw new ServletException(e.getMessage());
      }
    } 
    
    
    pubTime.finish();
    PubTimePrinter.add(pubTime);
  }

  /**
   * Looks in serverProperties first, and only the first lookup of a name asks the server. A null
   * answer is cached as "_null_" and returned as null from then on. Any later call gets the cached
   * value regardless of the defaultValue it passes, so the default of the first call for a name
   * decides the result whenever the server answers with it.
   */
  private String getServerProperty(BulkEmailServer sdmServer, String name, String defaultValue) throws RemoteException {
  	String value = serverProperties.get(name);
  	
  	if (value == null)  // If property not cached then try to get it from SDM server
  	{
  		value = sdmServer.getServerProperty(name, defaultValue);
		  if (debug) { System.out.print("PUBLISH: "); System.out.println("Retrieved a property from SDM server: "+name+"="+value); }
  		if (value != null)
  		{
  			serverProperties.put(name, value);
		}
		else
		{
			serverProperties.put(name, "_null_");
		}
  	}
  	else if (value.equals("_null_"))
  	{
		return null;
	}

  	return value;
  	
  }
  
  
  /**
   * Copies the init parameters into the static fields shared by every request. The proxy list is
   * split on commas and trimmed. Any debug value other than "false" (in any case) turns debugging
   * on. A JMS queue or topic that fails validation, including when JMS classes are absent, is
   * blanked to an empty string.
   */
  public void init()
  {
    driver = getServletConfig().getInitParameter("driver");
    uri = getServletConfig().getInitParameter("uri");
    user = getServletConfig().getInitParameter("user");
    password = getServletConfig().getInitParameter("password");
    
    link_driver = getServletConfig().getInitParameter("link_driver");
    link_uri = getServletConfig().getInitParameter("link_uri");
    link_user = getServletConfig().getInitParameter("link_user");
    link_password = getServletConfig().getInitParameter("link_password");
    link_table = getServletConfig().getInitParameter("link_table");
    
    final String pl = getServletConfig().getInitParameter("proxy_list");
    // Without a non-blank value, proxy_list stays null and every request is rendered locally.
    if(pl != null && pl.trim().length() > 0)
    {
      final String[] pa = pl.split(",");
      proxy_list = new ArrayList<String>();
      for(int i=0;i<pa.length;i++)
      {
        proxy_list.add(pa[i].trim());
      }
    }
    
    error_page = getServletConfig().getInitParameter("error_page");

    jms_queue = getServletConfig().getInitParameter("jmsqueue");
    jms_factory = getServletConfig().getInitParameter("jmsfactory");
    
    jms_topic = getServletConfig().getInitParameter("jmstopic");
    jms_uri = getServletConfig().getInitParameter("jmsuri");
    jndi_context = getServletConfig().getInitParameter("jndicontext");
    jms_user = getServletConfig().getInitParameter("jmsuser");
    jms_password = getServletConfig().getInitParameter("jmspassword");
    
    final String debug_str = getServletConfig().getInitParameter("debug");
    
    if(debug_str != null && !debug_str.equalsIgnoreCase("false"))
      debug = true;
    else
      debug = false;
    
    System.out.println("PUBLISH: Debug mode is "+debug);
    
    PubTimePrinter.setDebug(debug);
    
    try{ServletJMSUtils.validateJMSQueue(jndi_context, jms_uri, jms_factory, jms_queue, jms_user, jms_password);}
    catch(Exception qe){jms_queue = "";}
    catch(NoClassDefFoundError nf){jms_queue = "";}
    
    try{ServletJMSUtils.validateJMSTopic(jndi_context, jms_uri, jms_factory, jms_topic, jms_user, jms_password);}
    catch(Exception te){jms_topic = "";}
    catch(NoClassDefFoundError nf){jms_topic = "";}
    
  }
  
  /**
   * Builds the MERGEDATA document that drives content formatting. When AllowURLCustomizations is
   * true, an xmldat parameter is returned verbatim; otherwise every request parameter becomes an
   * element. When the setting is false, the recipient row is looked up by the tracked variables,
   * first in each history record's table and then in the broadcast's own table. The "Web content
   * not found" exception is thrown only when no data was found, the last execution time is
   * positive and AllowNullCustomizations is false.
   */
  private String getXML(BulkEmailServer server, BulkEmailBroadcast b, HttpServletRequest request, Properties rawlist, boolean shifty) throws RemoteException
  {
	final StringWriter out = new StringWriter();  
    out.write("<TABLE>\n");
    out.write("<MERGEDATA>\n");
    String name;
    String paramValue;
    String tempValue;
    boolean hasData = false;
    Connection connection = null;
    
    // pdebug adds WHEREC, SQL and ERROR elements so they appear in the WebPublicationDebug
    // response.
    boolean pdebug = getServerProperty(server, "WebPublicationDebug", "false").equalsIgnoreCase("true");
    
    try
    {
    	if (getServerProperty(server, "AllowURLCustomizations", "true").equalsIgnoreCase("true"))
    	{
		    //Client side broadcasts get a special treatment.
		    final String xmldat = request.getParameter("xmldat");
		    
		    if (xmldat != null)
		    	return xmldat;
		    	
		    final Enumeration e = request.getParameterNames();
		    // In the URL path, hasData is true even with no parameters, so the not-found check
		    // below cannot fail for it.
		    hasData = true;
		    while (e.hasMoreElements())
		    {
		      paramValue ="";
		      name = e.nextElement().toString();
		      
		      // For shifted requests, the value comes from rawlist under the raw name, falling
		      // back to the request parameter passed through shift13 and URL-decoded; the element
		      // name becomes the shift13 of the parameter name. Decoding errors are only logged,
		      // and the partly processed value is kept.
		      if(shifty)
		      {
		        //If URL is shifted, we'll take it from the properties we retrieved.
		        paramValue = rawlist.getProperty(name);
		        if (paramValue == null)
		        {
					try
					{
				        paramValue = request.getParameter(name);
				        paramValue = BulkEmailUtils.shift13(paramValue);
				        paramValue = URLDecoder.decode(paramValue, "UTF-8");
					}catch(Exception exp)
					{
					  if(debug) exp.printStackTrace();
					  else System.out.println(exp.getMessage());
					}
				}
		        name = BulkEmailUtils.shift13(name);
		      }
		      else
		      {
				String defaultValue = request.getParameter(name);
				paramValue = rawlist.getProperty(name, defaultValue);
		      }
		      
		      
		      // Names are upper-cased, e.g. fname=Ann gives FNAME with Ann in CDATA and FNAME_URL
		      // with Ann encoded twice. When the enableEntityEscape system property is true, the
		      // plain element's value is also entity-escaped first.
		      name = name.toUpperCase();
		      out.write("<"+name+">");
		      
		      //cleanup the data.
		      tempValue = paramValue;
		      if(Boolean.getBoolean("enableEntityEscape"))
		      	  tempValue = BulkEmailUtils.escape(paramValue);
		      
		      out.write(this.escapeValue(tempValue));
		      out.write("</"+name+">\n");
		      
		      out.write("<"+name+"_URL>");
		      try{
		    	 // Encoding twice turns "a b" into "a+b" and then "a%2Bb".
		    	 tempValue = URLEncoder.encode(URLEncoder.encode(paramValue, "UTF-8"), "UTF-8");
		    	 out.write(this.escapeValue(tempValue));
		      }catch(Exception ex) { ex.printStackTrace(); }
		      out.write("</"+name+"_URL>\n");
		      
		      
		    }//while 
		}
		else
		{
			// Each history record names a data provider and a table; they are tried in order, and
			// the loop stops at the first one that yields exactly one row.
			final List historyRecords = BroadcastAndHistoryCache.getHistoryRecords(server, b.getMoniker());
			if (historyRecords != null)
			{
				HistoryRecord historyRecord;
				final int count = historyRecords.size();
				
				// Try the tables of the history records until one of them yields exactly one record.
				for (int i=0; i<count && !hasData; i++)
				{
					try
	    			{
	    				historyRecord = (HistoryRecord) historyRecords.get(i);
	
						final DataSource dataSource = PubContentConnectionPool.getDataSource(historyRecord.getDataProvider());
	    				final String table = historyRecord.getTable();
	    				
	    				connection = dataSource.getConnection();
	    				
	    				final Map<Integer,Column> indexAndValueMap = new HashMap<Integer,Column>();
	    				final String whereClause =getWhereClause(request, rawlist, server, b, historyRecord.getDataProvider(), table, shifty, indexAndValueMap);
	    				// Values go in as bound parameters through indexAndValueMap. If no tracked
	    				// variable has both a value and a known column type, the where clause is
	    				// empty, the statement is incomplete, and the resulting error is caught
	    				// below so the next table is tried.
	    				final String sql = "select * from "+table+" where " + whereClause;
	    				
	    				if (pdebug) 
	    				{
	    					out.write("<WHEREC>"+whereClause+"</WHEREC>\n");
	    					out.write("<SQL>"+sql+"</SQL>\n");
	    				}
	    				
	    				PreparedStatement statement = buildPrepareStatement(connection, sql, indexAndValueMap);
	    				statement.execute();
	    									    								
						final ResultSet rs = statement.getResultSet();
				
						if (rs.next())
						{
							final ResultSetMetaData rsmd = rs.getMetaData();
							final StringBuilder builder = new StringBuilder(300);
							final int totalColumn = rsmd.getColumnCount();
							
							for(int z=0; z<totalColumn; z++)
							{
								// JDBC column indexes start at 1, hence z+1.
								final String col = rsmd.getColumnName(z+1);
								String val = rs.getString(z+1);
								if (val == null) val = "";
								val = val.trim();
								
								name = col.toUpperCase();
								
								builder.append("<").append(name).append(">");
								builder.append(BulkEmailUtils.escape(val));
								builder.append("</").append(name).append(">\n");
								
								builder.append("<").append(name).append("_URL>");
								try{
									builder.append(URLEncoder.encode(URLEncoder.encode(val, "UTF-8"), "UTF-8"));
								}catch(Exception ex)
								{
									System.out.println("PUBLISH: Exception while encoding value " + val + " from recipient table " + table);
									ex.printStackTrace();
								}
								
								builder.append("</").append(name).append("_URL>\n");
								
								//Add additional mergedata for legacy reasons which cannot be easily translated to the new MERGEDATA.
								String altKey = null;
								// Legacy aliases: a SUBJECT_ID3 column is also written as S3, and
								// RESPTRACKING_CD as RTC, each with its own _URL element.
								if(name.startsWith("SUBJECT_ID"))
									altKey = name.toUpperCase().replaceAll("SUBJECT_ID", "S");

								if(name.equalsIgnoreCase("RESPTRACKING_CD"))
									altKey = "RTC";
		
								//write the alternate mergedata
								if(altKey != null)
								{
									builder.append("<").append(altKey).append(">");
									builder.append(BulkEmailUtils.escape(val));
									builder.append("</").append(altKey).append(">\n");

									builder.append("<").append(altKey).append("_URL>");
									
									try{
									    builder.append(URLEncoder.encode(URLEncoder.encode(val, "UTF-8"), "UTF-8"));
									}catch(Exception ex) {ex.printStackTrace();}
									builder.append("</").append(altKey).append("_URL>\n");
								}
							}//for: creating recipient variables of one column
							
							// The row counts only if no second row follows; with two or more rows
							// the built text is discarded and the next history table is tried.
							// Nulling the connection here keeps finally from closing it again.
							if (!rs.next())    //if we get more than one record then we discard this history table
							{
								out.write(builder.toString());
								hasData = true;
								rs.close();
								connection.close();
								connection = null;
							}
						}//if: resultset exist
	    				
	    			}catch(Exception e)
	    			{
	    				if (pdebug) out.write("<ERROR>"+e.getMessage()+"</ERROR>\n");
	    				e.printStackTrace();
	    			}
	    			finally
	    			{
	    				if (connection != null)
	    				{
	    					try
	    					{
	    						connection.close();
	    					}catch(Exception exp){/*DO nothing*/}
	    				}
	    			}
				}//for: loop over history multiple history records
			}//if: there are history records
			 
	    	// Falls back to the broadcast's own provider and table. Here a second row is an error:
	    	// the MoreThanOneRecord.txt message is thrown, caught just below, and no data is
	    	// written.
	    	if (!hasData)  //No data in history table. Use the broadcast table.
	    	{
	            	
	            try 
			    {
					final DataSource dataSource = PubContentConnectionPool.getDataSource(b.getProvider());
					final String table = b.getTable();
					
					connection = dataSource.getConnection();
					
					final Map<Integer,Column> indexAndValueMap = new HashMap<Integer,Column>();
					final String whereClause = getWhereClause(request, rawlist, server, b, b.getProvider(), table, shifty, indexAndValueMap);
					
					final String sql = "select * from "+table+" where " + whereClause;
					
					if (pdebug) 
					{
						out.write("<WHEREC>"+whereClause+"</WHEREC>\n");
						out.write("<SQL>"+sql+"</SQL>\n");
					}
					
					PreparedStatement statement = buildPrepareStatement(connection, sql, indexAndValueMap);
				    statement.execute();
										
					final ResultSet rs = statement.getResultSet();
	
					if (rs.next())
					{
						final StringBuilder builder = new StringBuilder(300);
						
						final ResultSetMetaData rsmd = rs.getMetaData();
						final int totalColumn = rsmd.getColumnCount();
						
						for(int z=0; z<totalColumn; z++)
						{
							final String col = rsmd.getColumnName(z+1);
							String val = rs.getString(z+1);
							if (val == null) val = "";
							val = val.trim();
							
							name = col.toUpperCase();
							
							builder.append("<").append(name).append(">");
							
							builder.append(BulkEmailUtils.escape(val));
							
							builder.append("</").append(name).append(">\n");
							
							
							builder.append("<").append(name).append("_URL>");
							try{
								builder.append(URLEncoder.encode(URLEncoder.encode(val, "UTF-8"), "UTF-8"));
							}catch(Exception ex)
							{
								System.out.println("PUBLISH: Exception while encoding value " + val + " from recipient table " + table);
								ex.printStackTrace();
							}
							builder.append("</").append(name).append("_URL>\n");
						}//for
						
						//check if there are more than one records. We will throw an exception.
						if(rs.next())
						{
							throw new Exception(ServletUtils.getProperties().getProperty("MoreThanOneRecord.txt"));
						}
						
						out.write(builder.toString());
						hasData = true;
						rs.close();
						connection.close();
						connection = null;
					}
					
	            } catch(Exception e)
				{
					if (pdebug) out.write("<ERROR>"+e.getMessage()+"</ERROR>\n");
					e.printStackTrace();
				}

		    }//if: checking if we have data from the history table
	    }//end of else for "AllowURLCustomizations" false case
    }//try
    catch(Exception e)
  	{
  		e.printStackTrace();
  	  
  	}
    finally
    {
    	// Written in finally so the document is closed even after an error.
    	out.write("</MERGEDATA>\n");
    	out.write("</TABLE>\n");
    	
    	try
	    {
	    	if (connection != null)
	    		connection.close();
	    }catch(Exception exp){/*Do Nothing. Just a last attempt to close the connection.*/}
    }
    
    //Fail the publication if no recipient data was found
    if (
    	 !hasData
    	 &&
    	 b.getLastExecutionTime() > 0 
    	 &&
    	 getServerProperty(server, "AllowNullCustomizations","true").equalsIgnoreCase("false")
       )
    {
    	// doGet catches this and redirects to WebPublicationErrorURL when the server defines one.
    	throw new RemoteException("Web content not found.");
    }
    
    return out.toString();
  }

    /**
     * Ensures the column types for the tracked variables are cached under a key made of moniker,
     * table and variable names, then builds the clause. On a cache miss the request is queued for
     * its data provider and the caller takes that provider's lock. Whoever holds the lock drains
     * the whole queue, so one thread may fill entries for others; those threads find the entries
     * on the re-check and skip the query.
     */
    private String getWhereClause(HttpServletRequest request, Properties rawlist, BulkEmailServer server, BulkEmailBroadcast broadcast, BulkEmailDataProvider dataProvider, String table, boolean shifty, Map<Integer,Column> indexAndValueMap) throws Exception 
    {
    	// Example: moniker "Broadcast_17", table "RCPT" and variables [S1, EMAIL] give the key
    	// "Broadcast_17_RCPT_S1_EMAIL".
    	final String key = generateKey(broadcast.getMoniker(), table, broadcast.getTrackedVariables());
    	
    	Map<String,Integer> recipientColumnTypeMap = columnTypeMap.get(key);
    	
    	if (recipientColumnTypeMap == null)
    	{
    		//-- serialize the database lookup requests. Requests for recipient metadata are placed in a queue
    		//   (BroadcastWhereClauseLookup) per data provider, and the queue is processed by whichever request holds the lock.
    		//-- lock using ReentrantLock, so that only one thread processes the queue at a time.
    		final BroadcastWhereClauseLookup lookup = this.new BroadcastWhereClauseLookup();
    		lookup.key = key;
    		lookup.trackedVariableList = broadcast.getTrackedVariables();
    		lookup.dataProvider = dataProvider;
    		lookup.table = table;    	
    		
    		// Place the request in the queue. If the lock is already taken by another thread
    		// then it simply waits here to get it. Else it immediately acquires the lock,
    		// and while it holds the lock it processes the queue.
    		
    		final String lockingKey = dataProvider.getDriver()+"-"+dataProvider.getURI()+"-"+dataProvider.getUserID();
    		
    		LinkedBlockingQueue<BroadcastWhereClauseLookup> queue = whereLookupQueues.get(lockingKey);
    		if (queue == null)
    		{
    			// putIfAbsent followed by get makes racing threads end up with the same queue; the
    			// lock below uses the same pattern.
    			whereLookupQueues.putIfAbsent(lockingKey,new LinkedBlockingQueue<BroadcastWhereClauseLookup>());
    			queue = whereLookupQueues.get(lockingKey);
    		}
    		
    		// Queued before taking the lock, so a thread already holding the lock may process this
    		// lookup, and the caller then finds the result on the re-check.
    		queue.put(lookup);
    		
    		ReentrantLock lock = whereProcessingLocks.get(lockingKey);
    		if (lock == null)
    		{
    			whereProcessingLocks.putIfAbsent(lockingKey,new ReentrantLock());
    			lock = whereProcessingLocks.get(lockingKey);
    		}
    		
    		lock.lock();
    		try
    		{	
        		// Re-check under the lock, because another thread may have filled the entry while
        		// this one waited.
        		recipientColumnTypeMap = columnTypeMap.get(key);	

        		if (recipientColumnTypeMap == null)
        		{
					// -- process the queue.
					processWhereClauseQueue(queue);
					
					recipientColumnTypeMap = columnTypeMap.get(key);
        		}
    		}
    		finally
    		{
    			lock.unlock();
    		}
    	}
    	
    	return buildWhereClause(request, rawlist, broadcast.getTrackedVariables(), recipientColumnTypeMap, indexAndValueMap, server, shifty);
	}

    /**
     * Drains the queue and runs one metadata query for each lookup whose key is not yet cached,
     * skipping duplicates through containsKey. A single connection is opened on first need from
     * that lookup's provider and closed at the end. An SQLException stops the drain and
     * propagates; lookups already polled are not put back.
     */
    private void processWhereClauseQueue(LinkedBlockingQueue<BroadcastWhereClauseLookup> queue) throws Exception 
    {
    	Connection dbConnection = null;
    	PreparedStatement stmt = null;
    	
    	try
    	{
    		BroadcastWhereClauseLookup lookup = queue.poll();

    		if(lookup != null)
        	{
        			do
        			{	
	    				if (!columnTypeMap.containsKey(lookup.key))
	    		    	{
	    					if (dbConnection == null)
	    					{
		        		    	dbConnection = ServletUtils.getDataConnection(lookup.dataProvider.getDriver(), lookup.dataProvider.getURI(), lookup.dataProvider.getUserID(), lookup.dataProvider.getPassword());
	    		    		}
		        		    
		        		    final Map<String,Integer> recipientColumnTypeMap = new HashMap<String,Integer>();
		    
		        		    final String recipientColumns = getCommaSeparatedAndExpandedString(lookup.trackedVariableList);
		        		    
		        			ResultSet queryResult = null;
		        			String queryString = "";
		        			try
		        			{
		        				// The condition 1=2 returns no rows, so only the result-set
		        				// metadata is read; tracked [S1, EMAIL] query "select SUBJECT_ID1
		        				// , EMAIL from T where 1=2".
		        				queryString = " select "+recipientColumns+" from "+lookup.table+" where 1=2 "; //No need to execute a real query. We are just trying to find out the column type
		        				
		        				if(debug) {System.out.print("PUBLISH: "); System.out.println("Executing a query to determine the data types."); System.out.print("PUBLISH: Query: "); System.out.println(queryString); }
		    					 
		        				stmt = dbConnection.prepareStatement(queryString);
		        				stmt.execute();  //execute the prepared statement.
		        		    	queryResult = stmt.getResultSet();
		    	        	    
		        				// get the metadata on the result set of the query
		        				final ResultSetMetaData queryResultMetaData = queryResult.getMetaData();
		        				final int columnCount = queryResultMetaData.getColumnCount();
		        				
		        				for (int i=1; i<=columnCount; i++)
		        				{
		    	         			final String name = queryResultMetaData.getColumnName(i);
		    	         			final int type = queryResultMetaData.getColumnType(i);
		    	         			// Names are upper-cased so buildWhereClause can match them
		    	         			// through expandMAVariable(...).toUpperCase().
		    	         			recipientColumnTypeMap.put(name.toUpperCase(),new Integer(type));
		        				}
		        				
		        				//update the columnTypeMap cache. 
		        				columnTypeMap.put(lookup.key, recipientColumnTypeMap);
		        			}catch(SQLException ne)
		        			{
		        				ne.printStackTrace();
		        				throw ne;
		        			}
		        			finally
		        			{
		        				if (queryResult != null)
		        					queryResult.close();
		        			}
	    		    	}//if: entry for key is not found
	    				
	    				lookup = queue.poll();
    				}while(lookup != null);
        	}//if: queue not empty
    		
    	}finally
    	{
    		try{ if(dbConnection != null) dbConnection.close();}catch(Exception exp){/*Do nothing*/}
    	}
    	     
	}

	/**
	 * Turns tracked variables that have a request value into "COL=?" terms joined by " and ",
	 * putting each value and column type in indexAndValueMap under consecutive indexes from 0. If
	 * any variable is RTC or S1 to S5 and AllVariablesInWhereClause is not true, only those
	 * variables are used. Example: tracked [S1, EMAIL] with S1=9 gives "SUBJECT_ID1=?" with index
	 * 0 holding "9".
	 */
	private String buildWhereClause(HttpServletRequest request, Properties rawlist, List trackedVariableList, Map<String,Integer> recipientColumnTypeMap, Map<Integer,Column> indexAndValueMap, BulkEmailServer server, boolean shifty) throws RemoteException 
	{
		final StringBuilder whereClauseSQL = new StringBuilder(64);
		final boolean processAllVariables =Boolean.parseBoolean(getServerProperty(server, "AllVariablesInWhereClause", "false"));
		
		final boolean skipNonMAVariables = this.hasMAvariables(trackedVariableList) && !processAllVariables;
		
		int index = 0;
		for (int i=0;i<trackedVariableList.size(); i++)
		{
			String trackedVar = trackedVariableList.get(i).toString();
			
			if(skipNonMAVariables && !isMAVariable(trackedVar))
				continue;
				
		  	String trackedVarVal = null;
			// Same lookup as getXML: rawlist under the shift13 of the variable name, falling back
			// to the request parameter passed through shift13 and URL-decoded.
			if(shifty)
		  	{
			  	String shiftedName = BulkEmailUtils.shift13(trackedVar);
		  		trackedVarVal = rawlist.getProperty(shiftedName);
		  		if (trackedVarVal == null)
		    	{
					try
					{
						trackedVarVal = request.getParameter(shiftedName);
						trackedVarVal = BulkEmailUtils.shift13(trackedVarVal);
						trackedVarVal = URLDecoder.decode(trackedVarVal, "UTF-8");
					} 
					catch(Exception exp){
						if(debug) exp.printStackTrace();
						else System.out.println(exp.getMessage());
					}
		    	}
		  	}
		  	else
			{
				String defaultValue = request.getParameter(trackedVar);
			  	trackedVarVal = rawlist.getProperty(trackedVar, defaultValue);
			}
			
			if(trackedVarVal != null)
			{
			  String expandedVar = expandMAVariable(trackedVar);
					
			  Integer columnType = recipientColumnTypeMap.get(expandedVar.toUpperCase());
			  
			  // A variable whose column was missing from the metadata query is logged and skipped
			  // without advancing index, so the bind positions stay contiguous.
			  if (columnType != null)
			  {
				if (whereClauseSQL.length() > 0)
					whereClauseSQL.append(" and ");
					
				whereClauseSQL.append(expandedVar).append("=?");
				    
				indexAndValueMap.put(new Integer(index), new Column(trackedVarVal, columnType.intValue()));
				    	
				index++;
			
			  } else 
			  {
				System.out.println("PUBLISH: Column type for variable " + expandedVar + " is null. Ignoring variable from the WHERE clause.");
			  }
			}
		}
    	
		return whereClauseSQL.toString();
	}

    /**
     * True as soon as any name is RTC or S1 to S5; an empty list gives false.
     */
    private boolean hasMAvariables(List<String> list) {
    	for (String name :list)
    	{
    		if(isMAVariable(name))
    		{
    			return true;
    		}
    	}
    	
		return false;
	}

	/**
	 * Case-insensitive: "s3" and "rtc" match, "S6" does not.
	 */
	private boolean isMAVariable(String var) 
	{
		final String variable = var.toUpperCase();
		return (
			    variable.equals("RTC") ||
			    variable.equals("S1") ||
			    variable.equals("S2") ||
			    variable.equals("S3") ||
			    variable.equals("S4") ||
			    variable.equals("S5") 
			);
	}

	//Get the expanded name
	private String expandMAVariable(String var) {
		// Maps S1 to S5 to SUBJECT_ID1 to SUBJECT_ID5 and RTC to RESPTRACKING_CD, ignoring case;
		// any other name is returned unchanged, e.g. "email" stays "email".
		String subjectVar= var;
		if(var.equalsIgnoreCase("S1"))
		{
			subjectVar = "SUBJECT_ID1";
		}
		else 
		if(var.equalsIgnoreCase("S2"))
		{
			subjectVar = "SUBJECT_ID2";
		}
		else
		if(var.equalsIgnoreCase("S3"))
		{
			subjectVar = "SUBJECT_ID3";
		}
		else
		if(var.equalsIgnoreCase("S4"))
		{
			subjectVar = "SUBJECT_ID4";
		}
		else
		if(var.equalsIgnoreCase("S5"))
		{
			subjectVar = "SUBJECT_ID5";
		}
		else
	    if(var.equalsIgnoreCase("RTC"))
		{
			subjectVar = "RESPTRACKING_CD";
		}
		
		return subjectVar;
	}

	/**
	 * Expands each variable and joins the results with " , ", e.g. [RTC, s2] gives
	 * "RESPTRACKING_CD , SUBJECT_ID2"; an empty list gives an empty string.
	 */
	private String getCommaSeparatedAndExpandedString(List trackedVariableList) {
		final StringBuilder recipientColums = new StringBuilder(64);
		for (final Object trackedVar : trackedVariableList)
		{
			String subjectVar = expandMAVariable(trackedVar.toString());
		
			if(recipientColums.length() == 0)
				recipientColums.append(subjectVar);
			else
			{
				recipientColums.append(" , ").append(subjectVar);
			}
		}
		
		return recipientColums.toString();
	}

	/**
	 * Binds valueMap entries to parameters j+1 for j from 0 to size-1, converting each string to
	 * the Java type that matches its SQL type. A value that does not parse, such as "abc" for an
	 * INTEGER column, throws and aborts the lookup. Types not handled here, such as DATE, are only
	 * logged, and that parameter is left unset.
	 */
	private PreparedStatement buildPrepareStatement(Connection connection, String sql, Map<Integer,Column> valueMap) throws SQLException
	{
		final PreparedStatement statement = connection.prepareStatement(sql.toString());
		
		final int size = valueMap.size();
		
		for (int j = 0; j<size; j++)
		{
			final Column column =valueMap.get(new Integer(j));
			if (column != null)
			{
				final int type = column.getType();
				
				if((type == java.sql.Types.CHAR) 
				   ||(type == java.sql.Types.VARCHAR)
				   ||(type == java.sql.Types.LONGVARCHAR)
				   )
				  {
					statement.setString(j+1,column.getValue());
				  }
				  else if ((type == java.sql.Types.INTEGER) //maps to java Integer
				  		  ||(type == java.sql.Types.SMALLINT) // maps to java Integer
				  		  ||(type == java.sql.Types.TINYINT)) //maps to java Integer
				  {
					statement.setInt(j+1, Integer.parseInt(column.getValue()));
				  } 
				  else if (type == java.sql.Types.FLOAT) 
				  {
					statement.setFloat(j+1, Float.parseFloat(column.getValue()));
				  }
				  else if (type == java.sql.Types.DOUBLE)
				  {
					statement.setDouble(j+1, Double.parseDouble(column.getValue()));
				  }
				  else if (type == java.sql.Types.BIGINT)
				  {
					statement.setLong(j+1, Long.parseLong(column.getValue()));
				  }
				  else if ((type == java.sql.Types.DECIMAL)
				  		   ||(type == java.sql.Types.NUMERIC))
				  {
					//-- use setBigdecimal rather than setdouble.
					statement.setBigDecimal(j+1, new BigDecimal(column.getValue()));
				  }
				  else if ((type == java.sql.Types.BIT)
				  		   ||(type == java.sql.Types.BOOLEAN))
				  {
					// Boolean.valueOf is true only for "true" in any case, so "1" binds false.
					statement.setBoolean(j+1,Boolean.valueOf(column.getValue()));
				  }	
				  else
				  {
					System.out.println("PUBLISH: Unspported type " + type + " is used in prepared statement.");
				  } 
			}
			
		}
		
		return statement;
	}

	private String generateKey(String moniker, String table, List trackedVariables) 
	{
		// Joins moniker, table and each tracked variable with underscores; any change in them
		// produces a new columnTypeMap entry.
		final StringBuilder key = new StringBuilder(moniker);
		key.append("_").append(table);
		for (final Object object : trackedVariables)
		{
			key.append("_").append(object);
		}
		
		return key.toString();
	}

private void doErrorPage(String id, HttpServletResponse response) throws Exception
  {
    // Sends the browser to error_page with the moniker as id, e.g. "?id=Broadcast_17". A URL
    // containing "#" is reached through a zero-delay Refresh header instead of a redirect; without
    // error_page, a 500 with "No content found" is sent.
    if(error_page != null && error_page.trim().length() != 0)
    {
      final String custom_error_page = error_page+"?id="+id;
      if(custom_error_page.indexOf("#") > -1)
      {
        response.setHeader("Refresh", "0; URL="+custom_error_page);
      }
      else
      {
        response.sendRedirect(custom_error_page);
      } 
      if(debug) {System.out.print("PUBLISH: "); System.out.println("Error Page Redirct: "+custom_error_page); }
    }
    else
    {
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No content found");
    }
  }

/**
 * Forwards the request to the proxy at index sp and copies its answer to the response. The path
 * depends on getEvent, e.g. "wpub" appends "pub?" and the original query string to the proxy base.
 * Unless post is "false", the client address, user agent and proxied=true are appended and the
 * parameters are posted through BulkEmailUtils.postThis; otherwise the URL is opened with a GET.
 */
private void doProxyGet(String server, long sp, HttpServletRequest request, HttpServletResponse response) throws Exception
{
  String purl;
  String browser;
  InputStream rs = null;
  final String post = (request.getParameter("post") == null) ? "true" : request.getParameter("post");
  
  //Determine what type of event
  String pvariant = "pub?";
  String evt = getEvent();
  if(evt.equalsIgnoreCase("wpubp")) 
  {
    pvariant = "pubp?";
  } 
  else if(evt.equalsIgnoreCase("rsspub")) 
  {
    pvariant = "rpub?";					   
  } 
  else if(evt.equalsIgnoreCase("rsspubp")) 
  {
    pvariant = "rpubp?";				
  } 
  else if(evt.equalsIgnoreCase("mpub")) 
  {
    pvariant = "m?";						
  } 
  else if(evt.equalsIgnoreCase("mpubp")) 
  {
    pvariant = "mp?";						
  } 
  
  purl = proxy_list.get((int)sp).toString();
  purl += pvariant+request.getQueryString();
  if(debug) {System.out.print("PUBLISH: "); System.out.println("Proxy URL: "+purl);}
  
  browser = null;
  try
  {
    browser = request.getHeader("user-agent");
  } catch(Exception e) { browser = null; }
  if(browser == null) browser = "";
  
  if(post.equalsIgnoreCase("true"))
  {
    purl += "&RemoteIPAddress="+URLEncoder.encode(request.getRemoteAddr(), "UTF-8");
    purl += "&UserAgent="+URLEncoder.encode(browser, "UTF-8");
    purl += "&proxied=true";
    // Splitting at "?" gives the base URL in parts[0] and the parameter string in parts[1].
    final String[] parts = purl.split("\\?");
    if(debug) { System.out.print("PUBLISH: ");System.out.println("Posting the proxy URL");
                System.out.print("PUBLISH: ");System.out.println("Base Proxy URL - "+parts[0]);
                System.out.print("PUBLISH: ");System.out.println("Proxy Parameters - "+parts[1]); }
    rs = BulkEmailUtils.postThis(parts[0], parts[1]);
  }
  else
  {
  	final URL url = new URL(purl);
	response.setContentType("text/html;charset=utf-8");
    rs = url.openStream();
  }
  response.setContentType("text/html;charset=utf-8");
  BulkEmailUtils.copyStream(rs, response.getOutputStream());
  
}

/**
 * Wraps the value in CDATA, splitting any "]]>" across two sections so it cannot end the first one
 * early, e.g. "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>". The value must not be null.
 */
private static String escapeValue(String value)
{
	return "<![CDATA["+value.replace("]]>", "]]]]><![CDATA[>")+"]]>";
}


/**
 * Holds a bind value exactly as taken from the request, together with the java.sql.Types code of
 * its column; buildPrepareStatement uses the code to pick the setter.
 */
private class Column
{
	private String value;
	private int type;
	
	
	public Column(String value, int type)
	{
		this.value = value;
		this.type = type;
	}
	
	public int getType()
	{
		return type;
	}
	
	public String getValue()
	{
		return value;
	}
}

/**
 * One pending column-type lookup, queued by getWhereClause and consumed by
 * processWhereClauseQueue; key is the columnTypeMap entry the result is stored under.
 */
private class BroadcastWhereClauseLookup
{
	public List trackedVariableList;
	public String key;
	public BulkEmailDataProvider dataProvider;
	public String table;
}

}
