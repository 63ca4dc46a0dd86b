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
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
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

/**
 * Executes the Web Pub servlet
 */
public class PubContent extends HttpServlet {

	/**
	 * Serial version ID.
	 */
	private static final long serialVersionUID = 1L;

   /**
    *  The default 'event' value to use for the web view tracking.  This may be
    *  be overridden in the response processing logic for links that are clicked
    *  on in the document.
    *
    *  @return   The default event returned here is <code>"wpub"</code>.
    */
    public String getEvent() {
        return "wpub";
    }


   /**
    *  The suffix to be appended to the content type when accessing quick preview
    *  techniques.  The default suffix is <code>";nop;wpub"</code>.  Constants that
    *  may be appended are:
    *
    *      <table>
    *        <tr>
    *         <td valign="top">nop</td><td>&nbsp;</td><td>causes links to be left unmolested in AOL and WAP content.</td>
    *        </tr>
    *        <tr>
    *         <td valign="top">wpub</td><td>&nbsp;</td><td>activates the edit box in HTML for removing the web view link.</td>
    *        </tr>
    *        <tr>
    *         <td valign="top">wpubp</td><td>&nbsp;</td><td>deactivates the edit box in HTML for removing the web view link. (on top of the "wpub" option)</td>
    *        </tr>
    *      </table>
    *
    *  @return   The suffix item to append to the content type for quick previews.
    */
    public String getContentSuffix() {
        return ";nop;wpub";
    }

    private static String        driver                 = null;
    private static String        uri                    = null;
    private static String        user                   = null;
    private static String        password               = null;
    
    private static String        link_driver            = null;
    private static String        link_uri               = null;
    private static String        link_user              = null;
    private static String        link_password          = null;
    private static String        link_table             = null;
    
    private static List<String>  proxy_list             = null;
    private static long          proxy_c                = 0;

    private static String        jms_queue              = null;
    private static String        jms_factory            = null;
    private static String        jms_topic              = null;
    private static String        jms_uri                = null;
    private static String        jndi_context           = null;
    private static String        jms_user               = null;
    private static String        jms_password           = null;

    private static String        error_page             = null;
   
    private static boolean       debug                  = false;
    private static Map<String, List<Integer>> columnTypeMap = new ConcurrentHashMap<String, List<Integer>>();
    
	private static ConcurrentMap<String, ReentrantLock> whereProcessingLocks    = new ConcurrentHashMap<String, ReentrantLock>();
	private static ConcurrentMap<String, LinkedBlockingQueue<BroadcastWhereClauseLookup>> whereLookupQueues = new ConcurrentHashMap<String, LinkedBlockingQueue<BroadcastWhereClauseLookup>>();
	private static Map<String, String> serverProperties = new HashMap<String, String>();

    /**
     *  Default method to handle a HTTP POST.  This method is equivalent to
     *  the HTTP GET methods and simply calls the <code>doGet()</code> method.
     *
     *  @param request The HTTP request object.
     *  @param response The HTTP response object.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doGet(request,response);
    }

    /**
     *  Either forwards the user to another page or retrieves a web publication from the
     *  SDM server for rendering to the end user.
     *
     *  @param request The HTTP request object.
     *  @param response The HTTP response object.
     */
    @SuppressWarnings("deprecation")
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        PubTime pubTime = new PubTime();
		Properties rawlist = null;
		BulkEmailServer besIface = null;
		CachedConnection cachedConnection = null;

		String moniker = "";
		String server = null;
		boolean shifty = false;
        boolean trouble = false;
        String remoteIP = request.getRemoteAddr();
        if (remoteIP == null)
        	remoteIP = "";

		try {
			if (!debug)
				debug = ServletUtils.getCollectionThread().getDebug();
		} catch (Exception e) {
			;
		}

