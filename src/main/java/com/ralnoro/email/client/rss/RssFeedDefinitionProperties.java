/*
 * Hosts the property tabs for one feed above a right-aligned OK, Cancel and Help row. OK hands off
 * to the tabber's doOK and closes the dialog only when it returns true. Cancel and the Escape key
 * close without saving. Help picks a help context from the class name of the selected tab. The
 * constructor prints how long setup took when the monitor's debug flag is on.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

//-----------------------------------------------------------------------------
public class RssFeedDefinitionProperties
   extends ClientDialog
   implements Serializable, ActionListener {

   private static final long serialVersionUID = 1L;

   /**
    * Tab container built from the same server and feed; it does the saving when OK is pressed.
    */
   private FeedDefPropertiesTabber tabber          = null;
   private BulkEmailServer emailServer             = null;
   /**
    * Parent frame, used to centre the dialog.
    */
   private JFrame m_monitor;
   private RssFeedDefinition feed;

   private JButton okBtn                           = null;
   private JButton cancelBtn                       = null;
   private JButton helpBtn                         = null;
   
   Properties m_props = EmailServerClientUtils.getProperties();

   //----------------------------------------------------------------------
   public RssFeedDefinitionProperties(
      JFrame parent,
      BulkEmailServer server, RssFeedDefinition feed )
   {
      super( parent );
      long stime = System.currentTimeMillis();

      m_monitor = parent;
      this.feed = feed;

      emailServer = server;
      try
      {
         // Window setup errors are printed, and the dialog is still created.
         initWindow();
      }
      catch ( Exception e ) {
         e.printStackTrace();
      }

      long etime = System.currentTimeMillis();
      if ( BulkEmailMonitor.m_debug )
         System.out.println( "NOTE: Properties sheet initialization took " +
            ( etime - stime ) + " milliseconds" );
   }

   private void initWindow()
      throws Exception
   {
      EmailServerClientUtils.setLookAndFeel( this );
      JPanel p;

      p = new JPanel();

      okBtn = new JButton(EmailServerClientUtils.okString());
      cancelBtn = new JButton(EmailServerClientUtils.cancelString());
      helpBtn = new JButton(EmailServerClientUtils.helpString());
      // All three buttons get the preferred size of the widest: with widths of 60 for OK, 75 for
      // Cancel and 65 for Help, each becomes as wide as Cancel and also takes Cancel's height.
      Dimension ok_dim = okBtn.getPreferredSize();
      Dimension cancel_dim = cancelBtn.getPreferredSize();
      Dimension help_dim = helpBtn.getPreferredSize();
      Dimension max_dim = cancel_dim;
      if ( ok_dim.getWidth() > max_dim.getWidth() ) max_dim = ok_dim;
      if ( help_dim.getWidth() > max_dim.getWidth() ) max_dim = help_dim;
      cancelBtn.setPreferredSize( max_dim );
      okBtn.setPreferredSize( max_dim );
      helpBtn.setPreferredSize( max_dim );
      p.setLayout( new FlowLayout( FlowLayout.RIGHT ) );
      p.add( okBtn );
      p.add( cancelBtn );
      p.add( helpBtn );

      okBtn.addActionListener( this );
      cancelBtn.addActionListener( this );
      helpBtn.addActionListener( this );
      tabber = new FeedDefPropertiesTabber( emailServer, feed );

      Container c = getContentPane();
      c.add(tabber, BorderLayout.CENTER);
      c.add(p, BorderLayout.SOUTH);

      setWindowTitle();
      setSize( 520, 450 );
      setLocationRelativeTo( m_monitor );
      // Key listeners are attached after the content pane is filled, because addKeyListeners
      // reaches only the components present at that moment.
      addKeyListeners( this, new cKeyHandler() );
      // Pressing Enter triggers OK through the root pane's default button.
      getRootPane().setDefaultButton( okBtn );
      
      addWindowListener( new WindowAdapter() {
         public void windowClosing( WindowEvent e ) {
         }
      } );
   }

   private void setWindowTitle()
   {
      // A failure while building the title, such as a null feed, is swallowed and leaves the title
      // unset.
      try {
         setTitle( EmailServerClientUtils.formatMessage( "PropertiesFor.txt", feed.getTitle() ) );
      }
      catch ( Exception e ) { }
   }

   //-------------------------------------------------------------------------
   public void actionPerformed( ActionEvent e ) {

      Object source = e.getSource();

      if ( source == okBtn ) {
         // A failed save keeps the dialog open.
         if ( doOK() ) {
            this.setVisible(false);
            this.dispose();
         }
      }
      else if ( source == cancelBtn ) {
         this.setVisible(false);
         this.dispose();
      }
      else if ( source == helpBtn ) {
         onHelp();
         return;
      }
   }

   //======================================================================
   protected class cKeyHandler extends KeyAdapter {

      //----------------------------------------------------------------------
      public void keyPressed(KeyEvent e) {

         int eKeyCode = e.getKeyCode();

         switch(eKeyCode) {
         case KeyEvent.VK_ESCAPE:
            RssFeedDefinitionProperties.this.setVisible(false);
            RssFeedDefinitionProperties.this.dispose();
            break;
         }
      }
   }

   //----------------------------------------------------------------------
   protected void addKeyListeners( Container container,
      cKeyHandler keyHandler ) {

     // Walks the component tree depth first, adding the same handler to each component and each of
     // its descendants.
     Component[] aComps = container.getComponents();
     int         nComps = aComps.length;

     for( int iComp = 0 ; iComp < nComps; iComp++ ) {

        aComps[iComp].addKeyListener(keyHandler);

        if(aComps[iComp] instanceof Container) {

           addKeyListeners((Container)aComps[iComp], keyHandler);
        }
     }
   }

   //-------------------------------------------------------------------------
   private boolean doOK() {

      return tabber.doOK();
   }

   //-------------------------------------------------------------------------
   public void dispose() {

      super.dispose();
   }
   
   private void onHelp()
   {
      try {
         // The class-name suffix picks the help context; if no suffix matches, an empty context is
         // passed to showHelp. A missing selected tab throws, and that error is reported in the
         // exception dialog.
         String tabClass = tabber.getSelectedComponent().getClass().getName();
         String context = "";
         if ( tabClass.endsWith("FeedDefGeneralTab") ) context = "bes_usersspropgentab";
         else if ( tabClass.endsWith("OptionalTab") ) context = "bes_usersspropopt";
         else if ( tabClass.endsWith("FeedHtmlTab") ) context = "bes_userssprophtml";
         else if ( tabClass.endsWith("SummaryTab") ) context = "bes_usersspropsummary";
         else if ( tabClass.endsWith("CloudTab") ) context = "bes_usersspropcloud";
         else if ( tabClass.endsWith("SkipTab") ) context = "bes_usersspropskip";
         else if ( tabClass.endsWith("SecurityTab") ) context = "bes_usersspropsecurity";

         EmailServerClientUtils.showHelp( context, RssFeedDefinitionProperties.this );
      }
      catch ( Exception error ) {
         EmailServerClientUtils.postExceptionDialog( RssFeedDefinitionProperties.this, error );
      }
   }

}
