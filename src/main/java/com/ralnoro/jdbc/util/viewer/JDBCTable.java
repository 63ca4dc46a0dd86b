package com.ralnoro.jdbc.util.viewer;

import com.ralnoro.jdbc.util.JDBCNamedConnectionFactory;
import com.ralnoro.jdbc.util.JDBCNamedConnectionManager;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.jdbc.util.selectors.JDBCSaveTableDialog;
import com.ralnoro.jdbc.util.writers.CSVTableWriter;
import com.ralnoro.jdbc.util.writers.HTMLTableWriter;
import com.ralnoro.jdbc.util.writers.JDBCTableWriter;
import com.ralnoro.jdbc.util.writers.SQLTableWriter;
import com.ralnoro.jdbc.util.writers.TableTransferHandler;
import com.ralnoro.jdbc.util.writers.TableWriter;
import com.ralnoro.jdbc.util.writers.XMLTableWriter;
import com.ralnoro.visuals.common.ClientFileChooser;
import com.ralnoro.visuals.common.FileTypeFilter;
import com.ralnoro.visuals.common.PrintPreview;
import com.ralnoro.visuals.common.ProgressDialog;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * This is the main Table class.  It is a subclass of SASTableView which 
 * implements the Printable interface.
 */
public class JDBCTable extends SASTableView implements Printable
{
   private static final long serialVersionUID = 1L;
   /**
    * The title of this Viewer.  In practice this is the name of the table
    * being viewed.
    */
   protected String m_title = "table";
   /**
    * Saved printer job. We maintain only one.
    */
   protected static PrinterJob m_job = null;
   /**
    * Saved pageformat. We maintain only one.
    */   
   protected static PageFormat m_pf = PrinterJob.getPrinterJob().defaultPage();
   /**
    * Unique identifier for this table (viewer).  Used when saving column
    * widths in preferences.
    */
   private String m_id = "";
   /**
    * The connection manager used by the Export operation.
    */
   private JDBCNamedConnectionManager m_manager = null;
   /**
    * The reource bundle for internationalization of strings.
    */
   private ResourceBundle m_bundle = JDBCUtils.getResourceBundle();
   /**
    * Root node for preferences.
    */
   private static Preferences m_prefs = Preferences
	 .userNodeForPackage(JDBCTable.class);
   /**
    * Constructor.
    * 
    * @param id
    *                Unique identifier for saving column widths in preferences.
    */
   public JDBCTable(String id)
   {
      m_id = id;
      setDragEnabled(true); /* allow drags */
      // Columns cannot be dragged, so view order matches model order. The delete methods pair the
      // view's column count with model column indices.
      getTableHeader().setReorderingAllowed(false); /* allow col tog on header */
      setTransferHandler(new TableTransferHandler()); /* install tfr handler */
      super.setColumnAutoResizeMode(AUTO_RESIZE_OFF); /* allow scrolling */
      super.setPopupMenuEnabled(false); /* no built-in popup menu */
      try
      {
         // If no manager can be obtained, m_manager stays null, and export installs null while its
         // dialog is shown.
         m_manager = JDBCNamedConnectionFactory.getConnectionManager();
      }
      catch (Exception ignore)
      {}
   }
   
   // -----------------------------------------------------------------------------------------------------
   /**
    * Thread class for bringing up the Java print dialog. It is a thread because it is
    * a modal dialog, which we don't want to happen on the GUI thread.
    */
   class PrinterDialogThread extends Thread
   {
      PrinterJob m_job;
      Printable m_printable;
      
      public PrinterDialogThread(PrinterJob job, Printable printable)
      {
         m_job = job;
         m_printable = printable;
         setPriority(Thread.MIN_PRIORITY);
      }
      
      public void run()
      {
         // Selected rows are cleared so they do not print highlighted, and restored afterwards
         // whether or not printing happened.
         int[] selrows = getSelectedRows();
         getSelectionModel().clearSelection();

         // The printable and shared page format are set before the dialog and again after it,
         // before print runs.
         m_job.setPrintable(m_printable, m_pf);
         m_job.validatePage(m_pf);
         if (m_job.printDialog())
         {
            try
            {
               m_job.setPrintable(m_printable, m_pf);
               m_job.validatePage(m_pf);               
               m_job.print();
            }
            catch (Exception exc)
            {
               JDBCUtils.postExceptionDialog(getTable(), exc);
            }
         }
         if (selrows != null)
         {
            for (int i = 0; i < selrows.length; i++)
            {
               getSelectionModel().addSelectionInterval(selrows[i],
                     selrows[i]);
            }
         }
      }
   }
   
   // -----------------------------------------------------------------------------------------------------
   /**
    * Brings up a printer dialog.
    * 
    * @param parent
    *                The parent JFrame.
    * @param title
    *                The title to be printed on each page.
    */
   public void printDlg(JFrame parent, String title)
   {
      m_title = title;
      // One PrinterJob is shared by all tables and created on first use.
      if (m_job == null) m_job = PrinterJob.getPrinterJob();
      PrinterDialogThread dialogThread = new PrinterDialogThread(m_job, this);
      dialogThread.start();
   }
   
