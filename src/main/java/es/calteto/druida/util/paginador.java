/*
 * Runs one paged call to a service through a DruidaConector and turns its result into a small page
 * that hands the rows to a JavaScript object in the opener window. The constructors parse the
 * pipe-separated input and pattern strings into Vectors. lanzaPaginador creates the connector if
 * none exists yet, runs it, and keeps the index, the more-rows flag, the row set and the
 * connector's pattern vector; a DruidaConectorException is kept as msgError instead of being
 * thrown. getHTML, called afterwards, builds a PAGINA document whose script calls oPaginado.onload
 * with the error, a last-page flag, the index and the rows. Trace marks go to Marcador only when
 * the context enables them.
 */
package es.calteto.druida.util;

import es.calteto.druida.Contexto;
import es.calteto.druida.DruidaConector;
import es.calteto.druida.DruidaConectorException;
import es.calteto.druida.conector.DruidaCampo;
import es.calteto.druida.dom.DOMManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class paginador {

    private HttpServletRequest request = null;

    private HttpServletResponse response = null;

    private String servicio = "";

    /**
     * Name of the JavaScript object on the opener window whose onload method receives the results
     * in getHTML.
     */
    private String oPaginado = "";

    /**
     * Passed to the connector; the start trace records whether it is null.
     */
    private Document doc = null;

    private DruidaConector conector = null;

    /**
     * Result of convertirToken2; null when the input string was null or empty.
     */
    private Vector vDatosEntrada = null;

    /**
     * The constructors overwrite this initial empty Vector, possibly with null; after a successful
     * call it holds the connector's own pattern vector.
     */
    private Vector vTramado = new Vector();

    private String msgError = "";

    /**
     * Component kind passed to DOMManager.buscar; "TEXT" and "VAR" also change the empty row-set
     * default in getRowSet.
     */
    private String strCompo = "";

    /**
     * Inserted without escaping as a JavaScript argument in getHTML.
     */
    private String strRowSet = "";

    private int iFilas = 0;

    private String nombreRowSet = "";

    private String strIndice = "";

    private boolean hayMas = false;

    /**
     * Passed unchanged to every trace mark; only the first constructor sets it, so the second
     * leaves it empty.
     */
    private String al = "";

    /**
     * Leaves strCompo empty, so getRowSet falls back to "[]" for an empty result unless
     * setComponente is called first.
     */
    public paginador(String al, String servicio, HttpServletRequest request, 
                     String oPaginado, Document doc, String datosEntrada, 
                     String tramado, String nombreRowSet) throws Exception {

        this.al = al;
        this.request = request;
        this.servicio = servicio;
        this.oPaginado = oPaginado;
        this.doc = doc;

        // transformaciones
        vDatosEntrada = convertirToken2(datosEntrada);
        // Expects items separated by "|", each as name#condition#value; for example "A#=#1|B#>#2"
        // gives two fields.
        vTramado = convertirToken(tramado);
        this.nombreRowSet = nombreRowSet;
    }


    public paginador(String servicio, HttpServletRequest request, 
                     String oPaginado, Document doc, String datosEntrada, 
                     String tramado, String nombreRowSet, String strCompo) throws Exception {
        
        this.request = request;
        this.servicio = servicio;
        this.oPaginado = oPaginado;
        this.doc = doc;
        this.strCompo = strCompo;
        
        // transformaciones
        vDatosEntrada = convertirToken2(datosEntrada);
        vTramado = convertirToken(tramado);
        this.nombreRowSet = nombreRowSet;
    }

    /**
     * Each "|" item becomes a DruidaCampo of type STRING, not an output, not mandatory and of size
     * 0. A null or empty string yields null, not an empty vector.
     */
    private  Vector convertirToken(String tramado) throws Exception {

        Vector vector = new Vector();
        if (tramado != null) {
            if (tramado.length() != 0) {
                String campoTexto = "";
                DruidaTokenizer tokenizerCampo = null;
                DruidaTokenizer tokenizer = 
                    new DruidaTokenizer(tramado, "|");
                // The count is taken before the loop, so the loop reads exactly that many items.
                int iNumTokens = tokenizer.countTokens();
                String nombre, valorCondicion, valorTrama;
                DruidaCampo campo = null;
                for (int i = 0; i < iNumTokens; i++) {

                    campoTexto = tokenizer.nextToken();
                    tokenizerCampo = 
                            new DruidaTokenizer(campoTexto, "#");

                    nombre = tokenizerCampo.nextToken();
                    valorCondicion = tokenizerCampo.nextToken();
                    valorTrama = tokenizerCampo.nextToken();
                    
                    
                    campo = new DruidaCampo();
                    campo.setNombre(nombre);
                    campo.setOUT(false);
                    campo.setObligatorio(false);
                    campo.setValorCondicion(valorCondicion);
                    campo.setValorTrama(valorTrama);
                    campo.setTipo("STRING");
                    campo.setTamano(0);

                    vector.addElement(campo);
                    campo = null;
                    campoTexto = null;
                    tokenizerCampo = null;

                }

            } else {

                vector = null;

            }
        } else {

            vector = null;

        }
        return vector;
    }

    /**
     * Devuelve un vector de campos a partir de un datoentrada generado mediante una llamada a getEntrada
     * a un conector.
     * @param datos String
     * @throws Exception
     * @return Vector
     */
    private Vector convertirToken2(String datos) throws Exception {

        Vector vector = new Vector();
        if (datos != null) {
            if (datos.length() != 0) {

                String cadena = "";
                Vector vAux = null;
                DruidaTokenizer tokCadena = null;
                DruidaTokenizer tokenizer = 
                    new DruidaTokenizer(datos, "|");
                int iNumTokens = tokenizer.countTokens();

                int iLength = 0;
                for (int i = 0; i < iNumTokens; i++) {

                    cadena = tokenizer.nextToken();
                    //reconozco si es un tramado o un campo simple
                    iLength = cadena.indexOf("#");
                    // An item containing "#" becomes a nested Vector of its parts; any other item
                    // is added as a plain String. For example "a|b#c" gives [a, [b, c]].
                    if (iLength != -1) {
                        //campo de tramado

                        vAux = new Vector();
                        tokCadena = 
                                new DruidaTokenizer(cadena, "#");
                        int iTok = tokCadena.countTokens();
                        for (int j = 0; j < iTok; j++) {

                            cadena = tokCadena.nextToken();
                            vAux.addElement(cadena);
                            cadena = null;
                        }
                        vector.addElement(vAux);
                        vAux = null;
                    } else {

                        vector.addElement(cadena);
                    }
                    cadena = null;

                }

            } else {

                // Empty input yields null rather than an empty vector, the same as null input.
                vector = null;

            }
        } else {

            vector = null;

        }
        return vector;
    }

    private Vector convertirVector(String cadena) throws Exception {

        Vector vAux = new Vector();
        vAux = evaluar(cadena, "", 0, new Vector());
        return vAux;
    }


    /**
     * Reads the string one character per recursive call: pos is advanced by one and the character
     * at pos-1 is taken. Recursion stops once pos equals the length, so the call depth grows with
     * the string's length.
     */
    private Vector evaluar(String cadena, String str, int pos, 
                           Vector vAux) throws Exception {

        Vector vector = new Vector();
        vector = vAux;
        String caracter = "";
        if (pos != cadena.length()) {

            try {

                pos++;

                if (pos < cadena.length()) {

                    caracter = cadena.substring(pos - 1, pos);

                } else {
                    caracter = cadena.substring(pos - 1);
                }

                if (pos - 1 <= cadena.length() - 1) {


                    // An opening bracket starts a fresh Vector, which is added as one element of
                    // the current one.
                    if (caracter.equals("[")) {

                        vector.addElement(evaluar(cadena, "", pos, 
                                                  new Vector()));
                    } else if (caracter.equals("]")) {

                        vector.addElement(str);
                        vector.addElement(evaluar(cadena, "", pos, 
                                                  vector));


                    } else if (caracter.equals(",")) {

                        vector.addElement(str);
                        vector.addElement(evaluar(cadena, "", pos, 
                                                  vector));


                    } else {

                        vector.addElement(evaluar(cadena, 
                                                  str + caracter, pos, 
                                                  vector));

                    }
                }
            } catch (Exception e) {

                throw e;
            }
        }

        return vector;
    }


    public DruidaConector getConector() {

        return conector;
    }


    public String getEntrada() throws Exception {


        // Returns the string form of the parsed input vector.
        return vDatosEntrada.toString();
    }

    public Document getHTML() throws Exception {

        Document documento = Contexto.getParser().crearDocumento();
        try {

            //Saco mensaje de error quitando el excepcion apunt.
            String error = getMsgError();
            // Drops everything up to and including the first colon. For example "X: Sin datos"
            // becomes " Sin datos". getMsgError has already replaced single quotes with spaces.
            if (error.indexOf(":") != -1) {

                error = error.substring(error.indexOf(":") + 1);
            }
            
            // When the window name starts with "comServ", the page runs in an iframe: parent is
            // used as opener and is told the rest of the name after those seven characters. If the
            // opener is still open, onload receives the escaped error, true when there are no more
            // rows, the escaped index and the row set as a raw literal.
            String codigo = 
                new StringBuffer("viaIframe= (self.name.indexOf('comServ')==0)? true:false;if(viaIframe){opener=parent;opener.setFreeComCh(self.name.substr(7))}; if(!opener.closed){opener.").append(oPaginado).append(".onload('").append(escaparJS(error)).append("',").append(!hayMas).append(",'").append(escaparJS(strIndice)).append("',").append(getRowSet()).append(")}").toString();

        
            // The page's onload runs lanzaPet, which is defined in the script below.
            Element elePagina = documento.createElement("PAGINA");
            elePagina.setAttribute("onload", "lanzaPet();");
        
            Node nScript = documento.createElement("JAVASCRIPT");
            // The trailing else belongs to the opener check, so a closed opener closes this window
            // unless the page runs in an iframe.
            Node nodoCodigo = 
                documento.createCDATASection("function lanzaPet(){" + 
                                             codigo + 
                                             "else{if(!viaIframe){window.close()}}}");
            nScript.appendChild(nodoCodigo);
            elePagina.appendChild(nScript);
            documento.appendChild(elePagina);
        } catch (Exception e) {
            //Lanzo err al padre para avisar y cerrar la ventana.
            
            String error = e.toString();
            if (error.indexOf(":") != -1) {
                
                error = error.substring(error.indexOf(":") + 1);
            }
            // This branch stores opener in mainWin before lanzaPet runs. The call passes only the
            // escaped error, as the last page, with a fixed blank index and an empty row set.
            String codigo = new StringBuffer("if(!mainWin.closed){opener.").append(oPaginado).append(".onload('").append(escaparJS(error)).append("',true,' ',[])").toString();

            Element elePagina = documento.createElement("PAGINA");
            elePagina.setAttribute("onload", "lanzaPet();");
            
            Node nScript = documento.createElement("JAVASCRIPT");
            Node nodoCodigo = 
                documento.createCDATASection("var mainWin = opener; function lanzaPet(){" + 
                                             codigo + 
                                             "}else{window.close();}}");
            nScript.appendChild(nodoCodigo);
            elePagina.appendChild(nScript);
            documento.appendChild(elePagina);
        }


        return documento;
    }

    private static String escaparJS(String valor) {

        // String.valueOf turns a null argument into the text "null".
        String s = String.valueOf(valor);
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\\': sb.append("\\\\"); break;
            case '\'': sb.append("\\'"); break;
            case '"': sb.append("\\\""); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '<': sb.append("\\x3c"); break;
            case '>': sb.append("\\x3e"); break;
            case '&': sb.append("\\x26"); break;
            default:
                if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                    String hex = Integer.toHexString(c);
                    sb.append("\\u");
                    for (int k = hex.length(); k < 4; k++) {
                        sb.append('0');
                    }
                    sb.append(hex);
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    public boolean getHayMas() {

        return hayMas;
    }

    public String getIndice() {

        return strIndice;
    }

    public String getMsgError() throws Exception {
        
        if (msgError.length() > 0) {
            // Quotes are replaced in the stored field itself, so the change lasts for later calls.
            msgError = msgError.replace('\'', ' ');
        }
        return msgError;
    }

    public int getNumFilas() throws Exception {

        return iFilas;
    }

    public String getRowSet() {

        // An empty or single-blank row set becomes "['']" for TEXT or VAR components and "[]" for
        // any other. The result is stored back, and non-empty values are returned unchanged.
        if ((strRowSet.length() == 0 || strRowSet.equals(" ")) && 
            (strCompo.equals("TEXT") || strCompo.equals("VAR"))) {
            strRowSet = "['']";
        } else if (!(strRowSet.length() != 0 && !strRowSet.equals(" ")) && 
                   !strCompo.equals("TEXT") && !strCompo.equals("VAR")) {
            strRowSet = "[]";
        }

        return strRowSet;
    }

    public Vector getVectorTramado() throws Exception {

        return vTramado;
    }

    /**
     * Needs a connector, so it works only after lanzaPaginador; it prints the connector's XML to
     * standard output.
     */
    public void imprimeResultado() throws Exception {

        Document documento = Contexto.getParser().crearDocumento();
        Element raiz = conector.getXML();
        Node nodoRaiz = documento.importNode(raiz, true);
        documento.appendChild((Element)nodoRaiz);
        Contexto.getParser().imprimirDocumento(documento, System.out);
    }

    public void lanzaPaginador() throws Exception {

        // Runs the call with no context id.
        lanzaPaginador(null);
    }

    /**
     * Sets strIndice, hayMas, strRowSet and vTramado only when the connector call succeeds. On a
     * DruidaConectorException they keep their earlier values and msgError is filled instead.
     */
    public void lanzaPaginador(String strCtxId) throws Exception {

        try {
            Date inicio = new Date();
            String servInt = "NO";
            String tramado = "";

//Traza		
            if (vTramado == null) {

                tramado = "nulo";
            } else {

                tramado = vTramado.toString();

            }

            if (doc == null) {
                servInt = "SI";
            }

            // The start mark "I" records the input vector, the pattern and whether doc is null,
            // joined by "-".
            if (Contexto.getTrazasEnCalienteArq()) {
                Marcador.addMarca(new Marca(inicio, al, 
                                            request, (request != 
                                             null ? ((ServletRequest)request).getRemoteHost() : 
                                             "localhost"), 
                                            trazador.OBJETO_NEGOCIO, 
                                            servicio, "paginador", "I", 
                                            "S", "", String.valueOf(vDatosEntrada) + 
                                            "-" + tramado + "-" + 
                                            (doc == null)));
            } 


            // The connector is created only when none exists, so a second call reuses the first
            // connector.
            if (conector == null) {

                conector = 
                        new DruidaConector(servicio, vDatosEntrada, doc, 
                                           vTramado, request, strCtxId, 
                                           false, false);
            }

            // The end mark "F" is recorded after the connector is built, before its XML is read.
            if (Contexto.getTrazasEnCalienteArq()) {
                Marcador.addMarca(new Marca(inicio, al, 
                                            request, (request != 
                                             null ? ((ServletRequest)request).getRemoteHost() : 
                                             "localhost"), 
                                            trazador.OBJETO_NEGOCIO, 
                                            servicio, "paginador", "F", 
                                            "S", ""));
            } 
            Element eRaiz = conector.getXML();
            Document docAux = Contexto.getParser().crearDocumento();
            // The root is imported into a fresh document so that the data trace can print it
            // whole.
            Node nodoRaiz = docAux.importNode(eRaiz, true);
            docAux.appendChild((Element)nodoRaiz);
            // The data trace stores the full printed XML of the response as type "DAT".
            if (Contexto.getTrazasEnCalienteDat()) {
                ByteArrayOutputStream systrz = 
                    new ByteArrayOutputStream();
                BufferedOutputStream strbout = 
                    new BufferedOutputStream(systrz);
                Contexto.getParser().imprimirDocumento(docAux, systrz);

                Date fin = new Date();
                Marca tempTraza = 
                    new Marca(fin, al, request, (request != 
                                   null ? ((ServletRequest)request).getRemoteHost() : 
                                   "localhost"), "BA", "", "--", 
                              "-", "S", systrz.toString());
                tempTraza.setTipoTraza("DAT");
                Marcador.addMarca(tempTraza);
            } 
            strIndice = conector.getIndice();
            hayMas = conector.hayMas();

            // Looks up the element whose ID is nombreRowSet for component strCompo; setRS and
            // setComponente must run before this call to take effect here.
            strRowSet = 
                    DOMManager.buscar("ID", nombreRowSet, strCompo, true, 
                                      eRaiz);

            // After this, getVectorTramado returns the connector's vector and no longer the parsed
            // pattern.
            vTramado = conector.getVectorTramado();
        } catch (DruidaConectorException dce) {

            //Sacamos el error
            msgError = dce.toString();

        } catch (Exception e) {

            // Any exception other than a DruidaConectorException reaches the caller.
            throw e;
        }
    }

    public void setComponente(String strCompo) {

        // Also changes the empty-result default chosen by getRowSet.
        this.strCompo = strCompo;
    }

    public void setRS(String nombreRowSet) {

        this.nombreRowSet = nombreRowSet;
    }
}
