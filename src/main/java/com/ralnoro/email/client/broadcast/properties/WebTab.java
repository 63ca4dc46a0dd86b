/*
 * Shows the web addresses of a broadcast's HTML and text parts as read-only fields, each with a
 * Test button, plus a checkbox for the WebEnabled property. A MultiChannelBroadcast also gets a
 * third field and button for its mobile part. populate builds and lays out all widgets once, from
 * either constructor, and doOK stores the checkbox state back into the broadcast. A Test button
 * opens the part's URL in a browser after rewriting it, but only if the broadcast's stored
 * WebEnabled property is already true.
 */
package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.MultiChannelBroadcast;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class WebTab extends JPanel implements ActionListener{
	private static final long serialVersionUID = 1L;
	private BulkEmailBroadcast broadcast;
	
	private JPanel m_panel;
    private JLabel m_htmlPart;
    private JTextField m_htmlPartValue;
    private JLabel m_textPart;
    private JTextField m_textPartValue;
    private JLabel m_mobilePart;
    private JTextField m_mobilePartValue;
    private JLabel m_textContent;
    private JLabel m_htmlContent;
    private JLabel m_mobileContent;
    private JCheckBox m_webAvailable;
    private JButton m_test1;
    private JButton m_test2;
    private JButton m_test3;
    private JSeparator m_separator2;
	private JSeparator m_separator;
	private Properties m_props;
	private BulkEmailServer m_server;
   
	/**
	 * The broadcast must be non-null, because populate reads its URLs, parts and properties
	 * straight away.
	 */
	public WebTab( BulkEmailServer server, BulkEmailBroadcast broadcast ) {
		m_server = server;
		this.broadcast = broadcast;
		// m_panel is this panel itself; populate adds every widget through it.
		m_panel = this;
		m_props = EmailServerClientUtils.getProperties();
	    
		populate();
	}

	/**
	 * Same as the server constructor, with the server taken from the monitor's interface.
	 */
	public WebTab( BulkEmailMonitor monitor, BulkEmailBroadcast broadcast ) {
		m_server = monitor.getServerInterface();
		this.broadcast = broadcast;
		m_panel = this;
		m_props = EmailServerClientUtils.getProperties();
	    
		populate();
	}

	private void populate() {
		// borderSize sets the outer margins. heavy is the horizontal weight for wide cells,
		// against 0.1 for the URL labels and 1 for the buttons, so spare width goes mostly to the
		// URL fields.
		int borderSize = 25;
		int heavy = 15;
		
		GridBagConstraints c = new GridBagConstraints();
        
        m_panel.setLayout( new GridBagLayout() );
        // Every label string comes from the client properties; a missing key gives null label
        // text.
        m_htmlContent = new JLabel( m_props.getProperty( "HTMLWebPath.txt" ) );
        m_htmlPart = new JLabel( m_props.getProperty( "URL.txt" ) );
        // Part code 1 is used for the HTML URL, 2 for text and 4 for mobile, both here and in
        // actionPerformed.
        m_htmlPartValue = new JTextField( broadcast.getWebUrl( m_server, 1 )  );
        m_test1 = new JButton( m_props.getProperty( "Test.txt" ) );
        m_test1.addActionListener( this );
        m_test2 = new JButton( m_props.getProperty( "Test.txt" ) );
        m_test2.addActionListener( this );
        m_test3 = new JButton( m_props.getProperty( "Test.txt" ) );
        m_test3.addActionListener( this );
        m_separator = new JSeparator();
        m_separator2 = new JSeparator();
        m_textContent = new JLabel( m_props.getProperty( "TextWebPath.txt" ));
        m_textPart = new JLabel( m_props.getProperty( "URL.txt" ));
        m_textPartValue = new JTextField( broadcast.getWebUrl( m_server, 2 ) );
        // Placing the caret at 0 makes long URLs show their start rather than their end.
        m_textPartValue.setCaretPosition( 0 );
        m_htmlPartValue.setCaretPosition( 0 );
        m_webAvailable = new JCheckBox( m_props.getProperty( "WebAvailable.txt" ));
        // Only a MultiChannelBroadcast gets mobile widgets; if m_mobilePartValue stays null,
        // populate skips the mobile rows later.
        if( broadcast instanceof MultiChannelBroadcast ) {
        	m_mobileContent = new JLabel( m_props.getProperty( "MobileWebPath.txt" ) );
        	m_mobilePart = new JLabel( m_props.getProperty( "URL.txt" ) );
        	m_mobilePartValue = new JTextField( broadcast.getWebUrl( m_server, 4 ) );
        	m_mobilePartValue.setCaretPosition( 0 );
        }
        
        // Rows: 0 HTML heading, 1 HTML label, field and Test, 2 separator, 3 text heading, 4 text
        // label, field and Test. A multichannel broadcast adds 5 separator, 6 mobile heading and 7
        // mobile row. The checkbox then comes on row 5 or 8.
        int row = 0;
        
        /************** HTML PART *******************/
        c.weightx = heavy;
        c.gridx= 0;
        c.gridy = row;
        // Headings and separators span all three columns: label, field and button.
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty=1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets( borderSize, borderSize, 5, borderSize );
        m_panel.add( m_htmlContent, c );
        
        row++;
        c.weightx = 0.1;
        c.gridx= 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty=1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets( 5, borderSize, 5, 0 );
        m_panel.add( m_htmlPart, c );
        
        c.weightx = heavy;
        c.gridx=1;
        c.gridy= row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty=1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets( 5, 10, 5, 5 );
        m_panel.add( m_htmlPartValue, c );
        
        c.weightx = 1.0;
        c.gridx=2;
        c.gridy= row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.EAST;
        c.weighty=1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The button's right inset is 20, five less than the border.
        c.insets = new Insets( 5, 5, 5, borderSize-5 );
        m_panel.add( m_test1, c );
        
        row++;
        c.weightx = heavy;
        c.gridx= 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty=1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets( 5, borderSize, 5, borderSize );
        m_panel.add( m_separator, c );

        row++;
        c.weightx = heavy;
        c.gridx= 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty=1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets( 5, borderSize, 5, borderSize );
        m_panel.add( m_textContent, c );
        
        /* TEXT BIT */
        
        row++;
        c.weightx = 0.1;
        c.gridx= 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty=1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets( 5, borderSize, 5, 0 );
        m_panel.add( m_textPart, c );
        
        c.weightx = heavy;
        c.gridx=1;
        c.gridy= row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty=1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets( 5, 10, 5, 5 );
        m_panel.add( m_textPartValue, c );
        
        c.weightx = 1.0;
        c.gridx=2;
        c.gridy= row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.EAST;
        c.weighty=1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets( 5, 5, 5, borderSize-5 );
        m_panel.add( m_test2, c );

        /* END TEXT BIT */
        
        /* MOBILE PART */
        if( m_mobilePartValue!=null ) {
        	// The cast holds because m_mobilePartValue is only created for a
        	// MultiChannelBroadcast.
        	MultiChannelBroadcast mc = (MultiChannelBroadcast)broadcast;
            row++;
            c.weightx = heavy;
            c.gridx= 0;
            c.gridy = row;
            c.gridwidth = 3;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty=1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets( 5, borderSize, 5, borderSize );
            m_panel.add( m_separator2, c );

            row++;
            c.weightx = heavy;
            c.gridx= 0;
            c.gridy = row;
            c.gridwidth = 3;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty=1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets( 5, borderSize, 5, borderSize );
            m_panel.add( m_mobileContent, c );
            
            /* MOBILE BIT */
            
            row++;
            c.weightx = 0.1;
            c.gridx= 0;
            c.gridy = row;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty=1.0;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets( 5, borderSize, 5, 0 );
            m_panel.add( m_mobilePart, c );
            
            c.weightx = heavy;
            c.gridx=1;
            c.gridy= row;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weighty=1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets( 5, 10, 5, 5 );
            m_panel.add( m_mobilePartValue, c );
            m_mobilePartValue.setEditable( false );
            
            c.weightx = 1.0;
            c.gridx=2;
            c.gridy= row;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.EAST;
            c.weighty=1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets( 5, 5, 5, borderSize-5 );
            m_panel.add( m_test3, c );
            
            // disable test 3 if mobile part isn't set
            if( mc.getMobilePart() == null  || mc.getMobilePart().trim().length() == 0 ) {
            	// A blank or whitespace-only mobile part counts as unset, and the field shows the
            	// NoContentDefined text instead of the URL.
            	m_mobilePartValue.setText( m_props.getProperty( "NoContentDefined.txt" ));
            	m_test3.setEnabled( false );
            }
            /* END MOBILE BIT */
        }

        row++;
        c.weightx = heavy;
        c.gridx= 0;
        c.gridy = row;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty=1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The bottom inset of 25 matches the top border of the first row.
        c.insets = new Insets( 5, borderSize, 25, borderSize );
        m_panel.add( m_webAvailable, c );
        
        m_htmlPartValue.setEditable( false );
        m_textPartValue.setEditable( false );
		
        // Boolean.valueOf is true only for the text true, ignoring case; any other stored value
        // leaves the box unchecked.
        if( Boolean.valueOf( this.broadcast.getProperty( "WebEnabled", "false" ) ).booleanValue() )
        	m_webAvailable.setSelected( true );
        else
        	m_webAvailable.setSelected( false );
        
        // disable test 1 and test 2 if corresponding parts aren't set
        if( broadcast.getHtmlPart() == null  || broadcast.getHtmlPart().trim().length() == 0 ) {
        	// As with the mobile part, whitespace-only content counts as unset and replaces the
        	// shown URL with the NoContentDefined text.
        	m_htmlPartValue.setText( m_props.getProperty( "NoContentDefined.txt" ));
        	m_test1.setEnabled( false );
        }
        if( broadcast.getTextPart() == null  || broadcast.getTextPart().trim().length() == 0 ) {
        	m_textPartValue.setText( m_props.getProperty( "NoContentDefined.txt" ) );
        	m_test2.setEnabled( false );
        }
	}
	
	public boolean doOK()  {
		// Only the checkbox is stored, as the text true or false, and the method returns true
		// every time.
		broadcast.setProperty( "WebEnabled", Boolean.toString( m_webAvailable.isSelected() ) );
		return true;
	}
	
	public void actionPerformed( ActionEvent e ) {
		try{
			// Checks the property stored on the broadcast, not the checkbox, so ticking the box
			// does not enable testing until doOK has stored it.
			if( !Boolean.valueOf( this.broadcast.getProperty( "WebEnabled", "false" ) ).booleanValue() ) {
				String msg = m_props.getProperty( "NotWebEnabledTest.txt" );
				JOptionPane.showMessageDialog( this, msg, EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE );
				return;
			}
			String url ="";
			// The event source chooses the part code; for any other source url stays empty, and
			// the rewrites below leave it empty.
			if( e.getSource() == m_test1 )
				url = broadcast.getWebUrl( m_server, 1 );
			else if( e.getSource() == m_test2 )
				url = broadcast.getWebUrl( m_server, 2 );
			else if( e.getSource() == m_test3 ) {
				url = broadcast.getWebUrl( m_server, 4 );
				// Every m? becomes mp?; the backslashes make the question mark literal, so
				// x/m?id=5 becomes x/mp?id=5.
				url = url.replaceAll( "m\\?", "mp?");
			}
			// Applied to all three parts: every occurrence of pub becomes pubp, so /pub/a becomes
			// /pubp/a.
			url = url.replaceAll( "pub", "pubp" );
			if( e.getSource() == m_test3 ) {
				// A null result, or the text null in any case, means no prefix; any other value is
				// put in front of the rewritten mobile URL.
				String mobileBaseUrl = "null";
				mobileBaseUrl = this.m_server.getServerProperty( "MobileTestURL", mobileBaseUrl );
				if( mobileBaseUrl != null && !mobileBaseUrl.equalsIgnoreCase( "null" ) ) {
					url = mobileBaseUrl + url;
				}
			}

			// The window handling below runs only if opening the browser returns without throwing.
			ContentEditorActions.openInBrowser( url );
			// With the shift modifier held, send the dialog back and minimize all frames.
			if( ( e.getModifiers() & 1 ) > 0 ) {
				Dialog d =  EmailServerClientUtils.getParentDialog( this );
				// With no parent dialog, the frames are still minimized.
				if(d != null)
					d.toBack();
				// getFrames returns every frame this application has created, and each one is
				// iconified.
				Frame[] frames = JFrame.getFrames();
				for(int i=0; i < frames.length; i++)
					frames[i].setExtendedState(Frame.ICONIFIED);
		    }
		} catch( Exception ex ) {
			// Any exception from building the URL, the server call or the browser launch is shown
			// to the user in a dialog and not rethrown.
			EmailServerClientUtils.postExceptionDialog( this, ex );
		}
	}
}
