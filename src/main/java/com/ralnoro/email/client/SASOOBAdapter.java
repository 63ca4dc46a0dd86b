/*
 * Builds and runs SAS programs on a remote adapter, reached through
 * BulkEmailServer.invokeRemoteMethod against the "SASOOBAdapterImpl" target, and manages the
 * adapter's stored jobs. Every public method is static and keeps no state between calls. Each one
 * builds a Vector of parameter types and a matching Vector of arguments, in the same order, for
 * one named remote method. The two execute methods first fetch the adapter properties, then
 * assemble the SAS program as one string: macro include, credentials, target context, parameters,
 * translated text, output filerefs, the job body and finally %sem_term. They send it as a UTF-8
 * stream to runSASCode and wrap the four returned streams in SASOOBAdapterResults. The job
 * management methods fire a server notification after each remote change.
 */
package com.ralnoro.email.client;

import com.ralnoro.email.client.report.sas.SASMessageHelper;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.BulkEmailTextResources;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * This class handles requests to interface to SAS via an adapter. 
 */

public class SASOOBAdapter {
	
	/**
	 * Probes the adapter and reports a failure by throwing an Exception. Its message is a text
	 * from the client properties (NoAdapter1.txt to NoAdapter5.txt), one per check, so callers can
	 * show the reason. The checks run in order: the remote call itself, the SAS location, the
	 * macro path, the web app URL, and then a live fetch of the ebtool version query.
	 */
	public static boolean isOOBAdapterAvailable(BulkEmailServer server) throws Exception {
		try {
			
			// Get client properties
			
			Properties cprops = EmailServerClientUtils.getProperties();
			
			// Setup parameters to invoke, if this succeeds then we're good to go
			
			String method = "getAdapterProperties";
			// The signature and argument vectors must line up by position; the remote
			// getAdapterProperties takes one String, given here as an empty string.
			Vector sig = new Vector();
			sig.add(String.class);
			Vector parms = new Vector();
			parms.add("");
			Properties p = null;
			
			// Invoke
			
			try { p = (Properties)server.invokeRemoteMethod("SASOOBAdapterImpl", method, sig, parms); } 
			catch (Exception ignore) {
				// The underlying cause is printed only when the system property sem.debug is true;
				// otherwise it is replaced by the localized NoAdapter1 message.
				if (Boolean.getBoolean("sem.debug")) { ignore.printStackTrace(); }
				throw new Exception(cprops.getProperty("NoAdapter1.txt"));
			}

			// Look for SAS configuration properties
			
			if (p.getProperty("SASExePath") == null && p.getProperty("WorkspaceHost") == null) {
				// Either a SAS executable path or a workspace host is enough; this check fails
				// only when both are missing.
				throw new Exception(cprops.getProperty("NoAdapter2.txt"));
			}
			
			// Look for macros
			
			if (p.getProperty("AdapterMacrosPath") == null) {
				throw new Exception(cprops.getProperty("NoAdapter3.txt"));
			}
			
			// Look for the web application URL
			
			if (p.getProperty("WebAppURL") == null) {
				throw new Exception(cprops.getProperty("NoAdapter4.txt"));
			}
			
			// Check that web URL returns a version number for macros
			
			if (p.getProperty("WebAppURL") != null) {
				// The query asks ebtool for its version, with {0}, {1} and {2} sitting in the
				// server, user and password slots of the URL.
				String ebtool = p.getProperty("WebAppURL")+"ebtool?action=query&server={0}&user={1}&password={2}&version=true";
				// server.getGroupReportURL receives the template with a null second argument, and
				// its result is the address that gets opened.
				ebtool = server.getGroupReportURL(ebtool, null);
				try {
					URL url = new URL(ebtool);
					String v = BulkEmailUtils.getStreamString(url.openStream());
					// A reachable URL still fails the probe unless the response text contains the
					// macro line %let sem_url_version.
					if (v.indexOf("%let sem_url_version") == -1) {
						String msg = EmailServerClientUtils.formatMessage("NoAdapter5.txt", url.toString());
						throw new Exception(msg);
					}
				} catch (Exception badurl) {
					// Both a malformed or unreachable URL and a missing version line leave the
					// method through this exception, carrying its own message.
					throw badurl;
				}
			} else {
				return false;
			}
			
			// Everything we checked passed
			
			return true;
			
		} catch (Exception e) { throw e; }
	}
	
	/**
	 * Returns the adapter configuration just as the remote getAdapterProperties call sends it,
	 * cast to Properties; the same remote call backs the probe and both execute methods.
	 */
	public static Properties getAdapterProperties(BulkEmailServer server) throws Exception {
		try {
			String method = "getAdapterProperties";
			Vector sig = new Vector();
			sig.add(String.class);
			Vector parms = new Vector();
			parms.add("");
			
			Object o = server.invokeRemoteMethod("SASOOBAdapterImpl", method, sig, parms);
			return (Properties)o;
		} catch (Exception e) { throw e; }
	}
	
