/*
 * Shows the server's distribution lists in a list beside add, edit and remove buttons, as a panel
 * that can sit inside any dialog or frame. refresh fetches the whole list vector from the server
 * into m_lists, which the list displays and which the wizard and property dialogs receive
 * directly. Edits and removals change that shared vector in place, send it back whole with
 * setDistributionLists, then refresh to reload it. valueChanged keeps the buttons in step with the
 * selection and records the last selected row in m_pos, which refresh uses to reselect it after a
 * reload.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.DistributionList;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel for adding, editing and removing the distribution lists of the bulk email server.
 */
public class DistributionListNode extends JPanel implements ActionListener, ListSelectionListener {

	private static final long serialVersionUID = 1L;

    // main panel; this panel itself
    private JPanel mainPanel = null;
    
	private Properties m_props = EmailServerClientUtils.getProperties();
	
	private JLabel header = null;
    private JScrollPane scrolledPane = null;
    private JList listBox = null;
    private JPanel buttonPanel = null;
    
    /**
     * Starts empty so the list built in initWindow has data before the first fetch; each refresh
     * replaces it with the vector returned by the server.
     */
    private Vector m_lists = new Vector();
    
    private JButton addButton = null;
    private JButton removeButton = null;
    private JButton modifyButton = null;
    private JButton renameButton = null;

    // handle to the bulkEmailServer
	private BulkEmailServer m_server = null;

    /**
     * Creates the panel and loads the distribution lists from the given server.
     */
    public DistributionListNode(BulkEmailServer besIface) throws Exception {
    	// initWindow must run before refresh, because refresh hands its data to listBox, which
    	// initWindow creates.
    	m_server = besIface;
    	initWindow();
    	refresh();
    }
    
    public void refresh() {
    	try {
			m_lists = m_server.getDistributionLists();
	    	// Replacing the list data clears the selection; valueChanged leaves m_pos untouched on
	    	// an empty selection, so the row can be restored below.
	    	listBox.setListData(m_lists);
			try {
				// The bounds check covers a server that now returns fewer lists; for example,
				// m_pos 4 with 3 lists selects nothing. Selection errors are swallowed so they
				// never raise an error dialog.
				if (m_pos != -1 && m_pos < m_lists.size()) {
					listBox.getSelectionModel().addSelectionInterval(m_pos, m_pos);
				}
			} catch (Exception ignore) {}
		} catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
    }
    
    /**
     * Helper method to initialize the panel creating the widgets and layout.
     *
     */
    private void initWindow() throws Exception {
		EmailServerClientUtils.setLookAndFeel(this);
    	
		// The panel is its own main panel, so layoutWidgets adds the widgets directly to this.
		mainPanel = this;
		mainPanel.setPreferredSize(new Dimension(500, 425));

		setSize(new Dimension(430, 220));
    	
		header = new JLabel(m_props.getProperty("DLManagerTitle.txt"));
		listBox = new JList(m_lists);
		listBox.getSelectionModel().addListSelectionListener(this);
		// Building the renderer loads the shared m_icon used for every row.
		listBox.setCellRenderer(new MyRenderer());
		scrolledPane = new JScrollPane(listBox);
		scrolledPane.setPreferredSize(new Dimension(300,300));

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
		
		// With nothing selected yet, this disables edit, remove and rename until a row is picked;
		// the event argument is never read.
		valueChanged(null);
    }

	protected void layoutWidgets() {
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

		
		// The same constraints object is reused for the main grid, so every field is set again and
		// the row count restarts at 0.
		row = 0;
		
		mainPanel.setLayout(new GridBagLayout());
		c.weightx = 10.0;

		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
        // The tiny vertical weight on the text rows sends nearly all spare height to the list row.
        c.weighty = .0001;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(20,30,10,10);
		mainPanel.add(header, c);
		row++;

		c.weightx = 10.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
        c.weighty = .0001;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10,30,10,20);
		JSeparator separator = new JSeparator();
		separator.setForeground(mainPanel.getForeground());
		mainPanel.add(separator, c);
		row++;
		
