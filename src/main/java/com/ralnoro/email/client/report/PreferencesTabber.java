/*
 * A tabbed pane that holds the browser tab and the printing tab, both built around the same
 * viewer. init rebuilds the tabs each time it is called and adds the printing tab only when the
 * browser preference is not INTERNET_EXPLORER. doOK commits both tabs.
 */
package com.ralnoro.email.client.report;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.visuals.common.browser.BrowserUtils;

import java.awt.Dimension;
import java.util.Properties;

import javax.swing.JTabbedPane;

public class PreferencesTabber extends JTabbedPane {

    private static final long serialVersionUID = 1L;
    HtmlTab htmlTab = null;
    PrintingTab printingTab = null;
    ReportViewer rv = null;
    Properties m_props = EmailServerClientUtils.getProperties();

	public PreferencesTabber(ReportViewer viewer) {
		rv = viewer;
        setTabPlacement(JTabbedPane.TOP);
		htmlTab = new HtmlTab(rv);
		printingTab = new PrintingTab(rv);
        init();
	}

	public void init() {
		// Clearing first lets init run again without adding duplicate tabs.
		removeAll();
		addTab(m_props.getProperty("Browser.txt"), htmlTab); 
		if ( BrowserUtils.getBrowserPreference() != BrowserUtils.INTERNET_EXPLORER ) {
      	    addTab(m_props.getProperty("Printing.txt"), printingTab); 
		}
		setSelectedIndex( 0 );
        setMinimumSize(new Dimension(300, 250));
	}

	public boolean isHtmlTabVisible() {
		return htmlTab.isVisible();
	}
	
	public boolean isPrintingTabVisible() {
		return printingTab.isVisible();
	}

	public boolean doOK() {
		htmlTab.doOK();
		// The printing tab is committed even when it was not added as a tab.
		printingTab.doOK();
		return true;
	}

}
