/*
 * Shows the server's distribution lists, filtered by a broadcast-type bit mask, in a list with
 * Add, Remove and Edit buttons, and serves as a data-source step of the broadcast wizard. The
 * constructor fetches the lists and lays out the panel on a worker thread, then joins it, so both
 * are done before the constructor returns; the first selection is applied later on the event
 * thread. Remove and Edit work on the full, unfiltered vector from the server, match entries by
 * name ignoring case, and write that vector back; after each button action, refresh reloads the
 * filtered view. validateData copies the chosen list's first element and settings into the
 * wizard's NewBroadcastInfo, so setWizard must be called before it or onNewBroadcastUpdated runs.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.broadcast.wizard.BroadcastWizard;
import com.ralnoro.email.client.broadcast.wizard.DataSourcePanel;
import com.ralnoro.email.client.broadcast.wizard.NewBroadcastInfo;
import com.ralnoro.email.client.broadcast.wizard.NewBroadcastInfoChangeListener;
import com.ralnoro.email.client.broadcast.wizard.WizardPreferences;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.DistributionList;
import com.ralnoro.email.rmi.DistributionListTableElement;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *  This panel lists the distribution lists available on the server and
 *  lets the user add, remove and edit them.  It also serves as a data
 *  source panel of the broadcast wizard.
 */
