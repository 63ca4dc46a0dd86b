package com.ralnoro.email.client.resources;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;

import java.util.Properties;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class is a tabbed pane showing the general, image, link and web properties
 * of a <code>RemoteFile</code>
 */

public class PropertiesTabber extends JTabbedPane implements ChangeListener {

	/**
	 * Constructs the tabbed pane
	 * @param server <code>BulkEmailServer</code>
	 * @param group Group containing the file
	 * @param file <code>RemoteFile</code>
	 * @param rmf Properties holder of the file
	 */

	public PropertiesTabber(BulkEmailServer server, ResourceGroup group,  RemoteFile file, RemoteFileProperties rmf) {

		this.rmf = rmf;
		this.server = server;
		this.group = group;
		this.file = file;
		// Get properties
		m_props = EmailServerClientUtils.getProperties();
		// Create tabs
		initTabber();
	}
	private void initTabber() {
		try {
			gtab = new GeneralTab(server, group, file, rmf);
			addTab(m_props.getProperty("General.txt"),gtab);
			// The image tab is added only when the MIME type contains "image", for example
			// image/png.
			if (file.getMimeType().indexOf("image") != -1) {
				itab = new ImageTab(server, file);
				addTab(m_props.getProperty("ImageTab.txt"),itab);
			}
			// The link tab is added only for type "link", in any letter case.
			if (file.getType().equalsIgnoreCase("link")) {
				ltab = new LinkTab(server, group, file, rmf);
				addTab(m_props.getProperty("LinkTab.txt"),ltab);
			}	
			// The web tab is always added, and always last.
			wtab = new WebTab(server, file, rmf);
			addTab(m_props.getProperty("WebTab.txt"),wtab);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		addChangeListener(this);
	}

	public void stateChanged(ChangeEvent e) {
	}
	
	public boolean doOK() {
		
		// A general or web tab that was not built fails the check before anything saves.
		if (gtab == null || wtab == null)
			return false;
		// The link tab saves first, so an invalid URL stops the general and web saves.
		if (ltab != null && ltab.doOK() == false) {
			return false;
		}

		// Tabs save in order and the first false stops the rest; earlier saves are kept.
		if (gtab.doOK() == false)
			return false;
		if (wtab.doOK() == false)
			return false;
		// The web tab is reloaded only after every save has succeeded.
		wtab.init();
		return true;
	}
	private static final long serialVersionUID = 1L;

	ResourceGroup group;
	RemoteFile file;
	BulkEmailServer	server;
	WebTab wtab = null;
	GeneralTab gtab=null;
	Properties	m_props=null;
	ImageTab itab = null;
	LinkTab ltab = null;
	RemoteFileProperties rmf = null;
}
