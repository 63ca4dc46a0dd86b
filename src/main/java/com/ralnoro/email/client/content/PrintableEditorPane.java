/*
 * A JEditorPane that prints itself through the Printable callback and opens print, page-setup and
 * preview dialogs. print scales the component, cuts its full height into strips one page high, and
 * draws one strip per page index. The scale comes from user preferences, with separate keys for
 * plain text and HTML output, unless setScaling has set an override. The print and page-setup
 * dialogs run on low-priority background threads. Every instance shares one static PrinterJob and
 * reads the page format held by ContentEditor, and page setup writes that format back. isEmpty
 * reports whether the document holds only whitespace.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.visuals.common.PrintPreview;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.prefs.Preferences;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.RepaintManager;
import javax.swing.text.Document;

public class PrintableEditorPane extends JEditorPane implements PrintInterface
{
   private static final long serialVersionUID = 1L;

   /**
    * Shared by every instance. Whichever of printDlg, pageSetupDlg or doPrintPreviewDlg runs first
    * creates it, and later calls reuse it.
    */
   protected static PrinterJob m_job = null;
   /**
    * ContentEditor is in this package, so this is the preferences node for this package. print
    * reads its scaling keys from it.
    */
   protected static Preferences m_prefs = Preferences
         .userNodeForPackage(ContentEditor.class);

   /**
    * -1.0 means no override, so print uses the preference value. Any other value, 0 included,
    * replaces that value.
    */
   private double m_scaling = -1.0;

   /**
    * Passing -1.0 turns the preference-based scale back on.
    */
   public void setScaling(double scaling)
   {
      m_scaling = scaling;
   }

   /**
    * Worked example: a panel 2000 high, a page 700 high and scale 0.5 give ceil(1000 / 700) = 2
    * pages. For pageIndex 1 the content is shifted up 700 printed units, which is component y 1400
    * to 2800 at half size.
    */
   public int print(Graphics g, PageFormat pf, int pageIndex)
         throws PrinterException
   {
      Graphics2D g2 = (Graphics2D) g;
      Dimension d = getSize();
      double panelWidth = d.width; // Width of ScreenImage
      double panelHeight = d.height; // Height of ScreenImage
      double pageHeight = pf.getImageableHeight(); // Height of printer
      double pageWidth = pf.getImageableWidth(); // Width of printer
      double centerX = 0.0;

      // Plain text uses a default of 1.0. HTML shown in an output pane uses its own key and a
      // default of 0.5.
      String prefKey = "ce.printing.text.scaling";
      double defScaling = 1.0;
      if (this instanceof ContentOutputEditorPane
            && getContentType().equals("text/html"))
      {
         prefKey = "ce.printing.html.scaling";
         defScaling = 0.5;
      }

      // Preferences.getDouble returns the default when the key is missing or its value does not
      // parse as a double.
      double scale = m_prefs.getDouble(prefKey, defScaling);
      if (m_scaling != -1.0)
      {
         scale = m_scaling;
      }

      // The page count is measured in scaled units, so a smaller scale gives fewer pages.
      int totalNumPages = (int) Math.ceil(scale * panelHeight / pageHeight);

      // Only HTML output is centred. A width of 800 at 0.5 is 400, which on a 468-wide page gives
      // centerX 34. Content as wide as the page or wider keeps centerX 0.
      if (this instanceof ContentOutputEditorPane
            && getContentType().equals("text/html"))
      {
         double scaledWidth = panelWidth * scale;
         if (scaledWidth < pageWidth)
            centerX = (pageWidth - scaledWidth) / 2.0;
      }

      // Fail if we try to access a page we know doesn't exist
      if (pageIndex >= totalNumPages)
         return NO_SUCH_PAGE;

      // Disable double buffering while printing
      RepaintManager repaintManager = RepaintManager.currentManager(this);
      // The old setting is kept so that the finally block can restore it even if paint throws.
      boolean wasDoubleBuffered = repaintManager.isDoubleBufferingEnabled();
      repaintManager.setDoubleBufferingEnabled(false);

      // Translate 0,0 to start of printable area
      g2.setColor(Color.black);
      // Both translations are applied before scale, so the page offset is in printed units and not
      // component units.
      g2.translate(pf.getImageableX() + centerX, pf.getImageableY());

      // Translate the page to the correct vertical position
      g2.translate(0, -pageIndex * pageHeight);

      // Now scale the graphics content of the Panel
      g2.scale(scale, scale);

      // Draw the component on the printer graphics
      try
      {
         // paint draws the whole component. The negative vertical offset brings the strip for
         // pageIndex to the top of the imageable area.
         paint(g2);
      }
      finally
      {
         repaintManager.setDoubleBufferingEnabled(wasDoubleBuffered);
      }

      // Now undo our scaling and translations so things
      // work right the next time this method is called.
      g2.scale(1 / scale, 1 / scale); // Scaling
      // The transforms are undone in reverse order: scale first, then the two translations.
      g2.translate(0, pageIndex * pageHeight); // Translation
      g2.translate(-(pf.getImageableX() + centerX), -pf.getImageableY());

      return PAGE_EXISTS;
   }

   /**
    * Shows the print dialog and prints on a separate minimum-priority thread, so the caller does
    * not wait for the dialog.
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
         boolean ok;
         // The Printable and the page format are set both before the dialog and after it, and the
         // format is read again from ContentEditor each time.
         m_job.setPrintable(m_printable, ContentEditor.getPageFormat());
         m_job.validatePage(ContentEditor.getPageFormat());
         // printDialog returns false when the user cancels, and then nothing is printed.
         ok = m_job.printDialog();
         if (ok)
         {
            try
            {
               m_job.setPrintable(m_printable, ContentEditor.getPageFormat());
               m_job.validatePage(ContentEditor.getPageFormat());
               m_job.print();
            }
            catch (Exception e)
            {
               // Print failures are only written to stderr; the caller is not told.
               System.err.println(e);
            }
         }
      }
   }

   /**
    * Returns at once; the dialog and the printing run on PrinterDialogThread.
    */
   public void printDlg()
   {
      if (m_job == null)
         m_job = PrinterJob.getPrinterJob();
      PrinterDialogThread dialogThread = new PrinterDialogThread(m_job, this);
      dialogThread.start();
   }

   public void pageSetupDlg()
   {
      if (m_job == null)
         m_job = PrinterJob.getPrinterJob();

      // The pane is attached as the job's Printable before the page dialog opens.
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
         // Any returned format becomes the shared format in ContentEditor, which print, preview
         // and later dialogs all read.
         PageFormat pf = m_job.pageDialog(ContentEditor.getPageFormat());
         if (pf != null)
         {
            ContentEditor.setPageFormat(pf);
         }
      }
   }

   public void doPrintPreviewDlg(JFrame parent)
   {
      if (m_job == null)
         m_job = PrinterJob.getPrinterJob();

      // The preview uses this pane as its Printable, together with the current shared page format.
      new PrintPreview(parent, this, ContentEditor.getPageFormat(), true);
   }

   /**
    * Returns true for an empty or whitespace-only document, and false if the text cannot be read.
    */
   public boolean isEmpty()
   {
      Document doc = this.getDocument();

      // An empty document returns here without copying any text.
      if (doc.getLength() == 0)
         return true;

      try
      {
         String value = doc.getText(0, doc.getLength());
         if ((value.trim()).length() != 0)
            return false;
         else
            return true;
      }
      catch (Exception e)
      {
         return false;
      }
   }

}
