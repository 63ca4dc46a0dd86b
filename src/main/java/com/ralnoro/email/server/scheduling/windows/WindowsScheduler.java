/*
 * Manages broadcasts as Windows scheduled tasks by running bs.exe from the application home
 * directory and blocking until it exits, treating any nonzero exit code as failure. Adding builds
 * one command line from a broadcast's program, parameters, name, description, start date and time,
 * repeat type and the configured account. Removing deletes a task by name. Listing has bs.exe
 * write an XML file, which parseBSXML and parseTask turn back into ScheduledWinBroadcast objects,
 * keeping only ebtool.cmd tasks for this server. The account settings live in m_props, loaded from
 * winscheduling.properties, and a nonzero ScheduledKeepPeriod both prunes old one-time tasks on
 * listing and adds -no_auto_delete on adding.
 */
package com.ralnoro.email.server.scheduling.windows;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.ScheduleManager;
import com.ralnoro.email.rmi.ScheduledBroadcast;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.ServerCore;
import com.ralnoro.email.server.SupervisorThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** MS Windows implementation of the ScheduleManager interface.
 *  <p>
 *  Lists, adds and removes scheduled broadcasts as Windows scheduled tasks
 *  through the bs.exe tool.
 */
public class WindowsScheduler implements ScheduleManager
{

    /**
     * Full path of bs.exe, set once in the constructor; every command built below starts with it.
     */
    String m_bs_cmd = null;
    /**
     * Supplies SystemAccount and SystemPassword to addScheduledBroadcast; setProperties replaces
     * the whole object, while getProperties reloads into it.
     */
    Properties m_props = new Properties();
    /**
     * Properties file in the config directory; read by the constructor and getProperties,
     * overwritten by setProperties.
     */
    File m_cfg_file = null;
    /**
     * Keep period in days from the ScheduledKeepPeriod system property; the default 0 turns off
     * both pruning and -no_auto_delete, and a non-numeric value makes construction throw
     * NumberFormatException.
     */
    int m_keep_days = Integer.parseInt(System.getProperty("ScheduledKeepPeriod","0"));
    /**
     * Keep period in milliseconds; every factor is cast to long before multiplying, so 30 days
     * gives 2,592,000,000, which would overflow an int. Field initializers run in order, so
     * m_keep_days is already set here.
     */
    long m_key_value = (long) m_keep_days * (long)1000 * (long)60 * (long)60 * (long)24;

    public WindowsScheduler()
    {
        // tell os how to exec our command
        File app_home = BulkEmailUtils.getAppHome();
        m_bs_cmd = BulkEmailUtils.joinPath(app_home.getAbsolutePath(), "bs.exe");

        m_cfg_file = new File(BulkEmailUtils.joinPath(BulkEmailUtils.getConfigDir().getAbsolutePath(),
                                         "winscheduling.properties"));

        // If the file is missing or unreadable the properties stay empty, and added tasks then
        // carry no -user or -pass flags.
        try
        {
            FileInputStream s = new FileInputStream(m_cfg_file);
            // The finally closes the stream even when load throws.
            try { m_props.load(s); } finally { s.close(); }
        }
        catch (Exception e)
        {
            // a missing or unreadable configuration file is ignored
        }
    }

