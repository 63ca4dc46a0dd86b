package com.ralnoro.email.client.content;

import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.xsl.editor.Utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog that asks for a line number and moves the caret of the given editor pane to the start of
 * that line. Validation messages go to the caller's errorField rather than to a label inside this
 * dialog.
 */
public class GoToLineDialog extends ClientDialog implements ActionListener 
{
	/**
	 * Allows for the user to enter a line number to go to
	 *
	 */
	
	private static final long serialVersionUID = 1L;
	Properties m_props = Utils.getProperties();
	private JPanel    panel;
	private JLabel    gotoLabel;
	private JTextField    gotoEntry;
	private JButton   okButton;
	private JButton   cancelButton;
	private JTextField errorField;
	private JEditorPane editorPane;
	
	private int maxPos = 0;
	public GoToLineDialog( Frame parent, JEditorPane editorPane, JTextField errorField)
	{
		super( parent);
		
		this.editorPane = editorPane;
		this.errorField = errorField;
		// The line count is taken once, here. Later edits to the pane do not change the accepted
		// range or the numbers shown in the label and error message.
		maxPos = getNumLines();
		
		
		panel       = new JPanel();
		gotoLabel   = new JLabel(Utils.formatMessage("EnterLineNumber.txt", new Integer(maxPos).toString()));
		gotoEntry    = new JTextField( 25);
		okButton    = new JButton(m_props.getProperty("Ok.txt"));
		cancelButton = new JButton(m_props.getProperty("Cancel.txt"));
		
		/* Register listeners for the action events.                          */
		
		okButton.addActionListener( this);
		cancelButton.addActionListener( this);
		
		
		/*--------------------------------------------------------------------*/
		/* Create the dialog's contents.                                      */
		/*--------------------------------------------------------------------*/
		
		initComponents();
		this.setResizable(false);
		errorField.setText(" ");
		
		// pack() must run before getSize() so that the size used for placement is the laid-out
		// size.
		pack();
		Dimension size = this.getSize();
		Dimension screenSize = parent.getSize();
		
		Point start = null;
		
		/* Place the dialog at the top right of the editor's container,       */
		/* otherwise center it over the parent frame.                         */
		try
		{
			// getLocationOnScreen() throws if the container is not showing. That exception, or a
			// null parent, falls through to setLocationRelativeTo below.
			start = editorPane.getParent().getLocationOnScreen();
			Dimension d = editorPane.getParent().getSize();
			Dimension dd = this.getSize();
			// Aligns the dialog's right edge with the container's right edge. For example, a
			// container at x=100 and 600 wide with a dialog 250 wide gives xpos 450.
			int xpos = start.x + (d.width-dd.width);
			if (xpos >= 0)
			{
				this.setLocation(xpos, start.y);
			}
			else
			{
				start = parent.getLocation();
				this.setLocation(start.x + screenSize.width / 2 - size.width / 2,
						start.y + screenSize.height / 2 - size.height / 2);
			}
		}
		catch(Exception e)
		{
			this.setLocationRelativeTo(parent);
		}
		
		// This must follow initComponents(), because only components that already exist receive
		// the Escape handler.
		addKeyListeners(this, new cKeyHandler());
		
		gotoEntry.requestFocus();
		show();
		
	} /* End of GoToLineDialog.                                                 */
	
	/*==========================================================================*/
	/* Method: initComponents                                                  */
	/**
	 * This method lays out the dialog's components.
	 */                                                                            
	/*==========================================================================*/
	