   // -----------------------------------------------------------------------------------------------------
   /**
    * Thread class for the Page Setup dialog.
    */
   class PageSetupThread extends Thread
   {
      PrinterJob m_job;
      
      public PageSetupThread(PrinterJob job)
      {
         m_job = job;
         setPriority(Thread.MIN_PRIORITY);
      }
      
      public void run()
      { 
         PageFormat pf = m_job.pageDialog(m_pf);
         // The result replaces the static m_pf, so the new setup applies to every table in the
         // process.
         if (pf != null) m_pf = pf;
      }
   }   
   
   // -----------------------------------------------------------------------------------------------------
   /**
    * Brings up the setup dialog.  It is done on a separate thread because it
    * is a modal dialog.
    * 
    * @param parent The parent JFrame.
    */
   public void pageSetupDlg(JFrame parent)
   {
      if (m_job == null) m_job = PrinterJob.getPrinterJob();
      m_job.setPrintable(this, m_pf);
      PageSetupThread dialogThread = new PageSetupThread(m_job);
      dialogThread.start();
   }

   // -----------------------------------------------------------------------------------------------------
   /**
    * Print Preview.
    * 
    * @param parent
    *                The parent JFrame.
    * @param title
    *                The title to be printed on each page.
    */
   public void printPreviewDlg(JFrame parent, String title)
   {
      m_title = title;
      clearSelection(); /*
			 * we clear the selection to avoid getting a highlighted row
			 */
      if (m_job == null) m_job = PrinterJob.getPrinterJob();
      // The preview gets a copy, so changes made there leave the shared m_pf unchanged.
      PageFormat pf = (PageFormat)m_pf.clone();
      new PrintPreview(parent, this, pf, false);
   }
   
   // -----------------------------------------------------------------------------------------------------
   /**
    * This override inserts a title in the table that is printed on each page.
    * We reduce the printing size by half because otherwise the table view is
    * just too big.
    */
   public int print(Graphics g, PageFormat pageFormat, int pageIndex)
	 throws PrinterException
   {
      clearSelection(); /*
		 * we clear the selection to avoid getting a highlighted row
		 */

      Graphics2D g2 = (Graphics2D)g;
      // Drawing happens at half size, so the page format handed to super.print is doubled (scale
      // 2.0) to fill the same physical area.
      g2.scale(0.5, .5); /* reduce size by 50% */
      String pageHeader = 
	 JDBCUtils.formatMessage("PageNumber.txt", /* put page num & title on each pg */
	       m_title,
	       Integer.toString(pageIndex + 1));
      int headerWidth = g2.getFontMetrics().stringWidth(pageHeader);
      // Header band height is descent + ascent + line height. For example, ascent 9, descent 3 and
      // height 12 give 24, and the table starts 1.5 × 24 = 36 units lower, 18 points on paper.
      int headerHeight = g2.getFontMetrics().getDescent()
	    + g2.getFontMetrics().getAscent()
	    + g2.getFontMetrics().getHeight();
      MyPageFormat fakePage = new MyPageFormat(pageFormat, 2.0, headerHeight*1.5);
                            // we double the w,h,
      int x = (int)fakePage.getImageableX()
	    + (int)((fakePage.getImageableWidth() - headerWidth) / 2.0);
      // The title baseline sits one header height below the top of the imageable area.
      int y = (int)fakePage.getImageableY() + headerHeight;
      
      g2.setColor(Color.black);
      g2.drawString(pageHeader, x, y);
      g2.translate(0, headerHeight*1.5);
      // g is the same object as g2, so the translation and scale apply to the table drawn by
      // super.print, which also decides the return value.
      int page = super.print(g, fakePage, pageIndex);
      /* move back so if they preview multiple times we don't shift again */
      g2.translate(0, -headerHeight*1.5);
      // Undoes the 0.5 scale so a Graphics reused across previews does not shrink further each
      // time.
      g2.scale(2.0, 2.0);
      return page;
   }
   // -----------------------------------------------------------------------------------------------------
   /**
    * We scale and position the PageFormat so that we can provide a header.
    * There is probably a much better way of doing this, but..
    */
   private class MyPageFormat extends PageFormat
   {
      double m_height;
      double m_imageable_height;
      double m_width;
      double m_imageable_width;
      double m_imageable_x;
      double m_imageable_y;
      
      public double getHeight()
      {
	 return m_height;
      }
      
      public double getWidth()
      {
	 return m_width;
      }
      
      public double getImageableHeight()
      {
	 return m_imageable_height;
      }
      
      public double getImageableWidth()
      {
	 return m_imageable_width;
      }
      
      public double getImageableX()
      {
	 return m_imageable_x;
      }
      
      public double getImageableY()
      {
	 return m_imageable_y;
      }
      
