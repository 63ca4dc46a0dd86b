/*
 * Shows transformation output as rendered HTML, either in a read-only Swing editor pane or, when
 * the browser preference selects Internet Explorer, in an embedded explorer panel that loads the
 * output from a temporary file. setRenderedText is the entry point. It writes the raw text to that
 * file, passes a copy through fixupHtml to strip style blocks, meta tags and self-closing slashes,
 * and loads the result into the pane, then points the explorer panel (if present) at the file.
 * Caret and hyperlink events feed the main panel's copy state and status bar. Of the editing
 * operations, the capability methods support only copy and select-all.
 */
package com.ralnoro.xsl.editor;

import com.ralnoro.visuals.common.browser.BrowserUtils;
import com.ralnoro.visuals.common.browser.ExplorerPanel;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;

public class RenderedHtmlTab extends JPanel implements HyperlinkListener,CaretListener {

	private static final long serialVersionUID = 1L;
	private MainPanel mainPanel = null;
	private OutputEditorPane   renderedTextArea = null;
	private ExplorerPanel explorerPanel = null;
	private XslEditor xe = null;
	/**
	 * Created lazily by getTempFile and reused on later calls.
	 */
	private File m_temp_file = null;
	/**
	 * Created in the constructor and overwritten with the raw output on every setRenderedText;
	 * stays null if creation failed, which setRenderedText checks before writing.
	 */
	private File m_html_file = null;
	
	public RenderedHtmlTab(MainPanel mainPanel) {
		renderedTextArea = new OutputEditorPane(mainPanel.getPreferences());		
		this.mainPanel = mainPanel;
		xe = mainPanel.getXslEditor();
	    renderedTextArea.setEditable(false);
	    // With this content type, setText parses and renders the HTML instead of showing the tags.
	    renderedTextArea.setContentType("text/html");
	    
	    JScrollPane sp = new JScrollPane(renderedTextArea);
	    setLayout(new BorderLayout());
	    
	    add(BorderLayout.CENTER, sp);
	   
		renderedTextArea.addHyperlinkListener(this);
		
		// The explorer panel exists only under this preference, and its presence switches display,
		// copy, select-all and printing away from the editor pane.
		if (BrowserUtils.getBrowserPreference() == BrowserUtils.INTERNET_EXPLORER) {
			explorerPanel = new ExplorerPanel();
			explorerPanel.setVisible(false);
	    }
		
		// BorderLayout's center holds one component, so whichever of the scroll pane or the
		// explorer panel is added below is the one shown.
		setLayout(new BorderLayout());
		
		if (explorerPanel == null) {
			add(BorderLayout.CENTER, sp);
		}
		else {
			add(BorderLayout.CENTER, explorerPanel);
		}
		
		renderedTextArea.addCaretListener(this);
		
		TextPanePopup rtePopup = new TextPanePopup(renderedTextArea, mainPanel);
		renderedTextArea.addMouseListener(rtePopup);
			
		try{					
			m_html_file = File.createTempFile("rendered", ".html");
			// The file is removed when the JVM exits; any creation failure is swallowed and leaves
			// m_html_file null.
			m_html_file.deleteOnExit();
		}
		catch(Exception e){}
		
	}
	
	/**
	 * Dot and mark differ only while text is selected, so the editor's copy action is enabled
	 * exactly while there is a selection.
	 */
	public void caretUpdate(CaretEvent ce){
		int start = ce.getDot();
		int end   = ce.getMark();
		if(start != end){
			xe.setCopyState(true);
		}
		else{
			xe.setCopyState(false);
		}
	}
	
	public File getRenderedFile() {
		return m_html_file;
	}
	
	public void hyperlinkUpdate(HyperlinkEvent e) {
	  
		// Activated links are ignored; hovering shows the link's URL in the status bar, and
		// leaving resets it to a single space.
		if(e.getEventType() != HyperlinkEvent.EventType.ACTIVATED){
			if(e.getEventType() == HyperlinkEvent.EventType.ENTERED){
				if(e.getURL() != null){
					mainPanel.setStatus(e.getURL().toString());
				}
			}
			else if(e.getEventType() == HyperlinkEvent.EventType.EXITED){
				mainPanel.setStatus(" ");
			}
		}
	}
	
	
	
	/**
	 * Creation failures propagate to the caller; once created, the same file is returned each
	 * time.
	 */
	public File getTempFile() throws Exception{
		if(m_temp_file == null){
			m_temp_file = File.createTempFile("xe", ".html");
			m_temp_file.deleteOnExit();
		}
		return m_temp_file;
	}
	
