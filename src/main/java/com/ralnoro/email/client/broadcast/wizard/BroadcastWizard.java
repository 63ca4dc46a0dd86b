/*
 * Builds and runs a multi-page wizard that collects the settings for a new broadcast and then
 * opens it through the summary page. The constructors first gather the data source panels, and
 * objinit then checks the server, loads the configuration and preferences, and calls wizinit.
 * wizinit creates every page, registers it with a WATransitionWizardModel, and installs a table of
 * named transitions that chooses the next page from the current page and an outcome string. Many
 * pages register as NewBroadcastInfoChangeListener and are notified through
 * fireNewBroadcastChangedListener. Finish, cancel and window closing each close the table
 * selector's connection when that panel exists, and show starts a watcher thread that hides an
 * oversized window.
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.BulkEmailWizard;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.execute.DistributionListPanel;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.client.monitor.BulkEmailUserSourcePanel;
import com.ralnoro.email.client.monitor.jdbc.TableSelectorPanel;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.visuals.common.StaticUtils;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.WATransitionWizardModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;

/**
 * This is the main page for the email broadcast wizard.  It is a tabbed pane;
 * each tab is a seperate, logical wizard page.  Depending on what broadcast
 * type is selected, a different set of tabs will be visible.  Some tabs are used
 * by both broadcast types.
 */

public class BroadcastWizard extends BulkEmailWizard
{
	private static final long serialVersionUID = 1L;

	/**
	 * Summary page, assigned in wizinit; onCancel and onFinish call it directly, so both depend on
	 * wizinit having run.
	 */
	protected SummaryPanel final_panel;
	/**
	 * Stores (listener class, listener) pairs; fireNewBroadcastChangedListener reads them back as
	 * a flat array.
	 */
	protected EventListenerList newBroadcastChangeListenerList = new EventListenerList();

	private BulkEmailServer m_emailServer;
	private Properties m_props;
	/**
	 * Created only by the four-argument constructor, so a wizard built from a caller-supplied
	 * panel vector returns null from getNewBroadcast.
	 */
	private NewBroadcastInfo m_newBroadcast = null;
	/**
	 * Set in objinit only when getConfigObject succeeds; on failure it stays null, as does
	 * m_config.
	 */
	private WizardPreferences m_prefs;
    private BulkEmailServerConfig m_config = null;
    /**
     * Created only by the four-argument constructor when HideTables is false; each use is
     * null-checked before closeConnection.
     */
    private TableSelectorPanel m_jdbc_panel;
    private JFrame m_parent = null;
    /**
     * Kept so showTrackingParmPanel can delegate to the tracking page built in wizinit.
     */
    private DynamicContent3Panel m_tracking_panel = null;

	/**
	 * Caches the 'content' image for performance
	 */
	private ImageIcon m_image_content;
	/**
	 * Caches the 'header' image for performance
	 */
	private ImageIcon m_image_header;
	/**
	 * Caches the 'links' image for performance
	 */
	private ImageIcon m_image_links;
	/**
	 * Caches the 'source' image for performance
	 */
	private ImageIcon m_image_source;
	/**
	 * Caches the 'summary' image for performance
	 */
	private ImageIcon m_image_summary;
	/**
	 * Caches the 'track what' image for performance
	 */
	private ImageIcon m_image_track_what;
	/**
	 * Caches the 'type' image for performance
	 */
	private ImageIcon m_image_type;
	/**
	 * Caches the 'new' image for performance
	 */
	private ImageIcon m_image_new;
	/**
	 * Read from the server's HideTables property in both constructors.
	 */
	private boolean m_hide_tables;
	/**
	 * The vector of datasource panels
	 */
	private Vector m_data_sources = null;
	/**
	 * Group passed in by the caller, possibly null; returned unchanged by getInitializedGroup.
	 */
	private BulkEmailBroadcastGroup m_group = null;
	/**
	 * Starts empty and is replaced only by the four-argument constructor; the vector constructor
	 * leaves it empty.
	 */
	private Properties m_server_props = new Properties();
	
	/**
	 * Delegates with no group and the server's own properties.
	 */
	public BroadcastWizard(BulkEmailServer emailServer, JFrame parent) throws Exception
	{
		this(emailServer, parent, (BulkEmailBroadcastGroup)null, emailServer.getServerProperties());
	}

