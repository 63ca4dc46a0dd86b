/*
 * Gathers static helpers shared by the editor's views: cached labels and formatted messages read
 * from one Properties object, walks up the Swing component hierarchy to find an owning frame or
 * dialog or to set cursors, centers windows, joins file paths, exits when no frame is showing, and
 * posts exception dialogs. The label getters and every formatMessage overload go through
 * getProperties, which loads the properties once and keeps them in a static field that all callers
 * share.
 */
package com.ralnoro.xsl.editor;

import com.ralnoro.text.Message;
import com.ralnoro.visuals.common.ExceptionDialog;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * This is a class which is used to contain all of the methods which
 * are common to the various views which make up this application.
 */
public class Utils
{

	/**
	 * Shared cache filled by getProperties; the four label fields below each cache one value so it
	 * is looked up only once.
	 */
	private static Properties m_props	= null;
	private static String m_error		= null;
	private static String m_ok			= null;
	private static String m_cancel		= null;
	private static String m_warning		= null;

	/**
	 * Returns the text for key "Ok.txt", loading the properties on first use; if the key is absent
	 * the field stays null and the lookup is repeated on the next call.
	 */
	public static String okString()
	{
		if( m_ok == null )
		{
			m_props = getProperties();
			m_ok = m_props.getProperty( "Ok.txt" );
		}
		return m_ok;
	}

	public static String cancelString()
	{
		if( m_cancel == null )
		{
			m_props = getProperties();
			m_cancel = m_props.getProperty( "Cancel.txt" );
		}
		return m_cancel;
	}

	public static String warningString()
	{
		if( m_warning == null )
		{
			m_props = getProperties();
			m_warning = m_props.getProperty( "Warning.txt" );
		}
		return m_warning;
	}

	public static String errorString()
	{
		if( m_error == null )
		{
			m_props = getProperties();
			m_error = m_props.getProperty( "Error.txt" );
		}
		return m_error;
	}

