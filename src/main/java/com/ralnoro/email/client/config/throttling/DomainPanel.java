/*
 * Shows the server's throttled domains in a table and lets the user add or remove them, then sends
 * the whole set back to the server. The constructor builds the grid layout and wires the
 * listeners, then fetches the domain Properties from the server and hands that same object to a
 * DomainModel, which keeps a sorted key list over it. Adding and removing change m_dom_props in
 * place and call setProperties again, so the table re-reads and re-sorts its rows. Limits typed
 * into the table go into the same shared object, so doOK sends them along with the added and
 * removed domains.
 */
package com.ralnoro.email.client.config.throttling;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DomainPanel extends JPanel implements ActionListener, ListSelectionListener
{
	private static final long serialVersionUID = 1L;
	private BulkEmailServer m_server=null;
	private JTable m_table=null;
	private JButton m_add_button=null;
	private JButton m_remove_button=null;
	private JLabel m_top_label=null;
	/**
	 * After setProperties this model holds the same Properties reference as m_dom_props, so edits
	 * made through either one are seen by both.
	 */
	private DomainModel m_model= new DomainModel();
	/**
	 * Maps domain name to its maximum, stored as a string; it stays empty if the server fetch in
	 * the constructor fails.
	 */
	private Properties m_dom_props = new Properties();
	protected Vector m_items = new Vector();
	Properties m_props;

	public DomainPanel(BulkEmailServer server)
	{
		super();

		m_props = EmailServerClientUtils.getProperties();
		m_server = server;

		m_table = new JTable();

		m_table.setModel(m_model);
		JScrollPane sp=new JScrollPane(m_table);
		JLabel headerLabel = new JLabel(m_props.getProperty("ThrottledWindowTit.txt"));
		
		m_top_label = new JLabel(m_props.getProperty("ThrottleInstructions.txt"));
		m_top_label.setPreferredSize(new Dimension(450, 120));
		
		m_add_button = new JButton(m_props.getProperty("AddButton.txt"));
		m_remove_button = new JButton(m_props.getProperty("SMTP.Remove.txt"));

		Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
		Border modeBorder = BorderFactory.createTitledBorder(etched,m_props.getProperty("ThrottledTit.txt"));
		sp.setBorder( modeBorder);
		sp.setPreferredSize(new Dimension(250,300));
		
		GridBagConstraints c = new GridBagConstraints();
		setLayout(new GridBagLayout());
 
		// Buttons placed in a panel
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		
		int row = 0;

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTH;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5,0,5,5);
		buttonPanel.add(m_add_button,c);

		
		row++;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;	
		c.anchor = GridBagConstraints.NORTH;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5,0,5,5);
		buttonPanel.add(m_remove_button,c);
		
		row=0;
		// This is stacked in two columns
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;	
		c.anchor = GridBagConstraints.NORTH;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5,0,5,5);
		buttonPanel.add(m_add_button,c);

		
		row =0;
		// The same left inset is used for the header, separator, instructions label and table, so
		// their left edges line up.
		int leftOffset = 35; // To line up the boxes
		
		c.weightx = 10;
		c.weighty = .1;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(20,leftOffset,0,5);
		add(headerLabel,c);
		
		
		row++;
		c.gridx = 0;
		c.gridy = row;
		c.weightx = 1;
		c.weighty = .1;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(20,leftOffset,10,15);
		JSeparator separateMe = new JSeparator(); 
		separateMe.setForeground( getForeground() );
		add( separateMe , c );
		
		
		row++;
		c.gridx = 0;
		c.gridy = row;
		c.weightx = 1;
		c.weighty = .1;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10,leftOffset,5,25);
		add(m_top_label,c);
		
		row++;
		c.gridx = 0;
		c.gridy = row;
		
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.weightx = 10;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(10,leftOffset,15,3);
		add(sp,c);

		
		// The button panel in the 2nd column
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.VERTICAL;
		c.weightx = 1;
		c.weighty = 1;
		// The large bottom inset keeps the button column near the top of the table's grid row
		// instead of centred beside it.
		c.insets = new Insets(5,3,220,25);
		add(buttonPanel,c);
		
		m_table.getSelectionModel().addListSelectionListener(this);
		m_add_button.addActionListener(this);
		m_remove_button.addActionListener(this);
		// Starts disabled because no row is selected yet; valueChanged turns it on and off as the
		// selection changes.
		m_remove_button.setEnabled(false);
		// Single selection means getSelectedRow names the only row that the remove action works
		// on.
		m_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	
		try
		{
			m_dom_props = m_server.getThrottledDomains();
			m_model.setProperties(m_dom_props);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Clearing the server makes doOK return false, so the panel cannot save over the
			// server's list when it never loaded it.
			m_server = null;
		}
	}

    public void valueChanged(ListSelectionEvent e)
    {
    	// The selection has changed
    	
    	int pos = m_table.getSelectedRow();
    	// getSelectedRow returns -1 when no row is selected.
    	if (pos == -1)
    	{
    		m_remove_button.setEnabled(false);
    	}
    	else
    		m_remove_button.setEnabled(true);
    }
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == m_add_button)
		{
			String seed="";
			Object[] possibilities = null;

			// With no choices given, the dialog shows a text field seeded with the empty string
			// and returns null if cancelled.
			String dom = (String)JOptionPane.showInputDialog(this,
					m_props.getProperty("NewDomainLabel.txt"), 
					m_props.getProperty("NewDomainTit.txt"),
					JOptionPane.PLAIN_MESSAGE,
					null,possibilities,seed);
			 
			

			// If a domain was entered, add it to the list
			if (dom!= null && dom.trim().length() > 0)
			{
				try
				{
					// Force all domains to uppercase
					dom = dom.trim().toUpperCase();
					// Reusing any existing value means re-adding a domain keeps its limit: if
					// "EXAMPLE.COM" is already set to 250, entering "example.com" leaves it at
					// 250, while a new domain starts at 120.
					m_dom_props.setProperty(dom,m_dom_props.getProperty(dom,"120"));
					m_model.setProperties(m_dom_props);
				}
				catch (Exception ex)
				{
					EmailServerClientUtils.postExceptionDialog(this, ex);

				}
			}

		}
		else if (e.getSource() == m_remove_button)
		{
			int pos = m_table.getSelectedRow();
			if (pos != -1)
			{
				Object[] options = new Object[2];
				
				options[0] = new String(m_props.getProperty("Yes.txt"));
				options[1] = new String(m_props.getProperty("No.txt"));
	
				int n = JOptionPane.showOptionDialog(this,
						m_props.getProperty("DeleteDomainLabel.txt"),
						m_props.getProperty("DeleteConfirmation.txt"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, options, options[1]);
				
				// The custom "Yes" is option 0, which equals YES_OPTION; closing the dialog
				// returns -1, so nothing is removed.
				if (n==JOptionPane.YES_OPTION)
				{
					try
					{
						// The model shows column 0 in lower case, which may differ from the stored
						// key, so the lower-case form is tried first and then the upper-case form
						// used by the add action.
						String key = m_model.getValueAt(pos,0).toString();
						
						// See if it was upper or mixed case
						if (m_dom_props.containsKey(key))
						{
							m_dom_props.remove(key);
						}
						key = key.toUpperCase();
						if (m_dom_props.containsKey(key))
						{
							m_dom_props.remove(key);
						}
						
						// Re-reading the keys drops the deleted row from the table.
						m_model.setProperties(m_dom_props);
					}
					catch (Exception ex)
					{
						EmailServerClientUtils.postExceptionDialog(this, ex);							
					}
					
				}

				
				
			}

		}//else if (e.getSource() == m_remove_button)
		
	}

	/**
	 * Returns false without calling the server when the constructor's fetch failed; a failure from
	 * the remote call is thrown to the caller, which shows it and keeps the dialog open.
	 */
	public boolean doOK() throws Exception
	{
		if (m_server != null)
		{
			m_server.setThrottledDomains(m_dom_props);
		}
		else
		{
			return false;
		}
		return true;
	}
	
	
}
