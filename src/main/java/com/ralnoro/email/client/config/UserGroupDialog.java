/*
 * Shows a modal dialog for editing a group's name and its list of members, with two lists:
 * candidates on the left and current members on the right. The constructors load both lists from
 * the given users, groups and group, and build the layout. The arrow buttons and the text field
 * move entries between the two list models. OK checks the name, writes it and the right-hand list
 * back to a group, and closes the dialog. post() must follow construction: it blocks until the
 * dialog closes, then disposes the static hidden frame that construction created and returns the
 * result code.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.UserGroup;
import com.ralnoro.email.security.BulkEmailServerUser;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class UserGroupDialog extends ClientDialog implements ActionListener, CaretListener
{ private static final long serialVersionUID = 1L;

  private UserGroup m_group = null;

  /**
   * When set, OK stores the member list here instead of in m_group; the name is still written to
   * m_group.
   */
  private UserGroup m_new_group = null;; //used when create a new group

  private static Properties m_props = EmailServerClientUtils.getProperties();

  private JButton okBtn = null;

  private JButton cancelBtn = null;

  private JButton addBtn = null; //to move from all to group selected

  private JButton removeBtn = null; //to remove from group to all selected

  public static final int OKAY = 1;

  public static final int CANCELED = 0;

  public static final int INVALIDNAME = -1;

  /**
   * Result read by post(): CANCELED after Cancel or Escape, INVALIDNAME when setName throws,
   * otherwise OKAY.
   */
  private int m_return_code = OKAY;

  private JPanel m_newgroup_panel = new JPanel();

  private JPanel m_user_panel = new JPanel();

  private JTextField m_group_entry = new JTextField(23);

  private JList m_user_list = null;

  private JScrollPane m_user_scrollpane = null;

  /**
   * Candidate users; every element is cast to BulkEmailServerUser and matched by userId, ignoring
   * case.
   */
  private Vector m_list_o_users;

  /**
   * Model for the left-hand list: users and groups that are not members and are not the edited
   * group.
   */
  private DefaultListModel udlm = new DefaultListModel();

  private JPanel m_group_panel = new JPanel();

  private JList m_group_list = null;

  private JScrollPane m_group_scrollpane = null;

  /**
   * Candidate groups; every element is cast to UserGroup and matched by name, ignoring case.
   */
  private Vector m_list_o_groups;

  /**
   * Model for the right-hand list; on OK its contents, in display order, become the whole member
   * list.
   */
  private DefaultListModel gdlm = new DefaultListModel();

  private Vector m_group_members; //BulkEmailServerUserContext (elements may change to UserGroup objects)

  private JPanel topPanel = null;

  private JPanel buttonPanel = null;

  /**
   * Static, so it is shared by every instance; set by makeFakeParent and disposed and cleared by
   * post().
   */
  private static Frame m_fake_parent = null;

  private String m_original_group_name = null;

  /**
   * Only the value 13 changes behaviour: it shows userField and lets typed text and String members
   * appear in the member list.
   */
  private int m_securityMode = 12; //determines whether the user field is shown

  private JTextField userField = null; //used to create the name or email address to add if no existing object

  /**
   * width and height are used only to size the two scroll panes (375 by 105 pixels); the dialog
   * itself is sized in initialize.
   */
  private int width = 500;

  private int height = 420;

  public UserGroupDialog( Dialog parent, UserGroup group, Vector users, Vector groups, int securityMode )
  { super( makeFakeParent() );
    m_group = group;
    m_list_o_users = users;
    m_list_o_groups = groups;
    m_original_group_name = group.getName();
    m_securityMode = securityMode;
    setResizable( false );
    setModal( true );
    // initialize must run before dolayout, because dolayout places the buttons, lists and field
    // that initialize creates.
    initialize();
    dolayout();
    populate( group.getName() );
    setLocationRelativeTo( parent );
  } // end of UserGroupDialog

  /****************************************
   ** for create a new group
   **/
  public UserGroupDialog( Dialog parent, UserGroup group, UserGroup newGroup, Vector users, Vector groups, int securityMode )
  { super( makeFakeParent() );
    m_group = group;
    m_list_o_users = users;
    m_list_o_groups = groups;
    m_original_group_name = group.getName();
    // The only difference from the other constructor: OK will give the chosen members to newGroup,
    // not to group.
    m_new_group = newGroup;
    m_securityMode = securityMode;
    setResizable( false );
    setModal( true );
    initialize();
    dolayout();
    populate( group.getName() );
    setLocationRelativeTo( parent );
  } // end of UserGroupDialog

  public static Frame makeFakeParent()
  { JFrame parent = new JFrame( m_props.getProperty( "UserGroupDialog.Title.txt" ) );
    // The frame is placed far off screen at 1 by 1 pixels, so showing it does not draw a visible
    // window, yet it can still give the dialog a title and icon.
    parent.setBounds( -1000, -1000, 1, 1 );
    try
    { ImageIcon ic = new ImageIcon( XMLUtility.urlFromFile( "com/ralnoro/email/client/res/BulkEmailUserManager.gif" ) );
      parent.setIconImage( ic.getImage() );
    } catch( Exception e )
    { }
    parent.setVisible( true );
    m_fake_parent = parent;
    return parent;
  } // end of makeFakeParent

  private void initialize()
  { userField = new JTextField();
    userField.addCaretListener( this );
    userField.addActionListener( this );

    buttonPanel = new JPanel();
    topPanel = new JPanel();

    okBtn = new JButton( m_props.getProperty( "OK.txt" ) );
    cancelBtn = new JButton( m_props.getProperty( "Cancel.txt" ) );
    Dimension ok_dim = okBtn.getPreferredSize();
    Dimension cancel_dim = cancelBtn.getPreferredSize();
    // Both buttons get the larger preferred Dimension: if OK is 60 wide and Cancel 80, OK takes
    // Cancel's 80-wide size, height included.
    if( ok_dim.getWidth() > cancel_dim.getWidth() )
    { cancelBtn.setPreferredSize( ok_dim );
    } else
    { okBtn.setPreferredSize( cancel_dim );
    }
    buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT ) );
    buttonPanel.add( okBtn );
    buttonPanel.add( cancelBtn );
    okBtn.addActionListener( this );
    cancelBtn.addActionListener( this );

    String file = "com/ralnoro/email/client/res/ArrowRight.gif";
    try
    { addBtn = new JButton( new ImageIcon( XMLUtility.urlFromFile( file ) ) );
    } catch( IOException e )
    { e.printStackTrace();
    }

    file = "com/ralnoro/email/client/res/ArrowLeft.gif";
    try
    { removeBtn = new JButton( new ImageIcon( XMLUtility.urlFromFile( file ) ) );
    } catch( IOException e )
    { e.printStackTrace();
    }
    // The arrows start disabled; the list selection listeners and caretUpdate enable them.
    addBtn.setEnabled( false );
    removeBtn.setEnabled( false );

    Dimension add_dim = addBtn.getPreferredSize();
    Dimension remove_dim = removeBtn.getPreferredSize();
    if( add_dim.getWidth() > remove_dim.getWidth() )
    { removeBtn.setPreferredSize( add_dim );
    } else
    { addBtn.setPreferredSize( remove_dim );
    }

    removeBtn.addActionListener( this );
    addBtn.addActionListener( this );

    setWindowTitle();

    // dolayout does not pack, so this 500 by 500 size is the size the dialog keeps.
    setSize( 500, 500 );

    // Pressing Enter in any field that does not handle Enter itself runs doOK.
    this.getRootPane().setDefaultButton( okBtn );

    m_group_members = m_group.getMembers();

    //add all the users
    for( int i = 0; i < m_list_o_users.size(); i++ )
    { udlm.addElement( m_list_o_users.get( i ) );
    }
    //then if the names are a user with the group
    //remove them
    for( int i = 0; i < m_list_o_users.size(); i++ )
    { for( int j = 0; j < m_group_members.size(); j++ )
      { if( ( ( m_group_members.get( j ) instanceof BulkEmailServerUserContext ) && ( ( ( (BulkEmailServerUser)m_group_members.get( j ) ).getUserId()
          .equalsIgnoreCase( ( (BulkEmailServerUser)m_list_o_users.get( i ) ).getUserId() ) ) ) //if it is a user in the group
        ) )
        { udlm.removeElement( m_list_o_users.get( i ) ); //remove it
        }
      }
    }

    //add all the groups
    for( int i = 0; i < m_list_o_groups.size(); i++ )
    { if( !m_group_members.contains( m_list_o_groups.get( i ) ) )
      { udlm.addElement( m_list_o_groups.get( i ) );
      }
    }

    //remove this group
    for( int i = 0; i < m_list_o_groups.size(); i++ )
    { if( ( (UserGroup)m_list_o_groups.get( i ) ).getName().equalsIgnoreCase( m_original_group_name ) )
      { udlm.removeElement( m_list_o_groups.get( i ) );
      }
    }

    m_user_list = new JList();
    m_user_list.setModel( udlm );
    m_user_scrollpane = new JScrollPane( m_user_list );
    m_user_list.setCellRenderer( new MyRenderer() );
    m_user_scrollpane.setPreferredSize( new Dimension( (int)( width * .75 ), (int)( height * .25 ) ) );

    m_user_list.addListSelectionListener( new ListSelectionListener()
    { public void valueChanged( ListSelectionEvent event )
      { int pos[] = m_user_list.getSelectedIndices();
        // The add button tracks the selection; caretUpdate also sets it, so whichever event came
        // last wins.
        if( pos.length != 0 )
        { addBtn.setEnabled( true );
        } else
        { addBtn.setEnabled( false );
        }
      }
    } );

    m_group_list = new JList();
    //display all the users of the group

    for( int i = 0; i < m_group.getMembers().size(); i++ )
    { if( ( m_group.getMembers().get( i ) instanceof BulkEmailServerUser ) )
      { for( int j = 0; j < m_list_o_users.size(); j++ )
        { if( ( ( (BulkEmailServerUser)m_list_o_users.get( j ) ).getUserId() //if it is a user in the group
            .equalsIgnoreCase( ( (BulkEmailServerUser)m_group.getMembers().get( i ) ).getUserId() ) ) )
          { gdlm.addElement( m_group.getMembers().get( i ) );
          }
        }
      } else if( ( m_group.getMembers().get( i ) instanceof UserGroup ) )
      { for( int j = 0; j < m_list_o_groups.size(); j++ )
        { if( ( (UserGroup)m_list_o_groups.get( j ) ).getName()
            .equalsIgnoreCase( ( (UserGroup)m_group.getMembers().get( i ) )
            .getName() ) ) //if it is a group in the group
          { gdlm.addElement( m_group.getMembers().get( i ) );
          }
        }
      } else if( ( m_group.getMembers().get( i ) instanceof String ) //if a string, will always be external, so must be Standalone mode
        && ( m_securityMode == 13 ) )
      { gdlm.addElement( m_group.getMembers().get( i ) );
      }
    }

    m_group_list.setModel( gdlm );
    m_group_scrollpane = new JScrollPane( m_group_list );
    m_group_list.setCellRenderer( new MyRenderer() );
    m_group_scrollpane.setPreferredSize( new Dimension( (int)( width * .75 ), (int)( height * .25 ) ) );

    m_group_list.addListSelectionListener( new ListSelectionListener()
    { public void valueChanged( ListSelectionEvent event )
      { int pos[] = m_group_list.getSelectedIndices();
        // The remove button is enabled only while at least one member is selected.
        if( pos.length != 0 )
        { removeBtn.setEnabled( true );
        } else
        { removeBtn.setEnabled( false );
        }
      }
    } );

  } // end initialize

  private void populate( String groupName )
  { if( m_securityMode == 13 )
    { userField.setVisible( true );
    } else
    { userField.setVisible( false );
    }
    m_group_entry.setText( groupName );
    // Selecting the whole name lets the user type a new name over it without first clearing it.
    m_group_entry.setSelectionStart( 0 );
    m_group_entry.setSelectionEnd( groupName.length() );
    m_group_entry.setEditable( true );

  } // end of populate

  private void dolayout()
  { int heavy = 10;
    Container contentPane = getContentPane();
    Border etched = BorderFactory.createEtchedBorder( EtchedBorder.LOWERED );
    // The one constraints object is reused for every component; each block sets all of its fields
    // again, so no value carries over from the component before it.
    GridBagConstraints c = new GridBagConstraints();

    topPanel.setLayout( new GridBagLayout() );

    m_newgroup_panel.setLayout( new GridBagLayout() );
    Border modeBorder = BorderFactory.createTitledBorder( etched, m_props.getProperty( "UserGroupDialog.Group.txt" ) );
    m_newgroup_panel.setBorder( modeBorder );
    c.weightx = heavy;
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.weighty = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets( 5, 5, 5, 5 );
    m_newgroup_panel.add( m_group_entry, c );

    JPanel arrowButtonPanel = new JPanel();
    arrowButtonPanel.setLayout( new GridBagLayout() );
    c.weightx = 1;
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.CENTER;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets( 5, 5, 5, 5 );
    arrowButtonPanel.add( addBtn, c );

    arrowButtonPanel.setLayout( new GridBagLayout() );
    c.weightx = 1;
    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.CENTER;
    c.weighty = 1;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets( 5, 0, 5, 0 );
    arrowButtonPanel.add( removeBtn, c );

    m_group_panel.setLayout( new GridBagLayout() );
    modeBorder = BorderFactory.createTitledBorder( etched, m_props.getProperty( "UserGroupDialog.Members.txt" ) );
    m_group_panel.setBorder( modeBorder );
    c.weightx = 1;
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets( 5, 5, 5, 5 );
    m_group_panel.add( m_group_scrollpane, c );

    m_user_panel.setLayout( new GridBagLayout() );
    modeBorder = BorderFactory.createTitledBorder( etched, m_props.getProperty( "UserGroupDialog.All.txt" ) );
    m_user_panel.setBorder( modeBorder );
    c.weightx = 1;
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    // The text field row gets weight 0.01 and the list row below gets 1, so almost all extra
    // height goes to the list.
    c.weighty = .01;//for the textfield, by setting to all to anything except 0 everything from that to eternity gets tfs size
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets( 5, 5, 5, 5 );
    m_user_panel.add( userField, c );

    c.weightx = 1;
    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets( 5, 5, 5, 5 );
    m_user_panel.add( m_user_scrollpane, c );

    c.weightx = 1;
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 7;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets( 5, 5, 5, 5 );
    // Row 0 spans all 7 columns; in row 1 the candidates take columns 0 to 2, the arrows column 3
    // and the members columns 4 to 6.
    topPanel.add( m_newgroup_panel, c );

    //grid bag gridwidth totals to 7

    c.weightx = 1;
    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth = 3;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    // Row 0 has weight 1 and row 1 has weight 10, so 110 spare pixels give 10 to the name row and
    // 100 to the lists.
    c.weighty = 10;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets( 5, 5, 5, 5 );
    topPanel.add( m_user_panel, c );

    // The arrow column gets almost no weight and no fill, so the lists take the spare width and
    // the buttons keep their size.
    c.weightx = .0001;
    c.gridx = 3;
    c.gridy = 1;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = .0001;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets( 5, 5, 5, 5 );
    topPanel.add( arrowButtonPanel, c );

    c.weightx = 1;
    c.gridx = 4;
    c.gridy = 1;
    c.gridwidth = 3;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 10;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets( 5, 5, 5, 5 );
    topPanel.add( m_group_panel, c );

    contentPane.add( topPanel, BorderLayout.CENTER );
    contentPane.add( buttonPanel, BorderLayout.SOUTH );

    // Set look-and-feel
    EmailServerClientUtils.setLookAndFeel( this );

    // This must come after all components are added, because addKeyListeners only reaches
    // components present at the time of the call.
    addKeyListeners( this, new cKeyHandler() );

  } // end of dolayout

  private void setWindowTitle()
  { try
    { setTitle( m_props.getProperty( "UserGroupDialog.Title.txt" ) );
    } catch( Exception e )
    { }
  }

  public void actionPerformed( ActionEvent e )
  { Object source = e.getSource(); //see what happened to the param
    if( source == okBtn )
    { doOK();
    } else if( source == cancelBtn )
    { m_return_code = CANCELED;
      setVisible( false );
      dispose();
    } else if( source == userField ) //hitting return in the field is the same as hitting add
    { if( userField.isVisible() && ( m_securityMode == 13 ) && ( userField.getText().trim().length() > 0 ) )
      { gdlm.addElement( userField.getText().trim() );
        userField.setText( "" );
      }
    } else if( source == addBtn )
    { int pos[] = m_user_list.getSelectedIndices();
      if( pos.length != 0 )
      { for( int i = 0; i < pos.length; i++ )
        { if( !gdlm.contains( udlm.getElementAt( pos[i] ) ) )
          { gdlm.addElement( udlm.getElementAt( pos[i] ) );
          }
        }
        // Removing from the highest index down keeps the other indices valid: with 1 and 3
        // selected, removing 1 first would shift the old item 3 to index 2.
        for( int i = pos.length - 1; i >= 0; --i ) //remove backwards
        { udlm.remove( pos[i] );
        }
      } else
      { if( Boolean.getBoolean( "sem.debug" ) )
        { System.out.println( "Nothing is selected, addBtn should not be enabled." );
        }
      }

      // caretUpdate can enable the add button for typed text alone, so Add also takes the field's
      // text in mode 13.
      if( userField.isVisible() && ( m_securityMode == 13 ) && ( userField.getText().trim().length() > 0 ) )
      { gdlm.addElement( userField.getText().trim() );
        userField.setText( "" );
      }

    } else if( source == removeBtn )
    { int pos[] = m_group_list.getSelectedIndices();
      if( pos.length != 0 )
      { for( int i = 0; i < pos.length; i++ )
        { if( !udlm.contains( gdlm.getElementAt( pos[i] ) ) )
          { udlm.addElement( gdlm.getElementAt( pos[i] ) );
          }
        }
        for( int i = pos.length - 1; i >= 0; --i ) //remove backwards
        { gdlm.remove( pos[i] );
        }
      } else
      { if( Boolean.getBoolean( "sem.debug" ) )
        { System.out.println( "Nothing is selected, removeBtn should not be enabled." );
        }
      }
    }

  } // end of ActionPerformed

  protected class cKeyHandler extends KeyAdapter
  { public void keyPressed( KeyEvent e )
    { int eKeyCode = e.getKeyCode();
      // See if we should do any thing based on this key event.
      switch( eKeyCode )
      { case KeyEvent.VK_ESCAPE:
          m_return_code = CANCELED;
          setVisible( false );
          dispose();
          break;
      }
    }
  } // end of cKeyHandler

  protected void addKeyListeners( Container container, cKeyHandler keyHandler )
  { Component[] aComps = container.getComponents();
    int nComps = aComps.length;
    for( int iComp = 0; iComp < nComps; iComp++ )
    { aComps[iComp].addKeyListener( keyHandler );
      if( aComps[iComp] instanceof Container )
      { addKeyListeners( (Container)aComps[iComp], keyHandler );
      }
    }
  } // end of addKeyListeners

  private void doOK()
  { String enteredText = m_group_entry.getText().trim();
    boolean rename = false;
    // A name is accepted only if it is non-empty after trimming and has no comma; otherwise the
    // dialog beeps, shows an error and stays open.
    if( ( enteredText.length() > 0 )
      && ( enteredText.indexOf( "," ) == -1 ) )
    {

      // The comparison ignores case, so a change only in case (sales to Sales) is not written to
      // the group.
      if( !m_group.getName().equalsIgnoreCase( enteredText ) )
      { rename = true;
      }
      //set the new name only if it differs from the existing name
      if( rename )
      { try
        { m_group.setName( enteredText );
        } catch( Exception e )
        { System.out.println( e.getMessage() + " trying to setName in doOk" );
          // On a failed rename the dialog closes before the member copy below runs, so the members
          // are left unchanged.
          m_return_code = INVALIDNAME;
          setVisible( false );
          dispose();
          return;
        }
      }// name has not been changed

      //copy the elements over
      Vector temp = new Vector();
      // The members go into a new Vector, so later changes to the list model do not reach the
      // group.
      for( int i = 0; i < gdlm.size(); i++ )
      { temp.addElement( gdlm.get( i ) );
      }

      // When creating a group, the members go to the new group, while any rename above was applied
      // to m_group.
      if( m_new_group != null )
      { m_new_group.setMembers( temp );
      } else
      { m_group.setMembers( temp );
      }

      m_return_code = OKAY;
      setVisible( false );
      dispose();
    } else
    { //Beep to get users attention.
      Toolkit.getDefaultToolkit().beep();

      String warn = m_props.getProperty( "Config.Security.GroupNameInvalid.txt" );
      JOptionPane.showMessageDialog( this, warn, EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE );
    }
  } // end of doOK

  public int post()
  { show();
    // Disposes the static frame created during construction; it must not be used after this point.
    m_fake_parent.dispose();
    m_fake_parent = null;
    return m_return_code;
  } // end of post

  /**
   * Filled in by the MyRenderer constructor; they stay null if an image fails to load, and then
   * items show no icon.
   */
  ImageIcon m_user_icon = null;

  ImageIcon m_group_icon = null;

  private class MyRenderer extends DefaultListCellRenderer
  { private static final long serialVersionUID = 1L;

    public MyRenderer()
    { try
      { String file = "com/ralnoro/email/client/res/User.gif";
        m_user_icon = new ImageIcon( XMLUtility.urlFromFile( file ) );
        file = "com/ralnoro/email/client/res/UserGroup.gif";
        m_group_icon = new ImageIcon( XMLUtility.urlFromFile( file ) );
      } catch( Exception e )
      { }
    } // end of MyRenderer

    public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
    { super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
      // Only UserGroup items get the group icon; users and typed String entries all get the user
      // icon.
      if( value instanceof UserGroup )
      { setIcon( m_group_icon );
      } else
      { setIcon( m_user_icon );
      }
      try
      { setText( value.toString() );
      } catch( Exception e )
      { e.printStackTrace();
      }
      return this;
    } // end of getListCellRendererComponent

  } // end of MyRenderer

  /** Handle the caret update event.
   *
   * @param evt    CaretEvent*/
  public void caretUpdate( CaretEvent evt )
  { // See if we have anything in the text field.
    // Empty text disables the add button even if candidates are selected, until the list selection
    // changes again.
    if( userField.getText().trim().length() > 0 )
    { addBtn.setEnabled( true );
    } else
    { addBtn.setEnabled( false );
    }
  } // end of caretUpdate

} // end of Class UserGroupDialog
