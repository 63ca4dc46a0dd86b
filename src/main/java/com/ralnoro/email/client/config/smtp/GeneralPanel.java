/*
 * Edits the SMTP connection settings held by a JavaMailServer: host, port, an authentication flag,
 * userid and password. The constructor first sets label texts and titled borders from the
 * localized properties returned by EmailServerClientUtils.getProperties. It then stores the
 * server, lays the widgets out as a server panel above a security panel, and copies the server's
 * current values into the fields. The authentication checkbox enables or disables the userid and
 * password widgets as it is toggled. Nothing is written back until a caller invokes doOK, which
 * copies every field into the server.
 */
package com.ralnoro.email.client.config.smtp;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.send.JavaMailServer;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class GeneralPanel
    extends JPanel
    implements ActionListener
{
    private static final long serialVersionUID = 1L;
    /**
     * Holds the host and port rows. m_bottom_panel holds the checkbox and the userid and password
     * rows. Both are stacked inside m_panel, which is the only child added to this panel.
     */
    private JPanel m_top_panel = new JPanel();
    private JPanel m_bottom_panel = new JPanel();
    private JLabel m_serverHostName_label = new JLabel();
    private JTextField m_serverHostName_entry = new JTextField();
    private JLabel m_port_label = new JLabel();
    private JTextField m_port_entry = new JTextField();
    private JCheckBox m_authentication = new JCheckBox();
    private JLabel m_userid_label = new JLabel();
    private JTextField m_userid_entry = new JTextField();
    private JLabel m_password_label = new JLabel();
    private JPasswordField m_password_entry = new JPasswordField();
    private JPanel m_panel = new JPanel();
    /**
     * Localized UI texts, looked up by keys such as "SMTP.Port.txt". A key that is absent gives a
     * null text.
     */
    private Properties m_props = EmailServerClientUtils.getProperties();
    /**
     * The server being edited. populate reads from it and doOK writes to it, so doOK needs it
     * non-null.
     */
    private JavaMailServer m_javaMailServer = null;


    /**
     * initialize can run before the server is stored because it only touches labels and borders.
     * populate must come last because it reads m_javaMailServer.
     */
    public GeneralPanel(JavaMailServer javaMailServer)
    {
        initialize();
        m_javaMailServer = javaMailServer;
        layoutWidgets();
        populate();
    }

    protected void initialize()
    {
        m_panel.setPreferredSize(new Dimension(500, 270));
        m_serverHostName_label.setText(
            m_props.getProperty("SMTP.ServerHostName.txt"));
        m_port_label.setText(
            m_props.getProperty("SMTP.Port.txt"));
        m_authentication.setText(
            m_props.getProperty("SMTP.Auth.txt"));
        m_userid_label.setText(
            m_props.getProperty("SMTP.User.txt"));
         m_password_label.setText(
             m_props.getProperty("SMTP.Password.txt"));
         // The panel itself listens, so actionPerformed can enable or disable the credential
         // widgets each time the box is clicked.
         m_authentication.addActionListener(this);

         // One lowered etched border is shared by both titled borders below.
         Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);

         Border serverBorder =
             BorderFactory.createTitledBorder(etched,
                                              m_props.getProperty("SMTP.Server.txt"));
         m_top_panel.setBorder(serverBorder);

         Border securityBorder =
             BorderFactory.createTitledBorder(etched,
                                              m_props.getProperty("SMTP.Security.txt"));
         m_bottom_panel.setBorder(securityBorder);
     }


     private void populate()
     {
         // With no server, every field stays empty and only the port default below applies.
         if (m_javaMailServer != null) {
            m_serverHostName_entry.setText(
            m_javaMailServer.getServerProperties().getProperty("mail.smtp.host"));

         m_port_entry.setText(
            m_javaMailServer.getServerProperties().getProperty("mail.smtp.port"));

         m_userid_entry.setText(m_javaMailServer.getUserid());
         m_password_entry.setText(m_javaMailServer.getPassword());

            // The checkbox is selected only for the exact text "true". A missing property or any
            // other value, such as "TRUE" or "yes", leaves it cleared.
            if ((m_javaMailServer.getServerProperties() != null) &&
                (m_javaMailServer.getServerProperties().
                 getProperty("mail.smtp.auth") != null)) {
                if(m_javaMailServer.getServerProperties().
                    getProperty("mail.smtp.auth").equals("true")) {
                    m_authentication.setSelected(true);
                } else {
                    m_authentication.setSelected(false);
                }
            } else {
                m_authentication.setSelected(false);
            }

            // Applies the loaded checkbox state to the credential widgets, because setSelected
            // does not fire the action listener.
            setFieldStates();
         }
         // Falls back to the standard SMTP port when the field is still empty. For example, a
         // server whose properties lack "mail.smtp.port" shows 25 here, and doOK will then store
         // "25".
         if (m_port_entry.getText().equals("")) {
             m_port_entry.setText("25");
         }
     }

     /**
      * The credential widgets are enabled exactly when authentication is ticked. actionPerformed
      * repeats this logic for user clicks.
      */
     private void setFieldStates()
     {
         if(m_authentication.isSelected()) {
                m_userid_label.setEnabled(true);
                m_userid_entry.setEnabled(true);
                m_password_label.setEnabled(true);
                m_password_entry.setEnabled(true);
             } else {
                m_userid_label.setEnabled(false);
                m_userid_entry.setEnabled(false);
                m_password_label.setEnabled(false);
                m_password_entry.setEnabled(false);
             }
     }

     protected void layoutWidgets()
     {
         int row = 0;
         // Weight of the entry columns against 1 for the label columns, so 30 of every 31 units of
         // spare width go to the text fields.
         int heavy = 30;
         // One constraints object is reused for every add. GridBagLayout copies it on add, so each
         // block resets every field it relies on.
         GridBagConstraints c = new GridBagConstraints();

         // panel layout for top panel
         m_top_panel.setLayout(new GridBagLayout());

         row = 0;

         // serverHostName label
         c.weightx = (double) 1;
         c.gridx = 0;
         c.gridy = row;
         c.gridwidth = 1;
         c.gridheight = 1;
         c.anchor = GridBagConstraints.WEST;
         c.weighty = (double) 1;
         c.fill = GridBagConstraints.HORIZONTAL;
         c.insets = new Insets(0, 5, 0, 5);

         m_top_panel.add(m_serverHostName_label, c);

         // serverHostname text entry
         c.weightx = (double) heavy;
         c.gridx = 1;
         c.gridy = row;
         c.gridwidth = 1;
         c.gridheight = 1;
         c.anchor = GridBagConstraints.WEST;
         c.weighty = (double) 1;
         c.fill = GridBagConstraints.HORIZONTAL;
         c.insets = new Insets(0, 5, 0, 5);

         m_top_panel.add(m_serverHostName_entry, c);

         row++;

         // port label
         c.weightx = (double) 1;
         c.gridx = 0;
         c.gridy = row;
         c.gridwidth = 1;
         c.gridheight = 1;
         c.anchor = GridBagConstraints.WEST;
         c.weighty = (double) 1;
         c.fill = GridBagConstraints.HORIZONTAL;
         c.insets = new Insets(0, 5, 0, 5);

         m_top_panel.add(m_port_label, c);

         // port text entry
         c.weightx = (double) heavy;
         c.gridx = 1;
         c.gridy = row;
         c.gridwidth = 1;
         c.gridheight = 1;
         c.anchor = GridBagConstraints.WEST;
         c.weighty = (double) 1;
         c.fill = GridBagConstraints.HORIZONTAL;
         c.insets = new Insets(0, 5, 0, 5);

         m_top_panel.add(m_port_entry, c);

                  // panel layout for bottom panel
         m_bottom_panel.setLayout(new GridBagLayout());

         row = 0;

         // authentication checkbox
         c.weightx = (double) 1;
         c.gridx = 0;
         c.gridy = row;
         // Spans both columns so the checkbox sits alone on its row, above the userid and password
         // rows.
         c.gridwidth = 2;
         c.gridheight = 1;
         c.anchor = GridBagConstraints.WEST;
         c.weighty = (double) 1;
         c.fill = GridBagConstraints.HORIZONTAL;
         c.insets = new Insets(0, 5, 0, 5);

         m_bottom_panel.add(m_authentication, c);

         row++;

            // userid label
            c.weightx = (double) 1;
            c.gridx = 0;
            c.gridy = row;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = (double) 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(0, 5, 0, 5);

            m_bottom_panel.add(m_userid_label, c);

            // userid text entry
            c.weightx = (double) heavy;
            c.gridx = 1;
            c.gridy = row;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = (double) 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(0, 5, 0, 5);

            m_bottom_panel.add(m_userid_entry, c);

            row++;

            // password label
            c.weightx = (double) 1;
            c.gridx = 0;
            c.gridy = row;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = (double) 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(0, 5, 0, 5);

            m_bottom_panel.add(m_password_label, c);

            // password text entry
            c.weightx = (double) heavy;
            c.gridx = 1;
            c.gridy = row;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty = (double) 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(0, 5, 0, 5);

            m_bottom_panel.add(m_password_entry, c);


         // layout the panel that houses the top and bottom panels
         m_panel.setLayout(new GridBagLayout());

         row = 0;

         //top panel
         c.weightx = (double) 1;
         // Both sub-panels use column 1 of m_panel with fill BOTH. They stack in one column and
         // stretch to fill the 500 by 270 preferred size set in initialize.
         c.gridx = 1;
         c.gridy = row;
         c.gridwidth = 1;
         c.gridheight = 1;
         c.anchor = GridBagConstraints.WEST;
         c.weighty = (double) 1;
         c.fill = GridBagConstraints.BOTH;
         c.insets = new Insets(0, 5, 0, 5);

         m_panel.add(m_top_panel, c);

         row++;

         //bottom panel
         c.weightx = (double) 1;
         c.gridx = 1;
         c.gridy = row;
         c.gridwidth = 1;
         c.gridheight = 1;
         c.anchor = GridBagConstraints.WEST;
         c.weighty = (double) 1;
         c.fill = GridBagConstraints.BOTH;
         c.insets = new Insets(0, 5, 0, 5);

         m_panel.add(m_bottom_panel, c);

         add(m_panel);
     }

     /**
      * Only the authentication checkbox is registered with this listener; events from other
      * sources are ignored.
      */
     public void actionPerformed(ActionEvent e)
     {
         if (e.getSource() == m_authentication) {
             if(m_authentication.isSelected()) {
                m_userid_label.setEnabled(true);
                m_userid_entry.setEnabled(true);
                m_password_label.setEnabled(true);
                m_password_entry.setEnabled(true);
             } else {
                m_userid_label.setEnabled(false);
                m_userid_entry.setEnabled(false);
                m_password_label.setEnabled(false);
                m_password_entry.setEnabled(false);
             }
         }
     }

     /**
      * Writes host, port and the auth flag into the server's property set under the JavaMail keys,
      * storing auth as "true" or "false". Host and port are stored as typed, untrimmed and
      * unchecked. Userid and password are saved even when authentication is off.
      */
     public void doOK()
     {
        m_javaMailServer.getServerProperties().setProperty(
               "mail.smtp.host", m_serverHostName_entry.getText());
        m_javaMailServer.getServerProperties().setProperty(
               "mail.smtp.port", m_port_entry.getText());
        if (m_authentication.isSelected()) {
            m_javaMailServer.getServerProperties().setProperty(
                   "mail.smtp.auth", "true");
            } else {
            m_javaMailServer.getServerProperties().setProperty(
                   "mail.smtp.auth", "false");
               }
        m_javaMailServer.setUserid(m_userid_entry.getText());
        // getPassword returns a char array, so it is turned into a String for the server's setter.
        m_javaMailServer.setPassword(new String(m_password_entry.getPassword()));
     }
}
