/*
 * Holds the XSL source in an editable pane inside a scroll pane and loads it from the main panel's
 * XSL text without reformatting. As in the XML tab, caret and focus events set the copy, cut and
 * paste state on the shared XslEditor, and undo goes through an UndoManager that the UndoHandler
 * also holds. getTempFile writes the current text to a reusable temp file with an .xsl suffix. It
 * stores no preferences.
 */
package com.ralnoro.xsl.editor;

import com.ralnoro.xsl.editor.util.UndoHandler;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.Document;
import javax.swing.undo.UndoManager;

public class XslTab extends JPanel implements CaretListener, FocusListener
{
	private static final long serialVersionUID = 1L;
	private SourceEditorPane textArea = null;
	private MainPanel mainPanel = null;
	private File m_temp_file = null;
	private UndoHandler undoHandler;
	private UndoManager undo = new UndoManager();
	private XslEditor xe = null;

	public XslTab( MainPanel mainPanel )
	{
		this.mainPanel = mainPanel;
		this.xe = mainPanel.getXslEditor();
		this.textArea = new SourceEditorPane( mainPanel );
		undoHandler = new UndoHandler( undo, xe, textArea );
        
        // Paused while the empty source and the init() text are set, then resumed at the end of
        // the constructor.
        undoHandler.pause();
        textArea.setUndoHandler( undoHandler );
		textArea.setEditable( true );
		textArea.setSource( "" );
		JScrollPane sp = new JScrollPane( textArea );
		setLayout( new BorderLayout() );
		add( "Center", sp );
		init();
		undoHandler.resume();

		textArea.addCaretListener( this );
		textArea.addFocusListener( this );
		
		TextPanePopup tePopup = new TextPanePopup( textArea, mainPanel );
		textArea.addMouseListener( tePopup );
	}
	public void focusLost( FocusEvent e )
	{
		if( textArea.hasFocus() )
		{
			xe.setPasteState( true );
		}
		else
		{
			xe.setPasteState( false );
		}
	}

	public void focusGained( FocusEvent e )
	{
		if( e.getSource() == textArea )
		{
			xe.setPasteState( canPaste() );
		}
	}
	
	/**
	 * With a selection, copy is enabled, and cut is enabled only when the event comes from this
	 * pane. Unlike the XML tab, it does not check whether the pane is editable. With no selection,
	 * both are disabled.
	 */
	public void caretUpdate( CaretEvent ce )
	{
		JEditorPane source = null;

		int start = ce.getDot();
		int end = ce.getMark();

		if( ce.getSource() instanceof JEditorPane )
		{
			source = (JEditorPane) ce.getSource();
		}

		if( start != end )
		{
			xe.setCopyState( true );
			if( source == textArea )
			{
				xe.setCutState( true );
			}
			else
			{
				xe.setCutState( false );
			}
		}
		else
		{
			xe.setCutState( false );
			xe.setCopyState( false );
		}
	}
	
	/**
	 * Created once and marked for deletion at JVM exit; each call rewrites it with the current
	 * text and then refreshes the pane.
	 */
	public File getTempFile() throws Exception
	{
		if( m_temp_file == null )
		{
			m_temp_file = File.createTempFile( "xsleditor", ".xsl" );
			m_temp_file.deleteOnExit();
		}
		
		writeToFile( textArea, m_temp_file );
		textArea.refresh();
		return m_temp_file;
	}
	/**
	 * Loads the XSL text unchanged. A failure is only printed, and the pane keeps the empty source
	 * set in the constructor.
	 */
	public void init()
	{
		try
		{
		    textArea.setSource( mainPanel.getXsl() );
		    textArea.setCaretPosition( 0 );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	public void clear()
	{
		textArea.setText( "" );		
	}

	/**
	 * Writes the whole document text as UTF-8 and replaces any earlier file content.
	 */
	protected static void writeToFile( JEditorPane pane, File f ) throws Exception
	{
		OutputStreamWriter w = new OutputStreamWriter( new FileOutputStream( f ), "UTF-8" );
		PrintWriter out = new PrintWriter( w );
		Document doc = pane.getDocument();
		String text = doc.getText( 0, doc.getLength() );
		out.write( text );
		w.close();
		out.close();
	}
	
	public SourceEditorPane getEditorPane()
	{
		return textArea;
	}
	
	/**
	 * Undoes one edit and then sets the undo command's state to whether any edits remain. When
	 * nothing is left to undo, the exception from UndoManager is caught and printed.
	 */
	public void undo()
	{
		try
		{
			undo.undo();
			xe.setUndoState( undo.canUndo() );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public boolean canUndo()
	{
		return undo.canUndo();
	}
	
	public boolean canCut()
	{
		if( textArea.hasFocus() && textArea.getSelectedText() != null )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean canCopy()
	{
		if( textArea.hasFocus() && textArea.getSelectedText() != null )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * True whenever the pane has focus and the system clipboard holds any contents.
	 */
	public boolean canPaste()
	{
		if( textArea.hasFocus() )
		{
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable trans = clipboard.getContents( null );
			if( trans != null )
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	public void copy()
	{
		if( textArea.hasFocus() && textArea.getSelectedText() != null )
		{
			textArea.copy();
		}
	}

	/**
	 * Focus is requested so that the focus-dependent copy and cut checks can pass after the
	 * select-all.
	 */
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
		//  No properties for this tab
	}
}
