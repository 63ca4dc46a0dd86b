package com.ralnoro.email.rmi;

import java.io.Serializable;
import java.util.Vector;

/**
 * The <B>ConnectionDefinitions</B> interface defines the behavior for a
 * class that manages connection definitions.
 *
 */
public interface ConnectionDefinitions extends Serializable
{
    /**
     * Returns the connections that this object represents.
     *
     * @return Returns a collection of connections.
     */
    public Vector getConnections();

    /**
     * Sets the connections.
     *
     * @param connections The connections to set.
     */
    public void setConnections(Vector connections);
}
