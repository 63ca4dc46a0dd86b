/*
 * Builds a summary report of one broadcast's send history and recipient responses, first as an XML
 * document and then as HTML through an XSLT report template. A constructor loads the broadcast's
 * history records, sums the send counts and collects one distinct response collector per response
 * table in initResponseCollectors. The first call to a public getter or to generateXML runs init
 * once. init sums every collector's statistics and link table in doAnalysis, builds the XML, then
 * transforms it. generateXML also connects back to the server, and it adds reply, browser and
 * domain sections when the matching system properties are true.
 */
package com.ralnoro.email.server.history;

import com.ralnoro.email.client.ebtool.ebSummaryCommand;
import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.rmi.history.HistoryReportData;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.ServerCore;
import com.ralnoro.email.server.SupervisorThread;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import java.util.Base64;

/**
 * Counters are filled in two stages. Send totals are set when the object is built, and response
 * totals are set later, in init, on first use.
 */
public class HistoryReportDataImpl implements HistoryReportData {
	private static final long serialVersionUID = 1L;
	/**
	 * Moniker of the broadcast; it selects the history records and is quoted into the broadcast
	 * condition of the summary queries.
	 */
	private String moniker="";
	/**
	 * Name of the report template handed to BulkEmailUtils.getReportTemplateStream; the second
	 * constructor turns a blank name into "default".
	 */
	private String repname="default";
	/**
	 * Equals the number of history records of every channel, so it counts runs that add nothing to
	 * the email or WAP totals.
	 */
	private int executionCount = 0;
	private int totalEmailsSent = 0;
	private int totalEmailsFailed = 0;
	/**
	 * Subtracted from totalEmailsFailed wherever a failure count "without exclusions" is reported.
	 */
	private int totalEmailsExcluded = 0;
	/**
	 * Latest history start time seen; it stays 0 when there are no records.
	 */
	private long dateLastExecuted = 0;
	private int numberNegativeClicks = 0;
	private int numberNegativeMobileClicks = 0;
	
	/**
	 * WAP totals come only from history records whose channel is "mobile".
	 */
	private int numberWapPushes = 0;
	private int numberWapFailures = 0;
	private int numberWapExcluded = 0;
	
	private int numberMobileOpens = 0;
	private int numberMobileClicks = 0;
	private int numberWebRequests = 0;
	private int numberPreviewWebRequests = 0;
	private int numberMobileRequests = 0;
	private int numberPreviewMobileRequests = 0;
	private int numberRSSRequests = 0;
	private int numberPreviewRSSRequests = 0;
	private int numberPreviewMobileClicks = 0;
	private int numberPreviewMobileOpens = 0;
	private int uniqueMobileOpens = 0;
	private int uniquePreviewMobileOpens = 0;
	private int uniqueMobileClicks = 0;
	private int uniqueMobilePreviewClicks = 0;
	private int numberEmailsOpened = 0;
	private int numberClickThrus = 0;
	private int numberPreviewClickThrus = 0;
	private int numberPreviewsOpened = 0;
	private int uniquePreviewsOpened = 0;
	private int uniqueEmailsOpened = 0;
	private int uniqueClickThrus = 0;
	private int uniqueNegativeClickThrus = 0;
	private int uniqueNegativeMobileClicks = 0;
	private int uniquePreviewClickThrus=0;
    /**
     * Set at the very start of init, so a failing init is not retried and the generateXML call
     * inside init does not re-enter init.
     */
    private boolean inited = false;
    private String lastExecutedBy = "";
    /**
     * Last XML built by generateXML; transformIntoHTML reads it, so it must be filled before a
     * transform.
     */
    private String generatedXML = "";
    /**
     * Stays null until a transform succeeds; getGeneratedHTML uses that null to retry the
     * transform.
     */
    private StringBuffer generatedHTML = null;
    /**
     * Maps each link key to a LinkCounterObject whose counts are summed over all response
     * collectors in doAnalysis.
     */
    private Properties linkTable = new Properties();
    /**
     * HistoryRecord objects for the moniker, loaded in the constructor.
     */
    private Vector historyRecords = new Vector();
    /**
     * Distinct ResponseCollectorImpl objects, one per response table and provider that sameAs
     * tells apart.
     */
    private Vector responseTables = new Vector();
    private BulkEmailBroadcast m_broadcast = null;
    /**
     * Response table of a dynamic broadcast; it stays null for other broadcast types.
     */
    private String m_rtable = null;
    /**
     * Used to open server connections and written into the XML; generateXML may append ":port" to
     * it.
     */
    private String m_host = "";
    private String m_user = "";
    private String m_pass = "";
    private int numWebClicks = 0;
    private int numPreviewWebClicks = 0;
    private int numWebOpens = 0;
    private int numPreviewWebOpens = 0;
    
    private int numRSSClicks = 0;
    private int numPreviewRSSClicks = 0;
    private int numRSSOpens = 0;
    private int numPreviewRSSOpens = 0;
    
    /**
     * Both constructors replace this default with ServerCore.m_port.
     */
    private long m_port = 9221;
	/**
	 * The report template stays "default". m_rtable and historyRecords must be set before
	 * initResponseCollectors runs, because it reads both.
	 */
	public HistoryReportDataImpl(BulkEmailBroadcast b, String host, String user, String pass) throws RemoteException {
		
		m_host = host;
		m_user = user;
		m_pass = pass;
	
		m_broadcast = b;
		m_port = ServerCore.m_port;
		moniker = b.getMoniker();
		// A dynamic broadcast brings its own response table; initResponseCollectors adds it as an
		// extra collector.
		if (b instanceof BulkEmailDynamicBroadcast){
			BulkEmailDynamicBroadcast d=(BulkEmailDynamicBroadcast) b;
			m_rtable=d.getResponseTable();
		}
		historyRecords=BulkEmailUtils.getAllHistoryRecords(moniker);
		initResponseCollectors();
	}
	
