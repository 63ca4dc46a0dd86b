package com.ralnoro.jdbc.util.connections.manager;

import java.io.Serializable;
import java.util.Properties;

/**
 * An encapsulation of the data connection properties.
 */
public interface JDBCDataProvider extends Serializable {
    
    /**
     * Get the display connection name
     * @return The name.
     */
    public String getConnectionName();

    /**
     * Get the URI
     * @return The URI
     */
    public String getURI();

    /**
     * Get the driver
     * @return The driver
     */
    public String getDriver();

    /**
     * Get the provider
     * @return The provider
     */
    public String getDriverProvider();

    /**
     * Get the user id
     * @return The user id
     */
    public String getUserID();

    /**
     * Get the password
     * @return The password
     */
    public String getPassword();

    /**
     * Get the list of properties
     * @return The list of properties
     */
    public Properties getProperties();

    
    /**
     * Set the connection display name.
     * @param connectionName The new connection name.
     */
    public void setConnectionName(String connectionName);

    /**
     * Set the URI of the connection.
     * @param uri The URI
     */
    public void setURI(String uri);


    
    /**
     * Set the driver to use.
     * @param driver The new driver.
     */
    public void setDriver(String driver);

    
    /**
     * Set the provider to use.
     * @param provider The new provider.
     */
    public void setDriverProvider(String provider);

    
    /**
     * Set the user id to use to connect
     * @param userID The new user id.
     */
    public void setUserID(String userID);

    
    /**
     * Set the password of the provider.
     * @param password The new password.
     */
    public void setPassword(String password);

    
    /**
     * Set the list of properties to the connection
     * @param properties The new list of properties
     */
    public void setProperties(Properties properties);

    
}