	/**
	 * Lists adapter jobs as SASOOBAdapterJob objects, keeping only those whose Type equals
	 * typeFilter ignoring case, or all of them when typeFilter is null. It returns null only when
	 * the remote call itself returns null. Any exception is swallowed (printed under sem.debug)
	 * and the list built so far is returned, which is empty if the failure came before the loop.
	 */
	public static Vector getAvailableJobs(BulkEmailServer server, String typeFilter) throws Exception {
		Vector jobs = new Vector();
	     
		try {
	
			String method = "getAdapterJobs";
			Vector sig = new Vector();
			sig.add(String.class);
			Vector parms = new Vector();
			parms.add("");
			
			Vector v = (Vector)server.invokeRemoteMethod("SASOOBAdapterImpl", method, sig, parms);
			if (v == null) {
				return null;
			}
			
			// Locale override
			
			Locale lcl = Locale.getDefault();
			// Job names use the JVM default locale unless the server property EnglishJobNames is
			// true or the system property LocaleOverride is set; then en_US is used. For example,
			// EnglishJobNames=TRUE also gives en_US, because Boolean.valueOf ignores case.
			Properties sp = server.getServerProperties();
			if (Boolean.valueOf(sp.getProperty("EnglishJobNames", "false")).booleanValue() || Boolean.getBoolean("LocaleOverride")) {
				lcl = new Locale("en", "US");
			}
			
			for (int i=0; i < v.size(); i++) {
				Object o = v.get(i);
				// Elements that are not Properties are skipped silently; Name, Path and Type may
				// each be null and are passed to the job unchanged.
				if (o instanceof Properties) {
					Properties p = (Properties)o;
					String name = p.getProperty("Name");
					String path = p.getProperty("Path");
					String type = p.getProperty("Type");
					if (typeFilter == null || typeFilter.equalsIgnoreCase(type)) {
						SASOOBAdapterJob job = new SASOOBAdapterJob(name, path, type, lcl);
						jobs.add(job);
					}
				}
			}
		 	// Sorted with Collections.sort, so the order is whatever SASOOBAdapterJob's compareTo
		 	// defines; a sort failure falls into the swallowing catch below.
		 	Collections.sort(jobs);
		}  catch (Exception e) {
			if (Boolean.getBoolean("sem.debug")) {
				e.printStackTrace();	
			}
		}
		return jobs;
	}
	
	/**
	 * Same listing as the two-argument form, but the caller chooses the locale. Only the server
	 * property EnglishJobNames overrides it with en_US; the LocaleOverride system property is not
	 * consulted here.
	 */
	public static Vector getAvailableJobs(BulkEmailServer server, String typeFilter, Locale lcl) throws Exception {
		Vector jobs = new Vector();
	     
		try {
	
			String method = "getAdapterJobs";
			Vector sig = new Vector();
			sig.add(String.class);
			Vector parms = new Vector();
			parms.add("");
			
			Vector v = (Vector)server.invokeRemoteMethod("SASOOBAdapterImpl", method, sig, parms);
			if (v == null) {
				return null;
			}
			
			// Locale override
			
			Properties sp = server.getServerProperties();
			if (Boolean.valueOf(sp.getProperty("EnglishJobNames", "false")).booleanValue()) {
				lcl = new Locale("en", "US");
			}
			
			for (int i=0; i < v.size(); i++) {
				Object o = v.get(i);
				if (o instanceof Properties) {
					Properties p = (Properties)o;
					String name = p.getProperty("Name");
					String path = p.getProperty("Path");
					String type = p.getProperty("Type");
					if (typeFilter == null || typeFilter.equalsIgnoreCase(type)) {
						SASOOBAdapterJob job = new SASOOBAdapterJob(name, path, type, lcl);
						jobs.add(job);
					}
				}
			}
		 	Collections.sort(jobs);
		}  catch (Exception e) {
			if (Boolean.getBoolean("sem.debug")) {
				e.printStackTrace();	
			}
		}
		return jobs;
	}
	
