/*
 * Shows the tables and views of one library (a catalog or schema of the parent connection) as a
 * sortable table in the explorer console, and acts on the selected rows. populate fills the shared
 * m_contents vector from JDBC metadata, and the inner ContentsModel, the cell renderer and the
 * type-ahead key handler all read that vector. Menu and popup commands arrive in processCommand,
 * which hands off to delete, rename, clone, duplicate, open and properties handlers. Each of these
 * works on the selected rows from last to first. Long jobs run through a ProgressDialog that is
 * given a method name and an argument array. Changes are announced with
 * JDBCNamedConnectionFactory.fireSchemaChanged, where an empty table name stands for the whole
 * library.
 */
package com.ralnoro.jdbc.explorer;

import com.ralnoro.jdbc.explorer.opmanagers.JDBCOperationManager;
import com.ralnoro.jdbc.explorer.opmanagers.OperationManagerFactory;
import com.ralnoro.jdbc.explorer.properties.LibraryProperties;
import com.ralnoro.jdbc.explorer.properties.TableProperties;
import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCTableEvent;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProviderImpl;
import com.ralnoro.jdbc.util.viewer.JDBCTableViewer;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.common.StaticUtils;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLButtonAction;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLMenuButton;
import com.ralnoro.visuals.util.XMLPopupMenu;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Collections;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Serves as both the tree node and the listener for its own table's mouse and selection events, so
 * one instance holds the UI state of one library.
 */
