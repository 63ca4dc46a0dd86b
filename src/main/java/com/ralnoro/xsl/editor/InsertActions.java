package com.ralnoro.xsl.editor;

import com.ralnoro.visuals.common.ClientFileChooser;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;

/**
 * This class defines the static routines responsible for handling
 * Edit/Insert menu actions.
 */
public class InsertActions {

    /**
     * includeFile 
     * <br>
     * 
     * @param pane the editor pane
     */
    public static void includeFile(JEditorPane pane)
    {
        int returnVal = 0;
        String uFile = null;

        JFileChooser chooser = new ClientFileChooser(Utils.getParentFrame(pane));
        
        Properties m_props = Utils.getProperties();

        chooser.setDialogTitle(m_props.getProperty("IncludeFile.txt"));
        
        returnVal = chooser.showOpenDialog(Utils.getParentFrame(pane));

        // Cancelling the chooser leaves uFile null, so nothing is read or inserted.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
         
            uFile = file.getPath();
        }
        
        if (uFile != null) {
            try {
                FileInputStream fstream = new FileInputStream(uFile);
        
                // The whole file is read into one string and inserted at the caret. Read or insert
                // errors are only printed, and the document is left as it was.
                String s = StaticUtils.getStreamString(fstream);

                int pos = pane.getCaretPosition();

                pane.getDocument().insertString(pos,
                                                s,
                                                null);
                
                // The caret goes back to the start of the inserted text, not to its end.
                pane.setCaretPosition(pos);
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * insertIf 
     * <br>
     * 
     * @param pane the editor pane
     */
    public static void insertIf(JEditorPane pane)
    {
        // The test attribute is left empty for the user to fill in.
        String xml = "<xsl:if test = \"\">\n</xsl:if>";

        makeXmlUpdate(pane, xml);
    }

    /**
     * insertChoose 
     * <br>
     * 
     * @param pane the editor pane
     */
    public static void insertChoose(JEditorPane pane)
    {
        String xml =
          "<xsl:choose>\n<xsl:when test=\"\">\n</xsl:when>\n<xsl:otherwise>\n</xsl:otherwise>\n</xsl:choose>\n";
         
        makeXmlUpdate(pane, xml);
    }

    /**
     * insertVariable 
     * <br>
     * 
     * @param pane the editor pane
     */
    public static void insertVariable(JEditorPane pane)
    {
        String xml = "<xsl:value-of select=\"\" />\n";

        makeXmlUpdate(pane, xml);
    }

    /**
     * insertForEach 
     * <br>
     * 
     * @param pane the editor pane
     */
    public static void insertForEach(JEditorPane pane)
    {
        String xml = "<xsl:for-each select = \"\">\n<xsl:value-of select=\"\" />\n</xsl:for-each>\n";

        makeXmlUpdate(pane, xml);
    }

    /**
     * makeXmlUpdate 
     * <br>
     * 
     * @param pane the editor pane
     * @param xml the xml
     */
    private static void makeXmlUpdate(JEditorPane pane, String xml)
    {
        // A selection is replaced. It is deleted, leaving the clipboard as it was, and the snippet
        // goes in at its start.
        int pos = pane.getCaretPosition();
        int s = pane.getSelectionStart();
        int e = pane.getSelectionEnd();

        if (s != e) {
            pane.replaceSelection("");
            pos = s;
        }

        try {
            pane.getDocument().insertString(pos,
                                            xml,
                                            null);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // The caret returns to the start of the snippet, before its opening tag. If the insert
        // failed, it returns to where the selection began.
        pane.setCaretPosition(pos);
    }
    
}
