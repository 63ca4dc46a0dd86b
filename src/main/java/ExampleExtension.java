/*
 * A background thread that repeatedly runs shell commands listed in a properties file in the
 * server's config directory. Each pass reloads commands.properties and runs Command1, Command2 and
 * so on one at a time until the first missing number. It then waits CommandPeriod milliseconds,
 * one hour by default, before the next pass. initServerExtension creates and starts the thread;
 * errors in loading or in any single command go to the server log and the loop carries on.
 */
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.ServerCore;
import com.ralnoro.email.server.SupervisorThread;

import java.io.FileInputStream;
import java.util.Properties;

public class ExampleExtension extends Thread
{
    /**
     * Holds the most recently loaded commands, reused by later passes when a reload fails.
     */
    private Properties m_cmd_props = new Properties();
    /**
     * Read once at class load from the sem.debug system property; when false, command results are
     * not printed.
     */
    private static boolean m_debug = Boolean.getBoolean("sem.debug");
    
    public ExampleExtension()
    {
        super("ExampleExtension worker thread created.");
    }
    
    public void run()
    {
        // The monitor is held for the whole loop, but wait releases it, so a notify on this object
        // ends the sleep early and an interrupt stops the thread.
        synchronized(this)
        {
            while (true)
            {
                // load command properties file
                try
                {
                    String cf = BulkEmailUtils.joinPath(BulkEmailUtils.getConfigDir().getAbsolutePath(),"commands.properties");
                    try (FileInputStream in = new FileInputStream(cf))
                    {
                        // If the file cannot be opened, the exception comes before clear, so the
                        // previous pass's commands are kept and run again.
                        m_cmd_props.clear();
                        m_cmd_props.load(in);
                    }
                }
                catch (Exception e)
                {
                    try{SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));}catch(Exception re){}
                }
                
                // run all properties
                try
                {
                    int i = 1;
                    String cmdKey = "Command" + i;
                    String v=null;
                    v = m_cmd_props.getProperty(cmdKey,null);
                    
                    // Numbering must be contiguous: with Command1 and Command3 but no Command2,
                    // only Command1 runs.
                    while (v != null)
                    {
                        try
                        {
                            if (m_debug) System.out.println("NOTE: Extension command - " + v);
                            // exec splits the command on whitespace. Each command finishes before
                            // the next one starts. Output is always read, and printed only in
                            // debug mode when the return code is nonzero.
                            Process p = Runtime.getRuntime().exec(v);
                            String[] output = BulkEmailUtils.getProcessOutput(p);
                            int rc = p.waitFor();
                            if (m_debug) 
                            {
                                System.out.println("NOTE: Extension process returned - " + rc);
                                if (rc != 0)
                                {
                                    System.out.println("NOTE: Extension process stdout - " + output[0]);
                                    System.out.println("NOTE: Extension process stderr - " + output[1]);
                                
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // A failing command is logged and the loop moves on to the next
                            // number.
                            SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));
                        }
                        
                        i++;
                        cmdKey = "Command" + i;
                        v = m_cmd_props.getProperty(cmdKey,null);
                    }
                }
                catch (Exception e)
                {
                    try{SupervisorThread.getServerLog().addException(BulkEmailUtils.exceptionString(e));}catch(Exception re){}
                }
                
                // A value that is not a number throws NumberFormatException out of run, ending the
                // thread.
                long period = Long.parseLong(m_cmd_props.getProperty("CommandPeriod","3600000"));
                try
                {
                    wait(period);
                }
                catch (InterruptedException ie){return;}
            }
        }
    }
    
    /**
     * Each call starts a separate worker thread.
     */
    public static void initServerExtension(ServerCore core)
    {
        System.out.println("NOTE: ExampleExtension installed.");
        ExampleExtension ext = new ExampleExtension();
        ext.start();
    }
}
