/*
 * Provides a find panel for a dialog that searches the monitor's broadcast explorer tree for a
 * broadcast or group whose chosen field contains the typed text, ignoring case. Enter, Find and
 * Close all go through windowAction, which saves the text and the chosen field to user preferences
 * and queues FindThread, and FindThread calls broadcastFind for field indexes 0 to 4 and groupFind
 * for 5 and 6. Both searches walk the tree depth-first from the root and select the next matching
 * node. The walk state kept in fields between calls lets repeated Find presses step from one match
 * to the next. The start-at-top checkbox decides whether that state is reset first.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.swing.visuals.util.Util;
import com.ralnoro.visuals.common.StaticUtils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * This class allows an end user to input a search
 * string in order to to cause the tree to scroll
 * to the next BulkEmailBroadcast that matches the
 * string specified.
 */

public class FindBroadcastPanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = 1L;
    /**
     * Action command strings put on the text field and buttons and compared in windowAction.
     */
    private String CMD_CLOSE = "Close";
    private String CMD_FIND = "Find";
    private String CMD_CANCEL = "Cancel";
    /**
     * Copied from the start-at-top checkbox at the start of each find; read in searchFor when the
     * walk reaches the current node again.
     */
    private boolean searchFromTop;
    /**
     * mtxt, txt and mkey are scratch values reused for every label in init: the raw property text,
     * the display text Util returns for it, and the mnemonic key code Util returns for it.
     */
    private String mtxt = null;
    private String txt = null;
    private int mkey = 0;
    private JLabel m_errorField;
    private JTextField textField = null;
    private Properties m_props = null;
    private JCheckBox startAtTop = null;
    private JComboBox inCombo = null;
    private JButton findButton = null;
    private JButton closeButton = null;
    /**
     * The order of these entries fixes the combo indexes: 0 to 4 are broadcast fields read by
     * matchFound, and 5 and 6 are group fields read by groupMatchFound and routed by FindThread.
     */
    Vector choices = new Vector();
    /**
     * Static node shared by every panel; holds LastBroadcastFind and SearchInIdx so the last
     * search text and field survive between dialogs.
     */
    private static Preferences m_prefs = Preferences.userNodeForPackage(BulkEmailMonitor.class);
    // stuff for find function
    private JDialog parent = null;
    /**
     * The last node a find selected; the walks compare nodes with it to tell when they have passed
     * the previous match.
     */
    private DefaultMutableTreeNode current = null;
    /**
     * While true, the next match met by the walk is selected; it is set false after a selection
     * and true again once the walk reaches current.
     */
    boolean currentFound = true;
    /**
     * Set when a match is selected so the recursion unwinds at once; the find methods clear it
     * again after a success.
     */
    boolean searchComplete = false;
    private JTree tree = null;
    private BulkEmailMonitor monitor = null;
    private String lastNameEntered = "";
    /**
     * How many matching broadcasts earlier Find presses already consumed. Example: after two
     * presses it is 2, so the third press skips the first two matches and returns the third.
     */
    private int instanceFound = 0; // don't want repeat instances
    /**
     * Running count of matching broadcasts met during one walk; broadcastFind resets it to 0
     * before each walk.
     */
    private int currentInstance = 0; // current instance on "iteration"
    /**
     * False means the walk must first reach the tree's selected node; matches met before that are
     * counted but not returned.
     */
    private boolean startingPointFound = true; // we need to know where the current tree path is

    private int lastSelectedIndex = 0; // last index chosen in search option dropdown
    private BroadcastExplorerView bev = null;

    /**
     * init must run before setDefaultButton because findButton is created there; afterwards Enter
     * anywhere in the dialog presses Find.
     */
    public FindBroadcastPanel(JDialog p, BulkEmailMonitor monitor) {
        parent = p;
        this.monitor = monitor;
        bev = monitor.getBroadcastExplorerView();
        tree = monitor.getBroadcastExplorerView().getTree();
        m_props = EmailServerClientUtils.getProperties();
        init();
        p.getRootPane().setDefaultButton(findButton);
    }

    /**
     * Builds the labels, text field, combo, checkbox and buttons, lays them out, then restores the
     * last text and field from preferences.
     */
    public void init() {
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(new GridBagLayout());

        // find
        mtxt = m_props.getProperty("FindBroadcastLabel.txt");
        txt = Util.getLabelWithoutMnemonic(mtxt);
        mkey = Util.getDisplayedMnemonic(mtxt);
        JLabel findLabel = new JLabel(txt);
        findLabel.setDisplayedMnemonic(mkey);
        textField = new JTextField(40);
        textField.setToolTipText(m_props.getProperty("FindLabel.txt"));
        textField.setActionCommand(CMD_FIND);
        // Enter in the text field sends CMD_FIND through windowAction, like the Find button.
        textField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                windowAction(event);
            }
        });

        // in
        // the list of searchable options
        choices.add(m_props.getProperty("BroadcastName.txt"));
        choices.add(m_props.getProperty("BroadcastDesc.txt"));
        choices.add(m_props.getProperty("ApplicationId.txt"));
        choices.add(m_props.getProperty("BroadcastMoniker.txt"));
        choices.add(m_props.getProperty("BroadcastSubject.txt"));
        choices.add(m_props.getProperty("BroadcastGroupName.txt"));
        choices.add(m_props.getProperty("BroadcastGroupMoniker.txt"));

        inCombo = new JComboBox(choices);
        // The panel listens to the combo so that actionPerformed can reset the match count when
        // the field changes.
        inCombo.addActionListener(this);
        mtxt = m_props.getProperty("SearchIn.txt");
        txt = Util.getLabelWithoutMnemonic(mtxt);
        mkey = Util.getDisplayedMnemonic(mtxt);
        JLabel inLabel = new JLabel(txt);
        inLabel.setDisplayedMnemonic(mkey);

        // A blank label reserves room for the not-found messages set by the find methods.
        m_errorField = new JLabel("            ");

        findLabel.setLabelFor(textField);
        inLabel.setLabelFor(inCombo);

        mtxt = m_props.getProperty("StartAtTop.txt");
        txt = Util.getLabelWithoutMnemonic(mtxt);
        mkey = Util.getDisplayedMnemonic(mtxt);
        startAtTop = new JCheckBox(txt);
        startAtTop.setMnemonic(mkey);
        startAtTop.setToolTipText(txt);

        mtxt = m_props.getProperty("FindNext.txt");
        txt = Util.getLabelWithoutMnemonic(mtxt);
        mkey = Util.getDisplayedMnemonic(mtxt);
        findButton = new JButton(txt);
        findButton.setMnemonic(mkey);
        findButton.setActionCommand(CMD_FIND);
        findButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                windowAction(event);
            }
        });

        closeButton = new JButton(m_props.getProperty("Close.txt"));
        closeButton.setActionCommand(CMD_CLOSE);
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                windowAction(event);
            }
        });

        // Used only as the bottom inset of the command panel.
        int padding = 10;

        // Inner grid that stacks Find above Close in a single column.
        JPanel commandPanel = new JPanel();
        commandPanel.setLayout(new GridBagLayout());

        // The same constraints object is reused for every component, so each block sets every
        // field again rather than inheriting the previous one.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0, 15, 5, 10);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTH;
        commandPanel.add(findButton, gbc);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(5, 15, 5, 10);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.NORTH;
        commandPanel.add(closeButton, gbc);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(10, 10, 5, 0);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        add(findLabel, gbc);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0, 10, 5, 0);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        add(textField, gbc);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(10, 10, 0, 0);
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        add(inLabel, gbc);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0, 10, 5, 0);
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        add(inCombo, gbc);

        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.gridheight = 4;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0, 0, padding, 0);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        // The command panel sits in column 1 across rows 1 to 4, beside the text field, combo
        // label, combo and checkbox.
        add(commandPanel, gbc);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0, 10, 5, 0);
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        add(startAtTop, gbc);

        // Spans both columns so the message label can be as wide as the whole panel.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0, 10, 5, 0);
        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        add(m_errorField, gbc);

        // On each key release other than Enter, saves the trimmed text and enables Find only when
        // the text is non-empty; Enter is left to the action listener.
        textField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() != KeyEvent.VK_ENTER) {
                    boolean state = textField.getText().length() > 0;
                    m_prefs.put("LastBroadcastFind", textField.getText().trim());
                    findButton.setEnabled(state);
                }
            }
        });
        textField.setText(m_prefs.get("LastBroadcastFind", "").trim());
        if (textField.getText() == null || textField.getText().length() == 0) {
            findButton.setEnabled(false);
        }
        else {
            findButton.setEnabled(true);
            // Selecting the restored text lets the first keystroke replace it.
            textField.setSelectionStart(0);
            textField.setSelectionEnd(textField.getText().length());
        }
        // restore what the user last chose in the combo box so
        // they don't have to re-set it each time
        try {
            String searchInIdx = m_prefs.get("SearchInIdx", "0");
            // A stored value that is not a number, or an index outside the seven choices
            // (setSelectedIndex throws for it), falls back to index 0.
            int idx = Integer.parseInt(searchInIdx);
            inCombo.setSelectedIndex(idx);
        }
        catch(Exception e) {
            inCombo.setSelectedIndex(0);
        }
        startAtTop.setSelected(true); // start at beginning of tree

        // we want to put the check in start at the top only when we're not
        // already sitting on the top...tells the user that if they're at the top
        // and they search, they're going to get the first object matching the
        // criteria. If they want to go deeper into the tree, they have to
        // uncheck that box first.
        TreeModel tm = tree.getModel();

        if (tm != null) {
            // The checkbox stays checked only when nothing is selected or the root itself is
            // selected; any other selection unchecks it, so Find continues from that node.
            DefaultMutableTreeNode top = (DefaultMutableTreeNode) tm.getRoot();
            TreePath tp = tree.getSelectionPath();
            if (tp != null) {
                Object o = tp.getLastPathComponent();
                if (o != top) {
                    startAtTop.setSelected(false);
                }
            }
        }
    }

    /**
     * Accepts an ActionEvent or any object whose toString is a command; Cancel and Close dispose
     * the parent dialog.
     */
    private void windowAction(Object actionCommand) {
        String cmd = null;
        if (actionCommand != null) {
            if (actionCommand instanceof ActionEvent) {
                cmd = ((ActionEvent) actionCommand).getActionCommand();
            }
            else {
                cmd = actionCommand.toString();
            }
            if (cmd != null) {
                if (cmd.equals(CMD_CANCEL)) {
                    parent.dispose();
                }
                else if (cmd.equals(CMD_CLOSE)) {
                    parent.dispose();
                }
                else if (cmd.equals(CMD_FIND)) {
                    String searchStr = textField.getText();
                    m_prefs.put("LastBroadcastFind", searchStr);
                    String searchIdx = Integer.toString(inCombo.getSelectedIndex());
                    m_prefs.put("SearchInIdx", searchIdx);
                    // a new string has been entered, start counting from zero
                    if (!lastNameEntered.equalsIgnoreCase(searchStr)) {
                        lastNameEntered = searchStr;
                        instanceFound = 0;
                    }
                    setBusy(true);
                    // invokeLater runs this object's run method on the event dispatch thread; the
                    // thread itself is never started.
                    SwingUtilities.invokeLater(new FindThread());
                }
            }
        }
    }

    /**
     * Runs one search with the controls disabled; any exception ends the search quietly, and focus
     * and the controls are restored afterwards.
     */
    private class FindThread extends Thread {
        public void run() {
            FindBroadcastPanel.this.setBusy(true);
            try {
                if (FindBroadcastPanel.this.inCombo.getSelectedIndex() != 5
                    && FindBroadcastPanel.this.inCombo.getSelectedIndex() != 6) {
                    FindBroadcastPanel.this.broadcastFind();
                }
                else {
                    FindBroadcastPanel.this.groupFind();
                }
            }
            catch (Exception e) {
            }
            FindBroadcastPanel.this.textField.grabFocus();
            FindBroadcastPanel.this.setBusy(false);
            // setBusy(false) has just enabled Find, so this line disables it again when the text
            // is empty.
            FindBroadcastPanel.this.findButton.setEnabled(FindBroadcastPanel.this.textField.getText().length() > 0);
        }
    }
    /**
     * Pre-order walk: each node is tested through its group's members before its children are
     * searched, and the walk stops once searchComplete is set.
     */
    private void searchFor(String searchStr, DefaultMutableTreeNode tn) {
        // find where we are starting from
        // we're looking for BulkEmailBroadcast objects now
        // so we have to find the last selected node

        if (!startingPointFound) {
            // No selection, or a null selected node, makes the search start at once from the root.
            TreePath tp = tree.getSelectionPath();
            if (tp == null) {
                startingPointFound = true;
            }
            else {
                Object o = tp.getLastPathComponent();
                if (o == null) {
                    startingPointFound = true;
                }
                // this is the current selected node.
                DefaultMutableTreeNode startingPointNode = (DefaultMutableTreeNode) o;
                if (tn == startingPointNode) {
                    startingPointFound = true;
                }
            }
        }
        // Every visited node's user object must be a GroupInfo; any other object throws
        // ClassCastException, which ends the search in FindThread.
        GroupInfo gi = (GroupInfo) tn.getUserObject();
        BulkEmailBroadcast beb = broadcastFoundInGroup(gi, searchStr);
        if (startingPointFound && (beb != null)) { // if we found something and we encounter something new
            // First match since the last selection: select and scroll to the node, remember it as
            // current, and finish.
            if (currentFound) {
                TreePath tp = new TreePath(tn.getPath());
                tree.scrollPathToVisible(tp);
                tree.setSelectionPath(tp);
                tree.transferFocus();
                current = tn;
                currentFound = false;
                searchComplete = true;
                m_errorField.setText("                         ");
                bev.selectBroadcast(beb);
                return;
            }
            else {
                // The walk reached the previously selected node again. When not searching from the
                // top, it selects the new broadcast in the explorer view and finishes;
                // currentFound becomes true either way.
                if (tn == current) { // the node we encounter is the same as we have
                    if (!searchFromTop) {
                        bev.selectBroadcast(beb);
                        searchComplete = true;
                    }
                    currentFound = true;
                    return;
                }
                else { // if we get here we are replacing the current node
                    // A matching node other than current is selected, but current is left
                    // unchanged.
                    TreePath tp = new TreePath(tn.getPath());
                    tree.scrollPathToVisible(tp);
                    tree.setSelectionPath(tp);
                    tree.transferFocus();
                    bev.selectBroadcast(beb);
                    searchComplete = true;
                    currentFound = true;
                    return;
                }
            }
        }
        // if we get to here the node we have is a group and we have not
        // yet found the number of occurrences suitable to scroll to.
        // we need to search for child nodes now if they are non-leaf
        for (int j = 0; j < tn.getChildCount(); j++) {
            Object obj = tn.getChildAt(j);
            DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) obj;
            searchFor(searchStr, dmtn);
            if (searchComplete) {
                return;
            }
        }
    }

   /**
     * Resets the instance count when a different search option is chosen.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == inCombo) {
            int idx = inCombo.getSelectedIndex();
            // Choosing the same field again keeps the count, so the next Find still moves on to
            // the next match.
            if (idx != lastSelectedIndex) {
                instanceFound = 0;
                lastSelectedIndex = idx;
            }
        }
    }
    /**
     * Asks the server for the group's members and tests only the BulkEmailBroadcast entries. The
     * first match with currentInstance above instanceFound is returned. Example: with
     * instanceFound 1, the first match makes currentInstance 1 and is skipped; the second makes it
     * 2, raises instanceFound to 2 and is returned. Server errors are printed and give null.
     */
    public BulkEmailBroadcast broadcastFoundInGroup(GroupInfo gi, String searchStrSpecified) {
        try {
            BulkEmailBroadcastGroup gp = gi.getGroup();
            Vector mems = null;
            BulkEmailServer besIface = gi.getEmailServer();

            mems = besIface.getGroupMembers(gp);
            if (mems == null) {
                System.out.println("No group found for " + gi);
                return null;
            }
            for (int i = 0; i < mems.size(); i++) {
                if (mems.get(i) instanceof BulkEmailBroadcast) {
                    BulkEmailBroadcast beb = (BulkEmailBroadcast) mems.get(i);
                    if (matchFound(beb, searchStrSpecified)) {
                        currentInstance++;
                        if (currentInstance > instanceFound) {
                            instanceFound++;
                            // Before the starting point is reached, each match still raises
                            // instanceFound, so matches above the selected node are used up
                            // without being returned.
                            if (startingPointFound) {
                                return beb;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Compares the field picked by the combo, trimmed and upper-cased, against the upper-cased
     * search text as a substring; an empty search text matches every broadcast.
     */
    public boolean matchFound(BulkEmailBroadcast beb, String searchStr) {
        String bebStr = "";
        int idx = inCombo.getSelectedIndex();
        switch (idx) {
            case 0 : // Name
                bebStr = beb.getName().trim().toUpperCase();
                break;
            case 1 : // Description
                bebStr = beb.getDesc().trim().toUpperCase();
                break;
            case 2 : // Application Id
                bebStr = beb.getAppId().trim().toUpperCase();
                break;
            case 3 : // Moniker
                bebStr = beb.getMoniker().trim().toUpperCase();
                break;
            case 4 : // Subject
                bebStr = beb.getSubject().trim().toUpperCase();
                break;
            // Indexes 5 and 6 also land here, but FindThread sends those to groupFind.
            default : // default to name
                bebStr = beb.getName().trim().toUpperCase();
        }
        if (bebStr.indexOf(searchStr.toUpperCase()) > -1) {
            return true;
        }
        else {
            return false;
        }
    }
    /**
     * For each child, searches the child's subtree before testing the child itself, so deeper
     * groups are checked before their parent; the node passed in, such as the root, is never
     * tested.
     */
    private void groupSearchFor(String searchStr, DefaultMutableTreeNode tn) {
        // the node we encounter is a group node not a broadcast node
        for (int j = 0; j < tn.getChildCount(); j++) {
            // see if this node is non-leaf and has children
            // if so we will want to search them.  If not we check string
            // again.
            Object obj = tn.getChildAt(j);
            DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) obj;
            groupSearchFor(searchStr, dmtn);
            if (searchComplete) { // once we find one we are done
                return;
            }
            else {
                // match?
                if (groupMatchFound(dmtn, searchStr)) {
                    // Selects the first match after the last selection and remembers it as
                    // current.
                    if (currentFound) {
                        TreePath tp = new TreePath(dmtn.getPath());
                        tree.scrollPathToVisible(tp);
                        tree.setSelectionPath(tp);
                        tree.transferFocus();
                        current = dmtn;
                        currentFound = false;
                        searchComplete = true;
                        m_errorField.setText("                         ");
                        return;
                    }
                    else {
                        // Passing the previous match makes the next matching node selectable.
                        // Example: with A and B matching and current A, reaching A sets
                        // currentFound, and B is then selected.
                        if (dmtn == current) {
                            currentFound = true;
                        }
                    }
                }
            }
        }
    }
    private boolean groupMatchFound(DefaultMutableTreeNode dmtn, String searchStr) {
        String gStr = "";
        int idx = inCombo.getSelectedIndex();
        switch (idx) {
            case 5 : // Group Name
                // Uses the group's display string from GroupInfo.toString, which may be a
                // localized label rather than the raw name.
                gStr = dmtn.getUserObject().toString().toUpperCase();
                break;
            case 6 : // Group Moniker
                GroupInfo gob = (GroupInfo) dmtn.getUserObject();
                try {
                    // If reading the moniker throws, gStr stays empty, so only an empty search
                    // text matches; other indexes leave it empty too.
                    gStr = gob.getGroup().getMoniker().toUpperCase();
                }
                catch (Exception e) {
                }
                break;
        }
        if (gStr.indexOf(searchStr.toUpperCase()) > -1) {
            return true;
        }
        else {
            return false;
        }
    }
    /**
     * Enables or disables every control together and passes the busy state for this panel to
     * StaticUtils.
     */
    public void setBusy(boolean busy) {
        textField.setEnabled(!busy);
        inCombo.setEnabled(!busy);
        findButton.setEnabled(!busy);
        closeButton.setEnabled(!busy);
        startAtTop.setEnabled(!busy);
        StaticUtils.setBusy((Component) this, busy);
    }
    /**
     * Sends focus straight to the search text field.
     */
    public void requestFocus() {
        textField.grabFocus();
    }
    /**
     * Searching from the top clears the walk state and the consumed-match count. A first search
     * below the top starts from the selected node.
     */
    public void broadcastFind() {
        String searchStr = textField.getText();
        searchFromTop = startAtTop.isSelected();
        TreeModel tm = tree.getModel();
        DefaultMutableTreeNode tn = null;
        if (tm != null) {
            Object o = tm.getRoot();
            tn = (DefaultMutableTreeNode) o;
            if (searchFromTop) {
                current = null;
                currentFound = true;
                searchComplete = false;
                instanceFound = 0;
            }
            currentInstance = 0;
            if (!searchFromTop && (instanceFound == 0)) {
                startingPointFound = false;
            }
            searchFor(searchStr, tn);
            // On a miss it beeps, shows the not-found text and checks start-at-top so the next
            // Find restarts from the root; on a hit it clears searchComplete for the next call.
            if (!searchComplete) {
                getToolkit().beep();
                m_errorField.setText(m_props.getProperty("BroadcastNotFound.txt"));
                startAtTop.setSelected(true);
                return;
            }
            else {
                searchComplete = false;
            }
        }
        else {
            System.out.println(m_props.getProperty("TreeNull.txt"));
        }
        // After a hit, start-at-top is unchecked so the next Find continues past the current
        // match.
        startAtTop.setSelected(false);
    }
    /**
     * Like broadcastFind but does not touch the match counts. It unchecks start-at-top after every
     * attempt, including a miss.
     */
    public void groupFind() {
        String searchStr = textField.getText();
        searchFromTop = startAtTop.isSelected();
        if (searchFromTop) {
            current = null;
            currentFound = true;
            searchComplete = false;
        }
        TreeModel tm = tree.getModel();

        if (tm != null) {
            Object o = tm.getRoot();
            DefaultMutableTreeNode tn = (DefaultMutableTreeNode) o;
            groupSearchFor(searchStr, tn);
            if (!searchComplete) {
                getToolkit().beep();
                m_errorField.setText(m_props.getProperty("GroupNotFound.txt"));
            }
            else {
                searchComplete = false;
            }
        }
        else {
            System.out.println(m_props.getProperty("TreeNull.txt"));
        }
        startAtTop.setSelected(false);
    }
}
