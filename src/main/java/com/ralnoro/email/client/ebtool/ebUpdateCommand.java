/*
 * Implements the update command of a command-line tool for a bulk email server. It can create a
 * broadcast, look up the target broadcast, apply settings passed as Properties arguments, load
 * HTML, text, AOL or mobile content from a local file or a URL, and save the result. doCommand
 * works in a fixed order: read the arguments, fill gaps from server properties, optionally create,
 * resolve through ebTool.resolveBroadcast, clear parts, set fields, load content, and make one
 * final updateBroadcast call. Link-tracked content goes through a link editor and a
 * NewBroadcastInfo, after vectorContains drops omitted links. doMobileUpdate, doHtmlUpdate and
 * doTextUpdate repeat the loading for one part and save the broadcast themselves.
 */
package com.ralnoro.email.client.ebtool;

import com.ralnoro.email.client.broadcast.wizard.NewBroadcastInfo;
import com.ralnoro.email.html.HtmlContentLink;
import com.ralnoro.email.html.HtmlContentLinkEditor;
import com.ralnoro.email.html.HtmlContentTidyLinkEditor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailURLAuthenticator;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.text.TextContentLinkEditor;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import com.ralnoro.email.rmi.BulkEmailConstants;

/**
* <p>Defines the UpdateCommand.
*/

