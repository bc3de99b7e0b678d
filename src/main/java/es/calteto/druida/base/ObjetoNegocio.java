package es.calteto.druida.base;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;

/**
 * Interface de los posibles objetos de negocio para acceso desde los conectores base
 */
public interface ObjetoNegocio {
    /**
     * Obtiene el metodo a ejecutar contra el objeto de negocio, si es soportado por el objeto de negocio
     *
     * @return El metodo a ejecutar contra el objeto de negocio
     */
    public String _getDrdMetodoEjecucion();

    /**
     * Establece el metodo a ejecutar contra el objeto de negocio, si es soportado por el objeto de negocio
     *
     * @param metodo El metodo a ejecutar contra el objeto de negocio
     */
    public void _setDrdMetodoEjecucion(String metodo);

    /**
     * Cancela transaccion.
     */
    public void anulaTransaccion() throws Exception;

    /**
     * Ejecucion del Objeto Negocio
     *
     * @throws Exception En caso de error.
     */
    public void ejecucion()
            throws Exception;

    /**
     * Ejecutar acción del objeto
     *
     * @param iAccion Identificador de la accion a ejecutar
     * @throws Exception En caso de error.
     */
    public void ejecutarAccion(int iAccion)
            throws Exception;

    /**
     * Indica si el tipo de Objeto Druida es Descargable o no
     *
     * @return <i>boolean</i> Indica si el tipo de Objeto Druida es Descargable o no
     */
    public boolean esDruidaDescargable();

    /**
     * Indica si el tipo de Objeto Druida es Dinamico o no
     *
     * @return <i>boolean</i> Indica si el tipo de Objeto Druida es Dinamico o no
     */
    public boolean esDruidaDinamico();

    /**
     * Indica si el tipo de Objeto Druida es FOP o no
     *
     * @return <i>boolean</i> Indica si el tipo de Objeto Druida es FOP o no
     */
    public boolean esDruidaFOP();

    /**
     * Indica si el tipo de Objeto Druida es Archivo o no
     *
     * @return <i>boolean</i> Indica si el tipo de Objeto Druida es Archivo o no
     */
    public boolean esDruidaFichero();

    /**
     * Indica si el tipo de Objeto Druida es render o no
     *
     * @return <i>boolean</i> Indica si el tipo de Objeto Druida es render o no
     */
    public boolean esDruidaRender();

    /**
     * Establece si el tipo de Objeto Druida es render o no
     *
     * @param bExisteRender Inidca si existe el render
     */
    public void esDruidaRender(boolean bExisteRender);

    /**
     * Indica si el tipo de Objeto Druida se comporta como Home/login o no.
     *
     * @return <i>boolean</i> Indica si el tipo de Objeto Druida Se comporta como Home/login o no
     */
    public boolean esNA();

    /**
     * Genera el informe del objeto de negocio
     *
     * @throws Exception En caso de error.
     */
    public void generaInforme()
            throws Exception;

    /**
     * Obtiene el objeto pedido.
     *
     * @param ob nombre del objeto a buscar
     * @return El objeto pedido
     */
    public Object get(Object ob);

    /**
     * Obtiene el valor de AxL que se ha cargado.
     *
     * @return Valor de AxL que se ha cargado.
     */
    public String getAl();

    /**
     * Obtiene el mapa completo de propiedades de navegacion o parametros de la petici&oacute;n HTTP.
     *
     * @return HashMap con todos los parametros del objeto.
     */
    public HashMap getBase64Request();

    /**
     * Obtiene el contenido HTML dinamico para ser enviado como Render.
     *
     * @return El contenido HTML dinamico para ser enviado como Render
     */
    public String getCadenaHTMLDinamico();

    /**
     * Obtiene la ruta del documentRoot actual para las peticiones desde la aplicaci&oacute;n.
     *
     * @return Path documento root
     */
    public String getDrdDocRoot();

    /**
     * Obtiene el Content type de html
     *
     * @return <i>String</i> El Content type de html
     */
    public String getDruidaContentType();

