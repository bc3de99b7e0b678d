/*
 * Runs business objects through Servidor.get with ON= and checks the resulting HTML, or the raw
 * page XML when parsear=no is added. Each nested class fills a page in its own way: direct
 * assignments, control tags in the page, language, transforms, a cached page, no XML.GUI, or page
 * components. The test beside each class asserts the markup it produces. Classes extending
 * EnPagina only supply ejecucion, while those extending DruidaBase also choose their page in
 * inicio.
 */
package es.calteto.druida;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.calteto.druida.base.DruidaComponente;
import es.calteto.druida.parser.ParserBase;
import es.calteto.druida.util.DruidaUtils;

import java.io.File;
import java.util.Vector;

import org.junit.Test;
import org.w3c.dom.Document;

/** Peticiones ?ON= que cargan una página, la rellenan y la devuelven como HTML. */
public class PaginasTest {

  public static class Asignar extends EnPagina {
    public void ejecucion() throws Exception {
      // Each call edits one element chosen by type and name, and paginaRellenaComoHTML checks
      // every effect.
      asignar("TEXT", "texto", "hola");
      // The combo is filled from the lista connector, giving options such as value 2 with text
      // dos.
      asignar("COMBO", "lista", conectar("lista"), "lista");
      asignarAtributo("TEXT", "texto", "size", "7");
      // The text dentro becomes the textarea's content rather than an attribute, as the
      // >dentro</textarea> check shows.
      asignarDentro("AREATEXTO", "nombre", "area", "dentro");
      borrarNodo("TEXT", "borrame");
      asignar("DIV", "caja", crearCHECKBOX("marca", "Marca", "S", "", "N", "", "", ""));
      // Both calls target the same div caja, so the checkbox and the label end up in it together.
      asignar("DIV", "caja", crearLABEL("autor", "", "", "Paco de Lucía", ""));
    }
  }

  @Test
  public void paginaRellenaComoHTML() throws Exception {
    String html = Servidor.get("ON=es.calteto.druida.PaginasTest$Asignar");
    // The size 7 set by asignarAtributo shows in the rendered input beside the assigned value.
    assertTrue(html, html.contains("size=\"7\" value=\"hola\" name=\"texto\""));
    assertTrue(html, html.contains("<option value=\"2\">dos</option>"));
    assertTrue(html, html.contains(">dentro</textarea>"));
    assertTrue(html, html.contains("value=\"S\" name=\"marca\" type=\"checkbox\" checked"));
    assertFalse(html, html.contains("borrame"));
    // Asignar never sets etiqueta, so its Año text comes from the page file itself, with ñ
    // rendered as &ntilde;.
    assertTrue(html, html.contains("<span id=\"etiqueta\">A&ntilde;o</span>"));
    assertTrue(html, html.contains("<span id=\"autor\">Paco de Luc&iacute;a</span>"));
  }

  @Test
  public void parsearNoDevuelveElXML() throws Exception {
    String xml = Servidor.get("ON=es.calteto.druida.PaginasTest$Asignar&parsear=no");
    // Left as XML, changed elements carry drdModificado="S" and keep their values as attributes.
    assertTrue(xml, xml.contains("<TEXT drdModificado=\"S\" nombre=\"texto\" size=\"7\" valor=\"hola\"/>"));
    assertTrue(xml, xml.contains(">Año</LABEL>"));
    // A DruidaRunner parameter becomes an onload call to DrdRunner, with ver%20ficha arriving as
    // 'ver ficha'.
    xml = Servidor.get("ON=es.calteto.druida.PaginasTest$Asignar&parsear=no&DruidaRunner=ver%20ficha");
    assertTrue(xml, xml.contains("onload=\"DrdRunner('ver ficha');\""));
  }

  public static class Control extends DruidaBase {
    public void inicio() throws Exception {
      pagina("control");
    }

    public void ejecucion() throws Exception {
    }
  }

  @Test
  public void etiquetasDeControl() throws Exception {
    // ejecucion is empty, so everything checked here comes from control tags in the page. They
    // bring in an included fragment, show field a with size 9 and value 12, leave b out and give c
    // the text nuevo.
    String html = Servidor.get("ON=es.calteto.druida.PaginasTest$Control");
    assertTrue(html, html.contains("<span id=\"incluido\">incluido</span>"));
    assertTrue(html, html.contains("size=\"9\" value=\"12\" name=\"a\""));
    assertFalse(html, html.contains("name=\"b\""));
    assertTrue(html, html.contains("<span id=\"c\">nuevo</span>"));
  }

  public static class Idioma extends EnPagina {
    public void ejecucion() throws Exception {
      // setIdioma sets lang on the html element, while drd30_Traducir takes its language
      // separately, so both are given en.
      setIdioma("en");
      asignar("TEXT", "texto", DruidaUtils.drd30_Traducir("en", "saludo"));
    }
  }

