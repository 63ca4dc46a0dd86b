/*
 * A dialog that lets the user either define a new bulk email server connection or pick a saved
 * one, then opens it through BulkEmailClientConnectionFactory. Saved connections live in the
 * Vector returned by the shared connection manager. populate refills the combo box from that
 * Vector, and the edit, delete and new-connection paths change the Vector in place and then pass
 * it back to setConnections. getConnection is the entry point: it can open a default connection
 * without showing the dialog, or show the dialog and return what validateData stored in
 * m_connection.
 */
package com.ralnoro.email.client.login;

import com.ralnoro.email.client.BulkEmailDialog;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailConnection;
import com.ralnoro.email.rmi.BulkEmailConnectionManager;
import com.ralnoro.email.rmi.BulkEmailConnectionManagerFactory;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.WAPanel;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

public class EmailServerConnectDialog extends BulkEmailDialog {
  
  private static final long  serialVersionUID  = 1L;

  /**
   * Kept so the anonymous listeners below can pass the dialog as parent, since inside them "this"
   * is the listener.
   */
  private JDialog m_me = this;
  
  protected JLabel       m_lblNewImage;
  protected JRadioButton m_radNew;
  protected JRadioButton m_radOpen;
  protected JComboBox    m_connection_combo;

  protected JButton      m_btnEdit;
  protected JButton      m_btnDelete;
  protected JCheckBox    m_cbReload;
  
  /**
   * Result slot: validateData and getConnection store the opened server here, and null means
   * nothing was opened.
   */
  private BulkEmailServer m_connection = null;
  
  /**
   * Shared manager whose getConnections Vector is changed in place by the handlers below, so the
   * combo box must be refilled after each change.
   */
  private BulkEmailConnectionManager m_mgr = BulkEmailConnectionManagerFactory.getConnectionManager();

  protected ComboActionListener  m_ComboActionListener;

  /**
   * Localized labels and messages are all looked up by key in these properties.
   */
  protected static Properties bundle = EmailServerClientUtils.getProperties();

  public EmailServerConnectDialog( Frame parent ) {
    super( parent, true );
    initialize();
  }

  public EmailServerConnectDialog( Dialog parent ) {
    super( parent, true );
    initialize();
  }

  public EmailServerConnectDialog() {
    super((Dialog)null, true);
    initialize();
  }

