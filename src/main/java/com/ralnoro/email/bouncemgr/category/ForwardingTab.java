/*
 * Shows a bounce category's forwarding addresses in a single-selection list, with New, Modify and
 * Delete buttons, all inside a scroll pane. The constructor copies the category's forward list
 * into a list model and lays out the label, separator, list and buttons. Button clicks go through
 * actionPerformed to doNew, doModify or doDelete, which edit only that model and set the modified
 * flag. Selection changes call setButtonStates, which enables Modify and Delete only while a row
 * is selected. The category itself is written only by doOK, which copies the model into a new
 * Vector when the flag is set.
 */
package com.ralnoro.email.bouncemgr.category;

import com.ralnoro.email.bouncemgr.ReplyManagerUtils;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Tab for editing the forwarding addresses of a bounce category.
 *
 */
public class ForwardingTab extends JScrollPane implements ActionListener, ListSelectionListener
{
	private static final long serialVersionUID = 1L;
	private JPanel mainPanel = null;
	private JPanel buttonPanel = new JPanel();
    private JButton newButton = null;
    private JButton modifyButton = null;
    private JButton deleteButton = null;
  	private JList forward_table = null;
  	private JScrollPane m_scrollPane;
  	private BounceCategory category = null;
  	private Properties m_props;
	
	private JLabel topLabel = null;
	private JSeparator separator = new JSeparator();
	
    private DefaultListModel forward_list_model = new DefaultListModel();
	/**
	 * Set to true by each confirmed add, modify or delete and never reset here, so doOK both tests
	 * it and returns it.
	 */
	private boolean m_modified = false;
  	
	public ForwardingTab( BounceCategory category, BulkEmailBounceConfig config)
	{
		mainPanel = new JPanel();
		int row = 0;
		int sideMargins = 15;
		GridBagConstraints c = new GridBagConstraints();
		
		mainPanel.setLayout( new GridBagLayout());
		buttonPanel.setLayout(new GridBagLayout());
		// Turns false if reading the forward list throws; the model then keeps only the entries
		// added before the failure.
		boolean loaded = true;
		
	    try
		{
	    	// Entries are copied one at a time into the model, so later edits change the model and
	    	// not the Vector the category returned.
	    	Vector v = category.getForwardList();
	    	for (int i=0; i<v.size(); i++)
	    	{
	    		forward_list_model.addElement(v.get(i));
	    	}
		} catch (Exception e)
		{
			loaded = false;
		}

		this.category = category;
		m_props = ReplyManagerUtils.getProperties();

		forward_table = new JList(forward_list_model);
		m_scrollPane = new JScrollPane(forward_table);
		topLabel = new JLabel(m_props.getProperty("ForwardTitle.txt") );
		m_scrollPane.setPreferredSize(new Dimension(350,260));

		forward_table.getSelectionModel().addListSelectionListener(this);
		// With single selection, getSelectedIndex gives the one selected row, which doModify and
		// doDelete depend on.
		forward_table.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);

		newButton = new JButton(m_props.getProperty("NewButton.txt"));
		modifyButton = new JButton(m_props.getProperty("ModifyButton.txt"));
		deleteButton = new JButton(m_props.getProperty("DeleteButton.txt"));
		// Without the current list, no entry may be added, so OK never overwrites it.
		newButton.setEnabled(loaded);

		newButton.addActionListener(this);
		modifyButton.addActionListener(this);
		deleteButton.addActionListener(this);

		// The three buttons stack in column 0, rows 0 to 2, reusing one constraints object whose
		// gridy follows the row counter.
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;	
		c.insets = new Insets(0,0,0,0); //top, left, bottom, right
		buttonPanel.add(newButton,c);
		row++;

		c.gridy = row;
		buttonPanel.add(modifyButton,c);
		row++;

		c.gridy = row;
		buttonPanel.add(deleteButton,c);

