/*
 * Builds the tabbed content editor for one broadcast. The constructor creates the variables, HTML,
 * AOL, text and optional mobile tabs, and init() then picks which of them appear from the
 * broadcast type. A change listener reacts to each tab switch: it ends any variable cell edit,
 * refreshes line numbers and pushes the enable state of each command into the owning
 * ContentEditor. Most other methods choose the HTML, text, mobile or AOL tab, by selected class or
 * by visibility, and forward the call to it. The mobile tab is the only one created conditionally,
 * so most mobile paths test it for null first.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.visuals.common.browser.ExplorerCanvas;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ContentTabber extends JTabbedPane {
	private static final long serialVersionUID = 1L;
	/**
	 * Owning editor; it receives the line-number and command enable states, and each tab is
	 * constructed with it.
	 */
	ContentEditor m_ce = null;
	ContentVariablesTab variablesTab = null;
	ContentHtmlTab htmlTab = null;
	MobileTab mobileTab = null;
	AolTab aolTab = null;
	ContentTextTab textTab = null;
	/**
	 * UI label text; init() reads each tab title from it by key.
	 */
	Properties m_props = EmailServerClientUtils.getProperties();
	BulkEmailBroadcast m_broadcast;
	BulkEmailServer m_server;
	
	/**
	 * True only when the server property Aol5Supported reads "true", ignoring case. It decides
	 * whether the AOL tab is shown, not whether it is built.
	 */
	private Boolean m_aol5;
	
	public ContentTabber(BulkEmailServer emailServer, BulkEmailBroadcast broadcast, ContentEditor ce) throws Exception {
		m_broadcast = broadcast;
		m_ce = ce;
		m_server = emailServer;
		m_aol5 = Boolean.valueOf(ServerProperties.getProperty(m_server, "Aol5Supported", "false"));
		setTabPlacement(JTabbedPane.TOP);
	
		variablesTab = new ContentVariablesTab(emailServer, broadcast, ce);
		// Each tab is built on its own thread, but join() right after start() makes the
		// constructor wait. The four builds therefore run one at a time in this order, and each
		// field is set, or left null if construction threw, before init() reads it.
		Thread ht = new InitHtmlThread();
		ht.start();
		ht.join();
	
		Thread at = new InitAolThread();
		at.start();
		at.join();

		Thread tt = new InitTextThread();
		tt.start();
		tt.join();

		Thread mt = new InitMobileThread();
		mt.start();
		mt.join();

		// On this first call the change listener is not attached yet, so the selections made
		// inside init() fire no command updates.
		init();
		
		this.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                try {
                    ContentTabber tabber = (ContentTabber)(ContentTabber)evt.getSource();
                    // Ends any open cell edit in the variables table before the states below are
                    // recalculated.
                    variablesTab.stopCellEditing();
                    updateLineNums();
                    tabber.canPrint();
					tabber.canInsert();
					tabber.canFind();
					tabber.canUndo();
					tabber.canCopy();
					tabber.canPaste();
					tabber.canCut();
					tabber.canSelectAll();					
					tabber.canGoTo();
					tabber.canInclude();
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
        });
		// hard-refresh the HTML tab later on the event thread
		SwingUtilities.invokeLater(new KludgeThread());
	}
	
	/**
	 * On the variables tab the editor's line numbers are switched off; on any other tab the active
	 * editor pane reports its own line and column.
	 */
	protected void updateLineNums() {
		if (inVariablesTab()) {
			m_ce.noNums();
		} else {
			getActiveEditorPane().setLineColNums();
		}
	}
	
	/**
	 * Find, print, insert, include, go-to and select-all share one rule: enabled on every tab
	 * except the variables tab.
	 */
	protected void canFind() {
		if (inVariablesTab()) {
			m_ce.setFindState(false);
		} else {
			m_ce.setFindState(true);
		} 
	}

	protected void canPrint() {
		if (inVariablesTab()) {
			m_ce.setPrintState(false);
		} else {
			m_ce.setPrintState(true);
		} 		
	}

	protected void canInsert() {
		if (inVariablesTab()) {
			m_ce.setInsertState(false);
		} else {
			m_ce.setInsertState(true);
		} 		
	}

	protected void canInclude() {
		if (inVariablesTab()) {
			m_ce.setIncludeState(false);
		} else {
			m_ce.setIncludeState(true);
		} 		
	}
	
	/**
	 * Any selected tab other than variables, HTML, text or mobile is answered by the AOL tab.
	 */
	protected void canUndo() {
		// The variables table has no undo, so undo is forced off there; the other tabs each report
		// their own state.
		if (inVariablesTab()) {
			m_ce.setUndoState(false);
		} else if (inHtmlTab()) {
			m_ce.setUndoState(htmlTab.canUndo());
		} else if (inTextTab()) {
			m_ce.setUndoState(textTab.canUndo());
		} else if (inMobileTab()) {
			m_ce.setUndoState(mobileTab.canUndo());
		} else {
			m_ce.setUndoState(aolTab.canUndo());
		}			
	}

	/**
	 * This is true if the HTML, text, AOL or mobile undo handler reports changes since its last
	 * saved() call.
	 */
	protected boolean contentChanged() {
		if (htmlTab.getUndoHandler().hasChangesSinceLastSave()) {
			return true;
		}
		if (textTab.getUndoHandler().hasChangesSinceLastSave()) {
			return true;
		}
		if (aolTab.getUndoHandler().hasChangesSinceLastSave()) {
			return true;
		}	
		if (mobileTab != null && mobileTab.getUndoHandler().hasChangesSinceLastSave()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Marks every present undo handler as saved, so contentChanged() returns false until the next
	 * edit.
	 */
	protected void saved() {
		htmlTab.getUndoHandler().saved();
		textTab.getUndoHandler().saved();
		aolTab.getUndoHandler().saved();
		if (mobileTab != null) {
			mobileTab.getUndoHandler().saved();
		}
	}
	
	/**
	 * Cut, copy and paste follow the same dispatch as canUndo: off on the variables tab, otherwise
	 * asked of the selected editing tab, with AOL as the last case.
	 */
	protected void canCut() {
		if (inVariablesTab()) {
			m_ce.setCutState(false);
		} else if (inHtmlTab()) {
			m_ce.setCutState(htmlTab.canCut());
		} else if (inTextTab()) {
			m_ce.setCutState(textTab.canCut());
		} else if (inMobileTab()) {
			m_ce.setCutState(mobileTab.canCut());
		} else {
			m_ce.setCutState(aolTab.canCut());
		}			
	}

	protected void canCopy() {
		if (inVariablesTab()) {
			m_ce.setCopyState(false);
		} else if (inHtmlTab()) {
			m_ce.setCopyState(htmlTab.canCopy());
		} else if (inTextTab()) {
			m_ce.setCopyState(textTab.canCopy());
		} else if (inMobileTab()) {
			m_ce.setCopyState(mobileTab.canCopy());
		} else {
			m_ce.setCopyState(aolTab.canCopy());
		}			
	}

	protected void canPaste() {
		if (inVariablesTab()) {
			m_ce.setPasteState(false);
		} else if (inHtmlTab()) {
			m_ce.setPasteState(htmlTab.canPaste());
		} else if (inTextTab()) {
			m_ce.setPasteState(textTab.canPaste());
		} else if (inMobileTab()) {
			m_ce.setPasteState(mobileTab.canPaste());
		} else {
			m_ce.setPasteState(aolTab.canPaste());
		}			
	}

	protected void canGoTo() {
		if (inVariablesTab()) {
			m_ce.setGoToState(false);
		} else {
			m_ce.setGoToState(true);
		} 
	}
	
	protected void canSelectAll() {
		if (inVariablesTab()) {
			m_ce.setSelectAllState(false);
		} else {
			m_ce.setSelectAllState(true);
		} 
	}

	/**
	 * Each check tests the selected component's class, so it holds at whatever index the tab sits;
	 * with nothing selected the component is null and the check returns false.
	 */
	public boolean inHtmlTab() {
    	Component selected = this.getSelectedComponent();
    	if (selected instanceof ContentHtmlTab) {
    		return true;
    	} 
    	return false;
	}

	
	public boolean inTextTab() {
    	Component selected = this.getSelectedComponent();
    	if (selected instanceof ContentTextTab) {
    		return true;
    	} 
    	return false;
	}

	public boolean inAolTab() {
    	Component selected = this.getSelectedComponent();
    	if (selected instanceof AolTab) {
    		return true;
    	} 
    	return false;
	}

	public boolean inVariablesTab() {
    	Component selected = this.getSelectedComponent();
    	if (selected instanceof ContentVariablesTab) {
    		return true;
    	} 
    	return false;
	}
	
	public boolean inMobileTab() {
		// Without a mobile tab the answer is false at once.
		if (mobileTab == null) {
			return false;
		}
	    	
    	Component selected = this.getSelectedComponent();
    	if (selected instanceof MobileTab) {
    		return true;
    	} 
    	return false;
	}

	public void init() {
		// Clearing first lets init() run again without duplicating tabs; with no broadcast the
		// pane is left empty.
		this.removeAll();
		if (m_broadcast == null) return;
		
		// Type 9 shows variables, HTML, text and mobile tabs, and index 1 selects HTML.
		if (m_broadcast.getType() == 9) {
			addTab(m_props.getProperty("Variables.txt"), variablesTab);
			addTab(m_props.getProperty("HTML.txt"), htmlTab);
			addTab(m_props.getProperty("Text.txt"), textTab);
			addTab(m_props.getProperty("Mobile.txt"), mobileTab);
			setSelectedIndex(1);
			htmlTab.getEditorPane().requestFocus();
			htmlTab.showit(true);
		} else if (m_broadcast.getType() == 4) {
			addTab(m_props.getProperty("Variables.txt"), variablesTab);
			addTab(m_props.getProperty("HTML.txt"), htmlTab);
			addTab(m_props.getProperty("Text.txt"), textTab);
			if (m_aol5) {
				addTab(m_props.getProperty("AOLRichText.txt"), aolTab);
			}
			setSelectedIndex(1);
			htmlTab.getEditorPane().requestFocus();
			htmlTab.showit(true);
		} else if (m_broadcast.getType() == 6) {
			addTab(m_props.getProperty("Variables.txt"), variablesTab);
			addTab(m_props.getProperty("SMSText.txt"), textTab);
			setSelectedIndex(1);
			// htmlTab is not added here, so it is hidden for the isVisible() checks below.
			htmlTab.setVisible(false);
		} else if (m_broadcast.getType() == 8) {
			addTab(m_props.getProperty("Variables.txt"), variablesTab);
			addTab(m_props.getProperty("Content.txt"), textTab);
			setSelectedIndex(1);
			// htmlTab is not added here, so it is hidden for the isVisible() checks below.
			htmlTab.setVisible(false);
		} else {
			addTab(m_props.getProperty("HTML.txt"), htmlTab);
			addTab(m_props.getProperty("Text.txt"), textTab);
			if (m_aol5) {
				addTab(m_props.getProperty("AOLRichText.txt"), aolTab);
			}
			setSelectedIndex(0);
			htmlTab.getEditorPane().requestFocus();
			htmlTab.showit(true);
		}
		// Minimum size is 890 by 500 pixels. Find, paste and select-all states are set here
		// directly, because the first init() runs before the change listener exists.
		setMinimumSize(new java.awt.Dimension(890, 500));
		canFind();
		canPaste();
		canSelectAll();
	}

	/**
	 * Clears the variables, HTML, text and AOL tabs.
	 */
	public void clear() {
		variablesTab.clear();
		htmlTab.clear();
		textTab.clear();
		aolTab.clear();
	}
	
	/**
	 * Edited content is handed over as each tab's temp file; the mobile one is null when there is
	 * no mobile tab.
	 */
	protected File getEditedTextContent() throws Exception {
		return textTab.getTempFile();
	}
	
	protected File getEditedHtmlContent() throws Exception {
		return htmlTab.getTempFile();
	}

	protected File getEditedAolContent() throws Exception {
		return aolTab.getTempFile();
	}

	protected File getEditedMobileContent() throws Exception {
		if (mobileTab == null) {
			return null;
		}
		return mobileTab.getTempFile();
	}
	
	/**
	 * Sample data is the variables table serialized through its XML string buffer.
	 */
	protected String getSampleData() {
		return variablesTab.getXMLvariableStringBuffer().toString();
	}
	
	/**
	 * Each string goes to its matching tab; the mobile string is dropped when there is no mobile
	 * tab.
	 */
	public void setRenderedText(String text, String html, String aol, String mobile) {
		htmlTab.setRenderedText(html);
		textTab.setRenderedText(text);
		aolTab.setRenderedText(aol);			
		if (mobileTab != null) {
			mobileTab.setRenderedText(mobile);
		}
	}

	public void undo() {
		// Types 6 and 8 show only the text editing tab, so undo goes straight to it. Otherwise the
		// tab is chosen in the same order as getActiveEditorPane().
		if (m_broadcast.getType() == 6 ||
			m_broadcast.getType() == 8) {
			textTab.undo();			
			return;
		} 
		if (htmlTab.isVisible()) {
			htmlTab.undo();
		} else if (textTab.isVisible()) {
			textTab.undo();			
		} else if (mobileTab != null && mobileTab.isVisible()) {
			mobileTab.undo();						
		} else {
			aolTab.undo();			
		} 
	}

	
	/**
	 * JTabbedPane keeps only the selected tab's component visible, so the first visible tab among
	 * HTML, text and mobile counts as active, with AOL as the last case. Example: with the text
	 * tab selected, htmlTab is hidden and the text pane is returned.
	 */
	public ContentSourceEditorPane getActiveEditorPane() {
		if (htmlTab.isVisible()) {
			return getHtmlTabEditorPane();
		} else if (textTab.isVisible()) {
			return getTextTabEditorPane();
		} else if (mobileTab != null && mobileTab.isVisible()) {
			return getMobileTabEditorPane();
		} else {
			return getAolTabEditorPane();
		}
	}
	
	/**
	 * Same order as getActiveEditorPane(), but returns the rendered output pane.
	 */
	public ContentOutputEditorPane getActiveRenderedPane() {
		if (htmlTab.isVisible()) {
			return getHtmlTabRenderedPane();
		} else if (textTab.isVisible()) {
			return getTextTabRenderedPane();
		} else if (mobileTab != null && mobileTab.isVisible()) {
			return getMobileTabRenderedPane();
		} else {
			return getAolTabRenderedPane();
		}
	}

	public ContentSourceEditorPane getHtmlTabEditorPane() {
		return htmlTab.getEditorPane();
	}

	public ContentSourceEditorPane getTextTabEditorPane() {
		return textTab.getEditorPane();
	}

	public ContentSourceEditorPane getAolTabEditorPane() {
		return aolTab.getEditorPane();
	}

	public ContentSourceEditorPane getMobileTabEditorPane() {
		if (mobileTab == null) {
			return null;
		}
		return mobileTab.getEditorPane();
	}

	/**
	 * The cast requires each tab's rendered pane to be a ContentOutputEditorPane.
	 */
	public ContentOutputEditorPane getHtmlTabRenderedPane() {
		return (ContentOutputEditorPane)htmlTab.getRenderedPane();
	}

	public ContentOutputEditorPane getTextTabRenderedPane() {
		return (ContentOutputEditorPane)textTab.getRenderedPane();
	}

	public ContentOutputEditorPane getAolTabRenderedPane() {
		return (ContentOutputEditorPane)aolTab.getRenderedPane();
	}

	public ContentOutputEditorPane getMobileTabRenderedPane() {
		if (mobileTab == null) {
			return null;
		}

		return (ContentOutputEditorPane)mobileTab.getRenderedPane();
	}

	public File getRenderedHtmlFile() {
		return htmlTab.getRenderedFile();
	}
	
	/**
	 * Null when the variables tab is missing.
	 */
	public Vector getVariables() {
		if (variablesTab != null) {
			return variablesTab.getVariables();
		}
		return null;
	}
	
	/**
	 * Only the variables tab is reinitialized with the new broadcast; the other tabs keep the one
	 * they were built with.
	 */
	public void reinit(BulkEmailBroadcast broadcast) {
		variablesTab.init(broadcast);
	}
	
	public void refreshHtmlTab() {
		htmlTab.refresh();
	}
	public void refreshTextTab() {
		textTab.refresh();
	}
	public void refreshMobileTab() {
		if (mobileTab == null) {
			return;
		}

		mobileTab.refresh();
	}
	
	public void savePreferences() {
		textTab.savePreferences();
		htmlTab.savePreferences();
		aolTab.savePreferences();
		if (mobileTab != null) {
			mobileTab.savePreferences();
		}
	}

	public File getRenderedTextFile() {
		return textTab.getRenderedFile();
	}

	public File getRenderedAolFile() {
		return aolTab.getRenderedFile();
	}

	public File getRenderedMobileFile() {
		if (mobileTab == null) {
			return null;
		}

		return mobileTab.getRenderedFile();
	}

	/**
	 * Null when the HTML tab has no explorer panel.
	 */
	public ExplorerCanvas getExplorerCanvas() {
		if (htmlTab.explorerPanel == null) {
			return null;
		}
		return htmlTab.explorerPanel.getCanvas();
	}
	
	/**
	 * UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch to keep
	 * close() from throwing when the canvas's native code cannot be linked.
	 */
	public void close() {
		try {
			ExplorerCanvas canvas = getExplorerCanvas();
			if (canvas != null) {
				canvas.close();
			}
		} catch (UnsatisfiedLinkError le) {
			le.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public ContentEditor getContentEditor() {
		return m_ce;
	}

	/**
	 * Row navigation moves through the variables table.
	 */
	protected void nextRow() {
		variablesTab.nextRow();
	}

	protected void previousRow() {
		variablesTab.previousRow();
	}

	/**
	 * Only ever passed to invokeLater, so run() executes on the event thread and no separate
	 * thread is started.
	 */
	private class KludgeThread extends Thread {
		public void run() {
			try {
				htmlTab.refreshHard();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A creation failure is printed and leaves htmlTab null.
	 */
	private class InitHtmlThread extends Thread {
		public void run() {
			try {
				htmlTab = new ContentHtmlTab(m_server, m_broadcast, m_ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class InitAolThread extends Thread {
		public void run() {
			try {
				aolTab = new AolTab(m_server, m_broadcast, m_ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class InitTextThread extends Thread {
		public void run() {
			try {
				textTab = new ContentTextTab(m_server, m_broadcast, m_ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Built only for a MultiChannelBroadcast; otherwise mobileTab stays null, which is what the
	 * mobile null checks above test.
	 */
	private class InitMobileThread extends Thread {
		public void run() {
			try {
				if (m_broadcast instanceof MultiChannelBroadcast) {
					mobileTab = new MobileTab(m_server, m_broadcast, m_ce);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
