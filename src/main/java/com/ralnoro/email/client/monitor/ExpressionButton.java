/*
 * A button labelled from the client properties "Edit.txt" entry that opens an ExpressionDialog for
 * its paired ExpressionField, passing the field's variable source and the field itself, so the
 * dialog can write back into that field.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ExpressionDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;

public class ExpressionButton
extends JButton
implements ActionListener
{
	private static final long serialVersionUID = 1L;
	
	ExpressionField textField = null;
	private Properties m_props = null;
	
	public ExpressionButton(ExpressionField textField){
		super();
		m_props = EmailServerClientUtils.getProperties();
		setText(m_props.getProperty("Edit.txt"));
		this.textField = textField;
		addActionListener(this);
	}
	
	public void actionPerformed(ActionEvent e){
		// The button registers itself as its own listener, and only its own events open the
		// dialog.
		if (e.getSource() == this){
			new ExpressionDialog(EmailServerClientUtils.getParentDialog(this),textField.getVariableSource(), textField);
		}
	}
	
}
