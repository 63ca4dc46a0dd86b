/*
 * Makes a JEditorPane printable: print cuts the pane's painted area into pages of MainPanel's
 * shared page format, scaled by a preference. printDlg and pageSetupDlg run their dialogs on
 * low-priority background threads that share one static PrinterJob, and a confirmed page setup is
 * stored back into MainPanel. m_prefs is static, so the preferences passed to the latest
 * constructor serve every instance.
 */
package com.ralnoro.xsl.editor;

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
	
	protected static PrinterJob m_job = null;
	protected static Preferences m_prefs = null;

	public PrintableEditorPane(Preferences prefs) {
		super();
		m_prefs = prefs;
	}

	public int print(Graphics g, PageFormat pf, int pageIndex)
			throws PrinterException {
		Graphics2D g2 = (Graphics2D) g;

		// Calculate the full size of the data. INSETS ARE HERE
		Dimension d = this.getSize();
		double panelWidth = d.width;
		double panelHeight = d.height;

		// Page size. INSETS ARE REMOVED HERE
		double pageHeight = pf.getImageableHeight();
		double pageWidth = pf.getImageableWidth();

		// Scale if we want
		double centerX = 0;
		String prefKey = "xe.printing.text.scaling";
		double defScaling = OutputEditorPane.TEXT_DEFAULT_SCALING;

		if (this instanceof OutputEditorPane
				&& this.getContentType().equals("text/html")) {
			prefKey = "xe.printing.html.scaling";
			defScaling = OutputEditorPane.HTML_DEFAULT_SCALING;
		}

		double scale = m_prefs.getDouble(prefKey,defScaling);
		// Pages are counted on the scaled height: scale 0.5, a 3000-pixel pane and a 700-unit
		// imageable height give ceil(1500 / 700) = 3 pages.
		int totalNumPages = (int) Math.ceil(scale * panelHeight / pageHeight);

		// centre the html page output
		if (this instanceof OutputEditorPane	&& this.getContentType().equals("text/html")) {

			double scaledWidth = panelWidth * scale;
			if (scaledWidth < pageWidth) {
				// Centres narrower HTML output: 800 pixels at scale 0.5 is 400, and on a 500-wide
				// page centerX is (500 - 400) / 2 = 50.
				centerX = (pageWidth - scaledWidth) / 2.0;
			}
		}

		// No page beyond the last one
		if (pageIndex >= totalNumPages) {
			return (Printable.NO_SUCH_PAGE);
		}

		// Disable double buffering while painting
		RepaintManager repaintManager = RepaintManager.currentManager(this);
		boolean wasDoubleBuffered = repaintManager.isDoubleBufferingEnabled();
		// Double buffering is switched off so paint draws straight into the printer graphics; the
		// finally restores the earlier setting.
		repaintManager.setDoubleBufferingEnabled(false);

		// Graphics settings for printing data
		g2.setColor(Color.black);

		// Translate origin to the beginning of the printable area
		g2.translate(pf.getImageableX() + centerX, pf.getImageableY());

		// Now translate so correct page is in the clipping region
		g2.translate(0f, -pageIndex * pageHeight);

		g2.scale(scale, scale);
		try {
			paint(g2);
		}
		finally {
			repaintManager.setDoubleBufferingEnabled(wasDoubleBuffered);
		}

		// The transforms are undone in reverse order so g2 ends where it started.
		g2.scale(1 / scale, 1 / scale);
		g2.translate(0f, pageIndex * pageHeight);

		// Translate back to origin to clear the printable area for next page
		g2.translate(-(pf.getImageableX() + centerX), -pf.getImageableY());

		return (Printable.PAGE_EXISTS);
	}

	class PrinterDialogThread extends Thread {
		PrinterJob m_job;
		Printable m_printable;

		public PrinterDialogThread(PrinterJob job, Printable printable) {
			m_job = job;
			m_printable = printable;
			setPriority(Thread.MIN_PRIORITY);
		}

		@Override
		public void run() {
			m_job.setPrintable(m_printable, MainPanel.getPageFormat());
			m_job.validatePage(MainPanel.getPageFormat());
			// Printing happens only if the user confirms the dialog; errors are written to
			// standard error.
			if (m_job.printDialog()) {
				try {
					m_job.setPrintable(m_printable, MainPanel.getPageFormat());
					m_job.validatePage(MainPanel.getPageFormat());
					m_job.print();
				} catch (Exception e) {
					System.err.println(e);
				}
			}
		}
	}

	public void printDlg() {
		// The PrinterJob is created on first use and shared by all instances through the static
		// field.
		if (m_job == null)
			m_job = PrinterJob.getPrinterJob();
		PrinterDialogThread dialogThread = new PrinterDialogThread(m_job, this);
		dialogThread.start();
	}

	public void pageSetupDlg() {
		if (m_job == null)
			m_job = PrinterJob.getPrinterJob();
		m_job.setPrintable(this, MainPanel.getPageFormat());
		PageSetupThread dialogThread = new PageSetupThread(m_job);
		dialogThread.start();
	}

	class PageSetupThread extends Thread {
		PrinterJob m_job;

		public PageSetupThread(PrinterJob job) {
			m_job = job;
			setPriority(Thread.MIN_PRIORITY);
		}

		@Override
		public void run() {
			PageFormat pf = m_job.pageDialog(MainPanel.getPageFormat());
			// Only a non-null result replaces MainPanel's shared format.
			if (pf != null)
				MainPanel.setPageFormat(pf);
		}
	}

	public void doPrintPreviewDlg(JFrame parent) {
		if (m_job == null)
			m_job = PrinterJob.getPrinterJob();
		new PrintPreview(parent, this, MainPanel
				.getPageFormat(), true);
	}

	public boolean isEmpty() {
		Document doc = this.getDocument();
		// Whitespace-only text counts as empty; a failed read counts as not empty.
		if (doc.getLength() == 0)
			return true;
		try {
			String value = doc.getText(0, doc.getLength());
			if (value.trim().length() != 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
}
