package com.ralnoro.email.rmi.ma;

import java.io.Serializable;

/**
 * The following defines a line item (row) in an export.
*/
public class MALineItem implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Text fields start empty rather than null.
	 */
	private String m_desc = ""; // description of the line item
  private String m_name = ""; // name of the line item
  /**
   * Defaults to 0, and the setter enforces no range or uniqueness across items.
   */
  private int m_pos = 0;   // position of this item
  private String m_format = "";  // format to write the date in (if date)
  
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
  
  public void setFormat(String p_f) {
    m_format = p_f;
  }
  
  public String getFormat() {
    return m_format;
  }
  
  public void setPosition(int p_pos) {
    m_pos = p_pos;
  }
  
  public int getPosition() {
    return m_pos;
  }
  
  /**
   * Lists show a line item by its name only.
   */
  public String toString() {
    return m_name;
  }


}
