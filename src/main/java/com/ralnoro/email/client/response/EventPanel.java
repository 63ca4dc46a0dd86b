/*
 * A Swing panel that lists the recorded events of one broadcast from a response table the user
 * picks, narrowed by an event-type choice and an optional free-text condition. Changing a combo or
 * pressing Enter in the filter field calls populate, which runs populateImmediate either under a
 * ProgressDialog or directly. populateImmediate opens a connection from the selected collector's
 * data provider, builds a select statement with formulateWhereClause and hands the result set to
 * the QueryTable. A ReadWaiter thread later closes that connection once the table model has
 * finished reading. The selected event index and the filter text are saved in the parent's
 * preferences under keys prefixed by the broadcast moniker.
 */
package com.ralnoro.email.client.response;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.history.ResponseCollector;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.viewer.JDBCViewerTableModel;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.workspace.JDBCTableModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * A class to display the email specific events for broadcast
 */
public class EventPanel extends JPanel implements ActionListener, PrintableQueryPanel {

	/* (non-Javadoc)
	 * @see com.ralnoro.email.client.response.PrintableQueryPanel#print(java.awt.Graphics, java.awt.print.PageFormat, int)
	 */
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
    	// Returns 1, the value java.awt.print.Printable defines as NO_SUCH_PAGE, so this method
    	// draws nothing for any page index; the print methods further down pass printing to the
    	// QueryTable instead.
    	return 1;
    }
	private static final long serialVersionUID = 1;
	
    private JLabel 			respTableLabel		= null;
    private JComboBox 		respTableCombo 	= null;
    private JLabel 			eventType 	= null;
    private JComboBox 		eventCombo 	= null;
    private JLabel 			filterLabel = null;
    private JTextField 		filterField = null;
    private JScrollPane 	scrollPane 	= null;
    private QueryTable 	responseTable 	= null;

    /**
     * The open connection and result set of the latest query. closeConnection and ReadWaiter both
     * change them while holding the panel's monitor.
     */
    private Connection 	m_connection = null;
    private ResultSet	m_rs = null;
    /**
     * Model returned by the QueryTable for the latest result set; a ReadWaiter copies it when it
     * is constructed.
     */
    private JDBCViewerTableModel model = null;
    private Vector			responseCollectors	= null;
    
    /**
     * Broadcast moniker; it prefixes the preference keys and is matched against the broadcast
     * column.
     */
    private String 		moniker 		= "";
    /**
     * Display labels read from properties. Each one is both a combo entry and the text that
     * formulateWhereClause compares the selection against. Every listed property must exist,
     * because Collections.sort throws on a null entry.
     */
    private String allEvents = "";
    private String allNonPreviewEvents = "";
    private String allPreviewEvents = "";
    private String viewEvents = "";
    private String clickEvents = "";
    private String aolClickEvents = "";
    private String textClickEvents = "";
    private String previewViewEvents = "";
    private String previewClickEvents= "";
    private String previewAolClickEvents= "";
    private String previewTextClickEvents= "";
    private String mobileViewEvents = "";
    private String mobileClickEvents = "";
    private String mobilePreviewViewEvents = "";
    private String mobilePreviewClickEvents = "";
    private String webRequestEvents = "";
    private String webPreviewRequestEvents = "";
    private String mobileRequestEvents = "";
    private String mobilePreviewRequestEvents = "";
    private String rssRequestEvents = "";
    private String rssPreviewRequestEvents = "";
    private String allViewEvents = "";
    private String allClickEvents ="";
    private String rssViewEvents = "";
    private String rssClickEvents ="";
    private String rssPreviewViewEvents = "";
    private String rssPreviewClickEvents ="";  
    private String webViewEvents = "";
    private String webClickEvents ="";
    private String webPreviewViewEvents = "";
    private String webPreviewClickEvents ="";      
    private String table = "";
    private QueryWindow m_qparent = null;
    private BulkEmailBroadcast m_broadcast;

