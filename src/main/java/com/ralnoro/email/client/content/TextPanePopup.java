/*
 * A mouse listener that shows an XML-defined popup menu on a text pane and carries out its
 * commands. The constructor picks one menu for editable panes and another for read-only panes. On
 * every press and release, maybeShowPopup finds which tab owns the pane, remembers that tab and
 * sets the item states from it; the popup shows only on the platform's trigger event.
 * processCommand then sends each command string to the pane, the remembered tab or a dialog.
 * Insert commands are disabled when there is no content editor or the editor's broadcast is a
 * BulkEmailStaticBroadcast.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailStaticBroadcast;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.JEditorPane;

/**
 * Cut-copy-paste popup generic for text panes
 */
public class TextPanePopup extends MouseAdapter implements XMLCommandListener
{
    /**
     * Built once in the constructor; editability at that moment decides which XML definition is
     * used.
     */
    XMLPopupMenu popup;

    Properties m_props = EmailServerClientUtils.getProperties();

    JEditorPane pane     = null;
    /**
     * Set by maybeShowPopup from the tab that owns pane and never cleared; processCommand checks
     * htmlTab before textTab.
     */
    ContentTextTab   textTab  = null;
    ContentHtmlTab   htmlTab  = null;
    ContentEditor    ceditor = null;
    
    /**
     * ce may be null; find is then disabled, and maybeShowPopup skips its tab lookup.
     */
    public TextPanePopup(JEditorPane pane, ContentEditor ce) 
    {
        this.pane = pane;
        ceditor   = ce;

        // create menu from XML file
        try 
        {
       	   // Editability is checked only here; later changes to it do not switch the menu
       	   // definition.
       	   if (pane.isEditable())
     	   {
                 popup = MuteXMLPopupMenu.create("com/ralnoro/email/client/res/ContentEditorTextPanePopup.xml", "com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/", 0);
                // The insert menu is disabled when there is no editor or the broadcast is static.
                if (ceditor == null ||
                    ceditor.getBroadcast() instanceof BulkEmailStaticBroadcast)
                {
                   popup.setItemsState("insertMenu", false);
                }
     	   }
     	   else
     	   {
                 popup = MuteXMLPopupMenu.create("com/ralnoro/email/client/res/ContentEditorRenderedTextPanePopup.xml", "com/ralnoro/email/client/res/", "com/ralnoro/email/client/res/", 0);
     	   }
    	   popup.addCommandListener(this);
        }
        catch (Exception e) 
         {
            e.printStackTrace();
        }
	    EmailServerClientUtils.setLookAndFeel(popup);
    }
    
    /**
     * Both press and release are handled because platforms differ on which of them is the popup
     * trigger.
     */
    public void mousePressed(MouseEvent e) 
    {
        maybeShowPopup(e);
    }
    
    public void mouseReleased(MouseEvent e) 
    {
        maybeShowPopup(e);
    }
    
