package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.ClientFileChooser;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Implementation of an editor capable of saving its rendered HTML or text contents to a file via "Save as"
 * 
 */
public class ContentOutputEditorPane extends PrintableEditorPane 
{
	private static final long serialVersionUID = 1L;

	// File chooser
	private JFileChooser m_chooser = new ClientFileChooser(this);
	
	// Localization
	private Properties m_props = EmailServerClientUtils.getProperties();

	/** Default HTML zoom factor (eg: 50%) */
	public static final double HTML_DEFAULT_SCALING = 0.5;
	
	/** Default text zoom factor (eg: 100%) */
	public static final double TEXT_DEFAULT_SCALING = 1.0;
	
	/**
	 * Setup common features
	 */
	public ContentOutputEditorPane()
	{
		super();
		// Font settings come from the editor's stored preferences and default to dialog at 12
		// points.
		m_font = ContentEditor.m_prefs.get("ce.font.name", "dialog");
		m_font_size = ContentEditor.m_prefs.getInt("ce.font.size", 12);
		setEditorFont(m_font, m_font_size);
	}
	
	/**
	 * Writes the rendered text or HTML of the edited content, or this pane's own text when ce is
	 * null, to a chosen file as UTF-8.
	 */
	public void doSaveAs(ContentEditor ce)
	{
		int btn = m_chooser.showSaveDialog(ce);
		if (btn == JFileChooser.APPROVE_OPTION)
		{
			try
			{
				File chosenFile = m_chooser.getSelectedFile();
				if (chosenFile.exists())
				{
					Object[] options = new Object[2];
					options[0] = new String(m_props.getProperty("Yes.txt"));
					options[1] = new String(m_props.getProperty("No.txt"));
					String msg = EmailServerClientUtils.formatMessage("ReplaceFileText.txt", chosenFile.getAbsolutePath());
					int n = JOptionPane.showOptionDialog(ce, msg, m_props.getProperty("ReplaceConfirmation.txt"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
					// Only an explicit Yes goes on and replaces the file. No or closing the
					// dialog cancels.
					if (n != JOptionPane.YES_OPTION)
					{
						return;
					}
				}
				// The source is read in full before the target is opened and its existing
				// contents dropped.
				File sourceFile = null;
				if (ce == null)
				{
					// Without an editor, stage this pane's text in a temporary file
					sourceFile = File.createTempFile("bes_out_" + Long.toString(System.currentTimeMillis(),36),".html");
					OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(sourceFile),"UTF-8");
	 				PrintWriter out = new PrintWriter(writer);
					String text = this.getText();
					out.write(text);
					writer.close();
					out.close();
					sourceFile.deleteOnExit();
				}
				else if (ce.getTabber().getTextTabRenderedPane() == this)
				{
					sourceFile = ce.getTabber().getRenderedTextFile();
				}
				else
				{
					sourceFile = ce.getTabber().getRenderedHtmlFile();
				}
				FileInputStream sourceStream = new FileInputStream(sourceFile);
				String test = BulkEmailUtils.getStreamString(sourceStream,"UTF-8");
				FileOutputStream outStream = new FileOutputStream(chosenFile);
				try
				{
					OutputStreamWriter writer = new OutputStreamWriter(outStream,"UTF-8");
					writer.write(test);
					writer.close();
				}
				finally
				{
					outStream.close();
				}
			}
			catch (Exception e)
			{
				EmailServerClientUtils.postExceptionDialog(ce, e);
			}
		}
	}

	/** Font name */
	protected static String m_font = "dialog";

	/** Font size */
	protected static int m_font_size = 12;
	
	public void setEditorFont(String name, int size)
	{
		// These fields are static, so this sets the remembered font for every pane of this class.
		m_font = name;
		m_font_size = size;
		
		Font f = new Font(m_font, Font.PLAIN, m_font_size);
		this.setFont(f);
	}
}
