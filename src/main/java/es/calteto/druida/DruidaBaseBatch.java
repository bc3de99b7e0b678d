package es.calteto.druida;

import java.util.HashMap;

/**
 *
 * Objeto de finalidad General para los Componentes LO de Batch.
 *
 * Implementa un conjunto de métodos que sirven para gestionar la sesión del usuario.
 *
 */
public abstract class DruidaBaseBatch  extends DruidaBaseComun
{
  private Object  frame=null;
  /**
   * Starts as an empty map. It stays non-null unless setSesion(null) is called.
   */
  private HashMap oSesion=new HashMap();

 /**
  * Función que sirve para obtener el valor asociado a la clave "key" de la sesión.
  *
  * @param key      Key de la que queremos obtener su valor.
  * @return         Devuelve el valor guardado en la sesión.
 */
  public synchronized Object conectorParametroSesion(String key)
  {
    // The two session accessors lock on this instance, but getSesion hands out the same map
    // without locking.
    return oSesion.get(key);
  }

 /**
  * Función que sirve para asignar "valor" a la clave "key" de la sesión.
  *
  * @param key      Key a la cual queremos asignarle el valor.
  * @param valor    Valor que queremos asignarle a la key.
  */
  public synchronized void conectorParametroSesion(String key, Object valor)
  {
    oSesion.put(key, valor);
  }

  public abstract void ejecucion()throws Exception;

 /**
  * Método que llamarán las clases que desciendan de DruidaBaseBatch cuando necesiten ejecutar alguna lógica relativa a las acciones.
  * Actualmente estos métodos no están implementados.
  *
  * @param  accion        La acción que se le dará
  * @exception  Exception No permite tratar las excepciones notificadas.
  */
  public void ejecutarAccion(int accion) throws Exception { }

  public Object getFrame()
  {
    return frame;
  }

  public HashMap getSesion(){
    return oSesion;
  }

  /**
   * Método de inicialización del Objeto de Finalidad General.
   * Prepara el parser y crea el XML vacío en el que volcará sus resultados
   * el Objeto de Negocio invocado.
   *
   * @throws Exception
   */
  public void inicio() throws Exception
  {
    // The parser must be prepared before getParser() creates the empty output document.
    setParsear();
        setXML(getParser().crearDocumento());
  }

  public void setConectorAction(String accion){
  }

  public void setFrame(Object frame)
  {
    this.frame=frame;
  }

  public void setSesion(HashMap oSesion)
  {
    // Stores the caller's map by reference, not a copy.
    this.oSesion=oSesion;
  }

}
