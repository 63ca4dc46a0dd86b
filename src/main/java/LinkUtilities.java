import com.ralnoro.email.rmi.BroadcastCacheManager;
import com.ralnoro.email.server.BulkEmailUtils;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

public class LinkUtilities
{
    /**
     * Tags are read once at class load. The defaults are "[[" and "]]".
     */
    private static String m_start_tag = System.getProperty("LinkUtilities.StartTag","[[");
    private static String m_end_tag = System.getProperty("LinkUtilities.EndTag","]]");
    private static boolean m_debug = Boolean.getBoolean("javaext.debug");
    
    /**
     * This method will replace all links starting with the m_start_tag
     * and ending with the m_end_tag with an "encoded" URL that also 
     * references the tracking URL.
     **/
    public static String getTrackedContent(String content, String tracker, String moniker, String trackVar, String trackValue)
    {
        StringBuffer buffer = new StringBuffer(content);
        int tagl = m_start_tag.length();
        
        int pos = buffer.indexOf(m_start_tag);
        
        while (pos != -1)
        {
            // The end tag is searched from the start tag's position. If any start tag lacks an end
            // tag, the original content is returned and every earlier replacement is discarded.
            int endpos = buffer.indexOf(m_end_tag,pos);
            if (endpos != -1)
            {
                // place tracking info in place of tag content
                String construct = buffer.substring(pos,endpos+tagl);
                String link = construct.substring(tagl,construct.length() - tagl);
                String tracked_link = getTrackedLink(tracker,link,moniker,trackVar,trackValue);
								
				// Encode [ and ] symbols for correct display of HREF
				tracked_link=tracked_link.replaceAll("\\[","%5B");
				tracked_link=tracked_link.replaceAll("\\]","%5D");				
                buffer = buffer.replace(pos,endpos+tagl,tracked_link);
                
                // setup requirements for next pass
                pos = buffer.indexOf(m_start_tag);
            }
            else
            {
                // an ending tag not found - exit and leave content untouched.
                return content;
            }
        }
        
        return buffer.toString();
    }
    
    /**
     * This method will replace all links starting with the m_start_tag
     * and ending with the m_end_tag with an "encoded" URL that also 
     * references the tracking URL.
     **/
    public static String getIndexedContent(String content, String tracker, String moniker, String trackVar, String trackValue, String rtable, String appid)
    {
        StringBuffer buffer = new StringBuffer(content);
        int tagl = m_start_tag.length();
        
        int pos = buffer.indexOf(m_start_tag);
        
        while (pos != -1)
        {
            int endpos = buffer.indexOf(m_end_tag,pos);
            if (endpos != -1)
            {
                // place tracking info in place of tag content
                String construct = buffer.substring(pos,endpos+tagl);
                String link = construct.substring(tagl,construct.length() - tagl);
                
                // This overload always uses the HTML form of the indexed link.
                String tracked_link = getIndexedLink(tracker,link,moniker,trackVar,trackValue,rtable,appid,true);
				
				// Encode [ and ] symbols for correct display of HREF
				tracked_link=tracked_link.replaceAll("\\[","%5B");
				tracked_link=tracked_link.replaceAll("\\]","%5D");
								
                buffer = buffer.replace(pos,endpos+tagl,tracked_link);
                
                // setup requirements for next pass
                pos = buffer.indexOf(m_start_tag);
            }
            else
            {
                // an ending tag not found - exit and leave content untouched.
                return content;
            }
        }
        
        return buffer.toString();
    }
    
    /**
     * This method will replace all links starting with the m_start_tag
     * and ending with the m_end_tag with an "encoded" URL that also 
     * references the tracking URL.  The htmlStr flag selects the HTML
     * or text form of the indexed link.
     **/
    public static String getIndexedContent(String content, String tracker, String moniker, String trackVar, String trackValue, String rtable, String appid, String htmlStr)
    {
        StringBuffer buffer = new StringBuffer(content);
        boolean html=true;
        
        try{
           // Any value other than "true" (ignoring case), including null, selects the text form.
           html=(new Boolean(htmlStr)).booleanValue();
        }catch(Exception e){e.printStackTrace();}
        
        int tagl = m_start_tag.length();
        
        int pos = buffer.indexOf(m_start_tag);
        
        while (pos != -1)
        {
            int endpos = buffer.indexOf(m_end_tag,pos);
            if (endpos != -1)
            {
                // place tracking info in place of tag content
                String construct = buffer.substring(pos,endpos+tagl);
                String link = construct.substring(tagl,construct.length() - tagl);
                
                String tracked_link = getIndexedLink(tracker,link,moniker,trackVar,trackValue,rtable,appid,html);
				
				// Encode [ and ] symbols for correct display of HREF
				tracked_link=tracked_link.replaceAll("\\[","%5B");
				tracked_link=tracked_link.replaceAll("\\]","%5D");
								
                buffer = buffer.replace(pos,endpos+tagl,tracked_link);
                
                // setup requirements for next pass
                pos = buffer.indexOf(m_start_tag);
            }
            else
            {
                // an ending tag not found - exit and leave content untouched.
                return content;
            }
        }
        
        return buffer.toString();
    }
    /**
     * This method will encode the client's link and apply tracking
     * information.  This value is used to replace the "tagged content".
     **/
    public static String getTrackedLink(String tracker, String link, String moniker, String trackVar, String trackValue)
    {
        StringBuffer buffer = new StringBuffer();
      
        String escLink = link;
        try
        {
            // The link is encoded twice: "a b" becomes "a+b" and then "a%2Bb", and "/" becomes
            // "%2F" and then "%252F". If encoding fails, the raw link is kept.
            escLink=URLEncoder.encode(link,"UTF-8");
            escLink=URLEncoder.encode(escLink,"UTF-8");
        }
        catch (Exception ignore){}
      
        // Produces tracker?link=...&_mid_=moniker&trackVar=trackValue. Every part except the link
        // is appended as given.
        buffer.append(tracker);
        buffer.append("?");   
        buffer.append("link="); 
        buffer.append(escLink);
        buffer.append("&");
        buffer.append("_mid_="); 
        buffer.append(moniker);
        buffer.append("&");   
        buffer.append(trackVar);
        buffer.append("="); 
        buffer.append(trackValue);
      
        return buffer.toString();
    }
    
