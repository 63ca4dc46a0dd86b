/*
 * Shows the first step of the broadcast copy wizard: a header text from the client properties, a
 * separator, and a list of the names of the broadcasts the wizard holds. The constructor stores
 * the wizard and loads the properties before initialize runs, because initialize reads both.
 * initialize builds the widgets and fills the list through populate. layoutWidgets then stacks
 * them in one column.
 */
package com.ralnoro.email.client.migrate;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;

/** Wizard plug-in layout panel for "copy broadcast" wizard.
 *
 */
public class MigrateIntroPanel extends WAPropertyTab
{
    private static final long serialVersionUID = 1L;
    private Properties m_props; 
    
    private MigrateBroadcastCopyWizard m_wizard = null;
    
    private WAPanel m_panel;
    private JLabel m_header;
    private JSeparator m_separator;
    private JList m_list;
    private JScrollPane m_scrollPane;
        

    /** Constructor
    */
    public MigrateIntroPanel(MigrateBroadcastCopyWizard wizard)
    {
	  	
    	// Must be assigned before initialize, since populate reads the broadcast vector from the
    	// wizard.
    	this.m_wizard = wizard;
        m_props = EmailServerClientUtils.getProperties();

        initialize();
        layoutWidgets();
    }

    /**
    * Method initialize.
    */
    protected void initialize()
    {
    	m_panel = new WAPanel();
    	m_header = new JLabel(m_props.getProperty("MigrateIntro.txt"));
		m_separator = new JSeparator();
		
		m_list = new JList();
		// Rows are painted in the list's own colors whatever their state, so clicking a name
		// leaves no visible selection.
		m_list.setCellRenderer(new NoSelectionCellRenderer());
		m_scrollPane = new JScrollPane(m_list);

	    populate();
    }
    
	/**
	 * Ignores isSelected and cellHasFocus. Each row shows the value's toString, which is a
	 * broadcast name as populate fills the model.
	 */
	class NoSelectionCellRenderer extends JLabel implements ListCellRenderer
	{
		private static final long serialVersionUID = 1L;

		public Component getListCellRendererComponent(
	        JList list,
	        Object     value,      
	        int     index,
	        boolean isSelected,       
	        boolean  cellHasFocus)        
	    {
	        // Assign the appropriate property from the "value" object
		    setFont(list.getFont());
		    
		    // The value must be non-null, as toString is called on it directly.
		    String s = value.toString();
		    setText(s);
		    setForeground(list.getForeground());
		    setBackground(list.getBackground());

		    return this;
	    }
	}

    /**
    * Method layoutWidgets.
    */
    protected void layoutWidgets()
    {
    	// One constraints object is reused for all three rows. GridBagLayout copies it on each
    	// add, so later edits don't move widgets already added, but fields that aren't reset, such
    	// as weightx and weighty of 1.0, carry over to the next row.
    	GridBagConstraints c = new GridBagConstraints();
    	
    	m_panel.setLayout(new GridBagLayout());
    	
	 	int row = 0;
	 	
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5, 0, 5, 0);
        m_panel.add(m_header, c);

	 	row++;
	 	
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 0, 5, 0);
        m_panel.add(m_separator, c);
        
	 	row++;       
        
        // With weighty still 1.0 on every row, extra height is split among all three rows rather
        // than given to the list alone.
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.gridy = row;
        c.insets = new Insets(10, 10, 10, 10);
        c.gridx = 0;
        m_panel.add(m_scrollPane, c); 

        add(m_panel);
    }
    
    /** Fill the list with the broadcast names.
     * 
     * @return false if an entry is not a broadcast
     */
    private boolean populate()
    {
    	DefaultListModel model = new DefaultListModel();
    	
    	Vector broadcasts = m_wizard.getBroadcasts();
    	for(int i=0; i<broadcasts.size(); i++)
    	{
    		// On the first entry that isn't a BulkEmailBroadcast, this returns false before
    		// setModel, so no names are shown even if earlier entries were valid. For example,
    		// [b1, "x", b2] shows an empty list. An empty vector gives an empty model and true.
    		if(!(broadcasts.get(i) instanceof BulkEmailBroadcast))
    		{
    			return false;
    		}
    		
    		model.addElement(((BulkEmailBroadcast)broadcasts.get(i)).getName());
    	}

    	m_list.setModel(model);
  
        return true;
    }
}
