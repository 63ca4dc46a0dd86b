package com.ralnoro.email.client.report;

import com.ralnoro.email.client.monitor.AboutDialog;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Frame;

import javax.swing.ImageIcon;

/**
 * About box for the report viewer. It uses the AboutDialog4 title and name keys of the inherited
 * bundle.
 */
public class ReportViewerAboutDialog extends AboutDialog
{
	private static final long serialVersionUID = 1L;

	public ReportViewerAboutDialog (Frame parent, BulkEmailServer s) {
		super(parent, s);
		setTitle(bundle.getProperty("AboutDialog4.Title.txt"));
	}

	public String getFormalName() {
		return bundle.getProperty("AboutDialog4.FormalName.txt");
	}

	/**
	 * Returns null if the image cannot be loaded, so callers must allow for a missing icon.
	 */
	public ImageIcon getImage() {
		try {
			ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_header_information.gif"));
			return ic;
		} catch (Exception e) {
			return null;
		}
	}
}
