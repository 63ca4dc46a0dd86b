// Stand-in for the maker's code editor library (not available): a scrolling code editor panel with a popup menu, printing and font options.
package com.ralnoro.editor;

import com.ralnoro.visuals.common.FontPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;

/**
 * A CodeEditorPane in a scroll pane, with the line number gutter beside it (hidden until
 * setLineNumbers). A right click on the pane shows getPopupMenu(), which starts with cut, copy,
 * paste, undo, redo and select all items; callers may replace them. The font comes from the
 * ce.font.name and ce.font.size preferences of this package, which dlgOptions lets the user
 * change; editors created later use the new font.
 */
public class CodeEditor extends JPanel {

	private static final long serialVersionUID = 1L;

	protected static final String DEFAULT_FONT = "Monospaced";
	protected static final int DEFAULT_FONT_SIZE = 12;

	protected static Preferences m_prefs = Preferences.userNodeForPackage(CodeEditor.class);
	protected static PageFormat m_pageFormat = null;

	protected JFrame m_parent;
	protected CodeEditorDefaults m_defaults;
	protected CodeEditorPane m_pane = new CodeEditorPane();
	protected JScrollPane m_scroll = new JScrollPane(m_pane);
	protected JPopupMenu m_popup = new JPopupMenu();

	public CodeEditor(JFrame parent) {
		this(parent, new CodeEditorDefaults());
	}

	public CodeEditor(JFrame parent, CodeEditorDefaults defaults) {
		super(new BorderLayout());
		m_parent = parent;
		m_defaults = defaults;
		m_scroll.setRowHeaderView(m_pane.getLineNumbers());
		add(m_scroll, BorderLayout.CENTER);
		applyFont();

		addPopupItem("Cut", "cut", new DefaultEditorKit.CutAction());
		addPopupItem("Copy", "copy", new DefaultEditorKit.CopyAction());
		addPopupItem("Paste", "paste", new DefaultEditorKit.PasteAction());
		m_popup.addSeparator();
		addPopupItem("Undo", "undo", m_pane.getActionMap().get("undo"));
		addPopupItem("Redo", "redo", m_pane.getActionMap().get("redo"));
		m_popup.addSeparator();
		addPopupItem("Select All", "select-all", null);
		m_popup.addPopupMenuListener(m_pane);

		m_pane.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}
		});
	}

	private void addPopupItem(String text, String command, final ActionListener action) {
		JMenuItem item = new JMenuItem(text);
		item.setActionCommand(command);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (action != null)
					action.actionPerformed(new ActionEvent(m_pane, ActionEvent.ACTION_PERFORMED, e.getActionCommand()));
				else
					m_pane.selectAll();
			}
		});
		m_popup.add(item);
	}

	protected void maybeShowPopup(MouseEvent e) {
		if (e.isPopupTrigger()) {
			m_pane.requestFocus();
			m_popup.show(m_pane, e.getX(), e.getY());
		}
	}

	protected void applyFont() {
		m_pane.setFont(new Font(m_prefs.get("ce.font.name", DEFAULT_FONT), Font.PLAIN,
				m_prefs.getInt("ce.font.size", DEFAULT_FONT_SIZE)));
		m_pane.getLineNumbers().revalidate();
	}

	public CodeEditorPane getEditorPane() {
		return m_pane;
	}

	public JPopupMenu getPopupMenu() {
		return m_popup;
	}

	public Document getDocument() {
		return m_pane.getDocument();
	}

	public String getText() {
		return m_pane.getText();
	}

	/**
	 * Replaces the text and starts the undo history afresh, so loading cannot be undone.
	 */
	public void setText(String text) {
		m_pane.setText(text);
		m_pane.getCodeEditorDocument().getUndoManager().discardAllEdits();
	}

	public void SetReadOnly(boolean readOnly) {
		m_pane.setReadOnly(readOnly);
	}

	/**
	 * Shows or hides the line numbers. The second flag is accepted for callers; this stand-in
	 * has no use for it.
	 */
	public void setLineNumbers(boolean show, boolean other) {
		m_pane.setLineNumbers(show);
	}

	public boolean canCopy() {
		return m_pane.canCopy();
	}

	public boolean canCut() {
		return m_pane.canCut();
	}

	public boolean canPaste() {
		return m_pane.canPaste();
	}

	public boolean canUndo() {
		return m_pane.canUndo();
	}

	public boolean canRedo() {
		return m_pane.canRedo();
	}

	public void dlgSaveAs(Component parent) throws Exception {
		m_pane.dlgSaveAs(parent);
	}

	/**
	 * Lets the user pick the editor font (when bFont) and applies it. This stand-in colors no
	 * syntax, so it offers no coloring options whatever bColoring says.
	 */
	public void dlgOptions(boolean bFont, boolean bColoring) {
		if (!bFont)
			return;
		if (m_prefs.get("ce.font.name", null) == null)
			m_prefs.put("ce.font.name", DEFAULT_FONT);
		FontPanel panel = new FontPanel(m_prefs);
		int answer = JOptionPane.showConfirmDialog(m_parent, panel, "Options",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (answer == JOptionPane.OK_OPTION) {
			panel.doOK();
			applyFont();
		}
	}

	protected PageFormat getPageFormat() {
		if (m_pageFormat == null)
			m_pageFormat = PrinterJob.getPrinterJob().defaultPage();
		return m_pageFormat;
	}

	/** Lets the user change the page format used for printing; every editor shares it. */
	public void pageSetupDlg() {
		m_pageFormat = PrinterJob.getPrinterJob().pageDialog(getPageFormat());
	}

	/** Prints the text after the print dialog; errors are shown in a message. */
	public void printDlg() {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(m_pane.getPrintable(null, null), getPageFormat());
		if (job.printDialog()) {
			try {
				job.print();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(m_parent, e.toString(), null, JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
