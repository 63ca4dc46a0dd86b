/*
 * Keeps SAS job files as ".sas" files in a report directory and its "group", "batch" and "rss"
 * subdirectories, and runs submitted SAS code. The job methods turn a type into one of these
 * directories, build "<name>.sas" there and pass the path through checkJobFile before touching the
 * file. runSASCode first reads its settings through getAdapterProperties. When a workspace host is
 * configured it hands the whole run to SASIOMAdapterImpl; otherwise it writes the code to temp
 * files and starts a local SAS process. The static con_count, guarded through lockObject, caps how
 * many local processes run at once; extra callers wait, and give up after a time limit.
 */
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

public class SASOOBAdapterImpl {
	
	/**
	 * countLockObject is the monitor for changes to count_locked and con_count; lockObject is the
	 * monitor on which runSASCode waits for a free session slot and is woken when a job ends.
	 */
	private static Object countLockObject=new Object();
	private static Object lockObject=new Object();
	
	/**
	 * Set true only inside a countLockObject block while con_count changes; incrementCount and
	 * decrementCount wait in 15-second steps while it is true.
	 */
	private static boolean count_locked=false;
	/**
	 * Number of local SAS processes counted as running: raised before a process starts and lowered
	 * in runSASCode's finally block.
	 */
	private static long con_count=0;
	/**
	 * Loaded once when the class initializes; supplies the texts for the UniqueName.txt and
	 * JobNotExist.txt errors.
	 */
	private static Properties props=BulkEmailUtils.getProperties();
	/**
	 * Starts true, but every runSASCode call overwrites it from the BatchSASDebug system property.
	 */
	protected static boolean m_debug=true;
	
	
	
	/**
	 * Lists every ".sas" file as a Properties with Name (file name without ".sas"), Path and Type.
	 * For example, group/weekly.sas gives Name "weekly", Type "group". Results come in the order
	 * broadcast (top directory), group, rss, batch; order within one directory is whatever
	 * listFiles returns. On an exception the stack trace is printed and the jobs gathered so far
	 * are returned.
	 */
	public static Vector getAdapterJobs(String parm) {
		Vector jobs=new Vector();
		
		try {
			File reportdir=BulkEmailUtils.getReportDir();
			File groupdir=new File(BulkEmailUtils.joinPath(reportdir.getAbsolutePath(), "group"));
			File batchdir=new File(BulkEmailUtils.joinPath(reportdir.getAbsolutePath(), "batch"));
			File rssdir=new File(BulkEmailUtils.joinPath(reportdir.getAbsolutePath(), "rss"));
			// Missing subdirectories are created here, so later scans and job operations find a
			// directory.
			if(!groupdir.exists()) groupdir.mkdir();
			if(!batchdir.exists()) batchdir.mkdir();
			if(!rssdir.exists()) rssdir.mkdir();
			
			//Get broadcast jobs
			File[] files=reportdir.listFiles();
			// listFiles gives null for a directory it cannot read; that directory adds no jobs.
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File f = files[i];
					// The match is case-sensitive, so "X.SAS" is not listed; the substring drops
					// the four characters of ".sas".
					if (f.getAbsolutePath().endsWith(".sas")) {
						Properties p = new Properties();
						p.setProperty("Name", f.getName().substring(0, f
								.getName().length() - 4));
						p.setProperty("Path", f.getAbsolutePath());
						p.setProperty("Type", "broadcast");
						jobs.add(p);
					}
				}
			}
			
