/*
 * Shows the rows of a query in a scrollable table inside a wizard tab and turns the rows the user
 * selects into an XML merge-data stream. The wizard fills the table through
 * populateSelectionTable. A popup menu lets the user replace the table with unique values, filter
 * it by a where clause that is saved in preferences, or clear that filter, and processCommand
 * handles each choice by calling back into the wizard. getPreviewXML writes one MERGEDATA element
 * per selected row to a temp file and returns a remote stream over that file.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.viewer.JDBCTable;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class PreviewSelectionPanel extends WAPropertyTab implements ActionListener,MouseListener,XMLCommandListener {
  private static final long serialVersionUID = 1L;
  private Properties m_props = null;
  private PreviewWizard m_wizard = null;
  private BulkEmailServer m_server = null;

  private WAPanel m_panel;
  private JLabel m_header;
  private JSeparator m_separator;
  private BulkEmailBroadcast m_broadcast = null;
  private XMLPopupMenu popup;
	
  private JDBCTable m_selection_table = null;
  private JScrollPane m_sp = null;
	
  /**
   * The wizard argument is cast to PreviewWizard, so any other ExecuteWizard type fails here with
   * a ClassCastException. The server handle and properties are read before initialize because the
   * header text and the later table fill depend on them, and initialize must run before
   * layoutWidgets, which places the widgets it creates.
   */
  public PreviewSelectionPanel(ExecuteWizard wizard,BulkEmailBroadcast broadcast) {
    m_broadcast = broadcast;
    m_wizard = (PreviewWizard)wizard;
    m_server = m_wizard.getServerInterface();
    m_props = EmailServerClientUtils.getProperties();
    initialize();
    layoutWidgets();
    try {
      // If the menu resource cannot be loaded, the exception is only printed and the panel is
      // still built.
      this.popup = MuteXMLPopupMenu.create("com/ralnoro/email/client/res/PreviewSelectionMenu.xml", "com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/", 1);
      this.popup.addCommandListener(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  protected void initialize() {
    m_panel = new WAPanel();
    m_header = new JLabel(m_props.getProperty("PreviewSelection.txt"));
    m_separator = new JSeparator();
    
    m_selection_table = new JDBCTable("preview_selections");
    m_sp = new JScrollPane(m_selection_table);
    m_sp.setPreferredSize(new java.awt.Dimension(475,325));
  }

  /**
   * Always returns false, whatever the table holds.
   */
  public boolean validateData() {
    return false;
  }
	
  protected void layoutWidgets() {
    GridBagConstraints c = new GridBagConstraints();
		
    m_panel.setLayout(new GridBagLayout());
		
    // Every row spans both grid columns with equal vertical weight. The header keeps its natural
    // width, while the separator and the table's scroll pane below it stretch horizontally.
    int row = 0;
		
    c.weightx = 1.0;
    c.gridx = 0;
    c.gridy = row;
    c.gridwidth = 2;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(5,0,5,0);
    m_panel.add(m_header, c);
		
    row++;
    c.gridx = 0;
    c.gridy = row;
    c.gridwidth = 2;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(5,0,5,0);
    m_panel.add(m_separator, c);
		
    row++;
    c.gridx = 0;
    c.gridy = row;
    c.gridwidth = 2;
    c.gridheight = 1;
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(5,0,5,0);
    m_panel.add(m_sp, c);
		
    add(m_panel);
  }

  public void actionPerformed(ActionEvent e) {

  }
	
  /*
   * Populate the selection table with the result set from the
   * uniquied query. It is assumed that the specified result set is 
   * not empty.
   */
  public void populateSelectionTable(ResultSet rs) {
    m_selection_table.addMouseListener(this);
    // The value passed to the table is the PreviewSelectionMax server property with a floor of
    // 100: unset gives 1000, "50" gives 100 and "5000" stays 5000. A non-numeric value makes
    // parseInt throw NumberFormatException.
    m_selection_table.setResultSet(rs,Math.max(100,Integer.parseInt(ServerProperties.getProperty(m_server,"PreviewSelectionMax","1000"))));
  }
	
  /*
   * Write out a XML stream containing the values of each selected
   * row. The stream is written to a temp file and returned as a
   * remote stream reading that file.
   */
  protected BulkEmailServerRemoteStream getPreviewXML() throws Exception {
    // Nothing is written when no row is selected, and the exception message comes from the
    // NoSelections.txt property.
    if (m_selection_table.getSelectedRowCount() <= 0) {
      throw new Exception(m_props.getProperty("NoSelections.txt"));
    }
    // deleteOnExit removes the temp file only when the JVM exits, so the file stays readable for
    // the returned stream until then.
    File tempFile = File.createTempFile("bes_preview",".xml");
    tempFile.deleteOnExit();
    JTable table = m_selection_table;
    OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(tempFile),"UTF-8");
	PrintWriter out = new PrintWriter(w);
	try {
	TableModel model = table.getModel();

	out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	out.println("<TABLE>");
	/*
	 *  Get selected rows first
	 */
	int rows[] = table.getSelectedRows();
	for (int i=0; i<table.getSelectedRowCount(); i++) {
		int num_columns = model.getColumnCount();
			
		/*
		 * Get all values for each column
		 */
		out.println("<MERGEDATA>");
		// Each column name is upper-cased and used as the element tag, so a column named
		// resptracking_cd yields both RESPTRACKING_CD and RESPTRACKING_CD_URL elements.
		for (int j=0; j<num_columns; j++) {
			String t = model.getColumnName(j).toUpperCase();
			// A null cell value is written as an empty string.
			Object cell = model.getValueAt(rows[i],j);
			String v = cell == null ? "" : cell.toString();
            // v2 keeps the raw value because v is XML-escaped below. The _URL elements URL-encode
            // the raw text and then escape that result, so "a b&c" becomes "a+b%26c" rather than
            // an encoding of "&amp;".
            String v2 = v;
            // A column whose name is blank after trimming produces no elements.
            if (t == null || t.trim().length() == 0) continue;
			out.print("<"+t+">");
			v = BulkEmailUtils.escape(v);
			out.print(v);
			out.println("</"+t+">");
			out.print("<"+t+"_URL>");
            out.print(BulkEmailUtils.escape(URLEncoder.encode(v2,"UTF-8")));
            out.println("</"+t+"_URL>");
            /*
             * Alternate names for aliases
             */
            if (t.equalsIgnoreCase("RESPTRACKING_CD")) {
                out.print("<"+"RTC"+">");
                out.print(v);
                out.println("</"+"RTC"+">");
                out.print("<"+"RTC"+"_URL>");
                out.print(BulkEmailUtils.escape(URLEncoder.encode(v2,"UTF-8")));
                out.println("</"+"RTC"+"_URL>");
            }
			// Any tag that contains SUBJECT_ID gets an extra copy with that text replaced by S, so
			// MY_SUBJECT_ID is also written as MY_S and MY_S_URL.
			if (t.toUpperCase().indexOf("SUBJECT_ID") != -1) {
				String kprime = t.replaceAll("SUBJECT_ID","S");
                out.print("<"+kprime+">");
                out.print(v);
                out.println("</"+kprime+">");
                out.print("<"+kprime+"_URL>");
                out.print(BulkEmailUtils.escape(URLEncoder.encode(v2,"UTF-8")));
                out.println("</"+kprime+"_URL>");
			}
		} 
		out.println("</MERGEDATA>");
	}
	out.println("</TABLE>");
	// Closing w flushes the encoder's buffered bytes to the file before the file is read again
	// below. The finally block also closes out, which covers an exception thrown partway through
	// writing.
	w.close();
	} finally {
	out.close();
	}
	// The finished XML is read once and echoed to standard output. A second stream over the same
	// file is then handed to the remote stream as UTF-8.
	FileInputStream i = new FileInputStream(tempFile);
	System.out.println(BulkEmailUtils.getStreamString(i,"UTF-8"));
	return new BulkEmailServerRemoteStreamImpl(
	  new FileInputStream(tempFile),"UTF-8");
  }
  
  /**
   * Popup checks run on both press and release because platforms differ in which of those events
   * is the popup trigger.
   */
  public void mousePressed(MouseEvent e) {maybeShowPopup(e);}
  public void mouseReleased(MouseEvent e) {maybeShowPopup(e);}
  private void maybeShowPopup(MouseEvent e) {
	if (e.isPopupTrigger()) {
	  popup.show(e.getComponent(), e.getX(), e.getY());
	}
  }
  public void mouseClicked(MouseEvent e) {}
  public void mouseEntered(MouseEvent e) {}
  public void mouseExited(MouseEvent e) {}
  
  /**
   * Commands come from the XML popup menu, and any command other than the three handled here is
   * ignored.
   */
  public void processCommand(XMLCommandEvent e) {
    if (e.getCommand().equals("_unique_")) {
	  UniqueValuesDialog d = new UniqueValuesDialog(m_wizard,m_broadcast);
	  Vector varList = d.post();
	  // A null result from the dialog means there is nothing to apply. The table is filled through
	  // the progress dialog's exec, which is given this panel, the name populateUniqueValues and a
	  // two-element array matching that method's parameter order.
	  if (varList != null && m_wizard instanceof PreviewWizard) {
		String tit = m_props.getProperty("PreviewSelProgressTit.txt");
		String msg = m_props.getProperty("PreviewSelProgressMsg.txt");
		ProgressDialog m_OpRequestUI = null;
		m_OpRequestUI = new ProgressDialog(this, msg); 
	    m_OpRequestUI.setTitle(tit);
		m_OpRequestUI.setDelayBeforeProgressCancelDialog(1000);
		Object[] plist = new Object[2];
		plist[0] = m_OpRequestUI;
		plist[1] = varList;
		m_OpRequestUI.exec(this, "populateUniqueValues", plist);
	  }
	} else if (e.getCommand().equals("_where_")) {
		Object[] possibilities = null;
		String msg = m_props.getProperty("SQLWhereMessage.txt");
		String tit = m_props.getProperty("SQLWhereTit.txt");
		String df = "";
		// The default shown in the prompt is the last clause stored under Preview.Where.Clause, or
		// empty the first time.
		df = ExecuteWizardPreferences.m_prefs.get("Preview.Where.Clause","");
		String wc = (String)JOptionPane.showInputDialog(this,msg,tit,JOptionPane.PLAIN_MESSAGE,null,possibilities,df);
		// Cancelling, or entering only blanks, leaves both the table and the saved clause
		// unchanged.
		if (wc == null || wc.trim().length() == 0) return;
		m_wizard.populateSelectionTable(wc);
		// The clause is saved only after the wizard call returns, so a call that throws does not
		// replace the stored default.
		ExecuteWizardPreferences.m_prefs.put("Preview.Where.Clause",wc);
	} else if (e.getCommand().equals("_where_clear_")) {
		// Passing null asks the wizard to refill the table without a where clause. The saved
		// clause stays as the next default.
		m_wizard.populateSelectionTable(null);
	}	
  }

  /**
   * Replaces the table's model with the wizard's unique-values model for the chosen variables and
   * gives every column a preferred width of 200. Failures are shown in an error dialog, and the
   * progress dialog is disposed on both paths.
   */
  public void populateUniqueValues(ProgressDialog pdlg, Vector varList) {
    try {
      PreviewWizard pw = (PreviewWizard)m_wizard;
      UniqueValuesModel m = pw.getUniqueModel(varList);
      m_selection_table.setModel(m);
        
      // Set preferred width for all columns...
      TableColumn column = null;
      for (int i = 0; i < m_selection_table.getColumnModel().getColumnCount(); i++) {
        column = m_selection_table.getColumnModel().getColumn(i);
        column.setPreferredWidth(200);
      }
    } catch (Exception e) {
      pdlg.dispose();
      EmailServerClientUtils.postExceptionDialog(this,e);
    }
    pdlg.dispose();
  }

}
