/*
 * Shows an editor window for the XSL stylesheet of one email summary view from a BulkEmailServer,
 * and sends the edited stylesheet back to that server. The constructor stores the XML, XSL, server
 * and view, then initWindow builds a toolbar and menu bar from XML resources and a MainPanel that
 * does the actual editing. Menu and toolbar commands arrive in processCommand, which mostly hands
 * them to MainPanel. Saving, whether by command or when closing, runs MainPanel.transform first
 * and sends the updated XSL only if it returns true. The gotUndo flag records unsaved edits, so
 * dispose asks exitConfirmation before it closes the panel and the server connection.
 */
package com.ralnoro.email.client.report;

import com.ralnoro.email.client.ClientStopListener;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.EmailSummaryView;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.swing.util.SASJavaHelp;
import com.ralnoro.visuals.common.ClientFrame;
import com.ralnoro.visuals.common.MuteXMLMenuBar;
import com.ralnoro.visuals.common.MuteXMLToolBar;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLHelpEvent;
import com.ralnoro.visuals.util.XMLHelpListener;
import com.ralnoro.visuals.util.XMLMenuBar;
import com.ralnoro.visuals.util.XMLToolBar;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.xsl.editor.MainPanel;
import com.ralnoro.xsl.editor.Utils;
import com.ralnoro.xsl.editor.XslEditor;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.tidy.Tidy;

/**
 * The frame listens to commands and help events from its own menu and toolbar, and it is also the
 * XslEditor host passed to MainPanel, whose set...State methods switch named items of the bars on
 * and off.
 */
public class SummaryEditorFrame extends ClientFrame implements
        XMLCommandListener, XMLHelpListener, XslEditor

