/*
 * Builds a Swing tab for choosing when an RSS feed item is active. The choices are a time zone, a
 * start that is either the "Now" string or a Date, an end that is either the "Indefinitely" string
 * or a Date, and an always-active box that disables the rest. Constructors store context and call
 * setup, which runs initialize and then layoutWidgets. Calendar buttons re-read the picked
 * wall-clock time in the chosen zone and put it in a combo. validateData pushes the result to
 * whichever wizard was given, while doOK writes it to the RssItem and sends it to the server.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.ZoneCombo;
import com.ralnoro.email.client.execute.ExecuteInfo;
import com.ralnoro.email.client.execute.ExecuteWizard;
import com.ralnoro.email.client.rss.wizard.FeedItemWizard;
import com.ralnoro.email.client.rss.wizard.NewFeedItemInfo;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.swing.visuals.CalendarDialog;
import com.ralnoro.swing.visuals.CalendarPanel;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;

public class SchedulePanel extends WAPropertyTab implements ActionListener
{
	private static final long serialVersionUID = 1L;

	private JLabel				m_header;
	private JSeparator		m_separator;

	/**
	 * Localized text table; every label, button and message text is looked up here by key.
	 */
	private Properties			m_props;
	/**
	 * The item being scheduled; its start and end times use -1 to mean unset, and the tab path
	 * (doOK, layoutWidgets) reads it without a null check.
	 */
	private RssItem				feedItem;
	private RssFeedDefinition	feed;
	private BulkEmailServer		m_emailServer	= null;

	/**
	 * When checked, both times are saved as -1 and every other schedule control is disabled.
	 */
	private JCheckBox			alwaysActive	= null;
	private JLabel				m_tz_label		= new JLabel();
	
	/**
	 * Selected zone drives three things: how Dates in the combos are displayed, how calendar picks
	 * are converted to millis, and the zone saved with the item.
	 */
	protected ZoneCombo		m_timezone		= new ZoneCombo();
	
	private JLabel				startLabel		= null;
	/**
	 * Holds the "Now" string and, when a time is set, Date objects; DateCellRenderer shows the
	 * Dates.
	 */
	private JComboBox 			startCombo		= new JComboBox();
	private JButton 			startCalendarButton	= null;

	private JLabel				endLabel		= null;
	private JComboBox 			endCombo		= new JComboBox();
	private JButton	 			endCalendarButton	= null;

	/**
	 * Per-user preferences node for this package, shared by all instances.
	 */
	protected static Preferences m_prefs        = Preferences.userNodeForPackage(SchedulePanel.class);
	private FeedItemWizard		feedItemWizard	= null;
	private ExecuteWizard		executeWizard		= null;
	/**
	 * True when the panel sits in a wizard; it picks the header text and the layout spacing.
	 */
	private boolean wizardUsage = true;
	
	//SchedulePanel used in wizard and not wizard (ie, property tab).
	//Need to know if the panel is being used in a wizard context, so that
	//the layout can be adjusted accordingly.  If NOT using the panel in
	//the Wizard, then the data is saved to the server in doOK.  Otherwise,
	//gather data and fire the wizard's changed listener
	//to dispatch data back to Wizard.
	public SchedulePanel(BulkEmailServer server, RssFeedDefinition feed,
			  								 RssItem feedItem, boolean wizardUsage)
	{
		setup(server,feed,feedItem,wizardUsage);
		
	}
	
	/**
	 * Setting executeWizard makes validateData write into its ExecuteInfo and makes
	 * getConditionState able to return "doWap".
	 */
	public SchedulePanel(ExecuteWizard wizard, BulkEmailServer server,
						 RssFeedDefinition feed, RssItem feedItem, boolean wizardUsage)
	{
		this.executeWizard = wizard;
		setup(server, feed, feedItem, wizardUsage);		
	}
	
	/**
	 * Setting feedItemWizard makes validateData write into its NewFeedItemInfo.
	 */
	public SchedulePanel(FeedItemWizard wizard, BulkEmailServer server,
						 RssFeedDefinition feed, RssItem feedItem, boolean wizardUsage) {
		this.feedItemWizard	= wizard;
		setup(server, feed, feedItem, wizardUsage);
	}
	
	/**
	 * Fields are assigned before initialize runs because it reads feedItem, wizardUsage and the
	 * wizard fields. When the LocaleOverride system property is true, the default Locale is
	 * swapped (language and country default to en and US) only while the widgets are built.
	 */
	public void setup(BulkEmailServer server, RssFeedDefinition feed, RssItem feedItem, boolean wizardUsage)
	{
		this.m_emailServer = server;
		this.m_props		   = EmailServerClientUtils.getProperties();
		this.feedItem		   = feedItem;
		this.feed			   = feed;
		this.wizardUsage      = wizardUsage;

		Locale old = Locale.getDefault();
		try
		{
			if(Boolean.getBoolean("LocaleOverride"))
			{
				Locale override = new Locale(System.getProperty("LanguageOverride","en"), System.getProperty("CountryOverride","US"));
				Locale.setDefault(override);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		initialize();
		layoutWidgets();

		// Placed after the try so the previous default returns even when applying the override
		// threw.
		Locale.setDefault(old);
	}

	protected void initialize()
	{
		//If using this class in a wizard context then use the
		//'wizardUsage' flag to determine the correct literal to use in m_header.
		if(wizardUsage)
		{
			// Only the execute wizard gets its own header text; the feed item wizard shares
			// FeedSchedule.txt.
			if (executeWizard !=null)
				m_header = new JLabel(m_props.getProperty("ExecuteFeedSchedule.txt"));
			else
				m_header = new JLabel(m_props.getProperty("FeedSchedule.txt"));
		}
		else
			m_header = new JLabel(m_props.getProperty("ContentSchedule.txt"));
		
		//in wizard need to increase size of panel
		if (wizardUsage){ m_header.setPreferredSize(new Dimension(500,90));}
		
		m_separator			= new JSeparator();
		
		startLabel		= new JLabel(m_props.getProperty("RssStart.txt"));
		endLabel			= new JLabel(m_props.getProperty("RssEnd.txt"));
		
		alwaysActive = new JCheckBox(m_props.getProperty("AlwaysActive.txt"));
		alwaysActive.addActionListener(this);

		m_tz_label = new JLabel(m_props.getProperty("TimeZone.txt"));
		
		try
		{
			ImageIcon dtic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/CalendarDateTime.gif"));
			if (dtic == null)
			{
              startCalendarButton = new JButton(m_props.getProperty("StartLabel.txt"));
			  endCalendarButton = new JButton(m_props.getProperty("EndLabel.txt"));
			}
			else
			{
              startCalendarButton = new JButton(dtic);
			  endCalendarButton = new JButton(dtic);
			}
		}catch (Exception e){}
		
		// Each combo gets the string entry at index 0, plus the item's stored time as a Date at
		// index 1 when it is not -1, and the last entry is selected.
		addEndComboChoices();
		addStartComboChoices();
		
		// The renderer formats Date entries in the currently selected zone.
		endCombo.setRenderer( new DateCellRenderer() );
		startCombo.setRenderer( new DateCellRenderer() );		
		
		endCombo.addActionListener(this);
		startCombo.addActionListener(this);
		
		endCalendarButton.addActionListener(this);
		startCalendarButton.addActionListener(this);

		// The box starts checked only when both stored times are -1; a null item leaves it
		// unchecked and the zone combo at its default.
		if (feedItem != null)
		{
			if (feedItem.getStartTime() == -1 && feedItem.getEndTime() == -1)
				alwaysActive.setSelected(true);
			else
				alwaysActive.setSelected(false);	

			// Show the item's stored zone.
			if (feedItem.getTimeZone() != null)
				m_timezone.setSelectedZone(feedItem.getTimeZone());
		}
		
		// Runs after the checkbox state is known so the other controls start enabled or disabled
		// to match it.
		setPanelState();
	}

	/**
	 * Each control is enabled exactly when alwaysActive is unchecked.
	 */
	private void setPanelState()
	{
		// the only time these items are disabled is when they click on the
		// always active check box .. if you are going to add a field to the
		// page, make sure you set the enabled state of it in this method
		m_tz_label.setEnabled(!alwaysActive.isSelected());
		m_timezone.setEnabled(!alwaysActive.isSelected());
		startCalendarButton.setEnabled(!alwaysActive.isSelected());
		startCombo.setEnabled(!alwaysActive.isSelected());
		startLabel.setEnabled(!alwaysActive.isSelected());
		endCalendarButton.setEnabled(!alwaysActive.isSelected());
		endCombo.setEnabled(!alwaysActive.isSelected());
		endLabel.setEnabled(!alwaysActive.isSelected());
		
	}
	
	/**
	 * Three-column GridBag: header and separator span all columns, then rows follow for zone,
	 * start (label, combo, calendar button), end, and the always-active box. The wizard variant
	 * anchors WEST with 40 below the separator; the tab variant anchors NORTHWEST with 30.
	 */
	protected void layoutWidgets()
	{
		int spacer = 10;

		GridBagConstraints c = new GridBagConstraints();
		setLayout(new GridBagLayout());
		int row = 0;
		if (wizardUsage)
		{
			c.gridx = 0;
				c.gridy = row;
				c.gridwidth = 3;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.fill = GridBagConstraints.NONE;
				c.insets = new Insets(3, 0, 10, 0);
				add (m_header, c);
				row++;
				
				c.gridx = 0;
				c.gridy = row;
				c.gridwidth = 3;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new Insets(3, 0, 40, 0);
				add (m_separator, c);
				row++;
				
		}
		else
		{
			c.gridx = 0;
				c.gridy = row;
				c.gridwidth = 3;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.NORTHWEST;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new Insets(5, 0, 10, 0);
				add (m_header, c);
				row++;
				
				c.gridx = 0;
				c.gridy = row;
				c.gridwidth = 3;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.NORTHWEST;
				c.fill = GridBagConstraints.BOTH;
				c.insets = new Insets(3, 0, 30, 0);
				add (m_separator, c);
				row++;
		}
		
		//Time Zone stuff
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(3, 0, spacer, 7);
		add (m_tz_label, c);

		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(3, 0, spacer, 0);
		add (m_timezone, c);
		row++;
		
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 5, 0);
		add(startLabel, c);

		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		add(startCombo, c);
		
		c.gridx = 2;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 5, 5, 0);
		add(startCalendarButton, c);
		row++;

		int bottomInset = 10;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0, 0, bottomInset, 0);
		add(endLabel, c);

		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, bottomInset, 0);
		add(endCombo, c);
		
		c.gridx = 2;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0, 5, bottomInset, 0);
		add(endCalendarButton, c);
		// The gap under the last row grows from 10 to 150 in a wizard, or in the tab when the item
		// has a broadcast moniker, keeping the controls toward the top.
		if (wizardUsage)
		{
			bottomInset = 150;
		}
		else{
			if (feedItem.getBroadcastMoniker() != null)
				bottomInset = 150;
		} 
		row++;
		
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0, 0, bottomInset, 0);
		add(alwaysActive, c);

	}

	/**
	 * Nothing to do when the wizard advances; data is pushed in validateData.
	 */
	public void onNext(){}

	/**
	 * Rules: a start must be selected, and a Date start must be later than now unless always active
	 * is checked. An end must be
	 * selected. When both are Dates, start must be strictly before end. The "Now" and
	 * "Indefinitely" strings skip the date checks.
	 */
	public boolean validateData()
	{		
		//check and execute scheduling
		
		Object start = startCombo.getSelectedItem();
		
		if (start == null)
		{
			JOptionPane.showMessageDialog(this,
										  m_props.getProperty("NoStartDate.txt"),
										  Utils.warningString(),
					   					  JOptionPane.WARNING_MESSAGE);
			return false;
		}
				
		// Only a chosen Date is checked against the clock; the "Now" string passes. Because the
		// test is >=, a start equal to the current millisecond also fails.
		if (start instanceof Date && !alwaysActive.isSelected())
		{
			if (System.currentTimeMillis() >= ((Date)start).getTime())
			{
				JOptionPane.showMessageDialog(this,
						  					m_props.getProperty("BoneheadError.txt"),
						  					Utils.warningString(),
						  					JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}
		
		// end date
		Object end = endCombo.getSelectedItem();
		
		if (end == null)
		{
			JOptionPane.showMessageDialog(this,
										  m_props.getProperty("NoEndDate.txt"),
										  Utils.warningString(),
										  JOptionPane.WARNING_MESSAGE);
			return false;
		}
		
		// check to make sure end > start
		if (start instanceof Date && end instanceof Date)
		{
			// Equal start and end, for example both 09:00 on the same day, are rejected as well.
			if (((Date)start).getTime() >= ((Date)end).getTime())
			{
				JOptionPane.showMessageDialog(this,
						  					  m_props.getProperty("WTFDateError.txt"),
						  					  Utils.warningString(),
						  					  JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}
		
		// Each wizard block runs independently; with neither wizard set, this method only checks
		// and writes nothing.
		if (feedItemWizard != null)
		{
			   
			 NewFeedItemInfo newFI = feedItemWizard.getNewFeedItem();
			 if(alwaysActive.isSelected())
			{
				// Both -1 is the always-active marker that initialize reads back to check the box.
				newFI.setEndTime(-1);
				newFI.setStartTime(-1);
			}
			else
			{
				Object startTime = startCombo.getSelectedItem();
				Object endTime = endCombo.getSelectedItem();
				newFI.setEndTime(convertObjectToLong(endTime));
				newFI.setStartTime(convertObjectToLong(startTime));
			}
			// Unlike doOK, the zone is stored here even when always active.
			newFI.setTimeZone(m_timezone.getSelectedZone());
			feedItemWizard.fireFeedItemChangedListener("schedule");
		}
			
		if (executeWizard != null)
		{				
			ExecuteInfo executeInfo = executeWizard.getExecuteInfo();
			if(alwaysActive.isSelected())
			{
				executeInfo.setRssEndTime(-1);
				executeInfo.setRssStartTime(-1);
			}
			else
			{
				Object startTime = startCombo.getSelectedItem();
				Object endTime = endCombo.getSelectedItem();
				executeInfo.setRssEndTime(convertObjectToLong(endTime));
				executeInfo.setRssStartTime(convertObjectToLong(startTime));
			}
			// save timezone to the execute info
			TimeZone tz = m_timezone.getSelectedZone();
			executeInfo.setRssTimeZone(tz);
			// Same pattern as the feed item wizard: fill the shared info object, then notify with
			// the "schedule" key.
			executeWizard.fireExecuteInfoChangedListener("schedule");
		}	
			
		return true;
	}

	public String getHelpTopic()
	{
		// The help topic is the fully qualified class name.
		return this.getClass().getName();
	}

	/**
	 * Call this method in the case where the CalendarPanel is <b>only</b>
	 * used for data input (not display of current data)
	 */
	public void formatCalendarPanel(CalendarPanel cp)
	{
		try
		{
		if (ServerProperties.getBoolean(m_emailServer, "Scheduler24HourTime"))
			cp.set24HourTime(true);
		}
		catch(Exception eatit){}
		
		cp.showTimePanel(true);
		
		ImageIcon ic;
		try
		{
		  ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/ArrowRight.gif"));
		  cp.setNextMonthButtonIcon(ic);
		
		  ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/ArrowLeft.gif"));
		  cp.setPrevMonthButtonIcon(ic);
		} catch (Exception e){}
		
		cp.showTimePanel(true);
	}

	/**
	 * Dispatches on event source: the checkbox refreshes enablement, while each calendar button
	 * opens a dialog and stores the picked time. Combo selections need no action here.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e == null) return;
		
		if (e.getSource() == alwaysActive)
		{
			setPanelState();
		}
		else if (e.getSource() == endCalendarButton)
		{
			CalendarPanel calp = new CalendarPanel();
			
			formatCalendarPanel(calp);
			
			calp.setTimePanelText(m_props.getProperty("EndTime.txt"));
			
			CalendarDialog cd = new CalendarDialog(EmailServerClientUtils.getParentFrame(this),
												   m_props.getProperty("EndOfRss.txt"),
								                   calp);

			Utils.centerDialog(cd);
			// The panel is read after show returns; a null date (no pick) leaves the combo as it
			// was.
			cd.show();
	
			
			Date endDate = getDateFromCalendar(calp);
			if (endDate != null) {
				SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
				Hashtable ht = BulkEmailUtils.getZonesHash(Locale.getDefault());
				dateFormat.setTimeZone((TimeZone)ht.get(m_timezone.getSelectedItem()));
				// Rebuilding puts the pick at index 0, then re-adds the "Indefinitely" string and
				// any stored end after it. For example, an item with a stored end becomes [pick,
				// Indefinitely, stored end], and index 0 is selected.
				endCombo.removeAllItems();
				endCombo.addItem(endDate);
				addEndComboChoices();
				endCombo.setSelectedIndex(0);
			}
		}
		else if (e.getSource() == startCalendarButton)
		{
			CalendarPanel calp = new CalendarPanel();
			// Only the start picker is given the current time as its minimum date.
			calp.setMinDate(new GregorianCalendar());
			formatCalendarPanel(calp);
			
			calp.setTimePanelText(m_props.getProperty("StartTime.txt"));

			CalendarDialog cd = new CalendarDialog(EmailServerClientUtils.getParentFrame(this),
												   m_props.getProperty("StartOfRss.txt"),
								                   calp);
			Utils.centerDialog(cd);
			cd.show();	
		
			Date startDate = getDateFromCalendar(calp);
			if (startDate != null) {
				SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
				Hashtable ht = BulkEmailUtils.getZonesHash(Locale.getDefault());
				dateFormat.setTimeZone((TimeZone)ht.get(m_timezone.getSelectedItem()));
				// Same rebuild as the end combo: the pick first, then "Now" and any stored start,
				// with the pick selected.
				startCombo.removeAllItems();
				startCombo.addItem(startDate);
				addStartComboChoices();
				startCombo.setSelectedIndex(0);
			}
		}
		else if(e.getSource() == startCombo)
		{
			
		}
		else if(e.getSource() == endCombo)
		{
			
		}
	}
	
	
	/**
	 * Only appends, never clears, so callers rebuilding the list must call removeAllItems first.
	 */
	private void addEndComboChoices() {
		long end = -1;
		if (feedItem != null)
			end = feedItem.getEndTime();
		
		endCombo.addItem(new String(m_props.getProperty("Indefinitely.txt")));
		if (end == -1)
			endCombo.setSelectedIndex(0);
		else {
			endCombo.addItem(new Date(end));
			endCombo.setSelectedIndex(1);
		}
	}
	
	private void addStartComboChoices() {	
		long start = -1;
		if (feedItem != null)
			start = feedItem.getStartTime();
		
		startCombo.addItem(new String(m_props.getProperty("Now.txt")));
		if (start == -1)
			startCombo.setSelectedIndex(0);
		else {
			startCombo.addItem(new Date(start));
			startCombo.setSelectedIndex(1);
		}
	}

	 /**
	  * Returns the date and time selected in the input cp.
	  */
	 public Date getDateFromCalendar(CalendarPanel cp) {
	 	//compute the same date and time in the selected zone specified by the chooser in this class!
 		Hashtable ht = BulkEmailUtils.getZonesHash(Locale.getDefault());
	 	TimeZone tz = (TimeZone)ht.get(m_timezone.getSelectedItem()); //Has zones keyed by localized names...
	 	long milliTime = getDateInMillisFromCalendarForZone(cp, tz);
	 	if (milliTime > 0)
	 		return new Date(milliTime);
	 	
	 	return null; //no selection made...
	 }
	 
	 /**
	  * Copies the picked year, month, day, hour and minute into a Calendar for tz, with seconds
	  * and milliseconds set to zero, so the same wall-clock time is read in tz. Example: 09:30
	  * picked in a UTC+1 default JVM with tz UTC gives 09:30 UTC, one hour later than the picked
	  * instant.
	  */
	 public static long getDateInMillisFromCalendarForZone(CalendarPanel cp, TimeZone tz)
	 {
		 Date selected = null;
		 if (cp.getSelectedDate() == null) return 0;
		 selected = cp.getSelectedDate().getTime();
		
		 Calendar picked = Calendar.getInstance();
		 Calendar zoned = Calendar.getInstance(tz);
		 
		 picked.setTime(selected);

		 zoned.set(Calendar.MONTH,picked.get(Calendar.MONTH));
		 zoned.set(Calendar.DAY_OF_MONTH,picked.get(Calendar.DAY_OF_MONTH));
		 zoned.set(Calendar.YEAR,picked.get(Calendar.YEAR));
		 zoned.set(Calendar.HOUR_OF_DAY,picked.get(Calendar.HOUR_OF_DAY));
		 zoned.set(Calendar.MINUTE,picked.get(Calendar.MINUTE));
		 
		 zoned.set(Calendar.MILLISECOND,0); // zero out
		 zoned.set(Calendar.SECOND,0); // zero out
		
		 return zoned.getTimeInMillis();	      
	 }

	 /**
	  * Same copy as above but into the default zone, so the instant changes only by dropping
	  * seconds and milliseconds.
	  */
	 public static long getDateInMillisFromCalendar(CalendarPanel cp)
	 {
		 Date selected = null;
		 if (cp.getSelectedDate() == null) return 0;
		 selected = cp.getSelectedDate().getTime();
		
		 Calendar picked = Calendar.getInstance();
		 Calendar zoned = Calendar.getInstance();
		 
		 picked.setTime(selected);

		 zoned.set(Calendar.MONTH,picked.get(Calendar.MONTH));
		 zoned.set(Calendar.DAY_OF_MONTH,picked.get(Calendar.DAY_OF_MONTH));
		 zoned.set(Calendar.YEAR,picked.get(Calendar.YEAR));
		 zoned.set(Calendar.HOUR_OF_DAY,picked.get(Calendar.HOUR_OF_DAY));
		 zoned.set(Calendar.MINUTE,picked.get(Calendar.MINUTE));
		 
		 zoned.set(Calendar.MILLISECOND,0); // zero out
		 zoned.set(Calendar.SECOND,0); // zero out
		
		 return zoned.getTimeInMillis();	      
	 }

	/**
	 * Tab-mode save: writes into the RssItem given at construction and sends it under the feed's
	 * moniker. The zone is saved only when not always active, and a server error is shown in a
	 * dialog and returns false.
	 */
	public boolean doOK()
	{

		if(alwaysActive.isSelected())
		{
			feedItem.setEndTime(-1);
			feedItem.setStartTime(-1);
		}
		else
		{
			Object startTime = startCombo.getSelectedItem();
			Object endTime = endCombo.getSelectedItem();
			feedItem.setEndTime(convertObjectToLong(endTime));
			feedItem.setStartTime(convertObjectToLong(startTime));
			feedItem.setTimeZone(m_timezone.getSelectedZone());
		}

		try
		{
			m_emailServer.updateRssFeedItem(feed.getMoniker(), feedItem);	
		}
		catch(Exception e)
		{
			EmailServerClientUtils.postExceptionDialog(this,e);
			return false;
		}

		return true;

	}

	/**
	 * Only Date entries carry a time; the "Now" or "Indefinitely" strings and null all map to the
	 * -1 unset marker.
	 */
	public long convertObjectToLong(Object o)
	{
		if(o instanceof Date)
			return ((Date)o).getTime();
		else
			return -1;
	}
	/**
	 * In wizard mode this also pushes the schedule into the wizard, since validateData does both.
	 */
	public boolean verifyValid()
	{
		return validateData();
	}
	
	/**
	 * Returns one shared opaque label instead of itself, recolored for selection on each call.
	 * Date text uses the medium date and time style in the zone selected at paint time.
	 */
	class DateCellRenderer extends JLabel implements ListCellRenderer 
	{
	  private static final long serialVersionUID = 1L;

	JLabel label;
	
	public DateCellRenderer()
	{
		label = new JLabel();
		label.setOpaque(true);
	}
	
	public Component getListCellRendererComponent(JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus)
	{
		if ( value == null )
		{
			// Null values render as empty text.
			label.setText( "" );
		}
		else
		{
			if (value instanceof Date)
			{
				SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
				Hashtable ht = BulkEmailUtils.getZonesHash(Locale.getDefault());
				dateFormat.setTimeZone((TimeZone)ht.get(m_timezone.getSelectedItem()));
				label.setText(dateFormat.format(value));
			}
			else
				label.setText( value.toString() );
		}

		if (isSelected) 
		{
			label.setBackground(list.getSelectionBackground());
			label.setForeground(list.getSelectionForeground());
		} 
		else 
		{
			label.setBackground(list.getBackground());
			label.setForeground(list.getForeground());
		}

		return label;
	}
	}

	/**
	 * Returns "doWap" only for an execute wizard whose info is flagged for WAP; every other case
	 * returns "summary".
	 */
	public String getConditionState(){
	
		if (executeWizard != null){
			ExecuteInfo ei = executeWizard.getExecuteInfo();
			if (ei.isToWap())
				return "doWap";
		}
		return "summary";
	}
}
