package com.ralnoro.email.servlets;

import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.text.Message;

import java.awt.Component;
import java.awt.Dialog;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides static methods usefull to Servlets.
 *
 */
public class ServletUtils {

	private static DataManager m_mgr = null;

	private static DataCollectionThread m_thread = null;

	private static ExceptionCollector m_ec = null;

	/**
	 * Public Constructor
	 */
	public ServletUtils() {
		super();
	}

	/**
	 * getDataConnection() Provides a single location to make JDBC connections.
	 * The password passed in will be decoded via the JDBCUtils decode.
	 * 
	 * @return Connection
	 * @param indriver
	 *            String
	 * @param uri
	 *            String
	 * @param user
	 *            String
	 * @param password
	 *            String
	 * @exception Exception
	 */
	public static Connection getDataConnection(String indriver, String uri,
			String user, String password) throws Exception {
		Properties properties = new Properties();
		if (user != null)
			properties.setProperty("user", user);
		if (password != null) {
			properties.setProperty("password", JDBCUtils
					.decodePassword(password));
		}
		Class.forName(indriver);
		return DriverManager.getConnection(uri, properties);
	}

	/**
	 * getManager() Returns the shared instance of the DataManager, creating it
	 * on the first call.
	 * 
	 * @return DataManager
	 */
	public static DataManager getManager(boolean debug) {
		//
		// 1st call will instance the manager
		//
		if (m_mgr == null) {
			m_mgr = new DataManager(debug);
		}
		return m_mgr;
	}

	/**
	 * getExceptionCollector() Returns the shared instance of the
	 * ExceptionCollector, created with a size of 10 on the first call.
	 * 
	 * @return ExceptionCollector
	 */
	public static ExceptionCollector getExceptionCollector() {
		//
		// 1st call will instance the collector
		//
		if (m_ec == null) {
			m_ec = new ExceptionCollector(10);
		}
		return m_ec;
	}

	/**
	 * initCollectionThread() Kills any running DataCollectionThread and starts
	 * a new one, keeping the debug setting of the old thread.
	 */
	public static synchronized void initCollectionThread() {
		//
		// Replace the collector thread
		//
		boolean debug = false;
		if (m_thread != null) {
			debug = m_thread.getDebug();
			m_thread.kill();
		}
		m_thread = null;
		m_thread = getCollectionThread(debug);

	}

	public static synchronized DataCollectionThread getCollectionThread(boolean debug) {
		//
		// 1st call will instance the collector threads
		//
		if (m_thread == null) {
			m_thread = new DataCollectionThread();
			m_thread.start();
		}
		if (m_thread != null)
			m_thread.setDebug(debug);
		return m_thread;
	}

	/**
	 * getCollectionThread() Same as the debug setting getCollectionThread()
	 * just without the debug settings.
	 * 
	 * @return DataCollectionThread
	 * 
	 */
	public static synchronized DataCollectionThread getCollectionThread() {
		//
		// 1st call will instance the collector threads
		//
		if (m_thread == null) {
			m_thread = new DataCollectionThread();
			m_thread.start();
		}
		return m_thread;
	}

	/**
	 * getProperties() Returns the properties object package in the jar.
	 * 
	 * @return Properties
	 * 
	 */
	private static Properties m_servletprops = null;

