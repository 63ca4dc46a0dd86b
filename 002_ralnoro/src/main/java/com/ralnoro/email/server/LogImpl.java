/*
 * Writes timestamped log lines for the server or for one broadcast into a UTF-8 file under the log
 * directory, and can echo each line to standard output. The constructor used decides the file: the
 * server constructor starts a new file for each start, and the broadcast constructors append to a
 * file named after the broadcast moniker. Only the three-argument constructor creates an AuditLog.
 * The audit and count methods hand off to it, or return -1, 0, null or "_null_" when it is absent.
 * After close() the file is gone, so later messages can only be echoed.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServerLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Timestamp;

public class LogImpl extends UnicastRemoteObject implements BulkEmailServerLog
{
    private static final long serialVersionUID = 1L;
    private FileOutputStream  m_fstream;
    private PrintStream       m_pstream;
    private String            m_logfile;
    private AuditLog          m_auditlog;
    private boolean           m_echo;
    private int               m_audit_level;

    public LogImpl(SupervisorThread supthread) throws Exception
    {
        File appHome = BulkEmailUtils.getLogDir();
        // The millisecond suffix gives each server start its own file instead of appending to an
        // older one.
        m_logfile = BulkEmailUtils.joinPath(appHome.getAbsolutePath(), "server_" + System.currentTimeMillis() + ".log");
        m_fstream = new FileOutputStream(m_logfile);
        // Autoflush is on, so each println reaches the file at once.
        m_pstream = new PrintStream(m_fstream, true, "UTF-8");

        m_echo = SupervisorThread.getConfig().echoLog();
    }

    public LogImpl(BulkEmailBroadcast b, SupervisorThread supthread) throws Exception
    {
        File appHome = BulkEmailUtils.getLogDir();
        m_logfile = BulkEmailUtils.joinPath(appHome.getAbsolutePath(), b.getMoniker() + ".log");
        // Append mode keeps earlier runs of the same moniker in one file.
        m_fstream = new FileOutputStream(m_logfile, true);
        // Autoflush is off, so lines may stay buffered until close() or a flush through
        // getPrintStream().
        m_pstream = new PrintStream(m_fstream, false, "UTF-8");

        m_echo = SupervisorThread.getConfig().echoLog();
    }

    public LogImpl(BulkEmailBroadcast b, SupervisorThread supthread, int auditlevel) throws Exception
    {
        File appHome = BulkEmailUtils.getLogDir();

        String moniker = b.getMoniker();

        m_logfile = BulkEmailUtils.joinPath(appHome.getAbsolutePath(), moniker + ".log");
        m_fstream = new FileOutputStream(m_logfile, true);
        m_pstream = new PrintStream(m_fstream, false, "UTF-8");
        // Only this constructor sets the audit log and level. The other constructors leave
        // m_auditlog null and m_audit_level 0, so their audit calls return -1.
        m_auditlog = new AuditLog(b, supthread);

        m_echo = SupervisorThread.getConfig().echoLog();
        m_audit_level = auditlevel;
    }

    public void setEcho(boolean echo)
    {
        m_echo = echo;
    }

    public void addError(String error)
    {
        // The timestamp and the text are filled into the LogError.txt message template. The file
        // write is skipped once close() has nulled the stream, but echo still works.
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        String err = BulkEmailUtils.formatMessage("LogError.txt", ts.toString(), error);
        if (m_pstream != null)
            m_pstream.println(err);
        if (m_echo)
            System.out.println(err);
    }

    public void addNote(String note)
    {
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        String n = BulkEmailUtils.formatMessage("LogNote.txt", ts.toString(), note);
        if (m_pstream != null)
            m_pstream.println(n);
        if (m_echo)
            System.out.println(n);
    }

    public void addException(String e)
    {
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        // The template gets only the timestamp. The exception text follows after a blank line, so
        // the header, the blank line and the text form three lines.
        String ex = BulkEmailUtils.formatMessage("LogException.txt", ts.toString());
        if (m_pstream != null)
            m_pstream.println(ex);
        if (m_pstream != null)
            m_pstream.println();
        if (m_pstream != null)
            m_pstream.println(e);
        if (m_echo)
        {
            System.out.println(ex);
            System.out.println();
            System.out.println(e);
        }
    }

    /** Return an internal print stream object */
    public PrintStream getPrintStream()
    {
        // Returns null after close().
        return m_pstream;
    }

    public String getLogFile()
    {
        return m_logfile;
    }

    public String getAuditFile()
    {
        if (m_auditlog != null)
            return m_auditlog.getAuditFile();
        return null;
    }

    public int getExcludedCount() throws RemoteException
    {
        if (m_auditlog != null)
            return m_auditlog.getExcludedCount();
        return 0;
    }

    public int getFailureCount() throws RemoteException
    {
        if (m_auditlog != null)
            return m_auditlog.getFailureCount();
        return 0;
    }

    public int getSuccessCount() throws RemoteException
    {
        if (m_auditlog != null)
            return m_auditlog.getSuccessCount();
        return 0;
    }

    /** *
     * Audit Logging methods
     */
    public long addAuditError(String state, String address, String id)
    {
        // At audit level 8 no audit error is recorded, and -1 tells the caller nothing was
        // written.
        if (m_auditlog != null && m_audit_level != 8)
            return m_auditlog.addError(state, address, id);
        return -1;
    }

    public long addAuditNote(String state, String address, String id)
    {
        // Notes are also skipped at audit level 10, while errors are still recorded at that level.
        if (m_auditlog != null && m_audit_level != 8 && m_audit_level != 10)
            return m_auditlog.addNote(state, address, id);
        return -1;
    }

    void close() throws Exception
    {
        // The audit log is closed first, but m_auditlog is not cleared, so the count methods keep
        // delegating to it after close.
        if (m_auditlog != null)
            m_auditlog.close();
        if (m_pstream != null)
        {
            m_pstream.close();
            m_fstream.close();
        }
        // Clearing the streams makes later add* calls skip the file, and it makes a second close()
        // do nothing to the streams.
        m_pstream = null;
        m_fstream = null;
    }

    public int getLoggingLevel()
    {
        // Reads the shared server configuration on each call rather than any value stored in this
        // instance.
        return SupervisorThread.getConfig().getLoggingLevel();
    }

    public boolean getEcho()
    {
        return m_echo;
    }

    public String getAuditTable()
    {
        // Returns this fixed text rather than null when there is no audit log.
        if (m_auditlog == null)
            return "_null_";
        return m_auditlog.getAuditTable();
    }

    /**
     * *
     * Audit Logging methods
     */
    public long addAuditError(String state, String address, String id, String aspresp, String aspreq, boolean batchMode) throws RemoteException
    {
        // Follows the same level-8 rule as the three-argument overload.
        if (m_auditlog != null && m_audit_level != 8)
            return m_auditlog.addError(state, address, id, aspresp, aspreq, batchMode);
        return -1;
    }

    public long addAuditNote(String state, String address, String id, String aspresp, String aspreq, boolean batchMode) throws RemoteException
    {
        // Follows the same level-8 and level-10 rules as the three-argument overload.
        if (m_auditlog != null && m_audit_level != 8 && m_audit_level != 10)
            return m_auditlog.addNote(state, address, id, aspresp, aspreq, batchMode);
        return -1;
    }
}
