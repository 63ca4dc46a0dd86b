/*
 * Provides a Swing editor for named JDBC connections: a ManagerTree of managers and their
 * connections, a column of action buttons beside it, and name, driver, URI, user id and password
 * fields below. The tree calls back into the four listener methods, which load the selected
 * connection into the fields, write edited values back when the selection leaves it, and enable or
 * disable fields and buttons according to whether the manager allows edits. Buttons reach the add,
 * remove, test, OK and cancel actions through actionPerformed. With a parent editor, OK and Cancel
 * are shown; without one, a bold heading and a separator are used instead.
 */
package com.ralnoro.jdbc.util.connections.manager;

import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.JDBCUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 * Main connections panel
 * @see JDBCNamedConnection
 */
public class JDBCConnectionPanel extends JPanel implements ActionListener,ManagerTreeListener {
    private static final long serialVersionUID = 1L;
	/**
	 * Optional owning editor. When null, the OK and Cancel buttons are left out of the layout, the
	 * heading is bold with a separator, and Escape does nothing.
	 */
	private JDBCConnectionEditor m_parent;
    /**
     * Alias for this panel, used as the target of the main layout in initWindow.
     */
    private JDBCConnectionPanel mainPanel = this;
    private JButton okBtn = null;
    private JButton cancelBtn = null;
    private JButton testBtn = null;
    private JButton addBtn = null;
    private JButton removeBtn = null;
    private JLabel topLine = null;
    private JScrollPane scrollPane = null;
    /**
     * Holds the current manager and connection selection that every action reads, and the edits
     * that doOK later saves through saveModifications.
     */
    protected ManagerTree connectionTree = null;

    private JLabel nameLabel = null;
    private JLabel driverLabel = null;
    private JLabel uriLabel = null;
    private JLabel useridLabel = null;
    private JLabel passwordLabel = null;

    /**
     * Editor inputs for the selected connection. initWindow disables them until a connection is
     * selected.
     */
    private JTextField name = null;
    private JComboBox driver = null;
    private JTextField uri = null;
    private JTextField userid = null;
    private JPasswordField password = null;

    /**
     * Created with the field rather than in initWindow, so it already exists when the layout code
     * fills it.
     */
    private JPanel fieldPanel = new JPanel();

    /**
     * Source of every label and message, looked up by key.
     */
    private ResourceBundle m_bundle = JDBCUtils.getResourceBundle();
    /**
     * These two defaults are handed to the ManagerTree. Only the first constructor sets them; the
     * other constructors leave both null.
     */
    private JDBCNamedConnection m_default_connection = null;
    private JDBCNamedConnectionManager m_default_manager = null;
    
    /**
     * Assigns the parent and defaults before initWindow, because initWindow builds the tree from
     * them and chooses the layout by whether a parent exists.
     */
    public JDBCConnectionPanel(JDBCConnectionEditor parent,
                               JDBCNamedConnectionManager defManager,
                               JDBCNamedConnection defSelection) throws Exception {
        m_parent = parent;
        m_default_connection = defSelection;
        m_default_manager = defManager;
        initWindow();
    }

    /**
     * Keeps the parent editor, so OK and Cancel are shown. The tree starts without a default
     * manager or connection.
     */
    public JDBCConnectionPanel(JDBCConnectionEditor parent, 
                               String name, 
                               boolean newConnection) throws Exception {
        m_parent = parent;
        initWindow();
    }

    /**
     * Standalone form with no parent editor: no OK or Cancel buttons, a bold heading with a
     * separator, and no Escape handling.
     */
    public JDBCConnectionPanel(String name, boolean newConnection) throws Exception {
        initWindow();
    }

    public JDBCConnectionPanel() throws Exception {
        initWindow();
    }

