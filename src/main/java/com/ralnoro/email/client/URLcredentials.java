/*
 * Shows a modal dialog that asks for a user ID and password for a given URL, rebuilds that URL
 * with both embedded in its user-info part, and opens it through BulkEmailURLAuthenticator. The
 * constructor builds the widgets, lays them out and then blocks in setVisible until the dialog is
 * disposed, so callers read getValidatedURLstring only after it returns. The last user name and
 * password live in static fields shared by every instance in the process. The password can also be
 * kept in user preferences in the prefixed Base64 form that decodePassword reads back.
 */
package com.ralnoro.email.client;

import com.ralnoro.email.rmi.BulkEmailURLAuthenticator;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;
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
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import java.util.Base64;

/*****************************************************
 * URLcredentials prompts for and prepares an authenticated URL
 *
 */
@SuppressWarnings("restriction")
public class URLcredentials implements ActionListener
{
   private JDialog m_dialog;
   private JLabel m_header;
   private JLabel m_iconLabel;
   private ImageIcon m_icon;
   private JLabel m_site;
   private JTextField m_URLhost;
   private JTextField m_URLsite;
   private JLabel m_urlLabel;
   private JLabel m_userid;
   private JTextField userid_entry;
   private JLabel m_password;
   private JPasswordField password_entry;
   private URL  m_url;
   private JButton ok_button;
   private JButton cancel_button;
   private JPanel button_panel;
   private JPanel m_panel;
   private Dialog m_frame;
   private String url_host = "";
   private String url_path = "";
   private Properties m_props;
   private String urlName = "";

