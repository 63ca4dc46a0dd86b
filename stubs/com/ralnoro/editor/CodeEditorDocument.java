// Stand-in for the maker's code editor library (not available): the plain text document of a code editor, which keeps its own undo history.
package com.ralnoro.editor;

import javax.swing.text.PlainDocument;

public class CodeEditorDocument extends PlainDocument {

	private static final long serialVersionUID = 1L;

	protected CodeEditorUndoManager m_undo = new CodeEditorUndoManager();

	public CodeEditorDocument() {
		super();
		addUndoableEditListener(m_undo);
	}

	public CodeEditorUndoManager getUndoManager() {
		return m_undo;
	}
}
