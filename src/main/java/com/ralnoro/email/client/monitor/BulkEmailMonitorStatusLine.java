package com.ralnoro.email.client.monitor;

import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Status line showing the running state, user and server.
 */
public class BulkEmailMonitorStatusLine extends JPanel {

  private static final long serialVersionUID = 1L;

  JLabel status_text = new JLabel();
	JLabel user_text = new JLabel();
	JLabel status_icon = new JLabel();
	JLabel user_icon = new JLabel();
	JLabel server_text = new JLabel();
	JLabel server_icon = new JLabel();
	
	ImageIcon running;
	ImageIcon paused;
	ImageIcon userIcon;
	ImageIcon serverIcon;
	boolean m_running = false;
	
	/**
	 * Creates a new BulkEmailMonitorStatusLine.
	 *
	 */
	public BulkEmailMonitorStatusLine() {
		
		// Three spaces give the label a nonzero preferred size, so the status row keeps its height
		// before any text is set.
		status_text.setText("   ");
		
		// If any image fails to load, that icon and the ones after it stay null, and the labels
		// show text only.
		try {
			running = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/running.gif"));		
			paused = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/vppause.gif"));		
			userIcon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/User.gif"));			
			serverIcon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Computer.gif"));			
			status_icon.setVisible(false);
		} catch (Exception e) {			
		}
		
		JPanel statusPanel = new JPanel(); 
		statusPanel.setLayout( new FlowLayout(FlowLayout.LEFT, 2, 0) );
        statusPanel.add(status_icon);
        statusPanel.add(status_text);
        // One bevel border is shared by all three panels.
        Border border1 = BorderFactory.createLoweredBevelBorder();
        statusPanel.setBorder(border1);
        // All three panels are 21 pixels high so the status row lines up.
        statusPanel.setPreferredSize(new Dimension(400, 21));
        statusPanel.setMinimumSize(new Dimension(400, 21));
                        
		JPanel userPanel = new JPanel(); 
		userPanel.setLayout( new FlowLayout(FlowLayout.LEFT, 2, 0) );
        user_icon.setIcon( userIcon );
        userPanel.add(user_icon);
        userPanel.add(user_text);
        userPanel.setBorder(border1);
        userPanel.setMinimumSize(new Dimension(90, 21));
        userPanel.setPreferredSize(new Dimension(90, 21));
        
		JPanel serverPanel = new JPanel(); 
		serverPanel.setLayout( new FlowLayout(FlowLayout.LEFT, 2, 0) );        
		server_icon.setIcon(serverIcon);
		serverPanel.add(server_icon);
		serverPanel.add(server_text);
        serverPanel.setBorder(border1);
        serverPanel.setMinimumSize(new Dimension(125, 21));
        serverPanel.setPreferredSize(new Dimension(125, 21));
        		
        GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
        setLayout(gridbag);
        
        /////////////////////////////////////////////////////
        // Attach the panels to this panel
        /////////////////////////////////////////////////////
  		
        c.weightx = 0.5;
        // Each cell has weightx 0.5, so extra width is split evenly. GridBagLayout copies the
        // constraints on add, so reusing c for the next cells is safe.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        add(statusPanel, c);
        
        c.gridx = 1;
        c.gridy = 0;
        add(userPanel, c);
        
        c.gridx = 2;
        c.gridy = 0;
        c.anchor = GridBagConstraints.EAST;
        add(serverPanel, c);        
	}
		
	/**
	 * Sets status line text.
	 * 
	 * @param text String status line text.
	 */
	public void setText(String text) {
		status_text.setText(text);
	}
	
	/**
	 * Sets Running status.
	 *
	 * @param r <code>true</code> if Listener is running, otherwise <code>false</code>.
	 */
	public void setRunning(boolean r) {
		// The running state is kept so that setPaused(false) can restore it.
		m_running = r;
		// This always installs the running icon, which replaces a paused icon. Visibility follows
		// r.
		status_icon.setIcon( running );
		status_icon.setVisible(r);
	}
		
	/**
	 * Sets Paused status.
	 *
	 * @param p <code>true</code> if Listener is paused, otherwise <code>false</code>.
	 */
	public void setPaused(boolean p) {
		status_icon.setIcon( paused );	
		status_icon.setVisible(p);
		// On unpause, the running icon is shown only if the last setRunning call passed true.
		// Otherwise the icon stays hidden.
		if (p == false)
			setRunning( m_running );
	}

	/**
	 * Sets Administrator user.
	 *
	 * @param user String user.
	 */
	public void setUser(String user) {
		// A null value clears the text and hides the icon. An empty string keeps the icon visible.
		if (user != null) {
			user_text.setText( user );		
			user_icon.setVisible(true);
		} else {
			user_text.setText( "" );		
			user_icon.setVisible(false);
		}
	}

	/**
	 * Sets Administrator server.
	 *
	 * @param server String server.
	 */
	public void setServer(String server) {
		if (server != null) {
			server_text.setText( server );
			server_icon.setVisible(true);
		}
		else {
			server_text.setText( "" );
			server_icon.setVisible(false);
		}
	}

	/**
	 * Enables listener status panel.  This method is
	 * overridden to hide the running and paused
	 * icon when the panel is disabled.
	 * 
	 * @param enabled boolean enabled.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Re-enabling does not show the status icon again. A later setRunning or setPaused call
		// does.
		if (enabled == false) {
			status_icon.setVisible(false);
		}
	}
	
}
