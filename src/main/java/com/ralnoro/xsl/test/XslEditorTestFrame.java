package com.ralnoro.xsl.test;

import com.ralnoro.visuals.common.ClientFrame;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLHelpEvent;
import com.ralnoro.visuals.util.XMLHelpListener;
import com.ralnoro.visuals.util.XMLMenuBar;
import com.ralnoro.visuals.util.XMLToolBar;
import com.ralnoro.xsl.editor.MainPanel;
import com.ralnoro.xsl.editor.StaticUtils;
import com.ralnoro.xsl.editor.Utils;
import com.ralnoro.xsl.editor.XslEditor;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.util.prefs.Preferences;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.swing.WindowConstants;

/**
 * Implements a simple test frame for the XslEditor MainPanel
 */
public class XslEditorTestFrame extends ClientFrame implements XMLCommandListener, XMLHelpListener, XslEditor {

	private static final long serialVersionUID = 1L;

	private XMLMenuBar menuBar;
	private XMLToolBar toolBar;
	private MainPanel mainPanel;
	/**
	 * One node per package holds width, height, x, y and state. It is written by both close paths
	 * and read at startup and in processPreferences.
	 */
	public static Preferences m_prefs = Preferences
			.userNodeForPackage(XslEditorTestFrame.class);

	private String xml = "";
	private String xsl = "";

