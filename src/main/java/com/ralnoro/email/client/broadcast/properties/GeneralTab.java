/*
 * Shows and edits the general properties of one bulk broadcast inside a Swing panel. The
 * constructor fetches the server's application identifiers and then calls populate, which builds
 * every widget from the broadcast and lays it out in a four-column GridBagLayout, adding rows
 * according to the broadcast's channel type. verifyValid checks that the edited name is not blank
 * and, if it changed, is free within the broadcast's group. doOK writes the edited values back
 * into the broadcast and reports whether anything changed, comparing against the stored_* fields
 * captured when the panel was built. doOK does not repeat the name checks, so verifyValid is where
 * they happen.
 */
package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.asp.WapPreviewDialog;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.SmartComboBox;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class GeneralTab extends JPanel implements ActionListener{
	private static final long serialVersionUID = 1L;
    /**
     * Every layout call goes through this alias to the panel itself.
     */
    private JPanel m_panel = this; 
    private ImageIcon m_icon; 
    private JLabel m_iconLabel; 
    
    private JTextField m_nameValue; 
    /**
     * Name as loaded from the broadcast. verifyValid and doOK compare the trimmed field text
     * against it to detect an edit, and doOK refreshes it after saving so the same edit is not
     * reported twice.
     */
    private String stored_name = "";

    private JLabel m_desc;
    private JTextField m_descValue;
    private String stored_desc = "";
    
    private JLabel m_monikerLabel, m_monikerValue; 
    private JLabel m_created, m_createdValue, m_createdBy, m_createdByValue; 
    private JLabel m_modified, m_modifiedValue, m_modifiedBy, m_modifiedByValue; 
    
    private JLabel m_type, m_typeValue;  
    private JLabel m_appid;

    private SmartComboBox m_appidValue;
    private JSeparator m_separator = new JSeparator();
    private JSeparator m_separator2 = new JSeparator();
    private JSeparator m_separator3 = new JSeparator();
    private BulkEmailBroadcast broadcast = null; 
    private Properties m_props;
    private BulkEmailServer m_server; 
    /**
     * Stays null if the server call in the constructor fails; the drop-down then holds at most the
     * broadcast's own identifier, and doOK skips saving the identifier.
     */
    private Vector m_appid_list = null;
    
    private JLabel m_aspProvider;
    private JLabel m_aspProviderValue;
      
    private JLabel m_outbound_encoding;
    private JComboBox m_outbound_encoding_combo;
    private String stored_encoding = "";
	
    private JButton m_testButton = null;
    
    private JLabel m_wapUrl;
    private JTextField m_wapUrlValue;
    /**
     * Set only for an AspBroadcast whose text part contains the marker "asp_wapurl". It decides
     * whether the WAP URL row and Test button are laid out, and it shrinks the bottom inset of the
     * modified row.
     */
    private boolean hasWapUrl = false;
    
    /**
     * Long date and long time in the default locale, used for the created and modified labels.
     */
    DateFormat instance = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);

	/**
	 * A failure to fetch the identifiers is printed and ignored, so the panel is still built.
	 */
	public GeneralTab(BulkEmailServer server, BulkEmailBroadcast broadcast){
		super();
		this.broadcast = broadcast; 
		m_server = server; 
		m_props = EmailServerClientUtils.getProperties();

		try {
			m_appid_list = m_server.getApplicationIdentifiers();
		} catch (Exception e) {
			e.printStackTrace();
		}
		populate(); 
	}
	
	/**
	 * Any exception in here is printed and stops the remaining steps, which can leave the panel
	 * only partly laid out.
	 */
	private void populate() { 
		int borderSize = 25; 
		double heavy = 2.0;
		try {
			GridBagConstraints c = new GridBagConstraints();
			m_panel.setLayout(new GridBagLayout());
			
			 try { 
				 // ASP and SMS share the phone icon, multichannel has its own icon, and every
				 // other type falls back to the email icon.
				 if (broadcast.getType() == BulkEmailConstants.ASP || broadcast.getType() == BulkEmailConstants.SMS ){
					 m_icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/MobilePhoneBig.gif")); 
				 } else if (broadcast.getType() == BulkEmailConstants.MULTICHANNEL ){
					 m_icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/MultiChannelBig.gif")); 
				 } else {
					 m_icon = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email.gif")); 
				 }
	        }catch (Exception e){
	        	e.printStackTrace();
	        }
	        
	        m_testButton = new JButton(m_props.getProperty("Test.txt"));
	        m_testButton.addActionListener(this);
	        
	        m_outbound_encoding = new JLabel(m_props.getProperty("GeneralTab.EncodingLabel.txt"));
	        m_outbound_encoding_combo = new JComboBox();
	        stored_encoding = broadcast.getOutboundEncoding();
	        // Fills the encoding combo from the server's EncodingChoices setting and preselects
	        // the stored encoding. The combo is built for every type but laid out only for dynamic
	        // and multichannel broadcasts; doOK reads it for all types.
	        EmailServerClientUtils.populateEncodingCombobox(m_outbound_encoding_combo, stored_encoding, 
	        		ServerProperties.getProperty(m_server, "EncodingChoices", null),
	        		ServerProperties.getBoolean(m_server, "AllowAllEncodings")
	        		);
			m_iconLabel = new JLabel(m_icon);

			stored_name = broadcast.getName();
			m_nameValue = new JTextField(stored_name,40); 
			
			m_appid = new JLabel(m_props.getProperty("ApplicationIdentifier.txt")); //$NON-NLS-1$
			m_appidValue = new SmartComboBox("_null_", -9999); //$NON-NLS-1$
			m_appidValue.setMaxWidth(512);
			m_appidValue.setEditable(true);
			Dimension d = m_appidValue.getPreferredSize();
			// Keeps the preferred height but pins the preferred width at 100, so a long identifier
			// does not widen the grid; the HORIZONTAL fill used later stretches it.
			m_appidValue.setPreferredSize(new Dimension(100, d.height));
			if (m_appid_list != null){
				for (int i = 0 ; i < m_appid_list.size(); i++){
					m_appidValue.addItem(m_appid_list.get(i)); 
				}
				if (broadcast.getAppId() !=  null) {
					m_appidValue.setSelectedItem(broadcast.getAppId()); 
				}
				m_appidValue.updateUI(); 
			}
			// The broadcast's own non-blank identifier is added again whether or not the server
			// list already held it, so it can be selected even when it is not on the server.
			if ( broadcast.getAppId() != null && broadcast.getAppId().trim().length()>0){
				m_appidValue.addItem(broadcast.getAppId());
				m_appidValue.setSelectedItem(broadcast.getAppId());
			}
			
			m_desc = new JLabel(m_props.getProperty("DescriptionColon.txt")); 
			stored_desc = broadcast.getDesc();
			m_descValue = new JTextField(stored_desc,40); 			

			m_monikerLabel = new JLabel(m_props.getProperty("MonikerColon.txt")); 
			m_monikerValue = new JLabel(broadcast.getMoniker()); 

			if (broadcast instanceof AspBroadcast ) { 
				try { 
					// Reads the broadcast's text part from the server as a UTF-8 string, only to
					// look for the WAP URL marker.
					BulkEmailServerRemoteStream rstream = m_server.getServerStream(broadcast.getTextPart());
					String text = BulkEmailUtils.getStreamString(new BulkEmailServerStreamAdapter(rstream), "UTF-8");
					if ( text.indexOf("asp_wapurl") != -1){
						hasWapUrl = true;
					}
				} catch ( Exception e) { 
					e.printStackTrace(); 
				}
				AspBroadcast ab = (AspBroadcast)broadcast; 
				m_wapUrl = new JLabel(m_props.getProperty("WAPUrlColon.txt"));
				m_wapUrlValue = new JTextField(ab.getWapUrl(), 40);
			}
			
			m_created = new JLabel(m_props.getProperty("CreatedColon.txt")); 
			m_createdValue = new JLabel(instance.format(new Timestamp(broadcast.getCreationTime())));
			m_createdBy = new JLabel(m_props.getProperty("CreatedByColon.txt")); 
			m_createdByValue = new JLabel(broadcast.getCreatedUser()); 
			
			m_modified = new JLabel(m_props.getProperty("ModifiedColon.txt")); 
			m_modifiedValue = new JLabel(instance.format(new Timestamp(broadcast.getModifiedTime())));
			m_modifiedBy = new JLabel(m_props.getProperty("ModifiedByColon.txt")); 
			m_modifiedByValue = new JLabel(broadcast.getLastModifiedUser()); 
			
			m_type = new JLabel(m_props.getProperty("ChannelColon.txt")); 
			
			// For ASP, this also builds the provider labels; a non-null provider value later adds
			// the provider cells to the channel row.
			int bType = broadcast.getType();
			if( bType == BulkEmailConstants.MULTICHANNEL){
					m_typeValue = new JLabel(m_props.getProperty("MultiChannel.txt")); 
			} else if (bType == BulkEmailConstants.SMS){
					m_typeValue = new JLabel(m_props.getProperty("SMS.txt"));
			} else if (bType == BulkEmailConstants.ASP) {
					AspBroadcast ab = (AspBroadcast)broadcast;
					if(ab.isWapDriver()) {
						m_typeValue = new JLabel(m_props.getProperty("AspWap.txt"));
					} else {
						m_typeValue = new JLabel(m_props.getProperty("Asp.txt"));
					}
				    m_aspProvider = new JLabel(m_props.getProperty("AspProvider.txt"));
				    m_aspProviderValue = new JLabel(((AspBroadcast)broadcast).getAspTypeName());
			} else if (bType == BulkEmailConstants.DYNAMIC) {
					m_typeValue = new JLabel(m_props.getProperty("Dynamic.txt"));
			} else {
					m_typeValue = new JLabel(m_props.getProperty("Static.txt"));
			}
			// Rows are numbered from 0 down the panel. Columns run 0 to 3: labels in 0, values in
			// 1 (often spanning to 3), and second label/value pairs in 2 and 3.
			int row = 0;

			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1;
			c.fill = GridBagConstraints.NONE;
			// The top inset of borderSize (25) on the first row, and the left inset of borderSize
			// on column 0 throughout, form the panel's outer margin.
			c.insets = new java.awt.Insets(borderSize,borderSize,5,0);
			m_panel.add(m_iconLabel, c);

			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row; 
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new java.awt.Insets(borderSize,5,5,borderSize);
			m_panel.add(m_nameValue, c);
			
			row++;
			//Add spacer
			c.weightx = heavy;
			c.gridx = 0;
			c.gridy = row; 
			c.gridwidth = 4;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new java.awt.Insets(0,borderSize,0,borderSize);
			m_panel.add(m_separator2, c);
			
			row++;
			//Add channel type
			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new java.awt.Insets(5,borderSize,5,0);
			m_panel.add(m_type, c);

			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row; 
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new java.awt.Insets(5,5,5,0);
			m_panel.add(m_typeValue, c);
			
			if (m_aspProviderValue != null ){ //for asp broadcast add driver info.
				c.weightx = 0.1;
				c.gridx = 2;
				c.gridy = row;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1;
				c.fill = GridBagConstraints.NONE;
				c.insets = new java.awt.Insets(5,borderSize,5,0);
				m_panel.add(m_aspProvider, c);
	
				c.weightx = 2.0;
				c.gridx = 3;
				c.gridy = row; 
				c.gridwidth = 1;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new java.awt.Insets(5,0,5,0);
				m_panel.add(m_aspProviderValue, c);
			}

			row++;
			//Add description
			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new java.awt.Insets(5,borderSize,5,0);
			m_panel.add(m_desc, c);

			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row; 
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new java.awt.Insets(5,5,5,borderSize);
			m_panel.add(m_descValue, c);
			
			row++;
			//Add moniker
			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new java.awt.Insets(5,borderSize,5,0);
			m_panel.add(m_monikerLabel, c);
			
			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row; 
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new java.awt.Insets(5,5,5,0);
			m_panel.add(m_monikerValue, c);
			
			// The identifier row appears only when the drop-down has items, and never for an ASP
			// broadcast that uses the WAP driver.
			boolean showAppid = (m_appidValue != null && m_appidValue.getItemCount() > 0);
			if (broadcast instanceof AspBroadcast) {
				boolean iswappy = ((AspBroadcast)broadcast).isWapDriver();
				if( iswappy) {
					showAppid = false;
				}
			}
			
			//Add Application Identifier Value
			if (showAppid) {
				row++;
				c.weightx = 0.1;
				c.gridx = 0;
				c.gridy = row;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1;
				c.fill = GridBagConstraints.VERTICAL;
				c.insets = new java.awt.Insets(5,borderSize,5,0);
				m_panel.add(m_appid, c);
	
				c.weightx = heavy;
				c.gridx = 1;
				c.gridy = row; 
				c.gridwidth = 3;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new java.awt.Insets(5,5,5,borderSize);
				m_panel.add(m_appidValue, c);
			}
			row++;
			//Add spacer
			c.weightx = heavy;
			c.gridx = 0;
			c.gridy = row; 
			c.gridwidth = 4;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new java.awt.Insets(0,borderSize,0,borderSize);
			m_panel.add(m_separator, c);

			//Add Creation text
			row++;
			// Lowers the weight so the created and modified value cells in column 1 take little
			// extra width; column 3 keeps 2.0 and absorbs the slack.
			heavy = 0.1;
			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new java.awt.Insets(5,borderSize,5,0);
			m_panel.add(m_created, c);
 
			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new java.awt.Insets(5,5,5,0);
			m_panel.add(m_createdValue, c);
			
			c.weightx = 0.1;
			c.gridx = 2;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new java.awt.Insets(5,borderSize,5,0);
			m_panel.add(m_createdBy, c);
 
			c.weightx = 2.0;
			c.gridx = 3;
			c.gridy = row; 
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new java.awt.Insets(5,0,5,0);
			m_panel.add(m_createdByValue, c);
			row++;
			
			//Add Modified
			int rb = 25;
			if( bType == BulkEmailConstants.DYNAMIC || bType == BulkEmailConstants.MULTICHANNEL) {
				rb = 5;
			} else if (hasWapUrl) {
				rb = 5;
			}
			c.weightx = 0.1;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new java.awt.Insets(5,borderSize,rb,0);
			m_panel.add(m_modified, c);
 
			c.weightx = heavy;
			c.gridx = 1;
			c.gridy = row; 
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new java.awt.Insets(5,5,rb,0);
			m_panel.add(m_modifiedValue, c);
			
			c.weightx = 0.1;
			c.gridx = 2;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new java.awt.Insets(5,borderSize,rb,0);
			m_panel.add(m_modifiedBy, c);
 
			c.weightx = 2.0;
			c.gridx = 3;
			c.gridy = row; 
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new java.awt.Insets(5,0,rb,0);
			m_panel.add(m_modifiedByValue, c);
			
			// The URL field spans columns 1 and 2, and the Test button sits in column 3 of the
			// same row.
			if (bType == BulkEmailConstants.ASP && hasWapUrl) {
				
				row++;
				heavy = 2.0;
				//Add spacer
				c.weightx = heavy;
				c.gridx = 0;
				c.gridy = row; 
				c.gridwidth = 4;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new java.awt.Insets(0,borderSize,0,borderSize);
				m_panel.add(m_separator3, c);
				
				row++;
				heavy = 0.1;
				c.weightx = heavy;
				c.gridx = 0;
				c.gridy = row;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1;
				c.fill = GridBagConstraints.VERTICAL;
				c.insets = new java.awt.Insets(10,borderSize,borderSize,0);
				m_panel.add(m_wapUrl, c);
	 
				c.weightx = heavy;
				c.gridx = 1;
				c.gridy = row; 
				c.gridwidth = 2;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new java.awt.Insets(10,5,borderSize,0);
				m_panel.add(m_wapUrlValue, c);
				
				c.weightx = heavy;
				c.gridx = 3;
				c.gridy = row; 
				c.gridwidth = 1;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new java.awt.Insets(10,5,borderSize,borderSize);
				m_panel.add(m_testButton, c);
			}
			
			// This block and the WAP block above depend on different channel types, so at most one
			// of them runs and m_separator3 is added only once.
			if( bType == BulkEmailConstants.DYNAMIC || bType == BulkEmailConstants.MULTICHANNEL) {
				row++;
				heavy = 2.0;
				//Add spacer
				c.weightx = heavy;
				c.gridx = 0;
				c.gridy = row; 
				c.gridwidth = 4;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new java.awt.Insets(0,borderSize,0,borderSize);
				m_panel.add(m_separator3, c);
				
				row++;
				heavy = 0.1;
				c.weightx = heavy;
				c.gridx = 0;
				c.gridy = row;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1;
				c.fill = GridBagConstraints.VERTICAL;
				c.insets = new java.awt.Insets(5,borderSize,borderSize,0);
				m_panel.add(m_outbound_encoding, c);
	 
				c.weightx = heavy;
				c.gridx = 1;
				c.gridy = row; 
				c.gridwidth = 3;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new java.awt.Insets(5,5,borderSize,borderSize);
				m_panel.add(m_outbound_encoding_combo, c);
			}
			
		} catch (Exception ex) { 
			ex.printStackTrace(); 
		}

	}
	

	/**
	 * Returns false after showing an error dialog when the trimmed name is empty, or when it
	 * differs from the stored name and the server reports that a broadcast with that name already
	 * exists in the same group. For example, with a stored name of "News", a typed " News " trims
	 * to the same value and skips the server check. A server error is printed and the name is
	 * accepted.
	 */
	public boolean verifyValid(){
		if (m_nameValue.getText().trim().length() == 0){
			JOptionPane.showMessageDialog(this, 
				 m_props.getProperty("SpecifyName.txt"), //$NON-NLS-1$
				 m_props.getProperty("NameRequired.txt"), //$NON-NLS-1$
				 JOptionPane.ERROR_MESSAGE); 
			return false;
		}
		if (!m_nameValue.getText().trim().equals(stored_name)){
			try {
				if (m_server.broadcastExists(broadcast.getGroup(),m_nameValue.getText().trim())){ 
					JOptionPane.showMessageDialog(this, 
							 m_props.getProperty("SpecifyUniqueName.txt"), //$NON-NLS-1$
							 m_props.getProperty("NameExists.txt"), //$NON-NLS-1$
							 JOptionPane.ERROR_MESSAGE); 
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true; 
	}
	
	/**
	 * Returns true if any field changed, and mutates the broadcast in place; saving it is left to
	 * the caller.
	 */
	public boolean doOK() { 
		
		boolean updateBroadcast = false;
		
		if (broadcast instanceof AspBroadcast ) { 
			AspBroadcast ab = (AspBroadcast)broadcast;
			String curUrl = ab.getWapUrl();
			if ( !curUrl.equalsIgnoreCase(m_wapUrlValue.getText() )) {
				ab.setWapUrl(m_wapUrlValue.getText().trim());
				updateBroadcast = true;
			}
		}
		if (m_nameValue != null && m_nameValue.getText() != null && !m_nameValue.getText().trim().equals(stored_name)){  
			broadcast.setName(m_nameValue.getText().trim());
			updateBroadcast = true;
            stored_name = broadcast.getName();
		}
		// The description is compared and saved untrimmed, so adding only spaces counts as a
		// change.
		if (m_descValue != null && m_descValue.getText() != null && !m_descValue.getText().equals(stored_desc)){  
			broadcast.setDesc(m_descValue.getText());
			updateBroadcast = true;
            stored_desc = broadcast.getDesc();
		}
		// The encoding is compared case-insensitively against the value loaded in populate;
		// stored_encoding is not refreshed here.
		if (!m_outbound_encoding_combo.getSelectedItem().toString().equalsIgnoreCase(stored_encoding)){
			String encoding = m_outbound_encoding_combo.getSelectedItem().toString();
			broadcast.setOutboundEncoding(encoding);
			updateBroadcast = true;
		}
		if (m_appidValue != null && m_appidValue.getSelectedItem() != null){
			try {
				if (m_appid_list != null){
					String v = m_appidValue.getSelectedItem().toString(); 
					// Keeps the text before the first "(" and trims it. For example, "1234
					// (Promo)" gives "1234". That id is compared case-insensitively with the
					// broadcast's current one.
					String[] values = v.split("\\(");
					String id = values[0].trim();
					if(!id.equalsIgnoreCase(broadcast.getAppId())){
						broadcast.setAppId(id);
						updateBroadcast = true;
					}
				}
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
		return updateBroadcast; 
	}

	/**
	 * The Test button is the only component this panel registers with, so every event here
	 * previews the WAP URL currently typed, even if it is unsaved. Failures are shown in an
	 * exception dialog.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
 			new WapPreviewDialog(EmailServerClientUtils.getParentDialog(this), m_server, broadcast, m_wapUrlValue.getText());
		} catch ( Exception ex) { 
			EmailServerClientUtils.postExceptionDialog(this, ex); 
		}
	}
}
