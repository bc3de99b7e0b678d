/*
 * Drives the CVS, XML, stub and RBDP connectors from small business objects served by the test
 * server, and checks the value each writes into the field texto. The CVS test builds a real
 * repository in a temporary directory with the cvs command. The XML test reads a GUI file and then
 * this server's own raw response. The stub test dumps a ROWSET into a file under TMP.UPLOAD. Rbdp
 * is an application class acting as a connector that echoes its service name and first input.
 */
package es.calteto.druida;

import static org.junit.Assert.assertTrue;

import es.calteto.druida.base.ConectorBase;
import es.calteto.druida.conector.Propiedades;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Conectores CVS, XML, TAPON y RBDP desde un objeto de negocio. */
public class ConectoresTest {

  public static class Cvs extends EnPagina {
    public void ejecucion() throws Exception {
      // Passes the repository root, the module path "mod/" and the user, in that order; the first
      // row supplies estado, modulo and version.
      DruidaConector c = conectar("cvs_historia", conectorParametro("raiz"), "mod/", conectorParametro("usuario"));
      asignar("TEXT", "texto", c.valor("estado") + " " + c.valor("modulo") + " " + c.valor("version"));
    }
  }

  /**
   * Runs a shell command inside dir, with stderr merged into stdout so the exception text carries
   * all output; a non-zero exit raises an exception.
   */
  static void sh(File dir, String orden) throws Exception {
    Process p = new ProcessBuilder("/bin/sh", "-c", orden).directory(dir).redirectErrorStream(true).start();
    // The output is read in full before waitFor, so the child process cannot block on a full pipe.
    String salida = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0)
      throw new Exception(orden + ": " + salida);
  }

  @Test
  public void historiaDeUnModuloCvs() throws Exception {
    File base = Files.createTempDirectory("cvs").toFile();
    String raiz = new File(base, "repo").getPath();
    new File(base, "mod").mkdirs();
    Files.write(new File(base, "mod/f.txt").toPath(), "a\n".getBytes());
    sh(base, "cvs -d " + raiz + " init && cd mod && cvs -Q -d " + raiz + " import -m ini mod v r");
    // The module is imported, checked out again, changed and committed, so f.txt reaches revision
    // 1.2, reported as "M f.txt 1.2".
    sh(base, "rm -rf mod && cvs -Q -d " + raiz + " co mod && echo b >> mod/f.txt && cd mod && cvs -Q commit -m cambio f.txt");
    String html = Servidor.get("ON=es.calteto.druida.ConectoresTest$Cvs&raiz=" + raiz + "&usuario=" + System.getProperty("user.name"));
    assertTrue(html, html.contains("value=\"M f.txt 1.2\""));
    // With a root that does not exist, the test only expects the path to appear somewhere in the
    // page.
    html = Servidor.get("ON=es.calteto.druida.ConectoresTest$Cvs&raiz=/no/existe&usuario=nadie");
    assertTrue(html, html.contains("/no/existe"));
  }

  public static class Xml extends EnPagina {
    public void ejecucion() throws Exception {
      String ruta = conectorParametro("ruta");
      if (ruta == null)
        ruta = getRequest().getRequestURL().toString();
      DruidaConector c = conectar("xml_documento", ruta, "ON=es.calteto.druida.PaginasTest$Asignar&parsear=no");
      // The two counts are joined with no separator. "PAGINA 02" therefore means 0 OPTION elements
      // and 2 ROW elements, and "PAGINA 00" means none of either.
      asignar("TEXT", "texto", c.getXML().getTagName() + " " + c.getXML().getElementsByTagName("OPTION").getLength()
          + c.getXML().getElementsByTagName("ROW").getLength());
    }
  }

  @Test
  public void documentoXmlDeFicheroYDeUrl() throws Exception {
    String fichero = new File("src/test/resources/gui/control.xml").getAbsolutePath();
    String html = Servidor.get("ON=es.calteto.druida.ConectoresTest$Xml&ruta=" + fichero);
    assertTrue(html, html.contains("value=\"PAGINA 00\""));
    html = Servidor.get("ON=es.calteto.druida.ConectoresTest$Xml");
    assertTrue(html, html.contains("value=\"PAGINA 02\""));
  }

  public static class TaponFichero extends DruidaBase {
    public void inicio() throws Exception {
      pagina("fichero");
    }

    public void ejecucion() throws Exception {
      if (conectorParametro("sinSeparador") != null)
        ((Element) getXML().getElementsByTagName("FICHERO").item(0)).removeAttribute("separador");
      asignarFichero("FICHERO", "informe", "lista", "lista", new Vector());
      // The dump is read from TMP.UPLOAD under the name informe plus getAl(), with CRLF shown as
      // "/". It is deleted afterwards so runs do not leave files behind.
      File f = new File(Contexto.getPropiedad("TMP.UPLOAD"), "informe" + getAl());
      asignar("TEXT", "texto", new String(Files.readAllBytes(f.toPath())).replace("\r\n", "/"));
      f.delete();
    }
  }

  @Test
  public void taponVolcadoAFichero() throws Exception {
    String html = Servidor.get("ON=es.calteto.druida.ConectoresTest$TaponFichero");
    assertTrue(html, html.contains("value=\"1;uno/2;dos//\""));
    html = Servidor.get("ON=es.calteto.druida.ConectoresTest$TaponFichero&sinSeparador=si");
    assertTrue(html, html.contains("value=\"1,uno/2,dos//\""));
  }

  /**
   * Implements ConectorBase directly. LanzaServicio returns a ROWSET with one ROW holding a CAMPO
   * eco whose VALOR is the service name, a colon and the first input, so rbdp_eco called with
   * "hola" gives "rbdp_eco:hola".
   */
  public static class Rbdp implements ConectorBase {
    public Object LanzaServicio(Propiedades p, Vector entrada, Document doc, Vector tramas, String al,
        boolean inicio, boolean fin, HttpServletRequest request) {
      Element rowset = doc.createElement("ROWSET");
      Element campo = doc.createElement("CAMPO");
      campo.setAttribute("NOMBRE", "eco");
      campo.setAttribute("VALOR", p.getNombreServicio() + ":" + entrada.elementAt(0));
      rowset.appendChild(doc.createElement("ROW")).appendChild(campo);
      return rowset;
    }

    /**
     * No paging: the index is empty, there is no tramado vector, and hayMas is false.
     */
    public String getIndice() { return ""; }
    public Vector getVectorTramado() { return null; }
    public boolean hayMas() { return false; }
  }

  public static class ConRbdp extends EnPagina {
    public void ejecucion() throws Exception {
      asignar("TEXT", "texto", conectar("rbdp_eco", "hola").valor("eco"));
    }
  }

  @Test
  public void claseDeLaAplicacionComoConectorRbdp() throws Exception {
    String html = Servidor.get("ON=es.calteto.druida.ConectoresTest$ConRbdp");
    assertTrue(html, html.contains("value=\"rbdp_eco:hola\""));
  }
}
