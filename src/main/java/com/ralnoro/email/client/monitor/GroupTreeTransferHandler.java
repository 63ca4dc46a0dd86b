/*
 * Lets group nodes in a Swing JTree be dragged, and lets broadcasts or groups be dropped onto the
 * selected group, with each drop sent as a move call to that group's email server.
 * createTransferable packages the selected node's group for a drag, and canImport accepts data
 * that offers either the broadcast or the group flavor. importData then reads the payload through
 * the broadcast flavor only and acts on its runtime type. The monitor is marked busy while the
 * server calls run. Tree nodes must be DefaultMutableTreeNode instances whose user object is a
 * GroupInfo.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;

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

public class GroupTreeTransferHandler extends TransferHandler
{
	private static final long serialVersionUID = 1L;
	public static DataFlavor m_group_flavor = GroupTransferable.m_group_flavor;
    public static DataFlavor m_broadcast_flavor = BroadcastTransferable.m_broadcasts_flavor;
    private Properties m_props;
    private BulkEmailMonitor m_monitor;

    public GroupTreeTransferHandler(BulkEmailMonitor monitor)
    {
        m_props = EmailServerClientUtils.getProperties();
        m_monitor = null;
        m_monitor = monitor;
    }

    public boolean importData(JComponent c, Transferable transferable)
    {
        // Any failure to extract the broadcast flavor is swallowed and leaves data null, which is
        // then reported as a rejected top-level move.
        Object data = null;
        try
        {
            data = transferable.getTransferData(m_broadcast_flavor);
        }
        catch(Exception exception) { }
        if(data == null)
        {
            JOptionPane.showMessageDialog(EmailServerClientUtils.getParentFrame(c), m_props.getProperty("TopLevelMovesBad.txt"), m_props.getProperty("Error.txt"), 0);
            return false;
        }
        if(c instanceof JTree)
        {
            m_monitor.setBusy(true);
            BulkEmailServer emailServer = null;
            JTree tree = (JTree)c;
            // The drop target is whichever node is currently selected, not the pointer position;
            // with no selection the server calls are skipped and the method falls through to
            // return true.
            TreePath path = tree.getSelectionPath();
            if(path != null)
            {
                DefaultMutableTreeNode cn = (DefaultMutableTreeNode)path.getLastPathComponent();
                GroupInfo ginfo = (GroupInfo)cn.getUserObject();
                if(ginfo != null)
                {
                    emailServer = ginfo.getEmailServer();
                    try
                    {
                        // A Vector is treated as a list of broadcasts, each moved into the target
                        // group in order; a single BulkEmailBroadcastGroup is moved under the
                        // target group; any other type is ignored.
                        if(data instanceof Vector)
                        {
                            Vector v = (Vector)data;
                            // If one move throws, the broadcasts after it in the Vector are not
                            // attempted.
                            for(int i = 0; i < v.size(); i++)
                                emailServer.moveBroadcast(ginfo.getGroup(), (BulkEmailBroadcast)v.get(i));

                        } else
                        if(data instanceof BulkEmailBroadcastGroup)
                            emailServer.moveGroup((BulkEmailBroadcastGroup)data, ginfo.getGroup());
                    }
                    catch(Exception opException)
                    {
                        m_monitor.setBusy(false);
                        EmailServerClientUtils.postExceptionDialog(c, opException);
                    }
                }
            }
        }
        m_monitor.setBusy(false);
        return true;
    }

    public boolean canImport(JComponent c, DataFlavor flavors[])
    {
        return canImportStrings(flavors);
    }

    private boolean canImportStrings(DataFlavor flavors[])
    {
        boolean can = Arrays.asList(flavors).contains(m_broadcast_flavor) || Arrays.asList(flavors).contains(m_group_flavor);
        return can;
    }

    public int getSourceActions(JComponent c)
    {
        // 2 is TransferHandler.MOVE, so drags from this tree are offered only as moves.
        return 2;
    }

    protected Transferable createTransferable(JComponent c)
    {
        JTree tree = (JTree)c;
        TreePath path = tree.getSelectionPath();
        if(path != null)
        {
            DefaultMutableTreeNode cn = (DefaultMutableTreeNode)path.getLastPathComponent();
            GroupInfo ginfo = (GroupInfo)cn.getUserObject();
            // A drag carries the group of the selected node; with no selection the drag has no
            // payload.
            return new GroupTransferable(ginfo.getGroup());
        }
        else
        {
            return null;
        }
    }
}
