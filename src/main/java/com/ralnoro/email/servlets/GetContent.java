/*
 * Handles a tracked-link GET request. It decodes the id parameter into a content id, link id,
 * broadcast, table and an extra query part, looks up the target through TextLinkManager, and fills
 * placeholders in the target from the request parameters. When a table is known, it builds a
 * BulkEmailResponseRecord from the request and the configuration and hands it to the collection
 * thread. The reply is a GIF crumb for content id 0, otherwise a redirect to the link, else a
 * redirect to the configured error page, else a 500 error. Configuration sits in static fields
 * that init fills, so every instance shares it, and it is loaded lazily while driver is still
 * null.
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
 * Resolve a tracked link, record the response and redirect the client
 * 
 */
public class GetContent extends HttpServlet 
{

  private static final long serialVersionUID = 1L;

  /**
   * This is the event that is stored into the data table
   *
   * @return String
   */
  public String getEvent()
  {
    // Base event name. doGet rewrites it into click or view forms with replaceAll, so those
    // rewrites depend on this exact text.
    return "tclick";
  }

  /**
   * Settings for the response table. A null driver is the sign that init has not run or found no
   * driver, and each request checks it.
   */
  private static String driver = null;
  private static String uri = null;
  private static String user = null;
  private static String password = null;
 
  /**
   * When set, it beats any table from the request or the id, because doGet applies it both before
   * and after parsing the id.
   */
  private static String table_override = null;
  
  /**
   * Settings passed to TextLinkManager to look up the target link by content id.
   */
  private static String link_driver = null;
  private static String link_uri = null;
  private static String link_user = null;
  private static String link_password = null;
  private static String link_table = null;
  /**
   * JMS settings copied onto every record; init blanks the queue or topic to an empty string when
   * its validation fails.
   */
  private static String jms_queue = null;
  private static String jms_factory = null;
  private static String jms_topic = null;
  private static String jms_uri = null;
  private static String jndi_context = null;
  private static String jms_user = null;
  private static String jms_password = null;
  /**
   * Base URL used when no link is found; the content id is appended as an id parameter.
   */
  private static String error_page = null;

  /**
   * init sets this from the debug parameter, and doGet only ever raises it to true from the
   * collection thread.
   */
  private static boolean debug = false;

