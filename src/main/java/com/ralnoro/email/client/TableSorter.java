package com.ralnoro.email.client;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Table model that shows the rows of another model in a sorted order. Clicking a column header
 * cycles that column through ascending, descending and unsorted; the header shows an arrow for
 * the sorted column. Only one column sorts at a time. Row indices of this model are view indices;
 * modelIndex maps them to rows of the wrapped model.
 */
public class TableSorter extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	public static final int DESCENDING = -1;
	public static final int NOT_SORTED = 0;
	public static final int ASCENDING = 1;

	protected TableModel m_model;

	private JTableHeader m_header;
	private MouseAdapter m_mouseHandler = new cMouseHandler();
	private TableModelListener m_modelHandler = new cModelHandler();

	private int m_sortColumn = -1;
	private int m_sortStatus = NOT_SORTED;

	// view row -> model row; null until needed
	private int[] m_viewToModel = null;

	public TableSorter(TableModel model) {
		m_model = model;
		m_model.addTableModelListener(m_modelHandler);
	}

	public TableModel getTableModel() {
		return m_model;
	}

	/**
	 * Installs the click handler and the arrow renderer on the header.
	 */
	public void setTableHeader(JTableHeader header) {
		if (m_header != null) {
			m_header.removeMouseListener(m_mouseHandler);
			TableCellRenderer r = m_header.getDefaultRenderer();
			if (r instanceof cHeaderRenderer)
				m_header.setDefaultRenderer(((cHeaderRenderer) r).m_renderer);
		}
		m_header = header;
		if (m_header != null) {
			m_header.addMouseListener(m_mouseHandler);
			m_header.setDefaultRenderer(new cHeaderRenderer(m_header.getDefaultRenderer()));
		}
	}

	/**
	 * Sorts by the column in the given direction (ASCENDING, DESCENDING or NOT_SORTED).
	 */
	public void setSortingStatus(int column, int status) {
		m_sortColumn = status == NOT_SORTED ? -1 : column;
		m_sortStatus = status;
		m_viewToModel = null;
		fireTableDataChanged();
		if (m_header != null)
			m_header.repaint();
	}

	public int modelIndex(int viewIndex) {
		return getViewToModel()[viewIndex];
	}

	private int[] getViewToModel() {
		// rebuilt when dropped or when the wrapped model's row count changed meanwhile
		if (m_viewToModel == null || m_viewToModel.length != m_model.getRowCount()) {
			int n = m_model.getRowCount();
			Integer[] rows = new Integer[n];
			for (int i = 0; i < n; i++)
				rows[i] = Integer.valueOf(i);
			if (m_sortColumn >= 0 && m_sortColumn < m_model.getColumnCount()) {
				final int col = m_sortColumn;
				final int dir = m_sortStatus;
				java.util.Arrays.sort(rows, new java.util.Comparator<Integer>() {
					public int compare(Integer r1, Integer r2) {
						return dir * compareValues(m_model.getValueAt(r1.intValue(), col),
						                           m_model.getValueAt(r2.intValue(), col));
					}
				});
			}
			m_viewToModel = new int[n];
			for (int i = 0; i < n; i++)
				m_viewToModel[i] = rows[i].intValue();
		}
		return m_viewToModel;
	}

	/**
	 * Nulls sort first. Strings compare ignoring case, other values of one comparable class
	 * naturally; anything else compares by its text, ignoring case.
	 */
	protected int compareValues(Object o1, Object o2) {
		if (o1 == null && o2 == null) return 0;
		if (o1 == null) return -1;
		if (o2 == null) return 1;
		if (o1 instanceof String && o2 instanceof String)
			return ((String) o1).compareToIgnoreCase((String) o2);
		if (o1 instanceof Comparable && o1.getClass() == o2.getClass())
			return ((Comparable) o1).compareTo(o2);
		return o1.toString().compareToIgnoreCase(o2.toString());
	}

	//===========================
	// TableModel Methods
	//===========================
	public int getRowCount() {
		return m_model.getRowCount();
	}

	public int getColumnCount() {
		return m_model.getColumnCount();
	}

	public String getColumnName(int column) {
		return m_model.getColumnName(column);
	}

	public Class getColumnClass(int column) {
		return m_model.getColumnClass(column);
	}

	public boolean isCellEditable(int row, int column) {
		return m_model.isCellEditable(modelIndex(row), column);
	}

	public Object getValueAt(int row, int column) {
		return m_model.getValueAt(modelIndex(row), column);
	}

	public void setValueAt(Object aValue, int row, int column) {
		m_model.setValueAt(aValue, modelIndex(row), column);
	}

	/**
	 * Any change of the wrapped model drops the order; it is rebuilt on the next read.
	 */
	private class cModelHandler implements TableModelListener {
		public void tableChanged(TableModelEvent e) {
			m_viewToModel = null;
			if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
				fireTableChanged(e);
			else
				fireTableDataChanged();
		}
	}

	private class cMouseHandler extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			JTableHeader h = (JTableHeader) e.getSource();
			TableColumnModel columnModel = h.getColumnModel();
			int viewColumn = columnModel.getColumnIndexAtX(e.getX());
			if (viewColumn < 0)
				return;
			int column = columnModel.getColumn(viewColumn).getModelIndex();
			if (column < 0)
				return;
			int status = column == m_sortColumn ? m_sortStatus : NOT_SORTED;
			// ascending -> descending -> unsorted -> ascending
			if (status == NOT_SORTED) status = ASCENDING;
			else if (status == ASCENDING) status = DESCENDING;
			else status = NOT_SORTED;
			setSortingStatus(column, status);
		}
	}

	private class cHeaderRenderer implements TableCellRenderer {
		TableCellRenderer m_renderer;

		cHeaderRenderer(TableCellRenderer renderer) {
			m_renderer = renderer;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
		                                               boolean hasFocus, int row, int column) {
			Component c = m_renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (c instanceof JLabel) {
				JLabel l = (JLabel) c;
				l.setHorizontalTextPosition(JLabel.LEFT);
				int modelColumn = table == null ? column : table.convertColumnIndexToModel(column);
				l.setIcon(modelColumn == m_sortColumn && m_sortStatus != NOT_SORTED ?
				          new cArrow(m_sortStatus == DESCENDING, l.getFont().getSize()) : null);
			}
			return c;
		}
	}

	private static class cArrow implements Icon {
		private boolean m_down;
		private int m_size;

		cArrow(boolean down, int size) {
			m_down = down;
			m_size = Math.max(6, size / 2);
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(c == null ? java.awt.Color.GRAY : c.getForeground());
			int[] xs = { x, x + m_size, x + m_size / 2 };
			int[] ys = m_down ? new int[] { y, y, y + m_size / 2 + 1 }
			                  : new int[] { y + m_size / 2 + 1, y + m_size / 2 + 1, y };
			g.fillPolygon(xs, ys, 3);
		}

		public int getIconWidth() {
			return m_size;
		}

		public int getIconHeight() {
			return m_size / 2 + 1;
		}
	}
}
