/*
 * A modal dialog that lets the user pick one or more broadcast groups from a
 * BroadcastGroupSelectorPanel tree backed by a BulkEmailServer. Each constructor stores the server
 * and initial group and then calls initWindow, which builds the prompt label, the tree panel and
 * the OK and Cancel buttons. A caller calls post(), which blocks in show() until OK, Cancel or
 * Escape hides the dialog, and then reads getSelectedGroup or getSelectedGroups from the tree.
 * Only the OK button sets the execute flag, so only OK makes post return true. populate reloads
 * the tree with another server or starting group.
 */
package com.ralnoro.email.client;

import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class BroadcastGroupSelector extends ClientDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	protected JPanel topPanel = new JPanel();

	protected JButton okBtn = null;
	protected JButton cancelBtn = null;
	protected JLabel topLine = null;
	protected BroadcastGroupSelectorPanel treePanel = null;    
	protected Properties m_props = EmailServerClientUtils.getProperties();
	protected Component m_parent;
	protected boolean verify=true;
	protected BulkEmailBroadcastGroup m_initialGroup = null;
	protected BulkEmailServer m_server = null;
	/**
	 * Set to true only by the OK button; Cancel and Escape leave it false.
	 */
	protected boolean execute = false;


	public BroadcastGroupSelector(BulkEmailServer server, final BulkEmailBroadcastGroup initial) {
		super();
		// Modality is what makes show() in post block until the dialog is hidden.
		setModal(true);
		setResizable(false);
		m_initialGroup = initial;
		m_server = server;
		initWindow();

	}

	public BroadcastGroupSelector(Dialog parent, BulkEmailServer server, final BulkEmailBroadcastGroup initial) {
		super(parent);
		setModal(true);
		setResizable(false);
		m_initialGroup = initial;
		m_server = server;
		m_parent = parent;
		initWindow();

	}

	public BroadcastGroupSelector(Frame parent, BulkEmailServer server, final BulkEmailBroadcastGroup initial) {
		super(parent);
		setModal(true);
		setResizable(false);
		m_initialGroup = initial;
		m_server = server;
		m_parent = parent;
		initWindow();

	}

	public BroadcastGroupSelector(JDialog parent, BulkEmailServer server, final BulkEmailBroadcastGroup initial) {
		super(parent);
		setModal(true);
		setResizable(false);
		m_initialGroup = initial;
		m_server = server;
		m_parent = parent;
		initWindow();

	}

	public BroadcastGroupSelector(JFrame parent, BulkEmailServer server, final BulkEmailBroadcastGroup initial) {
		super(parent);
		setModal(true);
		setResizable(false);
		m_server = server;
		m_initialGroup = initial;
		m_parent = parent;
		initWindow();

	}
	/**
	 * Delegates to the tree panel built in initWindow, so it is valid once any constructor has
	 * run.
	 */
	public BulkEmailBroadcastGroup getSelectedGroup() {
		return treePanel.getGroup();
	}
	
	public Vector getSelectedGroups() {
		return treePanel.getGroups();
	}

	/**
	 * Blocks while the modal dialog is visible, then reports whether OK closed it.
	 */
	public boolean post()  {
		show();
		return execute;
	}

	private void initWindow() {
		EmailServerClientUtils.setLookAndFeel(this);
		JPanel buttonPanel = new JPanel();
		JPanel offsetPanel = new JPanel();
		okBtn = new JButton(m_props.getProperty("OK.txt"));
		cancelBtn = new JButton(m_props.getProperty("Cancel.txt"));
		topLine = new JLabel(m_props.getProperty("SelectAGroup.txt"));
		// Built from whatever server and initial group were stored before initWindow ran, which is
		// why each constructor assigns them first.
		treePanel = new BroadcastGroupSelectorPanel(m_server, m_initialGroup);

		GridBagConstraints c = new GridBagConstraints();
		topPanel.setLayout(new GridBagLayout());
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 22, 5, 0);
		topPanel.add(topLine, c);

		c = new GridBagConstraints();
		offsetPanel.setLayout(new GridBagLayout());
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, 20);
		offsetPanel.add(buttonPanel,c);

		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();

		// The narrower button takes the wider one's preferred size, so both match. For example, OK
		// at 50 px and Cancel at 75 px leave both at 75 px.
		if (ok_dim.getWidth() > cancel_dim.getWidth()){
			cancelBtn.setPreferredSize(ok_dim);
		} else {
			okBtn.setPreferredSize(cancel_dim);
		}

		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);

		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);

		Container contentPane = getContentPane();
		contentPane.add(topPanel,BorderLayout.NORTH);
		contentPane.add(treePanel,BorderLayout.CENTER);
		contentPane.add(offsetPanel,BorderLayout.SOUTH);

		setWindowTitle("Select a broadcast group:");
		setSize(400,350);
		setLocationRelativeTo(m_parent);

		// Registered after every component has been added, so the recursive walk reaches them all
		// and Escape works wherever focus sits.
		addKeyListeners(this, new cKeyHandler());
		// Pressing Enter triggers OK.
		getRootPane().setDefaultButton(okBtn);
		EmailServerClientUtils.setLookAndFeel(this);


	}

	private void setWindowTitle(String title) {
		setTitle(title);
	}


	protected class cKeyHandler extends KeyAdapter
	{
		@Override
		public void keyPressed(KeyEvent e)
		{
			int eKeyCode       = e.getKeyCode();

			switch (eKeyCode)
			{
			// Escape closes the dialog the same way as Cancel, without setting execute.
			case KeyEvent.VK_ESCAPE:
				BroadcastGroupSelector.this.setVisible(false);
				BroadcastGroupSelector.this.dispose();
				break;
			}           
		}

	}

	public void actionPerformed(ActionEvent e)   {
		Object source = e.getSource();

		if ( source == okBtn ) {
			this.setVisible(false);
			this.dispose();
			execute = true;
		} else if ( source == cancelBtn ) {
			this.setVisible(false);
			this.dispose();
		}

	}

	/**
	 * Refreshes the tree in place, without rebuilding the dialog.
	 */
	public void populate(BulkEmailServer server, BulkEmailBroadcastGroup initial) {
		m_initialGroup = initial;
		m_server = server;
		treePanel.populate(server, initial);
	}
	
	/**
	 * Manual check: connects to a server on localhost, shows the dialog and prints the chosen
	 * group paths.
	 */
	public static void main(String args[]){
		try {
			BroadcastGroupSelector s =  new BroadcastGroupSelector(null, null);
			BulkEmailServer server = BulkEmailServerConnectionFactory.getServerConnection("localhost",true);

			s.populate(server, null);
			if (s.post()) {
				BulkEmailBroadcastGroup g = s.getSelectedGroup();
				if (g != null) {
					System.out.println("Last Selected Group is --> "+g.getGroupPath());
				} else {
					// A null single selection is reported as the top-level group.
					System.out.println("Toplevel group is selected.");
				}
				Vector gv = s.getSelectedGroups();
				System.out.println("All selected groups:");
				if (gv!=null) {
					for (int i=0;i<gv.size();i++) {
						g = (BulkEmailBroadcastGroup)gv.get(i);
						if (g != null) {					
							System.out.println("Selected Group is --> "+g.getGroupPath());			
						}
					}				
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		// The AWT threads started by the dialog would otherwise keep the JVM running.
		System.exit(0);

	}



	/**
	 * Walks the component tree depth first and attaches the handler to every descendant of the
	 * container, but not to the container itself.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler)
	{
		Component aComps[] = container.getComponents();
		int nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++)
		{
			aComps[iComp].addKeyListener(keyHandler);

			if (aComps[iComp] instanceof Container)
			{
				addKeyListeners((Container)aComps[iComp], keyHandler);
			}
		}
	}

}
