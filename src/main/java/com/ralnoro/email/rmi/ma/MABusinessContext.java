package com.ralnoro.email.rmi.ma;

import java.io.Serializable;

/**
 * The following defines a Marcoms Admin business context object that
 * describes where objects map to in a business context (e.g. OLAP cube).
*/
public class MABusinessContext implements Serializable {
	/**
	 * All fields start as empty strings, so the getters return null only after a setter is passed
	 * null.
	 */
	private static final long serialVersionUID = 1L;
	private String m_name = ""; // business context name
  private String m_desc = ""; // description of the business context
  private String m_imap = ""; // name of the iomap file to use
  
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
  
  public void setMap(String p_map) {
  	m_imap = p_map;
  }
  
  public String getMap() {
  	return m_imap;
  }
  
	/**
	 * Only the name is returned, so lists and combo boxes show a context by its name alone.
	 */
	public String toString() {
		return m_name;
	}

}