	public OutputEditorPane getRenderedTextArea(){
		return renderedTextArea;
	}
	
	
	/**
	 * Each pattern is handled once in lower case and once in upper case, so mixed-case tags such
	 * as "<Style" are left alone; on any exception the stack trace is printed and the input is
	 * returned unchanged.
	 */
	private String fixupHtml(String html){

		StringBuffer sbuffer = new StringBuffer(html);
		
		try{

			int pos = 0;
			pos = sbuffer.indexOf("<style");
			// Removes from "<style" through the end of "</style>" (8 characters), repeating until
			// no opening or no closing tag remains.
			while(pos != -1 && pos < sbuffer.length()){
				int endpos = sbuffer.indexOf("</style>");
				if(endpos != -1){
					sbuffer.delete(pos, endpos + 8);
				}
				else{
					break;
				}
				pos = sbuffer.indexOf("<style");
			}
			
			pos = 0;
			pos = sbuffer.indexOf("<STYLE");
			while(pos != -1 && pos < sbuffer.length()){
				int endpos = sbuffer.indexOf("</STYLE>");
				if(endpos != -1){
					sbuffer.delete(pos, endpos + 8);
				}
				else{
					break;
				}
				pos = sbuffer.indexOf("<STYLE");

			}
		
			pos = 0;
			pos = sbuffer.indexOf("<area", pos);
			// Scans from the tag to its first '>'; if a '/' precedes it, the slash and one
			// whitespace character before it are deleted. For "<br />" at offset 0, '>' is at 5,
			// '/' at 4 and offset 3 is a space, so offsets 3-4 go and "<br>" remains.
			while ((pos != -1) && (pos < sbuffer.length())) {
				while(pos < sbuffer.length()){
					if (sbuffer.charAt(pos) == '>'){
						if (sbuffer.charAt(pos - 1) == '/'){
							// drop the self-closing slash and any whitespace character before it
							int start = Character.isWhitespace(sbuffer.charAt(pos - 2)) ? pos - 2 : pos - 1;
							sbuffer.delete(start, pos);
							// The '>' now sits at start, and the next search resumes there.
							pos = start;
						}
						break;
					}
					pos++;
				}

				pos = sbuffer.indexOf("<area", pos);

			}

			// Same self-closing cleanup for upper-case tags; the img and br passes below repeat it
			// for those tag names.
			pos = 0;
			pos = sbuffer.indexOf("<AREA", pos);
			while ((pos != -1) && (pos < sbuffer.length())) {
				while(pos < sbuffer.length()){
					if (sbuffer.charAt(pos) == '>'){
						if (sbuffer.charAt(pos - 1) == '/'){
							// drop the self-closing slash and any whitespace character before it
							int start = Character.isWhitespace(sbuffer.charAt(pos - 2)) ? pos - 2 : pos - 1;
							sbuffer.delete(start, pos);
							pos = start;
						}
						break;
					}
					pos++;
				}

				pos = sbuffer.indexOf("<AREA", pos);

			}

			pos = 0;
			pos = sbuffer.indexOf("<img", pos);
			while ((pos != -1) && (pos < sbuffer.length())) {
				while(pos < sbuffer.length()){
					if (sbuffer.charAt(pos) == '>'){
						if (sbuffer.charAt(pos - 1) == '/'){
							// drop the self-closing slash and any whitespace character before it
							int start = Character.isWhitespace(sbuffer.charAt(pos - 2)) ? pos - 2 : pos - 1;
							sbuffer.delete(start, pos);
							pos = start;
						}
						break;
					}
					pos++;
				}

				pos = sbuffer.indexOf("<img", pos);

			}

			pos = 0;
			pos = sbuffer.indexOf("<IMG", pos);
			while ((pos != -1) && (pos < sbuffer.length())) {
				while(pos < sbuffer.length()){
					if (sbuffer.charAt(pos) == '>'){
						if (sbuffer.charAt(pos - 1) == '/'){
							// drop the self-closing slash and any whitespace character before it
							int start = Character.isWhitespace(sbuffer.charAt(pos - 2)) ? pos - 2 : pos - 1;
							sbuffer.delete(start, pos);
							pos = start;
						}
						break;
					}
					pos++;
				}

				pos = sbuffer.indexOf("<IMG", pos);

			}

			pos = 0;
			pos = sbuffer.indexOf("<br", pos);
			while ((pos != -1) && (pos < sbuffer.length())) {
				while(pos < sbuffer.length()){
					if (sbuffer.charAt(pos) == '>'){
						if (sbuffer.charAt(pos - 1) == '/'){
							// drop the self-closing slash and any whitespace character before it
							int start = Character.isWhitespace(sbuffer.charAt(pos - 2)) ? pos - 2 : pos - 1;
							sbuffer.delete(start, pos);
							pos = start;
						}
						break;
					}
					pos++;
				}

				pos = sbuffer.indexOf("<br", pos);

			}

			pos = 0;
			pos = sbuffer.indexOf("<BR", pos);
			while ((pos != -1) && (pos < sbuffer.length())) {
				while(pos < sbuffer.length()){
					if (sbuffer.charAt(pos) == '>'){
						if (sbuffer.charAt(pos - 1) == '/'){
							// drop the self-closing slash and any whitespace character before it
							int start = Character.isWhitespace(sbuffer.charAt(pos - 2)) ? pos - 2 : pos - 1;
							sbuffer.delete(start, pos);
							pos = start;
						}
						break;
					}
					pos++;
				}

				pos = sbuffer.indexOf("<BR", pos);

			}
		
			// need to strip out any meta tags
			pos = 0;
			pos = sbuffer.indexOf("<meta", pos);
			// Deletes each meta tag from "<meta" through its first '>'; the search resumes at the
			// same offset because the following text has shifted down into it.
			while ((pos != -1) && (pos < sbuffer.length())) {
				int endpos = sbuffer.indexOf(">", pos);
				if(endpos != -1){
					sbuffer.delete(pos, endpos + 1);
				}
				else{
					break;
				}
				pos = sbuffer.indexOf("<meta", pos);
			}
			
			
			// need to strip out any meta tags
			pos = 0;
			pos = sbuffer.indexOf("<META", pos);
			while ((pos != -1) && (pos < sbuffer.length())) {
				int endpos = sbuffer.indexOf(">", pos);
				if(endpos != -1){
					sbuffer.delete(pos, endpos + 1);
				}
				else{
					break;
				}
				pos = sbuffer.indexOf("<META", pos);
			}
			
			

			return sbuffer.toString();
		}
		catch(Exception e){
			 e.printStackTrace();
		}
	
		return html;
	}
	
	
	/**
	 * The file receives the unmodified text for the explorer panel, while the editor pane gets the
	 * fixed-up copy.
	 */
	public void setRenderedText(String text){
		
		try{
			if(m_html_file != null){
				OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(m_html_file), "UTF-8");
				PrintWriter out = new PrintWriter(w); 
				out.write(text); 
				w.close(); 
				out.close(); 			
			}
		}
		catch(Exception e){
		    e.printStackTrace();
		}

