/*
 * Streams the characters of a Swing Document one at a time, fetching them into a Segment in chunks
 * of at most 1024 characters. The constructor and setRange fix the window from pos to end and load
 * the first chunk. read serves from that chunk, loads the next one only when it is used up, and
 * returns -1 once pos has reached end.
 */
package com.ralnoro.xsl.editor.util;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Segment;

class ContentInputStream extends InputStream {
    private Segment segment = null;
    private Document document = null;
    private int end = 0; 
    private int pos = 0;
    private int index = 0;

    public ContentInputStream(Document doc) {
        segment = new Segment();
        document = doc;
        end = document.getLength();
        pos = 0;
        try {
           load();
        } catch (IOException ioe) {
            throw new Error(ioe.getMessage());
        }
    }

    public void setRange(int start, int end) {
       this.end = end;
       pos = start;
       try {
           load();
       } catch (IOException ioe) {
           throw new Error(ioe.getMessage());
       }
    }
 
    public int read() throws IOException {
        // The chunk sits in segment.array from segment.offset for segment.count characters, so
        // this sum marks its end.
        if (index >= segment.offset + segment.count) {
            if (pos >= end) {
                return -1;
            }
            load();
        }
        return (int) segment.array[index++];
    }

    private void load() throws IOException {
        try {
            // For a 2500-character window this gives chunks of 1024, 1024 and 452. An empty window
            // loads nothing, so read returns -1 at once.
            int n = Math.min(1024, end - pos);
            document.getText(pos, n, segment);
            pos += n;
            index = segment.offset; 
        } catch (BadLocationException e) {
            throw new IOException(e.getMessage());
        }
    }
}
