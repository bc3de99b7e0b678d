package es.calteto.druida;

import java.io.Serializable;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Clase padre de los objetos de tipo condición
 *
 */

public abstract class DruidaCondicion implements Serializable{

  /**
   * Starts empty so leerCampo works before setTabla. After setTabla(null), leerCampo throws
   * NullPointerException.
   */
  private HashMap hm = new HashMap();
  private HttpServletRequest request = null;


  /**
   * Función que sirve para obtener el valor asociado a la clave "key" de la sesión HTTP de la petición.
   *
   * @param key     Key de la que queremos obtener su valor.
   * @return        Devuelve el valor del atributo, o null si no hay petición.
   */

  /*! \cond PDV */
  public Object conectorParametroSesion(String key){
    if (request != null)
      return request.getSession().getAttribute(key);
    return null;
  }
  /*! \endcond */

  /**
   * Función que sirve para asignar "valor" a la clave "key" de la sesión HTTP de la petición.
   *
   * @param key     Key a la cual queremos asignarle el valor.
   * @param valor   Valor que queremos asignarle a la key.
   */

  /*! \cond PDV */
  public void conectorParametroSesion(String key, Object valor) {
    // Without a request the value is silently dropped.
    if (request != null) request.getSession().setAttribute(key, valor);
  }
  /*! \endcond */

  /**
   * Método abstracto que deberán implementar todos los objetos de tipo condición para que les sea posible asignar el resultado
   * en función del cual se depositará el parámetro.
   *
   * @exception   Exception     No permite tratar las excepciones notificadas.
   * @return      Retorna true o false en función de lo establecido en la
   *              clase que herede de DruidaCondicion.
   */

  /*! \cond PDV */
  public abstract boolean setCondicion() throws Exception;
  /*! \endcond */


/**
 * En caso de que el objeto de tipo condición necesite leer cualquier parámetro, se podrá leer el
 * hashMap de todos los parámetros mediante la intermediación de este método.
 *
 * @param  hmInput El hashMap de parámetros, para poder trabajar con él
  */

 /*! \cond PDV */
 public void setTabla(HashMap hmInput) {
    // Keeps the caller's map, not a copy.
    hm = hmInput;
 }
/*! \endcond */

 /*! \cond PDV */
 public void setRequest(HttpServletRequest req) {
    request = req;
 }
/*! \endcond */

 /*! \cond PDV */
  protected String leerCampo(String key) throws Exception {
    // A missing key reads as "". A non-String value fails the cast.
    String s = (String)hm.get(key);
    if (s == null) s = "";
    return s;
  }
/*! \endcond */

}
