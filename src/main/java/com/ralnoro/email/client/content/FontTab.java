/*
 * Builds a preferences tab with one drop-down for the font name and one for the font size. The
 * constructor lays out the labels and both drop-downs, then calls init. init fills the lists from
 * the installed fonts and the seven CSS font sizes, and preselects the values stored in the
 * editor's preferences. doOK writes the chosen values back to those preferences and asks the
 * editor to apply them. With a null editor both lists stay empty and doOK does nothing.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.html.StyleSheet;

/**
 * FontTab implementation java file for the Content Editor preferences dialog
 */


public class FontTab extends JPanel {
	
    private static final long serialVersionUID = 1L;

    private JLabel	topLabel = null;
    private JLabel	fontNameLabel = null;
    private JComboBox fontNameCB = null;
    private JLabel	fontSizeLabel = null;
    private JComboBox fontSizeCB = null;

    private ContentEditor ceditor = null;
    
    /**
     * Every label text is looked up in these properties by its key.
     */
    private Properties m_props = EmailServerClientUtils.getProperties();	

	/**
	 * Font constructor: initialized the GUI properties
	 */
    public FontTab(ContentEditor ced) {
		ceditor = ced;

		topLabel		= new JLabel(m_props.getProperty("FontLabel.txt"));
		fontNameLabel	= new JLabel(m_props.getProperty("FontNameLabel.txt"));
		fontNameCB		= new JComboBox();
		fontSizeLabel	= new JLabel(m_props.getProperty("FontSizeLabel.txt"));
		fontSizeCB		= new JComboBox();

		// Set layout
    	GridBagConstraints c = new GridBagConstraints();
    	setLayout(new GridBagLayout());
    	c.gridx = 0;
    	c.gridy = 0;
		c.gridwidth = 2;
    	c.gridheight = 1;
    	c.anchor = GridBagConstraints.NORTHWEST;
    	c.fill = GridBagConstraints.NONE;
    	c.insets = new Insets(2,10,5,10);	// top,left,bottom,right
    	add(topLabel, c);

    	// add font name and size controls
		c.gridx = 0;
		c.gridy = 1;
    	c.gridwidth = 1;
    	c.gridheight = 1;
    	c.anchor = GridBagConstraints.NORTHWEST;
    	c.fill = GridBagConstraints.NONE;
    	c.insets = new Insets(13,10,5,10);	// top,left,bottom,right
    	add(fontNameLabel, c);

    	c.gridx = 1;
    	c.gridy = 1;
    	c.gridwidth = 1;
    	c.gridheight = 1;
    	c.anchor = GridBagConstraints.NORTHWEST;
    	c.fill = GridBagConstraints.HORIZONTAL;
    	c.insets = new Insets(10,10,5,10);	// top,left,bottom,right
    	add(fontNameCB, c);
    	
		c.gridx = 0;
		c.gridy = 2;
    	c.gridwidth = 1;
    	c.gridheight = 1;
    	c.anchor = GridBagConstraints.NORTHWEST;
    	c.fill = GridBagConstraints.NONE;
    	c.insets = new Insets(13,10,5,10);	// top,left,bottom,right
    	add(fontSizeLabel, c);

    	c.gridx = 1;
    	c.gridy = 2;
    	c.gridwidth = 1;
    	c.gridheight = 1;
    	c.anchor = GridBagConstraints.NORTHWEST;
    	c.fill = GridBagConstraints.HORIZONTAL;
    	c.insets = new Insets(10,10,5,10);	// top,left,bottom,right
    	add(fontSizeCB, c);

    	
		init();
   }


	/**
	 * Intialize data for component
	 */
    public void init()
    {
    	if (ceditor == null)
    		return;
    	
    	// When no preference is stored yet, the editor pane's static font name and size are the
    	// defaults.
    	String defaultFont = ceditor.getPreferences().get("ce.font.name", ContentSourceEditorPane.m_font);
    	int defaultSize = ceditor.getPreferences().getInt("ce.font.size", ContentSourceEditorPane.m_font_size);
    	
		// Create the drop down font face list
		Font fontList[];
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		fontList = ge.getAllFonts();
		// The loop adds fonts in array order, so i is also the combo index. If no name matches the
		// stored one, selpos stays 0 and the first font is selected. The name match ignores case.
		int selpos = 0;
		for (int i = 0; i < fontList.length; i++)
		{
			fontNameCB.addItem(fontList[i].getName());
			if (fontList[i].getName().equalsIgnoreCase(defaultFont))
				selpos = i;
		}
		fontNameCB.setSelectedIndex(selpos);

		// Create the drop down point sizes lists
		StyleSheet css = new StyleSheet();
		String v;
		selpos = 0;
		// The combo holds HTML sizes 1 to 7 at indexes 0 to 6, hence i-1. The comparison truncates
		// the float point size, so if getPointSize(3) returned 12.0 and the stored size is 12,
		// selpos becomes 2.
		for (int i=1; i <= 7; ++i)
		{
			float s = css.getPointSize(i);	
			if (defaultSize == (int)s)
				selpos = i-1;
			// Items are stored as whole numbers with no decimal part, so doOK can read them back
			// with Integer.parseInt.
			v = new Long((long)s).toString();
			
			fontSizeCB.addItem(v);
		}
		fontSizeCB.setSelectedIndex(selpos);
    }
    
	/**
	 * Store the new Font specified by the user and processes the preferences
	 */
    public void doOK()
    {
    	if (ceditor == null)
    		return;

    	// Update the font familly
    	ceditor.getPreferences().put("ce.font.name", fontNameCB.getSelectedItem().toString());
    	
    	// Update font size
    	String v =  fontSizeCB.getSelectedItem().toString(); 
    	// This parse relies on init having filled the size list with integer strings only.
    	int iv = Integer.parseInt(v);
    	ceditor.getPreferences().putInt("ce.font.size", iv);
    
    	// Update current rendering settings
    	ceditor.processFontPreferences();
    }
}
