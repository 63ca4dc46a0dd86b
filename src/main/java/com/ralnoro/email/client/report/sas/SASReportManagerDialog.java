/*
 * Shows a modal dialog that lists the server's SAS adapter jobs in a tree, grouped under Group,
 * Broadcast, Batch and RSS category nodes, and lets the user add, edit, rename or remove them.
 * Both constructors first check that the server's adapter is available, then build the widgets,
 * set the button states and schedule refresh(), which fetches the job list and rebuilds the tree
 * on the Swing event thread. Button presses go through actionPerformed to the do* methods, which
 * call SASOOBAdapter against the server and then refresh. The current tree selection decides which
 * buttons are enabled and which report type is proposed when adding. Editing opens either an
 * in-process SASCodeEditor or an external process, and closes this dialog.
 */
package com.ralnoro.email.client.report.sas;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.SASOOBAdapter;
import com.ralnoro.email.client.SASOOBAdapterJob;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Implements the UI for managing SAS reports.  
 */
public class SASReportManagerDialog
        extends ClientDialog
        implements ActionListener, TreeSelectionListener {
	private static final long serialVersionUID = 1L;

    /**
     * Result returned by post(); it starts true and only the Escape handler sets it to false.
     */
    private boolean				okPressed				= true;
    private Component			m_parent				= null;
    private JPanel				mainPanel				= null;
    /**
     * Localized strings for every label and message; it is declared before the category node
     * fields so it is already set when their initializers read it.
     */
    private Properties			m_props					= EmailServerClientUtils.getProperties();
    private JScrollPane			scrolledPane			= null;
    private JTree				reportTree				= null;
    private JPanel				buttonPanel				= null;
    private JButton				okButton				= null;
    private JButton				addButton				= null;
    private JButton				removeButton			= null;
    private JButton				modifyButton			= null;
    private JButton				renameButton			= null;
    /**
     * Replaced by the server's job list on each refresh and read by populateTreeImmediate to fill
     * the category nodes.
     */
    private Vector				sasJobs					= new Vector();
    private BulkEmailServer		m_server				= null;
    /**
     * Group and broadcast given by the caller; doEdit uses them as the editor target and falls
     * back to server lookups when they are null.
     */
    private BulkEmailBroadcastGroup m_group				= null;
    private BulkEmailBroadcast	m_broadcast				= null;
    
    public SASReportManagerDialog(Dialog parent, BulkEmailServer besIface, BulkEmailBroadcast broadcast, BulkEmailBroadcastGroup group)
    throws Exception{
    	super(parent);
    	m_group = group;
    	m_broadcast = broadcast;
    	// The check runs before any widget is built, so an unavailable adapter fails construction
    	// with a localized message and no window is created.
    	if(!SASOOBAdapter.isOOBAdapterAvailable(besIface))
    		throw new Exception(m_props.getProperty("SASReportingNotEnabled.txt"));
    	
        m_parent = parent;
        m_server = besIface;
        setResizable(false);
        setModal(true);
        // Order matters: initWindow creates the buttons and tree that setButtonStates and refresh
        // use.
        initWindow();
        setButtonStates();
        // The tree is filled later on the event thread, so it is still empty when the constructor
        // returns.
        refresh();
    }
    
    public SASReportManagerDialog(Frame parent, BulkEmailServer besIface, BulkEmailBroadcast broadcast, BulkEmailBroadcastGroup group)
    throws Exception{
    	super(parent);
    	m_group = group;
    	m_broadcast = broadcast;
    	// Same availability check and setup order as the Dialog-parent constructor.
    	if(!SASOOBAdapter.isOOBAdapterAvailable(besIface))
    		throw new Exception(m_props.getProperty("SASReportingNotEnabled.txt"));
        m_parent = parent;
        m_server = besIface;
        setResizable(false);
        setModal(true);
        initWindow();
        setButtonStates();
        refresh();
    }

    private void initWindow() throws Exception {
        // Applied before any widget is created so the new components use that look and feel.
        EmailServerClientUtils.setLookAndFeel(this);
        mainPanel = new JPanel();
        Container contentPane = getContentPane();
        setWindowTitle();
        setSize(new Dimension(400, 240));
        // Centres on the parent; with a null parent, as in main, Swing centres the dialog on the
        // screen.
        setLocationRelativeTo(m_parent);
        
        reportTree = new JTree();
        scrolledPane = new JScrollPane(reportTree);
        scrolledPane.setPreferredSize(new Dimension(300, 120)); 
        
        buttonPanel = new JPanel();
        okButton = new JButton(m_props.getProperty("DoneOption.txt"));
        addButton = new JButton(m_props.getProperty("SMTP.Add.txt"));
        removeButton = new JButton(m_props.getProperty("SMTP.Remove.txt"));
        modifyButton = new JButton(m_props.getProperty("SMTP.Edit.txt"));
        renameButton = new JButton(m_props.getProperty("RenameDot.txt"));
        
        okButton.addActionListener(this);
        removeButton.addActionListener(this);
        addButton.addActionListener(this);
        modifyButton.addActionListener(this);
        renameButton.addActionListener(this);
        
        layoutWidgets();
        contentPane.add(mainPanel, BorderLayout.NORTH);
        reportTree.addTreeSelectionListener(this);
        // If any renderer icon fails to load the constructor throws, and the tree keeps its
        // default renderer.
        try{
        MyRenderer renderer = new MyRenderer();
        reportTree.setCellRenderer(renderer);
        }catch(Exception ee){}
        // Called after layout so the recursive walk reaches every child component and Escape works
        // whichever widget has focus.
        addKeyListeners(this, new cKeyHandler());
    }

    /**
     * Subclasses override this to layout their widgets as they wish.
     */
    protected void layoutWidgets(){
        // One constraints object is reused for every cell, so each block sets every field again to
        // avoid carrying over values from the previous widget.
        GridBagConstraints c		= new GridBagConstraints();
        int				row			= 0;
        c.weightx = 1.0;
        
        buttonPanel.setLayout(new GridBagLayout());
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets (5, 0, 5, 0);
        // Buttons are stacked one per row in column 0: add, edit, remove, rename, then done.
        buttonPanel.add(addButton, c);

        row++;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets (5, 0, 5, 0);
        buttonPanel.add(modifyButton, c);
        
        row++;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets (5, 0, 5, 0);
        buttonPanel.add(removeButton, c);

        row++;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets (5, 0, 5, 0);
        buttonPanel.add(renameButton, c);
        
        row++;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets (5, 0, 5, 0);
        buttonPanel.add(okButton, c);
        
        row = 0;     
        mainPanel.setLayout(new GridBagLayout());
        // The row counter restarts for mainPanel; the tree and the buttons share row 1, side by
        // side.
        row++;

        // A weightx of 10 against 1 for the button column gives almost all extra width to the
        // tree.
        c.weightx = 10.0;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets (10, 20, 10, 5);
        mainPanel.add(scrolledPane, c);
        
        c.weightx = 1.0;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.EAST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.VERTICAL;
        c.insets = new Insets (20, 5, 20, 20);
        mainPanel.add(buttonPanel, c);

    }

    private void setWindowTitle() {
        try {
            setTitle(m_props.getProperty("SASReportManager.txt"));
        } catch (Exception e) {
            // Just don't set the title...
        }
    }


    /**
     * Handle "OK".
     */
    public void doOK() {
        // Closing through Done reports true from post().
        okPressed = true;
        setVisible(false);
        dispose();
        // Called after dispose on both close paths, Done and Escape.
        EmailServerClientUtils.exitCheck();
    }

    /**
     * Define an inner class to handle the user pressing keys in the dialog
     */
    protected class cKeyHandler extends KeyAdapter {
        /**
         * When a key is pressed, this is called. Note that we get
         * a call for every key, including auto-repeats if the key
         * is held. We only care about the ones we explicitly trap.
         */
        public void keyPressed(KeyEvent e) {
            int eKeyCode = e.getKeyCode();
            switch (eKeyCode) {
            case KeyEvent.VK_ESCAPE:
                // Makes post() return false, so a caller can tell Escape from Done.
                okPressed = false;
                setVisible(false);
                dispose();
                EmailServerClientUtils.exitCheck();
                break;
            } // end of switch
        } 
    } 


    /**
     * Attach key listeners to all the widgets in the dialog,
     * including all subcomponents.
     */
    protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
        // Depth-first walk: each component gets the handler, and any component that is itself a
        // Container is searched in turn.
        Component		[] aComps = container.getComponents();
        int				nComps = aComps.length;
        
        for (int iComp = 0; iComp < nComps; iComp++) {
            aComps[iComp].addKeyListener(keyHandler);
            if (aComps[iComp] instanceof Container)
                addKeyListeners((Container)aComps[iComp], keyHandler);
        }
    }


    /**
     * Post the dialog and return the status.
     */
    public boolean post() {
        // The dialog is modal, so show() blocks until doOK or Escape hides it, and okPressed then
        // holds the outcome.
        show();
        return okPressed;
    }

    /**
     * Act on user command.
     */
    public void actionPerformed(ActionEvent e) {
	        // Dispatch compares the event source by identity against the five buttons built in
	        // initWindow.
	        if (e.getSource() == okButton) {
	        	doOK();
	        }else if(e.getSource() == renameButton){
				doRename();
			}else if(e.getSource() == removeButton){
				doRemove();
			}else if(e.getSource() == addButton){
				doAdd(e);
			}else if(e.getSource() == modifyButton){
			    doEdit(e);
			} else {
		        JOptionPane.showMessageDialog(this,
		                "Not implemented yet.",				
		                Utils.warningString(), 
		                JOptionPane.WARNING_MESSAGE);
		    } 
    } 

    public void doRename(){
		try{
			// With no selection getSelectionPath() is null and the NPE lands in the catch below;
			// setButtonStates keeps Rename disabled unless a job node is selected.
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)reportTree.getSelectionModel().getSelectionPath().getLastPathComponent();
			SASOOBAdapterJob job = (SASOOBAdapterJob)node.getUserObject();
			String oldName = job.getJob();
			Object[] possibilities = null;
			// Passing null possibilities gives a free-text field prefilled with the current job
			// name.
			String newName = (String) JOptionPane.showInputDialog(
			                    this,
			                    m_props.getProperty("NewName.txt"),
			                    m_props.getProperty("Rename.txt"), JOptionPane.PLAIN_MESSAGE, null, possibilities, oldName);
			// Null means the user cancelled; otherwise the name is trimmed, so "  Sales " becomes
			// "Sales".
			if(newName == null)
				return;
			else
				newName = newName.trim();
			// A name equal to the old one after trimming, or an empty name, leaves the server
			// untouched.
			if(oldName.equals(newName))
				return;
			if(newName != null && newName.length()>0)
			{
				SASOOBAdapter.renameAdapterJob(m_server, job, newName);
				// The tree is rebuilt so the renamed job shows its new label.
				refresh();
			}
		}catch(Exception ee){
			EmailServerClientUtils.postExceptionDialog(this,ee);
		}
	}
    
    public void doAdd(ActionEvent evt){
		try{
		    // Default report type proposed when nothing useful is selected.
		    String type = "broadcast";
		    try{
		        DefaultMutableTreeNode n = (DefaultMutableTreeNode)reportTree.getSelectionPath().getLastPathComponent();
		        // Category nodes are matched by identity, so a selected job under Group Reports
		        // proposes its own type "group", while the top node or Broadcast node proposes
		        // "broadcast".
		        if(n==topNode || n==broadcastNode)
		            type = "broadcast";
		        else if(n==groupNode)
		            type = "group";
		        else if(n==batchNode)
		            type = "batch";
		        else if(n==rssNode)
		            type = "rss";
		        else{
		            Object o = n.getUserObject();
		            if(o instanceof SASOOBAdapterJob){
		                SASOOBAdapterJob job = (SASOOBAdapterJob)o;
		                type = job.getJobType();
		            }
		        }
		    }catch(Exception e){}
		    NewSASReportDialog newDlg = new NewSASReportDialog(this, type);
			boolean ok = newDlg.post();
			if(ok){
				// The job is created on the server before any template is attached.
				SASOOBAdapterJob job = SASOOBAdapter.newAdapterJob(m_server,newDlg.getReportName(), newDlg.getReportType());
				BulkEmailServerRemoteStream stream = null;
				try{
				// Each known type gets its matching starter template from the server's config
				// folder; for any other type stream stays null and is passed on as null.
				if(job.getJobType().equalsIgnoreCase("broadcast"))
					stream = m_server.getServerStream("file:///!BULK_HOME/config/new_broadcast_report.sas");
				else if(job.getJobType().equalsIgnoreCase("group"))
					stream = m_server.getServerStream("file:///!BULK_HOME/config/new_group_report.sas");
				else if(job.getJobType().equalsIgnoreCase("batch"))
					stream = m_server.getServerStream("file:///!BULK_HOME/config/new_batch_job.sas");
				else if(job.getJobType().equalsIgnoreCase("rss"))
					stream = m_server.getServerStream("file:///!BULK_HOME/config/new_rss_job.sas");
				SASOOBAdapter.updateAdapterJob(m_server, job, stream);
				}
				catch(Exception ie){ EmailServerClientUtils.postExceptionDialog(this,ie);}
				// With auto-open, doEdit closes this dialog, so no refresh is needed on that path.
				if(newDlg.getAutoOpen())
					doEdit(job, evt);
				else refresh();
			}
		}catch(Exception ee){
		    EmailServerClientUtils.postExceptionDialog(this,ee);
		}
	}
    
    public void setBusy(boolean busy){
        Cursor c = null;
        // Clears the cursor before setting the requested one; a false argument leaves it cleared.
        Utils.setCursor(this, c);
        if(busy)
            c = new Cursor(Cursor.WAIT_CURSOR);
        else c = null;
        Utils.setCursor(this, c);
    }

    /**
     * Reads and discards the stream in 1024-byte chunks until end of stream, then closes it, so a
     * child process never blocks on a full output pipe.
     */
    static void drainStream(final InputStream in){
        Thread t = new Thread(new Runnable(){
            public void run(){
                try{
                    byte[] buf = new byte[1024];
                    while(in.read(buf) != -1){}
                }catch(Exception e){
                }finally{
                    try{ in.close(); }catch(Exception e){}
                }
            }
        });
        // A daemon thread does not keep the JVM alive after the client exits.
        t.setDaemon(true);
        t.start();
    }
    
	public void doEdit(ActionEvent evt){
		try{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)reportTree.getSelectionModel().getSelectionPath().getLastPathComponent();
			// The cast fails if a category node is selected; the error is only printed, and the
			// Edit button is disabled in that state anyway.
			SASOOBAdapterJob job = (SASOOBAdapterJob)node.getUserObject();
			doEdit(job, evt);
		}catch(Exception e){ e.printStackTrace(); }
	}
	
	
	public void doEdit(SASOOBAdapterJob job, ActionEvent evt){
	    try{
	        setBusy(true);
		// Group jobs edit against the group, every other type against the broadcast.
		Object target = m_broadcast;
		if(job.getJobType().equalsIgnoreCase("group"))
		    target = m_group;
			
			try{
			    // Fallbacks when the caller gave no target: the root group "//" for group jobs,
			    // the first RSS feed definition for RSS jobs (none if the list is empty), and a
			    // fixed broadcast moniker otherwise.
			    if(target == null){
			        if(job.getJobType().equalsIgnoreCase("group"))
			            target = m_server.getBroadcastGroup("//");
			        else if(job.getJobType().equalsIgnoreCase("rss")){
			        	Vector v = m_server.getRssFeedDefinitions();
				        if(v.size()>0)
				            target = v.get(0);
			        }
			        else
			            target = m_server.getBroadcast("Broadcast_1108665300405");
			    }
			    
			}catch(Exception e){ e.printStackTrace();}
		
	        File appHome = EmailServerClientUtils.getAppHome();   
			String ebExePath = EmailServerClientUtils.joinPath(appHome.getAbsolutePath(), "ebexe.cmd");
			File ebExeFile = new File(ebExePath);
			// Reads the JVM system property of that name, which is false when unset.
			boolean wa = Boolean.getBoolean("AdapterActiveXWorkAround");
			
			// Edit in process unless Shift is held and the external editor is available; otherwise launch the external editor
			if(!(evt == null) && (evt.getModifiers() & ActionEvent.SHIFT_MASK) <= 0 || wa || !ebExeFile.exists() || ServerProperties.getBoolean(m_server,"InProcessAdapterEdits"))
			{
				// A new editor is built only when getCodeEditor returns null; otherwise this
				// dialog just closes and the returned editor is brought to the front.
				SASCodeEditor editor = SASCodeEditor.getCodeEditor(job);
				if(editor == null)
				{
					dispose();
					editor = new SASCodeEditor(m_server, job,target);
					m_server.hold();
					// The editor is shown before init() is called on it.
					editor.show();
					editor.init();
				}else
					dispose();			
				editor.toFront();
			}else if(ebExeFile.exists() && (!ServerProperties.getBoolean(m_server,"InProcessAdapterEdits"))){
			    // The command is ebexe.cmd, the editor class name, then -server, -user, -password,
			    // -job and -type flags, followed by -moniker for a broadcast target or -path for a
			    // group target.
			    Vector cmd = new Vector();
			    cmd.add(ebExePath);
			    cmd.add("com.ralnoro.email.client.report.sas.SASCodeEditor");
			    cmd.add("-server");
			    // The server, user and password values come from getGroupReportURL called with
			    // index placeholders {0}, {1} and {2}.
			    cmd.add(m_server.getGroupReportURL("{0}", null));
			    cmd.add("-user");
			    cmd.add(m_server.getGroupReportURL("{1}", null));
			    cmd.add("-password");
			    cmd.add(m_server.getGroupReportURL("{2}", null));
			    cmd.add("-job");
			    cmd.add(job.getJob());
			    cmd.add("-type");
			    cmd.add(job.getJobType());
				if(target != null)
				{
					if(target instanceof BulkEmailBroadcast)
					{
						BulkEmailBroadcast b = (BulkEmailBroadcast)target;
						cmd.add("-moniker");
						cmd.add(b.getMoniker());
					}
					if(target instanceof BulkEmailBroadcastGroup)
					{
						BulkEmailBroadcastGroup g = (BulkEmailBroadcastGroup)target;
						String path = g.getGroupPath();
						cmd.add("-path");
						cmd.add(path);
					}
				}
				Process proc = Runtime.getRuntime().exec((String[])cmd.toArray(new String[cmd.size()]));
				// Closing the child's input straight away means it sees end of input rather than
				// waiting on this process.
				proc.getOutputStream().close();
				// Both output pipes are drained on their own threads so the child cannot stall on
				// a full buffer.
				drainStream(proc.getInputStream());
				drainStream(proc.getErrorStream());
				synchronized(this) 
				{
					try
					{
						// Holds this dialog open for up to three seconds after launch before
						// disposing it.
						wait(3000L);
					}
					catch(Exception e)
					{
					}
				}
				dispose();
				
	            // Only a JFrame parent is pushed back behind other windows.
	            if(m_parent instanceof JFrame){
	                JFrame f = (JFrame)m_parent;
	                f.toBack();
	            }
			}
			// The busy cursor is cleared on both the normal and the exception path.
			setBusy(false);
	    }catch(Exception ee){
	        setBusy(false);
	        EmailServerClientUtils.postExceptionDialog(this, ee);
		}
	}
	
	public void doRemove(){
		try{
		
			Object options[] = new Object[2];
			// Localized Yes and No labels replace the standard buttons, with No as the default
			// choice.
			options[0] = new String(m_props.getProperty("Yes.txt"));
			options[1] = new String(m_props.getProperty("No.txt"));
			
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)reportTree.getSelectionModel().getSelectionPath().getLastPathComponent();
			SASOOBAdapterJob job = (SASOOBAdapterJob)node.getUserObject();
			
			int n = JOptionPane.showOptionDialog(this,
					EmailServerClientUtils.formatMessage("RemoveIt.txt", job.getJob()), m_props.getProperty("RemoveTit.txt"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, options,options[1]);
			// showOptionDialog returns the index of the chosen option, so picking options[0] (Yes)
			// returns 0, which equals YES_OPTION.
			if(n == JOptionPane.YES_OPTION){
				SASOOBAdapter.deleteAdapterJob(m_server, job);
				refresh();
			}
		}catch(Exception ee){
		    EmailServerClientUtils.postExceptionDialog(this, ee);
		}
	}

	public void setButtonStates(){
		// Job actions start disabled and are enabled only when the selected node holds a
		// SASOOBAdapterJob; with no selection the lookup throws and the buttons stay disabled.
		removeButton.setEnabled(false);
		modifyButton.setEnabled(false);
		renameButton.setEnabled(false);
		try{
    		Object o = reportTree.getSelectionModel().getSelectionPath().getLastPathComponent();
    		DefaultMutableTreeNode n = (DefaultMutableTreeNode)o;
    		Object uo = n.getUserObject();
    		if(uo instanceof SASOOBAdapterJob){
    			removeButton.setEnabled(true);
    			modifyButton.setEnabled(true);
    			renameButton.setEnabled(true);
    		}
    	}catch(Exception e){}
	}

	public void valueChanged(ListSelectionEvent e) {
		// Runs the same button update as the tree selection listener.
		setButtonStates();
	}

	public static void main(String [] args){
        try{
            // Standalone entry point that connects to a server and opens the dialog with no
            // parent, broadcast or group, so doEdit would use its fallback targets.
            BulkEmailServer besIface = BulkEmailClientConnectionFactory.getServerConnection("email-server.example", "admin", "PASSWORD_PLACEHOLDER",false);
            SASReportManagerDialog editorDialog = new SASReportManagerDialog((JFrame)null,besIface,null,null);
            boolean okPressed = editorDialog.post();
            if(!okPressed){
                return;
            }
            editorDialog.dispose();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

	/**
	 * Fixed category nodes that are reused across refreshes; doAdd compares the selection against
	 * them by identity.
	 */
	protected DefaultMutableTreeNode groupNode = new DefaultMutableTreeNode(m_props.getProperty("GroupReports.txt"));
	protected DefaultMutableTreeNode broadcastNode = new DefaultMutableTreeNode(m_props.getProperty("BroadcastReports.txt"));

	protected  DefaultMutableTreeNode batchNode = new DefaultMutableTreeNode(m_props.getProperty("BatchJobs.txt"));

	protected  DefaultMutableTreeNode topNode = new DefaultMutableTreeNode(m_props.getProperty("SASReports.txt"));
	protected DefaultMutableTreeNode rssNode = new DefaultMutableTreeNode(m_props.getProperty("RSSJobs.txt"));
	
	public void refresh(){
	    SwingUtilities.invokeLater(new Runnable(){
	       public void run(){
				try{
					// The job list is fetched on the event thread; if that fails, the previous
					// list is kept and displayed again.
					sasJobs = SASOOBAdapter.getAvailableJobs(m_server, null);
				}catch(Exception e){e.printStackTrace();}
		       // Selection is restored by row number, so after jobs are added or removed it lands
		       // on whatever node now sits at that row.
		       int pos = reportTree.getLeadSelectionRow();
		       populateTreeImmediate();
		       if(pos!=-1){
		           TreePath tp = reportTree.getPathForRow(pos);
		        reportTree.setSelectionPath(tp);
		       }
	       }
	    });
	}	
	
	protected void populateTreeImmediate(){
	    // Every category node is cleared and the tree gets a new model rooted at topNode, so
	    // repeated refreshes never duplicate nodes.
	    topNode.removeAllChildren();
	    groupNode.removeAllChildren();
	    broadcastNode.removeAllChildren();
	    batchNode.removeAllChildren();
	    rssNode.removeAllChildren();
	    
		TreeModel treeModel = new DefaultTreeModel(topNode);
		reportTree.setModel(treeModel);
		
		try{
			// Categories are added in a fixed order: Group, Broadcast, Batch, RSS.
			topNode.add(groupNode);
			topNode.add(broadcastNode);
			topNode.add(batchNode);
			topNode.add(rssNode);

			for(int i=0; i < sasJobs.size(); i++){
				SASOOBAdapterJob job = (SASOOBAdapterJob)sasJobs.get(i);
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(job);
				// Job types are matched without regard to case; a job whose type is none of the
				// four does not appear in the tree.
				if(job.getJobType().equalsIgnoreCase("broadcast"))
					broadcastNode.add(node);
				else if(job.getJobType().equalsIgnoreCase("group"))
					groupNode.add(node);
				else if(job.getJobType().equalsIgnoreCase("batch"))
					batchNode.add(node);
				else if(job.getJobType().equalsIgnoreCase("rss"))
				    rssNode.add(node);
			}
			
			// Every category is expanded after each rebuild so all jobs are visible.
			expandAll(reportTree, true);
            

		}catch(Exception e){ e.printStackTrace(); }
		
	}
	public void expandAll(JTree tree, boolean expand) {
        TreeNode root = (TreeNode)tree.getModel().getRoot();
        // Traverse tree from root
        expandAll(tree, new TreePath(root), expand);
    }
    private void expandAll(JTree tree, 
                TreePath parent, boolean expand) {
        // Recurses into every child first, building each child's path from the parent's path, and
        // then expands or collapses the parent.
        TreeNode node = (TreeNode)parent.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            for (Enumeration e=node.children(); e.hasMoreElements(); ) {
                TreeNode n = (TreeNode)e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                expandAll(tree, path, expand);
            }
        }
        // Expansion or collapse must be done bottom-up
        if (expand) {
            tree.expandPath(parent);
        } else {
            tree.collapsePath(parent);
        }
    }
    
    public void valueChanged(TreeSelectionEvent e) {
        setButtonStates();
    }
	
	class MyRenderer extends DefaultTreeCellRenderer
	{
		private static final long serialVersionUID = 1L;

        /**
         * Folder icons serve the category nodes; the three report icons are chosen by job type.
         */
        ImageIcon folder = null;
		ImageIcon report = null;
		ImageIcon greport = null;
		ImageIcon breport = null;
		
	    public MyRenderer() throws Exception
	    {
	    	// Any icon that fails to load throws out of the constructor, and initWindow then keeps
	    	// the default renderer.
	    	folder = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/ReportFolder.gif"));
	    	report = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/Report.gif"));
	    	greport = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/GroupReport.gif"));
	    	breport = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/BatchReport.gif"));
	        setLeafIcon(report);
	        setClosedIcon(folder);
	        setOpenIcon(folder);
	    }
	   
	    public Component getTreeCellRendererComponent(JTree tree, Object value,boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
	    {
	      // The superclass sets the text, colours and default icon first, and the icon is then
	      // overridden below.
	      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,hasFocus);
	      DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
	      // Category nodes carry String labels and get the folder icon even when empty; every
	      // other node is cast to a job, so "group" jobs get the group icon, "batch" jobs the
	      // batch icon, and broadcast, RSS and other types the plain report icon.
	      if(node.getUserObject() instanceof String)
	      {
	    	  setIcon(folder);
	      }else{
	    	  SASOOBAdapterJob job = (SASOOBAdapterJob)node.getUserObject();
	    	  if(job.getJobType().equalsIgnoreCase("group"))
	    		  setIcon(greport);
	    	  else if(job.getJobType().equalsIgnoreCase("batch"))
	    		  setIcon(breport);
	    	  else
	    		  setIcon(report);
	      }
	        
	      return this;
		}
	}

}
