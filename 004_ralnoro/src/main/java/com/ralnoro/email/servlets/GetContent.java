/*
 * Handles a tracked email request. It decodes the id parameter into a content id, a link id, a
 * broadcast and a table. It looks the content id up through TextLinkManager and substitutes
 * request parameters into that link. When a table is known, it queues a response record on the
 * shared DataCollectionThread. A content id of zero is answered with a GIF and recorded as a view;
 * any other id is answered with a redirect to the link, a redirect to the configured error page,
 * or a 500 error. Settings live in static fields filled by init, so all instances share them, and
 * doGet calls init again while driver is still null.
 */
package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailResponseRecord;
import com.ralnoro.email.rmi.BulkEmailResponseRecordImpl;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Responsible for collecting email click-throughs.  Retrieves the link to redirect 
 * to from the link table, or returns a transparent GIF for a content id of zero
 * to record an email open event.
 *
 */

public class GetContent extends HttpServlet {

  private static final long serialVersionUID = 1L;

/**
 * Used for RMI and relational data indentification.  Note that View records are 
 * identified by a content id of zero.
 */
public String getEvent() {return "tclick";};
  
  /**
   * Static configuration read by init from servlet init parameters: the first group tells where
   * response records go, the link_ group where links are looked up, and the jms_ group the
   * messaging settings copied into each record. A null driver means no configuration was found.
   */
  private static String driver 		= null;
  private static String uri 		= null;
  private static String user 		= null;
  private static String password 	= null;
  /**
   * When set, replaces any table named by the table parameter or inside the id parameter.
   */
  private static String table_override = null;
  private static String link_driver = null;
  private static String link_uri 	= null;
  private static String link_user 	= null;
  private static String link_password= null;
  private static String link_table 	= null;
  private static String jms_queue 	 = null;
  private static String jms_factory  = null;
  private static String jms_topic 	 = null;
  private static String jms_uri 	 = null;
  private static String jndi_context = null;
  private static String jms_user 	 = null;
  private static String jms_password = null;
  private static String error_page 	 = null;
  /**
   * Shared by all instances; init sets it from the "debug" parameter, while doGet can only switch
   * it on.
   */
  private static boolean debug 		 = false;
  

