<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies the table, adding one to the age of each row from Oslo. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
  <xsl:template match="row[city = 'Oslo']/age">
    <age><xsl:value-of select=". + 1"/></age>
  </xsl:template>
</xsl:stylesheet>
