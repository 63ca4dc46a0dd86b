/*
 * Lets the user edit a stored connection's name, server, user and password in a dialog, and keeps
 * the edits only if they pass checks. OK runs doOK, which refuses a name already used by another
 * connection and writes the fields into the connection. Unless the password-prompt box is ticked,
 * doOK then opens and closes a server connection to test the values, and it restores the old
 * values if that fails. post shows the dialog and returns the okPressed flag, which only a
 * successful doOK sets. Caret updates keep OK disabled while the name or server is blank, and
 * Escape anywhere in the dialog closes it.
 */
package com.ralnoro.email.client.login;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailConnection;
import com.ralnoro.email.rmi.BulkEmailConnectionManager;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class EditConnectionDialog extends ClientDialog implements ActionListener,CaretListener {
  private static final long serialVersionUID = 1L;
  private JLabel m_header;
  private JLabel m_iconLabel; 
  private ImageIcon m_icon;
  private JLabel   m_server;
  private JTextField server_entry;
  private JLabel   m_userid;
  private JTextField userid_entry;
  private JLabel   m_password;
  private JPasswordField password_entry;
  private JLabel   m_name;
  private JTextField name_entry;
  
  private JButton  ok_button;
  private JButton  cancel_button; 
  
  private JPanel   button_panel;
  private JPanel   m_panel;
  private JCheckBox m_prompt = null;
  
  private Properties m_props = EmailServerClientUtils.getProperties();
  private BulkEmailConnectionManager m_mgr = null;

  /**
   * The connection being edited in place: doOK changes this object directly.
   */
  private BulkEmailConnection m_connection = null;
  /**
   * Set to true only by a successful doOK. It stays false after Cancel, Escape or a failed check,
   * and post returns it.
   */
  private boolean okPressed = false;
  
  /**
   * m_prompt is built before initialize because initialize registers this dialog as its listener.
   * The key handler is installed last so that it reaches every component already added to the
   * content pane.
   */
  public EditConnectionDialog(JDialog p,BulkEmailConnection c,BulkEmailConnectionManager mgr) {
    super(p,true);
    m_mgr = mgr;
    m_connection = c;
    m_prompt = new JCheckBox(m_props.getProperty("PasswordPrompt.txt"));
    initialize();
    layoutWidgets();
    getContentPane().add(m_panel);
    setSize(new java.awt.Dimension(450,280));
	getRootPane().setDefaultButton(ok_button);    
	setResizable(false);
	addKeyListeners(this,new cKeyHandler());
	setLocationRelativeTo(p);
  }
  
  protected void initialize() {
  	setTitle(EmailServerClientUtils.formatMessage("ConnectionEditTitle.txt",m_connection.getConnectionName()));
  	m_panel = new JPanel();
  	
    m_header = new JLabel(m_props.getProperty("ConnectionHeader.txt"));
    if (m_icon == null) {
       try {
          m_icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/BulkEmailServer.gif"));
       } catch (Exception e) {}
      }
    m_iconLabel = new JLabel(m_icon);
    
    m_name = new JLabel(m_props.getProperty("ConnectionName.txt"));
    name_entry = new JTextField();
    name_entry.addCaretListener(this);
    
    m_server = new JLabel(m_props.getProperty("ConnectionServer.txt"));
    server_entry = new JTextField();
    server_entry.addCaretListener(this);
  	
    m_userid = new JLabel(m_props.getProperty("CredentialUser.txt"));
    userid_entry = new JTextField();
    m_password = new JLabel(m_props.getProperty("CredentialPassword.txt"));
    password_entry = new JPasswordField();
    
    ok_button = new JButton(EmailServerClientUtils.okString());
    ok_button.addActionListener(this);
    
    cancel_button = new JButton(EmailServerClientUtils.cancelString());
    cancel_button.addActionListener(this);

    m_prompt.addActionListener(this);
    
    button_panel = new JPanel();
    // populate the widgets
    server_entry.setText(m_connection.getServer());
    userid_entry.setText(m_connection.getUser());
    password_entry.setText(m_connection.getPassword());
    name_entry.setText(m_connection.getConnectionName());
	// Each field starts with its whole text selected, so typing into it replaces the stored value.
	server_entry.selectAll();
	userid_entry.selectAll();
	password_entry.selectAll();
	name_entry.selectAll();
  }

  /**
   * Every action, including a click on the prompt checkbox, first syncs the password field:
   * ticking the box empties and disables it, and unticking re-enables it. After that, OK closes
   * the dialog only if doOK succeeds, and Cancel closes it without changes.
   */
  public void actionPerformed(ActionEvent e) {
  	// get the source of the event
  	Object source = e.getSource();
  	// respond to the event
	if (m_prompt.isSelected()) {
      password_entry.setText("");
      password_entry.setEnabled(false);
	} else {
	  password_entry.setEnabled(true);
	}
    if (source == ok_button) {
      if (doOK()) dispose();
    }
    else if (source == cancel_button) {
      dispose();
    }
  }
  
  protected void layoutWidgets() {
    GridBagConstraints c = new GridBagConstraints();
    
	/*
	 * Give both buttons the preferred width of the wider one so that
	 * they will appear consistent.
	 */
	Dimension ok_dim = ok_button.getPreferredSize();
	Dimension cancel_dim = cancel_button.getPreferredSize();
	// With OK 60 wide and Cancel 80, OK takes Cancel's whole preferred size of 80. When the widths
	// are equal, the else branch copies Cancel's size onto OK.
	if (ok_dim.getWidth() > cancel_dim.getWidth()) {
	  cancel_button.setPreferredSize(ok_dim);
	} else {
	  ok_button.setPreferredSize(cancel_dim);
	}
    button_panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    button_panel.add(ok_button); button_panel.add(cancel_button);
    
    m_panel.setLayout(new GridBagLayout());
    
    // The icon sits in column 0 and spans five rows. Labels go in column 1 with their fields in
    // column 2, from row 2 to row 5, so row 1 is left empty below the header.
    c.weightx = 0.3;
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 5;
    c.anchor = GridBagConstraints.CENTER;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(5,10,5,10);
    m_panel.add(m_iconLabel, c);
    
    c.weightx = 1.0;
    c.gridx = 1;
    c.gridy = 0;
    c.gridwidth = 3;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(15,0,10,0);
    m_panel.add(m_header, c);

    c.weightx = 0.3;
    c.gridx = 1;
    c.gridy = 2;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(5,0,5,0);
    m_panel.add(m_name, c);

    c.weightx = 1.0;
    c.gridx = 2;
    c.gridy = 2;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    // Each field is padded on the right by the icon's width, matching the space the icon takes on
    // the left.
    c.insets = new Insets(5,0,5,m_icon.getIconWidth());
    m_panel.add(name_entry, c);

    c.weightx = 0.3;
    c.gridx = 1;
    c.gridy = 3;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(5,0,5,0);
    m_panel.add(m_server, c);

    c.weightx = 1.0;
    c.gridx = 2;
    c.gridy = 3;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(5,0,5,m_icon.getIconWidth());
    m_panel.add(server_entry, c);
    
    c.weightx = 0.3;
    c.gridx = 1;
    c.gridy = 4;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(5,0,5,0);
    m_panel.add(m_userid, c);

    c.weightx = 1.0;
    c.gridx =2;
    c.gridy = 4;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(5,0,5,m_icon.getIconWidth());
    m_panel.add(userid_entry, c);
    
    c.weightx = 0.3;
    c.gridx = 1;
    c.gridy = 5;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(5,0,5,0);
    m_panel.add(m_password, c);

    c.weightx = 1.0;
    c.gridx = 2;
    c.gridy = 5;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(5,0,5,m_icon.getIconWidth());
    m_panel.add(password_entry, c);

    c.weightx = 0.3;
    c.gridx = 1;
    c.gridy = 6;
    c.gridwidth = 2;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(5,0,5,0);
    // The prompt checkbox, and below it the right-aligned button row, span columns 1 and 2 under
    // the fields.
    m_panel.add(m_prompt, c);
    
    c.weightx = 1.0;
    c.gridx = 1;
    c.gridy = 7;
    c.gridwidth = 2;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.EAST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(5,0,5,m_icon.getIconWidth());
    m_panel.add(button_panel, c);

    m_panel.validate();
  }
  
  /*
   * Key listener code
   */

  protected class cKeyHandler extends KeyAdapter {
      /**
       * Escape hides and disposes the dialog without touching okPressed, so it acts like Cancel
       * and post returns false.
       */
      public void keyPressed( KeyEvent e ) {
	  int eKeyCode = e.getKeyCode();
	  switch (eKeyCode)
	{
	  case KeyEvent.VK_ESCAPE:
	      setVisible( false );
	      dispose();
	      break;
	  default:
	      break;
	}
    }
  }
  
  /**
   * Walks the component tree recursively from the dialog, so every nested panel and field gets the
   * handler and Escape works wherever the focus is. Components added after this call are not
   * covered.
   */
  protected void addKeyListeners( Container container, cKeyHandler keyHandler ) {
    Component[] aComps = container.getComponents();
    int nComps = aComps.length;
    for ( int iComp=0; iComp<nComps; iComp++ ) {
      aComps[iComp].addKeyListener( keyHandler );
      if(aComps[iComp] instanceof Container)
         addKeyListeners((Container)aComps[iComp],keyHandler);
    }
  }

  protected boolean doOK() {
    try {
      String new_name = name_entry.getText().trim();
      String cur_name = m_connection.getConnectionName().trim();
	  // With the prompt box ticked, the password field is emptied so that an empty password is
	  // stored.
	  if (m_prompt.isSelected()) {
		password_entry.setText("");
	  }
      // Names are compared case-insensitively after trimming. Renaming Prod to PROD therefore
      // skips the existence check, while renaming to another connection's name is refused and
      // leaves the dialog open.
      if (!new_name.equalsIgnoreCase(cur_name) && m_mgr.connectionExists(new_name)) {
		String m = EmailServerClientUtils.formatMessage("ConnectionExists.txt",new_name);
		JOptionPane.showMessageDialog(this,m,EmailServerClientUtils.errorString(),JOptionPane.ERROR_MESSAGE);
		return false;
      }
      // The connection is updated before verification with the untrimmed values. A failed check
      // returns false and restores the previous values.
      String old_name = m_connection.getConnectionName();
      String old_server = m_connection.getServer();
      String old_user = m_connection.getUser();
      String old_password = m_connection.getPassword();
      m_connection.setConnectionName(name_entry.getText());
      m_connection.setServer(server_entry.getText());
      m_connection.setUser(userid_entry.getText());
      m_connection.setPassword(new String(password_entry.getPassword()));
      try {
    	/*
    	 * Verify the credentials unless the password is prompted for.
    	 */
      	if (m_prompt.isSelected()) {
      		okPressed = true;
      	} else {
      		BulkEmailServer tmpcon = BulkEmailClientConnectionFactory.getServerConnection(m_connection.getServer(),m_connection.getUser(),m_connection.getPassword(),false);
      		tmpcon.close();
      		okPressed = true;
      	}
      } catch (Exception e) {
		  m_connection.setConnectionName(old_name);
		  m_connection.setServer(old_server);
		  m_connection.setUser(old_user);
		  m_connection.setPassword(old_password);
		  EmailServerClientUtils.postExceptionDialog(this,e);
		  return false;
	  }
    } catch (Exception e) {e.printStackTrace();}
    return okPressed;
  }
  
  /**
   * Shows the dialog and then returns okPressed, which tells the caller whether the connection was
   * changed.
   */
  public boolean post() {
    show();
    return okPressed;  	
  }

  /**
   * Only the name and server fields carry this caret listener, so the user and password fields
   * never affect whether OK is enabled. A blank or whitespace-only name or server disables it.
   */
  public void caretUpdate(CaretEvent e) { 
    try {	
      String name = name_entry.getText();
      String server = server_entry.getText();
      if (name == null || server == null || server.trim().length() == 0 || name.trim().length() == 0) {
        ok_button.setEnabled(false);
      } else {
        ok_button.setEnabled(true);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
}
