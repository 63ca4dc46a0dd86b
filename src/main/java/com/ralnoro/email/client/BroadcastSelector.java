/*
 * Modal dialog for picking one or more broadcasts, with a group tree on the left and a
 * BroadcastModel table on the right. Selecting a tree node reloads the table with that group's
 * members and waits for the load to finish. Selecting rows enables OK. post() shows the dialog and
 * returns true only when OK or a double-click on a row closed it; getSelectedBroadcast or
 * getSelectedBroadcasts then read the chosen rows. Escape and Cancel close it with execute left
 * false.
 */
package com.ralnoro.email.client;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.common.StaticUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;

public class BroadcastSelector extends ClientDialog  implements ActionListener,  TreeSelectionListener, ListSelectionListener, MouseListener {

	private static final long serialVersionUID = 1L;

	protected JPanel topPanel = new JPanel();

	protected JButton okBtn = null;
	protected JButton cancelBtn = null;
	protected JLabel topLine = null;
	protected BroadcastModel m_model = null;
	protected BroadcastGroupSelectorPanel treePanel = null;
	/**
	 * Type bit mask handed to the table model; -1 keeps every type.
	 */
	protected long m_filter = -1;
	
	protected Properties m_props = EmailServerClientUtils.getProperties();
	protected Component m_parent;
	protected boolean verify = true;
	protected BulkEmailBroadcastGroup m_initialGroup = null;
	protected BulkEmailServer m_server = null;

	/**
	 * Set to true only by OK or a double-click on a row; post() returns it.
	 */
	protected boolean execute = false;
	
	private JTable m_broadcast_table = null;
	private JScrollPane m_broadcast_sp  = null;
	
	/**
	 * Constructor
	 */
	public BroadcastSelector(BulkEmailServer server, BulkEmailBroadcastGroup initial, long filter) {
		// Each constructor stores its arguments before initWindow, which reads the server, group
		// and filter fields; this one has no parent, so setLocationRelativeTo(null) centres the
		// dialog on the screen.
		super();
		setModal(true);
		m_filter = filter;
		setResizable(false);
		m_initialGroup = initial;
		m_server = server;
		initWindow();
	}

	/**
	 * Constructor
	 * @param p -- Parent Dialog (if a Dialog is running modally)
	 */
	public BroadcastSelector(Dialog p, BulkEmailServer server, BulkEmailBroadcastGroup initial, long filter) {
		super(p);
		setModal(true);
		m_filter = filter;
		setResizable(false);
		m_initialGroup = initial;
		m_server = server;
		m_parent=p;
		initWindow();
	}

	/**
	 * Constructor
	 * @param p -- Parent Frame (if a Frame is running modally)
	 */
	public BroadcastSelector(Frame p, BulkEmailServer server, BulkEmailBroadcastGroup initial, long filter) {
		super(p);
		setModal(true);
		m_filter = filter;
		setResizable(false);
		m_initialGroup = initial;
		m_server = server;
		m_parent = p;
		initWindow();
	}

	/**
	 * Constructor
	 * @param p -- Parent Dialog (if a Dialog is running modally)
	 */
	public BroadcastSelector(JDialog p, BulkEmailServer server, BulkEmailBroadcastGroup initial, long filter) {
		super(p);
		setModal(true);
		m_filter = filter;
		setResizable(false);
		m_initialGroup = initial;
		m_server = server;
		m_parent=p;
		initWindow();
	}

	/**
	 * Constructor
	 * @param p -- Parent JFrame (if a JFrame is running modally)
	 */
	public BroadcastSelector(JFrame p, BulkEmailServer server, BulkEmailBroadcastGroup initial, long filter) {
		super(p);
		m_filter = filter;
		setModal(true);
		setResizable(false);
		m_server = server;
		m_initialGroup = initial;
		m_parent = p;
		initWindow();
	}

	
	public boolean post() {
		// show() blocks while the modal dialog is visible, so execute is read only after the
		// dialog closes.
		show();
		return execute;

	}


