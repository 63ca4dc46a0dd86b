/*
 * Records the history of one broadcast and turns it to and from an XML history file. A record
 * starts either from a running broadcast (email or ASP), a proxy moniker pair or an RSS feed item,
 * which sets the channel and its fields, or from a saved file, which parseHistoryXML reads.
 * generateXML writes a different set of elements per channel, and parseStatus reads any of them
 * back by element name. The three table sections (broadcast, response, audit) each rebuild a data
 * provider, with the password encoded on write and decoded on read through SecurityUtils.
 */
package com.ralnoro.email.server.history;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * HistoryRecordImpl is the implementation of a HistoryRecord.
 *
 * <p>
 *   Construct a new HistoryRecordImpl object with either a filename to an
 *   existing history xml or a setup broadcast, to write history after a
 *   broadcast execution.
 * </p>
 *
 * <p>
 *   Most of the setters and getters handle the values required for writing
 *   and reading history xml.
 * </p>
 *
 * <p>
 *   'parse' private methods are used for reading/parsing history xml files.
 * </p>
 *
 * <p>
 *   generateXML is used for generating history xml files.
 * </p>
 */

public class HistoryRecordImpl implements HistoryRecord {

	private static final long serialVersionUID = 1L;
	/**
	 * Channel name that picks the XML layout: "email", "asp", "proxy" or "rss" from the
	 * constructors, or any text read from a file; null until a constructor or the parser sets it.
	 */
	private String channel = null;
	private String status = "";
	private long endTime = 0;
	private long startTime = 0;
	/**
	 * Counts are kept as the text written to or read from the XML, so they are not checked as
	 * numbers; "0" stands until set.
	 */
	private String numberSent = "0";
	private String numberFailed = "0";
	private String numberExcluded = "0";
	private String responseTable = "";
	private String broadcastTable = "";
	private BulkEmailDataProvider broadcastDataProvider = null;
	private BulkEmailDataProvider responseDataProvider = null;
	private String userName = "";
	private String mode = "";
	private String moniker = "";
	private String whereClause = "";
	/**
	 * -1 marks a schedule date that was never set; toString formats it as a date for RSS records
	 * even when it is -1.
	 */
	private long dateScheduled = -1;
	private String wapCompanionMoniker = "";
	
	private String rssTitle = "";
	private String rssDesc = "";
	private String rssFeedDefMoniker = "";
	/**
	 * Stays null unless the RSS constructor, the parser or setRssTimeZoneId sets it, so non-RSS
	 * records carry no zone.
	 */
	private String rssTimeZoneId = null;
	private String rssAction = "";
	
	/**
	 *  The constructor takes a Bulk Email Object for Email or ASP Broadcasts.
	 */
    public HistoryRecordImpl(BulkEmailBroadcast broadcast) {
      // A null broadcast fails instanceof, so it is recorded as "email" like any other non-ASP
      // broadcast.
      if (broadcast instanceof AspBroadcast)
        channel = "asp";
      else
        channel = "email";
    }

	/**
	 * Builds a "proxy" record, which generateXML writes as just the companion and the moniker.
	 */
	public HistoryRecordImpl(String wapMoniker, String companionMoniker) {
		channel = "proxy";
		wapCompanionMoniker = companionMoniker;
		moniker = wapMoniker;
	}

    /**
	 * The constructor takes feed and item details for RSS Broadcasts.
	 */
	public HistoryRecordImpl(String feedDefMoniker, RssItem feedItem, String u, String action) {
		// feedItem is dereferenced straight away, so it must not be null.
		rssDesc = feedItem.getDescription();
		rssTitle = feedItem.getTitle();
		rssFeedDefMoniker = feedDefMoniker;
		// Without a zone on the item, the JVM default zone id is stored so the written timezone
		// element is never empty.
		if (feedItem.getTimeZone() != null)
			rssTimeZoneId = feedItem.getTimeZone().getID();
		else
			rssTimeZoneId = TimeZone.getDefault().getID();
		// RSS records take their start and end times from the feed item, not from setters called
		// after the run.
		startTime = feedItem.getStartTime();
		endTime = feedItem.getEndTime();
		this.moniker = feedItem.getBroadcastMoniker();
		userName = u;
		rssAction = action;
        // Set last, but no step in this constructor reads the channel, so the order does not
        // matter.
        channel = "rss";
	}
	
