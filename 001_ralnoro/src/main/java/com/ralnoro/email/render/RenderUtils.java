/*
 * Opens JDBC connections, runs select queries, and streams the rows of a result set into an XML
 * merge document. A connection from getDataConnection feeds getDataRS or getWhereRS. Their
 * forward-only result set then goes to one of the convertDataToXML overloads, which write one
 * MERGEDATA element per row. Through emitRow, each column appears twice: once as its escaped value
 * and once as a double URL-encoded _URL variant. Log and message text comes from formatMessage,
 * which uses a property bundle that is loaded lazily and cached.
 */
package com.ralnoro.email.render;

import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.text.Message;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;

/*
 * Utility functions
 */
public class RenderUtils
{
	/**
	 * Boolean.getBoolean is true only when the system property is set to "true" (in any case).
	 * When it is true, every XML fragment written is also echoed to standard output.
	 */
	static public boolean DEBUG = Boolean.getBoolean("sem.render.debug");
	
	static public Connection getDataConnection(String uri, String user, String pass) throws Exception
	{
		// Uses a fixed driver class and no extra properties.
		return getDataConnection("com.ralnoro.net.sharenet.ShareNetDriver",uri,user,pass,null);
	}
	
	/*
	 * getDataConnection
	 * 
	 *	Decodes the password, loads the driver and opens a connection with the given credentials
	 * and any extra connection properties.
	 */
	static public Connection getDataConnection
	(
		String indriver,
		String uri,
		String user,
		String pass,
		Properties props
	) throws Exception 
	{
		if(pass!=null) {
			// The password is decoded before use. A null password means no password property is
			// sent.
			pass=JDBCUtils.decodePassword(pass);
		}
		String driver=indriver;
		String url = uri;
		Properties p = new Properties();
		p.setProperty("user", user);
		if(pass!=null) {
			p.setProperty("password", pass);
		}
		// always request formatted values from the MVA driver
		if(indriver.equalsIgnoreCase("com.ralnoro.rio.MVADriver")) {
			p.setProperty("applyFormats", "true");
		}
		// Caller properties are copied last, so they override user, password or applyFormats when
		// they use the same name.
		if(props != null)
		{	
			Enumeration e = props.propertyNames();
			while(e.hasMoreElements())
			{
				String name = (String) e.nextElement();
				p.setProperty(name, props.getProperty(name));
			}
		}
		// Loads the driver class so that it can register itself with DriverManager. indriver must
		// be non-null, since it was already dereferenced above.
		Class.forName(driver); 
		Connection connection = DriverManager.getConnection(url,p );
		return connection;
	}

	static public ResultSet getDataRS
	(
		Connection c,
		String table
	) throws Exception 
	{
		Statement s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
		// Drivers are detected by class name. For MySQL, a fetch size of Integer.MIN_VALUE makes
		// the driver stream rows one at a time instead of buffering the whole result. The
		// Statement stays open with the returned ResultSet, and closing both is left to the
		// caller.
		if(c.getClass().getName().indexOf("mysql")!=-1) {
			s.setFetchSize(Integer.MIN_VALUE);
		}
		// The table text is inserted verbatim, with no quoting.
		ResultSet rs = s.executeQuery("select * from "+table );
		return rs;
	}

	static public ResultSet getWhereRS 
	(
		Connection c,
		String table,
		String where
	) throws Exception
	{
		Statement s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
		if(c.getClass().getName().indexOf("mysql")!=-1) {
			s.setFetchSize(Integer.MIN_VALUE);
		}
		String sql="select * from "+table;
		if(where!=null) {
			// A null where adds no clause. Otherwise the clause is wrapped in parentheses, e.g.
			// table T and where A=1 give "select * from T where (A=1)".
			sql+=" where ("+where+")";
		}
		ResultSet rs = s.executeQuery(sql);
		return rs;
	}

