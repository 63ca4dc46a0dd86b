import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

/**
 * <b>SASOOBAdapterImpl</b> class. This class provides static methods for interacting with the
 * SAS Batch environment and performing Out-Of-Band processes.  For example, this class
 * is called to run SAS code and return its output, or to create, rename, save and delete
 * the SAS Out-Of-Band job files (broadcast/group/batch/rss) in the reports directory.
 */
public class SASOOBAdapterImpl
{
	
	/** The SASOOBAdapterImpl locking for count */
	private static Object countLockObject = new Object();
	
	/**
	 * This is the monitor that callers waiting for a free batch session wait on. It is notified
	 * when a run finishes.
	 */
	private static Object lockObject = new Object();

	/** boolean flag is count is locked */
	private static boolean count_locked = false;
	
	/** The number of currently running SAS jobs */
	private static long con_count = 0;
	
	/** The application properties provided by BulkEmailUtils */
	private static Properties props = BulkEmailUtils.getProperties();
	
	
	/**
	 * If true debugging mode is enabled.
	 */
	protected static boolean m_debug = true;
	
	/**
	 * Returns Vector of Properties - each Properties entry has the name, type and path of a SAS Out-of-Band job.
	 * 
	 * @param parms String - ignored
	 * @return Vector - Vector of Properties for each SAS Batch Job
	 */
	public static Vector getAdapterJobs(String parms)
	{
		Vector jobs = new Vector();
		try
		{
			// Listing the jobs also creates the group, batch and rss subdirectories if they are
			// missing.
			File dir = BulkEmailUtils.getReportDir();
			File groupdir = new File(BulkEmailUtils.joinPath(dir.getAbsolutePath(), "group"));
			File batchdir = new File(BulkEmailUtils.joinPath(dir.getAbsolutePath(), "batch"));
			File rssdir = new File(BulkEmailUtils.joinPath(dir.getAbsolutePath(), "rss"));
			if (!groupdir.exists()) groupdir.mkdir();
			if (!batchdir.exists()) batchdir.mkdir();
			if (!rssdir.exists()) rssdir.mkdir();
			// A directory that cannot be listed is skipped. Any exception is printed and the jobs
			// collected so far are returned.
			File[] files = dir.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					File f = files[i];
					// The ".sas" match is case-sensitive. Name drops the last 4 characters, so
					// report.sas lists as "report".
					if (f.getAbsolutePath().endsWith(".sas"))
					{
						Properties p = new Properties();
						p.setProperty("Name", f.getName().substring(0, f.getName().length() - 4));
						p.setProperty("Path", f.getAbsolutePath());
						p.setProperty("Type", "broadcast");
						jobs.add(p);
					}
				} // end for
			}
			files = groupdir.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					File f = files[i];
					if (f.getAbsolutePath().endsWith(".sas"))
					{
						Properties p = new Properties();
						p.setProperty("Name", f.getName().substring(0, f.getName().length() - 4));
						p.setProperty("Path", f.getAbsolutePath());
						p.setProperty("Type", "group");
						jobs.add(p);
					}
				} // end for
			}
			files = rssdir.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					File f = files[i];
					if (f.getAbsolutePath().endsWith(".sas"))
					{
						Properties p = new Properties();
						p.setProperty("Name", f.getName().substring(0, f.getName().length() - 4));
						p.setProperty("Path", f.getAbsolutePath());
						p.setProperty("Type", "rss");
						jobs.add(p);
					}
				} // end for
			}
			files = batchdir.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					File f = files[i];
					if (f.getAbsolutePath().endsWith(".sas"))
					{
						Properties p = new Properties();
						p.setProperty("Name", f.getName().substring(0, f.getName().length() - 4));
						p.setProperty("Path", f.getAbsolutePath());
						p.setProperty("Type", "batch");
						jobs.add(p);
					}
				} // end for
			}
		} // end try
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return jobs;
	}

	/**
	 * Returns a Properties object that describes various values used to run SAS code.
	 * If a required setting cannot be validated, the settings collected so far are returned.
	 * 
	 * TECHNICAL NOTE: This method returns the following settings, taken from system properties:
	 *  WorkspaceHost - set when using a SAS IOM workspace server
	 *  WorkspacePort - can be set when using a SAS IOM workspace server
	 *  WorkspaceUser - can be set when using a SAS IOM workspace server
	 *  WorkspacePassword - can be set when using a SAS IOM workspace server
	 *  WorkspaceProtocol - can be set when using a SAS IOM workspace server
	 *  SASExePath - set when we are running SAS locally in SAS Batch
	 *  AdapterMacrosPath - the file path of SAS sem.sas on the machine
	 *  WebAppURL - optionally set
	 * 
	 * @param parms String - ignored
	 * @return Properties object that describes various values used to run SAS code.
	 */
	public static Properties getAdapterProperties(String parms)
	{
		Properties configInfo = new Properties();
		try
		{
				// A workspace host selects the IOM path. In that case SASExePath is neither read
				// nor checked.
				if (System.getProperties().containsKey("WorkspaceHost"))
				{
					configInfo.setProperty("WorkspaceHost", System.getProperty("WorkspaceHost"));
					if (System.getProperties().containsKey("WorkspacePort"))
						configInfo.setProperty("WorkspacePort", System.getProperty("WorkspacePort"));
					if (System.getProperties().containsKey("WorkspaceUser"))
						configInfo.setProperty("WorkspaceUser", System.getProperty("WorkspaceUser"));
					if (System.getProperties().containsKey("WorkspacePassword"))
						configInfo.setProperty("WorkspacePassword", System.getProperty("WorkspacePassword"));
					if (System.getProperties().containsKey("WorkspaceProtocol"))
						configInfo.setProperty("WorkspaceProtocol", System.getProperty("WorkspaceProtocol"));
				}
				else
				{
					// If SASExePath is unset, a default Windows install path is used. If that file
					// does not exist, an empty Properties is returned.
					String exepath = System.getProperty("SASExePath", "C:\\Program Files\\SAS\\SASFoundation\\9.2\\SAS.EXE");
					File f = new File(exepath);
					if (!f.exists()) return configInfo;
					configInfo.setProperty("SASExePath",exepath);
				}
				// AdapterMacrosPath defaults to sasmacro/sem.sas under the application home.
				String macroPath = System.getProperty("AdapterMacrosPath", null);
				if (macroPath == null)
				{
					File mf = BulkEmailUtils.getAppHome();
					macroPath = BulkEmailUtils.joinPath(mf.getAbsolutePath(), "sasmacro", "sem.sas");
				}
					File f = new File(macroPath);
					// If the macro file is missing, the result has no AdapterMacrosPath and no
					// WebAppURL.
					if (!f.exists()) return configInfo;
					configInfo.setProperty("AdapterMacrosPath",macroPath);
					if (System.getProperty("WebAppURL") != null)
						configInfo.setProperty("WebAppURL", System.getProperty("WebAppURL"));
			} // end try
		   catch (Exception e)
		   {
			   e.printStackTrace();
		   }
		return configInfo;
	} // end getAdapterProperties() method

	/**
	 * Runs the given SAS Code on SAS Batch - if a workspace host is configured, the code is run
	 * through SASIOMAdapterImpl instead.
	 * @param codeStream - a remote stream object containing SAS code and data
	 * @return a vector of remote stream objects containing SAS Log, SAS List, and SAS Output (in that order)
	 * @throws Exception
	 */
	public static Vector runSASCode(BulkEmailServerRemoteStream codeStream) throws Exception
	{
		Vector payload = new Vector();
		Properties p = getAdapterProperties("");
		File tempDir = BulkEmailUtils.getTempDir();
		// Debug output is reset from the BatchSASDebug system property on every call.
		m_debug = Boolean.getBoolean("BatchSASDebug");
		String sasopts = System.getProperty("BatchSASOptions", "");
		// Workspace runs go to SASIOMAdapterImpl before the session wait and the count, so they
		// never count toward the batch session limit.
		if (p.getProperty("WorkspaceHost") != null)
		{
			return SASIOMAdapterImpl.runSASCode(codeStream);
		}
		int maxSessions = 2;
		
		// MaximumBatchWait is specified in seconds
		long maxBatchWait = 150;
		try
		{
			// If MaximumBatchWait fails to parse, both settings keep their defaults. If only
			// MaximumBatchSessions fails, the parsed wait is kept.
			maxBatchWait = Long.parseLong(System.getProperty("MaximumBatchWait", "150"));
			maxSessions = Integer.parseInt(System.getProperty("MaximumBatchSessions", "2"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// A value above 2 is reduced to 2. Values of 1 or less are kept.
		if (maxSessions > 1) maxSessions = 2;
		maxBatchWait = maxBatchWait * 1000; // convert to millisecs.
		long stime = System.currentTimeMillis();
		
		// The wait polls every 5 seconds and gives up once the elapsed time passes maxBatchWait.
		// With the default of 150 that is 150000 ms. The check only runs after a wait, so the
		// timeout can run up to about 5 seconds over.
		synchronized(lockObject)
		{
		while (con_count >= maxSessions)                  // wait till number of  concurrent executions is less than max allowed
		{
			synchronized(lockObject)
			{
				if (m_debug) System.out.println("NOTE: Waiting because maximum batch sessions exceeded.");
				lockObject.wait(5000);
												
				long etime = System.currentTimeMillis();
				if ((etime - stime) > maxBatchWait)
				{
					throw new Exception(BulkEmailUtils.getProperties().getProperty("TryItAgainLater.txt"));
				}
			}
		}
			
		// The count is raised before the try, so the finally below runs exactly one decrement for
		// this increment.
		incrementCount();
		}
		try
		{
			// we are running SAS locally on the server machine in SAS Batch
			try
			{
				BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(codeStream);
				String sasCode = BulkEmailUtils.getStreamString(adapter, "UTF-8");
				File [] outputFiles = null;
				int streamCount = getStreamCount(sasCode);
				if (streamCount > 0)
				{
					outputFiles = new File[streamCount];
					for (int i = 0; i < outputFiles.length; i++)
					{
						File f = File.createTempFile("bes_sas_" + System.currentTimeMillis(), ".tmp", tempDir);
						f.deleteOnExit();
						String fn = f.getAbsolutePath();
						// Each backslash in the path is doubled because replaceAll treats
						// backslashes in the replacement text as escapes. The next replaceAll
						// turns each pair back into one, so C:\tmp\a.tmp appears unchanged in the
						// SAS code.
						fn = fn.replaceAll("\\\\", "\\\\\\\\");
						// The dollar signs are escaped because the placeholder is used as a regex.
						// The trailing $$ keeps $$STREAM1$$ from matching the start of
						// $$STREAM10$$.
						String s = "\\$\\$STREAM" + (i + 1) + "\\$\\$";
						sasCode = sasCode.replaceAll(s, fn);
						outputFiles[i] = f;
					}
				}
				// The wrapper below includes this source file, so both files must exist until SAS
				// exits. Both are removed only at JVM exit.
				File sourceCodeFile = File.createTempFile("bes_sas_" + System.currentTimeMillis(), ".sas", tempDir);
				sourceCodeFile.deleteOnExit();
				OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(sourceCodeFile), "UTF-8");
				PrintWriter out = new PrintWriter(w);
				out.write(sasCode);
				w.close();
				out.close();
				// The wrapper program includes the real source with UTF-8 encoding and a
				// 32767-byte record length, so UTF-8 code with long lines is read as written.
				File sasCodeFile = File.createTempFile("bes_sas_" + System.currentTimeMillis(), ".sas", tempDir);
				sasCodeFile.deleteOnExit();
				w = new OutputStreamWriter(new FileOutputStream(sasCodeFile), "UTF-8");
				out = new PrintWriter(w);
				out.println("FILENAME _PGM ");
				out.println("\"" + sourceCodeFile.getAbsolutePath() + "\"");
				out.println(" RECFM=V LRECL=32767 ENCODING=\"UTF-8\";%INCLUDE _PGM;");
				w.close();
				out.close();
				// The log and list files are created empty up front, so they can still be opened
				// below if SAS never writes to them.
				File sasLogFile = File.createTempFile("bes_sas_" + System.currentTimeMillis(), ".log", tempDir);
				FileOutputStream emptyStream = new FileOutputStream(sasLogFile);
				emptyStream.close();
				sasLogFile.deleteOnExit();
				File sasPrintFile = File.createTempFile("bes_sas_" + System.currentTimeMillis(), ".lst", tempDir);
				emptyStream = new FileOutputStream(sasPrintFile);
				emptyStream.close();
				sasPrintFile.deleteOnExit();
				String cmd = "";
				String osname = System.getProperty("os.name");
				osname = osname.toUpperCase();
				if (osname.indexOf("WIN") != -1)
				{
					cmd = "\"" + p.getProperty("SASExePath", "SAS") + "\"  ";                
					cmd += " \"" + sasCodeFile.getAbsolutePath() + "\"";
					cmd += " -log \"" + sasLogFile.getAbsolutePath() + "\" ";
					cmd += " -print \"" + sasPrintFile.getAbsolutePath() + "\" ";
					cmd += " -noterminal -nologo " + sasopts;
				}
				else
				{
					cmd = p.getProperty("SASExePath", "SAS") + "  ";                    
					cmd += sasCodeFile.getAbsolutePath();
					cmd += " -log " + sasLogFile.getAbsolutePath();
					cmd += " -print " + sasPrintFile.getAbsolutePath();
					cmd += " -noterminal " + sasopts;
				} // end else
				if (m_debug) System.out.println("NOTE: SAS command - " + cmd);
				Process process = Runtime.getRuntime().exec(cmd);                
				BulkEmailUtils.getProcessOutput(process);
				int rc = process.waitFor();                
				// Return codes 0 to 6 return the payload. A higher code throws before any output
				// file is opened.
				if (rc > 6) throw new Exception(BulkEmailUtils.formatMessage("ErrorCmd.txt", Integer.toString(rc), cmd));
				// The payload order is log, list, then one stream per $$STREAMn$$ file in
				// placeholder order.
				payload.add(new BulkEmailServerRemoteStreamImpl(new FileInputStream(sasLogFile)));
				payload.add(new BulkEmailServerRemoteStreamImpl(new FileInputStream(sasPrintFile)));
				if (outputFiles != null)
				{
					for (int i = 0; i < outputFiles.length; i++)
					{
						payload.add(new BulkEmailServerRemoteStreamImpl(new FileInputStream(outputFiles[i])));
					}
				}
				return payload;
			} // end try
			catch (Exception e)
			{
				throw e;
			}
		}// end try
		finally
		{
			decrementCount();
			synchronized(lockObject)
			{
				lockObject.notifyAll();
			}
		}
	} // end runSASCode() method
	
	/**
	 * Counts the consecutive $$STREAMn$$ placeholders (starting at 1) present in the SAS code.
	 */
	private static int getStreamCount(String sasCode)
	{
		
		int count = 0;
		// Only consecutive placeholders from $$STREAM1$$ upward are counted, capped at 9999. If
		// $$STREAM2$$ is absent, $$STREAM3$$ and later are not counted and stay unreplaced in the
		// code.
		for (int i = 0; i < 9999; i++)
		{
			String s = "$$STREAM" + (i + 1) + "$$";
			int pos = sasCode.indexOf(s);
			if (pos == -1) return count;
			count++;
		}
		return count;
	} // end getStreamCount() method

	/**
	 * Creates a new SAS Out-of-Band job in the reports directory
	 * @param name - name of the new job
	 * @param type - use "broadcast", "batch", "group" or "rss"
	 * @return String - the full path to the new SAS Out-of-Band program
	 * @throws Exception
	 */
	public static String newOOBJob(String name, String type)
	throws Exception
	{
		String newPath = null;
		try
		{
			File dir = BulkEmailUtils.getReportDir();
			// A null or unrecognised type leaves dir at the reports directory, which is the
			// broadcast location.
			if (type != null && type.equalsIgnoreCase("group"))
			{
				dir = new File(BulkEmailUtils.joinPath(dir.getAbsolutePath(), "group"));
				if (!dir.exists()) dir.mkdir();
			}
			if (type != null && type.equalsIgnoreCase("batch"))
			{
				dir = new File(BulkEmailUtils.joinPath(dir.getAbsolutePath(), "batch"));
				if (!dir.exists()) dir.mkdir();
			}
			if (type != null && type.equalsIgnoreCase("rss"))
			{
				dir = new File(BulkEmailUtils.joinPath(dir.getAbsolutePath(), "rss"));
				if (!dir.exists()) dir.mkdir();
			}
			newPath = BulkEmailUtils.joinPath(dir.getAbsolutePath(), name + ".sas");
			File nf = new File(newPath);
			// The path is checked before the existence test, so names that resolve outside dir are
			// rejected before any file is touched.
			checkJobPath(dir, nf);
			if (nf.exists()) throw new Exception(props.getProperty("UniqueName.txt"));
			// The new job starts as an empty file.
			FileOutputStream out = new FileOutputStream(nf);
			out.close();
			return newPath;
		} // end try
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Deletes an existing SAS Out-of-Band job in the reports directory
	 * @param name - the name of the SAS Out-Of-Band job
	 * @param type - use "broadcast", "batch", "group" or "rss".
	 * @throws Exception
	 */
	public static boolean deleteOOBJob(String name, String type)
	throws Exception
	{
		try
		{
			File dir = BulkEmailUtils.getReportDir();
			if (type != null && type.equalsIgnoreCase("group"))
			{
				dir = new File(BulkEmailUtils.joinPath(dir.getAbsolutePath(), "group"));
				if (!dir.exists()) dir.mkdir();
			}
			if (type != null && type.equalsIgnoreCase("batch"))
			{
				dir = new File(BulkEmailUtils.joinPath(dir.getAbsolutePath(), "batch"));
				if (!dir.exists()) dir.mkdir();
			}
			if (type != null && type.equalsIgnoreCase("rss"))
			{
				dir = new File(BulkEmailUtils.joinPath(dir.getAbsolutePath(), "rss"));
				if (!dir.exists()) dir.mkdir();
			}
			String jobPath = BulkEmailUtils.joinPath(dir.getAbsolutePath(), name + ".sas");
			File nf = new File(jobPath);
			// A name resolving outside the job directory throws IllegalArgumentException before
			// anything is deleted.
			checkJobPath(dir, nf);
			if (!nf.exists()) throw new Exception(props.getProperty("JobNotExist.txt"));
			return nf.delete();
		} // end try
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Renames an existing SAS Out-of-Band job in the reports directory
	 * @param currentName String - the current SAS Out-Of-Band job name
	 * @param newName String - the new SAS Out-of-Band job name
	 * @param type String - use "broadcast", "batch", "rss" or "group"
	 * @return String - the full path to the newly named SAS Out-of-Band program
	 * @throws Exception
	 */
	public static String renameOOBJob(String currentName, String newName, String type)
	throws Exception
	{
		try
		{
			File dir = BulkEmailUtils.getReportDir();
			if (type != null && type.equalsIgnoreCase("group"))
			{
				dir = new File(BulkEmailUtils.joinPath(dir.getAbsolutePath(), "group"));
				if (!dir.exists()) dir.mkdir();
			}
			if (type != null && type.equalsIgnoreCase("batch"))
			{
				dir = new File(BulkEmailUtils.joinPath(dir.getAbsolutePath(), "batch"));
				if (!dir.exists()) dir.mkdir();
			}
			if (type != null && type.equalsIgnoreCase("rss"))
			{
				dir = new File(BulkEmailUtils.joinPath(dir.getAbsolutePath(), "rss"));
				if (!dir.exists()) dir.mkdir();
			}
			String newPath = BulkEmailUtils.joinPath(dir.getAbsolutePath(), newName + ".sas");

			File nf = new File(newPath);
			// Both the new and the current name must resolve inside dir, and the new name must not
			// already exist.
			checkJobPath(dir, nf);
			if (nf.exists()) throw new Exception(props.getProperty("UniqueName.txt"));
			String oldPath = BulkEmailUtils.joinPath(dir.getAbsolutePath(), currentName + ".sas");
			checkJobPath(dir, new File(oldPath));

			File cf = new File(oldPath);

			if (!cf.exists()) throw new Exception(props.getProperty("JobNotExist.txt"));
			if (!cf.renameTo(nf)) throw new Exception("Unable to rename job");
			return nf.getAbsolutePath();
		} // end try
		catch (Exception e)
		{
			throw e;
		}
	} // end renameOOBJob() method

	/**
	 * Saves an inputstream to a SAS Out-of-Band job name in the reports directory.  The SAS Out Of Band
	 * job is overwritten; it must already exist.
	 *
	 * @param currentName String -  the name of the SAS Out-Of-Band job to be saved.
	 * @param stream RemoteStream
	 * @param type String - use "broadcast", "group", "batch" or "rss"
	 * @return boolean - true if successful
	 * @throws Exception
	 */
		public static boolean updateOOBJob(String currentName, BulkEmailServerRemoteStream stream, String type)
			throws Exception
		{
			try
			{
				File dir = BulkEmailUtils.getReportDir();
				if (type != null && type.equalsIgnoreCase("group"))
				{
					dir = new File(BulkEmailUtils.joinPath(dir.getAbsolutePath(), "group"));
					if (!dir.exists()) dir.mkdir();
				}
				if (type != null && type.equalsIgnoreCase("batch"))
				{
					dir = new File(BulkEmailUtils.joinPath(dir.getAbsolutePath(), "batch"));
					if (!dir.exists()) dir.mkdir();
				}
				if (type != null && type.equalsIgnoreCase("rss"))
				{
					dir = new File(BulkEmailUtils.joinPath(dir.getAbsolutePath(), "rss"));
					if (!dir.exists()) dir.mkdir();
				}
				String oldPath = BulkEmailUtils.joinPath(dir.getAbsolutePath(), currentName + ".sas");
				File cf = new File(oldPath);
				checkJobPath(dir, cf);
				
				// The job must already exist. FileOutputStream truncates it before the stream is
				// copied in.
				if (!cf.exists()) throw new Exception(props.getProperty("JobNotExist.txt"));
				BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(stream);
				BulkEmailUtils.copyStream(adapter, new FileOutputStream(cf));
				return true;
			} // end try
			catch (Exception e)
			{
				throw e;
			}
		} // end updateOOBJob() method
	
	
	
	
	/**
	 * Ensures that a job file lies inside the given job directory.
	 */
	private static void checkJobPath(File dir, File job) throws Exception
	{
		// Canonical paths resolve ".." and links before the prefix test. The trailing separator
		// stops a sibling such as /r/group2 from passing for base /r/group. A name of "../x" in
		// /r/group resolves to /r/x.sas and is rejected.
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) base += File.separator;
		if (!job.getCanonicalPath().startsWith(base))
			throw new IllegalArgumentException("Invalid job name");
	}

	/**
	 * Increment the number of currently running Jobs.
	 */
	private static void incrementCount()
	{
		try
		{
			while (count_locked)
				synchronized(countLockObject)
				{
					if (m_debug) System.out.println("NOTE: Waiting to increment batch session counter.");
					countLockObject.wait(15000); 						
				}
		
			// The counter changes under countLockObject with the count_locked flag set. notifyAll
			// then wakes any caller waiting on countLockObject.
			synchronized(countLockObject)
			{
				count_locked = true;
				con_count++;
				count_locked = false;
			}
			if (m_debug) System.out.println("NOTE: Number of currently running SAS jobs is " + con_count);			
			synchronized(countLockObject)
			{
				countLockObject.notifyAll();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	} // end incrementCount() method
	
	/**
	 * Decrement the number of currently running jobs
	 */
	private static void decrementCount()
	{
		try
		{
			while (count_locked)
				synchronized(countLockObject)
				{
					if (m_debug) System.out.println("NOTE: Waiting to decrement batch session counter.");
					countLockObject.wait(15000);
				}
		
			synchronized(countLockObject)
			{
				count_locked = true;
				con_count--;
				count_locked = false;
			}
			if (m_debug) System.out.println("NOTE: Number of currently running SAS jobs is " + con_count);
			synchronized(countLockObject)
			{
				countLockObject.notifyAll();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	} // end decrementCount() method
	
} // end SASOOBAdapterImpl class