    /** @return a Vector of ScheduledBroadcast objects.
     *  @throws RemoteException if something goes wrong.
     */
    public Vector getScheduledBroadcasts()
        throws RemoteException
    {
        // Every failure below, including the plain Exceptions carrying localized text, reaches the
        // outer catch and is rethrown as a RemoteException holding only the message.
        try
        {
            // The base-36 current time is only a name prefix; createTempFile adds its own unique
            // part, and bs.exe writes the task list into this file.
            File f = File.createTempFile("bes_scheduler_"+Long.toString(System.currentTimeMillis(),36), ".xml");

            // get the xml
            String command = m_bs_cmd + " -file " + quoteArg(f.getAbsolutePath());
            Process p = Runtime.getRuntime().exec(command);
            // waitFor blocks the calling thread until bs.exe exits.
            int rc = p.waitFor();
            if (rc != 0)
            {
                // The temp file is deleted before any error is thrown, so a failed listing leaves
                // no file behind.
                f.delete();
                // Two specific exit codes map to localized messages looked up by key, with an
                // empty message if the key is missing; any other code falls through to the generic
                // message.
                if (rc == -2147024891)
                {
                    throw new Exception(
                        BulkEmailUtils.getProperties().getProperty("WinTaskMgrViewDenied.txt",""));
                }
                if (rc == -2147216624)
                {
                    throw new Exception(
                        BulkEmailUtils.getProperties().getProperty("WinTaskNoAccount.txt",""));
                }
                // The code is shown in hex as a 32-bit two's complement value, so an exit code of
                // -1 is reported as ffffffff.
                throw new RemoteException(
                    BulkEmailUtils.formatMessage("WindowsSchedulerError.txt", Integer.toHexString(rc)));
            }

            // parse it
            DocumentBuilder docBuilder =null;
            Document doc=null;

            // The features stop the parser from loading external entities or a DTD named in the
            // file; setFeature throws on the first unsupported feature, and any features after it
            // are then not set.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try
            {
                // do not resolve external entities or DTDs
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (Exception unsupported)
            {
                // parser does not support these features
            }
            docBuilder = dbf.newDocumentBuilder();
            InputStream s = new FileInputStream(f);
            // The stream is closed and the temp file deleted whether or not parsing succeeds.
            try { doc = docBuilder.parse(s); } finally { s.close(); f.delete(); }

            // parseBSXML returns an empty or partial vector instead of throwing when the XML is
            // incomplete.
            Vector v = parseBSXML(doc);
            // Sorting uses ScheduledWinBroadcast.compareTo, which orders by start time; reversing
            // puts the latest start first, so starts 100, 300, 200 end up as 300, 200, 100.
            Collections.sort(v);
            Collections.reverse(v);

            // removes entries that are too old by removing those entries from the schedule service
            try
            {
                // Pruning only happens when a keep period is configured; with 7 days, the cutoff
                // is now minus 604,800,000 ms and only SCHEDULE_ONCE tasks starting before it are
                // removed.
                if (m_keep_days != 0)
                {
                    // remove any one-time broadcasts started before the keep period
                    long cutoff = System.currentTimeMillis() - m_key_value;

                    // walk the vector backwards
                    for (int i = v.size() - 1; i >= 0; i--)
                    {
                        // The cast holds because parseTask only adds ScheduledWinBroadcast
                        // objects.
                        ScheduledWinBroadcast sb = (ScheduledWinBroadcast) v.get(i);
                        // if need too, delete them
                        if ((cutoff > sb.getStartTime()) && sb.getType()==BulkEmailConstants.SCHEDULE_ONCE)
                        {
                            // removes the entry from the vector and the schedule service
                            if (ServerCore.m_debug)
                                System.out.println("NOTE: Removing broadcast executed more than " + m_keep_days + " days ago.");

                            // Walking backwards keeps the indexes of the entries not yet visited
                            // valid after a removal; remove(Object) drops this same object because
                            // the class does not override equals.
                            v.remove(sb);
                            // The entry is dropped from v before the task is deleted, so a failed
                            // delete still leaves it out of the result but ends pruning of the
                            // rest through the catch below.
                            removeScheduledBroadcast(sb);
                        }
                    }
                }
            }
            catch (Exception ignore)
            {
               // Pruning errors are printed and do not fail the listing.
               ignore.printStackTrace();
            }
            return v;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RemoteException(e.getMessage());
        }
    }

    /** Adds a scheduled broadcast to the system. */
    public void addScheduledBroadcast(ScheduledBroadcast sb)
        throws RemoteException
    {
        // Boolean.getBoolean is true only when the PreventScheduleConflicts system property equals
        // "true", ignoring case.
        try
        {
            // optionally reject broadcasts scheduled too close to an existing one
            if (Boolean.getBoolean("PreventScheduleConflicts"))
            {
                // threshold in minutes that will prevent a scheduling conflict
                long threshold = Long.parseLong(System.getProperty("SchedulingConflictThreshold", "5"));
                // threshold in milliseconds.
                threshold =  threshold * 60 * 1000;
                // get the list of existing scheduled messages
                Vector sbList = getScheduledBroadcasts();
                // loop through the list and compare the threshold.
                for(int i=0; i<sbList.size();i++)
                {
                    // The list holds only this server's ebtool.cmd tasks, possibly pruned, so
                    // conflicts with other tasks are not checked.
                    ScheduledBroadcast esb = (ScheduledBroadcast)sbList.get(i);
                    long s1 = esb.getStartTime();
                    long s2 = sb.getStartTime();

                    // The comparison is inclusive: with the default 5 minutes, the threshold is
                    // 300,000 ms, and a start exactly 5 minutes from an existing one is rejected.
                    if (Math.abs(s1 - s2) <= threshold )
                    {
                        // the startTimes are too close.
                        String re = BulkEmailUtils.formatMessage(
                            "SchedulingConflict.txt", esb.getDescription(),
                            System.getProperty("SchedulingConflictThreshold","5"));
                        // The outer catch rewraps this as a new RemoteException with the same
                        // message.
                        throw new RemoteException(re);
                    }
                }
            }

            // Each value goes through quoteArg so spaces stay inside one argument; the parameter
            // string, which already holds quoted values, is quoted again as a whole.
            String command = m_bs_cmd + " -app " + quoteArg(sb.getCommandLine());
            command += " -parms " + quoteArg(sb.getParameters());
            command += " -name  " + quoteArg(sb.getName());
            command += " -comment " + quoteArg(sb.getDescription());
            // The appid flag is passed only when the broadcast has one.
            if (sb.getAppId() != null) 
                command += " -appid " + quoteArg(sb.getAppId());

            // set the start time for the task
            Timestamp ts = new Timestamp(sb.getStartTime());
            // Calendar uses the JVM's default time zone, and seconds and milliseconds of the start
            // time are dropped because only the day, month, year, hour and minute are passed.
            Calendar c = Calendar.getInstance();
            c.setTime( ts );
            command += " -beginday " + c.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH counts from zero, so January's 0 is sent as 1; parseTask subtracts it
            // back.
            command += " -beginmonth " + (c.get(Calendar.MONTH)+1);
            command += " -beginyear " + c.get(Calendar.YEAR);

            command += " -starthour " + c.get(Calendar.HOUR_OF_DAY);
            command += " -startminute " + c.get(Calendar.MINUTE);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
            command += " -weekday " + c.get(Calendar.DAY_OF_WEEK);

            command += " -dir " + quoteArg(BulkEmailUtils.getAppHome().getAbsolutePath());

            // get system user and password.
            String user = m_props.getProperty("SystemAccount", null);
            // A key missing from the properties leaves its value null, and the matching flag is
            // then left off the command.
            String pass = m_props.getProperty("SystemPassword", null);

            if (user != null)
            {
                command += " -user " + quoteArg(user);
            }

            if (pass != null)
            {
                // run the pass through a decode routine to get the real password
                pass = SecurityUtils.decodePassword(pass);
                // The stored password is encoded; decodePassword turns it back into the plain
                // value before it is passed.
                command += " -pass " + quoteArg(pass);
            }

            // Daily, weekly and monthly map to their task types; any other value, including
            // SCHEDULE_ONCE, schedules a single run.
            switch (sb.getType())
            {
                case BulkEmailConstants.SCHEDULE_DAILY:
                    command += " -tasktype daily";
                    break;
                case BulkEmailConstants.SCHEDULE_WEEKLY:
                    command += " -tasktype weekly";
                    break;
                case BulkEmailConstants.SCHEDULE_MONTHLY:
                    command += " -tasktype monthly_date";
                    break;
                default:
                    command += " -tasktype once";
                    break;
            }

            if (m_keep_days != 0)
            {
                // With a keep period set, tasks are kept after they run so that
                // getScheduledBroadcasts can prune them once they pass the cutoff.
                command += " -no_auto_delete";
            }

            // The debug print masks the value after -pass, -password or -jdbc_password, skipping
            // an optional backslash and quote first, so -pass "pw" prints as -pass "****".
            if (ServerCore.m_debug)
            {
                // mask password values before printing
                System.out.println("NOTE: Windows schedule command - "
                    + command.replaceAll("(-(?:jdbc_)?pass(?:word)? \\\\?\"?)[^\"\\\\ ]*", "$1****"));
            }

            // just add an entry to the scheduled task with name, type, and parms as specified
            Process p = Runtime.getRuntime().exec(command);
            int rc = p.waitFor();
            if (rc != 0)
            {
                // something bad happened, first try to remove this entry.
                try { removeScheduledBroadcast(sb); } catch (Exception ig) { };
                // Same exit codes as in listing, but with the add-denied message.
                if (rc == -2147024891)
                {
                    throw new Exception(
                        BulkEmailUtils.getProperties().getProperty("WinTaskMgrAddDenied.txt",""));
                }
                if (rc == -2147216624)
                {
                    throw new Exception(
                        BulkEmailUtils.getProperties().getProperty("WinTaskNoAccount.txt",""));
                }
                throw new RemoteException(
                    BulkEmailUtils.formatMessage("WindowsSchedulerError.txt", Integer.toHexString(rc)));
            }
        }
        catch (Exception e)
        {
            // Any failure, including conflict and exit-code errors, leaves as a RemoteException
            // with only the original message.
            throw new RemoteException(e.getMessage());
        }
    }

    /** Factory constructor which creates and returns a new ScheduledBroadcast object. */
    public ScheduledBroadcast newScheduledBroadcast()
        throws RemoteException
    {
        // The new object's id is its creation time in milliseconds, and getParameters later passes
        // it on as -schedule_id.
        return new ScheduledWinBroadcast();
    }

    /** Remove a scheduled broadcast from the system. */
    public void removeScheduledBroadcast(ScheduledBroadcast sb)
        throws RemoteException
    {
        try
        {
            String command = m_bs_cmd;
            // Tasks are identified only by name, so the name given when adding is what deletes the
            // task.
            command += " -name "+ quoteArg(sb.getName());
            command += " -delete";
            if (ServerCore.m_debug)
            {
                System.out.println("NOTE: Windows schedule command - " + command);
            }
            Process p = Runtime.getRuntime().exec(command);
            int rc = p.waitFor();
            if (rc != 0)
            {
                // Same exit codes as in listing, but with the remove-denied message.
                if (rc == -2147024891)
                {
                    throw new Exception(
                        BulkEmailUtils.getProperties().getProperty("WinTaskMgrRemoveDenied.txt",""));
                }
                if (rc == -2147216624)
                {
                    throw new Exception(
                        BulkEmailUtils.getProperties().getProperty("WinTaskNoAccount.txt",""));
                }
                throw new RemoteException(
                    BulkEmailUtils.formatMessage("WindowsSchedulerError.txt", Integer.toHexString(rc)));
            }
        }
        catch (Exception e)
        {
            throw new RemoteException(e.getMessage());
        }
    }

    /** Sets the properties that are stored as part of the scheduling service. */
    public void setProperties(Properties plist)
        throws RemoteException
    {
        // m_props is replaced before the write, so if the write fails the new values still stay in
        // memory.
        m_props = plist;
        try
        {
            FileOutputStream s = new FileOutputStream(m_cfg_file);
            try { m_props.store(s, ""); } finally { s.close(); }
        }
        catch (Exception e)
        {
            throw new RemoteException(e.getMessage());
        }
    }

    /** Gets the properties that are stored as part of the scheduling service. */
    public Properties getProperties()
        throws RemoteException
    {
       try
       {
           // load merges into the existing m_props: keys in the file overwrite, and keys absent
           // from the file remain. Unlike in the constructor, a missing file throws here.
           FileInputStream s = new FileInputStream(m_cfg_file);
           try { m_props.load(s); } finally { s.close(); }
       }
       catch (Exception e)
       {
           throw new RemoteException(e.getMessage());
       }
       return m_props;
    }

    /**
     * Wraps a value as one quoted argument: a run of backslashes before a quote is doubled and the
     * quote escaped, and trailing backslashes are doubled so the closing quote stays a quote. a"b
     * becomes "a\"b", C:\dir\ becomes "C:\dir\\", and null becomes "null".
     */
    private static String quoteArg(String value)
    {
        String text = String.valueOf(value);
        StringBuffer buf = new StringBuffer("\"");
        // Counts the backslashes just appended in an unbroken run; any other character resets it.
        int backslashes = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            if (ch == '\\')
            {
                backslashes++;
            }
            else
            {
                if (ch == '"')
                {
                    // Those backslashes were already appended once, so adding backslashes+1 more
                    // doubles them and adds one to escape the quote: x\" becomes x\\\".
                    for (int j = 0; j <= backslashes; j++)
                        buf.append('\\');
                }
                backslashes = 0;
            }
            buf.append(ch);
        }
        // Doubles a trailing run so it cannot escape the closing quote appended next.
        for (int j = 0; j < backslashes; j++)
            buf.append('\\');
        buf.append('"');
        return buf.toString();
    }

