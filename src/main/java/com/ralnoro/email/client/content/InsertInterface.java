/*
 * Declares the insert actions a content editor offers: plain element inserts with no arguments,
 * dialog-driven inserts fed a VariableSource or ContentEditor, and a file include tied to a
 * JFrame.
 */
package com.ralnoro.email.client.content;

import javax.swing.JFrame;

public interface InsertInterface {
	
	public void doInsertIfElement();	
	public void doInsertForEachElement();
	public void doInsertValueOfElement();
	public void doInsertVariableElement();
	public void doInsertWhenDialog(VariableSource varSource);
	public void doInsertVarDialog(VariableSource varSource);
	public void doInsertExpressionDialog(ContentEditor pane);
	public void doInsertLinkDialog(ContentEditor pane);
	public void doInsertCrumbDialog(ContentEditor pane);
	public void doInsertIfDialog(VariableSource varSource);
	public void doIncludeFile(JFrame frame);
}
