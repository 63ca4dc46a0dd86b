package com.ralnoro.visuals.common;

import com.ralnoro.visuals.util.XMLMenuBar;
import com.ralnoro.visuals.util.XMLVisualException;

import java.util.Locale;

/***
 * Provides basic menu bar functionality.
 * This is <code>MuteXMLMenuBar</code>.
 ***/
public class MuteXMLMenuBar extends XMLMenuBar
{
    private static final long serialVersionUID = 1L;
    
    /***
     * MuteXMLMenuBar Constructor.
     * @param xmlFile
     *              Path to the xml file for menu bar
     * @param bundleName
     *              Name of Bundle for labels, tooltips, etc.
     * @param imageDir
     *              Directory containing icons for menu items
     * @throws XMLVisualException if creation fails.
     ***/
    public MuteXMLMenuBar(String xmlFile, String bundleName, String imageDir) throws XMLVisualException
    {
        super(xmlFile, bundleName, imageDir);
    }
    
    /***
     * MuteXMLMenuBar Constructor.
     * @param xmlFile
     *              Path to the xml file for menu bar
     * @param bundleName
     *              Name of Bundle for labels, tooltips, etc.
     * @param imageDir
     *              Directory containing icons for menu items
     * @param options
     *              Option flags passed to the superclass
     * @throws XMLVisualException if creation fails.
     ***/
    public MuteXMLMenuBar(String xmlFile, String bundleName, String imageDir, int options) throws XMLVisualException
    {
        super(xmlFile, bundleName, imageDir, options);
    }
    
    /*** 
     * The factory method that creates Mute XML menu bar.
     * @param xmlFile
     *              Path to the xml file for menu bar
     * @param bundleName
     *              Name of Bundle for labels, tooltips, etc.
     * @param imageDir
     *              Directory containing icons for menu items
     * @param options
     *              Option flags passed to the superclass
     * @return The reference to MuteXMLMenuBar.
     * @throws XMLVisualException as exception on create error.
     */
    public static MuteXMLMenuBar create(String xmlFile, String bundleName, String imageDir, int options) throws XMLVisualException
    {
        MuteXMLMenuBar menuBar = null; 
        // Locale.setDefault is JVM-wide. The override applies to anything that reads the default
        // locale while the menu bar is built, and the saved locale is put back afterwards.
        Locale old = Locale.getDefault();
        try {
            // True only if the system property LocaleOverride is "true", ignoring case.
            // LanguageOverride and CountryOverride default to "en" and "US".
            boolean toChange = Boolean.getBoolean("LocaleOverride");
            if (toChange) {
                Locale locale = new Locale(System.getProperty("LanguageOverride", "en" ), 
                                           System.getProperty("CountryOverride", "US" ));
                Locale.setDefault(locale);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        try {
            menuBar = new MuteXMLMenuBar(xmlFile, bundleName, imageDir, options);
        } finally {
            try {
                Locale.setDefault(old);
            } catch(Exception e2) {
                e2.printStackTrace();
            }
        }
        return menuBar;
    }
    
    
    /*** 
     * The factory method that creates Mute XML menu bar.
     * @param xmlFile
     *              Path to the xml file for menu bar
     * @param bundleName
     *              Name of Bundle for labels, tooltips, etc.
     * @param imageDir
     *              Directory containing icons for menu items
     * @return The reference to MuteXMLMenuBar.
     * @throws XMLVisualException as exception on create error.
     */
    public static MuteXMLMenuBar create(String xmlFile, String bundleName, String imageDir) throws XMLVisualException
    {
        MuteXMLMenuBar menuBar = null; 
        Locale old = Locale.getDefault();
        try {
            boolean toChange = Boolean.getBoolean("LocaleOverride");
  	        if (toChange) {
  	            Locale locale = new Locale(System.getProperty("LanguageOverride", "en" ), 
  				                           System.getProperty("CountryOverride", "US" ));
  	            Locale.setDefault(locale);
  	        }
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        try {
            menuBar = new MuteXMLMenuBar(xmlFile, bundleName, imageDir);
        } finally {
            try {
                Locale.setDefault(old);
            } catch(Exception e2) {
                e2.printStackTrace();
            }
        }

        return menuBar;
    }
    
    
    /** 
     * Sets the state of the listed menu items, ignoring any exception
     * raised by the superclass.
     * @param itemList
     *            Item path list passed to the superclass.
     * @param state
     *            New state of the menu items.
     * @see XMLMenuBar#setItemsState
     ***/
    public void setItemsState(String itemList, boolean state)
    {
        // Any exception from the superclass is discarded, so a bad item path has no visible
        // effect.
        try {
            super.setItemsState(itemList, state);
        } catch(Exception eatit) {
        }
    }
    
    
    
    
    /*** 
      * Sets the visibility of the listed menu items, ignoring any exception
      * raised by the superclass.
      * @param itemList
      *            Item path list passed to the superclass.
      * @param state
      *           New visibility of the menu items.
      ****/
    public void setItemsVisible(String itemList, boolean state)
    {

        try {
            // As with setItemsState, any failure is dropped silently.
            super.setItemsVisible(itemList, state);
        } catch(Exception eatit) {
        }
    }
    
}
