/*
 * Shows a read-only text summary of the broadcast collected by the wizard, creates that broadcast
 * on the server, and lets the user preview it or open it in an editor. It can be built from a
 * broadcast wizard or from a content wizard; the second sets content-only mode, which changes the
 * header and summary text and drops the open checkbox from the layout. createNewBroadcast picks a
 * broadcast type, fills it from the shared NewBroadcastInfo, registers it with the server and
 * keeps it in previewBroadcast. The preview button, validateData and Finish create it only while
 * that field is null, and onBack and Cancel remove it from the server and clear the field.
 * Previews run through simplePreview, or through a table dialog and background Runner threads when
 * that fails.
 */
package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditor;
import com.ralnoro.email.client.content.NewBroadcastContentWizard;
import com.ralnoro.email.client.execute.ClientPreviewDialog;
import com.ralnoro.email.client.monitor.jdbc.PreviewDialog;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailSMSBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.rmi.asp.AspBroadcast;
import com.ralnoro.email.rmi.asp.AspParameter;
import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

/** SummaryPanel displays a summary of the broadcast information stored
 *  in the NewBroadcastInfo object and creates the broadcast from it.
 */
public class SummaryPanel extends WAPropertyTab 
    implements 
	ActionListener,
	NewBroadcastInfoChangeListener
{
    private static final long serialVersionUID = 1L;

    private WAPanel        m_panel;
    private JLabel         m_header;
    private JSeparator     m_separator;
    /**
     * Filled by onNewBroadcastUpdated with either the full summary or the content-only text.
     */
    private JTextArea      summary_text;
    private JButton        preview_button;
    private JButton        responseTable_button;
    private JScrollPane    scrollpane;
    private JPanel         buttonPanel;

    /**
     * Remote server used to create, fetch, preview and remove broadcasts.
     */
    private BulkEmailServer m_emailServer;
    /**
     * Localized strings; besides labels they supply the broadcast type names that
     * createNewBroadcast compares against.
     */
    private Properties m_props;
    /**
     * Shared broadcast description filled by the other wizard tabs; this panel only reads it,
     * apart from the encodings set during link rewriting.
     */
    private NewBroadcastInfo newBroadcast;
    /**
     * Null when the panel comes from the content wizard; the preview path and simplePreview call
     * it directly.
     */
    private BroadcastWizard m_wizard;
    /**
     * Broadcast registered on the server, or null when none exists yet; the null check stops a
     * second creation, and onBack and Cancel reset it so the next step recreates it from edited
     * data.
     */
    private BulkEmailBroadcast previewBroadcast = null;
    /**
     * Set to true only in onNewBroadcastUpdated and never set back to false, so once a response
     * table has been seen the button stays enabled.
     */
    private boolean responseTableButtonEnabled = false;
    /**
     * Non-null only in the content-wizard constructor; that mode leaves the open checkbox out of
     * the layout and forces it unselected.
     */
    private ContentEditor m_ce = null;
    /**
     * Fallback source of the broadcast for openBroadcast when this panel created none.
     */
    private NewBroadcastContentWizard m_ctwizard = null;
    /**
     * True in content-only mode, choosing the content header and content text instead of the full
     * summary.
     */
    private boolean m_just_content = false;
    /**
     * Its state is written to the wiz_auto_open preference on every action event while no content
     * editor is set.
     */
    private JCheckBox m_openCB = null;



    /**
     * Fields must be assigned before initialize and layoutWidgets, because both read m_props,
     * m_wizard and m_ce.
     */
    public SummaryPanel(BroadcastWizard wizard){
	m_wizard = wizard;
	m_emailServer = wizard.getBulkEmailServer();
	m_props = EmailServerClientUtils.getProperties();
	newBroadcast = wizard.getNewBroadcast();
	initialize();
	layoutWidgets();
    }


    /**
     * m_just_content is set before initialize so the header and summary text switch to their
     * content-only forms.
     */
    public SummaryPanel(NewBroadcastContentWizard wizard){
	m_ctwizard = wizard;
	m_ce = wizard.getContentEditor();
	m_emailServer = wizard.getServer();
	m_props = EmailServerClientUtils.getProperties();
	newBroadcast = wizard.getNewBroadcast();
	m_just_content = true;
	initialize();
	layoutWidgets();
    }



    protected void initialize(){
	m_panel = new WAPanel();
	// The header starts with the summary label and is replaced just below when in content-only
	// mode.
	m_header    = new JLabel(m_props.getProperty("Summary.txt"));
	m_header.setPreferredSize(new Dimension(500,60));
	if (m_just_content) m_header.setText(m_props.getProperty("ContentSummary.txt"));
	m_separator = new JSeparator();
	summary_text   = new JTextArea();	
	scrollpane =  new JScrollPane(summary_text);
	scrollpane.setPreferredSize(new Dimension(450, 275));

	preview_button   = new JButton(m_props.getProperty("PreviewEmail.txt"));
	responseTable_button   = new JButton(m_props.getProperty("ShowResponseTable.txt"));

	preview_button.addActionListener(this);
	responseTable_button.addActionListener(this);
	responseTable_button.setEnabled(responseTableButtonEnabled);
	m_openCB = new JCheckBox(m_props.getProperty("OpenNewBroadcast.txt"));
	m_openCB.addActionListener(this);

      	
        // Gives both buttons the preferred size of the wider one; e.g. widths of 120 and 150 leave
        // both at the second button's 150-wide size.
        Dimension ok_dim = preview_button.getPreferredSize();
        Dimension cancel_dim = responseTable_button.getPreferredSize();
        if (ok_dim.getWidth() > cancel_dim.getWidth()) {
	    responseTable_button.setPreferredSize(ok_dim);
	}
        else {
	    preview_button.setPreferredSize(cancel_dim);
	}

	buttonPanel = new JPanel();

	// The preview button goes into the button panel only when a broadcast wizard is present.
	if (m_wizard != null){
	    buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

	    buttonPanel.add(preview_button);
	}

	summary_text.setEditable(false);
    }



    /**
     * Lays out one grid column: header in row 0, separator in row 1, the scrolling summary in row
     * 2 with a 25-pixel top gap and fill in both directions, and the checkbox in row 3 only when
     * no content editor is set.
     */
    protected void layoutWidgets(){
	GridBagConstraints c = new GridBagConstraints();
	m_panel.setLayout(new GridBagLayout());
        
	// The same constraints object is reused for each add; weightx is set only here and carries
	// over to every later row.
	c.weightx = 1.0;
	c.gridx = 0;
	c.gridy = 0;
	c.gridwidth = 1;
	c.gridheight = 1;
	c.anchor = GridBagConstraints.WEST;
	c.weighty = 1.0;
	c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5,0,5,0);
        m_panel.add(m_header, c);

	c.gridx = 0;
	c.gridy = 1;
	c.gridwidth = 1;
	c.gridheight = 1;
	c.anchor = GridBagConstraints.WEST;
	c.weighty = 1.0;
	c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5,0,5,0);
        m_panel.add(m_separator, c);

	c.gridx = 0;
	c.gridy = 2;
	c.gridwidth = 1;
	c.gridheight = 1;
	c.anchor = GridBagConstraints.WEST;
	c.weighty = 1.0;
	c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(25,0,5,0);
        m_panel.add(scrollpane, c);

	if (m_ce == null){
	    c.gridx = 0;
	    c.gridy = 3;
	    c.gridwidth = 1;
	    c.gridheight = 1;
	    c.anchor = GridBagConstraints.WEST;
	    c.weighty = 1.0;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.insets = new Insets(5,0,5,0);
	    m_panel.add(m_openCB, c);
	    // Restores the last saved choice, defaulting to true when the preference was never stored.
	    m_openCB.setSelected( ContentEditor.m_prefs.getBoolean("wiz_auto_open", true) );
	}
	else{
	    // Without the checkbox in the layout the user cannot select it, so openBroadcast does
	    // nothing in this mode.
	    m_openCB.setSelected(false);
	}


     	add(m_panel);
    }


    /**
     * Refreshes the text only when the part name contains one of three substrings (indexOf, so
     * e.g. a name ending in "StaticContent" still matches); the caret is moved to 0 so the view
     * scrolls to the top; a non-empty response table enables its button but nothing here disables
     * it.
     */
    @Override
    public void onNewBroadcastUpdated(String updatedPart){
	// if one of the Content panels has been updated, need to refresh
	// the summary section
	if (updatedPart.indexOf("StaticContent") >-1
	    ||
	    updatedPart.indexOf("DynamicContent3") >-1
	    ||
	    updatedPart.indexOf("AspParm") >-1
	    )
	    {
		if (!m_just_content){
		    summary_text.setText(newBroadcast.getSummaryText());
		    summary_text.setCaretPosition(0);
		}
		else{
		    summary_text.setText(newBroadcast.getContentText());
		    summary_text.setCaretPosition(0);
		}
		if (newBroadcast.getResponseTable() != null && !newBroadcast.getResponseTable().equals("")){
		    responseTableButtonEnabled = true;
		    responseTable_button.setEnabled(responseTableButtonEnabled);
		}

	    }
    }


    /**
     * Handles both the checkbox and the buttons; the preference is saved first on every event,
     * then only the preview button does more work.
     */
    @SuppressWarnings("static-access")
	@Override
    public void actionPerformed(ActionEvent e){

	if (m_ce == null) ContentEditor.m_prefs.putBoolean("wiz_auto_open",  m_openCB.isSelected());

	Object obj = e.getSource();
	if (obj == preview_button) {
	    // Creates the broadcast on the first preview click; if creation fails the dialog is shown
	    // and previewBroadcast stays null, so the next check skips the preview.
	    if (previewBroadcast == null){
		try{
		    createNewBroadcast();
		}catch(Exception ouch){
                    EmailServerClientUtils.postExceptionDialog(this, ouch);
		}
	    }
	    // A separate check rather than an else, so a broadcast created a moment ago is previewed
	    // in the same click.
	    if (previewBroadcast != null){

		try{
  		    try{
                        m_wizard.setBusy(true);
                        // If table validation or simplePreview throws, control drops into the
                        // catch below and falls back to the table preview dialog instead of
                        // failing.
                        BulkEmailUtils.validateTable(previewBroadcast.getProvider(), previewBroadcast.getTable());
  			simplePreview(previewBroadcast);
  			m_wizard.setBusy(false);
                        return;  //all done with the simplePreview
  	            }
                
  	        catch(Exception ouch){
  	            // Busy is cleared before the dialog and set again only while it is posted.
  	            m_wizard.setBusy(false);

                    PreviewDialog jdbcTableDialog = null;

                    jdbcTableDialog = new PreviewDialog(EmailServerClientUtils.getParentFrame(this), 
                                             m_emailServer, 
                                             previewBroadcast);

                    m_wizard.setBusy(true);

                    // A false result means the user declined, so nothing is previewed.
                    boolean execute = jdbcTableDialog.post();

                    m_wizard.setBusy(false);

                    responseTable_button.setEnabled(responseTableButtonEnabled);

                    if (! execute)
                        return;

                    // The dialog may supply a replacement provider or table; a null from either
                    // keeps the broadcast's current value.
                    BulkEmailDataProvider p = jdbcTableDialog.getProvider();
                    
                    if (p != null) {
                        previewBroadcast.setProvider(p);
                    }
                    
                    String t = jdbcTableDialog.getTable();

                    if (t != null) {
                        previewBroadcast.setTable(t);
                    } 
                      
                    // Each comma-separated entry gets its own Runner thread, e.g. "a@x,b@y" starts
                    // two; entries are not trimmed, so a space after a comma stays in the address.
                    String[] address_list = jdbcTableDialog.getPreviewAddress().split(",");

                    for(int i = 0; i<address_list.length; i++){
                        Runner r = new Runner(m_wizard, m_emailServer, previewBroadcast, address_list[i]);	// kick off a thread to do the preview...
                        r.start();
                    }
                    return;
		        }
		}
        
		catch(Exception exception){
		    JOptionPane.showMessageDialog( this, 
			exception.getMessage(),
			m_props.getProperty("Error.txt"), 
			JOptionPane.ERROR_MESSAGE
			);

		    exception.printStackTrace();
		    m_wizard.setBusy(false);
		    responseTable_button.setEnabled(responseTableButtonEnabled);
		    return;
		}
	    }
	}
    }


    /**
     * Builds the server broadcast from the shared info: first rewrites tracked links, then chooses
     * a stream or a URL for each content part, then fills a broadcast of the matching type and
     * registers it in the info's group. Any exception leaves previewBroadcast as whatever was last
     * assigned.
     */
    public void createNewBroadcast() throws Exception{
	BulkEmailServerRemoteStreamImpl text_stream     = null;
	BulkEmailServerRemoteStreamImpl html_stream     = null;
	BulkEmailServerRemoteStreamImpl aol_stream      = null;
        BulkEmailServerRemoteStreamImpl mobile_stream   = null;

	BulkEmailServerRemoteStreamImpl link_modified_stream = null;
	BulkEmailServerRemoteStreamImpl aol_link_modified_stream = null;
	BulkEmailServerRemoteStreamImpl text_link_modified_stream = null;
	BulkEmailServerRemoteStreamImpl mobile_link_modified_stream = null;

	String htmlURL = "";
	String textURL = "";
	String aolURL  = "";
        String mobileURL = "";

	// Empty properties passed to the data provider.
	Properties props = new Properties();

	BulkEmailBroadcastGroup group = newBroadcast.getGroup();

	BulkEmailDataProvider p = new BulkEmailDataProviderImpl( newBroadcast.getConnectionName(),
	    newBroadcast.getJDBCdriver(),
	    newBroadcast.getJDBCURI(),
	    newBroadcast.getUserID(),
	    newBroadcast.getPassword(),
	    props
	    );


	// Link rewriting runs first because the content choices below prefer rewritten streams over
	// URLs.
	if (newBroadcast.getMobileLinkEditor() != null){
	    mobile_link_modified_stream = newBroadcast.doMobileLinkMunginate();
	}

	if (newBroadcast.getTextLinkEditor() != null){
	    text_link_modified_stream = newBroadcast.doTextLinkMunginate();
	    // Rewritten text, HTML and AOL content is marked UTF-8 on the info object, and that
	    // encoding flows into the broadcast's encodings below.
	    newBroadcast.setTextEncoding("UTF-8");
	}

	if (newBroadcast.getLinkEditor() != null){
	    link_modified_stream = newBroadcast.doDynamicLinkMunginate();
	    newBroadcast.setHtmlEncoding("UTF-8");
	}

	if (newBroadcast.getAolLinkEditor() != null){
	    aol_link_modified_stream = newBroadcast.doAolLinkMunginate();
	    newBroadcast.setAolEncoding("UTF-8");
	}


	// Each content part follows one rule: use the rewritten stream if present; else a non-empty
	// URL containing "file:" anywhere is opened here and sent as a stream with the part's
	// encoding, e.g. "file:/tmp/a.html"; otherwise the URL string (possibly empty) is passed as
	// the part.
	if (link_modified_stream != null){
	    html_stream = link_modified_stream; 
	}
	else if ( !newBroadcast.getHtmlURL().equals("") && newBroadcast.getHtmlURL().indexOf("file:")>-1) {
	    InputStream inhURL = new URL(newBroadcast.getHtmlURL()).openStream();
	    html_stream = new BulkEmailServerRemoteStreamImpl(inhURL, newBroadcast.getHtmlEncoding());	    
	}
	else{
	    htmlURL = newBroadcast.getHtmlURL();
	}

	if (text_link_modified_stream != null){
	    text_stream =text_link_modified_stream; 
	}
	else if (!newBroadcast.getTextURL().equals("") && newBroadcast.getTextURL().indexOf("file:")>-1) {
	    InputStream intURL = new URL(newBroadcast.getTextURL()).openStream();
	    text_stream = new BulkEmailServerRemoteStreamImpl(intURL, newBroadcast.getTextEncoding());	    
	}
	else{
	    textURL = newBroadcast.getTextURL();
	}

        if (aol_link_modified_stream != null){
	    aol_stream = aol_link_modified_stream; 
	}
	else if (!newBroadcast.getAolURL().equals("") && newBroadcast.getAolURL().indexOf("file:")>-1) {
	    InputStream inaURL = new URL(newBroadcast.getAolURL()).openStream();
	    aol_stream = new BulkEmailServerRemoteStreamImpl(inaURL, newBroadcast.getAolEncoding());	    
	}
	else{
	    aolURL = newBroadcast.getAolURL();
	}

        if (mobile_link_modified_stream != null){
	    mobile_stream = mobile_link_modified_stream; 
	}
	else if (!newBroadcast.getMobileURL().equals("") && newBroadcast.getMobileURL().indexOf("file:")>-1) {
	    InputStream inaURL = new URL(newBroadcast.getMobileURL()).openStream();
	    mobile_stream = new BulkEmailServerRemoteStreamImpl(inaURL, newBroadcast.getMobileEncoding());	    
	}
	else{
	    mobileURL = newBroadcast.getMobileURL();
	}

	// Types are matched against localized names in order Static, SMS, Dynamic or MultiChannel; any
	// other name falls through to the ASP branch.
	if (newBroadcast.getBroadcastType().equals(m_props.getProperty("Static.txt"))) {

	    // Static broadcasts carry streams, part URLs, sources and encodings for the HTML, text and
	    // AOL parts, but no mobile part.
	    previewBroadcast = m_emailServer.newEmailBroadcast(BulkEmailConstants.STATIC);	// static broadcast

	    previewBroadcast.setProvider(p);
	    previewBroadcast.setTable(newBroadcast.getJDBCtable());

	    previewBroadcast.setTextStream( text_stream);
	    previewBroadcast.setHtmlStream( html_stream);
	    previewBroadcast.setAolStream(aol_stream);

	    previewBroadcast.setName(newBroadcast.getName());
	    previewBroadcast.setFrom(newBroadcast.getFrom());

	    previewBroadcast.setMailFrom( newBroadcast.getMailFrom());
	    previewBroadcast.setSubject(newBroadcast.getSubject());
	    previewBroadcast.setAddrVar(newBroadcast.getEmailAddressVar());

	    previewBroadcast.setHtmlPart(htmlURL);
	    previewBroadcast.setTextPart(textURL);
	    previewBroadcast.setAolPart(aolURL);

	    previewBroadcast.setHtmlSource( newBroadcast.getHtmlSource());
	    previewBroadcast.setTextSource( newBroadcast.getTextSource());
	    previewBroadcast.setAolSource(newBroadcast.getAolSource());

	    previewBroadcast.setHtmlSourceEncoding( newBroadcast.getHtmlSourceEncoding());
	    previewBroadcast.setTextSourceEncoding( newBroadcast.getTextSourceEncoding());
	    previewBroadcast.setAolSourceEncoding( newBroadcast.getAolSourceEncoding());

	    previewBroadcast.setDesc(newBroadcast.getDescription());

	    previewBroadcast.setHtmlEncoding( newBroadcast.getHtmlEncoding());
	    previewBroadcast.setTextEncoding( newBroadcast.getTextEncoding());
	    previewBroadcast.setAolEncoding( newBroadcast.getAolEncoding());

            // The app id is set only when it is non-null and not blank after trimming.
            if (newBroadcast.getAppid() != null && 
                newBroadcast.getAppid().trim().length() > 0)
                previewBroadcast.setAppId(newBroadcast.getAppid());

	    previewBroadcast.setReplyTo( newBroadcast.getReplyTo());

	    previewBroadcast.setBroadcastVariables( newBroadcast.getTableVariableList());

	    // Add in an extra broadcast properties
	    Properties bp = newBroadcast.getBroadcastProperties();
	    // Copies each extra broadcast property; a key whose value is not a String comes back from
	    // getProperty as null and is sent as "".
	    Enumeration e = bp.keys();
	    while (e.hasMoreElements()){
		String key = e.nextElement().toString();
		previewBroadcast.setProperty(key, bp.getProperty(key,"") );
	    }

	}
        else if (newBroadcast.getBroadcastType().equals(m_props.getProperty("SMS.txt"))){

	    // SMS content comes from a temporary UTF-8 file holding the SMS text, not from the URL
	    // streams chosen above.
	    previewBroadcast = m_emailServer.newEmailBroadcast(BulkEmailConstants.SMS);	// SMS broadcast
            BulkEmailSMSBroadcast sb = (BulkEmailSMSBroadcast)previewBroadcast;
 	    previewBroadcast.setProvider(p);
            previewBroadcast.setName(newBroadcast.getName());
	    previewBroadcast.setTable(newBroadcast.getJDBCtable());

	    previewBroadcast.setFrom(newBroadcast.getFrom());
	    previewBroadcast.setMailFrom( newBroadcast.getMailFrom());
	    previewBroadcast.setSubject(newBroadcast.getSubject());
	    previewBroadcast.setAddrVar(newBroadcast.getEmailAddressVar());
            previewBroadcast.setDesc(newBroadcast.getDescription());
            sb.setSMSGateway(newBroadcast.getSMSGateway());
            if (newBroadcast.getAppid() != null && 
                newBroadcast.getAppid().trim().length() > 0)
                previewBroadcast.setAppId(newBroadcast.getAppid());

	    File t = createSMSTemplate( newBroadcast );
	    text_stream = new BulkEmailServerRemoteStreamImpl( new FileInputStream(t), "UTF-8" );
	    previewBroadcast.setTextStream( text_stream);


	    // Add in an extra broadcast properties
	    Properties bp = newBroadcast.getBroadcastProperties();
	    Enumeration e = bp.keys();
	    while (e.hasMoreElements()){
		String key = e.nextElement().toString();
		previewBroadcast.setProperty(key, bp.getProperty(key,"") );
	    }

	    }
	    else if ( newBroadcast.getBroadcastType().equals(m_props.getProperty("Dynamic.txt"))
		    ||
		      newBroadcast.getBroadcastType().equals(m_props.getProperty("MultiChannel.txt"))
	    )
	    {

	    // Both types are cast to BulkEmailDynamicBroadcast below, so the multi-channel object has
	    // to implement that type too.
	    if ( newBroadcast.getBroadcastType().equals(m_props.getProperty("MultiChannel.txt"))){
		previewBroadcast = m_emailServer.newEmailBroadcast(BulkEmailConstants.MULTICHANNEL);	// multi channel broadcast
	    }
	    else{
		previewBroadcast = m_emailServer.newEmailBroadcast(BulkEmailConstants.DYNAMIC);	// dynamic broadcast
	    }
	    previewBroadcast.setProvider(p);
	    previewBroadcast.setName(newBroadcast.getName());
	    previewBroadcast.setTable(newBroadcast.getJDBCtable());

	    previewBroadcast.setTextStream( text_stream);
	    previewBroadcast.setHtmlStream( html_stream);
	    previewBroadcast.setAolStream(aol_stream);

	    previewBroadcast.setFrom(newBroadcast.getFrom());

	    previewBroadcast.setMailFrom( newBroadcast.getMailFrom());
	    previewBroadcast.setSubject(newBroadcast.getSubject());
	    previewBroadcast.setAddrVar(newBroadcast.getEmailAddressVar());
	    previewBroadcast.setHtmlPart(htmlURL);
	    previewBroadcast.setTextPart(textURL);
	    previewBroadcast.setAolPart(aolURL);

	    previewBroadcast.setDesc(newBroadcast.getDescription());

	    previewBroadcast.setHtmlEncoding( newBroadcast.getHtmlEncoding());
	    previewBroadcast.setTextEncoding( newBroadcast.getTextEncoding());
	    previewBroadcast.setAolEncoding( newBroadcast.getAolEncoding());

            if (newBroadcast.getAppid() != null && 
                newBroadcast.getAppid().trim().length() > 0)
                previewBroadcast.setAppId(newBroadcast.getAppid());

	    previewBroadcast.setReplyTo( newBroadcast.getReplyTo());

	    previewBroadcast.setBroadcastVariables( newBroadcast.getTableVariableList());

	    BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)previewBroadcast;
	    db.setResponseTable(newBroadcast.getResponseTable());

	    // Add in the template to the Broadcast object
	    previewBroadcast.setHtmlSource(newBroadcast.getHtmlSource());
	    previewBroadcast.setTextSource(newBroadcast.getTextSource());
	    previewBroadcast.setAolSource(newBroadcast.getAolSource());
	    previewBroadcast.setHtmlSourceEncoding(newBroadcast.getHtmlSourceEncoding());
	    previewBroadcast.setTextSourceEncoding(newBroadcast.getTextSourceEncoding());
	    previewBroadcast.setAolSourceEncoding(newBroadcast.getAolSourceEncoding());

	    // Only multi-channel broadcasts get the mobile part.
	    if (previewBroadcast instanceof MultiChannelBroadcast){
		MultiChannelBroadcast mc = (MultiChannelBroadcast)previewBroadcast;
		mc.setMobileStream(mobile_stream);
		mc.setMobilePart(mobileURL);
		// A rewritten mobile stream is always sent as UTF-8; otherwise the info's mobile encoding
		// is used.
		mc.setMobileEncoding(mobile_link_modified_stream != null ? "UTF-8" : newBroadcast.getMobileEncoding());
		mc.setMobileSource(newBroadcast.getMobileSource());
		mc.setMobileSourceEncoding(newBroadcast.getMobileSourceEncoding());
	    }

	    // set the tracked variables
	    previewBroadcast.setTrackedVariables(newBroadcast.getTrackColumns());
	    // A null link list is skipped; each entry is added as its string form.
	    Vector linkList = newBroadcast.getTrackedLinkList();
	    if (linkList != null) {
		for (int i =0; i<linkList.size(); i++){
		    previewBroadcast.addTrackedLink((linkList.get(i)).toString());
		}
	    }

            // AOL and HTML tracked links go through the NewBroadcastInfo converter; text links are
            // passed on unchanged.
            Vector aolLinkList = newBroadcast.getAolTrackList();
            previewBroadcast.setTrackedAolLinks(NewBroadcastInfo.convertHTMLContentLinksToStrings(aolLinkList));

            Vector htmlLinkList = newBroadcast.getHtmlTrackList();
            previewBroadcast.setTrackedHtmlLinks(NewBroadcastInfo.convertHTMLContentLinksToStrings(htmlLinkList));

            Vector textLinkList = newBroadcast.getTextTrackList();
            previewBroadcast.setTrackedTextLinks(textLinkList);

	    // Add in extra broadcast properties
	    Properties bp = newBroadcast.getBroadcastProperties();
	    Enumeration e = bp.keys();
	    while (e.hasMoreElements()){
		String key = e.nextElement().toString();
		previewBroadcast.setProperty(key, bp.getProperty(key,"") );
	    }

	}
	else{
	    // The ASP builder registers the broadcast itself, so returning here keeps it from being
	    // registered twice.
	    createAspBroadcast(p);
	    return;
	}

	// Registration returns a moniker, printed only when the system property sem.debug is true.
	if (previewBroadcast != null){
	    String moniker = m_emailServer.createEmailBroadcast(group, previewBroadcast);

	    if (Boolean.getBoolean("sem.debug")) {
		System.out.println("NOTE: Moniker is "+moniker);
	    }
	}
    }




    /**
     * Builds an ASP broadcast whose text stream is a generated name:value template file, sets the
     * provider URL and the selected type name, and registers it in the info's group;
     * getAspProvider must not be null.
     */
    public void createAspBroadcast(BulkEmailDataProvider p) throws Exception{
	BulkEmailServerRemoteStreamImpl text_stream     = null;
	BulkEmailBroadcastGroup group = newBroadcast.getGroup();

	previewBroadcast = m_emailServer.newEmailBroadcast(BulkEmailConstants.ASP);	// ASP broadcast
	AspBroadcast sb = (AspBroadcast)previewBroadcast;

	previewBroadcast.setName(newBroadcast.getName());
        previewBroadcast.setDesc(newBroadcast.getDescription());
	previewBroadcast.setProvider(p);
	previewBroadcast.setTable(newBroadcast.getJDBCtable());
        previewBroadcast.setAddrVar(newBroadcast.getEmailAddressVar());
        if (newBroadcast.getAppid() != null && 
            newBroadcast.getAppid().trim().length() > 0)
            previewBroadcast.setAppId(newBroadcast.getAppid());
        sb.setUrl(newBroadcast.getAspProvider().getUrl());
	sb.setAspTypeName( newBroadcast.getBroadcastType() );
	File t = createAspTemplate( newBroadcast );
	text_stream = new BulkEmailServerRemoteStreamImpl( new FileInputStream(t), "UTF-8" );
	previewBroadcast.setTextStream( text_stream);
	Properties bp = newBroadcast.getBroadcastProperties();
	Enumeration e = bp.keys();
	while (e.hasMoreElements()){
	    String key = e.nextElement().toString();
	    previewBroadcast.setProperty(key, bp.getProperty(key,"") );
	}
	
	previewBroadcast.setBroadcastVariables( newBroadcast.getTableVariableList());
	
	if (previewBroadcast != null){
	    String moniker = m_emailServer.createEmailBroadcast(group, previewBroadcast);	    
	    if (Boolean.getBoolean("sem.debug")) {
		System.out.println("NOTE: Moniker is "+moniker);
	    }
	}
    }



    /**
     * Removing the broadcast on Back lets the next forward step recreate it from edited data; a
     * failed removal is only printed and the field is cleared anyway.
     */
    @Override
    public void onBack(){
	if (previewBroadcast != null){
	    try{
		m_emailServer.removeEmailBroadcast(previewBroadcast.getMoniker());
	    }
	    catch(Exception e){
		e.printStackTrace();
	    }
	    previewBroadcast = null;
	}
    }



    /**
     * Creates the broadcast only if no earlier step did; the correlation hook sits in the same
     * branch, so it runs only when this call created the broadcast.
     */
    public void Finish(){
	if (previewBroadcast == null){
	    try{
		createNewBroadcast();
                
                // When the server names a correlation class, its finalizeBroadcast method is
                // invoked remotely with a one-parameter BulkEmailBroadcast signature and the new
                // broadcast.
                String c = ServerProperties.getProperty(m_emailServer, "AppIdCorrelationClass", null);
                if (c != null){
                    Vector sig = new Vector();
                    Vector parms = new Vector();
                    sig.add(BulkEmailBroadcast.class);
                    parms.add((Object)previewBroadcast);
                    m_emailServer.invokeRemoteMethod(c, "finalizeBroadcast", sig, parms);
                }
	    }
	    catch(Exception ouch){
                EmailServerClientUtils.postExceptionDialog(this, ouch);
	    }
	}
    }


    /**
     * Same removal as onBack, but the field is cleared even when nothing existed.
     */
    public void Cancel(){
	if (previewBroadcast != null){
	    try{
		m_emailServer.removeEmailBroadcast(previewBroadcast.getMoniker());
	    }
	    catch(Exception e){
		e.printStackTrace();
	    }
	}
	previewBroadcast = null;
    }

    /**
     * Creating the broadcast here checks the data before the tab is left; on failure the error is
     * shown and false keeps the wizard on this tab.
     */
    @Override
    public boolean validateData(){
	if (previewBroadcast == null){
	    try{
		createNewBroadcast();
	    }
	    catch(Exception ouch){
                EmailServerClientUtils.postExceptionDialog(this, ouch);
		previewBroadcast = null;
		return false; // cannot go to the next tab...
	    }
	}
	return true;
    }


    /**
     * Writes a temporary UTF-8 template: an XSL variable asp_to, then one name:value line per
     * admin parameter, then one per regular parameter. For example an admin parameter "user" with
     * value "bob" yields "user:bob". Password values are decoded and re-encoded so both clear and
     * encoded input end up encoded, WAP URL values are replaced by formatWapVariable, and address
     * parameters become a reference to asp_to.
     */
    private File createAspTemplate(NewBroadcastInfo b)throws Exception{
	PrintWriter out;
	OutputStreamWriter w;
	File t;
	// The temp file prefix includes the current time in milliseconds written in base 36.
	t =File.createTempFile("bes_asp_"+Long.toString(System.currentTimeMillis(), 36), ".txt");
	w = new OutputStreamWriter(
	    new FileOutputStream(t.getAbsolutePath()),
	    "UTF-8");
	out = new PrintWriter(w);
	String template = "";
	template = template +"<xsl:variable name=\"asp_to\">";
	template = template +"<xsl:choose>";
	// asp_to is the preview address when $asp_preview is non-empty, otherwise the address column
	// named in upper case.
	template = template +"<xsl:when test=\"$asp_preview=''\"><xsl:value-of select=\""+b.getEmailAddressVar().toUpperCase()+"\"/></xsl:when>";
	template = template +"<xsl:otherwise><xsl:value-of select=\"$asp_preview\"/></xsl:otherwise>";
	template = template +"</xsl:choose>";
	template = template +"</xsl:variable>\n";

	Properties asp_adminParms = b.getAdminParms();
	Vector parms = b.getAspProvider().getAdminParms();
	Enumeration e  = asp_adminParms.propertyNames();
	while (e.hasMoreElements()){
	    String parm = (String)e.nextElement();
	    String val  = asp_adminParms.getProperty(parm);
            boolean isPasswordVar = false;
            boolean isWapVar = false;

            // For admin parameters this check wraps the whole matching loop, so with
            // NoAspPasswordEncoding set neither password nor WAP handling applies to them.
            if (!ServerProperties.getBoolean(m_emailServer, "NoAspPasswordEncoding")){
                // encrypt passwords
		for (int i = 0; i < parms.size(); i++) {
	            AspParameter ap = (AspParameter)parms.get(i);
                    if (ap.isWapUrl()){
                        String adminParm = ap.getName();
                        if (adminParm.equalsIgnoreCase(parm)){
                           isWapVar = true;
                        }
                    }
                    if (ap.isPassword()){
                        String adminParm = ap.getName();
                        if (adminParm.equalsIgnoreCase(parm)){
                            isPasswordVar = true;
                        }
                    }
                }
            }
            if (isPasswordVar){
                val = SecurityUtils.decodePassword(val);   // incase it is clear text
                val = SecurityUtils.encodePassword(val);   // now it will be encrypted (if it wasn't already)
            }
            if (!isWapVar){
                template = template+parm+":"+val+"\n";
            }
            else{
                // replace with the right value string
                template = template+parm+":"+newBroadcast.formatWapVariable() +"\n";
            }
	}

	// For regular parameters only the password match depends on NoAspPasswordEncoding; address and
	// WAP matching always run.
	parms = b.getAspProvider().getParms();
 	Properties asp_parms = b.getParms();
	e  = asp_parms.propertyNames();
	while (e.hasMoreElements()){
            boolean isAddressVar = false;
            boolean isPasswordVar = false;
            boolean isWapVar = false;
	    String parm = (String)e.nextElement();
	    for (int i = 0; i < parms.size(); i++) {
	    	AspParameter ap = (AspParameter)parms.get(i);
                if (ap.isAddressVar()){
                    String adminParm = ap.getName();
                    if (adminParm.equalsIgnoreCase(parm)){
                        isAddressVar = true;
                    }
                } 
                if (ap.isWapUrl()){
                    String adminParm = ap.getName();
                    if (adminParm.equalsIgnoreCase(parm)){
                       isWapVar = true;
                    }
                }
                if (!ServerProperties.getBoolean(m_emailServer, "NoAspPasswordEncoding")){
                    // encrypt passwords
                    if (ap.isPassword()){
                        String adminParm = ap.getName();
                        if (adminParm.equalsIgnoreCase(parm)){
                            isPasswordVar = true;
                        }
                    }
                }
            } 
	   String val =  asp_parms.getProperty(parm);
           if (isPasswordVar){
               val = SecurityUtils.decodePassword(val);   // incase it is clear text
               val = SecurityUtils.encodePassword(val);   // now it will be encrypted (if it wasn't already)
           }
            // An address match takes priority over a WAP match for the same name.
            if (isAddressVar){
                template = template+parm+":<xsl:value-of select='$asp_to'/>\n";
            }
            else{
                if (!isWapVar){
                    template = template+parm+":"+val+"\n";
                }
                else{
                    template = template+parm+":"+newBroadcast.formatWapVariable() +"\n"; // replace with the right value string
                }
            }
	}
	out.println(template);
	out.close();
	w.close();
	return t;
    }


    /**
     * Same temp-file pattern as the ASP template, holding only the SMS content.
     */
    private File createSMSTemplate(NewBroadcastInfo b)throws Exception{
	PrintWriter out;
	OutputStreamWriter w;
	File t;
	t =File.createTempFile("bes_sms_"+Long.toString(System.currentTimeMillis(), 36), ".txt");
	w = new OutputStreamWriter(
	    new FileOutputStream(t.getAbsolutePath()),
	    "UTF-8");
	out = new PrintWriter(w);
        out.println(b.getSMSContent());
	out.close();
	w.close();
	return t;
    }

    /**
     * The help topic is the fully qualified class name.
     */
    @Override
    public String getHelpTopic(){
	return this.getClass().getName();
    }

    /**
     * A dynamic broadcast with the server's SimplePreview flag gets a client-side preview built
     * from the server's template and preview data; every other case prompts for addresses and asks
     * the server to preview each. Exceptions inside the inner try blocks are shown and not
     * rethrown, while earlier ones, such as from getBroadcast, reach the caller's fallback.
     */
    public void simplePreview(BulkEmailBroadcast broadcast) throws Exception {

        // type 4 is a dynamic broadcast
        if (broadcast.getType() == BulkEmailConstants.DYNAMIC && ServerProperties.getBoolean(m_emailServer, "SimplePreview")) {
            m_wizard.setBusy(true);

            BulkEmailServer s = m_wizard.getBulkEmailServer();

   	    // Replaces the local reference with the server's copy of the broadcast for the same
   	    // moniker.
   	    broadcast = s.getBroadcast(broadcast.getMoniker());
        
            // Invoke the dialog to request the preview data
            ClientPreviewDialog pdlg = new ClientPreviewDialog(m_wizard, m_wizard.getBulkEmailServer(), broadcast);
            pdlg.show();

            // Addresses chosen in the dialog
  	    Vector previewList = pdlg.getAddressList();
        
  	    try{
                // A null address list means nothing was chosen, so no preview is rendered.
                if (previewList != null) {
                    BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)broadcast;
        
                    BulkEmailServerRemoteStream rstream = s.getServerStream(db.getTemplate());
 
                    // The server template is copied to a local temp file that the finally block
                    // below deletes.
                    File xslFile = EmailServerClientUtils.createTemporaryFile(rstream);
	  	    FileInputStream xslStream = null;
                    try {
                        xslStream = new FileInputStream(xslFile);
                        InputStream dataStream = BulkEmailUtils.getPreviewXMLStream(db, m_wizard.getServerConfigObject().getPreviews());
                        try {
	  	            EmailServerClientUtils.doDynamicClientPreview(m_wizard, 
                                         s, m_wizard.getServerConfigObject(), broadcast, xslStream, dataStream, previewList, pdlg.getFormats(), broadcast.getPreviewVersion());
                        } finally {
                            dataStream.close();
                        }
                    } finally {
                        if (xslStream != null) xslStream.close();
                        xslFile.delete();
                    }
                }
            }
            catch(Exception e){
                EmailServerClientUtils.postExceptionDialog(m_wizard, e);
            }

            m_wizard.setBusy(false);
            return;
        }

	Object[] possibilities = null;

        String emailAddresses = null;
        String d = "";
	//CHECK THE DESTINATION TYPE  (sms or email) TO SET THE INTIAL MESSAGE
 	if (broadcast.getType() != BulkEmailConstants.SMS) {
            // The default address comes from preferences, separately for SMS and email.
            d = ContentEditor.m_prefs.get("ce.previewdlg.previewAddress","myUserid@mydomain");
        } else {
            d = ContentEditor.m_prefs.get("ce.previewdlg.previewSMSAddress","number@gateway");
        }

        emailAddresses = (String)JOptionPane.showInputDialog(
		m_wizard,
		m_props.getProperty("PreviewAddress.txt"),
		m_props.getProperty("Preview.txt"),
		JOptionPane.PLAIN_MESSAGE,
		null,
		possibilities,
		d);

	// A null result means the prompt was cancelled.
	if (emailAddresses == null){
            return;
        }

         BulkEmailServer s = m_wizard.getBulkEmailServer();

   	 broadcast = s.getBroadcast(broadcast.getMoniker());

    	 // Only the whole string is trimmed; "a@x, b@y" sends " b@y" with its leading space.
    	 emailAddresses =emailAddresses.trim();

         String[] addressList = emailAddresses.split(",");


   	 try{
	     // One server preview per address; the first failure ends the loop and skips the rest.
	     for(int i = 0; i < addressList.length; i++){
		m_wizard.getBulkEmailServer().previewEmailBroadcast(broadcast, addressList[i]);
	     }
	 }
         catch(Exception se){
             EmailServerClientUtils.postExceptionDialog(m_wizard, se);
	 }

    }

    /**
     * Acts only when the checkbox is selected; uses the broadcast created here, else the content
     * wizard's, fetches the server's copy by moniker and opens an editor on it from a separate
     * thread.
     */
    public void openBroadcast() throws Exception{
	if (m_openCB.isSelected()){
	    BulkEmailBroadcast b = previewBroadcast;
	    if (b == null && m_ctwizard != null) b = m_ctwizard.getBroadcast();
	    if (b != null){
		b = m_emailServer.getBroadcast(b.getMoniker());
		ContentEditor editor  = new ContentEditor(m_emailServer, b, m_emailServer.getConfigObject());
		FrontThread ft = new FrontThread(editor);
		ft.start();
	    }
	}
    }

    /**
     * Shows the editor after a delay: the thread waits 300 ms on its own monitor, which nothing
     * notifies, then calls show.
     */
    private class FrontThread extends Thread {

	private ContentEditor m_ce = null;

	public FrontThread(ContentEditor ce){
	    m_ce = ce;
	}

	@Override
	public void run(){
	    try{
		synchronized(this){
		    this.wait(300L);
		}
		m_ce.show();
	    }
	    catch(Exception e){
		e.printStackTrace();
	    }
	}
    }

    /**
     * Runs one server preview for one address off the event thread, setting busy around the call
     * and re-applying the response table button state at the end.
     */
    private class Runner extends Thread {

	BulkEmailServer m_server;
	BulkEmailBroadcast m_broadcast;
	String m_addr;
	BroadcastWizard m_parent;
	
	public Runner(
	    BroadcastWizard parent,	    
	    BulkEmailServer server,
	    BulkEmailBroadcast broadcast,
	    String addr
	    ){
	    m_parent = parent;
	    m_server = server;
	    m_broadcast = broadcast;
	    m_addr = addr;
	}

	@Override
	public void run(){
	    m_parent.setBusy(true);
	    try{

		// The broadcast is fetched again by moniker so the preview uses the server's copy.
		m_broadcast = m_server.getBroadcast(m_broadcast.getMoniker());	
		m_server.previewEmailBroadcast(m_broadcast, m_addr);
	    }
	    catch(Exception re){
                EmailServerClientUtils.postExceptionDialog(m_parent, re);
	    }
	    m_parent.setBusy(false);
	    responseTable_button.setEnabled(responseTableButtonEnabled);
	}
    }

}
