/*
 * Builds the right-click menu of a code editor and runs its commands. The constructor loads menu
 * items from an XML resource, moves them into the editor's own popup menu, and registers itself
 * for mouse, command and popup menu events. Each time that menu is about to show, the cut, copy,
 * paste, undo and redo item states are set from what the editor can do at that moment. Chosen
 * commands either act on the editor pane directly or are passed on to the owning SASCodeEditor.
 */
package com.ralnoro.email.client.report.sas;

import com.ralnoro.editor.CodeEditor;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.util.Properties;
import java.util.Vector;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 *
 * Associate a popup menu to the
 * SAS code editor. Various actions for
 * the pane.
 *
 */
public class CodePopup
    extends MouseAdapter
    implements XMLCommandListener,
    PopupMenuListener
{
    /**
     * Menu loaded from the XML resource; the constructor moves its items into the editor's popup
     * menu and leaves this one empty.
     */
    XMLPopupMenu popup;
    Properties m_props = EmailServerClientUtils.getProperties();
    CodeEditor pane = null;
    SASCodeEditor m_editor = null;

    //-------------------------------------------------------------------------
    public CodePopup(CodeEditor pane,
                     SASCodeEditor editor)
    //-------------------------------------------------------------------------
    {
        this.pane = pane;
        m_editor = editor;
        // Registered on both the editor and its inner pane, so mouse events from either reach this
        // adapter.
        pane.addMouseListener(this);
        pane.getEditorPane().addMouseListener(this);

        try {
            popup = MuteXMLPopupMenu.create("com/ralnoro/email/client/res/CodeEditorPopup.xml",
                                                   "com/ralnoro/email/client/res/",
                                                   "com/ralnoro/email/client/res/",0);
            // The print preview entry is hidden in this menu.
            popup.setItemsVisible("printpreview", false);
            popup.addCommandListener(this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Clears the editor's existing items so only the XML-defined ones remain.
        pane.getPopupMenu().removeAll();
        // Items are copied to a list first because adding a Swing component to another container
        // removes it from its current parent, which would shift the indices of a direct loop.
        Vector v=new Vector();
        int count = popup.getComponentCount();
        for (int i = 0 ; i< count; i++)
        {
            Object o=(Object)popup.getComponent(i);
            v.add(o);
        }
        popup.removeAll();

        for (int i=0; i<v.size(); i++)
        {
            Component c = (Component)v.get(i);
            pane.getPopupMenu().add(c);
        }

        pane.getPopupMenu().addPopupMenuListener(this);
        // Detaches the editor pane as a listener of that menu, leaving item states to this
        // object's popupMenuWillBecomeVisible.
        pane.getPopupMenu().removePopupMenuListener(pane.getEditorPane());

        EmailServerClientUtils.setLookAndFeel(popup);
    }

    //------------------------------------------------------------------------
    public void processCommand(XMLCommandEvent e)
    //------------------------------------------------------------------------
    {
        // Save as is checked on its own, ahead of the chain below; its failures are shown in a
        // dialog over the editor window.
        if (e.getCommand().equals("_save_as_")) {
            try {
                pane.getEditorPane().dlgSaveAs(m_editor);
            }
            catch(Exception ex) {
                EmailServerClientUtils.postExceptionDialog(m_editor, ex);
            }
        }

        // Print and page setup go to the owning editor window; the other commands act on the
        // editor pane or its undo manager, and preview does nothing.
        if (e.getCommand().equals("_cut_"))
            pane.getEditorPane().cut();
        else if (e.getCommand().equals("_print_"))
            m_editor.processCommand(e);
        else if (e.getCommand().equals("_page_setup_"))
            m_editor.processCommand(e);
        else if (e.getCommand().equals("_copy_"))
            pane.getEditorPane().copy();
        else if (e.getCommand().equals("_paste_"))
            pane.getEditorPane().paste();
        else if (e.getCommand().equals("_undo_"))
            pane.getEditorPane().getCodeEditorDocument().getUndoManager().doUndo();
        else if (e.getCommand().equals("_redo_"))
            pane.getEditorPane().getCodeEditorDocument().getUndoManager().doRedo();
        else if (e.getCommand().equals("_select_all_"))
            pane.getEditorPane().selectAll();
        else if (e.getCommand().equals("_find_"))
            pane.getEditorPane().dlgFind();
        else if (e.getCommand().equals("_goto_"))
            pane.getEditorPane().dlgGoToLine();
        else if (e.getCommand().equals("_preview_")) {
        }
    }

    //-------------------------------------------------------------------------
    public void popupMenuCanceled(PopupMenuEvent e)
    //-------------------------------------------------------------------------
    {
    }

    //-------------------------------------------------------------------------
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
    //-------------------------------------------------------------------------
    {
    }

    //-------------------------------------------------------------------------
    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
    //-------------------------------------------------------------------------
    {
        // Runs just before the menu shows, so each item reflects the editor's state at that
        // moment.
        popup.setItemsState("cut", pane.canCut());
        popup.setItemsState("paste", pane.canPaste());
        popup.setItemsState("undo", pane.canUndo());
        popup.setItemsState("redo", pane.canRedo());
        popup.setItemsState("copy", pane.canCopy());
    }
}
