/*
 * Editor pane whose two constants give the default print scales, 0.5 for HTML and 1 for text, when
 * no preference is stored; doSaveAs does nothing.
 */
package com.ralnoro.xsl.editor;

import java.util.prefs.Preferences;

public class OutputEditorPane extends PrintableEditorPane {
	private static final long serialVersionUID = 1L;
	
	public static final double HTML_DEFAULT_SCALING = 0.5;  // SEE ALSO Preferences
    public static final double TEXT_DEFAULT_SCALING = 1;   // SEE ALSO Preferences

    public OutputEditorPane(Preferences prefs) {
        super(prefs);
    }

    public void doSaveAs(MainPanel mainPanel) {
    }
}