private Properties m_props = EmailServerClientUtils.getProperties();

    /**
     * Constructor for EventPanel
     */
    public EventPanel(QueryWindow parent, Vector responseCollectors, BulkEmailBroadcast b) {
    	super();
    	m_broadcast = b;
        m_qparent = parent;
        this.responseCollectors = responseCollectors;
        this.moniker = b.getMoniker();
        initWindow();
        populate();
        
    }
    
    /**
     * Perform initialization of the window
     */
    private void initWindow() {
    	//Response Table
    	this.respTableLabel = new JLabel(m_props.getProperty("QueryResponseTable.txt"));
    	// One entry per response collector; populateImmediate casts the selected item to
    	// ResponseCollector.
    	this.respTableCombo = new JComboBox(this.responseCollectors);
    	
    	//Event Type
    	this.eventType = new JLabel(m_props.getProperty("QueryEventType.txt"));
    	allEvents=m_props.getProperty("QueryAllEvents.txt");
    	allNonPreviewEvents=m_props.getProperty("QueryNonPreviewEvents.txt");
    	allPreviewEvents=m_props.getProperty("QueryPreviewEvents.txt");
    	viewEvents=m_props.getProperty("QueryViewEvents.txt");
    	clickEvents=m_props.getProperty("QueryClickEvents.txt");
    	aolClickEvents=m_props.getProperty("QueryAolClickEvents.txt");
    	textClickEvents=m_props.getProperty("QueryTextClickEvents.txt");
    	previewViewEvents=m_props.getProperty("QueryPreviewViewEvents.txt");
    	previewClickEvents=m_props.getProperty("QueryPreviewClickEvents.txt");
    	previewAolClickEvents=m_props.getProperty("QueryPreviewAolClickEvents.txt");
    	previewTextClickEvents=m_props.getProperty("QueryPreviewTextClickEvents.txt");
    	mobileViewEvents=m_props.getProperty("QueryMobileViewEvents.txt");
    	mobilePreviewViewEvents=m_props.getProperty("QueryMobilePreviewViewEvents.txt");
    	mobileClickEvents=m_props.getProperty("QueryMobileClickEvents.txt");
    	mobilePreviewClickEvents=m_props.getProperty("QueryMobilePreviewClickEvents.txt");
    	webRequestEvents=m_props.getProperty("QueryWebRequestEvents.txt");
    	webPreviewRequestEvents=m_props.getProperty("QueryWebPreviewRequestEvents.txt");
    	mobileRequestEvents=m_props.getProperty("QueryMobileRequestEvents.txt");
    	mobilePreviewRequestEvents=m_props.getProperty("QueryMobilePreviewRequestEvents.txt");
    	rssRequestEvents=m_props.getProperty("QueryRSSRequestEvents.txt");
    	rssPreviewRequestEvents=m_props.getProperty("QueryRSSPreviewRequestEvents.txt");
    	rssClickEvents=m_props.getProperty("RSSClickEvents.txt");
    	rssPreviewClickEvents=m_props.getProperty("RSSClickEventsPreview.txt");
    	rssViewEvents=m_props.getProperty("RSSViewEvents.txt");
    	rssPreviewViewEvents=m_props.getProperty("RSSViewEventsPreview.txt");
        webViewEvents=m_props.getProperty("WebViewEvents.txt");
        webPreviewViewEvents=m_props.getProperty("WebViewEventsPreview.txt");
        webClickEvents=m_props.getProperty("WebClickEvents.txt");
        webPreviewClickEvents=m_props.getProperty("WebClickEventsPreview.txt");
        allClickEvents =m_props.getProperty("AllClickEvents.txt");
    	allViewEvents =m_props.getProperty("AllViewEvents.txt");
    	Vector v =  new Vector();    	
    	v.add(allEvents);
    	v.add(allNonPreviewEvents);
    	v.add(allPreviewEvents);
    	v.add(viewEvents);
    	v.add(clickEvents);
    	v.add(textClickEvents);
    	v.add(previewViewEvents);
    	v.add(previewClickEvents);
    	v.add(previewTextClickEvents);
    	v.add(rssRequestEvents);
    	v.add(rssPreviewRequestEvents);
    	v.add(webRequestEvents);
    	v.add(webPreviewRequestEvents);
    	v.add(allClickEvents);
    	v.add(allViewEvents);
    	v.add(webClickEvents);
      v.add(webPreviewClickEvents);
      v.add(webViewEvents);
      v.add(webPreviewViewEvents);
      v.add(rssClickEvents);
      v.add(rssPreviewClickEvents);
      v.add(rssViewEvents);
      v.add(rssPreviewViewEvents);
        // Boolean.getBoolean reads a system property and is true only when it equals "true",
        // ignoring case.
        if(Boolean.getBoolean("Aol5Supported")){
        	v.add(aolClickEvents);
        	v.add(previewAolClickEvents);
    	}
    	// Mobile event types are offered only for multi-channel broadcasts.
    	if(this.m_broadcast instanceof MultiChannelBroadcast){
  	    	v.add(mobileViewEvents);
        	v.add(mobilePreviewViewEvents);
	    	v.add(mobileClickEvents);
	    	v.add(mobilePreviewClickEvents);
	    	v.add(mobileRequestEvents);
	    	v.add(mobilePreviewRequestEvents);   		
    	}
    	// The labels are sorted alphabetically, so the saved index refers to a position in the
    	// sorted list. If the list changes (the AOL property or the broadcast type), the same
    	// index can select a different label.
    	Collections.sort(v);
    	this.eventCombo = new JComboBox(v);
    	// An out-of-range saved index falls back to the first entry; for example, 30 against a
    	// 23-entry list gives 0.
    	int selpos = m_qparent.getPreferences().getInt(moniker + ".eventType", 0);
    	if(selpos < 0 || selpos >= v.size())
    		selpos = 0;
    	// This runs before the combo's action listener is added, so the initial selection does not
    	// start a query; the constructor calls populate explicitly.
    	this.eventCombo.setSelectedIndex(selpos);
    	
    	//Where
    	this.filterLabel = new JLabel(m_props.getProperty("QueryWhereClause.txt"));
    	this.filterField = new JTextField(100);
		this.filterField.addActionListener(this);
    	this.filterField.setText(m_qparent.getPreferences().get(moniker + ".event.userwhere", ""));		

    	//Results
    	this.responseTable = new QueryTable(m_qparent, "events");
    	this.responseTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    	this.scrollPane = new JScrollPane(this.responseTable);
    	// Registers on the scroll pane as well, so clicks in the empty viewport area below the
    	// rows reach the table's mouse handler.
    	this.scrollPane.addMouseListener(this.responseTable.getMouseAdapter());

    	//Add ourselves as a listener
    	this.eventCombo.addActionListener(this);
    	this.respTableCombo.addActionListener(this);
    	
    	// Two-column grid: each label has weight 1 against weight 5 for its control, so the
    	// controls take most of the width. The results row spans both columns with weighty 10, so
    	// it takes most of the height.
    	GridBagConstraints c = new GridBagConstraints();
    	int row = 0;
    	int heavy = 5;
    	this.setLayout(new GridBagLayout());
        
        //Add the response table row
    	c.weightx = 1;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,10,0,0);
		this.add (this.respTableLabel, c);

		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,5,0,10);
		this.add (this.respTableCombo, c);
        
        row++;
    	
        //Add the event type row
    	c.weightx = 1;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,10,0,0);
		this.add (this.eventType, c);

		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,5,0,10);
		this.add (this.eventCombo, c);
        
        row++;
            	
        //Add the where row
    	c.weightx = 1;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,10,0,0);
		this.add (this.filterLabel, c);

		c.weightx = heavy;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,5,0,10);
		this.add (this.filterField, c);
        
        row++;
        
        //Add the results row
    	c.weightx = 1;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 10;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0,0,0,0);
		this.add (this.scrollPane, c);
		
		// Called after every child is added, because addKeyListeners walks only the components
		// that exist at that moment.
		addKeyListeners(this, new cKeyHandler());
    	
		EmailServerClientUtils.setLookAndFeel(this);
    }

    /**
     * Populate window
     */
    private void populate() {
		//Put up a progress monitor
		//Must show if parent window is showing, otherwise the exit won't complete
		if(m_qparent.getFrame().isVisible()) {					
			// Create a progress dialog
			String tit = m_props.getProperty("QueryProgressTitle.txt");
			String msg = m_props.getProperty("QueryBroadcastProgress2.txt");
			
			ProgressDialog m_OpRequestUI = new ProgressDialog(m_qparent.getFrame(), msg);
			m_OpRequestUI.setTitle(tit);
			m_OpRequestUI.setDelayBeforeProgressCancelDialog(1000);
			Object[] plist = new Object[1];
			plist[0] = m_OpRequestUI;					

			// Launch the request
			m_OpRequestUI.exec(this, "populateImmediate", plist);
			    		
		} else {
			populateImmediate(null);
		}
    }
    
    /**
     * Populate the event table immediately
     */
    public void populateImmediate(ProgressDialog pdlg) {
    	// Force a busy cursor
        setBusy(true);

        // Null when there are no response collectors; the method then just clears the busy cursor.
        ResponseCollector dc = (ResponseCollector)respTableCombo.getSelectedItem();
        if(dc==null){
        	setBusy(false);
        	return;
        }
        BulkEmailDataProvider dataProvider = dc.getDataProvider();
        String tableName = dc.getTable();
        // Remembered so that printDlg and printPreviewDlg can put the table name in their titles.
        this.table = tableName;
        try {
            // Disconnect previous connection
            this.closeConnection();
            // Get a connection
            m_connection = BulkEmailUtils.getDataConnection(dataProvider);
    		String event = (String)eventCombo.getSelectedItem();
    		// Despite its name, the result is the whole select statement, built from the table's
    		// columns.
    		String whereClause = formulateWhereClause(tableName, event,m_connection);

    		// see if it's valid..if not return..
    		if (!QueryUtils.validateSQLStatements(whereClause)) {    			
    			// Finished with the request
    			if(m_qparent.getFrame().isVisible()) {
        			// pdlg is non-null only when the frame was visible at populate time, which
        			// this check mirrors.
        			pdlg.dispose();
        			// Post the dialog
        			JOptionPane.showMessageDialog(m_qparent.getFrame(), 
        					m_props.getProperty("QuerySQLError.txt"),
        					EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
    			}
    			
    	        // Return to normal cursor
    			setBusy(false);

    	    	// Finally set the menu item states
    	    	m_qparent.setMenuState();
    	    	// The connection opened above stays in m_connection until the next
    	    	// populateImmediate or refresh calls closeConnection.
    	    	return;
    	    }
    		
          // Get a result set
          m_rs = getDataRS(m_connection, tableName, whereClause);
          // Now set up this result set....
          if (m_rs != null){
              // Stored in the field so that the ReadWaiter constructed next can copy it.
              this.model = this.responseTable.setResultSet(m_rs);                        
              
          	// Start a thread to closeConnection when complete
              ReadWaiter r = new ReadWaiter();
              r.start();
     		}else{
     	           this.responseTable.setModel(null);

     		}                
          	// Reached only when the query ran; a failed validation or an exception leaves the
          	// saved filter unchanged.
          	m_qparent.getPreferences().put(moniker + ".event.userwhere", this.filterField.getText());          
       }
        catch(Exception e) {
			// Errors are shown only when the frame is visible; otherwise they are dropped.
			if(m_qparent.getFrame().isVisible()) {
				pdlg.dispose();
				EmailServerClientUtils.postExceptionDialog(
						m_qparent.getFrame(), e);
			}   
        }
        
        // Return to normal cursor
        setBusy(false);

    	// Finally set the menu item states
    	m_qparent.setMenuState();
    }
    
    /**
     * Runs the query text exactly as given and returns the open result set; the caller is
     * responsible for closing it and the connection.
     */
    public static ResultSet getDataRS( Connection c, String table, String query) throws Exception {
        Statement s = c.createStatement();
        return s.executeQuery(query);
    }
    
    /**
     * The select list puts BessEvent first, followed by every other column except BessEvent and
     * broadcast (compared case-insensitively). For example, columns broadcast, BessEvent, email,
     * ts give " BessEvent,email,ts". When the connection's class name contains "teradata", each
     * added column name is wrapped in double quotes.
     */
    private String  formulateWhereClause(String table, String eventType, Connection connection) throws Exception{
    	
    	// Reads columns through the m_connection field, while the driver test uses the parameter;
    	// populateImmediate passes the same object for both.
    	Vector columns=JDBCUtils.getTableColumns(this.m_connection, table, true);
    	String vars=" BessEvent"; 
    	for(int i=0; i< columns.size(); i++){
    		if(!columns.get(i).toString().equalsIgnoreCase("BessEvent") && !columns.get(i).toString().equalsIgnoreCase("broadcast")){
    			if(connection.getClass().toString().indexOf("teradata")!=-1 ) {
    				vars=vars+",\""+columns.get(i).toString()+"\"";
    			}
    			else {
    				vars=vars+","+columns.get(i).toString();
    			}
    		}
    	}
		String whereClause = "select "+vars+" from ";
		whereClause += table;
		whereClause += " where ";

		// Escape quotes so the moniker stays a single SQL literal
		String quotedMoniker = String.valueOf(moniker).replace("'", "''");
		// "All events" filters only on the broadcast. Any other label adds one BessEvent
		// condition, chosen by the first branch whose label text equals the selection. A label
		// that matches no branch gets only the broadcast filter.
		if(eventType.equals(allEvents.toString())){
			whereClause+="(broadcast=\'" +quotedMoniker+"\')";
		}
		else{
			whereClause+="(broadcast=\'" +quotedMoniker+"\')";
			if(eventType.equals(viewEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'view\')";
			}
			else if(eventType.equals(clickEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'click\')";
			}
			else if(eventType.equals(aolClickEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'aclick\')";
			}
			else if(eventType.equals(mobileClickEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'mclick\')";
			}
			else if(eventType.equals(mobilePreviewClickEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'mpclick\')";
			}
			else if(eventType.equals(mobilePreviewViewEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'mpview\')";
			}
			else if(eventType.equals(mobileViewEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'mview\')";
			}
			else if(eventType.equals(webRequestEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'wpub\')";
			}
			else if(eventType.equals(webPreviewRequestEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'wpubp\')";
			}
			else if(eventType.equals(mobileRequestEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'mpub\')";
			}
			else if(eventType.equals(mobilePreviewRequestEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'mpubp\')";
			}
			else if(eventType.equals(rssRequestEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'rsspub\')";
			}
			else if(eventType.equals(rssPreviewRequestEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'rsspubp\')";
			}						
			else if(eventType.equals(textClickEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'tclick\')";
			}
			else if(eventType.equals(previewViewEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'pview\')";
			}
			else if(eventType.equals(previewClickEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'pclick\')";
			}
			else if(eventType.equals(previewAolClickEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'apclick\')";
			}
			else if(eventType.equals(previewTextClickEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'tpclick\')";
			}
			else if(eventType.equals(webClickEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'wclick\')";
			}
			else if(eventType.equals(webPreviewClickEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'wpclick\')";
			}
			else if(eventType.equals(webViewEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'wview\')";
			}
			else if(eventType.equals(webPreviewViewEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'wpview\')";
			}
			else if(eventType.equals(rssClickEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'rclick\')";
			}
			else if(eventType.equals(rssPreviewClickEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'rpclick\')";
			}           
			else if(eventType.equals(rssViewEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'rview\')";
			}
			else if(eventType.equals(rssPreviewViewEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent=\'rpview\')";
			}             
			else if(eventType.equals(allViewEvents.toString())){
				whereClause +=" AND ";
				// The substring match covers every view code, for example view, pview, mview,
				// mpview, wview, wpview, rview and rpview.
				whereClause+="(BessEvent LIKE \'%view%\')";
			}
			else if(eventType.equals(allClickEvents.toString())){
				whereClause +=" AND ";
				whereClause+="(BessEvent LIKE \'%click%\')";
			}        
			else if(eventType.equals(allNonPreviewEvents.toString())){
				whereClause +=" AND ";
				// Drops codes ending in pview, pclick or pubp: wpclick, rpview and mpubp are
				// dropped, while wclick, mpub and aclick are kept.
				whereClause+="((BessEvent NOT LIKE \'%pview\') AND (BessEvent NOT LIKE \'%pclick\') AND (BessEvent NOT LIKE \'%pubp\') )";
			}
			else if(eventType.equals(allPreviewEvents.toString())){
				whereClause +=" AND ";
				// Keeps any code containing "p" except the three non-preview publish codes: mpview
				// and rsspubp are kept, wpub is dropped.
				whereClause+="((BessEvent LIKE \'%p%\') AND BessEvent <> 'wpub' AND BessEvent <> 'mpub' AND BessEvent <> 'rsspub')";
			}
			
		}
		// Non-blank filter text is added verbatim inside parentheses and joined with AND; for
		// example "email like '%x%'" becomes " AND (email like '%x%')". Whitespace-only text adds
		// nothing.
		String userWhereClause = this.filterField.getText();
		if( userWhereClause != null && userWhereClause.trim().length() > 0 )
		    whereClause += " AND (" + userWhereClause + ")";
    	
   	
    	return whereClause;
    }

    /**
     * Repopulate when the event type, response table or filter changes.
     */
    public void actionPerformed(ActionEvent e) {
    	// A change in either combo saves the event index (even when only the response table
    	// changed) and requeries. Enter in the filter field only requeries; the filter text itself
    	// is saved by populateImmediate.
    	Object source = e.getSource();
    	if(source == this.eventCombo || source==this.respTableCombo) {
        	m_qparent.getPreferences().putInt(moniker + ".eventType", this.eventCombo.getSelectedIndex());
    		populate(); 
        }
        else if(source == this.filterField){
            populate();   
        }
    }

    /**
	 * Key handler registered on all child components
	 */
	protected class cKeyHandler extends KeyAdapter
	{
		/**
		 * The switch has only a default case, so every key is ignored.
		 */
		public void keyPressed(KeyEvent e)
		{
			int eKeyCode = e.getKeyCode();
			switch(eKeyCode)
			{
			    default: break;
			}
		}		
	}
		
	/**
	 * Registers the handler on each descendant but not on the container itself. Every Swing
	 * component is a Container, so the walk also reaches nested parts such as the scroll pane's
	 * viewport and the table inside it.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler)
	{
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for(int iComp = 0; iComp < nComps; iComp++)
		{
			// Register the new listener
			aComps[iComp].addKeyListener(keyHandler);
			if(aComps[iComp] instanceof Container)
				addKeyListeners((Container)aComps[iComp], keyHandler);
		}
	}
	   
    public void printDlg(QueryWindow parent) {
    	// The title uses the selected event label and the upper-cased table name; the table name
    	// is empty until a query has run with a collector selected.
    	String tit = EmailServerClientUtils.formatMessage("EventQueryTitle.txt",eventCombo.getSelectedItem().toString(),this.table.toUpperCase());
    	this.responseTable.printDlg(parent,tit);
    }

    
    public void pageSetupDlg(QueryWindow parent) {
    	this.responseTable.pageSetupDlg(parent);
    }

    
    public void printPreviewDlg(QueryWindow parent) {
    	String tit = EmailServerClientUtils.formatMessage("EventQueryTitle.txt",eventCombo.getSelectedItem().toString(),this.table.toUpperCase());
    	this.responseTable.printPreviewDlg(parent,tit);
    }
    /**
     * Synchronized on the panel, the same monitor ReadWaiter takes before clearing these fields.
     * Exceptions are swallowed; if closing the result set throws, the connection close and the
     * field resets are skipped.
     */
    public synchronized void closeConnection() {
    	try {
    		if(this.m_rs != null)
    			this.m_rs.close();
    		if(m_connection != null)
    			m_connection.close();
    		m_connection = null;
    		m_rs = null;
    	} catch (Exception e) {
        }
    }
    
    /**
     * populateImmediate also closes the previous connection, so the close here only makes it
     * happen before the query starts.
     */
    public void refresh() {
    	closeConnection();
    	populate();
    }


    /**
     * Save the result set export
     */
    public void saveAs(QueryWindow parent, boolean all) {
    	this.responseTable.saveAs(parent, all);
    }
    
	/**
	 * Thread class to make sure the resultset gets closed when 
	 * the tablemodel stops reading 
	 *
	 */
	class ReadWaiter extends Thread {
		/**
		 * Field initializers run when the ReadWaiter is constructed, fixing the objects this
		 * thread will close.
		 */
		private final JDBCViewerTableModel waitModel = model;
		private final Connection waitConnection = m_connection;
		private final ResultSet waitRs = m_rs;
		public void run() {
			// The monitor of this thread object is held so that wait(1000) is legal. Nothing calls
			// notify, so the loop polls the model about once a second.
			synchronized (this) {
				try {
					// If the model closes before its read finishes, the loop ends without closing
					// the captured result set or connection.
					JDBCTableModel jmodel = waitModel.getJDBCTableModel();
					// While the jdbctablemodel is open, wait until we are finished reading
					while(!jmodel.isClosed()) {
						// Don't wait more than 1 second at a time
						if(!jmodel.getDoneWithRead())
							wait(1000);

						// Done reading, close the connection
						if(jmodel.getDoneWithRead()) {
							if(waitRs != null)
								waitRs.close();
							if(waitConnection != null)
								waitConnection.close();
							// Clears the panel fields only when they still refer to this query's
							// objects, so a newer connection opened by a later populate is kept.
							synchronized (EventPanel.this) {
								if(m_connection == waitConnection)
									m_connection = null;
								if(m_rs == waitRs)
									m_rs = null;
							}
							return;
						}
					}

				} catch (Exception e) {
				} 
			}
		}
	}
	public void selectAll(QueryWindow parent) {
		responseTable.selectAll(parent);
	}
	public void copy(QueryWindow parent) {
		responseTable.copy(parent);
	}
	public void export(QueryWindow parent, boolean b) {
		responseTable.export(parent, b);		
	}
	/**
	 * Only passes the result set to the table: m_rs and model are not updated and no ReadWaiter is
	 * started.
	 */
	public JDBCViewerTableModel setResultSet(ResultSet _result) {
		return responseTable.setResultSet(_result);
	}
	/**
	 * @return Returns the table.
	 */
	public JTable getTable() {
		return responseTable;
	}

	/**
	 * Set or clear the wait busy cursor
	 */
	public void setBusy(boolean busy) {

		// A null cursor makes each component use its parent's cursor, which restores the normal
		// pointer.
		Cursor c = null;
		if(busy)
			c = new Cursor(Cursor.WAIT_CURSOR);

		this.setCursor(c);
		// Each child gets its own setCursor call, so the wait cursor also shows over the combos,
		// field and labels.
		this.responseTable.setBusy(busy);
		this.eventCombo.setCursor(c);
		this.respTableCombo.setCursor(c);
		this.filterField.setCursor(c);
		this.eventType.setCursor(c);
		this.respTableLabel.setCursor(c);
		this.filterLabel.setCursor(c);
	}
}
