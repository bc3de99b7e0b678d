/*
 * Holds the application's configuration and runtime switches in static state shared by the whole
 * process. A constructor reads named variables from a configuration file into a static map, and
 * getPropiedad reads that map by dotted keys. inicializa performs that load lazily on first use
 * and also installs the XML parser. Around this the class keeps trace flags and a page cache that
 * renders registered URLs to per-user HTML files through the parser's XSL transform. It also runs
 * a "tapones" recording mode, driven by a saver.flag file under HOT.LOGS, that appends request
 * traces to per-URL simulator XML files. Nearly every field is static, so a value set through any
 * setter is seen by every caller.
 */
package es.calteto.druida;

import es.calteto.druida.base.DruidaConstructor;
import es.calteto.druida.contexto.PropiedadesContexto;
import es.calteto.druida.dom.DruidaNavegador;
import es.calteto.druida.parser.ParserBase;
import es.calteto.druida.util.Marca;
import es.calteto.druida.util.Marcador;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * La clase <code>Contexto</code> obtiene los valores de la configuración de la aplicación. En el constructor indicar el fichero de configuración.
 *
 */
public class Contexto {

    /**
     * The shared configuration map, keyed by dotted names such as "HOT.LOGS"; it stays null until
     * the first load, and each constructor call replaces it for the whole process.
     */
    private static HashMap variables = null;

    /**
     * Instance helper that the constructor uses to read the variables; it is the only field that
     * isn't static.
     */
    private PropiedadesContexto prop = new PropiedadesContexto();

    private static String variableNoExiste = ": La variable no está definida para su lectura inicial";

    private static String variablesNulas = "No existen variables leidas";

    private static String vInVacio = "El vector de entrada con el nombre de las variables está vacio";

    private static boolean trazasCal = false; // flag para las trazas en caliente

    private static boolean trazasCalArq = false; // flag para las trazas de arquitectura

    private static boolean trazasCalNavegacion = false; // flag para las trazas de navegacion

    private static boolean trazasCalDesa = false; // flag para las trazas de desarrollo

    private static boolean trazasCalDesaAplic = false; // flag para las trazas de desarrollo de aplicacion

    private static boolean trazasCalDat = false; // flag para las trazas de DAT

    private static boolean trazasCalParam = false; // flag para las trazas de los parametros

    private static boolean trazasCalPila = false; // flag para la visualización de la pila de llamadas

    private static boolean trazasCalJS = false; // flag para las trazas de javascript

    private static boolean trazasCalTiempos = false; // flag para las trazas de control de tiempo

    private static boolean trazasCalLauncher = false; // flag para las trazas del launcher

    private static boolean trazasCalPaginas = false; // flag para las trazas de las páginas

    private static boolean trazasCalPesos = false; // flag para las trazas de los pesos del árbol de llamadas

    private static boolean trazasCalUsuario = false; // flag para las trazas por usuario

    private static String strTrazasCalUsuario = null; // usuario para el que se sacan trazas

    private static boolean _donRemotos = false;

    /**
     * Doubles as a computed marker for getDONExterno: null means DON.REMOTO has not been read yet,
     * and any non-null value means _donRemotos already holds the answer.
     */
    private static String _donRemotosFlag = null;

    private static boolean trazasTaponesGrabar = false; // flag para el control de tapones de grabar

    private static boolean trazasTaponesEjecutar = false; // flag para el control de tapones de ejecutar

    /**
     * compruebaFicheroSimulador re-reads this from the first line of saver.flag each time it finds
     * that file, so the file's content overrides what setUsuarioTapones stored.
     */
    private static String strUsuarioTapones = null; // Usuario que está haciendo los tapones

    /**
     * URLs registered with addACachear, each mapped to the marker "CACHE"; seDebeCachear answers
     * true only for these.
     */
    private static HashMap hACachear = new HashMap();

    /**
     * Pages already rendered, keyed as user#url#perfil#id with the value "CACHE"; cacheaPagina and
     * yaEstaCacheado must build this key the same way.
     */
    private static HashMap hCacheados = new HashMap();

    private static String _bGestionError = null;

    /**
     * Besides being the parser that every XML step uses, a null here is what makes inicializa load
     * the configuration, so setParser(null) causes the next getPropiedad call to reload it.
     */
    private static ParserBase oParser = null;

    // ATRIBUTOS PARA LAS REDES DE PETRI
    private static boolean bHayPetri = false;

    // ATRIBUTOS PARA LAS NAVEGACIONES
    private static String strNavegacion = null;

    private static String strObjetoNavegacion = null;

    private static DruidaNavegador oNavegacion = null;

    /**
     * setbPermisoDefecto mirrors this value into oNavegacion when a navigator exists; a navigator
     * installed later through setNavegacion or setoNavegacion doesn't receive it from here.
     */
    private static boolean bPermisoDefecto = true;

    // Necesitamos saber el nombre del servlet
    private static String AppServlet = null;

    private static String strDruidaDocRoot = null; // El path completo para las imagenes del PDF

    // Ficheros de traza
    private static String objectname = null;

    /**
     * setTrazas sets this together with objectname; desactivarTrazas clears only trz, so
     * getPathTrazas still returns the path.
     */
    private static String pathtrazas = null;

