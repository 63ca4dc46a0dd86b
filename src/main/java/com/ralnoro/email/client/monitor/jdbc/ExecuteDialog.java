/*
 * Runs a modal dialog in which the user picks a JDBC connection and table for a broadcast and
 * confirms that it should be executed. The table selection panel starts from the broadcast's
 * current provider and table. OK runs doOK, which checks that the table's columns can be read and
 * include the broadcast's address column. For dynamic broadcasts that have a response table, doOK
 * also checks that the tracking servlets answer. Only when every check passes is execute set, so
 * post, which blocks while the dialog is shown, returns true; Cancel or Escape leave it false.
 * Afterwards getTable and getProvider give the chosen table and connection.
 */
package com.ralnoro.email.client.monitor.jdbc;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCDataProvider;
import com.ralnoro.jdbc.util.selectors.JDBCTableSelectionPanel;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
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
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ExecuteDialog extends ClientDialog implements ActionListener
{
   private static final long serialVersionUID = 1L;

   /**
    * Set only at the end of a fully passed doOK, and it is the value post returns.
    */
   private boolean execute = false;
   private JFrame m_parent = null;

   private JButton okBtn = null;
   private JButton cancelBtn = null;

   private JPanel topPanel = new JPanel();
   private JLabel topLine = null;

   private BulkEmailServer m_server = null;

   /**
    * Field initializers run after super(parent) and before the constructor body, so these
    * properties are ready for the OK caption.
    */
   Properties m_props = EmailServerClientUtils.getProperties();

   private JDBCTableSelectionPanel m_src_panel = null;
   private BulkEmailBroadcast m_broadcast = null;

   public ExecuteDialog(JFrame parent, BulkEmailServer server, BulkEmailBroadcast broadcast)
   {
      super(parent);

      // Must exist before the selection panel is built, because the panel is given this button.
      okBtn = new JButton(m_props.getProperty("CredentialOK.txt"));

      // The broadcast's provider is converted with BulkEmailUtils.castProvider for the panel, and
      // its current table is passed in as the initial choice.
      m_src_panel = new JDBCTableSelectionPanel(okBtn, new Dimension(520, 250),
                                                BulkEmailUtils.castProvider(broadcast.getProvider()),
                                                broadcast.getTable());

      m_broadcast = broadcast;
      m_parent = parent;
      m_server = server;

      setResizable (false);
      setModal(true);
      initWindow();
   }


   private void initWindow()
   {
      EmailServerClientUtils.setLookAndFeel(this);

      JPanel buttonPanel = new JPanel();

      cancelBtn = new JButton(m_props.getProperty("CredentialCancel.txt"));

      topLine = new JLabel(m_props.getProperty("ExecuteMessage.txt"));

      JPanel offsetPanel = new JPanel();

      GridBagConstraints c = new GridBagConstraints();
      topPanel.setLayout(new GridBagLayout());

      c.weightx = 1.0;
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 3;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(10, 40, 5, 0);
      topPanel.add(topLine, c);

      offsetPanel.setLayout(new GridBagLayout());

      c.weightx = 1.0;
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 3;
      c.gridheight = 1;
      c.anchor = GridBagConstraints.WEST;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(0, 0, 0, 30);
      offsetPanel.add(buttonPanel, c);

      // make buttons the same size
      Dimension ok_dim = okBtn.getPreferredSize();
      Dimension cancel_dim = cancelBtn.getPreferredSize();
      // The narrower button takes the wider one's whole preferred size, height included. With OK
      // 80 wide and Cancel 95, OK gets Cancel's size, and on a tie OK also takes Cancel's.
      if (ok_dim.getWidth() > cancel_dim.getWidth())
         cancelBtn.setPreferredSize(ok_dim);
      else
         okBtn.setPreferredSize(cancel_dim);

      buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      buttonPanel.add(okBtn);
      buttonPanel.add(cancelBtn);

      okBtn.addActionListener(this);
      cancelBtn.addActionListener(this);

      // lay out the content pane
      Container contentPane = getContentPane();
      contentPane.add(topPanel, BorderLayout.NORTH);
      contentPane.add(m_src_panel, BorderLayout.CENTER);
      contentPane.add(offsetPanel, BorderLayout.SOUTH);

      setWindowTitle();

      setSize(600, 420);

      setLocationRelativeTo(m_parent);

      // Runs after the content pane is filled because it walks the component tree only once.
      // Components added later would not get the Escape handler.
      addKeyListeners(this, new cKeyHandler());

      getRootPane().setDefaultButton(okBtn);

      // OK is only switched on here when the panel already has a table. Otherwise it keeps
      // whatever enabled state the panel gives it.
      if (!m_src_panel.getTable().equals(""))
         okBtn.setEnabled(true);
   }

   private void setWindowTitle()
   {
      // Any exception while formatting the title is ignored, and the dialog is left without this
      // title.
      try
      {
         setTitle(EmailServerClientUtils.formatMessage("ExecuteDialog.txt", m_broadcast.getName()));
      }
      catch (Exception e) {}
   }

   public void actionPerformed(ActionEvent e)
   {
      Object source = e.getSource();
      if (source == okBtn)
      {
         doOK();
      }
      else if (source == cancelBtn)
      {
         // Cancel closes the selection panel's connection after disposing and leaves execute
         // false.
         setVisible(false);
         dispose();
         m_src_panel.closeConnection();
      }
   }

   protected class cKeyHandler extends KeyAdapter
   {
      @Override
      public void keyPressed(KeyEvent e)
      {
         int eKeyCode = e.getKeyCode();
         switch (eKeyCode)
         {
            case KeyEvent.VK_ESCAPE:
               setVisible(false);
               dispose();
               m_src_panel.closeConnection();
               break;
            default:
               break;
         }
      }
   }

   /**
    * Recurses into nested containers so every descendant, not just direct children, gets the
    * handler. This lets Escape close the dialog wherever focus is.
    */
   protected void addKeyListeners(Container container, cKeyHandler keyHandler)
   {
      Component[] aComps = container.getComponents();
      int nComps = aComps.length;
      for (int iComp = 0; iComp < nComps; ++iComp)
      {
         aComps[iComp].addKeyListener(keyHandler);
         if (aComps[iComp] instanceof Container)
         {
            addKeyListeners((Container)aComps[iComp], keyHandler);
         }
      }
   }

   private void doOK()
   {
      JDBCDataProvider p = m_src_panel.getProvider();
      try
      {
         // The provider is tested only when the panel has no open connection. A failure here falls
         // to the outer catch and shows a connection error.
         if (m_src_panel.getConnection() == null)
            JDBCUtils.testProvider(p);

         Vector columns = null;
         try
         {
            // Errors while reading the columns are reported here with their own message and then
            // return, so they never reach the outer catch.
            columns = JDBCUtils.getTableColumns(m_src_panel.getConnection(), m_src_panel.getTable(), true);
         }
         catch (Exception re)
         {
            String msg = EmailServerClientUtils.formatMessage("ConnectionError.txt",
                                                              p.getConnectionName(),
                                                              re.getMessage());
            JOptionPane.showMessageDialog(this, msg,
                                          m_props.getProperty("Error.txt"),
                                          JOptionPane.ERROR_MESSAGE);
            return;
         }

         if (columns == null)
         {
            JOptionPane.showMessageDialog(this, m_props.getProperty("NoVar.txt"),
                                          m_props.getProperty("Error.txt"),
                                          JOptionPane.ERROR_MESSAGE);
            return;
         }

         boolean found = false;
         for (int j = 0; j < columns.size(); j++)
         {
            // Column names match case-insensitively, so an address variable Email matches a column
            // EMAIL.
            if (((String)columns.get(j)).equalsIgnoreCase(m_broadcast.getAddrVar()))
            {
               found = true;
               break;
            }
         }

         if (!found)
         {
            String msg = EmailServerClientUtils.formatMessage("BadAddress.txt",
                                                              m_broadcast.getAddrVar(),
                                                              m_src_panel.getTable());
            JOptionPane.showMessageDialog(this, msg,
                                          m_props.getProperty("Error.txt"),
                                          JOptionPane.ERROR_MESSAGE);
            return;
         }
      }
      catch (Exception exception)
      {
         String msg = EmailServerClientUtils.formatMessage("ConnectionError.txt",
                                                           p.getConnectionName(),
                                           exception.getMessage());
         JOptionPane.showMessageDialog(this, msg,
                                       m_props.getProperty("Error.txt"),
                                       JOptionPane.ERROR_MESSAGE);
         return;
      }

     /********************
      * check that the tracking servlets are reachable
      */
     if (m_broadcast.getType() == BulkEmailConstants.DYNAMIC)
     {
        // Reached only for dynamic broadcasts. The servlet checks are skipped when the response
        // table is empty.
        BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)m_broadcast;
        if (!db.getResponseTable().equals(""))
        {
           try
           {
              BulkEmailServerConfig config = m_server.getConfigObject();
              String trackerServlet = config.getTrackerHREF();
              String crumbServlet = config.getCrumbHREF();
              try
              {
                 // Each failed URL test asks the user whether to go on. No returns with the dialog
                 // still open, and Yes moves to the next check, so both checks can prompt in turn.
                 if (!BulkEmailUtils.testURL(crumbServlet))
                 {
                    if (!showServletUnavail())
                       return;
                 }

                 String link = ServerProperties.getProperty(m_server, "sem.testlink", "http://www.mailvendor.example");
                 // The tracker is probed with the test link appended as is as its link parameter;
                 // for example, tracker T and link L give T?link=L.
                 String u = trackerServlet + "?link=" + link;
                 if (!BulkEmailUtils.testURL(u))
                 {
                    if (!showServletUnavail())
                       return;
                 }
              }
              catch (Exception except)
              {
                 // An exception from either test is treated like an unreachable servlet and gets
                 // the same prompt.
                 if (!showServletUnavail())
                    return;
              }
           }
           catch (Exception eee)
           {
              // A failure to read the server config is shown as an exception dialog and stops
              // execution.
              EmailServerClientUtils.postExceptionDialog(this,  eee);
              return;
           }
        }
     }

      // Every check passed, so the broadcast is marked for execution. The dialog is then closed,
      // which lets post return, and the panel's connection is released.
      execute = true;
      setVisible(false);
      dispose();
      m_src_panel.closeConnection();
   }

   public boolean showServletUnavail()
   {
      // Uses custom Yes and No captions, with No as the default. showOptionDialog returns the
      // chosen index, so only the first option counts as yes, and closing the window returns
      // false.
      Object[] options = new Object[2];
      options[0] = new String(m_props.getProperty("Yes.txt"));
      options[1] = new String(m_props.getProperty("No.txt"));

      int option = JOptionPane.showOptionDialog(this,
                                                m_props.getProperty("ServletsUnavail.txt"),
              m_props.getProperty("Note.txt"),
              JOptionPane.YES_NO_OPTION,
              JOptionPane.QUESTION_MESSAGE,
              null,
              options,
              options[1]);
      if (option == JOptionPane.YES_OPTION)
         return true;

      return false;
   }

   public boolean post()
   {
      // show blocks because the dialog is modal, so execute is read only after the dialog has been
      // hidden.
      show();
      return execute;
   }

   public String getTable()
   {
      return m_src_panel.getTable();
   }

   public BulkEmailDataProvider getProvider()
   {
      // Copies the five connection details of the panel's provider into a new
      // BulkEmailDataProviderImpl, with null as the sixth argument.
      JDBCDataProvider p = m_src_panel.getProvider();
      return new BulkEmailDataProviderImpl(
                           p.getConnectionName(),
                           p.getDriver(),
                           p.getURI(),
                           p.getUserID(),
                           p.getPassword(),
                           null);
   }
}
