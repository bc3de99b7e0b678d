/*
 * Answers a page's request for data from one or more server-side paginador objects, sending back
 * JavaScript that hands the results, or an error text, to the calling window through d3canal.
 * inicio prepares a fresh XML document and, when tipoAsignar is AJAX, switches on render mode.
 * ejecucion then reads the d3canal_* parameters. It takes a single path when d3canal_conector
 * holds no '>' and otherwise a multiple path that splits every list on '>'. The single path
 * answers through getHTML, while the multiple path collects one vector per item with getVector and
 * sends them all through getHTMLVector, and every answer ends in crearElementoJS. The error fields
 * and the four stop/alert flags are shared by these methods, and ejecucion resets them before it
 * reads the parameters.
 */
import es.calteto.druida.Contexto;
import es.calteto.druida.DruidaBase;
import es.calteto.druida.util.DruidaTokenizer;
import es.calteto.druida.util.DruidaUtils;
import es.calteto.druida.util.Marca;
import es.calteto.druida.util.Marcador;
import es.calteto.druida.util.paginador;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ObjetoCanal extends DruidaBase {
    /**
     * Error text gathered across items by setError, which appends and never replaces;
     * getHTMLVector sends it to the page. Emptied at the start of ejecucion.
     */
    StringBuffer strErrorGlobal = new StringBuffer("");
    /**
     * Raw paginador message of the item being processed, set by getVector before its checks;
     * ejecucion re-reads it to decide whether to abort the whole loop and empties it at the start
     * of each item.
     */
    String strErrAc = "";
    /**
     * While true, a message with RETORNO=-E- or RETORNO="E" stops processing; it turns false when
     * d3canal_excepcion mentions DruidaConectorNAEException in any letter case.
     */
    boolean bParaNAE = true;
    /**
     * While true, a message containing DruidaConectorException stops processing; it turns false
     * when d3canal_excepcion mentions that name.
     */
    boolean bParaNAI = true;
    /**
     * When false, the text of an E-type or DruidaConectorNAEException error is blanked instead of
     * shown; set false through d3canal_alert.
     */
    boolean bAlertNAE = true;
    /**
     * When false, the text of an I-type or DruidaConectorException error is blanked instead of
     * shown; set false through d3canal_alert.
     */
    boolean bAlertNAI = true;

    /**
     * Delivers one answer. Outside AJAX it builds a PAGINA element holding a JAVASCRIPT CDATA
     * script and appends it to oDocumento, or to getXML() when oDocumento is null. The script
     * calls opener.d3canal with the error text passed through getErrorObjetoCanal and with the
     * data. The data is sContent as is when sComponente or sNombre is null, as for the combined
     * vector, and otherwise is wrapped as [['comp','name',content]]. In AJAX mode nothing is
     * appended and only the render string is set.
     */
    private void crearElementoJS(String sMetodo, String sErrorRender, String sComponente, String sNombre, String sContent, Document oDocumento) throws Exception {
        Node nJS = null;
        String sTMP = "";

        if (sMetodo == null || !sMetodo.trim().equals("AJAX")) {
            Element nPAGINA = null;

            if (oDocumento == null) {
                nJS = getXML().createElement("JAVASCRIPT");
                nPAGINA = getXML().createElement("PAGINA");
            } else {
                nJS = oDocumento.createElement("JAVASCRIPT");
                nPAGINA = oDocumento.createElement("PAGINA");
            }

            // Worked example: component LISTA, name n1 and content [1,2] give
            // ...opener.d3canal('<error>',[['LISTA','n1',[1,2]]]);. The script first tests whether
            // its frame name starts with comServ; if so, parent stands in for opener and the rest
            // of the name after those seven characters goes to setFreeComCh.
            sTMP = (sComponente == null || sNombre == null) ?
                    new StringBuffer(" viaIframe= (self.name.indexOf('comServ')==0)? true:false;if(viaIframe){opener=parent;opener.setFreeComCh(self.name.substr(7))};if(!opener.closed){opener.d3canal('").append(getErrorObjetoCanal(sErrorRender)).append("', ").append(sContent).append(");").toString() :
                    new StringBuffer(" viaIframe= (self.name.indexOf('comServ')==0)? true:false;if(viaIframe){opener=parent;opener.setFreeComCh(self.name.substr(7))};if(!opener.closed){opener.d3canal('").append(getErrorObjetoCanal(sErrorRender)).append("',[['").append(escaparCadenaJS(sComponente)).append("','").append(escaparCadenaJS(sNombre)).append("',").append(sContent).append("]]);").toString();
            // The script runs once the page has loaded.
            nPAGINA.setAttribute("onload", "lanzaPet();");

            StringBuffer scb_prepetici = new StringBuffer("function lanzaPet(){");
            // The first closing brace ends the if(!opener.closed) block opened inside sTMP and the
            // second ends lanzaPet, so both strings must be edited together. sContent goes in
            // unescaped and must already be a valid JavaScript expression.
            scb_prepetici.append(sTMP).append("}/*window.close();*/}");

            CDATASection nCDATASection = null;
            if(oDocumento == null)
                nCDATASection = getXML().createCDATASection(scb_prepetici.toString());
            else {
                nCDATASection = oDocumento.createCDATASection(scb_prepetici.toString());
            }

            nJS.appendChild(nCDATASection);

            nPAGINA.appendChild(nJS);
            if(oDocumento == null)
                getXML().appendChild(nPAGINA);
            else {
                oDocumento.appendChild(nPAGINA);
            }
        } else {
            StringBuffer sb = new StringBuffer("");
            // An error takes precedence over data: with any non-empty sErrorRender the content is
            // dropped and the raw error text is rendered alone, without getErrorObjetoCanal.
            if (sErrorRender == null || sErrorRender.equals("")) {
                sTMP = (sComponente == null || sNombre == null) ?
                        sContent :
                        new StringBuffer("[['").append(escaparCadenaJS(sComponente)).append("','").append(escaparCadenaJS(sNombre)).append("',").append(sContent).append("]]").toString();
                sb.append(sTMP);
            } else
                sb.append(sErrorRender);

            setRender(new StringBuffer("Render:").append(sb.toString()).toString());
        }
    }

    /**
     * Resets the shared state, reads the request and answers either for one connector or for a
     * '>'-separated list. Failures inside the two try blocks are caught and turned into an error
     * answer instead of propagating.
     */
    public void ejecucion() throws Exception {
        // Each Marca guarded by getTrazasEnCalienteDesa is a development trace; a step gets a mark
        // with 'I' before it and one with 'F' after it.
        if (Contexto.getTrazasEnCalienteDesa()) {
            Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "I", "-", "S", "M\u00e9todo ejecucion");
            ma.setTipoTraza("DES");
            Marcador.addMarca(ma);
        }//endif trazasEnCaliente

        // The fields keep their values between calls, so the error buffer and all four flags go
        // back to their defaults before the parameters can change them; strErrAc is emptied per
        // item in the multiple path instead.
        strErrorGlobal = new StringBuffer("");
        bParaNAE = true;
        bParaNAI = true;
        bAlertNAE = true;
        bAlertNAI = true;

        if (Contexto.getTrazasEnCalienteDesa()) {
            Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "I", "-", "S", "M\u00e9todo ejecucion - Lectura de par\u00e1metros");
            ma.setTipoTraza("DES");
            Marcador.addMarca(ma);
        }

        Vector vResultado = new Vector();
        String sTipo = this.getRequest().getParameter("tipoAsignar");
        String sConectores = this.getRequest().getParameter("d3canal_conector");
        String sNombres = this.getRequest().getParameter("d3canal_nombre");
        String sControles = this.getRequest().getParameter("d3canal_control");
        String sIDs = this.getRequest().getParameter("d3canal_ID");
        String sComponentes = this.getRequest().getParameter("d3canal_componente");
        String sExcepciones = this.getRequest().getParameter("d3canal_excepcion");
        String sAlerts = this.getRequest().getParameter("d3canal_alert");
        // These copies start as the whole parameter values; the multiple path overwrites them with
        // the current token, so its error answer uses the last item reached.
        String sConector = sConectores;
        String sNombre = sNombres;
        String sControl = sControles;
        String sID = sIDs;
        String sComponente = sComponentes;

        if (Contexto.getTrazasEnCalienteDesa()) {
            Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "F", "-", "S", "M\u00e9todo ejecucion - Lectura de par\u00e1metros");
            ma.setTipoTraza("DES");
            Marcador.addMarca(ma);

            ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "I", "-", "S", "M\u00e9todo ejecucion - Lectura de excepciones");
            ma.setTipoTraza("DES");
            Marcador.addMarca(ma);
        }

        // Matching is by substring in upper case, so one parameter can name both exceptions; the
        // NAE name does not contain the other name, so each test works on its own.
        if (sExcepciones != null) {
            if (sExcepciones.toUpperCase().indexOf("DRUIDACONECTORNAEEXCEPTION") != -1)  {
                bParaNAE = false;
            }
            if (sExcepciones.toUpperCase().indexOf("DRUIDACONECTOREXCEPTION") != -1)  {
                bParaNAI = false;
            }
        }

        if (Contexto.getTrazasEnCalienteDesa()) {
            Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "F", "-", "S", "M\u00e9todo ejecucion - Lectura de excepciones");
            ma.setTipoTraza("DES");
            Marcador.addMarca(ma);

            ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "I", "-", "S", "M\u00e9todo ejecucion - Lectura de alerts");
            ma.setTipoTraza("DES");
            Marcador.addMarca(ma);
        }

        // Same matching as for d3canal_excepcion, but these flags only decide whether the error
        // text is shown, not whether processing stops.
        if (sAlerts != null) {
            if (sAlerts.toUpperCase().indexOf("DRUIDACONECTORNAEEXCEPTION") != -1)  {
                bAlertNAE = false;
            }
            if (sAlerts.toUpperCase().indexOf("DRUIDACONECTOREXCEPTION") != -1)  {
                bAlertNAI = false;
            }
        }

        if (Contexto.getTrazasEnCalienteDesa()) {
            Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "F", "-", "S", "M\u00e9todo ejecucion - Lectura de alerts");
            ma.setTipoTraza("DES");
            Marcador.addMarca(ma);
        }

        // No '>' means a single connector; indexOf is called directly on the parameter, so
        // d3canal_conector must be present.
        if (sConectores.indexOf(">") == -1) {
            if (Contexto.getTrazasEnCalienteDesa()) {
                Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "I", "-", "S", "M\u00e9todo ejecucion - Invoca a paginador m\u00faltiple");
                ma.setTipoTraza("DES");
                Marcador.addMarca(ma);
            }
            // Built before the try, so an exception from the constructor leaves ejecucion instead
            // of becoming an error answer.
            paginador ePAG = new paginador(this.getRequest().getParameter("d3canal_conector"), this.getRequest(), this.getRequest().getParameter("d3canal_nombre"), this.getXML(), this.getRequest().getParameter("d3canal_control"), "", this.getRequest().getParameter("d3canal_ID"), this.getRequest().getParameter("d3canal_componente"));
            if (Contexto.getTrazasEnCalienteDesa()) {
                Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "F", "-", "S", "M\u00e9todo ejecucion - Invoca a paginador m\u00faltiple");
                ma.setTipoTraza("DES");
                Marcador.addMarca(ma);
            }

            try {
                if (Contexto.getTrazasEnCalienteDesa()) {
                    Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "I", "-", "S", "M\u00e9todo ejecucion - Lanza paginador m\u00faltiple");
                    ma.setTipoTraza("DES");
                    Marcador.addMarca(ma);
                }
                // Runs the connector; the outcome is read afterwards through getMsgError and
                // getRowSet inside getHTML.
                ePAG.lanzaPaginador(this.getAl());
                if (Contexto.getTrazasEnCalienteDesa()) {
                    Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "F", "-", "S", "M\u00e9todo ejecucion - Lanza a paginador m\u00faltiple");
                    ma.setTipoTraza("DES");
                    Marcador.addMarca(ma);
                }
                // getHTML writes into the current document and returns that same object. In AJAX
                // mode the answer goes to the render string instead, which leaves the document
                // without a root element, so the checks below apply only outside AJAX.
                Document oDocumento = getHTML(ePAG, this.getRequest().getParameter("d3canal_componente"), this.getRequest().getParameter("d3canal_nombre"), this.getXML());
                // Outside AJAX mode the answer must be carried by the document
                if(oDocumento == null && (this.getRequest().getParameter("tipoAsignar") == null || !this.getRequest().getParameter("tipoAsignar").trim().equals("AJAX")))
                    throw new Exception("Error 1 en las comunicaciones. Int\u00e9ntelo de nuevo.");
                else
                    if((oDocumento.getDocumentElement() == null) && (this.getRequest().getParameter("tipoAsignar") == null || !this.getRequest().getParameter("tipoAsignar").trim().equals("AJAX")))
                        throw new Exception("Error 2 en las comunicaciones. Int\u00e9ntelo de nuevo.");

                if (Contexto.getTrazasEnCalienteDesa()) {
                    Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "I", "-", "S", "M\u00e9todo ejecucion - setXML");
                    ma.setTipoTraza("DES");
                    Marcador.addMarca(ma);
                }
                setXML(oDocumento);
                if (Contexto.getTrazasEnCalienteDesa()) {
                    Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "F", "-", "S", "M\u00e9todo ejecucion - setXML");
                    ma.setTipoTraza("DES");
                    Marcador.addMarca(ma);

                    ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "F", "-", "S", "M\u00e9todo ejecucion - Invoca a paginador m\u00faltiple");
                    ma.setTipoTraza("DES");
                    Marcador.addMarca(ma);
                }

            } catch (Exception e) {
                // Logged whether or not development traces are on; the remote host falls back to
                // localhost when there is no request.
                Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),   this.getRequest() != null ? this.getRequest().getRemoteHost() : "localhost", "BA", "ObjetoCanal", "--", "--", "N", e.toString());
                Marcador.addMarca(ma);

                String sTraza = "";
                // The full stack trace is captured as text and logged as a separate PIL trace.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(bos);
                e.printStackTrace(ps);
                sTraza = bos.toString();

                ma = new Marca(new Date(),  "", null, "", "BA", "ObjetoCanal", "I", "-", "S", sTraza);
                ma.setTipoTraza("PIL");
                Marcador.addMarca(ma);

                if (Contexto.getTrazasEnCalienteDesa()) {
                    ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "I", "-", "S", "M\u00e9todo ejecucion - EX1");
                    ma.setTipoTraza("DES");
                    Marcador.addMarca(ma);
                }

                // The error answer needs a document to append to, so one is created if none is
                // set.
                if (this.getXML() == null) {
                    setXML(Contexto.getParser().crearDocumento());
                }
                Document oDocumento = this.getXML();
                String sSalida = e.toString();
                // Keeps only what follows the first colon, which drops the exception class name:
                // "java.lang.Exception: Error 1 ..." becomes " Error 1 ...".
                if (sSalida.indexOf(":") != -1)
                    sSalida = sSalida.substring(sSalida.indexOf(":") + 1);
                // Single quotes become double quotes and then every double quote becomes '-', so
                // the text can sit inside the quoted d3canal argument: it's "ok" turns into it-s
                // -ok-. CR and LF become spaces.
                sSalida = sSalida.replace('\'', '\"').replace('\"', '-').replace('\r', ' ').replace('\n', ' ');
                // With alerts switched off for a type, the error is still answered but with empty
                // text; these tests look at the unfiltered e.toString().
                if (!bAlertNAE && ((e.toString().indexOf("DruidaConectorNAEException") != -1) || (e.toString().indexOf("RETORNO=\"E\"") != -1) || (e.toString().indexOf("RETORNO=-E-") != -1)))
                    sSalida = "";
                if (!bAlertNAI && ((e.toString().indexOf("DruidaConectorException") != -1) || (e.toString().indexOf("RETORNO=\"I\"") != -1) || (e.toString().indexOf("RETORNO=-I-") != -1)))
                    sSalida = "";

                // Empty data sent along with the error: an empty array, or an array with one empty
                // string for TEXT and VAR components.
                String sContent = "[]";
                if (this.getRequest().getParameter("d3canal_componente") != null)
                    if (this.getRequest().getParameter("d3canal_componente").equals("TEXT") || this.getRequest().getParameter("d3canal_componente").equals("VAR"))
                        sContent = "['']";

                // Two passes double each backslash: the first replaces it with a placeholder and
                // the second replaces each placeholder with two backslashes.
                String sACambiar = "\\";
                sContent = DruidaUtils.drd30_Reemplazar(sContent, sACambiar, "#cambio1#");
                sACambiar = "#cambio1#";
                String sPorCambio = "\\\\";
                sContent = DruidaUtils.drd30_Reemplazar(sContent, sACambiar, sPorCambio);

                // Uses the request's own component and name, so the page gets the error for the
                // target it asked about.
                crearElementoJS(sTipo, sSalida, this.getRequest().getParameter("d3canal_componente"), this.getRequest().getParameter("d3canal_nombre"), sContent, oDocumento);

                if (Contexto.getTrazasEnCalienteDesa()) {
                    ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "F", "-", "S", "M\u00e9todo ejecucion - EX1");
                    ma.setTipoTraza("DES");
                    Marcador.addMarca(ma);
                }
            }
        } else {
            if (Contexto.getTrazasEnCalienteDesa()) {
                Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "I", "-", "S", "Invoca a paginador m\u00faltiple");
                ma.setTipoTraza("DES");
                Marcador.addMarca(ma);
            }

            // One tokenizer per list; item i of every list describes the same request, so all five
            // lists must split into the same number of pieces.
            DruidaTokenizer dtConector = new DruidaTokenizer(sConectores, ">");
            DruidaTokenizer dtNombre = new DruidaTokenizer(sNombres, ">");
            DruidaTokenizer dtControl = new DruidaTokenizer(sControles, ">");
            DruidaTokenizer dtID = new DruidaTokenizer(sIDs, ">");
            DruidaTokenizer dtComponente = new DruidaTokenizer(sComponentes, ">");

            try {
                if (Contexto.getTrazasEnCalienteDesa()) {
                    Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "I", "-", "S", "TRY2");
                    ma.setTipoTraza("DES");
                    Marcador.addMarca(ma);
                }

                int nTotalElementos =  dtConector.countTokens();
                int nNombres = dtNombre.countTokens();
                int nControles = dtControl.countTokens();
                int nIDs = dtID.countTokens();
                int nComponentes = dtComponente.countTokens();

                // Example: conectores A>B with nombres n1 alone gives 2 against 1 and aborts
                // before any paginador runs; the error answer then uses the untokenized
                // sComponente.
                if (nTotalElementos != nNombres || nNombres != nControles || nControles != nIDs || nIDs != nComponentes)
                    throw new Exception("La llamada con el m\u00e9todo asignar de javascript debe tener el mismos n\u00famero de elementos por par\u00e1metro");

                // oMap holds a paginador per "conector|control" key; oMapC maps "CONECTOR" plus
                // the item index to that key so later controls can refer to earlier results.
                HashMap oMap = new HashMap();
                HashMap oMapC = new HashMap();

                for (int i = 0; i < nTotalElementos; i++) {
                    strErrAc = "";

                    sConector = dtConector.nextToken();
                    sNombre = dtNombre.nextToken();
                    sControl = dtControl.nextToken();
                    sID = dtID.nextToken();
                    sComponente = dtComponente.nextToken();

                    paginador ePAG;

                    // Placeholders such as ${CONECTOR0.CODIGO} are resolved first, so the key
                    // built below uses the resolved control.
                    if (sControl != null && sControl.indexOf("${CONECTOR") != -1) {
                        sControl = normaliza(sControl, oMapC, oMap, this.getRequest().getParameter("d3canal_componente"));
                    }

                    // String.valueOf turns a null connector into "null"; connector CLI with
                    // control id=5 gives the key CLI|id=5.
                    String sCPags = new StringBuffer(String.valueOf(sConector)).append("|").append( sControl).toString();
                    // When the same connector and control have already run, the stored paginador
                    // is given this item's row-set ID and component and launched again. No
                    // CONECTOR entry is recorded for such an index, so a later ${CONECTOR<i>...}
                    // naming it finds nothing and normaliza throws.
                    if (oMap.get(sCPags) != null) {
                        ePAG = (paginador) oMap.get(sCPags);
                        ePAG.setRS(sID);
                        ePAG.setComponente(sComponente);

                        ePAG.lanzaPaginador(this.getAl());
                    } else {
                        ePAG = new paginador(sConector, this.getRequest(), sNombre, this.getXML(), sControl, "", sID, sComponente);
                        ePAG.lanzaPaginador(this.getAl());
                        oMap.put(sCPags, ePAG);
                        oMapC.put(new StringBuffer("CONECTOR").append(i).toString(), sCPags);
                    }

                    // getVector catches its own failures and writes an error element itself, so a
                    // failed item comes back as an empty vector instead of an exception.
                    Vector vDocumento = getVector(ePAG, sComponente, sNombre, this.getXML());
                    if(vDocumento == null)
                        throw new Exception("Error 3 en las comunicaciones. Int\u00e9ntelo de nuevo.");

                    // getVector swallowed the exception, so the raw message kept in strErrAc is
                    // checked again. F always aborts the loop; E aborts when bParaNAE is set, and
                    // DruidaConectorException aborts when bParaNAI is set. Any other message lets
                    // the loop continue.
                    if (getErrorActual().length() > 0) {
                        if ((getErrorActual().indexOf("RETORNO=-F-") != -1) || (getErrorActual().indexOf("RETORNO=\"F\"") != -1))
                            throw new Exception(getErrorActual());
                        else if(bParaNAE && ((getErrorActual().indexOf("RETORNO=-E-") != -1) || (getErrorActual().indexOf("RETORNO=\"E\"") != -1)))
                            throw new Exception(getErrorActual());
                        else if (bParaNAI && ((getErrorActual().indexOf("DruidaConectorException") != -1)))
                            throw new Exception(getErrorActual());
                    }

                    // Items whose getVector failed return an empty vector and are left out of the
                    // combined answer.
                    if(vDocumento.size() > 0)
                        vResultado.addElement(vDocumento);
                }
                // A new document replaces the one the paginadores and any getVector error elements
                // wrote into, so the page gets only the combined answer.
                setXML(Contexto.getParser().crearDocumento());
                setXML(getHTMLVector(vResultado, this.getXML()));

                if (Contexto.getTrazasEnCalienteDesa()) {
                    Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "F", "-", "S", "TRY2");
                    ma.setTipoTraza("DES");
                    Marcador.addMarca(ma);
                }
            } catch (Exception e) {
                if (Contexto.getTrazasEnCalienteDesa()) {
                    Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "I", "-", "S", "EX2");
                    ma.setTipoTraza("DES");
                    Marcador.addMarca(ma);
                }

                // Starts over with an empty document, discarding whatever the loop appended, so
                // only this error answer is sent.
                setXML(Contexto.getParser().crearDocumento());
                String sSalida = e.toString();
                if (sSalida.indexOf(":") != -1)
                    sSalida = sSalida.substring(sSalida.indexOf(":") + 1);
                sSalida = sSalida.replace('\'', '\"').replace('\"', '-').replace('\r', ' ').replace('\n', ' ');
                if (!bAlertNAE && ((e.toString().indexOf("DruidaConectorNAEException") != -1) || (e.toString().indexOf("RETORNO=\"E\"") != -1) || (e.toString().indexOf("RETORNO=-E-") != -1)))
                    sSalida = "";
                if (!bAlertNAI && ((e.toString().indexOf("DruidaConectorException") != -1) || (e.toString().indexOf("RETORNO=\"I\"") != -1) || (e.toString().indexOf("RETORNO=-I-") != -1)))
                    sSalida = "";

                String sContent = "[]";
                // sComponente is the token of the item that failed, or the raw parameter if the
                // failure came before the loop.
                if (sComponente.equals("TEXT") || sComponente.equals("VAR"))
                    sContent = "['']";

                // Cuts everything up to the named connector exception plus the one character after
                // it, so "x DruidaConectorException: fallo" becomes " fallo". Only the first name
                // matched in this order is cut.
                if(sSalida.indexOf("DruidaConectorException") != -1)
                    sSalida = sSalida.substring(sSalida.indexOf("DruidaConectorException") + (new String("DruidaConectorException")).length() + 1);
                else if(sSalida.indexOf("DruidaConectorNAEException") != -1)
                    sSalida = sSalida.substring(sSalida.indexOf("DruidaConectorNAEException") + (new String("DruidaConectorNAEException")).length() + 1);
                else if(sSalida.indexOf("DruidaConectorNAFException") != -1)
                    sSalida = sSalida.substring(sSalida.indexOf("DruidaConectorNAFException") + (new String("DruidaConectorNAFException")).length() + 1);

                String sACambiar = "\\";
                sContent = DruidaUtils.drd30_Reemplazar(sContent, sACambiar, "#cambio1#");
                sACambiar = "#cambio1#";
                String sPorCambio = "\\\\";
                sContent = DruidaUtils.drd30_Reemplazar(sContent, sACambiar, sPorCambio);

                // A null document makes crearElementoJS use getXML(), which is the empty document
                // created above.
                crearElementoJS(sTipo, sSalida, sComponente, sNombre, sContent, null);
                if (Contexto.getTrazasEnCalienteDesa()) {
                    Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "F", "-", "S", "EX2");
                    ma.setTipoTraza("DES");
                    Marcador.addMarca(ma);
                }
            }

            if (Contexto.getTrazasEnCalienteDesa()) {
                Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "F", "-", "S", "Invoca a paginador m\u00faltiple");
                ma.setTipoTraza("DES");
                Marcador.addMarca(ma);
            }
        }

        if (Contexto.getTrazasEnCalienteDesa()) {
            Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "F", "-", "S", "M\u00e9todo ejecucion");
            ma.setTipoTraza("DES");
            Marcador.addMarca(ma);
        }
    }

    /**
     * Returns the text appended by setError since ejecucion last emptied it.
     */
    public String getError() {
        return strErrorGlobal.toString();
    }

    public String getErrorActual() {
        return strErrAc;
    }

    /**
     * Checks the paginador's message and sends either its row set or the error to the target. The
     * message is filtered by colon, quotes and line breaks as in ejecucion. A stop condition is
     * thrown and caught below, where it is answered with empty data. Returns the same oDocumento
     * that crearElementoJS may have appended to.
     */
    public Document getHTML(paginador ePAG, String sComponente, String sNombre, Document oDocumento) throws Exception {
        if (Contexto.getTrazasEnCalienteDesa()) {
            Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "I", "-", "S", "M\u00e9todo getHTML");
            ma.setTipoTraza("DES");
            Marcador.addMarca(ma);
        }

        try {
            String sSalida = ePAG.getMsgError();
            if (sSalida.indexOf(":") != -1)
                sSalida = sSalida.substring(sSalida.indexOf(":") + 1);
            sSalida = sSalida.replace('\'', '\"').replace('\"', '-').replace('\r', ' ').replace('\n', ' ');

            if (ePAG.getMsgError().length() > 0) {
                if  (ePAG.getMsgError().indexOf("RETORNO=-F-") != -1 || ePAG.getMsgError().indexOf("RETORNO=\"F\"") != -1) {
                    throw new Exception(sSalida);
                }
                if (bParaNAE && (ePAG.getMsgError().indexOf("RETORNO=-E-") != -1 || ePAG.getMsgError().indexOf("RETORNO=\"E\"") != -1)) {
                    throw new Exception(sSalida);
                }
                // These alert tests run before the DruidaConectorException stop test. With
                // bAlertNAI false and bParaNAI true, the exception is thrown with an empty
                // message; its toString is "java.lang.Exception: ", and the catch turns that into
                // a single space.
                if (!bAlertNAE && ((ePAG.getMsgError().indexOf("DruidaConectorNAEException") != -1) || (ePAG.getMsgError().indexOf("RETORNO=\"E\"") != -1) || (ePAG.getMsgError().indexOf("RETORNO=-E-") != -1))) {
                    sSalida = "";
                }
                if (!bAlertNAI && ((ePAG.getMsgError().indexOf("DruidaConectorException") != -1) || (ePAG.getMsgError().indexOf("RETORNO=\"I\"") != -1) || (ePAG.getMsgError().indexOf("RETORNO=-I-") != -1))) {
                    sSalida = "";
                }
                if (bParaNAI && ((ePAG.getMsgError().indexOf("DruidaConectorException") != -1))) {
                    throw new Exception(sSalida);
                }
            }

            // No stop condition matched: the row set is sent as is, with the filtered message as
            // error text, which may be empty.
            String sContent = ePAG.getRowSet();
            crearElementoJS(this.getRequest().getParameter("tipoAsignar"), sSalida, sComponente, sNombre, sContent, oDocumento);
        } catch (Exception e) {
            // The caught text is filtered again, but the alert flags are not applied here.
            String sSalida = e.toString();
            if (sSalida.indexOf(":") != -1)
                sSalida = sSalida.substring(sSalida.indexOf(":") + 1);
            sSalida = sSalida.replace('\'', '\"').replace('\"', '-').replace('\r', ' ').replace('\n', ' ');
            String sContent = "[]";
            if (sComponente.equals("TEXT") || sComponente.equals("VAR"))
                sContent = "['']";

            String sACambiar = "\\";
            sContent = DruidaUtils.drd30_Reemplazar(sContent, sACambiar, "#cambio1#");
            sACambiar = "#cambio1#";
            String sPorCambio = "\\\\";
            sContent = DruidaUtils.drd30_Reemplazar(sContent, sACambiar, sPorCambio);

            crearElementoJS(this.getRequest().getParameter("tipoAsignar"), sSalida, sComponente, sNombre, sContent, oDocumento);
        }

        if (Contexto.getTrazasEnCalienteDesa()) {
            Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "F", "-", "S", "M\u00e9todo getHTML");
            ma.setTipoTraza("DES");
            Marcador.addMarca(ma);
        }

        return oDocumento;
    }

    /**
     * Sends the collected item vectors as one answer together with the accumulated global error
     * text. Vector.toString joins elements with ", " inside brackets, so two items give [['LISTA',
     * 'n1', rows1], ['TEXT', 'n2', rows2]], with each row set inserted as getRowSet returned it.
     */
    public Document getHTMLVector(Vector vector, Document oDocumento) throws Exception {
        if (Contexto.getTrazasEnCalienteDesa()) {
            Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "I", "-", "S", "M\u00e9todo getHTMLVector");
            ma.setTipoTraza("DES");
            Marcador.addMarca(ma);
        }

        try {
            String sSalida = getError();
            if (sSalida.indexOf(":") != -1)
                sSalida = sSalida.substring(sSalida.indexOf(":") + 1);
            sSalida = sSalida.replace('\'', '\"').replace('\"', '-').replace('\r', ' ').replace('\n', ' ');
            String sContent = vector.toString();

            // A null component and name make crearElementoJS pass the vector text straight to
            // d3canal without wrapping it again.
            crearElementoJS(this.getRequest().getParameter("tipoAsignar"), sSalida, null, null, sContent, oDocumento);
        } catch (Exception e) {
            String sSalida = e.toString();
            if (sSalida.indexOf(":") != -1)
                sSalida = sSalida.substring(sSalida.indexOf(":") + 1);
            sSalida = sSalida.replace('\'', '\"').replace('\"', '-').replace('\r', ' ').replace('\n', ' ');

            crearElementoJS(this.getRequest().getParameter("tipoAsignar"), sSalida, null, null, "[]", oDocumento);
        }

        if (Contexto.getTrazasEnCalienteDesa()) {
            Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "F", "-", "S", "M\u00e9todo getHTMLVector");
            ma.setTipoTraza("DES");
            Marcador.addMarca(ma);
        }

        // With data tracing on, the finished document is printed and its CDATA wrapper removed so
        // the script reads directly in the log; it is logged as a DAT mark only when development
        // tracing is on too.
        if (Contexto.getTrazasEnCalienteDat()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            Contexto.getParser().imprimirDocumento(oDocumento, bos);

            String sXML = bos.toString();
            String sCaD = "<JAVASCRIPT><![CDATA[";
            String sCsD = "<JAVASCRIPT>";
            sXML = DruidaUtils.drd30_Reemplazar(sXML, sCaD, sCsD);
            sCaD = "]]></JAVASCRIPT>";
            sCsD = "</JAVASCRIPT>";
            sXML = DruidaUtils.drd30_Reemplazar(sXML, sCaD, sCsD);

            if (Contexto.getTrazasEnCalienteDesa()) {
                Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "CN", "", "--", "-", "S", sXML);
                ma.setTipoTraza("DAT");
                Marcador.addMarca(ma);
            }
        }

        return oDocumento;
    }

    /**
     * Returns ['component', 'name', rowset] for one item, records the raw message in strErrAc and
     * appends the filtered text to the global error buffer. A stop condition is thrown inside the
     * try and caught below, which writes an error element and returns the still empty vector.
     */
    public Vector getVector(paginador ePAG, String sComponente, String sNombre, Document oDocumento) throws Exception {
        if (Contexto.getTrazasEnCalienteDesa()) {
            Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "I", "-", "S", "M\u00e9todo getVector");
            ma.setTipoTraza("DES");
            Marcador.addMarca(ma);
        }

        Vector vErrores = new Vector();

        try {
            String sSalida = ePAG.getMsgError();
            this.setErrorActual(ePAG.getMsgError());
            if (sSalida.indexOf(":") != -1)
                sSalida = sSalida.substring(sSalida.indexOf(":") + 1);
            sSalida = sSalida.replace('\'', '\"').replace('\"', '-').replace('\r', ' ').replace('\n', ' ');

            // Unlike getHTML, this is one else-if chain: the first matching test decides, and
            // blanking is reached only when no stop test matched.
            if  (ePAG.getMsgError().indexOf("RETORNO=-F-") != -1 || ePAG.getMsgError().indexOf("RETORNO=\"F\"") != -1) {
                throw new Exception(sSalida);
            } else if (bParaNAE && (ePAG.getMsgError().indexOf("RETORNO=-E-") != -1 || ePAG.getMsgError().indexOf("RETORNO=\"E\"") != -1)) {
                throw new Exception(sSalida);
            } else if (bParaNAI && ((ePAG.getMsgError().indexOf("DruidaConectorException") != -1))) {
                throw new Exception(sSalida);
            } else if (!bAlertNAE && ((ePAG.getMsgError().indexOf("DruidaConectorNAEException") != -1) || (ePAG.getMsgError().indexOf("RETORNO=\"E\"") != -1) || (ePAG.getMsgError().indexOf("RETORNO=-E-") != -1))) {
                sSalida = "";
            } else if (!bAlertNAI && ((ePAG.getMsgError().indexOf("DruidaConectorException") != -1) || (ePAG.getMsgError().indexOf("RETORNO=\"I\"") != -1) || (ePAG.getMsgError().indexOf("RETORNO=-I-") != -1))) {
                sSalida = "";
            }

            // Appends, so the messages of every successful item pile up in strErrorGlobal;
            // getHTMLVector sends the text once.
            setError(sSalida);

            // Component and name are escaped and wrapped in single quotes here, so Vector.toString
            // later yields JavaScript string literals.
            String sAComp = new StringBuffer("'").append(escaparCadenaJS(sComponente)).append("'").toString();
            vErrores.addElement(sAComp);

            sAComp = new StringBuffer("'").append(escaparCadenaJS(sNombre)).append("'").toString();
            vErrores.addElement(sAComp);

            vErrores.addElement(ePAG.getRowSet());

        } catch (Exception e) {
            String sSalida = e.toString();
            if (sSalida.indexOf(":") != -1)
                sSalida = sSalida.substring(sSalida.indexOf(":") + 1);
            // Here single quotes become double quotes and nothing else is replaced.
            sSalida = sSalida.replace('\'', '\"');
            String sContent = "[]";
            if (sComponente.equals("TEXT") || sComponente.equals("VAR"))
                sContent = "['']";

            String sACambiar = "\\";
            sContent = DruidaUtils.drd30_Reemplazar(sContent, sACambiar, "#cambio1#");
            sACambiar = "#cambio1#";
            String sPorCambio = "\\\\";
            sContent = DruidaUtils.drd30_Reemplazar(sContent, sACambiar, sPorCambio);

            // Outside AJAX this element goes into the current document, which ejecucion then
            // replaces with a new one.
            crearElementoJS(this.getRequest().getParameter("tipoAsignar"), sSalida, sComponente, sNombre, sContent, oDocumento);
        }

        if (Contexto.getTrazasEnCalienteDesa()) {
            Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "F", "-", "S", "M\u00e9todo getVector");
            ma.setTipoTraza("DES");
            Marcador.addMarca(ma);
        }

        return vErrores;
    }

    /**
     * Prepares for ejecucion: calls setParsear, turns on render mode when tipoAsignar trims to
     * AJAX, and creates the empty document that the single path later writes into.
     */
    public void inicio() throws Exception {
        if (Contexto.getTrazasEnCalienteDesa()) {
            Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "I", "-", "S", "M\u00e9todo Inicio");
            ma.setTipoTraza("DES");
            Marcador.addMarca(ma);
        }

        setParsear();
        if((this.getRequest().getParameter("tipoAsignar") != null) && (this.getRequest().getParameter("tipoAsignar").trim().equals("AJAX")))
            esDruidaRender(true);
        setXML(Contexto.getParser().crearDocumento());

        if (Contexto.getTrazasEnCalienteDesa()) {
            Marca ma = new Marca(new Date(), this.getAl(), this.getRequest(),  this.getRequest().getRemoteHost(), "BA", "ObjetoCanal", "F", "-", "S", "M\u00e9todo Inicio");
            ma.setTipoTraza("DES");
            Marcador.addMarca(ma);
        }
    }

    /**
     * Replaces each ${CONECTOR<n>.<campo>} in sCampo with that field's value from the paginador
     * cached for item n. Example: id=${CONECTOR0.CODIGO} looks up CONECTOR0 in oMapC and gets its
     * cache key. It then asks that paginador's connector for valor("CODIGO") and returns id=
     * followed by the value. An index with no entry, or with no cached paginador, throws an
     * exception naming the field and the CONECTOR key.
     */
    private String normaliza(String sCampo, HashMap oMapC, HashMap oMap, String sComponente) throws Exception {
        String sCS  = sCampo;
        String sPCj = "${CONECTOR";
        String sPCp = ".";
        String sPFj = "}";

        DruidaTokenizer dtTODO = new DruidaTokenizer(sCS, sPCj);
        int nTOD = dtTODO.countTokens();
        int nSPCj = sPCj.length();

        for (int i = 0; i < nTOD; i++) {
            int nPos1 = sCS.indexOf(sPCj);

            if(nPos1 != -1) {
                String sNI = (String) sCS.substring(0, nPos1);
                String sCS1 = (String) sCS.substring(nPos1 + nSPCj);

                // The index ends at the first '.' after the marker and the field ends at the first
                // '}', so an index cannot contain '.' and a field name cannot contain '}'.
                int nPos1p = sCS1.indexOf(sPCp);
                String sCONEC = (String) sCS1.substring(0, nPos1p);
                String sCONECa = new StringBuffer("CONECTOR").append(sCONEC).toString();
                String sCONECv = (String) oMapC.get(sCONECa);

                int nPos1j = sCS1.indexOf(sPFj);
                String sCAMPO = (String) sCS1.substring(nPos1p + 1, nPos1j);
                paginador ePAGN = null;

                if(sCONECv != null && oMap.get(sCONECv) != null && (ePAGN = (paginador) oMap.get(sCONECv)) != null) {
                    String sValor = ePAGN.getConector().valor(sCAMPO);
                    // Text after the closing brace is kept, so several markers in one control are
                    // resolved one per pass, left to right; passes that find no marker do nothing.
                    sCS1 = (String) sCS1.substring(nPos1j + 1);
                    sCS = new StringBuffer(sNI).append(sValor).append(sCS1).toString();
                } else
                    throw new Exception(new StringBuffer("No se han encontrado valores para el CAMPO ").append(sCAMPO).append(" del conector ").append(sCONECa).toString());
            }
        }
        return sCS;
    }

    public void setError(String sError) {
        strErrorGlobal.append(sError);
    }

    public void setErrorActual(String sError) {
        strErrAc = sError;
    }

    private static String escaparCadenaJS(String sValor) {
        if (sValor == null)
            return null;
        StringBuffer sb = new StringBuffer(sValor.length());
        for (int i = 0; i < sValor.length(); i++) {
            char c = sValor.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\r': sb.append("\\r"); break;
                case '\n': sb.append("\\n"); break;
                case '<': sb.append("\\u003C"); break;
                case '>': sb.append("\\u003E"); break;
                case '&': sb.append("\\u0026"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}//endclass
