/*
 * Swing panel where the user picks a saved JDBC connection from a combo, browses its libraries
 * (catalogs or schemas) and their tables and views in a tree, and ends with a "library.table" name
 * in a text field. Constructors build the widgets in initWindow, then populateTree, usually on a
 * PopulateThread, opens the connection kept in m_connection and adds one library node per catalog
 * or schema, each with a placeholder child. Expanding a library replaces that placeholder with its
 * tables, read from the same connection. The OK button follows canOK. Last manager, connection and
 * table are kept in user Preferences, and closeConnection closes the connection on a delayed
 * background thread.
 */
package com.ralnoro.jdbc.util.selectors;

import com.ralnoro.jdbc.explorer.properties.LibraryProperties;
import com.ralnoro.jdbc.explorer.properties.TableProperties;
import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProviderImpl;
import com.ralnoro.jdbc.util.connections.manager.ManagerCombo;
import com.ralnoro.jdbc.util.connections.manager.ManagerTreeListener;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.common.StaticUtils;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class JDBCTableSelectionPanel 
	extends JPanel
	implements TreeSelectionListener,
				TreeWillExpandListener,
				MouseListener,
				ManagerTreeListener,
				ActionListener,
				KeyListener,
				XMLCommandListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * Preferences node shared by every instance, holding the keys lastManager, lastConnection and
	 * lastTable.
	 */
	protected static Preferences m_prefs = Preferences.userNodeForPackage(JDBCTableSelectionPanel.class);
	int selpos = 0;
	private JPanel mainPanel = new JPanel();
	private ManagerCombo treeCombo = null;
	private JButton 	okButton = null;
	private JScrollPane m_scrollPane = null;
	private JTree 		m_tree = null;
	
	private JLabel tableLabel = null;
	protected JTextField tableEntry = null;
	
	private JPanel fieldPanel = new JPanel();
	/**
	 * Connection object used by the last populateTree; populateTree compares against it by
	 * identity and returns early when the combo still holds the same object.
	 */
	private JDBCNamedConnection m_last_connection = null;
	private ResourceBundle m_bundle = JDBCUtils.getResourceBundle();
	
	private int width;
	private int height;
	/**
	 * User object of the root node; populateTree rewrites its text with the catalog or schema term
	 * of the connected database.
	 */
	private JDBCTreeNode root_userdata = null;

	private DefaultMutableTreeNode topNode = null;
	private DefaultTreeModel model = null;
	
	/**
	 * Stays false until the first populate finishes; until then errors are not shown in dialogs,
	 * selecting a non-table node does not clear the table field, and expandTreeToSelectedTable
	 * also repeats its selection on a separate thread.
	 */
	private boolean initDone = false;
	private JDBCDataProvider m_provider = null;
	/**
	 * Set by populateTree; decides whether a library name goes to getTables as the catalog or as
	 * the schema argument, and is passed on to the properties dialogs.
	 */
	private boolean m_has_catalogs = false;
	/**
	 * When set, makeTableName builds names through JDBCUtils.getTableSpec instead of joining them
	 * with a period.
	 */
	private boolean m_microsoft = false;
	/**
	 * When set, getTable insists on a dotted name and populateTree may hide predefined libraries.
	 */
	private boolean m_sas = false;
	private XMLPopupMenu popup;
	/**
	 * Node under the pointer at the last mouse event, with its user object above; processCommand
	 * reads both.
	 */
	private JDBCTreeNode m_popup_uo = null;
	private DefaultMutableTreeNode m_popup_node = null;
	/**
	 * Open connection owned by this panel; populateTree closes it and opens a new one, and
	 * CloseThread closes it for good.
	 */
	protected Connection m_connection = null;
	
		
	/**
	 * Restores the last manager and connection from preferences, falling back to "My Connections"
	 * and "Default Connection"; the tree fills on a background thread after the constructor
	 * returns.
	 */
	public JDBCTableSelectionPanel(JButton ok, Dimension dim)
	{
		super();
		okButton = ok;
		width = dim.width;
		height = dim.height;
		initWindow(null, null);
		populate(m_prefs.get("lastManager","My Connections"),
				m_prefs.get("lastConnection","Default Connection"));
	}
	
	/**
	 * Uses the given manager and provider names when the provider name is non-empty, otherwise the
	 * stored ones; the starting table comes from the lastTable preference.
	 */
	public JDBCTableSelectionPanel(JButton ok, Dimension dim, String defaultManager, String defaultProvider	)
	{
		super();
		okButton = ok;
		width	= dim.width;
		height	= dim.height;
		initWindow(defaultManager, defaultProvider);
		if ((defaultProvider != null) && !defaultProvider.equals(""))
		{
			populate(defaultManager,defaultProvider);
		}
		else
		{
			populate(m_prefs.get("lastManager","My Connections"),
					m_prefs.get("lastConnection","Default Connection"));
		}
	}
	
	/**
	 * Same choice as the previous constructor, but the starting table is the one given instead of
	 * the stored one.
	 */
	public JDBCTableSelectionPanel(JButton ok, Dimension dim, String defaultManager, String defaultProvider, String defaultTable)
	{
		super();
		okButton = ok;
		width	= dim.width;
		height	= dim.height;
		initWindow(defaultManager, defaultProvider);
		if ((defaultProvider != null) && !defaultProvider.equals(""))
		{
			populate(defaultManager,defaultProvider, defaultTable);
		}
		else
		{
			populate(m_prefs.get("lastManager","My Connections"),
					m_prefs.get("lastConnection","Default Connection"),
					defaultTable);
		}
	}
	
	/**
	 * Selects the given provider in the combo and populates on the calling thread, so the tree is
	 * filled when the constructor returns; if selection fails, the trace is printed and the tree
	 * is filled for whatever the combo holds.
	 */
	public JDBCTableSelectionPanel(JButton ok, Dimension dim, JDBCDataProvider defaultProvider, String defaultTable)
	{
		super();
		okButton = ok;
		width = dim.width;
		height = dim.height;
		initWindow("","");
		try 
		{
			selectProvider(defaultProvider);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		populateTree(defaultTable);
		tableEntry.setText(defaultTable);
		initDone = true;
	}
	
	/**
	 * Builds the popup menu, connection combo, tree and table field and lays them out; the combo
	 * gets 80% of the width and the scroll pane 90% of the height, so a 500x400 dimension gives a
	 * 400-pixel combo and a 360-pixel-high tree.
	 */
	private void initWindow( String defaultManager, String defaultConnection )
	{
		try 
		{
			popup = MuteXMLPopupMenu.create("com/ralnoro/jdbc/util/res/TableTreePopup.xml","com/ralnoro/jdbc/util/res/", "com/ralnoro/jdbc/util/res/", 1);
			popup.addCommandListener(this);		

			treeCombo = new ManagerCombo(defaultManager, defaultConnection);
			treeCombo.addListener(this);
		}
		catch (Exception e) {
		}
		// OK stays disabled until canOK finds both a table name and an open connection.
		if (okButton != null) okButton.setEnabled(false);
		treeCombo.setPreferredSize(new Dimension((int) (width*.8), treeCombo.getPreferredSize().height));
	
		root_userdata = new JDBCTreeNode(m_bundle.getString("Libraries.txt")); 
		topNode = new DefaultMutableTreeNode(root_userdata);

		m_tree = new JTree(topNode);
		m_tree.addMouseListener(this);
		model = (DefaultTreeModel)m_tree.getModel();

		m_scrollPane = new JScrollPane(m_tree);
		m_scrollPane.setPreferredSize(new Dimension(width, (int) (height*.9)));
		setTreeProperties(m_tree);
	
		tableLabel = new JLabel(m_bundle.getString("Table.txt"));
		tableEntry = new JTextField();
		fieldPanel.setLayout(new GridBagLayout());
		// Field row: the label has weight 1 and the text field weight 9, so nine tenths of any
		// extra width goes to the field.
		GridBagConstraints c = new GridBagConstraints();
		int row = 0;
		int top = 5;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor  = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(top,5,0,0);
		fieldPanel.add(tableLabel,c);

		c.weightx = 9.0;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor  = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(top,5,0,0);
		fieldPanel.add(tableEntry,c);

		// Main layout: row 0 holds the label and combo, row 1 the tree spanning both columns, row
		// 2 the table field row.
		mainPanel.setLayout(new GridBagLayout());
		row = 0;
		int sideBorderSize = 10;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor  = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,10,5,0);
		mainPanel.add(new JLabel(m_bundle.getString("ConnectionsColon.txt")),c);
		
		
		c.weightx = 1.0;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor  = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,10,5,sideBorderSize);
		mainPanel.add(treeCombo,c);
		
		row++;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor  = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5,sideBorderSize,0,sideBorderSize);
		mainPanel.add(m_scrollPane,c);
		
		row++;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor  = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5,sideBorderSize,0,sideBorderSize);
		mainPanel.add(fieldPanel,c);
		
		add(mainPanel,BorderLayout.NORTH);
		// The Escape handler is attached only to components present at this point; anything added
		// later does not get it.
		addKeyListeners(this,new cKeyHandler());
		try
		{
			MyRenderer r = new MyRenderer();
			m_tree.setCellRenderer(r);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Every keystroke in the field reruns canOK, so OK tracks whether the field is blank.
		tableEntry.addKeyListener(this);
		canOK();
	}
	
	/**
	 * Single selection means getLastSelectedPathComponent in valueChanged is the one selected
	 * node.
	 */
	private void setTreeProperties(JTree tree) 
	{
		m_tree.setSelectionRow(0);

		m_tree.getSelectionModel()
			.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_tree.addTreeSelectionListener(this);
		m_tree.addTreeWillExpandListener(this);
		m_tree.setExpandsSelectedPaths(true);
	}
	
	/**
	 * Splits the field text at its first period and selects the top-level library whose name
	 * matches the part before it; for "LIB.CARS" the LIB node is selected, not the CARS table.
	 * Nothing happens with no period or nothing after it.
	 */
	private void expandTreeToSelectedTable()
	{
		String fullTableName = tableEntry.getText();
		if (fullTableName.equals("")) return;
		int periodIndex = fullTableName.indexOf('.');
		if (periodIndex < 0) return;
		if (periodIndex == fullTableName.length()) return;
		String  tableName = "";
		String  libraryName ="";
		libraryName = fullTableName.substring(0, periodIndex);
		tableName = fullTableName.substring(periodIndex+1, fullTableName.length());
	
		if (tableName.equals("")) return;
		for (int i=0; i<topNode.getChildCount(); i++)
		{
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode)topNode.getChildAt(i);
			if (checkMatch(tn,libraryName))
			{
				TreePath tp = new TreePath((Object[]) tn.getPath());
				selectNode( tp );
				m_tree.scrollPathToVisible(tp);
				// Before initialisation completes, the selection is made once more on a separate
				// thread.
				if (!initDone)
				{
					SelectNodeThread st = new SelectNodeThread(tp);
					st.start();					
				}
				return;
			}
		}
	}


	private class SelectNodeThread
		extends Thread
	{
		TreePath path = null;
		public SelectNodeThread(TreePath p)
		{
			path = p;
		}
		
		public void run()
		{
			selectNode ( path );
		}
	}
	
	/**
	 * Matches by the string form of each visible row's path, so only rows that are currently shown
	 * can be selected; the first match wins.
	 */
	private void selectNode ( TreePath path )
	{
		TreePath rowPath = null;
		for (int row = 0; row < m_tree.getRowCount(); row++)
		{
			rowPath = m_tree.getPathForRow(row);
			if (rowPath.toString().equals(path.toString()))
			{
		        m_tree.setSelectionRow(row);
		        m_tree.scrollRowToVisible(row);
		        break;
			}
		}
	}
	
	
	/**
	 * Case-sensitive exact comparison with the user object's text; a null name never matches.
	 */
	public boolean checkMatch(DefaultMutableTreeNode node, String tableName)
	{
		if (tableName == null) return false;
		JDBCTreeNode userData = (JDBCTreeNode) node.getUserObject();
		if (userData == null) return false;
		if (tableName.equals(userData.toString())) return true;
		return false;
	}

	/**
	 * Rebuilds the library level for the combo's current connection. tableName is split like in
	 * expandTreeToSelectedTable, the old connection is closed and a new one opened, catalogs are
	 * used when the driver lists at least one, otherwise schemas, and each library gets a
	 * placeholder child so it shows an expand handle. Finally the tree reloads, the field is set
	 * and the matching library selected.
	 */
	private void populateTree(String tableName)
	{
		String  simpleTableName = "";
		String 	libraryName ="";
		String types[] = {"TABLE","VIEW"};
		m_microsoft = false;
		if (!tableName.equals(""))
		{
			int periodIndex = tableName.indexOf('.');
			if (periodIndex >= 0)
			{
				if (periodIndex < tableName.length())
				{
					libraryName = tableName.substring(0, periodIndex);
					simpleTableName = tableName.substring(periodIndex+1, tableName.length());
				}			
			}						
		}
		
		/** catch connection changed situation, just do nothing */
		
		JDBCNamedConnection jdbcConnection;
		
		jdbcConnection = treeCombo.getSelectedConnection();
		
		if (m_last_connection == jdbcConnection)
		{
			return;
		}
		m_last_connection = jdbcConnection;
		
		
		// Children are removed directly from the node, without model events; refreshTree later
		// reloads the model.
		topNode.removeAllChildren();
		try
		{
			try {
				if (m_connection != null) m_connection.close();
			} catch (Exception pe) {
				;
			}
			m_connection = null;
			
			// m_closed is set by CloseThread; it is checked before and after opening because a
			// close may be requested while the connection is being opened, in which case the new
			// connection is closed at once.
			if (m_closed)
			{
				return;
			}
	
			m_connection = JDBCUtils.getDataConnection(	jdbcConnection.getDriver(),
															jdbcConnection.getURI(),
															jdbcConnection.getUserid(),
															jdbcConnection.getPassword(),
															null);
			if (m_closed)
			{
				try 
				{
					if (m_connection != null) m_connection.close();
				}
				catch (Exception e)
				{
					return;
				}
				return;
			}
						
			if (m_connection != null)
			{
				m_provider = new JDBCDataProviderImpl(jdbcConnection.getName(),
                        jdbcConnection.getDriver(),
                        jdbcConnection.getURI(),
                        jdbcConnection.getUserid(),
                        jdbcConnection.getPassword(), null);
				// Choices are stored only once a connection has actually opened.
				m_prefs.put("lastConnection",jdbcConnection.getName());
				m_prefs.put("lastManager",treeCombo.getSelectedConnectionManager().getName());
				DatabaseMetaData dbmd = m_connection.getMetaData();
				ResultSet cats = null;
				try
				{
					cats = null;
					// Connections whose class name contains this text skip getCatalogs and are
					// treated as schema-based.
					if (m_connection.getClass().toString().indexOf("HPT4Connection") == -1)
					{
						cats = dbmd.getCatalogs();
					}
					m_microsoft = dbmd.getDatabaseProductName().indexOf("Microsoft") != -1;
					if (cats == null)
					{
						m_has_catalogs = false;
					}
					else
					{
						// Probing with next consumes the first catalog, so the result set is
						// reopened to list all of them from the start.
						if (cats.next())
						{
							m_has_catalogs = true;
							cats.close();
							cats = dbmd.getCatalogs();
						}
						else
						{
							m_has_catalogs = false;
						}
					}
				}
				catch (Exception e1)
				{
					m_has_catalogs = false;
				}
				if (m_has_catalogs && (cats != null))
				{
					String printable = "WTF";
					// Fallback label used when the driver reports no catalog term.
					if (dbmd.getCatalogTerm() != null)
					{
						printable = dbmd.getCatalogTerm().toUpperCase();
					}
					String rootText = JDBCUtils.formatMessage("SchemaTermList.txt",printable);
					root_userdata.setString(rootText);

					try
					{
						while (cats.next()) 
						{
							boolean add = true;
							String catalog = cats.getString(1).trim();
							if (catalog.equals(libraryName))
							{
								ResultSet tables = dbmd.getTables(catalog,null,null,types);
								while (tables.next())
								{
									if (tables.getString(3).trim().equals(simpleTableName))
									{
										add = true;
									}
								}
								tables.close();
							}
							
							if (add)
							{
								JDBCTreeNode userdata = new JDBCTreeNode(jdbcConnection,(cats.getString(1)).trim());		
								DefaultMutableTreeNode node = new DefaultMutableTreeNode(userdata);
								node.add( new DefaultMutableTreeNode(m_bundle.getString("Populating.txt")) );
								topNode.add(node);
							}
						}
						cats.close();
					} catch (Exception kl) {kl.printStackTrace();}
				}
				else
				{
					// Schema branch. SAS is detected from the connection class name; its
					// predefined libraries below are hidden unless the system property
					// HideSASPredefinedLibraries is set to something other than "true"
					// (case-insensitive), because Boolean parsing yields true only for that text.
					m_sas = m_connection.getClass().toString().indexOf("sas") != -1;
					boolean sasHide = new Boolean(System.getProperty("HideSASPredefinedLibraries","true")).booleanValue();
					String printable = dbmd.getSchemaTerm().toUpperCase();
					String rootText = JDBCUtils.formatMessage("SchemaTermList.txt",printable);
					root_userdata.setString(rootText);
					ResultSet rs = dbmd.getSchemas();
					while (rs.next())
					{
						String schema = rs.getString(1).trim();
						if (schema.equals(libraryName))
						{
							ResultSet tables = dbmd.getTables(null,libraryName,null,types);
							while (tables.next())
							{
								if (tables.getString(3).trim().equals(simpleTableName))
								{
								}
							}
							tables.close();
						}

						boolean hidden = false;
						if (m_sas && sasHide)
						{
							String sv = schema.toString();
							sv = sv.trim();
							if (sv.equalsIgnoreCase("sashelp") 	||
								sv.equalsIgnoreCase("sasuser") 	||
								sv.equalsIgnoreCase("sascata") 	||
								sv.equalsIgnoreCase("sasadmin") ||
								sv.equalsIgnoreCase("gismaps") 	||
								sv.equalsIgnoreCase("maps") 	||
								sv.equalsIgnoreCase("work") )
							{
								hidden = true;
							}
						}
						
						if (!hidden)
						{
							JDBCTreeNode userdata = new JDBCTreeNode(jdbcConnection, schema);	
							DefaultMutableTreeNode node = new DefaultMutableTreeNode(userdata);	
							node.add( new DefaultMutableTreeNode( new JDBCTreeNode(m_bundle.getString("Populating.txt")) ));
							topNode.add(node);
						}
					}
					rs.close();
				}
			}
		}
		catch (Exception e)
		{
			// Failures are reported in a dialog only after initialisation and with a connection
			// selected; during the first populate they are dropped.
			if (initDone && (jdbcConnection != null))
			{
				JDBCUtils.postExceptionDialog(this,e);
			}
		}

		// The provider is rebuilt from the combo selection even when opening failed, so
		// getProvider reflects the selection; it is null when nothing is selected.
		if (jdbcConnection != null)
		{
			m_provider = new JDBCDataProviderImpl(jdbcConnection.getName(),
												  jdbcConnection.getDriver(),
												  jdbcConnection.getURI(),
												  jdbcConnection.getUserid(),
												  jdbcConnection.getPassword(),
												  null);
		}
		else
		{
			m_provider = null;
		}
		refreshTree(m_tree);
		tableEntry.setText(tableName);
		expandTreeToSelectedTable();
		// OK is enabled here regardless of the field; callers such as PopulateThread and
		// connectionSelected run canOK afterwards, which may disable it again.
		if (okButton != null) okButton.setEnabled(true);
	}

	/**
	 * Returns the panel's current connection, which may be null and is replaced on the next
	 * connection change.
	 */
	public Connection getConnection()
	{
		return m_connection;
	}
	
	private boolean m_closed = false;
	
	
	/**
	 * Sets m_closed first so a running populateTree stops, then waits two seconds on a private
	 * lock object no other code can notify, then unregisters the combo from the factory and closes
	 * the connection.
	 */
	private class CloseThread
		extends Thread
	{
		public void run()
		{
			try
			{
				Object so = new Object();
				m_closed = true;
				synchronized(so)
				{
					so.wait(2000);
					JDBCNamedConnectionFactory.removeManagerListener(treeCombo);
					if (m_connection != null) m_connection.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			} 
			m_connection = null;
		}
	}
	
	/**
	 * Returns at once; the actual close happens about two seconds later on the background thread.
	 */
	public void closeConnection()
	{
		CloseThread ct = new CloseThread();
		ct.start();
	}
		
	/**
	 * model.reload is needed because nodes were changed directly rather than through the model,
	 * which sends no change events.
	 */
	public void refreshTree(JTree tmpTree) 
	{
		model.reload();
		tmpTree.treeDidChange();
		tmpTree.revalidate();
		tmpTree.repaint();
	}

	/**
	 * Marks the panel busy before starting the thread; the thread clears it, and the starting
	 * table comes from the lastTable preference.
	 */
	private void populate(String connection, String newName)
	{
		setBusy(true);
		PopulateThread t=
			new PopulateThread(connection,newName,m_prefs.get("lastTable",""));
		t.start();
	}
	
	private void populate(String connection, String newName, String defaultTable)
	{
		setBusy(true);
		PopulateThread t=
			new PopulateThread(connection,newName,defaultTable);
		t.start();
	}
	
	/**
	 * Runs populateTree, marks initialisation done, selects the manager and connection in the
	 * combo and rechecks OK; busy is cleared even after an exception.
	 */
	private class PopulateThread extends Thread
	{
		private String m_newname = null;
		private String m_defaultTable = "";
		private String m_manager = null;
		public PopulateThread( String manager, String newname, String defaultTable )
		{
			m_newname = newname;
			m_manager = manager;
			m_defaultTable = defaultTable;
		}
		
		public void run()
		{
			try
			{
				populateTree(m_defaultTable);
				initDone = true;
				treeCombo.select(m_manager,m_newname);
				canOK();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			setBusy(false);
		}
	}
	
	  public void treeWillCollapse(TreeExpansionEvent e)
	  {
	  }

	  /**
	   * Runs on the calling thread; busy is set here and cleared by treeWillExpandInThread.
	   */
	  public void treeWillExpand( TreeExpansionEvent e )
	  {
	  	setBusy(true);
		treeWillExpandInThread(e,true);
	  }

	  /**
	   * Replaces the expanded library's children with its tables and views, read from m_connection
	   * and sorted by JDBCTreeNode's natural order. Children are removed on every expansion, so
	   * tables are queried again each time. The root is skipped, and changeState controls whether
	   * busy is cleared at the end.
	   */
	  public void treeWillExpandInThread( TreeExpansionEvent e, boolean changeState )
	  {
		String types[] = {"TABLE","VIEW"};
	    DefaultMutableTreeNode node = null;
		TreePath path = e.getPath();
	   	DefaultMutableTreeNode libNode = null;
	    node = (DefaultMutableTreeNode)path.getLastPathComponent();
	   	if ( node == topNode )
	    {
	   		if (changeState) setBusy(false);
	    	return;
	    }
	    if ( node == null )
	    {
		    return;
	    }

	    JDBCTreeNode userObject = (JDBCTreeNode) node.getUserObject();
		JDBCNamedConnection jdbcConnection = userObject.getConnection();
		
		/** pull out all children */
		
		node.removeAllChildren();
		
		if ( jdbcConnection != null )
		{
			String libraryName = userObject.toString();
			
			try 
			{
				if ( m_connection != null )
				{
					ResultSet rs = null;
					DatabaseMetaData dbmd = m_connection.getMetaData();
					if (m_has_catalogs)
					{
						rs = dbmd.getTables(libraryName,null,null,types);
					}
					else
					{
						rs = dbmd.getTables(null,libraryName,null,types);
					}
					Vector tl = new Vector();
					while ( rs.next() )
					{
						// Column 3 of a getTables result is TABLE_NAME in JDBC.
						JDBCTreeNode userdata = new JDBCTreeNode(rs.getString(3).trim(), libraryName);
						tl.add(userdata);
					}
					rs.close();
					Collections.sort(tl);
					for (int i = 0; i < tl.size(); i++)
					{
						JDBCTreeNode userdata = (JDBCTreeNode) tl.get(i);
						libNode = new DefaultMutableTreeNode(userdata);
						node.add(libNode);
					}
				}
			}
	    	catch (Exception exception)
	    	{
	    		exception.printStackTrace();
	        }
		}
	    if (changeState) setBusy(false);
	  }

	  
	
	  /**
	   * A table node puts its qualified name in the field and stores it as lastTable; any other
	   * node clears both, but only after initialisation, so a starting table survives the initial
	   * selection of the root row.
	   */
	  public void valueChanged(TreeSelectionEvent e)
	  {
	    DefaultMutableTreeNode node = null;
	    node = (DefaultMutableTreeNode)m_tree.getLastSelectedPathComponent();
	    if ( node == null )
	    {
		   return;
	    }
	    
	    JDBCTreeNode userObject = (JDBCTreeNode) node.getUserObject();
	    if (userObject.isTableNode())
	    {
		    tableEntry.setText(makeTableName(userObject.getLibName(),userObject));
			m_prefs.put("lastTable",tableEntry.getText().trim());
	    }
	    else
	    {
	    	if (initDone)
	    	{
			    tableEntry.setText("");
	    		m_prefs.put("lastTable","");
	    	}
	    }
	    canOK();
	  }
	  
	  /**
	   * Non-Microsoft names join library and table with a period, as in "LIB.CARS"; Microsoft
	   * names use JDBCUtils.getTableSpec, falling back to the form LIB.."CARS" if that throws.
	   */
	  private String makeTableName(String lib, JDBCTreeNode userObject) 
	  {
	  	if (m_microsoft)
	  	{
	  		try
	  		{
	  			return JDBCUtils.getTableSpec(	m_connection,
	  											lib,
	  											userObject.toString());
	  		} 
	  		catch (Exception e)
	  		{
	  			e.printStackTrace();
	  			return lib + ".." + "\"" + userObject.toString().trim() + "\"";	
	  		}
	  	}
	  	else
	  	{
			return lib + "." + userObject.toString().trim();  		
	  	}
	  }

	public void actionPerformed(ActionEvent e) {
	
	}


	public JDBCDataProvider getProvider() {
		return m_provider;
	}


	/**
	 * For SAS connections a name without a period is rejected with an error dialog and "" is
	 * returned; "CARS" gives "" while "SASHELP.CARS" is returned unchanged.
	 */
	public String getTable() 
	{
		String t = tableEntry.getText().trim();
		if (m_sas && t != null && t.indexOf(".") == -1)
		{
			JOptionPane.showMessageDialog(	this,
					m_bundle.getString("FullyQualifiedRequired.txt"),
					m_bundle.getString("Error.txt"),
					JOptionPane.ERROR_MESSAGE);
			return "";
		}
		return tableEntry.getText().trim();
	}
	
	
	/**
	 * Escape hides this panel.
	 */
	protected class cKeyHandler extends KeyAdapter
	{
		public void keyPressed(KeyEvent e)
		{
			// Escape hides the panel
			int eKeyCode = e.getKeyCode();
			switch (eKeyCode)
			{
				case KeyEvent.VK_ESCAPE:
					setVisible(false);
					break;
				default :
			}
		}
	}
	
	/**
	 * Depth-first walk that adds the handler to every component, containers included.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler)
	{
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; ++iComp)
		{
			aComps[iComp].addKeyListener(keyHandler);

			if (aComps[iComp] instanceof Container)
				addKeyListeners((Container)aComps[iComp], keyHandler);
		}
	}
	
	/** 
	 * Set the cursor and other controls to show the window is busy
	 * @param busy true for busy status
	 */
	public void setBusy(boolean busy) 
	{
		// The busy cursor goes on the enclosing dialog when there is one, otherwise on the panel
		// itself.
		if (StaticUtils.getParentDialog(this) != null)
		{
			StaticUtils.setBusy(StaticUtils.getParentDialog(this),busy);
		}
		else
		{
			StaticUtils.setBusy(this,busy);
		}
		if (busy)
		{
			m_tree.setEnabled(false);
			m_scrollPane.setEnabled(false);
			treeCombo.setEnabled(false);
			tableEntry.setEnabled(false);
		}
		else
		{
			m_tree.setEnabled(true);
			m_scrollPane.setEnabled(true);
			treeCombo.setEnabled(true);
			tableEntry.setEnabled(true);
		}
	}
	public void mouseClicked(MouseEvent e)
	{
		maybeShowPopup(e);
	}
	public void mouseEntered(MouseEvent e)
	{
		
	}
	public void mouseExited(MouseEvent e)
	{
		
	}
	public void mousePressed(MouseEvent e)
	{
		maybeShowPopup(e);
	}
	public void mouseReleased(MouseEvent e)
	{
		maybeShowPopup(e);
	}
	
	/**
	 * Called for press, release and click because platforms differ on which one is the popup
	 * trigger. The node nearest the pointer is recorded whether or not the popup opens, and
	 * Properties is enabled only with an open connection and a non-root node.
	 */
	private void maybeShowPopup(MouseEvent e)
	{
		TreePath path = m_tree.getClosestPathForLocation(e.getX(),e.getY());
		if (path == null) return;
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();

		if (node == null) 
		{
			return;
		}
		JDBCTreeNode userObject = (JDBCTreeNode)node.getUserObject();
		m_popup_uo = userObject;
		m_popup_node = node;
		if ((m_connection != null) && (node != topNode))
		{
			popup.setItemsState("properties",true);
		}
		else
		{
			popup.setItemsState("properties",false);
		}
		if (e.isPopupTrigger())
		{
			popup.show(e.getComponent(),e.getX(),e.getY());
		}
	}
	
	public JDBCNamedConnectionManager getSelectedConnectionManager()
	{
		return treeCombo.getSelectedConnectionManager();
	}

	/**
	 * Manager changes are ignored; only connection events rebuild the tree.
	 */
	public void managerSelected(JDBCNamedConnectionManager m){}
	
	public void managerDeselected(JDBCNamedConnectionManager m){}

	/**
	 * Re-enables input and rebuilds the tree with the current field text, so a typed table name is
	 * kept and its library selected in the new tree; focus ends on the combo.
	 */
	public void connectionSelected(JDBCNamedConnectionManager m,
									JDBCNamedConnection c)
	{
		m_tree.setEnabled(true);
		m_scrollPane.setEnabled(true);
		tableEntry.setEditable(true);
		tableEntry.setEnabled(true);
		populateTree(tableEntry.getText());
		canOK();
		m_tree.requestFocus();
		treeCombo.requestFocus();
	}
	
	/**
	 * Disables the tree and field while no connection is selected.
	 */
	public void connectionDeselected(	JDBCNamedConnectionManager m,
										JDBCNamedConnection c)
	{
		m_tree.setEnabled(false);
		m_scrollPane.setEnabled(false);
		tableEntry.setEnabled(false);
		tableEntry.setEditable(false);
		if (okButton != null) okButton.setEnabled(false);
		canOK();
	}

	/**
	 * The "_props_" command opens a modal dialog for the node recorded by maybeShowPopup: the
	 * library dialog for a library, the table dialog for a table with its parent node's text as
	 * the library and "TABLE" as the type.
	 */
	public void processCommand(XMLCommandEvent event)
	{
		if (event.getActionCommand().equalsIgnoreCase("_props_"))
		{
			if (!m_popup_uo.isTableNode())
			{
				LibraryProperties pdlg = new LibraryProperties( Utils.getParentFrame(this),
						  						 									 m_popup_uo.toString(),
						  						 									 m_has_catalogs,
						  						 									 null,
						  						 									 m_last_connection,
						  						 									 m_connection);
				pdlg.setModal(true);
				pdlg.post();
			}
			else
			{
				TableProperties pdlg = new TableProperties(Utils.getParentFrame(this),
												    m_popup_node.getParent().toString(),
												    m_popup_uo.toString(),
												    "TABLE",
												    m_has_catalogs,
												    null,
												    m_last_connection,
												    m_connection);
				pdlg.setModal(true);
				pdlg.post();
			}
		}
	}

	/**
	 * OK is enabled only when the field is non-blank, a connection is open and the combo holds a
	 * selected connection.
	 */
	public void canOK()
	{
		if (okButton == null) return;
		String tableName = tableEntry.getText();
		if ((tableName == null) || (tableName.trim().length() == 0) ||
			(m_connection == null) ||
			(treeCombo.getSelectedConnection() == null))
		{
			okButton.setEnabled(false);
		}
		else
		{
			okButton.setEnabled(true);			
		}
	}

	/**
	 * All three key events recheck OK.
	 */
	public void keyTyped(KeyEvent e) {
		canOK();
	}

	public void keyPressed(KeyEvent e) {
		canOK();
	}

	public void keyReleased(KeyEvent e) {
		canOK();
	}

	/**
	 * Delegates to the combo; failures propagate to the caller.
	 */
	public void selectProvider(JDBCDataProvider p) throws Exception
	{
		treeCombo.selectProvider(p);
	}
	
	
	 /**
	  * Tree renderer with library, open-library and table icons. Loading the icons can throw, in
	  * which case initWindow keeps the default renderer.
	  */
	 class MyRenderer extends DefaultTreeCellRenderer
	 {
		 private static final long serialVersionUID = 1L;
		ImageIcon lib 		= null;
		ImageIcon libopen 	= null;
		ImageIcon table 	= null;
		ImageIcon root		= null;
		public MyRenderer()
			throws Exception
		{
			lib = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/util/res/Library.gif"));
			libopen = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/util/res/LibraryOpen.gif"));
			table = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/util/res/DataSet.gif"));
			root = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/util/res/Library.gif"));
			
			setLeafIcon(root);
			setClosedIcon(lib);
			setOpenIcon(libopen);
		}

		public Component getTreeCellRendererComponent(JTree tree,
			Object			value,
			boolean			sel,
			boolean			expanded,
			boolean			leaf,
			int				row,
			boolean			hasFocus)
		{
			// Let the parent class do its thing
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
			if (node == topNode)
			{
				 setIcon(root);
				 return this;
			}
			{
				// Leaves are tables or libraries without children, such as an empty library after
				// expansion; libraries get the open-library icon, tables the dataset icon, and
				// non-leaf nodes keep the closed or open icons set in the constructor.
				if (leaf)
				{
					JDBCTreeNode userObject = (JDBCTreeNode) node.getUserObject();
					if (!userObject.isTableNode()) 
					{
						setIcon(libopen);
					}
					else
					{
						setIcon(table);
					}
				}
			}
			return this;
		}
  	}
	
}
