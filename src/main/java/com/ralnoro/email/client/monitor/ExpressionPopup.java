/*
 * A mouse listener that shows an XML-defined popup menu when the platform's popup trigger fires
 * and carries out the menu's commands on one text field. "_edit_" opens an ExpressionDialog with
 * the variable source, and "_insert_" opens an InsertReplyDomainDialog for the same field. The
 * includeReplyDomain flag chooses between the address menu file and the plain expression menu
 * file.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ExpressionDialog;
import com.ralnoro.email.client.content.VariableSource;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.JTextField;

public class ExpressionPopup 
extends MouseAdapter 
implements XMLCommandListener
{
	XMLPopupMenu popup;
	Properties m_props = EmailServerClientUtils.getProperties();
	BulkEmailMonitor monitor;
	JTextField expressionField = null;
	VariableSource variableSource = null;
	
    public ExpressionPopup(VariableSource varSrc, JTextField expressionField,boolean includeReplyDomain) {
    	this.expressionField = expressionField;
    	variableSource = varSrc;
    	// If loading the menu throws, the exception is printed and construction goes on to the
    	// look-and-feel step.
    	try{
    		if (includeReplyDomain){
    			popup = MuteXMLPopupMenu.create("com/ralnoro/email/client/res/AddressExpressionPopup.xml", "com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/", 1);
    		}else{
	    		popup = MuteXMLPopupMenu.create("com/ralnoro/email/client/res/ExpressionPopup.xml", "com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/", 1);
    		}
    		popup.addCommandListener(this);
    	} catch (Exception e){e.printStackTrace();}
    	
		EmailServerClientUtils.setLookAndFeel(popup); 
    }
    
    public void mousePressed(MouseEvent e) {
        maybeShowPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
        maybeShowPopup(e);
    }

    /**
     * Both press and release call this because platforms differ on which event is the popup
     * trigger. The menu opens at the click point in the source component's coordinates.
     */
    private void maybeShowPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
    }    
        
    /**
     * Any command other than "_edit_" and "_insert_" is ignored. Both dialogs are parented to the
     * dialog that holds the field.
     */
    public void processCommand(XMLCommandEvent e){    	
    	if (e.getCommand().equals("_edit_")){
    		new ExpressionDialog(EmailServerClientUtils.getParentDialog(expressionField),variableSource, expressionField);
    	}else if (e.getCommand().equals("_insert_")){
    		InsertReplyDomainDialog ird = new InsertReplyDomainDialog(EmailServerClientUtils.getParentDialog(expressionField), expressionField);    		
    		ird.post();
    	}

    }
}
