/*
 * Hosts a Swing explorer for JDBC connections: a tree of ExplorerConsoleNode objects on the left,
 * the selected node's component on the right, and below them a tabbed log and SQL command line
 * whose visibility and divider positions persist in user Preferences. Tree selection, expand and
 * collapse events are passed to the nodes, which call back through the ExplorerConsole methods
 * here to swap the viewer, write the log, post status text and toggle menu and toolbar items. The
 * panel registers with the connection factory for table and manager events, logs some of them and
 * rebroadcasts all of them to its own listener lists. Construction runs in quiet mode, and close()
 * persists layout, unregisters from the factory and closes every node.
 */
package com.ralnoro.jdbc.explorer;

import com.ralnoro.jdbc.util.JDBCManagerListener;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.JDBCTableEvent;
import com.ralnoro.jdbc.util.JDBCTableListener;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.text.Message;
import com.ralnoro.visuals.common.StaticUtils;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLMenuBar;
import com.ralnoro.visuals.util.XMLToolBar;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class JDBCExplorerPanel extends JPanel implements TreeSelectionListener, TreeWillExpandListener, TreeExpansionListener, ExplorerConsole, JDBCTableListener, JDBCManagerListener,ChangeListener {
	
	/**
	 * Serial UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static, so every panel instance reads and writes the same per-package preferences node.
	 */
	protected static  Preferences m_prefs = Preferences.userNodeForPackage(JDBCExplorerPanel.class);
	
	/**
	 * Initial layout comes from saved preferences, falling back to a visible log, a log divider at
	 * 380 pixels and a tree divider at 200 pixels.
	 */
	protected boolean m_show_log = m_prefs.getBoolean("show_log",true);
	protected int m_log_splitter_loc = m_prefs.getInt("log_splitter_loc",380);
	protected JSplitPane m_log_splitter = null;
	protected JSplitPane m_explorer_splitter =  null;
	protected int m_explorer_splitter_loc = m_prefs.getInt("expl_splitter_loc",200);
	
	protected JTextArea m_log = new JTextArea();
	protected JTabbedPane m_log_tabber = new JTabbedPane();
	protected JScrollPane m_log_scroll = new JScrollPane(m_log);
	
	protected JTree m_tree = null;
	CommandLinePanel m_command_line = null;

	
	
	protected JDBCTopNode m_top = null;
	/**
	 * Node whose component currently fills the right side; valueChanged keeps it in step with the
	 * tree selection, and close() records it as the selected node.
	 */
	protected ExplorerConsoleNode m_current = null;
	
	private XMLMenuBar m_menuBar;
	private XMLToolBar m_toolBar;
	private JTextComponent m_statusBar;
	/**
	 * Starts true so failures and busy-cursor changes during construction stay silent; the
	 * constructor clears it once the tabs are built.
	 */
	private boolean m_quiet = true;
	
	
	public JDBCExplorerPanel(XMLMenuBar menuBar, XMLToolBar toolBar,  JTextComponent status ) throws Exception {
		
		super( new BorderLayout() );
		
		m_menuBar = menuBar;
		m_toolBar = toolBar;
		m_statusBar = status;
		
		m_explorer_splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		m_explorer_splitter.setRightComponent(new JLabel("viewer"));
		m_explorer_splitter.setDividerLocation(  m_explorer_splitter_loc );

		// The vertical splitter holds the tree/viewer splitter on top and the log area below;
		// processLayout may swap or remove the bottom half.
		m_log_splitter = new JSplitPane( JSplitPane.VERTICAL_SPLIT );
		m_log_splitter.setDividerLocation( m_log_splitter_loc );
		m_log_splitter.setTopComponent( m_explorer_splitter) ;
		
		m_log.setEditable(false);
		m_log_splitter.setBottomComponent( m_log_scroll );
		
		// Adds the splitter to the panel and, when the log is shown, replaces the plain log scroll
		// with the tabbed pane built further down.
		processLayout();
	
		m_tree = new JTree();
		m_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		

		m_command_line = new CommandLinePanel(this);
		
		m_tree.addTreeExpansionListener(this);
		
		m_top = new JDBCTopNode( this );
		
		
		// custom icons
		m_tree.setCellRenderer( new ExplorerRenderer());
		JScrollPane m_tree_scroll = new JScrollPane( m_tree );
		m_explorer_splitter.setLeftComponent( m_tree_scroll );
		
		// 	allow only one node to be selected
		m_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	
		
		//  add tree selection listener
		m_tree.addTreeSelectionListener(this);
		m_tree.addTreeWillExpandListener(this);
		// Because the selection listener is registered just above, selecting the top node here
		// runs valueChanged, which activates it while m_quiet is still true; the else branch
		// activates a node that is already selected.
		if( m_tree.getSelectionPath() == null )
		// set JDBC_TOP node
			m_tree.getSelectionModel().setSelectionPath( new TreePath( m_top ));
		else {
			ExplorerConsoleNode en = (ExplorerConsoleNode) m_tree.getSelectionPath().getLastPathComponent();
			en.activateNode(this);
			m_current = en;
		}
		

		
		// listen for table and manager changes from the connection factory
		JDBCNamedConnectionFactory.addTableListener( this );
		JDBCNamedConnectionFactory.addManagerListener(this);
		
		ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/Log.gif"));
		m_log_tabber.addTab(getMessage("Log.txt"), ic, m_log_scroll);
		ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/JDBCToList.gif"));
		// The SQL command line is tab index 1; canCopySQL and canPasteSQL test for that index, so
		// tab order matters.
		m_log_tabber.addTab(getMessage("SQL.txt"), ic, m_command_line);
		m_log_tabber.setSelectedIndex(1);
		m_quiet = false;
		
		Border emptyBorder = BorderFactory.createEtchedBorder();
		TitledBorder title = BorderFactory.createTitledBorder(emptyBorder, getMessage("JDBCEnv.txt"));
		title.setTitlePosition(TitledBorder.ABOVE_TOP);
		m_tree_scroll.setBorder(title);
		
		m_log_tabber.addChangeListener(this);
		
		// expand the first level of the tree once it is displayed
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				int c = m_top.getChildCount();
				for( int i = 0; i < c; i++ ) {
			         DefaultMutableTreeNode mn = (DefaultMutableTreeNode) m_top.getChildAt(i);
			         TreePath tp = new TreePath(mn.getPath());
			         m_tree.expandPath(tp);
				}
			}	
		});
	}
	
	/**
	 * Showing the log restores the saved divider and puts the tabbed log and SQL pane in the
	 * bottom half; hiding it saves the current divider first, because the bottom half is then
	 * removed, and both branches sync the "log" menu check state.
	 */
	private void processLayout() {
	    
		add( m_log_splitter, BorderLayout.CENTER);
		
		if( m_show_log ) {
			m_log_splitter.setDividerLocation(m_prefs.getInt("log_splitter_loc",380));
			m_prefs.putBoolean("show_log", true);
			m_menuBar.setSelectedItemsState("log",true);
			m_log_splitter.setBottomComponent( m_log_tabber);
			m_log_scroll.invalidate();
			m_log_scroll.repaint();
		} else {
			m_prefs.putInt("log_splitter_loc",m_log_splitter.getDividerLocation());
			m_prefs.putBoolean("show_log", false);
			m_log_splitter.setBottomComponent(null);
			m_menuBar.setSelectedItemsState("log",false);
		}
	}

	
	/**
	 * Puts a node's component in the viewer area, using a blank label for null; the divider
	 * location is saved before the swap and restored after it so a new component does not move it.
	 */
	public void setNodeComponent( Component c ) {
		if( c == null ) c = new JLabel(" ");
		m_explorer_splitter_loc = m_explorer_splitter.getDividerLocation();
		m_prefs.putInt("expl_splitter_loc",m_explorer_splitter_loc);
		m_explorer_splitter.setRightComponent(c);
		m_explorer_splitter.setDividerLocation( m_explorer_splitter_loc);
	}

	
	/**
	 * Deactivates the previous node before activating the new one, then lets the new node set menu
	 * and toolbar item states; reselecting the current node does nothing.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		setBusy(true);
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
		try {
			if (node != null && node != m_current) {

				if( m_current != null )
					  m_current.deactivateNode(this);
				
				m_current = (ExplorerConsoleNode) node;
				m_current.activateNode( this );
				m_current.setCommandItemsState();
				
			}
		} catch (Exception ex) {
			// In quiet mode errors are swallowed; either way the busy state is cleared below
			// because the exception is caught.
			if( ! m_quiet )
				Utils.postExceptionDialog(this, ex);
		}
		setBusy(false);
	}
	
	/**
	 * The top node is always refreshed; the current node is refreshed and reactivated only when it
	 * is not the top node.
	 */
	public void refresh() {
		setBusy(true);
	    try {
			if (m_top != null) {
				m_top.refresh( this );
			}
	    	if (m_current != null) {
	    		if (m_current != m_top) {
	    			m_current.refresh( this );
	    			m_current.activateNode(this);
	    		}
	    	}
	    } catch( Exception ex ) {
	  	  if( ! m_quiet )
				Utils.postExceptionDialog(this, ex);
	    }
	    setBusy(false);
	}
	
	public JTree getTree() { 		return m_tree; }
	
	/**
	 * Each entry is prefixed with a java.sql.Timestamp in the form yyyy-mm-dd hh:mm:ss.f, and the
	 * caret moves to the end so the area scrolls to the newest line.
	 */
	public void addLogEntry( String info ) {
		long ctime = System.currentTimeMillis();
		Timestamp ts = new Timestamp( ctime );
		m_log.append("[" + ts.toString() + "] " + info + "\n");
		m_log.setCaretPosition( m_log.getText().length() );
	}
	
	/**
	 * Toggles the bottom log and SQL area and lets the command line update its own states.
	 */
	public void showAdvancedConsole( boolean show ) {
		m_show_log = show;
		processLayout();
		m_command_line.setStates();
	}
	
	public boolean isAdvancedConsoleShown() { return  m_show_log; }
	
	/**
	 * The log divider is saved only while the log is shown, since processLayout already saved it
	 * when the log was hidden.
	 */
	public void close() {
		m_explorer_splitter_loc =  m_explorer_splitter.getDividerLocation();
		m_prefs.putInt("expl_splitter_loc",m_explorer_splitter_loc);
		if( m_show_log )
			m_prefs.putInt("log_splitter_loc",m_log_splitter.getDividerLocation() );
		
		JDBCNamedConnectionFactory.removeTableListener(this);
		JDBCNamedConnectionFactory.removeManagerListener(this);
		closeNode( m_top );
	}
	
	/**
	 * Closes nodes depth first from the given node, storing in each node's preferences whether it
	 * was the selected one; a failure in a node's own close skips that node's children, but a
	 * failure deeper down is caught by the child's own call so its siblings still close.
	 */
	private void closeNode( DefaultMutableTreeNode node ) {
		try {
			if( node instanceof  ExplorerConsoleNode ) {
				ExplorerConsoleNode en = (ExplorerConsoleNode) node;
				en.close();
				en.getNodePreferences().putBoolean("selected", en == m_current);
			}

			int childCount = node.getChildCount();
			for (int i = 0 ; i < childCount; i++) {
				DefaultMutableTreeNode c = (DefaultMutableTreeNode) node.getChildAt(i);
				closeNode( c );
			}
		} catch( Exception e ) {
			if( ! m_quiet )
				Utils.postExceptionDialog(this, e);
		}
	}

	public XMLMenuBar getMenuBar() {
	  return m_menuBar;
	}
	 	
	 public XMLToolBar getToolBar() {
		 return m_toolBar;
	}
	      
	 /**
	  * Lets the node react to collapsing, then tells the model its structure changed so the tree
	  * redraws its children; the model is cast to DefaultTreeModel.
	  */
	 public void treeWillCollapse(TreeExpansionEvent evt) {
  		setBusy(true);
    	try {
    	    DefaultMutableTreeNode node = (DefaultMutableTreeNode) evt.getPath().getLastPathComponent();
    	    if( node != null ) {
    	    	if( node instanceof ExplorerConsoleNode ) {
    	    		ExplorerConsoleNode en = (ExplorerConsoleNode) node;
    	    		en.collapseNode(this);
    	    		DefaultTreeModel m = (DefaultTreeModel) getTree().getModel();
    	    		m.nodeStructureChanged( node );
    	    		getTree().treeDidChange();
    	    	} 
    	    }
    	} catch( Exception e ) {
    	  if( ! m_quiet )
    		  Utils.postExceptionDialog(this, e);
    	}
    	setBusy(false);
	 }
  	
  	/**
  	 * Runs before expansion so the node can build or reload its children, which the
  	 * nodeStructureChanged call then reports to the tree.
  	 */
  	public void treeWillExpand(TreeExpansionEvent evt) {
    	setBusy(true);
    	try {
    	    DefaultMutableTreeNode node = (DefaultMutableTreeNode) evt.getPath().getLastPathComponent();
    	    if( node != null ) {
    	    	if( node instanceof ExplorerConsoleNode ) {
    	    		ExplorerConsoleNode en = (ExplorerConsoleNode) node;
    	    		en.expandNode(this);
    	    		DefaultTreeModel m = (DefaultTreeModel) getTree().getModel();
    	    		m.nodeStructureChanged( node );
    	    		getTree().treeDidChange();
    	    	} 
    	    }
    	} catch( Exception e ) {
    	  if( ! m_quiet )
    		  Utils.postExceptionDialog(this, e);
    	}
    	setBusy(false);
  	}
  	
  	/**
  	 * Takes the closed, leaf and open icons from each ExplorerConsoleNode just before the default
  	 * renderer draws it; other values reuse the icons left by the previous call.
  	 */
  	private class ExplorerRenderer extends DefaultTreeCellRenderer {
  		
  		/**
		 * Serial UID
		 */
		private static final long serialVersionUID = 1L;

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean focus) {
  			
  			if( value instanceof ExplorerConsoleNode ) {
  				ExplorerConsoleNode enode = (ExplorerConsoleNode) value;
  				Icon i = enode.getCloseIcon();
  				setClosedIcon(i); 				
  				i=  enode.getLeafIcon();
  				setLeafIcon(i);
  				i = enode.getOpenIcon();
  				setOpenIcon(i);
  			}
  			return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);
  		}
  	}

	

	/**
	 * A no-op in quiet mode, so no busy cursor appears during construction or while quiet mode is
	 * set.
	 */
	public void setBusy( boolean v ) {
		if( ! m_quiet )
			StaticUtils.setBusy(this,v);
	}
	
	/**
	 * Listeners that receive the table events this panel rebroadcasts from the connection factory.
	 */
	private EventListenerList listenerList = new EventListenerList();

	/**
	 * Adds a <code>JDBCTableListener</code> to this panel.
	 * 
	 * @param l
	 *            the <code>JDBCTableListener</code> to be added
	 */
	public void addTableListener(JDBCTableListener l) {
		listenerList.add(JDBCTableListener.class, l);
	}

	/**
	 * Removes a <code>JDBCTableListener</code> from this panel.
	 * 
	 * @param l
	 *            the listener to be removed
	 */
	public void removeTableListener(JDBCTableListener l) {
		listenerList.remove(JDBCTableListener.class, l);
	}
	
	public void fireTableCreated(JDBCTableEvent evt) {
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == JDBCTableListener.class) {
				try {
					((JDBCTableListener) listeners[i + 1]).tableCreated(evt);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void fireTableDeleted(JDBCTableEvent evt) {
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == JDBCTableListener.class) {
				try {
					((JDBCTableListener) listeners[i + 1]).tableDeleted(evt);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	public void fireTableChanged(JDBCTableEvent evt) {
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == JDBCTableListener.class) {
				try {
					((JDBCTableListener) listeners[i + 1]).tableChanged(evt);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void fireSchemaChanged(JDBCTableEvent evt) {
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == JDBCTableListener.class) {
				try {
					((JDBCTableListener) listeners[i + 1]).schemaChanged(evt);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void fireTableRenamed(JDBCTableEvent evt) {
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == JDBCTableListener.class) {
				try {
					((JDBCTableListener) listeners[i + 1]).tableRenamed(evt);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void fireTableStructureChanged(JDBCTableEvent evt) {
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == JDBCTableListener.class) {
				try {					
					((JDBCTableListener) listeners[i + 1]).tableStructureChanged(evt);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}	
	
	public void schemaChanged(JDBCTableEvent evt) {		
		fireSchemaChanged(evt);
	}

	/**
	 * Table creation, deletion and rename are written to the log before rebroadcast; schema,
	 * structure and data changes are only rebroadcast.
	 */
	public void tableCreated(JDBCTableEvent evt) {
		addLogEntry( formatMessage( "TableCreated.txt", evt.getFullTableName(), evt.getConnection().getURI()));
		fireTableCreated(evt);
	}

	public void tableDeleted(JDBCTableEvent evt) {
		addLogEntry( formatMessage("TableDeleted.txt",evt.getFullTableName(),evt.getConnection().getURI()));
		fireTableDeleted(evt);
	}

	public void tableRenamed(JDBCTableEvent evt) {
		// The rename message takes the schema, the old table name and the new full name, in that
		// order.
		addLogEntry( formatMessage("TableRenamed.txt",evt.getSchema(),evt.getOriginalTable(),evt.getFullTableName()));
		fireTableRenamed(evt);
	}

	public void tableStructureChanged(JDBCTableEvent evt) {
		fireTableStructureChanged(evt);
	}

	public void tableChanged(JDBCTableEvent evt) {
		fireTableChanged(evt);		
	}
	
	
	/**
	 * Copy, paste, submit and log-clear commands are matched case-insensitively and handled here;
	 * any other command goes to the current node, and is dropped when no node is selected.
	 */
	public void processCommand( XMLCommandEvent evt ) {
		try {
			if( evt.getActionCommand().equalsIgnoreCase("_copy_")) 
				copySQL();
			else if( evt.getActionCommand().equalsIgnoreCase("_paste_")) 
				pasteSQL();
			else if( evt.getActionCommand().equalsIgnoreCase("_submit_"))
				m_command_line.submitSQL();
			else if( evt.getActionCommand().equalsIgnoreCase("_log_clear_"))
				m_log.setText("");
			else {
				if ( m_current != null )
					m_current.processCommand(evt);
			}			
		} catch( Exception e ) {
			if( ! m_quiet )
				Utils.postExceptionDialog( this, e );
		}
	}
	
	/**
	 * A null message shows a single space in the status bar.
	 */
	public void postStatusMessage( String msg ) {
		if( msg == null ) m_statusBar.setText(" ");
		else m_statusBar.setText(msg);
	}
	
	/**
	 * Sets one item's state on the menu and tool bar, ignoring failures, then always recomputes
	 * copy and paste from the SQL tab's editor.
	 */
	public void setCommandItemsState( String item, boolean v ) {
		if( m_menuBar != null ) {
			try {
				m_menuBar.setItemsState(item,v);
			} catch( Exception e ) {} 
		}
		if( m_toolBar != null ) {
			try {
				m_toolBar.setItemsState(item,v);
			} catch( Exception e ) {} 
		}
		try {
			m_toolBar.setItemsState("copy",canCopySQL());
			m_menuBar.setItemsState("copy",canCopySQL());
			m_toolBar.setItemsState("paste",canPasteSQL());
			m_menuBar.setItemsState("paste",canPasteSQL());
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	public void treeCollapsed(TreeExpansionEvent evt) {}
	public void treeExpanded(TreeExpansionEvent evt) {}

	@Override
	public void managerInstalled(JDBCNamedConnectionManager m) {
		fireManagerInstalled( m );		
	}

	@Override
	public void managerUninstalled(JDBCNamedConnectionManager m) {
		fireManagerUninstalled( m );		
	}

	@Override
	public void managerUpdated(JDBCNamedConnectionManager m) {
		fireManagerUpdated(m);
	}
	
	/**
	 * Listeners that receive the connection manager events this panel rebroadcasts.
	 */
	EventListenerList mlistenerList = new EventListenerList();
	
	public void addManagerListener( JDBCManagerListener l ) {
		mlistenerList.add(JDBCManagerListener.class, l);
	}
	
	public void removeManagerListener( JDBCManagerListener l ) {
		mlistenerList.remove( JDBCManagerListener.class, l );
	}
	
	public void fireManagerInstalled( JDBCNamedConnectionManager m ) {
		Object[] listeners = mlistenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == JDBCManagerListener.class) {
				try {
					((JDBCManagerListener) listeners[i + 1]).managerInstalled( m );
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void fireManagerUninstalled( JDBCNamedConnectionManager m ) {
		Object[] listeners = mlistenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == JDBCManagerListener.class) {
				try {
					((JDBCManagerListener) listeners[i + 1]).managerUninstalled( m );
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void fireManagerUpdated( JDBCNamedConnectionManager m ) {
		Object[] listeners = mlistenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == JDBCManagerListener.class) {
				try {
					((JDBCManagerListener) listeners[i + 1]).managerUpdated( m );
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setQuietMode(boolean quiet) { m_quiet = quiet; }
	public boolean isQuiet() { return m_quiet; }
	
	public Preferences getPreferences() { return m_prefs; }

	
	/**
	 * Static cache, so the bundle loaded by the first call serves every instance regardless of
	 * later locale changes.
	 */
	private static  ResourceBundle m_bundle = null; 
	/**
	 * The base name is built from the runtime class's package plus ".PropertyBundle" and loaded
	 * with the class loader of JDBCUtils in the default locale.
	 */
	public ResourceBundle getResourceBundle() {
	    if( m_bundle != null ) return m_bundle;
	    Locale locale = Locale.getDefault();
	    String strClassName = this.getClass().getName();
	    String strPackageName = 
	    	strClassName.substring(0, strClassName.lastIndexOf('.'));
	    String base = strPackageName + ".PropertyBundle"; 
	    m_bundle = ResourceBundle.getBundle(base, locale, JDBCUtils.class.getClassLoader());
	   return m_bundle;
	}

	/**
	 * On a missing key or formatting error, the exception's message is returned in place of text.
	 */
	public String formatMessage( String key, String arg1 ) {
		try {
			ResourceBundle bundle = getResourceBundle();
			return Message.format(bundle.getString(key), arg1);
		} catch (Exception e) {
			return e.getMessage();
		}
	}
	
	public String formatMessage( String key, String arg1, String arg2 ) {
		try {
			ResourceBundle bundle = getResourceBundle();
			return Message.format(bundle.getString(key), arg1, arg2);
		} catch (Exception e) {
			return e.getMessage();
		}
	}
	
	public String formatMessage( String key, String arg1, String arg2, String arg3) {
		try {
			ResourceBundle bundle = getResourceBundle();
			return Message.format(bundle.getString(key), arg1, arg2, arg3);
		} catch (Exception e) {
			return e.getMessage();
		}
	}
	
	/**
	 * A missing key yields a marker instead of failing, so "Log.txt" would show as
	 * "{BadResource-Log.txt}".
	 */
	public String getMessage( String key ) {
		try {
			ResourceBundle bundle = getResourceBundle();
			return bundle.getString(key);
		} catch( Exception e ) {
			return "{BadResource-" + key + "}";
		}
	}	
	
	
	/**
	 * Deferred to the event thread; moves the selection to the parent, which triggers
	 * valueChanged, and does nothing with no selection or at the root.
	 */
	public void uplevel() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				TreePath path = m_tree.getSelectionPath();
				  if( path != null )
					  path = path.getParentPath();
				  if( path != null )
					  m_tree.setSelectionPath( path );
			}
		});
	}
	
	public void submit() {
		m_command_line.submitSQL();
	}
	
	public JFrame getFrame() { return Utils.getParentFrame( m_tree ); }
	
	/**
	 * Returns null unless a LibraryNode with a connection is current.
	 */
	public String getSelectedTable() {
		if( m_current != null && (m_current instanceof LibraryNode)) {
			LibraryNode ln = (LibraryNode) m_current;
			if( ln.getConnection() == null ) return null;
			else
				return ln.getSelectedTable();
		} else return null;
	}
	
	public String getSelectedMetadata() {
		if( m_current != null && (m_current instanceof LibraryNode)) {
			LibraryNode ln = (LibraryNode) m_current;
			if( ln.getConnection() == null  ) return null;
			else
				return ln.getSelectedMetadata();
		} else return null;
	}

	/**
	 * Copy is enabled only while the SQL tab, index 1, is showing and its code editor reports
	 * something to copy.
	 */
	@Override
	public boolean canCopySQL() {
		int pos = m_log_tabber.getSelectedIndex();
		if( pos != 1 ) return false;
		return m_command_line.getCodeEditor().canCopy();
	}

	@Override
	public boolean canPasteSQL() {
		// Paste additionally requires the editor pane to be editable.
		int pos = m_log_tabber.getSelectedIndex();
		if( pos != 1 ) return false;
		if( ! m_command_line.getEditorPane().isEditable() ) return false;
		return m_command_line.getCodeEditor().canPaste();
	}

	@Override
	public void copySQL() {
		try {
			m_command_line.getEditorPane().copy();
		} catch( Exception e ) { e.printStackTrace(); }
	}

	@Override
	public void pasteSQL() {
		try {
			m_command_line.getEditorPane().paste();
		} catch( Exception e ) { e.printStackTrace(); }
	}

	/**
	 * Fires on tab switches; the copy state set false here is overwritten at once by
	 * setCommandItemsState, so switching to the Log tab at index 0 leaves copy and paste disabled.
	 */
	@Override
	public void stateChanged(ChangeEvent evt) {
		setCommandItemsState("copy", false);
	}
	
	public ExplorerConsoleNode getSelectedNode() {
		return m_current;
	}
}