	public static Properties getProperties() {
		try {
			if (m_servletprops == null) {
				ServletUtils utils = new com.ralnoro.email.servlets.ServletUtils();
				m_servletprops = BulkEmailUtils.getProperties(utils.getClass());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m_servletprops;
	}

	/**
	 * formatMessage() Formats the message pattern with the given argument,
	 * returns an empty string on failure.
	 * 
	 * @return String
	 * @param p
	 *            String
	 * @param arg1
	 *            String
	 */
	public static String formatMessage(String p, String arg1) {
		try {
			String str;
			str = Message.format(p, arg1);
			return str;
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * formatMessage() Formats the message pattern with the given arguments,
	 * returns an empty string on failure.
	 * 
	 * @return String
	 * @param p
	 *            String
	 * @param arg1
	 *            String
	 * @param arg2
	 *            String
	 */
	public static String formatMessage(String p, String arg1, String arg2) {
		try {
			String str;
			str = Message.format(p, arg1, arg2);
			return str;
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * formatMessage() Formats the message pattern with the given arguments,
	 * returns an empty string on failure.
	 * 
	 * @return String
	 * @param p
	 *            String
	 * @param arg1
	 *            String
	 * @param arg2
	 *            String
	 * @param arg3
	 *            String
	 */
	public static String formatMessage(String p, String arg1, String arg2,
			String arg3) {
		try {
			String str;
			str = Message.format(p, arg1, arg2, arg3);
			return str;
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * getParentDialog() Returns the parent dialog associated with this
	 * component.
	 * 
	 * @return Dialog
	 * @param comp
	 *            Component
	 */
	public static Dialog getParentDialog(Component comp) {
		Dialog parentDialog = null;
		Component parent = comp;
		while (parent != null) {
			if (parent instanceof Dialog) {
				parentDialog = (Dialog) parent;
				parent = null;
			} else {
				parent = parent.getParent();
			}
		}
		return parentDialog;
	}

	/*
	 * parseProperties This routine does a simple tokenization of the raw
	 * query string. It splits the name and values into their respective
	 * Properties entities, optionally undoing shift13 and URL decoding values
	 * that contain a "%" twice.
	 * 
	 * The EXCEPTION here, if the parameter is called "link" no decoding is
	 * applied. Simply place the string in a property label as it lays in the
	 * form.
	 */
	public static Properties parseProperties(String queryString) {
		return parseProperties(queryString, false);
	}

	public static Properties parseProperties(String queryString,
			boolean applyShift13) {
		Properties p = new Properties();
		try {
			if (queryString == null)
				return p;
			String[] pairs = queryString.split("&");
			if (pairs != null) {
				for (int i = 0; i < pairs.length; i++) {
					String[] paramNameValue = pairs[i].split("=", 2);
					if (paramNameValue != null) {
						String value = null;
						if (paramNameValue.length == 2) {
							value = paramNameValue[1];
						} else {
							value = "";
						}
						//
						// So long as it is not a link we do all the decoding 
						// (Don't step on the link!).
						//
						if (!paramNameValue[0].equalsIgnoreCase("link")) {
							//
							// Undo the shift13 encoding if requested.
							//
							if (applyShift13) {
								value = BulkEmailUtils.shift13(value);
							}
							//
							// If we have a "%" in the string, then we
							// try to use the character decoder, 
							// however we do it twice. This means in the 
							// content you can actually encode the values.
							// In the browser.
							//
							if (value.indexOf("%") != -1) {
								try {
									value = URLDecoder.decode(value, "UTF-8");
									value = URLDecoder.decode(value, "UTF-8");
								} catch (Exception e) {
									//
									// A value that cannot be decoded is kept
									// as far as it got.
									//
								}
							}
						}
						//
						// now drop it on the property list
						//
						p.setProperty(paramNameValue[0], value);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}

	public static void main(String[] args) {
		try {
			Properties p = parseProperties("id=1.-1:-ev2z77bi:grfgyvo.e2&QOPF=%RP%N0%95%RP%9Q%84&nccvq=ri2m77ov");
			p.list(System.out);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static Hashtable m_prop_cache = new Hashtable();

	/*
	 * getProperties(HttpServletRequest request) Returns a properties list based
	 * on request settings and defaults.
	 */
	public static Properties getProperties(HttpServletRequest request) {
		try {
			String lcl = request.getParameter("lcl");
			if (lcl == null) {
				//
				// Default to the servlet request locale.
				//
				lcl = request.getLocale().toString();
			}
			if (lcl == null) {
				return getProperties();
			}
			String[] parts = lcl.split("_");
			Locale locale = Locale.getDefault();
			if (parts.length == 1) {
				locale = new Locale(parts[0]);
			} else if (parts.length == 2) {
				locale = new Locale(parts[0], parts[1]);
			} else if (parts.length >= 3) {
				//
				// Variant handler, allows variants locales to have underbars.
				//
				String variant = parts[2];
				for (int i = 3; i < parts.length; i++) {
					variant += "_" + parts[i];
				}
				locale = new Locale(parts[0], parts[1], variant);
			}
			Properties p = (Properties) m_prop_cache.get(locale.toString());
			if (p != null) {
				return p;
			}
			p = BulkEmailUtils.getProperties(ServletUtils.class, locale);
			if (Arrays.asList(Locale.getAvailableLocales()).contains(locale))
				m_prop_cache.put(locale.toString(), p);
			return p;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getProperties();
	}

}
