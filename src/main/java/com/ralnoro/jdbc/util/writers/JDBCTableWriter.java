/*
 * Copies a JTable's model into a new database table over a JDBC connection, choosing the SQL it
 * builds by matching the connection's class name for the substrings "sas", "mysql" and "ibm". For
 * a "sas" class name the write methods first try one CREATE TABLE with varchar(255) columns and a
 * single INSERT that lists every row. On any error they drop the table, ignoring failures, and
 * fall back to the generic methods, which create the table and then insert one row per batched
 * statement inside a transaction. Columns whose header is null or blank are left out of every
 * column list and value list, so the two stay aligned.
 */
package com.ralnoro.jdbc.util.writers;

import java.sql.Connection;
import java.sql.Statement;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class JDBCTableWriter implements TableWriter
{
	/**
	 * Used but never closed here; the caller keeps ownership.
	 */
	private Connection m_connection = null;
	private String m_table = null;
	/**
	 * Class name of the connection implementation, set in the constructor; a null connection
	 * throws NullPointerException there.
	 */
	private String m_driver = "";
	
	public JDBCTableWriter(Connection c, String table)
	{
		m_connection = c;
		m_table = table;
		m_driver = c.getClass().getName();
	}
	
	public void writeAllRows(String title, JTable table) throws Exception
	{
		// Any class name without "sas", including one that has "mysql" or "ibm", goes straight to
		// the generic path.
		if (m_driver.indexOf("sas") == -1)
			writeAllRowsGeneric(title, table);
		else
		{
			Statement s = null;
			try
			{
				
				TableModel model = table.getModel();
				StringBuffer statementStr = new StringBuffer("CREATE TABLE " + m_table + " (");
				
				int num_cols = model.getColumnCount();
				
				boolean first = true;
				
				for (int i = 0; i < num_cols; i++)
				{
					String name = model.getColumnName(i);
					
					if ((name == null) || (name.trim().length() == 0))
						continue;
				
					String c = ",";
					
					// first puts a comma before every written column except the first one, so
					// skipped blank headers never leave a stray comma.
					if (first)
						c = "";
				
					first = false;
				
					// Example: headers A, blank, B give CREATE TABLE t (A varchar(255),B
					// varchar(255)) .
					statementStr.append(c + name + " varchar(255)");
				}
				
				statementStr.append(") ");
				
				s = m_connection.createStatement();
				s.execute(statementStr.toString());
				s.close();
				
				statementStr = new StringBuffer("INSERT INTO " + m_table + " (");
				
				num_cols = model.getColumnCount();
				
				first = true;
				
				for (int i = 0; i < num_cols; i++)
				{
					String name = model.getColumnName(i);
					
					if ((name == null) || (name.trim().length() == 0))
						continue;
				
					String c = ",";
					
					if (first)
						c = "";
				
					first = false;
				
					statementStr.append(c + name);
				}
				
				statementStr.append(") \n");		
						
				for (int i = 0; i < model.getRowCount(); i++)
				{
					// The first row opens with VALUES(. Each later row opens with another VALUES(
					// unless the class name contains "mysql" or "ibm", in which case it opens with
					// ,( and the rows form one multi-row list. Rows (1,2) and (3,4) give
					// VALUES('1','2') \n ,('3','4') for those drivers and VALUES('1','2') \n
					// VALUES('3','4') otherwise. With no rows the INSERT has no VALUES clause.
					if (i == 0)
						statementStr.append(" VALUES(");
					else
						if ((m_driver.indexOf("mysql")==-1)&&(m_driver.indexOf("ibm")==-1))
							if (i != 0)
								statementStr.append(" VALUES(");
							else
								;
						else
							statementStr.append(" ,(");
	
	
					first = true;
					for (int j = 0; j < model.getColumnCount(); j++)
					{
						String name = model.getColumnName(j);
										
						if ((name == null) || (name.trim().length() == 0))
							continue;
						
						String c = ",";
						
						if (first)
							c = "";
					
						first = false;
						String v = (model.getValueAt(i,j) == null) ? "" : model.getValueAt(i,j).toString();
				        // Every value goes in as a quoted string literal with embedded single
				        // quotes doubled, so O'Neil becomes 'O''Neil'; null cells become ''.
				        v = v.replaceAll("\'", "\'\'");
				        
						statementStr.append(c + "'" + v + "'");
					}
					statementStr.append(") \n");	
				}		
				
				s = m_connection.createStatement();
				s.execute(statementStr.toString());
				s.close();			
				
			}
			catch (Exception e)
			{
				//Error with optimized table write. Drop table and use the generic write method.
				if (s != null)
					try { s.close(); } catch (Exception ignore) { }
				// The failed statement is closed first. The DROP removes a table the CREATE may
				// already have made, so the generic path can create it again, and a failure of the
				// DROP itself is ignored.
				try
				{
					s = m_connection.createStatement();
					s.execute("DROP TABLE " + m_table);
				}
				catch (Exception eatit)
				{
					
				}
				finally
				{
					if (s != null)
						try { s.close(); } catch (Exception ignore) { }
				}
				// Errors from the fallback propagate to the caller.
				writeAllRowsGeneric(title, table);
			}
		}
	}
	
	public void writeAllRowsGeneric(String title, JTable table) throws Exception
	{
		Statement s = null;
		String type = "varchar(1024)";
		
		//MySQL requires a type that supports long chars
		if (m_driver.indexOf("mysql") != -1)
			type = "text";
		
		TableModel model = table.getModel();
		StringBuffer statementStr = new StringBuffer("CREATE TABLE " + m_table + " (");
		
		int num_cols = model.getColumnCount();
		
		boolean first = true;
		
		for (int i = 0; i < num_cols; i++)
		{
			String name = model.getColumnName(i);
			
			if ((name == null) || (name.trim().length() == 0))
				continue;
			
			//Mysql requires escaping the keywords 'to' and 'from'. Just append an '_'
			if (m_driver.indexOf("mysql") != -1)
			{
				if (name.equalsIgnoreCase("to"))
					name = name + "_";
		
				if (name.equalsIgnoreCase("from"))
					name = name + "_";
			}
				
			String c = ",";
			
			if (first)
				c = "";
		
			first = false;
		
			// Example on MySQL with headers id and from: CREATE TABLE t (id text ,from_ text ) .
			statementStr.append(c + name + " " + type + " ");
		}
		
		statementStr.append(") ");
		
		// If the CREATE fails, the exception is thrown before the connection's commit mode is
		// touched.
		s = m_connection.createStatement();
		s.execute(statementStr.toString());
		s.close();		
		
		// The inserts are batched on one statement and committed together; any failure rolls them
		// back and rethrows.
		m_connection.setAutoCommit(false);
		
		try
		{
		s = m_connection.createStatement();		
		
		for (int i = 0; i < model.getRowCount(); i++)
		{
			// Each row gets its own complete INSERT with its column list and VALUES, added to the
			// batch.
			statementStr = new StringBuffer("INSERT INTO " + m_table + " (");
			
			num_cols = model.getColumnCount();
			
			first = true;
			for (int j = 0; j < num_cols; j++)
			{
				String name = model.getColumnName(j);
				
				if ((name == null) || (name.trim().length() == 0))
					continue;
			
				//Mysql requires escaping the keywords 'to' and 'from'. Just append an '_'
				if (m_driver.indexOf("mysql") != -1)
				{				
					if (name.equalsIgnoreCase("to"))
						name = name + "_";
			
					if (name.equalsIgnoreCase("from"))
						name = name + "_";
				}
				String c = ",";
				
				if (first)
					c = "";
			
				first = false;
			
				statementStr.append(c + name);
			}
			
			statementStr.append(") \n");			
	
	
			statementStr.append(" VALUES(");
	
			first = true;
			for (int j = 0; j < model.getColumnCount(); j++)
			{
				String name = model.getColumnName(j);
								
				if ((name == null) || (name.trim().length() == 0))
					continue;
				
				String c = ",";
				
				if (first)
					c = "";
			
				first = false;
				String v = (model.getValueAt(i,j) == null) ? "" : model.getValueAt(i,j).toString();
		        v = v.replaceAll("\'", "\'\'");
		        
				statementStr.append(c + "'" + v + "'");
			}
			statementStr.append(") \n");	
	
			
			s.addBatch(statementStr.toString());
		}		
		
		s.executeBatch();
		m_connection.commit();
		}
		catch (Exception e)
		{
			m_connection.rollback();
			throw e;
		}
		finally
		{
			// Auto-commit is set to true afterwards, whatever it was before this call.
			m_connection.setAutoCommit(true);
			if (s != null)
				s.close();
		}
	}
	
	/**
	 * Same flow as writeAllRows, but only the rows from getSelectedRows are written, and those
	 * indices are used directly as model rows.
	 */
	public void writeSelectedRows(String title, JTable table) throws Exception
	{
		if (m_driver.indexOf("sas") == -1)
			writeSelectedRowsGeneric(title, table);
		else
		{
			Statement s = null;
			try
			{
				
				TableModel model = table.getModel();
				StringBuffer statementStr = new StringBuffer("CREATE TABLE " + m_table + " (");
				
				
				int num_cols = model.getColumnCount();
				
				boolean first = true;
				
				for (int i = 0; i < num_cols; i++)
				{
					String name = model.getColumnName(i);
					
					if ((name == null) || (name.trim().length() == 0))
						continue;
				
					String c = ",";
					
					if (first)
						c = "";
				
					first = false;
				
					statementStr.append(c + name + " varchar(255)");
				}
				
				statementStr.append(") ");
				
				s = m_connection.createStatement();
				s.execute(statementStr.toString());
				s.close();
				
				statementStr = new StringBuffer("INSERT INTO " + m_table + " (");
				
				num_cols = model.getColumnCount();
				
				first = true;
				
				for (int i = 0; i < num_cols; i++)
				{
					String name = model.getColumnName(i);
					
					if ((name == null) || (name.trim().length() == 0))
						continue;
				
					String c = ",";
					
					if (first)
						c = "";
				
					first = false;
				
					statementStr.append(c + name);
				}
				
				statementStr.append(") \n");		
				
				int[] rows = table.getSelectedRows();
						
				for (int i = 0; i < table.getSelectedRowCount(); i++)
				{
					int row = rows[i];
					
					if (i == 0)
						statementStr.append(" VALUES(");
					else
						if ((m_driver.indexOf("mysql")==-1)&&(m_driver.indexOf("ibm")==-1))
							if (i != 0)
								statementStr.append(" VALUES(");
							else
								;
						else
							statementStr.append(" ,(");
	
	
					first = true;
					for (int j = 0; j < model.getColumnCount(); j++)
					{
						String name = model.getColumnName(j);
	
										
						if ((name == null) || (name.trim().length() == 0))
							continue;
						
						String c = ",";
						
						if (first)
							c = "";
					
						first = false;
						String v = (model.getValueAt(row,j) == null) ? "" : model.getValueAt(row,j).toString();
				        v = v.replaceAll("\'", "\'\'");
				        
						statementStr.append(c + "'" + v + "'");
					}
					statementStr.append(") \n");	
				}		
				
				s = m_connection.createStatement();
				s.execute(statementStr.toString());
				s.close();			
				
			}
			catch (Exception e)
			{
				//Error with optimized table write. Drop table and use the generic write method.
				if (s != null)
					try { s.close(); } catch (Exception ignore) { }
				try
				{
					s = m_connection.createStatement();
					s.execute("DROP TABLE " + m_table);
				}
				catch (Exception eatit)
				{
					
				}
				finally
				{
					if (s != null)
						try { s.close(); } catch (Exception ignore) { }
				}
				
				writeSelectedRowsGeneric(title, table);				
			}
		}
	}
	
	/**
	 * Same batched, transactional insert as writeAllRowsGeneric but over the selected rows, and
	 * every column is varchar(255), including on MySQL.
	 */
	public void writeSelectedRowsGeneric(String title, JTable table) throws Exception
	{
		Statement s = null;
		
		TableModel model = table.getModel();
		StringBuffer statementStr = new StringBuffer("CREATE TABLE " + m_table + " (");
		
		
		int num_cols = model.getColumnCount();
		
		boolean first = true;
		
		for (int i = 0; i < num_cols; i++)
		{
			String name = model.getColumnName(i);
			
			if ((name == null) || (name.trim().length() == 0))
				continue;
			
			//Mysql requires escaping the keywords 'to' and 'from'. Just append an '_'
			if (m_driver.indexOf("mysql") != -1)
			{
				if (name.equalsIgnoreCase("to"))
					name = name + "_";
		
				if (name.equalsIgnoreCase("from"))
					name = name + "_";
			}
			
			String c = ",";
			
			if (first)
				c = "";
		
			first = false;
		
			statementStr.append(c + name + " varchar(255)");
		}
		
		statementStr.append(") ");
		
		s = m_connection.createStatement();
		s.execute(statementStr.toString());
		s.close();		
		
		m_connection.setAutoCommit(false);
		
		try
		{
		s = m_connection.createStatement();			
		
		// With an empty selection only the table is created, and an empty batch is executed and
		// committed.
		int[] rows = table.getSelectedRows();
		
		for (int i = 0; i < table.getSelectedRowCount(); i++)
		{
			int row = rows[i];
			
			statementStr = new StringBuffer("INSERT INTO " + m_table + " (");
			
			num_cols = model.getColumnCount();
			
			first = true;
			for (int j = 0; j < num_cols; j++)
			{
				String name = model.getColumnName(j);
				
				if ((name == null) || (name.trim().length() == 0))
					continue;
			
				//Mysql requires escaping the keywords 'to' and 'from'. Just append an '_'
				if (m_driver.indexOf("mysql") != -1)
				{
					if (name.equalsIgnoreCase("to"))
						name = name + "_";
			
					if (name.equalsIgnoreCase("from"))
						name = name + "_";
				}
				
				String c = ",";
				
				if (first)
					c = "";
			
				first = false;
			
				statementStr.append(c + name);
			}
			
			statementStr.append(") \n");			
	
	
			statementStr.append(" VALUES(");
	
			first = true;
			for (int j = 0; j < model.getColumnCount(); j++)
			{
				String name = model.getColumnName(j);
								
				if ((name == null) || (name.trim().length() == 0))
					continue;
				
				if (m_driver.indexOf("mysql") != -1)
				{
					if (name.equalsIgnoreCase("to"))
						name = "_to_";
			
					if (name.equalsIgnoreCase("from"))
						name = "_from_";
				}				
				
				String c = ",";
				
				if (first)
					c = "";
			
				first = false;
				String v = (model.getValueAt(rows[i],j) == null) ? "" : model.getValueAt(rows[i],j).toString();
		        v = v.replaceAll("\'", "\'\'");
		        
				statementStr.append(c + "'" + v + "'");
			}
			statementStr.append(") \n");	
	
			s.addBatch(statementStr.toString());
		}
		
		s.executeBatch();
		m_connection.commit();
		}
		catch (Exception e)
		{
			m_connection.rollback();
			throw e;
		}
		finally
		{
			m_connection.setAutoCommit(true);
			if (s != null)
				s.close();
		}
	}	
}
