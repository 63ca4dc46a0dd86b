package com.ralnoro.email.client.resources;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * This class is a tree transfer handler. It moves resource files and groups into the selected group
 */
public class GroupTreeTransferHandler extends TransferHandler  {

	/**
	 * Constructs new tree transfer handler
	 */
	public GroupTreeTransferHandler(BulkEmailMonitor monitor) {
		m_monitor = monitor;
	}

	/**
	 * Moves the transferred resources into the selected group
	 * @return false if there is no transferable data, true otherwise
	 */

	public boolean importData(JComponent c, Transferable t) {

		Object data = null;
		try {
			// A read failure is reported here, and the null-data message below is then shown as
			// well.
			data = t.getTransferData(m_resource_flavor);
		}
		catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(c, e);
		}
		// Missing data for the resource flavor is treated as a top-level move, which is refused.
		if (data == null) {
			JOptionPane.showMessageDialog(
				EmailServerClientUtils.getParentFrame(c),
				m_props.getProperty("TopLevelMovesBad.txt"),
				m_props.getProperty("Error.txt"),
				JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (c instanceof JTree) {
			m_monitor.setBusy(true);
			BulkEmailServer emailServer = null;
			JTree tree = (JTree) c;
			TreePath path = tree.getSelectionPath();
			// With no selected target node nothing moves, yet true is still returned.
			if (path != null) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
				GroupNode ginfo = (GroupNode) node.getUserObject();
				if (ginfo != null) {
					emailServer = ginfo.getEmailServer();
					try {
						if (data instanceof Vector) {
							Vector list = (Vector) data;
							// The loop stops at the first failure; files moved before it stay
							// moved.
							for (int i = 0; i < list.size(); i++) {
								// Each element's string form is looked up as a resource file,
								// which is then moved into the selected group.
								RemoteFile rf = emailServer.getResourceFile(list.get(i).toString());
								emailServer.moveResourceFile(ginfo.getGroup(), rf);
							}
						}
						else if (data instanceof ResourceGroup) {
							// A single dropped group is moved under the selected group.
							emailServer.moveResourceGroup((ResourceGroup) data, ginfo.getGroup());
						}
					}
					catch (Exception opException) {
						m_monitor.setBusy(false);
						EmailServerClientUtils.postExceptionDialog(c, opException);
					}

				}
			}
		}
		m_monitor.setBusy(false);
		// True once data was read, whether or not any move succeeded.
		return true;
	}
	/**
	 * Returns true if import allowed
	 * @return true if the resource flavor is offered
	 */
	public boolean canImport(JComponent c, DataFlavor[] flavors) {
		return canImportStrings(flavors);
	}

	/**
	 * Returns true if import allowed
	 * @return true if the resource flavor is offered
	 */
	private boolean canImportStrings(DataFlavor[] flavors) {
		// Only the resource flavor shared with ResourceTransferable is accepted; the component is
		// not consulted.
		boolean can = Arrays.asList(flavors).contains(m_resource_flavor);
		return can;
	}
	/**
	 * Returns MOVE as the source action
	 * @return MOVE as the source action
	 */
	public int getSourceActions(JComponent c) {
		return MOVE;
	}
	protected Transferable createTransferable(JComponent c) {
		JTree tree = (JTree) c;
		TreePath path = tree.getSelectionPath();
		if (path != null)
			return null;
		return null;
	}
	private static final long serialVersionUID = 1L;
	public static DataFlavor m_resource_flavor = ResourceTransferable.m_resource_flavor;
	private Properties m_props= EmailServerClientUtils.getProperties();
	private BulkEmailMonitor m_monitor = null;
}
