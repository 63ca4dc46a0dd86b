/*
 * Holds one CodeEditor filling a BorderLayout panel and exposes it and its inner pane. refresh
 * replaces the editor with a new one for the same parent, carrying over text, caret position and
 * editability, and attaches a fresh CodePopup.
 */
package com.ralnoro.email.client.report.sas;

import com.ralnoro.editor.CodeEditor;
import com.ralnoro.editor.CodeEditorPane;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class EditorPanel
    extends JPanel
{
    private static final long serialVersionUID = 1L;
    private CodeEditor m_editor = null;
    private JFrame m_parent = null;

    //-------------------------------------------------------------------------
    public EditorPanel(JFrame parent)
    //-------------------------------------------------------------------------
    {
        super(new BorderLayout());
        m_parent = parent;
        m_editor = new CodeEditor(parent);
        add(m_editor);
    }

    //-------------------------
    public  CodeEditorPane getEditorPane()
    //-------------------------
    {
        return m_editor.getEditorPane();
    }

    //-------------------------
    public  CodeEditor getEditor()
    //-------------------------
    {
        return m_editor;
    }

    //-------------------------------------------------------------------------
    public void refresh()
    //-------------------------------------------------------------------------
    {
        // Text, caret and editability are read before the old editor is removed, since the new one
        // starts empty.
        int pos=m_editor.getEditorPane().getCaretPosition();
        String text = m_editor.getText();
        boolean editable=m_editor.getEditorPane().isEditable();
        remove(m_editor);

        m_editor = new CodeEditor(m_parent);
        setLayout(new BorderLayout());
        add(m_editor);
        m_editor.setText(text);
        // The caret goes back to the same index; the text is unchanged, so the index stays in
        // range.
        if (pos != -1)
            m_editor.getEditorPane().setCaretPosition(pos);
        getEditorPane().invalidate();
        getEditorPane().repaint();
        revalidate();
        repaint();
        // The cast requires the parent frame to be a SASCodeEditor, or it throws
        // ClassCastException.
        new CodePopup(m_editor,(SASCodeEditor)m_parent);
        // Read-only is set last, as the inverse of the saved editable flag.
        getEditorPane().setReadOnly(!editable);
    }
}
