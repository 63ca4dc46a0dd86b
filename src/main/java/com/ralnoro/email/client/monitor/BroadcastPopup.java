/*
 * Turns mouse events on the monitor's broadcast table into a context menu and a double-click
 * action, then carries out each menu command on the broadcasts selected in that table.
 * maybeShowPopup enables and shows menu items based on the user's role, the number of selected
 * rows and the first selected broadcast. The menu calls back processCommand, which dispatches by
 * command string to the action methods. Each action reads the table selection again and casts
 * column 0 of each selected row to BroadcastItem; most actions switch monitor.setBusy on and off
 * around their dialogs. Longer actions run through ProgressDialog.exec, which receives a method of
 * this class by name. Several paths install the server's connection manager into the static
 * JDBCNamedConnectionFactory before a wizard and reset it to null afterwards.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.BroadcastItem;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.SASOOBAdapter;
import com.ralnoro.email.client.asp.WapPreviewDialog;
import com.ralnoro.email.client.broadcast.properties.BroadcastProperties;
import com.ralnoro.email.client.broadcast.properties.ChangeResponseTableDialog;
import com.ralnoro.email.client.broadcast.wizard.BroadcastWizard;
import com.ralnoro.email.client.content.ContentEditor;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.client.content.NewBroadcastContentWizard;
import com.ralnoro.email.client.ebtool.ebUpdateCommand;
import com.ralnoro.email.client.execute.ClientPreviewDialog;
import com.ralnoro.email.client.execute.ExecuteWizard;
import com.ralnoro.email.client.execute.PreviewWizard;
import com.ralnoro.email.client.migrate.MigrateBroadcastCopyWizard;
import com.ralnoro.email.client.report.ReportViewer;
import com.ralnoro.email.client.resources.ResourceSelector;
import com.ralnoro.email.client.response.QueryViewer;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.text.Message;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.xsl.editor.Utils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Acts both as the mouse adapter on the table and as the XML menu's command listener, so one
 * instance shows the menu and also performs the command chosen from it.
 */
