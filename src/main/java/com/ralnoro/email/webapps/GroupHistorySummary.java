/*
 * Accumulates per-broadcast report figures into running totals for one group and exposes them as
 * formatted strings for the summary report. HistorySummaryReport creates one instance per group
 * path and calls addBroadcast once for each broadcast in that group. Each call builds a
 * BroadcastReportData, keeps it in broadcastReportDataObjects and adds its counts to the double
 * totals. The exceptions list and the owning report are handed to every BroadcastReportData, so
 * all of the group's broadcasts share them. Getters only read the totals: count getters format
 * with no decimals, and percentage getters divide by the pushed total.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.history.HistoryReportData;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Vector;

/**
 * Totals the history counts of all broadcasts in one group path and formats them for the summary
 * report. Counts are held as doubles so the percentage getters divide without integer truncation.
 */
public class GroupHistorySummary implements Serializable
{
    private static final long serialVersionUID = 1L;
	/**
	 * No getter reads this; it is only passed on to each BroadcastReportData built in
	 * addBroadcast.
	 */
	private BulkEmailServer besIface = null;
	private String groupName = "";
	/**
	 * Holds one BroadcastReportData per addBroadcast call, in call order.
	 */
	private Vector broadcastReportDataObjects = new Vector();
	
	/**
	 * The "0.00" pattern gives percentages two decimals, and "0" prints whole counts.
	 */
	DecimalFormat format = new DecimalFormat("0.00");
	DecimalFormat nodecimalformat = new DecimalFormat("0");
	
	/**
	 * Starts at zero, so every percentage getter returns "0.00%" until addBroadcast adds a
	 * broadcast with a nonzero pushed count.
	 */
	private double pushed = 0;
	private double deliveredCount = 0.00;
	private double executionCount = 0.00;
	private double dynamicAbortCount = 0.00;
	private double totalEmailsSent = 0;
	private double totalEmailsFailed = 0;
	
	private double numberEmailsOpened = 0;
	private double numberClickThrus = 0;
	private double numberPreviewClickThrus = 0;
	private double numberPreviewsOpened = 0;
	private double uniquePreviewsOpened = 0;
	private double uniqueEmailsOpened = 0;
	private double uniqueClickThrus = 0;
	private double uniquePreviewClickThrus = 0;
	
	/**
	 * Bounce totals grow for every broadcast. Bounces reach totalEmailsFailed as well, but only
	 * for broadcasts that have history data.
	 */
	private double hardBounces = 0.0f;
	private double softBounces = 0.0f;
	
	private double numHtmlEmailOpens   = 0.0f;
	private double numAolEmailOpens    = 0.0f;
	private double numTextEmailOpens   = 0.0f;
	private double numHtmlEmailClicks  = 0.0f;
	private double numAolEmailClicks   = 0.0f;
	private double numTextEmailClicks  = 0.0f;
		
	private double passers = 0.0f;
	private double passees = 0.0f;
	
	/**
	 * Passed to each BroadcastReportData created by addBroadcast, so it is the one list shared by
	 * every broadcast in this group.
	 */
	private Vector exceptions = new Vector();
	/**
	 * The report that created this group, handed to each BroadcastReportData along with besIface.
	 */
	private  HistorySummaryReport hsr = null;
	
	public GroupHistorySummary(BulkEmailServer besIface, String groupName, HistorySummaryReport hsr)
	{
		this.besIface = besIface;
		this.groupName = groupName;
		this.hsr = hsr;

	}

	public String getGroupName() 
	{
		return groupName;
	}

	public Vector getExceptions()
	{
		return exceptions;
	}
	
