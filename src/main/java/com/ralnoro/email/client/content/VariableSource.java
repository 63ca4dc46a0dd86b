package com.ralnoro.email.client.content;

import java.util.Vector;

/**
 * Allows a class to supply variables
 */
public interface VariableSource {
    
    /**
     * The Vector is raw, so its element type is not fixed here.
     */
    public Vector getVariables();
}