    private static boolean trz = false;

    /**
     * Holds the full class name built by setTheParser, which the constructor hands to
     * getObjetoParser; it is null until setTheParser runs.
     */
    private static String theParser = null;

    private static File fx = null;

    private static boolean _NACabeceraExterna = false;

    /* Este es el constructor que lee todo el fichero de configuración. */
    public Contexto(String tipo, Vector vIn, String archivo) throws Exception {
        String sEntorno = new String();
        // The value "Propiedades" is translated to the environment name "iplanet"; any other tipo
        // is passed through unchanged as the environment name.
        if (tipo.equals("Propiedades"))
            sEntorno = "iplanet";
        else
            sEntorno = tipo;
        // Replaces the static map for every caller, not just for this instance.
        variables = prop.getVariables(sEntorno, vIn, archivo);

        // Si no se han leido las variables del GUI, se dejan vacias
        if (!variables.containsKey("XML.GUI")) {
            variables.put("XML.GUI", "");
            variables.put("XML.DAT", "");
        }

        // Installs the parser named by theParser; if that class can't be built, getObjetoParser
        // returns null and the parser becomes null.
        setParser(getObjetoParser(getTheParser()));

        if (variables.isEmpty())
            throw new Exception(variablesNulas);
    }

    /* Añadimos una página para la cache */
    public static void addACachear(String url) throws Exception {
        // Only registers the URL; nothing is rendered until cacheaPagina is called for it.
        // Registering the same URL twice has no further effect.
        hACachear.put(url, "CACHE");
    }

    /* Guardamos en la cache la página que queramos. Si no tenemos esta página declarada, no hacemos nada. */
    public static synchronized void cacheaPagina(String url, Document doc, String user, DruidaNavegador navegador, HttpServletRequest request, String sPerfil, String id) throws Exception {
        // Primero obtenemos algunas cosas necesarias
        String perfil = null;
        // A null profile is stored under the name "Perfil", in both the key and the file name.
        if (sPerfil != null) {
            perfil = sPerfil;
        } else {
            perfil = "Perfil";
        }

        // Example: user "u1", url "inicio", no profile and no id give the key "u1#inicio#Perfil#";
        // yaEstaCacheado builds the same string.
        String key = user + "#" + url + "#" + perfil + "#" + (id == null ? "" : id);

        // Comprobamos si se debe cachear
        if (seDebeCachear(url)) {
            // The cache directory comes from PAGINAS.CACHE; if that key is missing, getPropiedad
            // throws.
            String directorio = getPropiedad("PAGINAS", "CACHE");

            // Comprobamos si ya está cacheado
            if ((hCacheados.get(key) != null) && (((String) hCacheados.get(key)).equals("CACHE"))) {
                // Está cacheado para este usuario. Comprobamos el estado del fichero
                String fichero = directorio + File.separator + user + "-" + perfil + "-" + url + "-" + (id == null ? "" : id) + ".html";
                // The name matches what generaFicheroSimple writes, for example
                // <dir>/u1-Perfil-inicio-.html; ficheroEnDirectorio throws if the pieces lead
                // outside the directory.
                File oFichero = ficheroEnDirectorio(directorio, fichero);
                // An entry in hCacheados alone isn't relied on: if the HTML file is no longer on
                // disk, the page is rendered again.
                if (!oFichero.exists()) {
                    // Se ha borrado, hay que cachearlo nuevo
                    generaFicheros(directorio, user, url, navegador, request, perfil, doc, id);
                    hCacheados.put(key, "CACHE");
                }
            } else {
                // First time for this key: the page is rendered and then recorded, so a render
                // that throws leaves the key unrecorded and the next call tries again.
                generaFicheros(directorio, user, url, navegador, request, perfil, doc, id);
                // Esto se cachea
                hCacheados.put(key, "CACHE");
            }
        }
    }

    /**
     * Checks that fichero resolves inside directorio by comparing canonical paths, so ".."
     * segments and links are resolved first. Example: directorio "/c" and fichero
     * "/c/../etc/x.html" canonicalise to "/c/" and "/etc/x.html", which fails the prefix test and
     * throws IOException.
     */
    private static File ficheroEnDirectorio(String directorio, String fichero) throws IOException {
        String base = new File(directorio + File.separator).getCanonicalPath();
        // The trailing separator stops a sibling such as "/c2/x.html" from passing a prefix test
        // against "/c".
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        File oFichero = new File(fichero);
        if (!oFichero.getCanonicalPath().startsWith(base))
            throw new IOException("Fichero fuera del directorio: " + fichero);
        return oFichero;
    }

