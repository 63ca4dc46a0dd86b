/*
 * Shows the monitor's preferences as a dialog, with a tabbed pane of option panels in the centre
 * and OK and Cancel buttons along the bottom. OK asks the tabbed pane to save its values and
 * closes the dialog when that returns true. Cancel, Escape and the window's close box close the
 * dialog without saving. Every path that closes the dialog ends with
 * EmailServerClientUtils.exitCheck.
 */
package com.ralnoro.email.client.monitor.preferences;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Preferences dialog of the monitor: a tabbed options panel above an
 * OK/Cancel button panel.
 */
public class MonitorPreferences extends ClientDialog implements Serializable,
		ActionListener
{
	private static final long serialVersionUID = 1L;
	private MonitorPreferencesTabber ptan = null;
	private JButton okBtn = null;
	private JButton cancelBtn = null;
	Properties m_props = EmailServerClientUtils.getProperties();

	private BulkEmailMonitor m_parent = null;

	/**
	 * Construct the preferences dialog.
	 * 
	 * @param parent
	 *            monitor that owns this dialog.
	 */
	public MonitorPreferences(BulkEmailMonitor parent)
	{
		super(parent);

		m_parent = parent;
		initWindow();
	}

	private void initWindow()
	{
		com.ralnoro.email.client.EmailServerClientUtils.setLookAndFeel(this);
		// Create Button Panel with OK/cancel option
		JPanel panel = new JPanel();
		okBtn = new JButton(com.ralnoro.email.client.EmailServerClientUtils
				.okString());
		cancelBtn = new JButton(com.ralnoro.email.client.EmailServerClientUtils
				.cancelString());

		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();

		// Give both buttons the size of the wider one
		if (ok_dim.getWidth() > cancel_dim.getWidth())
		{
			cancelBtn.setPreferredSize(ok_dim);
		}
		else
		{
			okBtn.setPreferredSize(cancel_dim);
		}

		panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		panel.add(okBtn);
		panel.add(cancelBtn);

		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);

		// The tabber is added before addKeyListeners runs, so its components also get the Escape
		// handler.
		ptan = new MonitorPreferencesTabber(m_parent);

		Container contentPane = getContentPane();
		contentPane.add(ptan, BorderLayout.CENTER);
		contentPane.add(panel, BorderLayout.SOUTH);
		setWindowTitle();
		// The size is set before positioning because the centring below reads getSize. For a
		// parent at (100, 100) sized 800 by 600, the 400 by 350 dialog lands at (300, 225).
		setSize(400, 350);
		setResizable(true);
		Point start = m_parent.getLocation();
		Dimension screenSize = m_parent.getSize();
		Dimension size = this.getSize();
		this.setLocation(start.x + screenSize.width / 2 - size.width / 2,
				start.y + screenSize.height / 2 - size.height / 2);

		// Key events go to the focused component, so the handler is attached to every nested
		// component to make Escape work wherever focus is. Components added later get no handler.
		addKeyListeners(this, new cKeyHandler());
		// Pressing Enter in the dialog triggers OK through the default button.
		this.getRootPane().setDefaultButton(okBtn);

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				MonitorPreferences.this.setVisible(false);
				MonitorPreferences.this.dispose();
				com.ralnoro.email.client.EmailServerClientUtils.exitCheck();
			}
		});
	}

	/**
	 * Set the title of the dialog from the resource properties.
	 */
	private void setWindowTitle()
	{
		try
		{
			setTitle(m_props.getProperty("Preferences.txt"));
		}
		catch (Exception e)
		{
			// Can't set the title !
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();

		if (source == okBtn)
		{
			boolean dismiss = doOK();
			if (dismiss)
				com.ralnoro.email.client.EmailServerClientUtils.exitCheck();
		}
		else if (source == cancelBtn)
		{
			setVisible(false);
			dispose();
			com.ralnoro.email.client.EmailServerClientUtils.exitCheck();
		}
	}

	protected class cKeyHandler extends KeyAdapter
	{
		public void keyPressed(KeyEvent e)
		{
			int eKeyCode = e.getKeyCode();

			switch (eKeyCode)
			{
			case KeyEvent.VK_ESCAPE:
				setVisible(false);
				dispose();
				com.ralnoro.email.client.EmailServerClientUtils.exitCheck();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Recurses depth-first through the container tree, adding the same handler instance to each
	 * component.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler)
	{
		Component[] aComps = container.getComponents();
		final int nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++)
		{
			aComps[iComp].addKeyListener(keyHandler);
			if (aComps[iComp] instanceof Container)
				addKeyListeners((Container) aComps[iComp], keyHandler);
		}
	}

	/**
	 * The dialog stays open if the tabber returns false. MonitorPreferencesTabber.doOK always
	 * returns true.
	 */
	private boolean doOK()
	{
		boolean dismiss = ptan.doOK();
		if (dismiss)
		{
			setVisible(false);
			dispose();
		}

		return dismiss;
	}
}
