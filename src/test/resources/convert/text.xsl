<?xml version="1.0" encoding="UTF-8"?>
<!-- Writes its parameter csv, the text of a ConvertFromXML node, into an element. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="csv"/>
  <xsl:template match="/"><csv><xsl:value-of select="$csv"/></csv></xsl:template>
</xsl:stylesheet>
