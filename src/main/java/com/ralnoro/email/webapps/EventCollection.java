package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.BulkEmailDataProvider;

import java.sql.ResultSet;
import java.util.Vector;

/**
 * This bean encapsulates the contents of the BULKEMAILEVENTS appendable table and the
 * selected columns header names provided the default Iterator cannot support this operation.  
 * The reason:
 * <p><code>
 * &lt;% 
 *		java.sql.ResultSet rs = null;
 *		rs = bean.getEventRecords();
 *		while (rs.next()) {
 *		%><tr><%
 *		%><td><%=rs.getString(1)%></td><%
 *		%><td><%=rs.getString(2)%></td><%
 *		%><td><%=rs.getString(3)%></td><%
 *		%><td><%=rs.getString(4)%></td><%
 *		%></tr><%
 *		} // end while
 * %> 
 * </code>
 * </p>
 * fails to provide dynamic datagrids RE:  Trouble providing label names based on clicked column header.
 */
public class EventCollection {

	/**
	 * The number of headers decides how many columns addEvent(ResultSet) reads from each row.
	 */
	private Vector eventColumnHeaders = null;
	private Vector eventRecords = new Vector();
	private BulkEmailDataProvider dataProvider = null;
	private String table = "";
	  
	public EventCollection (BulkEmailDataProvider dataProvider, String table, Vector eventColumnHeaders) {
		this.eventColumnHeaders = eventColumnHeaders;
		this.dataProvider = dataProvider;
		this.table = table;
	}
	
	public void addEvent(Vector vec) {
		eventRecords.add(new EventRecord(vec));
	}

	/**
	 * Reads the row at the current cursor, so the caller must advance the cursor between calls.
	 */
	public void addEvent(ResultSet rs) {
		eventRecords.add(new EventRecord(rs, eventColumnHeaders));
	}
	
	public String getTable() {
		return table;
	}
	
	public BulkEmailDataProvider getDataProvider() {
		return dataProvider;
	}
	
	/**
	 * Returns the live vector, not a copy.
	 */
	public Vector getEventRecords() {
		return eventRecords;
	}
	
	public Vector getEventColumnHeaders() {
		return eventColumnHeaders;
	}
}
