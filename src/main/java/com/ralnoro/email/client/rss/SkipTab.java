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

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

/**
 * Panel used by EmailServerClient to configure a feed. This panel
 * allows the user to configure the hours and days that
 * a feed should not run on
 */
public class SkipTab extends JPanel {
	

	private static final long serialVersionUID = 1L;
	
	
	/** 
	 * The main email server 
	 * should never be null
	 * */
	private BulkEmailServer m_server = null;
	
	/** The feed to configure <p>
	 * default is null
	 */
	private RssFeedDefinition m_feed = null;
	
	/**
	 * Label for the list of hours which should be skipped
	 * when a feed runs
	 */
	private JLabel skipHoursLabel = null;
	
	
	/**
	 * UI component for list of hours a feed should be ignored</br>
	 */
	private JList skipHoursList = null;
	
	
	/**
	 * If we have too many hours, we will need some scroll bars
	 */
	private JScrollPane hoursScrollPane = null;
	
	
	/**
	 * Label for the list of days which should be skipped
	 * when a feed runs
	 */
	private JLabel skipDaysLabel = null;
	
	/**
	 * UI component for list of days a feed should be ignored
	 */
	private JList skipDaysList = null;
	
	
	/**
	 * If we have too many days, we will need some scroll bars
	 */
	private JScrollPane daysScrollPane = null;
	
	/**
	 * Separator line
	 */
	private JSeparator sep1 = new JSeparator();
	
	/**
	 * The list of text values for the UI components
	 * loaded from langauge properties <p>
	 */
	private Properties m_props = null;
	
	/**
	 * Create a configuration panel to define
	 * days and hours which a feed should be skipped
	 * @param server, reference to the main email server
	 * @param feed, the feed to configure
	 */
	public SkipTab(BulkEmailServer server, 
				   RssFeedDefinition feed) {
		super();
		this.m_server = server;
		this.m_feed = feed;
		if(m_server != null) {
		}//end if there is a server
		
		if(m_feed != null) {
		}//end is there is a feed
		
		// Properties are loaded before initComponents because every label and list entry text
		// comes from them.
		m_props = EmailServerClientUtils.getProperties();
		initComponents();
	
		
		// This runs after initComponents, since it selects entries in the lists built there.
		populateComponents();
		
	}//end constructor

	
	/**
	 * Day values for skipping 
	 */
	private Vector dayChoices = new Vector();
	
	/**
	 * Hour values for skipping <br>
	 * the xml value should be value in
	 * greenwich mean time, not local
	 */
	private Vector hourChoices = new Vector();
	
