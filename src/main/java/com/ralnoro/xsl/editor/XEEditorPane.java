package com.ralnoro.xsl.editor;

import com.ralnoro.xsl.editor.util.XEEditorKit;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JEditorPane;

/**
 * An editor pane for XSL source that colors the markup through an XEEditorKit. The kit draws with
 * the pane's font.
 */
public class XEEditorPane extends JEditorPane {

    private static final long serialVersionUID = 1L;

    private XEEditorKit kit = null;

    public XEEditorPane() {
        super();
        kit = new XEEditorKit(this);
        // Registering the kit first makes setContentType install this kit rather than a default
        // one.
        setEditorKitForContentType(kit.getContentType(), kit);
        setBackground(Color.white);
        setContentType(kit.getContentType());
        setEditable(true);
    }

    public void setFont(Font font) {
        // Called by JComponent before the kit exists
        if (kit != null) {
            kit.setFont(font);
        }
        super.setFont(font);
    }
}
