/*
 * Mouse and menu handler that edits the list of distribution variables held by a
 * DistributionVariablesTab and shown in its table. A double press opens an edit prompt directly,
 * while a popup-trigger press or release shows the add, edit and delete menu, whose commands
 * arrive in processCommand. Each change reads the tab's Vector through getVariables, alters it and
 * passes it back through setVariables. Entered names are uppercased, and cancelled or blank input
 * leaves the list unchanged.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
 * Popup menu for the distribution variables table.
 */
public class VariablesPopup extends MouseAdapter implements XMLCommandListener {
	XMLPopupMenu		popup;
	JTable			varTable = null;
	DistributionVariablesTab varTab = null;
	BulkEmailServerConfig	m_config = null;

	/**
	 * Source of the prompt and title texts that the add and edit dialogs look up by key.
	 */
	Properties		m_props	= EmailServerClientUtils.getProperties();

	public 
	VariablesPopup(DistributionVariablesTab dt) { 
		varTable  = dt.getTable();
		varTab = dt;

		try {
		  // The menu is built from the AddEditRemove XML resource, and its item commands come back
		  // to processCommand through the listener registered next.
		  popup = MuteXMLPopupMenu.create("com/ralnoro/email/client/res/AddEditRemove.xml", "com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/", 1);
		  popup.addCommandListener(this);
		} catch (Exception e) {
		  e.printStackTrace();
		}

		EmailServerClientUtils.setLookAndFeel(popup);
	}

	public void
	mousePressed(MouseEvent e) {
		try {
		  // A double press edits the selected row at once and returns without showing the menu.
		  if (e.getClickCount() == 2) {
		    int pos = varTable.getSelectedRow();
		    Vector	vars = varTab.getVariables();
		    String	var = vars.get(pos).toString();
		    Object s[] = null; 
		    var = (String)JOptionPane.showInputDialog(varTab, 
					m_props.getProperty("EditVariableMsg.txt"), 
					m_props.getProperty("EditVariableTit.txt"), 
					JOptionPane.PLAIN_MESSAGE, null, s, var);

		    if (var != null && var.trim().length() != 0) {
		      var = var.toUpperCase();
		      // The old entry is removed and the new one appended, so an edited variable moves to
		      // the end of the list; editing B to D in [A, B, C] gives [A, C, D].
		      vars.remove(pos);	
		      vars.add(var);
		      varTab.setVariables(vars);
		    }
		    return;
		  }

		  maybeShowPopup(e);
		}  catch (Exception ex) {
		  ex.printStackTrace();
		}
	}
	public void 
	mouseReleased(MouseEvent e) {
           // Checking for the popup trigger on both press and release covers platforms that report
           // it on either event.
           maybeShowPopup(e);
        }

	// show correct popup menu depending on the selection 
	private void maybeShowPopup(MouseEvent e) {
	    JTable t = varTable;
				
            if (e.isPopupTrigger()) { 
		popup.setItemsState("delete", false);
		popup.setItemsState("edit",false);
		
		// Delete needs a selection and at least two rows, so the menu does not offer to remove the
		// only remaining variable; edit needs just a selection.
		if (t.getSelectedRowCount() > 0 && t.getModel().getRowCount() > 1) {
		  popup.setItemsState("delete", true);
		  popup.setItemsState("edit",true);
		}
		else if (t.getSelectedRowCount() > 0) {
		  popup.setItemsState("edit",true);
		}

		popup.show(e.getComponent(), e.getX(), e.getY());  
            } 
	}

	// process popup events 
	public void
	processCommand(XMLCommandEvent e) {
	    if (e.getCommand().equals("_add_")) {
		String var = null; 
		Object s[] = null; 
		var = (String)JOptionPane.showInputDialog(varTab, 
					m_props.getProperty("AddVariableMsg.txt"), 
					m_props.getProperty("AddVariableTit.txt"), 
					JOptionPane.PLAIN_MESSAGE, null, s, null);

		if (var != null && var.trim().length() != 0) {
		  Vector vars = varTab.getVariables();
		  var = var.toUpperCase();
		  vars.add(var);
		  varTab.setVariables(vars);
		}
		varTable.clearSelection();
	    }
	    else if (e.getCommand().equals("_delete_")) {
		 try {
		   int [] spos = varTable.getSelectedRows();
		   Vector	vars = varTab.getVariables();

		   // Rows are removed from the highest selected index down, so each removal leaves the
		   // lower indices pointing at the same entries; with rows 1 and 3 selected, index 3 goes
		   // first and 1 still names the right item.
		   for (int i=spos.length - 1; i >= 0; --i) {
		     int pos = spos[i];
		     vars.remove(pos);	
		   }

		   varTab.setVariables(vars);
		 }  catch (Exception ex) {
		   ex.printStackTrace();
		 }
	    }
	    else if (e.getCommand().equals("_edit_")) {
		    
		    int pos = varTable.getSelectedRow();
		    Vector	vars = varTab.getVariables();
		    String	var = vars.get(pos).toString();
		    Object s[] = null; 
		    var = (String)JOptionPane.showInputDialog(varTab, 
					m_props.getProperty("EditVariableMsg.txt"), 
					m_props.getProperty("EditVariableTit.txt"), 
					JOptionPane.PLAIN_MESSAGE, null, s, var);

		    if (var != null && var.trim().length() != 0) {
		      var = var.toUpperCase();
		      vars.remove(pos);	
		      vars.add(var);
		      varTab.setVariables(vars);
		    }
	    }
	}
}
