/*
 * About dialog for the query viewer, built on AboutDialog, that replaces the title, formal name
 * and image with its own values; text comes from the inherited bundle.
 */
package com.ralnoro.email.client.response;

import com.ralnoro.email.client.monitor.AboutDialog;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Frame;

import javax.swing.ImageIcon;

public class QueryViewerAboutDialog extends AboutDialog
{
	private static final long serialVersionUID = 1L;
	
	public QueryViewerAboutDialog (Frame parent) {
		super(parent);
		setTitle(bundle.getProperty("AboutDialog5.Title.txt"));
	}
	
	/**
	 * The server handle goes only to the base constructor.
	 */
	public QueryViewerAboutDialog (Frame parent, BulkEmailServer s) {
		super(parent, s);
		setTitle(bundle.getProperty("AboutDialog5.Title.txt"));
	}
	
	public String getFormalName() {
		return bundle.getProperty("AboutDialog5.FormalName.txt");
	}
	
	public ImageIcon getImage() {
		// Any failure while building the icon URL returns null rather than an error.
		try {
			ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_header_information.gif"));
			return ic;
		} catch (Exception e) {
			return null;
		}
	}
}