	/**
	 * Builds a SAS program around a stored job's code and runs it remotely. For non-batch jobs,
	 * targetObject must be a broadcast, a broadcast group or an RSS feed, or the call fails before
	 * any remote work. Batch jobs accept any target and get no context macros. It throws when the
	 * adapter lacks SAS or web app settings, and when the remote run does not return exactly four
	 * streams.
	 */
	public static SASOOBAdapterResults executeAdapterJob(
		BulkEmailServer server, Object targetObject, 
		SASOOBAdapterJob job, Properties inParms) throws Exception {
		
		// text picks the default file options for _WEBOUT: true gives ENCODING='UTF-8', false
		// gives none.
		boolean text = true;
		Properties p = null;
		BulkEmailBroadcast broadcast = null;
		BulkEmailBroadcastGroup group = null;
		RssFeedDefinition feed = null;
		
		if (targetObject instanceof RssFeedDefinition) {
            feed = (RssFeedDefinition)targetObject;
		}		
		
		if (job == null) {
			throw new Exception("Adapter job is invalid.");
		}
		
		// Target checks apply only to non-batch jobs; the comparison ignores case, so a job type
		// of BATCH also skips them.
		if (!job.getJobType().equalsIgnoreCase("batch")) {
			if (targetObject instanceof BulkEmailBroadcast) {
				broadcast = (BulkEmailBroadcast)targetObject;
			} 
			if (targetObject instanceof BulkEmailBroadcastGroup) {
				group = (BulkEmailBroadcastGroup)targetObject;
			} 
			if (targetObject instanceof RssFeedDefinition) {
                feed = (RssFeedDefinition)targetObject;
			}
			if (broadcast == null && group == null && feed == null) {
				throw new Exception ("Invalid reporting target.");
			}
		}
			
		// Setup parameters to execute the job
		
		try {
			String method = "getAdapterProperties";
			Vector sig = new Vector();
			sig.add(String.class);
			Vector parms = new Vector();
			parms.add("");
			p = (Properties)server.invokeRemoteMethod("SASOOBAdapterImpl", method, sig, parms);
			
			// && binds tighter than ||, so this fails when both SAS locations are missing, or when
			// WebAppURL is missing whatever the SAS settings.
			if (p.getProperty("SASExePath") == null && p.getProperty("WorkspaceHost") == null || p.getProperty("WebAppURL") == null) {
				throw new Exception("SAS adapter not configured properly.");
			}
		} catch (Exception e) { throw e; }
		
		// Generate the credential macro variables
		
		String creds = "%let sem_server={0};\n";
		creds += "%let sem_user={1};\n";
		creds += "%let sem_password={2};\n";
		// The template goes through server.getGroupReportURL like a report URL. Any %7B or %7D in
		// the returned text is then turned back into a literal brace; the regex \\%7B matches the
		// plain text %7B.
		creds = server.getGroupReportURL(creds, null);
		creds = creds.replaceAll("\\%7B", "{");
		creds =  creds.replaceAll("\\%7D", "}");
		
		// Generate the macro include call
		
		String sasCode = "/* Generated SEM job header. */\n\n";

		// %nrstr masks the & characters in the query, so SAS does not try to resolve &macros,
		// &server and the rest as macro variable references when sem_macros is expanded.
		String macroInclude = "%let sem_macros="+p.getProperty("WebAppURL")+"ebtool?action=sas%nrstr(&macros=true&server={0}&user={1}&password={2});\n";
		// The macro library is fetched from the web app over a URL fileref and %INCLUDEd; this
		// block is written ahead of the credentials and of every %sem_ macro call further down.
		macroInclude += "FILENAME _MACROS URL \"&sem_macros\" RECFM=V LRECL=32767 ENCODING=\"UTF-8\";\n";
		macroInclude += "%INCLUDE _MACROS;\n\n";
		macroInclude = server.getGroupReportURL(macroInclude, null);
		sasCode += macroInclude;
		sasCode += creds;
		
		// Generate job context specific macro
		
		if (!job.getJobType().equalsIgnoreCase("batch")) {
			if (broadcast != null) {
				// Moniker and type go in unmasked, while the name is masked and wrapped in %nrstr,
				// so characters such as % or parentheses in it stay literal.
				sasCode += "%let sem_broadcast_moniker="+broadcast.getMoniker()+";\n";
				sasCode += "%let sem_broadcast_name=%nrstr("+maskMacroText(broadcast.getName())+");\n";
				sasCode += "%let sem_broadcast_type="+broadcast.getType()+";\n";
				
				if (broadcast instanceof BulkEmailDynamicBroadcast) {
					// Errors from reading the tracked variables are printed and do not stop the
					// program from being built.
					try {
						BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)broadcast;
						Vector trackedVariables = db.getTrackedVariables();
						// Tracked variables appear twice: space-separated in
						// sem_broadcast_track_vars and comma-separated in sem_broadcast_track_csv,
						// so [a, b, c] becomes a b c and a,b,c. A null or empty list sets both
						// variables to empty.
						if (trackedVariables != null && trackedVariables.size() > 0) {
							sasCode += "%let sem_broadcast_track_vars=%nrstr(";
							for (int i=0; i < trackedVariables.size(); i++) {
								String v = trackedVariables.get(i).toString();
								sasCode += maskMacroText(v);
								if (i < trackedVariables.size()-1) { sasCode += " "; }
							}
							sasCode += ");\n";
							sasCode += "%let sem_broadcast_track_csv=%nrstr(";
							for (int i=0; i < trackedVariables.size(); i++) {
								String v = trackedVariables.get(i).toString();
								sasCode += maskMacroText(v);
								if (i < trackedVariables.size()-1) { sasCode += ","; }
							}
							sasCode += ");\n";
						} else {
							sasCode += "%let sem_broadcast_track_vars=;\n";
							sasCode += "%let sem_broadcast_track_csv=;\n";
						}
					} catch (Exception e) { e.printStackTrace(); }
				}
			} else if (group != null) {
				sasCode += "%let sem_group=%nrstr("+maskMacroText(group.getGroupPath())+");\n";
				sasCode += "%let sem_group_moniker=%nrstr("+maskMacroText(group.getMoniker())+");\n";
				// sem_group_encoded is the group path URL-encoded as UTF-8, so a space becomes +
				// and / becomes %2F. It skips maskMacroText, and %nrstr keeps its % signs literal.
				sasCode += "%let sem_group_encoded=%nrstr("+URLEncoder.encode(group.getGroupPath(), "UTF-8")+");\n";
				sasCode += "%let sem_group_name=%nrstr("+maskMacroText(group.getName())+");\n";
			} else if (feed != null) {
                sasCode += "%let sem_rss_moniker="+feed.getMoniker()+";\n";
                sasCode += "%let sem_rss_title=%nrstr("+maskMacroText(feed.getTitle())+");\n";
                sasCode += "%let sem_rss_desc=%nrstr("+maskMacroText(feed.getDesc())+");\n";
			}
		}
		
