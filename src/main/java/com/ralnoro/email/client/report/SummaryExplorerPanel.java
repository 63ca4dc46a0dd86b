/*
 * Shows HTML summary reports of an email sending history, with a tree of named summary views on
 * one side and the rendered report on the other. The constructor fetches the report last chosen,
 * which is stored under the lastReport preference. It then builds the tree from the viewer's
 * summary list and creates two copies of the report panel: browser canvas panels or plain summary
 * panels, depending on the browser preference and on whether the canvas classes load. Selecting a
 * tree node fetches that view's HTML into the shared html field and pushes it into both copies; a
 * null html field is what forces a new fetch. Long fetches and edit preparation run through a
 * ProgressDialog, which calls refreshReport, editReportImmediate or refreshDeferred by name, and
 * the print, clipboard and similar actions are forwarded to whichever copy is on screen.
 */
package com.ralnoro.email.client.report;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.EmailSummaryView;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.common.browser.BrowserUtils;
import com.ralnoro.visuals.common.browser.ExplorerCanvas;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLHelpEvent;
import com.ralnoro.visuals.util.XMLHelpListener;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.visuals.util.XMLVisualException;
import com.ralnoro.workspace.WorkspaceUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SummaryExplorerPanel extends JPanel
    implements TreeSelectionListener, XMLCommandListener, MouseListener, ComponentListener, XMLHelpListener, FocusListener
{
	
    private static final long serialVersionUID = 1L;
    
	/**
	 * Holds the tree on the left and the first report copy on the right; it is a child of this
	 * panel only while the explorer view is on.
	 */
	private JSplitPane splitPane;
    /**
     * True when the browser preference is the Internet Explorer setting; the constructor clears it
     * if the canvas panels fail to link or load, and every later choice between canvas and plain
     * panels reads it.
     */
    private boolean explorerStyle = BrowserUtils.getBrowserPreference() == BrowserUtils.INTERNET_EXPLORER;
    /**
     * Copy 1 lives in the split pane and copy 2 is placed directly in this panel; summaryPanel
     * points at the copy currently shown, and the forwarding methods act on it. Two copies exist
     * because a Swing component can have only one parent.
     */
    private SummaryPanel summaryPanel1, summaryPanel2, summaryPanel;
    /**
     * Same pairing as the summary panels, used when explorerStyle holds; these stay null
     * otherwise.
     */
    private SummaryCanvasPanel explorerPanel1, explorerPanel2, explorerPanel;
    private JScrollPane leftsideView;
    private JTree tree;
    private DefaultMutableTreeNode top = null;
	private NodeInfo root_userdata = null;
    private Properties m_props = EmailServerClientUtils.getProperties();
	/**
	 * Static, so all instances share it; its lastReport key remembers the last loaded view across
	 * sessions and is read by the constructor, getLastSelectedReport and the refresh methods.
	 */
	public static Preferences m_prefs = Preferences.userNodeForPackage(ReportViewer.class);
	/**
	 * False means copy 2 is shown alone, which matches the layout the constructor builds.
	 */
	private boolean explorerView = false;
	private MyPopupMenu popup = null;
    private MyPopupMenu root_popup = null;
	/**
	 * Cache of the last fetched summary HTML; getSummaryHtml fetches only while this is null, so
	 * callers that want fresh data set it to null first.
	 */
	protected String html = null;
	private ReportViewer rv = null;
	private BulkEmailServer emailServer = null;
    private String moniker = "";
	/**
	 * The most recent progress operation; isOperationStillRunning is checked on it before a new
	 * one is started.
	 */
	private ProgressDialog m_OpRequestUI = null;
	/**
	 * While true, valueChanged ignores selection changes, so moving the selection for a context
	 * menu does not load a report.
	 */
	private boolean m_silent = false;
    private boolean m_post_progress = true;
	/**
	 * Set at the end of the constructor; setExplorerView refreshes only after this.
	 */
	private boolean initDone = false;
	
    public SummaryExplorerPanel(ReportViewer rv, BulkEmailServer emailServer, String moniker) throws Exception {
		this.rv = rv;
        this.moniker = moniker;
	    this.emailServer = emailServer;
		
		// Create the root node
		String report = m_prefs.get("lastReport", "Default");
		// A stored name that no longer exists falls back to Default.
		if( !rv.reportExists(report) )
			report = "Default";
		rv.setSelectedSummaryMenuItem(report);
		// html is still null here, so this fetches the page and the panels below are created with
		// content.
		getReportInfo(moniker, report);
		String rvalue  = m_props.getProperty("SummaryTypes.txt");
		root_userdata = new NodeInfo(rvalue);
		top = new DefaultMutableTreeNode(root_userdata);

		if(explorerStyle)
		{
		   	// On link or class loading errors fall back to the plain summary panels.
			try
            {
    	        // Both constructors may throw linkage errors when the canvas cannot be loaded;
    	        // either error switches to plain panels below.
    	        explorerPanel1 = new SummaryCanvasPanel(rv, html, emailServer, moniker);
                explorerPanel2 = new SummaryCanvasPanel(rv, html, emailServer, moniker);
                // Copy 2 is the current one at first, because explorerView starts false.
                explorerPanel = explorerPanel2;
            }
            catch(UnsatisfiedLinkError le)
            {
                le.printStackTrace();
                explorerStyle = false;
            }
            catch(NoClassDefFoundError ce)
            {
                ce.printStackTrace();
                explorerStyle = false;
            }
		}

        // Also reached when the canvas panels failed to load, since explorerStyle was cleared
        // above.
        if( !explorerStyle )
        {
            summaryPanel1 = new SummaryPanel(rv, html, emailServer, moniker);
            summaryPanel2 = new SummaryPanel(rv, html, emailServer, moniker);
            summaryPanel = summaryPanel2; 
        }

        // Populate the trees.
        populateTree();
		
		// Create the tree
		tree = new JTree(top);
		// The root row is selected before the selection listener is attached, so no report load is
		// triggered by it.
		setTreeProperties(this.tree);
		tree.addComponentListener(this);
		 // Set the icons for the tree nodes.
        try{
	        // If either icon cannot be found, the exception is caught below and the tree keeps the
	        // default renderer.
	        ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/HTMLFile.gif"));
	        ImageIcon ic2 = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/bouncemgr/res/BulkEmailFolderOpen.gif"));
	        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
	        renderer.setLeafIcon(ic);
            renderer.setClosedIcon(ic);
            renderer.setOpenIcon(ic2);
	        tree.setCellRenderer(renderer);
        }
        catch(Exception e)
        {
        	 // fail silently. Default rendering will take place, that's ok.
		}
        
        leftsideView = new JScrollPane(this.tree);
        leftsideView.getHorizontalScrollBar().setFocusable(false); //a11y
        leftsideView.getVerticalScrollBar().setFocusable(false); //a11y

		// If building the node popup fails, an error dialog is shown and popup stays null, which
		// makes displayMenu return at once.
		try {
			popup  = new MyPopupMenu("com/ralnoro/email/client/res/ReportNodePopup.xml",
														 "com/ralnoro/email/client/res/",
														 "com/ralnoro/email/client/res/", 0);
			popup.addCommandListener(this);
			popup.addHelpListener(this);
			tree.addMouseListener(this);
			EmailServerClientUtils.setLookAndFeel(popup);
		}
		catch(Exception e) { EmailServerClientUtils.postExceptionDialog(this, e); }
		
		try {
			// Shown instead of popup when the root node is right-clicked; its commands also arrive
			// at processCommand.
			root_popup  = new MyPopupMenu("com/ralnoro/email/client/res/ReportRootNodePopup.xml",
														 "com/ralnoro/email/client/res/",
														 "com/ralnoro/email/client/res/", 0);
			root_popup.addCommandListener(this);
			root_popup.addHelpListener(this);
			tree.addMouseListener(this);
			EmailServerClientUtils.setLookAndFeel(root_popup);
		}
		catch(Exception e) { EmailServerClientUtils.postExceptionDialog(this, e); }
    	
        // Create the split pane
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setLeftComponent(leftsideView);
        if(explorerStyle)
        	splitPane.setRightComponent(explorerPanel1);
        else
        	splitPane.setRightComponent(summaryPanel1);
        // A zero minimum size lets the divider be dragged to either edge; the cast is guarded in
        // case a side is not a JComponent.
        try
        {
            ((JComponent)splitPane.getLeftComponent()).setMinimumSize(new Dimension(0, 0));
            ((JComponent)splitPane.getRightComponent()).setMinimumSize(new Dimension(0, 0));
        }
        catch(ClassCastException cce) { }
        // The tree starts 200 pixels wide inside a 600 by 600 preferred area.
        splitPane.setDividerLocation(200);
        splitPane.setPreferredSize(new Dimension(600, 600));
        
        // Place the split pane in the top level panel
        GridBagConstraints c = new GridBagConstraints();
        this.setLayout(new GridBagLayout());
        // Fill BOTH with weights of 1 makes the single child take the whole panel; setExplorerView
        // repeats these constraints when it swaps children.
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(0, 0, 0, 0);
        c.anchor = GridBagConstraints.SOUTH;
        if(explorerStyle)
         	 add(explorerPanel2, c);
        else
           	 add(summaryPanel2, c);

		// Now select the proper report based on the prefs
        selectMatch(report);
 
        // Initialize the enabled state of the Summary Views menu items. Default can't be removed or renamed.
		if(report.equalsIgnoreCase("Default"))
        {
			rv.setRemoveSummaryViewMenuItem(false);
			rv.setRenameSummaryViewMenuItem(false);
			// The node popup's items follow the same rule as the viewer's menu.
			setRemoveSummaryViewMenuItem(false);
			setEditSummaryViewMenuItem(false);
            setRenameSummaryViewMenuItem(false);
        }
        else
        {	
			rv.setRenameSummaryViewMenuItem(true);
			rv.setRemoveSummaryViewMenuItem(true);
			setRemoveSummaryViewMenuItem(true);
			setEditSummaryViewMenuItem(true);
            setRenameSummaryViewMenuItem(true);
        }   
		// From here on, setExplorerView may trigger a refresh.
		initDone = true;
    }
	
	/**
	 * Swaps between the split pane (tree plus copy 1) and copy 2 alone, and repoints summaryPanel
	 * and explorerPanel at the copy that will be visible. Example: called with true while
	 * explorerView is false, it removes copy 2, makes copy 1 current and adds the split pane; a
	 * second call with true returns at once, so the same child is never added twice.
	 */
	public void setExplorerView(boolean explorerViewOn, boolean refresh)
	{
		GridBagConstraints c = new GridBagConstraints();
		
		if(explorerView == explorerViewOn)
			return;
		
		if( explorerViewOn )
		{
			if(explorerStyle)
				remove(explorerPanel);
			else
				remove(summaryPanel);
			summaryPanel = summaryPanel1;
			explorerPanel = explorerPanel1;
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(0, 0, 0, 0);
			c.anchor = GridBagConstraints.SOUTH;
			add(splitPane, c );
		}
		else
		{
			remove(splitPane);
			summaryPanel = summaryPanel2;
			explorerPanel = explorerPanel2;
			
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(0, 0, 0, 0);
			c.anchor = GridBagConstraints.SOUTH;
			if(explorerStyle)
	        	add(explorerPanel, c);
			else
		        add(summaryPanel, c);
		}
		// Rebuilds the look and layout after the child swap.
		updateUI();
		// Skipped during construction and for plain panels; with canvas panels and refresh set,
		// the report is fetched again through refresh.
		if( explorerStyle && refresh && initDone )
			refresh();
		
		explorerView = explorerViewOn;
	}
	
	public boolean getExplorerView()
	{
		return explorerView;
	}
	
	// Create the nodes in the tree, one per summary view.
	private void populateTree()
	{
		// Clearing first keeps repeated calls from duplicating nodes.
		top.removeAllChildren();
		
		// One child per entry, in list order; each element must be an EmailSummaryView, or the
		// cast fails.
		Vector summaryList = rv.getSummaryList();
		for (int j = 0; j < summaryList.size(); j++) 
		{
            EmailSummaryView ev = (EmailSummaryView)summaryList.get(j);
			NodeInfo userdata = new NodeInfo( ev );
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(userdata);
		  	top.add(node);
		}
    }
	
	// TreeSelectionListener methods.
	public void valueChanged(TreeSelectionEvent e)
	{
		DefaultMutableTreeNode node = null;
		// Single selection mode is set in setTreeProperties, so this is the only selected node.
		node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();  
		if (node == null)
			return;
		 
  		// The root carries no view, so selecting it loads nothing and leaves the menu items as
  		// they were.
  		if( node == top)
    	  	return;
		
		if (m_silent)
        	return;
            
		NodeInfo nodeInfo = (NodeInfo)node.getUserObject();
        if (nodeInfo != null)
        {
        	EmailSummaryView vd = nodeInfo.getSummaryView();
			java.awt.Frame f = WorkspaceUtil.getParentFrame(this);
            // Only one ProgressDialog operation runs at a time. If one is still running, or no
            // parent frame is found, or progress posting is off, the report loads directly on this
            // thread. This branch also clears html, so the selected report is fetched.
            if( m_post_progress && f != null && (m_OpRequestUI==null || !m_OpRequestUI.isOperationStillRunning()) )
			{
				html = null;
				String msg = EmailServerClientUtils.formatMessage("SummaryProgress.txt", vd.getPrintableName());
				String tit = m_props.getProperty("SummaryProgressTitle.txt");
				m_OpRequestUI = new ProgressDialog( WorkspaceUtil.getParentFrame(this), msg );
				m_OpRequestUI.setTitle( tit );
				// The cancel dialog appears only if the operation is still running after 333
				// milliseconds.
				m_OpRequestUI.setDelayBeforeProgressCancelDialog(333);
				Object[] plist = new Object[1];
				plist[0] = new ViewWrapper(vd);
				// The dialog calls refreshReport by name with plist as its argument list, so the
				// method name and its single ViewWrapper parameter must stay in step with this
				// call.
				m_OpRequestUI.exec(this, "refreshReport", plist);
			}
			else
			{
				html = null;
				refreshReport(new ViewWrapper(vd));
			}
			// Stores the internal name, while the menu selection below and the template lookups
			// use names from the view as shown.
			m_prefs.put("lastReport", vd.getName());	
			
			// Enable the view menu items and dynamic popup items based on the selected node.
			if( !vd.getName().equalsIgnoreCase("Default") && node != top)
			{
				rv.setRemoveSummaryViewMenuItem(true);
				rv.setRenameSummaryViewMenuItem(true);
				rv.setEditSummaryViewMenuItem(true);
			}
			else
			{
				rv.setRemoveSummaryViewMenuItem(false);
				rv.setRenameSummaryViewMenuItem(false);
				rv.setEditSummaryViewMenuItem(false);
			}
			rv.setSelectedSummaryMenuItem( vd.getName() );
        }
	}
	
	/**
	 * Reads the preference rather than the tree, so it returns the view last loaded, or Default if
	 * none was stored.
	 */
	public String getLastSelectedReport()
	{
		return m_prefs.get("lastReport", "Default");
	}
	
	/**
	 * When a progress operation is still running, prepares the editor directly on this thread with
	 * no dialog. Otherwise it starts a new ProgressDialog that calls editReportImmediate by name,
	 * passing the dialog itself and the report name so the dialog can be closed before the editor
	 * opens.
	 */
	public void editReport(String report)
	{
		if( m_OpRequestUI!=null && m_OpRequestUI.isOperationStillRunning() )
			editReportImmediate(null, report);
		else
		{
			String msg = EmailServerClientUtils.formatMessage("EditPrepareProgress.txt", report);
			String tit = m_props.getProperty("EditPrepareProgressTitle.txt");
			m_OpRequestUI = new ProgressDialog( WorkspaceUtil.getParentFrame(this), msg);
			m_OpRequestUI.setTitle(tit);
			m_OpRequestUI.setDelayBeforeProgressCancelDialog(333);
			Object[] plist = new Object[2];
			plist[0] = m_OpRequestUI; 
			plist[1] = report; 
			m_OpRequestUI.exec(this, "editReportImmediate", plist);
		}
	}
	
	public void editSelectedReport()
	{
		editReport( getLastSelectedReport() );
	}
	
	/**
	 * Looks up the view by printable name, ignoring case, in the list the server returns; a null
	 * name, no match or a failed lookup falls back to the view of the selected tree node. It then
	 * downloads the history XML and the view's XSL template, opens a SummaryEditorFrame on them
	 * and iconifies the report viewer.
	 */
	public void editReportImmediate(ProgressDialog pdlg, String report)
	{
		EmailSummaryView summaryView = null;
		
        try
		{
			if(report != null)
			{
	        	Vector vlist = rv.getServer().getSummaryViews();
	        	// The loop stops at the first match, so duplicate names resolve to the earliest
	        	// entry.
	        	for(int i=0; i < vlist.size() && summaryView==null; i++)
				{
		        	EmailSummaryView pvd = (EmailSummaryView)vlist.get(i);
		        	if(pvd.getPrintableName().equalsIgnoreCase(report))
                	{
                    	summaryView = pvd;
                	}
	        	}
			}
		}
		catch(Exception e2)	{ }
        
		if(summaryView == null)
        {
        	// Map the selected menu item to the node in the tree.
            // Get the selected node in the tree
            TreePath tp = tree.getSelectionPath();
            // With no match and no selection there is nothing to edit.
            if(tp == null)
				return;
			
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)tp.getLastPathComponent();
            if(node == null)
				return;
			
            // Get the summary view of the node.
            NodeInfo userData = (NodeInfo)node.getUserObject();
            summaryView = userData.getSummaryView();
        }
		
		try
		{
			// Both strings stay empty when the server returns no stream, and the editor then opens
			// with empty content.
			String xsl = "", xml = "";
			com.ralnoro.email.rmi.BulkEmailServerRemoteStream xmlStream = emailServer.getHistoryXML(moniker);

			if (xmlStream != null) {
				ByteArrayOutputStream copy = new ByteArrayOutputStream();
				BulkEmailUtils.copyStream(new BulkEmailServerStreamAdapter(xmlStream), copy);
				xml = new String(copy.toByteArray(), "UTF-8");
			}

			report = summaryView.getPrintableName(); // the template is looked up by the printable name
			
			com.ralnoro.email.rmi.BulkEmailServerRemoteStream xslStream = emailServer.getSummaryTemplate(report);
			if (xslStream != null) {
				ByteArrayOutputStream copy = new ByteArrayOutputStream();
				BulkEmailUtils.copyStream(new BulkEmailServerStreamAdapter(xslStream), copy);
				xsl = new String(copy.toByteArray(), "UTF-8");
			}
			
			// create the frame.
			SummaryEditorFrame viewer = new SummaryEditorFrame(emailServer, summaryView, xml, xsl);

			// Only the ProgressDialog path passes a dialog; it is closed before the editor frame
			// appears.
			if( pdlg != null )
				pdlg.dispose();

			// The frame is made visible from a separate thread, so this method returns without
			// waiting for it.
			FrameThread ft = new FrameThread(viewer);
			ft.start();
		}
		catch(Exception e) { EmailServerClientUtils.postExceptionDialog(this, e); return; }
        // This runs only when the editor was built.
        rv.setExtendedState(Frame.ICONIFIED);
	}
	
	public void renameSelectedSummary()
	{
		renameSummary(null);
	}
	
	public void removeSelectedReport()
	{
		removeReport(null);
	}
	
	/**
	 * Resolves the view as editReportImmediate does, but searches the viewer's local summary list.
	 * It then asks for confirmation and removes the view on the server only on Yes; closing the
	 * dialog returns CLOSED_OPTION, which is treated like No.
	 */
	public void removeReport(String report)
	{
		EmailSummaryView vd = null;
		html = null;
		
		// the cached html is reset since a report is being deleted
		if( report != null )
		{
	        Vector vlist = rv.getSummaryList();
	        for(int i=0; i < vlist.size() && vd==null; i++)
			{
		        EmailSummaryView pvd = (EmailSummaryView)vlist.get(i);
	            if(pvd.getPrintableName().equalsIgnoreCase(report))
                {
	                vd = pvd;
                }
	        }
		}
		
        if(vd == null)
        {
        	// Map the selected menu item to the node in the tree.
            // Get the selected node in the tree
            TreePath tp = tree.getSelectionPath();
            if(tp == null)
				return;
            DefaultMutableTreeNode deleteNode = (DefaultMutableTreeNode)tp.getLastPathComponent();
            if(deleteNode == null)
				return;
            // Get the summary view of the node.
            NodeInfo userData = (NodeInfo)deleteNode.getUserObject();
            vd = userData.getSummaryView();
        }
		
        // Button labels come from the client properties; the first, Yes, is the default.
        Object[] options = { new String(m_props.getProperty("Yes.txt")), new String(m_props.getProperty("No.txt")) };
        int n = JOptionPane.showOptionDialog(this,
				 EmailServerClientUtils.formatMessage("DeleteSummaryVerify.txt", vd.getPrintableName() ), 
				 m_props.getProperty("DeleteSummary.txt"),
				 JOptionPane.YES_NO_OPTION,
				 JOptionPane.QUESTION_MESSAGE,
				 null,     //don't use a custom Icon
				 options,  //the titles of buttons
				 options[0]); //default button title
        if (n == JOptionPane.YES_OPTION)
		{
			try
			{
		        emailServer.removeSummaryView(vd);
			}
			catch (Exception e) { EmailServerClientUtils.postExceptionDialog(this, e); }
		}
	}
	
	/**
	 * Resolves the target like removeReport, by printable name first and by the selected node
	 * otherwise, then posts a RenameSummaryDialog given the current list of views.
	 */
	public void renameSummary(String report)
	{
		EmailSummaryView vd = null;
		
		if( report != null )
		{
	        Vector vlist = rv.getSummaryList();
	        for(int i=0; i < vlist.size() && vd==null; i++)
			{
		        EmailSummaryView pvd = (EmailSummaryView)vlist.get(i);
                if(pvd.getPrintableName().equalsIgnoreCase(report))
                {
	                vd = pvd;
                }
	        }
		}
		
		if (vd == null)
        {
        	// Map the selected menu item to the node in the tree.
            // Get the selected node in the tree
            TreePath tp = tree.getSelectionPath();
            if(tp == null)
				return;
            DefaultMutableTreeNode deleteNode = (DefaultMutableTreeNode)tp.getLastPathComponent();
            if(deleteNode == null)
				return;
            // Get the summary view of the node.
            NodeInfo userData = (NodeInfo)deleteNode.getUserObject();
            vd = userData.getSummaryView();
        }
			
		RenameSummaryDialog renameDialog = new RenameSummaryDialog(rv, vd, emailServer, rv.getSummaryList());
		renameDialog.post();
	}
	
		
	// This method is called when a summary view has been changed in any way. It rebuilds the tree.
	public void updateExplorer(Vector summaryList)
	{
		// Children are rebuilt from rv.getSummaryList(), and the model reload tells the JTree its
		// nodes were replaced.
		populateTree();
		refreshTree(tree);
	}
	
	public void selectMatch(String viewToSelect)
	{
	    recurseMatchSearch(top, viewToSelect);
	}
	
	/**
	 * Depth-first search in child order; the first matching node is selected, which fires
	 * valueChanged and so loads that view unless m_silent is set. Returns true once a match is
	 * selected so the callers stop; the node passed in is never tested itself, only its
	 * descendants.
	 */
	public boolean recurseMatchSearch(DefaultMutableTreeNode thisNode, String viewToSelect)
	{
		boolean done;
		DefaultMutableTreeNode tn;
	
	    for(int i=0; i < thisNode.getChildCount(); i++)
		{
	        tn = (DefaultMutableTreeNode)thisNode.getChildAt(i);
	        if( checkMatch( tn, viewToSelect ) )
			{
	            TreePath path = new TreePath( tn.getPath() );
	            tree.setSelectionPath(path);
	            return true;
	        }
			done = recurseMatchSearch(tn, viewToSelect);
			if(done)
				return true;
	    }
		return false;
	}
		
	/**
	 * Compares the text from NodeInfo.toString with the wanted name, ignoring case; nodes without
	 * user data never match. Example: a wanted name of Default matches a node whose text is
	 * DEFAULT.
	 */
	public boolean checkMatch(DefaultMutableTreeNode node, String viewToSelect)
	{
		NodeInfo userData = (NodeInfo)node.getUserObject();		
	    
		if(userData == null)
			return false;
		
	    try
		{
	    	// A null name throws here; the exception is shown in a dialog and the method returns
	    	// false.
	    	String view = viewToSelect.toString(); 
	    	String userDataView =  userData.toString();
	           
	        if(!view.equalsIgnoreCase(userDataView))
	            return false;
	    }
	    catch(Exception e) 
		{ 
			EmailServerClientUtils.postExceptionDialog(this, e);
			return false; 
		}
		return true;
	}
	
	 /**
	  * reload rebuilds the display from the model root after its children were replaced; the other
	  * calls make the tree lay out and repaint.
	  */
	 public void refreshTree(JTree tmpTree)
	 {
        ((DefaultTreeModel)tmpTree.getModel()).reload();
        tmpTree.treeDidChange();
        tmpTree.revalidate();
        tmpTree.repaint();
	 }
	
	 private void setTreeProperties(JTree tree)
	 {
		// Row 0 is the root.
		tree.setSelectionRow(0);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        //Listen for when the selection changes.
        tree.addTreeSelectionListener(this);
        tree.addMouseListener(this);
		tree.addFocusListener(this);
    }
	
	/**
	 * Carries the view as the single argument of refreshReport when the ProgressDialog calls that
	 * method by name.
	 */
	protected class ViewWrapper
	{
		EmailSummaryView m_vd;
		public ViewWrapper(EmailSummaryView vd)
		{
			m_vd = vd;
		}
		
		protected EmailSummaryView getVD()
		{
			return m_vd;
		}
	}

    /**
     * Marks the viewer busy, fetches the HTML for the view's internal name if html is null, and
     * pushes the same string into both copies of the report panel. A failed fetch is shown in a
     * dialog and the panels still get whatever html holds; the finally block clears the busy flag
     * on every path, including the early return for a null view.
     */
    public void refreshReport(ViewWrapper wrapper)
	{
		try {
            EmailSummaryView vd;
			rv.setBusy(true);
		
			vd = wrapper.getVD();
            if(vd == null)
                return;

            try {
                String report = vd.getName();
                getSummaryHtml(moniker, report);
            }
            catch(Exception ee )
            {
                EmailServerClientUtils.postExceptionDialog(this, ee);
            }

            if(explorerStyle)
            {
                explorerPanel1.refresh( html );
                explorerPanel2.refresh( html );
            }
            else
            {
                summaryPanel1.refresh( html );
                summaryPanel2.refresh( html );
            }
            
		} catch(Exception e) {
		} finally {
			rv.setBusy(false);
		}
	}
	
	/**
	 * Selects the node for this view, which loads it through valueChanged.
	 */
	public void updateExplorer(EmailSummaryView vd)
	{
		selectMatch( vd.getName() );
	}
	
	// XMLHelpListener
	public void displayHelp(XMLHelpEvent e) 
	{
	}
	
	public void unDisplayHelp(XMLHelpEvent e) 
	{
	}
	
	// MouseListener  Methods
	public void mouseClicked(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	/**
	 * Popup triggers arrive on press on some platforms and on release on others, so both handlers
	 * check isPopupTrigger.
	 */
	public void mousePressed(MouseEvent e) 
	{
	    if(e.isPopupTrigger()) 
	    { 
			displayMenu(e);
	    }
	}
	public void mouseReleased(MouseEvent e) 
	{
		if(e.isPopupTrigger())
		{ 
			displayMenu(e);
		}
	}
	
	/**
	 * Records the selection from before the click and the clicked node's text, silently moves the
	 * selection to the clicked row, then shows the root menu for the root and the node menu for
	 * other nodes. A click on empty space changes no selection and shows no menu; the saved path
	 * is put back when the node popup hides.
	 */
	public void displayMenu(MouseEvent e) 
	{
		if( popup == null )
			return;
		javax.swing.JTree tree = (javax.swing.JTree)e.getComponent();
		// setTreePath stores a path only when none is pending, and then also clears the stored
		// view so setView below can take the new one.
		popup.setTreePath(tree.getSelectionPath());
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		int selRow = tree.getRowForLocation(e.getX(), e.getY());
		if( path != null && path.getLastPathComponent() != null)
			popup.setView(path.getLastPathComponent().toString());
		// Silent so the row change below does not load the clicked view's report.
		m_silent = true; 
		if (selRow != -1)
			tree.setSelectionRow(selRow);
		if (path != null)
		{
			if (path.getLastPathComponent().equals(top))
				root_popup.show(e.getComponent(), e.getX(), e.getY());
			else
				popup.show(e.getComponent(), e.getX(), e.getY());
		}
		m_silent = false;
	}

	
	
	public void mouseExited(MouseEvent e) {}

	// XMLCommandListener
	public void processCommand(XMLCommandEvent e)
	{
		// Commands take their target from the view recorded in popup by displayMenu; a null view
		// makes the edit, remove and rename methods fall back to the selected node.
		if( e.getCommand().equals("_edit_summary_") )
			editReport(popup.getView());
		else if( e.getCommand().equals("_remove_summary_") )
			removeReport(popup.getView());
		else if( e.getCommand().equals("_add_summary_") )
			rv.addSummary();
		else if( e.getCommand().equals("_rename_summary_") )
			renameSummary(popup.getView());
	} 
	
	public void setRemoveSummaryViewMenuItem(boolean state)
	{
		if( popup != null )
			popup.setItemsState("remove_summary", state);
	}
	
	public void setRenameSummaryViewMenuItem(boolean state)
	{
		if( popup != null )
			popup.setItemsState("rename_summary", state);
	}
	
	public void setEditSummaryViewMenuItem(boolean state)
	{
		
	}
	
	// Unused Component Listener Methods
	public void componentResized(ComponentEvent e) {}
    public void componentMoved(ComponentEvent e) {}
	public void componentShown(ComponentEvent e) {}
    public void componentHidden(ComponentEvent e) {}   
    
    // Focus Listener Methods
    public void focusGained(FocusEvent e) {}
	public void focusLost(FocusEvent e) {}
	
	/**
	 * XML popup that also keeps the view name and the tree selection current when it was opened.
	 * The path is kept from the first setTreePath until the menu hides, and the view from the
	 * first setView after that, so later calls while a path is pending change neither.
	 */
	private class MyPopupMenu extends MuteXMLPopupMenu
	{
		private static final long serialVersionUID = 1L;
		TreePath m_path = null;
		String m_view = null;
		
		public MyPopupMenu(String xmlFile, String imagePath, String baseUrl, int flags) throws XMLVisualException
		{
			super(xmlFile, imagePath, baseUrl, flags);
		}
		
		public String getView() { return m_view; }
		
		public void setTreePath(TreePath path)
		{
			if( m_path==null )
			{
				m_view = null;		
				m_path = path;
			}
		}
		
		public void setView(String view)
		{
			if( m_view==null )
			{
				m_view = view;		
			}
		}
		
		/**
		 * When shown, enables or disables the remove and rename items depending on whether the
		 * view is Default. When hidden, puts the saved selection back without loading a report and
		 * clears the path, so the next opening records a new one.
		 */
		public void setVisible(boolean v)
		{
			if( v && m_view !=null)
			{
				if(m_view.equalsIgnoreCase("Default"))
        		{	
					SummaryExplorerPanel.this.setRemoveSummaryViewMenuItem(false);
					SummaryExplorerPanel.this.setRenameSummaryViewMenuItem(false);
					SummaryExplorerPanel.this.setEditSummaryViewMenuItem(false);
        		}
        		else
        		{	
					SummaryExplorerPanel.this.setRemoveSummaryViewMenuItem(true);
					SummaryExplorerPanel.this.setRenameSummaryViewMenuItem(true);
					SummaryExplorerPanel.this.setEditSummaryViewMenuItem(true);
        		}   
			}

			super.setVisible(v);

			if( !v && m_path != null)
			{
				try
				{
					m_silent = true; 
					tree.setSelectionPath(m_path);
					m_silent = false;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				m_path = null;
			}
		}
	}
	
	/**
	 * Shows the given frame from its own thread when started.
	 */
	private class FrameThread extends Thread
	{
		JFrame m_frame = null;
		
		public FrameThread(JFrame frame)
		{
			m_frame = frame;
		}
		
		public void run()
	    {
	    	m_frame.setVisible(true);
	    }
	}

    /**
     * Applies to both copies so either layout keeps the same settings.
     */
    public void savePreferences()
    {
        if(explorerStyle)
        {
            explorerPanel1.savePreferences();
            explorerPanel2.savePreferences();
        }
        else
        {
            summaryPanel1.savePreferences();
            summaryPanel2.savePreferences();
        }
    }
    
    /**
     * Both copies are reset, as with savePreferences.
     */
    public void reinit()
    {
        if(explorerStyle)
        {
            explorerPanel1.reinit();
            explorerPanel2.reinit();
        }
        else
        {
            summaryPanel1.reinit();
            summaryPanel2.reinit();
        }
        
    }
    
    /**
     * Acts only on the copy currently shown, as chosen by setExplorerView; copy, saveAsHtml and
     * the print, find, ie and email actions below route the same way.
     */
    public void selectAll()
    {
        if(explorerStyle)
        {
            explorerPanel.selectAll();
        }
        else
        {
            summaryPanel.selectAll();
        }

    }

    
    /**
     * Does nothing while html holds a page; otherwise downloads the summary for the default
     * locale, this moniker and the report name, and decodes the whole stream as UTF-8 into html.
     */
    private void getSummaryHtml(String moniker, String report) throws Exception
	 {
		 BulkEmailServerRemoteStream stream = null;

		 if( html != null )
			 return;

		 stream = emailServer.getHistorySummary(Locale.getDefault(), moniker, report);
		 ByteArrayOutputStream copy = new ByteArrayOutputStream();
		 BulkEmailUtils.copyStream(new BulkEmailServerStreamAdapter(stream), copy);
		 html = new String(copy.toByteArray(), "UTF-8");
	 }
	 
	 /**
	  * Used by the constructor and refreshDeferred; it fetches only when html is null.
	  */
	 private void getReportInfo(String moniker, String report) throws Exception
	 {
		 getSummaryHtml(moniker, report);
	 }
    
    public void copy()
    {
        if(explorerStyle)
            explorerPanel.copy();
        else
            summaryPanel.copy();
    }
    
    public void saveAsHtml()
    {
        if(explorerStyle)
            explorerPanel.saveAsHtml();
        else
            summaryPanel.saveAsHtml();
    }
    
    public void printDlg()
    {
        if(explorerStyle)
            explorerPanel.printDlg();
        else
            summaryPanel.printDlg();
    }

    public void pageSetupDlg()
    {
        if(explorerStyle)
            explorerPanel.pageSetupDlg();
        else
            summaryPanel.pageSetupDlg();
    }

    public void doPrintPreviewDlg(javax.swing.JFrame parent)
    {
        if(explorerStyle)
            explorerPanel.doPrintPreviewDlg(parent);
        else
            summaryPanel.doPrintPreviewDlg(parent);
    }
    
    public void find()
    {
        if(explorerStyle)
            explorerPanel.find();
        else
            summaryPanel.find();
    }

    public void ie()
    {
        if(explorerStyle)
            explorerPanel.ie();
        else
            summaryPanel.ie();
    }

    public void email()
    {
        if(explorerStyle)
            explorerPanel.email();
        else
            summaryPanel.email();
    }

    /**
     * Clears html and reloads the report named by the lastReport preference under a new
     * ProgressDialog, which calls refreshDeferred by name. If an operation is still running it
     * calls refreshDeferred directly and leaves html as it is, so the cached page is pushed to the
     * panels again without a fetch.
     */
    public void refresh()
    {
        if( m_OpRequestUI!=null && m_OpRequestUI.isOperationStillRunning() )
			refreshDeferred();
		else
		{
			html = null;
			String report = m_prefs.get("lastReport", "Default");
			String msg = EmailServerClientUtils.formatMessage("SummaryProgress.txt", report);
			String tit = m_props.getProperty("SummaryProgressTitle.txt");
			m_OpRequestUI = new ProgressDialog( WorkspaceUtil.getParentFrame(this), msg );
			m_OpRequestUI.setTitle( tit );
			m_OpRequestUI.setDelayBeforeProgressCancelDialog(333);
			m_OpRequestUI.exec(this, "refreshDeferred");
		}
    }

    /**
     * Takes the report name from preferences, not from the tree, so it reloads whatever
     * valueChanged last stored.
     */
    public void refreshDeferred()
    {
        String report = m_prefs.get("lastReport", "Default");
        
        try
        {
            getReportInfo(moniker, report);
        }
        catch( Exception e )
        {
            EmailServerClientUtils.postExceptionDialog(this, e);
        }
        // Both copies get the same html, even after a failed fetch.
        if(explorerStyle)
        {
            explorerPanel1.refresh( html );
            explorerPanel2.refresh( html );
        }
        else
        {
            summaryPanel1.refresh( html );
            summaryPanel2.refresh( html );
        }
    }    
	/**
	 * False makes valueChanged load reports on the calling thread without a progress dialog.
	 */
	public void setPostProgress(boolean v)
	{
		m_post_progress = v;
	}
    
    /**
     * Returns the canvas of the copy on screen; with plain panels explorerPanel is null and this
     * returns null.
     */
    public ExplorerCanvas getExplorerCanvas()
    {
        if(explorerPanel!=null)
            return explorerPanel.getCanvas();
        return null;
    }

    /**
     * Closes the canvases of both copies, skipping copies or canvases that are null; a linkage
     * error or exception is printed rather than passed on.
     */
    public void close()
    {
        try
        {
            ExplorerCanvas c;
            if(explorerPanel1!=null)
            {
                c = explorerPanel1.getCanvas();
                if(c!=null)
                    c.close();
            }
            if(explorerPanel2!=null)
            {
                c = explorerPanel2.getCanvas();
                if(c!=null)
                    c.close();
            }
        }
        catch(UnsatisfiedLinkError le)
        {
            le.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
