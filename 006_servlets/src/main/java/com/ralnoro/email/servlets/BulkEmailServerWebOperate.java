/*
 * Servlet that controls the data collection thread held by ServletUtils and reports its state,
 * chosen by the action request parameter. The actions init, flush, pause, resume, debug and
 * cleanup act on that thread or start a background cleanup, then share one XML status report.
 * cleanBHCache instead clears the broadcast and history cache for a moniker and replies only with
 * a success element. When the proxy list is null, that clearing happens in this process; otherwise
 * the same query string goes to each proxy's operate endpoint. With no collection thread, only a
 * fatal error element is written.
 */
package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailResponseRecord;
import com.ralnoro.email.server.CleanupThread;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BulkEmailServerWebOperate extends HttpServlet 
{

	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException 
	{
		String action = request.getParameter("action");
		// Debug defaults to true; only the value "false", in any case, turns it off, and it is
		// applied only by the debug action.
		boolean debug = true;
		String dstr = request.getParameter("debug");
		if (dstr != null && dstr.equalsIgnoreCase("false"))
		{
			debug = false;
		}
		
		DataCollectionThread dt = ServletUtils.getCollectionThread();
		response.setContentType("text/xml");
		if (dt == null)
		{
			ServletOutputStream out = response.getOutputStream();
			out.println("<bess>");
			out.println("fatal error");
			out.println("</bess>");
			return;
		}
		
		
		// The old thread is killed before a new one is created; the thread is then fetched again
		// so the report describes the replacement, and if none exists the response is left without
		// a body.
		if ("init".equalsIgnoreCase(action))
		{
			dt.kill();
			ServletUtils.initCollectionThread();
			dt = ServletUtils.getCollectionThread();
			if (dt == null)
				return;
		} 
		else if ("flush".equalsIgnoreCase(action))
			dt.flush();
		else if ("pause".equalsIgnoreCase(action))
			dt.pauseProcessing();
		else if ("resume".equalsIgnoreCase(action))
			dt.resumeProcessing();
		else if  ("cleanBHCache".equalsIgnoreCase(action))
		{
			String moniker = request.getParameter("moniker");
			List <String> proxyList = PubContent.getProxyList();
			
			if (proxyList == null)
			{
				BroadcastAndHistoryCache.clean(moniker);
			}
			else
			{
				for (String proxy : proxyList) 
				{
					if (!( proxy.endsWith("/")) )
					{
						proxy +="/";
					}
					
					// The query string is forwarded unchanged, so each proxy receives
					// action=cleanBHCache with the same moniker; proxy "p" yields
					// "p/operate?action=cleanBHCache&moniker=m".
					String urlString = proxy+"operate?"+request.getQueryString();
					URL url = new URL(urlString);
					response.setContentType("text/html;charset=utf-8");
					// Opening the stream sends the request; its body is never read. An IOException
					// from one proxy propagates and the remaining proxies are not contacted.
					url.openStream().close();
				}
			}
			response.getOutputStream().println("<bess>Success</bess>");
			return;
		}
		
		if ("debug".equalsIgnoreCase(action))
			dt.setDebug(debug);
		
		 if ( "cleanup".equalsIgnoreCase(action))
		    	web_cleanup();

		ServletOutputStream out = response.getOutputStream();
		out.println("<bess>");
		
		out.println("<debug>");
		out.println(dt.getDebug());
		out.println("</debug>");
		
		out.println("<operation>");
		out.println("<request>"+escapeXml(action) +" </request>");
		out.println("</operation>");
		
		out.println("<transactions>");
		out.println("<pending>"+dt.pendingRecords()+"</pending>" );
		out.println("<averagetime>" +dt.averageTransactionTime()+""+ "</averagetime>");
		out.println("<recordsprocessed>"+dt.recordsProcessed()+"" +"</recordsprocessed>");
		Vector [] write_vectors = dt.getOpenChannels();
		// Counts non-empty channel vectors so the channels element is written only when at least
		// one holds a record.
		int pending = 0;
		if (write_vectors != null)
		{
			for (int i=0; i < write_vectors.length; i++)
				if (write_vectors[i].size() != 0)
					pending++;

			if (pending != 0)
			{
				out.println("<channels>");
				for (int i=0; i < write_vectors.length; i++)
				{
					BulkEmailResponseRecord r = null;
					// On an empty vector get(0) throws; the exception is swallowed and r stays
					// null, so that channel is skipped.
					try { 
						r = (BulkEmailResponseRecord)write_vectors[i].get(0);
					} catch (Exception e) {}

					if (r != null)
						out.println("<channel signature=\""+r.getColumnSignature()+"\" size=\""+write_vectors[i].size()+"\" />");
				}
				out.println("</channels>");
			}
		}
		out.println("</transactions>");
		
		
		
		
		out.println("<times>");
		
		out.println("<start>" + dt.startTime()+"</start>");
		// Elapsed is the current millisecond clock minus the start time reported by the thread.
		out.println("<elapsed>" + (System.currentTimeMillis() - dt.startTime())+"" +"</elapsed>");
		out.println("<lastcomplete>" + dt.lastCompleteTime() +"" +"</lastcomplete>");

		out.println("</times>");

		
		out.println("<status>");

		out.println("<state>" + dt.getStatus() +""+ "</state>");

		out.println("</status>");
		out.println("</bess>");
			

	}
	
	// Escapes characters that would break the XML element content
	private static String escapeXml(String value)
	{
		// A missing action stays null, which the concatenation prints as "null" in the request
		// element.
		if (value == null)
			return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	
	//Clean wrappers
	public static synchronized void web_cleanup()
	{
		// Being synchronized and checking for a running cleaner, this starts at most one cleanup
		// thread; calls made while one runs do nothing.
		if (m_cleaner == null)
		{
			m_cleaner = new CleanThread();
			m_cleaner.start();
		}
	}
	private static volatile CleanThread m_cleaner = null;
	private static class CleanThread extends Thread  
	{
	    @Override
	    public void run()
	    {
	    	try
	    	{
	    		// Publisher cleanup runs before the server cleanup; if the first throws, the
	    		// second is skipped.
	    		CleanupThread.pub_cleanup(false);
	    		CleanupThread.bes_cleanup(false);
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();    		
	    	}
	    	// Cleared whether or not cleanup failed, so a later cleanup action can start a new
	    	// thread; volatile makes the cleared value visible to web_cleanup.
	    	m_cleaner = null;
	    }
	}

}