		// sem_url is the raw WebAppURL, unmasked; the same value prefixed the ebtool include URL
		// above.
		sasCode += "%let sem_url="+p.getProperty("WebAppURL")+";\n\n";
		
		// Export properties macro
		
		Properties plist = server.getServerProperties();
		// %sem_export_properties() is written unless the server property
		// PreventPropertyMacroExport is true, case ignored.
		if (!Boolean.valueOf(plist.getProperty("PreventPropertyMacroExport", "false")).booleanValue()) {
			sasCode += "%sem_export_properties();\n\n";
		}
		
		// Mime type
		
		if (plist.getProperty("AdapterGraphMimeType", "text").indexOf("text") > -1) { text = true; }
		else { text = false;	}
		
		// Setup standard locale parms unless inParms already supplies them
		
		if (inParms == null) { inParms = new Properties(); }
		// When inParms is null a fresh Properties is used. Otherwise the caller's own object is
		// modified, gaining AdapterLanguage, AdapterCountry and AdapterLocale from the JVM default
		// locale when they are absent.
		Locale lcl = Locale.getDefault();
		
		// Country is filled only together with language. If a caller supplies AdapterLanguage=fr
		// without AdapterCountry, none is added, and the text resources below fall back to country
		// US, giving fr_US.
		if (!inParms.containsKey("AdapterLanguage")) {
			inParms.setProperty("AdapterLanguage", lcl.getLanguage());
			inParms.setProperty("AdapterCountry", lcl.getCountry());
		}
		if (!inParms.containsKey("AdapterLocale")) {
			// AdapterLocale uses Locale.toString, for example en_US.
			inParms.setProperty("AdapterLocale", lcl.toString());
		}
		
		// Export each input parameter as a macro variable
		
		if (inParms != null) {
			// Every parameter, including the locale entries just added, becomes a %let whose value
			// is masked inside %nrstr; they come out in Hashtable enumeration order, not insertion
			// order.
			Enumeration e = inParms.keys();
			while (e.hasMoreElements()) {
				String parm = e.nextElement().toString();
				String value = inParms.getProperty(parm, "");
				// An AdapterGraphMimeType parameter, matched ignoring case, overrides the
				// server-wide setting. A value containing text sets text to true; anything else,
				// such as image/png, sets it to false.
				if (parm.equalsIgnoreCase("AdapterGraphMimeType")) {
					if (value.indexOf("text") > -1) { text = true; }
					else { text = false; }
				}
				StringBuffer massaged = new StringBuffer();
				for (int i=0; i < parm.length(); i++) {
					char ch = parm.charAt(i);
					// Non-alphanumeric characters become underscores so the key works as a SAS
					// macro variable name; Adapter.Graph-Type becomes Adapter_Graph_Type. Keys
					// that differ only in such characters map to the same name, and the later %let
					// wins.
					if (!Character.isLetterOrDigit(ch)) { ch = '_';	}
					massaged.append(ch);
				}
				sasCode += "%let "+massaged.toString()+"="+"%nrstr("+maskMacroText(value)+");\n";
			}
		}
		
		// Setup the macros for localizable text
		
