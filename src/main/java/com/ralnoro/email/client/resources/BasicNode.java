/*
 * Provides a Swing tree node for a resource console that stores each node's selected and expanded
 * state in user Preferences, keyed by the chain of node names from the root. Mouse press, release
 * and click handlers send popup triggers either to a node popup, when the event comes from a JTree
 * row for this node, or to a general popup. Both popups, the icons, refresh and close do nothing
 * here. Group and resource actions prompt through JOptionPane or dialogs, then call the
 * BulkEmailServer passed in. Upload and export give a ProgressDialog the method name
 * addFilesImmediate or doResourceExport plus an argument array, with a ResParms carrying server,
 * group and console.
 */
package com.ralnoro.email.client.resources;

import com.ralnoro.email.client.BroadcastSelector;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.ebtool.ebUpdateCommand;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.ClientFileChooser;
import com.ralnoro.visuals.common.FileTypeFilter;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLCommandEvent;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class BasicNode extends DefaultMutableTreeNode implements
        ResourceNode {
    /**
     * Localized texts looked up by key for every dialog title, prompt and button label below.
     */
    Properties m_props = EmailServerClientUtils.getProperties();

    private static final long serialVersionUID = 1L;

    public BasicNode() {
        super();
    }

    /**
     * Records selected=true in this node's preference node and flushes it at once; any Preferences
     * failure is swallowed, so the console never sees an exception from here.
     */
    public void activateNode(ResourceConsole console) throws Exception {
        try {
            getNodePreferences().putBoolean("selected", true);
            getNodePreferences().flush();
        } catch (Exception e) {
        }
    }

    public void deactivateNode(ResourceConsole console) throws Exception {
        try {
            getNodePreferences().putBoolean("selected", false);
            getNodePreferences().flush();
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as activateNode, for the expanded flag; collapseNode writes false.
     */
    public void expandNode(ResourceConsole console) throws Exception {
        try {
            getNodePreferences().putBoolean("expanded", true);
            getNodePreferences().flush();
        } catch (Exception e) {
        }
    }

    /**
     * Failures are swallowed here too, including any from the selection check after the flag is
     * written.
     */
    public void collapseNode(ResourceConsole console) throws Exception {
        try {
            getNodePreferences().putBoolean("expanded", false);
            getNodePreferences().flush();
            if (getTreePath().isDescendant(console.getTree().getSelectionPath())) {
                // selected node is hidden by a collapse - set
                // the selection to the parent of the collapsed node (this node)
                console.getTree().setSelectionPath(getTreePath());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Empty hook: refresh, the icon getters (all null) and close have no behavior in this class.
     */
    public void refresh(ResourceConsole console) throws Exception {
    }

    public Icon getCloseIcon() {
        return null;
    }

    public Icon getLeafIcon() {
        return null;
    }

    public Icon getOpenIcon() {
        return null;
    }

    public void close() {
    }

    /**
     * Default response to any command: a warning dialog quoting the command name, with no other
     * effect.
     */
    public void processCommand(XMLCommandEvent event) {
        String command = event.getCommand();
        JOptionPane.showMessageDialog(null, "'" + command
                + "' command not implemented yet.", Utils.warningString(),
                JOptionPane.WARNING_MESSAGE);

    }

    /**
     * Swing reports the popup trigger on press on some platforms and on release on others, so
     * clicked, pressed and released all repeat the same check. From a JTree, only a row whose last
     * path component is this node opens the node popup; a click on empty tree space (null path)
     * does nothing; any other source opens the general popup.
     */
    public void mouseClicked(MouseEvent e) {
        if (e.getSource() instanceof JTree) {
            JTree t = (JTree) e.getSource();
            TreePath p = t.getPathForLocation(e.getX(), e.getY());
            if ((p != null) && (p.getLastPathComponent() == this)) {
                if (e.isPopupTrigger()) {
                    displayNodePopup(e);
                }
            }
        } else if (e.isPopupTrigger()) {
            displayPopup(e);
        }
    }

    public void mouseEntered(MouseEvent e) {

    }

    public void mousePressed(MouseEvent e) {
        if (e.getSource() instanceof JTree) {
            JTree t = (JTree) e.getSource();
            TreePath p = t.getPathForLocation(e.getX(), e.getY());
            if ((p != null) && (p.getLastPathComponent() == this)) {
                if (e.isPopupTrigger()) {
                    displayNodePopup(e);
                }
            }
        } else if (e.isPopupTrigger()) {
            displayPopup(e);
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (e.getSource() instanceof JTree) {
            JTree t = (JTree) e.getSource();
            TreePath p = t.getPathForLocation(e.getX(), e.getY());
            if ((p != null) && (p.getLastPathComponent() == this)) {
                if (e.isPopupTrigger()) {
                    displayNodePopup(e);
                }
            }
        } else if (e.isPopupTrigger()) {
            displayPopup(e);
        }
    }

    public void mouseExited(MouseEvent e) {
    }

    public void setCommandItemsState() {
    }
    
    /**
     * Cached preference node. Once set it is returned as is, so a later rename or move of this
     * node does not change which preference node it uses.
     */
    private Preferences m_prefs = null;

    /**
     * Joins each node's toString from the root with "/", e.g. root "Resources" and child "Images"
     * give "Resources/Images" under this package's node. A "/" inside a name adds an extra level.
     * An empty name makes the path invalid or, as the root, absolute. If Preferences rejects the
     * path, the stack trace is printed and the shared package node is cached instead, so such
     * nodes all share one set of flags.
     */
    public Preferences getNodePreferences() {
    	try {
	    	if (m_prefs == null) {
	    	    Preferences base = Preferences.userNodeForPackage(BasicNode.class);
	    	    TreeNode[] node_path = getPath();
	    	    String path_str = "";
	    	    for (int i=0; i<node_path.length; i++)
	    	        path_str += node_path[i].toString() + ((i != node_path.length-1)? "/" : "");
	    	    m_prefs = base.node(path_str);
	    	}
        } catch (Exception e) {
        	e.printStackTrace();
            m_prefs = Preferences.userNodeForPackage(BasicNode.class);
        }
        return m_prefs;
    }
    
    /**
     * Builds the same path as getNodePreferences so it empties the same preference node. clear()
     * removes that node's keys, not its child nodes; errors are ignored.
     */
    public static void clearNodePreferences(DefaultMutableTreeNode node) {
        try {
            Preferences base = Preferences.userNodeForPackage(BasicNode.class);
            TreeNode[] node_path = node.getPath();
            String path_str = "";
            for (int i=0; i<node_path.length; i++)
                path_str += node_path[i].toString() + ((i != node_path.length-1)? "/" : "");
            base.node(path_str).clear();
        } catch (Exception e) {
            // do nothing. not a critical operation
        }
    }

    /**
     * A new root-to-this-node path, used by collapseNode to test and reset the selection.
     */
    public TreePath getTreePath() {
        return new TreePath(getPath());
    }

    public void displayPopup(MouseEvent e) {
    }

    public void displayNodePopup(MouseEvent e) {
    }

    /**
     * A null choices array makes the dialog a text field prefilled with the default text. Cancel
     * returns null and aborts. The input is trimmed, and an empty name is still sent to the
     * server, whose errors appear in an exception dialog.
     */
    public void newGroup(Component parent, BulkEmailServer s, ResourceGroup g) {
        Object[] possibilities = null;
        String newGroup = (String) JOptionPane.showInputDialog(parent,
                m_props.getProperty("NewResGroupName.txt"), m_props
                        .getProperty("NewResGroup.txt"),
                JOptionPane.PLAIN_MESSAGE, null, possibilities, m_props
                        .getProperty("NewGroupDefaultText.txt"));
        if (newGroup == null) {
            return;
        }
        newGroup = newGroup.trim();
        try {
            s.createResourceGroup(g, newGroup);
        } catch (Exception exc) {
            EmailServerClientUtils.postExceptionDialog(parent, exc);
        }
    }

    /**
     * "No" is the default button. Only the first option (index 0, equal to YES_OPTION) removes the
     * group; "No" or closing the dialog (-1) leaves it.
     */
    public void deleteGroup(Component parent, BulkEmailServer s, ResourceGroup g) {
        try {
            Object[] options = new Object[2];
            options[0] = new String(m_props.getProperty("Yes.txt"));
            options[1] = new String(m_props.getProperty("No.txt"));
            int n = JOptionPane.showOptionDialog(parent,
                    EmailServerClientUtils.formatMessage("DeleteGroup2.txt",
                            g.getName()), m_props
                            .getProperty("DeleteBroadcastGroup.txt"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, options, options[1]);
            if (n == JOptionPane.YES_OPTION) {
                s.removeResourceGroup(g);
            }
        } catch (Exception e) {
            EmailServerClientUtils.postExceptionDialog(parent, e);
        }
    }

    /**
     * Argument bundle for the methods run by ProgressDialog: addFiles sets all three fields, while
     * exportResource leaves g null.
     */
    private class ResParms {
        public BulkEmailServer s;

        public ResourceGroup g;

        public ResourceConsole console;
    }

    /**
     * The group path defaults to a single backslash when getResourceGroup() is null, as it always
     * is in this class. If the dialog is confirmed, the copy is made by opening a server stream on
     * the source file's URL and creating a new file from it in the chosen group under the chosen
     * name.
     */
    public void duplicateResource(ResourceConsole console, RemoteFile rf) {
        try {
            String gp = "\\";
            if (this.getResourceGroup() != null) {
                gp = this.getResourceGroup().getGroupPath();
            }
            DuplicateDialog dlg = new DuplicateDialog(console.getFrame(), console.getServerInterface(), rf, rf.getName(),gp);
            if (dlg.post()) {
                BulkEmailServerRemoteStream stream = console.getServerInterface().getServerStream(rf.getUrl());
                console.getServerInterface().createResourceFile(
                        dlg.getResourceGroup(), dlg.getResourceName(), stream);
            }
        } catch (Exception e) {
            EmailServerClientUtils.postExceptionDialog(console.getFrame(), e);
        }
    }

    public void exportResource(ResourceConsole console, Component parent,
            BulkEmailServer s, RemoteFile rf) {
        try {
            long filter = 0;
            if (rf.getType().equalsIgnoreCase("mhtml")) {
                filter = 8L;
            } else {
                filter = 9L;
            }
            BroadcastSelector dlg = new BroadcastSelector(console.getFrame(), s, null, filter);
            dlg.setDialogTitle(m_props.getProperty("ExportTitle.txt"));
            // pick a resource message
            String key = "HTML.Export.Message.txt";
            if (rf.getType().equalsIgnoreCase("link")) {
                key = "HTML.Export.Message.txt";
            } else if (rf.getMimeType().equalsIgnoreCase("text/plain")) {
                key = "TEXT.Export.Message.txt";
            } else if (rf.getType().equalsIgnoreCase("mhtml")) {
                key = "WAP.Export.Message.txt";
            }
            dlg.setDialogMessage(EmailServerClientUtils.formatMessage(key, rf
                    .getResourcePath()));
            dlg.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            if (dlg.post()) {
                BulkEmailBroadcast b = dlg.getSelectedBroadcast();
                // A broadcast that has already run (last execution time above zero) needs
                // confirmation; "Yes" is the default, and any other answer ends the export.
                if (b.getLastExecutionTime() > 0) {
                    Object[] options = new Object[2];
                    options[0] = new String(m_props.getProperty("Yes.txt"));
                    options[1] = new String(m_props.getProperty("No.txt"));
                    int n = JOptionPane.showOptionDialog(console.getFrame(),
                            EmailServerClientUtils.formatMessage("EditIt.txt", b
                                    .getName()), m_props
                                    .getProperty("EditBroadcast.txt"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE, null, options,
                            options[0]);
                    if (n != JOptionPane.YES_OPTION) {
                        return;
                    }
                }
                String msg = EmailServerClientUtils.formatMessage(
                        "ExportMessage.txt", rf.getResourcePath());
                String tit = m_props.getProperty("ExportTit.txt");
                ProgressDialog m_OpRequestUI = new ProgressDialog(parent, msg);
                m_OpRequestUI.setTitle(tit);
                m_OpRequestUI.setDelayBeforeProgressCancelDialog(100);
                // Entries are in the order of doResourceExport's parameters (progress dialog,
                // selector, parms, file, key), and the method is named by string, so any rename or
                // reordering must be mirrored here.
                Object[] plist = new Object[5];
                plist[0] = m_OpRequestUI;
                ResParms p = new ResParms();
                p.s = s;
                p.console = console;
                plist[1] = dlg;
                plist[2] = p;
                plist[3] = rf;
                plist[4] = key;
                m_OpRequestUI.exec(this, "doResourceExport", plist);
            }
        } catch (Exception e) {
            EmailServerClientUtils.postExceptionDialog(parent, e);
        }

    }

    public void addFiles(ResourceConsole console, Component parent,
            BulkEmailServer s, ResourceGroup g, Vector types) {
        try {
            int returnVal = 0;
            // With a type list, the all-files filter is switched off and each entry's toString
            // becomes one filter; with null, only all-files is offered.
            JFileChooser chooser = new ClientFileChooser(this);
            chooser.setAcceptAllFileFilterUsed(true);
            chooser.setDialogTitle(m_props.getProperty("AddFilesTit.txt"));
            chooser.setMultiSelectionEnabled(true);
            if (types != null) {
                chooser.setAcceptAllFileFilterUsed(false);
                for (int i = 0; i < types.size(); i++) {
                    FileTypeFilter filter = new FileTypeFilter(types.get(i)
                            .toString());
                    chooser.addChoosableFileFilter(filter);
                }
            }
            returnVal = chooser.showOpenDialog(parent);
            if (returnVal != JFileChooser.APPROVE_OPTION) {

                return;
            }
            File[] files = chooser.getSelectedFiles();
            if ((files == null) || (files.length == 0)) {
                return;
            }
            // The first message shows the first file as "1" of the total; addFilesImmediate
            // rewrites it for each file.
            String msg = EmailServerClientUtils.formatMessage(
                    "UploadProgressMsg.txt", files[0].getName(), "1",
                    Integer.toString(files.length));
            String tit = m_props.getProperty("UploadProgressTit.txt");
            ProgressDialog m_OpRequestUI = new ProgressDialog(parent, msg);
            m_OpRequestUI.setTitle(tit);
            m_OpRequestUI.setDelayBeforeProgressCancelDialog(100);
            // Order matches addFilesImmediate(ProgressDialog, File[], ResParms), the method named
            // by string below.
            Object[] plist = new Object[3];
            plist[0] = m_OpRequestUI;
            ResParms p = new ResParms();
            p.g = g;
            p.s = s;
            p.console = console;
            plist[1] = files;
            plist[2] = p;
            m_OpRequestUI.exec(this, "addFilesImmediate", plist);
        } catch (Exception e) {
            EmailServerClientUtils.postExceptionDialog(parent, e);
        }
    }

    /**
     * The prompt is prefilled with the current name; Cancel (null) aborts, otherwise the trimmed
     * text goes to the server as is.
     */
    public void renameGroup(Component parent, BulkEmailServer s, ResourceGroup g) {
        try {
            Object[] possibilities = null;
            String newGroup = (String) JOptionPane.showInputDialog(parent,
                    m_props.getProperty("RenameGroup.txt"), m_props
                            .getProperty("RenameGroup.txt"),
                    JOptionPane.PLAIN_MESSAGE, null, possibilities, g.getName());
            if (newGroup == null) {
                return;
            }
            newGroup = newGroup.trim();
            s.renameResourceGroup(g, newGroup);
        } catch (Exception e) {
            EmailServerClientUtils.postExceptionDialog(parent, e);
        }
    }

    /**
     * The dialog does all the work; only its construction and post are guarded here.
     */
    public void addUrl(Component parent, BulkEmailServer s, ResourceGroup g) {
        try {
            AddURLDialog dlg = new AddURLDialog(EmailServerClientUtils
                    .getParentFrame(parent), s, g);
            dlg.post();
        } catch (Exception e) {
            EmailServerClientUtils.postExceptionDialog(parent, e);
        }
    }

    /**
     * These values equal indexes in the replace prompt's options (0 Yes, 1 Yes to all, 2 No, 3 No
     * to all, 4 Cancel), so the index JOptionPane returns is stored directly in existsAction.
     */
    private int YES = 0;

    private int YES_TO_ALL = 1;

    private int NO_TO_ALL = 3;

    /**
     * For more than one file, the server's loading flag is raised before the loop and lowered
     * after it, then a single ResGroupUpdate notification is sent whose Group comes from
     * getResourceGroup(), not parms.g. A failure on one file shows an exception dialog, and the
     * loop goes on to the next file.
     */
    public void addFilesImmediate(ProgressDialog pdlg, File[] files,
            ResParms parms) {
        Component p = parms.console.getFrame();
        int existsAction = YES;
        try {
            if (files.length > 1) {
                parms.s.setResourceLoading(true);
            }
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (f != null) {
                    // Checked for every file, even after an "all" answer, because it decides
                    // between create and update.
                    boolean fileExists = exists(parms.s, parms.g, f.getName());
                    // The prompt appears only while no "to all" answer is stored. The progress
                    // dialog is disposed so the prompt is not hidden, and it is shown again below.
                    if ((existsAction != YES_TO_ALL)
                            && (existsAction != NO_TO_ALL) && (fileExists)) {
                        pdlg.dispose();
                        String[] options = new String[5];
                        options[0] = m_props.getProperty("Yes.txt");
                        options[1] = m_props.getProperty("Yes2All.txt");
                        options[2] = m_props.getProperty("No.txt");
                        options[3] = m_props.getProperty("No2All.txt");
                        options[4] = EmailServerClientUtils.cancelString();
                        int sel = JOptionPane.showOptionDialog(p,
                                EmailServerClientUtils.formatMessage(
                                        "ReplaceResource.txt", f.getName()),
                                m_props.getProperty("ResourceExists.txt"),
                                JOptionPane.YES_NO_CANCEL_OPTION,
                                JOptionPane.WARNING_MESSAGE, null, options,
                                "Cancel");
                        // Index 4 is Cancel; breaking still reaches the loading-flag reset after
                        // the loop.
                        if (sel == 4) {
                            // stop uploading, but still reset the loading state below
                            break;
                        }
                        // "No" (2) or closing the dialog (-1) skips just this file and prompts
                        // again for the next existing one.
                        existsAction = sel;
                    }
                    try {
                        pdlg.show();
                        String msg = EmailServerClientUtils.formatMessage(
                                "UploadProgressMsg.txt", f.getName(), Integer
                                        .toString(i + 1), Integer
                                        .toString(files.length));
                        pdlg.setMessage(msg);
                        FileInputStream inStream = new FileInputStream(f);
                        try {
                        BulkEmailServerRemoteStreamImpl rstream = new BulkEmailServerRemoteStreamImpl(
                                inStream);
                        // New files are always created, whatever the stored answer. Example: a
                        // (exists), b (new), c (exists) with "No to all" at a: a is skipped, b is
                        // created, c is skipped without a prompt.
                        if (!fileExists) {
                            parms.s.createResourceFile(parms.g, f.getName(),
                                    rstream);
                        } else if ((existsAction == YES_TO_ALL)
                                || (existsAction == YES)) {
                            parms.s.updateResourceFile(parms.g, f.getName(),
                                    rstream);
                        }
                        } finally {
                            // Closes the local file after the server call returns or throws.
                            inStream.close();
                        }
                    } catch (Exception ouch) {
                        pdlg.dispose();
                        EmailServerClientUtils.postExceptionDialog(p, ouch);
                    }
                }
            }
        } catch (Exception e) {
            pdlg.dispose();
            EmailServerClientUtils.postExceptionDialog(p, e);
        }
        // Runs after normal completion, Cancel or an outer exception alike; single-file uploads
        // skip it, matching the flag set before the loop.
        try {
            if (files.length > 1) {
                parms.s.setResourceLoading(false);
                Properties plist = new Properties();
                plist.put("Group", this.getResourceGroup());
                parms.s.fireServerNotification("ResGroupUpdate", plist);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: group path "\\Images" and file "logo.gif" look up "\\Images\\logo.gif". Any
     * exception from the lookup, not only a missing file, counts as not existing.
     */
    private boolean exists(BulkEmailServer s, ResourceGroup g, String file) {
        try {
            String path = g.getGroupPath() + "\\" + file;
            s.getResourceFile(path);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void refreshView(ResourceConsole console) throws Exception {

    }

    /**
     * Null in this class, which drives the backslash default in duplicateResource and the Group
     * sent after uploads.
     */
    public ResourceGroup getResourceGroup() {
        return null;
    }

    /**
     * The URL defaults to the resource's test URL. For a "link" resource, the linked file's
     * content is read as UTF-8 and used as the URL instead. The key chosen in exportResource
     * selects HTML, text or, for any other key, mobile update. The encoding comes from the
     * TextEncoding property (default UTF-8), and Boolean.getBoolean is true only if the system
     * property VarPassingOverride equals "true", ignoring case.
     */
    public void doResourceExport(ProgressDialog pdlg, BroadcastSelector dlg,
            ResParms parms, RemoteFile rf, String key) {
        try {
            BulkEmailBroadcast b = dlg.getSelectedBroadcast();
            String url = rf.getResourceTestUrl(parms.console
                    .getServerInterface());
            if (rf.getType().equalsIgnoreCase("link")) {
                BulkEmailServerRemoteStream rs = parms.console
                        .getServerInterface().getServerStream(rf.getUrl());
                InputStream is = new BulkEmailServerStreamAdapter(rs);
                url = BulkEmailUtils.getStreamString(is, "UTF-8");
            }
            if (key.equalsIgnoreCase("HTML.Export.Message.txt")) {
                ebUpdateCommand.doHtmlUpdate(parms.console.getServerInterface(),
                        b, url, rf.getProperties().getProperty("TextEncoding",
                                "UTF-8"),
                        Boolean.getBoolean("VarPassingOverride"), true);
            } else if (key.equalsIgnoreCase("TEXT.Export.Message.txt")) {
                ebUpdateCommand.doTextUpdate(parms.console.getServerInterface(),
                        b, url, rf.getProperties().getProperty("TextEncoding",
                                "UTF-8"),
                        Boolean.getBoolean("VarPassingOverride"), true);
            } else {
                ebUpdateCommand.doMobileUpdate(parms.console
                        .getServerInterface(), b, url, rf.getProperties()
                        .getProperty("TextEncoding",
                                "UTF-8"),
                        Boolean.getBoolean("VarPassingOverride"), true);
            }
        } catch (Exception e) {
            pdlg.dispose();
            EmailServerClientUtils.postExceptionDialog(parms.console.getFrame(),
                    e);
        }
    }
    
}
