/*
 * Runs a reporting adapter job for a broadcast, an RSS feed or a broadcast group, and streams the
 * job's output to the browser. doGet reads the connection and target parameters and builds the
 * adapter parameters from numbered parmN values plus locale, SRX and graph device settings. It
 * then connects to the server and checks that the adapter is available and the named job exists.
 * The job is looked up first in the request locale's job list, then in the en_US list. The result
 * metadata chooses between an escaped error page with the job log and the result file sent with
 * its MIME type. Any exception closes the connection and renders a failure page through doCatch,
 * and doPost behaves exactly like doGet.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.client.SASOOBAdapter;
import com.ralnoro.email.client.SASOOBAdapterJob;
import com.ralnoro.email.client.SASOOBAdapterResults;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SasReportServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
    	throws IOException, ServletException
    {
    	HttpSession session = request.getSession();
    	// Text is written through this UTF-8 PrintStream. Result files later bypass it and are
    	// copied straight to the response's output stream.
    	PrintStream out = new PrintStream(response.getOutputStream(), false, "UTF-8");

    	// This locale feeds both the adapter's locale settings and the first job-list lookup.
    	Locale lcl = BroadcastUtil.getLocale(request);
    		
    	// moniker names a single broadcast or feed. group or gid name a broadcast group and are
    	// used only when moniker is absent.
    	String server = request.getParameter("server");
    	String user = request.getParameter("user");
    	String password = request.getParameter("password");
    	String moniker = request.getParameter("moniker");
    	String group = request.getParameter("group");
    	String gid = request.getParameter("gid" );
    	String jobkey = request.getParameter( "jobkey" );
    	// Decode the group name passed as a UTF-8 encoded
    	// query string parameter.
    	if (group != null)
    		group = URLDecoder.decode(group, "UTF-8");
    	
    	// When jobkey is given, the job name is read from the session attribute of that name
    	// instead of the job parameter. A missing attribute leaves job null, which later produces
    	// the invalid-job message.
    	String job;
    	if ( jobkey != null )
        	job = (String) session.getAttribute( jobkey );
    	else 
    		job = request.getParameter("job");
    		
    	String debug = request.getParameter("debug");
    	if ( debug == null ) debug = "false";
    		
    	// Localized message texts used for every page this servlet writes.
    	Properties props = BroadcastUtil.getProperties(request);
    	BulkEmailServer besIface = null;

    	try {
    		// Create a Properties object and initialize it with 
    		// the parameters passed in from the web page.  
    		// Parameters use the convention parm1 ... parmN; the
    		// first missing parmN ends the search.
    		int i=1;
    		Properties parms= new Properties();
    		// Example: parm1=a, parm2=b and parm4=d store only parm1 and parm2, because the loop
    		// stops at the missing parm3.
    		for ( String pvalue = request.getParameter("parm"+i);
    			  pvalue != null;
    			  pvalue = request.getParameter("parm"+i))
    		{
    			String key = "parm"+i;
    			parms.setProperty(key,pvalue);
    			i++;
    		}
    	
    		boolean available = false;
    		
    		// Blank or "null" identifiers are treated as absent;
    		// without a moniker the request is handled as a group.
    		if ( moniker != null && (moniker.equalsIgnoreCase("") || moniker.equalsIgnoreCase("null"))) {
    			moniker = null;
    		}
    		if ( gid != null && (gid.equalsIgnoreCase("") || gid.equalsIgnoreCase("null"))) {
    			gid = null;
    		}
    		
    		besIface = 
    				BulkEmailClientConnectionFactory.getServerConnection(server,user,password,false);
    		
    		// Find out if the OOB Adapter is available or not.
    		available = SASOOBAdapter.isOOBAdapterAvailable(besIface);
    		
    		// support for streaming SRX= reports -- forces certain properties
    		String srx=request.getParameter("srx");
    		// Any srx value, even an empty one, switches to SRX output. The graph device then
    		// comes from the server's AdapterXMLDevice property, or activex when that property is
    		// unset. A device parameter handled below can still override all three graph settings.
    		if ( srx != null )
    		{
    			// default properties.
    			parms.setProperty("AdapterGeneratingSRX","true");
    			parms.setProperty("AdapterGraphExtension","xml");
    			parms.setProperty("AdapterGraphMimeType","text/xml");
    			
    			// lookup XML device for this reports server
    			Properties slist = besIface.getServerProperties();
    			parms.setProperty
    				("AdapterGraphDevice",slist.getProperty("AdapterXMLDevice","activex"));
    		}
    		
    		// set Locale parameters
    		parms.setProperty("AdapterCountry",lcl.getCountry());
    		parms.setProperty("AdapterLanguage",lcl.getLanguage());
    		parms.setProperty("AdapterLocale",lcl.toString());
    		// Example: style=X gives AdapterODSOptions the value style=X.
    		String style = request.getParameter("style");
    		if (style != null) {
    			parms.setProperty("AdapterODSOptions","style=" + style);
    		}
    		
    		// device is matched ignoring case against GIF, ACTIVEX and JAVA. Any other value
    		// leaves the earlier graph settings unchanged.
    		String device = request.getParameter( "device" );
    		if ( device != null ) {
    			if ( device.equalsIgnoreCase("GIF")) {
    	    		parms.setProperty("AdapterGraphExtension","gif");
    	    		parms.setProperty("AdapterGraphMimeType","image/gif");
    	    		parms.setProperty("AdapterGraphDevice","GIF");
    			}
    			
    			if ( device.equalsIgnoreCase("ACTIVEX")) {
    	    		parms.setProperty("AdapterGraphExtension","html");
    	    		parms.setProperty("AdapterGraphMimeType","text/html;charset=utf-8");
    	    		parms.setProperty("AdapterGraphDevice","ACTIVEX");
    			}

    			if ( device.equalsIgnoreCase( "JAVA") ) {
    	    		parms.setProperty("AdapterGraphExtension","html");
    	    		parms.setProperty("AdapterGraphMimeType","text/html;charset=utf-8");
    	    		parms.setProperty("AdapterGraphDevice","JAVA");
    			}
    		}
    		
    		
    		// Availability and the job name are checked only after the parameters are built. Each
    		// early exit closes the connection before returning.
    		if ( ! available ) {
    			response.setContentType("text/html;charset=utf-8");
    			out.println("<html><body>" + props.getProperty("SASJobNotExecuted.txt"));
    			besIface.close();
    			return;
    		}
    		
    		// check the job name
    		if ( job == null ) {
    			response.setContentType("text/html;charset=utf-8");
    			out.println(props.getProperty("InvalidJob.txt"));
    			besIface.close();
    			return;
    		}

    		// check if the specified job exists
    		Vector jobs = null;
    		// A moniker starting with Broadcast selects the broadcast job list, any other moniker
    		// the rss list, and no moniker the group list. The same choice later decides which
    		// object the job runs against.
    		if ( moniker != null ) {
    			if ( moniker.startsWith("Broadcast")) 
    				jobs = SASOOBAdapter.getAvailableJobs(besIface,"broadcast",lcl);
    			else
    				jobs = SASOOBAdapter.getAvailableJobs(besIface,"rss",lcl);
    		}
    		else
    			jobs = SASOOBAdapter.getAvailableJobs(besIface,"group",lcl);
    		
    		// search for the adapter job in the Job Specification's job list.
    		SASOOBAdapterJob adapterJob = null;
    		
    		// The loop continues after a hit, so if several jobs match the trimmed name ignoring
    		// case, the last one wins.
    		for (i=0;jobs != null && i < jobs.size();i++)
    		{
    			SASOOBAdapterJob j = (SASOOBAdapterJob)jobs.get(i);
    			if ( j.getJob().equalsIgnoreCase(job.trim() )) 
    				adapterJob = j;
    		}
    		
    		// fall back to the en_US job list
    		if ( adapterJob == null ) {
    			Locale l = new Locale("en","US");
    			if ( moniker != null ) {
        			if ( moniker.startsWith("Broadcast")) 
        				jobs = SASOOBAdapter.getAvailableJobs(besIface,"broadcast",l);
        			else
        				jobs = SASOOBAdapter.getAvailableJobs(besIface,"rss",l);
    			}
    			else
    				jobs = SASOOBAdapter.getAvailableJobs(besIface,"group",l);
    			for (i=0;jobs != null && i < jobs.size();i++)
    			{
    				SASOOBAdapterJob j = (SASOOBAdapterJob)jobs.get(i);
    				if ( j.getJob().equalsIgnoreCase(job.trim())) 
    					adapterJob = j;
    			}
    		}

    		// not found in either locale
    		if ( adapterJob == null ) {
    			besIface.close();
    			
    			// we did not find a match, prompt
    			response.setContentType("text/html;charset=utf-8");
    			out.println(props.getProperty("AdapterJobNotExists.txt"));
    			return;
    		}
    			 
    	
    		SASOOBAdapterResults results = null;
    		// Each branch closes the connection right after the job runs. Everything after this
    		// works only from the returned results and their files.
    		if ( moniker != null ) {
    			if ( moniker.startsWith("Broadcast")) {
    				BulkEmailBroadcast broadcast = besIface.getBroadcast(moniker);
    				results = SASOOBAdapter.
    					executeAdapterJob(besIface, broadcast, adapterJob,parms);
    				besIface.close();
    			} else {
    				RssFeedDefinition feed = besIface.getRssFeedDefinition( moniker );
    				results = SASOOBAdapter.
    					executeAdapterJob(besIface, feed, adapterJob,parms);
    				besIface.close();
    			}
    		} else {
    			// obtain the broadcast group information
    			BulkEmailBroadcastGroup groupObject = null;
    			// A gid, when present, takes precedence over the group name for finding the group.
    			if ( gid == null ) {
    				groupObject = besIface.getBroadcastGroup(group);
    			} else {
    				groupObject = besIface.getGroupByMoniker( gid );    				
    			}

    			results = SASOOBAdapter.
    				executeAdapterJob(besIface, groupObject, adapterJob,parms);
    			besIface.close();
    		}
    		
    		// we have the result file now send it to the browser
    		
    		if ( ( Long.parseLong(results.getMetaProperties().getProperty("SysRC","9999"))) == 9999) {
    			String msg = results.getMetaProperties().getProperty("Message","");
    			response.setContentType("text/html;charset=utf-8");
    			out.println("The following error occurred:");
    			out.println("<br>");
    			out.println("<br>");
    			// The message and the job log are both HTML-escaped before being written into the
    			// page.
    			out.println("<br>" + ebToolServlet.escape(msg) + "<br>");
    			out.println("<br>");
    			out.println("Job log:");
    			out.println("<br>");
    			out.print("<pre>");
    			out.print(ebToolServlet.escape(BulkEmailUtils.getStreamString(new FileInputStream(results.getLogFile()),"UTF-8")));
    			out.print("</pre>");
    		}
    		else {
    			// Without a MimeType the result is sent as text/plain. Image and non-image types
    			// take the same steps, copying the result file's bytes to the response.
    			String ct = results.getMetaProperties().getProperty("MimeType","text/plain");
    			if ( ct.indexOf("image") > -1) {
    				response.setContentType(ct);
            		FileInputStream output = new FileInputStream(results.getResultFile());
            		BulkEmailUtils.copyStream(output,response.getOutputStream());
    			}
    			else {
    				response.setContentType(ct);
            		FileInputStream output = new FileInputStream(results.getResultFile());
            		BulkEmailUtils.copyStream(output,response.getOutputStream());
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		// This close covers exceptions thrown before the normal close calls. Errors from close
    		// are ignored so that the failure page is still written.
    		if ( besIface != null ) {
    			try { besIface.close(); } catch (Exception ce) { }
    		}
    		doCatch( e,request,response,out,props);
    	}
    }

    /**
     * Writes a full HTML failure page. The title and message texts come from the localized
     * properties, and the exception message is HTML-escaped. The Retry button reloads the window
     * and the Close button closes it. The sign-out header JSP is included inside the banner when
     * the container returns a dispatcher for it.
     */
    private void doCatch(Exception exception, HttpServletRequest request, 
        		HttpServletResponse response, PrintStream out,
        		Properties props )
        	throws IOException, ServletException
        {
    		StringBuilder stackTrace = new StringBuilder();
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		PrintWriter pw = new PrintWriter(baos,true);
    		exception.printStackTrace(pw);
    		stackTrace.append( props.getProperty("Stack.txt") + "\n\n" );
    		stackTrace.append(baos.toString());
    		stackTrace.append("\n");
    		
    		baos.close();

    		response.setContentType("text/html;charset=utf-8");
    		out.println("<html>");
    		out.println("<head>");
    		out.println("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
    		out.println("<script>");
    		out.println("function cleanup() { window.close(); }" );
    		out.println("function retry() { window.location.reload(); }" );
    		
    		out.println("</script>");
    		out.println("<link rel=\"stylesheet\" href=\"styles/sasStyle.css\" type=\"text/css\">");
    		out.println("<sas:InitializeComponents/>");
    		String titleStr = props.getProperty("SASJobFailed.title.txt");
    		out.println("<title>" + titleStr + "</title>");
    		out.println("</head>");
    		out.println("<body>");
      		out.println("<table border=\"0\" width=\"100%\" height=\"200\" cellpadding=\"0\" cellspacing=\"0\" class=\"dataEntryBG\">");
    		out.println("<tr>");
    		out.println("<td width=\"100%\" colspan=\"2\">");
    		out.println("<div id=\"banner\" background=\"images/BannerBackground.gif\" style='background: #039 url(\"images/BannerBackground.gif\")'>");
    		out.println("<div class=\"transbar\">&nbsp;</div>");
    		
    		// Include the controls for displaying the Sign Out button
    		RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/signoutHeader.jsp");
            if (dispatcher != null)
            	dispatcher.include(request, response);
            
    		out.println("<table cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
    		out.println("<tr>");
    		out.println("<td nowrap id=\"bantitle\">" + titleStr + "</td>");
    		out.println("<td align=\"right\" id=\"banlogo\" width=\"100%\"><IMG SRC=\"images/logo.gif\"></td>");
    		out.println("</tr>");
    		out.println("</table>");
    		out.println("</div>");
    		out.println("<td></td>");
    		out.println("</tr>");
    		out.println("<tr class=\"buttonBar\">");
    		out.println("<td colspan=\"6\"><img border=\"0\" src=\"images/1x1.gif\" height=\"6\"></td>");
    		out.println("</tr>");
    		out.println("<tr>");
    		out.println("<td><img border=\"0\" src=\"images/1x1.gif\" width=\"12\"></td>");
    		out.println("<td>");
    		out.println("<table border=\"0\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" class=\"dataEntryBG\" valign=\"top\">");
    		out.println("<tr>");
    		out.println("<td colspan=\"6\" class=\"wizardMessageFooter\" height=\"20\"></td>");
    		out.println("</tr>");
    		out.println("<tr colspan=\"3\">");
    		out.println("<td>");
    		out.println("<p><b>" + props.getProperty("SASJobFailed.msg.txt") + "</b>");
    		// If getMessage returns null, escapeHtml also returns null, and string concatenation
    		// prints the text null.
    		out.println("<p>" + escapeHtml(exception.getMessage()));
    		out.println("<p><b>" + props.getProperty("SASJobFailed.contact.txt") + "</b>");
    		out.println("</td>");
    		out.println("</tr>");

    		out.println("<tr>");
    		out.println("<td colspan=\"6\" class=\"wizardMessageFooter\" height=\"20\"></td>");
    		out.println("</tr>");
    		out.println("</table>");
    		out.println("<tr class=\"buttonBar\">");
    		out.println("<td colspan=\"6\"><img border=\"0\" src=\"images/1x1.gif\" height=\"6\"></td>");
    		out.println("</tr>");
    		out.println("<tr class=\"buttonBar\">");
    		out.println("<td nowrap colspan=\"5\"><img border=\"0\" src=\"images/1x1.gif\" width=\"12\">");
    		out.println("<INPUT class=\"button\" TYPE=\"button\" VALUE=\"" + props.getProperty("Retry.txt")+ "\" onclick=\"retry()\">");
    		out.println("<INPUT class=\"button\" TYPE=\"button\" VALUE=\"" + props.getProperty("Close.txt") + "\" onclick=\"cleanup()\">");
    		out.println("</td>");
    		out.println("<td width=\"100%\">&nbsp;</td>");
    		out.println("</tr>");
    		out.println("<tr class=\"buttonBar\">");
    		out.println("<td colspan=\"6\"><img border=\"0\" src=\"images/1x1.gif\" height=\"6\"></td>");
    		out.println("</tr>");
    		out.println("</table>");
    		out.println("</body>");
    		out.println("</html>");
        }

    /**
     * Replaces the five characters < > & " ' with entities and copies every other character
     * unchanged. Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. Null input returns null.
     */
    private static String escapeHtml(String text) {
    	if (text == null)
    		return null;
    	StringBuilder sb = new StringBuilder(text.length());
    	for (int k = 0; k < text.length(); k++) {
    		char c = text.charAt(k);
    		switch (c) {
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '&': sb.append("&amp;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
    	throws IOException, ServletException
    {
    	// handle posts like gets
    	doGet(request,response);
    }

}