		Locale l = Locale.getDefault();
		try {
			sasCode += "/* Define macros for translated text. */\n";
			// Translated texts are loaded for the language and country taken from inParms,
			// defaulting to en and US. Any exception is printed, and building continues with
			// whatever was already appended.
			l = new Locale(inParms.getProperty("AdapterLanguage", "en"), inParms.getProperty("AdapterCountry", "US"));
			Properties strProps = new BulkEmailTextResources(l, SASMessageHelper.class);
			if (strProps != null) {
				sasCode += "\ndata _null_;\n";
				Enumeration e = strProps.keys();
				while (e.hasMoreElements()) {
					String parm = e.nextElement().toString();
					String value = strProps.getProperty(parm, "");
					StringBuffer massaged = new StringBuffer();
					for (int i=0; i < parm.length(); i++) {
						char ch = parm.charAt(i);
						if (!Character.isLetterOrDigit(ch)) { ch = '_';	}
						massaged.append(ch);
					}
					String key = massaged.toString();
					// replaceAll reads .txt as a regex whose dot matches any character. The dots
					// were already turned into underscores, so a key NoResults.txt, massaged to
					// NoResults_txt, loses its _txt suffix and becomes the macro variable
					// NoResults.
					key = key.replaceAll(".txt", "");
					// Single quotes are doubled because each value is written inside a
					// single-quoted SAS string; it's becomes it''s.
					value = value.replaceAll("'", "''");
					// call symput inside the data _null_ step defines one macro variable per text
					// entry when the program runs.
					sasCode += "call symput('"+key+"','"+value+"');\n";		
				}
				sasCode += "run;";
			}
		} catch (Exception e) { e.printStackTrace(); }
		
		sasCode += "\n\n/* Setup temporary filerefs */\n\n";
		// _WEBMETA and _WEBOUT are bound to the literal names $$STREAM1$$ and $$STREAM2$$ in the
		// generated code.
		sasCode += "FILENAME _WEBMETA \"$$STREAM1$$\" ;\n\n";
		
		// AdapterFileOptions from the server properties replaces the default entirely. Without it,
		// text output gets ENCODING='UTF-8' and non-text output gets no options.
		String fileOptions = plist.getProperty("AdapterFileOptions", (text?"ENCODING='UTF-8'":""));
		sasCode += "FILENAME _WEBOUT \"$$STREAM2$$\" "+fileOptions+" ;\n";
		// A default meta record is set before the job runs, so a job that writes nothing still
		// yields a text/plain result pointing to the log.
		sasCode += "%sem_set_meta(text/plain,.txt,9999,Job initialized and produced no results. \nSee log for details.);\n";
		sasCode += "%sem_init();\n\n";
		
		// Get job and execute
		
		sasCode += "/* Include the job and execute */\n\n";
		BulkEmailServerRemoteStream rcodeStream = server.getServerStream("file:///"+job.getJobPath());
		BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(rcodeStream);
		String jobCode = BulkEmailUtils.getStreamString(adapter, "UTF-8");
		sasCode += jobCode + "\n\n";
		
		sasCode += "%sem_term();";
		
		// Call method with populated inputstream
			
		ByteArrayOutputStream codeStream = new ByteArrayOutputStream();
		// Closing w flushes the UTF-8 encoder into codeStream, so the byte array taken next holds
		// the whole program.
		OutputStreamWriter w = new OutputStreamWriter(codeStream, "UTF-8");
		PrintWriter out = new PrintWriter(w);
		out.write(sasCode);
		w.close();
		out.close();
		ByteArrayInputStream inStream = new ByteArrayInputStream(codeStream.toByteArray());
		// The assembled program is handed to the remote side as a UTF-8
		// BulkEmailServerRemoteStream, the only argument of runSASCode.
		BulkEmailServerRemoteStream rCodeStream = new BulkEmailServerRemoteStreamImpl(inStream, "UTF-8");

		// Execute the sas code remotely and wait	
		
		Vector outStreams = null;
		String method = "runSASCode";
		Vector sig = new Vector();
		Vector parms = new Vector();

		sig.add(BulkEmailServerRemoteStream.class);
		parms.add(rCodeStream);
		outStreams = (Vector)server.invokeRemoteMethod("SASOOBAdapterImpl", method, sig, parms);
		
		// Process the resultant streams and return
		