	public XslEditorTestFrame(String xml, String xsl) throws Exception {
		this.xml = xml;
		this.xsl = xsl;
		// The cast assumes the default command map is a MailcapCommandMap; any other
		// implementation throws ClassCastException out of the constructor. The added entry maps
		// text/x-aol to the plain-text content handler for every later lookup in the JVM.
		MailcapCommandMap mailcap = (MailcapCommandMap) CommandMap
				.getDefaultCommandMap();
		mailcap
				.addMailcap("text/x-aol; ; x-java-content-handler=com.sun.mail.handlers.text_plain");
		MailcapCommandMap.setDefaultCommandMap(mailcap);

		initWindow();
	}

	
	/**
	 * Initializes the contents of the window
	 * 
	 */
	private void initWindow() throws Exception {
		Utils.setLookAndFeel(this);
		try {
			toolBar = new XMLToolBar("com/ralnoro/xsl/test/res/Toolbar.xml",
					"com/ralnoro/xsl/test/res/", "com/ralnoro/xsl/test/res/",
					1);
			toolBar.setFloatable(false);
			menuBar = new XMLMenuBar("com/ralnoro/xsl/test/res/Menubar.xml",
					"com/ralnoro/xsl/test/res/", "com/ralnoro/xsl/test/res/",
					0);
			
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable trans = clipboard.getContents(null);
			
			// This runs after both bars exist because setPasteState updates the toolbar and the
			// menu bar. Paste starts enabled only if the clipboard held content at startup.
			if(trans != null)
				setPasteState(true);
			else
				setPasteState(false);
			
			menuBar.addHelpListener(this);
			menuBar.addCommandListener(this);
			toolBar.addHelpListener(this);
			toolBar.addCommandListener(this);

			this.getContentPane().add(toolBar, BorderLayout.NORTH);
			this.setJMenuBar(menuBar);
		} catch (Exception e) {
			// Error configuring XML based menu bar
			System.out.println(e);
			e.printStackTrace();
			
		}
        
		
		// This is the editor main panel
		mainPanel = new MainPanel(this, xml, true, true, xsl, true, true);
		this.getContentPane().add(mainPanel, BorderLayout.CENTER);
		// Closing is routed through the listener below so the window passes exitConfirmation and
		// close, which saves size, location and state before disposing.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (XslEditorTestFrame.this.exitConfirmation()) {
					XslEditorTestFrame.this.close();
				}
			}
		});
		setWindowTitle();

		// restore the frame to the saved size and location
		setSize(m_prefs.getInt("width", 900), m_prefs.getInt("height", 600));
		// A default of -1 means the position was never saved. The stored location is used only
		// when both x and y are zero or more, so a window last placed at negative coordinates is
		// centred instead.
		if (m_prefs.getInt("x", -1) > -1 && m_prefs.getInt("y", -1) > -1) {
			this.setLocation(m_prefs.getInt("x", 0), m_prefs.getInt("y", 0));
		} else {
			// A null argument centres the frame on the screen.
			this.setLocationRelativeTo(null);
			
		}
		
		// Needs menuBar, so it must follow the XML bar setup above.
		this.setInsertState(true);
	}

	
	/**
	 * Sets the window title
	 * 
	 */
	private void setWindowTitle() {
		try {
			String title = "XSL Editor Test Frame";
			this.setTitle(title);
		} catch (Exception e) {
		}
	}

	
	/**
	 * Processes a user command
	 * 
	 * @param evt
	 *            The command event
	 */
	public void processCommand(XMLCommandEvent evt) {
		String command = null;

		command = evt.getCommand();

		if (command != null) {
			
		
			// No return follows, but "_close_" matches none of the branches below, so nothing else
			// runs for it.
			if (command.equals("_close_") && this.exitConfirmation()) {
				int width = this.getWidth();
				int height = this.getHeight();
				// Geometry and state are read before dispose so the saved values describe the
				// window as it was shown.
				int x = this.getX();
				int y = this.getY();
				int state = this.getExtendedState();
				mainPanel.savePreferences();
				this.dispose();
				m_prefs.putInt("width", width);
				m_prefs.putInt("height", height);
				m_prefs.putInt("x", x);
				m_prefs.putInt("y", y);
				m_prefs.putInt("state", state);
				Utils.exitCheck();
			}
			if (command.equals("_cut_")) {
				mainPanel.cut();
			} else if (command.equals("_copy_")) {
				mainPanel.copy();
			} else if (command.equals("_paste_")) {
				mainPanel.paste();
			} else if (command.equals("_select_all_")) {
				mainPanel.selectAll();
			} else if (command.equals("_undo_")) {
				mainPanel.undo();
			} else if (command.equals("_print_")) {
				mainPanel.print();
			} else if (command.equals("_preview_")) {
				mainPanel.printPreview();
			} else if (command.equals("_page_setup_")) {
				mainPanel.printPageSetup();
			} else if (command.equals("_transform_")) {
				// The transform runs synchronously between these calls, so the wait cursor and the
				// disabled toolbar last exactly as long as it does.
				this.setBusy(true);
				mainPanel.transform();
				this.setBusy(false);
			} else if (command.equals("_find_")) {
				mainPanel.find();
			} else if (command.equals("_goto_")) {
				mainPanel.gotoline();
			} else if (command.equals("_ie_")) {
				mainPanel.showInBrowser();
			} else if (command.equals("_replace_")) {
				mainPanel.replace();
			} else if (command.equals("_import_text_") || command.equals("_import_html_")) {
			} else if (command.equals("_prefs_")) {
				mainPanel.prefs();
			} else if (command.equals("_save_as_")) {
				mainPanel.saveAs();
			} else if (command.equals("_include_file_")) {
				mainPanel.includeFile();
			
			} else if (command.equals("_insert_var_")) {
				mainPanel.insertVariable();
				
			} else if (command.equals("_insert_conditional_")) {
				mainPanel.insertIf();
			} else if (command.equals("_switch_")) {
				mainPanel.insertChoose();

			} else if (command.equals("_for_each_")) {
				mainPanel.insertForEach();

			//For now, just ignore the following commands...
			} else if (evt.getCommand().equals("_switch_")
					|| evt.getCommand().equals("_custom_expression_")
					|| command.equals("_help_")
					|| command.equals("_help2_")
					|| command.equals("_help3_")
					|| command.equals("_about_")) {
				
			}
		}
	}

	
	/**
	 * Sets the busy state
	 * 
	 * @param busy
	 *            The new busy state
	 */
	public void setBusy(boolean busy) {
		Cursor c = null;

		if (busy) {
			c = new Cursor(Cursor.WAIT_CURSOR);
		} else {
			// A null cursor makes each component inherit its parent's cursor, which restores the
			// normal one.
			c = null;
		}

		super.setCursor(c);
		menuBar.setCursor(c);
		toolBar.setCursor(c);
		mainPanel.setBusy(busy);
		// the toolbar is usable only while not busy
		toolBar.setEnabled(!busy);
	}

	
	/**
	 * Removes the help message from the help panel.
	 * 
	 * @param e
	 *            The HelpEvent
	 */
	public void unDisplayHelp(XMLHelpEvent e) {
		mainPanel.unDisplayHelp(e);
	}

	
	/**
	 * Displays the help message in the help panel.
	 * 
	 * @param e
	 *            The HelpEvent
	 */
	public void displayHelp(XMLHelpEvent e) {
		mainPanel.displayHelp(e);
	}

	
	/** (non-Javadoc)
	 * @see com.ralnoro.xsl.editor.XslEditor#setInsertState(boolean)
	 */
	public void setInsertState(boolean v) {
		menuBar.setItemsState("insertMenu", v);
	}

	
	/** (non-Javadoc)
	 * @see com.ralnoro.xsl.editor.XslEditor#setIncludeFileState(boolean)
	 */
	public void setIncludeFileState(boolean v) {
		menuBar.setItemsState("includeFile", v);
	}

	
	/** (non-Javadoc)
	 * @see com.ralnoro.xsl.editor.XslEditor#setGoToState(boolean)
	 */
	public void setGoToState(boolean v) {
		menuBar.setItemsState("goto", v);
	}

	
	/** (non-Javadoc)
	 * @see com.ralnoro.xsl.editor.XslEditor#setPrintState(boolean)
	 */
	public void setPrintState(boolean v) {
		menuBar.setItemsState("print", v);
	}

	
	/**
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.xsl.editor.XslEditor#setFindState(boolean)
	 */
	public void setFindState(boolean v) {
		// update both the menu and the toolbar
		toolBar.setItemsState("find", v);
		menuBar.setItemsState("find", v);
	}

	
	/** (non-Javadoc)
	 * @see com.ralnoro.xsl.editor.XslEditor#setUndoState(boolean)
	 */
	public void setUndoState(boolean v) {
		// update both the menu and the toolbar
		toolBar.setItemsState("undo", v);
		menuBar.setItemsState("undo", v);
	}

	
	/** (non-Javadoc)
	 * @see com.ralnoro.xsl.editor.XslEditor#setPasteState(boolean)
	 */
	public void setPasteState(boolean v) {
		// update both the menu and the toolbar
		toolBar.setItemsState("paste", v);
		menuBar.setItemsState("paste", v);
	}

	
	/** (non-Javadoc)
	 * @see com.ralnoro.xsl.editor.XslEditor#setCopyState(boolean)
	 */
	public void setCopyState(boolean v) {
		// update both the menu and the toolbar
		toolBar.setItemsState("copy", v);
		menuBar.setItemsState("copy", v);
	}

	
	/**
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.xsl.editor.XslEditor#setCutState(boolean)
	 */
	public void setCutState(boolean v) {
		// update both the menu and the toolbar
		toolBar.setItemsState("cut", v);
		menuBar.setItemsState("cut", v);
	}

	
	/** (non-Javadoc)
	 * @see com.ralnoro.xsl.editor.XslEditor#setReplaceState(boolean)
	 */
	public void setReplaceState(boolean v) {
		menuBar.setItemsState("replace", v);
	}

	
	/**
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.xsl.editor.XslEditor#setSelectAllState(boolean)
	 */
	public void setSelectAllState(boolean v) {
		menuBar.setItemsState("select", v);
	}

	
	/** (non-Javadoc)
	 * @see com.ralnoro.xsl.editor.XslEditor#setSaveState(boolean)
	 */
	public void setSaveState(boolean v) {
		
	}

	
	/**
	 * Sets re-initializes portions of frame after open or new
	 * 
	 */
	public void reinit() {
		// Set the title
		setWindowTitle();

		// Reset the components
		mainPanel.reinit();
	}

	
	/**
	 * Asks whether the window may be closed; always allows it
	 */
	public boolean exitConfirmation() {
		
		// Because this always returns true, both the "_close_" command and the window close button
		// always save and exit.
		return true;
	}

	
	
	/**
	 * Processes preferences
	 */
	public void processPreferences() {
		// The default of 0 is Frame.NORMAL, so a frame with no saved state opens neither maximised
		// nor iconified.
		this.setExtendedState(m_prefs.getInt("state", 0));
	}

	
	/**
	 * Gets the node in which to save preferences
	 * 
	 * @return The node
	 */
	protected Preferences getPreferences() {
		return m_prefs;
	}

	
	/**
	 * Closes the window and shuts down
	 * 
	 */
	public void close() {
		// Same save sequence as the "_close_" command, except that dispose comes after the
		// preferences are written.
		int width = this.getWidth();
		int height = this.getHeight();
		int x = this.getX();
		int y = this.getY();
		int state = this.getExtendedState();
		mainPanel.savePreferences();	
		m_prefs.putInt("width", width);
		m_prefs.putInt("height", height);
		m_prefs.putInt("x", x);
		m_prefs.putInt("y", y);
		m_prefs.putInt("state", state);
		this.dispose();
		Utils.exitCheck();
    }
	
	/**
     * Loads sample XSL and XML files and shows the test frame
     */
    public static void main(String[] args) {
    	// If a file cannot be read, its string stays empty and the editor still opens with that
    	// pane blank.
    	String xsl = "";
    	String xml = "";
        try
        {
        	FileInputStream xslstream = new FileInputStream("C:\\Program Files\\SAS\\SASDigitalMarketing\\5.1\\content\\Broadcast_1108665300405.xsl");
        	xsl = StaticUtils.getStreamString(xslstream);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
         try
        {
        	FileInputStream xmlstream = new FileInputStream("C:\\Program Files\\SAS\\SASDigitalMarketing\\5.1\\broadcasts\\Samples\\Dynamic\\Broadcast_1108665300405.xml");
        	xml = StaticUtils.getStreamString(xmlstream);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        
         try {
         	// Construction can fail on the mailcap cast or the look-and-feel setup; the exception
         	// is printed and no frame is shown.
         	XslEditorTestFrame viewer = new XslEditorTestFrame(xml, xsl);
         	viewer.setVisible(true);
         }
         catch (Exception e) {
         	e.printStackTrace();
         }
    }


}//end class
