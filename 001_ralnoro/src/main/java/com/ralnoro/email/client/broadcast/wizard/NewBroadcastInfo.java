/*
 * Holds one broadcast's settings and turns its content into mail-ready templates. A constructor
 * seeds defaults from the server's properties: sender override, seed-table connection, address
 * column, tracked columns and a response-table name. The content URL setters download content and
 * build link editors. Each munginate method rewrites the tracked links of one channel in place
 * into XSL tracking URLs, has the editor write the content to a UTF-8 temp file, and may patch in
 * a tracking image, a web-version link or an opt-out block. It then puts the original links back
 * and returns a stream over the file. track_columns, encodeVariables, pass_tracking,
 * m_server_props and m_broadcast_props are shared by all these steps, and the broadcast type and
 * encodings must be set before the URLs, because the URL setters read them.
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.aol.AolContentTidyLinkEditor;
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
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * Implements Serializable but keeps the link editors, the server interface and the group as
 * ordinary fields; insureSerializable nulls three of the editors and empties three track lists.
 */
public class NewBroadcastInfo implements Serializable { 
  
	private static final long serialVersionUID = 1L;
	
	
	// Broadcast Globals
  private String name        ="";       // Broadcast Name
  private String description ="";	// Broadcast Description

  
  // DataSource Globals
  private String  connection_name="";  // JDBC Connection Name
  private String  jdbc_driver    ="";  // JDBC Driver class
  private String  jdbc_URI       ="";  // JDBC Connection String
  private String  userId         ="";  // JDBC User Name
  private String  password       ="";  // JDBC Password
  private String   jdbc_table    ="";  // JDBC seed table/data source
  private String email_addressVar = "";  // Email address Column Name
  
  // Email Globals
  private String subject	 ="";  // Email Subject line
  private String from		 ="";  // Email From Name
  private String mailfrom     ="";  // Email From Address
  private String reply_to     ="";  // Email ReplyTo Address (used with mailfrom)
  private String sms_gateway  ="";  // SMS Gateway
  
  // Content Globals
  private String broadcast_type="";   // Broadcast type
  private String html_URL      ="";   // HTML Content source URL
  private String html_encoding ="";   // HTML Content Encoding
  private String text_URL      ="";   // TEXT Content source URL
  private String text_encoding ="";   // TEXT Content Encoding

  private String   aol_URL      =""; // AOL Content source URL 
  private String   aol_encoding =""; // AOL Content Encoding
  
  private String  mobile_URL="";     // Mobile Content source URL 
  private String  mobile_encoding="";// Mobile Content Encoding
  
  private String mobile_source="";// Mobile Content source  
  private String  mobile_source_encoding="";// Mobile Content Encoding
  private String html_source="";      // HTML Content source
  private String html_source_encoding=""; //HTML Content Encoding

  private String aol_source="";        // AOL Content source
  private String aol_source_encoding=""; //AOL Content Encoding
  
  private String text_source="";       // TEXT Content source
  private String text_source_encoding=""; //TEXT Content Encoding

  /**
   * The content editors are built by the URL setters or passed in. The html, mobile and aol
   * munginate methods return null at once when their editor is null.
   */
  private HtmlContentLinkEditor aol_link_editor = null;
  private HtmlContentLinkEditor mobile_link_editor = null;
  private HtmlContentLinkEditor link_editor = null;
  private TextContentLinkEditor text_link_editor = null;
  /**
   * Entries are cast to HtmlContentLink by the html munginate methods and the summaries. Each
   * entry's link is overwritten with a tracking URL during a munginate call and then set back from
   * a saved copy.
   */
  private Vector track_list = new Vector(); // List of HtmlContentLinks, tracked dynamic links
  private Vector html_track_list = new Vector(); // Track list for the HTML Editor (temp storage)
  private Vector mobile_track_list = new Vector(); //  Mobile track list for the Mobile Editor  
  private Vector aol_track_list = new Vector(); //  AOL track list for the AOL Editor  
  private Vector text_track_list = new Vector(); //  Text track list for the Text Editor
  private Vector stored_aol_track_selection = new Vector();
  private Vector stored_html_track_selection = new Vector();
  private Vector stored_text_track_selection = new Vector();
  private Vector stored_mobile_track_selection = new Vector();
  
  /**
   * When true, the html munginate methods insert a tracking image before the closing body tag,
   * unless the content already contains "crumblet".
   */
  private boolean include_crumb = false;
  
  /**
   * Mobile counterpart of include_crumb, read only by the two mobile munginate methods.
   */
  private boolean include_mobile_crumb = false;

  /**
   * Picks the encoded or plain form of the WAP URL in formatWapVariable. It defaults to true and
   * can only be changed through setWapVarEncoding.
   */
  private boolean encode_wap_vars = true;	
  
  private boolean include_web_link = false;    // Include a link to the web version

  private String sms_content = "";	// Content of SMS message

  /**
   * When non-null, getSummaryText hands over to getAspSummaryText.
   */
  private AspProvider asp_provider = null;
  
  /**
   * Filled by addAdminParm and addParm. Admin values whose name matches a password parameter of
   * the provider are masked in the summary.
   */
  private Properties asp_adminParms = new Properties();
  private Properties asp_parms = new Properties(); 

  /**
   * Both constructors may set this to ResponseTableBase plus a time-based suffix. getSummaryText
   * and getContentText show tracking details only when it is non-blank.
   */
  private String response_table = "";
  /**
   * Column names whose per-recipient values are added as query parameters to every generated
   * tracking URL, crumb, web link and opt-out link. setTrackColumns may rename and reorder them.
   */
  private  Vector track_columns = new Vector();
  private Vector tableVariableList = null;  // List of column names for domain browsing

  /**
   * Gets the original target of each link handled by the non-indexed html, mobile and aol
   * munginate methods. This class only appends to it, so calling a munginate method again adds the
   * same links again.
   */
  private Vector linkList = new Vector();

  /**
   * When true, the tracked columns are also added inside the encoded target link, and indexed
   * links get a leading "-" on their id.
   */
  private boolean pass_tracking = false;
  private BulkEmailServer besIface = null;
  private BulkEmailBroadcastGroup group = null;
  /**
   * Replaced in each constructor by the server's properties. The munginate methods and the list
   * getters below read their switches and lists from it.
   */
  private Properties m_server_props = new Properties();
  
  private boolean canEditAddrVar = true;
  
  public boolean getEditingAddrVar() { return canEditAddrVar; }
  public void setEditingAddrVar(boolean v) { canEditAddrVar = v; }

  private Vector m_omit_links = null;
  private Vector m_possible_from_list = null;
  private Vector m_possible_replyto_list= null;
  
  // Return a list of possible from senders, as configured in the server properties
  public Vector getPossibleFromList() {
	  Properties server_props = null;
	  try { server_props = m_server_props; }
	  catch (Exception e) { e.printStackTrace(); }
	  
	  m_possible_from_list = new Vector();
	  
	  // Dyanmically populate these
	  String base = "PossibleFrom";
	  String cl = null;
	  // A gap in the numbering ends the loop, so keys after the gap are never read.
	  for (int i = 1; (cl = server_props.getProperty(base + i, null)) != null; i++) {
		  m_possible_from_list.add(cl);
	  }
	  return m_possible_from_list;
  }

  // Return a list of possible replyto addresses, as configured in the server properties
  public Vector getPossibleReplyToList() {
	  Properties server_props = null;
	  try { server_props = m_server_props; }
	  catch (Exception e) { e.printStackTrace(); }
	  
	  m_possible_replyto_list = new Vector();
      
      // Dyanmically populate these
	  String base = "PossibleReplyTo";
	  String cl = null;
	  for (int i = 1; (cl = server_props.getProperty(base + i, null)) != null; i++) {
		  m_possible_replyto_list.add(cl);
	  }
	  
	  return m_possible_replyto_list;
  }
  
  
  // This is really about links, but offer the option to omit other strings from being turned into links
  public Vector getLinksToOmit() {
	  Properties server_props = null;
	  try { server_props = m_server_props; }
	  catch (Exception e) { e.printStackTrace(); }
	  
      // The cached vector is returned as is on later calls, so a caller that edits it changes what
      // later callers see.
      if ( m_omit_links == null) {
    	  m_omit_links = new Vector();
    	  
 		 // Dyanmically populate these
		  String base = "LinkToOmit";
		  String cl = null;
		  for (int i = 1; (cl = server_props.getProperty(base + i, null)) != null; i++) {
			  m_omit_links.add(cl);
		  }
      }
      return m_omit_links;     
  }
  
  /**
   * The props argument is not read here; every default comes from the server's properties. If
   * fetching them throws, an empty Properties is kept, so each default below falls back to its
   * field initializer.
   */
  public NewBroadcastInfo(BulkEmailServer besIface, Properties props) { 

    this.besIface = besIface;
    
    Properties sp = new Properties();
    try { sp = besIface.getServerProperties(); } catch (Exception ignore) { ignore.printStackTrace(); }
    // With encodeVariables true, every XSL select in the generated links reads the column name
    // plus "_URL" instead of the bare column.
    encodeVariables = sp.getProperty("EncodeTrackedVariables", "false").equalsIgnoreCase("true");
    
	boolean track_mf = (sp.getProperty("TrackMailToLinks", "false").equalsIgnoreCase("true"));
	// This is a static field of HtmlContentTidyLinkEditor, so the last constructed instance sets
	// mailto tracking for all editors in the JVM.
	HtmlContentTidyLinkEditor.m_track_mailto = track_mf;
		
	
  	m_server_props = sp;
  	try {
  		// EmailFromOverride is trimmed and replaces the envelope sender default.
  		String fo = sp.getProperty("EmailFromOverride", null);
  		if ( fo != null) {
  			setMailFrom( fo.trim());
  		}
  		
  		// Find defaults for data source info
  		String v = sp.getProperty("SeedTableDriver", null);
  		// Each Seed* value replaces the empty default only when the property is present.
  		if (v != null) setJDBCdriver(v);
  		
  		v = sp.getProperty("SeedTableURI", null);
  		if (v != null) setJDBCURI(v);
  		 
  		v = sp.getProperty("SeedTableUser", null);
  		if (v != null) setUserID(v);
  	
  		v = sp.getProperty("SeedTablePassword", null);
  		if (v != null) setPassword(v);
  		 
  		v = sp.getProperty("SeedTable", null);
  		if (v != null) setJDBCtable(v);
  		
  		// This becomes null when EmailAddressVariable is missing, replacing the "" default. It is
  		// read before setTrackColumns below, which checks it.
  		email_addressVar = sp.getProperty("EmailAddressVariable", null);
  		
  		String tracked_vars = sp.getProperty("EmailTrackedVariables", null);
  		if ( tracked_vars != null) {
  			
  			 Vector tl = new Vector();
  			 // The split does not trim. "A, B" yields "A" and " B", with the leading space kept in
  			 // the column name.
  			 String[] vars = tracked_vars.split(",");
  			 for (int i = 0; i < vars.length; i++) tl.add(vars[i]);
  			 
  			 // Goes through setTrackColumns so its reordering rule applies. This needs
  			 // email_addressVar to be already set.
  			 setTrackColumns ( tl );
  		}
  		
  		String columns = sp.getProperty("EmailVariables", null);
  		if ( columns != null) {
  			
  			tableVariableList = new Vector();
  			String[] vars = columns.split(",");
  			// Names are upper-cased here but not in the tracked-columns list.
  			for (int i = 0; i < vars.length; i++) tableVariableList.add(vars[i].toUpperCase());
  		}
  		
  		String rtablebase = sp.getProperty("ResponseTableBase", null);
  		if( rtablebase != null) {
  			// Grab a unique identifier to append
  			
  			long maxTables = Long.parseLong ( sp.getProperty("MaxResponseTables", "1000"));
  			// The suffix is the current milliseconds modulo MaxResponseTables, in base 36. With
  			// the default 1000 and a remainder of 735, the suffix is "kf" (20·36+15), so base
  			// "resp_" becomes "resp_kf". A non-numeric or zero MaxResponseTables throws into the
  			// catch below and leaves response_table as it was.
  			rtablebase += Long.toString( System.currentTimeMillis() % maxTables, 36 );
  			
  			response_table = rtablebase;
  		}
  	}
  	catch (Exception e) { e.printStackTrace();}
  }
  
