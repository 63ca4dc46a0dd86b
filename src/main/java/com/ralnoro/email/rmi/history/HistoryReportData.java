/*
 * Exposes a read-only, serializable summary, so it can be returned whole from a remote call. It
 * holds the history records and response tables, plus totals of executions and of successful,
 * failed and excluded emails. It also records when and by whom the job last ran, and counts opens,
 * clicks and requests split across web, mobile and RSS, with separate preview, unique and negative
 * figures.
 */
package com.ralnoro.email.rmi.history;

import java.io.Serializable;
import java.util.Vector;

public interface HistoryReportData extends Serializable {

	/**
	 * Both Vectors are raw, so this interface does not fix their element type and callers must
	 * cast each entry.
	 */
	public Vector getHistoryRecords();

	public Vector getResponseTables();

	public int getExecutionCount();

	public int getSuccessfulEmailCount();

	public int getFailedEmailCount();

	public int getExcludedEmailCount();

	public long getDateLastExecuted();

	public String getLastExecutedBy();

	public int getNumberEmailsOpened();

	public int getNegativeClickThrus();

	public int getNegativeUniqueClicks();

	public int getNegativeMobileClicks();

	public int getNegativeUniqueMobileClicks();

	public int getNumberClickThrus();

	public int getNumberMobileOpens();

	public int getNumberMobileClicks();

	public int getNumberPreviewMobileOpens();

	public int getNumberPreviewMobileClicks();

	public int getUniquePreviewMobileClicks();

	public int getUniqueMobileOpens();

	public int getUniquePreviewMobileOpens();

	public int getUniqueMobileClicks();

	public int getUniqueEmailsOpened();

	public int getUniquePreviewsOpened();

	public int getUniquePreviewClickThrus();

	public int getNumberPreviewClickThrus();

	public int getNumberPreviewsOpened();

	public int getUniqueClickThrus();

	public int getNumberWebRequests();

	public int getNumberPreviewWebRequests();

	public int getNumberMobileRequests();

	public int getNumberPreviewMobileRequests();

	public int getNumberRSSRequests();

	public int getNumberPreviewRSSRequests();

	public int getNumWebClicks();

	public int getNumPreviewWebClicks();

	public int getNumWebOpens();

	public int getNumPreviewWebOpens();

	public int getNumRSSClicks();

	public int getNumPreviewRSSClicks();

	public int getNumRSSOpens();

	public int getNumPreviewRSSOpens();
}
