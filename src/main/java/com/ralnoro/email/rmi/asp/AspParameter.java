package com.ralnoro.email.rmi.asp;

import java.io.Serializable;

/**
 * One request parameter of an ASP provider: its name, the label shown to users, a default value
 * and what kind of value it holds.
 */
public interface AspParameter extends Serializable {

	public String getName();

	public void setName(String name);

	public String getLabel();

	public void setLabel(String label);

	public String getDefaultValue();

	public void setDefaultValue(String value);

	public boolean isRequired();

	public void setIsRequired(boolean required);

	public boolean isPassword();

	public void setIsPassword(boolean password);

	/**
	 * The parameter carries the recipient's address.
	 */
	public boolean isAddressVar();

	public void setIsAddressVar(boolean addressVar);

	/**
	 * The parameter carries the broadcast's WAP URL.
	 */
	public boolean isWapUrl();

	public void setIsWapUrl(boolean wapUrl);
}
