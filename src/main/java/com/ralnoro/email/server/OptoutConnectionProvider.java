package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailDataProvider;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.jdbc.util.JDBCUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.util.Properties;

/**
 * Provides access to a response data provider and an opt-out data provider as speficied in the 
 * optoutconnection.properties file. If the file does not exist, it can be created
 */
public class OptoutConnectionProvider implements Serializable {

	public static final String FILE_NAME = "optoutconnection.properties";
	public static final String OPTOUT_DRIVER = "OptoutDriver";
	public static final String OPTOUT_URI = "OptoutUri";
	public static final String OPTOUT_USERNAME = "OptoutUser";
	public static final String OPTOUT_PASSWORD = "OptoutPassword";
	public static final String OPTOUT_TABLE_NAME = "OptoutTable";

	public static final String RESPONSE_DRIVER = "ResponseDriver";
	public static final String RESPONSE_URI = "ResponseUri";
	public static final String RESPONSE_USERNAME = "ResponseUser";
	public static final String RESPONSE_PASSWORD = "ResponsePassword";

	private static final long serialVersionUID = 1L;

	protected String              m_localhost      = "";

	/*
	 * The instance of BulkEmailDataProvider that represents the datasource where opt-out requests are stored.
	 */
	private BulkEmailDataProvider optoutProvider;

	/*
	 * The table name for the opt-out requests
	 */
	private String optOutTableName;

	/*
	 * The instance of BulkEmailDataProvider that represents the datasource where responses from clients are stored.
	 */
	private BulkEmailDataProvider responseProvider;

	public OptoutConnectionProvider() {
	}

	/**
	 * Determines whether the config file exists or not.
	 * @return true if the config file exists in the config directory
	 */
	public boolean fileExists() {
        
		String filePath = BulkEmailUtils.getConfigDir().getAbsolutePath();
		File propertyFile = new File(BulkEmailUtils.joinPath(filePath, FILE_NAME));

		return (propertyFile.exists());
	}

	/**
	 * Intializes this OptOuttProvider by reading the optoutconnection.properties file
	 * @throws FileNotFoundException if the config file does not exist
	 * @throws IOException if the config file cannot be read
	 */	
	public void init() throws FileNotFoundException, IOException {
        
		File propertyFile = new File(BulkEmailUtils.joinPath(BulkEmailUtils.getConfigDir().getAbsolutePath(), FILE_NAME));
		FileInputStream fileInputStream = new FileInputStream(propertyFile);
		try {
		Properties properties = new Properties();
			             
		properties.load(fileInputStream);
		optoutProvider = new BulkEmailDataProviderImpl(properties.getProperty(OPTOUT_DRIVER), properties.getProperty(OPTOUT_URI), properties.getProperty(OPTOUT_USERNAME), properties.getProperty(OPTOUT_PASSWORD));
		optOutTableName = properties.getProperty(OPTOUT_TABLE_NAME);
		responseProvider = new BulkEmailDataProviderImpl(properties.getProperty(RESPONSE_DRIVER), properties.getProperty(RESPONSE_URI), properties.getProperty(RESPONSE_USERNAME), properties.getProperty(RESPONSE_PASSWORD));
		
		} finally {
			try {fileInputStream.close();} catch (Exception e) {/* Ignored  */};
		}
	}

