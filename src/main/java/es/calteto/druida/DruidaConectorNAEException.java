/*
 * Checked exception that keeps only a message, which getMessage returns and toString shows after
 * the fully qualified class name.
 */
package es.calteto.druida;

/**
 *
 *
 *  @DruidaConectorNAEException
 *
 *  Excepción del Conector NAE.
 *
 */

public class DruidaConectorNAEException extends Exception {

      /*! \cond PDV */
      private String mensaje;
      /*! \endcond PDV */

      public DruidaConectorNAEException (String _mensaje){
          this.mensaje = _mensaje;
      }

      public String getMessage(){
          return this.mensaje;
      }

      public String toString(){
          return "es.calteto.druida.DruidaConectorNAEException: " + this.getMessage();
      }

}
