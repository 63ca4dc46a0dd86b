package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.BulkEmailDataProvider;

import java.sql.ResultSet;

/**
 * This object is used to encapsulate a result set and it's
 * associated data source. This is a simple class designed
 * to be used from collections. It provides a safe way to
 * store a result set and the associated tables and the data
 * provider that created it.
 * 
 */
 public class ResponseSet {

	private BulkEmailDataProvider dp = null;
	private ResultSet rs = null;
	private String table = "";

	public ResponseSet( BulkEmailDataProvider dp, String table, ResultSet rs) {
		this.dp = dp;
		this.rs = rs;
		this.table = table;
	}

	public ResultSet getResultSet() {
		return rs;
	}
	
	public String getTable() {
		return table;
	}
	
	public String getProviderURI() {
		if ( dp != null )
			return dp.getURI();
		else
			return "";
	}
}
