package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;

/**
 * WapVariablesPanel - This panel lets the user select variables
 * from the data source in a list box and choose whether those
 * variables are encoded for WAP usage.
 *  
 */
public class WapVariablesPanel extends WAPropertyTab implements
		NewBroadcastInfoChangeListener
{


	private static final long serialVersionUID = 1L;
	
	private JLabel m_header;
	private JSeparator m_separator;
	private WAPanel m_panel;
	private JScrollPane scrollPane;
	private JList trackCol_list;
	private JCheckBox m_checkbox;
	private Properties m_props = EmailServerClientUtils.getProperties();
	
	private NewBroadcastInfo newBroadcast;

	/**
	 * Constructor

	 * @param wizard - Pass off the caller - wizard object 
	 */
	public WapVariablesPanel(BroadcastWizard wizard)
	{
		this.newBroadcast = wizard.getNewBroadcast();
		initialize();
		layoutWidgets();
	}
	
	protected void initialize()
	{
		m_header = new JLabel(m_props.getProperty("WapVariablesHeader.txt"));
		m_header.setPreferredSize(new Dimension(500,70));
		
		m_separator = new JSeparator(); 
		m_panel = new WAPanel();

		trackCol_list = new JList();
		scrollPane = new JScrollPane(trackCol_list);
		
		m_checkbox = new JCheckBox(m_props.getProperty("EncodeWapVariables.txt"));
		// WAP variable encoding is turned on by default.
		m_checkbox.setSelected(true); 

	}
	
	protected void layoutWidgets()
	{
		// Thirteen visible rows set the preferred height of the scroll pane.
		trackCol_list.setVisibleRowCount(13);
		
		GridBagConstraints c = new GridBagConstraints();
		
		m_panel.setLayout(new GridBagLayout());
		
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 5, 0);
		m_panel.add(m_header, c);
		
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL; 
		c.insets = new Insets(5,0,5,0);
		m_panel.add(m_separator,c);

		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(15,0,5,0);
		m_panel.add(scrollPane,c);

		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,0,5,0);
		m_panel.add(m_checkbox,c);
		
		
		add(m_panel);
	}
	
	public void onNewBroadcastUpdated(String updatedPart) {
		// Matches on a substring, so any part name containing "DataSource" reloads the list.
		// updatedPart must not be null.
		if (updatedPart.indexOf("DataSource")>-1)
		{
			populateList();
			trackCol_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}		
	}

	/**
	 * Populate list with variables available from data source 
	 *
	 */
	private void populateList()
	{
		Vector allVars = newBroadcast.getTableVariableList();
		// Replacing the list data clears any earlier selection, so the user must choose again
		// after each data source change.
		trackCol_list.setListData(allVars);
		return;
	}
	
	/**
	 * This is a standard method that is included when an extension
	 * is made to WAPropertyTab
	 */
	public void onNext() {
		saveUserInput();
	}
	
	/**
	 * Save user's selections made from this panel.
	 */
	private void saveUserInput()
	{
		// Selected values come back in ascending index order.
		Object[] selections = trackCol_list.getSelectedValues();
		Vector v = new Vector();
		
		for(int i=0; i<selections.length; i++)
		{
			v.add(selections[i]);
		}
		
		// Overwrites the track columns every time, with an empty vector when nothing is selected.
		newBroadcast.setTrackColumns(v);
		newBroadcast.setWapVarEncoding(m_checkbox.isSelected());
		
		return;
	}
	
	/**
	 * This is a standard method that is included when an extension
	 * is made to WAPropertyTab
	 */
	public boolean validateData() {
		
		// Always accepts the panel, whether or not anything is selected.
		Object[] selections = trackCol_list.getSelectedValues();

		Vector v = new Vector();
		
		for(int i=0; i<selections.length; i++)
		{
			v.add(selections[i]);
		}
		
		if(selections != null && selections.length == 0)
		{
		}
		
		return true;
	}

	public String getHelpTopic() {
		return this.getClass().getName();
	}
}