		String html = fixupHtml(text);
		renderedTextArea.setText(html);
		// Returns the caret to the start so the view opens at the top of the new output.
		renderedTextArea.setCaretPosition(0);
		
		try{
			if(explorerPanel != null){
				// The file is written above before the explorer panel is pointed at its URL, so it
				// loads the fresh output.
				explorerPanel.getCanvas().setURL(m_html_file.toURL().toString());
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	
	public void clear(){
		// Only the editor pane is emptied; the temporary file and explorer panel keep their last
		// content.
		renderedTextArea.setText("");
	}
	
	
	/**
	 * Writes the document's character content as UTF-8, not the HTML markup.
	 */
	protected static void writeToFile(JEditorPane pane, File f) throws Exception{

        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        PrintWriter out = new PrintWriter(w); 
        Document doc = pane.getDocument();
        String text = doc.getText(0, doc.getLength());
        out.write(text); 
        w.close(); 
        out.close(); 
		
	}


	public ExplorerPanel getExplorerPanel() {
		return explorerPanel;
	}
	
	/**
	 * Callers must handle null, which is returned while the explorer panel is in use.
	 */
	public PrintableEditorPane getRenderedPane() {
		if (explorerPanel != null) {
			return null;
		}
		return renderedTextArea;
	}
	
	/**
	 * The rendered view is read-only, so replace, undo, cut and paste are reported as unavailable.
	 */
	public boolean canReplace(){
		return false;
	}


	public boolean canUndo(){
		return false;
	}


	public boolean canCut(){
		return false;
	}

	/**
	 * With the editor pane in use, copying is offered only while it has focus and a selection.
	 */
	public boolean canCopy(){
		
		if (explorerPanel != null) {
			return false;
		}
		
		if(renderedTextArea.hasFocus() && renderedTextArea.getSelectedText() != null){
			return true;
		}
		return false;
	}

	public boolean canPaste(){
		return false;
	}


	/**
	 * Copies from the explorer panel when it is in use; otherwise it copies from the pane if it
	 * has focus or a selection.
	 */
	public void copy(){
		if (explorerPanel != null) {
			explorerPanel.getCanvas().copy();
			return;
		}
		
		if(renderedTextArea.hasFocus()){
			renderedTextArea.copy();		
		}
		else if(renderedTextArea.getSelectedText() != null){
			renderedTextArea.copy();			
		}
	}

	public void cut(){
		
		
	}

	public void paste(){


	}

	protected void refresh(){
		return;
	}

	public void selectAll(){
		if (explorerPanel != null) {
			explorerPanel.getCanvas().selectAll();
			return;
		}
		renderedTextArea.selectAll();
		// Focus is taken after selecting because canCopy requires the pane to have focus.
		renderedTextArea.requestFocus();
	}

	public void savePreferences() {
		
	}
	
}