		if (outStreams != null) {
			// Anything other than a four-element Vector, including null, ends in the Remote job
			// failed exception.
			if (outStreams.size() == 4) {
				return new SASOOBAdapterResults(outStreams);
			}
		}
		throw new Exception("Remote job failed.");
	}
	
	/**
	 * Assembles the same program as executeAdapterJob, but the body is the caller's inCode instead
	 * of a stored job. A target is never required: an object that is none of the three types
	 * simply produces no context macros, and there is no batch case.
	 */
	public static SASOOBAdapterResults executeSASCode(
			BulkEmailServer server, Object targetObject, 
			String inCode, Properties inParms) throws Exception {
			
			Properties p = null;
			boolean text = true;
			BulkEmailBroadcast broadcast = null;
			BulkEmailBroadcastGroup group = null;
			RssFeedDefinition feed = null;
			
			if (targetObject instanceof BulkEmailBroadcast) {
				broadcast = (BulkEmailBroadcast)targetObject;
			} 
			if (targetObject instanceof BulkEmailBroadcastGroup) {
				group = (BulkEmailBroadcastGroup)targetObject;
			} 
			if (targetObject instanceof RssFeedDefinition) {
                feed = (RssFeedDefinition)targetObject;
			}
			
			// Setup parameters to execute the job
			
			try {
				String method = "getAdapterProperties";
				Vector sig = new Vector();
				sig.add(String.class);
				
				Vector parms = new Vector();
				parms.add("");
				p = (Properties)server.invokeRemoteMethod("SASOOBAdapterImpl", method, sig, parms);
				
				// Same configuration rule as the job variant: it fails if both SAS locations are
				// absent or if WebAppURL is absent.
				if (p.getProperty("SASExePath") == null && p.getProperty("WorkspaceHost") == null || p.getProperty("WebAppURL") == null) {
					throw new Exception("SAS adapter not configured properly.");
				}
			} catch (Exception e) { throw e; }
			
			// Generate the credential macro variables
			
			String creds = "%let sem_server={0};\n";
			creds += "%let sem_user={1};\n";
			creds += "%let sem_password={2};\n";
			creds = server.getGroupReportURL(creds, null);
			creds = creds.replaceAll("\\%7B", "{");
			creds =  creds.replaceAll("\\%7D", "}");
			
			// Generate the macro include call
			
			String sasCode = "/* Generated SEM job header. */\n\n";

			String macroInclude = "%let sem_macros="+p.getProperty("WebAppURL")+"ebtool?action=sas%nrstr(&macros=true&server={0}&user={1}&password={2});\n";
			macroInclude += "FILENAME _MACROS URL \"&sem_macros\" RECFM=V LRECL=32767 ENCODING=\"UTF-8\";\n";
			macroInclude += "%INCLUDE _MACROS;\n\n";
			macroInclude = server.getGroupReportURL(macroInclude, null);
			sasCode += macroInclude;
			sasCode += creds;
			
			// Generate job context specific macro
			
			if (broadcast != null) {
				// Context selection runs in the order broadcast, group, feed; with no match, no
				// block is written.
				sasCode += "%let sem_broadcast_moniker="+broadcast.getMoniker()+";\n";
				sasCode += "%let sem_broadcast_name=%nrstr("+maskMacroText(broadcast.getName())+");\n";
				sasCode += "%let sem_broadcast_type="+broadcast.getType()+";\n";
				
				if (broadcast instanceof BulkEmailDynamicBroadcast) {
					try {
						BulkEmailDynamicBroadcast db = (BulkEmailDynamicBroadcast)broadcast;
						Vector trackedVariables = db.getTrackedVariables();
						if (trackedVariables != null && trackedVariables.size() > 0) {
							sasCode += "%let sem_broadcast_track_vars=%nrstr(";
							for (int i=0; i < trackedVariables.size(); i++) {
								String v = trackedVariables.get(i).toString();
								sasCode += maskMacroText(v);
								if (i < trackedVariables.size()-1) { sasCode += " "; }
							}
							sasCode += ");\n";
							sasCode += "%let sem_broadcast_track_csv=%nrstr(";
							for (int i=0; i < trackedVariables.size(); i++) {
								String v = trackedVariables.get(i).toString();
								sasCode += maskMacroText(v);
								if (i < trackedVariables.size()-1) { sasCode += ","; }
							}
							sasCode += ");\n";
						} else {
							sasCode += "%let sem_broadcast_track_vars=;\n";
							sasCode += "%let sem_broadcast_track_csv=;\n";
						}
					} catch (Exception e) { e.printStackTrace(); }
				}
			}  else if (group != null) {
				sasCode += "%let sem_group=%nrstr("+maskMacroText(group.getGroupPath())+");\n";
				sasCode += "%let sem_group_moniker=%nrstr("+maskMacroText(group.getMoniker())+");\n";
				sasCode += "%let sem_group_encoded=%nrstr("+URLEncoder.encode(group.getGroupPath(), "UTF-8")+");\n";
				sasCode += "%let sem_group_name=%nrstr("+maskMacroText(group.getName())+");\n";
			} else if (feed != null) {
                sasCode += "%let sem_rss_moniker="+feed.getMoniker()+";\n";
                sasCode += "%let sem_rss_title=%nrstr("+maskMacroText(feed.getTitle())+");\n";
                sasCode += "%let sem_rss_desc=%nrstr("+maskMacroText(feed.getDesc())+");\n";
			}
			
			sasCode += "%let sem_url="+p.getProperty("WebAppURL")+";\n\n";
			
			// Export properties macro
			
			Properties plist = server.getServerProperties();
			if (!Boolean.valueOf(plist.getProperty("PreventPropertyMacroExport", "false")).booleanValue()) {
				sasCode += "%sem_export_properties();\n\n";
			}
			
			// Mime type
			
			if (plist.getProperty("AdapterGraphMimeType", "text").indexOf("text") > -1) { text = true; }
			else { text = false;	}
			
			// Setup standard locale parms unless inParms already supplies them
			
			if (inParms == null) { inParms = new Properties(); }
			// As in executeAdapterJob, a non-null inParms is changed in place by the locale
			// defaults below.
			Locale lcl = Locale.getDefault();
			
			if (!inParms.containsKey("AdapterLanguage")) {
				inParms.setProperty("AdapterLanguage", lcl.getLanguage());
				inParms.setProperty("AdapterCountry", lcl.getCountry());
			}
			if (!inParms.containsKey("AdapterLocale")) {
				inParms.setProperty("AdapterLocale", lcl.toString());
			}
			
			// Export each input parameter as a macro variable
			
			if (inParms != null) {
				Enumeration e = inParms.keys();
				while (e.hasMoreElements()) {
					String parm = e.nextElement().toString();
					String value = inParms.getProperty(parm, "");
					// A per-call AdapterGraphMimeType overrides the server property when the
					// _WEBOUT default options are chosen.
					if (parm.equalsIgnoreCase("AdapterGraphMimeType")) {
						if (value.indexOf("text") > -1) { text = true; }
						else { text = false; }
					}
					StringBuffer massaged = new StringBuffer();
					for (int i=0; i < parm.length(); i++) {
						char ch = parm.charAt(i);
						if (!Character.isLetterOrDigit(ch)) { ch = '_';	}
						massaged.append(ch);
					}
					sasCode += "%let "+massaged.toString()+"="+"%nrstr("+maskMacroText(value)+");\n";
				}
			}
			
			// Setup the macros for localizable text
			
			Locale l = Locale.getDefault();
			try {
				sasCode += "/* Define macros for translated text. */\n";
				l = new Locale(inParms.getProperty("AdapterLanguage", "en"), inParms.getProperty("AdapterCountry", "US"));
				Properties strProps = new BulkEmailTextResources(l, SASMessageHelper.class);
				if (strProps != null) {
					sasCode += "\ndata _null_;\n";
					Enumeration e = strProps.keys();
					while (e.hasMoreElements()) {
						String parm = e.nextElement().toString();
						String value = strProps.getProperty(parm, "");
						StringBuffer massaged = new StringBuffer();
						for (int i=0; i < parm.length(); i++) {
							char ch = parm.charAt(i);
							if (!Character.isLetterOrDigit(ch)) { ch = '_';	}
							massaged.append(ch);
						}
						String key = massaged.toString();
						// Same key trimming as the job variant: Subject.txt becomes Subject_txt,
						// then Subject.
						key = key.replaceAll(".txt", "");
						value = value.replaceAll("'", "''");
						sasCode += "call symput('"+key+"','"+value+"');\n";		
					}
					sasCode += "run;";
				}
			} catch (Exception e) { e.printStackTrace(); }
			
			sasCode += "\n\n/* Setup temporary filerefs */\n\n";
			sasCode += "FILENAME _WEBMETA \"$$STREAM1$$\" ;\n\n";
			
			String fileOptions = plist.getProperty("AdapterFileOptions", (text?"ENCODING='UTF-8'":""));
			sasCode += "FILENAME _WEBOUT \"$$STREAM2$$\" "+fileOptions+" ;\n";
			sasCode += "%sem_set_meta(text/plain,.txt,9999,Job initialized and produced no results. \nSee log for details.);\n";
			sasCode += "%sem_init();\n\n";
			
			// Insert the remote code
			
			sasCode += "/* Include the job and execute */\n\n";
			// inCode is inserted verbatim, with no masking, between %sem_init and %sem_term;
			// string concatenation turns a null inCode into the text null.
			sasCode += "\n"+inCode+"\n";
			sasCode += "\n%sem_term();";
			
			// Call method with populated inputstream
				
			ByteArrayOutputStream codeStream = new ByteArrayOutputStream();
			OutputStreamWriter w = new OutputStreamWriter(codeStream, "UTF-8");
			PrintWriter out = new PrintWriter(w);
			out.write(sasCode);
			w.close();
			out.close();
			ByteArrayInputStream inStream = new ByteArrayInputStream(codeStream.toByteArray());
			BulkEmailServerRemoteStream rCodeStream = new BulkEmailServerRemoteStreamImpl(inStream, "UTF-8");

			// Execute the sas code remotely and wait	
			
			Vector outStreams = null;
			String method = "runSASCode";
			Vector sig = new Vector();
			Vector parms = new Vector();

			sig.add(BulkEmailServerRemoteStream.class);
			parms.add(rCodeStream);
			outStreams = (Vector)server.invokeRemoteMethod("SASOOBAdapterImpl", method, sig, parms);
			
			// Process the resultant streams and return
			
			if (outStreams != null) {
				// Success means exactly four streams, which are handed to SASOOBAdapterResults as
				// received.
				if (outStreams.size() == 4) {
					return new SASOOBAdapterResults(outStreams);
				}
			}
			throw new Exception("Remote job failed.");
		}
	
	/**
	 * Prefixes the characters that %nrstr() treats as syntax with a % mark so
	 * the text is kept literally inside the %nrstr() call.
	 */
	private static String maskMacroText(Object text) {
		// String.valueOf turns null into the text null instead of throwing.
		String s = String.valueOf(text);
		StringBuffer masked = new StringBuffer();
		for (int i=0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// For example, Q1 (draft) 50% becomes Q1 %(draft%) 50%%; every other character passes
			// through unchanged.
			if (ch == '%' || ch == '(' || ch == ')' || ch == '\'' || ch == '"') { masked.append('%'); }
			masked.append(ch);
		}
		return masked.toString();
	}
	
	/**
	 * Asks the adapter to create a job with the given name and type, and wraps the returned path
	 * in a SASOOBAdapterJob. If the path comes back null the method returns null, yet the
	 * newSasJob notification is still fired, with an empty Properties that has no Job entry.
	 */
	public static SASOOBAdapterJob newAdapterJob(BulkEmailServer server, String name, String type) throws Exception {
		try {
			
			SASOOBAdapterJob job = null;
			String method = "newOOBJob";
			Vector sig = new Vector();
			sig.add(String.class);
			sig.add(String.class);
			Vector parms = new Vector();
			parms.add(name);
			parms.add(type);
			String path = (String)server.invokeRemoteMethod("SASOOBAdapterImpl", method, sig, parms);

			if (path != null) {
				job = new SASOOBAdapterJob(name, path, type);
			}	
			Properties nparms = new Properties();
			if (job != null) {
				nparms.put("Job", job);
			}
			server.fireServerNotification("newSasJob", nparms);
			return job;
			
		} catch (Exception e) { throw e; }
	}	
	
	/**
	 * Deletes the job identified by its getJob value and its type. It fires deleteSasJob with the
	 * job whether or not the adapter reports success, then returns the adapter's Boolean.
	 */
	public static boolean deleteAdapterJob(BulkEmailServer server, SASOOBAdapterJob job) throws Exception {
		try {
			
			String method = "deleteOOBJob";
			Vector sig = new Vector();
			sig.add(String.class);
			sig.add(String.class);
			Vector parms = new Vector();
			parms.add(job.getJob());
			parms.add(job.getJobType());
			
			Boolean deleted = (Boolean)server.invokeRemoteMethod("SASOOBAdapterImpl", method, sig, parms);
			Properties nparms = new Properties();
			nparms.put("Job", job);
			server.fireServerNotification("deleteSasJob", nparms);
			return deleted.booleanValue();
			
		} catch (Exception e) { throw e; }		
	}
	
	/**
	 * Renames the job on the adapter and returns a new SASOOBAdapterJob built from newName, the
	 * path the adapter returns and the old type; the passed job is left as it is. The renameSasJob
	 * notification carries both objects, as OldJob and NewJob, so listeners can swap one for the
	 * other.
	 */
	public static SASOOBAdapterJob renameAdapterJob(BulkEmailServer server, SASOOBAdapterJob job, String newName) throws Exception {
		SASOOBAdapterJob renamedJob = job;
		try {
			String method = "renameOOBJob";
			Vector sig = new Vector();
			sig.add(String.class);
			sig.add(String.class);
			sig.add(String.class);
			Vector parms = new Vector();
			parms.add(renamedJob.getJob()); 
			parms.add(newName);
			parms.add(renamedJob.getJobType());
			
			String newpath = (String)server.invokeRemoteMethod("SASOOBAdapterImpl", method, sig, parms);
			Properties nparms = new Properties();
			SASOOBAdapterJob nj = new SASOOBAdapterJob(newName, newpath, renamedJob.getJobType());
			nparms.put("NewJob", nj);
			nparms.put("OldJob", job);
			server.fireServerNotification("renameSasJob", nparms);
			return nj;
			
		} catch (Exception e) { throw e; }		
	}
	
	/**
	 * Replaces a stored job's code with the content of codeStream; the arguments go in the order
	 * job, stream, type, matching the signature vector. updateSasJob is fired before the Boolean
	 * result is returned, whatever its value.
	 */
	public static boolean updateAdapterJob(BulkEmailServer server, SASOOBAdapterJob job, BulkEmailServerRemoteStream codeStream) throws Exception {
		SASOOBAdapterJob renamedJob = job;
		try {
			String method = "updateOOBJob";
			Vector sig = new Vector();
			sig.add(String.class);
			sig.add(BulkEmailServerRemoteStream.class);
			sig.add(String.class);
			Vector parms = new Vector();
			parms.add(renamedJob.getJob()); 
			parms.add(codeStream);
			parms.add(renamedJob.getJobType());
			
			Boolean rc = (Boolean)server.invokeRemoteMethod("SASOOBAdapterImpl", method, sig, parms);
			Properties nparms = new Properties();
			nparms.put("Job", job);
			server.fireServerNotification("updateSasJob", nparms);
			
			return rc.booleanValue();
		} catch (Exception e) { throw e; }		
	}
}
