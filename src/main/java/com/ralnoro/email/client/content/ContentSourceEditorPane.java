/*
 * Swing text pane for editing raw content source. It inserts fixed XSLT snippets or dialog-driven
 * text at the caret, undoes on Ctrl+Z, and reports the caret's line and column to an owning
 * ContentEditor. It also includes a file at the caret, saves the whole document as UTF-8, and
 * prints it. Printing shares a lazily created static PrinterJob and the page format kept by
 * ContentEditor. The print and preview entry points clear the m_lines cache so print() re-wraps
 * the text for the page width. The font fields are static, so the last font set by any pane is the
 * value stored for all of them.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.ClientFileChooser;
import com.ralnoro.visuals.common.PrintPreview;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.RepaintManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.html.StyleSheet;
import javax.swing.undo.UndoManager;

/**
 * Source editor for content
 * 
 * 
 */

public class ContentSourceEditorPane extends ContentEditorPane implements InsertInterface, KeyListener, PrintInterface, CaretListener
{
   private static final long serialVersionUID = 1;
   /**
    * One chooser instance is kept for the pane's lifetime, so every Save As dialog reuses the same
    * chooser state.
    */
   private JFileChooser      m_chooser        = new ClientFileChooser(this); // file chooser for save as
   /**
    * keyPressed only undoes while this is non-null; setUndoHandler sets it to null, which turns
    * off Ctrl+Z handling in this pane.
    */
   private UndoManager       undo             = new UndoManager(); // undo manager on screen
   private UndoHandler       m_undo_handler   = new UndoHandler(undo, null, this); // undo handler
   private Properties        m_props          = EmailServerClientUtils.getProperties();
   private String            m_type           = "";
   /**
    * These statics are shared by every instance and overwritten by each constructor and by
    * setEditorFont.
    */
   protected static String m_font = "dialog";
   protected static int    m_font_size    = 12;
   /**
    * Derived from m_font_size via StyleSheet.getIndexOfSize; with the default sizes a 12 point
    * font gives index 3, matching this initial value.
    */
   protected static int    m_html_font_size = 3;
   /**
    * Created on first use by printDlg, pageSetupDlg or doPrintPreviewDlg, then shared by all
    * panes.
    */
   protected static PrinterJob m_job         = null;
   protected static Preferences m_prefs       = Preferences.userNodeForPackage(ContentEditor.class);
   
   private ContentEditor         ce               = null;
   /**
    * Wrapped print lines, built on the first print() call of a run and reused for later pages of
    * the same run.
    */
   private Vector			 		m_lines;
   /**
    * getLines expands each tab to the next multiple of this many characters.
    */
   public static final int TAB_SIZE = 4; // straight 4 space tab

   /**
    * Default constructor
    * 
    */

   public ContentSourceEditorPane()
   {
      // The pane listens to itself: key events drive Ctrl+Z undo and caret events drive the line
      // and column display.
      this.addKeyListener(this);
      addCaretListener(this);
      
      // default to the stored preferences
      m_font = ContentEditor.m_prefs.get("ce.font.name", "dialog");
      // Missing preferences fall back to the dialog font at 12 points.
      m_font_size = ContentEditor.m_prefs.getInt("ce.font.size", 12);
      m_html_font_size = StyleSheet.getIndexOfSize(m_font_size);
      
      Font	f = new Font(m_font, Font.PLAIN, m_font_size);
      setFont(f);
   }
   
   
   /**
    * Constructor with text type and owning editor
    * 
    */
   
   public ContentSourceEditorPane(String type, ContentEditor ceditor)
   {
      this.addKeyListener(this);
      addCaretListener(this);
      // With the default constructor ce stays null, so setNums reports nothing to an editor.
      m_type = type;
      ce = ceditor;
      
      // default to the stored preferences
      m_font = ContentEditor.m_prefs.get("ce.font.name", "dialog");
      m_font_size = ContentEditor.m_prefs.getInt("ce.font.size", 12);
      m_html_font_size = StyleSheet.getIndexOfSize(m_font_size);
      
      Font	f = new Font(m_font, Font.PLAIN, m_font_size);
      setFont(f);
   }
   
   
   /**
    * Get the text type 
    */
   
   protected String getType()
   {
      return m_type;
   }
   

   /**
    * Set the undo handler
    * 
    */

