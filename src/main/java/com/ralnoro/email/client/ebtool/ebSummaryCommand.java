/*
 * Builds a summary report for one resolved broadcast and writes it to a file or to the caller's
 * writer. In the default mode, an HTML history summary is streamed from the server and can then be
 * mailed as an attachment. With "replies", generateReplyVector gathers response rows and writes
 * them as XML: a count per type, plus per-reply details when "details" is given. To gather them,
 * it first collects the broadcast's recipient addresses from its audit tables, then keeps response
 * rows that carry the broadcast's id or come from one of those addresses within a look-back
 * window. getLocale picks the report locale, and ReplyItem holds the normalized fields of one kept
 * response.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailResponseRecord;
import com.ralnoro.email.rmi.BulkEmailResponseRecordImpl;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.InternalOptOutFilter;
import com.ralnoro.email.servlets.DataManager;
import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;

/**
 * Has no instance state: every method is static and the nested ReplyItem is a static class, so
 * calls share nothing except the Properties passed in.
 */
public class ebSummaryCommand implements ebCommandInterface {

    /**
     * The "summary" command writes an HTML summary of the resolved broadcast, either to the
     * "-out" file or to the given writer, and optionally mails it to the "-mailto" recipients.
     * With "-replies", an XML summary of the broadcast's replies is written instead.
     */
    public static void doCommand(BulkEmailServer be, Properties args, boolean strict, PrintWriter out) throws Exception {
        BulkEmailServerRemoteStream stream = null;
        // Declared outside the try so the outer finally can delete the temporary report on every
        // path, including after a failure.
        File tempFile = null;
        try {
            PrintWriter outstream = null;
            // view of the summary, "Default" unless specified
            String view = args.getProperty("view", "Default");
            
            BulkEmailBroadcast b = null;

	    String mailto = args.getProperty("mailto", null);
	    String subject = args.getProperty("subject", "Broadcast Summary");

	    // a report to be mailed needs a file; use a temporary one if none was given
	    if (mailto != null && !args.containsKey("out") && !args.containsKey("replies")) {

		// The temp path is written back into args as "out", so the writer below fills this file
		// and the mail step reads it back by the same key. The replies check means a mailed XML
		// reply report never gets a temp file, and replies mode returns before the mail step
		// anyway.
		tempFile  = File.createTempFile("bes_report", ".html");
		args.setProperty("out", tempFile.getAbsolutePath());
	    }


            // if there is no output file specified, we need to stream data back
            if (args.containsKey("out")) {
                String file = args.getProperty("out");
                FileOutputStream fs = new FileOutputStream(file);
                // The file writer uses UTF-8. Only a writer opened here is closed later; the
                // caller's writer is never closed by this method.
                outstream = new PrintWriter(new OutputStreamWriter(fs, "UTF-8"));
            }
            else {
                // if there is no file specified, use the output stream passed in from the request processor
                outstream = out;
            }

            if (args.containsKey("replies")) {
                // Resolution errors go to the caller's writer, not to the report file.
                b = ebTool.resolveBroadcast(be, args, out);

                // If no period specified, use ReplySummaryPeriod (Default 7) days.
                if(!args.containsKey("period")) {
                    String sp = be.getServerProperties().getProperty("ReplySummaryPeriod", "7");
                    // Storing the server default in args sends generateReplyVector down its
                    // "period" branch with the same value. A non-numeric value still falls back to
                    // 7 days there.
                    args.put("period", sp);
                }

                // generate the reply vector...

                Vector replies = generateReplyVector(be, b, args);

                // Report replies as XML
                Properties summary = new Properties();
                
                // The count attribute is the total number of kept items, before they are grouped
                // by type.
                outstream.println("<replies count=\"" + replies.size() + "\">");
                for (int i = 0; i < replies.size(); i++) {
                    ReplyItem item = (ReplyItem)replies.get(i);
                    // Types are grouped case-insensitively, with Properties used as a
                    // string-to-count map. For example, types "bounce", "Bounce" and "REPLY" end
                    // as BOUNCE=2 and REPLY=1.
                    String k = item.getType().toUpperCase();
                    
                    String lv = summary.getProperty(k, "0");
                    long l = Long.parseLong(lv);
                    l++;
                    summary.setProperty(k, Long.toString(l));
                }
                // now, aggregate...
                Enumeration e = summary.keys();
                outstream.println("<summary>");
                while (e.hasMoreElements()) {
                    String k = (String)e.nextElement();
                    String v = summary.getProperty(k, "0");
                    outstream.println("<type name=\"" + ebTool.escape(k) + "\" count=\"" + v + "\" />");
                }
                outstream.println("</summary>");
                
                // Only the presence of the key matters; its value is ignored.
                if (args.containsKey("details")) {
            

                    for (int i = 0; i < replies.size(); i++) {
                        ReplyItem item = (ReplyItem)replies.get(i);

                        outstream.println("<reply>");
                        outstream.println("<type>" + ebTool.escape(item.getType()) + "</type>");
                        outstream.println("<ts>" + ebTool.escape(item.getTimestamp().toString()) + "</ts>");
                        outstream.println("<subject>" + ebTool.escape(item.getSubject()) + "</subject>");
                        outstream.println("<from>" + ebTool.escape(item.getFrom()) + "</from>");
                        outstream.println("<id>" + ebTool.escape(item.getId()) + "</id>");
                        outstream.println("<embedded>" + ebTool.escape(item.getEmbedded()) + "</embedded>");
                        outstream.println("</reply>");


                    }
                }
                outstream.println("</replies>");
                if (outstream != out)
                {
                    outstream.close();
                }
                // Returning here skips the HTML path and the mail step; the outer finally still
                // runs.
                return;

            }
            else {
                b = ebTool.resolveBroadcast(be, args, out);
            }
            // retrieve stream from server
            HttpServletRequest request = (HttpServletRequest)args.get("HttpServletRequest");
            Locale l = Locale.getDefault();
            l = getLocale(args, request);
            // The server produces the summary for the chosen locale, the broadcast moniker and the
            // view; this method only copies the stream into the writer.
            stream = be.getHistorySummary(l, b.getMoniker(), view);
            BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(stream);
            try {
                // pipe results into the print writer
                ebTool.streamDump(adapter, outstream);
            
            }
            finally {
                // Closing the file writer before the mail step flushes the report to disk, so the
                // attachment read at 212 is complete.
                if (outstream != out)
                {
                    outstream.close();
                }
            
            // close and clean up
                stream.close();
                adapter.close();
            }

	    // mail the report file to the requested recipients
	    if (mailto != null) {

		// Always the file named by "out", whether the caller gave it or it is the temp file set at
		// 69.
		File file = new File(args.getProperty("out"));

		BulkEmailServerConfig cfg = be.getConfigObject();
		Session mailSession = com.ralnoro.email.server.BulkEmailUtils.getPreviewSession(cfg);
		    
		// The sender comes from the EmailFrom.txt template filled with the connected client user.
		// If the result does not parse as an address, the template is refilled with a fixed local
		// admin address.
		String fa = EmailServerClientUtils.formatMessage("EmailFrom.txt", be.getConnectionInfo().getClientUser());
		InternetAddress f = null;
		try {
			f = new InternetAddress(fa);
		}
		catch(Exception ex) {
			fa = EmailServerClientUtils.formatMessage("EmailFrom.txt", "admin@localhost");
			f = new InternetAddress(fa);
		}
		    
		MimeMessage opt;
		opt = new MimeMessage(mailSession);

		// Re-setting the personal name with UTF-8 makes a non-ASCII display name encoded in the
		// header.
		f.setPersonal(f.getPersonal(), "UTF-8");
		opt.setFrom(f);

		// Recipients are comma-separated; one that fails to parse throws, so no mail is sent and
		// the outer catch reports the error.
		String tos[] = mailto.split(",");

		for(int i = 0; i < tos.length; i++) {
			InternetAddress ia = new InternetAddress(tos[i]);
			opt.addRecipient(Message.RecipientType.TO, ia);
		}
	    
		opt.setSubject(subject, "UTF-8");

		MimeMultipart mp = new MimeMultipart();
		// The message carries an empty text part followed by the report file, attached under the
		// fixed name summary.html.
		mp.setSubType("related");

		MimeBodyPart mbp1 = new MimeBodyPart();
		MimeBodyPart mbp2 = new MimeBodyPart();
		    
		mbp1.setText("");

		FileDataSource fds = new FileDataSource(file);
		mbp2.setDataHandler(new DataHandler(fds));
		mbp2.setFileName("summary.html");

		mp.addBodyPart(mbp1);
		mp.addBodyPart(mbp2);
	    
		opt.setContent(mp);

		SMTPTransport.send(opt);
	    }
        }
        catch (Exception e) {
            // Errors are printed to stderr and reported to the caller's writer, wrapped in an
            // error element when "xml" is present. Messages already starting with "ERROR:" are
            // printed as is; others go through postError. In strict mode the stack trace is also
            // written to the caller.
            e.printStackTrace();
            if (args.containsKey("xml"))
                out.println("<error>");
            String msg = (e.getMessage() != null) ? e.getMessage() : e.toString();
            if (!msg.startsWith("ERROR:"))
                ebTool.postError(out, msg);
            else
                out.println(msg);
            if (strict)
                e.printStackTrace(out);
            if (args.containsKey("xml"))
                out.println("</error>");
        }
        finally {
            if (tempFile != null) {
                // Runs after mailing, or after a failure, so the temp report never outlives the
                // command.
                tempFile.delete();
            }
        }

    }
    
