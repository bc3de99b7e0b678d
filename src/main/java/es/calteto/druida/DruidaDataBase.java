package es.calteto.druida;

import es.calteto.druida.parser.ParserBase;

import javax.servlet.http.HttpServletRequest;

/**
 * Datos del usuario de la peticion que usan los conectores para formatear números y fechas.
 */
public class DruidaDataBase {

  private HttpServletRequest request = null;
  private ParserBase parser = null;

  public void setRequest(HttpServletRequest request) {
    this.request = request;
  }

  public void setParser(ParserBase parser) {
    this.parser = parser;
  }

  /** Número de decimales con que se muestran los números. */
  public int usuarioNumeroDecimales() {
    return 2;
  }

  /** Carácter que separa los decimales. */
  public String usuarioCaracterDecimal() {
    return ",";
  }

  /** Formato de las fechas con las letras D (día), M (mes) e Y (año). */
  public String usuarioFormatoFecha() {
    return "D/M/Y";
  }
}
