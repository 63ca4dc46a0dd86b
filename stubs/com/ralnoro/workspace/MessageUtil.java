// Stand-in for the maker's workspace library (not available): shows a message to the user.
package com.ralnoro.workspace;

import javax.swing.JOptionPane;

public class MessageUtil {

	/**
	 * Shows the message in a modal dialog over the workspace frame, or centred on the screen
	 * when there is none.
	 */
	public static void displayMessage(String message) {
		JOptionPane.showMessageDialog(Workspace.getWorkspace(), message);
	}
}
