/*
 * Builds a four-page wizard (general, target, schedule, summary) for creating one RSS feed item
 * and holds the state those pages share. The constructor creates the NewFeedItemInfo and stores
 * the server, parent frame and preselected feeds. It then runs init, which checks the server,
 * creates the preferences and calls wizinit to construct each page with this wizard, so the pages
 * can read that state through the getters. Pages report edits through fireFeedItemChangedListener,
 * with the summary page as the registered listener, and finishing is allowed only when the summary
 * validates.
 */
package com.ralnoro.email.client.rss.wizard;

import com.ralnoro.email.client.BulkEmailWizard;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.client.rss.SchedulePanel;
import com.ralnoro.email.rmi.BulkEmailServer;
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
import javax.swing.event.EventListenerList;

/*
 * Class: FeedItemWizard
 * Description: Wizard for creating a new RSS feed item. The wizinit() method
 * creates the general, target, schedule and summary tabs and their transitions.
 */

public class FeedItemWizard extends BulkEmailWizard {

	private static final long serialVersionUID = 1L;
	private NewFeedItemInfo m_newFeedItem = null;
	protected SummaryPanel final_panel;
	protected EventListenerList newFeedItemChangeListener = new EventListenerList();
	private BulkEmailServer m_emailServer;
	private Properties m_props;
	private FeedItemWizardPreferences m_prefs;
	private JFrame m_parent = null;
	private ImageIcon m_image_links;
	private Vector m_feeds = null;

	/**
	 * Propagates whatever init throws, so a failed server check stops the wizard from being built.
	 */
	public FeedItemWizard(BulkEmailServer emailServer, JFrame parent, Vector feeds) throws Exception {
		super(parent, "", true);
		long stime = System.currentTimeMillis();
		// Created before init because the general and target pages fetch it through getNewFeedItem
		// while wizinit constructs them.
		m_newFeedItem = new NewFeedItemInfo(emailServer);
		m_props = EmailServerClientUtils.getProperties();
		m_emailServer = emailServer;
		m_parent = parent;
		// Stored before init because the target page reads getFeeds during construction to
		// preselect rows.
		m_feeds = feeds;
		init();
		// Closing the window hides and disposes the wizard.
		addWindowListener(new WindowAdapter() {   
			public void windowClosing(WindowEvent e) {
				setVisible(false);
				dispose();
		}});
		
		long etime = System.currentTimeMillis();
		if (BulkEmailMonitor.m_debug)
			System.out.println("NOTE: Wizard initialization took " + (etime - stime) + " milliseconds");
		pack();
		Dimension d = getSize();
		d = getSize();
		// The resize to 800 by 600 sits inside the debug check, so an oversize wizard is shrunk
		// only when debugging is on.
		if (d.getHeight() > 1000 || d.getWidth() > 1000) {
			if (BulkEmailMonitor.m_debug) {
				System.out.println("WARNING: We are too big, resizing.");
				this.setSize(800, 600);
			}
		}
		if (BulkEmailMonitor.m_debug)
			System.out.println("NOTE: Size is " + this.getSize());
	}

	private void init() throws Exception {
		// When NetConservation is false, canUpdate is called and any exception it raises leaves
		// the constructor; when it is true, no check is made.
		if (!ServerProperties.getBoolean(m_emailServer, "NetConservation")) {
			try {
				m_emailServer.canUpdate();
			} catch (Exception e) {
				throw e;
			}
		}
		// Must exist before wizinit, because GeneralPanel reads the preferences in its constructor
		// to prefill its fields.
		m_prefs = new FeedItemWizardPreferences();
		
		wizinit(); 
		
		setLocationRelativeTo(null);
		
		this.pack();

		// If the parent frame is hidden, move it relative to this wizard
		if (!m_parent.isVisible()) {
			Rectangle bounds = this.getBounds();
			// The hidden parent is placed at half the wizard's coordinates with zero size; a
			// wizard at (400, 300) puts it at (200, 150).
			m_parent.setBounds(bounds.x / 2, bounds.y /2, 0, 0);
		}
}
	
	public ImageIcon getImage() {
		return m_image_links;
	}
	
