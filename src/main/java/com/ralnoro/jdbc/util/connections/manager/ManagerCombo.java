/*
 * A combo box that shows a ManagerTree's manager and connection nodes through a TreeComboModel and
 * remembers the current connection and the manager that owns it. Every change of selection,
 * whether from the user, select, selectProvider or refresh, first sends connectionDeselected for
 * the old pair and then connectionSelected for the new pair to ManagerTreeListeners. The combo
 * registers with JDBCNamedConnectionFactory and rebuilds its tree and model whenever a manager is
 * installed, uninstalled or updated.
 */
package com.ralnoro.jdbc.util.connections.manager;

import com.ralnoro.jdbc.util.JDBCManagerListener;
import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.visuals.common.TreeComboModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.event.EventListenerList;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class ManagerCombo extends JComboBox implements ActionListener,JDBCManagerListener {

	
	private static final long serialVersionUID = 1L;
	TreeComboModel model=null;
	ManagerTree tree=null;
	private JDBCNamedConnection m_current = null;
	private JDBCNamedConnectionManager m_current_mgr = null;
	public ManagerCombo(String defaultManager, String defaultProvider) throws Exception
	{
		super();
		tree = new ManagerTree();
		model = new TreeComboModel(tree);
		setModel(model);
		setRenderer(model);
		select(defaultManager, defaultProvider);
		if (tree.getSelectedConnection() != null)
		{
			m_current = tree.getSelectedConnection();
			m_current_mgr = tree.getSelectedConnectionManager();
			fireConnectionSelected(m_current_mgr, m_current);
		}
		// Detaches the tree from the factory's manager notifications, so that manager changes are
		// handled only by this combo's refresh.
		JDBCNamedConnectionFactory.removeManagerListener(tree);
		JDBCNamedConnectionFactory.addManagerListener(this);
		// Added last, so the setSelectedItem call made during the initial select does not reach
		// actionPerformed.
		addActionListener(this);
	}
	
	private EventListenerList listenerList = new EventListenerList(); 

	public void addListener(ManagerTreeListener l)
	{
		listenerList.add(ManagerTreeListener.class, l);
	}
	public void removeTableListener(ManagerTreeListener l)
	{
		listenerList.remove(ManagerTreeListener.class, l);
	}

	public void fireConnectionSelected(JDBCNamedConnectionManager m, JDBCNamedConnection c)
	{
		// EventListenerList keeps class and listener pairs in one array, so i indexes the class
		// and i + 1 the listener.
		Object[] listeners = listenerList.getListenerList();
 	// Process the listeners last to first, notifying
 	// those that are interested in this event
 	for (int i = listeners.length - 2; i >= 0; i -= 2) 
 	{
 		if (listeners[i] == ManagerTreeListener.class) 
 		{
 			try
 			{
 				((ManagerTreeListener)listeners[i + 1]).connectionSelected(m, c);
 			}
 		  catch (Exception ex)
 		  {
 			  // A failing listener is only printed, and the loop goes on to notify the rest.
 			  ex.printStackTrace();
 		  }
 		}
 	} 
	}
	public void fireConnectionDeselected(JDBCNamedConnectionManager m, JDBCNamedConnection c)
	{
	Object[] listeners = listenerList.getListenerList();
 	// Process the listeners last to first, notifying
 	// those that are interested in this event
 	for (int i = listeners.length - 2; i >= 0; i -= 2) 
 	{
 		if (listeners[i] == ManagerTreeListener.class) 
 		{
 			try
 			{
 				((ManagerTreeListener)listeners[i + 1]).connectionDeselected(m, c);
 			}
 		  catch (Exception ex)
 		  {
 			  ex.printStackTrace();
 		  }
 		}
 	} 
	}
	public void actionPerformed(ActionEvent e) 
	{
		try
		{
	        Object userObject = null;
	        DefaultMutableTreeNode node = (DefaultMutableTreeNode)getSelectedItem();
            userObject = node.getUserObject();
            // Picking the entry that is already current does nothing. This also absorbs the action
            // event raised by select's own setSelectedItem, because select sets m_current first.
            if (userObject != null && userObject == m_current)
            	return;
            if (m_current != null)
        	{
        		fireConnectionDeselected(m_current_mgr,m_current);
        	}
            m_current = null;
            m_current_mgr = null;
            // Choosing a manager node, or a node with no parent, leaves no current connection, so
            // listeners only hear the deselection.
            if (userObject instanceof JDBCNamedConnection)
            {
            	if (node.getParent() != null)
            	{
            		m_current = (JDBCNamedConnection)userObject;
        			// A connection node's parent holds its manager, which becomes the current
        			// manager.
        			m_current_mgr = (JDBCNamedConnectionManager)((DefaultMutableTreeNode)node.getParent()).getUserObject();
            		fireConnectionSelected(m_current_mgr,m_current);
            	}
            }
		}
		catch (Exception ex)
		{
			JDBCUtils.postExceptionDialog(this, ex);
		}
		
	}
	
	public JDBCNamedConnection getSelectedConnection()
	{
		// Reads the tree's selection rather than m_current. select keeps the two in step through
		// setSelectionPath.
		return tree.getSelectedConnection();
	}
	public JDBCNamedConnectionManager getSelectedConnectionManager()
	{
		return tree.getSelectedConnectionManager();
	}
	
	public void select(String manager, String connection)
	{
		// Finds a manager node by its display text, then finds a child with the connection text;
		// for example select("M", "C") needs a manager labelled M with a child labelled C. When
		// nothing matches, the selection and the current pair stay unchanged.
		for (int i=0;i<getItemCount();i++)
		{
			DefaultMutableTreeNode n = (DefaultMutableTreeNode)getItemAt(i);
			if ((n.getUserObject() instanceof JDBCNamedConnectionManager) && n.toString().equals(manager)) 
			{
				for (int j=0;j<n.getChildCount();j++)
				{
					DefaultMutableTreeNode child = (DefaultMutableTreeNode)n.getChildAt(j);
					if (child.toString().equals(connection))
					{
						if (getSelectedItem() == child)
							return;
						TreePath selpath = new TreePath(child.getPath());
						tree.setSelectionPath(selpath);
						if (m_current != null)
							fireConnectionDeselected(m_current_mgr,m_current);
						m_current = (JDBCNamedConnection)child.getUserObject();
						m_current_mgr = (JDBCNamedConnectionManager)n.getUserObject();
						fireConnectionSelected(m_current_mgr,m_current); 
						// Runs after m_current has been updated, so the action event it raises
						// returns early in actionPerformed instead of firing a second time.
						setSelectedItem(child);
						return;
					}
				}
			}
		}
	}
	
	public void refresh(boolean select) throws Exception
	{
		// The names are captured before the current pair is cleared, so the same entry can be
		// found again in the rebuilt tree. When nothing was selected both stay null, and select
		// then matches nothing.
		String defaultProvider = null;
		String defaultManager = null;
		if (m_current != null)
			defaultProvider = m_current.getName();
		if (m_current_mgr != null)
			defaultManager = m_current_mgr.getName();
		if (m_current != null)
			fireConnectionDeselected(m_current_mgr, m_current);
		m_current = null;
		m_current_mgr = null;
		tree = new ManagerTree();
		// The new tree is detached from factory notifications in the same way as in the
		// constructor.
		JDBCNamedConnectionFactory.removeManagerListener(tree);
		model = new TreeComboModel(tree);
		setModel(model);
		setRenderer(model);
		if (select)
			select(defaultManager, defaultProvider);
	}
	
	public void selectProvider(JDBCDataProvider p) throws Exception
	{
		String testURI_1 = p.getURI() + "/";
		String testURI_2 = p.getURI();
		for (int i=0; i<getItemCount();i++)
		{
			DefaultMutableTreeNode n = (DefaultMutableTreeNode)getItemAt(i);
			if (n.getUserObject() instanceof JDBCNamedConnection)
			{
				JDBCNamedConnection nc = (JDBCNamedConnection)n.getUserObject();
				if (nc.getURI().equalsIgnoreCase(testURI_1) ||nc.getURI().equalsIgnoreCase(testURI_2) )
				{
					DefaultMutableTreeNode parent = (DefaultMutableTreeNode)n.getParent();
					JDBCNamedConnectionManager m = (JDBCNamedConnectionManager)parent.getUserObject();
					select(m.getName(), nc.getName());
					return;
				}
				
			}
		}
	}
	public void managerInstalled(JDBCNamedConnectionManager m) 
	{
		try
		{
			// Manager changes rebuild the list but do not restore the selection; the current
			// connection is deselected.
			refresh(false);
		}
		catch (Exception ex)
		{
			// Failures are printed rather than thrown, so the factory's notification call still
			// returns normally.
			ex.printStackTrace();
		}
	}
	public void managerUninstalled(JDBCNamedConnectionManager m) 
	{
		try
		{
			refresh(false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	public void managerUpdated(JDBCNamedConnectionManager m) 
	{
		try
		{
			refresh(false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