    /**
     * Undoes ScheduledWinBroadcast.quote's doubled-quote form: the outer quotes are stripped, 2n
     * backslashes followed by two quotes become n backslashes and one quote, and a doubled
     * trailing run is halved. "a""b" gives a"b, and a value without both outer quotes comes back
     * unchanged.
     */
    private static String unquote(String v)
    {
        if (v.length() < 2 || !v.startsWith("\"") || !v.endsWith("\""))
            return v;
        return v.substring(1, v.length() - 1).replaceAll("(\\\\*)\\1\"\"", "$1\"").replaceAll("(\\\\+)\\1$", "$1");
    }

    private Vector parseBSXML(Document doc)
        throws Exception
    {
        NodeList myNodeList = null;
        // Only the document's direct children are searched for the Tasks element, ignoring case;
        // if several match, the last one wins.
        NodeList pNodeList = doc.getChildNodes();
        Vector taskList = new Vector();
        Node n;

        // Any exception here, including one from parseTask, ends parsing and keeps the tasks added
        // so far; "No Tasks found" therefore yields an empty vector.
        try
        {
            for(int i=0;i<pNodeList.getLength();++i)
            {
                n = pNodeList.item(i);
                switch(n.getNodeType())
                {
                    case org.w3c.dom.Node.ELEMENT_NODE:
                        if(n.getNodeName().equalsIgnoreCase("Tasks"))
                        {
                            myNodeList = n.getChildNodes();
                        }
                        break;
                }
            }

            if (myNodeList == null)
            {
                throw new Exception("No Tasks found.");
            }

            // parse the tasks
            for(int i=0;i<myNodeList.getLength();++i)
            {
                n = myNodeList.item(i);
                switch(n.getNodeType())
                {
                    case org.w3c.dom.Node.ELEMENT_NODE:
                        if(n.getNodeName().equalsIgnoreCase("Task"))
                        {
                            // Only Task child elements are parsed; text and other nodes between
                            // them are skipped.
                            parseTask(taskList, n);
                        }
                        break;
                }
            }
        }
        catch (Exception e)
        {
            // return whatever tasks were parsed so far
        }

        return taskList;
    }