    /**
     * Obtiene la descarga para el fichero binario generado.
     *
     * @return Extension del fichero binario que se debe de generar
     */
    public String getDruidaExtensionFichero();

    /**
     * Obtiene el nombre del fichero para los ficheros de atacment binarios.
     *
     * @return Nombre del fichero si no es null.
     */
    public String getDruidaNombreFichero();

    /**
     * Consulta el frame al que afecta el objeto de negocio
     *
     * @return El frame al que afecta el objeto de negocio
     */
    public Object getFrame();

    /**
     * Obtiene el nombre de la p&aacute;gina
     *
     * @return <i>String</i> El nombre de la p&aacute;gina
     */
    public String getNombrePagina();

    /**
     * Obtiene si utiliza la nueva arquitectura
     *
     * @return <i>boolean</i> Si utiliza la nueva arquitectura
     */
    public boolean getNuevaArquitectura();

    /**
     * Obtiene la accion de la nueva arquitectura
     *
     * @return <i>String</i> La accion de la nueva arquitectura
     */
    public String getNuevaArquitecturaAccion();

    /**
     * Obtiene los arcos de salida de la nueva arquitectura
     *
     * @return <i>ArrayList</i> Los arcos de salida de la nueva arquitectura
     */
    public ArrayList getNuevaArquitecturaArcosSalida();

    /**
     * Obtiene el estado de la nueva arquitectura
     *
     * @return <i>String</i> El estado de la nueva arquitectura
     */
    public String getNuevaArquitecturaEstado();

    /**
     * Obtiene el html del perfil activo o AL activo
     *
     * @return <i>String</i> El html del perfil activo o AL activo
     */
    public String getPerfilHTMLActual();

    /**
     * Indica si se debe refrescar la navegación
     *
     * @return <i>boolean</i> Si se debe refrescar la navegación
     */
    public boolean getRefrescaNavegacion();

    /**
     * Obtiene el documento de midleware que se usara como XSL
     *
     * @return El XML con la definicion de la presentacion
     */
    public String getRender();

    /**
     * Obtiene valores de sesión
     *
     * @return <i>HashMap</i> El valor de la sesión
     */
    public HashMap getSesion();

    /**
     * Obtiene el stub del objeto de negocio para las llamas al objeto desde el cliente.
     *
     * @return Una instancia del stub del objeto de negocio.
     * @throws Exception En caso de error.
     */
    public Object getStub()
            throws Exception;

    /**
     * Obtiene el Objeto xml Negocio
     *
     * @return El Objeto xml Negocio
     * @throws Exception En caso de error.
     */
    public Document getXML()
            throws Exception;

    /**
     * Indica si tiene instanciado el objeto Stub
     *
     * @return Si tiene instanciado el objeto Stub
     */
    public boolean hayStub();

    /**
     * Consulta si hay transacciones o no.
     *
     * @return Indica si se han realizado transacciones o no.
     * @throws Exception En caso de error.
     */
    public boolean hayTransacciones()
            throws Exception;

    /**
     * Inicio del Objeto Negocio
     *
     * @throws Exception En caso de error.
     */
    public void inicio()
            throws Exception;

    /**
     * Init base del Objeto Negocio
     *
     * @param solicitIN       El Objeto HttpServletRequest
     * @param bSesVir         true o false
     * @param sAl             un AL
     * @param sNombrePagina   el nombre de la pagina
     * @param sDrdDocRoot     documento de presentacion
     * @param gParser         El Parser
     * @throws Exception En caso de error.
     */
    public void iniciobase(javax.servlet.http.HttpServletRequest solicitIN, boolean bSesVir, java.lang.String sAl,
                           java.lang.String sNombrePagina, java.lang.String sDrdDocRoot, es.calteto.druida.parser.ParserBase gParser)
            throws Exception;

    /**
     * Obtiene el parser del objeto de negocio.
     *
     * @return el Parser del objeto de negocio.
     */
    public String otroParsear();

    /**
     * Indica si el objeto se usara el parseador o no en la salida del <b>ObjetoNegocio</b>
     *
     * @return <i>boolean</i> si el objeto se usara el parseador o no en la salida del <b>ObjetoNegocio</b>
     */
    public boolean parsear();

