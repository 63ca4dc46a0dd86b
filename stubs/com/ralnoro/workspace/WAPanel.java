// Stand-in for the maker's workspace library (not available): the plain Swing panel its dialogs and wizard tabs build on.
package com.ralnoro.workspace;

import javax.swing.JPanel;

/**
 * A plain panel; wizard tabs and dialog bodies derive from it.
 */
public class WAPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public WAPanel() {
		super();
	}
}
