package com.ralnoro.email.client.content.preferences;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditor;
import com.ralnoro.visuals.common.FontPanel;

import java.awt.Dimension;
import java.util.Properties;

import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 *  Tabbed panel to hold all Content Editor preferences
 */
public class ContentEditorPreferencesTabber extends JTabbedPane {
	private static final long serialVersionUID = 1L;
	HtmlTab htmlTab = null;
	PrintingTab printingTab = null;
	FontPanel fontPanel = null;
	ContentEditor ceditor = null;
	Properties m_props = EmailServerClientUtils.getProperties();

	/** Constructor */
  public ContentEditorPreferencesTabber(ContentEditor ced) {
    this.ceditor = ced;

    this.setTabPlacement(SwingConstants.TOP);

    htmlTab = new HtmlTab(ceditor);
	printingTab = new PrintingTab(ceditor);
	fontPanel = new FontPanel(ceditor.getPreferences());

    init();
  }

	/** Initialize this class */
  public void init() {
    this.removeAll();
    // the order in which we add tabs here are the order in which the tabs are displayed
	this.addTab(m_props.getProperty("FontDlg.Font.txt"), fontPanel);
    this.addTab(m_props.getProperty("Browser.txt"), htmlTab);
    this.addTab(m_props.getProperty("Printing.txt"), printingTab);
    this.setSelectedIndex(0);
    this.setPreferredSize(new Dimension(500,200));
  }

  /**
   * Determine if the HTML Options tab is visible
   */
  public boolean isHtmlTabVisible()
  {
	  return htmlTab.isVisible();
  }

   /**
   * Determine if the Printing Options tab is visible
   */
  public boolean isPrintingTabVisible()
  {
	  return printingTab.isVisible();
  }

  /**
   * Process the OK button press.  This is called from the enclosing dialog
   */
  public boolean doOK()
  {
	  htmlTab.doOK();
	  printingTab.doOK();
	  fontPanel.doOK();
	  return true;
  }
}