	/**
	 * Same as the other constructor, except that the caller also names the report template.
	 */
	public HistoryReportDataImpl(BulkEmailBroadcast b, String r, String host, String user, String pass) throws RemoteException {
		
		m_broadcast=b;
		m_host = host;
		m_user = user;
		m_pass = pass;
		m_port = ServerCore.m_port;

		// A null or whitespace-only name, for example "  ", becomes "default".
		if (r==null || r.trim().length()==0)
			r="default";

	    repname = r; 
		moniker = b.getMoniker();

		if (b instanceof BulkEmailDynamicBroadcast){
			BulkEmailDynamicBroadcast d=(BulkEmailDynamicBroadcast) b;
			m_rtable=d.getResponseTable();
		}
		historyRecords=BulkEmailUtils.getAllHistoryRecords(moniker);
		initResponseCollectors();
	}
	
	/**
	 * Resets the response counters, then walks the history records to find the last run and sum
	 * the send totals by channel. For email runs it builds the list of distinct response
	 * collectors. It finally adds the dynamic broadcast's own table when one is set and its
	 * columns can be read. totalEmailsExcluded and the WAP counters are not reset here; they start
	 * from their field values.
	 */
	private void initResponseCollectors() throws RemoteException{
		
		numberEmailsOpened = 0;
		numberClickThrus = 0;
		totalEmailsSent = 0;
		totalEmailsFailed = 0; 
		dateLastExecuted = 0;
		numberPreviewClickThrus = 0;
		numberPreviewsOpened = 0;
		uniquePreviewsOpened = 0;
		uniqueEmailsOpened = 0;
		numberMobileOpens = 0;
    	numberMobileClicks = 0;
    	numberPreviewMobileClicks = 0;
		numberPreviewMobileOpens = 0;
		uniquePreviewMobileOpens = 0;
		uniqueMobileClicks = 0;
		uniqueMobilePreviewClicks = 0;
		// Clearing first means a second call rebuilds the collector list instead of appending
		// duplicates.
		responseTables.clear();
		
		executionCount = historyRecords.size();
		// grab all the response tables and sum up the send totals.
		for (int i=0; i<historyRecords.size(); i++){
			HistoryRecord hr = (HistoryRecord)historyRecords.get(i);
			// A strictly greater test means that on equal start times the earlier record's user is
			// kept as lastExecutedBy.
			if (hr.getStartTime()>dateLastExecuted){
				lastExecutedBy = hr.getUserid();
				dateLastExecuted=hr.getStartTime();
			}
			 
			// A record with no channel counts as email.
			if (hr.getChannel()==null || hr.getChannel().equalsIgnoreCase("email")){
				// The counts are strings. A non-numeric value throws NumberFormatException, and
				// that escapes the constructor.
				totalEmailsSent += new Integer(hr.getNumberSent()).intValue();
				totalEmailsFailed += new Integer(hr.getNumberFailed()).intValue();
				totalEmailsExcluded += new Integer(hr.getNumberExcluded()).intValue();
					
				ResponseCollectorImpl rtci;
				// A collector is built for every email record, but it is kept only if no equal one
				// is already listed.
				rtci = new ResponseCollectorImpl(hr.getResponseDataProvider(), hr.getResponseTable());
				
				// With sameAs, several runs that wrote to the same response table add a single
				// collector, so their responses are not counted twice.
				if (!this.responseTableConnectionInVector(rtci, responseTables))
					responseTables.add(rtci);
			}else if (hr.getChannel().equalsIgnoreCase("mobile")) {
				numberWapPushes += Integer.parseInt(hr.getNumberSent());
				numberWapFailures += Integer.parseInt(hr.getNumberFailed());
				numberWapExcluded += Integer.parseInt(hr.getNumberExcluded());
			}
		}
		
        //if this a dynamic broadcast, add the 'canned' response table to the list of response data.
		if (m_rtable!=null){
			try {
				
				// The tracker address from the supervisor config gives the provider that reads the
				// dynamic broadcast's response table.
				String tracker = SupervisorThread.getConfig().getTrackerHREF();
				BulkEmailDataProvider dp = BulkEmailUtils.getServletProvider(tracker);
				ResponseCollectorImpl rtci = new ResponseCollectorImpl(dp, m_rtable);
				if (!this.responseTableConnectionInVector(rtci, responseTables)){
					try {
						// This call only probes the table. If reading its columns throws, the
						// table is left out of the analysis rather than failing it.
						BulkEmailUtils.getTableColumns(dp, m_rtable);
						responseTables.add(rtci);
					} catch (Exception ignore){
					}
				}
			} catch (Exception e) {
			}	
		}
	}
	
	/**
	 * Runs once, on first use: analysis, then XML, then HTML.
	 */
	private void init() throws RemoteException{
		inited = true;
		try {
			// The order matters. doAnalysis fills the counters that generateXML writes out, and
			// generateXML fills generatedXML, which the transform reads.
			doAnalysis();
			generateXML();
			try {
				// A transform failure is swallowed, so generatedHTML stays null and
				// getGeneratedHTML tries the transform again.
				transformIntoHTML();
			} catch (Exception eatit) {
			}	
		} catch (Exception e){
			// Other failures reach the caller as a RemoteException that carries only the message
			// text.
			throw new RemoteException(e.getMessage());
		}
	}
	
	/**
	 * Returns the field itself, not a copy, so a caller's changes to the Vector show up in later
	 * XML.
	 */
	public Vector getHistoryRecords() {
		return historyRecords;
	}
	
	public Vector getResponseTables() {
		return responseTables;
	}
	
