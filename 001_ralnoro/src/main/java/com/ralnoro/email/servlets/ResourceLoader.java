/*
 * Serves a stored resource for a numeric link id. doGet looks the id up through TextLinkManager
 * and passes the result through SecurityUtils.decodePassword to get a server key. It then either
 * forwards the request to one of the configured proxies or fetches the resource over a
 * CachedConnection for that server. Settings come from servlet init parameters that init copies
 * into static fields, so every instance of the class shares them. Resources whose WebEnabled
 * property is not "true" are refused, and "link" resources become a Refresh header. Failures end
 * in a redirect to the configured error page or in a ServletException.
 */
package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet to retrieve resources from the Bulk E-Mail Publisher server.  Resources are
 * streamed back either over a cached server connection or through one of the
 * configured proxies.
 */
public class ResourceLoader extends HttpServlet  {
    private static final long serialVersionUID = 1L;

    /**
     * Link table database settings taken from init parameters and passed on each request to
     * TextLinkManager.getTextLinkManager, whose shared instance keeps only the values from its
     * first call.
     */
    private static String link_driver 	 = null;
    private static String link_uri 	 	 = null;
    private static String link_user		 = null;
    private static String link_password = null;
    private static String link_table 	 = null;
    
    // jms_queue		- JMS queue name
    // jms_factory	- JMS connection factory
    // jms_topic    - JMS topic name
    private static Vector proxy_list = null;
    /**
     * Round-robin counter that picks the first proxy tried for a request; it wraps back to 0 once
     * it passes 10000.
     */
    private static long proxy_c = 0;
    private static String jms_queue = null;
    private static String jms_factory = null;
    private static String jms_topic = null;
    private static String jms_uri   = null;
    private static String jndi_context = null;
    private static String jms_user     = null;
    private static String jms_password = null; 
    /**
     * Redirect target for failures; when null or blank, doGet rethrows failures as
     * ServletException instead.
     */
    private static String error_page = null;
    /**
     * Set from the debug init parameter; doGet may also switch it on from the collection thread,
     * and once true it stays true until init runs again.
     */
    private static boolean debug = false;
    
