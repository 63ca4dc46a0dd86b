package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;

import java.util.Properties;
import java.util.Vector;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * The JTable Model for RSS Feed Definitions
 */

public class RssFeedModel implements TableModel {

	/**
	 * The Feed definitions
	 */
	private Vector feeds = null;
	
	private Properties m_props = null;

	/**
	 * Contructor - just stores the Vector of feeds
	 * @param feeds
	 */
	public RssFeedModel(Vector feeds) {
		// The Vector is kept as passed, not copied; the table reads it on every call.
		this.feeds = feeds; 
		m_props = EmailServerClientUtils.getProperties();
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#addTableModelListener(javax.swing.event.TableModelListener)
	 */
	public void addTableModelListener(TableModelListener l) {
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnClass(int)
	 */
	public Class getColumnClass(int columnIndex) {
		return String.class;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		// Only title and description are shown; getValueAt also answers column 2, but only if
		// asked for it.
		return 2;
	}

	/** getColumnName - get the column name at the index
	 * 
	 */
	public String getColumnName(int columnIndex) {
		switch(columnIndex) {
			// Labels come from the client properties; a missing key gives a null header.
			case 0: return m_props.getProperty("RssTitleLabel.txt");
			case 1: return m_props.getProperty("RssDescLabel.txt");
		}
		
		return m_props.getProperty("RssLinkLabel.txt");
	}

	/**
	 * getRowCount - returns the number of rows in the model
	 */
	public int getRowCount() {
		return feeds.size();
	}

	/**
	 * getObjectAt - returns the object at the specified location
	 * @param rowIndex
	 * @return
	 */
	public Object getObjectAt(int rowIndex) {
		// Indexes at or past the end give null; a negative index still throws from the Vector.
		if(rowIndex < feeds.size()) {
			return feeds.get(rowIndex);
		}
		return null;
	}
	
	/** getValueAt - return the value at the specified index
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		Object value = null;
		// Every element must be an RssFeedDefinition; the cast and an out-of-range row throw
		// outside the try.
		RssFeedDefinition feedDef = (RssFeedDefinition)feeds.get(rowIndex);
		try {
			switch (columnIndex) {
				// Column 0 holds the definition itself rather than its title, so the cell shows
				// its toString().
				case 0: value = feedDef; break;
				case 1: value = feedDef.getDesc(); break;
				case 2: value = feedDef.getLink(); break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * isCellEditable - not editable
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#removeTableModelListener(javax.swing.event.TableModelListener)
	 */
	public void removeTableModelListener(TableModelListener l) {
	}

	/**
	 * setValueAt - do nothing, noop
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	}
}
