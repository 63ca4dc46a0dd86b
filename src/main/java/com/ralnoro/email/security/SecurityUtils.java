package com.ralnoro.email.security;

import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServerSecurityMgr;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.UserGroup;
import com.ralnoro.email.server.LoginImpl;

import java.rmi.RemoteException;
import java.util.Properties;

import java.util.Base64;

/**
 * A utility class encapsulating some static methods to determine user rights.
 */
public class SecurityUtils {

	/**
	 * Determine if a user has read access to a resource protected by an access
	 * control properties file.
	 * 
	 * @param props
	 *            the access control properties
	 * @param user
	 *            the user to check for access
	 * @return true if the user has access; false otherwise.
	 * @throws RemoteException
	 */
	public static boolean canRead(Properties props,
			BulkEmailServerUserContext user) throws RemoteException {
		if (user.getAuthLevel() == BulkEmailConstants.AUTH_LEVEL4)
			return true; // An admin always has access!

		String value = props.getProperty("ReadDenyList", "");
		if (listContains(value, user.getUserId()))
			return false; // user is explicitly denied

		value = props.getProperty("ReadAccessList", "");
		if (listContains(value, user.getUserId()))
			return true; // user is explicitly allowed

		BulkEmailServerSecurityMgr mgr = LoginImpl.getSecurityManager();

		value = props.getProperty("GroupReadDenyList", "");
		if (value.trim().length() > 0) {
			String[] glist = value.split(",");
			for (int i = 0; i < glist.length; i++) {
				UserGroup ug = mgr.getUserGroup(glist[i]);
				if (ug.isMember(user.getUserId()))
					return false;
			}
		}

		value = props.getProperty("GroupReadAccessList", "");
		if (value.trim().length() > 0) {
			String[] glist = value.split(",");
			for (int i = 0; i < glist.length; i++) {
				UserGroup ug = mgr.getUserGroup(glist[i]);
				if (ug.isMember(user.getUserId()))
					return true;
			}
		}

		value = props.getProperty("DefaultReadAccess", "true");
		return java.lang.Boolean.valueOf(value).booleanValue();
	}

	/**
	 * Determine if a user has write access to a resource protected by an access
	 * control properties file.
	 * 
	 * @param props
	 *            the access control properties
	 * @param user
	 *            the user to check for access
	 * @return true if the user has access; false otherwise.
	 * @throws RemoteException
	 *             if an error occurs
	 */
	public static boolean canWrite(Properties props,
			BulkEmailServerUserContext user) throws RemoteException {
		if (user.getAuthLevel() == BulkEmailConstants.AUTH_LEVEL4)
			return true; // An admin always has access!

		String value = props.getProperty("WriteDenyList", "");
		if (listContains(value, user.getUserId()))
			return false; // user is explicitly denied

		value = props.getProperty("WriteAccessList", "");
		if (listContains(value, user.getUserId()))
			return true; // user is explicitly allowed

		BulkEmailServerSecurityMgr mgr = LoginImpl.getSecurityManager();

		value = props.getProperty("GroupWriteDenyList", "");
		if (value.trim().length() > 0) {
			String[] glist = value.split(",");
			for (int i = 0; i < glist.length; i++) {
				UserGroup ug = mgr.getUserGroup(glist[i]);
				if (ug.isMember(user.getUserId()))
					return false;
			}
		}

		value = props.getProperty("GroupWriteAccessList", "");
		if (value.trim().length() > 0) {
			String[] glist = value.split(",");
			for (int i = 0; i < glist.length; i++) {
				UserGroup ug = mgr.getUserGroup(glist[i]);
				if (ug.isMember(user.getUserId()))
					return true;
			}
		}

		value = props.getProperty("DefaultWriteAccess", "true");
		return java.lang.Boolean.valueOf(value).booleanValue();
	}

	private static boolean listContains(String list, String userId) {
		String[] entries = list.split(",");
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].trim().equals(userId))
				return true;
		}
		return false;
	}

	/**
	 * Encodes the input password as {sas001} (Base64). If the input already
	 * starts with {sas001}, then the input is simply returned the same.
	 * 
	 * @param inpassword
	 *            the clear text password
	 * @return the encoded password
	 */
	public static String encodePassword(String inpassword) {
		if (inpassword.startsWith("{sas001}"))
			return inpassword;
		String encoded = "{sas001}";
		Base64.Encoder encode = Base64.getEncoder();
		encoded += encode.encodeToString(inpassword.getBytes());
		return encoded;
	}

	/**
	 * Decodes a {base64} or {sas001} encoded password. If the input starts with
	 * neither prefix, the input is simply returned the same. Note: since
	 * {sas001} is a Base64 encoding, it is handled the same way.
	 * 
	 * @param encoded
	 *            the encoded password.
	 * @return the clear text password
	 * @throws Exception
	 *             if the decoding fails
	 */
	public static String decodePassword(String encoded) throws Exception {
		String cleartext = encoded;
		if (encoded.startsWith("{base64}")|| encoded.startsWith("{sas001}")) {
			Base64.Decoder decoder = Base64.getMimeDecoder();
			cleartext = new String(decoder.decode(encoded.substring(8,
					encoded.length())));
		}
		return cleartext;
	}
}
