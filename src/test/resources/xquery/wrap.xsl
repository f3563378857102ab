<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/"><wrapped><xsl:copy-of select="."/></wrapped></xsl:template>
</xsl:stylesheet>