public class LibraryNode extends JDBCNode implements ExplorerConsoleNode,
		MouseListener, ListSelectionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Lists the library's contents: column 0 holds the TableItem itself, and the other columns
	 * hold its type, schema and description.
	 */
	private JTable m_lib_table = new JTable();

	private JScrollPane m_scroll_table = new JScrollPane(m_lib_table);

	private ExplorerConsole m_console = null;

	private ImageIcon m_icon = null;

	private ImageIcon m_table_icon = null;

	private ImageIcon m_view_icon = null;

	private ConnectionNode m_parent = null;

	/**
	 * Catalog or schema name as supplied; most callers use the trimmed form from toString.
	 */
	private String m_library = null;

	private XMLPopupMenu m_table_popup = null;

	private XMLPopupMenu m_lib_popup = null;

	/**
	 * Rows shown by the table, sorted by name. Each call to populate replaces it, and it stays
	 * null until the first call, so the model reports zero rows before then.
	 */
	private Vector m_contents = null;

	private XMLMenuButton m_clone_btn = null;

	private XMLMenuButton m_dup_btn = null;

	private XMLMenuButton m_new_table_btn = null;
	
	/**
	 * True when the connection's class description contains the substring tested in the
	 * constructor; getSelectedTable then uses a double-dot, quoted table name.
	 */
	private boolean m_microsoft = false;

	private ContentsModel m_model = new ContentsModel();

	/**
	 * Loads icons and popup menus from classpath resources and builds the dynamic menu buttons. It
	 * only wires things up and does not query the database; that is left to activateNode.
	 */
	public LibraryNode(ExplorerConsole console, ConnectionNode parent,
			String library) throws Exception {
		super();

		m_console = console;

		setUserObject(this);

		m_parent = parent;

		m_library = library;

		m_icon = new ImageIcon(XMLUtility
				.urlFromFile("com/ralnoro/jdbc/explorer/res/Library.gif"));

		m_table_icon = new ImageIcon(XMLUtility
				.urlFromFile("com/ralnoro/jdbc/explorer/res/DataSet.gif"));
		m_view_icon = new ImageIcon(XMLUtility
				.urlFromFile("com/ralnoro/jdbc/explorer/res/ViewData.gif"));

		final Border emptyBorder = BorderFactory.createEtchedBorder();

		TitledBorder title = BorderFactory.createTitledBorder(emptyBorder,
				m_console.formatMessage("ContentsOf.txt", library.trim()));

		title.setTitlePosition(TitledBorder.ABOVE_TOP);

		m_scroll_table.setBorder(title);

		// The node also listens to the console tree, but mousePressed only reacts to events whose
		// source is a JTable.
		m_lib_table.addMouseListener(this);
		console.getTree().addMouseListener(this);
		m_lib_table.getSelectionModel().addListSelectionListener(this);
		// Attaches one shared type-ahead handler to every descendant that the scroll pane holds at
		// this point, the table included.
		addKeyListeners(m_scroll_table, new cKeyHandler());

		m_table_popup = MuteXMLPopupMenu.create(
				"com/ralnoro/jdbc/explorer/res/TablePopup.xml",
				"com/ralnoro/jdbc/explorer/res/",
				"com/ralnoro/jdbc/explorer/res/",

				0);
		m_table_popup.addCommandListener(this);

		m_lib_popup = MuteXMLPopupMenu.create(
				"com/ralnoro/jdbc/explorer/res/LibraryPopup.xml",
				"com/ralnoro/jdbc/explorer/res/",
				"com/ralnoro/jdbc/explorer/res/",

				0);
		m_lib_popup.addCommandListener(this);

		// These three buttons go into the console menu bar only while the node is active, and
		// setCommandItemsState enables or disables clone and duplicate.
		if (m_clone_btn == null) {
			ImageIcon blankIcon = null;
			if (getClass().getClassLoader() != null)
				blankIcon = new ImageIcon(getClass().getClassLoader()
						.getResource("com/ralnoro/visuals/util/res/Blank.gif"));
			m_clone_btn = new XMLMenuButton();
			m_clone_btn.setText(m_console.getMessage("Clone.txt"));
			m_clone_btn.setCommand("_clone_");
			m_clone_btn.addActionListener(new XMLButtonAction(m_console
					.getMenuBar(), "_clone_"));
			m_clone_btn.setIcon(blankIcon);

			m_dup_btn = new XMLMenuButton();
			m_dup_btn.setText(m_console.getMessage("Duplicate.txt"));
			m_dup_btn.setCommand("_duplicate_");
			m_dup_btn.addActionListener(new XMLButtonAction(m_console
					.getMenuBar(), "_duplicate_"));
			m_dup_btn.setIcon(blankIcon);

			m_new_table_btn = new XMLMenuButton();
			m_new_table_btn.setText(m_console.getMessage("NewTable.txt"));
			m_new_table_btn.setCommand("_new_table_");
			m_new_table_btn.addActionListener(new XMLButtonAction(m_console
					.getMenuBar(), "_new_table_"));
			m_new_table_btn.setIcon(blankIcon);
			// The new-table button starts disabled, and nothing in this class enables it.
			m_new_table_btn.setEnabled(false);
		}
		
		// Any failure while reading the connection class leaves the flag false and only prints the
		// stack trace.
		try {
			String c = parent.getConnection().getClass().toString();
			m_microsoft = c.indexOf("microsoft")!=-1;	
		} catch (Exception e){
			e.printStackTrace();
			m_microsoft = false;
		}
	}

	/**
	 * The trimmed library name serves as this node's label and as the schema argument to every
	 * operation manager call and event.
	 */
	public String toString() {
		return m_library.trim();
	}

	/**
	 * Puts the table into the console, runs populate under a progress dialog, and then adds the
	 * three dynamic buttons and shows both separators. Menu bar failures are swallowed, so
	 * activation still completes.
	 */
	public void activateNode(ExplorerConsole console) throws Exception {
		super.activateNode(console);
		console.setNodeComponent(m_scroll_table);

		String tit = m_console.getMessage("LibraryDumpTitle.txt");

		String msg = m_console.formatMessage("LibraryDumpStatus.txt",
				toString());

		Frame f = null;
		Dialog d = null;
		ProgressDialog m_OpRequestUI = null;

		// The dialog's owner is the window that holds the tree; when it is neither a Frame nor a
		// Dialog, the Dialog constructor receives null.
		Object p = StaticUtils.getParentObject(m_console.getTree());

		if (p instanceof Frame) {
			f = (Frame) p;
		} else if (p instanceof Dialog) {
			d = (Dialog) p;
		}

		if (f != null) {
			m_OpRequestUI = new ProgressDialog(f, msg);
		} else {
			m_OpRequestUI = new ProgressDialog(d, msg);
		}

		m_OpRequestUI.setTitle(tit);
		// A delay of 1500 here, against 1000 for deletes and 250 for duplicates.
		m_OpRequestUI.setDelayBeforeProgressCancelDialog(1500);

		// The dialog runs the public method named by the string with these elements as its
		// arguments, so the name and element order must match populate(ProgressDialog).
		Object[] plist = new Object[1];
		plist[0] = m_OpRequestUI;
		m_OpRequestUI.exec(this, "populate", plist);

		try {
			m_console.getMenuBar().addDynamicMenuItem("DynamicActions",
					m_dup_btn);
			m_console.getMenuBar().addDynamicMenuItem("DynamicActions",
					m_clone_btn);
			m_console.getMenuBar().addDynamicMenuItem("NewActions",
					m_new_table_btn);
			m_console.getMenuBar().setItemsVisible("DynamicActionSeparator",
					true);
			m_console.getMenuBar()
					.setItemsVisible("NewActionSeparator", true);
			m_console.getToolBar().setItemsState("up", true);

		} catch (Exception e) {
		}
	}

	/**
	 * Reverses activateNode: disables the edit commands, clears the selection so stale choices
	 * don't carry over, and removes the dynamic menu items and separators, ignoring any menu bar
	 * failure.
	 */
	public void deactivateNode(ExplorerConsole console) throws Exception {
		super.deactivateNode(console);
		console.setNodeComponent(null);
		console.setCommandItemsState("delete", false);
		console.setCommandItemsState("rename", false);
		console.setCommandItemsState("props", false);
		console.setCommandItemsState("copy", false);
		console.setCommandItemsState("cut", false);
		console.setCommandItemsState("paste", false);
		m_console.setCommandItemsState("select", false);
		m_lib_table.getSelectionModel().clearSelection();

		try {
			m_console.getMenuBar().removeDynamicMenuItem("DynamicActions");
			m_console.getMenuBar().removeDynamicMenuItem("NewActions");
			m_console.getMenuBar()
					.setItemsVisible("DynamicActionSeparator", false);
			m_console.getMenuBar()
					.setItemsVisible("NewActionSeparator", false);
		} catch (Exception e) {
		}
	}

	/**
	 * Reloads the contents the same way activateNode does, without touching the console component
	 * or the menus.
	 */
	public void refresh(ExplorerConsole console) throws Exception {
		String tit = m_console.getMessage("LibraryDumpTitle.txt");

		String msg = m_console.formatMessage("LibraryDumpStatus.txt",
				toString());

		Frame f = null;
		Dialog d = null;
		ProgressDialog m_OpRequestUI = null;

		Object p = StaticUtils.getParentObject(m_console.getTree());

		if (p instanceof Frame) {
			f = (Frame) p;
		} else if (p instanceof Dialog) {
			d = (Dialog) p;
		}

		if (f != null) {
			m_OpRequestUI = new ProgressDialog(f, msg);
		} else {
			m_OpRequestUI = new ProgressDialog(d, msg);
		}

		m_OpRequestUI.setTitle(tit);
		m_OpRequestUI.setDelayBeforeProgressCancelDialog(1500);

		Object[] plist = new Object[1];
		plist[0] = m_OpRequestUI;
		m_OpRequestUI.exec(this, "populate", plist);
	}

	/**
	 * The open, closed and leaf states all share the library icon.
	 */
	public Icon getCloseIcon() {
		return m_icon;
	}

	public Icon getLeafIcon() {
		return m_icon;
	}

	public Icon getOpenIcon() {
		return m_icon;
	}

	/**
	 * Private class for handling the table items for a library
	 * 
	 */
	private class TableItem implements Comparable {
		private String m_table = "";

		private String m_type = "";
		
		private String m_desc = "";
		
		private String m_schema = "";

		/**
		 * Each null column value becomes an empty string and every other value is trimmed, so the
		 * getters never return null.
		 */
		public TableItem(String table, String type, String desc, String schema) {
			if (table != null)
				this.m_table = table.trim();
			if (type != null)
				this.m_type = type.trim();
			if (desc != null)
				this.m_desc = desc.trim();
			if (schema != null)
				this.m_schema = schema.trim();
		}

		public String getTable() {
			return m_table;
		}
		
		public String getSchema(){
			return m_schema;
		}

		public String getType() {
			return m_type;
		}

		public String getDescription() {
			return m_desc;
		}

		public String toString() {
			return m_table;
		}

		/**
		 * Only a type of VIEW, in any case, gets the view icon; every other type, TABLE included,
		 * gets the dataset icon.
		 */
		public ImageIcon getIcon() {
			if (m_type.equalsIgnoreCase("VIEW")) {
				return m_view_icon;
			} else {
				return m_table_icon;
			}
		}

		/**
		 * Compares upper-cased names, so sorting ignores case: "orders" sorts before "Payments".
		 */
		public int compareTo(Object o) {
			return toString().toUpperCase().compareTo(o.toString().toUpperCase());
		}
	}

	/**
	 * Lists TABLE and VIEW entries from the parent's metadata into a fresh vector, sorts it,
	 * installs the model and renderer, and posts the row count to the status line. On any
	 * exception it closes the progress dialog and shows the error; the table model is not
	 * refreshed in that case.
	 */
	public void populate(ProgressDialog pdlg) {
		try {
			ResultSet rs = null;

			DatabaseMetaData dbmd = m_parent.getMetaData();

			String[] types = { "TABLE", "VIEW" };

			// When the driver uses catalogs, the library name fills the catalog argument;
			// otherwise it fills the schema pattern.
			if (m_parent.hasCatalogs()) {
				rs = dbmd.getTables(m_library, null, null, types);
			} else {
				rs = dbmd.getTables(null, m_library, null, types);
			}

			m_contents = new Vector();

			try {
				while (rs.next()) {
					// These are standard getTables columns: 3 TABLE_NAME, 4 TABLE_TYPE, 5 REMARKS
					// and 2 TABLE_SCHEM.
					TableItem ti = new TableItem(rs.getString(3), rs.getString(4),
							rs.getString(5), rs.getString(2));
					m_contents.add(ti);
				}
			} finally {
				rs.close();
			}

			m_lib_table.removeMouseListener(this);
			// Sorting before the model change means row indexes in the table match positions in
			// m_contents.
			Collections.sort(m_contents);
			m_lib_table.setModel(m_model);
			m_lib_table.getColumnModel().getColumn(0).setCellRenderer(
					new MyCellRenderer());
			// Tells the table that both the rows and the content changed, since the vector was
			// replaced outright.
			m_model.fireTableDataChanged();
			m_lib_table.addMouseListener(this);
			if (m_contents != null) {
				m_console.postStatusMessage(m_console.formatMessage(
						"LibraryContains.txt", Integer.toString(m_contents
								.size())));
			}
		} catch (Exception e) {
			pdlg.dispose();
			Utils.postExceptionDialog(m_console.getTree(), e);
		}
	}

	/**
	 * Simple table model for a view of a list
	 */
	private class ContentsModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		public ContentsModel() {

		}

		/**
		 * The four columns are name, type, schema and description, matching getColumnName.
		 */
		public int getColumnCount() {
			return 4;
		}

		public int getRowCount() {
			if (m_contents == null) {
				return 0;
			} else {
				return m_contents.size();
			}
		}

		/**
		 * Returns the TableItem for column 0 so the renderer can pick its icon. A bad row, a bad
		 * column or a null vector all give an empty string, because the exception is caught.
		 */
		public Object getValueAt(int row, int col) {
			try {
				TableItem ti = (TableItem) m_contents.get(row);

				switch (col) {
				case 0:
					return ti;
				case 1:
					return ti.getType();
				case 2:
					return ti.getSchema();
				case 3:
					return ti.getDescription();
					default:
						return "";
				}

			} catch (Exception e) {
				// do nothing
				return "";
			}
		}

		/**
		 * Headers come from console message keys, so they follow the console's message resources.
		 */
		public String getColumnName(int col){
			if (col==0){
				return m_console.getMessage("Name.txt");
			} else if (col==1){
				return m_console.getMessage("Type.txt");
			} else if (col==2){
				return m_console.getMessage("Schema.txt"); 
			} else if (col==3){
				return m_console.getMessage("Description.txt");
			} else {
				return "";
			}
		}
		
	}

	/**
	 * A double press on the table opens every selected row, the same as the open command or the
	 * Enter key.
	 */
	public void mousePressed(MouseEvent e) {
		if (e.getClickCount() == 2) {
			if (e.getSource() instanceof JTable) {
				processOpen();
			}
		}
	}

	/**
	 * Called on every selection change. Any selection enables delete, rename, properties, cut,
	 * clone and duplicate; copy stays disabled either way, and select-all is always enabled.
	 */
	public void setCommandItemsState() {
		if (m_lib_table.getSelectedRowCount() > 0) {
			m_console.setCommandItemsState("delete", true);
			m_console.setCommandItemsState("rename", true);
			m_console.setCommandItemsState("props", true);
			m_console.setCommandItemsState("copy", false);
			m_console.setCommandItemsState("cut", true);
			m_clone_btn.setEnabled(true);
			m_dup_btn.setEnabled(true);
		} else {
			m_console.setCommandItemsState("delete", false);
			m_console.setCommandItemsState("rename", false);
			m_console.setCommandItemsState("props", false);
			m_console.setCommandItemsState("copy", false);
			m_console.setCommandItemsState("cut", false);
			m_clone_btn.setEnabled(false);
			m_dup_btn.setEnabled(false);
		}

		m_console.setCommandItemsState("select", true);
	}

	/**
	 * Opens one table viewer on its own thread and holds the console busy flag for the whole time.
	 */
	private class Front extends Thread {
		String m_fullspec = null;

		public Front(String fs) {
			m_fullspec = fs;
		}

		public void run() {
			m_console.setBusy(true);
			try {
				// Builds a new data provider from the named connection's driver, URI, user and
				// password instead of reusing the parent's open connection.
				JDBCNamedConnection con = m_parent.getNamedConnection();
				JDBCDataProvider p = new JDBCDataProviderImpl(con.getDriver(),
						con.getURI(), con.getUserid(), con.getPassword());
				// A failure while creating the viewer leads to one identical second attempt, and a
				// failure there reaches the outer handler and its error dialog.
				try {
					JDBCTableViewer vt = new JDBCTableViewer(null, p,
							m_fullspec);
					vt.setVisible(true);
				} catch (Exception cnf) {
					JDBCTableViewer vt = new JDBCTableViewer(null, p,
							m_fullspec);
					vt.setVisible(true);
				}
			} catch (Exception e) {
				Utils.postExceptionDialog(m_console.getTree(), e);
			}
			m_console.setBusy(false);
		}
	}

	/**
	 * For TableItem values it adds the item's icon to the default label rendering; the label text
	 * comes from the item's toString, which is the table name.
	 */
	private class MyCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		public MyCellRenderer() {
			super();
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			try {
				// The icon is set only for TableItem values, and because one renderer instance
				// serves every row, other values keep whatever icon was set last.
				if (value instanceof TableItem) {
					TableItem item = (TableItem) value;
					this.setIcon(item.getIcon());
				}
				super.getTableCellRendererComponent(table, value, isSelected,
						hasFocus, row, column);
				this.invalidate();
			} catch (Exception e) {
				// do nothing
			}

			return this;
		}
	}

	/**
	 * Keeps the command states and the clone and duplicate buttons in step with the table
	 * selection.
	 */
	public void valueChanged(ListSelectionEvent e) {
		setCommandItemsState();
	}

	/**
	 * Routes command strings to handlers: "_delete_" and "_cut_" both delete, null is ignored, and
	 * any unknown command brings up a warning that names it.
	 */
	public void processCommand(XMLCommandEvent event) {
		String command = event.getCommand();
		if (command != null) {
			// Shows library-level properties for the whole node rather than for the selected rows,
			// and keeps the console busy while the dialog is posted.
			if (command.equals("_lib_props_")) {
				m_console.setBusy(true);
				LibraryProperties pdlg = new LibraryProperties(Utils
						.getParentFrame(m_console.getTree()), toString(),
						m_parent.hasCatalogs(), m_console,
						getNamedConnection(), m_parent.m_jdbc_connection);
				pdlg.post();
				m_console.setBusy(false);
			} else if (command.equals("_select_all_")) {
				m_lib_table.selectAll();
			} else if (command.equals("_delete_") || command.equals("_cut_")) {
				processDelete();
			} else if (command.equals("_rename_")) {
				processRename();
			} else if (command.equals("_open_")) {
				processOpen();
			} else if (command.equals("_clone_")) {
				processClone();
			} else if (command.equals("_props_")) {
				processProps();
			} else if (command.equals("_duplicate_")) {
				processDuplicate();
			} else {
				JOptionPane
						.showMessageDialog(Utils.getParentFrame(m_console
								.getTree()),
								m_console.formatMessage(
										"CommandNotImplemented.txt", command),
								Utils.warningString(),
								JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	/**
	 * Runs under the progress dialog and deletes each selected row through the operation manager
	 * chosen for the connection's class, updating the dialog to show, for example, "2 of 5". If
	 * any delete fails, the dialog closes, the error is shown and the remaining rows are skipped,
	 * and the library-wide schema event is not fired.
	 */
	public void processDeleteImmediate(ProgressDialog pdlg, int[] selected_rows) {
		try {
			int count = 0;
			TableItem item = null;

			// Row indexes come from the table as it was at confirmation, and the model is not
			// reloaded during the loop, so each index still maps to the same item.
			for (int j = selected_rows.length - 1; j >= 0; j--) {
				try {
					item = (TableItem) m_lib_table.getValueAt(
							selected_rows[j], 0);
					count++;
					String msg = m_console.formatMessage("DeleteProgressMsg.txt",
							Integer.toString(count), Integer
									.toString(selected_rows.length));
					pdlg.setMessage(msg);
					// The operation manager is looked up on each pass from the connection's class.
					JDBCOperationManager mgr = OperationManagerFactory.getOperationManager(m_parent.getConnection().getClass());
					mgr.deleteObject(m_console, m_parent.getNamedConnection(),
							toString(), item.getTable(),item.getType());
					JDBCTableEvent table_evt = new JDBCTableEvent(
							m_parent.getNamedConnection(), toString(), item
									.getTable());
				} catch (Exception e) {
					pdlg.dispose();
					Utils.postExceptionDialog(m_console.getTree(), e);
					return;
				}
			}

			// A single event with an empty table name announces the change for the whole library
			// after every delete has succeeded.
			JDBCTableEvent table_evt = new JDBCTableEvent(m_parent
					.getNamedConnection(), toString(), "");
			JDBCNamedConnectionFactory.fireSchemaChanged(table_evt);
		} catch (Exception e) {
			pdlg.dispose();
			Utils.postExceptionDialog(m_console.getTree(), e);
		}
	}

	/**
	 * Asks once for confirmation of the whole selection and then passes the selected row indexes
	 * on to processDeleteImmediate under a progress dialog. It does nothing when no row is
	 * selected.
	 */
	protected void processDelete() {
		int selected_row = -1;
		int[] selected_rows = new int[0];

		selected_row = m_lib_table.getSelectedRow();
		selected_rows = m_lib_table.getSelectedRows();

		if (selected_row == -1) {
			return;
		}

		Object[] options = new Object[2];

		options[0] = m_console.getMessage("Yes.txt");
		options[1] = m_console.getMessage("No.txt");

		// The options are localized Yes and No strings; only the first one, at index 0, equals
		// YES_OPTION, so closing the dialog also cancels.
		int n = JOptionPane.showOptionDialog((Component) StaticUtils
				.getParentObject(m_console.getTree()), m_console
				.getMessage("DeleteConfirmationMessage.txt"), m_console
				.getMessage("DeleteConfirmation.txt"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				options, options[0]);

		if (n == JOptionPane.YES_OPTION) {
			String tit = m_console.getMessage("DeleteProgressTit.txt");
			String msg = m_console.formatMessage("PrepDeleteProgressMsg.txt",
					Integer.toString(selected_rows.length));

			Frame f = null;
			Dialog d = null;
			ProgressDialog m_OpRequestUI = null;

			Object p = StaticUtils.getParentObject(m_console.getTree());

			if (p instanceof Frame) {
				f = (Frame) p;
			} else if (p instanceof Dialog) {
				d = (Dialog) p;
			}

			if (f != null) {
				m_OpRequestUI = new ProgressDialog(f, msg);
			} else {
				m_OpRequestUI = new ProgressDialog(d, msg);
			}
			m_OpRequestUI.setTitle(tit);
			m_OpRequestUI.setDelayBeforeProgressCancelDialog(1000);

			// Element order must match processDeleteImmediate(ProgressDialog, int[]).
			Object[] plist = new Object[2];
			plist[0] = m_OpRequestUI;
			plist[1] = selected_rows;

			// Work and errors from here on belong to the invoked method; this method returns
			// without a result.
			m_OpRequestUI.exec(this, "processDeleteImmediate", plist);
		}
	}

	/**
	 * Prompts for a new name for each selected row in turn and renames through the operation
	 * manager. One library-wide schema event follows only if at least one name changed.
	 */
	protected void processRename() {
		int selected_row = -1;
		int[] selected_rows = new int[0];
		boolean schema_changed = false;

		selected_row = m_lib_table.getSelectedRow();
		selected_rows = m_lib_table.getSelectedRows();

		if (selected_row == -1) {
			return;
		}

		TableItem item = null;

		// Each row gets its own prompt, so renaming three rows shows three input dialogs, starting
		// with the last selected row.
		for (int j = selected_rows.length - 1; j >= 0; j--) {
			try {
				item = (TableItem) m_lib_table.getValueAt(selected_rows[j], 0);

				String oldName = item.getTable();
				String newName = "";

				Object[] possibilities = null;
				newName = (String) JOptionPane
						.showInputDialog((Component) StaticUtils
								.getParentObject(m_console.getTree()),
								m_console.getMessage("RenameMessage.txt"), m_console
										.getMessage("Rename.txt"),
										JOptionPane.PLAIN_MESSAGE, null,
										possibilities, oldName);

				// A null result means the user cancelled this row's prompt, and the loop moves on
				// to the next row.
				if (newName != null) {
					newName = newName.trim();

					// The entry is trimmed before the comparison, so " ORDERS " for a table named
					// ORDERS counts as unchanged and is skipped.
					if (!oldName.equals(newName)) {
						JDBCOperationManager mgr = OperationManagerFactory.getOperationManager(m_parent.getConnection().getClass());
						mgr.renameObject(m_console,
								m_parent.getNamedConnection(), toString(), item
										.getTable(), newName, item.getType());
						JDBCTableEvent table_evt = new JDBCTableEvent(m_parent
								.getNamedConnection(), toString(),
								item.getTable(), newName);

						schema_changed = true;
					}
				}
			} catch (Exception e) {
				// An error stops the remaining rows, and it also stops the final event even if
				// earlier rows were already renamed.
				Utils.postExceptionDialog(m_console.getTree(), e);
				return;
			}
		}

		if (schema_changed) {
			JDBCTableEvent table_evt = new JDBCTableEvent(m_parent
					.getNamedConnection(), toString(), "");
			JDBCNamedConnectionFactory.fireSchemaChanged(table_evt);
		}
	}

	/**
	 * Prompts for a target name for each selected row and copies the object through the operation
	 * manager, asking before it replaces an object that already exists.
	 */
	protected void processClone() {
		int selected_row = -1;
		int[] selected_rows = new int[0];
		boolean schema_changed = false;

		selected_row = m_lib_table.getSelectedRow();
		selected_rows = m_lib_table.getSelectedRows();

		if (selected_row == -1) {
			return;
		}

		TableItem item = null;

		for (int j = selected_rows.length - 1; j >= 0; j--) {
			try {
				item = (TableItem) m_lib_table.getValueAt(selected_rows[j], 0);

				// The suggested default is the table name with the localized clone suffix added.
				String cloneName = item.getTable()
						+ m_console.getMessage("CloneSuffix.txt");
				String newName = "";

				Object[] possibilities = null;
				newName = (String) JOptionPane
						.showInputDialog((Component) StaticUtils
								.getParentObject(m_console.getTree()),
								m_console.formatMessage("CloneMessage.txt", item.m_table), 
								m_console.getMessage("CloneTit.txt"),
								JOptionPane.PLAIN_MESSAGE, null,
								possibilities, cloneName);

				if (newName != null) {
					newName = newName.trim();

					if (!newName.equals(item.getTable())) {
						// "schema.table" names a copy in another schema
						String[] tokens = newName.split("\\.");
						String cloneTable = null;
						String cloneSchema = null;
						// With no dot, the target goes in this library: "ORDERS_COPY" becomes this
						// library's ORDERS_COPY. "SALES.ORDERS_COPY" becomes schema SALES, table
						// ORDERS_COPY. Only the first two parts are used, so "A.B.C" gives schema
						// A, table B.
						if (tokens.length<=1){
							cloneSchema = toString();
							cloneTable = newName;
						} else {
							cloneSchema = tokens[0];
							cloneTable = tokens[1];
						}
						JDBCOperationManager mgr = OperationManagerFactory.getOperationManager(m_parent.getConnection().getClass());
						// The existence check uses the target schema and the source object's type.
						if (mgr.objectExists(m_console,m_parent.getNamedConnection(),
								cloneSchema,cloneTable,item.getType())){
							Object[] options = new Object[2];
							
							options[0] = m_console.getMessage("Yes.txt");
							options[1] = m_console.getMessage("No.txt");
							
							int n = JOptionPane.showOptionDialog((Component) StaticUtils
									.getParentObject(m_console.getTree()), m_console.formatMessage("ReplaceMessage.txt",
											cloneSchema,cloneTable), m_console
											.getMessage("ReplaceTitle.txt"),
											JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
											options, options[0]);
							
							// Any answer other than Yes skips only this row; the loop then goes on
							// to the next selected row.
							if (n!=JOptionPane.YES_OPTION) continue;
						}
						mgr.cloneObject(m_console,m_parent.getNamedConnection(),toString(),item.getTable(), 
								cloneSchema==null?toString():cloneSchema,cloneTable,
								item.getType());
						// A copy in another schema (compared without case) fires its own event at
						// once, naming the new table; copies in this library share one
						// library-wide event after the loop.
						if (cloneSchema!=null && !cloneSchema.equalsIgnoreCase(toString())){
							JDBCTableEvent table_evt = new JDBCTableEvent(m_parent
									.getNamedConnection(), toString(),
									cloneTable);
							JDBCNamedConnectionFactory
							.fireSchemaChanged(table_evt);
						} else {
							schema_changed = true;
						}
					}
				}
			} catch (Exception e) {
				// An error stops the loop here, so any library-wide event still pending is not
				// fired.
				Utils.postExceptionDialog(m_console.getTree(), e);
				return;
			}
		}

		if (schema_changed) {
			JDBCTableEvent table_evt = new JDBCTableEvent(m_parent
					.getNamedConnection(), toString(), "");
			JDBCNamedConnectionFactory.fireSchemaChanged(table_evt);
		}
	}

	/**
	 * Returns a qualified name for the first selected row only when that row is of type TABLE, in
	 * any case; views, no selection or a null connection give null. Example: library SALES and
	 * table ORDERS give "SALES.ORDERS", or SALES.."ORDERS" when m_microsoft is set.
	 */
	public String getSelectedTable(){
		int selected_row = -1;
		selected_row = m_lib_table.getSelectedRow();
		if (selected_row==-1) return null;
		Connection c = getConnection();
		if (c==null) return null;
		TableItem item = (TableItem) m_lib_table.getValueAt(selected_row, 0);
		if (!item.getType().equalsIgnoreCase("table")) return null;
		String fn = toString()+"."+item.getTable();
		if (m_microsoft){
			fn = toString()+"..\""+item.getTable()+"\"";
		}		
		return fn;
	}
	
	/**
	 * Builds a text block for the first selected table with one "name,TYPE,size" line per column,
	 * wrapped in a comment whose header holds the literal <<table>> token. Any metadata failure
	 * prints the stack trace and returns null.
	 */
	public String getSelectedMetadata(){
		String table = getSelectedTable();
		if (table!=null){
			try {
				int selected_row = m_lib_table.getSelectedRow();
				TableItem item = (TableItem) m_lib_table.getValueAt(selected_row, 0);
				String rawtable = item.getTable();
				DatabaseMetaData m_metadata = null;
				m_metadata = getConnection().getMetaData();
				ResultSet rs = null;
				// The catalog-or-schema choice mirrors populate, but the trimmed name is passed
				// here.
				if (m_parent.hasCatalogs()) {
					rs = m_metadata.getColumns(toString(), null, rawtable, null);
				} else {
					rs = m_metadata.getColumns(null, toString(), rawtable, null);
				}
				StringBuffer sb = new StringBuffer();
				sb.append("\n/* COLUMN METADATA FOR <<table>> \n\n");
				try {
					while (rs.next()){
						// Standard getColumns columns: 4 COLUMN_NAME, 5 DATA_TYPE and 7
						// COLUMN_SIZE. A null size becomes empty, giving for example "
						// ID,INTEGER,10" or "    NOTE,CLOB,".
						String name = rs.getString(4).trim();
						String size = rs.getString(7);
						size = size == null ? "" : size.trim();
						int type = rs.getInt(5);
						sb.append("    "+name+","+getTypeString(type)+","+size+"\n");
					}
				} finally {
					rs.close();
				}
				sb.append("\n*/\n");
				return sb.toString();
			} catch (Exception e){
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Runs the same prompt, split and replace dialogs as processClone, but it only collects
	 * DuplicateItem records; the copying itself happens later in duplicateImmediate, under a
	 * progress dialog.
	 */
	protected void processDuplicate(){
		int selected_row = -1;
		int[] selected_rows = new int[0];

		selected_row = m_lib_table.getSelectedRow();
		selected_rows = m_lib_table.getSelectedRows();
		Vector v = new Vector();

		if (selected_row == -1) {
			return;
		}

		TableItem item = null;

		for (int j = selected_rows.length - 1; j >= 0; j--) {
			try {
				item = (TableItem) m_lib_table.getValueAt(selected_rows[j], 0);

				String cloneName = item.getTable()
						+ m_console.getMessage("DuplicateSuffix.txt");
				String newName = "";

				Object[] possibilities = null;
				newName = (String) JOptionPane
						.showInputDialog((Component) StaticUtils
								.getParentObject(m_console.getTree()),
								m_console.formatMessage("DuplicateMessage.txt", item.m_table), 
								m_console.getMessage("Duplicate.txt"),
								JOptionPane.PLAIN_MESSAGE, null,
								possibilities, cloneName);

				if (newName != null) {
					newName = newName.trim();

					if (!newName.equals(item.getTable())) {
						// "schema.table" names a copy in another schema
						String[] tokens = newName.split("\\.");
						String cloneTable = null;
						String cloneSchema = null;
						if (tokens.length<=1){
							cloneSchema = toString();
							cloneTable = newName;
						} else {
							cloneSchema = tokens[0];
							cloneTable = tokens[1];
						}
						JDBCOperationManager mgr = OperationManagerFactory.getOperationManager(m_parent.getConnection().getClass());
						if (mgr.objectExists(m_console,m_parent.getNamedConnection(),
								cloneSchema,cloneTable,item.getType())){
							Object[] options = new Object[2];
							
							options[0] = m_console.getMessage("Yes.txt");
							options[1] = m_console.getMessage("No.txt");
							
							int n = JOptionPane.showOptionDialog((Component) StaticUtils
									.getParentObject(m_console.getTree()), m_console.formatMessage("ReplaceMessage.txt",
											cloneSchema,cloneTable), m_console
											.getMessage("ReplaceTitle.txt"),
											JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
											options, options[0]);
							
							if (n!=JOptionPane.YES_OPTION) continue;
						}
						
						// Records everything the deferred call needs, so no table rows are read
						// again once the progress dialog has started.
						DuplicateItem d = new DuplicateItem(mgr,m_console,m_parent.getNamedConnection(),toString(),item.getTable(), 
								cloneSchema==null?toString():cloneSchema,cloneTable,
								item.getType());
						v.add(d);
					}
				}
			} catch (Exception e) {
				Utils.postExceptionDialog(m_console.getTree(), e);
				return;
			}
		}
		
		// When every prompt was cancelled or unchanged, no progress dialog is created at all.
		if (v.size()>0){
			String tit = m_console.getMessage("DuplicatingTitle.txt");
			
			String msg = m_console.getMessage("DuplicatingMessage.txt");;

			Frame f = null;
			Dialog d = null;
			ProgressDialog m_OpRequestUI = null;

			Object p = StaticUtils.getParentObject(m_console.getTree());

			if (p instanceof Frame) {
				f = (Frame) p;
			} else if (p instanceof Dialog) {
				d = (Dialog) p;
			}

			if (f != null) {
				m_OpRequestUI = new ProgressDialog(f, msg);
			} else {
				m_OpRequestUI = new ProgressDialog(d, msg);
			}

			m_OpRequestUI.setTitle(tit);
			m_OpRequestUI.setDelayBeforeProgressCancelDialog(250);

			Object[] plist = new Object[2];
			plist[0] = m_OpRequestUI;
			plist[1] = v;

			m_OpRequestUI.exec(this, "duplicateImmediate", plist);
		}
	}
	
	/**
	 * Runs each collected duplicate in the order collected and fires the same per-schema or
	 * library-wide events as processClone. The first failure closes the dialog, shows the error
	 * and stops the loop, so the pending library-wide event is not fired.
	 */
	public void duplicateImmediate(ProgressDialog pdlg, Vector v){
		try {
			boolean schema_changed = false;				
			for (int i=0;i<v.size();i++){
				DuplicateItem item = (DuplicateItem)v.get(i);
				item.m_opmanager.duplicateObject(m_console, item.m_conParms, toString(), item.m_original, 
					item.m_copySchema, item.m_copy, item.m_type);
				if (item.m_copySchema!=null && !item.m_copySchema.equalsIgnoreCase(toString())){
					JDBCTableEvent table_evt = new JDBCTableEvent(m_parent
							.getNamedConnection(), toString(),
							item.m_copy);
					JDBCNamedConnectionFactory
					.fireSchemaChanged(table_evt);
				} else {
					schema_changed = true;
				}
			}
			if (schema_changed) {
				JDBCTableEvent table_evt = new JDBCTableEvent(m_parent
						.getNamedConnection(), toString(), "");
				JDBCNamedConnectionFactory.fireSchemaChanged(table_evt);
			}
		} catch (Exception e){
			pdlg.dispose();
			Utils.postExceptionDialog(m_console.getTree(), e);
		}
	}
	
	/**
	 * Parameters for one deferred duplicate. duplicateImmediate uses the operation manager,
	 * connection, original, copy schema, copy name and type; it takes the source schema from
	 * toString rather than from m_schema.
	 */
	private class DuplicateItem {
		ExplorerConsole m_console;
		JDBCNamedConnection m_conParms;
		String m_schema;
		String m_original;
		String m_copySchema;
		String m_copy;
		String m_type;
		JDBCOperationManager m_opmanager;
		public DuplicateItem(JDBCOperationManager mgr, ExplorerConsole console, JDBCNamedConnection conParms,
				String schema, String original, String copySchema, String copy, String type){
			m_console = console;
			m_conParms = conParms;
			m_schema = schema;
			m_original = original;
			m_copySchema = copySchema;
			m_copy = copy;
			m_type = type;
			m_opmanager = mgr;
		}
	}

	/**
	 * Starts a separate viewer thread for each selected row, building the table spec with
	 * JDBCUtils.getTableSpec, and logs each open together with the connection URI.
	 */
	protected void processOpen() {
		int selected_row = -1;
		int[] selected_rows = new int[0];

		selected_row = m_lib_table.getSelectedRow();
		selected_rows = m_lib_table.getSelectedRows();

		if (selected_row == -1) {
			return;
		}

		TableItem item = null;

		for (int j = selected_rows.length - 1; j >= 0; j--) {
			try {
				item = (TableItem) m_lib_table.getValueAt(selected_rows[j], 0);

				String table = JDBCUtils.getTableSpec(getConnection(), toString(), item
						.getTable());

				// The thread is started before the log entry is written, so a logging failure does
				// not stop the viewer that was already launched.
				Front ft = new Front(table);
				ft.start();
				m_console.addLogEntry(m_console.formatMessage("OpeningTable.txt",
						table, m_parent.getNamedConnection().getURI()));
			} catch (Exception e) {
				Utils.postExceptionDialog(m_console.getTree(), e);
				return;
			}
		}
	}

	/**
	 * Shows one properties dialog per selected row, one after another; an error stops the dialogs
	 * for the remaining rows.
	 */
	protected void processProps() {
		int selected_row = -1;
		int[] selected_rows = new int[0];

		selected_row = m_lib_table.getSelectedRow();
		selected_rows = m_lib_table.getSelectedRows();

		if (selected_row == -1) {
			return;
		}

		TableItem item = null;

		for (int j = selected_rows.length - 1; j >= 0; j--) {
			try {
				item = (TableItem) m_lib_table.getValueAt(selected_rows[j], 0);

				TableProperties pdlg = new TableProperties(Utils
						.getParentFrame(m_console.getTree()), toString(), item
						.getTable(), item.getType(), m_parent.hasCatalogs(), m_console,
						m_parent.getNamedConnection(), m_parent.getConnection());
				pdlg.post();
			} catch (Exception e) {
				Utils.postExceptionDialog(m_console.getTree(), e);
				return;
			}
		}
	}

	/**
	 * Detaches only the table mouse listener; the tree, selection and key listeners added in the
	 * constructor stay registered.
	 */
	public void close() {
		m_lib_table.removeMouseListener(this);
	}

	/**
	 * Enables the row actions in the table popup only when at least one row is selected; copy
	 * stays disabled either way.
	 */
	public void displayPopup(MouseEvent e) {
		if (m_lib_table.getSelectedRowCount() > 0) {
			m_table_popup.setItemsState("open", true);
			m_table_popup.setItemsState("duplicate", true);
			m_table_popup.setItemsState("clone", true);
			m_table_popup.setItemsState("delete", true);
			m_table_popup.setItemsState("rename", true);
			m_table_popup.setItemsState("props", true);
			m_table_popup.setItemsState("copy", false);
			m_table_popup.setItemsState("cut", true);
		} else {
			m_table_popup.setItemsState("open", false);
			m_table_popup.setItemsState("duplicate", false);
			m_table_popup.setItemsState("clone", false);
			m_table_popup.setItemsState("delete", false);
			m_table_popup.setItemsState("rename", false);
			m_table_popup.setItemsState("props", false);
			m_table_popup.setItemsState("copy", false);
			m_table_popup.setItemsState("cut", false);
		}

		m_table_popup.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Library properties are always available from the node popup, whatever the selection.
	 */
	public void displayNodePopup(MouseEvent e) {
		m_lib_popup.setItemsState("props", true);

		m_lib_popup.show(e.getComponent(), e.getX(), e.getY());
	}
	
	protected Connection getConnection(){
		return m_parent.getConnection();
	}
	
	protected JDBCNamedConnection getNamedConnection(){
		return m_parent.getNamedConnection();
	}

	/**
	 * Finds the first public field of java.sql.Types whose value equals the code and returns its
	 * name, so 12 gives "VARCHAR". An unknown code, or a reflection failure, gives an empty
	 * string.
	 */
	private String getTypeString(int type) {
		try {
			Field[] fields = Types.class.getFields();
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].getInt(null) == type) {
					return fields[i].getName();
				}
			}
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	
	/**
	 * Simple default key handler
	 */
	protected class cKeyHandler extends KeyAdapter {
		/**
		 * Prefix typed so far, kept in upper case.
		 */
		private String ss = "";
		/**
		 * Time of the last key counted toward the prefix.
		 */
		private long ltime = System.currentTimeMillis();

		/**
		 * Type-ahead search: characters typed within 1000 ms of each other build up a prefix. The
		 * first row whose upper-cased name starts with it is selected and scrolled into view.
		 * Typing "c" then "u" quickly selects the first name starting with CU; a pause longer than
		 * that starts a new prefix.
		 */
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
				return;
			} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				ss = "";
				return;
			} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				e.consume();
				processOpen();
				return;
			} else if (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED) {
				return;
			}
			
			long time = System.currentTimeMillis();
			// The clock is checked before the new character is added, so after a pause the key
			// just typed starts the new prefix.
			if ((time - ltime) > 1000) {
				ss = "";
			}
			ltime = time;
			int size = m_model.getRowCount();
			ss = ss + e.getKeyChar() + "";
			ss = ss.toUpperCase();

			// Rows are sorted by name without case, so the first match is also the match that
			// comes first alphabetically; if nothing matches, the selection stays as it was.
			for (int i = 0; i < size; i++) {
				String t = m_model.getValueAt(i, 0).toString();
				t = t.toUpperCase();
				if (t.startsWith(ss)) {
					m_lib_table.getSelectionModel().setSelectionInterval(i, i);

					Rectangle rect = m_lib_table.getCellRect(i, 0, true);
					m_lib_table.scrollRectToVisible(rect);

					return;
				}
			}
		}
	}
	
	/**
	 * Add a KeyListener to all Components of a Container
	 * 
	 * @param container
	 *            Container
	 * @param keyHandler
	 *            KeyAdapter
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
		// Walks the component tree depth-first and adds the same handler instance to every
		// component, so the typed prefix is shared among them.
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;

		for (int iComp = 0; iComp < nComps; iComp++) {
			aComps[iComp].addKeyListener(keyHandler);
			if (aComps[iComp] instanceof Container) {
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}
	
}