    public static void doCommandHelp(PrintWriter out) {
        out.println();
        Properties props = ebTool.getProperties();
        // Prints the SummaryUsage.txt text held in the tool's shared properties.
        out.println(props.getProperty("SummaryUsage.txt"));
    }
    
    public static String getContentType() {
        return "text/html";
    }

    /**
     * The generateReplyVector method is responsible for going to the audit data store for the
     * broadcast, and retrieving the set of responses (bounces and replies) and performing the
     * proper calculations in Java.
     */
    public static Vector generateReplyVector(BulkEmailServer be, BulkEmailBroadcast b, Properties cmdLineArguments) throws Exception
    {
        // conn is used for the response table; conn2 is reopened for each distinct audit table in
        // step 1.
        Connection conn = null;
        Connection conn2 = null;
        Vector v = new Vector();
        String sql = "";
        ResultSet rs = null;
        Statement stmt = null;
        BulkEmailDataProvider dp = null;
        String replyType = null;

        // Any "where" text is appended to the response query as given, inside parentheses.
        String userWhere = cmdLineArguments.getProperty("where", null);
        long lookbackDays = 30;

        Properties sprops = be.getServerProperties();
        
	// Both bounds are epoch milliseconds, and -1 means no bound. They are compared with the
	// JAVATIME column in SQL and with BessTime in Java.
	long stime = Long.parseLong(cmdLineArguments.getProperty("stime", "-1"));
	long etime = Long.parseLong(cmdLineArguments.getProperty("etime", "-1"));

        DataManager dm = new DataManager(cmdLineArguments.containsKey("debug"));
        
        // check for period parameter
        if(cmdLineArguments.containsKey("period"))
        {
            try
            {
                lookbackDays = Long.parseLong(cmdLineArguments.getProperty("period", "7"));
            }
            catch(Exception e)
            {
                lookbackDays = 7;
            }
        }
        else
        {
            String sysPeriod = be.getServerProperties().getProperty("ReplySummaryPeriod", "7");
            try
            {
                lookbackDays = Long.parseLong(sysPeriod);
            }
            catch(Exception e)
            {
                lookbackDays = 7;
            }
        }
        // Boolean.getBoolean reads a JVM system property, so this and the other debug switches are
        // set with -D flags.
        if(Boolean.getBoolean("reply.period.debug"))
        {
            System.out.println("NOTE: Reply fuzzy period is " + lookbackDays + " days.");
        }
        
        try {
            // step 1: create a list of all the "recipients" of the broadcast
            BulkEmailBounceConfig c = be.getBounceConfigObject();
            // Used as a set: keys are trimmed, uppercased addresses and values are empty strings.
            Hashtable sendList = new Properties();
            
            String moniker = b.getMoniker();

            Vector m_history_list = new Vector();

            // History is only read when implicit replies are allowed and the look-back is
            // positive. Otherwise the send list stays empty, and only rows whose id equals the
            // moniker can be kept.
            if(!sprops.getProperty("PreventImplicitReplies", "false").equalsIgnoreCase("true") && lookbackDays > 0)
	    {
		    m_history_list = be.getHistoryRecords(b.getMoniker());
	    }
            
            // one history record per distinct audit provider and table
            Hashtable hp = new Hashtable();
            for (int i = 0; i < m_history_list.size(); i++) {
                HistoryRecord hRecord = (HistoryRecord)m_history_list.get(i);
                dp = hRecord.getAuditProvider();
                if (dp != null && hRecord.getAuditTable() != null) {
                    // Keying by provider URI and table makes each audit table be queried once; a
                    // later record with the same key replaces the earlier one.
                    String k = dp.getURI() + "@" + hRecord.getAuditTable();
                    hp.put(k, hRecord);
                }
            }
            Enumeration e = hp.keys();
            while (e.hasMoreElements()) {
                HistoryRecord hRecord = (HistoryRecord)hp.get(e.nextElement());
                dp = hRecord.getAuditProvider();
                conn2 = BulkEmailUtils.getDataConnection(dp);
                // The like pattern matches any broadcast value containing the moniker as a
                // substring.
                sql = "select distinct Address from " + hRecord.getAuditTable() + " where (broadcast like '%" + moniker + "%')";

                stmt = conn2.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                if (conn2.getClass().getName().indexOf("mysql") != -1) {
                    // With the MySQL driver, a forward-only, read-only statement with fetch size
                    // Integer.MIN_VALUE streams rows one at a time instead of loading the whole
                    // result.
                    stmt.setFetchSize(Integer.MIN_VALUE);
                }
                rs = stmt.executeQuery(sql);
                if (rs != null) {
                    while (rs.next()) {
                        // Uppercasing here matches the uppercased from and embedded values looked
                        // up at 572 and 577.
                        sendList.put(rs.getString(1).trim().toUpperCase(), "");
                        if(Boolean.getBoolean("reply.debug"))
                        {
                            System.out.println("NOTE: Adding " + rs.getString(1).trim().toUpperCase() + " to sent hash table.");
                        }
                    }
                }
                rs.close();
                stmt.close();
                conn2.close();
            }

            // lookbackDays is a long, so the product is computed in long arithmetic. For example,
            // 7 days gives 7 × 86,400,000 = 604,800,000 ms before now.
            Timestamp cutoff = new Timestamp(System.currentTimeMillis() - lookbackDays * 60 * 60 * 24 * 1000);

            // step 2: retrieve all potential reply objects
            dp = new BulkEmailDataProviderImpl(c.getJDBCDriver(), c.getJDBCUri(), c.getJDBCUser(), c.getJDBCPassword());
            conn = BulkEmailUtils.getDataConnection(dp);
            stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            
            if (conn.getClass().getName().indexOf("mysql") != -1) {
                stmt.setFetchSize(Integer.MIN_VALUE);
            }
            BulkEmailResponseRecord record = new BulkEmailResponseRecordImpl(dp);
            record.setProperties(new Properties());
            // The table is checked against a response record with empty properties before it is
            // queried.
            dm.verifyTable(record, conn, c.getJDBCTable());

            try
            {
                // Columns are read by position 1 to 6 below, so their order here must match. If
                // this query fails, the catch rebuilds it with From_ and runs it again.
                sql = "select BessTime,Type,From,Embedded,Id,Subject from " + c.getJDBCTable();
                if (replyType != null) {
                   sql = sql + " where (Type='" + replyType + "')";
                   if (userWhere != null) {
                       sql = sql + " and (" + userWhere + ")";
                   }
                }
                else if (userWhere != null) {
                   if (userWhere != null) {
                       sql = sql + " where (" + userWhere + ")";
                   }
                }
                
                // When implicit replies are off or the period is 0, the query is narrowed to rows
                // whose id equals the moniker.
                if(sprops.getProperty("PreventImplicitReplies", "false").equalsIgnoreCase("true") || lookbackDays == 0)
                {
                    if(sql.indexOf("where") == -1)
                    {
                        sql = sql + " where (id='" + b.getMoniker() + "')";
                    }
                    else
                    {
                        sql = sql + " and (id='" + b.getMoniker() + "')";
                    }
                }
                
                // The search is for lowercase "where", which the builder writes whenever a
                // condition precedes, so the time clause is joined with AND in that case.
                String wp = " where ";
                
                if(sql.indexOf("where") != -1)
                {
                    wp = " AND ";
                }

                // At most one time clause is added. Rows with JAVATIME null or -1 always pass it.
                // For example, stime=1000 and etime=2000 add "( (JAVATIME >= 1000 AND JAVATIME <=
                // 2000 ) OR JAVATIME=-1 OR JAVATIME is null)". The cutoff clause is used only
                // without explicit bounds and when implicit replies are allowed.
                if(stime != -1 && etime != -1)
                {
                    sql = sql + wp + " ( (JAVATIME >= " + stime + " AND JAVATIME <= " + etime +" ) OR JAVATIME=-1 OR JAVATIME is null)";
                }
                else if(stime != -1)
                {
                    sql = sql + wp + " ( JAVATIME >= " + stime + " OR JAVATIME=-1 OR JAVATIME is null)";
                }
                else if(etime != -1)
                {
                    sql = sql + wp + " ( JAVATIME <= " + etime + " OR JAVATIME=-1 OR JAVATIME is null)";
                }
                else if(!sprops.getProperty("PreventImplicitReplies", "false").equalsIgnoreCase("true") && lookbackDays != 0)
                {
                    sql = sql + wp + " ( JAVATIME is null OR JAVATIME=-1 OR JAVATIME >= " + cutoff.getTime() + ")";
                }
                if(Boolean.getBoolean("reply.sql.debug"))
                {
                    System.out.println("NOTE: SQL Query - " + sql);
                }
                
                rs = stmt.executeQuery(sql);
            }
            catch (Exception oracleException)
            {
                // retry with the alternate column name From_
                sql = "select BessTime,Type,From_,Embedded,Id,Subject from " + c.getJDBCTable();
                if (replyType != null) {
                   sql = sql + " where (Type='" + replyType + "')";
                   if (userWhere != null) {
                       sql = sql + " and (" + userWhere + ")";
                   }
                }
                else if (userWhere != null) {
                   if (userWhere != null) {
                       sql = sql + " where (" + userWhere + ")";
                   }
                }
                
                // Teradata uses Type_
                if (conn.getClass().getName().indexOf("teradata") != -1) {
                	// replaceAll rewrites every occurrence of the text Type in the statement, in
                	// the select list and in any appended where text alike.
                	sql = sql.replaceAll("Type", "Type_");
               }
                
                if(sprops.getProperty("PreventImplicitReplies", "false").equalsIgnoreCase("true") || lookbackDays == 0)
                {
                    if(sql.indexOf("where") == -1)
                    {
                        sql = sql + " where (id='" + b.getMoniker() + "')";
                    }
                    else
                    {
                        sql = sql + " and (id='" + b.getMoniker() + "')";
                    }
                }
                
                String wp = " where ";
                
                if(sql.indexOf("where") != -1)
                {
                    wp = " AND ";
                }
                
                if(stime != -1 && etime != -1)
                {
                    sql = sql + wp + " ( (JAVATIME >= " + stime + " AND JAVATIME <= " + etime +" ) OR JAVATIME=-1 OR JAVATIME is null)";
                }
                else if(stime != -1)
                {
                    sql = sql + wp + " ( JAVATIME >= " + stime + " OR JAVATIME=-1 OR JAVATIME is null)";
                }
                else if(etime != -1)
                {
                    sql = sql + wp + " ( JAVATIME <= " + etime + " OR JAVATIME=-1 OR JAVATIME is null)";
                }
                else if(!sprops.getProperty("PreventImplicitReplies", "false").equalsIgnoreCase("true") && lookbackDays != 0)
                {
                    sql = sql + wp + " ( JAVATIME is null OR JAVATIME=-1 OR JAVATIME >= " + cutoff.getTime() + ")";
                }
                if(Boolean.getBoolean("reply.sql.debug"))
                {
                    System.out.println("NOTE: SQL Query - " + sql);
                }
                rs = stmt.executeQuery(sql);
            }
            if (rs != null) {
                while (rs.next()) {
                    try
                    {
                        // BessTime must be in Timestamp.valueOf format; a row that fails to parse
                        // falls to the badrow catch and is skipped.
                        Timestamp t = java.sql.Timestamp.valueOf(rs.getString(1).trim());
                        
                        // The explicit bounds are checked again in Java against BessTime, so rows
                        // let through by a null or -1 JAVATIME are still filtered. If BessTime
                        // fails to parse here, the stack trace is printed and the row is kept.
                        if(stime != -1 || etime != -1)
                        {
                            try
                            {
                                String bt = rs.getString("BESSTIME");
                                Timestamp ts = Timestamp.valueOf(bt);
                                
                                if(stime != -1 && etime != -1)
                                {
                                    if( (ts.getTime() < stime) || (ts.getTime() > etime) )
                                    {
                                        // not qualified...
                                        continue;
                                    }
                                }
                                else if(stime != -1)
                                {
                                    if(ts.getTime() < stime)
                                    {
                                        // not qualified...
                                        continue;
                                    }
                                }
                                else if(etime != -1)
                                {
                                    if(ts.getTime() > etime)
                                    {
                                        // not qualified...
                                        continue;
                                    }
                                }
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }

                        // id, embedded and from are uppercased where non-null, to match the send
                        // list keys.
                        String id = rs.getString(5);
                        String embedded = rs.getString(4);
                        if (embedded != null) {
                            embedded = embedded.toUpperCase();
                        }
                        String from = rs.getString(3);
                        if (from != null) {
                            from = from.toUpperCase();
                        }
                        if (t.after(cutoff) && (Boolean.getBoolean("reply.debug"))) {
                            if (from != null) {
                                System.out.println("NOTE: Checking " + from);
                            }
                            if (embedded != null) {
                                System.out.println("NOTE: Checking " + embedded);
                            }
                        }

                        String type = rs.getString(2).trim();
                        String subject = rs.getString(6);

                        ReplyItem ritem = null;

                        try {
                            // A parseable sender is reduced to its bare address, dropping any
                            // display name. On failure the raw value is kept, including null,
                            // which throws on trim and is caught here.
                            InternetAddress a = new InternetAddress(from.trim());
                            from = a.getAddress();
                        } catch (Exception badaddr) {
                        }

                        // Rules are tried in order. A row with the broadcast's own id is always
                        // kept, whatever its age. Other ids starting with Broadcast_ are skipped.
                        // A sender or embedded address in the send list is kept only when newer
                        // than the cutoff. For example, an old row from a listed sender with id
                        // Broadcast_X is dropped by the second rule.
                        if (id != null && id.trim().equalsIgnoreCase(moniker)) {
                            ritem = new ReplyItem(t, from, subject, embedded, type, id);
                            v.add(ritem);
                        } else if ((id != null) && ((id.startsWith("Broadcast_")) || (id.startsWith("broadcast_")))) {
                            continue;
                        } else if (from != null && sendList.containsKey(from)) {
                            if (t.after(cutoff)) {
                                ritem = new ReplyItem(t, from, subject, embedded, type, id);
                                v.add(ritem);
                            }
                        } else if (embedded != null && sendList.containsKey(embedded.trim()) && t.after(cutoff)) {
                            ritem = new ReplyItem(t, from, subject, embedded, type, id);
                            v.add(ritem);
                        }
                    }
                    catch(Exception badrow)
                    {
                        // A failing row is logged and skipped, so one bad row does not end the
                        // scan.
                        badrow.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            // Both connections are closed here; close errors are ignored so they cannot replace
            // the method's own result or exception.
            try {
                if (conn != null) {
                    conn.close();
                }
                if (conn2 != null) {
                    conn2.close();
                }
            } catch (Exception e2) {
            }
        }
        return v;
    }
    
    /**
     * The "lcl" argument wins over the request locale, which wins over the JVM default. It is
     * split on "_": "en" gives language only, and "en_US" adds a country. Three or more parts
     * rejoin everything after the country as the variant, so "ja_JP_A_B" gets variant "A_B". Any
     * exception falls back to the default.
     */
    static public Locale getLocale(Properties args, HttpServletRequest request)
    {
        try
        {
            String lcl = args.getProperty("lcl", null);
            if(lcl == null && request != null)
            {
                return request.getLocale();
            }
            if(lcl == null)
            {
                return Locale.getDefault();
            }
            String parts[] = lcl.split("_");
            Locale locale = Locale.getDefault();
            if(parts.length == 1)
            {
                locale = new Locale(parts[0]);
            }
            else if(parts.length == 2)
            {
                locale = new Locale(parts[0], parts[1]);
            }
            else if(parts.length >= 3)
            {
                String variant = parts[2];
                for(int i = 3; i < parts.length; i++)
                {
                    variant += "_" + parts[i];
                }
                locale = new Locale(parts[0], parts[1], variant);
            }
            return locale;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return Locale.getDefault();
        }
        
        
    }

    /**
     * Holds one kept response with trimmed fields. Items are ordered by type only, through
     * compareTo and toString.
     */
    static public class ReplyItem implements Comparable {
        private Timestamp m_ts = null;
        private String m_from = null;
        private String m_subject = null;
        private String m_embedded = null;
        private String m_type = null;
        private String m_id = null;

        public ReplyItem(Timestamp ts, String from, String subject, String embedded, String type, String id) {
            m_ts = ts;
            // A null sender or subject is stored as an empty string.
            m_from = (from != null) ? from.trim() : "";
            m_subject = (subject != null) ? subject.trim() : "";
            try {
                if (embedded != null) {
                    m_embedded = embedded.trim();
                    // Quote characters become spaces before the final trim, so surrounding quotes
                    // drop out and inner ones leave spaces.
                    m_embedded = m_embedded.replace('\"', ' ');
                    m_embedded = m_embedded.replace('\'', ' ');
                    m_embedded = m_embedded.trim();
                    m_embedded = m_embedded.toUpperCase();
                }
                // An embedded value that is empty, contains a space or contains JAVAMAIL is
                // replaced with fixupAddress applied to the sender. For example, a quoted "A B"
                // becomes "A B", which has a space and is replaced.
                if ((m_embedded == null || m_embedded.length() == 0) || (m_embedded.indexOf(" ") != -1) || (m_embedded.indexOf("JAVAMAIL") != -1)) {
                    m_embedded = InternalOptOutFilter.fixupAddress(m_from);
                }
            } catch (Exception e) {
                // If the fixup throws, the embedded value becomes an empty string instead of
                // failing the item.
                m_embedded = "";
            }
            m_type = type.trim();
            m_id = (id != null) ? id.trim() : "";
        }

        public Timestamp getTimestamp() {
            return m_ts;
        }

        public String getFrom() {
            return m_from;
        }

        public String getSubject() {
            return m_subject;
        }

        public String getEmbedded() {
            return m_embedded;
        }

        public String getType() {
            return m_type;
        }

        public String getId() {
            return m_id;
        }

        public String toString() {
            return m_type;
        }

        @Override
        public int compareTo(Object o) {
            if (o instanceof ReplyItem) {
                ReplyItem i = (ReplyItem)o;
                // Compares types through the other item's toString, which returns its type; any
                // other object compares as equal.
                return m_type.compareTo(i.toString());
            }
            return 0;
        }
    }

}
