package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailResponseRecord;
import com.ralnoro.email.rmi.BulkEmailResponseRecordImpl;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.mail.internet.InternetAddress;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OptOut extends HttpServlet
{
	private static final long serialVersionUID = 1L;

public String getEvent()
   {
      return "optout";
   }

private static String driver = null;
private static String uri = null;
private static String user = null;
private static String password = null;
private static String table = null;

private static String jms_queue = null;
private static String jms_factory = null;
private static String jms_topic = null;
private static String jms_uri = null;
private static String jndi_context = null;
private static String jms_user = null;
private static String jms_password = null;

private static String redirect_link = null;
private static boolean sync = false;

private static boolean debug = false;

public void doPost(final HttpServletRequest request, final HttpServletResponse response)
      throws IOException, ServletException
{
   doGet(request,response);
}

public void doGet(final HttpServletRequest request, final HttpServletResponse response)
      throws IOException, ServletException
{
   if (sync) doGetSync(request,response);
   else      doGetRaw(request,response);
}

public synchronized void doGetSync(final HttpServletRequest request, final HttpServletResponse response)
      throws IOException, ServletException
{
   doGetRaw(request,response);
} 

public void doGetRaw(final HttpServletRequest request, final HttpServletResponse response)
      throws IOException, ServletException
{

   try
   {
      if (!debug) debug = ServletUtils.getCollectionThread().getDebug();
   }
   catch (Exception ignore) {
   }
   
   Properties plist = new Properties();

   if (driver == null) init();

   if (driver == null)
   {
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"BESS not configured.");
      return;
   }

   if (debug) System.out.println("OPTOUT: Invocation");

   String link = request.getParameter("link");
   if (link!=null)
   {
      link = URLDecoder.decode(link,"UTF-8");
   }
   String action = request.getParameter("action");
   if (link != null && link.equals("EE4ED93910893E4E0EDA38F80DDB736D"))
   {
      if (action != null && action.equalsIgnoreCase("remove")) {
         String address = request.getParameter("Address");

         if (debug) System.out.println("OPTOUT: Removing optout for address: "+address+" from table "+table+ " on provider "+uri+ "@"+driver);
         
         Connection           connection = null;
         PreparedStatement    statement = null;
         
         if (!isMinimallyValidEmailAddress(address)) {
            if (debug) {
               response.setContentType("text/html");
               ServletOutputStream out = response.getOutputStream();
               out.println("<html>");
               out.println("<b>Removal of invalid e-mail address = "+address+" failed.</b>");
               out.println("</html>");
            }
            return;
         }
         
         try {
            BulkEmailDataProvider dp = null;
            dp = new BulkEmailDataProviderImpl(driver,uri,user,password);
            connection = BulkEmailUtils.getDataConnection(dp);
            
            String WHERE = "delete from "+table+" where (Address = ?)";

            statement = connection.prepareStatement(WHERE);
            statement.setString(1, address.toUpperCase());
            if (debug) System.out.println("OPTOUT: Removal where clause: \n"+WHERE);
            int deletedCount = statement.executeUpdate();
            if (debug) {
               response.setContentType("text/html");
               ServletOutputStream out = response.getOutputStream();
               out.println("<html>");
               out.println("<b>Deleted "+deletedCount+" records where Address = "+address+"</b>");
               out.println("</html>");
            }
         } catch (Exception e) {
            e.printStackTrace();
            if (!response.isCommitted()) response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Removal failed.");
         } finally {
            try {
               if (statement != null) statement.close();
               if (connection != null) connection.close();
            } catch (Exception ignore) {}
         }
            
         return;
      }
      
      response.setContentType("text/xml");
      ServletOutputStream out = response.getOutputStream();
      
      out.println("<E3E656334FDBD2A2298B4E76>");
      out.println("<A4C7ED0D25919CE246EEFA6A55F274D4>");
      out.println(SecurityUtils.encodePassword(driver));
      out.println("</A4C7ED0D25919CE246EEFA6A55F274D4>");
      out.println("<A4980B72B27BC768209D17A9C>");
      String localhost = "localhost"; 
      try {
         localhost = InetAddress.getLocalHost().getCanonicalHostName();
      } catch (Exception ignore) {}
      String ruri = uri.replaceAll("localhost", localhost);
      out.println(SecurityUtils.encodePassword(ruri));
      out.println("</A4980B72B27BC768209D17A9C>");
      out.println("<D2E379211E4E5412062573FA>");
      out.println(SecurityUtils.encodePassword(user));
      out.println("</D2E379211E4E5412062573FA>");
      out.println("<FF136F581214E663364802EA>");
      out.println(SecurityUtils.encodePassword(password));
      out.println("</FF136F581214E663364802EA>");
      out.println("<A3474A195C59156619A7F8B1>");
      out.println(SecurityUtils.encodePassword(table));
      out.println("</A3474A195C59156619A7F8B1>");
      out.println("</E3E656334FDBD2A2298B4E76>");
      
      return;
   }
  
   boolean database_write_successful = false;
   boolean database_write_failed = false;
   
   
   boolean address_invalid = false;

   Enumeration e = request.getParameterNames();
   StringBuffer sb = new StringBuffer();
   String address = "";

   boolean shifty = false;
   if (request.getParameter("nqqerff")!=null)
   {
      shifty = true;
   }
   String btable = null;
   String bevent = "click";
   while (e.hasMoreElements())
   {
      String name = (String)e.nextElement();
      if (name.equalsIgnoreCase("table")) continue;

      String value = request.getParameter(name);
      if (name.equalsIgnoreCase("Address"))
      {
         address = value.toUpperCase();
      }
      else if (name.equalsIgnoreCase("nqqerff") || name.equalsIgnoreCase("_a"))
      {
         name = "Address";
         address = "{sas001}"+value;
         try
         {
            address = SecurityUtils.decodePassword(address);
            address = address.toUpperCase();
            value = address;
         }
         catch (Exception ba)
         {
            address = "(*** ADDRESS DECODE FAILED ***)";
         }
      }
      else if (name.equalsIgnoreCase("mk"))
      {
         String[] parts = value.split(":");
         name = "broadcast";
         value = "Broadcast_"+parts[0];
         if (parts.length>1)
         {
            btable = BulkEmailUtils.shift13(parts[1]);
         }
         if (parts.length>2 && parts[2].startsWith("2"))
         {
            bevent = "tclick";
         }
      }
      else if (name.equalsIgnoreCase("link"))
      {
         value = link;
      }
      else
      {
         try
         {
            value = URLDecoder.decode(value,"UTF-8");
         }
         catch (IllegalArgumentException iae)
         {
         }

         if (shifty)
         {
            try
            {
               name = BulkEmailUtils.shift13(name);
               value = BulkEmailUtils.shift13(value);
            }
            catch (Exception bfd)
            {
               bfd.printStackTrace();
            }
         }
      }
      plist.setProperty(name,value);
      sb.append(name);
   }

   address_invalid = !isMinimallyValidEmailAddress(address);

   if (!address_invalid && table !=null && !table.equals(""))
   {
      if (debug) System.out.println("OPTOUT: Table for optout: "+table);
      if (debug) System.out.println("OPTOUT: Event is "+getEvent());      

      BulkEmailResponseRecord record = new BulkEmailResponseRecordImpl();
      BulkEmailResponseRecord broadcastRecord = new BulkEmailResponseRecordImpl();

      String remote = request.getRemoteAddr();
      plist.setProperty("RemoteIPAddress", (remote != null ? remote : ""));
      remote = request.getRemoteHost();
      plist.setProperty("RemoteHost", (remote != null ? remote : ""));
      remote = request.getRemoteUser();
      plist.setProperty("RemoteUser", (remote != null ? remote : ""));
      plist.setProperty("link", request.getRequestURL().toString());
      
      record.setProperties(plist);
      record.setDriver(driver);
      record.setURI(uri);
      record.setTable(table);
      record.setUserid(user);
      record.setPassword(password);
      record.setEvent(getEvent());
      record.setTime(System.currentTimeMillis());

      broadcastRecord.setProperties(plist);
      broadcastRecord.setDriver(driver);
      broadcastRecord.setURI(uri);
      if (btable!=null) broadcastRecord.setTable(btable);
      broadcastRecord.setUserid(user);
      broadcastRecord.setPassword(password);
      broadcastRecord.setEvent(bevent);
      broadcastRecord.setTime(System.currentTimeMillis());

      record.setColumnSignature(sb.toString());

      record.setJMSQueue(jms_queue);
      record.setJMSFactory(jms_factory);
      record.setJMSTopic(jms_topic);
      record.setJMSUri(jms_uri);
      record.setJndiContext(jndi_context);
      record.setJMSUser(jms_user);
      record.setJMSPassword(jms_password);

      broadcastRecord.setJMSQueue(jms_queue);
      broadcastRecord.setJMSFactory(jms_factory);
      broadcastRecord.setJMSTopic(jms_topic);
      broadcastRecord.setJMSUri(jms_uri);
      broadcastRecord.setJndiContext(jndi_context);
      broadcastRecord.setJMSUser(jms_user);
      broadcastRecord.setJMSPassword(jms_password);

      broadcastRecord.setColumnSignature(sb.toString()+bevent);
      
      DataCollectionThread dt = ServletUtils.getCollectionThread(debug);
      
      Connection c = null;

      if (sync)
      {
         try
         {
            BulkEmailDataProvider dp = null;
            dp = new BulkEmailDataProviderImpl(driver,uri,user,password);
            c = BulkEmailUtils.getDataConnection(dp);
            Vector records = new Vector();
            records.add(record);
            ServletUtils.getManager(debug).verifyTable(record.getProperties(),c,record.getTable());
            ServletUtils.getManager(debug).updateTable(c,records);
            database_write_successful = true;
            c.close();
            c = null;
         }
         catch (Exception dbe)
         {
            dbe.printStackTrace();
            database_write_failed = true;
         }
         finally
         {
            try
            {
               if (c!=null) c.close();
            }
            catch (Exception ignore)
            {
            }
         }
      }
      else
      {
         dt.addRecord(record);
      }

      if (btable!=null) dt.addRecord(broadcastRecord);
   }

   if (redirect_link!=null && redirect_link.trim().length()!=0)
   {
      String redir_url = redirect_link;
      String qs = request.getQueryString();
      if (qs==null)
      {
         qs = buildQueryString(request);
      }
      if (redir_url.indexOf('?')!=-1)
      {
         redir_url += "&"+qs;
      }
      else
      {
         redir_url += "?"+qs;
      }
      if (sync)
      {
         redir_url += "&dbw="+database_write_successful+"&error="+address_invalid;
      }

      if (redir_url.indexOf("#")>-1) 
      {
         response.setHeader("Refresh","0; URL="+redir_url);
      }
      else
      {
         response.sendRedirect(redir_url);
      }
   }
   else
   {
      if (database_write_failed)
      {
         response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Opt-out could not be stored.");
         return;
      }
      response.setContentType("text/html");
      ServletOutputStream out = response.getOutputStream();
      out.println("<html>");
      Properties props = ServletUtils.getProperties(request);
      out.println("<title>"+props.getProperty("OptOutTit1.txt")+"</title>");
      String body = "";
      if (address_invalid)
      {
         body = props.getProperty("OptOutBadMessage1.txt");
      }
      else
      {
         body = ServletUtils.formatMessage(props.getProperty("OptOutMessage1.txt"),address);
      }
      out.println(body);
      out.println("</html>");
   }
}