	/**
	 * Adds one broadcast's counts to the group totals. History-based counts are added only when
	 * the broadcast has history data. The remaining counts are added in every case.
	 */
	public void addBroadcast(BulkEmailBroadcast b, boolean detailedOpenData, boolean detailedViewData, boolean passAlongData) throws Exception
	{
		BroadcastReportData brd = new BroadcastReportData(this.besIface, b, detailedOpenData, detailedViewData, passAlongData, this.exceptions, this.hsr);
		// The object is stored before any total changes, so it stays in the list even if a later
		// step of this call throws.
		broadcastReportDataObjects.add(brd);
		HistoryReportData hd = brd.getHistoryReportData();
		
		if (hd != null)
		{
			// Broadcasts without history data add nothing to these totals. A group's execution,
			// sent and open counts can therefore cover fewer broadcasts than its pushed count.
			executionCount += (double) hd.getExecutionCount();
		
			totalEmailsSent += (double)hd.getSuccessfulEmailCount();
		
			// Failed emails include the bounces
			totalEmailsFailed += (double)hd.getFailedEmailCount() + brd.getHardBouncesDouble() + brd.getSoftBouncesDouble();
			
			numberEmailsOpened += (double)hd.getNumberEmailsOpened();
			
			numberClickThrus += (double)hd.getNumberClickThrus();
		
			numberPreviewClickThrus += (double)hd.getNumberPreviewClickThrus();
		
			numberPreviewsOpened += (double)hd.getNumberPreviewsOpened();
			
			uniquePreviewsOpened += (double)hd.getUniquePreviewsOpened();
			
			uniqueEmailsOpened += (double)hd.getUniqueEmailsOpened();

			uniqueClickThrus += (double)hd.getUniqueClickThrus();
				
			uniquePreviewClickThrus += (double)hd.getUniquePreviewClickThrus();
		}
		
		// pushed is the denominator of every percentage below.
		pushed += brd.getPushed();
		
		deliveredCount += brd.getDeliveredEmailCountDouble();
		
		dynamicAbortCount += brd.getDynamicAbortCountDouble();
		
		// Example: a broadcast with history that reports 5 failed, 3 hard and 2 soft bounces adds
		// 10 to totalEmailsFailed, 3 to hardBounces and 2 to softBounces.
		hardBounces = brd.getHardBouncesDouble() + hardBounces;
		softBounces = brd.getSoftBouncesDouble() + softBounces;
		
		passers = brd.getPassers() + passers;
		
		passees = brd.getPassees() + passees;
		
		// These per-client open and click counts come from BroadcastReportData and are summed even
		// when the broadcast has no history data.
		numHtmlEmailOpens   	= brd.getNumHtmlEmailOpensDouble()  + numHtmlEmailOpens;
		numAolEmailOpens    	= brd.getNumAolEmailOpensDouble()   + numAolEmailOpens;
		numTextEmailOpens   	= brd.getNumTextEmailOpensDouble()  + numTextEmailOpens;
		numHtmlEmailClicks    	= brd.getNumHtmlEmailClicksDouble() + numHtmlEmailClicks;
		numAolEmailClicks     	= brd.getNumAolEmailClicksDouble()  + numAolEmailClicks;		
		numTextEmailClicks    	= brd.getNumTextEmailClicksDouble() + numTextEmailClicks;		
	}
	

	public Vector getBroadcastReportDataObjects() {
		// Returns the same Vector that addBroadcast appends to, not a copy.
		return broadcastReportDataObjects;
	}

	/**
	 * Returned as a raw double, unlike the formatted count getters.
	 */
	public double getPassers() {
		return passers;
	}

	public double getPassees() {
		return passees;
	}

	/**
	 * A group with nothing pushed reports "0.00%" instead of dividing by zero. For example, 12 AOL
	 * opens out of 480 pushed gives "2.50%".
	 */
	public String getNumAolEmailOpensPercent() {
		if (this.getPushed() == 0)
			return "0.00%";
		
		double pct = (this.numAolEmailOpens / this.getPushed()) * 100;
		return (format.format(pct) + "%");
	}

	public String getNumHtmlEmailOpensPercent() {
		if (this.getPushed() == 0)
			return "0.00%";
		
		double pct = (this.numHtmlEmailOpens / this.getPushed()) * 100;
		return (format.format(pct) + "%");
	}

	public String getNumTextEmailOpensPercent() {
		if (this.getPushed() == 0)
			return "0.00%";
		
		double pct = (this.numTextEmailOpens / this.getPushed()) * 100;
		return (format.format(pct) + "%");
	}

	public String getNumAolEmailOpens() {
		// The "0" pattern prints no fraction digits. DecimalFormat rounds half-even by default, so
		// a value of 2.5 would print "2".
		return nodecimalformat.format(numAolEmailOpens);
	}

	public String getNumHtmlEmailOpens() {
		return nodecimalformat.format(numHtmlEmailOpens);
	}

	public String getNumTextEmailOpens() {
		return nodecimalformat.format(numTextEmailOpens);
	}

	/**
	 * Same zero guard as above. For example, 450 delivered out of 480 pushed gives "93.75%".
	 */
	public String getDeliveredPercent()
	{
		if (this.getPushed() == 0)
			return "0.00%";
		
		double pct = (deliveredCount / this.getPushed()) * 100;
		return (format.format(pct) + "%");
	}

	/**
	 * Failed totals include hard and soft bounces, so this share overlaps the bounce percentages.
	 */
	public String getNotDeliveredPercent()
	{
		if (this.getPushed() == 0)
			return "0.00%";
		
		// Example: 20 failed plus 6 hard and 4 soft bounces is 30 over 480 pushed, giving "6.25%".
		double pct = (this.totalEmailsFailed / this.getPushed()) * 100;
		return (format.format(pct) + "%");
	}

	public String getSoftBouncePercent() 
	{
		if (this.getPushed() == 0)
			return "0.00%";
		
		double pct = (this.softBounces / this.getPushed()) * 100;
		return (format.format(pct) + "%");
	}

