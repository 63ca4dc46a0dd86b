/*
 * Shows the links of the broadcast's AOL link editor in a table so the user can choose which ones
 * to track, and writes that choice back into the shared broadcast info. The panel can be built
 * from either of two wizards. Exactly one wizard field is then set, and event firing and the
 * tracking-panel query go to that wizard. The table is refilled only when an update naming
 * DynamicContent1 arrives, with every link selected except those on the broadcast's omit list.
 * getConditionState picks the next wizard branch from the selection, server properties and the
 * tracking flag, and onNext stores the selected links as the AOL track list.
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.NewBroadcastContentWizard;
import com.ralnoro.email.html.HtmlContentLink;
import com.ralnoro.email.html.HtmlContentLinkEditor;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableColumn;

public class AolContentPanel extends WAPropertyTab implements NewBroadcastInfoChangeListener 
{
	private static final long serialVersionUID = 1L;
	private WAPanel m_panel;
    private JLabel m_header;
    private JSeparator m_separator;
    
    private JLabel m_linkTrack;
    private JScrollPane m_scrollPane;
    private JTable link_table;
    
    private BulkEmailServer m_emailServer;
    private Properties m_props;
    private NewBroadcastInfo newBroadcast;
    /**
     * Set only by the first constructor, while m_ctwizard is set only by the second, so the code
     * checks which one is non-null before calling it.
     */
    private BroadcastWizard m_wizard = null;
    /**
     * Links backing the table rows in row order, so a selected row index is also an index into
     * this vector; it is set only when a link editor exists.
     */
    private Vector m_links;
    
    private NewBroadcastContentWizard m_ctwizard = null;
    
    public AolContentPanel(BroadcastWizard wizard) {
    	m_emailServer = wizard.getBulkEmailServer();
    	m_props = EmailServerClientUtils.getProperties();
        newBroadcast = wizard.getNewBroadcast();
        m_wizard = wizard;
        initialize();
        layoutWidgets();
    }
    
    public AolContentPanel(NewBroadcastContentWizard wizard) {
    	m_ctwizard = wizard;
    	m_emailServer = wizard.getServer();
    	m_props = EmailServerClientUtils.getProperties();
        newBroadcast = wizard.getNewBroadcast();
        initialize();
        layoutWidgets();
    }
    
    protected void initialize(){
    	m_header = new JLabel(m_props.getProperty("AolTracking.txt"));
    	m_header.setPreferredSize(new Dimension(500, 90));
    	m_separator = new JSeparator();
        m_panel = new WAPanel();
    	m_linkTrack = new JLabel(m_props.getProperty("WhichTrack.txt"));
    	link_table = new JTable();
        m_scrollPane = new JScrollPane (link_table);
        m_scrollPane.setHorizontalScrollBarPolicy (
        		ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        m_scrollPane.setVerticalScrollBarPolicy(
        		ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        link_table.setPreferredScrollableViewportSize( new Dimension (300,220));
        // Auto-resize is off so the preferred widths set after each refill are kept, and the
        // scroll pane adds a horizontal bar when they exceed the viewport.
        link_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }
    
    protected void layoutWidgets(){
    	GridBagConstraints c = new GridBagConstraints();         
        m_panel.setLayout(new GridBagLayout());

        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
   		c.weighty = 1.0;
   		c.fill = GridBagConstraints.NONE; 
        c.insets = new Insets(5, 0, 5, 0);
        m_panel.add(m_header, c);
        
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
   		c.weighty = 1.0;
   		c.fill = GridBagConstraints.HORIZONTAL; 
        c.insets = new Insets(5, 0, 5, 0);
        m_panel.add(m_separator, c); 
        
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
   		c.weighty = 1.0;
   		c.fill = GridBagConstraints.VERTICAL; 
        c.insets = new Insets(5, 0, 5, 0);
        m_panel.add(m_linkTrack, c);
        
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
   		c.weighty = 1.0;
   		c.fill = GridBagConstraints.HORIZONTAL; 
        c.insets = new Insets(5, 0, 5, 0);
        m_panel.add(m_scrollPane, c);   
        
        add(m_panel);
    }

    /**
     * Any other update is ignored. A DynamicContent1 update installs a new model, which rebuilds
     * the table's columns, so the widths must be set again after populateTable.
     */
    public void onNewBroadcastUpdated(String updatedPart) {
        if (updatedPart.indexOf("DynamicContent1") == -1) return;
        
        populateTable();
        
        TableColumn column = null;
        for (int i = 0; i < link_table.getColumnModel().getColumnCount(); i++) {
        	column = link_table.getColumnModel().getColumn(i);
            
            // Column 0 gets 200 and column 1 gets 400; any further column keeps its default width.
            switch(i) {
            case 0:  
            	column.setPreferredWidth(200);
            	break;
            case 1:
            	column.setPreferredWidth(400);
                break;
            }
        }
    }

    
	public boolean validateData() {
        return true;
    }

	public String getConditionState() 
	{
		String tracked_vars = ServerProperties.getProperty(m_emailServer, "EmailTrackedVariables", null);
		String addr = ServerProperties.getProperty(m_emailServer, "EmailAddressVariable", null);
	    String rtablebase = ServerProperties.getProperty(m_emailServer, "ResponseTableBase", null);
	    String columns = ServerProperties.getProperty(m_emailServer, "EmailVariables", null);
	    boolean one_data_model = false;
	    
	    // The single data model case needs all four server properties; if any one is null the flag
	    // stays false.
	    if (tracked_vars != null && addr != null && rtablebase != null && columns != null)
	    	one_data_model = true;
			
		int [] selected_rows = link_table.getSelectedRows();
		// With no link selected, the tracked columns are cleared and listeners hear
		// DynamicContent3, and the method still goes on to compute the state.
		if (selected_rows == null || selected_rows.length == 0) {
			newBroadcast.setTrackColumns(new Vector());
			if (m_wizard != null)
				m_wizard.fireNewBroadcastChangedListener("DynamicContent3");
			else
				m_ctwizard.fireNewBroadcastChangedListener("DynamicContent3");
		}
		
		// Starts as true and is replaced by the answer of whichever wizard is present.
		boolean edit_tracking = true;
		if (m_ctwizard != null) 
			edit_tracking = m_ctwizard.showTrackingParmPanel();
		
		if (m_wizard != null) 
			edit_tracking = m_wizard.showTrackingParmPanel();
		
		// Only a tracked broadcast with tracking editing on and without the single data model
		// yields tracked. For example, a tracked broadcast with all four properties set gives
		// not_tracked.
		if (newBroadcast.isTracked() ) {
			if (!edit_tracking)
				return "not_tracked";
			
			return one_data_model ? 
				"not_tracked" : "tracked";
		}
		else
			return "not_tracked";
	}

	public void onNext() {
		int [] selected_rows = link_table.getSelectedRows();
		Vector selected_links = new Vector();
		for (int j=0; j<selected_rows.length; j++) {
			// Row indices map straight into m_links because the model and this vector were both
			// filled from the link editor's getLinks in the same order.
			selected_links.add(m_links.get(selected_rows[j]));
		}
		
		newBroadcast.setAolTrackList(selected_links);
	}
	
	private void populateTable() {
		HtmlContentLinkEditor h = newBroadcast.getAolLinkEditor();
		if (h != null) {
			TrackingModel model = new TrackingModel(h.getLinks());
			link_table.setModel(model);
			m_links = h.getLinks();
		}
		
		// Every row starts selected, so links are tracked by default and only omitted ones are
		// taken out of the selection below.
		link_table.selectAll();
		Vector omitList = newBroadcast.getLinksToOmit(); 
		// With no omit list, the full selection stands.
		if ((omitList == null) || (omitList.size() == 0))
			return;
		
		if (h != null) {
			for (int i = 0; i<link_table.getModel().getRowCount(); i++) {
				for (int j=0; j<omitList.size(); j++) {
					// Each omit entry is looked up by its text, ignoring case, and its row is
					// deselected if it is found.
					int pos = containsLink(omitList.get(j).toString(), h);
					if (pos != -1)
						link_table.getSelectionModel().removeSelectionInterval(pos, pos);
				}
			}
		}
	}

	@Override
	public String getHelpTopic() {
		// The class name serves as the help topic key.
		return getClass().getName();
	}
	
	/**
	 * Returns the index of the first link whose text equals the given one ignoring case. Returns
	 * -1 when there is no match, no editor or no link list.
	 */
	private int containsLink(String link, HtmlContentLinkEditor h) {
		if (h == null)
			return -1;
		
		Vector v = h.getLinks();
		if (v == null)
			return -1;
		
		for (int j=0; j< v.size(); j++) {
			HtmlContentLink hl = (HtmlContentLink)v.get(j);
			if (link.equalsIgnoreCase(hl.getLink()))
				return j;
		}
		
		return -1;
	}
}
