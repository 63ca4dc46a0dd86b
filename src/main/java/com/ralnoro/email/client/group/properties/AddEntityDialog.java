/*
 * Modal dialog for choosing users and groups from a BulkEmailServerSecurityMgr and, under
 * SECURITY_OMA, for typing user names that the list does not show. The constructor builds the
 * layout, fills the list through populate and centres the dialog on its parent; callers then call
 * post, which blocks while the dialog is open. post returns null unless OK was pressed, and
 * otherwise a Vector of the selected list entries followed by a new BulkEmailServerUser for each
 * typed name. List selection and caret events both run valueChanged, which keeps OK enabled only
 * while something is chosen or typed.
 */
package com.ralnoro.email.client.group.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServerSecurityMgr;
import com.ralnoro.email.rmi.UserGroup;
import com.ralnoro.email.security.BulkEmailServerUser;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * <P>Group add users/groups page. 
 */

public class
AddEntityDialog extends ClientDialog implements ActionListener, ListSelectionListener, CaretListener {

  private static final long 	serialVersionUID = 1L;
  Properties			m_props	= EmailServerClientUtils.getProperties();
  private JButton		okButton	= null;
  private JButton		cancelButton	= null;
  private JPanel		buttonPanel	= null;
  /**
   * Set only by the OK button; post returns null while it is false, so Escape, Cancel or closing
   * the window all count as cancelled.
   */
  private boolean		okPressed	= false;
  private JLabel		topLabel	= null;
  private JTextField		userField	= null;
  private JList			entityList	= null;
  BulkEmailServerSecurityMgr	m_mgr 	= null;
  Dialog			parent = null;

  public
  AddEntityDialog(Dialog parent, BulkEmailServerSecurityMgr mgr) {
    // The dialog is modal, which makes the show call in post block until it is closed.
    super(parent, true);

    m_mgr = mgr;
    this.parent = parent;
    initComponents();
    populate();
    getRootPane().setDefaultButton(okButton);
    setResizable(false);
    // Key listeners are attached after initComponents so that every child already exists and
    // receives the Escape handler.
    addKeyListeners(this, new cKeyHandler());
    setSize(300,350);
    Point start = parent.getLocation(); 
    Dimension screenSize = parent.getSize();
    Dimension size = getSize();
    // Centres the dialog over the parent using the size just set; a parent at (100, 100) sized 800
    // by 600 puts this 300 by 350 dialog at (350, 225).
    setLocation(start.x + screenSize.width/2 - size.width/2, start.y + screenSize.height/2 - size.height/2);
  }

  private void
  initComponents() {
    GridBagConstraints gbc = new GridBagConstraints();

    setTitle(m_props.getProperty("Group.AddEntityDialog.WindowTit.txt"));
    addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent event) {
	  dispose();
        }
    });

    okButton = new JButton(EmailServerClientUtils.okString());
    cancelButton = new JButton(EmailServerClientUtils.cancelString());
    buttonPanel = new JPanel();
    userField = new JTextField();
    userField.addCaretListener(this);

    Dimension ok_dim = okButton.getPreferredSize();
    Dimension cancel_dim = cancelButton.getPreferredSize();

    // Both buttons take the larger preferred size so they line up at the same width.
    if (ok_dim.getWidth() > (cancel_dim.getWidth()) ) {
     cancelButton.setPreferredSize(ok_dim);
    } else {
     okButton.setPreferredSize(cancel_dim);
    }

    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
		
    getContentPane().setLayout(new GridBagLayout());
		
    topLabel = new JLabel(m_props.getProperty("Group.AddEntityDialog.TopLabel.txt"));
    entityList = new JList();
    entityList.setCellRenderer(new MyRenderer());

    JScrollPane sp = new JScrollPane(entityList);
    sp.setPreferredSize(new Dimension(250, 100));

    entityList.getSelectionModel().addListSelectionListener(this);

    // Runs only once the list, the text field and the OK button exist, because valueChanged reads
    // the first two to decide whether OK starts enabled.
    valueChanged(null);	// init ok button state
		
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.gridx = 0;
    gbc.gridy = 0;
    getContentPane().add(topLabel, gbc);

    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.gridx = 0;
    gbc.gridy = 1;
    getContentPane().add(userField, gbc);

    // The list row gets ten times the vertical weight of the other rows, so extra height goes
    // mostly to the list.
    gbc.weighty = 10;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.gridx = 0;
    gbc.gridy = 2;
    getContentPane().add(sp, gbc);

    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.gridx = 0;
    gbc.gridy = 3;
    getContentPane().add(buttonPanel, gbc);

    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
  }
	
  public void
  actionPerformed(ActionEvent e) {
    Object	source;

    source = e.getSource();

    if (source == okButton) {
      okPressed = true;
      setVisible(false);
      dispose();
    }
    else if (source == cancelButton) {
      setVisible(false);
      dispose();
    }
  }

  /**
   * Closes the dialog when Escape is pressed.
   */
  protected class cKeyHandler
    extends KeyAdapter
  {

    public void
    keyPressed(KeyEvent e) {
      int		eKeyCode;

      eKeyCode = e.getKeyCode();
	    
      switch (eKeyCode) {
      case KeyEvent.VK_ESCAPE:
	dispose();
	break;
      default:
	break;
      }
    }
  }

  /**
   * Add the key listener to every component in the hierarchy
   * of this container.
   */
  protected void
  addKeyListeners(Container container, cKeyHandler keyHandler) {
    Component	aComps[]; 
    int		nComps;
    int		iComp;

    aComps = container.getComponents();
    nComps = aComps.length;
    // Recursing into each child container means nested panels, the scroll pane and the list also
    // pass Escape to the handler; components added later are not covered.
    for (iComp = 0; iComp < nComps; iComp++) {
      aComps[iComp].addKeyListener(keyHandler);
      if (aComps[iComp] instanceof Container) {
	addKeyListeners((Container)(aComps[iComp]), keyHandler);
      }
    }
  }

  public Vector
  post() {
    // show blocks here until the modal dialog is hidden or disposed by OK, Cancel, Escape or the
    // window close.
    show();

    if (!okPressed) {
      return (null);
    }

    Vector selected = new Vector();
    Object selList[];
    // List selections come first in the result, in list order.
    selList = entityList.getSelectedValues();
    if (selList != null) {
      for (int i=0; i< selList.length; ++i) selected.add(selList[i]);
    }

    try {
     String v = userField.getText();

     // Blank input is treated like no input, so only the list selections are returned.
     if (v != null && v.trim().length() == 0) v = null;

     if (v != null) {
	// Each non-empty comma-separated entry, trimmed, becomes one user. For example, "a,b" adds two users after the
	// list selections.
	String [] objs = v.split(",");
        for (int i=0; i < objs.length; ++i) {
          String name = objs[i].trim();
          if (name.length() == 0) continue;
          BulkEmailServerUser x = new BulkEmailServerUser(name, "", 3);
	  selected.add(x);
	}
     }
    } catch (Exception e)  {
	e.printStackTrace();
    }

    return selected;
  }

  public void
  valueChanged(ListSelectionEvent e) {
     int pos = entityList.getSelectedIndex();
     String v = userField.getText();

     if (v != null && v.trim().length() == 0) v = null;

     // OK is enabled when a list row is selected or the field holds non-blank text; index -1 means
     // no row is selected.
     if (pos == -1 && v == null) {
       okButton.setEnabled(false);
     } else {
       okButton.setEnabled(true);
     }
  }

  private void
  populate() {
      try {
	// Under SECURITY_OMA the free-text field is shown and individual users are left out of the
	// list, which then holds only groups; other types hide the field and list users and groups
	// together.
	if (m_mgr.getType() == BulkEmailConstants.SECURITY_OMA) {
         userField.setVisible(true);
	} else {
         userField.setVisible(false);
	}
      } catch (Exception e) {
	e.printStackTrace();
      }

      Vector all = new Vector();
      // Each manager call sits in its own try, so a failure fetching users still lets groups load,
      // and the reverse.
      try {
	if (m_mgr.getType() != BulkEmailConstants.SECURITY_OMA) {
	  Vector users = m_mgr.getUsers();
	  for (int i=0; i<users.size(); ++i) all.add(users.get(i));
	}
      } catch (Exception e) {
	e.printStackTrace();
      }

      try {
	Vector groups = m_mgr.getUserGroups();
	for (int i=0; i<groups.size(); ++i) all.add(groups.get(i));
      } catch (Exception e) {
	e.printStackTrace();
      }

      try {
        // Sorting relies on the entries' natural ordering; if it throws, the list keeps insertion
        // order with users before groups.
        Collections.sort(all);
      } catch (Exception e) {
	e.printStackTrace();
      }

      entityList.setListData(all);
  }

  ImageIcon m_user_icon = null;
  ImageIcon m_group_icon = null;

  // renderer showing user and group icons
  private class MyRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	public Component
    getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

      // UserGroup entries get the group icon and every other value the user icon.
      if (value instanceof UserGroup) setIcon(m_group_icon);
      else setIcon(m_user_icon);

     try {
      setText(value.toString());
     } catch (Exception e) {
	e.printStackTrace();
     }

    return this;
    }

    public
    MyRenderer() {
       // Icons are loaded into the outer dialog's fields when the renderer is created in
       // initComponents; if loading fails the error is dropped and the fields stay null, so cells
       // draw without icons.
       try {
         String file = "com/ralnoro/email/client/res/User.gif";
         m_user_icon = new ImageIcon(XMLUtility.urlFromFile(file));

         file = "com/ralnoro/email/client/res/UserGroup.gif";
         m_group_icon = new ImageIcon(XMLUtility.urlFromFile(file));
       } catch (Exception e) {
       }
    }
  }

  public void
  caretUpdate(CaretEvent e) {
      // Typing in the field moves the caret, so this reuses valueChanged to refresh the OK button
      // state.
      valueChanged(null);
  }
}
