/*
 * Read-only text view of the email server's log, loaded on construction and again on each refresh
 * call. refresh decides how to fetch the log by comparing this machine's address with the server
 * host's resolved address. On a match it reads the server-reported log path from local disk;
 * otherwise it pulls the log through the server's remote stream. Either way the bytes are decoded
 * as UTF-8 and replace the whole text.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.server.BulkEmailUtils;

import java.awt.Dimension;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.rmi.RemoteException;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LogTab extends JScrollPane
{

    public LogTab(BulkEmailMonitor emailMonitor)
    {
        textArea = new JTextArea();
        m_log = null;
        monitor = emailMonitor;
        try
        {
            // A failure here is printed and leaves m_log null; the constructor still builds the
            // view and loads the log.
            m_log = monitor.getServerInterface().getLogFile();
        }
        catch(Exception e)
        {
            System.out.println(e);
        }
        getViewport().add(textArea, null);
        textArea.setEditable(false);
        setMinimumSize(new Dimension(25, 25));
        refresh();
    }

    public JTextArea getServerLogTextArea()
    {
        return textArea;
    }

    public void refresh()
    {
        InetAddress client = null;
        InetAddress server = null;
        try
        {
            // If either address lookup fails, that side stays null and the remote stream is used.
            client = InetAddress.getLocalHost();
            server = InetAddress.getByName(monitor.getConnectionInfo().getServerHost());
        }
        catch(Exception e) { }
        // Read the log file directly when the server runs on this machine
        if(client != null && server != null && client.getHostAddress().equalsIgnoreCase(server.getHostAddress()))
            try
            {
                // The path is requested from the server again on each refresh rather than taken
                // from m_log.
                FileInputStream fs = new FileInputStream(monitor.getServerInterface().getLogFile());
                String s = BulkEmailUtils.getStreamString(fs, "UTF-8");
                textArea.setText(s);
                fs.close();
                fs = null;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        else
            try
            {
                // The remote stream is closed after reading; if the read throws a RemoteException,
                // the text area keeps its previous contents.
                BulkEmailServerRemoteStream rs = monitor.getServerInterface().getLogStream();
                BulkEmailServerStreamAdapter ls = new BulkEmailServerStreamAdapter(rs);
                String s = BulkEmailUtils.getStreamString(ls, "UTF-8");
                rs.close();
                rs = null;
                ls = null;
                textArea.setText(s);
            }
            catch(RemoteException re)
            {
                re.printStackTrace();
            }
    }

    private static final long serialVersionUID = 1L;    
    JTextArea textArea;
    String m_log;
    BulkEmailMonitor monitor;
}
