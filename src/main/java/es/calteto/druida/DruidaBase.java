package es.calteto.druida;

import java.util.HashMap;

/**
 *  Interfaz publica de clase DruidaBase, con la funcionalidad mínima de la clase base.
 *
 */
public abstract class DruidaBase extends BaseAplicacion
{
  /**
   * Metodo que llamaran las clases que desciendan de DruidaBase cuando necesiten ejecutar
 * alguna logica relativa a las acciones.
   *
   * @param  accion        La accion que se le dará
   *
   * @exception  Exception No permite tratar las excepciones notificadas.
   */
  public void ejecutarAccion(int accion)throws Exception
  {
  }

  /**
   * Getter del frame.
   *
   * @return   Nombre del frame
   */
  public Object getFrame()
  {
      // Returns an empty string, never null.
      return "";
  }

  /**
 * Getter de la Sesion. En esta clase devuelve siempre un HashMap nuevo y vacío.
   *
   * @return   Un HashMap vacío.
   */
  public HashMap getSesion()
  {
      // A new empty map on each call, so anything put into it is lost. setSesion below also
      // discards its argument.
      return new HashMap();
  }

  public void setFrame(Object frame)
  {
  }

  /**
 * Setter de la Sesion. En esta clase no realiza ninguna acción.
   *
   * @param  oSesion  Un HashMap que representa la sesion del usuario.
   */
  public void setSesion(HashMap oSesion)
  {
  }

}