		try {
			request.setCharacterEncoding("UTF-8");
			rawlist = ServletUtils.parseProperties(request.getQueryString());
			if (debug)
			{
				System.out.print("PUBLISH: Query String: ");
				System.out.println(request.getQueryString());
	
				System.out.print("PUBLISH: Raw Values: ");
				System.out.println(rawlist);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try
		{
			String ct;
			String browser = null;
			
			try { browser = request.getHeader("user-agent"); } catch (Exception e) { }
			if (browser == null)
				browser = "";

            String id = request.getParameter("id");		
            String rss = request.getParameter("rss");            

            if (id == null) {
                doErrorPage(moniker, response);
                return;
            }
            
            String[] parts = id.split(":");
            server = parts[0];
            moniker = "Broadcast_" + parts[1];
            
            ct = "1";
            
            if (parts.length == 3)
            	ct = parts[2];
            
            if (parts.length == 4)
            	trouble = true;

            long sid = Long.parseLong(server);
            if (sid < 0)
           	{
        		sid = Math.abs(sid);
           		shifty = true;
           	}

                TextLinkManager manager = TextLinkManager.getTextLinkManager(link_table,link_driver,link_uri,link_user,link_password,debug);
           		server = manager.getLink(sid);

        		server = SecurityUtils.decodePassword(server);
            pubTime.recordLink();
            
            if ( (proxy_list != null) )
            {
                long sp = proxy_c % proxy_list.size();
                proxy_c++;
                if (proxy_c > 10000)
                    proxy_c = 0;

                try
                {
                    doProxyGet(server,sp,request,response);
		    pubTime.finish();
        		PubTimePrinter.add(pubTime);
                    return;
                } catch (Exception pf1)
                {
                    pf1.printStackTrace();
                    System.out.println("PUBLISH: Proxy: 1st level proxy failure on " + proxy_list.get((int)sp).toString());
                    int i = 0;
                    while (i < proxy_list.size())
                    {
                        try
                        {
                            System.out.println("PUBLISH: Proxy: Attempting fail over on " + proxy_list.get(i).toString());
                            doProxyGet(server,i,request,response);
			    pubTime.finish();
        			PubTimePrinter.add(pubTime);
                            return;
                        } catch (Exception pf2)
                        {
                            pf2.printStackTrace();
                        }
                        i++;
                    }
                    System.out.println("PUBLISH: Proxy: Catastrophic proxy failure. Nobody is listening. I'm going home.");
                    throw new ServletException(pf1);
                }
            }
            
            if (ct.equalsIgnoreCase("1"))
        		ct = "html";
        	else if (ct.equalsIgnoreCase("2"))
        		ct = "text";
            else if (ct.equalsIgnoreCase("3"))
        		ct = "aol";
            else if (ct.equalsIgnoreCase("4"))
            	ct = "wap";
            else
        		ct = "html";
            
            ct += getContentSuffix();

			cachedConnection = CachedConnection.getCachedConnection(server);
			besIface = cachedConnection.getConnection();
            pubTime.recordCachedConnection();
			BulkEmailBroadcast b = BroadcastAndHistoryCache.getBroadcast(besIface, moniker);
			pubTime.recordBroadcast();

			boolean webEnabled = (Boolean.valueOf(b.getProperty("WebEnabled", "false"))).booleanValue();
			
			if (!webEnabled)
			{
				if (cachedConnection != null)
				{
                    cachedConnection.releaseConnection();
                    cachedConnection = null;
					besIface = null;
				}
				System.out.println("PUBLISH: Deny URL: " + request.getRequestURL() + "?" + request.getQueryString());
				throw new ServletException(ServletUtils.getProperties().getProperty("NotWebEnabled.txt"));
			}

			try
			{
				InputStream is = null;
				StringBuilder bf;
				PrintWriter out;

				if (debug)
					System.out.println("PUBLISH: Starting to format web content.");

				String xml = "";
			
				try
				{
					xml = getXML(besIface,b,request,shifty);
				} catch (Exception ce)
				{
					String errURL = getServerProperty(besIface,"WebPublicationErrorURL", null);

                    		if (errURL != null)
                    		{
                    			response.sendRedirect(errURL);
                    			return;
                    		}
                    		else
						throw ce;
				}
				pubTime.recordXmlPreparation();

				if (getServerProperty(besIface,"WebPublicationDebug", "false").equalsIgnoreCase("true"))
				{
					try
					{
                    					out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(),"UTF-8"));
						out.print(xml);
						out.flush();
					} catch (Exception ignore)
					{
						ignore.printStackTrace();
					}

                    			response.setContentType("text/xml");
                    			return;
				}
				
				// The server formats the content unless the 'client' parameter
				// or the 'ClientSideWebPublication' server setting is "true".
				
				String cv = request.getParameter("client");
				if (cv == null)
				{
					cv = getServerProperty(besIface,"ClientSideWebPublication", cv);
					if ((cv != null) && debug)
						System.out.println("PUBLISH: Value of 'ClientSideWebPublication' is " + cv);
				}
				
				if ((cv != null) && cv.equalsIgnoreCase("true"))
				{
					if (debug)
						System.out.println("PUBLISH: Formatting web content on the client.");
                                    
                 			File f = BulkEmailUtils.getQuickPreview(besIface, b, ct, xml);
                  			is = new FileInputStream(f);
                  		}
				else
				{
					if (debug)
						System.out.println("PUBLISH: Formatting web content on the server.");

					BulkEmailServerRemoteStream rs = besIface.getQuickPreview(moniker, ct, xml);
					is = new BulkEmailServerStreamAdapter(rs);
				}
				pubTime.recordXmlTransformation();
		
				if (ct.indexOf("text") != -1)
				{
                    			response.setContentType("text/html;charset=utf-8");
					String td = BulkEmailUtils.getStreamString(is, "UTF-8");
				
          				 // Let AolContentTidyLinkEditor fix up the links in the text content.

					bf = new StringBuilder(td);
					AolContentTidyLinkEditor.fixupLinks(bf);
					td = bf.toString().trim();
				
                    			// Text content is shown preformatted in an HTML page.

					td = "<html><body><pre>" + td + "</pre></body></html>";
                      
                    			out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(),"UTF-8"));
					out.print(td);
					out.flush();
				}
				else
				{
                    			response.setContentType("text/html;charset=utf-8");
					BulkEmailUtils.copyStream(is, response.getOutputStream() );
                    		}
				
