/*
 * Runs one background thread that delivers message files bound for rate-limited domains, spacing
 * sends to each domain by a messages-per-minute limit loaded from throttled_domains.properties.
 * Producers write a file to the throttle directory and pass it to addMessage. The run loop takes
 * files through getMessage, rebuilds each as an SMTPMessage, waits or defers until the domain's
 * gap has passed, then sends it over a round-robin SMTP transport and deletes the file. When the
 * in-memory queue empties, init rescans the throttle directory, which is how deferred files come
 * back. Domain limits and last-send times are static and shared.
 */
package com.ralnoro.email.send;

import com.ralnoro.email.log.Log;
import com.ralnoro.email.log.LoggingService;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.SupervisorThread;
import com.sun.mail.smtp.SMTPMessage;
import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;

public class ThrottleManager extends Thread
{
	/**
	 * Singleton set by bootThrottleManager; init adds rescanned files through it, so it must be
	 * assigned before init runs.
	 */
	private static ThrottleManager m_manager = null;

	private Vector m_msg_list = new Vector();
   	private boolean m_read_locked = false;
	private boolean m_locked = false;
	private boolean alive = true;
	private Vector m_servers = null;
	private Vector m_transports = new Vector();
  private Vector m_sessions = new Vector();
  private int m_counter = 0;

	/**
	 * Upper-case domain names mapped to allowed messages per minute; lookups upper-case the
	 * domain, so a lower-case key never matches.
	 */
	private static Properties m_dom_list = new Properties();
	/**
	 * Upper-case domain mapped to the time in milliseconds of its last successful send, the
	 * reference point for the next gap.
	 */
	private static Hashtable m_last_list = new Hashtable();
	private static boolean m_debug = Boolean.getBoolean("sem.debug");

  private static Log log = LoggingService.getInstance().getLog(ThrottleManager.class);

	/**
	 * A missing or unreadable domain file is ignored, leaving the list as it was, which is empty
	 * at first start. The instance is assigned before init so that init's addMessage calls have a
	 * target; the thread starts only after that.
	 */
	public static ThrottleManager bootThrottleManager(){
		try {
			File configDir = BulkEmailUtils.getConfigDir();
			String sp = BulkEmailUtils.joinPath(configDir.getAbsolutePath(), "throttled_domains.properties");
			FileInputStream is = new FileInputStream(sp);
			m_dom_list.load(is);
			is.close();
		}
		catch(Exception e){;}
		m_manager = new ThrottleManager();
		init();
		m_manager.start();
		try {
			SupervisorThread.getServerLog().addNote(SendUtils.getProperties().getProperty("ThrottlingInstalled.txt"));
		}
		catch(Exception e){e.printStackTrace();}
    m_debug = Boolean.getBoolean("sem.debug");
		return m_manager;

	}

	public static ThrottleManager getThrottleManager(){
		if(m_manager == null){
			bootThrottleManager();
		}
		return m_manager;

	}

	/**
	 * Blocks while m_locked is set, then appends the file and wakes any getMessage caller waiting
	 * for an entry; duplicates are not checked.
	 */
	public void addMessage(File throttledMessage) {
    if (m_debug)
    {
      System.out.println("THROTTLING NOTE: Message being added to the throttled queue.");
    }

		while(m_locked){
			synchronized (this) {
				try {
					wait();
				}
				catch (Exception e) {;}
			}
		}

		m_msg_list.add(throttledMessage);
		synchronized (this) {
			notifyAll();
		}
	}

