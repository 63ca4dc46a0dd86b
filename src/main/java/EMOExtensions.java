import com.ralnoro.email.client.broadcast.wizard.NewBroadcastInfo;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import java.util.Base64;

@SuppressWarnings("all")
public class EMOExtensions
{
	/**
	 * Reports which app id the finished broadcast should be correlated with.
	 */
	public static void finalizeBroadcast(BulkEmailBroadcast b) 
	{
		String ets_id = b.getAppId();
		System.out.println("NOTE: Correlate "+ets_id+" and "+b.getMoniker());
	}

	/**
	 * Returns a vector of strings that represent all app ids (correlator)
	 * that EMO should know about.
	 */
	public static Vector getApplicationIdentifiers() 
	{
		Vector v = new Vector();

		Connection c = null;
		String emoETSDriver = System.getProperty("EMOETSDriver");
		String emoETSDBURI = System.getProperty("EMOETSDBURI");
		String emoETSDBUser = System.getProperty("EMOETSDBUser");
		String emoETSDBPassword = System.getProperty("EMOETSDBPassword");


		try {
			System.out.println("NOTE: EMO getApplicationIdentifiers() extension invoked.");
			if ((emoETSDriver == null) ||
					(emoETSDBURI == null) ||
					(emoETSDBUser == null) ||
					(emoETSDBPassword == null))
			{
				throw new Exception("ETS database properties are not set in EMOExtensions.getApplicationIdentifiers().");
			}

			// For this listing, the query parameters are appended to the ETS URI as given.
			c = getDataConnection(emoETSDriver, emoETSDBURI + "/?UseUnicode=true&characterEncoding=utf8", emoETSDBUser, emoETSDBPassword, null);


			String sql = "select Id,Name,EmailFormat from ets.tblApps where (RecordStatus=1 and RequestStatus <> 'Complete' AND RequestStatus <> 'Deleted') " ;

			ResultSet rs = c.createStatement().executeQuery(sql);

			// A null Name shows up as an empty name. A null Id throws here, and the catch returns
			// the entries gathered so far, unsorted.
			while (rs.next())
			{	
				String name = rs.getString(2);
				String desc = rs.getString(3) + " - "+ (name != null ? name.trim() : "");
				// For example, Id "12", Name "News " and EmailFormat "Html" give "12 ( Html - News
				// ) ".
				String appid = rs.getString(1).trim()+" ( " +  desc + " ) ";										
				v.add(appid);
			}

			// This is a string sort, so "10 ( ... )" comes before "9 ( ... )".
			Collections.sort(v);

			rs.close();
			c.close();

			return v;
		} catch (Exception e) {
			e.printStackTrace();
		} 

		try
		{
			if (c != null)
			{
				c.close();
			}
		} 
		catch (Exception ignore) {}
		// Never null; on failure the vector may be empty or partial.
		return v;
	}	

