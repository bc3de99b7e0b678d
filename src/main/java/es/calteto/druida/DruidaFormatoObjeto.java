package es.calteto.druida;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Clase padre de los formateadores de objetos del conector EJB: formatea deja el valor de cada
 * campo con setCampo y el conector lo recoge con getCampo.
 */
public abstract class DruidaFormatoObjeto {

  /**
   * There is one map per formatter instance. Fields from earlier formatea calls stay in it until a
   * new value replaces them.
   */
  private HashMap campos = new HashMap();
  private HttpServletRequest request = null;
  protected DruidaDataBase DruidaData = null;

  public void setRequest(HttpServletRequest req) {
    request = req;
  }

  protected HttpServletRequest getRequest() {
    return request;
  }

  public void setDruidaData(DruidaDataBase data) {
    DruidaData = data;
  }

  /**
   * A second call with the same name replaces the earlier value.
   */
  public void setCampo(String nombre, Object valor) {
    campos.put(nombre, valor);
  }

  /**
   * Returns null for a field that was never set.
   */
  public Object getCampo(String nombre) {
    return campos.get(nombre);
  }

  /**
   * @param nombreCampo Nombre del campo
   * @param valor Objeto devuelto por el servicio
   */
  public abstract void formatea(String nombreCampo, Object valor) throws Exception;
}
