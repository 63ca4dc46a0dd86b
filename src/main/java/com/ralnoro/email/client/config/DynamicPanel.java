/*
 * Edits the preview and rendering settings of a bulk email server configuration, together with its
 * list of grid host entries. The constructor fills the spinners and check boxes from the given
 * configuration, or from fixed defaults when it is null. It then lays the widgets out and sets the
 * starting button state. The host list lives in a ContextsModel, which refreshServerTable replaces
 * after every add, edit or remove. The Add, Edit and Remove buttons become command events for the
 * GridPopup. storeValues or doOK later read the widgets back, converting the timeout from the
 * seconds shown to the milliseconds stored.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerContextHost;
import com.ralnoro.visuals.common.IconTableCellRenderer;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Class: DynamicPanel
 */
public class DynamicPanel extends JPanel implements ActionListener, ListSelectionListener {

    private static final long serialVersionUID = 1L;

    private JLabel m_dyn_label = new JLabel();

    private JLabel m_previewSampleSize_label = new JLabel();

    private JSpinner m_previewSampleSize = new JSpinner();

    /**
     * Model for the preview sample size spinner, bounded 1 to 10000 in steps of 1 once initialize
     * has run.
     */
    private SpinnerNumberModel previewSampleSizeModel;

    private JLabel m_renderBlocksize_label = new JLabel();

    private JSpinner m_renderBlocksize = new JSpinner();

    private JLabel m_previewTimeout_label = new JLabel();

    private JSpinner m_previewTimeout = new JSpinner();

    /**
     * Render block size runs from 100 to 100000 in steps of 100. The preview timeout is shown in
     * whole seconds, from 10 to 3600 in steps of 5.
     */
    private SpinnerNumberModel renderBlocksizeModel, previewTimeoutModel;

    private JLabel m_context_label = new JLabel();

    private JTable m_contextTable = new JTable();

    private JScrollPane m_scrollPane;

    private JPanel m_panel = new JPanel();

    /**
     * Server configuration being edited. It may be null, in which case initialize uses built-in
     * defaults.
     */
    private BulkEmailServerConfig m_config = null;

    /**
     * Source of every label, title and button text, looked up by key.
     */
    private Properties m_props = EmailServerClientUtils.getProperties();

    private JCheckBox m_split_previews = new JCheckBox();

    private JCheckBox m_prefix_previews = new JCheckBox();

    private JCheckBox m_dup_elimination = new JCheckBox();

    private JButton addButton = null;

    private JButton editButton = null;

    private JButton deleteButton = null;

    /**
     * Receives mouse events from the table and its scroll pane, and the commands that
     * actionPerformed builds from the three buttons.
     */
    private GridPopup m_popup = null;

    /**
     * Constructor for DynamicPanel.
     */
    public DynamicPanel(BulkEmailServerConfig config) {
        m_config = config;

        // initialize must run first, because it creates the buttons and spinner models that
        // layoutWidgets places and that valueChanged enables or disables.
        initialize();
        layoutWidgets();
        // Called with a null event only to set the starting state; with no row selected, this
        // disables Edit and Remove.
        valueChanged(null);
    }

