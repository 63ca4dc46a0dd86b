/*
 * Background thread that pulls updated jar and class files from the email server into local
 * directories and offers a restart when anything was replaced. run asks the server for its updated
 * files and downloads each newer .jar or .class into the jars directory. It then copies that file
 * to the lib directory or to the application home. If any file changed, it asks whether to
 * relaunch the studio launcher and exit; if none changed, it runs the temporary-file cleanup
 * instead. Any failure ends the run with a printed stack trace.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.RemoteFile;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.email.server.CleanupThread;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class JarUpdateThread extends Thread
{

    public JarUpdateThread(BulkEmailServer server, BulkEmailMonitor monitor)
    {
        m_server = null;
        m_monitor = null;
        m_server = server;
        m_monitor = monitor;
    }

    public void run()
    {
        try
        {
            Vector jarList = m_server.getUpdatedJars();
            boolean needsRestart = false;
            File jd = BulkEmailUtils.getJarsDir();
            File ld = BulkEmailUtils.getLibDir();
            File ad = BulkEmailUtils.getAppHome();
            // One exception anywhere in the loop ends the whole update pass, so files later in the
            // list are not processed.
            for(int i = 0; i < jarList.size(); i++)
            {
                RemoteFile f = (RemoteFile)jarList.get(i);
                File tf = new File(BulkEmailUtils.joinPath(jd.getAbsolutePath(), f.getName()));
                File lf = new File(BulkEmailUtils.joinPath(ld.getAbsolutePath(), f.getName()));
                File cf = new File(BulkEmailUtils.joinPath(ad.getAbsolutePath(), f.getName()));
                // Each name is joined to all three directories, and the file is skipped unless
                // every resolved path stays inside its own directory, so a name such as "../x.jar"
                // is never written.
                if(!isInside(jd, tf) || !isInside(ld, lf) || !isInside(ad, cf))
                {
                    System.out.println("NOTE: Skipping update file outside of the application directories: " + f.getName());
                    continue;
                }
                // A file is fetched only when the jars directory has no copy or the server copy
                // has a newer modification time; the jars-directory copy is the reference for both
                // file types.
                if(f.getFile().getAbsolutePath().endsWith(".jar") && (!tf.exists() || f.lastModified() > tf.lastModified()))
                {
                    BulkEmailServerRemoteStream rs = m_server.getServerStream(f.getUrl());
                    BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(rs);
                    // The download lands in the jars directory first, and that local copy is then
                    // re-read to make the lib-directory copy.
                    FileOutputStream out = new FileOutputStream(tf);
                    BulkEmailUtils.copyStream(adapter, out);
                    needsRestart = true;
                    FileInputStream in = new FileInputStream(tf);
                    out = new FileOutputStream(lf);
                    BulkEmailUtils.copyStream(in, out);
                }
                // Class files follow the same path, but their second copy goes to the application
                // home instead of the lib directory.
                if(f.getFile().getAbsolutePath().endsWith(".class") && (!tf.exists() || f.lastModified() > tf.lastModified()))
                {
                    BulkEmailServerRemoteStream rs = m_server.getServerStream(f.getUrl());
                    BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(rs);
                    FileOutputStream out = new FileOutputStream(tf);
                    BulkEmailUtils.copyStream(adapter, out);
                    needsRestart = true;
                    FileInputStream in = new FileInputStream(tf);
                    out = new FileOutputStream(cf);
                    BulkEmailUtils.copyStream(in, out);
                }
            }

            if(needsRestart)
            {
                Object options[] = new Object[2];
                options[0] = new String(m_props.getProperty("Yes.txt"));
                options[1] = new String(m_props.getProperty("No.txt"));
                String msg = m_props.getProperty("Studio.NewJars.txt");
                // Yes is the default choice.
                int n = JOptionPane.showOptionDialog(m_monitor, msg, EmailServerClientUtils.warningString(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                if(n == JOptionPane.YES_OPTION)
                {
                    File home = BulkEmailUtils.getAppHome();
                    String ebexe = BulkEmailUtils.joinPath(home.getAbsolutePath(), "studio");
                    Process process = Runtime.getRuntime().exec(ebexe);
                    // Both output streams of the new process are drained on background threads so
                    // it cannot stall on a full pipe while this thread waits for it.
                    drain(process.getInputStream());
                    drain(process.getErrorStream());
                    Frame frames[] = JFrame.getFrames();
                    for(int i = 0; i < frames.length; i++)
                        frames[i].dispose();

                    // This client exits only after the launched process ends, having already
                    // disposed all of its frames.
                    process.waitFor();
                    System.exit(0);
                }
            } else
            {
                // Cleanup runs only when no file was updated; after an update it is skipped
                // whether or not the user restarts.
                System.out.println("NOTE: Scanning for stale temporary files.");
                CleanupThread.bes_cleanup(false);
                CleanupThread.pub_cleanup(false);
                System.out.println("NOTE: Temporary file scan completed.");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void drain(final InputStream in)
    {
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    byte buf[] = new byte[4096];
                    while(in.read(buf) != -1) { }
                }
                catch(IOException e) { }
            }
        };
        // Daemon threads, so the drainers never keep the JVM alive on their own.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
     * separator stops a sibling with a longer name from passing: base "/app/lib" becomes
     * "/app/lib/", so "/app/lib2/x.jar" fails while "/app/lib/x.jar" passes. The base directory
     * itself also fails, because its path lacks the trailing separator.
     */
    private static boolean isInside(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        if(!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    private BulkEmailServer m_server;
    private BulkEmailMonitor m_monitor;
    private static Properties m_props = EmailServerClientUtils.getProperties();

}