		// Every field is set again because the shared constraints would otherwise carry the button
		// settings; the label and separator span both columns, while the list (column 0) and
		// buttons (column 1) share row 2.
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10,sideMargins,0,0);
		mainPanel.add(topLabel ,c);

		// separator
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10,sideMargins,5,sideMargins);
		mainPanel.add(separator,c);

		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,sideMargins,25,0);
		mainPanel.add(m_scrollPane,c);
		
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx = 1;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0,sideMargins,25,sideMargins);
		mainPanel.add(buttonPanel,c);
		
		this.getViewport().add(mainPanel, null);
		
		populate();
		// No row is selected yet, so Modify and Delete start disabled.
		setButtonStates();
	}
	
	public void refresh() 
	{
		populate();
		setButtonStates();
	}
	
	public void valueChanged(ListSelectionEvent e)
	{
		setButtonStates();
	}
	
	private void populate() 
	{
	}

	// Add a new forwarding address
	private void doNew()
	{
		Dialog d = EmailServerClientUtils.getParentDialog(this);
		Object possibilities[] = null;

		// A null choice array gives a free text field starting empty; cancel returns null and
		// leaves the list and flag unchanged, while any confirmed text, even an empty one, is
		// appended at the end.
		String newAddress = (String)JOptionPane.showInputDialog(d,
				m_props.getProperty("AddForward.txt"),
				m_props.getProperty("AddForwardTit.txt"),
				JOptionPane.PLAIN_MESSAGE,null, possibilities, "");

		if (newAddress != null)
		{
			forward_list_model.addElement(newAddress);
			m_modified = true;
		}
	}

	private void doModify()
	{
		// A result of -1 means nothing is selected, and then nothing is done.
		int pos = forward_table.getSelectedIndex();
		if (pos == -1)
		{
		} else
		{
			Dialog d = EmailServerClientUtils.getParentDialog(this);
			Object possibilities[] = null;
			// The selected entry is the starting text, and set replaces it at the same index, so
			// the list order is kept.
			String newAddress = (String)JOptionPane.showInputDialog(d,
					m_props.getProperty("ModifyForward.txt"),
					m_props.getProperty("ModifyForwardTit.txt"),
					JOptionPane.PLAIN_MESSAGE,null, possibilities, forward_list_model.getElementAt(pos));

			if (newAddress != null)
			{
				forward_list_model.set(pos, newAddress);
				m_modified = true;
			}
		}
	}

	private void doDelete()
	{
		int pos = forward_table.getSelectedIndex();
		if (pos == -1)
		{
		} else
		{
			forward_list_model.removeElementAt(pos);
			m_modified = true;
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		// The source is compared by identity with the three buttons; any other source is ignored.
		Object obj = e.getSource();
		if (obj == newButton)
		{
			doNew();
		} else if (obj == modifyButton)
		{
			doModify();
		} else if (obj == deleteButton)
		{
			doDelete();
		}
 	}

	private void setButtonStates() 
	{
		// Starting from an empty array lets this run safely before the list exists; one selected
		// row gives length 1 and enables both buttons.
		int[] selected_rows = new int[0];
		if ( forward_table != null )
			selected_rows = forward_table.getSelectedIndices();

		if ( selected_rows.length > 0 ) 
		{
			modifyButton.setEnabled(true);
			deleteButton.setEnabled(true);
		} else {
			modifyButton.setEnabled(false);
			deleteButton.setEnabled(false);
		}
	}

	// Writes the edited list back to the category if anything changed
	public boolean doOK()
	{
		try
		{
			if (m_modified)
			{
		        // The JList's model is forward_list_model, so the Vector receives the entries in
		        // the order they are displayed.
		        ListModel m = forward_table.getModel();
		        Vector forward_list  = new Vector();
		        for (int i=0; i<m.getSize(); i++)
		        {
		        	forward_list.add(m.getElementAt(i));
		        }
		        category.setForwardList(forward_list);
			}
		} catch (Exception e)
		{
			// A failure from setForwardList is printed and shown in a dialog instead of being
			// thrown to the caller.
			e.printStackTrace();
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
		// Tells the caller whether the list was edited, even after a failure was reported. An
		// unedited tab leaves the category untouched.
		return m_modified;
	}
}