public class ebUpdateCommand implements ebCommandInterface {
    /**
     * This method performs our command function implementation.
     * @param server an instance of the server to perform our command on.
     * @param cmdLineArguments command line arguments passed to us.
     * @param debug boolean debug is enabled if <code>true</code>.
     * @param out PrintWriter output stream to write output to.
     *
     */
    public static void doCommand(BulkEmailServer server,
                                 Properties cmdLineArguments,
                                 boolean debug,
                                 PrintWriter out ) throws Exception {
        // Both are declared outside the try so the catch block can see whether this call created a
        // broadcast (nb) and which one, and remove it again if a later step fails.
        BulkEmailBroadcast broadcast = null;
        boolean nb = false;
        try {
            // Every option is read once up front, and null means the option was absent, so its
            // setter is skipped later. prop_value defaults to the empty string, so prop_name
            // without prop_value stores "".
            String name = cmdLineArguments.getProperty("newname", null);
            String desc = cmdLineArguments.getProperty("desc", null);
            String appid = cmdLineArguments.getProperty("appid", null);
            String subject = cmdLineArguments.getProperty("subject", null);
            String from = cmdLineArguments.getProperty("from", null);
            String replyto = cmdLineArguments.getProperty("replyto", null);
            String smtp_from = cmdLineArguments.getProperty("smtp_from", null);
            String rtable = cmdLineArguments.getProperty("rtable", null);
            String rtablebase = cmdLineArguments.getProperty("rtablebase", null);
            String table = cmdLineArguments.getProperty("table", null);
            String uri = cmdLineArguments.getProperty("jdbc_uri", null);
            String driver = cmdLineArguments.getProperty("jdbc_driver", null);
            String userid = cmdLineArguments.getProperty("jdbc_userid", null);
            String password = cmdLineArguments.getProperty("jdbc_password", null);
            String addrvar = cmdLineArguments.getProperty("addrvar", null);
            String gateway = cmdLineArguments.getProperty("gateway", null);
            String trackedvars =
                cmdLineArguments.getProperty("tracked_vars", null);
            String vars = cmdLineArguments.getProperty("vars", null);
            String prop_name = cmdLineArguments.getProperty("prop_name", null);
            String clear_prop =
                cmdLineArguments.getProperty("clear_prop", null);
            String prop_value =
                cmdLineArguments.getProperty("prop_value", "");
            // Because of the UTF-8 default this is never null. It drives the outbound-encoding
            // step further down.
            String outboundEncoding =
                cmdLineArguments.getProperty("outboundEncoding","UTF-8");
            // Compared with "true" ignoring case below; any other value counts as false.
            String web_link = cmdLineArguments.getProperty("web_link","false");
	    // Becomes true whenever rtablebase was not given on the command line, even when the server
	    // has no ResponseTableBase either. The update path uses it to decide whether to touch an
	    // existing broadcast's response table.
	    boolean default_rtablebase = false;

            //
            //  If no response table base configured at the command line
            //  lets just use the default from the server property group
            //
            if (rtablebase == null)
            {
                rtablebase = server.getServerProperty("ResponseTableBase",null);
                default_rtablebase = true;
            }

            //
            //  If no explicit sender from set from command line
            //  set default from the server
            //
            if (smtp_from == null)
            {
				// The assignment inside the condition gives EmailFromOverride priority.
				// DefaultSMTPFrom is read only when the override is absent, and smtp_from stays
				// null if both are missing.
				if ((smtp_from = server.getServerProperty("EmailFromOverride",null)) == null)
					smtp_from = server.getServerProperty("DefaultSMTPFrom",null);
            }


            // Whenever a base is known, the generated name replaces any rtable argument, so rtable
            // from the command line survives only when neither the command line nor the server
            // supplies a base.
            if (rtablebase != null)
            {
                // Example: base "RESP_", MaxResponseTables 1000 and a clock ending in 457 ms gives
                // 457 in base 36, which is "cp" (12*36+25), so the name is "RESP_cp". Suffixes run
                // from "0" to "rr" (999). A non-numeric limit throws NumberFormatException and 0
                // throws ArithmeticException, and both end in the catch block.
                long maxTables = Long.parseLong(server.getServerProperty("MaxResponseTables","1000"));
                rtable = rtablebase + Long.toString
                                    ( System.currentTimeMillis() % maxTables
                                    ,36
                                    )
                                    ;
            }

            // Creation branch: builds a broadcast from defaults, server seed settings and
            // arguments, and registers it before the common update steps run on it.
            if (cmdLineArguments.containsKey("new"))
            {
                // A missing type, or the text "-1", becomes type code 4. Any other non-integer
                // text throws NumberFormatException.
                String t = cmdLineArguments.getProperty("type", "-1");
                int tc = Integer.parseInt(t);
                if (tc == -1) tc = 4;
                broadcast = server.newEmailBroadcast(tc);
                broadcast.setName(cmdLineArguments.getProperty("newname", "New Broadcast"));
                // The default path is a single backslash, the path used for the root group.
                String p = cmdLineArguments.getProperty("path", "\\");
                String gid = cmdLineArguments.getProperty("gid",null);

				BulkEmailBroadcastGroup g = null;
				// "Group_null" in any case clears gid and loads the root group. Because gid is
				// then null, the path lookup below still runs and its result replaces that group.
				if (gid != null && gid.equalsIgnoreCase("Group_null")) {
					gid = null;
					g = server.getBroadcastGroup("\\");
				}

				// A group moniker wins over the path. Either lookup's result is used unchecked, so
				// the group must exist.
				if (gid != null)
					g = server.getGroupByMoniker(gid);
				else
					g = server.getBroadcastGroup(p);

				p = g.getGroupPath();

                //
                //  From server configuration or command line
                //
                if (smtp_from != null) broadcast.setMailFrom(smtp_from);

                // A new broadcast falls back to EMAIL_ADDRESS_TXT as address variable, "New
                // subject" and "sender@localhost" when those options are missing.
                if (appid != null) broadcast.setAppId(appid);
                if (addrvar != null) broadcast.setAddrVar(addrvar);
                else broadcast.setAddrVar("EMAIL_ADDRESS_TXT");
                if (subject != null) broadcast.setSubject (subject);
                else broadcast.setSubject("New subject");
                if (from != null)
                    broadcast.setFrom(from);
                else
                    broadcast.setFrom("sender@localhost");
                if (replyto != null) broadcast.setReplyTo(replyto);
                if (table != null) broadcast.setTable(table);

                // A failed removal is printed to stderr and ignored so creation continues.
                // clear_prop is applied before prop_name, so naming the same property in both
                // leaves it set to prop_value.
                try { if (clear_prop != null) broadcast.getProperties().remove(clear_prop);}
                catch (Exception e) { e.printStackTrace(); }

                if (prop_name != null)
                    broadcast.setProperty(prop_name, prop_value);

                // For a new dynamic broadcast, web_link stores WebEnabled and IncludeWebLink as
                // properties. doHtmlUpdate later reads IncludeWebLink to decide on the web link.
                if (broadcast instanceof BulkEmailDynamicBroadcast) {
                    if (web_link.equalsIgnoreCase("true"))
                    {
                        broadcast.setProperty("WebEnabled","true");
                        broadcast.setProperty("IncludeWebLink","true");
                    }
                    BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) broadcast;

                    //
                    //  From server configuration or command line
                    //
                    if (smtp_from != null) db.setMailFrom(smtp_from);


                    // A new dynamic broadcast always gets a response table: the generated or given
                    // name, otherwise "response".
                    if (rtable != null)
                        db.setResponseTable(rtable);
                    else
                        db.setResponseTable("response");

                    if (trackedvars != null) {
                        // Splitting does not trim, so "A, B" yields "A" and " B", and an empty
                        // string yields one empty entry.
                        String[] tlist = trackedvars.split(",");
                        Vector v = new Vector();
                        for (int i = 0; i < tlist.length; i++)
                            v.add(tlist[i]);
                        db.setTrackedVariables(v);
                    }

                    if (vars != null) {
                        String[] vlist = vars.split(",");
                        Vector v = new Vector();
                        for (int i = 0; i < vlist.length; i++)
                            v.add(vlist[i]);
                        db.setBroadcastVariables(v);
                    }
                }

				// The seed-table settings from the server properties come after the table
				// argument, so SeedTable overrides it here. The command-line provider and table
				// values are applied again after resolveBroadcast, so they win in the end.
				Properties sp = server.getServerProperties();
                String v = sp.getProperty("SeedTableDriver", null);
                if (v != null) broadcast.setProviderDriver(v);
                v = sp.getProperty("SeedTableURI", null);
                if (v != null) broadcast.setProviderURI(v);
                v =  sp.getProperty("SeedTableUser", null);
                if (v != null) broadcast.setProviderUserId(v);
                v =  sp.getProperty("SeedTablePassword", null);
                if (v != null) broadcast.setProviderPassword(v);
                v =  sp.getProperty("SeedTable", null);
                if (v != null)broadcast.setTable(v);


                // Registers the broadcast in group g. nb is set only after this succeeds, so a
                // failure here triggers no removal in the catch.
                server.createEmailBroadcast(g,broadcast);
                // Puts the new moniker into the arguments that resolveBroadcast receives next, so
                // the lookup is handed the broadcast just created.
                cmdLineArguments.setProperty("moniker", broadcast.getMoniker());
                nb = true;
            }

            // Runs for both new and existing broadcasts. If the lookup throws, the local variable
            // still refers to the created broadcast, so the catch can remove it.
            broadcast = ebTool.resolveBroadcast(server, cmdLineArguments, out);

            // Each clear option saves immediately with updateBroadcast, so a clear stays persisted
            // even if a later step fails. clear_mobile is ignored for broadcasts that are not
            // MultiChannelBroadcast.
            if (cmdLineArguments.containsKey("clear_mobile") &&
                broadcast instanceof MultiChannelBroadcast)
            {
                MultiChannelBroadcast mc = (MultiChannelBroadcast) broadcast;
                mc.setMobilePart("");
                mc.setMobileSource("");
                server.updateBroadcast(broadcast);
            }
            if (cmdLineArguments.containsKey("clear_text")) {
                broadcast.setTextPart("");
                broadcast.setTextSource("");
                server.updateBroadcast(broadcast);
            }
            if (cmdLineArguments.containsKey("clear_html")) {
                broadcast.setHtmlPart("");
                broadcast.setHtmlSource("");
                server.updateBroadcast(broadcast);
            }
            if (cmdLineArguments.containsKey("clear_aol")) {
                broadcast.setAolPart("");
                broadcast.setAolSource("");
                server.updateBroadcast(broadcast);
            }

            // These setters change only the object in memory; the updateBroadcast call near the
            // end saves them together with any loaded content.
            if (table != null) broadcast.setTable(table);
            if (driver != null) broadcast.setProviderDriver(driver);
            if (uri != null) broadcast.setProviderURI(uri);
            if (userid != null) broadcast.setProviderUserId(userid);
            if (password != null) broadcast.setProviderPassword(password);
            if (name != null) broadcast.setName(name);
            if (appid != null) broadcast.setAppId(appid);
            if (desc != null) broadcast.setDesc(desc);
            if (subject != null) broadcast.setSubject(subject);
            if (addrvar != null) broadcast.setAddrVar(addrvar);
            if (from != null) broadcast.setFrom(from);
            if (replyto != null) broadcast.setReplyTo(replyto);
            // With the UTF-8 default, every dynamic or multichannel broadcast has its outbound
            // encoding set to UTF-8 on any update that omits outboundEncoding.
            if ((broadcast.getType() == BulkEmailConstants.DYNAMIC ||
                 broadcast.getType() == BulkEmailConstants.MULTICHANNEL) &&
                outboundEncoding != null)
                broadcast.setOutboundEncoding(outboundEncoding);

            // Uses the same remove-then-set order as the creation branch, so prop_name can re-add
            // a property that clear_prop just removed.
            try {
                if (clear_prop != null)
                    broadcast.getProperties().remove(clear_prop);
            }
            catch (Exception e) { e.printStackTrace(); }

            if (prop_name != null) broadcast.setProperty(prop_name,prop_value);

            if (broadcast instanceof BulkEmailDynamicBroadcast) {
                BulkEmailDynamicBroadcast db =(BulkEmailDynamicBroadcast) broadcast;

                //
                //  From server configuration or command line
                //
                if (smtp_from != null) db.setMailFrom(smtp_from);

                // default_rtablebase is true whenever rtablebase was absent from the command line.
                // An existing broadcast's response table therefore changes only when rtablebase is
                // given there, and a plain rtable argument is not applied on this path.
                if (rtable != null && !default_rtablebase)
                    db.setResponseTable(rtable);

                // Unlike the creation branch, tracked names are rewritten before storing, and the
                // rewritten names are what the content steps below pass to info as track columns.
                if (trackedvars != null) {
                    String[] tlist = trackedvars.split(",");
                    Vector v = new Vector();
                    boolean hasSubject = false;
                    boolean hasRTC = false;
                    for (int i = 0; i < tlist.length; i++)
                    {
                        String field = tlist[i];
                        // The check is on the upper-cased name, and substring(10) keeps what
                        // follows the ten-character prefix. For example, "subject_id7" becomes
                        // "S7" and exactly "SUBJECT_ID" becomes "S". "resptracking_cd" in any case
                        // becomes "RTC", and other names are kept as written.
                        if (field.toUpperCase().startsWith("SUBJECT_ID"))
                        {
                            if (field.length() > 7)
                            {
                                field = "S" + field.substring(10);
                                hasSubject = true;
                            }
                        }
                        else if (field.equalsIgnoreCase("RESPTRACKING_CD"))
                        {
                            hasRTC = true;
                            field = "RTC";
                        }
                        v.add(field);
                    }

                    //
                    //  Subject id and response tracking code both tracked
                    //  with an EMAIL address variable: reset MA properties
                    //
                    if (hasRTC && hasSubject && db.getAddrVar().equalsIgnoreCase("EMAIL"))
                    {
                        db.getProperties().setProperty("MAExport","");
                        db.getProperties().setProperty("MABusinessContext","");
                    }

                    // The new list replaces the previous tracked variables entirely.
                    db.setTrackedVariables(v);
                }

                // Replaces the broadcast variables. When vars is absent, the column lookup below
                // fills them from the table instead.
                if (vars != null) {
                    String[] vlist = vars.split(",");
                    Vector v = new Vector();
                    for (int i = 0; i < vlist.length; i++)
                        v.add(vlist[i]);
                    db.setBroadcastVariables(v);
                }
            }
            // The gateway is applied only to SMS broadcasts; for other kinds the option is
            // ignored.
            if (broadcast instanceof BulkEmailSMSBroadcast) {
                BulkEmailSMSBroadcast db =(BulkEmailSMSBroadcast) broadcast;
                if (gateway != null)
                    db.setSMSGateway(gateway);
            }
            // Reads the column list for the broadcast's current provider and table, which already
            // reflect the arguments above. It becomes the variable list only when vars was not
            // given.
            try {
                Vector v =
                BulkEmailUtils.getTableColumns(broadcast.getProvider(),broadcast.getTable());
                if (vars == null)
                    broadcast.setBroadcastVariables(v);
            } catch (Exception ignore) {
                // On failure nothing changes. The message, or the exception class when there is no
                // message, is written only in XML mode; otherwise the failure is silent and the
                // update goes on.
                if (cmdLineArguments.containsKey("xml")) {
                    out.println("<table_error>");
                    if (ignore.getMessage() != null)
                        out.println(ignore.getMessage());
                    else
                        out.println(ignore.getClass());
                    out.println("</table_error>");
                }
            }

            // Mobile content is loaded only for MultiChannelBroadcast; for other kinds the option
            // is ignored.
            if (cmdLineArguments.containsKey("mobile") &&
                broadcast instanceof MultiChannelBroadcast)
            {
                MultiChannelBroadcast mc = (MultiChannelBroadcast) broadcast;
                String url = cmdLineArguments.getProperty("mobile");
                String encoding = cmdLineArguments.getProperty("mobile_encoding","UTF-8");
                if (url != null)
                {
                    // A value naming an existing local file becomes a file: URL. Anything else
                    // must already be a valid URL, or new URL throws MalformedURLException and
                    // processing ends in the catch.
                    File f = new File(url);
                    if (f.exists())
                        url = f.toURL().toString();

                    // The mobile branch treats the broadcast as both MultiChannel and dynamic, so
                    // it must implement both types or this cast throws ClassCastException.
                    BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) broadcast;
                    URL u = new URL(url);
                    BulkEmailURLAuthenticator authenticator =
                        new BulkEmailURLAuthenticator(u);
                    HtmlContentLinkEditor h = null;
                    Reader reader=null;
                    InputStream contentStream = authenticator.openStream();
                    try {
                    reader = new InputStreamReader( contentStream,
                                                    encoding
                                                  );
                    h = new HtmlContentTidyLinkEditor(reader);
                    Vector v = new Vector();
                    Vector links = h.getLinks();
                    // Built only from the server and its properties. It supplies the list of links
                    // to omit and later rewrites the content.
                    NewBroadcastInfo info = new NewBroadcastInfo(server,server.getServerProperties());
                    Vector omitLinks = info.getLinksToOmit();

                    // Walking backward lets links.remove(i) drop an entry without shifting entries
                    // not yet visited. Example: links [a, X, b] with omit list [x] keeps b at i=2,
                    // removes X at i=1 and keeps a at i=0, because vectorContains ignores case.
                    for (int i = links.size() - 1; i >= 0; i--)
                    {
                        HtmlContentLink l = (HtmlContentLink) links.get(i);
                        if (vectorContains(omitLinks,l.getLink()))
                        {
                            links.remove(i);
                        }
                    }
                    // v gets only the link strings; links keeps the HtmlContentLink objects that
                    // info needs.
                    for (int i = 0; i < links.size(); i++) {
                        HtmlContentLink l = (HtmlContentLink) links.get(i);
                        v.add(l.getLink());
                    }
                    mc.setMobileSource(url.toString());
                    mc.setMobileSourceEncoding(encoding);
                    // Each kept link is also added to the broadcast's overall tracked-link set,
                    // besides the per-part list set next.
                    for (int i = 0; i < v.size(); i++) {
                        db.addTrackedLink(v.get(i).toString());
                    }
                    mc.setTrackedMobileLinks(v);
                    // The same filtered list serves as the stored, mobile and general track list.
                    info.setMobileStoredTrackList(links);
                    info.setMobileTrackList(links);
                    info.setTrackList(links);
                    info.setPassThru(cmdLineArguments.containsKey("pass_along"));
                    info.setMobileSource(url.toString());
                    info.setMobileEncoding(encoding);
                    if (db.getTrackedVariables() != null)
                        info.setTrackColumns(db.getTrackedVariables());
                    info.setMobileLinkEditor(h);
                    info.setIncludeMobileCrumb(!cmdLineArguments.containsKey("nocrumb"));
                    info.setBroadcastType("MultiChannel");
                    // Runs last, after every setting on info, and its result becomes the stored
                    // mobile content. The finally closes the source stream even if parsing or
                    // rewriting throws.
                    mc.setMobileStream(info.doMobileLinkMunginate());
                    } finally {
                        contentStream.close();
                    }
                }
            }