	/**
	 * Fills in the broadcast information from the ETS record of its app id
	 * and looks up the matching table in the EMO database.
	 */
	public static Object correlateContent(Object info) 
	{
		NewBroadcastInfo binfo = (NewBroadcastInfo) info;
		System.out.println("NOTE: EMO correlateContent() extension invoked.");
		System.out.println("NOTE: Correlating appid - " + binfo.getAppid());

		Connection c = null;
		String emoDriver = System.getProperty("EMODriver");	
		String emoDBURI = System.getProperty("EMODBURI");
		String emoDBUser = System.getProperty("EMODBUser");
		String emoDBPassword = System.getProperty("EMODBPassword");
		String emoETSDriver = System.getProperty("EMOETSDriver");	
		String emoETSDBURI = System.getProperty("EMOETSDBURI");
		String emoETSDBUser = System.getProperty("EMOETSDBUser");
		String emoETSDBPassword = System.getProperty("EMOETSDBPassword");


		try
		{
			if ((emoDriver == null) ||
					(emoDBURI == null) ||
					(emoDBUser == null) ||
					(emoDBPassword == null))
			{
				throw new Exception("EMO database connection properties are not set.");
			}

			if ((emoETSDriver == null) ||
					(emoETSDBURI == null) ||
					(emoETSDBUser == null) ||
					(emoETSDBPassword == null))
			{
				throw new Exception("ETS database connection properties are not set in EMOExtensions.correlateContent().");
			}


			Properties p = new Properties();
			// This is passed through to the JDBC driver only for the ETS connection.
			p.setProperty("useOldUTF8Behavior","true");

			c = getDataConnection(emoETSDriver, emoETSDBURI, emoETSDBUser, emoETSDBPassword, p);

			// Load the metadata associated with this app id (this app id is also the correlator).
			String sql = "select Name,EmailFormat,BusinessCase,AppLink,FromAddress,ReplyAddress from ets.tblApps where Id=?";
			PreparedStatement ps = c.prepareStatement(sql);
			ps.setString(1, binfo.getAppid());
			ResultSet rs = ps.executeQuery();

			if (rs.next())
			{
				// Set subject 
				if (rs.getString(1) != null){
					System.out.println(new String(rs.getBytes(1),"UTF-8"));
					binfo.setSubject(rs.getString(1));
				}

				// Set email format
				String ct = rs.getString(2);

				// Set description
				if (rs.getString(3) != null)
				{
					String d = rs.getString(3);
					// The description is capped at 64 characters.
					if (d.length() > 64) 
					{
						d = d.substring(0, 64);
					}

					binfo.setDescription(d);
				}

				// Set content
				binfo.setAolSource("");
				binfo.setHtmlSource("");
				binfo.setHtmlSourceEncoding("UTF-8");
				binfo.setTextSource("");
				binfo.setTextSourceEncoding("UTF-8");


				// first check the html path
				if (rs.getString(4) != null)
				{
					// A path ending in .html is the HTML source. For Multipart it also supplies
					// the text source, with every ".html" replaced, so "a/b.html" gives "a/b.txt".
					// Any other path is taken as the text source.
					if (rs.getString(4).trim().endsWith(".html"))
					{
						binfo.setHtmlSource(rs.getString(4).trim());
						if ((ct != null) && ct.equalsIgnoreCase("Multipart"))
						{
							String textURL = rs.getString(4).trim();
							textURL = textURL.replaceAll("\\.html", ".txt");
							binfo.setTextSource(textURL);
						}
					} 
					else
					{
						binfo.setTextSource(rs.getString(4).trim());
					}	
				}


				String personal = rs.getString(5);
				String addr = rs.getString(6);
				// Set the From and the ReplyTo addresses
				binfo.setReplyTo((addr != null) ? addr : "");
				binfo.setFrom((addr != null) ? addr : "");

				if ((addr == null) && (personal != null))
				{
					try 
					{
						String split[] = personal.split("\\[");
						if ((split != null) && (split.length == 2))
						{
							personal = split[0].trim();
							addr = split[1].trim();
							addr = addr.replace('[', ' ');
							addr = addr.replace(']', ' ');
						}
					}
					catch (Exception ignore)
					{
						System.out.println(ignore.getMessage());
					}
				}	
				
				// addr is still null only when there is no ReplyAddress and FromAddress held no
				// single '['.
				if (addr != null)
				{
					addr = fixupAddress(addr);
					addr = addr.trim();

					if (personal != null)
					{
						int pos = personal.indexOf("(");

						// pos > 0, so a '(' or '[' at the very start is kept.
						if (pos > 0) 
						{
							personal = personal.substring(0, pos);
						}

						pos = personal.indexOf("[");

						if (pos > 0)
						{
							personal = personal.substring(0, pos);
						}

						addr = addr + " ( " + personal + " )";
					}

					binfo.setReplyTo(addr);
					binfo.setFrom(addr);
				}
			}

			// Pass the EMO database connection information to the UI
			binfo.setJDBCdriver(emoDriver);
			binfo.setJDBCURI(emoDBURI);
			binfo.setUserID(emoDBUser);
			binfo.setPassword(emoDBPassword);
			// This placeholder remains when no table in "blue" matches or the lookup fails.
			binfo.setJDBCtable("<<ets table not found>>");
			
			rs.close();
			c.close();
			c = null;


			// Look for a table in the "blue" schema whose name contains the app id
			try
			{
				c = getDataConnection(emoDriver, emoDBURI, emoDBUser, emoDBPassword, null);
				Vector tables = getTables(c, "blue");
				boolean found = false;
				for (int i = 0; i < tables.size() && found==false; i++)
				{
					String t = tables.get(i).toString();
					// getTables returns uppercased names. The app id must not be part of a longer
					// number, so app id "12" matches "APP_12" but not a table containing "123" or
					// "112". The first match in metadata order wins.
					if (t.matches(".*(?<![0-9])" + Pattern.quote(binfo.getAppid()) + "(?![0-9]).*"))
					{
						found=true;
						binfo.setJDBCtable("blue." + t);
					}
				}
			}
			catch (Exception ignore) 
			{
				ignore.printStackTrace();
			}

			try
			{
				if (c != null)
				{
					c.close();
				}
			} 
			catch (Exception ignore) {}

			return binfo;
		} catch (Exception e) {
			e.printStackTrace();
		} 

		try
		{
			if (c != null)
			{
				c.close();
			}
		} 
		catch (Exception ignore) {}
		// Null only when a property is missing or the ETS step throws.
		return null;
	}

