/*
 * Source editor pane that keeps the main panel's line and column display in step with the caret,
 * runs Ctrl+Z undo through an undoable-edit handler, saves its text as UTF-8, and paginates it for
 * printing and preview. Font settings come from the main panel's preferences and live in static
 * fields, so all instances share the last font set. The print and page-setup dialogs run on
 * low-priority background threads. print() wraps the text with getLines, caches the lines in
 * m_lines across page calls, and draws a numbered header plus one page of lines, scaled by a
 * preference value.
 */
package com.ralnoro.xsl.editor;

import com.ralnoro.visuals.common.ClientFileChooser;
import com.ralnoro.visuals.common.PrintPreview;
import com.ralnoro.xsl.editor.util.UndoHandler;

import java.awt.Color;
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
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.html.StyleSheet;
import javax.swing.undo.UndoManager;

public class SourceEditorPane extends XEEditorPane implements KeyListener,PrintInterface,CaretListener{

	private static final long serialVersionUID = 1L;
	// properties
	private JFileChooser m_chooser = new ClientFileChooser(this);
	/**
	 * Set to null by setUndoHandler, which turns off the Ctrl+Z handling in keyPressed.
	 */
	private UndoManager undo = new UndoManager();
	/**
	 * Attached to the document by setSource, not at construction.
	 */
	private UndoHandler m_undo_handler = new UndoHandler(undo, null, this);
	private Properties m_props = Utils.getProperties(); 
	/**
	 * Static, so every instance shares the value; it is overwritten by the constructor and by
	 * setEditorFont.
	 */
	public static String m_font = "dialog";
	public static int m_font_size = 12;
	/**
	 * HTML size index that StyleSheet maps from the point size.
	 */
	protected static int m_html_font_size = 3;
	/**
	 * Shared by all instances and created lazily by the print, page-setup and preview methods.
	 */
	protected static PrinterJob m_job = null;
	private MainPanel mainPanel = null;
	private Preferences m_prefs = null;
	/**
	 * Wrapped print lines cached between page calls; any assignment of null forces the text to be
	 * rewrapped.
	 */
	private Vector m_lines;
	
	// constants
	public static final int TAB_SIZE = 4;
	
	public SourceEditorPane(MainPanel mainPanel){
		addKeyListener(this);
		addCaretListener(this);
		this.mainPanel = mainPanel; 
		m_prefs = mainPanel.getPreferences();
		// Defaults to "dialog" at size 12 when the preferences lack these keys.
		m_font = m_prefs.get("ce.font.name","dialog");
		m_font_size = m_prefs.getInt("ce.font.size",12);
		m_html_font_size = StyleSheet.getIndexOfSize(m_font_size);
		Font f = new Font(m_font, Font.PLAIN, m_font_size);
		this.setFont(f); 
	}


	protected void setUndoHandler(UndoHandler h){
		// The new handler is not attached until the next setSource.
		this.getDocument().removeUndoableEditListener(m_undo_handler);
		m_undo_handler = h;
		undo = null;
	}
	
	public void setSource(String text){
		setText(text);
		// Removing before adding leaves exactly one registration however often this is called; on
		// the first call the handler is attached only after setText.
		this.getDocument().removeUndoableEditListener(m_undo_handler);
		this.getDocument().addUndoableEditListener(m_undo_handler);
	}


	public void refresh(){
		return;
	}



	public void keyTyped(KeyEvent e){

	}


