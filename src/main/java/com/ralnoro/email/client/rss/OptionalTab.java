package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.visuals.common.SmartComboBox;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class OptionalTab extends JPanel {

   private static final long serialVersionUID = 1L;

   private BulkEmailServer m_server                  = null;
   /**
    * Feed being edited; populateComponents reads it, and doOK changes this same object in place
    * before sending it to the server.
    */
   private RssFeedDefinition m_feed                  = null;
   private JLabel categoryLabel                      = null;
   private JTextField categoryEntry                  = null;
   private JLabel copyrightLabel                     = null;
   private JTextField copyrightEntry                 = null;
   private JLabel managingEditorLabel                = null;
   private JTextField managingEditorEntry            = null;
   private JLabel languageLabel                      = null;
   private SmartComboBox languageCombo               = null;
   private JLabel webmasterLabel                     = null;
   private JTextField webmasterEntry                 = null;
   private JLabel imageLabel                         = null;
   private JTextField imageEntry                     = null;
   private JSeparator sep1                           = new JSeparator();
   private JSeparator sep2                           = new JSeparator();
   private JSeparator sep3                           = new JSeparator();
   /**
    * Localized strings, looked up by keys such as Language.txt, for the labels and the error
    * dialog.
    */
   private Properties m_props                        = null;

   public OptionalTab( BulkEmailServer server, RssFeedDefinition feed )
   {
      m_server = server;
      m_feed = feed;
      if ( m_server != null ) { }
      if ( m_feed != null ) { }
      // The properties must be loaded before initComponents, which reads every label text from
      // them.
      m_props = EmailServerClientUtils.getProperties();
      // Layout runs before population because populateComponents writes into the widgets created
      // here; if layout failed, the null fields make population throw, and that error is shown in
      // a dialog.
      initComponents();
      populateComponents();
   }

   private void initComponents()
   {
      try {
         // One constraints object is reused for every cell; GridBagLayout copies the constraints
         // when a component is added, so later edits don't move components already placed, but any
         // field not reset (such as anchor) carries over to the next add.
         GridBagConstraints gbc = new GridBagConstraints();
         this.setLayout( new GridBagLayout() );

         languageLabel = new JLabel( m_props.getProperty( "Language.txt" ) );
         languageCombo = new SmartComboBox( "feedLanguage", 25 );
         languageCombo.setMaxWidth( 300 );
         // Fixes the preferred width at 300 while keeping the combo's own preferred height.
         languageCombo.setPreferredSize( new Dimension( 300, languageCombo.getPreferredSize().height ) );
         // Each built-in language code is added only when the combo doesn't already hold it, so no
         // code appears twice.
         if ( !languageCombo.containsItem( "en" ) ) languageCombo.addItem( "en" );
         if ( !languageCombo.containsItem( "de" ) ) languageCombo.addItem( "de" );
         if ( !languageCombo.containsItem( "es" ) ) languageCombo.addItem( "es" );
         if ( !languageCombo.containsItem( "fr" ) ) languageCombo.addItem( "fr" );
         if ( !languageCombo.containsItem( "it" ) ) languageCombo.addItem( "it" );
         if ( !languageCombo.containsItem( "ja" ) ) languageCombo.addItem( "ja" );
         if ( !languageCombo.containsItem( "ko" ) ) languageCombo.addItem( "ko" );
         if ( !languageCombo.containsItem( "zh-cn" ) ) languageCombo.addItem( "zh-cn" );

         categoryLabel = new JLabel( m_props.getProperty( "CategoryColon.txt" ) );
         categoryEntry = new JTextField( 35 );
         copyrightLabel = new JLabel( m_props.getProperty( "Copyright.txt" ) );
         copyrightEntry = new JTextField( 35 );

         managingEditorLabel = new JLabel( m_props.getProperty( "ManagingEditor.txt" ) );
         managingEditorEntry = new JTextField();
         webmasterLabel = new JLabel( m_props.getProperty( "WebMaster.txt" ) );
         webmasterEntry = new JTextField();
         imageLabel = new JLabel( m_props.getProperty( "Image.txt" ) );
         imageEntry = new JTextField();

         JLabel optionalHeader = new JLabel( m_props.getProperty( "OptionalHeader.txt" ) );

         int row = 0;

         gbc.fill = gbc.HORIZONTAL;
         gbc.anchor = gbc.NORTHWEST;
         gbc.gridwidth = 3;
         gbc.gridheight = 1;
         gbc.insets = new Insets( 5, 5, 5, 5 );
         gbc.gridx = 0;
         gbc.gridy = row;
         this.add( optionalHeader, gbc );
         row++;
         
         gbc.fill = gbc.HORIZONTAL;
         gbc.anchor = gbc.NORTHWEST;
         gbc.gridwidth = 3;
         gbc.gridheight = 1;
         // The larger bottom inset leaves 20 pixels of space below the separator under the header.
         gbc.insets = new Insets( 5, 5, 20, 5 );
         gbc.gridx = 0;
         gbc.gridy = row;
         this.add( sep2, gbc );
         row++;
         
         gbc.fill = gbc.NONE;
         gbc.anchor = gbc.NORTHWEST;
         gbc.gridwidth = 1;
         gbc.gridheight = 1;
         gbc.insets = new Insets( 5, 5, 5, 5 );
         gbc.gridx = 0;
         gbc.gridy = row;
         this.add( categoryLabel, gbc );
         gbc.fill = gbc.HORIZONTAL;
         gbc.gridwidth = 1;
         gbc.gridheight = 1;
         gbc.insets = new Insets( 5, 5, 5, 5 );
         gbc.gridx = 1;
         gbc.gridy = row;
         this.add( categoryEntry, gbc );
         row++;

         gbc.fill = gbc.NONE;
         gbc.anchor = gbc.NORTHWEST;
         gbc.gridwidth = 1;
         gbc.gridheight = 1;
         gbc.insets = new Insets( 5, 5, 5, 5 );
         gbc.gridx = 0;
         gbc.gridy = row;
         this.add( languageLabel, gbc );
         gbc.fill = gbc.HORIZONTAL;
         gbc.gridwidth = 1;
         gbc.gridheight = 1;
         gbc.insets = new Insets( 5, 5, 5, 5 );
         gbc.gridx = 1;
         gbc.gridy = row;
         this.add( languageCombo, gbc );
         row++;

         gbc.fill = gbc.HORIZONTAL;
         gbc.gridwidth = 3;
         gbc.gridheight = 1;
         gbc.insets = new Insets( 5, 5, 5, 5 );
         gbc.gridx = 0;
         gbc.gridy = row;
         this.add( sep1, gbc );
         row++;
         
         gbc.fill = gbc.NONE;
         gbc.gridwidth = 1;
         gbc.gridheight = 1;
         gbc.insets = new Insets( 5, 5, 5, 5 );
         gbc.gridx = 0;
         gbc.gridy = row;
         gbc.anchor = gbc.NORTHWEST;
         this.add( copyrightLabel, gbc );
         gbc.fill = gbc.HORIZONTAL;
         gbc.gridwidth = 2;
         gbc.gridheight = 1;
         gbc.insets = new Insets( 5, 5, 5, 5 );
         gbc.gridx = 1;
         gbc.gridy = row;
         this.add( copyrightEntry, gbc );
         row++;

         gbc.fill = gbc.NONE;
         gbc.gridwidth = 1;
         gbc.gridheight = 1;
         gbc.insets = new Insets( 5, 5, 5, 5 );
         gbc.gridx = 0;
         gbc.gridy = row;
         this.add( managingEditorLabel, gbc );
         gbc.fill = gbc.HORIZONTAL;
         gbc.gridwidth = 2;
         gbc.gridheight = 1;
         gbc.insets = new Insets( 5, 5, 5, 5 );
         gbc.gridx = 1;
         gbc.gridy = row;
         this.add( managingEditorEntry, gbc );
         row++;

         gbc.fill = gbc.NONE;
         gbc.anchor = gbc.NORTHWEST;
         gbc.gridwidth = 1;
         gbc.gridheight = 1;
         gbc.insets = new Insets( 5, 5, 5, 5 );
         gbc.gridx = 0;
         gbc.gridy = row;
         this.add( webmasterLabel, gbc );
         gbc.fill = gbc.HORIZONTAL;
         gbc.gridwidth = 2;
         gbc.gridheight = 1;
         gbc.insets = new Insets( 5, 5, 5, 5 );
         gbc.gridx = 1;
         gbc.gridy = row;
         this.add( webmasterEntry, gbc );
         row++;

         gbc.fill = gbc.HORIZONTAL;
         gbc.gridwidth = 3;
         gbc.gridheight = 1;
         gbc.insets = new Insets( 5, 5, 5, 5 );
         gbc.gridx = 0;
         gbc.gridy = row;
         this.add( sep3, gbc );
         row++;
         
         gbc.fill = gbc.NONE;
         gbc.anchor = gbc.NORTHWEST;
         gbc.gridwidth = 1;
         gbc.gridheight = 1;
         gbc.insets = new Insets( 5, 5, 5, 5 );
         gbc.gridx = 0;
         gbc.gridy = row;
         this.add( imageLabel, gbc );
         gbc.fill = gbc.HORIZONTAL;
         gbc.gridwidth = 2;
         gbc.gridheight = 1;
         gbc.insets = new Insets( 5, 5, 5, 5 );
         gbc.gridx = 1;
         gbc.gridy = row;
         this.add( imageEntry, gbc );
      }
      catch ( Exception e ) {
         // Layout errors are only printed, which can leave the panel partly built.
         e.printStackTrace();
      }
   }

   private void populateComponents()
   {
      try {
         categoryEntry.setText( m_feed.getCategory() );
         copyrightEntry.setText( m_feed.getCopyright() );
         managingEditorEntry.setText( m_feed.getManagingEditor() );
         imageEntry.setText( m_feed.getImage() );
         webmasterEntry.setText( m_feed.getWebMaster() );
         // Matching ignores case, so a stored EN selects the listed en; a value not in the list,
         // including null since equalsIgnoreCase(null) is false, is appended as the last entry and
         // selected.
         String lang = m_feed.getLanguage();
         boolean found = false;
         for ( int i = 0; i < languageCombo.getItemCount(); i++ ) {
            String langVal = (String)languageCombo.getItemAt( i );
            if ( langVal.equalsIgnoreCase( lang ) ) {
               found = true;
               languageCombo.setSelectedIndex( i );
               break;
            }
         }
         if ( !found ) {
            languageCombo.addItem( lang );
            languageCombo.setSelectedIndex( languageCombo.getItemCount() - 1 );
         }
         webmasterEntry.setText( m_feed.getWebMaster() );
         imageEntry.setText( m_feed.getImage() );
      }
      catch( Exception e ) {
         // Any failure here, including a null feed, is reported in an exception dialog rather than
         // thrown out of the constructor.
         EmailServerClientUtils.postExceptionDialog( this, e );
      }
   }

   /**
    * Returns false and shows an error dialog when the image field holds non-blank text that
    * java.net.URL can't parse, such as feed.gif with no protocol; a blank or whitespace-only field
    * passes.
    */
   public boolean verifyValid()
   {
      String img = imageEntry.getText();
      if ( img != null && img.trim().length() > 0 ) {
         try {
            new URL( img );
         }
         catch( Exception e ) {
            JOptionPane.showMessageDialog( this,
            m_props.getProperty( "BadImageUrl.txt" ),
            m_props.getProperty( "Error.txt" ),
            JOptionPane.ERROR_MESSAGE );
            return false;
         }
      }
      return true;
   }
   
   public boolean doOK()
   {
      try {
         // Every edit goes onto the shared feed object before the server call, so if the update
         // then fails, the object still holds the new values locally.
         m_feed.setLanguage( languageCombo.getText() );
         m_feed.setCopyright( copyrightEntry.getText() );
         m_feed.setManagingEditor( managingEditorEntry.getText() );
         m_feed.setWebMaster( webmasterEntry.getText() );
         m_feed.setImage( imageEntry.getText() );
         m_feed.setCategory( categoryEntry.getText() );

         // A server failure is reported and returns false before saveText, so saveText runs only
         // after a successful update.
         try {
            m_server.updateRssFeedDefinition( m_feed );
         }
         catch( Exception e ) {
            EmailServerClientUtils.postExceptionDialog( this, e );
            return false;
         }
         languageCombo.saveText();
      }
      catch( Exception e ) {
         // Errors from the setters or from saveText are reported the same way and also return
         // false.
         EmailServerClientUtils.postExceptionDialog( this, e );
         return false;
      }
      return true;
   }

}