    protected void initialize() {

        m_panel.setPreferredSize(new Dimension(500, 400));

        m_dyn_label.setText(m_props.getProperty("DynamicDefaults.txt"));

        m_previewSampleSize_label.setText(m_props.getProperty("SampleSize.txt"));

        m_previewTimeout_label.setText(m_props.getProperty("Timeout.txt"));

        m_renderBlocksize_label.setText(m_props.getProperty("RenderBlock.txt"));

        m_context_label.setText(m_props.getProperty("GridNode.txt"));

        m_contextTable.setPreferredScrollableViewportSize(new Dimension(285, 120));
        // Selection changes call valueChanged. Single selection means getSelectedRow names the one
        // host that Edit or Remove acts on.
        m_contextTable.getSelectionModel().addListSelectionListener(this);
        m_contextTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        m_prefix_previews.setText(m_props.getProperty("IdentifyPreviews.txt"));

        m_split_previews.setText(m_props.getProperty("SplitPreviews.txt"));

        m_dup_elimination.setText(m_props.getProperty("DupElimination.txt"));

        // Create a scrollpane to hold the table,
        // then show the table containing the config info
        m_scrollPane = new JScrollPane(m_contextTable);
        addButton = new JButton(m_props.getProperty("SMTP.Add.txt"));
        addButton.addActionListener(this);
        deleteButton = new JButton(m_props.getProperty("SMTP.Remove.txt"));
        deleteButton.addActionListener(this);
        editButton = new JButton(m_props.getProperty("SMTP.Edit.txt"));
        editButton.addActionListener(this);

        if (m_config != null) {

            // SpinnerNumberModel throws IllegalArgumentException when the initial value lies
            // outside its bounds, so the configuration must hold a preview count from 1 to 10000
            // and a block size from 100 to 100000.
            previewSampleSizeModel =
                new SpinnerNumberModel(new Integer(m_config.getPreviews()), new Integer(1), new Integer(10000), new Integer(1));
            m_previewSampleSize.setModel(previewSampleSizeModel);

            renderBlocksizeModel =
                new SpinnerNumberModel(new Integer(m_config.getRenderBlockSize()), new Integer(100), new Integer(100000), new Integer(100));
            m_renderBlocksize.setModel(renderBlocksizeModel);

            // The configuration keeps the timeout in milliseconds and the spinner shows whole
            // seconds. For example, 30000 becomes 30, and 30500 is truncated to 30 by the long
            // division before the cast. The result must fall within 10 to 3600.
            previewTimeoutModel =
                new SpinnerNumberModel(new Integer((int) (m_config.getPreviewTimeout() / 1000)), new Integer(10), new Integer(3600), new Integer(5));
            m_previewTimeout.setModel(previewTimeoutModel);

            // The new ContextsModel copies these host references into its own Vector, so adding or
            // removing rows changes only the table's list. The host objects themselves are shared,
            // so editContext renames them in place.
            Vector contexts = m_config.getExecutionContexts();
            refreshServerTable(contexts);
        } else {
            // Defaults when there is no configuration are 10 previews, blocks of 100 and a 30
            // second timeout, with an empty host list. The check boxes below stay unselected.
            previewSampleSizeModel = new SpinnerNumberModel(new Integer(10), new Integer(1), new Integer(10000), new Integer(1));
            m_previewSampleSize.setModel(previewSampleSizeModel);

            renderBlocksizeModel = new SpinnerNumberModel(new Integer(100), new Integer(100), new Integer(100000), new Integer(100));
            m_renderBlocksize.setModel(renderBlocksizeModel);

            previewTimeoutModel = new SpinnerNumberModel(new Integer(30), new Integer(10), new Integer(3600), new Integer(5));
            m_previewTimeout.setModel(previewTimeoutModel);

            Vector contexts = new Vector();

            refreshServerTable(contexts);
        }

        m_popup = new GridPopup(this);

        m_scrollPane.addMouseListener(m_popup);
        m_contextTable.addMouseListener(m_popup);

        if (m_config != null) {
            if (m_config.getPreviewPrefixing())
                m_prefix_previews.setSelected(true);
            else
                m_prefix_previews.setSelected(false);

            if (m_config.getPreviewSplitting())
                m_split_previews.setSelected(true);
            else
                m_split_previews.setSelected(false);

            // All three check boxes are set only when a configuration exists.
            m_dup_elimination.setSelected(m_config.getDuplicationElimination());
        }

        try {
            // If the icon cannot be loaded, the exception is ignored and the host column keeps the
            // table's default renderer.
            ImageIcon icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/BulkEmailServerSmall.gif"));
            IconTableCellRenderer renderer = new IconTableCellRenderer(icon);
            m_contextTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
        } catch (Exception e) {
        }

    }

