/*
 * Shows the server's ASP providers in a single-selection list with Add, Edit, Remove and Duplicate
 * buttons. The constructor gets the provider manager from the server, builds and fills the list,
 * then enables the buttons to match the selection. Each button handler works through the manager:
 * Add and Edit open a PropertiesDialog, while Remove asks for confirmation and Duplicate asks for
 * a new name. Each handler then reloads the whole list from the manager, so the display matches
 * the server's state. Selection changes affect only the enabled state of the three selection
 * buttons.
 */
package com.ralnoro.email.client.asp;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.asp.AspProvider;
import com.ralnoro.email.rmi.asp.AspProviderManager;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * AspPanel creates a list of active ASP providers which
 * can then be edited, deleted or added to.
 */
public class AspPanel extends JPanel
	implements ActionListener, ListSelectionListener
{
	static final private long serialVersionUID = 1L;

	// GUI elements
	private JPanel			mainPanel=null;
	private Properties		m_props = EmailServerClientUtils.getProperties();
	private JLabel			header=null;
	private JScrollPane		scrolledPane=null;
	private JList			aspList=null;
	private JPanel			buttonPanel=null;
	private JButton			addButton=null;
	private JButton			removeButton=null;
	private JButton			modifyButton=null;
	private JButton			duplicateButton=null;


	/**
	 * Source of the provider list and target of all add, remove and new-provider calls; it is set
	 * once in the constructor.
	 */
	private AspProviderManager	aspManager=null;
	private BulkEmailServer		m_server=null;


	/**
	 * Panel constructor that takes the BulkEmailServer interface
	 */
	public AspPanel(BulkEmailServer besIface)
	{
		m_server = besIface;

		// Initialize the ASP provider manager
		try {
			// initWindow runs only after the manager is fetched, because populateList reads the
			// providers from it.
			aspManager=m_server.getAspProviderManager();
			initWindow();
		} catch(Exception e) {
			e.printStackTrace();
		}

		// Called after initWindow, so the buttons start disabled while nothing is selected.
		setButtonStates();

		// Cannot append multiple selections
		aspList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}


	/**
	 * Initialize the GUI
	 */
	private void initWindow()
		throws Exception
	{
		// Set the look and feel
		EmailServerClientUtils.setLookAndFeel(this);

		// The panel itself is the main panel; layoutWidgets uses this alias.
		mainPanel=this;
		mainPanel.setPreferredSize(new Dimension(500, 425));

		header=new JLabel(m_props.getProperty("AspProviderDefinitions.txt"));

		aspList=new JList();
		aspList.setCellRenderer(new AspRenderer());
		// Selection changes call valueChanged, which updates the buttons.
		aspList.addListSelectionListener(this);

		aspList.setCellRenderer(new MyRenderer());

		scrolledPane=new JScrollPane(aspList);
		scrolledPane.setPreferredSize(new Dimension(350, 300));

		buttonPanel=new JPanel();
		addButton=new JButton(m_props.getProperty("SMTP.Add.txt"));
		duplicateButton=new JButton(m_props.getProperty("DuplicateButton.txt"));
		removeButton=new JButton(m_props.getProperty("SMTP.Remove.txt"));
		modifyButton=new JButton(m_props.getProperty("SMTP.Edit.txt"));

		// Add event handlers
		removeButton.addActionListener(this);
		addButton.addActionListener(this);
		modifyButton.addActionListener(this);
		duplicateButton.addActionListener(this);

		// The widgets created above are laid out first, and then the list is filled from the
		// manager.
		layoutWidgets();
		populateList();

	}

	/**
	 * Lay out the widgets.
	 */
	protected void layoutWidgets() {
		GridBagConstraints		c = new GridBagConstraints();

		int row=0;				// Current row (GridBag row)
		// One constraints object is reused, so this weightx of 1 holds for every later component
		// until the list row changes it.
		c.weightx=1.0;			// Default is take up all extra space
		int leftOffset=35;		// Left indent for all components

        buttonPanel.setLayout(new GridBagLayout());

		// Add button
        c.gridx = 0;
        // The four buttons stack in column 0 of buttonPanel, rows 0 to 3, in the order Add, Edit,
        // Remove, Duplicate.
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = java.awt.GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
        buttonPanel.add(addButton, c);
		++row;

		// Modify button
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = java.awt.GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
        buttonPanel.add(modifyButton, c);
		++row;

		// Remove button
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = java.awt.GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
        buttonPanel.add(removeButton, c);
		++row;

		// Duplicate button
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = java.awt.GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
        buttonPanel.add(duplicateButton, c);
		
		// Row numbering restarts for the main panel's own grid.
		row=0;
		mainPanel.setLayout(new GridBagLayout());

		// Information message
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = java.awt.GridBagConstraints.WEST;
        // The header and separator rows get a tiny vertical weight, so nearly all extra height
        // goes to the list row, which has weight 1.
        c.weighty = 0.0001;
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(20, leftOffset, 10, 10);
        mainPanel.add(header, c);

		// Separator between header and rest of components
		JSeparator separator=new JSeparator();
		separator.setForeground(mainPanel.getForeground());
		++row;
        c.gridx = 0;
        c.gridy = row;
        // The separator spans both columns, over the list and the button column.
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = java.awt.GridBagConstraints.WEST;
        c.weighty = 0.0001;
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, leftOffset, 10, 20);
        mainPanel.add(separator, c);

		// List
		++row;

        // The list takes weight 10 against 1 for the button column, so it gets most extra width.
        // The button panel keeps its preferred size at the top right.
        c.weightx=10;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = java.awt.GridBagConstraints.NORTHWEST;
        c.weighty = 1.0;
        c.fill = java.awt.GridBagConstraints.BOTH;
		c.insets = new Insets(10, leftOffset, 10, 5);
        mainPanel.add(scrolledPane, c);

        c.weightx=1;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = java.awt.GridBagConstraints.NORTHEAST;
        c.weighty = 1.0;
        c.fill = java.awt.GridBagConstraints.NONE;
		c.insets = new Insets(30, 5, 20, 40);
        mainPanel.add(buttonPanel, c);
		
	}


	/**
	 * Populates the ASP list
	 */
	private void populateList()
	{
		// The list data is replaced with the manager's current vector. If fetching it throws, the
		// trace is printed and the entries already shown stay.
		aspList.removeAll();

		try {
			aspList.setListData(aspManager.getAspProviders());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	/**
 	 * Respond to button clicks
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Dispatches on the event source. Any exception that reaches here is shown in an error
		// dialog; of these handlers only doDuplicate declares one.
		try {
			if (e.getSource()==modifyButton) {
				doEdit();
			} else if (e.getSource()==removeButton) {
				doRemove();
			} else if (e.getSource()==addButton) {
				doAdd();
			} else if (e.getSource()==duplicateButton) {
				doDuplicate();
			}
		} catch (Exception ex) {
			EmailServerClientUtils.postExceptionDialog(this, ex);
		}
	}


	/**
 	 * Add new ASP to the list
	 */
	public void doAdd()
	{
		try {
			// A fresh provider from the manager is passed with the flag true, while doEdit passes
			// an existing one with false.
			PropertiesDialog propDialog=new PropertiesDialog(Utils.getParentDialog(this), 
								aspManager, aspManager.newAspProvider(),true);
			// The list is reloaded after show returns, so a provider added through the dialog
			// appears.
			propDialog.show();

			// Update the list
			populateList();

		} catch(Exception ee) {
			ee.printStackTrace();
		}
	}


	/**
 	 * Edits the ASP from the list
	 */
	public void doEdit()
	{
		// Each selected provider gets its own dialog in turn; under single selection there is at
		// most one. A failure for one provider is printed and the rest still open.
		Object selections[]=aspList.getSelectedValues();

		if (selections.length>0) {
			for (int i=0; i<selections.length; ++i) {
				AspProvider ap=(AspProvider) selections[i];

				try {
					PropertiesDialog propDialog=new PropertiesDialog(Utils.getParentDialog(this), 
												aspManager, ap, false);
					propDialog.show();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}


		// The list is reloaded even when nothing was selected, so renamed providers show their new
		// names.
		populateList();
	}


	/**
 	 * Remove the ASP from the list
	 */
	public void doRemove() {
		Object selections[]=aspList.getSelectedValues();

		if (selections.length>0) {
			// Option labels come from the properties. n is the index of the chosen option, so 0
			// means the first (Yes) label. Closing the dialog gives a negative value and removes
			// nothing.
			Object[] options = new Object[2];
			options[0]=m_props.getProperty("Yes.txt");
			options[1]=m_props.getProperty("No.txt");

			int n = JOptionPane.showOptionDialog(this, 
				m_props.getProperty("DeleteAspDefinition.txt"),
				m_props.getProperty("DeleteConfirmation.txt"),
		   		JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null,
		   		options, options[0]);

			if (n==0) {
				for (int i=0; i<selections.length; ++i) {
					AspProvider ap=(AspProvider) selections[i];
					try {
						// A provider whose removal throws is skipped after its trace prints; the
						// others are still removed.
						aspManager.removeAspProvider(ap);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		populateList();
	}


	/**
 	 * Update the state of the buttons
	 */
	public void setButtonStates()
	{
		// Edit, Remove and Duplicate are enabled only when at least one index is selected. Add is
		// never changed here.
		int selections[]=aspList.getSelectedIndices();

		if (selections.length>0) {
			removeButton.setEnabled(true);
			modifyButton.setEnabled(true);
			duplicateButton.setEnabled(true);
		} else {
			removeButton.setEnabled(false);
			modifyButton.setEnabled(false);
			duplicateButton.setEnabled(false);
		}
	}


	/**
 	 * Handle a change to the selection
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		setButtonStates();
	}
	
	/**
	 * Icon shared by all cells and loaded by the renderer's constructor. It stays null if loading
	 * fails, and cells then show text only.
	 */
	ImageIcon m_icon=null;
	/**
	 * Draws each list entry as the provider's name beside the ASP icon, keeping the default
	 * renderer's selection colours.
	 */
	private class MyRenderer extends DefaultListCellRenderer
	{
		static final private long serialVersionUID = 1L;
	
	    public Component getListCellRendererComponent(JList list, Object value,
							int index, boolean isSelected, boolean cellHasFocus)
		{
	        // Render the provider taken from the value
			AspProvider p=(AspProvider) value;
			// The superclass call sets colours, border and a default text from the value before
			// the icon and name are applied. If getName throws, that default text remains.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	
			setIcon(m_icon);
	
			try {
				setText(p.getName());
			} catch(Exception e) {
				e.printStackTrace();
			}
	        return this;
		}
	
		public MyRenderer()
		{
			super();
			try {
				// The resource path is resolved through XMLUtility.urlFromFile, and any failure is
				// swallowed.
				String		file="com/ralnoro/email/client/res/Asp.gif";
				m_icon = new ImageIcon(XMLUtility.urlFromFile(file)); 
			} catch (Exception e) {  }
		}
	}


	/**
 	 * Duplicate the existing ASP from the list
	 */
	private void doDuplicate()
		throws Exception
	{
		// getSelectedValue returns null when nothing is selected, and the instanceof test also
		// rejects that case.
		Object sel = aspList.getSelectedValue();

		if (!(sel instanceof AspProvider)) {
			return;
		}

		AspProvider source=(AspProvider) sel;
		String srcName = source.getName();
		// The suggested name is built from the CopyNameFmt.txt message and the source name, and it
		// is prefilled in the prompt.
		String cloneName = EmailServerClientUtils.formatMessage("CopyNameFmt.txt", 
			source.getName());

		// get new name
		Object[] possibilities = null; // no combo box

		// Passing no choices gives a free text field. The result is null when the user cancels.
		String dupName = (String)JOptionPane.showInputDialog(this, 
			EmailServerClientUtils.formatMessage("DuplicateMessage.txt", srcName),
			m_props.getProperty("Duplicate.txt"), JOptionPane.PLAIN_MESSAGE, null,
			possibilities, cloneName);

		// if done, return
		if (dupName==null) {
			return;
		}
		dupName= dupName.trim();
		if (dupName.length()==0) {
			return;
		}

		// ensure name not currently in use
		Vector providers = aspManager.getAspProviders();

		for (int i = 0; i < providers.size(); i++) {
			AspProvider p = (AspProvider) providers.get(i);

			// Names are compared ignoring case, so 'Weekly' clashes with an existing 'weekly'.
			if (p.getName().equalsIgnoreCase(dupName)) {
				JOptionPane.showMessageDialog(this, 
					EmailServerClientUtils.formatMessage("DuplicateExists.txt", dupName),
					m_props.getProperty("Error.txt"), JOptionPane.ERROR_MESSAGE);

				return;
			}
		}
	
		// OK to clone - build the clone
		AspProvider np = aspManager.newAspProvider();

		// The clone takes every field of the source except its name. It is added to the manager
		// only after all setters succeed.
		np.setAdminParms(source.getAdminParms());
		np.setParms(source.getParms());
		np.setName(dupName);
		np.setDecoderClass(source.getDecoderClass());
		np.setDesc(source.getDesc());
		np.setUrl(source.getUrl());

		aspManager.addAspProvider(np);

		populateList();
	}
}
