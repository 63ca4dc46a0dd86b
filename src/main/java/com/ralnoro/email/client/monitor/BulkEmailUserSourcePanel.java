package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.broadcast.wizard.BroadcastWizard;
import com.ralnoro.email.client.broadcast.wizard.DataSourcePanel;
import com.ralnoro.email.client.broadcast.wizard.NewBroadcastInfo;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.workspace.WAPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * <code>BulkEmailUserSourcePanel</code> is the wizard panel
 * where users define columns for editing in the data grid.
 */
public class BulkEmailUserSourcePanel extends WAPanel implements ActionListener, DataSourcePanel, ListSelectionListener {
	
  /**
   * Generated Serial ID
   */
  private static final long serialVersionUID = 1L;

  // Inner panel holding the widgets
	private WAPanel m_panel; 
	
	// Wizard Data Properties
	private Properties m_props;
	
	// NewBroadcast
	private NewBroadcastInfo newBroadcast;

	private BroadcastWizard m_wizard;
	
	// GUI Widgets
	private JScrollPane scrollPane;   
	private JList colList;
	private JButton addBtn, removeBtn, modifyBtn;
		
	// Storage for content items.
	private DefaultListModel listModel;

	/**
	 * Constructs a new <code>BulkEmailUserSourcePanel</code>
	 * panel with default settings.
	 */
	public BulkEmailUserSourcePanel() {
		// This constructor builds no widgets. setWizard must be called before any method that uses
		// them.
		super();
	}

