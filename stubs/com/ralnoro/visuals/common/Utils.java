// Stand-in for the maker's visuals library (not available): shared helpers of the desktop views (texts of this package's bundle, parent windows, cursors, error dialogs).
package com.ralnoro.visuals.common;

import java.awt.Dialog;
import java.awt.Window;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * This is a class which is used to contain all of the methods which
 * are common to the various views which make up the desktop programs. The helpers they share with
 * the XSL editor's Utils are inherited; the texts are this package's own.
 */
public class Utils extends com.ralnoro.xsl.editor.Utils
{

	private static Properties m_props	= null;

	/**
	 * Loads the texts of this package's PropertyBundle once, for the default locale. On failure
	 * the stack trace is printed and null is returned, and the next call tries the load again.
	 */
	public static Properties getProperties()
	{
		try
		{
			if( m_props == null )
			{
				m_props = new TextResources( Locale.getDefault(), Utils.class );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return m_props;
	}

	/**
	 * Fills the message stored under key in this package's texts with the argument. Any
	 * exception, including one from an unloaded bundle, yields an empty string instead.
	 */
	public static String formatMessage( String key, String arg1 )
	{
		try
		{
			return com.ralnoro.text.Message.format( getProperties().getProperty( key ), arg1 );
		}
		catch( Exception e )
		{
			return "";
		}
	}

	/**
	 * Every dialog of the program that still exists, shown or hidden, not yet disposed.
	 */
	public static Vector getAllDialogs()
	{
		Vector dialogs = new Vector();
		Window[] windows = Window.getWindows();
		for( int i = 0; i < windows.length; i++ )
		{
			if( windows[i] instanceof Dialog && windows[i].isDisplayable() )
			{
				dialogs.addElement( windows[i] );
			}
		}
		return dialogs;
	}
}
