package com.ralnoro.email.client.resources;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditorActions;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.rmi.ResourceGroup;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 * This is the general tab of the resource property sheet.
 */
public class GeneralTab extends JPanel implements ActionListener
{
	private static final long serialVersionUID = 1L;

	/*** Panel contains the property sheet **/
	private JPanel m_panel = this;

	/*** Icon for the resource file ***/
	private ImageIcon m_icon;

	/*** Icon label for the resource file ***/
	private JLabel m_iconLabel;

	/*** Name of the resource file ***/
	private JTextField m_nameValue;

	/*** Initial name of the resource file ***/
	private String stored_name = "";
	
	/*** Path label ***/
	private JLabel m_path;

	/*** Path name value ***/
	private JLabel m_pathValue;

	/*** Modified label ***/
	private JLabel m_modified;

	/*** Modified value ***/
	private JLabel m_modifiedValue;

	/*** Created label ***/
	private JLabel m_created;

	/*** Created value ***/
	private JLabel m_createdValue;

	/*** Description label ***/
	private JLabel m_desc;

	/*** Description value ***/
	private JTextField m_descValue;

	/*** Type label ***/
	private JLabel m_type;

	/*** Type value ***/
	private JLabel m_typeValue;

	/*** Size label ***/
	private JLabel m_size;

	/*** Size value ***/
	private JLabel m_sizeValue;
	
	/*** Test button ***/
	private JButton	m_testBtn;

	/*** Separator ***/
	private JSeparator m_separator = new JSeparator();
	/*** Separator ***/
	private JSeparator m_separator2 = new JSeparator();
	/*** Separator ***/
	private JSeparator m_separator3 = new JSeparator();

	/*** The File wrapped by our RemoteFile, used for our url **/
	private RemoteFile m_file = null;

	/*** Properties **/
	private Properties m_props;

	/*** The server **/
	private BulkEmailServer m_server;

	/*** Is this the root object **/
	private boolean m_root = false;

	/*** This is the current name of the file associated with our folder ***/
	private String	m_original = null;

	/** Class of the parent */
	private RemoteFileProperties	m_rmf = null; 

	/** Encoding */
	private JLabel m_encoding;
	
	/** Encoding combo */
	private JComboBox m_encoding_combo;
	
	/** Encoding */
	private String stored_encoding = "";
	
	/*** Created by label ***/
	private JLabel m_createdBy;

	/*** Created by value ***/
	private JLabel m_createdByValue;

	/*** Modified by label ***/
	private JLabel m_modifiedBy;

	/*** Modified by value ***/
	private JLabel m_modifiedByValue;

	/**
	 * This constructs the general tab that shows the properties
	 * of the given remote file.
	 * @param server This is the instance of the Email server
	 * @param rg This is the resource group containing this RemoteFile
	 * @param rowid This is the remote file shown by this tab
	 * @param rmf This is the parent property sheet
	 */
	public GeneralTab(BulkEmailServer server, ResourceGroup rg, RemoteFile rowid, RemoteFileProperties rmf )
	{
		// Setup our data file
		m_file = rowid;
		// Baseline name used by doOK() to decide whether a rename is needed.
		m_original = rowid.getName();
		
		// See if we are the root group
		try
		{
			// A group path of length one is taken as the root group. A failure here leaves m_root
			// false.
			if ( rg.getGroupPath().length() == 1 )
				m_root = true;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		} // End try / catch()

		// Save our parent
		m_rmf = rmf;
		
		// Set the server
		m_server = server;

		// Load up properties
		m_props = EmailServerClientUtils.getProperties();

		// Populate the dialog
		populate();

		// Now, create the data
		InitThread	it = new InitThread();
		// The size is found on a background thread because it reads the whole resource stream. The
		// size label stays empty until that finishes.
		it.start();

	} // End GeneralTab()