    /**
     * Tree callback for a newly selected connection. It first enables every field and Test, then
     * sets editability and Add/Remove from m.connectionsEditable(), and finally loads c into the
     * fields.
     */
    public void connectionSelected(JDBCNamedConnectionManager m,
                                   JDBCNamedConnection c) {
        uri.setEnabled(true);
        userid.setEnabled(true);
        password.setEnabled(true);
        driver.setEnabled(true);
        name.setEnabled(true);
        testBtn.setEnabled(true);
        
        try {
            if (m.connectionsEditable()) {
                uri.setEditable(true);
                userid.setEditable(true);
                password.setEditable(true);
                driver.setEditable(true);
                name.setEditable(true);
                
                // Making a combo box non-editable still lets the user pick from its list, so the
                // driver box is also disabled in the read-only branch below.
                driver.setEnabled(true);
                
                addBtn.setEnabled(true);
                removeBtn.setEnabled(true);
            }
            else {
                uri.setEditable(false);
                userid.setEditable(false);
                password.setEditable(false);
                driver.setEditable(false);
                name.setEditable(false);
                
                driver.setEnabled(false);

                addBtn.setEnabled(false);
                removeBtn.setEnabled(false);
            }
        }
        catch (Exception e) {
            uri.setEnabled(false);
            userid.setEnabled(false);
            password.setEnabled(false);
            driver.setEnabled(false);
            name.setEnabled(false);
            
            addBtn.setEnabled(false);
            removeBtn.setEnabled(false);
            testBtn.setEnabled(false);
            
        }
        // Runs in every case. With a null c it disables everything again.
        setFields(c);
    }

    /**
     * Runs as the selection leaves connection c. It writes the field values back into c through
     * the tree before the next selection overwrites the fields, so edits survive switching
     * connections. Text is trimmed, but the password is used exactly as typed.
     */
    public void connectionDeselected(JDBCNamedConnectionManager m, 
                                     JDBCNamedConnection c) {
        try {
            connectionTree.updateConnection(c,
                                            name.getText().trim(),
                                            driver.getSelectedItem().toString().trim(),
                                            uri.getText().trim(),
                                            userid.getText().trim(),
                                            new String(password.getPassword()));
        }
        catch (Exception e) {
            // A failed write-back is shown in a dialog, but the fields are still disabled
            // afterwards.
            JDBCUtils.postExceptionDialog(this,e);
        }
        
        uri.setEnabled(false);
        userid.setEnabled(false);
        password.setEnabled(false);
        driver.setEnabled(false);
        name.setEnabled(false);
        
        // Here Add depends only on whether a manager is still selected, not on whether that
        // manager is editable.
        if (connectionTree.getSelectedConnectionManager() == null) {
            addBtn.setEnabled(false);
        }
        else {
            addBtn.setEnabled(true);
        }
        removeBtn.setEnabled(false);
        testBtn.setEnabled(false);
    }

    /**
     * Builds every component, lays out three grids (buttons, fields, main panel), registers
     * listeners and then applies the tree's initial selection. It reads m_parent and both
     * defaults, so those must be set before the call.
     */
    private void initWindow() throws Exception {
        JPanel buttonPanel = new JPanel();
        
        // Create the buttons
        okBtn = new JButton(m_bundle.getString("OK.txt"));
        cancelBtn = new JButton(m_bundle.getString("Cancel.txt"));
        testBtn = new JButton(m_bundle.getString("Test.txt"));
        addBtn = new JButton(m_bundle.getString("Add.txt"));
        removeBtn = new JButton(m_bundle.getString("Remove.txt"));

        // Built from the default manager and connection, which are null except in the first
        // constructor.
        connectionTree = new ManagerTree(m_default_manager,m_default_connection);

        // With a parent the heading is a plain label; standalone it is wrapped in HTML bold tags.
        if (m_parent != null) {
            topLine = new JLabel(m_bundle.getString("ConnectionOptions.txt"));
        }
        else {
            StringBuffer htmlString = new StringBuffer("<html><b>");
            htmlString.append(m_bundle.getString("ConnectionOptions.txt"));
            htmlString.append("</b></html>");
            topLine = new JLabel(htmlString.toString());
        }
        
        scrollPane = new JScrollPane(connectionTree);
        
        scrollPane.setPreferredSize(new Dimension(370,150));
        // From here on, selection changes in the tree reach connectionSelected and the other
        // listener methods of this panel.
        connectionTree.addListener(this);
        
        //
        // Layout the button panel using gridbag layout
        //
        buttonPanel.setLayout(new GridBagLayout());
        // One constraints object is reused for all three grids, so every property each cell needs
        // is reset before each add.
        GridBagConstraints c = new GridBagConstraints();
        int row = 0;
        c.weightx = 1; 
        c.gridx = 0; c.gridy = row;
        c.gridwidth = 1; c.gridheight = 1;
        c.anchor = GridBagConstraints.NORTH;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0,5,0,0);
        // OK and Cancel are added only with a parent, but the row counter still advances. Add,
        // Remove and Test therefore sit in rows 2 to 4 either way, and the empty rows take no
        // space in GridBagLayout.
        if (m_parent != null)  
           buttonPanel.add(okBtn,c);

