package com.ralnoro.jdbc.util;

import java.io.Serializable;

/**
 * A JDBCNamedConnection keeps all the information that is needed to connect
 * to a database.
 *
 */
public interface JDBCNamedConnection extends Serializable
{
  /**
   * Get the driver information.
   * @return  the driver information as a String.
   */
  public String getDriver();

  /**
   * Set the driver information.
   * @param driver  the driver information.
   */
  public void setDriver(String driver);

  /**
   * Get the driver provider.
   * @return  the driver provider as a String.
   */
  public String getDriverProvider();

  /**
   * Set the driver provider.
   * @param driver_provider  the driver provider.
   */
  public void setDriverProvider(String driver_provider);

  /**
   * Get the URI.
   * @return  the URI as a String.
   */
  public String getURI();

  /**
   * Set the URI.
   * @param uri  the URI.
   */
  public void setURI(String uri);

  /**
   * Get the userid.
   * @return  the userid as a String.
   */
  public String getUserid();

  /**
   * Set the userid.
   * @param userid  the userid.
   */
  public void setUserid(String userid);

  /**
   * Get the password.
   * @return  the password as a String.
   */
  public String getPassword();

  /**
   * Set the password.
   * @param password  the password.
   */
  public void setPassword(String password);

  /**
   * Get the connection name.
   * @return  the name as a String.
   */
  public String getName();

  /**
   * Set the connection name.
   * @param name  the connection name.
   */
  public void setName(String name);

  /**
   * Is the connection modifiable.  
   *
   * @return  true, if the information for this connection can be modified.
   */
  public boolean isModifiable();
  
  /**
   * Compare this connection to another.
   * @param conn  the JDBCNamedConnection to compare to.
   * @return  true if they are equal.
   */
  public boolean equals(JDBCNamedConnection conn);
}
