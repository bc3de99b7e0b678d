package es.calteto.druida;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Clase padre de los filtros JDBC (FILTROJDBC): devuelven la SQL que se añade a la del conector.
 */
public abstract class DruidaFiltro {

  /**
   * Null until setAl is called, so getSQL must not rely on it before then.
   */
  private String al = null;
  private HttpServletRequest request = null;

  public void setAl(String al) {
    this.al = al;
  }

  protected String getAl() {
    return al;
  }

  /**
   * Null until setRequest is called. Subclasses that read getRequest must allow for that.
   */
  public void setRequest(HttpServletRequest req) {
    request = req;
  }

  protected HttpServletRequest getRequest() {
    return request;
  }

  /**
   * @param datos Valores de entrada del conector
   * @return La SQL que se añade a la del conector
   */
  public abstract String getSQL(Vector datos) throws Exception;
}
