/*
 * Editor pane that enables syntax color coding through a ContentEditorKit unless the
 * EditColorCoding system property is not "true" or the default locale language is Japanese, Korean
 * or Chinese. Without color coding it stays a plain editable JEditorPane and the kit stays null.
 */
package com.ralnoro.email.client.content;

import java.awt.Color;
import java.awt.Font;
import java.util.Locale;

import javax.swing.JEditorPane;

/**
 * An editor pane  
 * 
 */
public class ContentEditorPane extends JEditorPane
{
	private static final long serialVersionUID = 1L;

	private boolean tagCompletion = true;
	private ContentEditorKit kit = null;
	private boolean colorCoding = true;
	
	public ContentEditorPane()
	{
		super();
		
		String colorSetting = System.getProperty("EditColorCoding", "true");
		// Boolean.valueOf yields true only for "true" in any case, so any other value turns coding
		// off.
		colorCoding = Boolean.valueOf(colorSetting).booleanValue();
		try
		{
			String language = Locale.getDefault().getLanguage();
			if (language.equalsIgnoreCase("ja")
					|| language.equalsIgnoreCase("ko")
					|| language.equalsIgnoreCase("zh"))
			{
				colorCoding = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (colorCoding)
		{
			kit = new ContentEditorKit(this);
			// The kit is registered for its content type before setContentType, so that call
			// installs this kit.
			this.setEditorKitForContentType(kit.getContentType(), kit);
			setBackground(Color.white);
			setContentType(kit.getContentType());
			super.setFont(kit.getFont());
			setEditable(true);
		}
		else
		{
			setEditable(true);
		}		
	}

	public boolean isTagCompletion() 
	{
		return tagCompletion;
	}
	
	public void setFont(Font font) 
	{
		// kit is null when color coding is off, so the font then goes only to the pane.
		if (kit != null) 
		{
			kit.setFont(font);
		}
		super.setFont(font);
  	}

	public void setText(String text)
	{
		super.setText(text);
	}
}
