package com.ralnoro.email.rmi;

import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

/**
 * The <B>DistributionList</B> object represents a named 
 * collection of elements.
 *
 */
public interface DistributionList extends Serializable
{
    /**
     * Gets the name of this distribution list.
     *
     * @return The distribution list's name.
     */
    public String getName();

    /**
     * Sets the name of this distribution list.
     *
     * @param name The name to set for this list.
     */
    public void setName(String name);

    /**
     * Returns the description of this distribution list.
     *
     * @return The description.
     */
    public String getDescription();

    /**
     * Sets the description of this distribution list.
     *
     * @param description The description.
     */
    public void setDescription(String description);

    /**
     * Returns a vector of objects, each of
     * which represent one distribution list entry.
     *
     * @return A collection of objects.
     */
    public abstract Vector getElements();

    /**
     * Returns the collection of columns for this distribution
     * list.
     *
     * @return A Vector of Strings.
     */
    public Vector getLogicalVariables();

    /**
     * Sets the logical variables for this distribution list.
     *
     * @param columns The variables to use.
     */
    public void setLogicalVariables(Vector columns);

    /**
     * Sets the vector that contains the list of elements.
     *
     * @param v A collection of elements.
     */
    public abstract void setElements(Vector v);

    /**
     * Returns the column that the "TO:" addresses reside in.
     *
     * @return The name of the column.
     */
    public String getAddressVariable();

    /**
     * Sets the column to use in a distribution list for the addresses.
     *
     * @param variable The name of the address column.
     */
    public void setAddressVariable(String variable);

    /**
     * Method to get response table
     *
     * @return Response table string
     */
    public String getResponseTable();

    /**
     * Method to set response table
     *
     * @param table Table to set
     */
    public void setResponseTable(String table);

    /**
     * Gets a list of tracked variables for this list.
     * 
     * @return A vector of tracker variable mappings.
     */
    public Vector getTrackedVariables();
    
    /**
     * Sets any variables that need to be dynamically tracked for the
     * distribution list.
     * 
     * @param variables Tracked variables.
     */
    public void setTrackedVariables(Vector variables);

	/**
	 * Gets the types of broadcasts that this list is used for.
	 * 
	 * @return A bitfield mask of broadcasts types that this list can be used for.
	 */
    public long getBroadcastTypes();
    
    /**
     * Sets the types of broadcasts that this list can be used for.
     * 
     * @param types The types.
     */
    public void setBroadcastTypes(long types);
    /**
     * Sets the properties of this list 
     * @param props - the properties
     */
    public void setProperties(Properties props);
    
    /**
     * Retrieves the properties of this list
     * @return the properties
     */
    public Properties getProperties();
    
    /**
     * Sets a specific property
     * @param key - the name of the property
     * @param val - the value of the property
     */
    public void setProperty(String key, String val);
    
    /**
     * Retrieves the string value of a property
     * @param key - the name of the property
     * @param def - the default value of the property
     * @return the string value of the property
     */
    public String getProperty(String key, String def);
}
