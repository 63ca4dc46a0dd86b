package com.ralnoro.email.bouncemgr;

import com.ralnoro.email.bouncemgr.category.CategoryProperties;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.TableSorter;
import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailBounceMessageProxy;
import com.ralnoro.jdbc.util.viewer.JDBCTable;
import com.ralnoro.visuals.common.IconTableCellRenderer;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class DetailPanel extends JPanel implements XMLCommandListener, MouseListener, ListSelectionListener
{
    private static final long serialVersionUID = 1;
    /**
     * Set with -Dsem.debug=true to print fetch timing and the thread-termination note.
     */
    private boolean m_debug = Boolean.getBoolean("sem.debug");
    // Pointer to properties to use in the replymgr
    Properties m_props = ReplyManagerUtils.getProperties();

    // The node info for this panel
    private NodeInfo m_nodeInfo = null;
    // The scroller
    private JScrollPane m_scrollPane = new JScrollPane();
    // The table used to display bounce type nodes (ie root)
    private JTable m_rootTable = new JTable();

    // The table used to display bounce item content
    private JDBCTable m_bounceNodeTable = new JDBCTable("replies");
    // the table model for the root node
    private RootNodeModel rootNode_model = null;
    // the table model for a bounce category
    private BounceNodeModel bounceNode_model = null;
    // the config node
    private BulkEmailBounceConfig m_config = null;
    // pointer to the manager object
    private BulkEmailBounceManager m_manager = null;
    // the popup menu 
    private XMLPopupMenu popup = null;
    // a pointer to the tree object
    private JTree m_tree = null;

    // setter for tree 
    protected void setTree(JTree tree)
    {
        m_tree = tree;
    }

    // the icon for the root (main categories)
    protected ImageIcon rootIcon = null;
    // the renderer for the root (main categories)
    protected IconTableCellRenderer rootRenderer = null;
    
    // formatter for dates
    private static DateFormat instance = DateFormat.getDateTimeInstance(3, 1);

    /** 
     * Constructs this panel object.
     * Init the ui.
     *
     * @param manager a pointer to the BulkEmailBounceManager
     * @param config the rmi proxy to the BulkEmailBounceConfig
     * @param nodeInfo the NodeInfo obj for this panel
     *
     */
    public DetailPanel(BulkEmailBounceManager manager, BulkEmailBounceConfig config, NodeInfo nodeInfo) 
    {
        m_nodeInfo = nodeInfo;
        m_config = config;
        m_manager = manager;
        init(); 
        // Sets the initial menu state. Like every valueChanged call, this requires a non-null
        // NodeInfo because it reads its category.
        valueChanged(null);
    }
    

    /**
     * Function which inits the ui for this panel.
     *
     */
    private void init() 
    {
        if (m_nodeInfo != null) 
        {
            // Runs after manager and config are assigned in the constructor, since it calls
            // m_manager.setBusy and m_config.getEmailServer.
            setBulkEmailBounceNodeInfo(m_nodeInfo);
        }

        try 
        {
            rootIcon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/bouncemgr/res/BulkEmailFolder.gif"));
            rootRenderer = new IconTableCellRenderer(rootIcon);
            // If the icon cannot be loaded, the column keeps the default renderer.
            m_rootTable.getColumnModel().getColumn(0).setCellRenderer(rootRenderer);
        } 
        catch (Exception e) {}
            
        m_scrollPane.setPreferredSize(new Dimension(450, 110));
        m_rootTable.setPreferredScrollableViewportSize(new Dimension(300, 220)); // used for swing layoutmanagers
        m_bounceNodeTable.setPreferredScrollableViewportSize(new Dimension(300, 220));
        // Auto-resize is off so the preferred widths set in populateNode hold. They total 1400
        // (400 + 5 × 200) against a 300-wide viewport, so the scroll pane scrolls horizontally.
        m_bounceNodeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        m_bounceNodeTable.addMouseListener(this);        

        try 
        {
            // On failure popup stays null, which displayMenu checks before showing it.
            popup = MuteXMLPopupMenu.create("com/ralnoro/email/bouncemgr/res/BounceMessagePopup.xml",
              "com/ralnoro/email/bouncemgr/res/", 
              "com/ralnoro/email/bouncemgr/res/",
              0); 
            popup.addCommandListener(this);
            ReplyManagerUtils.setLookAndFeel(popup);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        
        m_scrollPane.setVisible(true);
        
        // add the scroller
        setLayout(new BorderLayout());
        add(m_scrollPane);
        // add a listener for listselection
        m_bounceNodeTable.getSelectionModel().addListSelectionListener(this);
        m_rootTable.getSelectionModel().addListSelectionListener(this);
    }

    /**
     * Function to show the contents of a bounced message using a dialog
     * MessageContent.
     *
     * @param row index number of the item clicked on
     * @param model the BounceNodeModel containing the items (help us find the
     *received/delivery failure mail item clicked on
     */
    private void showMessage(int row, BounceNodeModel model) 
    {
        // The dialog is opened on its own thread so the caller returns at once.
        ShowMessageThread t = new ShowMessageThread(model.getObjectForRow(row));
        t.start();
    }

    private class ShowMessageThread extends Thread
    {
        private BounceItem m_item = null;
        public ShowMessageThread(BounceItem item)
        {
            m_item = item;
        }

        // create a dialog and set its contents to the email received/delivery
        //failure email
        public void run() 
        {
            // create a dialog to show the content of the email 
            MessageContent window = new MessageContent(m_manager, m_item.getBounceMsg());
            window.show();
        }
    }

    /**
     * populates a node.
     *
     */
    public void populateNode() 
    {
        // A NodeInfo without a category is the root node, which lists the categories instead of
        // messages.
        if ((m_nodeInfo.getCategory() == null)) 
        {
            // then this must be a NONCLICKABLE root node
            rootNode_model = new RootNodeModel(m_nodeInfo.getBounceConfig());
            //set table model
            TableSorter sorter = new TableSorter(rootNode_model);
            m_rootTable.setModel(sorter); 
            sorter.setTableHeader(m_rootTable.getTableHeader());

            TableColumn column = m_rootTable.getColumnModel().getColumn(0);
            // Root table widths are 150 for the label and 272 for the description, 422 in all.
            column.setPreferredWidth(150);
            column = m_rootTable.getColumnModel().getColumn(1);
            column.setPreferredWidth(272);

            // set the renderer
            m_rootTable.getColumnModel().getColumn(0).
                setCellRenderer(rootRenderer);
            // add the table to our scrollpane
            m_scrollPane.setViewportView(m_rootTable);
            m_manager.getStatusLine().setText("  ");
        } 
        else 
        {
            // this is a bounce type node
            Vector msgList = new Vector();
            // pointer to proxy
            BounceCategory category = m_nodeInfo.getCategory();

            try 
            {
                long stime = System.currentTimeMillis();
                // Only the first 50 message proxies are fetched here, so the table can appear
                // quickly. The BounceNodeModel constructor starts a thread that loads the rest
                // from position 50.
                Vector oList = category.getBouncedMessageProxies(0, 50);
                long etime = System.currentTimeMillis();

                if (m_debug)
                    System.out.println("NOTE: Message header download took " + (etime - stime) + " milliseconds.");

                if (oList != null) 
                {
                    // add all items in vect oList to the table m_msgList
                    for (int i = 0; i < oList.size(); i++) 
                    {
                        // Each proxy is wrapped in its own try so one failing entry is skipped
                        // without dropping the rest of the batch.
                        try 
                        {
                            BulkEmailBounceMessageProxy o = (BulkEmailBounceMessageProxy)oList.get(i);
                            BounceItem b = new BounceItem(o);
                            msgList.add(b);
                        } 
                        catch (Exception e) 
                        {
                            e.printStackTrace();
                        }
                    }// end for
                }
            } 
            catch (RemoteException re) 
            {
                re.printStackTrace();
            }

            // Constructing the model starts its PopulateThread immediately.
            bounceNode_model = new BounceNodeModel(msgList, category);
            //set table model
            TableSorter bounceNodeSorter = new TableSorter(bounceNode_model);
            m_bounceNodeTable.setModel(bounceNodeSorter);
            bounceNodeSorter.setTableHeader(m_bounceNodeTable.getTableHeader());
            // set the widths of the columns
            TableColumn column = m_bounceNodeTable.getColumnModel().getColumn(0);
            column.setPreferredWidth(200);
            column = m_bounceNodeTable.getColumnModel().getColumn(1);
            column.setPreferredWidth(400);
            column = m_bounceNodeTable.getColumnModel().getColumn(2);
            column.setPreferredWidth(200);
            column = m_bounceNodeTable.getColumnModel().getColumn(3);
            column.setPreferredWidth(200);
            column = m_bounceNodeTable.getColumnModel().getColumn(4);
            column.setPreferredWidth(200);
            column = m_bounceNodeTable.getColumnModel().getColumn(5);
            column.setPreferredWidth(200);

            // add the table to the scrollpane
            m_scrollPane.setViewportView(m_bounceNodeTable);

            try 
            {
                m_manager.getStatusLine().setText(ReplyManagerUtils.formatMessage("BouncedMessages.txt",
                    new Integer(bounceNode_model.getRowCount()).toString(),
                    m_nodeInfo.getCategory().getLabel()));
            } 
            catch (Exception e) 
            {}

            // The count recorded is the model's size at this moment; rows the background thread
            // adds afterwards are not included.
            m_nodeInfo.setNumItems(bounceNode_model.getRowCount());
        }
        
        // Undoes the setBusy(true) and tree lockout done in setBulkEmailBounceNodeInfo.
        m_manager.setBusy(false);
        // now enable the tree
        if (m_tree != null)
            m_tree.setEnabled(true);
        // update the menu
        valueChanged(null);
    }

    /** 
     * Method which sets the bulkemailbounce node info object.
     * It also calls the method to populate the node from info in the config
     * server.
     *
     * @param nodeInfo the nodeinfo object containing for the selected tree
     *item. Tells us what type etc...
     *
     */
    public void setBulkEmailBounceNodeInfo(NodeInfo nodeInfo) 
    {
        m_nodeInfo = nodeInfo;
        // limit access to the tree and menus
        m_manager.setBusy(true);
        if (m_tree != null)
            m_tree.setEnabled(false);
        valueChanged(null);

        String tit = EmailServerClientUtils.getProperties().getProperty("DownloadingReplies.txt");
        String msg = EmailServerClientUtils.formatMessage("ProcessingMessage2.txt", m_config.getEmailServer());
        ProgressDialog m_OpRequestUI = new ProgressDialog(this, msg);

        // Must run before populateNode replaces the table model, because stopModelThread finds the
        // loader through the model the table currently holds. Otherwise the previous category's
        // thread would keep fetching into its old model.
        stopModelThread();

        m_OpRequestUI.setTitle(tit);
        m_OpRequestUI.setDelayBeforeProgressCancelDialog(1500);
        // populateNode is named here as a string, so renaming it would break this call.
        m_OpRequestUI.exec(this, "populateNode");
    }

    /**
     * class which creates the table model for the rootNode
     */
    class RootNodeModel extends AbstractTableModel 
    {
        private static final long serialVersionUID = 1L;
        Vector categoryRecs = new Vector();
        // number of rows
        int num_rows = 0;

        public RootNodeModel(BulkEmailBounceConfig config) 
        {
            refresh(config);
        }

        /**
         * Method to refresh the contents of the model (when user selects a
         * category).
         *
         * @param config configuration object that knows about the
         *categories
         */
        public void refresh(BulkEmailBounceConfig config) 
        {
            // reset
            resetTableModel();
            // populate
            populateTableModel(config);
        }

        /**
         * Method to reset the table (clear existing contents).
         */
        public void resetTableModel() 
        {
            categoryRecs.clear();
            num_rows = 0;
        }

        /**
         * Method to populate the table model.
         *
         */
        public void populateTableModel(BulkEmailBounceConfig config) 
        {
            // A null list leaves the model with zero rows.
            Vector catList = config.getCategoryList();

            if (catList != null) 
            {
                try 
                {
                    if (catList.size() > 0) 
                    {
                        for (int j = 0; j < catList.size(); j++) 
                        {
                            BounceCategory b = (BounceCategory)(catList.get(j));
                            CategoryItem item = new CategoryItem(b);
                            // num_rows always equals categoryRecs.size() here, so this appends at
                            // the end.
                            categoryRecs.add(num_rows, item);
                            num_rows++;
                        }
                    }
                } 
                catch (Exception e) 
                {
                    System.out.println(e);
                }
            }
        }

        // table model functions to be used by JTable
        public int getColumnCount() 
        {
            return 2;
        }

        public int getRowCount() 
        {
            return num_rows;
        }

        public String getColumnName(int col) 
        {
            switch (col) 
            {
                case 0: return m_props.getProperty("Type.txt");
                case 1: return m_props.getProperty("Desc.txt");
                default: return "";
            }
        }

        public Object getValueAt(int row, int col) 
        {
            // Rows past the stored records show empty strings rather than throwing.
            if ((categoryRecs == null) || (row >= categoryRecs.size())) 
                return "";

            CategoryItem b = (CategoryItem)(categoryRecs.get(row));

            try 
            {
                switch (col) {
                case 0: return b.getLabel();
                case 1: return b.getDescription();
                default: return "";
                }
            } 
            catch (Exception e) 
            {
                return "";
            }
        }

        public void setValueAt(Object aValue, int row, int col) 
        {
            return;
        }

        public boolean isCellEditable(int row, int col) 
        {
            return false;
        }
    }// end class rootNodeModel

    /**
     * class which creates the table model for bounces node
     */
    class BounceNodeModel extends AbstractTableModel 
    {
        private static final long serialVersionUID = 1L;
        Vector msgRecs = new Vector();
        BounceCategory category = null;
        protected volatile boolean m_running = true;

        public BounceNodeModel(Vector recs, BounceCategory c) 
        {
            category = c;
            refresh(recs);

            PopulateThread t = new PopulateThread();
            t.start();

        }

        private class PopulateThread extends Thread 
        {
            public void run() 
            {

                // Starts at 50 because populateNode already fetched the first batch with (0, 50),
                // or at 0 when that batch brought nothing.
                // Each pass then asks for the next window, e.g. (50, 150), then (150, 250).
                int spos = msgRecs.isEmpty() ? 0 : 50;

                // now populate the model
                try 
                {
                    // The loop ends only when stopModelThread clears m_running or when a fetch or
                    // cast throws. The flag is checked between batches, so a fetch already in
                    // progress runs to completion.
                    while (m_running) 
                    {
                        Vector v = category.getBouncedMessageProxies(spos, spos + 100);
                        int first = msgRecs.size();
                        for (int i = 0; i < v.size(); i++) 
                        {
                            BulkEmailBounceMessageProxy p = (BulkEmailBounceMessageProxy)v.get(i);
                            BounceItem item = new BounceItem(p);
                            // Rows are appended from this background thread while the table reads
                            // msgRecs; Vector synchronizes each single call such as add, get and
                            // size.
                            msgRecs.add(item);
                        }
                        if (msgRecs.size() > first)
                            BounceNodeModel.this.fireTableRowsInserted(first, msgRecs.size() - 1);
                        spos += 100;
                    }
                    if (m_debug)
                        System.out.println("NOTE: Model thread was terminated.");
                } 
                catch (Exception e) {}
            }
        }

        /**
         * Method to refresh the contents of the model (when user selects a
         *bounce category).
         *
         * @param recs vector containing list of received/fail items to be
         *displayed
         */
        public void refresh(Vector recs) 
        {
            // reset
            resetTableModel();
            // populate
            populateTableModel(recs);
            fireTableDataChanged();
        }

        /**
         * Method to reset the table (clear existing contents).
         *
         */
        public void resetTableModel() 
        {
            // Clears the vector held before this refresh; populateTableModel then swaps in the new
            // one.
            msgRecs.clear();
        }

        /**
         * Method to populate the table with in-memory data.
         *
         */
        public void populateTableModel(Vector recs) 
        {
            // The passed vector becomes the model's storage rather than a copy, so later deleteRow
            // calls and rows added by PopulateThread change the caller's vector too.
            msgRecs = recs;
        }

        public void deleteRow(int row) 
        {
            // row is a model index, not a view index.
            msgRecs.remove(row);
            fireTableRowsDeleted(row, row);
        }

        // table model functions to be used by JTable
        public int getColumnCount() 
        {
            return 6;
        }

        public int getRowCount() 
        {
            return msgRecs.size();
        }

        // get column headings
        public String getColumnName(int col) 
        {
            switch (col) 
            {
                case 0: return m_props.getProperty("Recip.txt");
                case 1: return m_props.getProperty("Subject.txt");
                case 2: return m_props.getProperty("SentDate.txt");
                case 3: return m_props.getProperty("ReceivedDate.txt");
                case 4: return m_props.getProperty("ReplyTo.txt");
                case 5: return m_props.getProperty("From.txt");
                default: return "";
            }
        }

        // get value for a column in a particular row
        public Object getValueAt(int row, int col) 
        {
            try 
            {
                if ((msgRecs == null) || (row >= msgRecs.size())) 
                    return "";

                BounceItem bi = (BounceItem)(msgRecs.get(row));

                switch (col) 
                {
                    case 0: return bi.recipient;
                    case 1: return bi.subject;
                    case 2: return bi.sent_date;
                    case 3: return bi.received_date;
                    case 4: return bi.reply_to;
                    case 5: return bi.from;
                    default: return "";
                }
            } 
            catch (Exception e) 
            {
                return "";
            }
        }

        public BounceItem getObjectForRow(int row) 
        {
            BounceItem bi = null;
            // Returns null for a row at or past the end.
            if ((msgRecs != null) && (row < msgRecs.size())) 
                bi = (BounceItem)(msgRecs.get(row));

            return bi;
        }

        public void setValueAt(Object aValue, int row, int col) 
        {

        }

        // the cells are not editable
        public boolean isCellEditable(int row, int col) 
        {
            return false;
        }
    }// end BounceNodeModel

    /**
     * Function which selects all items in table m_bounceNodeTable.
     */
    public void selectAll() 
    {
        m_bounceNodeTable.selectAll();
        valueChanged(null);
    }

    /**
     * function to delete selected items from bounce nodes.
     */
    public void deleteSelectedItems() 
    {
        // needed to fire a model changed
        TableModel m = m_bounceNodeTable.getModel();
        BounceNodeModel bnm = null;
        
        
        // The bounce table only ever gets a TableSorter around a BounceNodeModel (see
        // populateNode). Before any category has been loaded it still has its default model, so
        // bnm stays null and the user hears a beep.
        if (m != null && m instanceof TableSorter)
            bnm = (BounceNodeModel)((TableSorter)m).getTableModel();
        
        if (bnm == null) 
        {
            Toolkit.getDefaultToolkit().beep();
            return;
        }

        int[] selected_rows = new int[0];

        // With nothing selected there is nothing to confirm, so no dialog is shown.
        if (m_bounceNodeTable.getSelectedRowCount() == 0)
            return;

        // deleting is not supported for rootNode items
        if (m_nodeInfo.getCategory() == null)
            return;

        if (m_bounceNodeTable != null)
            selected_rows = m_bounceNodeTable.getSelectedRows();

        // map the sorted view rows to model rows, ascending so the loop below can delete from the bottom
        for (int j = 0; j < selected_rows.length; j++)
            selected_rows[j] = ((TableSorter)m).modelIndex(selected_rows[j]);
        // Model indices are sorted ascending so the delete loop can run from the highest index
        // down. Removing row 5 before row 2 keeps 2 valid; removing 2 first would shift the old
        // row 5 to 4.
        Arrays.sort(selected_rows);

        // ask the users permission
        Object[] options = new Object[2];
        options[0] = new String(m_props.getProperty("Yes.txt"));
        options[1] = new String(m_props.getProperty("No.txt"));

        int n = JOptionPane.showOptionDialog(this, m_props.getProperty("DeleteIt.txt"),
            m_props.getProperty("DeleteMessage.txt"), JOptionPane.YES_OPTION,
            JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

        // With custom options the dialog returns the chosen option's index, so 0 (Yes) equals
        // YES_OPTION. Closing the dialog returns CLOSED_OPTION (-1) and deletes nothing.
        if (n == JOptionPane.YES_OPTION) 
        {
            // delete
            BounceItem bi = null;
            BounceNodeModel bm = bnm;

            // loop through all selected rows & delete them
            // iterate from bottom of table to top
            for (int j = selected_rows.length - 1; j >= 0; j--) 
            {
                bi = bm.getObjectForRow(selected_rows[j]);

                // The remote delete comes first, so if it throws, deleteRow is skipped and the row
                // stays in the table.
                try 
                {
                    // first delete from external data
                    bi.getBounceMsg().delete();
                    // delete from table
                    bm.deleteRow(selected_rows[j]);
                    // update the no of items
                    m_bounceNodeTable.revalidate();
                    bm.fireTableDataChanged();
                    m_bounceNodeTable.tableChanged(new TableModelEvent(bm));

                    m_manager.getStatusLine().setText(ReplyManagerUtils.formatMessage("BouncedMessages.txt",
                          new Integer(bounceNode_model.getRowCount()).toString(),
                          m_nodeInfo.getCategory().getLabel()));
                } 
                catch (Exception exception) 
                {
                    // A failure on one message is reported and the loop goes on with the remaining
                    // selected rows.
                    EmailServerClientUtils.postExceptionDialog(m_manager, exception);
                }
            }//end for
        }
    }

    /**
     * processes all XML commands raised.
     *
     * @param e XMLCommandEvent
     */
    public void processCommand(XMLCommandEvent e) 
    {
        // get the selected rows
        int[] selected_rows = new int[0];

        // Selection is read before dispatch and only _open_ uses it; deleteSelectedItems reads the
        // selection again itself.
        if (m_bounceNodeTable != null)
            selected_rows = m_bounceNodeTable.getSelectedRows();

        if (e.getCommand().equals("_delete_"))
            deleteSelectedItems();
        else if (e.getCommand().equals("_new_"))
        {
            JFrame hidden = new JFrame(m_props.getProperty("NewCat.txt"));
            try 
            {
                ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/bouncemgr/res/AddFilter.gif"));
                // Placed off-screen at 1 × 1 so the frame, though made visible, does not show. It
                // serves as the dialog's owner and carries the AddFilter icon.
                hidden.setBounds(-1000, -1000, 1, 1);
                hidden.setIconImage(ic.getImage());
            } 
            catch (Exception eatit) {}

            hidden.setVisible(true);
            CategoryProperties window = new CategoryProperties(hidden, m_config, m_manager.panel);
            // Modal, so setVisible below blocks until the category dialog is closed.
            window.setModal(true);
            window.setLocationRelativeTo(m_manager);
            window.setVisible(true);
        }            
        else if (e.getCommand().equals("_open_")) 
        {
            // show the content of selected
            for (int j = 0; j < selected_rows.length; j++) 
            {
                // get the BulkEmailBounce object represented by this row & pass
                //it to the object that will show content (popup)
                TableModel m = m_bounceNodeTable.getModel();

                if (m != null && m instanceof TableSorter)
                {
                    BounceNodeModel bnm = (BounceNodeModel)((TableSorter)m).getTableModel();
                    // Selected rows are view indices and must go through modelIndex before
                    // indexing the BounceNodeModel.
                    showMessage(((TableSorter)m).modelIndex(selected_rows[j]), bnm);
                }
            }
        }
    }

    /**
     * helper method to display popup menu.
     *
     */
    public void displayMenu(MouseEvent e) 
    {
        if (popup == null)
            return;

        popup.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * mouse listener functions: show the popup menu and update the menu state.
     *
     */
    public void mouseClicked(MouseEvent e) 
    {
        // The popup trigger is checked on press, release and click because platforms differ in
        // which mouse event reports it.
        if (e.isPopupTrigger())
            displayMenu(e);
        
        valueChanged(null);
    }

    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}

    public void mousePressed(MouseEvent e) 
    {
        // check if user has double clicked on selected item
        if (e.getClickCount() == 2) 
        {
            // display content of the selected item
            JTable source = (JTable)e.getComponent();
            // first we need to get  row selected
            int row = source.getSelectedRow();
            // the table shows the model through a sorter, so map the view row to the model row
            TableModel m = source.getModel();
            // getSelectedRow returns -1 when nothing is selected. The view row is mapped to the
            // model row because the sorter may reorder rows.
            if (row >= 0 && m instanceof TableSorter)
                showMessage(((TableSorter)m).modelIndex(row), (BounceNodeModel)((TableSorter)m).getTableModel());
        } 
        else if (e.isPopupTrigger())
            displayMenu(e);
        
        valueChanged(null);
    }

    public void mouseReleased(MouseEvent e) 
    {
        if (e.isPopupTrigger())
            displayMenu(e);
    }

    /**
     * helper class (category item).
     * This class holds info about a category. Used in showing the root node (the main categories.
     *
     */
    class CategoryItem 
    {
        BounceCategory m_category = null;
        String m_label = "";
        String m_desc = "";

        public CategoryItem(BounceCategory c) 
        {
            // If the category's getters fail, label and description stay empty strings and the row
            // still appears.
            try 
            {
                m_category = c;
                m_label = c.getLabel();
                m_desc = c.getDescription();
            } 
            catch (Exception e) {}
        }

        public String getLabel() 
        {
            return m_label;
        }

        public String getDescription() 
        {
            return m_desc;
        }

        public BounceCategory getCategory() 
        {
            return m_category;
        }
    }

    /**
     * helper class (bounce item).
     * This class is used to hold properties of a bounced mail item. It does not
     * have the content. Used by the table model.
     *
     */
    class BounceItem 
    {
        BulkEmailBounceMessageProxy bounceMsg = null;
        String recipient = "";
        String subject = "";
        String sent_date = "";
        String received_date = "";
        String reply_to = "";
        String from = "";

        public BounceItem(BulkEmailBounceMessageProxy msg) 
        {
            bounceMsg = msg;

            try 
            {
                // Fields are read in order. If one getter throws, fields already read keep their
                // values and the rest stay empty strings.
                recipient = msg.getRecipient();
                subject = msg.getSubject();
                from = msg.getFrom();
                reply_to = msg.getReplyTo();

                try 
                {
                    // Each date is formatted in its own try so a missing or bad date leaves only
                    // that field empty. The shared formatter uses the SHORT date and LONG time
                    // styles.
                    synchronized (instance) { sent_date = instance.format(msg.getSentDate()); }
                } 
                catch (Exception i1) {}
                

                try 
                {
                    synchronized (instance) { received_date = instance.format(msg.getReceivedDate()); }
                } 
                catch (Exception i2) {}
            } 
            catch (Exception e) {}
        }

        public BulkEmailBounceMessageProxy getBounceMsg() 
        {
            return bounceMsg;
        }
    }// end class BounceItem

    
    /**
     * Override to test selected values.
     * just to change the enable state of the menu functions (delete).
     */
    public void valueChanged(ListSelectionEvent e)
    {
        // is it at the root node
        // if so, disable the Actions menu.
        if (m_nodeInfo.getCategory() == null) 
        {
            // At the root node there is nothing to delete or select, so both items are disabled
            // whatever the selection.
            m_manager.getXMLMenuBar().setItemsState("delete", false);
            m_manager.getXMLMenuBar().setItemsState("select_all", false);
            return;
        }

        // check status of select_all menu item
        if (m_bounceNodeTable.getRowCount() > 0)
            m_manager.getXMLMenuBar().setItemsState("select_all", true);
        else
            m_manager.getXMLMenuBar().setItemsState("select_all", false);

        // check status of delete menu item
        int count = m_bounceNodeTable.getSelectedRowCount();

        if (count > 0)
            m_manager.getXMLMenuBar().setItemsState("delete", true);
        else
            m_manager.getXMLMenuBar().setItemsState("delete", false);
    }

    /**
     * Asks the current bounce model's loader to stop; does nothing when the table holds no
     * BounceNodeModel.
     */
    public void stopModelThread() 
    {
        TableModel m = m_bounceNodeTable.getModel();

        // the bounce model is wrapped in a sorter
        if (m instanceof TableSorter)
            m = ((TableSorter)m).getTableModel();

        if (m != null && m instanceof BounceNodeModel) 
        {
            BounceNodeModel bm = (BounceNodeModel)m;
            bm.m_running = false;
        }
    }    
}