	public static Vector getTables(Connection c, String s)
	{
		Vector list = new Vector();
		try 
		{
			ResultSet rs = null;
			DatabaseMetaData dbmd = c.getMetaData();
			String[] types = {"TABLE","VIEW"};
			boolean hasCatalogs = false;
			try { 
				rs = dbmd.getCatalogs();
			} catch (Exception ignore) {}

			// If the driver reports any catalog, s is used as the catalog; otherwise it is used as
			// the schema pattern.
			if ((rs != null) && (rs.next()))
			{
				hasCatalogs = true;
			}
			if (rs != null) rs.close();

			if (hasCatalogs)
			{
				rs = dbmd.getTables(s, null, null, types);
			}
			else
			{
				rs = dbmd.getTables(null, s, null, types);
			}
			while (rs.next() ) 
			{
				// Names come back trimmed and uppercased; the list is empty on failure.
				list.add(rs.getString(3).trim().toUpperCase());
			}	
			rs.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * No content browser is provided; always returns null.
	 */
	public static String browseContent(Component parent, String type, Object binfo) 
	{
		System.out.println("NOTE: EMO browseContent() extension invoked.");
		return null;
	}

	/**
	 * Extracts the bare e-mail address around the '@' from the given text.
	 */
	public static String fixupAddress(String addr) 
	{
		try
		{
			int pos = addr.indexOf('@');
			int start = 0;
			int end = 0;
			int ep = 0;
			boolean found = false;

			if (pos != -1) 
			{

				// search left of the @ for a delimiter marking the start of the address
				for (ep = pos; ep >= 0; ep--) 
				{
					if ((addr.charAt(ep) == '<') ||
							(addr.charAt(ep) == ' ') ||
							(addr.charAt(ep) == '(') ||
							(addr.charAt(ep) == '[') ||
							(addr.charAt(ep) == ':') ||
							(addr.charAt(ep) == '\n'))
					{
						found = true;
						break;
					}
				}

				// without a delimiter the address starts at the beginning
				if (found) 
				{
					start = ep + 1;
				}

				found = false;
				// search right of the @ for a delimiter marking the end of the address
				for (ep = pos;ep < (addr.length());ep++) 
				{
					if ((addr.charAt(ep) == '>') ||
							(addr.charAt(ep) == ' ') ||
							(addr.charAt(ep) == ']') ||
							(addr.charAt(ep) == ')') ||
							(addr.charAt(ep) == '\n'))
					{
						found = true;
						break;
					}
				}

				// without a delimiter the address runs to the end of the text
				if (found) 
				{
					end = ep;
				} else {
					end = addr.length();
				}

				// clean up the address
				String embedded = addr.substring(start,end);
				return embedded;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when there is no '@'; the text is returned trimmed.
		return addr.trim();
	}

	public static void main(String args[])
	{
		try 
		{
			NewBroadcastInfo binfo = new NewBroadcastInfo(null, null);
			binfo.setAppid("4982");
			binfo = (NewBroadcastInfo) correlateContent(binfo);
			System.out.println("NOTE: Correlated subject - " + binfo.getSubject());
			System.out.println("NOTE: Correlated description - " + binfo.getDescription());
			System.out.println("NOTE: Correlated from - " + binfo.getFrom());
			System.out.println("NOTE: Correlated reply to - " + binfo.getReplyTo());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns a connection to the data source
	 */
	public static Connection getDataConnection(String indriver,	// The database driver
			String uri, 	// The database URI
			String user, 	// The database user
			String pass,	// The database password
			Properties props	// Additional properties to include 
	) 
	throws Exception
	{
		String driver = indriver;

		if (pass != null)
		{
			// Each call decodes a prefixed password before connecting.
			pass = decodePassword(pass);
		}

		String url = uri;

		Properties p = new Properties();
		p.setProperty("user",user);
		p.setProperty("password",pass);

		if (indriver.equalsIgnoreCase("com.ralnoro.rio.MVADriver")) 
		{
			p.setProperty("applyFormats","true");
		}

		// Extra properties are copied last, so they override user, password and applyFormats.
		if (props != null) 
		{
			for (Enumeration e = props.propertyNames(); e.hasMoreElements(); ) 
			{
				String name = (String) e.nextElement();
				p.setProperty(name, props.getProperty(name));
			}
		}	

		// Loading the class lets the driver register with DriverManager.
		Class.forName(driver);

		Connection c1 = DriverManager.getConnection(url, p);

		return c1;
	}

	/**
	 * if the password starts with {sas001} or {base64} then it is base64 encoded
	 * @param encoded
	 */
	public static String decodePassword(String encoded) 
	throws Exception
	{
		String cleartext = encoded;

		if (encoded.startsWith("{base64}") || encoded.startsWith("{sas001}"))
		{
			Base64.Decoder decoder = Base64.getMimeDecoder();
			// Both prefixes are eight characters long. The decoded bytes use the platform default
			// charset.
			cleartext = new String(decoder.decode(encoded.substring(8, encoded.length())));
		} 
		return cleartext;
	}


	/**
	 * Validates the HTML file referred to in the argument.
	 * @param htmlFile
	 * @throws Exception
	 */
	public static void validateHTML(File htmlFile, String encoding) throws Exception
	{
		String html = BulkEmailUtils.getStreamString(new FileInputStream(htmlFile), encoding);
		// Only these exact-case tags count, so "<Html>" or "<html lang=...>" alone fails.
		if ((html.indexOf("<html>") == -1) && 
				(html.indexOf("<HTML>") == -1) &&
				(html.indexOf("<body>") == -1) && 
				(html.indexOf("<BODY>") == -1))
		{
			throw new Exception("DA: Specified HTML doesn't appear to be HTML.");
		}
	}
}
