/*
 * Shows a table of reply records read over JDBC from the bounce table named in the config,
 * filtered by reply category and an optional user condition. Construction builds the controls and
 * then runs the first query, and changing the category or pressing Enter in the filter field runs
 * it again. populateImmediate builds the SELECT, runs it on a connection shared under the panel's
 * lock, and hands the result set to the table. A ReadWaiter thread closes the result set and
 * connection once the table has read every row. Double-clicking a row searches the category's
 * message proxies for the matching message and opens it.
 */
package com.ralnoro.email.client.response;

import com.ralnoro.email.bouncemgr.MessageContent;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BulkEmailBounceConfig;
import com.ralnoro.email.rmi.BulkEmailBounceMessageProxy;
import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.InternalOptOutFilter;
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

public class ReplyPanel extends JPanel implements ActionListener, PrintableQueryPanel, MouseListener {

	static final private long serialVersionUID = 1;

	private JLabel typeLabel = null;
	private JComboBox typeCombo = null;
	private JLabel filterLabel = null;
	private JTextField filterField = null;
	private JScrollPane scrollPane = null;
	/**
	 * Source of all print, copy, save and export actions; the panel forwards those calls to it.
	 */
	private QueryTable responseTable = null;
	private Connection m_connection = null;
	/**
	 * Current result set; it is guarded by the panel's lock because ReadWaiter compares it with
	 * its own result set before closing the connection.
	 */
	private ResultSet m_rs = null;
	private JDBCViewerTableModel model = null;
	/**
	 * Label of the first combo entry, which stands for every category; formulateWhereClause
	 * recognises it by identity, not by content.
	 */
	private String allTypes = "";
	/**
	 * Last table queried, kept for the print titles.
	 */
	private String table = "";

	private QueryWindow m_qparent = null;
	private BulkEmailBounceConfig m_config = null;
	private Properties m_props = EmailServerClientUtils.getProperties();


	public ReplyPanel(QueryWindow parent, BulkEmailBounceConfig config) throws Exception {
		m_qparent = parent;
		m_config = config;
		initWindow();
		populate();
	}
	
	/**
	 * Wraps a category for the combo box so that the entry shows the category's label; if reading
	 * the label fails, the entry shows empty text.
	 */
	private class ReplyType {
		BounceCategory m_type = null;
		
		public ReplyType(BounceCategory type) {
			m_type = type;
		}
		
		public String toString() {
			try {
				return m_type.getLabel();
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		
		public BounceCategory getCategoryObject() {
			return m_type;
		}
	}
	
	private void initWindow() throws Exception {
		typeLabel = new JLabel(m_props.getProperty("ReplyType.txt"));
		Vector comboItems = new Vector();
		// The first item is a plain string, and every other item is a ReplyType, so code reading
		// the selection must test the type.
		allTypes = m_props.getProperty("AllReplies.txt");
		comboItems.add(allTypes);
		Vector catList = m_config.getCategoryList();
		for (int i=0;i<catList.size();i++) {
			BounceCategory c = (BounceCategory)catList.get(i);
			ReplyType t = new ReplyType(c);
			comboItems.add(t);
		}
		typeCombo = new JComboBox(comboItems);
		
		try {
			// Restores the last selected index from preferences; if categories have since been
			// removed, setSelectedIndex throws for an out-of-range index and the first entry stays
			// selected.
			typeCombo.setSelectedIndex(m_qparent.getPreferences().getInt("reply.event", 0));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		filterLabel = new JLabel(m_props.getProperty("QueryWhereClause.txt"));
		filterField = new JTextField(100);
		filterField.addActionListener(this);
		filterField.setText(m_qparent.getPreferences().get("reply.userwhere", ""));
		responseTable = new QueryTable(m_qparent, "reply");
		responseTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		scrollPane = new JScrollPane(responseTable);
		scrollPane.addMouseListener(responseTable.getMouseAdapter());
		// Added only after the saved index is restored, so restoring the selection does not fire a
		// query before layout is done.
		typeCombo.addActionListener(this);
		
		GridBagConstraints c = new GridBagConstraints();
		int row = 0;
		int heavy = 5;
		
        // Two label/control rows, with controls weighted 5 to 1 against their labels, then the
        // table spanning both columns and taking most of the vertical space.
        setLayout(new GridBagLayout());		
		
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0,10,0,0);
        add(typeLabel,c);
        c.weightx = heavy;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0,5,0,10);
        add(typeCombo,c);
		row++;
		
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0,10,0,0);
        add(filterLabel,c);
        c.weightx = heavy;
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0,5,0,10);
        add(filterField,c);
        row++;
		
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 10;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(0,0,0,0);
        add(scrollPane,c);

