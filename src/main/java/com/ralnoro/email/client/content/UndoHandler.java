/*
 * Listens for undoable edits and passes each one to an UndoManager. Between compoundStart and
 * compoundEnd, edits go into a pending CompoundEdit instead, so the group undoes as one step.
 * While paused, edits are dropped and do not mark changes. Each recorded edit sets a dirty flag,
 * which saved() clears, and tells the editor that undo is available.
 */
package com.ralnoro.email.client.content;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

public class UndoHandler implements UndoableEditListener {
  private CompoundEdit compoundEdit;
  private UndoManager undo;
  private ContentEditor ce = null;
  private boolean m_recording = true;
  private boolean m_changes = false; //track changes (since the last "saved" call)
  
  public UndoHandler(UndoManager undo, ContentEditor ce, ContentSourceEditorPane pane) {
    this.undo = undo;
    this.ce = ce;
  }
  
  public void undoableEditHappened(UndoableEditEvent e) {
    if(!m_recording) return;
    m_changes = true;
    if(compoundEdit == null)
      undo.addEdit(e.getEdit());
    else
      compoundEdit.addEdit(e.getEdit());
    if (ce != null)
      ce.setUndoState(true);
  }
  
  public boolean canUndo() { return(undo.canUndo()); }
  
  public void clear() { undo.discardAllEdits(); }
  
  public boolean hasChangesSinceLastSave() {
    return m_changes;
  }
  
  public void saved() {
    m_changes = false;    
  }
  
  public void compoundStart() {
    compoundEdit = new CompoundEdit();
  }
  
  /**
   * Requires a preceding compoundStart; the group is closed before it is handed to the manager.
   */
  public void compoundEnd() {
    compoundEdit.end();
    undo.addEdit(compoundEdit);
    compoundEdit = null;
  }
  
  public void pause() {m_recording = false;}
  public void resume() {m_recording = true;}
  public boolean isRecording() {return m_recording;}
}
