/*
 * Shows an exception in a modal error dialog. A label holds the root message and a collapsed
 * details pane holds the full stack trace. Each constructor loads the icon and builds the
 * components through initComponents, which also fills the trace through populate. It then sizes
 * the dialog, centers it over the parent or the screen, wires Escape on every descendant and calls
 * setVisible(true), so the modal show blocks the caller until the dialog is disposed.
 * postExceptionDialog picks the parent by walking up from any component, and actionPerformed uses
 * toggledOn to track whether the details are expanded.
 */
package com.ralnoro.visuals.common;

import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

public class ExceptionDialog extends ClientDialog implements ActionListener 
{

  private static final long serialVersionUID = 1L;
  /**
   * Supplies the localized texts looked up by key, such as the unknown-error and details button
   * labels.
   */
  Properties m_props = Utils.getProperties();
  private javax.swing.JPanel topPanel = null;
  private javax.swing.JPanel mainPanel = null;
  private javax.swing.JLabel errorLabel = null;
  private javax.swing.JLabel iconLabel = null;
  private javax.swing.JEditorPane detailsArea = null;
  private javax.swing.JScrollPane detailsPane = null;
  private javax.swing.ImageIcon m_icon = null;
  private javax.swing.JButton okButton = null;
  private javax.swing.JButton detailsButton = null;
  private javax.swing.JPanel buttonPanel = null;
  private Exception exception = null;
  /**
   * False while the details pane is collapsed; each Details click flips it.
   */
  private boolean toggledOn = false;


  public ExceptionDialog(Dialog parent, Exception e)
  {
    super(parent);
    this.exception = e;
    setModal(true);

    // If the icon fails to load, the exception is swallowed and m_icon stays null, so iconLabel
    // shows no image.
    if ( m_icon == null) {
    try {
      m_icon = new javax.swing.ImageIcon(
          XMLUtility.urlFromFile("com/ralnoro/visuals/common/res/Interrupt.gif"));
    } catch (Exception error) {
    }
    }

    
    // initComponents must run first because it creates okButton, and pack must run before
    // positioning because the centering uses the packed size.
    initComponents();
    getRootPane().setDefaultButton(okButton);
    setResizable(false);
    pack();

    // Centers on the parent, e.g. parent at (100,50) sized 800x600 and dialog 400x200 gives
    // x=100+400-200=300, y=50+300-100=250; a parent at x <= 0 or a null parent falls back to
    // screen centering.
    if (parent != null
        &&  parent.getLocation().getX()>0) {
      Point start = parent.getLocation();
      Dimension screenSize = parent.getSize();
      Dimension size = this.getSize();
      setLocation(start.x+screenSize.width / 2 - size.width / 2, start.y+screenSize.height / 2 - size.height / 2);
    }
    else {
      setLocationRelativeTo(null);
    }

    // Only components that exist now receive the handler, so this must follow initComponents.
    addKeyListeners(this, new cKeyHandler());

    setVisible(true);
  }


  /**
   * Same steps as the Dialog constructor; keep the two in step when changing either.
   */
  public ExceptionDialog(Frame parent, Exception e)
  {
    super(parent);
    this.exception = e;
    setModal(true);

    if ( m_icon == null) {
    try {
      m_icon = new javax.swing.ImageIcon(
          XMLUtility.urlFromFile("com/ralnoro/visuals/common/res/Interrupt.gif"));
    } catch (Exception error) {
    }
    }


    initComponents();
    getRootPane().setDefaultButton(okButton);
    setResizable(false);
    pack();

    if (parent != null
        &&  parent.getLocation().getX()>0) {
      Point start = parent.getLocation();
      Dimension screenSize = parent.getSize();
      Dimension size = this.getSize();
      setLocation(start.x+screenSize.width / 2 - size.width / 2, start.y+screenSize.height / 2 - size.height / 2);
    }
    else {
      setLocationRelativeTo(null);
    }

    addKeyListeners(this, new cKeyHandler());

    setVisible(true);
  }

