package com.ralnoro.xsl.editor.util;

import com.ralnoro.xsl.editor.SourceEditorPane;

import javax.swing.text.PlainDocument;

/**
 * Plain text document of the source editor. Tabs are 4 columns wide, as in printing
 * (SourceEditorPane.TAB_SIZE).
 */
public class ContentDocument extends PlainDocument {

    private static final long serialVersionUID = 1L;

    public ContentDocument() {
        super();
        putProperty(tabSizeAttribute, Integer.valueOf(SourceEditorPane.TAB_SIZE));
    }
}
