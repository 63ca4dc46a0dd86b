package com.ralnoro.email.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.EmailSummaryView;
import com.ralnoro.email.rmi.history.HistoryRecord;
import com.ralnoro.email.rmi.history.HistoryReportData;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

import org.junit.Test;

/** History and reports: the history record of a send, report data, summaries (default and named views). */
public class HistoryJobsTest {

  private static final String XSL = "<?xml version=\"1.0\"?>\n"
      + "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
      + "<xsl:template match=\"/HistorySummary\">sent=<xsl:value-of select=\"totalEmailsSent\"/></xsl:template>\n"
      + "</xsl:stylesheet>\n";

  private static boolean hasView(BulkEmailServer server, String name) throws Exception {
    for (Object v : server.getSummaryViews())
      if (name.equals(((EmailSummaryView) v).getName()))
        return true;
    return false;
  }

  @Test
  public void aSendLeavesAHistoryRecordAndReportData() throws Exception {
    BulkEmailServer server = TestServer.login("history-send", "");
    Jobs2Support.recipients("HISTJOBS_TO", "histjobs1@localhost", "histjobs2@localhost");
    String id = Jobs2Support.staticBroadcast(server, "HistoryJobs send", "HISTJOBS_TO", "Hello from the history test");
    HistoryRecord record = Jobs2Support.send(server, id);
    assertEquals("2", record.getNumberSent());
    assertEquals("0", record.getNumberFailed());

    HistoryReportData data = server.getHistoryReportData(id);
    assertEquals(1, data.getExecutionCount());
    assertEquals(2, data.getSuccessfulEmailCount());
    assertTrue(data.getLastExecutedBy(), data.getLastExecutedBy().startsWith("history-send"));

    String xml = Jobs2Support.text(server.getHistoryXML(id));
    assertTrue(xml, xml.contains("<totalEmailsSent>2</totalEmailsSent>") && xml.contains("<BroadcastTable>HISTJOBS_TO</BroadcastTable>"));
    // the default report (reports/default.xsl) and a named view render the same data
    String html = Jobs2Support.text(server.getHistorySummary(id));
    assertTrue(html, html.contains("HISTJOBS_TO") && html.contains("<td>2</td>"));
    String runs = Jobs2Support.text(server.getHistorySummary(Locale.ENGLISH, id, "history"));
    assertTrue(runs, runs.contains("Broadcast history") && runs.contains("HISTJOBS_TO"));
  }

  @Test
  public void aSendWhoseRecipientsCannotBeReadLeavesAFailedHistoryRecord() throws Exception {
    BulkEmailServer server = TestServer.login("history-fail", "");
    Jobs2Support.recipients("HISTJOBS_FAIL", "histfail@localhost");
    BulkEmailBroadcast b = server.getBroadcast(Jobs2Support.staticBroadcast(server, "HistoryJobs fail", "HISTJOBS_FAIL", "Hello"));
    b.setWhereClause("NO_SUCH_COLUMN = 1"); // the address column checks out, the query fails
    server.executeEmailBroadcast(b);
    assertEquals("Failed", Jobs2Support.firstRecord(server, b.getMoniker()).getStatus());
  }

  @Test
  public void summaryViewsAreCreatedUsedRenamedAndRemoved() throws Exception {
    BulkEmailServer server = TestServer.login("history-views", "");
    assertTrue(hasView(server, "summary") && hasView(server, "default"));
    Jobs2Support.recipients("HISTJOBS_VIEW", "histview@localhost");
    String id = Jobs2Support.staticBroadcast(server, "HistoryJobs views", "HISTJOBS_VIEW", "Hello views");
    Jobs2Support.send(server, id);

    EmailSummaryView view = server.createSummaryView("HistJobsCount", Jobs2Support.stream(XSL));
    assertTrue(new File(TestServer.home(), "reports/histjobscount.xsl").exists());
    assertEquals(XSL, Jobs2Support.text(server.getSummaryTemplate("histjobscount")));
    assertTrue(Jobs2Support.text(server.getHistorySummary(Locale.ENGLISH, id, "histjobscount")).contains("sent=1"));

    server.renameSummaryView(view, "histjobsrenamed");
    assertFalse(hasView(server, "histjobscount"));
    EmailSummaryView renamed = null;
    for (Object v : server.getSummaryViews())
      if ("histjobsrenamed".equals(((EmailSummaryView) v).getName()))
        renamed = (EmailSummaryView) v;
    server.removeSummaryView(renamed);
    assertFalse(hasView(server, "histjobsrenamed"));
  }
}
