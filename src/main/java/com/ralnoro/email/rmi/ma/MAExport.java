package com.ralnoro.email.rmi.ma;

import java.io.Serializable;
import java.util.Vector;

/**
 * The following defines an export object.
*/
public class MAExport implements Serializable {
	private static final long serialVersionUID = 1L;
	private String m_id = ""; // export id (internal)
  private String m_name = ""; // name of the export
  private String m_desc = ""; // description of the export
  private String m_map = "";  // the name of the category tree (Contacts context)
  private String m_owner = ""; // id of the owner (internal)
  /**
   * Defaults to the construction time in epoch milliseconds until setModified replaces it.
   */
  private long m_modified = System.currentTimeMillis(); // time last modified
  /**
   * Starts empty rather than null, so a new export can be iterated straight away.
   */
  private Vector m_line_items = new Vector();
  
  public void setName(String p_name) {
    m_name = p_name;
  }
  
  public String getName() {
    return m_name;
  }
  
  public void setDescription(String p_desc) {
    m_desc = p_desc;
  }
  
  public String getDescription() {
    return m_desc;
  }
  
  public void setId(String p_id) {
    m_id = p_id;
  }
  
  public String getId() {
    return m_id;
  }
  
  public void setMap(String p_map) {
    m_map = p_map;
  }
  
  public String getMap() {
    return m_map;
  }
  
  public void setOwner(String p_owner) {
    m_owner = p_owner;
  }
  
  public String getOwner() {
    return m_owner;
  }
  
  public void setModified(long p_m) {
    m_modified = p_m;
  }
  
  public long getModified() {
    return m_modified;
  }
  
  /**
   * Returns the stored vector itself, so changes made by the caller change this export.
   */
  public Vector getLineItems() {
    return m_line_items;
  }
  
  /**
   * Keeps the given vector as is, including null, and does not copy it.
   */
  public void setLineItems(Vector p_items) {
    m_line_items = p_items;
  }
  
  public String toString() {
    return m_name;
  }


}
