/*
 * Shows a modal dialog that lists the ASP provider definitions held by the server's
 * AspProviderManager, with Done, Add, Modify (labelled Edit) and Remove buttons. Each constructor
 * gets the manager from the server, builds the widgets, and enables Modify and Remove only while
 * list entries are selected. Add and Modify open a PropertiesDialog for a new or selected
 * provider, while Remove asks for confirmation and then deletes each selected provider through the
 * manager. All three reload the list from the manager afterwards. post shows the dialog and
 * returns okPressed, which Done sets true and Escape sets false; both then hide the dialog,
 * dispose it and call exitCheck.
 */
package com.ralnoro.email.client.asp;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.asp.AspProvider;
import com.ralnoro.email.rmi.asp.AspProviderManager;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The controlling class for the ASP Definition Manager window. This window
 * consists of a list of the defined ASPs and a set of buttons: DONE, ADD,
 * REMOVE, and MODIFY. The definition of each individual ASP can be seen in this
 * window.
 * <P>
 * The ASP definitions are maintained via the server.
 */
public class AspDefinitionManager extends ClientDialog implements
        ActionListener, ListSelectionListener {
    private static final long serialVersionUID = 1L;

    /**
     * Starts true; only the Escape handler sets it false.
     */
    private boolean okPressed = true;

    /**
     * Used to centre the dialog over its owner.
     */
    private Component m_parent;

    private JPanel mainPanel = null;

    private Properties m_props = EmailServerClientUtils.getProperties();

    private JLabel header = null;

    private JScrollPane scrolledPane = null;

    private JList aspList = null;

    private JPanel buttonPanel = null;

    private JButton okButton = null;

    private JButton addButton = null;

    private JButton removeButton = null;

    private JButton modifyButton = null;

    /**
     * Stays null if getAspProviderManager throws, in which case initWindow is skipped and the
     * widget fields remain null.
     */
    private AspProviderManager aspManager = null;

    private BulkEmailServer m_server = null;

    /**
     * Both constructors do the same work and differ only in the owner type. Any exception from the
     * server call or the window setup is printed, and the dialog is left without its widgets or
     * button states.
     */
    public AspDefinitionManager(Dialog parent, BulkEmailServer besIface) {
        super(parent);
        m_parent = parent;
        m_server = besIface;
        setResizable(false);
        // Because the dialog is modal, the show call in post blocks until Done or Escape hides it.
        setModal(true);
        try {
            aspManager = m_server.getAspProviderManager();
            initWindow();
            setButtonStates();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AspDefinitionManager(Frame parent, BulkEmailServer besIface) {
        super(parent);
        m_parent = parent;
        m_server = besIface;
        setResizable(false);
        setModal(true);
        try {
            aspManager = m_server.getAspProviderManager();
            initWindow();
            setButtonStates();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters here. addKeyListeners walks only the components that exist when it is
     * called, before any widget below is created, which is why aspList gets its own cKeyHandler
     * after populateList.
     */
    private void initWindow() throws Exception {
        EmailServerClientUtils.setLookAndFeel(this);
        mainPanel = new JPanel();
        mainPanel.setPreferredSize(new Dimension(500, 425));
        Container contentPane = getContentPane();
        setWindowTitle();
        setSize(new Dimension(400, 240));
        setLocationRelativeTo(m_parent);
        addKeyListeners(this, new cKeyHandler());
        header = new JLabel(m_props.getProperty("AspProviderDefinitions.txt"));
        aspList = new JList();
        aspList.setCellRenderer(new AspRenderer());
        aspList.addListSelectionListener(this);
        scrolledPane = new JScrollPane(aspList);
        scrolledPane.setPreferredSize(new Dimension(350, 150));
        buttonPanel = new JPanel();
        okButton = new JButton(m_props.getProperty("DoneOption.txt"));
        addButton = new JButton(m_props.getProperty("SMTP.Add.txt"));
        removeButton = new JButton(m_props.getProperty("SMTP.Remove.txt"));
        modifyButton = new JButton(m_props.getProperty("SMTP.Edit.txt"));
        okButton.addActionListener(this);
        removeButton.addActionListener(this);
        addButton.addActionListener(this);
        modifyButton.addActionListener(this);
        layoutWidgets();
        populateList();
        aspList.addKeyListener(new cKeyHandler());
        contentPane.add(mainPanel, BorderLayout.NORTH);
    }

    /**
     * The three buttons stack in column 0 of buttonPanel. mainPanel then has the header in row 0,
     * a separator across two columns in row 1, and the list beside the buttons in row 2. The same
     * constraints object is reused without a reset, so weightx stays 1 until it is set to 10.
     */
    protected void layoutWidgets() {
        GridBagConstraints c = new GridBagConstraints();
        int row = 0;
        c.weightx = 1.;
        int leftOffset = 35;
        buttonPanel.setLayout(new GridBagLayout());
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 5, 0);
        buttonPanel.add(addButton, c);
        row++;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 5, 0);
        buttonPanel.add(modifyButton, c);
        row++;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 5, 0);
        buttonPanel.add(removeButton, c);
        // The row counter restarts because mainPanel uses its own grid, separate from
        // buttonPanel's.
        row = 0;
        mainPanel.setLayout(new GridBagLayout());
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        // The near-zero weighty on the header and separator rows sends almost all extra height to
        // row 2.
        c.weighty = .0001;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(20, leftOffset, 10, 10);
        mainPanel.add(header, c);
        JSeparator separator = new JSeparator();
        row++;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = .0001;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10, leftOffset, 10, 20);
        mainPanel.add(separator, c);
        row++;
        c.weightx = 10.;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weighty = 1.;
        // fill NONE keeps the list's scroll pane at its preferred 350x150 size, whatever space row
        // 2 gets.
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(10, leftOffset, 10, 5);
        mainPanel.add(scrolledPane, c);
        c.weightx = 1.;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.NORTHEAST;
        c.weighty = 1.;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(30, 5, 20, 40);
        mainPanel.add(buttonPanel, c);
    }

    /**
     * removeAll clears child components, not list items; setListData replaces the entries. If the
     * manager call throws, the previous entries stay.
     */
    private void populateList() {
        aspList.removeAll();
        try {
            aspList.setListData(aspManager.getAspProviders());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing title text leaves the dialog untitled instead of stopping initWindow.
     */
    private void setWindowTitle() {
        try {
            setTitle(m_props.getProperty("AspProviderDefinitionsManager.txt"));
        } catch (Exception e) {
        }
    }

    public void doOK() {
        okPressed = true;
        setVisible(false);
        dispose();
        EmailServerClientUtils.exitCheck();
    }

    protected class cKeyHandler extends KeyAdapter {
        // Closes the dialog when Esc is pressed
        public void keyPressed(KeyEvent e) {
            int eKeyCode = e.getKeyCode();
            switch (eKeyCode) {
                case KeyEvent.VK_ESCAPE:
                    okPressed = false;
                    setVisible(false);
                    dispose();
                    EmailServerClientUtils.exitCheck();
                    break;
            }
        }
    }

    /**
     * Walks the tree depth-first and attaches the same handler instance to every component,
     * containers included. Since every Swing component is a Container, nested children are reached
     * too.
     */
    protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
        // Get all the components in this container...
        Component[] aComps = container.getComponents();
        int nComps = aComps.length;
        for (int iComp = 0; iComp < nComps; iComp++) {
            // Add this...
            aComps[iComp].addKeyListener(keyHandler);
            if (aComps[iComp] instanceof Container) { // ...and any
                // sub-containers...
                addKeyListeners((Container) aComps[iComp], keyHandler);
            }
        }
    }

    /**
     * Returns true after Done and false after Escape.
     */
    public boolean post() {
        show();
        return okPressed;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            doOK();
        } else if (e.getSource() == modifyButton) {
            doEdit();
        } else if (e.getSource() == removeButton) {
            doRemove();
        } else if (e.getSource() == addButton) {
            doAdd();
        }
    }

    /**
     * The new provider object comes from the manager and is passed with flag true. The list is
     * reloaded after show returns, whether or not the provider was saved.
     */
    public void doAdd() {
        try {
            PropertiesDialog propDialog = new PropertiesDialog(this, aspManager,
                    aspManager.newAspProvider(), true);
            propDialog.show();
            populateList();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Opens one dialog per selected provider, in selection order. A failure on one is printed and
     * the loop moves on. The list is reloaded even when nothing was selected.
     */
    public void doEdit() {
        Object[] selections = aspList.getSelectedValues();
        if (selections.length > 0) {
            for (int i = 0; i < selections.length; i++) {
                AspProvider ap = (AspProvider) selections[i];
                try {
                    PropertiesDialog propDialog = new PropertiesDialog(this,
                            aspManager, ap, false);
                    propDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        populateList();
    }

    /**
     * One confirmation covers all selected providers. YES_OPTION is 0, the index of options[0],
     * the Yes button. Choosing No (1) or closing the prompt (CLOSED_OPTION, -1) removes nothing.
     */
    public void doRemove() {
        Object[] selections = aspList.getSelectedValues();
        if (selections.length > 0) {
            Object[] options = new Object[2];
            options[0] = m_props.getProperty("Yes.txt");
            options[1] = m_props.getProperty("No.txt");
            int n = JOptionPane.showOptionDialog(this, m_props
                    .getProperty("DeleteAspDefinition.txt"), m_props
                    .getProperty("DeleteConfirmation.txt"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, options, // the titles of buttons
                    options[0]); // default button title

            if (n == JOptionPane.YES_OPTION) {
                for (int i = 0; i < selections.length; i++) {
                    AspProvider ap = (AspProvider) selections[i];
                    try {
                        aspManager.removeAspProvider(ap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        populateList();
    }

    /**
     * Remove and Modify need a selection; Add and Done are never disabled here.
     */
    public void setButtonStates() {
        int[] selections = aspList.getSelectedIndices();
        if (selections.length > 0) {
            removeButton.setEnabled(true);
            modifyButton.setEnabled(true);
        } else {
            removeButton.setEnabled(false);
            modifyButton.setEnabled(false);
        }
    }

    public void valueChanged(ListSelectionEvent e) {
        setButtonStates();
    }

    public JPanel getMainPanel() {
        return mainPanel;
    }

    /**
     * Standalone launcher. The (JFrame) null cast selects the Frame constructor. After Escape,
     * post returns false and main returns without System.exit; after Done, the process exits with
     * status 1.
     */
    public static void main(String[] args) {
        try {
            BulkEmailServer besIface = BulkEmailClientConnectionFactory
                    .getServerConnection("mailserver.example", "USERNAME", "PASSWORD",
                            false);
            AspDefinitionManager editorDialog = new AspDefinitionManager(
                    (JFrame) null, besIface);
            boolean okPressed = editorDialog.post();
            if (!okPressed) {
                return;
            }
            editorDialog.dispose(); // Release any resources now.
            System.exit(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
