<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- Default view (the one the report viewer opens first): the totals of a broadcast. Input: the <HistorySummary> document of the history report. -->
<xsl:template match="/HistorySummary">
<html>
<head><title>Broadcast summary</title></head>
<body>
<h2>Broadcast summary</h2>
<table border="1" cellpadding="3">
<tr><td>Executions</td><td><xsl:value-of select="executionCount"/></td></tr>
<tr><td>E-mails sent</td><td><xsl:value-of select="totalEmailsSent"/></td></tr>
<tr><td>E-mails failed</td><td><xsl:value-of select="totalEmailsFailedWithoutExclusions"/></td></tr>
<tr><td>E-mails excluded</td><td><xsl:value-of select="totalEmailsExcluded"/></td></tr>
<tr><td>Last executed</td><td><xsl:value-of select="dateLastExecuted"/></td></tr>
<tr><td>Last executed by</td><td><xsl:value-of select="lastExecutedBy"/></td></tr>
<tr><td>E-mails opened</td><td><xsl:value-of select="numberEmailsOpened"/></td></tr>
<tr><td>Unique e-mails opened</td><td><xsl:value-of select="numberUniqueEmailsOpened"/></td></tr>
<tr><td>Click-throughs</td><td><xsl:value-of select="numberClickThrus"/></td></tr>
<tr><td>Unique click-throughs</td><td><xsl:value-of select="numberUniqueClickThrus"/></td></tr>
<tr><td>Opt-out clicks</td><td><xsl:value-of select="numberNegativeClickThrus"/></td></tr>
<tr><td>Web requests</td><td><xsl:value-of select="numberWebRequests"/></td></tr>
<tr><td>Mobile opens</td><td><xsl:value-of select="numberMobileOpens"/></td></tr>
<tr><td>Mobile clicks</td><td><xsl:value-of select="numberMobileClicks"/></td></tr>
<tr><td>RSS requests</td><td><xsl:value-of select="numberRSSRequests"/></td></tr>
<tr><td>WAP pushes</td><td><xsl:value-of select="numberWapPushes"/></td></tr>
</table>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
