/*
 * Checks the application error page, pages that redirect or show an alert, and back navigation
 * rebuilt from stored history. The error test points error handling at PaginaError through
 * Contexto properties and resets error handling to null in finally. Both an exception from a
 * business object and an explicit drd_error request must reach gestionaError.
 */
package es.calteto.druida;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.calteto.druida.util.DruidaError;

import org.junit.Test;

/** Página de error de la aplicación, redirecciones y avisos, vuelta atrás. */
public class ErroresTest {

  public static class PaginaError extends DruidaError {
    public void inicio() throws Exception {
      pagina("pagina");
    }

    /**
     * For an exception thrown by a business object, the text received is the exception's toString,
     * for example "java.lang.Exception: fallo buscado".
     */
    public void gestionaError(String mensaje) throws Exception {
      asignar("TEXT", "texto", "Error: " + mensaje);
    }
  }

  public static class Falla extends EnPagina {
    public void ejecucion() throws Exception {
      throw new Exception("fallo buscado");
    }
  }

  @Test
  public void paginaDeErrorDeLaAplicacion() throws Exception {
    Servidor.url();
    Contexto.setGestionErrores(" ");
    // PaginaError is named by its class name, with the $ for a nested class, just as ON values
    // are.
    Contexto.setPropiedad("ERROR.LP", "es.calteto.druida.ErroresTest$PaginaError");
    Contexto.setPropiedad("ERROR.URL", "DruidaAplicacion");
    Contexto.setPropiedad("ERROR.LOMODAL", "N");
    Contexto.setPropiedad("ERROR.LOMODAL.FEATURES", "");
    try {
      String html = Servidor.get("ON=es.calteto.druida.ErroresTest$Falla");
      assertTrue(html, html.contains("value=\"Error: java.lang.Exception: fallo buscado\""));
      // A direct request to drd_error passes its message in drd_exception, with + decoding to a
      // space.
      html = Servidor.get("ON=drd_error&drd_exception=sin+conexion");
      assertTrue(html, html.contains("value=\"Error: sin conexion\""));
    } finally {
      Contexto.setGestionErrores(null);
    }
  }

  public static class Redirige extends EnPagina {
    public void ejecucion() throws Exception {
      // An aviso parameter produces an alert page and returns before any redirect target is set.
      if (conectorParametro("aviso") != null) {
        conectorAviso(conectorParametro("aviso"));
        return;
      }
      if (conectorParametro("modal") != null)
        conectorAvisoModal("Destino");
      else
        conectorAction("Destino");
      // The parameter is added after the target is chosen, and it appears as a hidden INPUT beside
      // ON in the form that submits itself.
      conectorActionParametro("dato", "42");
    }
  }

  @Test
  public void redireccionesYAvisos() throws Exception {
    String html = Servidor.get("ON=es.calteto.druida.ErroresTest$Redirige");
    assertTrue(html, html.contains("<body onload='mf()'>"));
    assertTrue(html, html.contains("document.form1.submit();"));
    assertTrue(html, html.contains("<INPUT TYPE='hidden' NAME='ON' VALUE=\"Destino\">"));
    assertTrue(html, html.contains("<INPUT TYPE='hidden' NAME='dato' VALUE=\"42\">"));
    html = Servidor.get("ON=es.calteto.druida.ErroresTest$Redirige&aviso=Guardado");
    assertTrue(html, html.contains("alert(\"Guardado\");"));
    html = Servidor.get("ON=es.calteto.druida.ErroresTest$Redirige&modal=si");
    // In the modal case the page builds urlModal pointing at DruidaAplicacion instead of
    // submitting the form.
    assertTrue(html, html.contains("var urlModal=\"DruidaAplicacion?&"));
  }

  public static class Vuelve extends EnPagina {
    public void ejecucion() throws Exception {
      druidaBack("Origen");
    }
  }

  @Test
  public void vueltaAtrasConLosParametrosGuardados() throws Exception {
    // d3history_Origen holds the saved parameters URL-encoded: a%3D1%3Bb%3Dx%2By decodes to
    // a=1;b=x+y, and the page rebuilds them as hidden inputs a=1 and b='x y'.
    String html = Servidor.get("ON=es.calteto.druida.ErroresTest$Vuelve&d3history_Origen=a%3D1%3Bb%3Dx%2By&d3history_d3_back=Origen");
    assertTrue(html, html.contains("<body onload='document.form1.submit()'>"));
    assertTrue(html, html.contains("<INPUT TYPE='HIDDEN' NAME='a' VALUE='1'>"));
    assertTrue(html, html.contains("<INPUT TYPE='HIDDEN' NAME='b' VALUE='x y'>"));
    assertTrue(html, html.trim().endsWith("</body></html>"));
    // The back page is only the form that submits itself, so none of the content of the page named
    // pagina appears.
    assertFalse(html, html.contains("PAGINA"));
  }
}