	protected void wizinit() {

		// A failure to load the icon is ignored, leaving m_image_links null for every tab and for
		// getImage.
		try {
			m_image_links = new ImageIcon(XMLUtility.urlFromFile(
					"com/ralnoro/email/client/res/email_links_tracking.gif"));
		} catch (Exception e) {}

		String title = m_props.getProperty("NewFeedItemWizardTit.txt");
		WATransitionWizardModel model = new WATransitionWizardModel();

		setWizardModel(model);
		
		long stime = System.currentTimeMillis();
		// Pages are built in tab order, and each constructor reads shared state from this wizard,
		// which is why the fields above must already be set.
		GeneralPanel p = new GeneralPanel(this);
		addTab(title, "general", p, "general", m_image_links, false);
		long etime = System.currentTimeMillis();
		if (BulkEmailMonitor.m_debug)
			System.out.println("NOTE: Tab 1 of wizard took " + (etime - stime) + " milliseconds.");
				
		stime = System.currentTimeMillis();
		FeedDefinitionTargetPanel targ = new FeedDefinitionTargetPanel(this);
		addTab(title, "target", targ, "target", m_image_links, false);
		etime = System.currentTimeMillis();
		if (BulkEmailMonitor.m_debug)
			System.out.println("NOTE: Tab 2 of wizard took " + (etime - stime) + " milliseconds.");

		stime = System.currentTimeMillis();		
		SchedulePanel sched = new SchedulePanel(this, m_emailServer, null, null, true);
		addTab(title, "sched", sched, "sched", m_image_links, false);
		etime = System.currentTimeMillis();
		if (BulkEmailMonitor.m_debug)
			System.out.println("NOTE: Tab 3 of wizard took " + (etime - stime) + " milliseconds.");

		final_panel = new SummaryPanel(this);
		addTab(title, "summary", final_panel, "summary", m_image_links, true);		
		// Registering the summary page lets the general and target pages refresh it when they
		// validate.
		this.addFeedItemChangedListener(final_panel);
		etime = System.currentTimeMillis();
		if (BulkEmailMonitor.m_debug)
			System.out.println("NOTE: Tab 4 of wizard took " + (etime - stime) + " milliseconds.");
		
		stime = System.currentTimeMillis();		
		// Each row reads source page, action, destination page: general and target advance on
		// NEXT, while the schedule page reaches the summary through the "summary" action.
		String sa_trans[][] = { 
				{ "general", "NEXT", "target" },
				{ "target", "NEXT", "sched" },
				{ "sched", "summary", "summary" }
		};
		model.addTransitions(sa_trans);
	}
	
	/**
	 * Cancelling is delegated to the summary page and is always allowed.
	 */
	protected boolean onCancel() {
		final_panel.Cancel();
		return true;
   }

	protected boolean onFinish() {	
		/* Don't let the user finish unless the final_panel can also 
		 * return true from validateData()
		 */
		if (final_panel.validateData()) {
			final_panel.Finish();
			return true;
		}
		return false;
  }
	
	protected void onHelp() {}
	
	/**
	 * Centres the window on screen; for example, a 600 by 400 window on a 1920 by 1080 screen is
	 * placed at (660, 340).
	 */
	public void centerWindow(Window window) {
      Dimension size = window.getSize();
      Dimension screenSize = window.getToolkit().getScreenSize();
      window.setLocation(screenSize.width / 2 - size.width / 2, 
      		screenSize.height / 2 - size.height / 2);
	}
	
	/**
	 * Walks up from comp itself through its parents and returns the first Frame, or null if the
	 * chain ends without one.
	 */
	public Frame getParentFrame(Component comp) {
		Frame parentFrame = null;

		Component parent = comp;
		while (parent != null) {
			if (parent instanceof Frame) {
				parentFrame = (Frame) parent;
				parent = null;
			} else
				parent = parent.getParent();
		}

		return parentFrame;
	}
	
	public void addFeedItemChangedListener(NewFeedItemInfoChangeListener l) {
		newFeedItemChangeListener.add(NewFeedItemInfoChangeListener.class, l);
	}

	public void removeFeedItemChangedListener(
			NewFeedItemInfoChangeListener l) {
		newFeedItemChangeListener.remove(NewFeedItemInfoChangeListener.class, l);
	}

	/**
	 * EventListenerList stores pairs of class and listener, so the loop steps by two from the end,
	 * and the most recently added listener is notified first.
	 */
	public void fireFeedItemChangedListener(String updatedPart) {
		Object[] listeners = newFeedItemChangeListener.getListenerList();
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i]==NewFeedItemInfoChangeListener.class) {
				((NewFeedItemInfoChangeListener)listeners[i+1]).onNewFeedItemUpdated(updatedPart);
			}
		}
	}

	public BulkEmailServer getBulkEmailServer() {
		return m_emailServer;
	}

	public NewFeedItemInfo getNewFeedItem() {
		return m_newFeedItem;
	}

	public FeedItemWizardPreferences getWizardPreferences() {
		return m_prefs;
	}

	/**
	 * Navigation buttons are refreshed only when the busy state is cleared.
	 */
	public void setBusy(boolean busy) {
		StaticUtils.setBusyAndLocked(this, busy);
		if (!busy)
			this.updateNavigationButtons();
	}

	public Vector getFeeds() {
		return m_feeds;
	}
}
