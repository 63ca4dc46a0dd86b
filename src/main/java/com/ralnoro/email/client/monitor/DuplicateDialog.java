/*
 * Modal dialog asking for the name and target group of a broadcast copy, and whether to start the
 * content wizard on it. A caller builds it with the source broadcast, a suggested name and the
 * current group. It then calls post(), which blocks until the dialog closes, and reads
 * getBroadcastName(), getBroadcastGroup() and getNewContentWizard(). The group list starts with
 * the current group alone; a background thread then walks the server's group tree from the root
 * and appends every other group path. The wizard checkbox starts from the "auto_content_wizard"
 * preference and is written back to it.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.common.SmartComboBox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DuplicateDialog extends ClientDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	Properties m_props = EmailServerClientUtils.getProperties();

    private JLabel nameLabel = null;
    private JTextField nameEntry = null;
    private JLabel groupLabel = null;
    private SmartComboBox groupCombo = null;
    private JButton okButton = null;
    private JButton cancelButton = null;
    private JCheckBox newCB = null;
    private JPanel buttonPanel = null;

    /**
     * Set true only by the OK button; Cancel, Escape and closing the window leave it false, and
     * post() returns it.
     */
    boolean okPressed = false;

    private BulkEmailServer m_server = null;
    private String m_group = null;
    private String m_name = null;

    JDialog parent = null;
    /**
     * Source broadcast; its type decides whether the wizard checkbox is laid out.
     */
    BulkEmailBroadcast m_source = null;

    // Constructs the duplicate dialog, centered over its parent.

    public DuplicateDialog(JFrame parent, BulkEmailServer server,
            BulkEmailBroadcast source, String name, String group) {
        super(parent, true);
        m_source = source;
        m_server = server;
        m_group = group;
        m_name = name;

        initComponents();
        // Enter in the dialog triggers OK through the default button.
        getRootPane().setDefaultButton(okButton);
        setResizable(false);
        // Listeners are attached after initComponents so every component built there is covered;
        // components added later would not get the Escape handling.
        this.addKeyListeners(this, new cKeyHandler());
        this.pack();

        Point start = parent.getLocation();
        Dimension screenSize = parent.getSize();
        Dimension size = getSize();

        // Centers over the parent: a parent at (100, 50) sized 800x600 with a 400x200 dialog gives
        // (100 + 400 - 200, 50 + 300 - 100) = (300, 250). This uses the packed size, so pack()
        // must run first.
        setLocation(start.x + screenSize.width / 2 - size.width / 2, start.y
                + screenSize.height / 2 - size.height / 2);

        // newCB exists only after initComponents, so the preference is applied here, defaulting to
        // checked.
        newCB.setSelected(ContentEditor.m_prefs.getBoolean("auto_content_wizard", true));

    }

    // Initialize the components.

    private void initComponents() {
        GridBagConstraints gbc = new GridBagConstraints();

        setTitle(m_props.getProperty("Duplicate.txt"));

        // Closing the window disposes without touching okPressed, so it counts as a cancel.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                dispose();
            }
        });

        groupLabel = new JLabel(m_props.getProperty("Report.Group.txt"));

        groupCombo = new SmartComboBox("key",
                -9999);
        groupCombo.setMaxWidth(350);
        groupCombo.setPreferredSize(new Dimension(350, groupCombo
                .getPreferredSize().height));

        nameLabel = new JLabel(m_props.getProperty("DuplicateNameColon.txt"));
        nameEntry = new JTextField(35);
        nameEntry.setText(m_name);

        newCB = new JCheckBox(m_props.getProperty("DuplicateWizard.txt"));

        okButton = new JButton(EmailServerClientUtils.okString());
        cancelButton = new JButton(EmailServerClientUtils.cancelString());

        buttonPanel = new JPanel();

        // Make all the buttons the same width.
        Dimension ok_dim = okButton.getPreferredSize();
        Dimension cancel_dim = cancelButton.getPreferredSize();

        // The narrower button takes the wider one's whole preferred size, height included; on
        // equal widths OK takes Cancel's size.
        if (ok_dim.getWidth() > cancel_dim.getWidth()) {
            cancelButton.setPreferredSize(ok_dim);
        } else {
            okButton.setPreferredSize(cancel_dim);
        }

        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        getContentPane().setLayout(new GridBagLayout());

        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 0;
        gbc.gridy = 0;
        getContentPane().add(nameLabel, gbc);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 1;
        gbc.gridy = 0;
        getContentPane().add(nameEntry, gbc);

        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 0;
        gbc.gridy = 1;
        getContentPane().add(groupLabel, gbc);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.insets = new Insets(0, 5, 5, 5);
        gbc.gridx = 1;
        gbc.gridy = 1;
        getContentPane().add(groupCombo, gbc);

        // Next free grid row: it stays 2 when the checkbox is omitted and becomes 3 when it is
        // shown, so the button panel always sits directly below the last row.
        int row = 2;

        // The content wizard option is only offered for broadcast types 4 and 5.
        if (m_source.getType() == BulkEmailConstants.DYNAMIC
                || m_source.getType() == BulkEmailConstants.STATIC) {
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 2;
            gbc.gridheight = 1;
            gbc.insets = new Insets(0, 5, 5, 5);
            gbc.gridx = 0;
            gbc.gridy = row;
            getContentPane().add(newCB, gbc);
            row++;
        }

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 0;
        gbc.gridy = row;
        getContentPane().add(buttonPanel, gbc);

        // Initialize listeners.

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);

        // Runs last, after layout, so the combo is fully set up before the fill thread starts
        // adding to it.
        populateCombo();

    }

    // Populate the group combo box.

    private void populateCombo() {
        // Add the current group first; the others are added in the background.
        groupCombo.setEditable(false);
        // The current group goes in first, so it is the initial selection before the background
        // thread adds more.
        groupCombo.addItem(m_group);

        InitThread it = new InitThread();
        it.start();
    }

    // Shows the dialog modally and stores the wizard preference.

    public boolean post() {
        // show() blocks because the dialog is modal; the checkbox state is saved after it returns,
        // whether the user pressed OK or cancelled.
        show();
        ContentEditor.m_prefs.putBoolean("auto_content_wizard", newCB.isSelected());
        return okPressed;
    }

    // Action handlers.

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            okPressed = true;
            setVisible(false);
            dispose();
        } else if (e.getSource() == cancelButton) {
            okPressed = false;
            setVisible(false);
            dispose();
        }
    }

    //
    // Keyboard handling.
    //

    protected class cKeyHandler extends KeyAdapter {
        public void keyPressed(KeyEvent e) {
            int eKeyCode = e.getKeyCode();

            switch (eKeyCode) {
            case KeyEvent.VK_ESCAPE:
                // Escape disposes without setting okPressed, the same as Cancel.
                dispose();
                break;

            }
        }
    }

    /**
     * Walks the component tree depth first and registers the same handler on every component and
     * nested container, so Escape works wherever focus sits.
     */
    protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
        Component[] aComps = container.getComponents();
        int nComps = aComps.length;

        for (int iComp = 0; iComp < nComps; iComp++) {
            aComps[iComp].addKeyListener(keyHandler);
            if (aComps[iComp] instanceof Container) {
                addKeyListeners((Container) aComps[iComp], keyHandler);
            }
        }
    }

    // Retrieves the selected group.

    public BulkEmailBroadcastGroup getBroadcastGroup() throws Exception {
        // The selected item's string form is the group path passed to the server; the selection
        // starts as the current group.
        String path = groupCombo.getSelectedItem().toString();
      
        return m_server.getBroadcastGroup(path);
	    }

    // Retrieves the broadcast name.

    public String getBroadcastName() {
        // Returns the trimmed name, or an empty string if reading the field throws.
        try {
            return nameEntry.getText().trim();
        } catch (Exception e) {
            return "";
        }
    }

    //
    // Thread used to fill the group combo box with all server groups.
    //

    private class InitThread extends Thread {
        public void run() {
            try {
                // The root group is requested by the path "\\".
                BulkEmailBroadcastGroup root = m_server.getBroadcastGroup("\\");
                getGroups(root);
            } catch (Exception e) {
                // A server error stops the walk, leaving the combo with the groups added so far.
                e.printStackTrace();
            }
        }

        /**
         * Depth-first pre-order: for a root with child A that has child B, it adds the root, then
         * A, then B. Any path equal to the current group, ignoring case, is skipped because that
         * one is already listed first. A null subgroup list ends that branch.
         */
        public void getGroups(BulkEmailBroadcastGroup group) throws Exception {
            String gp = group.getGroupPath();
            if (!gp.equalsIgnoreCase(m_group))
                    groupCombo.addItem(gp);

            Vector v = m_server.getSubGroups(group);
            if (v != null) {
                for (int i = 0; i < v.size(); i++)
                    getGroups((BulkEmailBroadcastGroup) v.get(i));
            }
        }
    }

    public boolean getNewContentWizard() {
        // Live checkbox state, the same value post() saves to the preferences.
        return newCB.isSelected();
    }

}
