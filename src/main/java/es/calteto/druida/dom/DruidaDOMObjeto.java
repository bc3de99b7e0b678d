package es.calteto.druida.dom;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Esta clase implementa los metodos de creacion de cada uno de los objetos
 * que tengan un significado en el XML.
 *
 *
 */
public class DruidaDOMObjeto {
    /*-----------------------------------------------------------------------*/
    /*  ATRIBUTOS DE LA CLASE                                                */
    /*-----------------------------------------------------------------------*/

    /**
     * elObjeto
     */
    private Element elObjeto;

    /*-----------------------------------------------------------------------*/
    /*  METODOS DE LA CLASE                                                  */
    /*-----------------------------------------------------------------------*/

    /**
     * Crea una caja de texto
     */
    public void crearCAJA(
        String nombre, String valor, String size, String max,
        String validacion, String req, String onBlur, String onFocus,
        String onChange, String id, Document doc) throws Exception {
        Element el = doc.createElement("TEXT");
        el.setAttribute("nombre", nombre);
        el.setAttribute("valor", valor);
        el.setAttribute("size", size);
        el.setAttribute("max", max);
        el.setAttribute("validacion", validacion);
        el.setAttribute("req", req);
        el.setAttribute("onblur", onBlur);
        el.setAttribute("onfocus", onFocus);
        el.setAttribute("onchange", onChange);
        el.setAttribute("id", id);
        // Each crear method replaces the held element instead of adding to it, so only the last
        // one built is returned by getXML.
        this.setXML(el);
    }

    /**
     * Crea un checkbox
     */
    public void crearCHECKBOX(
        String nombre, String texto, String valor, String validacion,
        String req, String id, String onClick, String onFocus, Document doc)
        throws Exception {
        Element el = doc.createElement("CHECKBOX");
        el.setAttribute("nombre", nombre);
        el.setAttribute("texto", texto);
        el.setAttribute("check", valor);
        el.setAttribute("validacion", validacion);
        el.setAttribute("req", req);
        el.setAttribute("id", id);
        el.setAttribute("onclick", onClick);
        el.setAttribute("onfocus", onFocus);
        this.setXML(el);
    }

    /**
     * El metodo crea un objeto DOM con la información dada a través de los
     * parametros pasados al método.
     *
     * @param datos Elemento que contendrá todos los datos del Combo.
     *   <pre>
     *   Debe seguir la siguiente estructura:
     *
     *      Vector
     *        |-Vector
     *        |-Vector
     *        |  |_String
     *        |  |_String
     *   </pre>
     *   <br>Cada uno de los vector interiores contiene las columnas de una fila del COMBO,
     *   todas las filas con el mismo número de columnas:<br>
     *    -Posición 0 -> El valor<br>
     *    -Posición 1 -> El texto que mostrará el combo<br>
     */
    public void crearCOMBO(
        String nombre, String size, String multiple, String req,
        String valorinicial, String textoinicial, String id, Vector datos,
        Document doc) throws Exception {
        Element elem = doc.createElement("COMBO");
        elem.setAttribute("nombre", nombre);
        elem.setAttribute("size", size);
        elem.setAttribute("multiple", multiple);
        elem.setAttribute("req", req);
        elem.setAttribute("valorinicial", valorinicial);
        elem.setAttribute("textoinicial", textoinicial);
        elem.setAttribute("id", id);

        Element campo = null;
        Element fila = null;
        int nFilas = 0;
        int nColumnas = 0;
        int nColumnasPrimera = 0;
        Vector vFila = null;
        Vector vInicial = new Vector();
        vInicial.addElement(valorinicial);
        vInicial.addElement(textoinicial);

        // Se verifica si en el vector de datos no se encuentra ya el primer par
        // valor-texto. Si se encuentra se quita para que no se duplique.
        if ((datos != null) && (datos.contains(vInicial))) {
            datos.remove(vInicial);
        }

        Node rowset = doc.createElement("ROWSET");

        if ((datos != null) && (datos.size() > 0)) {
            nFilas = datos.size();

            for (int i = 0; i < nFilas; i++) {
                vFila = (Vector)datos.elementAt(i);
                fila = doc.createElement("ROW");
                // The ROW ID is the position after that removal, counted from 0.
                fila.setAttribute("ID", Integer.toString(i));

                if (vFila != null) {
                    nColumnas = vFila.size();

                    // Todas las filas deben tener el mismo número de columnas
                    if (nColumnasPrimera == 0) {
                        nColumnasPrimera = nColumnas;
                    }

                    // A row with a different column count throws, and the COMBO element is not
                    // stored.
                    if (nColumnasPrimera != nColumnas) {
                        throw new Exception("DRDOMOBJ-001: Los tamaños de los campos no coinciden. Revise la creación del objeto COMBO.");
                    }

                    for (int j = 0; j < nColumnas; j++) {
                        // Columns are named CAMPO0, CAMPO1 and so on by position, so column 0 is
                        // the value and column 1 the text.
                        String nombreCampo = "CAMPO" + Integer.toString(j);
                        String tipoCampo = "STRING";
                        String valorCampo = "";

                        // Every cell must be a String, or the cast throws ClassCastException.
                        valorCampo = (String)vFila.elementAt(j);
                        campo = doc.createElement("CAMPO");
                        campo.setAttribute("NOMBRE", nombreCampo);
                        campo.setAttribute("TIPO", tipoCampo);
                        campo.appendChild(doc.createTextNode(valorCampo));
                        fila.appendChild(campo);
                        campo = null;
                    }
                }

                rowset.appendChild(fila);
                fila = null;
                vFila = null;
            }
        }

        // An empty ROWSET is still appended when datos is null or empty.
        elem.appendChild(rowset);
        this.setXML(elem);
    }

