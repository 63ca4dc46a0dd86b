package com.ralnoro.visuals.common;

import com.ralnoro.visuals.util.XMLToolBar;
import com.ralnoro.visuals.util.XMLVisualException;

import java.awt.Component;
import java.util.Locale;

/***
 * Provides basic tool bar functionality.
 * This is MuteXMLToolBar.
 *
 **/
public class MuteXMLToolBar extends XMLToolBar
{
    private static final long serialVersionUID = 1L;
    
    /***
     * MuteXMLToolBar Constructor. See XMLToolBar.
     * @param xmlFile
     * @param bundleName
     * @param imageDir
     * @throws XMLVisualException 
     ***/
    public MuteXMLToolBar(String xmlFile, String bundleName, String imageDir) throws XMLVisualException
    {
        super(xmlFile, bundleName, imageDir);
    }
    
    /***
     * MuteXMLToolBar Constructor. See XMLToolBar.
     * @param xmlFile 
     * @param bundleName
     * @param imageDir
     * @param options
     * @throws XMLVisualException 
     ***/
    public MuteXMLToolBar(String xmlFile, String bundleName, String imageDir, int options) throws XMLVisualException
    {
        super(xmlFile, bundleName, imageDir, options);
    }

    /***
     * MuteXMLToolBar Static Factory Method.
     * @param xmlFile
     * @param bundleName
     * @param imageDir
     * @return The reference to the MuteXMLToolBar.
     * @throws XMLVisualException 
     ***/
    
    public static MuteXMLToolBar create(String xmlFile, String bundleName, String imageDir) throws XMLVisualException
    {
        MuteXMLToolBar toolBar = null;
        // Locale.setDefault changes the whole JVM's default. It is overridden only for the
        // construction of the tool bar and then restored.
        Locale old = Locale.getDefault();
        try {
            // True only if the system property LocaleOverride is "true", ignoring case. Missing
            // LanguageOverride or CountryOverride values fall back to "en" and "US".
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
            toolBar = new MuteXMLToolBar(xmlFile, bundleName, imageDir);
        } finally {
            try {
                Locale.setDefault(old);
            } catch(Exception e2) {
                e2.printStackTrace();
            }
        }
        return toolBar;
    }

    /***
     * MuteXMLToolBar Static Factory Method.
     * @param xmlFile
     * @param bundleName
     * @param imageDir
     * @param options
     * @return The Reference to the MuteXMLToolBar.
     * @throws XMLVisualException 
     ***/
    public static MuteXMLToolBar create(String xmlFile, String bundleName, String imageDir, int options) throws XMLVisualException
    {
        MuteXMLToolBar toolBar = null;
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
            toolBar = new MuteXMLToolBar(xmlFile, bundleName, imageDir, options);
        } finally {
            try {
                Locale.setDefault(old);
            } catch(Exception e2) {
                e2.printStackTrace();
            }
        }
        return toolBar;
    }

    /** 
     * Sets the state of the listed tool bar items, ignoring any exception
     * raised by the superclass.
     * @param itemList
     *            Item path list passed to the superclass.
     * @param state
     *            New state of the items.
     * see XMLToolBar#setItemsState             
     ***/
    
    public void setItemsState(String itemList, boolean state)
    {
        // Superclass exceptions are discarded, so failures are silent.
        try {
            super.setItemsState(itemList, state);
        } catch(Exception eatit) {
        }
    }    
    
    
    
    /*** 
     * Sets the visibility of the listed tool bar items, ignoring any exception
     * raised by the superclass.
     * @param itemList
     *            Item path list passed to the superclass.
     * @param state
     *           New visibility of the items.
     * see XMLToolBar#setItemsVisible
     ***/
    public void setItemsVisible(String itemList, boolean state)
    {
        try {
            // Superclass exceptions are discarded here as well.
            super.setItemsVisible(itemList, state);
        } catch(Exception eatit) {
        }
    }
    
    /**
     * Separators are turned vertical only when java.version contains "1.4.2". A missing
     * java.version property is treated as "", which never matches. All other components are added
     * unchanged.
     */
    public void addItem( Component component) {
      if ( component instanceof javax.swing.JSeparator ) {
        javax.swing.JSeparator js = (javax.swing.JSeparator) component;
        String version = System.getProperty("java.version");
        version = version == null ? "" : version;

        if ( version.indexOf("1.4.2") != -1 ) {
          js.setOrientation(javax.swing.SwingConstants.VERTICAL);
        }
      }

      add( component );
    }
}
