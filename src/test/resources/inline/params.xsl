<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="title"/>
  <xsl:param name="note"/>
  <xsl:template match="/"><report title="{$title}" note="{$note}" count="{count(//order)}"/></xsl:template>
</xsl:stylesheet>
