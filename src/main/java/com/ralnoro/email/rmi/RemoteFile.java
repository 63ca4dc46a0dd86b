package com.ralnoro.email.rmi;

import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * The <B>RemoteFile</B> is a class for representing
 * back end resources remotely.
 *
 */
public class RemoteFile implements Serializable
{
    private static final long serialVersionUID = 1L;
	private String m_url = "";
    private long m_last_modified = 0;
    private File m_file  = null;
    private Properties m_res_props = null;
    private String m_res_path = null;
    private String m_to_string = null;
    private Properties m_props = new Properties();
    private String m_cached_url = null;
    private String m_cached_test_url = null;
    private String m_last_modified_user = "";

    private int imageWidth = -1;
    private int imageHeight = -1;
    
    public RemoteFile(File file) throws Exception
    {
        m_file = file;
        m_url = file.toURL().toExternalForm();
        m_last_modified = m_file.lastModified();
        m_res_props = BulkEmailUtils.getResourceProperties();

        try
        {
        	String rootSpec = BulkEmailUtils.getRootDir().getAbsolutePath();
            rootSpec = rootSpec.replaceAll("\\\\", "\\\\\\\\");
            rootSpec = rootSpec.replaceAll("\\(", "\\\\(");
            rootSpec = rootSpec.replaceAll("\\)", "\\\\)");
                
            m_res_path = getFile().getAbsolutePath().replaceAll(rootSpec, "");
            m_res_path.replace(File.separatorChar, '\\');
            
            int epos = file.getName().lastIndexOf('.');
            if (epos == -1)
                m_to_string = file.getName();
            else
                m_to_string = file.getName().substring(0, epos);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        try
        {
            File pf = new File(file.getAbsolutePath() + "_properties");

            if (pf.exists())
            {
                FileInputStream input = new FileInputStream(pf);
                try
                {
                    m_props.load(input);
                    m_last_modified_user = m_props.getProperty("ModifiedBy");
                }
                finally
                {
                    input.close();
                }
            }
        }
        catch (Exception e)
        {
        	// file has no properties
        }
    }

    /**
    * Gets the properties of this file
    * @return the properties
    */
   public Properties getProperties()
   {
	   return m_props;
   }
   
	/**
	 * Gets the URL of this file.
	 * 
	 * @return A file URL.
	 */
    public String getUrl()
    {
        return m_url;
    }

	/**
	 * Gets the last modified timestamp of this file.
	 * 
	 * @return A long timestamp.
	 */
    public long lastModified()
    {
        return m_last_modified;
    }

	/**
	 * Gets the name of this file.
	 * 
	 * @return A file name.
	 */
    public String getName()
    {
        return m_file.getName();
    }

	/**
	 * Gets the file that this object represents.
	 * 
	 * @return A file that resides on the server.
	 */
    public File getFile()
    {
        return m_file;
    }
    
    /**
     * Sets the properties of this file
     * @param props - the properties
     */
    public void setProperties(Properties props)
    {
    	if (props == null)
    		props = new Properties();
        m_props = props;
    }
    
	/**
	 * Gets the mime content type that goes with this file.
	 * 
	 * @return A mime content type.
	 */
	public String getMimeType()
	{
		String type = getType();
	    return m_res_props.getProperty(type + "_MimeType", "text/plain");
	}

	/**
	 * Gets the name of the icon for this file.
	 * 
	 * @return A file name for an icon.
	 */
	public String getIconName()
	{
		File f = new File(getIcon());
		return f.getName();	
	}
		
	/**
	 * Gets the fully qualified name of this file extension's icon.
	 * 
	 * @return A fully qualified file name of an icon.
	 */
	public String getIcon()
	{
		String type = getType();
	    return m_res_props.getProperty(type + "_Icon", "com/ralnoro/email/client/res/TextFile.gif");
	}

	/**
	 * Gets the file type for this file.
	 * 
	 * @return A file type.
	 */
	public String getType()
	{
		try
		{
		    String strs[] = m_file.getName().split("\\.");
		    
		    if( strs == null || strs.length <= 0 )
		    {
		        return "";
		    }
		    
		    return strs[strs.length - 1].toUpperCase();
		}
		catch (Exception e)
		{
			e.printStackTrace();	
		}
		
		return "";
	}

	public String toString()
	{
        if (m_to_string == null)
        {
            int epos = m_file.getName().lastIndexOf('.');
            if (epos == -1)
                m_to_string = m_file.getName();
            else
                m_to_string = m_file.getName().substring(0, epos);
        }
        
        return m_to_string;
    }

    public String getResourcePath()
    {
        return m_res_path;
    }
    
    public String getResourceTestUrl(BulkEmailServer server)
    {
        if (m_cached_test_url != null)
            return m_cached_test_url;
        
        try
        {
            Properties props = server.getServerProperties();
            BulkEmailServerConnectionInfo info = server.getConnectionInfo();

            String me  = info.getServerHost() + ":" + info.getPort();
            String wurl = props.getProperty("WebAppURL", null);

            if (wurl == null)
                return getResourceUrl(server);
            else
            {
                String base = wurl + "res.jsp";
              
                String ep = URLEncoder.encode(getResourcePath(), "UTF-8");
                base += "?id=" + 1 + "&p=" + URLEncoder.encode(ep, "UTF-8");
                me = SecurityUtils.encodePassword(me);
                me = URLEncoder.encode(me, "UTF-8");
                base += "&s=" + me;
                
                m_cached_test_url = base;
                
                return base;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
      
        return null;
    }
    
    public String getResourceUrl(BulkEmailServer server)
    {
        if (m_cached_url != null)
            return m_cached_url;
        
        try
        {
            long id = BulkEmailUtils.getSelfId(server);
            
            BulkEmailServerConfig config = server.getConfigObject();  
            String base = config.getTrackerHREF().replaceFirst("redir(?!.*redir)", "res");
          
            String ep = URLEncoder.encode(getResourcePath(), "UTF-8");
            base += "?id=" + id + "&p=" + URLEncoder.encode(ep, "UTF-8");
            
            m_cached_url = base;
            
            return base;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
      
        return null;
    }
 
    public String getLastModifiedUser()
    {
        return m_last_modified_user;
    }
    
    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int height) {
        imageHeight = height;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int width) {
        imageWidth = width;
    }
    
}
