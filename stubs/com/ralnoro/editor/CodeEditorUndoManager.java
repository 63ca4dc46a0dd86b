// Stand-in for the maker's code editor library (not available): the undo history of a code editor document.
package com.ralnoro.editor;

import javax.swing.undo.UndoManager;

/**
 * Records the edits of one document; doUndo and doRedo do nothing when there is nothing to undo
 * or redo.
 */
public class CodeEditorUndoManager extends UndoManager {

	private static final long serialVersionUID = 1L;

	public void doUndo() {
		if (canUndo())
			undo();
	}

	public void doRedo() {
		if (canRedo())
			redo();
	}
}
