/*
 * A wizard page that lists the links in the broadcast's mobile content and lets the user choose
 * which to track, with a checkbox for the mobile crumb. It can be built for a BroadcastWizard or
 * for a NewBroadcastContentWizard; each constructor sets one of m_wizard and m_ctwizard and leaves
 * the other null, and later calls branch on which one is set. When the wizard announces a change
 * whose tag contains "DynamicContent1", the table is rebuilt from the mobile link editor with
 * every link selected except those in the omit list. getConditionState picks the next wizard state
 * from server properties and the tracking flag. onNext writes the selected links and the checkbox
 * into the shared NewBroadcastInfo.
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

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableColumn;

/**
 * choose which links to track
 */
public class MobileContentPanel extends WAPropertyTab implements
    NewBroadcastInfoChangeListener
{
	private static final long serialVersionUID = 1L;
	private WAPanel m_panel;
    private JLabel m_header, m_linkTrack;
    private JSeparator m_separator;
    private JScrollPane m_scrollPane;
    private JTable link_table;
    private JCheckBox crumb_box;
    /**
     * Server handle that getConditionState uses to read server properties.
     */
    private BulkEmailServer m_emailServer;
    
    private Properties m_props;
    
    private BroadcastWizard m_wizard = null;
    
    /**
     * The broadcast being built, shared with the owning wizard. This panel reads its mobile link
     * editor and omit list and writes the tracking choices back into it.
     */
    private NewBroadcastInfo newBroadcast;
    
    /**
     * The link vector last loaded into the table, in table row order; onNext turns selected row
     * indexes into links through it. It stays null until populateTable finds a link editor.
     */
    private Vector m_links;
    
    /**
     * Set only by the content-wizard constructor; it stays null when the panel belongs to a
     * BroadcastWizard.
     */
    private NewBroadcastContentWizard m_ctwizard = null;
    
    //////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR
    
    public MobileContentPanel(BroadcastWizard wizard)
    { 
        m_emailServer = wizard.getBulkEmailServer();
        
        m_props = EmailServerClientUtils.getProperties();
        
        newBroadcast = wizard.getNewBroadcast();
    
        m_wizard = wizard;
        
        initialize();
        layoutWidgets();
    }
    
    
    
    public MobileContentPanel(NewBroadcastContentWizard wizard)
    { 
    		m_ctwizard = wizard;
        // Here the server handle comes from the content wizard, and m_wizard is left null.
        m_emailServer =wizard.getServer();
        
        m_props = EmailServerClientUtils.getProperties();
        
        newBroadcast = wizard.getNewBroadcast();
            
        initialize();
        
        layoutWidgets();
        }
                 
    
    protected void initialize()
    {               
        m_header = new JLabel(m_props.getProperty("MobileTracking.txt"));
        m_header.setPreferredSize(new Dimension(500, 80));
        m_separator = new JSeparator();
        m_panel = new WAPanel();     
        m_linkTrack = new JLabel(m_props.getProperty("WhichTrack.txt"));   
            
        link_table = new JTable();         
        
        m_scrollPane = new JScrollPane(link_table);
         
        crumb_box = new JCheckBox(m_props.getProperty("Crumb2.txt"));
        crumb_box.setEnabled(true);
        
        m_scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        m_scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        link_table.setPreferredScrollableViewportSize(new Dimension(300,215));
        // Auto-resize is off so that the fixed widths set in onNewBroadcastUpdated hold. When
        // those widths exceed the 300-pixel viewport, the scroll pane shows a horizontal bar.
        link_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    }
    
    protected void layoutWidgets()
    { 
        GridBagConstraints c = new GridBagConstraints();    
        m_panel.setLayout(new GridBagLayout());
        
        // add header label, left aligned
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
        
        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 1; 
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.VERTICAL;
        c.insets = new Insets(5, 20, 5, 0); 
        m_panel.add(crumb_box, c);
       
              
        // Every widget is laid out on the inner panel, which is then added to the tab as one
        // child.
        add(m_panel);  
    }
    
  
    /**
   * refreshes the link table when the dynamic content changes
   */
    public void onNewBroadcastUpdated(String updatedPart)
    {
        // check if this panel should do anything in response
        if(updatedPart.indexOf("DynamicContent1") == -1){ return ; }
                
                  // update this page as necessary
        populateTable();
            
        // set column widths to fitable size
        TableColumn column = null;
        // Runs after populateTable because installing a new model rebuilds the table's columns and
        // drops the earlier widths. Column 0 gets 200 pixels, column 1 gets 400, and any further
        // columns keep their defaults.
        for (int i = 0; i < link_table.getColumnModel().getColumnCount(); i++) {
          column = link_table.getColumnModel().getColumn(i);
          switch(i){
          case 0:
          	column.setPreferredWidth(200);
          	break;
          	
          case 1:
          	column.setPreferredWidth(400);
          	break;
          	}
          }
    }
    
    public boolean validateData()
    {
    	return true;
    }
    
    /**
     * returns the next state to go to
     */
    public String getConditionState(){
    	
           // The one-data-model case needs all four server properties. If any of them comes back
           // null, one_data_model stays false.
           String tracked_vars = ServerProperties.getProperty(m_emailServer, "EmailTrackedVariables", null);
           String addr = ServerProperties.getProperty(m_emailServer, "EmailAddressVariable", null);
           String rtablebase = ServerProperties.getProperty(m_emailServer, "ResponseTableBase", null);
           String columns = ServerProperties.getProperty(m_emailServer, "EmailVariables", null);
           boolean one_data_model = false;
           
       	if ((tracked_vars != null) && (addr != null) 
       	 && (rtablebase != null) && (columns != null) )
           	one_data_model = true;
      
       	// no links selected, blank the ones that are there and process.
       	int[] selected_rows = link_table.getSelectedRows();
           
       	// With no rows selected, the track columns are emptied and "DynamicContent3" is announced
       	// through the wizard that owns this panel. The state decision below still runs afterwards.
       	if(selected_rows == null || selected_rows.length == 0){
       		newBroadcast.setTrackColumns(new Vector());
       		if( m_wizard != null){
       		m_wizard.fireNewBroadcastChangedListener("DynamicContent3");
       		}else{
       			m_ctwizard.fireNewBroadcastChangedListener("DynamicContent3");
       		}
           }
       	// Defaults to true. Only one wizard field is non-null, so only one of the two checks below
       	// ever supplies the value.
       	boolean edit_tracking = true;
       	if(m_ctwizard !=  null){
       		edit_tracking  = m_ctwizard.showTrackingParmPanel();}
       	
       	if(m_wizard != null){
       		edit_tracking  = m_wizard.showTrackingParmPanel();}

           // Only a tracked broadcast with the tracking parameter panel enabled and an incomplete
           // set of data-model properties goes to "tracked". For example, a tracked broadcast with
           // the panel shown and ResponseTableBase unset gives "tracked", while the same broadcast
           // with all four properties set gives "not_tracked".
           if(newBroadcast.isTracked()){ 
           	if(  edit_tracking  == false){
           		return "not_tracked"; // tracking parameter panel not shown
           	}else if(one_data_model == false)
       			return "tracked"; //not just one data source
       		return "not_tracked"; // one data source, not to tracking panel
       	}
       	return "not_tracked";
    }
    
    /**
     * finishes the task of the tracking panel
     */
    public void onNext(){
    	
		// Selected view rows map straight into m_links because no sorter is installed on the table
		// and the rows follow the vector's order.
		int[] selected_rows = link_table.getSelectedRows();
         Vector selected_links = new Vector();
        for(int j=0;j<selected_rows.length;j++)
        { selected_links.add(m_links.get(selected_rows[j])); }
         
        // Replaces any earlier list; an empty selection stores an empty vector.
        newBroadcast.setMobileTrackList(selected_links);
				newBroadcast.setIncludeMobileCrumb(crumb_box.isSelected());
    }
    
    
    // fill the table with the mobile content links and deselect omitted ones
    private void populateTable()
    {         
      // When the editor is null, the previous model and m_links are kept. selectAll still
      // reselects every old row, and the omit pass below is skipped.
      HtmlContentLinkEditor h = newBroadcast.getMobileLinkEditor();
      
      if(h != null){
        TrackingModel model = new TrackingModel(h.getLinks());
        link_table.setModel(model);

        m_links = h.getLinks();
      }
    	
      // select all links by default
     
        link_table.selectAll();

    	
        // With no omit list, every row stays selected.
        Vector omitList = newBroadcast.getLinksToOmit();
        if(omitList == null || omitList.size() == 0)
        	return ;
        
          if(h != null){ 
          
          // The inner pass does not depend on i, so each outer iteration removes the same rows
          // again; links in the omit list that are not in the table are ignored.
          for (int i = 0; i < link_table.getModel().getRowCount(); i++)
          {
          	for(int j=0; j<omitList.size(); j++){
              	int pos = containsLink(omitList.get(j).toString(), h);
              	if(pos != -1)
                	link_table.getSelectionModel().removeSelectionInterval(pos, pos);	
                  }
          
          } 
          }
    }
 
    /**
     * The help topic is the fully qualified class name.
     */
    public String getHelpTopic()
    {
        return getClass().getName();
        
    }
    
    /**
     * Returns the index of the first link in the editor whose URL matches the argument, ignoring
     * case. It returns -1 when the editor or its link list is null or when nothing matches. The
     * index doubles as the table row, since the table model is built from the same vector.
     */
    private int containsLink(String link, HtmlContentLinkEditor h){
    	if(h == null)
    		return -1;
    	Vector v = h.getLinks();  
        if(v == null)
            return -1;
    	for(int j=0;j<v.size();j++){
		HtmlContentLink hl = (HtmlContentLink)v.get(j);
    			if(link.equalsIgnoreCase(hl.getLink()))
				return j;
    	}
    	return -1;
    }
   
}
