<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders the deployment report written by DeployReportMgr as HTML: each section is a heading
     (its displayName, else its element name) with a table of its name/value pairs, then its sub-sections. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8" indent="yes"/>

    <xsl:template match="/Application">
        <html>
            <head><title>Deployment Report</title></head>
            <body>
                <h1>Deployment Report</h1>
                <xsl:apply-templates select="*"/>
            </body>
        </html>
    </xsl:template>

    <!-- a section holding a single name/value pair, such as ApplicationMode or DomainName -->
    <xsl:template match="*[Name and Value and not(NVPair)]">
        <p><b><xsl:value-of select="Name"/></b>: <xsl:value-of select="Value"/></p>
    </xsl:template>

    <xsl:template match="*">
        <xsl:variable name="depth" select="count(ancestor::*)"/>
        <xsl:element name="{concat('h', string(1 + number($depth &lt; 5) * $depth + number($depth &gt;= 5) * 5))}">
            <xsl:choose>
                <xsl:when test="@displayName"><xsl:value-of select="@displayName"/></xsl:when>
                <xsl:otherwise><xsl:value-of select="local-name()"/></xsl:otherwise>
            </xsl:choose>
        </xsl:element>
        <xsl:if test="NVPair">
            <table border="1" cellpadding="3" cellspacing="0">
                <tr><th>Name</th><th>Value</th></tr>
                <xsl:for-each select="NVPair">
                    <tr><td><xsl:value-of select="Name"/></td><td><xsl:value-of select="Value"/></td></tr>
                </xsl:for-each>
            </table>
        </xsl:if>
        <xsl:apply-templates select="*[not(self::NVPair)]"/>
    </xsl:template>
</xsl:stylesheet>
