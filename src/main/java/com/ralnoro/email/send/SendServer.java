package com.ralnoro.email.send;

import java.util.Properties;

import javax.mail.Authenticator;

/**
 * One outgoing mail server. The properties and the authenticator are what a javax.mail Session is
 * built from, and the userid and password are what a transport connect is made with.
 * Implementations may return null for the authenticator and the credentials when the server needs
 * no login.
 */
public interface SendServer {
    /**
     *  Gets the serverProperties attribute of the SendServer object
     *
     *@return    The serverProperties value
     */
    public Properties getServerProperties();


    /**
     *  Gets the authenticator attribute of the SendServer object
     *
     *@return    The authenticator value
     */
    public Authenticator getAuthenticator();


    /**
     *  Gets the userid attribute of the SendServer object
     *
     *@return    The userid value
     */
    public String getUserid();


    /**
     *  Gets the password attribute of the SendServer object
     *
     *@return    The password value
     */
    public String getPassword();


    /**
     *  Sets the userid attribute of the SendServer object
     *
     *@param  userid  The new userid value
     */
    public void setUserid( String userid );


    /**
     *  Sets the password attribute of the SendServer object
     *
     *@param  password  The new password value
     */
    public void setPassword( String password );


    /**
     *  Sets the serverProperties attribute of the SendServer object
     *
     *@param  properties  The new serverProperties value
     */
    public void setServerProperties( Properties properties );
}
