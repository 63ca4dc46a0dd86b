/*
 * A text field that keeps a VariableSource and attaches an ExpressionPopup for context-menu
 * editing. The includeReplyDomain flag, false in the shorter constructors, picks which popup menu
 * the field gets.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.content.VariableSource;

import java.awt.event.MouseListener;

import javax.swing.JTextField;

public class ExpressionField
extends JTextField
{
	private static final long serialVersionUID = 1L;	
	private VariableSource varSrc = null;
	private ExpressionPopup popup = null;
	
	public ExpressionField (VariableSource varSrc, String val){
		this(varSrc,val,false);
	}

	public ExpressionField (VariableSource varSrc, String val,boolean includeReplyDomain){
		super(val);	
		this.varSrc = varSrc;
		popup = new ExpressionPopup(varSrc,this,includeReplyDomain);
		addMouseListener(popup);
	}
	
	public ExpressionField (VariableSource varSrc, int size){
		this(varSrc,size,false);
	}

	public ExpressionField (VariableSource varSrc, int size,boolean includeReplyDomain){
		super(size);		
		this.varSrc = varSrc;
		popup = new ExpressionPopup(varSrc,this,includeReplyDomain);
		addMouseListener(popup);
	}

	public VariableSource getVariableSource(){return varSrc;}
	
	/**
	 * Disabling removes the popup listener so the menu can't open. Enabling adds it back only when
	 * no ExpressionPopup listener is already attached, so repeated enabling never registers it
	 * twice.
	 */
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		MouseListener[] mls = getMouseListeners();

		if (!enabled){			
			removeMouseListener(popup);
		}else{
			for (int i=0; i < mls.length; i++){
				if (mls[i] instanceof ExpressionPopup) return;
			}
			addMouseListener(popup);
		}
	}	
}
