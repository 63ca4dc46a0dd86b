package com.ralnoro.xsl.editor;

import com.ralnoro.xsl.editor.util.ContentContext;
import com.ralnoro.xsl.editor.util.ContentParser;

import java.awt.Font;
import java.awt.Graphics2D;
import java.io.IOException;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.Utilities;

/**
 * Plain view that colors XML/XSL markup. Each run of unselected text is split into tokens by a
 * ContentParser over that run, and each token is drawn in the context's color for its code.
 * A tag or comment spanning several lines is colored line by line, each line parsed on its own.
 */
public class ContentView extends PlainView {

    private ContentContext context = null;
    private ContentParser parser = null;
    private Segment line = new Segment();

    public ContentView(ContentContext context, Element elem) {
        super(elem);
        this.context = context;
    }

    protected float drawUnselectedText(Graphics2D g, float x, float y, int p0, int p1) throws BadLocationException {
        Document doc = getDocument();
        Font font = context.getFont();
        if (font != null)
            g.setFont(font);
        int mark = p0;
        try {
            if (parser == null)
                parser = new ContentParser(doc);
            parser.setRange(p0, p1);
            // Tokens inside a tag all report the tag's start, so each token is drawn from the end
            // of the previous one. A parser that stops advancing ends the loop.
            int stalls = 0;
            while (mark < p1 && stalls < 10) {
                int token = parser.token;
                int end = Math.min(parser.getEndOffset(), p1);
                if (end > mark) {
                    g.setColor(context.getColor(token));
                    doc.getText(mark, end - mark, line);
                    x = Utilities.drawTabbedText(line, x, y, g, this, mark);
                    mark = end;
                    stalls = 0;
                }
                else {
                    stalls++;
                }
                if (token == -1)
                    break;
                parser.parse();
            }
        }
        catch (IOException e) {
        }
        catch (Error e) {
            // the parser's stream reports a bad range as an Error
        }
        if (mark < p1) {
            g.setColor(context.getColor(-1));
            doc.getText(mark, p1 - mark, line);
            x = Utilities.drawTabbedText(line, x, y, g, this, mark);
        }
        return x;
    }
}
