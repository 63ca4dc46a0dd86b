/*
 * Builds a wizard tab that lists the links found in the broadcast's HTML content, lets the user
 * pick which ones to track, and offers a crumb checkbox. It is built for either a BroadcastWizard
 * or a NewBroadcastContentWizard; the constructor used leaves the other wizard field null, and
 * later code picks whichever one is set. The table stays empty until onNewBroadcastUpdated sees an
 * update for DynamicContent1, which downloads and parses the HTML, stores the link editor on the
 * NewBroadcastInfo and selects every link not on the omit list. onNext copies the selected links
 * and the crumb choice back to the broadcast, and getConditionState names the branch the wizard
 * takes next.
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.NewBroadcastContentWizard;
import com.ralnoro.email.html.HtmlContentLink;
import com.ralnoro.email.html.HtmlContentLinkEditor;
import com.ralnoro.email.html.HtmlContentTidyLinkEditor;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailURLAuthenticator;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableColumn;

public class DynamicContent2Panel extends WAPropertyTab implements NewBroadcastInfoChangeListener
{

	private static final long serialVersionUID = 1L;
	
	private WAPanel              m_panel;
	private JLabel               m_header;     // Top header
	private JSeparator           m_separator;
	private JLabel               m_linkTrack;
	private JScrollPane          m_scrollPane;
	private JTable               link_table;
	private JCheckBox            crumb_box;
	private BulkEmailServer      m_emailServer;
    private Properties           m_props;
    private NewBroadcastInfo     newBroadcast;
    /**
     * Null when the panel is built from a NewBroadcastContentWizard; m_ctwizard is null in the
     * other case.
     */
    private BroadcastWizard      m_wizard = null;
    /**
     * Link list behind the table; onNext takes element i for selected row i, and it stays null
     * until a parse succeeds.
     */
    private Vector               m_links;
    private NewBroadcastContentWizard m_ctwizard = null;
    
	/**
	 * The fields are assigned before initialize runs because initialize reads m_props and
	 * m_wizard.
	 */
	public DynamicContent2Panel(BroadcastWizard wizard)
	{
		m_emailServer = wizard.getBulkEmailServer();
		m_props = EmailServerClientUtils.getProperties();
		newBroadcast = wizard.getNewBroadcast();
		m_wizard = wizard;
		initialize();
		layoutWidgets();
	}
	
	/**
	 * m_wizard stays null here, so initialize leaves the crumb box enabled.
	 */
	public DynamicContent2Panel(NewBroadcastContentWizard wizard)
	{
		m_ctwizard = wizard;
		m_emailServer = m_ctwizard.getServer();
		m_props = EmailServerClientUtils.getProperties();
		newBroadcast = wizard.getNewBroadcast();
		initialize();
		layoutWidgets();
	}
    
	protected void initialize()
	{
    	m_header = new JLabel( m_props.getProperty( "Tracking.txt" ) );
    	m_header.setPreferredSize( new Dimension( 500,80 ));
    	m_separator = new JSeparator();
        m_panel = new WAPanel();
        m_linkTrack = new JLabel( m_props.getProperty( "WhichTrack.txt" ) );   
        link_table = new JTable();
        m_scrollPane = new JScrollPane( link_table );
        crumb_box = new JCheckBox( m_props.getProperty( "Crumb.txt" ) );
        
        m_scrollPane.setHorizontalScrollBarPolicy(
        	ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        m_scrollPane.setVerticalScrollBarPolicy(
        	ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED );
		// Auto-resize is off so that the 200 and 400 pixel column widths set later are kept; 600
		// pixels of columns in a 300 pixel viewport scroll horizontally.
		link_table.setPreferredScrollableViewportSize( new Dimension( 300,210 ) );
		link_table.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );

        // The crumb option is only available when the server has a crumb HREF
        crumb_box.setSelected( true );
        if ( m_wizard != null && m_wizard.getServerConfigObject().getCrumbHREF() == null )
        	crumb_box.setEnabled( false );
	}
	
	/**
	 * Stacks the five widgets in column 0, rows 0 to 4, with one reused constraints object, so
	 * every field is reset before each add. Each row gets weighty 1.0 to share spare height, and
	 * the crumb box alone has a 20 pixel left inset.
	 */
	protected void layoutWidgets()
	{
		GridBagConstraints c = new GridBagConstraints();

	    // Start laying out all of our widgets.
	    m_panel.setLayout( new GridBagLayout() );
	   
        c.weightx = 1.0;
	    c.gridx = 0;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.gridheight = 1;
	    c.anchor = GridBagConstraints.WEST;
	    c.weighty = 1.0;
	    c.fill = GridBagConstraints.NONE;
	    c.insets = new Insets( 5,0,5,0 );
	    m_panel.add( m_header, c );
	    
	    c.gridx = 0;
	    c.gridy = 1;
	    c.gridwidth = 1;
	    c.gridheight = 1;
	    c.anchor = GridBagConstraints.WEST;
	    c.weighty = 1.0;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.insets = new Insets( 5,0,5,0 );
	    m_panel.add( m_separator, c );
	    
	    c.gridx = 0;
	    c.gridy = 2;
	    c.gridwidth = 1;
	    c.gridheight = 1;
	    c.anchor = GridBagConstraints.WEST;
	    c.weighty = 1.0;
	    c.fill = GridBagConstraints.VERTICAL;	
	    c.insets = new Insets( 5,0,5,0 );
	    m_panel.add( m_linkTrack, c );
	    
	    c.gridx = 0;
	    c.gridy = 3;
	    c.gridwidth = 1;
	    c.gridheight = 1;
	    c.anchor = GridBagConstraints.WEST;
	    c.weighty = 1.0;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.insets = new Insets( 5,0,5,0 );
	    m_panel.add( m_scrollPane, c );
	    
	    c.gridx = 0;
	    c.gridy = 4;
	    c.gridwidth = 1;
	    c.gridheight = 1;
	    c.anchor = GridBagConstraints.WEST;
	    c.weighty = 1.0;
	    c.fill = GridBagConstraints.VERTICAL;
	    c.insets = new Insets( 5,20,5,0 );
	    m_panel.add( crumb_box, c );
	    
	    add( m_panel );
	}

    public void onNewBroadcastUpdated( String updatedPart )
    {
    	// The match is by substring, so any part name containing DynamicContent1 refills the
    	// table, while DynamicContent3, for example, is ignored.
    	if ( updatedPart.indexOf( "DynamicContent1" ) == -1 )
    		return;

    	// Populate the table.      		
    	populateTable();
    	
		// Widths are reapplied after populateTable because setModel rebuilds the table's columns
		// from the new model. Column 0 gets 200 and column 1 gets 400; any other column keeps its
		// default width.
		TableColumn column = null;
		for ( int i=0; i<link_table.getColumnModel().getColumnCount(); i++ )
		{
			column = link_table.getColumnModel().getColumn( i );
			switch( i )
			{
				case 0:
					column.setPreferredWidth( 200 );
					break;
				case 1:
					column.setPreferredWidth( 400 );
					break;
			}
		}
    }
    
	/**
	 * Nothing on this tab blocks moving on.
	 */
	@Override
	public boolean validateData()
	{
		return true;
	}
	
    /**
     * Returns text, aol or mobile when the broadcast has trackable links of that kind, checked in
     * that order. Otherwise it returns tracked or not_tracked. As a side effect, an empty
     * selection clears the track columns and fires DynamicContent3 on whichever wizard is set.
     * Example: a tracked broadcast with the tracking panel shown and EmailVariables unset returns
     * tracked; with all four server properties set it returns not_tracked.
     */
    public String getConditionState()
    {    	
    	//
    	// Make sure that if the table is empty, reset the track Vector!
    	//
    	int[] selected_rows = link_table.getSelectedRows();
    	if ( selected_rows == null || selected_rows.length == 0 )
    	{
    		newBroadcast.setTrackColumns( new Vector<String>() );
    		if ( m_wizard != null )
    			m_wizard.fireNewBroadcastChangedListener( "DynamicContent3" );
    		else
    			m_ctwizard.fireNewBroadcastChangedListener( "DynamicContent3" );
    	}

    	//
   		// The single data model is in use only when all of the
   		// tracking properties are set on the server.
   		//
   		String tracked_vars = ServerProperties.getProperty( m_emailServer, "EmailTrackedVariables", null );
   		String addr = ServerProperties.getProperty( m_emailServer, "EmailAddressVariable", null );
   		String rtablebase = ServerProperties.getProperty( m_emailServer, "ResponseTableBase", null );
   		String columns = ServerProperties.getProperty( m_emailServer, "EmailVariables", null );
   		boolean one_data_model = false;
   		if ( tracked_vars == null || addr == null || rtablebase == null || columns == null )
   		{
   			//
   			// At least one property is missing.
   			// 
   			one_data_model = false;
   		}
   		else
   		{
   			//
   			// All of the appropriate properties were present and
   			// accounted for, so set one_data_model to true.
   			//
   			one_data_model = true;
   		}
    	//
   		// Ask the wizard whether the tracking parameter panel is shown.
   		//
   		boolean edit_tracking = true;
   		// If neither wizard is set, edit_tracking keeps its default of true.
   		if ( m_wizard != null )
   			edit_tracking = m_wizard.showTrackingParmPanel();
   		if ( m_ctwizard != null )
   			edit_tracking = m_ctwizard.showTrackingParmPanel();


   		// Boolean.getBoolean is true only when the system property named 2.1Compatible equals
   		// true, ignoring case; in that case text links are not checked.
   		boolean compat21 = Boolean.getBoolean( "2.1Compatible" );
   		if ( newBroadcast.hasTrackableTextLinks() && !compat21 )
    		return "text";
    	else if ( newBroadcast.hasTrackableAolLinks() )
    		return "aol";
   		else if ( newBroadcast.hasTrackableMobileLinks() )
   			return "mobile";
		if ( newBroadcast.isTracked() )
   		{
   			if ( edit_tracking == false )
           		return "not_tracked";
       			
   			return ( one_data_model == true ? "not_tracked" : "tracked" );
   		}
    	return "not_tracked";
    }
	
    @Override
    public void onNext()
    {
        // Each selected view row index is used directly as an index into m_links, and the same
        // Vector is handed to both the HTML track list and the track list.
        int[] selected_rows = link_table.getSelectedRows();
		Vector selected_links = new Vector();
		for ( int j=0; j<selected_rows.length; j++ )
			selected_links.add( m_links.get( selected_rows[j] ) );
		newBroadcast.setHtmlTrackList( selected_links );
		newBroadcast.setTrackList( selected_links );
		
		newBroadcast.setIncludeCrumb( crumb_box.isSelected() );
    }   
    
    private void populateTable()
    {
		HtmlContentLinkEditor h = null;
		Vector htmlLinks = null;
		
		// An empty HTML URL skips loading, so the table keeps its previous model and the omit pass
		// below is skipped.
		if ( ! newBroadcast.getHtmlURL().equals( "" ) )
		{
				InputStream in = null;
				try
				{
						URL u = new URL( newBroadcast.getHtmlURL() );
						// The stream opens through the authenticator and is decoded with the
						// broadcast's HTML encoding. Any failure is printed, h stays null and the
						// table is left as it was.
						BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator( u );
						in = authenticator.openStream();
						InputStreamReader reader = new InputStreamReader( in, newBroadcast.getHtmlEncoding() );
						h = new HtmlContentTidyLinkEditor( reader );
						newBroadcast.setLinkEditor( h );
				}
				catch( Exception e )
				{
						e.printStackTrace();
				}
				finally
				{
						// The stream is closed whether or not parsing succeeded, and a failure to
						// close is ignored.
						if ( in != null )
						{
								try
								{
										in.close();
								}
								catch( IOException ignored )
								{
								}
						}
				}
		
				if ( h != null )
				{
						htmlLinks = h.getLinks();
						TrackingModel model =
								new TrackingModel( htmlLinks );						
						link_table.setModel( model );    
						m_links = h.getLinks();
				}
		}

	    //
	    // Select all links, then deselect any links that are
	    // to be omitted.
	    //
	    link_table.selectAll();
	    // Rows stay fully selected when there is no omit list; otherwise each omitted link found
	    // by containsLink is removed from the selection.
	    Vector omitList = newBroadcast.getLinksToOmit();
	    if ( omitList == null || omitList.size() == 0 ) return;
		if ( h != null )
		{
		    for ( int i=0; i<link_table.getModel().getRowCount(); i++ )
		    {
			for ( int j=0; j<omitList.size(); j++ )
			{
			    int pos = containsLink( omitList.get(j).toString(), h );
			    if ( pos != -1 )
				link_table.getSelectionModel().removeSelectionInterval( pos, pos );
			}
		    }
		}
    }
    
    private int containsLink( String link, HtmlContentLinkEditor h )
    {
	if (h == null) return -1;
	Vector v = h.getLinks();
	if (v == null) return -1;
	for ( int j=0; j<v.size(); j++ )
	{
	    HtmlContentLink hl = (HtmlContentLink) v.get( j );
	    if ( link.equalsIgnoreCase( hl.getLink() ) )
		return j;
	}
	return -1;
    }
    
	@Override
	public String getHelpTopic() 
	{
		// The help topic is the fully qualified class name,
		// com.ralnoro.email.client.broadcast.wizard.DynamicContent2Panel.
		return this.getClass().getName();
	}
}
