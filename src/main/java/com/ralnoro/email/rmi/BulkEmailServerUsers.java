package com.ralnoro.email.rmi;

import java.io.Serializable;
import java.util.Map;

/**
 * 
 * This is a wrapper class to encapsulate user id-name map for a particular OMR/Base user.
 *
 */
public class BulkEmailServerUsers implements Serializable {

	private static final long serialVersionUID = 1;

	private String omrHostName = "";
	private String omrHostCanonicalName = "";
	private Map<String, String> userNameIdMap = null;
	
	
	/**
	 * Creates a BulkEmailServerUsers object
	 * @param userNameIdMap
	 * @param omrHostName
	 * @param omrHostCanonicalName
	 */
	public BulkEmailServerUsers(Map<String, String> userNameIdMap, String omrHostName, String omrHostCanonicalName) {
		// Host names are lower-cased once here because getUserName lower-cases the id before
		// building keys. Map keys with upper-case letters therefore never match.
		this.userNameIdMap = userNameIdMap;
		
		// A null host name keeps its initial value.
		if (omrHostName != null) 
			this.omrHostName = omrHostName.toLowerCase();
		
		if (omrHostCanonicalName != null)
			this.omrHostCanonicalName = omrHostCanonicalName.toLowerCase();
	}

	
	/**
	 * This function returns the preferred user/sender name from the UserID-Name map.
	 * First looks for a base mapping of the form 'userID' and returns the mapped value.
	 * If no entry is found, then it looks for an omr specific mapping of the form
	 * 'omr.host\\userID', first with the omr host name and then with its canonical name.
	 * If no mapping entry is found, then the passed-in userID is returned.
	 * @param userID
	 * @return the mapped user name, or userID if none is mapped
	 */
	public String getUserName(String userID) {
		// Tries the plain id, then host\id, then canonical host\id; the first non-null value wins.
		// For id "Admin" with host "srv1", it tries "admin" and then "srv1\admin". A null id or
		// map returns the id unchanged, in its original case.
		String userName = userID;
		
		if (userID != null && userNameIdMap != null) {
			userID = userID.toLowerCase();
			
			if (userNameIdMap.get(userID) != null)
				userName = userNameIdMap.get(userID);
			else {
				// try base-mapping + omr host name
				if (userNameIdMap.get(omrHostName + "\\" + userID) != null)
					userName = userNameIdMap.get(omrHostName + "\\" + userID);
				else {
					// try base-mapping + omr host canonical name
					if (userNameIdMap.get(omrHostCanonicalName + "\\" + userID) != null)
						userName = userNameIdMap.get(omrHostCanonicalName + "\\" + userID);
				}
			}
		}	
		
		return userName;
	}
	
	
	
	public String toString() {
		String retVal = "Users [" + omrHostName + " : " + omrHostCanonicalName + "] are as follows \n" 
				+ (userNameIdMap != null?userNameIdMap.toString():"User name-id map = null");
		
		return retVal;
	}


}