  /**
   * An empty queue first triggers init, which pauses up to five seconds and re-adds every file in
   * the throttle directory. init reaches addMessage on this same monitor, which Java's reentrant
   * locks allow. Each call also reloads the server list, connects transports if none exist and
   * refreshes the debug flag. Any exception returns null.
   */
  public synchronized File getMessage()
  {
		try {

			if(m_msg_list.size() == 0){
				init();
			}

			while (m_msg_list.size() == 0)
			{	wait(); }

	        while (m_read_locked)
	        {	wait(); }

    	    m_read_locked = true;

			File f = (File)m_msg_list.get(0);
			m_msg_list.remove(0);
			m_msg_list.trimToSize();

	        m_read_locked = false;

			// update this for load balancing
			// support and changes in the event
			// that more than one SMTP relay is
			// available.
			m_servers = SupervisorThread.getConfig().getEmailServers();

			if(m_transports.size() == 0){
				initTransports();
			}

			// update our m_debug status
			m_debug = Boolean.getBoolean("sem.debug");

	        notifyAll();

    	    return f;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isMessageThrottled(String dom){
		dom = dom.toUpperCase();
		return m_dom_list.containsKey(dom);
	}

	public int available() {
		return m_msg_list.size();
	}

	public static void init(){

    if (m_debug)
    {
      System.out.println("THROTTLING NOTE: Initializing throttle queue from disk.");
    }

		File routedDir = BulkEmailUtils.getThrottleDir();
		synchronized(routedDir){
			try {
        if (m_debug)
        {
          System.out.println("THROTTLING NOTE: Waiting 5 seconds for throttle retries.");
        }
				// Waits on the directory File object for up to 5000 ms so deferred files are not
				// retried at once; a notify on the same object ends the wait early.
				routedDir.wait(5000);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		File[] list = routedDir.listFiles();
		if(list != null){
			for(int i=0;i<list.length;i++){
				m_manager.addMessage(list[i]);
			}
		}
	}

	/**
	 * Main processing logic loop here.
	 */
	public void run()
	{
		while (alive)
		{
			Thread.yield();

			long stime = System.currentTimeMillis(); // start
			File f = m_manager.getMessage();
			long etime = System.currentTimeMillis(); // end
			long diff = etime - stime;

			//
     		// Make sure we re-init after
     		// N minutes so we can attempt
     		// mail servers that were down.
     		//
     		try {
      			// If getMessage blocked longer than this many minutes, connections are rebuilt so
      			// relays that were down can be tried again; the default 10 gives 600000 ms, and -1
      			// turns the check off.
      			String v = System.getProperty("ThrottleRefreshInterval", "10");
      			long m = Long.parseLong(v);
      			if(m != -1){
        			long mm = m * 1000*60;
        			if(diff > mm){
          				initTransports();
        			}
      			}
     		}
     		catch(Exception nocare){nocare.printStackTrace();}

			if (f != null)
			{
				try
				{
          FileInputStream is = new FileInputStream( f );

          // With no connected relay the file leaves the in-memory queue but stays on disk for the
          // next rescan.
          if ( m_transports.size() == 0 )
          {
            is.close();
            continue;
          }

          SMTPTransport t = (SMTPTransport)
            m_transports.get(m_counter % m_transports.size());

          /*
           * Necessary in order to call
           * message.sendMessage() on the
           * transport later on; a valid session
           * is required by the message.
           */

          Session s = (Session)
              m_sessions.get(m_counter % m_sessions.size());

          SMTPMessage msg = new SMTPMessage( s, is );

          String mf = msg.getHeader("SDM-MailFrom", "");
          if (mf != null && mf.trim().length() > 0)
          {
            if ( Boolean.getBoolean( "sem.debug" ) )
            {
              System.out.println("THROTTLING NOTE: Setting EM_MAILFROM on the throttled message - " + mf);
            }
            msg.setEnvelopeFrom(mf);
          }

          is.close();

          if (msg == null)
          {
            continue;
          }

          if (m_debug)
          {
            Address[] alist = msg.getRecipients(Message.RecipientType.TO);
            System.out.println("THROTTLING NOTE: Throttled message to '" + alist[0] + "' being processing.");
          }

					Address[] alist = msg.getRecipients(Message.RecipientType.TO);
        	// The throttle key is the upper-cased domain of the first TO address; a message with
        	// no TO recipient, or an address with no @, ends in the catch block below.
        	String key = ((InternetAddress)alist[0]).getAddress().split("@")[1];
        	key = key.toUpperCase();
					Object o = m_last_list.get(key);

          if (o != null)
          {
            long last_send_time = ((Long)o).longValue();

            // The domain's value is messages per minute, turned into a minimum gap: 120, the
            // default, gives 60000/120 = 500 ms, and 30 gives 2000 ms. A value of 0 throws and
            // takes the failure path.
            String mrm = m_dom_list.getProperty(key, "120");
            long want_diff = (60*1000)/Long.parseLong(mrm);
            long act_diff = System.currentTimeMillis() - last_send_time;

            if (m_debug)
            {
              System.out.println("THROTTLING NOTE: For " + key + " we want a diff of " + want_diff + " milliseconds.");
              System.out.println("THROTTLING NOTE: For this instance the actual diff is " + act_diff + " milliseconds.");
            }

            if (act_diff < want_diff)
            {
              // With more than 501 ms still to wait, the file is skipped and left on disk for a
              // later rescan, so one slow domain does not hold up the others; a shorter remainder
              // is waited out on the directory object.
              if ((want_diff - act_diff) > 501)
              {
            	// loop again and wait for another message
            	continue;
              }

              try
              {
                if (m_debug)
                {
                  System.out.println("THROTTLING NOTE: Difference is under 500 ms, waiting " + (want_diff - act_diff));
                }
                File routedDir = BulkEmailUtils.getThrottleDir();
                synchronized(routedDir)
                {
                  routedDir.wait(want_diff - act_diff);
                }
              }
			  catch (Exception e2)
			  {
				e2.printStackTrace();
			  }
            }
          }

          log.debug("Sending with throttling to " + ((InternetAddress)alist[0]).getAddress());
          t.sendMessage(msg, msg.getAllRecipients());
		  log.debug("Sent with throttling to " + ((InternetAddress)alist[0]).getAddress());
				// Recorded only after a successful send, so a failed send does not push back the
				// domain's next slot.
				m_last_list.put(key, new Long(System.currentTimeMillis()));
          is.close();
          if (!f.delete())
          {
            FileOutputStream os = new FileOutputStream(f);
            os.close();
          }

				// Round-robin index over the transports, reset to 0 at 100 so the sequence
				// restarts at the first transport.
				m_counter++;
          		if (m_counter % 100 == 0)
         		{
            		m_counter = 0;
          		}

				}
				catch (Exception e)
				{
					// Any failure, including a refused send, removes the file unless
					// PreserveFailedMessages is set; a file that cannot be deleted is emptied and
					// marked for deletion at exit. Transports are then rebuilt.
					if (!Boolean.getBoolean("PreserveFailedMessages"))
					{
						if (!f.delete())
						{
							f.deleteOnExit();
							try {
								FileOutputStream os = new FileOutputStream(f);
								os.close();
							} catch (Exception e2) {e.printStackTrace();}
						}
          			}
          			SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
          			initTransports();
				}
			}
		}
	}

	  /**
	   * Closes all current connections and opens one per configured server. A server that fails to
	   * connect is logged and left out; its session and transport are added together, so the two
	   * lists keep matching indexes.
	   */
	  private void initTransports()
	  {
		  if (m_debug)
		  {
			 System.out.println("THROTTLING NOTE: Throttled transports being initialized.");
		  }

		for (int i = 0; i < m_transports.size(); i++)
		{
		  try
		  {
			SMTPTransport t = (SMTPTransport)m_transports.get(i);
			t.close();
		  }
		  catch (Exception e)
		  {
			SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
		  }
		}

		m_transports.clear();
		m_sessions.clear();

		for (int i = 0; i < m_servers.size(); i++)
		{
		  JavaMailServer s = (JavaMailServer)m_servers.get(i);

		  if (m_debug)
		  {
			System.out.println("THROTTLING NOTE: Using " + s.getServerProperties().getProperty("mail.smtp.host") + " for throttled messages.");
		  }

		  try
		  {
          	  /*
           	   * Session.getInstance() messes with the properties passed in
           	   * so we must clone the list so we don't clobber the
           	   * properties in the servers config object with, say,
           	   * the SpoolTransportProxy driver.
           	   */
          	  Session mailSession = Session.getInstance( (Properties)
            	s.getServerProperties().clone(), s.getAuthenticator());

          	  /*
           	   * Track the sessions so we can use them later on, calling
           	   * message.sendMessage() on an SMTP message requires
           	   * the session be known to the message.
           	   */
          	  SendUtils.setSessionSMTPDriver( mailSession, true );

          	  SMTPTransport t = new
              SMTPTransport(mailSession, new URLName("smtp:"));
          	  t.connect( s.getServerProperties().getProperty("mail.smtp.host"),
                     s.getUserid(),s.getPassword() );

			  m_sessions.add( mailSession );
			  m_transports.add(t);
		  }
		  catch (Exception e)
		  {
			SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
		  }
		}
	  }

	/**
	 * Writes the list to the config file first and swaps it in only if the write succeeds; any
	 * failure surfaces as a RemoteException.
	 */
	public static void setThrottledDomains(Properties plist) throws RemoteException
	{
		try {
			File configDir = BulkEmailUtils.getConfigDir();
			String sp = BulkEmailUtils.joinPath(configDir.getAbsolutePath(), "throttled_domains.properties");
			FileOutputStream os = new FileOutputStream(sp);
			plist.store(os, "Throttled Domain Settings");
			os.close();
			m_dom_list = plist;
		}
		catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	/**
	 * Returns the live shared object itself, so a caller's changes affect lookups directly.
	 */
	public static Properties getThrottledDomains() throws RemoteException
	{
		return m_dom_list;
	}

}
