<?xml version="1.0" encoding="UTF-8"?>
<!-- Vista de las páginas Druida: convierte el vocabulario de las páginas en HTML. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" indent="no"/>

  <xsl:param name="cmd"/>
  <xsl:param name="pDruidaArcosOut"/>
  <xsl:param name="pDruidaTipoArcosOut"/>
  <xsl:param name="drd_estado"/>
  <xsl:param name="drd_net"/>
  <xsl:param name="pDinamico"/>
  <xsl:param name="pHTMLEstatico"/>

  <xsl:template match="/">
    <xsl:choose>
      <xsl:when test="$pDinamico='S'">
        <html><head><script>location.replace('<xsl:value-of select="$pHTMLEstatico"/>.html');</script></head></html>
      </xsl:when>
      <xsl:otherwise><xsl:apply-templates/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="PAGINA">
    <html>
      <xsl:if test="@xml:lang"><xsl:attribute name="lang"><xsl:value-of select="@xml:lang"/></xsl:attribute></xsl:if>
      <head>
        <title><xsl:value-of select="@titulo"/></title>
        <xsl:for-each select=".//ESTILO"><style><xsl:value-of select="."/></style></xsl:for-each>
        <script>
function campo(r){var p=r.split('.');var f=document.forms[p[0]];return f?f.elements[p[1]]:document.getElementById(r);}
function get(r){var c=campo(r);if(!c)return '';if(c.type=='checkbox')return c.checked?'S':'N';return c.value;}
function set(r,v){var c=campo(r);if(!c)return;if(c.type=='checkbox')c.checked=(v=='S');else c.value=v;}
function envia(f,ruta,ventana,nueva){var o=document.forms[f];if(ruta)o.action=ruta;if(nueva=='S')o.target=ventana;o.submit();}
var pDruidaArcosOut=[<xsl:value-of select="$pDruidaArcosOut"/>];
var pDruidaTipoArcosOut=[<xsl:value-of select="$pDruidaTipoArcosOut"/>];
var drd_estado='<xsl:value-of select="$drd_estado"/>';
var drd_net='<xsl:value-of select="$drd_net"/>';
        </script>
        <xsl:for-each select=".//JAVASCRIPT"><script><xsl:value-of select="." disable-output-escaping="yes"/></script></xsl:for-each>
      </head>
      <body>
        <xsl:if test="@onload"><xsl:attribute name="onload"><xsl:value-of select="@onload"/></xsl:attribute></xsl:if>
        <xsl:apply-templates/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="TRAZAS">
    <html><body><table border="1">
      <xsl:for-each select="T">
        <tr><xsl:for-each select="@*"><td><xsl:value-of select="."/></td></xsl:for-each><td><xsl:value-of select="."/></td></tr>
      </xsl:for-each>
    </table></body></html>
  </xsl:template>

  <xsl:template match="ESTILO|JAVASCRIPT|HISTORY"/>

  <xsl:template match="FORMULARIO">
    <form name="{@nombre}" method="post">
      <xsl:apply-templates/>
    </form>
  </xsl:template>

  <xsl:template match="TEXT">
    <input type="text" name="{@nombre}" value="{@valor}" size="{@size}" maxlength="{@max}"/>
  </xsl:template>

  <xsl:template match="VAR">
    <input type="hidden" name="{@nombre}" value="{@valor}"/>
  </xsl:template>

  <xsl:template match="LABEL">
    <span id="{@nombre}"><xsl:value-of select="@valor"/><xsl:value-of select="@texto"/><xsl:value-of select="text()"/></span>
  </xsl:template>

  <xsl:template match="LABELC">
    <span id="{@nombre}"><xsl:value-of select="@valor"/></span>
    <input type="hidden" name="h{@nombre}" value="{@valor}"/>
  </xsl:template>

  <xsl:template match="CHECKBOX">
    <input type="checkbox" name="{@nombre}" value="S">
      <xsl:if test="@check='S' or @check='SI'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
      <xsl:if test="@onclick"><xsl:attribute name="onclick"><xsl:value-of select="@onclick"/></xsl:attribute></xsl:if>
    </input>
    <xsl:value-of select="@texto"/>
  </xsl:template>

  <xsl:template match="COMBO">
    <select name="{@nombre}">
      <xsl:if test="@onchange"><xsl:attribute name="onchange"><xsl:value-of select="@onchange"/></xsl:attribute></xsl:if>
      <xsl:for-each select=".//ROW">
        <option value="{CAMPO[1]}{CAMPO[1]/@VALOR}">
          <xsl:if test="concat(CAMPO[1], CAMPO[1]/@VALOR) = ../../@valor"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
          <xsl:value-of select="CAMPO[last()]"/><xsl:value-of select="CAMPO[last()]/@VALOR"/>
        </option>
      </xsl:for-each>
    </select>
  </xsl:template>

  <xsl:template match="AREATEXTO">
    <textarea name="{@nombre}" rows="{@filas}" cols="{@ancho}"><xsl:value-of select="@valor"/><xsl:value-of select="text()"/></textarea>
  </xsl:template>

  <xsl:template match="LITERAL">
    <xsl:value-of select="@valor"/><xsl:value-of select="text()"/>
  </xsl:template>

  <xsl:template match="BOTON">
    <input type="button" name="{@nombre}" value="{@texto}{@valor}" onclick="{@onclick}"/>
  </xsl:template>

  <xsl:template match="ROWSET">
    <table class="rowset" id="{@ID}{@nombre}">
      <xsl:for-each select="ROW">
        <tr><xsl:for-each select="CAMPO"><td><xsl:value-of select="."/><xsl:value-of select="@VALOR"/></td></xsl:for-each></tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <xsl:template match="TABLE|TR|TD|A|CENTER|BR|DIV|IMG|img|font|b|a|DIV|TABLA">
    <xsl:element name="{translate(local-name(), 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')}">
      <xsl:copy-of select="@*"/>
      <xsl:apply-templates/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="*">
    <xsl:apply-templates/>
  </xsl:template>
</xsl:stylesheet>
