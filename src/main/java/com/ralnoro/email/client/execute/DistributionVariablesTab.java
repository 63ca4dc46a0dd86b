/*
 * Shows a distribution list's variables in a sorted one-column table, where the selected rows mark
 * the tracked variables, plus a combo box for choosing the address variable. The constructor
 * stores the editor and list, then populate builds the widgets, loads the list's logical variables
 * through setVariables and selects the rows named in the list's tracked variables. setVariables
 * keeps the current row selection and combo choice across a reload by matching names without
 * regard to case. validateData checks the tracked and address variables that the parent editor
 * reports, and requires the address variable among the columns of every table element.
 */
package com.ralnoro.email.client.execute;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.DistributionList;
import com.ralnoro.email.rmi.DistributionListTableElement;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.common.IconTableCellRenderer;
import com.ralnoro.visuals.common.Utils;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.WAPropertyTab;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class DistributionVariablesTab extends WAPropertyTab
   implements ActionListener
{
   
   private static final long serialVersionUID = 1L;
   private JLabel m_top_label = null;
   private JSeparator m_sep = new JSeparator();
   /**
    * Shared Properties from DistributionProperties that supply every label, column header and
    * dialog text on this tab.
    */
   private Properties m_props = DistributionProperties.m_props;
   
   /**
    * Editor that validateData asks for the elements, tracked variables, address variable and
    * server interface.
    */
   private DistributionEditor m_parent = null;
   private JTable m_table = null;
   private DistributionList m_dlist = null;
   /**
    * Variable names backing the table model; setVariables replaces this list and sorts it in
    * place.
    */
   private Vector m_varlist = new Vector();
   private VariablesModel m_model = new VariablesModel();
   
   private JLabel m_addr_label = null;
   private JComboBox m_addr_field = null;
   
   
   
   public DistributionVariablesTab(DistributionEditor parent, DistributionList dlist)
   {
      m_parent = parent;
      m_dlist  = dlist;
      
      populate();
   }
   
   
   private void populate()
   {
      m_top_label = new JLabel(m_props.getProperty("DistributionTrackedVars.txt"));
      
      
      m_addr_label = new JLabel(m_props.getProperty("DistributionListAddrVar.txt"));
      m_addr_field = new JComboBox();
      
      // The table and combo box must exist before setVariables runs, since it clears the table
      // selection and refills the combo.
      m_table = new JTable();
      
      m_table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
      JScrollPane sp = new JScrollPane(m_table);
      m_table.setModel(m_model);
      
      // On this first call the table has no selection and the combo has no chosen item, so no rows
      // are reselected and the address falls back to the list's stored address variable.
      setVariables(m_dlist.getLogicalVariables());
      
      m_table.addMouseListener(new VariablesPopup(this));
      
      GridBagConstraints c = new GridBagConstraints();
      this.setLayout(new GridBagLayout());
      
      // Four grid rows: heading, separator, address label and combo side by side, then the table,
      // whose weighty of 10 gives it most of the spare height.
      int row = 0;
      
      c.weightx = 1.0;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 3;
      c.gridheight = 1;
      c.anchor = c.WEST;
      c.weighty = 0.5;
      c.insets = new Insets(10, 20, 5, 20);
      c.fill = c.HORIZONTAL;
      add(m_top_label, c);
      
      row ++;
      
      c.weightx = 1.0;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 3;
      c.gridheight = 1;
      c.anchor = c.WEST;
      c.weighty = 1.0;
      c.insets = new Insets(5, 20, 5, 20);
      c.fill = c.BOTH;
      add(m_sep, c);
      
      row ++;
      
      c.weightx = 1.0;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.anchor = c.WEST;
      c.weighty = 1.0;
      c.insets = new Insets(5, 20, 5, 20);
      c.fill = c.HORIZONTAL;
      add(m_addr_label, c);

      c.weightx = 1.0;
      c.gridx = 1;
      c.gridy = row;
      c.gridwidth = 2;
      c.gridheight = 1;
      c.anchor = c.WEST;
      c.weighty = 1.0;
      c.insets = new Insets(5, 20, 5, 20);
      c.fill = c.HORIZONTAL;
      add(m_addr_field, c);
      
      row ++;
      
      c.weightx = 1.0;
      c.gridx = 0;
      c.gridy = row;
      c.gridwidth = 3;
      c.gridheight = 1;
      c.anchor = c.WEST;
      c.weighty = 10.0;
      c.insets = new Insets(5, 20, 20, 20);
      c.fill = c.BOTH;
      add(sp, c);

      // If the icon can't be loaded, the exception is ignored and column 0 keeps the default
      // renderer.
      try
      {
         ImageIcon ic = new ImageIcon(XMLUtility.urlFromFile(
         "com/ralnoro/jdbc/explorer/res/TypeCharacter.gif"));
         IconTableCellRenderer r = new IconTableCellRenderer(ic);
         m_table.getColumnModel().getColumn(0).setCellRenderer(r);
      }
      catch (Exception e) { }
      
      
      // Tracked names are matched after trimming and without case, so a stored " Email " selects
      // the row "email"; rows with no match stay unselected.
      Vector trkCols = m_dlist.getTrackedVariables();
      if(trkCols != null)
      {
         m_table.clearSelection();
         for(int i=0; i < m_varlist.size(); i++)
         {
            String s = ((String)m_varlist.get(i)).trim();
            
            if(inTrackedColList(s, trkCols))
            {
               m_table.getSelectionModel().addSelectionInterval(i, i);
            }
         }
      }
   }
   
   
   /**
    * Returns true when any trimmed entry of trackedCols equals val ignoring case; the caller must
    * trim val itself, and an empty list gives false.
    */
   private boolean inTrackedColList(String val, Vector trackedCols)
   {
      for(int i=0; i < trackedCols.size(); i++)
      {
         String trkedCol = ((String)trackedCols.get(i)).trim();
         
         if(val.equalsIgnoreCase(trkedCol))
         {
            return true;
         }
      }
      
      return false;
   }
   
   
   /**
    * Accepts unconditionally; the checks live in validateData.
    */
   public boolean doOK()
   {
      return true;
   }
   
   
   public void actionPerformed(ActionEvent e)
   {
      
   }
   
   
   /**
    * Returns the live list rather than a copy, so a caller's changes reach the table without any
    * change event.
    */
   public Vector getVariables()
   {
      return m_varlist;
   }
   
   
   /**
    * Replaces the variable list while keeping the user's choices: the selected names are read
    * before the swap, the new list is sorted in place, the model reports the change, and rows
    * whose names match a kept name are selected again.
    */
   public void setVariables(Vector v)
   {
      
      // Must run before m_varlist changes, because it reads names through the model at the old row
      // indexes.
      Vector trkCols = getSelectedVariables();
      
      m_varlist = v;
      Collections.sort(m_varlist);
      m_model.fireTableDataChanged();
      
      if(trkCols != null)
      {
         m_table.clearSelection();
         for(int i=0; i < m_varlist.size(); i++)
         {
            String s = ((String)m_varlist.get(i)).trim();

            if(inTrackedColList(s, trkCols))
            {
               m_table.getSelectionModel().addSelectionInterval(i, i);
            }
         }
      }
        
      
      // If no address is chosen yet, the list's stored address variable becomes the one to
      // reselect.
      Object cv = m_addr_field.getSelectedItem();
      int selpos = -1;
      
      if(cv == null)
      {
         cv = m_dlist.getAddressVariable();
      }
      
      m_varlist = v;
      Collections.sort(m_varlist);
      m_addr_field.removeAllItems();
      // The blank first entry lets the user choose no address, so each variable sits one index
      // later in the combo than in the list; for [city, email, name] with "EMAIL" chosen, selpos
      // is 1 and combo index 2 is selected.
      m_addr_field.addItem("");
      
      for(int i=0; i < m_varlist.size(); i++)
      {
         if(cv != null)
         {
            if (cv.toString().equalsIgnoreCase(m_varlist.get(i).toString()))
            {
               selpos = i;
            }
         }
         m_addr_field.addItem(m_varlist.get(i));
      }
      
      // With no match, the combo stays on the blank entry, which became selected when it was added
      // as the only item.
      if(selpos != -1)
      {
         m_addr_field.setSelectedIndex(selpos + 1);
      }
   }
   
   
   /**
    * Collects the column-0 value of each selected row in ascending row order; an empty selection
    * gives an empty, non-null vector.
    */
   protected Vector getSelectedVariables()
   {
      Vector v = new Vector();
      
      int[] rows = m_table.getSelectedRows();
      
      if(rows != null)
      {
         for(int i=0; i < rows.length; i++)
         {
            v.add(m_model.getValueAt(rows[i], 0));
         }
      }
      
      return v;
   }
   
   
   /**
    * Returns the chosen combo item's text, which is the empty string when the leading blank entry
    * is chosen.
    */
   protected String getAddressVariable()
   {
      return m_addr_field.getSelectedItem().toString();
   }
   
   
   /**
    * Checks run in order and stop at the first failure: a Yes/No warning when more variables are
    * tracked than the server's TrackedVariableWarningThreshold (default 3, so 4 or more warn), an
    * error when none are tracked, an error when the address variable is blank, and an error naming
    * the first table element whose columns lack the address variable.
    */
   public boolean validateData()
   {
      Vector elist = m_parent.getElements();
      
      Vector tracked_vars = m_parent.getSelectedVariables();
      String warnTh = ServerProperties.getProperty(
         m_parent.getServerInterface(), "TrackedVariableWarningThreshold", "3");
      
      // A non-numeric threshold makes parseInt throw out of this method. Only the No button, at
      // index 1 which equals NO_OPTION, stops here; closing the dialog returns -1 and validation
      // carries on.
      if(tracked_vars.size() > Integer.parseInt(warnTh))
      {
         Object[] options = new Object[2];
         options[0] = new String(m_props.getProperty("Yes.txt"));
         options[1] = new String(m_props.getProperty("No.txt"));
         int n = JOptionPane.showOptionDialog(this,
            m_props.getProperty("TrkVarWarn.txt"),
            m_props.getProperty("Client.Warning.txt"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[1]);
         
         if(n == JOptionPane.NO_OPTION)
         {
            return false;
         }
      }
      
      
      if(tracked_vars.size() == 0)
      {
         JOptionPane.showMessageDialog(this,
            m_props.getProperty("NoTrackVarsError.txt"),
            Utils.errorString(),
            JOptionPane.WARNING_MESSAGE);
         return false;
      }
      
      
      String addrvar = m_parent.getAddressVariable();
      
      if(addrvar != null && addrvar.trim().length() != 0)
      {
         try
         {
            Vector columnList = new Vector();
            Vector tableList = new Vector();
            
            // Only DistributionListTableElement entries are checked; their column lists and table
            // names are added in matching order so that index i pairs them.
            for(int i=0; i < elist.size(); i++)
            {
               Object o = elist.get(i);
               
               if(o instanceof DistributionListTableElement)
               {
                  DistributionListTableElement te =
                     (DistributionListTableElement)o;
                  Vector columns = BulkEmailUtils.getTableColumns(
                     te.getDataProvider(), te.getTable());
                  columnList.add(columns);
                  tableList.add(te.getTable());
               }
            }
            
            for(int i=0; i < columnList.size(); i++)
            {
               Vector v = (Vector)columnList.get(i);
               
               if(!DistributionTabber.vectorContains(v, addrvar))
               {
                  String t = tableList.get(i).toString();
                  
                  JOptionPane.showMessageDialog(this,
                     EmailServerClientUtils.formatMessage(
                        "DistributionListMissingAddrVar.txt", t, addrvar),
                        Utils.errorString(),
                        JOptionPane.WARNING_MESSAGE);
                  return false;
               }
            }
            
            return true;
         }
         catch(Exception e)
         {
            EmailServerClientUtils.postExceptionDialog(this, e);
            return false;
         }
      }
      else
      {
         JOptionPane.showMessageDialog(this,
            m_props.getProperty("DistributionListNoAddrVar.txt"),
            Utils.errorString(),
            JOptionPane.WARNING_MESSAGE);
         return false;
      }
   }
   

   protected JTable getTable()
   {
      return m_table;
   }


   /**
    * Single-column model that reads m_varlist on every call, so any replacement of the list must
    * be followed by fireTableDataChanged.
    */
   private class VariablesModel extends AbstractTableModel
   {

      private static final long serialVersionUID = 1L;

      public int getColumnCount()
      {
         return 1;
      }

      public int getRowCount()
      {
         return m_varlist.size();
      }

      public String getColumnName(int col)
      {
         return m_props.getProperty("DistributionListVars.txt");
      }

      public Object getValueAt(int row, int col)
      {
         return m_varlist.get(row);
      }


   }
   
}