    /**
     * Crea un objeto de tipo JAVASCRIPT
     */
    public void crearJAVASCRIPT(String js, Document doc) throws Exception {
        Element el = doc.createElement("JAVASCRIPT");
        // The script goes in CDATA, so characters such as '<' and '&' need no escaping.
        el.appendChild(doc.createCDATASection(js));
        this.setXML(el);
    }

    /**
     * Crea un objeto de tipo LABEL
     */
    public void crearLABEL(
        String nombre, String x, String y, String texto, String id,
        Document doc) throws Exception {
        Element el = doc.createElement("LABEL");
        el.setAttribute("nombre", nombre);
        el.setAttribute("x", x);
        el.setAttribute("y", y);
        el.setAttribute("texto", texto);
        el.setAttribute("id", id);
        this.setXML(el);
    }

    /**
     * Crea un objeto de tipo LABELC.
     *
     * @param nombre  nombre del LABEL
     * @param ancho  ancho
     * @param alto  alto
     * @param filas  numero de filas de texto
     * @param valor  el valor con los datos a incluir
     * @param id  identificador del campo (no imprescindible)
     */
    public void crearLABELC(
        String nombre, String ancho, String alto, String filas, String valor,
        String id, Document doc) throws Exception {
        Element el = doc.createElement("LABELC");
        el.setAttribute("nombre", nombre);
        el.setAttribute("ancho", ancho);
        el.setAttribute("alto", alto);
        el.setAttribute("filas", filas);
        el.setAttribute("valor", valor);
        el.setAttribute("id", id);
        this.setXML(el);
    }

    /**
     * Crea un objeto de tipo oculto
     */
    public void crearOCULTO(String nombre, String valor, Document doc)
        throws Exception {
        Element el = doc.createElement("VAR");
        el.setAttribute("nombre", nombre);
        el.setAttribute("valor", valor);
        this.setXML(el);
    }

    /**
     * Crea un objeto de tipo TABLA; solo se usa el nombre.
     */
    public void crearTABLA(
        String nombre, String arg1, String arg2, String arg3, String arg4,
        String arg5, String arg6, String arg7, String arg8, String arg9,
        Document doc) throws Exception {
        // The arguments arg1 to arg9 are accepted but never written to the element.
        Element el = doc.createElement("TABLA");
        el.setAttribute("nombre", nombre);
        this.setXML(el);
    }

    /**
     * Crea una etiqueta DOM vacía con el nombre dado.
     */
    public void crearTAG(String etiqueta, Document doc) throws Exception {
        Element el = doc.createElement(etiqueta); //creamos la etiqueta correspondiente

        this.setXML(el);
    }

    /**
     * Genera un <code>TD</code>
     * También se puede dar al menos el nombre (el resto pueden ser vacios).
     */
    public void crearTD(
        String nombre, String clase, String ancho, String colspan,
        String rowspan, String valign, String bgcolor, Document doc)
        throws Exception {
        Element el = doc.createElement("TD");
        el.setAttribute("nombre", nombre);

        // Atributo del TD
        // Si no coge la clase por defecto, es decir, no coge ninguna
        if (clase.length() > 0) {
            el.setAttribute("class", clase);
        }

        if (ancho.length() > 0) {
            el.setAttribute("width", ancho);
        }

        if (colspan.length() > 0) {
            el.setAttribute("colspan", colspan);
        }

        if (rowspan.length() > 0) {
            el.setAttribute("rowspan", rowspan);
        }

        if (valign.length() > 0) {
            el.setAttribute("valign", valign);
        }

        if (bgcolor.length() > 0) {
            el.setAttribute("bgcolor", bgcolor);
        }

        this.setXML(el);
    }

    /**
     * Crea un control de texto
     */
    public void crearTEXTAREA(
        String nombre, String valor, String rows, String cols,
        String validacion, String req, String onBlur, String onFocus,
        String onChange, String id, Document doc) throws Exception {
        Element el = doc.createElement("AREATEXTO");
        el.setAttribute("nombre", nombre);
        el.setAttribute("valor", valor);
        el.setAttribute("rows", rows);
        el.setAttribute("cols", cols);
        el.setAttribute("validacion", validacion);
        el.setAttribute("req", req);
        el.setAttribute("onblur", onBlur);
        el.setAttribute("onfocus", onFocus);
        el.setAttribute("onchange", onChange);
        el.setAttribute("id", id);
        this.setXML(el);
    }

    /**
     * Genera un TR. Los atributos vacios no se incluyen.
     * También se puede dar el nombre y el resto dejarlos vacios.
     */
    public void crearTR(
        String nombre, String clase, String align, String valign,
        Document doc) throws Exception {
        Element el = doc.createElement("TR");
        el.setAttribute("nombre", nombre);

        // Atributo del TR
        if (clase.length() > 0) {
            el.setAttribute("class", clase);
        }

        if (align.length() > 0) {
            el.setAttribute("align", align);
        }

        if (valign.length() > 0) {
            el.setAttribute("valign", valign);
        }

        this.setXML(el);
    }

    /**
    * getXML
    * @return Element
    */
    public Element getXML() {
        return this.elObjeto;
    }

    /**
     * setAtributo
     * @param atributo
     * @param valor
     */
    public void setAtributo(String atributo, String valor)
        throws Exception {
        // Call a crear method or setXML first; otherwise elObjeto is null and this throws.
        this.elObjeto.setAttribute(atributo, valor);
    }

    /**
     * setXML
     * @param elObjeto org.w3c.dom.Element
     */
    public void setXML(Element elObjeto) {
        this.elObjeto = elObjeto;
    }
}
