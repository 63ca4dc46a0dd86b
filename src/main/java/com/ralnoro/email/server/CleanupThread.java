/*
 * Deletes temporary files left by the server: first everything in the server's temp directory,
 * then stale files in the system temp directory whose names contain "bes", with a second pass for
 * names containing "bes_pub". Constructing a CleanupThread starts it at once, and its run does a
 * single cleanup pass; the static methods can also be called directly. When bes_cleanup or
 * pub_cleanup get post set to true and a configuration exists, they first ask the tracker's web
 * tier, and the WebAppURL application when set, to clean up over HTTP; cleanup itself passes
 * false. Failures are swallowed and printed only when the CleanupDebug system property is set.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerLog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.URL;

public class CleanupThread extends Thread
{	
	SupervisorThread m_supthread = null;
	BulkEmailServerLog m_log = null;
	
	public CleanupThread(SupervisorThread supthread, BulkEmailServerLog log)
	{
		super("Cleanup Thread");
		m_log = log;
		m_supthread = supthread;
		
		start();
	}
	
	public void run()
	{
		cleanup();
	}
	
	public static void cleanup()
	{
		// remove files from the .bes directory
		File temp = BulkEmailUtils.getTempDir();
		File[] files = temp.listFiles();
		if (files != null)
		{
			for (int i = 0; i < files.length; ++i)
			{
				File delFile = files[i];
				// Only one level of subdirectory is emptied; File.delete fails on a directory that
				// is not empty, so a subdirectory that holds further subdirectories stays in
				// place.
				if (delFile.isDirectory())
				{
					File[] dirFiles = delFile.listFiles();
					if (dirFiles != null)
					{
						for (int j = 0; j < dirFiles.length; ++j)
						{
							dirFiles[j].delete();
						}
					}
					delFile.delete();
				}
				else
				{
					delFile.delete();
				}
			}
		}
		
		// cleanup bes temporary files
		bes_cleanup(false);
		
		// cleanup publication temporary files
		pub_cleanup(false);
	}
	
	public static void bes_cleanup(boolean post)
	{
		try
		{
			long count = 0;
			
			// Setting the PreventBesFileCleanup system property to true skips both the HTTP
			// request and the file deletion.
			if (Boolean.getBoolean("PreventBesFileCleanup")) return;
			
			if (post && SupervisorThread.getConfig() != null)
			{
				try
				{
					// ask the mid-tier to clean up as well
					BulkEmailServerConfig c = SupervisorThread.getConfig();
					
					String pUrl = c.getTrackerHREF();
					// Replaces the last "redir" in the tracker link, so a path ending in /redir
					// becomes /operate?action=cleanup.
					pUrl = pUrl.replaceFirst("redir(?!.*redir)", "operate");
					pUrl = pUrl + "?action=cleanup";
							
					if (Boolean.getBoolean("CleanupDebug")) 
					{
						//DC-I18N (Exception String)
						System.out.println("NOTE: Posting " + pUrl);
					}
					URL url = new URL(pUrl);
					
					// The response body is read fully through getStreamSize so that the remote
					// cleanup has finished before local deletion starts.
					InputStream is = url.openStream();
					
					//Make sure the operation is completed
					BulkEmailUtils.getStreamSize(is);
					
					//Also cleanup publications WEB running in the app server
					pUrl = ServerCore.m_server_properties.getProperty("WebAppURL", null);
					if (pUrl != null)
					{
						// Nothing is inserted between the base and cleanup.jsp, so WebAppURL must
						// end with a slash to form a page path.
						pUrl += "cleanup.jsp";
						if (Boolean.getBoolean("CleanupDebug"))
						{
							//DC-I18N (Exception String)
							System.out.println("NOTE: Posting " + pUrl);
						}
						url = new URL(pUrl);
						is = url.openStream();
						BulkEmailUtils.getStreamSize(is);
					}
				}
				catch (Exception e)
				{
					if (Boolean.getBoolean("CleanupDebug")) 
					{
						//DC-I18N (Exception String)
						System.out.println("ERROR: Mid-tier cleanup failed.");
						e.printStackTrace();
					}	
				}
			}
			
			// cleanup temporary files
			long hours = Long.parseLong(System.getProperty("TemporaryFileTTL", "6"));
			// The TTL is read from TemporaryFileTTL in hours, six by default; a value that is not
			// a number throws, and the outer catch swallows it, so the whole pass is skipped. This
			// temp file is created only to find the system temp directory through its parent; its
			// name begins with "bes", so it is listed too, but being new it is left until a later
			// pass finds it stale.
			File dummy = File.createTempFile("bes" + Long.toString(System.currentTimeMillis(), 36), ".txt");
			File[] files= null;
			files = dummy.getParentFile().listFiles(m_filter);
			long ctime = System.currentTimeMillis();
			if (files != null)
			{
				for (int i = 0; i < files.length; ++i)
				{
					File delFile = files[i];
					// The filter already keeps only names containing "bes", so this test passes
					// for every listed file; it also matches "bes_pub" names, so this method
					// removes stale publication files as well, even when PreventPubFileCleanup is
					// set.
					if (delFile.getName().indexOf("bes") != -1)
					{	//Temporary file
						// With the default of 6 hours the limit is 6 * 60 * 60 * 1000 = 21,600,000
						// ms, so a file last modified 7 hours ago is deleted and one modified 5
						// hours ago is kept.
						if ((ctime - delFile.lastModified()) > (hours * 60 * 60 * 1000))
						{	//Stale temporary file
							if (Boolean.getBoolean("CleanupDebug")) 
							{
								//DC-I18N (Exception String)
								System.out.println("NOTE: Deleting stale temporary file - " + 
									delFile.getAbsolutePath());
							}			
							++count;	
							delFile.delete();
						}
					}
				}
			}
			if (SupervisorThread.getConfig() != null)
			{
				// The count goes to the server log only at logging level 2 or above; with no
				// configuration it is printed to standard output instead.
				if (SupervisorThread.getConfig().getLoggingLevel() >= BulkEmailConstants.LOGGING_LEVEL2)
				{
					//DC-I18N (Exception String)
					SupervisorThread.getServerLog().addNote(count + " stale temporary files deleted.");
				}
			}
			else
			{
				//DC-I18N (Exception String)
				System.out.println("NOTE: " + count + " stale temporary files deleted.");
			}		
		} 
		catch (Exception e) 
		{
			if (Boolean.getBoolean("CleanupDebug")) 
			{
				//DC-I18N (Exception String)
				System.out.println("ERROR: Fatal cleanup error occurred.");
				e.printStackTrace();
			}
		}
	}
	
	public static void pub_cleanup(boolean post)
	{
		try
		{
			long count = 0;
			
			if (Boolean.getBoolean("PreventPubFileCleanup")) return;
			
			if (post && SupervisorThread.getConfig() != null)
			{
				try
				{
					// ask the mid-tier to clean up as well
					BulkEmailServerConfig c = SupervisorThread.getConfig();
					
					String pUrl = c.getTrackerHREF();
					pUrl = pUrl.replaceFirst("redir(?!.*redir)", "operate");
					pUrl = pUrl + "?action=cleanup";
							
					if (Boolean.getBoolean("CleanupDebug")) 
					{
						//DC-I18N (Exception String)
						System.out.println("NOTE: Posting " + pUrl);
					}
					URL url = new URL(pUrl);
					
					InputStream is = url.openStream();
					
					//Make sure the operation is completed
					BulkEmailUtils.getStreamSize(is);
					
					//Also cleanup publications WEB running in the app server
					pUrl = ServerCore.m_server_properties.getProperty("WebAppURL", null);
					if (pUrl != null)
					{
						pUrl += "cleanup.jsp";
						if (Boolean.getBoolean("CleanupDebug"))
						{
							//DC-I18N (Exception String)
							System.out.println("NOTE: Posting " + pUrl);
						}
						url = new URL(pUrl);
						is = url.openStream();
						BulkEmailUtils.getStreamSize(is);
					}
				}
				catch (Exception e)
				{
					if (Boolean.getBoolean("CleanupDebug")) 
					{
						//DC-I18N (Exception String)
						System.out.println("ERROR: Mid-tier cleanup failed.");
						e.printStackTrace();
					}	
				}
			}
			
			// cleanup temporary files
			long hours = Long.parseLong(System.getProperty("TemporaryFileTTL", "6"));
			File dummy = File.createTempFile("bes" + Long.toString(System.currentTimeMillis(), 36), ".txt");
			File[] files= null;
			files = dummy.getParentFile().listFiles(m_filter);
			long ctime = System.currentTimeMillis();
			if (files != null)
			{
				for (int i = 0; i < files.length; ++i)
				{
					File delFile = files[i];
					// Narrower than the filter: only names containing "bes_pub" are candidates
					// here.
					if (delFile.getName().indexOf("bes_pub") != -1)	
					{	//Temporary file
						if ((ctime - delFile.lastModified()) > (hours * 60 * 60 * 1000))
						{	//Stale temporary file
							if (Boolean.getBoolean("CleanupDebug")) 
							{
								//DC-I18N (Exception String)
								System.out.println("NOTE: Deleting stale temporary file - " + 
									delFile.getAbsolutePath());
							}			
							++count;	
							delFile.delete();
						}
					}
				}
			}
			if (SupervisorThread.getConfig() != null)
			{
				if (SupervisorThread.getConfig().getLoggingLevel() >= BulkEmailConstants.LOGGING_LEVEL2)
				{
					//DC-I18N (Exception String)
					SupervisorThread.getServerLog().addNote(count + " publication temporary files deleted.");
				}
			}
			else
			{
				//DC-I18N (Exception String)
				System.out.println("NOTE: " + count + " publication temporary files deleted.");
			}		
		} 
		catch (Exception e) 
		{
			if (Boolean.getBoolean("CleanupDebug")) 
			{
				//DC-I18N (Exception String)
				System.out.println("ERROR: Fatal cleanup error occurred.");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shared by both cleanup methods; accepts names containing "bes" anywhere, case-sensitively.
	 */
	private static CleanupFilter m_filter = new CleanupFilter();
	
	private static class CleanupFilter implements FilenameFilter
	{
		/**
		 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
		 */
		public boolean accept(File dir, String name)
		{
			if (name.indexOf("bes") != -1){
				return true;
			} else{
				return false;
			}
		}
	}
}
