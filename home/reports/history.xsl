<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- History view: one row per run of the broadcast. Input: the <HistorySummary> document of the history report. -->
<xsl:template match="/HistorySummary">
<html>
<head><title>Broadcast history</title></head>
<body>
<h2>Broadcast history</h2>
<table border="1" cellpadding="3">
<tr><th>Start</th><th>End</th><th>Mode</th><th>Status</th><th>User</th><th>Sent</th><th>Failed</th><th>Excluded</th><th>Table</th></tr>
<xsl:for-each select="HistoryRecords/HistoryRecord">
<tr>
<td><xsl:value-of select="StartTime"/></td>
<td><xsl:value-of select="EndTime"/></td>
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
