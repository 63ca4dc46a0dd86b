// Stand-in for the maker's workspace library (not available): the root pane of workspace dialogs, whose default button the wizard moves between Next and Finish.
package com.ralnoro.workspace;

import javax.swing.JButton;
import javax.swing.JRootPane;

public class WARootPane extends JRootPane {

	private static final long serialVersionUID = 1L;

	public WARootPane() {
		super();
	}

	/**
	 * Makes the button the one Enter presses.
	 */
	public void setRealDefaultButton(JButton button) {
		setDefaultButton(button);
	}
}
