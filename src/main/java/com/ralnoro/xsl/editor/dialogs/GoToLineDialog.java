/*
 * Shows a small dialog that asks for a line number and moves the SourceEditorPane there when the
 * number lies between 1 and the line count read at construction. The constructor builds and lays
 * out the controls and places the dialog at the editor's top right or centred. It then attaches
 * the Escape handler to every component and finally makes itself visible. OK runs gotoline, which
 * reports bad input in the shared error field and keeps the dialog open; Cancel, Escape and the
 * window close button dispose it.
 */
package com.ralnoro.xsl.editor.dialogs;

import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.xsl.editor.SourceEditorPane;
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

public class GoToLineDialog
  extends ClientDialog
  implements ActionListener
{
  private static final long serialVersionUID = 1L;
  Properties m_props = com.ralnoro.xsl.editor.Utils.getProperties();
  
  private JPanel panel;
  private JLabel gotoLabel;
  private JTextField gotoEntry;
  private JButton okButton;
  private JButton cancelButton;
  
  private JTextField errorField;
  private JEditorPane editorPane;
  /**
   * The line count is read once in the constructor, so later edits change neither the accepted
   * range nor the prompt.
   */
  private int maxPos = 0;

  public GoToLineDialog(Frame parent, JEditorPane editorPane, JTextField errorField) {
    super(parent);
    
    this.editorPane = editorPane;
    this.errorField = errorField;
    // The pane must be a SourceEditorPane, or this cast throws ClassCastException; getNumLines
    // sets the upper bound.
    maxPos = ((SourceEditorPane)editorPane).getNumLines();

    panel = new JPanel();
    // The prompt includes the highest allowed line number.
    gotoLabel = new JLabel(com.ralnoro.xsl.editor.Utils.formatMessage("EnterLineNumber.txt", new Integer(maxPos).toString()));
    gotoEntry = new JTextField(25);
    okButton = new JButton(m_props.getProperty("Ok.txt"));
    cancelButton = new JButton(m_props.getProperty("Cancel.txt"));

    okButton.addActionListener(this);
    cancelButton.addActionListener(this);

    initComponents();
    setResizable(false);
    // Clears any message left from earlier.
    errorField.setText(" ");
    // Packed before the sizes below are read, so they reflect the laid-out dialog.
    pack();

    // place the dialog at the top right of the editor, or center it on the main frame
    Dimension size = this.getSize(); 
    Dimension screenSize = parent.getSize();

    Point start = null;
    try
    {
      // Example: an editor parent at screen x 100 with width 600 and a dialog width of 250 gives x
      // 450, at the editor's top. A negative x falls back to centring on the frame, and an editor
      // that is not on screen throws, which the catch handles with setLocationRelativeTo.
      start = editorPane.getParent().getLocationOnScreen();
      Dimension d = editorPane.getParent().getSize();
      Dimension dd = this.getSize();
      int xpos = start.x + (d.width - dd.width);
      
      if (xpos >= 0)
      {
        setLocation(xpos, start.y);
      }
      else
      {
        start = parent.getLocation();
        setLocation(start.x + screenSize.width/2 - size.width/2, start.y + screenSize.height/2 - size.height/2);
      }
    }
    catch(Exception e)
    {
      this.setLocationRelativeTo(parent);
    }

    // Runs after initComponents, so every nested component gets the handler and Escape works
    // wherever focus sits.
    addKeyListeners(this, new cKeyHandler());

    gotoEntry.requestFocus();

    // Shown last, once layout, position and listeners are in place.
    this.setVisible(true);
  }

  private void initComponents()
  {
    GridBagConstraints gbc = new GridBagConstraints();

    setTitle(m_props.getProperty("GoToLine.txt"));
    addWindowListener(new WindowAdapter()
                      {
                        public void windowClosing(WindowEvent event)
                        {
                          dispose();
                        }
                      });

    // Set up some accessibility information
    getAccessibleContext().setAccessibleDescription(m_props.getProperty("GoToLine.txt"));
    
    panel.setLayout(new GridBagLayout());

    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.insets = new Insets(5,5,5,5);
    gbc.gridx = 0;
    gbc.gridy = 0;
    panel.add(gotoLabel,gbc);


    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.insets = new Insets(5,5,5,5);
    gbc.gridx = 0;
    gbc.gridy = 1;
    panel.add(gotoEntry,gbc);

    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.insets = new Insets(5,5,5,5);
    gbc.gridx = 1;
    gbc.gridy = 0;
    panel.add(okButton,gbc);

    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.insets = new Insets(5,5,5,5);
    gbc.gridx = 1;
    gbc.gridy = 1;
    panel.add(cancelButton,gbc);

    getContentPane().add(panel);
  }
  /**
   * Handles only Escape, which disposes the dialog; other keys pass through.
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
      }
    }
  }

  /**
   * Recurses depth-first, so containers get the listener before their children.
   */
  protected void addKeyListeners(Container container, cKeyHandler keyHandler)
  {
    
    Component[] components = container.getComponents();
    int count = components.length;

    for (int index=0; index < count; index++)
    {
      components[index].addKeyListener(keyHandler);
      if (components[index] instanceof Container)
      {
        addKeyListeners((Container)components[index], keyHandler);
      }
    }
  }

  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    if (source == okButton)
    {
      gotoline();
    }
    else if (source == cancelButton)
    {
      dispose();
    }
  }

  private void gotoline()
  {
    int num = 0;
    String lineNum = gotoEntry.getText();
    lineNum = lineNum.trim();
    
    // Blank input is ignored without a message.
    if (lineNum.equals(""))
    {
      return;
    }

    try
    {
      // "12" gives 12, while "12a" throws NumberFormatException, shows the number-required message
      // and selects the entry for retyping.
      num = (new Integer(lineNum)).intValue();
    }
    catch (NumberFormatException e)
    {
      errorField.setText(m_props.getProperty("NumberReq.txt"));
      gotoEntry.requestFocus();
      gotoEntry.selectAll();
      return;
    }
    
    // The range is inclusive: with 40 lines, 40 is accepted and 0 and 41 are rejected.
    if ((num > 0) && (num <= maxPos))
    {
      ((SourceEditorPane)editorPane).gotoLine(num);
    }
    else
    {
      errorField.setText(com.ralnoro.xsl.editor.Utils.formatMessage("BadLineNumber.txt", new Integer(maxPos).toString()));
      gotoEntry.requestFocus();
      gotoEntry.selectAll();
    }
  }
}
