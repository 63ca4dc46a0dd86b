package com.ralnoro.jdbc.explorer;

import com.ralnoro.editor.CodeEditor;
import com.ralnoro.editor.CodeEditorDefaults;
import com.ralnoro.jdbc.util.JDBCNamedConnection;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.viewer.JDBCTableViewer;
import com.ralnoro.visuals.common.ProgressDialog;
import com.ralnoro.visuals.common.StaticUtils;
import com.ralnoro.visuals.common.Utils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The CommandLinePanel is a <CODE>JDBC Explorer</CODE> component
 * that wraps an editor suitable for editing SQL statements and 
 * allows for their submission to the database server.
 */

public class CommandLinePanel extends JPanel implements TreeSelectionListener, ActionListener, CaretListener
{
    /**
     * The panel uses a single JDBC connection at a time. It is whatever the selected
     * ConnectionNode or LibraryNode reports. It is null when any other node is selected.
     */
    private static final long serialVersionUID = 1L;

    private ExplorerConsole m_console = null;
	private CodeEditor	    m_editor = null;
	private Connection      m_current = null;
	private JDBCNamedConnection m_current_named = null;
	private TitledBorder    m_border = null;
	
	/**
	 * Constructs a <CODE>CommandLinePanel</CODE> within the 
	 * specified console.
	 * 
	 * @param console
	 */
	
	public CommandLinePanel(ExplorerConsole console)
	{
		super(new BorderLayout());

		Border etchedBorder = BorderFactory.createEtchedBorder();
		m_border = BorderFactory.createTitledBorder(etchedBorder,console.getMessage("SQLStatements.txt"));
		m_border.setTitlePosition(TitledBorder.ABOVE_TOP);
		CodeEditorDefaults ced = new CodeEditorDefaults();
		ced.setDocumentColoring(false, false);
		m_editor = new CodeEditor(console.getFrame(), ced);
		m_editor.setBorder(m_border);

		m_console = console;
		add(m_editor, BorderLayout.CENTER);
		
		// Selection changes in the console tree drive m_current. Until the first selection
		// arrives, the panel behaves as if no connection is chosen.
		console.getTree().addTreeSelectionListener(this);
		new SQLCodePopup(m_editor, console);
		setStates();
		m_editor.getEditorPane().addCaretListener(this);

		// The editor is refilled with the last statement that submitSQLImmediate stored under
		// "lastSQL". If nothing was stored yet, the editor stays empty.
		String sql = m_console.getPreferences().get("lastSQL",null);
		if (sql != null)
			m_editor.getEditorPane().setText(sql);	
	}

	/**
	 * Synchronizes the state of the editor and the console
	 * depending on whether a connection is selected.
	 */
	
	protected void setStates()
	{
		if (m_current != null)
		{
			m_editor.getEditorPane().setEditable(true);
			m_editor.setEnabled(true);
			m_console.setCommandItemsState("submit", true);
			m_border.setTitle(m_console.formatMessage("SQLStatementsFor.txt", m_current_named.getName(), m_current_named.getURI()));
			m_editor.setBorder(m_border);
			m_editor.repaint();
		}
		else
		{
			m_editor.getEditorPane().setEditable(false);
			m_editor.setEnabled(false);
			m_console.setCommandItemsState("submit", false);
			m_border.setTitle(m_console.getMessage("ConnectionRequired.txt"));
			m_editor.setBorder(m_border);
			m_editor.repaint();
		}
		// Whatever either branch set, "submit" always ends up disabled while the advanced console
		// is hidden.
		if (!m_console.isAdvancedConsoleShown())
			m_console.setCommandItemsState("submit", false);
	}
	
	/**
	 * The user has selected a new object in the console 
	 * tree. If it is a <CODE>ConnectionNode</CODE> or
	 * a <CODE>LibraryNode</CODE>, change the connection which
	 * is being shown in the editor.
	 * 
	 * @param e the <CODE>TreeSelectionEvent</CODE>
	 */
	
	public void valueChanged(TreeSelectionEvent e)
	{
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.getPath().getLastPathComponent();
		// Quiet mode is saved and forced on while the selection is applied. Because every
		// Exception is caught below, the old setting is restored even when the node lookup fails.
		boolean oldquiet = m_console.isQuiet();
		m_console.setQuietMode(true);
		
		try
		{
			if (node instanceof ConnectionNode)
			{
				ConnectionNode cn = (ConnectionNode)node;
				m_current = cn.getConnection();
				m_current_named = cn.getNamedConnection();
			}
			else if (node instanceof LibraryNode)
			{
				LibraryNode ln = (LibraryNode)node;
				m_current = ln.getConnection();
				m_current_named = ln.getNamedConnection();
			}
			else
			{
				m_current = null;
				m_current_named = null;
			}
			setStates();
		}
		catch (Exception ex) { }
		m_console.setQuietMode(oldquiet);
	}

	/**
	 * The "Submit" button has been pressed. Send the
	 * contents of the editor to the JDBC server through
	 * the current connection.
	 * 
	 * @param event the <CODE>ActionEvent</CODE>
	 */
	
    public void actionPerformed(ActionEvent event)
    {
    	submitSQL();
    }
    
