package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This panel is displayed when no response history exists for a
 * broadcast, i.e. the broadcast has not been executed.
 * 
 */
public class NoSummaryPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	private JLabel noHistoryLabel = null;
	private Properties m_props = EmailServerClientUtils.getProperties();
	private BulkEmailBroadcast broadcast = null;

	/**
	 * Create a new NoSummaryPanel for a given BulkEmailBroadcast
	 * @param broadcast BulkEmailBroadcast this panel represents
	 */
	public NoSummaryPanel(BulkEmailBroadcast broadcast) {
		this.broadcast = broadcast;
		initWindow();
	}
	
	/**
	 * Instantiate this panel's widgets
	 */
	private void initWindow() {
		// The version check runs only for a non-null broadcast, so a null broadcast is accepted
		// and shows the NoSummary.txt text like any broadcast below version 2.0.
		if( this.broadcast!=null && this.broadcast.getVersion() >= 2.0 ) {
			noHistoryLabel = new JLabel( this.m_props.getProperty( "NoSummaryNoExe.txt" ) );
		}
		else {
			noHistoryLabel = new JLabel( this.m_props.getProperty( "NoSummary.txt" ) );
		}
		
		GridBagConstraints c = new GridBagConstraints();
		
		int row = 0;
		
		this.setLayout( new GridBagLayout() );

		c.weightx = 1.0;
		c.gridx= 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty=1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		// The 40-pixel left inset indents the single message; both weights of 1.0 give this one
		// cell all spare space, and WEST keeps the label at the left.
		c.insets = new Insets( 0, 40, 0, 20 );
		this.add( noHistoryLabel, c );
		
		EmailServerClientUtils.setLookAndFeel( this );
	}
}
