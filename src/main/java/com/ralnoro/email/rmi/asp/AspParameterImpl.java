package com.ralnoro.email.rmi.asp;

/**
 * @see com.ralnoro.email.rmi.asp.AspParameter
 */
public class AspParameterImpl implements AspParameter {

	private static final long serialVersionUID = 1L;

	private String m_name = "";
	private String m_label = "";
	private String m_default = "";
	private boolean m_required = false;
	private boolean m_password = false;
	private boolean m_address_var = false;
	private boolean m_wap_url = false;

	public AspParameterImpl() {
	}

	public String getName() { return m_name; }
	public void setName(String name) { if (name != null) m_name = name; }

	public String getLabel() { return m_label; }
	public void setLabel(String label) { if (label != null) m_label = label; }

	public String getDefaultValue() { return m_default; }
	public void setDefaultValue(String value) { if (value != null) m_default = value; }

	public boolean isRequired() { return m_required; }
	public void setIsRequired(boolean required) { m_required = required; }

	public boolean isPassword() { return m_password; }
	public void setIsPassword(boolean password) { m_password = password; }

	public boolean isAddressVar() { return m_address_var; }
	public void setIsAddressVar(boolean addressVar) { m_address_var = addressVar; }

	public boolean isWapUrl() { return m_wap_url; }
	public void setIsWapUrl(boolean wapUrl) { m_wap_url = wapUrl; }

	public String toString() {
		return m_name;
	}
}
