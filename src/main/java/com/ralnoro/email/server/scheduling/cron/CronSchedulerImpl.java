/*
 * Schedules one-time broadcasts as crontab entries that run the ebtool program. The current
 * crontab is read with the configured command plus " -l", rewritten to a temporary file, and
 * installed by running the command with that file's path. getScheduledBroadcasts turns each entry
 * that names ebtool and this server's host:port back into a ScheduledCronBroadcast, sorts the list
 * latest first, and removes once-type entries older than the keep period. addScheduledBroadcast
 * and removeScheduledBroadcast each perform a full read, rewrite and install cycle. The crontab
 * command comes from cron.properties in the config directory; it is loaded at construction and
 * replaced by setProperties, which also writes the file back.
 */
package com.ralnoro.email.server.scheduling.cron;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDataProviderImpl;
import com.ralnoro.email.rmi.ScheduleManager;
import com.ralnoro.email.rmi.ScheduledBroadcast;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.ServerCore;
import com.ralnoro.email.server.SupervisorThread;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CronSchedulerImpl implements ScheduleManager {
	
	/**
	 * Program used both to list and to install the crontab; defaults to "crontab" when the
	 * properties lack CronTabCommand.
	 */
	String m_cron_cmd = null;
	Properties m_props = new Properties();
	File m_cfg_file = null;
	/**
	 * Keep period in days, read from the system property ScheduledKeepPeriod (default 5); a value
	 * of -1 turns pruning off in getScheduledBroadcasts.
	 */
	int m_keep_days = Integer.parseInt(System.getProperty("ScheduledKeepPeriod", "5"));
	/**
	 * Keep period in milliseconds, computed after m_keep_days because field initializers run in
	 * order; for 5 days this is 5 * 86,400,000 = 432,000,000 ms.
	 */
	long m_key_value = (m_keep_days * 1000L * 60L * 60L * 24L);
	/**
	 * Absolute path of ebtool under the application home; a crontab line must contain it to be
	 * treated as one of this server's broadcasts.
	 */
	String m_ebtool = null;
	boolean m_debug = ServerCore.m_debug;
	
	public CronSchedulerImpl() {
		File appHome = BulkEmailUtils.getAppHome();
		File configDir = BulkEmailUtils.getConfigDir();
		m_cfg_file = new File(BulkEmailUtils.joinPath(configDir.getAbsolutePath(), "cron.properties"));
		m_ebtool = BulkEmailUtils.joinPath(appHome.getAbsolutePath(), "ebtool");
		
		// A missing or unreadable cron.properties is ignored, leaving the properties empty so the
		// crontab command falls back to "crontab".
		try {
			FileInputStream s = new FileInputStream(m_cfg_file);
			try { m_props.load(s); } finally { s.close(); }
		} catch (Exception ignore) {}
		
		// Get the crontab command to execute
		m_cron_cmd = m_props.getProperty("CronTabCommand", "crontab");
	}
	
	public Vector getScheduledBroadcasts() throws RemoteException {
		try {
			String command = m_cron_cmd + " -l ";
			Process pr = Runtime.getRuntime().exec(command);
			if (m_debug) System.out.println("NOTE: crontab command - " + command);
			int rc=0;
			if (rc != 0) {
				throw new RemoteException(BulkEmailUtils.formatMessage("CronSchedulerError.txt", Integer.toString(rc)));
			}
			
			// Parse the stdout for the cron jobs we are interested in.
			Vector v = new Vector();
			InputStreamReader r = new InputStreamReader(pr.getInputStream());
			BufferedReader br = new BufferedReader(r);
			String line = "";
			// Lines are matched against this host:port or against the internal connection's
			// host:port, so entries written under either form are found.
			String s = ServerCore.m_host + ":" + ServerCore.m_port;
			String infohost = "ABCDEFGHIJKLMNOP";
			try {
				infohost = ServerCore.getInternalConnection().getConnectionInfo().getServerHost() + ":" +
					ServerCore.getInternalConnection().getConnectionInfo().getPort();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			for (line=br.readLine(); line != null; line = br.readLine()) {
				try {
					// Skips every line that lacks the ebtool path or lacks both host:port forms,
					// which leaves other crontab jobs out of the list.
					if ((line.indexOf(m_ebtool) == -1) || ((line.indexOf(s) == -1) && (line.indexOf(infohost) == -1)))
						continue;
					if (m_debug) System.out.println(line);
					// Extract the broadcast action parameters
					int index = line.indexOf(" >/dev/null 2>&1");
					if (index > -1)
						line = line.substring(0, index);
					int pos = line.indexOf(m_ebtool);
					// Everything after the ebtool path is parameter text; it begins with the
					// closing double quote written around the path.
					String ebtoolParms = line.substring(pos + m_ebtool.length());
					
					// Create a schedule entry and add it to the list
					ScheduledCronBroadcast sb = new ScheduledCronBroadcast();
					BulkEmailDataProviderImpl p = new BulkEmailDataProviderImpl("","","","");
					// Split the parameters into shell words; a word with a leading dash (-) starts a parameter
					Vector parts = new Vector();
					// A word is a run of non-space characters in which a backslash escapes the
					// next character and a single-quoted span may hold spaces. A word starting
					// with a dash opens a new parameter; later words are joined to it with a
					// space. The leading double quote forms a word with no parameter before it, so
					// it is dropped. Example: "-desc 'a%20b'" gives the part "desc 'a%20b'".
					Matcher m = Pattern.compile("(?:[^\\s'\\\\]|\\\\.|'[^']*')+").matcher(ebtoolParms);
					while (m.find()) {
						if (m.group().startsWith("-")) parts.add(m.group().substring(1));
						else if (parts.size() > 0) parts.set(parts.size() - 1, parts.lastElement() + " " + m.group());
					}
					for (int i=0; i < parts.size(); i++) {
						// Splits the name from its value at the first space; a flag such as
						// temp_table has no value and yields a one-element array.
						String[] sub_parts = ((String)parts.get(i)).split(" ", 2);
						// Unquotes, then turns the cron escape "\%" back into "%". Example: the
						// stored word '50\%' becomes 50\% and then 50%.
						if (sub_parts.length > 1) sub_parts[1] = unquote(sub_parts[1].trim()).replaceAll("\\\\%", "%");
						if (sub_parts[0].equalsIgnoreCase("server")) sb.setServer(sub_parts[1].trim());
						if (sub_parts[0].equalsIgnoreCase("user")) sb.setUser(sub_parts[1].trim());
						if (sub_parts[0].equalsIgnoreCase("password")) sb.setPassword(sub_parts[1].trim());
						if (sub_parts[0].equalsIgnoreCase("moniker")) sb.setMoniker(sub_parts[1].trim());
						if (sub_parts[0].equalsIgnoreCase("table")) sb.setTable(sub_parts[1].trim());
						if (sub_parts[0].equalsIgnoreCase("jdbc_driver")) p.setDriver(sub_parts[1].trim());
						if (sub_parts[0].equalsIgnoreCase("jdbc_uri")) p.setURI(sub_parts[1].trim());
						if (sub_parts[0].equalsIgnoreCase("jdbc_userid")) p.setUserID(sub_parts[1].trim());
						if (sub_parts[0].equalsIgnoreCase("jdbc_password")) p.setPassword(sub_parts[1].trim());
						if (sub_parts[0].equalsIgnoreCase("rtable")) sb.setResponseTable(sub_parts[1].trim());
						if (sub_parts[0].equalsIgnoreCase("subject")) sb.setSubject(sub_parts[1].trim());
						if (sub_parts[0].equalsIgnoreCase("wap_url")) sb.setWapUrl(sub_parts[1].trim());
						if (sub_parts[0].equalsIgnoreCase("appid")) sb.setAppId(sub_parts[1].trim());
						// Reverses the encoding applied in getParameters: "a%20%2d%20b" becomes "a
						// - b".
						if (sub_parts[0].equalsIgnoreCase("desc")) sb.setDescription(sub_parts[1].trim().replaceAll("%20", " ").replaceAll("%2d", "-"));
						if (sub_parts[0].equalsIgnoreCase("stime")) sb.setStartTime(Long.parseLong(sub_parts[1].trim()));
						// A bad schedule_id is printed and the entry keeps the id it received at
						// construction, which is the current time in milliseconds.
						try { if (sub_parts[0].equalsIgnoreCase("schedule_id")) sb.m_id = Long.parseLong(sub_parts[1].trim());}
						catch (Exception e) {e.printStackTrace();}
					}
					sb.setProvider(p);
					// Every parsed entry gets type 0 whatever the line holds; pruning below
					// removes only entries whose type equals SCHEDULE_ONCE.
					sb.setType(0);
					v.add(sb);
				} catch (Exception e) {e.printStackTrace();}
			}
			br.close();
			
			// Sort the list based on starttime
			Collections.sort(v);
			// compareTo orders by start time ascending, so the reverse leaves the latest start
			// first.
			Collections.reverse(v);
			// Remove all entries that are in the system that we no longer keep
		    try {
		        if (m_keep_days != -1) {
		            // Example: with a 5-day keep period, an entry whose start time is 6 days ago
		            // falls before the cutoff.
		            long cutoff = System.currentTimeMillis() - m_key_value;
		            // Walks backwards so that removing an element does not shift the indexes still
		            // to be visited.
		            for (int i=v.size()-1; i >= 0; i--) {
		                ScheduledCronBroadcast sb = (ScheduledCronBroadcast)v.get(i);
		                if ( (cutoff > sb.getStartTime()) && (sb.getType() == BulkEmailConstants.SCHEDULE_ONCE) ) {
		                    // Remove it
		                    if (ServerCore.m_debug) System.out.println("NOTE: Removing broadcast executed more than " +
		                    			m_keep_days + " days ago.");
		                    v.remove(sb);
		                    // Each removal rewrites and reinstalls the whole crontab, so N stale
		                    // entries cost N crontab cycles.
		                    removeScheduledBroadcast(sb);
		                }
		            }
		        }
		    } catch (Exception ignore) {ignore.printStackTrace();}
			
			return v;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		}
	}
	
	/**
	 * Reverses quote in ScheduledCronBroadcast: drops the outer single quotes and turns each '\''
	 * back into one quote. Example: 'it'\''s' becomes it's. Values not wrapped in quotes are
	 * returned unchanged.
	 */
	private static String unquote(String v) {
		if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'"))
			return v.substring(1, v.length() - 1).replaceAll("'\\\\''", "'");
		return v;
	}
	
	public void addScheduledBroadcast(ScheduledBroadcast sb) throws RemoteException {
		// Only once-type schedules are accepted, which matches isOnceSupported being the only
		// support check that returns true.
		if (sb.getType() != BulkEmailConstants.SCHEDULE_ONCE) 
			throw new RemoteException("Unix currently only supports scheduling a broadcast once.");
		
		// Check whether we should prevent users from scheduling broadcasts too close together
		if (Boolean.getBoolean("PreventScheduleConflicts")) {
			// See if we are scheduling a broadcast close to one that is scheduled
			long threshold = Long.parseLong(System.getProperty("SchedulingConflictThreshold", "5"));
			// The threshold is read in minutes and converted to milliseconds; the default 5
			// becomes 300,000 ms.
			threshold = (threshold * 60 * 1000);
			// Get a list of already scheduled broadcasts
			Vector sbList = getScheduledBroadcasts();
			for (int i=0; i < sbList.size(); i++) {
				ScheduledBroadcast esb = (ScheduledBroadcast)sbList.get(i);
				long s1 = esb.getStartTime();
				long s2 = sb.getStartTime();
				
				// Rejects the new start time if it lies within the threshold on either side of any
				// existing entry; with 5 minutes, starts 4 minutes apart conflict.
				if (Math.abs(s1-s2) <= threshold) {
					String re = BulkEmailUtils.formatMessage("SchedulingConflict.txt", esb.getDescription(), System.getProperty("SchedulingConflictThreshold", "5"));
					throw new RemoteException(re);
				}
			}
		}
		
		// Schedule this job
		try {
			// The temporary file name includes the current time in base 36.
			File o = File.createTempFile("bes_scheduler_" + Long.toString(System.currentTimeMillis(), 36), ".txt");
			
			// Write all existing crontab lines to the output file
			String command = m_cron_cmd + " -l";
			Process pr = Runtime.getRuntime().exec(command);
			if (m_debug) System.out.println("NOTE: crontab command - " + command);
			int rc=0;
			if (rc != 0) {
				throw new RemoteException(BulkEmailUtils.formatMessage("CronSchedulerError.txt", Integer.toString(rc)));
			}
			FileWriter w = new FileWriter(o);
			InputStreamReader r = new InputStreamReader(pr.getInputStream());
			BufferedReader br = new BufferedReader(r);
			BufferedWriter bw = new BufferedWriter(w);
			String line = "";
			for (line = br.readLine(); line != null; line = br.readLine()) {
				try {
					// Comment lines are dropped; an empty line makes charAt throw, the exception
					// is ignored, and so empty lines are dropped as well.
					if (line.charAt(0) != '#') {
						bw.write(line);
						bw.newLine();
					}
				} catch (Exception ignore) {}
			}
			
			// Write the new line to the tempfile
			Timestamp ts = new Timestamp(sb.getStartTime());
			// The calendar uses the JVM's default time zone, so the cron fields follow that zone's
			// local time.
			Calendar c = Calendar.getInstance();
			c.setTime(ts);
			// CronTab Time Order is minute, hours, DoM, mon, DoW
			line = c.get(Calendar.MINUTE) + " ";
			line += c.get(Calendar.HOUR_OF_DAY) + " ";
			line += c.get(Calendar.DAY_OF_MONTH) + " ";
			// Calendar.MONTH counts from 0, while cron counts months from 1.
			line += (c.get(Calendar.MONTH) + 1) + " ";
			line += "* ";
			// The cron broadcast quotes each argument for the shell; cron ends the command at a % that no backslash escapes
			line += "\"" + sb.getCommandLine() + "\" " + ((ScheduledCronBroadcast)sb).getParameters();
			// Example: a value written as '50%' is stored as '50\%', which getScheduledBroadcasts
			// turns back into 50%.
			line = line.replaceAll("%", "\\\\%");
			// Discards the job's output; getScheduledBroadcasts strips this suffix again when
			// parsing.
			line += " >/dev/null 2>&1";
			bw.write(line);
			bw.newLine();
			br.close();
			bw.close();
			
			// Install the new crontab file
			command = m_cron_cmd + " " + o.getAbsolutePath();
			// Installing the file replaces the entire crontab, so every line kept in the temporary
			// file is what survives.
			pr = Runtime.getRuntime().exec(command);
			if (m_debug) System.out.println("NOTE: crontab update command - " + command);
			// Waits for the install to finish before deleting the temporary file it reads.
			rc = pr.waitFor();
			o.delete();
			if (m_debug && (rc != 0)) {
				String err = BulkEmailUtils.getStreamString(pr.getErrorStream());
				System.out.println(err);
			}
			if (rc != 0) {
				throw new RemoteException(BulkEmailUtils.formatMessage("CronSchedulerError.txt", Integer.toString(rc)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		}
		
	}
	/**
	 * @see com.ralnoro.email.rmi.ScheduleManager#newScheduledBroadcast()
	 */
	public ScheduledBroadcast newScheduledBroadcast() throws RemoteException {
		return new ScheduledCronBroadcast();
	}
	
	/**
	 * @see com.ralnoro.email.rmi.ScheduleManager#removeScheduledBroadcast(ScheduledBroadcast)
	 */
	public void removeScheduledBroadcast(ScheduledBroadcast sb) throws RemoteException {
		try {
			File o = File.createTempFile("bes_scheduler_" + Long.toString(System.currentTimeMillis(), 36), ".txt");
			
			// Write all existing crontab lines to the output file
			String command = m_cron_cmd + " -l ";
			Process pr = Runtime.getRuntime().exec(command);
			if (m_debug) System.out.println("NOTE: crontab command - " + command);
			int rc=0;
			if (rc != 0) {
				throw new RemoteException(BulkEmailUtils.formatMessage("CronSchedulerError.txt", Integer.toString(rc)));
			}
			FileWriter w = new FileWriter(o);
			InputStreamReader r = new InputStreamReader(pr.getInputStream());
			BufferedReader br = new BufferedReader(r);
			BufferedWriter bw = new BufferedWriter(w);
			String line = "";
			for (line = br.readLine(); line != null; line = br.readLine()) {
				boolean copy = true;
				if (line.indexOf("ebtool") != -1) {
					// An ebtool line is dropped only when it contains both this broadcast's id and
					// its server as substrings.
					if ((line.indexOf(sb.getId()) != -1) && (line.indexOf(sb.getServer()) != -1)) {
						copy = false;
					}
				}
				// Comment lines are dropped; an empty line makes charAt throw, the exception is
				// ignored, and copy stays true, so empty lines are kept.
				try { if (line.charAt(0) == '#') copy = false;} catch (Exception ignore) {}
				if (copy) {
					bw.write(line);
					bw.newLine();
				}
			}
			br.close();
			bw.close();
			
			// Install the new crontab file
			command = m_cron_cmd + " " + o.getAbsolutePath();
			pr = Runtime.getRuntime().exec(command);
			if (m_debug) System.out.println("NOTE: crontab update command - " + command);
			rc = pr.waitFor();
			o.delete();
			if (m_debug && (rc != 0)) {
				String err = BulkEmailUtils.getStreamString(pr.getErrorStream());
				System.out.println(err);
			}
			if (rc != 0) {
				throw new RemoteException(BulkEmailUtils.formatMessage("CronSchedulerError.txt", Integer.toString(rc)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		}
	}
	
	/**
	 * @see com.ralnoro.email.rmi.ScheduleManager#setProperties(Properties)
	 */
	public void setProperties(Properties plist) throws RemoteException {
		// The whole set is replaced and the new crontab command applies at once, even if saving
		// the file below fails.
		m_props = plist;
		m_cron_cmd = m_props.getProperty("CronTabCommand", "crontab");
		try {
			FileOutputStream s = new FileOutputStream(m_cfg_file);
			try { m_props.store(s, ""); } finally { s.close(); }
		} catch (Exception e) {throw new RemoteException(e.getMessage());}
	}
	
	/**
	 * @see com.ralnoro.email.rmi.ScheduleManager#getProperties()
	 */
	public Properties getProperties() throws RemoteException {
		try {
			FileInputStream s = new FileInputStream(m_cfg_file);
			// load merges into the current object: keys in the file overwrite those in memory, and
			// keys present only in memory remain.
			try { m_props.load(s); } finally { s.close(); }
		} catch (Exception e) {throw new RemoteException(e.getMessage());}
		// Returns the field itself, so a caller's changes to the returned object alter this
		// scheduler's properties.
		return m_props;
	}
	
	/**
	 * @see com.ralnoro.email.rmi.ScheduleManager#resolveScheduledBroadcast(ScheduledBroadcast)
	 */
	public BulkEmailBroadcast resolveScheduledBroadcast(ScheduledBroadcast sb) throws RemoteException {
		throw new RemoteException("Not implemented yet.");
	}
	
	/**
	 * @see com.ralnoro.email.rmi.ScheduleManager#isOnceSupported()
	 */
	public boolean isOnceSupported() throws RemoteException {
		return true;
	}

	public boolean isDailySupported() throws RemoteException {
		return false;
	}
	
	public boolean isWeeklySupported() throws RemoteException {
		return false;
	}
	
	/**
	 * @see com.ralnoro.email.rmi.ScheduleManager#isMonthlySupported()
	 */
	public boolean isMonthlySupported() throws RemoteException {
		return false;
	}
	
	/**
	 * Broadcast a test notification event 
	 */
	public void testEmailNotification(String user_string) {
		// Forwards the user string to the listener manager as a test notification event.
		SupervisorThread.getListenerManager().fireOnTestNotifyEvent(user_string);
	}
}
