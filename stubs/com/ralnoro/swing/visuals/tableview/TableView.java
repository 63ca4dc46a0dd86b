// Stand-in for the maker's Swing library (not available): a JTable that can be printed page by page and offers a Copy / Select All popup menu.
package com.ralnoro.swing.visuals.tableview;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A JTable that is itself Printable (the table fitted to the page width) and that shows a
 * small Copy / Select All menu on a right click unless setPopupMenuEnabled(false).
 */
public class TableView extends JTable implements Printable {

	private static final long serialVersionUID = 1L;

	protected boolean m_popupEnabled = true;
	protected JPopupMenu m_popup = new JPopupMenu();

	public TableView(TableModel tableModel, TableColumnModel columnModel,
			ListSelectionModel selectionModel) {
		super(tableModel, columnModel, selectionModel);
		initPopup();
	}

	public TableView(Vector rowData, Vector columnNames) {
		super(rowData, columnNames);
		initPopup();
	}

	public TableView(Object[][] rowData, Object[] columnNames) {
		super(rowData, columnNames);
		initPopup();
	}

	protected void initPopup() {
		JMenuItem copy = new JMenuItem("Copy");
		copy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				copy();
			}
		});
		JMenuItem all = new JMenuItem("Select All");
		all.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectAll();
			}
		});
		m_popup.add(copy);
		m_popup.add(all);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}
		});
	}

	protected void maybeShowPopup(MouseEvent e) {
		if (m_popupEnabled && e.isPopupTrigger())
			m_popup.show(this, e.getX(), e.getY());
	}

	/** How the columns fit the width: one of JTable's AUTO_RESIZE_ modes. */
	public void setColumnAutoResizeMode(int mode) {
		setAutoResizeMode(mode);
	}

	public void setPopupMenuEnabled(boolean enabled) {
		m_popupEnabled = enabled;
	}

	/**
	 * Copies the selected cells to the system clipboard, through the table's transfer handler.
	 */
	public void copy() {
		TransferHandler.getCopyAction().actionPerformed(
				new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "copy"));
	}

	/**
	 * Draws one page of the table fitted to the page width, header repeated on each page.
	 */
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
		return getPrintable(PrintMode.FIT_WIDTH, null, null).print(g, pageFormat, pageIndex);
	}
}
