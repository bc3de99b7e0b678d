/*
 * Checks business objects that run as connectors. DruidaTransaction subclasses hand back a
 * connector with setConector, including one that is called repeatedly with paged ("tramada")
 * input. A DruidaDON inserts a row and returns it as an altas vector. Pages built by
 * ConTransaccion and ConDon are requested through the test server, and the DON test reads the
 * table back to confirm the insert.
 */
package es.calteto.druida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.calteto.druida.negocio.DruidaDON;

import java.util.Vector;

import org.junit.Test;

/** Conectores DRUIDATRANSACTION y DON. */
public class DonTest {

  public static class Lista extends DruidaTransaction {
    public void inicio() throws Exception {
    }

    public void ejecucion() throws Exception {
      setConector(conectar("lista"));
    }
  }

  public static class Contador extends DruidaTransaction {
    public void inicio() throws Exception {
    }

    public void ejecucion() throws Exception {
      Object desde = getTablaEntrada().get("desde");
      // The first call has no desde entry, so it counts from 0. Each call returns ULTIMO one
      // higher, with FIN set to S once ULTIMO reaches 3, so successive calls give 1, 2 and 3.
      int n = Integer.parseInt(desde == null ? "0" : desde.toString()) + 1;
      DruidaConector c = new DruidaConector();
      c.setXML(getParser().convierte("<ROWSET ID=\"numeros\"><ROW><CAMPO NOMBRE=\"ULTIMO\" VALOR=\"" + n
          + "\"/><CAMPO NOMBRE=\"FIN\" VALOR=\"" + (n >= 3 ? "S" : "N") + "\"/></ROW></ROWSET>").getDocumentElement());
      setConector(c);
    }
  }

  public static class ConTransaccion extends EnPagina {
    public void ejecucion() throws Exception {
      asignar("COMBO", "lista", conectar("transaccion", "x"), "lista");
      Vector v = new Vector();
      v.add("0");
      DruidaConector tramada = conectar("transaccion_tramada", v);
      // The expected "3/3" means row index 2 of numeros holds ULTIMO 3 and the combined result has
      // three ROW elements.
      asignar("TEXT", "texto", tramada.valor("numeros", "ULTIMO", 2) + "/" + tramada.getXML().getElementsByTagName("ROW").getLength());
    }
  }

  @Test
  public void transaccionDeLaAplicacionYSuTramado() throws Exception {
    String html = Servidor.get("ON=es.calteto.druida.DonTest$ConTransaccion");
    assertTrue(html, html.contains("<option value=\"2\">dos</option>"));
    assertTrue(html, html.contains("value=\"3/3\""));
  }

  public static class Alta extends DruidaDON {
    public void ejecutaAccion() throws Exception {
      // The same input is inserted through jdbc_alta and returned as the only row of altas. The
      // test expects that row to carry ID 20 and check N in the raw XML.
      conectar("jdbc_alta", getEntrada());
      Vector filas = new Vector();
      filas.add(getEntrada());
      addVector(filas, "altas");
    }
  }

  public static class ConDon extends EnPagina {
    public void ejecucion() throws Exception {
      asignar("COMBO", "lista", conectar("don_alta", "20", "veinte"), "altas");
    }
  }

  @Test
  public void donLocalEnSuTransaccion() throws Exception {
    JdbcTest.sql("CREATE TABLE IF NOT EXISTS druida_jdbc (id integer PRIMARY KEY, nombre varchar(20))");
    JdbcTest.sql("DELETE FROM druida_jdbc");
    String xml = Servidor.get("ON=es.calteto.druida.DonTest$ConDon&parsear=no");
    assertTrue(xml, xml.contains("<ROW ID=\"20\" check=\"N\">"));
    assertTrue(xml, xml.contains(">veinte</CAMPO>"));
    assertEquals("veinte;", JdbcTest.sql("SELECT nombre FROM druida_jdbc WHERE id = 20"));
  }
}
