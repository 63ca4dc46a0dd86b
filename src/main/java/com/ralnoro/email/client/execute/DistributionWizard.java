/*
 * Runs a three-step wizard that creates one new distribution list and saves it together with the
 * existing lists. wizinit builds a DistributionListImpl with a unique default name, hands it to
 * the general, elements and variables tabs, and links the tabs in order. The tabs reach each
 * other's data through this class as their DistributionEditor; for example, the variables tab's
 * validateData asks it for the elements, the selected variables and the server. onFinish
 * validates, copies the tabs' values into the new list, appends it to the shared list Vector and
 * sends the whole Vector to the server.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.BulkEmailWizard;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.DistributionList;
import com.ralnoro.email.rmi.DistributionListImpl;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.WAPropertyTab;
import com.ralnoro.workspace.WATransitionWizardModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * This is a wizard that walks a user through the steps necessary to 
 * construct and save a distribution list. 
 *
 */
public class DistributionWizard extends BulkEmailWizard implements DistributionEditor {

	private static final long serialVersionUID = 1L;
	private Properties m_props;
	private BulkEmailServer emailServer = null;
	protected static Preferences m_prefs = Preferences.userNodeForPackage(DistributionWizard.class);
	private Component m_parent = null;
	private ImageIcon m_image = null;
	/**
	 * Existing lists, used for the name check in wizinit and extended by onFinish; it is not null
	 * after construction.
	 */
	private Vector m_lists = null;
	
	DistributionGeneralTab m_general = null;
	DistributionElementsTab m_elements = null;
	DistributionVariablesTab m_variables = null;
	
