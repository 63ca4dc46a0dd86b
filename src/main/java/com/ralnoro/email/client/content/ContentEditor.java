package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.preferences.ContentEditorPreferences;
import com.ralnoro.email.client.migrate.MigrateBroadcastCopyWizard;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.connections.manager.JDBCConnectionEditor;
import com.ralnoro.jdbc.util.selectors.JDBCOpenTableDialog;
import com.ralnoro.jdbc.util.viewer.JDBCTableViewer;
import com.ralnoro.swing.util.SASJavaHelp;
import com.ralnoro.visuals.common.ClientFrame;
import com.ralnoro.visuals.common.MuteXMLMenuBar;
import com.ralnoro.visuals.common.MuteXMLToolBar;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLHelpEvent;
import com.ralnoro.visuals.util.XMLHelpListener;
import com.ralnoro.visuals.util.XMLMenuBar;
import com.ralnoro.visuals.util.XMLToolBar;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Document;

/**
 * Main content editor UI.
 */
public class ContentEditor
extends ClientFrame
implements XMLCommandListener, XMLHelpListener, ChangeListener, VariableSource {

	private static final long serialVersionUID = 1L;

	/**
	 * Java Help system
	 */
   	private SASJavaHelp sasJH = new SASJavaHelp("bes");

      /**
       * The menu bar.
       */
      private XMLMenuBar menuBar;
      
      /**
       * The tool bar.
       */
      private XMLToolBar toolBar;

      /**
       * The status line.
       */
      private JTextField status;
      private JLabel line;
      private JLabel column;
      
      /**
       * The server.
       */
      private BulkEmailServer m_server;
      
      /**
       * The broadcast being edited.
       */
      private BulkEmailBroadcast m_broadcast;
      
      /**
       * The config settings of the server.
       */
      private BulkEmailServerConfig m_config;
      
      /**
       * The tabbed pane.
       */
      private ContentTabber tabber;
      
      /**
       * Stays null until LockBroadcastThread registers the listeners, and stays null if locking
       * fails.
       */
      private ContentEditorListener m_listener = null;
      
      /**
       * The page format.
       */
      private static PageFormat m_pf = null;
      
      /**
       * The global preferences.
       */
      public static Preferences m_prefs = Preferences.userNodeForPackage(ContentEditor.class);
      
      /**
       * The user who initiated the broadcast lock.
       */
      private String m_locked_user = null;

      /**
       * Set once the editor is disposed. Guarded by m_lock_sync.
       */
      private boolean m_closed = false;

      /**
       * Guards m_closed, the edit lock and the listener registration.
       */
      private final Object m_lock_sync = new Object();

      /**
       * Is this broadcast editable?  Even if you lock a broadcast, it may either not be editable
       * (due to the state of the broadcast) or you may be in some sort of 'view-only' mode.  
       * If it's editable, m_broadcast_editable is true.
       */
      private boolean m_broadcast_editable = true;
      
      /**
       * The local properties.
       */
      Properties m_props = EmailServerClientUtils.getProperties();
      
      /**
       * Constructor - constructs a ContentEditor.
       * @param server The server.
       * @param broadcast The broadcast.
       * @param config The config settings of the server.
       * @exception Exception A generic exception.
       */
      public ContentEditor(BulkEmailServer server, BulkEmailBroadcast broadcast, BulkEmailServerConfig config) throws Exception {
         // Adds an entry to the process-wide default JavaBeans Activation command map, so parts of
         // MIME type text/x-aol use the plain-text content handler. This affects all JavaMail use
         // in the VM, not only this window. Every editor that opens adds the entry again.
         MailcapCommandMap mailcap = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
         mailcap.addMailcap("text/x-aol; ; x-java-content-handler=com.sun.mail.handlers.text_plain");
         MailcapCommandMap.setDefaultCommandMap(mailcap);
         m_config = config;
         PrinterJob job = PrinterJob.getPrinterJob();
         // m_pf is static and shared by all open editors. It is set to the printer default only
         // when no format has been set yet.
         if (m_pf == null) {
            m_pf = job.defaultPage();
         }
         m_broadcast = broadcast;
         // The sources, encodings and tracked lists are taken from the broadcast before initWindow
         // runs. They are therefore in place when the ContentTabber is built with a reference to
         // this editor.
         setHtmlSource(broadcast.getHtmlSource());
         setHtmlSourceEncoding(broadcast.getHtmlSourceEncoding());
         setTextSource(broadcast.getTextSource());
         setTextSourceEncoding(broadcast.getTextSourceEncoding());
         setAolSource(broadcast.getAolSource());
         setAolSourceEncoding(broadcast.getAolSourceEncoding());
         setTrackedLinks(broadcast.getTrackedLinks());
         setTrackedColumns(broadcast.getTrackedVariables());
         if (m_broadcast instanceof MultiChannelBroadcast) {
            MultiChannelBroadcast mc = (MultiChannelBroadcast)m_broadcast;
            setMobileSource(mc.getMobileSource());
            setMobileSourceEncoding(mc.getMobileSourceEncoding());
         }
         // m_server must be set before initWindow, which passes it to the ContentTabber.
         m_server = server;
         initWindow();
         // For broadcast types 6 and 8, the browser, new-content and external HTML edit actions
         // are disabled. A failure here is only printed, and the editor still opens.
         if (broadcast.getType() == BulkEmailConstants.SMS || broadcast.getType() == BulkEmailConstants.ASP) {
            try {
               menuBar.setItemsState("ie", false);
               toolBar.setItemsState("ie", false);
               menuBar.setItemsState("newcontent", false);
               menuBar.setItemsState("_edit_html_", false);
               toolBar.setItemsState("_edit_html_", false);
            }
            catch (Exception e) {
               e.printStackTrace();
            }
         }
         // For type 5, the next/prev row navigation is hidden on both bars.
         if (broadcast.getType() == BulkEmailConstants.STATIC) {
            toolBar.setItemsVisible("next", false);
            toolBar.setItemsVisible("prev", false);
            menuBar.setItemsVisible("next", false);
            menuBar.setItemsVisible("prev", false);
         }
         // Locking runs on its own thread. It must start after initWindow because it sets a menu
         // item. Until it finishes, m_locked_user and m_listener are still null. The close paths
         // check m_listener for null, and unlockCurrentBroadcast checks m_locked_user.
         LockBroadcastThread t = new LockBroadcastThread();
         t.start();
         SwingUtilities.invokeLater(
            new Runnable() {
               public void run() {
                  // o is a new object that nothing else can reach, so nothing can notify it. The
                  // wait therefore always lasts the full 500 ms unless the thread is interrupted.
                  // It runs on the event dispatch thread, so the window does not paint or respond
                  // for that time. After the wait, refresh is queued behind any events posted
                  // meanwhile. This is a second refresh, after the one at the end of initWindow.
                  Object o = new Object();
                  synchronized(o) {
                     try {
                        o.wait(500);
                     }
                     catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
                  SwingUtilities.invokeLater(
                     new Runnable() {
                        public void run() {
                           refresh();
                        }
                     }
                  );
               }
            }
         );
      }

      /**
       * Inits the UI.
       * @exception Exception A generic exception.
       */
      private void initWindow() throws Exception {
         EmailServerClientUtils.setLookAndFeel(this);
         status = new JTextField();
         status.setEditable(false);
         status.setText("   ");
         line = new JLabel();
         line.setText(EmailServerClientUtils.formatMessage("Line.txt", Integer.toString(1)));
         column = new JLabel();
         column.setText(EmailServerClientUtils.formatMessage("Column.txt", Integer.toString(1)));
         
         // set fixed width labels
         int fixedHeight = line.getPreferredSize().height;
         // Line and column labels get a fixed width of 70 pixels at the height of their initial
         // text, so the status row does not shift as the numbers grow.
         Dimension fixedSize = new Dimension(70, fixedHeight);
         line.setMinimumSize(fixedSize);
         line.setMaximumSize(fixedSize);
         line.setPreferredSize(fixedSize);
         column.setMinimumSize(fixedSize);
         column.setMaximumSize(fixedSize);
         column.setPreferredSize(fixedSize);
 
         // set lowered bevel border for number labels
         Border border1 = BorderFactory.createLoweredBevelBorder();
         status.setBorder(border1);
         line.setBorder(border1);
         column.setBorder(border1);
         
         // Create and add the tool bar.
         try {
            toolBar = MuteXMLToolBar.create(
               "com/ralnoro/email/client/res/ContentEditorTB.xml",
               "com/ralnoro/email/client/res/",
               "com/ralnoro/email/client/res/",
               1);
            toolBar.setFloatable(false);
            menuBar = MuteXMLMenuBar.create(
               "com/ralnoro/email/client/res/ContentEditorMB.xml",
               "com/ralnoro/email/client/res/",
               "com/ralnoro/email/client/res/",
               0);
            
            // Set the paste state specifically.
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable trans = clipboard.getContents(null);
            // m_broadcast_editable still holds its initial value true here, so paste is enabled
            // exactly when the system clipboard has content.
            if (trans != null && m_broadcast_editable) {
               setPasteState(true);
            }
            else {
               setPasteState(false);
            }
            
            menuBar.addHelpListener(this);
            menuBar.addCommandListener(this);
            toolBar.addHelpListener(this);
            toolBar.addCommandListener(this);
            getContentPane().add(toolBar, BorderLayout.NORTH);
            setJMenuBar(menuBar);
         }
         catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
         }
         // Closing goes through windowClosing, so the window closes only when exitConfirmation
         // agrees. A refusal leaves it open.
         setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
         addWindowListener(
            new WindowAdapter() {
               public void windowClosing(WindowEvent e) {
                  if (exitConfirmation()) {
                     // Preferences are saved before dispose, because dispose closes the tabber.
                     // Removing the listeners and unlocking happen after dispose. Their failures
                     // are ignored so exitCheck always runs.
                     tabber.savePreferences();
                     setVisible(false);
                     dispose();
                     try {
                        if (m_listener != null) {
                           m_server.removeServerListener(m_listener);
                           m_server.removeLockListener(m_listener);
                        }
                        unlockCurrentBroadcast();
                     }
                     catch (Exception xx) {
                     }
                     EmailServerClientUtils.exitCheck();
                  }
               }
            }
         );
         
         // Create and add the tabbed pane.
         tabber = new ContentTabber(m_server, m_broadcast, this);
         tabber.addChangeListener(this);
         Container contentPane = getContentPane();
         JPanel panel = new JPanel();
         panel.setLayout(new BorderLayout());
         GridBagConstraints gbc = new GridBagConstraints();
         panel.add(tabber, BorderLayout.CENTER); 
         
         // Status line
         JPanel statusPanel = new JPanel();
         statusPanel.setLayout(new GridBagLayout());
         JPanel bogus = new JPanel();
         bogus.setLayout(new BorderLayout());
         bogus.add(status, BorderLayout.CENTER);
         gbc.fill=GridBagConstraints.BOTH;
         gbc.gridwidth=1;
         gbc.gridheight=1;
         gbc.insets = new Insets(0,0,0,0);
         // Spare width is shared 20:1:1 between the status field, the line label and the column
         // label. For example, 220 extra pixels give the status field 200 and each label 10. The
         // same constraints object is reused, so every field is set again for each cell.
         gbc.gridx = 0; gbc.gridy = 1; gbc.weighty = 1; gbc.weightx = 20;
         gbc.anchor=GridBagConstraints.NORTH;
         statusPanel.add(bogus, gbc); 
         gbc.fill=GridBagConstraints.BOTH;
         gbc.gridwidth=1;
         gbc.gridheight=1;
         gbc.insets = new Insets(0,0,0,0);
         gbc.gridx = 1; gbc.gridy = 1; gbc.weighty = 1; gbc.weightx = 1;
         gbc.anchor=GridBagConstraints.NORTH;
         statusPanel.add(line, gbc); 
         gbc.fill=GridBagConstraints.BOTH;
         gbc.gridwidth=1;
         gbc.gridheight=1;
         gbc.insets = new Insets(0,0,0,0);
         gbc.gridx = 2; gbc.gridy = 1; gbc.weighty = 1; gbc.weightx = 1;
         gbc.anchor=GridBagConstraints.NORTH;
         statusPanel.add(column, gbc); 
         panel.add(statusPanel, BorderLayout.PAGE_END);

         contentPane.add(panel, BorderLayout.CENTER); 
         try {
            // A missing icon is ignored, and the frame keeps its default icon.
            ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/EditBulkEmailSmall.gif"));
            setIconImage(ic.getImage());
         }
         catch (Exception e) {}
         setWindowTitle();
         setSize(900, 600);
         setLocationRelativeTo(null);
         // refresh uses the tabber, so it must stay after the tabbed pane is built.
         refresh();
         setInsertState(true);
         // For type 5, the tracking crumb item starts disabled. stateChanged sets it again on
         // every tab change.
         if (m_broadcast.getType() == BulkEmailConstants.STATIC) {
            menuBar.setItemsState("trackingcrumb", false);
         }
      }
      
      /**
       * Updates the windows title.
       */
      private void setWindowTitle() {
         // With no broadcast, the title is formatted with an empty name. A formatting failure
         // leaves the old title.
         String broadcastName = "";
         if (m_broadcast != null) {
            broadcastName = m_broadcast.getName();
         }
         try {
            setTitle(EmailServerClientUtils.formatMessage("ContentEditor.txt", broadcastName));
         } catch (Exception e) {
         }
      }
      
      /**
       * Processes commands.
       * @param evt The XMLCommandEvent.
       */
      public void processCommand(XMLCommandEvent evt) {
         String command = null;
         command = evt.getCommand();
         // The active editor pane is fetched once here and used by the insert commands below.
         ContentSourceEditorPane pane = tabber.getActiveEditorPane();

         if (command != null) {

            if (evt.getCommand().equals("_edit_html_")) {
               // While the HTML is open in an external editor, every command that changes the
               // source is refused with the same warning. Print, find and go-to are not blocked.
               if (m_external_editing) {
                  JOptionPane.showMessageDialog(this, m_props.getProperty("ExternallyEditing.txt"), EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
                  return;
               }
               tabber.htmlTab.editHtmlExternally();
            }
            
            else if (evt.getCommand().equals("_next_")) {
               setBusy(true);
               tabber.nextRow();
               refresh();
               setBusy(false);
            }
            
            else if (evt.getCommand().equals("_prev_")) {
               setBusy(true);
               tabber.previousRow();
               refresh();
               setBusy(false);
            }
            
            else if(evt.getCommand().equals("_newcontent_")) {
               if (m_external_editing) {
                  JOptionPane.showMessageDialog(this, m_props.getProperty("ExternallyEditing.txt"), EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
                  return;
               }
               try {
                  NewBroadcastContentWizard wizard = new NewBroadcastContentWizard(this, m_server);
                  wizard.show();
               }
               catch (Exception e) {
                  e.printStackTrace();
               }
            }
            
            else if (evt.getCommand().equals("_tracked_link_")) {
               if (m_external_editing) {
                  JOptionPane.showMessageDialog(this, m_props.getProperty("ExternallyEditing.txt"), EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
                  return;
               }
               pane.doInsertLinkDialog(this);
            }
            
            else if (evt.getCommand().equals("_tracking_crumb_")) {
               if (m_external_editing) {
                  JOptionPane.showMessageDialog(this, m_props.getProperty("ExternallyEditing.txt"), EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
                  return;
               }
               pane.doInsertCrumbDialog(this);
            }
            
            else if (evt.getCommand().equals("_insert_var_")) {
               if (m_external_editing) {
                  JOptionPane.showMessageDialog(this, m_props.getProperty("ExternallyEditing.txt"), EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
                  return;
               }
               pane.doInsertVarDialog(this);
            }
            
            else if (evt.getCommand().equals("_insert_conditional_")) {
               if (m_external_editing) {
                  JOptionPane.showMessageDialog(this, m_props.getProperty("ExternallyEditing.txt"), EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
                  return;
               }
               pane.doInsertIfDialog(this);
            }
            
            else if (evt.getCommand().equals("_insert_for_each_element_")) {
               if (m_external_editing) {
                  JOptionPane.showMessageDialog(this, m_props.getProperty("ExternallyEditing.txt"), EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
                  return;
               }
               pane.doInsertForEachElement();
            }
            
            else if (evt.getCommand().equals("_insert_value_of_element_")) {
               if (m_external_editing) {
                  JOptionPane.showMessageDialog(this, m_props.getProperty("ExternallyEditing.txt"), EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
                  return;
               }
               pane.doInsertValueOfElement();
            }

            else if (evt.getCommand().equals("_insert_variable_element_")) {
               if (m_external_editing) {
                  JOptionPane.showMessageDialog(this, m_props.getProperty("ExternallyEditing.txt"), EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
                  return;
               }
               pane.doInsertVariableElement();
            }
            
            else if (evt.getCommand().equals("_insert_if_element_")) {
               if (m_external_editing) {
                  JOptionPane.showMessageDialog(this, m_props.getProperty("ExternallyEditing.txt"), EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
                  return;
               }
               pane.doInsertIfElement();
            }
            
            else if (evt.getCommand().equals("_include_file_")) {
               if (m_external_editing) {
                  JOptionPane.showMessageDialog(this, m_props.getProperty("ExternallyEditing.txt"), EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
                  return;
               }
               pane.doIncludeFile(this);
            }
      
            else if (evt.getCommand().equals("_switch_")) {
               if (m_external_editing) {
                  JOptionPane.showMessageDialog(this, m_props.getProperty("ExternallyEditing.txt"), EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
                  return;
               }
               pane.doInsertWhenDialog(this);
            }
         
            else if (evt.getCommand().equals("_custom_expression_")) {
               if (m_external_editing) {
                  JOptionPane.showMessageDialog(this, m_props.getProperty("ExternallyEditing.txt"), EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
                  return;
               }
               pane.doInsertExpressionDialog(this);
            }
         
            else if (command.equals("_print_")) {
               tabber.getActiveEditorPane().printDlg();
            }
            
            else if (command.equals("_printsrc_")) {
               tabber.getActiveEditorPane().printDlg();
            }  
            
            else if (command.equals("_printcontent_")) {
               // With no rendered pane on the HTML tab, the explorer canvas is printed instead. In
               // every other case a rendered pane is expected to exist.
               if (tabber.getActiveRenderedPane() == null && tabber.inHtmlTab()) {
                  tabber.getExplorerCanvas().print();
               }
               else {
                  tabber.getActiveRenderedPane().printDlg();
               }
            }
             
            // This starts a second if-chain instead of continuing the first. A command handled
            // above is tested again here and in the chain that starts at _close_, but it matches
            // nothing there.
            if (command.equals("_previewsrc_")) {
               tabber.getActiveEditorPane().doPrintPreviewDlg(this);
            }
            else if (command.equals("_previewcontent_")) {
               if (tabber.getActiveRenderedPane() == null && tabber.inHtmlTab()) {
                  tabber.getExplorerCanvas().printpreview();
               }
               else {
                  tabber.getActiveRenderedPane().doPrintPreviewDlg(this);
               }
            }
            
            else if (command.equals("_page_setup_")) {
               // Outside the canvas case, page setup goes to the source pane even when a rendered
               // pane exists.
               if (tabber.getActiveRenderedPane() == null && tabber.inHtmlTab()) {
                  tabber.getExplorerCanvas().pagesetup();
               }
               else {
                  tabber.getActiveEditorPane().pageSetupDlg();
               }
            }
            
            // Pop up a dialog that lets you view the table data.
            else if (command.equals("_vt_")) {
               // The server's connection manager is set on the static JDBCNamedConnectionFactory
               // only while the dialog runs, and reset to null afterwards. If fetching it fails,
               // the dialog uses whatever manager the factory already holds. Viewer errors are
               // ignored.
               try {
                  JDBCNamedConnectionManager n = m_server.getConnectionManager();
                  JDBCNamedConnectionFactory.setConnectionManager(n);
               }
               catch (Exception e) {
               }
               setBusy(true);
               JDBCOpenTableDialog openDlg = new JDBCOpenTableDialog(this);
               boolean execute = openDlg.post();
               if (execute) {
                  try {
                     JDBCTableViewer viewer = null;
                     viewer = new JDBCTableViewer(this, openDlg.getProvider(), openDlg.getTable(), BulkEmailMonitor.isAdmin(m_server));
                     viewer.show();
                  }
                  catch (Exception ee) {}
               }
               setBusy(false);
               JDBCNamedConnectionFactory.setConnectionManager(null);
            }
         
            // Pop up the preferences dialog.
            else if (command.equals("_prefs_")) {
               ContentEditorPreferences p = new ContentEditorPreferences(this, this);
               p.show();
            }
            
            // Pop up the JDBC connection editor.
            else if (command.equals("_jdbc_config_")) {
               try {
                  JDBCNamedConnectionManager n = m_server.getConnectionManager();
                  JDBCNamedConnectionFactory.setConnectionManager(n);
               }
               catch (Exception e) {
               }
               setBusy(true);
               try {
                  JDBCConnectionEditor jdbcDialog = new JDBCConnectionEditor(this, "", false);
                  jdbcDialog.post();
               }
               catch (Exception e) {
                  e.printStackTrace();
               }
               setBusy(false);
               JDBCNamedConnectionFactory.setConnectionManager(null);
            }
            
            // Pop up the broadcast properties dialog.
            else if (command.equals("_props_")) {
               try {
                  JDBCNamedConnectionManager n = m_server.getConnectionManager();
                  JDBCNamedConnectionFactory.setConnectionManager(n);
               }
               catch (Exception e) {
               }
               // verifyBroadcastExists may recreate the broadcast on the server. Its result
               // replaces m_broadcast, so the dialog uses the current moniker.
               m_broadcast = verifyBroadcastExists(this, tabber, m_server, m_broadcast);
               ContentBroadcastProperties p = new ContentBroadcastProperties(m_server, this, m_broadcast.getMoniker(), m_broadcast.getName());
               p.show();
               JDBCNamedConnectionFactory.setConnectionManager(null);
            }
            
            // Save the editor content.
            else if (command.equals("_save_")) {
               // The order matters. The view-only and external-editing checks come first. Then the
               // broadcast is verified or recreated. Then refresh renders and syntax-checks the
               // source, and a failed refresh cancels the save.
               if (!getEditable()) {
                  return;
               }
               if (m_external_editing) {
                  JOptionPane.showMessageDialog(this, m_props.getProperty("ExternallyEditing.txt"), EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
                  return;
               }
               m_broadcast = verifyBroadcastExists(this, tabber, m_server, m_broadcast);
               setBusy(true);
               if (!refresh()) {
                  setBusy(false);
                  return;
               }

               try {
                  File textContent = tabber.getEditedTextContent();
                  File htmlContent = tabber.getEditedHtmlContent();
                  File aolContent = tabber.getEditedAolContent();
                  File mobileContent = tabber.getEditedMobileContent();
                  
                  // check for empty source panes/files
                  if (tabber.getHtmlTabEditorPane().isEmpty()) {
                     htmlContent = null;
                  }
                  if (tabber.getTextTabEditorPane().isEmpty()) {
                     textContent = null;
                  }
                  if (tabber.getAolTabEditorPane().isEmpty()) {
                     aolContent = null;
                  }
                  if (mobileContent != null) {
                     if (tabber.getMobileTabEditorPane().isEmpty()) {
                        mobileContent = null;
                     }
                  }
                  
                  // check for empty content altogether - all source panes are empty
                  if (htmlContent == null && textContent == null && aolContent == null && mobileContent == null) {
                     JOptionPane.showMessageDialog(this, m_props.getProperty("MustHaveContent.txt"), EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);										
                     setBusy(false);
                     return;
                  }
                  
                  ContentEditorActions.saveContent(
                     m_server, this, m_broadcast,
                     htmlContent, textContent, aolContent, mobileContent);
                  // The tabber is marked saved only after saveContent returns without an
                  // exception.
                  tabber.saved();
               }
               catch (Exception e) {
                  EmailServerClientUtils.postExceptionDialog(this, e);
               }
               setBusy(false);
            }
            
            // Refresh the content.
            else if (command.equals("_refresh_")) {
               m_broadcast = verifyBroadcastExists(this, tabber, m_server, m_broadcast);
               setBusy(true);
               refresh();
               setBusy(false);
            }
            
            // Pop up the Migrate Broadcast dialog.
            else if (command.equals("_migrate_")) {
               setBusy(true);
            
               // If the broadcast has disappeared, recreate it.
               m_broadcast = verifyBroadcastExists(this, tabber, m_server, m_broadcast);
               
               // Setup a list of broadcasts that you want to migrate.
               try {
                  Vector v = new Vector();
                  v.add(m_broadcast);
                  MigrateBroadcastCopyWizard p = new MigrateBroadcastCopyWizard(this, m_server, v);
                  p.show();
               }
               catch (Exception e) {
                  EmailServerClientUtils.postExceptionDialog(this, e);
               }
               setBusy(false);
            }
      
            // Pop up a preview dialog.
            else if (command.equals("_preview_")) {
            
               // If the broadcast has disappeared, recreate it.
               m_broadcast = verifyBroadcastExists(this, tabber, m_server, m_broadcast);
               // verifyBroadcastExists returns whatever the server gives back, so the result can
               // be null.
               if (m_broadcast == null) {
                  return;
               }
               
               // Save the original files.
               String htmlPart = m_broadcast.getHtmlPart();
               String textPart = m_broadcast.getTextPart();
               String aolPart = m_broadcast.getAolPart();
               
               // Check for empty panes.
               if (tabber.getHtmlTabEditorPane().isEmpty()) {
                  m_broadcast.setHtmlPart("");
               }
               else {
                  m_broadcast.setHtmlPart("edit.html");
               }
               if (tabber.getTextTabEditorPane().isEmpty()) {
                  m_broadcast.setTextPart("");
               }
               else {
                  m_broadcast.setTextPart("edit.txt");
               }
      
               if (tabber.getAolTabEditorPane().isEmpty()) {
                  m_broadcast.setAolPart("");
               }
               else {
                  m_broadcast.setAolPart("edit.txt");
               }
      
               new PreviewDialog(this, m_server, m_broadcast, tabber);
               
               // Reset the original files.
               m_broadcast.setHtmlPart(htmlPart);
               m_broadcast.setTextPart(textPart);
               m_broadcast.setAolPart(aolPart);
            }
            
         if (command.equals("_close_")) {
            // This is the same shutdown as windowClosing, except the window is not hidden first.
            if (exitConfirmation()) {
               tabber.savePreferences();
               dispose();
               try {
                  if (m_listener != null) {
                     m_server.removeServerListener(m_listener);
                     m_server.removeLockListener(m_listener);
                  }
                  unlockCurrentBroadcast();
               }
               catch (Exception xx) {
               }
               EmailServerClientUtils.exitCheck();
            }
         }

         // Edit menu.
         else if (command.equals("_replace_")) {
            if (m_external_editing) {
               JOptionPane.showMessageDialog(this, m_props.getProperty("ExternallyEditing.txt"), EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
               return;
            }
            JEditorPane activePane = tabber.getActiveEditorPane();
            JEditorPane renderedPane = tabber.getActiveRenderedPane();
            new FindReplaceDialog(this, (ContentSourceEditorPane)activePane, status, renderedPane);
         }
         else if (command.equals("_goto_")) {
            JEditorPane activePane = tabber.getActiveEditorPane();
            new GoToLineDialog(this, activePane, status);
         }
         else if (command.equals("_find_")) {
            JEditorPane activePane = null;
            JEditorPane activeRenderedPane = null;
            activePane = tabber.getActiveEditorPane();
            activeRenderedPane = tabber.getActiveRenderedPane();
            // The search target is whichever pane has focus, the source pane first, otherwise
            // null. Nothing opens without an active editor pane.
            if (activePane != null) {
               Object o = null;
               if (activePane.hasFocus()) {
                  o = activePane;
               }
               else if (activeRenderedPane != null && activeRenderedPane.hasFocus()) {
                  o = activeRenderedPane;
               }
               new FindDialog(this, activePane, activeRenderedPane, o, status);
            }
         }

         else if (command.equals("_import_text_")) {
         }
         
         else if (command.equals("_import_html_")) {
         }
         
         // Open the rendered HTML in a browser.
         else if (command.equals("_ie_")) {
            setBusy(true);
            // Renders first, so the browser opens the current rendered HTML file.
            refresh();
            try {
               ContentEditorActions.openInBrowser(tabber.getRenderedHtmlFile());
            }
            catch (Exception e) {
               EmailServerClientUtils.postExceptionDialog(this, e);
            }
            setBusy(false);
         }
         
         // Edit menu.
         else if (command.equals("_cut_")) {
            tabber.getActiveEditorPane().cut();
         }
         else if (command.equals("_copy_")) {
            tabber.getActiveEditorPane().copy();
         }
         else if (command.equals("_paste_")) {
            tabber.getActiveEditorPane().paste();
         }
         else if (command.equals("_select_all_")) {
            tabber.getActiveEditorPane().selectAll();
         }
         
         // Undo the edit.
         else if (command.equals("_undo_")) {
            tabber.undo();
         }
         
         // Help menu.
         else if (command.equals("_help_")) {
            sasJH.showHelp("bes_intro");
         }
         else if (command.equals("_help2_")) {
            sasJH.showHelp("bes_contenteditor");
         }
         else if (command.equals("_help3_")) {
            sasJH.showHelp("bes_contenteditor");
         }
         else if (command.equals("_about_")) {
            setBusy(true);
            ContentEditorAboutDialog aboutDlg = new ContentEditorAboutDialog(this, m_server);
            aboutDlg.show();
            setBusy(false);
         }
         }
      }
                  
      /**
       * Sets the busy state.
       * @param busy The value of the busy state.
       */
      public void setBusy(boolean busy) {
         // A null cursor makes each component inherit its parent's cursor again. The HTML rendered
         // pane may be null and is checked. The text and AOL rendered panes are assumed to exist.
         Cursor c = null;
         if (busy) {
            c = new Cursor(Cursor.WAIT_CURSOR);
         }
         else {
            c = null;
         }
         setCursor(c);
         menuBar.setCursor(c);
         toolBar.setCursor(c);
         status.setCursor(c);
         tabber.setCursor(c);
         tabber.getHtmlTabEditorPane().setCursor(c);
         if (tabber.getHtmlTabRenderedPane() != null) {
            tabber.getHtmlTabRenderedPane().setCursor(c);
         }
         tabber.getTextTabEditorPane().setCursor(c);
         tabber.getTextTabRenderedPane().setCursor(c);
         tabber.getAolTabEditorPane().setCursor(c);
         tabber.getAolTabRenderedPane().setCursor(c);
         toolBar.setEnabled(!busy);
      }
      
      /**
       * Sets the status line.
       * @param e The string to display in the status line.
       */
      public void setStatus(String e) {
         status.setText(e);
      }
      
      /**
       * Sets the line number to display in the status line.
       * @param lineNum The current line number.
       */
      public void setLineNumber(int lineNum) {
         String s  = EmailServerClientUtils.formatMessage("Line.txt", (new Integer(lineNum).toString()));
         line.setText(s);
      }
      
      /** Sets the column number to display in the status line.
       * @param colNum The current column number.
       */
      public void setColumnNumber(int colNum) {
         String s = EmailServerClientUtils.formatMessage("Column.txt", (new Integer(colNum)).toString());
         column.setText(s);
      }
      
      /**
       * Blanks out the line/col counters
       */
      public void noNums() {
         line.setText("       ");
         column.setText("       ");
      }
      
      /**
       * Gets the string from the XMLHelpEvent and displays it in a JTextField.
       * @param e The XMLHelpEvent.
       */
      public void displayHelp(XMLHelpEvent e) {
         status.setText(e.getHelp());
      }
      
      /**
       * Removes the status when the mouse exits the menu.
       * @param e The XMLHelpEvent.
       */
      public void unDisplayHelp(XMLHelpEvent e) {
         status.setText("    ");
      }
      
      /** 
       * Get the rendered version of the source.
       * @return true if succeeded.
       */
      public boolean refresh() {
         
         // refresh the html tab in case an external editor was launched for editing
         tabber.refreshHtmlTab();

         // Make sure that there is content before continuing.
         try {
            // Only the HTML, text and AOL panes are counted, so mobile content alone is not
            // enough. With all three empty, the rendered panes are cleared and false is returned.
            // An exception during this check returns false without any message.
            if (tabber.getHtmlTabEditorPane().isEmpty() &&
               tabber.getTextTabEditorPane().isEmpty() &&
               tabber.getAolTabEditorPane().isEmpty()) {
               tabber.getHtmlTabRenderedPane().setText("");
               tabber.getTextTabRenderedPane().setText("");
               tabber.getAolTabRenderedPane().setText("");
               JOptionPane.showMessageDialog(this, m_props.getProperty("MustHaveContent.txt"), EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
               return false;
            }
         }
         catch (Exception e) {
            return false;
         }
      
         // Check for any syntax errors.
         try {
            // Only the HTML and text sources are syntax-checked. A failure goes to the catch
            // below, which shows the error and returns false.
            Document d = tabber.getHtmlTabEditorPane().getDocument();
            if (d != null) {
               ContentEditorActions.syntaxCheckSource(d.getText(0, d.getLength()));
            }
            d = tabber.getTextTabEditorPane().getDocument();
            if (d != null) {
               ContentEditorActions.syntaxCheckSource(d.getText(0, d.getLength()));
            }
            File textContent = tabber.getEditedTextContent();
            File htmlContent = tabber.getEditedHtmlContent();
            File aolContent = tabber.getEditedAolContent();
            File mobileContent = tabber.getEditedMobileContent();
            File t1 = null;
            File t2 = null;
            File t3 = null;
            File t4 = null;
            String text = "";
            String html = "";
            String aol = "";
            String mobile = "";
            
            // In case the source panes have been cleared, take this into account
            if (tabber.getHtmlTabEditorPane().isEmpty()) {
               htmlContent = null;
            }
            if (tabber.getTextTabEditorPane().isEmpty()) {
               textContent = null;
            }
            if (tabber.getAolTabEditorPane().isEmpty()) {
               aolContent = null;
            }
            if (mobileContent != null) {
               if (tabber.getMobileTabEditorPane().isEmpty()) {
                  mobileContent = null;
               }
            }
            // Types 4, 9, 6 and 8 are rendered with the tabber's sample data into four temporary
            // files. All other types show the edited files unchanged, and their mobile text stays
            // "".
            if (m_broadcast.getType() == BulkEmailConstants.DYNAMIC ||
                m_broadcast.getType() == BulkEmailConstants.MULTICHANNEL ||
                m_broadcast.getType() == BulkEmailConstants.SMS ||
                m_broadcast.getType() == BulkEmailConstants.ASP) {
               // The prefix is "bes_" plus the current time in base 36; for example, 1000 ms gives
               // "bes_rs". createTempFile adds its own unique part, so equal prefixes across the
               // four calls do not clash. deleteOnExit removes the files only when the VM exits,
               // so each refresh leaves four files until then.
               t1 = File.createTempFile("bes_"+Long.toString(System.currentTimeMillis(), 36), ".html");
               t1.deleteOnExit();
               t2 = File.createTempFile("bes_"+Long.toString(System.currentTimeMillis(), 36), ".txt");
               t2.deleteOnExit();
               t3 = File.createTempFile("bes_"+Long.toString(System.currentTimeMillis(), 36), ".aol");
               t3.deleteOnExit();
               t4 = File.createTempFile("bes_"+Long.toString(System.currentTimeMillis(), 36), "_mobile.html");
               t4.deleteOnExit();
               ContentEditorActions.generateContent(m_server, m_broadcast, m_config,
                        htmlContent, textContent, aolContent, mobileContent,
                        t1, t2, t3, t4, tabber.getSampleData());
               if (t2 != null) {
                  // Edited and rendered files are always read as UTF-8, whatever encodings are
                  // stored on the broadcast. verifyBroadcastExists also labels them UTF-8.
                  text = BulkEmailUtils.getStreamString(new FileInputStream(t2), "UTF-8");
               }
               if (t1 != null) {
                  html = BulkEmailUtils.getStreamString(new FileInputStream(t1), "UTF-8");
               }
               if (t3 != null) {
                  aol = BulkEmailUtils.getStreamString(new FileInputStream(t3), "UTF-8");
               }
               if (t4 != null) {
                  mobile = BulkEmailUtils.getStreamString(new FileInputStream(t4), "UTF-8");
               }
            }
            else {
               if (textContent != null) {
                  text = BulkEmailUtils.getStreamString(new FileInputStream(textContent), "UTF-8");
               }
               if (htmlContent != null) {
                  html = BulkEmailUtils.getStreamString(new FileInputStream(htmlContent), "UTF-8");
               }
               if (aolContent != null) {
                  aol = BulkEmailUtils.getStreamString(new FileInputStream(aolContent), "UTF-8");
               }
            }
            tabber.setRenderedText(text, html, aol, mobile);
            tabber.canUndo();
            return true;
         }
         catch (Exception e) {
            EmailServerClientUtils.postExceptionDialog(this, e);
            return false;
         }
      }
      
      /**
       * Sets the save state.
       * @param v The state.
       */
      public void setSaveState(boolean v) {
         // The save item is hidden, not disabled. Its id differs between the two bars: "_save_" on
         // the tool bar and "save" on the menu bar.
         toolBar.setItemsVisible("_save_", v);
         menuBar.setItemsVisible("save", v);
      }
      
      /**
       * Sets the insert state.
       * @param v The state.
       */
      public void setInsertState(boolean v) {
         // Only dynamic broadcasts use the argument. For every other broadcast the insert menu is
         // always disabled.
         if (m_broadcast instanceof BulkEmailDynamicBroadcast) {
            menuBar.setItemsState("insertMenu", v);
         }
         else {
            menuBar.setItemsState("insertMenu", false);
         }
      }
      
      /**
       * Sets the include state; the include file item is always disabled.
       * @param v The state.
       */
      public void setIncludeState(boolean v) {
         menuBar.setItemsState("includeFile", false);
      }
      
      /**
       * Sets the print state.
       * @param v The state.
       */
      public void setPrintState(boolean v) {
         menuBar.setItemsState("print", v);
      }
      
      /**
       * Sets the find state.
       * @param v The state.
       */
      public void setFindState(boolean v) {
         toolBar.setItemsState("find", v);
         menuBar.setItemsState("find", v);
      }
      
      /**
       * Sets the undo state.
       * @param v The state.
       */
      public void setUndoState(boolean v) {
         toolBar.setItemsState("undo", v);
         menuBar.setItemsState("undo", v);
      }
      
      /**
       * Sets the paste state.
       * @param v The state.
       */
      public void setPasteState(boolean v) {
         toolBar.setItemsState("paste", v);
         menuBar.setItemsState("paste", v);
      }

      /**
       * Sets the goto state.
       * @param v The state.
       */
      public void setGoToState(boolean v) {
         menuBar.setItemsState("goto", v);
      }
      
      /**
       * Sets copy the state.
       * @param v The state.
       */
      public void setCopyState(boolean v) {
         toolBar.setItemsState("copy", v);
         menuBar.setItemsState("copy", v);
      }
      
      /**
       * Sets cut state.
       * @param v The state.
       */
      public void setCutState(boolean v) {
         toolBar.setItemsState("cut", v);
         menuBar.setItemsState("cut", v);
      }
      
      /**
       * Sets select all state.
       * @param v The state.
       */
      public void setSelectAllState(boolean v) {
         menuBar.setItemsState("select", v);
      }
      
      /**
       * Get the statusline.
       * @return The statusline.
       */
      public JTextField getStatusLine() {
         return status;
      }
      
      /**
       * Get the array of variables for the current dynamic broadcast.
       * @return The array of variables of type Vector.
       */
      public Vector getVariables() {
         // Null until initWindow has built the tabber.
         if (tabber != null) {
            return tabber.getVariables();
         }
         return null;
      }
      
      /**
       * "Re" initialize the content editor.
       * @param b The reference to the current broadcast.
       */
      public void reinit(BulkEmailBroadcast b) {
         // Only the broadcast reference, the title and the tabber change. The edit lock,
         // m_locked_user and the listener built for the old moniker stay as they are.
         m_broadcast = b;
         setWindowTitle();
         tabber.reinit(b);
      }
      
      /**
       * Pop up a confirmation dialog if you exit while your contents are not saved.
       * @return true if the source has been saved.
       */
      public boolean exitConfirmation() {

         // If the broadcast has disappeared, recreate it.
         m_broadcast = verifyBroadcastExists(this, tabber, m_server, m_broadcast);

         if (m_external_editing) {
            JOptionPane.showMessageDialog(this, m_props.getProperty("ExternallyEditing.txt"), EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
            return false;
         }
         if (!tabber.contentChanged()) {
            return true;
         }
         
         // This broadcast is in a view only mode.
         if (m_broadcast_editable == false) {
            JOptionPane.showMessageDialog(this, m_props.getProperty("ViewOnly.txt"), m_props.getProperty("ViewOnlyTitle.txt"), JOptionPane.ERROR_MESSAGE);
            return true;
         }
         int sel = JOptionPane.showConfirmDialog(
            this,
            m_props.getProperty("SaveContentChanges.txt"),
            m_props.getProperty("ContentCustomizer.txt"),
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE);
         // Cancel, and dismissing the dialog (CLOSED_OPTION), keep the editor open. No closes
         // without saving.
         if (sel == JOptionPane.CANCEL_OPTION || sel == JOptionPane.CLOSED_OPTION) {
            return false;
         }
         if (sel == JOptionPane.YES_OPTION) {
            try {
               File textContent = tabber.getEditedTextContent();
               File htmlContent = tabber.getEditedHtmlContent();
               File aolContent = tabber.getEditedAolContent();
               File mobileContent = tabber.getEditedMobileContent();
               
               // incase all source panes have been cleared, prevent this save from happening
               if (tabber.getHtmlTabEditorPane().isEmpty() && tabber.getTextTabEditorPane().isEmpty() && tabber.getAolTabEditorPane().isEmpty()) {
                  tabber.getHtmlTabRenderedPane().setText("");
                  tabber.getTextTabRenderedPane().setText("");
                  tabber.getAolTabRenderedPane().setText("");
                  JOptionPane.showMessageDialog(this, m_props.getProperty("MustHaveContent.txt"), EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);										
                  return false;
               }
               else {
                  ContentEditorActions.saveContent(
                     m_server, this, m_broadcast,
                     htmlContent, textContent, aolContent, mobileContent);
               }
            }
            catch (Exception e) {
               EmailServerClientUtils.postExceptionDialog(this, e);
               return false;
            }
         }
         return true;
      }

      /**
       * Processes any external broadcast deletion events.
       * @param b The broadcast that has just been deleted.
       */
      protected void broadcastDeleted(BulkEmailBroadcast b) {
         String m = m_props.getProperty("BroadcastDeleted.txt");
         JOptionPane.showMessageDialog(this, m, EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
      }
      
      /**
       * Processes any external server stoppage caused by a STOP command.
       */
      protected void serverStopped() {
         String m = m_props.getProperty("ServerKilled.txt");
         JOptionPane.showMessageDialog(this, m, EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);		
         // dispose also closes the server reference.
         dispose();
      }
      
      /**
       * Check to make sure that the broadcast exists before processing this action.
       * @param f The parent frame.
       * @param tabber The tabbed pane holding the edited content.
       * @param server The server.
       * @param broadcast The broadcast to verify.
       * @return The broadcast from the server, or the recreated broadcast.
       */
      protected static BulkEmailBroadcast verifyBroadcastExists(JFrame f, ContentTabber tabber, BulkEmailServer server, BulkEmailBroadcast broadcast) {
      
         try {
         
            // Check to make sure that the broadcast still exists (someone might have just deleted it).
            try {
               // Any exception from getBroadcast is taken to mean the broadcast was deleted. The
               // broadcast is then recreated in its old group from the editor's current content.
               return server.getBroadcast(broadcast.getMoniker());
            }
            
            // If the broadcast does not exist, tell the user and create it.
            catch (Exception e1) {
               File textContent = tabber.getEditedTextContent();
               File htmlContent = tabber.getEditedHtmlContent();
               File aolContent = tabber.getEditedAolContent();

               // make these null incase they've been cleared or saved for the first time
               if (tabber.getHtmlTabEditorPane().isEmpty()) {
                  htmlContent = null;
               }
               if (tabber.getTextTabEditorPane().isEmpty()) {
                  textContent = null;
               }
               if (tabber.getAolTabEditorPane().isEmpty()) {
                  aolContent = null;
               }
               // The part names are cleared so the server takes the content from the streams. Only
               // non-empty HTML, text and AOL panes are sent, each labelled UTF-8. Mobile content
               // is not included.
               broadcast.setHtmlPart("");
               broadcast.setTextPart("");
               broadcast.setAolPart("");
               if (htmlContent != null) {
                  BulkEmailServerRemoteStreamImpl htmlStream = new BulkEmailServerRemoteStreamImpl(htmlContent.toURL().openStream());
                  broadcast.setHtmlStream(htmlStream);
                  broadcast.setHtmlEncoding("UTF-8");
               }
               if (textContent != null) {
                  BulkEmailServerRemoteStreamImpl textStream = new BulkEmailServerRemoteStreamImpl(textContent.toURL().openStream());
                  broadcast.setTextStream(textStream);
                  broadcast.setTextEncoding("UTF-8");
               }
               if (aolContent != null) {
                  BulkEmailServerRemoteStreamImpl aolStream = new BulkEmailServerRemoteStreamImpl(aolContent.toURL().openStream());
                  broadcast.setAolStream(aolStream);
                  broadcast.setAolEncoding("UTF-8");
               }
               server.createEmailBroadcast(broadcast.getGroup(), broadcast);
               String m = EmailServerClientUtils.getProperties().getProperty("BroadcastRecovered.txt");
               JOptionPane.showMessageDialog(f, m, EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
               return broadcast;
            }
         }
         catch (Exception e) {
            // If recreation fails, the error is shown and the old broadcast object is returned.
            EmailServerClientUtils.postExceptionDialog(f, e);
            return broadcast;
         }
      }

      /**
       * Gets the tabber.
       * @return The tabber.
       */
      public ContentTabber getTabber() {
         return tabber;
      }
      
      /**
       * Processes any preferences.
       */
      public void processPreferences() {
         // Restores the window state stored under "ce.state", or NORMAL when none is stored.
         setExtendedState(m_prefs.getInt("ce.state", Frame.NORMAL)); 
      }
      
      /**
       * Gets the preferences.
       * @return The preferences.
       */
      public Preferences getPreferences() {
         return m_prefs;
      }
      
      /**
       * Gets the reference to the broadcast being edited.
       * @return The reference to the broadcast being edited.
       */
      public BulkEmailBroadcast getBroadcast() {
         return m_broadcast;
      }
      
      /**
       * Gets the reference to the server.
       * @return The reference to the server.
       */
      public BulkEmailServer getServer() {
         return m_server;
      }

      /**
       * Gets the temporary file that holds the rendered text source.
       * @return The temporary file that holds the rendered text source.
       */
      public File getRenderedTextFile() {
         return tabber.getRenderedTextFile();
      }
      
      
      /**
       * Close the editor and check for exit conditions.
       */
      public void close() {
         tabber.savePreferences();
         dispose();
         try {
            if (m_listener != null) {
               m_server.removeServerListener(m_listener);
               m_server.removeLockListener(m_listener);
            }
            unlockCurrentBroadcast();
         }
         catch (Exception xx) {
         }
         EmailServerClientUtils.exitCheck();
      }
      
      /**
       * Handle a changed event from the tabs.
       * @param evt The change event which just occured.
       */
      public void stateChanged(ChangeEvent evt) {
         try {
            // The tracking crumb item is enabled only while the tab at index 1 is selected.
            menuBar.setItemsState("trackingcrumb", (tabber.getSelectedIndex() == 1));
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }
      
      /**
       * Processes the font preferences.
       */
      public void processFontPreferences() {
         // The defaults are "dialog" at 12 points. The HTML rendered pane does not get the font.
         String font = m_prefs.get("ce.font.name", "dialog");
         int font_size = m_prefs.getInt("ce.font.size", 12);
         try {
            tabber.getHtmlTabEditorPane().setEditorFont(font, font_size);
            tabber.getTextTabEditorPane().setEditorFont(font, font_size);
            tabber.getTextTabRenderedPane().setEditorFont(font, font_size);
            tabber.getAolTabRenderedPane().setEditorFont(font, font_size);
            tabber.getAolTabEditorPane().setEditorFont(font, font_size);
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }
      
      /**
       * Gets the page format for printing.
       * @return The page format.
       */
      protected static PageFormat getPageFormat() {
         // All editors share the page format through a static field. It is created on first use
         // from the printer default.
         if (m_pf == null) {
            PrinterJob job = PrinterJob.getPrinterJob();
            m_pf = job.defaultPage();
         }
         return m_pf;
      }
      
      /**
       * Sets the page format for printing.
       * @param pf The page format.
       */
      protected static void setPageFormat(PageFormat pf) {
         m_pf = pf;
      }
     
      /**
       * Gets the content editor for a particular broadcast.
       * @return The content editor, if any is open for this broadcast.
       */
      public static ContentEditor getContentEditor(BulkEmailBroadcast b) {
         ContentEditor ce;
         // Frame.getFrames also returns disposed frames that are still reachable, and the gc call
         // is only a hint. Only visible editors are matched, so a disposed one is never returned.
         // Editors are matched by moniker.
         System.gc();
         Frame[] frames = Frame.getFrames();
         for (int i=0;i<frames.length;i++) {
            if (frames[i] instanceof ContentEditor) {
               ce = (ContentEditor)frames[i];
               if (ce.isVisible()) {
                  if (ce.getBroadcast().getMoniker().equals(b.getMoniker())) {
                     return ce;
                  }
               }
            }
         }
         return null;
      }
      
      /**
       * Processes any external broadcast unlocking.
       * @param b The broadcast that has just been unlocked.
       */
      protected void broadcastUnlocked(BulkEmailBroadcast b) {
         String lu = b.getLockedUser();
         String msg = null;
         // A null locked user means the lock is gone with no new holder. Otherwise the message
         // names the new holder.
         if (lu == null) {
            msg = m_props.getProperty("LockBroken1.txt");
         }
         else {
            msg = EmailServerClientUtils.formatMessage("LockBroken2.txt", lu);
         }
         JOptionPane.showMessageDialog(this, msg, EmailServerClientUtils.warningString(), JOptionPane.WARNING_MESSAGE);
      }
      
      /**
       * Unlocks the broadcast you're currently working on.
       */
      protected void unlockCurrentBroadcast() throws Exception {
         // check who has the current broadcast locked out.
         BulkEmailBroadcast b = m_server.getBroadcast(m_broadcast.getMoniker());
         String user = b.getLockedUser();
         if (user != null) {     
            // If it's you, release the lock.
            if (m_locked_user != null) {
               if (user.equalsIgnoreCase(m_locked_user)) {
                  m_server.releaseEditLock(m_broadcast);
               }
            }
         }
      }
      
      /**
       * Stays "" unless the broadcast is a MultiChannelBroadcast. The mobile encoding likewise
       * keeps its UTF-8 default.
       */
      private String m_mobile_source = "";
      
      /**
       * Gets the mobile source.
       */
      public String getMobileSource() {
         return m_mobile_source;
      }
      
      /**
       * Sets the mobile source.
       */
      public void setMobileSource(String url) {
         m_mobile_source = url;
      }
      
      private String m_html_source = "";
      
      /**
       * Gets the HTML source.
       */
      public String getHtmlSource() {
         return m_html_source;
      }
      
      /**
       * Sets the HTML source.
       */
      public void setHtmlSource(String url) {
         m_html_source = url;
      }
      
      private String m_text_source = "";
      
      /**
       * Gets the text source.
       */
      public String getTextSource() {
         return m_text_source;
      }
      
      /**
       * Sets the text source.
       */
      public void setTextSource(String url) {
         m_text_source = url;
      }
      
      private String m_aol_source = "";
      
      /**
       * Gets the AOL source.
       */
      public String getAolSource() {
         return m_aol_source;
      }
      
      /**
       * Sets the AOL source.
       */
      public void setAolSource(String url) {
         m_aol_source = url;
      }
      
      private String m_mobile_source_encoding = "UTF-8";
      
      /**
       * Gets the encoding of the Mobile source.
       */
      public String getMobileSourceEncoding() {
         return m_mobile_source_encoding;
      }
      
      /**
       * Sets the encoding of the Mobile source.
       */
      public void setMobileSourceEncoding(String encoding) {
         m_mobile_source_encoding = encoding;
      }
      
      private String m_html_source_encoding = "UTF-8";
      
      /**
       * Gets the encoding of the HTML source.
       */
      public String getHtmlSourceEncoding() {
         return m_html_source_encoding;
      }
      
      /**
       * Sets the encoding of the HTML source.
       */
      public void setHtmlSourceEncoding(String encoding) {
         m_html_source_encoding = encoding;
      }
      
      private String m_text_source_encoding = "UTF-8";
      
      /**
       * Gets the encoding of the Text source.
       */
      public String getTextSourceEncoding() {
         return m_text_source_encoding;
      }
      
      /**
       * Sets the encoding of the Text source.
       */
      public void setTextSourceEncoding(String encoding) {
         m_text_source_encoding = encoding;
      }
      
      private String m_aol_source_encoding = "UTF-8";
      
      /**
       * Gets the encoding of the AOL source.
       */
      public String getAolSourceEncoding() {
         return m_aol_source_encoding;
      }
      
      /**
       * Sets the encoding of the AOL source.
       */
      public void setAolSourceEncoding(String encoding) {
         m_aol_source_encoding = encoding;
      }

      /**
       * Show the Content Editor - hold the server from exiting.
       */
      public void show() {
         // Each show holds the server and each dispose closes it, so the two calls must stay
         // paired.
         super.show();
         try {
            m_server.hold();
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }
      
      /**
       * Destroys the editor and releases the server from being held from exiting.
       */
      public void dispose() {
         synchronized (m_lock_sync) {
            m_closed = true;
         }
         try {
            // The tabber is closed before the frame is disposed, and the server is released last.
            // A failure at any step skips the steps after it.
            tabber.close();
            super.dispose();
            m_server.close();
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }
      
      private Vector m_tracked_columns = null;
      
      /**
       * Gets the tracked columns array.
       */
      public Vector getTrackedColumns() {
         // Can be null, unlike the link lists below.
         return m_tracked_columns;
      }
      
      /**
       * Sets the tracked columns array.
       */
      public void setTrackedColumns(Vector tracked_columns) {
         m_tracked_columns = tracked_columns;
      }
      
      private Vector m_tracked_links = null;
      
      /**
       * Gets the tracked links.
       * These are links that were stored with the broadcast.
       */
      public Vector getTrackedLinks() {
         // Each link getter creates an empty vector on first use, so it never returns null. The
         // setters keep the caller's vector by reference.
         if (m_tracked_links == null) {
            m_tracked_links = new Vector();
         }
         return m_tracked_links;
      }
      
      /**
       * Sets the tracked links.
       */
      public void setTrackedLinks(Vector tracked_links) {
         m_tracked_links = tracked_links;
      }
      
      private Vector m_tracked_aol_links = null;
      
      /**
       * Gets the tracked AOL links.
       * These are the current links that are stored in the AOL source buffer.
       */
      public Vector getTrackedAolLinks() {
         if (m_tracked_aol_links == null) {
            m_tracked_aol_links = new Vector();
         }
         return m_tracked_aol_links;
      }
      
      /**
       * Sets the tracked AOL links.
       */
      public void setTrackedAolLinks(Vector tracked_aol_links) {
         m_tracked_aol_links = tracked_aol_links;
      }
      
      private Vector m_stored_tracked_aol_links = null;
      
      /**
       * Sets the stored tracked AOL links.
       * When the dialog is shown, the current links are put into this list box.
       */
      public void setStoredTrackedAolLinks(Vector tracked_aol_links) {
         m_stored_tracked_aol_links = tracked_aol_links;
      }
      
      /**
       * Gets the stored tracked AOL links.
       * If you click cancel on the AOL link dialog, you restore to this state.
       */
      public Vector getStoredTrackedAolLinks() {
         if (m_stored_tracked_aol_links == null) {
            m_stored_tracked_aol_links = new Vector();
         }
         return m_stored_tracked_aol_links;
      }
      
      private Vector m_tracked_html_links = null;
      
      /**
       * Gets the tracked HTML links.
       * These are the current links that are stored in the HTML source buffer.
       */
      public Vector getTrackedHtmlLinks() {
         if (m_tracked_html_links == null) {
            m_tracked_html_links = new Vector();
         }
         return m_tracked_html_links;
      }
      
      /**
       * Sets the tracked HTML links.
       */
      public void setTrackedHtmlLinks(Vector tracked_html_links) {
         m_tracked_html_links = tracked_html_links;
      }
      
      private Vector m_stored_tracked_html_links = null;
      
      /**
       * Sets the stored tracked HTML links.
       * When the dialog is shown, the current links are put into this list box.
       */
      public void setStoredTrackedHtmlLinks(Vector tracked_html_links) {
         m_stored_tracked_html_links = tracked_html_links;
      }
      
      /**
       * Gets the stored tracked HTML links.
       * If you click cancel on the HTML link dialog, you restore to this state.
       */
      public Vector getStoredTrackedHtmlLinks() {
         if (m_stored_tracked_html_links == null) {
            m_stored_tracked_html_links = new Vector();
         }
         return m_stored_tracked_html_links;
      }
      
      private Vector m_tracked_text_links = null;
      
      /**
       * Gets the tracked TEXT links.
       * These are the current links that are stored in the TEXT source buffer.
       */
      public Vector getTrackedTextLinks() {
         if (m_tracked_text_links == null) {
            m_tracked_text_links = new Vector();
         }
         return m_tracked_text_links;
      }
      
      /**
       * Sets the tracked TEXT links.
       */
      public void setTrackedTextLinks(Vector tracked_text_links) {
         m_tracked_text_links = tracked_text_links;
      }
      
      private Vector m_stored_tracked_text_links = null;
      
      /**
       * Sets the stored tracked TEXT links.
       * When the dialog is shown, the current links are put into this list box.
       */
      public void setStoredTrackedTextLinks(Vector tracked_text_links) {
         m_stored_tracked_text_links = tracked_text_links;
      }
      
      /**
       * Gets the stored tracked TEXT links.
       * If you click cancel on the TEXT link dialog, you restore to this state.
       */
      public Vector getStoredTrackedTextLinks() {
         if (m_stored_tracked_text_links == null) {
            m_stored_tracked_text_links = new Vector();
         }
         return m_stored_tracked_text_links;
      }
      
      /**
       * Create the listener that listens for events from the server
       * about locking/unlocking broadcasts.
       */
      private void initListeners() throws Exception
      {
         // The current m_locked_user is handed over now, so the listener keeps the lock id from
         // the moment it was built.
         m_listener = new ContentEditorListener(this, m_broadcast.getMoniker(), m_locked_user);
         m_server.addLockListener(m_listener);
         m_server.addServerListener(m_listener);
      }
      
      /**
       * Locks the broadcast for editing and registers the listeners.
       */
      private class LockBroadcastThread extends Thread {
        
         /**
          * The main thread.
          */
         public void run() {
            try
            {
               // This runs off the event dispatch thread. The jdbc_dialog item is enabled only for
               // admins.
               boolean admin = BulkEmailMonitor.isAdmin(m_server);
               menuBar.setItemsState("jdbc_dialog", admin);
               BulkEmailServerConnectionInfo cinfo = m_server.getConnectionInfo();
               // The lock holder id has the form clientUser@clientHost, taken from the server's
               // connection info. unlockCurrentBroadcast compares it with the holder the server
               // reports.
               String lockUser = cinfo.getClientUser() + "@" + cinfo.getClientHost();
               // The edit lock is taken before the listeners are registered, so the listener is
               // built with the lock id. Any failure is swallowed. In that case m_listener stays
               // null, while m_locked_user may already be set.
               synchronized (m_lock_sync) {
                  if (m_closed) {
                     return;
                  }
                  m_locked_user = lockUser;
                  m_server.getEditLock(m_broadcast, m_locked_user);
                  
                  initListeners();
               }
            }
            catch (Exception e) {
            }
         }
      }
      
      /**
       * Get the BulkEmailServerConfig for the ContentEditor.
       */
      public BulkEmailServerConfig getServerConfig() {
         return m_config;
      }

      /**
       * The currently defined Subject values.
       */
      private String m_subject = null;

      /**
       * Set the currently defined Subject values.
       */
      public void setSubject(String subject) {
         m_subject = subject;
      }
      
      /**
       * Get the currently defined Subject values.
       * @return Subject
       */
      public String getSubject() {
         return m_subject;
      }
      
      /**
       * The currently defined From values.
       */
      private String m_from = null;

      /**
       * Set the currently defined From values.
       */
      public void setFrom(String from) {
         m_from = from;
      }
      
      /**
       * Get the currently defined From values.
       * @return From
       */
      public String getFrom() {
         return m_from;
      }
      
      /**
       * The currently defined ReplyTo values.
       */
      private String m_reply_to = null;

      /**
       * Set the currently defined ReplyTo values.
       */
      public void setReplyTo(String reply_to) {
         m_reply_to = reply_to;
      }
      
      /**
       * Get the currently defined ReplyTo values.
       * @return ReplyTo
       */
      public String getReplyTo() {
         return m_reply_to;
      }
      
      /**
       * The currently defined MailFrom values.
       */
      private String m_mail_from = null;

      /**
       * Set the currently defined MailFrom values.
       */
      public void setMailFrom(String mail_from) {
         m_mail_from = mail_from;
      }
      
      /**
       * Get the currently defined MailFrom values.
       * @return MailFrom
       */
      public String getMailFrom() {
         return m_mail_from;
      }
      
      /**
       * Get the handle to the menu bar.
       */
      public XMLMenuBar getXMLMenuBar() {
         return menuBar;
      }
      
      /**
       * Get the handle to the tool bar.
       */
      public XMLToolBar getXMLToolBar() {
         return toolBar;
      }
      
      /**
       * Get whether the current broadcast is editable or not.
       * @return boolean value.
       */
      private boolean getEditable() {
         return m_broadcast_editable;
      }
      
      /**
       * Set whether the current broadcast is editable or not.
       * @param edit value.
       */
      public void setEditable(boolean edit) {
         m_broadcast_editable = edit;
         setSaveState(edit);
         // Only types 5 and 4 tie the external HTML edit action to the editable flag. Types 6 and
         // 8 keep it disabled from construction.
         if (m_broadcast.getType() == BulkEmailConstants.STATIC || 
             m_broadcast.getType() == BulkEmailConstants.DYNAMIC) {
            menuBar.setItemsState("_edit_html_", edit);
            toolBar.setItemsState("_edit_html_", edit);
         }
      }
      
      /**
       * Whether the HTML is being edited externally using an external editor.
       * While set, editing actions and closing the editor are refused.
       */
      private boolean m_external_editing = false;
      
      /**
       * Set whether the HTML is being edited using an external editor.
       * @param value boolean value
       */
      public void setExternalEditing(boolean value) {
         m_external_editing = value;
      }

      /**
       * Get whether the HTML is being edited using an external editor.
       * @return value boolean value
       */
      public boolean getExternalEditing() {
         return m_external_editing;
      }
}