	/****
	 * This creates the components of the tab and lays them out.
	 */
	private void populate()
	{
		int borderSize = 25;
		double heavy = 2;
		 // Lay the components inside the panels
		try {
			GridBagConstraints c = new GridBagConstraints();
			m_panel.setLayout(new GridBagLayout());

			String typeStr = null;
			
			try {
				//set the icon for the file type
				m_icon =
					new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Profile.gif") );

				// Build the type description from the file's type and mime type
				typeStr = EmailServerClientUtils.formatMessage(
							"RemoteResourceType.txt",
							m_file.getType(),
							m_file.getMimeType() );
			} // End try
			catch (Exception e) {
				e.printStackTrace();
			} // End catch

			// If the icon or type lookup above failed, m_icon and typeStr stay null and the labels
			// are created without them.
			m_iconLabel = new JLabel(m_icon);

			// Create all the name value
			stored_name = m_file.getName();
			m_nameValue = new JTextField(stored_name, 40);

			if (m_root) {
			} // End if()

			// Create the path name
			m_path = new JLabel(m_props.getProperty("Path.txt"));

			// Create the path value
			m_pathValue = new JLabel(m_file.getResourcePath());
			
			// Create our test button
			m_testBtn = new JButton(m_props.getProperty("Test.txt"));
			m_testBtn.addActionListener(this);

			// Setup the modified value
			m_modified = new JLabel(m_props.getProperty("ModifiedColon.txt"));

			// Read the creation time from the file properties, falling back to the modification time
			long ctime;
			// A missing CreationTime property gives -1, so the created date falls back to the
			// last-modified time.
			ctime = Long.parseLong(m_file.getProperties().getProperty("CreationTime", "-1"));
			if ( ctime == -1 )
				ctime = m_file.lastModified();
			// One formatter serves both the modified date and, further down, the created date.
			DateFormat instance = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
			String v = instance.format(new Date(m_file.lastModified()));
			m_modifiedValue = new JLabel(v);

			// Create the type
			m_type = new JLabel(m_props.getProperty("CType.txt"));

			// Create the size label and the type value
			m_size = new JLabel(m_props.getProperty("SizeColon.txt"));
			m_typeValue = new JLabel(typeStr);

			// Create the size value
			m_sizeValue = new JLabel();

			// Create the description
			m_desc = new JLabel(m_props.getProperty("DescriptionColon.txt"));

			// Create the description value
			m_descValue = new JTextField(m_file.getProperties().getProperty("Description", ""));

			// Create the created label and value
			m_created = new JLabel(m_props.getProperty("CreatedColon.txt"));
			v = instance.format(new Date(ctime));
			m_createdValue = new JLabel(v);

			// Create the created by label
			m_createdBy = new JLabel(m_props.getProperty("CreatedByColon.txt"));

			// Create the created by value
			m_createdByValue = new JLabel(m_file.getProperties().getProperty("CreatedBy", ""));

			// Create the modified by label
			m_modifiedBy = new JLabel(m_props.getProperty("ModifiedByColon.txt"));

			// Create the modified by value
			m_modifiedByValue = new JLabel(m_file.getProperties().getProperty("ModifiedBy", ""));

			// Setup the encoding comboBox if necessary
			m_encoding = new JLabel(m_props.getProperty("Encoding.txt"));
			m_encoding_combo = new JComboBox();
			// Defaults to UTF-8 when the file has no TextEncoding property. stored_encoding is the
			// baseline doOK() compares the combo against.
			stored_encoding = m_file.getProperties().getProperty("TextEncoding", "UTF-8");
			EmailServerClientUtils.populateEncodingCombobox(m_encoding_combo, stored_encoding,ServerProperties.getProperty(m_server, "EncodingChoices", null),ServerProperties.getBoolean(m_server, "AllowAllEncodings")); 
			// Setup the name
			int row = 0;
			c.weightx = .1; // Icon label has width 0.1
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			// borderSize (25) is the outer margin on the panel's edges; 5 is the gap between
			// neighbouring cells.
			c.insets = new Insets( borderSize, borderSize, 5, 0);
			m_panel.add(m_iconLabel, c);

			c.weightx = heavy; // Text field label has width 2.0
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets( borderSize, 5, 5, borderSize);
			m_panel.add(m_nameValue, c);

			row++;
			c.weightx = heavy; // Separator has width 2.0
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 4;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets( 0, borderSize, 0, borderSize);
			m_panel.add(m_separator2, c);

			row++;
			c.weightx = .1; // Label width is 0.1
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new Insets( 5, borderSize, 5, 0);
			m_panel.add(m_type, c);

			c.weightx = heavy; // Value width is 2.0
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new Insets( 5, 5, 5, 0);
			m_panel.add(m_typeValue, c);

			row++;
			c.weightx = .1; // Label width is 0.1
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new Insets( 5, borderSize, 5, 0);
			m_panel.add(m_desc, c);

			c.weightx = heavy; // Value width is 2.0
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets( 5, 5, 5, borderSize);
			m_panel.add(m_descValue, c);

			row++;
			c.weightx = .1; // Label width is 0.1
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new Insets( 5, borderSize, 5, 0);
			m_panel.add(m_path, c);

			c.weightx = heavy; // Value width is 2.0
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 3;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new Insets( 5, 5, 5, 0);
			m_panel.add(m_pathValue, c);

			row++;
			c.weightx = heavy; // Separator has width 2.0
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 4;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets( 0, borderSize, 0, borderSize);
			m_panel.add(m_separator, c);

			// Add the size
			row++;
			// From here on, value cells use weight 0.1 unless reset. The encoding block sets it
			// back to 2.0 only for its separator.
			heavy = .1;
			if ( m_size != null )
			{
				c.weightx = .1; // Label has width 0.1
				c.gridx = 0;
				c.gridy = row;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1.0;
				c.fill = GridBagConstraints.VERTICAL;
				c.insets = new Insets( 5, borderSize, 5, 0);
				m_panel.add(m_size, c);

				c.weightx = heavy; // Value has width 0.1
				c.gridx = 1;
				c.gridy = row;
				c.gridwidth = 3;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1.0;
				c.fill = GridBagConstraints.VERTICAL;
				c.insets = new Insets( 5, 5, 5, 0);
				m_panel.add(m_sizeValue, c);
				c.weightx = .1; // Value has width 0.1
			}

			row++;
			c.weightx = .1; // Label has width 0.1
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new Insets( 5, borderSize, 5, 0);
			m_panel.add(m_created, c);

			c.weightx = heavy; // Value has width 0.1
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new Insets( 5, 5, 5, 0);
			m_panel.add(m_createdValue, c);
			c.weightx = .1; // Value has width 0.1
			
			c.weightx = .1; // Label has width 0.1
			c.gridx = 2;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new Insets( 5, borderSize, 5, 0);
			m_panel.add(m_createdBy, c);

			c.weightx = 2.0; // Value has width 2.0
			c.gridx = 3;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets( 5, 0, 5, 0);
			m_panel.add(m_createdByValue, c);

			// Bottom inset for the modified row. When a text resource adds the encoding row below
			// it, the gap is 5; otherwise this is the last row and gets the full 25-pixel border.
			int	rg = borderSize;
			if ( m_file.getMimeType().indexOf("text") != -1 )
				rg = 5;
				
			row++;
			c.weightx = .1; // Label has width 0.1
			c.gridx = 0;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new Insets( 5, borderSize, rg, 0);
			m_panel.add(m_modified, c);

			c.weightx = heavy; // Value has width 0.1
			c.gridx = 1;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new Insets( 5, 5, rg, 0);
			m_panel.add(m_modifiedValue, c);
			c.weightx = .1; // Value has width 0.1
			
			c.weightx = .1; // Label has width 0.1
			c.gridx = 2;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new Insets( 5, borderSize, rg, 0);
			m_panel.add(m_modifiedBy, c);

			c.weightx = 2.0; // Value has width 2.0
			c.gridx = 3;
			c.gridy = row;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets( 5, 0, rg, 0);
			m_panel.add(m_modifiedByValue, c);

			// The separator and encoding rows appear only when the mime type contains "text".
			if ( m_file.getMimeType().indexOf("text") != -1 )
			{
				row++;
				heavy = 2.0;
				c.weightx = heavy; // Separator has width 2.0
				c.gridx = 0;
				c.gridy = row;
				c.gridwidth = 4;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1.0;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new Insets( 0, borderSize, 0, borderSize);
				m_panel.add(m_separator3, c);

				row++;
				heavy = .1;
				c.weightx = heavy; // Label has width 0.1
				c.gridx = 0;
				c.gridy = row;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1.0;
				c.fill = GridBagConstraints.VERTICAL;
				c.insets = new Insets( 5, borderSize, borderSize, 0);
				m_panel.add(m_encoding, c);

				c.weightx = heavy; // Value has width 0.1
				c.gridx = 1;
				c.gridy = row;
				c.gridwidth = 3;
				c.gridheight = 1;
				c.anchor = GridBagConstraints.WEST;
				c.weighty = 1.0;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new Insets( 5, 5, borderSize, borderSize);
				m_panel.add(m_encoding_combo, c);
			} // EndIf {} 
		} // End try {}
		catch (Exception e) {
			e.printStackTrace();
		} // End catch {}
	} // End populate()

