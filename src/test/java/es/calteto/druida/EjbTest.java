/*
 * Exercises the EJB connector end to end through Servidor.get. Inicio and Bean give the home
 * object and the bean methods whose results the tests expect. Llamada runs the connector named in
 * the request parameter and writes a flat text of its result into the page field texto, which each
 * test reads back from the HTML. Llamada also adds a marker when the thread's context class loader
 * has changed across the call. Every property a test changes is reset in a finally block, because
 * Contexto settings outlive the test.
 */
package es.calteto.druida;

import static org.junit.Assert.assertTrue;

import es.calteto.mare.common.dto.IMareDTO;
import es.calteto.mare.common.dto.MareDTO;
import es.calteto.mare.common.mii.services.jdbcservice.RecordSet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;

/** Conector EJB sobre el contenedor sustituto y los formateadores DruidaMare*. */
public class EjbTest {

  /** Objeto home de la aplicación: create() da el bean. */
  public static class Inicio {
    public Bean create() {
      return new Bean();
    }
  }

  public static class Bean {
    public String saluda(String nombre, Integer edad, Date fecha) {
      // Adding 1 proves the age arrived as a number, so "41" comes out as 42, and the date given
      // as 05/03/2020 is printed as 2020-03-05.
      return "hola " + nombre + " " + (edad + 1) + " " + new SimpleDateFormat("yyyy-MM-dd").format(fecha);
    }

    public HashMap objeto(Vector valores) {
      HashMap mapa = new HashMap();
      // Putting the Vector under entrada makes the map print as {entrada=[uno, dos]} for the
      // inputs uno and dos.
      mapa.put("entrada", valores);
      return mapa;
    }

    /**
     * Builds two rows, each a Vector holding one MareDTO, and suffixes each nombre with the filtro
     * value, so the argument -x gives Ana-x and Luis-x.
     */
    public Vector personas(IMareDTO filtro) throws Exception {
      Vector filas = new Vector();
      String[] nombres = {"Ana", "Luis"};
      for (int i = 0; i < 2; i++) {
        MareDTO p = new MareDTO();
        p.addProperty("nombre", nombres[i] + filtro.getString("filtro"));
        p.addProperty("edad", new Integer(30 + i));
        // With i+1 equal to 1 or 2, the leading 0 gives the dates 01/02/2020 and 02/02/2020.
        p.addProperty("alta", new java.sql.Date(new SimpleDateFormat("dd/MM/yyyy").parse("0" + (i + 1) + "/02/2020").getTime()));
        Vector fila = new Vector();
        fila.add(p);
        filas.add(fila);
      }
      return filas;
    }

    public MareDTO persona() {
      MareDTO dto = new MareDTO();
      dto.addProperty("nombre", "Eva");
      return dto;
    }

    public MareDTO tabla() {
      Vector registros = new Vector();
      for (int i = 1; i <= 2; i++) {
        Vector r = new Vector();
        r.add("C" + i);
        r.add("nombre " + i);
        registros.add(r);
      }
      MareDTO dto = new MareDTO();
      // The rows go inside a RecordSet under filas, and the ejb_tabla check expects them under
      // t.filas_ROWSET with codigo and nombre fields.
      dto.addProperty("filas", new RecordSet(registros));
      return dto;
    }
  }

