package com.ralnoro.email.security;

import com.ralnoro.email.rmi.BulkEmailServerUserContext;

/**
 * A user of the server as the security managers hand it out: user id, password and authorization
 * level (1 to 4, 4 being an administrator).
 */
public class BulkEmailServerUser implements BulkEmailServerUserContext {

	private static final long serialVersionUID = 1L;

	private String m_user_id = "";

	private String m_password = "";

	private int m_auth_level = 1;

	public BulkEmailServerUser(String userId, String password, int authLevel) {
		setUserId(userId);
		setPassword(password);
		m_auth_level = authLevel;
	}

	public String getUserId() {
		return m_user_id;
	}

	public void setUserId(String userId) {
		m_user_id = (userId == null) ? "" : userId;
	}

	public String getPassword() {
		return m_password;
	}

	public void setPassword(String password) {
		m_password = (password == null) ? "" : password;
	}

	public int getAuthLevel() {
		return m_auth_level;
	}

	public void setAuthLevel(int authLevel) {
		m_auth_level = authLevel;
	}

	/**
	 * User lists show the user id.
	 */
	public String toString() {
		return m_user_id;
	}
}
