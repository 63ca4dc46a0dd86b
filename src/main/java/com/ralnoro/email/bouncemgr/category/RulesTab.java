package com.ralnoro.email.bouncemgr.category;

import com.ralnoro.email.bouncemgr.ReplyManagerUtils;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.TableSorter;
import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BounceClassificationRule;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * This Tab is shown when the user clicks on the Rules Tab when in edit category mode.
 * 
 * Complete functionality for the viewing  a table of rules, an interface for defining
 * new rules, modifying existing rules and deleting rules.
 *  
 * Changes from this Tab will update the BounceCategory
 * locally when the doOK method of the RulesTab is called by the user.
 * 
 */
public class RulesTab extends JScrollPane implements XMLCommandListener, 
MouseListener, ActionListener, ListSelectionListener {

	private static final long serialVersionUID = 1L;

	private JPanel mainPanel = new JPanel();
	private JPanel buttonPanel = new JPanel();
	private JButton newButton = null;
	private JButton modifyButton = null;
	private JButton deleteButton = null;
	private JTable rules_table = null;
	private JScrollPane m_scrollPane;
	private BounceCategory category = null;
	private String category_name = null;
	private Properties m_props;
	private BulkEmailBounceConfig m_config = null;
	private JLabel topLabel = null;
	private JSeparator separator = new JSeparator();

	private CategoryRulesModel theModel = null;
	private boolean m_modified = false;

	private XMLPopupMenu popup = null;

	/**
	 * Constructor initializes the component builds the GUI and 
	 * updates the interface based on the category and related
	 * BulkEmailBounceConfig elements.
	 * 
	 * @param category
	 * @param config
	 */
	public RulesTab(BounceCategory category, BulkEmailBounceConfig config) {
		int row = 0;
		final int side_margin = 15;

		GridBagConstraints c = new GridBagConstraints();
		mainPanel.setLayout(new GridBagLayout());
		buttonPanel.setLayout(new GridBagLayout());
		this.category = category;
		try {
			category_name = category.getCategory();
		} catch (Exception eee) {
			eee.printStackTrace();
		}		
		// m_config must be set before populate() runs below, since populate reads the rule list
		// from it.
		setBulkEmailBounceConfig(config);
		m_props = ReplyManagerUtils.getProperties();


		topLabel = new JLabel(m_props.getProperty("RulesTitle.txt")); 

		rules_table = new JTable();

		m_scrollPane = new JScrollPane(rules_table);

		rules_table.setPreferredScrollableViewportSize(new Dimension(370, 250));
		rules_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);  // horizontal scrollbar
		rules_table.addMouseListener(this);
		rules_table.getSelectionModel().addListSelectionListener(this);
		m_scrollPane.addMouseListener(this);

		try {
			// If the menu cannot be created the error is printed and popup stays null; displayMenu
			// then shows nothing.
			popup = MuteXMLPopupMenu.create("com/ralnoro/email/bouncemgr/res/BounceRulePopup.xml",
					"com/ralnoro/email/bouncemgr/res/",
					"com/ralnoro/email/bouncemgr/res/",
					0
			);
			popup.addCommandListener(this);
			ReplyManagerUtils.setLookAndFeel(popup);
		} catch(Exception e) {
			e.printStackTrace();
		}

		newButton = new JButton(m_props.getProperty("NewButton.txt")); 
		modifyButton = new JButton(m_props.getProperty("ModifyButton.txt")); 
		deleteButton = new JButton(m_props.getProperty("DeleteButton.txt")); 
		
		newButton.addActionListener(this);
		modifyButton.addActionListener(this);
		deleteButton.addActionListener(this);
		
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,0,0,0);
		// Buttons are stacked in one column, one per grid row.
		buttonPanel.add(newButton,c);
		row++;
		c.gridy = row;
		buttonPanel.add(modifyButton,c);
		row++;
		c.gridy = row;
		buttonPanel.add(deleteButton,c);

		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10,side_margin,0,0);
		// The title and separator span both columns; row 2 holds the table in column 0 and the
		// buttons in column 1.
		mainPanel.add(topLabel,c);

		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10,side_margin,5,side_margin);
		mainPanel.add(separator,c);

		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,side_margin,20,0);
		mainPanel.add(m_scrollPane,c);

		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx = 1;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(0,side_margin,20,side_margin);
		mainPanel.add(buttonPanel,c);

		this.getViewport().add(mainPanel, null);

		populate();
		setButtonStates();
	}
	
	/**
	 * refresh() method refreshes the data in the interface based on new changes
	 * from the BulkEmailBounceConfig element.
	 */
	public void refresh() {
		populate();
		setButtonStates();
	}

	/**
	 * getTheModel() returns the data model used to populate the JTable for the Tab table object.
	 * 
	 * @return CategoryRulesModel
	 */
	public CategoryRulesModel getTheModel() {
		return theModel;
	}

	// required method to catch selection actions
	/* (non-Javadoc)
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	public void valueChanged(ListSelectionEvent e) {
		setButtonStates();
	}

	/**
	 * Rebuilds the model from m_config each time, so rows deleted or added locally are replaced by
	 * the config's current list; if loading fails the previous model and table stay in place.
	 */
	private void populate() {
		try {
			// The name is read from the category on every refresh, while category_name is captured
			// once in the constructor for the dialogs.
			String categoryName = category.getCategory();

			CategoryRulesModel model = new CategoryRulesModel
			(
					m_config.getCategoryRulesList(categoryName)
			);

			theModel = model;

			// The table shows the rules through a TableSorter so clicking a header sorts them;
			// theModel keeps the unsorted rows.
			TableSorter sorter = new TableSorter(model);

			rules_table.setModel(sorter);
			sorter.setTableHeader(rules_table.getTableHeader());

			TableColumn column = null;

			for (int i = 0; i < rules_table.getColumnModel().getColumnCount(); i++) {

				column = rules_table.getColumnModel().getColumn(i);

				switch(i) {
				case 0:
					// Preferred widths add up to 620 pixels against a 370-pixel viewport; with
					// auto-resize off the extra width scrolls horizontally.
					column.setPreferredWidth(140);
					break;
				case 1:
					column.setPreferredWidth(180);
					break;
				case 2:
					column.setPreferredWidth(180);
					break;
				case 3:
					column.setPreferredWidth(60);
					break;
				case 4:
					column.setPreferredWidth(60);
					break;							
				default:
					break;

				}
			}
		} catch (Exception e) {}

	}

	/* (non-Javadoc)
	 * @see com.ralnoro.visuals.util.XMLCommandListener#processCommand(com.ralnoro.visuals.util.XMLCommandEvent)
	 */
	public void processCommand(XMLCommandEvent e) {

		if (e.getCommand().equals("_delete_")) {
			doDelete();
		} else if (e.getCommand().equals("_new_")) {
			doNew();
			this.rules_table.revalidate();
			this.theModel.fireTableDataChanged();
			this.m_modified = true;
		} else if (e.getCommand().equals("_modify_")) {
			doModify();
			this.rules_table.revalidate();
			this.theModel.fireTableDataChanged();
			this.m_modified = true;
		}
	}

	
	/**
	 * private method doNew() handles when the user clicks on the "New" button
	 * to create a new Rule object that gets added to the category instance.
	 */
	private void doNew() {

		Dialog d = EmailServerClientUtils.getParentDialog(this);
		// A null rule tells RuleModifyDialog to create a new rule instead of editing one.
		RuleModifyDialog window = new RuleModifyDialog(d, this.category_name, null, m_config, this);
		window.setVisible(true);

	}

	/**
	 * private method doModify() handles when the user clicks on the "Modify" button
	 * to modify an existing Rule object set that get's updated.
	 */
	private void doModify() {

		int[] selected_rows = new int[0];
		if (this.rules_table != null) {
			selected_rows = this.rules_table.getSelectedRows();
			TableSorter sorter = (TableSorter)this.rules_table.getModel();
			for(int j = 0; j < selected_rows.length; j++) {
				selected_rows[j] = sorter.modelIndex(selected_rows[j]);
			}
		}
		Dialog d = EmailServerClientUtils.getParentDialog(this);
		CategoryRulesModel rulesModel = this.theModel;

		// One RuleModifyDialog is opened per selected row, starting from the highest selected
		// index.
		for(int j = selected_rows.length - 1; j >= 0; j--) {			
			RuleModifyDialog window = new RuleModifyDialog
			(
					d,
					this.category_name,
					rulesModel.getObjectForRow( selected_rows[j] ),
					m_config, this
			);
			window.setVisible(true);


		}

	}
	
	/**
	 * private method doDelete() handles when the user clicks on the "Delete" button
	 * to delete an existing Rule object within the set of category rules.  
	 */
	private void doDelete() {

		int[] selected_rows = new int[0];
		if (this.rules_table != null) {
			selected_rows = this.rules_table.getSelectedRows();
			TableSorter sorter = (TableSorter)this.rules_table.getModel();
			for(int j = 0; j < selected_rows.length; j++) {
				selected_rows[j] = sorter.modelIndex(selected_rows[j]);
			}
			Arrays.sort(selected_rows);
		}

		Object[] options = new Object[2];
		options[0] = new String(m_props.getProperty("Yes.txt")); 
		options[1] = new String(m_props.getProperty("No.txt")); 

		int n = JOptionPane.showOptionDialog(this,
				m_props.getProperty("DeleteItRule.txt"),
				m_props.getProperty("DeleteRule.txt"), 
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,     //don't use a custom Icon
				options,  //the titles of buttons
				options[1]); //default button title

		// Only the first option (Yes) deletes; choosing No, which is the default, or closing the
		// dialog leaves the rules as they are.
		if(n == JOptionPane.YES_OPTION) {
			// Rows are removed from the highest selected index down, so each removal leaves the
			// indexes still to be removed unchanged.
			for(int j = selected_rows.length - 1; j >= 0; j--) {			
				try {
					this.theModel.deleteRow(selected_rows[j]);
					this.rules_table.revalidate();
					this.theModel.fireTableDataChanged();
					// m_modified is set only once a row has actually been removed.
					this.m_modified = true;
				} catch(Exception exception) {
					exception.printStackTrace();
					EmailServerClientUtils.postExceptionDialog(this, exception);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		Object obj = e.getSource();
		if (obj == newButton) {
			this.doNew();
			this.rules_table.revalidate();
			this.theModel.fireTableDataChanged();
			// Any press of New marks the tab modified, whatever the dialog did, so doOK rebuilds
			// the category's rule list from the model.
			this.m_modified = true;
		} else if (obj == modifyButton) {
			this.doModify();
			this.rules_table.revalidate();
			this.theModel.fireTableDataChanged();
			this.m_modified = true;
		} else if (obj == deleteButton) {
			this.doDelete();
		}

	}
	
	/**
	 * private method setButtonStates() updates the button states based on user interaction.
	 *
	 */
	private void setButtonStates() {
		int[] selected_rows = new int[0];
		if (rules_table != null) {
			selected_rows = rules_table.getSelectedRows();
		}
		// Modify and Delete are enabled only while one or more rows are selected; valueChanged
		// calls this so they follow the selection.
		if (selected_rows.length > 0) {
			modifyButton.setEnabled(true);
			deleteButton.setEnabled(true);
		} else {
			modifyButton.setEnabled(false);
			deleteButton.setEnabled(false);
		}

	}

	/**
	 * public method displayMenu() shows the popup menu at the mouse position.
	 * 
	 * @param e
	 */
	public void displayMenu(MouseEvent e) {
		// popup is null when menu creation failed in the constructor.
		if (popup == null) return;

		popup.show(e.getComponent(),
				e.getX(), e.getY()
		);

	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent e) {

		JTable table = null;
		if (e.isPopupTrigger()) {
			popup.setItemsState("delete", false);
			popup.setItemsState("modify", false);

			if (e.getSource() instanceof JTable) {
				table = (JTable)e.getSource();
				int row = table.rowAtPoint(e.getPoint());
				table.getSelectionModel().addSelectionInterval(row, row);
				int[] selected_rows = new int[0];
				if (table != null) {
					selected_rows = table.getSelectedRows();
				}
				if (selected_rows.length > 0) {
					popup.setItemsState("delete", true);
					popup.setItemsState("modify", true);
				}
			}

			displayMenu(e);
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent e) {}
	
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent e) {}
	
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e) {

		JTable table = null;
		// The popup trigger is checked in pressed, released and clicked because platforms differ
		// on which mouse event reports it.
		if (e.isPopupTrigger()) {
			// Delete and Modify start disabled and are enabled only when the table has a selection
			// after the click.
			popup.setItemsState("delete", false);
			popup.setItemsState("modify", false);

			if (e.getSource() instanceof JTable) {
				table = (JTable)e.getSource();
				int row = table.rowAtPoint(e.getPoint());
				// The row under the pointer is added to the current selection, not put in its
				// place, so earlier selected rows stay selected.
				table.getSelectionModel().addSelectionInterval(row, row);
				int[] selected_rows = new int[0];
				if (table != null) {
					selected_rows = table.getSelectedRows();
				}
				if (selected_rows.length > 0) {
					popup.setItemsState("delete", true);
					popup.setItemsState("modify", true);
				}
			}

			displayMenu(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e) {
		JTable table = null;
		if (e.isPopupTrigger()) {
			popup.setItemsState("delete", false);
			popup.setItemsState("modify", false);

			if (e.getSource() instanceof JTable) {
				table = (JTable)e.getSource();
				int row = table.rowAtPoint(e.getPoint());
				table.getSelectionModel().addSelectionInterval(row, row);
				int[] selected_rows = new int[0];
				if (table != null) {
					selected_rows = table.getSelectedRows();
				}
				if (selected_rows.length > 0) {
					popup.setItemsState("delete", true);
					popup.setItemsState("modify", true);
				}
			}

			displayMenu(e);
		}
	}
	
	/**
	 * Method doOK() is called when the user clicks on the "OK" button within
	 * the parent dialog.  We apply the Rules data back to the category object
	 * and report any errors.
	 * 
	 * @return boolean
	 */
	public boolean doOK() {
		try {

			if (m_modified) {
				Vector bounce_rule_list = new Vector();

				// The loop runs one index past the last row; getObjectForRow returns null for that
				// index and the null check skips it, so only real rules are collected.
				for(int i = 0; i <= theModel.rulesRecs.size(); i++) {

					BounceClassificationRule rule = theModel.getObjectForRow(i);
					if(rule != null) {
						bounce_rule_list.add(rule);
					}

				}

				// The category's list is replaced only when this tab changed something; with
				// m_modified false the category is left as it was.
				this.category.setBounceRuleList( bounce_rule_list );

			}
		} catch(Exception exception) {
			exception.printStackTrace();
			EmailServerClientUtils.postExceptionDialog(this, exception);
		}

		// Returns m_modified even after an exception was reported, so the caller sees whether the
		// tab was changed, not whether applying succeeded.
		return m_modified;
	}

	/**
	 * public method setBulkEmailBounceConfig() updates the data object used for the viewport
	 * and data access methods with new values from the passed in BulkEmailBounceConfig record set.
	 * 
	 * @param config
	 */
	public void setBulkEmailBounceConfig(BulkEmailBounceConfig config) {
		m_config = config;
	}

	/**
	 * public method getBulkEmailBounceConfig() returns the BulkEmailBounceConfig data object
	 * 
	 * @return BulkEmailBounceConfig
	 */
	public BulkEmailBounceConfig getBulkEmailBounceConfig() {
		return m_config;
	}


	/**
	 * This class is the AbstractTableModel for defining the viewport rules.
	 * 
	 * 
	 */
	class CategoryRulesModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		/**
		 * The model keeps its own Vector, so deleting or adding rows never changes the Vector
		 * returned by m_config; only updateRule changes shared rule objects.
		 */
		Vector rulesRecs = new Vector();
		int num_rows = 0;

		/**
		 * This is the constructor for CategoryRulesModel
		 * 
		 * @param recs
		 */
		public CategoryRulesModel(Vector recs) {
			this.refresh(recs);
		}

		/**
		 * public method refresh() updates the viewport with new and/or updated data
		 * 
		 * @param recs
		 */
		public void refresh(Vector recs) {
			resetTableModel();
			populateTableModel(recs);
		}

		/**
		 * public method resetTableModel() clears data in table and resets model
		 *
		 */
		public void resetTableModel() {
			rulesRecs.clear();
			num_rows = 0;
		}

		/**
		 * public method populateTableModel() loads new data into viewport based on
		 * old values and the passed in Vector of BounceClassificationRule objects.
		 * 
		 * @param recs
		 */
		public void populateTableModel(Vector recs) {
			try {
				// A null or empty recs leaves the model with no rows.
				if (recs != null) {
					if (recs.size() > 0) {
						for (int j=0; j < recs.size(); j++) {
							BounceClassificationRule l = (BounceClassificationRule)recs.get(j);
							// Inserting at num_rows appends at the end, since num_rows always
							// equals rulesRecs.size(), so rows keep the order of recs.
							rulesRecs.add(num_rows, l);
							num_rows++;
						}
					}
				}
			}
			catch (Exception e) {
				System.out.println(e);
			}
		}

		/**
		 * public method getObjectForRow() retrieves a Rule object based on the index.
		 * 
		 * @param row
		 * @return BounceClassificationRule
		 */
		public BounceClassificationRule getObjectForRow(int row) {
			BounceClassificationRule rule = null;

			if(rulesRecs != null) {
				if(row < rulesRecs.size()) {
					rule = (BounceClassificationRule)rulesRecs.get(row);
				}
			}

			return rule;
		}

		/**
		 * public method deleteRow() deletes a Rule object from the viewport and 
		 * rules used in the model.
		 * 
		 * @param row
		 */
		public void deleteRow(int row) {

			// Vector.remove throws on a bad index before num_rows is decremented, which keeps
			// num_rows equal to rulesRecs.size().
			rulesRecs.remove( row );
			num_rows--;

		}

		/**
		 * public method addRow() adds a Rule object into the existing viewport.
		 * 
		 * @param newRule
		 */
		public void addRow( BounceClassificationRule newRule) {
			rulesRecs.add( newRule );
			num_rows++;
		}


		/**
		 * public method updateRule() updates a specific rule used in the model
		 * 
		 * @param old_rule
		 * @param new_rule
		 */
		public void updateRule(BounceClassificationRule old_rule, BounceClassificationRule new_rule) {

			for(int j = 0; j < rulesRecs.size(); j++) {

				BounceClassificationRule stored_rule = (BounceClassificationRule)rulesRecs.get(j);
				// A stored rule matches only when all five fields equal those of old_rule; every
				// match is overwritten, so duplicate rules change together.
				if(
						stored_rule.getBodyMatch().equals( old_rule.getBodyMatch() ) &&
						stored_rule.getSubjectMatch().equals ( old_rule.getSubjectMatch() ) &&
						stored_rule.getSender().equals( old_rule.getSender() ) &&
						stored_rule.getId().equals( old_rule.getId() ) &&
						stored_rule.getPriority().equals( old_rule.getPriority() )

				) {

					// Fields are copied onto the stored object, so the model keeps the same rule
					// instances rather than taking new_rule itself.
					stored_rule.setBodyMatch( new_rule.getBodyMatch() );
					stored_rule.setId( new_rule.getId() );
					stored_rule.setPriority( new_rule.getPriority() );
					stored_rule.setSender( new_rule.getSender() );
					stored_rule.setSubjectMatch( new_rule.getSubjectMatch() );
				}

			}
		}

		// methods required to extend AbstractTableModel
		/**
		 * Returns number of columns of the model
		 */
		public int getColumnCount() { return 5; }

		/**
		 * Returns number of rows of the model
		 */
		public int getRowCount() { return num_rows; }
		
		/**
		 * Returns property based name of the column.
		 * 
		 * @param col
		 * @return String
		 */
		public String getColumnName(int col) {

			// Column order here must match getValueAt: sender, subject, body, ID, priority.
			switch(col) {
			case 0: return m_props.getProperty("SenderMatch.txt");
			case 1: return m_props.getProperty("SubjectMatch.txt");
			case 2: return m_props.getProperty("BodyMatch.txt");
			case 3: return m_props.getProperty("ID.txt");
			case 4: return m_props.getProperty("Priority.txt");
			default: return "";
			}
		}
		/**
		 * Returns the object value at the row and column indexes passed into the method.
		 */
		public Object getValueAt(int row, int col) {

			if(rulesRecs != null) {
				if(row < rulesRecs.size()) {
					BounceClassificationRule rule = (BounceClassificationRule)rulesRecs.get(row);
					switch(col) {
					case 0: return rule.getSender();
					case 1: return rule.getSubjectMatch();
					case 2: return rule.getBodyMatch();
					case 3: return rule.getId();
					case 4: return rule.getPriority();
					}				
				}
			}

			// Rows out of range and unknown columns show as an empty string.
			return "";
		}

		/**
		 * Does nothing; cells are not editable.
		 */
		public void setValueAt(Object aValue, int row, int col) {	}

		/**
		 * Returns always false.
		 */
		public boolean isCellEditable(int row, int col) {
			return false;
		}

	}

}
