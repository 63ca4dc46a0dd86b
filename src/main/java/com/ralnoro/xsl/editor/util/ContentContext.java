package com.ralnoro.xsl.editor.util;

import java.awt.Color;
import java.awt.Font;

/**
 * Drawing settings shared by all views of one editor kit: the font and one color per token code
 * of ContentParser (the codes of XEEditorKit). Codes without a color of their own draw black.
 */
public class ContentContext {

    private Font font = null;
    private Color[] colors = new Color[XEEditorKit.MAX_TOKENS];

    public ContentContext() {
        colors[XEEditorKit.ENAME]       = new Color(0, 0, 128);
        colors[XEEditorKit.EPREFIX]     = new Color(0, 0, 128);
        colors[XEEditorKit.EVALUE]      = Color.black;
        colors[XEEditorKit.ANAME]       = new Color(128, 0, 128);
        colors[XEEditorKit.APREFIX]     = new Color(128, 0, 128);
        colors[XEEditorKit.AVALUE]      = new Color(160, 0, 0);
        colors[XEEditorKit.NSNAME]      = new Color(0, 128, 128);
        colors[XEEditorKit.NSPREFIX]    = new Color(0, 128, 128);
        colors[XEEditorKit.NSVALUE]     = new Color(160, 0, 0);
        colors[XEEditorKit.ENTITY]      = new Color(128, 128, 128);
        colors[XEEditorKit.COMMENT]     = new Color(0, 128, 0);
        colors[XEEditorKit.DECLARATION] = new Color(128, 128, 128);
        colors[XEEditorKit.SPECIAL]     = Color.blue;
        colors[XEEditorKit.STRING]      = new Color(160, 0, 0);
    }

    public void setFont(Font f) {
        font = f;
    }

    /**
     * Null until setFont is called; views then draw with the component's font.
     */
    public Font getFont() {
        return font;
    }

    public Color getColor(int token) {
        if (token < 0 || token >= colors.length || colors[token] == null)
            return Color.black;
        return colors[token];
    }
}