	/*
	 * This reports whether the fields of this tab are valid
	 * @return Always true
	 */
	public boolean verifyValid() {
		if ( m_server != null )
			return true;
		return true;
	} // End verifyValid()

	/**
	 * This saves any data that was changed. This is called when the OK button
	 * is pressed.
	 * @return true if success (otherwise sheet is not closed)
	 */
	public boolean doOK() {
		try {
			// Rename this file if necessary
			boolean	updateProperties = false;
		    String cur = m_nameValue.getText().trim();
			// Re-read the file from the server by path before comparing, so the rename and
			// property changes apply to its current state.
			m_file = m_server.getResourceFile(m_file.getResourcePath());
			if (!cur.equals(m_original) ) {
				// The rename returns a new RemoteFile that replaces m_file. m_original is updated
				// so a second OK with the same name does not rename again.
				m_file = m_server.renameResourceFile(m_file, cur);
				m_original = cur;
			} // End if

			// Set the description that has changed
			if (m_descValue != null && m_descValue.getText() != null && !m_descValue.getText().equals(m_file.getProperties().getProperty("Description", ""))) {
				m_file.getProperties().setProperty("Description", m_descValue.getText());
				updateProperties = true;
			} // End if

			// Same mime-type test that decides whether the encoding row is laid out in populate().
			// The combo is read only when that row exists.
			if ( m_file.getMimeType().indexOf("text") != -1 )
			{
				String	enc = m_encoding_combo.getSelectedItem().toString();
				// Encoding names are compared ignoring case, so a change in case alone is not
				// saved.
				if ( !enc.equalsIgnoreCase(stored_encoding) )
				{
					m_file.getProperties().setProperty("TextEncoding",enc);
					updateProperties = true;
				} // End if()
			} // End if()
			
			// Description and encoding changes are sent in one call, and only when at least one
			// changed. stored_encoding is then refreshed so the next OK compares against the saved
			// value.
			if (updateProperties) {
				m_server.setResourceProperties(m_file, m_file.getProperties());
				stored_encoding = m_file.getProperties().getProperty("TextEncoding");
			} // End if

			
			// Copy any changed file data back to the root
			m_rmf.setRemoteFile(m_file);
			
			return true;
		} catch (Exception e) {
			// Let user know error
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false;
		} // End catch()
	} // End doOK()


