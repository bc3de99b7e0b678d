package es.calteto.druida;

import java.util.HashMap;
import java.util.Map;

/**
 * Objeto de negocio que se ejecuta como conector DRUIDATRANSACTION: recibe los valores de entrada
 * del conector y entrega su resultado con setConector.
 */
public abstract class DruidaTransaction extends DruidaBase {

  /**
   * Starts as an empty map, so get returns null instead of throwing before the input is set. The
   * setter stores the given map itself, not a copy.
   */
  private Map tablaEntrada = new HashMap();

  public void setTablaEntrada(Map tabla) {
    tablaEntrada = tabla;
  }

  protected Map getTablaEntrada() {
    return tablaEntrada;
  }
}
