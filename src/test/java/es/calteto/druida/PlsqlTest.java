/*
 * Tests the PLSQL connector against PostgreSQL. A plpgsql function with IN, OUT and refcursor
 * parameters is created once before the tests run. Saludo calls the connector named in the request
 * with the name ana and a num, then puts the connector's XML under a PAGINA root so that
 * parsear=no returns it. The tests check cursor rows and OUT values, the error path, and a framed
 * call that repeats the procedure.
 */
package es.calteto.druida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Conector PLSQL sobre el sustituto de Oracle (PostgreSQL hace el trabajo). */
public class PlsqlTest {

  @BeforeClass
  public static void procedimiento() throws Exception {
    // Dropped first because CREATE FUNCTION fails when a function with the same IN signature
    // already exists.
    JdbcTest.sql("DROP FUNCTION IF EXISTS druida_plsql(varchar, integer)");
    JdbcTest.sql("CREATE TABLE IF NOT EXISTS druida_plsql_llamadas (nombre varchar(20), num integer)");
    // Each call logs its inputs, so a commit can be checked. A num below zero sets p_errnum to -1
    // and p_errmsg to numero negativo, and other values set 0.
    JdbcTest.sql("CREATE FUNCTION druida_plsql(p_nombre varchar, p_num integer, OUT p_saludo varchar,"
        + " OUT p_doble smallint, OUT p_fin varchar, OUT filas refcursor, OUT p_errnum varchar, OUT p_errmsg varchar) AS $$"
        + " BEGIN INSERT INTO druida_plsql_llamadas VALUES (p_nombre, p_num); p_saludo := 'hola ' || p_nombre; p_doble := p_num * 2; p_fin := CASE WHEN p_num * 2 >= 8 THEN 'S' ELSE 'N' END;"
        + " OPEN filas FOR SELECT g AS id, 'fila ' || g AS nombre FROM generate_series(1, p_num) g;"
        + " IF p_num < 0 THEN p_errnum := '-1'; p_errmsg := 'numero negativo'; ELSE p_errnum := '0'; p_errmsg := ''; END IF;"
        + " END $$ LANGUAGE plpgsql");
  }

  public static class Saludo extends EnPagina {
    public void ejecucion() throws Exception {
      DruidaConector c = conectar(conectorParametro("conector"), "ana", conectorParametro("num"));
      setXML(getParser().convierte("<PAGINA/>"));
      // importNode is needed because the connector's element belongs to another document.
      getXML().getDocumentElement().appendChild(getXML().importNode(c.getXML(), true));
    }
  }

  @Test
  public void procedimientoConCursor() throws Exception {
    // The table is emptied first so the later SELECT sees only this call's row.
    JdbcTest.sql("DELETE FROM druida_plsql_llamadas");
    String xml = Servidor.get("ON=es.calteto.druida.PlsqlTest$Saludo&conector=plsql_saludo&num=2&parsear=no");
    assertTrue(xml, xml.contains("<ROWSET ID=\"filas\"><ROW ID=\"1\" check=\"N\"><CAMPO NOMBRE=\"id\" TIPO=\"STRING\">1</CAMPO>"
        + "<CAMPO NOMBRE=\"nombre\" TIPO=\"STRING\">fila 1</CAMPO></ROW><ROW ID=\"2\""));
    assertTrue(xml, xml.contains("<CAMPO NOMBRE=\"p_saludo\" TIPO=\"STRING\">hola ana</CAMPO>"));
    assertTrue(xml, xml.contains("<CAMPO NOMBRE=\"p_doble\" TIPO=\"INTEGER\">4</CAMPO>"));
    // El código de error "0" es éxito: lo que hizo el procedimiento se confirma
    assertEquals("ana;", JdbcTest.sql("SELECT nombre FROM druida_plsql_llamadas WHERE num = 2"));
  }

  @Test
  public void errorDelProcedimiento() throws Exception {
    String html = Servidor.get("ON=es.calteto.druida.PlsqlTest$Saludo&conector=plsql_saludo&num=-1");
    // The -1 error code is raised as an exception carrying p_errmsg, which the page shows in bold.
    assertTrue(html, html.contains("<b>java.lang.Exception: numero negativo</b>"));
  }

  @Test
  public void tramadoRepiteLaLlamada() throws Exception {
    String xml = Servidor.get("ON=es.calteto.druida.PlsqlTest$Saludo&conector=plsql_tramado&num=1&parsear=no");
    // Seven ROW elements and a ROW with ID 4 fit calls with num 1, 2 and 4, each p_doble becoming
    // the next num. The calls stop when p_fin turns S, since 4*2 = 8.
    assertTrue(xml, xml.split("<ROW ").length == 8 && xml.contains("<ROW ID=\"4\""));
    // Los OUT anteriores a CAMPO_FINAL también están en la última trama
    assertTrue(xml, xml.contains("<CAMPO NOMBRE=\"p_saludo\" TIPO=\"STRING\">hola ana</CAMPO><CAMPO NOMBRE=\"p_doble\" TIPO=\"INTEGER\">8</CAMPO>"
        + "<CAMPO NOMBRE=\"p_fin\" TIPO=\"STRING\">S</CAMPO></ROWSET2>"));
  }
}
