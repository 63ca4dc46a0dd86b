/*
 * A Swing panel for editing JMS connection settings: the JNDI context, URI, queue, topic,
 * connection factory, user and password, plus a checkbox that enables or disables them. Each
 * constructor stores one source object (a server config, a bounce config or a ConfigurationInfo
 * bean) and then calls initialize, layoutWidgets and populate in that order, because the later two
 * use the widgets the first creates. populate copies the source's values into the widgets, and the
 * checkbox's ActionEvent keeps the fields' enabled state in step with it. Edited values go back
 * through doOK for the two config types, validateData for the bean, or storeValues into a
 * NewConfigInfo passed in.
 */
package com.ralnoro.email.client.config;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.servlets.config.ConfigurationInfo;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/******************************************************************************
 * A repeatable panel to edit the JMS configuration.
 */
public class JMSConfigPanel extends JPanel implements ActionListener
{
	private static final long serialVersionUID = 1L ;
	private JLabel           m_header ;
	private JLabel           m_context_label   = null ;
	private JLabel           m_uri_label       = null ;
	private JLabel           m_q_label         = null ;
	private JLabel           m_topic_label     = null ;
	private JLabel           m_factory_label   = null ;
	private JLabel           m_user_label      = null ;
	private JLabel           m_password_label  = null ;
	private JTextField       m_context         = null ;
	private JTextField       m_uri             = null ;
	private JTextField       m_q               = null ;
	private JTextField       m_topic           = null ;
	private JTextField       m_factory         = null ;
	private JTextField       m_user            = null ;
	private JPasswordField   m_password        = null ;
	private JCheckBox        m_check           = null ;
	/**
	 * Inner grid that holds every label and field; layoutWidgets adds it as the only child of this
	 * panel.
	 */
	private JPanel           m_panel           = new JPanel() ;
	/**
	 * Each constructor sets only one of these three sources, and populate and doOK check them in
	 * the order server config, bounce config, bean.
	 */
	private BulkEmailServerConfig   m_config      = null ;
	private BulkEmailBounceConfig   m_reply_config= null ;
	private ConfigurationInfo m_info ;
	/**
	 * Field initializers run before the constructor body, so the label text is already loaded when
	 * initialize reads it.
	 */
	private Properties       m_props = EmailServerClientUtils.getProperties() ;

	public JMSConfigPanel(BulkEmailServerConfig config)
	{
		m_config = config ;
		initialize();
		layoutWidgets();
		populate();
	}

	public JMSConfigPanel(BulkEmailBounceConfig reply_config)
	{
		m_reply_config = reply_config ;
		initialize();
		layoutWidgets();
		populate();
	}

	/**
	 * m_info is set before layoutWidgets runs, so a bean-backed panel is laid out without the
	 * header row.
	 */
	public JMSConfigPanel(ConfigurationInfo info)
	{
		m_info = info ;
		initialize() ;
		layoutWidgets() ;
		populate();
	} 

	protected void initialize()
	{
		m_header         = new JLabel(m_props.getProperty("JMSHeader.txt")) ;
		m_check          = new JCheckBox(m_props.getProperty("JMSCheck.txt")) ;
		m_context_label  = new JLabel(m_props.getProperty("JNDIContext.txt")) ;
		m_uri_label      = new JLabel(m_props.getProperty("JMSUri.txt")) ;
		m_q_label        = new JLabel(m_props.getProperty("JMSQueue.txt")) ;
		m_topic_label    = new JLabel(m_props.getProperty("JMSTopic.txt")) ;
		m_factory_label  = new JLabel(m_props.getProperty("JMSFactory.txt")) ;
		m_user_label     = new JLabel(m_props.getProperty("JMSUserid.txt")) ;
		m_password_label = new JLabel(m_props.getProperty("JMSPassword.txt")) ;

		// Only the context field is given a width of 35 columns. The other fields are created with
		// none and take the column width through the HORIZONTAL fill in layoutWidgets.
		m_context = new JTextField(35) ;
		m_uri     = new JTextField();
		m_q       = new JTextField();
		m_topic   = new JTextField();
		m_factory = new JTextField();
		m_user    = new JTextField();
		m_password= new JPasswordField();
		
		// The checkbox starts checked, but populate replaces this with the source's value when a
		// source is set. Listening here lets a user's click re-run setFieldStates.
		m_check.setSelected(true) ;
		m_check.addActionListener(this) ;
	}

