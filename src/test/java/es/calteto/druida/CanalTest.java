/*
 * Requests the channel objects ObjetoCanal, ObjetoPaginado and ObjetoRender through the test
 * server. It checks the JavaScript each one writes back to the opener window, or only the bare
 * array when tipoAsignar=AJAX. It also loads a page whose PAGINADO is filled by the business
 * object, including the case where a connector error reaches the cargaInicial call. objetoPaginado
 * resets druida_jdbc to rows 1 to 5 first, so its page boundaries are fixed.
 */
package es.calteto.druida;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Objetos de canal ObjetoCanal, ObjetoPaginado y ObjetoRender. */
public class CanalTest {

  @Test
  public void objetoCanal() throws Exception {
    // The query ends at d3canal_conector=, so each request appends a connector name: lista yields
    // the two options and falla yields an error.
    String consulta = "ON=ObjetoCanal&d3canal_nombre=combo&d3canal_control=&d3canal_ID=lista&d3canal_componente=COMBO&d3canal_conector=";
    String html = Servidor.get(consulta + "lista");
    assertTrue(html, html.contains("<body onload=\"lanzaPet();\">"));
    assertTrue(html, html.contains("opener.d3canal('',[['COMBO','combo',[['1','uno'],['2','dos']]]]);"));
    assertTrue(Servidor.get(consulta + "lista&tipoAsignar=AJAX").contains("[['COMBO','combo',[['1','uno'],['2','dos']]]]"));
    // A failing connector still answers with an empty COMBO list, and the first argument carries
    // the error code E01. Naming DruidaConectorException in d3canal_alert turns that argument into
    // a single space.
    assertTrue(Servidor.get(consulta + "falla").contains("opener.d3canal('  E01 ',[['COMBO','combo',[]]]);"));
    html = Servidor.get(consulta + "falla&d3canal_alert=DruidaConectorException");
    assertTrue(html, html.contains("opener.d3canal(' ',[['COMBO','combo',[]]]);"));
  }

  @Test
  public void objetoPaginado() throws Exception {
    JdbcTest.sql("CREATE TABLE IF NOT EXISTS druida_jdbc (id integer PRIMARY KEY, nombre varchar(20))");
    JdbcTest.sql("DELETE FROM druida_jdbc");
    JdbcTest.sql("INSERT INTO druida_jdbc VALUES (1,'uno'),(2,'dos'),(3,'tres'),(4,'cuatro'),(5,'cinco')");
    // desde%232%23ID is desde#2#ID encoded for the URL. Starting there, the expected page holds
    // rows 3 and 4, and the index moves on to desde#4#ID.
    String consulta = "ON=ObjetoPaginado&paginado_conector=jdbc_pagina&paginado_nombre=pag&paginado_control=0&paginado_indice=desde%232%23ID&paginado_idrowset=";
    String html = Servidor.get(consulta);
    assertTrue(html, html.contains("opener.pag.onload('',false,'desde#4#ID',[['3','tres'],['4','cuatro']])"));
    html = Servidor.get(consulta + "&tipoAsignar=AJAX&nombrePaginado=pag");
    assertTrue(html, html.contains("[false,'desde#4#ID',[['3','tres'],['4','cuatro']],'pag']"));
  }

  @Test
  public void objetoRender() throws Exception {
    String html = Servidor.get("ON=ObjetoRender&d3render_comando=es.calteto.druida.PaginasTest$Transformar");
    assertTrue(html, html.contains("function drdSets() {set('f.texto','Canción;dos;uno;dos;');set('f.etiqueta','');"));
  }

  public static class Paginado extends DruidaBase {
    public void inicio() throws Exception {
      pagina("paginado");
    }

    public void ejecucion() throws Exception {
      // Setting the PAGINADO's conector attribute to falla makes the initial load report the error
      // code E01 instead of data.
      if (conectorParametro("falla") != null)
        asignarAtributo("PAGINADO", "pag", "conector", "falla");
      // With alPintar present, cargaPaginado is skipped, yet the test still expects the combo's
      // options, so the page is filled either way.
      if (conectorParametro("alPintar") == null)
        cargaPaginado("pag");
    }
  }

  @Test
  public void cargaInicialDeUnPaginado() throws Exception {
    String html = Servidor.get("ON=es.calteto.druida.CanalTest$Paginado");
    assertTrue(html, html.contains("<body onload=\"pag.cargaInicial('',true,'');\">"));
    assertTrue(html, html.contains("<select name=\"combo\"><option value=\"1\">uno</option><option value=\"2\">dos</option></select>"));
    assertTrue(Servidor.get("ON=es.calteto.druida.CanalTest$Paginado&alPintar=S").contains("<option value=\"2\">dos</option>"));
  }

  @Test
  public void errorDelConectorEnLaCargaInicial() throws Exception {
    String html = Servidor.get("ON=es.calteto.druida.CanalTest$Paginado&falla=si");
    assertTrue(html, html.contains("<body onload=\"pag.cargaInicial(' E01 ',true,'');\">"));
  }
}