    public void submitSQL()
    {
		if (m_current == null)
		{
			try
			{
				// The message is wrapped in an Exception only so it can go through the same error
				// dialog as real failures. No submission is made.
				throw new Exception(m_console.getMessage("ConnectionRequired.txt"));
			}
			catch (Exception e)
			{
				Utils.postExceptionDialog(this, e);
				return;
			}
		}

		m_console.setBusy(true);
		String tit = m_console.getMessage("SQLSubmitTitle.txt");
		String msg = m_console.formatMessage("SQLSubmitStatus.txt", m_current_named.getName());
		Frame f = null; Dialog d = null;
		ProgressDialog m_OpRequestUI = null;
		// The progress dialog needs an owner, so the tree's top-level window is used, whether it
		// is a Frame or a Dialog.
		Object p = StaticUtils.getParentObject(m_console.getTree());
		if (p instanceof Frame)
			f = (Frame)p;
		else if (p instanceof Dialog)
			d = (Dialog)p;
						
		if (f != null)
			m_OpRequestUI = new ProgressDialog(f,msg);
		else
			m_OpRequestUI = new ProgressDialog(d,msg);
		
		m_OpRequestUI.setTitle(tit);
		m_OpRequestUI.setDelayBeforeProgressCancelDialog(250); 
		Object[] plist = new Object[1];
		plist[0] = m_OpRequestUI;
		// The work method is invoked by name with plist as its arguments. submitSQLImmediate must
		// therefore stay public, keep that name, and take exactly one ProgressDialog.
		m_OpRequestUI.exec(this, "submitSQLImmediate", plist);
    }
    
    public void submitSQLImmediate(ProgressDialog pdlg)
    {
		// This re-checks the connection state, because the selection may have changed since the
		// submit was requested.
		setStates();
		Connection c = m_current;
		Statement s = null;
		String sql = m_editor.getEditorPane().getText();
		
		try
		{
			if (m_current != null)
			{
				if (sql == null)
					sql = "";
				
				// Store SQL specified into the preferences.
			
				m_console.getPreferences().put("lastSQL",sql);
				
				// For a MySQL driver, a second connection is opened from the same named settings.
				// The streaming result set below then occupies its own connection rather than the
				// shared one. In every other case, c is m_current.
				if (m_current.getClass().toString().indexOf("mysql") != -1)
					c = JDBCUtils.getDataConnection(m_current_named.getDriver(),
										   m_current_named.getURI(),
										   m_current_named.getUserid(),
										   m_current_named.getPassword(), null);
				
				s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY,
												ResultSet.CONCUR_READ_ONLY);
				if (m_current.getClass().getName().indexOf("mysql") != -1)
					s.setFetchSize(Integer.MIN_VALUE);
				s.execute(sql);
				// Line breaks are flattened so the statement fits on one log line and as the
				// viewer title. For example, "SELECT *\r\nFROM t" becomes "SELECT * FROM t".
				sql = sql.replaceAll("\n"," ");
				sql = sql.replaceAll("\r", "");
				// The progress dialog is closed before any viewer or message box appears.
				pdlg.dispose();
				
				ResultSet rs = s.getResultSet();
				if (rs != null)
				{
					m_console.addLogEntry(m_console.formatMessage("SQLViewingResultSet.txt", sql.trim()));

					// When a result set is returned, c is not closed here, because the viewer goes
					// on reading rs.
					JDBCTableViewer vt = new JDBCTableViewer(null, rs, sql);
					new ToFront(vt);
				}
				else
				{
					JOptionPane.showMessageDialog(this, m_console.getMessage("SQLNoResultSet.txt"));
					m_console.addLogEntry(m_console.formatMessage("SQLSuccess.txt", sql.trim()));
					s.close();
					// Only a connection opened just for this statement is closed. The shared
					// m_current stays open.
					if (c != m_current)
						c.close();
				}
			}
		}
		catch (Exception e)
		{
			// Close the separately opened connection, if any.
			
			try
			{
				if (s != null)
					s.close();
			}
			catch(Exception ce) { ce.printStackTrace(); }
			try
			{
				if (c != m_current)
					c.close();
			}
			catch(Exception ce) { ce.printStackTrace(); }
			
			pdlg.dispose();
			m_console.addLogEntry(e.getMessage());
			Utils.postExceptionDialog(this, e);
		}
		// The busy state is cleared on success and on failure alike.
		m_console.setBusy(false);
    }

	/**
	 * Returns the editor pane of
	 * the editor component.
	 */
	
	public JEditorPane getEditorPane()
	{
		return m_editor.getEditorPane();
	}
	
	/**
	 * Provides access to the underlying <CODE>CodeEditor</CODE>
	 * used by this <CODE>CommandLinePanel</CODE>.
	 * @return the <CODE>CodeEditor</CODE>
	 */
	
	public CodeEditor getCodeEditor()
	{
		return m_editor;
	}

	/**
	 * Overridden to reset the command states.
	 * 
	 * @param evt the <CODE>CaretEvent</CODE>
	 */
	
	public void caretUpdate(CaretEvent evt) 
	{
		// Any caret movement disables "copy" in the console.
		m_console.setCommandItemsState("copy", false);	
	}
	
    /**
     * Showing the viewer on a separate thread keeps it off the thread that ran the statement. The
     * thread starts as soon as it is constructed.
     */
    private class ToFront extends Thread
    {
    	JDBCTableViewer m_vt = null;
    	
    	public ToFront(JDBCTableViewer vt)
    	{
    		m_vt = vt;
    		start();
    	}
    	
    	/**
    	 * Shows the viewer and brings it to the front.
    	 */
    	
    	public void run()
    	{
    		m_vt.setVisible(true);
    		m_vt.toFront();
    	}
    }
}