    /**
     * Builds a two-column grid: a heading, three label and spinner rows, three check box rows
     * spanning both columns, and at the bottom a titled panel with the host table and its buttons
     * to the right. One GridBagConstraints object is reused throughout, so any field not set again
     * carries over from the previous add.
     */
    protected void layoutWidgets() {

        int row = 0;
        // Horizontal weight for the spinner column; labels get 1.
        int heavy = 10;

        GridBagConstraints constraints = new GridBagConstraints();
        JPanel serverPanel = new JPanel();
        serverPanel.setLayout(new GridBagLayout());

        {
            row = 0;
            // Add the scroll pane to the panel
            constraints.gridx = 0;
            constraints.gridy = 0;
            // The table takes weight 100 against 1 for the button panel, so it absorbs nearly all
            // extra width of the server panel.
            constraints.weightx = 100;
            constraints.gridwidth = 3;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.EAST;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.insets = new Insets(0, 5, 5, 5);
            serverPanel.add(m_scrollPane, constraints);

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new GridBagLayout());
            row = 0;

            constraints.gridx = 0;
            constraints.gridy = row;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.insets = new Insets(5, 5, 5, 5);
            buttonPanel.add(addButton, constraints);
            row++;
            constraints.gridx = 0;
            constraints.gridy = row;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.insets = new Insets(5, 5, 5, 5);
            buttonPanel.add(editButton, constraints);
            row++;
            constraints.gridx = 0;
            constraints.gridy = row;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.insets = new Insets(5, 5, 5, 5);
            buttonPanel.add(deleteButton, constraints);

            // Column 3 lies just right of the table, which spans columns 0 to 2.
            constraints.gridx = 3;
            constraints.gridy = 0;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weightx = 1;
            // NONE keeps the button stack at its natural size instead of stretching it across the
            // cell.
            constraints.fill = GridBagConstraints.NONE;
            constraints.insets = new Insets(0, 5, 5, 5);
            serverPanel.add(buttonPanel, constraints);
        }

        m_panel.setLayout(new GridBagLayout());
        Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        Border modeBorder = BorderFactory.createTitledBorder(etched, m_props.getProperty("GridNode.txt"));
        serverPanel.setBorder(modeBorder);
        serverPanel.setPreferredSize(new Dimension(500, 100));

        row = 0;

        m_panel.setLayout(new GridBagLayout());

        row = 0;
        {
            constraints.weightx = 1;
            constraints.gridx = 0;
            constraints.gridy = row;
            // The heading spans both columns, as do the check box rows and the server panel
            // further down.
            constraints.gridwidth = 2;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weighty = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(10, 0, 3, 0);
            m_panel.add(m_dyn_label, constraints);

            row++;

            constraints.weightx = 1;
            constraints.gridx = 0;
            constraints.gridy = row;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weighty = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(3, 0, 3, 0);
            m_panel.add(m_previewSampleSize_label, constraints);

            // With weight heavy against 1 for each label, widening the panel mostly widens the
            // spinners.
            constraints.weightx = heavy;
            constraints.gridx = 1;
            constraints.gridy = row;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weighty = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(3, 0, 3, 0);
            m_panel.add(m_previewSampleSize, constraints);

            row++;

            constraints.weightx = 1;
            constraints.gridx = 0;
            constraints.gridy = row;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weighty = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(3, 0, 3, 0);
            m_panel.add(m_previewTimeout_label, constraints);

            constraints.weightx = heavy;
            constraints.gridx = 1;
            constraints.gridy = row;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weighty = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(3, 0, 3, 0);
            m_panel.add(m_previewTimeout, constraints);

            row++;

            constraints.weightx = 1;
            constraints.gridx = 0;
            constraints.gridy = row;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weighty = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(3, 0, 3, 0);
            m_panel.add(m_renderBlocksize_label, constraints);

            constraints.weightx = heavy;
            constraints.gridx = 1;
            constraints.gridy = row;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weighty = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(3, 0, 3, 0);
            m_panel.add(m_renderBlocksize, constraints);

            row++;

            constraints.weightx = 1;
            constraints.gridx = 0;
            constraints.gridy = row;
            constraints.gridwidth = 2;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weighty = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(3, 0, 3, 0);
            m_panel.add(m_prefix_previews, constraints);

            row++;
            // Only gridy changes here. Every other constraint, including the two-column span, is
            // still the one set for the prefix check box above.
            constraints.gridy = row;
            m_panel.add(m_split_previews, constraints);

            row++;
            constraints.weightx = 1;
            constraints.gridx = 0;
            constraints.gridy = row;
            constraints.gridwidth = 2;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weighty = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(3, 0, 3, 0);
            m_panel.add(m_dup_elimination, constraints);

            row++;

            constraints.weightx = 1;
            constraints.gridx = 0;
            constraints.gridy = row;
            constraints.gridwidth = 2;
            constraints.gridheight = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weighty = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(0, 3, 0, 3);
            // Row 7 follows the heading, the three spinner rows and the three check boxes.
            m_panel.add(serverPanel, constraints);

        }