public class BroadcastPopup extends MouseAdapter
                 implements XMLCommandListener {


    /**
     * Broadcast list whose column 0 holds a BroadcastItem per row; the actions cast selected rows
     * to that type. Several actions treat a null table as an empty selection.
     */
    JTable            m_broadcastTable= null;
    XMLPopupMenu      popup;
    /**
     * Localized strings looked up by keys ending in .txt; they supply dialog titles, messages and
     * the Yes/No button labels.
     */
    Properties        m_props = EmailServerClientUtils.getProperties();
    /**
     * Owning monitor window: the parent for the dialogs, and the source of the server interface,
     * role checks, current group, server configuration and busy indicator.
     */
    BulkEmailMonitor  monitor;
    String            paddr = "";

    /**
     * Builds the menu from an XML resource on the class path and registers this object for its
     * commands. It also sets the initial state of the new and new-content items from the user's
     * role. A failure while building is printed, and construction continues.
     */
    public BroadcastPopup(JTable broadcastTable, BulkEmailMonitor emailMonitor) {
       monitor           = emailMonitor;
       m_broadcastTable  = broadcastTable;
       try {
          this.popup      = MuteXMLPopupMenu.create( "com/ralnoro/email/client/res/BulkEmailBroadcastPopupMenu.xml", "com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/", 0);
          this.popup.addCommandListener(this);
          this.popup.setItemsState("new", monitor.canCreateEmailBroadcast());
          this.popup.setItemsVisible("new_content", monitor.canUpdateBroadcast());
       }
       catch(Exception e) {e.printStackTrace();
       }
       EmailServerClientUtils.setLookAndFeel(popup);
    }


    /**
     * Swing reports the popup trigger on press on some platforms and on release on others, so both
     * handlers call maybeShowPopup. No menu is shown while the monitor has no server interface.
     */
    public void mousePressed(MouseEvent e) {
      if(monitor.getServerInterface() != null)
        maybeShowPopup(e);
    }


    public void mouseReleased(MouseEvent e) {
      // A double click opens an editor for the selected broadcast through Front, which runs on its
      // own thread so the mouse handler returns at once. Focus moves to the clicked component
      // first.
      if(e.getClickCount() == 2) {
         e.getComponent().requestFocus();
         Front t = new Front();
         t.start();
      }
      if(monitor.getServerInterface() != null)
        maybeShowPopup(e);

    }


    /**
     * Chooses the editor for a double-clicked broadcast from the ce.editor.semantic preference,
     * which defaults to sem. SMS and ASP broadcasts go to the content editor whatever the
     * preference says. Example: with the preference html, an SMS broadcast opens the content
     * editor, while a dynamic broadcast calls editBroadcastHTML. A value that matches none of sem,
     * web, html or text does nothing.
     */
    private class Front extends Thread {
       public void run() {
          String v = ContentEditor.m_prefs.get("ce.editor.semantic","sem");
          int type = BulkEmailConstants.DYNAMIC;
          try {
             // If reading the selected row throws, type keeps the DYNAMIC default and only the
             // preference decides the editor.
             BroadcastItem item = (BroadcastItem)m_broadcastTable.getValueAt(m_broadcastTable.getSelectedRow(),0);
             type = item.getBroadcast().getType();
          }
          catch(Exception e) { }
          if( v.equalsIgnoreCase("sem") || type == BulkEmailConstants.SMS || type == BulkEmailConstants.ASP)
              showContentEditor();
          else if( v.equalsIgnoreCase("web") )
              editBroadcastTinyMCE();
          else if( v.equalsIgnoreCase("html") )
              editBroadcastHTML();
          else if( v.equalsIgnoreCase("text") )
              editBroadcastText();

       }
    }


    /**
     * Updates the menu items for the current selection and shows the menu at the mouse position
     * when the event is the popup trigger. Items are set in three passes: first by role, then by
     * the number of selected rows, then by the type, last execution time and editability of the
     * first selected broadcast.
     */
    private void maybeShowPopup(MouseEvent e) {
        // When WebAppURL is set it is the base for the web-based report and editing items; when it
        // is null those items are hidden or disabled.
        String             web_app_url= ServerProperties.getProperty(monitor.getServerInterface(),"WebAppURL",null);

        // Grid nodes never show the menu.
        if(monitor.getServerConfig() != null && monitor.getServerConfig().getServerMode() == BulkEmailConstants.SERVER_GRID_NODE)
           return;

        /**
         * The basic page controls are enabled or disabled based
         * on the user role.
         */
         popup.setItemsState("new", monitor.canCreateEmailBroadcast());
         // Role-based items are refreshed on every press and release, before the trigger check, so
         // they follow the monitor's current answers.
         popup.setItemsVisible("new_content", monitor.canUpdateBroadcast());

         if (e.isPopupTrigger()) {
            // Without a web application only the import item is hidden here; the other web items
            // keep their earlier visibility and are disabled further down.
            if(web_app_url != null) {
               popup.setItemsVisible("sasreports", true);
               popup.setItemsVisible("vreport",true);
               popup.setItemsVisible("import", true);
               // The customized report item is visible only when the ShowCustomizeContentMenuItems
               // server property is true.
               popup.setItemsVisible("cvreport",ServerProperties.getBoolean(monitor.getServerInterface(),"ShowCustomizeContentMenuItems"));
            }
            else
               popup.setItemsVisible("import", false);


            // Right-clicking a row adds it to the selection rather than replacing the selection,
            // so the menu applies to the clicked row plus any rows already selected.
            if(e.getSource() instanceof JTable) {
               JTable table = (JTable)e.getSource();
               int row = table.rowAtPoint(e.getPoint());
               table.getSelectionModel().addSelectionInterval(row,row);
            }


            try { popup.setItemsVisible("new_content", monitor.canUpdateBroadcast()); } catch(Exception ignore) {}
            int[] selected_rows = new int[0];
            if(m_broadcastTable!= null) {
               selected_rows =  m_broadcastTable.getSelectedRows();
            }

            // Disable all menu items if there aren't any rows selected
            if(selected_rows.length == 0) {
               try {
                   popup.setItemsState("delete",     false);
                   popup.setItemsState("rename",     false);
                   popup.setItemsState("execute",    false);
                   popup.setItemsState("preview",    false);
                   popup.setItemsState("properties", false);
                   popup.setItemsState("report",     false);
                   popup.setItemsState("duplicate",  false);
                   popup.setItemsState("edit",       false);
                   popup.setItemsState("new_content",false);
                   popup.setItemsState("migrate",    false);
                   popup.setItemsState("query",      false);
                   popup.setItemsState("vreport",    false);
                   popup.setItemsState("cvreport",   false);
                   popup.setItemsState("sasreports", false);
                   popup.setItemsState("import",     false);

               }
               catch(Exception eat) { System.out.println(EmailServerClientUtils.getOriginatingException(eat));}
            }
            else { // Handle the general case of at least one row being selected
               try {
                   // Duplicate and migrate need create rights, edit needs update rights and delete
                   // needs remove rights.
                   popup.setItemsState("duplicate",  monitor.canCreateEmailBroadcast());
                   popup.setItemsState("edit",       monitor.canUpdateBroadcast());
                   popup.setItemsState("migrate",    monitor.canCreateEmailBroadcast());
                   popup.setItemsState("sasreports", true);
                   popup.setItemsState("delete",     monitor.canRemoveEmailBroadcast());
                   // Rename, new content, duplicate and import act on exactly one broadcast, so
                   // they are enabled only for a single-row selection. Example: with two rows
                   // selected all four are disabled, even for a user with full rights.
                   if(selected_rows.length == 1) {
                      popup.setItemsState("rename",     monitor.canUpdateBroadcast());
                      popup.setItemsState("new_content",monitor.canUpdateBroadcast());
                      popup.setItemsState("duplicate",  monitor.canCreateEmailBroadcast());
                      popup.setItemsState("import", true);
                   }
                   else {
                      popup.setItemsState("rename",     false);
                      popup.setItemsState("new_content",false);
                      popup.setItemsState("duplicate",  false);
                      popup.setItemsState("import", false);
                   }
                   // Execute follows its own permission. Preview, properties, report and query are
                   // enabled whenever at least one row is selected.
                   popup.setItemsState("execute",    monitor.canExecuteEmailBroadcasts());
                   popup.setItemsState("preview",    true);
                   popup.setItemsState("properties", true);
                   popup.setItemsState("report",     true);
                   popup.setItemsState("query",      true);
               }
               catch(Exception eat) { System.out.println(EmailServerClientUtils.getOriginatingException(eat));}

               // Only the first selected row decides the type-dependent items below, even when
               // several rows are selected.
               BroadcastItem     item = (BroadcastItem)m_broadcastTable.getModel().getValueAt(selected_rows[0],0);
               BulkEmailBroadcast b   =  null;
               try {
                  b = item.getBroadcast();
                  /**
                   * Edit menu items are disabled for SMS and type 8 broadcasts.
                   */
                  if(b instanceof BulkEmailSMSBroadcast || b.getType() == BulkEmailConstants.ASP) {
                     popup.setItemsState("edithtml", false);
                     popup.setItemsState("edittext", false);
                     popup.setItemsState("webedit", false);
                     popup.setItemsState("import", false);
                  }
                  else {
                     popup.setItemsState("edithtml", true);
                     popup.setItemsState("edittext", true);
                     // The web editor also needs the web application URL.
                     popup.setItemsState("webedit", (web_app_url != null));
                  }


                  // The last execution time is used in the editability check below.
                  long time = b.getLastExecutionTime();
                  /**
                   * Visual report options need the web application.
                   */
                  if(web_app_url != null && (b.getType() == BulkEmailConstants.DYNAMIC || b.getType() == BulkEmailConstants.MULTICHANNEL)) {
                     popup.setItemsState("vreport", true);
                     popup.setItemsState("cvreport",true);
                  }
                  else {
                     popup.setItemsState("vreport",false);
                     popup.setItemsState("cvreport",false);
                  }

                  // The current visibility is captured before the branch below changes it. In the
                  // editable branch new content is combined with the role permission, and delete
                  // follows the role permission alone.
                  boolean  new_content_status = popup.getItemsVisible("new_content");

                  // A broadcast that may not be edited offers view in place of edit and hides
                  // delete and new content, whatever the user's role.
                  if (!item.isBroadcastEditable(monitor, time,b.getMoniker())) {
                     popup.setItemsVisible("edit", false);
                     popup.setItemsVisible("view", true );
                     popup.setItemsVisible("delete", false);
                     popup.setItemsVisible("new_content", false);
                  }
                  else {
                     popup.setItemsVisible("edit", monitor.canUpdateBroadcast());
                     // View replaces edit for users without update rights, so exactly one of the
                     // two items is visible.
                     popup.setItemsVisible("view",  !monitor.canUpdateBroadcast());
                     popup.setItemsVisible("new_content",(new_content_status & monitor.canUpdateBroadcast()));
                     popup.setItemsVisible("delete", monitor.canRemoveEmailBroadcast());
                  }
               }
               catch(Exception eat){}
            }
            // The menu is shown even if the broadcast lookup above threw; the items then keep the
            // state the earlier steps gave them.
            popup.show(e.getComponent(),e.getX(), e.getY());
         }
    }

    /**
     * Prompts for a new name for each selected broadcast in turn and saves it through the server
     * after the lock dialog. Returns false only when nothing is selected. Cancelling, keeping the
     * same name, a blank name, a server error or lock code 2 ends the loop and returns true.
     * Example: with three rows selected, Cancel on the first prompt renames none of them.
     */
    public boolean renameBroadcast() {
        int[] selected_rows = new int[0];
        if (m_broadcastTable != null) {
            selected_rows = m_broadcastTable.getSelectedRows();
        }
        if (selected_rows.length == 0)
            return false;
        for (int j = 0; j < selected_rows.length; j++) {
            String oldName = m_broadcastTable.getValueAt(selected_rows[j], 0)
                .toString();
            Object[] possibilities = null;
            String newName = (String) JOptionPane.showInputDialog(monitor,
                    m_props.getProperty("NewBroadcastName.txt"), m_props
                            .getProperty("Rename.txt"), JOptionPane.PLAIN_MESSAGE, null, possibilities,
                    oldName);
            // Cancel returns null, which also stops renaming the remaining rows.
            if (newName == null)
                return true;
            newName = newName.trim();
            // The comparison runs after trimming, so adding only surrounding spaces counts as no
            // change.
            if (oldName.equals(newName))
                return true;
            if( newName == null || newName.length() <= 0 ) {
		JOptionPane.showMessageDialog(
				monitor,
				m_props
						.getProperty("BlankName.txt"),
				m_props.getProperty("Blank.txt"),
				JOptionPane.ERROR_MESSAGE
		);
		return true;
            }
            try {
                // Names must be unique within the monitor's current group. A clash shows an error
                // and moves on to the next selected row.
                if (monitor.getServerInterface().broadcastExists(
                            monitor.getCurrentGroup(), newName))
                    JOptionPane.showMessageDialog(monitor, m_props
                            .getProperty("Dup.txt"),
                            m_props.getProperty("DuplicateName.txt"),
                            JOptionPane.ERROR_MESSAGE);
                else {
                    BroadcastItem item = (BroadcastItem) m_broadcastTable.
                        getValueAt(selected_rows[j], 0);
                    BulkEmailBroadcast b = null;
                    try {
                        b = item.getBroadcast();
                        // Code 0 renames and saves, code 2 stops all renaming, and any other code
                        // leaves this broadcast as it is and moves on.
                        int opCode = EmailServerClientUtils.lockBreakDialog(monitor,b);
                        switch(opCode) {
                           case 0:
                           b.setName(newName);
                           monitor.getServerInterface().updateBroadcast(b);
                           break;

                           case 2:
                           return true;
                        }
                    }
                    catch(Exception exc) {
                        // If saving fails, the old name is put back on the local broadcast object.
                        b.setName(oldName);
                        EmailServerClientUtils.
                            postExceptionDialog(monitor, exc);
                    }
                }
            }
            catch(Exception e) {
                JOptionPane.showMessageDialog(monitor, e.getMessage(),
                        EmailServerClientUtils.errorString(),
                        JOptionPane.ERROR_MESSAGE);
                return true;
            }
        }
        return true;
    }

    /**
     * Entry point for menu commands. It reads the selection once, then dispatches on the command
     * string. Commands that open wizards or reports mark the monitor busy while they run. Execute,
     * preview and properties run with the server's connection manager installed in
     * JDBCNamedConnectionFactory, which is reset to null when they return.
     */
    public void processCommand(XMLCommandEvent e) {
        int selected_row = -1;
        int[] selected_rows =  new int[0];

        try { verifyServer(); }
        catch(Exception eatit) { return;}

        if(m_broadcastTable!= null) {
           selected_row  =  m_broadcastTable.getSelectedRow();
           selected_rows =  m_broadcastTable.getSelectedRows();
        }

        if (e.getCommand().equals("_new_")) {
            try {
               // If the connection manager cannot be fetched, the error is ignored and the wizard
               // still opens.
               JDBCNamedConnectionManager n = monitor.getServerInterface().getConnectionManager();
               JDBCNamedConnectionFactory.setConnectionManager(n);
            }
            catch(Exception ex) {}
            Locale old= Locale.getDefault();
            try {
                // When the LocaleOverride system property is true, the default locale is replaced
                // while the wizard runs, using LanguageOverride and CountryOverride (defaults en
                // and US). The old locale is restored afterwards. Example: LocaleOverride=true
                // with only LanguageOverride=de gives de_US.
                if(System.getProperty("LocaleOverride","false").equalsIgnoreCase("true")) {
                   Locale l = new Locale(System.getProperty("LanguageOverride","en"),System.getProperty("CountryOverride","US"));
                   Locale.setDefault(l);
                }
            }
            catch(Exception e2) {e2.printStackTrace();}
            monitor.setBusy(true);
            try {
                BroadcastWizard wiz = new BroadcastWizard(
                                          monitor.getServerInterface()
                                      , monitor
                                      , monitor.getCurrentGroup()
                                      , monitor.getServerProperties()
                );
                wiz.show();
                // If sizingFailed reports true after show returns, a fresh wizard is built and
                // shown again, repeating until one reports success.
                while(wiz.sizingFailed()) {
                   wiz = new BroadcastWizard(
                                             monitor.getServerInterface()
                                             , monitor
                                             , monitor.getCurrentGroup()
                                             , monitor.getServerProperties()
                                             );
                   wiz.show();
                }
            }
            catch(Exception exception) {
               EmailServerClientUtils.postExceptionDialog(monitor, exception);
            }
            try {
               // The locale is restored whether or not the wizard threw, because that exception is
               // caught above.
               Locale.setDefault(old);
            }
            catch(Exception e2) {e2.printStackTrace();}
            monitor.setBusy(false);
            // Reset so the server's connection manager does not stay installed in the static
            // factory after the wizard closes.
            JDBCNamedConnectionFactory.setConnectionManager(null);
        }
        else if (e.getCommand().equals("_new_content_")) {
            monitor.setBusy(true);
            handleNewContent(selected_row,selected_rows);
            monitor.setBusy(false);
        }
        else if (e.getCommand().equals("_import_")) {
            monitor.setBusy(true);
            handleImport(selected_row,selected_rows);
            monitor.setBusy(false);
        }
        else if (e.getCommand().equals("_vreport_")) {
            monitor.setBusy(true);
            handleVisualReport(selected_row,selected_rows);
            monitor.setBusy(false);
        }
        else if (e.getCommand().equals("_cvreport_")) {
            monitor.setBusy(true);
            handleCustVisualReport(selected_row,selected_rows);
            monitor.setBusy(false);
        }



        // Handle the delete action on possibly multiple rows
        else if (e.getCommand().equals("_delete_")) {
            // The user is asked once for the whole selection, with No as the default button.
            Object[] options = new Object[2];
            options[0] = new String(m_props.getProperty("Yes.txt"));
            options[1] = new String(m_props.getProperty("No.txt"));
            int n = JOptionPane.showOptionDialog(monitor,
                        m_props.getProperty("DeleteIt.txt"),
                        m_props.getProperty("DeleteBroadcast.txt"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,     //do not use a custom Icon
                        options,  //the titles of buttons
                        options[1]); //default button title

            if(n == JOptionPane.YES_OPTION) {
               // Rows are handled from the highest selected index down. If a removal shrinks the
               // table model during the loop, the lower indexes still name the same rows.
               for(int j = selected_rows.length-1; j >= 0; j--) {
                  BroadcastItem     item = (BroadcastItem)m_broadcastTable.getModel().getValueAt(selected_rows[j],0);
                  try {
                     BulkEmailBroadcast b = item.getBroadcast();
                     // Code 0 deletes, code 2 cancels the remaining deletions, and any other code
                     // skips this broadcast.
                     int    opcode = EmailServerClientUtils.lockBreakDialog(monitor,b);
                     switch(opcode) {
                         case 0:
                         /**
                          * Check for rss feed references - Stop if there is any confirmation issue
                          */
                         if(b.getType() == BulkEmailConstants.MULTICHANNEL) {
                            // Multichannel broadcasts can be referenced by RSS feed items. Each
                            // affected item is listed with its feed title, and confirming deletes
                            // those feed items before the broadcast itself.
                            Vector affectedFeedItems = monitor.getServerInterface().getDeleteAffectedFeedItems(b.getMoniker());
                            if(affectedFeedItems != null && affectedFeedItems.size() > 0) {
                               options[0] = new String(m_props.getProperty("Yes.txt"));
                               options[1] = new String(m_props.getProperty("No.txt"));
                               String feeds = "";
                               for(int k=0;k<affectedFeedItems.size();k++) {
                                  RssItem fi = (RssItem)affectedFeedItems.get(k);
                                  RssFeedDefinition rfd = monitor.getServerInterface().getRssFeedDefinition(fi.getFeedMoniker());
                                  feeds = feeds + EmailServerClientUtils.formatMessage("FIList.txt",fi.getTitle(),rfd.getTitle());
                               }
                               // Here Yes is the default button. Any other answer returns at once
                               // and leaves this broadcast and all lower-index selected broadcasts
                               // in place, while higher-index ones are already deleted.
                               n = JOptionPane.showOptionDialog(monitor,
                                               EmailServerClientUtils.formatMessage("FIDelWarn.txt",feeds),
                                               m_props.getProperty("DeleteBroadcast.txt"),
                                               JOptionPane.YES_NO_OPTION,
                                               JOptionPane.QUESTION_MESSAGE,
                                               null,     //do not use a custom Icon
                                               options,  //the titles of buttons
                                               options[0]); //default button title

                               if(n != JOptionPane.YES_OPTION)
                                  return;
                               else  {
                                  monitor.getServerInterface().deleteFeedItems(affectedFeedItems);
                               }
                            }
                         }
                         monitor.getServerInterface().removeEmailBroadcast(b.getMoniker());
                         break;
                         case 2:
                         return;
                     }
                  }
                  catch(Exception exception) {
                     // A failure is reported and the loop continues with the next row.
                     EmailServerClientUtils.postExceptionDialog(monitor, exception);
                  }
               }
            }
        }
        else if (e.getCommand().equals("_execute_")) {
            try {
               JDBCNamedConnectionManager n = monitor.getServerInterface().getConnectionManager();
               JDBCNamedConnectionFactory.setConnectionManager(n);
            }
            catch(Exception ex) {}
            executeBroadcast();
            JDBCNamedConnectionFactory.setConnectionManager(null);
        }
        else if (e.getCommand().equals("_preview_")) {
            try {
               JDBCNamedConnectionManager n = monitor.getServerInterface().getConnectionManager();
               JDBCNamedConnectionFactory.setConnectionManager(n);
            }
            catch(Exception ex) {}
            previewBroadcast();
            JDBCNamedConnectionFactory.setConnectionManager(null);
        }
        else if (e.getCommand().equals("_props_")) {
            try {
               JDBCNamedConnectionManager n = monitor.getServerInterface().getConnectionManager();
               JDBCNamedConnectionFactory.setConnectionManager(n);
            }
            catch(Exception ex) {}
            showBroadcastProperties();
            JDBCNamedConnectionFactory.setConnectionManager(null);
        }
        else if (e.getCommand().equals("_content_"))
            showContentEditor();
        else if (e.getCommand().equals("_rename_"))
            renameBroadcast();
        else if (e.getCommand().equals("_edit_text_"))
            editBroadcastText();
        else if (e.getCommand().equals("_web_edit_"))
            editBroadcastTinyMCE();
        else if (e.getCommand().equals("_edit_html_"))
            editBroadcastHTML();
        if (e.getCommand().equals("_view_content_"))
            showContentEditor();
        else if (e.getCommand().equals("_duplicate_"))
            duplicateBroadcast();
        else if (e.getCommand().equals("_migrate_"))
            replicateBroadcast();
        else if (e.getCommand().equals("_report_"))
            summarizeBroadcast();
        else if (e.getCommand().equals("_response_"))
            queryBroadcast();
        else if (e.getCommand().equals("_sas_report_"))
            showSASReportWindow();
    }


    /**
     * Opens the response table dialog for each selected dynamic broadcast; other types are skipped
     * without a message. If the response provider cannot be fetched, an error message is shown and
     * that broadcast is skipped.
     */
    public void changeResponseTable() {
        int[] selected_rows = new int[0];

        try { verifyServer(); }
        catch(Exception eatit) { return;}

       if(m_broadcastTable!= null)
           selected_rows =  m_broadcastTable.getSelectedRows();

       for(int j =0; j < selected_rows.length; j++) {
            monitor.setBusy(true);
            BroadcastItem     item = (BroadcastItem)m_broadcastTable.getValueAt(selected_rows[j],0);
            BulkEmailBroadcast b = item.getBroadcast();

            ChangeResponseTableDialog responseDialog = null;

            if(b instanceof BulkEmailDynamicBroadcast) {
               BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)b;

               BulkEmailDataProvider responseProvider = null;
                try {
                   responseProvider = monitor.getServerInterface().getResponseProvider();
                }
                catch(Exception ee) {
                   String msg = m_props.getProperty("NoTrackerAvail.txt");
                   JOptionPane.showMessageDialog(monitor, msg, EmailServerClientUtils.errorString(),JOptionPane.ERROR_MESSAGE);
                }

               if(responseProvider != null) {
                   responseDialog = new ChangeResponseTableDialog(
                                               monitor
                                             , monitor.getServerInterface()
                                             , responseProvider
                                             , db.getResponseTable()
                                             , b
                   );
                   monitor.setBusy(true);
                   responseDialog.post();
                   monitor.setBusy(false);
               }
            }
        }
        // Clears the busy flag that each iteration sets.
        monitor.setBusy(false);
    }



    /**
     * Opens the content editor for each selected broadcast, asking first when the broadcast was
     * already sent or is scheduled. n starts at 0, which equals JOptionPane.YES_OPTION, so when no
     * question is asked the editor opens directly.
     */
    private void showContentEditor() {
       int[] selected_rows = new int[0];
       try { verifyServer(); }
       catch(Exception eatit) { return;}

       if(m_broadcastTable!= null)
           selected_rows =  m_broadcastTable.getSelectedRows();

       for(int j =0; j < selected_rows.length; j++) {
            monitor.setBusy(true);
            BroadcastItem     item = (BroadcastItem)m_broadcastTable.getValueAt(selected_rows[j],0);
            try {
               int n = 0;
               BulkEmailBroadcast b   =  item.getBroadcast();
               long time = b.getLastExecutionTime();
               Object[] options = new Object[2];
               options[0] = new String(m_props.getProperty("Yes.txt"));
               options[1] = new String(m_props.getProperty("No.txt"));

               /***
                *  Locked broadcast property for single
                *  sent copies of broadcasts
                */
               StringBuffer msg1 = new StringBuffer();
               StringBuffer msg2 = new StringBuffer();
               // With LockSentBroadcasts off, a broadcast with a nonzero last execution time asks
               // for confirmation to edit. With it on, scheduled broadcasts, and otherwise
               // broadcasts with a time above 0, ask for confirmation to view instead. Example:
               // property on, time 0 and not scheduled gives no prompt and opens the editor.
               if(!ServerProperties.getBoolean(monitor.getServerInterface(),"LockSentBroadcasts")) {
                  if (time != 0) {
                      msg1.append(EmailServerClientUtils.formatMessage("EditIt.txt",b.getName()));
                 	   msg2.append(m_props.getProperty("EditBroadcast.txt"));
                      n = JOptionPane.showOptionDialog(monitor,
                           	                          msg1.toString(),
                         	                          msg2.toString(),
                         	                          JOptionPane.YES_NO_OPTION,
                         	                          JOptionPane.QUESTION_MESSAGE,
                         	                          null,     //do not use a custom Icon
                         	                          options,  //the titles of buttons
                         	                          options[0]); //default button title
                  }
               }
               else if(item.isScheduled(monitor, b.getMoniker())) {
                 /**
                  * Allow preview with scheduled items
                  */
                  msg1.append(EmailServerClientUtils.formatMessage("BroadcastScheduled.txt", b.getName()));
                  msg2.append(m_props.getProperty("ViewBroadcast.txt"));
                  n = JOptionPane.showOptionDialog(monitor,
                            msg1.toString(),
                            msg2.toString(),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,     //do not use a custom Icon
                            options,  //the titles of buttons
                            options[0]); //default button title
               }
               else if(time > 0) {
                   msg1.append(EmailServerClientUtils.formatMessage("ViewIt.txt",b.getName()));
                   msg2.append(m_props.getProperty("ViewBroadcast.txt"));
                   n = JOptionPane.showOptionDialog(monitor,
                          msg1.toString(),
                          msg2.toString(),
                          JOptionPane.YES_NO_OPTION,
                          JOptionPane.QUESTION_MESSAGE,
                          null,     //do not use a custom Icon
                          options,  //the titles of buttons
                          options[0]); //default button title
               }

               if(n == JOptionPane.YES_OPTION) {
                  // An editor already open for this broadcast is reused and brought to the front
                  // without showing the lock dialog.
                  ContentEditor editor = ContentEditor.getContentEditor(b);
                  if(editor == null) {
                     // Code 0 creates the editor, code 1 skips this broadcast, and code 2 stops
                     // processing the remaining selection.
                     int                     opState = EmailServerClientUtils.lockBreakDialog(monitor,b);
                     switch(opState) {
                        case 0:
                        long stime = System.currentTimeMillis();
                        editor  =   new ContentEditor(monitor.getServerInterface(), b, monitor.getServerConfig());
                        // Editability comes from isBroadcastEditable, the same check that chooses
                        // between the menu's edit and view items.
                        editor.setEditable((item.isBroadcastEditable(monitor,time,b.getMoniker())));
                        editor.setVisible(true);
                        editor.processPreferences();
                        editor.getTabber().getHtmlTabEditorPane().requestFocus();
                        long etime = System.currentTimeMillis();
                        // The timing is printed only in debug mode, in whole seconds, so 2500 ms
                        // prints 2.
                        if(BulkEmailMonitor.m_debug)
                           System.out.println("NOTE: Editor initialization took "+((etime-stime)/1000)+" seconds.");                       
                        monitor.setBusy(false);
                        break;

                         case 1:
                         monitor.setBusy(false);
                         break;

                         case 2:
                         monitor.setBusy(false);
                         return;
                     }
                  }
                  else {
                     editor.setEditable(item.isBroadcastEditable(monitor,time,b.getMoniker()));
                     editor.setVisible(true);
                     monitor.setBusy(false);
                     editor.toFront();
                  }
               }
            }
            catch(Exception ee) {
               // After a failure the broadcast's edit lock is released; errors during the release
               // are ignored.
               EmailServerClientUtils.postExceptionDialog(monitor, ee);
               try { monitor.getServerInterface().releaseEditLock(item.getBroadcast()); }
               catch(Exception e){}
            }
       }
       monitor.setBusy(false);
    }



    /***
     *  Pull up the browser appropriate for the OS and pass it an email URL
     *  configured for running the SAS reporting URL for that report.
     */
    public void showSASReportWindow() {
         int[] selected_rows = new int[0];

         try { verifyServer(); }
         catch(Exception eatit) { return;}

         /**
          * Return if the adapter check fails
          */
         try {
            // isOOBAdapterAvailable signals an unavailable adapter by throwing. The error is
            // reported and the method ends before any browser starts.
            SASOOBAdapter.isOOBAdapterAvailable(monitor.getServerInterface());
         }
         catch(Exception ee) {
             EmailServerClientUtils.postExceptionDialog(monitor, ee);
             return;
         }


        if(m_broadcastTable!= null)
            selected_rows =  m_broadcastTable.getSelectedRows();

        for(int j =0; j < selected_rows.length; j++) {
             monitor.setBusy(true);
             BroadcastItem     item = (BroadcastItem)m_broadcastTable.getValueAt(selected_rows[j],0);
             try {
                BulkEmailBroadcast b   =  item.getBroadcast();
                Locale l = Locale.getDefault();

                BulkEmailServer m_server    = monitor.getServerInterface();
                // The template keeps {0}, {1} and {2} as placeholders for server, user and
                // password, and lcl carries the default locale, such as en_US. getGroupReportURL
                // receives the template, and its result is used as the final URL.
                String m_url_tmpl = ServerProperties.getProperty(m_server,"WebAppURL",null);
                m_url_tmpl = m_url_tmpl+"oobreports.jsp?moniker="+b.getMoniker();
                m_url_tmpl = m_url_tmpl+"&server={0}&user={1}&password={2}&internal=true";
                m_url_tmpl = m_url_tmpl+"&lcl="+l.toString();
                String url = m_server.getGroupReportURL(m_url_tmpl, null);
                if(BulkEmailMonitor.m_debug)
                   System.out.println("NOTE: SAS Reports URL - "+url );
                // The platform browser command is itself a message template. The URL is
                // substituted into it, and the resulting command runs as a separate process.
                String command = Message.format(ContentEditorActions.getBrowserCommand(), url);
                if(BulkEmailMonitor.m_debug)
                   System.out.println("NOTE: SAS Reports URL - "+url );
                Runtime.getRuntime().exec(command);
                // The monitor is sent behind other windows so the browser stays visible.
                monitor.toBack();
             }
             catch(Exception ee) {
                EmailServerClientUtils.postExceptionDialog(monitor, ee);
             }
        }
        monitor.setBusy(false);
    }



    private void verifyServer() throws Exception {
    }


    /**
     * Imports an HTML or plain-text resource into the first selected broadcast; any other selected
     * rows are ignored. The resource chooser allows one selection and adds mobile content for
     * multichannel broadcasts. For a broadcast that has already run, the user must confirm. The
     * import itself runs in doResourceImport under a progress dialog.
     */
    void handleImport(int selected_row,int[] selected_rows) {
        try {
           ResourceSelector dlg  = new ResourceSelector(monitor,monitor.getServerInterface(), null, false, true);
           Hashtable        mimeTypes = new Hashtable();
           BroadcastItem     item = (BroadcastItem)m_broadcastTable.getValueAt(selected_rows[0],0);
           BulkEmailBroadcast b = item.getBroadcast();
           boolean hasMobile = (b instanceof MultiChannelBroadcast);

           // The filter is keyed by upper-case MIME type, with empty strings as values.
           mimeTypes.put("TEXT/HTML", "");
           mimeTypes.put("TEXT/PLAIN","");
           dlg.setFilterOptions(mimeTypes,hasMobile);
           dlg.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
           dlg.setDialogTitle(EmailServerClientUtils.formatMessage("Import.Title.txt",b.getName()));
           dlg.setDialogMessage(EmailServerClientUtils.formatMessage("Import.Message.txt",b.getName()));
           if(dlg.post()) {
              if(b.getLastExecutionTime() > 0) {
                 Object[] options = new Object[2];
                 options[0] = new String(m_props.getProperty("Yes.txt"));
                 options[1] = new String(m_props.getProperty("No.txt"));
                 int n = JOptionPane.showOptionDialog(monitor,
                                           EmailServerClientUtils.formatMessage("EditIt.txt",b.getName()),
                                           m_props.getProperty("EditBroadcast.txt"),
                                           JOptionPane.YES_NO_OPTION,
                                           JOptionPane.QUESTION_MESSAGE,
                                           null,     //do not use a custom Icon
                                           options,  //the titles of buttons
                                           options[0]); //default button title
                 if(n != JOptionPane.YES_OPTION)
                     return;
              }
              RemoteFile rf = dlg.getSelectedResource();
              String msg = EmailServerClientUtils.formatMessage("ImportMessage.txt", rf.getResourcePath());
              String tit = m_props.getProperty("ImportTit.txt");
              ProgressDialog m_OpRequestUI = new ProgressDialog(monitor, msg);
              m_OpRequestUI.setTitle(tit);
              m_OpRequestUI.setDelayBeforeProgressCancelDialog(100);
              Object plist[] = new Object[3];
              plist[0] = m_OpRequestUI;
              plist[1] = b.getMoniker();
              plist[2] = rf;
              // doResourceImport is named by string and receives the three plist entries in order
              // as arguments. Its name and parameter list must match this array.
              m_OpRequestUI.exec(this, "doResourceImport", plist);

           }
        }
        catch(Exception e) {
            EmailServerClientUtils.postExceptionDialog(monitor, e);
        }
    }

    /**
     * Copies each selected broadcast under a name and group chosen in DuplicateDialog. The server
     * creates a new broadcast of the same type, and its settings, properties, type-specific fields
     * and content streams are copied from the source before it is stored in the chosen group. A
     * blank name or any failure ends the whole loop; a duplicate name shows an error and moves on
     * to the next row.
     */
    void handleDuplicate(int selected_row,int[] selected_rows) {
       try {
        for(int j =0; j < selected_rows.length; j++) {
         String oldName = m_broadcastTable.getValueAt(selected_rows[j],0).toString();
         // The suggested name is built from the CopyNameFmt message and the original name.
         oldName = EmailServerClientUtils.formatMessage("CopyNameFmt.txt",oldName);
         BroadcastItem       item = (BroadcastItem)m_broadcastTable.getValueAt(selected_rows[j],0);
         BulkEmailBroadcast  b    = item.getBroadcast();
         // A single backslash is the group path used when the monitor has no current group.
         String gp = "\\";
         if(monitor.getCurrentGroup() != null)
            gp = monitor.getCurrentGroup().getGroupPath();



         DuplicateDialog dlg = new DuplicateDialog(monitor, monitor.getServerInterface(), b, oldName, gp);
         String          newName = null;
         if(dlg.post())
            newName = dlg.getBroadcastName();

         // A cancelled dialog leaves newName null, and this row is skipped.
         if(newName != null) {
            BulkEmailBroadcastGroup group = dlg.getBroadcastGroup();

            if( newName == null || newName.length() <= 0 ) {
   		      JOptionPane.showMessageDialog(
                    				monitor,
                       				m_props.getProperty("BlankName.txt"),
                       				m_props.getProperty("Blank.txt"),
                       				JOptionPane.ERROR_MESSAGE
                     				);
               return;
            }
            try {
               if(monitor.getServerInterface().broadcastExists(group, newName))
                  JOptionPane.showMessageDialog(monitor,
                                    m_props.getProperty("Dup.txt"),
                                    m_props.getProperty("DuplicateName.txt"),
                                                JOptionPane.ERROR_MESSAGE);
               else {
                  try {
                     BulkEmailServer                  server = monitor.getServerInterface();
                     b           = item.getBroadcast();
                     // The copy starts as a new server object with the same type code. The subtype
                     // casts below rely on that type code producing the same class as the source.
                     BulkEmailBroadcast               copy = server.newEmailBroadcast(b.getType());
                     copy.setName(newName);
                     copy.setAddrVar(b.getAddrVar());
                     copy.setAppId(b.getAppId());
                     copy.setBroadcastVariables(b.getBroadcastVariables());
                     copy.setDesc(b.getDesc());
                     copy.setFrom(b.getFrom());
                     copy.setMailFrom(b.getMailFrom());
                     copy.setProvider(b.getProvider());
                     copy.setReplyTo(b.getReplyTo());
                     copy.setSubject(b.getSubject());
                     copy.setTable(b.getTable());
                     // When the BlankDuplicatedTable server property is true, the copy's table
                     // setting is cleared after being copied.
                     if(ServerProperties.getBoolean(monitor.getServerInterface(),"BlankDuplicatedTable"))
                        copy.setTable("");
                     copy.setAolSource(b.getAolSource());
                     copy.setAolSourceEncoding(b.getAolSourceEncoding());
                     copy.setTextSource(b.getTextSource());
                     copy.setTextSourceEncoding(b.getTextSourceEncoding());
                     copy.setHtmlSource(b.getHtmlSource());
                     copy.setHtmlSourceEncoding(b.getHtmlSourceEncoding());
                     copy.setTrackedLinks(b.getTrackedLinks());
                     copy.setTrackedVariables(b.getTrackedVariables());
                     copy.setTrackedTextLinks(b.getTrackedTextLinks());
                     copy.setTrackedHtmlLinks(b.getTrackedHtmlLinks());
                     copy.setTrackedAolLinks(b.getTrackedAolLinks());
                     copy.setAppId(b.getAppId());
                     /**
                      * Properties need to be duplicated as well
                      */
                     Enumeration e = b.getProperties().keys();
                     // Each property value is copied as a string, with an empty default.
                     while(e.hasMoreElements()) {
                        String key = e.nextElement().toString();
                        String v   = b.getProperty(key,"");
                        copy.setProperty(key,v);
                     }

                     if(copy instanceof BulkEmailDynamicBroadcast) {
                        BulkEmailDynamicBroadcast dbcopy = (BulkEmailDynamicBroadcast)copy;
                        BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)b;
                        dbcopy.setResponseTable(db.getResponseTable());
                     }

                     if(copy instanceof BulkEmailSMSBroadcast) {
                        BulkEmailSMSBroadcast sbcopy = (BulkEmailSMSBroadcast)copy;
                        BulkEmailSMSBroadcast sb = (BulkEmailSMSBroadcast)b;
                        sbcopy.setSMSGateway(sb.getSMSGateway());

                     }
                     if(copy instanceof AspBroadcast) {
                        AspBroadcast abcopy = (AspBroadcast)copy;
                        AspBroadcast ab = (AspBroadcast)b;
                        abcopy.setUrl(ab.getUrl());
                        abcopy.setAspTypeName(ab.getAspTypeName());
                     }

                     if(copy instanceof MultiChannelBroadcast) {
                        MultiChannelBroadcast  mccopy = (MultiChannelBroadcast)copy;
                        MultiChannelBroadcast      mc = (MultiChannelBroadcast)b;
                        mccopy.setTrackedMobileLinks(mc.getTrackedMobileLinks());
                        mccopy.setMobileSource(mc.getMobileSource());
                        mccopy.setMobileSourceEncoding(mc.getMobileSourceEncoding());
                        // Mobile content is copied only when the source has a non-blank mobile
                        // part. The copy gets a server stream opened on that part, using the
                        // source's mobile encoding.
                        if(mc.getMobilePart() != null && mc.getMobilePart().trim().length() != 0) {
                           mccopy.setMobileEncoding(mc.getMobileEncoding());
                           BulkEmailServerRemoteStream r = server.getServerStream(mc.getMobilePart());
                           r.setEncoding(mc.getMobileEncoding());
                           mccopy.setMobileStream(r);

                        }
                     }


                     // Copy the non-empty content parts with their encodings
                     if(b.getHtmlPart() != null && b.getHtmlPart().trim().length() != 0) {
                        copy.setHtmlEncoding(b.getHtmlEncoding());
                        BulkEmailServerRemoteStream r = server.getServerStream(b.getHtmlPart());
                        r.setEncoding(b.getHtmlEncoding());
                        copy.setHtmlStream(r);
                     }
                     if(b.getTextPart() != null && b.getTextPart().trim().length() != 0) {
                        copy.setTextEncoding(b.getTextEncoding());
                        BulkEmailServerRemoteStream r = server.getServerStream(b.getTextPart());
                        r.setEncoding(b.getTextEncoding());
                        copy.setTextStream(r);
                     }
                     if(b.getAolPart() != null && b.getAolPart().trim().length()!=0) {
                        copy.setAolEncoding(b.getAolEncoding());
                        BulkEmailServerRemoteStream r = server.getServerStream(b.getAolPart());
                        r.setEncoding(b.getAolEncoding());
                        copy.setAolStream(r);
                     }
                     // The copy is stored only after all fields and streams are set, in the group
                     // picked in the dialog.
                     server.createEmailBroadcast(group, copy);
                     // The content wizard runs only when the dialog asked for it and the copy is
                     // static or dynamic. It works on the stored copy, fetched again from the
                     // server by moniker.
                     if(dlg.getNewContentWizard()
                        && (   copy.getType() == BulkEmailConstants.STATIC
                            || copy.getType() == BulkEmailConstants.DYNAMIC)) {
                         copy = server.getBroadcast(copy.getMoniker());
                         NewBroadcastContentWizard wiz = new NewBroadcastContentWizard(monitor
                                                     , server
                                                     , monitor.getServerConfig()
                                                     , copy);
                         wiz.show();
                     }
                  }
                  catch(Exception exc) {
                     EmailServerClientUtils.postExceptionDialog(monitor, exc);
                     return;
                  }
               }
            }
            catch(Exception exception) {
               EmailServerClientUtils.postExceptionDialog(monitor, exception);
               return;
            }
         }
        }
       }
       catch(Exception e) {
         EmailServerClientUtils.postExceptionDialog(monitor, e);
       }
    }

    /**
     * Opens the web application's response progress page in a browser for each selected dynamic or
     * multichannel broadcast. The selection is read again only when the arguments are a null array
     * and row -1. The first broadcast of another type shows a message and stops the loop, as does
     * any failure, so later rows get no report.
     */
    void handleVisualReport(int selected_row,int[] selected_rows) {
       if(selected_rows == null && selected_row == -1) {
          selected_row  =  m_broadcastTable.getSelectedRow();
          selected_rows =  m_broadcastTable.getSelectedRows();
       }

       for(int j = 0; j < selected_rows.length; j++) {

           try {
             BroadcastItem     item = (BroadcastItem)m_broadcastTable.getValueAt(selected_rows[j],0);
             BulkEmailBroadcast b   =  item.getBroadcast();

             if((b.getType() != BulkEmailConstants.DYNAMIC) && (b.getType() != BulkEmailConstants.MULTICHANNEL)) {
                JOptionPane.showMessageDialog(monitor, m_props.getProperty("VisualReportError.txt"), EmailServerClientUtils.warningString(), JOptionPane.ERROR_MESSAGE);
                break;
             }
			    BulkEmailServer m_server    = monitor.getServerInterface();
			    Locale l = Locale.getDefault();
			    String m_url_tmpl = ServerProperties.getProperty(m_server,"WebAppURL",null);
			    m_url_tmpl = m_url_tmpl+"responseProgress.jsp?moniker="+b.getMoniker();
			    // event=all selects all events, and the three placeholders follow the same
			    // template pattern as the other web pages here.
			    m_url_tmpl = m_url_tmpl+"&event=all&server={0}&user={1}&password={2}";
			    m_url_tmpl = m_url_tmpl+"&lcl="+l.toString();
			    String url = m_server.getGroupReportURL(m_url_tmpl,null);
			    if(BulkEmailMonitor.m_debug)
			        System.out.println("NOTE: Visual report URL - "+url );
			    String command = Message.format(ContentEditorActions.getBrowserCommand(), url);
			    if(BulkEmailMonitor.m_debug)
			        System.out.println("NOTE: Visual report command - "+url );
			    Runtime.getRuntime().exec(command);
			    monitor.toBack();
           }
           catch(Exception e) {
              EmailServerClientUtils.postExceptionDialog(monitor, e);
              break;
           }
       }
    }


    /**
     * Follows the same flow as handleVisualReport but opens the split customized view for the HTML
     * part. The third placeholder is passed as session rather than password.
     */
    void handleCustVisualReport(int selected_row,int[] selected_rows) {
       if(selected_rows == null && selected_row == -1) {
          selected_row  =  m_broadcastTable.getSelectedRow();
          selected_rows =  m_broadcastTable.getSelectedRows();
       }

       for(int j = 0; j < selected_rows.length; j++) {

           try {
             BroadcastItem     item = (BroadcastItem)m_broadcastTable.getValueAt(selected_rows[j],0);
             BulkEmailBroadcast b   =  item.getBroadcast();

             if((b.getType() != BulkEmailConstants.DYNAMIC) && (b.getType() != BulkEmailConstants.MULTICHANNEL)) {
                JOptionPane.showMessageDialog(monitor, m_props.getProperty("VisualReportError.txt"), EmailServerClientUtils.warningString(), JOptionPane.ERROR_MESSAGE);
                break;
             }
			    BulkEmailServer m_server    = monitor.getServerInterface();
			    Locale l = Locale.getDefault();
			    String m_url_tmpl = ServerProperties.getProperty(m_server,"WebAppURL",null);
			    m_url_tmpl = m_url_tmpl+"splitcview.jsp?moniker="+b.getMoniker();
			    m_url_tmpl = m_url_tmpl+"&event=all&part=html&server={0}&user={1}&session={2}";
			    m_url_tmpl = m_url_tmpl+"&lcl="+l.toString();
			    String url = m_server.getGroupReportURL(m_url_tmpl,null);
			    if(BulkEmailMonitor.m_debug)
			        System.out.println("NOTE: Customized visual report URL - "+url );
			    String command = Message.format(ContentEditorActions.getBrowserCommand(), url);
			    if(BulkEmailMonitor.m_debug)
			        System.out.println("NOTE: Customized visual report command - "+url );
			    Runtime.getRuntime().exec(command);
			    monitor.toBack();
           }
           catch(Exception e) {
              EmailServerClientUtils.postExceptionDialog(monitor, e);
              break;
           }
       }
    }

    /**
     * Runs the new content wizard for each selected dynamic, static or multichannel broadcast,
     * reading the selection again when given a null array and row -1. Other types get an error
     * message and the loop continues. Any exception is reported and skips the remaining rows.
     */
    void handleNewContent(int selected_row,int[] selected_rows) {

       if(selected_rows == null  && selected_row == -1) {
          selected_row  =  m_broadcastTable.getSelectedRow();
          selected_rows =  m_broadcastTable.getSelectedRows();
       }

       for(int j = 0; j < selected_rows.length; j++) {
           try {
              BroadcastItem     item = (BroadcastItem)m_broadcastTable.getValueAt(selected_rows[j],0);
              BulkEmailBroadcast b   =  item.getBroadcast();
              if(b.getType() == BulkEmailConstants.DYNAMIC || b.getType() == BulkEmailConstants.STATIC  || b.getType() == BulkEmailConstants.MULTICHANNEL) {
                 NewBroadcastContentWizard wiz = new NewBroadcastContentWizard(monitor
                                     , monitor.getServerInterface()
                                     , monitor.getServerConfig()
                                     , b);
                 wiz.show();
              }
              else
                JOptionPane.showMessageDialog(monitor,
                                 m_props.getProperty("NoNewContentWiz.txt"),
                                 m_props.getProperty("Error.txt"),
                                             JOptionPane.ERROR_MESSAGE);
           }
           catch(Exception exception) {
              EmailServerClientUtils.postExceptionDialog(monitor, exception);
              return;
           }
       }
    }


    /**
     * Opens the execute wizard for each selected broadcast after the lock dialog. Code 0 proceeds,
     * code 1 skips this broadcast, and code 2 stops the loop; a broadcast that cannot be read also
     * stops it. ASP broadcasts that are WAP drivers ask for confirmation first, with No as the
     * default.
     */
    public void executeBroadcast() {
        int[] selected_rows = new int[0];
        boolean execute = true;
        if (m_broadcastTable != null) {
            selected_rows = m_broadcastTable.getSelectedRows();
        }
        for (int j = 0; j < selected_rows.length; j++) {
            BroadcastItem item = (BroadcastItem) m_broadcastTable.getValueAt(
                                                         selected_rows[j], 0);
            BulkEmailBroadcast b = null;
            try {
                b = item.getBroadcast();
            }
            catch (Exception e1) {
                e1.printStackTrace();
                return;
            }


            int opCode = EmailServerClientUtils.lockBreakDialog(monitor,b);
            switch(opCode) {
               case 0: execute = true; break;
               case 1: execute = false;break;
               case 2: return;
            }

            if(execute) {
               try {
                   monitor.setBusy(true);
                   BulkEmailBroadcast broadcast =
                   item.getBroadcast();
                   boolean doit = true;
                   if (broadcast instanceof AspBroadcast && ( (AspBroadcast) broadcast).isWapDriver()) {
                      Object[] options = new Object[2];
                      options[0] = new String(m_props.getProperty("Yes.txt"));
                      options[1] = new String(m_props.getProperty("No.txt"));
                      int n = JOptionPane.showOptionDialog(monitor,
                                               m_props.getProperty("DoWap.txt"),
                                               m_props.getProperty("ScheduleConfirmation.txt"),
                                               JOptionPane.YES_NO_OPTION,
                           	                         JOptionPane.QUESTION_MESSAGE,
                           	                         null,     //do not use a custom Icon
                           	                         options,  //the titles of buttons
                           	                         options[1]); //default button title
                      // The wizard is skipped only when the answer is exactly NO_OPTION.
                      if (n == JOptionPane.NO_OPTION)
                          doit = false;
                   }
                   if (doit) {
                      ExecuteWizard wizard = new ExecuteWizard(monitor, monitor.getServerInterface(), broadcast);
                      wizard.show();
                   }
                   monitor.setBusy(false);
               }
               catch(Exception exception) {
                  EmailServerClientUtils.postExceptionDialog(monitor, exception);
                  monitor.setBusy(false);
               }
            }
        }
    }


    /**
     * Previews each selected broadcast. When the SimplePreview server property is true,
     * simplePreview is tried first. If it throws, including for the ASP and SMS broadcasts it
     * rejects, the wizard path runs instead. Broadcasts that are WAP drivers get WapPreviewDialog
     * with their WAP URL; all others get PreviewWizard.
     */
    public void previewBroadcast() {
        int[] selected_rows = new int[0];
        boolean execute = true;
        if(m_broadcastTable!= null)
           selected_rows =  m_broadcastTable.getSelectedRows();



        for(int j =0; j < selected_rows.length; j++) {
           boolean preview_wizard = true;
           BroadcastItem     item = (BroadcastItem)m_broadcastTable.getValueAt(selected_rows[j],0);
            BulkEmailBroadcast b = null;
            try {
               b =item.getBroadcast();
            }
            catch(Exception e1) {e1.printStackTrace(); return;}

            /**
             *  The simple preview path is chosen by a server property.
             */
            if(ServerProperties.getProperty(monitor.getServerInterface(),"SimplePreview","false").equalsIgnoreCase("true")) {
               try {
                  /**
                   * Make database check optional for preview
                   */
                  if(!ServerProperties.getBoolean(monitor.getServerInterface(),"NetConservation")) {
                     // Unless NetConservation is set, the provider table is validated first; a
                     // validation failure also falls back to the wizard.
                     BulkEmailUtils.validateTable(b.getProvider(), b.getTable());
                  }
                  monitor.setBusy(true);
                  simplePreview(b);
                  // Cleared only after simplePreview returns normally, so any exception leaves the
                  // wizard path enabled.
                  preview_wizard = false;
                  monitor.setBusy(false);
               }
               catch (Exception e) {
                  e.printStackTrace();
                  monitor.setBusy(false); }
            }

            if(preview_wizard) {
                int opCode = 0;

                switch(opCode) {
                   case 0: execute = true; break;
                   case 1: execute = false;break;
                   case 2: return;
                }

                if(execute) {
                   try {
                       monitor.setBusy(true);
                       boolean wappy = false;
                       if(item.getBroadcast() instanceof AspBroadcast) {
                          AspBroadcast ab = (AspBroadcast)item.getBroadcast();
                          wappy = ab.isWapDriver();
                       }
                       if(!wappy) {
                          PreviewWizard wizard = new PreviewWizard(monitor, monitor.getServerInterface(), item.getBroadcast());
                          wizard.show();
                       }
                       else {
                          AspBroadcast ab = (AspBroadcast)item.getBroadcast();
                          new WapPreviewDialog(monitor, monitor.getServerInterface(), item.getBroadcast(), ab.getWapUrl());
                       }
                       monitor.setBusy(false);
                   }
                   catch(Exception exception) {
                      EmailServerClientUtils.postExceptionDialog(monitor, exception);
                      monitor.setBusy(false);
                   }
                }
            }
        }
    }


    /**
     * Marks the monitor busy while handleDuplicate runs on the current selection.
     */
    public void duplicateBroadcast() {
        int selected_row = -1;
        int[] selected_rows =  new int[0];
        if(m_broadcastTable!= null) {
           selected_row  =  m_broadcastTable.getSelectedRow();
           selected_rows =  m_broadcastTable.getSelectedRows();
        }
        monitor.setBusy(true);
        handleDuplicate(selected_row,selected_rows);
        monitor.setBusy(false);
    }


    /**
     * Collects the selected broadcasts and hands them all to a single migrate-copy wizard. If any
     * broadcast cannot be read, the method returns before the wizard opens, so nothing is
     * migrated. An empty selection still opens the wizard, with an empty list.
     */
    public void replicateBroadcast() {
        int[] selected_rows = new int[0];

        if(m_broadcastTable!= null) {
           selected_rows =  m_broadcastTable.getSelectedRows();
        }

        Vector v = new Vector();
        for(int j = 0; j < selected_rows.length; j++) {
          BroadcastItem     item = (BroadcastItem)m_broadcastTable.getValueAt(selected_rows[j],0);
          BulkEmailBroadcast b   =  null;
          try {
             b =item.getBroadcast();
             v.add(b);
          }
          catch(Exception e1) {e1.printStackTrace(); return;}
        }


        monitor.setBusy(true);
        try {
           MigrateBroadcastCopyWizard p = new MigrateBroadcastCopyWizard(monitor,monitor.getServerInterface(),v);
           p.show();
        }
        catch(Exception e2) { e2.printStackTrace();}
        monitor.setBusy(false);
    }




    /**
     * Does the same as choosing the content editor from the menu.
     */
    public void editBroadcastContent() {
        showContentEditor();
    }

    /**
     * Starts an HTML source editing thread for each selected broadcast. A broadcast with a nonzero
     * last execution time asks for confirmation first; otherwise n stays 0, equal to YES_OPTION,
     * and editing starts directly. The lock dialog code then decides: 0 edits, 1 skips, 2 stops
     * the remaining rows.
     */
    public void editBroadcastHTML() {
        int[] selected_rows = new int[0];

        try { verifyServer(); }
        catch(Exception eatit) { return;}

        if(m_broadcastTable!= null) {
           selected_rows =  m_broadcastTable.getSelectedRows();
        }

        for(int j =0; j < selected_rows.length; j++) {
             monitor.setBusy(true);
             BroadcastItem     item = (BroadcastItem)m_broadcastTable.getValueAt(selected_rows[j],0);
             try {
                int n = 0;
                BulkEmailBroadcast b   =  item.getBroadcast();
                long time = b.getLastExecutionTime();
                if (time != 0) {
                    Object[] options = new Object[2];
                    options[0] = new String(m_props.getProperty("Yes.txt"));
                    options[1] = new String(m_props.getProperty("No.txt"));
                    n = JOptionPane.showOptionDialog(monitor,
                                              EmailServerClientUtils.formatMessage("EditIt.txt",b.getName()),
                                              m_props.getProperty("EditBroadcast.txt"),
                                              JOptionPane.YES_NO_OPTION,
                                              JOptionPane.QUESTION_MESSAGE,
                                              null,     //do not use a custom Icon
                                              options,  //the titles of buttons
                                              options[0]); //default button title
                }
                if(n == JOptionPane.YES_OPTION) {
                      int                     opState = EmailServerClientUtils.lockBreakDialog(monitor,b);
                      switch(opState) {
                         case 0:
                         // The thread receives the moniker rather than the loaded broadcast
                         // object.
                         new EditHTMLThread(monitor, monitor.getServerInterface(), b.getMoniker());
                         monitor.setBusy(false);
                         break;

                         case 1:
                          monitor.setBusy(false);
                          break;
                         case 2:
                         monitor.setBusy(false);
                         return;
                      }
                }
             }
             catch(Exception ee) {
                EmailServerClientUtils.postExceptionDialog(monitor, ee);
                try { monitor.getServerInterface().releaseEditLock(item.getBroadcast()); }
                catch(Exception e){}
             }
        }
        monitor.setBusy(false);
    }

    /**
     * Opens the web application's navigator page in a browser for each selected static, dynamic or
     * multichannel broadcast, after the same confirmation and lock steps as the HTML editor. Other
     * types show an operation-not-valid error, and the loop continues.
     */
    public void editBroadcastTinyMCE() {
        int[] selected_rows = new int[0];

        try { verifyServer(); }
        catch(Exception eatit) { return;}

        if(m_broadcastTable!= null)
           selected_rows =  m_broadcastTable.getSelectedRows();

        for(int j =0; j < selected_rows.length; j++) {
             monitor.setBusy(true);
             BroadcastItem     item = (BroadcastItem)m_broadcastTable.getValueAt(selected_rows[j],0);
             if(item.getBroadcast().getType() == BulkEmailConstants.STATIC || item.getBroadcast().getType() == BulkEmailConstants.DYNAMIC || item.getBroadcast().getType() == BulkEmailConstants.MULTICHANNEL) {
                try {
                   int n = 0;
                   BulkEmailBroadcast b   =  item.getBroadcast();
                   long time = b.getLastExecutionTime();
                   if (time != 0) {
                       Object[] options = new Object[2];
                       options[0] = new String(m_props.getProperty("Yes.txt"));
                       options[1] = new String(m_props.getProperty("No.txt"));
                       n = JOptionPane.showOptionDialog(monitor,
                                                 EmailServerClientUtils.formatMessage("EditIt.txt",b.getName()),
                                                 m_props.getProperty("EditBroadcast.txt"),
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.QUESTION_MESSAGE,
                                                 null,     //do not use a custom Icon
                                                 options,  //the titles of buttons
                                                 options[0]); //default button title
                   }
                   if(n == JOptionPane.YES_OPTION) {
                         int opState = EmailServerClientUtils.lockBreakDialog(monitor,b);
                         switch(opState) {
                            case 0:
                               String m_url_tmpl = ServerProperties.getProperty(monitor.getServerInterface(),"WebAppURL",null);
                               m_url_tmpl = m_url_tmpl+"navigator.jsp?moniker="+b.getMoniker();
                               // The client type and internal flags are fixed in the query string.
                               // Server, user and password stay as placeholders for
                               // getGroupReportURL.
                               m_url_tmpl = m_url_tmpl+"&CLIENT_TYPE=SDM_Studio&internal=true&server={0}&user={1}&password={2}";
                               m_url_tmpl = m_url_tmpl+"&lcl="+Locale.getDefault().toString();
                               String url = monitor.getServerInterface().getGroupReportURL(m_url_tmpl,null);
                               String command = Message.format(ContentEditorActions.getBrowserCommand(), url);
                               Runtime.getRuntime().exec(command);
                               monitor.toBack();
                               monitor.setBusy(false);
                               break;

                            case 1:
                               monitor.setBusy(false);
                               break;
                            case 2:
                               monitor.setBusy(false);
                               return;
                         }
                   }
                }
                catch(Exception ee) {
                   EmailServerClientUtils.postExceptionDialog(monitor, ee);
                   try { monitor.getServerInterface().releaseEditLock(item.getBroadcast()); }
                   catch(Exception e){}
                }
             }
             else
               JOptionPane.showMessageDialog(monitor, m_props.getProperty("OperationNotValid.txt"), Utils.errorString(), JOptionPane.ERROR_MESSAGE);
        }
        monitor.setBusy(false);
    }


    /**
     * Text-source counterpart of editBroadcastHTML, with the same confirmation and lock steps, but
     * it starts an EditTextThread.
     */
    public void editBroadcastText() {
        int[] selected_rows = new int[0];

        try { verifyServer(); }
        catch(Exception eatit) { return;}

        if(m_broadcastTable!= null) {
           selected_rows =  m_broadcastTable.getSelectedRows();
        }

        for(int j =0; j < selected_rows.length; j++) {
             monitor.setBusy(true);
             BroadcastItem     item = (BroadcastItem)m_broadcastTable.getValueAt(selected_rows[j],0);
             try {
                int n = 0;
                BulkEmailBroadcast b   =  item.getBroadcast();
                long time = b.getLastExecutionTime();
                if (time != 0) {
                    Object[] options = new Object[2];
                    options[0] = new String(m_props.getProperty("Yes.txt"));
                    options[1] = new String(m_props.getProperty("No.txt"));
                    n = JOptionPane.showOptionDialog(monitor,
                                              EmailServerClientUtils.formatMessage("EditIt.txt",b.getName()),
                                              m_props.getProperty("EditBroadcast.txt"),
                                              JOptionPane.YES_NO_OPTION,
                                              JOptionPane.QUESTION_MESSAGE,
                                              null,     //do not use a custom Icon
                                              options,  //the titles of buttons
                                              options[0]); //default button title
                }
                if(n == JOptionPane.YES_OPTION) {
                      int                     opState = EmailServerClientUtils.lockBreakDialog(monitor,b);
                      switch(opState) {
                         case 0:
                         new EditTextThread(monitor, monitor.getServerInterface(), b.getMoniker());
                         monitor.setBusy(false);
                         break;

                         case 1:
                         monitor.setBusy(false);
                         break;
                         case 2:
                         monitor.setBusy(false);
                         return;
                      }

                }
             }
             catch(Exception ee) {
                EmailServerClientUtils.postExceptionDialog(monitor, ee);
                try { monitor.getServerInterface().releaseEditLock(item.getBroadcast()); }
                catch(Exception e){}
             }
        }
        monitor.setBusy(false);
    }

    /**
     * Runs showBroadcastPropertiesImmediate through a progress dialog with a cancel delay of 333.
     * The same localized string serves as both message and title.
     */
    public void showBroadcastProperties() {
       String msg = m_props.getProperty("PropertyProgressTitle.txt");
       String tit = m_props.getProperty("PropertyProgressTitle.txt");
       ProgressDialog m_OpRequestUI = new ProgressDialog(monitor, msg);
       m_OpRequestUI.setTitle(tit);
       m_OpRequestUI.setDelayBeforeProgressCancelDialog(333);
       Object plist[] = new Object[1];
       plist[0] = m_OpRequestUI;
       m_OpRequestUI.exec(this, "showBroadcastPropertiesImmediate", plist);
    }


    /***
     *  Opens a properties window for each selected broadcast
     *
     */
    public void showBroadcastPropertiesImmediate(ProgressDialog pdlg) {
        try {
           String        moniker = "";
           int[] selected_rows = new int[0];
           if(m_broadcastTable!= null)
              selected_rows =  m_broadcastTable.getSelectedRows();
           // Windows and their parent frames are collected first and shown only after the progress
           // dialog is disposed, so none of them appears while it is still up.
           ClientDialog[] pdlgs = new ClientDialog[selected_rows.length];
           JFrame[] parents = new JFrame[selected_rows.length];

           // single row selection does the same thing in an iteration
           for(int j =0; j < selected_rows.length; j++) {
                monitor.setBusy(true);
                BroadcastItem     item = (BroadcastItem)m_broadcastTable.getValueAt(selected_rows[j],0);
                String        name = item.toString();
                moniker = item.getBroadcast().getMoniker();

                /**
                 * Hidden parent frame carrying the window title and icon.
                 */
                JFrame hidden = new JFrame(EmailServerClientUtils.formatMessage("PropertiesFor.txt",name));
                // Placed at -1000,-1000 and one pixel square, so the frame itself never appears in
                // view.
                hidden.setBounds(-1000,-1000,1,1);
                try {
                   ImageIcon ic = null;
                   // ASP and SMS broadcasts get the phone icon, multichannel broadcasts the
                   // multichannel icon, and all others the email icon. A failure to load the image
                   // is ignored.
                   if((item.getBroadcast().getType() == BulkEmailConstants.ASP) || (item.getBroadcast().getType() == BulkEmailConstants.SMS))
                      ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/MobilePhone.gif"));
                   else if(item.getBroadcast().getType() == BulkEmailConstants.MULTICHANNEL )
                      ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/MultiChannel.gif"));
                   else
                      ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email.gif"));
                   hidden.setIconImage(ic.getImage());
                }
                catch(Exception eatit) {}

                String msg = EmailServerClientUtils.formatMessage("PropertyProgress.txt", item.toString());
                pdlg.setMessage(msg);

                BroadcastProperties window = null;
                // A properties window already open for this moniker is reused and its spare hidden
                // frame dropped, which leaves parents[j] null for it.
                window = BroadcastProperties.getPropertiesDialog(moniker);
                if(window == null)
                    window = new BroadcastProperties(monitor,hidden,moniker,name);
                else
                  hidden = null;
                pdlgs[j] = window;
                parents[j] = hidden;
           }
           // Disposed before any window is shown.
           pdlg.dispose();
           for(int i=0;i<pdlgs.length;i++) {
              if(parents[i] != null)
              parents[i].setVisible(true);

              if(pdlgs[i] != null) {
                 pdlgs[i].setVisible(true);
                 pdlgs[i].toFront();
              }
           }
           monitor.setBusy(false);
        }
        catch(Exception e) {
            // The progress dialog is closed before the error is reported.
            pdlg.dispose();
            EmailServerClientUtils.postExceptionDialog(monitor, e);
        }
    }

    /**
     * Runs summarizeBroadcastImmediate under a progress dialog, in the same way as
     * showBroadcastProperties.
     */
    public void summarizeBroadcast() {
       String msg = m_props.getProperty("SummaryProgressTitle.txt");
       String tit = m_props.getProperty("SummaryProgressTitle.txt");
         ProgressDialog m_OpRequestUI = new ProgressDialog(monitor, msg);
         m_OpRequestUI.setTitle(tit);
         m_OpRequestUI.setDelayBeforeProgressCancelDialog(333);
         Object plist[] = new Object[1];
         plist[0] = m_OpRequestUI;
         m_OpRequestUI.exec(this, "summarizeBroadcastImmediate", plist);
    }

    /***
     *  Opens a report viewer for each selected broadcast
     *
     */
    public void summarizeBroadcastImmediate(ProgressDialog pdlg) {

      int[] selected_rows = new int[0];
      ReportViewer[] reportViewers = null;
      if(m_broadcastTable!= null)
         selected_rows =  m_broadcastTable.getSelectedRows();

      // Returns at once when nothing is selected.
      if(selected_rows.length == 0) return;

     reportViewers = new ReportViewer[selected_rows.length];

     Vector viewersToRefresh = new Vector();
     monitor.setBusy(true);

     for(int j = 0; j < selected_rows.length; j++) {

         BroadcastItem     item = (BroadcastItem)m_broadcastTable.getValueAt(selected_rows[j],0);
         BulkEmailBroadcast b   =  null;
         try {
            b   =  item.getBroadcast();

            String msg = EmailServerClientUtils.formatMessage("SummaryBroadcastProgress.txt", b.getName());
            pdlg.setMessage(msg);

            // An existing viewer for the broadcast is reused and refreshed after the loop; a newly
            // built viewer is not refreshed.
            ReportViewer reportViewer = ReportViewer.getReportViewer(b);
            if(reportViewer == null)
               reportViewer = new ReportViewer(monitor.getServerInterface(),item.getBroadcast().getMoniker(), b);
            else
               viewersToRefresh.add(reportViewer);
            reportViewers[j] = reportViewer;
         } catch(Exception e1) {
            monitor.setBusy(false);
            pdlg.dispose();
            EmailServerClientUtils.postExceptionDialog(monitor, e1);
            return;
         }
     }
     pdlg.dispose();

     // Refresh runs after the progress dialog is gone and before any viewer is made visible.
     for (int i=0; i<viewersToRefresh.size(); i++) {
            ReportViewer qv = (ReportViewer)viewersToRefresh.get(i);
            qv.refresh();
     }


     for(int i=0;i<reportViewers.length;i++)  {
        if(reportViewers[i] != null)  {
           reportViewers[i].setVisible(true);
           reportViewers[i].toFront();
        }
     }


     monitor.setBusy(false);


    }


    /**
     * Runs queryBroadcastImmediate under a progress dialog, in the same way as summarizeBroadcast.
     */
    public void queryBroadcast() {
       String msg = m_props.getProperty("QueryProgressTitle.txt");
       String tit = m_props.getProperty("QueryProgressTitle.txt");
       ProgressDialog m_OpRequestUI = new ProgressDialog(monitor, msg);
       m_OpRequestUI.setTitle(tit);
       m_OpRequestUI.setDelayBeforeProgressCancelDialog(333);
       Object plist[] = new Object[1];
       plist[0] = m_OpRequestUI;
       m_OpRequestUI.exec(this, "queryBroadcastImmediate", plist);
    }

    /***
     *  True when every selected broadcast is dynamic and has tracked variables
     *
     */
    public boolean dynamicBroadcastsSelected() {

       int[] selected_rows = new int[0];

       if(m_broadcastTable!= null)
          selected_rows =  m_broadcastTable.getSelectedRows();

       // An empty selection gives false. Example: with two dynamic rows where the second has no
       // tracked variables, the loop returns false at the second row.
       if(selected_rows.length == 0) return false;

       for(int j = 0; j < selected_rows.length; j++) {

         BroadcastItem     item = (BroadcastItem)m_broadcastTable.getModel().getValueAt(selected_rows[j],0);
         if(!(item.getBroadcast() instanceof BulkEmailDynamicBroadcast))
           return false;
         Vector tv = item.getBroadcast().getTrackedVariables();
         if (tv == null || tv.size()==0) {
        	 return false;
         }
       }

       return true;

    }


    /***
     *  Opens a query viewer for each selected broadcast
     *
     */
    public void queryBroadcastImmediate(ProgressDialog pdlg) {


       int[] selected_rows = new int[0];
       if(m_broadcastTable!= null)
          selected_rows =  m_broadcastTable.getSelectedRows();

       if(selected_rows.length == 0) return;

      Vector viewersToRefresh = new Vector();
      QueryViewer[] queryViewers = null;

      queryViewers = new QueryViewer[selected_rows.length];
      monitor.setBusy(true);

      for(int j = 0; j < selected_rows.length; j++) {

          BroadcastItem     item = (BroadcastItem)m_broadcastTable.getValueAt(selected_rows[j],0);
          BulkEmailBroadcast b   =  null;
          try {
             b   =  item.getBroadcast();

             String msg = EmailServerClientUtils.formatMessage("QueryBroadcastProgress.txt", b.getName());
             pdlg.setMessage(msg);

             // Same reuse rule as the report viewers: an existing query viewer is refreshed after
             // the loop, and a new one is not.
             QueryViewer queryViewer = QueryViewer.getQueryViewer(b);
             if(queryViewer == null)
                queryViewer = new QueryViewer(monitor.getServerInterface(),item.getBroadcast().getMoniker(), b);
             else
                viewersToRefresh.add(queryViewer);
             queryViewers[j] = queryViewer;
          } catch(Exception e1) {
             monitor.setBusy(false);
             pdlg.dispose();
             EmailServerClientUtils.postExceptionDialog(monitor, e1);
             return;
          }
      }
      pdlg.dispose();

      for (int i=0; i<viewersToRefresh.size(); i++) {
             QueryViewer qv = (QueryViewer)viewersToRefresh.get(i);
             qv.refresh();
      }


      for(int i=0;i<queryViewers.length;i++)  {
         if(queryViewers[i] != null)  {
            queryViewers[i].setVisible(true);
            queryViewers[i].toFront();
         }
      }


      monitor.setBusy(false);


    }


    /**
     * Sends a preview without the wizard. ASP and SMS broadcasts are rejected by throwing, which
     * previewBroadcast takes as the cue to use the wizard. Dynamic and multichannel broadcasts go
     * through ClientPreviewDialog and a local XSL transform. Other types prompt for
     * comma-separated addresses and send each one through the server.
     */
    public void simplePreview(BulkEmailBroadcast broadcast) throws Exception {
       if(broadcast.getType() == BulkEmailConstants.ASP || broadcast.getType() == BulkEmailConstants.SMS)
        throw new Exception("");

       if(broadcast.getType() == BulkEmailConstants.DYNAMIC || broadcast.getType() == BulkEmailConstants.MULTICHANNEL) {
		   monitor.setBusy(true);
		   ClientPreviewDialog pdlg = new ClientPreviewDialog(monitor, monitor.getServerInterface(), broadcast);
		   pdlg.show();
		   // A null address list means no email preview is sent; the mobile preview below is
		   // decided separately.
		   Vector previewList = pdlg.getAddressList();
		   try {
             /**
              * Send out the Mobile (WAP) message preview, if a mobile address was entered
              */
		     if ((broadcast instanceof MultiChannelBroadcast) && (pdlg.getMobilePreviewNumber() != null) &&
		    	 (pdlg.getMobilePreviewNumber().trim().length() > 0) && ((pdlg.getFormats() & 0x10L) != 0L) && (pdlg.getWapDriver() != null)) {
		    	BulkEmailServer server = monitor.getServerInterface();
		        // The WAP driver chosen in the dialog takes the broadcast's table, provider and
		        // subject, and its WAP URL is the broadcast's web URL for argument 4.
		        AspBroadcast ab = (AspBroadcast)pdlg.getWapDriver();
		        ab.setTable(broadcast.getTable());
		        ab.setProvider(broadcast.getProvider());
		        ab.setSubject(broadcast.getSubject());
		        ab.setWapUrl(broadcast.getWebUrl(server, 4));
		        
		        // the value could be either comma or semicolon separated
		    	String splitStr = ",";
		    	String paddr = pdlg.getMobilePreviewNumber();
				// A semicolon anywhere in the text makes ';' the separator; otherwise ',' is used.
				// Example: 555-0100;555-0101 splits into two entries, each stripped and previewed
				// in its own call.
				if (paddr.indexOf(";") != -1) {
					splitStr = ";";
				}

				// Strip the possible '-' characters from the phone numbers
				String[] addrList = pdlg.getMobilePreviewNumber().split(
						splitStr);
		    	for (int i = 0; i < addrList.length; i++) {
		    		addrList[i] = BulkEmailUtils.stripPhoneNumber(addrList[i]);
		    		// call directly doAspPreview since we already know that this
		    		// is a WAP preview
		    		BulkEmailUtils.doAspPreview(server, ab, addrList[i], null, monitor);
                }
		     }
		     
		     if(previewList != null) {
                 BulkEmailServer s = monitor.getServerInterface();
			        // Fetched again from the server so the template and preview data match its
			        // stored state. The cast requires the stored broadcast to be a
			        // BulkEmailDynamicBroadcast.
			        broadcast = s.getBroadcast(broadcast.getMoniker());
		        BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)broadcast;
		        BulkEmailServerRemoteStream rstream = s.getServerStream(db.getTemplate());
		        // The XSL template is copied to a temporary file and read from there. The finally
		        // block closes both streams and deletes the file even when the preview fails.
		        File xslFile = EmailServerClientUtils.createTemporaryFile(rstream);
		        FileInputStream xslStream = null;
		        InputStream dataStream = null;
		        try {
		           xslStream = new FileInputStream(xslFile);
		           dataStream = BulkEmailUtils.getPreviewXMLStream(db, monitor.getServerConfig().getPreviews());
		           EmailServerClientUtils.doDynamicClientPreview(monitor, monitor.getServerInterface(), monitor.getServerConfig(), broadcast, xslStream,dataStream,previewList, pdlg.getFormats(), broadcast.getPreviewVersion());
		        }
		        finally {
		           try { if(xslStream != null) xslStream.close(); } catch(Exception ignore) {}
		           try { if(dataStream != null) dataStream.close(); } catch(Exception ignore) {}
		           xslFile.delete();
		        }
		     }
		   }
		   catch(Exception e) {
			  EmailServerClientUtils.postExceptionDialog(monitor, e);
		   }
		   monitor.setBusy(false);
	      return;
       }

       Object[] possibilities = null;
       String d = "";
       // The default text in the prompt comes from the editor preferences.
       if(broadcast.getType() != BulkEmailConstants.SMS)
          d = ContentEditor.m_prefs.get("ce.previewdlg.previewAddress","myUserid@mydomain");
       else
          d = ContentEditor.m_prefs.get("ce.previewdlg.previewSMSAddress","number@gateway");

       String emailAddresses =
         (String)JOptionPane.showInputDialog(monitor,
                                      m_props.getProperty("PreviewAddress.txt"),
                                      m_props.getProperty("Preview.txt"),
                                      JOptionPane.PLAIN_MESSAGE,
                                      null,
                                      possibilities,
                                      d);
       // Cancel sends nothing. Otherwise the trimmed text is split on commas and each entry is
       // previewed in its own server call; the first failure is reported and the remaining entries
       // are skipped.
       if(emailAddresses == null) return;
       emailAddresses = emailAddresses.trim();
       String addressList[] = emailAddresses.split(",");
       try {
           for(int i=0;i<addressList.length;i++)
              monitor.getServerInterface().previewEmailBroadcast(broadcast,addressList[i]);
       }
       catch(Exception se) {
	   	   EmailServerClientUtils.postExceptionDialog(monitor, se);
	   }
       return;
    }

    /**
     * Imports the selected resource into the broadcast content.
     *
     * @param pdlg ProgressDialog
     */
    public void doResourceImport(ProgressDialog pdlg, String moniker, RemoteFile rf) {
       try {
          BulkEmailBroadcast b = monitor.getServerInterface().getBroadcast(moniker);
          String      url = rf.getResourceTestUrl(monitor.getServerInterface());
          // The encoding defaults to the resource's TextEncoding property, or UTF-8 when that
          // property is absent.
          String encoding = rf.getProperties().getProperty("TextEncoding", "UTF-8");
          String urlUpper = url.toUpperCase();
          // A link resource's content is a URL. That content is read as UTF-8 to get the URL, the
          // URL is fetched in turn, and a charset declaration in the fetched page, if present,
          // overrides the encoding.
          if(rf.getType().equalsIgnoreCase("link")) {
             BulkEmailServerRemoteStream rs = monitor.getServerInterface().getServerStream(rf.getUrl());
             InputStream is = new BulkEmailServerStreamAdapter(rs);
             // UTF-8 here applies only to reading the link and the fetched page; it is separate
             // from the encoding passed to the update.
             url = BulkEmailUtils.getStreamString(is,"UTF-8");
             urlUpper = url.toUpperCase();
             rs = monitor.getServerInterface().getServerStream(url);
             is = new BulkEmailServerStreamAdapter(rs);
             String content = BulkEmailUtils.getStreamString(is,"UTF-8");
             // The charset value is read from just after "charset=" (8 characters) up to the next
             // single or double quote, whitespace, ';', '/' or '>', or to the end of the content. For example content
             // containing charset=ISO-8859-1" yields ISO-8859-1. Only the first "charset=" counts.
             int   charset_pos = content.indexOf("charset=");
             if(charset_pos != -1) {
                String eparsed = "";
                for (int i = charset_pos+8; i < content.length();i++){
                  if(content.charAt(i)== '\'' || content.charAt(i)== '"' || Character.isWhitespace(content.charAt(i))
                     || content.charAt(i)== ';' || content.charAt(i)== '/' || content.charAt(i)== '>')
                     break;
                  eparsed = eparsed + content.charAt(i);
                }
                encoding = eparsed;
             }
          }


          // Dispatch uses the resource type or the upper-cased URL suffix, in this order: MHTML
          // type or .MHTML goes to the mobile update, .HTML or .HTM to HTML, text/plain or .TXT to
          // text, and anything else to HTML. Example: a resource of type MHTML whose URL ends in
          // .htm still takes the mobile update, because that test comes first.
          if(rf.getType().equalsIgnoreCase("MHTML") || urlUpper.endsWith(".MHTML")) {
             // Boolean.getBoolean reads the VarPassingOverride system property and is true only
             // when that property equals true, ignoring case.
             ebUpdateCommand.doMobileUpdate(monitor.getServerInterface(), b, url, encoding, (java.lang.Boolean.getBoolean("VarPassingOverride")), true);
          }
          else if(urlUpper.endsWith(".HTML") || urlUpper.endsWith(".HTM")) {
             ebUpdateCommand.doHtmlUpdate(monitor.getServerInterface(), b, url, encoding, (java.lang.Boolean.getBoolean("VarPassingOverride")),true);
          }
          else if(rf.getMimeType().equalsIgnoreCase("text/plain") || urlUpper.endsWith(".TXT")) {
             ebUpdateCommand.doTextUpdate(monitor.getServerInterface(), b, url, encoding, (java.lang.Boolean.getBoolean("VarPassingOverride")),true);
          }
          else {
             ebUpdateCommand.doHtmlUpdate(monitor.getServerInterface(), b, url, encoding, (java.lang.Boolean.getBoolean("VarPassingOverride")),true);
          }
       }
       catch(Exception e) {
          // On failure the progress dialog is closed here, before the error dialog appears.
          pdlg.dispose();
          EmailServerClientUtils.postExceptionDialog(monitor, e);
       }
    }

}
