/*
 * Builds and runs a modal, multi-page dialog that executes one broadcast through the channels the
 * user picks. The constructor stores the server and broadcast, looks up a companion broadcast for
 * multichannel broadcasts, then calls init(), which calls wizinit() to add the pages and the
 * transitions between them. Multichannel broadcasts get a channel picker, email, RSS and "wap"
 * page chains, and a summary page; other types get only an email recipients page and a schedule
 * page. All pages share one ExecuteInfo that records which channels are chosen and the RSS item
 * fields. onFinish() reads that ExecuteInfo and runs each chosen channel.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.BulkEmailWizard;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.rss.SchedulePanel;
import com.ralnoro.email.client.rss.wizard.FeedDefinitionTargetPanel;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.selectors.JDBCTableSelectionPanel;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.WATransitionWizardModel;

import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;
import com.ralnoro.email.rmi.BulkEmailConstants;

public class ExecuteWizard extends BulkEmailWizard
{
    private static final long serialVersionUID = 1L;
    // RMI interface
    protected BulkEmailServer emailServer = null;
    /**
     * Text lookup used for the labels of the servlet warning dialog; only the three-argument
     * constructor sets it.
     */
    protected Properties m_props;
    private ExecuteWizardPreferences m_prefs;

    protected java.awt.Frame m_parent   = null;
    protected javax.swing.ImageIcon m_image_content;

    /**
     * Its type decides which pages and transitions wizinit() builds, and whether onFinish() runs
     * the tracking-servlet checks.
     */
    protected BulkEmailBroadcast m_broadcast = null;
    protected JDBCTableSelectionPanel m_table_panel = null;
    /**
     * The email channel's schedule and recipients pages; onFinish() validates this schedule panel
     * for every broadcast type.
     */
    protected ExecuteSchedulePanel schedulePanel = null;
    protected ExecuteRecipientsPanel erecipientsPanel = null;
    /**
     * Created only for multichannel broadcasts, so they stay null otherwise; onFinish() uses them
     * only when ExecuteInfo reports isToWap().
     */
    protected ExecuteSchedulePanel wapSchedulePanel = null;
    protected ExecuteRecipientsPanel wapRecipPanel = null;
    
    /**
     * Boolean.getBoolean is true only when the JVM system property sem.debug is set to "true"; it
     * turns on the timing messages.
     */
    protected static boolean m_debug = Boolean.getBoolean("sem.debug");

    /**
     * Shared with the pages through getExecuteInfo(); it holds the channel choices, target feeds
     * and RSS item fields.
     */
    private ExecuteInfo m_executeInfo = null;
    /**
     * Set only for multichannel broadcasts, and only when the lookup succeeds; otherwise it stays
     * null.
     */
    private AspBroadcast wapCompanion = null;

    protected EventListenerList executeInfoChangedListenerList = new EventListenerList();

    /**
     * Builds no pages and does not call init(); the server, broadcast and m_props stay null, and
     * ExecuteInfo gets a null server.
     */
    public ExecuteWizard( java.awt.Frame parent, boolean modal )
    throws Exception
    {
        super(parent, modal);
        m_executeInfo = new ExecuteInfo(null);
        m_prefs = new ExecuteWizardPreferences();
    }

    /**
     * Main constructor: every field that wizinit() reads must be assigned before init() runs.
     */
    public ExecuteWizard( java.awt.Frame parent, BulkEmailServer emailServer, BulkEmailBroadcast broadcast )
    throws Exception
    {
        super(parent, true);
        m_executeInfo = new ExecuteInfo(emailServer);
        long stime = System.currentTimeMillis();
        this.emailServer = emailServer;
        m_broadcast = broadcast;
        if (m_broadcast.getType() == BulkEmailConstants.MULTICHANNEL) {
        	try {
        		// The companion's moniker comes from the broadcast's own property, falling back to
        		// the server-wide property of the same name. Any failure is only printed, and
        		// construction continues with wapCompanion null.
        		String m_wapDriverMoniker = m_broadcast.getProperty("WapEnablementBroadcast", ServerProperties.getProperty(emailServer, "WapEnablementBroadcast", null));
        		wapCompanion = (AspBroadcast) emailServer.getBroadcast(m_wapDriverMoniker);
        	} catch (Exception e) { e.printStackTrace(); } 
        }
        m_parent = parent;
        m_props = EmailServerClientUtils.getProperties();
        m_prefs = new ExecuteWizardPreferences();
        // Has to come after m_broadcast and emailServer are set, because wizinit() reads both of
        // them.
        init();  // will throw if wizinit() throws

        // Closing from the title bar hides and disposes the dialog.
        addWindowListener( new WindowAdapter() {
                public void windowClosing( WindowEvent e ) {
                    ExecuteWizard.this.setVisible(false);
                    ExecuteWizard.this.dispose();
                }
            });

        long etime = System.currentTimeMillis();
        if(m_debug) System.out.println("NOTE: Execute wizard initialization took " + (etime-stime) + " milliseconds");
        
    }

    /**
     * Builds the pages, sizes the dialog to fit them and centers it on the screen.
     */
    private void init()
    throws Exception
    {
        wizinit(); // will throw if wizinit throws
        pack();// make dialog shrink to its components
        setLocationRelativeTo(null);
        // A hidden parent is moved to half the dialog's coordinates with zero size; for example, a
        // dialog at (400, 300) puts the parent at (200, 150).
        if( m_parent.isVisible() == false ) {
            Rectangle bounds = getBounds();
            m_parent.setBounds(bounds.x/2, bounds.y/2, 0, 0);
        }
    }

    public javax.swing.ImageIcon getImage()
    {
        return m_image_content;
    }
    
    protected void wizinit()
    throws Exception
    {
        // If the image cannot be loaded, the error is ignored and m_image_content stays null for
        // every page.
        try {
        	m_image_content = new javax.swing.ImageIcon(
                XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_dynamic_broadcast.gif") );
        } catch(Exception e) {}
        // A single title, formatted with the broadcast name, is shared by all pages.
        String title = EmailServerClientUtils.formatMessage("ExecuteWizard.txt",
            m_broadcast.getName());
        
        WATransitionWizardModel model =
            new WATransitionWizardModel();
        this.setWizardModel(model);
        long stime=0;
        long etime=0;
        // tabIdx is used only in the debug messages. It is incremented even when no channel page
        // is added, so the email recipients page is always reported as tab 1.
        int tabIdx=0;
        if (m_broadcast.getType() == BulkEmailConstants.MULTICHANNEL) {

        	stime = System.currentTimeMillis();
        	ChannelPickerPanel channelPicker = new ChannelPickerPanel(this, m_broadcast);
        	addTab(title, "channel", channelPicker, "channel", m_image_content, false);
        	etime = System.currentTimeMillis();
        	if(m_debug) System.out.println("NOTE: Tab " + (tabIdx) + " took " + (etime-stime) + " milliseconds");
        }
        tabIdx++;
        stime = System.currentTimeMillis();
        erecipientsPanel =
        		new ExecuteRecipientsPanel(this, m_broadcast, false);
        addTab(title, "erecipients", erecipientsPanel, "erecipients", m_image_content, false);
        etime = System.currentTimeMillis();
        if(m_debug) System.out.println("NOTE: Tab " + (tabIdx) + " took " + (etime-stime) + " milliseconds");
        tabIdx++;
        stime = System.currentTimeMillis();
        schedulePanel = new ExecuteSchedulePanel(this, m_broadcast, false);
        // The final argument is true only for non-multichannel broadcasts, where this is the last
        // page; the summary page gets the same value in the multichannel layout.
        addTab(title, "eschedule", schedulePanel, "eschedule", m_image_content, m_broadcast.getType() != BulkEmailConstants.MULTICHANNEL);
        etime = System.currentTimeMillis();
        if(m_debug) System.out.println("NOTE: Tab " + (tabIdx) + " took " + (etime-stime) + " milliseconds");
        
        if (m_broadcast.getType() == BulkEmailConstants.MULTICHANNEL){
        	
        	tabIdx++;
        	stime = System.currentTimeMillis();
        	RSSItemAttributePanel rssHead = new RSSItemAttributePanel(this, m_broadcast);
        	addTab(title, "rsshead", rssHead, "rsshead", m_image_content, false);
        	etime = System.currentTimeMillis();
        	if(m_debug) System.out.println("NOTE: Tab " + (tabIdx) + " took " + (etime-stime) + " milliseconds");

        	tabIdx++;
        	stime = System.currentTimeMillis();
        	FeedDefinitionTargetPanel rssTarg = new FeedDefinitionTargetPanel(this);
        	addTab(title, "rsstarg", rssTarg, "rsstarg", m_image_content, false);
        	etime = System.currentTimeMillis();
        	if(m_debug) System.out.println("NOTE: Tab " + (tabIdx) + " took " + (etime-stime) + " milliseconds");

        	tabIdx++;
        	stime = System.currentTimeMillis();
        	SchedulePanel rssSchedulePanel = new SchedulePanel(
        		this, emailServer, null, null, true);
        	addTab(title, "rsssched", rssSchedulePanel, "rsssched", m_image_content, false);
        	etime = System.currentTimeMillis();
        	if(m_debug) System.out.println("NOTE: Tab " + (tabIdx) + " took " + (etime-stime) + " milliseconds");

        	tabIdx++;
        	stime = System.currentTimeMillis();
        	wapRecipPanel = new ExecuteRecipientsPanel(this, m_broadcast, true);
        	addTab(title, "waprecipients", wapRecipPanel, "waprecipients", m_image_content, false);
        	etime = System.currentTimeMillis();
        	if(m_debug) System.out.println("NOTE: Tab " + (tabIdx) + " took " + (etime-stime) + " milliseconds");

        	tabIdx++;
        	stime = System.currentTimeMillis();
        	wapSchedulePanel = new ExecuteSchedulePanel(this, m_broadcast, true);
        	addTab(title, "wapschedule", wapSchedulePanel, "wapschedule", m_image_content, false);
        	etime = System.currentTimeMillis();
        	if(m_debug) System.out.println("NOTE: Tab " + (tabIdx) + " took " + (etime-stime) + " milliseconds");

        	tabIdx++;
        	stime = System.currentTimeMillis();
        	SummaryPanel summaryPanel = new SummaryPanel(this, m_broadcast);
        	addTab(title, "summary", summaryPanel, "summary", m_image_content, true);
        	// Registering the summary page means fireExecuteInfoChangedListener() reaches it.
        	addExecuteInfoChangedListener(summaryPanel);
        	etime = System.currentTimeMillis();
        	if(m_debug) System.out.println("NOTE: Tab " + (tabIdx) + " took " + (etime-stime) + " milliseconds");
    
        	// Each row is {from page, event, to page}. Pages inside one channel chain on NEXT,
        	// while the channel picker and each channel's last page branch on doRss, doWap or
        	// summary. For example, email plus wap runs channel → erecipients → eschedule →
        	// waprecipients → wapschedule → summary.
        	String transitions[][] = {
        			{"channel", "doEmail", "erecipients"},
        			{"channel", "doRss", "rsshead"},
        			{"channel", "doWap", "waprecipients"},
        			{"channel", "summary", "summary"},

        			{"erecipients", "NEXT", "eschedule"},
        			{"eschedule", "doRss", "rsshead"},
        			{"eschedule", "doWap", "waprecipients"},
        			{"eschedule", "summary", "summary"},
        			
        			{"rsshead", "NEXT", "rsstarg"},
        			{"rsstarg", "NEXT", "rsssched"},
        			{"rsssched", "doWap", "waprecipients"},
        			{"rsssched", "summary", "summary"},
        			
        			{"waprecipients", "NEXT", "wapschedule"},
        			{"wapschedule", "summary", "summary"},
        	};
        	model.addTransitions(transitions);        	
        	
        } else {
        	// With no channel picker, email is the only channel, so ExecuteInfo is marked for
        	// email here.
        	String transitions[][] = {
        			{"erecipients", "NEXT", "eschedule"},
        	};
        	// Initialize what this ExecuteInfo represents
        	m_executeInfo.setToSendEmail(true);
        	model.addTransitions(transitions);
        }
        
        // For dynamic broadcasts, when the server property is set, the wizard advances one page
        // after the broadcast's table columns are fetched. If that fetch throws, an error dialog
        // is shown and the wizard stays on its first page.
        if(!(this instanceof PreviewWizard) &&
            ServerProperties.getBoolean(emailServer, "ExecuteWizardSkipIntro") &&
            m_broadcast.getType() == BulkEmailConstants.DYNAMIC)
        {
            try {
                emailServer.getTableColumns(m_broadcast.getProvider(),
                                            m_broadcast.getTable());
                model.next();
            } catch (Exception e) {
                EmailServerClientUtils.postExceptionDialog(m_parent, e);
            }
        }
    } // wizinit()

    /**
     * Always allows the dialog to close.
     */
    protected boolean onCancel()
    {
        return true;  // causes window closing
    }

    /**
     * Runs in two phases. For a dynamic broadcast with a non-empty response table, the crumb and
     * tracker servlet URLs are tested first, and each failure asks the user whether to continue;
     * No aborts. The schedule is then validated and each chosen channel runs in the order email,
     * RSS, wap.
     */
    protected boolean onFinish()
    {
        setBusy( true );
        if ( m_broadcast.getType() == BulkEmailConstants.DYNAMIC ) {
            BulkEmailDynamicBroadcast db =
                (BulkEmailDynamicBroadcast)m_broadcast;
            if( db.getResponseTable().equals("") == false ) {
                BulkEmailServerConfig config;
                try {
                    config = emailServer.getConfigObject();
                    String trackerServlet = config.getTrackerHREF();
                    String crumbServlet = config.getCrumbHREF();
                    try {
                        if( BulkEmailUtils.testURL(crumbServlet) == false ) {
                            if( showServletUnavail( ) == false ) {
                                setBusy( false );
                                return false;
                            }
                        }
                        String link = ServerProperties.
                                        getProperty(emailServer,
                                                    "sem.testlink",
                                                    "http://www.ralnoro.com");
                        String u = trackerServlet + "?link=" + link;
                        if( BulkEmailUtils.testURL(u) == false ) {
                            if( showServletUnavail( ) == false ) {
                                setBusy( false );
                                return false;
                            }
                        }
                    }catch (Exception except) {
                        if( showServletUnavail() == false ) {
                            setBusy( false );
                            return false;
                        }
                    }
                } catch ( Exception eee) {
                    EmailServerClientUtils.postExceptionDialog(this, eee);
                    setBusy( false );
                    return false;
                }
            }
        }
        try {
            boolean fv = schedulePanel.validateData();
            if ( fv == false ) {
                // The finally block below still clears the busy state on this early return.
                return fv;
            }
            
        	boolean isEok = false;
            // Each channel is tried separately, so a failed email send does not stop RSS or wap;
            // only an exception stops the remaining channels.
            if ( m_executeInfo.isToSendEmail() ) {
            	 isEok = erecipientsPanel.executeBroadcast(schedulePanel.getSchedulingMode(), schedulePanel.getScheduledStart());
            }
            
            boolean isRok = false;
            if ( m_executeInfo.isToRssPublish() ) {
            	isRok = executeRss();
            }
            
            boolean isWok = false;
            if ( m_executeInfo.isToWap() ) {
            	isWok = wapRecipPanel.executeBroadcast(
            		wapSchedulePanel.getSchedulingMode(),
            		wapSchedulePanel.getScheduledStart());
            }
            // Finishing succeeds when at least one chosen channel succeeded.
            return isWok || isRok || isEok;
        } catch (Exception e) {
            EmailServerClientUtils.postExceptionDialog(this, e);
        } finally {
            setBusy( false );
        }
        // Reached only after an exception.
        return false;
    }

    /**
     * With custom options, the dialog returns the index of the chosen button. Index 0 ("Yes")
     * equals YES_OPTION, so only Yes returns true. No, which is the default, and closing the
     * dialog (-1) both return false.
     */
    public boolean showServletUnavail() {
        Object options[] = new Object[2];
        options[0] = new String(m_props.getProperty("Yes.txt"));
        options[1] = new String(m_props.getProperty("No.txt"));
        int n = JOptionPane.showOptionDialog(this,
                                             m_props.getProperty("ServletsUnavail.txt"),
                                             m_props.getProperty("Note.txt"),
                                             JOptionPane.YES_NO_OPTION,
                                             JOptionPane.QUESTION_MESSAGE,
                                             null,
                                             options,
                                             options[1]);

        if ( n == JOptionPane.YES_OPTION )
            return true;
        else
            return false;
    }

    protected void onHelp(){};

    /**
     * For example, a 400×300 window on a 1280×1024 screen is placed at (440, 362).
     */
    public void centerWindow( java.awt.Window window )
    {
        java.awt.Dimension size = window.getSize();
        java.awt.Dimension screenSize =
            window.getToolkit().getScreenSize();
        window.setLocation(screenSize.width/2 - size.width/2,
                           screenSize.height/2 - size.height/2);
    }
    
    /**
     * Walks up the parent chain to the nearest Frame. It returns comp itself if comp is a Frame,
     * and null if there is no Frame in the chain.
     */
    public java.awt.Frame getParentFrame(java.awt.Component comp)
    {
        java.awt.Frame parentFrame = null;
        java.awt.Component parent = comp;
        while(parent != null) {
            if(parent instanceof java.awt.Frame) {
                parentFrame = (java.awt.Frame)parent;
                parent = null;
            } else {
                parent = parent.getParent();
            }
        }
        return parentFrame;
    }
    
    /**
     * While busy, a wait cursor is set and the whole content tree is disabled. On release, the
     * cursor is reset to null, the tree is re-enabled and the navigation buttons are refreshed.
     */
    public void setBusy(boolean busy) {

        java.awt.Cursor c = null;
        if ( busy ) {
            c = new java.awt.Cursor( java.awt.Cursor.WAIT_CURSOR );
        }
        else {
            c = null;
        }
        setCursor( c );
        setLocked( busy, this.getContentPane(), c );

        if ( !busy )
            updateNavigationButtons();
        // schedulePanel's handler is called with a null event after re-enabling, so it must accept
        // null.
        if (!busy && schedulePanel != null)
            schedulePanel.actionPerformed(null);
    }

    /**
     * Depth-first: each child container is handled before its parent, and every level gets the
     * same enabled state and cursor.
     */
    public void setLocked( boolean locked, java.awt.Container c, java.awt.Cursor cursor )
    {
        java.awt.Component[] comp = c.getComponents();
        for( int i=0 ; i<comp.length ; i++ )
        {
            if ( comp[i] instanceof  java.awt.Container ) {
                setLocked( locked, (java.awt.Container)comp[i], cursor );
            }
        }
        c.setEnabled( !locked );
        c.setCursor( cursor );
    }

    /**
     * Allow code to make RPC call (mainly for the panel below)
     *
     * @return BulkEmailServer interface
     */
    public BulkEmailServer getServerInterface()
    {
        return emailServer;
    }

	/**
     * getExecuteInfo
     *
     * @return ExecuteInfo
     */
    public ExecuteInfo getExecuteInfo()
    {
        return m_executeInfo;
    }

    
    /**
     * getWizardPreferences
     *
     * @return WizardPreferences
     */
    public ExecuteWizardPreferences getWizardPreferences()
    {
        return m_prefs;
    }

    /**
     * executeRss()
     * 
	 * Creates a new RSS item for each target feed and adds it to that feed.
	 * Stops at the first failure.
	 * @return true - success, else false
	 */
    public boolean executeRss()
    {
    	try {
        	// Loop through all RssFeedDefinitions to send the RssItems to
        	Vector feeds = m_executeInfo.getTargetFeeds();

        	for (int i = 0; i<feeds.size(); i++) {
	        	// Create the RssItem
        		RssFeedDefinition rfd = (RssFeedDefinition)feeds.get(i);
        		String moniker = rfd.getMoniker();
        		RssItem ri = null;
	        	ri = emailServer.newRssFeedItem( moniker, m_broadcast);
	        	ri.setTitle(m_executeInfo.getRssTitle());
	        	ri.setDescription(m_executeInfo.getRssDescription());
	        	ri.setStartTime(m_executeInfo.getRssStartTime());
	        	ri.setEndTime(m_executeInfo.getRssEndTime());
	        	ri.setTimeZone(m_executeInfo.getRssTimeZone());
	    		String l = m_broadcast.getWebUrl( emailServer, 1 );
	    		l = l.replaceAll("pub", "rpub");
                // Has to follow newRssFeedItem, because the item's moniker is only known once the
                // server has created it.
                ri.setLink(l + "&rss=" + rfd.getMoniker() + "&item=" + ri.getMoniker());	        	
	            emailServer.addRssFeedItem( moniker, ri );
	        }        	

        } catch (Exception e) {
        	EmailServerClientUtils.postExceptionDialog(this, e);
        	return false;
        }
        return true;
    }

    /**
     * Null unless the broadcast is multichannel and the lookup in the constructor succeeded.
     */
    public AspBroadcast getWapCompanion() {
    	return wapCompanion;
    }
    
    // notification events
    
    /**
     * <p>
     * Adds an ExecuteInfoChangedListener for model-data changed events.
     * </p>
     *
     * @param l the listener to add
     */
    public void addExecuteInfoChangedListener( ExecuteInfoChangedListener l )
    {
        executeInfoChangedListenerList.add( ExecuteInfoChangedListener.class, l );
    }

    /**
     * <p>
     * Removes a ExecuteInfoChangedListener for model-data changed events.
     * </p>
     *
     * @param l the listener to remove
     */
    public void removeExecuteInfoChangedListener( ExecuteInfoChangedListener l )
    {
        executeInfoChangedListenerList.remove( ExecuteInfoChangedListener.class, l );
    }

    /**
     * <p>
     * Sends an event that data-values have changed to all listeners.
     * </p>
     */
    public void fireExecuteInfoChangedListener( String updatedPart )
    {
        // EventListenerList stores class and listener pairs in one array, so the loop steps back
        // by two; the most recently added listener is notified first.
        Object[] listeners = executeInfoChangedListenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if ( listeners[i] == ExecuteInfoChangedListener.class )
            {
                ((ExecuteInfoChangedListener) listeners[i + 1]).onExecuteInfoUpdated( updatedPart );
            }
        }
    }

}