  /**
   * Locale for the client property bundles used by the opt-out text, the web link and
   * getBroadcastProperties. The first constructor leaves it at the JVM default.
   */
  private Locale lcl = Locale.getDefault();
  
  /**
   * Same seeding as the other constructor, except that the locale is kept and
   * EncodeTrackedVariables is read from the props argument, not from the server properties.
   */
  public NewBroadcastInfo(Locale lcl, BulkEmailServer besIface, Properties props) { 

	this.lcl = lcl;

    this.besIface = besIface;
    
    // Read before the server properties are fetched, so it works even when that fetch fails.
    encodeVariables = props.getProperty("EncodeTrackedVariables", "false").equalsIgnoreCase("true");
    	
    Properties sp = new Properties();
    try { sp = besIface.getServerProperties(); } catch (Exception ignore) { ignore.printStackTrace(); }
  	m_server_props = sp;
  	  	
	boolean track_mf = (sp.getProperty("TrackMailToLinks", "false").equalsIgnoreCase("true"));
	HtmlContentTidyLinkEditor.m_track_mailto = track_mf;
		
  	try {
  		String fo = sp.getProperty("EmailFromOverride", null);
  		if ( fo != null) {
  			setMailFrom( fo.trim());
  		}
  		
  		// Find defaults for data source info
  		String v = sp.getProperty("SeedTableDriver", null);
  		if (v != null) setJDBCdriver(v);
  		
  		v = sp.getProperty("SeedTableURI", null);
  		if (v != null) setJDBCURI(v);
  		 
  		v = sp.getProperty("SeedTableUser", null);
  		if (v != null) setUserID(v);
  	
  		v = sp.getProperty("SeedTablePassword", null);
  		if (v != null) setPassword(v);
  		 
  		v = sp.getProperty("SeedTable", null);
  		if (v != null) setJDBCtable(v);
  		
  		email_addressVar = sp.getProperty("EmailAddressVariable", null);
  		
  		
  		String tracked_vars = sp.getProperty("EmailTrackedVariables", null);
  		if ( tracked_vars != null) {
  			
  			 Vector tl = new Vector();
  			 String[] vars = tracked_vars.split(",");
  			 for (int i = 0; i < vars.length; i++) tl.add(vars[i]);
  			 
  			 setTrackColumns ( tl );
  		}
  		
  		String columns = sp.getProperty("EmailVariables", null);
  		if ( columns != null) {
  			tableVariableList = new Vector();
  			String[] vars = columns.split(",");
  			for (int i = 0; i < vars.length; i++) tableVariableList.add(vars[i].toUpperCase());
  			
  		}
  		
  		String rtablebase = sp.getProperty("ResponseTableBase", null);
  		if( rtablebase != null) {
  			// Grab a unique identifier to append
  			
  			long maxTables = Long.parseLong ( sp.getProperty("MaxResponseTables", "1000"));
  			rtablebase += Long.toString( System.currentTimeMillis() % maxTables, 36 );
  			response_table = rtablebase;
  		}
  		
  	}
  	catch (Exception e) { e.printStackTrace();}
  }
  
  /**
   * The text editor writes the content to a UTF-8 temp file, then the opt-out block may be
   * appended and a stream over the file is returned. Links are not rewritten here. Any failure
   * outside the opt-out block returns null.
   */
  public BulkEmailServerRemoteStreamImpl doTextLinkMunginate () {
	  
	  
	  try {
		  // The base-36 time only varies the prefix. createTempFile still supplies the unique part
		  // of the name.
		  File tmp = File.createTempFile("bes_dynamic_" + Long.toString( System.currentTimeMillis(), 36 ), ".txt");
		  FileOutputStream outStream = new FileOutputStream (tmp);
		  OutputStreamWriter osw = new OutputStreamWriter(outStream, "UTF-8");
		  text_link_editor.write(osw);
		  osw.close();
		  
		   
		  outStream.close();
		  
		  // The opt-out block is added only when the server enables IncludeOptOutLink.
		  if(m_server_props.getProperty("IncludeOptOutLink", "false").equalsIgnoreCase("true")) {
			  // Any failure in this block is printed and ignored, so the unmodified temp file is
			  // still returned.
			  try {
				  String vars ="";
				  // Each column becomes "&" + shift13(name) + "=" + an XSL call that applies
				  // shift13 to the column's value, or to its "_URL" variant when encodeVariables
				  // is set.
				  for(int k = 0; k < track_columns.size(); k++) {
					  String var = (String) track_columns.get(k);
					  if(! encodeVariables)
						  vars += "&" + BulkEmailUtils.shift13(var) +"=" + "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + var+")'/>";
					  else
						vars += "&" + BulkEmailUtils.shift13(var) +"=" + "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + var+"_URL)'/>";
				  }
				  // The text comes from the locale's bundle, and a server IncludeOptOutLinkText
				  // overrides it.
				  Properties m_props = EmailServerClientUtils.getProperties(lcl);
				  String ohtml = m_props.getProperty("IncludeOptOutLinkText.txt"); 
				  ohtml = besIface.getServerProperties().getProperty("IncludeOptOutLinkText", ohtml );
				  // convert $OPTOUT$ to an Absolute URL
				  ohtml = ohtml.replaceAll("\\$OPTOUT\\$", "<xsl:value-of select=\"\\$optout\"/>?mk=<xsl:value-of select=\"substring(\\$moniker,11)\"/>:<xsl:value-of select=\"\\$rtable_s13\"/>:2" +
						  		"&nccvq=<xsl:value-of select=\"javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(\\$appid)\"/>" +
						  		"&nqqerff=<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift64("   + getEmailAddressVar().toUpperCase() + ")'/>" + vars);  
		
					// Append to the statically translated file
					
					FileInputStream fis = new FileInputStream(tmp);
					String rawOrigStr =	BulkEmailUtils.getStreamString(fis, "UTF-8");		
					
					// Empty or blank text gets no opt-out block, and the file stays as written.
					if ( rawOrigStr != null && rawOrigStr.trim().length() > 0) {
						String newStr = rawOrigStr;
						// Content that already mentions "$optout" is left alone, so the block is
						// not added twice; otherwise it follows a blank line.
						if(rawOrigStr.indexOf("$optout") == -1) newStr = rawOrigStr + "\n\n" + ohtml;
						
						outStream = new FileOutputStream (tmp);
					    osw = new OutputStreamWriter(outStream, "UTF-8");
						osw.write(newStr);
						osw.close();
						outStream.close();
					} 
				  
			  } catch(Exception ignore) { ignore.printStackTrace(); }
		  }
		  
