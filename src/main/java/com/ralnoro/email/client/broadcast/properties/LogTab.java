/*
 * Shows one broadcast's log, found by its moniker, as read-only text in a scroll pane.
 * Construction and each refresh start a thread that decides where to read from. When the client
 * and the server host resolve to the same IP address, the log file is opened directly from the
 * path the server returns; otherwise the log is pulled through a remote stream. Either way the
 * text is decoded as UTF-8, replaces the area's contents, and the caret moves to the start so the
 * view opens at the top.
 */
package com.ralnoro.email.client.broadcast.properties;

import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.server.BulkEmailUtils;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.rmi.RemoteException;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LogTab extends JScrollPane
{
    private static final long serialVersionUID = 1L;
    JTextArea textArea = new JTextArea();
    BulkEmailServer m_server;
    String m_moniker;

    public LogTab(BulkEmailServer server, String moniker)
    {
        m_moniker = moniker;
        m_server = server;
        getViewport().add(textArea, null);
        textArea.setEditable(false);
        refresh();
    }

    public void refresh()
    {
        // call populate thread
        Thread t = new populateThread();

        t.start();
    }



    private class populateThread extends Thread
    {

        @Override
        public void run()
        {
            InetAddress client = null;
            InetAddress server = null;

            // A failure resolving either host leaves a null here and sends the read down the
            // remote path.
            try
            {
                client = InetAddress.getLocalHost();
                server = InetAddress.getByName(m_server.getConnectionInfo().getServerHost());
            }
            catch (Exception e){}

            // The addresses are compared as text, so two different addresses for the same machine
            // count as remote.
            if (client != null && server != null && client.getHostAddress().equalsIgnoreCase(server.getHostAddress()) )
            {
                /// read from local server
                try
                {
                    // The path returned by the server is opened on this machine, which relies on
                    // the same-host check above; any failure shows the exception text in place of
                    // the log.
                    FileInputStream fs = new FileInputStream(m_server.getBroadcastLogFile(m_moniker));
                    String s = BulkEmailUtils.getStreamString(fs, "UTF-8");
                    textArea.setText(s);
                    fs.close();
                    fs = null;
                    textArea.setCaretPosition(0);
                }
                catch (Exception e){ textArea.setText(e.toString()); }
            }
            else
            {
                // read from remote server
                try
                {
                    BulkEmailServerRemoteStream rs = m_server.getBroadcastLogStream(m_moniker);
                    // getStreamString reads the remote log through this adapter around the remote
                    // stream.
                    BulkEmailServerStreamAdapter ls = new BulkEmailServerStreamAdapter(rs);
                    String s = BulkEmailUtils.getStreamString(ls, "UTF-8");
                    // The remote stream is closed once its text is read; a RemoteException from
                    // these calls is shown in the area instead of the log.
                    rs.close();
                    rs = null;
                    ls = null;
                    textArea.setText(s);
                    textArea.setCaretPosition(0);
                }
                catch(RemoteException re){ textArea.setText(re.toString()); }
            }
        }


    }
}
