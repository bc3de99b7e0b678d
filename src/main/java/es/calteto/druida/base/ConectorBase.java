package es.calteto.druida.base;

import es.calteto.druida.conector.Propiedades;

import java.io.Serializable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;

/**
 * Interface ConectorBase para la invocación a Servicios y Tramos
 */
public interface ConectorBase extends Serializable {

    /**
     * Lanza el servicio especificado
     *
     * @param perfil          Objeto Propiedades con los datos de acceso al Servicio.
     * @param vEntrada        Vector con todos los argumentos que se pasan al Servicio.
     * @param docPrincipal    Documento principal de la ejecucion.
     * @param vSalidaCampos   Vector con los campos de salida.
     * @param nombreServicio1 Nombre del Servicio.
     * @param bHayAuditoria   Indica si el tramo se debe auditar o no.
     * @param bMas            Indica si se esperan mas resultados o no.
     * @param solicitIN       La request actual.
     * @return El objeto resultado del servicio
     * @throws Exception En caso de error
     */
    public Object LanzaServicio(Propiedades perfil, Vector vEntrada, Document docPrincipal,
                                Vector vSalidaCampos, String nombreServicio1, boolean bHayAuditoria, boolean bMas,
                                HttpServletRequest solicitIN)
            throws Exception;

    /**
     * Consulta el indice que se utiliza como paginador
     *
     * @return El indice que se utiliza como paginador
     */
    public String getIndice();

    /**
     * Obtiene el vector de tramado generado
     *
     * @return El vector de tramado
     * @throws Exception En caso de error
     */
    public Vector getVectorTramado()
            throws Exception;

    /**
     * Consulta si hay mas registros o no en la consulta a la BBDD.
     *
     * @return true Si hay más registros en la BBDD pendiente de consultar.
     */
    public boolean hayMas();

}