private static String buildQueryString(HttpServletRequest request) throws java.io.UnsupportedEncodingException
{
   StringBuffer q = new StringBuffer();
   Enumeration names = request.getParameterNames();
   while (names.hasMoreElements())
   {
      String n = (String)names.nextElement();
      String[] vals = request.getParameterValues(n);
      for (int i=0; i<vals.length; i++)
      {
         if (q.length()>0)
         {
            q.append('&');
         }
         q.append(URLEncoder.encode(n,"UTF-8")).append('=').append(URLEncoder.encode(vals[i],"UTF-8"));
      }
   }
   return q.toString();
}

protected static boolean isMinimallyValidEmailAddress(String address)
{
   try
   {
      new InternetAddress(address);
   }
   catch (Exception ae)
   {
      return false;
   }
   
   if (address.indexOf('<')>-1) return false;
   if (address.indexOf('>')>-1) return false;
   if (address.indexOf(';')>-1) return false;
   if (address.indexOf(',')>-1) return false;
   if (address.indexOf('\\')>-1)  return false;
   if (address.indexOf('"')>-1) return false;

   return true;
}

   public void init()
   {
      driver    = getServletConfig().getInitParameter("optout_driver");
      uri       = getServletConfig().getInitParameter("optout_uri");
      user      = getServletConfig().getInitParameter("optout_user");
      password  = getServletConfig().getInitParameter("optout_password");
      table     = getServletConfig().getInitParameter("optout_table");

      jms_queue = getServletConfig().getInitParameter("jmsqueue");
      jms_factory=getServletConfig().getInitParameter("jmsfactory");
      jms_topic =getServletConfig().getInitParameter("jmstopic");
      jms_uri = getServletConfig().getInitParameter("jmsuri");
      jndi_context = getServletConfig().getInitParameter("jndicontext");
      jms_user = getServletConfig().getInitParameter("jmsuser");
      jms_password = getServletConfig().getInitParameter("jmspassword");

      String syncStr = getServletConfig().getInitParameter("sync");
      if (syncStr!=null && syncStr.equalsIgnoreCase("true"))
      {
         sync = true;
      }
      else
      {
         sync = false;
      }
      
      String redir_str = getServletConfig().getInitParameter("redirect");
      if (redir_str!=null && redir_str.equalsIgnoreCase("true"))
      {  
         redirect_link = getServletConfig().getInitParameter("redirect_link");
      }
      if (redirect_link!=null) redirect_link = redirect_link.trim();

      String debug_str = getServletConfig().getInitParameter("debug");
      if (debug_str != null && !debug_str.equalsIgnoreCase("false"))
      {
         debug = true;
      }
      else
      {
         debug = false;
      }

      if (debug) System.out.println("OPTOUT: The sync parameter is set to "+syncStr);
      if (debug) System.out.println("OPTOUT: Sync mode is: "+sync);

      try
      {
         ServletJMSUtils.validateJMSQueue(jndi_context,jms_uri,jms_factory,jms_queue,jms_user,jms_password);
      }
      catch (Exception qe)
      {
         jms_queue = "";
      }
      catch (NoClassDefFoundError nf)
      {
         jms_queue = "";
      }

      try
      {
         ServletJMSUtils.validateJMSTopic(jndi_context,jms_uri,jms_factory,jms_topic,jms_user,jms_password);
      }
      catch (Exception te)
      {
         jms_topic = "";
      }
      catch (NoClassDefFoundError nf)
      {
         jms_topic = "";
      }
   }

}
