/*
 * Periodically pushes recent broadcast activity from the bulk email server into a separate data
 * model, running as a background thread. Each pass re-reads the server properties and bounce
 * configuration, then sleeps for the configured refresh interval. It then picks the recent
 * broadcasts flagged with an MAExport property. For each of these it runs four phases in turn:
 * contact history, response history, reply contact and reply response. Each phase keeps its own
 * time window and pending ticket as properties on the broadcast, checks for new rows in the
 * relevant tables, posts data and map report URLs to get a new ticket, and saves the broadcast.
 */
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.ServerCore;
import com.ralnoro.email.server.SupervisorThread;
import com.ralnoro.email.server.history.ResponseCollector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * This is a ServerExtension implementation that will
 * update the MA Common Data Model on a regular basis.
 */
public class CIExtension extends Thread {

    /**
     * Read again at the start of every pass, so changing the CIModelDebug system property takes
     * effect on the next pass without a restart.
     */
    private static boolean   m_debug  = Boolean.getBoolean("CIModelDebug");
    private static Properties m_props = BulkEmailUtils.getProperties();
    /**
     * Static but assigned by each constructor, so every instance shares the server handle and a
     * later instance replaces it for all of them.
     */
    private static BulkEmailServer m_server = null;
    /**
     * Refreshed on every pass before the phases run; hasReplyData reads its JDBC settings from
     * here, so it depends on run having loaded it first.
     */
    private static BulkEmailBounceConfig m_bconfig = null;
    /**
     * Base for the report request strings the phases build, set from WebAppURL plus "ebtool" on
     * each pass.
     */
    private String m_ebtool = "";

    /**
     * Constructor for CIExtension.java
     * @param server BulkEmailServer
     */
    public CIExtension(BulkEmailServer server) {
      // Names the thread so it can be told apart in thread dumps.
      super("CI Model Extension");
      m_server = server;
    }

