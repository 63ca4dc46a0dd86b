package com.ralnoro.email.server;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.html.HtmlEncoder;
import com.ralnoro.email.render.RenderUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.BulkEmailTextResources;
import com.ralnoro.email.rmi.BulkEmailURLAuthenticator;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.rmi.ma.MAUtils;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssFeedSummary;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.send.PreviewOutputStream;
import com.ralnoro.email.send.SendServer;
import com.ralnoro.email.send.SendUtils;
import com.ralnoro.email.server.history.HistoryRecordImpl;
import com.ralnoro.email.server.standalone.ResourceGroupImpl;
import com.ralnoro.email.text.AltSyntaxParser;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProviderImpl;
import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.mail.Session;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static helpers of the server and its clients: install folders, message bundles, config, encoding,
 * tracking addresses, broadcast content and XML serialization.
 */
public class BulkEmailUtils
{

    // ----------------------------------------------------------------------
    // Paths, files and app layout
    // ----------------------------------------------------------------------

    /**
     * The folder objects handed out, by path: callers synchronize and wait on the throttle
     * folder, so every call for the same folder returns the same File.
     */
    private static Hashtable m_dirs = new Hashtable();

    /**
     * Gets the install root: the System property "bulkemail.home" (the start scripts pass
     * -Dbulkemail.home=...), else the working folder. "!BULK_HOME" in paths means this folder.
     *
     * @return the install root folder
     */
    public static File getAppHome()
    {
        String home = System.getProperty("bulkemail.home");

        if (home == null || home.trim().length() == 0)
            home = System.getProperty("user.dir");

        return new File(home.trim()).getAbsoluteFile();
    }

    /**
     * Gets a folder under the install root, creating it when asked and missing.
     */
    private static File getHomeDir(String name, boolean create)
    {
        String path = joinPath(getAppHome().getAbsolutePath(), name);
        File dir;

        synchronized (m_dirs)
        {
            dir = (File) m_dirs.get(path);

            if (dir == null)
            {
                dir = new File(path);
                m_dirs.put(path, dir);
            }
        }

        if (create && !dir.exists())
            dir.mkdirs();

        return dir;
    }

    /**
     * Gets the configuration folder (config.xml, server.properties, ...): &lt;home&gt;/config, or
     * &lt;home&gt;/nodeconfig on a grid node install.
     *
     * @return the configuration folder
     */
    public static File getConfigDir()
    {
        File nodeConfig = getHomeDir("nodeconfig", false);

        if (nodeConfig.isDirectory())
            return nodeConfig;

        return getHomeDir("config", false);
    }

    /**
     * Gets the log folder (server and audit logs), creating it if missing.
     *
     * @return &lt;home&gt;/logs
     */
    public static File getLogDir()
    {
        return getHomeDir("logs", true);
    }

    /**
     * Gets the server scratch folder (".bes") that the CleanupThread empties, creating it if
     * missing.
     *
     * @return &lt;home&gt;/.bes
     */
    public static File getTempDir()
    {
        return getHomeDir(".bes", true);
    }

    /**
     * Gets the report folder: the report *.xsl views and the adapter job folders.
     *
     * @return &lt;home&gt;/reports
     * @throws IOException never thrown here; kept for the callers that expect it
     */
    public static File getReportDir() throws IOException
    {
        return getHomeDir("reports", true);
    }

    /**
     * Gets the root of the RSS feed definition folders (&lt;moniker&gt;/feed.xml, ...), creating it
     * if missing (a feed folder is made with mkdir, one level only).
     *
     * @return &lt;home&gt;/feeds
     */
    public static File getRSSFeedDefDir()
    {
        return getHomeDir("feeds", true);
    }

    /**
     * Gets the folder of extra jars ("!BULK_HOME/jars").
     *
     * @return &lt;home&gt;/jars
     */
    public static File getJarsDir()
    {
        return getHomeDir("jars", false);
    }

    /**
     * Gets the library folder.
     *
     * @return &lt;home&gt;/lib
     */
    public static File getLibDir()
    {
        return getHomeDir("lib", false);
    }

    /**
     * Gets the throttled-send queue folder, creating it if missing.
     *
     * @return &lt;home&gt;/throttle
     */
    public static File getThrottleDir()
    {
        return getHomeDir("throttle", true);
    }

    /**
     * Gets the mail spool queue folder, creating it if missing.
     *
     * @return &lt;home&gt;/spool
     */
    public static File getSpoolDir()
    {
        return getHomeDir("spool", true);
    }

    /**
     * Gets the bounce/reply store, creating it if missing (one subfolder per category goes in it).
     *
     * @return &lt;home&gt;/bounces
     */
    public static File getBounceDir()
    {
        return getHomeDir("bounces", true);
    }

    /**
     * Gets the history root; &lt;history&gt;/&lt;moniker&gt;/ holds one XML file per run.
     *
     * @return &lt;home&gt;/history
     */
    public static File getHistoryDir()
    {
        return getHomeDir("history", true);
    }

    /**
     * Gets the folder of broadcast content files (&lt;moniker&gt;.txt/.html/.xsl).
     *
     * @return &lt;home&gt;/content
     */
    public static File getContentDir()
    {
        return getHomeDir("content", true);
    }

    /**
     * Gets the root group folder of the file broadcast store.
     *
     * @return &lt;home&gt;/broadcasts
     */
    public static File getBroadcastDir()
    {
        return getHomeDir("broadcasts", true);
    }

    /**
     * Gets the root of the resource library.
     *
     * @return &lt;home&gt;/resources
     */
    public static File getRootDir()
    {
        return getHomeDir("resources", true);
    }

    /**
     * Joins path parts left to right, leaving exactly one File.separator between two parts.
     *
     * @param parts the parts (usually two or three)
     * @return the joined path
     */
    public static String joinPath(String... parts)
    {
        String path = parts[0];

        for (int i = 1; i < parts.length; i++)
        {
            String part = parts[i];

            while (path.endsWith(File.separator))
                path = path.substring(0, path.length() - 1);

            while (part.startsWith(File.separator))
                part = part.substring(1);

            path = path + File.separator + part;
        }

        return path;
    }

    /**
     * Copies a remote stream into a new temporary file and returns it.
     *
     * @param rs the remote stream
     * @return the temporary file
     * @throws Exception when the stream cannot be read or the file written
     */
    public static File createTemporaryFile(BulkEmailServerRemoteStream rs) throws Exception
    {
        return EmailServerClientUtils.createTemporaryFile(rs);
    }

    // ----------------------------------------------------------------------
    // Text, messages and encoding
    // ----------------------------------------------------------------------

    /** The server message bundle (com.ralnoro.email.server.PropertyBundle), loaded once. */
    private static Properties m_props = null;

    /** The resource-type table of the resource library, loaded once. */
    private static Properties m_res_props = null;

    /**
     * Gets the server message bundle (com.ralnoro.email.server.PropertyBundle) for the default
     * locale. It is loaded once.
     *
     * @return the bundle, empty if it cannot be loaded
     */
    public static Properties getProperties()
    {
        if (m_props == null)
            m_props = getProperties(BulkEmailUtils.class);

        return m_props;
    }

    /**
     * Gets the message bundle "&lt;package of c&gt;.PropertyBundle" for the default locale.
     *
     * @param c a class of the package
     * @return the bundle, empty if it cannot be loaded
     */
    public static Properties getProperties(Class c)
    {
        return getProperties(c, Locale.getDefault());
    }

    /**
     * Gets the message bundle "&lt;package of c&gt;.PropertyBundle" for the given locale.
     *
     * @param c a class of the package
     * @param l the locale
     * @return the bundle, empty if it cannot be loaded
     */
    public static Properties getProperties(Class c, Locale l)
    {
        try
        {
            return new BulkEmailTextResources(l, c);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new Properties();
        }
    }

    /**
     * Gets the resource-type table of the resource library ("&lt;type&gt;_Icon",
     * "&lt;type&gt;_MimeType"), read from com/ralnoro/email/server/ResourceTypes.properties. Empty
     * when there is none, so the callers' defaults apply.
     *
     * @return the table
     * @throws Exception when the table cannot be read
     */
    public static Properties getResourceProperties() throws Exception
    {
        if (m_res_props == null)
        {
            Properties props = new Properties();
            InputStream input =
                BulkEmailUtils.class.getResourceAsStream("ResourceTypes.properties");

            if (input != null)
            {
                try
                {
                    props.load(input);
                }
                finally
                {
                    input.close();
                }
            }

            m_res_props = props;
        }

        return m_res_props;
    }

    /**
     * Formats a message of the server bundle with MessageFormat.
     *
     * @param key the message key
     * @param args the arguments
     * @return the message, "" when the key is missing or the pattern is bad
     */
    public static String formatMessage(String key, Object... args)
    {
        String pattern = getProperties().getProperty(key);

        if (pattern == null)
            return "";

        try
        {
            return MessageFormat.format(pattern, args);
        }
        catch (IllegalArgumentException e)
        {
            return "";
        }
    }

    /**
     * Gets the stack trace of a throwable as a String.
     *
     * @param t the throwable
     * @return its stack trace
     */
    public static String exceptionString(Throwable t)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        t.printStackTrace(pw);
        pw.flush();

