/*
 * Holds the settings for one send over three channels (email, mobile and RSS) as plain fields with
 * getters and setters, and turns two of them into display text. Email and mobile each keep a
 * recipient list type, table connection and name, distribution lists, a file name, a scheduling
 * mode, a start time in milliseconds and a time zone. RSS keeps a title, description, start and
 * end times, a time zone and target feeds. The frequency and formatted start date getters call
 * convertFrequencyModeToString and convertDateParmsToString, which use the localized property
 * table and the one date formatter created in the constructor.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

public class ExecuteInfo

{
	private Properties m_props; 
	/**
	 * Flags choosing which channels the send uses; all start false.
	 */
	private boolean toSendEmail = false;
	private boolean toWap= false;
	private boolean toRssPublish = false;
	
	
	private String rssDescription = "";
	private String rssTitle = "";
	/**
	 * RSS start and end times are -1 until set, while the email and mobile start dates default to
	 * 0.
	 */
	private long rssEndTime = -1;
	private long rssStartTime = -1;
	private TimeZone rssTimeZone = null;
	/**
	 * Starts as an empty Vector, unlike the distribution list Vectors, which stay null until set.
	 */
	private Vector targetFeeds = new Vector();

	
	private String emailRecipListType = ""; 
	private String emailTableConnectionName = "";
	private String emailTableName = "";

	private Vector emailDistLists = null;
    private String emailFileName = "";

    /**
     * Holds one of the constants IMMEDIATE to MONTHLY below; the default 0 is IMMEDIATE.
     */
    private int emailSchedulingMode = 0;
	private long emailStartDate;
	private TimeZone emailTimeZone = null;
	private String mobileRecipListType = ""; 
	private String mobileTableConnectionName = "";
	private String mobileTableName = "";
	private Vector mobileDistLists = null;
	private int mobileSchedulingMode = 0;
	private long mobileStartDate;
	private TimeZone mobileTimeZone = null;
	private String mobileFileName = "";

    /**
     * Single formatter reused by convertDateParmsToString, which resets its time zone on each
     * call.
     */
    private SimpleDateFormat instance = null;

    /**
     * Scheduling modes stored in emailSchedulingMode and mobileSchedulingMode and mapped to text
     * by convertFrequencyModeToString.
     */
    protected static final int IMMEDIATE = 0;
    protected static final int ONCE = 1;
    protected static final int DAILY = 2;
    protected static final int WEEKLY = 3;
    protected static final int MONTHLY = 4;
	
 public ExecuteInfo(BulkEmailServer besIface)

    {
			m_props = EmailServerClientUtils.getProperties();
	        // Medium date style and medium time style for the default locale.
	        this.instance = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
       
    }

	public boolean isToRssPublish() {
		return toRssPublish;
	}

	public boolean isToSendEmail() {
		return toSendEmail;
	}



	public boolean isToWap() {
		return toWap;
	}


	public void setToRssPublish(boolean b) {
		toRssPublish = b;
	}

	public void setToSendEmail(boolean b) {
		toSendEmail = b;
	}


	public void setToWap(boolean b) {
		toWap = b;
	}

	public String getRssDescription() {
		return rssDescription;
	}

	public String getRssTitle() {
		return rssTitle;
	}

	public void setRssDescription(String string) {
		rssDescription = string;
	}

	public void setRssTitle(String string) {
		rssTitle = string;
	}


	public long getRssEndTime() {
		return rssEndTime;
	}

	public long getRssStartTime() {
		return rssStartTime;
	}

	public void setRssEndTime(long time) {
		rssEndTime = time;
	}

	public void setRssStartTime(long time) {
		rssStartTime = time;
	}

	/**
	 * Get time zone
	 * 
	 * @return
	 */
	public TimeZone getRssTimeZone() {
		return rssTimeZone;
	}

	/**
	 * Set time zone
	 * 
	 * @param tz
	 */
	public void setRssTimeZone(TimeZone tz) {
		rssTimeZone = tz;
	}

	public Vector getTargetFeeds() {
		return targetFeeds;
	}

	public void setTargetFeeds(Vector vector) {
		targetFeeds = vector;
	}

	public Vector getEmailDistLists() {
		return emailDistLists;
	}

	/**
	 * Returns label text, not the mode number; getEmailSchedulingMode gives the raw value.
	 */
	public String getEmailFrequency() {
		return convertFrequencyModeToString(emailSchedulingMode);
	}

	public String getEmailRecipListType() {
		return emailRecipListType;
	}

	/**
	 * Formats emailStartDate in emailTimeZone, so the same instant prints differently for
	 * different zones.
	 */
	public String getFormattedEmailStartDate() {
		return convertDateParmsToString(emailStartDate, emailTimeZone);
	}

	public String getEmailTableConnectionName() {
		return emailTableConnectionName;
	}

	public String getEmailTableName() {
		return emailTableName;
	}

	public Vector getMobileDistLists() {
		return mobileDistLists;
	}

	public String getMobileFrequency() {
		return convertFrequencyModeToString(mobileSchedulingMode);
	}

	public String getMobileRecipListType() {
		return mobileRecipListType;
	}

	/**
	 * Same as the email start date, using the mobile fields.
	 */
	public String getFormattedMobileStartDate() {
		return convertDateParmsToString(mobileStartDate, mobileTimeZone);
	}

	public String getMobileTableConnectionName() {
		return mobileTableConnectionName;
	}

	public String getMobileTableName() {
		return mobileTableName;
	}

	public void setEmailDistLists(Vector vector) {
		emailDistLists = vector;
	}


	public void setEmailSchedulingMode(int i) {
		emailSchedulingMode = i;
	}

	public void setEmailRecipListType(String string) {
		emailRecipListType = string;
	}


	public void setEmailStartDate(long l) {
		emailStartDate = l;
	}

	public void setEmailTableConnectionName(String string) {
		emailTableConnectionName = string;
	}

	public void setEmailTableName(String string) {
		emailTableName = string;
	}


	public void setMobileDistLists(Vector vector) {
		mobileDistLists = vector;
	}


	public void setMobileSchedulingMode(int i) {
		mobileSchedulingMode = i;
	}


	public void setMobileRecipListType(String string) {
		mobileRecipListType = string;
	}


	public void setMobileStartDate(long l) {
		mobileStartDate = l;
	}

	public void setMobileTableConnectionName(String string) {
		mobileTableConnectionName = string;
	}

	public void setMobileTableName(String string) {
		mobileTableName = string;
	}

	public String getEmailFileName() {
		return emailFileName;
	}

	public String getMobileFileName() {
		return mobileFileName;
	}

	public void setEmailFileName(String string) {
		emailFileName = string;
	}

	public void setMobileFileName(String string) {
		mobileFileName = string;
	}


	public void setEmailTimeZone(TimeZone zone) {
		emailTimeZone = zone;
	}

	public void setMobileTimeZone(TimeZone zone) {
		mobileTimeZone = zone;
	}

    /**
     * Format a date in the given time zone
     * 
     * @param date
     * @param zone
     * @return
     */
    public String convertDateParmsToString(long date, TimeZone zone) {
        // The zone is set on the shared formatter before formatting, and it stays set until the
        // next call replaces it.
        instance.setTimeZone(zone);
        // date is in milliseconds since the epoch; 0 formats as the epoch instant in the given
        // zone.
        return instance.format(new Date(date));
    }

    /**
     * Get the display text for a scheduling mode
     * 
     * @param i
     * @return
     */
    public String convertFrequencyModeToString(int i) {

        // Maps a mode to its localized label: 3 gives the Weekly.txt text, and any value outside 0
        // to 4, such as 7, falls to the default and gives the Immediately.txt text.
        switch (i) {
            case  ONCE: 
                return m_props.getProperty("Once.txt");

            case DAILY: 
                return m_props.getProperty("Daily.txt");

            case WEEKLY: 
                return m_props.getProperty("Weekly.txt");

            case MONTHLY: 
                return m_props.getProperty("Monthly.txt");

            case IMMEDIATE: 
            default:
                return m_props.getProperty("Immediately.txt");
        }
    }

	/**
	 * Raw mode number, unlike getEmailFrequency.
	 */
	public int getEmailSchedulingMode() {
		return emailSchedulingMode;
	}

	public int getMobileSchedulingMode() {
		return mobileSchedulingMode;
	}

}