    /**
     * Genera un string con la traza de la ejecucion de base de datos.
     *
     * @return Cadena donde se detalla la traza
     * @throws Exception En caso de error.
     */
    public String pintarTraza()
            throws Exception;

    /**
     * Indica si se usa redireccion o no en la salida del <b>ObjetoNegocio</b>
     *
     * @return si se usa redireccion o no en la salida del <b>ObjetoNegocio</b>
     */
    public boolean redireccion();

    /**
     * Obtiene el mensaje para la redireccion del objeto de negocio.
     *
     * @return El mensaje para la redireccion del objeto de negocio.
     */
    public String redireccionMensaje();

    /**
     * Obtiene el mensaje de retorno para la redireccion del objeto de negocio.
     *
     * @return El mensaje de retorno para la redireccion del objeto de negocio.
     */
    public String redireccionMensajeRetorno();

    /**
     * Indica si se debe redireccionar al opener
     *
     * @return <i>boolean</i> Si se debe redireccionar al opener
     */
    public boolean redireccionOpener();

    /**
     * Obtiene el valor de los parametros de redireccion
     *
     * @return El valor de los parametros de redireccion
     */
    public String redireccionParametros();

    /**
     * Establece el valor de AxL que se ha cargado.
     *
     * @param al el valor
     */
    public void setAl(String al);

    /**
     * Establece los nuevos valores del las propiedades de Base64.
     *
     * @param objBase64IN Nuevos valores.
     * @throws Exception En caso de error.
     */
    public void setBase64Request(String objBase64IN)
            throws Exception;

    /**
     * Establece la ruta del documentRoot actual para las peticiones desde la aplicaci&oacute;n.
     *
     * @param sIdentificador Path documento root
     */
    public void setDrdDocRoot(String sIdentificador);

    /**
     * Establece el contenido generado por el base de datos en un DruidaDataBase.
     *
     * @param objIN El contenido generado por el base de datos en un DruidaDataBase.
     * @throws Exception En caso de error.
     */
    public void setDruidaData(es.calteto.druida.DruidaDataBase objIN)
            throws Exception;

    /**
     * Establece el frame al que afecta el objeto de negocio
     *
     * @param ventana El frame al que afecta el objeto de negocio
     */
    public void setFrame(Object ventana);

    /**
     * Establece el objeto de navegacion
     *
     * @param obj Al o perfil anterior
     */
    public void setNavegacion(es.calteto.druida.dom.DruidaNavegador obj);

    /**
     * Establece la accion de la nueva arquitectura
     *
     * @param accion De la nueva arquitectura
     */
    public void setNuevaArquitecturaAccion(String accion);

    /**
     * Establece los arcos de salida de la nueva arquitectura
     *
     * @param arcos De salida de la nueva arquitectura
     */
    public void setNuevaArquitecturaArcosSalida(ArrayList arcos);

    /**
     * Establece el estado de la nueva arquitectura
     *
     * @param estado De la nueva arquitectura
     */
    public void setNuevaArquitecturaEstado(String estado);

    /**
     * Establece el html del perfil activo o AL activo
     *
     * @param objeto html
     */
    public void setPerfilHTMLActual(String objeto);

    /**
     * Indica que se debe refrescar la navegación
     */
    public void setRefrescaNavegacion();

    /**
     * Establece el Render
     *
     * @param render Valor del Render.
     **/
    public void setRender(String render);

    /**
     * Establece datos para la sesion
     *
     * @param hashMap para la sesión
     */
    public void setSesion(HashMap hashMap);

    /**
     * Establece el objeto de negocio stub para las llamadas al objeto desde el cliente
     *
     * @param objeto El objeto de negocio stub para las llamadas al objeto desde el cliente
     * @throws Exception En caso de error.
     */
    public void setStub(Object objeto)
            throws Exception;

    /**
     * Establece el Objeto xml de Negocio
     *
     * @param xmlIN El Objeto xml de Negocio
     * @throws Exception En caso de error.
     */
    public void setXML(Document xmlIN)
            throws Exception;
}
