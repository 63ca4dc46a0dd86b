// Stand-in for the maker's visuals library (not available): the embedded browser view, here a JEditorPane showing HTML pages.
package com.ralnoro.visuals.common.browser;

import com.ralnoro.visuals.common.PrintPreview;
import com.ralnoro.visuals.common.Utils;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;

/**
 * Shows pages in a JEditorPane and tells its ExplorerEventListeners what happens: before a page
 * loads (onBeforeNavigate2), once it has loaded (onNavigateComplete2, onDocumentComplete,
 * onDownloadComplete, onTitleChange). When it is first shown it reports the blank start page as
 * loaded, so listeners can wait for that before loading their own page. Links are followed, and
 * goBackward() returns along them. A right click shows the BrowserPopup unless a listener's
 * showContextMenu() handles it.
 */
public class ExplorerCanvas extends JPanel implements HyperlinkListener, PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	/** The URL reported for the empty start page. */
	protected static final String BLANK = "about:blank";

	protected JEditorPane m_editor = new JEditorPane();
	protected Vector m_listeners = new Vector();
	protected Stack m_history = new Stack();
	protected URL m_current = null;
	protected boolean m_started = false;
	protected BrowserPopup m_popup = null;
	protected static PageFormat m_pageFormat = null;

	/**
	 * editable: whether the user may edit the page shown.
	 */
	public ExplorerCanvas(boolean editable) {
		super(new BorderLayout());
		m_editor.setEditable(editable);
		m_editor.setContentType("text/html");
		m_editor.addHyperlinkListener(this);
		m_editor.addPropertyChangeListener("page", this);
		m_editor.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}
		});
		add(new JScrollPane(m_editor), BorderLayout.CENTER);
	}

	public void addExplorerEventListener(ExplorerEventListener l) {
		m_listeners.addElement(l);
	}

	/**
	 * Once the canvas is first shown, the blank start page counts as loaded.
	 */
	public void addNotify() {
		super.addNotify();
		if (!m_started) {
			m_started = true;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireLoaded(BLANK, null);
				}
			});
		}
	}

	/**
	 * Loads the page; a string that is no URL is taken as a file path. A load error is shown
	 * in the view.
	 */
	public void setURL(String url) {
		URL u;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			try {
				u = new File(url).toURI().toURL();
			} catch (MalformedURLException e2) {
				showError(e2);
				return;
			}
		}
		if (m_current != null)
			m_history.push(m_current);
		load(u);
	}

	protected void load(URL u) {
		for (int i = 0; i < m_listeners.size(); i++)
			((ExplorerEventListener) m_listeners.elementAt(i)).onBeforeNavigate2(u.toExternalForm());
		try {
			// Forgets the page shown, so setting the same URL again reloads it.
			m_editor.getDocument().putProperty(Document.StreamDescriptionProperty, null);
			m_editor.setPage(u);
		} catch (Exception e) {
			showError(e);
		}
	}

	protected void showError(Exception e) {
		m_editor.setContentType("text/plain");
		m_editor.setText(e.toString());
	}

	/** Called by the editor pane when a page has finished loading. */
	public void propertyChange(PropertyChangeEvent evt) {
		m_current = m_editor.getPage();
		Object title = m_editor.getDocument().getProperty(Document.TitleProperty);
		fireLoaded(m_current == null ? BLANK : m_current.toExternalForm(),
				title == null ? null : title.toString());
	}

	protected void fireLoaded(String url, String title) {
		for (int i = 0; i < m_listeners.size(); i++) {
			ExplorerEventListener l = (ExplorerEventListener) m_listeners.elementAt(i);
			l.onNavigateComplete2(url);
			l.onDocumentComplete(url);
			l.onDownloadComplete();
			if (title != null)
				l.onTitleChange(title);
		}
	}

	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null)
			setURL(e.getURL().toExternalForm());
	}

	protected void maybeShowPopup(MouseEvent e) {
		if (!e.isPopupTrigger())
			return;
		for (int i = 0; i < m_listeners.size(); i++) {
			if (((ExplorerEventListener) m_listeners.elementAt(i)).showContextMenu())
				return;
		}
		if (m_popup == null)
			m_popup = new BrowserPopup(this);
		Point p = SwingUtilities.convertPoint(m_editor, e.getPoint(), this);
		m_popup.pop.show(this, p.x, p.y);
	}

	/** Goes back to the page shown before the current one, if any. */
	public void goBackward() {
		if (!m_history.isEmpty())
			load((URL) m_history.pop());
	}

	public void copy() {
		m_editor.copy();
	}

	public void copySelection() {
		m_editor.copy();
	}

	public void selectAll() {
		m_editor.requestFocus();
		m_editor.selectAll();
	}

	protected PageFormat getPageFormat() {
		if (m_pageFormat == null)
			m_pageFormat = PrinterJob.getPrinterJob().defaultPage();
		return m_pageFormat;
	}

	/** Lets the user change the page format used to print and preview. */
	public void pagesetup() {
		m_pageFormat = PrinterJob.getPrinterJob().pageDialog(getPageFormat());
	}

	public void print() {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(m_editor.getPrintable(null, null), getPageFormat());
		if (job.printDialog()) {
			try {
				job.print();
			} catch (Exception e) {
				Utils.postExceptionDialog(this, e);
			}
		}
	}

	public void printpreview() {
		new PrintPreview(Utils.getParentFrame(this), m_editor.getPrintable(null, null),
				getPageFormat(), true);
	}

	/**
	 * Saves the current page to a file the user picks: the page's source as loaded, or the
	 * text shown when there is no page.
	 */
	public void saveAs() {
		JFileChooser chooser = new JFileChooser();
		if (m_current != null && "file".equals(m_current.getProtocol()))
			chooser.setSelectedFile(new File(new File(m_current.getPath()).getName()));
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		try {
			OutputStream out = new FileOutputStream(chooser.getSelectedFile());
			try {
				if (m_current != null) {
					InputStream in = m_current.openStream();
					try {
						byte[] buffer = new byte[4096];
						int count;
						while ((count = in.read(buffer)) != -1)
							out.write(buffer, 0, count);
					} finally {
						in.close();
					}
				} else {
					Writer w = new OutputStreamWriter(out, "UTF-8");
					w.write(m_editor.getText());
					w.flush();
				}
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Utils.postExceptionDialog(this, e);
		}
	}

	/** Shows the title and address of the current page. */
	public void properties() {
		Object title = m_editor.getDocument().getProperty(Document.TitleProperty);
		String text = (title == null ? "" : title + "\n") + (m_current == null ? BLANK : m_current.toExternalForm());
		JOptionPane.showMessageDialog(this, text);
	}

	/**
	 * Ends the view: listeners are dropped, history forgotten and the page cleared.
	 */
	public void close() {
		m_listeners.removeAllElements();
		m_history.clear();
		m_current = null;
		m_editor.setText("");
	}
}