	/**
	 * Assembles the data source panels in a fixed order: table selector unless HideTables, user
	 * source panel if UserSourcePanel, the distribution list panel always, and the MA export panel
	 * if MAWebAppURL is set. wizinit later walks this vector in the same order.
	 */
	public BroadcastWizard(BulkEmailServer emailServer, JFrame parent, BulkEmailBroadcastGroup group, Properties props) throws Exception
	{
		super(parent, "", true);
		
		long stime = System.currentTimeMillis();
		
        // Time to make the current vector of data sources
        // that the other broadcast wizard will use
		
		m_server_props = props;

		// Built before any panel so pages created in wizinit can reach it through getNewBroadcast.
		m_newBroadcast = new NewBroadcastInfo(emailServer, m_server_props);
		m_group = group;
		m_data_sources = new Vector();

		m_props = EmailServerClientUtils.getProperties();
		m_emailServer = emailServer;

		m_hide_tables = ServerProperties.getBoolean(m_emailServer, "HideTables");
		
		m_parent = parent;

		// Tables are offered only when not hidden; the panel's connection must be closed on close,
		// cancel or finish, which is why it is also kept in a field.
		if (m_hide_tables == false)
		{
			m_jdbc_panel = new TableSelectorPanel(new Dimension(425, 200));
			m_data_sources.add(m_jdbc_panel);
		}
		
		if (ServerProperties.getBoolean(m_emailServer, "UserSourcePanel"))
		{
			BulkEmailUserSourcePanel usp = new BulkEmailUserSourcePanel();
			
			m_data_sources.add(usp);
		}

		//
        // Use the last selected distribution list as the initial selection
		// in the distribution list panel.
		//
		
		DistributionListPanel dlp = new DistributionListPanel(emailServer, WizardPreferences.m_prefs.get("LastDistributionList", null), -1);
		
		// The distribution list panel is always present, so this constructor never produces an
		// empty data source vector.
		m_data_sources.add(dlp);
		// Registered here, before the pages, so it also hears broadcast updates.
		addNewBroadcastChangedListener(dlp);
		
		dlp.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
        // Also the MAPanel to allow the user to select
        // an MA Export for the event data source.

		String maWebAppURL = ServerProperties.getProperty(m_emailServer, "MAWebAppURL", null);

		// The MA panel appears only when the server defines MAWebAppURL, and it is seeded with the
		// last business context and export stored in the preferences.
		if (maWebAppURL != null)
		{
			MAExportDefSourcePanel maedsp = new MAExportDefSourcePanel(emailServer, WizardPreferences.m_prefs.get("LastMABusinessContext", null), WizardPreferences.m_prefs.get("LastMAExport", null));
			
			m_data_sources.add(maedsp);
		}
		
		// Called only after every data source is in the vector, because wizinit hands each one the
		// wizard before building the container page.
		objinit();

		// Closing the window hides and disposes it, then releases the table selector's connection
		// if one was created.
		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e) 
			{
				BroadcastWizard.this.setVisible(false);
				BroadcastWizard.this.dispose();
				
				if (m_jdbc_panel != null)
				{
					m_jdbc_panel.closeConnection();
				}
			}
		});
        
		long etime = System.currentTimeMillis();
		
		if (BulkEmailMonitor.m_debug == true)
		{
			System.out.println("NOTE: Wizard initialization took " + (etime - stime) + " milliseconds");
		}
		
		// Packs again after objinit, which already packed once.
		pack();
	}

	/**
	 * Unless NetConservation is true, canUpdate is called first and any exception it throws leaves
	 * the constructor unchanged. A failure fetching the configuration is only printed, so page
	 * building still goes ahead with null configuration and preferences.
	 */
	protected void objinit() throws Exception
	{
		if (ServerProperties.getBoolean(m_emailServer, "NetConservation") == false)
		{
			try
			{
				m_emailServer.canUpdate();
			}
			catch (Exception e)
			{
				throw e;
			}
		}

		try
		{
			m_config = m_emailServer.getConfigObject();
	        m_prefs = new WizardPreferences(m_config);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Pages are built after the configuration fetch so they can read m_config and m_prefs.
		wizinit();

		// A null argument centres the wizard on the screen.
		setLocationRelativeTo(null);

		pack();
		
		// When the parent frame is hidden it is moved to half the wizard's coordinates with zero
		// size; for example, a wizard at (400, 300) places the parent at (200, 150).
		if (m_parent.isVisible() == false)
		{
			Rectangle bounds = this.getBounds();
			
			m_parent.setBounds(bounds.x / 2, bounds.y / 2, 0, 0);
		}
	}

	/**
	 * Constructor with parent frame, email server and a vector of initialized data source panels.
	 * 
	 * @param emailServer BulkEmaiLServer The BulkEmailServer object.
	 * @param parent JFrame The parent JFrame object.
     * @param dsPanels Vector The vector of data source panels.
     * @param group BulkEmailBroadcastGroup The instance of the broadcast group.
	 */
    public BroadcastWizard(BulkEmailServer emailServer, JFrame parent, Vector dsPanels, BulkEmailBroadcastGroup group)
    	throws Exception
    {
    	// Caller supplies already-initialized data source panels; a null or empty vector raises an
    	// Exception whose message comes from WizardError.txt.
    	super(parent, "", true);

		m_group = group;

    	m_emailServer = emailServer;

		m_hide_tables = ServerProperties.getBoolean(m_emailServer, "HideTables");

		m_data_sources = dsPanels;
    	m_parent = parent;

    	m_props = EmailServerClientUtils.getProperties();

		if ( (dsPanels == null) || (dsPanels.size() == 0) )
    	{
			throw new Exception(m_props.getProperty("WizardError.txt"));
    	}

		// m_newBroadcast and m_jdbc_panel are not set on this path before objinit runs.
		objinit();
    }

	/**
	 * Returns the live vector, not a copy.
	 */
	public Vector getDataSources()
	{
		return m_data_sources;
	}

	/**
	 * Get the image, used as a punctuation for steps in the wizard panels.
	 * 
	 * @return ImageIcon The instance of the ImageIcon that is the punctuative image.
	 */
	public ImageIcon getImage()
	{
		return m_image_new;
	}

	/**
	 * Loads the step images, creates every page, and installs the transition table. The last
	 * addTab argument is true only for the summary page, and the ASP pages use the five-argument
	 * form. Each debug message reports the milliseconds spent creating one group of pages.
	 */
	protected void wizinit()
	{
		// get the images for the steps
		try
		{
			// Any failure loading an image is swallowed, leaving that icon and those after it
			// null.
			m_image_new = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_new_broadcast.gif"));
			m_image_source = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_source_location.gif"));
			m_image_header = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_header_information.gif"));
			m_image_type = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_broadcast_type.gif"));
			m_image_content = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_dynamic_broadcast.gif"));
			m_image_track_what = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_data_table.gif"));
			m_image_links = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_links_tracking.gif"));
			m_image_summary = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/gen_summary.gif"));
		}
		catch (Exception e)
		{
		}

		// Every page is added under this one title.
		String title = m_props.getProperty("NewBroadcastWizardTitle.txt");

		WATransitionWizardModel model = new WATransitionWizardModel();
		
		setWizardModel(model);
		
		// wizard pages
		
		long stime = System.currentTimeMillis();

		BroadcastPanel p = new BroadcastPanel(this);

		addTab(title, "broadcast", p, "broadcast", m_image_new, false);

		long etime = System.currentTimeMillis();
		
		if (BulkEmailMonitor.m_debug == true)
		{
			System.out.println("NOTE: Tab 1 of wizard took " + (etime - stime) + " milliseconds.");
		}
		
		stime = System.currentTimeMillis();
		
		// Each element must be a DataSourcePanel or the cast throws; each gets the wizard before
		// the container page is created.
		for (int i = 0; i < m_data_sources.size(); i++)
		{
			DataSourcePanel dp = (DataSourcePanel) m_data_sources.get(i);
			
			dp.setWizard(this);
		}

		DataSourcePanelContainer p2 = new DataSourcePanelContainer(this);

		addTab(title, "dataSource", p2, "dataSource", m_image_source, false);

		etime = System.currentTimeMillis();
		
		if (BulkEmailMonitor.m_debug == true)
		{
			System.out.println("NOTE: Tab 2 of wizard took " + (etime - stime) + " milliseconds.");
		}
		
		stime = System.currentTimeMillis();

		// The header pages are built and registered first, but their tabs are added together
		// further on.
		EmailHeaderPanel p3 = new EmailHeaderPanel(this);
		
		addNewBroadcastChangedListener(p3);
		
		etime = System.currentTimeMillis();
		
		if (BulkEmailMonitor.m_debug == true)
		{
			System.out.println("NOTE: Tab 3 of wizard took " + (etime - stime) + " milliseconds.");
		}
		
		stime = System.currentTimeMillis();

		SMSHeaderPanel s1 = new SMSHeaderPanel(this);

		addNewBroadcastChangedListener(s1);
		
		etime = System.currentTimeMillis();
		
		if (BulkEmailMonitor.m_debug == true)
		{
			System.out.println("NOTE: Tab 4 of wizard took " + (etime - stime) + " milliseconds.");
		}
		
		stime = System.currentTimeMillis();

		// Tabs are added in this order after both header pages exist.
		addTab(title, "emailHeader", p3, "emailHeader", m_image_header, false);
		addTab(title, "smsHeader", s1, "smsHeader", m_image_header, false);

		ContentTypePanel p4 = new ContentTypePanel(this);
		
		addTab(title, "contentType", p4, "contentType", m_image_type, false);

		etime = System.currentTimeMillis();
		
		if (BulkEmailMonitor.m_debug == true)
		{
			System.out.println("NOTE: Tab 5 of wizard took " + (etime - stime) + " milliseconds.");
		}

		stime = System.currentTimeMillis();

		MobileContentPanel mp = new MobileContentPanel(this);
		addTab(title, "mobileContent", mp, "mobileContent", m_image_content, false);
		addNewBroadcastChangedListener(mp);

		StaticContentPanel p5 = new StaticContentPanel(this);

		addTab(title, "staticContent", p5, "staticContent", m_image_content, false);
		
		etime = System.currentTimeMillis();
		
		if (BulkEmailMonitor.m_debug == true)
		{
			System.out.println("NOTE: Tab 6 of wizard took " + (etime - stime) + " milliseconds.");
		}

		stime = System.currentTimeMillis();

		MultiContentPanel mcp = new MultiContentPanel(this);
		addTab(title, "multiContent", mcp, "multiContent", m_image_content, false);
		addNewBroadcastChangedListener(mcp);

		DynamicContent1Panel p6 = new DynamicContent1Panel(this);

		addTab(title, "dynamic1", p6, "dyanmic1", m_image_content, false);

		addNewBroadcastChangedListener(p6);
		
		etime = System.currentTimeMillis();
		
		if (BulkEmailMonitor.m_debug == true)
		{
			System.out.println("NOTE: Tab 7  of wizard took " + (etime - stime) + " milliseconds.");
		}
		
		stime = System.currentTimeMillis();

		DynamicContent2Panel p7 = new DynamicContent2Panel(this);

		addTab(title, "dynamic2", p7, "dyanmic2", m_image_links, false);

		addNewBroadcastChangedListener(p7);
		
		etime = System.currentTimeMillis();
		
		if (BulkEmailMonitor.m_debug == true)
		{
			System.out.println("NOTE: Tab 8 of wizard took " + (etime - stime) + " milliseconds.");
		}
		
		stime = System.currentTimeMillis();

		SMSContentPanel s2 = new SMSContentPanel(this);

		addTab(title, "smsContent", s2, "smsContent", m_image_links, false);
		
		etime = System.currentTimeMillis();
		
		if (BulkEmailMonitor.m_debug == true)
		{
			System.out.println("NOTE: Tab 9 of wizard took " + (etime - stime) + " milliseconds.");
		}
		
		stime = System.currentTimeMillis();

		// Uses the addTab overload without the final flag, as does the admin page below.
		AspParmPanel aspParm = new AspParmPanel(this);

		addTab(title, "aspParm", aspParm, "aspParm", m_image_links);

		addNewBroadcastChangedListener(aspParm);
		
		etime = System.currentTimeMillis();
		
		if (BulkEmailMonitor.m_debug == true)
		{
			System.out.println("NOTE: Tab 10 of wizard took " + (etime - stime) + " milliseconds.");
		}
		
		stime = System.currentTimeMillis();
		
		AspAdminPanel aspAdmin = new AspAdminPanel(this);

		addTab(title, "aspAdmin", aspAdmin, "aspAdmin", m_image_links);

		addNewBroadcastChangedListener(aspAdmin);
		
		etime = System.currentTimeMillis();
		
		if (BulkEmailMonitor.m_debug == true)
		{
			System.out.println("NOTE: Tab 11 of wizard took " + (etime - stime) + " milliseconds.");
		}
		
		stime = System.currentTimeMillis();

		// Stored in a field so showTrackingParmPanel can query it later.
		m_tracking_panel = new DynamicContent3Panel(this);

		addTab(title, "dynamic3", m_tracking_panel, "dyanmic3", m_image_track_what, false);

		addNewBroadcastChangedListener(m_tracking_panel);
		
		etime = System.currentTimeMillis();
		
		if (BulkEmailMonitor.m_debug == true)
		{
			System.out.println("NOTE: Tab 12 of wizard took " + (etime - stime) + " milliseconds.");
		}
		
		stime = System.currentTimeMillis();

		TextContentPanel textP = new TextContentPanel(this);

		addTab(title, "text", textP, "text", m_image_links, false);

		addNewBroadcastChangedListener(textP);
		
		etime = System.currentTimeMillis();
		
		if (BulkEmailMonitor.m_debug == true)
		{
			System.out.println("NOTE: Tab 13 of wizard took " + (etime - stime) + " milliseconds.");
		}
		
		stime = System.currentTimeMillis();

		AolContentPanel aolP = new AolContentPanel(this);

		addTab(title, "aol", aolP, "aol", m_image_links, false);

		addNewBroadcastChangedListener(aolP);
		
		etime = System.currentTimeMillis();
		
		if (BulkEmailMonitor.m_debug == true)
		{
			System.out.println("NOTE: Tab 14 of wizard took " + (etime - stime) + " milliseconds.");
		}

		stime = System.currentTimeMillis();

		final_panel = new SummaryPanel(this);

		// The summary page is the only one added with the final flag true.
		addTab(title, "summary", final_panel, "summary", m_image_summary, true);

		addNewBroadcastChangedListener(final_panel);
		
		etime = System.currentTimeMillis();
		
		if (BulkEmailMonitor.m_debug == true)
		{
			System.out.println("NOTE: Tab 15 of wizard took " + (etime - stime) + " milliseconds.");
		}
		
		stime = System.currentTimeMillis();

		// Added after the summary page but reached only through the aspParm "wappy" transition.
		WapVariablesPanel wapVars = new WapVariablesPanel(this);
		
		addTab(title, "wapVars", wapVars, "wapVars", m_image_links, false);

		addNewBroadcastChangedListener(wapVars);
		
		etime = System.currentTimeMillis();
		
		if (BulkEmailMonitor.m_debug == true)
		{
			System.out.println("NOTE: Tab 16 of wizard took " + (etime - stime) + " milliseconds.");
		}

		// Each row is {from page, outcome, to page}. The three emailHeader outcomes are looked up
		// in m_props when the table is built, so they follow the loaded text properties. One
		// traced path is broadcast, NEXT to contentType, "email" to emailHeader, the Dynamic.txt
		// value to dynamic1, "html" to dynamic2, "tracked" to dynamic3, and NEXT to summary.
		String[][] saTransitions = {

		{ "broadcast", "NEXT", "contentType" },
		{ "contentType", "data", "dataSource" },
		{ "contentType", "email", "emailHeader" },
		{ "contentType", "sms", "smsHeader" },
		{ "contentType", "aspWithAdmin", "aspAdmin" },
		{ "contentType", "aspNoAdmin", "aspParm" },

		{ "dataSource", "email", "emailHeader" },
		{ "dataSource", "sms", "smsHeader" },
		{ "dataSource", "aspWithAdmin", "aspAdmin" },
		{ "dataSource", "aspNoAdmin", "aspParm" },

		{ "aspAdmin", "NEXT", "aspParm" },

		{ "aspParm", "noWappy", "summary" },
		{ "aspParm", "wappy", "wapVars" },
		{ "wapVars", "NEXT", "summary" },

		{ "emailHeader", m_props.getProperty("Static.txt"), "staticContent" }, // static content

		{ "emailHeader", m_props.getProperty("Dynamic.txt"), "dynamic1" }, // dynamic content

		{ "emailHeader", m_props.getProperty("MultiChannel.txt"), "multiContent" }, // multichannel content

		{ "dynamic1", "html", "dynamic2" }, // dynamic content
		{ "dynamic1", "aol", "aol" }, // dynamic content
		{ "dynamic1", "text", "text" }, // dynamic content
		{ "dynamic1", "no_html", "summary" }, // email, no html

		{ "multiContent", "html", "dynamic2" }, // multichannel content
		{ "multiContent", "text", "text" }, // multichannel content
		{ "multiContent", "mobile", "mobileContent" }, // multichannel content
		{ "multiContent", "no_html", "summary" }, // multichannel content

		{ "dynamic2", "aol", "aol" }, // dynamic content
		{ "dynamic2", "text", "text" }, // dynamic content
		{ "dynamic2", "tracked", "dynamic3" }, // dynamic content -- tracking done, show 3rd panel
		{ "dynamic2", "mobile", "mobileContent" }, // dynamic content - mobile content...
		{ "dynamic2", "not_tracked", "summary" }, // dynamic content -- no tracking done, skip 3rd panel

		{ "text", "aol", "aol" }, // text content (from dynamic1)
		{ "text", "tracked", "dynamic3" }, // text+dynamic content -- tracking done, show 3rd panel
		{ "text", "mobile", "mobileContent" }, // text+mobile - mobile content...
		{ "text", "not_tracked", "summary" }, // text -- no tracking done, skip 3rd panel

		{ "aol", "tracked", "dynamic3" }, // aol content (from dynamic1)
		{ "aol", "not_tracked", "summary" }, // aol -- no tracking done, skip 3rd panel

		{ "mobileContent", "tracked", "dynamic3" }, // mobile+Text, and tracking -- table selection next
		{ "mobileContent", "not_tracked", "summary" }, // Mobile... no tracking

		{ "smsHeader", "NEXT", "smsContent" },
		{ "smsContent", "NEXT", "summary" },

		{ "dynamic3", "NEXT", "summary" },

		{ "staticContent", "NEXT", "summary" },

		};

		model.addTransitions(saTransitions);
	}

	/**
	 * Lets the summary page cancel, closes the table connection if one was opened, and always
	 * allows the wizard to close.
	 */
	protected boolean onCancel()
	{
		final_panel.Cancel();
		
        if (m_jdbc_panel != null)
        {
            m_jdbc_panel.closeConnection();
        }
		
		return true; // goodbye!!!
	}

	/**
	 * If the summary data fails validation, false is returned and the wizard stays open. Otherwise
	 * the summary finishes, the connection closes, and the broadcast is opened while the wizard is
	 * busy. An opening error is shown in a dialog, and true is still returned.
	 */
	protected boolean onFinish()
	{
		if (final_panel.validateData())
		{

			final_panel.Finish();

			if (m_jdbc_panel != null)
            {
                m_jdbc_panel.closeConnection();
            }
            
			setBusy(true);

			try
			{
				final_panel.openBroadcast();
			}
			catch (Exception e)
			{
				EmailServerClientUtils.postExceptionDialog(this, e);
			}

			// Runs after an error as well, so the wizard is always unlocked.
			setBusy(false);

			return true; // good bye!!
		}
		else
			return false;
	}

	protected void onHelp()
	{
	}

	/**
	 * Places the window's centre at the screen's centre; for a 400x300 window on a 1280x1024
	 * screen the location is (440, 362).
	 */
	public void centerWindow(Window window)
	{
		Dimension size = window.getSize();
		Dimension screenSize = window.getToolkit().getScreenSize();

		window.setLocation((screenSize.width / 2 - (size.width / 2)), (screenSize.height / 2 - (size.height / 2)));
	}

	/**
	 * Gets the parent frame.
	 * 
	 * @param comp
	 *            Component the component
	 * @return Frame the java.awt.Frame object that is the parent of the component passed in.
	 */

	public Frame getParentFrame(Component comp)
	{
		// Walks up getParent from the component itself until a Frame is found, and returns null if
		// none is.
		Frame parentFrame = null;
		Component parent = comp;
		while (parent != null)
		{
			if (parent instanceof Frame)
			{
				parentFrame = (Frame) parent;
				// Clearing parent ends the loop once a Frame is found.
				parent = null;
			}
			else
			{
				parent = parent.getParent();
			}
		}
		return parentFrame;
	}

    /**
     * Adds the specified {@link NewBroadcastInfoChangeListener}.
     * 
     * @param l
     *            the <code>NewBroadcastInfoChangeListener</code> to add.
     *            
     */
    
    public void addNewBroadcastChangedListener(NewBroadcastInfoChangeListener l)
    {
    	newBroadcastChangeListenerList.add(NewBroadcastInfoChangeListener.class, l);
    }

    /**
     * Removes the specified {@link NewBroadcastInfoChangeListener}.
     * 
     * @param l
     *            the <code>NewBroadcastInfoChangeListener</code> to remove.
     * 
     */
    
    public void removeNewBroadcastChangedListener(NewBroadcastInfoChangeListener l)
    {
    	newBroadcastChangeListenerList.remove(NewBroadcastInfoChangeListener.class, l);
    }

    /** Tell all listeners that have registered interest for
     * notification on this event type that the data has been
     * changed.
     * 
     */
    
    public void fireNewBroadcastChangedListener(String updatedPart)
    {
        // EventListenerList returns a flat array of class/listener pairs. Stepping by two from the
        // end notifies listeners in reverse order of registration; with three listeners the array
        // has length 6 and i takes 4, 2 and 0.
        Object[] listeners = this.newBroadcastChangeListenerList.getListenerList();
        
        for ( int i = listeners.length - 2; i >= 0; i -= 2 )
		{
            if ( listeners[i] == NewBroadcastInfoChangeListener.class )
            {
                ((NewBroadcastInfoChangeListener)listeners[i + 1]).onNewBroadcastUpdated(updatedPart);
            }
        }
    }
	
	public BulkEmailServer getBulkEmailServer()
	{
		return m_emailServer;
	}

	public NewBroadcastInfo getNewBroadcast()
	{
		return m_newBroadcast;
	}

	public WizardPreferences getWizardPreferences()
	{
		return m_prefs;
	}
    
    public BulkEmailServerConfig getServerConfigObject()
    {
        return m_config;
    }
    
    /**
     * Locks or unlocks the wizard; on unlocking, the navigation buttons are refreshed to match the
     * current page.
     */
    public void setBusy(boolean busy)
    {
        StaticUtils.setBusyAndLocked(this, busy);
        
        if ( busy == false )
        {
            updateNavigationButtons();
        }
    }
    
    public BulkEmailBroadcastGroup getInitializedGroup()
    {
        return this.m_group;
    }
    
    public Properties getServerProperties()
    {
        return this.m_server_props;
    }
    
    /**
     * Depends on the tracking page built in wizinit.
     */
    public boolean showTrackingParmPanel()
    {
        return m_tracking_panel.showTrackingParmPanel();
    }

    /**
     * Set only by SizingHack when it hides an oversized wizard; read through sizingFailed.
     */
    private boolean m_size_failed = false;
    
    /**
     * Hides the wizard if it comes up with an anomalous size shortly after being shown.
     */
    private class SizingHack extends Thread
    {
    	  public void run() 
    	  {
    		  try
    		  {
    			  Object waitObject = new Object();
    			  
    			  synchronized (waitObject)
    			  {
    				  // A timed wait on a private object serves as the delay, since nothing else
    				  // can notify it.
    				  waitObject.wait(500);
    			  }
    			  
    			  Dimension d = getSize();
    			
    			  if ((d.height > 2048) || (d.width > 2048))
    			  {
    				  System.out.println("NOTE: Anomalous wizard size detected, try it again.");
    				  m_size_failed = true;
    				  setVisible(false);
    			  }
    		  }
    		  catch (Exception e)
    		  {
    			  // Errors, including an interrupted wait, are only printed.
    			  e.printStackTrace();
    		  }
    	  }
    }

    /**
     * Lets a caller see whether the watcher hid the wizard.
     */
    public boolean sizingFailed()
    {
		return m_size_failed;
    }
    
    /**
     * Boolean.getBoolean is true only when the system property PreventSizingHack is set to "true"
     * in any case. The watcher is started before super.show, so its delay runs whether or not
     * super.show blocks.
     */
    public void show()
    {
        if (Boolean.getBoolean("PreventSizingHack") == false)
        {
        	Thread t = new SizingHack();
        	
        	t.start();
        }
        
    	super.show();
    }
}