	static public ResultSet getDataRS
	(
		Connection c,
		String table,
		String column
	) throws Exception 
	{
		Statement s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
		if(c.getClass().getName().indexOf("mysql")!=-1) {
			s.setFetchSize(Integer.MIN_VALUE);
		}
		// column is used verbatim as the select list, so "A,B" selects two columns.
		ResultSet rs = s.executeQuery("select "+column+" from "+table );
		return rs;
	}

	static public ResultSet getWhereRS
	(
		Connection c,
		String table,
		String column,
		String where
	) throws Exception
	{
		Statement s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
		if(c.getClass().getName().indexOf("mysql")!=-1) {
			s.setFetchSize(Integer.MIN_VALUE);
		}
		// For example, column A,B, table T and where X>0 give "select A,B from T where (X>0)".
		String sql="select "+column+" from "+table;
		if(where!=null) {
			sql+=" where ("+where+")";
		}
		ResultSet rs = s.executeQuery(sql);
		return rs;
	}

	//
	// Converts data from ResultSet to XML document
	//
	static public ByteArrayOutputStream convertDataToXML
	(
		ResultSet rs, 
		int nobs, 
		BulkEmailServerLog log
	) throws Exception 
	{
		// Reads at most nobs rows. The buffer is created only when the first row arrives, so an
		// empty result or nobs <= 0 returns null, and any exception also returns null. The timing
		// note is logged only when all nobs rows were read, because running out of rows returns
		// early.
		long stime=System.currentTimeMillis();
		if(DEBUG) System.out.println("Getting "+nobs+" Observations!");
		ResultSetMetaData rsmd=null;
		ByteArrayOutputStream out=null;
		BufferedWriter ds=null;
		OutputStreamWriter writer=null;
		try
		{
			rsmd = rs.getMetaData();
			if(DEBUG) System.out.print("<TABLE>\n");
			int cc = rsmd.getColumnCount();
			int col=0;
			int row=0;
			for(row=1;row<=nobs;row++)
			{
				if(rs.next()) {
					if(out==null) {
						out=new ByteArrayOutputStream();
						writer=new OutputStreamWriter(out,"UTF8");
						ds=new BufferedWriter(writer);
						ds.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
						ds.write("<TABLE>\n");
					}
					if(DEBUG) System.out.print("\t<MERGEDATA>\n");
					ds.write("\t<MERGEDATA>\n");
					for(col=1; col<=cc; col++)
					{
						emitRow(rsmd.getColumnName(col),ds,rs,col,row);
						// also emit SUBJECT_ID columns under the short name S
						if(rsmd.getColumnName(col).toUpperCase().indexOf("SUBJECT_ID")!=-1) {
								// For example, a column named cust_subject_id is also emitted as
								// CUST_S.
								emitRow(rsmd.getColumnName(col).toUpperCase().replaceAll("SUBJECT_ID","S"),ds,rs,col,row);
						}
						if(rsmd.getColumnName(col).equalsIgnoreCase("RESPTRACKING_CD"))
						{
							// RESPTRACKING_CD is emitted a second time under the tag RTC.
							emitRow("RTC",ds,rs,col,row);
						}
					}
					if(DEBUG) System.out.print("\t</MERGEDATA>\n");
					ds.write("\t</MERGEDATA>\n");
				} else {
					// The result set ran out before nobs rows were read. The document is closed
					// and returned.
					if(out!=null) {
						ds.write("</TABLE>");
						ds.close();
						out.close();
						if(DEBUG) System.out.println("</TABLE>");	
					}
					return(out);		
				}
			}
			if(out!=null) {
				ds.write("</TABLE>");
				ds.close();
				out.close();
			}
		}
		catch (Exception e)
		{
			return(null);
		}
		long etime=System.currentTimeMillis();
		if(log!=null && log.getLoggingLevel()>=3) {
				Double d = new Double(((double)(etime-stime)/(double)1000));
				// The note reports the requested nobs, not the number of rows actually read. For
				// example, 2500 ms is reported as 2.5 seconds.
				log.addNote(formatMessage("FetchSummary.txt",Integer.toString(nobs),d.toString()));
		}
		return(out);		
	}

