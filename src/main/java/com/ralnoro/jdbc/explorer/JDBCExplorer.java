/*
 * Builds the explorer's main window from XML-described tool and menu bars around a
 * JDBCExplorerPanel, with a read-only status field that shows command help text. The frame
 * registers itself as command and help listener on both bars. In processCommand it handles
 * frame-level commands itself and passes any command it doesn't match to the panel, with the busy
 * state set around it. dispose closes the panel and then calls Utils.exitCheck. main builds the
 * frame behind a splash screen.
 */
package com.ralnoro.jdbc.explorer;

import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.connections.manager.JDBCConnectionEditor;
import com.ralnoro.jdbc.util.selectors.JDBCOpenTableDialog;
import com.ralnoro.jdbc.util.viewer.JDBCTableViewer;
import com.ralnoro.swing.util.SASJavaHelp;
import com.ralnoro.visuals.common.ClientFrame;
import com.ralnoro.visuals.common.MuteXMLMenuBar;
import com.ralnoro.visuals.common.MuteXMLToolBar;
import com.ralnoro.visuals.common.StaticUtils;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLHelpEvent;
import com.ralnoro.visuals.util.XMLHelpListener;
import com.ralnoro.visuals.util.XMLMenuBar;
import com.ralnoro.visuals.util.XMLToolBar;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class JDBCExplorer extends ClientFrame implements XMLCommandListener, XMLHelpListener
{
	private static final long serialVersionUID = 1L;

	private SASJavaHelp	sasJH = new SASJavaHelp("bes");

	private JTextField status;

	private XMLMenuBar 	menuBar;
	private	XMLToolBar	toolBar;
	JDBCExplorerPanel mainPanel = null;

	public JDBCExplorer() throws Exception
	{
		// Boolean.getBoolean reads a system property, so starting with -DDisableJDBCExplorer=true
		// makes construction fail before any widget is built.
		if (Boolean.getBoolean("DisableJDBCExplorer"))
			throw new Exception("The JDBC Explorer has been disabled by your administrator.");

		try{
			JDBCUtils.getLAF();
			SwingUtilities.updateComponentTreeUI(this);
			toolBar = MuteXMLToolBar.create("com/ralnoro/jdbc/explorer/res/ExplorerTB.xml",
										"com/ralnoro/jdbc/explorer/res/", "com/ralnoro/jdbc/explorer/res/",
										1);		
			toolBar.setFloatable(false);
			menuBar = MuteXMLMenuBar.create("com/ralnoro/jdbc/explorer/res/ExplorerMB.xml",
										"com/ralnoro/jdbc/explorer/res/", "com/ralnoro/jdbc/explorer/res/",
										0);
	
			// Commands from both bars reach processCommand, and help text reaches displayHelp and
			// unDisplayHelp, which write into the status field.
			menuBar.addHelpListener(this);
			menuBar.addCommandListener(this);
			toolBar.addHelpListener(this);
			toolBar.addCommandListener(this);
	
			status = new JTextField();
			status.setEditable(false);
			// unDisplayHelp puts back this same three-space text.
			status.setText("   ");
			Border		border1 = BorderFactory.createLoweredBevelBorder();
			status.setBorder(border1);
			
			mainPanel = new JDBCExplorerPanel(menuBar, toolBar, status);
	
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);
			getContentPane().add(status, java.awt.BorderLayout.SOUTH);
			getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);	
			
			this.setJMenuBar(menuBar);
			this.setTitle(mainPanel.getMessage("ExplorerTitle.txt"));
			ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/explorer/res/JDBCExplorer.gif"));			
			this.setIconImage(ic.getImage());
	
			this.addWindowListener(
				new WindowAdapter()
				{
					public void windowClosing(WindowEvent e)
					{
						dispose();
					}
				}
			);
		}
		catch(Exception e)
		{
			// The error is shown here and then rethrown, so main and the _new_win_ command still
			// receive it.
			Utils.postExceptionDialog(this, e);
			throw e;
		}
	}

	public void dispose()
	{
		// Both the window listener and the _close_ command come here, so the panel is closed and
		// the exit check runs on either path.
		super.dispose();
		mainPanel.close();
		Utils.exitCheck();
	}

	//XMLCommandListener interface to process commands
	public void processCommand (XMLCommandEvent evt)
	{	
		String command = evt.getCommand();
		// A null command is ignored.
		if (command != null)
			if (command.equals("_about_")) 
			{
				ExplorerAboutDialog about = new ExplorerAboutDialog(this);
				about.setVisible(true);
			}			 
			else if (command.equals("_refresh_"))
				mainPanel.refresh();
			else if (command.equals("_log_"))
				mainPanel.showAdvancedConsole(!mainPanel.isAdvancedConsoleShown());
			else if (command.equals("_close_"))
				dispose();
			else if (command.equals("_jdbc_config_"))
			{
				setBusy(true);
			
				try{
					// While the editor is open, the panel is taken off the manager listeners;
					// finally puts it back even if post() throws. A true result from post() then
					// gives a single explicit refresh instead.
					JDBCConnectionEditor jdbcDialog = new JDBCConnectionEditor(this, "", false);
				
					JDBCNamedConnectionFactory.removeManagerListener(mainPanel);
					try {
					boolean returnVal = false;
					returnVal = jdbcDialog.post();
				
					System.out.println("In JDBCExplorer, returnVal from JDBCConnectionEditor is: " + returnVal);

					if (returnVal){
						mainPanel.refresh();
					}
					} finally {
					JDBCNamedConnectionFactory.addManagerListener(mainPanel);
					}
				}
				catch (Exception e) { e.printStackTrace(); }
				// Editor exceptions are only printed, and the busy state is cleared in either
				// case.
				setBusy(false);
			}
			else if (command.equals("_vt_"))
			{
				setBusy(true);
				JDBCOpenTableDialog openDlg = new JDBCOpenTableDialog(this);
				boolean execute = openDlg.post();
				if (execute)
				{
					try
					{
						try
						{
							// If opening by the chosen name fails, the name is split on ".." or
							// else on ".", and only a two-part result is retried with its second
							// part. For example, "SALES..ORDERS" retries "ORDERS", while "a.b.c"
							// gives three parts and shows the first error.
							JDBCTableViewer viewer = new JDBCTableViewer(this, openDlg.getProvider(), openDlg.getTable());					
							viewer.setVisible(true);
						}
						catch(Exception t2)
						{
							// Retry with the unqualified table name
							String [] parts = null;
							String t = openDlg.getTable();
							if (t.indexOf("..") != -1)
								parts = t.split("\\.\\.");
							else
								parts = t.split("\\.");
							
							if (parts != null && parts.length == 2)
							{
								JDBCTableViewer viewer = new JDBCTableViewer(this, openDlg.getProvider(), parts[1]);											
								viewer.setVisible(true);
							}
							else
								Utils.postExceptionDialog(this, t2);
						}
					}
					catch(Exception ee)
					{
						Utils.postExceptionDialog(this, ee);
					}
				}
				setBusy(false);
			}
			else if (command.equals("_new_win_"))
			{
				setBusy(true);
				try
				{			
					JDBCExplorer	explorer = new JDBCExplorer();
					explorer.setAutoSize(false);
					Rectangle		r = getBounds();

					// The new window keeps this one's size, offset 25 pixels right and down;
					// bounds (100,100,640,480) become (125,125,640,480).
					explorer.setBounds( r.x + 25, r.y + 25, r.width, r.height);
					explorer.setVisible(true);
				}
				catch(Exception ex)
				{
					Utils.postExceptionDialog(this, ex);
				}
				setBusy(false);
			}
			else if (command.equals("_uplevel_"))
				mainPanel.uplevel();
			else if (command.equals("_help_"))
				sasJH.showHelp("bes_intro");
			else if (command.equals("_help2_"))
				sasJH.showHelp("bes_jdbcexplorer");
			else
			{
				setBusy(true);
				mainPanel.processCommand(evt);
				setBusy(false);
			}
	}

	public void unDisplayHelp(XMLHelpEvent e) {
		status.setText("   ");
	}

	public void displayHelp(XMLHelpEvent e) {
		status.setText(e.getHelp());
	}
	
	public void setBusy(boolean busy) 
	{
		StaticUtils.setBusy(this, busy);		
	}
	
	/**
	 * Opens the given address in a browser on its own thread. A null address does nothing, and a
	 * failure is shown in a dialog over the status field.
	 */
	private class ExternalBrowserThread extends Thread
	{
		String m_current_url;

		public ExternalBrowserThread(String current_url) {
			m_current_url = current_url;
		}

		public void run() {
			try {
				if (m_current_url != null) {
					JDBCUtils.openInBrowser(m_current_url);
				}
			} catch (Exception ex) {
				Utils.postExceptionDialog(status, ex);
			}
		}
	}	

	/**
	 * A throwaway frame parents the splash screen. A splash failure is only printed. Splash and
	 * frame are disposed whether construction succeeds or fails, and the rethrown error is shown
	 * with no parent.
	 */
	public static void main(String[] args)
	{
		try{
		JDBCSplashScreen splash = null;
		JFrame t = new JFrame();
		
		try
		{
			splash = new JDBCSplashScreen(t);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		JDBCExplorer	explorer;
		try
		{
			explorer = new JDBCExplorer();
		}
		catch(Exception ce)
		{
			if (splash != null)
				splash.dispose();
			t.dispose();
			throw ce;
		}
		explorer.setSize( 640, 480);
		explorer.setLocationRelativeTo(null);
		
		if (splash != null)
			splash.dispose();
		
		if (t != null) t.dispose();
		
		explorer.setVisible(true);
		}
		catch(Exception ee)
		{
			// Don't have access to the parent, so null parent
			Utils.postExceptionDialog((JFrame) null, ee);
		}

	}		
	
	
}
