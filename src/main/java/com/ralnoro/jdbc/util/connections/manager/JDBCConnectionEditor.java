package com.ralnoro.jdbc.util.connections.manager;

import com.ralnoro.jdbc.util.JDBCUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JDialog;

/**
 * Modal dialog around a JDBCConnectionPanel, for adding, editing and removing the named JDBC
 * connections. The panel's OK and Cancel buttons call back doOK and doCancel.
 */
public class JDBCConnectionEditor extends JDialog {
    private static final long serialVersionUID = 1L;

    private JDBCConnectionPanel m_panel = null;
    private ResourceBundle m_bundle = JDBCUtils.getResourceBundle();

    /**
     * Set only by doOK, after the panel saved its modifications; post() returns it.
     */
    private boolean m_ok = false;

    public JDBCConnectionEditor(Frame parent, String name, boolean newConnection) throws Exception {
        super(parent, true);
        m_panel = new JDBCConnectionPanel(this, name, newConnection);
        setTitle(m_bundle.getString("JDBCConnections.txt"));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(m_panel, BorderLayout.CENTER);
        setSize(m_panel.getCalculatedSize());
        // Closing the window counts as Cancel.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLocationRelativeTo(parent);
    }

    /**
     * Shows the dialog and blocks until it closes.
     * @return true when it was closed with OK
     */
    public boolean post() {
        m_ok = false;
        setVisible(true);
        return m_ok;
    }

    public void doOK() {
        m_ok = true;
        setVisible(false);
        dispose();
    }

    public void doCancel() {
        setVisible(false);
        dispose();
    }
}
