/*
 * Static helpers shared by the email client's Swing screens. Message properties are loaded lazily,
 * as one default set and a per-locale cache, and they supply the button labels, formatted messages
 * and dialog texts. Window helpers walk the AWT parent chain to find the owning Dialog or JFrame,
 * which the help, exception and confirmation dialogs then use as owner. Other helpers fill
 * encoding combo boxes, join paths, check addresses, copy a remote stream to a temp file and run
 * an XSL transform into a preview stream inside a progress dialog. Several methods read
 * m_clientprops directly rather than through getProperties(), so they rely on an earlier call
 * having loaded it.
 */
package com.ralnoro.email.client;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.BulkEmailURLAuthenticator;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.send.ClientPreviewOutputStream;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.swing.util.SASJavaHelp;
import com.ralnoro.text.Message;
import com.ralnoro.visuals.common.ExceptionDialog;
import com.ralnoro.visuals.common.ProgressDialog;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.SortedMap;
import java.util.Vector;

import javax.help.DefaultHelpBroker;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class EmailServerClientUtils {

    /**
     * Default client properties, set by getProperties() and also read directly by the dialog
     * helpers below.
     */
    private static Properties m_clientprops = null;
    /**
     * Labels cached by the matching *String() method on first request; null means not yet looked
     * up.
     */
    private static String m_error = null;
    private static String m_ok = null;
    private static String m_cancel = null;
    private static String m_warning = null;
    private static String m_help = null;
    /**
     * Help system created on the first showHelp call and reused afterwards.
     */
    private static SASJavaHelp sasJH = null;
    private static DefaultHelpBroker helpBroker;

    /**
     * Opens the help viewer on a topic, owned by the nearest Dialog around child, or null if there
     * is none. An empty context shows the general introduction topic instead.
     */
    public static void showHelp(String context, Component child) {
        if (sasJH == null) {
            sasJH = new SASJavaHelp("bes");
        }

        Dialog parent = getParentDialog(child);
        sasJH.setActivationWindow(parent);
        helpBroker = (DefaultHelpBroker) sasJH.getDefaultHelpBroker();
        // The broker gets the same activation window as the help system, so the help window is
        // tied to the same dialog.
        helpBroker.setActivationWindow(parent);

        if ((context.length() == 0) || (context == "")) {
            sasJH.showContext("bes_intro");   //general bes info
        } else {
            sasJH.showContext(context);     // specific screen info.
        }
        helpBroker.setDisplayed(true);
    }

    public static String okString() {
        // If the key is missing the field stays null, so the lookup is repeated on every later
        // call.
        if (m_ok == null) {
            m_clientprops = getProperties();
            m_ok = m_clientprops.getProperty("Client.Ok.txt");
        }
        return m_ok;
    }

    public static String helpString() {
        if (m_help == null) {
            m_clientprops = getProperties();
            m_help = m_clientprops.getProperty("Client.Help.txt");
        }
        return m_help;
    }

    public static String cancelString() {
        if (m_cancel == null) {
            m_clientprops = getProperties();
            m_cancel = m_clientprops.getProperty("Client.Cancel.txt");
        }
        return m_cancel;
    }

    public static String warningString() {
        if (m_warning == null) {
            m_clientprops = getProperties();
            m_warning = m_clientprops.getProperty("Client.Warning.txt");
        }
        return m_warning;
    }

    public static String errorString() {
        if (m_error == null) {
            m_clientprops = getProperties();
            m_error = m_clientprops.getProperty("Client.Error.txt");
        }
        return m_error;
    }

    /**
     * Loads the default properties on the first call through BulkEmailUtils for this class. On
     * failure the stack trace is printed, null is returned and the next call tries again.
     */
    public static Properties getProperties() {

        try {
            if (m_clientprops == null) {

                EmailServerClientUtils utils = new EmailServerClientUtils();

                m_clientprops = BulkEmailUtils.getProperties(utils.getClass());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return m_clientprops;
    }
    /**
     * Per-locale properties keyed by Locale.toString(), e.g. "fr_FR"; the shown code only adds
     * entries.
     */
    private static Hashtable m_prop_cache = new Hashtable();

    /**
     * Returns the cached set for the locale, or loads and caches it. If loading throws, it falls
     * back to the default set without caching, so a later call retries. A null locale throws
     * inside the try and also ends on the default set.
     */
    public static Properties getProperties(Locale lcl) {
        try {
            Properties p = (Properties) m_prop_cache.get(lcl.toString());
            if (p != null) {
                return p;
            }
            p = BulkEmailUtils.getProperties(EmailServerClientUtils.class, lcl);
            m_prop_cache.put(lcl.toString(), p);
            return p;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getProperties();
    }

    /**
     * Formats the named message with one argument; any exception, such as properties not loaded,
     * yields an empty string. The overloads below differ only in the number of arguments.
     */
    public static String formatMessage(String p, String arg1) {
        try {
            Properties props = EmailServerClientUtils.getProperties();
            return Message.format(props.getProperty(p), arg1);
        } catch (Exception e) {
        }
        return "";

    }

    public static String formatMessage(String p, String arg1, String arg2) {
        try {
            Properties props = EmailServerClientUtils.getProperties();
            return Message.format(props.getProperty(p), arg1, arg2);
        } catch (Exception e) {
        }
        return "";
    }

    public static String formatMessage(String p, String arg1, String arg2, String arg3) {
        try {
            Properties props = EmailServerClientUtils.getProperties();
            return Message.format(props.getProperty(p), arg1, arg2, arg3);
        } catch (Exception e) {
        }
        return "";
    }

    public static String formatMessage(String p, String arg1, String arg2, String arg3, String arg4) {
        try {
            Properties props = EmailServerClientUtils.getProperties();
            return Message.format(props.getProperty(p), arg1, arg2, arg3, arg4);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Returns the report name in the client's language: the entry Report.<name>.txt of the
     * client properties, or the name itself when there is no such entry.
     */
    public static String getLocalisedReportName(String name) {
        return getProperties().getProperty("Report." + name + ".txt", name);
    }

    public static void setLookAndFeel(Component c) {
        BulkEmailUtils.getLAF();
        // Refreshes c and all of its descendants with updateComponentTreeUI after
        // BulkEmailUtils.getLAF() runs.
        SwingUtilities.updateComponentTreeUI(c);
    }

    /**
     * Turns a path or URL into a URL string. An existing local file becomes a file: URL, and a URL
     * whose stream opens is returned unchanged. A 401 reply prompts for credentials and returns
     * the validated URL from that dialog; anything else rethrows the original exception.
     */
    public static String normalizeURL(Component c, String url) throws Exception {

        // allow local file paths like "java/print.xsl"
        File temp = new File(url);
        if (temp.exists()) {
            return temp.toURI().toURL().toString();
        }

        // attempt basic connection check
        URL u = null;
        BulkEmailURLAuthenticator authenticator = null;

        try {
            u = new URL(url);
            authenticator = new BulkEmailURLAuthenticator(u);
            authenticator.openStream();
            return url; // success!
        } catch (Exception e) {
            // The 401 check looks at the message text; an empty string from the credentials dialog
            // falls through to the rethrow.
            if (e.getMessage().indexOf("401") != -1) {
                // get user name & password
                URLcredentials credentialsDialog = new URLcredentials(EmailServerClientUtils.getParentDialog(c), u);

                String s = credentialsDialog.getValidatedURLstring();
                if (!(s.equals(""))) {
                    return s;
                }
            }
            throw e;
        }
    }

    /**
     * Walks up getParent() from comp itself and returns the first JFrame, or null when none is
     * found or comp is null.
     */
    public static JFrame getParentFrame(Component comp) {
        JFrame parentFrame = null;

        Component parent = comp;
        while (parent != null) {
            if (parent instanceof JFrame) {
                parentFrame = (JFrame) parent;
                parent = null;
            } else {
                parent = parent.getParent();
            }
        }

        return parentFrame;
    }

    /**
     * Same walk as getParentFrame but stops at the first Dialog, which may be comp itself.
     */
    public static Dialog getParentDialog(Component comp) {
        Dialog parentDialog = null;

        Component parent = comp;
        while (parent != null) {
            if (parent instanceof Dialog) {
                parentDialog = (Dialog) parent;
                parent = null;
            } else {
                parent = parent.getParent();
            }
        }

        return parentDialog;
    }

    /**
     * Sets the cursor on comp and on every ancestor up to the top-level window, so the cursor
     * shows over the whole window.
     */
    public static void setCursor(Component comp, Cursor c) {
        Component parent = comp;
        while (parent != null) {
            parent.setCursor(c);
            parent = parent.getParent();
        }
    }

    /**
     * Puts the window's centre at the screen centre, e.g. a 400x300 window on a 1920x1080 screen
     * lands at (760, 390). The size must already be set, or the corner is placed at the centre.
     */
    public static void centerWindow(Window window) {
        Dimension size = window.getSize();
        Dimension screenSize = window.getToolkit().getScreenSize();
        window.setLocation((screenSize.width / 2) - (size.width / 2), (screenSize.height / 2) - (size.height / 2));
    }

    /**
     * Same centring as centerWindow, for a Dialog.
     */
    public static void centerDialog(Dialog dialog) {
        Dimension size = dialog.getSize();
        Dimension screenSize = dialog.getToolkit().getScreenSize();
        dialog.setLocation((screenSize.width / 2) - (size.width / 2), (screenSize.height / 2) - (size.height / 2));
    }

    /**
     * Fills the combo from a comma-separated list of allowed encodings, or from every charset the
     * JVM offers when choices is null or allowAllEncodings is true. It then selects the entry that
     * matches defEncoding, ignoring case. A blank default becomes UTF-8, and a default missing
     * from the list leaves the first item selected.
     */
    public static void populateEncodingCombobox(JComboBox combo, String defEncoding, String choices, boolean allowAllEncodings) {

        if ((defEncoding == null) || (defEncoding.trim().length() == 0)) {
            defEncoding = "UTF-8";
        }

        /* add 'ISO-2022-JP' to the list when readers and writers accept it
         but Charset does not report it as supported */

        boolean add_2022_jp = false;
        // Building the reader and writer throws if ISO-2022-JP is unusable; the flag is set only
        // when both succeed while Charset.isSupported still reports it as unsupported.
        try {
            String a = "test";
            new InputStreamReader(new ByteArrayInputStream(a.getBytes()), "ISO-2022-JP");
            new OutputStreamWriter(new ByteArrayOutputStream(), "ISO-2022-JP");
            add_2022_jp = !java.nio.charset.Charset.isSupported("ISO-2022-JP");
        } catch (Exception e) {
            add_2022_jp = false;
        }

        boolean populate = true;
        try {
            if (choices != null && allowAllEncodings == false) {

                // E.g. "UTF-8, ISO-8859-1" adds two trimmed items; a single entry also disables
                // the combo so it cannot be changed.
                String values[] = choices.split(",");
                for (int i = 0; i < values.length; i++) {
                    combo.addItem(values[i].trim());
                }
                if (values.length == 1) {
                    combo.setEnabled(false);
                }

                populate = false;

                combo.setSelectedIndex(0); // select the first configured choice
            }
        } catch (Exception e) {
            e.printStackTrace();
            populate = true;
        }

        int selpos = 0;
        if (populate) {
            // availableCharsets is sorted by name, so the extra ISO-2022-JP entry goes in once,
            // just before the first name starting with ISO-2022, and is never added if no name has
            // that prefix.
            SortedMap map = Charset.availableCharsets();
            Collection values = map.values();
            Object array[] = values.toArray();
            for (int i = 0; i < array.length; i++) {
                String value = array[i].toString();
                if (add_2022_jp && value.startsWith("ISO-2022")) {
                    combo.addItem("ISO-2022-JP");
                    add_2022_jp = false;
                }
                combo.addItem(value);
            }
        }

        // select the default (if no match to defEncoding is found, make the selection the first position instead of a
        // default value that does not have a corresponding value in the choices.
        try {
            try {
                // The last matching item wins, because the loop continues after a match.
                for (int i = 0; i < combo.getItemCount(); i++) {
                    String o = combo.getItemAt(i).toString();
                    if (o.equalsIgnoreCase(defEncoding)) {
                        selpos = i;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                selpos = 0;
            }

            combo.setSelectedIndex(selpos);
        } catch (Exception e) {
            e.printStackTrace();
            combo.setSelectedIndex(0);
        }
    }

    /**
     * Joins two parts with a single platform separator by stripping trailing separators from the
     * first part and leading ones from the second. E.g. on Unix "a/b//" and "/c" give "a/b/c", and
     * an empty first part gives "/c". Separators inside either part are kept.
     */
    public static String joinPath(String path1, String path2) {
        String sPath = "";
        String sTemp1 = path1;
        String sTemp2 = path2;

        while (sTemp1.endsWith(File.separator)) {
            sTemp1 = sTemp1.substring(0, sTemp1.length() - 1);
        }

        while (sTemp2.startsWith(File.separator)) {
            sTemp2 = sTemp2.substring(1, sTemp2.length());
        }

        sPath = sTemp1 + File.separator + sTemp2;
        return sPath;
    }

    public static String joinPath(String path1, String path2, String path3) {
        // Joins left to right, so each boundary gets one separator.
        return EmailServerClientUtils.joinPath(EmailServerClientUtils.joinPath(path1, path2), path3);
    }

    public static File getConfigDir() {
        return BulkEmailUtils.getConfigDir();
    }

    public static File getAppHome() {
        return BulkEmailUtils.getAppHome();
    }

    /**
     * Ends the JVM with status 0 once no Frame is showing; hidden frames are not counted.
     */
    public static void exitCheck() {
        // count frames
        Frame[] frames = Frame.getFrames();
        int count = 0;
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].isShowing()) {
                count++;
            }
        }

        if (count == 0) {
            System.exit(0);
        }
    }

    /**
     * Follows getCause() to the deepest cause and returns its localised message; with no cause it
     * returns e's own message.
     */
    public static String getOriginatingException(Exception e) {
        Throwable t = e.getCause();
        Throwable lastCause = null;
        while (t != null) {
            lastCause = t;
            t = t.getCause();
        }
        if (lastCause == null) {
            return e.getMessage();
        }
        return lastCause.getLocalizedMessage();
    }

    public static void postExceptionDialog(Dialog d, Exception e) {
        new ExceptionDialog(d, e);
    }

    public static void postExceptionDialog(Frame f, Exception e) {
        new ExceptionDialog(f, e);
    }

    /**
     * The exception dialog is owned by the nearest Dialog if there is one, otherwise by the
     * nearest JFrame, which may be null.
     */
    public static void postExceptionDialog(Component c, Exception e) {
        Dialog d = EmailServerClientUtils.getParentDialog(c);
        Frame f = null;
        if (d == null) {
            f = EmailServerClientUtils.getParentFrame(c);
        }
        if (d != null) {
            EmailServerClientUtils.postExceptionDialog(d, e);
        } else {
            EmailServerClientUtils.postExceptionDialog(f, e);
        }
    }

    /**
     * Asks whether to break another user's lock on the broadcast and returns YES_OPTION at once
     * when no lock holder is set. Otherwise it returns the chosen index (0 Yes, 1 No, 2 Cancel, or
     * -1 if closed), which lines up with the JOptionPane constants. No is the default button. Any
     * failure is printed and YES_OPTION is returned.
     */
    public static int lockBreakDialog(Component c, BulkEmailBroadcast b) {
        int n = JOptionPane.YES_OPTION;
        try {
            String locked_user = b.getLockedUser();
            if (locked_user == null) {
                return n;
            }

            Object opts[] = new Object[3];
            opts[0] = new String(m_clientprops.getProperty("Yes.txt"));
            opts[1] = new String(m_clientprops.getProperty("No.txt"));
            opts[2] = new String(m_clientprops.getProperty("Cancel.txt"));
            String msg = EmailServerClientUtils.formatMessage("BreakLock.txt", locked_user);
            n = JOptionPane.showOptionDialog(c, msg, EmailServerClientUtils.warningString(), JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE, null, opts, opts[1]);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return n;
    }

    /**
     * Same as the broadcast version, but the lock holder comes from the file's EditLockUser
     * property and the prompt from BreakLock2.txt.
     */
    public static int lockBreakDialog(Component c, RemoteFile f) {
        int n = JOptionPane.YES_OPTION;
        try {
            String locked_user = f.getProperties().getProperty("EditLockUser");
            if (locked_user == null) {
                return n;
            }

            Object opts[] = new Object[3];
            opts[0] = new String(m_clientprops.getProperty("Yes.txt"));
            opts[1] = new String(m_clientprops.getProperty("No.txt"));
            opts[2] = new String(m_clientprops.getProperty("Cancel.txt"));
            String msg = EmailServerClientUtils.formatMessage("BreakLock2.txt", locked_user);
            n = JOptionPane.showOptionDialog(c, msg, EmailServerClientUtils.warningString(), JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE, null, opts, opts[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return n;
    }


    /**
     * Copies the whole remote stream into a new temp file in 100 KB reads and returns it; this
     * method does not delete it on success. If a read or write fails, both streams are closed, the
     * partial file is deleted and the error is rethrown.
     */
    public static File createTemporaryFile(BulkEmailServerRemoteStream tstream) throws Exception {

        long stime = System.currentTimeMillis();

        BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(tstream);
        File tfile = File.createTempFile("bes_temp_" + Long.toString(System.currentTimeMillis(), 36), ".bes");
        FileOutputStream w = new FileOutputStream(tfile);
        try {
            byte buffer[] = new byte[100 * 1024];
            int len = adapter.read(buffer);
            while (len != -1) {
                w.write(buffer, 0, len);
                len = adapter.read(buffer);
            }
        } catch (Exception e) {
            closeQuietly(w);
            closeQuietly(adapter);
            tfile.delete();
            throw e;
        }
        w.close();
        tstream.close();
        long etime = System.currentTimeMillis();

        // Timing is printed only when the system property sem.debug is true.
        if(Boolean.getBoolean("sem.debug")) {
            System.out.println("NOTE: File download from server took "+(etime-stime)+" milliseconds.");
        }
        return tfile;
    }

    /**
     * Closes s unless it is null and ignores any exception, so cleanup on an error path cannot
     * replace the original failure.
     */
    private static void closeQuietly(Closeable s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (Exception e) {
        }
    }

    /**
     * Carries the arguments of doDynamicClientPreview, so the progress dialog can call doPreview
     * by name with the dialog as its only argument.
     */
    public static class PreviewHelper {

        Component parent;
        BulkEmailServer server;
        BulkEmailServerConfig c;
        BulkEmailBroadcast b;
        InputStream xslStream;
        InputStream dataStream;
        Vector previewList;
        long formats;
        int version;

        /**
         * Runs the broadcast's XSL over the data stream, with tracking URLs and broadcast values
         * as stylesheet parameters. Output goes into a ClientPreviewOutputStream built for the
         * preview session and preview list. b must be a BulkEmailDynamicBroadcast, or the cast
         * sends control to the error path.
         */
        public void doPreview(ProgressDialog pdlg) {

            // Set once the normal path has closed the streams, so the error path closes the inputs
            // only if that has not happened.
            boolean closed = false;
            try {


                Transformer t = null;
                BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) b;

                TransformerFactory tFactory = TransformerFactory.newInstance();
                t = tFactory.newTransformer(new StreamSource(xslStream));

                String crumblet = c.getCrumbHREF();
                String tracker = c.getTrackerHREF();

                // check for server property override
                String crumbletOverride = server.getServerProperty("PublicCrumbletURL", null);
                if (crumbletOverride != null) {
                    crumblet = crumbletOverride;
                }

                // check for server property override (2)
                String trackerOverride = server.getServerProperty("PublicTrackerURL", null);
                if (trackerOverride != null) {
                    tracker = trackerOverride;
                }

                // Builds related URLs from the tracker: its last "redir" becomes "get", and then
                // the last "get" becomes "mget" or "pub". E.g. ".../redir" gives ".../get",
                // ".../mget" and ".../pub". The negative lookahead is what selects the last
                // occurrence.
                String linkResolver = tracker.replaceFirst("redir(?!.*redir)", "get");
                String mg = linkResolver.replaceFirst("get(?!.*get)", "mget");
                String pu = linkResolver.replaceFirst("get(?!.*get)", "pub");

                // Each URL parameter is the base URL with a short suffix such as p, mp or ap
                // appended directly.
                t.setParameter("crumblet", crumblet + "p");
                t.setParameter("sid", Long.toString(c.getSelfId()));
                t.setParameter("mcrumblet", crumblet + "mp");

                t.setParameter("tracker", tracker + "p");
                t.setParameter("atracker", tracker + "ap");
                t.setParameter("mtracker", tracker + "mp");
                t.setParameter("puburl", pu + "p");
                t.setParameter("mgetlink", mg + "p");
                t.setParameter("getlink", linkResolver + "p");
                t.setParameter("optout", c.getOptOutServletHREF() + "p");
                t.setParameter("rtable", db.getResponseTable());

                t.setParameter("rtable_s13", BulkEmailUtils.shift13(db.getResponseTable()));
                t.setParameter("moniker", b.getMoniker());
                t.setParameter("appid", b.getAppId());
                t.setParameter("jid", "client_jid");
                t.setParameter("audit_table", "_null_");
                t.setParameter("subject", b.getSubject());

                Session s = BulkEmailUtils.getPreviewSession(c);

                ClientPreviewOutputStream previewStream = new ClientPreviewOutputStream(this.server,
                        s,
                        "UTF-8", previewList, version, formats, b);

                t.transform(new StreamSource(dataStream),
                        new StreamResult(previewStream));

                // All three streams are closed before the error state is read.
                xslStream.close();
                dataStream.close();
                previewStream.close();
                closed = true;

                if (!previewStream.getErrorState()) {

                    // Only a run without errors bumps the preview version and saves the broadcast
                    // on the server.
                    b.setPreviewVersion(b.getPreviewVersion() + 1);
                    server.updateBroadcast(b);

                    String dumb_ass_msg;
                    // The confirmation appears only when the system property PreviewConfirmation
                    // is true. When PreviewList is also true, it adds each preview list entry on
                    // its own HTML line. The progress dialog is disposed before this modal message
                    // is shown.
                    if (Boolean.getBoolean("PreviewConfirmation")) {
                        dumb_ass_msg = EmailServerClientUtils.formatMessage("DAPreviewConfirmMsg.txt", b.getName());

                        if (Boolean.valueOf(Boolean.getBoolean("PreviewList")).booleanValue()) {
                            for (int i = 0; i < this.previewList.size(); i++) {
                                dumb_ass_msg += "<br>" + this.previewList.get(i).toString();
                            }
                            dumb_ass_msg += "<p><p>";
                        }

                        pdlg.dispose();

                        JOptionPane.showMessageDialog(this.parent, dumb_ass_msg,
                                EmailServerClientUtils.m_clientprops.getProperty("DAPreviewConfirmTit.txt"),
                                JOptionPane.INFORMATION_MESSAGE);


                    }
                }
            } catch (Exception e) {
                // On any failure the inputs are closed if still open, the progress dialog is
                // dismissed and the error is shown against parent.
                if (!closed) {
                    closeQuietly(xslStream);
                    closeQuietly(dataStream);
                }
                pdlg.dispose();
                EmailServerClientUtils.postExceptionDialog(parent, e);
            }
        }
    }

    /**
     * Packs the arguments into a PreviewHelper and has a progress dialog run its doPreview,
     * passing the dialog so doPreview can dispose it. The message and the title both use the
     * SendingPreviews.txt entry.
     */
    public static void doDynamicClientPreview(final Component parent,
            final BulkEmailServer server,
            final BulkEmailServerConfig c,
            final BulkEmailBroadcast b,
            final InputStream xslStream,
            final InputStream dataStream,
            final Vector previewList,
            final long formats,
            final int version
            ) throws Exception {


        PreviewHelper ph = new PreviewHelper();
        ph.parent = parent;
        ph.server = server;
        ph.c = c;
        ph.b = b;
        ph.xslStream = xslStream;
        ph.dataStream = dataStream;
        ph.previewList = previewList;
        ph.formats = formats;
        ph.version = version;


        String msg = m_clientprops.getProperty("SendingPreviews.txt");
        String tit = m_clientprops.getProperty("SendingPreviews.txt");

        ProgressDialog m_OpRequestUI = new ProgressDialog(parent, msg);
        m_OpRequestUI.setTitle(tit);
        m_OpRequestUI.setDelayBeforeProgressCancelDialog(333);


        Object plist[] = new Object[1];
        plist[0] = m_OpRequestUI;
        m_OpRequestUI.exec(ph, "doPreview", plist);

    }
    // for ui save 'last save' broadcast objects
    private static BulkEmailBroadcast m_broadcast = null;

    /**
     * Holds one broadcast for the whole client; a later call replaces it and null clears it.
     */
    public static void setLastBroadcast(BulkEmailBroadcast broadcast) {
        m_broadcast = broadcast;
    }

    public static BulkEmailBroadcast getLastBroadcast() {
        return m_broadcast;
    }

    private static BulkEmailBroadcastGroup m_group = null;

    public static void setLastGroup(BulkEmailBroadcastGroup group) {
        m_group = group;
    }

    public static BulkEmailBroadcastGroup getLastGroup() {
        return m_group;
    }

    /**
     * When the server's EmailAddressCheck property is off, asks whether to keep the address anyway
     * and returns true only on Yes. When it is on, shows the parse error and returns false.
     */
    public static boolean displayEmailAddressErrorDialog(BulkEmailServer server, Component comp, AddressException e, String addr) {
        Dialog d = EmailServerClientUtils.getParentDialog(comp);
        if (ServerProperties.getBoolean(server, "EmailAddressCheck") == false) {
            int n = JOptionPane.showConfirmDialog(d, EmailServerClientUtils.formatMessage("InvalidEmailAddress.txt", addr)
                    , m_clientprops.getProperty("Client.Warning.txt"),
                    JOptionPane.YES_NO_OPTION);
            if (n == JOptionPane.YES_OPTION) {
                return true;
            }
            return false;
        }
        JOptionPane.showMessageDialog(d, e.getLocalizedMessage(), m_clientprops.getProperty("Error.txt"), JOptionPane.ERROR_MESSAGE);
        return false;
    }

    /**
     * Checks only when the JVM system property EmailAddressCheck is true, and skips any value
     * containing "<xsl:". After a strict InternetAddress.parse it requires an @, a dot after the
     * first @, and no dot at the end.
     */
    public static void checkEmailAddress(String addr) throws AddressException {
        if (Boolean.getBoolean("EmailAddressCheck") == false) {
            return;
        }

        if (addr.indexOf("<xsl:") == -1) {
            String sendTo = addr;
            InternetAddress.parse(sendTo, true);
            if (addr.indexOf("@") == -1) {
                throw new AddressException(addr + ": Missing final '@domain'");
            }
            // The domain part starts at the first @ and includes it.
            String domain = sendTo.substring(addr.indexOf("@"));
            if (domain.indexOf(".") == -1) {
                throw new AddressException(addr + ": Incomplete domain");
            }
            if (domain.lastIndexOf(".") == domain.length() - 1) {
                throw new AddressException(addr + ": Invalid domain: ends with '.'");
            }
        }
    }
}
