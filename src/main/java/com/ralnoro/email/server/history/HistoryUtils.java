/*
 * Builds history reports for a bulk email job and returns them to remote callers. Each report
 * method creates a HistoryReportDataImpl from the job and database credentials, renders it as XML
 * or HTML, writes the text as UTF-8 to a new temp file and returns that file. Any failure is
 * rethrown as a RemoteException. The HTML summaries temporarily replace the JVM-wide default
 * locale. They are static synchronized, so two summary calls cannot interleave their locale
 * changes, and each restores the saved locale in finally. Record listing is delegated to
 * BulkEmailUtils, and view descriptors come from the .xsl files in its report folder.
 */
package com.ralnoro.email.server.history;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.EmailSummaryView;
import com.ralnoro.email.rmi.history.HistoryReportData;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.rmi.RemoteException;
import java.util.Locale;
import java.util.Vector;

public class HistoryUtils {
    
    /**
     * Produces the raw XML form of the job history. Nothing here deletes the returned temp file,
     * so cleanup is left to the caller.
     */
    public static File getHistoryXML(BulkEmailBroadcast job, String database, String user, String password)
        throws RemoteException {
        try {
            HistoryReportDataImpl h = new HistoryReportDataImpl(job, database, user, password);
            String xml = h.generateXML();
            // The base-36 timestamp only labels the file; createTempFile still makes the name
            // unique.
            File tmpfile = File.createTempFile("bes_history_"+Long.toString(System.currentTimeMillis(), 36), ".xml");
            // Written as UTF-8 regardless of the platform default encoding.
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(tmpfile),"UTF-8");
            try {
                osw.write(xml);
            }
            finally {
                osw.close();
            }
            return tmpfile;
        }
        catch (Exception e) {
            // Only the message reaches the caller; the original exception and its stack trace are
            // dropped.
            throw new RemoteException(e.getMessage());
        }
    }
    
    /**
     * Renders the default report as HTML. A null locale leaves the current default in place and
     * passes null on to getGeneratedHTML.
     */
    public static synchronized File getHistorySummary(Locale locale, BulkEmailBroadcast job, String database, String user, String password)
        throws RemoteException {
        //Set locale
        Locale l = Locale.getDefault();
        try {
            // The default locale is shared by every thread in the JVM, which is why this method
            // holds the class lock for its whole body.
            if (locale!=null) Locale.setDefault(locale);
            HistoryReportDataImpl h = new HistoryReportDataImpl(job, database, user, password);
            String html = h.getGeneratedHTML(locale).toString();
            File tmpfile = File.createTempFile("bes_history_"+Long.toString(System.currentTimeMillis(), 36), ".html");
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(tmpfile),"UTF-8");
            try {
                osw.write(html);
            }
            finally {
                osw.close();
            }
            return tmpfile;
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
        finally {
            //Reset locale
            Locale.setDefault(l);
        }
    }
    
    /**
     * Same as the default-report overload, but renders the named report. Intrinsic locks are
     * reentrant, so delegating to the other synchronized overload on a null name does not block.
     */
    public static synchronized File getHistorySummary(Locale locale, BulkEmailBroadcast job, String repname, String database, String user, String password)
        throws RemoteException {
        // Set locale
        Locale l = Locale.getDefault();
        try {
            if (locale!=null) Locale.setDefault(locale);
            // A null report name falls back to the default report. That overload saves and
            // restores the locale itself, and this method's finally still restores the value saved
            // here.
            if (repname==null) return getHistorySummary(locale, job, database, user, password);
            else {
                // The report name goes to the constructor, which chooses which report definition
                // drives the HTML.
                HistoryReportDataImpl h = new HistoryReportDataImpl(job, repname, database, user, password);
                String html = h.getGeneratedHTML(locale).toString();
                File tmpfile = File.createTempFile("bes_history_"+Long.toString(System.currentTimeMillis(), 36), ".html");
                OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(tmpfile),"UTF-8");
                try {
                    osw.write(html);
                }
                finally {
                    osw.close();
                }
                return tmpfile;
            }
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
        finally {
            // Reset locale.
            Locale.setDefault(l);
        }
    }
    
    /**
     * Returns the response tables found for the job, as built by the report data. Construction or
     * lookup errors reach the caller as a RemoteException.
     */
    public static Vector getResponseCollectors(BulkEmailBroadcast job, String database, String user, String password)
        throws RemoteException {
        try {
            HistoryReportDataImpl h = new HistoryReportDataImpl(job, database, user, password);
            return h.getResponseTables();
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }
    
    /**
     * Plain pass-through with no exception wrapping of its own.
     */
    public static Vector getHistoryRecords(String moniker) throws RemoteException {
        return BulkEmailUtils.getHistoryRecords(moniker);
    }
    
    /**
     * Plain pass-through to the BulkEmailUtils counterpart, just like getHistoryRecords.
     */
    public static Vector getAllHistoryRecords(String moniker) throws RemoteException {
        return BulkEmailUtils.getAllHistoryRecords(moniker);
    }
    
    /**
     * Returns the report data object itself under its remote interface type, without rendering or
     * writing any file.
     */
    public static HistoryReportData getHistoryReportData(BulkEmailBroadcast job, String database, String user, String password)
        throws RemoteException {
        try {
            HistoryReportDataImpl h = new HistoryReportDataImpl(job, database, user, password);
            return h;
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }
    
    /**
     * Named-report variant, with no null fallback here: the report name goes straight to the
     * constructor.
     */
    public static HistoryReportData getHistoryReportData(BulkEmailBroadcast job, String report, String database, String user, String password)
        throws RemoteException {
        try {
            HistoryReportDataImpl h = new HistoryReportDataImpl(job, report, database, user, password);
            return h;
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }
    
    /**
     * Unlike the other methods, this one lets any exception through unwrapped instead of
     * converting it to RemoteException.
     */
    public static Vector getViewDescriptors() throws Exception {
        Vector list = new Vector();
        EmailSummaryView descriptor;
        //Get all files in the report folder
        File xsl_dir = BulkEmailUtils.getReportDir();
        // listFiles returns null when the report folder is missing or unreadable, and the loop
        // then fails. The order of the returned views follows listFiles, which has no fixed order.
        File[] dir_list = xsl_dir.listFiles();
        for(int i=0; i<dir_list.length; i++) {
            // The suffix test is case-sensitive, so a file named "x.XSL" is skipped. Any entry
            // whose name ends in .xsl passes, including a directory.
            if(dir_list[i].getName().endsWith(".xsl")) {
                // Each matching file becomes one view descriptor, so the list size equals the
                // number of matches.
                descriptor = new EmailSummaryViewImpl(dir_list[i]);
                list.add(descriptor);
            }
        }
        return list;
    }
}