	/**
	 * The list being built; the tabs hold the same object, and onFinish overwrites its fields from
	 * the tabs before saving.
	 */
	DistributionList m_new_list = null;
	
	
	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param emailServer
	 * @param dlists
	 * @throws Exception
	 */
	public DistributionWizard(Frame parent, BulkEmailServer emailServer, Vector dlists) throws Exception {
		super(parent,true);
		this.emailServer = emailServer;
		m_parent = parent;
		m_lists = dlists;
		// A null argument is replaced with an empty Vector, so listExists and the add in onFinish
		// need no null checks.
		if (m_lists == null)
			m_lists = new Vector();
		m_props = EmailServerClientUtils.getProperties();
		init();
		
		// The listener only hides and disposes the window; it does not call onFinish.
		addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					setVisible(false);
					dispose();
			}
		});
		
	}
	
	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param emailServer
	 * @param dlists
	 * @throws Exception
	 */
	public DistributionWizard(Dialog parent, BulkEmailServer emailServer, Vector dlists) throws Exception {
		// Same steps as the Frame constructor; only the owner type differs.
		super(parent,true);
		this.emailServer = emailServer;
		m_parent = parent;
		m_lists = dlists;
		if (m_lists == null)
			m_lists = new Vector();
		m_props = EmailServerClientUtils.getProperties();
		init();
		
		addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					setVisible(false);
					dispose();
			}
		});
		
	}
		
	/**
	 * init
	 * 
	 * @throws Exception
	 */
	private void init() throws Exception {
		// Tabs are built before pack so the packed size accounts for them.
		wizinit();
		setLocationRelativeTo(m_parent);
		pack();
		// With a hidden parent, as in main, the parent is moved to half the wizard's position with
		// zero size; a wizard at (400, 300) puts the parent at (200, 150).
		if (!m_parent.isVisible()) {
			Rectangle bounds = getBounds();
			m_parent.setBounds(bounds.x/2, bounds.y/2, 0, 0);
		}
	}
	
	/** 
	 * getImage
	 * 
	 * @return
	 */
	public ImageIcon getImage() {
		return m_image;
	}


	/**
	 * wizinit
	 */
	protected void wizinit()
	{
        try {
            // If the image cannot be loaded, m_image stays null and the tabs are added with a null
            // icon.
            m_image = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_broadcast_type.gif"));
        }
        catch (Exception e) {
        }

		String title = m_props.getProperty("NewDistributionWizard.txt");

		WATransitionWizardModel model = new WATransitionWizardModel();
		setWizardModel(model);
		
		DistributionList nl = new DistributionListImpl();
		m_new_list = nl;
		String name = m_props.getProperty("NewDistributionList.txt");
		// Tries the base name, then "base (1)", "base (2)" and so on, comparing case-insensitively
		// against existing lists; with base text "New List", and "New List" and "New List (1)"
		// present, the result is "New List (2)". If the check throws, the last name tried is kept.
		int count = 1;
		try {
			while (listExists(name)) name =  m_props.getProperty("NewDistributionList.txt") + " (" + count++ + ")";
		} catch (Exception e) {}
		nl.setName(name);
		nl.setDescription(m_props.getProperty("NewDistributionListDesc.txt"));
		// All three tabs share nl, the same object that onFinish later fills in.
		m_general = new DistributionGeneralTab(this, nl, m_props.getProperty("NewDistributionWizardLabel.txt"));
		
		m_elements = new DistributionElementsTab(this, nl);
		m_variables = new DistributionVariablesTab(this, nl);
		
		// The keys first, second and third given to addTab are the same names used in the
		// transition table below.
		containerPanel ct = new containerPanel(m_general);
		addTab(title,"first",ct,"first", m_image, false);
		ct = new containerPanel(m_elements);
		addTab(title,"second",ct,"second", m_image, false);
		ct = new containerPanel(m_variables);
		addTab(title,"third",ct,"third", m_image, true);

		// Each row gives a tab key, the NEXT event and the following tab key, linking the three
		// tabs in order.
		String[][] transitions = {
				{ "first","NEXT","second" },
				{ "second","NEXT","third" }
			};
		model.addTransitions(transitions);
	}

	/**
	 * onCancel
	 */
	protected boolean onCancel()
	{
		return true;
	}

	/**
	 * onFinish
	 */
	protected boolean onFinish()
	{
		// Validation runs before any field is written, so a rejected finish leaves the new list
		// and m_lists untouched.
		if (!(m_variables.validateData())) return false;
		m_new_list.setElements(getElements());
		m_new_list.setAddressVariable(getAddressVariable());
		// Name and description are read again from the general tab, replacing the defaults set in
		// wizinit.
		m_new_list.setName(m_general.getListName());
		m_new_list.setDescription(m_general.getListDescription());
		m_new_list.setLogicalVariables(m_variables.getVariables());
		m_new_list.setResponseTable(m_general.getResponseTable());
		m_new_list.setBroadcastTypes(m_general.getBroadcastTypes());
		m_new_list.setTrackedVariables(m_variables.getSelectedVariables());
		// The list is appended before the save, so it stays in m_lists even if the server call
		// fails; a failure only shows an exception dialog, and the method still returns true.
		m_lists.add(m_new_list);
		try {
			emailServer.setDistributionLists(m_lists);
		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this,e);
		}
		return true;
	}

	/**
	 * onHelp
	 */
	protected void onHelp()
	{
	}
	
	
	/**
	 * centerWindow
	 * 
	 * @param window
	 */
	public void centerWindow(Window window) {

	    Dimension size = window.getSize();
	    Dimension screenSize = window.getToolkit().getScreenSize();

	    // Subtracts half the window from half the screen: a 500x400 window on a 1920x1080 screen
	    // is placed at (710, 340).
	    window.setLocation(screenSize.width / 2 - size.width / 2, screenSize.height / 2 - size.height / 2);

	}

	/**
	 * getParentFrame
	 * 
	 * @param comp
	 * 
	 * @return
	 */
	public Frame getParentFrame(Component comp) {

	    // Walks up the parent chain and stops at the first Frame; returns null if comp is null or
	    // no ancestor is a Frame.
	    Frame parentFrame = null;

	    Component parent = comp;
	    while (parent != null) {
	        if (parent instanceof Frame) {
	            parentFrame = (Frame) parent;
	            parent = null;
	        } else {
	            parent = parent.getParent();
	        }
	    }
	    return parentFrame;
	}

	/**
	 * setBusy
	 * 
	 * @param busy
	 */
	public void setBusy(boolean busy) {

	    // A null cursor when not busy lets each component fall back to its parent's cursor.
	    Cursor c = null;
	    if (busy)
			c = new Cursor(Cursor.WAIT_CURSOR);
	    else
	        c = null;

		this.setCursor(c);
		setLocked(busy, getContentPane(), c);
		// Navigation buttons are updated only when unlocking, after setLocked has re-enabled the
		// components.
		if (!busy)
			updateNavigationButtons();
	}

	/**
	 * setLocked
	 * 
	 * @param locked
	 * @param c
	 * @param cursor
	 */
	public void setLocked(boolean locked, Container c, Cursor cursor) {

	    // Depth-first: children are handled before their container, and every nested Container
	    // gets the same enabled state and cursor.
	    Component[] comp = c.getComponents();
	    for (int i = 0; i < comp.length; i++) {
	        if (comp[i] instanceof Container)
	            setLocked(locked, (Container) comp[i], cursor);
	    }
	    c.setEnabled(!locked);
	    c.setCursor(cursor);
	}

	/**
	 * main
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		
		try {
			// The frame is never shown, so init takes its hidden-parent branch; the server here is
			// null.
			JFrame f = new JFrame();
			DistributionWizard w = new DistributionWizard(f, null, null);
			w.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * getDialog
	 */
	public JDialog getDialog() {
		return this;
	}

	/**
	 * setVariables
	 * 
	 * @param v
	 */
	public void setVariables(Vector v) {
		// Delegates to the variables tab, which keeps its row selection and address choice where
		// names still match.
		m_variables.setVariables(v);
	}

	/**
	 * getVariables
	 * 
	 * @return
	 */
	public Vector getVariables() {
		return m_variables.getVariables();
	}
	
	/**
	 * Panel that wraps a wizard tab at a fixed preferred size
	 */
	private class containerPanel extends WAPropertyTab {
		
		private static final long serialVersionUID = 1L;
		WAPropertyTab m_tab = null;
		
		public containerPanel(WAPropertyTab tab) {
			m_tab = tab;
			GridBagConstraints c = new GridBagConstraints();
			// The wrapped tab gets a 500x400 preferred size, so pack in init sizes the wizard from
			// that.
			m_tab.setPreferredSize(new Dimension(500,400));
			setLayout(new GridBagLayout());
			c.insets = new Insets(15,5,0,5);
			add(m_tab,c);
		}

        /**
         * validateData
         */
        public boolean validateData() {
        	// Passes validation straight through to the wrapped tab.
        	return m_tab.validateData();
        }
	}

	/**
	 * Get the emailServer
	 * 
	 * @return
	 */
	public BulkEmailServer getServerInterface() {
		return emailServer;
	}

	/**
	 * Get the variables
	 */
	public Vector getSelectedVariables() {
		// DistributionVariablesTab.validateData calls this through its DistributionEditor parent,
		// so the result is that tab's own selection.
		return m_variables.getSelectedVariables();
	}

	/**
	 * Get the email recipient list elements
	 */
	public Vector getElements() {
		return m_elements.getElements();
	}

	
	/* (non-Javadoc)
	 * @see com.ralnoro.email.client.execute.DistributionEditor#getAddressVariable()
	 */
	public String getAddressVariable() {
		return m_variables.getAddressVariable();
	}

	/**
	 * @see com.ralnoro.email.client.execute.DistributionEditor#getDistributionLists()
	 */
	public Vector getDistributionLists() {
		// Returns the same Vector that onFinish appends to, not a copy.
		return m_lists;
	}

	/**
	 * Determine whether list name exists among the distribution lists
	 * @param name
	 * @return
	 */
	private boolean listExists(String name) {
		// Compares each entry's toString with name, ignoring case.
		for (int i = 0; i < m_lists.size(); i++) {
			if (m_lists.get(i).toString().equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

}