   /**
    * Starts as the OS login name and is replaced only after an OK attempt opens its stream without
    * throwing, so later dialogs in the same process pre-fill that ID.
    */
   private static String m_last_user = System.getProperty("user.name", ""); 
   /**
    * Null means not yet loaded; the first constructor call fills it from preferences, and later
    * instances reuse it.
    */
   private static String m_last_pass = null;
   /**
    * The node is tied to this class's package, so "LastPassword" is stored per OS user under that
    * package path.
    */
   public static Preferences m_prefs = null;
   static 
   {
      m_prefs = Preferences.userNodeForPackage(URLcredentials.class);
   }
   
   
   /**
    * The url must not be null: initialize tolerates null, but the title line below calls getHost
    * on it.
    */
   public URLcredentials(Dialog frame, URL url)
   {
      super();
      
      m_props = EmailServerClientUtils.getProperties();
      if (m_last_pass == null)
      {
         m_last_pass = m_prefs.get("LastPassword", "");
         try
         {
            // If decoding throws, for instance on invalid Base64, m_last_pass keeps the raw stored
            // value because it was assigned just above.
            m_last_pass = decodePassword(m_last_pass);
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      
      m_url    = url;
      m_frame  = frame;
      // initialize must run first, because layoutWidgets reads the widgets and the icon it
      // creates.
      initialize();
      layoutWidgets();
      EmailServerClientUtils.setLookAndFeel(m_panel);
      // The dialog is modal, so setVisible(true) at the end of this constructor blocks until OK
      // succeeds, Cancel is pressed or Escape is pressed.
      m_dialog = new JDialog(m_frame, EmailServerClientUtils.formatMessage("CredentialTitle.txt", m_url.getHost()), true);
      m_dialog.getContentPane().add(m_panel);
      m_dialog.setSize(new Dimension(550, 260));
      // Pressing Enter anywhere in the dialog triggers OK.
      m_dialog.getRootPane().setDefaultButton(ok_button);
      m_dialog.setResizable(false);
      // This runs after the panel is added, so the recursive walk reaches every widget and Escape
      // works whichever field has focus.
      addKeyListeners(m_dialog, new cKeyHandler());
      EmailServerClientUtils.centerDialog(m_dialog);
      m_dialog.setFocusTraversalPolicy(new MyTraversalPolicy());
      m_dialog.setVisible(true);
   }
   
   /**
    * Creates the labels, fields and buttons with texts from the client properties, and pre-fills
    * them with the host and path of m_url and the last user and password.
    */
   protected void initialize()
   {
      m_userid = new JLabel(m_props.getProperty("CredentialUser.txt"));
      userid_entry = new JTextField(70);

      m_password = new JLabel(m_props.getProperty("CredentialPassword.txt"));
      password_entry = new JPasswordField(70);
      
      m_panel = new JPanel();
      m_header = new JLabel(m_props.getProperty("CredentialHeader.txt"));
      
      try
      {
         // Any failure to load the lock image is ignored and leaves m_icon null.
         m_icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/LockClosed.gif"));
      }
      catch (Exception e)
      {
      }
      
      // With a null URL, the host and path fields show empty strings.
      if (m_url != null)
      {
     url_host = m_url.getHost();
     url_path = m_url.getPath();
      }
      
      m_iconLabel = new JLabel(m_icon);
      
      m_site = new JLabel(m_props.getProperty("CredentialServer.txt"));
      m_URLsite = new JTextField(url_host, 70);
      m_URLsite.setEditable(false);
      
      m_urlLabel = new JLabel(m_props.getProperty("CredentialPath.txt"));
      // As named, m_URLsite shows the host and m_URLhost shows the path.
      m_URLhost = new JTextField(url_path, 70);
      m_URLhost.setEditable(false);
      
      ok_button       = new JButton(m_props.getProperty("CredentialOK.txt"));
      ok_button.addActionListener(this);
      cancel_button   = new JButton(m_props.getProperty("CredentialCancel.txt"));
      cancel_button.addActionListener(this);
      userid_entry.setText(m_last_user);
      if (m_last_pass != null)
     password_entry.setText(m_last_pass);
      button_panel = new JPanel();
   }
   
   /**
    * OK leaves the dialog open unless the authenticated stream opens; Cancel closes it without
    * touching urlName.
    */
   public void actionPerformed(ActionEvent e)
   {
      Object source = e.getSource();
      if (source == ok_button)
      {
    doOK();
      }
      else if (source == cancel_button)
      {
    m_dialog.setVisible(false);
    m_dialog.dispose();
      }
   }
   
   protected void doOK()
   {
      try 
      {
          Base64.Encoder encoder = Base64.getEncoder();
          String pass = new String(password_entry.getPassword());
          // getBytes uses the platform default charset.
          String encoded ="{sas001}" +  encoder.encodeToString(pass.getBytes());
          encoded = URLEncoder.encode(encoded, "UTF-8"); 
      String port = "";
      // A port of -1 means the URL had none, so ":port" is added only when one was given
      // explicitly.
      if (m_url.getPort() != -1)
         port = ":" + m_url.getPort();
      // The user ID is URL-encoded so a ':' or '@' in it cannot split the user-info part.
      urlName = m_url.getProtocol() + "://" + URLEncoder.encode(userid_entry.getText(), "UTF-8") + ":" +
          encoded + "@" + m_url.getHost() + port + m_url.getPath();
      if (m_url.getQuery() != null)
      {
          urlName += "?" + m_url.getQuery();
      }
      
          URL url = new URL(urlName);
          BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(url);
      InputStream stream = authenticator.openStream();
      // The shared last user and password are updated only when openStream returned without
      // throwing.
      m_last_pass = pass;
      m_last_user = userid_entry.getText();
      
      // Save the last password encoded for later sessions (if option is turned on) 
      if (Boolean.getBoolean("SaveLastURLPassword"))
         m_prefs.put("LastPassword", encodePassword(m_last_pass));
          // If the stream is null, the dialog stays open and urlName keeps the URL just built.
          if (stream != null)
          {
         stream.close();
         m_dialog.setVisible(false);
         m_dialog.dispose();
          }   
      }
      catch (Exception ee)
      {
      // Any failure, including a malformed URL or a failed open, shows the error and clears
      // urlName, so callers see "".
      EmailServerClientUtils.postExceptionDialog(m_dialog, ee);
      urlName = "";
      }
   }
   
   /**
    * Uses a GridBag layout with the icon in column 0 spanning rows 0 to 4, the header on row 0,
    * labels in column 1 and fields in column 2 on rows 2 to 5, and buttons on row 6. Row 1 is left
    * empty.
    */
   protected void layoutWidgets()
   {
      GridBagConstraints c = new GridBagConstraints();
      
      Dimension ok_dim = ok_button.getPreferredSize();
      Dimension cancel_dim = cancel_button.getPreferredSize();
      
      // Gives both buttons the wider of their two preferred sizes so they match.
      if (ok_dim.getWidth() > cancel_dim.getWidth())
    cancel_button.setPreferredSize(ok_dim);
      else
    ok_button.setPreferredSize(cancel_dim);
      
      button_panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      button_panel.add(ok_button);
      button_panel.add(cancel_button);
      
      m_panel.setLayout(new GridBagLayout());
      
      c.weightx   = 0.3;
      c.gridx     = 0;
      c.gridy     = 0;
      c.gridwidth = 1;
      c.gridheight= 5;
      c.anchor    = GridBagConstraints.CENTER;
      c.weighty   = 1.0;
      c.fill      = GridBagConstraints.NONE;
      c.insets    = new Insets(5, 10, 5, 10);
      m_panel.add(m_iconLabel, c);
      
      c.weightx   = 1.0;
      c.gridx     = 1;
      c.gridy     = 0;
      c.gridwidth = 3;
      c.gridheight= 1;
      c.anchor    = GridBagConstraints.WEST;
      c.weighty   = 1.0;
      c.fill      = GridBagConstraints.HORIZONTAL;
      c.insets    = new Insets(5, 0, 5, 0);
      m_panel.add(m_header, c);
      
    c.weightx   = 0.3;
      c.gridx     = 1;
      c.gridy     = 2;
      c.gridwidth = 1;
      c.gridheight= 1;
      c.anchor    = GridBagConstraints.WEST;
      c.weighty   = 1.0;
      c.fill      = GridBagConstraints.NONE;
      c.insets    = new Insets(5, 0, 5, 0);
      m_panel.add(m_site, c);
      
      c.weightx   = 10.0;
      c.gridx     = 2;
      c.gridy     = 2;
      c.gridwidth = 1;
      c.gridheight= 1;
      c.anchor    = GridBagConstraints.WEST;
      c.weighty   = 1.0;
      c.fill      = GridBagConstraints.HORIZONTAL;
      // A right inset equal to the icon width balances the icon column on the left.
      c.insets    = new Insets(5, 0, 5, m_icon.getIconWidth());
      m_panel.add(m_URLsite, c);
      
    c.weightx   = 0.3;
      c.gridx     = 1;
      c.gridy     = 3;
      c.gridwidth = 2;
      c.gridheight= 1;
      c.anchor    = GridBagConstraints.WEST;
      c.weighty   = 1.0;
      c.fill      = GridBagConstraints.NONE;
      c.insets    = new Insets(5, 0, 5, 0);
      m_panel.add(m_urlLabel, c);
      
      c.weightx   = 10.0;
      c.gridx     = 2;
      c.gridy     = 3;
      c.gridwidth = 1;
      c.gridheight= 1;
      c.anchor    = GridBagConstraints.WEST;
      c.weighty   = 1.0;
      c.fill      = GridBagConstraints.HORIZONTAL;
      c.insets    = new Insets(5, 0, 5, m_icon.getIconWidth());
      m_panel.add(m_URLhost, c);
      
    c.weightx   = 0.3;
      c.gridx     = 1;
      c.gridy     = 4;
      c.gridwidth = 1;
      c.gridheight= 1;
      c.anchor    = GridBagConstraints.WEST;
      c.weighty   = 1.0;
      c.fill      = GridBagConstraints.NONE;
      c.insets    = new Insets(5, 0, 5, 0);
      m_panel.add(m_userid, c);
      
      c.weightx   = 10.0;
      c.gridx     = 2;
      c.gridy     = 4;
      c.gridwidth = 1;
      c.gridheight= 1;
      c.anchor    = GridBagConstraints.WEST;
      c.weighty   = 1.0;
      c.fill      = GridBagConstraints.HORIZONTAL;
      c.insets    = new Insets(5, 0, 5, m_icon.getIconWidth());
      m_panel.add(userid_entry, c);

      c.weightx   = 0.3;
      c.gridx     = 1;
      c.gridy     = 5;
      c.gridwidth = 1;
      c.gridheight= 1;
      c.anchor    = GridBagConstraints.WEST;
      c.weighty   = 1.0;
      c.fill      = GridBagConstraints.NONE;
      c.insets    = new Insets(5, 0, 5, 0);
      m_panel.add(m_password, c);
      
    c.weightx   = 10.0;
      c.gridx     = 2;
      c.gridy     = 5;
      c.gridwidth = 1;
      c.gridheight= 1;
      c.anchor    = GridBagConstraints.WEST;
      c.weighty   = 1.0;
      c.fill      = GridBagConstraints.HORIZONTAL;
      c.insets    = new Insets(5, 0, 5, m_icon.getIconWidth());
      m_panel.add(password_entry, c);
      
      c.weightx   = 1.0;
      c.gridx     = 1;
      c.gridy     = 6;
      c.gridwidth = 2;
      c.gridheight= 1;
      c.anchor    = GridBagConstraints.EAST;
      c.weighty   = 1.0;
      c.fill      = GridBagConstraints.HORIZONTAL;
      c.insets    = new Insets(5, 0, 5, m_icon.getIconWidth());
      m_panel.add(button_panel, c);
      
      m_panel.validate();
   }
   
   /**
    * Returns the URL with embedded credentials built by the last OK. It is "" if no OK was pressed
    * or the last attempt threw.
    */
   public String getValidatedURLstring()
   {
      return urlName;
   }
   
   // keyboard handler that closes the dialog on Escape
   protected class cKeyHandler extends KeyAdapter
   {
      public void keyPressed( KeyEvent e )
      {
     // Only Escape is handled; every other key passes through unchanged.
     int eKeyCode = e.getKeyCode();
     
     switch( eKeyCode )
     {
     case KeyEvent.VK_ESCAPE:
         m_dialog.setVisible(false);
         m_dialog.dispose();
     break;
     }
      }
   }
   
   /*
    * Adds a key listener to a container and all of its components (recursive method)
    */
   protected void addKeyListeners ( Container container, cKeyHandler keyHandler )
   {
      // Adds the handler to every descendant at any depth but not to the container passed in.
      // Swing components are Containers, so the walk goes through all of them.
      Component[] aComps = container.getComponents();

      int nComps = aComps.length;

      for (int iComp = 0; iComp < nComps; iComp++)
      {
         aComps[ iComp ].addKeyListener(keyHandler);

         if (aComps[ iComp ] instanceof Container)
         {
            addKeyListeners((Container)aComps[ iComp ], keyHandler);
         }
      }
   }

   /**
    * Strings that already carry the "{sas001}" prefix are returned unchanged, so encoding twice is
    * harmless; "pw" becomes "{sas001}cHc=".
    */
   public static String encodePassword(String inpassword)
   {
      if (inpassword.startsWith("{sas001}"))
         return inpassword;
      Base64.Encoder encode = Base64.getEncoder();
      String encoded = "{sas001}" + encode.encodeToString(inpassword.getBytes());
      return encoded;
   }
   
   /**
    * Both accepted prefixes are eight characters long, so substring(8) strips either one. Other
    * strings are returned as they are. The MIME decoder skips line breaks, and invalid Base64
    * throws IllegalArgumentException.
    */
   public static String decodePassword(String encoded) throws Exception
   {
      String cleartext = encoded;
      if (encoded.startsWith("{base64}") || encoded.startsWith("{sas001}"))
      {
         Base64.Decoder decoder = Base64.getMimeDecoder();
         cleartext = new String(decoder.decode(encoded.substring(8, encoded.length())));
      }
      return cleartext;
   }
   
   /**
    * Only the first component is overridden; all other traversal steps come from the default
    * policy.
    */
   private class MyTraversalPolicy extends DefaultFocusTraversalPolicy 
    {
      private static final long serialVersionUID = 1L;

      /**
       * Focus always starts in the password field, with the caret after its text.
       */
      public Component getFirstComponent(Container c) 
    {
        password_entry.setCaretPosition(password_entry.getDocument().getLength());
            return password_entry;
        }
    }
}
