package com.ralnoro.email.client.report;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.EmailSummaryView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog that renames one summary view on the server. Blank names and names already in the
 * summary list are refused.
 */
public class RenameSummaryDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 1L;
    protected Component m_parent;
    protected JButton okBtn = null;
    protected JButton cancelBtn = null;

    protected JLabel provideNameLabel = null;    
    protected JLabel newNameLabel = null;

    protected JTextField newName = null;
    private BulkEmailServer m_server = null;
    /**
     * Holds EmailSummaryView elements. doOK casts each one.
     */
    private Vector m_summaryList = null;
    private EmailSummaryView m_esv = null;
    private EmailSummaryView summaryView = null;
    protected Properties m_props = EmailServerClientUtils.getProperties();

    public RenameSummaryDialog(JFrame parent, EmailSummaryView esv, BulkEmailServer server, Vector summaryList) {

        super(parent);

        m_parent = (Component) parent;
        m_server = server;
        m_esv = esv;
        m_summaryList = summaryList;

        setResizable(false);
        // Being modal, show() in post() blocks until the dialog is hidden.
        setModal(true);

        initWindow();
    }

    private void initWindow() {

        GridBagConstraints c = new GridBagConstraints();

        // Create the user interface panels

        JPanel buttonPanel = new JPanel();
        JPanel offsetPanel = new JPanel();

        // Create the buttons and labels

        okBtn = new JButton(m_props.getProperty("OK.txt"));
        cancelBtn = new JButton(m_props.getProperty("Cancel.txt"));

        provideNameLabel = new JLabel(m_props.getProperty("ProvideName.txt"));
        newNameLabel = new JLabel(m_props.getProperty("NewName.txt"));

        // Prefilled with the localised name and fully selected, so typing replaces it.
        newName = new JTextField(EmailServerClientUtils.getLocalisedReportName(m_esv.getName()));
        newName.selectAll();
        // Create the main panels

        JPanel mainPanel = new JPanel();

        mainPanel.setLayout(new GridBagLayout());

        // Layout the main panel
        int row = 0;
        int sideMargins = 25;

        // PROVIDE NEW SUMMARY NAME
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, sideMargins, 0, 0);
        mainPanel.add(provideNameLabel, c);
        c.weighty = 1;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 10;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 0, sideMargins);
        // New Name Label
        row++;
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, sideMargins, 0, 0);
        mainPanel.add(newNameLabel, c);

        // New name field
        c.weightx = 10;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 0, sideMargins);
        mainPanel.add(newName, c);

        c.weightx = 1;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10, sideMargins, 5, sideMargins);

        // Layout the button panel (which will always be at the
        // bottom of the content pane

        c = new GridBagConstraints();

        offsetPanel.setLayout(new GridBagLayout());

        c.weightx = 1;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 0, 20);
        offsetPanel.add(buttonPanel, c);
        Dimension ok_dim = okBtn.getPreferredSize();
        Dimension cancel_dim = cancelBtn.getPreferredSize();
        // Both buttons get the wider preferred size so they match.
        if(ok_dim.getWidth() > cancel_dim.getWidth())
            cancelBtn.setPreferredSize(ok_dim);
        else
            okBtn.setPreferredSize(cancel_dim);

        // Add the buttons

        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okBtn);
        buttonPanel.add(cancelBtn);

        // Register for events

        okBtn.addActionListener(this);
        cancelBtn.addActionListener(this);
        // Add the panels to the content pane

        Container contentPane = getContentPane();

        contentPane.add(mainPanel, BorderLayout.CENTER);
        contentPane.add(offsetPanel, BorderLayout.SOUTH);

        // Set window sizes

        setWindowTitle(m_props.getProperty("Rename.txt"));

        setSize(350, 150);

        setLocationRelativeTo(m_parent);

        // Key handling
        addKeyListeners(this, new cKeyHandler());

        // Enter triggers OK.
        getRootPane().setDefaultButton(okBtn);

    }

    private void setWindowTitle(String title) {

        setTitle(title);
    }

    public void setWindowMessage(String msg) {
    }

    public void actionPerformed(ActionEvent e) {

        Object source = e.getSource();

        if (source == okBtn) {
            doOK();
        }
        else if (source == cancelBtn) {
            // Cancel closes without contacting the server.
            setVisible(false);
            dispose();
        }
    }

    protected class cKeyHandler extends KeyAdapter {
        public void keyPressed(KeyEvent e) {
            int eKeyCode = e.getKeyCode();

            switch (eKeyCode) {
                case KeyEvent.VK_ESCAPE : {

                    setVisible(false);
                    dispose();

                    break;
                }
            }
        }
    }

    /**
     * Walks the tree depth first and puts the same handler on every component, nested containers
     * included.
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

    /**
     * A blank name beeps and leaves the dialog open. Otherwise the name is trimmed and compared
     * exactly, case-sensitive, with each view's getName().
     */
    private void doOK() {

        String summaryName = newName.getText();

        if (summaryName == null || summaryName.trim().length() == 0)
            Toolkit.getDefaultToolkit().beep();
        else {
            // Trim the name.
            summaryName = summaryName.trim();
            // Make sure this name is not in use.
            for(int i=0; i<m_summaryList.size(); i++){
                EmailSummaryView tmpEsv = (EmailSummaryView)m_summaryList.get(i);
                String tmpName = tmpEsv.getName();
                if(summaryName.equals(tmpName)){
                    JOptionPane.showMessageDialog(this, 
                                                  m_props.getProperty("UniqueReport.txt"), 
                                                  m_props.getProperty("DuplicateName.txt"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            // rename the summary view
            try {
                m_server.renameSummaryView(m_esv, summaryName);
            }
            catch (Exception e) {                
                EmailServerClientUtils.postExceptionDialog(this, e);
            }
            // close the window.
            setVisible(false);
            dispose();
        }
    }

    public EmailSummaryView getSummaryView() {

        return summaryView;
    }

    public boolean post() {

        boolean execute = true;

        // Blocks here until the dialog is hidden, since it is modal.
        show();

        return execute;
    }

}
