/*
 * Describes one recorded run as a serializable bean. It holds who ran it and in which mode, its
 * status and start and end times, and the counts sent, failed and excluded. It also holds provider
 * and table pairs for the source data, the responses and the audit trail, plus channel, RSS and
 * WAP settings. Every getter has a matching setter except getNumberExcluded and getWhereClause,
 * which callers can only read.
 */
package com.ralnoro.email.rmi.history;

import com.ralnoro.email.rmi.BulkEmailDataProvider;

import java.io.Serializable;

public interface HistoryRecord extends Serializable {

	@Override
	public String toString();

	public String getMoniker();

	public String getStatus();

	public long getEndTime();

	public long getStartTime();

	/**
	 * The counts are Strings, not numbers, so callers must parse them before doing arithmetic.
	 */
	public String getNumberSent();

	public String getNumberFailed();

	public String getNumberExcluded();

	/**
	 * Each data provider is paired with a table name, for the responses here, the source data next
	 * and the audit trail below.
	 */
	public BulkEmailDataProvider getResponseDataProvider();

	public String getResponseTable();

	public BulkEmailDataProvider getDataProvider();

	public String getTable();

	public String getWhereClause();

	public String getUserid();

	public String getMode();

	public void setStatus(String status);

	public void setEndTime(long endTime);

	public void setStartTime(long startTime);

	public void setNumberSent(String numberSent);

	public void setNumberFailed(String numberFailed);

	public void setResponseDataProvider(BulkEmailDataProvider responseDataProvider);

	public void setResponseTable(String responseTable);

	public void setDataProvider(BulkEmailDataProvider dataProvider);

	public void setTable(String table);

	public void setUserid(String userid);

	public void setMode(String mode);

	public void setMoniker(String moniker);

	public void setAuditProvider(BulkEmailDataProvider auditProvider);

	public void setAuditTable(String auditTable);

	public BulkEmailDataProvider getAuditProvider();

	public String getAuditTable();

	public void setChannel(String channel);

	public String getChannel();

	public String getRssDesc();

	public String getRssFeedDefMoniker();

	public String getRssTimeZoneId();

	public String getRssTitle();

	public String getWapCompanionMoniker();

	public void setRssDesc(String desc);

	public void setRssFeedDefMoniker(String feedDefMoniker);

	public void setRssTimeZoneId(String timeZoneId);

	public void setRssTitle(String title);

	public void setWapCompanionMoniker(String wapCompanionMoniker);

	public String getRssAction();

	public void setRssAction(String mode);
}
