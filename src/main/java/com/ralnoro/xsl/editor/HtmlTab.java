package com.ralnoro.xsl.editor;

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
import javax.swing.text.Document;

/**
 * This class represents the HtmlTab Page object.
 */
public class HtmlTab extends JPanel
    implements CaretListener
{

    private static final long serialVersionUID = 1L;
    
    // Class variables
    
    // This is the text area where html syntax resides.
    private SourceEditorPane textArea = null;
    
    // The temporary file the html text is written to.
    private File m_temp_file = null;
    
    // File editor object reference
    private XslEditor xe     = null;

    /**
     * Constructor
     */
    public HtmlTab(MainPanel mainPanel)
    {
        this.xe = mainPanel.getXslEditor();

        // Create an html text area component.
        textArea = new SourceEditorPane(mainPanel);

        // This is a read-only view of generated HTML that starts empty. setHtml replaces the
        // content and moves the caret to the top.
        textArea.setEditable(false);
        textArea.setSource("");
        
        // Add its scrollbar
        JScrollPane sp = new JScrollPane(textArea);

        // Add it to our display,
        setLayout(new BorderLayout());
        add("Center", sp);

        init();
        
        // We add ourselves as a caret listener and a listener to adjust
        // the copy & cut enabled status of the Edit menu.
        textArea.addCaretListener(this);
        
        // Create the popup menu on the pane
        TextPanePopup tePopup = new TextPanePopup(textArea, mainPanel);
        textArea.addMouseListener(tePopup);
    }

    public void setHtml(String html)
    {
        textArea.setSource(html);
        textArea.setCaretPosition(0);
    }

    public void caretUpdate(CaretEvent ce)
    {
        JEditorPane source = null;
        int start, end;

        start = ce.getDot();
        end = ce.getMark();

        if (ce.getSource() instanceof JEditorPane)
            source = (JEditorPane)ce.getSource();

        // A non-empty selection enables Copy. Cut is enabled only when the event came from this
        // tab's pane and that pane is editable.
        if (start != end) {
            xe.setCopyState(true);

            if (source == textArea && textArea.isEditable()) {
                xe.setCutState(true);
            }
            else {
                xe.setCutState(false);
            }
        }
        else {
            xe.setCutState(false);
            xe.setCopyState(false);
        }
    }
    
    // This routine writes the contents of the html textArea onto a temporary
    // file and returns the temporary file as a File object.
    public File getTempFile() throws Exception
    {
        // The temp file is created once per tab and reused, so each call overwrites the previous
        // content. The file is deleted when the JVM exits.
        if (m_temp_file == null) {
            m_temp_file = File.createTempFile("xe", ".html");
            m_temp_file.deleteOnExit();
        }

        writeToFile(textArea, m_temp_file);

        textArea.refresh();

        return m_temp_file;
    }

    public void init()
    {
        try {
            textArea.setSource("");
            textArea.setCaretPosition(0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clear()
    {
        textArea.setText("");
    }

    public void savePreferences()
    {
    }
    
    // Write the specified text pane to the specified file with UTF-8 encoding.
    protected static void writeToFile(JEditorPane pane, File f)
        throws Exception
    {
        OutputStreamWriter w;
        PrintWriter out;

        // UTF-8 is fixed here so the output does not depend on the platform's default charset.
        w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        out = new PrintWriter(w);

        Document doc = pane.getDocument();
        // The whole document is taken, from offset 0 up to its length.
        String text = doc.getText(0, doc.getLength());

        out.write(text);

        // PrintWriter adds no buffer of its own over w, so closing w flushes all the text. Closing
        // out afterwards writes nothing more.
        w.close();
        out.close();
    }

    public SourceEditorPane getEditorPane()
    {
        return textArea;
    }

    public boolean canUndo()
    {
        return false;
    }

    public boolean canReplace()
    {
        return false;
    }

    public boolean canCut()
    {
        return false;
    }
    
    public boolean canCopy()
    {
        // Copy is offered only while the pane has focus and a selection exists.
        if (textArea.hasFocus())
            if (textArea.getSelectedText() != null)
                return true;

        return false;
    }

    public boolean canPaste()
    {
        return false;
    }
    
    public void copy()
    {
        if (textArea.hasFocus()) {
            if (textArea.getSelectedText() != null) {
                textArea.copy();
            }
        }
    }

    public void selectAll()
    {
        textArea.selectAll();
        // Focus is requested so that a following copy passes the hasFocus check.
        textArea.requestFocus();
    }

    protected void refresh()
    {
        textArea.refresh();
    }

}
