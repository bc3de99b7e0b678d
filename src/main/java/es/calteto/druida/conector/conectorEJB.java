/*
 * Calls a remote EJB service through reflection and turns what it returns into a DOM tree of
 * ROWSET, ROW and CAMPO elements. LanzaServicio gets a JNDI context from getContexto, looks up the
 * home, calls create, picks the business method by name and invokes it, repeating the call while
 * stop conditions allow. Inputs pass through meteCampo and leeCampoSimple, which convert each
 * value by field type; each output field goes through obtenerCampo, which walks compound fields
 * row by row and formats simple ones. hTabla, strValAct, CamposTrama and hayMas are instance state
 * shared by these methods: formatting fills them, and the next call's inputs and the stop test
 * read them back. getIndice, getVectorTramado and hayMas report that state once LanzaServicio has
 * run.
 */
package es.calteto.druida.conector;

import es.calteto.druida.Contexto;
import es.calteto.druida.DruidaDataBase;
import es.calteto.druida.DruidaFormatoObjeto;
import es.calteto.druida.base.ConectorBase;
import es.calteto.druida.dom.DOMManager;
import es.calteto.druida.util.DruidaEncodingBase64;
import es.calteto.druida.util.Marca;
import es.calteto.druida.util.Marcador;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * Clase: conectorEJB
 *
 * <P>Descripción: Recibe el nombre del servicio, los argumentos
 * a pasar y los datos para deserializar la información recibida por el servicio.
 * Devuelve la estructura de ROWSET que define la estructura XML de RecordSet.
 */

public class conectorEJB implements ConectorBase
{

  //Lista para rehacer redefine
  private ArrayList tablaRedefine = new ArrayList();

  // Atributos de la clase
  private String NombreServicio = "";
  /**
   * Field definitions from Propiedades: CamposEntrada gives the order and types of the arguments
   * passed to the remote method, and CamposSalida gives the fields rendered from its result.
   */
  private Vector CamposEntrada, CamposSalida, Total;
  private boolean padreEncontrado = false;
  /**
   * Values of the current row, keyed by the part of a field name before the first '.'.
   * obtenerCampoCompuesto replaces the map at the start of each row, obtenerCampoSimple fills it
   * put-if-absent so the first value for a key wins, and LanzaServicio reads it to set the
   * conditions for the next call.
   */
  private HashMap hTabla = new HashMap();
  /**
   * JNDI factory class and provider URL, read from EJB.CONTEXT and EJB.URL on each LanzaServicio
   * call and put into the environment that getContexto builds.
   */
  private String txContext = "";
  private String txURL = "";
  /**
   * URL of extra classes from EJB.CLASSES; null, or the text vacio, keeps the thread's current
   * context loader.
   */
  private String txClasses = null;
  // Cargador de las clases de EJB.CLASSES; se crea una vez y lo comparten todas las llamadas
  private static URLClassLoader cargadorClases = null;
  /**
   * JNDI principal and credentials. The session attributes DruidaUsuario and DruidaPassword
   * override EJB.USER and EJB.PASSWORD, and a null or empty user leaves both out of the
   * environment.
   */
  private String txUsuario = null;
  private String txPassword = null;
  /**
   * Text of the first simple field formatted since it was last cleared; obtenerCampoCompuesto
   * clears it for each row and uses it as that ROW's ID.
   */
  private String strValAct = null;
  /**
   * CamposTrama holds the repetition fields, whose ValorCondicion replaces input values of the
   * same name. CondicionesTrama holds the stop field name, the stop value and a parent name, in
   * that order.
   */
  private Vector CamposTrama, CondicionesTrama, CamposTramaValor;
  private String elPadre;
  /**
   * Starts true. It is set false after a single call when there are no stop conditions, or when a
   * formatted field's name and text match campoFinal and valorFinal; this class only ever assigns
   * false to it.
   */
  private boolean hayMas = true;
  /**
   * Stop field name and value taken from CondicionesTrama; they stay null without conditions, and
   * the stop test in obtenerCampoSimple then cannot match a field name.
   */
  private String campoFinal;
  private String valorFinal;

  /**
   * Runs the remote call and returns the ROWSET2 element, which holds one child per output field
   * for each call made. tramaReintento, when given, stands in for the repetition fields from
   * propiedades. Failures inside the main try block are traced and rethrown unchanged.
   */
  public Object LanzaServicio( Propiedades propiedades, Vector parametros,
        Document documento, Vector tramaReintento, String indiceReintento, boolean mantieneConexion,
        boolean mensajeCompleto, HttpServletRequest request ) throws Exception {

    // Gives formatters access to the request and supplies the user's decimals, decimal character
    // and date pattern; it is passed down to obtenerCampoSimple and obtenFormato.
    DruidaDataBase druidaData = new DruidaDataBase();
       druidaData.setRequest( request );

    //Cargamos los valores posibles para redefine
    tablaRedefine.add("BOOLEAN");
    tablaRedefine.add("BYTE");
    tablaRedefine.add("DOUBLE");
    tablaRedefine.add("FLOAT");
    tablaRedefine.add("INTEGER");
    tablaRedefine.add("LONG");
    tablaRedefine.add("SHORT");
    tablaRedefine.add("STRING");
    tablaRedefine.add("DATE");
    tablaRedefine.add("TIMESTAMP");
    // EJB.CONTEXT and EJB.URL are read outside any try, so a failure here escapes before anything
    // is traced; EJB.CLASSES, EJB.USER and EJB.PASSWORD are optional and failures reading them are
    // ignored.
    txContext = Contexto.getPropiedad("EJB.CONTEXT");
    txURL = Contexto.getPropiedad("EJB.URL");
    try {
      txClasses = Contexto.getPropiedad("EJB.CLASSES");
    } catch (Exception ee) {
    }
    try {
      // If reading EJB.USER throws, EJB.PASSWORD is not read either, and both keep the values they
      // already had.
      txUsuario = Contexto.getPropiedad("EJB.USER");
      txPassword = Contexto.getPropiedad("EJB.PASSWORD");
    } catch (Exception ee) {
    }

    Object contexto = null;

   // Usuario y password de la sesión, si existen
    if ( request != null ){
       // getSession() creates a session when none exists; values found in it win over the
       // configured user and password.
       HttpSession sessionj = request.getSession();
     if ( sessionj.getAttribute( "DruidaUsuario" ) != null )
       txUsuario = ( String )sessionj.getAttribute( "DruidaUsuario" );

     if ( sessionj.getAttribute( "DruidaPassword" ) != null )
      txPassword = ( String )sessionj.getAttribute( "DruidaPassword" );
   }
   // Guardamos el nombre del Servicio como atributo
   NombreServicio = propiedades.getNombreServicio();

   // Se cargan los campos de entrada y los campos de salida
   CamposEntrada   = new Vector();
   CamposEntrada   = propiedades.getCamposEntrada();
   CamposSalida    = new Vector();
   CamposSalida    = propiedades.getCamposSalida();

    // Creamos el nodo principal del que va a colgar todo
    Node rowSet = documento.createElement( "ROWSET2" );

    // Inicializamos el contador de peticiones para parar si la primera petición
    // no contiene ninguna condicion
    int i = 0;

    // Para las tramas para repeticion y/o Salida false
    if ( tramaReintento != null ) {
      // When tramaReintento is given, it is this Vector that obtenerCampoSimple later writes
      // condition values into.
      CamposTrama = new Vector();
    CamposTrama = tramaReintento;
   } else {
    CamposTrama = new Vector();
   	CamposTrama = propiedades.getCamposTrama();
    }
    CamposTramaValor = new Vector();
    CamposTramaValor = propiedades.getCamposTrama();

    // Para las condiciones de repeticion
    CondicionesTrama = new Vector();
    CondicionesTrama = propiedades.getCondicionesTrama();

    // Zero means no configured limit and is capped here at 10000 calls.
    int numeroTramas = propiedades.getNumeroTramas();
    if( numeroTramas == 0 ) numeroTramas = 10000;

    // *** Escribo traza código de desarrollo
    if( Contexto.getTrazasEnCalienteDesa() ) {
      // Development traces are built only while getTrazasEnCalienteDesa is on and go to Marcador
      // with type DES; failures are traced with type PIL.
      Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "LanzaServicio - Comprobamos variables" );
      m.setTipoTraza( "DES" );
      Marcador.addMarca( m );
    }

    // When there are conditions, CondicionesTrama must hold at least three entries, read by
    // position: stop field name, stop value, parent name.
    if( CondicionesTrama.size() > 0 ) {
    campoFinal = ((String)CondicionesTrama.elementAt(0));
    valorFinal = ((String)CondicionesTrama.elementAt(1));
      elPadre = ((String)CondicionesTrama.elementAt(2));
    }

    /* Creamos una serie de variables para el tratamiento de los EJBs
       ahora ya incluso para el metodo create
    */

    Object initial = null;
    Object objRemoto = null;
    Object res = null;
    Method obtenerMetodo = null;
   Method create = null;
    Class clase = null;
    Object[] valorEntrada = null;
    Vector valCampo = null;
    Object valDevuelto = null;
    Method metodoSel = null;
    Method[] metodosDef = null;
    int numMetodos = 0;
    int numEntradas = 0;
    int numParametros = 0;
    int numSalidas = 0;

