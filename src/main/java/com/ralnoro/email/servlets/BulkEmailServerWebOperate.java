package com.ralnoro.email.servlets;

import com.ralnoro.email.rmi.BulkEmailResponseRecord;
import com.ralnoro.email.server.CleanupThread;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BulkEmailServerWebOperate extends HttpServlet 
{
	private static final long serialVersionUID = 1L;

	public void doGet( HttpServletRequest request, HttpServletResponse response )
		throws IOException , ServletException
	{
	
		String action = request.getParameter("action");
		
		boolean debug = true;
		String dstr = request.getParameter("debug");
		if ((dstr != null) && dstr.equalsIgnoreCase("false"))
		{
			debug = false;
		}
			

		// Get the master thread:
		DataCollectionThread dt = ServletUtils.getCollectionThread();
		
		// Prepare the output stream:		
		response.setContentType("text/xml");

		// Report a missing collection thread:
		if ( dt == null )
		{		
			ServletOutputStream out = response.getOutputStream();
			out.println("<bess>");
			out.println("fatal error");
			out.println("</bess>");
			return;
		}
	
	
		// Initialize the data thread if needed:
		if ( "init".equalsIgnoreCase(action) )
		{
			// Kill and restart the thread:
			dt.kill();
			ServletUtils.initCollectionThread();
			dt = ServletUtils.getCollectionThread();

			if ( dt == null )
			{
				return;
			}
		}
		else if ( "flush".equalsIgnoreCase(action) )
		{
			// Flush the thread:
			dt.flush();
		}
		else if ( "pause".equalsIgnoreCase(action) )
		{
			// Pause the thread:
			dt.pauseProcessing();
		}
		else if ( "resume".equalsIgnoreCase(action) )
		{
			// Resume the thread:
			dt.resumeProcessing();
		}
		else if ( "cleanBHCache".equalsIgnoreCase(action) )
		{
			// Drop the cached broadcast and history of the moniker the server changed:
			BroadcastAndHistoryCache.clean(request.getParameter("moniker"));
			response.getOutputStream().println("<bess>Success</bess>");
			return;
		}

		// Process the debugging option if requested:
		if ( "debug".equalsIgnoreCase(action) )
		{
			dt.setDebug(debug);
		}
		
		// Clean up, if requested:
		if ( "cleanup".equalsIgnoreCase(action) )
		{
			web_cleanup();
		}


		
		
		// Print some informational data:
		ServletOutputStream out = response.getOutputStream();
		out.println("<bess>");
	
		// Echo the debug option:
		out.println("<debug>");
		out.println(dt.getDebug());
		out.println("</debug>");
		

		// Echo the status request:
		out.println("<operation>");
		out.println("<request>" + escapeXml(action) + " </request>");
		out.println("</operation>");

		out.println("<transactions>");
		out.println("<pending>" + dt.pendingRecords() + "</pending>");
		out.println("<averagetime>" + dt.averageTransactionTime() + "</averagetime>");
		out.println("<recordsprocessed>" + dt.recordsProcessed() + "</recordsprocessed>");

		Vector[] write_vectors = dt.getOpenChannels();
		int pending = 0;
		if (write_vectors != null)
		{
			for (int i=0; i<write_vectors.length; i++)
			{
				if (write_vectors[i].size() != 0)
				{
					pending++;
				}
			}
			if (pending != 0)
			{
				out.println("<channels>");
				for (int i=0; i<write_vectors.length; i++)
				{
					BulkEmailResponseRecord r = null;
					try
					{
						r = (BulkEmailResponseRecord)write_vectors[i].get(0);
					}
					catch (Exception e) {}
					if (r != null)
					{
						out.println("<channel signature=\"" + escapeXml(r.getColumnSignature()) + "\" size=\"" + write_vectors[i].size() + "\" />");
					}
				}
				out.println("</channels>");
			}
		}
		out.println("</transactions>");
		
		out.println("<times>");
		out.println("<start>" + dt.startTime() + "</start>");
		out.println("<elapsed>" + (System.currentTimeMillis() - dt.startTime()) + "</elapsed>");
		out.println("<lastcomplete>" + dt.lastCompleteTime() + "</lastcomplete>");
		out.println("</times>");

		// Print the real status:				
		out.println("<status>");
		out.println("<state>" + dt.getStatus() + "</state>");
		out.println("</status>");
				
		out.println("</bess>");
			
	}

	// Escape request-derived text before echoing it into the XML response:
	private static String escapeXml( String s )
	{
		if (s == null)
		{
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
		
	private static volatile CleanThread m_cleaner = null;
	
	private static class CleanThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				// Run the publication and server cleanup:
				CleanupThread.pub_cleanup(false);
				CleanupThread.bes_cleanup(false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			m_cleaner = null;
		}
	}
	
	public static synchronized void web_cleanup()
	{
		// See if we are already doing web cleanup:
		if (m_cleaner == null)
		{
			// Start the cleaner in background:
			m_cleaner = new CleanThread();
			m_cleaner.start();
		}
	}
	

}
