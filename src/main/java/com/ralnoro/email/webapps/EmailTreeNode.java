/*
 * Builds the broadcast navigation tree as nodes that each wrap a NodeObject and link to a page
 * shown in the "right" frame. Broadcasts are leaves. Group children are created only when
 * getChildCount is first called, using the NodeObject's sub-nodes. getTreeView wires a root node
 * into a TreeView through a DefaultTreeModel.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.servlet.tbeans.html.TreeView;
import com.ralnoro.servlet.tbeans.models.TreeNode;

import java.net.URLEncoder;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

public class EmailTreeNode extends TreeNode
{
private static final long serialVersionUID = 1L;

/**
 * Broadcast nodes link to the history view by moniker, group nodes to the broadcast table with a
 * doubly encoded group path, and any other node to an empty group. If encoding throws, the URL
 * stays unset.
 */
public EmailTreeNode(NodeObject o)
{
    obj = o;
	setText(o.getName());
	if (o.isBroadcast()) {
		String moniker = o.getMoniker();
		setURL("wholetabber.jsp?&moniker=" + moniker+"&view=history");
	} else if (o.isGroup()) {
		try {
			String groupName = o.getGroupPath();
			setURL("broadcastTable.jsp?&group=" + URLEncoder.encode(URLEncoder.encode(groupName, "UTF-8"),"UTF-8"));
		} catch (Exception e) {
		e.printStackTrace();
		}
	} else {
		setURL("broadcastTable.jsp?&group=");
	}
	setTarget("right");
}

@Override
public int getChildCount()
{
    // Loads children on the first count only; later calls use the children already added.
    if (! _isLoaded)
	{
	    loadChildren();
	}
    return super.getChildCount();
}

public boolean isLeaf()
{
    return obj.isBroadcast();
}

protected void loadChildren()
{
    // Set before the leaf check, so leaves are also marked loaded and never re-enter this method.
    _isLoaded = true;
    if (isLeaf()) return;
    Vector nodes = obj.getSubNodes();
    for (int i=0; i<nodes.size(); ++i)
	{
	    add(new EmailTreeNode((NodeObject)nodes.get(i)));
	}
}

/**
 * Creates an empty tree view without a model.
 */
public static TreeView getTreeView()
{
    TreeView tv = new TreeView("MyTreeView");
    tv.setNodeLoading(2);
    tv.setUsingURLLinks(false);
    return tv;
}

/**
 * Creates the broadcast tree view for the given server connection.
 */
public static TreeView getTreeView(String server, String user, String password)
{
	BulkEmailServer besIface =null;
		try {
		// The connection is opened and closed at once; a failure is printed, and the tree is still
		// built from the same credentials.
		besIface = BulkEmailClientConnectionFactory.getServerConnection(server, user, password, false);
		besIface.close();
	   } catch (Exception e) {
		e.printStackTrace();
	}

    // this tree view will get constructed with an EmailTreeNode as the root node;
    // child nodes are loaded on demand
    TreeView tv = new TreeView("BroadcastTree");
    tv.setNodeLoading(2);
    tv.setUsingURLLinks(true);
    NodeObject o = new NodeObject(server, user, password);
    EmailTreeNode root = new EmailTreeNode(o);
    DefaultTreeModel model = new DefaultTreeModel(root);
    tv.setModel(model);
    return tv;
}


boolean _isLoaded = false;
NodeObject obj;
}