  /**
   * Prefers the nearest Dialog ancestor, else the nearest JFrame; with neither, null is passed to
   * the Frame constructor, which then centers on the screen.
   */
  public static void postExceptionDialog(Component c, Exception e)
  {
    Dialog d = getParentDialog(c);
    Frame f = null;
    if (d==null) {
      f = getParentFrame(c);
    }

    if ( d != null) {
      new ExceptionDialog(d, e);
    }
    else {
      new ExceptionDialog(f, e);
    }
  }


  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() {

    topPanel = new javax.swing.JPanel();
    mainPanel = new javax.swing.JPanel(new java.awt.BorderLayout());
    java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();

    setTitle(Utils.errorString());
    addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent evt) {
        dispose();
      }
    });

    String emsg = "";
    try {
      emsg = Utils.getOriginatingException(exception);
    }
    catch (Exception e) {
    }
    
    // A blank or null message, or a lookup failure, falls back to the UnknownError.txt text;
    // otherwise the message is HTML-escaped for the label.
    if ( emsg == null  ||  emsg.trim().length() == 0) {
      emsg = m_props.getProperty("UnknownError.txt");
    }
    else {
      // '&' is escaped first; doing it later would turn the "&gt;" and "&lt;" just produced into
      // "&amp;gt;" and "&amp;lt;".
      emsg = emsg.replaceAll("&","&amp;");
      emsg = emsg.replaceAll(">","&gt;");
      emsg = emsg.replaceAll("<","&lt;");

    }
    
    // The 1024-character cap is applied after escaping, so it counts the escaped characters.
    if ( emsg.length() > 1024 ) {
      emsg = emsg.substring(0, 1024);
    }


    String errorString = Utils.formatMessage("ExceptionLabel.txt", emsg);
    errorLabel = new javax.swing.JLabel(errorString);

    java.awt.FontMetrics metrics = errorLabel.getFontMetrics(errorLabel.getFont());
    int cellheight = metrics.getAscent() + metrics.getDescent();

    String tmsg = m_props.getProperty("ExceptionLabel.txt");
    int len = tmsg.length();
    // Average character width of the ExceptionLabel.txt template; the property must be present and
    // non-empty because its length is the divisor.
    int cellwidth = metrics.charsWidth( tmsg.toCharArray(), 0, len)/len;

    // Integer division happens before the Double, e.g. cellwidth 7 gives 350/7=50 characters per
    // line; a 120-character errorString gives 120/50=2, plus 1 is 3, then the increment makes 4
    // lines, and the height is cellheight*7.
    Double charsPerLineD = new Double(350/cellwidth);
    int charsPerLine = charsPerLineD.intValue();
    Double numberOfLinesNeededD = new Double( errorString.length()/charsPerLine );
    int numberOfLinesNeeded = numberOfLinesNeededD.intValue() + 1;
    
    //Determine how many lines of text the ExceptionLabel will have.
    //  3 empty lines, need the name of the exception on the label.
    numberOfLinesNeeded++;
    
    int height = cellheight*(3+numberOfLinesNeeded);

    // The 350 width must match the 350 used above to estimate the characters per line.
    errorLabel.setPreferredSize(new java.awt.Dimension(350, height));
    errorLabel.setMinimumSize(new java.awt.Dimension(350, 60));

    iconLabel = new javax.swing.JLabel(m_icon);
    detailsArea = new javax.swing.JEditorPane();
    detailsArea.setEditable(false);
    detailsPane = new javax.swing.JScrollPane(detailsArea);
    okButton = new javax.swing.JButton(Utils.okString());
    detailsButton = new javax.swing.JButton(m_props.getProperty("Details1.txt"));
    buttonPanel = new javax.swing.JPanel();
    buttonPanel.setLayout(new java.awt.GridBagLayout());

    // OK and Details are stacked in one column, rows 0 and 1.
    gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new java.awt.Insets(0,0,0,0);
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
    buttonPanel.add(okButton, gbc);

    gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new java.awt.Insets(0,0,0,0);
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
    buttonPanel.add(detailsButton, gbc);

    getAccessibleContext().setAccessibleDescription(Utils.errorString());

    topPanel.setLayout(new java.awt.GridBagLayout());

    // The top row is laid out as the icon in column 0, the message in column 1, and the button
    // column in column 2 spanning two rows.
    gbc.fill = java.awt.GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new java.awt.Insets(10,15,0,10);
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
    topPanel.add(iconLabel, gbc);

    gbc.fill = java.awt.GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new java.awt.Insets(10,10,10,10);
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
    topPanel.add(errorLabel, gbc);

    gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1;
    gbc.gridheight = 2;
    gbc.insets = new java.awt.Insets(10,0,10,10);
    gbc.gridx = 2;
    gbc.gridy = 0;
    gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
    topPanel.add(buttonPanel, gbc);

    // The details pane sits in CENTER, so when pack runs only that region grows or shrinks as the
    // details are toggled.
    mainPanel.add(topPanel, java.awt.BorderLayout.PAGE_START);
    mainPanel.add(detailsPane, java.awt.BorderLayout.CENTER);

    okButton.addActionListener(this);
    detailsButton.addActionListener(this);

    getContentPane().add(mainPanel);

    populate();
    // A zero preferred size keeps the details collapsed for the constructor's first pack; the pane
    // is not hidden, only given no space.
    detailsPane.setPreferredSize(new Dimension(0,0));
    getRootPane().setDefaultButton(okButton);
  }


  /**
   * Prints the stack trace into a buffer, inserts an extra line break after the first line so a
   * blank line separates the exception's own line from the frames, and turns tabs into four spaces
   * for the editor pane.
   */
  private void populate()
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    exception.printStackTrace(pw);
    StringBuffer b = sw.getBuffer();
    int pos = b.indexOf("\n");
    b.insert(pos, "\n");
    // getBuffer returns the same buffer b that was just modified, so the inserted line break is
    // included.
    String value = sw.getBuffer().toString();
    value = value.replaceAll("\t", "    ");
    detailsArea.setText(value);
    detailsArea.setCaretPosition(0);
  }


  /**
   * OK disposes the dialog; Details flips toggledOn, switches the button text and preferred size,
   * and repacks so the dialog resizes.
   */
  public void actionPerformed(java.awt.event.ActionEvent e)
  {
    if ( e.getSource() == okButton) {
      dispose();
    }
    else if ( e.getSource() == detailsButton ) {
      toggledOn = !toggledOn;

      if ( toggledOn ) {
        detailsPane.setVisible(true);
        detailsButton.setText( m_props.getProperty("Details2.txt"));
        detailsPane.setPreferredSize(new Dimension(300, 250) );
        pack();
      }
      else {
        detailsPane.setVisible(false);
        detailsButton.setText( m_props.getProperty("Details1.txt"));
        detailsPane.setPreferredSize(new Dimension(0, 0) );
        pack();
      }
    }
  }


  /**
   * Disposes the dialog on Escape and ignores every other key.
   */
  protected class cKeyHandler extends KeyAdapter
  {
    public void keyPressed(KeyEvent e)
    {
      int eKeyCode = e.getKeyCode();

      switch (eKeyCode) {

        case KeyEvent.VK_ESCAPE:
          dispose();
          break;

        default:
          break;

      }//end:switch

    }
  }


  /**
   * Recurses depth first through the container tree, sharing one handler instance; components
   * added later are not covered.
   */
  protected void addKeyListeners(Container container, cKeyHandler keyHandler)
  {
    Component[] aComps = container.getComponents();
    Component comp;
    int nComps = aComps.length;
    for (int iComp = 0; iComp < nComps; iComp++) {
      comp = aComps[iComp];

      comp.addKeyListener(keyHandler);

      if (comp instanceof Container) {
        addKeyListeners((Container) comp, keyHandler);
      }
    }
  }


  /**
   * Returns the first Dialog found walking up the getParent chain, starting with comp itself, or
   * null if there is none or comp is null.
   */
  public static Dialog getParentDialog(Component comp)
  {
    Dialog parentDialog = null;
    Component parent = comp;

    while (parent != null)
    {
      if (parent instanceof Dialog)
      {
        parentDialog = (Dialog)parent;
        parent = null;
      }
      else
      {
        parent = parent.getParent();
      }
    }
    return parentDialog;
  }


  /**
   * Same walk as getParentDialog, but matches only JFrame, so a plain AWT Frame ancestor is
   * skipped and yields null.
   */
  public static javax.swing.JFrame getParentFrame(Component comp)
  {
    javax.swing.JFrame parentFrame = null;
    Component parent = comp;

    while (parent != null)
    {
      if (parent instanceof javax.swing.JFrame)
      {
        parentFrame = (javax.swing.JFrame)parent;
        parent = null;
      }
      else
      {
        parent = parent.getParent();
      }
    }
    return parentFrame;
  }



}