			//Get group jobs
			files=groupdir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File f = files[i];
					if (f.getAbsolutePath().endsWith(".sas")) {
						Properties p = new Properties();
						p.setProperty("Name", f.getName().substring(0, f
								.getName().length() - 4));
						p.setProperty("Path", f.getAbsolutePath());
						p.setProperty("Type", "group");
						jobs.add(p);
					}
				}
			}
			
			//Get rss jobs
			files=rssdir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File f = files[i];
					if (f.getAbsolutePath().endsWith(".sas")) {
						Properties p = new Properties();
						p.setProperty("Name", f.getName().substring(0, f
								.getName().length() - 4));
						p.setProperty("Path", f.getAbsolutePath());
						p.setProperty("Type", "rss");
						jobs.add(p);
					}
				}
			}
			
			//Get batch jobs
			files=batchdir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File f = files[i];
					if (f.getAbsolutePath().endsWith(".sas")) {
						Properties p = new Properties();
						p.setProperty("Name", f.getName().substring(0, f
								.getName().length() - 4));
						p.setProperty("Path", f.getAbsolutePath());
						p.setProperty("Type", "batch");
						jobs.add(p);
					}
				}
			}
			

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return jobs;
	}
	
	
	/**
	 * Chooses remote mode when the WorkspaceHost system property is set and copies the optional
	 * port, user, password and protocol. Otherwise the executable path must exist on disk. In both
	 * modes the macros file must then exist; an early return leaves out every later key.
	 * Exceptions are printed and whatever was set so far is returned.
	 */
	public static Properties getAdapterProperties(String parm) {
		Properties configInfo=new Properties();
		try {
			if (System.getProperties().containsKey("WorkspaceHost")) {
				configInfo.setProperty("WorkspaceHost",
						System.getProperty("WorkspaceHost"));
				
				if (System.getProperties().containsKey("WorkspacePort"))
					configInfo.setProperty("WorkspacePort",
							System.getProperty("WorkspacePort"));
				if (System.getProperties().containsKey("WorkspaceUser"))
					configInfo.setProperty("WorkspaceUser",
							System.getProperty("WorkspaceUser"));
				if (System.getProperties().containsKey("WorkspacePassword"))
					configInfo.setProperty("WorkspacePassword",
							System.getProperty("WorkspacePassword"));
				if (System.getProperties().containsKey("WorkspaceProtocol"))
					configInfo.setProperty("WorkspaceProtocol",
							System.getProperty("WorkspaceProtocol"));

			} else {
				// A default path is used when SASExePath is not set.
				String exepath=System.getProperty("SASExePath", "C:\\Program Files\\SAS\\SAS 9.1\\SAS.EXE");
				File f=new File(exepath);
				// A missing executable gives an empty result, with no AdapterMacrosPath or
				// WebAppURL.
				if (!f.exists()) return configInfo;
				configInfo.setProperty("SASExePath", exepath);
			}
			
			// When AdapterMacrosPath is not set, the default is <app home>/sasmacro/sem.sas.
			String macropath=System.getProperty("AdapterMacrosPath",null);
			if(macropath==null) {
				File mf=BulkEmailUtils.getAppHome();
				macropath=BulkEmailUtils.joinPath(mf.getAbsolutePath(),"sasmacro","sem.sas");
			}
			File f=new File(macropath);
			// A missing macros file keeps the connection keys but drops AdapterMacrosPath and
			// WebAppURL.
			if (!f.exists()) return configInfo;
			configInfo.setProperty("AdapterMacrosPath", macropath);
			
			if(System.getProperty("WebAppURL")!=null) configInfo.setProperty("WebAppURL", System.getProperty("WebAppURL"));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return configInfo;
	}
	
	
	
	
	/**
	 * Reads the code as UTF-8 and turns each $$STREAMn$$ placeholder into a temp file path. It
	 * writes the code and a wrapper, runs the process and returns streams in this order: log,
	 * listing, then one file per placeholder in order. It throws when the wait for a slot times
	 * out or the exit code is above 6.
	 */
	public static Vector runSASCode(BulkEmailServerRemoteStream code_stream) throws Exception {
		
		Vector payload=new Vector();
		Properties p=getAdapterProperties("");
		File temp=BulkEmailUtils.getTempDir();
		
		// Boolean.getBoolean is true only when the property equals "true", ignoring case; an
		// absent property switches debug output off.
		m_debug = Boolean.getBoolean("BatchSASDebug");
		
		String sasopts=System.getProperty("BatchSASOptions","");
		
		// Remote mode handles the whole job elsewhere and never touches the session counter.
		if(p.getProperty("WorkspaceHost")!=null) {
			return SASIOMAdapterImpl.runSASCode(code_stream);
		}
		
		int maxSessions=2;
		long maxBatchWait=150;
		
		try {
			
			// Both values are parsed in one try: if the wait fails to parse, the sessions value
			// keeps its default of 2; if only the sessions value fails, the parsed wait is kept.
			maxBatchWait=Long.parseLong(System.getProperty("MaximumBatchWait","150"));
			maxSessions=Integer.parseInt(System.getProperty("MaximumBatchSessions","2"));

		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Any value above 1 becomes 2; values of 1 or less stay, and 0 or less makes every caller
		// wait until the timeout.
		if (maxSessions > 1) {
			maxSessions=2;
		}
		
		// Seconds to milliseconds: the default 150 becomes 150000.
		maxBatchWait = maxBatchWait * 1000;
		
		
		long stime=System.currentTimeMillis();
		// The count check and incrementCount run under one lockObject hold, so two callers cannot
		// both take the last slot. wait(5000) releases the monitor until a finishing job calls
		// notifyAll or 5 seconds pass, then the count is checked again.
		synchronized (lockObject) {
		while (con_count >= maxSessions) {
			
			synchronized (lockObject) {
				if(m_debug) {
					if(m_debug) System.out.println("NOTE: Waiting because maximum batch sessions exceeded.");
				}
				lockObject.wait(5000);
				
				//Check if we've waited too long
				long etime=System.currentTimeMillis();
				// Time runs from stime, before the first wait, so with the default the caller
				// gives up after about 150 to 155 seconds. It leaves before the try block, so the
				// counter is not lowered for a slot it never took.
				if((etime - stime) > maxBatchWait)  throw new Exception(BulkEmailUtils.getProperties().getProperty("TryItAgainLater.txt"));
			}
			
		}
		
		
		incrementCount();
		}
		
		
		// From here on, the finally block gives back the slot whether the run succeeds or throws.
		try {
			BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(
					code_stream);

			String sascode = BulkEmailUtils.getStreamString(adapter, "UTF-8");

			File[] ofiles = null;

			// Placeholders are counted from $$STREAM1$$ upward; see getStreamCount for where
			// counting stops.
			int stream_count = getStreamCount(sascode);

			if (stream_count > 0) {
				ofiles = new File[stream_count];
				for (int i = 0; i < ofiles.length; i++) {
					File f;

					// Each placeholder gets its own temp file in the temp directory; deleteOnExit
					// removes it only when the JVM exits.
					f = File.createTempFile(
							"bes_sas_" + (System.currentTimeMillis()), ".tmp",
							temp);
					
					f.deleteOnExit();
					
					String fn=f.getAbsolutePath();
					
					// Backslashes are doubled because replaceAll treats a backslash in the
					// replacement as an escape. C:\t\a.tmp becomes C:\\t\\a.tmp here, and the next
					// replaceAll writes it into the code as C:\t\a.tmp.
					fn=fn.replaceAll("\\\\","\\\\\\\\");

					// The regex escapes the dollar signs, so it matches the literal text; i+1 maps
					// file 0 to $$STREAM1$$, and every occurrence gets the same path.
					String s = "\\$\\$STREAM" + (i + 1) + "\\$\\$";

					sascode = sascode.replaceAll(s, fn);

					ofiles[i] = f;
				}
			}
			
			// The code goes to a file of its own, written as UTF-8.
			File scodefile=File.createTempFile("bes_sas_" + (System.currentTimeMillis()),".sas",temp);
			scodefile.deleteOnExit();
			
			OutputStreamWriter w=new OutputStreamWriter(new FileOutputStream(scodefile),"UTF-8");
			PrintWriter out=new PrintWriter(w);
			out.write(sascode);
			w.close();
			out.close();
			
			// Wrapper program that includes the UTF-8 source file
			File tcodefile=File.createTempFile("bes_sas_" + (System.currentTimeMillis()),".sas",temp);
			tcodefile.deleteOnExit();
			
			w=new OutputStreamWriter(new FileOutputStream(tcodefile),"UTF-8");
			out=new PrintWriter(w);
			
			
			// Assigns the code file to fileref _PGM with variable records up to 32767 bytes and
			// UTF-8 encoding, then %INCLUDEs it, so the run reads it as UTF-8.
			out.println("FILENAME _PGM ");
			out.println("\""+scodefile.getAbsolutePath()+"\"");
			out.println(" RECFM=V LRECL=32767 ENCODING=\"UTF-8\";%INCLUDE _PGM;");
			
			w.close();
			out.close();
			
			// The log and print files are created empty in advance, so both exist to be streamed
			// back even if the process writes nothing to them.
			File sasLogFile = File.createTempFile("bes_sas_" + (System.currentTimeMillis()),".log",temp);
			FileOutputStream empty_stream = new FileOutputStream(sasLogFile);
			empty_stream.close();
			sasLogFile.deleteOnExit();

			File sasPrintFile = File.createTempFile("bes_sas_" + (System.currentTimeMillis()),".lst",temp);
			empty_stream = new FileOutputStream(sasPrintFile);
			empty_stream.close();
			sasPrintFile.deleteOnExit();

			String cmd="";
			
			String osname=System.getProperty("os.name");
			osname=osname.toUpperCase();
			
			// Runtime.exec(String) splits the command at whitespace. On Windows the paths are
			// wrapped in quotes and -nologo is added; elsewhere they are passed as they are.
			// BatchSASOptions always comes last.
			if(osname.indexOf("WIN")!=-1) {
				
				cmd="\""+p.getProperty("SASExePath","SAS")+"\"  ";
				cmd+=" \""+tcodefile.getAbsolutePath()+"\"";
				cmd+=" -log \""+sasLogFile.getAbsolutePath()+"\" ";
				cmd+=" -print \""+sasPrintFile.getAbsolutePath()+"\" ";
				cmd+=" -noterminal -nologo "+sasopts;
			} else {
				
				cmd=p.getProperty("SASExePath","SAS")+"  ";
				cmd+=tcodefile.getAbsolutePath();
				cmd+=" -log "+sasLogFile.getAbsolutePath();
				cmd+=" -print "+sasPrintFile.getAbsolutePath();
				cmd+=" -noterminal "+sasopts;
			}
			
			if(m_debug) System.out.println("NOTE: SAS command - "+cmd);

			Process process = Runtime.getRuntime().exec(cmd);
			BulkEmailUtils.getProcessOutput(process);
			
			int rc = process.waitFor();
			
			// Exit codes 0 to 6 are accepted; a higher code throws the ErrorCmd.txt message filled
			// in with the code and the command.
			if(rc>6) {
				throw new Exception(BulkEmailUtils.formatMessage("ErrorCmd.txt",Integer.toString(rc),cmd));
			}
			
			// The log comes first and the listing second; placeholder files follow in $$STREAM1$$,
			// $$STREAM2$$ order.
			payload.add(new BulkEmailServerRemoteStreamImpl(new FileInputStream(sasLogFile)));
			payload.add(new BulkEmailServerRemoteStreamImpl(new FileInputStream(sasPrintFile)));

			if (ofiles != null) {
				for (int i = 0; i < ofiles.length; i++) {
					payload.add(new BulkEmailServerRemoteStreamImpl(new FileInputStream(ofiles[i])));
				}
			}
			
			return payload;
		}catch(Exception ex) {

			throw ex;
			
		}
		finally {
			// The slot is given back and all waiters are woken, so one of them can take the freed
			// slot.
			synchronized(lockObject) {
				decrementCount();
				lockObject.notifyAll();
			}
		}
		
		
	}

	/**
	 * Counts placeholders from $$STREAM1$$ and stops at the first one missing, with 9999 as the
	 * upper limit. Code with $$STREAM1$$ and $$STREAM3$$ gives 1, so $$STREAM3$$ is never
	 * replaced.
	 */
	private static int getStreamCount(String sascode) {
		int count = 0;

		for (int i = 0; i < 9999; i++) {
			String s = "$$STREAM" + (i + 1) + "$$";
			int pos = sascode.indexOf(s);
			if (pos == -1)
				return count;
			count++;
		}

		return count;
	}

	
	
	/**
	 * A type of "group", "batch" or "rss", ignoring case, picks that subdirectory and creates it
	 * if needed; null or any other value uses the report directory itself. Creates an empty
	 * "<name>.sas" there and returns its path.
	 */
	public static String newOOBJob(String name,String type) throws Exception{
		String newPath=null;
		try {
		File reportdir=BulkEmailUtils.getReportDir();
		if (type!= null && type.equalsIgnoreCase("group")) {
			reportdir=new File(BulkEmailUtils.joinPath(reportdir.getAbsolutePath(), "group"));
			if(!reportdir.exists()) reportdir.mkdir();
		}
		
		if (type!= null && type.equalsIgnoreCase("batch")) {
			reportdir=new File(BulkEmailUtils.joinPath(reportdir.getAbsolutePath(), "batch"));
			if(!reportdir.exists()) reportdir.mkdir();
		}
		
		if (type!= null && type.equalsIgnoreCase("rss")) {
			reportdir=new File(BulkEmailUtils.joinPath(reportdir.getAbsolutePath(), "rss"));
			if(!reportdir.exists()) reportdir.mkdir();
		}
		
		newPath=BulkEmailUtils.joinPath(reportdir.getAbsolutePath(),name+".sas");
		// A name that leads outside the chosen directory, such as "../x", is refused before any
		// file is created.
		checkJobFile(reportdir, new File(newPath));

		File nf=new File(newPath);

		// An existing job with that name throws the UniqueName.txt message.
		if(nf.exists()) throw new Exception(props.getProperty("UniqueName.txt"));

		FileOutputStream out=new FileOutputStream(nf);
		out.close();
		
		return newPath;
		
		}catch(Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Picks the directory as newOOBJob does. A missing job throws the JobNotExist.txt message;
	 * otherwise it returns the result of File.delete.
	 */
	public static boolean deleteOOBJob(String name,String type) throws Exception {
		try {
			File reportdir=BulkEmailUtils.getReportDir();
			if (type!= null && type.equalsIgnoreCase("group")) {
				reportdir=new File(BulkEmailUtils.joinPath(reportdir.getAbsolutePath(), "group"));
				if(!reportdir.exists()) reportdir.mkdir();
			}
			
			if (type!= null && type.equalsIgnoreCase("batch")) {
				reportdir=new File(BulkEmailUtils.joinPath(reportdir.getAbsolutePath(), "batch"));
				if(!reportdir.exists()) reportdir.mkdir();
			}
			
			if (type!= null && type.equalsIgnoreCase("rss")) {
				reportdir=new File(BulkEmailUtils.joinPath(reportdir.getAbsolutePath(), "rss"));
				if(!reportdir.exists()) reportdir.mkdir();
			}
			
			String jobPath=BulkEmailUtils.joinPath(reportdir.getAbsolutePath(),name+".sas");
			checkJobFile(reportdir, new File(jobPath));
			
			File nf=new File(jobPath);
			
			if(!nf.exists()) throw new Exception(props.getProperty("JobNotExist.txt"));
		
			return nf.delete();
		} catch(Exception ex) {
			throw ex;
		}
		
	}
	
	/**
	 * Renames within a single type directory. Both the new and old paths are checked for escaping
	 * it; the new name must be free and the old job must exist. Returns the new absolute path.
	 */
	public static String renameOOBJob(String current_name,String new_name, String type) throws Exception { 
		try {

			File reportdir=BulkEmailUtils.getReportDir();
			if (type!= null && type.equalsIgnoreCase("group")) {
				reportdir=new File(BulkEmailUtils.joinPath(reportdir.getAbsolutePath(), "group"));
				if(!reportdir.exists()) reportdir.mkdir();
			}
			if (type!= null && type.equalsIgnoreCase("batch")) {
				reportdir=new File(BulkEmailUtils.joinPath(reportdir.getAbsolutePath(), "batch"));
				if(!reportdir.exists()) reportdir.mkdir();
			}
			if (type!= null && type.equalsIgnoreCase("rss")) {
				reportdir=new File(BulkEmailUtils.joinPath(reportdir.getAbsolutePath(), "rss"));
				if(!reportdir.exists()) reportdir.mkdir();
			}
			
			String newPath=BulkEmailUtils.joinPath(reportdir.getAbsolutePath(),new_name+".sas");
			checkJobFile(reportdir, new File(newPath));
			
			File nf=new File(newPath);

			if(nf.exists()) throw new Exception(props.getProperty("UniqueName.txt"));
			
			String oldPath=BulkEmailUtils.joinPath(reportdir.getAbsolutePath(),current_name+".sas");
			checkJobFile(reportdir, new File(oldPath));
			
			File cf=new File(oldPath);
			
			if(!cf.exists()) throw new Exception(props.getProperty("JobNotExist.txt"));
			
			// renameTo reports failure only by returning false, so false is turned into an
			// exception.
			if(!cf.renameTo(nf)) throw new Exception("Unable to rename job: "+cf.getName());
			
			return nf.getAbsolutePath();	
		}
		catch (Exception ex) {
			throw ex;
		}
		
	}
	
	/**
	 * Overwrites an existing job with the contents of the remote stream; FileOutputStream
	 * truncates the file first. A job that does not exist is not created.
	 */
	public static boolean updateOOBJob(String currentName,BulkEmailServerRemoteStream out_stream, String type) throws Exception {
		try {
			File out=BulkEmailUtils.getReportDir();
			
			if (type!= null && type.equalsIgnoreCase("group")) {
				out=new File(BulkEmailUtils.joinPath(out.getAbsolutePath(), "group"));
				if(!out.exists()) out.mkdir();
			}
			
			if (type!= null && type.equalsIgnoreCase("batch")) {
				out=new File(BulkEmailUtils.joinPath(out.getAbsolutePath(), "batch"));
				if(!out.exists()) out.mkdir();
			}
			
			if (type!= null && type.equalsIgnoreCase("rss")) {
				out=new File(BulkEmailUtils.joinPath(out.getAbsolutePath(), "rss"));
				if(!out.exists()) out.mkdir();
			}
			
			String oldPath=BulkEmailUtils.joinPath(out.getAbsolutePath(),currentName+".sas");
			checkJobFile(out, new File(oldPath));
			
			File cf=new File(oldPath);

			if(!cf.exists()) throw new Exception(props.getProperty("JobNotExist.txt")); 

			BulkEmailServerStreamAdapter adapter=new BulkEmailServerStreamAdapter(out_stream);
			
			BulkEmailUtils.copyStream(adapter, new FileOutputStream(cf));
			
			return true;
		}
		catch (Exception ex) {
			throw ex;
		}
		
	}
	
	
	
	/**
	 * getCanonicalPath resolves "." and ".." so the prefix test compares real locations. The added
	 * separator keeps a sibling from passing: for base "/r/group", the file "/r/group2/x.sas"
	 * fails against "/r/group/".
	 */
	private static void checkJobFile(File dir, File f) throws Exception {
		String base=dir.getCanonicalPath();
		if(!base.endsWith(File.separator)) base+=File.separator;
		if(!f.getCanonicalPath().startsWith(base)) throw new Exception("Invalid job name: "+f.getName());
	}
	
	/**
	 * Waits while count_locked is set, then raises con_count under countLockObject and wakes other
	 * waiters. Exceptions, including an interrupted wait, are printed rather than thrown.
	 */
	private static void incrementCount() {
		try {
			while(count_locked) {
				synchronized(countLockObject) {
					if(m_debug) {
						if(m_debug) System.out.println("NOTE: Waiting to increment batch session counter.");
					}

						countLockObject.wait(15000);
				}
			}
			
			synchronized(countLockObject) {
				count_locked=true;
				con_count++;
				count_locked=false;
			}
			
			if(m_debug) {
				if(m_debug) System.out.println("NOTE: Number of currently running SAS jobs is "+con_count);
			}
			
			synchronized(countLockObject) {
				countLockObject.notifyAll();
			}
			
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Mirror of incrementCount that lowers con_count; runSASCode calls it while holding
	 * lockObject.
	 */
	private static void decrementCount() {
		try {
			while(count_locked) {
				synchronized(countLockObject) {
					if(m_debug) {
						if(m_debug) System.out.println("NOTE: Waiting to decrement batch session counter.");
					}

						countLockObject.wait(15000);
				}
			}
			
			synchronized(countLockObject) {
				count_locked=true;
				con_count--;
				count_locked=false;
			}
			
			if(m_debug) {
				if(m_debug) System.out.println("NOTE: Number of currently running SAS jobs is "+con_count);
			}
			
			synchronized(countLockObject) {
				countLockObject.notifyAll();
			}
			
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
