package es.calteto.druida.base;

/**
 * Interface que define el objeto que contiene los datos de la sesion
 */
public interface DruidaSesion {

    /**
     * Consulta la sesion virtual
     *
     * @return El valor de la sesión virtual.
     */
    public boolean esSesionVirtual();

    /**
     * Consulta el manejador de la sesion
     *
     * @return El manejador de la sesion
     */
    public Object getManejador();

    /**
     * Consulta el parametro solicitado de la sesion.
     *
     * @param nombre Nombre de la clave a la que referenciar el parametro.
     * @return Valor del parametro.
     */
    public Object getParameter(String nombre);

    /**
     * Obtiene el valor de la propiedad indicada
     *
     * @param nombre Nombre de la clave a la que referenciar la propiedad.
     * @return El valor de la variable
     * @throws Exception En caso de error.
     */
    public Object getVariable(String nombre) throws Exception;

    /**
     * Establece el valor de un manejador para la sesion
     *
     * @param manejador Identificador de la sesion
     */
    public void setManejador(Object manejador);

    /**
     * Establece el valor del parametro indicado
     *
     * @param sPara  Clave de la sesion para la que se valida.
     * @param sValor Valor al que se informa el campo en este momento del proceso.
     */
    public void setParameter(String sPara, Object sValor);

    /**
     * Establece si la sesion es virtual o no
     *
     * @param bValor El valor de la sesión.
     */
    public void setSesionVirtual(boolean bValor);

    /**
     * Establece el valor de la propiedad indicada
     *
     * @param nombre Nombre de la clave para la que almacenar el valor.
     * @param objeto El valor a almacenar sobre esa clave.
     * @throws Exception En caso de error
     */
    public void setVariable(String nombre, Object objeto) throws Exception;
}
