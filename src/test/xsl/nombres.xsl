<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/"><NOMBRES><xsl:for-each select="//ROW"><xsl:value-of select="CAMPO[2]"/>;</xsl:for-each></NOMBRES></xsl:template>
</xsl:stylesheet>
