/*
 * Edits the advanced settings of a JavaMail sending server. A combo box lists the SMTP transport
 * classes known to the default mail session, with the one named by "sem.provider" preselected. A
 * table lists the remaining server properties and has Add, Edit and Remove buttons, and a
 * double-click also edits a row. Each change is written straight into the Properties object
 * returned by getServerProperties, and the table model is then rebuilt from it. doOK stores only
 * the provider choice. The constructor runs initialize, then layoutWidgets, then populate, because
 * populate replaces the placeholder model that initialize installs.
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Provider;
import javax.mail.Session;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class AdvancedPanel extends JPanel implements ActionListener, MouseListener
{

	private static final long serialVersionUID = 1L;

	private JPanel m_button_panel = new JPanel();
	private JButton m_add_button = new JButton();
	private JButton m_edit_button= new JButton();
	private JButton m_remove_button = new JButton();
	private JComboBox m_provider_cb = new JComboBox();
	private JLabel m_provider_label = new JLabel();

	private JScrollPane m_scrollPane;
	
	private JTable m_property_table = new JTable();
	private	PropertyModel	m_propertyModel = null;
	private JPanel		   m_panel = new JPanel();

	private Properties m_props = EmailServerClientUtils.getProperties();
	private JavaMailServer m_javaMailServer = null;
	
	public AdvancedPanel(JavaMailServer javaMailServer)
	{
		m_javaMailServer = javaMailServer;
		initialize();
		layoutWidgets();
		populate();
	}
	
	protected void initialize()
	{
		int width=500;
		int height=270;
		
		m_panel.setPreferredSize(new Dimension(width,height));
		
		// A null Properties yields an empty model; populate swaps in the real one afterwards.
		PropertyModel model = new PropertyModel(null);
		m_property_table.setModel(model);
		m_property_table.addMouseListener(this);
		m_property_table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		
		m_scrollPane = new JScrollPane(m_property_table);
		m_scrollPane.setPreferredSize(new Dimension(width,height-20));
		
		m_add_button.setText(m_props.getProperty("SMTP.Add.txt"));
		m_edit_button.setText(m_props.getProperty("SMTP.Edit.txt"));
		m_remove_button.setText(m_props.getProperty("SMTP.Remove.txt"));
		
		m_provider_label.setText(m_props.getProperty("SMTP.Provider.txt"));
	
		Properties prps = new Properties();
		// The provider list comes from the mail library's configuration, not from the server, so
		// an empty Properties is enough here.
		Session mailSession = Session.getDefaultInstance(prps);	        
		Provider[] plist = mailSession.getProviders();
		// When "sem.provider" is unset, the standard SMTP transport class is the default choice.
		String defProvider = m_javaMailServer.getServerProperties().getProperty("sem.provider","com.sun.mail.smtp.SMTPTransport");
		// pos counts only the items actually added, so it equals the combo index even after
		// duplicates are skipped. For example, with SMTP providers A, A, C and default C, C is
		// added at pos 1, so selpos becomes 1.
		int selpos=0,pos=0;
		for ( int z = 0; z < plist.length; z++ )
		{
			Provider p = plist[z];
			if ( p.getProtocol().equalsIgnoreCase("smtp") )
			{
					String c = p.getClassName();
					// The mail library can name a provider twice (its service list and its
					// defaults); each class is listed once.
					if ( ((DefaultComboBoxModel) m_provider_cb.getModel()).getIndexOf( c ) != -1 )
						continue;
					m_provider_cb.addItem( c );
					if ( c.equalsIgnoreCase( defProvider ) )
						selpos=pos;
					pos++;
			}
		}
		m_provider_cb.setSelectedIndex( selpos );
		
		
		// All three buttons get the size of the widest, height included. For example, with widths
		// edit 60, add 50 and remove 80, each button becomes 80 wide.
		Dimension max_dim = m_edit_button.getPreferredSize();
		Dimension add_dim = m_add_button.getPreferredSize();
		Dimension remove_dim = m_remove_button.getPreferredSize();
		
		if ( add_dim.getWidth() > max_dim.getWidth())
			max_dim.setSize( add_dim );
		if ( remove_dim.getWidth() > max_dim.getWidth())
			max_dim.setSize( remove_dim );
		
			m_edit_button.setPreferredSize( max_dim );
			m_add_button.setPreferredSize( max_dim );
			m_remove_button.setPreferredSize( max_dim );
			
			m_add_button.addActionListener( this );
			m_remove_button.addActionListener( this );
			m_edit_button.addActionListener( this );

			// Edit and Remove act on the selected row, so they start disabled until mousePressed
			// or setButtonStates sees a selection.
			m_remove_button.setEnabled(false);
			m_edit_button.setEnabled(false);
	}
	
	private void populate()
	{
		if ( m_property_table!= null )
		{
			// This is the model the action handlers read and reset, so it must be created before
			// any button is used.
			m_propertyModel = new PropertyModel( m_javaMailServer.getServerProperties() );
			m_property_table.setModel(m_propertyModel);	
		}
	}

	protected void layoutWidgets()
	{
		// One constraints object is reused, so each block below sets every field it relies on
		// again.
		GridBagConstraints c = new GridBagConstraints();

//Button panel
		m_button_panel.setLayout( new GridBagLayout() );
		//Add button
			c.weightx=0;
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(0,5,0,5);
			m_button_panel.add(m_add_button,c);
			
		//Edit button
			c.weightx=0;
			c.gridx = 1;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(0,5,0,5);
			m_button_panel.add(m_edit_button,c);

		//Remove button
			c.weightx=0;
			c.gridx =2;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(0,5,0,5);
			m_button_panel.add(m_remove_button,c);

		int row = 0;
		// The table and button rows take all spare width, because the label and combo box have a
		// weightx of 0.
		int heavy = 30;
		m_panel.setLayout( new GridBagLayout() );

		//Provider label and combobox
			c.weightx=0;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 0.0;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(10,5,10,5);
			m_panel.add(m_provider_label,c);
		
			c.weightx=0;
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 0.0;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(10,5,10,5);
			m_panel.add(m_provider_cb,c);
		row++;

		//table panel
			c.weightx=heavy;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			// A vertical weight of 10 against 0 and 1 on the other rows gives the table most of
			// the spare height.
			c.weighty = 10;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(10,5,10,5);
			m_panel.add(m_scrollPane,c);
		row++;
		//button panel
			c.weightx=heavy;
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(0,5,0,5);
			m_panel.add(m_button_panel,c);	

		// A JPanel defaults to FlowLayout, so m_panel is shown at its preferred size of 500 by
		// 270.
		this.add(m_panel);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		if ( e.getSource() == m_add_button )
		{
			PropertyPrompt p = new PropertyPrompt(null,null);
			String pname = p.getProperty();
			String pval = p.getValue();
			// The prompt is read before this check, but the property is stored only when the
			// dialog was not cancelled.
			if ( !p.wasCancelled() )
			{
				// The server's Properties object is changed in place, and reset then rebuilds both
				// columns from it.
				m_javaMailServer.getServerProperties().setProperty(pname,pval);
				m_propertyModel.reset(m_javaMailServer.getServerProperties());
				m_property_table.revalidate();
				m_propertyModel.fireTableDataChanged();
				m_property_table.tableChanged( new TableModelEvent(m_propertyModel));
			}
		}
		else if ( e.getSource() == m_edit_button )
		{
			// This relies on the Edit button being enabled only while a row is selected.
			int row = m_property_table.getSelectedRow();
			String pname = m_propertyModel.getValueAt(row,0).toString();
			PropertyPrompt p = new PropertyPrompt(pname, m_javaMailServer.getServerProperties().getProperty(pname));
			String pval = p.getValue();
			m_javaMailServer.getServerProperties().setProperty(pname,pval);
			m_propertyModel.reset(m_javaMailServer.getServerProperties());
			m_property_table.revalidate();
			m_propertyModel.fireTableDataChanged();
			m_property_table.tableChanged( new TableModelEvent(m_propertyModel));
		}
		else if ( e.getSource() == m_remove_button )
		{
			Object[] options = new Object[2];
			options[0] = new String(m_props.getProperty("Yes.txt"));
			options[1] = new String(m_props.getProperty("No.txt"));
			// "No" is the focused default, so pressing Enter does not delete the property.
			int n = JOptionPane.showOptionDialog(
										this,
										m_props.getProperty("SMTP.DeleteConfirmation.txt"),
										m_props.getProperty("SMTP.DeleteProperty.txt"),
										JOptionPane.YES_NO_OPTION,
    								JOptionPane.QUESTION_MESSAGE,
 										 null,
 										 options,
									   options[1]);
			
			// YES_OPTION is 0, which is the index of the "Yes" entry in options.
			if ( n == JOptionPane.YES_OPTION )
			{
				int row = m_property_table.getSelectedRow();
				String pname = m_propertyModel.getValueAt(row,0).toString();
				m_javaMailServer.getServerProperties().remove(pname);
				m_propertyModel.reset(m_javaMailServer.getServerProperties());
				m_property_table.revalidate();
				m_propertyModel.fireTableDataChanged();
				m_property_table.tableChanged( new TableModelEvent(m_propertyModel));
				// Removing the row can clear the selection, so the buttons are re-evaluated.
				setButtonStates();
			}
		}
		
	}
	
	/**
	 * Enables Edit and Remove exactly when the table has a selected row (index -1 means none).
	 */
	public void setButtonStates()
	{
		int row = m_property_table.getSelectedRow();
		if ( row > -1 )
		{
			m_remove_button.setEnabled(true);
			m_edit_button.setEnabled(true);
		}
		else
		{
			m_remove_button.setEnabled(false);
			m_edit_button.setEnabled(false);
		}
	}
	
	public void mouseClicked ( MouseEvent e )
	{
		JTable source = (JTable)e.getComponent();
		int row = source.getSelectedRow();
	
		if ( e.getClickCount() == 2 )
		{
			// A double-click edits the row with the same prompt and refresh sequence as the Edit
			// button.
			String pname = m_propertyModel.getValueAt(row,0).toString();
			PropertyPrompt p = new PropertyPrompt(pname, m_javaMailServer.getServerProperties().getProperty(pname));
			String pval = p.getValue();
			m_javaMailServer.getServerProperties().setProperty(pname,pval);
			m_propertyModel.reset(m_javaMailServer.getServerProperties());
			m_property_table.revalidate();
			m_propertyModel.fireTableDataChanged();
			m_property_table.tableChanged( new TableModelEvent(m_propertyModel));
		}
	}

	public void mouseEntered ( MouseEvent e )
	{
	}

	public void mouseExited ( MouseEvent e )
	{
	}

	public void mousePressed ( MouseEvent e )
	{
		JTable source = (JTable)e.getComponent();
		int row = source.getSelectedRow();
	

		if ( row > -1 )
		{
			m_remove_button.setEnabled(true);
			m_edit_button.setEnabled(true);
		}
		else
		{
			m_remove_button.setEnabled(false);
			m_edit_button.setEnabled(false);
		}
	}

	public void mouseReleased ( MouseEvent e )
	{
	}
		
	public void doOK()
	{
		// Only the provider is saved here, because table changes were already written into the
		// server properties as they were made.
		m_javaMailServer.getServerProperties().setProperty( "sem.provider", m_provider_cb.getSelectedItem().toString() );
	}

	/**
	 * Holds two parallel vectors, keys in m_col0 and values in m_col1, with num_rows tracking how
	 * many rows have been added.
	 */
	class PropertyModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		
		Vector	m_col0 = null;
		Vector	m_col1 = null;
		int	 		num_rows = 0;
		Properties	m_props = EmailServerClientUtils.getProperties();
		
		
	  public PropertyModel(Properties serverProperties)
		{
			reset( serverProperties );
		}
	  
		public void reset(Properties serverProperties)
		{
			resetTableModel();
			populateTableModel(serverProperties);
		}
		
		private void resetTableModel()
		{
			if ( m_col0 == null )
				m_col0 = new Vector();
			else
				m_col0.clear();

			if ( m_col1 == null )
				m_col1 = new Vector();
			else
				m_col1.clear();
			
			num_rows = 0;
		}
		
		/**
		 * Rows follow the Properties enumeration order, with no sorting.
		 */
		private void populateTableModel(Properties serverProperties)
		{			
			if ( serverProperties != null )
			{
				Enumeration enumeration = serverProperties.keys();

				while(enumeration.hasMoreElements())
				{
					String key = (String)enumeration.nextElement();
					//DO NOT ADD THESE PROPERTIES!!!
					if ( !key.equals("mail.smtp.host") &&
							 !key.equals("mail.smtp.port") &&
							 !key.equals("mail.smtp.auth") &&
							 !key.equals("mail.smtp.class") &&
							 !key.equals("sem.provider")
						)
					{
						m_col0.add(num_rows, key);
						m_col1.add(num_rows, serverProperties.getProperty(key));
						num_rows++;
					}
				}
			}
		}
		
		public int getColumnCount()
		{
			return (2);
		}
		public int getRowCount()
		{
			return (num_rows);
		}
		public String getColumnName(int col)
		{
			switch(col)
			{
		case 0:
			return (m_props.getProperty("SMTP.Property.txt"));
		case 1:
			return (m_props.getProperty("SMTP.Value.txt"));
			}
			return ("WTF");
		}
		public Object getValueAt(int row, int col)
		{
			// Rows at or beyond the number of keys yield an empty string instead of throwing.
			if (m_col0 == null || m_col1 == null )
				return (new String(""));
			if ( row < m_col0.size() )
			{
				switch(col)
				{
				case 0:
					return (m_col0.get(row));
				case 1:
					return (m_col1.get(row));
				}
			}
			return (new String(""));
		}
		/**
		 * Cells are never edited in place; all changes go through PropertyPrompt.
		 */
		public boolean isCellEditable(int row, int col) {
			return (false);
		}
	}
}
