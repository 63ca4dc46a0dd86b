package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.DistributionList;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.common.IconTableCellRenderer;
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
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Dialog for adding, editing and removing the distribution lists of the bulk email server.
 */
public class DistributionListManager extends ClientDialog implements ActionListener, ListSelectionListener {

	/**
	 * The two constructors differ only in owner type; each expects a non-null server handle, which
	 * refresh() calls straight away.
	 */
	private static final long serialVersionUID = 1L;

	// flag for "Ok" action
	private boolean okPressed = true;
	
	private Component m_parent;
    
    // main panel of the dialog
    private JPanel mainPanel = null;
    
	private Properties m_props = EmailServerClientUtils.getProperties();
	
	private JLabel header = null;
    private JScrollPane scrolledPane = null;
    private JTable listTable = null;
    private JPanel buttonPanel = null;
    
    /**
     * Replaced by each refresh(). The table model reads this field on every call, so after
     * replacing or changing it the model must be told the data changed.
     */
    private Vector m_lists = new Vector();
    
    private JButton addButton = null;
    private JButton removeButton = null;
    private JButton modifyButton = null;
    private JButton renameButton = null;

    // handle to the bulkEmailServer
	private BulkEmailServer m_server = null;

    /**
     * Creates a modal DistributionListManager owned by the given dialog.
     */
    public DistributionListManager(Dialog parent, BulkEmailServer besIface) throws Exception {
    	super(parent);
    	m_parent = parent;
    	m_server = besIface;
    	setResizable(false);
    	setModal(true);
    	// initWindow must run before refresh, which uses listTable and the model that initWindow
    	// installs.
    	initWindow();
    	refresh();
    }
    
    public DistributionListManager(Frame parent, BulkEmailServer besIface) throws Exception {
    	// Same setup as the Dialog constructor, for a frame owner; main passes a null frame.
    	super(parent);
    	m_parent = parent;
    	m_server = besIface;
    	setResizable(false);
    	setModal(true);
    	initWindow();
    	refresh();
    }
	