	/**
	 * Init all UI components and all of the visuals
	 *
	 */
	private void initComponents() {
		//initial the vector of days to display
		this.dayChoices.add(new SkipTab.SkipVal(m_props.getProperty("Monday.txt"), "Monday"));
		// Monday is added first, so the order of these adds fixes the list indices that
		// populateComponents maps day names onto. Keep the two in step.
		this.dayChoices.add(new SkipTab.SkipVal(m_props.getProperty("Tuesday.txt"), "Tuesday"));
		this.dayChoices.add(new SkipTab.SkipVal(m_props.getProperty("Wednesday.txt"), "Wednesday"));
		this.dayChoices.add(new SkipTab.SkipVal(m_props.getProperty("Thursday.txt"), "Thursday"));
		this.dayChoices.add(new SkipTab.SkipVal(m_props.getProperty("Friday.txt"), "Friday"));
		this.dayChoices.add(new SkipTab.SkipVal(m_props.getProperty("Saturday.txt"), "Saturday"));
		this.dayChoices.add(new SkipTab.SkipVal(m_props.getProperty("Sunday.txt"), "Sunday"));
		
		//initialzie the vector of hours which we can skip
		//note that the XML values for each choice, will be in GMT
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("zero.txt", "midnight GMT"), "0"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("one.txt", "1 AM GMT"), "1"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("two.txt", "2 AM GMT"), "2"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("three.txt", "3 AM GMT"), "3"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("four.txt", "4 AM GMT"), "4"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("five.txt", "5 AM GMT"), "5"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("six.txt", "6 AM GMT"), "6"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("seven.txt", "7 AM GMT"), "7"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("eight.txt", "8 AM GMT"), "8"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("nine.txt", "9 AM GMT"), "9"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("ten.txt", "10 AM GMT"), "10"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("eleven.txt", "11 AM GMT"), "11"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("twelve.txt", "noon GMT"), "12"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("thirteen.txt", "1 PM GMT"), "13"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("fourteen.txt", "2 PM GMT"), "14"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("fifteen.txt", "3 PM GMT"), "15"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("sixteen.txt", "4 PM GMT"), "16"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("seventeen.txt", "5 PM GMT"), "17"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("eighteen.txt", "6 PM GMT"), "18"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("nineteen.txt", "7 PM GMT"), "19"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("twenty.txt", "8 PM GMT"), "20"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("twentyone.txt", "9 PM GMT"), "21"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("twentytwo.txt", "10 PM GMT"), "22"));
		this.hourChoices.add(new SkipTab.SkipVal(m_props.getProperty("twentythree.txt", "11 PM GMT"), "23"));
		
		try {
			 GridBagConstraints gbc = new GridBagConstraints();
			 
			 JPanel skipPanel = new JPanel();
			 skipPanel.setLayout(new GridBagLayout());
			 
			 this.setLayout(new GridBagLayout());
			 
			 this.skipDaysLabel = new JLabel(m_props.getProperty("SkipDays.txt"));
			 this.skipDaysList = new JList(this.dayChoices);
			 
			 this.skipHoursLabel = new JLabel(m_props.getProperty("SkipHours.txt"));
			 this.skipHoursList = new JList(this.hourChoices);
			 
	
			 this.daysScrollPane = new JScrollPane(skipDaysList);
			 this.daysScrollPane.setPreferredSize(new Dimension(350, 100));
			 
			 this.hoursScrollPane = new JScrollPane(skipHoursList);
			 this.hoursScrollPane.setPreferredSize(new Dimension(350, 70));
			 
			 JLabel header = new JLabel(m_props.getProperty("SkipHeader.txt"));
			 int row = 0;

			 
			 //first the hours skip
			 gbc.fill =  GridBagConstraints.NONE;
			 gbc.anchor =GridBagConstraints.NORTHWEST;
			 gbc.gridwidth = 1;
			 gbc.gridheight = 1;
			 gbc.insets = new Insets(5, 5, 5, 5);
			 gbc.gridx = 0;
			 gbc.gridy = row;
			 gbc.weightx = 1;
			 gbc.weighty = 1;
			 skipPanel.add(this.skipHoursLabel, gbc);
			 

			 gbc.fill =  GridBagConstraints.BOTH;

			 gbc.gridwidth = 1;
			 gbc.gridheight = 1;
			 gbc.insets = new Insets(5, 5, 5, 5);
			 gbc.gridx = 1;
			 gbc.gridy = row;
			 skipPanel.add(this.hoursScrollPane, gbc);
			 
			 row++;
			 gbc.fill =  GridBagConstraints.NONE;
			 gbc.anchor =GridBagConstraints.NORTHWEST;
			 gbc.gridwidth = 1;
			 gbc.gridheight = 1;
			 gbc.insets = new Insets(5, 5, 5, 5);
			 gbc.gridx = 0;
			 gbc.gridy = row;
			 skipPanel.add(this.skipDaysLabel, gbc);
			 

			 gbc.fill =  GridBagConstraints.BOTH;

			 gbc.gridwidth = 1;
			 gbc.gridheight = 1;
			 gbc.insets = new Insets(5, 5, 5, 5);
			 gbc.gridx = 1;
			 gbc.gridy = row;
			 skipPanel.add(this.daysScrollPane, gbc);
			 
			 
			 
			 //reset the row
			 row = 0;
			 gbc.fill =  GridBagConstraints.HORIZONTAL;
			 gbc.anchor =GridBagConstraints.NORTHWEST;
			 gbc.gridwidth = 1;
			 gbc.gridheight = 1;
			 gbc.insets = new Insets(15, 15, 15, 15);
			 gbc.gridx = 0;
			 gbc.gridy = row;
			 gbc.weightx = 1;
			 gbc.weighty = 1;
			 this.add(header, gbc);
			 row++;
			 
			 gbc.fill =  GridBagConstraints.BOTH;
			 gbc.anchor =GridBagConstraints.NORTHWEST;
			 gbc.gridwidth = 1;
			 gbc.gridheight = 1;
			 gbc.insets = new Insets(15, 15, 15, 15);
			 gbc.gridx = 0;
			 gbc.gridy = row;
			 this.add(sep1, gbc);
			 row++;
			 
			 gbc.fill =  GridBagConstraints.BOTH;

			 gbc.gridwidth = 1;
			 gbc.gridheight = 1;
			 gbc.insets = new Insets(10, 10, 10, 10);
			 gbc.gridx = 0;
			 gbc.gridy = row;
			 gbc.weightx = 100;
			 gbc.weighty = 100;
			 this.add(skipPanel, gbc);
			 
			 
		
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}//end init components
	
	
	/**
	 * Take the values from the feed definition and 
	 * pass them into  the UI
	 *
	 */
	private void populateComponents() {
		try{
		// A null feed throws here. The catch below reports it in a dialog and leaves both lists
		// unselected.
		Vector sdays = m_feed.getSkipDays(); // a vector of strings with values like "Monday"
		Vector shours = m_feed.getSkipHours(); //a vector of strings with values like "3"
		int[] selHours = null ;
		int [] selDays = null;
		//set the select for the hours
		if(shours != null) {
			//we have at least one 
			selHours = new int[shours.size()];
			
			for(int i = 0; i < shours.size(); i++){
				//get the string value of this val
				//we will convert the string to an int
				//our values are from the SkipVal Vector object in this class
				selHours[i] = Integer.parseInt( (String)shours.get(i) );
			}//end for each hour
			
			//sets from the first idx to the last idx
			//only valid index's are the ones with a real value to the list
			this.skipHoursList.setSelectedIndices(selHours);
			
		}//end if there is atleast one hour to skip
		
		//set the select for the Days
		if(sdays != null) {
			//we have at least one 
			selDays = new int[sdays.size()];
			
			// Day names are matched ignoring case and mapped to each day's position in dayChoices,
			// Monday 0 through Sunday 6. If the order of dayChoices changes, these numbers have to
			// change with it.
			for(int i = 0; i < sdays.size(); i++){
				//our list of values for each day go from 0-6,
				//in the order of the day choices in this class
				if( ( sdays.get(i).toString() ).equalsIgnoreCase("Monday")){
					selDays[i] = 0;	
				}else if( ( sdays.get(i).toString() ).equalsIgnoreCase("Tuesday")){
					selDays[i] = 1;
				}else if( ( sdays.get(i).toString() ).equalsIgnoreCase("Wednesday")){
					selDays[i] = 2;
				} else if( ( sdays.get(i).toString() ).equalsIgnoreCase("Thursday")){
					selDays[i] = 3;
				} else if( ( sdays.get(i).toString() ).equalsIgnoreCase("Friday")){
					selDays[i] = 4;
				}else if( ( sdays.get(i).toString() ).equalsIgnoreCase("Saturday")){
					selDays[i] = 5;
				}else if( ( sdays.get(i).toString() ).equalsIgnoreCase("Sunday")){
					selDays[i] = 6;
				}
				
				
			}//end for each day
			
			
			this.skipDaysList.setSelectedIndices(selDays);
			
		}//end if there is atleast one day to skip
		} catch (Exception e) { EmailServerClientUtils.postExceptionDialog(this, e); }
	}//end populate components
	
	/**
	 * Make sure we at least have one day 
	 * and one hour which we need to send to
	 * 
	 *
	 * @return true if not all days and not all hours are skipped
	 */
	public boolean verifyValid() {
		// getSelectedValues returns the selected SkipVal objects, so the array lengths below are
		// counts of selected entries.
		Object[] selDaySkip =  skipDaysList.getSelectedValues();
		 
		Object[] selHourSkip =  skipHoursList.getSelectedValues();
		
		//are they all selected?
		if(selDaySkip.length == 7) {
			
			   ///cannot skip all days!
			   JOptionPane.showMessageDialog(this, 
					   m_props.getProperty("BadSkipDays.txt"),
						m_props.getProperty("Error.txt"),
					   JOptionPane.ERROR_MESSAGE);

			   return false;
		}else if( selHourSkip.length == 24 ) {
			
			JOptionPane.showMessageDialog(this, 
					m_props.getProperty("BadSkipHours.txt"),
					 m_props.getProperty("Error.txt"),
					JOptionPane.ERROR_MESSAGE);
			
				return false;
		}else{
		/*
		we have at least one
		 */
			return true;
		}
	}//end verify valid
	
	/**
	 * Get the data from the UI and set
	 * it into the feed definition 
	 * <br>
	 * updates this feed definition with the data from the
	 * UI component.
	 * such as days and hours to skip
	 * @return, true if the update was a success
	 * false, otherwise
	 * 
	
	 */
	public boolean doOK(){
		try {
		Vector sds = new Vector();
		Vector shrs = new Vector();
		
		//Get the days and hours skipping from the UI components
		 Object[] selDaySkip =  skipDaysList.getSelectedValues();
		 
		 Object[] selHourSkip =  skipHoursList.getSelectedValues();
		 
		    SkipTab.SkipVal sd = null;
		    for(int i = 0; i < selDaySkip.length; i++) {
		     	 sd = (SkipTab.SkipVal)selDaySkip[i];
		     	 //we have the xml value to place into the skip days
		    	 sds.add(sd.xmlString);
		     	 
		     }//end for each selected day we need to skip
		     
		     SkipTab.SkipVal sh = null;
		     for(int i = 0; i < selHourSkip.length; i++) {
		    	sh = (SkipTab.SkipVal)selHourSkip[i];
		    	shrs.add(sh.xmlString); 
		     }//end for each hour in the day we need to skip
		     
		     
		     
		     //set the information into the feed, but don't persist
		     this.m_feed.setSkipDays(sds);
		     this.m_feed.setSkipHours(shrs);
		     
		     
		     //send the update to the server
		    	 try{
			    	 // Server errors are caught here. The outer catch covers the rest, such as a
			    	 // null feed. Both paths show a dialog and return false.
			    	 this.m_server.updateRssFeedDefinition(m_feed);
			    	 
			    	 return true;
	        	}catch( Exception e ){
	        		EmailServerClientUtils.postExceptionDialog(this, e);
	        		return false;
	        	}
		
		
		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
		}
		
		

		
		
	
	}//end ok
	
	/**
	 * Simple internal class for display values
	 * and xml values for skipping
	 */
	private class SkipVal 
	{
		/**
		 * visibleString is what the list shows through toString, and xmlString is the value saved
		 * in the feed. A day whose property is missing gets null visible text.
		 */
		private String visibleString = "";
		private String xmlString = "";
		
		public SkipVal(String _visibleString, String _xmlString) {
			this.visibleString = _visibleString;
			this.xmlString = _xmlString;
		}//end constructor
		
		public String toString() {
			return this.visibleString;
		}
	}
	
	
}//end class