	// Same as convertDataToXML but writes to the given output stream instead of returning a buffer.
	// Returns true if no rows were fetched or reading failed
	static public boolean convertDataToXML(ResultSet rs, int nobs, OutputStream out, BulkEmailServerLog log) throws Exception 
	{
		// Writes the header before reading, so the caller's stream always gets a TABLE document.
		// Returns true when the first next() finds no row or when any exception occurs. Returns
		// false otherwise, including when nobs <= 0 skips the loop. The caller's stream is closed
		// on every path.
		long stime=System.currentTimeMillis();
		if(DEBUG) System.out.println("NOTE: Getting "+nobs+" rows");
		ResultSetMetaData rsmd=null;
		BufferedWriter ds=null;
		OutputStreamWriter writer=null;
		writer= new OutputStreamWriter(out,"UTF8");
		ds = new BufferedWriter(writer);
		ds.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		ds.write("<TABLE>\n");
		try
		{
			rsmd = rs.getMetaData();
			if(DEBUG) System.out.print("<TABLE>\n");
			int cc = rsmd.getColumnCount();
			int col=0;
			int row=0;
			for(row=1;row<=nobs;row++)
			{
				if(rs.next()) {
					if(DEBUG) System.out.print("\t<MERGEDATA>\n");
					ds.write("\t<MERGEDATA>\n");
					for(col=1; col<=cc; col++)
					{
						emitRow(rsmd.getColumnName(col),ds,rs,col,row);
						// also emit SUBJECT_ID columns under the short name S
						if(rsmd.getColumnName(col).toUpperCase().indexOf("SUBJECT_ID")!=-1) {
								emitRow(rsmd.getColumnName(col).toUpperCase().replaceAll("SUBJECT_ID","S"),ds,rs,col,row);
						}
						if(rsmd.getColumnName(col).equalsIgnoreCase("RESPTRACKING_CD"))
						{
							emitRow("RTC",ds,rs,col,row);
						}

					}
					if(DEBUG) System.out.print("\t</MERGEDATA>\n");
						ds.write("\t</MERGEDATA>\n");
				} else {
					if(out!=null) {
						ds.write("</TABLE>");
						ds.close();
						out.close();
						if(DEBUG) System.out.println("</TABLE>");	
					}
					// tell caller if we read anything or not!
					if(row==1) return(true);
					return(false);		
				}
			}
			if(out!=null) {
				ds.write("</TABLE>");
				ds.close();
				out.close();
			}
		}
		catch (Exception e)
		{
			// The table is closed even on failure, so a partial document is still well-formed. The
			// true result cannot be told apart from an empty result.
			if(out!=null) {
				ds.write("</TABLE>");
				ds.close();
				out.close();
				if(DEBUG) System.out.println("</TABLE>");	
			}
			return(true);
		}
		long etime=System.currentTimeMillis();
		if(log!=null && log.getLoggingLevel()>=3) {
				Double d = new Double(((double)(etime-stime)/(double)1000));
				log.addNote(formatMessage("FetchSummary.txt",Integer.toString(nobs),d.toString()));
		}
		return false;		
	}