	/**
	 * Loads the properties once through StaticUtils; on failure the stack trace is printed and
	 * null is returned, and because m_props is still null the next call tries again.
	 */
	public static Properties getProperties()
	{
		try
		{
			if( m_props == null )
			{
				// The instance only supplies getClass() for the lookup.
				Utils utils = new Utils();
				m_props = StaticUtils.getProperties( utils.getClass() );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return m_props;
	}

	/**
	 * Passes the text stored under key and one argument to Message.format; any exception, such as
	 * a NullPointerException when the properties could not be loaded, yields the empty string
	 * instead.
	 */
	public static String formatMessage( String key, String arg1 )
	{
		try
		{
			Properties props = getProperties();
			return Message.format( props.getProperty( key ), arg1 );

		}
		catch( Exception e )
		{
			return "";
		}
	}
	
	public static String formatMessage( String key, String arg1, String arg2 )
	{
		try
		{
			Properties props = getProperties();
			return Message.format( props.getProperty( key ), arg1, arg2 );

		}
		catch( Exception e )
		{
			return "";
		}
	}

	public static String formatMessage( String key, String arg1, String arg2, String arg3 )
	{
		try
		{
			Properties props = getProperties();
			return Message.format( props.getProperty( key ), arg1, arg2, arg3 );

		}
		catch( Exception e )
		{
			return "";
		}
	}

	public static String formatMessage( String key, String arg1, String arg2, String arg3, String arg4 )
	{
		try
		{
			Properties props = getProperties();
			return Message.format( props.getProperty( key ), arg1, arg2, arg3, arg4 );
		}
		catch( Exception e )
		{
			return "";
		}
	}

	/**
	 * Calls StaticUtils.getLAF and discards any result, then updates the UI of c and all of its
	 * descendants.
	 */
	public static void setLookAndFeel( Component c )
	{
		StaticUtils.getLAF();
		SwingUtilities.updateComponentTreeUI( c );
	}

	/**
	 * Starts at comp itself and follows getParent until a JFrame is found; setting parent to null
	 * ends the loop. Returns null when comp is null or no ancestor is a JFrame.
	 */
	public static JFrame getParentFrame( Component comp )
	{
		JFrame parentFrame = null;
		Component parent = comp;
		while( parent != null )
		{
			if( parent instanceof JFrame )
			{
				parentFrame = (JFrame) parent;
				parent = null;
			}
			else
			{
				parent = parent.getParent();
			}
		}
		return parentFrame;
	}

	/**
	 * Same walk as getParentFrame, but it stops at any AWT Dialog, so a JDialog also matches.
	 */
	public static Dialog getParentDialog( Component comp )
	{
		Dialog parentDialog = null;
		Component parent = comp;
		while( parent != null )
		{
			if( parent instanceof Dialog )
			{
				parentDialog = (Dialog) parent;
				parent = null;
			}
			else
			{
				parent = parent.getParent();
			}
		}
		return parentDialog;
	}

	/**
	 * Sets the cursor on comp and on every ancestor up to the top-level window.
	 */
	public static void setCursor( Component comp, Cursor c )
	{
		Component parent = comp;
		while( parent != null )
		{
			parent.setCursor( c );
			parent = parent.getParent();
		}
	}

	/**
	 * Example: a 400x300 window on a 1920x1080 screen is placed at (960-200, 540-150) = (760,
	 * 390). A window larger than the screen gets negative coordinates.
	 */
	public static void centerWindow( Window window )
	{
		Dimension size = window.getSize();
		Dimension screenSize = window.getToolkit().getScreenSize();
		window.setLocation( screenSize.width / 2 - size.width / 2,
				screenSize.height / 2 - size.height / 2 );
	}
	
	public static void centerDialog( Dialog dialog )
	{
		Dimension size = dialog.getSize();
		Dimension screenSize = dialog.getToolkit().getScreenSize();
		dialog.setLocation( screenSize.width / 2 - size.width / 2,
				screenSize.height / 2 - size.height / 2 );
	}

	/**
	 * Strips every trailing separator from path1 and every leading separator from path2, then
	 * joins them with exactly one. With "/" as separator, "a//" and "/b" give "a/b", "/" and "b"
	 * give "/b", and an empty path2 gives "a/". A null argument throws NullPointerException.
	 */
	public static String joinPath( String path1, String path2 )
	{
		String sPath = "";
		String sTemp1 = path1;
		String sTemp2 = path2;

		while( sTemp1.endsWith( File.separator ) )
		{
			sTemp1 = sTemp1.substring( 0, sTemp1.length() - 1 );
		}
		while( sTemp2.startsWith( File.separator ) )
		{
			sTemp2 = sTemp2.substring( 1, sTemp2.length() );
		}
		sPath = sTemp1 + File.separator + sTemp2;

		return sPath;
	}

	/**
	 * Joins left to right, so the separator trimming applies at both junctions.
	 */
	public static String joinPath( String path1, String path2, String path3 )
	{
		return joinPath( joinPath( path1, path2 ), path3 );
	}

	/**
	 * Counts the frames this application created that are currently showing and ends the JVM with
	 * status 0 only when that count is zero.
	 */
	public static void exitCheck()
	{
		Frame[] frames = Frame.getFrames();
		int count = 0;
		for( int i = 0; i < frames.length; i++ )
		{
			if( frames[i].isShowing() )
			{
				count++;
			}
		}
		if( count == 0 )
		{
			System.exit( 0 );
		}
	}

	/**
	 * Follows getCause down to the deepest throwable and returns its localized message. Example: a
	 * wrapper caused by an IOException with message "x" returns "x". With no cause, e's own
	 * message is returned; either result may be null.
	 */
	public static String getOriginatingException( Exception e )
	{
		Throwable t = e.getCause();
		Throwable lastCause = null;
		while( t != null )
		{
			lastCause = t;
			t = t.getCause();
		}
		if( lastCause == null )
		{
			return e.getMessage();
		}
		else
		{
			return lastCause.getLocalizedMessage();
		}
	}

	public static void postExceptionDialog( Dialog d, Exception e )
	{
		new ExceptionDialog( d, e );
	}

	public static void postExceptionDialog( Frame f, Exception e )
	{
		new ExceptionDialog( f, e );
	}

	/**
	 * Prefers the nearest enclosing Dialog. Only when there is none does it search for a JFrame,
	 * and that result is null when c has no JFrame ancestor.
	 */
	public static void postExceptionDialog( Component c, Exception e )
	{
		Dialog d = getParentDialog( c );
		Frame f = null;
		if( d == null )
		{
			f = getParentFrame( c );
		}
		if( d != null )
		{
			postExceptionDialog( d, e );
		}
		else
		{
			postExceptionDialog( f, e );
		}
	}

}