    /**
     * Brings the recording state into line with the saver.flag file under HOT.LOGS. With borrar
     * set it only deletes the flag. Otherwise, if the flag exists, it switches recording on, loads
     * the user from the file's first line and creates simulador.xml once. Every exception,
     * including a missing HOT.LOGS key, is swallowed, so callers get no error and the state
     * reflects whatever steps completed.
     */
    private static synchronized void compruebaFicheroSimulador(boolean borrar, HttpServletRequest request) {
        try {
            boolean creado = false;
            // Desa traces only mark progress and don't change behaviour.
            if (getTrazasEnCalienteDesa()) {
                Marca mPun = new Marca(new java.util.Date(), "", null, "", "SR", "Contexto", "I", "-", "S", "compruebaFicheroSimulador=" + borrar);
                mPun.setTipoTraza("DES");
                Marcador.addMarca(mPun);
            }
            if (borrar) {
                // Dejamos de verlo, borramos fichero flag
                File oFichero = new File(getPropiedad("HOT", "LOGS") + File.separator + "saver.flag");
                // delete just returns false when the file isn't there.
                oFichero.delete();
            } else {
                // Comprobamos si existe el fichero de tapones
                if (getTrazasEnCalienteDesa()) {
                    Marca mPun = new Marca(new java.util.Date(), "", null, "", "SR", "Contexto", "I", "-", "S", "Comprobamos si existe el fichero");
                    mPun.setTipoTraza("DES");
                    Marcador.addMarca(mPun);
                }
                File oFichero = new File(getPropiedad("HOT", "LOGS") + File.separator + "saver.flag");
                // An absent flag file never switches recording off here; only
                // setTaponesGrabar(false) and eliminarFicheroSimulador clear it.
                if (oFichero.exists()) {
                    // Obtenemos el valor del flag
                    trazasTaponesGrabar = true;
                    FileReader oReader = new FileReader(oFichero);
                    BufferedReader bReader = new BufferedReader(oReader);
                    if (getTrazasEnCalienteDesa()) {
                        Marca mPun = new Marca(new java.util.Date(), "", null, "", "SR", "Contexto", "I", "-", "S", "Usuario tapones");
                        mPun.setTipoTraza("DES");
                        Marcador.addMarca(mPun);
                    }
                    // readLine drops the line terminator and returns null for an empty file. When
                    // simulador.xml still has to be created, the block below replaces that null
                    // with the remote user or "vacio".
                    strUsuarioTapones = bReader.readLine();
                    bReader.close();
                    if (getTrazasEnCalienteDesa()) {
                        Marca mPun = new Marca(new java.util.Date(), "", null, "", "SR", "Contexto", "I", "-", "S", strUsuarioTapones);
                        mPun.setTipoTraza("DES");
                        Marcador.addMarca(mPun);
                    }
                    // Comprobamos si existe el fichero simulador. Si no existe, lo creamos
                    File oFSim = new File(getPropiedad("HOT", "LOGS") + File.separator + "simulador.xml");
                    // The skeleton is written only once: an existing simulador.xml is left as it
                    // is, and nothing is written while no parser is installed.
                    if ((!oFSim.exists()) && (oParser != null))  {
                        if (getTrazasEnCalienteDesa()) {
                            Marca mPun = new Marca(new java.util.Date(), "", null, "", "SR", "Contexto", "I", "-", "S", "-No existe-");
                            mPun.setTipoTraza("DES");
                            Marcador.addMarca(mPun);
                        }
                        StringBuffer oStr = new StringBuffer("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
                        if (strUsuarioTapones == null) {
                            // Without a request the placeholder user "vacio" is used. With a
                            // request whose remote user is null, the user stays null and string
                            // concatenation writes it as the text "null".
                            strUsuarioTapones = (request!=null)?request.getRemoteUser():"vacio";
                            if (getTrazasEnCalienteDesa()) {
                                Marca mPun33 = new Marca(new java.util.Date(), "", null, "", "SR", "Contexto", "I", "-", "S", "Usuario Tapones2");
                                mPun33.setTipoTraza("DES");
                                Marcador.addMarca(mPun33);
                                Marca mPun34 = new Marca(new java.util.Date(), "", null, "", "SR", "Contexto", "I", "-", "S", strUsuarioTapones);
                                mPun34.setTipoTraza("DES");
                                Marcador.addMarca(mPun34);
                            }
                        }
                        // The skeleton root is a single SIMULADOR element carrying the recording
                        // user and exception="S".
                        oStr.append("<SIMULADOR usuario=\"" + strUsuarioTapones + "\" exception=\"S\"/>");

                        if (getTrazasEnCalienteDesa()) {
                            Marca mPun33 = new Marca(new java.util.Date(), "", null, "", "SR", "Contexto", "I", "-", "S", "Vamos a convertir");
                            mPun33.setTipoTraza("DES");
                            Marcador.addMarca(mPun33);
                        }

                        // convierte turns the string into a DOM, which imprimirDocumento then
                        // serialises into the file.
                        Document oDoc = oParser.convierte(oStr.toString());

                        if (getTrazasEnCalienteDesa()) {
                            Marca mPun33 = new Marca(new java.util.Date(), "", null, "", "SR", "Contexto", "I", "-", "S", "OK convertir");
                            mPun33.setTipoTraza("DES");
                            Marcador.addMarca(mPun33);
                        }

                        // Ahora lo ubicamos
                        FileOutputStream fos = new FileOutputStream(oFSim);

                        oParser.imprimirDocumento(oDoc, fos);

                        fos.flush();
                        fos.close();
                        fos = null;

                        if (getTrazasEnCalienteDesa()) {
                            Marca mPun33 = new Marca(new java.util.Date(), "", null, "", "SR", "Contexto", "I", "-", "S", "OK imprimir");
                            mPun33.setTipoTraza("DES");
                            Marcador.addMarca(mPun33);
                        }
                    }
                    if (getTrazasEnCalienteDesa()) {
                        Marca mPun33 = new Marca(new java.util.Date(), "", null, "", "SR", "Contexto", "I", "-", "S", strUsuarioTapones);
                        mPun33.setTipoTraza("DES");
                        Marcador.addMarca(mPun33);
                }
                } else {
                    if (getTrazasEnCalienteDesa()) {
                        Marca mPun33 = new Marca(new java.util.Date(), "", null, "", "SR", "Contexto", "I", "-", "S", "No existe");
                        mPun33.setTipoTraza("DES");
                        Marcador.addMarca(mPun33);
                }
            }
            }
            } catch (Exception ex) {
        }
    }

    /**
     * Clears only the on/off flag; objectname and pathtrazas keep the last values passed to
     * setTrazas.
     */
    public static void desactivarTrazas() {
        trz = false;
    }

    /**
     * Resets only the in-memory recording state and leaves saver.flag on disk. The next
     * getTaponesGrabar or getUsuarioTapones call re-checks that file, so recording comes back on
     * if the file still exists.
     */
    public static synchronized void eliminarFicheroSimulador() {
        strUsuarioTapones = null;
        trazasTaponesGrabar = false;
    }

    /* Genera un fichero simple. Valido para no recursivas */
    public static void generaFicheroSimple(String directorio, String user, String url, String perfil, HttpServletRequest request, DruidaNavegador navegador, Document doc, String id) throws Exception {
        // 1.- Clonamos el documento
        Document clon = oParser.crearDocumento();
        // The transformation works on a deep copy imported into a fresh document, so the
        // navigator's changes below land on the copy and not on the caller's doc.
        Element raiz = (Element) doc.getDocumentElement();
        clon.appendChild((Element) clon.importNode((Element) raiz.cloneNode(true), true)); /* Clon del DAT */

        // 2.- Ahora creamos el fichero
        String fichero = directorio + File.separator + user + "-" + perfil + "-" + url + "-" + (id == null ? "" : id) + ".html";
        if (getTrazasEnCalienteDesa()) {
            Marca mPun33 = new Marca(new java.util.Date(),"", null, "", "CT", "-", "I", "-", "S", "Generamos el fichero " + fichero);
            mPun33.setTipoTraza("DES");
            Marcador.addMarca(mPun33);
            }

        // Same directory check as in cacheaPagina; any old file is deleted before it is rewritten.
        File oFichero = ficheroEnDirectorio(directorio, fichero);
        oFichero.delete();
        FileOutputStream fos = new FileOutputStream(oFichero);
        HashMap hParametros = new HashMap();
        // These values reach the XSL as parameters: the browser's User-Agent header and two S/N
        // switches. The request must not be null here.
        hParametros.put("strNavegador", request.getHeader("User-Agent"));
        hParametros.put("pDinamico", "N");
        hParametros.put("pGeneroHTML", "S");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(baos);

        String gui = getPropiedad("XML", "GUI");
        if (gui == null)
            gui = "";
        String xmlgui = url + ".xml";

        // With a navigator, implementaAcciones adjusts the copy for this user and profile and may
        // return a different document, which then replaces clon.
        if (navegador != null)
            clon = navegador.implementaAcciones(user, perfil, clon);

        // The DOM is printed to bytes and then reloaded from text through carga, so the XSL step
        // below receives a freshly parsed input.
        oParser.imprimirDocumento(clon, baos);
        // Los bytes se leen con el juego de caracteres de la página, con el que se escribieron
        String codepage = getPropiedadNoException("CHARSET.CODEPAGE");
        // Falls back to ISO-8859-1 when there is no CHARSET.CODEPAGE entry; a charset name the JVM
        // doesn't know makes toString throw UnsupportedEncodingException.
        ByteArrayInputStream bais = oParser.carga(baos.toString(codepage == null ? "ISO-8859-1" : codepage));

        // The transform uses proyecto.xsl together with the XSL setting and writes its output
        // straight into the cache file through fos.
        oParser.parse(bais, getPropiedad("XSL"), "proyecto.xsl", fos, false, null, hParametros);
    }

    /* Este método generará tanto los ficheros necesario de la página y fragmentos */
    public static void generaFicheros(String directorio, String user, String url, DruidaNavegador navegador, HttpServletRequest request, String perfil, Document doc, String id) throws Exception {
        // The start ("I") and end ("F") architecture marks share this one Date.
        Date antes = new Date();
        if (getTrazasEnCalienteArq()) {
            Marca mPun33 = new Marca(antes, "-", null, "-", "CT", "-", "generaFicheros", "I", "S", "", "");
            Marcador.addMarca(mPun33);
        }

        // Defaults the profile so that direct callers get the same file name as cacheaPagina.
        if (perfil == null)
            perfil = "Perfil";
        generaFicheroSimple(directorio, user, url, perfil, request, navegador, doc, id);

        if (getTrazasEnCalienteArq()) {
            Marca mPun33 = new Marca(antes, "--", null, "--", "CT", "--", "generaFicheros", "F", "S", "", "");
            Marcador.addMarca(mPun33);
        }
    }

    /**
     * Appends a trace to HOT.LOGS/simulador/simulador_<url>.xml, keeping one element per distinct
     * input. While recording, it loads the existing file, taking the recording user from its
     * SIMULADOR element, or starts a new skeleton. It writes only when there is no request or the
     * request's remote user equals the recording user. It also writes only if no element named url
     * already carries the same entrada.
     */
    public static synchronized void generaTrazaSimulador(Element traza, Vector dato, String url, HttpServletRequest request) throws Exception {
        Document oDOM = null;
        if (trazasTaponesGrabar) {
            try {
                // Actualizamos el XML con la nueva traza
                File oDirectorio = new File(getPropiedad("HOT", "LOGS") + File.separator + "simulador");
                if (oDirectorio != null) {
                    // Creates the simulador folder, and any missing parents, before the file is
                    // located inside it.
                    if ((!(oDirectorio.exists() && oDirectorio.isDirectory())))
                        oDirectorio.mkdirs();
                }
                // The file name embeds url, so url "alta" gives simulador/simulador_alta.xml;
                // ficheroEnDirectorio rejects names that resolve outside the simulador folder.
                File oFichero = ficheroEnDirectorio(getPropiedad("HOT", "LOGS") + File.separator + "simulador", getPropiedad("HOT", "LOGS") + File.separator + "simulador" + File.separator + "simulador"+"_"+url+".xml");
                if (oFichero.exists())
                    oDOM = oParser.setXML("simulador" + File.separator + "simulador"+"_"+url+".xml", getPropiedad("HOT", "LOGS"));
                if (oDOM != null) {
                    // Ya existe: se recarga y se obtiene el usuario
                    oDOM = oParser.setXML("simulador" + File.separator + "simulador"+"_"+url+".xml", getPropiedad("HOT", "LOGS"));
                    NodeList oLista = oDOM.getElementsByTagName("SIMULADOR");
                    int totalLista = oLista.getLength();
                    // With several SIMULADOR elements, the last one's usuario attribute wins.
                    for (int i = 0; i < totalLista; i++) {
                        Element oElem = (Element) oLista.item(i);
                        strUsuarioTapones = oElem.getAttribute("usuario");
                    }
                } else {
                    // Hay que generarlo la primera vez
                    StringBuffer oStr = new StringBuffer("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
                    // A file created for the first time takes its user from the request when no
                    // user is known yet.
                    if (strUsuarioTapones == null)
                         strUsuarioTapones = request.getRemoteUser();
                    oStr.append("<SIMULADOR usuario=\"" + strUsuarioTapones + "\" exception=\"S\"/>");
                    oDOM = oParser.convierte(oStr.toString());
                }
            } catch (Exception ex) {
        }
        }
        // Writes happen when there is no request or when the request's remote user matches
        // strUsuarioTapones; traces from other users are dropped.
        if ((request == null)||((request!=null)&&(request.getRemoteUser()!=null)&&(request.getRemoteUser().equals(strUsuarioTapones)))) {
            int existe = 0;
            // The input list is identified by its toString form. For example, a Vector holding "A"
            // and "B" gives entrada "[A, B]", so two inputs with the same text count as the same
            // input.
            String entrada = dato.toString();
                // url is used as an element name, so it must be a valid XML name; createElement
                // below rejects other names with a DOMException.
                NodeList oLista = oDOM.getElementsByTagName(url);
                int totalLista = oLista.getLength();
                for (int j = 0; j < totalLista; j++) {
                    Node oItem = oLista.item(j);
                    if (oItem == null)
                        continue;
                    short tipo = oItem.getNodeType();
                    if (tipo == Node.ELEMENT_NODE) {
                        Element oElem = (Element) oItem;
                        if ((oElem.getAttribute("entrada") != null) && ((oElem.getAttribute("entrada")).equals(entrada))) {
                            existe = 1;
                        }
                    }
                }
            // Only new inputs are appended; a repeated input leaves the file unchanged.
            if (existe==0) {
                Node root = oDOM.getDocumentElement();
                Element tag = oDOM.createElement(url);
                tag.setAttribute("entrada", entrada);
                // importNode copies the trace into this document and leaves the caller's element
                // where it is.
                tag.appendChild((Element) oDOM.importNode(traza, true));
                root.appendChild(tag);
                // The whole document is rewritten on each write, not appended to the file.
                FileOutputStream fos = new FileOutputStream(ficheroEnDirectorio(getPropiedad("HOT", "LOGS") + File.separator + "simulador", getPropiedad("HOT", "LOGS") + File.separator + "simulador" + File.separator + "simulador"+"_"+url+".xml"));
                oParser.imprimirDocumento(oDOM, fos);
                fos.flush();
                fos.close();
                fos = null;
            }
        } else {
            // No se genera el XML porque son de otro usuario
        }
    }

    /**
     * Reads DON.REMOTO once: "SI" gives true, and any other value or a missing key gives false.
     * The result is kept, so later setPropiedad calls on DON.REMOTO don't change it.
     */
    public static boolean getDONExterno() {
        if (_donRemotosFlag == null) {
            _donRemotosFlag = "";
            Object donRemotos = variables.get("DON.REMOTO");
            if ((donRemotos != null) && donRemotos.equals("SI"))
                _donRemotos = true;
            else
                _donRemotos = false;
        }
        return (_donRemotos);
    }

    public static String getGestionErrores() {
        return _bGestionError;
    }

    public static boolean getNACabeceraExterna() {
        return _NACabeceraExterna;
    }

    public static String getNavegacion() {
        return strNavegacion;
    }

    /**
     * Builds the parser from a class name through DruidaConstructor; any failure yields null
     * instead of an exception.
     */
    public static ParserBase getObjetoParser(String parser) {
        try {
            return (ParserBase) DruidaConstructor.getObjetoNegocio(parser);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Triggers the lazy configuration load when no parser is set; load errors are ignored, so the
     * result can still be null.
     */
    public static ParserBase getParser() {
        if (oParser == null) {
            try {
                inicializa();
            } catch (Exception ignorar) {
            }
        }
        return oParser;
    }

    public static String getPathTrazas() {
        return pathtrazas;
    }

    /* Este es para leer una variable simple */
    public static String getPropiedad(String sNombre) throws Exception {
        // Loads the configuration first if no parser is installed yet; once a parser exists this
        // call does nothing.
        inicializa();
        // A missing key throws an Exception whose message is the key followed by variableNoExiste.
        if (variables.containsKey(sNombre))
            return (String) variables.get(sNombre);
        else
            throw new Exception(sNombre + variableNoExiste);
    }

    /* Este es para leer una variable doble. Solo es un caso concreto del método anterior. */
    public static String getPropiedad(String sNombre1, String sNombre2) throws Exception {
        // Joins the two parts with a dot, so ("PAGINAS","CACHE") reads "PAGINAS.CACHE".
        return getPropiedad(sNombre1 + "." + sNombre2);
    }

    /**
     * Unlike getPropiedad it doesn't call inicializa, so the configuration must already be loaded;
     * a missing key gives null.
     */
    public static String getPropiedadNoException(String sNombre) throws Exception {
        if (variables.containsKey(sNombre))
            return (String) variables.get(sNombre);
        else
            return null;
    }

    /**
     * Returns the shared map itself, so changes made through it are visible to every caller.
     */
    public static HashMap getPropiedades() throws Exception {
        inicializa();
        if (variables.isEmpty())
            throw new Exception(variablesNulas);
        else
            return variables;
    }

    public static String getServlet() {
        return AppServlet;
    }

    /**
     * Unlike getTaponesGrabar, this reads only the in-memory flag and doesn't look at any file.
     */
    public static boolean getTaponesEjecutar() {
        return trazasTaponesEjecutar;
    }

    /**
     * Re-checks saver.flag first, so a flag file placed in HOT.LOGS turns recording on at the next
     * call.
     */
    public static boolean getTaponesGrabar(HttpServletRequest request) {
        compruebaFicheroSimulador(false, request);
        return trazasTaponesGrabar;
    }

    // Parser utilizado
    public static String getTheParser() {
        return theParser;
    }

    /*****  Inicio de los métodos GETs y SET para TRAZAS *****/

    public static boolean getTrazasEnCaliente() {
        return trazasCal;
        }

    public static boolean getTrazasEnCalienteArq() {
        return trazasCalArq;
    }

    public static boolean getTrazasEnCalienteDat() {
        return trazasCalDat;
    }

    public static boolean getTrazasEnCalienteDesa() {
        return trazasCalDesa;
    }

    public static boolean getTrazasEnCalienteDesaAplic() {
        return trazasCalDesaAplic;
    }

    public static boolean getTrazasEnCalienteJS() {
        return trazasCalJS;
    }

    public static boolean getTrazasEnCalienteLauncher() {
        return trazasCalLauncher;
    }

    public static boolean getTrazasEnCalienteNavegacion() {
        return trazasCalNavegacion;
    }

    // Para las trazas de ejecución de páginas.

    public static boolean getTrazasEnCalientePaginas() {
        return trazasCalPaginas;
    }

    /* Para las trazas de los parametros  */

    public static boolean getTrazasEnCalienteParam() {
        return trazasCalParam;
    }

    /* Para las trazas de los pesos  */

    public static boolean getTrazasEnCalientePesos() {
        return trazasCalPesos;
    }

    // Para las trazas de la pila de llamadas

    public static boolean getTrazasEnCalientePila() {
        return trazasCalPila;
    }

    public static boolean getTrazasEnCalienteTiempos() {
        return trazasCalTiempos;
    }

    public static boolean getTrazasEnCalienteUsuario() throws Exception {
        return trazasCalUsuario;
    }

    public static String getTrazasEnCalienteUsuarioNombre() {
        return strTrazasCalUsuario;
        }

    /**
     * Does the same re-check as getTaponesGrabar, so the user comes from the flag file whenever
     * that file exists.
     */
    public static String getUsuarioTapones(HttpServletRequest request) {
        compruebaFicheroSimulador(false, request);
        return strUsuarioTapones;
    }

    public static boolean getbPermisoDefecto() {
        return bPermisoDefecto;
    }

    public static DruidaNavegador getoNavegacion() {
        return oNavegacion;
    }

    /**
     * Reads PDF.IMG once and keeps it. If the key is missing, the text "sin definir" is kept
     * instead, and the property isn't read again until setstrDruidaDocRoot replaces the value.
     */
    public static String getstrDruidaDocRoot() {
        if (strDruidaDocRoot == null) {
            try {
                strDruidaDocRoot = Contexto.getPropiedad("PDF", "IMG");
            } catch (Exception e) {
                strDruidaDocRoot = "sin definir";
            }
        }
        return strDruidaDocRoot;
    }

    public static String getstrObjetoNavegacion() {
        return strObjetoNavegacion;
    }

    public static boolean hayPetri() {
        return bHayPetri;
    }

    public static void hayPetri(boolean bValor) {
        bHayPetri = bValor;
    }

    public static boolean hayTrz() {
        return trz;
    }

    /**
     * Runs only while oParser is null. The constructor loads druida.cfg for the listed XML and
     * JDBC keys into the shared map, and it affects the class only through that static state. The
     * jaxpv11 parser then replaces whatever parser the constructor installed, and the external
     * header flag is switched on.
     */
    private static void inicializa() throws Exception {
        if (oParser == null) {
            Vector vVars = new Vector();
            vVars.add("XML.DAT");
            vVars.add("XML.GUI");
            String parserDefecto="jaxpv11";
            String xml = "es.calteto.druida.parser."+parserDefecto;
            vVars.add("JDBC.URL");
            vVars.add("JDBC.USER");
            vVars.add("JDBC.PASSWORD");
            vVars.add("JDBC.MAXCONN");
            vVars.add("JDBC.DRIVER");
        
        Contexto oC = new Contexto("Propiedades", vVars, "druida.cfg");
            setParser((ParserBase) DruidaConstructor.getObjetoNegocio(xml));
            setNACabeceraExterna(true);
    }
    }

    /**
     * True only for URLs added through addACachear with the "CACHE" marker.
     */
    public static boolean seDebeCachear(String url) throws Exception {
        if (hACachear.get(url) != null && ((String) hACachear.get(url)).equals("CACHE"))
            return true;
        return false;
    }

    // Para poder cambiar el entorno.

    public static void setEntorno(String valor) throws Exception {
        // Requires loaded configuration. Copies the JVM system property named valor into the map
        // under the same key; an unset property is stored as the text "null".
        if (variables.isEmpty())
            throw new Exception(variablesNulas);
        String entorno = System.getProperty(valor);
        variables.put(valor, String.valueOf(entorno));
    }

    public static void setGestionErrores(String _bGestionError) {
        Contexto._bGestionError = _bGestionError;
    }
    
    public static void setNACabeceraExterna(boolean valor) {
        Contexto._NACabeceraExterna =valor;
    }

    /**
     * Builds a new navigator from the name on each call; the default permission from
     * setbPermisoDefecto isn't applied to it here.
     */
    public static void setNavegacion(String nav) throws Exception {
        strNavegacion = nav;
        oNavegacion = new DruidaNavegador(strNavegacion);
    }

    public static void setParser(ParserBase oP) {
        oParser =  oP;
    }

    /**
     * Writes into the shared map and needs a non-empty map; an existing value under the same name
     * is overwritten.
     */
    public static void setPropiedad(String sNombre, String sValor) throws Exception {
        if (variables.isEmpty())
            throw new Exception(variablesNulas);
        variables.put(sNombre, sValor);
    }

    /* Este es para poder variar una variable doble. Solo es un caso concreto del método anterior. */
    public static void setPropiedad(String sNombre1, String sNombre2, String sValor) throws Exception {
        // ("A","B","v") stores "v" under the key "A.B".
        if (variables.isEmpty())
            throw new Exception(variablesNulas);
        variables.put(sNombre1 + "." + sNombre2, sValor);
    }

    public static void setServlet(String servlet) {
        AppServlet = servlet;
    }

    /**
     * Independent of the recording flag and of saver.flag; only this setter changes it.
     */
    public static void setTaponesEjecutar(boolean flag) {
        trazasTaponesEjecutar = flag;
    }

    /**
     * With false, the flag file is deleted and the user cleared. With true, an unknown user is
     * taken from the request (or "vacio" without one) and written to saver.flag, and
     * compruebaFicheroSimulador reads it back and creates simulador.xml. Exceptions are swallowed,
     * leaving trazasTaponesGrabar at the value already set.
     */
    public static synchronized void setTaponesGrabar(boolean flag, HttpServletRequest request) {
        try {
        if (getTrazasEnCalienteDesa()) {
            Marca mPun = new Marca(new java.util.Date(), "", null, "", "SR", "Contexto", "I", "-", "S", "setTaponesGrabar=" + flag);
            mPun.setTipoTraza("DES");
            Marcador.addMarca(mPun);
        }
            trazasTaponesGrabar = flag;
            String usuario = null;
            if (!flag) {
                compruebaFicheroSimulador(true, request);
                strUsuarioTapones = null;
            } else {
                FileOutputStream fos = null;
                // Se crea el fichero flag con el usuario.
                if (strUsuarioTapones == null)
                    strUsuarioTapones = (request!=null)?request.getRemoteUser():"vacio";
                    try {
                        fos = new FileOutputStream(getPropiedad("HOT", "LOGS") + File.separator + "saver.flag");
                        // When the request has no remote user, the text "Grabando\r\n" is written;
                        // readLine then reads it back as "Grabando", which becomes the recording
                        // user.
                        usuario = (strUsuarioTapones == null) ? "Grabando\r\n" : strUsuarioTapones;
                        strUsuarioTapones = usuario;
                        fos.write(usuario.getBytes());
                        fos.flush();
                        fos.close();
                        fos = null;
                        // Reading the file back also creates simulador.xml if it doesn't exist
                        // yet.
                        compruebaFicheroSimulador(false,request);
                    } catch (Exception ex) {
                    }
            }
            if (getTrazasEnCalienteDesa()) {
            Marca mPun = new Marca(new java.util.Date(), "", null, "", "SR", "Contexto", "I", "-", "S", "setTaponesGrabar=" + flag);
            mPun.setTipoTraza("DES");
            Marcador.addMarca(mPun);
            }
        } catch (Exception ex) {
        }
    }

    public static void setTheParser(String sParser) {
        // Only a short name is expected; it is prefixed with the package, so "jaxpv11" becomes
        // "es.calteto.druida.parser.jaxpv11".
        theParser = "es.calteto.druida.parser."+sParser;
    }

    /**
     * Stores both values and switches trz on; the values remain until the next setTrazas call.
     */
    public static void setTrazas(String aobjectname, String apathtrazas) {

        objectname = aobjectname;
        pathtrazas = apathtrazas;

            trz = true;

        }

    public static void setTrazasEnCaliente(boolean valor) {
        trazasCal = valor;
    }

    public static void setTrazasEnCalienteArq(boolean valor) {
        trazasCalArq = valor;
    }

    public static void setTrazasEnCalienteDat(boolean valor) {
        trazasCalDat = valor;
    }

    public static void setTrazasEnCalienteDesa(boolean valor) {
        trazasCalDesa = valor;
    }

    public static void setTrazasEnCalienteDesaAplic(boolean valor) {
        trazasCalDesaAplic = valor;
    }

    public static void setTrazasEnCalienteJS(boolean valor) {
        trazasCalJS = valor;
    }

    public static void setTrazasEnCalienteLauncher(boolean valor) {
        trazasCalLauncher = valor;
    }

    public static void setTrazasEnCalienteNavegacion(boolean valor) {
        trazasCalNavegacion = valor;
    }

    // Para las trazas de ejecución de páginas.

    public static void setTrazasEnCalientePaginas(boolean valor) {

        trazasCalPaginas = valor;

    }

    // Para las trazas de los parametros

    public static void setTrazasEnCalienteParam(boolean valor) {
        trazasCalParam = valor;
    }

    // Para las trazas de los pesos del árbol de llamadas.

    public static synchronized void setTrazasEnCalientePesos(boolean valor) {
        trazasCalPesos = valor;
    }

    public static void setTrazasEnCalientePila(boolean valor) {
        trazasCalPila = valor;
    }

    public static synchronized void setTrazasEnCalienteTiempos(boolean valor) {
        trazasCalTiempos = valor;
    }

    /**
     * Example: the name "  " trims to empty, so both the name and the flag are reset, the same as
     * passing false. A null name with true keeps the flag on with no user.
     */
    public static void setTrazasEnCalienteUsuario(boolean valor, String nombre) throws Exception {
        trazasCalUsuario = valor;
        if (!valor)
            strTrazasCalUsuario = null;
        else {
            strTrazasCalUsuario = nombre;
            if ((strTrazasCalUsuario != null) && (strTrazasCalUsuario.trim().length() == 0)) {
                strTrazasCalUsuario = null;
                trazasCalUsuario = false;
            }
        }
    }

    /**
     * Only fills an empty slot, so later calls are ignored until the user is cleared;
     * compruebaFicheroSimulador still overwrites the value from saver.flag.
     */
    public static synchronized void setUsuarioTapones(String nombre) {
        if (strUsuarioTapones == null)
            strUsuarioTapones = nombre;
    }

    /**
     * Also pushes the value into the current navigator, if one exists.
     */
    public static void setbPermisoDefecto(boolean b) {
        bPermisoDefecto = b;
        if (oNavegacion != null)
            oNavegacion.setPermisoDefecto(b);
    }

    /**
     * Replaces the navigator without touching strNavegacion, so getNavegacion can return a name
     * that doesn't match this navigator.
     */
    public static void setoNavegacion(DruidaNavegador nav) {
        oNavegacion = nav;
    }

    // Para la ruta de las imagenes
    public static void setstrDruidaDocRoot(String str) {
        strDruidaDocRoot = str;
    }

    public static void setstrObjetoNavegacion(String Off) {
        strObjetoNavegacion = Off;
    }

    /**
     * An in-memory check on the same key as cacheaPagina. Unlike cacheaPagina, it doesn't look at
     * the disk or at addACachear, and it isn't synchronized.
     */
    public static boolean yaEstaCacheado(String url, String user, String sPerfil, String id) {
        // Primero obtenemos algunas cosas necesarias
        String perfil = null;
        if (sPerfil != null) {
            perfil = sPerfil;
        } else {
            perfil = "Perfil";
        }

        String key = user + "#" + url + "#" + perfil + "#" + (id == null ? "" : id);

        // Comprobamos si ya está cacheado
        if ((hCacheados.get(key) != null) && (((String) hCacheados.get(key)).equals("CACHE"))) {
            return true;
        }
        return false;
    }

}
