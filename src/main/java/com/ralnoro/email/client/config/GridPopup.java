/*
 * Shows a context menu over the server table of a DynamicPanel and sends its add, delete and edit
 * commands back to that panel. The menu is built from an XML resource, and this object registers
 * itself as the command listener, so menu choices arrive in processCommand. Mouse events drive the
 * flow: a double-click edits the selected row, and a popup-trigger event first enables or disables
 * the delete and edit items from the current selection and row count, then shows the menu. The
 * table is fetched from the panel at event time rather than held here.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.server.ContextHostImpl;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JTable;

public class GridPopup extends MouseAdapter implements XMLCommandListener
{
  XMLPopupMenu popup;

  JTable serverTable=null;
  BulkEmailServerConfig m_config=null;
  DynamicPanel m_ctxt_panel=null;
  Properties m_props=EmailServerClientUtils.getProperties();
  int moniker_column=3;

	public GridPopup(DynamicPanel ctxtPanel)
	{
		m_ctxt_panel=ctxtPanel;
		try {
			popup = MuteXMLPopupMenu.create(
				"com/ralnoro/email/client/res/BulkEmailEmailServers.xml",
				"com/ralnoro/email/client/res/",
				"com/ralnoro/email/client/res/",1);
			popup.addCommandListener(this);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		EmailServerClientUtils.setLookAndFeel(popup);
	}

	/**
	 * A double-click edits the selected row directly. The same event is still passed on, so a
	 * press that is also the popup trigger shows the menu.
	 */
	public void mousePressed(MouseEvent e) {
		if (e.getClickCount()==2) {
			JTable table=m_ctxt_panel.getTable();
			if (table.getSelectedRowCount()>0) {
				m_ctxt_panel.editContext(table.getSelectedRow());
			}
		}
		maybeShowPopup(e);
	}

	/**
	 * Both press and release are checked because Swing platforms differ in which of the two
	 * reports isPopupTrigger.
	 */
	public void mouseReleased(MouseEvent e) {
		maybeShowPopup(e);
	}

	private void maybeShowPopup(MouseEvent e) {
		JTable t=m_ctxt_panel.getTable();

		if (e.isPopupTrigger()) {
			if (t.getSelectedRowCount()==0) {
				popup.setItemsState("delete",false);
				popup.setItemsState("edit",false);
			} else {
				// Delete is enabled only when the model holds more than one row. With a single row
				// (count 1) the user can edit it but cannot remove it from this menu.
				if (t.getModel().getRowCount()>1) {
					popup.setItemsState("delete",true);
					popup.setItemsState("edit",true);
				}
				else {
					popup.setItemsState("delete",false);
					popup.setItemsState("edit",true);
				}
	    	}
	      popup.show(e.getComponent(), e.getX(), e.getY());
    	}
	}



  public void processCommand(XMLCommandEvent e)
  {
    if (e.getCommand().equals("_add_"))
    {
      // Have the server the user has specified and check it is valid.  If it is
      // add it to the table

      String server = null;
      Object[] possibilities = null;
      server = (String)JOptionPane.showInputDialog(
                    m_ctxt_panel,
                    m_props.getProperty("SpecifyGrid.txt"),
                    m_props.getProperty("GridServer.txt"),
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    possibilities,
                    null);
      if (server!=null) {
        // verify the server
        String testhost=server;
        // Only the part before the first colon is resolved: for "host1:25" testhost is "host1",
        // while the full string with the port is what gets stored.
        int pos = server.indexOf(":");
        if (pos != -1) {
          testhost=server.substring(0,pos);
          //TODO: I should probably also verify the Integer after the :
        }
        // try and verify the hostname
        try {
          // InetAddress.getByName treats an empty name as the loopback address, so an input like
          // ":25" is rejected here instead of passing as the local host.
          if (testhost.length()==0) {
            throw new UnknownHostException(testhost);
          }
          InetAddress.getByName(testhost);
        }
        // it's not a real host, so fail
        catch(Exception ie) {
          // The error dialog shows only the exception's class name, such as the
          // UnknownHostException type.
          JOptionPane.showMessageDialog(
              m_ctxt_panel,
              ie.getClass().toString(),
              EmailServerClientUtils.errorString(),
              JOptionPane.ERROR_MESSAGE);
          return;
        }
        ContextHostImpl ctxt=new ContextHostImpl(
            server,
            null,
            null);
        m_ctxt_panel.addContext(ctxt);
      }

    } else if (e.getCommand().equals("_delete_")) {

      // ask for confirmation before the server gets deleted

      Object[] options = new Object[2];
      options[0]=new String(m_props.getProperty("Yes.txt"));
      options[1]=new String(m_props.getProperty("No.txt"));
      int n = JOptionPane.showOptionDialog(m_ctxt_panel,
          m_props.getProperty("DeleteSelGrid.txt"),
		  m_props.getProperty("DeleteGrid.txt"),
          JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE,
          null,
          options,
          options[1]);
      // showOptionDialog returns the index of the chosen option, so index 0 ("Yes") matches
      // YES_OPTION. Choosing "No" or closing the dialog leaves the row in place.
      if (n==JOptionPane.YES_OPTION)
      {
        // remove the selected row's context
        JTable table=m_ctxt_panel.getTable();
        int srow=table.getSelectedRow();
        m_ctxt_panel.removeContext(srow);
      }

    } else if (e.getCommand().equals("_edit_")) {

      JTable table=m_ctxt_panel.getTable();
      // The menu enables edit only when a row is selected, so a selected row is normally present
      // here.
      m_ctxt_panel.editContext(table.getSelectedRow());

    }
  }
}
