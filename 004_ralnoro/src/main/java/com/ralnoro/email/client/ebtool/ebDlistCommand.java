/*
 * Handles the distribution-list subcommands of the command-line tool, choosing one branch by which
 * of list, addlist, modifylist, deletelist or stublist appears in the parsed arguments. Each
 * branch fetches the whole vector of lists from the server and reads or edits it. The editing
 * branches then send the full vector back with setDistributionLists, and a change is saved only by
 * that final call. The list branch writes an XML-like listing to the output writer, and the other
 * branches write a NOTE line or nothing. Any exception is reported through ebTool.postError and is
 * wrapped in error tags when xml is given.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.DistributionList;
import com.ralnoro.email.rmi.DistributionListImpl;
import com.ralnoro.email.rmi.DistributionListTableElement;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

/**
 * This command is used to list, create, modify and delete distribution lists.
 * @see ebCommandInterface
 */
public class ebDlistCommand implements ebCommandInterface {
   /**
    * Loaded once when the class is initialised. The error texts thrown below are looked up in it
    * by key, so a missing key yields an exception with a null message.
    */
   private static Properties m_props = ebTool.getProperties();

   // list/addlist/modifylist/deletelist/stublist
   public static void doCommand(BulkEmailServer server, Properties cmdLineArguments, boolean debug, PrintWriter out) throws Exception {
      try {

      if (cmdLineArguments.containsKey("list")) {
         Vector dlists = server.getDistributionLists();

         out.println("<dlists>");
         
         // The inner catch ends the loop at the first list that fails, writing a closing dlist tag
         // and a stack trace. The outer catch only logs. In both cases the closing dlists tag
         // below is still written.
         try {
         try {
            for (int i = 0; i < dlists.size(); i++) {
               out.println("<dlist>");

               DistributionList dlist = (DistributionList)dlists.get(i);

               String name = dlist.getName();
               // Double quotes become single quotes before escaping, so He said "hi" prints as He
               // said 'hi'. A null name is passed to ebTool.escape unchanged.
               if (name != null) name = name.replace('"', '\'');
               out.println("<name>" + ebTool.escape(name) + "</name>");
               out.println("<rtable>" + ebTool.escape(dlist.getResponseTable()) + "</rtable>");

               String desc = dlist.getDescription();
               if (desc != null) desc = desc.replace('"', '\'');
               out.println("<desc>" + ebTool.escape(desc) + "</desc>");
               out.println("<addrvar>" + ebTool.escape(dlist.getAddressVariable()) + "</addrvar>");

               // Joins the logical variable names, upper-cased, with commas and no spaces, so
               // [email, first] gives EMAIL,FIRST. An empty vector gives an empty element.
               String varlist = "";
               Vector v = dlist.getLogicalVariables();
               for (int j = 0; j < v.size(); j++) {
                  String var = v.get(j).toString().toUpperCase();
                  if (j != 0) {
                     varlist += ",";
                  }
                  varlist += var;
               }
               out.println("<variables>" + ebTool.escape(varlist) + "</variables>");

               varlist = "";
               // Same join for the tracked variables, reusing varlist and v.
               v = dlist.getTrackedVariables();
               for (int j = 0; j < v.size(); j++) {
                  String var = v.get(j).toString().toUpperCase();
                  if (j != 0) {
                     varlist += ",";
                  }
                  varlist += var;
               }
               out.println("<tracked_variables>" + ebTool.escape(varlist) + "</tracked_variables>");

               // add read access and deny list
               String value = dlist.getProperty("ReadAccessList", "");
               out.println("<!-- Security Settings -->");
               out.println("<racl>" + ebTool.escape(value) + "</racl>");
               value = dlist.getProperty("ReadDenyList", "");
               out.println("<rdl>" + ebTool.escape(value) + "</rdl>");

               value = dlist.getProperty("GroupReadAccessList", "");
               out.println("<gracl>" + ebTool.escape(value) + "</gracl>");
               value = dlist.getProperty("GroupReadDenyList", "");
               out.println("<grdl>" + ebTool.escape(value) + "</grdl>");

               // DefaultReadAccess falls back to the text true when the list lacks the property,
               // while the four access and deny lists fall back to empty text.
               value = dlist.getProperty("DefaultReadAccess", "true");
               out.println("<dra>" + ebTool.escape(value) + "</dra>");
               out.println("<!-- End Security Settings -->");

               // Bit 2 of the broadcast types means mobile and bit 1 means email, listed in that
               // order. A value of 3 prints mobile,email, and a value with neither bit prints an
               // empty element. These words are fixed, so they are not escaped.
               String types = "";
               if ((dlist.getBroadcastTypes() & 2L) > 0) {
                  types += "mobile";
               }
               if ((dlist.getBroadcastTypes() & 1L) > 0) {
                  if (types.trim().length() > 0) {
                     types += ",";
                  }
                  types += "email";
               }
               out.println("<types>" + types + "</types>");

               // Only the first table element is listed. It supplies the table name and the data
               // provider's JDBC settings.
               DistributionListTableElement t = (DistributionListTableElement)dlist.getElements().get(0);
               out.println("<table>" + ebTool.escape(t.getTable()) + "</table>");
               out.println("<jdbc_uri>" + ebTool.escape(t.getDataProvider().getURI()) + "</jdbc_uri>");
               out.println("<jdbc_driver>" + ebTool.escape(t.getDataProvider().getDriver()) + "</jdbc_driver>");
               out.println("<jdbc_userid>" + ebTool.escape(t.getDataProvider().getUserID()) + "</jdbc_userid>");
               // The password goes through SecurityUtils.encodePassword instead of ebTool.escape.
               out.println("<jdbc_password>" + SecurityUtils.encodePassword(t.getDataProvider().getPassword()) + "</jdbc_password>");

               out.println("</dlist>");
            }
         } catch (Exception iie) {
            out.println("</dlist>");
            iie.printStackTrace();
         }
         } catch (Exception ie) {
            ie.printStackTrace();
         }
         out.println("</dlists>");
      }	else if ( cmdLineArguments.containsKey ("addlist") ) {
         // Required values are checked one at a time in this order, so the first missing one
         // decides which message is thrown. desc, jdbc_userid and jdbc_password default to empty
         // text.
         String name = cmdLineArguments.getProperty("addlist", null);
         if (name == null) {
            throw new Exception(m_props.getProperty("NewNameSpecify.txt"));
         }

         String desc = cmdLineArguments.getProperty("desc", "");

         String jdbc_driver = cmdLineArguments.getProperty ("jdbc_driver", null);
         if (jdbc_driver == null) {
            throw new Exception(m_props.getProperty("JDBCDriverSpecify.txt"));
         }

         String jdbc_uri = cmdLineArguments.getProperty ("jdbc_uri", null);
         if (jdbc_uri == null) {
            throw new Exception(m_props.getProperty("JDBCURISpecify.txt"));
         }

         String jdbc_userid = cmdLineArguments.getProperty ("jdbc_userid", "");

         String jdbc_password = cmdLineArguments.getProperty ("jdbc_password", "");

         String table = cmdLineArguments.getProperty ("table", null);
         if (table == null) {
            throw new Exception(m_props.getProperty("JDBCTableSpecify.txt"));
         }
         BulkEmailDataProviderImpl p = new BulkEmailDataProviderImpl(jdbc_driver, jdbc_uri, jdbc_userid, jdbc_password);

         // The logical variables default to the columns that BulkEmailUtils.getTableColumns
         // reports for the table through the new provider. A non-blank vars argument replaces them
         // with its comma-separated items upper-cased, so name,zip gives NAME and ZIP. Items are
         // not trimmed.
         Vector vars = BulkEmailUtils.getTableColumns(p, table);

         String varlist = cmdLineArguments.getProperty("vars", "");
         if (varlist.trim().length() > 0) {
            vars = new Vector();
            String[] varray = varlist.split(",");
            for (int i = 0; i < varray.length; i++) {
               vars.add(varray[i].toUpperCase());
            }
         }

         // tracked_vars must be present but may be empty, which gives an empty vector. Blank items
         // are not filtered, so a,,b yields A, an empty entry and B.
         String tracked_vars = cmdLineArguments.getProperty ("tracked_vars", null);
         if (tracked_vars == null) {
            throw new Exception(m_props.getProperty("VariableSpecify.txt"));
         }
         Vector tvars = new Vector();
         if (tracked_vars.length() > 0) {
            String[] varray = tracked_vars.split(",");
            for (int i = 0; i < varray.length; i++) {
               tvars.add(varray[i].toUpperCase());
            }
         }

         String addr_var = cmdLineArguments.getProperty ("addr_var", null);
         if (addr_var == null) {
            throw new Exception(m_props.getProperty("AddressSpecify.txt"));
         }

         String rtable = cmdLineArguments.getProperty ("rtable", null);
         if (rtable == null) {
            throw new Exception(m_props.getProperty("RTableSpecify.txt"));
         }

         // The type words are matched as substrings, so email,mobile gives 3 and mobile gives 2. A
         // value with neither word, or no types argument at all, falls back to 1 (email).
         long types_flag = 0;
         String types = cmdLineArguments.getProperty("types", null);
         if (types != null && types.trim().length() > 0) {
            types_flag = 0;
            if (types.indexOf("email") != -1) {
               types_flag |= 1L;
            }
            if (types.indexOf("mobile") != -1) {
               types_flag |= 2L;
            }
         }
         if (types_flag == 0) {
            types_flag = 1L;
         }

         DistributionList dlist = null;
         // Search to see if the list exists
         Vector dlists = server.getDistributionLists();
         // Names are compared ignoring case. Without replace, any match is an error. With replace,
         // the existing object is reused, so properties not set below, such as the security
         // settings, are kept.
         for (int i = 0; i < dlists.size(); i++) {
            DistributionList d = (DistributionList)dlists.get(i);
            if (d.getName().equalsIgnoreCase(name)) {
               if (!cmdLineArguments.containsKey("replace")) {
                  throw new Exception(m_props.getProperty("DistributionListExist.txt"));
               } else {
                  dlist = d;
               }
            }
         } // for

         // A new list is appended to the fetched vector. Nothing reaches the server until
         // setDistributionLists sends the whole vector back.
         if (dlist == null) {
            dlist = new DistributionListImpl();
            dlists.add(dlist);
         } else {
            dlist.getElements().clear();
         }

         dlist.setName(name);
         dlist.setDescription(desc);
         dlist.setAddressVariable(addr_var);
         dlist.setLogicalVariables(vars);
         dlist.setTrackedVariables(tvars);
         dlist.setBroadcastTypes(types_flag);
         dlist.setResponseTable(rtable);
         // The list's only table element holds the provider built above and the table name.
         DistributionListTableElement te = new DistributionListTableElement(p, table);
         dlist.getElements().clear();
         dlist.getElements().add(te);
         server.setDistributionLists(dlists);
         out.println("NOTE: Distribution list \"" + name + "\" created.");
      } else if ( cmdLineArguments.containsKey ("modifylist") ) {
         String name = cmdLineArguments.getProperty("modifylist", null);
         if (name == null) {
            throw new Exception(m_props.getProperty("ListNameSpecify.txt"));
         }

         DistributionList dlist = null;
         // Search to see if the list exists
         Vector dlists = server.getDistributionLists();
         // Every argument after the name is optional, and only those present change the list. The
         // name matches ignoring case, and the loop does not stop, so the last match wins.
         for (int i = 0; i < dlists.size(); i++) {
            DistributionList d = (DistributionList)dlists.get(i);
            if (d.getName().equalsIgnoreCase(name)) {
               dlist = d;
            }
         } // for

         if (dlist == null) {
            throw new Exception("Unable to find distribition list - \"" + name + "\"");
         }

         // Change the name of the list
         String newname = cmdLineArguments.getProperty("newname", null);
         // The duplicate check also covers the list being renamed, so a newname equal to its
         // current name in any letter case is rejected.
         if (newname != null) {
            for (int i = 0; i < dlists.size(); i++) {
               DistributionList d = (DistributionList)dlists.get(i);
               if (d.getName().equalsIgnoreCase(newname)) {
                  throw new Exception("List '" + newname + "' already exists.");
               }
            } // for
            dlist.setName(newname);
         }

         // update description
         String desc = cmdLineArguments.getProperty("desc", null);
         if (desc != null) {
            dlist.setDescription(desc);
         }

         String jdbc_driver = cmdLineArguments.getProperty ("jdbc_driver", null);
         String jdbc_uri = cmdLineArguments.getProperty ("jdbc_uri", null);
         String jdbc_userid = cmdLineArguments.getProperty ("jdbc_userid", "");
         String jdbc_password = cmdLineArguments.getProperty ("jdbc_password", "");
         String table = cmdLineArguments.getProperty ("table", null);
         // The data source is replaced only when both table and jdbc_driver are given. The logical
         // variables are then reset to the new table's columns. A vars argument applied after this
         // block overrides them, so the order of these two blocks matters.
         if (table != null && jdbc_driver != null) {
            BulkEmailDataProviderImpl p = new BulkEmailDataProviderImpl(jdbc_driver, jdbc_uri, jdbc_userid, jdbc_password);
            Vector vars = BulkEmailUtils.getTableColumns(p, table);
            dlist.setLogicalVariables(vars);
            DistributionListTableElement te = new DistributionListTableElement(p, table);
            dlist.getElements().clear();
            dlist.getElements().add(te);
         }

         String varlist = cmdLineArguments.getProperty("vars", "");
         if (varlist.trim().length() > 0) {
            Vector vars = new Vector();
            String[] varray = varlist.split(",");
            for (int i = 0; i < varray.length; i++) {
               vars.add(varray[i].toUpperCase());
            }
            dlist.setLogicalVariables(vars);
         }

         String tracked_vars = cmdLineArguments.getProperty ("tracked_vars", null);
         // A present but empty tracked_vars clears the tracked variables, while an absent one
         // leaves them as they are.
         if (tracked_vars != null) {
            Vector tvars = new Vector();
            if (tracked_vars.length() > 0) {
               String[] varray = tracked_vars.split(",");
               for (int i = 0; i < varray.length; i++) {
                  tvars.add(varray[i].toUpperCase());
               }
            }
            dlist.setTrackedVariables(tvars);
         }
   
         String addr_var = cmdLineArguments.getProperty ("addr_var", null);
         if (addr_var != null) {
            // The address variable is upper-cased here before it is stored.
            addr_var = addr_var.toUpperCase();
            dlist.setAddressVariable(addr_var);
         }

         String rtable = cmdLineArguments.getProperty ("rtable", null);
         if (rtable != null) {
            dlist.setResponseTable(rtable);
         }

         long types_flag = 0;
         String types = cmdLineArguments.getProperty("types", null);
         if (types != null && types.trim().length() > 0) {
            types_flag = 0;
            if (types.indexOf("email") != -1) {
               types_flag |= 1L;
            }
            if (types.indexOf("mobile") != -1) {
               types_flag |= 2L;
            }
         }
         // Unlike addlist, no default applies here. If types is absent or names neither channel,
         // the stored broadcast types stay as they were.
         if (types_flag != 0) {
            dlist.setBroadcastTypes(types_flag);
         }

         // Each security argument overwrites its property when present, even with an empty value.
         // Absent ones leave the property untouched.
         String  racl = cmdLineArguments.getProperty("racl", null);
         if (racl != null) {
            dlist.setProperty("ReadAccessList", racl);
         }
         String  rdl = cmdLineArguments.getProperty("rdl", null);
         if (rdl != null) {
            dlist.setProperty("ReadDenyList", rdl);
         }

         String gracl = cmdLineArguments.getProperty("gracl", null);
         if (gracl != null) {
            dlist.setProperty("GroupReadAccessList", gracl);
         }
         String grdl = cmdLineArguments.getProperty("grdl", null);
         if (grdl != null) {
            dlist.setProperty("GroupReadDenyList", grdl);
         }

         String dra = cmdLineArguments.getProperty("dra", null);
         if (dra != null) {
            dlist.setProperty("DefaultReadAccess", dra);
         }
      
         server.setDistributionLists(dlists);
         // The note shows the name used to find the list, even after a rename.
         out.println("NOTE: Distribution list \"" + name + "\" updated.");
      } else if (cmdLineArguments.containsKey("deletelist")) {
         String name = cmdLineArguments.getProperty("deletelist", null);
         if (name == null) {
            throw new Exception(m_props.getProperty("ListNameSpecify1.txt"));
         }

         DistributionList dlist = null;
         Vector dlists = server.getDistributionLists();
         // Walking backward keeps the indices valid during removal, so every list whose name
         // matches ignoring case is removed. No line is printed on success.
         for (int i = dlists.size() - 1; i >= 0; i--) {
            DistributionList d = (DistributionList)dlists.get(i);
            if (d.getName().equalsIgnoreCase(name)) {
               dlist = d;
               dlists.remove(i);
            }
         }
         if (dlist == null) {
            throw new Exception("List '" + name + "' not found.");
         }

         server.setDistributionLists(dlists);
      } else if (cmdLineArguments.containsKey("stublist")) {
         String name = cmdLineArguments.getProperty("stublist", null);
         if (name == null) {
            throw new Exception(m_props.getProperty("NewNameSpecify.txt"));
         }

         String desc = cmdLineArguments.getProperty("desc", "");

         DistributionList dlist = null;
         Vector dlists = server.getDistributionLists();
         // Matches are removed backward as in deletelist, but only when replace is given. Unlike
         // addlist, the old object is discarded, so none of its properties carry over.
         for (int i = dlists.size() - 1; i >= 0; i--) {
            DistributionList d = (DistributionList)dlists.get(i);
            if (d.getName().equalsIgnoreCase(name)) {
               if (!cmdLineArguments.containsKey("replace")) {
                  throw new Exception(m_props.getProperty("DistributionListExist.txt"));
               } else {
                  dlists.remove(i);
               }
            }
         }

         dlist = new DistributionListImpl();
         dlists.add(dlist);

         dlist.setName(name);
         dlist.setDescription(desc);

         // One vector holding only EMAIL serves as both the tracked and the logical variables, and
         // EMAIL is also the address variable. The broadcast type is email only.
         Vector vars = new Vector();
         vars.add("EMAIL");
         dlist.setTrackedVariables(vars);
         dlist.setLogicalVariables(vars);
         dlist.setAddressVariable("EMAIL");
         dlist.setBroadcastTypes(1L);

         // The stub's data provider has an empty driver, URI, user and password. Its table is the
         // literal text null, not a null reference.
         BulkEmailDataProviderImpl p = new BulkEmailDataProviderImpl("", "", "", "");
         DistributionListTableElement te = new DistributionListTableElement(p, "null");
         dlist.setResponseTable("response");
         dlist.getElements().clear();
         dlist.getElements().add(te);

         server.setDistributionLists(dlists);
         out.println("NOTE: Distribution list \"" + name + "\" created as a stub.");
      }
      } catch (Exception e) {
         // Errors from every branch end up here, so they are written out and not thrown to the
         // caller. The xml key adds error tags, and debug adds the stack trace.
         if (cmdLineArguments.containsKey("xml")) out.println("<error>");
         ebTool.postError(out, e.getMessage()); 
         if (debug) e.printStackTrace(out);
         out.println();
         if (cmdLineArguments.containsKey("xml")) out.println("</error>");
      }
   }

   /**
    * Prints only an empty line.
    */
   public static void doCommandHelp(PrintWriter out) {
      out.println();
   }

}
