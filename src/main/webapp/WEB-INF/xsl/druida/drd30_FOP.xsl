<?xml version="1.0" encoding="UTF-8"?>
<!-- Vista de los informes (informe/generaInforme): la página en XSL-FO para FOP, con el título y
     una línea por cada fila de sus ROWSET. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:template match="/">
    <fo:root>
      <fo:layout-master-set>
        <fo:simple-page-master master-name="pagina" page-height="29.7cm" page-width="21cm" margin="2cm">
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="pagina">
        <fo:flow flow-name="xsl-region-body">
          <fo:block font-size="16pt" space-after="12pt"><xsl:value-of select="(//INFORME/@titulo | /*[not(//INFORME/@titulo)]/@titulo)[1]"/></fo:block>
          <xsl:for-each select="//ROW">
            <fo:block><xsl:for-each select="CAMPO"><xsl:value-of select="."/><xsl:value-of select="@VALOR"/><xsl:text> </xsl:text></xsl:for-each></fo:block>
          </xsl:for-each>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>
</xsl:stylesheet>
