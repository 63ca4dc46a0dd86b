package com.ralnoro.email.client.asp;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.asp.AspParameter;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal editor for a single AspParameter. Edits are written straight into the object passed to the
 * constructor, and only when OK passes the name, label and duplicate checks.
 */
public class ParmPropertiesDialog extends ClientDialog 
implements Serializable, ActionListener {

  private static final long serialVersionUID = 1L;
  private JButton okBtn = null;
  private JButton cancelBtn = null;
  private Properties m_props = EmailServerClientUtils.getProperties();
  private AspParameter m_parm = null;
  private JLabel m_header = null;
  private JLabel m_name_label = null;
  private JLabel m_label_label = null;
  private JLabel m_defval_label = null;
  private JTextField m_name_entry = null;
  private JTextField m_label_entry = null;
  private JTextField m_defval_entry = null;
  private JCheckBox m_required_chkbox = null;
  private JCheckBox m_password_chkbox = null;
  private JCheckBox m_addressVar_chkbox = null;
  private JCheckBox m_wap_chkbox = null;
  
  // Indicates whether or not this dialog was launched from the 
  // administrative server-side ASP parameter panel.
  private boolean m_admin = false;
  
  // Contains existing parameters for this provider.
  // Used to check for duplicates.
  private Vector m_parms = null;
  
  // Tracks whether OK button was pressed or not
  private boolean okPressed = false;

  
  /**
   * 
   * @param parent
   * @param parm
   * @param parms The parameters defined for this provider.
   * @param isAdmin
   */
  public ParmPropertiesDialog(JFrame parent, AspParameter parm, Vector parms,
              boolean isAdmin) {
    super(parent);
    m_parm = parm;
    m_admin = isAdmin;
    m_parms = parms;
    initWindow();
    populate();
  }


  /**
   * 
   * @param parent
   * @param parm
   * @param parms The parameters defined for this provider.
   * @param isAdmin
   */
  public ParmPropertiesDialog(Dialog parent, AspParameter parm, Vector parms,
                              boolean isAdmin) {
      super(parent);
      setModal(true);
      m_parm = parm;
      m_admin = isAdmin;
      m_parms = parms;
      initWindow();
      // populate must follow initWindow because it writes into the fields and checkboxes that
      // initWindow creates.
      populate();
  }
  
  
  /**
   * Builds the widgets and layout of the dialog.
   */
  private void initWindow() {
    setResizable(false);
    setModal(true);
    EmailServerClientUtils.setLookAndFeel(this);
    
    // Create OK and Cancel buttons
    JPanel buttonPanel = new JPanel();
    
    okBtn = new JButton(m_props.getProperty("OK.txt"));
    cancelBtn = new JButton(m_props.getProperty("Cancel.txt"));

    // Both buttons take the wider preferred size, so OK and Cancel have equal widths whatever the
    // lengths of their property texts.
    Dimension ok_dim = okBtn.getPreferredSize();
    Dimension cancel_dim = cancelBtn.getPreferredSize();

    if (ok_dim.getWidth() > cancel_dim.getWidth()) {
      cancelBtn.setPreferredSize(ok_dim);
    }
    else {
      okBtn.setPreferredSize(cancel_dim);
    }

    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.add(okBtn);
    buttonPanel.add(cancelBtn);
    
    // Add listeners for button press events
    okBtn.addActionListener(this);
    cancelBtn.addActionListener(this);
    
    m_header = new JLabel(m_props.getProperty("SpecifyParameterProps.txt"));
    m_name_label = new JLabel(m_props.getProperty("GeneralName.txt"));
    m_label_label = new JLabel(m_props.getProperty("Label.txt"));
    m_defval_label = new JLabel(m_props.getProperty("DefVal.txt"));
    m_name_entry = new JTextField();
    m_label_entry = new JTextField();
    m_defval_entry = new JTextField();
    m_required_chkbox = new JCheckBox(m_props.getProperty("ParmIsRequired.txt"));
    m_password_chkbox = new JCheckBox(m_props.getProperty("ParmIsPassword.txt"));
    m_addressVar_chkbox 
      = new JCheckBox(m_props.getProperty("ParmIsAddress.txt"));
    m_wap_chkbox = new JCheckBox(m_props.getProperty("WapUrlLong.txt"));
    
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();

    // Cells holding the header and entry fields get weight 10 against 1.0 for the label column, so
    // most extra width goes to the entry fields.
    int heavy = 10;
    int row   = 0;
    int sideMargins = 20;
    
    // Row 1, column 0
    c.weightx = heavy;
    c.gridx = 0;
    c.gridy = row;
    c.gridwidth = 3;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(10, sideMargins, 0, sideMargins);
    panel.add(m_header, c);
    
    // Row 2, column 0
    ++row;
    c.weightx = 1.0;
    c.gridx = 0;
    c.gridy = row;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, sideMargins, 0, 10);
    panel.add(m_name_label, c);
    
    // Row 2, column 1
    c.weightx = 1.0;
    c.gridx = 1;
    c.gridy = row;
    c.gridwidth = 2;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weightx = heavy;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 0, 0, sideMargins);
    panel.add(m_name_entry, c);
    
    // Row 3, column 0
    ++row;
    c.weightx = 1.0;
    c.gridx = 0;
    c.gridy = row;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, sideMargins, 0, 10);
    panel.add(m_label_label, c);
    
    // Row 3, column 1
    c.weightx = heavy;
    c.gridx = 1;
    c.gridy = row;
    c.gridwidth = 2;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 0, 0, sideMargins);
    panel.add(m_label_entry, c);
    
    // Row 4, column 0
    ++row;
    c.weightx = 1.0;
    c.gridx = 0;
    c.gridy = row;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, sideMargins, 0, 10);
    panel.add(m_defval_label, c);
    
    // Row 4, column 1
    c.weightx = heavy;
    c.gridx = 1;
    c.gridy = row;
    c.gridwidth = 2;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 0, 0, sideMargins);
    panel.add(m_defval_entry, c);
    
    // Row 5, column 0
    ++row;
    c.weightx = heavy;
    c.gridx = 0;
    c.gridy = row;
    c.gridwidth = 4;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, sideMargins, 0, sideMargins);
    panel.add(m_required_chkbox, c);
    
    // If the dialog was called from the administrative (i.e., server-side)
    // interface, show the password checkbox but not the WAP URL and
    // Address Variable options.
    // If the dialog was called from the client, show the WAP URL and
    // Address Variable options instead of the password checkbox.
    if(m_admin) {
      // Row 6, column 0
      ++row;
      c.weightx = heavy;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 4;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(0, sideMargins, 0, sideMargins);
      panel.add(m_password_chkbox, c);
    }
    else {
      // Row 6, column 0
      ++row;
      c.weightx = heavy;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 4;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(0, sideMargins, 0, sideMargins);
      panel.add(m_addressVar_chkbox, c);
      
      // Row 7, column 0
      ++row;
      c.weightx = heavy;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 4;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(0, sideMargins, 0, sideMargins);
      panel.add(m_wap_chkbox, c);
    }
    
    Container contentPane = getContentPane();
    contentPane.add(panel, BorderLayout.CENTER);
    contentPane.add(buttonPanel, BorderLayout.SOUTH);
    
    // Set window name
    setWindowTitle();
    
    // The size is fixed and the dialog is not resizable. The client layout has one more row than
    // the admin layout but gets the same height.
    setSize(400, 325);
    
    // Center the dialog
    EmailServerClientUtils.centerDialog(this);
    
    // Add listeners to listen for keystrokes - pressing Escape
    // closes the dialog
    addKeyListeners( this, new cKeyHandler() );
    
    // Pressing Enter presses the OK button.
    getRootPane().setDefaultButton(okBtn);
    
    // Intercept use of the X window close button - don't respond ever
    addWindowListener(
      new WindowAdapter() {
        // Escape and the buttons still close the dialog. This handler only keeps the window's own
        // close request from doing anything here.
        public void windowClosing(WindowEvent e) {
          // Disallow user from closing the dialog - only the OK and Cancel
          // buttons work.
        }
    });
  }
  
  /**
   * Fill in the fields of the dialog with the values from the
   * AspParameter object.
   */
  private void populate() {
    // If a getter throws, filling stops at that field. The fields after it keep their empty or
    // unchecked defaults.
    try {
      m_defval_entry.setText(m_parm.getDefaultValue());
      m_label_entry.setText(m_parm.getLabel());
      m_name_entry.setText(m_parm.getName());
      // Every checkbox is filled, including those not shown in this mode. doOK writes all four
      // flags back, so hidden flags keep their old values.
      m_addressVar_chkbox.setSelected(m_parm.isAddressVar());
      m_password_chkbox.setSelected(m_parm.isPassword());
      m_required_chkbox.setSelected(m_parm.isRequired());
      m_wap_chkbox.setSelected(m_parm.isWapUrl());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets the title of the window
   */
  private void setWindowTitle() {
    try {
      setTitle(m_props.getProperty("ParameterPropertiesEditor.txt"));
    }
    catch(Exception e) {
      // ignore - the dialog is left without a title
    }
  }

  /**
   * Handle button press events
   */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == okBtn) {
      doOK();
    }
    else if (source == cancelBtn) {
      // Cancel leaves the parameter untouched, and post returns false.
      okPressed = false;
      this.setVisible(false);
      this.dispose();
    }
  }
  
  /**
   * Define a handler for keystroke events
   */
  protected class cKeyHandler extends KeyAdapter { 
    /**
     * Escape does not touch okPressed. It is only set to true just before OK closes the dialog, so
     * here it is false and post reports the same result as Cancel.
     */
    public void keyPressed(KeyEvent e) {
      int eKeyCode = e.getKeyCode(); 
    
      switch (eKeyCode) {
        case KeyEvent.VK_ESCAPE : {
          // The user had pressed the ESCape key -
          // close the dialog
          ParmPropertiesDialog.this.setVisible(false);
          ParmPropertiesDialog.this.dispose();
          break;
        }
      }
    }
  }
  
  /**
   * Recursively adds an instance of a cKeyHandler to the components
   * of a container  (this instance is added to containers, non-containers,
   * and non-containers that are in containers).
   */
  protected void addKeyListeners( Container container, cKeyHandler keyHandler ) {
    // Key events go to the focused component, not the dialog, so every descendant gets the same
    // handler. Components added after this call get none.
    Component aComps[] = container.getComponents();
    int nComps = aComps.length;
    for ( int iComp = 0; iComp < nComps; iComp++ ) {
      aComps[iComp].addKeyListener( keyHandler );
      if ( aComps[iComp] instanceof Container ) {
        addKeyListeners( (Container)aComps[iComp], keyHandler );
      }
    }
  }
  
  /**
   * Tests whether the passed name is already present in the list
   * of parameters currently defined for this provider.
   * @param name
   * @return true if name is found in the list of provider parameters.  Note that if
   * the parameter found is the same instance as was passed in to this object's
   * constructor, then it is OK - don't indicate a duplicate was found.
   */
  private boolean isDupName(String name) {
    // A null list means there is nothing to compare against, so no name counts as a duplicate.
    if(m_parms==null) return false;
    for(int i=0; i<m_parms.size(); i++) {
      AspParameter p = (AspParameter)m_parms.get(i);
      try {
        String parmName = p.getName();
        // The comparison ignores case, so "Rate" and "RATE" collide. An entry whose getName throws
        // is printed and skipped.
        if(parmName.equalsIgnoreCase(name)) {
          // The parameter being edited matches its own name. Skipping it lets an edit that keeps
          // the name pass.
          if(p==m_parm) continue;
          return true;
        }
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }
    return false;
  }
  
  /**
   * Invoked when OK button is pressed.
   */
  private void doOK() {
    // A name of only whitespace counts as empty. The trimmed text is what gets stored.
    if(m_name_entry.getText().trim().length()==0) {
      JOptionPane.showMessageDialog(
        this,
        m_props.getProperty("SpecifyParmName.txt"),
        m_props.getProperty("ParmNameRequired.txt"),
        JOptionPane.ERROR_MESSAGE);
      return;
    }
    if(m_label_entry.getText().trim().length()==0) {
      JOptionPane.showMessageDialog(
        this,
        m_props.getProperty("SpecifyLabel.txt"),
        m_props.getProperty("LabelRequired.txt"),
        JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    // Check for a duplicate name entry
    if(isDupName(m_name_entry.getText().trim())) {
      JOptionPane.showMessageDialog(
        this,
        EmailServerClientUtils.formatMessage(
          "DupParm.txt", m_name_entry.getText().trim()),
        m_props.getProperty("DuplicateParm.txt"),
        JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    // If a setter throws, the earlier setters have already changed m_parm, okPressed stays false,
    // and the dialog still closes.
    try {
      // Set the values on the m_parm object.  This is the same object
      // that is passed into this dialog, so the caller sees the changes.
      m_parm.setDefaultValue(this.m_defval_entry.getText().trim());
      m_parm.setIsWapUrl(this.m_wap_chkbox.isSelected());
      m_parm.setIsAddressVar(this.m_addressVar_chkbox.isSelected());
      m_parm.setIsPassword(this.m_password_chkbox.isSelected());
      m_parm.setIsRequired(this.m_required_chkbox.isSelected());
      m_parm.setLabel(this.m_label_entry.getText().trim());
      m_parm.setName(this.m_name_entry.getText().trim());
      
      // Set only after every setter has succeeded.
      okPressed = true;
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    this.setVisible(false);
    this.dispose();
    
  }
  
  
  /**
   * @return true if the OK button was pressed, false otherwise.
   */
  public boolean post() {
    // Both constructors make the dialog modal, so show blocks until the dialog closes, and
    // okPressed is read only after that.
    show();
    return okPressed;
  }

}
