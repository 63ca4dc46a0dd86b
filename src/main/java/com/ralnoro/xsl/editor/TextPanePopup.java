package com.ralnoro.xsl.editor;

import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;
import com.ralnoro.xsl.editor.dialogs.FindDialog;
import com.ralnoro.xsl.editor.dialogs.FindReplaceDialog;
import com.ralnoro.xsl.editor.dialogs.GoToLineDialog;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.JEditorPane;

/**
 * This class is used to display the popup menu used throughout the various
 * tabs of the XSL editor tool. The popup reacts to various actions in the
 * resource file that are common between the popup and XSL editor menus. The
 * common actions include; Undo, Cut, Copy, Paste, InsertMenu, IncludeFile.
 * Additional menu items are defined for inserting XSL constructs.
 * 
 */
public class TextPanePopup extends MouseAdapter implements XMLCommandListener {

	XMLPopupMenu popup;
	Properties m_props=Utils.getProperties();

	JEditorPane pane = null;

	MainPanel mainPanel = null;

	/**
	 * Constructor which, depending on whether the current editor pane is
	 * editable, creates either the editing popup or the read-only popup
	 * 
	 * @param pane
	 * @param mainPanel
	 */
	public TextPanePopup(JEditorPane pane, MainPanel mainPanel) {
		// The menu resource is chosen once, from the pane's editability at construction time.
		// Later changes to editability do not swap it.
		this.pane = pane;
		this.mainPanel = mainPanel;
		try {
			if( pane.isEditable() ) {
				popup = new XMLPopupMenu( "com/ralnoro/xsl/editor/res/XslEditorTextPanePopup.xml",
						"com/ralnoro/xsl/editor/res/", "com/ralnoro/xsl/editor/res/", 0 );
			} else {
				popup = new XMLPopupMenu(
						"com/ralnoro/xsl/editor/res/XslEditorRenderedTextPanePopup.xml",
						"com/ralnoro/xsl/editor/res/", "com/ralnoro/xsl/editor/res/", 0 );
			}
			popup.addCommandListener( this );
		} catch( Exception e ) {
			e.printStackTrace();
		}
		Utils.setLookAndFeel( popup );
	}

	/**
	 * Both press and release are handled because, depending on the platform, the popup trigger
	 * arrives on one or the other.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		maybeShowPopup( e );
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		maybeShowPopup( e );
	}

	private void maybeShowPopup(MouseEvent e) {
		if( pane == null ) {
			return;
		}

		// For editable panes, item states are refreshed on every press and release, before the
		// trigger check, so they match the current tab when the menu shows. Read-only panes keep
		// the states the menu was built with.
		if( pane.isEditable() ) {
			// Set the state for all actions
			Tabber tabber = mainPanel.getTabber();

			popup.setItemsState( "undo", tabber.canUndo() );

			popup.setItemsState( "cut", tabber.canCut() );

			popup.setItemsState( "copy", tabber.canCopy() );

			popup.setItemsState( "paste", tabber.canPaste() );

			popup.setItemsState( "insertMenu", tabber.canInsert() );

			popup.setItemsState( "includeFile", tabber.canIncludeFile() );

			popup.setItemsState( "replace", tabber.canReplace() );
		}

		if( e.isPopupTrigger() ) {
			popup.show( e.getComponent(), e.getX(), e.getY() );
		}
	}

	public void refresh() {
	}

	/**
	 * Handles the various actions triggered by selecting a menu item in the
	 * popup
	 * @param e
	 */
	public void processCommand(XMLCommandEvent e) { 
		/*
		 * File related actions
		 */
		if( e.getCommand().equals( "_save_as_" ) ) {
			mainPanel.saveAs();
		}else if( e.getCommand().equals( "_include_file_" ) ) {
			mainPanel.includeFile();
		}
		
		/*
		 * Insert menu actions
		 */
		else if( e.getCommand().equals( "_insert_var_" ) ) {
			InsertActions.insertVariable( pane );
		} else if( e.getCommand().equals( "_insert_conditional_" ) ) {
			InsertActions.insertIf( pane );
		} else if( e.getCommand().equals( "_switch_" ) ) {
			InsertActions.insertChoose( pane );
		} else if( e.getCommand().equals( "_for_each_" ) ) {
			InsertActions.insertForEach( pane );
		}
		
		/*
		 * Edit and find menu actions
		 */
		else if( e.getCommand().equals( "_cut_" ) ) {
			pane.cut();
		} else if( e.getCommand().equals( "_print_" ) ) {
			// The print, preview and page setup commands require the pane to implement
			// PrintInterface; otherwise the cast throws.
			PrintInterface epane = ( PrintInterface ) pane;
			epane.printDlg();
		} else if( e.getCommand().equals( "_preview_" ) ) {
			PrintInterface epane = ( PrintInterface ) pane;
			epane.doPrintPreviewDlg( Utils.getParentFrame( pane ) );
		} else if( e.getCommand().equals( "_page_setup_" ) ) {
			PrintInterface epane = ( PrintInterface ) pane;
			epane.pageSetupDlg();
		} else if( e.getCommand().equals( "_copy_" ) ) {
			pane.copy();
		} else if( e.getCommand().equals( "_paste_" ) ) {
			pane.paste();
		} 
		else if( e.getCommand().equals( "_undo_" ) ) {
			mainPanel.undo();	
		}		
		else if( e.getCommand().equals( "_select_all_" ) ) {
			pane.selectAll();
			pane.requestFocus();
		} else if( e.getCommand().equals( "_find_" ) ) { 			
			// The dialog is created for its side effect, and no reference to it is kept.
			new FindDialog( Utils.getParentFrame( pane ), 
				pane,  mainPanel.getStatusLine());	
			
		} else if( e.getCommand().equals( "_goto_" ) ) { 			
			new GoToLineDialog( Utils.getParentFrame( pane), 
					pane,  mainPanel.getStatusLine());	
		} 
		// This check stands apart from the chain above. No earlier command matches it, so only the
		// replace command opens this dialog, and the pane must be a SourceEditorPane.
		if( e.getCommand().equals( "_replace_" ) ) { 			
			new FindReplaceDialog( Utils.getParentFrame( pane), 
					( SourceEditorPane ) pane,  mainPanel.getStatusLine());			 
		} 
	
	}
	
	
}
