/*
 * Wraps a LogListViewer in a BorderLayout panel and exposes it and its inner pane. refresh
 * rebuilds the viewer for the same parent, keeping its text and caret, then makes it read-only,
 * hides line numbers and attaches a CodePopup.
 */
package com.ralnoro.email.client.report.sas;

import com.ralnoro.editor.CodeEditorPane;
import com.ralnoro.editor.LogListViewer;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class LogPanel
    extends JPanel
{
    private static final long serialVersionUID = 1L;
    private LogListViewer m_editor = null;
    private JFrame m_parent = null;

    //-------------------------------------------------------------------------
    public LogPanel(JFrame parent)
    //-------------------------------------------------------------------------
    {
        super(new BorderLayout());
        m_parent = parent;
        m_editor = new LogListViewer(m_parent, 1, null);
        add(m_editor);
    }

    //-------------------------
    public  CodeEditorPane getEditorPane()
    //-------------------------
    {
        return m_editor.getEditorPane();
    }

    //-------------------------
    public  LogListViewer getEditor()
    //-------------------------
    {
        return m_editor;
    }

    //-------------------------------------------------------------------------
    public void refresh()
    //-------------------------------------------------------------------------
    {
        // Read before removal, since the new viewer starts empty; unlike EditorPanel, editability
        // is not carried over.
        int pos=m_editor.getEditorPane().getCaretPosition();
        String text = m_editor.getText();
        remove(m_editor);

        m_editor = new LogListViewer(m_parent, 1, null);
        setLayout(new BorderLayout());
        add(m_editor);
        m_editor.setText(text);
        if (pos != -1)
            m_editor.getEditorPane().setCaretPosition(pos);
        getEditorPane().invalidate();
        getEditorPane().repaint();
        revalidate();
        repaint();
        // After a refresh the viewer is always read-only with line numbers off, whatever it was
        // before.
        getEditor().SetReadOnly(true);
        getEditorPane().setLineNumbers(false);
        // As in EditorPanel, the parent must be a SASCodeEditor for this cast to succeed.
        new CodePopup(m_editor,(SASCodeEditor)m_parent);
    }
}
