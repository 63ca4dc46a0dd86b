/*
 * Adds to a dynamic broadcast the name of the variable that holds phone numbers, and an SMS
 * gateway.
 */
package com.ralnoro.email.rmi;

public interface BulkEmailSMSBroadcast extends BulkEmailDynamicBroadcast {

	String getPhoneNumberVariable();

	void setPhoneNumberVariable(String s);
	
	String getSMSGateway();
	
	void setSMSGateway(String gw);

}
