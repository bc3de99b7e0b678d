/*
 * Checks navigation features through a servlet path made by replacing DruidaAplicacion with
 * ConPerfil. The tests cover profile permissions and actions read from navegacion.xml, either
 * directly or through a navigation object, and page flow driven by a Petri net. They also cover
 * the parameters a network component echoes back and direct queries on a net document. Each test
 * changes a static Contexto setting and undoes it in finally, since every test shares those
 * settings.
 */
package es.calteto.druida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.calteto.druida.petri.DruidaDOMPetri;
import es.calteto.druida.petri.DruidaHTMLLO;
import es.calteto.druida.util.DruidaEncodingBase64;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;

import org.junit.Test;

/** Navegación por perfiles y redes de Petri. */
public class NavegacionTest {

  @Test
  public void permisosYAccionesPorPerfil() throws Exception {
    String servlet = Servidor.url().replace("DruidaAplicacion", "ConPerfil");
    Servidor.get(servlet, "ON=es.calteto.druida.PaginasTest$Asignar&perfil=gestor", null);
    Contexto.setNavegacion(new File("src/test/resources/gui/navegacion.xml").getAbsolutePath());
    try {
      // With the navigation file loaded, invitado is refused the object, while gestor gets the
      // page with texto at size 40 and no textarea.
      String html = Servidor.get(servlet, "ON=es.calteto.druida.PaginasTest$Asignar&perfil=invitado", null);
      assertTrue(html, html.contains("No tiene permiso para ejecutar el objeto de negocio es.calteto.druida.PaginasTest$Asignar"));
      html = Servidor.get(servlet, "ON=es.calteto.druida.PaginasTest$Asignar&perfil=gestor", null);
      assertTrue(html, html.contains("size=\"40\" value=\"hola\" name=\"texto\""));
      assertFalse(html, html.contains("<textarea"));
      // Sin permiso por defecto, acceso="SI" da permiso
      Contexto.setbPermisoDefecto(false);
      html = Servidor.get(servlet, "ON=es.calteto.druida.PaginasTest$Asignar&perfil=socio", null);
      assertTrue(html, html.contains("value=\"hola\" name=\"texto\""));
    } finally {
      Contexto.setbPermisoDefecto(true);
      // Clearing the loaded navigation keeps its profiles from leaking into later tests.
      Contexto.setoNavegacion(null);
    }
  }

  /** Objeto de navegación: su conector da los perfiles y las acciones del fichero de navegación. */
  public static class PorObjeto extends EnPagina {
    public void ejecucion() throws Exception {
      // The xml_documento connector reads navegacion.xml, so this object supplies the same
      // profiles and actions as the file-based test.
      setConector(conectar("xml_documento", new File("src/test/resources/gui/navegacion.xml").getAbsolutePath(), ""));
    }
  }

  @Test
  public void accionesDeUnObjetoDeNavegacion() throws Exception {
    String servlet = Servidor.url().replace("DruidaAplicacion", "ConPerfil");
    // Both the file path and any loaded navigation are cleared, so permissions can only come from
    // the object named next.
    Contexto.setNavegacion(null);
    Contexto.setoNavegacion(null);
    Contexto.setstrObjetoNavegacion("es.calteto.druida.NavegacionTest$PorObjeto");
    try {
      String html = Servidor.get(servlet, "ON=es.calteto.druida.PaginasTest$Asignar&perfil=gestor", null);
      // gestor gets the same result as with the file: texto at size 40 and no textarea.
      assertTrue(html, html.contains("size=\"40\" value=\"hola\" name=\"texto\""));
      assertFalse(html, html.contains("<textarea"));
    } finally {
      Contexto.setstrObjetoNavegacion(null);
      Contexto.setoNavegacion(null);
    }
  }

  public static class Primero extends EnPagina {
    public void ejecucion() throws Exception {
      asignar("TEXT", "texto", "primero");
    }
  }

  public static class Segundo extends Primero {
    /**
     * Overrides without calling super, so texto reads segundo only when this class ran.
     */
    public void ejecucion() throws Exception {
      asignar("TEXT", "texto", "segundo");
    }
  }

  @Test
  public void transicionesDeUnaRedDePetri() throws Exception {
    Servidor.url();
    Contexto.hayPetri(true);
    try {
      // From state E the net runs Primero and moves to P1, and it exposes the outgoing arc
      // siguiente, of type LP, to the page script.
      String html = Servidor.get("drd_net=red&drd_estado=E");
      assertTrue(html, html.contains("value=\"primero\""));
      assertTrue(html, html.contains("var pDruidaArcosOut=['siguiente'];"));
      assertTrue(html, html.contains("var pDruidaTipoArcosOut=['LP'];"));
      assertTrue(html, html.contains("var drd_estado='P1';"));
      // Firing siguiente from P1 runs Segundo and leaves the net in P2.
      html = Servidor.get("drd_net=red&drd_estado=P1&drd_evento=siguiente");
      assertTrue(html, html.contains("value=\"segundo\""));
      assertTrue(html, html.contains("var drd_estado='P2';"));
    } finally {
      Contexto.hayPetri(false);
    }
  }

  public static class ComponenteRed extends DruidaBaseRed {
    protected void inicializaTareasPropias() throws Exception {
      pagina("pagina");
    }

    protected void procesaTareasPropias() throws Exception {
    }

    public void ejecucion() throws Exception {
      // Any conector parameter triggers a call to lista, which a network component rejects with
      // the message about DON connectors checked below.
      if (conectorParametro("conector") != null)
        conectar("lista");
      // The response carries the request parameters back in Base64, so the test can decode and
      // compare them.
      setXML(DruidaHTMLLO.generaRespuestaCorrecta(getParser(), "ok", "P1", "red", getBase64Request()));
    }
  }

  @Test
  public void parametrosDeUnComponenteDeRed() throws Exception {
    HashMap parametros = new HashMap();
    parametros.put("clave", "valor");
    String base64 = DruidaEncodingBase64.encodeObject(parametros);
    // Base64 can contain + and /, so the value is URL-encoded to reach the server unchanged.
    String xml = Servidor.get("ON=es.calteto.druida.NavegacionTest$ComponenteRed&parsear=no&drd_loparam=" + URLEncoder.encode(base64, "UTF-8"));
    // 14 is the length of <LOPARAMETROS>, so the substring is exactly the element's text.
    String lo = xml.substring(xml.indexOf("<LOPARAMETROS>") + 14, xml.indexOf("</LOPARAMETROS>"));
    assertEquals(parametros, DruidaEncodingBase64.decodeToObject(lo));
    String html = Servidor.get("ON=es.calteto.druida.NavegacionTest$ComponenteRed&conector=si");
    assertTrue(html, html.contains("lo se debe invocar a conectores de tipo DON"));
  }

  @Test
  public void consultasSobreUnaRed() throws Exception {
    org.w3c.dom.Document red = Contexto.getParser().setXML("red.xml", new File("src/test/resources/gui").getAbsolutePath());
    // In red.xml this query from P1 yields one element, printed as [P2].
    assertEquals("[P2]", DruidaDOMPetri.getSource("EVENTO", "id0", "id1", "P1", red).toString());
    // existe reports whether an LP node with that id is in the net: P2 is, P9 is not.
    assertTrue(DruidaDOMPetri.existe("LP", "P2", red));
    assertFalse(DruidaDOMPetri.existe("LP", "P9", red));
  }
}