        return sw.toString();
    }

    /**
     * Escapes the XML/HTML special characters: &amp; &lt; &gt; &quot; and ' (as &amp;#39;).
     *
     * @param s the text
     * @return the escaped text ("" for null)
     */
    public static String escape(String s)
    {
        if (s == null)
            return "";

        StringBuffer sb = new StringBuffer(s.length() + 16);

        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);

            switch (c)
            {
                case '&' :
                    sb.append("&amp;");
                    break;
                case '<' :
                    sb.append("&lt;");
                    break;
                case '>' :
                    sb.append("&gt;");
                    break;
                case '"' :
                    sb.append("&quot;");
                    break;
                case '\'' :
                    sb.append("&#39;");
                    break;
                default :
                    sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * ROT13 on the letters of s; applying it twice gives s back.
     *
     * @param s the text
     * @return the shifted text
     */
    public static String shift13(String s)
    {
        if (s == null)
            return null;

        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            char c = chars[i];

            if (c >= 'a' && c <= 'z')
                chars[i] = (char) ('a' + (c - 'a' + 13) % 26);
            else if (c >= 'A' && c <= 'Z')
                chars[i] = (char) ('A' + (c - 'A' + 13) % 26);
        }

        return new String(chars);
    }

    /**
     * The "{sas001}" encoding of s (SecurityUtils.encodePassword) without its prefix, URL-encoded
     * for a query string. The opt-out servlets put "{sas001}" back in front and decode it.
     *
     * @param s the text (an e-mail address)
     * @return the encoded text
     */
    public static String shift64(String s)
    {
        if (s == null)
            return null;

        String encoded = SecurityUtils.encodePassword(s).substring("{sas001}".length());

        return URLEncoder.encode(encoded, StandardCharsets.UTF_8);
    }

    /**
     * Reads the whole stream as a String in the platform charset, then closes the stream.
     *
     * @param in the stream
     * @return its text, null when it cannot be read
     */
    public static String getStreamString(InputStream in)
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            return new String(out.toByteArray());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Closes a started process's input and reads its output and error to their ends, the error on
     * a thread of its own, so that neither pipe fills and holds the process up.
     *
     * @param p the process
     * @return its output and its error text
     */
    public static String[] getProcessOutput(Process p) throws Exception
    {
        p.getOutputStream().close();
        final String[] output = new String[2];
        final InputStream es = p.getErrorStream();
        Thread errReader = new Thread()
        {
            public void run()
            {
                output[1] = getStreamString(es);
            }
        };
        errReader.start();
        output[0] = getStreamString(p.getInputStream());
        errReader.join();
        return output;
    }

    /**
     * Reads the whole stream as a String in the given charset, then closes the stream.
     *
     * @param in the stream
     * @param enc the charset
     * @return its text, null when it cannot be read or the charset is unknown
     */
    public static String getStreamString(InputStream in, String enc)
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            return new String(out.toByteArray(), enc);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the whole Reader line by line; the lines are joined with '\n' and no newline is
     * added after the last one.
     *
     * @param r the reader
     * @return its text ("" for a null reader; what was read before a read error)
     * @throws Exception never thrown here
     */
    public static String getReaderString(Reader r) throws Exception
    {
        StringBuffer text = new StringBuffer();

        if (r != null)
        {
            try
            {
                BufferedReader reader = new BufferedReader(r);
                String line;
                boolean first = true;

                while ((line = reader.readLine()) != null)
                {
                    if (!first)
                        text.append('\n');

                    text.append(line);
                    first = false;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return text.toString();
    }

    /**
     * Copies the stream until EOF, then closes both streams.
     *
     * @param in the source
     * @param out the destination
     * @throws Exception when reading or writing fails
     */
    public static void copyStream(InputStream in, OutputStream out) throws Exception
    {
        byte[] buffer = new byte[8192];

        try
        {
            int n = in.read(buffer);

            while (n != -1)
            {
                out.write(buffer, 0, n);
                n = in.read(buffer);
            }

            out.flush();
        }
        finally
        {
            in.close();
            out.close();
        }
    }

    /**
     * Copies line by line, each line ended by the platform line separator, then closes the
     * writer.
     *
     * @param r the source
     * @param w the destination
     * @throws Exception when reading or writing fails
     */
    public static void copyUtil(Reader r, Writer w) throws Exception
    {
        BufferedReader reader = new BufferedReader(r);
        BufferedWriter writer = new BufferedWriter(w);
        String line;

        while ((line = reader.readLine()) != null)
        {
            writer.write(line);
            writer.newLine();
        }

        writer.flush();
        writer.close();
    }

    /**
     * Reads the stream to EOF, closes it and returns the byte count.
     *
     * @param in the stream
     * @return the number of bytes read
     * @throws Exception when reading fails
     */
    public static long getStreamSize(InputStream in) throws Exception
    {
        byte[] buffer = new byte[8192];
        long size = 0;

        try
        {
            int n = in.read(buffer);

            while (n != -1)
            {
                size += n;
                n = in.read(buffer);
            }
        }
        finally
        {
            in.close();
        }

        return size;
    }

    /**
     * Parses an XML document (DOM, JAXP).
     *
     * @param in the XML stream
     * @return the document
     * @throws Exception when it cannot be parsed
     */
    public static Document parseXML(InputStream in) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        return builder.parse(in);
    }

    /**
     * Parses an XML document from a URL.
     *
     * @param u the URL
     * @return the document
     * @throws Exception when it cannot be read or parsed
     */
    public static Document parseXML(URL u) throws Exception
    {
        InputStream input = new BufferedInputStream(u.openStream());

        try
        {
            return parseXML(input);
        }
        finally
        {
            input.close();
        }
    }

    /**
     * Formats a time as an RFC-822 date (for RSS).
     *
     * @param time the time in milliseconds
     * @return e.g. "Tue, 01 Dec 2026 10:00:00 +0000"
     * @throws Exception never thrown here
     */
    public static String format822Date(long time) throws Exception
    {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

        return format.format(new Date(time));
    }

    /**
     * Gets the time-zone labels, each "&lt;zone ID&gt; (&lt;display name&gt;)", sorted by ID.
     *
     * @param l the locale of the display names
     * @return the labels
     */
    public static Vector getZonesVector(Locale l)
    {
        String[] ids = TimeZone.getAvailableIDs();
        Vector zones = new Vector();

        Arrays.sort(ids);

        for (int i = 0; i < ids.length; i++)
            zones.addElement(getZoneLabel(TimeZone.getTimeZone(ids[i]), l));

        return zones;
    }

    /**
     * Gets the time zones by the labels of getZonesVector.
     *
     * @param l the locale of the display names
     * @return label -&gt; TimeZone
     */
    public static Hashtable getZonesHash(Locale l)
    {
        String[] ids = TimeZone.getAvailableIDs();
        Hashtable zones = new Hashtable();

        for (int i = 0; i < ids.length; i++)
        {
            TimeZone zone = TimeZone.getTimeZone(ids[i]);
            zones.put(getZoneLabel(zone, l), zone);
        }

        return zones;
    }

    /**
     * The label of a time zone: its ID, then its display name.
     */
    private static String getZoneLabel(TimeZone zone, Locale l)
    {
        return zone.getID() + " (" + zone.getDisplayName(l) + ")";
    }

    /**
     * Keeps only the digits of a phone number, and a leading "+".
     *
     * @param s the number as typed
     * @return the stripped number
     * @throws Exception never thrown here
     */
    public static String stripPhoneNumber(String s) throws Exception
    {
        if (s == null)
            return null;

        String t = s.trim();
        StringBuffer sb = new StringBuffer();

        if (t.startsWith("+"))
            sb.append('+');

        for (int i = 0; i < t.length(); i++)
        {
            char c = t.charAt(i);

            if (Character.isDigit(c))
                sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Splits a cc/bcc list (separated by commas or semicolons) into address Strings.
     *
     * @param s the list
     * @return the addresses, trimmed, without empty entries
     * @throws Exception never thrown here
     */
    public static Vector parseAddressList(String s) throws Exception
    {
        Vector addresses = new Vector();

        if (s == null)
            return addresses;

        // a template line "!EM_CC! a@b, c@d" starts with its marker
        if (s.startsWith("!EM_") && s.indexOf('!', 1) > 0)
            s = s.substring(s.indexOf('!', 1) + 1);

        StringTokenizer st = new StringTokenizer(s, ",;");

        while (st.hasMoreTokens())
        {
            String address = st.nextToken().trim();

            if (address.length() > 0)
                addresses.addElement(address);
        }

        return addresses;
    }

    /**
     * Checks a recipient address (only when the EmailAddressCheck property is true; addresses
     * holding XSL are not checked).
     *
     * @param addr the address
     * @throws Exception an AddressException when the address is invalid
     */
    public static void checkEmailAddress(String addr) throws Exception
    {
        EmailServerClientUtils.checkEmailAddress(addr);
    }


    // ----------------------------------------------------------------------
    // Server config, session, misc
    // ----------------------------------------------------------------------

    /**
     * The logging level of the server configuration, kept by setLoggingLevel.
     */
    private static int m_logging_level = 0;

    /**
     * The last value handed out by getUniqueMoniker.
     */
    private static long m_last_moniker = 0;

    /**
     * Keeps the logging level of the loaded configuration.
     *
     * @param level the logging level (0-3)
     */
    public static void setLoggingLevel(int level)
    {
        m_logging_level = level;
    }

    /**
     * Gets a unique, strictly increasing number for new monikers. It is the current time in
     * milliseconds; when the System property BaseMonikerTime is set it counts 10 ms steps since
     * that base, as the broadcast monikers of the file store do.
     *
     * @return the unique number (callers print it in base 36)
     */
    public static synchronized long getUniqueMoniker()
    {
        long v = System.currentTimeMillis();

        try
        {
            String baseStr = System.getProperty("BaseMonikerTime", null);
            if (baseStr != null)
            {
                v = (v - Long.parseLong(baseStr)) / 10;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Two calls within the same time step still get different numbers.
        if (v <= m_last_moniker)
            v = m_last_moniker + 1;

        m_last_moniker = v;
        return v;
    }

    /**
     * Sets the Swing look and feel of the platform before dialogs are shown.
     */
    public static void getLAF()
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows a fatal start-up error in a modal dialog. Without a display nothing is shown (the
     * callers print the message themselves).
     *
     * @param msg the message
     */
    public static void postFatalMessage(String msg)
    {
        if (GraphicsEnvironment.isHeadless())
            return;

        try
        {
            getLAF();
            JOptionPane.showMessageDialog(
                null,
                msg,
                getProperties().getProperty("StartupError.txt"),
                JOptionPane.ERROR_MESSAGE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Gets a mail session for notices, proofs and forwards, built from the first configured send
     * server. The session does not go through the spooler.
     *
     * @param c the server configuration, or null for the running server's configuration
     * @return the session, or null when none can be made
     */
    public static Session getPreviewSession(BulkEmailServerConfig c)
    {
        Session mailSession = null;

        try
        {
            if (c == null)
                c = SupervisorThread.getConfig();

            Vector serverList = c.getEmailServers();
            SendServer s = (SendServer) serverList.get(0);

            // Cloned so the session gets its own copy of the server's properties.
            Properties p = (Properties) s.getServerProperties().clone();
            mailSession = Session.getInstance(p, s.getAuthenticator());
            SendUtils.setSessionSMTPDriver(mailSession, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            mailSession = null;
        }

        return mailSession;
    }

    /**
     * Looks up a broadcast through the server's broadcast factory.
     *
     * @param ctx the user context, or null for internal use
     * @param moniker the broadcast moniker
     * @return the broadcast
     * @throws RemoteException when the lookup fails
     */
    public static BulkEmailBroadcast getBroadcast(BulkEmailServerUserContext ctx, String moniker) throws RemoteException
    {
        return SupervisorThread.getBroadcastFactory().lookupBroadcast(ctx, moniker);
    }

    /**
     * Gets the history records of the completed runs of a broadcast.
     *
     * @param moniker the broadcast moniker
     * @return a Vector of HistoryRecordImpl, oldest first
     * @throws RemoteException never thrown here; declared for the remote callers
     */
    public static Vector getHistoryRecords(String moniker) throws RemoteException
    {
        return readHistoryRecords(moniker, true);
    }

    /**
     * Gets every history record of a broadcast (all runs, RSS schedule records, ...).
     *
     * @param moniker the broadcast moniker
     * @return a Vector of HistoryRecordImpl, oldest first
     */
    public static Vector getAllHistoryRecords(String moniker)
    {
        return readHistoryRecords(moniker, false);
    }

    /**
     * Reads the records of <history>/<moniker>/*.xml in file name order. A file that can't be
     * read is printed and skipped.
     */
    private static Vector readHistoryRecords(String moniker, boolean completedOnly)
    {
        Vector records = new Vector();

        File dir = new File(joinPath(getHistoryDir().getAbsolutePath(), moniker));
        File[] files = dir.listFiles();
        if (files == null)
            return records;

        Arrays.sort(files);

        for (int i = 0; i < files.length; i++)
        {
            if (!files[i].isFile() || !files[i].getName().toLowerCase().endsWith(".xml"))
                continue;

            try
            {
                HistoryRecordImpl h = new HistoryRecordImpl(files[i].getAbsolutePath());
                if (h.getMoniker() == null || h.getMoniker().length() == 0)
                    h.setMoniker(moniker);

                if (!completedOnly || "Completed".equalsIgnoreCase(h.getStatus()))
                    records.add(h);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return records;
    }

    /**
     * Writes a history record to <history>/<moniker>/<unique>.xml and saves the broadcast (its
     * last execution time) through the broadcast factory. Failures are printed.
     *
     * @param b the broadcast
     * @param h the record
     */
    public static void writeHistoryRecord(BulkEmailBroadcast b, HistoryRecordImpl h)
    {
        try
        {
            if (h.getMoniker() == null || h.getMoniker().length() == 0)
                h.setMoniker(b.getMoniker());

            File dir = new File(joinPath(getHistoryDir().getAbsolutePath(), b.getMoniker()));
            dir.mkdirs();

            File f = new File(joinPath(dir.getAbsolutePath(),
                Long.toString(getUniqueMoniker(), 36) + ".xml"));

            OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
            try
            {
                w.write(h.generateXML());
            }
            finally
            {
                w.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            SupervisorThread.getBroadcastFactory().updateBroadcast(null, b);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Gets the server's numeric id on the tracking tier.
     *
     * @param s the server
     * @return the id, -1 when it could not be registered
     * @throws RemoteException when the server can't be reached
     */
    public static long getSelfId(BulkEmailServer s) throws RemoteException
    {
        return s.getConfigObject().getSelfId();
    }

    /**
     * Registers the "{sas001}"-encoded "host:port" of this server as a link with the tracking
     * tier's link table and returns that link's id. The web tier resolves the id back to the
     * server (TextLinkManager.getLink, SecurityUtils.decodePassword).
     *
     * @param c the server configuration (gives the link resolver servlet)
     * @param host the host name the web tier reaches the server by
     * @param port the RMI port
     * @return the id, or -1 when the tracking tier can't be reached
     */
    public static long getSelfId(BulkEmailServerConfig c, String host, int port)
    {
        try
        {
            String servlet = c.getLinkResolverHREF().replaceFirst("get(?!.*get)", "reglink");
            return getLinkIdFromServlet(SecurityUtils.encodePassword(host + ":" + port), servlet);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return -1;
    }

    // ----------------------------------------------------------------------
    // JDBC helpers
    // ----------------------------------------------------------------------

    /**
     * Opens a connection to a data provider (the password is decoded).
     *
     * @param p the provider
     * @return the connection
     * @throws Exception when the driver can't be loaded or the connection fails
     */
    public static Connection getDataConnection(BulkEmailDataProvider p) throws Exception
    {
        return JDBCUtils.getDataConnection(castProvider(p));
    }

    /**
     * Copies a data provider into a JDBCDataProvider.
     *
     * @param p the provider
     * @return the copy, null for null
     */
    public static JDBCDataProvider castProvider(BulkEmailDataProvider p)
    {
        if (p == null)
            return null;

        return new JDBCDataProviderImpl(
            p.getConnectionName(),
            p.getDriver(),
            p.getURI(),
            p.getUserID(),
            p.getPassword(),
            p.getProperties());
    }

    /**
     * Copies a JDBCDataProvider into a data provider.
     *
     * @param p the provider
     * @return the copy, null for null
     */
    public static BulkEmailDataProvider castProvider(JDBCDataProvider p)
    {
        if (p == null)
            return null;

        return new BulkEmailDataProviderImpl(
            p.getConnectionName(),
            p.getDriver(),
            p.getURI(),
            p.getUserID(),
            p.getPassword(),
            p.getProperties());
    }

    /**
     * Gets the column names of a table, upper case.
     *
     * @param p the provider
     * @param table the table
     * @return a Vector of Strings
     * @throws RemoteException when the table can't be read
     */
    public static Vector getTableColumns(BulkEmailDataProvider p, String table) throws RemoteException
    {
        Connection c = null;

        try
        {
            c = getDataConnection(p);
            return JDBCUtils.getTableColumns(c, table, true);
        }
        catch (Exception e)
        {
            throw new RemoteException(e.getMessage());
        }
        finally
        {
            closeConnection(c);
        }
    }

    /**
     * Checks that a table has a column.
     *
     * @param p the provider
     * @param table the table
     * @param column the column name (case is ignored)
     * @throws Exception when the table can't be read or has no such column
     */
    public static void verifyColumn(BulkEmailDataProvider p, String table, String column) throws Exception
    {
        Vector columns = getTableColumns(p, table);

        if (column == null || !columns.contains(column.toUpperCase()))
            throw new Exception("Column " + column + " was not found in table " + table + ".");
    }

    /**
     * Checks that a table can be read.
     *
     * @param p the provider
     * @param table the table
     * @throws Exception when it can't
     */
    public static void validateTable(BulkEmailDataProvider p, String table) throws Exception
    {
        getTableColumns(p, table);
    }

    /**
     * Checks a response table: when it exists, the tracked variables missing from it are added;
     * when it does not, it is created with the columns the tracking tier writes (JAVATIME,
     * BESSTIME, BESSEVENT) and the tracked variables.
     *
     * @param p the response provider
     * @param table the table
     * @param trackedVars the tracked variable names (may be null)
     * @throws Exception when the table can neither be read nor created
     */
    public static void validateResponseTable(BulkEmailDataProvider p, String table, Vector trackedVars) throws Exception
    {
        Connection c = getDataConnection(p);

        try
        {
            Vector columns = null;
            try
            {
                columns = JDBCUtils.getTableColumns(c, table, true);
            }
            catch (Exception e)
            {
                columns = null;
            }

            Statement stmt = c.createStatement();
            try
            {
                if (columns == null)
                {
                    StringBuffer sql = new StringBuffer("CREATE TABLE " + table);
                    sql.append(" (JAVATIME DOUBLE,BESSTIME varchar(32),BESSEVENT varchar(32)");
                    for (int i = 0; trackedVars != null && i < trackedVars.size(); i++)
                    {
                        String name = trackedVars.get(i).toString().trim().toUpperCase();
                        if (name.equals("JAVATIME") || name.equals("BESSTIME") || name.equals("BESSEVENT"))
                            continue;
                        sql.append("," + name + " varchar(255)");
                    }
                    sql.append(")");

                    try
                    {
                        stmt.execute(sql.toString());
                    }
                    catch (Exception e)
                    {
                        // Some databases have no DOUBLE type.
                        stmt.execute(sql.toString().replaceAll("JAVATIME DOUBLE", "JAVATIME NUMERIC"));
                    }
                }
                else
                {
                    for (int i = 0; trackedVars != null && i < trackedVars.size(); i++)
                    {
                        String name = trackedVars.get(i).toString().trim().toUpperCase();
                        if (!columns.contains(name))
                            stmt.execute("ALTER TABLE " + table + " ADD " + name + " varchar(255)");
                    }
                }
            }
            finally
            {
                stmt.close();
            }
        }
        finally
        {
            closeConnection(c);
        }
    }

    /**
     * Checks (or creates) the response table of an RSS feed.
     *
     * @param p the response provider
     * @param table the table
     * @throws Exception when the table can neither be read nor created
     */
    public static void validateRssResponseTable(BulkEmailDataProvider p, String table) throws Exception
    {
        validateResponseTable(p, table, null);
    }

    /**
     * Checks (or creates) the table the bounce manager writes replies to.
     *
     * @param p the provider
     * @param table the table
     * @throws Exception when the table can neither be read nor created
     */
    public static void validateReplyTable(BulkEmailDataProvider p, String table) throws Exception
    {
        validateResponseTable(p, table, null);
    }

    /**
     * Creates indexes on the MA/CI id columns (SUBJECT_ID columns, RESPTRACKING_CD) of a
     * broadcast table, which the publication servlets look rows up by. An index that can't be
     * created (it exists already, say) is skipped.
     *
     * @param p the provider
     * @param table the table
     * @throws Exception when the table can't be read
     */
    public static void createIndexForMAFields(BulkEmailDataProvider p, String table) throws Exception
    {
        Connection c = getDataConnection(p);

        try
        {
            Vector columns = JDBCUtils.getTableColumns(c, table, true);

            for (int i = 0; i < columns.size(); i++)
            {
                String column = (String) columns.get(i);
                if (column.indexOf("SUBJECT_ID") == -1 && !column.equals("RESPTRACKING_CD"))
                    continue;

                String index = "IX" + Integer.toHexString(table.toUpperCase().hashCode()) + "_" + i;
                Statement stmt = c.createStatement();
                try
                {
                    stmt.execute("CREATE INDEX " + index + " ON " + table + " (" + column + ")");
                }
                catch (Exception e)
                {
                    // already indexed or not supported
                }
                finally
                {
                    stmt.close();
                }
            }
        }
        finally
        {
            closeConnection(c);
        }
    }

    /**
     * Counts the rows of a table per value of a column and adds the counts into dist
     * (value -> count as a String).
     *
     * @param dist the distribution to add to
     * @param p the provider
     * @param table the table
     * @param column the column
     * @param where the where clause (without WHERE), may be null or empty
     * @throws Exception when the query fails
     */
    public static void getVarDistribution(Properties dist, BulkEmailDataProvider p, String table, String column, String where) throws Exception
    {
        String sql = "SELECT " + column + ", COUNT(*) FROM " + table;
        if (where != null && where.trim().length() > 0)
            sql += " WHERE " + where;
        sql += " GROUP BY " + column;

        Connection c = getDataConnection(p);

        try
        {
            Statement stmt = c.createStatement();
            try
            {
                ResultSet rs = stmt.executeQuery(sql);
                while (rs.next())
                {
                    String value = rs.getString(1);
                    if (value == null)
                        value = "";
                    long count = rs.getLong(2);

                    String old = dist.getProperty(value);
                    if (old != null)
                        count += Long.parseLong(old);

                    dist.setProperty(value, Long.toString(count));
                }
                rs.close();
            }
            finally
            {
                stmt.close();
            }
        }
        finally
        {
            closeConnection(c);
        }
    }

    /**
     * Closes a connection, printing any failure.
     */
    private static void closeConnection(Connection c)
    {
        try
        {
            if (c != null)
                c.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // ----------------------------------------------------------------------
    // Tracking tier / HTTP
    // ----------------------------------------------------------------------

    /**
     * The link that makes the tracking and opt-out servlets answer with their data source.
     */
    private static final String MASKED_DSN_LINK = "EE4ED93910893E4E0EDA38F80DDB736D";

    /**
     * Sends a GET and reads the reply to its end.
     *
     * @param url the URL
     * @return true when the server answers with a status below 400
     * @throws Exception when the URL is malformed or the server can't be reached
     */
    public static boolean testURL(String url) throws Exception
    {
        URLConnection conn = new URL(url).openConnection();
        conn.setUseCaches(false);

        if (conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getResponseCode() >= 400)
        {
            ((HttpURLConnection) conn).disconnect();
            return false;
        }

        InputStream in = conn.getInputStream();
        getStreamSize(in);
        in.close();
        return true;
    }

    /**
     * Checks that the redirect servlet answers and sends the browser on to link.
     *
     * @param redir the redirect servlet URL
     * @param link the link to be redirected to
     * @return true when the servlet redirects to the link
     * @throws Exception when the servlet can't be reached
     */
    public static boolean testTrackingServlet(String redir, String link) throws Exception
    {
        // The servlet decodes the link once more itself, so it is encoded twice.
        String escLink = URLEncoder.encode(URLEncoder.encode(link, "UTF-8"), "UTF-8");

        HttpURLConnection conn = (HttpURLConnection) new URL(redir + "?link=" + escLink).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);

        int code = conn.getResponseCode();
        String target = conn.getHeaderField("Location");
        // Links with a '#' are sent on with a Refresh header.
        if (target == null)
            target = conn.getHeaderField("Refresh");
        conn.disconnect();

        return (code < 400 && target != null && target.indexOf(link) != -1);
    }

    /**
     * Asks a tracking-tier servlet for its data source and returns the reply's root element.
     */
    private static Element getMaskedDSN(String href) throws Exception
    {
        URL u = new URL(href + "?link=" + MASKED_DSN_LINK);
        InputStream in = new BulkEmailURLAuthenticator(u).openStream();

        try
        {
            Document doc = parseXML(in);
            return doc.getDocumentElement();
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Gets the decoded text of the named child element of a masked data source reply.
     */
    private static String getMaskedValue(Element root, String name) throws Exception
    {
        NodeList list = root.getElementsByTagName(name);
        if (list.getLength() == 0)
            throw new Exception("The tracking server's reply has no " + name + " element.");

        return SecurityUtils.decodePassword(list.item(0).getTextContent().trim());
    }

    /**
     * Builds the data provider of a masked data source reply.
     */
    private static BulkEmailDataProvider getMaskedProvider(Element root) throws Exception
    {
        return new BulkEmailDataProviderImpl(
            getMaskedValue(root, "A4C7ED0D25919CE246EEFA6A55F274D4"),
            getMaskedValue(root, "A4980B72B27BC768209D17A9C"),
            getMaskedValue(root, "D2E379211E4E5412062573FA"),
            getMaskedValue(root, "FF136F581214E663364802EA"));
    }

    /**
     * Gets the response data source of the tracking (redirect) servlet.
     *
     * @param trackerHref the redirect servlet URL
     * @return the provider
     * @throws Exception when the servlet can't be reached or its reply can't be read
     */
    public static BulkEmailDataProvider getServletProvider(String trackerHref) throws Exception
    {
        return getMaskedProvider(getMaskedDSN(trackerHref));
    }

    /**
     * Gets the data source of the opt-out servlet.
     *
     * @param optoutHref the opt-out servlet URL
     * @return the provider
     * @throws Exception when the servlet can't be reached or its reply can't be read
     */
    public static BulkEmailDataProvider getOptOutProvider(String optoutHref) throws Exception
    {
        return getMaskedProvider(getMaskedDSN(optoutHref));
    }

    /**
     * Gets the opt-out table of the opt-out servlet.
     *
     * @param optoutHref the opt-out servlet URL
     * @return the table name
     * @throws Exception when the servlet can't be reached or its reply can't be read
     */
    public static String getOptOutTable(String optoutHref) throws Exception
    {
        return getMaskedValue(getMaskedDSN(optoutHref), "A3474A195C59156619A7F8B1");
    }

    /**
     * Sends a request to the RegisterTextLink servlet and returns the reply's root element; a
     * reply holding an Exception element throws its text.
     */
    private static Element getRegisterTextLinkReply(String request) throws Exception
    {
        InputStream in = new BulkEmailURLAuthenticator(new URL(request)).openStream();
        Element root = null;

        try
        {
            root = parseXML(in).getDocumentElement();
        }
        finally
        {
            in.close();
        }

        NodeList list = root.getElementsByTagName("Exception");
        if (list.getLength() > 0)
            throw new Exception(list.item(0).getTextContent().trim());

        return root;
    }

    /**
     * Registers a link with the tracking tier's link table.
     *
     * @param link the link
     * @param servlet the RegisterTextLink servlet URL
     * @return the link's id
     * @throws Exception when the servlet can't be reached or reports an error
     */
    public static int getLinkIdFromServlet(String link, String servlet) throws Exception
    {
        Element root = getRegisterTextLinkReply(servlet + "?link=" + URLEncoder.encode(link, "UTF-8"));

        NodeList list = root.getElementsByTagName("Id");
        if (list.getLength() == 0)
            throw new Exception("No link id was returned by " + servlet + ".");

        return Integer.parseInt(list.item(0).getTextContent().trim());
    }

    /**
     * Looks up the link registered under an id.
     *
     * @param id the link id
     * @param servlet the RegisterTextLink servlet URL
     * @return the link
     * @throws Exception when the servlet can't be reached or reports an error
     */
    public static String getLinkFromId(Long id, String servlet) throws Exception
    {
        Element root = getRegisterTextLinkReply(servlet + "?id=" + id);

        NodeList list = root.getElementsByTagName("Link");
        if (list.getLength() == 0)
            throw new Exception("No link was returned by " + servlet + " for id " + id + ".");

        return list.item(0).getTextContent().trim();
    }

    /**
     * Registers a link and builds the base of its tracked (indexed) form:
     * get?id=<linkId>.-1:-<moniker>:<shift13(responseTable)>.
     *
     * @param link the link
     * @param servlet the RegisterTextLink servlet URL (its "reglink" becomes "get")
     * @param monikerNoPrefix the moniker without its prefix
     * @param responseTable the response table
     * @return the link base
     * @throws Exception when the link can't be registered
     */
    public static String getIndexedLinkBase(String link, String servlet, String monikerNoPrefix, String responseTable) throws Exception
    {
        int id = getLinkIdFromServlet(link, servlet);
        String get = servlet.replaceAll("reglink", "get");

        return get + "?id=" + id + ".-1:-" + monikerNoPrefix + ":" + shift13(responseTable);
    }

    /**
     * Posts a form body and returns the reply stream.
     *
     * @param url the URL
     * @param params the form-encoded body
     * @return the reply stream (the caller closes it)
     * @throws Exception when the post fails
     */
    public static InputStream postThis(String url, String params) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        OutputStream out = conn.getOutputStream();
        out.write(params.getBytes("UTF-8"));
        out.close();

        return conn.getInputStream();
    }

    /**
     * Posts the parameters form-encoded (SMS gateway) and returns the reply text.
     *
     * @param url the URL
     * @param params the parameters
     * @return the reply
     * @throws Exception when the post fails
     */
    public static String postURL(String url, Properties params) throws Exception
    {
        StringBuffer body = new StringBuffer();

        for (Enumeration e = params.propertyNames(); e.hasMoreElements();)
        {
            String name = (String) e.nextElement();
            if (body.length() > 0)
                body.append("&");
            body.append(URLEncoder.encode(name, "UTF-8"));
            body.append("=");
            body.append(URLEncoder.encode(params.getProperty(name), "UTF-8"));
        }

        return sendWithHTTPPost(url, body.toString());
    }

    /**
     * Builds the ASP query string: every parameter, and for a batch the recipients joined by
     * commas under the recipient parameter.
     *
     * @param enc the character set of the values
     * @param params the parameters
     * @param to the name of the recipient parameter
     * @param recipients the batched recipients (empty when not batching)
     * @return the query string
     * @throws Exception when the character set is not supported
     */
    public static String prepareParameters(String enc, Properties params, String to, List<String> recipients) throws Exception
    {
        StringBuffer b = new StringBuffer();

        for (Enumeration e = params.propertyNames(); e.hasMoreElements();)
        {
            String name = (String) e.nextElement();
            if (b.length() > 0)
                b.append("&");
            b.append(URLEncoder.encode(name, enc));
            b.append("=");
            b.append(URLEncoder.encode(params.getProperty(name), enc));
        }

        if (recipients != null && recipients.size() > 0)
        {
            StringBuffer r = new StringBuffer();
            for (int i = 0; i < recipients.size(); i++)
            {
                if (i > 0)
                    r.append(",");
                r.append(recipients.get(i));
            }
            if (b.length() > 0)
                b.append("&");
            b.append(URLEncoder.encode(to, enc));
            b.append("=");
            b.append(URLEncoder.encode(r.toString(), enc));
        }

        return b.toString();
    }

    /**
     * Builds the ASP GET request: baseURL?parameters.
     *
     * @param baseURL the ASP URL
     * @param enc the character set of the values
     * @param params the parameters
     * @param to the name of the recipient parameter
     * @param recipients the batched recipients
     * @return the request URL
     * @throws Exception when the character set is not supported
     */
    public static String prepareRequest(String baseURL, String enc, Properties params, String to, List<String> recipients) throws Exception
    {
        return baseURL + "?" + prepareParameters(enc, params, to, recipients);
    }

    /**
     * Sends a request and returns the reply text.
     */
    private static String sendHTTP(String url, String body) throws Exception
    {
        InputStream in = null;

        if (body == null)
        {
            URLConnection conn = new URL(url).openConnection();
            conn.setUseCaches(false);
            in = conn.getInputStream();
        }
        else
        {
            in = postThis(url, body);
        }

        try
        {
            return getStreamString(in, "UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Sends a GET and returns the reply text.
     *
     * @param request the request URL
     * @return the reply
     * @throws Exception when the request fails
     */
    public static String sendWithHTTPGet(String request) throws Exception
    {
        return sendHTTP(request, null);
    }

    /**
     * Sends a GET over HTTPS and returns the reply text.
     *
     * @param request the request URL
     * @return the reply
     * @throws Exception when the request fails
     */
    public static String sendWithHTTPSGet(String request) throws Exception
    {
        return sendHTTP(request, null);
    }

    /**
     * Sends a form POST and returns the reply text.
     *
     * @param url the URL
     * @param params the form-encoded body
     * @return the reply
     * @throws Exception when the request fails
     */
    public static String sendWithHTTPPost(String url, String params) throws Exception
    {
        return sendHTTP(url, params);
    }

    /**
     * Sends a form POST over HTTPS and returns the reply text.
     *
     * @param url the URL
     * @param params the form-encoded body
     * @return the reply
     * @throws Exception when the request fails
     */
    public static String sendWithHTTPSPost(String url, String params) throws Exception
    {
        return sendHTTP(url, params);
    }

    /**
     * Gets the URL of the Customer Intelligence common model web service, found through the
     * MAWebAppURL server property.
     *
     * @param s the server
     * @return the URL, "" when MAWebAppURL is not set
     * @throws RemoteException when the lookup fails
     */
    public static String getCommonModelService(BulkEmailServer s) throws RemoteException
    {
        if (s.getServerProperty("MAWebAppURL", null) == null)
            return "";

        try
        {
            return MAUtils.getModelURL(s);
        }
        catch (Exception e)
        {
            throw new RemoteException(e.getMessage());
        }
    }


    // ----------------------------------------------------------------------
    // Broadcast content, templates, preview
    // ----------------------------------------------------------------------

    /**
     * The stylesheet parameters every generated template declares (RenderThread, the previews and
     * the web publication set them; content may refer to any of them).
     */
    private static final String[] TEMPLATE_PARAMS =
    {
        "tracker", "crumblet", "optout", "rtable", "rtable_s13", "moniker", "appid", "jid",
        "gateway", "web", "getlink", "mcrumblet", "mtracker", "mgetlink", "atracker", "address",
        "asp_wapurl", "audit_table", "sid", "puburl", "asp_to", "asp_wapurl_enc", "subject",
        "asp_preview"
    };

    /**
     * Generates the XSL that turns each TABLE/MERGEDATA row of the data document into one message
     * of the "!EM_...!" line protocol read by SendOutputStream and PreviewOutputStream: the headers,
     * then one "!EM_CT!" section per content part, then "!EM_SEND!".
     *
     * @param b the broadcast (for its cc/bcc lists)
     * @param templateFile where to write the stylesheet; a temporary file when null
     * @param addrVar the column holding the recipient address
     * @param htmlUrl URL of the HTML source ("" when there is none); the other parts likewise
     * @param outboundEncoding the charset of the sent messages ("" or null to keep the default)
     * @return the URL of the stylesheet file
     */
    public static String createTemplate(BulkEmailBroadcast b, File templateFile, String addrVar, String subject, String from, String replyTo, String mailFrom, String htmlUrl, String htmlEnc, String textUrl, String textEnc, String aolUrl, String aolEnc, String mobileUrl, String mobileEnc, String outboundEncoding) throws Exception
    {
        File f = getTemplateFile(templateFile);
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
        try
        {

        printTemplateHeader(out);

        printTemplateText(out, "!EM_NEWMSG!\n");
        printTemplateText(out, "!EM_TO! ");
        printTemplateValue(out, addrVar);
        printTemplateText(out, "\n!EM_SUBJECT! ");
        out.print(encodeTemplateLine(subject));
        printTemplateText(out, "\n!EM_FROM! ");
        out.print(encodeTemplateLine(from));
        printTemplateText(out, "\n");

        if (replyTo != null && replyTo.trim().length() > 0)
        {
            printTemplateText(out, "!EM_REPLYTO! ");
            out.print(encodeTemplateLine(replyTo));
            printTemplateText(out, "\n");
        }

        // The audit id of each message (the AUDITID of its audit rows) when the broadcast tracks
        // the response tracking code: that code, then the tracked subject ids S<n>, by commas.
        Vector tracked = b.getTrackedVariables();

        if (tracked != null && tracked.contains("RTC"))
        {
            printTemplateText(out, "!EM_AUDITID! ");
            printTemplateValue(out, "RTC");

            for (int i = 0; i < tracked.size(); i++)
            {
                if (tracked.get(i).toString().matches("[Ss]\\d+"))
                {
                    printTemplateText(out, ",");
                    printTemplateValue(out, tracked.get(i).toString());
                }
            }

            printTemplateText(out, "\n");
        }

        // The per-message settings below are read only once the first part has started, so they
        // follow the first "!EM_CT!" line.
        StringBuffer settings = new StringBuffer();

        if (mailFrom != null && mailFrom.trim().length() > 0)
        {
            settings.append(getTemplateText("!EM_MAILFROM! "));
            settings.append(encodeTemplateLine(mailFrom));
            settings.append(getTemplateText("\n"));
        }

        if (outboundEncoding != null && outboundEncoding.trim().length() > 0)
        {
            settings.append(getTemplateText("!EM_ENCODING! " + outboundEncoding.trim() + "\n"));
        }

        String cc = joinAddresses(b.getCc());

        if (cc.length() > 0)
        {
            settings.append(getTemplateText("!EM_CC! "));
            settings.append(encodeTemplateLine(cc));
            settings.append(getTemplateText("\n"));
        }

        String bcc = joinAddresses(b.getBcc());

        if (bcc.length() > 0)
        {
            settings.append(getTemplateText("!EM_BCC! "));
            settings.append(encodeTemplateLine(bcc));
            settings.append(getTemplateText("\n"));
        }

        boolean first = true;

        if (textUrl != null && textUrl.length() > 0)
        {
            printTemplatePart(out, "text/plain", first ? settings.toString() : "", textUrl, textEnc, false);
            first = false;
        }

        if (htmlUrl != null && htmlUrl.length() > 0)
        {
            printTemplatePart(out, "text/html", first ? settings.toString() : "", htmlUrl, htmlEnc, false);
            first = false;
        }

        if (aolUrl != null && aolUrl.length() > 0)
        {
            printTemplatePart(out, "text/x-aol", first ? settings.toString() : "", aolUrl, aolEnc, true);
            first = false;
        }

        if (mobileUrl != null && mobileUrl.length() > 0)
        {
            printTemplatePart(out, "text/vnd.wap.wml", first ? settings.toString() : "", mobileUrl, mobileEnc, false);
            first = false;
        }

        printTemplateText(out, "!EM_SEND!\n");
        printTemplateFooter(out);
        }
        finally
        {
            out.close();
        }

        return f.toURI().toURL().toExternalForm();
    }

    /**
     * Generates the XSL of a WAP/ASP broadcast: each row becomes one request to the provider's URL,
     * the text part holding the "name: value" request parameters.
     *
     * @return the URL of the stylesheet file
     */
    public static String createAspTemplate(AspBroadcast b, File f, String textUrl, String enc) throws Exception
    {
        File tf = getTemplateFile(f);
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tf), "UTF-8"));
        try
        {

        printTemplateHeader(out);

        printTemplateText(out, "!EM_NEWMSG!\n");
        // The send takes the recipient from the text part's parameter that the provider marks as
        // the address, so "!EM_TO!" names that parameter.
        printTemplateText(out, "!EM_TO! " + getAspAddressParm(b) + "\n!EM_ASP_API! " + nvl(b.getUrl()) + "\n");
        printTemplateText(out, "!EM_SUBJECT! ");
        out.print(encodeTemplateLine(b.getSubject()));
        printTemplateText(out, "\n");

        // the request parameters are URL-encoded in the outbound encoding
        printTemplatePart(out, "text/plain", getTemplateText("!EM_ENCODING! " + nvl(b.getOutboundEncoding()) + "\n"), textUrl, enc, false);

        printTemplateText(out, "!EM_SEND!\n");
        printTemplateFooter(out);
        }
        finally
        {
            out.close();
        }

        return tf.toURI().toURL().toExternalForm();
    }

    /**
     * The name of the address parameter of the broadcast's ASP provider (its parameters, then its
     * admin parameters), or "" when the provider or the parameter is not found.
     */
    private static String getAspAddressParm(AspBroadcast b) throws Exception
    {
        com.ralnoro.email.rmi.asp.AspProvider p = new com.ralnoro.email.rmi.asp.AspProviderManagerImpl().getAspProvider(b.getAspTypeName());
        Vector parms = new Vector();
        if (p != null && p.getParms() != null)
            parms.addAll(p.getParms());
        if (p != null && p.getAdminParms() != null)
            parms.addAll(p.getAdminParms());
        for (int i = 0; i < parms.size(); i++)
            if (((com.ralnoro.email.rmi.asp.AspParameter) parms.get(i)).isAddressVar())
                return ((com.ralnoro.email.rmi.asp.AspParameter) parms.get(i)).getName();
        return "";
    }

    /**
     * Generates the XSL of an SMS broadcast: each row becomes one message to the number in the
     * phone number column, sent through the SMS gateway.
     *
     * @return the URL of the stylesheet file
     */
    public static String createSMSTemplate(BulkEmailSMSBroadcast b, File f, String textUrl, String enc) throws Exception
    {
        File tf = getTemplateFile(f);
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tf), "UTF-8"));
        try
        {

        printTemplateHeader(out);

        // The gateway parameter of the run wins over the broadcast's own gateway.
        out.print("<xsl:variable name='sms_gateway'><xsl:choose><xsl:when test=\"$gateway!=''\"><xsl:value-of select=\"$gateway\"/></xsl:when><xsl:otherwise>");
        printTemplateText(out, nvl(b.getSMSGateway()));
        out.print("</xsl:otherwise></xsl:choose></xsl:variable>");
        printTemplateText(out, "!EM_NEWMSG!\n");
        printTemplateText(out, "!EM_TO! ");
        // An HTTP gateway is posted to (Clickatell); any other is a mail domain, the message
        // going to <number>@<gateway> as ebTool's preview addresses it.
        out.print("<xsl:choose><xsl:when test=\"starts-with($sms_gateway, 'http')\">");
        printTemplateValue(out, b.getPhoneNumberVariable());
        printTemplateText(out, "\n!EM_CLICKATELL_API! ");
        out.print("<xsl:value-of select='$sms_gateway'/></xsl:when><xsl:otherwise>");
        out.print("<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.stripPhoneNumber(string(" + nvl(b.getPhoneNumberVariable()).trim().toUpperCase() + "))'/>@<xsl:value-of select='$sms_gateway'/>");
        printTemplateText(out, "\n!EM_SUBJECT! ");
        out.print(encodeTemplateLine(b.getSubject()));
        printTemplateText(out, "\n!EM_FROM! ");
        out.print(encodeTemplateLine(b.getFrom()));
        out.print("</xsl:otherwise></xsl:choose>");
        printTemplateText(out, "\n");

        printTemplatePart(out, "text/plain", "", textUrl, enc, false);

        printTemplateText(out, "!EM_SEND!\n");
        printTemplateFooter(out);
        }
        finally
        {
            out.close();
        }

        return tf.toURI().toURL().toExternalForm();
    }

    /**
     * Dry-runs the broadcast's content before it is queued: every content part must be readable
     * and the template of a dynamic broadcast must compile.
     *
     * @throws Exception the first error found
     */
    public static void testContent(BulkEmailBroadcast b) throws Exception
    {
        if (b.getTextPart() != null && b.getTextPart().length() > 0)
            b.getTextContent();

        if (b.getHtmlPart() != null && b.getHtmlPart().length() > 0)
            b.getHtmlContent();

        if (b.getAolPart() != null && b.getAolPart().length() > 0)
            b.getAolContent();

        if (b instanceof BulkEmailDynamicBroadcast)
        {
            String template = ((BulkEmailDynamicBroadcast) b).getTemplate();

            if (template != null && template.length() > 0)
            {
                InputStream in = openTemplateStream(template);

                try
                {
                    TransformerFactory.newInstance().newTransformer(new StreamSource(in));
                }
                finally
                {
                    in.close();
                }
            }
        }
    }

    /**
     * The first rows of the broadcast's table (its where clause applied) as the data document the
     * templates read: TABLE/MERGEDATA rows, one element per column.
     *
     * @param b the broadcast
     * @param rows the number of rows
     * @return the XML document
     */
    public static InputStream getPreviewXMLStream(BulkEmailDynamicBroadcast b, int rows) throws Exception
    {
        return getRowsXMLStream(b, rows);
    }

    /**
     * Same for a WAP/ASP broadcast.
     */
    public static InputStream getPreviewXMLStream(AspBroadcast b, int rows) throws Exception
    {
        return getRowsXMLStream(b, rows);
    }

    /**
     * Makes the relative href/src links of an HTML stream absolute against the page's own
     * &lt;base href&gt;. A page without a base is passed on unchanged.
     *
     * @param in the HTML
     * @param enc its charset
     * @return the corrected HTML, in the same charset
     */
    public static InputStream getHREFCorrectedStream(InputStream in, String enc) throws Exception
    {
        if (enc == null || enc.length() == 0)
            enc = "UTF-8";

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        copyStream(in, raw);
        in.close();

        String html = new String(raw.toByteArray(), enc);

        Matcher bm = Pattern.compile("<base\\s[^>]*href\\s*=\\s*[\"']?([^\"'\\s>]+)", Pattern.CASE_INSENSITIVE).matcher(html);

        if (!bm.find())
            return new ByteArrayInputStream(raw.toByteArray());

        URL base = new URL(bm.group(1));
        Matcher m = Pattern.compile("(\\s(?:href|src|background)\\s*=\\s*)([\"'])([^\"']*)\\2", Pattern.CASE_INSENSITIVE).matcher(html);
        StringBuffer sb = new StringBuffer();

        while (m.find())
        {
            String link = m.group(3);

            // Absolute links, anchors and xsl values are left alone.
            if (link.length() > 0 && link.indexOf(':') == -1 && !link.startsWith("#") && link.indexOf('{') == -1)
                link = new URL(base, link).toExternalForm();

            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + m.group(2) + link + m.group(2)));
        }

        m.appendTail(sb);

        return new ByteArrayInputStream(sb.toString().getBytes(enc));
    }

    /**
     * Renders one content part of the broadcast for the given row data: the template is
     * transformed with xml (the first row of the table when null) and the part of the first
     * message is written to a temporary file.
     *
     * @param s the server the template is read from; null on the server itself
     * @param contentType "html", "text", "aol" or "mobile" (a MIME type also works)
     * @param xml the data document, or null
     * @return the temporary file
     */
    public static File getQuickPreview(BulkEmailServer s, BulkEmailBroadcast b, String contentType, String xml) throws Exception
    {
        String type = contentType == null ? "" : contentType.toLowerCase();
        String wanted = "plain";
        String suffix = ".txt";

        if (type.indexOf("wap") != -1 || type.indexOf("mobile") != -1)
        {
            wanted = "wap";
            suffix = ".wml";
        }
        else if (type.indexOf("aol") != -1)
        {
            wanted = "x-aol";
            suffix = ".aol";
        }
        else if (type.indexOf("html") != -1)
        {
            wanted = "html";
            suffix = ".html";
        }

        File f = File.createTempFile("bes_" + Long.toString(System.currentTimeMillis(), 36), suffix);
        f.deleteOnExit();

        String template = (b instanceof BulkEmailDynamicBroadcast) ? ((BulkEmailDynamicBroadcast) b).getTemplate() : null;

        // A static broadcast has no template: its content is shown as it is.
        if (template == null || template.length() == 0)
        {
            String content = wanted.equals("html") ? b.getHtmlContent() : wanted.equals("x-aol") ? b.getAolContent() : b.getTextContent();
            OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
            w.write(nvl(content));
            w.close();
            return f;
        }

        InputStream xslStream = (s != null) ? new BulkEmailServerStreamAdapter(s.getServerStream(template)) : openTemplateStream(template);
        Transformer t;
        try
        {
            t = TransformerFactory.newInstance().newTransformer(new StreamSource(xslStream));
        }
        finally
        {
            xslStream.close();
        }

        // The parameters of a send (ServerCore), from the server's config; the web view (";wpub",
        // ";wpubp" on top) goes through the tracking tier's web servlets.
        BulkEmailServerConfig c = (s != null) ? s.getConfigObject() : SupervisorThread.getConfig();
        String tracker = nvl(c.getTrackerHREF());
        String p = (type.indexOf("wpubp") != -1) ? "p" : "";
        boolean wpub = type.indexOf("wpub") != -1;
        String rtable = nvl(((BulkEmailDynamicBroadcast) b).getResponseTable());

        t.setParameter("crumblet", wpub ? nvl(c.getCrumbHREF()).replaceAll("crumblet", "crumbletw" + p) : nvl(c.getCrumbHREF()));
        t.setParameter("mcrumblet", nvl(c.getCrumbHREF()) + "m");
        t.setParameter("tracker", wpub ? tracker.replaceFirst("redir(?!.*redir)", "redirw" + p) : tracker);
        t.setParameter("getlink", wpub ? tracker.replaceFirst("redir(?!.*redir)", "wget" + p) : nvl(c.getLinkResolverHREF()));
        t.setParameter("mgetlink", nvl(c.getLinkResolverHREF()).replaceFirst("get(?!.*get)", "mget"));
        t.setParameter("atracker", tracker.replaceFirst("redir(?!.*redir)", "redira"));
        t.setParameter("mtracker", tracker.replaceFirst("redir(?!.*redir)", "redirm"));
        t.setParameter("optout", nvl(c.getOptOutServletHREF()));
        t.setParameter("puburl", tracker.replaceFirst("redir(?!.*redir)", "pub"));
        t.setParameter("sid", Long.toString(c.getSelfId()));
        t.setParameter("rtable", rtable);
        t.setParameter("rtable_s13", shift13(rtable));
        t.setParameter("subject", nvl(b.getSubject()));
        t.setParameter("web", "true");
        t.setParameter("moniker", nvl(b.getMoniker()));
        t.setParameter("appid", nvl(b.getAppId()));

        InputStream data = (xml != null) ? new ByteArrayInputStream(xml.getBytes("UTF-8")) : getRowsXMLStream(b, 1);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        t.transform(new StreamSource(data), new StreamResult(result));
        data.close();

        BufferedReader r = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(result.toByteArray()), "UTF-8"));
        StringBuffer content = new StringBuffer();
        boolean reading = false;
        String line;

        while ((line = r.readLine()) != null)
        {
            if (line.startsWith("!EM_SEND!"))
                break;

            if (line.startsWith("!EM_CT!"))
                reading = line.substring(7).trim().indexOf(wanted) != -1;
            else if (!line.startsWith("!EM_") && reading)
                content.append(line).append("\n");
        }

        r.close();

        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        w.write(content.toString());
        w.close();

        return f;
    }

    /**
     * Sends a WAP/ASP preview of the broadcast to one phone number: its request template is run
     * over data (the broadcast's first row when null) into a PreviewOutputStream, which shows the
     * provider's answer.
     *
     * @param address the phone number
     * @param data the data document, or null
     * @param parent owner of the result and error dialogs
     */
    public static void doAspPreview(BulkEmailServer s, AspBroadcast b, String address, String data, java.awt.Component parent) throws Exception
    {
        String textUrl = "";
        File textFile = null;

        if (b.getTextPart() != null && b.getTextPart().length() > 0)
        {
            textFile = createTemporaryFile(s.getServerStream(b.getTextPart()));
            textUrl = textFile.toURI().toURL().toExternalForm();
        }

        String enc = b.getTextEncoding();

        if (enc == null || enc.length() == 0)
            enc = "UTF-8";

        String template = createAspTemplate(b, null, textUrl, enc);
        InputStream xslStream = new URL(template).openStream();
        Transformer t;
        try
        {
            t = TransformerFactory.newInstance().newTransformer(new StreamSource(xslStream));
        }
        finally
        {
            xslStream.close();
        }

        String wapUrl = nvl(b.getWapUrl());

        t.setParameter("asp_to", address);
        t.setParameter("address", address);
        t.setParameter("asp_wapurl", wapUrl);
        t.setParameter("asp_wapurl_enc", URLEncoder.encode(wapUrl, "UTF-8"));
        t.setParameter("subject", nvl(b.getSubject()));
        t.setParameter("asp_preview", "true");
        t.setParameter("moniker", nvl(b.getMoniker()));
        t.setParameter("appid", nvl(b.getAppId()));

        InputStream dataStream = (data != null) ? new ByteArrayInputStream(data.getBytes("UTF-8")) : getPreviewXMLStream(b, 1);
        PreviewOutputStream out = new PreviewOutputStream(s, null, "UTF-8", address, parent);

        t.transform(new StreamSource(dataStream), new StreamResult(out));
        out.close();
        dataStream.close();

        new File(new URL(template).toURI()).delete();

        if (textFile != null)
            textFile.delete();
    }

    /**
     * Writes the Dreamweaver snippets of the broadcast's variables into the Configuration/Snippets
     * folder of the Dreamweaver install that cmd starts (DreamweaverSnippetExit does the work).
     *
     * @param cmd the editor command, naming dreamweaver.exe
     */
    public static void generateDreamweaverSnippets(BulkEmailServer s, BulkEmailBroadcast b, String cmd) throws Exception
    {
        String snippetFolder = getDreamweaverSnippetFolder(cmd);

        // The exit is in the default package, which a named package cannot import.
        Class exit = Class.forName("DreamweaverSnippetExit");
        Method m = exit.getMethod("generateSnippets", new Class[] { String.class, BulkEmailServer.class, String.class });
        m.invoke(null, new Object[] { b.getMoniker(), s, snippetFolder });
    }

    /**
     * Removes the snippets written by generateDreamweaverSnippets.
     */
    public static void cleanupDreamweaverSnippets(BulkEmailServer s, BulkEmailBroadcast b, String cmd) throws Exception
    {
        Class exit = Class.forName("DreamweaverSnippetExit");
        Method m = exit.getMethod("cleanupSnippets", new Class[] { String.class });
        m.invoke(null, new Object[] { b.getMoniker() });
    }

    /**
     * Opens a report stylesheet of the report folder by name.
     *
     * @param name the report name ("history", "summary.xsl", ...)
     */
    public static InputStream getReportTemplateStream(String name) throws Exception
    {
        return new FileInputStream(getReportXslFile(name));
    }

    // ----------------------------------------------------------------------
    // Serialization (XML)
    // ----------------------------------------------------------------------

    /**
     * Writes the broadcast as a &lt;Broadcast&gt; element (the ebtool -xml listing shape, with every
     * field).
     *
     * @param header true to write the XML declaration first
     */
    public static void serializeBroadcast(PrintWriter out, BulkEmailBroadcast b, boolean header) throws Exception
    {
        if (header)
            out.println("<?xml version='1.0' encoding='utf-8'?>");

        out.println("<Broadcast>");
        printElement(out, "name", b.getName());
        printElement(out, "appid", b.getAppId());
        printElement(out, "path", b.getGroupPath());
        printElement(out, "moniker", b.getMoniker());
        printElement(out, "desc", b.getDesc());
        printElement(out, "type", Integer.toString(b.getType()));
        printElement(out, "subject", b.getSubject());
        printElement(out, "from", b.getFrom());
        printElement(out, "replyto", b.getReplyTo());
        printElement(out, "mailfrom", b.getMailFrom());
        printElement(out, "cc", joinAddresses(b.getCc()));
        printElement(out, "bcc", joinAddresses(b.getBcc()));
        printElement(out, "table", b.getTable());
        printElement(out, "addrvar", b.getAddrVar());
        printElement(out, "where", b.getWhereClause());

        BulkEmailDataProvider p = b.getProvider();

        if (p != null)
        {
            out.println("<provider>");
            printElement(out, "connection", p.getConnectionName());
            printElement(out, "driver", p.getDriver());
            printElement(out, "uri", p.getURI());
            printElement(out, "user", p.getUserID());
            out.println("</provider>");
        }

        printElement(out, "htmlpart", b.getHtmlPart());
        printElement(out, "htmlencoding", b.getHtmlEncoding());
        printElement(out, "htmlsource", b.getHtmlSource());
        printElement(out, "textpart", b.getTextPart());
        printElement(out, "textencoding", b.getTextEncoding());
        printElement(out, "textsource", b.getTextSource());
        printElement(out, "aolpart", b.getAolPart());
        printElement(out, "aolencoding", b.getAolEncoding());
        printElement(out, "aolsource", b.getAolSource());

        if (b instanceof MultiChannelBroadcast)
        {
            MultiChannelBroadcast mc = (MultiChannelBroadcast) b;
            printElement(out, "mobilepart", mc.getMobilePart());
            printElement(out, "mobileencoding", mc.getMobileEncoding());
            printElement(out, "mobilesource", mc.getMobileSource());
        }

        printElement(out, "outboundencoding", b.getOutboundEncoding());

        if (b instanceof BulkEmailDynamicBroadcast)
        {
            BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) b;
            printElement(out, "template", db.getTemplate());
            printElement(out, "responsetable", db.getResponseTable());
        }

        printElement(out, "previewcount", Integer.toString(b.getPreviewCount()));
        printElement(out, "sendmodeoverride", Integer.toString(b.getSendModeOverride()));
        printElement(out, "createduser", b.getCreatedUser());
        printElement(out, "lastmodifieduser", b.getLastModifiedUser());
        printElement(out, "lockeduser", b.getLockedUser());

        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        if (b.getCreationTime() != 0)
            printElement(out, "created_ts", sf.format(new Timestamp(b.getCreationTime())));

        if (b.getModifiedTime() != 0)
            printElement(out, "modified_ts", sf.format(new Timestamp(b.getModifiedTime())));

        if (b.getLastExecutionTime() != 0)
            printElement(out, "lastexecute_ts", sf.format(new Timestamp(Math.abs(b.getLastExecutionTime()))));

        printList(out, "variables", "variable", b.getBroadcastVariables());
        printList(out, "trackedvariables", "variable", b.getTrackedVariables());
        printList(out, "trackedlinks", "link", b.getTrackedLinks());

        Properties props = b.getProperties();

        if (props != null)
        {
            out.println("<properties>");
            Enumeration e = props.propertyNames();

            while (e.hasMoreElements())
            {
                String name = (String) e.nextElement();
                out.println("<property name=\"" + escape(name) + "\">" + escape(props.getProperty(name)) + "</property>");
            }

            out.println("</properties>");
        }

        out.println("</Broadcast>");
        out.flush();
    }

    /**
     * Writes an RSS feed definition.
     *
     * @param storage true for the feed.xml storage form (an RSS 2.0 &lt;rss&gt;&lt;channel&gt;
     *                document), false for a &lt;feed&gt; element of a &lt;feeds&gt; listing
     * @param items the feed's RssItems to list, or null
     * @param summary the feed's request and click counts to list, or null
     * @param s the server, for the feed's own URL in listings; may be null
     */
    public static void serializeRssFeedDefinition(PrintWriter out, RssFeedDefinition f, boolean storage, Vector items, RssFeedSummary summary, BulkEmailServer s) throws Exception
    {
        if (storage)
        {
            out.println("<?xml version='1.0' encoding='utf-8'?>");
            out.println("<rss version=\"2.0\">");
            out.println("<channel>");
        }
        else
        {
            out.println("<feed moniker=\"" + escape(f.getMoniker()) + "\">");
            printElement(out, "moniker", f.getMoniker());
        }

        printElement(out, "title", f.getTitle());
        printElement(out, "description", f.getDesc());
        printElement(out, "link", f.getLink());
        printElement(out, "user", f.getLastModifiedUser());
        printElement(out, "language", f.getLanguage());
        printElement(out, "category", f.getCategory());
        printElement(out, "managingEditor", f.getManagingEditor());
        printElement(out, "copyright", f.getCopyright());
        printElement(out, "webMaster", f.getWebMaster());
        printElement(out, "image", f.getImage());
        printElement(out, "responseTable", f.getResponseTable());
        printList(out, "skipHours", "hour", f.getSkipHours());
        printList(out, "skipDays", "day", f.getSkipDays());

        out.println("<cloud>");
        printElement(out, "domain", f.getCloudDomain());
        printElement(out, "port", Integer.toString(f.getCloudPort()));
        printElement(out, "path", f.getCloudPath());
        printElement(out, "registerProcedure", f.getCloudRegisterProcedure());
        printElement(out, "protocol", f.getCloudProtocol());
        out.println("</cloud>");

        if (storage)
        {
            out.println("</channel>");
            out.println("</rss>");
            out.flush();
            return;
        }

        printElement(out, "lastModified", Long.toString(f.getLastModifiedTime()));

        if (s != null)
            printElement(out, "feedLink", f.getFeedLink(s));

        if (items != null)
        {
            out.println("<items>");

            for (int i = 0; i < items.size(); i++)
                serializeRssFeedItem(out, (RssItem) items.get(i), false, null);

            out.println("</items>");
        }

        if (summary != null)
        {
            out.println("<summary>");
            printElement(out, "requests", Long.toString(summary.getNumberFeedRequests()));

            if (items != null)
            {
                for (int i = 0; i < items.size(); i++)
                {
                    RssItem item = (RssItem) items.get(i);
                    out.println("<clicks item=\"" + escape(item.getMoniker()) + "\">" + summary.getItemClicks(item.getMoniker()) + "</clicks>");
                }
            }

            out.println("</summary>");
        }

        out.println("</feed>");
        out.flush();
    }

    /**
     * Writes an RSS feed item.
     *
     * @param storage true for the &lt;moniker&gt;.xml storage form (an &lt;rss&gt; document
     *                holding the &lt;item&gt;), false for an &lt;item&gt; element of a listing
     * @param x unused (null at every call)
     */
    public static void serializeRssFeedItem(PrintWriter out, RssItem item, boolean storage, Object x) throws Exception
    {
        if (storage)
        {
            out.println("<?xml version='1.0' encoding='utf-8'?>");
            out.println("<rss version=\"2.0\">");
            out.println("<item>");
        }
        else
        {
            out.println("<item moniker=\"" + escape(item.getMoniker()) + "\">");
        }

        printElement(out, "title", item.getTitle());
        printElement(out, "description", item.getDescription());
        printElement(out, "link", item.getLink());
        printElement(out, "author", item.getAuthor());
        printElement(out, "category", item.getCategory());

        if (item.getBroadcastMoniker() != null)
            printElement(out, "broadcastMoniker", item.getBroadcastMoniker());

        printElement(out, "feedMoniker", item.getFeedMoniker());
        printElement(out, "ctime", Long.toString(item.getCreationTime()));
        printElement(out, "start", Long.toString(item.getStartTime()));
        printElement(out, "end", Long.toString(item.getEndTime()));
        printElement(out, "timezone", item.getTimeZone() == null ? "" : item.getTimeZone().getID());
        printElement(out, "rssfeedspartof", item.getRssFeedPartOf());

        if (!storage)
            printElement(out, "pubDate", format822Date(item.getCreationTime()));

        out.println("</item>");

        if (storage)
            out.println("</rss>");

        out.flush();
    }

    // ----------------------------------------------------------------------
    // Called from the UserWrapper pieces and older send streams
    // ----------------------------------------------------------------------

    /**
     * Gets the application-ID registry folder (one AppId_&lt;id&gt; properties file per ID),
     * creating it if missing.
     *
     * @return &lt;home&gt;/appids
     */
    public static File getAppIdsDir()
    {
        File dir = new File(joinPath(getAppHome().getAbsolutePath(), "appids"));

        if (!dir.exists())
            dir.mkdirs();

        return dir;
    }

    /**
     * Lists the files of a folder given as an install path ("!BULK_HOME/jars").
     *
     * @return the File objects of the folder's files (empty when it does not exist)
     */
    public static Vector getDirectoryList(String path)
    {
        Vector list = new Vector();
        File[] files = getHomePath(path).listFiles();

        if (files == null)
            return list;

        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isFile())
                list.add(files[i]);
        }

        return list;
    }

    /**
     * Gets a report stylesheet of the report folder by name (".xsl" is added when the name has no
     * extension).
     *
     * @throws Exception when the name leads out of the report folder
     */
    public static File getReportXslFile(String templateName) throws Exception
    {
        File dir = getReportDir().getCanonicalFile();
        // summary views are saved under lower-case names; callers name them in any case ("Default")
        String name = templateName.toLowerCase();

        if (name.indexOf('.') == -1)
            name = name + ".xsl";

        File f = new File(dir, name).getCanonicalFile();

        if (!f.getPath().startsWith(dir.getPath() + File.separator))
            throw new Exception(getProperties().getProperty("PermissionDenied.txt"));

        return f;
    }

    /**
     * Resolves a resource-library path ("\\" is the library root, "\\Images\\Logos" a folder in it)
     * to its group.
     *
     * @throws RemoteException when the folder does not exist
     */
    public static ResourceGroup getResourceGroup(String groupPath) throws RemoteException
    {
        ResourceGroupImpl group = new ResourceGroupImpl();
        File dir = getRootDir();
        String[] names = (groupPath == null) ? new String[0] : groupPath.split("[\\\\/]");

        for (int i = 0; i < names.length; i++)
        {
            if (names[i].length() == 0)
                continue;

            dir = new File(dir, names[i]);

            if (!dir.isDirectory() || !isInResourceLibrary(dir))
                throw new RemoteException(getProperties().getProperty("NoGroupFound.txt"));

            group = new ResourceGroupImpl(dir, group, null);
        }

        return group;
    }

    /**
     * Resolves a resource-library path ("\\Images\\logo.gif") to its file.
     *
     * @throws RemoteException when the file does not exist
     */
    public static RemoteFile getResourceFile(String path) throws RemoteException
    {
        File f = new File(getRootDir(), path.replace('\\', File.separatorChar).replace('/', File.separatorChar));

        if (!f.isFile() || !isInResourceLibrary(f))
            throw new RemoteException(new FileNotFoundException(path).toString());

        try
        {
            return new RemoteFile(f);
        }
        catch (Exception e)
        {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Builds the GET request of an ASP provider: the API URL with the parameters URL-encoded in
     * the given charset.
     */
    public static String generateURL(String aspApi, String encoding, Properties parms) throws Exception
    {
        String query = encodeFormParameters(encoding, parms);

        if (query.length() == 0)
            return aspApi;

        return aspApi + (aspApi.indexOf('?') == -1 ? "?" : "&") + query;
    }

    /**
     * POSTs the parameters as a form, URL-encoded in the given charset, and returns the response.
     */
    public static InputStream postThis(String url, String encoding, Properties parms) throws Exception
    {
        if (encoding == null || encoding.length() == 0)
            encoding = "UTF-8";

        byte[] body = encodeFormParameters(encoding, parms).getBytes(encoding);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();

        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding);

        OutputStream out = c.getOutputStream();
        out.write(body);
        out.close();

        return c.getInputStream();
    }

    /**
     * GETs the URL and returns the response body.
     */
    public static String postURL(String url) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = c.getInputStream();
        String charset = "UTF-8";
        String ct = c.getContentType();

        if (ct != null && ct.toLowerCase().indexOf("charset=") != -1)
            charset = ct.substring(ct.toLowerCase().indexOf("charset=") + 8).replace("\"", "").trim();

        String body = getStreamString(in, charset);
        in.close();

        return body;
    }

    // ----------------------------------------------------------------------
    // Invoked by reflection (UserWrapper.invokeRemoteMethod)
    // ----------------------------------------------------------------------

    /**
     * Checks that the SAS executable exists and runs a trivial batch program.
     *
     * @throws Exception when it is missing or the run fails
     */
    public static void verifySASInstallation(String sasExecutablePath) throws Exception
    {
        File exe = new File(sasExecutablePath);

        if (!exe.isFile())
            throw new FileNotFoundException(sasExecutablePath);

        File tempDir = getTempDir();
        File code = File.createTempFile("bes_sas_" + System.currentTimeMillis(), ".sas", tempDir);
        File log = File.createTempFile("bes_sas_" + System.currentTimeMillis(), ".log", tempDir);
        File list = File.createTempFile("bes_sas_" + System.currentTimeMillis(), ".lst", tempDir);

        try
        {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(code), "UTF-8"));
            out.println("data _null_; run;");
            out.close();

            Vector cmd = new Vector();
            cmd.add(exe.getAbsolutePath());
            cmd.add(code.getAbsolutePath());
            cmd.add("-log");
            cmd.add(log.getAbsolutePath());
            cmd.add("-print");
            cmd.add(list.getAbsolutePath());
            cmd.add("-noterminal");

            if (System.getProperty("os.name").toUpperCase().indexOf("WIN") != -1)
                cmd.add("-nologo");

            String[] args = (String[]) cmd.toArray(new String[cmd.size()]);
            Process process = Runtime.getRuntime().exec(args);
            process.getOutputStream().close();
            int rc = process.waitFor();

            // As for the batch jobs, return codes up to 6 are warnings.
            if (rc > 6)
                throw new Exception(formatMessage("ErrorCmd.txt", Integer.toString(rc), String.join(" ", args)));
        }
        finally
        {
            code.delete();
            log.delete();
            list.delete();
        }
    }

    /**
     * Replaces a file of the install folder with the stream's content.
     *
     * @param path the file, as an install path ("!BULK_HOME\\config\\templates.xml")
     * @throws Exception when the path leads out of the install folder
     */
    public static void updateServerFile(String path, BulkEmailServerRemoteStream content) throws Exception
    {
        File home = getAppHome().getCanonicalFile();
        File f = getHomePath(path).getCanonicalFile();

        if (!f.getPath().startsWith(home.getPath() + File.separator))
            throw new Exception(getProperties().getProperty("PermissionDenied.txt"));

        InputStream in = new BulkEmailServerStreamAdapter(content);
        FileOutputStream out = new FileOutputStream(f);

        try
        {
            copyStream(in, out);
        }
        finally
        {
            out.close();
            in.close();
        }
    }

    // ----------------------------------------------------------------------
    // Helpers of the members above
    // ----------------------------------------------------------------------

    /**
     * The given template file, or a new temporary one.
     */
    private static File getTemplateFile(File f) throws Exception
    {
        if (f != null)
            return f;

        File t = File.createTempFile("bes_" + Long.toString(System.currentTimeMillis(), 36), ".xsl");
        t.deleteOnExit();
        return t;
    }

    /**
     * The stylesheet start: the declared parameters, a root rule that applies the row rule to each
     * TABLE/MERGEDATA row only, and the opening of that row rule. Output is plain UTF-8 text (the
     * send streams read it so, and take headers and parts as they come); the message charset
     * travels in "!EM_ENCODING!".
     */
    private static void printTemplateHeader(PrintWriter out)
    {
        out.println("<?xml version='1.0' encoding='utf-8'?>");
        out.println("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:java='java' xmlns:javaext='http://xml.apache.org/xslt/java'>");
        out.println("<xsl:output method='text' encoding='utf-8'/>");

        for (int i = 0; i < TEMPLATE_PARAMS.length; i++)
            out.println("<xsl:param name=\"" + TEMPLATE_PARAMS[i] + "\"></xsl:param>");

        out.println("<xsl:template match='/'><xsl:apply-templates select='TABLE/MERGEDATA'/></xsl:template>");
        out.println("<xsl:template match='TABLE/MERGEDATA'>");
    }

    private static void printTemplateFooter(PrintWriter out)
    {
        out.println("</xsl:template>");
        out.println("</xsl:stylesheet>");
    }

    /**
     * Literal protocol text ("\n" becomes a line break), kept whitespace and all.
     */
    private static String getTemplateText(String s)
    {
        return "<xsl:text>" + escape(s).replace("\n", "&#10;") + "</xsl:text>";
    }

    private static void printTemplateText(PrintWriter out, String s)
    {
        out.print(getTemplateText(s));
    }

    /**
     * The value of a row column (the data document names columns in upper case).
     */
    private static void printTemplateValue(PrintWriter out, String column)
    {
        if (column != null && column.trim().length() > 0)
            out.print("<xsl:value-of select='" + column.trim().toUpperCase() + "'/>");
    }

    /**
     * A header value (which may hold variables in either syntax) compiled into XSL on one line.
     */
    private static String encodeTemplateLine(String s) throws Exception
    {
        if (s == null)
            return "";

        return encodeTemplateSource(s.replace('\r', ' ').replace('\n', ' ').trim());
    }

    /**
     * Content source compiled into XSL as the content editor does: the alternate syntax first, then
     * the markup escaped (xsl elements pass through).
     */
    private static String encodeTemplateSource(String source) throws Exception
    {
        StringWriter w = new StringWriter();
        HtmlEncoder.encode(new StringReader(AltSyntaxParser.compileAlternateSyntax(source)), w);
        return w.toString();
    }

    /**
     * One content part: the "!EM_CT!" line, the settings (after the first one only), then the
     * part's source. $aol tells the content (its opens) which part it is, as the reports read it:
     * 't' the AOL part, '_blank_' the text part, 'f' the others.
     */
    private static void printTemplatePart(PrintWriter out, String contentType, String settings, String url, String enc, boolean aol) throws Exception
    {
        String source = "";

        if (url != null && url.length() > 0)
        {
            InputStream in = new URL(url).openStream();
            source = getStreamString(in, (enc == null || enc.length() == 0) ? "UTF-8" : enc);
            in.close();
        }

        printTemplateText(out, "!EM_CT! " + contentType + "\n");
        out.print(settings);
        out.print("<xsl:if test='true()'><xsl:variable name='aol' select=\"'" + (aol ? "t" : contentType.equals("text/plain") ? "_blank_" : "f") + "'\"/>");
        out.print(encodeTemplateSource(nvl(source)));
        out.println("</xsl:if>");
        printTemplateText(out, "\n");
    }

    /**
     * A stored template: a URL, or a file path.
     */
    private static InputStream openTemplateStream(String template) throws Exception
    {
        if (template.indexOf(":/") > 1)
            return new URL(template).openStream();

        return new FileInputStream(template);
    }

    /**
     * The first rows of b's table as the TABLE/MERGEDATA document (render.RenderUtils format).
     */
    private static InputStream getRowsXMLStream(BulkEmailBroadcast b, int rows) throws Exception
    {
        BulkEmailDataProvider p = b.getProvider();
        Connection c = RenderUtils.getDataConnection(p.getDriver(), p.getURI(), p.getUserID(), p.getPassword(), p.getProperties());

        try
        {
            String where = b.getWhereClause();

            if (where != null && where.trim().length() == 0)
                where = null;

            ResultSet rs = RenderUtils.getWhereRS(c, b.getTable(), where);
            ByteArrayOutputStream out = RenderUtils.convertDataToXML(rs, rows, null);
            rs.close();

            if (out == null)
                return new ByteArrayInputStream("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TABLE>\n</TABLE>".getBytes("UTF-8"));

            return new ByteArrayInputStream(out.toByteArray());
        }
        finally
        {
            c.close();
        }
    }

    /**
     * The snippet folder of the Dreamweaver install started by the editor command:
     * &lt;folder of dreamweaver.exe&gt;/Configuration/Snippets.
     */
    private static String getDreamweaverSnippetFolder(String cmd)
    {
        int end = cmd.toLowerCase().indexOf("dreamweaver.exe");
        String exe = cmd.substring(0, end + "dreamweaver.exe".length()).trim();

        if (exe.startsWith("\""))
            exe = exe.substring(1);

        File dir = new File(exe).getParentFile();

        return joinPath(dir == null ? "" : dir.getPath(), "Configuration", "Snippets");
    }

    /**
     * An install path: "!BULK_HOME" stands for the install folder, and either separator may be
     * used.
     */
    private static File getHomePath(String path)
    {
        String p = path.replace("!BULK_HOME", getAppHome().getAbsolutePath());

        return new File(p.replace('\\', File.separatorChar).replace('/', File.separatorChar));
    }

    /**
     * Whether f lies inside the resource library.
     */
    private static boolean isInResourceLibrary(File f)
    {
        try
        {
            String root = getRootDir().getCanonicalPath();

            return f.getCanonicalPath().startsWith(root + File.separator);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * The parameters as "name=value&amp;..." with names and values URL-encoded in the charset.
     */
    private static String encodeFormParameters(String encoding, Properties parms) throws Exception
    {
        if (encoding == null || encoding.length() == 0)
            encoding = "UTF-8";

        StringBuffer sb = new StringBuffer();

        if (parms == null)
            return "";

        Enumeration e = parms.propertyNames();

        while (e.hasMoreElements())
        {
            String name = (String) e.nextElement();

            if (sb.length() > 0)
                sb.append('&');

            sb.append(URLEncoder.encode(name, encoding)).append('=').append(URLEncoder.encode(parms.getProperty(name), encoding));
        }

        return sb.toString();
    }

    /**
     * A list of addresses (Strings) joined with commas; "" for null.
     */
    private static String joinAddresses(Vector v)
    {
        StringBuffer sb = new StringBuffer();

        if (v == null)
            return "";

        for (int i = 0; i < v.size(); i++)
        {
            if (v.get(i) == null)
                continue;

            if (sb.length() > 0)
                sb.append(',');

            sb.append(v.get(i).toString().trim());
        }

        return sb.toString();
    }

    private static void printElement(PrintWriter out, String name, String value)
    {
        out.println("<" + name + ">" + escape(value) + "</" + name + ">");
    }

    private static void printList(PrintWriter out, String name, String itemName, Vector v)
    {
        if (v == null)
            return;

        out.println("<" + name + ">");

        for (int i = 0; i < v.size(); i++)
            printElement(out, itemName, v.get(i) == null ? "" : v.get(i).toString());

        out.println("</" + name + ">");
    }

    private static String nvl(String s)
    {
        return s == null ? "" : s;
    }

}
