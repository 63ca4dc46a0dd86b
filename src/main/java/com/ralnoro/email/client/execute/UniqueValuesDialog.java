/*
 * Dialog that lists the broadcast's variables and returns the ones the user selects. post shows
 * the dialog, then returns a Vector of the selected values in list order if OK was pressed, or
 * null after Cancel, Escape, closing the window, or an error. The OK button stays enabled only
 * while at least one item is selected, which valueChanged keeps in step with the list. Escape
 * closes the dialog through one key listener attached to every component in the tree.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.Component;
import java.awt.Container;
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
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *
 * Dialog which allows the user to select broadcast variables.
 *
 */
public class UniqueValuesDialog extends ClientDialog implements ActionListener, ListSelectionListener {

	private static final long serialVersionUID = 1L;

	Properties m_props = EmailServerClientUtils.getProperties();
	// Input buttons
	private JButton okButton = null;
	private JButton cancelButton = null;

	private JPanel buttonPanel = null;

	// Has the user hit Ok
	private boolean okPressed = false;

	//Top label
	private JLabel topLabel = null;

	//The list containing the variables
	private JList varList = null;

	//Parent dialog
	JDialog parent = null;

	//The broadcast object
	BulkEmailBroadcast m_broadcast = null;

	public UniqueValuesDialog(JDialog parent, BulkEmailBroadcast broadcast) {
		super(parent, true);
		m_broadcast = broadcast;
		initComponents();
		// Enter activates OK, which has no effect while OK is disabled.
		getRootPane().setDefaultButton(okButton);
		setResizable(false);
		// Runs after initComponents so the listener reaches the components already added; any
		// component added later gets no Escape handling.
		addKeyListeners(this, new cKeyHandler());

		// Size is set before centering because the position is derived from it.
		setSize(300,300);
		//Center at parent position
		Point start = parent.getLocation();
		Dimension screenSize = parent.getSize();
		Dimension size = this.getSize();
		// With a 600x400 parent at (100,50), the 300x300 dialog goes to (100+300-150, 50+200-150)
		// = (250,100).
		setLocation(start.x + screenSize.width/2 - size.width/2, start.y + screenSize.height/2 - size.height/2);
	}

	/** Init GUI components */
	private void initComponents() {

		GridBagConstraints gbc = new GridBagConstraints();

		setTitle(m_props.getProperty("UniqueValuesTit.txt"));

		addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent event) {
					// Closing the window leaves okPressed false, so post returns null.
					dispose();
				}
			});

		okButton = new JButton(EmailServerClientUtils.okString());
		cancelButton = new JButton(EmailServerClientUtils.cancelString());
		buttonPanel = new JPanel();

		// Make OK button and Cancel button same size,
		// depending on which one is wider.
		Dimension ok_dim    = okButton.getPreferredSize();
		Dimension cancel_dim = cancelButton.getPreferredSize();
		// The narrower button takes the wider one's size; on equal widths OK takes Cancel's size,
		// which changes nothing.
		if ( ok_dim.getWidth() > cancel_dim.getWidth() ) {
			cancelButton.setPreferredSize(ok_dim);
		} else {
			okButton.setPreferredSize(cancel_dim);
		}

		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		// Set Description for Accessibility
		getAccessibleContext().setAccessibleDescription(m_props.getProperty("UniqueValuesLabel.txt"));

		// Create Top Label
		getContentPane().setLayout(new GridBagLayout());

		topLabel = new JLabel(m_props.getProperty("UniqueValuesLabel.txt"));

		varList = new JList<>(m_broadcast.getBroadcastVariables());

		JScrollPane sp = new JScrollPane(varList);
		sp.setPreferredSize(new Dimension(250,100));

		// valueChanged(null) sets OK for the empty starting selection, so OK starts disabled; the
		// event argument is never read, so null is accepted.
		varList.getSelectionModel().addListSelectionListener(this);
		valueChanged(null);

		//Layout all of the widgets
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 0;
		gbc.gridy = 0;
		getContentPane().add(topLabel, gbc);

		// The list row has weight 10 against 1 for the label and button rows, so it takes most of
		// any extra height.
		gbc.weighty = 10.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 0;
		gbc.gridy = 1;
		getContentPane().add(sp, gbc);

		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 0;
		gbc.gridy = 2;
		getContentPane().add(buttonPanel, gbc);

		okButton.addActionListener( this );
		cancelButton.addActionListener( this );
	}

	public void actionPerformed(ActionEvent e) {
		if ( e.getSource() == okButton ) {
			// okPressed is set before dispose so post sees it once show returns.
			okPressed = true;
			setVisible( false );
			dispose();
	    } else if ( e.getSource() == cancelButton ) {
			setVisible( false );
			dispose();
		}
	}

	protected class cKeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			int eKeyCode = e.getKeyCode();

			switch (eKeyCode) {
				case KeyEvent.VK_ESCAPE:
					dispose();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Walks the component tree depth first, adding the same handler to each component and all its
	 * descendants, so Escape works whichever one has focus.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++) {
			aComps[iComp].addKeyListener(keyHandler);
			if (aComps[iComp] instanceof Container) {
				addKeyListeners((Container)aComps[iComp], keyHandler);
			}
		}
	}

	public Vector post() {
		show();
		// okPressed stays false unless OK was clicked, so every other way of closing gives null.
		if (okPressed == false ) return null;

		try{
			Vector v = new Vector();
			//Now create our return vector
			Object[] list = varList.getSelectedValues();
			for ( int i=0; i<list.length; i++ ) {
				v.add(list[i]);
			}
			return v;
		}
		catch (Exception e){
			// An error is printed and falls through to the null return.
			e.printStackTrace();
		}
		return null;
	}

	public void valueChanged(ListSelectionEvent e) {
		// getSelectedIndex is -1 when nothing is selected, which disables OK.
		int pos = varList.getSelectedIndex();
		if ( pos != -1 ) {
			okButton.setEnabled(true);
		}
		else {
			okButton.setEnabled(false);
		}
	}
}