	private void initComponents ()
	{
	  /*------------------------------------------------------------------------*/
	  /* GridBagConstraints are used to place the gui components within the     */
	  /* dialog. The grid bag constraint values are as follows:                 */
	  /*    gridx - specifies the column containing the component's left edge.  */
	  /*    gridy - specifies the row containing the component's upper edge.    */
	  /*    gridwidth - specifies the number of columns the component will use. */
	  /*    gridheight - specifies the number of rows the component will use.   */
	  /*    weightx - specifies how much extra, horizontal space to allocate to */
	  /*              this component.                                           */
	  /*    weighty - specifies how much extra, vertical space to allocate to   */
	  /*              this component.                                           */
	  /*    anchor  - specifies how to align the component if there is empty    */
	  /*              space.                                                    */
	  /*    fill    - indicates whether the component is resized to fill its    */
	  /*              display area                                              */
	  /*    insets  - empty space around the sides of the component            */
	  /*------------------------------------------------------------------------*/
	  GridBagConstraints gbc = new GridBagConstraints();
	  
	  setTitle(m_props.getProperty("GoToLine.txt"));
	  addWindowListener(new WindowAdapter() {
		  public void windowClosing(WindowEvent event) {
			  dispose();
		  }
	  });
	  
	  getAccessibleContext().setAccessibleDescription(m_props.getProperty("GoToLine.txt"));
	  
	  
	  panel.setLayout( new GridBagLayout());
	  
	  gbc.fill         = GridBagConstraints.NONE;
	  gbc.anchor        = GridBagConstraints.WEST;
	  gbc.gridwidth     = 1;
	  gbc.gridheight    = 1;
	  gbc.weightx       = 1.0;
	  gbc.weighty       = 1.0;
	  gbc.insets        = new Insets( 5, 5, 5, 5);                   //Top, left, bottom, right
	  gbc.gridx         = 0;
	  gbc.gridy         = 0;
	  panel.add( gotoLabel, gbc);
	  
	  gbc.fill         = GridBagConstraints.HORIZONTAL;
	  gbc.gridwidth     = 1;
	  gbc.gridheight    = 1;
	  gbc.weightx       = 1.0;
	  gbc.weighty       = 1.0;
	  gbc.insets        = new Insets( 5, 5, 5, 5);                   //Top, left, bottom, right
	  gbc.gridx         = 0;
	  gbc.gridy         = 1;
	  panel.add( gotoEntry, gbc);
	  
	  gbc.fill         = GridBagConstraints.HORIZONTAL;
	  gbc.gridwidth     = 1;
	  gbc.gridheight    = 1;
	  gbc.weightx       = 1.0;
	  gbc.weighty       = 1.0;
	  gbc.insets        = new Insets( 5, 5, 5, 5);                   //Top, left, bottom, right
	  gbc.gridx         = 1;
	  gbc.gridy         = 0;
	  panel.add( okButton, gbc);
	  
	  gbc.fill         = GridBagConstraints.HORIZONTAL;
	  gbc.gridwidth     = 1;                             //One column.
	  gbc.gridheight    = 1;                             //One row.
	  gbc.weightx       = 1.0;                           //Extra space along x-axis.
	  gbc.weighty       = 1.0;                   //Extra space along y-axis.
	  gbc.insets        = new Insets( 5, 5, 5, 5);                   //Top, left, bottom, right
	  gbc.gridx         = 1;
	  gbc.gridy         = 1;
	  panel.add( cancelButton, gbc);
	  
	  getContentPane().add( panel);
	  
	} /* end-of-method */
	
	/**
	 * Closes the dialog on Escape, whichever component has focus.
	 */
	protected class cKeyHandler extends KeyAdapter 
	{
	    public void keyPressed(KeyEvent e) 
	    {
		    int eKeyCode = e.getKeyCode();

		    switch(eKeyCode)
		    {
		    case KeyEvent.VK_ESCAPE:
		    	dispose();
		        break;

		    default:

		        break;

		    } /* end-of-switch */

	    } /* end-of-method keyPressed */

	} /* end-of-inner-class cKeyHandler */
	
