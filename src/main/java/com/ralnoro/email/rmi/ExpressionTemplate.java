package com.ralnoro.email.rmi;

import java.io.Serializable;

/**
 * The <B>ExpressionTemplate</B> interface defines the behavior for a
 * class that represents an expression that can be substituted locally 
 * (by the user) or remotely (by the server).
 *
 */
public interface ExpressionTemplate extends Serializable
{
    /**
     * The template's name.
     *
     * @return Returns the template's name.
     */
    public abstract String getName();
    
    /**
     * Gets the contents of this expression.
     * 
     * @return Text for contents.
     */
    public abstract String getContents();
    
    /**
     * Can the user change it?  
     * @return true if they can, false if not.
     */
    public abstract boolean isEditable();
    
    /**
     * Gets id of template
     *  
     * @return ID of the template.
     */
    public abstract long getId();
}
