/*
 * Declares the host console that explorer tree nodes work against. ExplorerConsoleNode's activate,
 * deactivate, expand, collapse and refresh methods each receive it. Through it a caller reaches
 * the frame, tree, menu and tool bars, status line, log, preferences, message bundle, current
 * selection and table and manager listener registration. Because it extends XMLCommandListener, an
 * implementation also takes menu and toolbar commands.
 */
package com.ralnoro.jdbc.explorer;

import com.ralnoro.jdbc.util.JDBCManagerListener;
import com.ralnoro.jdbc.util.JDBCTableListener;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLMenuBar;
import com.ralnoro.visuals.util.XMLToolBar;

import java.awt.Component;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JTree;

public interface ExplorerConsole extends XMLCommandListener
{
	public JFrame getFrame();
	public void setNodeComponent(Component component);
	public void refresh();
	public JTree getTree();
	public void addLogEntry(String entry);
	public void postStatusMessage(String message);			
	public void showAdvancedConsole(boolean show);
	public boolean isAdvancedConsoleShown();
	public void close();
	public XMLMenuBar getMenuBar();
	public XMLToolBar getToolBar();
	/**
	 * Busy state and the enabled state of command items are set by command name, so callers can
	 * change the shared menu and tool bars without holding them.
	 */
	public void setBusy(boolean busy);
	public void setCommandItemsState(String command, boolean state);
	public void addTableListener(JDBCTableListener listener);
	public void removeTableListener(JDBCTableListener listener);
	public void addManagerListener(JDBCManagerListener listener);
	public void removeManagerListener(JDBCManagerListener listener);
	public void setQuietMode(boolean b);
	public boolean isQuiet();
	public Preferences getPreferences();
	public void uplevel();
	/**
	 * The overloads fill one to three string arguments into a keyed message; getMessage covers the
	 * case with no arguments.
	 */
	public String formatMessage(String key, String arg1);
	public String formatMessage(String key, String arg1, String arg2);
	public String formatMessage(String key, String arg1, String arg2, String arg3);
	public String getMessage(String key);
	public ResourceBundle getResourceBundle();
	public void submit();
	public String getSelectedTable();
	public String getSelectedMetadata();
	public ExplorerConsoleNode getSelectedNode();
	/**
	 * Copy and paste between the SQL command line and the clipboard; the can* methods tell
	 * whether the SQL command line is shown and the action is possible now.
	 */
	public boolean canCopySQL();
	public boolean canPasteSQL();
	public void copySQL();
	public void pasteSQL();
}
