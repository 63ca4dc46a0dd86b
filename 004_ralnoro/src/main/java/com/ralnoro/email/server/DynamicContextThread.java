/*
 * Runs one grid-node job on its own thread. It reads the whole gzip-compressed data block from the
 * remote stream into memory and opens one JavaMail session per send server. It wraps those
 * sessions in a live-send or preview output stream chosen by job mode, then hands data, XSL and
 * output to a RenderThread. Before starting the renderer it resolves the crumblet and tracker URLs
 * and the template variables from local config, remote config and system properties. The job's
 * dead flag is checked between these steps, interrupt() is forwarded to the renderer, and the
 * finally block closes whatever streams remain open.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.render.RenderThread;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailInternalJob;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.send.PreviewOutputStream;
import com.ralnoro.email.send.SendOutputStream;
import com.ralnoro.email.send.SendServer;
import com.ralnoro.email.send.SendUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.mail.Session;

public class DynamicContextThread
	extends Thread
{
	ConfigImpl m_config;
	/**
	 * Decompressed view of the job's data block; it is set in run(), not the constructor, and
	 * closed either after the renderer finishes or in closeStreams().
	 */
	InputStream m_datastream;      
	InputStream m_xslstream;  
	BulkEmailServerLog m_camplog;	 
	BulkEmailServerRemoteStream m_rstream;
	BulkEmailJob m_job;
	BulkEmailServerConfig m_remote_config;
	File m_tmp_dir = null;
	/**
	 * One javax.mail Session per SendServer, in the same order as the server list; the whole
	 * Vector is handed to the output stream.
	 */
	Vector m_sessions = new Vector();
	/**
	 * Null until run() builds it, so interrupt() before that point does nothing.
	 */
	RenderThread rthread = null;
	
	public DynamicContextThread( ConfigImpl config, BulkEmailServerRemoteStream rstream, InputStream xslstream, 
		BulkEmailServerLog camplog, BulkEmailJob job, BulkEmailServerConfig rconfig, File tmpDir ) throws Exception 
	{
		super( "Grid Node Execution Worker Thread" );		
		m_camplog = camplog;
		m_config = config;
		m_xslstream = xslstream;			
		m_rstream = rstream;	
		m_job = job;
		m_remote_config = rconfig;
		m_tmp_dir = tmpDir;
	}
	
	public void run()
	{				
		try
		{					
    		// The remote stream is read to its end before decompression starts, so the whole
    		// compressed block sits in memory and the remote side is drained before any rendering.
    		ByteArrayOutputStream copy = new ByteArrayOutputStream();
    		BulkEmailUtils.copyStream( new BulkEmailServerStreamAdapter( m_rstream ), copy );
    		m_datastream = new GZIPInputStream( new ByteArrayInputStream( copy.toByteArray() ) );	
    		// The GZIP stream reads from the array returned by toByteArray, so the output buffer
    		// itself is no longer needed.
    		copy = null;		
    		
			/* 				
				Prepares Output Streams and Sessions
			*/
			SendOutputStream outStream = null;						
			
			Vector emailServers;
			emailServers = m_config.getEmailServers();   
					
			// Local servers win; the remote config's list is used only when the local list is null
			// or empty.
			if (emailServers == null || emailServers.size() == 0)
			{				
				emailServers = m_remote_config.getEmailServers();								
			}  		
			
			for (int i = 0; i < emailServers.size(); i++)
			{			
				SendServer s = (SendServer) emailServers.get(i);
				// Cloning gives each Session its own Properties copy instead of sharing the
				// SendServer's object.
				Session mailSession = Session.getInstance( 
					(Properties) s.getServerProperties().clone(), s.getAuthenticator() ); 
				m_sessions.add( mailSession );
				// The flag is true only for mode 7, the same mode that appends "p" to the tracking
				// URLs below.
				SendUtils.setSessionSMTPDriver( mailSession, m_job.getMode() == 7 );
			}
			
			// Mode 6 sends through a SendOutputStream tuned by send mode, delay and retry count;
			// every other mode goes to a PreviewOutputStream for the job's preview address, which
			// needs m_job to be a JobImpl.
			if ( m_job.getMode() == 6 )
			{
				outStream = new SendOutputStream( m_sessions,	"UTF-8", m_camplog );			
								
				outStream.setSendMode( m_remote_config.getSendMode() ); 
				outStream.setDelay( m_config.getTestDelay() );
				outStream.setRetrys( m_config.getSendRetrys() );
			} else
			{
				outStream = new PreviewOutputStream( m_sessions, 
					"UTF-8", m_camplog, m_job.getPreviewAddress() );
				PreviewOutputStream ps = (PreviewOutputStream) outStream;
    			ps.setPreviewTypes( ((JobImpl) m_job).getPreviewTypes() );					       
			}
			
			/* 
				Make RenderThread
			*/				
			outStream.setJob( (BulkEmailInternalJob) m_job );
			// A job already marked dead returns here, before any renderer exists; the finally
			// block still closes both streams.
			BulkEmailInternalJob j = (BulkEmailInternalJob) m_job;			
			if (j.isDead()) return;	
						  		
			rthread = new RenderThread( m_datastream, m_xslstream, outStream, m_camplog );

			/* 
				Config Ext Variables
			*/
			String crumblet = m_config.getCrumbHREF();
			// Each URL falls back from local config (null or empty) to remote config, then to a
			// fixed localhost default only if still null; an empty remote value is kept.
			if (crumblet == null || crumblet.length() == 0)
			{
				crumblet = m_remote_config.getCrumbHREF();				
			}

			if (crumblet == null)
			{
				crumblet =  "http://localhost:8080/bess/crumblet";
			}

			String tracker = m_config.getTrackerHREF();
			if (tracker == null || tracker.length() == 0)
			{
				tracker = m_remote_config.getTrackerHREF();
			}

			if (tracker == null)
			{
				tracker =  "http://localhost:8080/bess/redir";
			}

			// System properties override both configs, and they apply before the suffixes below
			// are added.
			String crumbletOverride = System.getProperty( "PublicCrumbletURL", null );
			if (crumbletOverride != null)
			{
				crumblet = crumbletOverride;
			}

			String trackerOverride = System.getProperty( "PublicTrackerURL", null );
			if (trackerOverride != null)
			{
				tracker = trackerOverride;
			}

			String aol_tracker = tracker + "a";

			if ( m_job.getMode() == 7 )
			{
				tracker += "p";
				crumblet += "p";
				aol_tracker += "p";
			}
			
			// The job's broadcast must be a BulkEmailDynamicBroadcast; response table, moniker and
			// app id all come from it.
			BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) j.getBroadcast();
			
			rthread.setResponseTable( db.getResponseTable() );
			rthread.setCrumblet( crumblet );
			rthread.setTracker( tracker );					 
  			rthread.setAolTracker( aol_tracker );  			
  			rthread.setMoniker( db.getMoniker() );  	
  			rthread.setAppid( db.getAppId() ); 
  			
  			rthread.setJid( j.getJID() );			

  			if (db instanceof BulkEmailSMSBroadcast)
  			{
  				BulkEmailSMSBroadcast sb = (BulkEmailSMSBroadcast) db;
  				rthread.setSMSGateway( sb.getSMSGateway() );
  			}

			if (db instanceof AspBroadcast)
			{
				AspBroadcast ab = (AspBroadcast) db;
				Properties vars = new Properties();
				vars.setProperty( "asp_wapurl", ab.getWapUrl() );
				
				// Example: "...?id=42" becomes "...?id=-42"; every "id=" in the URL is rewritten,
				// including one inside a longer name such as "uid=".
				String wurlEnc = ab.getWapUrl().replaceAll( "id=", "id=-" );
				vars.setProperty( "asp_wapurl_enc", wurlEnc );

				if ( j.getMode() == 7 ) // grab preview address from job
				{
					vars.setProperty( "asp_preview", j.getPreviewAddress() );
				}
				
				vars.setProperty( "subject", ab.getSubject() );

				vars.setProperty( "sid", Long.toString ( m_remote_config.getSelfId() ) );

				rthread.setVariables( vars );
			} else
			{
				// Non-ASP broadcasts get only subject and sid; both branches always set these two
				// variables.
				Properties vars = new Properties();
				vars.setProperty( "subject", db.getSubject() );
				vars.setProperty( "sid", Long.toString ( m_remote_config.getSelfId() ) );
				rthread.setVariables( vars );			
			}
			
			// These checks let a cancelled job skip rendering; a return after start() leaves the
			// renderer running without a join.
			if (j.isDead()) return;	
				
			/* 
				Launch thread.
			*/			
			rthread.start();			
			
			if (j.isDead()) return;	
			
			/* 
				Wait for thread to finish.
			*/			
			rthread.join();
			
			// After a normal finish the streams are closed and nulled, so closeStreams() in
			// finally finds nothing left to close.
			m_config = null;
			m_datastream.close();
			m_xslstream.close();
			m_datastream = null;
			m_xslstream = null;			
														
		} catch (Exception e)
		{
			// Failures are reported; the stack trace is printed only at logging level 3.
			System.out.println("ERROR: Dynamic context job failed: " + e);
			if (m_config.getLoggingLevel() == 3)
			{
				e.printStackTrace();
			}								
		} finally
		{
			closeStreams();
		}
		
	}
	
	/**
	 * Each close has its own try, so a failure on the data stream does not stop the XSL stream
	 * from being closed.
	 */
	private void closeStreams()
	{
		try
		{
			if (m_datastream != null) m_datastream.close();
		} catch (Exception e)
		{
			// ignore, stream already unusable
		}
		try
		{
			if (m_xslstream != null) m_xslstream.close();
		} catch (Exception e)
		{
			// ignore, stream already unusable
		}
	}
	
	/**
	 * Forwards only to the renderer; this thread itself is not interrupted.
	 */
	public void interrupt()
	{						
		if (rthread != null)
		{
			rthread.interrupt();
		}
	}
	
	
	
}