    public void refresh() {
    	try {
			// The server's vector replaces the local one, and fireTableDataChanged makes the table
			// read it again.
			m_lists = m_server.getDistributionLists();
			m_model.fireTableDataChanged();
			try {
				// Re-select the last selected row. Any failure here is ignored so the reloaded
				// table still shows.
				if (m_pos != -1 && m_pos < m_lists.size()) {
					listTable.getSelectionModel().addSelectionInterval(m_pos, m_pos);
				}
			} catch (Exception ignore) {}
		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
    }
    
    /**
     * Helper method to initialize the window creating the widgets and layout of the dialog.
     *
     */
    private void initWindow() throws Exception {
		EmailServerClientUtils.setLookAndFeel(this);
    	
		mainPanel = new JPanel();
		mainPanel.setPreferredSize(new Dimension(500, 425));
    	
		final Container contentPane = getContentPane();

		// This also creates header, so it must run before layoutWidgets adds header to the panel.
		setWindowTitle();
		setSize(new Dimension(430, 220));
		setLocationRelativeTo(m_parent);
    	
		// set up the table of distribution lists
		listTable = new JTable();
		listTable.setModel(m_model);
		listTable.setShowGrid(false);
		listTable.getSelectionModel().addListSelectionListener(this);
		try {
			// If the icon cannot be loaded, column 0 keeps the table's default renderer.
			ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/ContactGroup.gif"));
			IconTableCellRenderer r = new IconTableCellRenderer(ic);
			listTable.getColumnModel().getColumn(0).setCellRenderer(r);
		} catch (Exception e) {}
		scrolledPane = new JScrollPane(listTable);
		scrolledPane.setPreferredSize(new Dimension(300,150));

		// create set of push buttons
		buttonPanel = new JPanel();
		addButton = new JButton(m_props.getProperty("SMTP.Add.txt"));
		removeButton = new JButton(m_props.getProperty("SMTP.Remove.txt"));
		modifyButton = new JButton(m_props.getProperty("SMTP.Edit.txt"));
		renameButton = new JButton(m_props.getProperty("RenameDot.txt"));

		// register the action listener for the buttons
		removeButton.addActionListener(this);
		addButton.addActionListener(this);
		modifyButton.addActionListener(this);
		renameButton.addActionListener(this);

		layoutWidgets();

		contentPane.add(mainPanel, BorderLayout.NORTH);
		
		// Sets the first button state. The event is not read, so null is accepted. No rows are
		// loaded yet, so Edit, Remove and Rename start disabled.
		valueChanged(null);
		
		// Added after layout because only components already in the tree get the Escape handler;
		// anything added later gets none.
		addKeyListeners(this, new cKeyHandler());
    }

	protected void layoutWidgets() {
		// One constraints object is reused for every add. GridBagLayout copies it on add, so each
		// field that differs must be set again before the next add.
		GridBagConstraints c = new GridBagConstraints();
		int row = 0;
		c.weightx = 1.0;

		buttonPanel.setLayout(new GridBagLayout());

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,0,5,0);
		buttonPanel.add(addButton, c);
		row++;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,0,5,0);
		buttonPanel.add(modifyButton, c);
		row++;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,0,5,0);
		buttonPanel.add(removeButton, c);

		
		// Rows restart at 0 for the main panel's own grid.
		row = 0;
		
		mainPanel.setLayout(new GridBagLayout());
		c.weightx = 10.0;

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
        // Near-zero vertical weight keeps the header and separator rows tight, so the table row,
        // with weight 1.0, takes the extra height.
        c.weighty = .0001;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(20,30,10,10);
		mainPanel.add(header, c);
		row++;

		c.weightx = 10.0;
		c.gridx = 0;
		c.gridy = row;
		// Spans both columns so the line runs over the table and the button column.
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
        c.weighty = .0001;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10,30,10,20);
		mainPanel.add(new JSeparator(), c);
		row++;
		
		c.weightx = 10.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10,30,10,5);
		mainPanel.add(scrolledPane, c);
		
		// Same row as the table, in column 1, kept at its natural size.
		c.weightx = 1.0;
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTHEAST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(30,5,20,40);
		mainPanel.add(buttonPanel, c);
	}

	private void setWindowTitle() {
    	try {
        	setTitle(m_props.getProperty("DLManager.txt"));
        	header = new JLabel(m_props.getProperty("DLManagerTitle.txt"));
    	} catch (Exception e) {}
    }
    
    // The 'OK' action was taken. Set the private data member 'okPressed' to
	// true and then 'dispose' of the dialog object.
	public void doOK() {
		okPressed = true;

		// dispose of the dialog
		setVisible(false);
		dispose();
		
		EmailServerClientUtils.exitCheck();
		
	}
	
	/**
	 * Inner class used to respond to events, specifically key events, that occur to any component
	 *  displayed within this dialog. The events are registered by adding the listener to
	 *  each component, or each components child components, displayed within the dialog
	 *  using the method 'addKeyListeners(Container, cKeyHandler)'.
	 */
	protected class cKeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			final int eKeyCode = e.getKeyCode();
			
			switch(eKeyCode) {
				case KeyEvent.VK_ESCAPE:
					// the user wishes to cancel the dialog, set the private data member
					// 'okPressed' to false and then 'dispose' of the dialog object
					okPressed = false;

					// dispose of the dialog
					setVisible(false);
					dispose();
					
					EmailServerClientUtils.exitCheck();

					break;
				 
				default:
					break;

			}
		}
	}
	
	/**
	 * Helper method used to add key event listeners to each component within this dialog
	 *  that will be used to respond to events, specifically key events, that occur to the
	 *  components shown within the dialog.
	 * @param container  The container that the event listeners should be added to.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
		final Component[] aComps = container.getComponents();
		
		int nComps = aComps.length;
		 
		for (int iComp = 0; iComp < nComps; iComp++) {
			aComps[iComp].addKeyListener(keyHandler);
			 
			if (aComps[iComp] instanceof Container) {
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
	}
	
	/**
	 * Show the dialog and return the action taken by the user.
	 * @return boolean  'false' if the dialog was cancelled with the Escape key, otherwise 'true'.
	 */
	public boolean post() {
		// open the dialog
		show();
		
		// return the action taken by the user
		return okPressed;
	}
	
	public void actionPerformed(ActionEvent e) {
		// Only the four buttons register this listener, so the last branch runs only for some
		// other source.
		if (e.getSource() == renameButton) {
			doRename();
		} else if (e.getSource() == removeButton ) {
			doRemove();
		} else if ( e.getSource() == addButton ) {
			doAdd();
		} else if ( e.getSource() == modifyButton ) {
			doEdit();
		} else {
			JOptionPane.showMessageDialog(this,"Not implemented yet.",Utils.warningString(),JOptionPane.WARNING_MESSAGE);
		}
	}

	// renaming is not supported
	public void doRename() {
	}
	
	public void doAdd() {
		try {
			setBusy(true);
			
			// The wizard is owned by the nearest enclosing dialog, and by the frame only when
			// there is no dialog.
			Dialog d = EmailServerClientUtils.getParentDialog(this);
			Frame f = null;
			if ( d == null ) {
				f = EmailServerClientUtils.getParentFrame(this);
			}
			
			DistributionWizard wizard = null;
			if ( d != null ) {
				wizard = new DistributionWizard(d, m_server, m_lists);
			} else {
				wizard = new DistributionWizard(f, m_server, m_lists);
			}
			wizard.show();
			
			// Reloads from the server whatever the wizard did, so new lists appear.
			refresh();
		} catch (Exception ee) {
			EmailServerClientUtils.postExceptionDialog(this, ee);
		}
		setBusy(false);
	}
	
	public void setBusy(boolean busy) {
		Cursor c = null;
		// The cursor is cleared first, then set to the wait cursor when busy; when not busy it
		// stays cleared.
		Utils.setCursor(this, c);
		if (busy) {
			c = new Cursor(Cursor.WAIT_CURSOR);
		} else {
			c = null;
		}
		Utils.setCursor(this, c);
	}

	public void doEdit() {
		try {
			setBusy(true);
			
			int[] selections = listTable.getSelectedRows();
			// Selected row numbers index m_lists directly, because the model maps row n to element
			// n.
			if ( selections.length == 0 ) return;
			
			boolean changed = false;
			Dialog d = EmailServerClientUtils.getParentDialog(this);
			Frame f = null;
			if ( d == null ) {
				f = EmailServerClientUtils.getParentFrame(this);
			}
			
			DistributionProperties pdlg = null;
			for(int i=0;i < selections.length;i++ ) {
		 	 	DistributionList nl = (DistributionList)m_lists.get(selections[i]);

		 	 	if( d != null ) {
		 	 		pdlg = new DistributionProperties(d, nl, m_lists, m_server);
		 	 	}
		 	 	else {
		 	 		pdlg = new DistributionProperties(f, nl, m_lists, m_server);
		 	 	}
		 	 	pdlg.setModal(true);
		 	 	// post() is evaluated first so every selected list gets its dialog; with changed
		 	 	// on the left, the || would skip the remaining dialogs once one list had changed.
		 	 	changed = pdlg.post() || changed;
			}
			
		 	if ( changed ) {
		 		// The whole vector, with the edited entries, is sent back, and the table is then
		 		// reloaded from the server.
		 		m_server.setDistributionLists(m_lists);
		 		refresh();
		 	}			
		} catch ( Exception ee ) {
			setBusy(false);
			EmailServerClientUtils.postExceptionDialog(this, ee);
		}
		setBusy(false);
	}	
	
	// delete one or more distribution lists
	public void doRemove() {
		try {
			int[] selections = listTable.getSelectedRows();
			if (selections.length == 0) return;
			
			Object[] options = new Object[2];
			options[0] = new String(m_props.getProperty("Yes.txt"));
			options[1] = new String(m_props.getProperty("No.txt"));
		    String msg = "";
		    DistributionList nl = null;
		    if ( selections.length == 1 ) {
			    // With one row selected, the name in the prompt comes from m_pos, the last row
			    // valueChanged recorded.
			    nl = (DistributionList)m_lists.get(m_pos);
	 	 	    msg = EmailServerClientUtils.formatMessage("DeleteDistributionList.txt", nl.getName());
		    }
		    else {
		    	msg = m_props.getProperty("DeleteDistributionLists.txt");
		    }
		    // options[1], the No choice, is the default, so accepting the dialog without choosing
		    // does not delete.
		    int n = JOptionPane.showOptionDialog( this, msg, m_props.getProperty("DeleteConfirmation.txt") , JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options , options[1]);
		    if ( n == JOptionPane.YES_OPTION ) {
		    	// Highest index first. For example, with selections {1, 3}, entry 3 is removed
		    	// first, so entry 1 has not moved when it is removed next.
		    	for (int i = selections.length-1;i >= 0 ; i--) {
		    		nl = (DistributionList)m_lists.get(selections[i]);
		    		m_lists.remove(nl);
		    	}
		    	// The server receives the whole reduced vector, then the table is reloaded.
		    	m_server.setDistributionLists(m_lists);
		    	refresh();
		    }
		} catch (Exception ee) {
			EmailServerClientUtils.postExceptionDialog(this, ee);
		}
	}
	
	/**
	 * Stays -1 until a row is first selected. After that it keeps the last selected row even when
	 * the selection is cleared, and refresh re-selects it.
	 */
	private int m_pos = -1;
	public void valueChanged(ListSelectionEvent e) {
		// The first selected row, or -1 when none is selected.
		int pos = listTable.getSelectedRow();
		if ( pos != -1 ) {
			m_pos = pos;
			modifyButton.setEnabled(true);
			removeButton.setEnabled(true);
			renameButton.setEnabled(true);
		} else {
			modifyButton.setEnabled(false);
			renameButton.setEnabled(false);
			removeButton.setEnabled(false);
		}
	}
	
	/**
	 * Method used to return the main panel associated with the dialog.
	 * @return JPanel  The main panel associated with the dialog.
	 */
	public JPanel getMainPanel() {
		return mainPanel;
	}
	
	public static void main(String [] args) {
		try {
			BulkEmailServer besIface = BulkEmailClientConnectionFactory.getServerConnection("mailserver.example", "USERNAME", "PASSWORD", false);

			// The cast picks the Frame constructor; a bare null would match both constructors.
			DistributionListManager editorDialog = new DistributionListManager((JFrame)null, besIface);

			boolean okPressed = editorDialog.post();
			
			if (!okPressed) {
				return;
			}

			editorDialog.dispose();	
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One column. Each row is the DistributionList object at that index of m_lists, read on every
	 * call.
	 */
	private class DistributionListModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		public int getColumnCount() {
			return 1;
		}

		public int getRowCount() {
			return m_lists.size();
		}
		
		public String getColumnName(int col) {
			// col is ignored since there is only one column.
			return m_props.getProperty("DistributionLists.txt");
		}
		
		public Object getValueAt(int row, int col) {
			return m_lists.get(row);
		}
	}
	
	/**
	 * Field initialisers run before any constructor body, so this is set before initWindow
	 * installs it, despite its position.
	 */
	private DistributionListModel m_model = new DistributionListModel();
}