	/**
	 * Constructs a new <code>BulkEmailUserSourcePanel</code>
	 * panel with the specified list of column variables in
	 * this panel.
	 * 
	 * @param variables Vector of column variable names.
	 */
	public BulkEmailUserSourcePanel(Vector variables) {
		
		// setWizard(null) creates the list model and widgets through initialize(), so it must run
		// before listModel is used below. newBroadcast stays null until a real wizard is set.
		setWizard(null);

		// Columns that initialize() loaded from the saved file are dropped in favour of the given
		// variables. An exception is printed and can leave the list partly filled.
		try {
			
			// Clear and re-populate base list
			listModel.removeAllElements();
			
			// Add each variable to the list
			for (int i = 0; i < variables.size(); i++) {
				
				String s = variables.get(i).toString();
				
				listModel.addElement(s);
			}
						
		} catch (Exception e) {
			
			// Print the error to the console
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the source name as a string.  In this case,
	 * since user-defined sources are edited on this panel,
	 * the source name is the user defined source text.
	 * 
	 * @return String source name.
	 */
	public String getSourceName() {
	
		// The source name is the localized property text, not anything taken from the list.
		return m_props.getProperty("UserDefinedSource.txt");
	}


	/**
	 * Returns a reference to the broadcast wizard associated
	 * with this panel.
	 * 
	 * @return BroadcastWizard broadcast wizard.
	 */
	public BroadcastWizard getWizard() {
		return m_wizard;
	}

	/**
	 * Sets the target broadcast wizard reference for this panel.
	 * 
	 * @param wizard broadcast wizard.
	 */
	public void setWizard(BroadcastWizard wizard) {
		
		m_wizard = wizard;
		// newBroadcast changes only when the wizard is non-null. validateData depends on it being
		// set.
		if (wizard != null)
			newBroadcast = wizard.getNewBroadcast();
		
		// Load the display properties
		m_props = EmailServerClientUtils.getProperties();
		
		// Initialize WAPanel
		if (m_panel == null) {
			m_panel = new WAPanel();
			// initialize must come before layoutWidgets, because layout adds the widgets that
			// initialize creates. Only the first call builds them.
			initialize();
			layoutWidgets();
		}
	}

	/**
	 * Sets the preferred size of this panel.
	 * 
	 * @param d Dimension preferred.
	 */
	@Override
	public void setPreferredSize(Dimension d) {
		super.setPreferredSize(d);
	}

	/**
	 * This method initializes widgets for this panel.
	 */
	protected void initialize() {

		// Select list
		listModel = new DefaultListModel();
		colList = new JList( listModel );
		scrollPane = new JScrollPane(colList);

		// Buttons for selection panes
		addBtn = new JButton( m_props.getProperty("AddColumn.txt") );
		removeBtn = new JButton( m_props.getProperty("RemoveColumn.txt") );
		modifyBtn = new JButton( m_props.getProperty("ModifyColumn.txt") );
		
		// Add events to the buttons
		addBtn.addActionListener(this);
		removeBtn.addActionListener(this);
		modifyBtn.addActionListener(this);
		
		// Add events to the list
		colList.addListSelectionListener(this);
		
		// Initialize buttons
		setButtonStates();
		
		// Set scroll pane size
		scrollPane.setPreferredSize( new Dimension(300, 200) );

		/********************************************************************
		 * Populate the select list from the previously saved columns
         ********************************************************************
         */
		
		try {
						
			// Identify the .up_panel file location.  This is the user
			// hidden property file location
			String home_dir = System.getProperty("user.home",".");
	        // The file sits under the user's home directory, or the current directory if that
	        // property is absent. validateData writes to the same path.
	        String fpath = BulkEmailUtils.joinPath(home_dir, ".up_panel");
			
            // The file holds a serialized Vector written by validateData. If it is missing or
            // unreadable, the list keeps no saved entries. Loaded entries are appended to the
            // model.
            FileInputStream fis = new FileInputStream(fpath);
            Vector v;
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                v = (Vector) ois.readObject();
                ois.close();
            } finally {
                fis.close();
            }
            
            for (int i = 0; i < v.size(); i++) 
				listModel.addElement(v.get(i));
            
		} catch (Exception e) {
			
			// Non-existent previous file, skip
		}
	}

	/**
	 * Sets button states, depending on listbox state.
	 * 
	 */
	private void setButtonStates() {
				
		int selpos = colList.getSelectedIndex();
		
		// Remove and modify need a selected row. getSelectedIndex returns -1 when no row is
		// selected.
		if (selpos > -1) {
		
			removeBtn.setEnabled(true);
			modifyBtn.setEnabled(true);
		} else {
			removeBtn.setEnabled(false);
			modifyBtn.setEnabled(false);
		}
	}
	
	/**
	 * This method lays out widgets for this panel.
	 */
	protected void layoutWidgets() {
				
		GridBagConstraints c = new GridBagConstraints();
		
		/////////////////////////////////////////////////////////
		// Layout the main panel 
		/////////////////////////////////////////////////////////

		m_panel.setLayout( new GridBagLayout() );
		// The list spans two columns and four rows, and weightx 100 against 1 gives it nearly all
		// extra width. The buttons take rows 0 to 2 of column 2.
		c.weightx = 100.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.gridheight = 4;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(scrollPane, c);			
		
		c.weightx = 1.0;
		c.gridx = 2;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.EAST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 15, 5, 5);
		m_panel.add(addBtn, c);

		c.weightx = 1.0;
		c.gridx = 2;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.EAST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 15, 5, 5);
		m_panel.add(modifyBtn, c);			