    /**
     * The constructor takes a file name of an XML Status History file
     */
    public HistoryRecordImpl(String alternateCompanion, String m, String filename) throws Exception {
    	// These values are set before parsing, so moniker or wapcompanion elements in the file
    	// override them.
    	moniker = m;
    	wapCompanionMoniker = alternateCompanion;
    	parseHistoryXML(filename);
    }
    
	public HistoryRecordImpl(String filename) throws Exception {
		parseHistoryXML(filename);
	}
	
	/**
	 * toString returns a String representation of the HistoryRecord
	 *
	 * @return the string representation of this object
	 */
	public String toString() {
		// get a formatter that prints date and time
		DateFormat dateFormatter = DateFormat.getDateTimeInstance();
		// Non-RSS records show the start time; the RSS branch below replaces this with the
		// schedule date.
		String dateOut = dateFormatter.format(new Date(startTime));
		// A null channel, possible after parsing a file with no channel element, gives the bare
		// date with no suffix.
		if (channel != null) {
			// "email", "proxy" and any unmatched name all show as "E-mail"; for example "proxy"
			// gives "<date> (E-mail)".
			String channelStr = "E-mail";
			if (channel.equalsIgnoreCase("rss")) {
				dateOut = dateFormatter.format(new Date(getDateScheduled()));				
				channelStr = "RSS";
			}
			else if (channel.equalsIgnoreCase("mobile"))
				channelStr = "Mobile";
			else if (channel.equalsIgnoreCase("asp"))
				channelStr = "ASP";
			// For example, an "asp" record gives "<formatted start> (ASP)".
			dateOut = dateOut + " (" + channelStr + ")";
		}
		return dateOut;
	}

	/**
	 * Get the moniker
	 *
	 * @return the moniker
	 */
	public String getMoniker() {
		return moniker;
	}
	
	/**
	 * Get the status
	 *
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Get the end time
	 *
	 * @return the end time
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * Get the start time
	 *
	 * @return the start time
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Get the number sent
	 *
	 * @return the number sent
	 */
	public String getNumberSent() {
		return numberSent;
	}

	/**
	 * Get the number Failed
	 *
	 * @return the number failed
	 */
	public String getNumberFailed() {
		return numberFailed;
	}

	/**
	 * Get the number Excluded
	 *
	 * @return the number Excluded
	 */
	public String getNumberExcluded() {
		return numberExcluded;
	}

	/**
	 * Get the Response Data Provider
	 *
	 * @return the Response Data Provider
	 */
	public BulkEmailDataProvider getResponseDataProvider() {
		return responseDataProvider;
	}

	/**
	 * Get the Response Table
	 *
	 * @return the response table
	 */
	public String getResponseTable() {
		return responseTable;
	}

	/**
	 * Get the userid
	 *
	 * @return the userid
	 */
	public String getUserid() {
		return userName;
	}

	/**
	 * Get the mode
	 *
	 * @return the mode
	 */
	public String getMode() {
		return mode;
	}

	/**
	 * Set the status
	 *
	 * @param status the new status
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Set the end time
	 *
	 * @param endTime the new end time
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * Set the start time
	 *
	 * @param startTime the new start time
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Set the number sent
	 *
	 * @param numberSent the number sent
	 */
	public void setNumberSent(String numberSent) {
		this.numberSent = numberSent;
	}

	/**
	 * Set the number Failed
	 *
	 * @param numberFailed the number failed
	 */
	public void setNumberFailed(String numberFailed) {
		this.numberFailed = numberFailed;
	}

	/**
	 * Set the number Excluded
	 *
	 * @param numberExcluded the number Excluded
	 */
	public void setNumberExcluded(String numberExcluded) {
		this.numberExcluded = numberExcluded;
	}

	/**
	 * Set the Response Data Provider
	 *
	 * @param responseDataProvider the responseDataProvider
	 */
	public void setResponseDataProvider(BulkEmailDataProvider
		responseDataProvider) {
		this.responseDataProvider = responseDataProvider;
	}

	/**
	 * Set the Response Table
	 *
	 * @param responseTable the response table
	 */
	public void setResponseTable(String responseTable) {
		this.responseTable = responseTable;
	}

	/**
	 * Set the userid
	 *
	 * @param userName the userid
	 */
	public void setUserid(String userName) {
		this.userName = userName;
	}

