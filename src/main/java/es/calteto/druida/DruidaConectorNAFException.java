/*
 * Checked exception that holds just a message, which getMessage returns and toString shows after
 * the fully qualified class name.
 */
package es.calteto.druida;

/**
 *
 *
 *  @DruidaConectorNAFException
 *
 *  Excepción del Conector NAF.
 *
 */

public class DruidaConectorNAFException extends Exception {

      /*! \cond PDV */
      private String mensaje;
      /*! \endcond PDV */

      public DruidaConectorNAFException (String _mensaje){
          this.mensaje = _mensaje;
      }

      public String getMessage(){
          return this.mensaje;
      }

      public String toString(){
          return "es.calteto.druida.DruidaConectorNAFException: " + this.getMessage();
      }

}
