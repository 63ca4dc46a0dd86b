package com.ralnoro.xsl.editor.dialogs;

import com.ralnoro.visuals.common.FontPanel;
import com.ralnoro.xsl.editor.MainPanel;
import com.ralnoro.xsl.editor.Utils;

import java.awt.Dimension;
import java.util.Properties;

import javax.swing.JTabbedPane;

/**
 * A component that houses a tabbed panel which houses various Preferences panels.
 * The default tab shown is the {@link FontPanel}.
 */
public class XslEditorPreferencesTabber
		extends JTabbedPane {

	private static final long serialVersionUID = 1L;

	/** The Html tab that houses the browser command entry field. */
	HtmlTab htmlTab = null;

	/** the panel for specifying printing options. */
	PrintingTab printingTab = null;

	/** Font Tabs. */
	FontPanel fontPanel = null;

	/** A reference to the Xsl Editor. */
	MainPanel mainPanel = null;

	/** Properties for text from MessageBundle.txt */
	Properties m_props = Utils.getProperties();

	/**
	 * Create the tabbed pane.
	 * 
	 * @param xed the XSL Editor
	 */
	public XslEditorPreferencesTabber(MainPanel xed)
	{
		super();
		mainPanel = xed;
		setTabPlacement(JTabbedPane.TOP);

		// Tab components
		htmlTab = new HtmlTab(mainPanel);

		// register the printing tab
		printingTab = new PrintingTab(mainPanel);

		// mainPanel must be non-null here, although the tabs themselves accept a null one.
		fontPanel = new FontPanel(mainPanel.getPreferences());

		// initialize the GUI
		init();
	}

	/**
	 * Initialize the tabs and select the first one
	 */
	public void init()
	{
		// Clearing first keeps a repeated call from adding the tabs twice. With the order Font,
		// Browser, Printing, index 0 is the font tab.
		removeAll();

		// Add the Font tab
		addTab(m_props.getProperty("FontDlg.Font.txt"), fontPanel);

		// Add tab for HTML stuff
		addTab(m_props.getProperty("Browser.txt"), htmlTab);

		// Add tab for printing stuff
		addTab(m_props.getProperty("Printing.txt"), printingTab);

		// Set the default selection to Font
		setSelectedIndex(0);

		// Set a min dim
		setMinimumSize(new Dimension(300, 200));
	}

	/**
	 * Return the visibility state of the html tab.
	 * 
	 * @return true if visible; false otherwise
	 */
	public boolean isHtmlTabVisible()
	{
		// JTabbedPane hides every tab component except the selected one, so this is true only
		// while the browser tab is selected.
		return htmlTab.isVisible();
	}

	/**
	 * Return the visibility state of the printing tab.
	 * @return true if visible; false otherwise
	 */
	public boolean isPrintingTabVisible()
	{
		return printingTab.isVisible();
	}

	/**
	 * Handle the OK button by summoning the OK function for the contained panels.
	 */
	public boolean doOK()
	{
		// Each tab saves its own preferences. The result is always true, so OK always closes the
		// dialog.
		htmlTab.doOK();

		printingTab.doOK();

		fontPanel.doOK();
		return true;
	}

} // XslEditorPreferencesTabber
