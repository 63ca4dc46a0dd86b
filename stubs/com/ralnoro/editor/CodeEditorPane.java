// Stand-in for the maker's code editor library (not available): the text pane of a code editor, with undo, find, go to line, save as and a line number gutter.
package com.ralnoro.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Plain, unwrapped text in a CodeEditorDocument. Its action map has "undo" and "redo". As the
 * listener of its editor's popup menu it enables the menu's cut, copy, paste, undo and redo
 * items (found by action command) to match the pane each time the menu opens.
 */
public class CodeEditorPane extends JEditorPane implements PopupMenuListener {

	private static final long serialVersionUID = 1L;

	protected LineNumbers m_lineNumbers = new LineNumbers();
	protected String m_lastFind = "";

	public CodeEditorPane() {
		super();
		setEditorKit(new CodeEditorKit());
		getActionMap().put("undo", new AbstractAction("undo") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				getCodeEditorDocument().getUndoManager().doUndo();
			}
		});
		getActionMap().put("redo", new AbstractAction("redo") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				getCodeEditorDocument().getUndoManager().doRedo();
			}
		});
		m_lineNumbers.setVisible(false);
	}

	public CodeEditorDocument getCodeEditorDocument() {
		return (CodeEditorDocument) getDocument();
	}

	/** The gutter that shows the line numbers; the editor puts it beside the pane. */
	public JComponent getLineNumbers() {
		return m_lineNumbers;
	}

	public void setLineNumbers(boolean show) {
		m_lineNumbers.setVisible(show);
		m_lineNumbers.revalidate();
	}

	public void setReadOnly(boolean readOnly) {
		setEditable(!readOnly);
	}

	public boolean canCopy() {
		return getSelectionStart() != getSelectionEnd();
	}

	public boolean canCut() {
		return isEditable() && canCopy();
	}

	public boolean canPaste() {
		try {
			return isEditable() && Toolkit.getDefaultToolkit().getSystemClipboard()
					.isDataFlavorAvailable(DataFlavor.stringFlavor);
		} catch (Exception e) {
			return false;
		}
	}

	public boolean canUndo() {
		return isEditable() && getCodeEditorDocument().getUndoManager().canUndo();
	}

	public boolean canRedo() {
		return isEditable() && getCodeEditorDocument().getUndoManager().canRedo();
	}

	/**
	 * Asks for a text and selects its next occurrence after the caret, ignoring case, starting
	 * again from the top when none follows.
	 */
	public void dlgFind() {
		String find = JOptionPane.showInputDialog(this, "Find:", m_lastFind);
		if (find == null || find.length() == 0)
			return;
		m_lastFind = find;
		String text = getText().toLowerCase();
		String what = find.toLowerCase();
		int pos = text.indexOf(what, getSelectionEnd());
		if (pos < 0)
			pos = text.indexOf(what);
		if (pos < 0) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		requestFocus();
		select(pos, pos + find.length());
	}

	/**
	 * Asks for a line number and puts the caret at the start of that line; numbers past the end
	 * go to the last line.
	 */
	public void dlgGoToLine() {
		String answer = JOptionPane.showInputDialog(this, "Go to line:");
		if (answer == null)
			return;
		int line;
		try {
			line = Integer.parseInt(answer.trim());
		} catch (NumberFormatException e) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		Element root = getDocument().getDefaultRootElement();
		line = Math.max(1, Math.min(line, root.getElementCount()));
		requestFocus();
		setCaretPosition(root.getElement(line - 1).getStartOffset());
	}

	/**
	 * Writes the text, in UTF-8, to a file the user picks.
	 */
	public void dlgSaveAs(Component parent) throws Exception {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
			return;
		Writer w = new OutputStreamWriter(new FileOutputStream(chooser.getSelectedFile()), "UTF-8");
		try {
			w.write(getText());
		} finally {
			w.close();
		}
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		JPopupMenu menu = (JPopupMenu) e.getSource();
		Component[] items = menu.getComponents();
		for (int i = 0; i < items.length; i++) {
			if (!(items[i] instanceof JMenuItem))
				continue;
			JMenuItem item = (JMenuItem) items[i];
			String command = item.getActionCommand();
			if ("cut".equals(command))
				item.setEnabled(canCut());
			else if ("copy".equals(command))
				item.setEnabled(canCopy());
			else if ("paste".equals(command))
				item.setEnabled(canPaste());
			else if ("undo".equals(command))
				item.setEnabled(canUndo());
			else if ("redo".equals(command))
				item.setEnabled(canRedo());
		}
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
	}

	public void popupMenuCanceled(PopupMenuEvent e) {
	}

	/** Plain text, one unwrapped line per line, in a CodeEditorDocument. */
	protected static class CodeEditorKit extends DefaultEditorKit implements ViewFactory {

		private static final long serialVersionUID = 1L;

		public Document createDefaultDocument() {
			return new CodeEditorDocument();
		}

		public ViewFactory getViewFactory() {
			return this;
		}

		public View create(Element elem) {
			return new PlainView(elem);
		}
	}

	/** Paints the number of each line beside it, in the pane's font. */
	protected class LineNumbers extends JComponent implements DocumentListener {

		private static final long serialVersionUID = 1L;

		private Document m_doc = null;

		public Dimension getPreferredSize() {
			watch();
			FontMetrics fm = getFontMetrics(CodeEditorPane.this.getFont());
			int lines = getDocument().getDefaultRootElement().getElementCount();
			int width = fm.stringWidth(Integer.toString(Math.max(lines, 99))) + 10;
			return new Dimension(width, CodeEditorPane.this.getPreferredSize().height);
		}

		/** Follows the pane's current document, so the gutter grows with the text. */
		private void watch() {
			if (m_doc != getDocument()) {
				if (m_doc != null)
					m_doc.removeDocumentListener(this);
				m_doc = getDocument();
				m_doc.addDocumentListener(this);
			}
		}

		protected void paintComponent(Graphics g) {
			Rectangle clip = g.getClipBounds();
			g.setColor(new Color(230, 230, 230));
			g.fillRect(clip.x, clip.y, clip.width, clip.height);
			g.setColor(Color.gray);
			g.setFont(CodeEditorPane.this.getFont());
			FontMetrics fm = g.getFontMetrics();
			Element root = getDocument().getDefaultRootElement();
			int top = CodeEditorPane.this.getInsets().top;
			for (int i = 0; i < root.getElementCount(); i++) {
				int y = top + i * fm.getHeight();
				if (y + fm.getHeight() < clip.y)
					continue;
				if (y > clip.y + clip.height)
					break;
				String number = Integer.toString(i + 1);
				g.drawString(number, getWidth() - 5 - fm.stringWidth(number), y + fm.getAscent());
			}
		}

		public void insertUpdate(DocumentEvent e) {
			changed();
		}

		public void removeUpdate(DocumentEvent e) {
			changed();
		}

		public void changedUpdate(DocumentEvent e) {
		}

		private void changed() {
			revalidate();
			repaint();
		}
	}
}