	private void initWindow() {
		EmailServerClientUtils.setLookAndFeel(this);
		JPanel buttonPanel = new JPanel();
		okBtn = new JButton(m_props.getProperty("OK.txt"));
		cancelBtn = new JButton(m_props.getProperty("Cancel.txt"));
		topLine = new JLabel(m_props.getProperty("SelectBroadcastMessage.txt"));		
		
		// The fixed 100-pixel height reserves room for a message set later through
		// setDialogMessage.
		topLine.setPreferredSize(new Dimension(525,100));

		treePanel = new BroadcastGroupSelectorPanel(m_server, m_initialGroup, false);		
		
		JSplitPane sp = new JSplitPane();

		// OK starts disabled and is enabled by the table selection listener once a row is
		// selected.
		okBtn.setEnabled(false);
				
		sp.setLeftComponent(treePanel);
		
		m_broadcast_table = new JTable();
		// With auto-resize off, the preferred widths set below (200+75+150+150+250+250 = 1075
		// pixels) exceed the pane, so the table scrolls sideways.
		m_broadcast_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		try {
			// The table first shows the group named by a single backslash; if this block throws,
			// the table keeps its empty default model and the width loop below finds no columns.
			BulkEmailBroadcastGroup g = m_server.getBroadcastGroup("\\");
			m_model = new BroadcastModel(m_server, g);
			m_model.setFilter(m_filter);
			
			m_broadcast_table.setModel(m_model);
			TableColumn column = m_broadcast_table.getColumnModel().getColumn(0);
			// Column 0 holds the BroadcastItem itself, which BroadcastCellRenderer draws.
			column.setCellRenderer(new BroadcastCellRenderer(null));
			m_broadcast_table.getSelectionModel().addListSelectionListener(this);
			m_broadcast_table.addMouseListener(this);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		m_broadcast_sp = new JScrollPane(m_broadcast_table);
		
		
		TableColumn column = null;
        for (int i = 0; i < m_broadcast_table.getColumnModel().getColumnCount(); i++) {
                column = m_broadcast_table.getColumnModel().getColumn(i);
                // Column 6, the group path, has no case here and keeps its default width.
                switch(i) {
                    case 0:
                        column.setPreferredWidth(200);
                        break;
                    case 1:
                        column.setPreferredWidth(75);
                        break;
                    case 2:                    
                    case 5:                    
                        column.setPreferredWidth(150);
                        break;                    
                    case 3:
                    case 4:                      
                        column.setPreferredWidth(250);
                    	break;
                }
        }
		
		sp.setRightComponent(m_broadcast_sp);
		sp.setDividerLocation(200);
	
		treePanel.getTree().addTreeSelectionListener(this);

		GridBagConstraints c = new GridBagConstraints();
		/*
		*Layout the top part of the Dialog
		*/
		topPanel.setLayout(new GridBagLayout());
		//column 1
		//line 1 -- Header
		c.weightx = 1.0;
		c.gridx = 0; c.gridy = 0;
		c.gridwidth = 3; c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1; c.fill= GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, 0);		
		topPanel.add(topLine, c);

		c = new GridBagConstraints();

		// The narrower button takes the wider one's preferred size, so both line up at equal
		// width.
		Dimension ok_dim = okBtn.getPreferredSize();
		Dimension cancel_dim = cancelBtn.getPreferredSize();
		
		if(ok_dim.getWidth() > cancel_dim.getWidth())
			cancelBtn.setPreferredSize(ok_dim);
		else 
			okBtn.setPreferredSize(cancel_dim);

		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT)); 
		buttonPanel.add(okBtn);
		buttonPanel.add(cancelBtn);
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);

		Container contentPane = getContentPane();
		contentPane.setLayout(new GridBagLayout());