  /**
   * @param req HttpServletRequest
   * @param res HttpServletResponse
   * @exception IOException
   * @exception ServletException
   */
  public void doGet( HttpServletRequest req, HttpServletResponse res )
    throws IOException, ServletException 
  {
    try
    {
    	// Failures reaching the collection thread are ignored, so the request keeps the current
    	// flag.
    	if(!debug)
    		debug=ServletUtils.getCollectionThread().getDebug();
    }
    catch(Exception dbg)
    {
    }
    Properties rawlist = null;
    String queryString="";
    try
    {
    	// UTF-8 is set before any parameter is read so values decode as UTF-8; if this throws, the
    	// request goes on with an empty query string.
    	req.setCharacterEncoding("UTF-8");
		queryString = req.getQueryString();
		if(debug) {
			System.out.println("** QUERY STRING**");
			System.out.println(queryString);
		}
    }
    catch(Exception se)
    {
    	se.printStackTrace();
    }

    // get content if any
    try
    {
      String browser=null;
      try
      {
        browser = req.getHeader( "user-agent" );
      }
      catch(Exception ee)
      {}
      if(browser==null)
        browser="";
      
	  // Separator before the first passed-along parameter; it is recomputed once the link is
	  // known.
	  String link_parms_prefix="?";
	  boolean pass_along_vars = false;
	  // Stays _null_ unless the id carries a second colon-separated part.
	  String broadcast = "_null_";
	  Properties plist = new Properties();
	  // The link id stays 1 when the id has no dotted part.
	  long lid = 1;
	  String event = getEvent();
	  // Set when the broadcast part starts with '-'; then parameter names, values and raw query
	  // lookups all go through BulkEmailUtils.shift13.
	  boolean shifty = false;

      // get driver information
      if(driver==null)
        init();

      // init runs only while driver is null, so without a driver init parameter every request
      // fails here with a 500.
      if(driver==null)
      {
        res.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "SEM not configured properly."  );
        return;
      }

      String table = req.getParameter( "table" ); 
      
      if(table_override != null) {
    	  table=table_override;
      }
      
      if(debug)
    	  System.out.println("GET: Invocation");
      
      // get id
      long id = -1;
      // The id has the form content[.link][:[-]broadcast[:table[:extra]]]. For 12.3:-45:abc:xyz
      // this gives id 12, lid 3, shifty true, broadcast Broadcast_45 and table abc. A missing or
      // unparsable id leaves id at -1, which later becomes content id 1 with pass-along on.
      String ct = req.getParameter("id");
      String nonTrackingPart="";
      
      if(ct != null)
      {
    	  // split the id into content id, link id, broadcast and table
    	  try {
    		  String []parts = ct.split("\\:");
    		  if(parts != null && parts.length > 0) {
    			  String subparts[] = parts[0].split("\\.");
    			  if(subparts != null && subparts.length == 2) {
    				  id = Long.parseLong(subparts[0]);
    				  lid = Long.parseLong(subparts[1]);
    			  }
    			  else
    				  id = Long.parseLong(parts[0]);
    			  
    			  if(parts.length < 2) {
    				  // plain id, no broadcast or table
    			  }
    			  else if(parts[1].startsWith("-")) {
    				  shifty=true;
    				  broadcast="Broadcast_"+parts[1].substring(1);
    			  }
    			  else {
    				  broadcast="Broadcast_"+parts[1];
    			  }
    			  // Three parts set only the table. Four parts also set the extra part. Five or
    			  // more leave both unchanged.
    			  if(parts.length == 3)
    				  table = parts[2];
    			  else if(parts.length == 4) { 
    				  // override table
    				  table = parts[2];

                  // add non-tracking part, leading &
					  nonTrackingPart = parts[3];
                      // An extra part of one character or less is dropped. Otherwise it goes
                      // through shift13, gets a leading '&', and each .-26. in it becomes '&'.
                      nonTrackingPart = nonTrackingPart.length() > 1 
                		  ? "&" + BulkEmailUtils.shift13(nonTrackingPart) : "";
					  nonTrackingPart = nonTrackingPart.replace(".-26.", "&");

    			  }
    		  }
    		  else
    			  id = Long.parseLong(ct);
    	  }
    	  catch(Exception weird) {
    		  weird.printStackTrace();
    	  }
      }
	  else
	    ct = "";  // for error links

      // Applied again because the id may have replaced the table.
      if(table_override != null) {
          table=table_override;
      }

      // A negative content id asks for the request parameters to be appended to the target. A
      // negative link id turns tclick into click. Both signs are then dropped.
      if(id < 0) {
    	  pass_along_vars = true;
      }
      id = Math.abs(id);
      if(lid < 0) {
    	  event = event.replaceAll("tpclick", "pclick");
    	  event = event.replaceAll("tclick", "click");
      }
      lid = Math.abs(lid);
      // Content id 0 makes the event a view: tclick becomes view, and click, left by a negative
      // link id, also becomes view.
      if(id == 0) {
    	  event = event.replaceAll("tpclick", "pview");
    	  event = event.replaceAll("tclick", "view");
    	  event = event.replaceAll("click", "view");
      }
      
      
      // raw values from the query string
      rawlist = ServletUtils.parseProperties(queryString, shifty);

      if(debug)
      {
        System.out.print("GetContent: Raw Values: ");
        System.out.println(rawlist);
      }
      
      TextLinkManager manager = TextLinkManager.getTextLinkManager(link_table, link_driver, link_uri, link_user, link_password, debug);

      // Null when no target exists for the id; later steps treat null as not found.
      String link = manager.getLink(id);
      
      // A link without '?' gets the prefix '?'. One ending in '?' gets nothing. One that already
      // has a query gets '&'.
      if(link != null && link.indexOf("?") != -1) {
    	  if(link.endsWith("?"))
    		  link_parms_prefix="";
    	  else
    		  link_parms_prefix="&";
      }
      
      // parameter arguments for editing link
      StringBuffer sb = new StringBuffer();
      // sb joins the parameter names into the record's column signature; pb builds the query
      // string passed along to the link.
      StringBuffer pb = new StringBuffer();
      {
        Enumeration e = req.getParameterNames();
        while(e.hasMoreElements())
        {
        	String name = (String) e.nextElement();
        	// table, content and id steer this servlet and are neither stored nor passed along.
        	if(name.equalsIgnoreCase("table"))
        		continue;
        	if(name.equalsIgnoreCase("content"))
        		continue;
        	if(name.equalsIgnoreCase("id"))
        		continue;
        	
            String value = req.getParameter( name );
            if(shifty) {
            	name = BulkEmailUtils.shift13(name);
            	value = BulkEmailUtils.shift13(value);
            }
            if(debug)
            {
              System.out.println("NAME=" + name);
              System.out.println("VALUE=" + value);
            }
            // Short names are renamed to record column names. When a table is set, the broadcast
            // and linkid entries in plist are later overwritten by the values parsed from the id,
            // while pb keeps the request's values.
            if(name.equalsIgnoreCase("_mid_"))
              name="broadcast";
            if(name.equalsIgnoreCase("_lid_"))
                name="linkid";
            if(name.equalsIgnoreCase("_id_"))
              name="appid";
            if(name.equalsIgnoreCase("_aol_"))
              name="aol";
            // A link parameter sent by the client takes the looked-up link as its value.
            if(name.equalsIgnoreCase("link"))
            {
              // just in case the client sends link.
              value = link;
            }
            
            // The {{name}} and xsl:value-of placeholders are replaced case-insensitively and
            // quoted so regex characters count literally. The replacement uses the value from
            // before the raw-list override below.
            String str = "{{"+name.toLowerCase()+"}}";
  		    String xslString = "<xsl:value-of select=\""+name.toLowerCase()+"\"/>";
            String testLink = link != null ? link.toLowerCase() : "";
		    if(testLink.contains(str)) {	    	
		    	link = link.replaceAll("(?i)" + Pattern.quote(str), Matcher.quoteReplacement(value));
		    }
		    if(testLink.contains(xslString)) {		    	
		    	link = link.replaceAll("(?i)" + Pattern.quote(xslString), Matcher.quoteReplacement(value));
		    }            
            
            // override values from raw list
            try
            {
              // A raw query value, when present, replaces the container's decoded value. With
              // shifty, the key is shift13 of the already shifted name.
              if(rawlist!=null)
              {
            	if(shifty)
                  value = rawlist.getProperty(BulkEmailUtils.shift13(name), value);
            	else
                  value = rawlist.getProperty(name, value);
              }
            }
            catch(Exception ignore)
            {}
            plist.setProperty(name, value);

            sb.append(name);
            // Only the first parameter takes link_parms_prefix. Values are URL-encoded as UTF-8,
            // names are not.
            if(pb.length()==0)
            	pb.append(link_parms_prefix+name+"="+URLEncoder.encode(value, "UTF-8"));
            else
            	pb.append("&"+name+"="+URLEncoder.encode(value, "UTF-8"));
         }
      }

      // content is 0 for a 'view' event
      if(table != null && !table.equals(""))
      {
        // Only requests with a non-empty table are recorded. The name goes through shift13 whether
        // it came from the request, the id or table_override.
        table = BulkEmailUtils.shift13(table);
        
        if(debug)
          System.out.println("GET: Table for response: "+table);
          if(debug)
        System.out.println("GET: Event is " +getEvent());

        // The record carries the request details, the parsed values and all connection and JMS
        // settings, so the collection thread needs nothing more from this servlet.
        BulkEmailResponseRecord r = new BulkEmailResponseRecordImpl();
	    String v = null;
        v = req.getRemoteAddr();
		plist.setProperty("RemoteIPAddress", v!=null? v : "");
        v = req.getRemoteHost();
		plist.setProperty("RemoteHost", v!=null? v : "");
        v = req.getRemoteUser();
		plist.setProperty("RemoteUser", v!=null? v : "");
		
		plist.setProperty("content", Long.toString(id));
		plist.setProperty("broadcast", broadcast);
		plist.setProperty("linkid", Long.toString(lid));
		plist.setProperty("Browser", browser);
		// A missing link is stored as _error_ so the response is still recorded.
		if(link == null)
			plist.setProperty("link", "_error_");
		else
			plist.setProperty("link", link);
		
        if(debug)
        {
        	System.out.println("** PROCESSED VALUES ***");
        	plist.list(System.out);
        }

		r.setProperties( plist );

        r.setDriver( driver );
        r.setURI( uri );
        r.setTable( table );
        r.setUserid( user );
        r.setPassword( password );
        r.setEvent( event );
        // The time is taken when the request is handled, not when the record is written.
        r.setTime( System.currentTimeMillis() );
        r.setColumnSignature( sb.toString() );
        r.setJMSQueue( jms_queue );
        r.setJMSFactory( jms_factory );
        r.setJMSTopic( jms_topic );
        r.setJMSUri( jms_uri );
        r.setJndiContext( jndi_context );
        r.setJMSUser( jms_user );
        r.setJMSPassword( jms_password );

        DataCollectionThread dt = ServletUtils.getCollectionThread(debug);
        dt.addRecord( r );
      }

      // Content id 0 always answers with the GIF, even when a link exists.
      if(id == 0)
      {
        // crumb image
        res.setContentType("image/gif");
        res.getOutputStream().write(CrumbImages.getGifCrumb());
      }
      else if(link!=null)
      {
    	  if(pass_along_vars) {
			// The trailing slash goes before parameters are added, so a path /p/ with pb ?a=1
			// becomes /p?a=1.
			if(link.endsWith("/"))
				link=link.substring(0, link.length()-1);
            link = link + pb.toString() + nonTrackingPart;
            if(debug)
              System.out.println("PASS ALONG LINK --> "+link);
    	  }
          // A link containing '#' is sent as a zero-delay Refresh header instead of a redirect,
          // with no body written.
          if(link.indexOf("#")>-1)
			res.setHeader("Refresh", "0; URL="+link); 
		  else
            res.sendRedirect( link );
      }
      else if(error_page != null && error_page.trim().length() != 0)
      {
    	// config error page
          String custom_error_page = error_page+"?id="+id;
          // The same '#' rule as for links applies to the error page URL.
          if(custom_error_page.indexOf("#")>-1)
    		res.setHeader("Refresh", "0; URL="+custom_error_page); 
    	  else
        	res.sendRedirect( custom_error_page );

          if(debug)
            System.out.println("ERROR PAGE REDIRECT --> "+custom_error_page);
      }
      else
      {
        // error
        res.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No content found"  );
      }
    }
    catch(Exception e)
    {
      // Only the message is carried over; the cause is not attached.
      throw new ServletException( e.getMessage() );
    }
  }



  /**
   * Copies every setting from the servlet init parameters into the shared static fields. Debug is
   * on for any value other than false, ignoring case. If validation throws or the JMS classes
   * cannot be loaded, the queue or topic name is blanked, so later records carry an empty name.
   */
  public void init()
  {
	driver = getServletConfig().getInitParameter( "driver" );
	uri = getServletConfig().getInitParameter( "uri" );
	user = getServletConfig().getInitParameter( "user" );
	password = getServletConfig().getInitParameter( "password" );

	link_driver = getServletConfig().getInitParameter( "link_driver" );
	link_uri = getServletConfig().getInitParameter( "link_uri" );
	link_user = getServletConfig().getInitParameter( "link_user" );
	link_password = getServletConfig().getInitParameter( "link_password" );
	link_table = getServletConfig().getInitParameter( "link_table" );
	
	error_page = getServletConfig().getInitParameter( "error_page" );
	
	jms_queue = getServletConfig().getInitParameter( "jmsqueue" );
	jms_factory = getServletConfig().getInitParameter( "jmsfactory" );
	jms_topic = getServletConfig().getInitParameter( "jmstopic" );
	jms_uri = getServletConfig().getInitParameter( "jmsuri" );
	jndi_context = getServletConfig().getInitParameter( "jndicontext" );
	jms_user = getServletConfig().getInitParameter( "jmsuser" );
	jms_password = getServletConfig().getInitParameter( "jmspassword" );
	
	table_override = getServletConfig().getInitParameter( "table_override" );

	String debug_str = getServletConfig().getInitParameter( "debug" );

	if(debug_str!=null && !debug_str.equalsIgnoreCase("false"))
		debug=true;
	else
		debug=false;

    try
    {
      ServletJMSUtils.validateJMSQueue( jndi_context, jms_uri, jms_factory, jms_queue, jms_user, jms_password );
    }
    catch(Exception qe)
    {
      // can't access queue
      jms_queue="";
    }
    catch( NoClassDefFoundError nf )
    {
      // JMS classes not available
      jms_queue="";
    }

    try
    {
      ServletJMSUtils.validateJMSTopic( jndi_context, jms_uri, jms_factory, jms_topic, jms_user, jms_password );
    }
    catch(Exception te)
    {
      // can't access topic
      jms_topic="";
    }
    catch( NoClassDefFoundError nf )
    {
      // JMS classes not available
      jms_topic="";
    }
  }
}