        // Only m_panel is added to this panel; every widget above lives inside it.
        add(m_panel);

    }

    /**
     * Replaces the table model with a fresh ContextsModel over recs. A null or empty Vector gives
     * an empty table.
     */
    public void refreshServerTable(Vector recs) {
        ContextsModel model = new ContextsModel(recs);

        // With its default settings, JTable rebuilds its columns when the model changes, dropping
        // the width and renderer set earlier, so both are applied again below.
        m_contextTable.setModel(model);

        TableColumn column = null;

        for (int i = 0; i < m_contextTable.getColumnModel().getColumnCount(); i++) {
            column = m_contextTable.getColumnModel().getColumn(i);
            switch (i) {
                case 0:
                    column.setPreferredWidth(480);
                default:
            }
        }

        try {
            ImageIcon icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/BulkEmailServerSmall.gif"));
            IconTableCellRenderer renderer = new IconTableCellRenderer(icon);
            m_contextTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
        } catch (Exception e) {
        }

    }

    /**
     * Read-only, one-column table model that lists the host name of each
     * BulkEmailServerContextHost. It keeps its own Vector, so building one from another model's
     * list copies the references instead of sharing the Vector.
     */
    class ContextsModel extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        Vector contextRecs = new Vector();

        /**
         * Kept equal to contextRecs.size(): each successful add increments it, and resetTableModel
         * zeroes both.
         */
        int num_rows = 0;

        public ContextsModel(Vector recs) {
            refresh(recs);
        }

        public void refresh(Vector recs) {
            // Clearing first means a second refresh replaces the rows instead of appending to
            // them. recs must not be this model's own contextRecs, or it would be emptied before
            // being read.
            resetTableModel();
            populateTableModel(recs);
        }

        public void resetTableModel() {
            contextRecs.clear();
            num_rows = 0;
        }

        /**
         * Returns the live list, not a copy. addContext and removeContext change it and then
         * rebuild the table from it.
         */
        public Vector getContexts() {
            return contextRecs;
        }

        public void populateTableModel(Vector recs) {
            try {
                // A null or empty recs leaves the model empty. Each element must be a
                // BulkEmailServerContextHost; the first one that is not throws ClassCastException,
                // which is printed, and the rows copied before it stay.
                if (recs != null && recs.size() > 0) {
                    for (int j = 0; j < recs.size(); j++) {
                        BulkEmailServerContextHost host = (BulkEmailServerContextHost) recs.get(j);
                        contextRecs.add(num_rows, host);
                        num_rows++;
                    }
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }

        public int getColumnCount() {
            return 1;
        }

        public int getRowCount() {
            return num_rows;
        }

        public String getColumnName(int col) {
            switch (col) {
                case 0:
                    return m_props.getProperty("Config.Host.txt");
                default:
                    return "";
            }
        }

        public Object getValueAt(int row, int col) {

            // Rows past the end of the list, and any column other than 0, yield an empty string.
            if (contextRecs != null && row < contextRecs.size()) {
                BulkEmailServerContextHost host = (BulkEmailServerContextHost) contextRecs.get(row);

                switch (col) {
                    case 0:
                        return host.getHost();
                    default:
                }
            }
            return "";
        }

        /**
         * Does nothing, since isCellEditable always returns false; host names change only through
         * editContext.
         */
        public void setValueAt(Object aValue, int row, int col) {
        }

        public boolean isCellEditable(int row, int col) {
            return false;
        }

    }

    public boolean validateData() {
        return true;
    }

    /**
     * Copies sample size, block size, timeout and the table's live host list into the wizard's
     * NewConfigInfo. The three check box flags go directly onto m_config instead, which therefore
     * must not be null here.
     */
    public void storeValues(NewConfigInfo newConfig) {

        newConfig.setPreviewSampleSize(Integer.valueOf(m_previewSampleSize.getValue().toString()));
        newConfig.setRenderBlockSize(Integer.valueOf(m_renderBlocksize.getValue().toString()));
        Vector contexts = ((ContextsModel) m_contextTable.getModel()).getContexts();
        // Seconds to milliseconds: a spinner value of 45 is stored as 45000.
        newConfig.setPreviewTimeout(Long.valueOf(m_previewTimeout.getValue().toString()) * 1000);
        newConfig.setContexts(contexts);

        m_config.setPreviewPrefixing(m_prefix_previews.isSelected());
        m_config.setPreviewSplitting(m_split_previews.isSelected());
        m_config.setDuplicateElimination(m_dup_elimination.isSelected());

    }

    /**
     * Writes every widget value back onto m_config itself, with the same conversions as
     * storeValues; m_config must not be null.
     */
    public void doOK() {
        m_config.setPreviews(Integer.valueOf(m_previewSampleSize.getValue().toString()));
        m_config.setRenderBlockSize(Integer.valueOf(m_renderBlocksize.getValue().toString()));
        m_config.setPreviewTimeout(Long.valueOf(m_previewTimeout.getValue().toString()) * 1000);
        m_config.setExecutionContexts(((ContextsModel) m_contextTable.getModel()).getContexts());

        m_config.setPreviewPrefixing(m_prefix_previews.isSelected());
        m_config.setPreviewSplitting(m_split_previews.isSelected());
        m_config.setDuplicateElimination(m_dup_elimination.isSelected());

    }

    public JTable getTable() {
        return m_contextTable;
    }

    /**
     * Appends to the current list and rebuilds the table. The object must be a
     * BulkEmailServerContextHost, or the rebuilt model leaves it out.
     */
    public void addContext(Object context) {
        Vector contexts = ((ContextsModel) m_contextTable.getModel()).getContexts();
        contexts.add(context);
        refreshServerTable(contexts);
    }

    /**
     * pos must be a valid row index, otherwise Vector.remove throws. Later hosts shift up by one.
     */
    public void removeContext(int pos) {
        Vector contexts = ((ContextsModel) m_contextTable.getModel()).getContexts();
        contexts.remove(pos);
        refreshServerTable(contexts);
    }

    /**
     * Prompts for a new name in a text field prefilled with the host at pos; the null
     * possibilities array gives a free text field instead of a list. pos must be a valid index.
     * Cancel returns null and leaves the host unchanged.
     */
    public void editContext(int pos) {
        Vector contexts = ((ContextsModel) m_contextTable.getModel()).getContexts();
        String server = null;
        Object[] possibilities = null;

        BulkEmailServerContextHost host = (BulkEmailServerContextHost) contexts.get(pos);
        server =
            (String) JOptionPane.showInputDialog(
                this,
                m_props.getProperty("EditGridServerTxt.txt"),
                m_props.getProperty("EditGridServerTitle.txt"),
                JOptionPane.PLAIN_MESSAGE,
                null,
                possibilities,
                host.getHost());
        if (server != null)
            host.setHost(server);
        // The table is rebuilt even when the dialog was cancelled.
        refreshServerTable(contexts);
    }

    /**
     * Enables Edit and Remove only while a row is selected; getSelectedRow returns -1 when none
     * is. The event argument is not read, so the constructor passes null.
     */
    public void valueChanged(ListSelectionEvent e) {
        int pos = m_contextTable.getSelectedRow();
        if (pos == -1) {
            deleteButton.setEnabled(false);
            editButton.setEnabled(false);
        } else {
            deleteButton.setEnabled(true);
            editButton.setEnabled(true);
        }
    }

    /**
     * Each button becomes an XMLCommandEvent carrying _add_, _edit_ or _delete_, passed to
     * m_popup.processCommand, so the buttons share the popup's command path.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        XMLCommandEvent evt = null;
        if (source == addButton) {
            evt = new XMLCommandEvent(source, 1, "_add_");
            m_popup.processCommand(evt);
        }
        if (source == editButton) {
            evt = new XMLCommandEvent(source, 1, "_edit_");
            m_popup.processCommand(evt);
        }
        if (source == deleteButton) {
            evt = new XMLCommandEvent(source, 1, "_delete_");
            m_popup.processCommand(evt);
        }

    }

}