	/**
	 * Key events go to the focused component, not its container, so the handler is added to every
	 * descendant recursively.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) 
	{
		 Component aComps[] = container.getComponents();

		 int nComps = aComps.length;

		 for (int iComp=0; iComp<nComps; iComp++) 
		 {
			aComps[iComp].addKeyListener(keyHandler);	

			if (aComps[iComp] instanceof Container) 
			{
			    addKeyListeners((Container)aComps[iComp], keyHandler);
			} /* end-if */

		 } /* end-for */

	} /* end-of-method addKeyListeners */

	/*==========================================================================*/
	/* Method: actionPerformed                                                  */
	/**
	 * This method is called whenever a button is pressed.
	 */                                                                            
	/*==========================================================================*/
	
	public void actionPerformed( ActionEvent e) {
		Object o = e.getSource();
		if ( o == okButton) {
			gotoline();
		}
		else if ( o == cancelButton) {
			dispose();
		}
	} /* end-of-method actionPerformed                                             */
	
	/**
	 * Blank input is ignored with no message. On a bad entry the text is selected so the user can
	 * retype it at once.
	 */
	private void gotoline()
	{
		int num = 0;
		String lineNum = gotoEntry.getText();
		lineNum = lineNum.trim();
		
		if (lineNum.equals(""))
			return;
		
		try
		{
			// A value outside the int range also throws NumberFormatException and gets the same
			// message as non-numeric text.
			num = new Integer(lineNum).intValue();
		}
		catch(NumberFormatException e)
		{
			errorField.setText(m_props.getProperty("NumberReq.txt"));
			gotoEntry.requestFocus();
			gotoEntry.selectAll();
			return;
			
		}
		// Accepts only 1..maxPos, the count shown in the label.
		if ((num > 0) && (num <= maxPos))
		{
			gotoLine(num);
			return;
		}
		else
		{
			errorField.setText(Utils.formatMessage("BadLineNumber.txt", new Integer(maxPos).toString()));
			gotoEntry.requestFocus();
			gotoEntry.selectAll();
			return;
		}
		
	}
	
	/**
	 * Counts '\n' characters plus one. Empty text gives 1, and a trailing newline adds an empty
	 * last line, so "a\nb\n" gives 3. A lone '\r' does not start a line.
	 */
	public int getNumLines()
	{
		int numLines = 1;
		StringBuffer sb = new StringBuffer(editorPane.getText());
		for(int i = 0; i < sb.length(); i++)
		{
			if (sb.charAt(i) == '\n')
				numLines++;
				
		}
		return numLines;
	}
	
	/**
	 * Callers pass a line from 1 to getNumLines(). gotoline enforces that range before calling.
	 */
	public void gotoLine(int line)
	{
		int currentLineNum = 0;
		
		if (line <= 0)
			return;
		
		// Line 1 always starts at offset 0, so no scan is needed.
		if (line == 1)
		{
			setPos(0);
			return;
		}
		StringBuffer sb = new StringBuffer(editorPane.getText());
		int i = 0;
		int pos = 0;
		// The look-ahead below never reaches index 0, so a newline there is counted here.
		if (sb.length() > 0 && sb.charAt(0) == '\n')
			currentLineNum++;
		for (i= 0; i < sb.length(); i++)
		{
			if (currentLineNum == (line-1))
			{
				//found the beginning of our line, now go to it
				setPos(pos+1);
				return;
			}
			// A '\r' adds nothing to pos, so a CRLF ending moves the offset by one, the same as a
			// bare '\n'.
			if (sb.charAt(i) == '\r')
				pos--;
			// This looks one character ahead, so the newline is counted an iteration early. When
			// the count reaches line-1, i sits on that '\n', and pos+1 is the first character of
			// the target line. For "ab\ncd" and line 2, the result is setPos(3), which is 'c'.
			if (sb.charAt(i+1) == '\n')
				currentLineNum++;
			pos++;
		}
		
		//the above will not catch the last line in the document, so go to pos
		setPos(i-currentLineNum+1);
		return;
		
	}
	
	/**
	 * Focus goes to the pane so the caret is visible. An offset outside the document length throws
	 * IllegalArgumentException, which is printed here and leaves the caret where it was.
	 */
	public void setPos(int pos)
	{
		try
		{
			editorPane.requestFocus();
			editorPane.setCaretPosition(pos);
		}
		catch(IllegalArgumentException exc)
		{
			exc.printStackTrace();
		}
	}
}
