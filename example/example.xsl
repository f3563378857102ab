<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="yes"/>
  <xsl:template match="/orders">
    <summary count="{count(order)}" total="{sum(order/@amount)}">
      <xsl:for-each select="order">
        <customer name="{@customer}"/>
      </xsl:for-each>
    </summary>
  </xsl:template>
</xsl:stylesheet>
