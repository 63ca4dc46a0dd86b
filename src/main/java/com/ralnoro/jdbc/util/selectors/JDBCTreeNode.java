package com.ralnoro.jdbc.util.selectors;

import com.ralnoro.jdbc.util.JDBCNamedConnection;

/**
	A Tree Node Object for the TableSelectionPanel
*/

public class JDBCTreeNode implements Comparable {

// -------------------- Member Variables --------------------

	private String			m_label 		= "";				/**< Label for the Node									*/
	private JDBCNamedConnection 	m_connection 	= (JDBCNamedConnection) null; 	/**< Connection for the Node								*/
	/**
	 * True only for nodes built with the (label, lib) constructor.
	 */
	private boolean			m_table 		= false;			/**< boolean to know if we are on a table or catalog		*/
	private String			m_lib_name		= "";				/**< The Libname or Catalog Name of the Parent Object	*/

// -------------------- Constructors --------------------

	/**
		Constructor that builds a tree node for a connection
		@param connection	the connection for the node
		@param label		the name of the object
	*/
	public JDBCTreeNode(JDBCNamedConnection connection, String label) {
		m_label = label;
		m_connection = connection;
	}//constructor

/**
	Constructor that builds a default tree node
	@param label		the name of the object
*/
	public JDBCTreeNode(String label) {
		m_label = label;
	}//constructor

/**
	Constructor that builds a tree node that has a lib parent
	@param label		the name of the object
	@param lib		the name of the parent library or catalog
*/
	public JDBCTreeNode(String label, String lib) {
		m_label = label;
		m_table = true;
		m_lib_name = lib;
	}//constructor


// -------------------- Accessor Methods --------------------

	public boolean isTableNode() { return m_table; } /**< boolean to know if we are on a table or catalog		*/

// -------------------- Methods --------------------

	@Override
    /** return the label */
	public String toString() {
		return m_label;
	}//toString

	public JDBCNamedConnection getConnection() { return m_connection; }

	/**
	 * Trimmed on each call. It is "" for nodes built without a lib; a null lib passed to the
	 * constructor makes this throw.
	 */
	public String getLibName() { return m_lib_name.trim(); }
	/**
	 * Changing the label also changes toString and the node's sort position.
	 */
	public void setString(String l) { m_label = l; }

// -------------------- Implementation of Comparable Interface --------------------

	public int compareTo(Object o) {
		// Ignores case by upper-casing both labels, so "abc" and "ABC" compare as 0 and a sorted
		// set keeps only one of them. Any object is compared through its toString, and null
		// throws.
		return this.toString().toUpperCase().compareTo(o.toString().toUpperCase());
	}//compareTo

}//class JDBCTreeNode
