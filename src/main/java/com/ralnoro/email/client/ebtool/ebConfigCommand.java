/*
 * Updates the server's configuration from command-line arguments. It fetches the config object,
 * applies each setting that was given, optionally writes the result as XML, and sends the object
 * back. Settings that are absent keep their current values. With query, the edits are still made
 * on the fetched object and so appear in the XML, but setConfigObject is skipped and the server is
 * left unchanged.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.server.ConfigImpl;

import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

public class ebConfigCommand implements ebCommandInterface {
   // config
   public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out) throws Exception {
      try {
         String audit_table = cmdLineArguments.getProperty("audit_table", null);
         String audit_uri = cmdLineArguments.getProperty("audit_uri", null);
         String audit_driver = cmdLineArguments.getProperty("audit_driver", null);
         String audit_user = cmdLineArguments.getProperty("audit_user", null);
         String audit_pass = cmdLineArguments.getProperty("audit_password", null);
         String crumb_url = cmdLineArguments.getProperty("crumb_url", null);
         String tracker_url = cmdLineArguments.getProperty("tracker_url", null);
         String mode = cmdLineArguments.getProperty("send_mode", null);
         String level = cmdLineArguments.getProperty("audit_level", null);
         String dups = cmdLineArguments.getProperty("dups", null);
         String notify_list = cmdLineArguments.getProperty("notify_list", null);

         // These defaults matter only when the matching argument is present. An unrecognised
         // audit_level, meaning anything other than none or failures, yields AUDIT_ALL.
         int auditlevel = BulkEmailConstants.AUDIT_ALL;
         int sendmode = BulkEmailConstants.SEND_MODE_NORMAL;

         BulkEmailServerConfig c = server.getConfigObject();

         if (crumb_url != null) {
            c.setCrumbHREF(crumb_url);
         }

         if (tracker_url != null) {
            c.setTrackerHREF(tracker_url);
         }

         // The argument says whether duplicates are allowed. A value of no or false therefore
         // turns duplicate elimination on, and any other value, such as yes, turns it off.
         if (dups != null) {
            // don't allow duplicates
            c.setDuplicateElimination((dups.equalsIgnoreCase("no") || dups.equalsIgnoreCase("false")));
         }

         if (level != null) {
            if (level.equalsIgnoreCase("none")) {
               auditlevel = BulkEmailConstants.AUDIT_NONE;
            } else if (level.equalsIgnoreCase("failures")) {
               auditlevel = BulkEmailConstants.AUDIT_FAILURES;
            }
            c.setAuditLevel(auditlevel);
         }

         if (mode != null) {
            // Only simulate, in any letter case, selects simulate mode. Every other value sets
            // normal mode.
            if (mode.equalsIgnoreCase("simulate")) {
               sendmode = BulkEmailConstants.SEND_MODE_SIMULATE;
            } else {
               sendmode = BulkEmailConstants.SEND_MODE_NORMAL;
            }
            c.setSendMode(sendmode);
         }

         if (audit_uri != null) {
            c.setAuditUri(audit_uri);
         }
         if (audit_driver != null) {
            c.setAuditDriver(audit_driver);
         }
         if (audit_user != null) {
            c.setAuditUser(audit_user);
         }
         if (audit_pass != null) {
            c.setAuditPassword(audit_pass);
         }
         if (audit_table != null) {
            c.setAuditTable(audit_table);
         }

         // The vector returned by getNotificationList is cleared and refilled in place. Items are
         // split on commas, and blank ones are skipped but the rest are not trimmed, so a, ,b
         // stores a and b. An empty notify_list empties the list.
         if (notify_list != null) {
            Vector v = c.getNotificationList();
            v.clear();
            String[] addrs = notify_list.split(",");
            if (addrs != null) {
               for (int i = 0; i < addrs.length; i++) {
                  if (addrs[i].trim().length() > 0) {
                     v.add(addrs[i]);
                  }
               }
            }
         }

         if (cmdLineArguments.containsKey("xml")) {
            ConfigImpl.writeXML(c, out);
         }

         if (!cmdLineArguments.containsKey("query")) {
            // apply the changes unless only querying
            server.setConfigObject(c);
         }
      } catch (Exception e) {
         // Here the stack trace, when debug is set, is written before the error message. The
         // exception is not rethrown.
         if (cmdLineArguments.containsKey("xml")) {
            out.println("<error>");
         }
         if (debug) {
            e.printStackTrace(out);
         }
         ebTool.postError(out, e.getMessage());
         if (cmdLineArguments.containsKey("xml")) {
            out.println("</error>");
         }
      }
   }

   /**
    * Method doCommandHelp.
    * Writes a quick blurb about the command to the output writer.
    * @param out
    */
   public static void doCommandHelp(PrintWriter out) {
      out.println();
      Properties props = ebTool.getProperties();
      out.println(props.getProperty("ConfigUsage.txt"));
   }

}