  public void doGet (HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException {
	// Once debug is true this lookup is skipped; a failure leaves debug unchanged.
	try{
		if (!debug)
			debug = ServletUtils.getCollectionThread().getDebug();
	} catch (Exception e) {
	}		

	Properties rawlist = null;
	try{
	  request.setCharacterEncoding("UTF-8");
	  // rawlist holds values parsed by ServletUtils from the raw query string; in the parameter
	  // loop they replace the container's values. If parsing fails it stays null and only the
	  // container's values are used.
	  rawlist = ServletUtils.parseProperties(request.getQueryString());
	  if (debug){
	  System.out.println("** QUERY STRING**");
	  System.out.println(request.getQueryString());
	  System.out.println("** RAW VALUES ***");
	  rawlist.list(System.out);}
	}catch (Exception e){
		e.printStackTrace();
	}
	
	

  	try{
  		String browser 	= null;
  		
		
  		/*set client browser type*/
  		try{
  			browser 	= request.getHeader("user-agent");
  		} catch (Exception e) {
  			browser = null;
  		}
  		if (browser==null) browser = "";
  		
  		String link_parms_prefix = "?";
  		boolean pass_along_vars = false;

  		String broadcast = "_null_";
  		Properties plist = new Properties();
  		// Defaults used when the id parameter leaves them unset: link id 1, broadcast "_null_", no
  		// pass-along of parameters and no shift13 conversion.
  		long lid = 1;
		String event = getEvent();
		boolean shifty = false;

		if (driver == null)
  			init();
  		
  		// init reads driver from the config, so a missing "driver" parameter makes every request
  		// end here with a 500.
  		if (driver == null)
  		{
  			response.sendError(500, "SEM not configured properly.");
  			return;
  		}
  		
  		String table = request.getParameter("table");
  		if (table_override != null) table = table_override;

  		if (debug) System.out.println("GET: Invocation");
  		long   id 	     = -1;
  		// The id parameter has the form id[.linkid][:broadcast[:table[:extra]]]; for example
  		// "-12.3:-45:abc" gives id -12, link id 3, broadcast "Broadcast_45" with shifty set, and
  		// table "abc", which passes through shift13 only when the record is built.
  		String ct 	     = request.getParameter("id");
        String nonTrackingPart = "";
  		if (ct!=null)
  		{
  			try{
  				String [] parts = ct.split("\\:");
  				if (parts!=null && parts.length>0) 
  				{
  					// Only a dot-separated pair sets the link id; any other first part must parse
  					// as a whole number.
  					String [] subparts = parts[0].split("\\.");  				
  					if (subparts != null && subparts.length==2) {
  						
  						id = Long.parseLong(subparts[0]);

  						lid = Long.parseLong(subparts[1]);
  					} else {
  						id = Long.parseLong(parts[0]);
  					}

  					if (parts.length < 2) {
  						// plain id, no broadcast or table
  					} else if (parts[1].startsWith("-")) {
  						shifty = true;
  						broadcast = "Broadcast_"+parts[1].substring(1);
  					} else {
  						shifty = false;
  						broadcast = "Broadcast_"+parts[1];
  					}

  					if (parts.length == 3) {
  						table    = parts[2];
  					} else if (parts.length == 4) {
  						table    = parts[2];
                        // The fourth part is kept only if longer than one character; it becomes
                        // "&" plus its shift13 form with each ".-26." turned into "&", and is
                        // added to the link only for pass-along requests.
                        nonTrackingPart = parts[3];
                        nonTrackingPart = nonTrackingPart.length()>1?"&"+BulkEmailUtils.shift13(nonTrackingPart):"";
                        nonTrackingPart = nonTrackingPart.replace(".-26.", "&");
  					}
  				} else {
  					id 	= Long.parseLong (ct);
  				}
  			} catch (Exception e) {
  				e.printStackTrace();
  			}
  		} else {
  			ct = "";
  		}
  		
  		// Applied again because the id parameter may have named a table.
  		if (table_override != null) table = table_override;
  		
  		// A negative id asks for the request parameters to be appended to the link; the sign is
  		// then dropped, so -12 looks up content 12.
  		if (id < 0) {
  			pass_along_vars = true;
  		}
  		id    	= Math.abs(id);
  		
  		// A negative link id drops the leading t from the event: "tclick" becomes "click" and
  		// "tpclick" becomes "pclick".
  		if (lid < 0) {
	  		event = event.replaceAll("tpclick", "pclick");
	  		event = event.replaceAll("tclick", "click");
  		}
  		lid    	= Math.abs(lid);

  		// The three replacements cover each event name possible here: "tclick" and "click" become
  		// "view", and "tpclick" and "pclick" become "pview", since "pclick" contains "click".
  		if (id == 0) {
  			// this is really an open...
  	  		event = event.replaceAll("tpclick", "pview");
  	  		event = event.replaceAll("tclick", "view");
  	  		event = event.replaceAll("click", "view");
  		}
  		
  		TextLinkManager manager = TextLinkManager.getTextLinkManager(link_table, 
  				link_driver, link_uri, link_user, link_password, debug);

  		String link  			= manager.getLink(id);
  		// If the stored link already has a query string, appended parameters start with "&"
  		// instead of "?".
  		if (link != null && link.indexOf("?")!=-1) {
  			link_parms_prefix = "&";
  		}

  		Enumeration e    	= request.getParameterNames();
  		StringBuffer sb  	= new StringBuffer();
  		StringBuffer pb  	= new StringBuffer();
  		
  		// Each parameter other than table, content and id is copied into the record properties,
  		// substituted into the link and added to the pass-along string pb; sb joins the names with
  		// no separator as the column signature.
  		while (e.hasMoreElements())
  		{
  			String name  = (String)e.nextElement();
  			
  			/*put into this check all reserved words.*/
  			if(	name.equalsIgnoreCase("table") 		||
  				name.equalsIgnoreCase("content")	||
  			    name.equalsIgnoreCase("id")
  			) continue;
  			
  			/**
  			 * Get raw value for NAME.
  			 */
  		    String value = request.getParameter(name);

  		    if (shifty) {
  		    	name = BulkEmailUtils.shift13(name);
  		    	value = BulkEmailUtils.shift13(value);
  		    }
  		        		    
  		    if (debug) {
  		        System.out.println("NAME=" + name);
  		        System.out.println("VALUE=" + value);  		        		        
  		    }
  		    
  		    // The short names _mid_, _lid_, _id_ and _aol_ are renamed; when a record is built,
  		    // broadcast and linkid are then overwritten by the values decoded from the id
  		    // parameter.
  		    if (name.equalsIgnoreCase("_mid_")) {
  		    	name = "broadcast";
  		    }		    

  		    if (name.equalsIgnoreCase("_lid_")) {
  		    	name = "linkid";
  		    }		    

  		    if (name.equalsIgnoreCase("_id_")) {
  		    	name = "appid";
  		    }		    
  		    
  		    if (name.equalsIgnoreCase("_aol_")) {
  		    	name = "aol";
  		    }		    
  		    
  		    if (name.equalsIgnoreCase("link")) {
  		    	value = link;
  		    }
  		    
  		    // Both placeholder forms, {{name}} and the xsl:value-of element, match
  		    // case-insensitively; Pattern.quote and Matcher.quoteReplacement keep braces, quotes,
  		    // $ and \ from being read as regex syntax. testLink is taken before either
  		    // replacement, so the second check sees the link as it was.
  		    String str = "{{"+name.toLowerCase()+"}}";

  		    String xslString = "<xsl:value-of select=\""+name.toLowerCase()+"\"/>";
  		    
            // Search for and replace the placeholder with the value
            if (link != null) {
  		    String testLink = link.toLowerCase();
            if (testLink.contains(str)) {
            	link = link.replaceAll("(?i)" + Pattern.quote(str), Matcher.quoteReplacement(value));
            }   

            if (testLink.contains(xslString)) {
            	link = link.replaceAll("(?i)" + Pattern.quote(xslString), Matcher.quoteReplacement(value));
            }              
            }

            // Substitution above used the container's value; from here a value from rawlist, when
            // present, replaces it in plist and pb. With shifty set, the lookup key and the result
            // each go through shift13 again.
            try{
                if (rawlist!=null) {
                	if (shifty) {
                		if (debug) rawlist.list(System.out);
                		value = rawlist.getProperty(BulkEmailUtils.shift13(name), value);
                        value = BulkEmailUtils.shift13(value);
                	} else {
                		if (debug) rawlist.list(System.out);
                		value = rawlist.getProperty(name, value);
					}
                }    
            } catch (Exception ignore) {
            }	            
  		    
  			plist.setProperty(name, value);
  			sb.append(name);
  			
  			if (pb.length() == 0) {
  				pb.append(link_parms_prefix+name+"="+URLEncoder.encode(value, "UTF-8"));
  			} else {
  				pb.append("&"+name+"="+URLEncoder.encode(value, "UTF-8"));
  			} 
  		}
  		
  		// A record is built only when a table is known; the table goes through shift13 first, and
  		// the fixed properties set next overwrite any request parameter of the same name.
  		if (table!=null && !table.equals(""))
  		{
  			table = BulkEmailUtils.shift13(table);
  			if (debug) System.out.println("GET: Table for response: " + table);
  			if (debug) System.out.println("GET: Event is " + getEvent());
  			BulkEmailResponseRecord r = new BulkEmailResponseRecordImpl();
  			String v = request.getRemoteAddr();
  			plist.setProperty("RemoteIPAddress", v!=null? v : "");
  			v = request.getRemoteHost();
  			plist.setProperty("RemoteHost", v!=null? v : "");
  			v = request.getRemoteUser();			
  			plist.setProperty("RemoteUser", v!=null? v : "");	
  			plist.setProperty("content", Long.toString(id));
  			plist.setProperty("broadcast", broadcast);		
  			plist.setProperty("linkid", Long.toString(lid));
			plist.setProperty("Browser", browser);
  			
			// A missing link is still recorded, with "_error_" as its link.
			if (link == null) {
	  			plist.setProperty("link", "_error_");				
			} else {
	  			plist.setProperty("link", link);				
			}
		      
		    if (debug) {
		      System.out.println("** PROCESSED VALUES ***");
		      plist.list(System.out);
		    }			
			
			r.setProperties(plist);
  			r.setDriver(driver);
  			r.setURI(uri);
  			r.setTable(table);
  			r.setUserid(user);
  			r.setPassword(password);
  			r.setEvent(event);
  			r.setTime(System.currentTimeMillis());
  			r.setColumnSignature( sb.toString() );  			
  			
  			// Set Message Queue data access params
		    r.setJMSQueue(jms_queue);
		    r.setJMSFactory(jms_factory);
		    r.setJMSTopic(jms_topic );
		    r.setJMSUri(jms_uri);
		    r.setJndiContext(jndi_context);
		    r.setJMSUser(jms_user);
		    r.setJMSPassword(jms_password);		    
  			
  			// The record goes to the DataCollectionThread from ServletUtils; nothing here writes
  			// to the database directly.
  			DataCollectionThread dt = 
  					ServletUtils.getCollectionThread(debug);		
  			dt.addRecord(r);	
  		}
  		
  		
		// Zero means an open, so the GIF from CrumbImages is written instead of a redirect, even
		// if a link was found.
		if(id == 0) {
		    response.setContentType("image/gif");
		    response.getOutputStream().write(
			    CrumbImages.getGifCrumb());
		} else if (link!=null) {
			// add the merge data
  			if (pass_along_vars) {
    				if (link.endsWith("/")) {
    					link = link.substring(0, link.length()-1);
    				}
        
                link  = link + pb.toString()+nonTrackingPart;
                    if (debug) System.out.println("PASS ALONG LINK --> " + link);
  			}
			
			// A link containing "#" is sent through a Refresh header rather than sendRedirect.
			if (link.indexOf("#")>-1) {
				response.setHeader("Refresh","0; URL="+link ); 
			} else {
				response.sendRedirect(link);
			}
		} else if (error_page != null && error_page.trim().length()!=0) {
			String custom_error_page = error_page;
			// The error page gets the positive content id, e.g. "?id=12", and follows the same "#"
			// rule as links.
			custom_error_page = custom_error_page + "?id="+id;
			if (custom_error_page.indexOf("#")>-1) {
				response.setHeader("Refresh","0; URL="+custom_error_page ); 				
			} else {
			    response.sendRedirect(custom_error_page); 
			}
			if (debug) System.out.println("ERROR PAGE REDIRECT --> " + custom_error_page);
		} else {
		    response.sendError(500, "No content found");
		}
		
  	} catch (Exception e) {
  		// Only the message of the failure is kept in the ServletException.
  		throw new ServletException(e.getMessage());
  	}
  }
    
  /**
   * Also run by the container through GenericServlet.init(ServletConfig); since the fields are
   * static, each run replaces the settings for every instance.
   */
  public void init(){
    driver 			= getServletConfig().getInitParameter("driver");   	
	uri 			= getServletConfig().getInitParameter("uri");
	user 			= getServletConfig().getInitParameter("user");
	password 		= getServletConfig().getInitParameter("password");	

	link_driver 	= getServletConfig().getInitParameter("link_driver");   	
	link_uri 		= getServletConfig().getInitParameter("link_uri");
	link_user 		= getServletConfig().getInitParameter("link_user");
	link_password 	= getServletConfig().getInitParameter("link_password");	
	link_table 		= getServletConfig().getInitParameter("link_table");	
	error_page 		= getServletConfig().getInitParameter("error_page");
		
    jms_queue		= getServletConfig().getInitParameter("jmsqueue");
    jms_factory 	= getServletConfig().getInitParameter("jmsfactory");
    jms_topic 		= getServletConfig().getInitParameter("jmstopic");
    jms_uri 		= getServletConfig().getInitParameter("jmsuri");
    jndi_context 	= getServletConfig().getInitParameter("jndicontext");
    jms_user 		= getServletConfig().getInitParameter("jmsuser");
    jms_password 	= getServletConfig().getInitParameter("jmspassword");		
	table_override  = getServletConfig().getInitParameter("table_override");
	
    String debug_str = getServletConfig().getInitParameter("debug");
    
    // Any value except a case-insensitive "false" turns debug on.
    if (debug_str == null || debug_str.equalsIgnoreCase("false"))
    	debug = false;
    else
    	debug = true;
    
    // A JMS queue or topic that fails validation, including when NoClassDefFoundError is raised,
    // is blanked to "", so records are given an empty name for it.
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
}
