// Stand-in for the maker's Swing library (not available): opens a JavaHelp help set found on the classpath and shows its topics.
package com.ralnoro.swing.util;

import java.awt.Window;
import java.net.URL;

import javax.help.DefaultHelpBroker;
import javax.help.HelpSet;

/**
 * new SASJavaHelp("bes") loads help/bes.hs from the classpath. When no such help set can be found
 * or read, the cause is printed and the broker stays empty, so the help window has nothing to
 * show.
 */
public class SASJavaHelp {

	protected HelpSet m_helpSet = null;
	protected DefaultHelpBroker m_broker;

	public SASJavaHelp(String name) {
		try {
			ClassLoader loader = SASJavaHelp.class.getClassLoader();
			URL url = HelpSet.findHelpSet(loader, "help/" + name + ".hs");
			if (url == null)
				System.out.println("Help set " + name + ".hs not found on the classpath");
			else
				m_helpSet = new HelpSet(loader, url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_broker = (m_helpSet != null) ? new DefaultHelpBroker(m_helpSet) : new DefaultHelpBroker();
	}

	public Object getDefaultHelpBroker() {
		return m_broker;
	}

	/** The window the help window belongs to. */
	public void setActivationWindow(Window window) {
		m_broker.setActivationWindow(window);
	}

	/**
	 * Makes the topic with this id the current one, without opening the help window. An
	 * unknown id, or no help set, is printed and changes nothing.
	 */
	public void showContext(String id) {
		if (m_helpSet == null) {
			System.out.println("No help set to show " + id);
			return;
		}
		try {
			m_broker.setCurrentID(id);
		} catch (Exception e) {
			System.out.println("Help topic " + id + ": " + e);
		}
	}

	/** Opens the help window at the topic with this id. */
	public void showHelp(String id) {
		showContext(id);
		if (m_helpSet != null)
			m_broker.setDisplayed(true);
	}
}