    public void doGet(HttpServletRequest request,
                       HttpServletResponse response)
            throws IOException, ServletException {
        	// Only a false flag is refreshed from the shared collection thread, which
        	// getCollectionThread starts if none exists; any error here is ignored so the request
        	// still proceeds.
        	try {
        		if( !debug )
        			debug = ServletUtils.getCollectionThread().getDebug();
        	} catch( Exception e ) {}
            /** Start parsing the query string **/
        	Properties rawlist = null;
        	BulkEmailServer besIface = null;
        	String resPath = null;
          String server = null;
            try {
              // Must run before any parameter is read, because the container ignores a character
              // encoding set after parameters have been parsed.
              request.setCharacterEncoding("UTF-8");
              // The parsed query values are only printed when debugging; the handling below reads
              // the request parameters directly.
              rawlist = ServletUtils.parseProperties(request.getQueryString());
              if( debug ) {
                  System.out.println("** QUERY STRING**");
                  System.out.println(request.getQueryString());
                  System.out.println("** RAW VALUES ***");
                  rawlist.list(System.out);
              }
            } catch( Exception e ) {
                e.printStackTrace();
            }
            
            try {
                String browser = null;
                try {
                    browser = request.getHeader("user-agent");
                } catch( Exception e ) {}
                if( browser == null ) {
                    browser = "";
                }
                
                // Extract the link id from the http query string. 
                // 	If the query values 'id' is not populated then 
                //  reject the request to the Resource Loader servlet.
                String id  = request.getParameter("id");
                // A missing or non-numeric id makes parseLong throw NumberFormatException, which
                // the outer catch turns into the error page response.
                long  sid = Long.parseLong(id);
                
                
                // The Resource Loader requires server information in order
                // to connect to the Bulk E-Mail Publisher server
                // and to stream content back to the client for publication 
                // through the web server.
                if( server == null ) {

                    // Query the link table
                	// 	in order to get the host information required to retrieve the resource.
                	//  The link table contains mappings from the link id <==> encoded server host.
                    TextLinkManager l = TextLinkManager.getTextLinkManager(link_table, 
                            link_driver, 
                            link_uri,
                            link_user,
                            link_password,
                            debug);
                    server = l.getLink(sid);
                    server = SecurityUtils.decodePassword(server );   
                }

                /** Check to see if alternative methods of content delivery are supported **/
                if( proxy_list != null ) {
                    // Proxy chosen by counter modulo list size: with three proxies, counter values
                    // 0, 1, 2, 3 choose proxies 0, 1, 2, 0. When the counter is 10000 it becomes
                    // 10001 here, passes the check and is reset to 0.
                    long sp = (proxy_c % proxy_list.size());
                    proxy_c = proxy_c + 1;
                    if( proxy_c > 10000 ) {
                        proxy_c = 0;
                    }
                    try {
                        doProxyGet( server, sp, request, response );
                        // A successful proxy fetch ends the request without opening a server
                        // connection.
                        return;
                    } catch( Exception pf1 ) {
                        pf1.printStackTrace();
                        System.out.println("RESOURCE LOADER PROXY: 1st level proxy failure on "+proxy_list.get((int)sp).toString());
                        // Ok our proxy failed, find another.
                        for(int i = 0; i < proxy_list.size() && !response.isCommitted(); i++ ) {
                            try {
                                System.out.println( "RESOURCE LOADER PROXY: Attempting fail over on "+proxy_list.get(i).toString());
                                // Discards whatever the failed proxy left in the buffer so the
                                // next proxy's content is not appended to it.
                                response.resetBuffer();
                                doProxyGet(server, i, request, response );
                                return;
                            } catch( Exception pf2 ) {
                                pf2.printStackTrace();
                            }
                        }
                        System.out.println("RESOURCE LOADER PROXY: Catastrophic proxy failure. Nobody is listening. I'm going home.");
                        // This ServletException is thrown inside the outer try, so the outer catch
                        // still handles it and may redirect to the error page.
                        throw new ServletException(pf1);
                    }
                }

                // Get a cached connection to the bulk email publisher host.
                besIface = CachedConnection.getCachedConnection( server ).getConnection();
                resPath = request.getParameter("p");            
                // A missing p parameter makes URLDecoder.decode throw on null, which ends in the
                // outer catch.
                resPath = URLDecoder.decode(resPath, "UTF-8");
                // Retrieve the resource description, including its web settings and mime type.
                RemoteFile rf = besIface.getResourceFile(resPath);
                // Only a WebEnabled value equal to "true", ignoring case, is served; a missing
                // property makes equalsIgnoreCase run on null and throw, which the outer catch
                // handles like other failures. The connection is released before the refusal so a
                // rejected request does not hold it.
                if( !rf.getProperties().getProperty("WebEnabled").equalsIgnoreCase("true") ) {
                    if( besIface != null ) {
                        try {
                            if( server != null ) {
                                CachedConnection.getCachedConnection( server ).releaseConnection();
                            }
                            besIface = null;
                        } catch( Exception ie ) {
                            ie.printStackTrace();
                        }
                    }
                    System.out.println("DENY URL: "+request.getRequestURL()+"?"+request.getQueryString());
                    // The message text is the NotWebEnabled2.txt entry of the servlet properties;
                    // the exception is caught by the outer catch.
                    throw new ServletException(ServletUtils.getProperties().getProperty("NotWebEnabled2.txt"));
                }
            
                boolean done = false;
                int tryCount = 0;
                  
                // With a bound of 1 the body runs once; on failure the catch takes a fresh
                // connection, which the !done branch below releases before reporting the failure.
                while (!done && tryCount < 1) {
                	tryCount++;
                    try {
                        // Ask for a retrieval stream of the resource.
                        BulkEmailServerRemoteStream rs = besIface.getServerStream( rf.getUrl() );
                        // Resources whose type is not "link" are streamed with their own mime
                        // type; "link" resources hold a target address instead of content.
                        if( !rf.getType().equalsIgnoreCase("link") ) {
                            // Set the content type as retrieved from the remote file property.
                            response.setContentType( rf.getMimeType() );
                            InputStream is = new BulkEmailServerStreamAdapter(rs); 
                            
                            // Special handling of text type encoding
                            if( rf.getMimeType().indexOf("text") != -1 ) {
                                String cs = rf.getProperties().getProperty("TextEncoding", null);
                                if( cs != null ) {
                                    response.setContentType(rf.getMimeType()+";charset="+cs);
                                }
                            }
                            // Stream the response back to the browser
                            BulkEmailUtils.copyStream(is,response.getOutputStream());
                        } else {
                            InputStream is = new BulkEmailServerStreamAdapter(rs);
                            // The whole stream is read as one UTF-8 string and sent as a
                            // zero-delay Refresh header, so the browser loads that address and no
                            // body is written.
                            String l = BulkEmailUtils.getStreamString(is,"UTF-8");
                            response.setHeader("Refresh", "0; URL="+l);
                        }
                        // Once the stream has been sent back to the browser release the connection back to the pool.
                        if( besIface != null ) {
                            try {
                                if( server != null ) {
                                    CachedConnection.getCachedConnection( server ).releaseConnection();
                                }
                                besIface = null;
                            } catch( Exception ie ) {
                                ie.printStackTrace();
                            }
                        }
                        done = true;
                    }
                    catch (Exception te) {
                    	System.out.println("RESOURCE FAILURE URL: "+request.getRequestURL()+"?"+request.getQueryString());
                        if (te.getMessage() != null) {
                            System.out.println("RESOURCE ERROR: " + te.getMessage());
                        }
                        done = false;        
                        // In the event that the connection needs to be replaced
                        // release the current connection and request a new one.
                        if( besIface != null ) {
                            try {
                                if( server != null ) {
                                    CachedConnection.getCachedConnection( server ).releaseConnection();
                                }
                                besIface = null;
                            } catch( Exception ie ) {
                                if( debug ) {
                                    ie.printStackTrace();
                                }
                            }
                        }
                      // Outside the inner try, so a failure to get a new connection goes straight
                      // to the outer catch.
                      besIface = CachedConnection.getCachedConnection( server ).getConnection();
                    }
                }
                if (!done) {
                    if( server != null ) {
                        CachedConnection.getCachedConnection( server ).releaseConnection();
                    }
                    besIface = null;
                    throw new Exception("Web publication failure, try again later.");
                }
                return;
            } catch( Exception e ) {
                if( debug ) {
                    e.printStackTrace();
                }
                // besIface is non-null only while a connection is still held, so this releases
                // only a connection that no earlier step returned.
                if( besIface != null ) {
                    try {
                        if( server != null ) {
                            CachedConnection.getCachedConnection( server ).releaseConnection();
                        }
                        besIface = null;
                    } catch( Exception ie ) {
                        ie.printStackTrace();
                    }
                }
                // Without an error page the original message is rethrown as a ServletException.
                if( error_page == null || error_page.trim().length() == 0 ) {
                    throw new ServletException(e.getMessage());
                }
                try {
                    // The URL-encoded resource path is what doErrorPage receives as its id; it is
                    // null when the failure came before p was read.
                    doErrorPage( resPath == null ? null : URLEncoder.encode(resPath, "UTF-8"), response );
                    return;
                } catch( Exception e2 ) {
                    throw new ServletException(e2.getMessage());
                }
            }
    }
    
