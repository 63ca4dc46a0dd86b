/*
 * About dialog for the content editor that sets its title and formal name from the "AboutDialog3"
 * bundle keys and supplies its own header image. Both constructors set the same title after the
 * base constructor runs.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.monitor.AboutDialog;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Frame;

import javax.swing.ImageIcon;

/**
 * About dialog for the content editor
 */
public class ContentEditorAboutDialog extends AboutDialog
{
	private static final long serialVersionUID = 1L;

	public ContentEditorAboutDialog( Frame parent )
	{
		super( parent );

		setTitle( bundle.getProperty( "AboutDialog3.Title.txt" ) );
	}
	
	/**
	 * C'tor
	 * 
	 * @param parent the owning frame
	 * @param s the server to report on
	 */
	public ContentEditorAboutDialog( Frame parent, BulkEmailServer s )
	{
		super( parent, s );

		setTitle( bundle.getProperty( "AboutDialog3.Title.txt" ) );
	}
	
	/* 
	 * @see com.ralnoro.email.client.monitor.AboutDialog#getFormalName()
	 */
	@Override
	public String getFormalName()
	{
		return bundle.getProperty( "AboutDialog3.FormalName.txt" );
	}

	/* 
	 * @see com.ralnoro.email.client.monitor.AboutDialog#getImage()
	 */
	@Override
	public ImageIcon getImage()
	{
		try
		{
			// The image is loaded from a classpath-style path through XMLUtility; any failure
			// yields a null icon instead of an exception.
			return new ImageIcon( XMLUtility.urlFromFile( "com/ralnoro/email/client/res/email_header_information.gif" ) );
		}
		catch ( Exception e )
		{
			return null;
		}
	}
}
