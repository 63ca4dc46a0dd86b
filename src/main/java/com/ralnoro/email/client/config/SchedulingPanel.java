/*
 * Builds a configuration tab with two parts: Windows scheduler account fields (user, password,
 * confirmation) and a table of notification addresses with add, edit, remove and test-email
 * buttons. The constructor loads the account properties from the schedule manager. initialize then
 * fills labels and fields, populate creates the table model from the config, and layoutWidgets
 * assembles the panels; each step reads what the one before set up. Button clicks and table
 * selection come back through actionPerformed and valueChanged. validateData is meant to run
 * before doOK, which writes the account back to the manager and copies the table's checked columns
 * into the config's notify lists.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.ScheduleManager;
import com.ralnoro.email.security.SecurityUtils;

import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

/**
 * The SchedulingPanel is one of the config window tabs. This panel asks the user where the
 * notifications will be sent for various events raised by the server.
 *
 */
public class SchedulingPanel extends JPanel
implements ActionListener, ListSelectionListener {
    private static final long serialVersionUID = 1L;

    /**
     * Gates the console traces in doOK and the button handlers; when false nothing is printed.
     */
    private boolean DEBUG = false;

    private JLabel m_desc_label = new JLabel();

    private BulkEmailServerConfig m_config = null;

    /**
     * Localized text table; every label, button caption and dialog string below is looked up here
     * by key.
     */
    private Properties m_props = EmailServerClientUtils.getProperties();

    private JPanel m_panel = new JPanel();

    private JPanel m_scheduler_panel = new JPanel();
    private JLabel m_scheduler_label = new JLabel();
    private JComboBox m_scheduler_cbox = new JComboBox();
    private JPanel m_win_panel = new JPanel();
    private JLabel m_user_label = new JLabel();
    private JLabel m_pass_label = new JLabel();
    private JLabel m_confirm_label = new JLabel();
    private JTextField m_user_field = new JTextField();
    private JPasswordField m_pass_field = new JPasswordField();
    private JPasswordField m_confirm_field = new JPasswordField();
    private JLabel m_win_label = new JLabel();

    private JPanel m_card_panel = new JPanel();
    private CardLayout m_card_layout = new CardLayout();

    private JButton newButton = null;
    private JButton modifyButton = null;
    private JButton deleteButton = null;
    private JButton testEmailButton = null;

    private JTable forward_table = null;

    private JScrollPane m_scrollPane;

    private JPanel m_notify_panel = new JPanel();

    /**
     * Account properties read from the schedule manager; stays an empty Properties when no manager
     * is kept or the read fails, so the account fields start blank.
     */
    private Properties m_win_props = new Properties();

    /**
     * Non-null only when the config selects scheduler 0. It decides whether the account fields are
     * editable, whether the scheduler section is shown and whether doOK writes the account back.
     */
    private ScheduleManager m_win_mgr = null;

    /**
     * The manager as passed in, kept for sending test emails whatever scheduler is configured.
     */
    private ScheduleManager m_test_mgr = null;

    /**
     * Table model behind forward_table; column 0 holds the address and the later columns hold the
     * per-event flags read by doOK.
     */
    private NotifyListModel forward_list_model;

    /**
     * Starts true, so the first doOK writes the notify lists even when the user changed nothing;
     * the edit handlers set it again after a change.
     */
    private boolean m_modified = true;

    private BulkEmailServer m_server;


    /**
     * The constructor builds the panel.
     *
     * The ScheduleManager is only used when the config selects the Windows scheduler.
     * @param server the BulkEmailServer instance
     * @param m the ScheduleManager instance
     * @param config the EmailServerConfig instance
     */
    public SchedulingPanel(BulkEmailServer server, ScheduleManager m, BulkEmailServerConfig config)
    {
        // Saved before m may be cleared below, so doSendTestEmail still has a manager when the
        // scheduler setting is not 0.
        m_test_mgr = m;
        // Any scheduler setting other than 0 drops the manager for account handling; e.g. a
        // setting of 1 leaves m_win_mgr null and m_win_props empty.
        if (config.getScheduler() != 0)
            m = null;
        m_win_mgr = m;
        m_server = server;
        if (m != null) {
            // A failed remote read is swallowed, leaving the account fields empty rather than
            // aborting construction of the panel.
            try {
                m_win_props = m.getProperties();
            }
            catch (Exception e) {
                //ignore
            }
        }

        m_config = config;
        // initialize needs m_win_props loaded above, and layoutWidgets needs the model made by
        // populate, so these three calls must keep this order.
        initialize();
        populate();
        layoutWidgets();
    }

    /**
     * A template method that is used to build the UI.
     */
    protected void initialize()
    {
        // The basic panel for the JDialog.
        m_panel.setPreferredSize(new Dimension(500, 430));

        // Note: pick better size to work with all locals

        m_desc_label.setText(m_props.getProperty("Config.Scheduling.Desc.txt"));
        m_scheduler_label.setText(m_props.getProperty("SchedulerToUse.txt"));

        // The combo box gets only this one entry; its text is also the key of the single card
        // added in layoutWidgets.
        m_scheduler_cbox.addItem(m_props.getProperty("WindowsScheduler.txt"));

        m_win_label.setText(m_props.getProperty("WindowsAccount.txt"));
        m_user_label.setText(m_props.getProperty("UserDialog.User.txt"));
        m_pass_label.setText(m_props.getProperty("UserDialog.Password.txt"));
        m_confirm_label.setText(m_props.getProperty("UserDialog.Confirm.txt"));

        // Stored passwords are decoded before display and a missing key reads as an empty string;
        // a decode failure is printed and leaves any later field in this block unset.
        try {
            m_user_field.setText(m_win_props.getProperty("SystemAccount", ""));
            m_pass_field.setText(SecurityUtils.decodePassword(m_win_props.getProperty("SystemPassword", "")));
            m_confirm_field.setText(SecurityUtils.decodePassword(m_win_props.getProperty("SystemConfirm", "")));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Build the notify table from the notiy list in the EmailServerConfig.
     */
    private void populate() 
    {
        // If building the model fails, the exception is dropped and forward_list_model keeps its
        // previous value, which is null on first construction.
        try {
            forward_list_model = new NotifyListModel(m_config);
        }
        catch (Exception e) {
            // ignore
        }

    }

    /**
     * Build the panel for notification events.
     */
    private void initNotifyPanel()
    {
        JPanel buttonPanel = new JPanel();
        int row = 0;
        buttonPanel.setLayout(new GridBagLayout());

        // The four buttons are stacked one per row in buttonPanel; their listeners all route to
        // actionPerformed, which tells them apart by source.
        newButton = new JButton(m_props.getProperty("AddButton.txt"));
        modifyButton = new JButton(m_props.getProperty("EditButton.txt"));
        deleteButton = new JButton(m_props.getProperty("SMTP.Remove.txt"));
        testEmailButton = new JButton(m_props.getProperty("TestEmailDelivery.txt"));

        newButton.addActionListener(this);
        modifyButton.addActionListener(this);
        deleteButton.addActionListener(this);
        testEmailButton.addActionListener(this);

        forward_table = new JTable();

        forward_table.setModel(forward_list_model);
        // Selection changes drive setButtonStates through valueChanged; single selection means at
        // most one row is ever selected.
        forward_table.getSelectionModel().addListSelectionListener(this);
        forward_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        m_scrollPane = new JScrollPane(forward_table);

        TableColumn column = null;
        // Column 0 (the address) gets 160 pixels and every flag column 50; e.g. with six columns
        // the preferred total is 160 + 5 * 50 = 410.
        for (int i = 0; i < forward_table.getColumnModel().getColumnCount(); i++) {
            column = forward_table.getColumnModel().getColumn(i);
            switch (i) {
            case 0: // field name 
                column.setPreferredWidth(160);
                break;
            default:
                column.setPreferredWidth(50);
                break;
            }
        }

        m_scrollPane.getViewport().add(forward_table, null);
        m_scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        m_scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // With auto-resize off the columns keep those widths, so the horizontal scroll bar appears
        // once they exceed the viewport.
        forward_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        GridBagConstraints c = new GridBagConstraints();

        m_notify_panel.setLayout(new GridBagLayout());

        c.weightx=1.0; // for how to size within panel
        c.weighty=1.0; // for how to size within panel
        c.gridx=0;  // 1st column
        c.gridy=row; // 1st row
        c.gridwidth=1;
        c.gridheight=1;
        c.anchor=GridBagConstraints.WEST;
        c.fill=GridBagConstraints.HORIZONTAL;
        c.insets= new Insets(0, 0, 0, 0);

        buttonPanel.add(newButton, c);

        row++; // Next row
        c.gridy=row;

        buttonPanel.add(modifyButton,c);

        row++; // Next row
        c.gridy=row;

        buttonPanel.add(deleteButton,c);

        row++; // Next row
        c.gridy=row;

        buttonPanel.add(testEmailButton,c);

        // The table sits at column 0 spanning two columns with a width weight of 30, so nearly all
        // extra width goes to it and the button panel at column 2 stays narrow.
        c.weightx=30.0; // for how to size within panel
        c.weighty=1.0; // for how to size within panel
        c.gridx=0;  // 1st column
        c.gridy=2; // 3rd row
        c.gridwidth=2;
        c.gridheight=1;
        c.anchor=GridBagConstraints.WEST;
        c.fill=GridBagConstraints.BOTH;
        c.insets= new Insets(0, 0, 0, 0);

        m_notify_panel.add(m_scrollPane, c);

        c.weightx=1.0; // for how to size within panel
        c.weighty=1.0; // for how to size within panel
        c.gridx=2;  // 3rd column
        c.gridy=2; // 3rd row
        c.gridwidth=1;
        c.gridheight=1;
        c.anchor=GridBagConstraints.EAST;
        c.fill=GridBagConstraints.VERTICAL;
        c.insets= new Insets(0, 0, 0, 0);

        m_notify_panel.add(buttonPanel, c);
        // Runs only after the buttons exist, since setButtonStates dereferences them; with nothing
        // selected yet, modify, delete and test start disabled.
        setButtonStates();
    }

    /** 
     * Build the panel for user and password/confirm for using windows scheduler.
     */
    private void initWindowsPanel()
    {
        GridBagConstraints c = new GridBagConstraints();

        m_win_panel.setLayout(new GridBagLayout());

        // Grid: the heading spans four columns on row 0, the user label and field sit on row 1,
        // and the password and confirm pairs sit side by side on row 2; fields weigh 3 against the
        // labels' 1.
        int row = 0;
        // windows logon panel
        c.gridx=0;  // 1st column
        c.gridy=row; // 1st row
        c.gridwidth=4;
        c.gridheight=1;
        c.anchor=GridBagConstraints.WEST;
        c.weighty=1.0; // lines up objects within panel rows appropriately
        c.fill=GridBagConstraints.HORIZONTAL;
        c.insets= new Insets(10, 5, 0, 5);
        m_win_panel.add(m_win_label, c);
        row++;

        c.weightx=1.0;
        c.gridx=0;  // 1st column
        c.gridy=row; // 2nd row
        c.gridwidth=1;
        c.gridheight=1;
        c.anchor=GridBagConstraints.WEST;
        c.weighty=1.0; // lines up objects within panel rows appropriately
        c.fill=GridBagConstraints.HORIZONTAL;
        c.insets= new Insets(5, 5, 0, 5);
        m_win_panel.add(m_user_label, c);

        c.weightx=3.0;
        c.gridx=1;  // 2nd column
        c.gridy=row; // 2nd row
        c.gridwidth=1;
        c.gridheight=1;
        c.anchor=GridBagConstraints.WEST;
        c.weighty=1.0; // lines up objects within panel rows appropriately
        c.fill=GridBagConstraints.HORIZONTAL;
        c.insets= new Insets(5, 5, 0, 5);
        m_win_panel.add(m_user_field, c);
        row++;

        c.weightx=1.0;
        c.gridx=0;  // 1st column
        c.gridy=row; // 3rd row
        c.gridwidth=1;
        c.gridheight=1;
        c.anchor=GridBagConstraints.WEST;
        c.weighty=1.0; // lines up objects within panel rows appropriately
        c.fill=GridBagConstraints.HORIZONTAL;
        c.insets= new Insets(5, 5, 0, 5);
        m_win_panel.add(m_pass_label, c);

        c.weightx=3.0;
        c.gridx=1;  // 2nd column
        c.gridy=row; // 3rd row
        c.gridwidth=1;
        c.gridheight=1;
        c.anchor=GridBagConstraints.WEST;
        c.weighty=1.0; // lines up objects within panel rows appropriately
        c.fill=GridBagConstraints.HORIZONTAL;
        c.insets= new Insets(5, 5, 0, 5);
        m_win_panel.add(m_pass_field, c);

        c.weightx=1.0;
        c.gridx=2;  // 3rd column
        c.gridy=row; // 3rd row
        c.gridwidth=1;
        c.gridheight=1;
        c.anchor=GridBagConstraints.WEST;
        c.weighty=1.0; // lines up objects within panel rows appropriately
        c.fill=GridBagConstraints.HORIZONTAL;
        c.insets= new Insets(5, 5, 5, 5);
        m_win_panel.add(m_confirm_label, c);

        c.weightx=3.0;
        c.gridx=3;  // 4th column
        c.gridy=row; // 3rd row
        c.gridwidth=1;
        c.gridheight=1;
        c.anchor=GridBagConstraints.WEST;
        c.weighty=1.0; // lines up objects within panel rows appropriately
        c.fill=GridBagConstraints.HORIZONTAL;
        c.insets= new Insets(5, 5, 5, 5);
        m_win_panel.add(m_confirm_field, c);

        // Make sure that we don't change the values associated with the Windows user
        if (m_win_mgr == null) {
            // Without an account manager doOK would not save these values, so every account input
            // and the scheduler choice are made read-only.
            m_confirm_field.setEnabled(false);
            m_confirm_field.setEditable(false);
            m_pass_field.setEnabled(false);
            m_pass_field.setEditable(false);
            m_user_field.setEnabled(false);
            m_user_field.setEditable(false);
            m_scheduler_cbox.setEnabled(false);
        }

    }

    /**
     * This method constructs the widgets.
     * It exists for constructors to call.
     */
    protected void layoutWidgets()
    {

        // Only the Windows card exists; it is added and shown under the same localized key as the
        // combo box entry.
        m_card_panel.setLayout(m_card_layout);
        int row = 0;
        // heavy is the width weight of the description row; bottomBorder is the bottom inset below
        // the notify panel.
        int heavy = 30;
        int bottomBorder=10;
        GridBagConstraints c = new GridBagConstraints();
        // Both sub-panels must be built before they are placed below, and initNotifyPanel also
        // needs forward_list_model from populate.
        initWindowsPanel();
        initNotifyPanel();
        m_card_panel.add(m_win_panel, m_props.getProperty("WindowsScheduler.txt"));
        m_card_layout.show(m_card_panel, m_props.getProperty("WindowsScheduler.txt"));

        m_scheduler_panel.setLayout(new GridBagLayout());

        Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        Border modeBorder = BorderFactory.createTitledBorder(etched, m_props.getProperty("Scheduler.txt"));
        m_scheduler_panel.setBorder(modeBorder);
        m_scheduler_panel.setPreferredSize(new Dimension(300, 200));

        etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        modeBorder = BorderFactory.createTitledBorder(etched, m_props.getProperty("NotificationList.txt"));
        m_notify_panel.setBorder(modeBorder);

        //////////////////
        // Scheduler Panel 
        /////////////////
        row=0;
        c.weightx=1.0; // for how to size within panel
        c.gridx=0;  // 1st column
        c.gridy=row; // 1st row
        c.gridwidth=1;
        c.gridheight=1;
        c.anchor=GridBagConstraints.WEST;
        c.fill=GridBagConstraints.HORIZONTAL;
        c.insets= new Insets(0, 5, 0, 5);

        m_scheduler_panel.add(m_scheduler_label, c);

        c.weightx=5.0; // for how to size within panel
        c.gridx=1;  // 2nd column
        c.gridy=row; // 1st row
        c.gridwidth=1;
        c.gridheight=1;
        c.anchor=GridBagConstraints.WEST;
        c.fill=GridBagConstraints.HORIZONTAL;
        c.insets= new Insets(0, 5, 0, 5);

        m_scheduler_panel.add(m_scheduler_cbox, c);
        row++;

        c.weightx=1.0; // for how to size within panel
        c.gridx=0;  // 1st column
        c.gridy=row; // 2nd row
        c.gridwidth=2;
        c.gridheight=1;
        c.anchor=GridBagConstraints.WEST;
        c.fill=GridBagConstraints.HORIZONTAL;
        c.insets= new Insets(0, 25, 10, 25);

        m_scheduler_panel.add(m_card_panel, c);

        //////////////////
        // Beginning of Panel
        /////////////////
        m_panel.setLayout(new GridBagLayout());
        row=0;
        c.weightx=heavy; // for how to size within panel
        c.gridx=0;  // 1st column
        c.gridy=row; // 1st row
        c.gridwidth=2;
        c.gridheight=1;
        c.anchor=GridBagConstraints.WEST;
        c.weighty=1.0; // lines up objects within panel rows appropriately
        c.fill=GridBagConstraints.HORIZONTAL;
        c.insets=new Insets(0, 5, 0, 5);

        m_panel.add(m_desc_label, c);

        //Only add the scheduler layout if it's not the SchedulingTool
        if (m_win_mgr != null) {
            row++;
            c.weightx=1.0; // for how to size within panel
            c.gridx=0;  // 1st column
            c.gridy=row; // 2nd row
            c.gridwidth=2;
            c.gridheight=1;
            c.anchor=GridBagConstraints.WEST;
            c.weighty=1.0; // lines up objects within panel rows appropriately
            c.fill=GridBagConstraints.BOTH;
            c.insets=new Insets(0, 5, 0, 5);

            m_panel.add(m_scheduler_panel, c);
        }
        else
            bottomBorder=100;

        // When the scheduler section is left out, the notify panel gets a 100-pixel bottom inset
        // instead of 10 to take up the freed height, and its row index is 1 instead of 2.
        row++;
        c.weightx=1.0; // for how to size within panel
        c.gridx=0;  // 1st column
        c.gridy=row;
        c.gridwidth=2;
        c.gridheight=1;
        c.anchor=GridBagConstraints.WEST;
        c.fill=GridBagConstraints.BOTH;
        c.insets= new Insets(10, 5, bottomBorder, 5);

        m_panel.add(m_notify_panel, c);
        // All sections are placed in m_panel, and m_panel is the only child added to this
        // component.
        this.add(m_panel);
    }

    /**
     * Before moving to the next panel validate the data.
     */
    public boolean validateData()
    {
        String warn;

        // First, if no login id has been entered, don't bother with password
        String user = m_user_field.getText();
        // A blank or whitespace-only user clears both password fields, so a leftover password
        // without a login cannot fail the match below.
        if (user == null || user.trim().length() == 0) {
            m_pass_field.setText("");
            m_confirm_field.setText("");
        }

        // Validate password
        String pass = new String(m_pass_field.getPassword());
        String confirm = new String(m_confirm_field.getPassword());

        // The comparison is exact, with no trimming, although doOK trims before encoding; e.g.
        // "abc" and "abc " fail here.
        if (!pass.equals(confirm)) {
            warn = m_props.getProperty("UserDialog.PassNoMatch.txt");
            JOptionPane.showMessageDialog(this, warn, EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * This method should be used to save the new data.
     * <br>Precondition: the data has been validated by validateData
     */
    public void storeValues(NewConfigInfo newConfig)
    {
    }

    public void doOK()
    {
        try {
            // The account is written back only when a manager was kept, which matches the fields
            // being editable only in that case.
            if (m_win_mgr != null) {

                // Both stored entries are encoded from the password field alone, which relies on
                // validateData having confirmed that the two fields match.
                m_win_props.setProperty("SystemPassword", SecurityUtils.encodePassword(new String(m_pass_field.getPassword()).trim()));
                m_win_props.setProperty("SystemConfirm", SecurityUtils.encodePassword(new String(m_pass_field.getPassword()).trim()));
                m_win_props.setProperty("SystemAccount", m_user_field.getText().trim());

                // If this remote call throws, the catch below also skips the notify-list update,
                // since both share one try block.
                m_win_mgr.setProperties(m_win_props);

            }

            if (m_modified) {
                NotifyListModel m = (NotifyListModel) forward_table.getModel();

                Vector forward_list = new Vector();

                Vector name = new Vector();
                Vector add = new Vector();
                Vector start = new Vector();
                Vector finish = new Vector();
                Vector cancel = new Vector();
                Vector remove = new Vector();

                int row;
                int col;

                // Column 0 is the address, so flag columns start at 1: 1 is add, 2 start, 3
                // finish, 4 remove and 5 cancel; columns past 5 match no case.
                for (col=1;col< m.getColumnCount();col++) {

                    for (row=0;row<m.getRowCount();row++) {

                        // An identity comparison, so a cell counts only if it holds the shared
                        // Boolean.TRUE instance; e.g. a row "a@x" with TRUE in columns 1 and 3
                        // ends up in the add and finish lists.
                        if (m.getValueAt(row,col)==Boolean.valueOf(true)) {
                            switch (col) {
                            case 0:

                                if (DEBUG) System.out.println("Adding "+m.getValueAt(row,0)+" to the NAME list.");
                                if (name==null) name = new Vector(row);
                                name.add(m.getValueAt(row,0));
                                break;
                            case 1:

                                if (DEBUG) System.out.println("Adding "+m.getValueAt(row,0)+" to the ADD list.");
                                if (add==null) add = new Vector(row);
                                add.add(m.getValueAt(row,0));
                                break;
                            case 2:

                                if (DEBUG) System.out.println("Adding "+m.getValueAt(row,0)+" to the START list.");
                                if (start==null) start = new Vector(row);
                                start.add(m.getValueAt(row,0));
                                break;
                            case 3:

                                if (DEBUG) System.out.println("Adding "+m.getValueAt(row,0)+" to the FINISH list.");
                                if (finish==null) finish = new Vector(row);
                                finish.add(m.getValueAt(row,0));
                                break;
                            case 4:

                                if (DEBUG) System.out.println("Adding "+m.getValueAt(row,0)+" to the REMOVE list.");
                                if (remove==null) remove = new Vector(row);
                                remove.add(m.getValueAt(row,0));
                                break;
                            case 5:

                                if (DEBUG) System.out.println("Adding "+m.getValueAt(row,0)+" to the CANCEL list.");
                                if (cancel==null) cancel = new Vector(row);
                                cancel.add(m.getValueAt(row,0));
                                break;
                            }

                        }
                    }

                    // These setters run after each column pass with the vectors as filled so far;
                    // since the vectors only grow, the final pass leaves each config list with
                    // every checked address.
                    if (remove!=null) {
                        m_config.setRemoveNotifyList(remove);
                    }

                    if (add!=null) {
                        m_config.setAddNotifyList(add);
                    }
                    if (start!=null) {
                        m_config.setStartNotifyList(start);
                    }

                    if (cancel!=null) {
                        m_config.setCancelNotifyList(cancel);
                    }

                    if (finish!=null) {
                        m_config.setFinishNotifyList(finish);
                    }
                }

                // Every row's address, in table order, goes into the full notification list
                // regardless of its flags.
                for (int i = 0; i < m.getRowCount(); i++) {
                    if (DEBUG) System.out.println("adding "+m.getValueAt(i,0)+" notify to list");
                    forward_list.add(m.getValueAt(i,0));
                }

                //              Put the list into the config object so it is used later
                m_config.setNotificationList(forward_list);
            }
        }
        catch (Exception e) {
            // Any failure, remote or local, is shown to the user instead of being thrown to the
            // caller.
            EmailServerClientUtils.postExceptionDialog(this, e);
        }
    }

    //////////////////
    // Listener stuff
    //////////////////
    public void valueChanged(ListSelectionEvent e) {
        // Any selection change, including clearing it, re-evaluates which buttons are enabled.
        setButtonStates();
    }
    //////////////////

    private void doNew()
    {
        String newAddress;
        Dialog d = EmailServerClientUtils.getParentDialog(this);
        Object[] possibilities = null;
        // With null choices the dialog shows a free text field that starts empty; Cancel returns
        // null and adds nothing, while an empty entry still goes through checkAddress.
        newAddress = (String)JOptionPane.showInputDialog(d,
                                                         m_props.getProperty("AddNotification.txt"),
                                                         m_props.getProperty("AddNotificationTit.txt"),
                                                         JOptionPane.PLAIN_MESSAGE,
                                                         null,
                                                         possibilities,
                                                         "");

        if (newAddress != null) {
            if (DEBUG) System.out.println("In doNew, new address is: "+newAddress);
            // The address is appended only when checkAddress accepts it, and only then is the list
            // marked modified.
            if (checkAddress (newAddress)) {
                forward_list_model.addElement(newAddress);
                m_modified = true;
            }
        }
    }

    private void doModify()
    {
        int pos = forward_table.getSelectedRow();

        if (DEBUG) System.out.println("In doModify, selected row is: "+pos);

        // -1 means no row is selected, in which case nothing happens.
        if (pos != -1) {
            Dialog d = EmailServerClientUtils.getParentDialog(this);
            Object[] possibilities = null;
            String newAddress = "";
            // The prompt starts with the selected row's current address; an accepted value
            // replaces column 0 of that row.
            newAddress = (String)JOptionPane.showInputDialog(d,
                                                             m_props.getProperty("ModifyNotification.txt"),
                                                             m_props.getProperty("ModifyNotificationTit.txt"),
                                                             JOptionPane.PLAIN_MESSAGE,
                                                             null,
                                                             possibilities,
                                                             forward_list_model.getValueAt(pos,0));

            if ((newAddress != null) && checkAddress (newAddress)) {
                forward_list_model.setValueAt(newAddress, pos, 0);
                m_modified = true;
            }
        }
    }

    private void doDelete()
    {
        int pos = forward_table.getSelectedRow();
        if (DEBUG) System.out.println("In doDelete, selected row is: "+pos);

        if (pos != -1) {
            String sendTo = (String)forward_list_model.getValueAt(pos, 0);
            // Ask for confirmation
            int n = JOptionPane.showConfirmDialog(EmailServerClientUtils.getParentDialog(this),
                                                  EmailServerClientUtils.formatMessage("RemoveIt.txt", sendTo),
                                                  m_props.getProperty("RemoveTit.txt"),
                                                  JOptionPane.YES_NO_OPTION);

            if (n == JOptionPane.YES_OPTION) {
                forward_list_model.deleteRow(pos);
            }

            // The modified flag is set whether or not the user confirmed the removal.
            m_modified = true;
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        // Dispatch is by identity against the four button fields; events from any other source are
        // ignored.
        Object obj = e.getSource();
        if (obj == newButton) {
            doNew();
        }
        else if (obj == modifyButton) {
            doModify();
        }
        else if (obj == deleteButton) {
            doDelete();
        }
        else if (obj == testEmailButton) {
            doSendTestEmail();
        }
    }

    private void doSendTestEmail()
    {
        // Sends only after a Yes and a passing checkAddress; a RemoteException is shown in a dialog.
        int pos = forward_table.getSelectedRow();
        if (DEBUG) System.out.println("In doSendTestEmail, selected row is: "+pos);

        if (pos != -1) {
            String sendTo = (String)forward_list_model.getValueAt(pos, 0);
            // Ask for confirmation
            int n = JOptionPane.showConfirmDialog(EmailServerClientUtils.getParentDialog(this),
                                                  EmailServerClientUtils.formatMessage("SendTestEmailPrompt.txt", sendTo),
                                                  m_props.getProperty("SendTestEmailTitle.txt"),
                                                  JOptionPane.YES_NO_OPTION);

            if (n == JOptionPane.YES_OPTION) {
                try {
                    // The stored address is checked again before sending; if checkAddress rejects
                    // it, no email goes out.
                    if (checkAddress(sendTo)) {
                        // Uses the manager given to the constructor, even when the account section
                        // is disabled.
                        m_test_mgr.testEmailNotification(sendTo);
                        if (DEBUG) System.out.println("Sent test email to: "+forward_list_model.getValueAt(pos,0));
                    }
                    else if (DEBUG)
                        System.out.println("Sending test email to: "+forward_list_model.getValueAt(pos,0)+" CANCELLED");
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                    EmailServerClientUtils.postExceptionDialog(this, e);
                }
            }
        }

    }
    private void setButtonStates() {

        // Starts empty, so a call before forward_table exists disables the buttons instead of
        // failing.
        int[] selected_rows = new int[0];
        if (forward_table!=null) {
            selected_rows = forward_table.getSelectedRows();
        }
        // Single selection keeps this at 0 or 1, and the three row actions share one enabled
        // state.
        if (selected_rows.length>0) {
            modifyButton.setEnabled(true);
            deleteButton.setEnabled(true);
            testEmailButton.setEnabled(true);
        }
        else {
            modifyButton.setEnabled(false);
            deleteButton.setEnabled(false);
            testEmailButton.setEnabled(false);
        }
    }

    public String getHelpTopic()
    {
        // Uses the runtime class, so a subclass gets its own help topic.
        return this.getClass().getName();
    }

    /**
     * Returns true for a well-formed address; on AddressException the error dialog's result
     * decides, so a malformed address is still accepted when that dialog returns true.
     */
    private boolean checkAddress(String addr)
    {
        try {
            EmailServerClientUtils.checkEmailAddress(addr);
        }
        catch (AddressException ae) {
            return EmailServerClientUtils.displayEmailAddressErrorDialog(m_server, this, ae, addr);
        }
        return true;
    }
}
