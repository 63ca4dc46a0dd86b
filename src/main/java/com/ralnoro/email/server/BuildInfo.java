package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailBroadcast;

import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * Provides build information for the server.
 */
public class BuildInfo implements Serializable {
	
	/**
	 * Keep the compiler happy
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Derive a build number from the serial version UID of the broadcast class
	 * @return the absolute serial version UID, or -1 on failure
	 */
	public static long getBuildDateWorks() throws Exception {
		// Uses the serial version UID of BulkEmailBroadcast as a build number, so any change to
		// that class's serialized form changes it.
		try {
			ObjectStreamClass uid = ObjectStreamClass.lookup(BulkEmailBroadcast.class);
			long v = uid.getSerialVersionUID();
			// If negative, multiply by -1
			if(v < 0) {
				// Example: -42 becomes 42. Long.MIN_VALUE stays negative because its negation
				// overflows.
				v = v * -1;
			}
			// Return result
			return v;
		} catch (Exception e) {
			e.printStackTrace();
			// -1 signals failure, and the stack trace goes to standard error.
			return -1;
		}
	}
	
	/**
	 * Get Build date
	 * @return
	 * @throws Exception
	 */
	public static String getBuildDate() throws Exception {
		// Comes from the Implementation-Version entry of the jar manifest for this package.
		try {			
			// Get the the build information using API(s) from Java
			String buildInfo = BuildInfo.class.getPackage().getImplementationVersion();
			// Use default value if what we got from getImplementationVersion is null or an empty string
			if (buildInfo == null || buildInfo.length() <=0 ) {
				// Used when the manifest entry is missing or empty.
				return "-3 (No manifest found)";
			}else {
				return buildInfo;
			}
		}catch (Exception e) {
			e.printStackTrace();
			// Any exception returns its message in place of a version.
			return e.getMessage();
		}
	}
	
	/**
	 * Get the server version: the application version, then the build in brackets,
	 * e.g. "4.4 (2.77)"
	 * @return
	 * @throws Exception
	 */
	public static String getBuildInfoVersion() throws Exception {
		// The application version is the Specification-Version entry of the jar manifest for
		// this package; the build is what getBuildDate returns.
		String version = BuildInfo.class.getPackage().getSpecificationVersion();
		if (version == null || version.length() <= 0) {
			version = "unknown";
		}
		return version + " (" + getBuildDate() + ")";
	}
	
}
