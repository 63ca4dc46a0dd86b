package com.ralnoro.email.client.resources;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.common.SmartComboBox;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This class creates the dialog that allows a resource to be duplicated.
 */
public class DuplicateDialog extends ClientDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;

	/** The list of properties from our property file */
	Properties	m_props = EmailServerClientUtils.getProperties();

	/** Label for the file name */
	private JLabel 	nameLabel = null;

	/** Entry field for the file name */
	private JTextField 	nameEntry = null;

	/** Label for the drop-down */
	private JLabel 	groupLabel = null;

	/** The Group name drop-down */
	private SmartComboBox	groupCombo = null;

	/** The button pressed for ok */
	private JButton 	okButton = null;

	/** The button pressed for cancel */
	private JButton 	cancelButton = null;

	/** The panel for the buttons */
	private JPanel		buttonPanel = null;

	/** Exit status of our dialog: true if ok button was pressed, else false */
	boolean okPressed;

	/** The connection to the server */
	private BulkEmailServer		m_server = null;

	/** The name of this group, which is to not be offered */
	private String		m_group = null;

	/** The initial name shown for the duplicate */
	private String		m_name = null;

	/** The parent for dialog */
	JDialog	parent = null;

	/** The file name in use by us */
	RemoteFile	m_source = null;

	/****
	 * This constructs the dialog that is used to enter the name and group
	 * of a duplicated resource.
	 * @param parent This is the Window that was our container
	 * @param server This is the instance of the Email server
	 * @param source This is the resource being duplicated
	 * @param name	This is the initial name to show
	 * @param group This is the group the resource is located in
	*/
	public DuplicateDialog(JFrame parent, BulkEmailServer server, RemoteFile source, String name, String group)
	{
		// The second argument makes the dialog modal. post() relies on this to block until the
		// user closes it.
		super(parent, true);
		m_source = source;
		m_server = server;
		m_group = group;
		m_name = name;
		initComponents();

		this.getRootPane().setDefaultButton(okButton);
		this.setResizable(false);
		// This only reaches components that exist now, so it must follow initComponents(). A
		// component added later gets no Escape handling.
		addKeyListeners(this, new cKeyHandler());
		pack();
		// Centre the packed dialog over the parent frame. For example, a parent at (100, 50) sized
		// 800x600 with a 400x150 dialog gives x = 100 + 400 - 200 = 300 and y = 50 + 300 - 75 =
		// 275.
		Point start = parent.getLocation();
		Dimension screenSize = parent.getSize();
		Dimension size = this.getSize();
		setLocation(
			start.x + screenSize.width / 2 - size.width / 2,
			start.y + screenSize.height / 2 - size.height / 2);

	}


	/** This is called to initialize the GUI */
	private void initComponents()
	{
		GridBagConstraints gbc = new GridBagConstraints();

		this.setTitle(m_props.getProperty("Duplicate.txt"));
		addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					dispose();
				}
			}
		);

		// Create our elements
		groupLabel = new JLabel(m_props.getProperty("Report.Group.txt"));
		groupCombo = new SmartComboBox("reskey", -9999);
		groupCombo.setMaxWidth(350);
		groupCombo.setPreferredSize(new Dimension(350, groupCombo.getPreferredSize().height));

		// Create our elements
		nameLabel = new JLabel(m_props.getProperty("DuplicateNameColon.txt"));
		nameEntry = new JTextField(35);
		nameEntry.setText(m_name);

		/* Define buttons of our dialog */
		okButton = new JButton(EmailServerClientUtils.okString());
		cancelButton = new JButton(EmailServerClientUtils.cancelString());
		buttonPanel = new JPanel();
		
		/* Make sure that all the buttons are the same size from now on */
		Dimension	ok_dim, cancel_dim;
		ok_dim = okButton.getPreferredSize();
		cancel_dim = cancelButton.getPreferredSize();
		// Both buttons take the larger preferred size, height included, so they match.
		if ( ok_dim.getWidth() > cancel_dim.getWidth() )
			cancelButton.setPreferredSize(ok_dim);
		else
			okButton.setPreferredSize(cancel_dim);
		buttonPanel.setLayout(new java.awt.FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		// Set up all constraints on the panel
		getContentPane().setLayout(new GridBagLayout());
		
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 0;
		gbc.gridy = 0;
		getContentPane().add(nameLabel, gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 1;
		gbc.gridy = 0;
		getContentPane().add(nameEntry, gbc);

		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 0;
		gbc.gridy = 1;
		getContentPane().add(groupLabel, gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0, 5, 5, 5);
		gbc.gridx = 1;
		gbc.gridy = 1;
		getContentPane().add(groupCombo, gbc);

		int	row =2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 0;
		gbc.gridy = row;
		getContentPane().add(buttonPanel, gbc);

		// Add the listeners to know when the button is pressed
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		
		// Last, populate the combo
		populateCombo();
	}

	/****
	 * This is called to populate the combo with group names
	 */
	private void populateCombo()
	{
		groupCombo.setEditable(false);
		
		// Now, add the group where we were located
		groupCombo.addItem(m_group);

		// Now, launch a task to do all the rest
		InitThread	it = new InitThread();
		// The group tree is read from the server on a separate thread so the dialog can open
		// without waiting. Further groups are appended to the combo after the dialog may already
		// be showing.
		it.start();
	}

	/****
	 * This displays the modal dialog.
	 * @return true if a selection was made, else false for cancel
	 */
	public boolean post() {
		// The dialog is modal, so show() blocks until one of the dispose() calls below. okPressed
		// is true only if OK was pressed; Cancel, Escape and the window's close box all leave it
		// false.
		show();
		return okPressed;
	} // End post()

	
	/** This is called to process our actions. */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == okButton) {
			okPressed = true;
			setVisible(false);
			dispose();
		} // if (e.getSource() == okButton)
		else if (e.getSource() == cancelButton) {
			okPressed = false;
			setVisible(false);
			dispose();
		} // else if (e.getSource() == cancelButton)
	} // public void actionPerformed(ActionEvent e)


	protected class cKeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode) {
				case KeyEvent.VK_ESCAPE :
					// Escape does not touch okPressed, so post() returns false as for Cancel.
					dispose();
					break;
			}
		}
	}


	/**
	 * Recursively attaches the same handler to every nested component, so Escape works whichever
	 * child has focus.
	 */
	protected void addKeyListeners(
		java.awt.Container container,
		cKeyHandler keyHandler) {
		java.awt.Component[] aComps = container.getComponents();
		int nComps = aComps.length;

		for (int iComp = 0; iComp < nComps; ++iComp) {
			aComps[iComp].addKeyListener(keyHandler);
			if (aComps[iComp] instanceof java.awt.Container)
				addKeyListeners(
					(java.awt.Container) aComps[iComp],
					keyHandler);
		}
	} // End addKeyListeners()


	/****
	 * This returns the resource group selected by the user.
	 * @return The selected group
	 * @throws Exception If a server issue occurs
	 */
	public ResourceGroup	getResourceGroup() throws Exception
	{
		String	path = groupCombo.getSelectedItem().toString();
		// The selected path is resolved on the server, and any server error passes to the caller.
		return m_server.getResourceGroup(path);
	} // End getResourceGroup()

	/****
	 * This returns the resource name selected by the user.
	 * @return The name
	 */
	public String	getResourceName()
	{
		try
		{
			// Surrounding blanks are removed. Any failure yields an empty string rather than an
			// exception.
			return nameEntry.getText().trim();
		}
		catch ( Exception e )
		{
			return "";
		} // End try / catch
	} // End getResourceName()

	/*****
	 * This is the thread used to initialize the data for this dialog
	 */
	private class InitThread extends Thread
	{
		/** Called to initialize the thread */
		public void run()
		{
			try
			{
				ResourceGroup	rg = m_server.getResourceGroup("\\");
				getGroups(rg);
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			} // End try / catch
		} // End run()


		/** This is called to find all the groups below the input group */
		public void getGroups(ResourceGroup rg) throws Exception
		{
			String	gp = rg.getGroupPath();
			// The current group was already added first by populateCombo(), so it is skipped here.
			// The match ignores case.
			// The combo is changed on the event thread, in the order the groups are found.
			if ( !gp.equalsIgnoreCase(m_group) )
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						groupCombo.addItem(gp);
					}
				});
			// A null result means the group has no subgroups. Groups are added depth first, each
			// parent before its children.
			Vector	v = m_server.getResourceSubGroups(rg);
			if ( v != null )
			{
				for (int i = 0; i < v.size(); i++)
					getGroups( (ResourceGroup) v.get(i) );
			} // End if()
		} // End getGroups()
	} // End private class InitThread extends Thread
}
