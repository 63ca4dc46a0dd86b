package com.ralnoro.email.rmi.asp;

import java.util.Vector;

/**
 * @see com.ralnoro.email.rmi.asp.AspProvider
 */
public class AspProviderImpl implements AspProvider {

	private static final long serialVersionUID = 1L;

	private String m_name = "";
	private String m_desc = "";
	private String m_url = "";
	private String m_decoder = "";
	private Vector m_parms = new Vector();
	private Vector m_admin_parms = new Vector();
	private boolean m_batching = false;
	private int m_batch_size = 0;
	private int m_auth_method = 1;

	public AspProviderImpl() {
	}

	public String getName() { return m_name; }
	public void setName(String name) { if (name != null) m_name = name; }

	public String getDesc() { return m_desc; }
	public void setDesc(String desc) { if (desc != null) m_desc = desc; }

	public String getUrl() { return m_url; }
	public void setUrl(String url) { if (url != null) m_url = url; }

	public String getDecoderClass() { return m_decoder; }
	public void setDecoderClass(String className) { if (className != null) m_decoder = className; }

	public Vector getParms() { return m_parms; }
	public void setParms(Vector parms) { m_parms = (parms == null) ? new Vector() : parms; }

	public Vector getAdminParms() { return m_admin_parms; }
	public void setAdminParms(Vector parms) { m_admin_parms = (parms == null) ? new Vector() : parms; }

	public boolean isBatchingSupported() { return m_batching; }
	public void setBatchingSupported(boolean supported) { m_batching = supported; }

	public int getBatchSize() { return m_batch_size; }
	public void setBatchSize(int size) { m_batch_size = size; }

	public int getAuthenticationMethod() { return m_auth_method; }
	public void setAuthenticationMethod(int method) { m_auth_method = method; }

	public String toString() {
		return m_name;
	}
}
