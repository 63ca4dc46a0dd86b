/*
 * Declares the remote logging contract for bulk email processing, so that a caller in another JVM
 * can record error, note and exception text, add audit records, read the logging level, set and
 * read the echo flag, get the audit table, and read success, failure and excluded counts. Every
 * method throws RemoteException, so any call can fail in transport as well as in the
 * implementation.
 */
package com.ralnoro.email.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface BulkEmailServerLog extends Remote {
    public void
        addError(String s)
     throws RemoteException;

    public void
        addNote(String s)
     throws RemoteException;

    public void
        addException(String s)
     throws RemoteException;

    public long
        addAuditError(String category, String error, String key)
     throws RemoteException;

    public long
        addAuditNote(String category, String error, String key)
     throws RemoteException;

    public int
        getLoggingLevel()
     throws RemoteException;

    public void		
        setEcho(boolean echo)
     throws RemoteException;

    public boolean		
        getEcho()
     throws RemoteException;

    /**
     * Extends the three-argument audit overloads with user, broadcast and bounce values; like
     * them, it returns a long.
     */
    public long
        addAuditError(String category, String error, String key, String user, String broadcast, boolean bounce)
     throws RemoteException;

    public long
        addAuditNote(String category, String error, String key, String user, String broadcast, boolean bounce)
     throws RemoteException;

    public String
        getAuditTable()
     throws RemoteException;

public int
getSuccessCount()
throws RemoteException;

public int
getFailureCount()
throws RemoteException;

public int
getExcludedCount()
throws RemoteException;

}