    private void maybeShowPopup(MouseEvent e) 
    {
        // A null pane gets no state update and no popup.
        if (pane == null)
        {
            // no pane to show the popup for
            return;
        }

        // set the state of the menu items based on the pane
        if (ceditor != null)
        {
           // The pane is compared by identity with the HTML tab's source and rendered panes; any
           // other pane is treated as part of the text tab.
           if (ceditor.getTabber().getHtmlTabEditorPane() == pane ||
               ceditor.getTabber().getHtmlTabRenderedPane() == pane)
           {
              htmlTab = ceditor.getTabber().htmlTab;
              // While external editing is on, the method returns before show, so no popup appears
              // for the HTML panes.
              if (ceditor.getExternalEditing())
                 return;
              
              try
              {
                 // The tracking-crumb item is enabled only for HTML panes; any exception from
                 // setItemsState is ignored.
                 popup.setItemsState("trackingcrumb", true);
              }
              catch (Exception eatit) {}
           }
           else
           {
              textTab = ceditor.getTabber().textTab;
              try 
              {
           	     popup.setItemsState("trackingcrumb", false);       
              }
              catch (Exception eatit) {}
           }
        }

        // Editable panes take undo, cut, copy and paste states from the tab; read-only panes set
        // only copy.
        if (pane.isEditable())
        {
           if (htmlTab != null)
           {
      	      if (htmlTab.canUndo())
            	   popup.setItemsState("undo", true);
            	else
            	   popup.setItemsState("undo", false);        	
            	
      	      if (htmlTab.canCut())
            	   popup.setItemsState("cut", true);
            	else
            	   popup.setItemsState("cut", false);
            	   
      	      if (htmlTab.canCopy())
            	   popup.setItemsState("copy", true);
            	else
            	   popup.setItemsState("copy", false);
            	   
      	      if (htmlTab.canPaste())
            	   popup.setItemsState("paste", true);
            	else
            	   popup.setItemsState("paste", false);
           }
           else if (textTab != null)
           {
      	    if (textTab.canUndo())
            	popup.setItemsState("undo", true);
            else
            	popup.setItemsState("undo", false);        	
            	
      	    if (textTab.canCut())
            	popup.setItemsState("cut", true);
            else
            	popup.setItemsState("cut", false);
            	   
      	    if (textTab.canCopy())
            	popup.setItemsState("copy", true);
            else
            	popup.setItemsState("copy", false);
            	   
      	    if (textTab.canPaste())
            	popup.setItemsState("paste", true);
            else
            	popup.setItemsState("paste", false);
           }
        }
        else
        {
         	if (textTab != null)
             {
        	    if (textTab.canCopy())
                	popup.setItemsState("copy", true);
                else
                	popup.setItemsState("copy", false);
              }
              else if(htmlTab != null)
              {
        	    if (htmlTab.canCopy())
                       popup.setItemsState("copy", true);
                    else
                       popup.setItemsState("copy", false);
              }
        }

        // find is only available with a content editor
        if (ceditor == null)
           popup.setItemsState("find", false);

        // Item states are refreshed on every press and release, but the menu is shown only for the
        // trigger event.
        if (e.isPopupTrigger()) 
        {
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * Only a ContentSourceEditorPane is refreshed; for any other pane this does nothing.
     */
    public void refresh() 
    {
        if (pane instanceof ContentSourceEditorPane)
        {
            ContentSourceEditorPane sp = (ContentSourceEditorPane)pane;
            sp.refresh();
        }
    }
    
    /**
     * Each insert command casts pane to ContentSourceEditorPane, so any other pane type throws
     * ClassCastException.
     */
    public void  processCommand(XMLCommandEvent e)
    {
       if(e.getCommand().equals("_save_as_"))
       {
          if (pane instanceof ContentSourceEditorPane)
          {
             ((ContentSourceEditorPane)pane).doSaveAs(ceditor);
          }
          else if (pane instanceof ContentOutputEditorPane)
          {
             ((ContentOutputEditorPane)pane).doSaveAs(ceditor);
          }
       }
       else if(e.getCommand().equals("_insert_var_"))
       {
          ((ContentSourceEditorPane)pane).doInsertVarDialog(ceditor);
       }
       else if(e.getCommand().equals("_insert_conditional_"))
       {
          ((ContentSourceEditorPane)pane).doInsertIfDialog(ceditor);
       }
       else if(e.getCommand().equals("_insert_if_element_"))
       {
          ((ContentSourceEditorPane)pane).doInsertIfElement();
       }
       else if(e.getCommand().equals("_insert_for_each_element_"))
       {
          ((ContentSourceEditorPane)pane).doInsertForEachElement();
       }
       else if(e.getCommand().equals("_insert_value_of_element_"))
       {
          ((ContentSourceEditorPane)pane).doInsertValueOfElement();
       }
       else if(e.getCommand().equals("_insert_variable_element_"))
       {
          ((ContentSourceEditorPane)pane).doInsertVariableElement();
       }
       else if(e.getCommand().equals("_switch_"))
       {
          ((ContentSourceEditorPane)pane).doInsertWhenDialog(ceditor);
       }
       else if(e.getCommand().equals("_custom_expression_"))
       {
          ((ContentSourceEditorPane)pane).doInsertExpressionDialog(ceditor);
       }
       else if(e.getCommand().equals("_tracked_link_"))
       {
          ((ContentSourceEditorPane)pane).doInsertLinkDialog(ceditor);
       }
       else if(e.getCommand().equals("_tracking_crumb_"))
       {
          ((ContentSourceEditorPane)pane).doInsertCrumbDialog(ceditor);
       }
       else if(e.getCommand().equals("_include_file_"))
       {
          ((ContentSourceEditorPane)pane).doIncludeFile(ceditor);
       }
       else if(e.getCommand().equals("_cut_"))
       {
    	  // Cut, copy and paste use JEditorPane's own clipboard methods on the pane.
    	  pane.cut();
       }
       else if(e.getCommand().equals("_print_"))
       {
    	  // Printing requires pane to implement PrintInterface; otherwise the cast throws
    	  // ClassCastException.
    	  PrintInterface epane = (PrintInterface)pane;
          epane.printDlg();
       }
       else if(e.getCommand().equals("_preview_"))
       {
    	  PrintInterface epane = (PrintInterface)pane;
          epane.doPrintPreviewDlg(ceditor);
       }
       else if(e.getCommand().equals("_page_setup_"))
       {
    	  PrintInterface epane = (PrintInterface)pane;
          epane.pageSetupDlg();
       }
       else if(e.getCommand().equals("_copy_"))
       {
    	  pane.copy();
       }
       else if(e.getCommand().equals("_paste_"))
       {
    	  pane.paste();
       }
       else if(e.getCommand().equals("_undo_"))
       {
    	  // Undo goes to the tab and not the pane. Nothing happens when maybeShowPopup has not
    	  // recorded a tab.
    	  if (htmlTab != null)
    	     htmlTab.undo();
    	  else if (textTab != null)
    	     textTab.undo();
       }
       else if(e.getCommand().equals("_select_all_"))
       {
    	  pane.selectAll();
    	  // Focus is requested so that the new selection is shown.
    	  pane.requestFocus();
       }
       else if(e.getCommand().equals("_find_"))
       {
    	  // The find dialog gets both the source and the rendered pane of the recorded tab, and
    	  // opens only if a tab is recorded.
    	  if (htmlTab != null)
    	     new FindDialog(ceditor, htmlTab.getEditorPane(), 
                         htmlTab.getRenderedPane(),
                         null, ceditor.getStatusLine());
    	  else if (textTab != null)
    	      new FindDialog(ceditor, textTab.getEditorPane(),
                          textTab.getRenderedPane(), null,
                          ceditor.getStatusLine());
       }
       // The command strings are distinct, so this if never matches together with an earlier
       // branch. renderedPane stays null when no tab is recorded.
       if(e.getCommand().equals("_replace_"))
       {
          JEditorPane renderedPane = null;
          if (htmlTab != null)
             renderedPane = htmlTab.getRenderedPane();
          else if (textTab != null)
             renderedPane = textTab.getRenderedPane();

          new FindReplaceDialog(ceditor, (ContentSourceEditorPane)pane, 
                                ceditor.getStatusLine(), renderedPane);
       }
    }
}