    /**
     * BulkEmailServerExtension Thread - executes this service.
     */
    public void run() {

      // In server mode 2 the thread ends at once, so no passes ever run.
      if (ServerCore.m_server_mode == 2) return;

      // The monitor on this object is required for wait(interval) below; wait releases it while
      // sleeping, and a notify on this object wakes the pass early.
      synchronized (this) {
        while (true) {
          Properties sp = new Properties();
          // Re-read here so each cycle honours the current CIModelDebug setting.
          m_debug   = Boolean.getBoolean("CIModelDebug");
          try {
            sp = m_server.getServerProperties();
            m_bconfig = m_server.getBounceConfigObject();
            // A failure to load the business contexts is only printed; the pass continues.
            try { m_server.getMABusinessContexts(); }
            catch (Exception ce) {
              ce.printStackTrace();
            }
          }
          catch (Exception e) {
            // Failing to read the server properties or bounce config ends the thread for good, and
            // no later passes run.
            System.out.println("ERROR: The CIExtension suffered a fatal error and terminated.");
            e.printStackTrace();
            return;
          }
          // No separator is added, so WebAppURL must already end where "ebtool" can be appended
          // directly.
          m_ebtool  = sp.getProperty("WebAppURL", "") + "ebtool";
          long interval = 600 * 1000;
          // The property is in seconds: "600" becomes 600000 ms. If it is not a number, parseLong
          // throws before the multiply and the 600000 ms default stands.
          try { interval = Long.parseLong(sp.getProperty("CIModelRefreshInterval", "600")); interval *= 1000; }
          catch (Exception e) {
            if (SupervisorThread.getServerLog() != null)
              SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
          }
          // A zero or negative setting falls back to one hour (3600000 ms).
          if (interval <= 0) interval = (1000 * 60 * 60);
          if (SupervisorThread.getServerLog() != null) {
            // At logging level 3 the wait is logged in whole minutes, for example 600000 / 60000 =
            // 10.
            if (SupervisorThread.getConfig().getLoggingLevel() == 3)
              SupervisorThread.getServerLog().addNote(BulkEmailUtils.formatMessage("NextCIPass.txt", Long.toString(interval / (1000 * 60))));
          }
          else System.out.println("CIQUERY: CI extension is waiting for the next pass.");
          try {
            if (m_debug) System.out.println("CIQUERY: Waiting " + (interval / 1000) + " seconds to update the common data model.");
            // Sleeps before the first pass as well as between passes. An interrupt during the wait
            // ends the thread through the InterruptedException handler.
            wait(interval);
            try {
              // Fetched again after the wait so that setting changes made while sleeping apply to
              // this pass.
              sp        = m_server.getServerProperties();
              m_bconfig = m_server.getBounceConfigObject();
            }
            catch (Exception e) {
              System.out.println("ERROR: The CIExtension suffered a fatal error and terminated.");
              e.printStackTrace();
              return;
            }
            System.out.println("CIQUERY: Updating common model with any new response/history data.");
            long lookback = 0;
            // The lookback is in days; a non-numeric value leaves it at 0, which the next check
            // replaces with 30.
            try { lookback = Long.parseLong(sp.getProperty("CIModelPeriod", "30")); }
            catch (Exception e) {
              if (SupervisorThread.getServerLog() != null)
                SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
            }
            if (lookback <= 0) lookback = 30;
            if (m_debug) System.out.println("CIQUERY: CIModelPeriod (look back period) is " + lookback + " days");
            // The arithmetic is done in long because lookback is long. For example, 30 days is 30
            // * 86400000 = 2592000000 ms before now.
            long cutoff = System.currentTimeMillis() - (lookback * 1000 * 60 * 60 * 24);
            if (m_debug) System.out.println("CIQUERY: Requesting brodacasts executed after " + new Date(cutoff));
            try {
              // The server is asked for broadcasts after the cutoff, but each one is still checked
              // below.
              Vector broadcasts = m_server.getEmailBroadcasts(cutoff);
              for (int i = 0; i < broadcasts.size(); i ++) {

                Object o = broadcasts.get(i);
                if (!(o instanceof BulkEmailBroadcast)) continue;
                BulkEmailBroadcast b = (BulkEmailBroadcast)o;
                // Skips broadcasts that have never run (time 0) or that last ran before the
                // cutoff, even if the server returned them.
                if (b.getLastExecutionTime() == 0) continue;
                if (b.getLastExecutionTime() < cutoff) continue;
                // Only broadcasts that carry an MAExport property, whatever its value, are sent to
                // the model.
                if (b.getProperty("MAExport", null) == null) continue;
                                
                if (m_debug) {
                  System.out.println();
                  System.out.println("CIQUERY: Updating common model data for MA broadcast \"" + b.getName() + "\".");
                  System.out.println("CIQUERY: Moniker of broadcast to update - \"" + b.getMoniker() + "\"");
                }
                // Each phase has its own try, so an exception in one phase is logged and the other
                // phases and broadcasts still run.
                try { handleContactHistoryPhase(b); }
                catch (Exception e) {
                  if (SupervisorThread.getServerLog() != null)
                    SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
                }
                try { handleResponseHistoryPhase(b); }
                catch (Exception e) {
                  if (SupervisorThread.getServerLog() != null)
                    SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
                }
                try { handleReplyContactPhase(b); }
                catch (Exception e) {
                  if (SupervisorThread.getServerLog() != null)
                    SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
                }
                try { handleReplyResponsePhase(b); }
                catch (Exception e) {
                  if (SupervisorThread.getServerLog() != null)
                    SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
                }
              }
            }
            catch (Exception e) {
              if (SupervisorThread.getServerLog() != null)
                SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
            }
          }
          catch (InterruptedException ie) { return; }
        }
      }
    }

    /**
     * Entry point called by the server core. It starts one extension thread on the internal server
     * connection unless the DisableCommonModelUpdates system property is true.
     */
    public static void initServerExtension(ServerCore core) {

      // Return if updates have been disabled.
      if (Boolean.getBoolean("DisableCommonModelUpdates")) {
        // In this case no thread is started, so no updates happen for the life of the process.
        System.out.println("CIQUERY: CI Common Model updates have been disabled.");
        return;
      }

      SupervisorThread.getServerLog().addNote(m_props.getProperty("CIManagerInitialized.txt"));
      // The constructor stores this connection in the shared static m_server field.
      CIExtension ext = new CIExtension(ServerCore.getInternalConnection());
      ext.start();
    }

