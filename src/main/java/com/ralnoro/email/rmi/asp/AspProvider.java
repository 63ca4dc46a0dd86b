package com.ralnoro.email.rmi.asp;

import java.io.Serializable;
import java.util.Vector;

/**
 * Definition of an ASP gateway: its request URL, the parameters a broadcast fills in (getParms)
 * and those the administrator fills in (getAdminParms), both Vectors of AspParameter, batching,
 * authentication and the class that decodes its responses.
 */
public interface AspProvider extends Serializable {

	public String getName();

	public void setName(String name);

	public String getDesc();

	public void setDesc(String desc);

	public String getUrl();

	public void setUrl(String url);

	public String getDecoderClass();

	public void setDecoderClass(String className);

	public Vector getParms();

	public void setParms(Vector parms);

	public Vector getAdminParms();

	public void setAdminParms(Vector parms);

	public boolean isBatchingSupported();

	public void setBatchingSupported(boolean supported);

	public int getBatchSize();

	public void setBatchSize(int size);

	/**
	 * 1 default, 2 HTTP basic authentication.
	 */
	public int getAuthenticationMethod();

	public void setAuthenticationMethod(int method);
}
