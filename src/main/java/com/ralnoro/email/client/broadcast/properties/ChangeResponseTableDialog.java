/*
 * Shows a modal dialog that changes the response table of a dynamic broadcast. The constructor
 * stores the server, data provider, current table name and broadcast, then initWindow builds a
 * two-row form (provider URI and an editable table field) with OK and Cancel buttons. OK runs
 * doOK: it trims the entry, writes it onto the broadcast, checks it against the server's response
 * provider and the broadcast's tracked variables, then sends the broadcast to the server and
 * closes. On any failure the old name is put back and an exception dialog appears. Cancel and
 * Escape close the dialog without touching the broadcast.
 */
package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.BulkEmailUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ChangeResponseTableDialog extends JDialog implements ActionListener {
   private static final long serialVersionUID = 1L;
   protected Component m_parent;

   protected JButton okBtn = null;
   protected JButton cancelBtn = null;
   protected JPanel topPanel = new JPanel();
   protected JLabel topLine = null;

   // Client display strings
   protected Properties m_props = EmailServerClientUtils.getProperties();

   protected JLabel providerLabel = null;
   protected JLabel provider = null;
   protected JLabel tableLabel = null;
   protected JTextField table = null;

   private BulkEmailDataProvider m_provider = null;
   private BulkEmailServer m_server = null;
   private BulkEmailBroadcast m_broadcast = null;
   /**
    * Sets the starting text of the table field; it is read only while initWindow builds the field.
    */
   private String m_table = "";


   public ChangeResponseTableDialog(JFrame parent,
                                    BulkEmailServer server,
                                    BulkEmailDataProvider provider,
                                    String table,
                                    BulkEmailBroadcast broadcast) {
      super(parent);
      m_parent = parent;
      m_server = server;
      m_broadcast = broadcast;
      m_provider = provider;
      m_table = table;
      setResizable(false);
      // Because the dialog is modal, the show() call in post() blocks until the dialog closes.
      setModal(true);
      initWindow();
   }
   private void initWindow() {
      GridBagConstraints c = new GridBagConstraints();

      JPanel buttonPanel = new JPanel();
      JPanel offsetPanel = new JPanel();

      okBtn = new JButton( m_props.getProperty("OK.txt") );
      cancelBtn = new JButton( m_props.getProperty("Cancel.txt") );

      topLine = new JLabel( m_props.getProperty("ChangeResponse.txt") );
      providerLabel = new JLabel( m_props.getProperty("Provider.txt") );
      tableLabel = new JLabel( m_props.getProperty("ResponseTable.txt") );
      String providerName = "";
      if(m_provider != null) {
         // When no provider is given, the provider label is left blank.
         providerName = m_provider.getURI();
      }
      provider = new JLabel(providerName);
      table = new JTextField(m_table);

      // layout the fields

      JPanel data_src_panel = new JPanel();

      data_src_panel.setLayout(new GridBagLayout());
      int row = 0;
      // Pixel inset on the outer side of each column: labels get it on the left, values on the
      // right, so the form sits 25 pixels in from both dialog edges.
      int sideMargins = 25;

      // The same constraints object is reused for every cell, so every field is reset before each
      // add; otherwise one cell's settings would carry into the next.
      c.weightx=1.0;
      c.gridx=0;
      c.gridy=row;
      c.gridwidth=1;
      c.gridheight=1;
      c.anchor=GridBagConstraints.WEST;
      c.weighty=1.0;
      c.fill=GridBagConstraints.HORIZONTAL;

      c.insets = new Insets(0, sideMargins, 0, 0);
      data_src_panel.add( providerLabel, c);
      c.weightx=1.0;
      c.gridx=1;
      c.gridy=row;
      c.gridwidth=1;
      c.gridheight=1;
      c.anchor=GridBagConstraints.WEST;
      c.weighty=1.0;
      c.fill=GridBagConstraints.HORIZONTAL;

      c.insets = new Insets(0, 0, 0, sideMargins);
      data_src_panel.add( provider, c);
      row++;

      c.weightx=1.0;
   	c.gridx=0;
   	c.gridy=row;
   	c.gridwidth=1;
   	c.gridheight=1;
   	c.anchor=GridBagConstraints.WEST;
   	c.weighty=1.0;
   	c.fill=GridBagConstraints.HORIZONTAL;

      c.insets = new Insets(0, sideMargins, 0, 0);
      data_src_panel.add( tableLabel, c);
      c.weightx=1.0;
   	c.gridx=1;
   	c.gridy=row;
   	c.gridwidth=1;
   	c.gridheight=1;
   	c.anchor=GridBagConstraints.WEST;
   	c.weighty=1.0;
   	c.fill=GridBagConstraints.HORIZONTAL;

      c.insets = new Insets(0, 0, 0, sideMargins);
      data_src_panel.add( table, c);

      // top line - title

      topPanel.setLayout(new GridBagLayout());

      // gridy is reset to 0 because topPanel is a separate grid, while c still holds row 1 from
      // the form.
      c.weightx=1.0;
      c.gridx=0;
      c.gridy=0;
      c.gridwidth=3;
      c.gridheight=1;
      c.anchor=GridBagConstraints.WEST;
      c.weighty=1.0;
      c.fill=GridBagConstraints.HORIZONTAL;

      c.insets = new Insets(10, sideMargins, 5, sideMargins);
      topPanel.add(topLine, c);


      // Add some buttons to the dialog

      c = new GridBagConstraints();
      // Fresh constraints are used here, so nothing from the title cell carries over except what
      // is set below.
      offsetPanel.setLayout(new GridBagLayout());
      c.weightx=1.0;
      c.gridx=0;
      c.gridy=0;
      c.gridwidth=3;
      c.gridheight=1;
      c.anchor=GridBagConstraints.WEST;
      c.weighty=1.0;
      c.fill=GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(0, 0, 0, 20);
      offsetPanel.add(buttonPanel, c);

      //
      // If the OK button and the Cancel button have different
      // size, make them both the size of the larger of the two.
   	Dimension ok_dim = okBtn.getPreferredSize();
   	Dimension cancel_dim = cancelBtn.getPreferredSize();
   	// For example, if OK prefers 60 pixels and Cancel 80, the else branch gives OK Cancel's size.
   	// Equal widths also take the else branch, which leaves the sizes unchanged.
   	if (ok_dim.getWidth() > cancel_dim.getWidth())
   	{
   		cancelBtn.setPreferredSize(ok_dim);
   	}
   	else
   	{
   		okBtn.setPreferredSize(cancel_dim);
   	}

      buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      buttonPanel.add(okBtn);
      buttonPanel.add(cancelBtn);
      okBtn.addActionListener(this);
      cancelBtn.addActionListener(this);

      Container contentPane = getContentPane();
      contentPane.add(topPanel, BorderLayout.NORTH);
      contentPane.add(data_src_panel, BorderLayout.CENTER);
      contentPane.add(offsetPanel, BorderLayout.SOUTH);

      setWindowTitle(m_props.getProperty("ChangeResponseTable.txt"));

      // Size the dialog and center it over the parent
      setSize(470, 250);
      // The size is fixed because the dialog is not resizable; centring needs the size to be set
      // first.
      setLocationRelativeTo(m_parent);

      // Add Key Listeners

      addKeyListeners(this, new cKeyHandler());

      // Pressing Enter fires OK through the root pane's default button and runs the same doOK
      // path.
      getRootPane().setDefaultButton(okBtn);
   }
   private void setWindowTitle(String title) {
      setTitle(title);
   }
   /**
    * topLine is created in initWindow, which the constructor calls, so this works on any
    * constructed dialog.
    */
   public void setWindowMessage(String msg) {
      topLine.setText(msg);
   }
   /**
    * Events from any other source are ignored.
    */
   public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      if(source == okBtn) {
         doOK();
      }
      else if(source == cancelBtn) {
         setVisible(false);
         dispose();
      }
   }
   /**
    * Escape behaves like Cancel: the dialog closes and the broadcast is not changed.
    */
   protected class cKeyHandler extends KeyAdapter {
      public void keyPressed(KeyEvent e) {
         int eKeyCode = e.getKeyCode();
         switch (eKeyCode)
        {
           case KeyEvent.VK_ESCAPE:
            setVisible(false);
            dispose();
            break;
        }
      }
   }
   /**
    * Walks the component tree recursively so that Escape works whichever child has focus. It
    * covers only components present at the time of the call, which is why initWindow calls it
    * after all panels are added.
    */
   protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
      Component[] aComps = container.getComponents();
      int nComps = aComps.length;
      for (int iComp = 0; iComp < nComps; iComp++)
      {
         aComps[iComp].addKeyListener(keyHandler);
         if (aComps[iComp] instanceof Container)
            addKeyListeners((Container)aComps[iComp], keyHandler);
      }
   }

   private void doOK() {

   	String t = table.getText();
   	// A blank entry only beeps and keeps the dialog open, so the user can correct it.
   	if ((t == null) || (t.trim().length() == 0))
   	{
   		Toolkit.getDefaultToolkit().beep();
   		return;
   	}

   	t = t.trim();

   	// force trim of user input table name
   	BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)m_broadcast;
   	// The broadcast must be a BulkEmailDynamicBroadcast, or the cast throws. The trimmed name is
   	// set on this object before validation; if validation or the server update throws, the old
   	// name is put back.
   	String old = db.getResponseTable();
   	db.setResponseTable(t);

   	try {

   		// get the response provider
   		BulkEmailDataProvider p = m_server.getResponseProvider();
   		// The tracked variables are passed so the validation checks the table against the columns
   		// this broadcast records.
   		Vector vars = db.getTrackedVariables();
   		BulkEmailUtils.validateResponseTable(p, t, vars);
   		// The server is updated only after validation succeeds; an exception from either step
   		// falls into the catch below.
   		m_server.updateBroadcast(m_broadcast);
   	}
   	catch (Exception e) {
   		// Restoring the old name keeps the local broadcast in line with what the server still
   		// holds.
   		db.setResponseTable(old);
   		EmailServerClientUtils.postExceptionDialog(this, e);
   		return;
   	}

      setVisible(false);
      dispose();
      return;
   }
   /**
    * Returns true whether the user pressed OK, Cancel or Escape, because execute is never changed
    * after show() returns.
    */
   public boolean post() {
      boolean execute = true;
      show();
      return execute;
   }

}