        row++;
        c.gridy = row;
        if (m_parent != null)  
            buttonPanel.add(cancelBtn,c);

        row++;
        c.gridy = row;
        buttonPanel.add(addBtn,c);

        row++;
        c.gridy = row;
        buttonPanel.add(removeBtn,c);

        row++;
        c.gridy = row;
        buttonPanel.add(testBtn,c);
        
        okBtn.addActionListener(this);
        cancelBtn.addActionListener(this);
        testBtn.addActionListener(this);
        addBtn.addActionListener(this);
        removeBtn.addActionListener(this);
        
        nameLabel = new JLabel(m_bundle.getString("Name.txt"));
        driverLabel = new JLabel(m_bundle.getString("Driver.txt"));
        uriLabel = new JLabel(m_bundle.getString("Uri.txt"));
        useridLabel = new JLabel(m_bundle.getString("Userid.txt"));
        passwordLabel = new JLabel(m_bundle.getString("Password.txt"));

        name = new JTextField();
        // The list is filled from the installed supported drivers. Because the box is made
        // editable, a class name that is not in the list can also be typed.
        driver = new JComboBox<>(JDBCUtils.getSupportedInstalledDrivers());
        driver.setEditable(true);
        // Needs at least one driver in the list: on an empty list, JComboBox rejects index 0 with
        // an IllegalArgumentException, and construction fails.
        driver.setSelectedIndex(0);
        // The listener is added after the initial selection, so that selection does not fill in a
        // URI template. Later selections, including those made in setFields and doTest, do reach
        // actionPerformed.
        driver.addActionListener(this);

        uri = new JTextField();
        userid = new JTextField();
        password = new JPasswordField();
        
        // Labels go in column 0 with no fill, and inputs go in column 1 stretched horizontally.
        fieldPanel.setLayout(new GridBagLayout());
        row = 0;
        int heavy = 9;
        int top = 5;
        c.weightx = 1; 
        c.gridx = 0; c.gridy = row;
        c.gridwidth = 1; c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(top,5,0,0);
        fieldPanel.add(nameLabel,c);

        // Column weight is the largest weightx in the column, so column 0 has 1 and column 1 has
        // 9. Extra width is split 10% to the labels and 90% to the inputs.
        c.weightx = heavy; 
        c.gridx = 1; c.gridy = row;
        c.gridwidth = 1; c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(top,5,0,0);
        fieldPanel.add(name,c);

        row++;
        c.weightx = 1; 
        c.gridx = 0; c.gridy = row;
        c.gridwidth = 1; c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(top,5,0,0);
        fieldPanel.add(driverLabel,c);

        c.weightx = 1;
        c.gridx = 1; c.gridy = row;
        c.gridwidth = 1; c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        // Row weight is the largest weighty in the row: row 0 (name) has 1 and rows 1 to 4 have 9
        // each. Extra height is split 1/37 to the name row and 9/37 to each row below.
        c.weighty = heavy;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(top,5,0,0);
        fieldPanel.add(driver,c);
        
