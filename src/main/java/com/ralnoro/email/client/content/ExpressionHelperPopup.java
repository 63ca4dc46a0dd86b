/*
 * Shows a popup menu, loaded from an XML resource, of insertion helpers for a
 * ContentSourceEditorPane. Mouse events open it directly on buttons or on the platform popup
 * trigger elsewhere. Menu commands arrive in processCommand, which maps each command string to a
 * pane method, a NewReferenceDialog, or an insertion of the selected-text marker at the caret. A
 * reduced menu hides the reference items and the separator.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.JButton;

public class ExpressionHelperPopup extends MouseAdapter implements XMLCommandListener {

	XMLPopupMenu popup;
	Properties m_props = EmailServerClientUtils.getProperties();
	
	VariableSource varSource = null;
	ContentSourceEditorPane pane = null;
	
	public ExpressionHelperPopup(ContentSourceEditorPane sourceEditor, VariableSource varSrc, boolean fullMenu) {
		super();
		varSource = varSrc;
		pane = sourceEditor;
		
        try {
            popup = MuteXMLPopupMenu.create("com/ralnoro/email/client/res/ExpressionHelperPopup.xml", "com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/",0);
            popup.addCommandListener(this);
            // The reduced menu hides the variable, value and selected-text reference items and the
            // separator.
            if (!fullMenu) {
            	popup.setItemsVisible("insertVariableReference", false);
            	popup.setItemsVisible("valueReference", false);
            	popup.setItemsVisible("selectedTextReference", false);
            	popup.setItemsVisible("sep", false);
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        EmailServerClientUtils.setLookAndFeel(popup);
    }
	/**
	 * Shows the popup when pressed on a button, otherwise only on the platform popup trigger.
	 */
	public void mousePressed(MouseEvent e) {
		if (e.getSource() instanceof JButton) {
			popup.show(e.getComponent(), e.getX(), e.getY());
		} else {
			// Elsewhere the popup trigger is checked on both press and release, because platforms
			// differ on which event is the trigger.
			maybeShowPopup(e);
		}
	}
	
	public void mouseReleased(MouseEvent e) {
		maybeShowPopup(e);
	}
	
	private void maybeShowPopup(MouseEvent e) {
		if (e.isPopupTrigger()) {
			popup.show(e.getComponent(),
					   e.getX(), e.getY());
		}
	}
	
	public void showPopup(Component component, int x, int y) {
		popup.show(component, x, y);	
	}
	
	public void refresh() {
		
	}
	
	public void processCommand(XMLCommandEvent e) {
		if(e.getCommand().equals("_insert_variable_"))
		{
			pane.doInsertVarDialog(varSource);
		}
		else if(e.getCommand().equals("_insert_if_"))
		{
			pane.doInsertIfDialog(varSource);
		}
		else if(e.getCommand().equals("_insert_if_element_"))
		{
			pane.doInsertIfElement();
		}
		else if(e.getCommand().equals("_insert_for_each_element_"))
		{
			pane.doInsertForEachElement();
		}
		else if(e.getCommand().equals("_insert_value_of_element_"))
		{
			pane.doInsertValueOfElement();
		}
		else if(e.getCommand().equals("_insert_variable_element_"))
		{
			pane.doInsertVariableElement();
		}
		else if(e.getCommand().equals("_insert_when_"))
		{
			pane.doInsertWhenDialog(varSource);
		}else if (e.getCommand().equals("_insert_variable_reference_")) {
			// The boolean chooses a variable reference (true) or a value reference (false).
			new NewReferenceDialog(EmailServerClientUtils.getParentDialog(pane), pane, true);
		}else if (e.getCommand().equals("_insert_value_reference_")) {
			new NewReferenceDialog(EmailServerClientUtils.getParentDialog(pane), pane, false);	
		}else if (e.getCommand().equals("_insert_selected_text_reference_")) {
			int pos = pane.getCaretPosition();
			
			try {
				pane.getDocument().insertString(pos, "$$SELECTED_TEXT$$", null);
			}
			catch(Exception exception) {exception.printStackTrace();}
			// Restoring the original position leaves the caret before the inserted marker rather
			// than after it.
			pane.setCaretPosition(pos);
		}
	}
}