		c.weightx = 1.0;
		c.gridx = 2;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.EAST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 15, 5, 5);
		m_panel.add(removeBtn, c);			
		
		/////////////////////////////////////////////////////////
		// Layout the main panel in this panel
		/////////////////////////////////////////////////////////

		add(m_panel);
	}


	public void actionPerformed(ActionEvent e) {

		Object obj = e.getSource();
		String column = null;
		
		if (obj == addBtn) {
			
			// Free text entry, no predefined choices
			Object[] possibilities = null;

			// With null selection values the dialog shows a free text field. It returns null on
			// cancel, which leaves the list unchanged.
			column = (String)JOptionPane.showInputDialog(
                    this, m_props.getProperty("AddColumnTitle.txt"),
                    m_props.getProperty("AddColumnMsg.txt"),
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    possibilities,
                    null);
		
			if (column != null) {
				Vector v = getVariables();
				boolean found = false;
				for (int i = 0; i < v.size(); i++) {
					// The duplicate check ignores case, so "Name" is rejected when "NAME" is
					// listed. Accepted entries are stored in upper case.
					if (v.get(i).toString().equalsIgnoreCase(column.toUpperCase())) {
						found = true;
					}
				}
				if (found == false) {
					listModel.addElement( column.toUpperCase() );
				}
			}
		} else if (obj == modifyBtn) {
			
			// Free text entry, no predefined choices
			Object[] possibilities = null;
			Object v = colList.getSelectedValue();

			column = (String)JOptionPane.showInputDialog(
                    this, m_props.getProperty("ModifyColumnTitle.txt"),
                    m_props.getProperty("ModifyColumn.txt"),
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    possibilities,
                    v);
						
			if (column != null) {
				try {
					// Modify is enabled only with a selection, so pos is normally valid. An
					// exception here is printed and the list is left as it was.
					int pos = colList.getSelectedIndex();
					
					listModel.removeElementAt(pos);
					// Replacing at the same index keeps the order. Removing the selected row
					// clears the selection, so it is selected again to keep the buttons enabled.
					listModel.insertElementAt(column.toUpperCase(), pos);
					colList.getSelectionModel().addSelectionInterval(pos, pos);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		} else if (obj == removeBtn) {
			
			Object[] olist = colList.getSelectedValues();
			if (olist != null) {
				// removeElement drops the first entry equal to each selected value.
				for (int i = olist.length; i > 0; i--) {
					listModel.removeElement(olist[i-1] );
				}
			}
		}
	}
	
	
	/**
	 * Returns the active list of variables defined on this tab
	 * panel.
	 * 
	 * @return Vector active list of variables.
	 */
	public Vector getVariables() {
		Vector v = new Vector();
		
		// The returned Vector is a separate copy. Changing it does not alter the list.
		Object[] olist = listModel.toArray();

		// Add the listed columns
		for (int i = 0; i < olist.length; i++) {
			v.add( olist[i] );
		}

		return v;
	}
	
	/**
	 * This method is called when the "Next" button from the wizard 
	 * panel is pushed to verify the contents of this panel are valid.
	 * @exclude
	 */
	@Override
	public boolean validateData() {
				
		// At least one column is required before the wizard may advance.
		if (listModel.size() > 0) {
			
			Vector v = new Vector();
					
			Object[] olist = listModel.toArray();

			// Add the listed columns
			for (int i = 0; i < olist.length; i++) {
				v.add( olist[i] );
			}
			
			// Set the table list in the newBroadcast
			newBroadcast.setTableVariableList(v);
			
			// Set the property to make sure we've visited this 
			// panel at least once
			newBroadcast.getBroadcastProperties().setProperty("UserSourcePanel", "true");
			
			// Attempt to persist the column names to disk
			// for preloading at a later time
			try {

		    	// This writes the file that initialize() reads back. A failed write is ignored and
		    	// Next still succeeds.
		    	String home_dir = System.getProperty("user.home",".");
		        String fpath = BulkEmailUtils.joinPath(home_dir, ".up_panel");
		        
                FileOutputStream fos = new FileOutputStream(fpath);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(v);
                oos.close();
            	
			} catch (Exception e) {
				// Do nothing
			}
            
            return true;
			
		} else {
						
			// With an empty list the panel returns false, so the wizard stays on this panel.
			newBroadcast.setEditingAddrVar(true);
			JOptionPane.showMessageDialog(this, 
					m_props.getProperty("NoColumns.txt"), 
					m_props.getProperty("Error.txt"), 
					JOptionPane.ERROR_MESSAGE);			
		}
		
		return false;
	}

	/**
	 * Returns the JPanel reference for this panel.
	 * @exclude
	 */
	public JPanel getPanel() {
		// The whole panel is returned, not the inner m_panel.
		return this;
	}		

	
	/**
	 * Required method of the <code>ListSelectionListener</code>.  This
	 * handles selection changes on the list which adjust the
	 * button states.
	 * @exclude
	 */
	public void valueChanged(ListSelectionEvent le) {

		setButtonStates();
	}
	
	/**
	 * Sets the enabled state of this panel.
	 *
	 * @param enabled boolean indicating whether this control is
	 *                enabled.
	 */
	@Override
	public void setEnabled( boolean enabled ) {
		
		scrollPane.setEnabled(enabled);
		colList.setEnabled(enabled);
		addBtn.setEnabled(enabled);
		removeBtn.setEnabled(enabled && colList.getSelectedIndex() > -1);
		modifyBtn.setEnabled(enabled && colList.getSelectedIndex() > -1);
	}

}