	public void keyPressed(KeyEvent e){
		// Undoes only while an undo manager remains and the handler reports an edit to undo;
		// errors are ignored, and the event is consumed either way.
		if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_Z && undo != null) {
			try{
				if(m_undo_handler.canUndo()){
					undo.undo();
				}
			}
			catch (Exception ex) {

			}
			e.consume();

		}

	}



	public void keyReleased(KeyEvent e){

	}


	/**
	 * One more than the number of '\n' characters, so empty text gives 1 and "a\nb\n" gives 3; a
	 * lone '\r' is not counted.
	 */
	public int getNumLines(){
		int numLines = 1;
		StringBuffer sb = new StringBuffer(getText());
		for(int i = 0; i < sb.length(); i++){
			if(sb.charAt(i) == '\n'){
				numLines++;
			}
		}
		return numLines;
	}


	public void gotoLine(int line){
		if(line <= 0){
			return;
		}
		if(line == 1){
			setPos(0);
			return;
		}

		StringBuffer sb = new StringBuffer(getText());



		int currentLineNum = 0;
		int i = 0;
		int pos = 0;
		// The look-ahead below never reaches index 0, so a newline there is counted here.
		if(sb.length() > 0 && sb.charAt(0) == '\n'){
			currentLineNum++;
		}
		for(i = 0; i < sb.length(); i++){
			if(currentLineNum == line - 1){
				//we shouldnt need to account for \r\n
				setPos(pos + 1);
				return;
			}
			if(sb.charAt(i) == '\r'){
				// account for \r\n
				pos--;
			}

			if(i + 1 < sb.length() && sb.charAt(i + 1) == '\n'){
				currentLineNum++;
			}
			pos++;
		}

		setPos(i - currentLineNum + 1);

	}


	/**
	 * Out-of-range offsets are printed, not thrown.
	 */
	public void setPos(int pos){
		try{
			requestFocus();
			setCaretPosition(pos);
		}
		catch(IllegalArgumentException exc){
			exc.printStackTrace();
		}
	}

	public void caretUpdate(CaretEvent e){
		setNums(e.getDot());
	}

	public void setNums(int caretPos){
		if(mainPanel != null){
			Element root = getDocument().getDefaultRootElement();
			//the Element.getElementIndex() makes the line number
			//zero-based, so that's why we add 1
			if (root != null) {
				int currentLine = root.getElementIndex(caretPos) + 1;
				mainPanel.setLineNumber(currentLine);
				//once we know the line, get the starting index offset 
				//of that line stored in the tree, subtract that
				//from our position, and that gives us our current
				//column
				Element ele = root.getElement(currentLine - 1);
				if (ele != null) {
					int idx = ele.getStartOffset();
					int currentColumn = caretPos - idx + 1;
					mainPanel.setColumnNumber(currentColumn);
				}
				else {
					mainPanel.setColumnNumber(0);
				}
			}
			else {
				mainPanel.setLineNumber(0);		
				mainPanel.setColumnNumber(0);
			}
		}
	}


	public void setLineColNums(){
		setNums(getCaretPosition());
	}
	
	
	public void doSaveAs(MainPanel mainPanel){

		// Nothing is saved unless the user approves the chooser.
		int btn = m_chooser.showSaveDialog(mainPanel);
		if(btn == JFileChooser.APPROVE_OPTION)
		{
			try{
				File f = m_chooser.getSelectedFile();
				if (f.exists() && f.exists()) {
					// Ask before replacing
					Object[] options = new Object[2];
					// Button labels and the message come from the localized properties.
					options[0] = new String(m_props.getProperty("Yes.txt"));
					options[1] = new String(m_props.getProperty("No.txt"));

					String msg = Utils.formatMessage("ReplaceFileText.txt", f.getAbsolutePath());
					
					int n = JOptionPane.showOptionDialog(mainPanel, msg, m_props.getProperty("ReplaceConfirmation.txt"),
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
					// Only the first option (Yes) goes on. No, or closing the dialog, cancels.
					if (n != 0) {
						return; // Don't replace
					}
				}

				// The document text is written as UTF-8 regardless of the platform default; any
				// error is shown in a dialog with its originating exception.
				OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
				Document doc = this.getDocument();
				String text = doc.getText(0, doc.getLength());
				w.write(text); 
				w.close(); 
			}
			catch(Exception e){
				JOptionPane.showMessageDialog(mainPanel,
						Utils.getOriginatingException(e), 
						Utils.errorString(),
						JOptionPane.ERROR_MESSAGE );
			}       
		}   
	}


	public UndoHandler getUndoHandler(){
		return m_undo_handler;
	}


	/**
	 * Updates the shared static fields but the Font of this pane only.
	 */
	protected void setEditorFont(String name, int size){
		m_font = name;
		m_font_size = size;
		m_html_font_size = StyleSheet.getIndexOfSize(m_font_size);
		Font f = new Font(m_font, Font.PLAIN, m_font_size);
		this.setFont(f);
	}
	
	class PrinterDialogThread extends Thread {
		PrinterJob m_job;   
		Printable m_printable;

		public PrinterDialogThread(PrinterJob job, Printable printable) {
			m_job = job;
			m_printable = printable;
			setPriority(MIN_PRIORITY);
		}

		/**
		 * The printable and MainPanel's shared page format are set and validated both before the
		 * dialog and after the user confirms; print errors go only to stderr.
		 */
		public void run() {
			m_job.setPrintable(m_printable, MainPanel.getPageFormat());
			m_job.validatePage(MainPanel.getPageFormat());
			if (m_job.printDialog()) {
				try {
					m_job.setPrintable(m_printable, MainPanel.getPageFormat());
					m_job.validatePage(MainPanel.getPageFormat());
					// Cleared so the text is rewrapped for this print.
					m_lines = null;
					m_job.print();
				}
				catch (Exception e) {
					System.err.println(e);
				}
			}
		}
	}
	  
	    /**
	     * Returns at once while the background thread shows the dialog.
	     */
	    public void printDlg() {
			if (m_job == null) {
				m_job = PrinterJob.getPrinterJob();
			}
			PrinterDialogThread dialogThread = new PrinterDialogThread(m_job, this);
			dialogThread.start();
	    }

	    public void pageSetupDlg() { 
			if (m_job == null) {
				m_job = PrinterJob.getPrinterJob();
			}
			m_job.setPrintable(this, MainPanel.getPageFormat()); 
			PageSetupThread dialogThread = new PageSetupThread(m_job);
			dialogThread.start();
	    }

	    class PageSetupThread extends Thread {
			PrinterJob m_job;

			public PageSetupThread(PrinterJob job) {
				m_job = job;
				setPriority(MIN_PRIORITY);
			}

			public void run() {
				// A non-null result replaces MainPanel's shared page format.
				PageFormat pf = m_job.pageDialog(MainPanel.getPageFormat());
				if (pf != null) {
					MainPanel.setPageFormat(pf);
				}
			}
		}

	    // Opens a print preview dialog for this pane.
	    public void doPrintPreviewDlg(JFrame parent) {
			if (m_job == null) {
				m_job = PrinterJob.getPrinterJob();
			}

			// Cleared so the preview wraps the current text.
			m_lines = null;
			new PrintPreview(parent, this, MainPanel.getPageFormat(), true);
	    }

	    // Reports whether there is anything to print
	    public boolean isEmpty() {
			Document doc = getDocument();
			if (doc.getLength() == 0) {
				return true;
			}
			try {
				String value = doc.getText(0, doc.getLength());
				if (value.trim().length() != 0) {
					return false;  // There is a valid string
				}
			}
			catch (Exception e) {
				return false;
			}
			return true;  // Only whitespace
	    }

	    public int print(Graphics pg, PageFormat pageFormat, int pageIndex) throws PrinterException {

			String prefKey = "xe.printing.text.scaling";
			double defScaling = OutputEditorPane.TEXT_DEFAULT_SCALING;
			Graphics2D g2 = (Graphics2D) pg;
			// Drawing is scaled by this factor, so the wrap width and lines per page are divided
			// by it: width 500 at scale 0.5 wraps at 1000, and 700 / 14 = 50 lines become 100.
			double scale = m_prefs.getDouble(prefKey, defScaling); 


			pg.translate((int)pageFormat.getImageableX(),
					(int)pageFormat.getImageableY());
			int wPage = (int)pageFormat.getImageableWidth();
			int hPage = (int)pageFormat.getImageableHeight(); 
			pg.setClip(0, 0, wPage, hPage);
			pg.setColor(getBackground());
			pg.fillRect(0, 0, wPage, hPage);
			pg.setColor(Color.black);
			Font font = this.getFont(); 
			pg.setFont(font);  
			FontMetrics fm = pg.getFontMetrics(); 
			int hLine = fm.getHeight(); 

			// Wrapped lines are cached across page calls and cleared once a page past the end
			// is requested or a new print or preview starts.
			if (m_lines == null) {
				m_lines = getLines(fm, (int)(wPage / scale));
			}
			int numLines = m_lines.size();
			int linesPerPage = Math.max(hPage / hLine, 1);
			linesPerPage = (int)(linesPerPage / scale);
			// Each page also spends one line on its header. For example, 100 lines at 50 per page
			// print 49 per page, so 3 pages.
			int bodyLines = Math.max(linesPerPage - 1, 1);
			int numPages = (int)(Math.ceil(numLines / (double)bodyLines));

			// A page past the end ends the job.
			if (pageIndex >= numPages) {
				// This will clear m_lines so it is recalculated for the next print
				m_lines = null;
				return NO_SUCH_PAGE;
			}

			g2.scale(scale, scale);

			// Print a page header at the top of each page.


			int x = 0;
			// The header's baseline sits at the ascent, a rule runs 2 pixels below it, and the
			// first body line starts one line height further down.
			int y = fm.getAscent() + hLine + 2;
			pg.drawLine(x, fm.getAscent() + 2, (int)(wPage/scale), fm.getAscent() + 2);
			String header = Utils.formatMessage("PageHeader.txt", Integer.toString(pageIndex + 1),
					Integer.toString(numPages));
			pg.drawString(header, 0, fm.getAscent());

			// Page k holds lines bodyLines*k up to bodyLines*(k+1), also stopping once y passes
			// the scaled page height.
			int lineIndex = bodyLines * pageIndex;
			int lastIndex = lineIndex + bodyLines;
			while (lineIndex < m_lines.size() && lineIndex < lastIndex && y < (hPage/scale)) {
				String str = (String)(m_lines.get(lineIndex));
				pg.drawString(str, x, y);
				y += hLine;
				lineIndex++;
			}
			// Undo the scaling applied above.
			g2.scale(1/scale, 1/scale);
			// Translate back to where we started
			pg.translate((int) - pageFormat.getImageableX(), (int) - pageFormat.getImageableY());
			return PAGE_EXISTS;  
	    }

	    /**
	     * Splits the text on '\n' and '\r', keeping the delimiters; '\r' is skipped before
	     * prevToken is updated, so both "\n\n" and "\r\n\r\n" give a blank line.
	     */
	    protected Vector getLines(FontMetrics fm, int wPage) {
			Vector v = new Vector();
			String text = this.getText();
			StringTokenizer st2;
			StringTokenizer st = new StringTokenizer(text, "\n\r", true);
			String prevToken = "";
			while (st.hasMoreTokens()) {
				String line = st.nextToken();
				if (line.equals("\r")) {
					continue;
				}
				if (line.equals("\n") && prevToken.equals("\n")) {
					v.add(""); // blank line
				}
				prevToken = line;  // save the old value
				if (line.equals("\n")) {
					continue;
				}
				st2 = new StringTokenizer(line, " \t", true);
				String line2 = "";  

				while(st2.hasMoreTokens()){
					String token = st2.nextToken();
					if (token.equals("\t")) {
						// Expands a tab to the next multiple of TAB_SIZE within the wrapped line:
						// after "abcde" (length 5) it becomes 4 - 1 = 3 spaces.
						int numSpaces = TAB_SIZE - (line2.length() % TAB_SIZE);
						token = "";
						for (int k = 0; k < numSpaces; k++) {
							token += " ";
						}
					}
					int lineLength = fm.stringWidth(line2 + token);

					// A token that would overflow starts a new line, trimmed so a space or tab
					// vanishes at the break; a single word wider than the page still stays on one
					// line.
					if (lineLength > wPage &&
							line2.length() > 0) {
						v.add(line2);
						line2 = token.trim(); //get rid of the whitespace chars on break
					}
					else {
						line2 += token;
					}
				}
				v.add(line2);
			}
			return v;
	    }


}