		JLabel desc = new JLabel(m_props.getProperty("DLManagerDesc.txt"));
		c.weightx = 10.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
        c.weighty = .0001;
        c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10,30,10,5);
		mainPanel.add(desc, c);
		row++;
		
		c.weightx = 10.0;
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		// Spanning two rows with BOTH fill and weight 1.0 lets the list take the extra space,
		// while the buttons stay at their natural size in the top corner of column 1.
		c.gridheight = 2;
		c.anchor = GridBagConstraints.NORTHWEST;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(10,30,10,5);
		mainPanel.add(scrolledPane, c);
		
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

	/**
	 * Buttons are told apart by object identity; the last branch only runs for a source other than
	 * the four buttons.
	 */
	public void actionPerformed(ActionEvent e) {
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
			
			// Child windows are owned by the nearest enclosing dialog if there is one, otherwise
			// by the frame, so they work wherever this panel is placed.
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
			
			// Reloads from the server whatever the wizard did, so lists created there appear.
			refresh();
		} catch (Exception ee) {
			EmailServerClientUtils.postExceptionDialog(this, ee);
		}
		// Reached after both the success path and the error path.
		setBusy(false);
	}
	
	/**
	 * Clears the cursor first, then sets the wait cursor or clears it again.
	 */
	public void setBusy(boolean busy) {
		Cursor c = null;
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
			
			// Selected indices map straight into m_lists, because that vector is the list's data.
			int[] selections = listBox.getSelectedIndices();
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
		 	 	// post() is called before the OR, so every selected list's dialog still opens
		 	 	// after an earlier one reports a change; written the other way round,
		 	 	// short-circuiting would skip the later dialogs.
		 	 	changed = pdlg.post() || changed;
			}
			
		 	// The vector goes back to the server only if at least one dialog reported a change;
		 	// the reload below runs either way.
		 	if ( changed ) {
		 		m_server.setDistributionLists(m_lists);
		 	}
		 	refresh();
		} catch ( Exception ee ) {
			setBusy(false);
			EmailServerClientUtils.postExceptionDialog(this, ee);
		}
		setBusy(false);
	}	
	
	// delete one or more distribution lists
	public void doRemove() {
		try {
			int[] selections = listBox.getSelectedIndices();
			if (selections.length == 0) return;
			
			Object[] options = new Object[2];
			options[0] = new String(m_props.getProperty("Yes.txt"));
			options[1] = new String(m_props.getProperty("No.txt"));
		    String msg = "";
		    DistributionList nl = null;
		    if ( selections.length == 1 ) {
			    // For a single selected row, m_pos is that row, because valueChanged recorded it.
			    nl = (DistributionList)m_lists.get(m_pos);
	 	 	    msg = EmailServerClientUtils.formatMessage("DeleteDistributionList.txt", nl.getName());
		    }
		    else {
		    	msg = m_props.getProperty("DeleteDistributionLists.txt");
		    }
		    // "No" is the default button; choosing the first option returns 0, which equals
		    // YES_OPTION.
		    int n = JOptionPane.showOptionDialog( this, msg, m_props.getProperty("DeleteConfirmation.txt") , JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options , options[1]);
		    if ( n == JOptionPane.YES_OPTION ) {
		    	// Going from the highest index down keeps the lower indices valid. For example,
		    	// with {1, 3}, the element at 3 goes first and index 1 still names the same list;
		    	// going upward, 3 would then point to the element that was at 4.
		    	for (int i = selections.length-1;i >= 0 ; i--) {
		    		nl = (DistributionList)m_lists.get(selections[i]);
		    		m_lists.remove(nl);
		    	}
		    	// Sends the whole remaining vector, then reloads it so the list and m_pos match
		    	// the server.
		    	m_server.setDistributionLists(m_lists);
		    	refresh();
		    }
		} catch (Exception ee) {
			EmailServerClientUtils.postExceptionDialog(this, ee);
		}
	}
	
	/**
	 * Set by the renderer's constructor; it stays null if the image can't be loaded, and rows then
	 * show text only.
	 */
	ImageIcon m_icon = null;
	private class MyRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

	    public MyRenderer() {
	    	try {
				String file = "com/ralnoro/email/client/res/ContactGroup.gif";
				m_icon = new ImageIcon(XMLUtility.urlFromFile(file));
			} catch (Exception e) {}
	    }

	    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The superclass sets the text, colours and focus border from the value; the same icon
			// is then added, and this one component is reused for every row.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			setIcon(m_icon);
			return this;
	    }
	};
	
	private int m_pos = -1;
	public void valueChanged(ListSelectionEvent e) {
		// With several rows selected this gives the lowest index.
		int pos = listBox.getSelectedIndex();
		if ( pos != -1 ) {
			// m_pos is updated only on a non-empty selection, so it keeps the last row when the
			// selection is cleared.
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
}
