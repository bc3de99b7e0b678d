/*
 * Checked exception that carries its own message and a text code; the code is "0" when only a
 * message is given.
 */
package es.calteto.druida;

/**
 *
 *
 *  DruidaConectorException
 *
 *  Excepción del Conector, con mensaje y código.
*/

public class DruidaConectorException extends Exception {

      /*! \cond PDV */
      private String mensaje;
      private String codigo = "0";
      /*! \endcond PDV */

      public DruidaConectorException (String _mensaje){
          this.mensaje = _mensaje;
      }

      public DruidaConectorException (String _mensaje, String _codigo){
          this.mensaje = _mensaje;
          this.codigo = _codigo;
      }

      public String getCode(){
          return this.codigo;
      }

      /**
       * Returns the stored message, not the superclass one, which neither constructor sets.
       */
      public String getMessage(){
          return this.mensaje;
      }

      public String toString(){
          return "es.calteto.druida.DruidaConectorException: " + this.getMessage();
      }

}