	/**
	 * Returns the renderer properties
	 */
	private static Properties m_renderprops = null;
	public static Properties getProperties()
	{
		try
		{
			// The bundle is cached after the first successful load. If loading fails, it stays
			// null and the load is retried on the next call.
			if(m_renderprops == null)
			{
				// Get a renderer instance and its properties!
				RenderUtils u = new RenderUtils();
				m_renderprops = com.ralnoro.email.server.BulkEmailUtils.getProperties(u.getClass());
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		return m_renderprops;
	}

	public static String formatMessage(String key, String value1)
	{
		// Looks up the key's pattern and fills in the values. Any exception, such as a missing
		// bundle, yields an empty string.
		try
		{
			Properties props = getProperties();
			String text = Message.format(props.getProperty(key), value1);
			return text;
		}
		catch (Exception e) { }
		return "";
	}

	public static String formatMessage(String key, String value1, String value2)
	{
		try
			{
			Properties props = getProperties();
			String text = Message.format(props.getProperty(key), value1,value2);
			return text;
		}
		catch (Exception e) { }
		return "";
	}

	public static String formatMessage(String key, String value1, String value2, String value3)
	{
		try
			{
			Properties props = getProperties();
			String text = Message.format(props.getProperty(key), value1,value2,value3);
			return text;
		}
		catch (Exception e) { }
		return "";
	}

	/**
	 * Writes two sibling elements for one column, TAG and TAG_URL, with the tag upper-cased. A
	 * null value gives empty elements. Values are trimmed, and & < > are turned into entities
	 * before being wrapped in CDATA, so "a&b" is written as <![CDATA[a&amp;b]]>.
	 */
	private static void emitRow(String tag, BufferedWriter ds, ResultSet rs, int col, int row) throws Exception
	{
		ds.write("\t\t<"+tag.toUpperCase()+">");
		if(DEBUG) System.out.print("\t\t<"+tag.toUpperCase()+">");
		try
		{	
			if(rs.getObject(col)!=null) {
				String value=rs.getObject(col).toString().trim();
				value=value.replaceAll("&"   ,"&amp;");
				value=value.replaceAll("<"   ,"&lt;");
				value=value.replaceAll(">"   ,"&gt;");
			
				if (DEBUG) System.out.print(value);
				ds.write(escapeValue(value));
			}
		}
		catch(Exception ee)
		{
			if(DEBUG) System.out.println("ERROR: Error reading "+tag.toUpperCase()+" at row " + row);
			ee.printStackTrace();
			// A read error leaves the element empty, and the closing tag is still written.
			ds.write("");
		}
		ds.write("</"+tag.toUpperCase()+"> \n");
		if(DEBUG) System.out.print("</"+tag.toUpperCase()+"> \n");
		
		// write the _URL version of tag...
		ds.write("\t\t<"+tag.toUpperCase()+"_URL>");
		if(DEBUG) System.out.print("\t\t<"+tag.toUpperCase()+"_URL>");
		try
		{
			if(rs.getObject(col)!=null) {
				String value=rs.getObject(col).toString().trim();
				value=value.replaceAll("&","&amp;");
				value=value.replaceAll("<","&lt;");
				value=value.replaceAll(">","&gt;");
				// URL-encode the value twice
				try {
					// The already-escaped text is encoded twice, e.g. "a&b" becomes "a&amp;b",
					// then "a%26amp%3Bb", then "a%2526amp%253Bb". If encoding fails, the escaped
					// text is kept unchanged.
					value=URLEncoder.encode(
						URLEncoder.encode(value,"UTF-8"),
						"UTF-8"
					);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (DEBUG) System.out.print(value);
				ds.write(escapeValue(value));
			}
		}catch(Exception ee){
			if(DEBUG) System.out.println("ERROR: Error reading "+tag.toUpperCase()+" at row " + row);
			ee.printStackTrace();
			ds.write("");
		}
		
		
		ds.write("</"+tag.toUpperCase()+"_URL> \n");
		if(DEBUG) System.out.print("</"+tag.toUpperCase()+"_URL> \n");
	}
	
	/**
	 * Because every > has already been replaced with an entity, or percent-encoded, a value cannot
	 * contain ]]>, so the CDATA section is always closed where intended.
	 */
	private static String escapeValue(String value)
	{
			// Wrap the value in a CDATA section
			return "<![CDATA[" + value + "]]>";
	}
}
