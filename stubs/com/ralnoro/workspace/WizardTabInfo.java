// Stand-in for the maker's workspace library (not available): what a wizard keeps about one of its pages.
package com.ralnoro.workspace;

import javax.swing.Icon;

/**
 * One wizard page: its title, its name (used by transitions and as the card key), the page
 * itself, its image and whether the wizard may finish on it.
 */
public class WizardTabInfo {

	private String m_title;
	private String m_tabName;
	private WAPropertyTab m_tab;
	private String m_imageName;
	private Icon m_image;
	private boolean m_finish;

	public WizardTabInfo(String sTitle, String sTabName, WAPropertyTab tab, String sImageName,
			Icon image, boolean bFinish) {
		m_title = sTitle;
		m_tabName = sTabName;
		m_tab = tab;
		m_imageName = sImageName;
		m_image = image;
		m_finish = bFinish;
	}

	public String getTitle() {
		return m_title;
	}

	public String getTabName() {
		return m_tabName;
	}

	public WAPropertyTab getTab() {
		return m_tab;
	}

	public String getImageName() {
		return m_imageName;
	}

	public Icon getImage() {
		return m_image;
	}

	/** True when the wizard may finish while this page shows. */
	public boolean isFinish() {
		return m_finish;
	}
}