    /**
     * Stand-alone launcher that connects to a server through the client connection factory and
     * runs the same thread against it. Connection errors are printed and nothing is started.
     */
    public static void main(String [] args) {
      try {
        BulkEmailServer besIface = BulkEmailClientConnectionFactory.getServerConnection("bulkemail.example", "admin", "PASSWORD", false);
        CIExtension ext = new CIExtension(besIface);
        ext.start();
      }
      catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Sends contact history for one broadcast over the window from the previous end time to now. A
     * broadcast whose doContactHistory property is "false" (in any case) is skipped.
     */
    private void handleContactHistoryPhase(BulkEmailBroadcast b) throws Exception {

      // Check to see if this is turned off.
      if (b.getProperty("doContactHistory", "true").equalsIgnoreCase("false")) {
        if (m_debug) System.out.println("CIQUERY: Contact history updates turned off for '" + b.getName() + "' (" + b.getMoniker() + ")");
        return;
      }
        
      // Calculate the end time now and retrieve the prior end time for the start time.
      String start = b.getProperty("CIContactHistoryEnd", "0");
      // On the first pass there is no saved end time, so the window starts at 0 and covers all
      // earlier data. A non-numeric saved value throws, and run logs the exception.
      long   st    = Long.parseLong(start);
      long   et    = System.currentTimeMillis();

      // See if this is a "retry" against a prior ticket.
      String lastTicket = b.getProperty("CIContactHistoryTicket", null);
      String map  = "";
      String data = "";
      // A saved ticket is handled by its status. A status of failed rewinds the window to the
      // saved start, and so does one containing "bogus". Pending or executing returns and leaves
      // everything untouched. A status containing "fatal.error" also returns. Any other status,
      // including "status.ignore", keeps the window starting at the previous end.
      if (lastTicket != null) {

        // Check the old ticket to see if we need to regenerate it.
        String state = "status.ignore";
        // With the IgnoreCITicketStatus system property set, the server is not asked and the
        // status stays "status.ignore", which falls through to the normal path.
        if (!Boolean.getBoolean("IgnoreCITicketStatus"))
          state = m_server.getCITicketStatus(lastTicket, false);
        if (m_debug) System.out.println("CIQUERY: Contact history prior ticket (" + lastTicket + ") status is " + state);

        // Take appropriate action for the prior "failed" case.
        if (state.equalsIgnoreCase("status.failed")) {
          if (m_debug) {
            map  = b.getProperty("CIContactHistoryMap", "");
            data = b.getProperty("CIContactHistoryData", "");
            System.out.println("CIQUERY: Failed contact update XML - " + data);
            System.out.println("CIQUERY: Failed history update MAP - " + map);
          }
          // Rewinding to the saved start resends the failed window together with everything after
          // it. For example, start 1000 and end 5000 give a new window from 1000 to now.
          start = b.getProperty("CIContactHistoryStart", "0");
          st    = Long.parseLong(start);
        }
        else if (state.equalsIgnoreCase("status.pending") ||
                 state.equalsIgnoreCase("status.executing")) { return; }
        else if (state.indexOf("fatal.error") != -1) {
          if (m_debug) System.out.println("CIQUERY: A fatal error occurred while getting ticket status.");
          return;
        }
        else if (state.indexOf("bogus") != -1) {
          // Handled like a failure: the window goes back to the saved start so that period is sent
          // again.
          start = b.getProperty("CIContactHistoryStart", "0");
          st    = Long.parseLong(start);
        }

        // Remove the ticket and update the broadcast record.
        m_server.getCITicketStatus(lastTicket, true);
        // Called with true, getCITicketStatus releases the old ticket. Dropping the property keeps
        // it from being checked again on the next pass.
        b.getProperties().remove("CIContactHistoryTicket");
      }

      // Bail if history data has not happened.
      if (!hasAuditData(b, st, et)) {
        if (m_debug) System.out.println("CIQUERY: No audit data detected for this period (" + b.getMoniker() + ")");
        // Saves the broadcast so the ticket removal persists. The stored start and end are not
        // advanced, so the next pass measures from the same point.
        m_server.updateBroadcast(b);
        return;
      }
        
      // Save the time info in the broadcast.
      b.setProperty("CIContactHistoryStart", Long.toString(st));
      // The window is saved before posting, so the next pass starts at this et, and a later
      // failure can rewind to this st.
      b.setProperty("CIContactHistoryEnd", Long.toString(et));

      // Build up the URIs.
      data = m_ebtool +
                                            "?server={0}&user={1}&password={2}&action=ciquery&mode=audit" +
                                            "&moniker=" + b.getMoniker();
      // The {0}, {1} and {2} placeholders are left unfilled here; the string goes as-is to
      // getGroupReportURL. The map request differs only by map=true.
      data += "&stime=" + st +
                                            "&etime=" + et;
      map  = m_ebtool +
                                            "?server={0}&user={1}&password={2}&action=ciquery&mode=audit&map=true" +
                                            "&moniker=" + b.getMoniker();
      map  += "&stime=" + st +
                                            "&etime=" + et;

      // Get the data and map files URLs.
      data = m_server.getGroupReportURL(data, null);
      // The returned report URLs replace the request strings and are what get stored and posted.
      map  = m_server.getGroupReportURL(map, null);
        
      // Persist them.
      b.setProperty("CIContactHistoryData", data);
      b.setProperty("CIContactHistoryMap", map);
      if (m_debug) System.out.println("CIQUERY: Contact history update XML - " + data);
      if (m_debug) System.out.println("CIQUERY: Contact history update MAP - " + map);
       
      // Update the mining data model.
      String ticket = m_server.postCIContactData(data, map);
      // Posting returns the ticket that the next pass checks to decide whether to advance or
      // rewind this window.
      if (m_debug) System.out.println("CIQUERY: New contact history ticket is " + ticket);
      b.setProperty("CIContactHistoryTicket", ticket);

      // Persist the broadcast object.
      m_server.updateBroadcast(b);
    }

    /**
     * Same flow as the contact phase, using the CIResponseHistory* properties, mode=response,
     * hasResponseData and postCIResponseData. Unlike the contact phases, it has no
     * doContactHistory switch.
     */
    private void handleResponseHistoryPhase(BulkEmailBroadcast b) throws Exception {

      // Calculate the end time now and retrieve the prior end time for the start time.
      String start = b.getProperty("CIResponseHistoryEnd", "0");
      long   st    = Long.parseLong(start);
      long   et    = System.currentTimeMillis();

      // See if this is a "retry" against a prior ticket.
      String lastTicket = b.getProperty("CIResponseHistoryTicket", null);
      String map  = "";
      String data = "";
      if (lastTicket != null) {

        // Check the old ticket to see if we need to regenerate it.
        String state = "status.ignore";
        if (!Boolean.getBoolean("IgnoreCITicketStatus"))
          state = m_server.getCITicketStatus(lastTicket, false);
        if (m_debug) System.out.println("CIQUERY: Response history prior ticket (" + lastTicket + ") status is " + state);

        // Take appropriate action for the prior "failed" case.
        if (state.equalsIgnoreCase("status.failed")) {
          if (m_debug) {
            map  = b.getProperty("CIResponseHistoryMap", "");
            data = b.getProperty("CIResponseHistoryData", "");
            System.out.println("CIQUERY: Failed response update XML - " + data);
            System.out.println("CIQUERY: Failed response update MAP - " + map);
          }
          start = b.getProperty("CIResponseHistoryStart", "0");
          st    = Long.parseLong(start);
        }
        else if (state.equalsIgnoreCase("status.pending") ||
                 state.equalsIgnoreCase("status.executing")) { return; }
        else if (state.indexOf("fatal.error") != -1) {
          if (m_debug) System.out.println("CIQUERY: A fatal error occurred while getting ticket status.");
          return;
        }
        else if (state.indexOf("bogus") != -1) {
          start = b.getProperty("CIResponseHistoryStart", "0");
          st    = Long.parseLong(start);
        }

        // Remove the ticket and update the broadcast record.
        m_server.getCITicketStatus(lastTicket, true);
        b.getProperties().remove("CIResponseHistoryTicket");
      }

      // Bail if history data has not happened.
      if (!hasResponseData(b, st, et)) {
        if (m_debug) System.out.println("CIQUERY: No response data detected for this period (" + b.getMoniker() + ")");
        // Saves the broadcast with the old ticket removed; the window boundaries are left
        // unchanged.
        m_server.updateBroadcast(b);
        return;
      }

      // Save the time info in the broadcast.
      b.setProperty("CIResponseHistoryStart", Long.toString(st));
      b.setProperty("CIResponseHistoryEnd", Long.toString(et));

      // Build up the URIs.
      data = m_ebtool +
                                            "?server={0}&user={1}&password={2}&action=ciquery&mode=response" +
                                            "&moniker=" + b.getMoniker();
      data += "&stime=" + st +
                                            "&etime=" + et;
      map  = m_ebtool +
                                            "?server={0}&user={1}&password={2}&action=ciquery&mode=response&map=true" +
                                            "&moniker=" + b.getMoniker();
      map  += "&stime=" + st +
                                            "&etime=" + et;

      // Get the data and map files URLs.
      data = m_server.getGroupReportURL(data, null);
      map  = m_server.getGroupReportURL(map, null);
        
      if (m_debug) System.out.println("CIQUERY: Response history update XML - " + data);
      if (m_debug) System.out.println("CIQUERY: Response history update MAP - " + map);
        
      // Persist them.
      b.setProperty("CIResponseHistoryData", data);
      b.setProperty("CIResponseHistoryMap", map);
        
      // Update the mining data model.
      String ticket = m_server.postCIResponseData(data, map);
      // This ticket is stored under CIResponseHistoryTicket and is checked at the start of the
      // next pass.
      if (m_debug) System.out.println("CIQUERY: New response history ticket is " + ticket);
      b.setProperty("CIResponseHistoryTicket", ticket);

      // Persist the broadcast object.
      m_server.updateBroadcast(b);
    }

    /**
     * Same flow using the CIReplyResponse* properties and mode=replyrh. The new-data check is
     * hasReplyData, which reads the bounce config table, and the data is posted through
     * postCIResponseData.
     */
    private void handleReplyResponsePhase(BulkEmailBroadcast b) throws Exception {

      // Calculate the end time now and retrieve the prior end time for the start time.
      String start = b.getProperty("CIReplyResponseEnd", "0");
      long   st    = Long.parseLong(start);
      long   et    = System.currentTimeMillis();

      // See if this is a "retry" against a prior ticket.
      String lastTicket = b.getProperty("CIReplyResponseTicket", null);
      String map  = "";
      String data = "";
      if (lastTicket != null) {

        // Check the old ticket to see if we need to regenerate it.
        String state = "status.ignore";
        if (!Boolean.getBoolean("IgnoreCITicketStatus"))
          state = m_server.getCITicketStatus(lastTicket, false);
        if (m_debug) System.out.println("CIQUERY: Reply response prior ticket (" + lastTicket + ") status is " + state);

        // Take appropriate action for the prior "failed" case.
        if (state.equalsIgnoreCase("status.failed")) {
          if (m_debug) {
            map  = b.getProperty("CIReplyResponseMap", "");
            data = b.getProperty("CIReplyResponseData", "");
            System.out.println("CIQUERY: Failed reply response update XML - " + data);
            System.out.println("CIQUERY: Failed reply response update MAP - " + map);
          }
          start = b.getProperty("CIReplyResponseStart", "0");
          st    = Long.parseLong(start);
        }
        else if (state.equalsIgnoreCase("status.pending") ||
                 state.equalsIgnoreCase("status.executing")) { return; }
        else if (state.indexOf("fatal.error") != -1) {
          if (m_debug) System.out.println("CIQUERY: A fatal error occurred while getting ticket status.");
          return;
        }
        else if (state.indexOf("bogus") != -1) {
          start = b.getProperty("CIReplyResponseStart", "0");
          st    = Long.parseLong(start);
        }

        // Remove the ticket and update the broadcast record.
        m_server.getCITicketStatus(lastTicket, true);
        b.getProperties().remove("CIReplyResponseTicket");
      }

      // Bail if history data has not happened.
      if (!hasReplyData(b, st, et)) {
        if (m_debug) System.out.println("CIQUERY: No reply response data detected for this period (" + b.getMoniker() + ")");
        m_server.updateBroadcast(b);
        return;
      }

      // Save the time info in the broadcast.
      b.setProperty("CIReplyResponseStart", Long.toString(st));
      b.setProperty("CIReplyResponseEnd", Long.toString(et));

      // Build up the URIs.
      data = m_ebtool +
                                            "?server={0}&user={1}&password={2}&action=ciquery&mode=replyrh" +
                                            "&moniker=" + b.getMoniker();
      data += "&stime=" + st +
                                            "&etime=" + et;
      map  = m_ebtool +
                                            "?server={0}&user={1}&password={2}&action=ciquery&mode=replyrh&map=true" +
                                            "&moniker=" + b.getMoniker();
      map  += "&stime=" + st +
                                            "&etime=" + et;

      // Get the data and map files URLs.
      data = m_server.getGroupReportURL(data, null);
      map  = m_server.getGroupReportURL(map, null);
        
      // Persist them.
      b.setProperty("CIReplyResponseData", data);
      b.setProperty("CIReplyResponseMap", map);
      if (m_debug) System.out.println("CIQUERY: Reply response history update XML - " + data);
      if (m_debug) System.out.println("CIQUERY: Reply response history update MAP - " + map);
        
      // Update the mining data model.
      String ticket = m_server.postCIResponseData(data, map);
      // Stored under CIReplyResponseTicket; while the server reports it pending or executing, this
      // phase does nothing for the broadcast.
      if (m_debug) System.out.println("CIQUERY: New reply response ticket is " + ticket);
      b.setProperty("CIReplyResponseTicket", ticket);

      // Persist the broadcast object.
      m_server.updateBroadcast(b);
    }

    /**
     * Same flow using the CIReplyContact* properties and mode=replych, posted through
     * postCIContactData. It checks hasReplyData and shares the doContactHistory switch with the
     * contact history phase.
     */
    private void handleReplyContactPhase(BulkEmailBroadcast b) throws Exception {

      // Check to see if this is turned off.
      if (b.getProperty("doContactHistory", "true").equalsIgnoreCase("false")) {
        // The same doContactHistory property turns off both this phase and the contact history
        // phase.
        if (m_debug) System.out.println("CIQUERY: Contact history updates turned off for '" + b.getName() + "' (" + b.getMoniker() + ")");
        return;
      }
        
      // Calculate the end time now and retrieve the prior end time for the start time.
      String start = b.getProperty("CIReplyContactEnd", "0");
      long   st    = Long.parseLong(start);
      long   et    = System.currentTimeMillis();

      // See if this is a "retry" against a prior ticket.
      String lastTicket = b.getProperty("CIReplyContactTicket", null);
      String map  = "";
      String data = "";
      if (lastTicket != null) {

        // Check the old ticket to see if we need to regenerate it.
        String state = "status.ignore";
        if (!Boolean.getBoolean("IgnoreCITicketStatus"))
          state = m_server.getCITicketStatus(lastTicket, false);
        if (m_debug) System.out.println("CIQUERY: Reply contact prior ticket (" + lastTicket + ") status is " + state);

        // Take appropriate action for the prior "failed" case.
        if (state.equalsIgnoreCase("status.failed")) {
          if (m_debug) {
            map  = b.getProperty("CIReplyContactMap", "");
            data = b.getProperty("CIReplyContactData", "");
            System.out.println("CIQUERY: Failed reply contact update XML - " + data);
            System.out.println("CIQUERY: Failed reply contact update MAP - " + map);
          }
          start = b.getProperty("CIReplyContactStart", "0");
          st    = Long.parseLong(start);
        }
        else if (state.equalsIgnoreCase("status.pending") ||
                 state.equalsIgnoreCase("status.executing")) { return; }
        else if (state.indexOf("fatal.error") != -1) {
          if (m_debug) System.out.println("CIQUERY: A fatal error occurred while getting ticket status.");
          return;
        }
        else if (state.indexOf("bogus") != -1) {
          start = b.getProperty("CIReplyContactStart", "0");
          st    = Long.parseLong(start);
        }

        // Remove the ticket and update the broadcast record.
        m_server.getCITicketStatus(lastTicket, true);
        b.getProperties().remove("CIReplyContactTicket");
      }

      // Bail if history data has not happened.
      if (!hasReplyData(b, st, et)) {
        // Uses the same hasReplyData check as the reply response phase, but with this phase's own
        // window.
        if (m_debug) System.out.println("CIQUERY: No reply contact data detected for this period (" + b.getMoniker() + ")");
        m_server.updateBroadcast(b);
        return;
      }
        
      // Save the time info in the broadcast.
      b.setProperty("CIReplyContactStart", Long.toString(st));
      b.setProperty("CIReplyContactEnd", Long.toString(et));

      // Build up the URIs.
      data = m_ebtool +
                                            "?server={0}&user={1}&password={2}&action=ciquery&mode=replych" +
                                            "&moniker=" + b.getMoniker();
      data += "&stime=" + st +
                                            "&etime=" + et;
      map  = m_ebtool +
                                            "?server={0}&user={1}&password={2}&action=ciquery&mode=replych&map=true" +
                                            "&moniker=" + b.getMoniker();
      map  += "&stime=" + st +
                                            "&etime=" + et;
        
      // Get the data and map files URLs.
      data = m_server.getGroupReportURL(data, null);
      map  = m_server.getGroupReportURL(map, null);
        
      // Persist them.
      b.setProperty("CIReplyContactData", data);
      b.setProperty("CIReplyContactMap", map);
      if (m_debug) System.out.println("CIQUERY: Reply contact history update XML - " + data);
      if (m_debug) System.out.println("CIQUERY: Reply contact history update MAP - " + map);
       
      // Update the mining data model.
      String ticket = m_server.postCIContactData(data, map);
      // Stored under CIReplyContactTicket for the next pass's status check.
      if (m_debug) System.out.println("CIQUERY: New reply contact ticket is " + ticket);
      b.setProperty("CIReplyContactTicket", ticket);

      // Persist the broadcast object.
      m_server.updateBroadcast(b);
    }

    /**
     * Counts rows in the bounce config's JDBC table whose id equals the broadcast moniker and
     * whose javatime falls between stime and etime, both inclusive. It returns true for any count
     * above zero. Any exception, such as a failed connection or query, returns false, so the phase
     * treats it as no data.
     */
    public boolean hasReplyData(BulkEmailBroadcast b, long stime, long etime) {

      Connection c = null;
      try {
        // A new data provider is built from the current m_bconfig on every call, so updated JDBC
        // settings apply at once.
        BulkEmailDataProvider dataProvider =
          new BulkEmailDataProviderImpl(m_bconfig.getJDBCDriver(),
                                   m_bconfig.getJDBCUri(),
                                   m_bconfig.getJDBCUser(),
                                   m_bconfig.getJDBCPassword());

        // The table name is concatenated into the SQL, while the moniker is bound as a parameter.
        String tableName = m_bconfig.getJDBCTable();
        c = BulkEmailUtils.getDataConnection(dataProvider);
        String sql = "select count(*)" +
                     " from " + tableName +
                     " where (id=? ";
        // The times are long values written straight into the SQL. With stime 0 the count covers
        // all rows up to etime.
        sql += " and javatime >= " + stime +
               " and javatime <= " + etime + ")";
        PreparedStatement ps = c.prepareStatement(sql);
        ps.setString(1, b.getMoniker());
        ResultSet rs = ps.executeQuery();
        boolean hasData = false;
        if (rs.next()) {
          long size = rs.getLong(1);
          // For example, a count of 3 gives true; a count of 0, or no row at all, gives false.
          hasData = (size > 0);
          if (m_debug && (size > 0))
            System.out.println("CIQUERY: " + size + " new raw rows detected on " +
                                 tableName + "@" + dataProvider.getURI());
        }
        // The connection is closed here on success and in the catch on failure.
        c.close();
        return hasData;
      }
      catch (Exception e) {
        if (Boolean.getBoolean("ShowAllExceptions")) e.printStackTrace();
        try { if (c != null) c.close(); } catch (Exception ie) { }
        return false;
      }
    }

    /**
     * Looks for audit rows for the broadcast in the audit tables named by its history records.
     * Only records on the email, sms, asp and mobile channels are used, and it returns true as
     * soon as one table has a row in the window. Errors and an empty set of tables give false.
     */
    public boolean hasAuditData(BulkEmailBroadcast b, long stime, long etime) {

      Connection c = null;
      try {

        // Get the history records and map them by data/table.
        Vector historyRecords = m_server.getHistoryRecords(b.getMoniker());
        // Keyed by "table@providerURI", so records that share a table and provider are checked
        // only once, with the last such record kept.
        Hashtable h = new Hashtable();
        for (int i = 0; i < historyRecords.size(); i ++) {
          HistoryRecord r = (HistoryRecord)historyRecords.get(i);
          // The channel match ignores case, so "EMAIL" and "Email" also count.
          if (r.getChannel().equalsIgnoreCase("email") ||
              r.getChannel().equalsIgnoreCase("sms") ||
              r.getChannel().equalsIgnoreCase("asp") ||
              r.getChannel().equalsIgnoreCase("mobile"))
            h.put(r.getAuditTable() + "@" + r.getAuditProvider().getURI(), r);
        }

        // Iterate through the history records.
        Enumeration en = h.keys();
        while (en.hasMoreElements()) {  // outer loop
          // Hashtable order is unspecified, so which table is queried first can vary between runs.
          String tableName = en.nextElement().toString();
          HistoryRecord r = (HistoryRecord)h.get(tableName);
          // The key is cut at the first "@" to get the bare table name back, and the provider
          // comes from the stored record.
          tableName = tableName.substring(0, tableName.indexOf("@"));
          BulkEmailDataProvider dataProvider = r.getAuditProvider();
          try {
            if ((tableName != null) && (dataProvider != null)) {
               c = BulkEmailUtils.getDataConnection(dataProvider);
               String sql = "select count(*)" +
                            " from " + tableName +
                            " where (broadcast=? ";
               // Audit tables are matched on the broadcast column, not the id column used in
               // hasReplyData. Both time bounds are inclusive.
               sql += " and javatime >= " + stime +
                      " and javatime <= " + etime + ")";
               PreparedStatement ps = c.prepareStatement(sql);
               ps.setString(1, b.getMoniker());
               ResultSet rs = ps.executeQuery();
               boolean hasData = false;
               if (rs.next()) {
                 long size = rs.getLong(1);
                 hasData = (size > 0);
                 if (m_debug && (size > 0))
                   System.out.println("CIQUERY: " + size + " new raw rows detected on " +
                                      tableName + "@" + dataProvider.getURI());
               }
               c.close();
               // Returns on the first table that has data, so the other tables are not queried.
               if (hasData) return hasData;
            }
          }
          catch (Exception ie) {
            if (Boolean.getBoolean("ShowAllExceptions")) ie.printStackTrace();
            // A failed query on one table moves on to the next table. If this close itself throws,
            // the outer catch ends the search with false.
            if (c != null) c.close();
          }
        } // outer loop
      }
      catch (Exception e) {
        if (Boolean.getBoolean("ShowAllExceptions")) e.printStackTrace();
      }
      // On the no-data path c may already be closed; closing a closed JDBC Connection has no
      // effect.
      try { if (c != null) c.close(); } catch (Exception ie) { }
      return false;
    }

    /**
     * Same check as hasAuditData, but over the broadcast's response collectors, each giving its
     * own provider and table. It returns true on the first collector with rows in the window, and
     * false if there are none, none have data, or the lookup fails.
     */
    public boolean hasResponseData(BulkEmailBroadcast b, long stime, long etime) {

      Connection c = null;
      try {

        // Get the response collectors of this broadcast.
        Vector responseCollectors = m_server.getResponseCollectors(b.getMoniker());
        // Null collectors, and collectors with no table or no provider, are skipped.
        for (int i = 0; i < responseCollectors.size(); i ++) {
          ResponseCollector dc = (ResponseCollector)responseCollectors.get(i);
          try {
            if (dc != null) {
               BulkEmailDataProvider dataProvider = dc.getDataProvider();
               String tableName = dc.getTable();
               // The query matches on the broadcast column with inclusive time bounds, as in
               // hasAuditData.
               if ((tableName != null) && (dataProvider != null)) {
                 c = BulkEmailUtils.getDataConnection(dataProvider);
                 String sql = "select count(*)" +
                              " from " + tableName +
                              " where (broadcast=? ";
                 sql += " and javatime >= " + stime +
                        " and javatime <= " + etime + ")";
                 PreparedStatement ps = c.prepareStatement(sql);
                 ps.setString(1, b.getMoniker());
                 ResultSet rs = ps.executeQuery();
                 boolean hasData = false;
                 if (rs.next()) {
                   long size = rs.getLong(1);
                   hasData = (size > 0);
                   if (m_debug && (size > 0))
                     System.out.println("CIQUERY: " + size + " new raw rows detected on " +
                                        tableName + "@" + dataProvider.getURI());
                 }
                 // Setting c to null after closing keeps the final cleanup from closing this
                 // connection a second time.
                 c.close(); c = null;
                 if (hasData) return hasData;
              }
            }
          }
          catch (Exception ie) {
            if (Boolean.getBoolean("ShowAllExceptions")) ie.printStackTrace();
            // A query error on one collector moves on to the next collector. If this close throws,
            // the outer catch returns false.
            if (c != null) c.close();
          }
        }
      }
      catch (Exception e) {
        if (Boolean.getBoolean("ShowAllExceptions")) e.printStackTrace();
      }
      // Closes only a connection left open by an exception partway through a collector.
      try { if (c != null) c.close(); } catch (Exception ie) { }
      return false;
    }
}
