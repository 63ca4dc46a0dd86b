package com.ralnoro.jdbc.explorer.opmanagers;

/**
 * A factory class for returning various JDBC Operation Manager objects based on the Driver class.
 * 
 * @see DefaultOperationManager, OracleManager, DB2Manager, MicrosoftManager
 */
public class OperationManagerFactory {
	
	/**
	 * Each manager is one shared instance that is handed to every caller.
	 */
	private static JDBCOperationManager m_generic = new DefaultOperationManager();
	private static JDBCOperationManager m_microsoft = new MicrosoftManager();
	private static JDBCOperationManager m_oracle = new OracleManager();
	private static JDBCOperationManager m_db2 = new DB2Manager();

	/**
	 * Returns a JDBC Operation Manager based on the JDBC Driver type
	 * @param c - JDBC Driver Class
	 * @return JDBC Operation Manager
	 */
	public static JDBCOperationManager getOperationManager (Class c) {
		
		// Class.toString() yields "class a.b.Driver". The matching is case-sensitive, and the
		// first hit wins in the order microsoft, oracle, ibm.
		String cn = c.toString();
		if (cn.indexOf("microsoft") != -1)
			return m_microsoft;
		if (cn.indexOf("oracle") != -1)
			return m_oracle;
		if (cn.indexOf("ibm") != -1)
			return m_db2;
		return m_generic;
	}
	
	
}