    /***********************************************************************
    * This method will encode the client's link and apply tracking
    * information.  This value is used to replace the "tagged content".
    * The link IS registered in the database and has a unique ID
    * associated to it.  Both the ID and moniker appear in the redirection link.
    ***********************************************************************/
    public static String getIndexedLink(String tracker, String link, String moniker, String trackVar, String trackValue, String rtable, String appid, boolean html)
    {
        try
        {
            String reglink = tracker.replaceFirst("redirp?(?!.*redir)","reglink");
            long id=BulkEmailUtils.getLinkIdFromServlet(link,reglink);
            String get=tracker.replaceFirst("redir(?!.*redir)","get");
            String url=null;
            
            if (html)
            {
                // The HTML form uses ".-1:-" and the text form uses ".1:-". The first 10
                // characters of the moniker are dropped, so a shorter moniker throws.
                url=get+"?id="+id+".-1:-"+moniker.substring(10)+":"+BulkEmailUtils.shift13(rtable);
            }
            else
            {
                url=get+"?id="+id+".1:-"+moniker.substring(10)+":"+BulkEmailUtils.shift13(rtable);
            }   
            url=url+"&"+BulkEmailUtils.shift13(trackVar)+"="+BulkEmailUtils.shift13(trackValue);
            url=url+"&nccvq="+BulkEmailUtils.shift13(appid);
            
            return url;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // On any failure, the plain link is returned without tracking.
        return link;
    }
	
	/** 	
	* Gets content for the specified servlet.  Once content is retrieved it is
	* cached per job for use in future matching calls.
	*/
    private static String syncher = "syncher";
    private static boolean locked = false;
    /**
     * There is one cache per job id, stored under "LinkUtilities" and keyed by servlet URL. If a
     * fetch fails, the exception message is returned as the content and nothing is cached.
     */
    public static String getCachedContent(String jid, String servlet)
    {
      // Check if a jid cache exists
      Hashtable jidTable = (Hashtable)BroadcastCacheManager.getCachedObject(jid,"LinkUtilities");
      if (jidTable == null)
      {
         if (m_debug) System.out.println("NOTE: Creating a job cache for \"" + jid + "\"");
         jidTable = new Hashtable();
         BroadcastCacheManager.setCachedObject(jid,"LinkUtilities",jidTable);
      }
      
      String content = (String)jidTable.get(servlet);
      if (content != null)
      {
         if (m_debug) System.out.println("NOTE: Content found in cache for \"" + servlet + "\"");
         return content;
      }
      else
      {
         try
         {
            return readContent(jidTable, servlet);
         }
         catch (Exception e)
         {
            e.printStackTrace();
            return e.getMessage();
         }
      }
    }
    
	/**
	 * Readers wait while another fetch runs, rechecking every 5 seconds or when notified. After
	 * waiting, a value already cached for the same servlet is reused.
	 */
	private static String readContent(Hashtable jidTable, String servlet) throws Exception
	{
		 // serialize access so multiple readers don't try to get the service
		 if (locked)
       {
          // wait in 5 second steps until the current reader has finished
          synchronized (syncher)
          {
             while (locked){ 						
	             if (m_debug) System.out.println("DEBUG: Synchronized wait for content read.");
	             syncher.wait(5000);             	
             }
          }
         
          // another user read it
          String content = (String)jidTable.get(servlet);
          
          if (content != null)
          {
             return content;
          }
       }
       
       // get the content
       locked = true;
       String content;
       try
       {
          URL url=new URL(servlet);
          content = BulkEmailUtils.getStreamString(url.openStream(),"UTF-8");       
       
          // put it in the cache
          jidTable.put(servlet,content);
       }
       finally
       {
          // The flag is cleared in finally so that a failed fetch still releases the waiters.
          locked = false;
		
          // wake all those pending
          synchronized (syncher)
          {
             syncher.notifyAll();
          }
       }
		
		if (m_debug) System.out.println("NOTE: Content cached for \"" + servlet + "\"");
        return content;		
	}
   
    /**
     * Fetches or reuses the content, then replaces its tags with tracked links. Any error returns
     * the message text.
     */
    public static String getCachedContent(String jid, String servlet, String tracker, String moniker, String trackVar, String trackValue)
    {
        try
        {
          String content = getCachedContent(jid,servlet);
          content = getTrackedContent(content,tracker,moniker,trackVar,trackValue);
          return content;
        }
        catch (Exception e)
        {
            if (m_debug) e.printStackTrace();
            return e.getMessage();
        }
    }
}