				if (cachedConnection != null)
				{
                    cachedConnection.releaseConnection();
                    cachedConnection = null;
					besIface = null;
				}
			} catch (Exception e)         
			{
                System.out.println("PUBLISH: Failure URL: " + request.getRequestURL() + "?" + request.getQueryString());
				if (e.getMessage() != null)
					System.out.println("PUBLISH: ERROR: " + e.getMessage());
				if (cachedConnection != null)
				{
                    cachedConnection.releaseConnection();
                    cachedConnection = null;
					besIface = null;
				}
				throw new Exception(ServletUtils.getProperties().getProperty("PublicationFailure.txt"));
			}

			// Let's get done with the heavy lifting and record the fact that we
			// published a Broadcast.

			if (b instanceof BulkEmailDynamicBroadcast)
			{
                Properties plist2 = new Properties();
				BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)b;
				String table        = db.getResponseTable();
				String evt          = getEvent();
                    
                Enumeration e = request.getParameterNames();
                StringBuilder sb = new StringBuilder("link");
                String meLinkyLinky = request.getRequestURL().toString() + "?id=" + request.getParameter("id");

                while (e.hasMoreElements()) {
                	String name = (String)e.nextElement(); 

                	if (name.equalsIgnoreCase("id"))
                		continue;
                            
                    String value = request.getParameter(name);

                    if ( name.equalsIgnoreCase("RemoteIPAddress") ) {
                    	remoteIP = value;
                    	continue;
                    }

                    if ( name.equalsIgnoreCase("UserAgent") ) {
                    	browser = value;
                    	continue;
                    }

                    if (shifty)
                    {
                       	name  = BulkEmailUtils.shift13(name);
                        value = BulkEmailUtils.shift13(value);
                    }
                            
                    try {
                    	if (rawlist != null)
                        {
                    		if (shifty)
                    		{
                    			value = rawlist.getProperty(BulkEmailUtils.shift13(name),value);
                    			value = BulkEmailUtils.shift13(value);
                    		}
                    		else
                    			value = rawlist.getProperty(name,value);
                        }
                    } catch (Exception ignore) { }

                    plist2.setProperty( name, value );
                    sb.append( name );
                }
                                
                String evt2 = "";
                if (!getEvent().equalsIgnoreCase("wpub") && !getEvent().equalsIgnoreCase("wpubp"))
                    trouble = false;
                if (trouble)
                {
                	if (getContentSuffix().indexOf("nop") != -1)
                		evt2 = "click";
                	else
						evt2 = "pclick";
                }

				if (table != null && !table.equals("")) 
				{
					if (debug)
                {
					System.out.print("PUBLISH: Response Table: " + table);
					System.out.println(" , Event: " + getEvent());
                }

					// Prepare and institute response tracking for this broadcast.

					String v;
					BulkEmailResponseRecord r  = new BulkEmailResponseRecordImpl();
					BulkEmailResponseRecord r2 = new BulkEmailResponseRecordImpl();
					
					v = remoteIP;
					plist2.setProperty("RemoteIPAddress",   v != null ? v : "");

					v = request.getRemoteHost();
					plist2.setProperty("RemoteHost",   v != null ? v : "");

					v = request.getRemoteUser();
					plist2.setProperty("RemoteUser",   v != null ? v : "");

					plist2.setProperty("Browser",      browser);
                    plist2.setProperty("Broadcast",    moniker);
				    plist2.setProperty("ct",           ct.replaceAll(";nop",""));
                    plist2.setProperty("link", meLinkyLinky);

					r.setProperties(plist2);
					r.setDriver(driver);
					r.setURI(uri);
					r.setTable(table);
					r.setUserid(user);
					r.setPassword(password);
					r.setEvent(evt);
					r.setTime(System.currentTimeMillis());
					
					r2.setProperties(plist2);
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
					r2.setColumnSignature(sb.toString() + getEvent());
						
					if (debug)
					{
						System.out.println("PUBLISH: Recorded Values: " + plist2);
						System.out.println("PUBLISH: (Feed) Response Table Signature - " + r.getColumnSignature());
					}
						
					DataCollectionThread dt = ServletUtils.getCollectionThread(debug);
					dt.addRecord(r);

					if (rss != null)
					{
						try
						{
							RssFeedDefinition feed = besIface.getRssFeedDefinition(rss);
							String feedTable = feed.getResponseTable();
							r2.setTable(feedTable);
							dt.addRecord(r2);
						} catch (Exception re)
						{
							re.printStackTrace();
						}
					}
					else if (trouble)
					{
						r2.setEvent(evt2);
						dt.addRecord(r2);
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			if (cachedConnection != null)
			{
				cachedConnection.releaseConnection();
                cachedConnection = null;
				besIface = null;
			}
			try
			{
				doErrorPage(moniker,response);
			} catch (Exception ee)
			{
				throw new ServletException(e.getMessage());
			}
		}
        pubTime.finish();
        PubTimePrinter.add(pubTime);
    }
	
	
	/**
	 * Returns a property from the SDM server. The value is 
	 * cached locally to prevent having to go to the server every time
	 * we want the value. 
	 * 
	 * @param sdmServer SDM server connection
	 * @param name Name of property
	 * @param defaultValue Default value if property is not set.
	 * @return Property value
	 * @throws RemoteException If the server call fails
	 */
	private String getServerProperty(BulkEmailServer sdmServer,
			String name,
			String defaultValue) throws RemoteException {
		String value = serverProperties.get(name);
		
		if ( value == null )
		{
			value = sdmServer.getServerProperty(name, defaultValue);

			if (debug)
				System.out.println("PUBLISH: Retrieved a property from SDM server: " + name + "=" + value);

			if (value != null)
				serverProperties.put(name, value);
			else
				serverProperties.put(name, "_null_");
		}
		else if ( value.equals("_null_") )
		{
			return null;
		}
		return value;
	}


	public void init()
	{
        driver      = getServletConfig().getInitParameter("driver");
        uri         = getServletConfig().getInitParameter("uri");
        user        = getServletConfig().getInitParameter("user");
        password    = getServletConfig().getInitParameter("password");

        link_driver      = getServletConfig().getInitParameter("link_driver");
        link_uri         = getServletConfig().getInitParameter("link_uri");
        link_user        = getServletConfig().getInitParameter("link_user");
        link_password    = getServletConfig().getInitParameter("link_password");
        link_table       = getServletConfig().getInitParameter("link_table");
        
        String pl = getServletConfig().getInitParameter("proxy_list");
        if ( (pl != null) && (pl.trim().length() > 0) )
        {
            String[] pa = pl.split(",");
            proxy_list = new ArrayList<String>();
            for (int i = 0; i < pa.length; i++)
            {
                proxy_list.add(pa[i].trim());
            }
        }

        error_page       = getServletConfig().getInitParameter("error_page");

        jms_queue        = getServletConfig().getInitParameter("jmsqueue");
        jms_factory      = getServletConfig().getInitParameter("jmsfactory");
        jms_topic        = getServletConfig().getInitParameter("jmstopic");
        jms_uri          = getServletConfig().getInitParameter("jmsuri");
        jndi_context     = getServletConfig().getInitParameter("jndicontext");
        jms_user         = getServletConfig().getInitParameter("jmsuser");
        jms_password     = getServletConfig().getInitParameter("jmspassword");

        String debug_str = getServletConfig().getInitParameter("debug");

        if ( (debug_str == null) || debug_str.equalsIgnoreCase("false") )
            debug = false;
        else
            debug = true;

        System.out.println("PUBLISH: Debug mode is " + debug);
        PubTimePrinter.setDebug(debug);

        try {
            ServletJMSUtils.validateJMSQueue(jndi_context, jms_uri, jms_factory, jms_queue, jms_user, jms_password);
        } catch (Exception qe) {
            jms_queue = "";
        } catch (NoClassDefFoundError nf) {
            jms_queue = "";
        }

        try {
            ServletJMSUtils.validateJMSTopic(jndi_context, jms_uri, jms_factory, jms_topic, jms_user, jms_password);
        } catch (Exception te) {
            jms_topic = "";
        } catch (NoClassDefFoundError nf) {
            jms_topic = "";
        }
        	
	}

	
	private String getXML(BulkEmailServer server, BulkEmailBroadcast b, HttpServletRequest request, boolean shifty) throws java.rmi.RemoteException
	{   
        StringWriter out = new StringWriter();

		out.write("<TABLE>\n");
		out.write("<MERGEDATA>\n");

		Connection connection = null;
		boolean hasData = false;
		boolean pdebug = getServerProperty(server,"WebPublicationDebug", "false").equalsIgnoreCase("true");

		try
		{
		    	
			        // Let's first check for overrides to submitted URL and default values
			
			if (getServerProperty(server,"AllowURLCustomizations","true").equalsIgnoreCase("true"))
			{
				String xmldat = request.getParameter("xmldat");
				if (xmldat != null)
					return xmldat;
				
				Enumeration e = request.getParameterNames();
				hasData = true;

				while (e.hasMoreElements())
				{
					String k = e.nextElement().toString();
					String v = request.getParameter(k);
					v = v.trim();

                		if (shifty)
               			{
                    			k = BulkEmailUtils.shift13(k);
                    			v = BulkEmailUtils.shift13(v);
               			}

				k = k.toUpperCase();

				out.write("<" + k + ">");
				// Values are decoded twice and written as CDATA
                v = URLDecoder.decode(v, "UTF-8");
                v = URLDecoder.decode(v, "UTF-8");
                String tempValue = v;
                if (Boolean.getBoolean("enableEntityEscape"))
                    tempValue = BulkEmailUtils.escape(v);
				out.write(escapeValue(tempValue));
				out.write("</" + k + ">\n");

				out.write("<" + k + "_URL>");
                        try
                        {
                        tempValue = URLEncoder.encode(URLEncoder.encode(v, "UTF-8"), "UTF-8");
					out.write(escapeValue(tempValue));
				        } catch (Exception ex)
				{
					ex.printStackTrace();
				}
				out.write("</" + k + "_URL>\n");
			}
		} else
		{

			/* Let's first check for overrides to submitted URL and default values */
			/* in the history table.												 */

			List historyRecords = BroadcastAndHistoryCache.getHistoryRecords(server,b.getMoniker());
			if (historyRecords != null)
				for (int i = 0; i < historyRecords.size() && !hasData; i++)
				{
					try
					{
						HistoryRecord historyRecord = (HistoryRecord)historyRecords.get(i);
						BulkEmailDataProvider dataProvider = historyRecord.getDataProvider();

						DataSource dataSource = PubContentConnectionPool.getDataSource(dataProvider);
						String table = historyRecord.getTable();
				
						connection = dataSource.getConnection();
						Statement stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY );

						// Build the where clause for executing the query
						String whereClause = getWhereClause(request, server, b, dataProvider, table, shifty);
						String sql = "select * from " + table + " where " + whereClause;
			
						if (pdebug)
						{
							out.write("<WHEREC>" + whereClause + "</WHEREC>\n");
							out.write("<SQL>" + sql + "</SQL>\n");
						}

						ResultSet rs = stmt.executeQuery(sql);
						if (rs.next())
						{
							// Results are buffered in memory and only written
							// when exactly one row matches.

							ResultSetMetaData rsmd;
							StringBuilder builder;

							rsmd = rs.getMetaData();
							builder  = new StringBuilder(300);
							int totalColumn = rsmd.getColumnCount();

							for (int z = 0; z < totalColumn; z++) {
								String col = rsmd.getColumnName(z+1);
								String val = rs.getString(z+1);
								if (val == null) 
									val = "";
                                    			val = val.trim();

                                    		String kolumn = col.toUpperCase();

                                    		builder.append("<").append(kolumn).append(">");
                                    		builder.append(BulkEmailUtils.escape(val));
                                    		builder.append("</").append(kolumn).append(">\n");

                                    		builder.append("<").append(kolumn).append("_URL>");
                                    		try
                                    		{
                                        		builder.append(URLEncoder.encode(URLEncoder.encode(val,"UTF-8"),"UTF-8"));
                                    		} catch (Exception ex)
                                    		{
                                        		System.out.println("PUBLISH: Exception while encoding value " + val +
                                       		    " from recipient table " + table);
                                        		ex.printStackTrace();
                                    		}
                                    		builder.append("</").append(kolumn).append("_URL>\n");

							String altKey = null;

                                                  	if (kolumn.startsWith("SUBJECT_ID"))
                                                          	altKey = kolumn.toUpperCase().replaceAll("SUBJECT_ID","S");

							if (kolumn.equalsIgnoreCase("RESPTRACKING_CD"))
								altKey = "RTC";
                            			
							if (altKey != null)
							{
								builder.append("<").append(altKey).append(">");
								builder.append(BulkEmailUtils.escape(val));
								builder.append("</").append(altKey).append(">\n");

								builder.append("<").append(altKey).append("_URL>");
								try
								{
                                            			builder.append(URLEncoder.encode(URLEncoder.encode(val,"UTF-8"),"UTF-8"));
								} catch (Exception ex)
								{
									ex.printStackTrace();
								}
								builder.append("</").append(altKey).append("_URL>\n");
							}
						}

							if (!rs.next())
							{
								out.write(builder.toString());
								hasData = true;
							  
								rs.close();
								connection.close();
								connection = null;
							}
						}
					}
					catch(Exception e)
					{
						if (pdebug)
							out.write("<ERROR>" + e.getMessage() + "</ERROR>\n");
						e.printStackTrace();
					}
					finally
					{
						if (connection != null)
						{
							try { connection.close(); } catch (Exception exp) { }
						}
					}
				}

			if (!hasData)
			{
				try
				{
					// Check the tracking passed into the URL against
					// the broadcast table.

					BulkEmailDataProvider dataProvider = b.getProvider();

					DataSource dataSource = PubContentConnectionPool.getDataSource(dataProvider);
					String table = b.getTable();
				
					connection = dataSource.getConnection();
					Statement stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY );

					// Build the where clause for executing the query
					String whereClause = getWhereClause(request, server, b, dataProvider, table, shifty);
					String sql = "select * from " + table + " where " + whereClause;
		    	
					if (pdebug)
					{
						out.write("<WHEREC>" + whereClause + "</WHEREC>\n");
						out.write("<SQL>" + sql + "</SQL>\n");
					}

					ResultSet rs = stmt.executeQuery(sql);
					if (rs.next())
					{
		    		
						StringBuilder builder = new StringBuilder(300);
						ResultSetMetaData rsmd = rs.getMetaData();
						int totalColumn = rsmd.getColumnCount();

						for (int z = 0; z < totalColumn; z++)
						{
							String col = rsmd.getColumnName(z+1);
							String val = rs.getString(z+1);
							if (val == null) val = "";
							val = val.trim();

							String k = col.toUpperCase();

							builder.append("<").append(k).append(">");
							builder.append(BulkEmailUtils.escape(val));
							builder.append("</").append(k).append(">\n");
							
							builder.append("<").append(k).append("_URL>");
							try
							{
								builder.append(URLEncoder.encode(URLEncoder.encode(val,"UTF-8"),"UTF-8"));
							} catch (Exception ex)
							{
                                System.out.println("PUBLISH: Exception while encoding value " + val +
                               		    " from recipient table " + table);
								ex.printStackTrace();
							}
							builder.append("</").append(k).append("_URL>\n");
						}

						if (rs.next())
							throw new Exception(ServletUtils.getProperties().getProperty("MoreThanOneRecord.txt"));

						out.write(builder.toString());
						hasData = true;
		    		
						rs.close();
						connection.close();
						connection = null;
					}
				} catch (Exception e)
				{
					if (pdebug)
						out.write("<ERROR>" + e.getMessage() + "</ERROR>\n");
					e.printStackTrace();
				}
			}
		}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			out.write("</MERGEDATA>\n");
			out.write("</TABLE>\n");
		    	
			try
			{
				if (connection != null)
					connection.close();
			} catch (Exception ignore) { }
		}

		if (!hasData && (b.getLastExecutionTime() > 0))
			if (getServerProperty(server,"AllowNullCustomizations","true").equalsIgnoreCase("false"))
				throw new java.rmi.RemoteException("Web content not found.");

		return out.toString();
	}

	private String getWhereClause(HttpServletRequest request, BulkEmailServer server, BulkEmailBroadcast broadcast, BulkEmailDataProvider dataProvider, String table, boolean shifty)
		throws Exception 
	{
		// A processing queue per data provider keeps only one thread at a time
		// querying the column types for the columnTypeMap cache.

		String key = generateKey(broadcast.getMoniker(), table, broadcast.getTrackedVariables());
		List<Integer> recipientColumnTypeList = columnTypeMap.get(key);
		
		if (recipientColumnTypeList == null)
		{
			BroadcastWhereClauseLookup lookup = new BroadcastWhereClauseLookup();
			lookup.key = key;
			lookup.trackedVariableList = broadcast.getTrackedVariables();
			lookup.dataProvider = dataProvider;
			lookup.table = table;
			
			// Access or create the queue and lock for the dataProvider
			String lockingKey = dataProvider.getDriver() + "-" + dataProvider.getURI() + "-" + dataProvider.getUserID();
			LinkedBlockingQueue<BroadcastWhereClauseLookup> queue = whereLookupQueues.get(lockingKey);
			if ( queue == null )
			{
				whereLookupQueues.putIfAbsent(lockingKey, new LinkedBlockingQueue<BroadcastWhereClauseLookup>());
				queue = whereLookupQueues.get(lockingKey);
			}
			queue.put(lookup);
			
			ReentrantLock lock = whereProcessingLocks.get(lockingKey);
			if ( lock == null )
			{
				whereProcessingLocks.putIfAbsent(lockingKey, new ReentrantLock());
				lock = whereProcessingLocks.get(lockingKey);
			}
			
			lock.lock();
			try
			{
				// We may be waiting for the lock for a long time
				// and another thread may have added the key to the cache
				// so we double check before trying to process the queue.
				recipientColumnTypeList = columnTypeMap.get(key);
				if (recipientColumnTypeList == null)
				{
					processWhereClauseQueue(queue);
					recipientColumnTypeList = columnTypeMap.get(key);
				}
			}
			finally
			{
				lock.unlock();
			}
		}
		return buildWhereClause(request, broadcast.getTrackedVariables(), recipientColumnTypeList, server, shifty);
	}
	
	/**
	 * Processes a queue to fill in the columnTypeMap, one lookup at a time over
	 * a single connection to the data source.
	 * @param queue The queue to process.
	 * @throws Exception Should there be any issues that occur during processing.
	 */
	private void processWhereClauseQueue(LinkedBlockingQueue<BroadcastWhereClauseLookup> queue) throws Exception
	{
		Connection dbConnection = null;
		Statement stmt = null;
		try
		{
			BroadcastWhereClauseLookup lookup = queue.poll();
			if (lookup != null)
			{
				do
				{
					// This next check is for a condition when another thread is
					// started on the same queue before the current thread completes
					// the processing of the queue.
					if ( !columnTypeMap.containsKey(lookup.key) )
					{
						if (dbConnection == null)
						{
							dbConnection = ServletUtils.getDataConnection(lookup.dataProvider.getDriver(),
														 lookup.dataProvider.getURI(),
														 lookup.dataProvider.getUserID(),
														 lookup.dataProvider.getPassword());
							stmt = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY );
						}
						List<Integer> recipientColumnTypeList = new ArrayList<Integer>();
						String recipentColumns = getCommaSeparatedAndExpandedString(lookup.trackedVariableList);

						ResultSet rs = null;
						String sql = "";
						try
						{
							sql = " select " + recipentColumns + " from " + lookup.table + " where 1=2 ";

							if (debug)
							{
								System.out.println("PUBLISH: Executing a query to determine the data types.");
								System.out.print("PUBLISH: Query: ");
								System.out.println(sql);
							}

							rs = stmt.executeQuery(sql);

							ResultSetMetaData rsmd = rs.getMetaData();
							
							int intColumns = 1;
							int chrColumns = 0;

							for (int i=0; i < rsmd.getColumnCount(); i++)
							{
								int colDataType = rsmd.getColumnType(i+1);

								if (colDataType == java.sql.Types.INTEGER || 
								    colDataType == java.sql.Types.DOUBLE  ||
								    colDataType == java.sql.Types.FLOAT   ||
								    colDataType == java.sql.Types.DECIMAL ||
								    colDataType == java.sql.Types.NUMERIC ||
								    colDataType == java.sql.Types.BOOLEAN ||
								    colDataType == java.sql.Types.SMALLINT ||
								    colDataType == java.sql.Types.BIGINT  ||
								    colDataType == java.sql.Types.TINYINT
								    )
									recipientColumnTypeList.add(Integer.valueOf(intColumns));
								else if (colDataType == java.sql.Types.CHAR ||
										colDataType == java.sql.Types.VARCHAR ||
										colDataType == java.sql.Types.LONGVARCHAR 
										)
									recipientColumnTypeList.add(Integer.valueOf(chrColumns));
								else
									recipientColumnTypeList.add(Integer.valueOf(chrColumns));
							}
							columnTypeMap.put(lookup.key, recipientColumnTypeList);

						} catch (SQLException ne)
						{
							ne.printStackTrace();
							throw ne;
						}
						finally
						{
							rs.close();
						}
					}
					
					lookup = queue.poll();
				} while (lookup != null);
			}
		}
		finally
		{
			try { dbConnection.close(); } catch (Exception e) { }
		}
	}
	
	private String buildWhereClause(HttpServletRequest request, List trackedVariableList, List<Integer> recipientColumnTypeList, BulkEmailServer server, boolean shifty) throws java.rmi.RemoteException
	{
		// Server property 'AllVariablesInWhereClause' (default false) decides whether
		// all tracked variables or only the MA variables are used.
		StringBuilder whereClauseSQL = new StringBuilder(64);

		////////////////////////////////////////////////
		// MA compatible where clause determination
		////////////////////////////////////////////////
		// If there are MA variables in the tracked variables list, only those
		// are added to the query; non-MA variables (ex. EMAILADDRESS) are
		// ignored unless 'AllVariablesInWhereClause' is true.
		
		boolean processAllVariables = Boolean.parseBoolean(getServerProperty(server, "AllVariablesInWhereClause", "false"));
		boolean skipNonMAVariables = hasMAvariables(trackedVariableList) && !processAllVariables;

		List<String> recipientColumnList = new ArrayList<String>();

		for (Object var : trackedVariableList)
		{
			String subjectVar = expandMAVariable(var.toString());
			recipientColumnList.add(subjectVar);
		}

		for (int i=0; i<trackedVariableList.size(); i++)
		{
			String trackedVar = trackedVariableList.get(i).toString();
			if (skipNonMAVariables && !isMAVariable(trackedVar))
			{
				// skip non MA variables for MA friendliness
				continue;
			}
			String trackedVarVal = null;
			
			if (shifty)
			{
				try { 
					trackedVarVal = (request.getParameter(BulkEmailUtils.shift13(trackedVar)));
                	trackedVarVal = BulkEmailUtils.shift13(trackedVarVal);
                	trackedVarVal = URLDecoder.decode(trackedVarVal, "UTF-8");
                	trackedVarVal = URLDecoder.decode(trackedVarVal, "UTF-8");
				} catch (Exception e) {
					if (debug)
						e.printStackTrace();
				}
			}
			else
			{
				trackedVarVal = request.getParameter(trackedVar);
			}

			if (trackedVarVal == null)
			{
				// skip adding this to the query
			}
			else 
			{
				if (whereClauseSQL.length()>0)
					whereClauseSQL.append(" and ");
				// Numeric columns take the value unquoted only when it is a number
				if (recipientColumnTypeList.get(i).intValue() == 1
						&& trackedVarVal.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?"))
				{
					whereClauseSQL.append(recipientColumnList.get(i));
					whereClauseSQL.append(" = ");
					whereClauseSQL.append(trackedVarVal);
				} else
				{
					whereClauseSQL.append(recipientColumnList.get(i));
					whereClauseSQL.append(" = '");
					whereClauseSQL.append(trackedVarVal.replace("'", "''"));
					whereClauseSQL.append("'");
				}
			}
		}
		return whereClauseSQL.toString();
	}
	
	/**
	 * Determines if there is an MA specific variable as part of
	 * the list of variables that must be processed.
	 * @param list the names of the variables to process
	 * @return returns true if the list contains a special MA variable.
	 */
	private boolean hasMAvariables(List<String> list)
	{
		for (String name : list)
		{
			if (isMAVariable(name))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Determines if the variable is a special MA variable
	 * @param var the variable name
	 * @return true for RTC and S1 to S5, ignoring case
	 */
	private boolean isMAVariable(String var)
	{
		String variable = var.toUpperCase();
		return  variable.equals("RTC") ||
				variable.equals("S1") || 
                variable.equals("S2") ||
                variable.equals("S3") ||
                variable.equals("S4") ||
                variable.equals("S5");
	}
	
	/**
	 * Determines if the variable is an MA short hand variable
	 * and if so returns the MA equivalent form based on the table convention.
	 * This mapping is basically done for S1 -> SUBJECT_ID1 etc.
	 * @param var the variable name to expand.
	 * @return returns the proper MA name or the same name that was already sent in if it is already the proper name or unknown.
	 */
	private String expandMAVariable(String var)
	{
		String subjectVar = var;

		if (var.equalsIgnoreCase("S1"))
		    subjectVar = "SUBJECT_ID1";
		else if (var.equalsIgnoreCase("S2"))
		    subjectVar = "SUBJECT_ID2";
		else if (var.equalsIgnoreCase("S3"))
		    subjectVar = "SUBJECT_ID3";
		else if (var.equalsIgnoreCase("S4"))
		    subjectVar = "SUBJECT_ID4";
		else if (var.equalsIgnoreCase("S5"))
		    subjectVar = "SUBJECT_ID5";
		else if (var.equalsIgnoreCase("RTC"))
			subjectVar = "RESPTRACKING_CD";

		return subjectVar;
	}
	
	/**
	 * Builds a comma separated list of the variables that can be used in
	 * a select query. This method utilizes the expandMAVariable method to 
	 * map and expand any variables that should be in the MA variable set.
	 * @param trackedVariableList The list of variables that are being received by the calling method.
	 * @return the comma separated string with no starting or ending qualifier characters (e.g. no [,],{,} etc.).
	 */
	private String getCommaSeparatedAndExpandedString(List trackedVariableList)
	{
		StringBuilder recipentColums = new StringBuilder(64);
		for (Object trackedVar : trackedVariableList)
		{
			String subjectVar = expandMAVariable(trackedVar.toString());

			if (recipentColums.length()==0)
				recipentColums.append(subjectVar);
			else
			{
				recipentColums.append(" , ");
				recipentColums.append(subjectVar);
			}
		}
		return recipentColums.toString();
	}

	private String generateKey(String moniker, String table, List trackedVariables)
	{
		StringBuilder key = new StringBuilder(moniker);
		key.append("_");
		key.append(table);
		for (Object object : trackedVariables)
		{
			key.append("_");
			key.append(object);
		}
		return key.toString();
	}

    private void doErrorPage(String id, HttpServletResponse response) throws Exception
    {
        if (error_page != null && error_page.trim().length() != 0)
        {
		// Construct the target URL for redirection to the error page
		String custom_error_page=error_page + "?id=" + id;
		        
		// Here we check for the presence of an inner link on the error page
		if(custom_error_page.indexOf("#")>-1)
    		{
    			// URLs with an inner link are redirected through the 'Refresh' header
    			response.setHeader("Refresh", "0; URL=" + custom_error_page);
    		}
    		else
    		{
    			// This the default approach 
			response.sendRedirect(custom_error_page);
		}

		if (debug)
		        System.out.println("PUBLISH: Error Page Redirct: " + custom_error_page);
        }
        else
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No content found");
    }
    
    private void doProxyGet(String server, long sp, HttpServletRequest request,
        HttpServletResponse response) throws Exception
    {
        String post = request.getParameter("post");
        if (post == null)
            post = "true";

        String pvariant = "pub?";
        String evt = getEvent();

        if (evt.equalsIgnoreCase("wpubp"))
            pvariant = "pubp?";
        else if (evt.equalsIgnoreCase("rsspub"))
            pvariant = "rpub?";
        else if (evt.equalsIgnoreCase("rsspubp"))
            pvariant = "rpubp?";
        else if (evt.equalsIgnoreCase("mpub"))
        	pvariant = "m?";
        else if (evt.equalsIgnoreCase("mpubp"))
        	pvariant = "mp?";
        	    	
        String purl = proxy_list.get((int)sp).toString();

        purl += pvariant + request.getQueryString();
                
        if (debug)
		System.out.println("PUBLISH: Proxy URL: " + purl);

	InputStream rs = null;
	String browser = null;
			
	try { browser = request.getHeader("user-agent"); } catch (Exception e) { }
	if (browser == null)
		browser = "";

        if (post.equalsIgnoreCase("true"))
        {
        	purl += "&RemoteIPAddress=" + URLEncoder.encode(request.getRemoteAddr(),"UTF-8");
        	purl += "&UserAgent=" + URLEncoder.encode(browser,"UTF-8");
        	purl += "&proxied=true";
        	String[] parts = purl.split("\\?");

        	if (debug)
        	{
        		System.out.println("PUBLISH: Posting the proxy URL");
			System.out.println("PUBLISH: Base Proxy URL - " + parts[0]);
			System.out.println("PUBLISH: Proxy Parameters - " + parts[1]);
		}

            	rs = BulkEmailUtils.postThis(parts[0], parts[1]);
            } else
            {
		URL url = new URL(purl);
            	response.setContentType("text/html;charset=utf-8");
            	rs = url.openStream();
            }

            response.setContentType("text/html;charset=utf-8");
	    BulkEmailUtils.copyStream(rs, response.getOutputStream());
    }

		
    private static String escapeValue(String value)
    {
        // Values are wrapped in CDATA instead of being escaped
        return "<![CDATA["+value+"]]>";
    }
        
    private class BroadcastWhereClauseLookup
    {
		/**
		 * The list of tracked variables
		 */
		public List trackedVariableList;

		/**
		 * The cache key
		 */
		public String key;

    	/**
    	 * The data provider
    	 */
    	public BulkEmailDataProvider dataProvider;

    	/**
    	 * The table
    	 */
    	public String table;
    }
}
