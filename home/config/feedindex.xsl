<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- Feed index page. Input: <feeds> with one serialized feed definition per feed. -->
<xsl:template match="/feeds">
<html>
<head><title>Feeds</title></head>
<body>
<h2>Feeds</h2>
<ul>
<xsl:for-each select="*">
<li>
<xsl:variable name="title" select="*[local-name()='title']"/>
<xsl:variable name="link" select="*[local-name()='link']"/>
<xsl:choose>
<xsl:when test="string($link) != ''"><a href="{$link}"><xsl:value-of select="$title"/></a></xsl:when>
<xsl:otherwise><xsl:value-of select="$title"/></xsl:otherwise>
</xsl:choose>
<xsl:if test="string(*[local-name()='description']) != ''">
<br/><xsl:value-of select="*[local-name()='description']"/>
</xsl:if>
</li>
</xsl:for-each>
</ul>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
