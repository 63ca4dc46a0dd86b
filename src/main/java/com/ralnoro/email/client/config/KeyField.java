package com.ralnoro.email.client.config;

import java.awt.Toolkit;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/******************************************************************************
 * JTextField that accepts a short key of letters and digits, shown in
 * uppercase; vowels and '0' are rejected.
 */
public class KeyField extends JTextField implements DocumentListener
{
	private static final long serialVersionUID = 1L ;
	/**************************************************************************
	 * Produce a kit document
	 * @return Document
	 */
	@Override
	protected Document createDefaultModel()
	{
		// This runs from the JTextField constructor before KeyField's own initialization, so it
		// must not use instance fields of this class.
		KitDocument kdoc	= new KitDocument() ;

		kdoc.addDocumentListener(this) ;

		return kdoc ;
	}

	public void changedUpdate(DocumentEvent e) { } 
	/**************************************************************************
	 * Move focus to the next component once four characters are entered.
	 * @param e Documentevent
	 */
	public void insertUpdate(DocumentEvent e)
	{
		String text	= getText() ;

		// Focus moves only when the fourth character lands, which is also the most the document
		// accepts.
		if(text == null || text.length() != 4) return ;

		transferFocus() ;
	}

	public void removeUpdate(DocumentEvent e) { } 
	/**************************************************************************
	 * Document that filters and uppercases inserted characters.
	 */
	static class KitDocument extends PlainDocument
	{
		private static final long serialVersionUID = 1L ;

		/**
		 * If any character fails, the whole string is rejected with a beep and nothing is
		 * inserted. A null string also beeps; an empty one passes through unchanged.
		 */
		@Override
		public void insertString(int offs, String str, AttributeSet a) 
						throws BadLocationException
		{
			//########################################################
			// Reject the string if it would make the content
			// too long
			//########################################################
			if ((str == null)
			||  (str.length() + getContent().length() > 5))
			{
				// getContent().length() counts the document's trailing newline, so the limit is 4
				// visible characters. With "ABC" present, 1 + 4 = 5 is accepted; with "ABCD", 1 +
				// 5 = 6 beeps.
				Toolkit.getDefaultToolkit().beep();
				return ;
			}
			char test[] = str.toCharArray() ;
			
			for (int i=0; i < test.length; i++)
			{
				// isLetterOrDigit accepts any Unicode letter or digit, not only ASCII.
				if(!Character.isLetterOrDigit(test[i]))
				{
					Toolkit.getDefaultToolkit().beep();
					return ;
				}
				
				// Characters are compared in uppercase, so lowercase vowels are rejected too. The
				// digits 1 to 9 pass, and accepted letters are stored uppercased.
				switch(Character.toUpperCase(test[i]))
				{
					case 'A':
					case 'E':
					case 'I':
					case 'O':
					case 'U':
					case '0':
						Toolkit.getDefaultToolkit().beep();
						return ;
						
					default:
						test[i] = Character.toUpperCase(test[i]) ;
				}		
			}
         	super.insertString(offs, new String(test), a);	    
		}
	}
}
