/*
 * Lets the user pick when a broadcast runs: immediately, or by one of the repeat modes the
 * server's schedule manager supports, with a time zone and a start date and time on a calendar.
 * The constructor builds a zone-name-to-TimeZone table and the widgets under an optional locale
 * override, then restores the previous default locale. actionPerformed disables the calendar and
 * zone chooser whenever Immediately is selected. validateData checks the chosen start, saves the
 * zone preference, writes the mode, zone and start into the wizard's ExecuteInfo as mobile or
 * email settings, and notifies the wizard; getConditionState then names the next wizard step.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ScheduleManager;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.swing.visuals.CalendarPanel;
import com.ralnoro.visuals.common.SmartComboBox;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import com.ralnoro.email.rmi.BulkEmailConstants;

public class ExecuteSchedulePanel extends WAPropertyTab 
   implements ActionListener
{

   private static final long serialVersionUID = 1L;
   private WAPanel m_panel;
   private JLabel m_header;
   private JSeparator m_separator;
   private Properties m_props;
   private ExecuteWizard m_wizard = null;
   private BulkEmailBroadcast m_broadcast = null;
   private BulkEmailServer m_emailServer = null;
   
  
   private JPanel m_when_panel = new JPanel();
   private JLabel m_schedule_label = new JLabel();
   private JComboBox m_schedule_type = new JComboBox();
   private JLabel m_tz_label = new JLabel();
   private SmartComboBox m_timezone = new SmartComboBox("tz", -9999);  //use tz
   /**
    * Calendar for the start date and time; it is disabled while Immediately is selected.
    */
   private CalendarPanel cp = null;
   
   
   /**
    * Holds the saved time zone choice, which preselects the zone and is written back by
    * validateData.
    */
   private ExecuteWizardPreferences m_prefs = null;
         
   /**
    * When set, selects the WAP labels and writes mobile settings in ExecuteInfo instead of email
    * ones.
    */
   private boolean m_wap = false;
   private ExecuteInfo m_executeInfo = null;
   /**
    * Maps each zone item shown in m_timezone to its TimeZone; validateData and getScheduledStart
    * look up the selected item here.
    */
   private Hashtable ht = null;
   
   
   
   /**
    * Combo indexes equal these values only when the server supports every mode; Immediately is
    * always added first, so only index 0 is fixed, and getSchedulingMode maps by label text
    * instead.
    */
   protected static final int IMMEDIATE = 0;
   protected static final int ONCE      = 1;
   protected static final int DAILY     = 2;
   protected static final int WEEKLY    = 3;
   protected static final int MONTHLY   = 4;

   
   public ExecuteSchedulePanel(ExecuteWizard wizard,
     BulkEmailBroadcast broadcast, boolean wap)
   {
      m_wizard = wizard;
      m_executeInfo = wizard.getExecuteInfo();
      m_wap = wap;
      m_prefs = wizard.getWizardPreferences();
      m_emailServer = m_wizard.getServerInterface();
      m_props = EmailServerClientUtils.getProperties();
      m_broadcast = broadcast;
      
      
      // If the LocaleOverride system property is true, the default locale becomes LanguageOverride
      // and CountryOverride (en and US when unset) while zones and widgets are built, then the
      // saved locale is put back.
      Locale old = Locale.getDefault();
      try {
    	  if(Boolean.getBoolean("LocaleOverride")) {
    		  Locale l = new Locale(System.getProperty("LanguageOverride","en"), System.getProperty("CountryOverride","US"));
    		  Locale.setDefault(l);
    	  }
      }catch (Exception e) {
    	  e.printStackTrace();
      }
      
      // Built under the same default locale as the zone list in initialize, so its keys match the
      // combo items.
      ht = BulkEmailUtils.getZonesHash(Locale.getDefault());
      initialize();
      layoutWidgets();
      Locale.setDefault(old);
   }
   
 
   protected void initialize()
   {
      m_panel = new WAPanel();
      m_separator = new JSeparator();
      
      m_timezone.setEditable(false);
      
      // Header and schedule label texts depend on broadcast type: multichannel uses the WAP texts
      // when m_wap is set, ASP has its own, and every other type uses the email texts.
      if (m_broadcast.getType() == BulkEmailConstants.MULTICHANNEL)
      {
         if (m_wap)
         {
            m_schedule_label.setText(m_props.getProperty("WapExecuteBroadcast.txt"));
            m_header = new JLabel(EmailServerClientUtils.formatMessage("WapExecuteWhen.txt",
               m_broadcast.getName()));
         }
         else
         {
            m_schedule_label.setText(m_props.getProperty("ExecuteBroadcast.txt"));
            m_header = new JLabel(EmailServerClientUtils.formatMessage("ExecuteWhen.txt",
               m_broadcast.getName()));
         }
      }
      else if (m_broadcast.getType() == BulkEmailConstants.ASP)
      {
         m_schedule_label.setText(m_props.getProperty("AspExecuteBroadcast.txt"));
         m_header = new JLabel(EmailServerClientUtils.formatMessage("AspExecuteWhen.txt",
            m_broadcast.getName()));
      }
      else
      {
         // default to email
         m_schedule_label.setText(m_props.getProperty("EmailExecuteBroadcast.txt"));
         m_header = new JLabel(EmailServerClientUtils.formatMessage("ExecuteWhen.txt",
            m_broadcast.getName()));
      }
      
      m_panel.setPreferredSize(new Dimension(300,225));
      
      // Immediately is always the first entry; the other modes follow in a fixed order, each added
      // only if the schedule manager reports it supported.
      m_schedule_type.addItem(m_props.getProperty("Immediately.txt"));
      
      ScheduleManager mgr = null;
      // If the manager can't be fetched, only Immediately is offered; an error while querying
      // support keeps the modes already added.
      try
      {
         mgr = m_wizard.emailServer.getScheduleManager();
      }
      catch (Exception e) {}
         
      if (mgr != null)
      {
         try
         {
            if (mgr.isOnceSupported())
            {
               m_schedule_type.addItem(m_props.getProperty("Once.txt"));
            }         
            if (mgr.isDailySupported())
            {
               m_schedule_type.addItem(m_props.getProperty("Daily.txt"));
            }         
            if (mgr.isWeeklySupported())
            {
               m_schedule_type.addItem(m_props.getProperty("Weekly.txt"));
            }            
            if (mgr.isMonthlySupported())
            {      
               m_schedule_type.addItem(m_props.getProperty("Monthly.txt"));
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      m_schedule_type.addActionListener(this);
      
      m_tz_label = new JLabel(m_props.getProperty("TimeZone.txt"));
      Vector v = BulkEmailUtils.getZonesVector(Locale.getDefault());
      int selpos = 0;
      
      // The saved zone preference picks the initial item: the last zone whose text starts with it,
      // or index 0 when none does.
      String cz = m_prefs.getSelectedTimeZone();
      
      if(Boolean.getBoolean("sem.debug"))
      {
         System.out.println("NOTE: Current timezone is " + cz);
      }
      for(int i=0; i < v.size(); i++)
      {
         m_timezone.addItem(v.get(i));
         if(v.get(i).toString().startsWith(cz))
         {
            selpos = i;
         }
      }
      
      m_timezone.setSelectedIndex(selpos);
      m_timezone.addActionListener(this);
      
      Dimension d = m_timezone.getPreferredSize();
      // Both combos are pinned to a width of 225 at the zone combo's natural height.
      m_timezone.setPreferredSize(new Dimension(225, d.height));
      m_timezone.setMaximumSize(new Dimension(225, d.height));
      m_schedule_type.setPreferredSize(new Dimension(225, d.height));
      m_schedule_type.setMinimumSize(new Dimension(225, d.height));
      
      ((JTextField)m_timezone.getEditor().getEditorComponent()).setCaretPosition(0);
      
      Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
      Border modeBorder = BorderFactory.createTitledBorder(etched, m_props.getProperty("StartDateAndTime.txt"));
      m_when_panel.setBorder(modeBorder);
      
      cp = new CalendarPanel();
      
      try
      {
         // If the server property can't be read, the calendar keeps its default clock format.
         if(ServerProperties.getBoolean(m_emailServer, "Scheduler24HourTime"))
         {
               cp.set24HourTime(true);
         }
      }
      catch(Exception eatit) { }
         
      // Icon load failures are ignored, and the calendar keeps its default month buttons.
      try
      {
         ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile(
            "com/ralnoro/email/client/res/ArrowRight.gif"));
         cp.setNextMonthButtonIcon(ic);
         ic = new ImageIcon(XMLUtility.urlFromFile(
            "com/ralnoro/email/client/res/ArrowLeft.gif"));
         cp.setPrevMonthButtonIcon(ic);
      }
      catch (Exception e) { }
      
      // Dates before the moment the panel is built can't be picked.
      cp.setMinDate(new GregorianCalendar());      
      // Runs after the calendar exists to match the enabled states to the initial Immediately
      // choice, which disables the calendar and zone chooser; the event argument is never read.
      actionPerformed(null);
      
      cp.showTimePanel(true);
      cp.setTimePanelText(m_props.getProperty("TimeToStart.txt"));
  
      m_when_panel.setPreferredSize(new Dimension(450, 315));
      m_when_panel.setMinimumSize(new Dimension(450,315));
      m_when_panel.add(cp);
   }
   
   
   /**
    * Five grid rows: header, separator, schedule label and combo, zone label and combo, then the
    * calendar panel across both columns.
    */
   protected void layoutWidgets()
   {
      int spacer = 10;
      GridBagConstraints c = new GridBagConstraints();
      setLayout(new GridBagLayout());
      
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 2;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(3, 0, spacer, 0);
      add(m_header, c);
      
      c.gridx = 0;
      c.gridy = 1;
      c.gridwidth = 2;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(3, 0, spacer, 0);
      add(m_separator, c);
      
      c.gridx = 0;
      c.gridy = 2;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(3, 0, spacer, 0);
      add(m_schedule_label, c);
      
      c.gridx = 1;
      c.gridy = 2;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.NONE;
      c.insets = new Insets(3, 10, spacer, 0);
      add(m_schedule_type, c);
      
      c.gridx = 0;
      c.gridy = 3;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(3, 0, spacer, 0);
      add(m_tz_label, c);
      
      c.gridx = 1;
      c.gridy = 3;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.NONE;
      c.insets = new Insets(3, 10, spacer, 0);
      add(m_timezone, c);
      
      
      c.gridx = 0;
      c.gridy = 4;
      c.gridwidth = 2;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.NONE;
      c.insets = new Insets(0, 0, 0, 0);
      add(m_when_panel, c);  
      
   }
   
   
   public void onNext()
   {
      
   }
   
   
   /**
    * Fails with a warning when a repeat mode has no start date, or when the start, read in the
    * chosen zone, is not later than now. Otherwise the zone choice is saved as a preference even
    * for Immediately, the zone and start are stored only for scheduled runs, and the mode is
    * always stored, so Immediately still writes IMMEDIATE.
    */
   public boolean validateData()
   {
      if(cp.getSelectedDate() == null && m_schedule_type.getSelectedIndex() != IMMEDIATE)
      {
         JOptionPane.showMessageDialog(this, m_props.getProperty("NoStartDate.txt"),
            Utils.warningString(), JOptionPane.WARNING_MESSAGE);
         return false;
      }
      // a scheduled start must lie in the future
      if(m_schedule_type.getSelectedIndex() != IMMEDIATE && System.currentTimeMillis() >= getScheduledStart().getTime())
      {
         JOptionPane.showMessageDialog(this, m_props.getProperty("BoneheadError.txt"),
            Utils.warningString(), JOptionPane.WARNING_MESSAGE);
         return false;
      }
      
      m_prefs.setSelectedTimeZone(m_timezone.getSelectedItem().toString());
      
      if (getSchedulingMode() != IMMEDIATE)
      {
         // Only the mobile or only the email fields are written, as m_wap chooses.
         TimeZone tz = (TimeZone)ht.get(m_timezone.getSelectedItem());
         
         if (m_wap)
         {
            m_executeInfo.setMobileTimeZone(tz);
            m_executeInfo.setMobileStartDate(getScheduledStart().getTime());
            m_executeInfo.setMobileSchedulingMode(getSchedulingMode());
         }
         else
         {
            m_executeInfo.setEmailTimeZone(tz);
            m_executeInfo.setEmailStartDate(getScheduledStart().getTime());
            m_executeInfo.setEmailSchedulingMode(getSchedulingMode());
         }
      }
      
      if (m_wap)
      {
         m_executeInfo.setMobileSchedulingMode(getSchedulingMode());
      }
      else
      {
         m_executeInfo.setEmailSchedulingMode(getSchedulingMode());
      }

      // Tells the wizard's listeners that the schedule part of ExecuteInfo changed.
      m_wizard.fireExecuteInfoChangedListener("schedule");
      
      return true;
   }
   
   
   /**
    * The fully qualified class name serves as the help key.
    */
   public String getHelpTopic()
   {
      return this.getClass().getName();
   }
   
   
   /**
    * Shared by both combo boxes; it ignores its event, so it may be called with null. Index 0 is
    * always Immediately, which disables the calendar and zone chooser, and the caret reset keeps
    * the start of a long zone name in view.
    */
   public void actionPerformed(ActionEvent e)
   {
      ((JTextField)m_timezone.getEditor().getEditorComponent()).setCaretPosition(0);

      if (m_schedule_type.getSelectedIndex() == 0)
      {
         cp.setEnabled(false);
         m_timezone.setEnabled(false);
         m_tz_label.setEnabled(false);
      }
      else
      {
         cp.setEnabled(true);
         m_timezone.setEnabled(true);
         m_tz_label.setEnabled(true);
      }
   }
   
   
   /**
    * Maps the selected label back to a mode constant by comparing it with the property texts,
    * since combo indexes shift when modes are unsupported; an unmatched label gives IMMEDIATE.
    */
   protected int getSchedulingMode()
   {
      String o = m_schedule_type.getSelectedItem().toString();
      
      if (o.equalsIgnoreCase(m_props.getProperty("Once.txt")))
         return ONCE;
      
      if (o.equalsIgnoreCase(m_props.getProperty("Daily.txt")))
         return DAILY;
      
      if (o.equalsIgnoreCase(m_props.getProperty("Weekly.txt")))
         return WEEKLY;
      
      if (o.equalsIgnoreCase(m_props.getProperty("Monthly.txt")))
         return MONTHLY;
      
      return IMMEDIATE;
   }
   
   
   /**
    * Keeps the calendar's wall-clock year, month, day, hour and minute, read in the JVM's default
    * zone, and sets them in the chosen zone with seconds and milliseconds zeroed. For example,
    * 09:30 picked with a zone two hours ahead of UTC gives 07:30 UTC, whatever the JVM's zone.
    * With no date picked, the current time is used.
    */
   protected Date getScheduledStart()
   {
      TimeZone tz = (TimeZone)ht.get(m_timezone.getSelectedItem());
      
      Date d = null;
      
      if(cp.getSelectedDate() == null)
      {
         d = new Date();
      }
      else
      {
         d = cp.getSelectedDate().getTime();
      }
      
      Calendar c = Calendar.getInstance();
      
      Calendar c2 = Calendar.getInstance(tz);
      
      c.setTime(d);
      
      c2.set(c.MONTH, c.get(c.MONTH));
      c2.set(c.DAY_OF_MONTH, c.get(c.DAY_OF_MONTH));
      c2.set(c.YEAR, c.get(c.YEAR));
      c2.set(c.HOUR_OF_DAY, c.get(c.HOUR_OF_DAY));
      c2.set(c.MINUTE, c.get(c.MINUTE));
      
      c2.set(c2.MILLISECOND, 0);
      c2.set(c2.SECOND, 0);
      
      return new Date(c2.getTimeInMillis());
   }
   
   /**
    * Names the next wizard step: the email panel goes to doRss when RSS publishing is on, else to
    * doWap when WAP delivery is on, else to summary; the WAP panel always goes to summary.
    */
   public String getConditionState()
   {
      ExecuteInfo ei = m_wizard.getExecuteInfo();
      
      if (!m_wap)
      {
         if (ei.isToRssPublish())
         {
            return "doRss";
         }
         else if (ei.isToWap())
         {
            return "doWap";
         }
      }
      
      return "summary";
   }

}
