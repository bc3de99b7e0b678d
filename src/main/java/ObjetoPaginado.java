/*
 * Serves one page of a paginated result. inicio records the al value and the connector parameter,
 * asks for parsing and switches AJAX requests to render mode. ejecucion starts from an empty
 * parsed document and hands it, with the paginado_* request parameters, to a paginador, which it
 * runs. It then returns a compact Render string to AJAX callers, or replaces the XML with the
 * paginador's HTML. Timing traces bracket each numbered stage when architecture tracing is on, and
 * the output document is traced when data tracing is on.
 */
import es.calteto.druida.Contexto;
import es.calteto.druida.DruidaBase;
import es.calteto.druida.util.DruidaUtils;
import es.calteto.druida.util.Marca;
import es.calteto.druida.util.Marcador;
import es.calteto.druida.util.paginador;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import javax.servlet.ServletRequest;

import org.w3c.dom.Document;

public class ObjetoPaginado extends DruidaBase {
    /**
     * Copy of getAl(), taken in inicio and used as the al of the architecture traces; it stays
     * empty until inicio runs.
     */
    private String al = "";

    /**
     * Value of the paginado_conector request parameter, read in inicio.
     */
    private String servicio = "";

    public ObjetoPaginado() {
    }

    /**
     * Each stage is bracketed by a start (I) and an end (F) trace carrying the stage number, and
     * each start trace uses the date captured just before it.
     */
    public void ejecucion() throws Exception {
        Date IS = new Date();
        if (Contexto.getTrazasEnCalienteArq()) {
            Marcador.addMarca(new Marca(IS, al, getRequest(), ((ServletRequest)getRequest()).getRemoteHost(), "2", "2",
                                        "ObjetoPaginado", "I", "S", "", ""));
        }

        // The paginador reads the document through getXML(), so setXML must run before it is
        // built.
        Document documentoGlobal = getParser().crearDocumento();

        if (Contexto.getTrazasEnCalienteArq()) {
            Marcador.addMarca(new Marca((new Date()), al, getRequest(), ((ServletRequest)getRequest()).getRemoteHost(), "2", "2",
                                        "ObjetoPaginado", "F", "S", "", ""));
        }

        setXML(documentoGlobal);

        // Stage 3 times building the paginador, which takes the connector, name, control, index
        // and rowset identifiers straight from the paginado_* request parameters; a missing
        // parameter arrives as null.
        Date IS2 = new Date();
        if (Contexto.getTrazasEnCalienteArq()) {
            Marcador.addMarca(new Marca(IS2, al, getRequest(), ((ServletRequest)getRequest()).getRemoteHost(), "3", "3",
                                        "ObjetoPaginado", "I", "S", "", ""));
        }

        //      Creamos el objeto paginado     
        paginador pg =
            new paginador(getAl(), ((ServletRequest)getRequest()).getParameter("paginado_conector"), getRequest(),
                          ((ServletRequest)getRequest()).getParameter("paginado_nombre"), getXML(),
                          ((ServletRequest)getRequest()).getParameter("paginado_control"),
                          ((ServletRequest)getRequest()).getParameter("paginado_indice"),
                          ((ServletRequest)getRequest()).getParameter("paginado_idrowset"));

        if (Contexto.getTrazasEnCalienteArq()) {
            Marcador.addMarca(new Marca((new Date()), al, getRequest(), ((ServletRequest)getRequest()).getRemoteHost(), "3", "3",
                                        "ObjetoPaginado", "F", "S", "", ""));
        }

        // Stage 4 covers only lanzaPaginador; the results are read afterwards through getHayMas,
        // getIndice, getRowSet and getHTML.
        Date IS3 = new Date();
        if (Contexto.getTrazasEnCalienteArq()) {
            Marcador.addMarca(new Marca(IS3, al, getRequest(), ((ServletRequest)getRequest()).getRemoteHost(), "4", "4",
                                        "ObjetoPaginado", "I", "S", "", ""));
        }

        //      lanzamos el paginador
        pg.lanzaPaginador(getAl());

        if (Contexto.getTrazasEnCalienteArq()) {
            Marcador.addMarca(new Marca((new Date()), al, getRequest(), ((ServletRequest)getRequest()).getRemoteHost(), "4", "4",
                                        "ObjetoPaginado", "F", "S", "", ""));
        }

        IS3 = new Date();

        // Only a tipoAsignar equal to AJAX after trimming, matched case-sensitively, takes this
        // branch; inicio uses the same test to turn on render mode.
        if (((ServletRequest)getRequest()).getParameter("tipoAsignar") != null &&
            ((String)((ServletRequest)getRequest()).getParameter("tipoAsignar")).trim().equals("AJAX")) {
            try {
                // The render has the form Render:[last,'index',rowset,'name'], where last is the
                // negation of getHayMas. For example, no more rows, index 20 and nombrePaginado
                // "lista" give Render:[true,'20',<rowset>,'lista']; only the name is escaped.
                setRender(new StringBuffer("Render:[").append(!pg.getHayMas()).append(",'").append(pg.getIndice()).append("',").append(pg.getRowSet()).append(",'").append(escaparCadenaJs(((ServletRequest)getRequest()).getParameter("nombrePaginado"))).append("']").toString());
            } catch (Exception xx) {

                // A failure while building the render is reported as "Render:" followed by the
                // exception message with single quotes removed, so the client still receives a
                // render.
                setRender(new StringBuffer("Render:").append(DruidaUtils.drd30_Reemplazar(xx.getMessage(), "'",
                                                                                          "")).toString());
            }
        } else {

            // Non-AJAX requests replace the XML document with the paginador's HTML.
            setXML(pg.getHTML());

            if (Contexto.getTrazasEnCalienteDat()) {
                //          trazas si es necesario
                boolean tipoTrazaCorreccion = true;
                String separador = "<JAVASCRIPT><![CDATA[";
                String separador2 = "]]></JAVASCRIPT>";
                String datosCorre = "";

                // The document is printed into memory so its text can go into the trace.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                BufferedOutputStream bufOut = new BufferedOutputStream(out);
                getParser().imprimirDocumento(getXML(), out);

                if (tipoTrazaCorreccion) {
                    // The CDATA wrappers of JAVASCRIPT blocks are removed, leaving their contents
                    // bare between the tags in the traced text.
                    datosCorre = out.toString();
                    // Se quitan los bloques CDATA de JAVASCRIPT para la traza
                    datosCorre = DruidaUtils.drd30_Reemplazar(datosCorre, separador, "<JAVASCRIPT>");

                    datosCorre = DruidaUtils.drd30_Reemplazar(datosCorre, separador2, "</JAVASCRIPT>");
                }

                Marca m = new Marca(new Date(), getAl(), getRequest(), ((ServletRequest)getRequest()).getRemoteHost(), "PG", "", "--",
                                    "-", "S", datosCorre);

                // Recorded as a DAT trace with marker PG, carrying the whole output document.
                m.setTipoTraza("DAT");
                Marcador.addMarca(m);

            }
        }


        // The closing trace of stage 5 marks the end of ejecucion.
        if (Contexto.getTrazasEnCalienteArq()) {
            Marcador.addMarca(new Marca((new Date()), al, getRequest(), ((ServletRequest)getRequest()).getRemoteHost(), "5", "5",
                                        "ObjetoPaginado", "F", "S", "", ""));
        }
    }

