package es.calteto.druida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** El programa arranca y sirve la página del ejemplo del README con los datos de su conector. */
public class ArranqueTest {

  @Test
  public void paginaDelEjemploConSusDatos() throws Exception {
    Servidor.url();
    String gui = Contexto.getPropiedad("XML.GUI"), dat = Contexto.getPropiedad("XML.DAT");
    Contexto.setPropiedad("XML.GUI", new java.io.File("src/main/webapp/WEB-INF/gui").getAbsolutePath());
    Contexto.setPropiedad("XML.DAT", new java.io.File("src/main/webapp/WEB-INF/dat").getAbsolutePath());
    try {
      String html = Servidor.get("ON=Ejemplo");
      assertTrue(html, html.contains("<span id=\"saludo\">Hola desde Druida</span>"));
      assertTrue(html, html.contains("<option value=\"SVQ\">Sevilla</option>"));
    } finally {
      Contexto.setPropiedad("XML.GUI", gui);
      Contexto.setPropiedad("XML.DAT", dat);
    }

    // Un valor que es solo la referencia a una variable anterior de druida.cfg toma su valor
    assertEquals("postgres", Contexto.getPropiedad("ORACLE.USER"));
  }
}
