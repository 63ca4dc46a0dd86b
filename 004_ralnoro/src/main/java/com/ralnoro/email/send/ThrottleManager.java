/*
 * Keeps one background queue of message files for the domains named in
 * throttled_domains.properties and sends them no faster than each domain's per-minute setting.
 * bootThrottleManager loads the domain list, creates the instance, fills the queue from the
 * throttle directory through init and starts the thread. addMessage appends files, and getMessage
 * blocks until one is queued and then takes the head. run reads each file into an SMTPMessage,
 * picks a transport round-robin and compares the time since the last send to that domain with
 * 60000 divided by the domain's rate. Sent files are deleted, or emptied when deletion fails.
 */
package com.ralnoro.email.send;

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
     * The single instance, assigned only by bootThrottleManager; init and run both reach the queue
     * through it, so it must be set before init is called.
     */
    private static ThrottleManager m_manager  = null;
    /**
     * FIFO of files awaiting send. A file leaves this list when taken but stays on disk until it
     * is sent, so a later init can queue it again.
     */
    private Vector                 m_msg_list = new Vector();
    private boolean                m_read_locked = false;
    private boolean                m_locked = false;
    private boolean                alive = true;
    /**
     * Email server list, refreshed from the supervisor config on each getMessage; initTransports
     * reads it, so it must be set before transports are built.
     */
    private Vector                 m_servers = null;
    /**
     * Parallel to m_sessions: entry i of each belongs to the same server, because both are added
     * together and only after the connection succeeds.
     */
    private Vector                 m_transports = new Vector();
    private Vector                 m_sessions = new Vector();
    /**
     * Picks the transport by modulo, e.g. with 3 transports a counter of 5 gives index 2; it is
     * reset to 0 at 100 so it stays small.
     */
    private int                    m_counter = 0;
    /**
     * Maps a domain to messages per minute. Lookups are upper-cased, so only upper-case keys ever
     * match.
     */
    private static Properties      m_dom_list = new Properties();
    /**
     * Maps an upper-case domain to the Long time in milliseconds of its last send; shared by all
     * instances.
     */
    private static Hashtable       m_last_list = new Hashtable();
    /**
     * Re-read from the system property at boot and on every getMessage, so debug output can be
     * switched on while running.
     */
    private static boolean         m_debug = Boolean.getBoolean("sem.debug");
    
    public static ThrottleManager bootThrottleManager()
    {
        try
        {
            File configDir = BulkEmailUtils.getConfigDir();
            String sp = BulkEmailUtils.joinPath(configDir.getAbsolutePath(), "throttled_domains.properties");
            // A missing or unreadable domain file is silently ignored, leaving the list empty so
            // that no domain is throttled.
            FileInputStream is = new FileInputStream(sp);
            m_dom_list.load(is);
            is.close();
        }
        catch (Exception e) {}
        
        // Must be assigned before init, because init queues files through m_manager.addMessage.
        m_manager = new ThrottleManager();
        init();
        m_manager.start();
        
        try
        {
            SupervisorThread.getServerLog().addNote(SendUtils.getProperties().getProperty("ThrottlingInstalled.txt"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        m_debug = Boolean.getBoolean("sem.debug");
        return m_manager;
    }
    
    /**
     * Returns the singleton instance of this class.
     */
    
    public static ThrottleManager getThrottleManager()
    {
        // The first caller boots the manager, which includes init's wait of up to 5 seconds.
        if (m_manager == null)
            ThrottleManager.bootThrottleManager();
        return m_manager;
    }
    
    /**
     * Adds a message to this queue.
     * 
     * @param throttledMessage The message to be added.
     */
    
    public void addMessage(File throttledMessage)
    {
        if (m_debug)
            System.out.println("THROTTLING NOTE: Message being added to the throttled queue.");
        
        // Blocks while m_locked is set; notifyAll from addMessage or getMessage wakes it to check
        // again.
        while (m_locked)
        {
            synchronized(this)
            {
                try
                {
                    this.wait();
                }
                catch (Exception e) {}
            }
        }
        m_msg_list.add(throttledMessage);
        synchronized(this)
        {
            // Wakes getMessage if it is blocked waiting on an empty queue.
            this.notifyAll();
        }
    }
    
    public synchronized File getMessage()
    {
        try
        {
            // An empty queue is refilled from the throttle directory, which brings back files that
            // run skipped for rate reasons. This runs while the monitor is held, which addMessage
            // can re-enter.
            if (m_msg_list.size() == 0)
                init();
            
            while (m_msg_list.size() == 0)
                this.wait();
            while (m_read_locked)
                this.wait();
            
            m_read_locked = true;
            File f = (File) m_msg_list.get(0);
            m_msg_list.remove(0);
            m_msg_list.trimToSize();
            m_read_locked = false;
            
            // The server list is refreshed on every take, but transports are built only when none
            // exist yet.
            m_servers = SupervisorThread.getConfig().getEmailServers();
            if(m_transports.size() == 0)
                this.initTransports();
            
            m_debug = Boolean.getBoolean("sem.debug");
            
            notifyAll();
            return f;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure returns null, which run treats as nothing to send.
            return null;
        }
    }
    
    /**
     * @param dom
     * @return true if messages destine for this domain are throttled.
     */
    
    public static boolean isMessageThrottled(String dom)
    {
        // Case-insensitive on the input only, e.g. "example.com" is looked up as "EXAMPLE.COM".
        dom = dom.toUpperCase();
        return m_dom_list.containsKey(dom);
    }

    /**
     * @return Returns the number of messages queued.
     */
    
    public int available()
    {
        return m_msg_list.size();
    }

    /**
     * Initializes the internal queue.
     */
    
    public static void init()
    {
        // Static, but it adds files through m_manager, so the instance must already exist.
        if (m_debug)
            System.out.println("THROTTLING NOTE: Initializing throttle queue from disk.");
        
        File routedDir = BulkEmailUtils.getThrottleDir();
        synchronized (routedDir)
        {
            try
            {
                if (m_debug)
                    System.out.println("THROTTLING NOTE: Waiting 5 seconds for throttle retries.");
                
                // Pauses up to 5 seconds before listing the directory; waiting on the File
                // object's monitor serves as a timed sleep.
                routedDir.wait(5000);   // wait an initial 5 seconds for throttle retries.
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // queued.
        File[] list = routedDir.listFiles();
        if (list != null)
            for (int i = 0; i < list.length; i++)
                m_manager.addMessage(list[i]);
    }
    
    public void run()
    {
        while (alive)
        {
            this.yield();
            long stime = System.currentTimeMillis();
            // The time blocked in getMessage decides below whether connections are rebuilt before
            // sending.
            File f = m_manager.getMessage();
            long etime = System.currentTimeMillis();
            
            long diff = etime - stime;
            
            try
            {
                // if we have been waiting longer than the transport refresh interval, then refresh them.
                // default to 10 minutes - which is very long.
                
                String v = System.getProperty("ThrottleRefreshInterval", "10");
                // Interval in minutes, with -1 meaning never, e.g. "10" gives 600000 ms. A
                // non-numeric value throws, is printed, and skips the refresh.
                long m = Long.parseLong(v);
                if (m != -1)
                {
                    long mm = m * 1000 * 60;
                    if (diff > mm)
                        initTransports();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            if (f != null)
            {
                try
                {
                    FileInputStream is = new FileInputStream(f);
                    SMTPTransport t = null;
                    Session s = null;
                    // With no connected transport the file is closed and skipped without deletion,
                    // so it stays on disk for a later init.
                    if (m_transports.size() != 0)
                    {
                        // The same index selects the transport and the session it was connected
                        // with.
                        t = (SMTPTransport) m_transports.get(m_counter % m_transports.size());
                        s = (Session) m_sessions.get(m_counter % m_sessions.size());
                    }
                    else
                    {
                        is.close();
                        continue;
                    }
                    SMTPMessage msg = new SMTPMessage(s, is);
                    // ThrottleTransport stores the envelope sender in this header; here it is
                    // restored before sending.
                    String mf = msg.getHeader("SDM-MailFrom", "");
                    if (mf != null && mf.trim().length() > 0)
                    {
                        if (Boolean.getBoolean("sem.debug"))
                            System.out.println("THROTTLING NOTE: Setting EM_MAILFROM on the throttled message - " + mf);
                        
                        msg.setEnvelopeFrom(mf);
                    }
                    is.close();
                    
                    if (msg == null)
                        continue;
                    
                    if (m_debug)
                    {
                        Address[] alist = msg.getRecipients(Message.RecipientType.TO);
                        System.out.println("THROTTLING NOTE: Throttled message to '" + alist[0] + "' being processing.");
                    }
                    
                    Address[] alist = msg.getRecipients(Message.RecipientType.TO);
                    // The rate key is the domain of the first TO recipient only. An address
                    // without "@" throws here and goes to the failure handling below.
                    String key = ((InternetAddress) alist[0]).getAddress().split("@")[1];
                    key = key.toUpperCase();
                    Object o = m_last_list.get(key);
                    
                    // The first message to a domain since startup is sent without any rate check.
                    if (o != null)
                    {
                        long last_send_time = ((Long) o).longValue();
                        // A domain with no entry defaults to 120 messages per minute.
                        String mrm = m_dom_list.getProperty(key, "120");
                        // For example, 120 per minute gives 500 ms between sends and 30 gives 2000
                        // ms. A rate of 0 throws and is handled as a failed send.
                        long want_diff = 60000 / Long.parseLong(mrm); // 60000 milliseconds in a minute
                        long act_diff = System.currentTimeMillis() - last_send_time;
                        
                        if (m_debug)
                        {
                            System.out.println("THROTTLING NOTE: For " + key + " we want a diff of " + want_diff + " milliseconds.");
                            System.out.println("THROTTLING NOTE: For this instance the actual diff is " + act_diff + " milliseconds.");
                        }
                        
                        if (act_diff < want_diff)
                        {
                            // More than about half a second early means the message is skipped but
                            // left on disk, e.g. want 2000 and actual 300. A shorter gap such as
                            // want 500 and actual 200 waits 300 ms instead.
                            if ((want_diff - act_diff) > 501)
                                continue;
                            
                            try
                            {
                                if (m_debug)
                                    System.out.println("THROTTLING NOTE: Difference is under 500 ms, waiting " + (want_diff - act_diff));
                                
                                File routedDir = BulkEmailUtils.getThrottleDir();
                                synchronized (routedDir)
                                {
                                    routedDir.wait(want_diff - act_diff);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    
                    // Sends to every recipient, not only the TO addresses used for the domain key.
                    t.sendMessage(msg, msg.getAllRecipients());
                    // Recorded after the send, so the next gap is measured from when it finished.
                    m_last_list.put(key, new Long(System.currentTimeMillis()));
                    is.close();
                    // If the file cannot be deleted it is truncated to zero bytes.
                    if (!f.delete())
                    {
                        FileOutputStream os = new FileOutputStream(f);
                        os.close();
                    }
                    
                    // Advanced only after a successful send, so a failed message does not move the
                    // rotation.
                    m_counter ++;
                    if ((m_counter % 100) == 0)
                        m_counter = 0;

                }
                catch (Exception e)
                {
                    // Failed files are deleted unless PreserveFailedMessages is true. An
                    // undeletable file is marked for removal on exit and truncated.
                    if (!Boolean.getBoolean("PreserveFailedMessages"))
                        if (!f.delete())
                        {
                            f.deleteOnExit();
                            try
                            {
                            	FileOutputStream os = new FileOutputStream(f);
                                os.close();
                            }
                            catch (Exception e2)
                            {
                                e2.printStackTrace();
                            }
                        }
                    SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
                    // Every failure also reconnects all transports before the next message.
                    this.initTransports();
                }
            }
        }
    }
    
	private void initTransports()
    {
	    if (m_debug)
	        System.out.println("THROTTLING NOTE: Throttled transports being initialized.");
	    
        // Close failures are logged and do not stop the rebuild.
        for (int i = 0; i < m_transports.size(); i++)
        {
            try
            {
                SMTPTransport t = (SMTPTransport) m_transports.get(i);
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
            JavaMailServer s = (JavaMailServer) m_servers.get(i);
            
            if (m_debug)
                System.out.println("THROTTLING NOTE: Using " + s.getServerProperties().getProperty("mail.smtp.host") + " for throttled messages.");
            
            try
            {
                // Each session gets its own copy of the server properties.
                Session mailSession = Session.getInstance((Properties) s.getServerProperties().clone(), s.getAuthenticator());
                SendUtils.setSessionSMTPDriver(mailSession, true);
                SMTPTransport t = new SMTPTransport(mailSession, new URLName ("smtp:"));
                // A server that fails to connect is logged and left out, so the two lists stay the
                // same length.
                t.connect(s.getServerProperties().getProperty("mail.smtp.host"), s.getUserid(), s.getPassword());
                m_sessions.add(mailSession);
                m_transports.add(t);
            }
            catch (Exception e)
            {
                SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
            }
        }
    }

    /**
     * The file is written first; m_dom_list is replaced only if the write succeeds, otherwise the
     * old list stays and a RemoteException is thrown.
     */
    public static void setThrottledDomains(Properties plist) throws RemoteException
	{
		try
		{
	        File configDir = BulkEmailUtils.getConfigDir();
	        String sp = BulkEmailUtils.joinPath(configDir.getAbsolutePath(), "throttled_domains.properties");
	        FileOutputStream os = new FileOutputStream(sp);
	        plist.store(os, "Throttled Domain Settings");
	        os.close();
	        m_dom_list = plist;
		}
		catch (Exception e)
		{
			throw new RemoteException(e.getMessage());
		}
	}
	
    /**
     * Returns the live list used for lookups, not a copy.
     */
    public static Properties getThrottledDomains() throws RemoteException
	{
		return m_dom_list;
	}
}