  @Test
  public void idiomaDeLaPaginaYTraduccion() throws Exception {
    String html = Servidor.get("ON=es.calteto.druida.PaginasTest$Idioma");
    assertTrue(html, html.contains("<html lang=\"en\">"));
    assertTrue(html, html.contains("value=\"Hello\""));
  }

  public static class Transformar extends EnPagina {
    public void ejecucion() throws Exception {
      Vector conectores = new Vector();
      DruidaConector lista = conectar("lista");
      org.w3c.dom.Element datos = lista.getXML();
      // Index 1 is the second CAMPO, which holds the first name, as the untouched connector's
      // output uno;dos; shows. The edited copy therefore transforms to Canción;dos;.
      datos.getElementsByTagName("CAMPO").item(1).setTextContent("Canción");
      lista.setXML(datos);
      conectores.add(lista);
      // transformar accepts either a Vector of connectors or a single one, and both results are
      // joined into texto.
      asignar("TEXT", "texto", transformar("nombres", conectores).getXML().getTextContent()
          + transformar("nombres", conectar("lista")).getXML().getTextContent());
    }
  }

  @Test
  public void transformarConectorYVectorDeConectores() throws Exception {
    String html = Servidor.get("ON=es.calteto.druida.PaginasTest$Transformar");
    assertTrue(html, html.contains("value=\"Canci&oacute;n;dos;uno;dos;\""));
  }

  public static class Cacheada extends DruidaBase {
    public void inicio() throws Exception {
      pagina("cacheada");
    }

    public void ejecucion() throws Exception {
    }
  }

  @Test
  public void paginaCacheada() throws Exception {
    Servidor.url();
    File cache = new File("target/cache");
    cache.mkdirs();
    // PAGINAS.CACHE is the folder the HTML file is written to, and PAGINAS.URL is the prefix of
    // the address the browser is sent to.
    Contexto.setPropiedad("PAGINAS.CACHE", cache.getAbsolutePath());
    Contexto.setPropiedad("PAGINAS.URL", "cache");
    Contexto.addACachear("cacheada");
    String html = Servidor.get("ON=es.calteto.druida.PaginasTest$Cacheada");
    // The expected name joins the object class, Perfil and the page name cacheada.
    String fichero = "es.calteto.druida.PaginasTest$Cacheada-Perfil-cacheada-.html";
    assertTrue(html, html.contains("location.replace('cache/" + fichero + "')"));
    // ISO-8859-1 maps every byte to a char, so reading the file cannot fail on its encoding.
    String pagina = new String(java.nio.file.Files.readAllBytes(new File(cache, fichero).toPath()), "ISO-8859-1");
    assertTrue(pagina, pagina.contains("<span id=\"fija\">oto&ntilde;o</span>"));
  }

  public static class Produccion extends DruidaBase {
    public void inicio() throws Exception {
      pagina("produccion");
    }

    public void ejecucion() throws Exception {
      asignar("TEXT", "texto", "sin XML.GUI");
    }
  }

  @Test
  public void modoProduccionConObjetoXML() throws Exception {
    Servidor.url();
    String gui = Contexto.getPropiedad("XML.GUI");
    // With XML.GUI empty the page must still load and be filled, which the value check proves. The
    // old value is restored afterwards.
    Contexto.setPropiedad("XML.GUI", "");
    try {
      String html = Servidor.get("ON=es.calteto.druida.PaginasTest$Produccion");
      assertTrue(html, html.contains("value=\"sin XML.GUI\""));
    } finally {
      Contexto.setPropiedad("XML.GUI", gui);
    }
  }

  /**
   * A page component whose GUI is a single LABEL. The page componente renders it and then Otra,
   * side by side in that order.
   */
  public static class Etiqueta extends DruidaComponente {
    public Etiqueta(String servlet, ParserBase parser, Document doc, String al) {
      super(servlet, parser, doc, al);
    }

    public String getAttachment() { return null; }
    public String getContent() { return null; }
    public String getInformacion() { return ""; }
    public String getJAVASCRIPT() { return null; }
    public String getGUI() { return "<LABEL nombre=\"comp\" valor=\"del componente\"/>"; }
    public void ejecucion() throws Exception { }
  }

  public static class Otra extends Etiqueta {
    public Otra(String servlet, ParserBase parser, Document doc, String al) {
      super(servlet, parser, doc, al);
    }

    /**
     * Only getGUI is overridden, so Otra keeps Etiqueta's empty information, null content and
     * empty ejecucion.
     */
    public String getGUI() { return "<LABEL nombre=\"otra\" valor=\"segundo\"/>"; }
  }

  public static class ConComponente extends DruidaBase {
    public void inicio() throws Exception {
      pagina("componente");
    }

    public void ejecucion() throws Exception {
    }
  }

  @Test
  public void componenteDeLaPagina() throws Exception {
    String html = Servidor.get("ON=es.calteto.druida.PaginasTest$ConComponente");
    assertTrue(html, html.contains("<span id=\"comp\">del componente</span><span id=\"otra\">segundo</span>"));
  }
}
