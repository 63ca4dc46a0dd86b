/*
 * Holds one table row as a list of column values, built from a Vector or read from a ResultSet.
 * When reading from a ResultSet, it reads one 1-based column per header, casting each value to
 * String and trimming it; any failure is printed and leaves the values read so far.
 */
package com.ralnoro.email.webapps;

import java.sql.ResultSet;
import java.util.Vector;

/**
 * This bean represents a row from the BULKEMAILEVENTS appendable table.
 */
public class EventRecord {
	
	private Vector columnValues = new Vector();
	
	public EventRecord (ResultSet rs, Vector eventColumnHeaders) {
		try {
			for (int i = 0; i < eventColumnHeaders.size();i++) {
				columnValues.add(((String)rs.getObject(i +1)).trim());
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public EventRecord (Vector vec) {
		columnValues.addAll(vec);
	}
	
	public Vector getColumnValues() {
		return columnValues;
	}

}
