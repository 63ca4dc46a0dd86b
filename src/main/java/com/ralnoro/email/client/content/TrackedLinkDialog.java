/*
 * Runs a modal dialog that collects a target URL, an optional link text, a set of broadcast
 * variables and a pass-variables flag, then writes XSL-templated tracking-link markup into the
 * editor pane. The constructor stores the editor and parent, init builds the form and prefills the
 * URL, and show blocks until the dialog is disposed. On OK, actionPerformed checks the input,
 * probes the URL, and removes any selection captured in init. It then inserts the markup from
 * makeLinkXML, which picks the plain-text or HTML form by the pane's type string. The accepted URL
 * is saved to the parent's preferences so the next empty-selection dialog starts with it.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class TrackedLinkDialog extends ClientDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * Every label and message string is looked up by key in these properties.
	 */
	private Properties m_props = EmailServerClientUtils.getProperties();
	
	private ContentSourceEditorPane	m_EditorPane;
	private ContentEditor 		m_Parent;
	private BulkEmailBroadcast	m_Broadcast;

	// labels 
	private JLabel m_LinkLabel = new JLabel();
	private JLabel m_LinkDescLabel = new JLabel();
	private JLabel m_VarLabel = new JLabel();

	// text input fields 
	private JTextField m_URL = new JTextField(55);
	private JTextField m_Desc = new JTextField(55);
	private JList m_VarList = null;
	private JScrollPane m_ScrollPane = null;
	private JCheckBox m_PassVars = new JCheckBox();
	
	// buttons 
	private JButton okBtn = null;
	private JButton cancelBtn = null;

	/**
	 * Captured in init, before the dialog takes focus, so that OK can delete the selected text and
	 * insert at its start.
	 */
	private boolean hasSelection = false;
	private int m_start = 0;

	public TrackedLinkDialog( 
		ContentEditor parent,
		ContentSourceEditorPane	pane ) 
	{
		// init must build the form before show; because the dialog is modal, show returns only
		// after dispose.
		super( parent );

		setTitle(m_props.getProperty("InsertTrackedLink.txt"));
		setModal( true );
		setResizable( false );

		m_EditorPane = pane;
		m_Parent = parent;
		m_Broadcast = m_Parent.getBroadcast(); 
		
		init();
		setLocationRelativeTo( parent );
		show();
	}

	public void init() 
	{
		// setup labels
		m_LinkLabel.setText( m_props.getProperty("LinkLabel.txt"));
		m_LinkDescLabel.setText( m_props.getProperty("LinkText.txt"));
		m_VarLabel.setText( m_props.getProperty("Variables2Track.txt"));
		m_PassVars.setText( m_props.getProperty("PassVariablesToTarget.txt"));

		// panels
		JPanel topPanel = new JPanel();
		JPanel buttonPanel = new JPanel();

		okBtn = new JButton(EmailServerClientUtils.okString());
		cancelBtn = new JButton(EmailServerClientUtils.cancelString());
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);
		
		// check for existing text and stuff into the fields
		int start = m_EditorPane.getSelectionStart();
		int end = m_EditorPane.getSelectionEnd();
		
		if ( start != end ) // new link data
		{
			m_start = start;
			hasSelection = true;
			javax.swing.text.Document doc = m_EditorPane.getDocument();
			try { // get the link text 
				String value = doc.getText(start,end-start);
				// trim any multi-line text
				value = value.replace('\n',' ');
				m_URL.setText( value ); 
			}
			catch( Exception e ) { e.printStackTrace(); }
		}

		else
			m_URL.setText( m_Parent.getPreferences().get( "ce.insert.lastlink", "" ));

		// Selecting the prefill lets typing replace it at once.
		selectAll( m_URL );
		
		// equalize button size
		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();

		// The narrower button takes the wider button's preferred size; on a tie both keep the same
		// width.
		if ( ok_dim.getWidth() > cancel_dim.getWidth() )
			cancelBtn.setPreferredSize( ok_dim );

		else
			okBtn.setPreferredSize( cancel_dim );
		
		// adjust panel positions
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);
		
		GridBagConstraints gbc = new GridBagConstraints();

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				dispose();
			}
		});

		topPanel.setLayout( new GridBagLayout());

		// Insets( top, left, bottom, right )
		int row = 0;
		
		// add row 1
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1; gbc.gridheight = 1;
		gbc.weightx = 0; // 0 if we don't want it to stretch
		gbc.insets = new Insets( 10,10,5,10 );
		gbc.gridx = 0; gbc.gridy = row;
		topPanel.add(m_LinkLabel, gbc);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 2; gbc.gridheight = 1;
		gbc.weightx = 1; // 0 if we don't want it to stretch
		gbc.insets = new Insets( 10,10,5,15 );
		gbc.gridx = 1; gbc.gridy = row;
		topPanel.add(m_URL, gbc);
		
		// add row 2
		row++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1; gbc.gridheight = 1;
		gbc.weightx = 0; // 0 if we don't want it to stretch
		gbc.insets = new Insets( 10,10,5,10 );
		gbc.gridx = 0; gbc.gridy = row;
		topPanel.add(m_LinkDescLabel, gbc);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 2; gbc.gridheight = 1;
		gbc.weightx = 1; // 0 if we don't want it to stretch
		gbc.insets = new Insets( 10,10,5,15 );
		gbc.gridx = 1; gbc.gridy = row;
		topPanel.add(m_Desc, gbc);
		
		// add row 3
		row++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 2; gbc.gridheight = 1;
		gbc.weightx = 0; // 0 if we don't want it to stretch
		gbc.insets = new Insets( 10,10,0,5 );
		gbc.gridx = 0; gbc.gridy = row;
		topPanel.add(m_VarLabel, gbc);
		
		// add row 4
		row++;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 3; gbc.gridheight = 1;
		gbc.weightx = 1; gbc.weighty = 1;
		gbc.insets = new Insets( 5,10,10,10 );
		gbc.gridx = 0; gbc.gridy = row;
		
		// The list offers the broadcast's variables and allows several to be selected; the first
		// is preselected, and any failure is ignored.
		m_VarList = new JList( m_Broadcast.getBroadcastVariables());
		m_ScrollPane = new JScrollPane( m_VarList );
		m_ScrollPane.setPreferredSize( new Dimension( 200, 140 ));
		m_ScrollPane.setMinimumSize( new Dimension( 200, 140 ));
		topPanel.add(m_ScrollPane, gbc);
		
		row++;
		try { // select the first item 
			m_VarList.setSelectedIndex(0);         
		}
		catch( Exception e ) {}
		
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 3; gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.insets = new Insets( 5,10,5,5 );
		gbc.gridx = 0; gbc.gridy = row;
		topPanel.add(m_PassVars, gbc);
				
		setSize(new Dimension(400, 350));
		setResizable( false );    

		Container c = getContentPane();
		c.add(topPanel, BorderLayout.CENTER);
		c.add(buttonPanel, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okBtn);
	
		// add escape key handler, close on escape
		addKeyListeners( this, new cKeyHandler());
		
		// Any pane type containing "plain" disables the link text, since makeTextLinkXML never
		// reads it.
		boolean is_text_editor = (m_EditorPane.getType().indexOf("plain") > -1);
		
		if ( is_text_editor ) // plain text links have no description
		{
			m_LinkDescLabel.setEnabled(false);
			m_Desc.setEnabled(false);
		}
	}
	
	public void actionPerformed( ActionEvent e ) 
	{
		if (e.getSource() == okBtn) 
		{
			// OK is refused until at least one variable is selected.
			if ( m_VarList.getModel().getSize() == 0 ||
				m_VarList.isSelectionEmpty() )
			{
				String msg = m_props.getProperty("OneVariableRequired.txt");
				JOptionPane.showMessageDialog(m_Parent, msg,
					EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
				return;
			}

			String urlString = m_URL.getText();        
	        URL url = null;
        
	        try 
			{
				url = new URL(urlString);
			}
			catch (Exception e1) {
				String msg = EmailServerClientUtils.formatMessage("BadLink.txt", 
					EmailServerClientUtils.getOriginatingException(e1));
				JOptionPane.showMessageDialog(m_Parent, msg,
					EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
				return;
			}
       
			// Only http and https are accepted, in any letter case.
			if (!url.getProtocol().equalsIgnoreCase("http") &&
				!url.getProtocol().equalsIgnoreCase("https")) 
			{
				JOptionPane.showMessageDialog(m_Parent, m_props.getProperty("BadProtocol.txt"),
					EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
				return;
			}
       
			try 
			{
				// Opening and closing a stream makes a real request to check that the URL is
				// reachable. On failure the user is asked whether to continue; only an explicit No
				// aborts, so closing that prompt still inserts the link.
				url.openStream().close();
			}
			catch (Exception e2) 
			{
				Object[] options = new Object[2];
				options[0] = new String(m_props.getProperty("Yes.txt"));
				options[1] = new String(m_props.getProperty("No.txt"));
        	  
				String msg = EmailServerClientUtils.formatMessage("BadLink2.txt", EmailServerClientUtils.getOriginatingException(e2));
		    	int n = JOptionPane.showOptionDialog(this,msg,EmailServerClientUtils.warningString(),JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,null,options,options[0]);
			    
		    	if (n == JOptionPane.NO_OPTION) return;
			}
      		
			// With no selection, the markup goes in at the caret.
			int curpos = m_EditorPane.getCaretPosition();
			
			if ( hasSelection )
			{
				// The caret may be at either end of the selection, so insertion goes to the saved
				// start after the deletion.
				m_EditorPane.replaceSelection("");
				curpos = m_start;
			}
			
			String xml = makeLinkXML();
			try { 
				m_EditorPane.getDocument().insertString( curpos, xml, null ); 
				// The caret is left at the start of the inserted markup.
				m_EditorPane.setCaretPosition( curpos );
			}
			catch( Exception ee ) { ee.printStackTrace(); }
			// Saved after the insert attempt, even if the insert failed and was only logged.
			m_Parent.getPreferences().put( "ce.insert.lastlink", m_URL.getText() );
			dispose();
	   }
	   else if (e.getSource() == cancelBtn) 
		{
	   	dispose();
	   }
	}
	
	// key handler class
	protected class cKeyHandler extends KeyAdapter 
	{
	    // handle keys
	    public void keyPressed(KeyEvent e) 
		{
			int eKeyCode= e.getKeyCode();
		
			switch (eKeyCode) 
			{
			// Escape closes the dialog from any component that addKeyListeners reached.
			case KeyEvent.VK_ESCAPE:
				dispose();
			break;
			};
		};
    };

    // add key listeners
    protected void addKeyListeners(Container container, 
	   cKeyHandler keyHandler) 
    {
		// add key listeners
		Component[] aComps= container.getComponents();
		int nComps = aComps.length;

		for (int iComp = 0; iComp < nComps; iComp++) 
		{
			aComps[iComp].addKeyListener(keyHandler);
			if (aComps[iComp] instanceof Container) 
			{
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}
	
	// select text in field
	private void selectAll( javax.swing.text.JTextComponent c ) 
	{
		String v = c.getText();
		
		if ( v != null ) 
		{
			c.setSelectionStart( 0 );
			c.setSelectionEnd( v.length());
		}
	}
	
	/**
	 * Uses the same "plain" test as init, so the disabled link text matches the form produced.
	 */
	protected String makeLinkXML() 
	{
		String link ;
		if ( m_EditorPane.getType().indexOf("plain") > -1 )
			link = makeTextLinkXML();
		else
			link = makeHtmlLinkXML();
		return link;
	}
    
	/**
	 * Builds the plain-text form. The raw URL is recorded in the parent's tracked-link list before
	 * single quotes are turned into double quotes.
	 */
	protected String makeTextLinkXML() 
	{
		String newLink = "";
		int linkId = 0;
		String link = m_URL.getText();
		
		m_Parent.getTrackedLinks().add( link ); // save link for later
		BulkEmailServer besIface = m_Parent.getServer();
		
		link = link.replaceAll( "'", "\"" );
		try
		{
			String servlet = besIface.getConfigObject().getLinkResolverHREF();
			// Only the last "get" in the resolver address is replaced.
			int g = servlet.lastIndexOf( "get" );
			if ( g > -1 )
				servlet = servlet.substring( 0, g ) + "reglink" + servlet.substring( g + 3 );
			linkId = BulkEmailUtils.getLinkIdFromServlet( link, servlet );
		}
		catch( Exception ee )
		{
			ee.printStackTrace();
		}
		
		int linkInstance = -1;
		String vars = "";
		Object[] track_columns = m_VarList.getSelectedValues(); 
		for( int k=0; k<track_columns.length; k++ )
		{
			String var = (String) track_columns[k];
			vars = vars + "&" + var + "=" + "<xsl:value-of select='" + var + "'/>";
		}
		
		// A leading "-" in the id marks that variables are passed on. For id 42, no pass-through
		// and variable email, the result is
		// $getlink?id=42.-1:moniker-from-char-11:$rtable_s13&email=<xsl:value-of select='email'/>
		// with two trailing spaces.
		newLink = "<xsl:value-of select=\"$getlink\"/>?id=";
		if ( m_PassVars.isSelected()) 
			newLink = newLink + "-"; 
		newLink = newLink 
			+ linkId + "." + linkInstance + ":"
			+ "<xsl:value-of select=\"substring($moniker,11)\"/>:"
			+ "<xsl:value-of select=\"$rtable_s13\"/>"
			+ vars + "  ";

		return newLink;
	}

	protected String makeHtmlLinkXML() 
	{
		// Boolean.getBoolean reads the JVM system property IndexedLinks; when true, the plain-text
		// form is wrapped in an anchor that opens in a new window.
		if ( Boolean.getBoolean( "IndexedLinks" )) 
		{
			String nl = makeTextLinkXML();
			return "<a target=\"_blank\" href=\"" + nl + "\">\n" + m_Desc.getText() + "</a>\n";
		}
		
		String response_table_xsl = "<xsl:value-of select=\"$rtable\"/>";
		
		String link = m_URL.getText();
		m_Parent.getTrackedLinks().add( link ); // save link for later
		
		ArrayList<String> linkVars = new ArrayList<String>();
		String testLink = link.toLowerCase();
		boolean start_vars = true;
		Object[] track_columns = m_VarList.getSelectedValues(); 
		
		
		// If the URL already has a query, appended variables start with an encoded "&" instead of
		// "?".
		if (link.indexOf('?') != -1) start_vars = false;
		
		// get any variables that have been added to the link line
		if (testLink.contains("xsl:value-of")) 
		{
			int frmIndex = 0;
			
			// Each embedded <xsl:value-of select='name'/> is replaced by {{name}}. The offset i+22
			// skips the 21-character tag start and the opening quote, and j-1 drops the closing
			// quote, so <xsl:value-of select='email'/> becomes {{email}}. The search resumes just
			// past the inserted closing braces.
			while (frmIndex < testLink.length()) 
			{
				if (testLink.indexOf("xsl:value-of select=", frmIndex) == -1) break;
				
				int i = testLink.indexOf("<xsl:value-of select=", frmIndex);
				int j = testLink.indexOf("/>", frmIndex);
				
				String var = link.substring(i + 22,j - 1); // lines up substring to var name
				String sub = link.substring(i,j + 2); // lines up substring to the whole xsl element
				link = link.substring(0, i) + "{{" + var + "}}" + link.substring(i + sub.length()); //replaces the element with the bracketed variable
				testLink = link.toLowerCase();
				frmIndex = i + var.length() + 4;
			}
		}
		
		// Encoding twice turns "{" into %7B and then %257B, "?" into %253F and "&" into %2526,
		// which is why the appended separators below use those forms.
		try // encode twice 
		{ 
			link = URLEncoder.encode(link,"UTF-8"); 
			link = URLEncoder.encode(link,"UTF-8"); 
		}
		catch (Exception e) {}
		
		// restore the brackets
		link = link.replaceAll("%257B%257B","{{");
		link = link.replaceAll("%257D%257D","}}");
		
		// Collects each name between {{ and }} in order, for the re-added variables below.
		if (link.contains("{{")) 
		{	// using the brackets, add var to list
			int frmIndex = 0;
			
			while (frmIndex < link.length()) 
			{
				int i = link.indexOf("{{", frmIndex);
				int j = link.indexOf("}}", frmIndex);
				
				if ( i == -1 ) break;
				
				String sub = link.substring(i + 2,j);
				linkVars.add(sub);
				frmIndex = (j + 2);
			}
		}
		
		// Selected variables are appended inside the encoded target URL, with XSL value-of tags
		// that fill in each recipient's values.
		if (m_PassVars.isSelected()) 
		{	//add selected vars
			for(int c = 0; c < track_columns.length;c++) 
			{
				if ((c == 0) && (start_vars)) 
				{
					link += "%253F";
					start_vars = false;
				}
				else link+= "%2526";
				
				link += track_columns[c].toString() + "" + "=<xsl:value-of select='" + track_columns[c].toString() + "'/>";
			}
		}
		
		// testLink still holds the text after the replacement loop, so this branch runs only when
		// the URL held embedded variables; each one is appended back as a name=value-of pair.
		if (testLink.contains("{{") || testLink.contains("xsl:value-of")) 
		{	//add in vars from url
			for(int c = 0; c < linkVars.size();c++) 
			{
				if ((c == 0) && (start_vars)) 
					link += "%253F";
				else 
					link += "%2526";
				
				link += linkVars.get(c).toString() + "" + "=<xsl:value-of select='" + linkVars.get(c).toString() + "'/>";
				
			}
		}
		
		// The tracker address carries the doubly encoded target, a -1 link id, the response table,
		// each selected variable as a plain parameter, the moniker, and an _id_ only when $appid
		// is not empty.
		String nl = "<xsl:value-of select=\"$tracker\"/>?link=" + link  + "&_lid_=-1";  
		nl += "&table=" + response_table_xsl;
		
		// add the selected variables to the path
		for(int c = 0; c < track_columns.length;c++) 
			nl += "&" + track_columns[c] + "=<xsl:value-of select='" + track_columns[c] + "'/>";
		
		nl += "&_mid_=<xsl:value-of select=\"$moniker\"/>";
		nl += "<xsl:if test=\"$appid!=''\">&_id_=<xsl:value-of select=\"$appid\"/></xsl:if>";
		
		// Only a pane type containing "html" gets an anchor with the link text; other types get
		// the bare tracker address.
		if ( m_EditorPane.getType().indexOf("html") != -1 )
			link = "<a href=\"" + nl + "\">\n" + m_Desc.getText() + "</a>\n";
		else
			link = nl;
		
		return link;
	}
}
