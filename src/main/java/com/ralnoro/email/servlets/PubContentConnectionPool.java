/*
 * Keeps one c3p0 pooled DataSource per driver, URL and user in a shared concurrent map. Each pool
 * is created on first request and the cached one is returned after that; destroy shuts down every
 * cached pool.
 */
package com.ralnoro.email.servlets;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.DataSources;
import com.ralnoro.email.rmi.BulkEmailDataProvider;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.sql.DataSource;

public class PubContentConnectionPool {

	private static ConcurrentMap<String, DataSource> dataSources = new ConcurrentHashMap<String, DataSource>();
	
	public static DataSource getDataSource(BulkEmailDataProvider dataProvider)  {
	        // For example, driver D, URL U and user X give the key "D-U X". The password is not
	        // part of the key, so a provider with the same three values but another password gets
	        // the existing pool.
	        String key = dataProvider.getDriver() + "-" + dataProvider.getURI() + " " + dataProvider.getUserID();
	        Object o = dataSources.get(key);
	        if (o == null) {
	        	ComboPooledDataSource cpds = new ComboPooledDataSource();
	        	try {
		        	String uri = dataProvider.getURI();
		        	// For this one driver class the URL gains applyFormats=true, joined with '?'
		        	// or '&' depending on whether a query is already present.
		        	if (dataProvider.getDriver().equalsIgnoreCase("com.ralnoro.rio.MVADriver")) {
		        		if (uri.indexOf('?') == -1)
		        			uri += "?applyFormats=true";
		        		else
		        			uri += "&applyFormats=true";
		        	}
	            	cpds.setDriverClass(dataProvider.getDriver());
	            	cpds.setJdbcUrl(uri);
	            	cpds.setUser(dataProvider.getUserID());
	            	cpds.setPassword(dataProvider.getPassword());
	            	// If another thread stored a pool under this key first, putIfAbsent returns
	            	// that pool and it is used instead of cpds.
	            	o = dataSources.putIfAbsent(key, cpds);
	            	if (o == null)
	            		o = cpds;
	        	}
	        	catch (PropertyVetoException e) {
	        		e.printStackTrace();
	        		// setDriverClass can reject the class with a PropertyVetoException, which
	        		// reaches callers as an unchecked IllegalStateException.
	        		throw new IllegalStateException("Unable to configure data source for " + dataProvider.getDriver(), e);
	        	}
	        }
	        return (DataSource)o;
	    }
	
	
	public static void destroy() {
        Collection<DataSource> sources = dataSources.values();
        for (DataSource dataSource: sources) {
            // A failure on one pool is printed, and the loop goes on with the rest.
            try {
                DataSources.destroy(dataSource);
            } catch (SQLException exp) {
                exp.printStackTrace();
            }
        }
	}
}
