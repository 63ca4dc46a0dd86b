/*
 * Runs one bulk email job on its own thread. It buffers the whole remote gzip data stream in
 * memory and opens one mail Session per configured server. The sessions are wrapped in a send or
 * preview output stream chosen by job mode. It then sets up a RenderThread with tracking URLs and
 * template variables from the broadcast, starts it and waits for it, with a timeout when one is
 * configured. Local ConfigImpl values win over the remote config, system properties override both
 * tracking URLs, and the job's dead flag is checked between steps.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.log.Log;
import com.ralnoro.email.log.LoggingService;
import com.ralnoro.email.render.RenderThread;
import com.ralnoro.email.rmi.BulkEmailConstants;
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

public class DynamicContextThread extends Thread  {
  ConfigImpl m_config;
  InputStream m_datastream;
  InputStream m_xslstream;
  BulkEmailServerLog m_camplog;
  BulkEmailServerRemoteStream m_rstream;
  BulkEmailJob m_job;
  BulkEmailServerConfig m_remote_config;
  File m_tmp_dir = null;
  /**
   * One Session per email server, in the order of the server list, handed to the output stream.
   */
  Vector m_sessions = new Vector();
  RenderThread rthread = null;

  private static Log log = LoggingService.getInstance().getLog(DynamicContextThread.class);

  
  public DynamicContextThread(ConfigImpl config, BulkEmailServerRemoteStream rstream, InputStream xslstream, BulkEmailServerLog camplog, BulkEmailJob job, BulkEmailServerConfig rconfig, File tmp_dir) throws Exception {
    super("Grid Node Execution Worker Thread");

    m_camplog = camplog;
    m_config = config;
    m_xslstream = xslstream;
    m_rstream = rstream;
    m_job = job;
    m_remote_config = rconfig;
    m_tmp_dir = tmp_dir;
  }
  
  /**
   * Milliseconds allowed per message, from the system property messageTimeoutWhileSending; -1,
   * kept when the property is missing or not a number, means wait without limit.
   */
  private static int timeoutPerMessage =  -1;
  
  static {
	  try{
		  timeoutPerMessage = Integer.parseInt(System.getProperty("messageTimeoutWhileSending"));
	  }catch(Exception e){
		  // Couldnt get it, so defaulting to -1
	  }
  }
  
  public void run() {
    try {
      // we read the whole stream here before doing the GZIPInputStream

      ByteArrayOutputStream copy = new ByteArrayOutputStream();
      BulkEmailUtils.copyStream(
        new BulkEmailServerStreamAdapter(m_rstream),
        copy);

      // The stream was fully copied to memory first, so decompression reads from a byte array
      // rather than the remote stream.
      m_datastream = new GZIPInputStream(new ByteArrayInputStream(copy.toByteArray()));
      copy = null;


      SendOutputStream outStream = null;

      //these settings may be remote or local. local takes precedence

      Vector emailServers = m_config.getEmailServers();

      // The remote server list is used only when the local one is null or empty.
      if (emailServers == null || emailServers.size() == 0) {
        emailServers = m_remote_config.getEmailServers();
      }


      for (int i=0;i<emailServers.size();i++) {
        SendServer s = (SendServer) emailServers.get(i);
        
        // The server properties are cloned so that each Session gets its own Properties object.
        Session mailSession = Session.getInstance((Properties) s.getServerProperties().clone(), s.getAuthenticator());
        m_sessions.add(mailSession);
        SendUtils.setSessionSMTPDriver(mailSession, (m_job.getMode() == BulkEmailConstants.PREVIEW));
      }

      // mode 6 sends the broadcast, any other mode sends a preview

      if (m_job.getMode() == BulkEmailConstants.EXECUTE) {
        // Send mode comes from the remote config, while delay and retry count come from the local
        // config.
        outStream = new SendOutputStream(m_sessions, "UTF-8",
                                         m_camplog);
        outStream.setSendMode(m_remote_config.getSendMode());
        outStream.setDelay(m_config.getTestDelay());
        outStream.setRetrys(m_config.getSendRetrys());

      } else {
        outStream = new PreviewOutputStream(m_sessions, "UTF-8",
                                            m_camplog, m_job.getPreviewAddress());

        PreviewOutputStream ps = (PreviewOutputStream) outStream;

        // The preview path relies on the job being a JobImpl.
        ps.setPreviewTypes( ( (JobImpl) m_job).getPreviewTypes());

      }
      

      outStream.setJob( (BulkEmailInternalJob) m_job);


      BulkEmailInternalJob j = (BulkEmailInternalJob) m_job;
      // Returning here still runs the finally block, which closes both streams.
      if (j.isDead()) {
        return;
      }
      
      rthread = new RenderThread(m_datastream,
                          m_xslstream,
                          outStream,
                          m_camplog
                          );

      // Crumb URL: local value, else remote when local is null or empty, else the localhost
      // default; a remote empty string is kept as is.
      String crumblet = m_config.getCrumbHREF();
      if (crumblet == null || crumblet.length() == 0) {
        crumblet = m_remote_config.getCrumbHREF();
      }

      if (crumblet == null) {
        crumblet = "http://localhost:8080/bess/crumblet";
      }

      String tracker = m_config.getTrackerHREF();
      if (tracker == null || tracker.length() == 0) {
        tracker = m_remote_config.getTrackerHREF();
      }

      if (tracker == null) {
        tracker = "http://localhost:8080/bess/redir";
      }

      String crumbletOverride = java.lang.System.getProperty("PublicCrumbletURL", null);
      if (crumbletOverride != null) {
        crumblet = crumbletOverride;
      }

      String trackerOverride = java.lang.System.getProperty("PublicTrackerURL", null);
      if (trackerOverride != null) {
        tracker = trackerOverride;
      }

      //crumblet and tracker variables cannot be null at this point
      String aol_tracker = tracker + "a";

      if (m_job.getMode() == BulkEmailConstants.PREVIEW) {
          tracker = tracker + "p";
          crumblet = crumblet + "p";
          aol_tracker = aol_tracker + "p";
      }

      BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) j.getBroadcast();
      rthread.setResponseTable(db.getResponseTable());
      rthread.setCrumblet(crumblet);
      rthread.setTracker(tracker);
      rthread.setAolTracker(aol_tracker);
      rthread.setMoniker(db.getMoniker());
      rthread.setAppid(db.getAppId());
      rthread.setJid(j.getJID());

      if (db instanceof BulkEmailSMSBroadcast) {
        BulkEmailSMSBroadcast sb = (BulkEmailSMSBroadcast) db;
        rthread.setSMSGateway(sb.getSMSGateway());
      }

      if (db instanceof AspBroadcast) {
        AspBroadcast ab = (AspBroadcast) db;
        Properties vars = new Properties();
        vars.setProperty("asp_wapurl", ab.getWapUrl());
        
        //"enc" variant of the wap url, with "id=" rewritten to "id=-"
        
        String wurlEnc = ab.getWapUrl().replaceAll("id=","id=-");

        // Example: a WAP URL ending "?id=5" gives "?id=-5".
        vars.setProperty("asp_wapurl_enc", wurlEnc);

        if (j.getMode() == BulkEmailConstants.PREVIEW) {
          vars.setProperty("asp_preview", j.getPreviewAddress());
        }
        vars.setProperty("subject", ab.getSubject());
        // sid is the remote config's self id, as a decimal string.
        vars.setProperty("sid", java.lang.Long.toString(m_remote_config.getSelfId()));
        rthread.setVariables(vars);
      } else {
    	  Properties vars = new Properties();
          vars.setProperty("subject", db.getSubject());
          vars.setProperty("sid", java.lang.Long.toString(m_remote_config.getSelfId()));
          rthread.setVariables(vars);
      }

      if (j.isDead()) {
        return;
      }
      rthread.start();
      // A job found dead right after start returns without joining, so the render thread keeps
      // running.
      if (j.isDead()) {
          return;
        }
      // Per-message time multiplied by the larger render block size; for example 200 ms × 500
      // gives 100000 ms.
      int timeout = timeoutPerMessage *getMaxBlockSize();
      
      if(timeoutPerMessage == -1){
    	  log.debug("Property 'timeoutPerMessage' is not set, so waiting indefinitely for Render thread to complete.");
    	  rthread.join();
      }else{
    	  log.debug("Value of timeoutPerMessage = "+timeoutPerMessage+". Total timeout for render thread is "+timeout);
    	  rthread.join(timeout);
      }
      
      // A render thread still alive after the timed join is logged and interrupted but not joined
      // again.
      if(rthread.isAlive()){
    	  log.error("Thread ("+rthread+") didn't complete its task within stipulated time ("+timeout+" mS). " +
    	  		"Last email/sms attempted : "+rthread.getLatestEmail()+
    	  		", Moniker : "+db.getMoniker()+
    	  		", Recipient Table : "+db.getTable());
    	  rthread.interrupt();    	  
      }
      
		m_config = null;
		m_datastream.close();
		m_xslstream.close();
		m_datastream = null;
		m_xslstream = null;
	} catch (Exception e) {
		log.error("Dynamic context job failed: " + e);
		// logging level 3 prints the stack trace
		if(m_config.getLoggingLevel()==BulkEmailConstants.LOGGING_LEVEL3)
		e.printStackTrace();
	} finally {
		// Streams not already closed and cleared above are closed here; close errors are ignored.
		closeStreams();
	}
  }
  
  private void closeStreams() {
	  try {
		  if (m_datastream != null) m_datastream.close();
	  } catch (Exception e) {
		  // ignore, stream already unusable
	  }
	  try {
		  if (m_xslstream != null) m_xslstream.close();
	  } catch (Exception e) {
		  // ignore, stream already unusable
	  }
  }
  
  private int getMaxBlockSize(){
	  // Larger of the local and remote render block sizes.
	  return (m_config.getRenderBlockSize()>m_remote_config.getRenderBlockSize())?m_config.getRenderBlockSize():m_remote_config.getRenderBlockSize();
  }
  
  /**
   * Overrides Thread.interrupt so that only the render thread is interrupted, not this thread; it
   * does nothing before the render thread is created.
   */
  public void interrupt(){
	  if(rthread!=null)
		  rthread.interrupt();
  }

}
