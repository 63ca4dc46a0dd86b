package com.ralnoro.email.client.monitor;

import javax.swing.JTextArea;

public class LogTextArea extends JTextArea {

	private static final long serialVersionUID = 1L;

	// Handle setText: move the caret to the start of the last line
    public void setText(String text) {
    	super.setText(text);
        try {
            if (getLineCount() > 0) {
                // JTextArea reports at least one line even for empty text, so the caret lands on
                // the start of the newest line and scrolls it into view.
                setCaretPosition(getLineStartOffset(getLineCount()-1));
            }
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }
}