  public static class Llamada extends EnPagina {
    public void ejecucion() throws Exception {
      String texto;
      String conector = conectorParametro("conector");
      // Captured before the call so the loader left on the thread afterwards can be compared with
      // it.
      ClassLoader cargador = Thread.currentThread().getContextClassLoader();
      if (conector.equals("ejb_saluda")) {
        // Age and date are passed as text, and the 42 in the expected greeting shows the bean
        // still received an Integer.
        texto = conectar(conector, "ana", "41", "05/03/2020").valor("saludo");
      } else if (conector.equals("ejb_objeto")) {
        texto = conectar(conector, "uno", "dos").objeto("mapa").toString();
      } else {
        // Only ejb_lista takes an argument, which becomes the filtro appended to each name.
        DruidaConector c = conector.equals("ejb_lista") ? conectar(conector, "-x") : conectar(conector);
        org.w3c.dom.NodeList rowsets = c.getXML().getElementsByTagName("ROWSET");
        // The text starts with the first ROWSET's ID, or the root tag name when there is none, and
        // then gets NOMBRE=value for every CAMPO in document order.
        StringBuilder sb = new StringBuilder(rowsets.getLength() > 0 ? ((org.w3c.dom.Element) rowsets.item(0)).getAttribute("ID") : c.getXML().getTagName());
        org.w3c.dom.NodeList campos = c.getXML().getElementsByTagName("CAMPO");
        for (int i = 0; i < campos.getLength(); i++)
          sb.append(';').append(((org.w3c.dom.Element) campos.item(i)).getAttribute("NOMBRE")).append('=').append(campos.item(i).getTextContent());
        texto = sb.toString();
      }
      // The suffix appears only when the call left a different context class loader, which would
      // break the exact value checks.
      asignar("TEXT", "texto", texto + (Thread.currentThread().getContextClassLoader() == cargador ? "" : " (otro cargador)"));
    }
  }

  @Test
  public void beanConValoresDeEntradaYSalida() throws Exception {
    String html = Servidor.get("ON=es.calteto.druida.EjbTest$Llamada&conector=ejb_saluda");
    assertTrue(html, html.contains("value=\"hola ana 42 2020-03-05\""));
    html = Servidor.get("ON=es.calteto.druida.EjbTest$Llamada&conector=ejb_objeto");
    assertTrue(html, html.contains("value=\"{entrada=[uno, dos]}\""));
    // Con EJB.CLASSES el hilo recupera su cargador de clases al acabar la llamada
    Contexto.setPropiedad("EJB.CLASSES", new java.io.File("target/test-classes").toURI().toString());
    try {
      html = Servidor.get("ON=es.calteto.druida.EjbTest$Llamada&conector=ejb_saluda");
      assertTrue(html, html.contains("value=\"hola ana 42 2020-03-05\""));
    } finally {
      // The reset runs even when the assertion fails, so later tests run without the extra class
      // path.
      Contexto.setPropiedad("EJB.CLASSES", "vacio");
    }
  }

  @Test
  public void formateadoresMare() throws Exception {
    String html = Servidor.get("ON=es.calteto.druida.EjbTest$Llamada&conector=ejb_lista");
    // The expected text shows each field name carrying a prefix of its first three letters and a
    // dot, and the dates coming out as dd/MM/yyyy.
    assertTrue(html, html.contains("value=\"filas;nom.nombre=Ana-x;eda.edad=30;alt.alta=01/02/2020;nom.nombre=Luis-x;eda.edad=31;alt.alta=02/02/2020\""));
    html = Servidor.get("ON=es.calteto.druida.EjbTest$Llamada&conector=ejb_tabla");
    assertTrue(html, html.contains("value=\"t.filas_ROWSET;codigo=C1;nombre=nombre 1;codigo=C2;nombre=nombre 2\""));
  }

  @Test
  public void tiposNativosRedefinidosComoMare() throws Exception {
    Servidor.url();
    Contexto.setPropiedad("REDEFINE.NATIVOS", "S");
    try {
      String html = Servidor.get("ON=es.calteto.druida.EjbTest$Llamada&conector=ejb_nativo");
      // With REDEFINE.NATIVOS set to S, the plain MareDTO from persona comes out as a ROWSET2
      // holding nom.nombre=Eva.
      assertTrue(html, html.contains("value=\"ROWSET2;nom.nombre=Eva\""));
    } finally {
      Contexto.setPropiedad("REDEFINE.NATIVOS", "N");
    }
  }
}
