/*
 * Represents the "\images" resource group as a tree node and binds a table listing that group's
 * files. The constructor only loads icons, titles the table border and fixes the allowed image
 * extensions; the node has no children and the table no model until refresh runs. refresh looks
 * the group up on the server, creating it if the lookup throws, adds one GroupNode child per
 * subgroup proxy, and sets a new GroupModel on the table. displayPopup and displayNodePopup set
 * which menu items are enabled before showing the file and group popups.
 */
package com.ralnoro.email.client.resources;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ResourceGroupProxy;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class ImageResources extends GroupNode implements ResourceNode, MouseListener {

	public ImageResources(ResourceConsole console) throws Exception
	{
		m_previewing = true;
		m_console = console;
		// The node is its own user object, so code that reads the selected tree node's user object
		// as a GroupNode, such as GroupTreeTransferHandler.importData, gets this instance and its
		// group.
		setUserObject(this);
		
		m_close_icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/ImageLibraries.gif"));
		m_open_icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/ImageLibrariesOpen.gif"));
		m_res_table.addMouseListener(this);
		// Registering on the whole console tree means this listener receives clicks on every tree
		// node, not only on this one.
		m_console.getTree().addMouseListener(this);
		m_scroll_table.addMouseListener(this);
		Border emptyBorder = BorderFactory.createEtchedBorder();
		TitledBorder title;
		title = BorderFactory.createTitledBorder(emptyBorder,m_props.getProperty("AvailableImages.txt"));
		title.setTitlePosition(TitledBorder.LEFT);
		m_scroll_table.setBorder(title);
		// These lowercase extensions are handed to every subgroup node built in refresh.
		m_allowed_types = new Vector();
		m_allowed_types.add("jpg");
		m_allowed_types.add("jpeg");
		m_allowed_types.add("png");
		m_allowed_types.add("gif");
	}

	public String toString() {
		return m_name;
	}
	
	public void refresh(ResourceConsole console) throws Exception
	{
		unregisterTreeListeners(this, console);
		// Old children are dropped first, so each refresh lists the server's current subgroups
		// instead of adding to the previous ones.
		removeAllChildren();
		BulkEmailServer s = console.getServerInterface();
		// With no server interface, the node stays childless and the table keeps whatever model it
		// had.
		if (s != null) {
			try {
				m_group = s.getResourceGroup("\\images");
			}
			catch (Exception e) {
				e.printStackTrace();
				// Any exception from the lookup is taken as a missing group, which is then created
				// at the root; if creation throws, the exception leaves refresh.
				m_group = s.createResourceGroup(null, "images");
			}
			if (m_group != null) {
				Vector	subs =  s.getResourceSubGroupProxies(m_group);
				for (int i = 0; i < subs.size(); i++) {	
					// Subgroups share this node's icons and allowed extensions and get both flags
					// true, where LinkResources passes null and false, false.
					GroupNode gn = new GroupNode(m_console, (ResourceGroupProxy)subs.get(i), m_open_icon, m_close_icon, m_allowed_types, true, true);
					add(gn);
				}
				// The model is built with a non-null group, so it lists that group's RemoteFile
				// members; MHTML and MIME filtering only happen in GroupModel.refresh, not in its
				// constructor.
				m_model = new GroupModel(console.getServerInterface(),m_group);
				m_res_table.setModel(m_model);
				m_res_table.setDragEnabled(true);
				// Column 0 holds the RemoteFile itself, per GroupModel.getValueAt, so this
				// renderer draws the object rather than a string.
				m_res_table.getColumnModel().getColumn(0).setCellRenderer(new RemoteFileCellRenderer());
			}
		}
	}
	
	public Icon getCloseIcon() {
		return m_close_icon;
	}

	public Icon getLeafIcon() {
		 return m_close_icon;
	}

	public Icon getOpenIcon() {
		 return m_open_icon;
	}
	
	public void displayPopup(MouseEvent e) {
		int selpos = m_res_table.getSelectedRow();
		String web_app_url = ServerProperties.getProperty(m_console.getServerInterface(), "WebAppURL", null);
		// A configured WebAppURL only makes the export item visible; both branches below leave it
		// disabled.
		lpopup.setItemsVisible("export", (web_app_url != null));
		if (selpos != -1) {
			lpopup.setItemsState("openitem",true);
			lpopup.setItemsState("deleteitem",true);
			// Rename and duplicate need exactly one selected row; with two rows selected only
			// open, delete and properties are enabled.
			lpopup.setItemsState("renameitem",m_res_table.getSelectedRowCount()==1);
			lpopup.setItemsState("dup",m_res_table.getSelectedRowCount()==1);
			lpopup.setItemsState("props",true);
			lpopup.setItemsState("export",false);
		}
		else {
			lpopup.setItemsState("openitem",false);
			lpopup.setItemsState("deleteitem",false);
			lpopup.setItemsState("renameitem",false);
			lpopup.setItemsState("dup",false);
			lpopup.setItemsState("props",false);
			lpopup.setItemsState("export",false);
		}
		lpopup.setItemsState("edit",false);
		lpopup.setItemsState("addurl",false);
		lpopup.show(e.getComponent(),e.getX(),e.getY());
	}
	
	public void displayNodePopup(MouseEvent e) {
		gpopup.setItemsState("deletegroup",false);
		gpopup.setItemsState("renamegroup",false);
		gpopup.setItemsState("props",true);
		gpopup.setItemsState("addurl",false);
		gpopup.show(e.getComponent(),e.getX(),e.getY());
	}
	
	private static final long serialVersionUID = 1L;

	private String m_name = m_props.getProperty("ImageNode.txt");
}
