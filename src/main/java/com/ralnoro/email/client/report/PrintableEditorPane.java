/*
 * An editor pane that prints itself by scaling its whole painted area and cutting it into
 * page-height slices. The scale comes from package preferences, keyed by content type, with a
 * default for each type. The print and page-setup dialogs run on low-priority threads. All
 * instances share one static PrinterJob, which whichever dialog method runs first creates.
 */
package com.ralnoro.email.client.report;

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

public class PrintableEditorPane extends JEditorPane implements PrintInterface {
    private static final long serialVersionUID = 1L;
    protected static final double HTML_DEFAULT_SCALING = 0.5;
    protected static final double TEXT_DEFAULT_SCALING = 1.0;
    /**
     * Shared by every instance and created lazily by printDlg, pageSetupDlg or doPrintPreviewDlg.
     */
    protected static PrinterJob m_job = null;
    protected static Preferences m_prefs = Preferences.userNodeForPackage(ReportViewer.class);

    public PrintableEditorPane() {
        super();
    }
    
    public int print(Graphics g, PageFormat pf, int pageIndex)
            throws PrinterException {

        Graphics2D g2 = (Graphics2D) g;

        Dimension d = getSize();
        double panelWidth = d.width;
        double panelHeight = d.height;
        double pageHeight = pf.getImageableHeight();
        double pageWidth = pf.getImageableWidth();
        double centerX = 0.0;

        String prefKey = "rv.printing.text.scaling";
        double defScaling = TEXT_DEFAULT_SCALING;

        // Only "text/html" uses the HTML key and the 0.5 default; every other content type uses
        // the text key and the 1.0 default.
        if ( getContentType().equals("text/html") ) {
            prefKey = "rv.printing.html.scaling";
            defScaling = HTML_DEFAULT_SCALING;
        }

        // If the scaling wasn't specified in the preferences use something
        // reasonable depending on the content type.

        double scale = m_prefs.getDouble(prefKey, defScaling);
        // Get the total number of pages for this.....
        int totalNumPages = (int)Math.ceil( ( scale * panelHeight ) / pageHeight);
        
        /*
         * Center scaled HTML content horizontally when it is narrower
         * than the page.
         */
        if ( getContentType().equals("text/html") ) {
            // Example: width 800 at scale 0.5 gives 400; on a 468-wide page, centerX is (468 -
            // 400) / 2 = 34.
            double scaledWidth = panelWidth * scale;
    
            if ( scaledWidth < pageWidth ) {
                centerX = ( pageWidth - scaledWidth ) / 2;
            }
        }

        // Example: height 2000 at scale 0.5 gives 1000; with a 648-high page, ceil(1.54) = 2, so
        // indices 0 and 1 print and index 2 ends the job. The check comes before any graphics
        // change, so there is nothing to undo.
        if (pageIndex >= totalNumPages) {
            return NO_SUCH_PAGE;
        }

        // Double buffering is switched off so paint draws straight into the printer graphics,
        // and switched back after.
        RepaintManager repaintManager = RepaintManager
                .currentManager(PrintableEditorPane.this);
        boolean wasDoubleBuffered = repaintManager.isDoubleBufferingEnabled();
        repaintManager.setDoubleBufferingEnabled(false);

        g2.setColor(Color.black);

        // Account for Margins.

        g2.translate(pf.getImageableX() + centerX, pf.getImageableY());
        // The shift is in page units, applied before scaling, so page 1 moves the scaled content
        // up by 648 and the slice from 648 to 1296 falls into the imageable area.
        g2.translate(0f, -pageIndex * pageHeight);

        // Apply the configured scaling while painting the content.

        g2.scale(scale, scale);
        try {
            this.paint(g2);
        } finally {
            // This runs even if paint throws, so the repaint manager's earlier setting is always
            // restored.
            repaintManager.setDoubleBufferingEnabled(wasDoubleBuffered);
        }
        // Reversing the scale and then both translations, in the opposite order, returns g2 to the
        // state it had on entry.
        g2.scale(1 / scale, 1 / scale);

        // Undo the translations that were applied earlier.

        g2.translate(0f, pageIndex * pageHeight);
        g2.translate(-(pf.getImageableX() + centerX), -pf.getImageableY());

        return Printable.PAGE_EXISTS;
    }

    /**
     * Runs the print dialog and the print job on their own thread, so the caller of printDlg is
     * not blocked.
     */
    class PrinterDialogThread extends Thread {
        PrinterJob m_job;
        Printable m_printable;

        public PrinterDialogThread(PrinterJob job, Printable printable) {
            m_job = job;
            m_printable = printable;
            setPriority(Thread.MIN_PRIORITY);
        }

        public void run() {
            // The page format is attached and validated before the dialog; after acceptance it is
            // fetched, set and validated again, then printed.
            m_job.setPrintable(m_printable, ReportViewer.getPageFormat());
            m_job.validatePage(ReportViewer.getPageFormat());
            // A cancelled dialog returns false, and nothing is printed.
            if (m_job.printDialog()) {
                try {
                    m_job.setPrintable(m_printable, ReportViewer
                            .getPageFormat());
                    m_job.validatePage(ReportViewer.getPageFormat());
                    m_job.print();
                }
                catch (Exception e) {
                    // Print failures go only to standard error; no dialog is shown.
                    System.err.println(e);
                }
            }
        }
    }

    /**
     * Displays a print dialog.
     */
    public void printDlg() {
        if (m_job == null) {
            m_job = PrinterJob.getPrinterJob();
        }
        // Returns at once; all printing happens on the started thread.
        PrinterDialogThread dialogThread = new PrinterDialogThread(m_job, this);
        dialogThread.start();
    }

    /**
     * Displays the Page Setup Dialog box.
     */
    public void pageSetupDlg()
    {
        if (m_job == null) {
            m_job = PrinterJob.getPrinterJob();
        }
        // This pane is made the job's printable before the page dialog opens.
        m_job.setPrintable(this, ReportViewer.getPageFormat());
        PageSetupThread dialogThread = new PageSetupThread(m_job);
        dialogThread.start();
    }
    
    class PageSetupThread extends Thread{
       PrinterJob m_job;

       public PageSetupThread(PrinterJob job){
           m_job = job;
           setPriority(Thread.MIN_PRIORITY);
       }

       public void run(){
            PageFormat pf = null;

            // The chosen format is stored through ReportViewer.setPageFormat, so later printing
            // and previews use it.
            if((pf = m_job.pageDialog(ReportViewer.getPageFormat())) != null) {
               ReportViewer.setPageFormat(pf);
            }
       }
    }
    
    /**
     * Displays the Print Preview dialog box.
     */
	public void doPrintPreviewDlg(JFrame parent) {
		if (m_job == null) {
			m_job = PrinterJob.getPrinterJob();
		}
		// The preview is built from this pane and the viewer's current page format.
		PrintPreview pp = new PrintPreview(parent, this,
				ReportViewer.getPageFormat(), true);
	}

    /**
     * Returns true for no text or whitespace only, for example "  \n"; if the text cannot be read
     * it returns false.
     */
    public boolean isEmpty() {
        Document doc = getDocument();
        if ( doc.getLength() == 0 ) {
            return true;
        }
        try {
            String value = doc.getText(0, doc.getLength());
            if ( value.trim().length() == 0 ) {
                return true;
            }
        }
        catch (Exception e) {
            return false;
        }
        return false;
    }

}