    /**
     * Copies all settings from servlet init parameters into the static fields; each call
     * overwrites values shared by every instance of the class.
     */
    public void init() {
      link_driver = getServletConfig().getInitParameter("link_driver");
      link_uri = getServletConfig().getInitParameter("link_uri");
      link_user = getServletConfig().getInitParameter("link_user");
      link_password = getServletConfig().getInitParameter("link_password");
      link_table = getServletConfig().getInitParameter("link_table");
      String pl = getServletConfig().getInitParameter("proxy_list");
      if( pl != null && pl.trim().length() > 0 ) {
          // Each comma-separated entry is trimmed and kept; split drops trailing empty entries but
          // keeps empty ones between commas. An absent or blank parameter leaves proxy_list null,
          // which sends doGet to the server connection path.
          String[] pa = pl.split(",");
          proxy_list = new Vector();
          for(int i = 0; i < pa.length; i++ ) {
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
      String debug_str = getServletConfig().getInitParameter("debug");
      // Any value other than false, in any case, turns debugging on; an absent parameter turns it
      // off.
      if( debug_str != null && !debug_str.equalsIgnoreCase("false")) {
        debug = true;
      } else {
        debug = false;
      }

      try {
        // Determine if the JMS queue is usable; if not, disable it.
        ServletJMSUtils.validateJMSQueue( jndi_context, jms_uri, jms_factory, jms_queue, jms_user, jms_password );
      } catch( Exception qe ) {
          // An empty queue name marks the queue as disabled. NoClassDefFoundError is an Error,
          // raised when a class the check needs cannot be loaded, so it needs its own catch to get
          // the same handling.
          jms_queue = "";
      } catch( NoClassDefFoundError nf ) {
    	  jms_queue = "";
      }
      try {
        // Determine if the JMS topic is usable; if not, disable it.
        ServletJMSUtils.validateJMSTopic( jndi_context, jms_uri, jms_factory, jms_topic, jms_user, jms_password );
      } catch( Exception te ) {
          // Same handling as the queue: an empty topic name disables the topic.
          jms_topic = "";
      } catch( NoClassDefFoundError nf ) {
    	  jms_topic = "";
      }
    }

    /**
     * Builds a MERGEDATA fragment from the request parameters. Each parameter name, upper-cased,
     * becomes an element holding the escaped, trimmed first value, followed by a NAME_URL element
     * holding that value URL-encoded twice.
     */
    public String getXML(HttpServletRequest request) {
        Enumeration e = request.getParameterNames();
        StringWriter out = new StringWriter();
        out.write("<TABLE>\n");
        out.write("<MERGEDATA>\n");
        while (e.hasMoreElements()) {
            String k = e.nextElement().toString();
            String v = request.getParameter(k);
            // Trim whitespace from the value.
            v = v.trim();
            k = k.toUpperCase();
            out.write("<" + k + ">");
            out.write(BulkEmailUtils.escape(v));
            out.write("</" + k + ">\n");
            out.write("<" + k + "_URL>\n");
            try {
                // Encoding twice turns a b into a+b and then into a%2Bb; if encoding throws, the
                // _URL element is written empty.
                out.write(URLEncoder.encode(URLEncoder.encode(v,"UTF-8"),"UTF-8"));
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
            out.write("</" + k + "_URL>\n");
        }
        out.write("</MERGEDATA>\n");
        out.write("</TABLE>\n");
        return out.toString();
    }
    
    
    // Redirect the user to the fail over page
    private void doErrorPage( String id, HttpServletResponse response ) throws Exception {
    	// Repeats the blank check made in doGet and answers 500 with "No content found" when no
    	// page is configured.
    	if( error_page == null || error_page.trim().length() == 0 ) {
    		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"No content found");
    	} else {
    		// id is appended without further encoding, so callers pass an already URL-encoded
    		// value; a null id becomes the text null.
    		String custom_error_page = error_page + "?id="+id;
    		
    		// Pages containing a fragment are redirected with a Refresh header instead.
    		if( custom_error_page.indexOf("#") > -1 ) {
    			response.setHeader("Refresh", "0; URL="+custom_error_page);
    		} else {
    			// sendRedirect throws IllegalStateException when the response is already
    			// committed, and doGet reports that as a ServletException.
    			response.sendRedirect(custom_error_page);
    		}
    		if( debug ) {
    			System.out.println("ERROR PAGE REDIRECT --> "+custom_error_page);
    		}
    	}
    }
    
    /**
     * Proxies one request: entry E from proxy_list becomes E + "res?" + the original query +
     * "&client=true&_s_=" + the URL-encoded server key, with nothing inserted between E and res.
     * Any failure to connect or read is thrown to doGet, which then tries failover.
     */
    private void doProxyGet( String server, long sp, HttpServletRequest request, HttpServletResponse response ) throws Exception {
        // Forward the request to the selected proxy and pass its content back to the client.
        String purl = (String)proxy_list.get((int)sp).toString();
        purl = purl + "res?"+request.getQueryString()+"&client=true&_s_="+URLEncoder.encode(server,"UTF-8");
        if( debug ) {
          System.out.println("RESOURCE LOADER: Proxy URL is "+purl );
        }
        
        URL url = new URL( purl );
        URLConnection c = url.openConnection();
        // Set the content type as returned by the proxy.
        response.setContentType( c.getContentType() );

        BulkEmailUtils.copyStream( c.getInputStream(), response.getOutputStream());
    }
}
