<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- Default view (the report a history summary uses when no view is named): the totals of a broadcast
     and one row per run. Input: the <HistorySummary> document of the history report. -->
<xsl:template match="/HistorySummary">
<html>
<head><title>Broadcast report</title></head>
<body>
<h2>Broadcast report</h2>
<table border="1" cellpadding="3">
<tr><td>Executions</td><td><xsl:value-of select="executionCount"/></td></tr>
<tr><td>E-mails sent</td><td><xsl:value-of select="totalEmailsSent"/></td></tr>
<tr><td>E-mails failed</td><td><xsl:value-of select="totalEmailsFailedWithoutExclusions"/></td></tr>
<tr><td>E-mails excluded</td><td><xsl:value-of select="totalEmailsExcluded"/></td></tr>
<tr><td>Last executed by</td><td><xsl:value-of select="lastExecutedBy"/></td></tr>
<tr><td>E-mails opened</td><td><xsl:value-of select="numberEmailsOpened"/></td></tr>
<tr><td>Click-throughs</td><td><xsl:value-of select="numberClickThrus"/></td></tr>
<tr><td>Opt-out clicks</td><td><xsl:value-of select="numberNegativeClickThrus"/></td></tr>
</table>
<h3>Runs</h3>
<table border="1" cellpadding="3">
<tr><th>Mode</th><th>Status</th><th>User</th><th>Sent</th><th>Failed</th><th>Excluded</th><th>Table</th></tr>
<xsl:for-each select="HistoryRecords/HistoryRecord">
<tr>
<td><xsl:value-of select="Mode"/></td>
<td><xsl:value-of select="Status"/></td>
<td><xsl:value-of select="Userid"/></td>
<td><xsl:value-of select="NumberSent"/></td>
<td><xsl:value-of select="NumberFailed"/></td>
<td><xsl:value-of select="NumberExcluded"/></td>
<td><xsl:value-of select="BroadcastTable"/></td>
</tr>
</xsl:for-each>
</table>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
