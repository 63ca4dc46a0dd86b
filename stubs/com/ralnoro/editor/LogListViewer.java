// Stand-in for the maker's code editor library (not available): a read-only code editor for showing a log.
package com.ralnoro.editor;

import javax.swing.JFrame;

/**
 * A CodeEditor that the user cannot edit, without line numbers.
 */
public class LogListViewer extends CodeEditor {

	private static final long serialVersionUID = 1L;

	/**
	 * The mode is accepted for callers; this stand-in shows every log the same way. A null
	 * defaults gives the standard ones.
	 */
	public LogListViewer(JFrame parent, int mode, CodeEditorDefaults defaults) {
		super(parent, defaults != null ? defaults : new CodeEditorDefaults());
		SetReadOnly(true);
	}
}
