/*
 * Modal dialog that hosts a PropertiesTabber for the broadcast named by moniker, with OK, Cancel
 * and Apply buttons. Apply and OK both call the tabber's doOK. OK closes the dialog only when that
 * returns true, while Apply leaves it open. Cancel, Escape, a successful OK and the window close
 * button each dispose the dialog and call closeConnection on the tabber. An Escape key handler is
 * attached to every nested component so it works from whichever child has focus.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.broadcast.properties.PropertiesTabber;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ContentBroadcastProperties extends ClientDialog implements Serializable, ActionListener {

	private static final long serialVersionUID = 1L;
	private PropertiesTabber tabber = null;

	private BulkEmailServer m_server = null;
	
	private String m_moniker;
	private String m_name;

	private JButton okBtn = null;
	private JButton cancelBtn = null;
	private JButton applyBtn = null;

	/**
	 * Loaded when the dialog is created; supplies the Apply button label.
	 */
	Properties m_props = EmailServerClientUtils.getProperties();

	private JFrame m_parent = null;

	
	/**
	 * Creates the modal properties dialog
	 */
	public ContentBroadcastProperties(BulkEmailServer server, JFrame parent, 
			String moniker, String name) {
		super(parent);
		m_server = server;
		m_parent = parent;
		m_moniker = moniker;
		m_name = name;
		initWindow();
		setModal(true);
	}

	private void initWindow() {

	    EmailServerClientUtils.setLookAndFeel(this);
		JPanel buttonPanel = new JPanel();

		okBtn = new JButton(EmailServerClientUtils.okString());
		cancelBtn = new JButton(EmailServerClientUtils.cancelString());
		applyBtn = new JButton(m_props.getProperty("Apply.txt"));

		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();
		Dimension apply_dim = applyBtn.getPreferredSize();

		// Picks the widest preferred size and gives it to all three buttons; e.g. widths 60, 75
		// and 68 make all three 75 wide.
		Dimension max_dim = cancel_dim;

		if (ok_dim.getWidth() > max_dim.getWidth()) {
			max_dim = ok_dim;
		}

		if (apply_dim.getWidth() > max_dim.getWidth()) {
			max_dim = apply_dim;
		}

		cancelBtn.setPreferredSize(max_dim);
		okBtn.setPreferredSize(max_dim);
		applyBtn.setPreferredSize(max_dim);

		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);
		buttonPanel.add(applyBtn);

		okBtn.addActionListener(this);
		applyBtn.addActionListener(this);
		cancelBtn.addActionListener(this);

        // Created after the buttons and added to the content pane before the key handler is
        // installed.
        tabber = new PropertiesTabber(m_server, m_moniker);

		Container contentPane = getContentPane();
		contentPane.add(tabber, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		setWindowTitle();
		setSize( 520, 420 );

		setLocationRelativeTo(m_parent);

		// Only components present at this point get the Escape handler.
		addKeyListeners(this, new cKeyHandler());
		
		// Enter triggers OK through the default button.
		getRootPane().setDefaultButton(okBtn);
	    addWindowListener(new WindowAdapter() {
	        @Override
	        public void windowClosing(WindowEvent e)
	        {
		    	dispose();
		    	EmailServerClientUtils.exitCheck();
	    		tabber.closeConnection();
	        }
	    });
	}

	private void setWindowTitle() {
		try {
			// The title is formatted with the broadcast name; if formatting throws, the title is
			// left unset.
			setTitle( EmailServerClientUtils.formatMessage( "PropertiesFor.txt", m_name ) );
		} catch (Exception e) {
		}
	}

	/**
	 * Button handlers 
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == okBtn) {

			// On success doOK has already hidden the dialog and closed the tabber connection; this
			// branch adds the exitCheck call.
			boolean dismiss = doOK();
			if (dismiss)
			{
				setVisible( false );
				dispose();
		    	EmailServerClientUtils.exitCheck();
			}
		} else if (source == applyBtn) {
			// Saves without closing; the doOK result is not used here.
			tabber.doOK();
		} else if (source == cancelBtn) {
			setVisible( false );
			dispose();
		    tabber.closeConnection();
		}

	}

	protected class cKeyHandler extends KeyAdapter
	{
		@Override
		public void keyPressed(KeyEvent e)
		{
			int eKeyCode = e.getKeyCode();
			switch(eKeyCode)
			{
				case KeyEvent.VK_ESCAPE:
					setVisible( false );
			       dispose();
				   tabber.closeConnection();

				break;
			}
		}
	}

	protected void addKeyListeners(Container container, cKeyHandler keyHandler)
	{
		// Walks the component tree depth-first so every descendant, not just direct children, gets
		// the handler.
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for(int iComp = 0; iComp < nComps; iComp++)
		{
			aComps[iComp].addKeyListener(keyHandler);
			if(aComps[iComp] instanceof Container)
			{
				addKeyListeners((Container)aComps[iComp], keyHandler);
			}
		}
	}
	
	private boolean doOK()
	{
		// A false result leaves the dialog open so the user can correct the properties.
		boolean dismiss = tabber.doOK();
		if (dismiss)
		{
			setVisible( false );
			dispose();
			tabber.closeConnection();
		}
		return dismiss;
	}

}
