/*
 * Shows every installed connection manager as a child of one root node, with that manager's
 * connections beneath it, and turns tree selection into select and deselect events for
 * ManagerTreeListener objects. init builds the model from the factory and picks the initial
 * selection, valueChanged tracks the current manager, connection and index, and the add, remove
 * and update methods edit the tree's own connection copies. Manager nodes that were changed are
 * marked updated, and saveModifications writes their child lists back to the managers. Any manager
 * event from the factory rebuilds the whole tree while trying to keep the current connection
 * selected.
 */
package com.ralnoro.jdbc.util.connections.manager;

import com.ralnoro.jdbc.explorer.JDBCNode;
import com.ralnoro.jdbc.util.JDBCManagerListener;
import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ManagerTree extends JTree implements TreeSelectionListener,JDBCManagerListener {  
	private static final long serialVersionUID = 1L;
	private ImageIcon m_top_icon;
    private ImageIcon m_con_icon;
    /**
     * Selected connection, or null when a manager node, the root or nothing is selected.
     */
    private JDBCNamedConnection m_current;
    /**
     * Manager of the selected connection, or the selected manager itself.
     */
    private JDBCNamedConnectionManager m_current_mgr;
    /**
     * Position of the selected connection among its manager's children, -1 while a manager node is
     * selected, otherwise 0; addConnection inserts just after it.
     */
    private int m_current_idx;
    
    private ResourceBundle m_bundle = JDBCUtils.getResourceBundle();
    
    /**
     * With no default, init selects the first connection of the first manager that has any
     * connections.
     */
    public ManagerTree() throws Exception {
        m_top_icon = null;
        m_con_icon = null;
        m_current = null;
        m_current_mgr = null;
        m_current_idx = 0;

        init(null, null);
        JDBCNamedConnectionFactory.addManagerListener(this);
    }
    
    public ManagerTree(JDBCNamedConnectionManager defManager,JDBCNamedConnection defSelection) throws Exception {
        m_top_icon = null;
        m_con_icon = null;
        m_current = null;
        m_current_mgr = null;
        m_current_idx = 0;

        init(defManager,defSelection);
        JDBCNamedConnectionFactory.addManagerListener(this);
    }
    
    /**
     * Builds a fresh model on every call, so refresh discards nodes and updated flags from before.
     */
    private void init(JDBCNamedConnectionManager defManager, JDBCNamedConnection defSelection) throws Exception {
    	//attempt to preserve the same selected connection
    	TreePath selpath = null;
    	
    	m_top_icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/JDBCExplorer.gif"));
        m_con_icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/Server.gif"));
        Vector managers = JDBCNamedConnectionFactory.getInstalledConnectionManagers();
        DefaultMutableTreeNode top = new DefaultMutableTreeNode(m_bundle.getString("JDBCConnections.txt"));

        for(int i = 0; i < managers.size(); i++) {
            JDBCNamedConnectionManager c = (JDBCNamedConnectionManager)managers.get(i);
            // Manager and connection nodes are MyNode while the root stays a plain
            // DefaultMutableTreeNode, which is how MyRenderer tells the root apart.
            DefaultMutableTreeNode n = new MyNode();
            n.setUserObject(c);
            top.add(n);
            Vector connections = c.getConnections();

            for(int j = 0; j < connections.size(); j++) {
                JDBCNamedConnection conn = (JDBCNamedConnection)connections.get(j);
                // The tree holds new connection objects built from the manager's values, not the
                // manager's own objects, so edits stay local until saveModifications hands them
                // back.
                JDBCNamedConnection nc = c.getNewConnection(conn.getName(), 
                		conn.getDriver(), 
                		conn.getURI(), 
                		conn.getUserid(), 
                		conn.getPassword());
                DefaultMutableTreeNode child = new MyNode();
                child.setUserObject(nc);
                n.add(child);
                
                // Only the first match is kept; a refresh passes the current connection as the
                // default, so the match does not wait for m_current to be cleared.
                if(selpath == null) {
                	// && binds tighter than ||, so a null default matches the first connection,
                	// while a non-null default needs both the equals check and a manager of the
                	// same name.
                	if (defSelection == null || equals(defSelection,nc) && c.getName().equals(defManager.getName())){
                		m_current = nc;
                        m_current_mgr = c;
                        m_current_idx = 0;
                        selpath = new TreePath(child.getPath());
                    }
                }
            }
        }
       
        setModel(new DefaultTreeModel(top));
        setCellRenderer(new MyRenderer());
        expandNode(top);
        // Registered before the initial selection is set, so that selection reaches valueChanged
        // and is passed on to the listeners; a refresh first drops the registration of the last
        // init, so each selection is passed on once.
        removeTreeSelectionListener(this);
        addTreeSelectionListener(this);
        
        if (selpath != null){
        	setSelectionPath(selpath);
        	this.scrollPathToVisible(selpath);
        }
        // Set after the initial selection, which is a single path anyway.
        this.getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    /**
     * Tree node that caches its icon and records through m_updated whether a manager's child list
     * was changed and must be saved.
     */
    private class MyNode extends DefaultMutableTreeNode {
		private static final long serialVersionUID = 1L;
		private ImageIcon m_icon;
        private boolean m_updated;
        
        private MyNode(){
        	m_icon = null;
            m_updated = false;
        }

        public boolean isUpdated() {
            return m_updated;
        }

        public void setUpdated(boolean v) {
            m_updated = v;
        }

        /**
         * The text shown in the tree, also used by connectionExists and updateConnection to
         * compare names; if getName throws, it falls back to the user object's own toString.
         */
        public String toString() {
            Object o = getUserObject();
            
            try {
            	
                if(o instanceof JDBCNamedConnectionManager) {
                    return ((JDBCNamedConnectionManager)o).getName();
                }
                if(o instanceof JDBCNamedConnection) {
                    return ((JDBCNamedConnection)o).getName();
                }
            }
            catch(Exception x) { }
            
            	return o.toString();
        }

        /**
         * Loads the icon lazily on first use; if building it throws, m_icon stays null and the
         * next call tries again.
         */
        public ImageIcon getIcon() {
            if(m_icon != null) {
                return m_icon;
            }
            Object o = getUserObject();
            
            try {
            	
                if(o instanceof JDBCNamedConnection) {
                    m_icon = m_con_icon;
                }
                else if(o instanceof JDBCNamedConnectionManager) {
                    JDBCNamedConnectionManager m = (JDBCNamedConnectionManager)o;
                    m_icon = new ImageIcon(m.getIcon());
                }
            }
            catch(Exception x) {
            	x.printStackTrace();
            }
           
            return m_icon;
        }

    }

    /**
     * Expands p and then every descendant depth first, so the whole tree opens after a rebuild;
     * expandPath has no effect on leaves.
     */
    private void expandNode(DefaultMutableTreeNode p) {
    	TreePath tp;
    	
    	try {
	    	tp = new TreePath(p.getPath());
	    	expandPath(tp);
	        int childCount = p.getChildCount();
	        
	        if ( DEBUG ) {
	        	System.out.println("In ManagerTree.expandNode, childCount is: " + childCount);
	        }
	        
	        for(int i = 0; i < childCount; i++) {
	            DefaultMutableTreeNode c = (DefaultMutableTreeNode)p.getChildAt(i);
	            expandNode(c);
	        }
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
        
    }

    private EventListenerList listenerList = new EventListenerList();
    
    public void addListener(ManagerTreeListener l) {
        listenerList.add(ManagerTreeListener.class, l);
    }

    public void removeTableListener(ManagerTreeListener l) {
        listenerList.remove(ManagerTreeListener.class, l);
    }

    /**
     * EventListenerList stores class and listener pairs, so stepping by two from the end calls
     * listeners in reverse order of registration; each listener's exception is printed so the rest
     * are still called.
     */
    public void fireConnectionSelected(JDBCNamedConnectionManager m, JDBCNamedConnection c) {
        Object listeners[] = listenerList.getListenerList();
        for(int i = listeners.length - 2; i >= 0; i -= 2) {
            if(listeners[i] == ManagerTreeListener.class) {
                try {
                    ((ManagerTreeListener)listeners[i + 1]).connectionSelected(m, c);
                }
                catch(Exception x) {
                	x.printStackTrace();
                }
            }
        }
    }

    public void fireConnectionDeselected(JDBCNamedConnectionManager m, JDBCNamedConnection c) {
        Object listeners[] = listenerList.getListenerList();
        for(int i = listeners.length - 2; i >= 0; i -= 2) {
            if(listeners[i] == ManagerTreeListener.class) {
                try {
                    ((ManagerTreeListener)listeners[i + 1]).connectionDeselected(m, c);
                }
                catch(Exception x) {
                	x.printStackTrace();
                }
            }
        }

    }

    public void fireManagerDeselected(JDBCNamedConnectionManager m) {
        Object listeners[] = listenerList.getListenerList();
        for(int i = listeners.length - 2; i >= 0; i -= 2) {
            if(listeners[i] == ManagerTreeListener.class) {
                try {
                    ((ManagerTreeListener)listeners[i + 1]).managerDeselected(m);
                }
                catch(Exception x) {
                	x.printStackTrace();
                }
            }
        }
    }

    public void fireManagerSelected(JDBCNamedConnectionManager m) {
        Object listeners[] = listenerList.getListenerList();
        for(int i = listeners.length - 2; i >= 0; i -= 2) {
            if(listeners[i] == ManagerTreeListener.class) {
                try {
                    ((ManagerTreeListener)listeners[i + 1]).managerSelected(m);
                }
                catch(Exception x) {
                	x.printStackTrace();
                }
            }
        }

    }

    /**
     * Deselect events for the old selection are fired before select events for the new one, and
     * the fields are cleared in between, so the old state never carries over.
     */
    public void valueChanged(TreeSelectionEvent e) {
        
    	try {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.getPath().getLastPathComponent();
            // A removed path, as when the selection is cleared, selects nothing.
            Object userObject = e.isAddedPath() ? node.getUserObject() : null;

            // A null connection with a set manager means a manager node was selected before.
            if(m_current == null && m_current_mgr != null) {
            	fireManagerDeselected(m_current_mgr);
            }
            JDBCNamedConnectionManager omgr = m_current_mgr;
            m_current_mgr = null;
            if(m_current != null){
            	fireConnectionDeselected(omgr, m_current);
            }
            m_current = null;
            m_current_mgr = null;
            m_current_idx = 0;
            
            
            // Nodes without a parent, that is the root, fall through both branches and leave
            // nothing selected.
            if(userObject instanceof JDBCNamedConnection && node.getParent()!=null) {
                m_current = (JDBCNamedConnection)userObject;
                m_current_mgr = (JDBCNamedConnectionManager)((DefaultMutableTreeNode)node.getParent()).getUserObject();
                DefaultMutableTreeNode p = (DefaultMutableTreeNode)node.getParent();
                // Scans every child and keeps the index of the one that is node.
                for (int i=0;i<p.getChildCount();i++){
                	if (node == (DefaultMutableTreeNode)p.getChildAt(i)){
                		m_current_idx = i;
                	}
                }
                fireConnectionSelected(m_current_mgr,m_current);
            }
            else if(userObject instanceof JDBCNamedConnectionManager&& node.getParent()!=null) {
                m_current_mgr = (JDBCNamedConnectionManager)node.getUserObject();
                fireManagerSelected(m_current_mgr);
                m_current_idx = -1;
            }
        }
        catch(Exception x) {
            // Errors from listeners or bad nodes are shown in a dialog; the repaint below still
            // runs.
            JDBCUtils.postExceptionDialog(this, x);
        }
        this.revalidate();
        this.repaint();
    }
    
    public JDBCNamedConnection getSelectedConnection() {
        return m_current;
    }

    public JDBCNamedConnectionManager getSelectedConnectionManager() {
        return m_current_mgr;
    }
    
    /**
     * Sets all four icons to the node's own icon before calling super, so the chosen icon is used
     * whether the node is a leaf, open or closed.
     */
    private class MyRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean focus) {
            if(value instanceof DefaultMutableTreeNode) {
                if(value instanceof MyNode) {
                    MyNode n = (MyNode)value;
                    setIcon(n.getIcon());
                    setClosedIcon(n.getIcon());
                    setLeafIcon(n.getIcon());
                    setOpenIcon(n.getIcon());
                }
                else {
                    setIcon(m_top_icon);
                    setClosedIcon(m_top_icon);
                    setLeafIcon(m_top_icon);
                    setOpenIcon(m_top_icon);
                }
                invalidate();
            }
            return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);

        }
    }

    /**
     * Throws if the connection object is not found by identity in the tree.
     */
    public void removeConnection(JDBCNamedConnection nc) throws Exception {
        DefaultMutableTreeNode node = getConnectionNode(nc);
        if(node == null) {
            throw new Exception(m_bundle.getString("UnableLocConnDef.txt"));
        }
        MyNode parent = (MyNode)node.getParent();
        JDBCNode.clearNodePreferences(node);
            
        // Taken before removal, since a detached node no longer has siblings.
        DefaultMutableTreeNode sibling = node.getPreviousSibling();
        node.removeFromParent();
        DefaultTreeModel m = (DefaultTreeModel)getModel();
        m.nodeStructureChanged(parent);
        
        //select the previous sibling or end up on parent
        if (sibling == null){
        	// Moving the selection fires valueChanged, so listeners see the removed connection
        	// deselected.
        	setSelectionPath(new TreePath(parent.getPath()));
        } else {
        	setSelectionPath(new TreePath(sibling.getPath()));
        }
        
        // Marks the manager so saveModifications writes its shortened list.
        parent.setUpdated(true);
    }

    private boolean DEBUG = false;
    
    public void addConnection(JDBCNamedConnectionManager m) throws Exception {
    	MyNode node = (MyNode)getManagerNode(m);
        if(node == null) {
            throw new Exception(m_bundle.getString("UnableLocManager.txt"));
        }

        if (DEBUG){
        	System.out.println("ManagerTree.addConnection m.getClass() is: " + m.getClass().toString());
        }
       
        int i = 0;
        String newName = null;
        //pick a default name not yet used under this manager
        for(boolean exists = true; exists; exists = connectionExists(node,newName)) {
        	if (m instanceof FileBasedConnectionManagerImpl) {
        		newName = m_bundle.getString("NewLocalConnection.txt") + " ";
        	} else {
        		newName = m_bundle.getString("NewConnection.txt") + " ";
        	}
        	if(i > 0) {
        		newName = newName + i;
            }
            newName = newName.trim();
            i++;
        }
        
        JDBCNamedConnection newConnection = m.getNewConnection(newName, "com.ralnoro.net.sharenet.ShareNetDriver", "jdbc:sharenet://localhost:5010/", "", "");
        MyNode child = new MyNode();
        child.setUserObject(newConnection);
        // With a manager node selected m_current_idx is -1, so the new connection goes first;
        // otherwise it goes right after the selected one.
        node.insert(child,m_current_idx+1);
        DefaultTreeModel model = (DefaultTreeModel)getModel();
        model.nodeStructureChanged(node);
        // Selecting the new node fires valueChanged, so listeners receive it as the selected
        // connection.
        setSelectionPath(new TreePath(child.getPath()));
        node.setUpdated(true);
        this.revalidate();
    }
    
    /**
     * Compares name against each child's displayed text exactly, with case counting.
     */
    protected boolean connectionExists(DefaultMutableTreeNode conNode, String name) {
    	
        try {
            for(int j = 0; j < conNode.getChildCount(); j++) {
                String tmpName = conNode.getChildAt(j).toString();
                if(tmpName.equals(name)) {
                    return true;
                }
            }
        }
        catch(Exception x) { }
        
        return false;
    }

    /**
     * Matches by object identity, so only the tree's own copies, such as getSelectedConnection
     * returns, can be found.
     */
    protected DefaultMutableTreeNode getConnectionNode(JDBCNamedConnection c) {
        DefaultMutableTreeNode top = (DefaultMutableTreeNode)getModel().getRoot();

        for(int i = 0; i < top.getChildCount(); i++) {
            DefaultMutableTreeNode mgrNode = (DefaultMutableTreeNode)top.getChildAt(i);
            
            for(int j = 0; j < mgrNode.getChildCount(); j++) {
                DefaultMutableTreeNode conNode = (DefaultMutableTreeNode)mgrNode.getChildAt(j);
                
                if(conNode.getUserObject() == c) {
                    return conNode;
                }
            }
        }

        return null;
    }

    /**
     * Looks only at the root's direct children, again by identity.
     */
    protected DefaultMutableTreeNode getManagerNode(JDBCNamedConnectionManager m) {
        DefaultMutableTreeNode top = (DefaultMutableTreeNode)getModel().getRoot();

        for(int i = 0; i < top.getChildCount(); i++) {
            DefaultMutableTreeNode mgrNode = (DefaultMutableTreeNode)top.getChildAt(i);
            if(mgrNode.getUserObject() == m) {
                return mgrNode;
            }
        }

        return null;
    }

    /**
     * Responsible for updating any changes to an instantiated connection in the ManagerTree
     * 
     * @throws Exception
     */
    public void updateConnection(JDBCNamedConnection c, String name, String driver, String uri, String userid, String password) throws Exception {
        
        DefaultMutableTreeNode node = getConnectionNode(c);
        if(node == null){
        	if (DEBUG){
        		System.out.println("In ManagerTree.updateConnection node is null - return");
        	}
        	return;
        } else {
        	if (DEBUG){
        		System.out.println("In ManagerTree.updateConnection node is not null - continue");
        	}
        }
            
        MyNode parent = (MyNode)node.getParent();
        JDBCNamedConnectionManager m = (JDBCNamedConnectionManager)parent.getUserObject();
        
        // Connections of managers that report them as not editable are left unchanged without an
        // error.
        if (!m.connectionsEditable()) {
        	return;
        }
        
        MyNode child = null;
        for(int i = 0; i < parent.getChildCount(); i++) {
            child = (MyNode)parent.getChildAt(i);
            if(child != node) {
            	if ( DEBUG ){
            		System.out.println("child!=node");
            	}
                // Only siblings under the same manager are checked, and the new name is trimmed
                // before comparing.
                if(child.toString().equals(name.trim())) {
                    throw new Exception(JDBCUtils.formatMessage("ConnExists.txt", name));
                }
                else{
                	if ( DEBUG ){
                        System.out.println("child.toString().equals(name.trim()) false");
                	}
                }
            }
        }

        if(!c.getName().equals(name)) {
            // Runs while the connection still carries its old name.
            JDBCNode.clearNodePreferences(node);
        }

        // The manager is marked for saving only when some field, password included, actually
        // differs.
        if(!c.getName().equals(name) || !c.getDriver().equals(driver) || !c.getURI().equals(uri) || !c.getUserid().equals(userid) || !c.getPassword().equals(password)) {
            parent.setUpdated(true);
        }
        
        c.setName(name);
        c.setDriver(driver);
        c.setPassword(password);
        c.setURI(uri);
        c.setUserid(userid);
        DefaultTreeModel model = (DefaultTreeModel)getModel();
        // nodeChanged makes the tree redraw the node's text with the new name.
        model.nodeChanged(node);
        this.revalidate();
        this.repaint();
    }

    /**
     * For each manager node marked updated, replaces the manager's connection list with the tree's
     * children in tree order and fires a manager update.
     */
    public void saveModifications() {
        
    	// Unregistered first so that fireManagerUpdated, if it reaches managerUpdated here, cannot
    	// rebuild the model while this loop walks it; afterwards the tree no longer follows
    	// manager events.
    	JDBCNamedConnectionFactory.removeManagerListener(this);
        DefaultMutableTreeNode top = (DefaultMutableTreeNode)getModel().getRoot();
        MyNode mgrNode;
        DefaultMutableTreeNode conNode;
        
        for(int i = 0; i < top.getChildCount(); i++) {
            // Each manager is saved in its own try, so one failure is reported and the rest are
            // still written.
            try {
            	 
                mgrNode = (MyNode)top.getChildAt(i);
                
                if(mgrNode.isUpdated()) {
                    JDBCNamedConnectionManager m = (JDBCNamedConnectionManager)mgrNode.getUserObject();
                    Vector v = new Vector();
                    
                    for(int j = 0; j < mgrNode.getChildCount(); j++) {
                        conNode = (DefaultMutableTreeNode)mgrNode.getChildAt(j);
                        v.add(conNode.getUserObject());
                    }
                    
                    m.setConnections(v);
                    if ( DEBUG ){
	                    Vector vect = m.getConnections();
	                    for ( int a = 0; a < m.getConnections().size(); a++ ){
	                    	System.out.println("In ManagerTree.saveModifications connections are:" +  ((JDBCNamedConnection)vect.get(a)).getName() );
	                    }
                    }
                    JDBCNamedConnectionFactory.fireManagerUpdated(m);
                }
            }
            catch(Exception e) {
                JDBCUtils.postExceptionDialog(this, e);
            }
            catch(Error e) {
            	// Errors are wrapped in an Exception carrying only their message for the dialog.
            	JDBCUtils.postExceptionDialog(this, new Exception(e.getMessage()));
            }
        }

    }

    /**
     * Every manager event rebuilds the whole tree; failures are only printed.
     */
    public void managerInstalled(JDBCNamedConnectionManager m) {
        try {
            refresh(true);
        }
        catch(Exception x) {
        	x.printStackTrace();
        }
    }

    public void managerUninstalled(JDBCNamedConnectionManager m) {
        try {
            refresh(true);
        }
        catch(Exception x) {
        	x.printStackTrace();
        }
    }

    public void managerUpdated(JDBCNamedConnectionManager m) {
        try {
            refresh(true);
        }
        catch(Exception x) {
        	x.printStackTrace();
        }
    }
    
    //make sure 2 jdbccon's are actually the same
    protected boolean equals(JDBCNamedConnection a, JDBCNamedConnection b){
    	// Case-insensitive match on URI, driver, name and user id, with the password left out;
    	// init uses it to find the selected connection again among the newly built copies.
    	return a.getURI().equalsIgnoreCase(b.getURI()) && a.getDriver().equalsIgnoreCase(b.getDriver()) && a.getName().equalsIgnoreCase(b.getName()) && a.getUserid().equalsIgnoreCase(b.getUserid());
    }
    
    /**
     * Rebuilds from the installed managers and passes the current manager and connection as the
     * defaults to reselect.
     */
    public void refresh(boolean select) throws Exception {
    	init(m_current_mgr,m_current);
    }
}
