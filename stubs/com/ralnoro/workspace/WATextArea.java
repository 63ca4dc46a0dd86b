// Stand-in for the maker's workspace library (not available): a text area that can be set to behave as read-only display text.
package com.ralnoro.workspace;

import javax.swing.JTextArea;
import javax.swing.UIManager;

public class WATextArea extends JTextArea {

	private static final long serialVersionUID = 1L;

	/** Normal editable text area. */
	public static final int EDITABLE = 0;

	/** Read-only text shown like a label. */
	public static final int READ_ONLY = 1;

	public WATextArea(String text) {
		super(text);
	}

	/**
	 * READ_ONLY makes the area uneditable with a label's background; EDITABLE undoes that.
	 */
	public void setBehavior(int behavior) {
		if (behavior == READ_ONLY) {
			setEditable(false);
			setBackground(UIManager.getColor("Label.background"));
		} else {
			setEditable(true);
			setBackground(UIManager.getColor("TextArea.background"));
		}
	}
}
