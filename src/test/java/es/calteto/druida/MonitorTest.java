/*
 * Tests the Druida monitor pages through the embedded servlet. They cover the monitor page itself
 * and access control by DESACTIVAR.MONITORTRAZAS and PIN.MONITORTRAZAS. They also cover the XSL
 * cache pool listing with deletion, live traces, traces written to a file per user, and the
 * simulator that records pages and replays them. All tests share the Contexto properties and the
 * trace modes of one server, so a test that changes them restores them in a finally block.
 */
package es.calteto.druida;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Monitor, trazas en caliente, trazas a fichero y simulador. */
public class MonitorTest {

  @Test
  public void paginaDelMonitor() throws Exception {
    String html = Servidor.get("ON=Druida");
    assertTrue(html, html.contains("<title>MONITOR DRUIDA</title>"));
    assertTrue(html, html.contains("function envia(f,ruta,ventana,nueva)"));
    assertTrue(html, html.contains("function cambiar(){"));
    assertTrue(html, html.contains("name=\"activadas\""));
  }

  @Test
  public void monitorDesactivado() throws Exception {
    // The server is started before the properties are set.
    Servidor.url();
    Contexto.setPropiedad("DESACTIVAR.MONITORTRAZAS", "SI");
    try {
      assertTrue(Servidor.get("ON=Druida").contains("No tiene permiso para ver la p"));
      Contexto.setPropiedad("DESACTIVAR.MONITORTRAZAS", "NO");
      // With a PIN list in force, a request that sends no X-Usuario header is still refused, even
      // though the list holds the word null.
      Contexto.setPropiedad("PIN.MONITORTRAZAS", "otro,null");
      assertTrue(Servidor.get("ON=Druida").contains("No tiene permiso para ver la p"));
      // Sin DESACTIVAR.MONITORTRAZAS el PIN también cuenta
      Contexto.getPropiedades().remove("DESACTIVAR.MONITORTRAZAS");
      Contexto.setPropiedad("PIN.MONITORTRAZAS", "blas");
      // The test expects blas, the user named in the PIN, to be refused and ana to see the
      // monitor.
      assertTrue(Servidor.get("ON=Druida", "blas").contains("No tiene permiso para ver la p"));
      assertTrue(Servidor.get("ON=Druida", "ana").contains("<title>MONITOR DRUIDA</title>"));
    } finally {
      // These properties are removed rather than reset, so later tests run with neither of them
      // set.
      Contexto.getPropiedades().remove("DESACTIVAR.MONITORTRAZAS");
      Contexto.getPropiedades().remove("PIN.MONITORTRAZAS");
    }
  }

  @Test
  public void poolDeCacheYBorradoDeUnaEntrada() throws Exception {
    // Rendering the Asignar page first loads proyecto.xsl into the XSL cache pool, so the pool has
    // an entry to list and delete.
    Servidor.get("ON=es.calteto.druida.PaginasTest$Asignar");
    String entrada = Contexto.getPropiedad("XSL") + "/proyecto.xsl";
    String html = Servidor.get("ON=DruidaPool&pool=XSL");
    assertTrue(html, html.contains(">" + entrada + "</td>"));
    // El botón ELIMINAR envía el único formulario de la página
    assertTrue(html, html.contains("document.forms[0].pElemento.value=tValor") && html.split("<form").length == 2);
    // The entry is a path, so it is URL-encoded before being sent as pElemento, which asks the
    // pool to drop that entry.
    html = Servidor.get("ON=DruidaPool&pool=XSL&pElemento=" + java.net.URLEncoder.encode(entrada, "UTF-8"));
    assertFalse(html, html.contains(">" + entrada + "</td>"));
  }

