/*
 * Runs the JDBC connector against a local PostgreSQL database. Before each test the table
 * druida_jdbc is reset to rows 1 to 5. The business objects here insert, list, page, filter,
 * format, test conditions, cache results, and group inserts in a transaction, and each test checks
 * both the page and the table afterwards through sql. Other tests in the package also use sql for
 * their own setup.
 */
package es.calteto.druida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.calteto.druida.util.paginador;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Conector JDBC sobre el PostgreSQL de la máquina, tabla druida_jdbc con las filas 1 a 5. */
public class JdbcTest {

  /**
   * Opens a new connection on each call and closes it in finally. It returns "" for statements
   * without a result set, and otherwise the first column of every row followed by ";", for example
   * "seis;".
   */
  static String sql(String sentencia) throws Exception {
    Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
    try {
      Statement st = con.createStatement();
      if (!st.execute(sentencia))
        return "";
      ResultSet rs = st.getResultSet();
      StringBuilder sb = new StringBuilder();
      while (rs.next())
        sb.append(rs.getString(1)).append(';');
      return sb.toString();
    } finally {
      con.close();
    }
  }

  @Before
  public void tabla() throws Exception {
    sql("CREATE TABLE IF NOT EXISTS druida_jdbc (id integer PRIMARY KEY, nombre varchar(20))");
    sql("DELETE FROM druida_jdbc");
    sql("INSERT INTO druida_jdbc VALUES (1,'uno'),(2,'dos'),(3,'tres'),(4,'cuatro'),(5,'cinco')");
  }

  public static class Lista extends EnPagina {
    public void ejecucion() throws Exception {
      Vector alta6 = new Vector();
      alta6.add("6");
      // Without a nombre parameter this value is null, which the required-field check rejects, and
      // that test then expects no row 6.
      alta6.add(conectorParametro("nombre"));
      DruidaConector alta = conectar("jdbc_alta", alta6);
      DruidaConector lista = conectar("jdbc_lista", "4");
      lista.setID("filas");
      asignar("COMBO", "lista", lista, "filas");
      // The expected "1-cinco" comes from NUMERO_REGISTROS 1 for the insert and index 1 of filas.
      // Rows from 4 on are cuatro, cinco and seis, so index 1 is cinco.
      asignar("TEXT", "texto", alta.valor("NUMERO_REGISTROS") + "-" + lista.valor("filas", "NOMBRE", 1));
    }
  }

  @Test
  public void consultaYAltaHastaLaPagina() throws Exception {
    String html = Servidor.get("ON=es.calteto.druida.JdbcTest$Lista&nombre=seis");
    assertTrue(html, html.contains("<option value=\"4\">cuatro</option><option value=\"5\">cinco</option><option value=\"6\">seis</option>"));
    assertTrue(html, html.contains("value=\"1-cinco\""));
    assertEquals("seis;", sql("SELECT nombre FROM druida_jdbc WHERE id = 6"));
  }

  @Test
  public void campoObligatorioSinValor() throws Exception {
    String html = Servidor.get("ON=es.calteto.druida.JdbcTest$Lista");
    assertTrue(html, html.contains("no se le puede asignar un valor nulo porque es un campo obligatorio"));
    assertEquals("", sql("SELECT nombre FROM druida_jdbc WHERE id = 6"));
  }

  public static class Paginas extends EnPagina {
    public void ejecucion() throws Exception {
      DruidaConector primera = conectar("jdbc_pagina", "0");
      // Continues from the first page's index. The test expects more rows, index desde#2#ID for
      // the first page, and a next page starting at ID 3 with index desde#4#ID.
      paginador siguiente = new paginador("jdbc_pagina", getRequest(), "pag", getXML(), "0",
          primera.getIndice(), "filas", "ROWSET");
      siguiente.lanzaPaginador();
      asignar("TEXT", "texto", primera.hayMas() + "|" + primera.getIndice() + "|"
          + siguiente.getConector().valor("ID") + "|" + siguiente.getIndice());
    }
  }

  @Test
  public void paginadoPorIndice() throws Exception {
    String html = Servidor.get("ON=es.calteto.druida.JdbcTest$Paginas");
    assertTrue(html, html.contains("value=\"true|desde#2#ID|3|desde#4#ID\""));
  }

  public static class Menores extends DruidaFiltro {
    public String getSQL(Vector datos) {
      // This SQL is appended to the connector's own: it keeps ids below the bound parameter, in id
      // order.
      return " AND id < ? ORDER BY id";
    }
  }

  public static class Mayusculas extends DruidaFormato {
    public String formatea(String valor) {
      return valor.toUpperCase();
    }
  }

  public static class Par extends DruidaCondicion {
    public boolean setCondicion() throws Exception {
      // Reads ID from the current row and is true when it is even.
      return Integer.parseInt(leerCampo("ID")) % 2 == 0;
    }
  }

  public static class Reglas extends EnPagina {
    public void ejecucion() throws Exception {
      DruidaConector c = conectar("jdbc_reglas", "3");
      // The call with 6 still yields 2 rows, the same as the call with 3 (ids 1 and 2). That shows
      // the cached result is returned instead of a fresh query, which would return five rows.
      DruidaConector cacheado = conectar("jdbc_reglas", "6");
      asignar("TEXT", "texto", c.valor("NOMBRE") + "|" + c.valor("i") + c.valor("p") + "|"
          + c.getXML().getElementsByTagName("ROW").getLength() + "|"
          + cacheado.getXML().getElementsByTagName("ROW").getLength());
    }
  }

  @Test
  public void filtroFormatoCondicionYCache() throws Exception {
    String html = Servidor.get("ON=es.calteto.druida.JdbcTest$Reglas");
    assertTrue(html, html.contains("value=\"UNO|imparpar|2|2\""));
  }

  public static class Transaccion extends EnPagina {
    public void ejecucion() throws Exception {
      iniciaTransaccion();
      conectar("jdbc_alta", "7", "siete");
      conectar("jdbc_alta", "8", "ocho");
      if (conectorParametro("falla") != null)
        throw new Exception("falla a mitad de la transaccion");
      cierraTransaccion();
    }
  }

  @Test
  public void transaccionConfirmadaOAnulada() throws Exception {
    Servidor.get("ON=es.calteto.druida.JdbcTest$Transaccion");
    assertEquals("siete;ocho;", sql("SELECT nombre FROM druida_jdbc WHERE id > 6 ORDER BY id"));
    // Removes rows 7 and 8, so the failing run starts with no rows above 6.
    sql("DELETE FROM druida_jdbc WHERE id > 6");
    String html = Servidor.get("ON=es.calteto.druida.JdbcTest$Transaccion&falla=si");
    assertTrue(html, html.contains("falla a mitad de la transaccion"));
    assertEquals("", sql("SELECT nombre FROM druida_jdbc WHERE id > 6"));
  }
}
