package com.ralnoro.email.send;

import java.io.Serializable;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Class JavaMailServer is an email provider which contains the
 * information required to configure the send part of Java Mail,
 * together with the credentials used for authentication.
 */
public class JavaMailServer extends Authenticator implements SendServer, Serializable
{
   private static final long serialVersionUID = 1L;

   /**
    * <code>m_properties</code> hold the Java Mail configuration data.
    */
   private Properties m_properties;

   /**
    * Credentials used for authentication.
    */
   private String m_user="";
   private String m_password="";

   /**
    * Designated constructor of the class JavaMailServer.
    * @param properties contains JavaMail send configuration information.
    */
   public JavaMailServer(Properties properties, String user, String password)
   {
      // The properties are kept by reference, so later changes made by the caller are seen by this
      // server.
      m_properties = properties;
      // Null credentials become "", but the setters below store null as given.
      if(user != null) this.m_user=user;
      if(password != null) this.m_password=password;
   }

   /**
    * Returns JavaMail configuration information.
    *
    * @return Properties holds JavaMail specific configuration data.
    */
   public Properties getServerProperties()
   {
      return m_properties;
   }

   /**
    * Returns this instance as the authenticator.
    */
   public Authenticator getAuthenticator()
   {
      return(this);
   }

   /**
    * JavaMail calls this when the session needs credentials. A new object is built on each call,
    * so later setUserid or setPassword calls take effect on the next authentication.
    */
   public PasswordAuthentication getPasswordAuthentication()
   {
      return new PasswordAuthentication(m_user,m_password);
   }

   public String getUserid()
   {
      return m_user;
   }

   public String getPassword()
   {
      return m_password;
   }

   public void setUserid(String u)
   {
      m_user=u;
   }

   public void setPassword(String p)
   {
      m_password=p;
   }

   public void setServerProperties(Properties v)
   {
      m_properties=v;
   }

}
