/*
 * Builds a Swing panel where the user picks which hours of the day and which weekdays an RSS feed
 * definition should skip, shows the feed's current choices, and writes new choices back through
 * the server. The constructor loads localized text, lays out two multi-select lists, then
 * preselects entries from the feed. verifyValid rejects a choice of every day or every hour. doOK
 * copies the selections into the feed and sends it to the server. Each list entry pairs a shown
 * label with the value stored in the feed.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class SkipTab extends javax.swing.JPanel
{
	private static final long serialVersionUID = 1L;
	/**
	 * Used only by doOK, to send the updated feed.
	 */
	private BulkEmailServer m_server = null;
	/**
	 * Feed whose skip days and hours are read by populateComponents and overwritten by doOK.
	 */
	private RssFeedDefinition m_feed = null;
	private JLabel skipHoursLabel = null;
	private JList skipHoursList = null;
	private JScrollPane hoursScrollPane = null;
	private JLabel skipDaysLabel = null;
	private JList skipDaysList = null;
	private JScrollPane daysScrollPane = null;
	private JPanel skipDaysPanel = new JPanel();
	private JSeparator sep1 = new JSeparator();
	/**
	 * Source of every label in the panel, so it must be loaded before initComponents runs.
	 */
	private Properties m_props = null;
	/**
	 * Holds seven SkipVal entries, Monday at index 0 through Sunday at index 6; populateComponents
	 * relies on this order when it turns day names into list indices.
	 */
	private Vector dayChoices = new Vector();
	/**
	 * Holds twenty-four SkipVal entries where index i holds hour i, so a stored hour string can be
	 * parsed straight into a list index.
	 */
	private Vector hourChoices = new Vector();

	public SkipTab(BulkEmailServer server, RssFeedDefinition feed)
	{
		this.m_server = server;
		this.m_feed = feed;
		if(this.m_server != null)
		{
		}
		if(this.m_feed != null)
		{
		}
		m_props = EmailServerClientUtils.getProperties();
		
		// The lists must exist before populateComponents selects entries in them.
		initComponents();
		populateComponents();
	}
	
	private void initComponents()
	{
		// Day labels come from properties with no fallback, so a missing key gives a null label;
		// the second argument is the value saved in the feed.
		dayChoices.add(new SkipVal(m_props.getProperty("Monday.txt"), "Monday"));
		dayChoices.add(new SkipVal(m_props.getProperty("Tuesday.txt"), "Tuesday"));
		dayChoices.add(new SkipVal(m_props.getProperty("Wednesday.txt"), "Wednesday"));
		dayChoices.add(new SkipVal(m_props.getProperty("Thursday.txt"), "Thursday"));
		dayChoices.add(new SkipVal(m_props.getProperty("Friday.txt"), "Friday"));
		dayChoices.add(new SkipVal(m_props.getProperty("Saturday.txt"), "Saturday"));
		dayChoices.add(new SkipVal(m_props.getProperty("Sunday.txt"), "Sunday"));
		
		// Hour entries must be added in ascending order from 0 to 23 because the stored value
		// equals the list index, e.g. "13" is index 13 and shows the 1 PM label.
		hourChoices.add(new SkipVal(m_props.getProperty("zero.txt", "midnight GMT"), "0"));
		hourChoices.add(new SkipVal(m_props.getProperty("one.txt", "1 AM GMT"), "1"));
		hourChoices.add(new SkipVal(m_props.getProperty("two.txt", "2 AM GMT"), "2"));
		hourChoices.add(new SkipVal(m_props.getProperty("three.txt", "3 AM GMT"), "3"));
		hourChoices.add(new SkipVal(m_props.getProperty("four.txt", "4 AM GMT"), "4"));
		hourChoices.add(new SkipVal(m_props.getProperty("five.txt", "5 AM GMT"), "5"));
		hourChoices.add(new SkipVal(m_props.getProperty("six.txt", "6 AM GMT"), "6"));
		hourChoices.add(new SkipVal(m_props.getProperty("seven.txt", "7 AM GMT"), "7"));
		hourChoices.add(new SkipVal(m_props.getProperty("eight.txt", "8 AM GMT"), "8"));
		hourChoices.add(new SkipVal(m_props.getProperty("nine.txt", "9 AM GMT"), "9"));
		hourChoices.add(new SkipVal(m_props.getProperty("ten.txt", "10 AM GMT"), "10"));
		hourChoices.add(new SkipVal(m_props.getProperty("eleven.txt", "11 AM GMT"), "11"));
		hourChoices.add(new SkipVal(m_props.getProperty("twelve.txt", "noon GMT"), "12"));
		hourChoices.add(new SkipVal(m_props.getProperty("thirteen.txt", "1 PM GMT"), "13"));
		hourChoices.add(new SkipVal(m_props.getProperty("fourteen.txt", "2 PM GMT"), "14"));
		hourChoices.add(new SkipVal(m_props.getProperty("fifteen.txt", "3 PM GMT"), "15"));
		hourChoices.add(new SkipVal(m_props.getProperty("sixteen.txt", "4 PM GMT"), "16"));
		hourChoices.add(new SkipVal(m_props.getProperty("seventeen.txt", "5 PM GMT"), "17"));
		hourChoices.add(new SkipVal(m_props.getProperty("eighteen.txt", "6 PM GMT"), "18"));
		hourChoices.add(new SkipVal(m_props.getProperty("nineteen.txt", "7 PM GMT"), "19"));
		hourChoices.add(new SkipVal(m_props.getProperty("twenty.txt", "8 PM GMT"), "20"));
		hourChoices.add(new SkipVal(m_props.getProperty("twentyone.txt", "9 PM GMT"), "21"));
		hourChoices.add(new SkipVal(m_props.getProperty("twentytwo.txt", "10 PM GMT"), "22"));
		hourChoices.add(new SkipVal(m_props.getProperty("twentythree.txt", "11 PM GMT"), "23"));

		try
		{
			
			GridBagConstraints gbc = new GridBagConstraints();
			skipDaysPanel.setLayout(new GridBagLayout());
			this.setLayout(new GridBagLayout());
			
			Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
		    Border modeBorder2 = BorderFactory.createTitledBorder(etched, m_props.getProperty("SkipDaysNocolon.txt", "Skip Days"));
			skipDaysPanel.setBorder(modeBorder2);

			/////////////////TIMING PANEL ELEMENTS //////////////////////////
			
			skipDaysLabel = new JLabel(m_props.getProperty("SkipDays.txt"));
			
			skipDaysList = new JList(dayChoices);

			skipHoursLabel = new JLabel(m_props.getProperty("SkipHours.txt"));
			
			// Both lists are built over the shared vectors and use the default JList selection
			// mode, which allows several entries to be selected.
			skipHoursList = new JList(hourChoices);
			
			daysScrollPane = new JScrollPane(skipDaysList);
			daysScrollPane.setPreferredSize(new java.awt.Dimension(400, 130));
			hoursScrollPane = new JScrollPane(skipHoursList);
			hoursScrollPane.setPreferredSize(new java.awt.Dimension(400, 70));
			
			//TITLE
			JLabel header = new JLabel(m_props.getProperty("SkipHeader.txt"));
			// Rows run top to bottom: 0 header, 1 separator, 2 hours label and list, 3 days label
			// and list. The one constraints object is reused, so a field not set again, such as
			// anchor for the list cells, carries over from the previous cell.
			int row = 0;
			gbc.fill = gbc.HORIZONTAL;
			gbc.anchor = gbc.NORTHWEST;
			// Header and separator span both columns; later rows use column 0 for labels and
			// column 1 for lists.
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			this.add(header, gbc);
			
			row ++;
			gbc.fill = gbc.HORIZONTAL;
			gbc.anchor = gbc.NORTHWEST;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			this.add(sep1, gbc);

			// TIMING
			row ++;
			gbc.fill = gbc.NONE;
			gbc.anchor = gbc.NORTHWEST;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			this.add(skipHoursLabel, gbc);
			
			// BOTH lets the scroll pane grow in either direction within its cell, while anchor
			// stays NORTHWEST from the label before it.
			gbc.fill = gbc.BOTH;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 1;
			gbc.gridy = row;
			this.add(hoursScrollPane, gbc);
			
			row ++;			
			gbc.fill = gbc.NONE;
			gbc.anchor = gbc.NORTHWEST;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = row;
			this.add(skipDaysLabel, gbc);
			
			gbc.fill = gbc.BOTH;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 1;
			gbc.gridy = row;
			this.add(daysScrollPane, gbc);
		}
		catch(Exception e)
		{
			// Layout failures are only printed, which leaves the panel partly built.
			e.printStackTrace();
		}
	}
	
	
	private void populateComponents()
	{
		try
		{
			// Any exception here, including a non-numeric hour, is shown in a dialog rather than
			// thrown, and selections made before the failure remain.
			Vector sdays = this.m_feed.getSkipDays();
			Vector shours = this.m_feed.getSkipHours();
			int[] selHours = null;
			int[] selDays = null;
			
			if(shours != null)
			{
				selHours = new int[shours.size()];
				
				for(int i = 0; i < shours.size(); i++)
				{
					// Each stored hour string is used directly as a list index, so "0" selects the
					// first entry; this depends on the order set in initComponents.
					selHours[i] = Integer.parseInt((String) shours.get(i));
				}
				skipHoursList.setSelectedIndices(selHours);
			}
			if(sdays != null)
			{
				selDays = new int[sdays.size()];
				
				for(int i = 0; i < sdays.size(); i++)
				{
					// Day names are matched case-insensitively against the English names, not the
					// shown labels, and map to the positions set in initComponents, e.g. "friday"
					// gives 4.
					if(sdays.get(i).toString().equalsIgnoreCase("Monday"))
					{
						selDays[i] = 0;
					}
					else if(sdays.get(i).toString().equalsIgnoreCase("Tuesday"))
					{
						selDays[i] = 1;
					}
					else if(sdays.get(i).toString().equalsIgnoreCase("Wednesday"))
					{
						selDays[i] = 2;
					}
					else if(sdays.get(i).toString().equalsIgnoreCase("Thursday"))
					{
						selDays[i] = 3;
					}
					else if(sdays.get(i).toString().equalsIgnoreCase("Friday"))
					{
						selDays[i] = 4;
					}
					else if(sdays.get(i).toString().equalsIgnoreCase("Saturday"))
					{
						selDays[i] = 5;
					}
					else if(sdays.get(i).toString().equalsIgnoreCase("Sunday"))
					{
						selDays[i] = 6;
					}
				}
				skipDaysList.setSelectedIndices(selDays);
			}
		}
		catch(Exception e)
		{
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
	}

	/**
	 * Returns false and shows an error when every day or every hour is selected. Days are checked
	 * first, so only one message appears even when both lists are full.
	 */
	public boolean verifyValid()
	{
		Object[] selDaySkip = skipDaysList.getSelectedValues();
		Object[] selHourSkip = skipHoursList.getSelectedValues();
		
		if(selDaySkip.length == 7)
		{
			JOptionPane.showMessageDialog(this, m_props.getProperty("BadSkipDays.txt"), m_props.getProperty("Error.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		else if(selHourSkip.length == 24)
		{
			JOptionPane.showMessageDialog(this, m_props.getProperty("BadSkipHours.txt"), m_props.getProperty("Error.txt"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Stores the xml value of each selected entry, not its shown label, replacing the feed's
	 * previous skip lists. Returns true only after the server update succeeds; any failure shows a
	 * dialog and returns false.
	 */
	public boolean doOK()
	{
		try
		{
			Vector sds = new Vector();
			Vector shrs = new Vector();
			Object[] selDaySkip = skipDaysList.getSelectedValues();
			Object[] selHourSkip = skipHoursList.getSelectedValues();

			for(int i = 0; i < selDaySkip.length; i++)
			{
				SkipVal sd = (SkipVal) selDaySkip[i];
				sds.add(sd.xmlString);
			}
			for(int i = 0; i < selHourSkip.length; i++)
			{
				SkipVal sh = (SkipVal) selHourSkip[i];
				shrs.add(sh.xmlString);
			}
			
			// The feed object is changed before the server call, so it keeps the new lists even
			// when the update fails.
			m_feed.setSkipDays(sds);
			m_feed.setSkipHours(shrs);

			try
			{
				m_server.updateRssFeedDefinition(m_feed);
				return true;
			}
			catch (Exception e)
			{
				EmailServerClientUtils.postExceptionDialog(this, e);
			}
		}
		catch(Exception e)
		{
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
		
		return false;
	}
	
	/**
	 * Pairs the text shown in a list with the value written to the feed.
	 */
	private class SkipVal
	{
		private String visibleString = "";
		private String xmlString = "";
		
		public SkipVal(String visibleString, String xmlString)
		{
			this.visibleString = visibleString;
			this.xmlString = xmlString;
		}
		
		/**
		 * JList displays entries through toString, so this decides the shown label.
		 */
		public String toString()
		{
			return(visibleString);
		}
	}
}