public class DistributionListPanel extends JPanel implements
        ActionListener, ListSelectionListener, DataSourcePanel,
        NewBroadcastInfoChangeListener {

	private static final long serialVersionUID = 1L;

	protected static Preferences m_prefs = Preferences.userNodeForPackage(DistributionListPanel.class);
	
    private BulkEmailServer m_server = null;

    private JScrollPane m_sp = null;
    private JList m_list = null;

    private JButton m_addBtn = null;
    private JButton m_removeBtn = null;
    private JButton m_editBtn = null;

    /**
     * Source of the button labels and message texts, looked up by key.
     */
    protected Properties m_props = EmailServerClientUtils.getProperties();

    /**
     * Set to false when fetching the lists or the security manager throws; the buttons are then
     * never added to the layout.
     */
    private boolean m_canEdit = true;

    /**
     * Filtered lists currently shown; its indices match the JList rows, and it is replaced on
     * every reload.
     */
    private Vector m_lists = new Vector();

    /**
     * Lowest selected row index, or -1 when nothing is selected; kept current by valueChanged and
     * used by getSelectedList and by Remove.
     */
    private int m_pos = -1;
    /**
     * Stored so the mode can be applied once the JList exists.
     */
    private int m_mode = ListSelectionModel.SINGLE_INTERVAL_SELECTION;
    /**
     * Name to reselect after a reload; starts as the constructor argument and is overwritten by
     * getSelectedList with the name of the current selection.
     */
    private String m_first_selection = null;
    
    // Broadcast type bit mask of the lists shown
    private long m_types = 7L;

    /**
     * A types value of -1 keeps the default mask of 7. join blocks the caller until the fetch and
     * layout finish, and any exception from join is ignored.
     */
    public DistributionListPanel(BulkEmailServer server,String selection,long types) {
        if (types != -1) {
            m_types = types;
        }
        m_server = server;
        m_first_selection = selection;
        InitThread it = new InitThread();
        it.start();
        try {
            it.join();
        }
        catch (Exception e) {
        }
    }

    /**
     * Reloads with a new mask; unlike refresh, it reapplies no selection and does not update the
     * buttons. If the fetch throws, the old data stays shown. Requires the constructor to have
     * finished so that m_list exists.
     */
    public void setTypes(long types) {
        m_types = types;
        try {
            m_lists = m_server.getDistributionLists(m_types);
            m_list.setListData(m_lists);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private class InitThread extends Thread {
        public void run() {

            try {
                m_lists = m_server.getDistributionLists(m_types);
                // Its return value is unused; only whether it throws matters, through the catch
                // below.
                m_server.getSecurityManager();
            }
            catch (Exception e) {
                e.printStackTrace();
                m_canEdit = false;
            }
            // Runs even when the fetch failed, in which case the list shows the empty vector from
            // the field initializer.
            initGUI();
            // Selection is applied on the event thread after the layout exists.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        String selected = m_first_selection;
                        m_list.setSelectionMode(m_mode);
                        if (selected != null) {
                            // Every row whose name matches ignoring case is added, so duplicate
                            // names select several rows.
                            for (int i=0;i<m_lists.size();i++) {
                                if (m_lists.get(i).toString().equalsIgnoreCase(selected)) {
                                    m_list.getSelectionModel().addSelectionInterval(i,i);
                                }
                            }
                        }
                        // Brings m_pos and the button states in line with the selection just made.
                        valueChanged(null);
                    }
                });
        }
    }

    /**
     * The list takes column 0, spanning 10 rows with weightx 15, so it absorbs most of the width;
     * the buttons stack in column 1 only when editing is allowed.
     */
    private void initGUI() {

        m_list = new JList(m_lists);
        m_list.setCellRenderer(new MyRenderer());
        m_sp = new JScrollPane(m_list);

        m_addBtn = new JButton(m_props.getProperty("AddButton.txt"));
        m_addBtn.addActionListener(this);

        m_removeBtn = new JButton(m_props.getProperty("RemoveButton.txt"));
        m_removeBtn.addActionListener(this);

        m_editBtn = new JButton(m_props.getProperty("EditButton.txt"));
        m_editBtn.addActionListener(this);

        m_list.setSelectionMode(m_mode);

        GridBagConstraints c = new GridBagConstraints();
        setLayout(new GridBagLayout());

        int row = 0;

        c.weightx = 15;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 10;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.insets = new Insets(5, 10, 5, 10);
        c.fill = GridBagConstraints.BOTH;
        add(m_sp, c);

        if (m_canEdit) {

            c.weightx = 1;
            c.gridx = 1;
            c.gridy = row;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(20, 10, 5, 10);
            add(m_addBtn, c);
            row++;
            c.weightx = 1;
            c.gridx = 1;
            c.gridy = row;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(5, 10, 5, 10);
            add(m_removeBtn, c);
            row++;
            c.weightx = 1;
            c.gridx = 1;
            c.gridy = row;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            // The 100-pixel bottom inset keeps the button column packed at the top.
            c.insets = new Insets(5, 10, 100, 10);
            add(m_editBtn, c);
            row++;
        }

        // Disabled until valueChanged sees a selection.
        m_removeBtn.setEnabled(false);
        m_editBtn.setEnabled(false);

        m_list.getSelectionModel().addListSelectionListener(this);
    }

    public void setSelectionMode(int mode) {
        // Before initGUI has run the list is null, and only m_mode is stored.
        if (m_list != null) {
            m_list.setSelectionMode(mode);
        }
        m_mode = mode;
    }

    /**
     * One handler for all three buttons, dispatched on the event source; any exception is shown in
     * a dialog.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == m_addBtn) {
                // The wizard is owned by the enclosing dialog if there is one, otherwise by the
                // frame.
                Dialog d = EmailServerClientUtils.getParentDialog(this);
                Frame f = null;
                if (d == null) {
                    f = EmailServerClientUtils.getParentFrame(this);
                }

                DistributionWizard wizard = null;
                // The no-argument call returns the lists of all types, not only those shown.
                Vector all = m_server.getDistributionLists();
                if (d != null) {
                    wizard = new DistributionWizard(d,m_server,all);
                }
                else {
                    wizard = new DistributionWizard(f,m_server,all);
                }
                wizard.show();
                // Reloads so that a list the wizard may have added appears.
                refresh();
            }

            if (e.getSource() == m_removeBtn) {
                int selections[] = m_list.getSelectedIndices();
                if (selections.length == 0) {
                    return;
                }

                Object[] options = new Object[2];
                options[0]=new String(m_props.getProperty("Yes.txt"));
                options[1]=new String(m_props.getProperty("No.txt"));
                String msg = "";
                DistributionList nl = null;
                if (selections.length == 1) {
                    // With one selection, m_pos is that row's index.
                    nl = (DistributionList)m_lists.get(m_pos);
                    msg = EmailServerClientUtils.formatMessage("DeleteDistributionList.txt",
                                                               nl.getName());
                }
                else {
                    msg = m_props.getProperty("DeleteDistributionLists.txt");
                }
                // No is the default button; showOptionDialog returns the chosen option's index, so
                // Yes returns 0, which equals YES_OPTION.
                int n = JOptionPane.showOptionDialog(this,msg,
                                                     m_props.getProperty("DeleteConfirmation.txt"),
                                                     JOptionPane.YES_NO_OPTION,
                                                     JOptionPane.QUESTION_MESSAGE,
                                                     null,options,options[1]);
                if (n == JOptionPane.YES_OPTION) {
                    Vector all = m_server.getDistributionLists();
                    // Selected indices refer to the filtered m_lists, so each selected entry is
                    // matched to the full vector by name ignoring case.
                    for (int i=selections.length-1;i>=0;i--) {
                        nl = (DistributionList)m_lists.get(selections[i]);
                        for (int z=0;z<all.size();z++) {
                            DistributionList cl = (DistributionList)all.get(z);
                            if (cl.getName().equalsIgnoreCase(nl.getName()))
                                all.remove(cl);
                        }
                    }

                    // The whole vector is written back, not only the deleted names.
                    m_server.setDistributionLists(all);
                    refresh();
                }
                return;
            }
            // Everything below handles the Edit button.
            if (e.getSource() != m_editBtn) return;

            int selections[] = m_list.getSelectedIndices();
            if (selections.length == 0) return;

            boolean changed = false;
            Dialog d = EmailServerClientUtils.getParentDialog(this);
            Frame f = null;
            if (d == null) {
                f = EmailServerClientUtils.getParentFrame(this);
            }

            DistributionProperties pdlg = null;
            Vector all = m_server.getDistributionLists();
            // Opens one modal properties dialog per selected list, in row order; each edits the
            // matching object inside all.
            for (int i=0;i<selections.length;i++) {
                DistributionList nl = (DistributionList)m_lists.get(selections[i]);
                // Swaps the filtered entry for the same-named object in all so edits land in the
                // vector written back; lists with no match are skipped.
                nl = mapList(nl,all);
                if (nl != null) {
                    if (d != null) {
                        pdlg = new DistributionProperties(d,nl,all,m_server);
                    }
                    else {
                        pdlg = new DistributionProperties(f,nl,all,m_server);
                    }
                    pdlg.setModal(true);
                    // The bitwise OR keeps changed true once any dialog reports a change; for
                    // example, true then false gives true.
                    changed = pdlg.post()|changed;
                }
            }
            if (changed) {
                m_server.setDistributionLists(all);
            }
            // Reloads even when no dialog reported a change.
            refresh();
        } catch (Exception ex) {
            EmailServerClientUtils.postExceptionDialog(this,ex);
        }

    }

    /**
     * Returns the first entry of all whose name matches ignoring case, or null if there is none.
     */
    private DistributionList mapList(DistributionList dl,Vector all) {
        DistributionList pl = null;

        for (int i=0;i<all.size();i++) {
            pl = (DistributionList)all.get(i);
            if (pl.getName().equalsIgnoreCase(dl.getName())) {
                return pl;
            }
        }

        return null;
    }

    /**
     * Reloads with the current mask and reselects by m_first_selection; since getSelectedList
     * updates that name, the last selection is restored after a reload.
     */
    public void refresh() {
        try {
            m_lists = m_server.getDistributionLists(m_types);
            m_list.setListData(m_lists);
            String selected = m_first_selection;
            if (selected != null) {
                for (int i=0;i<m_lists.size();i++) {
                    if (m_lists.get(i).toString().equalsIgnoreCase(selected)) {
                        m_list.getSelectionModel().addSelectionInterval(i,i);
                    }
                }
            }
            valueChanged(null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also called directly with a null event, which is not read.
     */
    public void valueChanged(ListSelectionEvent e) {

        m_pos = m_list.getSelectedIndex();
        if (m_pos != -1) {
            // Called for its side effect of recording the selected name in m_first_selection.
            getSelectedList();
            m_editBtn.setEnabled(true);
            m_removeBtn.setEnabled(true);
        }
        else {
            m_removeBtn.setEnabled(false);
            m_editBtn.setEnabled(false);
        }
    }

    /**
     * Returns null, not an empty vector, when nothing is selected; otherwise the selected lists in
     * index order.
     */
    public Vector getSelectedLists() {
        Vector v = new Vector();
        int pos =  m_list.getSelectedIndex();
        if (pos != -1) {
            int sels[] = m_list.getSelectedIndices();
            for (int i=0;i<sels.length;i++) {
                v.add(m_lists.get(sels[i]));
            }
        }
        else {
            return null;
        }
        return v;
    }
    
    /**
     * Only "ContentType" updates are handled. The broadcast type text is compared with the
     * localized names: Static, Dynamic and MultiChannel map to mask 1, SMS to 4, and any other
     * type to 2, which then goes to setTypes.
     */
    public void onNewBroadcastUpdated(String updatedPart) {
        if (updatedPart.equalsIgnoreCase("ContentType")) {
            long fmts = -1;
            if (m_broadcast_wizard.getNewBroadcast().getBroadcastType().equals(m_props.getProperty("Static.txt"))) {
                fmts = 1L; 
            }
            else if (m_broadcast_wizard.getNewBroadcast().getBroadcastType().equals(m_props.getProperty("SMS.txt"))) {
                fmts = 4L; 
            }
            else if (m_broadcast_wizard.getNewBroadcast().getBroadcastType().equals(m_props.getProperty("Dynamic.txt"))) {
                fmts = 1L; 
            }
            else if (m_broadcast_wizard.getNewBroadcast().getBroadcastType().equals(m_props.getProperty("MultiChannel.txt"))) {
                fmts = 1L; 
            } else {
            	fmts = 2L;
            }
            setTypes(fmts);
        }
    }

    /**
     * Returns null when nothing is selected; otherwise it also stores the list's name as the
     * selection to restore.
     */
    public DistributionList getSelectedList() {
        if (m_pos == -1) return null;

        DistributionList dlist = (DistributionList)m_lists.get(m_pos);
        m_first_selection = dlist.toString();
        return dlist;
    }

    private BroadcastWizard m_broadcast_wizard = null;

    public void setWizard(BroadcastWizard wizard) {
        m_broadcast_wizard = wizard;
    }

    public BroadcastWizard getWizard() {
        return m_broadcast_wizard;
    }

    /**
     * Warns and returns false when nothing is selected. Only element 0 supplies the data provider
     * and table, so a list with no elements throws, which is reported and returns false.
     */
    public boolean validateData() {
        DistributionList dlist = getSelectedList();

        if (dlist == null) {
            JOptionPane.showMessageDialog(this,
                                          m_props.getProperty("NoDistributionListSelected.txt"),
                                          Utils.warningString(),
                                          JOptionPane.WARNING_MESSAGE);
            return false;
        }
        else {
            try {
                Vector  elements    = dlist.getElements();
                DistributionListTableElement te = (DistributionListTableElement)elements.get(0);
                NewBroadcastInfo newBroadcast = m_broadcast_wizard.getNewBroadcast();
                
                // Saved before the remaining steps, so it is kept even when a later step fails.
                WizardPreferences.m_prefs.put("LastDistributionList",
                    dlist.getName());

                newBroadcast.getBroadcastProperties().setProperty(
                	"DistributionList",dlist.getName());
                newBroadcast.setConnectionName("");
                newBroadcast.setJDBCURI(te.getDataProvider().getURI());
                newBroadcast.setJDBCdriver(te.getDataProvider().getDriver());
                newBroadcast.setUserID(te.getDataProvider().getUserID());
                newBroadcast.setPassword(te.getDataProvider().getPassword());
                newBroadcast.setJDBCtable(te.getTable());
                newBroadcast.setTableVariableList(dlist.getLogicalVariables());
                newBroadcast.setEmailAddressVar(dlist.getAddressVariable());
                newBroadcast.setEditingAddrVar(false);
                newBroadcast.setTrackColumns(dlist.getTrackedVariables());
                // The response table name gets a base-36 suffix from the current time modulo
                // MaxResponseTables (default 1000); for example, a time ending in 567 gives 567 =
                // 15·36 + 27, written "fr". A non-numeric setting throws and is reported.
                long maxTables =
                    Long.parseLong(m_server.getServerProperty( "MaxResponseTables", "1000"));
                long rem = System.currentTimeMillis() % maxTables;
                newBroadcast.setResponseTable(dlist.getResponseTable() +
                                              Long.toString(rem,36 ) );
                newBroadcast.setIncludeCrumb(true);
            } catch (Exception e) {
                EmailServerClientUtils.postExceptionDialog(this,e);
                return false;
            }
        }

        return true;
    }

    public String getSourceName() {
        return m_props.getProperty("ExeList.txt");
    }

    public JPanel getPanel() {
        return this;
    }

    /**
     * Draws the default text of each entry with one shared icon.
     */
    private class MyRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 1L;

		public Component getListCellRendererComponent(JList list,Object value,
                                                      int index,boolean isSelected,
                                                      boolean cellHasFocus) {
            super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
            setIcon(m_icon);
            return this;
        }
        /**
         * If loading the icon fails, the error is ignored, m_icon stays null, and cells show no
         * icon.
         */
        public MyRenderer() {
            try {
                String file = "com/ralnoro/email/client/res/ContactGroup.gif";
                m_icon = new ImageIcon(
                    XMLUtility.urlFromFile(file));
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Set by MyRenderer's constructor and shared by every cell it draws.
     */
    ImageIcon m_icon = null;
}
