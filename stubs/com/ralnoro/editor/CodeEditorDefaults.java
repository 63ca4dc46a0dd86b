// Stand-in for the maker's code editor library (not available): the settings a CodeEditor is created with.
package com.ralnoro.editor;

/**
 * Settings handed to a new CodeEditor. This stand-in colors no syntax, so the coloring flags are
 * only kept.
 */
public class CodeEditorDefaults {

	protected boolean m_coloring = true;
	protected boolean m_coloringOption = true;

	public CodeEditorDefaults() {
	}

	public void setDocumentColoring(boolean bColoring, boolean bColoringOption) {
		m_coloring = bColoring;
		m_coloringOption = bColoringOption;
	}
}
