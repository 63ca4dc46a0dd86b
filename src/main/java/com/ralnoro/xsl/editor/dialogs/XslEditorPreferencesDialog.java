package com.ralnoro.xsl.editor.dialogs;

import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.xsl.editor.MainPanel;
import com.ralnoro.xsl.editor.Utils;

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
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A dialog to house various preference dialogs and preference tab panels.
 * <p>
 * The current preferences panels are {@link com.ralnoro.visuals.common.FontPanel},
 * {@link HtmlTab}, and {@link PrintingTab}.
 * <p>
 * The preferences are grouped by OK and Cancel buttons that are housed below the
 * different tabs of the preference panels.
 */
public class XslEditorPreferencesDialog
		extends ClientDialog
		implements Serializable, ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * An XSL Editor preferences dialog tabber.
	 */
	private XslEditorPreferencesTabber tabber = null;

	/** The ubiquitous OK button */
	private JButton okBtn = null;

	/** The ubiquitous Cancel button */
	private JButton cancelBtn = null;

	/** Properties for text from MessageBundle.txt */
	Properties m_props = Utils.getProperties();

	/** the parent frame of the dialog */
	private JFrame m_parent = null;

	/** A reference to the main panel of the XSL Editor */
	private MainPanel mainPanel = null;

	/**
	 * Construct a new dialog.
	 * 
	 * @param parent the frame
	 * @param ced the main panel of the XSL Editor
	 */
	public XslEditorPreferencesDialog(JFrame parent, MainPanel ced)
	{
		super(parent); // set to the parent
		mainPanel = ced;
		// initWindow reads the parent's location and size, so the parent must be non-null. ced is
		// passed on to the tabber.
		m_parent = parent; // save a reference to the parent
		initWindow(); // init the main window
	} // XslEditorPreferencesDialog

	/**
	 * Sets up all the objects in the dialog.
	 */
	private void initWindow()
	{
		Utils.setLookAndFeel(this);

		// Data Panel for Preference Type data
		JPanel buttonPanel = new JPanel();

		// OK, Cancel buttons
		okBtn = new JButton(Utils.okString());
		cancelBtn = new JButton(Utils.cancelString());

		// make all the buttons the same size
		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();
		// The wider button's preferred size, height included, is copied to the other button so
		// that both are the same size.
		if (ok_dim.getWidth() > cancel_dim.getWidth())
		{
			cancelBtn.setPreferredSize(ok_dim);
		}
		else
		{
			okBtn.setPreferredSize(cancel_dim);
		}

		// add the buttons to the button panel
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);

		// add buttons listener
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);

		// create a tipped tabber
		tabber = new XslEditorPreferencesTabber(mainPanel);

		// add all the components to the content panel
		Container contentPane = getContentPane();
		// The tabs fill the centre and the OK and Cancel row sits below them.
		contentPane.add(tabber, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		// Title the dialog
		setWindowTitle();

		// size the dialog
		setSize(320, 320);
		setResizable(true);

		// set the location
		Point start = m_parent.getLocation();
		// Despite its name, screenSize holds the parent's size, not the screen's.
		Dimension screenSize = m_parent.getSize();
		// For example, a parent at (100,100) sized 800x600 and this 320x320 dialog give (340,240).
		Dimension size = getSize();
		// align in the center of the parent
		setLocation(start.x + screenSize.width / 2 - size.width / 2,
				start.y + screenSize.height / 2 - size.height / 2);

		// init listeners
		addKeyListeners(this, new cKeyHandler());

		// set the OK button as default
		getRootPane().setDefaultButton(okBtn);

		// exit the application when closed
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e)
			{
				// Closing with the window button hides and disposes only this dialog, as Cancel
				// and Escape do.
				XslEditorPreferencesDialog.this.setVisible(false);
				XslEditorPreferencesDialog.this.dispose();
				Utils.exitCheck();
			}
		});
	} // initWindow

	/**
	 * Set the window title for the dialog
	 */
	private void setWindowTitle()
	{
		// Any exception while setting the title is ignored, so construction continues without a
		// title.
		try
		{
			setTitle(m_props.getProperty("Preferences.txt"));
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Handles all button events, of which in this dialog there are two: OK and
	 * Cancel.
	 * 
	 * @param e      ActionEvent triggered by a button press
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if (source == okBtn)
		{
			boolean dismiss = doOK();
			// When dismiss is true, doOK has already hidden and disposed the dialog.
			if (dismiss)
			{
				Utils.exitCheck();
			}
		}
		else if (source == cancelBtn)
		{
			// Cancel discards all edits, because the tabs write preferences only from doOK.
			setVisible(false);
			dispose();
			Utils.exitCheck();
		}

	} // actionPerformed

	/**
	 * Defines key handler class.
	 */
	protected class cKeyHandler
			extends KeyAdapter {

		public void keyPressed(KeyEvent e)
		{
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode)
			{
			// Escape behaves exactly like Cancel.
			case KeyEvent.VK_ESCAPE:
				setVisible(false);
				dispose();
				Utils.exitCheck();
				break;
			}
		}
	} // cKeyHandler

	/**
	 * Adds the given key listener to all components of the given container,
	 * so that pressing the Escape key closes the dialog. Descends recursively
	 * into all sub containers.
	 * 
	 * @param container  container to listen to
	 * @param keyHandler listener to add
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler)
	{
		// This is called once, from initWindow, after the tabber and buttons are added. Components
		// added later get no Escape handler.
		Component aComps[] = container.getComponents();
		for (int iComp = 0, nComps = aComps.length; iComp < nComps; iComp++)
		{
			// Every component gets the listener because key events go to the focused component,
			// not to the dialog.
			aComps[iComp].addKeyListener(keyHandler);
			// Every Swing component is a Container, so this descends into the children of each
			// one.
			if (aComps[iComp] instanceof Container)
			{
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	} // addKeyListeners

	/**
	 * Perform "Okay" button functions.
	 */
	private boolean doOK()
	{
		boolean dismiss = tabber.doOK();
		if (dismiss)
		{
			setVisible(false);
			dispose();

			// apply the font preferences to the main panel
			mainPanel.processFontPreferences();
		}
		return dismiss;
	} // doOK
	
	/**
	 * Main method for testing the dialog.
	 * 
	 * @param args  command-line arguments
	 */
	public static void main(String[] args)
	{
		XslEditorPreferencesDialog p = new XslEditorPreferencesDialog(null, null);
		p.setVisible(true);
	}

} // XslEditorPreferencesDialog
