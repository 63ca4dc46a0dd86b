/*
 * Builds an XML editing tab as a vertical split, with an XMLPanel above a scrolled
 * SourceEditorPane. Both views are filled from the main panel's XML after JTidy pretty-prints it.
 * Caret and focus events from the editor keep the XslEditor's cut, copy and paste states in step,
 * and undo() drives the UndoManager that the UndoHandler is built with. getTempFile writes the
 * current editor text to a reused UTF-8 temp file, and the divider position is read from and saved
 * to Preferences under one key.
 */
package com.ralnoro.xsl.editor;

import com.ralnoro.visuals.common.ExceptionDialog;
import com.ralnoro.xsl.editor.util.UndoHandler;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.prefs.Preferences;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.Document;
import javax.swing.undo.UndoManager;

import org.w3c.tidy.Tidy;

public class XmlTab extends JPanel
	implements CaretListener, FocusListener
{
	private static final long serialVersionUID = 1L;
	private SourceEditorPane textArea = null;
	private MainPanel mainPanel = null;
	/**
	 * Created lazily by getTempFile and reused for later calls; it is marked to be deleted when
	 * the JVM exits.
	 */
	private File m_temp_file = null;
	private UndoHandler undoHandler;
	private UndoManager undo = new UndoManager();
	private XMLPanel m_xpanel = new XMLPanel();
	private XslEditor xe = null;
	private Preferences m_prefs = null;
	private JSplitPane m_splitter = null;
	   //Constructor
	public XmlTab(MainPanel mainPanel)
	{
		this.mainPanel = mainPanel;
		this.xe = mainPanel.getXslEditor();
		this.m_prefs = mainPanel.getPreferences();

		//Generate an input source editor

		textArea = new SourceEditorPane(mainPanel);

	    // pause() here and resume() below bracket the initial setSource and init() calls, so the
	    // handler is paused while the starting text is loaded.
	    undoHandler = new UndoHandler(undo, xe, textArea);
        undoHandler.pause();
		textArea.setUndoHandler(undoHandler);
		textArea.setEditable(mainPanel.getXmlEditable());		
		textArea.setSource("");


		//Create scroll panes for the XML source panel

		JScrollPane sp = new JScrollPane(textArea);

		//Create a split pane for the XML panel and
		//the XML source panel

		m_splitter =
			new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_xpanel, sp);
		m_splitter.setDividerLocation(
			m_prefs.getInt("xml_divider_size", 300));
		setLayout(new BorderLayout());
		add("Center", m_splitter);
		init();
        undoHandler.resume();

		// Listeners are added only after init(), so caret changes made while loading the text
		// never reach caretUpdate.
		textArea.addCaretListener(this);
		textArea.addFocusListener(this);
		TextPanePopup tePopup =
			new TextPanePopup(textArea, mainPanel);
		textArea.addMouseListener(tePopup);

	}

	public void focusLost(FocusEvent e)
	{
		// Paste stays enabled only if the editor still holds focus when the event arrives;
		// otherwise it is turned off.
		if (textArea.hasFocus())
			xe.setPasteState(true);
		else
			xe.setPasteState(false);
	}

	public void focusGained(FocusEvent e)
	{
		if (e.getSource() == textArea)
			xe.setPasteState(canPaste());
	}

	public void caretUpdate(CaretEvent ce)
	{
		JEditorPane source = null;
		// Dot and mark differ only when text is selected; for example, dot 5 and mark 12 mean
		// seven selected characters, which enables copy.
		int start = ce.getDot();
		int end = ce.getMark();
		if (ce.getSource() instanceof JEditorPane)
			source = (JEditorPane) ce.getSource();
		if (start != end)
		{
			xe.setCopyState(true);
			// Copy is enabled for a selection in any source, but cut is enabled only for this
			// tab's own editor.
			if (source == textArea)
				xe.setCutState(true);
			else
				xe.setCutState(false);
		}
		else
		{
			xe.setCutState(false);
			xe.setCopyState(false);
		}
	}

	public File getTempFile()
		throws Exception
	{
		// The file is created once per tab; every call then overwrites it with the current editor
		// text in UTF-8.
		if (m_temp_file == null)
		{
			m_temp_file = File.createTempFile("xe", ".xml");
			m_temp_file.deleteOnExit();
		}
		writeToFile(textArea, m_temp_file);
		textArea.refresh();
		return m_temp_file;
	}

	public void init()
	{
		try
		{
			// If tidy fails it returns an empty string after showing a dialog, so both views are
			// loaded empty.
			String xml = tidy(mainPanel.getXml());
			textArea.setSource(xml);
		    textArea.setCaretPosition(0);
			m_xpanel.setXml(xml);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void clear()
	{
		textArea.setText("");
	}

	protected static void writeToFile(JEditorPane pane, File f)
		throws Exception
	{
		OutputStreamWriter w =
			new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		PrintWriter out = new PrintWriter(w);
		Document doc = pane.getDocument();
		String text = doc.getText(0, doc.getLength());
		out.write(text);
		w.close();
		out.close();
	}

	public SourceEditorPane getEditorPane()
	{
		return textArea;
	}
	/**
	 * Undo the last text edit
	 */
	public void undo()
	{
		try
		{
			// UndoManager.undo throws when nothing is left to undo; that case is caught and
			// printed below, and the undo state is left unchanged.
			undo.undo(); // do undo
			xe.setUndoState(undo.canUndo()); // re-enable/disable undo
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Can the last text edit be undone
	 */
	public boolean canUndo()
	{
		return undo.canUndo();
	}
	
	public boolean canCut()
	{
		if (textArea.hasFocus() &&
			textArea.getSelectedText() != null)
		{
			return true;
		}
		return false;
	}

	public boolean canCopy()
	{
		if (textArea.hasFocus() &&
			textArea.getSelectedText() != null)
		{
			return true;
		}
		return false;
	}

	public boolean canPaste()
	{
		if(textArea.hasFocus())
		{
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable trans = clipboard.getContents(null);
			// Any clipboard content counts, whatever its data flavor; the content is not checked
			// to be text.
			if (trans != null)
				return true;
		}
		return false;
	}
		
	public void copy()
	{
		if(textArea.hasFocus() &&
			textArea.getSelectedText() != null)
		{
			textArea.copy();
		}
	}

	public void selectAll()
	{
		textArea.selectAll();
		textArea.requestFocus();
	}
	
	public void cut()
	{
		textArea.cut();
	}
	
	public void paste()
	{
		textArea.paste();
	}
	
	protected UndoHandler getUndoHandler()
	{
		return undoHandler;
	}
	
	protected void refresh()
	{
		textArea.refresh();
	}
	
	public void savePreferences()
	{
		// Stored under the key the constructor reads, so the divider position is restored for the
		// next tab created.
		m_prefs.putInt("xml_divider_size",
				m_splitter.getDividerLocation());
	}
	
	public String tidy( String xml)
	{
		try
		{
			Tidy tidy = new Tidy();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			OutputStreamWriter w =
				new OutputStreamWriter(outStream, "UTF-8");
			PrintWriter out = new PrintWriter(w);
			out.print(xml);
			out.close();
			w.close();
			outStream.close();
			tidy.setXmlOut( true );
			tidy.setQuiet(true);
			tidy.setShowWarnings(false);
			tidy.setCharEncoding(3);
			tidy.setXmlTags(true);
			tidy.setSmartIndent(true);
			tidy.setSpaces(10);
			tidy.setHideEndTags(true);
			tidy.setWraplen(1000);
			tidy.setQuoteAmpersand( true);
			tidy.setRawOut(true);
			// parseDOM's own output goes to a throwaway stream; only the DOM is kept, and pprint
			// then writes it into a fresh buffer.
			org.w3c.dom.Document doc =
				tidy.parseDOM(
					new ByteArrayInputStream(outStream.toByteArray()),
					new ByteArrayOutputStream());
			outStream = new ByteArrayOutputStream();
			tidy.pprint(doc, outStream);
			return  getStreamString(
					new ByteArrayInputStream(outStream.toByteArray()),
					"UTF-8");
		}
		catch (Exception e)
		{
			// Failures are reported in a dialog and yield an empty string rather than null.
			ExceptionDialog.postExceptionDialog(this, e);
			return "";
		}
	}
	
	public static String getStreamString(InputStream in, String encoding)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream(in, out);
			// With no encoding, the platform default charset decodes the bytes; any failure,
			// including an unknown encoding, returns null.
			if (encoding == null)
				return new String(out.toByteArray());
			return new String(out.toByteArray(), encoding);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public static void copyStream(InputStream in, OutputStream out)
			throws Exception
		{
			// The buffer size comes from the buffer_size system property, default 20480 bytes; a
			// non-numeric value throws NumberFormatException to the caller.
			int size = Integer.parseInt(System.getProperties().getProperty(
					"buffer_size", "20480"));
			byte buffer[] = new byte[size];

			int i = 0;
			i = in.read(buffer);
			// An error in the writes or later reads is printed and both streams are still closed
			// below, but a failure on the first read propagates without closing them.
			try
			{
				for (; i != -1; i = in.read(buffer))
				
					out.write(buffer, 0, i);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			in.close();
			out.close();
		}	
}