  @Test
  public void trazasEnCaliente() throws Exception {
    Servidor.get("ON=DruidaTrazas&DruidaTrazasFichero=S");
    // Turns on live traces with parameters and timings; the reply already shows the [ARQUITECTURA]
    // trace.
    String html = Servidor.get("ON=DruidaTrazas&DruidaTrazas=S&activadas=S&activadas_param=S&activadas_tr_tiempos=S&DruidaTrazasLineas=1");
    assertTrue(html, html.contains("[ARQUITECTURA]"));
    Servidor.get("ON=es.calteto.druida.PaginasTest$Asignar&nota=%22comillas%22%3C");
    Servidor.get("ON=DruidaTrazas&DruidaTrazas=N");
    html = Servidor.get("ON=DruidaTrazas&DruidaMostrarTrazas=si");
    assertTrue(html, html.contains("<td>es.calteto.druida.PaginasTest$Asignar</td>"));
    assertTrue(html, html.contains("nota=\"comillas\"&lt;"));
    Servidor.get("ON=es.calteto.druida.PaginasTest$Asignar&otra=vez");
    assertFalse(Servidor.get("ON=DruidaTrazas&DruidaMostrarTrazas=si").contains("otra=vez"));
  }

  /**
   * A page used by the file and simulator tests. It traces a fixed text and puts the NOMBRE of row
   * 4, read through jdbc_lista, into a text input.
   */
  public static class Traza extends DruidaBase {
    public void inicio() throws Exception {
      pagina("pagina");
      setTrazaFichero();
    }

    public void ejecucion() throws Exception {
      traza("valor trazado");
      DruidaConector c = conectar("jdbc_lista", "4");
      asignar("TEXT", "texto", c.valor("NOMBRE"));
    }
  }

  @Test
  public void trazasAFichero() throws Exception {
    Servidor.url();
    File carpeta = new File("target/trazas");
    carpeta.mkdirs();
    // An older ana.trz is deleted, so the check reads only this run's output.
    new File(carpeta, "ana.trz").delete();
    Contexto.setTrazas("aplicacion", carpeta.getAbsolutePath());
    try {
      // The request is made as user ana, and the test expects the trace file to be named after
      // her.
      Servidor.get("ON=es.calteto.druida.MonitorTest$Traza", "ana");
    } finally {
      // Tracing is turned off even if the request fails, so later tests do not write trace files.
      Contexto.desactivarTrazas();
    }
    String traza = new String(java.nio.file.Files.readAllBytes(new File(carpeta, "ana.trz").toPath()));
    assertTrue(traza, traza.startsWith("es.calteto.druida.MonitorTest$Traza: "));
    assertTrue(traza, traza.contains("valor trazado"));
  }

  @Test
  public void simuladorGrabaYReproduce() throws Exception {
    // Leaves one row, id 4 with name cuatro, which is the row the Traza page reads.
    JdbcTest.sql("CREATE TABLE IF NOT EXISTS druida_jdbc (id integer PRIMARY KEY, nombre varchar(20))");
    JdbcTest.sql("DELETE FROM druida_jdbc");
    JdbcTest.sql("INSERT INTO druida_jdbc VALUES (4,'cuatro')");
    // Starts recording ana's navigation.
    Servidor.get("ON=DruidaTrazas&DruidaTrazasNavegacion=S", "ana");
    try {
      assertTrue(Servidor.get("ON=es.calteto.druida.MonitorTest$Traza", "ana").contains("value=\"cuatro\""));
      // Switches ana from recording to simulation.
      Servidor.get("ON=DruidaTrazas&DruidaTrazasNavegacion=N&DruidaTrazasSimulacion=S", "ana");
      JdbcTest.sql("UPDATE druida_jdbc SET nombre = 'cambiado'");
      // The database now holds cambiado, yet the page still shows cuatro, which is the recorded
      // reply being replayed.
      assertTrue(Servidor.get("ON=es.calteto.druida.MonitorTest$Traza", "ana").contains("value=\"cuatro\""));
    } finally {
      Servidor.get("ON=DruidaTrazas&DruidaTrazasNavegacion=N&DruidaTrazasSimulacion=N", "ana");
    }
    // With both modes off the page reads the database again and shows cambiado.
    assertTrue(Servidor.get("ON=es.calteto.druida.MonitorTest$Traza", "ana").contains("value=\"cambiado\""));
  }
}
