package com.ralnoro.visuals.common;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Used to externalize all display strings.
 */
public final class RB
	extends RBBase
{  
	/**
	 * One shared instance, built with the name PropertyBundle, serves all the static lookups.
	 */
	private static RB rb = new RB(); 
	 
	public RB()
	{
		super ("PropertyBundle"); //$NON-NLS-1$
	}

	/**
	 * Get string resource tagged with the given key.
	 * @param	classKey
     * @param   subKey
	 * @return	Value of resource.
	 */

	public static String getStringResource(	String classKey, String subKey )
	{
		// Keys are joined with no separator, so classKey "Foo" and subKey ".Title" look up
		// "Foo.Title"; the caller must supply any separator.
		return rb._getStringResource( classKey + subKey );
	}
	
	 /**
	 * Get string resource tagged with the given key.
	 * @param	classKey
     * @param	subKey
	 * @param	locale the locale to get the value with
	 * @return	Value of resource.
	 */
	public static String getStringResource(	String classKey, String subKey, Locale locale )
	{
		return rb._getStringResource( classKey + subKey, locale );
	}
	/**
	 * Get string resource tagged with the given key.
	 * @param	key
	 * @return	Value of resource.
	 */
	public static String getStringResource( String key )
	{
		return rb._getStringResource( key );
	}
	 /**
	 * Get string resource tagged with the given key.
	 * @param	key
	 * @param	locale the locale to get the value with
	 * @return	Value of resource.
	 */
	
	public static String getStringResource(	String key, Locale locale )
	{
		return rb._getStringResource( key, locale );
	}
	/**
	 * Get the resource bundle.
	 * @return	value of resource bundle
	 */		
	
	public static ResourceBundle getResources()
	{
		return rb._getResources();
	}	

	
}
//end of class.
