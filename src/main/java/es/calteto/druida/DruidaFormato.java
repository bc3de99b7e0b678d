package es.calteto.druida;

/**
 * Clase padre de los formateadores de campos de los conectores (atributo FORMATO).
 */
public abstract class DruidaFormato {

  /**
   * @param valor Valor del campo tal como lo devuelve el conector
   * @return El valor formateado
   */
  public abstract String formatea(String valor) throws Exception;
}
