/*
 * Shows the top tree node for hosted resources. When the node is selected, it fills a table with
 * the files of the root group "\\". refresh fills the tree with one GroupNode per server resource
 * group, leaving out \images and \links. This node listens for mouse events on the table, its
 * scroll pane and the console tree. A double click opens a row's resource in a browser, and two
 * XML popup menus route their commands to processCommand, which acts on the selected rows through
 * the BulkEmailServer from m_console. m_group is set only in activateNode, and m_model only in
 * activateNode, refresh or refreshView, so commands that read them rely on one of these having
 * run.
 */
package com.ralnoro.email.client.resources;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.client.group.properties.GroupProperties;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.email.rmi.ResourceGroupProxy;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLPopupMenu;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class SDMResources extends BasicNode implements ResourceNode, MouseListener
{
	private static final long serialVersionUID = 1L;
	private JTable m_res_table = new JTable();
	private JScrollPane m_scroll_table = new JScrollPane(m_res_table);

	private ResourceConsole m_console = null;
	private ImageIcon m_open_icon = null;
	private ImageIcon m_close_icon = null;
	ResourceNode m_me = this;

    /**
     * gpopup is the menu for this tree node itself (see displayNodePopup); lpopup is the menu for
     * the table rows (see displayPopup).
     */
    XMLPopupMenu gpopup;
    XMLPopupMenu lpopup;
	
	/**
	 * Root group "\\"; it is handed to the properties dialogs and sent with the ResGroupUpdate
	 * notification after a bulk delete.
	 */
	ResourceGroup m_group;

	public SDMResources(ResourceConsole console)
		throws Exception
	{
		m_console = console;
		setUserObject(this);
		m_close_icon = new ImageIcon( XMLUtility.urlFromFile("com/ralnoro/email/client/res/URLFolder.gif") );
		m_open_icon = new ImageIcon( XMLUtility.urlFromFile("com/ralnoro/email/client/res/URLFolderOpen.gif") );

		m_res_table.addMouseListener(this);
		// The same listener is put on the tree and the scroll pane, so mousePressed also gets
		// their events and has to filter by source.
		m_console.getTree().addMouseListener(this);
		m_scroll_table.addMouseListener(this);
		Border emptyBorder = BorderFactory.createEtchedBorder();
        TitledBorder title = BorderFactory.createTitledBorder(emptyBorder, 
												 EmailServerClientUtils.formatMessage("ContentsOfRes.txt", "\\"));
        title.setTitlePosition(TitledBorder.LEFT);
		m_scroll_table.setBorder(title);

        try 
        {
            // If loading either menu fails, the stack trace is printed and the node is still
            // built.
            gpopup = MuteXMLPopupMenu.create("com/ralnoro/email/client/res/ResourceGroupPopup.xml", "com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/", 0);
            gpopup.addCommandListener(this);    
            lpopup = MuteXMLPopupMenu.create("com/ralnoro/email/client/res/ResourceTablePopup.xml", "com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/", 0);
            lpopup.addCommandListener(this);    
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}

	/**
	 * Instance initializers run after the BasicNode constructor, so m_props must already be filled
	 * in by then for the name to resolve.
	 */
	private String m_name = m_props.getProperty("HostedResources.txt");
	public String toString()
	{
		return m_name;
	}

	private GroupModel m_model = null;
	public void activateNode(ResourceConsole console)
		throws Exception
	{
		super.activateNode(m_console);
		console.setNodeComponent(m_scroll_table);

		// The table always lists the root group, whichever child group is selected in the tree.
		m_group = console.getServerInterface().getResourceGroup("\\");
		m_model = new GroupModel(console.getServerInterface(), null);
		m_res_table.setModel(m_model);
		
		m_res_table.setDragEnabled(true);
		// setModel rebuilds the table's columns, so the column 0 renderer has to be set again
		// after every new model; refresh and refreshView do the same.
		m_res_table.getColumnModel().getColumn(0).setCellRenderer(new RemoteFileCellRenderer());
		
		
	}

	public void deactivateNode(ResourceConsole console)
		throws Exception
	{
		super.deactivateNode(console);
		console.setNodeComponent(null);
	}

	public void refresh(ResourceConsole console)
		throws Exception
	{
		// This runs while the old children are still attached, before removeAllChildren drops
		// them.
		GroupNode.unregisterTreeListeners(this, console);
		removeAllChildren();
		BulkEmailServer server = console.getServerInterface();
		if (server != null)
		{
			// Add the resource groups
			Vector groups = server.getAllResourceGroups();
			for (int i = 0; i < groups.size(); i++)
			{
				ResourceGroupProxy p = (ResourceGroupProxy) groups.get(i);
				// The comparison ignores case, so for example "\Images" is skipped too.
				if (!p.getGroupPath().equalsIgnoreCase("\\images") && !p.getGroupPath().equalsIgnoreCase("\\links") )
				{
					GroupNode gn = new GroupNode(console, p, null, null, null, false, true);
					add(gn);
				}
			}
		}

        // With no server connection, the table keeps its previous model.
        if(console.getServerInterface() != null)
        {
    		m_model = new GroupModel(console.getServerInterface(), null);
    		m_res_table.setModel(m_model);
            m_res_table.getColumnModel().getColumn(0).setCellRenderer(new RemoteFileCellRenderer());
        }
	}

	public Icon getCloseIcon()
	{
		return m_close_icon;
	}

	public Icon getLeafIcon()
	{
		return m_close_icon;
	}

	public Icon getOpenIcon()
	{
		return m_open_icon;
	}

   
	/**
	 * Double click handler - opens the selected resource in a browser
	 */
	public void mousePressed(java.awt.event.MouseEvent e)
	{
        // Only double clicks on the table are acted on. Tree and scroll pane clicks also arrive
        // here but are ignored, and the row used is the current selection rather than the point
        // clicked.
        if ((e.getClickCount() == 2)&&(e.getSource() instanceof JTable))
		{
			try
			{
				int selrow = m_res_table.getSelectedRow();
				if (selrow != -1)
				{
	
					RemoteFile rf = (RemoteFile)m_res_table.getModel().getValueAt(selrow, 0);
					ContentEditorActions.openInBrowser(rf.getResourceUrl(m_console.getServerInterface()));
				}
			}
			catch (Exception ex)
			{
				// Any failure, including a lookup error for the URL, is shown in a dialog instead
				// of being thrown.
				EmailServerClientUtils.postExceptionDialog(m_console.getFrame(), ex);
			}
		}
	}

    public void setCommandItemsState()
    {
    }

	/**
	 *
	 * Command handler for the popup menus 
	 *
	 */
    public void processCommand(XMLCommandEvent event)
    {
        String cmd = event.getCommand();
		// Commands are matched ignoring case, and an unknown command does nothing.
		if (cmd.equalsIgnoreCase( "_new_group_" ))
		{
			BulkEmailServer server = m_console.getServerInterface();
			newGroup(m_console.getFrame(), server, (ResourceGroup) null);
		}
		else
		if (cmd.equalsIgnoreCase( "_dup_" ))
		{
		    int selpos = m_res_table.getSelectedRow();
		    // displayPopup enables dup and export only when exactly one row is selected, so the
		    // lead selected row is the one acted on.
		    RemoteFile rf = (RemoteFile) m_res_table.getModel().getValueAt(selpos, 0);
		    duplicateResource(m_console, rf);
		}
		else
		if (cmd.equalsIgnoreCase("_export_") )
		{
		    int selpos = m_res_table.getSelectedRow();
		    RemoteFile rf = (RemoteFile) m_res_table.getModel().getValueAt(selpos, 0);
		    exportResource(m_console, m_console.getFrame(), m_console.getServerInterface(), rf);
		}
		else
		if (cmd.equalsIgnoreCase( "_add_" ))
		{
			BulkEmailServer server = m_console.getServerInterface();
		    addFiles(m_console, m_console.getFrame(), server, (ResourceGroup) null, null);
		}
		else 
		if (cmd.equalsIgnoreCase("_addurl_"))
		{
			addUrl(m_console.getFrame(), m_console.getServerInterface(), (ResourceGroup) null);
		}
		else
		if (cmd.equalsIgnoreCase( "_delete_" ))
		{
			delete();
		}
		else
		if (cmd.equalsIgnoreCase( "_rename_" ))
		{
			rename();
		}		
        else
        if (cmd.equalsIgnoreCase("_edit_"))
        {
            int[] selrows = m_res_table.getSelectedRows();

            if ((selrows != null) && (selrows.length > 0))
            {
                // Edit the file
                for (int i = 0; i < selrows.length; i++)
                {
                    try 
                    {
                            RemoteFile rf = (RemoteFile) m_res_table.getModel().getValueAt(selrows[i], 0);
                            int c = EmailServerClientUtils.lockBreakDialog( m_console.getFrame(), rf );
                            // Refusing the lock break ends the whole loop, so the remaining
                            // selected rows are not edited.
                            if ( c != JOptionPane.YES_OPTION ) 
                                return ;
                            
                            String m_url_tmpl = m_console.getServerInterface().getServerProperties().getProperty("WebAppURL", null);
                            // If WebAppURL is not set, the edit silently does nothing for that
                            // row.
                            if (m_url_tmpl != null)
                            {
                                String p = URLEncoder.encode(rf.getResourcePath(), "UTF-8");
                                // The path is encoded twice, once into p and again here; for
                                // example "\a b" becomes "%5Ca+b" and then "%255Ca%2Bb".
                                m_url_tmpl += "editResource.jsp?resource=" + URLEncoder.encode(p, "UTF-8");

                                // The {0}, {1} and {2} placeholders stay in the template, and the
                                // finished string goes to getGroupReportURL.
                                m_url_tmpl += "&internal=true&server={0}&user={1}&password={2}&internal=true";
                                // Adds the client's default locale, for example "en_US".
                                m_url_tmpl += "&lcl=" + Locale.getDefault().toString();

                                String url = m_console.getServerInterface().getGroupReportURL(m_url_tmpl, null);
                                ContentEditorActions.openInBrowser(url);
                            }
                    }
                    catch (Exception e)
                    {
                        EmailServerClientUtils.postExceptionDialog( m_console.getFrame(), e ) ;
                    }
                }
            }
        }
        else
        if (cmd.equalsIgnoreCase("_open_"))
		{
			// Each row is opened separately; a failure on one row is reported and the loop goes on
			// with the next.
			int[] selrows = m_res_table.getSelectedRows();

			if ((selrows != null) && (selrows.length > 0))
			{
				// Open the file(s)
				for (int i = 0; i < selrows.length; i++)
				{
					try 
					{
						RemoteFile rf = (RemoteFile) m_res_table.getModel().getValueAt(selrows[i], 0);
						ContentEditorActions.openInBrowser(rf.getResourceUrl(m_console.getServerInterface()));
					}
					catch (Exception e)
					{
						EmailServerClientUtils.postExceptionDialog( m_console.getFrame(), e ) ;
					}
				}
			}
		}
        else
        if (cmd.equalsIgnoreCase("_props_"))
		{
			int[] selrows = m_res_table.getSelectedRows();

			if ((selrows != null) && (selrows.length > 0))
			{
				// Properties for all files(s)
				for (int i = 0; i < selrows.length; i++)
				{
					try 
					{
						RemoteFile rf = (RemoteFile) m_res_table.getModel().getValueAt(selrows[i], 0);
						RemoteFileProperties pdlg = null ;

						// A dialog that is already open for the same resource path is brought to
						// the front instead of opening a second one.
						pdlg = RemoteFileProperties.getRemoteFileProperties( rf.getResourcePath() );
						if (pdlg == null)
						{
							// Every file's dialog gets m_group, the root group.
							pdlg = new RemoteFileProperties(m_console.getFrame(), 
								                            m_console.getServerInterface(), 
								                            m_group, 
								                            rf);
							
							pdlg.show();
						}
						else
						{
							pdlg.toFront() ;
						}
					}
					catch (Exception e)
					{
						EmailServerClientUtils.postExceptionDialog( m_console.getFrame(), e ) ;
					}
				}
			}
		}
        else
        if (cmd.equalsIgnoreCase("_group_props_"))
		{
            GroupProperties pdlg = null ;

            // If the lookup fails, the stack trace is printed and pdlg stays null, so a new dialog
            // is opened.
            try { pdlg = GroupProperties.getGroupProperties( m_group.getMoniker() ) ; }
            catch (Exception ignore) { ignore.printStackTrace(); }

            if (pdlg == null)
            {
                pdlg = new GroupProperties(m_console.getFrame(),
                                           m_console.getServerInterface(),
                                           m_group);
                pdlg.show() ;
            }
            else
            {
                pdlg.toFront() ;
            }
		}
    }

    public void displayPopup(java.awt.event.MouseEvent e)
    {
		// Set popup menu state for instance command items
    	int selpos = m_res_table.getSelectedRow();

		// When WebAppURL is unset, the export item is hidden entirely rather than just disabled.
		String web_app_url = ServerProperties.getProperty(m_console.getServerInterface(), "WebAppURL", null);

		lpopup.setItemsVisible("export", web_app_url != null);
        if (selpos != -1)
        {
            RemoteFile rf = (RemoteFile) m_res_table.getModel().getValueAt(selpos, 0);
            lpopup.setItemsState("openitem", true);
            lpopup.setItemsState("deleteitem", true);
            // Rename and duplicate are enabled only for a single selection; open, delete and props
            // accept several rows.
            lpopup.setItemsState("renameitem", m_res_table.getSelectedRowCount() == 1);
            lpopup.setItemsState("dup", m_res_table.getSelectedRowCount() == 1 );
            // Export is enabled only for one selected text/plain or text/html resource; for
            // example, two selected text files leave it disabled.
            if(!rf.getMimeType().equalsIgnoreCase("text/plain") && !rf.getMimeType().equalsIgnoreCase("text/html") )
				lpopup.setItemsState("export", false);
			else 
			    lpopup.setItemsState("export", m_res_table.getSelectedRowCount() == 1);
            
			lpopup.setItemsState("props", true);
        } 
        else 
        {
            lpopup.setItemsState("openitem", false);
            lpopup.setItemsState("dup", false);
            lpopup.setItemsState("deleteitem", false);
            lpopup.setItemsState("renameitem", false);
            lpopup.setItemsState("props", false);
			lpopup.setItemsState("export", false);
        }
        // Edit starts hidden and is shown below only when every condition holds.
        lpopup.setItemsVisible("edit", false);
        
        
        // Edit is shown only for a single selected text or HTML resource that is not a link,
        // and only when the WebAppURL property is set.
        try
        {
            String webAppURL = m_console.getServerInterface().getServerProperties().getProperty("WebAppURL", null);
            if ((m_res_table.getSelectedRowCount() == 1) && (webAppURL != null) )
            {
                int selected_row = m_res_table.getSelectedRow();
                RemoteFile rf = (RemoteFile) m_model.getValueAt(selected_row, 0);
                if (rf.getMimeType().equalsIgnoreCase("text/plain") || (rf.getMimeType().equalsIgnoreCase("text/html")))
                    lpopup.setItemsVisible("edit", true);
                // This check comes after the MIME check, so a link of type text/html still ends up
                // hidden.
                if(rf.getType().equalsIgnoreCase("link"))
                    lpopup.setItemsVisible("edit", false);
            }
        }
        catch (Exception ex)
        {
          // If reading the server properties fails, edit stays hidden but the menu is still shown.
          ex.printStackTrace();
        }
		lpopup.show(e.getComponent(), e.getX(), e.getY());
    }
    
    public void displayNodePopup(java.awt.event.MouseEvent e)
    {
        // For this root node, delete and rename of the group are always disabled; only properties
        // is offered.
        gpopup.setItemsState("deletegroup", false);
        gpopup.setItemsState("renamegroup", false);     
        gpopup.setItemsState("props", true);

        gpopup.show(e.getComponent(), e.getX(), e.getY());
    }

	/**
	 * Every selected row is checked for a lock break, last to first, before the one confirmation;
	 * a single refusal cancels the whole delete.
	 */
	protected void delete()
	{
		int selected_row = -1 ;
		selected_row = m_res_table.getSelectedRow() ;
		if ( selected_row == -1 )
		{
			return ;
		}

		int[] selected_rows = new int[0];
		selected_rows = m_res_table.getSelectedRows();


        int i = 0;
        for (int j = selected_rows.length -1; j >= 0; j--)
        {
            RemoteFile item = (RemoteFile)m_res_table.getValueAt(selected_rows[j], 0);
                int c = EmailServerClientUtils.lockBreakDialog(m_console.getFrame(), item);
                if (c != JOptionPane.YES_OPTION) return;
            i++;
        }


		try
		{
			Object[] options = new Object[2];
			// The labels are custom, but showOptionDialog returns the index of the chosen option.
			// Index 0 ("Yes") equals YES_OPTION (0), and the default button is "No".
			options[0] = new String(m_props.getProperty("Yes.txt")); //$NON-NLS-1$
			options[1] = new String(m_props.getProperty("No.txt")); //$NON-NLS-1$

			int n = javax.swing.JOptionPane.showOptionDialog(
								m_console.getFrame(),
								m_props.getProperty("DeleteResources.txt"), //$NON-NLS-1$
								m_props.getProperty("DeleteConfirmation.txt"), //$NON-NLS-1$
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE,
								null, //don't use a custom Icon
								options,
								options[1]); //default button title
			if (n == JOptionPane.YES_OPTION)
			{
				String msg = EmailServerClientUtils.formatMessage("PrepDeleteProgressMsg.txt", 
						Integer.toString(m_res_table.getSelectedRowCount()) );
                String tit = m_props.getProperty("DeleteProgressTit.txt");
				ProgressDialog m_OpRequestUI = new ProgressDialog(m_console.getFrame(), msg);
				m_OpRequestUI.setTitle(tit);
				m_OpRequestUI.setDelayBeforeProgressCancelDialog(100);
				
				Object[] plist = new Object[1];
				plist[0] = m_OpRequestUI;
				
				// doDeleteImmediate is named by string, so renaming it or changing its parameters
				// breaks this call without a compile error.
				m_OpRequestUI.exec(this, "doDeleteImmediate", plist);
			}
		}
		catch (Exception e)
		{
			EmailServerClientUtils.postExceptionDialog( m_console.getFrame(), e ) ;
		}
	}

	/**
	 * Reads the selection again when run, then removes the rows from the last selected to the
	 * first. If the table drops a row during the loop, the lower indexes still point at the same
	 * rows.
	 */
	public void doDeleteImmediate(ProgressDialog pdlg)
	{
		int selected_row = -1;
		int[] selected_rows = new int[0];
		selected_row = m_res_table.getSelectedRow() ;
		selected_rows = m_res_table.getSelectedRows();
		int count = m_res_table.getSelectedRowCount();
		if (selected_row == -1)
		{
			return;
		}

		try
		{
			// Only a delete of more than one row sets the server's resource loading flag. That
			// case clears the flag afterwards and fires a single ResGroupUpdate notification for
			// m_group.
			if (count > 1)
				m_console.getServerInterface().setResourceLoading(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
            
		int i = 0 ;
		for (int j = selected_rows.length - 1; j >= 0; j--)
		{
			RemoteFile item = (RemoteFile)m_res_table.getValueAt( selected_rows[j], 0 ) ;
			try 
			{ 
				// The counter shows progress; for example, the third of five rows gives "3" and
				// "5".
				pdlg.setMessage( EmailServerClientUtils.formatMessage( "DeleteProgressMsg2.txt", 
											 	    item.getName(),
													Integer.toString( i + 1 ),
													Integer.toString( count ) ) ) ;
				m_console.getServerInterface().removeResourceFile(item);
			}
			catch (Exception ouch)
			{
				// After an error the dialog is closed and the error shown, but the loop goes on
				// with the remaining rows.
				pdlg.dispose();
				EmailServerClientUtils.postExceptionDialog(m_console.getFrame(), ouch);
			}
			i++ ;
		}
		pdlg.dispose();
		try
		{
			if (count > 1)
			{
				m_console.getServerInterface().setResourceLoading(false);
				Properties plist = new Properties();
				plist.put("Group", getResourceGroup());
				m_console.getServerInterface().fireServerNotification("ResGroupUpdate", plist);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void rename() 
	{
		try
		{
			int selected_row = -1 ;

			// get the selected row 
			selected_row = m_res_table.getSelectedRow() ;
			if ( selected_row == -1 )
			{
				return ;
			}
			
			Object[] possibilities = null;
			RemoteFile rf = (RemoteFile)m_model.getValueAt(selected_row, 0);
			
            // The lock break is asked before the new name, and cancelling the input dialog returns
            // null and ends the rename.
            int c = EmailServerClientUtils.lockBreakDialog( m_console.getFrame(), rf );
            if ( c != JOptionPane.YES_OPTION ) 
                return ;
        
			String newName =(String) JOptionPane.showInputDialog(
								m_console.getFrame(),
								m_props.getProperty("RenameResourceMsg.txt"),
								m_props.getProperty("RenameResourceTit.txt"),
								JOptionPane.PLAIN_MESSAGE,
								null,
								possibilities,
								rf.getName());
			if ( newName == null )
			{
				return ;
			}
			
			// Surrounding spaces are removed, so " a.txt " becomes "a.txt"; a name of only spaces
			// is passed on as "".
			newName = newName.trim();
			m_console.getServerInterface().renameResourceFile(rf, newName);
		}
		catch (Exception e)
		{
			// Unlike the other handlers, errors here use the tree as the dialog parent.
			EmailServerClientUtils.postExceptionDialog( m_console.getTree(), e ) ;
		}
	}
	
	/**
	 * Rebuilds only the table model, leaving the tree children alone, unlike refresh; invalidate
	 * and repaint make the new contents show at once.
	 */
	public void refreshView(ResourceConsole console) throws Exception
	{
		m_model = new GroupModel(console.getServerInterface(), null);
		m_res_table.setModel(m_model);
		m_res_table.setDragEnabled(true);		
		m_res_table.getColumnModel().getColumn(0).setCellRenderer(new RemoteFileCellRenderer());
		m_res_table.invalidate();
		m_res_table.repaint();		
	}
	
    /**
     * Null until activateNode has run.
     */
    public ResourceGroup getResourceGroup() 
    {
        return m_group;
    }
}
