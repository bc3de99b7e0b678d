/*
 * Renders a GRAFICO tag as a bar chart and checks the chart's visible text. Grafico fills the tag
 * from the grafico_datos connector and lets DruidaGrafico build the chart DOM. It then removes the
 * original tag and places the chart inside the DIV zona. texto strips tags and collapses
 * whitespace, so the assertions compare plain words.
 */
package es.calteto.druida;

import static org.junit.Assert.assertTrue;

import es.calteto.druida.dom.DruidaDOMObjeto;
import es.calteto.druida.util.DruidaGrafico;

import org.junit.Test;

/** Gráfico de barras de un tag GRAFICO y su ROWSET. */
public class GraficoTest {

  public static class Grafico extends DruidaBase {
    public void inicio() throws Exception {
      pagina("grafico");
    }

    public void ejecucion() throws Exception {
      // With escala=N set on the tag, the scale values 13 to 134 disappear, leaving the title, the
      // amounts and the labels.
      if (conectorParametro("escala") != null)
        asignarAtributo("GRAFICO", "ventas", "escala", conectorParametro("escala"));
      asignar("GRAFICO", "ventas", conectar("grafico_datos"));
      DruidaGrafico grafico = new DruidaGrafico(getXML());
      grafico.AnalizaTAG(getParser());
      DruidaDOMObjeto barras = new DruidaDOMObjeto();
      barras.setXML(grafico.obtenDOM(getParser()));
      // The GRAFICO node is removed after its chart DOM is built, so only the copy inside the DIV
      // is rendered.
      borrarNodo("GRAFICO", "ventas");
      asignar("DIV", "zona", barras);
    }
  }

  static String texto(String consulta) throws Exception {
    String html = Servidor.get(consulta);
    // Keeps everything from <body on, turning every tag into a space and every run of whitespace
    // into one space.
    return html.substring(html.indexOf("<body")).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
  }

  @Test
  public void unaBarraPorFila() throws Exception {
    String texto = texto("ON=es.calteto.druida.GraficoTest$Grafico");
    assertTrue(texto, texto.contains(" v 1.0 usuario hoy Ventas 13 26 53 80 107 134 12.0 Norte 30.0 Sur 7.0 Este "));
  }

  @Test
  public void sinEscala() throws Exception {
    String texto = texto("ON=es.calteto.druida.GraficoTest$Grafico&escala=N");
    assertTrue(texto, texto.contains(" Ventas 12.0 Norte 30.0 Sur 7.0 Este "));
  }
}
