package com.ralnoro.visuals.common;

import com.ralnoro.visuals.util.XMLPopupMenu;
import com.ralnoro.visuals.util.XMLVisualException;

import java.util.Locale;

/***
 * Provides basic pop up menu functionality.
 * This is <code>MuteXMLPopupMenu</code>.
 *
 ***/

public class MuteXMLPopupMenu extends XMLPopupMenu
{
    private static final long serialVersionUID = 1L;
    
    /***
     * MuteXMLPopupMenu Constructor. Constructor method. See XMLPopupmenu
     * @param xmlFile        see XMLPopupMenu
     * @param bundleName
     * @param imageDir
     * @throws XMLVisualException 
     ***/
    public MuteXMLPopupMenu(String xmlFile, String bundleName, String imageDir) throws XMLVisualException
    {
        super(xmlFile, bundleName, imageDir);
    }
    

    /***
     * MuteXMLPopupMenu Constructor. Constructor method. See XMLPopupMenu
     * @param xmlFile        see XMLPopupMenu
     * @param bundleName
     * @param imageDir
     * @param options
     * @throws XMLVisualException 
     ***/
    public MuteXMLPopupMenu(String xmlFile, String bundleName, String imageDir, int options) throws XMLVisualException
    {
        super(xmlFile, bundleName, imageDir, options);
    }

    /***
     * MuteXMLPopupMenu Static Constructor. factory  method. See XMLPopupMenu
     * @param xmlFile        see XMLPopupMenu
     * @param bundleName
     * @param imageDir
     * @return  the reference to the allocated MuteXMLPopupMenu.
     * @throws XMLVisualException 
     ***/
    public static MuteXMLPopupMenu create(String xmlFile, String bundleName, String imageDir) throws XMLVisualException
    {
        MuteXMLPopupMenu popupMenu = null;
        // The default locale is JVM-wide and is temporarily overridden while the popup menu is
        // built from its bundle. The saved locale is restored afterwards.
        Locale old = Locale.getDefault();
        try {
            // Enabled only when the system property LocaleOverride is "true", ignoring case. The
            // language and country default to "en" and "US".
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
            popupMenu = new MuteXMLPopupMenu(xmlFile, bundleName, imageDir);
        } finally {
            try {
                Locale.setDefault(old);
            } catch(Exception e2) {
                e2.printStackTrace();
            }
        }
        
        return popupMenu;
    }

    /***
     * MuteXMLPopupMenu Static Constructor. factory  method. See XMLPopupMenu
     * @param xmlFile        see XMLPopupMenu
     * @param bundleName
     * @param imageDir
     * @param options 
     * @return  the reference to the allocated MuteXMLPopupMenu.
     * @throws XMLVisualException 
     ***/
    public static MuteXMLPopupMenu create(String xmlFile, String bundleName, String imageDir, int options) throws XMLVisualException
    {
        MuteXMLPopupMenu popupMenu = null;
        // Same locale override and restore as the three-argument create.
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
            popupMenu = new MuteXMLPopupMenu(xmlFile, bundleName, imageDir, options);
        } finally {
            try {
                Locale.setDefault(old);
            } catch(Exception e2) {
                e2.printStackTrace();
            }
        }
        
        return popupMenu;
    }

    /** 
     * Sets the state of the listed menu items, ignoring any exception
     * raised by the superclass.
     * @param itemList
     *            Item path list passed to the superclass.
     * @param state
     *            New state of the menu items.
     * see XMLPopupMenu#setItemsState
     ***/
    
    public void setItemsState(String itemList, boolean state)
    {
        // Superclass exceptions are swallowed, so callers never see a failure for an unknown item.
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
      * see XMLPopupMenu#setItemsVisible
      ****/   
    public void setItemsVisible(String itemList, boolean state)
    {
        
        try {
            // Superclass exceptions are swallowed here too.
            super.setItemsVisible(itemList, state);
        } catch(Exception eatit) {
        }
    }
}