	/**
	 * Store all values to the config file
	 * @throws IOException if the config file cannot be written
	 */	
	public void persist() throws IOException {	
        
		File propertyFile = new File(BulkEmailUtils.joinPath(BulkEmailUtils.getConfigDir().getAbsolutePath(), FILE_NAME));
		
		if(propertyFile.exists()) {
			propertyFile.createNewFile();
		}
		
		OutputStreamWriter outputStream = new OutputStreamWriter(new FileOutputStream(propertyFile), "UTF-8");
		PrintWriter printWriter = new PrintWriter(outputStream);
		
		printWriter.write(OPTOUT_DRIVER + "=" + optoutProvider.getDriver() + "\r\n");
		printWriter.write(OptoutConnectionProvider.OPTOUT_URI + "=" + optoutProvider.getURI() + "\r\n");
		printWriter.write(OptoutConnectionProvider.OPTOUT_USERNAME + "=" + optoutProvider.getUserID() + "\r\n");
		printWriter.write(OptoutConnectionProvider.OPTOUT_PASSWORD + "=" + JDBCUtils.encodePassword(optoutProvider.getPassword()) + "\r\n");
		printWriter.write(OPTOUT_TABLE_NAME + "=" + optOutTableName + "\r\n");
		
		printWriter.write(RESPONSE_DRIVER + "=" + responseProvider.getDriver() + "\r\n");
		printWriter.write(OptoutConnectionProvider.RESPONSE_URI + "=" + responseProvider.getURI() + "\r\n");
		printWriter.write(OptoutConnectionProvider.RESPONSE_USERNAME + "=" + responseProvider.getUserID() + "\r\n");
		printWriter.write(OptoutConnectionProvider.RESPONSE_PASSWORD + "=" + JDBCUtils.encodePassword(responseProvider.getPassword()) + "\r\n");
		
		printWriter.close();
		if (printWriter.checkError()) {
			throw new IOException("Could not write " + propertyFile.getAbsolutePath());
		}
	}
	
	/**
	 * Establishes JDBC connections to the response data provider and opt-out data provider. Throws error messages if 
	 * values for those properties are missing or the connection failes.
	 */	
	public void testConnection() {

		try {
			init();
		}
		catch (Exception eInit) {
			eInit.printStackTrace();
		}
		
		BulkEmailDataProvider provider;
		Connection conn;
		
		provider = getResponseDataProvider();
		
		if (provider == null) {
			System.err.println("ERROR: Missing entries for response data provider in " + FILE_NAME);
		}
		else {		
		
			try {
				conn = BulkEmailUtils.getDataConnection(provider);
				if (conn != null) {
					conn.close();
				}
			}
			catch (Exception exp) {
				
				System.err.println("ERROR: Connection for response data provider was not successful.");
				exp.printStackTrace();
			}		
		}
		
		provider = getOptOutDataProvider();
		
		if (provider == null) {
			System.err.println("ERROR: Missing entries for opt-out data provider in " + FILE_NAME);
		}
		else {		
		
			try {
				conn = BulkEmailUtils.getDataConnection(provider);
				if (conn != null) {
					conn.close();
				}
			}
			catch (Exception exp) {
				
				System.err.println("ERROR: Connection for optout data provider was not successful.");
				exp.printStackTrace();
			}		
		}	
		
		if (getOptOutTableName() == null) {
			System.err.println("ERROR: Missing entry for opt-out table name in " + FILE_NAME);
		}		
	}
	
	/**
	 * @return the instance of BulkEmailDataProvider that represents the datasource where opt-out requests are stored.
	 */	
	public BulkEmailDataProvider getOptOutDataProvider() {
		
		return optoutProvider;
	}
	
	/**
	 * @param dataProvider the instance of BulkEmailDataProvider that represents the datasource where opt-out requests are stored.
	 */
	public void setOptOutDataProvider(BulkEmailDataProvider dataProvider) {
		optoutProvider = dataProvider;
	}
	
	/**
	 * @return the table name of the storage of the opt-out requests.
	 */
	public String getOptOutTableName() {
		return optOutTableName;
	}

	/**
	 * @param tableName the table name for storing opt-out requests.
	 */
	public void setOptOutTableName(String tableName) {
		optOutTableName = tableName;
	}

	/**
	 * @return the instance of BulkEmailDataProvider that represents the datasource where responses from clients are stored.
	 */
	public BulkEmailDataProvider getResponseDataProvider() {
		return responseProvider;
	}

	/**
	 * @param dataProvider the instance of BulkEmailDataProvider that represents the datasource where responses from clients are stored.
	 */
	public void setResponseDataProvider(BulkEmailDataProvider dataProvider) {
		responseProvider = dataProvider;
	}
}