    private void parseTask(Vector list, Node n)
    {
        // Fields whose elements are absent keep these defaults, so a task with no Begin elements
        // is built from day, month and year 0.
        String name = "";
        String comment = "";
        String app = "";
        int type = 0;

        String parms = "";

        int begin_day = 0;
        int begin_month = 0;
        int begin_year = 0;
        int start_hour = 0;
        int start_minute = 0;

        NodeList myNodeList = n.getChildNodes();
        Node cn;

        // parse an individual task
        for(int i=0;i<myNodeList.getLength();++i)
        {
            cn = myNodeList.item(i);
            switch(cn.getNodeType())
            {
                case org.w3c.dom.Node.ELEMENT_NODE:

                    // An empty element has no child text node and is skipped, keeping its default.
                    if (cn.getChildNodes().item(0) == null)
                    {
                        continue;
                    }

                    if (cn.getNodeName().equalsIgnoreCase("Name"))
                    {
                        name = cn.getChildNodes().item(0).getNodeValue();
                        // The last four characters of the name text are dropped before trimming.
                        name = name.substring(0,name.length() - 4);
                        name = name.trim();
                        continue;
                    }

                    if (cn.getNodeName().equalsIgnoreCase("Comment"))
                    {
                        comment = cn.getChildNodes().item(0).getNodeValue();
                        comment = comment.trim();
                        continue;
                    }

                    if (cn.getNodeName().equalsIgnoreCase("App"))
                    {
                        app = cn.getChildNodes().item(0).getNodeValue();
                        app = app.trim();
                        continue;
                    }

                    if (cn.getNodeName().equalsIgnoreCase("Parms"))
                    {
                        parms = cn.getChildNodes().item(0).getNodeValue();
                        parms = parms.trim();
                        continue;
                    }

                    if (cn.getNodeName().equalsIgnoreCase("Type"))
                    {
                        // A non-numeric value throws NumberFormatException, which ends the whole
                        // parse in parseBSXML.
                        type = Integer.parseInt(cn.getChildNodes().item(0).getNodeValue());
                        continue;
                    }

                    if (cn.getNodeName().equalsIgnoreCase("BeginDay"))
                    {
                        begin_day = Integer.parseInt(cn.getChildNodes().item(0).getNodeValue());
                        continue;
                    }

                    if (cn.getNodeName().equalsIgnoreCase("BeginMonth"))
                    {
                        begin_month = Integer.parseInt(cn.getChildNodes().item(0).getNodeValue());
                        continue;
                    }

                    if (cn.getNodeName().equalsIgnoreCase("BeginYear"))
                    {
                        begin_year = Integer.parseInt(cn.getChildNodes().item(0).getNodeValue());
                        continue;
                    }

                    if (cn.getNodeName().equalsIgnoreCase("StartHour"))
                    {
                        start_hour = Integer.parseInt(cn.getChildNodes().item(0).getNodeValue());
                        continue;
                    }

                    if (cn.getNodeName().equalsIgnoreCase("StartMinute"))
                    {
                        start_minute = Integer.parseInt(cn.getChildNodes().item(0).getNodeValue());
                        continue;
                    }
                    break;
            }
        }

        // Only tasks whose program path contains ebtool.cmd, the script named by
        // ScheduledWinBroadcast.getCommandLine, become broadcasts.
        if (app.indexOf("ebtool.cmd") !=-1)
        {
            ScheduledWinBroadcast sb = new ScheduledWinBroadcast();

            sb.setName(name);
            sb.setDescription(comment);
            // Types 0 to 3 are copied; any other value leaves the broadcast's default type of 0.
            switch(type)
            {
                case 0:
                    sb.setType(0);
                    break;

                case 1:
                    sb.setType(1);
                    break;

                case 2:
                    sb.setType(2);
                    break;

                case 3:
                    sb.setType(3);
                    break;
            }

            // The Calendar starts at the current time, so its current seconds and milliseconds
            // stay in the start time; the other fields are set in the default time zone.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH, begin_day);
            c.set(Calendar.MONTH, begin_month - 1);
            c.set(Calendar.YEAR, begin_year);
            c.set(Calendar.HOUR_OF_DAY, start_hour);
            c.set(Calendar.MINUTE, start_minute);
            sb.setStartTime(c.getTimeInMillis());

            // Starts with four empty strings; the jdbc_ flags below fill it in.
            BulkEmailDataProviderImpl p = new BulkEmailDataProviderImpl("","","","");

            // parse the parms
            String[] parts = parms.split("(^|\\s)-(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            for(int i = 0;i< parts.length;i++)
            {
                // break into 2 parts, trim the whitespace and drop the quotes
                String[] sub_parts = parts[i].split(" ", 2);
                if (sub_parts.length > 1) sub_parts[1] = unquote(sub_parts[1].trim());

                if (sub_parts[0].equalsIgnoreCase("server"))
                {
                    sb.setServer(sub_parts[1].trim());
                }

                if (sub_parts[0].equalsIgnoreCase("user"))
                {
                    sb.setUser(sub_parts[1].trim());
                }

                if (sub_parts[0].equalsIgnoreCase("password"))
                {
                    sb.setPassword(sub_parts[1].trim());
                }

                if (sub_parts[0].equalsIgnoreCase("moniker"))
                {
                    sb.setMoniker(sub_parts[1].trim());
                }

                if (sub_parts[0].equalsIgnoreCase("table"))
                {
                    sb.setTable(sub_parts[1].trim());
                }

                if (sub_parts[0].equalsIgnoreCase("jdbc_driver"))
                {
                    p.setDriver(sub_parts[1].trim());
                }

                if (sub_parts[0].equalsIgnoreCase("jdbc_uri"))
                {
                    p.setURI(sub_parts[1].trim());
                }

                if (sub_parts[0].equalsIgnoreCase("jdbc_userid"))
                {
                    p.setUserID(sub_parts[1].trim());
                }

                if (sub_parts[0].equalsIgnoreCase("jdbc_password"))
                {
                    p.setPassword(sub_parts[1].trim());
                }

                if (sub_parts[0].equalsIgnoreCase("subject"))
                {
                    sb.setSubject(sub_parts[1].trim());
                }

                if (sub_parts[0].equalsIgnoreCase("wap_url"))
                {
                    sb.setWapUrl(sub_parts[1].trim());
                }

                if (sub_parts[0].equalsIgnoreCase("rtable"))
                {
                    sb.setResponseTable(sub_parts[1].trim());
                }

                if (sub_parts[0].equalsIgnoreCase("appid"))
                {
                    sb.setAppId(sub_parts[1].trim());
                }

                // attempt to get the schedule_id
                try
                {
                    if (sub_parts[0].equalsIgnoreCase("schedule_id"))
                    {
                        // Restores the id given when the task was added; the protected field is
                        // reachable because both classes share a package. A bad number is printed,
                        // and the id stays the object's creation time.
                        sb.m_id = Long.parseLong(sub_parts[1].trim());
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            sb.setProvider(p);


            // make sure the server & port match
            String infohost = "";
            try
            {
                // A failure to read the internal connection is printed and leaves infohost empty,
                // so only fullhost can match.
                infohost = ServerCore.getInternalConnection().getConnectionInfo().getServerHost() + ":" +
                           ServerCore.getInternalConnection().getConnectionInfo().getPort();
            } catch (Exception e ) {
                e.printStackTrace();
            }
            // The broadcast's server is compared against two host:port forms, one from
            // ServerCore's fields and one from its internal connection.
            String fullhost = ServerCore.m_host + ":" + ServerCore.m_port;

            // don't add items to the vector that aren't hosted by this server
            if (fullhost.equalsIgnoreCase(sb.getServer()) ||
                infohost.equalsIgnoreCase(sb.getServer()))
            {
                // The comparison ignores case and must match the whole server value, so tasks
                // scheduled by other servers are dropped.
                list.add(sb);
            }
        }
    }


    /**
     * @param sb the scheduled broadcast to resolve
     * @return always null; scheduled broadcasts are not resolved by this implementation.
     */
    public BulkEmailBroadcast resolveScheduledBroadcast(ScheduledBroadcast sb)
        throws RemoteException
    {
        // Per the ScheduleManager contract, a null result tells callers to skip the broadcast.
        return null;
    }

    /** Returns true: broadcasts can be scheduled once for a specific date/time.
     **/
    public boolean isOnceSupported()
        throws RemoteException
    {
        // The four supported types match the four -tasktype values addScheduledBroadcast emits.
        return true;
    }

    /** Returns true: broadcasts can be scheduled to repeat daily.
     **/
    public boolean isDailySupported()
        throws RemoteException
    {
        return true;
    }

    /** Returns true: broadcasts can be scheduled to repeat weekly.
     **/
    public boolean isWeeklySupported()
        throws RemoteException
    {
        return true;
    }

    /** Returns true: broadcasts can be scheduled to repeat monthly.
     **/
    public boolean isMonthlySupported()
        throws RemoteException
    {
        return true;
    }

    /**
     *  Fires a test notification event to the registered listeners.
     *
     *  @param user_string Optional string used when creating the notification message.
     */
    public void testEmailNotification(String user_string)
    {
        // Only forwards the string to the supervisor's listener manager; no task is scheduled.
        SupervisorThread.getListenerManager().fireOnTestNotifyEvent(user_string);
    }

}
