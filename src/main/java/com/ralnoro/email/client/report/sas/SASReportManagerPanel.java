/*
 * Swing panel that lists the server's SAS adapter jobs in a tree under group, broadcast, batch and
 * RSS categories, shows the selected job's source read-only beside it, and offers add, edit,
 * remove and rename buttons. refresh fetches the job list into sasJobs on the event thread, and
 * populateTreeImmediate rebuilds the tree from that list, reusing the same category nodes each
 * time. Tree selection runs setButtonStates, which reads the job's source from the server and
 * enables the job buttons. The button handlers act through SASOOBAdapter calls on the monitor's
 * server interface, and editing opens a SASCodeEditor either in this process or as a separate
 * process started through ebexe.cmd.
 */
package com.ralnoro.email.client.report.sas;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.SASOOBAdapter;
import com.ralnoro.email.client.SASOOBAdapterJob;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Panel for managing the SAS adapter jobs
 */
public class SASReportManagerPanel extends JPanel implements ActionListener, TreeSelectionListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * Source of the server interface used by every server call here, and of the busy state set
	 * while a job's source loads.
	 */
	private BulkEmailMonitor	m_monitor = null;
	/**
	 * Kept so setButtonStates can retitle the editor border with the selected job or the
	 * no-selection text.
	 */
	private TitledBorder		editTitle = null;

	private JPanel				mainPanel = null;
	private EditorPanel			editPanel = null;
	/**
	 * Localized UI strings looked up by key. It is initialized before the category node fields
	 * further down, which read their labels from it.
	 */
	private Properties			m_props = EmailServerClientUtils.getProperties();
	
	private JScrollPane			scrolledPane = null;
	private JTree				reportTree = null;
	private JPanel				buttonPanel = null;
	private JButton				addButton = null;
	private JButton				removeButton = null;
	private JButton				modifyButton = null;
	private JButton				renameButton = null;

	/**
	 * Left side holds the scrolled job tree, right side the source preview panel.
	 */
	private JSplitPane			treePanel = new JSplitPane();

	/**
	 * Job list from the last successful refresh; populateTreeImmediate files each entry under its
	 * category node.
	 */
	private Vector				sasJobs = new Vector();

	/**
	 * refresh only queues its work on the event thread, so the tree fills after the constructor
	 * returns.
	 */
	public SASReportManagerPanel( BulkEmailMonitor monitor) throws Exception
	{
		m_monitor = monitor;
		initPanel();

		// populate the model
		this.refresh();
	}


	/**
	 * Initlialize the panel and the data structures
	 */
	private void initPanel() throws Exception
	{
		EmailServerClientUtils.setLookAndFeel( this);

		// Layout
		mainPanel = this;

		// Create the tree
		reportTree = new JTree();

		scrolledPane = new JScrollPane( reportTree);
		treePanel.setLeftComponent( scrolledPane);	
				
		// The preview pane is disabled and read-only; changes to a job's code go through
		// SASCodeEditor in doEdit.
		editPanel = new EditorPanel( m_monitor);
		treePanel.setRightComponent( editPanel);
		editPanel.getEditorPane().setEnabled( false);
		editPanel.getEditorPane().setEditable( false);

		Border emptyBorder = BorderFactory.createEtchedBorder();

		// The title starts with the no-selection text and is replaced whenever the selection
		// changes.
		editTitle = BorderFactory.createTitledBorder( emptyBorder, m_props.getProperty( "NoJobSelected.txt"));
		editTitle.setTitlePosition( javax.swing.border.TitledBorder.LEFT);

		editPanel.setBorder( editTitle);
		treePanel.setBorder( emptyBorder);

		// Create the button panel
		buttonPanel = new JPanel();
		addButton = new JButton( m_props.getProperty( "SMTP.Add.txt"));
		removeButton = new JButton( m_props.getProperty( "SMTP.Remove.txt"));
		modifyButton = new JButton( m_props.getProperty( "SMTP.Edit.txt"));
		renameButton = new JButton( m_props.getProperty( "RenameDot.txt"));

		// Hook the buttons
		removeButton.addActionListener( this);
		addButton.addActionListener( this);
		modifyButton.addActionListener( this);
		renameButton.addActionListener( this);
	
		// Layout the widgets
		layoutWidgets();

		// Hook the tree
		reportTree.addTreeSelectionListener( this);

		// Use the custom icons for the tree
		try
		{
			// If an icon fails to load, the renderer constructor throws and the tree keeps the
			// default renderer.
			MyRenderer renderer = new MyRenderer();
			reportTree.setCellRenderer( renderer);
		}
		catch( Exception e) { /* very rare */ }
		
		setMinimumSize( new Dimension( 25, 25));
	}

	/**
	 * Disable the tree and all buttons
	 */
	public void clear()
	{
		// Only refresh turns the tree and the add button back on.
		reportTree.setEnabled( false);
		addButton.setEnabled( false);
		removeButton.setEnabled( false);
		modifyButton.setEnabled( false);
		renameButton.setEnabled( false);		
	}

	/**
	 * Layout the internal widgets
	 */
	protected void layoutWidgets()
	{
		// The buttons are stacked in column 0, rows 0 to 3, each filling the panel's width.
		java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
		int row = 0;
		c.weightx = 1.0;

		/////////////////
		// Layout the button panel
		buttonPanel.setLayout( new java.awt.GridBagLayout());
		
		// ------ Add button ----
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = java.awt.GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 5,0,5,0);
		buttonPanel.add( addButton, c);
		row++;

		// ------ Modify button ----
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = java.awt.GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 5,0,5,0);
		buttonPanel.add( modifyButton, c);
		row++;

		// ------ Remove button ----
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = java.awt.GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 5,0,5,0);
		buttonPanel.add( removeButton, c);
		row++;		
		
		// ------ Rename button ----
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = java.awt.GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 5,0,5,0);
		buttonPanel.add( renameButton, c);
		row++;		

		//////////////////
		// Layout the main panel
		row = 0;
		mainPanel.setLayout( new java.awt.GridBagLayout());

		//// Tree Panel
		row++;
		// The split pane gets weight 1000 against 1 for the button column, so extra width goes
		// almost entirely to the tree: 1001 spare pixels give 1000 to the split pane and 1 to the
		// buttons.
		c.weightx = 1000.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = java.awt.GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = java.awt.GridBagConstraints.BOTH;
		c.insets = new Insets( 5,5,5,5);
		mainPanel.add( treePanel, c);
		
		//// Button panel
		c.weightx = 1.0;
		// Same grid row as the split pane, one column to the right, stretched only vertically.
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = java.awt.GridBagConstraints.EAST;
		c.weighty = 1.0;
		c.fill = java.awt.GridBagConstraints.VERTICAL;
		c.insets = new Insets( 5,5,5,5);
		mainPanel.add( buttonPanel, c);
		row++;
	}

	/**
	 * Dispatch is by event source; any source other than the four buttons gets a warning dialog.
	 */
	public void actionPerformed( ActionEvent e)
	{
		if ( e.getSource() == renameButton) doRename();
		else if ( e.getSource() == removeButton) doRemove();
		else if ( e.getSource() == addButton) doAdd( e);
		else if ( e.getSource() == modifyButton) doEdit( e);
		else
		{
			JOptionPane.showMessageDialog( this, "Not implemented yet.", Utils.warningString(), JOptionPane.WARNING_MESSAGE);
		}
	}

	public void doRename()
	{
		try
		{
			// With no selection the chained call throws, and a category node's String user object
			// fails the cast; both end in the exception dialog below.
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)reportTree.getSelectionModel().getSelectionPath().getLastPathComponent();
			SASOOBAdapterJob job = (SASOOBAdapterJob)node.getUserObject();
			String oldName = job.getJob();

			Object[] possibilities = null;
			String newName = (String)JOptionPane.showInputDialog(
								this,
								m_props.getProperty( "NewName.txt"),
								m_props.getProperty( "Rename.txt"),
								JOptionPane.PLAIN_MESSAGE,
								null,
								possibilities,
								oldName);

			// Cancel returns null; a name that is unchanged after trimming is also ignored.
			if ( newName == null) return;
			newName = newName.trim();
			if ( oldName.equals( newName)) return;

			// A name that is empty after trimming is dropped without a message.
			if ( newName != null && newName.length() > 0 )
			{
				SASOOBAdapter.renameAdapterJob( m_monitor.getServerInterface(), job, newName);
			}
		}
		catch( Exception ee) { EmailServerClientUtils.postExceptionDialog( this, ee); }
	}

	public void doAdd( ActionEvent evt )
	{
		try
		{
			// Default type when nothing is selected, in which case getSelectionPath returns null
			// and the inner catch swallows the resulting exception.
			String type = "broadcast";

			// instead of popping up a selection dialog, try to figure it from the tree.
			try
			{
				// A selected category node gives its type directly, and a selected job gives its
				// own type, so the dialog opens preset to the selected branch.
				DefaultMutableTreeNode n = (DefaultMutableTreeNode)reportTree.getSelectionPath().getLastPathComponent();
				if ( n == topNode || n == broadcastNode) type = "broadcast";
				else if ( n == groupNode) type = "group";
				else if ( n == batchNode) type = "batch";
				else if ( n == rssNode) type = "rss";
				else
				{
					Object o = n.getUserObject();
					if ( o instanceof SASOOBAdapterJob)
					{
						SASOOBAdapterJob job = (SASOOBAdapterJob)o;
						type = job.getJobType();
					}
				}
			}
			catch( Exception e )	{ }

			NewSASReportDialog newDlg = new NewSASReportDialog( m_monitor, type);
			boolean ok = newDlg.post();
			if ( !ok) return;

			SASOOBAdapterJob job;
			// The job is created first; its template is loaded in a separate try so a template
			// failure still leaves the new job and still allows auto-open.
			job = SASOOBAdapter.newAdapterJob( m_monitor.getServerInterface(), newDlg.getReportName(), newDlg.getReportType());

			// Now go grab the template job
			BulkEmailServerRemoteStream stream = null;

			try
			{
				// Each of the four known types copies a matching template from the server's config
				// folder; with any other type the stream stays null when passed to
				// updateAdapterJob.
				if ( job.getJobType().equalsIgnoreCase( "broadcast"))
				{
					stream = m_monitor.getServerInterface().getServerStream( "file:///!BULK_HOME/config/new_broadcast_report.sas");
				}
				else if ( job.getJobType().equalsIgnoreCase( "group"))
				{
					stream = m_monitor.getServerInterface().getServerStream( "file:///!BULK_HOME/config/new_group_report.sas");
				}
				else if ( job.getJobType().equalsIgnoreCase( "batch"))
				{
					stream = m_monitor.getServerInterface().getServerStream( "file:///!BULK_HOME/config/new_batch_job.sas");
				}
				else if ( job.getJobType().equalsIgnoreCase( "rss"))
				{
					stream = m_monitor.getServerInterface().getServerStream( "file:///!BULK_HOME/config/new_rss_job.sas");
				}
				
				SASOOBAdapter.updateAdapterJob( m_monitor.getServerInterface(), job, stream);
			}
			catch( Exception ie )
			{
				EmailServerClientUtils.postExceptionDialog( this, ie);
			}

			// The dialog event is passed along, so the shift state of the original click decides
			// how the editor is launched.
			if ( newDlg.getAutoOpen())
			{
				doEdit( job, evt);
			}
		}
		catch( Exception ee) { EmailServerClientUtils.postExceptionDialog( this, ee); }

	}

	public void setBusy( boolean busy)
	{
		java.awt.Cursor	c = null;

		// The cursor is reset before the wait cursor is set; passing false leaves it reset.
		Utils.setCursor( this,c);
		if ( busy) c = new java.awt.Cursor( java.awt.Cursor.WAIT_CURSOR);
		else c = null;
		Utils.setCursor( this,c);
	}

	/**
	 * Used by the edit button; with no job selected the exception is printed and no dialog
	 * appears.
	 */
	public void doEdit( ActionEvent evt )
	{
		try
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)reportTree.getSelectionModel().getSelectionPath().getLastPathComponent();
			SASOOBAdapterJob job = (SASOOBAdapterJob)node.getUserObject();

			doEdit( job, evt);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	
	public void doEdit( SASOOBAdapterJob job, ActionEvent evt )
	{
		try
		{
			setBusy( true);

			SASCodeEditor editor = null;
			Object target = null;

			// The target gives the editor a sample object to run against: the last group for group
			// jobs, otherwise the last broadcast, as remembered by EmailServerClientUtils.
			if ( job.getJobType().equalsIgnoreCase( "group"))
			{
				target = EmailServerClientUtils.getLastGroup();
			}
			else
			{
				target = EmailServerClientUtils.getLastBroadcast();
			}

			try
			{
				// With nothing remembered, the fallback is the root group path for group jobs, the
				// first RSS feed definition for RSS jobs (none if the list is empty), or a
				// broadcast fetched by a fixed identifier for all other types.
				if ( target == null)
				{
					if ( job.getJobType().equalsIgnoreCase( "group"))
					{
						target = m_monitor.getServerInterface().getBroadcastGroup( "//");
					}
					else if ( job.getJobType().equalsIgnoreCase( "rss"))
					{
						Vector v = m_monitor.getServerInterface().getRssFeedDefinitions();
						if ( v.size() > 0) target = v.get( 0);
					}
					else
					{
						target = m_monitor.getServerInterface().getBroadcast( "Broadcast_1108665300405");
					}
				}
			}
			catch( Exception e ) { e.printStackTrace(); }

			// Get the address of EbEXE
			File appHome = EmailServerClientUtils.getAppHome();
			String ebExePath = EmailServerClientUtils.joinPath( appHome.getAbsolutePath(), "ebexe.cmd");
			File ebExeFile = new File( ebExePath);

			// The in-process editor is used when the click lacks the shift key, when this system
			// property is true, when ebexe.cmd is absent, or when the server property
			// InProcessAdapterEdits is set. A null event does not count as unshifted, so
			// doEdit(job, null) launches ebexe.cmd unless one of the other conditions holds.
			boolean adapterActiveXWorkAround = Boolean.getBoolean( "AdapterActiveXWorkAround");

			// Without the shift key, with the workaround set, or when the stand-alone way is not
			// available, edit the code in process
			if ( (evt != null && (evt.getModifiers() & ActionEvent.SHIFT_MASK) <= 0 ) || adapterActiveXWorkAround
				|| !ebExeFile.exists() || ServerProperties.getBoolean( m_monitor.getServerInterface(), "InProcessAdapterEdits"))
			{
				// See if it is already running
				editor = SASCodeEditor.getCodeEditor( job);

				// An editor already open for the job is brought to front instead of opening a
				// second one.
				if ( editor == null)
				{
					editor = new SASCodeEditor( m_monitor.getServerInterface(), job, target);
					// hold is called on the server interface before the new editor is shown, and
					// init runs only after show.
					m_monitor.getServerInterface().hold();
					editor.show();
					editor.init();
				}
				else
				{
					editor.toFront();
				}
			}
			else if ( ebExeFile.exists() && !ServerProperties.getBoolean( m_monitor.getServerInterface(), "InProcessAdapterEdits")) // the stand-alone way
			{
				// Command line for a separate JVM running SASCodeEditor with connection details,
				// job name and type, plus the target's moniker or group path when the target is a
				// broadcast or a group.
				Vector cmd = new Vector();
				cmd.add( ebExePath);
				cmd.add( "com.ralnoro.email.client.report.sas.SASCodeEditor");
				cmd.add( "-server");
				// Server, user and password are each taken from getGroupReportURL by passing the
				// placeholders {0}, {1} and {2}.
				cmd.add( m_monitor.getServerInterface().getGroupReportURL( "{0}", null));
				cmd.add( "-user");
				cmd.add( m_monitor.getServerInterface().getGroupReportURL( "{1}", null));
				cmd.add( "-password");
				cmd.add( m_monitor.getServerInterface().getGroupReportURL( "{2}", null));
				cmd.add( "-job");
				cmd.add( job.getJob());
				cmd.add( "-type");
				cmd.add( job.getJobType());
				
				if ( target != null)
				{
					if ( target instanceof BulkEmailBroadcast)
					{
						BulkEmailBroadcast b = (BulkEmailBroadcast)target;
						cmd.add( "-moniker");
						cmd.add( String.valueOf( b.getMoniker()));
					}
					if ( target instanceof BulkEmailBroadcastGroup)
					{
						BulkEmailBroadcastGroup g = (BulkEmailBroadcastGroup)target;
						String path = g.getGroupPath();
						cmd.add( "-path");
						cmd.add( path);
					}
				}

				Process p = Runtime.getRuntime().exec( (String[])cmd.toArray( new String[cmd.size()]));
				// The child's input is closed and both output streams drained so the process does
				// not block on full pipes.
				p.getOutputStream().close();
				SASReportManagerDialog.drainStream( p.getInputStream());
				SASReportManagerDialog.drainStream( p.getErrorStream());

				// Keeps the busy cursor for up to three seconds while the external editor starts;
				// the wait ends early only if another thread notifies this panel.
				synchronized( this)
				{
					try { wait( 3000); } catch( Exception e) {}
				}
			}

			setBusy( false);
		}
		catch( Exception ee) { setBusy( false); EmailServerClientUtils.postExceptionDialog( this, ee); }
	}

	public void doRemove()
	{
		try
		{
			// Yes is option 0 and No is option 1, with No as the default button.
			Object options[] = new Object[2];

			options[0] = new String( m_props.getProperty( "Yes.txt"));
			options[1] = new String( m_props.getProperty( "No.txt"));

			DefaultMutableTreeNode node = (DefaultMutableTreeNode)reportTree.getSelectionModel().getSelectionPath().getLastPathComponent();
			SASOOBAdapterJob job = (SASOOBAdapterJob)node.getUserObject();

			int n = JOptionPane.showOptionDialog(
					this,
					EmailServerClientUtils.formatMessage( "RemoveIt.txt", job.getJob()),
					m_props.getProperty( "RemoveTit.txt"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null, // no custom icon
					options,
					options[1]);

			// Only Yes (0) deletes; No (1) or closing the dialog (-1) leave the job in place.
			if ( n == JOptionPane.YES_OPTION) SASOOBAdapter.deleteAdapterJob( m_monitor.getServerInterface(), job);
		}
		catch( Exception ee) { EmailServerClientUtils.postExceptionDialog( this, ee); }
	}

	/**
	 * Buttons are disabled first, so no selection, a category node, or a failed source read leaves
	 * them disabled. A failed source read is shown in a dialog; other exceptions are swallowed.
	 */
	public void setButtonStates()
	{
		// All three job buttons start disabled; the add button is not touched here.
		removeButton.setEnabled( false);
		modifyButton.setEnabled( false);
		renameButton.setEnabled( false);

		try
		{
			Object o = reportTree.getSelectionModel().getSelectionPath().getLastPathComponent();
			DefaultMutableTreeNode n = (DefaultMutableTreeNode)o;
			Object uo = n.getUserObject();

			if ( uo instanceof SASOOBAdapterJob)
			{
				SASOOBAdapterJob j = (SASOOBAdapterJob)uo;

				// The monitor shows busy while the source is read, and every exit from this branch
				// clears it again.
				m_monitor.setBusy( true);
				BulkEmailServerRemoteStream stream;
				BulkEmailServerStreamAdapter adapter;
				String code = "";

				try
				{
					// The job's path is turned into a file URL on the server, and its content is
					// read as UTF-8 text.
					stream = m_monitor.getServerInterface().getServerStream( "file:///" + j.getJobPath());
					adapter = new BulkEmailServerStreamAdapter( stream);
					code = BulkEmailUtils.getStreamString( adapter, "UTF-8");
				}
				catch( Exception re )
				{
					m_monitor.setBusy( false);
					EmailServerClientUtils.postExceptionDialog( this, re);
					return;
				}

				// The caret goes back to 0 so the preview opens at the top of the code instead of
				// following the inserted text.
				editPanel.getEditorPane().setText( code);
				editPanel.getEditorPane().setCaretPosition( 0);
				editPanel.getEditorPane().setEnabled( true);

				editTitle.setTitle( EmailServerClientUtils.formatMessage( "SourceCodeFor.txt", j.getJobDesc()));
				// Hiding and showing the panel forces a repaint, so the changed border title
				// appears.
				editPanel.setVisible( false);
				editPanel.setVisible( true);

				m_monitor.setBusy( false);

				removeButton.setEnabled( true);
				modifyButton.setEnabled( true);
				renameButton.setEnabled( true);
				editPanel.setEnabled( true);
			}
			else
			{
				// A category node clears and disables the preview and restores the no-selection
				// title.
				editPanel.setEnabled( false);
				editPanel.getEditorPane().setEnabled( false);
				editPanel.getEditorPane().setText( "");
				editTitle.setTitle( m_props.getProperty( "NoJobSelected.txt"));
				editPanel.setVisible( false);
				editPanel.setVisible( true);
			}
		}
		catch( Exception e ) {}
	}

	/**
	 * Update the button states when the selection changes
	 */
	public void valueChanged( ListSelectionEvent e)
	{
		// Not reached through the tree; the registered tree listener is the TreeSelectionEvent
		// overload below, and both rerun setButtonStates.
		setButtonStates();
	}

	/**
	 * Stand-alone entry point that connects to a server and shows the manager dialog, disposing it
	 * only after OK.
	 */
	public static void main( String[] args )
	{
		try
		{
			BulkEmailServer besIface = BulkEmailClientConnectionFactory.getServerConnection("reports.example", "admin", "<password>", false);
			SASReportManagerDialog editorDialog = new SASReportManagerDialog( (JFrame)null, besIface, null, null);

			boolean okPressed = editorDialog.post();
			if ( !okPressed) return;

			editorDialog.dispose();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}


	/**
	 * The category nodes are built once and reused on every rebuild, so doAdd can recognise a
	 * selected category by identity.
	 */
	protected DefaultMutableTreeNode		groupNode = new DefaultMutableTreeNode( m_props.getProperty( "GroupReports.txt"));
	protected DefaultMutableTreeNode		broadcastNode = new DefaultMutableTreeNode( m_props.getProperty( "BroadcastReports.txt"));
	protected DefaultMutableTreeNode		batchNode = new DefaultMutableTreeNode( m_props.getProperty( "BatchJobs.txt"));
	protected DefaultMutableTreeNode		topNode = new DefaultMutableTreeNode( m_props.getProperty( "SASReports.txt"));
	protected DefaultMutableTreeNode		rssNode = new DefaultMutableTreeNode( m_props.getProperty( "RSSJobs.txt"));
	
	/**
	 * Update the values on the tree
	 */
	public void refresh()
	{
		// The fetch and rebuild are queued on the event thread, so calls from other threads return
		// at once.
		SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					try
					{
						// A failed fetch disables the tree and every button and leaves the old
						// tree and sasJobs as they were.
						sasJobs = SASOOBAdapter.getAvailableJobs( m_monitor.getServerInterface(), null);

						reportTree.setEnabled( true);
						addButton.setEnabled( true);
						removeButton.setEnabled( false);
						modifyButton.setEnabled( false);
						renameButton.setEnabled( false);
					}
					catch( Exception e)
					{
						reportTree.setEnabled( false);
						addButton.setEnabled( false);
						removeButton.setEnabled( false);
						modifyButton.setEnabled( false);
						renameButton.setEnabled( false);
						
						return;
					}

					// The selection is restored by row number, not by node: if row 4 was selected,
					// row 4 of the rebuilt, fully expanded tree is selected afterwards, even if
					// jobs were added or removed above it.
					int pos = reportTree.getLeadSelectionRow();
					populateTreeImmediate();
					if ( pos != -1 )
					{
						TreePath tp = reportTree.getPathForRow( pos);
						reportTree.setSelectionPath( tp);
					}
				}
			}
		);
	}

	protected void populateTreeImmediate()
	{
		// 1. Clear the list
		topNode.removeAllChildren();
		groupNode.removeAllChildren();
		broadcastNode.removeAllChildren();
		batchNode.removeAllChildren();
		rssNode.removeAllChildren();

		// removeAllChildren on the root detached the category nodes, so they are added back below,
		// and a new model is set so the tree drops its cached rows.
		javax.swing.tree.TreeModel treeModel = new javax.swing.tree.DefaultTreeModel( topNode);
		reportTree.setModel( treeModel);

		try
		{
			// 2. Populate the items...
			topNode.add( groupNode);
			topNode.add( broadcastNode);
			topNode.add( batchNode);
			topNode.add( rssNode);

			// Jobs whose type matches none of the four categories are left out of the tree.
			for( int i = 0; i < sasJobs.size(); i++)
			{
				SASOOBAdapterJob job = (SASOOBAdapterJob)sasJobs.get( i);
				DefaultMutableTreeNode node = new DefaultMutableTreeNode( job);

				if ( job.getJobType().equalsIgnoreCase( "broadcast"))
				{
					broadcastNode.add( node);
				}
				else if ( job.getJobType().equalsIgnoreCase( "group"))
				{
					groupNode.add( node);
				}
				else if ( job.getJobType().equalsIgnoreCase( "batch"))
				{
					batchNode.add( node);
				}
				else if ( job.getJobType().equalsIgnoreCase( "rss"))
				{
					rssNode.add( node);
				}
			}
			// Every category opens, so all jobs show as visible rows and the row-based reselection
			// in refresh counts them.
			expandAll( reportTree, true);
		}
		catch( Exception e ) { e.printStackTrace(); }
	}


	/**
	 * Starts the recursive walk at the model root with a one-element path.
	 */
	public void expandAll( JTree tree, boolean expand)
	{
		javax.swing.tree.TreeNode root = (javax.swing.tree.TreeNode)tree.getModel().getRoot();

		// Traverse tree from root
		expandAll( tree, new TreePath( root), expand);
	}

	/**
	 * Depth-first walk that extends the path one child at a time and expands or collapses each
	 * node only after its children.
	 */
	private void expandAll( JTree tree, TreePath parent, boolean expand)
	{
		// Traverse children

		javax.swing.tree.TreeNode node = (javax.swing.tree.TreeNode)parent.getLastPathComponent();
		// A leaf yields an empty enumeration, so the recursion stops there.
		if ( node.getChildCount() >= 0 )
		{
			Enumeration e = node.children();
			while ( e.hasMoreElements() )
			{
				javax.swing.tree.TreeNode n = (javax.swing.tree.TreeNode)e.nextElement();
				TreePath path = parent.pathByAddingChild( n);
				expandAll( tree, path, expand);
			}
		}

		// Expansion or collapse must be done bottom-up
		if ( expand) tree.expandPath( parent);
		else tree.collapsePath( parent);
	}

	/**
	 * Registered in initPanel; each tree selection change reloads the preview and button states.
	 */
	public void valueChanged( javax.swing.event.TreeSelectionEvent e)
	{
		setButtonStates();
  	}

	
	/**
	 * Chooses icons by user object: category labels are Strings, everything else is treated as a
	 * job.
	 */
	class MyRenderer extends DefaultTreeCellRenderer
	{
		private static final long serialVersionUID = 1L;
		// Custom icons for the tree nodes

		ImageIcon			folder = null;
		ImageIcon			report = null;
		ImageIcon			greport = null;
		ImageIcon			breport = null;
  
		/**
		 * Each icon is loaded through XMLUtility.urlFromFile; a failure throws out of the
		 * constructor and is caught in initPanel.
		 */
		public MyRenderer() throws Exception
		{
			folder =  new ImageIcon(XMLUtility.urlFromFile( "com/ralnoro/email/client/res/ReportFolder.gif"));
			report =  new ImageIcon(XMLUtility.urlFromFile( "com/ralnoro/email/client/res/Report.gif"));
			greport =  new ImageIcon(XMLUtility.urlFromFile( "com/ralnoro/email/client/res/GroupReport.gif"));
			breport =  new ImageIcon(XMLUtility.urlFromFile( "com/ralnoro/email/client/res/BatchReport.gif"));
			// These defaults are replaced in getTreeCellRendererComponent; they matter only where
			// that method does not set an icon.
			setLeafIcon( report);
			setClosedIcon( folder);
			setOpenIcon( folder);
		}

		public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,  boolean hasFocus)
		{
			// The superclass sets text, colors and default icons first; the setIcon calls below
			// then replace the icon.
			super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus);

			DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;

			if ( node.getUserObject() instanceof String)
			{
				setIcon( folder);
			}
			else
			{
				SASOOBAdapterJob job = (SASOOBAdapterJob)node.getUserObject();

				// Group and batch jobs get their own icons; broadcast and RSS jobs share the plain
				// report icon.
				if ( job.getJobType().equalsIgnoreCase( "group"))
				{
					setIcon( greport);
				}
				else if ( job.getJobType().equalsIgnoreCase( "batch"))
				{
					setIcon( breport);
				}
				else
				{
					setIcon( report);
				}
			}

			return this;
		}
	}
	
	
}