    private static String escaparCadenaJs(String valor) {
        if (valor == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(valor.length());
        for (int i = 0; i < valor.length(); i++) {
            char c = valor.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' ||
                c == '-' || c == '.') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    /**
     * Runs the setup that ejecucion depends on: it stores al for the traces, reads the connector
     * parameter and requests parsing, all under the stage 1 traces.
     */
    public void inicio() throws Exception {

        Date IS = new Date();

        al = getAl();
        servicio = ((ServletRequest)getRequest()).getParameter("paginado_conector");
        if (Contexto.getTrazasEnCalienteArq()) {
            Marcador.addMarca(new Marca(IS, al, getRequest(), ((ServletRequest)getRequest()).getRemoteHost(), "1", "1",
                                        "ObjetoPaginado", "I", "S", "", ""));
        }

        setParsear();

        if (((ServletRequest)getRequest()).getParameter("tipoAsignar") != null &&
            ((String)((ServletRequest)getRequest()).getParameter("tipoAsignar")).trim().equals("AJAX")) {
            // AJAX requests are switched to render output here, and ejecucion then fills that
            // render with the Render string.
            esDruidaRender(true);
        }

        if (Contexto.getTrazasEnCalienteArq()) {
            Marcador.addMarca(new Marca(IS, al, getRequest(), ((ServletRequest)getRequest()).getRemoteHost(), "1", "1",
                                        "ObjetoPaginado", "F", "S", "", ""));
        }
    }

}
