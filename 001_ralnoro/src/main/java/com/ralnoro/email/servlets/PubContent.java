/*
 * Serves a broadcast's content as a web page for a request whose id names a link key, a broadcast
 * number and an optional content type. The link key is resolved through TextLinkManager to a
 * server address. The request is then either forwarded round-robin to a configured proxy list, or
 * handled directly over a cached BulkEmailServer connection. Handled directly, getXML builds merge
 * data XML from the URL parameters or from one matching database record, the server merges it with
 * the broadcast template, and the result is streamed back. After a page is served, a dynamic
 * broadcast queues one or two response records on the data collection thread. Settings live in
 * static fields that init fills and all instances share, and failures end in doErrorPage.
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
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class for Servlet: PubContent
 *
 */
public class PubContent extends HttpServlet {
        private static final long serialVersionUID = 1L;
        
        /**
         * Event name written into every response record; doGet also uses it to decide whether a
         * four-part id counts as a click, and doProxyGet uses it to choose the proxy path variant.
         */
        public String getEvent() { return "wpub"; }
        
        /**
         * Appended to the content type passed to the server; doGet looks for "nop" in it to choose
         * between the "click" and "pclick" event names.
         */
        public String getContentSuffix() { return ";nop;wpub"; }
        
        /**
         * Database settings copied into each response record so the collection thread knows where
         * to write it.
         */
        private static String driver=null;						
        private static String uri=null;							
        private static String user=null;						
        private static String password=null;					
        /**
         * Settings handed to TextLinkManager.getTextLinkManager for turning the numeric link key
         * of an id into a server address.
         */
        private static String link_driver=null;					
        private static String link_uri=null;					
        private static String link_user=null;					
        private static String link_password=null;
        private static String link_table=null;
        /**
         * Proxy base URLs from the comma-separated proxy_list parameter; it stays null when the
         * parameter is absent or blank, and then requests are handled locally.
         */
        private static Vector proxy_list=null;
        /**
         * Round-robin counter shared by all requests; doGet takes it modulo the list size to pick
         * the first proxy to try.
         */
        private static long proxy_c=0;
        
        /**
         * JMS and JNDI settings copied into each response record; init blanks the queue or topic
         * name when it cannot be validated.
         */
        private static String jms_queue=null; 	
        private static String jms_factory=null;	
        private static String jms_topic=null; 	
        private static String jms_uri=null; 	
        private static String jndi_context=null;
        private static String jms_user=null;		
        private static String jms_password=null;	
        
        /**
         * Base URL for doErrorPage; when null or blank, a 500 status is sent instead.
         */
        private static String error_page=null;	
        
        /**
         * Static, so once any request or init turns it on, logging stays on for every instance.
         */
        private static boolean debug=false;
		
        
        /* (non-Java-doc)
         * @see javax.servlet.http.HttpServlet#HttpServlet()
         */
        public PubContent() {
                super();
        }   	
        
