package com.ralnoro.email.client.response;

import java.awt.event.MouseEvent;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

/**
 * Implemented by the windows that show response data (the query viewer and the reply data
 * viewer), so that their panels can reach the frame, the preferences, the menus and the popup.
 */
public interface QueryWindow {
	public JFrame getFrame();
	public Preferences getPreferences();
	public void setMenuState();
	public void postPopup(MouseEvent e);
}
