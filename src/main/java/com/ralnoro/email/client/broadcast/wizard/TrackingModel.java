package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.html.HtmlContentLink;

import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only, two-column model with the link text in column 0 and the link target in column 1.
 * Every element passed in must be an HtmlContentLink.
 */
class TrackingModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;

	private Properties m_props = EmailServerClientUtils.getProperties();

	Vector links;

	Vector m_col0 = null;

	Vector m_col1 = null;

	int num_rows = 0;

	public TrackingModel(Vector links)
	{
		refresh(links);
	}

	/**
	 * Refresh the contents of the table

	 * @param links - The dynamic content links
	 */
	public void refresh(Vector links)
	{
		resetTableModel();
		populateTableModel(links);
		fireTableDataChanged();
	}

	/**
	 * Reset table contents so that they can be repopulated

	 */
	public void resetTableModel()
	{
		if (m_col0 == null)
			m_col0 = new Vector();
		else
			m_col0.clear();
		
		// Both columns are cleared together, so they always hold the same number of rows.
		if (m_col1 == null)
			m_col1 = new Vector();
		else
			m_col1.clear();
		
		num_rows = 0;
	}
	
	/**
	 * Fill table model with the text and target of each given link

	 */
	public void populateTableModel(Vector links)
	{
		try
		{
			if ((links != null) && (links.size() > 0))
			{
				for (int j = 0; j < links.size(); j++)
				{
					// A non-HtmlContentLink element throws ClassCastException. The exception is
					// caught below, and the rows added before it are kept.
					HtmlContentLink l = (HtmlContentLink)links.get(j); 
					m_col0.add(num_rows,l.getLinkText());
					// Both values are added at the same index, which keeps text and target on the
					// same row.
					m_col1.add(num_rows,l.getLink());
					num_rows++;
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}

	/**
	 * Get the number of columns in the model. 2 

	 * @return The number of columns in the model.
	 */
	public int getColumnCount()
	{
		return 2;
	}

	/**
	 * Returns the total number of records

	 * @return The number of rows in the model.
	 */
	public int getRowCount()
	{
		return num_rows;
	}

	/**
	 * Returns the name of the column

	 * @param col The column number
	 * @return The column name
	 */
	public String getColumnName(int col)
	{
		switch (col)
		{

			case 0:
				return m_props.getProperty("Text.txt");
			case 1:
				return m_props.getProperty("Href.txt");				
		}

		return "WTF";
	}

	/**
	 * Returns the value for the cell at col and row.

	 * @param row the row whose value is to be queried
	 * @param col the column whose value is to be queried
	 * @return the value Object at the specified cell
	 */
	public Object getValueAt(int row, int col)
	{

		if ((m_col0 == null) || (m_col1 == null)) return "";

		// Checking the row against column 0 is enough, because both columns have the same size.
		if (row >= m_col0.size()) return "";
		
		switch (col)
		{
			case 0:
				return m_col0.get(row);
			case 1:
				return m_col1.get(row);
		}

		return "";

	}

	/**
	 * Cells are read-only; only prints a message.

	 * @param aValue the new value; this can be null
	 * @param row the row whose value is to be changed
	 * @param col the column whose value is to be changed
	 */
	public void setValueAt(Object aValue, int row, int col)
	{
		System.out.println("WTF");
	}

	/**
	 * Specify which cells are editable. none


	 * @param row The row in the table model.
	 * @param col The column in the table model.
	 * @return The boolean value which specifies editable cells in the
	 * table.
	 */
	public boolean isCellEditable(int row, int col)
	{
		return false;
	}
}