	public String getHardBouncePercent() 
	{
		if (this.getPushed() == 0)
			return "0.00%";
		
		double pct = (this.hardBounces / this.getPushed()) * 100;
		return (format.format(pct) + "%");
	}

	public String getExecutionCount() {
		// Counts only broadcasts that had history data.
		return nodecimalformat.format(executionCount);
	}
	public String getHardBounces()
	{
		return nodecimalformat.format(hardBounces);
	}
	
	/**
	 * Uses the total opens count, not unique opens.
	 */
	public String getHtmlOpenedPercent() {
		if (this.getPushed() == 0)
			return "0.00%";
		
		double pct = (this.numberEmailsOpened / this.getPushed()) * 100;
		return (format.format(pct) + "%");
	}
	
	public String getNumClickThrusPercent() {
		if (this.getPushed() == 0)
			return "0.00%";
		
		double pct =  (this.numberClickThrus / this.getPushed()) * 100;
		return (format.format(pct) + "%");
	}
	
	public String getUniqueClickThrusPercent() {
		if (this.getPushed() == 0)
			return "0.00%";	
		// Unique clicks are also measured against pushed, not delivered; 36 of 480 gives "7.50%".
		double pct =  (this.uniqueClickThrus / this.getPushed()) * 100;
		return (format.format(pct) + "%");			
	}

	public String getUniqueEmailOpensPercent() {
		if (this.getPushed() == 0)
			return "0.00%";	
		// Example: 120 unique opens out of 480 pushed gives "25.00%".
		double pct =  (this.uniqueEmailsOpened / this.getPushed()) * 100;
		return (format.format(pct) + "%");			
	}

	public String getDeliveredEmailCount() {
		return nodecimalformat.format(deliveredCount);
	}

	public String getNumberClickThrus() {
		return nodecimalformat.format(numberClickThrus);
	}

	public String getNumberEmailsOpened() {
		return nodecimalformat.format(numberEmailsOpened);
	}

	public String getNumberPreviewClickThrus() {
		return nodecimalformat.format(numberPreviewClickThrus);
	}

	public String getNumberPreviewsOpened() {
		return nodecimalformat.format(numberPreviewsOpened);
	}

	/**
	 * Raw value used by the percentage getters. getPushedString formats it for display.
	 */
	public double getPushed() {
		return pushed;
	}

	public String getPushedString() {
		// For example, a pushed total of 480.0 prints as "480".
		return nodecimalformat.format(getPushed());
	}

	public String getSoftBounces() {
		return nodecimalformat.format(softBounces);
	}

	public String getTotalEmailsFailed() {
		// Includes bounces only for broadcasts that had history data, so it can be smaller than
		// the bounce totals combined with failures.
		return nodecimalformat.format(totalEmailsFailed);
	}

	public String getTotalEmailsSent() {
		// Only the successful count from history data. getDeliveredEmailCount comes from
		// BroadcastReportData for every broadcast and may differ.
		return nodecimalformat.format(totalEmailsSent);
	}

	public String getUniqueClickThrus() {
		return nodecimalformat.format(uniqueClickThrus);
	}

	public String getUniqueEmailsOpened() {
		return nodecimalformat.format(uniqueEmailsOpened);
	}

	public String getUniquePreviewClickThrus() {
		return nodecimalformat.format(uniquePreviewClickThrus);
	}

	public String getUniquePreviewsOpened() {
		return nodecimalformat.format(uniquePreviewsOpened);
	}
	
	public String getNumAolEmailClicksPercent() {
		if (this.getPushed() == 0)
			return "0.00%";
		
		// Example: 6 AOL clicks out of 480 pushed gives "1.25%".
		double pct = (this.numAolEmailClicks / this.getPushed()) * 100;
		return (format.format(pct) + "%");
	}

	public String getNumHtmlEmailClicksPercent() {
		if (this.getPushed() == 0)
			return "0.00%";
		
		double pct = (this.numHtmlEmailClicks / this.getPushed()) * 100;
		return (format.format(pct) + "%");
	}

	public String getNumTextEmailClicksPercent() {
		if (this.getPushed() == 0)
			return "0.00%";
		
		double pct = (this.numTextEmailClicks / this.getPushed()) * 100;
		return (format.format(pct) + "%");
	}

	public String getNumAolEmailClicks() {
		return nodecimalformat.format(numAolEmailClicks);
	}

	public String getNumHtmlEmailClicks() {
		return nodecimalformat.format(numHtmlEmailClicks);
	}

	public String getNumTextEmailClicks() {
		return nodecimalformat.format(numTextEmailClicks);
	}

	public String getDynamicAbortCount()
	{
		// Summed from every broadcast, whether or not it had history data.
		return nodecimalformat.format(dynamicAbortCount);
	}
}
