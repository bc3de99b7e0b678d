package es.calteto.druida.base;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Clase de instancia de objetos de negocio, sustituto de <code>Class.newInstance()</code>
 */
public class DruidaConstructor {

    private static java.net.URL[] urls = null;

    /**
     * Obtiene el objeto de negocio. Crea la instancia del objeto de negocio sobre el cargador usado por el servidor
     * de aplicaciones.
     *
     * @param nombreClase Nombre canonico de la clase.
     * @return La instancia de la clase con tipo <i>Object</i>.
     * @throws Exception             Error General.
     * @throws ClassNotFoundException En caso de no poder acceder a la clase indicada.
     */
    public static Object getObjetoNegocio(String nombreClase)
            throws java.lang.ClassNotFoundException, Exception {
        try {
            Object objDestino = null;
            StringBuffer oBuffer = new StringBuffer().append(nombreClase);

            // Needs a public no-argument constructor; an exception thrown by that constructor is
            // reported only as "InvocationTargetException", without its cause.
            objDestino = Class.forName(oBuffer.toString()).getConstructor().newInstance();
            return objDestino;

        } catch (java.lang.NoSuchMethodException e) {
            // The original exception and its message are discarded; only the exception's simple
            // class name is kept as the message.
            throw new Exception("NoSuchMethodException");
        } catch (java.lang.IllegalAccessException e) {
            throw new Exception("IllegalAccessException");
        } catch (java.lang.InstantiationException e) {
            throw new Exception("InstantiationException");
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new Exception("InvocationTargetException");
        }
    }

    /**
     * Obtiene el objeto de negocio. Crea la instancia del objeto de negocio sobre el cargador usado por el
     * servidor de aplicaciones.
     *
     * @param nombreClase Nombre canonico de la clase.
     * @param tipos       El constructor con el con tipo java.lang.Class
     * @param args        El constructor
     * @return La instancia de la clase con tipo <i>Object</i>.
     * @throws Exception             Error General.
     * @throws ClassNotFoundException En caso de no poder acceder a la clase indicada.
     */
    public static Object getObjetoNegocio(String nombreClase, Class[] tipos, Object[] args)
            throws java.lang.ClassNotFoundException, Exception {
        try {
            Object objDestino = null;
            StringBuffer oBuffer = new StringBuffer().append(nombreClase);
            // tipos must match a public constructor exactly, and args must line up with tipos in
            // order and count.
            objDestino = Class.forName(oBuffer.toString()).getConstructor(tipos).newInstance(args);
            return objDestino;
        } catch (java.lang.NoSuchMethodException e) {
            throw new Exception("NoSuchMethodException");
        } catch (java.lang.IllegalAccessException e) {
            throw new Exception("IllegalAccessException");
        } catch (java.lang.InstantiationException e) {
            throw new Exception("InstantiationException");
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new Exception("InvocationTargetException");
        }
    }

    /**
     * Obtiene el objeto de negocio. Crea la instancia del objeto de negocio sobre el cargador
     * usado por el
     * servidor de aplicaciones.
     *
     * @param nombreClase Nombre canonico de la clase.
     * @return La instancia de la clase con tipo <i>Object</i>.
     * @throws Exception             Error General.
     * @throws ClassNotFoundException En caso de no poder acceder a la clase indicada.
     */
    public static Object getObjetoNegocioPerfil(String nombreClase)
            throws java.lang.ClassNotFoundException, Exception {
        try {
            Object objDestino = null;
            StringBuffer oBuffer = new StringBuffer().append(nombreClase);
            objDestino = Class.forName(oBuffer.toString()).getConstructor().newInstance();
            return objDestino;

        } catch (java.lang.NoSuchMethodException e) {
            throw new Exception("NoSuchMethodException");
        } catch (java.lang.IllegalAccessException e) {
            throw new Exception("IllegalAccessException");
        } catch (java.lang.InstantiationException e) {
            throw new Exception("InstantiationException");
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new Exception("InvocationTargetException");
        }
    }

    /**
     * Synchronized so that concurrent first calls build the urls array only once; the array is
     * cached for the process lifetime.
     */
    private static synchronized ClassLoader montaVector()
            throws Exception {
        if (urls == null) {
            ArrayList oVector = new ArrayList();
            String string;
            // The class path is split on ':' only, so with a ';' separator the whole path becomes
            // one entry.
            StringTokenizer oTokens = new StringTokenizer(System.getProperty("java.class.path"), ":");
            int n = oTokens.countTokens();

            for (int i = 0; i < n; i++) {
                string = oTokens.nextToken();
                oVector.add(new java.io.File(string));
            }

            int size = oVector.size();
            urls = new java.net.URL[size];
            java.io.File file;
            for (int j = 0; j < size; j++) {
                file = (java.io.File) oVector.get(j);
                urls[j] = file.toURL();
            }
        }

        // A new loader is created on every call even though the URL array is shared.
        return new java.net.URLClassLoader(urls);
    }
}