		  return new BulkEmailServerRemoteStreamImpl(new FileInputStream(tmp.getAbsolutePath()), "UTF-8");
	  }
	  catch (Exception e) { e.printStackTrace(); return null; }
}
	
  /**
   * Rewrites every link in aol_track_list into an $atracker URL, writes the aol editor's output,
   * keeps only what lies between the body tags, restores the original links and returns a stream
   * over the temp file. Unlike the html version, no _aol_ parameter, crumb or web link is added.
   */
  public BulkEmailServerRemoteStreamImpl doAolLinkMunginate() {
		// Saved originals, index-aligned with aol_track_list, used to put the links back after
		// writing.
		Vector oldLinks = new Vector();
		// An XSL placeholder that the template fills with the response table name at send time.
		String response_table_xsl = "<xsl:value-of select=\"$rtable\"/>";

	  if ( aol_link_editor == null) return null; // Cannot munginate null editor
	
	  // A null track list is treated as empty, and the editor's content is written unchanged.
	  for (int i = 0; (aol_track_list != null) && i < aol_track_list.size(); i++) {
		  HtmlContentLink link = (HtmlContentLink) aol_track_list.get(i);
		  oldLinks.add(link.getLink());
		  
		  String escLink = link.getLink();
		  
		  linkList.add(escLink);
		  
		  boolean start_vars = true;
		  
		  // Decided from the raw link, before encoding, so the first passed variable starts a
		  // query only when the target has none.
		  if(escLink.indexOf('?') != -1) start_vars = false;
		  // URL encode the link twice
		  try { escLink = URLEncoder.encode(link.getLink(), "UTF-8"); 
		  escLink = URLEncoder.encode(escLink, "UTF-8");} catch (Exception e) {}

		  if(pass_tracking) {
			  for(int c = 0; c < track_columns.size(); c++) {
				  // "%253F" and "%2526" are "?" and "&" double-encoded to match the target. For a
				  // target with no query and columns A and B, this adds "%253FA=…%2526B=…", where
				  // the "=" and the XSL markup stay unencoded.
				  if (c == 0 && start_vars) escLink += "%253F";			    
				  else escLink += "%2526";
				  
				  if(! encodeVariables)
					  escLink += track_columns.get(c) + "=<xsl:value-of select='" + track_columns.get(c)+"'/>";  
				  else
					  escLink += track_columns.get(c) + "=<xsl:value-of select='" + track_columns.get(c)+"_URL'/>";
					  
			  }
			  
		  }
		  
		  String nl = "<xsl:value-of select=\"$atracker\"/>?link=" + escLink;
		  nl += "&table=" + response_table_xsl;
		  
		  // The same columns are also passed to the tracker itself as plain query parameters.
		  for(int c = 0; c < track_columns.size(); c++) {
			  if(! encodeVariables)
				  nl += "&" + track_columns.get(c) + "=<xsl:value-of select='" + track_columns.get(c) + "'/>";
			  else
				nl += "&" + track_columns.get(c) + "=<xsl:value-of select='" + track_columns.get(c) + "_URL'/>";
		  }
		  
		  nl += "&_mid_=<xsl:value-of select=\"$moniker\"/>";
		  // The link's own id from the editor identifies which link was clicked.
		  nl += "&_lid_=" + link.getLinkId();
		  
		  // The id parameter appears only when the template's $appid is non-empty at send time.
		  nl += "<xsl:if test=\"$appid!=''\">" + "&_id_=<xsl:value-of select=\"$appid\"/></xsl:if>";
		  
		  // The link object is changed in place so that the editor's write below emits the
		  // tracking URL; the loop after writing sets it back.
		  link.setLink(nl);
	  }
	  try {
		 File tmp = File.createTempFile("bes_dynamic_" + Long.toString( System.currentTimeMillis(), 36 ), ".aol");
		 FileOutputStream outStream = new FileOutputStream (tmp);
		 OutputStreamWriter osw = new OutputStreamWriter(outStream, "UTF-8");
		 aol_link_editor.write(osw);
		 osw.close(); 
		 outStream.close();
		 
		 FileInputStream cstream = new FileInputStream(tmp.getAbsolutePath());
		 String cstring = BulkEmailUtils.getStreamString(cstream, "UTF-8");
		 
		 // Keep only the content between <body> and </body>
		 
		 int body_pos = cstring.indexOf("<body>");
		 // Keeps only the text after the first lowercase "<body>", dropping the tag itself.
		 // Content with no such tag is kept whole.
		 if ( body_pos !=  -1) cstring = cstring.substring(body_pos+6);
		 
		 // Everything from the first lowercase "</body>" on is dropped. For example,
		 // "<html><body>Hi</body></html>" ends as "Hi" plus a newline after the trim below.
		 body_pos = cstring.indexOf("</body>");
		 if ( body_pos !=  -1) cstring = cstring.substring(0, body_pos);
		 
		 cstring = cstring.trim();
		 
		 // Trimming removes surrounding whitespace, and a single trailing newline is then added
		 // back.
		 cstring += "\n";
		 
		 outStream = new FileOutputStream (tmp);
		 osw = new OutputStreamWriter(outStream, "UTF-8");
		 osw.write(cstring);
		 osw.close();
		 outStream.close();
		 
		
		// Restores the originals by index, so the list must not change between the rewrite loop
		// and this point.
		for (int i = 0; (aol_track_list != null) && i < aol_track_list.size(); i++) {
			 HtmlContentLink link = (HtmlContentLink) aol_track_list.get(i);
			 link.setLink((String) oldLinks.get(i));
			
		 }
		 
		 return new BulkEmailServerRemoteStreamImpl(new FileInputStream(tmp.getAbsolutePath()), "UTF-8");
	  }
	  catch (Exception e) { e.printStackTrace(); return null; }	  
  }

  /**
   * Clears IncludeWebLink first, so the flag stays false unless addWebLink runs in this call.
   * getBroadcastProperties may later overwrite it for dynamic or multichannel types. With
   * IndexedLinks set, the registered-link variant is used instead.
   */
  public BulkEmailServerRemoteStreamImpl doDynamicLinkMunginate () throws Exception {
	  
	  m_broadcast_props.setProperty("IncludeWebLink", "false");
	  if( m_server_props.getProperty("IndexedLinks" , "false").equalsIgnoreCase("true")) return doAltDynamicLinkMunginate();
	  
	  Vector oldLinks = new Vector();
	  String response_table_xsl = "<xsl:value-of select=\"$rtable\"/>";

	  if ( link_editor == null) return null;
	  
	  for (int i = 0; (track_list != null) && i < track_list.size(); i++) {
		  HtmlContentLink link = (HtmlContentLink) track_list.get(i);
		  oldLinks.add(link.getLink());
		  
		  // Same double-encoded $tracker rewrite as the aol version, plus an _aol_ parameter
		  // filled from the template.
		  String escLink = link.getLink();
		  linkList.add(escLink);
	  
		  // if the link has no existing query, we need to start off the tracked vars
		  // with a ?
		  boolean start_vars = true;
		  
		  if(escLink.indexOf('?') != -1) start_vars = false;
		  
		  try { escLink = URLEncoder.encode(link.getLink(), "UTF-8"); 
		  escLink = URLEncoder.encode(escLink, "UTF-8");} catch (Exception e) {}
		  
		  if(pass_tracking) {
			  for(int c = 0; c < track_columns.size(); c++) {
				  if (c == 0 && start_vars) escLink += "%253F";			    
				  else escLink += "%2526";
				  
				  if(! encodeVariables)
					  escLink += track_columns.get(c) + "=<xsl:value-of select='" + track_columns.get(c)+"'/>";	
				  else
					  escLink += track_columns.get(c) + "=<xsl:value-of select='" + track_columns.get(c)+"_URL'/>";  
			  }
			  
		  }
		  
		  String nl = "<xsl:value-of select=\"$tracker\"/>?link=" + escLink;
		  nl += "&table=" + response_table_xsl;
		  
		  for(int c = 0; c < track_columns.size(); c++) {
			  if(! encodeVariables)
				  nl += "&" + track_columns.get(c) + "=<xsl:value-of select='" + track_columns.get(c) + "'/>"; 
			  else
				  nl += "&" + track_columns.get(c) + "=<xsl:value-of select='" + track_columns.get(c) + "_URL'/>";
		  }
		  
		  nl += "&_mid_=<xsl:value-of select=\"$moniker\"/>";
		  nl += "&_lid_=" + link.getLinkId();
		  // The template's $aol value is passed so the tracker can tell which content variant the
		  // recipient got.
		  nl += "&_aol_=<xsl:value-of select=\"$aol\"/>";
		  
		  nl += "<xsl:if test=\"$appid!=''\">" + "&_id_=<xsl:value-of select=\"$appid\"/></xsl:if>";
		  
		  
		  link.setLink(nl);
	  }
	  try {
		 File tmp = File.createTempFile("bes_dynamic_" + Long.toString( System.currentTimeMillis(), 36 ), ".html");
		 FileOutputStream outStream = new FileOutputStream (tmp);
		 OutputStreamWriter osw;
		 osw = new OutputStreamWriter(outStream, "UTF-8");
		 link_editor.write(osw);
		 osw.close(); 
		 outStream.close();
		 
		 // The file is read back and rewritten only when a crumb or web link is wanted; otherwise
		 // the editor output is returned as written.
		 if(include_crumb || include_web_link ) {
			
			 FileInputStream cstream = new FileInputStream(tmp.getAbsolutePath());
			 String cstring =	BulkEmailUtils.getStreamString(cstream, "UTF-8");
			 
			 // Any "crumblet" already in the content, such as a crumb from an earlier call, stops
			 // a second image from being added.
			 if( include_crumb && (cstring.indexOf("crumblet") == -1 ) ) {
				 // Store the crumb inmemory, then insert it into a file and write it out
				 String crumbString = "<img src=\"<xsl:value-of select=\"$crumblet\"/>?table=" + response_table_xsl;
				 // The crumb is an image whose src is the $crumblet URL with the response table,
				 // every tracked column, the moniker, $aol and the optional app id.
				 for(int c = 0; c < track_columns.size(); c++) {
					  if(! encodeVariables)
						   crumbString += "&" + track_columns.get(c) + "=<xsl:value-of select='" + track_columns.get(c)+"'/>"; 
					  else
						  crumbString += "&" + track_columns.get(c) + "=<xsl:value-of select='" + track_columns.get(c)+"_URL'/>";
				  }
				 
				 crumbString += "&_mid_=<xsl:value-of select=\"$moniker\"/>";
				 crumbString += "&_aol_=<xsl:value-of select=\"$aol\"/>";
				 crumbString += "<xsl:if test=\"$appid!=''\">" + "&_id_=<xsl:value-of select=\"$appid\"/></xsl:if>";
				 
				 crumbString += "\">";
				 
				 // The meta tag is added after every exact lowercase "<html>", and only when a
				 // crumb is being inserted. A tag such as "<html lang=en>" is not matched.
				 if(m_server_props.getProperty("UTF8HtmlHeader" , "false").equalsIgnoreCase("true"))	 
					cstring = cstring.replaceAll("<html>", "<html><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"/>");
				 else cstring = cstring.replaceAll("<html>", "<html><meta http-equiv=\"Content-Type\" content=\"text/html\"/>");
				 
				 // The crumb goes just before the first "</body>", otherwise before the first
				 // "</html>". Content with neither tag gets no crumb.
				 int body_pos = cstring.indexOf("</body>");
				 int html_pos = cstring.indexOf("</html>");
				 
				 if (body_pos != -1) 
					 cstring = cstring.substring(0, body_pos) + crumbString + cstring.substring(body_pos, cstring.length()) ;
				 else if ( html_pos != -1) 
					 cstring = cstring.substring(0, html_pos) + crumbString + cstring.substring(html_pos, cstring.length());
		
			 }
			 
			 // The web link is added after the crumb, so its insertion point is found in the
			 // already patched content.
			 if(include_web_link) cstring = addWebLink(cstring);
			 
			 
			 
			 outStream = new FileOutputStream (tmp);			 
			 osw = new OutputStreamWriter(outStream, "UTF-8");
			 osw.write(cstring);
			 osw.close();
			 outStream.close();
		 }
		
		// Originals are restored only on the success path, after the file is fully written.
		for (int i = 0; (track_list != null) && i < track_list.size(); i++) {
			 HtmlContentLink link = (HtmlContentLink) track_list.get(i);
			 link.setLink((String) oldLinks.get(i));
			 
			 
		 }
		return new BulkEmailServerRemoteStreamImpl(new FileInputStream(tmp.getAbsolutePath()), "UTF-8");
	  }
	  catch (Exception e) { e.printStackTrace(); return null; }	  
  }
  
  /**
   * Mobile counterpart of doDynamicLinkMunginate. It uses $mtracker and $mcrumblet and adds a
   * crumb but no web link; with IndexedLinks set it hands over to doAltMobileLinkMunginate.
   * Failures are printed and give null.
   */
  public BulkEmailServerRemoteStreamImpl doMobileLinkMunginate () throws Exception {
	  
	  if( m_server_props.getProperty("IndexedLinks" , "false").equalsIgnoreCase("true")) return doAltMobileLinkMunginate(); 
	  
	  Vector oldLinks = new Vector();
	  String response_table_xsl = "<xsl:value-of select=\"$rtable\"/>";
  
	  if ( mobile_link_editor == null) return null;
	  
	  for (int i = 0; (mobile_track_list != null) && i < mobile_track_list.size(); i++) {
		  HtmlContentLink link = (HtmlContentLink) mobile_track_list.get(i);
		  oldLinks.add(link.getLink());
		  
		  String escLink = link.getLink();
		  
		  linkList.add(escLink);
	  
		  // if the link has no existing query, we need to start off the tracked vars
		  // with a ?
		  boolean start_vars = true;
		  
		  if(escLink.indexOf('?') != -1) start_vars = false;
		  
		  try { escLink = URLEncoder.encode(link.getLink(), "UTF-8"); 
		  escLink = URLEncoder.encode(escLink, "UTF-8");} catch (Exception e) {}
		  
		  if(pass_tracking) {
			  for(int c = 0; c < track_columns.size(); c++) {
				  if (c == 0 && start_vars) escLink += "%253F";			    
				  else escLink += "%2526";
				  
				  if(! encodeVariables)
					  escLink += track_columns.get(c) + "=<xsl:value-of select='" + track_columns.get(c)+"'/>";	
				  else
					  escLink += track_columns.get(c) + "=<xsl:value-of select='" + track_columns.get(c)+"_URL'/>"; 
			  }
			  
		  }
		  
		  String nl = "<xsl:value-of select=\"$mtracker\"/>?link=" + escLink;
		  nl += "&table=" + response_table_xsl;
		  
		  for(int c = 0; c < track_columns.size(); c++) {
			  if(! encodeVariables)
				  nl += "&" + track_columns.get(c) + "=<xsl:value-of select='" + track_columns.get(c) + "'/>"; 
		  	  else
		  		  nl += "&" + track_columns.get(c) + "=<xsl:value-of select='" + track_columns.get(c) + "_URL'/>";
		  }
		  
		  nl += "&_mid_=<xsl:value-of select=\"$moniker\"/>";
		  nl += "&_lid_=" + link.getLinkId();
		  nl += "&_aol_=<xsl:value-of select=\"$aol\"/>";
		  
		  nl += "<xsl:if test=\"$appid!=''\">" + "&_id_=<xsl:value-of select=\"$appid\"/></xsl:if>";
		  
		  
		  link.setLink(nl);
	  }
	  try {
		 File tmp = File.createTempFile("bes_mobile_" + Long.toString( System.currentTimeMillis() ), ".html");
		 FileOutputStream outStream = new FileOutputStream (tmp);
		 OutputStreamWriter osw;
		 osw = new OutputStreamWriter(outStream, "UTF-8");
		 mobile_link_editor.write(osw);
		 osw.close(); 
		 outStream.close();

		 // Only include_mobile_crumb causes the file to be read back and rewritten.
		 if(include_mobile_crumb) {
			
			 // Store the crumb inmemory, then insert it into a file and write it out
			 String crumbString = "<img src=\"<xsl:value-of select=\"$mcrumblet\"/>?table=" + response_table_xsl;
			 for(int c = 0; c < track_columns.size(); c++) {
				 if(! encodeVariables)
					 crumbString += "&" + track_columns.get(c) + "=<xsl:value-of select='" + track_columns.get(c)+"'/>"; 
				 else
					crumbString += "&" + track_columns.get(c) + "=<xsl:value-of select='" + track_columns.get(c)+"_URL'/>";
			  }
			 
			 crumbString += "&_mid_=<xsl:value-of select=\"$moniker\"/>";
			 crumbString += "&_aol_=<xsl:value-of select=\"$aol\"/>";
			 crumbString += "<xsl:if test=\"$appid!=''\">" + "&_id_=<xsl:value-of select=\"$appid\"/></xsl:if>";
			 
			 crumbString += "\">";
			 
			 FileInputStream cstream = new FileInputStream(tmp.getAbsolutePath());
			 String cstring =	BulkEmailUtils.getStreamString(cstream, "UTF-8");				
			 
			 // The meta tag is added whenever the mobile crumb is enabled, even if the content
			 // already has a crumblet and no new image is inserted.
			 if(m_server_props.getProperty("UTF8HtmlHeader" , "false").equalsIgnoreCase("true"))
				 cstring = cstring.replaceAll("<html>", "<html><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"/>");
			 else cstring = cstring.replaceAll("<html>", "<html><meta http-equiv=\"Content-Type\" content=\"text/html\"/>");
			 
			 int body_pos = cstring.indexOf("</body>");
			 int html_pos = cstring.indexOf("</html>");
			 
			 // Just a nice way to make it so that crumb is not added twice
			 if(cstring.indexOf("crumblet") == -1){			 
				 if (body_pos != -1) {
					 cstring = cstring.substring(0, body_pos) + crumbString + cstring.substring(body_pos, cstring.length()) ;
				 }
				 else if ( html_pos != -1) {
					 cstring = cstring.substring(0, html_pos) + crumbString + cstring.substring(html_pos, cstring.length());
				 }
			 }
			 
			 outStream = new FileOutputStream (tmp);
			 osw = new OutputStreamWriter(outStream, "UTF-8");
			 osw.write(cstring);
			 osw.close();
			 outStream.close();
		 }
		
		for (int i = 0; (mobile_track_list != null) && i < mobile_track_list.size(); i++) {
			 HtmlContentLink link = (HtmlContentLink) mobile_track_list.get(i);
			 link.setLink((String) oldLinks.get(i));
			 
			 
		 }
		return new BulkEmailServerRemoteStreamImpl(new FileInputStream(tmp.getAbsolutePath()), "UTF-8");
	  }
	  catch (Exception e) { 
		  e.printStackTrace(); 
	  }
	  
	  return null;
  }
  
  
  /**
   * Indexed-link variant. Each link is registered with the link resolver to get a numeric id and
   * is replaced by a compact $getlink URL that carries that id, the link instance, the moniker
   * tail, the shifted response table and the shift13-encoded columns. A registration failure
   * restores all links and is rethrown; later failures restore them and return null.
   */
  public BulkEmailServerRemoteStreamImpl doAltDynamicLinkMunginate () throws Exception {

	  Vector oldLinks = new Vector();
	  String response_table_xsl = "<xsl:value-of select=\"$rtable\"/>";
	  String servlet = besIface.getConfigObject().getLinkResolverHREF();
	  servlet = servlet.replaceAll("get", "reglink");
	  String newLink = "";
	  int linkId = 0, linkInstance = 1;
	  if ( link_editor == null) return null;

      // Selects the older table-based crumb form; otherwise a crumb built as an indexed link is
      // used.
      boolean compatible_with_22 = m_server_props.getProperty("2.2Compatible", "false").equalsIgnoreCase("true");
	  
	  for (int i = 0; i < track_list.size(); i++) {
		  HtmlContentLink link = (HtmlContentLink) track_list.get(i);
		  oldLinks.add(link.getLink());
		  // Get LinkId
		  try {
			  // On failure, restoreLinks puts back every link saved so far, including this one,
			  // since it was already added to oldLinks. The exception then reaches the caller.
			  linkId = BulkEmailUtils.getLinkIdFromServlet(link.getLink(), servlet);
		  }
		  catch (Exception ee) { restoreLinks(track_list, oldLinks); throw ee;}
		  
		  // The editor's per-link id becomes the instance part of the compact id.
		  linkInstance = link.getLinkId();
		  // Construct new link
		  String vars ="";
		  for(int k = 0; k < track_columns.size(); k++) {
			  String var = (String) track_columns.get(k);
			  if(! encodeVariables)
				  vars += "&" + BulkEmailUtils.shift13(var) +"=" + "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + var+")'/>";
			  else
				  vars += "&" + BulkEmailUtils.shift13(var) +"=" + "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + var+"_URL)'/>";
		  }
		  
		  // Example: with linkId 42, instance 3 and pass_tracking on, the id starts "-42.-3:-"
		  // followed by $moniker from its 11th character, ":" and $rtable_s13, then the shifted
		  // column pairs and the optional app id.
		  newLink = "<xsl:value-of select=\"$getlink\"/>?id=";
		  if(pass_tracking) newLink +=  "-";
		  newLink += linkId + ".-" + linkInstance + ":" +
		  "-<xsl:value-of select=\"substring($moniker,11)\"/>:"+ "<xsl:value-of select=\"$rtable_s13\"/>" + vars;
		  newLink += "<xsl:if test=\"$appid!=''\">" + "&" + BulkEmailUtils.shift13("appid") + "=<xsl:value-of select=\"javaext:com.ralnoro.email.server.BulkEmailUtils.shift13($appid)\"/></xsl:if>";
		  		  
		  link.setLink(newLink);
	  }
	  
	  try {
			 File tmp = File.createTempFile("bes_dynamic_" + Long.toString( System.currentTimeMillis(), 36 ), ".html");
			 FileOutputStream outStream = new FileOutputStream (tmp);
			 OutputStreamWriter osw;
			 osw = new OutputStreamWriter(outStream, "UTF-8");
			 link_editor.write(osw);
			 osw.close(); 
			 outStream.close();
			 
			 if(include_crumb || include_web_link ) {
				
				 FileInputStream cstream = new FileInputStream(tmp.getAbsolutePath());
				 String cstring =	BulkEmailUtils.getStreamString(cstream, "UTF-8");
				 
				 // The old-style crumb is used only in 2.2-compatible mode and only if no
				 // "crumblet" exists. The else-if below covers the non-compatible case.
				 if(include_crumb  && compatible_with_22 && (cstring.indexOf("crumblet") == -1 ) ) {
					 // Store the crumb inmemory, then insert it into a file and write it out
				     String crumbString = "";
					 if (compatible_with_22)
					 	crumbString = "<img src=\"<xsl:value-of select=\"$crumblet\"/>?table=" + response_table_xsl;
					 else
						crumbString = "<img src=\"<xsl:value-of select=\"$crumblet\"/>?gnory=<xsl:value-of select=\"$rtable_s13\"/>";
					 
					 for(int c = 0; c < track_columns.size(); c++) {
						 if(! encodeVariables)
							crumbString += "&" + track_columns.get(c) + "=<xsl:value-of select='" + track_columns.get(c)+"'/>";
						 else
							crumbString += "&" + track_columns.get(c) + "=<xsl:value-of select='" + track_columns.get(c)+"_URL'/>"; 
					  }
					 
					 crumbString += "&_mid_=<xsl:value-of select=\"$moniker\"/>";
					 crumbString += "&_aol_=<xsl:value-of select=\"$aol\"/>";
					 crumbString += "<xsl:if test=\"$appid!=''\">" + "&_id_=<xsl:value-of select=\"$appid\"/></xsl:if>";
					 
					 crumbString += "\">";
					 
					 // On this path the meta tag always declares UTF-8, whatever UTF8HtmlHeader
					 // says.
					 cstring = cstring.replaceAll("<html>", "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>");
					 
					 int body_pos = cstring.indexOf("</body>");
					 int html_pos = cstring.indexOf("</html>");
					 
					 if(body_pos != -1) 
						 cstring = cstring.substring(0, body_pos-1) + crumbString + cstring.substring(body_pos, cstring.length());
					  else if ( html_pos != -1) 
						 cstring = cstring.substring(0, html_pos-1) + crumbString + cstring.substring(html_pos, cstring.length());
										 			     
				 }
				 else if (include_crumb && !compatible_with_22) {
					 
					 // The new-style crumb is an image pointing at an indexed link with fixed id
					 // "0.-1", marked with a "crumblet" comment. Unlike the branch above, it does
					 // not first check for an existing crumblet.
					 String vars ="";
					  for(int k = 0; k < track_columns.size(); k++) {
						  String var = (String) track_columns.get(k);
						  if(! encodeVariables)
							  vars += "&" + BulkEmailUtils.shift13(var) +"=" + "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + var+")'/>";
						  else
							  vars += "&" + BulkEmailUtils.shift13(var) +"=" + "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + var+"_URL)'/>";
					  }
					  
					  newLink = "<xsl:value-of select=\"$getlink\"/>?id=";
					  newLink += "0" + ".-1:" +
					  "-<xsl:value-of select=\"substring($moniker,11)\"/>:"+ "<xsl:value-of select=\"$rtable_s13\"/>" + vars;
					  newLink += "<xsl:if test=\"$appid!=''\">" + "&" + BulkEmailUtils.shift13("appid") + "=<xsl:value-of select=\"javaext:com.ralnoro.email.server.BulkEmailUtils.shift13($appid)\"/></xsl:if>";
					   
					  // Store the crumb inmemory, then insert it into a file and write it out
					 String crumbString = "<!--crumblet--><img src=\"" + newLink + "\"" + "></img>";
					 
					 cstring = cstring.replaceAll("<html>", "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>");
					 
					 int body_pos = cstring.indexOf("</body>");
					 int html_pos = cstring.indexOf("</html>");
					 
					 if (body_pos != -1) 
						 cstring = cstring.substring(0, body_pos) + crumbString + cstring.substring(body_pos, cstring.length()) ;
					 else if ( html_pos != -1) 
						 cstring = cstring.substring(0, html_pos) + crumbString + cstring.substring(html_pos, cstring.length());
					 					 					  
				}
				 
				 
				 // The web link is applied in both crumb modes and also when no crumb is wanted.
				 if(include_web_link) cstring = addWebLink(cstring);
				 
				 
				 
				 outStream = new FileOutputStream (tmp);			 
				 osw = new OutputStreamWriter(outStream, "UTF-8");
				 osw.write(cstring);
				 osw.close();
				 outStream.close();
			 }
			
			for (int i = 0; (track_list != null) && i < track_list.size(); i++) {
				 HtmlContentLink link = (HtmlContentLink) track_list.get(i);
				 link.setLink((String) oldLinks.get(i));
				 
				 
			 }
			// The catch below restores the links before returning null, so the list is not left
			// rewritten after a write failure.
			return new BulkEmailServerRemoteStreamImpl(new FileInputStream(tmp.getAbsolutePath()), "UTF-8");
		  }
		  catch (Exception e) { restoreLinks(track_list, oldLinks); e.printStackTrace(); return null; }	  
  }
  
  /**
   * Resets the first oldLinks.size() entries of list by index. A null list does nothing, and the
   * list must be at least as long as oldLinks.
   */
  private void restoreLinks(Vector list, Vector oldLinks) {
	  for (int i = 0; (list != null) && i < oldLinks.size(); i++) {
		  ((HtmlContentLink) list.get(i)).setLink((String) oldLinks.get(i));
	  }
  }
  
  /**
   * Mobile counterpart of doAltDynamicLinkMunginate, using $mgetlink. Registration failures are
   * rethrown, and the crumb always takes the new indexed form whatever 2.2Compatible says.
   */
  public BulkEmailServerRemoteStreamImpl doAltMobileLinkMunginate () throws Exception {
	  
	  Vector oldLinks = new Vector();
	  String servlet = besIface.getConfigObject().getLinkResolverHREF();
	  servlet = servlet.replaceAll("get", "reglink");
	  String newLink = "";
	  int linkId = 0, linkInstance = 1;
	  if ( mobile_link_editor == null) return null;
	  
	  for (int i = 0; i < mobile_track_list.size(); i++) {
		  HtmlContentLink link = (HtmlContentLink) mobile_track_list.get(i);
		  oldLinks.add(link.getLink());
		  // Get LinkId
		  try {
			  linkId = BulkEmailUtils.getLinkIdFromServlet(link.getLink(), servlet);
		  }
		  catch (Exception ee) { throw ee;}
		  
		  linkInstance = link.getLinkId();
		  // Construct new link
		  String vars ="";
		  for(int k = 0; k < track_columns.size(); k++) {
			  String var = (String) track_columns.get(k);
			  if(! encodeVariables)
				  vars += "&" + BulkEmailUtils.shift13(var) +"=" + "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + var+")'/>";
			  else
				  vars += "&" + BulkEmailUtils.shift13(var) +"=" + "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + var+"_URL)'/>";
		  }
		  
		  newLink = "<xsl:value-of select=\"$mgetlink\"/>?id=";
		  if(pass_tracking) newLink +=  "-";
		  newLink += linkId + ".-" + linkInstance + ":" +
		  "-<xsl:value-of select=\"substring($moniker,11)\"/>:"+ "<xsl:value-of select=\"$rtable_s13\"/>" + vars;
		  newLink += "<xsl:if test=\"$appid!=''\">" + "&" + BulkEmailUtils.shift13("appid") + "=<xsl:value-of select=\"javaext:com.ralnoro.email.server.BulkEmailUtils.shift13($appid)\"/></xsl:if>";
		  link.setLink(newLink);
	  }
		
	  try {
		  File tmp = File.createTempFile("bes_mobile_" + Long.toString( System.currentTimeMillis(), 36 ), ".html");
		  FileOutputStream outStream = new FileOutputStream (tmp);
		  OutputStreamWriter osw;
		  osw = new OutputStreamWriter(outStream, "UTF-8");
		  mobile_link_editor.write(osw);
		  osw.close(); 
		  outStream.close();

		  // The mobile crumb reuses the fixed "0.-1" indexed link, built with the same shifted
		  // column pairs as the tracked links.
		  if(include_mobile_crumb) {
			 String vars ="";
			  for(int k = 0; k < track_columns.size(); k++) {
				  String var = (String) track_columns.get(k);
				  if(! encodeVariables)
					  vars += "&" + BulkEmailUtils.shift13(var) +"=" + "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + var+")'/>";
				  else
					  vars += "&" + BulkEmailUtils.shift13(var) +"=" + "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + var+"_URL)'/>";
			  }
			  
			  newLink = "<xsl:value-of select=\"$mgetlink\"/>?id=";
			  newLink += "0" + ".-1:" +
			  "-<xsl:value-of select=\"substring($moniker,11)\"/>:"+ "<xsl:value-of select=\"$rtable_s13\"/>" + vars;
			  newLink += "<xsl:if test=\"$appid!=''\">" + "&" + BulkEmailUtils.shift13("appid") + "=<xsl:value-of select=\"javaext:com.ralnoro.email.server.BulkEmailUtils.shift13($appid)\"/></xsl:if>";
			  
			 // Store the crumb inmemory, then insert it into a file and write it out
			 String crumbString = "<!--crumblet--><img src=\"" + newLink + "\"" + "></img>";
			 
			 FileInputStream cstream = new FileInputStream(tmp.getAbsolutePath());
			 String cstring =	BulkEmailUtils.getStreamString(cstream, "UTF-8");				
			 
			 // Adds the UTF-8 meta tag after each exact "<html>" whenever the mobile crumb is
			 // enabled.
			 cstring = cstring.replaceAll("<html>", "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>");
			 
			 int body_pos = cstring.indexOf("</body>");
			 int html_pos = cstring.indexOf("</html>");
			 
			 // Just a nice way to make it so that crumb is not added twice
			 if(cstring.indexOf("crumblet") == -1){			 
				 if (body_pos != -1) {
					 cstring = cstring.substring(0, body_pos) + crumbString + cstring.substring(body_pos, cstring.length()) ;
				 }
				 else if ( html_pos != -1) {
					 cstring = cstring.substring(0, html_pos) + crumbString + cstring.substring(html_pos, cstring.length());
				 }
			 }
			 
			 outStream = new FileOutputStream (tmp);
			 osw = new OutputStreamWriter(outStream, "UTF-8");
			 osw.write(cstring);
			 osw.close();
			 outStream.close();
	  	  }
			
		  for (int i = 0; (mobile_track_list != null) && i < mobile_track_list.size(); i++) {
			 HtmlContentLink link = (HtmlContentLink) mobile_track_list.get(i);
			 link.setLink((String) oldLinks.get(i));
		  }
		  return new BulkEmailServerRemoteStreamImpl(new FileInputStream(tmp.getAbsolutePath()), "UTF-8");
	  }
	  catch (Exception e) { 
		  e.printStackTrace();
	  }
	  
	  return null;
  }
  
  public void setMobileLinkEditor(HtmlContentLinkEditor e) { mobile_link_editor = e; }
  public void setLinkEditor(HtmlContentLinkEditor e) { link_editor = e; }
  
  public void setAolLinkEditor(HtmlContentLinkEditor e) { aol_link_editor = e; }
  public void setTextLinkEditor(TextContentLinkEditor e) { text_link_editor = e; }
  
  public HtmlContentLinkEditor getLinkEditor() { return link_editor; }
  
  public void setName(String name) { this.name = name; }
  public String getName() { return name; }
  
  public void setDescription(String desc) { description = desc; }
  public String getDescription() { return description; }

  public void setTableVariableList(Vector varList) { tableVariableList = varList; }
  /**
   * Sorts the stored vector in place on each call, so the caller's vector passed to
   * setTableVariableList is reordered too. If sorting throws, the error is printed and the list is
   * returned as it was.
   */
  public Vector getTableVariableList() {
	  
	  try {
		  if(tableVariableList != null) Collections.sort(tableVariableList);
	  } catch(Exception e) {e.printStackTrace();}
	  return tableVariableList; 
  }
  
  public void setConnectionName(String connectionName) { 
	  
	  this.connection_name = connectionName;
  }
  public String getConnectionName() { return connection_name; }
  
  public void setJDBCdriver(String driver) { jdbc_driver = driver; }
  public String getJDBCdriver() { return jdbc_driver; }
  
  public void setJDBCURI(String uri) { jdbc_URI = uri; }
  public String getJDBCURI() { return jdbc_URI; } 
  
  public void setUserID(String id) { userId = id; }
  public String getUserID() { return userId; }
  
  public void setPassword(String pw) { password = pw; }
  public String getPassword() { return password; }
  
  public void setJDBCtable(String dataSource) { jdbc_table = dataSource; }
  public String getJDBCtable() { return jdbc_table; }
  
  public void setEmailAddressVar(String address) { email_addressVar = address; }
  public String getEmailAddressVar() { return email_addressVar; }
  
  public void setSubject(String subj) { subject = subj; }
  public String getSubject() { return subject; }
  
  public void setFrom(String from) { this.from = from; }
  public String getFrom() { return from; }
  
  public void setMailFrom(String from) { mailfrom = from; }
  public String getMailFrom() { return mailfrom; }
  
  public void setReplyTo(String to) { reply_to = to; }
  public String getReplyTo() { return reply_to; }
  
  public void setBroadcastType(String type) { broadcast_type = type; }
  public String getBroadcastType() { return broadcast_type; }
  
  public void setHtmlURL(String htmlURL) { html_URL = htmlURL; }
  
  /**
   * Always drops the current aol editor. For the exact type "static", the content is downloaded,
   * its links are fixed, it is saved to a temp file and aol_URL becomes that file's URL, with no
   * editor built. Otherwise a non-empty URL builds a new editor.
   */
  public void setAolURL(String aolURL) { 
	  HtmlContentLinkEditor h = null;
	  aol_URL = aolURL; 
	  aol_link_editor = null;

	  // A case-sensitive match on "static". setBroadcastType must run first, or the static branch
	  // is skipped.
	  if(broadcast_type.equals("static")) {
		  try {
	             URL u = new URL(aolURL);
	             BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(u);
             	 // aol_encoding must be set before this call. An empty encoding makes the reader
             	 // constructor throw, and the catch then leaves aol_URL as given and no editor.
             	 InputStreamReader reader = new InputStreamReader(authenticator.openStream(), aol_encoding);
             	 String aolContent = BulkEmailUtils.getReaderString(reader);
             	
             	 StringBuffer aolBuffer = new StringBuffer(aolContent);
   				 AolContentTidyLinkEditor.fixupLinks(aolBuffer);
   				 File f = File.createTempFile("bes_aol_"+Long.toString(System.currentTimeMillis(), 36), ".aol");
   				 OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), aol_encoding);
   				 PrintWriter out = new PrintWriter(w);
   				 out.write(aolBuffer.toString());
   				 w.close();
   				 out.close();
   				 // From here on, aol_URL points at the local fixed-up copy, not the original
   				 // source.
   				 aol_URL = f.toURL().toString();
	          } catch (Exception e) { }
	      return;
	  }
	  
	  if (!aolURL.equals("")) {
		  try {
			  URL u = new URL(aolURL);
			  BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(u);
			  InputStreamReader reader = new InputStreamReader(authenticator.openStream(), aol_encoding);
			  h = new AolContentTidyLinkEditor(reader);
			  aol_link_editor = h;
		  } catch (Exception e) {  aol_link_editor = null;}	  
	  }
}
	
 /**
  * Always drops the current mobile editor and rebuilds it from a non-empty URL using
  * mobile_encoding, which must be set first. Any failure leaves no mobile editor.
  */
 public void setMobileURL(String mobileURL) { 
	  HtmlContentLinkEditor h = null;
	  mobile_URL = mobileURL; 
	  mobile_link_editor = null;
	  
	  if (!mobileURL.equals("")) {
		  try {
			  URL u = new URL(mobileURL);
			  BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(u);
			  InputStreamReader reader = new InputStreamReader(authenticator.openStream(), mobile_encoding);
			  h = new HtmlContentTidyLinkEditor(reader);
			  mobile_link_editor = h;
		  } catch (Exception e) {  mobile_link_editor = null;}	  
	  }
   }	
  
  public HtmlContentLinkEditor getAolLinkEditor() { return aol_link_editor; }
  public HtmlContentLinkEditor getMobileLinkEditor() { return mobile_link_editor; }
  public HtmlContentLinkEditor getTextLinkEditor() { return text_link_editor; }
  public String getAolURL() { return aol_URL; }
  
  public String getHtmlURL() { return html_URL; }
  public String getMobileURL() { return mobile_URL; }
  
  public void setAolEncoding(String aolEncoding) { aol_encoding = aolEncoding; }
  public String getAolEncoding() { return aol_encoding; }
  
  public void setHtmlEncoding(String htmlEncoding) { html_encoding = htmlEncoding; }
  public String getMobileEncoding() { return mobile_encoding; }
  public void setMobileEncoding(String mobileEncoding) { mobile_encoding = mobileEncoding; }

  public String getHtmlEncoding() { return html_encoding; }
  
  /**
   * For the type "static", it returns before touching text_link_editor, so an editor built earlier
   * is kept. Otherwise the editor is rebuilt from a non-empty URL with text_encoding, or set to
   * null.
   */
  public void setTextURL(String textURL) { 
	 text_URL = textURL; 
	 if(broadcast_type.equals("static")) return;
	 
	 if (!text_URL.equals("")) {
		  try {
			  URL u = new URL(text_URL);
			  BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(u);
			  InputStreamReader reader = new InputStreamReader(authenticator.openStream(), text_encoding);
			  // The text editor receives the server interface and this object, so it can read the
			  // settings held here.
			  text_link_editor = new TextContentLinkEditor(reader, besIface, this);
		  } 
		  catch (Exception e) {  
			  text_link_editor = null;}	  
	   }
	   else text_link_editor = null;
  }

  public String getTextURL() { return text_URL; }
  
  public void setTextEncoding(String textEncoding) { text_encoding = textEncoding; }
  public String getTextEncoding() { return text_encoding; }
  
  public void setTextSourceEncoding(String textEncoding) { text_source_encoding = textEncoding; }
  public String getTextSourceEncoding() { return text_source_encoding; }
  
  public void setAolSourceEncoding(String textEncoding) { aol_source_encoding = textEncoding; }
  public String getAolSourceEncoding() { return aol_source_encoding; }

  public void setHtmlSourceEncoding(String textEncoding) { html_source_encoding = textEncoding; }
  public String getHtmlSourceEncoding() { return html_source_encoding; }

  public void setMobileSourceEncoding(String mobileEncoding) { mobile_source_encoding = mobileEncoding; }
  public String getMobileSourceEncoding() { return mobile_source_encoding; }

  public void setHtmlSource(String source) { html_source = source; }
  public String getHtmlSource() { return html_source; }

  public void setMobileSource(String source) { mobile_source = source; }
  public String getMobileSource() { return mobile_source; }

  public void setAolSource(String source) { aol_source = source; }
  public String getAolSource() { return aol_source; }

  public void setSMSContent(String source) { sms_content = source; }
  public String getSMSContent() { return sms_content; }
  
  private String appid = null;
  public void setAppid(String appid) { this.appid = appid; }
  public String getAppid() { return appid; }
  
  
  public void setSMSGateway(String source) { sms_gateway = source; }
  public String getSMSGateway() { return sms_gateway; }
  

  public void setTextSource(String source) { text_source = source; }
  public String getTextSource() { return text_source; }
  
  public void setAolTrackList(Vector trackList) { aol_track_list = trackList; }
  public Vector getAolTrackList() { return aol_track_list; }  
  
  public void setMobileTrackList(Vector trackList) { mobile_track_list = trackList; }
  public Vector getMobileTrackList() { return mobile_track_list; }  
  
  public void setAolStoredTrackList(Vector trackList) { stored_aol_track_selection = trackList; }
  public Vector getStoredAolTrackList() { return stored_aol_track_selection; }
  
  public void setMobileStoredTrackList(Vector trackList) { stored_mobile_track_selection = trackList; }
  public Vector getStoredMobileTrackList() { return stored_mobile_track_selection; }
  
  public void setHtmlTrackList(Vector trackList) { html_track_list = trackList; }
  public Vector getHtmlTrackList() { return html_track_list; }

  public void setHtmlStoredTrackList(Vector trackList) { stored_html_track_selection = trackList; }
  public Vector getStoredHtmlTrackList() { return stored_html_track_selection; }

  public void setTextStoredTrackList(Vector trackList) { stored_text_track_selection = trackList; }
  public Vector getStoredTextTrackList() { return stored_text_track_selection; }
  
  public void setTextTrackList(Vector trackList) { text_track_list = trackList; }
  public Vector getTextTrackList() { return text_track_list; }  
  
  public void setTrackList(Vector trackList) { track_list = trackList; }
  public Vector getTrackList() { return track_list; }
  
  public void setIncludeWebLink(boolean webLink) { include_web_link = webLink; }
  
  public void setIncludeCrumb(boolean inclCrumb) { include_crumb = inclCrumb; }
  public void setIncludeMobileCrumb(boolean inclCrumb) { include_mobile_crumb = inclCrumb; }
  
  public BulkEmailBroadcastGroup getGroup() {  return group; }
  public void setGroup(BulkEmailBroadcastGroup g) { group = g; }
  
  public boolean getIncludeWebLink() { return include_web_link;	}
  public boolean getIncludeCrumb() {  return include_crumb; }

  // The AlwaysPassTrackingVariables server property forces pass-through on
  public void setPassThru(boolean pass) { pass_tracking = pass; 
    try { 
  		if ( m_server_props.getProperty("AlwaysPassTrackingVariables" , "false").equalsIgnoreCase("true")) pass_tracking = true; 
  	} catch (Exception e) {e.printStackTrace();}
   }
  /**
   * Reports true whenever the server forces pass-through. The munginate methods read pass_tracking
   * directly, though, so the forcing only reaches them after setPassThru has been called.
   */
  public boolean getPassThru() { 
	  try { 
  		if ( m_server_props.getProperty("AlwaysPassTrackingVariables" , "false").equalsIgnoreCase("true")) return true; 
  	} catch (Exception e) {e.printStackTrace();}
  	
  	return pass_tracking; }
  
  public void setResponseTable(String resp_table) { response_table = resp_table; }
  public String getResponseTable() { return response_table; }
  
  /**
   * A null vector is stored as is with no reordering. Otherwise the stored list is a fresh copy.
   * When an RTC field and a subject field are both present and the address column is EMAIL, it
   * becomes RTC, S1..Sn, then the remaining fields. For example, [EMAIL, S2, RESPTRACKING_CD, S1,
   * NAME] becomes [RTC, S1, S2, EMAIL, NAME].
   */
  public void setTrackColumns(Vector track_cols) { 
	  track_columns = track_cols; 	
	  
	  // Looking at track columns for attempt to impose strict ordering on 
	  // automatic subjects and RTC properties
	  
	  Vector ntl = new Vector();
	  Vector post = new Vector();
	  int scount = 1;
	  
	  if (track_columns != null) { 
		  boolean hasSubject = false;boolean hasRTC = false;
		  
		  for (int i = 0; i < track_columns.size(); i++) {
			  // Elements are read through toString, so non-string entries are kept as their string
			  // form.
			  String field = track_columns.get(i).toString();
			  
			  // If it based from a subject ID add it back to the ordering array.
			  if(field.toUpperCase().startsWith("SUBJECT_ID")) {
				  // A name starting with SUBJECT_ID is always longer than 7 characters, so each
				  // one counts as a subject and is renumbered as an S field.
				  if ( field.length() > 7 ){
					  hasSubject = true;
					  scount++;
				  }
				  
			  } else if(field.equalsIgnoreCase("RESPTRACKING_CD")){
				  hasRTC = true;
			  }
			  else if(field.toUpperCase().startsWith("S")) {
				  // Only two-character S names such as "S1" count as subjects. Longer names
				  // starting with S, for example "SALES", are kept as ordinary fields.
				  if( field.length()== 2) {
					  hasSubject = true;
					  scount++; // Subj Prop
				  }
				  else {
				      post.add(field); // normal var
				  }
			  } else if ( field.toUpperCase().equalsIgnoreCase("RTC")) {
				  hasRTC = true;
				  
			  } else post.add(field); 
			  
			  ntl.add(field);
		  }
		  
		  // Replacing the field with the copy means later changes to the caller's vector no longer
		  // reach track_columns.
		  track_columns = ntl;
		  		  
		  if(hasRTC && hasSubject && email_addressVar != null && email_addressVar.equalsIgnoreCase("EMAIL")) {
			  ntl = new Vector();
			  
			  ntl.add("RTC");
			  for(int i = 0 ; i< scount-1; i++) ntl.add("S" + (i+1));
			  
			  for(int i = 0 ; i< post.size(); i++) ntl.add(post.get(i));
			  
			  track_columns = ntl;
			  // Reading each key with a "" default and writing it back makes sure MAExport and
			  // MABusinessContext exist, as empty strings when they were absent.
			  String mae = this.getBroadcastProperties().getProperty("MAExport","");
			  String mabc = this.getBroadcastProperties().getProperty("MABusinessContext","");
			  this.getBroadcastProperties().setProperty("MAExport", mae);			  
			  this.getBroadcastProperties().setProperty("MABusinessContext", mabc);
		  } 
	  	}
  }
   
  private boolean encodeVariables;
  
  public Vector getTrackColumns() { return track_columns; }
  
  /**
   * Uses the default-locale bundle, not lcl. Any exception stops the build, and the text gathered
   * so far is returned. Property enumeration order follows Properties and is not sorted.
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
      for (Enumeration e = asp_adminParms.propertyNames(); e.hasMoreElements();) {
      
          
          // Hide password values
          boolean isPassword = false;
          String parm = (String)e.nextElement();
          
          // A parameter is masked when any provider admin parameter flagged as a password has the
          // same name, ignoring case.
          for(int i = 0; i < parms.size(); i++) {
        	  AspParameter ap = (AspParameter)parms.get(i);
        	  if(ap.isPassword()) {
        		  String adminParm = ap.getName();
        		  if(adminParm.equalsIgnoreCase(parm))
        			  isPassword = true;
        	  }
          }
          
          String val = "";
          val = asp_adminParms.getProperty(parm);
          
          if(isPassword) summary += "\t" + parm + ":******" + "\n";
          else summary += "\t" + parm + ":" + val + "\n";
          
      }
      summary += "\n";
      summary += mp.getProperty("Summary.AspParms.txt");
      for(Enumeration e = asp_parms.propertyNames(); e.hasMoreElements();) {
         String parm = (String)e.nextElement();
         String val = asp_parms.getProperty(parm);
         summary += "\t" + parm + ":" + val + "\n";
      }
      summary += "\n";
      
      } catch (Exception e) { e.printStackTrace(); }
     
      return summary;
  }
   
  
  /**
   * The heading is chosen by matching broadcast_type against the localized type labels, the SMS
   * one ignoring case. The literal checks below use "sms" in any case, and the email or SMS part
   * is skipped for one other literal type. The data-source part appears only with a non-blank seed
   * table.
   */
  public String getSummaryText() {
	  
	  
  	  Properties mp = EmailServerClientUtils.getProperties();
	  
	  if(this.asp_provider!=null) return getAspSummaryText();
	  
      String summary = "";
      
      if ( broadcast_type.equals(mp.getProperty("MultiChannel.txt"))) {
    	  summary += mp.getProperty("Summary.MultiChannelBroadcast.txt");
      } else if ( broadcast_type.equals(mp.getProperty("Static.txt"))) {
    	  summary += mp.getProperty("Summary.StaticBroadcast.txt");
      } else if ( broadcast_type.equalsIgnoreCase(mp.getProperty("SMS.txt"))) {
    	  summary += mp.getProperty("Summary.SMSBroadcast.txt");  
      } else {
    	  summary += mp.getProperty("Summary.DynamicBroadcast.txt");
      }
     
      summary += EmailServerClientUtils.formatMessage("Summary.Name.txt",name);
      summary += EmailServerClientUtils.formatMessage("Summary.Description.txt",description);
           
      if(jdbc_table != null && jdbc_table.trim().length() > 0) {
	      summary += mp.getProperty("Summary.DataSource.txt");
	      summary += EmailServerClientUtils.formatMessage("Summary.JDBCConnectionName.txt",connection_name);
	      summary += EmailServerClientUtils.formatMessage("Summary.JDBCDriver.txt",jdbc_driver);
	      summary += EmailServerClientUtils.formatMessage("Summary.JDBCURI.txt",jdbc_URI);
	      summary += EmailServerClientUtils.formatMessage("Summary.JDBCTable.txt",jdbc_table);
      }
      
      if(!broadcast_type.equalsIgnoreCase("clickatell")) {
	      if(!broadcast_type.equalsIgnoreCase("sms"))
	    	  summary += mp.getProperty("Summary.EmailHeader.txt");
	      else
	    	  summary += mp.getProperty("Summary.SMSHeader.txt");
      
	      if(!broadcast_type.equalsIgnoreCase("sms"))
	    	  summary += EmailServerClientUtils.formatMessage("Summary.AddrVar.txt",this.email_addressVar);
	      else
	    	  summary += EmailServerClientUtils.formatMessage("Summary.PhoneVar.txt",this.email_addressVar);
	      summary += EmailServerClientUtils.formatMessage("Summary.Subject.txt",this.subject);
	      summary += EmailServerClientUtils.formatMessage("Summary.From.txt",this.from);
	      summary += EmailServerClientUtils.formatMessage("Summary.MailFrom.txt",this.mailfrom);
	      if(!broadcast_type.equalsIgnoreCase("sms"))
	    	  summary += EmailServerClientUtils.formatMessage("Summary.ReplyTo.txt",this.reply_to);
	 
		    summary += mp.getProperty("Summary.BroadcastContent.txt");
		    
		    // SMS broadcasts list the message text; all other types list each non-empty content
		    // URL with its encoding.
		    if ( broadcast_type.equalsIgnoreCase("sms") ) {
		    	summary += sms_content;
		    	
		    } else {
			    if ( !html_URL.equals("")) {
			    	summary += EmailServerClientUtils.formatMessage("Summary.HTML_URL.txt",html_URL);
			    	summary += EmailServerClientUtils.formatMessage("Summary.HTML_Encoding.txt",html_encoding);
			    } 
			    
			    if ( !text_URL.equals("")) {
			      	summary += EmailServerClientUtils.formatMessage("Summary.Text_URL.txt",text_URL);
			      	summary += EmailServerClientUtils.formatMessage("Summary.Text_Encoding.txt",text_encoding);
			    } 
			    
			    if ( !aol_URL.equals("")) {
			      	summary += EmailServerClientUtils.formatMessage("Summary.Aol_URL.txt",aol_URL);
			      	summary += EmailServerClientUtils.formatMessage("Summary.Aol_Encoding.txt",aol_encoding);
			    } 
			    
			    if ( !mobile_URL.equals("")) {
			      	summary += EmailServerClientUtils.formatMessage("Summary.Mobile_URL.txt",mobile_URL);
			      	summary += EmailServerClientUtils.formatMessage("Summary.Mobile_Encoding.txt",mobile_encoding);
			    }			    
		    }
	  }
      
      
      // Summarize the Tracking Setup
      if( (broadcast_type.equals(mp.getProperty("Dynamic.txt")) ||broadcast_type.equals(mp.getProperty("MultiChannel.txt"))) && response_table.trim().length() > 0 && track_columns.size() > 0) {
    	  // Reached only for the localized dynamic or multichannel label, with a non-blank
    	  // response table and at least one tracked column.
    	  summary += mp.getProperty("Summary.DynamicFeatures.txt");
	    	 
		    if (track_list.size() > 0 ) {
		    	summary += mp.getProperty("Summary.Links2Track.txt");
		    	for(int j = 0; j < track_list.size(); j++) {
		    		HtmlContentLink l = (HtmlContentLink)(HtmlContentLink)track_list.get(j);
		    		summary += EmailServerClientUtils.formatMessage("Summary.LinkText.txt",l.getLinkText());
		    		summary += EmailServerClientUtils.formatMessage("Summary.LinkValue.txt",l.getLink());
		    	}
		    }
		    
		    if (text_track_list.size() > 0 ) {
		    	summary += mp.getProperty("Summary.Text2Track.txt");
		    	
		    	for(int j = 0; j < text_track_list.size(); j++) {
		    		// Entries of text_track_list are read as plain strings, unlike the html and
		    		// aol lists, which hold HtmlContentLink objects.
		    		String l = (String)(String)text_track_list.get(j);
		    		summary += EmailServerClientUtils.formatMessage("Summary.LinkValue.txt",l);
		    	}
		    }
		    
		    if (aol_track_list.size() > 0 ) {
		    	summary += mp.getProperty("Summary.Aol2Track.txt");
		    	for(int j = 0; j < aol_track_list.size(); j++) {
		    		HtmlContentLink l = (HtmlContentLink)(HtmlContentLink)aol_track_list.get(j);
		    		summary += EmailServerClientUtils.formatMessage("Summary.LinkText.txt",l.getLinkText());
		    		summary += EmailServerClientUtils.formatMessage("Summary.LinkValue.txt",l.getLink());
		    	}
		    }
		    
		    if (response_table.trim().length() > 0 ) {
		    	if (!include_crumb)
		    		summary += mp.getProperty("Summary.NoCrumb.txt");
		    	else
		    		summary += mp.getProperty("Summary.Crumb.txt");
		    	
		        summary += EmailServerClientUtils.formatMessage("Summary.ResponseTable.txt",response_table);
		    }
		    
		    if (track_columns.size() > 0 ) {
		    	summary += mp.getProperty("Summary.Columns2Track.txt");
		    	for(int j = 0; j < track_columns.size(); j++) {
		    		summary += EmailServerClientUtils.formatMessage("Summary.Column.txt",(String)track_columns.get(j));
		    	}
		    }	
      }
      
		    
      return summary;
  }

  /**
   * Lists the content URLs and tracking setup like getSummaryText. Here the type is matched
   * against the literals "dynamic" and "multichannel" in any case, not the localized labels, and
   * the text track list is omitted.
   */
  public String getContentText() {

  	  Properties mp = EmailServerClientUtils.getProperties();	  
      String summary = "";
           
      summary += mp.getProperty("Summary.BroadcastContent.txt");
	    if ( !html_URL.equals("")) {
	    	summary += EmailServerClientUtils.formatMessage("Summary.HTML_URL.txt",html_URL);
	    	summary += EmailServerClientUtils.formatMessage("Summary.HTML_Encoding.txt",html_encoding);
	    } 
	    
	    if ( !text_URL.equals("")) {
	      	summary += EmailServerClientUtils.formatMessage("Summary.Text_URL.txt",text_URL);
	      	summary += EmailServerClientUtils.formatMessage("Summary.Text_Encoding.txt",text_encoding);
	    } 
	    
	    if ( !aol_URL.equals("")) {
	      	summary += EmailServerClientUtils.formatMessage("Summary.Aol_URL.txt",aol_URL);
	      	summary += EmailServerClientUtils.formatMessage("Summary.Aol_Encoding.txt",aol_encoding);
	    } 
	    
	    if ( !mobile_URL.equals("")) {
	    	summary += EmailServerClientUtils.formatMessage("Summary.Mobile_URL.txt",mobile_URL);
	    	summary += EmailServerClientUtils.formatMessage("Summary.Mobile_Encoding.txt",mobile_encoding);
	    }
      
      if( (broadcast_type.equalsIgnoreCase("dynamic") ||broadcast_type.equalsIgnoreCase("multichannel")) && response_table.trim().length() > 0 && track_columns.size() > 0) {
	      summary += mp.getProperty("Summary.DynamicFeatures.txt");
	     
		    if (track_list.size() > 0 ) {
		    	summary += mp.getProperty("Summary.Links2Track.txt");
		    	for(int j = 0; j < track_list.size(); j++) {
		    		HtmlContentLink l = (HtmlContentLink)(HtmlContentLink)track_list.get(j);
		    		summary += EmailServerClientUtils.formatMessage("Summary.LinkText.txt",l.getLinkText());
		    		summary += EmailServerClientUtils.formatMessage("Summary.LinkValue.txt",l.getLink());
		    	}
		    }
		    
		    if (aol_track_list.size() > 0 ) {
		    	summary += mp.getProperty("Summary.Aol2Track.txt");
		    	for(int j = 0; j < aol_track_list.size(); j++) {
		    		HtmlContentLink l = (HtmlContentLink)(HtmlContentLink)aol_track_list.get(j);
		    		summary += EmailServerClientUtils.formatMessage("Summary.LinkText.txt",l.getLinkText());
		    		summary += EmailServerClientUtils.formatMessage("Summary.LinkValue.txt",l.getLink());
		    	}
		    }
		    
		    if (response_table.trim().length() > 0 ) {
		    	if (!include_crumb)
		    		summary += mp.getProperty("Summary.NoCrumb.txt");
		    	else
		    		summary += mp.getProperty("Summary.Crumb.txt");
		    	
		        summary += EmailServerClientUtils.formatMessage("Summary.ResponseTable.txt",response_table);
		    }
		    
		    if (track_columns.size() > 0 ) {
		    	summary += mp.getProperty("Summary.Columns2Track.txt");
		    	for(int j = 0; j < track_columns.size(); j++) {
		    		summary += EmailServerClientUtils.formatMessage("Summary.Column.txt",(String)track_columns.get(j));
		    	}
		    }	
      }
		    
      return summary;
  }
  
  public Vector getTrackedLinkList() { return linkList; }
  
   
  /**
   * True when any of the html, text, aol or mobile editors exists and reports at least one link.
   */
  public boolean hasAnyTrackableLinks () {
	  return ( hasTrackableHtmlLinks() || hasTrackableTextLinks() || hasTrackableAolLinks() || hasTrackableMobileLinks() );
  } 
  
  public boolean hasTrackableTextLinks () {
	  if ( getTextLinkEditor() == null ) return false;
	  if ( getTextLinkEditor().getLinks() == null ) return false;
	  if ( getTextLinkEditor().getLinks().size() == 0 ) return false;
	  
	  return true;
  }
  
  public boolean hasTrackableMobileLinks () {
	  if ( getMobileLinkEditor() == null ) return false;
	  if ( getMobileLinkEditor().getLinks() == null ) return false;
	  if ( getMobileLinkEditor().getLinks().size() == 0 ) return false;
	  
	  return true;
  }
  
  public boolean hasTrackableHtmlLinks () {
	  if ( getLinkEditor() == null) return false;
	  if ( getLinkEditor().getLinks() == null) return false;
	  if ( getLinkEditor().getLinks().size() == 0) return false;
	  
	  return true;
  }
  
  public boolean hasTrackableAolLinks () {
	  if ( getAolLinkEditor() == null ) return false;
	  if ( getAolLinkEditor().getLinks() == null ) return false;
	  if ( getAolLinkEditor().getLinks().size() == 0 ) return false;
	  
	  return true;
  }
  
  /**
   * Only include_crumb and the aol, html and text track lists are considered. Mobile links and the
   * mobile crumb do not make a broadcast count as tracked.
   */
  public boolean isTracked( ) {
	  if ( include_crumb ) return true;
	  
	  if ( aol_track_list != null && aol_track_list.size() > 0) return true;
	  if ( track_list != null && track_list.size() > 0) return true;
	  if ( text_track_list != null && text_track_list.size() > 0) return true;
	  
	  return false;
  }
  
  /**
   * Turns links back into plain strings by undoing the "__lt;"-style escapes. "__amp;" is replaced
   * last so "__amp;lt;" ends as "&lt;", not "<". Entries that are not HtmlContentLink use
   * toString, and a null vector gives an empty one.
   */
  public static Vector convertHTMLContentLinksToStrings (Vector hcl) {
	  Vector strs = new Vector();
	  
	  if ( hcl != null  ) {
		 
		  for (int i = 0; i < hcl.size(); i++) {
			Object o = hcl.get(i);
			if ( o instanceof HtmlContentLink) {
				HtmlContentLink l = (HtmlContentLink) hcl.get(i);
				
				String lt = l.getLink();
				lt = lt.replaceAll("__lt;", "<");
				lt = lt.replaceAll("__gt;", ">");
				lt = lt.replaceAll("__quot;", "\"");
				lt = lt.replaceAll("__amp;", "&");
				
				strs.add(lt);
				
			} else strs.add(o.toString());
		  }
		  
		  return strs;
	  }
	  
	  return strs;
  }
  
  public void setAspProvider(AspProvider asp) {
      this.asp_provider = asp;
  }
  
  public AspProvider getAspProvider() {
      return this.asp_provider;
  }
  
  private Properties m_broadcast_props = new Properties();
  
  /**
   * For dynamic or multichannel types, matched by localized label or literal in any case,
   * IncludeWebLink is overwritten from include_web_link on each call. The live Properties object
   * is returned, so callers' edits persist.
   */
  public Properties getBroadcastProperties ( ) {
	  
	  Properties m_props = EmailServerClientUtils.getProperties(lcl);
	  
	  if( getBroadcastType().equalsIgnoreCase(m_props.getProperty("Dynamic.txt")) || getBroadcastType().equalsIgnoreCase(m_props.getProperty("MultiChannel.txt"))
	      ||  getBroadcastType().equalsIgnoreCase("dynamic") || getBroadcastType().equalsIgnoreCase("multichannel") ) {
		  
			  m_broadcast_props.setProperty("IncludeWebLink", Boolean.toString(include_web_link));
	  }
	  
	  return m_broadcast_props;
  }
  
  public Properties getParms() {
      return asp_parms;
  }
  
  public Properties getAdminParms()  {
	  return asp_adminParms;
  }
  
 
  public void addParm(String name, String value) {
      asp_parms.put(name,value);
  }
   
  /**
   * Nulls the aol, html and text editors and empties three lists. The setters keep callers'
   * vectors, so those vectors are emptied too. The mobile editor and the other lists are left
   * untouched.
   */
  protected void insureSerializable() {
     aol_link_editor = null;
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
   * Builds the WAP URL followed by one "&name=value" pair per tracked column. Names are
   * lower-cased and selects upper-cased. For example, column "Cust" with both encodings off gives
   * the $asp_wapurl value, then "&cust=" and a select of CUST. With encode_wap_vars on, the name
   * and value go through shift13 instead.
   */
  public String formatWapVariable() {
	  
	  String var = "$asp_wapurl";
	  if(encode_wap_vars) var = "$asp_wapurl_enc";
	  
	  String base = "<xsl:value-of select=\"" + var + "\"/>" ;
	  
	  for (int i = 0; i < track_columns.size(); i++) {
		 String n = track_columns.get(i).toString();
		 n = n.toLowerCase();
		 String v = n.toUpperCase();
		 
		 if(encodeVariables)
			  v = v + "_URL";
		 if(encode_wap_vars)
			  base += "&" + BulkEmailUtils.shift13(n) + "=" + "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + v + ")'/>";
		 else
			 base += "&" + n + "=" + "<xsl:value-of select=\"" + v + "\"/>";
	  }

	  return base;
  }
  
  /**
   * Inserts the configured web-version html right after the opening body tag and, when enabled, an
   * opt-out block before the closing tag. Content with no "<body" or "<BODY" throws inside the
   * scan and is returned unchanged by the outer catch.
   */
  private String addWebLink (String cstring) {
		  
	  Properties m_props = EmailServerClientUtils.getProperties(lcl);
	  
	  try {
		  // The flags are set before the marker check, so they end up true even when the content
		  // is returned unchanged.
		  m_broadcast_props.setProperty("WebEnabled","true");
		  m_broadcast_props.setProperty("IncludeWebLink","true"); // Has to be to include it in the first place
		
		 // Content that already contains the WEBLINK marker is returned as is.
		 if(cstring.indexOf("<!-- WEBLINK -->") != -1) return cstring; // Already processed		
		 
		 int body_pos = cstring.indexOf("<body");
		 if ( body_pos == -1) body_pos = cstring.indexOf("<BODY");
		 
		 // Find the end of the opening body tag
		 int i = body_pos;
		 // Stops at the first '>' after the body tag's start. For "<body class=x>Hi", the html is
		 // inserted between "<body class=x>" and "Hi".
		 for(i = body_pos; i < cstring.length();  i++) {
			  if(cstring.charAt(i) == '>')
				  break;
		  }
		 
		 String nstring = "";
		 
		  String key = "IncludeWebLinkHtml.txt";
		  String middle = m_props.getProperty(key);	
		  // The locale's default html is used unless the server defines IncludeWebLinkHtml.
		  middle = besIface.getServerProperties().getProperty("IncludeWebLinkHtml", middle );
		  
		  String vars ="";
		  for(int k = 0; k < track_columns.size(); k++) {
			  String var = (String) track_columns.get(k);
			  if(! encodeVariables)
				  vars += "&" + BulkEmailUtils.shift13(var) +"=" + "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + var+")'/>";
			  else
			      vars += "&" + BulkEmailUtils.shift13(var) +"=" + "<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(" + var+"_URL)'/>";
		  }
		  
		  // Convert SELF tag to self URL with specific querystring variables
		  middle = middle.replaceAll("\\$SELF\\$", "<xsl:value-of select=\"\\$puburl\"/>" + "?id=-<xsl:value-of select=\"\\$sid\"/>:" +
				  "<xsl:value-of select=\"substring(\\$moniker,11)\"/>:1:1&nccvq=<xsl:value-of select=\"javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(\\$appid)\"/>" + vars);  
		  
		  if ( i < cstring.length())   {
			  String front = cstring.substring(0, i+1);
			  String back = cstring.substring(i+1);
			  
			  nstring = front + middle + back;
		  }

		  try{
			  // Opt-out failures are printed and ignored, and the content with the web link is
			  // still returned.
			  if(m_server_props.getProperty("IncludeOptOutLink", "false").equalsIgnoreCase("true")) {
				  String ohtml = m_props.getProperty("IncludeOptOutLinkHtml.txt"); 
				  ohtml = besIface.getServerProperties().getProperty("IncludeOptOutLinkHtml", ohtml );
				  // Unlike the text version, this opt-out URL has no ":2" after the shifted
				  // response table.
				  ohtml = ohtml.replaceAll("\\$OPTOUT\\$", "<xsl:value-of select=\"\\$optout\"/>?mk=<xsl:value-of select=\"substring(\\$moniker,11)\"/>:<xsl:value-of select=\"\\$rtable_s13\"/>" +
						  		"&nccvq=<xsl:value-of select=\"javaext:com.ralnoro.email.server.BulkEmailUtils.shift13(\\$appid)\"/>" +
						  		"&nqqerff=<xsl:value-of select='javaext:com.ralnoro.email.server.BulkEmailUtils.shift64("   + getEmailAddressVar().toUpperCase() + ")'/>" + vars);  
				  // The first match is taken in the order "</BODY>", "</body>", "</html>",
				  // "</HTML>". With none of them, the block is appended at the end.
				  int pos = nstring.indexOf("</BODY>");
				  if ( pos == -1 ) pos = nstring.indexOf("</body>");
				  if ( pos == -1 ) pos = nstring.indexOf("</html>");
				  if ( pos == -1 ) pos = nstring.indexOf("</HTML>");
				  
				  if(pos == -1) nstring += ohtml;
				  else {
					  String ostring = nstring.substring(0, pos);
					  String cstr = nstring.substring(pos);
					  nstring = ostring+ohtml+cstr;
				  }
			  }
		  }
		  catch(Exception ignore) { ignore.printStackTrace(); }
		  return nstring;
	  }
	  catch( Exception e ) { e.printStackTrace(); return cstring;}
  }
  
}