        row++;
        c.weightx = 1; 
        c.gridx = 0; c.gridy = row;
        c.gridwidth = 1; c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(top,5,0,0);
        fieldPanel.add(uriLabel,c);
        
        c.weightx = 1;
        c.gridx = 1; c.gridy = row;
        c.gridwidth = 1; c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = heavy;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(top,5,0,0);
        fieldPanel.add(uri,c);

        row++;
        c.weightx = 1; 
        c.gridx = 0; c.gridy = row;
        c.gridwidth = 1; c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(top,5,0,0);
        fieldPanel.add(useridLabel,c);
        
        c.weightx = 1; 
        c.gridx = 1; c.gridy = row;
        c.gridwidth = 1; c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = heavy;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(top,5,0,0);
        fieldPanel.add(userid,c);

        row++;
        c.weightx = 1; 
        c.gridx = 0; c.gridy = row;
        c.gridwidth = 1; c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(top,5,0,0);
        fieldPanel.add(passwordLabel,c);
        
        c.weightx = 1; 
        c.gridx = 1; c.gridy = row;
        c.gridwidth = 1; c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = heavy;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(top,5,0,0);
        fieldPanel.add(password,c);

        //
        // Layout the main panel
        //
        mainPanel.setLayout(new GridBagLayout());
        
        row = 0;
        int leftOffset = 35;
        int bottomOffset = 0;
        c.weightx = 1; 
        c.gridx = 0; c.gridy = row;
        c.gridwidth = 2; c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        if (m_parent != null) 
            c.insets = new Insets(10,10,10,0);
        else if (m_parent == null)
            c.insets = new Insets(10,leftOffset,bottomOffset,0);
        mainPanel.add(topLine,c);

        row++;
        // The separator gets weighty 0.01, so it takes almost none of the extra height.
        if (m_parent == null) {
            c.weightx = 1; 
            c.gridx = 0; c.gridy = row;
            c.gridwidth = 2; c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 0.01;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(0,leftOffset,10,10);
            JSeparator separator = 
                new JSeparator();
            // Matches the separator colour to the panel's foreground.
            separator.setForeground(mainPanel.getForeground());
            mainPanel.add(separator,c);
            row++;
        }
        
        c.weightx = 1; 
        c.gridx = 0; c.gridy = row;
        c.gridwidth = 1; c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        // BOTH fill lets the tree area grow in width and height with the panel.
        c.fill = GridBagConstraints.BOTH;
        
        if (m_parent != null) 
            c.insets = new Insets(0,10,0,0);
        else if (m_parent == null)
            c.insets = new Insets(10,leftOffset,0,0);
        mainPanel.add(scrollPane,c);

        c.weightx = 1; 
        c.gridx = 1; c.gridy = row;
        c.gridwidth = 1; c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.VERTICAL;
        c.insets = new Insets(10,5,0,0);
        mainPanel.add(buttonPanel,c);

        row++;
        c.weightx = 1; 
        c.gridx = 0; c.gridy = row;
        c.gridwidth = 1; c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;

        if (m_parent != null) 
            c.insets = new Insets(5,10,20,0);
        else if (m_parent == null)
            c.insets = new Insets(5,leftOffset,20,0);
        // Spans only column 0, so the fields line up under the tree and not under the buttons.
        mainPanel.add(fieldPanel,c);

        // Register for key events
        addKeyListeners(this, new cKeyHandler());
        
        // Starts fully disabled, then applies the tree's starting selection through the same
        // callbacks a user click would trigger.
        uri.setEnabled(false);
        userid.setEnabled(false);
        password.setEnabled(false);
        driver.setEnabled(false);
        name.setEnabled(false);
        addBtn.setEnabled(false);
        removeBtn.setEnabled(false);
        testBtn.setEnabled(false);

