package com.ralnoro.email.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface is implemented by receivers of job log information.
 * The receiver implementation may take this encoded information and decode
 * into human readable text.
 *
 */
public interface BulkEmailServerLog extends Remote
{
	/**
	 * Add an error to the log.  Errors, exceptions, and notes all receive
	 * the same "importance" in this logging mechanism.  They all indicate 
	 * that an item required special attention that went beyond the processing
	 * of a recipient (such as group processing, scheduler initialization, etc.).
	 * @param message error message
	 */
	public void addError(String message) throws RemoteException;

	/**
	 * Add a note to the log.  Errors, exceptions, and notes all receive
	 * the same "importance" in this logging mechanism.  They all indicate 
	 * that an item required special attention that went beyond the processing
	 * of a recipient (such as group processing, scheduler initialization, etc.).
	 * @param message note message
	 */
	public void addNote(String message) throws RemoteException;

	/**
	 * Add an exception to the log.  Errors, exceptions, and notes all receive
	 * the same "importance" in this logging mechanism.  They all indicate 
	 * that an item required special attention that went beyond the processing
	 * of a recipient (such as group processing, scheduler initialization, etc.).
	 * @param message exception message
	 */
	public void addException(String message) throws RemoteException;

	/**
	 * Add an auditing error to the log.  An audit error is something corresponding
	 * to a specific recipient.  It is associated with a specific key-field and 
	 * is more "important" than a notice item.  It is shown with a record id 
	 * for fast cross-reference to the failed record.
	 * @param key unique key field for the SBE record that is associated with this error
	 * @param field associated with the key
	 * @param detail detail message
	 * @return format encoded audit record
	 */
	public long addAuditError(String key,String field,String detail) throws RemoteException;

	
	/**
	 * Add an auditing notice to the log.
	 * An audit notice is something corresponding
	 * to a specific recipient.  It is associated with a specific key-field and 
	 * is less "important" than an error item.  It is shown with a record id 
	 * for fast cross-reference to the failed record.
	 * @param key unique key field for the SBE record that is associated with this error
	 * @param field associated with the key
	 * @param detail detail message
	 * @return format encoded audit record
	 */
	public long addAuditNote(String key,String field,String detail) throws RemoteException;

	/**
	 * Get logging level.  Logging level represents how much information is stored in the log.
	 * This varies from job level auditing, informational, or error only.  This allows reports/
	 * logs to be constucted at various ranges and degrees in order to accommodate different
	 * analysis needs.
	 * @return level
	 */
	public int getLoggingLevel() throws RemoteException;
	
	/**
	 * Set the log to a echo mode.  In echo mode the log passes data back to the local
	 * log service with no recording (note - using this feature will cause the stream
	 * to remotely call the local log service and is therefore more expensive).
	 * @param echo boolean to turn echo mode on or off.
	 */
	public void setEcho(boolean echo) throws RemoteException;
	
	/**
	 * Get the current echo mode (see setEcho for further info)
	 * @return the echo mode of this log
	 */
	public boolean getEcho() throws RemoteException;
	
	/**
	 * Add an auditing error to the log.  An audit error is something corresponding
	 * to a specific recipient.  It is associated with a specific key-field and 
	 * is more "important" than a notice item.  It is shown with a record id 
	 * for fast cross-reference to the failed record.
	 * @param id specific job identifier (used for grouping)
	 * @param key unique key field for the SBE record that is associated with this error
	 * @param field associated with the key (really just another key)
	 * @param detail detail message
	 * @param toaddress address to whom the email was going.
	 * @return format encoded audit record
	 */
	public long addAuditError(String id,String key,String field,String detail,String toaddress) throws RemoteException;
	
	/**
	 * Add an auditing notice to the log.
	 * An audit notice is something corresponding
	 * to a specific recipient.  It is associated with a specific key-field and 
	 * is less "important" than an error item.  It is shown with a record id 
	 * for fast cross-reference to the failed record.
	 * @param id specific job identifier (used for grouping)
	 * @param key unique key field for the SBE record that is associated with this error
	 * @param field associated with the key (really just another key)
	 * @param detail detail message
	 * @param toaddress address to whom the email was going.
	 * @return format encoded audit record
	 */
	public long addAuditNote(String id,String key,String field,String detail,String toaddress) throws RemoteException;
	
	/**
	 * The five-argument addAuditError with a flag telling whether the record
	 * was sent in batch mode or in live mode.
	 * @param batchMode true in batch mode, false in live mode
	 * @return format encoded audit record
	 */
	public long addAuditError(String id,String key,String field,String detail,String toaddress,boolean batchMode) throws RemoteException;
	
	/**
	 * The five-argument addAuditNote with a flag telling whether the record
	 * was sent in batch mode or in live mode.
	 * @param batchMode true in batch mode, false in live mode
	 * @return format encoded audit record
	 */
	public long addAuditNote(String id,String key,String field,String detail,String toaddress,boolean batchMode) throws RemoteException;
	
	/**
	 * Return the audit table (name) pertaining to the job played in this log.
	 * @return Name of audit table.
	 */
	public String getAuditTable() throws RemoteException;

	/**
	 * Each getter is a separate remote call. While a job is still running, the three counts can be
	 * read at different moments and need not form one consistent snapshot.
	 */
	public int getSuccessCount() throws RemoteException;
	public int getFailureCount() throws RemoteException;
	public int getExcludedCount() throws RemoteException;

}
