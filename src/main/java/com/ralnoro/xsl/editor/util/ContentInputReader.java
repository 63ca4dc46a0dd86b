package com.ralnoro.xsl.editor.util;

import java.io.IOException;

/**
 * Reads the document text for ContentParser one char at a time and remembers the last char read
 * and its offset. pos is the offset, relative to the range start, of the last char; once the text
 * is used up, getLastChar() is -1 and pos is the length of the range.
 */
public class ContentInputReader {

    private ContentInputStream in = null;
    private int lastChar = 0;
    public long pos = -1L;

    public ContentInputReader(ContentInputStream in) {
        this.in = in;
    }

    /**
     * Restarts reading at start; the next read() returns the char at start.
     */
    public void setRange(int start, int end) {
        in.setRange(start, end);
        lastChar = 0;
        pos = -1L;
    }

    /**
     * Returns the next char, or -1 at the end. Reading past the end keeps returning -1 and leaves
     * pos unchanged.
     */
    public int read() throws IOException {
        if (lastChar == -1)
            return -1;
        lastChar = in.read();
        pos++;
        return lastChar;
    }

    public int getLastChar() {
        return lastChar;
    }
}
