/*
 * Base bean for the web pages that holds login credentials, page flags and a message, and opens
 * RMI connections to the bulk e-mail server. When their own fields are null, the server, user and
 * password getters read attributes of the attached HttpSession, so setHttpSession must come first
 * in that case. The password is encoded once and cached, and every connection is opened with that
 * encoded form.
 */
package com.ralnoro.email.webapps;

import com.ralnoro.email.rmi.BulkEmailClientConnectionFactory;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.security.SecurityUtils;

import java.rmi.RemoteException;

import javax.servlet.http.HttpSession;

public abstract class AbstractSupport 
{
	/**
	 * A null server, user or password means the value is read from the HttpSession attribute of
	 * the same name.
	 */
	private String server,user,password,session;
	private boolean debug;	
	/**
	 * Cached result of getSecurityUtilEncodedPassword; once set, later setPassword calls no longer
	 * change it.
	 */
	private String securityEncodedPassword;
	private com.ralnoro.email.rmi.BulkEmailServer sdmServer;
	protected String message = "";
	private boolean noheader;
	private HttpSession httpSession;
	private String moniker,redir,row;

	public String getServer(){
		if(server==null) return (String)getHttpSession().getAttribute("server");
		else return server;
	}

	public void setServer(String server){
		this.server=server;
	}

	public String getUser(){
		if(user==null) return (String)getHttpSession().getAttribute("user");
		else return user;    
	}

	public void setUser(String user){
		this.user=user;
	}

	public String getPassword(){
		if(password==null) return (String)getHttpSession().getAttribute("password");
		else return password;
	}

	public void setPassword(String password){
		this.password=password;    
	}

	public String getSession(){
		return session;
	}

	public void setSession(String session){
		this.session=session;    
	}

	public HttpSession getHttpSession(){
		return httpSession;
	}

	public void setHttpSession(HttpSession httpSession){
		this.httpSession=httpSession;
	}

	public boolean isDebug(){
		return debug;
	}

	public void setDebug(boolean debug){
		this.debug=debug;
	}

	/**
	 * If necessary will encode the user's password in sas001 format.
	 *  
	 * @return encoded user password
	 */
	public String getSecurityUtilEncodedPassword(){
		if(securityEncodedPassword==null){
			// With no password anywhere, the session value is copied in as the password, so
			// getPassword returns it afterwards too.
			if(getPassword()==null && session!=null) setPassword(session);    		
			if(getPassword()!=null){
				// A value that already carries the "{sas001}" prefix is kept as is, so it is never
				// encoded twice.
				if(getPassword().startsWith("{sas001}")) securityEncodedPassword=getPassword();
				else securityEncodedPassword=SecurityUtils.encodePassword(getPassword());    	
			}    	
		}
		return securityEncodedPassword;
	}

	public BulkEmailServer getSDMServer() throws RemoteException{    
		if(sdmServer==null) {
			// Connects once per object, using the server and user fields as set and the encoded
			// password.
			sdmServer=BulkEmailClientConnectionFactory.getServerConnection(server,user,getSecurityUtilEncodedPassword(),false);         
		}
		return sdmServer;
	}

	/** Gets an RMI connection to the server, cached in the HTTP session under "sdmServer". */
	public BulkEmailServer getSDMServer2() throws RemoteException{    
		BulkEmailServer rmiServer=(BulkEmailServer)httpSession.getAttribute("sdmServer");
		// Only the first call in an HTTP session connects; later calls, from any bean sharing that
		// session, get the stored connection.
		if(rmiServer==null) {    	
			rmiServer=BulkEmailClientConnectionFactory.getServerConnection(getServer(),getUser(),getSecurityUtilEncodedPassword(),false); 
			httpSession.setAttribute("sdmServer",rmiServer);
		}    
		return rmiServer;
	}

	public String getMessage(){
		return message;
	}

	public void setMessage(String message){
		this.message=message;    
	}

	public boolean isNoheader(){
		return noheader;
	}

	public void setNoheader(boolean noheader){
		this.noheader=noheader;    
	}

	public void closeSDMServer() throws RemoteException{
		// Closes only the connection cached by getSDMServer; one stored in the HttpSession by
		// getSDMServer2 stays open.
		if(sdmServer!=null) sdmServer.close(); 
	}


	public String getURLEncodedPassword() throws Exception{
		// As in getSecurityUtilEncodedPassword, a missing password is taken from session and
		// stored; with neither, the literal "_null_" is encoded instead. URLEncoder with UTF-8
		// turns a space into +.
		if(getPassword()==null) {
			if(session!=null){
				setPassword(session);
				return java.net.URLEncoder.encode(getPassword(),"UTF-8");
			}
			else return java.net.URLEncoder.encode("_null_","UTF-8");
		}
		else return java.net.URLEncoder.encode(getPassword(),"UTF-8");
	}


	public String getMoniker(){
		return moniker;
	}

	public void setMoniker(String moniker){
		this.moniker=moniker;    
	}

	public String getRedir(){
		return redir;
	}

	public void setRedir(String redir){
		this.redir=redir;    
	}
	public String getRow(){
		return row;
	}

	public void setRow(String row){
		this.row=row;    
	}

}
