/*
 * Puts the session's user display name and session id into the log4j diagnostic context while the
 * rest of the filter chain handles the request. This lets every log line written during that
 * request carry both values. Afterwards only the keys this filter set are removed.
 */
package com.ralnoro.email.servlets;

import com.ralnoro.email.log.Log;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.MDC;

public class MDCFilter implements Filter {
	
	private static String USER_NAME_SESSION_KEY = "user_display_name";
	
	public void init (FilterConfig arg0) throws ServletException {
		
	}

	public void doFilter (ServletRequest srequest, ServletResponse sresponse, FilterChain chain)
		throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) srequest;
		// getSession() creates a session when none exists, so every request passing this filter
		// ends up with one. The cast assumes an HTTP request.
		String userName = (String) request.getSession().getAttribute(USER_NAME_SESSION_KEY);
		String sessionId = request.getSession().getId();

		if (userName != null)
			MDC.put(Log.MDC_KEY_USERNAME,userName);
		
		if (sessionId != null)
			MDC.put(Log.MDC_KEY_SESSIONID,sessionId);
		
		try {
			chain.doFilter(srequest, sresponse);
		} finally {
			if (userName != null)
				MDC.remove(Log.MDC_KEY_USERNAME);
			
			if (sessionId != null)
				MDC.remove(Log.MDC_KEY_SESSIONID);
		}
	}
	
	public void destroy() {
		
	}
}