   public void setUndoHandler(UndoHandler h)
   {
      // Detaches the old handler; the new one is not attached to the document until setSource
      // runs.
      this.getDocument().removeUndoableEditListener(m_undo_handler);

      m_undo_handler = h;

      undo = null;
   }

   /**
    * Set given source into this viewer
    * 
    */

   public void setSource(String text)
   {
      // now set the text on the editor pane
      this.setText(text);

      // Removing before adding keeps exactly one registration when setSource is called repeatedly.
      this.getDocument().removeUndoableEditListener(m_undo_handler);
      this.getDocument().addUndoableEditListener(m_undo_handler);
   }

   /**
    * Refresh pane
    * 
    */

   public void refresh()
   {}

   /**
    * Insert if tag
    * 
    */

   public void doInsertIfElement()
   {
      // Inserts at the selection start without replacing any selection, then puts the caret after
      // the snippet; this 27-character snippet inserted at position 5 leaves the caret at 32.
      int pos = this.getSelectionStart();
      String xml = "<xsl:if test=\"\">\n</xsl:if>\n";
      try
      {
         this.getDocument().insertString(pos, xml, null);
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
      // This runs even when the insert failed and only printed its stack trace.
      this.setCaretPosition(pos + xml.length());
   }
   /**
    * Insert foreach tag
    * 
    */

   public void doInsertForEachElement()
   {
      int pos = this.getSelectionStart();
      String xml = "<xsl:for-each select=\"\">\n</xsl:for-each>\n";
      try
      {
         this.getDocument().insertString(pos, xml, null);
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
      this.setCaretPosition(pos + xml.length());
   }
   
   /**
    * Insert value-of tag
    * 
    */

   public void doInsertValueOfElement()
   {
      int pos = this.getSelectionStart();
      String xml = "<xsl:value-of select=\"\"/>";
      try
      {
         this.getDocument().insertString(pos, xml, null);
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
      this.setCaretPosition(pos + xml.length());
   }
   /**
    * Insert variable tag
    * 
    */

   public void doInsertVariableElement()
   {
      int pos = this.getSelectionStart();
      String xml = "<xsl:variable name=\"\"></xsl:variable>";
      try
      {
         this.getDocument().insertString(pos, xml, null);
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
      this.setCaretPosition(pos + xml.length());
   }

   /**
    *  Insert if dialog
    * 
    */
   
   public void doInsertIfDialog(VariableSource e)
   {
      // compoundEnd is always reached after compoundStart, because any exception from the dialog
      // is caught and shown first.
      m_undo_handler.compoundStart();
      
      try
      {
         // The dialog is owned by the enclosing dialog when the pane sits in one, otherwise by the
         // enclosing frame.
         if(EmailServerClientUtils.getParentDialog(this) != null)
            new IfDialog(EmailServerClientUtils.getParentDialog(this), e, this);
         else
            new IfDialog(EmailServerClientUtils.getParentFrame(this), e, this);
         
         refresh();
      }
      catch(Exception exception)
      {
         EmailServerClientUtils.postExceptionDialog(this, exception);
      }
      
      m_undo_handler.compoundEnd();
   }

   /**
    * Insert when dialog
    * 
    */

   public void doInsertWhenDialog(VariableSource e)
   {
      m_undo_handler.compoundStart();
      
      try
      {
         if(EmailServerClientUtils.getParentDialog(this) != null)
            new WhenDialog(EmailServerClientUtils.getParentDialog(this), e, this);
         else
            new WhenDialog(EmailServerClientUtils.getParentFrame(this), e, this);
         
         refresh();
      }
      catch(Exception exception)
      {
         EmailServerClientUtils.postExceptionDialog(this, exception);
      }
      
      m_undo_handler.compoundEnd();
   }

   /**
    * Insert variable dialog
    * 
    */

   public void doInsertVarDialog(VariableSource e)
   {
      m_undo_handler.compoundStart();
      
      try
      {
         if(EmailServerClientUtils.getParentDialog(this) != null)
            new InsertDialog(EmailServerClientUtils.getParentDialog(this), e, this);
         else
            new InsertDialog(EmailServerClientUtils.getParentFrame(this), e, this);
         
         refresh();
      }
      catch(Exception exception)
      {
         EmailServerClientUtils.postExceptionDialog(this, exception);
      }
      
      m_undo_handler.compoundEnd();
   }
   /**
    * Insert custom expression dialog
    * 
    */
   
   public void doInsertExpressionDialog(ContentEditor e)
   {
      m_undo_handler.compoundStart();
      
      try
      {
         // Busy is set before the dialog opens and cleared after compoundEnd, on both the normal
         // and the exception path.
         e.setBusy(true);
         new CustomExpressionDialog(e, this);
         refresh();
      }
      catch(Exception exception)
      {
         EmailServerClientUtils.postExceptionDialog(this, exception);
      }
      
      m_undo_handler.compoundEnd();
      e.setBusy(false);
   }
   
   /**
    * Insert the link dialog
    * 
    */
   
   public void doInsertLinkDialog(ContentEditor e)
   {
      m_undo_handler.compoundStart();
      
      try
      {
         e.setBusy(true);
         // Unlike the expression dialog, no refresh follows; refresh is empty in this class
         // anyway.
         new TrackedLinkDialog(e, this);
         
      }
      catch(Exception exception)
      {
         EmailServerClientUtils.postExceptionDialog(this, exception);
      }
      
      m_undo_handler.compoundEnd();
      e.setBusy(false);
   }


   /**
    * Insert the breadcrumb dialog
    * 
    */
   
   public void doInsertCrumbDialog(ContentEditor e)
   {
      m_undo_handler.compoundStart();
      
      try
      {
         e.setBusy(true);
         new CrumbDialog(e, this);
         
      }
      catch(Exception exception)
      {
         EmailServerClientUtils.postExceptionDialog(this, exception);
      }
      
      m_undo_handler.compoundEnd();
      e.setBusy(false);
   }

   
   /**
    * Load include file
    * 
    */

   public void doIncludeFile(JFrame e)
   {
      int        returnVal = 0;
      String     uFile = null;
      JFileChooser chooser = new ClientFileChooser(this);
      chooser.setDialogTitle(m_props.getProperty("IncludeFile.txt"));
      // Cancelling leaves uFile null, so nothing is read or inserted.
      returnVal = chooser.showOpenDialog(e);

      if(returnVal == JFileChooser.APPROVE_OPTION)
      {
         File file = chooser.getSelectedFile();
         uFile = file.getPath();
      }

      if(uFile != null)
      {

         try
         {
            FileInputStream fstream = new FileInputStream(uFile);
            String s = BulkEmailUtils.getStreamString(fstream);

            int pos = this.getCaretPosition();
            // The whole file is inserted at the caret, and the caret is put back at the start of
            // the inserted text.
            this.getDocument().insertString(pos, s, null);
            this.setCaretPosition(pos);
         }
         catch(Exception exception)
         {
            EmailServerClientUtils.postExceptionDialog(this, exception);
         }
      }
   }


   public void keyTyped(KeyEvent e)
   {}

   /**
    * Catch undo
    * 
    */

   public void keyPressed(KeyEvent e)
   {
      if(e.isControlDown())
      {
         // Only Ctrl+Z is handled here, and only while undo has not been cleared by
         // setUndoHandler.
         if(e.getKeyCode() == KeyEvent.VK_Z && undo != null)
         {
            try
            {
               // Undo is asked of the handler's state, and failures such as nothing left to undo
               // are ignored.
               if(m_undo_handler.canUndo())
               {
                  undo.undo();
               }
            }
            catch(Exception ex)
            { /* no op */
            }

            e.consume(); // otherwise we'll get an Undo ("Z") too
         }
      }
   }
   /**
    * update cursor position in the html editor
    */
   public void caretUpdate(CaretEvent e)
   {
      // Every caret move, whether from typing, clicking or programmatic insertion, refreshes the
      // line and column display.
      setNums(e.getDot());
   }
   
   /**
    * update cursor position in the html editor
    */
   public void setNums(int caretPos)
   {
       if(this.ce != null)
        {
           Element root = this.getDocument().getDefaultRootElement();

           if ( root != null )
           {
              int currentLine = root.getElementIndex(caretPos) + 1;

              this.ce.setLineNumber(currentLine);

              Element ele = root.getElement(currentLine - 1);

              if( ele != null )
              {
                 int idx = ele.getStartOffset();
                 int currentColumn = caretPos-idx+1;

                 this.ce.setColumnNumber(currentColumn);
              }
              else
                 this.ce.setColumnNumber(0);
           }
           else {
              // Zero is reported for both when there is no root element.
              this.ce.setLineNumber(0);
              this.ce.setColumnNumber(0);
           }
        }
   }
   
  
   public void keyReleased(KeyEvent e)
   {}


   /**
    * Update the line and column numbers for the current caret position
    * 
    */

   public void setLineColNums()
   {
	   setNums(this.getCaretPosition());
   }


   /**
    * Save as file, specify a title and open the dialog for the user to save the
    * file to disk.
    * 
    */

   public void doSaveAs(JFrame ce)
   {
      // The ce parameter shadows the ContentEditor field and is used only as the dialog parent.
      int btn = m_chooser.showSaveDialog(ce);

      if(btn == JFileChooser.APPROVE_OPTION)
      {
         try
         {
         	       File f = m_chooser.getSelectedFile();
         	       
         	       // For an existing file only an explicit No answer cancels; any other result
         	       // goes on to overwrite it.
         	       if (f.exists())
         	       {
         	    		Object[] options = new Object[2];
         	    		options[0] = new String(m_props.getProperty("Yes.txt"));
         	    		options[1] = new String(m_props.getProperty("No.txt"));
         	    		String msg = EmailServerClientUtils.formatMessage("ReplaceFileText.txt", f.getAbsolutePath());
         	    		int n = JOptionPane.showOptionDialog(ce,
         	    				msg,
         	    		m_props.getProperty("ReplaceConfirmation.txt"),JOptionPane.YES_NO_OPTION,
         	    				JOptionPane.QUESTION_MESSAGE,null,options,options[0]);
         	    		
         	    		if (n == JOptionPane.NO_OPTION) return;
         	       	}
                // The full document text is written as UTF-8, replacing any earlier contents of
                // the file.
                OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
                Document doc = this.getDocument();
                String text = doc.getText(0, doc.getLength());
                w.write(text);
                w.close();
            }
            catch(Exception e)
            {
               // Any write or read failure is shown as an error dialog built from the originating
               // exception.
               JOptionPane.showMessageDialog
               (
                  ce, 
                  EmailServerClientUtils.getOriginatingException(e), 
                  EmailServerClientUtils.errorString(),  
                  JOptionPane.ERROR_MESSAGE
               );
               
               return;
            }
      }
   }

   /**
    * Get the undo handler 
    * 
    */

   public UndoHandler getUndoHandler()
   {
      return m_undo_handler;
   }


   /**
    * Set the font
    * 
    */

   public void setEditorFont(String name, int size)
   {
      m_font = name;
      m_font_size = size;
      m_html_font_size = StyleSheet.getIndexOfSize(size);

      Font	f = new Font(m_font, Font.PLAIN, m_font_size);

      this.setFont(f);
}
   
   /**
    * Prints by painting the whole component and shifting it up one page height per page; a
    * 1500-pixel-high pane on 648-point pages at scale 1 gives ceil(1500/648) = 3 pages.
    */
   public int oldprint(Graphics g, PageFormat pf, int pageIndex) throws PrinterException
	{
		Graphics2D g2 = (Graphics2D )g;
		Dimension  d = this.getSize();
		double     panelHeight = d.height;
		double     pageHeight = pf.getImageableHeight();
		double     centerX = 0;
		String     prefKey = "ce.printing.text.scaling";
		double     defScaling = 1d;
		double     scale = m_prefs.getDouble(prefKey, defScaling);
		int        totalNumPages = (int )Math.ceil(scale * panelHeight / pageHeight);
		
	      // Double buffering is turned off so paint draws straight into the printer graphics.
	      RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);

	      if ( pageIndex >= totalNumPages )
	           return (Printable.NO_SUCH_PAGE);
	          
	      g2.setColor(Color.black);
			g2.translate(pf.getImageableX() + centerX, pf.getImageableY());
			g2.translate(0, -pageIndex * pageHeight);
			g2.scale(scale, scale);
	      this.paint(g2);
			// The transforms are undone in reverse order so the graphics context is returned as it
			// was received.
			g2.scale(1/scale, 1/scale);
			g2.translate(0, pageIndex * pageHeight);
			g2.translate(-(pf.getImageableX() + centerX), -pf.getImageableY());
	           
	    return (Printable.PAGE_EXISTS);
	}

   /**
    * Shows the print dialog and prints off the calling thread, at minimum priority.
    */
   class PrinterDialogThread extends Thread
   {
  	PrinterJob m_job;
  	Printable m_printable;

     public PrinterDialogThread(PrinterJob job, Printable printable)
     {
       m_job = job;
       m_printable = printable;
       setPriority(Thread.MIN_PRIORITY);
     }
     
     public void run()
     {
       m_job.setPrintable(m_printable, ContentEditor.getPageFormat());
       m_job.validatePage(ContentEditor.getPageFormat());

       if (m_job.printDialog())
       {
         try
         {
           m_job.setPrintable(m_printable, ContentEditor.getPageFormat());
           m_job.validatePage(ContentEditor.getPageFormat());
           // Clears the outer pane's cache so print() re-wraps the text for the page format
           // confirmed in the dialog.
           m_lines = null;
           m_job.print();
         }
         catch(Exception e)
         {
           System.err.println( e );
         }
       }
     }
   }
   
   public void printDlg()
   {
     if (m_job == null) m_job = PrinterJob.getPrinterJob();

     // The pane itself is the Printable, so the job calls print() below for each page.
     PrinterDialogThread dialogThread = new PrinterDialogThread(m_job, this);
     dialogThread.start();
   }
   
   public void pageSetupDlg()
   {
     if (m_job == null) m_job = PrinterJob.getPrinterJob();

     // Registers the pane as the job's printable with the current page format before the page
     // setup dialog opens.
     m_job.setPrintable(this, ContentEditor.getPageFormat());

     PageSetupThread dialogThread = new PageSetupThread(m_job);
     dialogThread.start();
   }
	
   class PageSetupThread extends Thread
   {
  	PrinterJob m_job;
  	
     public PageSetupThread(PrinterJob job)
     {
       m_job = job;
       setPriority(Thread.MIN_PRIORITY);
     }
     
     public void run()
     {
       PageFormat pf = m_job.pageDialog(ContentEditor.getPageFormat());

       // Only a non-null result replaces the stored page format shared through ContentEditor.
       if (pf != null)
       {
         ContentEditor.setPageFormat(pf);
       }
     }
   }

   public void doPrintPreviewDlg(JFrame parent)
   {
     if (m_job == null) m_job = PrinterJob.getPrinterJob();

      // Clearing the cache makes the preview wrap the text afresh instead of reusing lines from an
      // earlier run.
      m_lines = null;
      new PrintPreview(parent, this, ContentEditor.getPageFormat(), true);
   }
   
   /**
    * Return whether editor is empty
    * 
    */
   
   public boolean isEmpty()
   {
      Document     doc = this.getDocument();

      // Whitespace-only text also counts as empty; if the text cannot be read, the editor is
      // reported as not empty.
      if(doc.getLength() == 0)
         return true;
         
      try
      {
         String value = doc.getText(0, doc.getLength());

         if(value.trim().length() == 0)
            return true;

         return false; 
      }
      catch(Exception e)
      {
         return false;
      }
   }
	
	/*
	 * Method that makes the document printable with a page header
	 */
	public int print(Graphics pg, PageFormat pageFormat, int pageIndex) throws PrinterException 
	{
	      String     prefKey = "ce.printing.text.scaling";
	      double     defScaling = 1d;
	      
			Graphics2D g2 = (Graphics2D )pg;
	      double     scale = m_prefs.getDouble(prefKey, defScaling);
	      
			// Drawing starts at the imageable origin and is clipped to that area, which is then
			// filled with the editor background.
			pg.translate((int)pageFormat.getImageableX(), (int)pageFormat.getImageableY());
			int wPage = (int)pageFormat.getImageableWidth();
			int hPage = (int)pageFormat.getImageableHeight();
			pg.setClip(0, 0, wPage, hPage);

			pg.setColor(getBackground());
			pg.fillRect(0, 0, wPage, hPage);
			pg.setColor(Color.BLACK);

			Font font = getFont();
			pg.setFont(font);
			FontMetrics fm = pg.getFontMetrics();
			int hLine = fm.getHeight();

			// Wrapped lines are cached across page calls for one print run. The cache is cleared
			// when a page index past the end is requested or a new print or preview starts.
			if (m_lines == null) m_lines = getLines(fm, (int)(wPage/scale));
			int numLines = m_lines.size();
			int linesPerPage = Math.max(hPage / hLine, 1);
			
			// With a 648-point page, 15-point lines and scale 1 this gives 43 lines per page;
			// scale 2 gives 21.
			linesPerPage = (int )(linesPerPage/scale); // adjust for scaling

			int numPages = (int)Math.ceil((double)numLines / linesPerPage);
			// One header line is added per page, and the page count is recomputed; 100 text lines
			// at 43 per page give 3 pages, and 103 lines still give 3.
			numLines += numPages;
			numPages = (int)Math.ceil((double)numLines / linesPerPage);
			// The cache is dropped at the first page past the end, so the next print run rebuilds
			// it.
			if (pageIndex >= numPages)
			{
				m_lines = null;
				return Printable.NO_SUCH_PAGE;
			}

			int x = 0;
			// The first text line sits one line below the header and the rule under it.
			int y = fm.getAscent() + hLine + 2;
			
			g2.scale(scale, scale);
			// The rule spans the scaled page width, two units below the header's baseline.
			pg.drawLine(0, fm.getAscent()+2, (int )(wPage/scale), fm.getAscent()+2);
			
			String        header = null;
			
			// The header text depends on whether the type string contains html, contains aol, or
			// neither; only the last case uses "Text" as the name when no editor is set.
			if(m_type.indexOf("html") != -1)
				header = EmailServerClientUtils.formatMessage("HtmlPageHeader.txt", ce.getBroadcast().getName(), Integer.toString(pageIndex+1), Integer.toString(numPages));
			else if(m_type.indexOf("aol") != -1)
				header = EmailServerClientUtils.formatMessage("AolPageHeader.txt", ce.getBroadcast().getName(), Integer.toString(pageIndex+1), Integer.toString(numPages));
			else
				header = EmailServerClientUtils.formatMessage("TextPageHeader.txt", ce != null? ce.getBroadcast().getName() : "Text", Integer.toString(pageIndex+1), Integer.toString(numPages));
				
			pg.drawString(header, 0, fm.getAscent());

			// Page n starts at line (linesPerPage-1)*n, since the header takes one line. Drawing
			// stops after linesPerPage-1 lines or at the scaled page bottom, whichever comes first.
			for (int lineIndex = (linesPerPage-1)*pageIndex; lineIndex < m_lines.size();
				y += hLine, lineIndex++)
			{
				if (y >= hPage/scale || lineIndex >= (linesPerPage-1)*(pageIndex+1)) break;
				String str = (String )m_lines.get(lineIndex);
				pg.drawString(str, x, y);
			}

			// Tell the caller that this page is part of the printed document
			g2.scale(1/scale, 1/scale);
			pg.translate((int)-pageFormat.getImageableX(),
			(int)-pageFormat.getImageableY());
			return Printable.PAGE_EXISTS;
	}
	
	
	/**
	 * Divide multi-line into raw lines
	 */
	
	protected Vector getLines(FontMetrics fm, int wPage)
	{
		// Turns the document text into printable lines, wrapping words at wPage and expanding
		// tabs.
		Vector v = new Vector();
		String text = getText();
		String prevToken = "";
		// Delimiters are returned as tokens so line breaks can be seen and blank lines kept.
		StringTokenizer st = new StringTokenizer(text, "\n\r", true);
		
		while (st.hasMoreTokens())
		{
			String line = st.nextToken();
			
			// Carriage returns are skipped before prevToken is updated, so "\r\n\r\n" still counts
			// as two newlines in a row.
			if (line.equals("\r")) continue;
			
			// Two newlines in a row add an empty line; "a\n\nb" yields "a", "", "b".
			if (line.equals("\n") && prevToken.equals("\n")) v.add("");
			prevToken = line;
			
			if (line.equals("\n")) continue;
			
			// Spaces and tabs are kept as tokens so the wrapped lines keep the original spacing.
			StringTokenizer st2 = new StringTokenizer(line, " \t", true);
			String line2 = "";
			
			while (st2.hasMoreTokens())
			{
				String token = st2.nextToken();
				
				if (token.equals("\t"))
				{
					// Pads to the next tab stop; with 6 characters already in the line the tab
					// becomes 2 spaces.
					int numSpaces = TAB_SIZE - (line2.length()%TAB_SIZE);
					token = "";
					
					for (int k=0; k<numSpaces; k++) 
						token += " ";
				}
				
				int lineLength = fm.stringWidth(line2+token);
				
				// A token that would overflow starts a new line, unless the current line is still
				// empty, so a single over-long word is kept whole.
				if ((lineLength > wPage) && (line2.length()>0))
				{
					v.add(line2);
					// Trimming drops a leading space or expanded tab from the new line.
					line2 = token.trim();
				}
				else line2 += token;
			}
			v.add(line2);
		}
		return v;
	} 
	
}
