package com.ralnoro.email.server.history;

import com.ralnoro.email.rmi.EmailSummaryView;

import java.io.File;

/**
 * An instance of this object is just a wrapper around an XSL
 * file that we can use in the GUI for selecting a view of an
 * EXISTING email summary.
 * 
 **/
public class EmailSummaryViewImpl implements EmailSummaryView {
	
	/**
	 * Yes, make the compiler happy
	 */
	private static final long serialVersionUID = 1L;

	String m_xsl_url = null;
	
	String m_xsl_file_path = null;
	
	String m_name = null;
	
	String m_printable = null;
	
	
	/**
	 * Definitive constructor
	 * @param f
	 * @throws Exception
	 */
	public EmailSummaryViewImpl(File f) throws Exception {
		String s = f.getName();		
		// Example: "detail.xsl" becomes "detail " and then "detail" after trimming.
		m_name = s.replace(".xsl", " ");
		// The name must keep at least one character, or the substring call below throws. Example:
		// "DAILY" prints as "Daily".
		m_name = m_name.trim();
		/** Capitalize the first letter **/
		m_printable = m_name.substring(0, 1).toUpperCase() + m_name.substring(1).toLowerCase();
		m_xsl_url = f.toURL().toString();
		// The URL and the path both point to the same file.
		m_xsl_file_path = f.getAbsolutePath();
	}


	/**
	 * Return the absolute path of the XSL file
	 */
	public String getXSLFilePath() {
		return m_xsl_file_path;
	}


	/**
	 * Return the URL used to GET the bytes of the file
	 */
	public String getXSLStreamURL() {
		return m_xsl_url;
	}


	/**
	 * Get a formatted name for display purposes
	 */
	public String getPrintableName() {
		return m_printable;
	}


	/**
	 * Return the name of the view
	 */
	public String getName() {
		return m_name;
	}
	
	
	/**
	 * What we would put in our GUI 
	 */
	@Override
	public String toString() {
		return m_name;
	}
	
}
