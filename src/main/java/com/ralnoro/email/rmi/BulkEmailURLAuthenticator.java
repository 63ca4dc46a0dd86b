/*
 * Opens a URL as a stream and adds HTTP Basic authentication built from credentials embedded in
 * the URL's user-info part. The constructor parses and decodes the user id and password once, and
 * openStream attaches them to each new connection with caching turned off.
 */
package com.ralnoro.email.rmi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import java.util.Base64;

public class BulkEmailURLAuthenticator
{
	private String m_userid = null;
	private String m_password = null;
	private URL m_url = null;
	
	public BulkEmailURLAuthenticator (URL url) throws Exception
	{
		m_url = url;
		String userinfo = m_url.getUserInfo();
		if (userinfo != null)
		{
			int colon = userinfo.indexOf(':');
			// Credentials are taken only when the user info contains a colon, so a bare "user"
			// leaves both fields null and no Authorization header is sent.
			if (colon != -1)
			{
		        m_userid = userinfo.substring(0, colon);
		        m_userid = URLDecoder.decode(m_userid, "UTF8");
		        // The password is everything after the first colon, so it may itself contain
		        // colons.
		        m_password = userinfo.substring(colon + 1, userinfo.length());
		        m_password = URLDecoder.decode(m_password, "UTF8");
		        m_password = m_password.trim();
		        if (m_password.startsWith("{base64}") || m_password.startsWith("{sas001}"))
		        {
			        Base64.Decoder decoder = Base64.getMimeDecoder();
			        // Both prefixes are eight characters long, so substring(8) strips either one,
			        // and the rest is MIME Base64-decoded using the platform default charset.
			        m_password = new String(decoder.decode(m_password.substring(8, m_password.length())));
		        }
			}
		}
	}
	
	public InputStream openStream() throws IOException
	{
		InputStream inputStream = null;
		URLConnection connection = m_url.openConnection();
		if (m_userid != null && m_password != null)
		{
			Base64.Encoder encode = Base64.getEncoder();
			String cred = m_userid + ":" + m_password;
			// The string "userid:password" is turned into bytes with the default charset,
			// Base64-encoded and prefixed with "Basic ".
			String basicAuth = encode.encodeToString(cred.getBytes());
			basicAuth = "Basic " + basicAuth;
	        connection.setRequestProperty("Authorization", basicAuth);
		}
		connection.setUseCaches(false);
        inputStream = connection.getInputStream();

        return inputStream;
	}
}