	/**
	 * Enables or disables all seven labels and seven inputs together. The checkbox stays enabled
	 * so it can be turned back on. Disabled fields keep their text, and the save methods still
	 * write that text.
	 */
	private void setFieldStates()
	{
		if(m_check.isSelected())
		{
			m_context_label.setEnabled(true);
			m_uri_label.setEnabled(true);
			m_q_label.setEnabled(true) ;
			m_topic_label.setEnabled(true);
			m_factory_label.setEnabled(true);
			m_user_label.setEnabled(true);
			m_password_label.setEnabled(true) ;
			m_context.setEnabled(true);
			m_uri.setEnabled(true);
			m_q.setEnabled(true);
			m_topic.setEnabled(true);
			m_factory.setEnabled(true);
			m_user.setEnabled(true);
			m_password.setEnabled(true) ;
		}
		else
		{
			m_context_label.setEnabled(false);
			m_uri_label.setEnabled(false);
			m_q_label.setEnabled(false);
			m_topic_label.setEnabled(false);
			m_factory_label.setEnabled(false);
			m_user_label.setEnabled(false);
			m_password_label.setEnabled(false);
			m_context.setEnabled(false);
			m_uri.setEnabled(false);
			m_q.setEnabled(false);
			m_topic.setEnabled(false);
			m_factory.setEnabled(false);
			m_user.setEnabled(false);
			m_password.setEnabled(false);
		}
	}