	/**
	 * Set the mode
	 *
	 * @param mode the mode
	 */
	public void setMode(String mode) {
		this.mode = mode;
	}
	
	/**
	 * Set the moniker
	 *
	 * @param moniker the moniker
	 */
	public void setMoniker(String moniker) {
		this.moniker = moniker;
	}

	/**
	 * generateXML
	 *
	 * Return the xml representation of this history record
	 *
	 * @return an xml string representation of this history record
	 */
	public String generateXML() {
		// The XML is built by string concatenation, and every text value goes through escapeXml so
		// markup characters in data cannot break the element structure.
		String xml = "";

		xml += "<?xml version='1.0' encoding='utf-8'?>\n";
		xml += "<!--\n\n";
		xml += "Broadcast History Record\n\n";
		xml += "-->\n\n";
		xml += "<Status>\n\n";
		// channel must be non-null here, because the next line calls equalsIgnoreCase on it;
		// getChannel's "email" default is not used.
		xml += "\t<channel>" + escapeXml(channel) + "</channel>\n\n";
    	// Proxy records write only their two monikers; no status, counts or tables.
    	if (channel.equalsIgnoreCase("proxy")) {
    		xml += "\t<wapcompanion>" + escapeXml(wapCompanionMoniker) + "</wapcompanion>\n\n";
    		xml += "\t<moniker>" + escapeXml(moniker) + "</moniker>\n\n";
    	}
    	else if (channel.equalsIgnoreCase("rss")) {
    		// RSS records write feed details, times and scheduling, but no counts or tables.
    		xml += "\t<title>" + escapeXml(rssTitle) + "</title>\n\n";
    		xml += "\t<desc>" + escapeXml(rssDesc) + "</desc>\n\n";
    		xml += "\t<feedmoniker>" + escapeXml(rssFeedDefMoniker) + "</feedmoniker>\n\n";
			// Times are written as epoch milliseconds so that parseStatus can read them back with
			// a plain long parse.
			xml += "\t<startTime>" + startTime + "</startTime>\n\n";
			xml += "\t<endTime>" + endTime + "</endTime>\n\n";
    		xml += "\t<timezone>" + escapeXml(rssTimeZoneId) + "</timezone>\n\n";
    		xml += "\t<moniker>" + escapeXml(moniker) + "</moniker>\n\n";
    		xml += "\t<dateScheduled>" + dateScheduled + "</dateScheduled>\n\n";
    		xml += "\t<userid>" + escapeXml(userName) + "</userid>\n\n";
    		xml += "\t<action>" + escapeXml(rssAction) + "</action>\n\n";
    	}
    	else {
			// Email, ASP and any other channel name fall into this branch with status, counts,
			// user, mode and optional tables.
			xml += "\t<executionStatus>" + escapeXml(status) + "</executionStatus>\n\n";
			xml += "\t<startTime>" + startTime + "</startTime>\n\n";
			xml += "\t<endTime>" + endTime + "</endTime>\n\n";
			xml += "\t<failures>" + escapeXml(numberFailed) + "</failures>\n\n";
			xml += "\t<successes>" + escapeXml(numberSent) + "</successes>\n\n";
			xml += "\t<excludes>" + escapeXml(numberExcluded) + "</excludes>\n\n";
			xml += "\t<userid>" + escapeXml(userName) + "</userid>\n\n";
			xml += "\t<mode>" + escapeXml(mode) + "</mode>\n\n";
			// The whereClause element is skipped only when the value is null; an empty clause is
			// still written.
			if (whereClause != null)
				xml += "\t<whereClause>" + escapeXml(whereClause) + "</whereClause>\n\n";
			
			// The broadcastTable section is written only once setDataProvider has supplied a
			// provider; parseBroadcastTable reads it back.
			if (broadcastDataProvider != null) {
			  xml += "\t<broadcastTable>\n";
			  xml += "\t\t<table>" + escapeXml(broadcastTable) + "</table>\n";
			  xml += "\t\t<driver>" + escapeXml(broadcastDataProvider.getDriver()) + "</driver>\n";
	      xml += "\t\t<uri>" + escapeXml(broadcastDataProvider.getURI()) + "</uri>\n";
			  xml += "\t\t<user>" + escapeXml(broadcastDataProvider.getUserID()) + "</user>\n";
			  // The password is written through SecurityUtils.encodePassword; parseBroadcastTable
			  // runs decodePassword on it when the file is read.
			  xml += "\t\t<password>" + escapeXml(SecurityUtils.encodePassword(broadcastDataProvider.getPassword())) + "</password>\n";
			  xml += "\t\t<connection>" + escapeXml(broadcastDataProvider.getConnectionName()) + "</connection>\n";
			  // Each property becomes one property element with a key and a value, which
			  // parseProperties reads back one entry at a time.
			  Properties p = broadcastDataProvider.getProperties();
			  if (p != null) {
          Enumeration e = p.propertyNames();
          while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            xml += "\t\t<property>\n";
            xml += "\t\t\t<key>" + escapeXml(key) + "</key>";
            xml += "\t\t\t<value>" + escapeXml(p.getProperty(key)) + "</value>";
            xml += "\t\t</property>\n";
          }
			  }
			  xml += "\t</broadcastTable>\n\n";
			}
			
			// This section mirrors the broadcast table but uses the response provider and
			// responseTable; parseResponseInfo reads it.
			if (responseDataProvider != null) {
				xml += "\t<responseTable>\n";
				xml += "\t\t<table>" + escapeXml(responseTable) + "</table>\n";
				xml += "\t\t<driver>" + escapeXml(responseDataProvider.getDriver()) + "</driver>\n";
        xml += "\t\t<uri>" + escapeXml(responseDataProvider.getURI()) + "</uri>\n";
				xml += "\t\t<user>" + escapeXml(responseDataProvider.getUserID()) + "</user>\n";
				xml += "\t\t<password>" + escapeXml(SecurityUtils.encodePassword(responseDataProvider.getPassword())) + "</password>\n";
				xml += "\t\t<connection>" + escapeXml(responseDataProvider.getConnectionName()) + "</connection>\n";
				Properties p = responseDataProvider.getProperties();
				if (p != null) {
          Enumeration e = p.propertyNames();
          while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            xml += "\t\t<property>\n";
            xml += "\t\t\t<key>" + escapeXml(key) + "</key>";
            xml += "\t\t\t<value>" + escapeXml(p.getProperty(key)) + "</value>";
            xml += "\t\t</property>\n";
          }
				}
				xml += "\t</responseTable>\n\n";
			}
			// The audit section needs both a provider and a table name; a provider with no table
			// is not written at all.
			if (m_audit_provider != null && m_audit_table != null) {
        xml += "\t<auditTable>\n";
        xml += "\t\t<table>" + escapeXml(m_audit_table) + "</table>\n";
        xml += "\t\t<driver>" + escapeXml(m_audit_provider.getDriver()) + "</driver>\n";
        xml += "\t\t<uri>" + escapeXml(m_audit_provider.getURI()) + "</uri>\n";
        xml += "\t\t<user>" + escapeXml(m_audit_provider.getUserID()) + "</user>\n";
        xml += "\t\t<password>" + escapeXml(SecurityUtils.encodePassword(m_audit_provider.getPassword())) + "</password>\n";
        xml += "\t\t<connection>" + escapeXml(m_audit_provider.getConnectionName()) + "</connection>\n";
        // Properties are written in whatever order propertyNames returns them, so the same record
        // may list them in a different order each time.
        Properties p = m_audit_provider.getProperties();
        if (p != null) {
          Enumeration e = p.propertyNames();
          while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            xml += "\t\t<property>\n";
            xml += "\t\t\t<key>" + escapeXml(key) + "</key>";
            xml += "\t\t\t<value>" + escapeXml(p.getProperty(key)) + "</value>";
            xml += "\t\t</property>\n";
          }
        }
        xml += "\t</auditTable>\n\n";
			}
    	}
		xml += "</Status>\n\n";

		return xml;
	}

	/**
	 * Escapes the five XML special characters. For example, a<b & 'c' becomes a&lt;b &amp;
	 * &apos;c&apos;. A null value becomes the four-character text "null".
	 */
	private static String escapeXml(Object value) {
		// String.valueOf turns null into "null", as the Javadoc says, so callers can pass values
		// that may be unset.
		String s = String.valueOf(value);
		// The buffer starts at the input length and grows when an entity replaces a character.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				// All characters other than the five special ones, including control characters,
				// are copied unchanged.
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * parseHistoryXML reads the file filename and fills this
	 * history object
	 *
	 */
	private void parseHistoryXML(String filename) throws Exception {

		// create the input stream
		java.io.FileInputStream fstream = null;
		Document doc = null;
		try {
			// The whole file is parsed into a DOM before any field is touched, so a file that
			// fails to parse leaves only the values set before this call.
			fstream = new FileInputStream(filename);
			doc = BulkEmailUtils.parseXML(fstream);
		} catch (Exception e) {
			// Parse and I/O errors are printed and then rethrown, so the constructor fails instead
			// of returning an empty record.
			e.printStackTrace();
			throw e;
		} finally {
			// The stream is closed on both success and failure; a failing close can itself throw
			// from this method.
			if (fstream != null)
				fstream.close();
		}

		NodeList myNodeList = null;

		// get a list of the top level element nodes
		NodeList pNodeList = doc.getChildNodes();
		// examine each node
		for (int i = 0; i < pNodeList.getLength(); i++) {
			Node n = pNodeList.item(i);
			switch (n.getNodeType()) {
				case Node.ELEMENT_NODE:
					// The root element name is matched without regard to case, so "Status" as
					// written by generateXML and "status" both match.
					if (n.getNodeName().equalsIgnoreCase("status")) {
						myNodeList = n.getChildNodes();
					}
				default:
					break;
			}
		}
		// No status root means no fields can be filled, so parsing stops with an error naming the
		// file.
		if (myNodeList == null)
			throw new Exception("status element not found in " + filename);

		parseStatus(myNodeList);
	}
	/**
	 * parseStatus parses the status xml
	 *
	 * @param myNodeList the list of nodes for the entire status
	 */
	private void parseStatus(NodeList myNodeList) {

		// Child elements are matched by name without regard to case; unknown names are ignored, so
		// fields with no element keep their defaults.
		for (int i = 0; i < myNodeList.getLength(); i++) {
			Node cn = myNodeList.item(i);
			switch (cn.getNodeType()) {
				case Node.ELEMENT_NODE:
					// An element with no child node (for example an empty failures element) is
					// skipped, so its field keeps its earlier value.
					if (cn.getChildNodes().item(0) == null)
						break;

					// Only the first child node's value is read, so an element's text must be a
					// single text node to be read in full.
					if (cn.getNodeName().equalsIgnoreCase("failures")) {
						String failures =
							cn.getChildNodes().item(0).getNodeValue();
						numberFailed = failures.trim();
					} else if (cn.getNodeName().equalsIgnoreCase("successes")) {
						String successes =
							cn.getChildNodes().item(0).getNodeValue();
						numberSent = successes.trim();
					}

					// This second if-chain runs for every element; names handled above match
					// nothing here and fall through.
					if (cn.getNodeName().equalsIgnoreCase("excludes")) {
						String excludes =
							cn.getChildNodes().item(0).getNodeValue();
						numberExcluded = excludes.trim();
					} else if (cn.getNodeName().equalsIgnoreCase("endTime")) {
						String end = cn.getChildNodes().item(0).getNodeValue();
						// A non-numeric time throws NumberFormatException, which leaves this
						// method and so fails the constructor.
						endTime = (new Long(end.trim())).longValue();
					} else if (cn.getNodeName().equalsIgnoreCase("startTime")) {
						String start = cn.getChildNodes().item(0).getNodeValue();
						startTime = (new Long(start.trim())).longValue();
					} else if (cn.getNodeName().equalsIgnoreCase("whereClause")) {
						String wc = cn.getChildNodes().item(0).getNodeValue();
						whereClause = wc.trim();
					} else if (cn.getNodeName().equalsIgnoreCase("userid")) {
						String username =
							cn.getChildNodes().item(0).getNodeValue();
						userName = username.trim();
					} else if (cn.getNodeName().equalsIgnoreCase("action")) {
						// The action element fills the RSS action whatever the channel element
						// says; fields are filled by element name alone.
						rssAction =
							cn.getChildNodes().item(0).getNodeValue();
						rssAction = rssAction.trim();
					} else if (cn.getNodeName().equalsIgnoreCase("mode")) {
						String mode =
							cn.getChildNodes().item(0).getNodeValue();
						this.mode = mode.trim();
                    } else if (cn.getNodeName().equalsIgnoreCase("responseTable")) {
						// Table sections are handed their own child lists; each parse method
						// builds and stores a fresh data provider.
						parseResponseInfo(cn.getChildNodes());
					} else if (cn.getNodeName().equalsIgnoreCase("broadcastTable")) {
						parseBroadcastTable(cn.getChildNodes());
          } else if (cn.getNodeName().equalsIgnoreCase("auditTable")) {
            parseAuditInfo(cn.getChildNodes());
					} else if (cn.getNodeName().equalsIgnoreCase("executionStatus")) {
						status = cn.getChildNodes().item(0).getNodeValue();
						status = status.trim();
				    } else if (cn.getNodeName().equalsIgnoreCase("channel")) {
						// The channel read here decides the layout that generateXML uses when the
						// record is written again.
						channel = cn.getChildNodes().item(0).getNodeValue();
						channel = channel.trim();					    
				    } else if (cn.getNodeName().equalsIgnoreCase("wapcompanion")) {
						wapCompanionMoniker = cn.getChildNodes().item(0).getNodeValue();
						wapCompanionMoniker = wapCompanionMoniker.trim();					    
				    } else if (cn.getNodeName().equalsIgnoreCase("title")) {
						rssTitle = cn.getChildNodes().item(0).getNodeValue();
						rssTitle = rssTitle.trim();					    
				    } else if (cn.getNodeName().equalsIgnoreCase("desc")) {
						rssDesc = cn.getChildNodes().item(0).getNodeValue();
						rssDesc = rssDesc.trim();					    
				    } else if (cn.getNodeName().equalsIgnoreCase("feedmoniker")) {
						rssFeedDefMoniker = cn.getChildNodes().item(0).getNodeValue();
						rssFeedDefMoniker = rssFeedDefMoniker.trim();					    
				    } else if (cn.getNodeName().equalsIgnoreCase("moniker")) {
						moniker = cn.getChildNodes().item(0).getNodeValue();
						moniker = moniker.trim();					    
					} else if (cn.getNodeName().equalsIgnoreCase("timezone")) {
						String tz = cn.getChildNodes().item(0).getNodeValue();
						rssTimeZoneId = tz.trim();
					} else if (cn.getNodeName().equalsIgnoreCase("dateScheduled")) {
						String ds = cn.getChildNodes().item(0).getNodeValue();
						ds = ds.trim();
						// dateScheduled is parsed with Long.parseLong, so text such as "abc"
						// throws and ends parsing.
						dateScheduled = Long.parseLong(ds);
						break;
					}					
				default:
					break;
			}
		}
	}
	
	/**
	 * Rebuilds the audit provider and table name from an auditTable element written by
	 * generateXML.
	 */
	private void parseAuditInfo (NodeList myNodeList) {
    // Values default to empty strings, so a missing child element gives an empty driver, uri, user
    // or connection, not null.
    String driver = "";
    String uri = "";
    String user = "";
    String password = "";
    String connection = "";
    // One Properties object collects every property element in the section.
    Properties properties = new Properties();
    
    if (myNodeList == null)
      return;
    for (int i = 0; i < myNodeList.getLength(); i++) {
      Node cn = myNodeList.item(i);
      switch (cn.getNodeType()) {
        case Node.ELEMENT_NODE:
          // Empty child elements are skipped, leaving that value at its empty default.
          if (cn.getChildNodes().item(0) == null)
            break;
            
          if (cn.getNodeName().equalsIgnoreCase("table")) {
            // The table name goes straight into the shared field, while the other values are kept
            // locally until the provider is built.
            m_audit_table = cn.getChildNodes().item(0).getNodeValue().trim();
          } 
          else if (cn.getNodeName().equalsIgnoreCase("driver")) {
            driver = cn.getChildNodes().item(0).getNodeValue().trim();
          }
          else if (cn.getNodeName().equalsIgnoreCase("uri")) {
            uri = cn.getChildNodes().item(0).getNodeValue().trim();
          }
          else if (cn.getNodeName().equalsIgnoreCase("user")) {
            user = cn.getChildNodes().item(0).getNodeValue().trim();
          }
          else if (cn.getNodeName().equalsIgnoreCase("password")) {
            password = cn.getChildNodes().item(0).getNodeValue().trim();
          }
          else if (cn.getNodeName().equalsIgnoreCase("connection")) {
            connection = cn.getChildNodes().item(0).getNodeValue().trim();
          }
          else if (cn.getNodeName().equalsIgnoreCase("property")) {
            parseProperties(properties, cn.getChildNodes());
          }
        default:
          break;
      }
    }
    try {
      password = SecurityUtils.decodePassword(password);
    } catch (Exception x) {} // keep the stored value if it cannot be decoded
    // A provider is built even when the section had no usable child elements, so after parsing the
    // audit provider is non-null while the table name may still be null.
    m_audit_provider = new BulkEmailDataProviderImpl(connection, driver, uri, user, password, properties);
	}

	/**
	 * Same pattern as parseAuditInfo, but fills responseTable and responseDataProvider from a
	 * responseTable element.
	 */
	private void parseResponseInfo(NodeList myNodeList) {
		String driver = "";
		String uri = "";
		String user = "";
		String password = "";
		String connection = "";
		Properties properties = new Properties();
		
		if (myNodeList == null)
			return;
		for (int i = 0; i < myNodeList.getLength(); i++) {
			Node cn = myNodeList.item(i);
			switch (cn.getNodeType()) {
				case Node.ELEMENT_NODE:
					if (cn.getChildNodes().item(0) == null)
						break;
						
					if (cn.getNodeName().equalsIgnoreCase("table")) {
						responseTable = cn.getChildNodes().item(0).getNodeValue().trim();
					} 
					else if (cn.getNodeName().equalsIgnoreCase("driver")) {
						driver = cn.getChildNodes().item(0).getNodeValue().trim();
					}
					else if (cn.getNodeName().equalsIgnoreCase("uri")) {
						uri = cn.getChildNodes().item(0).getNodeValue().trim();
					}
					else if (cn.getNodeName().equalsIgnoreCase("user")) {
						user = cn.getChildNodes().item(0).getNodeValue().trim();
					}
					else if (cn.getNodeName().equalsIgnoreCase("password")) {
						password = cn.getChildNodes().item(0).getNodeValue().trim();
					}
					else if (cn.getNodeName().equalsIgnoreCase("connection")) {
						connection = cn.getChildNodes().item(0).getNodeValue().trim();
					}
					else if (cn.getNodeName().equalsIgnoreCase("property")) {
						parseProperties(properties, cn.getChildNodes());
					}
				default:
					break;
			}
		}
		try {
		    password = SecurityUtils.decodePassword(password);
		} catch (Exception x) {} // keep the stored value if it cannot be decoded
		// This replaces any response provider that was set before parsing.
		responseDataProvider = new BulkEmailDataProviderImpl(connection, driver, uri, user, password, properties);		
	}

	/**
	 * Same pattern again for the broadcastTable element, filling broadcastTable and
	 * broadcastDataProvider.
	 */
	private void parseBroadcastTable(NodeList myNodeList) {
		String driver = "";
		String uri = "";
		String user = "";
		String password = "";
		String connection = "";
		Properties properties = new Properties();
		
		if (myNodeList == null)
			return;
		for (int i = 0; i < myNodeList.getLength(); i++) {
			Node cn = myNodeList.item(i);
			switch (cn.getNodeType()) {
				case Node.ELEMENT_NODE:
					if (cn.getChildNodes().item(0) == null)
						break;
						
					if (cn.getNodeName().equalsIgnoreCase("table")) {
						broadcastTable = cn.getChildNodes().item(0).getNodeValue().trim();
					} 
					else if (cn.getNodeName().equalsIgnoreCase("driver")) {
						driver = cn.getChildNodes().item(0).getNodeValue().trim();
					}
					else if (cn.getNodeName().equalsIgnoreCase("uri")) {
						uri = cn.getChildNodes().item(0).getNodeValue().trim();
					}
					else if (cn.getNodeName().equalsIgnoreCase("user")) {
						user = cn.getChildNodes().item(0).getNodeValue().trim();
					}
					else if (cn.getNodeName().equalsIgnoreCase("password")) {
						password = cn.getChildNodes().item(0).getNodeValue().trim();
					}
					else if (cn.getNodeName().equalsIgnoreCase("connection")) {
						connection = cn.getChildNodes().item(0).getNodeValue().trim();
					}
					else if (cn.getNodeName().equalsIgnoreCase("property")) {
						parseProperties(properties, cn.getChildNodes());
					}
				default:
					break;
			}
		}
    try {
        password = SecurityUtils.decodePassword(password);
    } catch (Exception x) {} // keep the stored value if it cannot be decoded
		// getDataProvider returns this provider after parsing, with the password decoded where
		// decoding succeeded.
		broadcastDataProvider = new BulkEmailDataProviderImpl(connection, driver, uri, user, password, properties);		
	}
	
	/**
	 * Reads one property element into the given Properties, adding one entry per call.
	 */
	private void parseProperties(Properties properties, NodeList myNodeList) {
		// Within one property element a later key or value element overrides an earlier one.
		String key = "";
		String value = "";
		if (myNodeList == null)
			return;
			
		for (int i = 0; i < myNodeList.getLength(); i++) {
			Node cn = myNodeList.item(i);
			switch (cn.getNodeType()) {
				case Node.ELEMENT_NODE:
					if (cn.getChildNodes().item(0) == null)
						break;
						
					if (cn.getNodeName().equalsIgnoreCase("key")) {
						key = cn.getChildNodes().item(0).getNodeValue().trim();
					} 
					else if (cn.getNodeName().equalsIgnoreCase("value")) {
						value = cn.getChildNodes().item(0).getNodeValue().trim();
					}
				default:
					break;
			}
		}
		// The entry is stored after the loop, so a property element whose key is missing still
		// adds an entry under the default key.
		properties.setProperty(key, value);	
	}
	/**
	 * An empty main method.
	 * @param args an array of arguments for the method
	 */
	public static void main (String [] args ) {
	}

	/**
	 * Audit settings are set by setters or by parseAuditInfo; generateXML needs both to be
	 * non-null before it writes the audit section.
	 */
	BulkEmailDataProvider m_audit_provider = null;
	public void setAuditProvider(BulkEmailDataProvider p) {m_audit_provider = p;}
	String m_audit_table = null;
	public void setAuditTable(String s) {m_audit_table = s;}
  public BulkEmailDataProvider getAuditProvider() {return m_audit_provider;}
  public String getAuditTable() {return m_audit_table;}

  /**
   * Supplies the provider whose connection details generateXML writes under broadcastTable.
   */
  public void setDataProvider(BulkEmailDataProvider p)	 {
  	broadcastDataProvider = p;	
  }

	/**
	 * The table name is written only when a data provider is also set.
	 */
	public void setTable(String table) {
  	broadcastTable = table;	
  }
  
  public BulkEmailDataProvider getDataProvider() {	return broadcastDataProvider;	}
  public String getTable() { return broadcastTable; }
  
  /**
   * Null only when a caller sets it so; the default and parsed values are strings.
   */
  public String getWhereClause() { return whereClause;	}
  public void setWhereClause(String whereClause) { this.whereClause = whereClause; }
  

  /**
   * Null means email here, matching the constructor's fallback, but toString and generateXML read
   * the field directly and do not apply this default.
   */
  public String getChannel() {
  	if (channel == null)
  		return "email";
  	return channel;
  }
  
  public void setChannel(String c) { channel = c;  }
  	
  public String getRssDesc() { return rssDesc; }
  public String getRssFeedDefMoniker() { return rssFeedDefMoniker; }
  public String getRssTimeZoneId() { return rssTimeZoneId; }
  public String getRssTitle() { return rssTitle; }
  public String getWapCompanionMoniker() { return wapCompanionMoniker; }
  public void setRssDesc(String desc) { rssDesc = desc; }
  public void setRssFeedDefMoniker(String feedMoniker) { rssFeedDefMoniker = feedMoniker; }
  /**
   * A null zone is written by generateXML as the text "null" because of escapeXml.
   */
  public void setRssTimeZoneId(String zone) { rssTimeZoneId = zone; }
  public void setRssTitle(String title) { rssTitle = title; }
  public void setWapCompanionMoniker(String companionMoniker) { wapCompanionMoniker = companionMoniker; }
  
	/**
	 * -1 means the schedule date was never set or read.
	 */
	public long getDateScheduled() {	return dateScheduled;	}
	public void setDateScheduled(long dateScheduled) {	this.dateScheduled = dateScheduled;	}

	/**
	 * Written only for RSS records, but read from any file that has an action element.
	 */
	public String getRssAction() {	return rssAction;	}
	public void setRssAction(String rssAction) { this.rssAction = rssAction; }
}