        if (connectionTree.getSelectedConnection() != null) {
            connectionSelected(connectionTree.getSelectedConnectionManager(),
                               connectionTree.getSelectedConnection());
        }
        else {
            // With no connection selected, managerSelected decides Add. A null manager leaves Add
            // disabled.
            managerSelected(connectionTree.getSelectedConnectionManager());
        }
    }

    /**
     * Copies a stored connection into the inputs. It leaves enabled state to the caller, except
     * when c is null.
     */
    private void setFields(JDBCNamedConnection c) {
        // A null connection disables every input and button but leaves the previous text in place.
        if (c == null) {
            uri.setEnabled(false);
            userid.setEnabled(false);
            password.setEnabled(false);
            driver.setEnabled(false);
            name.setEnabled(false);
            addBtn.setEnabled(false);
            removeBtn.setEnabled(false);
            testBtn.setEnabled(false);
            
            return;
        }
        
        userid.setText(c.getUserid());
        password.setText(c.getPassword());
        // The driver is set before the URI, because selecting a driver fires actionPerformed,
        // which may replace the URI with a template. Setting the URI afterwards restores the
        // stored value.
        driver.setSelectedItem(c.getDriver());
        uri.setText(c.getURI());
        name.setText(c.getName());
        
    }

    /**
     * Asks the tree to add a new connection under the currently selected manager. Any failure is
     * shown in a dialog.
     */
    public void doAdd() {
        try {
            connectionTree.addConnection(connectionTree.getSelectedConnectionManager());
        }
        catch (Exception e) {
            JDBCUtils.postExceptionDialog(this,e);
        }
    }

    public void doDuplicate() {
        
    }
    
    /**
     * Reached from the Cancel button, which is laid out only when a parent exists.
     */
    private void doCancel() {
        m_parent.doCancel();
    }

    /**
     * Writes the fields into the selected connection, saves all tree modifications, then notifies
     * the parent if there is one.
     */
    public void doOK() {
        try {
            connectionTree.updateConnection(connectionTree.getSelectedConnection(),
                                            name.getText().trim(),
                                            driver.getSelectedItem().toString().trim(),
                                            uri.getText().trim(),
                                            userid.getText().trim(),
                                            new String(password.getPassword()));
        }
        catch (Exception e) {
            // If a connection is selected, a failed update shows a dialog and stops before saving.
            // With no connection selected, the failure is ignored and saving still runs, so OK on
            // a bare manager selection still saves earlier edits.
            if (connectionTree.getSelectedConnection() != null) {
                JDBCUtils.postExceptionDialog(this,e);
                return;
            }
        }
        
        // Runs after the update above, so field edits not yet written back by a deselection are
        // included.
        connectionTree.saveModifications();
        
        if (m_parent != null)
            m_parent.doOK();
    }

    public void onNext() {
    }
    
    public void actionPerformed(ActionEvent e) {
        // Dispatches by comparing the event source against each button and the driver box.
        Object source = e.getSource();
        if (source == okBtn)            
            doOK();
        else if (source == cancelBtn)   
            doCancel();
        else if (source == testBtn)     
            doTest();
        else if (source == addBtn)
            doAdd();
        else if (source == removeBtn)
            doRemove();
        else if (source == driver) {
            // When the driver changes, the URI gets that driver's template only if the current URI
            // lacks the marker checked for that driver. For example, an empty URI is replaced by
            // the template, while a URI already holding the marker is kept. Driver names not
            // listed below leave the URI untouched.
            String driverName = (String)driver.getSelectedItem();
            if (driverName != null) {
                driverName = driverName.trim();
                String currentUri = uri.getText().trim();
                
                if (driverName.equals("com.microsoft.sqlserver.jdbc.SQLServerDriver")) {
                    if (currentUri.indexOf("sqlserver:") == -1)
                        uri.setText("jdbc:sqlserver://localhost:1280");
                }
                else if (driverName.equals("com.ralnoro.net.sharenet.ShareNetDriver")) {
                    if (currentUri.indexOf("jdbc:sharenet") == -1)
                        uri.setText("jdbc:sharenet://localhost:5010/");
                }
                else if (driverName.equals("com.mysql.jdbc.Driver")) {
                    if (currentUri.indexOf("jdbc:mysql") == -1)
                        uri.setText("jdbc:mysql://localhost:3306/");
                }
                else if (driverName.equals("com.ralnoro.rio.MVADriver")) {
                    if (currentUri.indexOf("jdbc:sasiom") == -1)
                        uri.setText("jdbc:sasiom://localhost:5307/");
                }
                else if (driverName.equals("com.ibm.db2.jcc.DB2Driver")) {
                    if (currentUri.indexOf("jdbc:db2") == -1)
                        uri.setText("jdbc:db2://localhost:50000/DATABASE");
                }
                else if (driverName.equals("oracle.jdbc.driver.OracleDriver")) {
                    if (currentUri.indexOf("jdbc:oracle") == -1)
                        uri.setText("jdbc:oracle:thin:@localhost:1521:database");
                }
                else if (driverName.equals("com.microsoft.jdbc.sqlserver.SQLServerDriver")) {
                    if (currentUri.indexOf("sqlserver:") == -1)
                        uri.setText("jdbc:microsoft:sqlserver://localhost:1433");
                }
                else if (driverName.equals("com.ralnoro.tkts.TKTSDriver")) {
                    if (currentUri.indexOf("jdbc:sastkts") == -1)
                        uri.setText("jdbc:sastkts://localhost:2171?constring=xxx");
                }
                else if (driverName.equals("com.teradata.jdbc.TeraDriver")) {
                    if (currentUri.indexOf("jdbc:teradata") == -1)
                        uri.setText("jdbc:teradata://localhost");
                }
            }
            
        }
    }

    /**
     * Opens a connection with the given settings, passing null as the last argument. It returns
     * true and closes the connection at once if one came back, or false if null came back. Any
     * exception is rethrown as a plain Exception carrying only the original message.
     */
    public static boolean testProvider(String driver, String uri, String userid, String password) throws Exception {
        boolean result;
        Connection c = null;
        try {
            c = JDBCUtils.getDataConnection(driver,uri,userid,password, null);
            if (c == null) {
                result = false;
            }
            else {
                result = true;
                c.close();
            }
        } catch (Exception e) {
             throw new Exception(e.getMessage());
        }
        
        return(result);
    }

    public static ResultSet getDataRS(Connection c, String table) throws Exception {
        ResultSet rs;
        Statement s = c.createStatement();
        
        rs = s.executeQuery("select * from " + table);
        return(rs);
    }

    /**
     * Loads the chosen driver class so it can register with DriverManager, then asks DriverManager
     * which registered driver accepts the URI. It shows that driver's class name in the box before
     * testing. If no driver accepts the URI, getDriver throws and the error dialog is shown.
     */
    public void doTest() {
        try {
            try {
                // A missing class throws ClassNotFoundException, an Exception that ends the test
                // with a dialog. Errors raised while loading are only printed, and the lookup
                // below still runs.
                Class.forName(driver.getSelectedItem().toString().trim());
            }
            catch (Error ignore) {ignore.printStackTrace();}
            
            Driver d = DriverManager.getDriver(uri.getText().trim());
            
            // Selecting this name fires actionPerformed, which can change the URI field before
            // testProvider reads it below.
            driver.setSelectedItem(d.getClass().getName());
            testProvider(driver.getSelectedItem().toString().trim(),
                                 uri.getText().trim(),
                                 userid.getText().trim(),
                                 new String(password.getPassword()));
            JOptionPane.showMessageDialog(this,
                                          m_bundle.getString("GoodConnection.txt"),
                                          m_bundle.getString("ConnectionSuccessful.txt"),
                                          JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception e) {
            JDBCUtils.postExceptionDialog(this,e);
        }
    }
    
    /**
     * Asks the tree to remove the selected connection. Any failure is shown in a dialog.
     */
    public void doRemove() {
        try {
            connectionTree.removeConnection(connectionTree.getSelectedConnection());
        }
        catch (Exception e) {
            JDBCUtils.postExceptionDialog(this,e);
        }
    }

    /**
     * Cancels the parent editor when Escape is pressed.
     */
    protected class cKeyHandler extends KeyAdapter {

        /**
         * Called when a key has been pressed.
         * @param   aKeyEvent  The key event.
         */
        public void keyPressed(KeyEvent aKeyEvent) {

            // Only Escape is handled; any other key does nothing.
            int eKeyCode = aKeyEvent.getKeyCode();

            switch(eKeyCode) {

                case KeyEvent.VK_ESCAPE :

                    if (JDBCConnectionPanel.this.m_parent != null)
                        JDBCConnectionPanel.this.m_parent.doCancel();
                    break;

            }
        }
    }

    /**
     * Adds KeyListeners to the given component and all of its children.
     */
    protected void addKeyListeners(Container aContainer, cKeyHandler aKeyListener) {

        // Registers the listener on every descendant of aContainer, depth first, but not on
        // aContainer itself.
        Component[] aComps = aContainer.getComponents();
        int nComps = aComps.length;

        for (int iComp = 0; iComp < nComps; iComp++) {

            // Register the component and recurse into containers
            aComps[iComp].addKeyListener(aKeyListener);
            // Every Swing component is a Container, so this recursion reaches all nested Swing
            // children.
            if (aComps[iComp] instanceof Container) {
                addKeyListeners((Container)aComps[iComp], aKeyListener);
            }
        }
    }
    
    /**
     * Returns an empty string when no connection is selected, because the null dereference is
     * caught, or when the name lookup fails.
     */
    public String getConnectionName() {
        try {
            return(connectionTree.getSelectedConnection().getName());
        }
        catch (Exception e) {}
        
        return("");
    }
    
    /**
     * Returns null with no selection. Otherwise it builds a provider from the stored connection
     * values, so field edits count only once a deselection or OK has written them back.
     */
    public JDBCDataProvider getProvider() {
        JDBCNamedConnection n = connectionTree.getSelectedConnection();
        
        if (n == null)
            return(null);
        
        return(new JDBCDataProviderImpl(n.getName(),
                                        n.getDriver(),
                                        n.getURI(),
                                        n.getUserid(),
                                        n.getPassword(),
                                        null));
    }

    public void keyTyped(KeyEvent e) {}

    /**
     * Stacks five button heights, raised to at least 150, plus five field heights and 105, at a
     * fixed width of 500. For example, 26-pixel buttons give 130, raised to 150; 20-pixel fields
     * give 100; the result is 500 by 355.
     */
    public java.awt.Dimension getCalculatedSize() {
        
        java.awt.Dimension tfd = name.getPreferredSize();
        java.awt.Dimension bd = okBtn.getPreferredSize();
        
        int sh = bd.height * 5;
        
        if (sh < 150)
            sh = 150;

        int fh = tfd.height * 5;
        
        return(new java.awt.Dimension(500,fh + sh + 105));
    }

    /**
     * Add follows the manager's editability, and a null manager turns it off. If
     * connectionsEditable throws, Add keeps its previous state. Remove and Test go off because no
     * connection is selected.
     */
    public void managerSelected(JDBCNamedConnectionManager m) {
        try {
            if (m != null) {
                addBtn.setEnabled(m.connectionsEditable());
            }
            else {
                addBtn.setEnabled(false);
            }
        }
        catch (Exception e) {}
        
        removeBtn.setEnabled(false);
        testBtn.setEnabled(false);
    }
    
    /**
     * Nothing is selected any more, so all three action buttons are turned off.
     */
    public void managerDeselected(JDBCNamedConnectionManager m) {
        addBtn.setEnabled(false);
        removeBtn.setEnabled(false);
        testBtn.setEnabled(false);
    }
    
}