//		Row 1
		c.weightx = 1.0;
		c.gridx = 0; c.gridy = 0;
		c.gridwidth = 1; c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1; c.fill= GridBagConstraints.BOTH;
		c.insets = new Insets(15,12,10,12);
		contentPane.add(topPanel, c);

		//		Row 2
		c.weightx = 1.0;
		c.gridx = 0; c.gridy = 1;
		c.gridwidth = 1; c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		// A weight of 100, against 1 for the header and button rows, gives nearly all extra height
		// to the split pane.
		c.weighty = 100; 
 		c.insets = new Insets(5, 12,5,12);
		c.fill= GridBagConstraints.BOTH;
		contentPane.add(sp, c);
		
		//Row 3
		c.weightx = 1.0;
		c.gridx = 0; c.gridy = 2;
		c.gridwidth = 1; c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1; 
 		c.insets = new Insets(5, 12,5,12);
		c.fill= GridBagConstraints.BOTH;
		contentPane.add(buttonPanel, c);

		setWindowTitle(m_props.getProperty("SelectBroadcastTit.txt"));
		setSize(550, 400);
		
		setLocationRelativeTo(m_parent);

		// Added after every component is placed, because addKeyListeners reaches only components
		// already in the hierarchy.
		addKeyListeners(this, new cKeyHandler());
		// Enter presses OK, which acts only once a row is selected.
		getRootPane().setDefaultButton(okBtn);
		
		EmailServerClientUtils.setLookAndFeel(this);				
	}

	private void setWindowTitle(String title) {
		setTitle(title);
	}

	protected class cKeyHandler extends KeyAdapter {

		public void keyPressed(KeyEvent e) {

			int eKeyCode = e.getKeyCode();

			switch (eKeyCode) {
				case KeyEvent.VK_ESCAPE :
					// Escape closes without setting execute, so post() returns false.
					setVisible(false);
					dispose();
					break;
			}
		}
	}

	public void actionPerformed (ActionEvent e) {

		Object source = e.getSource();

		if (source == okBtn) {
				
			setVisible(false);
			dispose();

			execute = true;
		}
		else if(source == cancelBtn) {
			setVisible(false);
			dispose();
		}
	}
		
	public void populate(BulkEmailServer server, BulkEmailBroadcastGroup initial) {
		m_initialGroup = initial;
		m_server = server;
		// Only the tree is repopulated; the table keeps its rows until a tree node is selected.
		treePanel.populate(server, initial);
	}
	
	/**
	* add a key listener to all components.. has to do recursively
	* @param container -- container to start with (usally the content pane)
	*/
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) {

		// Walks the component hierarchy depth first, so every nested component gets the handler
		// and Escape works wherever focus sits.
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;

		for (int iComp = 0; iComp < nComps; iComp++) {
			aComps[iComp].addKeyListener(keyHandler);
			if (aComps[iComp] instanceof Container) {
				addKeyListeners((Container) aComps[iComp], keyHandler);
			}
		}
		
	}

	public BulkEmailBroadcast getSelectedBroadcast()  {
		
		try {
			// Only the first selected row is used; with no selection the index access throws, and
			// null is returned after the trace is printed.
			int pos = m_broadcast_table.getSelectedRows()[0];
			BroadcastItem item = (BroadcastItem)m_model.getValueAt(pos,0);
			return item.getBroadcast();
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Vector getSelectedBroadcasts()  {
		Vector v = new Vector();
		try {
			int[] rows = m_broadcast_table.getSelectedRows();
			// A failure part way through returns the broadcasts gathered so far.
			for(int i=0; i<rows.length; i++) {
				BroadcastItem item = (BroadcastItem)m_model.getValueAt(rows[i],0);
				v.add(item.getBroadcast());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return v;
	}
	
	public void setSelectionMode(int mode) {
		m_broadcast_table.getSelectionModel().setSelectionMode(mode);
	}

	public void valueChanged(ListSelectionEvent e) {

		// OK tracks whether any row is selected; the event itself is never read, so the null event
		// sent from the tree handler is accepted.
		int rows = m_broadcast_table.getSelectedRowCount();
		if(rows<=0) {
			okBtn.setEnabled(false);
		} else {
			okBtn.setEnabled(true);
		}
	}

	public void valueChanged(TreeSelectionEvent e) {


		StaticUtils.setBusy(this, true);
		
		try {
			
			TreePath[] selections = treePanel.getTree().getSelectionPaths();
			
			if(selections!=null) {
				// only the first selected group is shown
				for(int i=0; i<selections.length; i++) {
				
					Object o = selections[i].getLastPathComponent();
										
					BulkEmailBroadcastGroup g = treePanel.getGroup(o);
					// A tree node with no group falls back to the group named by a single
					// backslash.
					if(g==null)
						g = m_server.getBroadcastGroup("\\");
							
					// join() blocks the event thread until the background load finishes, so the
					// table is complete before the busy cursor is cleared.
					m_model.refresh(m_server, g).join();
										
					StaticUtils.setBusy(this, false);
					// This early return skips the valueChanged call below, so the OK button keeps
					// its previous state after a group change.
					return;
				}
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		StaticUtils.setBusy(this, false);
		// Reached when nothing is selected in the tree or loading failed; it rechecks the table
		// selection to set OK.
		valueChanged((ListSelectionEvent)null);

	}

	public void setDialogTitle(String title) {
		setTitle(title);
	}


	/**
	 * @param message java.lang.String
	 */
	public void setDialogMessage(String message) {		
		topLine.setText(message);
	}




	public void mouseExited(MouseEvent e) {}

	public void mouseClicked(MouseEvent e) {}

	public void mouseEntered(MouseEvent e) {}

	public void mousePressed(MouseEvent e) {}

	public void mouseReleased(MouseEvent e) {	
		// A double-click on a row accepts it like OK; the click count is read on release, and
		// nothing happens when no row is selected.
		if(e.getClickCount()==2) {			
			BulkEmailBroadcast b = getSelectedBroadcast();
			if(b!=null) {
				setVisible(false);
				dispose();
				execute = true;
			}						
		}
	}


}
