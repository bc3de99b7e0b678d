package es.calteto.druida.base;

import es.calteto.druida.DruidaBase;
import es.calteto.druida.parser.ParserBase;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Componentes Druida de cliente enriquecido
 */
public abstract class DruidaComponente extends DruidaBase {

    /**
     * Parser Base
     */
    private ParserBase oParser = null;

    /**
     * Servlet q contiene la aplicacion
     */
    private String AppServlet;

    /**
     * Lista de todos los parametros del componente
     */
    private HashMap listaParams = null;

    /**
     * Documento XML con las parte que leera el componente
     */
    private Document docPrincipal;

    /**
     * Almacena el alias que se cargará en menu y componente
     */
    private String sAl = null;

    /**
     * Indica si el componente genera un fichero descargable o no
     */
    private boolean bDescargable = false;

    /**
     * Componente druida de clientes enriquecidos
     *
     * @param appServlet Identificacion del servidor de aplicaciones al que se desea conectar.
     * @param parser     Parser que usara el componente.
     * @param docPrinc   El xml que procesara el componente.
     * @param sAlIN      El alias del componente.
     */
    public DruidaComponente(String appServlet, ParserBase parser, Document docPrinc, String sAlIN) {
        super();

        oParser = parser;
        AppServlet = appServlet;
        docPrincipal = docPrinc;
        sAl = sAlIN;
    }

    /**
     * Ejecucion del componente.
     *
     * @throws Exception En caso de error.
     */
    public abstract void ejecucion()
            throws Exception;

    /**
     * Obtiene el alias del componente.
     *
     * @return <i>String</i>
     */
    public String getAl() {
        return sAl;
    }

    /**
     * Obtiene el elemento &lt;attachment&gt; para mensajes de correo electronico.
     *
     * @return El attachment que formara parte del correo.
     * @throws Exception En caso de error.
     */
    public abstract String getAttachment() throws Exception;

    /**
     * Obtiene el contenido con la informacion propia del componente.
     *
     * @return Una serie de caracteres generada para el componente.
     * @throws Exception En caso de error.
     */
    public abstract String getContent() throws Exception;

    /**
     * @return Returns the bDescargable.
     */
    public boolean getDescargable() {
        return bDescargable;
    }

    /**
     * Obtiene el documento GUI.
     *
     * @return Una serie de caracteres que contiene el GUI del componente.
     * @throws Exception En caso de error.
     */
    public abstract String getGUI() throws Exception;

    /**
     * Obtiene los elementos de la informacion del component &lt;Informacion&gt;.
     *
     * @return Una serie de caracteres con la informacion del componente.
     * @throws Exception En caso de error.
     */
    public abstract String getInformacion() throws Exception;

    /**
     * Obtiene el elemento javascript.
     *
     * @return El elemento JAVASCRIPT.
     * @throws Exception En caso de error.
     */
    public abstract String getJAVASCRIPT() throws Exception;

    /**
     * Obtiene el valor de un parametro solicitado
     *
     * @param nombre del parametro que deseamos leer.
     * @return El valor del parametro o null si no existe
     * @throws Exception En caso de error.
     */
    protected String getParametro(String nombre) throws Exception {
        String valor = null;

        // Parameters are read lazily from docPrincipal on first use and cached; later changes to
        // the document are not seen.
        if (listaParams == null) {
            obtenerParametros(docPrincipal);
        }
        // Returns null for a name with no PROPIEDAD, or for one whose element has no child node.
        valor = (String) listaParams.get(nombre);

        return valor;
    }

    /**
     * Obtiene el rowset del documento principal.
     *
     * @return El rowset del componente.
     * @throws Exception En caso de error.
     */
    protected org.w3c.dom.Element getROWSET()
            throws Exception {
        org.w3c.dom.Element valor = null;

        // Searches the whole document, not only direct children of the root.
        NodeList listaNodos = docPrincipal.getElementsByTagName("ROWSET");
        Node nodo;

        if (listaNodos.getLength() > 0) {
            int cada = listaNodos.getLength();
            // All matches are scanned and each later ROWSET under a COMPONENTE overwrites the
            // earlier one, so the last match in document order wins; null if none has that parent.
            for (int i = 0; i < cada; i++) {
                nodo = listaNodos.item(i);
                if (nodo.getParentNode() != null && nodo.getParentNode().getNodeName() != null) {
                    if (nodo.getParentNode().getNodeName().equals("COMPONENTE")) {
                        valor = (org.w3c.dom.Element) nodo;
                    }
                }
            }
        }

        return valor;
    }

    /**
     * Carga de parametros del componente y establecimiento de su parser
     *
     * @throws Exception En caso de error.
     */
    public void inicio() throws Exception {
        setParsear();
    }

    /**
     * Consulta todos los parametros del componente. Lleno un HashMap
     *
     * @param parte El objeto documento con toda la parte
     * @throws Exception En caso de error
     */
    private void obtenerParametros(Document parte) throws Exception {
        String recurso, valor;
        Node nodo, nodoAux;
        NamedNodeMap mapaNodo;
        HashMap mapaParametros = new HashMap();

        NodeList listaNodos = parte.getElementsByTagName("PROPIEDAD");
        if (listaNodos.getLength() > 0) {
            int c = listaNodos.getLength();
            for (int i = 0; i < c; i++) {
                valor = "";
                recurso = "";

                nodo = listaNodos.item(i);
                mapaNodo = nodo.getAttributes();
                // PROPIEDAD elements without a nombre attribute are skipped.
                nodoAux = mapaNodo.getNamedItem("nombre");
                if (nodoAux != null) {
                    recurso = nodoAux.getNodeValue();
                    if (nodo.hasChildNodes()) {
                        // Only the first child is read, so for text such as "a<b/>c" the value is
                        // "a"; an element whose first child is not text gives a null value. A
                        // repeated nombre keeps the last value.
                        mapaParametros.put(recurso, nodo.getFirstChild().getNodeValue());
                    }
                }
            }
        }

        // The map is assigned only after it is fully built, so listaParams is never left half
        // filled if parsing fails.
        listaParams = mapaParametros;
    }

    /**
     * @param b Indica si el componente genera un fichero descargable
     */
    protected void setDescargable(boolean b) {
        bDescargable = b;
    }
}