	/****
	 * This is called to handle an action on our property sheet
	 * @param e The action we are to process
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Only the test button registers this listener, so any action opens the resource's URL in
		// a browser.
		try
		{
			// Launch this into a browser
			ContentEditorActions.openInBrowser( m_file.getResourceUrl(m_server) );
		}
		catch ( Exception ex )
		{
			EmailServerClientUtils.postExceptionDialog(this, ex);
		} // End try / catch()
	} // End actionPerformed()


	/*****
	 * This is the thread used to determine the size of the resource
	 */
	private class InitThread extends Thread
	{
		/** Called to initialize the thread */
		public void run()
		{
			try
			{
				// Create the InputStream
				BulkEmailServerRemoteStream	rs = m_server.getServerStream( m_file.getUrl() );
				// Wraps the remote stream as an InputStream so the shared size helper can read it.
				InputStream	is = new BulkEmailServerStreamAdapter(rs);
				
				// Now, get the size
				long s = BulkEmailUtils.getStreamSize(is);
				
				// Now, set in the field for a trimmed KB size
				DecimalFormat	fmt = new DecimalFormat("##################.##");
				// Bytes are shown as KB with at most two decimals and no trailing zeros. For
				// example, 1536 bytes shows as "1.5 KB" and 2048 as "2 KB".
				m_sizeValue.setText( fmt.format(((double)s)/ 1024)+ " KB" );
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			} // End try/catch
		} // End run()
	} // End private class InitThread extends Thread
} // End GeneralTab