    // Saved so that the finally block can put it back; getContexto may install the EJB.CLASSES
    // loader on this thread.
    ClassLoader cargadorAnterior = Thread.currentThread().getContextClassLoader();
    try {

    // Se obtiene el contexto
      initial = this.getContexto( request );

       // *** Escribo traza código de desarrollo
        if( Contexto.getTrazasEnCalienteDesa() ) {
          Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "LanzaServicio - Método lookup " + NombreServicio );
          m.setTipoTraza( "DES" );
          Marcador.addMarca( m );
        }

   // Realizamos el lookup
   clase = Class.forName( "java.lang.String" ); // Cargo el tipo de la Clase
    // No JNDI or EJB type is referenced at compile time. getDeclaredMethod finds only methods
    // declared by the context's own class, not inherited ones, and the lookup result is used as
    // the home object.
    obtenerMetodo = initial.getClass().getDeclaredMethod( "lookup" , clase );
   res = obtenerMetodo.invoke( initial, NombreServicio );

    // *** Escribo traza código de desarrollo
        if( Contexto.getTrazasEnCalienteDesa() ) {
          Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "LanzaServicio - Creamos el remoto ..." );
          m.setTipoTraza( "DES" );
          Marcador.addMarca( m );
        }

    // create must be a no-argument method declared on the home's own class; its result is the
    // remote object whose methods are searched next.
    create = res.getClass().getDeclaredMethod( "create" );

   // *** Escribo traza código de desarrollo
        if( Contexto.getTrazasEnCalienteDesa() ) {
          Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "LanzaServicio - HOME=" + create );
          m.setTipoTraza( "DES" );
          Marcador.addMarca( m );
        }

    objRemoto = create.invoke( res );

    // *** Escribo traza código de desarrollo
        if( Contexto.getTrazasEnCalienteDesa() ) {
          Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "LanzaServicio - Remoto=" + objRemoto );
          m.setTipoTraza( "DES" );
          Marcador.addMarca( m );
        }

        // *** Escribo traza código de desarrollo
        if( Contexto.getTrazasEnCalienteDesa() ) {
          Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "LanzaServicio - Método ejecutar ..." );
          m.setTipoTraza( "DES" );
          Marcador.addMarca( m );
        }

    // Obtenemos todos los métodos disponibles de la clase
    metodosDef = objRemoto.getClass().getDeclaredMethods();
    numMetodos = metodosDef.length;

    // The business method is chosen by name. Method.toString gives modifiers, return type,
    // Class.name and the parameter list, so the test matches any declared method whose name ends
    // in TipoOCS. getDeclaredMethods returns methods in no set order, and when several match, the
    // last one seen wins. If none matches, metodoSel stays null and the invoke below throws.
    for(int j=0; j < numMetodos; j++ ) {

      Method metodo = metodosDef[j];

            // *** Escribo traza código de desarrollo
            if( Contexto.getTrazasEnCalienteDesa() ) {
              Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "LanzaServicio - Método actual: "+metodo );
              m.setTipoTraza( "DES" );
              Marcador.addMarca( m );
            }

            // Nos quedamos con el método cuyo nombre coincida con el especificado
            // en la propiedad TipoOCS
            if( metodo.toString().indexOf( propiedades.getTipoOCS()+"(" ) != -1 ){
        metodoSel = metodo;

              // *** Escribo traza código de desarrollo
              if( Contexto.getTrazasEnCalienteDesa() ) {
                Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "LanzaServicio - Método localizado: "+metodo );
                m.setTipoTraza( "DES" );
                Marcador.addMarca( m );
              }
      }
    }

     // Each pass is one remote call. Without stop conditions it runs once; with them it repeats
     // until obtenerCampoSimple clears hayMas or numeroTramas calls have been made. Example:
     // numeroTramas 0 and a stop value that never appears give at most 10000 calls.
     while ( hayMas && i < numeroTramas ) {

    /**** CONDICION PARA INDICAR LA PARADA ****/
       int condicionParada = -1;
       // condicionParada acts only as a flag: it stays -1 without conditions, and otherwise takes
       // the configured count, which the code only compares with -1 to decide whether output
       // values feed the next call.
       if ( propiedades.getCondicionesTrama() != null )
      if ( propiedades.getCondicionesTrama().size() > 0 )
     condicionParada = propiedades.getNumeroTramas();

      /*** CONDICION FINAL PARA INDICAR LA PARADA ****/
      if ( CondicionesTrama.size() == 0 )
     hayMas = false;

      // i counts the calls made and is checked against numeroTramas at the top of the loop.
      i++;

       // By default the j-th parameter feeds the j-th input field, so parametros must hold at
       // least as many elements as CamposEntrada.
       valCampo = parametros;

       numParametros = parametros.size();
      numEntradas   = CamposEntrada.size();

            // *** Escribo traza código de desarrollo
            if( Contexto.getTrazasEnCalienteDesa() ) {
              Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "LanzaServicio - Invocando ejecutar" );
              m.setTipoTraza( "DES" );
              Marcador.addMarca( m );
            }

     /**** SE RELLENAN LOS CAMPOS DE ENTRADA ****/

    valorEntrada = new Object[numEntradas];
    // Compound inputs append their converted Vector here through meteCampoCompuesto.
    Vector tramaSalida = new Vector();

          numSalidas = CamposSalida.size();
        // Para las tramas para repeticion y/o Salida
        if ( tramaReintento != null ) {
          CamposTrama = new Vector();
      CamposTrama = tramaReintento;
     } else {
      CamposTrama = new Vector();
      CamposTrama = propiedades.getCamposTrama();
    }

          Object valor;

          // EJBJDBC passes the whole parameter vector as the single first argument, not one
          // element per input field.
          if( propiedades.getTipo() == Propiedades.CONECTOR_EJBJDBC ) {
            valCampo = new Vector();
            valCampo.addElement( parametros );
          }

          for(int j=0; j < numEntradas; j++ ) {

             // The raw parameter is converted to the field's Java type, after any repetition field
             // of the same name with a ValorCondicion has replaced it.
             valor = valCampo.elementAt( j );

             valorEntrada[j] = meteCampo( (DruidaCampo)CamposEntrada.elementAt( j ), tramaSalida, valor, j );

            // *** Escribo traza código de desarrollo
                if( Contexto.getTrazasEnCalienteDesa() ) {
                  Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "LanzaServicio - Parámetro "+j+" obtenido: "+valorEntrada[j] );
                  m.setTipoTraza( "DES" );
                  Marcador.addMarca( m );
                }
          }

       // The converted values are passed by position, so their count and types must fit the
       // selected method, or invoke throws.
       valDevuelto = metodoSel.invoke( objRemoto, valorEntrada );

           // *** Escribo traza código de desarrollo
            if( Contexto.getTrazasEnCalienteDesa() ) {
              Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "LanzaServicio - Objeto obtenido: "+valDevuelto );
              m.setTipoTraza( "DES" );
               Marcador.addMarca( m );
            }
          // Se interpretan todos los campos de salida
       for ( int contador=0 ; contador < numSalidas ; contador++ ) {

         // Each output field receives the whole returned object; a compound field expects it, or
         // its formatter's result, to be a Vector of rows.
         Element etiqueta = obtenerCampo( (DruidaCampo)CamposSalida.elementAt(contador), documento, valDevuelto, propiedades, request, druidaData );
         rowSet.appendChild( etiqueta );

       }

       /**** FIN DE INTERPRETE DE SALIDAS ****/

      // Si hay condicion de parada se actualizan las condiciones a partir de los campos devueltos

        if ( condicionParada != -1 ) {
      // Feeds this call's output into the next call: each repetition entry's ValorCondicion
      // becomes the hTabla value stored under the part of its ValorTrama before '.'. This
      // overwrites the text that obtenerCampoSimple wrote into the same entries, and for MARE
      // fields hTabla holds the Base64 serialization rather than the shown text. A key with no
      // value gives null, which leaves the plain parameter in place on the next call.
      CamposTrama = propiedades.getCamposTrama();
      int longitud = CamposTrama.size();

        for ( int j = 0 ; j < longitud ; j++ ) {
          DruidaCampo rowDef = (DruidaCampo)CamposTrama.elementAt( j );
          rowDef.setValorCondicion( ( String )hTabla.get( obtenerConPrefijo( rowDef.getValorTrama(), true ) ) );
         CamposTrama.setElementAt( rowDef, j );
        }
      }
    }
   } catch( Exception e ){

      // The full stack trace is captured as text for the PIL trace; the exception itself is then
      // rethrown unchanged.
      String stackTrace = "";
      java.io.OutputStream out = new java.io.ByteArrayOutputStream();
      java.io.BufferedOutputStream bufOut = new java.io.BufferedOutputStream( out );
      e.printStackTrace( new java.io.PrintStream( out ) );
      stackTrace = out.toString();

      // *** Escribo traza de error
      Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "N", stackTrace );
      m.setTipoTraza( "PIL" );
      Marcador.addMarca( m );

      String eTrace = e.toString();

      eTrace.replace( '\r', ' ' ).replace( '\n', ' ' );

        throw e;
    } finally {
      // Runs on success and on failure alike, so the loader installed by getContexto does not
      // outlive this call on the thread.
      Thread.currentThread().setContextClassLoader( cargadorAnterior );
    }

    // Devolvemos los nodos
    return rowSet;
  }

  /*********************************************************************************************************/

  private synchronized Object getContexto( HttpServletRequest request ) throws Exception {

    // *** Escribo traza código de desarrollo
    if( Contexto.getTrazasEnCalienteDesa() ) {
      Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "getContexto()" );
      m.setTipoTraza( "DES" );
      Marcador.addMarca( m );
    }

     // Returns a javax.naming.InitialContext as a plain Object. With EJB.SESION set, it first
     // looks for one cached in the session; when none is found, it builds a new one from the EJB
     // settings. Any failure is traced and turned into a generic connection Exception.
     Object init = null;

      try {
          Class clsContexto;
          boolean sesion = false;
          boolean existeSesion = false;


        // Comprobamos si hay que mantener la conexion de sesión
             try {
            String conSesion = Contexto.getPropiedad( "EJB.SESION" );

            // Compared case-insensitively, so both s and S turn the session cache on.
            if ( conSesion != null && conSesion.toUpperCase().equals( "S" ) ) {
            sesion = true;
            // The context is cached under DR_SESION_INITIAL_CTX further down, and later calls in
            // the same session reuse it with the credentials it was built with.
            init = request.getSession( true ).getAttribute( "DR_SESION_INITIAL_CTX" );

            if ( init != null ) {
              existeSesion = true;
            }
         }
       } catch ( Exception ee ) {}

        // Se obtiene el contexto
          ClassLoader clsLoader = Thread.currentThread().getContextClassLoader();

          // Cargamos todo el classPath a través de un classLoader
          if(  txClasses != null && !txClasses.equals( "vacio" ) ) {

          // A non-null EJB.CLASSES other than "vacio" sets the URLClassLoader as this thread's
          // context loader. LanzaServicio puts the previous one back when the call ends.
            if ( cargadorClases == null )
              cargadorClases = new URLClassLoader ( new URL[]{ new URL( txClasses ) } );
            // cargadorClases is static and built only once, from the EJB.CLASSES URL seen first;
            // later values of that property do not change it.
            clsLoader = cargadorClases;
            Thread.currentThread().setContextClassLoader( clsLoader );
        }

        // A cached context skips construction entirely, environment included.
        if ( init == null ) {

        // Se crea un hashtable vacio
        Hashtable obj = new Hashtable();

        // Standard JNDI environment keys for the initial context factory class and the provider
        // URL.
        obj.put( "java.naming.factory.initial", txContext );
        obj.put( "java.naming.provider.url", txURL );

        // Hashtable accepts no null values, so EJB.CONTEXT and EJB.URL must be set, and a password
        // is required whenever a user is; otherwise a put throws and ends in the generic
        // connection error.
        if(txUsuario != null && txUsuario.length() != 0 ){
           obj.put( "java.naming.security.principal", txUsuario );
           obj.put( "java.naming.security.credentials", txPassword );
        }

        // Cargamos la clase
          clsContexto = clsLoader.loadClass( "javax.naming.InitialContext" );
        // JNDI loads the factory class through the thread's context loader, which has been set
        // above when EJB.CLASSES is configured.
        Class[] tipo = new Class[1];
        tipo[0] = Class.forName( "java.util.Hashtable" );
          init = clsContexto.getConstructor( tipo ).newInstance( new Object[]{ obj } );

        // Only a newly built context is stored, so a session keeps the first one it got.
        if ( sesion ) {
          request.getSession( true ).setAttribute( "DR_SESION_INITIAL_CTX", init );
       }
     }

    } catch ( Exception e ) {
        // The short message is traced first and the stack trace after it; the caller sees only the
        // generic message, with no cause attached.
        Marcador.addMarca( new Marca( new java.util.Date(), "", null, "", "EJ", "", "--", "--", "N", e.toString() ) );

       // Paso la traza
      String stackTrace = "";
      java.io.OutputStream out = new java.io.ByteArrayOutputStream();
      java.io.BufferedOutputStream bufOut = new java.io.BufferedOutputStream( out );
      e.printStackTrace( new java.io.PrintStream( out ) );
      stackTrace = out.toString();

      // *** Escribo traza de Excepcion
      Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", stackTrace );
      m.setTipoTraza( "PIL" );
      Marcador.addMarca( m );

       throw new Exception( "No se ha podido conectar con el Servidor de Aplicaciones" );
      }

    return init;
   }

  /*********************************************************************************************************/

    public String getIndice() {

    // Serializes the repetition fields as nombre#valorCondicion#valorTrama entries joined by '|'.
    // Example: entries A (condition 5, trama X) and B (no condition, trama Y) give A#5#X|B#null#Y,
    // because string concatenation prints null. CamposTrama must have been set by LanzaServicio
    // first.
    String indice = "";
    DruidaCampo rowDef;

    int longitud = CamposTrama.size();

    for ( int i = 0 ; i < longitud ; i++ ) {

      rowDef = ( DruidaCampo )CamposTrama.elementAt( i );

      if ( indice.length() > 0 )
     indice = indice + "|";

      indice = indice + rowDef.getNombre() + "#" + rowDef.getValorCondicion() + "#" + rowDef.getValorTrama();

    }

    // A tracing failure is ignored so that the index is still returned.
    if( Contexto.getTrazasEnCalienteDesa() ) {
      try {
      Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "getIndice = "+indice );
      m.setTipoTraza( "DES" );
            Marcador.addMarca( m );
      } catch( Exception e ) {}
    }

    return indice;
  }

  /****************************************************************************************/

  public Vector getVectorTramado() throws Exception {

    // Returns the same Vector the instance works with, holding the ValorCondicion values left by
    // the last pass; it is null before LanzaServicio runs.
    if( Contexto.getTrazasEnCalienteDesa() ) {
      Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "getVectorTramado = "+CamposTrama );
      m.setTipoTraza( "DES" );
       Marcador.addMarca( m );
    }

    return CamposTrama;

  }

  /****************************************************************************************/

  public boolean hayMas() {
     // False once the stop value has been seen, or after a call made without conditions.
     return hayMas;
  }

  /****************************************************************************************/

  public Object leeCampo( DruidaCampo campo, Object dato ) throws Exception {

    // *** Escribo traza código de desarrollo
    if( Contexto.getTrazasEnCalienteDesa() ) {
      // Converts an input value: a field with a list of subfields is read as a Vector, element by
      // element; any other field is converted by its type.
      Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "leeCampo( "+campo.getNombre()+", "+dato+")" );
      m.setTipoTraza( "DES" );
       Marcador.addMarca( m );
      }

      // Se comprueba si la clase es compuesta o no
    if ( campo.getListaCampos() == null )
     return leeCampoSimple( campo, dato );
    else
     return leeCampoCompuesto( campo, dato );
  }

  /****************************************************************************************/

   public Object leeCampoCompuesto( DruidaCampo campo, Object dato ) throws Exception {

     // *** Escribo traza código de desarrollo
     if( Contexto.getTrazasEnCalienteDesa() ) {
       Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "leeCampoCompuesto( "+campo.getNombre()+", "+dato+")" );
       m.setTipoTraza( "DES" );
       Marcador.addMarca( m );
     }

      // dato must be a Vector with at least one element per subfield. Element i is converted by
      // subfield i, recursing into nested lists, and the results come back in a new Vector in the
      // same order.
      int numCampos = campo.getListaCampos().size();
    Vector ahora = (Vector)dato;
     int numFilasObn = ahora.size();

     Vector retorno = new Vector();

    int ocurrencias = campo.getOcurrencias();

       int max = 0;

    if ( numFilasObn < ocurrencias)
     max = numFilasObn;
    else
      max = ocurrencias;

    for( int i =0; i < numCampos; i++ ) {

      retorno.addElement( leeCampo((DruidaCampo)campo.getListaCampos().elementAt(i),ahora.elementAt(i) ) );

    }

      return retorno;
    }

  /****************************************************************************************/

    public Object leeCampoSimple( DruidaCampo campo, Object dato ) throws Exception {

      // *** Escribo traza código de desarrollo
      if( Contexto.getTrazasEnCalienteDesa() ) {
        Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "leeCampoSimple( "+campo.getNombre()+", "+dato+")" );
        m.setTipoTraza( "DES" );
        Marcador.addMarca( m );
      }

      Object aux = null;
      Object dev = dato;

      // *** VALOR NULO
      boolean nulo = false;

      DruidaCampo rowDef;

      // *** Condicion marcada
      int numCondiciones = CamposTrama.size();
      // A repetition field with the same name and a non-null ValorCondicion replaces the value;
      // when several match, the last one wins.
      for ( int i = 0 ; i < numCondiciones ; i++ )  {

        rowDef = ( DruidaCampo )CamposTrama.elementAt( i );

        if ( campo.getNombre().equals( rowDef.getNombre() ) ) {
          if( rowDef.getValorCondicion() != null )
            dev = rowDef.getValorCondicion();
        }
      }

      // A null value, or text that trims to the word null, counts as no value: a mandatory field
      // throws, and any other field yields null whatever its type.
      if ( dev == null )
        nulo = true;
      else {
        if( dev.toString().trim().equals( "null" ) )
          nulo = true;
      }

    // sino devuelve los valores en función de su tipo y formato
    if ( nulo ) {

        if ( campo.getObligatorio() )
        throw new Exception( "Al campo "+campo.getNombre()+" no se le puede asignar un valor nulo porque es un campo obligatorio" );
        else {

         int tipo = 0;
     aux = null;

      if ( campo.getTipo().equals( "STRING" ) ) {
       tipo = 1;
     aux = null;
      } else if ( campo.getTipo().equals( "DATE" ) ) {
       tipo = 2;
      aux = null;
     } else if ( campo.getTipo().equals( "INTEGER" ) ) {
     tipo = 3;
      aux= null;
     } else if ( campo.getTipo().equals( "TIMESTAMP" ) ) {
     tipo = 4;
      aux= null;
     } else if ( campo.getTipo().equals( "FLOAT" ) ) {
     tipo = 5;
     aux= null;
     } else if( campo.getTipo().equals( "DOUBLE" ) ) {
     tipo = 6;
      aux= null;
     } else {
      aux= null;
     }
   }
  } else {
    // Every conversion except STRING and OBJETO uses the trimmed text of the value. A failure
    // becomes an Exception naming the field and its expected type, and a type not listed here
    // yields null.
    if ( campo.getTipo().equals( "STRING" ) ) {
      try {
         aux = dev.toString();
       } catch(Exception e ){
        throw new Exception( "El conector espera que al CAMPO "+campo.getNombre()+" se le asigne un valor de tipo "+campo.getTipo());
       }

       } else if ( campo.getTipo().equals( "DATE" ) ) {
       try {
         // SimpleDateFormat parses leniently by default, so out-of-range day or month values roll
         // over instead of failing.
         SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
         aux = sdf.parse( dev.toString().trim() );
       } catch(Exception e ){
        throw new Exception( "El conector espera que al CAMPO "+campo.getNombre()+" se le asigne un valor de tipo "+campo.getTipo());
       }
     } else if ( campo.getTipo().equals( "INTEGER" ) ) {
       try{
         // new Integer rejects decimals and blank text with NumberFormatException, which is
         // reported as a type error.
         aux = new Integer( dev.toString().trim() );
       } catch(Exception e ){
        throw new Exception( "El conector espera que al CAMPO "+campo.getNombre()+" se le asigne un valor de tipo "+campo.getTipo());
       }
       } else if ( campo.getTipo().equals( "TIMESTAMP" ) ) {
       try{
         SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.S" );
         Date date;
         try {
           date = sdf.parse( dev.toString().trim() );
         } catch( java.text.ParseException pe ) {
           // Epoch 0 stands for failure here, so a value that really parses to epoch 0 also goes
           // on to the second pattern.
           date = new Date( 0 );
         }
    // A timestamp first parses as yyyy-MM-dd HH:mm:ss.S. The second pattern is tried when
    // that fails or gives epoch 0.
    if ( date.getTime() == 0 ) {
      sdf = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" );
      date = sdf.parse( dev.toString().trim() );
        }
         aux = new Timestamp( date.getTime() );
         } catch(Exception e ){
        throw new Exception( "El conector espera que al CAMPO "+campo.getNombre()+" se le asigne un valor de tipo "+campo.getTipo() );
       }
     } else if( campo.getTipo().equals( "FLOAT" ) ) {
     try{
           aux = new Float( dev.toString().trim() );
     } catch(Exception e ){
      throw new Exception( "El conector espera que al CAMPO "+campo.getNombre()+" se le asigne un valor de tipo "+campo.getTipo());
     }
     } else if( campo.getTipo().equals( "DOUBLE" ) ) {
     try{
           aux = new Double( dev.toString().trim() );
     } catch(Exception e ){
      throw new Exception( "El conector espera que al CAMPO "+campo.getNombre()+" se le asigne un valor de tipo "+campo.getTipo());
     }
     } else if( campo.getTipo().equals( "OBJETO" ) ) {
      try{
        // OBJETO values pass through as received.
        aux = dev;
      } catch(Exception e ){
      throw new Exception( "El conector espera que al CAMPO "+campo.getNombre()+" se le asigne un valor de tipo "+campo.getTipo());
      }
     } else if( campo.getTipo().indexOf( "MARE" ) != -1 ) {
         try {

       // The MARE formatter is named by the format set below and receives name#type as the field
       // name, e.g. IMPORTE#MAREINTEGER; the name is restored afterwards, but the
       // DruidaMareEntrada format stays on campo.
       String sCampo = campo.getNombre();
       // Recojo el formato
       campo.setFormato( "DruidaMareEntrada" );
       campo.setNombre( campo.getNombre()+ "#" + campo.getTipo() );

       aux = this.obtenFormato( campo, dev, null, null );
       campo.setNombre( sCampo );
        } catch(Exception e ){
         throw new Exception( "El conector espera que al CAMPO "+campo.getNombre()+" se le asigne un valor de tipo "+campo.getTipo());
        }
     }
   }

    return aux;
  }

  /****************************************************************************************/


  public Object meteCampo( DruidaCampo def, Vector retorno, Object objDef, int posicion ) throws Exception {

    // Applies the same repetition override as leeCampoSimple before dispatching, so compound
    // inputs also take a condition value stored under their own name.
    Object dev  = objDef;

    DruidaCampo rowDef;

    // *** Condicion marcada
    int numCondiciones = CamposTrama.size();
    for ( int i = 0 ; i < numCondiciones ; i++ )  {

      rowDef = ( DruidaCampo )CamposTrama.elementAt( i );


      if ( def.getNombre().equals( rowDef.getNombre() ) ) {
        if( rowDef.getValorCondicion()!= null )
          dev = rowDef.getValorCondicion();
          }
    }

    if( Contexto.getTrazasEnCalienteDesa() ) {
      Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "meteCampo( "+def.getNombre()+", "+retorno+", "+objDef+", "+posicion+")" );
      m.setTipoTraza( "DES" );
      Marcador.addMarca( m );
    }

    if ( def.getListaCampos() == null )
      return meteCampoSimple( def, retorno, dev, posicion );
     else
    return meteCampoCompuesto( def, retorno, dev, posicion );

  }

  /****************************************************************************************/

  public Vector meteCampoCompuesto( DruidaCampo campo, Vector retorno, Object parametro, int posicion ) throws Exception {

    // *** Escribo traza código de desarrollo
    if( Contexto.getTrazasEnCalienteDesa() ) {
      Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "meteCampoCompuesto( "+campo.getNombre()+", "+retorno+", "+parametro+", "+posicion+")" );
      m.setTipoTraza( "DES" );
      Marcador.addMarca( m );
    }

     // retorno is the caller's Vector; the converted subfield Vector is appended to it and also
     // returned.
     Vector listaCampos = retorno;

     Object valor = leeCampoCompuesto( campo, parametro );

      listaCampos.addElement( valor );

      return (Vector) valor;

    }

  /****************************************************************************************/


  public Object meteCampoSimple( DruidaCampo campo, Vector listaCampos, Object dat, int posicion ) throws Exception {

    // *** Escribo traza código de desarrollo
    if( Contexto.getTrazasEnCalienteDesa() ) {
      Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "meteCampoSimple( "+campo.getNombre()+", "+listaCampos+", "+dat+", "+posicion+")" );
      m.setTipoTraza( "DES" );
      Marcador.addMarca( m );
    }

      // listaCampos and posicion appear only in the trace; the value is converted exactly as
      // leeCampoSimple does it.
      return leeCampoSimple( campo,dat );

  }

  /****************************************************************************************/

  public Object obtenFormato( DruidaCampo campo, Object valor, HttpServletRequest request, DruidaDataBase druidaData ) throws Exception {

    // *** Escribo traza código de desarrollo
    if( Contexto.getTrazasEnCalienteDesa() ) {
      Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenFormato("+campo.getNombre()+", "+valor+")" );
      m.setTipoTraza( "DES" );
      Marcador.addMarca( m );
    }

    // Runs the formatter class named by campo's format on the value. With no format, the value
    // comes back unchanged, except that null becomes an empty string.
    Object devFormato = valor;

    // si nulo iniciliazamos aux a blanco
    if ( devFormato == null )
       devFormato = new String("");

    try {

      // Se comprueba si existe formato
       if( campo.getFormato() != null && campo.getFormato().length() > 0 ) {

          // Class.forName resolves the name through this class's defining loader, not the thread's
          // context loader, so formatter classes must be visible to it. Each call creates a new
          // formatter, which needs a public no-argument constructor and must be a
          // DruidaFormatoObjeto.
          Object claseOb = null;
          // Llamar a formateadores
          claseOb = (Object)(Class.forName( campo.getFormato() ).getConstructor().newInstance());

             ( ( DruidaFormatoObjeto )claseOb ).setRequest( request );
         ( ( DruidaFormatoObjeto )claseOb ).setDruidaData( druidaData );

        // Asignamos parametros
         ( ( DruidaFormatoObjeto )claseOb ).formatea( campo.getNombre(), devFormato );

         // The same field name is given to formatea and to getCampo, and whatever getCampo returns
         // is the result, null included.
         devFormato = ( ( DruidaFormatoObjeto )claseOb ).getCampo( campo.getNombre() );

      }

    } catch(ClassNotFoundException e) {
       // Only a missing formatter class gets its own message; other failures, such as a
       // ClassCastException from a class that is not a DruidaFormatoObjeto, propagate unchanged.
       throw new Exception( "Falta la clase de formateo "+campo.getFormato() );
    } catch(Exception e) {
       throw e;
    }

    // *** Escribo traza código de desarrollo
    if( Contexto.getTrazasEnCalienteDesa() ) {
      Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenFormato("+campo.getNombre()+", "+valor+") = "+devFormato );
      m.setTipoTraza( "DES" );
      Marcador.addMarca( m );
    }

      return devFormato;

    }

  /****************************************************************************************/

    private Element obtenerCampo( DruidaCampo def, Document document, Object dato, Propiedades propiedades, HttpServletRequest request, DruidaDataBase druidaData ) throws Exception {

       // *** Escribo traza código de desarrollo
       if( Contexto.getTrazasEnCalienteDesa() ) {
         // Renders one output field: a field with subfields becomes a ROWSET element, and any
         // other field becomes a CAMPO element.
         Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampo("+def.getNombre()+", "+document+", "+dato+", "+propiedades+")" );
         m.setTipoTraza( "DES" );
         Marcador.addMarca( m );
      }

       // Se comprueba si la clase es compuesta o no
        if ( def.getListaCampos() == null )
         return obtenerCampoSimple( def,document,dato, propiedades, request, druidaData );
        else
        return obtenerCampoCompuesto( def,document,dato, propiedades, request, druidaData );
    }

  /****************************************************************************************/

    private Element obtenerCampoCompuesto( DruidaCampo def, Document document, Object dato, Propiedades propiedades, HttpServletRequest request, DruidaDataBase druidaData ) throws Exception {

      // *** Escribo traza código de desarrollo
    if( Contexto.getTrazasEnCalienteDesa() ) {
      Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampoCompuesto("+def.getNombre()+", "+document+", "+dato+", "+propiedades+")" );
      m.setTipoTraza( "DES" );
      Marcador.addMarca( m );
    }

       // Turns a Vector of rows into a ROWSET with one ROW per row that produces content.
       // Subfields map to the row's columns in order, unless they carry a PosicionEnRowset.
       int numCampos = def.getListaCampos().size();

       DruidaCampo def2;

       // Nodo ROWSET del array
      Element arrar = document.createElement( "ROWSET" );


      Vector ob = null;

      //Recoger el nombre antes de invocar a la tablaXML
    String nombreCampoArray = def.getNombre();
    // Name and format are saved because the format branches change def for the formatter call;
    // both are put back before the rows are walked.
    String formatoCampoArray = def.getFormato();

  if ( def.getFormato() != null && def.getFormato().trim().length() > 0 ) {

      // MARETABLA swaps in the DruidaMareTABLA formatter and gives it the part of the name after
      // '.'. Example: a field LISTA.CLIENTES calls the formatter as CLIENTES and gets the ID
      // LISTA.CLIENTES_ROWSET.
      if ( def.getFormato().equals( "MARETABLA" ) ) {

        // *** Escribo traza código de desarrollo
    if( Contexto.getTrazasEnCalienteDesa() ) {
      Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampoCompuesto - MARETABLA" );
      m.setTipoTraza( "DES" );
      Marcador.addMarca( m );
    }

        //... procedo a rellenar caso en que es un map mare
         def.setFormato( "DruidaMareTABLA" );

          // recojo ahí el nombreCampoSinMARETABLA
          def.setNombre( obtenerConPrefijo( def.getNombre(), false ) );

          // *** Escribo traza código de desarrollo
          if( Contexto.getTrazasEnCalienteDesa() ) {
            Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampoCompuesto - MARETABLA con nombre "+obtenerConPrefijo( def.getNombre(), false ) );
            m.setTipoTraza( "DES" );
      Marcador.addMarca( m );
          }

          Object aux="";
          aux=obtenFormato( def, dato, request, druidaData );
          // The formatter's result must be a Vector of rows, and null counts as no rows;
          // obtenFormato never passes null in, so a null here comes from the formatter itself.
          if(aux==null){
            // en este caso se equipara el rowset de objetos como un Vector vacío
            ob = new Vector();
          } else {
            ob = (Vector) aux;
          }

          arrar.setAttribute( "ID", nombreCampoArray+"_ROWSET" );

      } else if ( def.getFormato() != null && def.getFormato().trim().length() > 0 ) {

        // *** Escribo traza código de desarrollo
    if( Contexto.getTrazasEnCalienteDesa() ) {
      Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampoCompuesto - "+def.getFormato() );
      m.setTipoTraza( "DES" );
            Marcador.addMarca( m );
      }

      //... procedo a rellenar otro formato

          // recojo ahí el nombreCampoSinFORMATO
          def.setNombre( obtenerConPrefijo( def.getNombre(), false ) );

          // *** Escribo traza código de desarrollo
          if( Contexto.getTrazasEnCalienteDesa() ) {
            Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampoCompuesto - "+def.getFormato()+" con nombre "+obtenerConPrefijo( def.getNombre(), false ) );
            m.setTipoTraza( "DES" );
      Marcador.addMarca( m );
          }

          // Any other format is used as given, with the same name shortening and the same Vector
          // rule as MARETABLA.
          Object aux = "";
          aux = obtenFormato( def, dato, request, druidaData );

          if ( aux == null ) {
            ob = new Vector();
          } else {
            ob = ( Vector ) aux;
          }

         arrar.setAttribute( "ID", nombreCampoArray+"_ROWSET" );
     } else {
       Vector vDato = (Vector) dato;
       ob = vDato;
       arrar.setAttribute( "ID", nombreCampoArray );
     }
  } else {

  // Without a format, dato itself must be the Vector of rows, and the ROWSET ID is the plain field
  // name.
  Vector vDato = ( Vector ) dato;

  ob = vDato;
  arrar.setAttribute( "ID", nombreCampoArray );
  }
  def.setNombre( nombreCampoArray );
  def.setFormato( formatoCampoArray );
     // Each element of ob is one row, itself a Vector of column values. A null row reads no
     // column, and its simple subfields then render as empty text.
     int numFilasObn = ob.size();
    Element rowSets;

    // Ahora recorro el array de 'nombre ROW' veces
    for ( int i=0; i < numFilasObn; i++ ) {

     if ( ob.size() > 0 ) {

     // hTabla and strValAct are instance fields: they are reset for every row, and a nested
     // compound subfield resets them again while it runs.
     hTabla = null;
     hTabla = new HashMap();

     strValAct = null;

      rowSets = document.createElement( "ROW" );
      rowSets.setAttribute( "check", "N" );

      // col is the next column to read for subfields without a PosicionEnRowset; it advances only
      // when a column is actually read from the row.
      int col = 0;

      /******PRIMERA PASADA ****/

        boolean primerId = true;
        int posicionEnRowset = 0;
        String temp = "";
        int tope = 0;

      for ( int j=0; j < numCampos; j++) {

       def2 = (DruidaCampo) def.getListaCampos().elementAt( j );

        // The key shared with hTabla is the part of the subfield name before '.'.
        String aux = obtenerConPrefijo( def2.getNombre(), true );

        obtenerConPrefijo( def2.getNombre(), false );

        // Obtengo la posicion en el rowset
        if ( def2.getPosicionEnRowset() > -1) {
         posicionEnRowset = def2.getPosicionEnRowset();
       } else {
         posicionEnRowset = col;
       }

       // Obtengo el campo
        Object dato2 = null;

        // A value already stored under the same key in this row is reused instead of reading a
        // column, and col does not advance, so later subfields that share a prefix consume no
        // column.
        if(hTabla.get(aux) != null){

          dato2 = hTabla.get(aux);
          if(dato2==null)
           dato2 = new String("");
      }else if(ob.elementAt(i) != null) {

       Vector ahora = (Vector) ob.elementAt(i);

         tope = ahora.size();

         // A null cell becomes an empty string, while an index past the end of the row throws.
         if(ahora.elementAt( posicionEnRowset ) != null){

           dato2 = ahora.elementAt( posicionEnRowset );
        }else{
          dato2 = new String("");
        }

        col++ ;
      }

     // Each subfield that is not CONCATENAR, simple or compound, goes through the same recursion
     // and is added to the ROW; a subfield with a null type falls into neither branch and produces
     // nothing.
     if ( def2.getTipo() != null && !def2.getTipo().equals( "CONCATENAR" ) ) {
      // obtengo el campo que se desea

         Element nodo = obtenerCampo( def2, document,dato2, propiedades, request, druidaData );

         rowSets.appendChild( nodo );

     // si es de tipo concatenar generamos un campo con toda la
     // concatenacion de los literales y los campos;
     // si la concatenacion esta vacia no se genera el campo
     } else if ( def2.getTipo() != null && def2.getTipo().equals( "CONCATENAR" ) ) {

      //... procedo a rellenar otro formato
       Vector concatCampos = def2.getListaCampos();
      int numConcats = concatCampos.size();
      // The CONCATENAR field holds no column of its own, so the step taken for it above is undone,
      // and its parts read from col onward, with globalcol counting what they consume. Example:
      // subfields A, B (CONCATENAR of X and Y) and C over row [a, x, y, c]: A reads 0, col goes to
      // 1, then 2 and back to 1; X reads 1, Y reads 2, col becomes 3, and C reads c.
      col--;
      int counterlocal = 0;
      int globalcol = 0;
      // valorx starts as the CONCATENAR cell and keeps its last value for literal parts and null
      // rows.
      Object valorx = dato2;

         String concatena = "";

       for ( int concats = 0; concats < numConcats; concats++ ) {

      // obtengo el campo
         DruidaCampo defx = (DruidaCampo) concatCampos.elementAt( concats );

         //para los campos reales
         if (hTabla.get(obtenerConPrefijo(defx.getNombre(), true)) != null){
          // A part already stored in hTabla, such as an earlier subfield or literal, is reused
          // without reading a column.
          valorx = hTabla.get(obtenerConPrefijo(defx.getNombre(), true));
         } else if ( !defx.getLiteral() ) {

            if (ob.elementAt(i) != null) {
               Vector ahora = (Vector) ob.elementAt(i);

               tope = ahora.size();

              // Whether parts use their own PosicionEnRowset depends on the CONCATENAR field's
              // position, not on each part's.
              if ( def2.getPosicionEnRowset() > -1) {
                  counterlocal = defx.getPosicionEnRowset();
         } else {
           counterlocal = col + globalcol;
         }

          valorx = ahora.elementAt( counterlocal );
              counterlocal++;
              globalcol++;
            }
       }

           // Rendered only for its side effects: obtenerCampoSimple stores the value in hTabla and
           // may set strValAct, repetition values and hayMas. The element itself is dropped.
           obtenerCampo( defx,document,valorx, propiedades, request, druidaData );

          // The text appended is the hTabla value for the part's key, run through the part's
          // current format. For MARE types, hTabla holds the Base64 serialization, and the format
          // left on defx by obtenerCampoSimple is its DruidaMare class; a missing key reaches the
          // formatter as an empty string.
          Object concatenatemp = obtenFormato( defx, hTabla.get(obtenerConPrefijo(defx.getNombre(), true)), request, druidaData );

      String sValor = "";
        if( concatenatemp != null ) sValor = concatenatemp.toString();
      concatena += sValor;

    }

     col = col+globalcol;

     // An empty result produces no CAMPO, so a CONCATENAR whose parts are all empty leaves nothing
     // in the ROW.
     if ( concatena != null && concatena.length() > 0 ) {

         // se insertan los valores obtenidos dentro de los tag <CAMPO> </CAMPO>
     Element cam = document.createElement( "CAMPO" );
   // The concatenated CAMPO carries the CONCATENAR field's own name and type.
   cam.setAttribute( "NOMBRE", def2.getNombre() );
   cam.setAttribute( "TIPO", def2.getTipo() );

   // si no es version 1 se utiliza nodotexto en vez de Valor del Campo
         if ( propiedades.getVersion() != 1 ) {

       //se inserta dentro
       cam.appendChild( document.createTextNode( quitaEntidad( concatena ) ) );
         } else {
           // Version 1 puts the text in a VALOR attribute, and other versions use a text node, as
           // obtenerCampoSimple does.
           String valco = quitaEntidad( concatena );
           cam.setAttribute( "VALOR", valco );
        }
           //se inserta dentro
           rowSets.appendChild( cam );
     }
      } // fin de si es una campo normal o simple

      // agregar column ID
   if ( strValAct != null && primerId ) {
          // The ROW ID is the first text put into strValAct in this row, that is, the first simple
          // field rendered; primerId keeps it from being set twice.
          rowSets.setAttribute( "ID", strValAct );
       primerId = false;
        }
      }

      // este se tiene que comprobar o para borrar un row
      if ( rowSets.hasChildNodes() ) {
         // A ROW with no child elements is dropped; an ID attribute alone does not keep it.
         arrar.appendChild( rowSets );

       }
     } // fin de si row count es mayor que 0

     // Cleared so that the next row's ID cannot come from this one.
     strValAct = null;

   }
      return arrar;
    }

    /*******************************************************************************/

    private Element obtenerCampoSimple( DruidaCampo def, Document document, Object dato, Propiedades propiedades, HttpServletRequest request, DruidaDataBase druidaData ) throws Exception {
    // The MARE branches shorten def's name for their formatter; it is restored before returning so
    // that the next row reads the same definition
    String nombreDefinido = def.getNombre();

      // *** Escribo traza código de desarrollo
       if( Contexto.getTrazasEnCalienteDesa() ) {
         Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampoSimple("+def.getNombre()+", "+document+", "+dato+", "+propiedades+")" );
         m.setTipoTraza( "DES" );
         Marcador.addMarca( m );
       }

    // Renders one value as a CAMPO element. As side effects, it stores the raw or serialized value
    // in hTabla, offers its text as the row ID, copies it into matching repetition fields and
    // checks the stop condition. A null value is treated as an empty string.
    Object valor = dato;

    // Si no se recibe valor se usa una cadena vacia
    if( valor == null)
       valor = new String("");

    // Se crea el nodo en el XML
    Element campo = document.createElement( "CAMPO" );
      // NOMBRE and TIPO are read before redefinition. Because the redefinition stays on def, only
      // the first rendering of a field shows its configured type, and later ones show the
      // redefined type.
      campo.setAttribute( "NOMBRE", def.getNombre() );

      // Ahora tipo
      if( def.getTipo().equals("FICHERO") )
      campo.setAttribute( "TIPO", "FICHEROSTREAM" );
      else
      campo.setAttribute( "TIPO", def.getTipo() );

       // Identificador del tipo de formateo
      String textoFormateado = "";

    /*** Inicializamos los campos de formateo ***/
    /* formato del número */
    String deci = "0";
    // The number pattern is 0. followed by one zero per user decimal, with the user's decimal
    // character and no grouping. Example: 2 decimals and ',' give 0.00, so 3.5 prints as 3,50.
    String num = deci + ".";

    int nDecimales = druidaData.usuarioNumeroDecimales();
    for(int i=0; i < nDecimales; i++ )
      num = num + "0";

    String caracter_separa_decima = druidaData.usuarioCaracterDecimal();

    DecimalFormatSymbols dfs = new DecimalFormatSymbols();
    // The first character of the user's decimal setting is used, so an empty setting makes this
    // throw.
    dfs.setDecimalSeparator( caracter_separa_decima.toCharArray()[0] );
    NumberFormat nf = new DecimalFormat( num, dfs );

    /* formato dela fecha */
    String formato_fecha_orig = druidaData.usuarioFormatoFecha();
    // hacemos un mapping de los patrones de los formateadores
    formato_fecha_orig = reemplazar( formato_fecha_orig, "D", "dd" );
    // Example: a user pattern D/M/Y is dd/M/Y at this point, then becomes dd/#pepe#/Y, then
    // dd/MM/Y, and finally dd/MM/yyyy.
    formato_fecha_orig = reemplazar( formato_fecha_orig, "M", "#pepe#" );
    formato_fecha_orig = reemplazar( formato_fecha_orig, "#pepe#", "MM" );
    // The user date pattern uses D, M and Y; they are mapped to SimpleDateFormat letters before
    // the formatter is built. Every occurrence of each letter is mapped.
    formato_fecha_orig = reemplazar( formato_fecha_orig, "Y", "yyyy" );
    // Used only for MAREDATE and MARETIMESTAMP values.
    SimpleDateFormat sdf_newJVMs = new SimpleDateFormat( formato_fecha_orig );
    /********************************************/

    boolean redefCompuesta = false;

    // Redefinicion de nativos
    try {
      // Any exception in this block is swallowed by the outer catch: a missing property leaves def
      // with whatever type and format it has reached, and the message built inside never reaches
      // the caller. def is changed in place and only its name is restored at the end, so later
      // rows and calls see the redefined type and format.
      if ( Contexto.getPropiedad( "REDEFINE.NATIVOS" ) != null && Contexto.getPropiedad( "REDEFINE.NATIVOS" ).equals( "S" ) ) {
        redefCompuesta = true;

        // Objects, files and fields that already have a format become OBJETO, with the formatter
        // named by REDEFINE.<type>; for example, a FICHERO field takes its format class from
        // REDEFINE.FICHERO.
        if ( def.getTipo().equals( "OBJETO" ) ||
         def.getTipo().equals( "FICHERO" ) || ( def.getFormato() != null && !def.getFormato().equals( "" ) ) ) {

          // Se comprueba si la propiedad está definida o no
          try {
              String tipoDef = Contexto.getPropiedad( "REDEFINE."+def.getTipo() );
             def.setTipo( "OBJETO" );
            def.setFormato( tipoDef );
           }catch(Exception e) {
             throw new Exception( "No existe ningún formateador para tratar los objetos de tipo "+def.getTipo() );
            }

        } else {
            // Vemos si está en la tabla de reDefine
          if ( tablaRedefine.contains( def.getTipo() ) ) {

            // Native types default to MARE<type>; for example, INTEGER becomes MAREINTEGER when
            // reading REDEFINE.INTEGER throws. A configured value containing MARE becomes the
            // type, and any other value becomes the formatter of an OBJETO field.
            String tipoDef = "MARE"+def.getTipo();

            // Se comprueba si la propiedad está definida o no
            try {
              tipoDef = Contexto.getPropiedad( "REDEFINE."+def.getTipo() );
            } catch( Exception e ) {}

            if ( tipoDef.indexOf( "MARE" ) != -1 ) {
              def.setTipo( tipoDef );
            } else {
              def.setTipo( "OBJETO" );
              def.setFormato( tipoDef );
            }

          }
        }
      }
    } catch( Exception e ) {}

    // A literal ignores the value received and shows its ValorLiteral.
    if ( def.getLiteral() ) { // es un literal, devolver inmediatamente el valor

      // *** Escribo traza código de desarrollo
      if( Contexto.getTrazasEnCalienteDesa() ) {
        Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampoSimple - Literal" );
        m.setTipoTraza( "DES" );
        Marcador.addMarca( m );
      }

      // Se obtiene el valor del literal
      textoFormateado = def.getValorLiteral();

      // se guarda en la hashtable el valor del núcleo
      if( hTabla.get( obtenerConPrefijo( def.getNombre(), true ) ) == null )
          hTabla.put( obtenerConPrefijo( def.getNombre(), true ), textoFormateado );

    } else if ( def.getTipo().equals( "MAREBOOLEAN" ) ) {

      // *** Escribo traza código de desarrollo
      if( Contexto.getTrazasEnCalienteDesa() ) {
        Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampoSimple - MAREBOOLEAN" );
        m.setTipoTraza( "DES" );
        Marcador.addMarca( m );
      }

      // Each MARE branch stores the Base64 serialization of the raw value under the short name
      // (the part before "."), then formats with the matching DruidaMare class using the name
      // after "."; def keeps that format, and its name until the end of this method.
      String objSerializable = DruidaEncodingBase64.encodeObject( (java.io.Serializable)valor );
      if( hTabla.get( obtenerConPrefijo( def.getNombre(), true ) ) == null )
        hTabla.put( obtenerConPrefijo( def.getNombre(), true ), objSerializable );

      def.setFormato( "DruidaMareBOOLEAN" );
      def.setNombre( obtenerConPrefijo( def.getNombre(), false ) );

      // Example: a field CTA.SALDO of type MAREBOOLEAN stores its Base64 text under CTA and calls
      // DruidaMareBOOLEAN with the name SALDO.
      Object tmpValor = this.obtenFormato( def,(java.io.Serializable)valor, request, druidaData );

      if ( tmpValor != null )
        textoFormateado = tmpValor.toString();
      else
        textoFormateado = "";

    } else if ( def.getTipo().equals( "MAREBYTE" ) ) {

      // *** Escribo traza código de desarrollo
      if( Contexto.getTrazasEnCalienteDesa() ) {
        Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampoSimple - MAREBYTE" );
        m.setTipoTraza( "DES" );
        Marcador.addMarca( m );
      }

      String objSerializable = DruidaEncodingBase64.encodeObject( (java.io.Serializable)valor );
      if( hTabla.get( obtenerConPrefijo( def.getNombre(), true ) ) == null )
        hTabla.put( obtenerConPrefijo( def.getNombre(), true ), objSerializable );

      def.setFormato( "DruidaMareBYTE" );
      def.setNombre( obtenerConPrefijo( def.getNombre(), false ) );

      Object tmpValor = this.obtenFormato( def,(java.io.Serializable)valor, request, druidaData );

      if ( tmpValor != null )
        textoFormateado = tmpValor.toString();
      else
        textoFormateado = "";

    } else if ( def.getTipo().equals( "MAREDOUBLE" ) ) {

      // *** Escribo traza código de desarrollo
      if( Contexto.getTrazasEnCalienteDesa() ) {
        Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampoSimple - MAREDOUBLE" );
        m.setTipoTraza( "DES" );
        Marcador.addMarca( m );
      }

      String objSerializable = DruidaEncodingBase64.encodeObject( (java.io.Serializable)valor );
      if( hTabla.get( obtenerConPrefijo( def.getNombre(), true ) ) == null )
          hTabla.put( obtenerConPrefijo( def.getNombre(), true ), objSerializable );

      def.setFormato( "DruidaMareDOUBLE" );
      def.setNombre( obtenerConPrefijo( def.getNombre(), false ) );

      Object tmpValor = this.obtenFormato( def,(java.io.Serializable)valor, request, druidaData );

      // The formatter must return a Double here, as the cast requires, and it is printed with the
      // user's decimals, e.g. 1234.5 with 2 decimals and ',' becomes 1234,50.
      if ( tmpValor != null )
           textoFormateado = nf.format( ( ( Double ) tmpValor ).doubleValue() );
      else
        textoFormateado = "";

    } else if ( def.getTipo().equals( "MAREFLOAT" ) ) {

      // *** Escribo traza código de desarrollo
      if( Contexto.getTrazasEnCalienteDesa() ) {
        Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampoSimple - MAREFLOAT" );
        m.setTipoTraza( "DES" );
         Marcador.addMarca( m );
      }

      String objSerializable = DruidaEncodingBase64.encodeObject( (java.io.Serializable)valor );
      if( hTabla.get( obtenerConPrefijo( def.getNombre(), true ) ) == null )
           hTabla.put( obtenerConPrefijo( def.getNombre(), true ), objSerializable );

      def.setFormato( "DruidaMareFLOAT" );
      def.setNombre( obtenerConPrefijo( def.getNombre(), false ) );

      Object tmpValor = this.obtenFormato( def,(java.io.Serializable)valor, request, druidaData );

      // The formatter must return a Float, which is widened to double and printed with the same
      // user number format.
      if ( tmpValor != null )
           textoFormateado = nf.format( ((Float)tmpValor).doubleValue() );
      else
        textoFormateado = "";

    } else if ( def.getTipo().equals( "MAREINTEGER" ) ) {

      // *** Escribo traza código de desarrollo
      if( Contexto.getTrazasEnCalienteDesa() ) {
        Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampoSimple - MAREINTEGER" );
        m.setTipoTraza( "DES" );
        Marcador.addMarca( m );
      }

      String objSerializable = DruidaEncodingBase64.encodeObject( (java.io.Serializable)valor );
      if( hTabla.get( obtenerConPrefijo( def.getNombre(), true ) ) == null )
          hTabla.put( obtenerConPrefijo( def.getNombre(), true ), objSerializable );

      def.setFormato( "DruidaMareINTEGER" );
      def.setNombre( obtenerConPrefijo( def.getNombre(), false ) );

      Object tmpValor = this.obtenFormato( def,(java.io.Serializable)valor, request, druidaData );

      if ( tmpValor != null )
        textoFormateado = tmpValor.toString();
      else
        textoFormateado = "";

    } else if ( def.getTipo().equals( "MARELONG" ) ) {

      // *** Escribo traza código de desarrollo
      if( Contexto.getTrazasEnCalienteDesa() ) {
        Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampoSimple - MARELONG" );
        m.setTipoTraza( "DES" );
        Marcador.addMarca( m );
      }

      String objSerializable = DruidaEncodingBase64.encodeObject( (java.io.Serializable)valor );
      if( hTabla.get( obtenerConPrefijo( def.getNombre(), true ) ) == null )
           hTabla.put( obtenerConPrefijo( def.getNombre(), true ), objSerializable );

      def.setFormato( "DruidaMareLONG" );
      def.setNombre( obtenerConPrefijo( def.getNombre(), false ) );

      Object tmpValor = this.obtenFormato( def,(java.io.Serializable)valor, request, druidaData );

      // A Long is printed with the user's decimals as well, so with 2 decimals and ',' the value 7
      // shows as 7,00.
      if ( tmpValor != null )
        textoFormateado = nf.format( ((Long)tmpValor).longValue() );
      else
        textoFormateado = "";

    } else if ( def.getTipo().equals( "MARESHORT" ) ) {

      // *** Escribo traza código de desarrollo
      if( Contexto.getTrazasEnCalienteDesa() ) {
        Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampoSimple - MARESHORT" );
        m.setTipoTraza( "DES" );
      Marcador.addMarca( m );
      }

      String objSerializable = DruidaEncodingBase64.encodeObject( (java.io.Serializable)valor );
      if( hTabla.get( obtenerConPrefijo( def.getNombre(), true ) ) == null )
           hTabla.put( obtenerConPrefijo( def.getNombre(), true ), objSerializable );

      def.setFormato( "DruidaMareSHORT" );
      def.setNombre( obtenerConPrefijo( def.getNombre(), false ) );

      Object tmpValor = this.obtenFormato( def,(java.io.Serializable)valor, request, druidaData );

      // The Short is widened to float before formatting with the user number format.
      if ( tmpValor != null )
        textoFormateado = nf.format( ((Short)tmpValor).floatValue() );
      else
        textoFormateado = "";

    } else if ( def.getTipo().equals( "MARESTRING" ) ) {

      // *** Escribo traza código de desarrollo
      if( Contexto.getTrazasEnCalienteDesa() ) {
        Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampoSimple - MARESTRING" );
        m.setTipoTraza( "DES" );
        Marcador.addMarca( m );
      }

      String objSerializable = DruidaEncodingBase64.encodeObject( (java.io.Serializable)valor );
      if( hTabla.get ( obtenerConPrefijo( def.getNombre(), true ) ) == null )
           hTabla.put( obtenerConPrefijo( def.getNombre(), true ), objSerializable );

      def.setFormato( "DruidaMareSTRING" );
      def.setNombre( obtenerConPrefijo( def.getNombre(), false ) );

      Object tmpValor = this.obtenFormato( def,(java.io.Serializable)valor, request, druidaData );

      if ( tmpValor != null )
        textoFormateado = tmpValor.toString();
      else
        textoFormateado = "";

    } else if ( def.getTipo().equals( "MAREDATE" ) ) {

      // *** Escribo traza código de desarrollo
      if( Contexto.getTrazasEnCalienteDesa() ) {
        Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampoSimple - MARESTRING" );
        m.setTipoTraza( "DES" );
      Marcador.addMarca( m );
      }

      String objSerializable = DruidaEncodingBase64.encodeObject( (java.io.Serializable)valor );
      if( hTabla.get ( obtenerConPrefijo( def.getNombre(), true ) ) == null )
           hTabla.put( obtenerConPrefijo( def.getNombre(), true ), objSerializable );

      def.setFormato( "DruidaMareDATE" );
      def.setNombre( obtenerConPrefijo( def.getNombre(), false ) );

      Object tmpValor = this.obtenFormato( def,(java.io.Serializable)valor, request, druidaData );

      if ( tmpValor != null )
      {
        // Formatted with the user's date pattern built above; MARETIMESTAMP values use the same
        // pattern.
        textoFormateado = sdf_newJVMs.format( ( Date ) tmpValor );
      }
      else
        textoFormateado = "";

    } else if ( def.getTipo().equals( "MARETIMESTAMP" ) ) {

      // *** Escribo traza código de desarrollo
      if( Contexto.getTrazasEnCalienteDesa() ) {
        Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampoSimple - MARESTRING" );
        m.setTipoTraza( "DES" );
      Marcador.addMarca( m );
      }

      String objSerializable = DruidaEncodingBase64.encodeObject( (java.io.Serializable)valor );
      if( hTabla.get ( obtenerConPrefijo( def.getNombre(), true ) ) == null )
           hTabla.put( obtenerConPrefijo( def.getNombre(), true ), objSerializable );

      def.setFormato( "DruidaMareTIMESTAMP" );
      def.setNombre( obtenerConPrefijo( def.getNombre(), false ) );

      Object tmpValor = this.obtenFormato( def,(java.io.Serializable)valor, request, druidaData );

      if ( tmpValor != null )
      {
        textoFormateado = sdf_newJVMs.format( ( Timestamp ) tmpValor );
      }
      else
        textoFormateado = "";

    } else if( def.getTipo().equals( "OBJETO" ) ) {

      // *** Escribo traza código de desarrollo
      if( Contexto.getTrazasEnCalienteDesa() ) {
        Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampoSimple - OBJETO" );
        m.setTipoTraza( "DES" );
        Marcador.addMarca( m );
      }

      // valor holds at least an empty string here. The text is the Base64 serialization unless a
      // format replaces it.
      if ( valor != null )
      {
        String sBobjto = DruidaEncodingBase64.encodeObject( (java.io.Serializable)valor );

        textoFormateado = sBobjto;

        if( hTabla.get( obtenerConPrefijo( def.getNombre(), true ) ) == null )
           hTabla.put( obtenerConPrefijo( def.getNombre(), true ), sBobjto );

        if ( def.getFormato() != null && def.getFormato().trim().length() > 0 ) {
           Object tmpValor = obtenFormato( def,(java.io.Serializable)valor, request, druidaData );

           if ( tmpValor != null )
           textoFormateado = tmpValor.toString();
           else
            textoFormateado = "";
       }
       sBobjto=null;
     }

    } else if( def.getTipo().equals( "FICHERO" ) ) {

      // *** Escribo traza código de desarrollo
      if( Contexto.getTrazasEnCalienteDesa() ) {
        Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampoSimple - FICHERO" );
        m.setTipoTraza( "DES" );
        Marcador.addMarca( m );
      }

      if ( valor != null )
      {
            // FICHERO values must be byte arrays.
            byte[] file = (byte[]) valor;
        if ( file != null)
        {
          ByteArrayInputStream fileInt = new ByteArrayInputStream( file );

          // Lo volcamos a un fichero temporal con el nombre definido en el conector.
              FileOutputStream fo = new FileOutputStream( new File( Contexto.getPropiedad( "TMP.UPLOAD" )+"/"+ def.getNombre().replace( '_', 'p' ) ) );

              // The bytes are copied in 1024-byte chunks to the TMP.UPLOAD directory under the
              // field name with '_' replaced by 'p', overwriting any earlier file of that name.
              // Example: field DOC_1 writes file DOCp1 and renders ficheroDOCp1.
              int sizeBuf = 1024;
              byte[] buf = new byte[sizeBuf];
              int len = 0;

              while ( ( len = fileInt.read( buf,0,sizeBuf ) )!= -1 ) {
            if (len > 0)
          fo.write( buf, 0, len);
              }

              fo.close();

              fileInt.close();

          //se genera el nombre del fichero
              textoFormateado = "fichero"+def.getNombre().replace( '_', 'p' );
        }
        else
          textoFormateado = "";

        // For files, hTabla keeps the generated file reference, not the bytes.
        if ( hTabla.get (obtenerConPrefijo( def.getNombre(), true) ) == null )
           hTabla.put ( obtenerConPrefijo( def.getNombre(), true) , textoFormateado );

        if ( def.getFormato() != null && def.getFormato().trim().length() > 0 ) {
            Object tmpValor = obtenFormato( def,(java.io.Serializable)valor, request, druidaData );

            if ( tmpValor != null ) {
            textoFormateado = tmpValor.toString();
          }
            else
            textoFormateado = "";
      }
      }

    } else {

      // *** Escribo traza código de desarrollo
       if( Contexto.getTrazasEnCalienteDesa() ) {
         Marca m = new Marca( new java.util.Date(), "", null, "", "EJ", "conectorEJB", "I", "-", "S", "obtenerCampoSimple - STRING" );
         m.setTipoTraza( "DES" );
      Marcador.addMarca( m );
      }

      if ( valor != null ) {
         // Any other type, STRING included, shows the value's toString.
         textoFormateado = valor.toString();
    }
      // se guarda en la hashtable el valor del núcleo
      if( hTabla.get( obtenerConPrefijo( def.getNombre(), true ) ) == null )
      if( valor != null )
            hTabla.put( obtenerConPrefijo( def.getNombre(), true ), textoFormateado );

      // Ahora en el caso de que tenga un formato especial
      if ( def.getFormato() != null && def.getFormato().trim().length() > 0 ){
            // Formats here go through DOMManager.obtenFormato with the text value, not through the
            // formatter classes that obtenFormato in this class instantiates.
            Object tmpValor = null;
            if( valor != null )
       tmpValor = DOMManager.obtenFormato( def, valor.toString() );
            else
       tmpValor = DOMManager.obtenFormato( def, null );

            if ( tmpValor != null )
          textoFormateado = tmpValor.toString();
            else
          textoFormateado = "";
        }
    }

    //Obtenemos el valor del atributo siempre en caso de que no sea un campo nulo
    if ( propiedades.getVersion() != 1 ) {
      //se inserta dentro
      campo.appendChild( document.createTextNode( quitaEntidad( textoFormateado ) ) );
    } else {
      // Version 1 stores the text in a VALOR attribute and other versions as a text node; in both
      // cases quitaEntidad may first escape angle brackets.
      campo.setAttribute( "VALOR", quitaEntidad( textoFormateado ) );
    }

    // si el campo es de clave coger el valor
    if ( strValAct == null )
      strValAct = textoFormateado;

    /****************************************************/

    int longitud = CamposTrama.size();
    DruidaCampo rowDef;

    // Each repetition field whose ValorTrama equals this field's name takes the formatted text as
    // its next condition value. The name is compared as it stands here, which the MARE branches
    // have already cut down to the part after '.'.
    for ( int i = 0 ; i < longitud ; i++ ) {
      rowDef = ( DruidaCampo )CamposTrama.elementAt( i );
      if ( rowDef.getValorTrama().equals( def.getNombre() ) ) {
        rowDef.setValorCondicion( textoFormateado );
        CamposTrama.setElementAt( rowDef, i );
      }
    }

    // Reaching the stop value ends the loop in LanzaServicio after the current call; the name used
    // is the same possibly shortened one.
    if ( def.getNombre().equals( campoFinal ) && textoFormateado.equals( valorFinal ) )
      hayMas = false;

      def.setNombre( nombreDefinido );
      return campo;
    }

    private String obtenerConPrefijo( String campo, boolean antiguo ) throws Exception {

      // Splits at the first '.': antiguo true gives the part before it, and false the part after.
      // Example: CTA.SALDO gives CTA or SALDO, A.B.C gives A or B.C, and a name without '.' is
      // returned whole either way.
      if ( campo.indexOf( "." ) != -1 ) {
        if ( antiguo )
           // La parte antigua
           return campo.substring( 0, campo.indexOf( "." ) );
        else
           return campo.substring( campo.indexOf( "." )+1 );
      } else {
        return campo;
      }
    }

    private String quitaEntidad( String valor ) throws Exception {

      // Propiedad para que escape o no la entidad
      boolean escapa = false;
      try {
      // ESCAPA.ENTIDAD is compared with SI case-insensitively; a missing property or a failed read
      // leaves escaping off.
      if ( Contexto.getPropiedad( "ESCAPA.ENTIDAD" ) != null && Contexto.getPropiedad( "ESCAPA.ENTIDAD" ).toUpperCase().equals( "SI" ) )
        escapa = true;
      } catch( Exception ee ) {}

      String valco =  valor;
      if ( escapa ) {
        // Only < and > are replaced, and & and quotes are left as they are. Example: a<b becomes
        // a&lt;b.
        valco =  reemplazar( valco, "<", "&lt;" );
        valco =  reemplazar( valco, ">", "&gt;" );
      }

    return valco;
    }

    // *************************************************************
   private String reemplazar( String trama,String cerca,String con ) throws Exception{

     // Replaces every occurrence of cerca with con, searching again after each inserted text so
     // that it is not matched again. Example: reemplazar("D/M/Y","D","dd") gives "dd/M/Y".
     int relleno;

     relleno=cerca.length();
     int fpos = trama.indexOf( cerca );
     while ( fpos != -1 ) {
           String inicio = trama.substring( 0, fpos );
           String resto = trama.substring( fpos + relleno );
         trama = inicio + con + resto;
         // Example: replacing M by MM in M/M first gives MM/M, then the search resumes at index 2,
         // finds the M at index 3 and gives MM/MM.
         fpos = trama.indexOf( cerca, fpos + con.length() );
     }

    return trama;
   }

}
