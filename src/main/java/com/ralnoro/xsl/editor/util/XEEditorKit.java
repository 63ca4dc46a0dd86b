/*
 * Editor kit for "text/xsl" content: it creates ContentDocument documents and renders every
 * element with a ContentView that shares one ContentContext holding the font. The integer
 * constants are the token codes ContentParser returns, and TEXT_VALUES maps each code, used as an
 * index, to a style name.
 */
package com.ralnoro.xsl.editor.util;

import com.ralnoro.xsl.editor.ContentView;
import com.ralnoro.xsl.editor.XEEditorPane;

import java.awt.Font;

import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class XEEditorKit extends DefaultEditorKit {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Each code must stay a valid index into TEXT_VALUES with a non-null name there, e.g. AVALUE 7
     * gives "attribute-value" and SPECIAL 20 gives "special".
     */
    protected static int ENAME             = 1;
    protected static int EPREFIX           = 2;
    protected static int EVALUE            = 3;

    protected static int ANAME             = 5;
    protected static int APREFIX           = 6;
    protected static int AVALUE            = 7;

    protected static int NSNAME            = 10;
    protected static int NSPREFIX          = 11;
    protected static int NSVALUE           = 12;

    protected static int ENTITY            = 15;
    protected static int COMMENT           = 16;
    protected static int DECLARATION       = 17;
    protected static int SPECIAL           = 20;
    protected static int STRING            = 21;

    /**
     * Null entries fill codes with no token, so inserting a name shifts the name of every later
     * code.
     */
    protected static final String[] TEXT_VALUES = {null,
                                                   "element-name",
                                                   "element-prefix",
                                                   "element-value",
                                                   null,
                                                   "attribute-name",
                                                   "attribute-prefix",
                                                   "attribute-value",
                                                   null,
                                                   null,
                                                   "namespace-name",
                                                   "namespace-prefix",
                                                   "namespace-value",
                                                   null,
                                                   null,
                                                   "entity",
                                                   "comment",
                                                   "declaration",
                                                   null,
                                                   null,
                                                   "special",
                                                   "string"
                                                   };

    /**
     * 22, one more than the highest code, STRING 21.
     */
    protected static int MAX_TOKENS = TEXT_VALUES.length;

    /**
     * Static, so setFont on any kit changes what every kit's getFont returns, while only the
     * calling kit's context is updated.
     */
    private static Font font = null;
    private ContentContext context = null;
    private ViewFactory factory = null;
 
    public XEEditorKit(XEEditorPane editor) {
        super();
        factory = new ContentViewFactory();
        context = new ContentContext();
    }

    public String getContentType() {
        return "text/xsl";
    }

    public void setFont(Font f) {
        font = f;
        context.setFont(font);
    }

    public Font getFont() {
        return font;
    }

    public Document createDefaultDocument() {
        return new ContentDocument();
    }

    /**
     * Gives each element a new ContentView, all sharing this kit's context.
     */
    class ContentViewFactory implements ViewFactory {
        public View create(Element elem) {
            return new ContentView(context, elem);
        }
    }

    public final ViewFactory getViewFactory() {
        return factory;
    }

}