        /* (non-Java-doc)
         * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
         */
        public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
                // POST is handled exactly like GET, so parameters may arrive in either the query
                // string or a form body.
                doGet(request, response);
        }  
        
        /* (non-Java-doc)
         * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
         */
        public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            // Raw query string values parsed by ServletUtils.parseProperties; when building the
            // response record they take priority over the decoded values from getParameter.
            Properties rawlist = null;
            BulkEmailServer besIface = null;
            String moniker = "";
            String server = null;
            // shifty is set when the link key is negative and makes names and values pass through
            // BulkEmailUtils.shift13; trouble is set when the id has four parts.
            boolean shifty=false;
            boolean trouble=false;
            // May be replaced later by a RemoteIPAddress parameter, which doProxyGet adds when it
            // posts to a proxy.
            String remoteIP = request.getRemoteAddr();
            
            if (remoteIP == null) {
                remoteIP = "";
            }
            
            try {
                // Once debug is true it is never reset here; while it is false, each request asks
                // the collection thread, and any failure leaves it false.
                if (debug == false) {
                    debug = ServletUtils.getCollectionThread().getDebug();
                }
            } catch (Exception e) { }

            try {
                // Must come before the first getParameter call, or parameters would be decoded
                // with the container's default encoding instead of UTF-8.
                request.setCharacterEncoding("UTF-8");
                rawlist = ServletUtils.parseProperties (request.getQueryString());
                if (debug) {
                    System.out.println ("** QUERY STRING**");
                    System.out.println (request.getQueryString ());			
                    System.out.println ("** RAW VALUES ***");
                    rawlist.list (System.out);
                }
            } catch (Exception e) {
                e.printStackTrace ();
            }
            
            try {
                String[] parts;
                String browser = null;
                String ct = null;
                
                try { browser = request.getHeader ("user-agent"); } catch (Exception e) { }
                if (browser == null) {
                    browser = "";
                }
                
                //*************************************************************************
                // Check for id
                //*************************************************************************
                String id = request.getParameter("id");
                // Names an RSS feed; when present, the second response record is written to that
                // feed's response table.
                String rss = request.getParameter("rss");
                
                // Without an id nothing is published: control skips to the release and error page
                // code below, with an empty moniker.
                if (id != null) {
                    //***************************************************************
                    // Parse id value into server such as "1", broadcast moniker, such as "Broadcast_2" and content type such as "1"
                    //***************************************************************
                    parts = id.split (":");
                    
                    // For example, id "5:12:2" gives server "5", moniker "Broadcast_12" and ct
                    // "2". An id with no colon throws here, and that is caught by the outer
                    // handler.
                    server = parts[0];
                    moniker = "Broadcast_" + parts[1];    
                    ct = "1";
                    // Only an id of exactly three parts sets the type, so a four-part id such as
                    // "5:12:2:x" keeps ct "1" (html) and sets trouble instead.
                    if (parts.length == 3) {
                        ct = parts[2];
                    }
                    if (parts.length == 4) {
                        trouble=true;
                    }
                    // A key that is not a number throws NumberFormatException, which ends at the
                    // error page.
                    long sid = Long.parseLong (server);
                    if (sid < 0) {
                        shifty=true;
                    }
                    // Only the sign carries the shifty flag; "-5" and "5" look up the same link
                    // key 5.
                    sid = Math.abs (sid);
                    // The server part of the id is always replaced by the address TextLinkManager
                    // stores for the key, after it passes through SecurityUtils.decodePassword.
                    server = null;
                    if (server == null) {
                        TextLinkManager manager;
                        //*************************************************************************
                        // Get connection to the server based on information returned by the TextLinkManager
                        //*************************************************************************
                        manager = TextLinkManager.getTextLinkManager (link_table, link_driver, link_uri, link_user, link_password, debug);
                        server = manager.getLink (sid);
                        server = SecurityUtils.decodePassword (server);
                    }
                    
                    if (proxy_list != null) {
                        // Example: with three proxies and proxy_c at 7, sp is 1 and proxy_c
                        // becomes 8. Resetting after 10000 keeps the counter small while keeping
                        // the rotation going.
                        long sp = proxy_c%proxy_list.size ();
                        proxy_c++;
                        if (proxy_c > 10000) {
                            proxy_c = 0;
                        }
                        try {
                            // A proxy that succeeds has written the whole response, so no response
                            // record is queued on this node.
                            doProxyGet (server, sp, request, response);
                            return;
                        } catch (Exception pf1) {
                            pf1.printStackTrace ();
                            System.out.println ("PUBLISH PROXY: 1st level proxy failure on " + proxy_list.get ((int)sp).toString ());
                            // Failover tries every proxy from index 0, including the one that just
                            // failed, and stops at the first that succeeds.
                            for (int i = 0; i < proxy_list.size (); i++) {
                                try {
                                    System.out.println ("PUBLISH PROXY: Attempting fail over on " + proxy_list.get (i).toString ());
                                    doProxyGet (server, i, request, response);
                                    return;
                                } catch (Exception pf2) {
                                    pf2.printStackTrace ();
                                }
                            }
                            System.out.println ("PUBLISH PROXY: Catastrophic proxy failure. Nobody is listening. I'm going home.");
                            // Thrown inside the outer try, so the outer catch turns it into an
                            // error page.
                            throw new ServletException (pf1);
                        }
                    }
                    
                    // Start time for the elapsed-time debug logs, which include connection setup.
                    long stime = System.currentTimeMillis ();
                    // From here the cached connection is held, and every exit below releases it
                    // through CachedConnection.getCachedConnection(server).releaseConnection.
                    besIface = CachedConnection.getCachedConnection (server).getConnection ();
                    
                    // Maps the numeric type to a template name, with html as the default; for
                    // example "2" becomes "text;nop;wpub" once the suffix is added.
                    if (ct.equalsIgnoreCase ("1")) {
                        ct = "html";
                    } else if (ct.equalsIgnoreCase ("2")) {
                        ct = "text";
                    } else if (ct.equalsIgnoreCase ("3")) {
                        ct = "aol";
                    } else if (ct.equalsIgnoreCase ("4")) {
                        ct = "wap";
                    } else {
                        ct = "html";
                    }
                    ct = ct + getContentSuffix ();
                    //*************************************************************************
                    // Connect to server and obtain info about broadcast with moniker moniker
                    //*************************************************************************
                    BulkEmailBroadcast b = besIface.getBroadcast (moniker);

                    // Any value other than "true", ignoring case, including a missing property,
                    // counts as not web enabled.
                    boolean webEnabled = Boolean.valueOf (b.getProperty ("WebEnabled", "false"));

                    if (!webEnabled) {
                        if (besIface != null) {
                            try {
                                if (server != null) {
                                    CachedConnection.getCachedConnection (server).releaseConnection ();
                                }
                                besIface = null;
                            } catch (Exception ie) { ie.printStackTrace (); }
                        }

                        System.out.println ("DENY URL: " + request.getRequestURL () + "?" + request.getQueryString ());

                        // The message text comes from the servlet properties; the outer catch
                        // turns this into an error page.
                        throw new ServletException (ServletUtils.getProperties().getProperty ("NotWebEnabled.txt"));
                    }

                    //*************************************************************************
                    // Generate content
                    //*************************************************************************
                    InputStream is = null;
                    boolean done = false;
                    int tryCount = 0;

                    //*************************************************************************
                    // Attempt to generate content; on failure the connection is reacquired
                    //*************************************************************************
                    while (!done && tryCount < 1) {
                        if (debug) {
                            System.out.println ("PUBLISH: Try " + (tryCount + 1));
                        }
                        tryCount++;

                        try {
                            is = null;
                            if (debug) {
                                System.out.println ("PUBLISH: Starting to format web content.");
                            }

                            String xml = "";

                            try {
                                // If building the merge data fails, the visitor is redirected to
                                // WebPublicationErrorURL when that server property is set;
                                // otherwise the exception goes to the catch below.
                                xml = getXML (besIface, b, request, shifty);
                            } catch (Exception ce) {
                                String errURL = besIface.getServerProperty ("WebPublicationErrorURL", null);
                                if (errURL != null) {
                                    response.sendRedirect (errURL);
                                    try {
                                        if (server != null) {
                                            CachedConnection.getCachedConnection (server).releaseConnection ();
                                        }
                                    } catch (Exception ie) { ie.printStackTrace (); }
                                    return;
                                } else {
                                    throw ce;
                                }
                            }

                            // In publication debug mode the merge XML is returned as text/xml
                            // instead of the merged page, and no response record is queued.
                            if (besIface.getServerProperty ("WebPublicationDebug", "false").equalsIgnoreCase ("true")) {
                            	try {
                            		response.setContentType ("text/xml");
                            		PrintWriter out = new PrintWriter (new OutputStreamWriter (response.getOutputStream(), "UTF-8"));
                                	out.print (xml);
                                	out.flush();
                            	} catch (Exception ignore) {
                            		ignore.printStackTrace ();
                            	}
                                try {
                                    if (server != null) {
                                        CachedConnection.getCachedConnection (server).releaseConnection ();
                                    }
                                } catch (Exception ie) { ie.printStackTrace (); }
                                return;
                            }
                            
                            // A "client" request parameter takes priority over the
                            // ClientSideWebPublication server property; when both are missing, cv
                            // stays null and the remote branch runs.
                            String cv = request.getParameter ("client");
                            if (cv == null) {
                                cv = besIface.getServerProperty ("ClientSideWebPublication", cv);
                                if (cv != null) {
                                    if (debug) {
                                        System.out.println ("NOTE: Value of 'ClientSideWebPublication' is " + cv);
                                    }
                                }
                            }

                            // Only "true", ignoring case, takes this branch, where BulkEmailUtils
                            // builds the preview into a local file that is then read back; every
                            // other value asks the server for a remote stream.
                            if (cv != null && cv.equalsIgnoreCase ("true")) {
                                //*************************************************************************
                                // Content server-side
                                //*************************************************************************
                                if (debug) {
                                    System.out.println ("PUBLISH: Formatting web content on the server.");
                                }
                                File f = BulkEmailUtils.getQuickPreview (besIface, b, ct, xml);

                                is = new FileInputStream (f);
                            } else {
                                //*************************************************************************
                                // Content client-side
                                //*************************************************************************
                                if (debug) {
                                    System.out.println ("PUBLISH: Formatting web content on the client.");
                                }
                                //********************************************************************
                                // Merge data with content template
                                //********************************************************************
                                BulkEmailServerRemoteStream rs = besIface.getQuickPreview (moniker, ct, xml);

                                is = new BulkEmailServerStreamAdapter (rs);
                            }

                            long etime = System.currentTimeMillis ();

                            if (debug) {
                                System.out.println ("PUBLISH: Format elapsed time is " + (etime - stime) + " milliseconds");
                            }
                            //*************************************************************************
                            // Copy generated content to output stream
                            //*************************************************************************
                            if (ct.indexOf ("text") != -1) {
                                response.setContentType ("text/html;charset=utf-8");
                                String td = BulkEmailUtils.getStreamString (is, "UTF-8");

                                StringBuffer bf = new StringBuffer (td);
                                AolContentTidyLinkEditor.fixupLinks (bf);
                                td = bf.toString ().trim ();

                                // The pre element keeps the text's line breaks and spacing when
                                // the browser shows it as HTML.
                                td = "<html><body><pre>" + td + "</pre></body></html>";
                                
	                            PrintWriter out = new PrintWriter (new OutputStreamWriter (response.getOutputStream(), "UTF-8"));
	                            out.print (td);
	                            out.flush ();
                            } else {
                                response.setContentType ("text/html;charset=utf-8");

                                // HTML and the other types are copied byte for byte from the merge
                                // stream.
                                BulkEmailUtils.copyStream (is, response.getOutputStream ());
                            }
                            
                            etime = System.currentTimeMillis ();
                            if (debug) {
                                System.out.println ("PUBLIST: Copy elapsed time is " + (etime - stime) + " milliseconds");
                            }
                            //*************************************************************************
                            // Release active connection so it can be used by another thread
                            //*************************************************************************
                            try {
                                if (besIface != null) {
                                    if (server != null) {
                                        CachedConnection.getCachedConnection (server).releaseConnection ();
                                    }
                                }
                            } catch (Exception ie) { ie.printStackTrace (); }
                            
                            // Only a fully written response sets done, which lets the code below
                            // queue the response records.
                            done = true;
                        } catch (Exception e) {
                            System.out.println ("PUBLISH FAILURE URL: " + request.getRequestURL () + "?" + request.getQueryString ());
                            if (e.getMessage () != null) {
                                System.out.println ("PUBLISH ERROR: " + e.getMessage ());
                            }
                            if (besIface != null) {
                                try {
                                    if (server != null) {
                                        CachedConnection.getCachedConnection (server).releaseConnection ();
                                    }
                                    besIface = null;
                                } catch (Exception ie) {
                                    if (debug) {
                                        ie.printStackTrace (); 
                                    }
                                }
                            }
                            // Outside the inner try, so a failure to reconnect goes straight to
                            // the outer catch.
                            besIface = CachedConnection.getCachedConnection (server).getConnection ();
                            done = false;
                        }
                    }

                    // Releases the connection taken in the failure handler, then throws so the
                    // outer catch shows the error page.
                    if (!done) {
                        if (server != null) {
                            CachedConnection.getCachedConnection (server).releaseConnection ();
                        }
                        throw new Exception ("Web publication failure, try again later.");
                    }

                    //***********************************************************
                    // Generate a response record and add it to the queue for a response collection thread
                    //***********************************************************
                    if (b instanceof BulkEmailDynamicBroadcast) {
                        Properties plist = new Properties ();

                        BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) b;

                        String table = db.getResponseTable ();

                        String evt = getEvent ();

                        if (debug) {
                            System.out.println ("PUBLISH: Invocation");
                        }

                        //***********************************************************
                        // Assemble parameters
                        //***********************************************************
                        Enumeration e = request.getParameterNames ();
                        // The column signature starts with "link" and gets each recorded parameter
                        // name appended in enumeration order; for example, parameters email and
                        // zip give "linkemailzip".
                        StringBuffer sb = new StringBuffer ("link");
                        // The stored link keeps only the id parameter, not the other query
                        // parameters.
                        String meLinkyLinky =  request.getRequestURL ().toString () + "?id=" + request.getParameter ("id");

                        while (e.hasMoreElements ()) {
                            String name = (String)e.nextElement ();

                            // "_s_" is the server address that doProxyGet appends, so it is never
                            // recorded as a response column.
                            if (name.equalsIgnoreCase ("id") || name.equalsIgnoreCase ("_s_")) {
                                continue;
                            }

                            String value = request.getParameter (name);

                            // Client details forwarded by a proxy replace this node's view of the
                            // client and are not stored under their own names.
                            if (name.equalsIgnoreCase ("RemoteIPAddress")) {
                                remoteIP = value;
                                continue;
                            } else if (name.equalsIgnoreCase ("UserAgent")) {
                                browser = value;
                                continue;
                            }

                            if (shifty) {
                                name  = BulkEmailUtils.shift13 (name);
                                value = BulkEmailUtils.shift13 (value);
                            }

                            // When the parameter is found in the raw query string, its raw value
                            // replaces the decoded one; when it is missing, the decoded value
                            // stays, and lookup failures are ignored.
                            try {
                                // Prefer the raw value from the query string
                                if (rawlist != null) {
                                    if (shifty) {
                                        value = rawlist.getProperty (BulkEmailUtils.shift13 (name), value);
                                        value = BulkEmailUtils.shift13 (value);
                                    } else {
                                        value = rawlist.getProperty (name, value);
                                    }
                                }
                            } catch (Exception ignore) { }

                            plist.setProperty (name, value);

                            sb.append (name);
                        }

                        String evt2="";
                        // Only the wpub and wpubp events record the extra click from a four-part
                        // id.
                        if (!getEvent ().equalsIgnoreCase ("wpub") && !getEvent ().equalsIgnoreCase ("wpubp")) {
                            trouble=false;
                        }
                        if (trouble) {
                            // This class's suffix contains "nop", so here the extra event is
                            // "click".
                            if (getContentSuffix().indexOf ("nop") != -1) {
                                evt2="click";
                            } else {
                                evt2="pclick";
                            }
                        }

                        // With no response table nothing is queued, although the page was already
                        // served.
                        if (table != null && !table.equals ("")) {
                            if (debug) {
                                System.out.println ("PUBLISH: Table for response: " + table);
                            }
                            if (debug) {
                                System.out.println ("PUBLISH: Event is " + getEvent ());
                            }
                            //***********************************************************
                            // Generate response record
                            //***********************************************************
                            BulkEmailResponseRecord r = new BulkEmailResponseRecordImpl ();
                            // r is the main response record; r2 goes either to an RSS feed's
                            // response table or to the same table as a click event.
                            BulkEmailResponseRecord r2 = new BulkEmailResponseRecordImpl ();

                            // These fixed keys overwrite any parameter collected above with
                            // exactly the same name, for example a "Broadcast" parameter is
                            // replaced by the moniker.
                            String v = remoteIP;
                            plist.setProperty ("RemoteIPAddress", v != null ? v : "");
                            v = request.getRemoteHost ();
                            plist.setProperty ("RemoteHost", v != null ? v : "");
                            v = request.getRemoteUser ();
                            plist.setProperty ("RemoteUser", v != null ? v : "");
                            plist.setProperty ("Browser", browser);
                            plist.setProperty ("Broadcast", moniker);
                            //*************************************************************************
                            // We expect ;nop to be the suffix, however, we don't want that in the final value that gets written to the response record
                            //*************************************************************************
                            plist.setProperty ("ct", ct.replaceAll (";nop", ""));
                            plist.setProperty ("link", meLinkyLinky);

                            r.setProperties (plist);
                            r.setDriver (driver);
                            r.setURI (uri);
                            r.setTable (table);
                            r.setUserid (user);
                            r.setPassword (password);
                            r.setEvent (evt);
                            r.setTime (System.currentTimeMillis ());

                            r2.setProperties (plist);
                            r2.setDriver (driver);
                            r2.setURI (uri);
                            r2.setTable (table);
                            r2.setUserid (user);
                            r2.setPassword (password);
                            r2.setEvent (evt);
                            r2.setTime (System.currentTimeMillis ());

                            r.setJMSQueue (jms_queue);
                            r.setJMSFactory (jms_factory);
                            r.setJMSTopic (jms_topic);
                            r.setJMSUri (jms_uri);
                            r.setJndiContext (jndi_context);
                            r.setJMSUser (jms_user);
                            r.setJMSPassword (jms_password);
                            // The two signatures differ only by the event name, for example
                            // "linkemailzip" and "linkemailzipwpub"; r2 keeps this signature even
                            // if its event is later changed to the click name.
                            r.setColumnSignature (sb.toString ());

                            r2.setJMSQueue (jms_queue);
                            r2.setJMSFactory (jms_factory);
                            r2.setJMSTopic (jms_topic);
                            r2.setJMSUri (jms_uri);
                            r2.setJndiContext (jndi_context);
                            r2.setJMSUser (jms_user);
                            r2.setJMSPassword (jms_password);
                            r2.setColumnSignature (sb.toString () + getEvent ());

                            if (debug) {
                                System.out.println ("** PROCESSED VALUES ***");
                                plist.list (System.out);
                            }

                            if (debug) {
                                System.out.println ("NOTE: Response table signature - " + r.getColumnSignature ());
                            }

                            if (debug) {
                                System.out.println ("NOTE: Feed response table signature - " + r2.getColumnSignature ());
                            }

                            // r is queued whenever a response table exists; r2 is queued only in
                            // the RSS or four-part-id cases below.
                            DataCollectionThread dt = ServletUtils.getCollectionThread (debug);
                            dt.addRecord (r);
                            if (rss != null) {
                                //*************************************************************************
                                // Update feed item response records
                                //*************************************************************************
                                try {
                                    // A failed feed lookup is logged and only r2 is dropped; r has
                                    // already been queued.
                                    RssFeedDefinition feed = besIface.getRssFeedDefinition (rss);
                                    String feedTable = feed.getResponseTable ();
                                    r2.setTable (feedTable);
                                    dt.addRecord (r2);
                                } catch (Exception re) {
                                    re.printStackTrace ();
                                }
                            } else {
                            	// Without rss, r2 is queued only for a four-part id, with the same
                            	// table as r and the click event name.
                            	if (trouble) {
                            		r2.setEvent (evt2);
                            		dt.addRecord (r2);
                            	}
                            }
                        }
                    }
                    // Every path through the id branch either returns or throws here, so the code
                    // below runs only when no id was given.
                    return;
                }

                if (besIface != null) {
                    try {
                        if (server != null) {
                            CachedConnection.getCachedConnection (server).releaseConnection ();
                        }
                        besIface = null;
                    } catch (Exception ie) { ie.printStackTrace (); }
                }

                //*************************************************************************
                // Redirect to error_page
                //*************************************************************************
                doErrorPage (moniker, response);

            } catch (Exception e) {
                // Catches every failure above, including a bad id, link lookup, proxy failure, a
                // broadcast that is not web enabled and a failed publication, and shows the error
                // page.
                e.printStackTrace ();
                //*********************************************
                // Release active connection so it can be used by another thread
                //*********************************************
                if (besIface != null) {
                    try {
                        if (server != null) {
                            CachedConnection.getCachedConnection (server).releaseConnection ();
                        }
                        besIface = null;
                    } catch (Exception ie) { ie.printStackTrace (); }
                }

                try {
                    //*************************************************************************
                    // Redirect to error_page
                    //*************************************************************************
                    doErrorPage (moniker, response);
                } catch (Exception ee) { 
                    // If the error page itself cannot be sent, the container gets a
                    // ServletException carrying the original failure's message.
                    throw new ServletException (e.getMessage ());
                }  
            }
        }  

        /* (non-Java-doc)
         * @see javax.servlet.GenericServlet#init()
         */
        public void init() {
            // Database settings for response records; parameters that are not set stay null.
            driver       = getServletConfig().getInitParameter("driver");
            uri          = getServletConfig().getInitParameter("uri");
            user         = getServletConfig().getInitParameter("user");
            password     = getServletConfig().getInitParameter("password");
            link_driver  = getServletConfig().getInitParameter("link_driver");
            link_uri     = getServletConfig().getInitParameter("link_uri");
            link_user    = getServletConfig().getInitParameter("link_user");
            link_password= getServletConfig().getInitParameter("link_password");
            link_table   = getServletConfig().getInitParameter("link_table");
            
            // Example: "p1/, p2/" becomes the two entries "p1/" and "p2/"; a blank value leaves
            // proxy_list null.
            String pl = getServletConfig().getInitParameter("proxy_list");
            
            if (pl != null && pl.trim ().length () > 0) {
                String[] pa = pl.split (",");
                proxy_list = new Vector ();
                for (int i = 0; i < pa.length; i++) {
                    proxy_list.add (pa[i].trim ());
                }
            }
            	
            error_page = getServletConfig().getInitParameter("error_page");
            
            jms_queue    = getServletConfig().getInitParameter("jmsqueue");
            jms_factory  = getServletConfig().getInitParameter("jmsfactory");
            jms_topic    = getServletConfig().getInitParameter("jmstopic");
            jms_uri      = getServletConfig().getInitParameter("jmsuri");
            jndi_context = getServletConfig().getInitParameter("jndicontext");
            jms_user     = getServletConfig().getInitParameter("jmsuser");
            jms_password = getServletConfig().getInitParameter("jmspassword");
            String debug_str = getServletConfig().getInitParameter("debug");
            
            // Any value other than "false", ignoring case (for example "yes"), turns debug on; a
            // missing parameter turns it off.
            if (debug_str != null && !debug_str.equalsIgnoreCase ("false")) {
                debug = true;
            } else {
                debug = false;
            }

            //****************************************************
            // Verify JMS objects
            //****************************************************
            try {
                // A queue that fails validation, or JMS classes missing from the classpath, leave
                // the queue name as an empty string in the response records.
                ServletJMSUtils.validateJMSQueue (jndi_context, jms_uri, jms_factory, jms_queue, jms_user, jms_password);
            } catch (Exception qe) {
                jms_queue = "";
            } catch (NoClassDefFoundError nf) {
                jms_queue = "";
            }
            
            try {
                // The topic is validated the same way and blanked to an empty string on any
                // failure.
                ServletJMSUtils.validateJMSTopic (jndi_context, jms_uri, jms_factory, jms_topic, jms_user, jms_password);
            } catch (Exception te) {
                jms_topic = "";
            } catch (NoClassDefFoundError nf) {
                jms_topic = "";
            }
        }
        
        /**
         * Builds the merge data XML for the broadcast, taken either from the URL
         * or from the single matching record of the broadcast's data.
         */
        public synchronized String getXML(BulkEmailServer server, BulkEmailBroadcast b, 
                                             HttpServletRequest request, boolean shifty) throws RemoteException {
            // Collects the merge XML; the closing MERGEDATA and TABLE tags are written in the
            // finally block, so they follow whatever data was written before a failure.
            StringWriter out = new StringWriter ();
            
            out.write ("<TABLE>\n");
            out.write ("<MERGEDATA>\n");
            
            Connection c = null;
             
            // Tells whether any merge data was found; it decides the AllowNullCustomizations check
            // at the end.
            boolean hasDat = false;

            // When on, the XML also gets WHEREC, WHEREN, SQL and ERROR elements that show how the
            // record was looked up.
            boolean pdebug = server.getServerProperty ("WebPublicationDebug", "false").equalsIgnoreCase ("true");
            
            try {
                // URL mode is the default; the database lookup runs only when
                // AllowURLCustomizations is something other than "true".
                if (server.getServerProperty ("AllowURLCustomizations", "true").equalsIgnoreCase ("true")) {
                    //*******************************************************************
                    // Take data from the URL
                    //*******************************************************************
                    String xmldat = request.getParameter ("xmldat");
                    
                    // A complete XML document in xmldat is returned exactly as given, without the
                    // TABLE and MERGEDATA wrapper.
                    if (xmldat != null) {
                        return xmldat;
                    }
                    
                    Enumeration e = request.getParameterNames ();
                    
                    // In URL mode the parameters count as data even when there are none, so the
                    // AllowNullCustomizations check never throws here.
                    hasDat = true;

                    // Every parameter, id included, becomes an element named in upper case; for
                    // example "zip= 123 " gives ZIP with text 123, followed by a ZIP_URL element.
                    while (e.hasMoreElements ()) {
                        String k = e.nextElement ().toString ();
                        String v = request.getParameter (k);
                        v = v.trim ();
                        if (shifty) {
                            k = BulkEmailUtils.shift13 (k);
                            v = BulkEmailUtils.shift13 (v);
                        }
                        k = k.toUpperCase ();
                        out.write ("<" + k + ">");
                        out.write (BulkEmailUtils.escape (v));
                        out.write ("</" + k + ">\n");
                        out.write ("<" + k + "_URL>\n");
                        try {
                            // The value is URL-encoded twice; for example "a b" becomes "a+b" and
                            // then "a%2Bb".
                            out.write (URLEncoder.encode (URLEncoder.encode (v, "UTF-8"), "UTF-8"));
                        } catch (Exception ex) { ex.printStackTrace (); }
                        out.write ("</" + k + "_URL>\n");
                    }
                } else {
                    //****************************************************
                    // Get variables being tracked
                    //****************************************************
                    Vector v = b.getTrackedVariables ();
                    Properties typeMap = new Properties ();

                    try {
                        // A WebPublicationKeys property replaces the broadcast's tracked
                        // variables; for example "NUM S1,EMAIL" gives the variables S1 and EMAIL
                        // and records NUM as the type of S1.
                        String keys = server.getServerProperty ("WebPublicationKeys", null);
                        if (keys != null) {
                            String[] ary = keys.split (",");
                            //*************************************************************************
                            // Deal with variables specified in the server property for web publication
                            //*************************************************************************
                            v = new Vector ();
                            for (int j = 0; j < ary.length; j++) {
                                String sp = ary[j].toUpperCase ();
                                // Entries are upper-cased first, so request parameters are later
                                // looked up by the upper-case name.
                                String[] ary2 = sp.split (" ");
                                if (ary2.length == 1) {
                                    v.add (ary2[0]);
                                } else {
                                    typeMap.put (ary2[1], ary2[0]);
                                    v.add (ary2[1]);
                                }
                            }
                        }
                    } catch (Exception e) { 
                        e.printStackTrace ();
                    }

                    // Two WHERE forms are built: sqlN binds a value as a number whenever it parses
                    // as one, while sqlC follows the declared type from typeMap.
                    String sqlC = "";
                    String sqlN = "";
                    Vector paramsC = new Vector ();
                    Vector paramsN = new Vector ();

                    for (int i = 0; i < v.size (); i++) {
                        String var = v.get (i).toString ();
                        String svar = var;
                        //*************************************************************************
                        // Correct for possible abbreviations
                        //*************************************************************************
                        if (var.equalsIgnoreCase ("S1")) {
                            svar = "SUBJECT_ID1";
                        } else if (var.equalsIgnoreCase ("S2")) {
                            svar = "SUBJECT_ID2";
                        } else if (var.equalsIgnoreCase ("S3")) {
                            svar = "SUBJECT_ID3";
                        } else if (var.equalsIgnoreCase ("S4")) {
                            svar = "SUBJECT_ID4";
                        } else if (var.equalsIgnoreCase ("S5")) {
                            svar = "SUBJECT_ID5";
                        } else if (var.equalsIgnoreCase ("RTC")) {
                            svar = "RESPTRACKING_CD";
                        }
                        String val = null;
                        // In shifty mode the parameter name passes through shift13 for the lookup
                        // and the value found passes through it again; a failure leaves val null
                        // and skips the variable.
                        if (shifty) {
                            try {
                                val = request.getParameter (BulkEmailUtils.shift13 (var));
                                val = BulkEmailUtils.shift13 (val);
                            } catch (Exception e) { }
                        } else {
                            val = request.getParameter (var);
                        }
                        // Variables missing from the request add no condition; each present one is
                        // joined to the others with "and".
                        if (val != null) {
                            if (sqlC.length () > 0) {
                                sqlC = sqlC + " and ";
                            }
                            if (sqlN.length () > 0) {
                                sqlN = sqlN + " and ";
                            }
                            BigDecimal num = null;
                            // A value that does not parse as a BigDecimal leaves num null, so it
                            // is bound as a string.
                            try {
                                num = new BigDecimal (val.trim ());
                            } catch (Exception ne) { }
                            boolean numero = num != null;
                            if (numero) {
                                // Example: S1=42 adds "SUBJECT_ID1=? " to sqlN and binds the
                                // BigDecimal 42.
                                sqlN = sqlN + svar + "=? ";
                                paramsN.add (num);
                            } else {
                                sqlN = sqlN + svar + "=?";
                                paramsN.add (val);
                            }
                            // The type defaults to CHAR. NUM binds a number only when the value
                            // parses as one. LIKE binds the value wrapped in percent signs, for
                            // example "x" as "%x%" with "EMAIL like ?".
                            String type = typeMap.getProperty (var.toUpperCase (), "CHAR");
                            if (type.equalsIgnoreCase ("NUM") && numero) {
                                sqlC = sqlC + svar + "=? ";
                                paramsC.add (num);
                            } else if (type.equalsIgnoreCase ("LIKE")) {
                                sqlC = sqlC + svar + " like ?";
                                paramsC.add ("%" + val + "%");
                            } else {
                                sqlC = sqlC + svar + "=?";
                                paramsC.add (val);
                            }
                        }
                    }

                    if (pdebug) {
                        out.write ("<WHEREC>" + sqlC + "</WHEREC>\n");
                        out.write ("<WHEREN>" + sqlN + "</WHEREN>\n");
                    }

                    //*******************************************************************
                    // Try to obtain history of the broadcast.
                    // If successful, see if we can obtain record data from a previous mailed piece.
                    //*******************************************************************
                    java.util.Vector historyRecords = server.getHistoryRecords (b.getMoniker ());

                    if (historyRecords != null) {
                        for (int i = 0; i < historyRecords.size () && !hasDat; i++) {

                            try {
                                HistoryRecord historyRecord1 = (HistoryRecord)historyRecords.get (i);
                                BulkEmailDataProvider dataProvider = historyRecord1.getDataProvider ();
                                String table = historyRecord1.getTable ();
                                c = BulkEmailUtils.getDataConnection (dataProvider);
                                ResultSet rs = null;
                                String sql = "";

                                //*******************************************************************
                                // Count the matching records
                                //*******************************************************************
                                try {
                                    sql = "select count(*) from " + table + " where " + sqlC;
                                    rs = prepareQuery (c, sql, paramsC).executeQuery ();
                                } catch (Exception ne) {
                                    sql = "select count(*) from " + table + " where " + sqlN;
                                    rs = prepareQuery (c, sql, paramsN).executeQuery ();
                                }

                                if (pdebug) {
                                    out.write ("<SQL>" + sql + "</SQL>\n");
                                }
                                rs.next ();
                                int count = rs.getInt (1);
                                rs.close ();
                                // Only exactly one matching row is accepted; any other count
                                // closes the connection and moves on to the next history record.
                                if (count != 1) {
                                    c.close ();
                                    c = null;
                                    continue;
                                }
                                try {
                                    sql = "select * from " + table + " where " + sqlC;
                                    rs = prepareQuery (c, sql, paramsC).executeQuery ();
                                } catch (Exception ne) {
                                    sql = "select * from " + table + " where " + sqlN;
                                    rs = prepareQuery (c, sql, paramsN).executeQuery ();
                                }
                                if (pdebug) {
                                    out.write ("<SQL>" + sql + "</SQL>\n");
                                }
                                // This assumes the row counted above is still there when the
                                // select runs.
                                rs.next ();
                                //***********************************************************************
                                // Write each column of the matching record
                                //***********************************************************************
                                ResultSetMetaData rsmd = rs.getMetaData ();
                                // JDBC columns start at 1, so index z maps to column z + 1; null
                                // values are written as empty strings.
                                for (int z = 0; z < rsmd.getColumnCount (); z++) {
                                    String col = rsmd.getColumnName (z + 1);
                                    String val = rs.getString (z + 1);

                                    if (val == null) {
                                        val = "";
                                    }

                                    val = val.trim ();

                                    String k = col.toUpperCase ();
                                    out.write ("<" + k + ">");
                                    out.write (BulkEmailUtils.escape (val));
                                    out.write ("</" + k + ">\n");
                                    out.write ("<" + k + "_URL>");
                                    try {
                                        out.write (URLEncoder.encode (URLEncoder.encode (val, "UTF-8"), "UTF-8"));
                                    } catch (Exception ex) { ex.printStackTrace (); }
                                    out.write ("</" + k + "_URL>\n");
                                    String altKey = null;

                                    // Each column with a short name is written a second time under
                                    // it, for example SUBJECT_ID3 as S3 and RESPTRACKING_CD as
                                    // RTC.
                                    if (k.startsWith ("SUBJECT_ID")) {
                                        altKey = k.replaceAll ("SUBJECT_ID", "S");
                                    }

                                    if (k.equalsIgnoreCase ("RESPTRACKING_CD")) {
                                        altKey = "RTC";
                                    }

                                    if (altKey != null) {
                                        out.write ("<" + altKey + ">");
                                        out.write (BulkEmailUtils.escape (val));
                                        out.write ("</" + altKey + ">\n");
                                        out.write ("<" + altKey + "_URL>");
                                        try {
                                            out.write (URLEncoder.encode (URLEncoder.encode (val, "UTF-8"), "UTF-8"));
                                        } catch (Exception ex) { ex.printStackTrace (); }
                                        out.write ("</" + altKey + "_URL>\n");
                                    }
                                }
                                hasDat = true;
                                rs.close ();
                                c.close ();
                                c = null;
                            } catch (Exception e) {
                                if (pdebug) {
                                    out.write ("<ERROR>" + e.getMessage () + "</ERROR>\n");
                                }
                                e.printStackTrace ();
                                try {
                                    if (c != null) {
                                        c.close ();
                                    }
                                } catch (Exception ignore) { }
                                c = null;
                            }
                        }
                    }

                    // Falls back to the broadcast's current provider and table, here trying the
                    // number-typed clause first and the declared-type clause second.
                    if (!hasDat) {
                        try {
                            BulkEmailDataProvider dataProvider = b.getProvider ();
                            String table = b.getTable ();
                            c = BulkEmailUtils.getDataConnection (dataProvider);
                            ResultSet rs = null;
                            String sql = "";

                            //*******************************************************************
                            // Count the matching records
                            //*******************************************************************
                            try {
                                sql = "select count(*) from " + table + " where " + sqlN;
                                rs = prepareQuery (c, sql, paramsN).executeQuery ();
                            } catch (Exception ne) {
                                sql = "select count(*) from " + table + " where " + sqlC;
                                rs = prepareQuery (c, sql, paramsC).executeQuery ();
                            }

                            if (pdebug) {
                                out.write ("<SQL>" + sql + "</SQL>\n");
                            }
                            rs.next ();
                            int count = rs.getInt (1);
                            rs.close ();
                            // Any count other than one throws; the catch below logs it and leaves
                            // hasDat false.
                            if (count != 1) {
                                c.close ();
                                c = null;
                                throw new Exception ("More than one matching record found.");
                            }
                            try {
                                sql = "select * from " + table + " where " + sqlN;
                                rs = prepareQuery (c, sql, paramsN).executeQuery ();
                            } catch (Exception ne) {
                                sql = "select * from " + table + " where " + sqlC;
                                rs = prepareQuery (c, sql, paramsC).executeQuery ();
                            }
                            if (pdebug) {
                                out.write ("<SQL>" + sql + "</SQL>\n");
                            }
                            rs.next ();
                            //***********************************************************************
                            // Write each column of the matching record
                            //***********************************************************************
                            ResultSetMetaData rsmd = rs.getMetaData ();
                            // Unlike the history path, no short-name copies such as S1 or RTC are
                            // written here.
                            for (int z = 0; z < rsmd.getColumnCount (); z++) {
                                String col = rsmd.getColumnName (z + 1);
                                String val = rs.getString (z + 1);

                                if (val == null) {
                                    val = "";
                                }

                                val = val.trim ();

                                String k = col.toUpperCase ();
                                out.write ("<" + k + ">");
                                out.write (BulkEmailUtils.escape (val));
                                out.write ("</" + k + ">\n");
                                out.write ("<" + k + "_URL>");
                                try {
                                    out.write (URLEncoder.encode (URLEncoder.encode (val, "UTF-8"), "UTF-8"));
                                } catch (Exception ex) { ex.printStackTrace (); }
                                out.write ("</" + k + "_URL>\n");
                            }
                            hasDat = true;
                            rs.close ();
                            c.close ();
                            c = null;
                        } catch (Exception e) {
                            if (pdebug) {
                                out.write ("<ERROR>" + e.getMessage () + "</ERROR>\n");
                            }
                            e.printStackTrace ();
                        }
                    }
                }
            } catch (Exception e) { 
                e.printStackTrace (); 
            } finally {
                out.write ("</MERGEDATA>\n");
                out.write ("</TABLE>\n");
                try {
                    if (c != null) {
                        c.close ();
                    }
                } catch (Exception ignore) { }
            }

            // Throws only when no data was found, the broadcast has run before (last execution
            // time above 0) and AllowNullCustomizations is "false"; doGet then redirects to
            // WebPublicationErrorURL or shows the error page.
            if (!hasDat && b.getLastExecutionTime () > 0) {
                if (server.getServerProperty ("AllowNullCustomizations", "true").equalsIgnoreCase ("false")) {
                    throw new java.rmi.RemoteException ("Web content not found.");
                }
            }
            return out.toString ();
        }

        /**
         * Prepares a forward-only, read-only query and binds the given values in order.
         */
        private static PreparedStatement prepareQuery (Connection c, String sql, Vector params) throws SQLException {
            // Values are bound with setObject, so a BigDecimal goes to the driver as a number and
            // a String as text.
            PreparedStatement ps = c.prepareStatement (sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // Values are bound in list order to 1-based placeholders, so the list must match the
            // order of the "?" marks in sql.
            for (int i = 0; i < params.size (); i++) {
                ps.setObject (i + 1, params.get (i));
            }
            return ps;
        }
        
        /**
         * Redirects to the configured error page, or sends a server error when none is set.
         */
        private void doErrorPage (String id, HttpServletResponse response) throws Exception {
            // A 500 status is sent when no error page is configured.
            if (error_page == null || error_page.trim ().length () == 0) {
                response.sendError (javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No content found");
                return;
            }
            
            // Example: error page "err.jsp" and moniker "Broadcast_12" give
            // "err.jsp?id=Broadcast_12"; with no id, the value after "id=" is empty.
            String custom_error_page = error_page + "?id=" + id;
                
            // A target containing "#" is sent through a zero-delay Refresh header instead of a
            // redirect.
            if (custom_error_page.indexOf ("#") > -1) {
                response.setHeader ("Refresh", "0; URL=" + custom_error_page);
            } else {
                response.sendRedirect (custom_error_page);
            }
                
            if (debug) {
                System.out.println ("ERROR PAGE REDIRECT --> " + custom_error_page);
            }
        }
   
        /**
         * Forwards the request to the proxy at the given index of the proxy list
         * and copies its answer to the response.
         */
        private void doProxyGet (String server, long sp, HttpServletRequest request, HttpServletResponse response) 
        throws Exception {
            // Forwarding defaults to a POST; only post=false, ignoring case, uses a GET.
            String post = request.getParameter ("post");
            if (post == null) {
                post = "true";
            }
            // Each event name has its own path on the proxy; wpub, the event of this class, uses
            // "pub?".
            String pvariant = "pub?";
            String evt = getEvent ();
            if (evt.equalsIgnoreCase ("wpubp")) {
                pvariant = "pubp?";
            } else if (evt.equalsIgnoreCase ("rsspub")) {
                pvariant = "rpub?";
            } else if (evt.equalsIgnoreCase ("rsspubp")) {
                pvariant = "rpubp?";
            } else if (evt.equalsIgnoreCase ("mpub")) {
                pvariant = "m?";
            } else if (evt.equalsIgnoreCase ("mpubp")) {
                pvariant = "mp?";
            }

            String purl = proxy_list.get ((int)sp).toString ();
            // Example: base "p1/" and query "id=5:12" give "p1/pub?id=5:12&_s_=" followed by the
            // encoded server address, so the proxy skips the link lookup and doGet ignores _s_
            // when recording.
            purl = purl + pvariant + request.getQueryString () + "&_s_=" + URLEncoder.encode (server, "UTF-8");
            if (debug) {
                System.out.println ("PUBLISH: Proxy URL is " + purl);
            }
            
            InputStream rs = null;
            String browser = null;
            
            try { browser = request.getHeader ("user-agent"); } catch (Exception e) { }
            if (browser == null) {
                browser = "";
            }
            
            if (post.equalsIgnoreCase ("true")) {
                //*************************************************************************
                // POST the initially requested URL 
                //*************************************************************************
                purl = purl + "&RemoteIPAddress=" + URLEncoder.encode (request.getRemoteAddr (), "UTF-8");
                purl = purl + "&UserAgent=" + URLEncoder.encode (browser, "UTF-8");
                purl = purl + "&proxied=true";
                
                // parts[0] is the base URL before the first "?" and parts[1] is the parameter
                // string after it, which postThis sends as the body.
                String[] parts = purl.split ("\\?");
                
                if (debug) {
                    System.out.println ("NOTE: Posting the proxy URL");
                    System.out.println ("NOTE: Base Proxy URL - " + parts[0]);
                    System.out.println ("NOTE: Proxy Parameters - " + parts[1]);
                }
                
                rs = BulkEmailUtils.postThis (parts[0], parts[1]);
            } else {
                // The GET path opens the full URL, query included, with java.net.URL.
                URL url = new URL (purl);
                response.setContentType ("text/html;charset=utf-8");
                
                rs = url.openStream ();
            }

            response.setContentType ("text/html;charset=utf-8");
                
            // Any exception here or above goes back to doGet, which then tries the next proxy in
            // the list.
            BulkEmailUtils.copyStream (rs, response.getOutputStream ());
        }
}