	/**
	 * If no source object is set, the fields stay empty and the checkbox stays checked. The bean
	 * branch goes through the public populate(ConfigurationInfo), which also reassigns m_info to
	 * the same object.
	 */
	private void populate()
	{
		if(m_config != null)
		{
			m_check.setSelected(m_config.getJmsEnabled()) ;
			m_context.setText(m_config.getJndiContext());
			m_uri.setText(m_config.getJmsUri());
			m_q.setText(m_config.getJmsQueue());
			m_topic.setText(m_config.getJmsTopic());
			m_factory.setText(m_config.getJmsFactory());
			m_user.setText(m_config.getJmsUser());
			m_password.setText(m_config.getJmsPassword());			
		}
		else if(m_reply_config != null)
		{
			m_check.setSelected(m_reply_config.getJmsEnabled());
			m_context.setText(m_reply_config.getJndiContext());
			m_uri.setText(m_reply_config.getJmsUri());
			m_q.setText(m_reply_config.getJmsQueue());
			m_topic.setText(m_reply_config.getJmsTopic());
			m_factory.setText(m_reply_config.getJmsFactory());
			m_user.setText(m_reply_config.getJmsUser());
			m_password.setText(m_reply_config.getJmsPassword());
		}
		else if(m_info != null) { populate(m_info) ; }
	
		// Needed because setSelected above does not fire the ActionEvent that would normally
		// update the enabled states.
		setFieldStates();
	}
	/**
	 ** populate from a ConfigurationInfo bean
	 ** @param info ConfigurationInfo bean
	 **/
	public void populate(ConfigurationInfo info)
	{
		// info must not be null. Replacing m_info also makes validateData() write back to this
		// bean. Enabled states are refreshed here too, since setSelected() fires no ActionEvent.
		m_info = info ;

		m_check.setSelected(m_info.getJmsEnabled());
		m_context.setText(m_info.getJndiContext());
		m_uri.setText(m_info.getJmsUri());
		m_factory.setText(m_info.getJmsFactory());
		m_q.setText(m_info.getJmsQueue());
		m_topic.setText(m_info.getJmsTopic());
		m_user.setText(m_info.getJmsUserid());
		m_password.setText(m_info.getJmsPassword());
		setFieldStates();
	}
	/**
	 ** Place the components in a panel.
	 **/
	protected void layoutWidgets()
	{
		// One constraints object is reused for every add. GridBagLayout stores a copy for each
		// component, so every property is set again before each add and earlier components are
		// unaffected.
		GridBagConstraints c = new GridBagConstraints() ;

		m_panel.setLayout(new GridBagLayout()) ;
		
		// Counts grid rows. Without the header the checkbox is on row 0 and the password on row 7.
		// With the header everything moves down one, so the password is on row 8.
		int row = 0 ;

		int sideBorder	   = 10 ;
		int topBottomBorder= 5 ;
		int fieldSpacing   = 12 ;		

		// If there is no info bean springing us into action
		// display a header message!
		//
		if(m_info == null)
		{		
			// The header is 3 cells wide, while the rows below use only columns 0 and 1.
			c.weightx	= 1.0;
			c.gridx		= 0;
			c.gridy		= row ;
			c.gridwidth	= 3;
			c.gridheight	= 1;
			c.anchor	= GridBagConstraints.WEST;
			c.weighty	= 1;
			c.fill		= GridBagConstraints.HORIZONTAL;
			c.insets	= new Insets(15, 0, 15, 0) ;
			
			m_panel.add(m_header, c);
			row++ ;
			
			//############################################################
			// Set the pref size
			//############################################################
			Dimension d = m_header.getPreferredSize() ;
			// Sets the header's preferred width to 500 pixels and its height to its own preferred
			// height plus 10. This also makes the grid at least that wide.
			d.setSize(500.0, d.getHeight() + 10) ;
			m_header.setPreferredSize(d) ;
		}	
		c.weightx	= 1.0;
		c.gridx		= 0; 
		c.gridy		= row ;
		c.gridwidth	= 3;
		c.gridheight	= 1;
		c.anchor	= GridBagConstraints.WEST;
		c.weighty	= 1;
		c.fill		= GridBagConstraints.HORIZONTAL;
		// topBottomBorder-5 gives a top inset of 0, so the checkbox sits directly under the
		// header, or at the top of the grid when there is no header.
		c.insets	= new Insets(topBottomBorder-5, sideBorder, 3, 0) ;
		m_panel.add(m_check, c);
		row++ ;

		// Context
		//
		c.weightx	= 1.0;
		c.gridx		= 0; 
		c.gridy		= row ;
		c.gridwidth	= 1;
		c.gridheight	= 1;
		c.anchor	= GridBagConstraints.WEST;
		c.weighty	= 1;
		c.fill		= GridBagConstraints.HORIZONTAL;
		// Only the context row uses the 5-pixel topBottomBorder; every later row uses the 12-pixel
		// fieldSpacing as its top gap.
		c.insets	= new Insets(topBottomBorder, sideBorder, 0, 0) ;
		m_panel.add(m_context_label, c);
		// Field column weight 10 against label column weight 1 splits any extra width about 10 to
		// 1. For example, 110 spare pixels give the fields about 100 and the labels about 10.
		c.weightx	= 10.0;
		c.gridx		= 1; 
		c.gridwidth	= 1;
		c.gridheight	= 1;
		c.anchor	= GridBagConstraints.WEST;
		c.weighty	= 1;
		c.fill		= GridBagConstraints.HORIZONTAL;
		// A 5-pixel left inset separates the field from its label. The right inset, sideBorder,
		// mirrors the label's left margin.
		c.insets	= new Insets(topBottomBorder, 5, 0, sideBorder);
		m_panel.add(m_context, c);
		row++ ;  
		
		// URI
		//
		c.weightx	= 1.0;
		c.gridx		= 0;
		c.gridy		= row ;
		c.gridwidth	= 1 ;
		c.gridheight	= 1 ;
		c.anchor	= GridBagConstraints.WEST ;
		c.weighty	= 1 ;
		c.fill		= GridBagConstraints.HORIZONTAL ;
		c.insets	= new Insets(fieldSpacing, sideBorder, 0, 0) ;
		m_panel.add(m_uri_label, c);
		c.weightx	= 10.0 ;
		c.gridx		= 1 ;
		c.gridwidth	= 1 ;
		c.gridheight	= 1 ;
		c.anchor	= GridBagConstraints.WEST ;
		c.weighty	= 1 ;
		c.fill		= GridBagConstraints.HORIZONTAL ;
		c.insets	= new Insets(fieldSpacing, 5, 0, sideBorder) ;
		m_panel.add(m_uri, c);
		row++ ;

		// Queue
		//
		c.weightx	= 1.0;
		c.gridx		= 0;
		c.gridy		= row ;
		c.gridwidth	= 1 ;
		c.gridheight	= 1 ;
		c.anchor	= GridBagConstraints.WEST ;
		c.weighty	= 1 ;
		c.fill		= GridBagConstraints.HORIZONTAL ;
		c.insets	= new Insets(fieldSpacing, sideBorder, 0, 0) ;
		m_panel.add(m_q_label, c);
		c.weightx	= 10.0 ;
		c.gridx		= 1 ;
		c.gridwidth	= 1 ;
		c.gridheight	= 1 ;
		c.anchor	= GridBagConstraints.WEST ;
		c.weighty	= 1 ;
		c.fill		= GridBagConstraints.HORIZONTAL ;
		c.insets	= new Insets(fieldSpacing, 5, 0, sideBorder) ;
		m_panel.add(m_q, c);
		row++ ;

		// Topic
		//
		c.weightx	= 1.0;
		c.gridx		= 0;
		c.gridy		= row ;
		c.gridwidth	= 1 ;
		c.gridheight	= 1 ;
		c.anchor	= GridBagConstraints.WEST ;
		c.weighty	= 1 ;
		c.fill		= GridBagConstraints.HORIZONTAL ;
		c.insets	= new Insets(fieldSpacing, sideBorder, 0, 0) ;
		m_panel.add(m_topic_label, c);
		c.weightx	= 10.0 ;
		c.gridx		= 1 ;
		c.gridwidth	= 1 ;
		c.gridheight	= 1 ;
		c.anchor	= GridBagConstraints.WEST ;
		c.weighty	= 1 ;
		c.fill		= GridBagConstraints.HORIZONTAL ;
		c.insets	= new Insets(fieldSpacing, 5, 0, sideBorder) ;
		m_panel.add(m_topic, c);
		row++ ;
		
		// factory
		//
		c.weightx	= 1.0;
		c.gridx		= 0;
		c.gridy		= row ;
		c.gridwidth	= 1 ;
		c.gridheight	= 1 ;
		c.anchor	= GridBagConstraints.WEST ;
		c.weighty	= 1 ;
		c.fill		= GridBagConstraints.HORIZONTAL ;
		c.insets	= new Insets(fieldSpacing, sideBorder, 0, 0) ;
		m_panel.add(m_factory_label, c);
		c.weightx	= 10.0 ;
		c.gridx		= 1 ;
		c.gridwidth	= 1 ;
		c.gridheight	= 1 ;
		c.anchor	= GridBagConstraints.WEST ;
		c.weighty	= 1 ;
		c.fill		= GridBagConstraints.HORIZONTAL ;
		c.insets	= new Insets(fieldSpacing, 5, 0, sideBorder) ;
		m_panel.add(m_factory, c);

		row++ ;

		// userid 
		//
		c.weightx	= 1.0;
		c.gridx		= 0;
		c.gridy		= row ;
		c.gridwidth	= 1 ;
		c.gridheight	= 1 ;
		c.anchor	= GridBagConstraints.WEST ;
		c.weighty	= 1 ;
		c.fill		= GridBagConstraints.HORIZONTAL ;
		c.insets	= new Insets(fieldSpacing, sideBorder, 0, 0) ;
		m_panel.add(m_user_label, c);
		c.weightx	= 10.0 ;
		c.gridx		= 1 ;
		c.gridwidth	= 1 ;
		c.gridheight	= 1 ;
		c.anchor	= GridBagConstraints.WEST ;
		c.weighty	= 1 ;
		c.fill		= GridBagConstraints.HORIZONTAL ;
		c.insets	= new Insets(fieldSpacing, 5, 0, sideBorder) ;
		m_panel.add(m_user, c);
		row++ ;

		
		// JMS password
		//
		c.weightx	= 1.0;
		c.gridx		= 0;
		c.gridy		= row ;
		c.gridwidth	= 1 ;
		c.gridheight	= 1 ;
		c.anchor	= GridBagConstraints.WEST ;
		c.weighty	= 1 ;
		c.fill		= GridBagConstraints.HORIZONTAL ;
		c.insets	= new Insets(fieldSpacing, sideBorder, 0, 0) ;
		m_panel.add(m_password_label, c);
		c.weightx	= 10.0 ;
		c.gridx		= 1 ;
		c.gridwidth	= 1 ;
		c.gridheight	= 1 ;
		c.anchor	= GridBagConstraints.WEST ;
		c.weighty	= 1 ;
		c.fill		= GridBagConstraints.HORIZONTAL ;
		c.insets	= new Insets(fieldSpacing, 5, 0, sideBorder) ;
		m_panel.add(m_password, c);
		
		// Add the panel to the main JPanel!
		//
		add(m_panel) ;
	} 
	/**
	 **  Respond to events
	 **/
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource() ;

