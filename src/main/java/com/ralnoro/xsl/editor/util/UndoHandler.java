/*
 * Collects undoable edits into an UndoManager, or into an open CompoundEdit between compoundStart
 * and compoundEnd so they undo as one step. pause and resume switch recording off and on, and
 * m_changes marks that an edit was recorded since the last saved call.
 */
package com.ralnoro.xsl.editor.util;

import com.ralnoro.xsl.editor.SourceEditorPane;
import com.ralnoro.xsl.editor.XslEditor;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

public class UndoHandler implements UndoableEditListener {
    private CompoundEdit compoundEdit;
    private UndoManager undo;
    private XslEditor xe = null;
    private boolean m_recording = true;
    private boolean m_changes = false;

    public UndoHandler(UndoManager undo, XslEditor xe, SourceEditorPane p) {
        this.undo = undo;
        this.xe = xe;
    }
    
    public void undoableEditHappened(UndoableEditEvent e) {
        if (!m_recording) return;
        m_changes = true;
        if (compoundEdit == null)
            undo.addEdit(e.getEdit());
        else
            compoundEdit.addEdit(e.getEdit());
        // Sends the undo state to the XslEditor given to the constructor, if any, after every
        // recorded edit.
        if (xe != null) xe.setUndoState(true);
    }

    public boolean canUndo() {
        return undo.canUndo();
    }

    /**
     * Clears only the undo history; the changed-since-save flag keeps its value.
     */
    public void clear() {
        undo.discardAllEdits();
    }
    
    public boolean hasChangesSinceLastSave() {
        return m_changes;
    }
    
    public void saved() {
        m_changes = false;
    }

    // Methods for compound edits
    public void compoundStart() {
        compoundEdit = new CompoundEdit();
    }

    /**
     * Must follow compoundStart, since compoundEdit is null otherwise; the group is ended before
     * it is added so it undoes as a unit.
     */
    public void compoundEnd() {
        compoundEdit.end();
        undo.addEdit(compoundEdit);
        compoundEdit = null;
    }

    public void pause() {
        m_recording = false;
    }

    public void resume() {
        m_recording = true;
    }

    public boolean isRecording() {
        return m_recording;
    }
}
