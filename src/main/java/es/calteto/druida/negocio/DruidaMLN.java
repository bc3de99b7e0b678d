package es.calteto.druida.negocio;

import es.calteto.druida.Contexto;
import es.calteto.druida.DruidaConector;
import es.calteto.druida.base.DruidaConstructor;
import es.calteto.druida.conector.sfconex;
import es.calteto.druida.parser.ParserBase;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

public class DruidaMLN
{
    /**
     * Método inicial de la lógica de un monolito
     * @param dto Objeto DTO con los datos de entrada
     * @return Conector resultado tras la ejecución del MLN
     */
    public DruidaConector lanzaNegocio(DruidaDTO dto) throws Exception
    {
        /******************************************************************************/
        /* Cargo las propiedades y el parser */
        if (Contexto.getParser() == null) { //Solo entraria en este "if" si el DON esta fuera de un contenedor
                                            //de ejecución Druida.
            Vector propiedades = new Vector();
            String liblangreal = "es.calteto.druida.parser." + "jaxpv11" ;
            propiedades.addElement("JDBC.URL");
            propiedades.addElement("JDBC.USER");
            propiedades.addElement("JDBC.PASSWORD");
            propiedades.addElement("JDBC.MAXCONN");
            propiedades.addElement("JDBC.DRIVER");
            Contexto.setNACabeceraExterna(true);
            new Contexto("Propiedades", propiedades, "druida.cfg");

            ParserBase Objeto_Parser = (ParserBase)DruidaConstructor.getObjetoNegocio(liblangreal);
            Contexto.setParser(Objeto_Parser);
        }//if
        /******************************************************************************/

        DruidaConector con = null;
        Object conNegocio = null;
        try
        {
            // Every DRUIDA.* key read here must be present and non-null, because DruidaDTO.get
            // throws otherwise. Those failures reach the catch below and cause the transaction to
            // be cancelled.
            DruidaDON ondon = DruidaDON.getDON((String)dto.get("DRUIDA.MON.PRINCIPAL"),
                                               dto.get("DRUIDA.REQUEST.ORIGEN"),
                                               (ParserBase)dto.get("DRUIDA.PARSER.ORIGEN"),
                                               (String)dto.get("DRUIDA.COD.ALEATORIO"),
                                               dto,
                                               (Vector)dto.get("DRUIDA.TRAMAS"));

            if (ondon != null && ondon.getObjetoConector() != null) {
                con = (DruidaConector)ondon.getObjetoConector();
                // The transaction is committed only after the connector has been obtained. A
                // failure in cierraTransaccion itself falls into the catch and triggers
                // anulaTransaccion.
                sfconex.cierraTransaccion((String)dto.get("DRUIDA.COD.ALEATORIO"),
                                          (String)dto.get("DRUIDA.POOL"));
            } else {
                throw new Exception("El conector asociado al DON " + (String)dto.get("DRUIDA.MON.PRINCIPAL") + " es nulo.");
            }
        }//try
        catch (InvocationTargetException invkNegocio) //Capturamos el fallo ocurrido en los métodos invocados por invoke
        {
            //Fallo en la aplicación, abortar transacción, cerrar sesión y enviar el fallo
            if (dto != null && dto.get("DRUIDA.COD.ALEATORIO") != null) {
                sfconex.anulaTransaccion((String)dto.get("DRUIDA.COD.ALEATORIO"),
                                         (String)dto.get("DRUIDA.POOL"));
            }
            //Pasamos una Exception con el contenido del fallo
            Exception incompatibilidad = new Exception(invkNegocio.getTargetException().toString());
            throw incompatibilidad;

        }
        catch (Exception ex)
        {
            //Fallo en la aplicación, abortar transacción, cerrar sesión y enviar el fallo
            if (dto != null && dto.get("DRUIDA.COD.ALEATORIO") != null) {
                sfconex.anulaTransaccion((String)dto.get("DRUIDA.COD.ALEATORIO"),
                                         (String)dto.get("DRUIDA.POOL"));
            }
            throw ex;
        }

        return con;
    }//lanzaNegocio
}//MLN
