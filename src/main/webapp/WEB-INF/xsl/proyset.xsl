<?xml version="1.0" encoding="UTF-8"?>
<!-- Vista de render (ObjetoRender): la función drdSets() asigna en el cliente los valores de los
     campos de los formularios de la página. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">function drdSets() {<xsl:for-each select="//FORMULARIO//*[@nombre and @valor]">set('<xsl:value-of select="ancestor::FORMULARIO[1]/@nombre"/>.<xsl:value-of select="@nombre"/>','<xsl:value-of select="translate(@valor, &quot;'&quot;, '&quot;')"/>');</xsl:for-each>}</xsl:template>
</xsl:stylesheet>