{

    private static final long serialVersionUID = 1L;

    /**
     * Help set used by the _help_ and _help2_ commands to open their topics.
     */
    private SASJavaHelp sasJH = new SASJavaHelp("bes");

    private XMLMenuBar menuBar;

    private XMLToolBar toolBar;

    private MainPanel mainPanel;

    /**
     * Static, so all instances share one preferences node for this package; getPreferences returns
     * it.
     */
    public static Preferences m_prefs = Preferences.userNodeForPackage(SummaryEditorFrame.class);

    /**
     * Supplies the message and title text of the save confirmation dialog.
     */
    Properties m_props = EmailServerClientUtils.getProperties();

    private String xml = "";

    /**
     * Starting stylesheet given to MainPanel; tidy replaces it with the reformatted text.
     */
    private String xsl = "";

    private BulkEmailServer emailServer = null;

    private EmailSummaryView summaryView = null;

    /**
     * Becomes true the first time setUndoState(true) is seen and is reset only after a successful
     * _save_; exitConfirmation skips its dialog while it is false.
     */
    private boolean gotUndo = false;

    public SummaryEditorFrame(
            BulkEmailServer emailServer,
            EmailSummaryView summaryView,
            String xml,
            String xsl)  
            throws Exception
    {

        this.xml = xml;
        this.xsl = xsl;
        this.emailServer = emailServer;
        this.summaryView = summaryView;
        // The fields read by initWindow (xml, xsl, summaryView) are assigned just above, so this
        // call must stay after them.
        initWindow();
        new ClientStopListener(this, emailServer);
    }

    private void initWindow() throws Exception
    {

        Utils.setLookAndFeel(this);
        try
        {
            // If building either bar throws, the exception is printed and construction goes on
            // without attaching the bars.
            toolBar = MuteXMLToolBar.create("com/ralnoro/email/client/res/SummaryEditorToolbar.xml", "com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/", 1);
            toolBar.setFloatable(false);

            menuBar = MuteXMLMenuBar.create("com/ralnoro/email/client/res/SummaryEditorMenubar.xml", "com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/", 0);

            // Paste starts enabled whenever the clipboard holds any contents, whatever their data
            // flavor.
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable trans = clipboard.getContents(null);
            if (trans != null)
                setPasteState(true);
            else
                setPasteState(false);
            
            menuBar.addHelpListener(this);
            menuBar.addCommandListener(this);

            toolBar.addHelpListener(this);
            toolBar.addCommandListener(this);

            getContentPane().add(toolBar, BorderLayout.NORTH);
            setJMenuBar(menuBar);

        }
        catch (Exception e)
        {
            System.out.println(e);
            e.printStackTrace();
        }

        // The panel receives this frame as its XslEditor, together with the initial XML and XSL.
        mainPanel = new MainPanel(this, xml, false, false, this.xsl, true, true);
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        // The close box does nothing by itself and calls dispose instead, so closing passes
        // through exitConfirmation and the user can cancel it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {

            public void windowClosing(WindowEvent e)
            {

                dispose();
            }
        });

        try
        {
            // A failure loading the icon is ignored and the window keeps its default icon.
            ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/XSLFile.gif"));
            setIconImage(ic.getImage());
        }
        catch (Exception e)
        {
        }

        setWindowTitle();
        setSize(900, 600);
        setLocationRelativeTo(null);
        setInsertState(true);
    }
    
    private void setWindowTitle()
    {
        try
        {
            // Title comes from the SummaryEditor.txt message filled with the view's printable
            // name; any failure leaves the title as it was.
            setTitle(EmailServerClientUtils.formatMessage("SummaryEditor.txt", summaryView.getPrintableName()));
        }
        
        catch (Exception e)
        {
        }
    }

    /**
     * Process commands from the tool and menu bars
     */
    public void processCommand(XMLCommandEvent evt)
    {

        String command = null;

        command = evt.getCommand();
        if (command == null)
            return;

        // This test sits outside the else-if chain, so after dispose the remaining tests still
        // run; none of them match _close_.
        if (command.equals("_close_"))
            dispose();

        if (command.equals("_cut_"))
            mainPanel.cut();
        else if (command.equals("_copy_"))
            mainPanel.copy();
        else if (command.equals("_tidy_"))
            tidy();
        else if (command.equals("_paste_"))
            mainPanel.paste();
        else if (command.equals("_select_all_"))
            mainPanel.selectAll();
        else if (command.equals("_undo_"))
            mainPanel.undo();
        else if (command.equals("_print_"))
            mainPanel.print();
        else if (command.equals("_goto_"))
            mainPanel.gotoline();
        else if (command.equals("_preview_"))
            mainPanel.printPreview();
        else if (command.equals("_page_setup_"))
            mainPanel.printPageSetup();
        else if (command.equals("_transform_"))
        {
            // The wait cursor and disabled toolbar last only for the duration of the transform
            // call.
            setBusy(true);
            mainPanel.transform();
            setBusy(false);
        }
        else if (command.equals("_find_"))
            mainPanel.find();
        else if (command.equals("_ie_"))
        {
            mainPanel.showInBrowser();
        }
        else if (command.equals("_replace_"))
            mainPanel.replace();
        else if (command.equals("_import_text_") || command.equals("_import_html_"))
            ; //n/a here
        else if (command.equals("_prefs_"))
        {
            mainPanel.prefs();
        }
        else if (command.equals("_save_as_"))
        {
            mainPanel.saveAs();
        }
        else if (command.equals("_save_"))
        {
            try {
                // transform acts as the save check: when it returns false nothing is sent and
                // gotUndo keeps its value.
                boolean canSave = mainPanel.transform();
                if (canSave) {
                    String xsl = mainPanel.getUpdatedXsl();
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    // The stylesheet is written as UTF-8, and println adds a line separator at the
                    // end; closing the writers flushes the text into the byte buffer before
                    // toByteArray reads it.
                    OutputStreamWriter w = new OutputStreamWriter(outStream, "UTF-8");
                    PrintWriter out = new PrintWriter(w);
                    out.println(xsl);
                    out.close();
                    w.close();
                    BulkEmailServerRemoteStreamImpl stream =
                        
                        new BulkEmailServerRemoteStreamImpl(
                                new ByteArrayInputStream(outStream.toByteArray()),
                                "UTF-8"); //$NON-NLS-1$
                    
                    // gotUndo is cleared only after the server accepts the update, so a failed
                    // send still triggers the prompt on close.
                    emailServer.updateSummaryView(summaryView, stream);
                    gotUndo = false;
                }
                
            }
            catch (Exception e) {
                EmailServerClientUtils.postExceptionDialog(this, e);
            }
        }
        else if (command.equals("_include_file_"))
            mainPanel.includeFile();
        else if (command.equals("_insert_var_"))
            mainPanel.insertVariable();
        else if (command.equals("_insert_conditional_"))
            mainPanel.insertIf();
        else if (command.equals("_switch_"))
            mainPanel.insertChoose();
        else if (command.equals("_for_each_"))
            mainPanel.insertForEach();
        else if (command.equals("_help_"))
            sasJH.showHelp("bes_intro");
        else if (command.equals("_help2_"))
            sasJH.showHelp("bes_bsummaryedit");
        else if (command.equals("_about_"))
            mainPanel.aboutDlg(this);
    }

    /**
     * set the busy state
     * 
     * @param busy
     */
    public void setBusy(boolean busy)
    {

        // A null cursor makes each component use its parent's cursor again; only the toolbar is
        // disabled while busy, and the menu bar stays enabled.
        Cursor c = null;
        if (busy)
            c = new Cursor(Cursor.WAIT_CURSOR);
        else
            c = null;

        setCursor(c);

        menuBar.setCursor(c);
        toolBar.setCursor(c);
        mainPanel.setBusy(busy);
        toolBar.setEnabled(!busy);
    }

    public void unDisplayHelp(XMLHelpEvent e)
    {        
        mainPanel.unDisplayHelp(e);
    }

    public void displayHelp(XMLHelpEvent e)
    {        
        mainPanel.displayHelp(e);
    }

    public void setInsertState(boolean v)
    {

        // Only the menu has this item group; initWindow enables it as its last step.
        menuBar.setItemsState("insertMenu", v);
    }

    public void setIncludeFileState(boolean v)
    {

        menuBar.setItemsState("includeFile", v);
    }

    public void setPrintState(boolean v)
    {

        menuBar.setItemsState("print", v);
    }

    public void setFindState(boolean v)
    {

        toolBar.setItemsState("find", v);
        menuBar.setItemsState("find", v);
    }

    public void setUndoState(boolean v)
    {

        // Undo exists in both bars, so both are kept in step.
        toolBar.setItemsState("undo", v);
        menuBar.setItemsState("undo", v);
        // Latch: once true, later calls with false do not clear it. For example, one edit followed
        // by undoing it disables undo, but gotUndo stays true and closing still prompts.
        if (!gotUndo)
            gotUndo = v;
    }

    public void setPasteState(boolean v)
    {

        toolBar.setItemsState("paste", v);
        menuBar.setItemsState("paste", v);
    }

    public void setCopyState(boolean v)
    {

        toolBar.setItemsState("copy", v);
        menuBar.setItemsState("copy", v);
    }

    public void setCutState(boolean v)
    {

        toolBar.setItemsState("cut", v);
        menuBar.setItemsState("cut", v);
    }

    public void setReplaceState(boolean v)
    {

        toolBar.setItemsState("replace", v);
        menuBar.setItemsState("replace", v);
    }

    public void setSelectAllState(boolean v)
    {

        menuBar.setItemsState("select", v);
    }

    public void setGoToState(boolean v)
    {

        menuBar.setItemsState("goto", v);
    }

    /**
     * Does nothing, so the save items keep whatever state the bar definitions give them.
     */
    public void setSaveState(boolean v)
    {

    }
    
    public void reinit()
    {
        // The title is rebuilt because it comes from the view's printable name.
        setWindowTitle();
        mainPanel.reinit();
    }
    
    /**
     * Confirm an exit
     */
    public boolean exitConfirmation()
    {
        // With no undoable edit seen since the last save, closing needs no prompt.
        if (!gotUndo)
            return true;

        int sel = JOptionPane.showConfirmDialog(
                this, 
                m_props.getProperty("SaveContentChanges.txt"), 
                m_props.getProperty("ContentCustomizer.txt"),
                JOptionPane.YES_NO_CANCEL_OPTION, 
                JOptionPane.QUESTION_MESSAGE);
        
        // Closing the dialog without choosing gives CLOSED_OPTION. It is treated like CANCEL, so
        // the window stays open and the changes are kept.
        if (sel == JOptionPane.CANCEL_OPTION || sel == JOptionPane.CLOSED_OPTION)
            return false;
        
        // YES runs the same save as _save_; a false transform or a failed send returns false and
        // the window stays open. NO skips this block and returns true, dropping the edits.
        if (sel == JOptionPane.YES_OPTION) {
            
            boolean canSave = mainPanel.transform();
            if (!canSave)
                return false;
            
            try {
            
                String xsl = mainPanel.getUpdatedXsl();
                
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                OutputStreamWriter w = new OutputStreamWriter(outStream, "UTF-8");
                PrintWriter out = new PrintWriter(w);
                out.println(xsl);
                out.close();
                w.close();
                BulkEmailServerRemoteStreamImpl stream =
                    
                    new BulkEmailServerRemoteStreamImpl(
                            new ByteArrayInputStream(outStream.toByteArray()),
                            "UTF-8"); //$NON-NLS-1$
                
                emailServer.updateSummaryView(summaryView, stream);
            }
            catch (Exception e) {
                EmailServerClientUtils.postExceptionDialog(this, e);
                return false;
            }
        }
        
        return true;
    }
    

    /**
     * get the Preferences
     * 
     * @return the preferences for this editor
     */
    protected Preferences getPreferences()
    {

        return m_prefs;
    }

    /**
     * Dispose
     */
    public void dispose()
    {
        
        // Both _close_ and the close box come here, so each can be cancelled. Inside, the panel is
        // closed and its preferences saved before the frame is disposed, and the server connection
        // is closed last; an exception stops the remaining steps and is printed, but exitCheck
        // still runs.
        if (exitConfirmation()) {
            try
            {
                mainPanel.close();
                mainPanel.savePreferences();
                super.dispose();
                emailServer.close();
            }
            catch (Exception e) {e.printStackTrace();}
            Utils.exitCheck();
        }
    }
    
    public void tidy( )
    {
        try {
            // The caret position is saved so it can be restored after the source is replaced.
            int pos = mainPanel.getTabber().getXslTabEditorPane().getCaretPosition();

            Tidy tidy = new org.w3c.tidy.Tidy();
            String xsl = mainPanel.getUpdatedXsl();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            OutputStreamWriter w = new OutputStreamWriter(outStream, "UTF-8");
            PrintWriter out = new PrintWriter(w);
            // print, not println, so no line separator is added before Tidy reads the text.
            out.print(xsl);
            out.close();
            w.close();
            outStream.close();
                
            // XML input and output with XML tags makes Tidy treat the stylesheet as XML, not HTML.
            // Smart indent uses 3 spaces, lines wrap at 1000 columns, ampersands are quoted and
            // raw output writes characters above 127 without turning them into entities.
            tidy.setXmlOut(true);
            tidy.setQuiet(true);
            tidy.setShowWarnings(false);
            tidy.setInputEncoding("UTF-8");
            tidy.setOutputEncoding("UTF-8");
            tidy.setXmlTags(true);
            tidy.setSmartIndent(true);
            tidy.setSpaces(3);
            tidy.setHideEndTags(true);
            tidy.setWraplen(1000);
            tidy.setQuoteAmpersand(true);
            tidy.setRawOut(true);

            // The second stream receives the output Tidy prints during parsing and is thrown away;
            // the parsed document is printed again into a fresh buffer by pprint.
            Document doc = tidy.parseDOM(new ByteArrayInputStream(outStream.toByteArray()), new ByteArrayOutputStream()); 
            outStream = new ByteArrayOutputStream();
            tidy.pprint(doc, outStream); 

            xsl = BulkEmailUtils.getStreamString(new ByteArrayInputStream(outStream.toByteArray()), "UTF-8");
            // Keeps the field in step with the text now shown in the XSL editor pane.
            this.xsl = xsl;
            mainPanel.getTabber().getXslTabEditorPane().setSource(xsl);
            mainPanel.getTabber().getXslTabEditorPane().setCaretPosition(pos);
        }
        catch (Exception ex) {
            // Any failure, from the encoding, from Tidy or from restoring the caret, is shown in a
            // dialog and leaves the editor unchanged unless setSource already ran.
            EmailServerClientUtils.postExceptionDialog(this, ex);
        }
    }

    /**
     * Show
     */
    public void show()
    {

        super.show();
        try {
            // After the window is shown, the frame asks the server to hold; a failure is only
            // printed and the window stays open.
            emailServer.hold();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
