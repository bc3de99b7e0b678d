/*
 * Loads server environment variables from a properties-style file on the classpath into a HashMap.
 * The private constructor loads either a static Properties or a ResourceBundle and sets the static
 * file name FICHERO. getVariables then re-reads FICHERO line by line, expanding $name references
 * against keys defined earlier, and adds a derived XSL directory when the file lacks one. Because
 * _instancia and FICHERO are static, the first getVariables call that creates _instancia fixes
 * which file every later call reads.
 */
package es.calteto.druida.contexto;

import es.calteto.druida.util.DruidaCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Esta clase implementa un singleton que hace de contenedor de variables de entorno del servidor
 */
public class PropiedadesContexto {
    /**********************************/
    /**
     * static _instancia
     */
    private static PropiedadesContexto _instancia = null;
    /**
     * static prop
     */
    private static Properties prop;
    /**
     * Fichero de configuracion
     */
    private static String FICHERO = "sfentorno.cfg";
    /**
     * bundle
     */
    private ResourceBundle bundle;

    /**
     * paqueteON
     */
    private String paqueteON = "";

    /**
     * Clase PropiedadesContexto cargada bajo demanda
     */
    static Class classPropiedadesContexto;

    /**
     * Create a new PropiedadesContexto object.
     */
    public PropiedadesContexto() {
        // Loads nothing; loading happens when a getVariables overload first creates _instancia.
        super();
    }

    /**
     * Create a new PropiedadesContexto object.
     *
     * @param metodo  "iplanet" o "IAS6"
     * @param fichero  fichero de propiedades
     */
    private PropiedadesContexto(String metodo, String fichero) {
        super();
        // FICHERO is static, so this affects all instances and is set before loading; it keeps the
        // new name even if loading fails.
        FICHERO = fichero;

        try {
            // A null metodo throws NullPointerException here, which is caught and printed below.
            if (metodo.equals("iplanet")) {
                this.cargaFiche(fichero);
            } else if (metodo.equals("IAS6")) {
                this.cargaFicheIAS6(fichero);
                // getVariables reads the bundle's own file, not the base name.
                FICHERO = fichero.replace('.', '/') + ".properties";
            } else {
                throw new Exception("Metodo de lectura de fichero de propiedades " + metodo +
                    " no aceptado");
            }
        } catch (Exception e) {
            // Failures are only printed, so construction completes and getVariables still tries to
            // read FICHERO.
            System.err.println(
                "No se pudo leer el fichero de propiedades. Verificad que el path al directorio donde se encuentra el fichero de configuracion este en el CLASSPATH. " +
                e);
        }

        return;
    }

    /**
     * Carga el fichero de propiedades desde el classpath.
     */
    private synchronized void cargaFiche(String nombreFichero) {
        // getResourceAsStream returns null for a missing file, and Properties.load then throws
        // NullPointerException, caught below.
        InputStream bufferedReader = getClass().getClassLoader().getResourceAsStream(nombreFichero);
        prop = new Properties();
        try {
            prop.load(bufferedReader);
        } catch (Exception e) {
            System.err.println(
                "No se pudo leer el fichero de propiedades. Verificad que el path al directorio donde se encuentra el fichero de configuracion este en el CLASSPATH");
        }
    }