            // HTML content: validated first, then stored as is for static broadcasts, or parsed
            // for links and rewritten for dynamic and multichannel ones.
            if (cmdLineArguments.containsKey("html"))
            {
                String url = cmdLineArguments.getProperty("html");
                String encoding = cmdLineArguments.getProperty("html_encoding","UTF-8");

                if (url != null) {
                    File f = new File(url);
                    if (f.exists())
                        url = f.toURL().toString();

                    // The content is opened once and passed to validateBroadcastHTML before
                    // anything changes. If validation throws, the HTML part stays as it was. Each
                    // branch below opens the URL again to read it for storing.
                    URL tu = new URL(url);
                    BulkEmailURLAuthenticator authenticator =
                        new BulkEmailURLAuthenticator(tu);
                    BulkEmailServerRemoteStreamImpl tr =
                        new BulkEmailServerRemoteStreamImpl(authenticator.openStream(),encoding);

                    server.validateBroadcastHTML(tr);

                    // Static broadcasts keep the HTML without link tracking; only the href
                    // correction is applied.
                    if (broadcast.getType() == BulkEmailConstants.STATIC) {
                        URL u = new URL(url);
                        authenticator = new BulkEmailURLAuthenticator(u);
                        InputStream inputStream = authenticator.openStream();

                        //
                        //  Allow relative hrefs
                        //
                        inputStream = BulkEmailUtils.getHREFCorrectedStream(inputStream,broadcast.getHtmlEncoding());

                        BulkEmailServerRemoteStreamImpl r =
                            new BulkEmailServerRemoteStreamImpl(inputStream);

                        broadcast.setHtmlStream(r);
                        // The href correction above used the encoding already stored on the
                        // broadcast, because the new html_encoding is set only after the stream.
                        broadcast.setHtmlEncoding(encoding);
                        broadcast.setHtmlSource(url.toString());
                        broadcast.setHtmlSourceEncoding(encoding);
                    }
                    else if (broadcast.getType() == BulkEmailConstants.DYNAMIC
                             ||
                             broadcast.getType() == BulkEmailConstants.MULTICHANNEL
                            ) {
                        // Multichannel broadcasts take this dynamic path too, so they are cast to
                        // BulkEmailDynamicBroadcast.
                        BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) broadcast;
                        URL u = new URL(url);
                        authenticator =
                            new BulkEmailURLAuthenticator(u);
                        HtmlContentLinkEditor h = null;
                        Reader reader=null;

                        //
                        //  Allow relative hrefs
                        //
                        InputStream inputStream = authenticator.openStream();
                        inputStream = BulkEmailUtils.getHREFCorrectedStream(inputStream, broadcast.getHtmlEncoding());
                        reader = new InputStreamReader(inputStream, encoding);

                        h = new HtmlContentTidyLinkEditor(reader);
                        Vector v = new Vector();
                        Vector links = h.getLinks();

                        // The request is stored among the arguments as an object, so it is read
                        // with get rather than getProperty. When present, info is built with its
                        // locale; otherwise only the server settings are used.
                        HttpServletRequest request = (HttpServletRequest) cmdLineArguments.get("HttpServletRequest");
                        NewBroadcastInfo info=null;

                        if (request == null )
                        {
                            info = new NewBroadcastInfo(server,server.getServerProperties());
                        }
                        else
                        {
                            info =  new NewBroadcastInfo( request.getLocale(),
                                                          server,
                                                          server.getServerProperties()
                                                        );
                        }
                        // The address variable is set on info before the omit list is read from
                        // it.
                        info.setEmailAddressVar(broadcast.getAddrVar());

                        Vector omitLinks = info.getLinksToOmit();

                        for (int i = links.size() - 1; i >= 0; i--)
                        {
                            HtmlContentLink l = (HtmlContentLink) links.get(i);
                            if (vectorContains(omitLinks,l.getLink()))
                            {
                                links.remove(i);
                            }
                        }
                        for (int i = 0; i < links.size(); i++) {
                            HtmlContentLink l = (HtmlContentLink) links.get(i);
                            v.add(l.getLink());
                        }
                        db.setHtmlSource(url.toString());
                        db.setHtmlSourceEncoding(encoding);
                        for (int i = 0; i < v.size(); i++) {
                            db.addTrackedLink(v.get(i).toString());
                        }

                        db.setTrackedHtmlLinks(v);

                        info.setHtmlStoredTrackList(links);
                        info.setHtmlTrackList(links);
                        info.setTrackList(links);

                        info.setPassThru(cmdLineArguments.containsKey("pass_along"));
                        info.setHtmlSource(url.toString());
                        info.setHtmlEncoding(encoding);
                        if (db.getTrackedVariables() != null)
                            info.setTrackColumns(db.getTrackedVariables());
                        info.setLinkEditor(h);
                        // Here the web_link argument decides the web link; doHtmlUpdate uses the
                        // stored IncludeWebLink property instead.
                        info.setIncludeWebLink(web_link.equalsIgnoreCase("true"));
                        info.setIncludeCrumb(!cmdLineArguments.containsKey("nocrumb"));
                        info.setBroadcastType("Dynamic");
                        // The rewritten HTML, with tracked links and optional crumb and web link,
                        // becomes the stored HTML content.
                        db.setHtmlStream(info.doDynamicLinkMunginate());
                    }
                } else {
                    // Reached when the html key exists but getProperty returns no String value.
                    // Error tags wrap the message only in XML mode.
                    if (cmdLineArguments.containsKey("xml"))
                        out.println("<error>");
                    out.println(ebTool.formatMessage("HtmlContentNF.txt", url));
                    if (cmdLineArguments.containsKey("xml"))
                        out.println("</error>");
                }
            }

            // Text content follows the same pattern as HTML, without validation or href
            // correction.
            if (cmdLineArguments.containsKey("text")) {
                String url = cmdLineArguments.getProperty("text");
                String encoding = cmdLineArguments.getProperty("text_encoding","UTF-8");

                if (url != null) {
                    File f = new File(url);
                    if (f.exists())
                        url = f.toURL().toString();


                    // Static text is stored as read, without link tracking.
                    if (broadcast.getType() == BulkEmailConstants.STATIC) {
                        URL u = new URL(url);
                        BulkEmailURLAuthenticator authenticator =
                            new BulkEmailURLAuthenticator(u);
                        BulkEmailServerRemoteStreamImpl r =
                            new BulkEmailServerRemoteStreamImpl(authenticator.openStream());

                        broadcast.setTextStream(r);
                        broadcast.setTextEncoding(encoding);
                        broadcast.setTextSource(url.toString());
                        broadcast.setTextSourceEncoding(encoding);
                    }
                    else if (broadcast.getType() == BulkEmailConstants.DYNAMIC
                             ||
                             broadcast.getType() == BulkEmailConstants.MULTICHANNEL
                            ) {
                        // info is created first because TextContentLinkEditor takes it, together
                        // with the server, in its constructor.
                        NewBroadcastInfo info =
                            new NewBroadcastInfo(server,
                                                 server.getServerProperties()
                                                );
                        info.setEmailAddressVar(broadcast.getAddrVar());
                        BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) broadcast;
                        URL u = new URL(url);
                        BulkEmailURLAuthenticator authenticator =
                            new BulkEmailURLAuthenticator(u);
                        TextContentLinkEditor h = null;
                        InputStream contentStream = authenticator.openStream();
                        try {
                        Reader reader = new InputStreamReader( contentStream,
                                                               encoding);

                        h = new TextContentLinkEditor(reader,server,info);
                        Vector v = new Vector();
                        Vector links = h.getLinks();
                        info.setTextEncoding(encoding);
                        info.setTextURL(url);
                        Vector omitLinks = info.getLinksToOmit();

                        for (int i = links.size() - 1; i >= 0; i--)
                        {
                            // Text links are compared and copied by their toString value rather
                            // than as HtmlContentLink objects.
                            String l = links.get(i).toString();
                            if (vectorContains(omitLinks,l))
                            {
                                links.remove(i);
                            }
                        }
                        for (int i = 0; i < links.size(); i++) {
                            String l = links.get(i).toString();
                            v.add(l);
                        }
                        db.setTextSource(url.toString());
                        db.setTextSourceEncoding(encoding);
                        for (int i = 0; i < v.size(); i++) {
                            db.addTrackedLink(v.get(i).toString());
                        }
                        db.setTrackedTextLinks(v);
                        info.setTextTrackList(links);
                        info.setTrackList(links);
                        if (db.getTrackedVariables() != null)
                            info.setTrackColumns(db.getTrackedVariables());
                        info.setTextSource(url.toString());
                        info.setTextEncoding(encoding);
                        info.setIncludeCrumb(!cmdLineArguments.containsKey("nocrumb"));
                        info.setBroadcastType("Dynamic");
                        info.setPassThru(cmdLineArguments.containsKey("pass_along"));
                        db.setTextStream(info.doTextLinkMunginate());
                        } finally {
                            contentStream.close();
                        }
                    }
                } else {
                    if (cmdLineArguments.containsKey("xml"))
                        out.println("<error>");
                    out.println(ebTool.formatMessage("TextContentNF.txt", url));
                    if (cmdLineArguments.containsKey("xml"))
                        out.println("</error>");
                }
            }

            // AOL content is handled only for static and dynamic types; a multichannel broadcast
            // matches neither branch and the option changes nothing.
            if (cmdLineArguments.containsKey("aol"))
            {
                String url = cmdLineArguments.getProperty("aol");
                String encoding = cmdLineArguments.getProperty("aol_encoding","UTF-8");

                if (url != null) {
                    File f = new File(url);
                    if (f.exists())
                        url = f.toURL().toString();

                    // For static broadcasts only the stream and encoding are stored; unlike HTML
                    // and text, no source URL is recorded.
                    if (broadcast.getType() == BulkEmailConstants.STATIC) {
                        URL u = new URL(url);
                        BulkEmailURLAuthenticator authenticator =
                            new BulkEmailURLAuthenticator(u);
                        BulkEmailServerRemoteStreamImpl r =
                            new BulkEmailServerRemoteStreamImpl(authenticator.openStream());

                        broadcast.setAolStream(r);
                        broadcast.setAolEncoding(encoding);
                    }
                    else if (broadcast.getType() == BulkEmailConstants.DYNAMIC
                            ) {
                        NewBroadcastInfo info =
                            new NewBroadcastInfo(server,
                                                 server.getServerProperties()
                                                );
                        BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) broadcast;
                        URL u = new URL(url);
                        new BulkEmailURLAuthenticator(u);
                        // This method reads no AOL content itself. The editor is taken from info
                        // only after the AOL URL and encoding have been set on it.
                        info.setAolEncoding(encoding);

                        info.setAolURL(url);

                        broadcast.setAolSourceEncoding(encoding);
                        broadcast.setAolSource(url);

                        HtmlContentLinkEditor h = info.getAolLinkEditor();
                        Vector v = new Vector();
                        Vector links = h.getLinks();

                        Vector omitLinks = info.getLinksToOmit();

                        // Same backward, case-insensitive filtering of omitted links as for HTML.
                        for (int i = links.size() - 1; i >= 0; i--)
                        {
                            HtmlContentLink l = (HtmlContentLink) links.get(i);
                            if (vectorContains(omitLinks,l.getLink()))
                            {
                                links.remove(i);
                            }
                        }
                        for (int i = 0; i < links.size(); i++) {
                            HtmlContentLink l = (HtmlContentLink) links.get(i);
                            v.add(l.getLink());
                        }
                        db.setAolSource(url.toString());
                        db.setAolSourceEncoding(encoding);
                        for (int i = 0; i < v.size(); i++) {
                            db.addTrackedLink(v.get(i).toString());
                        }
                        db.setTrackedAolLinks(v);
                        info.setAolTrackList(links);
                        info.setAolTrackList(links);
                        info.setTrackColumns(db.getTrackedVariables());
                        info.setAolSource(url.toString());
                        info.setAolEncoding(encoding);
                        info.setBroadcastType("Dynamic");
                        info.setPassThru(cmdLineArguments.containsKey("pass_along"));
                        // The rewritten AOL content becomes the stored AOL stream.
                        db.setAolStream(info.doAolLinkMunginate());
                    }
                } else {
                    if (cmdLineArguments.containsKey("xml"))
                        out.println("<error>");
                    out.println(ebTool.formatMessage("AolContentNF.txt", url));
                    if (cmdLineArguments.containsKey("xml"))
                        out.println("</error>");
                }
            }

            // The single save for every field change and all content loaded above; before this
            // point only the clear options were saved.
            server.updateBroadcast(broadcast);

            if (cmdLineArguments.containsKey("xml")) {
                // In XML mode the saved broadcast is echoed back as the command's result.
                BulkEmailUtils.serializeBroadcast(out,broadcast,false);
            }

        } catch (Exception e) {
            // Every failure in the steps above ends here and is written to out rather than
            // rethrown.
            if (cmdLineArguments.containsKey("xml"))
                out.println("<error>");

            String msg = e.getMessage();

            // With debug on, the stack trace is captured into a string so it can be escaped for
            // XML output before printing.
            if (debug) {
                StringWriter swriter = new StringWriter();
                PrintWriter pwriter = new PrintWriter(swriter);
                e.printStackTrace(pwriter);
                pwriter.close();
                swriter.close();
                String m = swriter.toString();
                if (cmdLineArguments.containsKey("xml"))
                {
                    // & is replaced first so that the & in the entities added for < and > is not
                    // escaped again. Example: "a<b&c" becomes "a&lt;b&amp;c".
                    m = m.replaceAll("&","&amp;");
                    m = m.replaceAll("<","&lt;");
                    m = m.replaceAll(">","&gt;");
                }
                out.println(m);
            }

            // A broadcast created in this call is removed, so a failed update does not leave a
            // half-configured new broadcast behind. A failed removal is ignored so the original
            // error is still reported.
            if (nb && broadcast != null)
            {
                try
                {
                    server.removeEmailBroadcast(broadcast.getMoniker());
                }
                catch (Exception ignore)
                {
                }
            }

            // Without a message the exception class name is used. Messages already starting with
            // "ERROR:" are printed unchanged; all others go through ebTool.postError.
            if (msg == null)
                    msg = e.getClass().toString();
            if (!msg.startsWith("ERROR:"))
                    ebTool.postError(out,msg);
            else
                    out.println(msg);

            if (cmdLineArguments.containsKey("xml")) out.println("</error>");
        }
    }
    /**
     * This method writes help output for the update command
     * @param out PrintWriter the output stream to write usage text to.
     */
    public static void doCommandHelp(PrintWriter out)
    {
        // Prints a blank line, then the usage text stored under UpdateUsage.txt in the tool's
        // properties.
        out.println();
        Properties props = ebTool.getProperties();
        out.println(props.getProperty("UpdateUsage.txt"));
    }

    /**
     * determine if a Vector contains a particular string value
     * @param v the vector to search
     * @param e the value to search for
     * @return true if the vector contains the value and false otherwise.
     *
     */
    protected static boolean vectorContains(Vector v, String e)
    {
        for (int i =0; i < v.size(); i++)
        {
            String s = v.get(i).toString();
            if (s.equalsIgnoreCase(e))
                return true;
        }
        return false;
    }

    /**
     * Loads a mobile part from a local file or URL into a multichannel broadcast, with the same
     * omit filtering and rewriting as the mobile option of doCommand, then saves it. passAlong and
     * includeCrumb take the place of the pass_along and nocrumb options. A null url leaves the
     * broadcast untouched and unsaved.
     */
    public static void doMobileUpdate ( BulkEmailServer server,
                                        BulkEmailBroadcast broadcast,
                                        String url,
                                        String encoding,
                                        boolean passAlong,
                                        boolean includeCrumb
                                      ) throws Exception
    {
         //
         //  Make sure this is a MultiChannel broadcast
         //
        MultiChannelBroadcast mc = (MultiChannelBroadcast) broadcast;

        if (url != null)
        {
            File f = new File(url);
            if (f.exists())
                url = f.toURL().toString();

            // The broadcast must also be a BulkEmailDynamicBroadcast for its tracked links and
            // variables, or this cast throws ClassCastException.
            BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) broadcast;
            URL u = new URL(url);
            BulkEmailURLAuthenticator authenticator =
                new BulkEmailURLAuthenticator(u);
            HtmlContentLinkEditor h = null;
            Reader reader=null;
            reader = new InputStreamReader( authenticator.openStream(),
                                            encoding
                                          );
            h = new HtmlContentTidyLinkEditor(reader);
            Vector v = new Vector();
            Vector links = h.getLinks();
            NewBroadcastInfo info = new NewBroadcastInfo(server,server.getServerProperties());
            Vector omitLinks = info.getLinksToOmit();

            // Backward traversal keeps indices valid while omitted links are removed.
            for (int i = links.size() - 1; i >= 0; i--)
            {
                HtmlContentLink l = (HtmlContentLink) links.get(i);
                if (vectorContains(omitLinks,l.getLink()))
                    links.remove(i);
            }

            for (int i = 0; i < links.size(); i++) {
                HtmlContentLink l = (HtmlContentLink) links.get(i);
                v.add(l.getLink());
            }

            mc.setMobileSource(url.toString());
            mc.setMobileSourceEncoding(encoding);

            for (int i = 0; i < v.size(); i++)
                db.addTrackedLink(v.get(i).toString());

            mc.setTrackedMobileLinks(v);
            info.setMobileStoredTrackList(links);
            info.setMobileTrackList(links);
            info.setTrackList(links);
            info.setPassThru(passAlong);
            info.setMobileSource(url.toString());
            info.setMobileEncoding(encoding);
            info.setTrackColumns(db.getTrackedVariables());
            info.setMobileLinkEditor(h);
            info.setIncludeMobileCrumb(includeCrumb);
            info.setBroadcastType("MultiChannel");
            // The rewritten content is stored and the broadcast is saved immediately, so callers
            // need no separate updateBroadcast.
            mc.setMobileStream(info.doMobileLinkMunginate());
            server.updateBroadcast(broadcast);
        }
    }


    /**
     * Validates and loads HTML content for one broadcast and saves it. Static broadcasts store the
     * content as read; unlike the html option of doCommand, the href correction is not applied to
     * them. Dynamic and multichannel broadcasts go through link filtering and rewriting. For other
     * types the content is only validated, and nothing is stored or saved.
     */
    public static void doHtmlUpdate ( BulkEmailServer server,
                                      BulkEmailBroadcast broadcast,
                                      String url,
                                      String encoding,
                                      boolean passAlong,
                                      boolean includeCrumb
                                    ) throws Exception
    {
        if (url != null) {
            File f = new File(url);
            if (f.exists())
                url = f.toURL().toString();

            URL tu = new URL(url);
            BulkEmailURLAuthenticator authenticator =
                new BulkEmailURLAuthenticator(tu);
            BulkEmailServerRemoteStreamImpl tr =
                new BulkEmailServerRemoteStreamImpl(authenticator.openStream(),encoding);

            // If validation throws, the exception reaches the caller and the broadcast is neither
            // changed nor saved.
            server.validateBroadcastHTML(tr);

            if (broadcast.getType() == BulkEmailConstants.STATIC) {
                URL u = new URL(url);
                authenticator = new BulkEmailURLAuthenticator(u);
                BulkEmailServerRemoteStreamImpl r =
                    new BulkEmailServerRemoteStreamImpl(authenticator.openStream());

                broadcast.setHtmlStream(r);
                broadcast.setHtmlEncoding(encoding);
                broadcast.setHtmlSource(url.toString());
                broadcast.setHtmlSourceEncoding(encoding);
                server.updateBroadcast(broadcast);
            }
            else if (broadcast.getType() == BulkEmailConstants.DYNAMIC
                     ||
                     broadcast.getType() == BulkEmailConstants.MULTICHANNEL
                    ) {
                BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) broadcast;
                URL u = new URL(url);
                authenticator =
                    new BulkEmailURLAuthenticator(u);
                HtmlContentLinkEditor h = null;
                Reader reader=null;

                //
                //  Allow relative hrefs
                //
                InputStream inputStream = authenticator.openStream();
                // The correction uses the broadcast's stored HTML encoding, while the reader
                // decodes with the encoding argument.
                inputStream = BulkEmailUtils.getHREFCorrectedStream(inputStream, broadcast.getHtmlEncoding());
                reader = new InputStreamReader(inputStream, encoding);

                h = new HtmlContentTidyLinkEditor(reader);
                Vector v = new Vector();
                Vector links = h.getLinks();
                NewBroadcastInfo info = new NewBroadcastInfo(server,server.getServerProperties());
                Vector omitLinks = info.getLinksToOmit();

                for (int i = links.size() - 1; i >= 0; i--)
                {
                    HtmlContentLink l = (HtmlContentLink) links.get(i);
                    if (vectorContains(omitLinks,l.getLink()))
                        links.remove(i);
                }
                for (int i = 0; i < links.size(); i++) {
                    HtmlContentLink l = (HtmlContentLink) links.get(i);
                    v.add(l.getLink());
                }
                db.setHtmlSource(url.toString());
                db.setHtmlSourceEncoding(encoding);
                for (int i = 0; i < v.size(); i++) {
                    db.addTrackedLink(v.get(i).toString());
                }

                db.setTrackedHtmlLinks(v);
                info.setHtmlStoredTrackList(links);
                info.setHtmlTrackList(links);
                info.setTrackList(links);
                info.setPassThru(passAlong);
                info.setHtmlSource(url.toString());
                info.setHtmlEncoding(encoding);
                // The web-link choice comes from the IncludeWebLink property, which doCommand sets
                // on new dynamic broadcasts created with web_link; a missing property means no web
                // link.
                String web_link = db.getProperty("IncludeWebLink","false");
                info.setIncludeWebLink(web_link.equalsIgnoreCase("true"));
                if (db.getTrackedVariables() != null)
                    info.setTrackColumns(db.getTrackedVariables());
                info.setLinkEditor(h);
                info.setEmailAddressVar(db.getAddrVar());
                info.setIncludeCrumb(includeCrumb);
                info.setBroadcastType("Dynamic");
                // The rewritten HTML replaces the stored content, then the broadcast is saved.
                db.setHtmlStream(info.doDynamicLinkMunginate());
                server.updateBroadcast(db);
            }
        }
    }



    /**
     * Loads text content for one broadcast and saves it. Static broadcasts store the text as read.
     * Dynamic and multichannel ones have their links filtered against the omit list, recorded as
     * tracked links and rewritten through info. Other types, and a null url, leave the broadcast
     * untouched.
     */
    public static void doTextUpdate ( BulkEmailServer server,
                                      BulkEmailBroadcast broadcast,
                                      String url,
                                      String encoding,
                                      boolean passAlong,
                                      boolean includeCrumb
                                    ) throws Exception
    {
        if (url != null) {
            File f = new File(url);
            if (f.exists())
                url = f.toURL().toString();


            if (broadcast.getType() == BulkEmailConstants.STATIC) {
                URL u = new URL(url);
                BulkEmailURLAuthenticator authenticator =
                    new BulkEmailURLAuthenticator(u);
                BulkEmailServerRemoteStreamImpl r =
                    new BulkEmailServerRemoteStreamImpl(authenticator.openStream());

                broadcast.setTextStream(r);
                broadcast.setTextEncoding(encoding);
                broadcast.setTextSource(url.toString());
                broadcast.setTextSourceEncoding(encoding);
                server.updateBroadcast(broadcast);
            }
            else if (broadcast.getType() == BulkEmailConstants.DYNAMIC
                     ||
                     broadcast.getType() == BulkEmailConstants.MULTICHANNEL
                    ) {
                // info is created before the editor because TextContentLinkEditor takes it in its
                // constructor.
                NewBroadcastInfo info =
                    new NewBroadcastInfo(server,
                                         server.getServerProperties()
                                        );
                BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast) broadcast;
                URL u = new URL(url);
                BulkEmailURLAuthenticator authenticator =
                    new BulkEmailURLAuthenticator(u);
                TextContentLinkEditor h = null;
                Reader reader = new InputStreamReader( authenticator.openStream(),
                                                       encoding);

                h = new TextContentLinkEditor(reader,server,info);
                Vector v = new Vector();
                Vector links = h.getLinks();
                info.setTextEncoding(encoding);
                info.setTextURL(url);
                Vector omitLinks = info.getLinksToOmit();

                // Links are compared by toString, case-insensitively, and the backward walk keeps
                // indices valid during removal.
                for (int i = links.size() - 1; i >= 0; i--)
                {
                    String l = links.get(i).toString();
                    if (vectorContains(omitLinks,l))
                        links.remove(i);
                }
                for (int i = 0; i < links.size(); i++) {
                    String l = links.get(i).toString();
                    v.add(l);
                }
                db.setTextSource(url.toString());
                db.setTextSourceEncoding(encoding);
                for (int i = 0; i < v.size(); i++) {
                    db.addTrackedLink(v.get(i).toString());
                }
                db.setTrackedTextLinks(v);
                info.setTextTrackList(links);
                info.setTrackList(links);
                if (db.getTrackedVariables() != null)
                    info.setTrackColumns(db.getTrackedVariables());
                info.setTextSource(url.toString());
                info.setTextEncoding(encoding);
                info.setIncludeCrumb(includeCrumb);
                info.setBroadcastType("Dynamic");
                info.setPassThru(passAlong);
                // The rewritten text becomes the stored text stream, and the broadcast is saved
                // right after.
                db.setTextStream(info.doTextLinkMunginate());
                server.updateBroadcast(broadcast);
            }
        }
    }

}