		// Must follow the add calls, because the handler is attached only to components already
		// present.
		addKeyListeners(this,new cKeyHandler());
		EmailServerClientUtils.setLookAndFeel(this);
		responseTable.addMouseListener(this);
	}

	
	private void populate() throws Exception {
		// With the frame showing, the query runs through a progress dialog, which is given this
		// panel, the name populateImmediate and the dialog itself as the argument list; otherwise,
		// as during startup, it runs directly with no dialog.
		if (m_qparent.getFrame().isVisible()) {
			String tit = m_props.getProperty("QueryProgressTitle.txt");
			String msg = m_props.getProperty("QueryBroadcastProgress2.txt");
			ProgressDialog m_OpRequestUI = new ProgressDialog(m_qparent.getFrame(), msg);
			m_OpRequestUI.setTitle(tit);
			m_OpRequestUI.setDelayBeforeProgressCancelDialog(1000);
			Object plist[] = new Object[1];
			plist[0] = m_OpRequestUI;
			m_OpRequestUI.exec(this, "populateImmediate", plist);
		} else {
			populateImmediate(null);
		}
	}
	
	/**
	 * Reuses the open connection or opens one from the config's JDBC settings, builds and checks
	 * the SQL, then binds the result to the table. An invalid statement returns early with an
	 * error dialog. The filter text is saved to preferences only after a successful query.
	 */
	public void populateImmediate(ProgressDialog pdlg) throws Exception {
		setBusy(true);

        BulkEmailDataProvider dataProvider = new BulkEmailDataProviderImpl(
        	m_config.getJDBCDriver(), m_config.getJDBCUri(), m_config.getJDBCUser(), m_config.getJDBCPassword());
		String tableName = m_config.getJDBCTable();
        table = tableName;
        try {
			// m_connection and m_rs are shared with ReadWaiter, so both are read and reset under
			// the panel's lock.
			synchronized (this) {
				if (m_connection == null) {
					m_connection = BulkEmailUtils.getDataConnection(dataProvider);
				}
				m_rs = null;
			}

			Object type = typeCombo.getSelectedItem();
			// Stays as the allTypes object itself unless a real category is selected, which keeps
			// the identity test in formulateWhereClause working.
			String typeString = allTypes;
			if (type instanceof ReplyType) {
				ReplyType r = (ReplyType)type;
				typeString = r.getCategoryObject().getCategory();
			}
			
			String whereClause = formulateWhereClause(tableName, typeString);

			if (!QueryUtils.validateSQLStatements(whereClause)) {
				if (m_qparent.getFrame().isVisible()) {
					pdlg.dispose();
					JOptionPane.showMessageDialog(m_qparent.getFrame(), m_props.getProperty("QuerySQLError.txt"), EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
				}
				setBusy(false);
				m_qparent.setMenuState();
				return;
			}

			m_rs = getDataRS(m_connection, tableName, whereClause);
			if (m_rs != null) {
				model = responseTable.setResultSet(m_rs);
				// Frees the connection once the table model reports that every row has been read.
				ReadWaiter r = new ReadWaiter(m_rs);
				r.start();
			} else {
				responseTable.setModel(null);
			}
			m_qparent.getPreferences().put("reply.userwhere", filterField.getText());
        } catch (Exception e) {
        	if (pdlg != null) {
        		pdlg.dispose();
        	}
        	if (m_qparent.getFrame().isVisible()) {
				EmailServerClientUtils.postExceptionDialog(m_qparent.getFrame(), e);
        	}
        }
		setBusy(false);
	}
	
	public static ResultSet getDataRS(Connection c, String table, String query) throws Exception {
		Statement s = c.createStatement();
        return s.executeQuery(query);
	}
	
	/**
	 * Case-insensitive match on each element's toString; any exception during the scan yields
	 * false.
	 */
	private boolean contains(Vector v, String in) {
		try {
			for (int i=0;i<v.size();i++) {
				String c = v.get(i).toString();
				if (c.equalsIgnoreCase(in)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Builds the full SELECT, not just a WHERE clause. The type column comes first and the From
	 * column second when present, followed by every other column. For columns Id, Type, From,
	 * Subject, the select list becomes " Type,From,Id,Subject". Rows must have a BessEvent
	 * containing "Reply".
	 */
	private String formulateWhereClause(String table, String replyType) throws Exception {
		Vector columns = JDBCUtils.getTableColumns(m_connection, table, true);
		String typeColumn = "Type";
		// The connection class name is checked for the lowercase text "teradata"; for those
		// drivers the type column is named Type_.
		if (m_connection.getClass().getName().indexOf("teradata") != -1) {
			typeColumn = "Type_";
		}
		String vars = " " + typeColumn + ((contains(columns, "From"))?",From":"");
		for (int i=0;i<columns.size();i++) {
			if ((!columns.get(i).toString().equalsIgnoreCase("type"))&&(!columns.get(i).toString().equalsIgnoreCase("type_"))) {
				if (!columns.get(i).toString().equalsIgnoreCase("from")) {
					vars += ("," + columns.get(i).toString());
				}
			}
		}
		
		String whereClause = "select" + vars + " from ";
		whereClause += table;
		whereClause += " where ";

		whereClause += " (BessEvent LIKE '%Reply%') ";
		
		// Identity comparison: only the exact allTypes object skips the category filter.
		if (replyType != allTypes) {
			// Single quotes are doubled so that the category stays one SQL literal, e.g. O'Neil
			// becomes 'O''Neil'.
			whereClause += " AND (" + typeColumn + "='" + replyType.replace("'", "''") + "') ";
		}
		
		String userWhereClause = filterField.getText();
		if ((userWhereClause != null)&&(userWhereClause.trim().length() > 0)) {
			// The user's text is wrapped in parentheses so that an OR inside it cannot widen the
			// fixed Reply and category conditions.
			whereClause += (" AND (" + userWhereClause + ")");
		}
		
		return whereClause;
	}

    public void actionPerformed(ActionEvent e) {
        try {
            Object source = e.getSource();
            
            // The combo index is saved on every action, including Enter in the filter field.
            m_qparent.getPreferences().putInt("reply.event", typeCombo.getSelectedIndex());            
            
        	if (source == typeCombo) {
				populate();
        	} else if (source == filterField) {
				populate();
        	}
        } catch (Exception ouch) {
			EmailServerClientUtils.postExceptionDialog(m_qparent.getFrame(), ouch);
        }
    }

	protected class cKeyHandler extends KeyAdapter {
      public void keyPressed(KeyEvent e) {
          int eKeyCode = e.getKeyCode();
          switch(eKeyCode) {
              default:
                  break;
          }
      }
  }

	/**
	 * Walks the component tree depth-first and adds the same handler to every descendant.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler) {
      Component[] aComps = container.getComponents();
      int nComps = aComps.length;

      for(int iComp = 0; iComp < nComps; iComp++){
          aComps[iComp].addKeyListener(keyHandler);
          if(aComps[iComp] instanceof Container){
              addKeyListeners((Container)aComps[iComp], keyHandler);
          }
      }
      return;
  }
  
  public void printDlg(QueryWindow parent) {
  	// The title combines the selected combo text and the upper-cased table name from the last
  	// query.
  	String tit = EmailServerClientUtils.formatMessage("ReplyQueryTitle.txt", typeCombo.getSelectedItem().toString(), table.toUpperCase());
  	responseTable.printDlg(parent, tit);
  }

  public void pageSetupDlg(QueryWindow parent) {
  	responseTable.pageSetupDlg(parent);
  }
  
  public void printPreviewDlg(QueryWindow parent) {
  	String tit = EmailServerClientUtils.formatMessage("ReplyQueryTitle.txt", typeCombo.getSelectedItem().toString(), table.toUpperCase());
  	responseTable.printPreviewDlg(parent, tit);
  }

	/**
	 * Returns 1 for every page index and draws nothing; printing goes through the table's own
	 * dialogs.
	 */
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
		return 1;
	}
	
    /**
     * Closes the result set first, then the connection. If either close throws, the exception is
     * swallowed and the fields keep their values.
     */
    public void closeConnection() {
    	try {
    		if (m_rs != null) {
    			m_rs.close();
    		}
    		if (m_connection != null) {
    			m_connection.close();
    		}
			m_connection = null;
			m_rs = null;
		} catch (Exception e) {}
    }

    /**
     * Closing first forces populateImmediate to open a fresh connection.
     */
    public void refresh() {
		try {
    		closeConnection();
			populate();
        } catch (Exception e) {
			EmailServerClientUtils.postExceptionDialog(m_qparent.getFrame(), e);
        }
	}
	
	public void saveAs(QueryWindow parent, boolean all) {
		responseTable.saveAs(parent, all);
	}

    /**
     * Each instance watches one result set and its model, both captured when the instance is
     * created. It checks the model at most once per second.
     */
    class ReadWaiter extends Thread {
    	private final ResultSet m_waitRs;
    	private final JDBCViewerTableModel m_waitModel;

    	ReadWaiter(ResultSet rs) {
    		m_waitRs = rs;
    		m_waitModel = model;
    	}

    	public void run() {
    		// The thread's own monitor is held only so that wait(1000) can be called; nothing
    		// notifies it, so each wait is a one-second poll.
    		synchronized(this) {
    			try {
					JDBCTableModel jmodel = m_waitModel.getJDBCTableModel();
					while (!jmodel.isClosed()) {
						if (!jmodel.getDoneWithRead()) {
							wait(1000);
						}
						if (jmodel.getDoneWithRead()) {
				    		m_waitRs.close();
				    		synchronized (ReplyPanel.this) {
				    			// A newer query may have replaced m_rs; the shared connection is
				    			// closed only while this waiter's result set is still the current
				    			// one.
				    			if (m_rs == m_waitRs) {
						    		if (m_connection != null) {
						    			m_connection.close();
						    		}
									m_connection = null;
									m_rs = null;
				    			}
				    		}
							break;
						}
					}
				} catch (Exception e) {}
    		}
    	}
    }
	
	public void selectAll(QueryWindow parent) {
		responseTable.selectAll(parent);
	}

	public void copy(QueryWindow parent) {
		responseTable.copy(parent);
	}

	public void export(QueryWindow parent, boolean all) {
		responseTable.export(parent, all);
	}

	public JDBCViewerTableModel setResultSet(ResultSet rs) {
		return responseTable.setResultSet(rs);
	}
	
	public JTable getTable() {
		return responseTable;
	}
	
	/**
	 * A null cursor makes each component use its parent's cursor again.
	 */
	public void setBusy(boolean busy) {
		Cursor c = null;
		if (busy) {
			c = new Cursor(Cursor.WAIT_CURSOR);
		}
		setCursor(c);
		responseTable.setBusy(busy);
		typeCombo.setCursor(c);
		typeLabel.setCursor(c);
		filterField.setCursor(c);
		filterLabel.setCursor(c);
	}

	public void mouseClicked(MouseEvent e) {}
	
	public void mouseEntered(MouseEvent e) {}

	public void mousePressed(MouseEvent e) {
		try {
			// Acts on the press of a double click; the selected row's Type, BessTime, Id, Subject,
			// From (or From_) and Embedded cells become the arguments of loadMessage.
			if (e.getClickCount() == 2) {
				int row = responseTable.getSelectedRow();
				if (row != -1) {
					int typeIndex = getVariableIndex(responseTable.getModel(), "Type");
					int timeIndex = getVariableIndex(responseTable.getModel(), "BessTime");
					int idIndex = getVariableIndex(responseTable.getModel(), "Id");
					int subjectIndex = getVariableIndex(responseTable.getModel(), "Subject");
					int fromIndex = getVariableIndex(responseTable.getModel(), "From");
					if (fromIndex == -1) {
						fromIndex = getVariableIndex(responseTable.getModel(), "From_");
					}
					int embeddedIndex = getVariableIndex(responseTable.getModel(), "Embedded");
					String tit = m_props.getProperty("QueryProgressTitle.txt");
					String msg = m_props.getProperty("SearchForReply.txt");
					ProgressDialog m_OpRequestUI = new ProgressDialog(m_qparent.getFrame(), msg);
					m_OpRequestUI.setTitle(tit);
					m_OpRequestUI.setDelayBeforeProgressCancelDialog(333);
					Object plist[] = new Object[7];
					plist[0] = m_OpRequestUI;
					plist[1] = responseTable.getModel().getValueAt(row, typeIndex).toString();
					plist[2] = responseTable.getModel().getValueAt(row, subjectIndex).toString();
					plist[3] = responseTable.getModel().getValueAt(row, idIndex).toString();
					String timeText = responseTable.getModel().getValueAt(row, timeIndex).toString();
					// Timestamp.valueOf needs the JDBC escape form yyyy-mm-dd hh:mm:ss[.f...]; any
					// other text throws, and the exception is shown in a dialog.
					plist[4] = new Long(Timestamp.valueOf(timeText).getTime());
					plist[5] = responseTable.getModel().getValueAt(row, embeddedIndex).toString();
					plist[6] = responseTable.getModel().getValueAt(row, fromIndex).toString();
					m_OpRequestUI.exec(this, "loadMessage", plist);
				}
			}
		} catch (Exception ex) {
			EmailServerClientUtils.postExceptionDialog(this, ex);
		}
	}
	
	/**
	 * Finds the category whose code equals the row's type while ignoring case; with several
	 * matches the last one wins. A proxy matches when its ID and embedded address agree and either
	 * its received time equals the timestamp or its subject is equal and its sender contains the
	 * row's From text. The first match opens in a viewer. If none matches, an error dialog is
	 * shown.
	 */
	public void loadMessage(ProgressDialog pdlg, String category, String subject, String id, Long timeStamp, String embeddedAddress, String fromAddress) {
		try {
			BounceCategory hit = null;
			Vector v = m_config.getCategoryList();
			for (int i=0;i<v.size();i++) {
				BounceCategory c = (BounceCategory)v.get(i);
				if (c.getCategory().equalsIgnoreCase(category)) {
					hit = c;
				}
			}
			if (hit != null) {
				Vector mlist = hit.getBouncedMessageProxies();
				for (int i=0;i<mlist.size();i++) {
					BulkEmailBounceMessageProxy m = (BulkEmailBounceMessageProxy)mlist.get(i);
					long r1 = m.getReceivedDate().getTime();
					long r2 = (timeStamp).longValue();
					String embedded = InternalOptOutFilter.fixupAddress(m.getContent());
					// The embedded address found in the content counts only when the category
					// allows scanning; otherwise it becomes empty.
					if (embedded != null && hit.getScan()) {
						// The bounce config is set up to allow scanning for embedded addresses
					} else {
						embedded = "";
					}
					// If the row has no embedded address, the message's address is ignored, so two
					// empty strings compare equal.
					if (embeddedAddress.trim().length() == 0) {
						embedded = "";
					}
					// A proxy whose fields throw, for example a null subject, is skipped rather
					// than ending the search.
					try {
						if (((r1 == r2)||((m.getSubject().equalsIgnoreCase(subject))&&(m.getFrom().indexOf(fromAddress) != -1)))
							&&((m.getId().equalsIgnoreCase(id))&&(embedded.equalsIgnoreCase(embeddedAddress)))) {
							pdlg.dispose();
							MessageContent mc = new MessageContent(m_qparent.getFrame(), m);
							mc.show();
							return;
						}
					} catch (Exception ignore) {
					}
				}
			} 
			pdlg.dispose();
			String msg = m_props.getProperty("UnableToFind.txt");
			JOptionPane.showMessageDialog(m_qparent.getFrame(), msg, EmailServerClientUtils.errorString(), JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			pdlg.dispose();
			EmailServerClientUtils.postExceptionDialog(this, e);
		}
	}
	
	public void mouseReleased(MouseEvent e) {}
	
	public void mouseExited(MouseEvent e) {}

  	/**
  	 * Returns the index of the first column whose name matches while ignoring case, or -1 when
  	 * none matches.
  	 */
  	public int getVariableIndex(TableModel m, String variable) {
		int count = m.getColumnCount();
		for (int i=0;i<count;i++) {
			String cv = m.getColumnName(i);
			if (cv.equalsIgnoreCase(variable)) {
				return i;
			}
		}
		return -1;
	}
	

}