    /**
     * Carga el fichero de propiedades como ResourceBundle.
     */
    private synchronized void cargaFicheIAS6(String nombreFichero) {
        try {
            // getBundle takes a base name with dots as package separators; a missing bundle throws
            // MissingResourceException, which is caught.
            this.bundle = ResourceBundle.getBundle(nombreFichero);
        } catch (Exception e) {
            System.err.println("No se pudo leer el fichero de propiedades.");
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an Error so the call can sit inside an
     * expression.
     */
    static Class loadClassOrThrow(String nombreClase) {
        try {
            return Class.forName(nombreClase);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * @return HashMap
     */
    public synchronized HashMap getVariables(String metodo, Vector vParametros)
        throws Exception {
        // metodo is ignored; the file read is whatever FICHERO already holds.
        return this.getVariables(vParametros);
    }

    /**
     * @return HashMap
     */
    public synchronized HashMap getVariables(
        String metodo, Vector vParametros, String fichero)
        throws Exception {
        // Only the first creation uses metodo and fichero; later calls ignore them.
        if (_instancia == null) {
            _instancia = new PropiedadesContexto(metodo, fichero);
        }

        return this.getVariables(vParametros);
    }

    /**
     * Devuelve el HashMap con las variables cargadas en sfentorno.cfg
     *
     * @return HashMap
     */
    public synchronized HashMap getVariables(Vector vParametros)
        throws Exception {
        String nombreVar = new String();
        String valorVar = new String();
        HashMap vars = new HashMap();
        HashMap tempVars = new HashMap();

        // Default path uses the "iplanet" loader with the current FICHERO, "sfentorno.cfg" unless
        // already changed.
        if (_instancia == null) {
            _instancia = new PropiedadesContexto("iplanet", FICHERO);
        }

        // If the resource is missing, the reader constructor throws NullPointerException here,
        // outside the try, so it propagates without a line number.
        BufferedReader f = new BufferedReader(new InputStreamReader (getClass().getClassLoader().getResourceAsStream(FICHERO)));
        String sLinea = "";
        int i = 0;

        try {
            while (f.ready()) {
                sLinea = f.readLine();

                // readLine can return null, hence the null check; blank lines, lines without '='
                // and lines starting with '#' are skipped.
                if (((sLinea != null) && (sLinea.length() > 0)) &&
                        sLinea.indexOf("=") != -1 && !sLinea.startsWith("#")) {
                    // Splits on the first '=', so "URL=a=b" gives name "URL" and value "a=b";
                    // neither side is trimmed.
                    int separador = sLinea.indexOf("=");
                    nombreVar = sLinea.substring(0, separador);
                    valorVar = "";

                    try {
                        // separador is below the length, so this cannot throw; "K=" yields an
                        // empty value.
                        valorVar = sLinea.substring(separador + 1);
                    } catch (Exception ne) {
                    }

                    // Variables con $
                    Iterator it = vars.keySet().iterator();

                    // Only keys from earlier lines are expanded: after "DIR=/opt", the line
                    // "LOG=$DIR/log" stores "/opt/log".
                    while (it.hasNext()) {
                        String varAux = (String)it.next();
                        valorVar = this.sustituir(valorVar, "$" + varAux,
                                (String)vars.get(varAux));
                    }

                    // A repeated key overwrites the earlier value.
                    vars.put(nombreVar, valorVar);
                }

                i++;
            }
        } catch (Exception e) {

            throw new Exception("Línea '" + i + "' : " + e.getClass().getName() + " (" +
                e.getMessage() + ")");
        } finally {
            f.close();
        }

        // XSL is derived only when the file does not define it.
        if (vars.get("XSL") == null) {
            String dirXSL;
            String packageAux = "";
            // The servlet value becomes a resource path: "a.b.Serv" turns into "/a/b/Serv.class".
            packageAux = DruidaCache.getServlet();

            if (!packageAux.startsWith("/")) {
                packageAux = "/" + packageAux;
            }

            String localDir = packageAux.replace('.', '/');
            packageAux = localDir + ".class";

            Class myClass = classPropiedadesContexto != null
                ? classPropiedadesContexto
                : (classPropiedadesContexto = loadClassOrThrow("es.calteto.druida.contexto.PropiedadesContexto"));
            // The leading slash makes the lookup start at the classpath root.
            URL u = myClass.getResource(packageAux);

            if (u == null) {
                dirXSL = "";
            } else {
                String urlAux = u.getFile();
                // With servlet "Serv" found at "/app/classes/Serv.class", the prefix before "Serv"
                // is kept, giving "/app/classes/../xsl" on Unix.
                dirXSL = urlAux.substring(0, urlAux.indexOf(DruidaCache.getServlet())) + ".." +
                    File.separator + "xsl";
            }

            vars.put("XSL", dirXSL);
        }

        return vars;
    }

    /**
     * Sustituye en texto la cadena a1 por la cadena a2.
     *
     * @return String
     */
    public String sustituir(String texto, String a1, String a2)
        throws Exception {
        int cuantas = 0;
        // One pass for each occurrence of a1 in texto.
        cuantas = (texto.length() - texto.replace(a1, "").length()) / a1.length();

        int largo = a1.length();

        for (int i = 0; i < cuantas; i++) {
            // Each pass replaces the leftmost remaining occurrence.
            int donde = texto.indexOf(a1);

            if (donde != -1) {
                String tex1 = texto.substring(0, donde);
                String tex2 = texto.substring(donde + largo);
                texto = tex1 + a2 + tex2;

            }
        }

        return texto;
    }
}
