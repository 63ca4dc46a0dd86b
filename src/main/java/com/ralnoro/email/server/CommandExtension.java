package com.ralnoro.email.server;

import java.io.FileInputStream;
import java.util.Properties;

/*******************************************************************************************
 * The CommandExtension provides basic command execution in the Java run-time.
 * This can be used to perform recurring tasks in the SEM server.
 * <br><br>
 * To setup commands for this mechanism add entries like the following to
 * commands.properties in the configuration directory:
 * <code>
	Command1=cmd.exe /C /k "echo Testing Basic Commands"
 * </code>
 * <br><br>
 * To setup a period for this extension to run it's work, use commands.properties
 * <code>
	CommandPeriod=3600000
 * </code>
 ******************************************************************************************/
public class CommandExtension extends Thread
{
	/**
	 * Reloaded every cycle, so edits to commands.properties apply without a restart.
	 */
	private Properties m_cmd_props = new Properties();
	
	private static boolean m_debug = Boolean.getBoolean("sem.debug");
	
	public CommandExtension()
	{
		super("CommandExtension worker thread");
	}
	
	public void run()
	{
		synchronized(this)
		{
			for (;;)
			{
				// Open the property file
				try
				{
					String cf = BulkEmailUtils.joinPath(BulkEmailUtils.getConfigDir().getAbsolutePath(), "commands.properties");
					try (FileInputStream s = new FileInputStream(cf))
					{
						// If the file cannot be opened, this clear is skipped and the previous
						// commands run again.
						m_cmd_props.clear();
						m_cmd_props.load(s);
					}
				}
				catch (Exception e)
				{
					// if we can't read the command properties - log an exception
					// and try again next time
					try
					{
						SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
					}
					catch (Exception re) {}
				}
				
				// Start any registered commands
				try
				{
					// Keys are read as Command1, Command2 and so on, stopping at the first missing
					// number. With Command1 and Command3 only Command1 runs.
					int i = 1;					
					
					String cmdKey = "Command" + i;
					String v = null;
					
					v = m_cmd_props.getProperty(cmdKey, null);
					while (v != null)
					{
						try
						{
							if (m_debug) System.out.println("NOTE: Extension command - " + v); 
							// exec(String) splits on whitespace without shell quoting, so quotes
							// reach the program as parts of its arguments.
							Process p = Runtime.getRuntime().exec(v);
							String[] output = BulkEmailUtils.getProcessOutput(p);
							
							// Commands run one after another; a command that never exits blocks
							// the rest and the next cycle.
							int rc = p.waitFor();
							if (m_debug)
							{
								System.out.println("NOTE: Extension process returned - " + rc);
								if (rc != 0)
								{
									// Output is always read, and printed only in debug mode
									// on a non-zero return code.
									System.out.println("NOTE: Extension process stdout - " + output[0]);
									System.out.println("NOTE: Extension process stderr - " + output[1]);
								}
							}
						}
						catch (Exception e)
						{
							// Log a command process error
							SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
						}
						++i;
						cmdKey = "Command" + i;
						v = m_cmd_props.getProperty(cmdKey, null);						
					}
				}
				catch (Exception e)
				{
					// if a command error can't be logged - try again next time
					try
					{
						SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
					}
					catch (Exception re) {}
				}
				
				// Pause
				long period = 3600000;
				try
				{
					period = Long.parseLong(m_cmd_props.getProperty("CommandPeriod", "3600000"));
				}
				catch (NumberFormatException nfe)
				{
					try
					{
						SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(nfe));
					}
					catch (Exception re) {}
				}
				try
				{
					// An interrupt during the pause ends the thread.
					wait(period);
				}
				catch (InterruptedException ie)
				{
					return;
				}
			}
		}
		
	}
	
	/**
	 * Install a CommandExtension extension and fire up the required worker thread
	 */
	public static void initServerExtension(ServerCore core)
	{
		System.out.println("NOTE: CommandExtension installed.");
		CommandExtension ext = new CommandExtension();
		ext.start();
	}
}