	/**
	 * Asks each collector to compute its statistics, then adds its counts to this object's totals.
	 * It merges each collector's link table into linkTable by link key. It adds to the fields
	 * without resetting them, so it relies on init running it only once.
	 */
	private void doAnalysis() {
		for (int j=0; j<responseTables.size(); j++){
			ResponseCollectorImpl rtci = (ResponseCollectorImpl)responseTables.get(j);
			// generateStats must run before any getter on the collector is read.
			rtci.generateStats(m_broadcast);
			
			numberEmailsOpened += rtci.getNumViews();
			numberClickThrus += rtci.getNumClicks();
			numberPreviewClickThrus += rtci.getNumPreviewClicks();
			numberPreviewsOpened += rtci.getNumPreviewViews();
			uniqueEmailsOpened += rtci.getUniqueEmailsOpened();
			uniquePreviewsOpened += rtci.getUniquePreviewsOpened();
			numberMobileOpens += rtci.getNumMobileViews();
			numberMobileClicks += rtci.getNumMobileClicks();
			numberPreviewMobileClicks += rtci.getNumMobilePreviewClicks();
			numberPreviewMobileOpens += rtci.getNumPreviewMobileViews();
			uniqueMobileOpens += rtci.getUniqueMobileOpens();
			uniquePreviewMobileOpens += rtci.getUniquePreviewMobileOpens();
			numberWebRequests += rtci.getNumWebRequests();
			numberPreviewWebRequests += rtci.getNumPreviewWebRequests();
			numberMobileRequests += rtci.getNumMobileRequests();
			numberPreviewMobileRequests += rtci.getNumPreviewMobileRequests();
			numberRSSRequests += rtci.getNumRSSRequests();
			numberPreviewRSSRequests += rtci.getNumPreviewRSSRequests();						
			numberNegativeClicks += rtci.getNumNegativeClicks();
			numberNegativeMobileClicks += rtci.getNumNegativeMobileClicks();
			numWebClicks += rtci.getNumWebClicks();
			numPreviewWebClicks += rtci.getNumPreviewWebClicks();
			numWebOpens += rtci.getNumWebOpens();
			numPreviewWebOpens += rtci.getNumPreviewWebOpens();
			
			numRSSClicks += rtci.getNumRSSClicks();
			numPreviewRSSClicks += rtci.getNumPreviewRSSClicks();
			numRSSOpens += rtci.getNumRSSOpens();
			numPreviewRSSOpens += rtci.getNumPreviewRSSOpens();
			
			//now, merge its link table into the composite link table
			Properties props = rtci.getLinkTable();
			
			// Merges one collector's per-link counts into the composite entry for the same link
			// key.
			for (Enumeration e = props.keys(); e.hasMoreElements();){
				String link = (String)e.nextElement();
				// The first time a link key is seen, a fresh LinkCounterObject starts at zero
				// counts.
				LinkCounterObject composite = (LinkCounterObject)linkTable.get(link);
				if (composite==null)
					composite = new LinkCounterObject();
				
				LinkCounterObject instance = (LinkCounterObject)props.get(link);
				// The negative flag is copied, not combined, so the last collector merged decides
				// it.
				composite.negative = instance.negative;
				
				// Assume that the response tables are mutually exclusive in participants.  Thus 
				// we can simpy add the unique click values.
				composite.count+=instance.count;   
				composite.preview+=instance.preview; 
				composite.unique+=instance.unique;	
				composite.punique+=instance.punique;
				composite.rcount += instance.rcount;
				composite.rpcount += instance.rpcount;
				composite.wcount += instance.wcount;
				composite.wpcount += instance.wpcount;
				
				composite.mcount += instance.mcount;
				composite.mpreview += instance.mpreview;
				composite.munique += instance.munique;
				// The "click" and "mclick" keys are kept out of the per-link unique sums.
				// generateXML adds their unique counts to uniqueRecipientClicks instead.
				if (!link.equalsIgnoreCase("click") && !link.equalsIgnoreCase("mclick")) {
					uniqueClickThrus += instance.unique;		
					uniquePreviewClickThrus += instance.punique;
					uniqueMobileClicks += instance.munique;
					uniqueMobilePreviewClicks += instance.pmunique;
					// Unique clicks on links flagged negative are counted a second time, in the
					// negative totals.
					if (instance.negative){
						uniqueNegativeClickThrus += instance.unique;
						uniqueNegativeMobileClicks += instance.munique;
					}
				}
				// The put is needed so that a newly created composite is stored; for an existing
				// key it simply writes back the same object.
				linkTable.put(link, composite);
			}
		}
	}
	