		// The checkbox is the only component that registers this listener, so other sources are
		// ignored.
		if(source == m_check) setFieldStates() ;
	}	
	/**
	 *  Store the new values in the NewConfigInfo bean
	 */
	public void storeValues(NewConfigInfo newConfig)
	{
		// Copies every field whatever the checkbox state or the constructor used, and does not
		// touch m_config, m_reply_config or m_info.
		newConfig.setJmsQueue(m_q.getText());
		newConfig.setJmsTopic(m_topic.getText());
		newConfig.setJmsFactory(m_factory.getText());
		newConfig.setJmsUser(m_user.getText());
		newConfig.setJmsPassword(new String(m_password.getPassword()));
		newConfig.setJndiContext(m_context.getText());
		newConfig.setJmsUri(m_uri.getText());
		newConfig.setJmsEnabled(m_check.isSelected()) ;
	}
	/**************************************************************************
	 * Copy the field values into the server or reply configuration.
	 * @return false if there is no configuration to update.
	 */
	public boolean doOK()
	{
		// A panel built from a ConfigurationInfo bean reaches the final else and returns false
		// without writing anything; validateData saves to the bean instead.
		if(m_config != null)
		{
			// Bulk Mail
			//
			m_config.setJmsQueue(m_q.getText());
			m_config.setJmsTopic(m_topic.getText());
			m_config.setJmsFactory(m_factory.getText());
			m_config.setJmsUser(m_user.getText());
			// getPassword returns a char array, so a String is built from it for the setter.
			m_config.setJmsPassword(new String(m_password.getPassword())) ;
			m_config.setJndiContext(m_context.getText());
			m_config.setJmsUri(m_uri.getText());
			m_config.setJmsEnabled(m_check.isSelected());
		}
		else if(m_reply_config != null)
		{
			// Reply Mail
			//
			m_reply_config.setJmsQueue(m_q.getText());
			m_reply_config.setJmsTopic(m_topic.getText());
			m_reply_config.setJmsFactory(m_factory.getText());
			m_reply_config.setJmsUser(m_user.getText());
			m_reply_config.setJmsPassword(new String(m_password.getPassword())) ;
			m_reply_config.setJndiContext(m_context.getText());
			m_reply_config.setJmsUri(m_uri.getText());
			m_reply_config.setJmsEnabled(m_check.isSelected());
		}
		else return false ;

		return true ;
	}
	/**
	 ** Validate the new data.  For this panel there are no
	 ** values to check, so always return true.
	 ** @return true if the new data is valid.
	 **/
	public boolean validateData()
	{
		// Just set the bean values!
		//
		if(m_info != null)
		{
			// Writes to whichever bean populate(ConfigurationInfo) last set. Does nothing when
			// m_info is null, and the method returns true in every case.
			m_info.setJmsEnabled(m_check.isSelected()) ;
			m_info.setJndiContext(m_context.getText());
			m_info.setJmsUri(m_uri.getText());
			m_info.setJmsQueue(m_q.getText());
			m_info.setJmsTopic(m_topic.getText());
			m_info.setJmsFactory(m_factory.getText());
			m_info.setJmsUserid(m_user.getText());
			m_info.setJmsPassword(new String(m_password.getPassword())) ;
		}
		
		return true ;
	}
}
