package com.ralnoro.email.rmi;

import com.ralnoro.email.security.SecurityUtils;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Stores the metadata for a remote file object
 */
public class RemoteFile implements Serializable {
  
  private static final long serialVersionUID = 1L;
  private String m_url = "";
  private long m_last_modified = 0;
  private java.io.File m_file = null;
  private Properties m_res_props = null;
  private String m_res_path = null;
  private String m_to_string = null;
  private Properties m_props = new Properties();
  private String m_cached_url = null;
  private String m_cached_test_url = null;

  private String m_last_modified_user = "";

  /**
   * Create a remote file from a local one
   */
  public RemoteFile( File file ) throws Exception {

    m_file = file;

    // assign the url and last modified
    m_url = file.toURL().toExternalForm();
    m_last_modified = m_file.lastModified();

    // get a copy of the resource properties
    m_res_props = BulkEmailUtils.getResourceProperties();



    // get the resource path
    try {

      String rootSpec = BulkEmailUtils.getRootDir().getAbsolutePath();
      // replaceAll treats the root path as a regex, so backslashes and parentheses are escaped to
      // match literally; for example, C:\srv becomes C:\\srv.
      rootSpec = rootSpec.replaceAll("\\\\", "\\\\\\\\");
      rootSpec = rootSpec.replaceAll("\\(", "\\\\(");
      rootSpec = rootSpec.replaceAll("\\)", "\\\\)");
      // Strips the root directory from the absolute path; with root /srv/email and file
      // /srv/email/res/a.html this gives /res/a.html.
      m_res_path = getFile().getAbsolutePath().replaceAll(rootSpec, "");
      m_res_path.replace(File.separatorChar, '\\');

      int epos = file.getName().lastIndexOf('.');

      if (epos == -1) {
        m_to_string = file.getName();
      } else {
        m_to_string = file.getName().substring(0, epos);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    // load the properties
    try {
      // Properties come from a sibling file named after the full path plus "_properties", such as
      // a.html_properties; if it is absent or fails to load, the properties stay empty.
      File pf = new File(file.getAbsolutePath() + "_properties");
      if( pf.exists() ) {
        FileInputStream is = new FileInputStream(pf);
        try {
          m_props.load(is);
          // This is null when the file has no ModifiedBy key, replacing the "" default.
          m_last_modified_user = m_props.getProperty("ModifiedBy");
        } finally {
          is.close();
        }
      }
    } 
    catch( Exception ignore ) {}

  }

  /**
   * @return the properties
   */
  public Properties getProperties() {
    return m_props;
  }

  /**
   * Return the URL representing this server
   * resource 
   * @return the ResourceURL
   */
  public String getUrl() {
    return m_url;
  }

  /**
   * Return the last modified time
   * @return the last modified time of the file
   */
  public long lastModified() {
    return m_last_modified;
  }

  /**
   * Returns the file name
   * @return the file name
   */
  public String getName() {
    return m_file.getName();
  }

  /**
   * @return the local file
   */
  public File getFile() {
    return m_file;
  }

  /** 
   * Sets the properties
   */
  public void setProperties( Properties props ) {
    // A null argument becomes empty Properties, so getProperties never returns null.
    if( props == null ) {
      props = new Properties();
    }
    m_props = props;
  }


  /**
   * @return the mime type
   */
  public String getMimeType() {
    String t = getType();
    return m_res_props.getProperty(t + "_MimeType", "text/plain");
  }

  /**
   * @return the icon name
   */
  public String getIconName() {
    File f = new File(getIcon());
    return f.getName();
  }

  /**
   * @return the name of the icon
   */
  public String getIcon() {
    String t = getType();
    return m_res_props.getProperty(t + "_Icon", "com/ralnoro/email/client/res/TextFile.gif");
  }

  /**
   * @return the extension of the file
   */
  public String getType() {
    try {

      // Splits on a literal dot and upper-cases the last part, so logo.png gives PNG and a name
      // without a dot gives the whole name.
      String[] parts = m_file.getName().split("\\.");

      if (parts == null || parts.length <= 0) {
        return "";
      } else {
        return parts[parts.length - 1].toUpperCase();
      }
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }

  /**
   * @return the String equivalent of this class
   */
  public String toString() {
    // Computed lazily when the constructor left it unset; logo.png gives logo.
    if (m_to_string == null) {
      int epos = m_file.getName().lastIndexOf('.');

      if (epos == -1) {
        m_to_string = m_file.getName();
      } else {
        m_to_string = m_file.getName().substring(0, epos);
      }
    }

    return m_to_string;
  }


  /**
   * @return the path of the resource relative to the root directory
   */
  public String getResourcePath() {
    return m_res_path;
  }
  
  
  /**
   * Creates the best URL for a resource file. Falls back to
   * getResourceUrl when no web application URL is configured.
   */
  public String getResourceTestUrl( BulkEmailServer s ) {
    // Only a successfully built URL is cached, so a null result is rebuilt on the next call.
    if( m_cached_test_url != null ) {
      return m_cached_test_url;
    }
    
    try {
      Properties p = s.getServerProperties();
      BulkEmailServerConnectionInfo i = s.getConnectionInfo();
      String me = i.getServerHost() + ":" + i.getPort();
      
      String wurl = p.getProperty("WebAppURL", null);
      
      if( wurl == null ) {
        return getResourceUrl(s); 
      }
      
      String base = wurl + "res.jsp";
      String ep = URLEncoder.encode(getResourcePath(), "UTF-8");
      // The path is URL-encoded twice, so p carries two layers; for example, /a b becomes %2Fa+b
      // and then %252Fa%2Bb.
      base += "?id=1&p=" + URLEncoder.encode(ep, "UTF-8");
      // Host and port go through encodePassword and are then URL-encoded for the query string.
      me = SecurityUtils.encodePassword(me);
      me = URLEncoder.encode( me, "UTF-8" );
      base += "&s="+me;
      
      m_cached_test_url = base;
      return base;      
    }
    catch( Exception e ) { 
      e.printStackTrace(); 
      return null; 
    }
  }

  /**
   * Creates a URL for the server redirector that points to this resource.
   * @param s the server 
   * @return the URL or null if it could not be built
   */
  public String getResourceUrl( BulkEmailServer s ) {
    if( m_cached_url != null ) {
      return m_cached_url;
    }

    try {
      long id = BulkEmailUtils.getSelfId(s);
      BulkEmailServerConfig c = s.getConfigObject();
      // Only the last "redir" in the tracker HREF is replaced.
      String base = c.getTrackerHREF().replaceFirst("redir(?!.*redir)", "res");
      String ep = URLEncoder.encode(getResourcePath(), "UTF-8");
      base += "?id=" + id + "&p=" + URLEncoder.encode(ep, "UTF-8");
      m_cached_url = base;
      return base;

    } 
    catch( Exception e ) { 
      e.printStackTrace(); 
      return null; 
    }    
  }
  
  
  /**
   * Returns the name of the user who last updated this file
   */
  public String getLastModifiedUser() {
    return m_last_modified_user;
  }
}