	// Check to see if a response table is in the vector already.
	private boolean responseTableConnectionInVector(ResponseCollectorImpl rtci, Vector responseTables){
		
		// Linear scan using sameAs, so the cost grows with the square of the number of email
		// history records.
		ResponseCollectorImpl rt;
		for (int j=0; j<responseTables.size();j++){
			rt = (ResponseCollectorImpl)responseTables.get(j);
			if (rt.sameAs(rtci)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Set in the constructor, so the value is valid even when init fails.
	 */
	public int getExecutionCount() {
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return executionCount;
	}

	/**
	 * Comes from the constructor, so it only sums email-channel records.
	 */
	public int getSuccessfulEmailCount() {
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return totalEmailsSent;
	}
	public int getFailedEmailCount(){
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Failed minus excluded; for example, 12 failed with 5 excluded returns 7.
		return totalEmailsFailed - totalEmailsExcluded;
	}
	/**
	 * Zero means no history record had a later start time than 0.
	 */
	public long getDateLastExecuted(){
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateLastExecuted;
	}
	/**
	 * Empty string when no record was found, since the field starts as "".
	 */
	public String getLastExecutedBy(){
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lastExecutedBy;
	}
	/**
	 * Like the other response counters, it stays 0 if init failed before doAnalysis finished.
	 */
	public int getNumberEmailsOpened(){
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numberEmailsOpened;
	}
	public int getUniqueEmailsOpened(){
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uniqueEmailsOpened;
	}
	
	public int getUniquePreviewsOpened(){
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uniquePreviewsOpened;
	}
	
	public int getNumberClickThrus(){
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numberClickThrus;
	}
	
	public int getNumberWebRequests() {
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numberWebRequests;
	}
	
	public int getNumberPreviewWebRequests() {
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numberPreviewWebRequests;
	}
	
	public int getNumberMobileRequests() {		
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numberMobileRequests;
	}
	
	public int getNumberPreviewMobileRequests() {
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numberPreviewMobileRequests;
	}
	
	public int getNumberRSSRequests() {
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numberRSSRequests;
	}

	public int getNumberPreviewRSSRequests() {
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numberPreviewRSSRequests;
	}
	
	public int getUniquePreviewClickThrus(){
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uniquePreviewClickThrus;	
	}
	
	public int getNumberPreviewClickThrus(){
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numberPreviewClickThrus;	
	}
	
	public int getNumberPreviewsOpened(){
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numberPreviewsOpened;
	}
	
	/**
	 * Sums each non-"click"/"mclick" link's unique count across all collectors, on the basis that
	 * collectors do not share recipients.
	 */
	public int getUniqueClickThrus(){
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uniqueClickThrus;
	}
	
	/**
	 * Builds the whole summary document: totals, history records, the serialized broadcast,
	 * response tables, link table, then the optional reply, browser and domain sections. Each call
	 * rebuilds the text, opens new server connections and stores the result in generatedXML. When
	 * it is called before init, the XML is built once inside init and then a second time here.
	 */
	public String generateXML() {
		
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		StringBuffer xml  = new StringBuffer();
		xml.append("<?xml version='1.0' encoding='utf-8'?>\r\n");
		xml.append("<!--\r\n\r\n");
		xml.append("Broadcast History Data\r\n\r\n");
		xml.append("-->\r\n\r\n");
		xml.append("<HistorySummary>\r\n");
		// A host without a port gets m_port appended; for example, "mailhost" with port 9221
		// becomes "mailhost:9221". Since m_host is changed, later connections and calls use the
		// extended value.
		if (m_host.indexOf(":")==-1)
			m_host = m_host + ":" + m_port;

		xml.append("\t<server>"+m_host+"</server>\r\n\r\n");
		xml.append("\t<user>"+escape(m_user)+"</user>\r\n\r\n");
		Base64.Encoder sencode = Base64.getEncoder();
		// Written as Base64 of the password's bytes in the platform default charset, behind a
		// fixed prefix; the same form is used for every provider password below.
		String spassword=sencode.encodeToString(m_pass.getBytes());
		spassword="{sas001}"+spassword; // prepend the key
		xml.append("\t<password>"+spassword+"</password>\r\n\r\n");
		
		// add the webclient reference URL 
		String w_href="";
		try {
			// Looks up the server's "WebAppURL" property. Any failure leaves the webclient element
			// empty instead of stopping the report.
			BulkEmailServer besIface = BulkEmailClientConnectionFactory.getServerConnection(m_host, m_user, m_pass, false);
			try {
				w_href = besIface.getServerProperties().getProperty("WebAppURL", "");
				w_href = escape(w_href);
			} finally {
				// The connection is closed even when reading the properties fails.
				besIface.close();
			}
		} catch (Exception e) {
		}
				
		xml.append("\t<webclient>"+w_href+"</webclient>\r\n\r\n");
		
		xml.append("\t<executionCount>"+executionCount+"</executionCount>\r\n");
		xml.append("\t<totalEmailsSent>"+totalEmailsSent+"</totalEmailsSent>\r\n");
		xml.append("\t<totalEmailsFailed>"+totalEmailsFailed+"</totalEmailsFailed>\r\n");
		// Reported alongside the raw failure count so the template can choose either one.
		xml.append("\t<totalEmailsFailedWithoutExclusions>" + 
				(totalEmailsFailed - totalEmailsExcluded) + "</totalEmailsFailedWithoutExclusions>\r\n");
		xml.append("\t<totalEmailsExcluded>"+totalEmailsExcluded+"</totalEmailsExcluded>\r\n");
		xml.append("\t<dateLastExecuted>"+dateLastExecuted+"</dateLastExecuted>\r\n");	
		xml.append("\t<lastExecutedBy>"+escape(lastExecutedBy)+"</lastExecutedBy>\r\n");
		xml.append("\t<numberEmailsOpened>"+numberEmailsOpened+"</numberEmailsOpened>\r\n");
		xml.append("\t<numberUniqueEmailsOpened>"+uniqueEmailsOpened+"</numberUniqueEmailsOpened>\r\n");
		xml.append("\t<numberClickThrus>"+numberClickThrus+"</numberClickThrus>\r\n\r\n");
		xml.append("\t<numberNegativeClickThrus>"+numberNegativeClicks+"</numberNegativeClickThrus>\r\n\r\n");
		xml.append("\t<numberNegativeMobileClickThrus>"+numberNegativeMobileClicks+"</numberNegativeMobileClickThrus>\r\n\r\n");
		xml.append("\t<numberUniqueClickThrus>"+uniqueClickThrus+"</numberUniqueClickThrus>\r\n\r\n");
		xml.append("\t<numberNegativeUniqueClickThrus>"+uniqueNegativeClickThrus+"</numberNegativeUniqueClickThrus>\r\n\r\n");
		xml.append("\t<numberPreviewsOpened>"+numberPreviewsOpened+"</numberPreviewsOpened>\r\n");
		xml.append("\t<numberUniquePreviewsOpened>"+uniquePreviewsOpened+"</numberUniquePreviewsOpened>\r\n");
		xml.append("\t<numberMobileOpens>"+numberMobileOpens+"</numberMobileOpens>\r\n");
		xml.append("\t<numberUniqueMobileOpens>"+uniqueMobileOpens+"</numberUniqueMobileOpens>\r\n");		
		xml.append("\t<numberWebRequests>"+numberWebRequests+"</numberWebRequests>\r\n");
		xml.append("\t<numberPreviewWebRequests>"+numberPreviewWebRequests+"</numberPreviewWebRequests>\r\n");
		xml.append("\t<numberWebOpens>"+numWebOpens+"</numberWebOpens>\r\n");
		xml.append("\t<numberPreviewWebOpens>"+numPreviewWebOpens+"</numberPreviewWebOpens>\r\n");
		xml.append("\t<numberWebClicks>"+numWebClicks+"</numberWebClicks>\r\n");
		xml.append("\t<numberPreviewWebClicks>"+numPreviewWebClicks+"</numberPreviewWebClicks>\r\n");
		
		xml.append("\t<numberRSSOpens>"+numRSSOpens+"</numberRSSOpens>\r\n");
		xml.append("\t<numberPreviewRSSOpens>"+numPreviewRSSOpens+"</numberPreviewRSSOpens>\r\n");
		xml.append("\t<numberRSSClicks>"+numRSSClicks+"</numberRSSClicks>\r\n");
		xml.append("\t<numberPreviewRSSClicks>"+numPreviewRSSClicks+"</numberPreviewRSSClicks>\r\n");

		xml.append("\t<numberMobileRequests>"+numberMobileRequests+"</numberMobileRequests>\r\n");
		xml.append("\t<numberPreviewMobileRequests>"+numberPreviewMobileRequests+"</numberPreviewMobileRequests>\r\n");
		xml.append("\t<numberRSSRequests>"+numberRSSRequests+"</numberRSSRequests>\r\n");
		xml.append("\t<numberPreviewRSSRequests>"+numberPreviewRSSRequests+"</numberPreviewRSSRequests>\r\n");		
		xml.append("\t<numberMobileClicks>"+numberMobileClicks+"</numberMobileClicks>\r\n\r\n");
		xml.append("\t<numberUniqueMobileClicks>"+uniqueMobileClicks+"</numberUniqueMobileClicks>\r\n\r\n");
		xml.append("\t<numberUniquePreviewMobileClicks>"+uniqueMobilePreviewClicks+"</numberUniquePreviewMobileClicks>\r\n\r\n");
		xml.append("\t<numberNegativeUniqueMobileClicks>"+uniqueNegativeMobileClicks+"</numberNegativeUniqueMobileClicks>\r\n\r\n");
		xml.append("\t<numberUniquePreviewMobileClicks>"+uniqueMobilePreviewClicks+"</numberUniquePreviewMobileClicks>\r\n\r\n");
		xml.append("\t<numberPreviewMobileOpens>"+numberPreviewMobileOpens+"</numberPreviewMobileOpens>\r\n");
		xml.append("\t<numberUniquePreviewMobileOpens>"+uniquePreviewMobileOpens+"</numberUniquePreviewMobileOpens>\r\n");		
		xml.append("\t<numberPreviewClickThrus>"+numberPreviewClickThrus+"</numberPreviewClickThrus>\r\n\r\n");
		xml.append("\t<numberUniquePreviewClickThrus>"+uniquePreviewClickThrus+"</numberUniquePreviewClickThrus>\r\n\r\n");	
		
		// WAP totals come from the mobile-channel history records, not from the response
		// collectors.
		xml.append("\t<numberWapPushes>"+numberWapPushes+"</numberWapPushes>\r\n\r\n");
		xml.append("\t<numberWapExcluded>"+numberWapExcluded+"</numberWapExcluded>\r\n\r\n");
		xml.append("\t<numberWapFailures>"+numberWapFailures+"</numberWapFailures>\r\n\r\n");
		
		xml.append("<HistoryRecords>\r\n");
		Vector v = getHistoryRecords();
		
		// One HistoryRecord element for each record, in the order the Vector holds them.
		for (int i=0; i<v.size(); i++){
			HistoryRecord record = (HistoryRecord)v.get(i);
			xml.append("\t<HistoryRecord>\r\n");
			xml.append("\t\t<EndTime>"+record.getEndTime()+"</EndTime>\r\n");
			xml.append("\t\t<StartTime>"+record.getStartTime()+"</StartTime>\r\n");
			xml.append("\t\t<Mode>"+record.getMode()+"</Mode>\r\n");
			xml.append("\t\t<Moniker>"+escape(record.getMoniker())+"</Moniker>\r\n");
			// For example, NumberFailed "10" with NumberExcluded "4" gives 6. A non-numeric value
			// throws out of generateXML, because this line is not inside a try.
			xml.append("\t\t<NumberFailed>"+(Integer.parseInt(record.getNumberFailed())-Integer.parseInt(record.getNumberExcluded()))+"</NumberFailed>\r\n");
			xml.append("\t\t<NumberSent>"+record.getNumberSent()+"</NumberSent>\r\n");
			xml.append("\t\t<NumberExcluded>"+record.getNumberExcluded()+"</NumberExcluded>\r\n");
			xml.append("\t\t<ResponseTable>"+escape(record.getResponseTable())+"</ResponseTable>\r\n");
			xml.append("\t\t<BroadcastTable>"+escape(record.getTable())+"</BroadcastTable>\r\n");
			// A failure reading the audit table only prints a trace; the record element is still
			// finished.
			try {
				xml.append("\t\t<AuditTable>"+escape(record.getAuditTable())+"</AuditTable>\r\n");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			xml.append("\t\t<Status>"+record.getStatus()+"</Status>\r\n");
			xml.append("\t\t<Userid>"+escape(record.getUserid())+"</Userid>\r\n\r\n");	
			
			// Provider blocks are written only for providers that exist; the audit block has its
			// own try, so an error there is printed and skipped.
			if (record.getDataProvider()!=null){
				xml.append("\t\t<BroadcastProvider>\r\n");
				xml.append("\t\t\t<Connection>"+record.getDataProvider().getConnectionName()+ "</Connection>\r\n");
				xml.append("\t\t\t<Driver>"+record.getDataProvider().getDriver()+ "</Driver>\r\n");
				xml.append("\t\t\t<User>"+record.getDataProvider().getUserID() + "</User>\r\n");	
				Base64.Encoder encode = Base64.getEncoder();
				String epassword=encode.encodeToString(record.getDataProvider().getPassword().getBytes());
				epassword="{sas001}"+epassword; // prepend the key
				xml.append("\t\t\t<Password>"+epassword + "</Password>\r\n");
				xml.append("\t\t\t<Uri>"+record.getDataProvider().getURI() + "</Uri>\r\n");
				xml.append("\t\t</BroadcastProvider>\r\n");
			}
		
			try {
				if (record.getAuditProvider()!=null){
					xml.append("\t\t<AuditProvider>\r\n");
					xml.append("\t\t\t<Connection>"+record.getAuditProvider().getConnectionName()+ "</Connection>\r\n");
					xml.append("\t\t\t<Driver>"+record.getAuditProvider().getDriver()+ "</Driver>\r\n");
					xml.append("\t\t\t<User>"+record.getAuditProvider().getUserID() + "</User>\r\n");
					Base64.Encoder encode = Base64.getEncoder();
					String epassword=encode.encodeToString(record.getAuditProvider().getPassword().getBytes());
					epassword="{sas001}"+epassword; // prepend the key
					xml.append("\t\t\t<Password>"+epassword + "</Password>\r\n");
					xml.append("\t\t\t<Uri>"+record.getAuditProvider().getURI() + "</Uri>\r\n");
					xml.append("\t\t</AuditProvider>\r\n");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (record.getResponseDataProvider()!=null){
				xml.append("\t\t<Provider>\r\n");
				xml.append("\t\t\t<Connection>"+record.getResponseDataProvider().getConnectionName()+ "</Connection>\r\n");
				xml.append("\t\t\t<Driver>"+record.getResponseDataProvider().getDriver()+ "</Driver>\r\n");
				xml.append("\t\t\t<User>"+record.getResponseDataProvider().getUserID() + "</User>\r\n");	
				Base64.Encoder encode = Base64.getEncoder();
				String epassword=encode.encodeToString(record.getResponseDataProvider().getPassword().getBytes());
				epassword="{sas001}"+epassword; // prepend the key
				xml.append("\t\t\t<Password>"+epassword + "</Password>\r\n");
				xml.append("\t\t\t<Uri>"+record.getResponseDataProvider().getURI() + "</Uri>\r\n");
				xml.append("\t\t</Provider>\r\n");
			}
			xml.append("\r\n\t</HistoryRecord>\r\n");
		}
		xml.append("</HistoryRecords>\r\n\r\n");
		
		// The broadcast definition is written into the same document, between the history records
		// and the response tables.
		if (m_broadcast!=null){
			StringWriter swriter = new StringWriter();
			PrintWriter out = new PrintWriter(swriter);
			try {
				BulkEmailUtils.serializeBroadcast(out, m_broadcast, false);
	            out.close();
	            swriter.close();
	            // The buffer is appended only after serialization returns, so a failure adds
	            // nothing partial.
	            xml.append(swriter.getBuffer().toString());            
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		
		// One element for each distinct response collector, with its table name and provider.
		xml.append("<ResponseTables>\n");
		for (int j=0; j<responseTables.size(); j++){
			ResponseCollectorImpl rtci = (ResponseCollectorImpl)responseTables.get(j);
			
			xml.append("\t<ResponseTable>\n");
			xml.append("\t\t<Name>"+rtci.getTable()+"</Name>\n");
			
			if (rtci.getDataProvider()!=null){
				xml.append("\t\t<Provider>\r\n");
				xml.append("\t\t\t<Connection>"+rtci.getDataProvider().getConnectionName()+ "</Connection>\r\n");
				xml.append("\t\t\t<Driver>"+rtci.getDataProvider().getDriver()+ "</Driver>\r\n");
				xml.append("\t\t\t<User>"+rtci.getDataProvider().getUserID() + "</User>\r\n");	
				Base64.Encoder encode = Base64.getEncoder();
				String epassword=encode.encodeToString(rtci.getDataProvider().getPassword().getBytes());
				epassword="{sas001}"+epassword; // prepend the key
				xml.append("\t\t\t<Password>"+epassword + "</Password>\r\n");
				xml.append("\t\t\t<Uri>"+rtci.getDataProvider().getURI() + "</Uri>\r\n");
				xml.append("\t\t</Provider>\r\n");
			}
			xml.append("\t</ResponseTable>\n");
		}
		xml.append("</ResponseTables>\n");
		
		String link=null;
		LinkCounterObject lo;
		Enumeration e;
		
		xml.append("<LinkTable>\n");
		// Totals the unique counts stored under the "click" and "mclick" keys, which are left out
		// of the Link elements.
		int uniqueRecipientClicks = 0;
		for (e=linkTable.keys(); e.hasMoreElements();){
			link=(String)e.nextElement();
			lo = (LinkCounterObject)linkTable.get(link);
			// Every other key is written as a Link element whose href attribute is the escaped
			// key.
			if (!link.equalsIgnoreCase("click") && !link.equalsIgnoreCase("mclick")) {
				xml.append("<Link unique=\""+lo.unique+"\" clicks=\""+lo.count+"\" preview=\""+lo.preview+"\" ");
				xml.append("negative=\""+lo.negative+"\" ");
				xml.append("webclicks=\""+lo.wcount+"\" ");
				xml.append("mobile=\""+lo.mcount+"\" ");
				xml.append("mobileu=\""+lo.munique+"\" ");
				xml.append("mobilep=\""+lo.mpreview+"\" ");
				xml.append("webclicksp=\""+lo.wpcount+"\" ");
				xml.append("rssclicks=\""+lo.rcount+"\" ");
				xml.append("rssclicksp=\""+lo.rpcount+"\" ");
				xml.append("href=\""+escape(link)+"\" punique=\""+lo.punique+"\">\n");
				xml.append("</Link>\n");
			} else {
				uniqueRecipientClicks += lo.unique;
			}				
		}
		xml.append("</LinkTable>\n");
		xml.append("\t<numberUniqueRecipientClickThrus>"+uniqueRecipientClicks+"</numberUniqueRecipientClickThrus>\r\n\r\n");
		
		
		// Runs only when the system property ReplySummary is "true" and the broadcast has a
		// nonzero last execution time.
		if (Boolean.getBoolean("ReplySummary") && (m_broadcast.getLastExecutionTime()!=0)){
			// get the Reply map, and massage it into the pieces we need for the xml snippet.
			// Reply Items are broken into categories.. currently the data we need are
			// the number of replies in each category.
			Vector replies = new Vector();
			Properties summary = new Properties();
			Vector catList=null;
			Properties catNames = new Properties();
			try {
				BulkEmailServer besIface = BulkEmailClientConnectionFactory.getServerConnection(m_host, m_user, m_pass, false);
				try {
					BulkEmailBounceConfig bc = besIface.getBounceConfigObject();
					catList = bc.getCategoryList();
					if (catList!=null){
						for (int i=0;i<catList.size();i++){
							BounceCategory bcat = (BounceCategory)catList.get(i);
							// Maps category codes to display labels from the server's bounce
							// configuration.
							catNames.put(bcat.getCategory(), bcat.getLabel());
						}
					}	
								
					// If the connection or this call fails, replies stays empty and the section is
					// written as count="0".
					replies = ebSummaryCommand.generateReplyVector(besIface,m_broadcast, new Properties());
				} finally {
					besIface.close();
				}
			} catch (Exception ignore){		
				ignore.printStackTrace();
			}
			// Counts replies per category; for example, types A, A and B give A=2 and B=1, and
			// count="3".
			if (replies.size()>0){
				xml.append("<ReplyTable count=\"" + replies.size() + "\">\n");

				for (int i=0;i<replies.size();i++){
					ebSummaryCommand.ReplyItem item = (ebSummaryCommand.ReplyItem)replies.get(i);
					String k = item.getType(); // Get the category.
					String lv = summary.getProperty(k,"0");
					long l = Long.parseLong(lv);
					l+=1;
					summary.setProperty(k, Long.toString(l));
				}
				for (Enumeration cats=summary.keys();cats.hasMoreElements();){
					String k = (String)cats.nextElement(); // Get the category.
					String val = summary.getProperty(k,"0");
					// A category that has no label in the bounce configuration is written with its
					// name only.
					String label = catNames.getProperty(k);
					if (label==null)
						xml.append("<Category name=\""+escape(k)+"\" count=\""+val+"\" />");
					else
						xml.append("<Category name=\""+escape(k)+"\" label=\""+escape(label)+"\" count=\""+val+"\" />");		
				}

				xml.append("</ReplyTable>\n");
			} else {
				xml.append("<ReplyTable count=\"0\"/>\n");
			}
		}
		
		// Single quotes in the moniker are doubled, so O'Neil becomes O''Neil inside the quoted
		// value.
		String where = " broadcast='"+moniker.replaceAll("'", "''")+"' ";
		// browser summary information.
		String browserWhere = where + " and (BessEvent='wview' or BessEvent='wclick' or BessEvent='rview' or BessEvent='rclick' or BessEvent='mview' or BessEvent='mclick' or BessEvent='view' or BessEvent='click' or BessEvent='tclick' or BessEvent='aclick')";
		try {
			// Runs only when the system property BrowserSummary is "true", the broadcast type is
			// DYNAMIC or MULTICHANNEL, and the broadcast has run.
			if (Boolean.getBoolean("BrowserSummary") && 
				(m_broadcast.getType()==BulkEmailConstants.DYNAMIC || m_broadcast.getType()==BulkEmailConstants.MULTICHANNEL) && 
				(m_broadcast.getLastExecutionTime()!=0)){
				Properties vardist = new Properties();
				for (int i=0;i<responseTables.size();i++){
					ResponseCollectorImpl rtci = (ResponseCollectorImpl)responseTables.get(i);
					
					try {
						// The same vardist is passed for every response table, and a failure for
						// one table only prints a trace.
						BulkEmailUtils.getVarDistribution(vardist, rtci.getDataProvider(), rtci.getTable(), 
								"browser", browserWhere);
					} catch (Exception ignore){
						ignore.printStackTrace();
					}
				}
				
				// loop and sum the browser distribution.
				long count=0;
				// The count attribute is the sum of all browser values; for example, 5 and 3 give
				// count="8". A non-numeric value throws and ends the section.
				for (e=vardist.keys();e.hasMoreElements();){
					String k = (String)e.nextElement();
					String c = vardist.getProperty(k);
					count+=Long.parseLong(c);
				}
				
				
				xml.append("<BrowserTable count=\"" + count + "\">\n");
				for (e=vardist.keys();e.hasMoreElements();){
					String k = (String)e.nextElement();
					String c = vardist.getProperty(k);
					k = escape(k);
					xml.append("<Browser name=\"" + k + "\" count=\"" + c + "\" />");
				}
				xml.append("</BrowserTable>\n");
			}
		} catch (Exception ignore){
			ignore.printStackTrace();
		}

		try {
			// Runs only when the system property DomainSummary is "true" and the broadcast has
			// run.
			if (Boolean.getBoolean("DomainSummary") && (m_broadcast.getLastExecutionTime()!=0)){
				Properties vardist = new Properties();
				// Need to adjust the 'where' condition to pick up only sent rows...
				// the analysis will be against the audit trail, and we need to do it for each
				// history record.
				Vector hv = this.getHistoryRecords();
				// Keys of provider URI and audit table, so that an audit table shared by several
				// runs is read once.
				Hashtable dhash = new Hashtable();  // used to ensure we do not pick up the same audit table twice.
				where = where + " and (status='sent' or status='send simulated')";
				for (int i=0;i<hv.size();i++){
					HistoryRecord hr = (HistoryRecord)hv.get(i);
					
					try {
						// A record without an audit provider throws here; the record is skipped,
						// and a trace is printed only when sem.debug is true.
						String k = hr.getAuditProvider().getURI()+"@"+hr.getAuditTable();
						if (!dhash.containsKey(k))
						{
							BulkEmailUtils.getVarDistribution(vardist, hr.getAuditProvider(), hr.getAuditTable(), 
									"domain", where);
							dhash.put(k,"");
						}
					} catch (Exception ignore){
						if (Boolean.getBoolean("sem.debug")){
							ignore.printStackTrace();
						}
					}
				}
				
				long count=0;
				for (e=vardist.keys();e.hasMoreElements();){
					String k = (String)e.nextElement();
					String c = vardist.getProperty(k);
					count+=Long.parseLong(c);
				}
				
				
				xml.append("<DomainTable count=\"" + count + "\">\n");
				for (e=vardist.keys();e.hasMoreElements();){
					String k = (String)e.nextElement();
					String c = vardist.getProperty(k);
					k = escape(k);
					xml.append("<Domain name=\"" + k + "\" count=\"" + c + "\" />");
				}
				xml.append("</DomainTable>\n");
			}
		} catch (Exception ignore){
			ignore.printStackTrace();
		}
		xml.append("</HistorySummary>\r\n\r\n");
		// Stored so that transformIntoHTML has the newest XML as its input.
		generatedXML = xml.toString();
		return generatedXML;
	}
		
	/**
	 * Returns the HTML with markup characters escaped so it can be embedded as text; it returns ""
	 * if no transform succeeded.
	 */
	public String getEscapedGeneratedHTML() {
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return escape(generatedHTML==null ? "" : new String(generatedHTML));
	}	
	
	/**
	 * If init could not produce HTML, this runs the transform again; here a transform exception
	 * reaches the caller.
	 */
	public StringBuffer getGeneratedHTML(Locale lcl) throws Exception{
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (generatedHTML==null){
			transformIntoHTML();
		}
		return generatedHTML;
	}
	
	/**
	 * Applies the report template named by repname to generatedXML with the platform's JAXP
	 * transformer. The HTML is left in generatedHTML, and the returned string is always "".
	 */
	protected String transformIntoHTML() throws Exception {
       Transformer m_transformer=null; 
       String html = "";
         
       StringReader m_instream = new StringReader(generatedXML);
       StringWriter m_outstream = new StringWriter();
       
       TransformerFactory tFactory = TransformerFactory.newInstance();
       m_transformer = tFactory.newTransformer(new StreamSource(BulkEmailUtils.getReportTemplateStream(repname)));
       m_transformer.transform(new StreamSource(m_instream), new StreamResult(m_outstream));  
       m_instream.close();
	   m_outstream.close();
	   
       // Closing a StringWriter has no effect, so its buffer is still readable after close.
       generatedHTML = m_outstream.getBuffer();
       m_instream = null;
       m_outstream = null;
       m_transformer = null; // overkill, but just in case.
       return html;
    }

	/**
	 * Escapes the four characters &, <, > and double quote for text and double-quoted attributes.
	 * A null input gives "null", through String.valueOf.
	 */
	private String escape(String in){
		// The ampersand goes first so the entities added next are not escaped again; for example,
		// a<"b" becomes a&lt;&quot;b&quot;.
		String out=String.valueOf(in).replaceAll("&", "&amp;");
		out = out.replaceAll("<", "&lt;");
		out = out.replaceAll(">", "&gt;");
		out = out.replaceAll("\"", "&quot;");
		return out;
	}
	
	/**
	 * Excluded count summed from email-channel history records in the constructor.
	 */
	public int getExcludedEmailCount() {
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return totalEmailsExcluded;
	}
	public int getNumberMobileOpens()  {
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numberMobileOpens;
	}
	public int getNumberMobileClicks()  {
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numberMobileClicks;
	}
	
	public int getNumberPreviewMobileOpens()  {
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numberPreviewMobileOpens;
	}
	
	public int getNumberPreviewMobileClicks()  {
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numberPreviewMobileClicks;
	}
	/**
	 * Sums each collector's per-link preview mobile unique counts, leaving out the "click" and
	 * "mclick" keys.
	 */
	public int getUniquePreviewMobileClicks(){
		try {
			if (!inited)
				init();
		} catch (Exception e) {
				e.printStackTrace();
		}
		return uniqueMobilePreviewClicks;
	}
	public int getUniqueMobileOpens()  {
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uniqueMobileOpens;
	}
	public int getUniquePreviewMobileOpens()  {
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uniquePreviewMobileOpens;
	}	
	public int getUniqueMobileClicks()  {
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uniqueMobileClicks;
	}	
	public int getNegativeClickThrus()  {
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numberNegativeClicks;
	}
	/**
	 * Unique clicks on links whose merged negative flag was true when each collector was added.
	 */
	public int getNegativeUniqueClicks()  {
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uniqueNegativeClickThrus;
	}
	
	public int getNegativeMobileClicks(){
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numberNegativeMobileClicks;
	}
	
	public int getNegativeUniqueMobileClicks(){
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uniqueNegativeMobileClicks;
	}
	
	/**
	 * RSS and web click and open totals are plain sums of each collector's own counts from
	 * doAnalysis.
	 */
	public int getNumRSSClicks(){
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numRSSClicks;
	}
	
	public int getNumPreviewRSSClicks(){
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numPreviewRSSClicks;
	}
	
	public int getNumRSSOpens(){
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numRSSOpens;
	}
	
	public int getNumPreviewRSSOpens(){
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numPreviewRSSOpens;
	}
	
	public int getNumWebClicks(){
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numWebClicks;
	}
	
	public int getNumPreviewWebClicks(){
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numPreviewWebClicks;	
	}
	
	public int getNumWebOpens() {
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numWebOpens;	
	}
	
	public int getNumPreviewWebOpens() {
		try {
			if (!inited)
				init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numPreviewWebOpens;	
	}
}
