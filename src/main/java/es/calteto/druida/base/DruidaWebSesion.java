package es.calteto.druida.base;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Contiene los datos de la sesion Web
 */
public class DruidaWebSesion implements DruidaSesion {

    private boolean bVirtual = false;

    private HttpServletRequest oManejador = null;

    private HashMap hManejador = null;

    /**
     * Sesion web Druida
     */
    public DruidaWebSesion() {
        super();
        hManejador = new HashMap();
    }

    /**
     * Si se trabaja con sesion virtual
     *
     * @return true si es sesionVirtual
     */
    public boolean esSesionVirtual() {
        return this.bVirtual;
    }

    /**
     * Obtiene el dato booleano de la sesi&oacute;n
     *
     * @param clave nombre
     * @return El dato booleano de la sesi&oacute;n
     * @throws Exception En caso de error.
     */
    public boolean getBoolean(String clave) throws Exception {
        Boolean oBoolean;
        oBoolean = (Boolean) hManejador.get(clave);
        // Throws NullPointerException when the key is absent or holds null, and ClassCastException
        // when it holds something other than a Boolean.
        return oBoolean.booleanValue();
    }

    /**
     * Obtiene el manejador de la sesion de usuario
     *
     * @return El manejador de la sesion de usuario
     */
    public Object getManejador() {
        return this.oManejador;
    }

    /**
     * Obtiene el parametro indicado de la peticion.
     *
     * @param sPara Nombre de la clave contra la que recuperar el parametro
     * @return Valor del elemento
     */
    @Override
    public Object getParameter(String sPara) {
        // Requires setManejador to have been called first; otherwise oManejador is null and this
        // throws NullPointerException.
        return ((ServletRequest) oManejador).getParameter(sPara);
    }

    /**
     * Obtiene el valor de la variable indicada de la sesi&oacute;n
     *
     * @param clave nombre
     * @return El valor de la variable
     * @throws Exception En caso de error.
     */

    public Object getVariable(String clave) throws Exception {
        // Values live in this object's own map, not in the HTTP session of the request held as
        // manejador.
        return hManejador.get(clave);
    }

    /**
     * Establece el manejador de la sesion
     *
     * @param manejador de la sesion
     */
    public void setManejador(Object manejador) {
        // Anything that is not an HttpServletRequest is rejected here with ClassCastException;
        // null is accepted.
        oManejador = (HttpServletRequest) manejador;
    }

    /**
     * No realiza ninguna accion.
     *
     * @param clave clave
     * @param valor valor
     */
    
    public void setParameter(String clave, Object valor) {

    }

    /**
     * @param b Indica si la sesion es virtual
     */
    public void setSesionVirtual(boolean b) {
        this.bVirtual = b;
    }

    /**
     * Establece el valor de un atributo de sesion
     *
     * @param sPara  Clave de la variable a establecer
     * @param sValor Valor de la variable
     * @throws Exception En caso de error
     */
    public void setVariable(String sPara, Object sValor) throws Exception {
        hManejador.put(sPara, sValor);
    }

    /**
     * @see Object#toString()
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();

        if (bVirtual) {
            buff.append("Virtual=true\r\n");
        } else {
            buff.append("Virtual=false\r\n");
        }

        try {
            for (Iterator i = hManejador.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry) i.next();
                String k = (String) e.getKey();
                String v = (e.getValue() != null) ? e.getValue().toString() : null;
                // Entries with a null value are left out of the output; a non-String key makes the
                // loop stop early, with the stack trace printed.
                if (v != null) {
                    buff.append(k).append("=").append(v).append("\r\n");
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

        return buff.toString();
    }
}
