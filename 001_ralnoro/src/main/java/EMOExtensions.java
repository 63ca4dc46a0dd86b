/*
 * Extension hooks for a bulk-email broadcast wizard that read application records from a MySQL
 * database. getApplicationIdentifiers builds sorted picklist entries from those records.
 * correlateContent takes a chosen id and fills the broadcast's subject, description, content
 * sources and sender from its record, then points the broadcast's JDBC settings at a second
 * database and picks a recipient table there through getTables. Both open connections through
 * getDataConnection, which decodes prefixed passwords with decodePassword. fixupAddress trims
 * decorated sender strings, and validateHTML rejects files that lack html or body tags.
 */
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

import sun.misc.BASE64Decoder;

public class EMOExtensions
{
    /**
     * Only logs the broadcast's app id next to its moniker; nothing is stored or returned.
     */
    public static void finalizeBroadcast(BulkEmailBroadcast broadcast)
    {
        String ets_id = broadcast.getAppId();
        System.out.println("NOTE: Correlate " + ets_id + " and " + broadcast.getMoniker());
        
    }

    /**
     * Errors are printed and whatever entries were added before the failure are returned, so the
     * picklist may be empty or partial but never null.
     */
    public static Vector getApplicationIdentifiers()
    {
        Vector v = new Vector();
        Connection c = null;
        try
        {
            System.out.println("NOTE: EMO getApplicationIdentifiers() extension invoked.");
							// No extra properties are passed, so only the user and the decoded
							// password reach the driver.
							c = getDataConnection("com.mysql.jdbc.Driver","jdbc:mysql://ets-db.example:7860/?UseUnicode=true&characterEncoding=utf8", "ets_r", "<ets-password>",null);	
            // Only active records whose request status is neither Complete nor Deleted are listed.
            String sql = "select Id,Name,EmailFormat from ets.tblApps where (RecordStatus=1 and RequestStatus <> \'Complete\' AND RequestStatus <> \'Deleted\') ";
            ResultSet rs = c.createStatement().executeQuery(sql);
            while (rs.next())
            {
					// A null Name shows up as an empty name. A null format shows up as the
					// text "null".
					String name = rs.getString(2);
					String desc = rs.getString(3)+" - "+(name != null ? name.trim() : "");
					// Example: Id "4982 ", EmailFormat "HTML" and Name " Promo" give "4982 ( HTML
					// - Promo ) ".
					String appid = rs.getString(1).trim()+" ( "+desc+" ) ";
					v.add(appid);
            }
            // Sorting compares whole strings, so ids order as text: an entry starting "10 (" comes
            // before one starting "9 (".
            Collections.sort(v);
            rs.close();
            c.close();
            return v;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
            
        // Reached only after an exception; the success path closes the connection itself.
        try {if (c != null)
        {
            c.close();
            }}catch(Exception ignore){}
        
        return v;
    }
    
    /***********************************************************************
    * Intermediate step of content instanciation prior to porting the 
    * values to the UI specification.
    * @param info - A NewBroadCastInfo object
    * @return  - A NewBroadCastInfo object, or null on failure
    ***********************************************************************/
    public static Object correlateContent(Object info)
    {
        // The cast is outside the try, so a non-NewBroadcastInfo argument throws
        // ClassCastException to the caller.
        NewBroadcastInfo binfo = (NewBroadcastInfo)info;
        System.out.println("NOTE: EMO correlateContent() extension invoked.");
        System.out.println("NOTE: Correlating appid - " + binfo.getAppid());
        
        Connection c = null;
        try
        {
            Properties p = new Properties();
            // getDataConnection copies this flag into the connection properties alongside the user
            // and password.
            p.setProperty("useOldUTF8Behavior" , "true");
            c = getDataConnection("com.mysql.jdbc.Driver","jdbc:mysql://ets-db.example:7860/", "ets_r", "<ets-password>",p);	
            String sql = "select Name,EmailFormat,BusinessCase,AppLink,FromAddress,ReplyAddress from ets.tblApps where Id=?";
            PreparedStatement ps = c.prepareStatement(sql);
            ps.setString(1, binfo.getAppid());
            ResultSet rs = ps.executeQuery();
            // Only the first matching row is used; with no row, none of the setters below run, but
            // the JDBC settings after this block are still applied and binfo is returned.
            if (rs.next())
            {
				if (rs.getString(1) != null) {
					System.out.println(new String(rs.getBytes(1), "UTF-8"));
					binfo.setSubject(rs.getString(1));
				}               
				String ct = rs.getString(2);
                if (rs.getString(3) != null)
                {
					String d=rs.getString(3);
					// Descriptions are cut to their first 64 characters.
					if(d.length()>64){d=d.substring(0,64);}
					binfo.setDescription(d);
                }
                // Sources are reset before AppLink is read, so a record without a link leaves all
                // three empty rather than keeping earlier values.
                binfo.setAolSource("");
                binfo.setHtmlSource(""); // null out default HTML
                binfo.setHtmlSourceEncoding("ISO-8859-1");
                binfo.setTextSource(""); // null out default TXT
                binfo.setTextSourceEncoding("UTF-8");
              
                if (rs.getString(4) != null)
                {
				  // Example: AppLink "mail/offer.html" with format "Multipart" in any case sets
				  // HTML source "mail/offer.html" and text source "mail/offer.txt"; any other
				  // ending goes to the text source only. replaceAll changes every ".html" in the
				  // string, not just the last.
				  if(rs.getString(4).trim().endsWith(".html")){
					binfo.setHtmlSource(rs.getString(4).trim());
					 if (ct!=null && ct.equalsIgnoreCase("Multipart")){
					   String textURL=rs.getString(4).trim();					 
					   textURL=textURL.replaceAll("\\.html", ".txt");                        
					   binfo.setTextSource(textURL);
					  }
				  }else{                    
					binfo.setTextSource(rs.getString(4).trim());
				  }
                }
				String personal = rs.getString(5);
				String addr=rs.getString(6);
				binfo.setReplyTo(addr!=null?addr:"");
				binfo.setFrom(addr!=null?addr:"");
				// Without a reply address, a FromAddress like "Team [x@y]" is split on '[';
				// exactly two parts are required, giving personal "Team" and address "x@y" once
				// the leftover ']' becomes a space.
				if (addr==null && personal!=null){
					try{
						String[] split = personal.split("\\[");
						if (split!=null && split.length==2){
							 personal = split[0].trim();							
							 addr     =split[1].trim();
							 addr=addr.replace('[',' ');
							 addr=addr.replace(']',' ');
						}
					}catch(Exception ignore){System.out.println(ignore.getMessage());}					
				}
				if (addr!=null){
					addr=fixupAddress(addr);
					addr=addr.trim();	
					// The display name is cut at the first '(' or '[' after position 0 and
					// appended in parentheses: with personal "Team [x@y]" and reply address "x@y",
					// From becomes "x@y ( Team  )".
					if (personal!=null){
						int pos = personal.indexOf("(");
						if (pos > 0) {
							personal = personal.substring(0, pos);
						}
						pos = personal.indexOf("[");
						if (pos > 0) {
							personal = personal.substring(0, pos);
						}						
						addr=addr+" ( "+personal+" )";
					}
					binfo.setReplyTo(addr);
					binfo.setFrom(addr);
				}				
                
            }
     
            // These settings are written whether or not a record was found; the table name text
            // stays unless a table match below replaces it.
            binfo.setJDBCdriver("com.mysql.jdbc.Driver");
            binfo.setJDBCURI("jdbc:mysql://sem-db.example:7860/semdb");
            binfo.setUserID("sem");
            binfo.setPassword("<sem-password>");
            binfo.setJDBCtable("<<ets table not found>>");
            
            rs.close();
            c.close();
            // Clearing c keeps the close below from touching the already closed first connection
            // if the second connection fails to open.
            c=null;
            try
            {
								c = getDataConnection("com.mysql.jdbc.Driver","jdbc:mysql://sem-db.example:7860/semdb", "sem","<sem-password>",null);
								
                // Table names come back upper-cased. The first listed table that contains the
                // appid, not as part of a longer number, wins.
                Vector tables = getTables(c,"blue");
                boolean found = false;
                for (int i=0;i<tables.size() && !found;i++)
                {
                    String t = tables.get(i).toString();
                    // Example with appid "4982": "T4982_LIST" matches, "T49821" does not.
                    // Pattern.quote makes the id match literally, and since names are upper-cased,
                    // an appid containing lowercase letters cannot match.
                    if (t.matches(".*(?<![0-9])" + Pattern.quote(binfo.getAppid()) + "(?![0-9]).*"))
                    {
                        found = true;
                        // The stored name is prefixed with the schema passed to getTables, in its
                        // original case.
                        binfo.setJDBCtable("blue."+t);
                    }
                }
            }
            catch(Exception ignore)
            {
                ignore.printStackTrace();
            }
            try {if (c != null)
            {
                c.close();
            }}catch(Exception ignore){}
            // A failure in the table search only leaves the table name unset; binfo is still
            // returned here.
            return binfo;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
            
        try {if (c != null)
        {
            c.close();
            }}catch(Exception ignore){}
            
        // null is returned only when the first query or its handling throws.
        return null;
    }
  
  
    /**
     * On any error the stack trace is printed and the names gathered so far are returned.
     */
    public static Vector getTables(Connection c, String schema)
    {
        Vector list = new Vector();
        try
        {
            ResultSet rs = null;
            DatabaseMetaData dbmd =  c.getMetaData();
            String[] types = {"TABLE","VIEW"};
            boolean hasCatalogs=false;
            try{
                rs=dbmd.getCatalogs();
            }catch(Exception ignore){}
            if (rs != null && rs.next()){  hasCatalogs=true; }
            if (rs != null) rs.close();
            // When the driver reports any catalog, schema is passed as the catalog argument;
            // otherwise it is passed as the schema pattern.
            if (hasCatalogs){
               rs = dbmd.getTables(schema,null,null,types);
            } else {
               rs= dbmd.getTables(null,schema,null,types);
            }
            while (rs.next())
            {
                // Column 3 of the getTables result is the table name; trimming and upper-casing
                // here is what the appid match in correlateContent sees.
                list.add(rs.getString(3).trim().toUpperCase());
            } 
            rs.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }
  
    /**
     * Always returns null after logging.
     */
    public static String browseContent(Component parent, String type, Object binfo)
    {
        System.out.println("NOTE: EMO browseContent() extension invoked.");
        return null;
    }
    
    // Extracts the bare e-mail address surrounding the '@' from a decorated address string.
    public static String fixupAddress(String addr){
    
       try{     
           // Example: "Team <x@y>" scans left from '@' to '<', then right to '>', giving "x@y".
           // With no delimiter on a side, the string start or end is used; with no '@' at all, the
           // trimmed input is returned.
           int pos  = addr.indexOf('@');
           int start= 0;
           int end  = 0;
           int ep   = 0;
           boolean found=false;
           if (pos!=-1) {
              for ( ep=pos; ep>=0; ep--){
                 if (addr.charAt(ep)=='<' || addr.charAt(ep)==' ' || addr.charAt(ep)=='(' || addr.charAt(ep)=='[' || addr.charAt(ep)==':' || addr.charAt(ep)=='\n') { found = true; break; }
              }
              if (found){ start=ep+1;}
              found=false;
              for ( ep=pos; ep<addr.length(); ep++){
                 if (addr.charAt(ep)=='>' || addr.charAt(ep)==' ' || addr.charAt(ep)==']' || addr.charAt(ep)==')' || addr.charAt(ep)=='\n') { found = true; break; }
              }
              if (found){ end=ep;} else {end=addr.length();}
              String embedded=addr.substring(start,end);
              return(embedded);
           }
       }catch(Exception e){e.printStackTrace();}
       return(addr.trim());    
    }   
  
    /**
     * Runs correlateContent for app id 4982 against the configured databases and prints four of
     * the filled fields.
     */
    public static void main(String args[])
    {
        try
        {
   
            // creating an empty object and setting it's appid to 4982    
            NewBroadcastInfo binfo = new NewBroadcastInfo(null,null);
            binfo.setAppid("4982");
         
            // calling corellateContent with it 
            binfo=(NewBroadcastInfo)correlateContent(binfo);
          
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
  
  
    public static Connection getDataConnection(String indriver, String uri, String user, String pass,Properties props) throws Exception
    {
        String driver = indriver;
        // Passwords with a recognised prefix are decoded; others are used as given.
        if (pass != null) pass = decodePassword(pass);
      
        String url = uri;
        Properties p = new Properties();
        p.setProperty("user",user);
        p.setProperty("password",pass);
        if (indriver.equalsIgnoreCase("com.ralnoro.rio.MVADriver"))p.setProperty("applyFormats","true");
      
        // Caller properties are copied last, so they can override user and password as well as add
        // driver options.
        if (props != null)
        {
            Enumeration names = props.propertyNames();
            while (names.hasMoreElements())
            {
                String name = (String)names.nextElement();
                p.setProperty(name,props.getProperty(name));
            }  
        }
      
        // Loading the driver class runs its static registration with DriverManager before the
        // connection is requested.
        Class.forName(driver);
        Connection connection = DriverManager.getConnection(url,p);
      
        return connection;
    }
  
    public static String decodePassword(String encoded) throws Exception
    {
        String cleartext = encoded;
        // Both prefixes are eight characters long, so substring(8) leaves just the Base64 body;
        // the decoded bytes become a String in the platform default charset.
        if (encoded.startsWith("{base64}") || encoded.startsWith("{sas001}"))
        {
            BASE64Decoder decoder = new BASE64Decoder();
            cleartext = new String(decoder.decodeBuffer(encoded.substring(8,encoded.length())));
        }
      
        return cleartext;  
    }
  
    public static void validateHTML(File htmlFile, String encoding) throws Exception
    {
        // The whole file is read in the given encoding before any check.
        String html = BulkEmailUtils.getStreamString(new FileInputStream(htmlFile),encoding);
      
        // add additional validation here
        if (html.indexOf("<html>") == -1 && html.indexOf("<HTML>") == -1 &&
            html.indexOf("<body>") == -1 && html.indexOf("<BODY>") == -1)
        {
            throw new Exception("DA: Specified HTML doesn't appear to be HTML.");
        }
    }
}
