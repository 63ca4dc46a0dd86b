/*
 * Collects the settings of a broadcast being built by a wizard (data source, headers, content URLs
 * and encodings, tracked links and ASP parameters) and turns the selected links into tracked XSL
 * links. Construction reads the server's properties through the BulkEmailServer interface and
 * seeds defaults and the response table name from them. Those same properties later steer choices
 * such as indexed links, opt-out text and crumblet style. Content setters open each URL and build
 * a link editor. Each do…LinkMunginate method rewrites the chosen HtmlContentLink objects in
 * place, writes the editor to a temp file, adds fragments, restores the links and returns a stream
 * over the file.
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.html.HtmlContentLink;
import com.ralnoro.email.html.HtmlContentLinkEditor;
import com.ralnoro.email.html.HtmlContentTidyLinkEditor;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailURLAuthenticator;
import com.ralnoro.email.rmi.asp.AspParameter;
import com.ralnoro.email.rmi.asp.AspProvider;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.text.TextContentLinkEditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds the settings of a new broadcast.
 *
 */

public class
NewBroadcastInfo
implements Serializable {

	private static final long serialVersionUID = 1L;

	// Search strings for munging the xsl
	private final static String MOBILE_CRUMBLET_XSL = "<img src=\"<xsl:value-of select='$mcrumblet'/>";
	/**
	 * Each *_CRUMBLET_XSL fragment opens an img tag whose src is an XSL value; callers append a
	 * '?' query and close it with \"> before inserting it into the content.
	 */
	private final static String CRUMBLET_XSL = "<img src=\"<xsl:value-of select='$crumblet'/>";
	/**
	 * Joined with & into every tracked link and crumblet, so the tracker receives the response
	 * table from the $rtable variable of the transform.
	 */
	private final static String RESPONSE_TABLE_XSL = "table=<xsl:value-of select='$rtable'/>";
	private final static String MONIKER_ID_XSL = "_mid_=<xsl:value-of select='$moniker'/>";
	private final static String AOL_ID_XSL = "_aol_=<xsl:value-of select='$aol'/>";
	/**
	 * Tracker bases for HTML, AOL and mobile links respectively; each is followed by ?link= and
	 * the double-encoded target URL.
	 */
	private final static String TRACKER_XSL = "<xsl:value-of select='$tracker'/>";
	private final static String ATRACKER_XSL = "<xsl:value-of select='$atracker'/>";
	private final static String MTRACKER_XSL = "<xsl:value-of select='$mtracker'/>";
	/**
	 * XPath substring() is 1-based, so this emits $moniker from its eleventh character onward,
	 * dropping the first ten.
	 */
	private final static String SELECT_MONIKER_XSL = "<xsl:value-of select='substring($moniker,11)'/>";
	/**
	 * Used with SELECT_MONIKER_XSL in the colon-separated id of indexed links and of the indexed
	 * crumblet.
	 */
	private final static String SELECT_RTABLE13_XSL = "<xsl:value-of select='$rtable_s13'/>";


	/* Define the space of a full broadcast
	 */
	private String name = "";
	private String description = "";
	/**
	 * JDBC source settings; the constructors may seed driver, URI, user, password and table from
	 * the Seed* server properties.
	 */
	private String connection_name = "";
	private String jdbc_driver = "";
	private String jdbc_URI = "";
	private String userId = "";
	private String password = "";
	private String jdbc_table = "";
	/**
	 * Recipient address column; the constructors overwrite it with EmailAddressVariable, which
	 * leaves it null when that key is absent.
	 */
	private String email_addressVar = "";

	private String subject = "";
	private String from = "";
	private String mailfrom = "";
	private String reply_to = "";
	private String sms_gateway = "";

	// Broadcast type: "static" or "dynamic" or "sms" or "multichannel"
	private String broadcast_type = "";

	// body/aol content items: URLs and text.
	private String html_URL = "";
	/**
	 * Each content URL is opened with its matching encoding, so an encoding setter has to run
	 * before the matching URL setter.
	 */
	private String html_encoding = "";
	private String text_URL = "";
	private String text_encoding = "";
	private String aol_URL = "";
	private String aol_encoding = "";
	private String mobile_URL = "";
	private String mobile_encoding = "";

	private String mobile_source = "";
	private String mobile_source_encoding = "";
	private String html_source = "";
	private String html_source_encoding = "";
	private String aol_source = "";
	private String aol_source_encoding = "";

	private String text_source = "";
	private String text_source_encoding = "";

	/**
	 * Editors built from the content URLs; null when no URL is set or loading failed, in which
	 * case the matching munge method produces no stream.
	 */
	private HtmlContentLinkEditor aol_link_editor = null;
	private HtmlContentLinkEditor mobile_link_editor = null;
	private HtmlContentLinkEditor link_editor = null;
	private TextContentLinkEditor text_link_editor = null;

	// Tracking Info: tracked links and crumblet choice.
	private Vector track_list = new Vector();
	/**
	 * Per-channel lists of selected links; track_list drives the HTML munge and the summaries, and
	 * the munge methods temporarily replace each link's URL and put it back after writing.
	 */
	private Vector html_track_list = new Vector();
	private Vector mobile_track_list = new Vector();
	private Vector aol_track_list = new Vector();
	private Vector text_track_list = new Vector();
	// Stored copies of selected links
	private Vector stored_aol_track_selection = new Vector();
	private Vector stored_html_track_selection = new Vector();
	private Vector stored_text_track_selection = new Vector();
	private Vector stored_mobile_track_selection = new Vector();
	
	/**
	 * include_crumb adds a tracking image to HTML output and on its own makes isTracked true;
	 * include_mobile_crumb only affects mobile output.
	 */
	private boolean include_crumb = false;
	private boolean include_mobile_crumb = false;
	/**
	 * Selects the $asp_wapurl_enc base and shift13-encoded names in formatWapVariable; stays true
	 * unless setWapVarEncoding clears it.
	 */
	private boolean encode_wap_vars = true;
	private boolean include_web_link = false;

	private String sms_content = "";

	// ASP information.
	private AspProvider asp_provider = null;
	/**
	 * Filled by addAdminParm and addParm and listed by getAspSummaryText, which masks admin values
	 * the provider marks as passwords.
	 */
	private Properties asp_adminParms = new Properties();
	private Properties asp_parms = new Properties();


	// Name of the response tracking table.
	private String response_table = "";
	/**
	 * Column names appended to tracked links, crumblets and opt-out or web links; setTrackColumns
	 * may reorder and rename them.
	 */
	private Vector track_columns = new Vector();
	/**
	 * Stays null unless EmailVariables is configured or setTableVariableList is called; names read
	 * from the server are upper-cased.
	 */
	private Vector tableVariableList = null;
	/**
	 * Receives the original URL of every link a munge pass rewrites; each call appends and nothing
	 * here clears it.
	 */
	private List<String> linkList = new Vector<String>();
	/**
	 * When true, tracked columns are also appended to the target URL and indexed-link ids gain a
	 * leading '-'; AlwaysPassTrackingVariables forces it on in setPassThru.
	 */
	private boolean pass_tracking=false;
	private BulkEmailServer besIface=null;
	private BulkEmailBroadcastGroup group = null;
	/**
	 * Server properties captured at construction; the is* flags, the sender lists, 2.2Compatible
	 * and AlwaysPassTrackingVariables are all read from this copy.
	 */
	private Properties m_server_props = new Properties();
	private boolean canEditAddrVar = true;
	/**
	 * When true, each tracked value is taken from the COLUMN_URL variable of a column instead of
	 * the bare column.
	 */
	private boolean encodeVariables;

	public boolean getEditingAddrVar() {
	    return canEditAddrVar;
	}

	public void setEditingAddrVar(boolean v) {
	    canEditAddrVar = v;
	}

	/**
	 * Cached after the first getLinksToOmit call, unlike the two lists below, which are rebuilt on
	 * every call.
	 */
	private Vector m_omit_links = null;
	private Vector m_possible_from_list = null;
	private Vector m_possible_replyto_list = null;
	
	/**
	 * Collects PossibleFrom1, PossibleFrom2, … in order and stops at the first missing number;
	 * with keys 1, 2 and 4 defined, only the first two are returned.
	 */
	public Vector getPossibleFromList() {
		Properties server_props = null;
		try {
			server_props = m_server_props;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		m_possible_from_list = new Vector();
		String base = "PossibleFrom";
		// Open-ended loop whose only exit is the return when a numbered key is missing.
		for (int i = 1; ; i++) {
			String p = base + i;
			String l = server_props.getProperty(p, null);
			if (l == null) return m_possible_from_list;
			m_possible_from_list.add(l);
		}
	}
	
	
	/**
	 * Same numbered-key scan as getPossibleFromList, over PossibleReplyTo1, PossibleReplyTo2 and
	 * so on.
	 */
	public Vector getPossibleReplyToList() {
		Properties server_props = null;
		try {
			server_props = m_server_props;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		m_possible_replyto_list = new Vector();
		String base = "PossibleReplyTo";
		for (int i = 1; ; i++) {
			String p = base + i;
			String l = server_props.getProperty(p, null);
			if (l == null) return m_possible_replyto_list;
			m_possible_replyto_list.add(l);
		}
	}
	

	/**
	 * Scans LinkToOmit1, LinkToOmit2, … up to the first gap, but only on the first call; later
	 * calls return the same Vector object, so edits a caller makes to it persist.
	 */
	public Vector getLinksToOmit() {
		Properties server_props = null;
		try {
			server_props = m_server_props;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (m_omit_links == null) {
			m_omit_links = new Vector();
			String base = "LinkToOmit";
			for (int i = 1; ; i++) {
				String p = base + i;
				String l = server_props.getProperty(p, null);
				if (l == null) break;
				m_omit_links.add(l);
			}
		}
		return m_omit_links;
	}

	/**
	 * Create the BES information container from an interface and
	 * a couple values:  the BES optionally allows for lock down
	 * of some values in the properties itself.  We get the properties,
	 * attempt to read the keys, and bash over the default settings.
	 *
	 * @param besIface The Bulk Email Server Interface
	 * @param props Not used
	 */

	public NewBroadcastInfo(BulkEmailServer besIface, Properties props) {
		this.besIface = besIface;
		// If getServerProperties throws, sp stays an empty Properties and every setting below
		// keeps its default.
		Properties sp = new Properties();
		try {
			sp = besIface.getServerProperties();
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		// In this constructor the flag comes from the server properties; the locale-taking
		// constructor reads it from its props argument instead.
		encodeVariables=
					(sp.getProperty("EncodeTrackedVariables","false").equalsIgnoreCase("true"));
		boolean track_mf = sp.getProperty("TrackMailToLinks","false").equalsIgnoreCase("true");
		// m_track_mailto is static, so the most recently constructed instance sets mailto tracking
		// for every HtmlContentTidyLinkEditor in the JVM.
		HtmlContentTidyLinkEditor.m_track_mailto = track_mf;

		m_server_props = sp;

		try {
			// Bash over the defaults when the server is generous.
			String fo = sp.getProperty("EmailFromOverride", null);
			// Only keys that are present override; an absent key leaves the field's default empty
			// string.
			if (fo != null)
				setMailFrom(fo.trim());

			String v = sp.getProperty("SeedTableDriver", null);
			if (v != null)
				setJDBCdriver(v);

			v = sp.getProperty("SeedTableURI", null);
			if (v != null)
				setJDBCURI(v);

			v = sp.getProperty("SeedTableUser", null);
			if (v != null)
				setUserID(v);

			v = sp.getProperty("SeedTablePassword", null);
			 
			if (v != null)
				setPassword(v);

			v = sp.getProperty("SeedTable", null);
			if (v != null)
				setJDBCtable(v);

			// Assigned unconditionally, so a missing key makes it null; it is set before
			// setTrackColumns below because that method's RTC and subject rewrite checks it for
			// EMAIL.
			email_addressVar = sp.getProperty("EmailAddressVariable", null);
			String tracked_vars = sp.getProperty("EmailTrackedVariables", null);
			if (tracked_vars != null) {
				Vector tl = new Vector();
				// Plain comma split with no trimming: RTC,S1 gives RTC and S1, while RTC, S1 keeps
				// the leading space in " S1".
				String vars[] = tracked_vars.split(",");
				for (int i = 0; i < vars.length; i++) {
					tl.add(vars[i]);
				}
				setTrackColumns(tl);
			}

			String columns = sp.getProperty("EmailVariables", null);
			if (columns != null) {
				// Replaces any earlier list and upper-cases each name, so city,zip becomes CITY
				// and ZIP.
				tableVariableList = new Vector();
				String[] vars = columns.split(",");
				for (int i = 0; i < vars.length; i++) {
					tableVariableList.add(vars[i].toUpperCase());
				}
			}

			String rtablebase = sp.getProperty("ResponseTableBase", null);
			if (rtablebase != null) {
				// Setup a new response table
				long maxTables = Long.parseLong(sp.getProperty("MaxResponseTables", "1000"));
				rtablebase += Long.toString(System.currentTimeMillis() % maxTables, 36);
				response_table = rtablebase;
			}

		} catch (Exception e) {
			// A failure stops the remaining settings at that point; those already applied stay.
			e.printStackTrace();
		}
	}

    /**
     * Locale for localized message lookups; the first constructor keeps the JVM default, the
     * second replaces it.
     */
    private java.util.Locale lcl = java.util.Locale.getDefault();
	/**
	 * Create the BES information container from an interface and
	 * a couple values:  the BES optionally allows for lock down
	 * of some values in the properties itself.  We get the properties,
	 * attempt to read the keys, and bash over the default settings.
	 *
	 * @param lcl The locale used for message lookups
	 * @param besIface The Bulk Email Server Interface
	 * @param props Properties supplying the EncodeTrackedVariables setting
	 */
	public NewBroadcastInfo(java.util.Locale lcl, BulkEmailServer besIface, Properties props) {
		// Apart from storing the locale, this differs from the constructor above only in reading
		// EncodeTrackedVariables from props, which therefore must not be null.
		this.lcl = lcl;
		this.besIface = besIface;
		encodeVariables=(props.getProperty("EncodeTrackedVariables","false").equalsIgnoreCase("true"));
		Properties sp = new Properties();
		try {
			sp = besIface.getServerProperties();
		} catch (Exception ignore) {
		    ignore.printStackTrace();
		}
		// Stored before the overrides run, so the is* checks see the server values even if an
		// override below fails.
		m_server_props = sp;

		boolean track_mf = sp.getProperty("TrackMailToLinks","false").equalsIgnoreCase("true");
		HtmlContentTidyLinkEditor.m_track_mailto = track_mf;

		try {
			// Bash over the defaults when the server is generous.
			String fo = sp.getProperty("EmailFromOverride", null);
			if (fo != null)
				setMailFrom(fo.trim());

			String v = sp.getProperty("SeedTableDriver", null);
			if (v != null)
				setJDBCdriver(v);

			v = sp.getProperty("SeedTableURI", null);
			if (v != null)
				setJDBCURI(v);

			v = sp.getProperty("SeedTableUser", null);
			if (v != null)
				setUserID(v);

			v = sp.getProperty("SeedTablePassword", null);
			if (v != null)
				setPassword(v);

			v = sp.getProperty("SeedTable", null);
			if (v != null)
				setJDBCtable(v);

			// Kept ahead of setTrackColumns for the same EMAIL check as in the first constructor.
			email_addressVar = sp.getProperty("EmailAddressVariable", null);
			String tracked_vars = sp.getProperty("EmailTrackedVariables", null);
			if (tracked_vars != null) {
				Vector tl = new Vector();
				String vars[] = tracked_vars.split(",");
				for (int i = 0; i < vars.length; i++) {
					tl.add(vars[i]);
				}
				setTrackColumns(tl);
			}

			String columns = sp.getProperty("EmailVariables", null);
			if (columns != null) {
				tableVariableList = new Vector();
				String[] vars = columns.split(",");
				for (int i = 0; i < vars.length; i++) {
					tableVariableList.add(vars[i].toUpperCase());
				}
			}

			String rtablebase = sp.getProperty("ResponseTableBase", null);
			if (rtablebase != null) {
				// Setup a new response table
				long maxTables = Long.parseLong(sp.getProperty("MaxResponseTables", "1000"));
				rtablebase += Long.toString(System.currentTimeMillis() % maxTables, 36);
				response_table = rtablebase;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Writes the text editor's content to a temp .txt file, appends the opt-out text when the
     * server asks for it, and returns a UTF-8 stream over the file. A null text editor makes the
     * write throw, so the result is then null.
     */
    public BulkEmailServerRemoteStreamImpl
	doTextLinkMunginate() {
        try {
	        // Find a location in the temporary file system to write a
	        // file to.
            java.io.File tmp = java.io.File.createTempFile("bes_dynamic_"
  	        	+ Long.toString(System.currentTimeMillis(), 36), ".txt");
            saveEditorContent(text_link_editor, tmp);
			if(isIncludeOptOutLink()) {
				try {
					// Builds the shift13-encoded tracked-column pairs that follow the opt-out
					// link's fixed parameters.
					String vars = addShift13EncodedVariables("");
						
					// Localized IncludeOptOutLinkText.txt, replaced by the server's
					// IncludeOptOutLinkText property when that is set.
					String ohtml = getProperty("IncludeOptOutLinkText");
					// In a replaceAll replacement a bare $ is a group reference, so each literal $
					// is written as \$. The $OPTOUT$ marker becomes an opt-out URL carrying the
					// moniker, the response table, a literal 2, the app id and the shift64 of the
					// upper-cased address column.
					ohtml = ohtml.replaceAll("\\$OPTOUT\\$", "<xsl:value-of select='\\$optout'/>?mk="+
							"<xsl:value-of select='substring(\\$moniker,11)'/>:<xsl:value-of select='\\$rtable_s13'/>:2" + 
							"&nccvq=<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(\\$appid)'/>"+
							"&nqqerff=<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift64("+
							getEmailAddressVar().toUpperCase() + ")'/>" + vars);

					FileInputStream inStream = new FileInputStream(tmp);
					String text = BulkEmailUtils.getStreamString(inStream, "UTF-8");
					// Blank text is left as it is; otherwise the opt-out goes after a blank line,
					// unless the content already refers to $optout.
					if (text != null && text.trim().length() > 0) {
	                	if (text.indexOf("$optout") == -1) 
	                		text += "\n\n"+ohtml;
	                	saveContentToFile(text, tmp);
					}
				} catch (Exception ignore) {
					// A failure here only drops the opt-out; the temp file as the editor wrote it
					// is still returned.
					ignore.printStackTrace();
				}
	    	}
            return
                new BulkEmailServerRemoteStreamImpl(
                    new FileInputStream(tmp.getAbsolutePath()), "UTF-8"
                );
        } catch (Exception e) {
            e.printStackTrace();
        }
		return null;
    }

	/**
	 * Generate the tracked AOL content as a BES Server Remote Stream.
	 * Returns null if there is no AOL link editor or on failure.
	 */
	public BulkEmailServerRemoteStreamImpl
	doAolLinkMunginate() {

		if (aol_link_editor == null)
			return null;

		// Originals are saved by index so that the restore loop can undo the in-place rewrite; the
		// list must keep its size and order in between.
		List<String> oldLinks = new ArrayList<String>();

		for (int i = 0; aol_track_list != null && i < aol_track_list.size(); i ++) {

			HtmlContentLink link = (HtmlContentLink)aol_track_list.get(i);

			oldLinks.add(link.getLink());

			String newLink = "";
			String escLink = link.getLink();
			// Records the untracked URL for getTrackedLinkList.
			linkList.add(escLink);
		    
			boolean variablesStart = true;
			// A target that already has a query string gets further tracked columns joined with an
			// encoded & instead of starting a new ?.
			if (escLink.indexOf('?') != -1 ) {
		    	variablesStart = false;
			}
			// We have to (possibly) re-munge the link
		    try {
		    	// Encoded twice so that the URL travels intact as one link= value: a?b=1 becomes
		    	// a%3Fb%3D1 and then a%253Fb%253D1. If encoding fails, the raw URL is kept.
		    	escLink = java.net.URLEncoder.encode(link.getLink(), "UTF-8");
		    	// double stage URL encode
		 		escLink = java.net.URLEncoder.encode(escLink, "UTF-8");
		    } catch (Exception ex) {
			     // Eat exceptions, this should never happen.
		    }
			escLink = addTrackedVariablesToTargetURL(escLink, variablesStart);

			// Compose the link, this goes from our original link
			// to the tracked link.  The tracked link includes the
			// "table=" component.

			newLink = ATRACKER_XSL + "?link="+escLink;
			// Resulting shape: ATRACKER?link=ENC&table=RTABLE&COL=value…&_mid_=MONIKER&_lid_=N,
			// plus the optional app id, all as XSL value-of fragments filled in for each
			// recipient.
			newLink+="&"+RESPONSE_TABLE_XSL;
			newLink = addTrackedVariables(newLink);
			newLink+="&"+MONIKER_ID_XSL;
			
			// _lid_ is the link id for the associated link.
			newLink+= "&_lid_="+link.getLinkId();

			newLink += getAppIdXsl();;

			// Mutates the shared HtmlContentLink so the editor writes out the tracked URL; the
			// original is put back after the file is written.
			link.setLink(newLink);
		}

		// Find a location in the temporary file system to write a
		// file to.

		try {
			// The prefix embeds the current time in base 36; createTempFile adds its own unique
			// part as well.
			java.io.File tmp = java.io.File.createTempFile("bes_dynamic_"
					+ Long.toString(System.currentTimeMillis(), 36), ".aol");

			saveEditorContent(aol_link_editor, tmp);

			// Read the stream into a string and trim off the <body> and </body>
			FileInputStream cstream = new FileInputStream(tmp.getAbsolutePath());
			String cstring = BulkEmailUtils.getStreamString(cstream, "UTF-8");

			// Trim off the body bits.
			int body_pos = cstring.indexOf("<body>");
			// Only lowercase tags are matched, and +6 skips the six characters of <body>:
			// <html><body>Hi</body></html> trims to Hi, which then gets a trailing newline.
			if (body_pos != -1)
				cstring = cstring.substring(body_pos + 6);
			body_pos = cstring.indexOf("</body>");
			if (body_pos != -1) 
				cstring = cstring.substring(0, body_pos);
			cstring = cstring.trim();

			// Now, add a trailing NEWLINE.
			
			cstring+="\n";
			// Now write to the output stream
			saveContentToFile(cstring, tmp);

			// Restore the original links.

			for (int i = 0; aol_track_list != null && i < aol_track_list.size(); i ++) {
				// Puts each original URL back by index from oldLinks, so the editor and the
				// summaries show the untracked links again.
				HtmlContentLink link = (HtmlContentLink)aol_track_list.get(i);
				link.setLink(oldLinks.get(i));
			}

			return
				new BulkEmailServerRemoteStreamImpl(
						new FileInputStream(tmp.getAbsolutePath()), "UTF-8"
				);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Generate the tracked HTML content as a BES Server Remote Stream.
	 * Returns null if there is no link editor or on failure.
	 */
	public BulkEmailServerRemoteStreamImpl
	doDynamicLinkMunginate() throws Exception {

		// Reset first; addWebLink sets it back to true whenever it runs.
		m_broadcast_props.setProperty("IncludeWebLink", "false");
		// With IndexedLinks on and runtime resolution off, links are registered with the link
		// resolver and rewritten by doAltDynamicLinkMunginate instead of getting tracker URLs.
		if (isIndexedLinks()
			&& !isResolveIndexedLinkAtRuntime())
			return doAltDynamicLinkMunginate();

		if (link_editor == null)
			return null;

		List<String> oldLinks = new ArrayList<String>();
		// Same rewrite as the AOL path, but with the HTML tracker and an extra _aol_ parameter.
		for (int i = 0; track_list != null && i < track_list.size(); i ++) {
			
			HtmlContentLink link = (HtmlContentLink)track_list.get(i);
			
			oldLinks.add(link.getLink());
			
			String escLink = link.getLink();
			linkList.add(escLink);							
			boolean variablesStart = true;
			
			if (escLink.indexOf('?') != -1 ) {
				variablesStart = false;
			}
			// We have to (possibly) re-munge the link
			try {
				escLink = java.net.URLEncoder.encode(link.getLink(), "UTF-8");
				// double stage URL encode
		    	escLink = java.net.URLEncoder.encode(escLink, "UTF-8");
				
		    } catch (Exception ex) {
			     // Eat exceptions, this should never happen.
		    }
			escLink = addTrackedVariablesToTargetURL(escLink, variablesStart);

			// Compose the link, this goes from our original link
			// to the tracked link.  The tracked link includes the
			// "table=" component.
			String newLink = TRACKER_XSL + "?link="+escLink;
			
			newLink+="&"+RESPONSE_TABLE_XSL;

			newLink = addTrackedVariables(newLink);

			newLink+="&"+MONIKER_ID_XSL;

			// _lid_ is the link id for the associated link.
			newLink+= "&_lid_="+link.getLinkId();
			// _aol_ is whether or not this is for AOL or not.
			newLink+="&"+AOL_ID_XSL;
			
			newLink += getAppIdXsl();

			link.setLink(newLink);
		}

		// Find a location in the temporary file system to write a
		// file to.

		try {
			java.io.File tmp = java.io.File.createTempFile("bes_dynamic_"
					+ Long.toString(System.currentTimeMillis(), 36), ".html");

			saveEditorContent(link_editor, tmp);

			// The file is re-read and rewritten only when a crumb or a web link is wanted; the
			// opt-out step sits inside this block, so it runs only in that case too.
			if (include_crumb || include_web_link) {
				FileInputStream cstream = new FileInputStream(tmp.getAbsolutePath());
				String cstring = BulkEmailUtils.getStreamString(cstream, "UTF-8");
				// The crumblet is skipped when the content already contains the word crumblet
				// anywhere, including in a comment marker.
				if (include_crumb && cstring.indexOf("crumblet") == -1) {
					// Append a crumblet
					String crumbString = CRUMBLET_XSL+"?"+ RESPONSE_TABLE_XSL;

					// Tracked variables
					crumbString = addTrackedVariables(crumbString);

					crumbString+= "&"+MONIKER_ID_XSL;
					// _aol_ is whether or not this is for AOL or not.
					crumbString+= "&"+AOL_ID_XSL;

					crumbString += getAppIdXsl();
					crumbString+="\">";
					// The content-type meta header is inserted only together with a crumblet on
					// this path.
					cstring = addContentTypeHeader(cstring);
					cstring = addCrumbString(cstring, crumbString);
				}
				if (include_web_link) {
					cstring = addWebLink(cstring);
				}

				if(isIncludeOptOutLink()) {
					cstring = addOptOutLink(cstring);
			   	}
				// Now write to the output stream
				saveContentToFile(cstring, tmp);
			}


			// Restore the original links:
			for (int i = 0; track_list != null && i < track_list.size(); i ++) {
				HtmlContentLink link = (HtmlContentLink)track_list.get(i);
				link.setLink(oldLinks.get(i));
			}

			return
			new BulkEmailServerRemoteStreamImpl(
					new FileInputStream(tmp.getAbsolutePath()), "UTF-8"
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Mobile counterpart of doDynamicLinkMunginate. With IndexedLinks on it always takes the
	 * alternate path, without the runtime-resolution check, and it adds neither a web link nor an
	 * opt-out link.
	 */
	public BulkEmailServerRemoteStreamImpl
	doMobileLinkMunginate() throws Exception {

		if (isIndexedLinks()) {
			return doAltMobileLinkMunginate();
		}

		if (mobile_link_editor == null)
			return null;

		// munge mtrack vector's links

		List<String> oldLinks = new ArrayList<String>();
		for (int i = 0; mobile_track_list != null && i < mobile_track_list.size(); i ++) {

			HtmlContentLink link = (HtmlContentLink)mobile_track_list.get(i);

			oldLinks.add(link.getLink());

			String newLink = "";
			String escLink = link.getLink();
			linkList.add(escLink);
			boolean variablesStart = true;
			if (escLink.indexOf('?') != -1 ) {
		    	variablesStart = false;
			}
			// We have to (possibly) re-munge the link
		    try {
		    	escLink = java.net.URLEncoder.encode(link.getLink(), "UTF-8");
		    	// double stage URL encode
		    	escLink = java.net.URLEncoder.encode(escLink, "UTF-8");
		    	
		    } catch (Exception ex) {
			     // Eat exceptions, this should never happen.
		    }
			escLink = addTrackedVariablesToTargetURL(escLink, variablesStart);

			// Compose the link, this goes from our original link
			// to the tracked link.  The tracked link includes the
			// "table=" component.

			newLink = MTRACKER_XSL + "?link="+escLink;
			newLink+="&"+RESPONSE_TABLE_XSL;
			newLink = addTrackedVariables(newLink);
			newLink+="&"+MONIKER_ID_XSL;
			// _lid_ is the link id for the associated link.
			newLink+= "&_lid_="+link.getLinkId();
			// _aol_ is whether or not this is for AOL or not.
			newLink+="&"+AOL_ID_XSL;

			newLink += getAppIdXsl();

			link.setLink(newLink);
		}

		// Find a location in the temporary file system to write a
		// file to.

		try {
			// This prefix uses the time in decimal milliseconds, while the other temp names use
			// base 36.
			java.io.File tmp = java.io.File.createTempFile("bes_mobile_"
					+ Long.toString(System.currentTimeMillis()), ".html");

			saveEditorContent(mobile_link_editor, tmp);

			// Once the mobile crumb is on, the content-type header is added even when a crumblet
			// already exists and none is appended.
			if (include_mobile_crumb) {
				String crumbString = MOBILE_CRUMBLET_XSL+"?"+ RESPONSE_TABLE_XSL;

				// Tracked variables
				crumbString = addTrackedVariables(crumbString);

				crumbString+= "&"+MONIKER_ID_XSL;
				// _aol_ is whether or not this is for AOL or not.
				crumbString+= "&"+AOL_ID_XSL;

				crumbString += getAppIdXsl();
				crumbString+="\">";
				FileInputStream cstream = new FileInputStream(tmp.getAbsolutePath());
				String cstring = BulkEmailUtils.getStreamString(cstream, "UTF-8");
				cstring = addContentTypeHeader(cstring);
				if (cstring.indexOf("crumblet") == -1) {
					// Append a crumblet
					cstring = addCrumbString(cstring, crumbString);
				}
				// Now write to the output stream
				saveContentToFile(cstring, tmp);
			}

			// Restore the original links:

			for (int i = 0; mobile_track_list != null && i < mobile_track_list.size(); i ++) {
				HtmlContentLink link = (HtmlContentLink)mobile_track_list.get(i);
				link.setLink(oldLinks.get(i));
			}

			return
			new BulkEmailServerRemoteStreamImpl(
					new FileInputStream(tmp.getAbsolutePath()), "UTF-8"
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Indexed-link variant. Each selected link is registered through the resolver's reglink
	 * endpoint and replaced by a $getlink URL carrying the returned id, the link instance, the
	 * moniker, the response table and shift13-encoded columns. If a registration throws, every
	 * link already rewritten is restored before the exception is passed on.
	 */
	public BulkEmailServerRemoteStreamImpl
	doAltDynamicLinkMunginate() throws Exception {

		if (link_editor == null)
			return null;

		String servlet = besIface.getConfigObject().getLinkResolverHREF();
		// Only the last "get" in the HREF, the resolver's path part, becomes "reglink".
		servlet = servlet.replaceFirst("get(?!.*get)","reglink");

		String newLink = "";
		int linkId=0;
		int linkInstance=1;

		List<String> oldLinks = new ArrayList<String>();
		// 2.2Compatible selects the tracker-style crumblet; otherwise the crumblet is an indexed
		// $getlink image with id 0.-1.
		boolean compatible_with_22 = m_server_props.getProperty("2.2Compatible", "false").equalsIgnoreCase("true");
		for (int i = 0; i < track_list.size(); i ++) {

			HtmlContentLink link = (HtmlContentLink)track_list.get(i);

			oldLinks.add(link.getLink());
			try {
				// oldLinks already holds this link's original, so the catch restores entries 0 to
				// i inclusive before rethrowing.
				linkId=BulkEmailUtils.getLinkIdFromServlet(link.getLink(),servlet);
			} catch(Exception ee) {
				for (int j = 0; j < oldLinks.size(); j++)
					((HtmlContentLink)track_list.get(j)).setLink(oldLinks.get(j));
				throw ee;
			}
			linkInstance=link.getLinkId();
			String vars=addShift13EncodedVariables("");

			newLink="<xsl:value-of select='$getlink'/>"+"?id=";
			if (pass_tracking) {
				newLink+="-";
			}
		    // For linkId 42 and link id 3 with pass_tracking off, this gives
		    // ?id=42.-3:-MONIKER:RTABLE followed by the column pairs. With pass_tracking on, the
		    // id starts with '-', as in ?id=-42.-3….
		    newLink+=linkId+".-"+linkInstance+":-"+SELECT_MONIKER_XSL+":"+SELECT_RTABLE13_XSL+vars;

		    // Adding a shift13 encoded application ID
			newLink+=getShift13EncodedAppIdXSL();
			link.setLink(newLink);
		}

		// Find a location in the temporary file system to write a
		// file to.

		try {
			java.io.File tmp = java.io.File.createTempFile("bes_dynamic_"
					+ Long.toString(System.currentTimeMillis(), 36), ".html");

			saveEditorContent(link_editor, tmp);

			if (include_crumb || include_web_link) {
				FileInputStream cstream = new FileInputStream(tmp.getAbsolutePath());
				String cstring = BulkEmailUtils.getStreamString(cstream, "UTF-8");
				// With 2.2Compatible on, the crumblet is the same tracker-style image
				// doDynamicLinkMunginate uses, and <html> gets a UTF-8 meta header.
				if (include_crumb && compatible_with_22 && cstring.indexOf("crumblet") == -1) {
					// Append a crumblet
					String crumbString = CRUMBLET_XSL+"?"+ RESPONSE_TABLE_XSL;
					if (!compatible_with_22) { 
						crumbString = CRUMBLET_XSL+"?gnory="+ SELECT_RTABLE13_XSL;					
					}

					// Tracked variables
					crumbString = addTrackedVariables(crumbString);

					crumbString+= "&"+MONIKER_ID_XSL;
					// _aol_ is whether or not this is for AOL or not.
					crumbString+= "&"+AOL_ID_XSL;

					crumbString += getAppIdXsl();
					crumbString+="\">";
					cstring = cstring.replaceAll("<html>", "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>");
					cstring = addCrumbString(cstring, crumbString);
				} else if (include_crumb && !compatible_with_22){
					String vars=addShift13EncodedVariables("");
					newLink="<xsl:value-of select='$getlink'/>"+"?id=";
	
						newLink+="0"+".-"+"1"+":-"+SELECT_MONIKER_XSL+":"+SELECT_RTABLE13_XSL+vars;
	
					    // Adding a shift13 encoded application ID
					newLink+=getShift13EncodedAppIdXSL();
	
					String crumbString = "<!--crumblet--><img src=\""+newLink+"\""+
					     "></img>";
	
					cstring = cstring.replaceAll("<html>", "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>");
					cstring = addCrumbString(cstring, crumbString);
	
				}
				
				if (include_web_link) {
					cstring = addWebLink(cstring);
				}
				
				if(isIncludeOptOutLink()) {
					cstring = addOptOutLink(cstring);
			   	}
				// Now write to the output stream
				saveContentToFile(cstring, tmp);
			}

			// Restore the original links:
			for (int i = 0; track_list != null && i < track_list.size(); i ++) {
				HtmlContentLink link = (HtmlContentLink)track_list.get(i);
				link.setLink(oldLinks.get(i));
			}

			return
			new BulkEmailServerRemoteStreamImpl(
					new FileInputStream(tmp.getAbsolutePath()), "UTF-8"
			);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the original links are put back before null is returned.
			for (int j = 0; j < oldLinks.size(); j++)
				((HtmlContentLink)track_list.get(j)).setLink(oldLinks.get(j));
		}
		return null;
	}
	
	
	
	/**
	 * Mobile indexed-link variant built on $mgetlink. It builds each id in the same format as
	 * doAltDynamicLinkMunginate and always uses the indexed crumblet form.
	 */
	public BulkEmailServerRemoteStreamImpl
	doAltMobileLinkMunginate() throws Exception {

		if (mobile_link_editor == null)
			return null;

		// munge mtrack vector's links

		List<String> oldLinks = new ArrayList<String>();
		String servlet = besIface.getConfigObject().getLinkResolverHREF();
		// Same last-get-to-reglink rewrite as the HTML path.
		servlet = servlet.replaceFirst("get(?!.*get)","reglink");

		int linkId=0;
		int linkInstance=1;

        for (int i = 0; i < mobile_track_list.size(); i ++) {

			HtmlContentLink link = (HtmlContentLink)mobile_track_list.get(i);

			oldLinks.add(link.getLink());
			try {
				// Same restore-then-rethrow handling as the HTML variant, over mobile_track_list.
				linkId=BulkEmailUtils.getLinkIdFromServlet(link.getLink(),servlet);
			} catch(Exception ee) {
				for (int j = 0; j < oldLinks.size(); j++)
					((HtmlContentLink)mobile_track_list.get(j)).setLink(oldLinks.get(j));
				throw ee;
			}
			linkInstance=link.getLinkId();
			String vars=addShift13EncodedVariables("");

            StringBuilder newLink=new StringBuilder();
			newLink.append("<xsl:value-of select='$mgetlink'/>").append("?id=");
			if (pass_tracking) {
				newLink.append("-");
			}
		    newLink.append(linkId).append(".-").append(linkInstance);
			newLink.append(":-").append(SELECT_MONIKER_XSL).append(":").append(SELECT_RTABLE13_XSL);
			newLink.append(vars);
			newLink.append(getShift13EncodedAppIdXSL());
			link.setLink(newLink.toString());
		}

		try {
			java.io.File tmp = java.io.File.createTempFile("bes_mobile_"+ 
				Long.toString(System.currentTimeMillis(), 36), ".html");

			saveEditorContent(mobile_link_editor, tmp);

			if (include_mobile_crumb) {
				String vars=addShift13EncodedVariables("");
				String newLink="<xsl:value-of select='$mgetlink'/>"+"?id=";

				newLink+="0"+".-"+"1"+":-"+SELECT_MONIKER_XSL+":"+SELECT_RTABLE13_XSL+vars;

			    // Adding a shift13 encoded application ID
				newLink+=getShift13EncodedAppIdXSL();

				String crumbString = "<!--crumblet--><img src=\""+newLink+"\""+
				     "></img>";

				FileInputStream cstream = new FileInputStream(tmp.getAbsolutePath());
				String cstring = BulkEmailUtils.getStreamString(cstream, "UTF-8");
				// The meta header is inserted whenever the mobile crumb is on, before the crumblet
				// check.
				cstring = cstring.replaceAll("<html>", "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>"); 

				if (cstring.indexOf("crumblet") == -1) {
					// Append a crumblet
					cstring = addCrumbString(cstring, crumbString);
				}
				// Now write to the output stream
				saveContentToFile(cstring, tmp);
			}

			// Restore the original links:
        	for (int i = 0; mobile_track_list != null && i < mobile_track_list.size(); i ++) {
				HtmlContentLink link = (HtmlContentLink)mobile_track_list.get(i);
				link.setLink(oldLinks.get(i));
			}

			return
			new BulkEmailServerRemoteStreamImpl(
					new FileInputStream(tmp.getAbsolutePath()), "UTF-8"
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Appends one &name=value pair per tracked column, both halves passed through
	 * BulkEmailUtils.shift13: the name now, and the value at transform time through the XSL Java
	 * extension. With columns [CITY] and encodeVariables off it adds &shift13(CITY)= followed by a
	 * value-of of shift13(CITY); with encoding on, CITY_URL is used instead.
	 */
	private String addShift13EncodedVariables(String vars) {

		for (int k=0;k<track_columns.size(); k++) {
			String var=(String)track_columns.get(k);

			// For each tracked value, we concatenate a shift13 encoded "&xxx=$xxx" to our string.

			if (!encodeVariables) {
			vars+="&"+BulkEmailUtils.shift13(var)+"="+
		         "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13("+var+")'/>";
			} else {
			vars+="&"+BulkEmailUtils.shift13(var)+"="+
		         "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13("+var+"_URL)'/>";
			}
		}
	    return vars;

	}

	/**
	 * Writes content as UTF-8, replacing the file's contents; closing the writer flushes its
	 * buffer before the file is read back as a stream.
	 */
	private void saveContentToFile(String content, java.io.File file)
			throws java.io.FileNotFoundException,
				   java.io.UnsupportedEncodingException,
				   java.io.IOException
	{

		FileOutputStream outStream = new java.io.FileOutputStream(file);
		OutputStreamWriter osw =
			new OutputStreamWriter(outStream, "UTF-8");
		osw.write(content);
		// It is very very important to flush the stream here!!!
		osw.close();
		outStream.close();
	}
	/**
	 * Same UTF-8 write, but the editor renders itself, including any links rewritten at that
	 * moment, into the writer.
	 */
	private void saveEditorContent(HtmlContentLinkEditor editor, java.io.File file)
			throws java.io.FileNotFoundException,
				   java.io.UnsupportedEncodingException,
				   Exception{
		FileOutputStream outStream = new java.io.FileOutputStream(file);
		OutputStreamWriter osw =
			new OutputStreamWriter(outStream, "UTF-8");
		editor.write(osw);
		// It is very very important to flush the stream here!!!
		osw.close();
		outStream.close();
	}
	
	/**
	 * Looks up name + ".txt" in the locale's bundle, but the server override key is always
	 * IncludeOptOutLinkText, whatever name is passed; the server lookup is a remote call.
	 */
	private String getProperty(String name) throws RemoteException {
        Properties properties = EmailServerClientUtils.getProperties(lcl);
        String ohtml = properties.getProperty(name + ".txt");
		ohtml = besIface.getServerProperties().getProperty("IncludeOptOutLinkText", ohtml);
		return ohtml;
	}
    
	/**
	 * CITY gives CITY=<xsl:value-of select='CITY'/>; the encoded form below selects CITY_URL
	 * instead.
	 */
	private String variableWithXslValueOf(Object variable) {
		return variable + "=<xsl:value-of select='" + variable + "'/>";
	}
	private String encodedVariableWithXslValueOf(Object variable) {
		return variable + "=<xsl:value-of select='" + variable + "_URL'/>";
	}
	
	/**
	 * Inserts before the first lowercase </body>, or else before </html>; with neither, the
	 * content comes back unchanged and no crumb is added.
	 */
	private String addCrumbString(String cstring, String crumbString) {
		
		int body_pos = cstring.indexOf("</body>");
		int html_pos = cstring.indexOf("</html>");
		// Insert the crumb before the closing body tag, or else the closing html tag.
		if (body_pos != -1)
			cstring = cstring.substring(0, body_pos) +
			        crumbString +
			        cstring.substring(body_pos, cstring.length()) ;
		else if (html_pos != -1)
		  cstring = cstring.substring(0, html_pos) +
		  crumbString +
		  cstring.substring(html_pos, cstring.length());
		return cstring;
	}
	
	/**
	 * These three flags read m_server_props, so they reflect the server settings captured at
	 * construction.
	 */
	private boolean isIncludeOptOutLink() {
		return m_server_props.getProperty("IncludeOptOutLink", "false").equalsIgnoreCase("true");
	}
	private boolean isResolveIndexedLinkAtRuntime() {
		return m_server_props.getProperty("ResolveIndexLinkAtRuntime", "false").equalsIgnoreCase("true");
	}
	private boolean isIndexedLinks() {
		return m_server_props.getProperty("IndexedLinks", "false").equalsIgnoreCase("true");
	}

	
	/**
	 * Every lowercase <html> gets a meta tag, which includes charset=utf-8 only when
	 * UTF8HtmlHeader is true.
	 */
	private String addContentTypeHeader(String cstring) {
		if (m_server_props.getProperty("UTF8HtmlHeader","false").equalsIgnoreCase("true"))
			return cstring.replaceAll("<html>", "<html><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"/>");
		else
			return cstring.replaceAll("<html>", "<html><meta http-equiv=\"Content-Type\" content=\"text/html\"/>");
	}
	
	private String addTrackedVariablesToTargetURL(String escLink, boolean start_vars) {
		if (pass_tracking) {
			for (int c = 0; c < track_columns.size(); c++) {
				if (c==0 && start_vars) 
				    escLink += "%253F";
				else 
					escLink += "%2526";
				if (!encodeVariables) 
					escLink += variableWithXslValueOf(track_columns.get(c));
				else 
					escLink += encodedVariableWithXslValueOf(track_columns.get(c));
			}
		}
		return escLink;
	}

	/**
	 * Unlike the target-URL form, this always appends, with plain & separators, whatever
	 * pass_tracking is.
	 */
	private String addTrackedVariables(String crumbString) {
		// Append each tracked variable as a query parameter.
		for (int c = 0; c < track_columns.size(); c++) {
			if (!encodeVariables) 
				crumbString += "&"+ variableWithXslValueOf(track_columns.get(c));
			else 
				crumbString += "&"+ encodedVariableWithXslValueOf(track_columns.get(c));
		}
		return crumbString;
	}

	/**
	 * The xsl:if emits &_id_= and the app id only when $appid is a non-empty string, so broadcasts
	 * without an app id get no _id_ parameter.
	 */
	private String getAppIdXsl() {
		return "<xsl:if test='string($appid)'>&_id_"+
		"=<xsl:value-of select='$appid'/></xsl:if>";
	}

	/**
	 * Same guard, but the parameter name goes through shift13 here and the value through the
	 * shift13 extension function at transform time.
	 */
	private String getShift13EncodedAppIdXSL() {
	    return "<xsl:if test='string($appid)'>&"+BulkEmailUtils.shift13("appid")+
	    "=<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13($appid)'/></xsl:if>";
	}


	// Object Accessor Methods
	// Get/Setters for the Html Link Editor.
	public void setMobileLinkEditor(HtmlContentLinkEditor e) {
		mobile_link_editor = e;
	}
	
	public void setLinkEditor(HtmlContentLinkEditor e) {
		link_editor = e;
	}
	public void setAolLinkEditor(HtmlContentLinkEditor e) {
		aol_link_editor = e;
	}
	public void setTextLinkEditor(TextContentLinkEditor e) {
		text_link_editor = e;
	}
	public HtmlContentLinkEditor getLinkEditor() {
		return link_editor;
	}
	// Get/Setters for broadcast name.
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	// Get/Setters for broadcast description.
	public void setDescription(String desc) {
		this.description = desc;
	}
	public String getDescription() {
	    return description;
	}
	
	/**
	 * Stores the caller's Vector itself, which getTableVariableList later sorts in place.
	 */
	public void setTableVariableList(Vector varList) {
		tableVariableList=varList;
	}
	
	public Vector getTableVariableList() {
		// Sorts the stored list in place on each call, so a Vector passed to setTableVariableList
		// is reordered too; elements that cannot be compared only print a trace.
		try {
			if (tableVariableList != null) java.util.Collections.sort(tableVariableList);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return tableVariableList;
	}
		
	// Get/Setters for JDBC connection name.
	public void setConnectionName(String connectionName) {
		connection_name = connectionName;
	}
	public String getConnectionName() {
		return connection_name;
	}
	// Get/Setters for JDBC connection driver.
	public void setJDBCdriver(String driver) {
		jdbc_driver = driver;
	}
	public String getJDBCdriver() {
		return jdbc_driver;
	}
	// Get/Setters for JDBC connection URI.
	public void setJDBCURI(String uri) {
		jdbc_URI = uri;
	}
	public String getJDBCURI() {
		return jdbc_URI;
	}
	// Get/Setters for JDBC connection UserID.
	public void setUserID(String id) {
		userId = id;
	}
	public String getUserID() {
		return userId;
	}
	// Get/Setters for JDBC connection Password.
	public void setPassword(String pw) {
		password = pw;
	}
	public String getPassword() {
		return password;
	}
	// Get/Setters for JDBC table being source.
	public void setJDBCtable(String dataSource) {
		jdbc_table = dataSource;
	}
	public String getJDBCtable() {
		return jdbc_table;
	}
	// Get/Setters for the email address var in the database.
	public void setEmailAddressVar(String address) {
		email_addressVar = address;
	}
	public String getEmailAddressVar() {
		return email_addressVar;
	}
	// Get/Setters for subject line of email.
	public void setSubject(String subj) {
		subject = subj;
	}
	public String getSubject() {
		return subject;
	}
	// Get/Setters for sender of email in MIME header. (Nickname!)
	public void setFrom(String from) {
		this.from = from;
	}
	public String getFrom() {
		return from;
	}
	// Get/Setters for SMTP-envelope sender of the email.
	public void setMailFrom(String from) {
		mailfrom = from;
	}
	public String getMailFrom() {
		return mailfrom;
	}
	// Get/Setters for Reply-to email address.
	public void setReplyTo(String to) {
		reply_to = to;
	}
	public String getReplyTo() {
		return reply_to;
	}
	// Get/Setters for broadcast type.
	public void setBroadcastType(String type) {
		broadcast_type = type;
	}
	public String getBroadcastType() {
		return broadcast_type;
	}
	// Get/Setters for HTML content.
	public void setHtmlURL(String htmlURL) {
		html_URL = htmlURL;
	}

	/**
	 * Needs broadcast_type and aol_encoding set first. For a static broadcast the content is
	 * fetched, link-fixed and saved to a temp file whose file: URL replaces aol_URL, and no editor
	 * is built. Other types get an AOL link editor, or none when the URL is empty or loading
	 * fails.
	 */
	public void setAolURL(String aolURL) {
		HtmlContentLinkEditor h = null;
		aol_URL = aolURL;
		aol_link_editor = null;
		java.net.URL u;
		BulkEmailURLAuthenticator authenticator;
		InputStreamReader reader;
		// Static content is rewritten once here because no link editor is kept for it.
		if (broadcast_type.equals("static")) {
			try {
				u = new java.net.URL(aolURL);
				authenticator = new BulkEmailURLAuthenticator(u);
				reader = new InputStreamReader(
						authenticator.openStream(), aol_encoding);
				// Run the aol content through some tidying.
				String aolContent = BulkEmailUtils.getReaderString(reader);

				StringBuilder aolBuffer = new StringBuilder(aolContent);
				com.ralnoro.email.aol.AolContentTidyLinkEditor.fixupLinks(aolBuffer);

				// Repackage the aolBuffer to a temp file
				// as a new URL.
				File f = java.io.File.createTempFile("bes_aol_"
						+ Long.toString(System.currentTimeMillis(), 36), ".aol");
				// Stub off an output on this file
				OutputStreamWriter w =
					new OutputStreamWriter(new java.io.FileOutputStream(f), aol_encoding);
				java.io.PrintWriter out =
					new java.io.PrintWriter(w);
				out.write(aolBuffer.toString());
				// It is very very important to flush the stream here!!!
				w.close();
				out.close();

				// Re-instantiate aol_URL with the output.
				aol_URL = f.toURL().toString();

			} catch (Exception e) {
			}
			// Any failure above leaves aol_URL as passed in and the editor null.
			return;
		}
		if (!aolURL.equals("")) {
			try {
				u = new java.net.URL(aolURL);
				authenticator = new BulkEmailURLAuthenticator(u);
				reader = new InputStreamReader(
						authenticator.openStream(), aol_encoding);
				// Non-static types read the content through an AolContentTidyLinkEditor, which
				// then serves as the AOL link editor.
				h = new com.ralnoro.email.aol.AolContentTidyLinkEditor(reader);
				aol_link_editor = h;
			} catch (Exception e) {
				aol_link_editor = null;
			}
		}
	}

	/**
	 * Clears the editor first, so an empty or failing URL never leaves behind an editor built for
	 * an older URL; mobile_encoding must be set beforehand.
	 */
	public void setMobileURL(String mobileURL) {
		HtmlContentLinkEditor h = null;
		mobile_URL = mobileURL;
		mobile_link_editor = null;
		if (!mobileURL.equals("")) {
			try {
				java.net.URL u = new java.net.URL(mobileURL);
				BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(u);
				InputStreamReader reader = new InputStreamReader(
						authenticator.openStream(), mobile_encoding);
				h = new com.ralnoro.email.html.HtmlContentTidyLinkEditor(reader);
				mobile_link_editor = h;
			} catch (Exception e) {
				mobile_link_editor = null;
			}
		}
	}

	public HtmlContentLinkEditor getAolLinkEditor() {
		return aol_link_editor;
	}
    
	public HtmlContentLinkEditor getMobileLinkEditor() {
		return mobile_link_editor;
	}
	
	public HtmlContentLinkEditor getTextLinkEditor() {
		return text_link_editor;
	}
	public String getAolURL() {
		return aol_URL;
	}
	public String getHtmlURL() {
		return html_URL;
	}
	
	public String getMobileURL() {
		return mobile_URL;
	}
	
	public void setAolEncoding(String aolEncoding) {
		aol_encoding = aolEncoding;
	}
	public String getAolEncoding() {
		return aol_encoding;
	}
	public void setHtmlEncoding(String htmlEncoding) {
		html_encoding = htmlEncoding;
	}
	public String getMobileEncoding() {
		return mobile_encoding;
	}
	public void setMobileEncoding(String mobileEncoding) {
		mobile_encoding = mobileEncoding;
	}
	public String getHtmlEncoding() {
		return html_encoding;
	}

	/**
	 * For a static broadcast only the URL is stored and text_link_editor keeps its earlier value.
	 * Otherwise the editor is rebuilt, with this object and the server interface passed in, or set
	 * to null when the URL is empty or loading fails.
	 */
	public void setTextURL(String textURL) {
		text_URL = textURL;
		if (broadcast_type.equals("static"))
			return;
		if (!text_URL.equals("")) {
			try {
				java.net.URL u = new java.net.URL(text_URL);
				BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(u);
				InputStreamReader reader = new InputStreamReader(
						authenticator.openStream(), text_encoding);
				// Create a raw text link editor.
				text_link_editor =
					new com.ralnoro.email.text.TextContentLinkEditor(reader, besIface, this);
			} catch (Exception e) {
				text_link_editor = null;
			}
		} else {
			text_link_editor = null;
		}
	}
	public String getTextURL() {
		return text_URL;
	}
	public void setTextEncoding(String textEncoding) {
		text_encoding = textEncoding;
	}
	public String getTextEncoding() {
		return text_encoding;
	}


	// Original source content and encodings.
	public void setTextSourceEncoding(String textEncoding) {
		text_source_encoding = textEncoding;
	}
	public String getTextSourceEncoding() {
		return text_source_encoding;
	}
	public void setAolSourceEncoding(String textEncoding) {
		aol_source_encoding = textEncoding;
	}

	public String getAolSourceEncoding() {
		return aol_source_encoding;
	}
	public void setHtmlSourceEncoding(String textEncoding) {
		html_source_encoding = textEncoding;
	}
	public String getHtmlSourceEncoding() { return html_source_encoding; }
	public void setMobileSourceEncoding(String mobileEncoding) {
		mobile_source_encoding = mobileEncoding;
	}
	public String getMobileSourceEncoding() {
		return mobile_source_encoding;
	}
	public void setHtmlSource(String source) {
		html_source = source;
	}
	public String getHtmlSource() {
		return html_source;
	}
	
	public void setMobileSource(String source) {
		mobile_source = source;
	}
	public String getMobileSource() {
		return mobile_source;
	}
	
	public void setAolSource(String source) {
		aol_source = source;
	}
	public String getAolSource() {
		return aol_source;
	}
	
	public void setSMSContent(String source) {
		sms_content = source;
	}
	public String getSMSContent() {
		return sms_content;
	}

	private String appid = null; 
	public void setAppid(String appid) { this.appid = appid; }
	public String getAppid() { return this.appid; }

	public void setSMSGateway(String source) {
		sms_gateway = source;
	}
	public String getSMSGateway() {
		return sms_gateway;
	}
	
	public void setTextSource(String source) {
		text_source = source;
	}
	public String getTextSource() {
		return text_source;
	}

	/**
	 * Track-list setters keep the caller's Vector; the munge methods rewrite its HtmlContentLink
	 * elements in place, and insureSerializable clears some of these lists.
	 */
	public void setAolTrackList(Vector trackList) {
		aol_track_list = trackList;
	}
	public Vector getAolTrackList() {
		return aol_track_list;
	}
	
	public void setMobileTrackList(Vector trackList) {
		mobile_track_list = trackList;
	}
	public Vector getMobileTrackList() {
		return mobile_track_list;
	}
	
	public void setAolStoredTrackList(Vector trackList) {
		stored_aol_track_selection = trackList;
	}
	public Vector getStoredAolTrackList() {
		return stored_aol_track_selection;
	}

	public void setMobileStoredTrackList(Vector trackList) {
		stored_mobile_track_selection = trackList;
	}
	
	public Vector getStoredMobileTrackList() {
		return stored_mobile_track_selection;
	}
	
	public void setHtmlTrackList(Vector trackList) {
		html_track_list = trackList;
	}
	public Vector getHtmlTrackList() {
		return html_track_list;
	}

	public void setHtmlStoredTrackList(Vector trackList) {
		stored_html_track_selection = trackList;
	}
	public Vector getStoredHtmlTrackList() {
		return stored_html_track_selection;
	}

	public void setTextStoredTrackList(Vector trackList) {
		stored_text_track_selection = trackList;
	}
	public Vector getStoredTextTrackList() {
		return stored_text_track_selection;
	}
	
	public void setTextTrackList(Vector trackList) {
		text_track_list = trackList;
	}
	public Vector getTextTrackList() {
		return text_track_list;
	}

	public void setTrackList(Vector trackList) {
		track_list = trackList;
	}
	public Vector getTrackList() {
		return track_list;
	}

	public void setIncludeWebLink(boolean webLink) {
		include_web_link = webLink;
	}
	public void setIncludeCrumb(boolean inclCrumb) {
		include_crumb = inclCrumb;
	}
	public void setIncludeMobileCrumb(boolean inclCrumb) {
		include_mobile_crumb = inclCrumb;
	}

	public BulkEmailBroadcastGroup getGroup(){return group;}
	public void setGroup(BulkEmailBroadcastGroup g){group=g;}
	
	public boolean getIncludeWebLink() {
		return include_web_link; 
	}
	public boolean getIncludeCrumb() {
		return include_crumb;
	}
	/**
	 * AlwaysPassTrackingVariables=true overrides a false argument, and getPassThru applies the
	 * same override when reading.
	 */
	public void setPassThru(boolean pass) {
		pass_tracking=pass;

		try {
			if(m_server_props.getProperty("AlwaysPassTrackingVariables","false").equalsIgnoreCase("true")) {
				pass_tracking=true;
			}
		} catch(Exception e) {e.printStackTrace();}
	}
	public boolean getPassThru() {
		try {
			if(m_server_props.getProperty("AlwaysPassTrackingVariables","false").equalsIgnoreCase("true")) {
				return true;
			}
		} catch(Exception e) {e.printStackTrace();}
		return pass_tracking;
	}
	
	public void setResponseTable(String resp_table) {
		response_table = resp_table;
	}
	public String getResponseTable() {
		return response_table;
	}

	/**
	 * Normalizes the tracked columns. RTC or RESPTRACKING_CD marks a response code, and
	 * SUBJECT_ID… or two-character S… names count as subjects. If both kinds appear and the
	 * address column is EMAIL, the list becomes RTC, S1…Sn, then the other names, so
	 * [RESPTRACKING_CD, SUBJECT_ID1, CITY] becomes [RTC, S1, CITY].
	 */
	public void setTrackColumns(Vector track_cols) {
		track_columns = track_cols;
		Vector ntl = new Vector();
		Vector post = new Vector();
		String field = "";
		int scount = 1;
		if (track_columns != null) {
			boolean hasSubject = false;
			boolean hasRTC = false;
			for (int i = 0; i < track_columns.size(); i++) {
				field = track_columns.get(i).toString();
				if (field.toUpperCase().startsWith("SUBJECT_ID")) {
					if (field.length() > 7) {
						hasSubject = true;
						scount++;
					}
				} else if (field.equalsIgnoreCase("RESPTRACKING_CD") ) {
					hasRTC=true;
				} else if (field.toUpperCase().startsWith("S")) {
 	            	// Only two-character S names such as S1 count as subjects; longer ones such as
 	            	// STATE go to the trailing group.
 	            	if (field.length()==2) {
 	            		hasSubject = true;
 	            		scount++;
 	            	} else {
 	            		post.add(field);
 	            	}
 	            			
 	            } else if (field.toUpperCase().equalsIgnoreCase("RTC") ) {
					hasRTC=true;
				} else {
					post.add(field);
				}
				ntl.add(field);
			}
			// Without the rewrite below, the list is the caller's names copied in their original
			// order.
			track_columns = ntl;
			if(hasRTC && hasSubject && (email_addressVar!=null &&  email_addressVar.equalsIgnoreCase("EMAIL"))) {
				ntl = new Vector();
				ntl.add("RTC");
				for(int i=0;i<scount-1;i++){
					ntl.add("S"+(i+1));
				}
				for(int i=0;i<post.size();i++){
					ntl.add(post.get(i));
				}
				track_columns = ntl;
				// Writes MAExport and MABusinessContext back, so both keys exist afterwards, as
				// empty strings when they were absent; getBroadcastProperties may also refresh
				// IncludeWebLink here.
				String mae=getBroadcastProperties().getProperty("MAExport","");
				String mabc = getBroadcastProperties().getProperty("MABusinessContext","");
				getBroadcastProperties().setProperty("MAExport", mae);
				getBroadcastProperties().setProperty("MABusinessContext",mabc);
			}
		}
	}
	public Vector getTrackColumns() {
		return track_columns;
	}
	/**
	 * Requires asp_provider; any exception, such as a missing provider, ends the text where it
	 * failed and returns what was built so far.
	 */
	public String getAspSummaryText() {
		Properties mp = EmailServerClientUtils.getProperties();
		String summary = "";
		try {
			summary += asp_provider.getName();
			summary += EmailServerClientUtils.formatMessage("Summary.Name.txt",name);
			summary += EmailServerClientUtils.formatMessage("Summary.Description.txt",description);

			summary += mp.getProperty("Summary.DataSource.txt");
			summary += EmailServerClientUtils.formatMessage("Summary.JDBCConnectionName.txt",connection_name);
			summary += EmailServerClientUtils.formatMessage("Summary.JDBCDriver.txt",jdbc_driver);
			summary += EmailServerClientUtils.formatMessage("Summary.JDBCURI.txt",jdbc_URI);
			summary += EmailServerClientUtils.formatMessage("Summary.JDBCTable.txt",jdbc_table);

			Vector parms = asp_provider.getAdminParms();

			summary += mp.getProperty("Summary.AdminParms.txt");
			Enumeration e = asp_adminParms.propertyNames();

			while (e.hasMoreElements()) {
				boolean isPassword = false;
				String parm = (String)e.nextElement();
				// A value is masked when any provider admin parameter with the same name, compared
				// case-insensitively, is marked as a password.
				for (int i = 0; i < parms.size(); i++) {
					AspParameter ap = (AspParameter)parms.get(i);
					if (ap.isPassword()) {
						String adminParm = ap.getName();
						if (adminParm.equalsIgnoreCase(parm))
							isPassword = true;
					}
				}

				String val = "";
				val = asp_adminParms.getProperty(parm);
				if (isPassword)
					summary+="\t"+parm+":******\n";
				else
				    summary += "\t"+parm+":"+val+"\n";
			}
			summary += "\n";

			summary += mp.getProperty("Summary.AspParms.txt");

			Enumeration e1 = asp_parms.propertyNames();

			while (e1.hasMoreElements()) {
				String parm = (String)e1.nextElement();
				String val = asp_parms.getProperty(parm);
				summary += "\t"+parm+":" + val +"\n";
			}
			summary += "\n";

		} catch (Exception e) {
			e.printStackTrace();
		}

		return summary;

	}

	/**
	 * ASP broadcasts get the ASP summary instead. The type is matched against the localized
	 * MultiChannel, Static and SMS labels, and anything else gets the dynamic heading. The
	 * tracking section needs the localized Dynamic or MultiChannel label, a non-blank response
	 * table and at least one tracked column.
	 */
	public String
	getSummaryText() {
		// Serialize the fields, much like a toString();
		Properties mp = EmailServerClientUtils.getProperties();

		if (asp_provider != null) {
			return getAspSummaryText();
		}

		String summary = "";

		if (broadcast_type.equals(mp.getProperty("MultiChannel.txt")))
			summary += mp.getProperty("Summary.MultiChannelBroadcast.txt");
		else if (broadcast_type.equals(mp.getProperty("Static.txt")))
			summary += mp.getProperty("Summary.StaticBroadcast.txt");
		else if (broadcast_type.equalsIgnoreCase(mp.getProperty("SMS.txt")))
			summary += mp.getProperty("Summary.SMSBroadcast.txt");
		else
			summary += mp.getProperty("Summary.DynamicBroadcast.txt");

		summary += EmailServerClientUtils.formatMessage("Summary.Name.txt",name);
		summary += EmailServerClientUtils.formatMessage("Summary.Description.txt",description);
		        
		if (jdbc_table != null && jdbc_table.trim().length() > 0) {
			summary += mp.getProperty("Summary.DataSource.txt");
			summary += EmailServerClientUtils.formatMessage("Summary.JDBCConnectionName.txt",connection_name);
			summary += EmailServerClientUtils.formatMessage("Summary.JDBCDriver.txt",jdbc_driver);
			summary += EmailServerClientUtils.formatMessage("Summary.JDBCURI.txt",jdbc_URI);
			summary += EmailServerClientUtils.formatMessage("Summary.JDBCTable.txt",jdbc_table);
		}
				
		// clickatell broadcasts skip the header and content sections; sms broadcasts show a phone
		// column and the SMS text instead of reply-to and content URLs.
		if (!broadcast_type.equalsIgnoreCase("clickatell")) {
			if (!broadcast_type.equalsIgnoreCase("sms"))
				summary += mp.getProperty("Summary.EmailHeader.txt");
			else
				summary += mp.getProperty("Summary.SMSHeader.txt");
	
			if (!broadcast_type.equalsIgnoreCase("sms"))
				summary += EmailServerClientUtils.formatMessage("Summary.AddrVar.txt",email_addressVar);
			else
				summary += EmailServerClientUtils.formatMessage("Summary.PhoneVar.txt",email_addressVar);
	
			summary += EmailServerClientUtils.formatMessage("Summary.Subject.txt",subject);
			summary += EmailServerClientUtils.formatMessage("Summary.From.txt",from);
			summary += EmailServerClientUtils.formatMessage("Summary.MailFrom.txt",mailfrom);
	
			if (!broadcast_type.equalsIgnoreCase("sms"))
				summary += EmailServerClientUtils.formatMessage("Summary.ReplyTo.txt",reply_to);
	
	
			// Now the body of the email;
			summary += mp.getProperty("Summary.BroadcastContent.txt");
			if (broadcast_type.equalsIgnoreCase("sms"))
				summary +=  sms_content;
			else {
				if (!html_URL.equals("")) {
					summary += EmailServerClientUtils.formatMessage("Summary.HTML_URL.txt",html_URL);
					summary += EmailServerClientUtils.formatMessage("Summary.HTML_Encoding.txt",html_encoding);
				}
				if (!text_URL.equals("")) {
					summary += EmailServerClientUtils.formatMessage("Summary.Text_URL.txt",text_URL);
					summary += EmailServerClientUtils.formatMessage("Summary.Text_Encoding.txt",text_encoding);
				}
				if (!aol_URL.equals("")) {
					summary += EmailServerClientUtils.formatMessage("Summary.Aol_URL.txt",aol_URL);
					summary += EmailServerClientUtils.formatMessage("Summary.Aol_Encoding.txt",aol_encoding);
				}
				if (!mobile_URL.equals("")) {
					summary += EmailServerClientUtils.formatMessage("Summary.Mobile_URL.txt",mobile_URL);
					summary += EmailServerClientUtils.formatMessage("Summary.Mobile_Encoding.txt",mobile_encoding);
				}
			}
		}
		if ((broadcast_type.equals(mp.getProperty("Dynamic.txt")) ||
			broadcast_type.equals(mp.getProperty("MultiChannel.txt"))) && response_table.trim().length() > 0) {
			if (track_columns.size() > 0) {
				summary += mp.getProperty("Summary.DynamicFeatures.txt");
	
				if (track_list.size() > 0) {
					// Print out info about the track Links:
					summary += mp.getProperty("Summary.Links2Track.txt");
					for (int j = 0; j < track_list.size(); j++) {
						HtmlContentLink l = (HtmlContentLink)track_list.get(j);
						summary += EmailServerClientUtils.formatMessage("Summary.LinkText.txt",l.getLinkText());
						summary += EmailServerClientUtils.formatMessage("Summary.LinkValue.txt",l.getLink());
					}
				}
				if (text_track_list.size() > 0) {
					// Print out info about the text track Links:
					summary += mp.getProperty("Summary.Text2Track.txt");
					for (int j = 0; j < text_track_list.size(); j++) {
						// Text track entries are read as plain Strings, unlike the HtmlContentLink
						// entries of the other lists.
						String l = (String)text_track_list.get(j);
						summary += EmailServerClientUtils.formatMessage("Summary.LinkValue.txt",l);
					}
				}				
				if (aol_track_list.size() > 0) {
					// Print out info about the track AOL Links:
					summary += mp.getProperty("Summary.Aol2Track.txt");
					for (int j = 0; j < aol_track_list.size(); j++) {
						HtmlContentLink l = (HtmlContentLink)aol_track_list.get(j);
						summary += EmailServerClientUtils.formatMessage("Summary.LinkText.txt",l.getLinkText());
						summary += EmailServerClientUtils.formatMessage("Summary.LinkValue.txt",l.getLink());
					}
				}
	
				if (response_table.trim().length() > 0) {
					// Print out info about the response table:
					if (!include_crumb) {
						summary += mp.getProperty("Summary.NoCrumb.txt");
					} else {
						summary += mp.getProperty("Summary.Crumb.txt");
					}
					summary += EmailServerClientUtils.formatMessage("Summary.ResponseTable.txt",response_table);
				}
	
				if (track_columns.size() > 0) {
					// Print out info about tracking columns:
					summary += mp.getProperty("Summary.Columns2Track.txt");
	
					for (int j = 0; j < track_columns.size(); j++) {
						summary += EmailServerClientUtils.formatMessage("Summary.Column.txt",(String) track_columns.get(j));
					}
				} 
			}
		}
		
		return summary;
	}
	/**
	 * Lists the content URLs, plus the tracking section for the literal types dynamic or
	 * multichannel in any case. Where getSummaryText compares localized labels, this compares
	 * literal names, and it leaves out text-tracked links.
	 */
	public String
	getContentText() {
		// Serialize the fields, much like a toString();
		Properties mp = EmailServerClientUtils.getProperties();

		String summary = "";
		// Now the body of the email;
		summary += mp.getProperty("Summary.BroadcastContent.txt");
		if (!html_URL.equals("")) {
			summary += EmailServerClientUtils.formatMessage("Summary.HTML_URL.txt",html_URL);
			summary += EmailServerClientUtils.formatMessage("Summary.HTML_Encoding.txt",html_encoding);
		}
		if (!text_URL.equals("")) {
			summary += EmailServerClientUtils.formatMessage("Summary.Text_URL.txt",text_URL);
			summary += EmailServerClientUtils.formatMessage("Summary.Text_Encoding.txt",text_encoding);
		}
		if (!aol_URL.equals("")) {
			summary += EmailServerClientUtils.formatMessage("Summary.Aol_URL.txt",aol_URL);
			summary += EmailServerClientUtils.formatMessage("Summary.Aol_Encoding.txt",aol_encoding);
		}
		if (!mobile_URL.equals("")) {
			summary += EmailServerClientUtils.formatMessage("Summary.Mobile_URL.txt",mobile_URL);
			summary += EmailServerClientUtils.formatMessage("Summary.Mobile_Encoding.txt",mobile_encoding);
		}
		if ((broadcast_type.equalsIgnoreCase("dynamic") ||
			broadcast_type.equalsIgnoreCase("multichannel")) && response_table.trim().length() > 0) {
			if (track_columns.size() > 0) {
				summary += mp.getProperty("Summary.DynamicFeatures.txt");

				if (track_list.size() > 0) {
					// Print out info about the track Links:
					summary += mp.getProperty("Summary.Links2Track.txt");
					for (int j = 0; j < track_list.size(); j++) {
						HtmlContentLink l = (HtmlContentLink)track_list.get(j);
						summary += EmailServerClientUtils.formatMessage("Summary.LinkText.txt",l.getLinkText());
						summary += EmailServerClientUtils.formatMessage("Summary.LinkValue.txt",l.getLink());
					}
				}
				if (aol_track_list.size() > 0) {
					// Print out info about the track AOL Links:
					summary += mp.getProperty("Summary.Aol2Track.txt");
					for (int j = 0; j < aol_track_list.size(); j++) {
						HtmlContentLink l = (HtmlContentLink)aol_track_list.get(j);
						summary += EmailServerClientUtils.formatMessage("Summary.LinkText.txt",l.getLinkText());
						summary += EmailServerClientUtils.formatMessage("Summary.LinkValue.txt",l.getLink());
					}
				}

				if (response_table.trim().length() > 0) {
					// Print out info about the response table:
					if (!include_crumb) {
						summary += mp.getProperty("Summary.NoCrumb.txt");
					} else {
						summary += mp.getProperty("Summary.Crumb.txt");
					}
					summary += EmailServerClientUtils.formatMessage("Summary.ResponseTable.txt",response_table);
				}

				if (track_columns.size() > 0) {
					// Print out info about tracking columns:
					summary += mp.getProperty("Summary.Columns2Track.txt");

					for (int j = 0; j < track_columns.size(); j++) {
						summary += EmailServerClientUtils.formatMessage("Summary.Column.txt",(String) track_columns.get(j));
					}
				}
			}
		}
		return summary;
	}
	
	/**
	 * Returns the live list of original URLs gathered by the munge calls; the cast holds because
	 * linkList is created as a Vector.
	 */
	public Vector<String> getTrackedLinkList() {
		return (Vector<String>)linkList;
	}

	/**
	 * True when at least one editor exists and reports a non-empty link list; a null link list
	 * counts as empty.
	 */
	public boolean
	hasAnyTrackableLinks() {
		return hasTrackableHtmlLinks() ||
			   hasTrackableTextLinks() ||
			   hasTrackableAolLinks() ||
			   hasTrackableMobileLinks();
	}

	public boolean hasTrackableTextLinks() {
		if (getTextLinkEditor() == null ||
				getTextLinkEditor().getLinks() == null ||
				getTextLinkEditor().getLinks().size() == 0)
			return false;
		return true;
	}
	
	public boolean hasTrackableMobileLinks() {
		if (getMobileLinkEditor() == null ||
				getMobileLinkEditor().getLinks() == null ||
				getMobileLinkEditor().getLinks().size() == 0)
			return false;
		return true;
	}
	
	public boolean hasTrackableHtmlLinks() {
		if (getLinkEditor() == null ||
				getLinkEditor().getLinks() == null ||
				getLinkEditor().getLinks().size() == 0)
			return false;
		return true;
	}
	public boolean hasTrackableAolLinks() {
		if (getAolLinkEditor() == null ||
				getAolLinkEditor().getLinks() == null ||
				getAolLinkEditor().getLinks().size() == 0)
			return false;
		return true;
	}
	/**
	 * Counts the HTML crumb and the AOL, HTML and text selections; the mobile list and the mobile
	 * crumb are not consulted.
	 */
	public boolean isTracked() {
		if (include_crumb)
			return true;
		if (aol_track_list != null &&
			aol_track_list.size() > 0)
			return true;
		if (track_list != null &&
			track_list.size() > 0)
			return true;
		if (text_track_list != null &&
			text_track_list.size() > 0)
			return true;
		return false;
	}
	
	/**
	 * Turns link entries into strings, decoding the __lt;, __gt;, __quot; and __amp; placeholders.
	 * __amp; is replaced last, so __amp;lt; yields &lt; rather than <. Other elements use
	 * toString, and a null input gives an empty Vector.
	 */
	public static Vector
	convertHTMLContentLinksToStrings(Vector hcl) {
		Vector strs = new Vector();

		if (hcl != null) {
			for (int i = 0; i < hcl.size(); i++) {
				Object o = hcl.get(i);
				if (o instanceof HtmlContentLink) {
					HtmlContentLink l = (HtmlContentLink)hcl.get(i);
					String lt = l.getLink();
					lt = lt.replaceAll("__lt;","<");
					lt = lt.replaceAll("__gt;",">");
					lt = lt.replaceAll("__quot;","\"");
					lt = lt.replaceAll("__amp;","&");
					strs.add(lt);
				} else
					strs.add(o.toString());
			}
			return strs;
		}
		return strs;
	}

	// ASP provider accessors.
	public void setAspProvider(AspProvider asp) {
		asp_provider = asp;
	}
	public AspProvider getAspProvider() {
		return asp_provider;
	}
	
	private Properties m_broadcast_props = new Properties();
	
	/**
	 * Returns the shared Properties object itself, so edits by callers persist. For dynamic or
	 * multichannel types, matched by localized label or literal name, IncludeWebLink is refreshed
	 * from include_web_link on each call.
	 */
	public Properties getBroadcastProperties() {
		Properties m_props = EmailServerClientUtils.getProperties(lcl);
		
		
		if(getBroadcastType().equalsIgnoreCase(m_props.getProperty("Dynamic.txt")) ||
			getBroadcastType().equalsIgnoreCase(m_props.getProperty("MultiChannel.txt")) ||
			getBroadcastType().equalsIgnoreCase("dynamic") ||
			getBroadcastType().equalsIgnoreCase("multichannel") ) {
			
			m_broadcast_props.setProperty("IncludeWebLink", Boolean.toString(include_web_link));
			
		}
		return m_broadcast_props;
	}
	
	public Properties getParms() {
		return asp_parms;
	}
	public Properties getAdminParms() {
		return asp_adminParms;
	}
	/**
	 * put replaces any earlier value stored under the same name; the same holds for addAdminParm.
	 */
	public void addParm(String name, String value) {
		asp_parms.put(name,value);
	}

	/**
	 * Drops the four link editors and empties the AOL, HTML and text selection lists; track_list,
	 * the mobile list and the stored selections are kept. The lists are shared references, so
	 * anyone holding them sees them emptied.
	 */
	protected void insureSerializable() {
		aol_link_editor = null;
		mobile_link_editor = null;
		link_editor = null;
		text_link_editor = null;

		aol_track_list.clear();
		html_track_list.clear();
		text_track_list.clear();

	}
	public void addAdminParm(String name, String value) {
		asp_adminParms.put(name,value);
	}
	public void setWapVarEncoding(boolean v) {
		encode_wap_vars = v;
	}
	/**
	 * Starts from the WAP URL variable and appends one pair per tracked column: the lower-cased
	 * name, with the upper-cased column as the value, or COLUMN_URL when encodeVariables is on.
	 * With [City] and both flags off this gives $asp_wapurl then &city=<xsl:value-of
	 * select='CITY'/>. With encode_wap_vars on, the base is $asp_wapurl_enc and both name and
	 * value go through shift13.
	 */
	public String formatWapVariable() {
		String var="$asp_wapurl";
		if (encode_wap_vars) {
			var="$asp_wapurl_enc";
		}
		String base="<xsl:value-of select='"+var+"'/>";
		for (int i = 0; i < track_columns.size(); i++) {
			String n = track_columns.get(i).toString();
			n = n.toLowerCase();
			String v = n.toUpperCase();

			if(encodeVariables) {
			    v+="_URL";
			}

			if (encode_wap_vars) {
				base+="&"+BulkEmailUtils.shift13(n)+
				     "=<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13("+
				     v+")'/>";
			} else {
				base+="&"+n+"=<xsl:value-of select='"+v+"'/>";
			}
		}
		return base;
	}
	
	
	
	/**
	 * Method addOptOutLink.
	 * @param cstring
	 * @return String
	 */
	private String addOptOutLink(String cstring) {
		Properties m_props = EmailServerClientUtils.getProperties(lcl);
		String nstring="";
		
		String vars="";
	
		// Same shift13 column pairs that addShift13EncodedVariables builds.
		for (int k=0;k<track_columns.size(); k++) {
			String var=(String)track_columns.get(k);
	
			// For each tracked value, we concatenate a shift13 encoded "&xxx=$xxx" to our string.
			if (!encodeVariables) {
				vars+="&"+BulkEmailUtils.shift13(var)+"="+
			         "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13("+var+")'/>";
			} else {
				vars+="&"+BulkEmailUtils.shift13(var)+"="+
			         "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13("+var+"_URL)'/>";
			}
		}
		
		try {
			// Localized IncludeOptOutLinkHtml.txt, replaced by the server's IncludeOptOutLinkHtml
			// property when that is set.
			String ohtml = m_props.getProperty("IncludeOptOutLinkHtml.txt");
			ohtml = besIface.getServerProperties().getProperty("IncludeOptOutLinkHtml", ohtml);
			// Unlike the text version, no :2 follows the response table here. When no template is
			// found, this call throws and the catch returns the content unchanged.
			ohtml = ohtml.replaceAll("\\$OPTOUT\\$", "<xsl:value-of select='\\$optout'/>?mk="+
					"<xsl:value-of select='substring(\\$moniker,11)'/>:<xsl:value-of select='\\$rtable_s13'/>&"+
					"nccvq=<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(\\$appid)'/>&"+
					"nqqerff=<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift64("+
					getEmailAddressVar().toUpperCase()+")'/>"+vars);
			
				// The opt-out goes before the first closing tag found, trying </BODY>, </body>,
				// </html> and </HTML> in that order; if none is found it is appended at the end.
				int pos = cstring.indexOf("</BODY>");
			if (pos == -1) pos = cstring.indexOf("</body>");
			if (pos == -1) pos = cstring.indexOf("</html>");
			if (pos == -1) pos = cstring.indexOf("</HTML>");
			if (pos == -1) { 
				nstring = cstring + ohtml; 
			} else {	
			 	nstring = cstring.substring(0, pos)+ohtml + cstring.substring(pos);
			}
			
			return nstring;		
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		return cstring;
	}
	
	/**
	 * Marks the broadcast web-enabled, with the web link on, before anything else, even when the
	 * content already holds a <!-- WEBLINK --> marker and is returned untouched.
	 */
	private String addWebLink(String cstring) {
		Properties m_props = EmailServerClientUtils.getProperties(lcl);
		try {
			
			m_broadcast_props.setProperty("WebEnabled", "true");
			m_broadcast_props.setProperty("IncludeWebLink", "true");
			
			if (cstring.indexOf("<!-- WEBLINK -->") != -1)
				return cstring;
			
			// The template goes right after the '>' that ends the body start tag. In <html><body
			// class=x>Hi, body_pos is 6, the scan stops at index 19 and the split falls after it.
			// With no body tag the scan reads index -1, which throws, and the catch returns the
			// content unchanged.
			int body_pos = cstring.indexOf("<body");
			if (body_pos == -1) body_pos = cstring.indexOf("<BODY");
			
			int i = body_pos;
			for (i = body_pos; i < cstring.length() && cstring.charAt(i) != '>'; i ++) {/*Empty*/}
	
			String nstring = "";
			String key = "IncludeWebLinkHtml.txt";
			String middle = m_props.getProperty(key);
			middle = besIface.getServerProperties().getProperty("IncludeWebLinkHtml", middle);
			
			String vars="";

			for (int k=0;k<track_columns.size(); k++) {
				String var=(String)track_columns.get(k);
		
				// For each tracked value, we concatenate a shift13 encoded "&xxx=$xxx" to our string.
				if (!encodeVariables) {
					vars+="&"+BulkEmailUtils.shift13(var)+"="+
				         "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13("+var+")'/>";
				} else {
					vars+="&"+BulkEmailUtils.shift13(var)+"="+
				         "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13("+var+"_URL)'/>";
				}
			}
			
			// $SELF$ becomes the public URL with id -SID:moniker:1:1, followed by the app id and
			// the shift13 column pairs; a missing template throws here and also falls back to the
			// unchanged content.
			middle = middle.replaceAll("\\$SELF\\$", "<xsl:value-of select='\\$puburl'/>?id=-<xsl:value-of select='\\$sid'/>:"+
					"<xsl:value-of select='substring(\\$moniker,11)'/>:1:1&"+
					"nccvq=<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(\\$appid)'/>"+vars);	
			
					
			if (i < cstring.length()) {
				String front = cstring.substring(0, i + 1);
				String back = cstring.substring(i + 1);
				nstring = front + middle + back;
			}
			return nstring;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cstring;
	}	
}