  // widget construction
  @Override
  @SuppressWarnings("unchecked")
  protected void initialize() {

    // Execute the initialization of the superclass.
    super.initialize();

    // Hide the help button.
    m_btnHelp.setVisible( false );

    updateButtonsPanel();

    setTitle( bundle.getProperty("ConnectionDialogTitle.txt") );
    
    ImageIcon ic = null;
    // If the image resource cannot be resolved, an empty label is used so the layout still has a
    // component in that cell.
    try {
      ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/BulkEmailServer.gif")); //$NON-NLS-1$
      m_lblNewImage = new JLabel( ic );
    } catch ( Exception e ) {
      m_lblNewImage = new JLabel( "" );
    }
    
    m_radNew = new JRadioButton( bundle.getProperty("NewConnection.txt") );

    m_radOpen = new JRadioButton( bundle.getProperty("ExistingConnection.txt") );
    m_connection_combo = new JComboBox();

    m_btnEdit = new JButton( bundle.getProperty("ConnectionEdit.txt") );
    m_btnDelete = new JButton( bundle.getProperty("ConnectionDelete.txt") );
    
    m_cbReload = new JCheckBox( bundle.getProperty("ConnectionDefault.txt") );

    // Filled before the combo listener is attached at the end of this method, so the first fill
    // does not fire ComboActionListener; populate sets the checkbox and delete button itself.
    populate();

    ButtonGroup bg = new ButtonGroup(); // Create button group.
    bg.add( m_radNew ); // Add the button to the group.
    bg.add( m_radOpen );
    m_radOpen.setSelected( true );



    // Create combo action listener.
    m_ComboActionListener = new ComboActionListener();

    m_radNew.addActionListener(new ActionListener() { // Create this button listener.
          public void actionPerformed( ActionEvent event ) {
            // New-connection mode greys out every control that acts on a saved entry.
            m_connection_combo.setEnabled( false );
            m_btnEdit.setEnabled( false );
            m_btnDelete.setEnabled( false );
            m_cbReload.setEnabled( false );
          }
        });

    m_radOpen.addActionListener(new ActionListener() { // Create this button listener.
          public void actionPerformed( ActionEvent event ) {
            m_connection_combo.setEnabled( true );
            m_btnEdit.setEnabled( true );
            // Delete is not simply re-enabled; canDelete applies the rule that at least two
            // entries must exist.
            canDelete();
            m_cbReload.setEnabled( true );
          }
        });

    m_connection_combo.addActionListener( m_ComboActionListener );
    
    m_btnEdit.addActionListener(new ActionListener() { // Create this button listener.
      public void actionPerformed( ActionEvent event ) {
        BulkEmailConnection c = (BulkEmailConnection)m_connection_combo.getSelectedItem(); 
        EditConnectionDialog edlg = new EditConnectionDialog(m_me, c, m_mgr);
        // post returning false means the edit was cancelled, so nothing is saved or refilled.
        boolean ok = edlg.post();
        if (!ok) {
          return;
        }
        try {
          // The manager's own list is passed back to setConnections before the combo is refilled;
          // a failure is reported and the combo is refilled from the list in memory.
          m_mgr.setConnections( m_mgr.getConnections() );
          populate();
        }
        catch ( Exception e ) {
          populate();
          EmailServerClientUtils.postExceptionDialog( EmailServerConnectDialog.this, e );
        }
      }
    });
    
    m_btnDelete.addActionListener(new ActionListener() { // Create this button listener.
      public void actionPerformed( ActionEvent event ) {
        BulkEmailConnection c = (BulkEmailConnection)m_connection_combo.getSelectedItem(); 
        Object[] options = new Object[2];
        options[0] = new String( bundle.getProperty("Yes.txt") );
        options[1] = new String( bundle.getProperty("No.txt") );
        String msg = EmailServerClientUtils.formatMessage("DeleteConnection.txt", c.getConnectionName() );
        int n = JOptionPane.showOptionDialog( m_me, 
            msg, 
            bundle.getProperty("DeleteConnectionTit.txt"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null, options, options[1]);
        // Index 0 is the "Yes" option; "No" gives 1 and closing the window gives
        // JOptionPane.CLOSED_OPTION (-1), and both leave the list untouched.
        if ( n == 0 ) {
          // The position is remembered so a failed save can put the entry back where it was:
          // deleting B from [A, B, C] gives idx 1, and on failure add(1, B) restores [A, B, C].
          int idx = m_mgr.getConnections().indexOf(c);
          m_mgr.getConnections().remove(c);
          try {
            m_mgr.setConnections( m_mgr.getConnections() );
            populate();
          }
          catch (Exception e) {
            m_mgr.getConnections().add(idx, c);
            populate();
            EmailServerClientUtils.postExceptionDialog( EmailServerConnectDialog.this, e );
          }
        }
      }
    });
    
  }

  @Override
  protected void layoutWidgets() {

    WAPanel pnlWorkspace = new WAPanel();
    pnlWorkspace.setLayout( new GridBagLayout() );
    
    // Row 0 holds the combo box, which takes all spare width (weightx 1.0), then Edit and Delete;
    // row 1 holds the default checkbox across two columns.
    pnlWorkspace.add( m_connection_combo, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
    
    pnlWorkspace.add( m_btnEdit, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

    pnlWorkspace.add( m_btnDelete, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

    pnlWorkspace.add( m_cbReload, new GridBagConstraints( 0, 1, 2, 1, 1.0, 0.0
        ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
  
    WAPanel pnlMain = new WAPanel();
    pnlMain.setLayout( new GridBagLayout() );

    pnlMain.add( m_lblNewImage,  new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );

    pnlMain.add( m_radNew,  new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );

    pnlMain.add( m_radOpen,  new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );

    // The left inset of 22 indents the connection controls under the radio buttons.
    pnlMain.add( pnlWorkspace,  new GridBagConstraints( 1, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 22, 5, 5 ), 0, 0 ) );

    // Set the upper panel as the main panel.
    setMainPanel( pnlMain );
    
    // Execute the superclass to layout the buttons.
    super.layoutWidgets();
  }

  /**
   * This method checks that the form was completed and opens the selected
   * or newly defined server connection.
   * 
   * @return true = data contained in the parameters is valid
   */
  @Override
  public boolean validateData() {
    try {
      // New path: the manager creates a blank connection and the edit dialog fills it in; a
      // cancelled edit returns false.
      if ( m_radNew.isSelected() ) {
        BulkEmailConnection c = m_mgr.newConnection();
        EditConnectionDialog edlg = new EditConnectionDialog(m_me, c, m_mgr);
        boolean ok = edlg.post();
        if (!ok) {
          return false;
        }
        // A blank password asks the factory to prompt. If getPassword returns null, trim throws,
        // the error is only printed and prompt stays false.
        boolean prompt = false;
        try {
          if (c.getPassword().trim().length() == 0 ) {
            prompt = true;
          }
        } catch ( Exception ignore ) {
          ignore.printStackTrace();
        }
        m_connection = BulkEmailClientConnectionFactory.getServerConnection( c.getServer(), c.getUser(), c.getPassword(), prompt  );
        // The new entry is added and saved only after getServerConnection returns without an
        // exception, so a connection that fails to open is not kept.
        m_mgr.getConnections().add(c);
        m_mgr.setConnections( m_mgr.getConnections() );
      }
      else {
        BulkEmailConnection c =  (BulkEmailConnection)m_connection_combo.getSelectedItem(); 
        // A saved connection always passes true as the last argument, while the default-connection
        // path in getConnection passes false.
        m_connection = BulkEmailClientConnectionFactory.getServerConnection( c.getServer(), c.getUser(), c.getPassword(), true );
        // The checkbox decides the default: checked makes this entry the default, and unchecked
        // passes null to makeDefaultConnection.
        if ( m_cbReload.isSelected() ) {
          m_mgr.makeDefaultConnection(c);
        }
        else {
          m_mgr.makeDefaultConnection(null);
        }
     }
      return true;
    }
    catch (Exception e) {
      // Any failure, from opening or from saving, is shown to the user, and false is returned.
      EmailServerClientUtils.postExceptionDialog(this,e);
      return false;
    }
  }


  /**
   * With d true, each entry flagged as default is tried in list order, and the first one that
   * opens is returned without showing the dialog; a failed attempt is swallowed and the loop goes
   * on. For [A (default, fails), B], the dialog is shown. With d false, the default checkbox is
   * disabled.
   */
  public BulkEmailServer getConnection( boolean d ) {
    if ( d ) {
      Vector list = m_mgr.getConnections();
      for ( int i = 0; i < list.size(); i++ ) {
        BulkEmailConnection c = (BulkEmailConnection)list.get(i); 
        if ( c.isDefault() ) {
          try {
            m_connection = BulkEmailClientConnectionFactory.getServerConnection( c.getServer(), c.getUser(), c.getPassword() , false);
            return m_connection;
          } 
          catch (Exception e ) {
          }
        }
      }
    }
    else {
      m_cbReload.setEnabled(false);
    }
    // Cleared before showing, so if validateData never stores a connection, null is returned.
    m_connection = null;
    show();
    return m_connection;
  }
    
  /**
   * Keeps the default checkbox in step with the selected entry and rechecks whether Delete is
   * allowed; a null selection, as with an empty combo box, is ignored.
   */
  class ComboActionListener implements ActionListener {  
    public void actionPerformed( ActionEvent event) {
      BulkEmailConnection c =  (BulkEmailConnection)m_connection_combo.getSelectedItem(); 
      if ( c == null ) {
        return;
      }
      if ( c.isDefault() ) {
        m_cbReload.setSelected(true);
      }
      else {
        m_cbReload.setSelected(false);
      }
      canDelete();
    }
  }
  
  /**
   * Builds a visible 1x1 frame placed far off screen, at -1000,-1000, so a dialog can have a Frame
   * owner carrying the title and icon without a window appearing; an icon that cannot be loaded is
   * ignored.
   */
  public static Frame getFakeParent() {
    JFrame f = new JFrame(bundle.getProperty("ConnectionDialogFrame.txt"));
    EmailServerClientUtils.setLookAndFeel(f);
    f.setBounds( -1000,-1000,1,1 );
    f.setVisible( true );
    try {
      ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/BulkEmailServer.gif")); //$NON-NLS-1$
      f.setIconImage( ic.getImage() );
    }
    catch (Exception e ) {
    }
    return f;
  }
  
  public static void main(String[] args) {
  }
    
  private void populate() {
    // The previous selection index is kept so the same row can be selected again after the refill.
    int pos = m_connection_combo.getSelectedIndex();

    try {
      m_connection_combo.removeAllItems();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    
    BulkEmailConnection c = null;
  
    Vector list = m_mgr.getConnections();

    for ( int i = 0; i < list.size(); i++ ) {
      m_connection_combo.addItem( list.get(i) );
    }
    // Row 0 is selected first as a fallback for when the old index no longer fits.
    if ( list.size() > 0 ) {
      m_connection_combo.setSelectedIndex(0);
    }
    
    try { 
      // setSelectedIndex throws IllegalArgumentException for an index past the end, and the
      // exception is caught. For example, after deleting the last of three rows, pos 2 does not
      // fit two items, so row 0 stays selected.
      if ( pos != -1 ) {
        m_connection_combo.setSelectedIndex( pos );
      }
    }
    catch ( Exception e ) {
    }

    try {
      // With an empty list the selection is null, the call on c throws and is caught, and the
      // checkbox is left as it was.
      c =  (BulkEmailConnection)m_connection_combo.getSelectedItem();
      if ( c.isDefault() ) {
        m_cbReload.setSelected(true);
      }
      else {
        m_cbReload.setSelected(false);
      }
    }
    catch ( Exception e ) {
    }
    
    canDelete();
    
  }
  
  private void canDelete() {
    // Delete is enabled only while at least two entries exist, so with one entry (count 1) the
    // last saved connection cannot be removed here.
    int count = m_connection_combo.getItemCount();
    m_btnDelete.setEnabled(  count > 1 );
  }

}
