/*
 * Holds the settings for one SMTP server, with the host kept under "mail.smtp.host" in a
 * properties object; the userid, password and authenticator getters always return null, and the
 * two credential setters store nothing.
 */
package com.ralnoro.email.send;

import java.io.Serializable;
import java.util.Properties;

import javax.mail.Authenticator;

public class SendSMTPServer implements SendServer, Serializable {
    private static final long serialVersionUID = 1L;

    private Properties m_properties =  new Properties();


    public SendSMTPServer( String host ){
        m_properties.put( "mail.smtp.host", host );
    }


    public Properties getServerProperties(){
        return m_properties;
    }


    public Authenticator getAuthenticator(){
        return null;
    }


    public String getUserid(){
        return null;
    }


    public String getPassword(){
        return null;
    }


    public void setUserid( String userid ){
    }


    public void setPassword( String password ){
    }


    /**
     * Replaces the whole object rather than merging, so the constructor's host is lost unless the
     * new properties hold it.
     */
    public void setServerProperties( Properties properties ){
        m_properties =  properties;
    }

}
