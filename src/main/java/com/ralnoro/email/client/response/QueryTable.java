/*
 * Swing table for query results that reports back to its owning QueryWindow. Row selection changes
 * and mouse presses and releases make the window refresh its menu state, and popup-trigger clicks
 * ask it to show its popup. The print, page setup, preview, save, copy and export methods take the
 * window and pass its frame to the inherited dialogs. Rows can be dragged out through a
 * TableTransferHandler.
 */
package com.ralnoro.email.client.response;

import com.ralnoro.jdbc.util.viewer.JDBCTable;
import com.ralnoro.jdbc.util.viewer.JDBCViewerTableModel;
import com.ralnoro.jdbc.util.writers.TableTransferHandler;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PrinterJob;
import java.sql.ResultSet;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class QueryTable extends JDBCTable implements PrintableQueryPanel {
	private static final long	serialVersionUID	= 1L;
	protected static PrinterJob m_job 				= null;
	private QueryWindow			m_parent 			= null;
	/**
	 * Created when the field is initialised, so the constructor can register it and
	 * getMouseAdapter can hand out that same instance.
	 */
	private MouseHandler 		m_handler 			= new MouseHandler();

	public QueryTable(QueryWindow parent, String id) {
		super(id);
		m_parent = parent;

		//Hookup for selections
		InternalSelectionListener isl = new InternalSelectionListener();
		// The parent's menu state is refreshed on every selection event, including intermediate
		// ones while a selection is still being dragged, because getValueIsAdjusting is not
		// checked.
		getSelectionModel().addListSelectionListener(isl);
		addMouseListener(m_handler);
		// dnd support, JTable support dragging itself through DragSource class,
		// and we just need to set the attribute explicitly.
		// Still we need to define our own TransferHandler.
		setDragEnabled(true);
		setTransferHandler(new TableTransferHandler());
	}

	private class InternalSelectionListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			m_parent.setMenuState();
		}
	}

	/**
	 * Overloads without a title pass an empty string as the title.
	 */
	public void printDlg(QueryWindow parent, String title) {
		super.printDlg(parent.getFrame(), title);
	}

	public void printDlg(QueryWindow parent) {
		super.printDlg(parent.getFrame(), "");
	}

	public void pageSetupDlg(QueryWindow parent) {
		super.pageSetupDlg(parent.getFrame());
	}

	public void printPreviewDlg(QueryWindow parent, String title) {
		super.printPreviewDlg(parent.getFrame(), title);
	}

	public void printPreviewDlg(QueryWindow parent) {
		super.printPreviewDlg(parent.getFrame(), "");
	}

	public void saveAs(QueryWindow parent, boolean all) {
		super.saveAs(parent.getFrame(), all);
	}

	/**
	 * The parent is ignored here because selection is local to this table.
	 */
	public void selectAll(QueryWindow parent) {
		super.selectAll();
	}

	public void copy(QueryWindow parent) {
		super.copy(parent.getFrame());
	}

	public void export(QueryWindow parent, boolean all) {
		super.export(parent.getFrame(), all);
	}

	public JDBCViewerTableModel setResultSet(ResultSet rs) {
		return super.setResultSet(rs);
	}

	/**
	 * Returns the table itself, so code that only sees the PrintableQueryPanel interface still
	 * reaches the JTable.
	 */
	public JTable getTable() {
		return this;
	}
	
	public void setBusy(boolean busy) {
        Cursor c = null;
        if (busy) {
            c = new Cursor(Cursor.WAIT_CURSOR);
        }
        
        // A null cursor makes Swing show the parent container's cursor, which clears the wait
        // cursor.
        setCursor(c);       
	}
	
	public void refresh() {
	}

	private class MouseHandler extends MouseAdapter {
		/**
		 * Press and release are both checked because the popup trigger arrives on press on some
		 * platforms and on release on others.
		 */
		public void mousePressed(MouseEvent e) {
			m_parent.setMenuState();
			if (e.isPopupTrigger()) {
				m_parent.postPopup(e);
			}
		}

		public void mouseReleased(MouseEvent e) {
			m_parent.setMenuState();
			if (e.isPopupTrigger()) {
				m_parent.postPopup(e);
			}
		}
	}
	
	/**
	 * Gives out the listener already registered on this table, not a new one.
	 */
	protected MouseAdapter getMouseAdapter() {
		return m_handler;
	}
}
