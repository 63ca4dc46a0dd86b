/*
 * Shows a two-column name/value table of a broadcast's variables, filled with one row of data from
 * the broadcast's provider. init resets the table and starts a VariableThread, which fetches
 * column names if none exist, loads the row at pos and sets the prev/next toolbar and menu items.
 * nextRow and previousRow move pos and wait for that thread to finish. getXMLvariableStringBuffer
 * turns whatever the table currently holds, including user edits, into a MERGEDATA XML document.
 * The fields pos, varMap, m_variables and model are shared between the calling thread and the
 * worker thread.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailStaticBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.webapps.BroadcastUtil;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class ContentVariablesTab extends JScrollPane {
  private static final long serialVersionUID = 1L;
  private BulkEmailServer m_server = null;
  private BulkEmailBroadcast m_broadcast = null;
  private Vector m_variables = null;
  private JTable variableTable = null;
  private HashMap varMap = new HashMap();
  private VariableModel model = null;
  private Properties m_props = EmailServerClientUtils.getProperties();
  /**
   * Table and URI that the loaded variables came from; init skips a reload when m_variables is
   * non-null and both match, compared case-insensitively.
   */
  private String m_last_provider_uri = "";
  private String m_last_provider_table = "";
  private ContentEditor m_ce = null;
  /**
   * Zero-based index of the provider row shown; -1 means no row is loaded, either because there is
   * no provider or because the last load failed.
   */
  private int pos = -1;

  public ContentVariablesTab(BulkEmailServer emailServer, BulkEmailBroadcast broadcast, ContentEditor ce)
  {
    m_broadcast = broadcast;
    m_server = emailServer;
    m_ce = ce;
    variableTable = new JTable();
    getViewport().add(variableTable, null);
    init(broadcast);
  }

  /**
   * Loads column names and the row at pos off the calling thread and then updates the model; init
   * starts it without waiting, while nextRow and previousRow join it.
   */
  private class VariableThread extends Thread
  {
    public void run()
    {
      // With an empty driver and URI there is no provider, so it returns before touching the
      // model, disabling only the toolbar's prev and next items.
      if((m_broadcast.getProviderDriver().equalsIgnoreCase(""))&&
  	   (m_broadcast.getProviderURI().equalsIgnoreCase("")))
      {
        pos = -1;
        m_ce.getXMLToolBar().setItemsState("prev", false);
        m_ce.getXMLToolBar().setItemsState("next", false);
        return;
      }
      try
      {
        // Column names are fetched only when none are held; they are stored on the broadcast and
        // sent to the server, so a later init reads them back through getBroadcastVariables.
        if((m_variables == null)||(m_variables.size() == 0))
        {
          m_variables = BulkEmailUtils.getTableColumns(m_broadcast.getProvider(),m_broadcast.getTable());
          m_broadcast.setBroadcastVariables(m_variables);
          m_server.updateBroadcast(m_broadcast);
        }
        if(pos == -1)
          pos=0;
        Properties vProps = new Properties();
        varMap = new HashMap();
        try
        {
          if(pos == -1)
            pos = 0;
          // getRow returns the row as Properties keyed by column name, which are copied into the
          // fresh varMap; if it throws, vProps stays empty, so the _has_next_ check below also
          // reads false.
          vProps = BroadcastUtil.getRow(m_broadcast,pos);
          Enumeration e = vProps.keys();
          while(e.hasMoreElements())
          {
            String key = e.nextElement().toString();
            varMap.put(key,vProps.getProperty(key,null));
          }

        }
        catch(Exception bp)
        {
          m_ce.getXMLToolBar().setItemsState("next", false);
          m_ce.getXMLMenuBar().setItemsState("next", false);
        }
        // A missing _has_next_ key counts as "false", so next is disabled unless the row says more
        // rows follow.
        if(vProps.getProperty("_has_next_","false").equalsIgnoreCase("false"))
        {
          m_ce.getXMLToolBar().setItemsState("next", false);
          m_ce.getXMLMenuBar().setItemsState("next", false);
        }
        else
        {
          m_ce.getXMLToolBar().setItemsState("next", true);
          m_ce.getXMLMenuBar().setItemsState("next", true);
        }
        // At the first row, next is set on whatever _has_next_ said; for example, a provider with
        // one row at pos 0 still gets next enabled here.
        if(pos == 0)
        {
          m_ce.getXMLToolBar().setItemsState("prev", false);
          m_ce.getXMLToolBar().setItemsState("next", true);
          m_ce.getXMLMenuBar().setItemsState("prev", false);
          m_ce.getXMLMenuBar().setItemsState("next", true);
        }
        else
        {
          m_ce.getXMLToolBar().setItemsState("prev", true);
          m_ce.getXMLMenuBar().setItemsState("prev", true);
        }
        // Recorded only after a successful load, so init reloads whenever the provider changes or
        // the last load failed.
        m_last_provider_table = m_broadcast.getTable();
        m_last_provider_uri = m_broadcast.getProviderURI();
      }
      catch(Exception e)
      {
        // Resetting to -1 makes the next VariableThread start again from row 0, through the pos ==
        // -1 check above.
        pos = -1;
        m_ce.getXMLToolBar().setItemsState("prev", false);
        m_ce.getXMLToolBar().setItemsState("next", false);
        e.printStackTrace();
      }
      // This runs even after a failure, so the table shows whatever m_variables and varMap hold;
      // the model is built once and refreshed in place afterwards.
      if(model == null)
      {
        model = new VariableModel(m_variables,varMap);
        variableTable.setModel(model);
      }
      else
      {
        model.refresh(m_variables,varMap);
      }	
    }

  }

  public void init(BulkEmailBroadcast broadcast)
  {
    // The broadcast is stored before the checks, so even a call that returns early switches the
    // broadcast used by later row loads and by getXMLvariableStringBuffer.
    m_broadcast = broadcast;
    if(broadcast instanceof BulkEmailStaticBroadcast)
      return;
    if(m_broadcast == null)
      return;
    if(m_variables != null)
      if(m_last_provider_table.equalsIgnoreCase(m_broadcast.getTable()))
        if(m_last_provider_uri.equalsIgnoreCase(m_broadcast.getProviderURI()))
          return;
    // These stored variables may be null or empty; the started thread then fetches them from the
    // provider.
    m_variables = m_broadcast.getBroadcastVariables();
    model = new VariableModel(m_variables, new HashMap());
    variableTable.setModel(model);
    m_ce.getXMLToolBar().setItemsState("prev", false);
    m_ce.getXMLToolBar().setItemsState("next", false);
    m_ce.getXMLMenuBar().setItemsState("prev", false);
    m_ce.getXMLMenuBar().setItemsState("next", false);
    // No join here, so init returns before the row values arrive, and the table first shows names
    // with empty values.
    pos = 0;
    VariableThread t = new VariableThread();
    t.start();
  }

  public Vector getVariables()
  {
    return m_variables;
  }

  public StringBuffer getXMLvariableStringBuffer() {
    /*
     * Builds the merge data for the current row: one CDATA element per
     * column plus a double URL-encoded <COLUMN>_URL element, and extra
     * RTC / S<n> elements for RESPTRACKING_CD and SUBJECT_ID columns.
     */
    StringBuffer buffer = new StringBuffer();
	// A missing model or one with no rows yields an empty MERGEDATA element.
	if(model == null) {
      buffer.append("<?xml version=\"1.0\"?>\n" +
	        "<TABLE><MERGEDATA></MERGEDATA>\n" +
            "</TABLE>");
	  return buffer;
	}
    if(model.getRowCount() == 0) {
       buffer.append("<?xml version=\"1.0\"?>\n" +
	        "<TABLE><MERGEDATA></MERGEDATA>\n" +
            "</TABLE>");
	   return buffer;
	}
    buffer.append("<?xml version=\"1.0\"?>\n");
	buffer.append("<TABLE>\n");
	buffer.append("	<MERGEDATA>\n");
    for(int row = 0; row < model.getRowCount(); row++)
    {
      // The trimmed name is used only for the RESPTRACKING_CD and SUBJECT_ID checks, while tags
      // use the name as stored.
      String t = model.getValueAt(row,0).toString().trim();
      buffer.append("		<" + model.getValueAt(row,0) + ">");
      if (model.getValueAt(row,1) != null) {
        String value = model.getValueAt(row,1).toString().trim();
        // Boolean.getBoolean reads the system property enableEntityEscape; "&" is replaced first
        // so the "&" in the new "&lt;" and "&gt;" is not escaped again.
        if (Boolean.getBoolean("enableEntityEscape")) {
	      value = value.replaceAll("&", "&amp;");
          value = value.replaceAll("<", "&lt;");
          value = value.replaceAll(">", "&gt;");
		}
		buffer.append(escapeValue(value));
      }
	  buffer.append("</" + model.getValueAt(row,0) + "> \n");
	  buffer.append("		<" + model.getValueAt(row,0) + "_URL>");
	  if (model.getValueAt(row,1) != null) {
	    String value = model.getValueAt(row,1).toString().trim();
		if (Boolean.getBoolean("enableEntityEscape")) {
		  value = value.replaceAll("&", "&amp;");
		  value = value.replaceAll("<", "&lt;");
		  value = value.replaceAll(">", "&gt;");
		}
		try {
		  // Double encoding: "a b" becomes "a+b" and then "a%2Bb".
		  value = URLEncoder.encode(
		             URLEncoder.encode(value,"UTF-8"), "UTF-8");
		  buffer.append(escapeValue(value));
		} catch (Exception e) {
			e.printStackTrace();
		}
	  }
      buffer.append("</" + model.getValueAt(row,0) + "_URL> \n");
	  // A column named RESPTRACKING_CD, in any case, is repeated as RTC and RTC_URL, with empty
	  // content when its value is null.
	  if(t.equalsIgnoreCase("RESPTRACKING_CD")) {
    	   String rtcValue = "";
	       String rtcUrlValue = "";
		   if (model.getValueAt(row,1) != null) {
             rtcValue = model.getValueAt(row,1).toString().trim();
			 rtcUrlValue = rtcValue;
	       }
		   buffer.append("<RTC>");
	       if (Boolean.getBoolean("enableEntityEscape")) {
               rtcValue = BulkEmailUtils.escape(rtcValue);
           }
		   buffer.append(escapeValue(rtcValue));
	       buffer.append("</RTC>\n"); 
	       buffer.append("<RTC_URL>");
           try {
		     if (Boolean.getBoolean("enableEntityEscape")) {
                 rtcUrlValue = BulkEmailUtils.escape(rtcUrlValue);
             }
			 rtcUrlValue = URLEncoder.encode(URLEncoder.encode(rtcUrlValue, "UTF-8"),"UTF-8");
			 buffer.append(escapeValue(rtcUrlValue));
           } catch (Exception ignore) {
		   }
		   buffer.append("</RTC_URL>\n");
	  }
	  // Any name containing SUBJECT_ID gets short tags: "subject_id3" is upper-cased to
	  // "SUBJECT_ID3" and becomes "S3", giving S3 and S3_URL elements.
	  if ( t.toUpperCase().indexOf("SUBJECT_ID") != -1 ) {
	    String subjectValue = "";
		String subjectUrlValue = "";
		if (model.getValueAt(row,1) != null) {
		  subjectValue = model.getValueAt(row,1).toString().trim();
		  subjectUrlValue = subjectValue;
		}
        String kprime = t.toUpperCase().replaceAll("SUBJECT_ID", "S"); //S[0-9]*
		buffer.append("<" + kprime + ">");
	    if (Boolean.getBoolean("enableEntityEscape")) {
		   subjectValue = BulkEmailUtils.escape(subjectValue);
        }
		buffer.append(escapeValue(subjectValue));
		buffer.append("</" + kprime + ">\n");
		buffer.append("<" + kprime + "_URL>");
        try {
		  if (Boolean.getBoolean("enableEntityEscape")) {
		     subjectUrlValue = BulkEmailUtils.escape(subjectUrlValue);
          }
          subjectUrlValue = URLEncoder.encode(URLEncoder.encode(subjectUrlValue, "UTF-8"),"UTF-8");
		  buffer.append(escapeValue(subjectUrlValue));
		} catch (Exception ignore) {
		}
		buffer.append("</" + kprime + "_URL>\n");   
	  }
		
    }
	buffer.append("	</MERGEDATA>\n");
	buffer.append("</TABLE>");

	return buffer;
  }

  /**
   * Wrapping in CDATA keeps markup characters in the value from being parsed as XML.
   */
  private static String escapeValue(String value) {
    return "<![CDATA[" + value + "]]>";
  }

  public void clear()
  {
  }

  /**
   * getCellEditor returns null when no cell is being edited, and the resulting exception is
   * swallowed, so calling this with no edit in progress does nothing.
   */
  public void stopCellEditing()
  {
    try
    {
      this.variableTable.getCellEditor().stopCellEditing();
    }
    catch(Exception e)
    {

    }
  }

  /**
   * Joining the thread means the table and the prev/next states are updated when this returns.
   */
  protected void nextRow()
  {
    pos++;
    VariableThread t = new VariableThread();
    t.start();
    try
    {
      t.join();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Like nextRow, but stepping back one row.
   */
  protected void previousRow()
  {
    pos--;
    VariableThread t = new VariableThread();
    t.start();
    try
    {
      t.join();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /*****************************************************
  *                 Model Class
  ****************************************************/
  public class VariableModel extends AbstractTableModel
  {
    private static final long serialVersionUID = 1L;
    /**
     * m_col0 holds names and m_col1 values as parallel vectors; after populate, num_rows equals
     * the size of each.
     */
    private Vector m_col0 = null;
    private Vector m_col1 = null;
    private int num_rows = 0;
    /**
     * Shadows the outer varMap and holds the map passed last to refresh.
     */
    private HashMap varMap = null;

    
    public VariableModel(Vector vars,HashMap variableMap)
    {
      varMap = variableMap;
      refresh(vars,varMap);
    }
    

    /**
     * Clears both columns before repopulating, so rows never accumulate, and then fires a data
     * change so the JTable redraws.
     */
    public void refresh(Vector vars, HashMap variableMap)
    {
      varMap = variableMap;
      resetTableModel();
      populateTableModel(vars,varMap);
      fireTableDataChanged();

    }


    public void resetTableModel()
    {
      if(m_col0 == null)
        m_col0 = new Vector();
      else
        m_col0.clear();

      if(m_col1 == null)
        m_col1 = new Vector();
      else
        m_col1.clear();
      num_rows = 0;
    }


    //**** populate the table model
    public void populateTableModel(Vector vars, HashMap varMap)
    {
      try
      {
        // Null or empty vars give zero rows; each name takes its value from the map, or "" when
        // absent; a non-String element throws, which is printed and leaves the rows added so far.
        if((vars != null)&&(vars.size() > 0))
        {
          for(int j = 0; j < vars.size(); j++)
          {
            String p = (String)vars.get(j);
            m_col0.add(num_rows,p);
            if((varMap != null)&&(varMap.get(p) != null))
              m_col1.add(num_rows, varMap.get(p));
            else
              m_col1.add(num_rows,"");
            num_rows++;
          }
        }
      }
      catch(Exception e)
      {
        System.out.println(e);
      }
    }

    public int getColumnCount()
    {
      return 2;
    }

    public int getRowCount()
    {
      return num_rows;
    }

    public String getColumnName(int col)
    {
      switch(col)
      {
        case 0:
          // Column headings come from the localized client properties.
          return m_props.getProperty("Name.txt");

        case 1:
          return m_props.getProperty("Value.txt");

        default:
          return "";
      }
    }


    /**
     * Edits change only these vectors, not varMap, so they last until the next refresh and are
     * what getXMLvariableStringBuffer writes out.
     */
    public void setValueAt(Object value, int row, int col)
    {
      if(col == 0)
      {
        m_col0.setElementAt(value,row);
      }
      else if(col == 1)
      {
        m_col1.setElementAt(value,row);
      }
      fireTableCellUpdated(row, col);
    }

    public Object getValueAt(int row, int col)
    {
      // A row past the end or an unknown column returns "".
      if((m_col0 != null) && (m_col1 != null))
      {
        if(row < m_col0.size())
          switch(col)
          {
            case 0:
              return m_col0.get(row);

            case 1:
              return m_col1.get(row);

          }
      }
      return "";
    }

    public boolean isCellEditable(int row, int col)
    {
      // Only values can be edited; names stay fixed.
      if(col == 1)
        return true;
      else
        return false;
    }
    public void clear()
    {
      m_col0.clear();
      m_col1.clear();
      num_rows = 0;
    }
  }

}
