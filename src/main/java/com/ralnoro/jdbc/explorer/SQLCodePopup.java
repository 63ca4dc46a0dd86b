/*
 * Wires a right-click menu, loaded from an XML resource, into a CodeEditor and turns its commands
 * into editor actions or inserted SQL templates. The constructor moves the loaded menu items into
 * the editor's own popup and registers this object as that popup's listener, so
 * popupMenuWillBecomeVisible sets item states just before each showing. processCommand dispatches
 * on the command string. Template commands go through setSqlSource, which fills in the table
 * selected in the ExplorerConsole, inserts the text at the caret or over the selection, and
 * selects any placeholder left. Print and page setup run on their own threads.
 */
package com.ralnoro.jdbc.explorer;

import com.ralnoro.editor.CodeEditor;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.visuals.common.ExceptionDialog;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.sql.Connection;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class SQLCodePopup extends MouseAdapter implements XMLCommandListener, PopupMenuListener
{
  /**
   * Menu built from CodeEditorPopup.xml; after construction it holds no items of its own, yet it
   * keeps the command listener and receives every setItemsState call.
   */
  XMLPopupMenu popup;
  CodeEditor pane = null;
  ExplorerConsole m_console;

  public SQLCodePopup(CodeEditor pane, ExplorerConsole console)
  {
    this.pane = pane;
    this.m_console = console;
    pane.addMouseListener(this);
    pane.getEditorPane().addMouseListener(this);
    try
    {
      popup = MuteXMLPopupMenu.create( "com/ralnoro/jdbc/explorer/res/CodeEditorPopup.xml", "com/ralnoro/jdbc/explorer/res/", "com/ralnoro/jdbc/explorer/res/",0);
      popup.addCommandListener(this);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    //We have to reassign the items in this popup to the CodeEditor's popup
    pane.getPopupMenu().removeAll();
    // Items are gathered into a list first because adding a Component to another container removes
    // it from its current parent, which would shift the indices while looping over popup.
    Vector v = new Vector();
    int count= popup.getComponentCount();
    for(int i=0;i<count;i++)
    {
      Object o = popup.getComponent(i);
      v.add(o);
    }
    popup.removeAll();
    for(int i=0;i<v.size();i++)
    {
      Component c = (Component)v.get(i);
      pane.getPopupMenu().add(c);
    }
    // This object takes over popup-opening handling from the editor pane, whose own listener is
    // removed so it no longer reacts when the menu opens.
    pane.getPopupMenu().addPopupMenuListener(this);
    pane.getPopupMenu().removePopupMenuListener(pane.getEditorPane());
    JDBCUtils.getLAF();
    SwingUtilities.updateComponentTreeUI(popup);
  }

  /**
   * Dispatches on the command string from the menu XML; an unmatched command, and _preview_, do
   * nothing. Template commands build SQL with <<...>> placeholders and hand it to setSqlSource,
   * which may substitute <<table>>.
   */
  public void processCommand(XMLCommandEvent e)
  {
    if (e.getCommand().equals("_save_as_"))
    {
      try
      {
        pane.getEditorPane().dlgSaveAs(m_console.getFrame());
      }
      catch (Exception ex)
      {
        // Save failures are shown in a dialog owned by the console frame rather than propagated.
        new ExceptionDialog(m_console.getFrame(), ex);
      }
    }
    else if (e.getCommand().equals("_submit_"))
    {
      m_console.submit();
    }
    else if (e.getCommand().equals("_cut_"))
    {
      pane.getEditorPane().cut();
    }
    else if (e.getCommand().equals("_select*_"))
    {
      String sql = "SELECT * FROM <<table>>";
      setSqlSource(sql);
    }
    else if (e.getCommand().equals("_select*count_"))
    {
      String sql = "SELECT COUNT(*) FROM <<table>>";
      setSqlSource(sql);
    }
    else if (e.getCommand().equals("_select*_where_"))
    {
      String sql = "SELECT * FROM <<table>>\n\n WHERE\n\n (<<expression>>)";
      setSqlSource(sql);
    }
    else if (e.getCommand().equals("_select*count_where_"))
    {
      String sql = "SELECT COUNT(*) FROM <<table>>\n\nWHERE\n\n(<<expression>>)";
      setSqlSource(sql);
    }
    else if (e.getCommand().equals("_create_table_"))
    {
      String sql = "CREATE TABLE <<table>>\n";
      sql += "(\n";
      sql += "COLUMN1 varchar(255),\n";
      sql += "COLUMN2 varchar(255)\n";
      sql += ")";
      setSqlSource(sql);
    }
    else if (e.getCommand().equals("_create_table_as_"))
    {
      String sql = "CREATE TABLE <<table>>\n";
      sql += "\n";
      sql += "LIKE\n";
      sql += "\n";
      sql += "<<source>>";
      setSqlSource(sql);
    }
    else if (e.getCommand().equals("_drop_table_"))
    {
      String sql = "DROP TABLE <<table>>";
      setSqlSource(sql);
    }
    else if (e.getCommand().equals("_alter_table_add_"))
    {
      String sql = "ALTER TABLE <<table>>\n\nADD <<column>> varchar(255)";
      setSqlSource(sql);
    }
    else if (e.getCommand().equals("_alter_table_drop_"))
    {
      String sql = "ALTER TABLE <<table>>\n\nDROP COLUMN <<column>>";
      setSqlSource(sql);
    }
    else if (e.getCommand().equals("_insert_into_"))
    {
      String sql = "INSERT INTO <<table>>\n\nVALUES\n\n(<<values>>)";
      setSqlSource(sql);
    }
    else if (e.getCommand().equals("_insert_into_columns_"))
    {
      String sql = "INSERT INTO <<table>>\n\n(column1,column2,...)\n\nVALUES\n\n(value1,value2,...)";
      setSqlSource(sql);
    }
    else if (e.getCommand().equals("_delete_from_"))
    {
      String sql = "DELETE FROM <<table>>\n\nWHERE (<<expression>>)";
      setSqlSource(sql);
    }
    else if (e.getCommand().equals("_update_table_"))
    {
      String sql = "UPDATE <<table>>\n\nSET <<column>>=<<value>>\n\nWHERE (<<expression>>)";
      setSqlSource(sql);
    }
    else if (e.getCommand().equals("_print_"))
    {
      // Printing runs on a separate thread so processCommand returns without waiting for the print
      // dialog.
      PrintThread pt = new PrintThread();
      pt.start();
    }
    else if (e.getCommand().equals("_page_setup_"))
    {
      PageSetupThread pt = new PageSetupThread();
      pt.start();
    }
    else if (e.getCommand().equals("_copy_"))
    {
      pane.getEditorPane().copy();
    }
    else if (e.getCommand().equals("_paste_"))
    {
      pane.getEditorPane().paste();
    }
    else if (e.getCommand().equals("_undo_"))
    {
      pane.getEditorPane().getCodeEditorDocument().getUndoManager().doUndo();
    }
    else if (e.getCommand().equals("_redo_"))
    {
      pane.getEditorPane().getCodeEditorDocument().getUndoManager().doRedo();
    }
    else if (e.getCommand().equals("_select_all_"))
    {
      pane.getEditorPane().selectAll();
    }
    else if (e.getCommand().equals("_find_"))
    {
      pane.getEditorPane().dlgFind();
    }
    else if (e.getCommand().equals("_goto_"))
    {
      pane.getEditorPane().dlgGoToLine();
    }
    else if (e.getCommand().equals("_preview_"))
    {

    }
  }

  public void popupMenuCanceled(PopupMenuEvent arg0)
  {
  }

  public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0)
  {
  }

  /**
   * Recomputes item states each time the menu opens. For an editable pane, submit is enabled only
   * when the text has non-whitespace content, so text of just spaces and newlines leaves it
   * disabled; the edit items follow the pane's can* checks. A read-only pane can keep only copy
   * enabled and disables everything else, including the insert templates.
   */
  public void popupMenuWillBecomeVisible(PopupMenuEvent arg0)
  {
    String txt = pane.getEditorPane().getText();
    if( pane.getEditorPane().isEditable() )
    {
      popup.setItemsState( "insert", true );
      if( txt != null && txt.trim().length() > 0 )
      {
        popup.setItemsState( "submit", true );
      }
      else
      {
        popup.setItemsState( "submit", false );
      }
      popup.setItemsState( "paste", pane.canPaste() );
      popup.setItemsState( "undo", pane.canUndo() );
      popup.setItemsState( "cut", pane.canCut() );
      popup.setItemsState( "copy", pane.canCopy() );
      popup.setItemsState( "redo", pane.canRedo() );
    }
    else
    {
      popup.setItemsState( "copy", pane.canCopy() );
      popup.setItemsState( "submit", false );
      popup.setItemsState( "redo", false );
      popup.setItemsState( "paste", false );
      popup.setItemsState( "undo", false );
      popup.setItemsState( "cut", false );
      popup.setItemsState( "insert", false );
    }

  }

  /**
   * Inserts a template into the editor. A newline goes before the template, and a newline plus the
   * console's selected metadata, or an empty string when that is null, goes after it. <<table>> is
   * replaced by the selected table when there is one; if it survives, the placeholder is selected
   * so typing overwrites it. Exceptions, including bad document offsets, are printed and shown in
   * a dialog.
   */
  private void setSqlSource(String sql)
  {
    try
    {

      String meta = m_console.getSelectedMetadata();
      if( meta == null )
        meta = "";
      sql = "\n" + sql + "\n" + meta;
      String table = m_console.getSelectedTable();

      /*
       * If a library node is selected, the selected table is given as library..table.
       * This is not a valid table for SQL queries, so JDBCUtils builds the
       * table spec using the selected library node's connection.
       */
      ExplorerConsoleNode node = m_console.getSelectedNode();
      if( node != null && node instanceof LibraryNode && table != null && table.indexOf("..") != -1 )
      {
        LibraryNode ln = (LibraryNode)node;
        Connection c = ln.getConnection();
        // Example: "LIB1".."ORDERS" splits into "LIB1" and "ORDERS", the quotes are then stripped,
        // and getTableSpec receives LIB1 and ORDERS.
        String parts[] = table.split("\\.\\.");
        String lib = parts[0];
        lib = lib.replaceAll("\"","");
        String t = parts[1];
        t = t.replaceAll("\"","");
        table = JDBCUtils.getTableSpec(c,lib,t);
      }

      if (table != null)
        sql = sql.replace("<<table>>", table);


      // pos is found in the final text, leading newline included, and is -1 when the table was
      // substituted. Example: with no table selected, "\nSELECT * FROM <<table>>\n" gives pos 15;
      // inserted at caret 40, the selection becomes 55 to 64, 9 being the length of <<table>>.
      int pos = sql.indexOf("<<table>>");
      int selPosStart = pane.getEditorPane().getSelectionStart();
      int selPosEnd = pane.getEditorPane().getSelectionEnd();
      int caretPos = pane.getEditorPane().getCaretPosition();
      // The selection is replaced only when the caret lies within it, inclusive at both ends;
      // otherwise the text goes in at the caret and the selected text stays.
      if (selPosStart != selPosEnd && caretPos <= selPosEnd && caretPos >= selPosStart)
      {
        // replace the current selection with the generated SQL
        pane.getEditorPane().getDocument().remove(selPosStart, selPosEnd - selPosStart);
        pane.getEditorPane().getDocument().insertString(selPosStart, sql, null);
        if (pos != -1)
        {
          pos += selPosStart;
          pane.getEditorPane().setCaretPosition(selPosStart);
          pane.getEditorPane().setSelectionStart(pos);
          pane.getEditorPane().setSelectionEnd(pos + 9);
        }
        else
        {
          pane.getEditorPane().setCaretPosition(selPosStart);
        }
      }
      else
      {
        pane.getEditorPane().getDocument().insertString(caretPos, sql, null);
        if (pos != -1)
        {
          pos += caretPos;
          pane.getEditorPane().setCaretPosition(pos);
          pane.getEditorPane().setSelectionStart(pos);
          pane.getEditorPane().setSelectionEnd(pos + 9);
        }
        else
        {
          // Without a placeholder the caret is put back where the insertion began, before the new
          // text.
          pane.getEditorPane().setCaretPosition(caretPos);
        }
      }

    }
    catch(Exception e)
    {
      e.printStackTrace();
      new ExceptionDialog(m_console.getFrame(), e);
    }

  }

  /**
   * Runs the editor's print dialog; each _print_ command starts a new instance.
   */
  private class PrintThread extends Thread
  {
    public void run()
    {
      pane.printDlg();
    }
  }
  private class PageSetupThread extends Thread
  {
    public void run()
    {
      pane.pageSetupDlg();
    }
  }

}