      /**
       * Every dimension is multiplied by scale, then the top is pushed down by yoffset. For an
       * imageable height of 648 and scale 2 that is 1296, minus a yoffset of 36 gives 1260.
       */
      public MyPageFormat(PageFormat pf, double scale, double yoffset)
      {
	 m_height = pf.getHeight() * scale;
	 m_imageable_height = pf.getImageableHeight() * scale;
	 m_width = pf.getWidth() * scale;
	 m_imageable_width = pf.getImageableWidth() * scale;
	 m_imageable_x = pf.getImageableX() * scale;
	 m_imageable_y = pf.getImageableY() * scale;
	 // Paper and orientation are copied to the base class; the getters above do not consult them.
	 setPaper(pf.getPaper());
	 setOrientation(pf.getOrientation());
	 m_imageable_y += yoffset;
	 m_height -= yoffset;
	 m_imageable_height -= yoffset;
      }
   }
   // -----------------------------------------------------------------------------------------------------
   /**
    * This methods is invoked when the user selects Insert
    * from the main menu.  It brings up a dialog for adding a row to the
    * table, based on the table's column names.
    */
   public void insertRow(JDBCTableViewer parent)
   {
      Connection connection = null;
      Vector columns = new Vector();
      try
      {
         // 1=2 is never true; the query returns no rows and is run only to read the column names.
         String sqlCmd = "SELECT * FROM " + parent.getTable() + " where(1=2)";
         connection = JDBCUtils.getDataConnection(parent.getProvider());
         Statement s = connection.createStatement();
         ResultSet rs = s.executeQuery(sqlCmd);
         ResultSetMetaData rsmd = rs.getMetaData();
         int cc = rsmd.getColumnCount();
         for (int i = 1; i <= cc; i++)
         {
            columns.add(rsmd.getColumnName(i));
         }
         s.close();
         AddRowDialog addRowDialog = new AddRowDialog(parent, columns, this);
         boolean okPressed = addRowDialog.post();
         addRowDialog.dispose();
      }
      catch (Exception exc){
          JDBCUtils.postExceptionDialog(parent, exc);
      }
      finally
      {
         try
         {
            if (connection != null) connection.close();
         }
         catch (Exception e2)
         {}
      }
   }
   // -----------------------------------------------------------------------------------------------------
   /**
    * This method is invoked when the user selects Delete rows from the main
    * menu. Prior to deleting rows, the user is asked to confirm the operation.
    * If they agree then the selected rows are deleted from the table.
    */
   public void deleteRows(JDBCTableViewer parent)
   {
      Object[] options = new Object[2];
      options[0] = new String(m_bundle.getString("Yes.txt"));
      options[1] = new String(m_bundle.getString("No.txt"));
      int n = JOptionPane.showOptionDialog(parent,
            m_bundle.getString("DeleteIt.txt"),
            m_bundle.getString("DeleteRows.txt"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[1]);
      // Only option 0 (Yes) proceeds. No, or closing the dialog, cancels, and the default button
      // is No.
      if (n != JOptionPane.YES_OPTION) return;
      int columnCount = this.getColumnModel().getColumnCount();
      TableModel model = this.getModel();
      int[] selectedRows = this.getSelectedRows();
      String tableName = parent.getTable();
      Connection connection = null;
      try
      {
         connection = JDBCUtils.getDataConnection(parent.getProvider());         
         // Rows are handled from the highest selected index down, with all indices captured before
         // any delete.
         for (int i = selectedRows.length - 1; i >= 0; i--)
         {
            String sql = " from " + tableName + " where (";
            String altSql = sql;
            String shownSql = sql;
            Vector params = new Vector();
            Vector altParams = new Vector();
            boolean firstColumn = true;
            for (int j = 0; j < columnCount; j++)
            {
               String columnName = this.getModel().getColumnName(j);
               // Every value is compared as its text, whatever the column type; doBruteForceDelete
               // is the variant that binds typed values.
               String columnValue = model.getValueAt(selectedRows[i], j).toString();
               // embedded single quotes are shown as two single quotes in the
               // statement displayed to the user
               String shownValue = columnValue.replaceAll("'", "''");
               String alternateCondition = "(" + columnName + "=?)";

               // if strings are empty they will make the sql fail we need to check for empty and 
               // do some more work on the sql
               if (columnValue.equalsIgnoreCase(""))
               {
                  alternateCondition = "(" + columnName + " is null)";
               }
               else
               {
                  // Empty values are left out of altParams, so its placeholders and values stay
                  // aligned with the "?" marks in altSql.
                  altParams.add(columnValue);
               }
               params.add(columnValue);
               
               if (firstColumn)
               {
                  firstColumn = false;
               }
               else
               {
                  sql += " AND ";
                  altSql += " AND ";
                  shownSql += " AND ";
               }
               sql += "(" + columnName + "=?)";
               altSql += alternateCondition;
               shownSql += "(" + columnName + "=" + "'" + shownValue + "')";
            }
            sql += ")";
            altSql += ")";
            shownSql += ")";
            int instances_of_row = 0;
            int attempt = 0;
            PreparedStatement stmt = null;
            ResultSet resultSet = null;
            // At most two counts run. The first binds every cell text with "=?". Only if it finds
            // no rows does a second count run with altSql, where empty cells become "is null". For
            // a row A='x', B='' the first form is "(A=?) AND (B=?)" with params [x, ""], and the
            // alternate is "(A=?) AND (B is null)" with altParams [x].
            do
            {
               if (attempt == 0)
               {
                  stmt = connection.prepareStatement("select count(1) " + sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                  setParameters(stmt, params);
               }
               else
               {
                  stmt = connection.prepareStatement("select count(1) " + altSql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                  setParameters(stmt, altParams);
               }
               // With the MySQL driver a fetch size of Integer.MIN_VALUE makes the result stream
               // row by row instead of being loaded whole.
               if (connection.getClass().toString().indexOf("mysql") != -1) stmt.setFetchSize(Integer.MIN_VALUE);
               resultSet = stmt.executeQuery();
               attempt++;
               while (resultSet.next()) instances_of_row = resultSet.getInt(1);
               resultSet.close();
               stmt.close();
            }
            while (attempt <= 1 && instances_of_row == 0);
            boolean dodelete = true;
            // If neither form matches, the typed per-column delete takes over; it walks the whole
            // selection itself and opens its own connection.
            if (instances_of_row >= 1)
            {
               // The delete removes every matching row, so the user confirms first when the count
               // is above one.
               if (instances_of_row > 1)
               {
                  n = JOptionPane.showOptionDialog(parent, 
                        JDBCUtils.formatMessage("DeleteDups.txt",
                              new Integer(instances_of_row).toString(),
                              "select count(1) " + shownSql),
                              m_bundle.getString("DupsFound.txt"),
                              JOptionPane.YES_NO_OPTION,
                              JOptionPane.QUESTION_MESSAGE,
                              null,
                              options,
                              options[1]);
                  if (n != JOptionPane.YES_OPTION) dodelete = false;
               }
               if (dodelete)
               {
                  // attempt is 2 only when the second count ran, so the delete uses the same where
                  // form that produced instances_of_row.
                  if (attempt > 1)
                  {
                     stmt = connection.prepareStatement("delete " + altSql);
                     setParameters(stmt, altParams);
                  }
                  else
                  {
                     stmt = connection.prepareStatement("delete " + sql);
                     setParameters(stmt, params);
                  }
                  stmt.execute();
                  stmt.close();
               }
            }
            else
            {
               doBruteForceDelete(parent);
               break;
            }
         }
      }
      catch (Exception exc)
      {
         // Any exception in this loop, including a null cell failing on toString, hands the entire
         // selection to doBruteForceDelete.
         doBruteForceDelete(parent);
      }
      finally
      {
         try
         {
            if (connection != null)
            {
               connection.close();
               connection = null;
            }
         }
         catch (Exception e2)
         {}
      }
      // The viewer is reloaded once after every row has been handled and the connection closed.
      parent.refresh(parent.m_where_clause);
   }
   // -----------------------------------------------------------------------------------------------------
   /**
    * Delete via per column/value comparison
    * @param parent
    */
   public void doBruteForceDelete(JDBCTableViewer parent)
   {  
      HashMap quoteItMap = new HashMap();
      Connection connection = null;
      try
      {
         connection = JDBCUtils.getDataConnection(parent.getProvider());
         DatabaseMetaData dbmd = connection.getMetaData();
         String[] parts;
         // A name like "cat..tbl" splits on the double dot, otherwise on a single dot. parts[0] is
         // then passed as catalog or schema and parts[1] as the table. A name without a separator
         // fails on parts[1] and ends in the outer error dialog.
         if (parent.getTable().indexOf("..") != -1)
            parts = parent.getTable().split("\\.\\.");
         else
            parts = parent.getTable().split("\\.");
         boolean m_has_catalogs = false;
         try
         {
            ResultSet cats = null;
            cats = dbmd.getCatalogs();
            if (cats != null)
            {
               if (cats.next())
               {
                  m_has_catalogs = true;
                  cats.close();
                  cats = dbmd.getCatalogs();
                  cats.close();
               }
               else
               {
                  m_has_catalogs = false;
               }
            }
            else
            {
               m_has_catalogs = false;
            }
         }
         catch (Exception ex)
         {
            
         }
         ResultSet colrs = null;
         if (m_has_catalogs)
            colrs = dbmd.getColumns(parts[0], null, parts[1], null);
         else
            colrs = dbmd.getColumns(null, parts[0], parts[1], null);
         while (colrs.next())
         {
            // In the getColumns result, column 4 is COLUMN_NAME and column 5 is DATA_TYPE, a
            // java.sql.Types code.
            String name = colrs.getString(4);
            name = name.trim();
            int colType = colrs.getInt(5);
            boolean quoteIt = false;
            // Only character types are bound as their String text; every other type binds the cell
            // object itself.
            switch(colType)
            {
            case Types.BIT:
            case Types.BOOLEAN:
                quoteIt = false;
                break;
            case Types.LONGVARBINARY:
            case Types.BINARY:
            case Types.BLOB:
                quoteIt = false;
                break;
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.CLOB:
                quoteIt = true;
                break;
            case Types.DATE:
                quoteIt = false;
                break;
            case Types.TIME:
            case Types.TIMESTAMP:
                quoteIt = false;
                break;
            case Types.ARRAY:
                quoteIt = false;
                break;
            default:
                quoteIt = false;
                break;
            }
            // Keys are upper-cased so the lookup matches model column names regardless of the case
            // the driver reports.
            quoteItMap.put(name.toUpperCase(), new Boolean(quoteIt));
         }
         colrs.close();
         int num_columns = getColumnModel().getColumnCount();
         TableModel model = getModel();
         int[] selected_rows = getSelectedRows();
         String sql = null;
         String altSql = null;
         for (int i = selected_rows.length - 1; i >= 0; i--)
         {
            sql = " from " + parent.getTable() + " where (";
            altSql = sql;
            String shownSql = sql;
            Vector params = new Vector();
            Vector altParams = new Vector();
            boolean first = true;
            for (int j = 0; j < num_columns; j++)
            {
               String name = getModel().getColumnName(j);
               // A model column with no entry in the map yields null here and throws; the inner
               // catch reports it and the loop moves to the next row.
               boolean quoteIt = ((Boolean)quoteItMap.get(name.toUpperCase())).booleanValue();
               Object value = model.getValueAt(selected_rows[i], j);
               String v = value.toString();
               Object param = quoteIt ? (Object)v : value;
               String shown = v.replaceAll("'", "''");
               if (quoteIt) shown = "'" + shown + "'";
               String cond = "(" + name + "=?)";
               String altCond = cond;
               if (v.equalsIgnoreCase(""))
               {
                  altCond = "(" + name + " is null)";
               }
               else
               {
                  altParams.add(param);
               }
               params.add(param);
               if (first)
               {
                  first = false;
               }
               else
               {
                  sql += " AND ";
                  altSql += " AND ";
                  shownSql += " AND ";
               }
               sql += cond;
               altSql += altCond;
               shownSql += "(" + name + "=" + shown + ")";
            }
            sql += ")";
            altSql += ")";
            shownSql += ")";
            try
            {
               int instances_of_row = 0;
               int attempt = 0;
               PreparedStatement s = null;
               ResultSet m_rs = null;
               do
               {
                  if (attempt == 0)
                  {
                     s = connection.prepareStatement("select count(1) "+ sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                     setParameters(s, params);
                  }
                  else
                  {
                     s = connection.prepareStatement("select count(1) "+ altSql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                     setParameters(s, altParams);
                  }
                  if (connection.getClass().toString().indexOf("mysql") != -1) s.setFetchSize(Integer.MIN_VALUE);
                  m_rs = s.executeQuery();
                  attempt++;
                  while (m_rs.next()) instances_of_row = m_rs.getInt(1);
                  m_rs.close();
                  s.close();
               }
               while (attempt <= 1 && instances_of_row == 0);
               boolean dodelete = true;
               if (instances_of_row > 1)
               {
                  Object[] options = new Object[2];
                  options[0] = new String(m_bundle.getString("Yes.txt"));
                  options[1] = new String(m_bundle.getString("No.txt"));
                  // The connection is closed while the duplicate dialog is open, and a new one is
                  // obtained after the user answers.
                  connection.close();
                  int n = JOptionPane.showOptionDialog(parent, 
                        JDBCUtils.formatMessage("DeleteDups.txt",
                              new Integer(instances_of_row).toString(),
                              "select count(1) " + shownSql),
                              m_bundle.getString("DupsFound.txt"),
                              JOptionPane.YES_NO_OPTION,
                              JOptionPane.QUESTION_MESSAGE,
                              null,
                              options,
                              options[1]);
                  connection = JDBCUtils.getDataConnection(parent.getProvider());
                  if (n != JOptionPane.YES_OPTION)
                     dodelete = false;
               }
               if (dodelete)
               {
                  if (attempt > 1)
                  {
                     s = connection.prepareStatement("delete " + altSql);
                     setParameters(s, altParams);
                  }
                  else
                  {
                     s = connection.prepareStatement("delete " + sql);
                     setParameters(s, params);
                  }
                  s.execute();
                  s.close();
                  // In this variant the viewer is refreshed after each single delete rather than
                  // once at the end.
                  parent.refresh(parent.m_where_clause);
               }
            }
            catch (Exception exc)
            {
               JDBCUtils.postExceptionDialog(parent, exc);
            }
         }
         connection.close();
      }
      catch (Exception e)
      {
          JDBCUtils.postExceptionDialog(parent, e);
          try
          {
             if (connection != null) connection.close();
          }
          catch (Exception e2)
          {}
      }
   }
   // -----------------------------------------------------------------------------------------------------
   /**
    * Binds the given values, in order, to the parameters of a statement.
    */
   private static void setParameters(PreparedStatement ps, Vector params)
         throws SQLException
   {
      // JDBC parameter indexes start at 1, hence k + 1.
      for (int k = 0; k < params.size(); k++)
      {
         ps.setObject(k + 1, params.get(k));
      }
   }
   // -----------------------------------------------------------------------------------------------------
   /**
    * This method is invoked when the user selects save selected-xml  or
    * save selected-html from the main menu. It brings up a dialog for saving
    * the data to SQL, HTML, CSV or XML.
    * 
    * @param parent
    *                The parent JFrame.
    * @param all
    *                True if all data should be saved, false if only the
    *                selected data should be saved.
    */
   public void saveAs(JFrame parent, boolean all)
   {
      final JFileChooser m_chooser = new ClientFileChooser(parent);
      // addChoosableFileFilter makes the added filter current, so the remembered type is added
      // last to come up preselected. A stored value other than the four types adds no filters.
      String type = m_prefs.get("save.as.type", "xml");
      m_chooser.setAcceptAllFileFilterUsed(false);
      FileTypeFilter xmlfilter = new FileTypeFilter("xml");
      FileTypeFilter csvfilter = new FileTypeFilter("csv");
      FileTypeFilter htmlfilter = new FileTypeFilter("html");
      FileTypeFilter sqlfilter = new FileTypeFilter("sql");
      if (type.equalsIgnoreCase("xml"))
      {
         m_chooser.addChoosableFileFilter(sqlfilter);
         m_chooser.addChoosableFileFilter(csvfilter);
         m_chooser.addChoosableFileFilter(htmlfilter);
         m_chooser.addChoosableFileFilter(xmlfilter);
      }
      else if (type.equalsIgnoreCase("html"))
      {
         m_chooser.addChoosableFileFilter(sqlfilter);
         m_chooser.addChoosableFileFilter(csvfilter);
         m_chooser.addChoosableFileFilter(xmlfilter);
         m_chooser.addChoosableFileFilter(htmlfilter);
      }
      else if (type.equalsIgnoreCase("csv"))
      {
         m_chooser.addChoosableFileFilter(sqlfilter);
         m_chooser.addChoosableFileFilter(htmlfilter);
         m_chooser.addChoosableFileFilter(xmlfilter);
         m_chooser.addChoosableFileFilter(csvfilter);
      }
      else if (type.equalsIgnoreCase("sql"))
      {
         m_chooser.addChoosableFileFilter(htmlfilter);
         m_chooser.addChoosableFileFilter(xmlfilter);
         m_chooser.addChoosableFileFilter(csvfilter);
         m_chooser.addChoosableFileFilter(sqlfilter);
      }
      int btn = m_chooser.showSaveDialog(parent);
      if (btn == JFileChooser.APPROVE_OPTION)
      {
         try
         {
            File f = m_chooser.getSelectedFile();
            FileTypeFilter sf = (FileTypeFilter)m_chooser.getFileFilter();
            String ext = sf.getFileType();
            String fp = f.getAbsolutePath();
            // A missing extension is appended: "out" saved as csv becomes "out.csv". The check is
            // case-sensitive, so "out.CSV" becomes "out.CSV.csv".
            if (!fp.endsWith("." + ext))
            {
               fp += "." + ext;
               f = new File(fp);
            }
            if (f.exists())
            {
               Object[] options = new Object[2];
               options[0] = new String(m_bundle.getString("Yes.txt"));
               options[1] = new String(m_bundle.getString("No.txt"));
               String msg = JDBCUtils.formatMessage("ReplaceFileText.txt",
                     f.getAbsolutePath());
               int n = JOptionPane.showOptionDialog(parent,
                     msg,
                     m_bundle.getString("ReplaceConfirmation.txt"),
                     JOptionPane.YES_NO_OPTION,
                     JOptionPane.QUESTION_MESSAGE,
                     null,
                     options,
                     options[0]);
               // Only Yes goes on; No, or closing the confirmation, returns.
               if (n != JOptionPane.YES_OPTION) return;
            }
         
            TableWriter writer = null;
            // The type is remembered before writing, so it sticks even if the write fails.
            m_prefs.put("save.as.type", ext);
            if (ext.equalsIgnoreCase("SQL"))
               writer = new SQLTableWriter(f);
            else if (ext.equalsIgnoreCase("HTML"))
               writer = new HTMLTableWriter(f);
            else if (ext.equalsIgnoreCase("CSV"))
               writer = new CSVTableWriter(f);
            else
               // assume XML
               writer = new XMLTableWriter(f);
            if (all)
               writer.writeAllRows(m_id, this);
            else
               writer.writeSelectedRows(m_id, this);
         }
         catch (Exception e)
         {
            JOptionPane.showMessageDialog(parent,
                  JDBCUtils.getOriginatingException(e),
                  m_bundle.getString("Error.txt"),
                  JOptionPane.ERROR_MESSAGE);
         }
      }
   }
   // -----------------------------------------------------------------------------------------------------
   /**
    * This method is invoked when the user selects select all from the main
    * menu. It selects all rows in the viewer.
    */
   public void selectAll(JFrame parent)
   {
      super.selectAll();
   }
   // -----------------------------------------------------------------------------------------------------
   /**
    * This method is invoked when the user selects make copy from the main menu.
    * It creates a user-requested copy of the current table using the SQL CREATE
    * TABLE statement.
    */
   public void makecopy(JDBCTableViewer parent)
   {
      Object[] possibilities = null;
      Connection connection = null;
      try
      {
         String[] names = parent.getTable().split("\\.");
         String newName = m_bundle.getString("NewTableSuffix.txt");
         // The default proposal keeps the first name segment; for "lib.cars" it is "lib." followed
         // by the suffix text.
         if (names.length > 0) newName = names[0] + "." + newName;
         String newTable = (String)JOptionPane.showInputDialog(
               parent,
               m_bundle.getString("SpecifyTable.txt"),
	       m_bundle.getString("MakeCopy.txt"),
               JOptionPane.PLAIN_MESSAGE,
               null,
               possibilities,
               newName);
         // null means the user cancelled the input dialog.
         if (newTable == null) return;
         newTable = newTable.trim();
         String createStmt = "CREATE TABLE " + newTable + " AS SELECT * FROM "
               + parent.getTable();
         connection = JDBCUtils.getDataConnection(parent.getProvider());
         Statement s = connection.createStatement();
         s.execute(createStmt);
         s.close();
      }
      catch (Exception exc)
      {
         JOptionPane.showMessageDialog(parent,
               JDBCUtils.getOriginatingException(exc),
               m_bundle.getString("Error.txt"),
               JOptionPane.ERROR_MESSAGE);
      }
      finally
      {
         try
         {
            if (connection != null) connection.close();
         }
         catch (Exception e2)
         {}
      }
   }
   // -----------------------------------------------------------------------------------------------------
   /**
    * This method is invoked when the user selects copy from the main menu. It
    * copies the entire table or only the selected data to the system clipboard.
    */
   public void copy(JFrame parent)
   {
      try
      {
         int num_sels = getSelectedRowCount();
         String fmt = m_prefs.get("clipboard.fmt", "html");
         TableWriter writer = null;
         if (fmt.equalsIgnoreCase("csv"))
            writer = new CSVTableWriter();
         else if (fmt.equalsIgnoreCase("xml"))
            writer = new XMLTableWriter();
         else writer = new HTMLTableWriter();
         // With nothing selected the whole table is copied.
         if (num_sels == 0)
            writer.writeAllRows("", this);
         else
            writer.writeSelectedRows("", this);
      }
      catch (Exception e)
      {
          JDBCUtils.postExceptionDialog(parent, e);
      }
   }
   // -----------------------------------------------------------------------------------------------------
   /**
    * Export data to a table.
    * @param pblock
    */
   public void exportData(ParmBlock pblock)
   {
      try
      {
	 JDBCTableWriter writer = new JDBCTableWriter(pblock.c, pblock.table);
	 if (pblock.all)
	    writer.writeAllRows(m_id, this);
	 else
	    writer.writeSelectedRows(m_id, this);
      }
      catch (Exception e)
      {
	 // On failure the progress dialog is disposed before the error dialog is posted.
	 pblock.pdlg.dispose();
	 JDBCUtils.postExceptionDialog(pblock.parent, e);
      }
      finally
      {
	 try
	 {
	    // The connection is closed here on success and failure alike.
	    pblock.c.close();
	 }
	 catch (Exception ignore)
	 {}
      }
   }
   // -----------------------------------------------------------------------------------------------------
   /**
    * This method is invoked when the user selects export from the main menu.
    * It exports the selected data to a user-specified table. If the table exists
    * the user is prompted to overwrite it. The operation is done on a thread.
    * 
    * @param parent
    * @param all
    */
   public void export(JFrame parent, boolean all)
   {
      JDBCNamedConnectionManager oldm = null;
      try
      {
	 // The factory's manager is swapped for the one captured at construction only while the save
	 // dialog is up, then restored. If reading the old one fails, null is restored.
	 oldm = JDBCNamedConnectionFactory.getConnectionManager();
	 JDBCNamedConnectionFactory.setConnectionManager(m_manager);
      }
      catch (Exception e)
      {
	 
      }
      JDBCSaveTableDialog saveDlg = new JDBCSaveTableDialog(parent,
	    m_bundle.getString("Export.txt"));
      boolean p = saveDlg.post();
      boolean deleteFirst = false;
      JDBCNamedConnectionFactory.setConnectionManager(oldm);
      if (p)
      {
	 Connection c = null;
	 try
	 {
	    
	    c = JDBCUtils.getDataConnection(saveDlg.getProvider());
	    try
	    {
	       // Being able to open the table counts as proof that it exists and triggers the replace
	       // prompt.
	       ResultSet rs = JDBCUtils.getDataRS(c, saveDlg.getTable());
	       Object[] options = new Object[2];
	       options[0] = new String(m_bundle.getString("Yes.txt"));
	       options[1] = new String(m_bundle.getString("No.txt"));
	       String msg = JDBCUtils.formatMessage("ReplaceFileText.txt",
		     saveDlg.getTable());
	       int n = JOptionPane.showOptionDialog(parent,
		     msg,
		     m_bundle.getString("ReplaceConfirmation.txt"),
		     JOptionPane.YES_NO_OPTION,
		     JOptionPane.QUESTION_MESSAGE,
		     null,
		     options,
		     options[1]);
	       rs.close();
	       // Only Yes goes on; No, or closing the dialog, aborts.
	       if (n != JOptionPane.YES_OPTION)
	       {
		  c.close();
		  return;
	       }
	       deleteFirst = true;
	    }
	    catch (SQLException sqlex)
	    {
	       
	    }
	    catch (Exception ex)
	    {
	       
	    } /*
	       * a table that cannot be read is treated as not existing
	       */
	    if (deleteFirst)
	    {
	       String delStr = "DROP TABLE " + saveDlg.getTable();
	       Statement ds = c.createStatement();
	       ds.execute(delStr);
	       ds.close();
	    }
	    m_prefs.put("export.connection", saveDlg.getProvider()
		  .getConnectionName());
	    m_prefs.put("export.table", saveDlg.getTable());
	    String msg = JDBCUtils.formatMessage("ExportMessage.txt", saveDlg
		  .getTable());
	    String tit = m_bundle.getString("ExportTitle.txt");
	    ProgressDialog m_OpRequestUI = new ProgressDialog(parent,
		  msg);
	    m_OpRequestUI.setTitle(tit);
	    m_OpRequestUI.setDelayBeforeProgressCancelDialog(333);
	    ParmBlock pblock = new ParmBlock();
	    pblock.parent = parent;
	    pblock.all = all;
	    pblock.pdlg = m_OpRequestUI;
	    // Ownership of c passes to exportData, which closes it in its finally block.
	    pblock.c = c;
	    pblock.table = saveDlg.getTable();
	    Object[] plist = new Object[1];
	    plist[0] = pblock;
	    // exportData is invoked by name through ProgressDialog.exec with pblock as its only
	    // argument, so renaming that method or changing its parameter list breaks the export
	    // without a compile error.
	    m_OpRequestUI.exec(this, "exportData", plist);
	 }
	 catch (Exception x)
	 {
	     JDBCUtils.postExceptionDialog(parent, x);
	    try
	    {
	       if (c != null) c.close();
	    }
	    catch (Exception childx)
	    {}
	 }
      }
   }
   // -----------------------------------------------------------------------------------------------------
   /**
    * Contains all the information needed for the export operation.
    */
   private class ParmBlock 
   {
      JFrame parent = null;
      boolean all = false;
      ProgressDialog pdlg = null;
      String table = "";
      Connection c = null;
   }
   // -----------------------------------------------------------------------------------------------------
   /**
    * Set the result set.  The ResultSet can be changed at any time to display
    * various tables.
    */
   public JDBCViewerTableModel setResultSet(ResultSet rs)
   {
      // At most 1000 rows are loaded by default.
      return setResultSet(rs, 1000);
   }
   // -----------------------------------------------------------------------------------------------------
   /**
    * Set the result set.  The ResultSet can be changed at any time to display
    * various tables.
    */
   public JDBCViewerTableModel setResultSet(ResultSet rs, int max)
   {
      JDBCViewerTableModel vmodel = new JDBCViewerTableModel(rs, max);
      // The model is installed first, because the column model read below is built from it.
      setModel(vmodel);
      /* look for saved column widths in the preferences */
      int size = 0;
      try
      {
         ResultSetMetaData rsm = rs.getMetaData();
         for (int i = 0; i < rsm.getColumnCount(); i++)
         {
            TableColumn column = getColumnModel().getColumn(i);
            // For id "v1" and column NAME the key is "v1.column.NAME".
            String key = m_id + ".column." + rsm.getColumnName(i + 1); /*
									 * make key based
									 * on colname
									 */
            size = m_prefs.getInt(key,
                  Math.min(rsm.getColumnDisplaySize(i + 1) *getFont().getSize(),
                        150));
            if (size != -1) column.setPreferredWidth(size);
         }
      }
      catch (Exception adjustex)
      {}
      return vmodel;
   }
   // -----------------------------------------------------------------------------------------------------
   /**
    * Returns this object. Useful for passing to thread invocations.
    */
   public JTable getTable()
   {
      return this;
   }
   // -----------------------------------------------------------------------------------------------------		
   public void setBusy(boolean busy)
   {	
      Cursor c = null;
      if (busy)
      {
         c = new Cursor(Cursor.WAIT_CURSOR);  
      }
      // A null cursor makes the table use its parent's cursor again.
      setCursor(c);
   }	
   // -----------------------------------------------------------------------------------------------------
   /**
    * Set the id.
    * @param id
    */
   public void setId(String id)
   {
      m_id = id;
   }
}
