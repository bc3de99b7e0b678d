/*
 * Runs one call to a back-end service and holds its XML result for the page code. Each constructor
 * packs the caller's input values into a Vector, stores the request, and hands off to a private
 * Conector overload. That overload builds Propiedades for the service and runs conectorComun.
 * conectorComun takes the result from a simulator file, from the server cache, or from a
 * ConectorBase chosen by connector type, then stores it in res (or in _objetoResultado when it is
 * not an Element). It then checks error fields and RETORNO codes, and applies the optional XSL
 * sheet, calculated fields and TOKEN expansion. The accessors (valor, objeto, rowset,
 * getOcurrencias, getXMLString) read res through deep copies placed in fresh documents, so XPath
 * searches stay inside the result.
 */
package es.calteto.druida;

import es.calteto.druida.base.ConectorBase;
import es.calteto.druida.base.DruidaConstructor;
import es.calteto.druida.conector.DruidaCampo;
import es.calteto.druida.conector.DruidaGestorConector;
import es.calteto.druida.conector.Propiedades;
import es.calteto.druida.conector.sfconexpool;
import es.calteto.druida.dom.DOMManager;
import es.calteto.druida.parser.ParserBase;
import es.calteto.druida.util.DruidaCache;
import es.calteto.druida.util.DruidaEncodingBase64;
import es.calteto.druida.util.Marca;
import es.calteto.druida.util.Marcador;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds per-call state in instance fields, so one instance stands for one service call. The full
 * flow runs once, from a constructor. Instances made with the no-argument constructor are plain
 * result holders filled through setXML.
 */
public class DruidaConector implements Serializable
{
	// Para situar el conector en un pool no por defecto
	private String poolActual				= "CONECTORES";
	/**
	 * Set to true only when the server cache holds this service with the same refresh value that
	 * the properties now give. While it is true, conectorComun skips the connector and only
	 * expands TOKEN fields.
	 */
	private boolean estaCacheado 			= false;
	/**
	 * Every argument constructor assigns this before calling Conector, because the connector
	 * receives it in LanzaServicio. It is also used to keep failing results in the session, to
	 * fill trace marks, and to read the User-Agent header for XSL. It is null when the call comes
	 * through conectar.
	 */
	private HttpServletRequest request		= null;
	/**
	 * The result element. It can be set by a simulator entry, the cache, the connector, the XSL
	 * step, the calculated-field step, TOKEN expansion or setXML. Most accessors dereference it,
	 * so a result must exist before they are called.
	 */
	private Element res						= null;
	/**
	 * Rebuilt on each run from the service name or from a properties document. It decides the
	 * connector type, cache refresh, error field names, XSL sheet, calculated fields and whether
	 * the result is objects.
	 */
	private Propiedades prop;
	/**
	 * Filled only by the two constructors that take nombreRSPadre, before Conector runs.
	 * conectorComun copies it into prop just before the service is launched.
	 */
	private String strNombreRSPadre			= null;
	/**
	 * Set to true for the CONECTOR_NA and CONECTOR_SERVICIO_NA types. These are also the two types
	 * whose result is checked later through the RETORNO field instead of the configured error
	 * fields.
	 */
	private boolean esNA					= false;
	/**
	 * Copied from the connector after a real launch. Simulated and cached runs leave it false
	 * unless setHayMas is called.
	 */
	private boolean hayMas					= false;

	// Objeto conector capaz de conectarse con su servicio
	ConectorBase objConector;

	// Vector que guarda todas las referencias a todos los objetos util de
	// la transaccion
	private Vector _vTramado = null;
 
	// Indice para recuperar mas datos
	private String strIndice = "";

	// La lista de entradas que permite dar al DruidaConector para generar
	// trazas de negocio
	private Vector vLosDatos = new Vector();

	// Resultado del conector cuando no es un Element
	private Object _objetoResultado = null;

	
	/**
	 * Used by rowset and by the session error handling to create a bare holder whose res is then
	 * assigned through setXML. It runs no service.
	 */
	public DruidaConector()
	{
	}

	/**
	 * Puts the three values into vDatos in argument order, indexes 0 to 2. A null value makes new
	 * String throw NullPointerException before any service work starts. The simulator key is built
	 * from this vector, so the order matters.
	 */
	public DruidaConector ( String servicio, String Valor1, String Valor2, String Valor3, Document doc, ParserBase oNegocio,  HttpServletRequest sf, String ruta, boolean bDebugDuplicado, boolean bLlamadaJSPForzada ) throws Exception
	{
		Vector vDatos = new Vector ( );

		vDatos.addElement ( new String	( Valor1 ) );
		vDatos.addElement ( new String	( Valor2 ) );
		vDatos.addElement ( new String	( Valor3 ) );

		request = sf;

		Conector ( servicio, vDatos, doc, null, ruta, bDebugDuplicado, bLlamadaJSPForzada );
	}

	public DruidaConector ( String servicio, String Valor1, String Valor2, String Valor3, Document doc, HttpServletRequest sf, String ruta, boolean bDebugDuplicado, boolean bLlamadaJSPForzada ) throws Exception
	{
		Vector vDatos = new Vector ( );

		vDatos.addElement ( new String	( Valor1 ) );
		vDatos.addElement ( new String	( Valor2 ) );
		vDatos.addElement ( new String	( Valor3 ) );

		request = sf;

		Conector ( servicio, vDatos, doc, null, ruta, bDebugDuplicado, bLlamadaJSPForzada );
	}

	/**
	 * Two-value form: the values go in as indexes 0 and 1. The rest of the flow is the same as in
	 * the three-value form.
	 */
	public DruidaConector ( String servicio, String Valor1, String Valor2, Document doc, ParserBase oNegocio,  HttpServletRequest sf, String ruta, boolean bDebugDuplicado, boolean bLlamadaJSPForzada ) throws Exception
	{
		Vector vDatos = new Vector ( );

		vDatos.addElement	( new String	( Valor1 ) );
		vDatos.addElement	( new String	( Valor2 ) );

		request = sf;

		Conector ( servicio, vDatos, doc, null, ruta, bDebugDuplicado, bLlamadaJSPForzada );
	}

	public DruidaConector ( String servicio, String Valor1, String Valor2, Document doc, HttpServletRequest sf, String ruta, boolean bDebugDuplicado, boolean bLlamadaJSPForzada ) throws Exception
	{
		Vector vDatos = new Vector ( );

		vDatos.addElement	( new String	( Valor1 ) );
		vDatos.addElement	( new String	( Valor2 ) );

		request = sf;

		Conector ( servicio, vDatos, doc, null, ruta, bDebugDuplicado, bLlamadaJSPForzada );
	}

	/**
	 * Single-value form: vDatos holds one element. If simulators are on, the entry key looks like
	 * [value].
	 */
	public DruidaConector ( String servicio, String Valor1, Document doc, ParserBase oNegocio,  HttpServletRequest sf, String ruta, boolean bDebugDuplicado, boolean bLlamadaJSPForzada ) throws Exception
	{
		Vector vDatos = new Vector ( );

		vDatos.addElement	( new String	( Valor1 ) );

		request = sf;

		Conector ( servicio, vDatos, doc, null, ruta, bDebugDuplicado, bLlamadaJSPForzada );
	}

	public DruidaConector ( String servicio, String Valor1, Document doc, HttpServletRequest sf, String ruta, boolean bDebugDuplicado, boolean bLlamadaJSPForzada ) throws Exception
	{
		Vector vDatos = new Vector ( );

		vDatos.addElement	( new String	( Valor1 ) );

		request = sf;

		Conector ( servicio, vDatos, doc, null, ruta, bDebugDuplicado, bLlamadaJSPForzada );
	}

	/**
	 * Passes vTramado through. conectorComun keeps it as _vTramado only if none was stored before,
	 * and hands it to LanzaServicio.
	 */
	public DruidaConector ( String servicio, Vector vDatos, Document doc, ParserBase oNegocio, Vector vTramado, HttpServletRequest sf, String ruta, boolean bDebugDuplicado, boolean bLlamadaJSPForzada ) throws Exception
	{
		request = sf;

		Conector ( servicio, vDatos, doc, vTramado, ruta, bDebugDuplicado, bLlamadaJSPForzada );
	}

	public DruidaConector ( String servicio, Vector vDatos, Document doc, ParserBase oNegocio,  HttpServletRequest sf, String ruta, boolean bDebugDuplicado, boolean bLlamadaJSPForzada ) throws Exception
	{
		request = sf;

		Conector ( servicio, vDatos, doc, null, ruta, bDebugDuplicado, bLlamadaJSPForzada );
	}

	/**
	 * The parent rowset name is stored before Conector runs, because conectorComun copies it into
	 * prop before launching. generaFichero is set on the properties by the eight-argument Conector
	 * overload.
	 */
	public DruidaConector ( String servicio, Vector vDatos, Document doc, ParserBase oNegocio,  HttpServletRequest sf, String ruta, boolean bDebugDuplicado, boolean bLlamadaJSPForzada, String generaFichero, String nombreRSPadre ) throws Exception
	{
		request = sf;
		setNombreRSPadre ( nombreRSPadre );

		Conector ( servicio, vDatos, doc, null, ruta, bDebugDuplicado, bLlamadaJSPForzada,  generaFichero );
	}


	public DruidaConector ( String servicio, Vector vDatos, Document doc, Vector vTramado,  HttpServletRequest sf, String ruta, boolean bDebugDuplicado, boolean bLlamadaJSPForzada ) throws Exception
	{
		request = sf;

		Conector ( servicio, vDatos, doc, vTramado, ruta, bDebugDuplicado, bLlamadaJSPForzada );
	}

	public DruidaConector ( String servicio, Vector vDatos, Document doc, HttpServletRequest sf, String ruta, boolean bDebugDuplicado, boolean bLlamadaJSPForzada ) throws Exception
	{
		request = sf;

		Conector ( servicio, vDatos, doc, null, ruta, bDebugDuplicado, bLlamadaJSPForzada );
	}

	public DruidaConector ( String servicio, Vector vDatos, Document doc, HttpServletRequest sf, String ruta, boolean bDebugDuplicado, boolean bLlamadaJSPForzada, String generaFichero, String nombreRSPadre ) throws Exception
	{
		request = sf;
		setNombreRSPadre ( nombreRSPadre );

		Conector ( servicio, vDatos, doc, null, ruta, bDebugDuplicado, bLlamadaJSPForzada,  generaFichero );
	}
	

	/**
	 * Runs the service with an empty input vector. A simulator entrada for this call must
	 * therefore read [] to match.
	 */
	public DruidaConector ( String servicio, Document doc, ParserBase oNegocio,  HttpServletRequest sf, String ruta, boolean bDebugDuplicado, boolean bLlamadaJSPForzada ) throws Exception
	{
		Vector vDatos = new Vector ( );

		request = sf;

		Conector ( servicio, vDatos, doc, null, ruta, bDebugDuplicado, bLlamadaJSPForzada );
	}

	public DruidaConector ( String servicio, Document doc, HttpServletRequest sf, String ruta, boolean bDebugDuplicado, boolean bLlamadaJSPForzada ) throws Exception
	{
		Vector vDatos = new Vector ( );

		request = sf;

		Conector ( servicio, vDatos, doc, null, ruta, bDebugDuplicado, bLlamadaJSPForzada );
	}

	/**
	 * The properties come from a document instead of a service name. The third Conector overload
	 * then runs everything under the fixed service name DruidaMonitor.
	 */
	public DruidaConector ( Document docProp, Vector vDatos, Document   doc,  ParserBase oNegocio,  Vector vTramado, HttpServletRequest sf, String ruta, boolean bDebugDuplicado, boolean bLlamadaJSPForzada ) throws Exception
	{
		request = sf;

		Conector ( docProp, vDatos, doc, vTramado, ruta, bDebugDuplicado, bLlamadaJSPForzada );
	}

	public DruidaConector ( Document docProp, Vector vDatos, Document  doc,  Vector vTramado, HttpServletRequest sf, String ruta, boolean bDebugDuplicado, boolean bLlamadaJSPForzada ) throws Exception
	{
		request = sf;

		Conector ( docProp, vDatos, doc, vTramado, ruta, bDebugDuplicado, bLlamadaJSPForzada );
	}


	/**
	 * A missing page document stops the call at once. Any failure while building Propiedades or
	 * running the service goes through procesaError, which rewrites failures carrying RETORNO="F",
	 * "E" or "I" as DruidaConectorException and rethrows all others unchanged.
	 */
	private void Conector ( String servicio, Vector vDatos, Document doc, Vector vTramado, String ruta, boolean bDebugDuplicado, boolean bLlamadaJSPForzada ) throws DruidaConectorException, Exception
	{
		if ( doc == null )
		{
			throw new Exception ( "Debe implemetar el método pagina en inicio" );
		}else
		{
			String			sf="--";
			try
			{
				prop = new Propiedades ( servicio );
				conectorComun ( servicio, sf, doc, vDatos, vTramado, ruta, bDebugDuplicado, bLlamadaJSPForzada );
			}catch ( Exception e )
			{
				procesaError ( e );
			}
		}
	}


	/**
	 * Same as the seven-argument overload, except that generaFichero is set on the fresh
	 * Propiedades before conectorComun reads them.
	 */
	private void Conector ( String servicio, Vector vDatos, Document doc, Vector vTramado, String ruta, boolean bDebugDuplicado, boolean bLlamadaJSPForzada, String generaFichero ) throws DruidaConectorException, Exception
	{
		if ( doc == null )
		{
			throw new Exception ( "Debe implemetar el método pagina en inicio" );
		}else
		{
			String			sf="--";
			try
			{
				prop = new Propiedades ( servicio );
				prop.setGeneraFichero ( generaFichero );
				conectorComun ( servicio, sf, doc, vDatos, vTramado, ruta, bDebugDuplicado, bLlamadaJSPForzada );
			}catch ( Exception e )
			{
				procesaError ( e );
			}
		}
	}


	/**
	 * DruidaMonitor becomes the service name used for the simulator file, the cache key, the
	 * session error key and the traces. This is because no real service name exists when the
	 * properties come from a document.
	 */
	private void Conector ( Document docProp, Vector vDatos, Document doc, Vector vTramado, String ruta, boolean bDebugDuplicado, boolean bLlamadaJSPForzada ) throws DruidaConectorException, Exception
	{
		if ( doc == null )
		{
			throw new Exception ( "Debe implemetar el método pagina en inicio" );
		}else
		{
			String			sf="--";
			try
			{
				prop = new Propiedades ( docProp );
				conectorComun ( "DruidaMonitor", sf, doc, vDatos, vTramado, ruta, bDebugDuplicado, bLlamadaJSPForzada );
			}catch ( Exception e )
			{
				procesaError ( e );
			}
		}
	}

	/**
	 * Lanza el servicio indicado. Si todavia no hay parser, inicializa antes el
	 * contexto a partir del fichero druida.cfg.
	 * 
	 * @param servicio
	 * @param vDatos
	 * @return el conector con el resultado del servicio
	 * @throws Exception
	 */
	public static DruidaConector conectar(String servicio, Vector vDatos) throws Exception
	{
		try
		{
			// The parser is static and shared. The first call through here loads druida.cfg into
			// the Contexto and creates the parser, and later calls reuse it while getParser stays
			// non-null.
			if (Contexto.getParser()==null)
			{
				// Property keys passed to the Contexto under the Propiedades group. They name the
				// data and GUI XML locations and the JDBC settings that are read from druida.cfg.
				Vector vParametros = new Vector();
				
				String ruta="XML.DAT";
				vParametros.addElement(ruta);
				
				ruta="XML.GUI";
				vParametros.addElement(ruta);
				
				// The class name is built from the parser package plus jaxpv11, then created
				// through DruidaConstructor and cast to ParserBase.
				String clase = "es.calteto.druida.parser." ;
				clase += "jaxpv11";
				
				vParametros.addElement ( "JDBC.URL" );
				vParametros.addElement ( "JDBC.USER" );
				vParametros.addElement ( "JDBC.PASSWORD" );
				vParametros.addElement ( "JDBC.MAXCONN" );
				vParametros.addElement ( "JDBC.DRIVER" );
				

				new Contexto( "Propiedades", vParametros, "druida.cfg");

				Contexto.setParser	( (ParserBase) DruidaConstructor.getObjetoNegocio ( clase ) );
				Contexto.setNACabeceraExterna ( true );
			}

			// Uses a fresh document from the parser, a null request and ruta "-". Neither debug
			// flag is set, and the conector is returned with its result already loaded.
			return new DruidaConector ( servicio, vDatos, Contexto.getParser().crearDocumento ( ), null, "-", false, false );
		}catch(Exception e)
		{
			throw e;
		}
	}		


	/**
	 * Runs the whole call in a fixed order: simulator lookup, cache lookup, connector choice and
	 * launch, cache store, index and paging state, error checks, RETORNO check for NA and SN
	 * types, XSL, calculated fields, and TOKEN expansion. Every result element is imported into
	 * doc, so it belongs to the caller's document.
	 */
	private void conectorComun ( String servicio, String sf, Document  doc, Vector vDatos, Vector vTramado, String ruta, boolean bDebugDuplicado, boolean bLlamadaJSPForzada ) throws Exception
	{
		ConectorBase objCon = null;
		
		String codigoServicio = null;
		
		boolean bEsSimulado = false;
		
		// La lista de entradas que permite dar al DruidaConector para generar trazas de negocio
		vLosDatos = vDatos;
		
		// Si la ejecución de simuladores está activada se busca en el xml con las entradas indicadas
		// para ver si se están reenviando los datos de un servicio
		if ( Contexto.getTaponesEjecutar ( ) )
		{
			// The file name is built from the service name. For service ALTA the path is
			// simulador/simulador_ALTA.xml, using the platform separator.
			String			            sRutaFichero	= "simulador" + 
														  File.separator + 
														  "simulador" + 
														  "_" +
														  servicio +
														  ".xml";

			// The simulator file is loaded through the shared parser, with the HOT group LOGS
			// property given as the second argument.
			Document					oANA			= Contexto.getParser ( ).setXML ( 
																				  sRutaFichero, 
																				  Contexto.getPropiedad ( "HOT", "LOGS" ) 
																				);
			// Every SIMULADOR element is checked. If any of them has exception="S", a call with no
			// matching entry fails instead of falling through to the real connector.
			NodeList		            lMacros		    = oANA.getElementsByTagName ( "SIMULADOR" );
			int		                    iMacros			= lMacros.getLength ( );
			
			int							j = 0;

			Element						eln				= null;
			
			// Si está forzado a lanzar excepción
			boolean						bForzarExcepcion	= false;

			for ( int i=0; i < iMacros; i++ )
			{
				 j 		= i;
				 eln		= ( Element )lMacros.item ( j );
				
				if ( eln != null && eln.getAttribute("exception") != null && eln.getAttribute("exception").equals ( "S" ) )
				{
					// Está forzado a lanzar una excepción cuando no se encuentra un servicio comprobado para una entrada;
					bForzarExcepcion = true;
				}
			}
			
			// Se sacan el o los servicios de la llamada
			String						sEntrada		= vDatos.toString ( );
			// Candidate entries are the elements named after the service. Each one's entrada
			// attribute is compared with vDatos.toString(), so the inputs 1 and A must be written
			// as [1, A].
			NodeList		            lRss		    = oANA.getElementsByTagName ( servicio );
			int		                    iNServicios	    = lRss.getLength ( );
			Node						node = null;
			Element						elres = null;
			StringBuffer sbEntradas = new StringBuffer ( );

			for ( int i=0; i < iNServicios; i++ )
			{
				node 		= lRss.item ( i );
				
				if ( node != null && node.getNodeType ( ) == Node.ELEMENT_NODE )
				{
					elres = ( Element )node;
					
					// DOM getAttribute returns an empty string for a missing attribute. Because of
					// that, every service element is listed in sbEntradas, numbered by its
					// position, for the error message.
					if ( elres.getAttribute("entrada") != null )
					{
						// En sbEntradas se estan guardando las entradas esperadas para mostrarlo al
						// usuario en el mensaje de error
						sbEntradas.append ( "Entrada " ).append ( Integer.toString(i) ).append ( ": " ).append ( elres.getAttribute("entrada") ).append ( "\r\n\r\n<BR/><BR/>" );						
					}
						
					// Se chequea si la clave es la esperada
					if ( elres.getAttribute("entrada") != null && elres.getAttribute("entrada").equals ( sEntrada ) )
					{
						// On a match, each element child of the entry is imported into doc, and
						// the last one becomes res. The TAPON connector is created only so that
						// objCon is non-null and the post-processing runs. LanzaServicio is not
						// called for simulated runs.
						bEsSimulado = true;
						
						// Se coge el p-schema
						NodeList nList = elres.getChildNodes();

						int length = nList.getLength();

						// Se añade al p-schema el nodo xml
						for (int z=0; z<length; z++)
						{
							Node nSimulado = nList.item(z);

							if (nSimulado != null && nSimulado.getNodeType()==Node.ELEMENT_NODE)
							{
								res = ( Element ) doc.importNode ( ( Element ) nSimulado, true );

								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorTAPON" );
							}
						}
					}					
				}
			}

			// Si está forzado a lanzar excepción y no es simulado, se lanza la excepción
			if ( bForzarExcepcion && res == null )
			{
				throw new Exception ( "El servicio " 
									  + servicio 
									  + " con la entrada " 
									  + vDatos.toString ( ) 
									  + " no se encuentra en la lista de servicios simulados.\r\n\r\n<BR/><BR/>Entradas: \r\n\r\n<BR/><BR/>"
									  + sbEntradas.toString ( )
									);				
			}
			
		}

		// The cache is consulted only when the properties define a refresh value and the run is
		// not simulated. The pool is read twice: first to test whether the service is there, then
		// to fetch its entry.
		if ( prop.getCache ( ) != null && ! bEsSimulado )
		{
			// Si se ha definido un tiempo de refresco, se mira en la cache del servidor.
			if ( DruidaCache.leer ( poolActual, servicio, false ) == null )
			{
				estaCacheado = false;
			}else
			{
				sfconexpool sfcCache = DruidaCache.leer ( poolActual, servicio, true );

				// The cached element is imported into doc even when it turns out to be stale. A
				// stale entry is then replaced only if the connector returns an Element.
				res = ( Element ) doc.importNode ( ( Element ) sfcCache.Elemento, true );

				// Si ya esta cacheado, queda por ver si la cache sigue vigente
				if ( !prop.getCache ( ).equals ( sfcCache.strRefresco ) )
				{
					// No es el mismo el tiempo de refresco que tenia la cache
					estaCacheado = false;
				}
				
				// Si se encuentra el servicio en cache y sigue vigente, no se trama con el conector
				if ( res != null && prop.getCache ( ).equals ( sfcCache.strRefresco ) )
				{
					// Hay registrada una cache para este servicio
					estaCacheado = true;
				}
			}
		}

		// When a fresh cache entry exists, this whole block is skipped and only the TOKEN
		// expansion at the end runs on res.
		if ( ! estaCacheado )
		{
			// Vamos a traves de un switch por el tipo de conector que se quiere obtener
			// segun el tipo de este para la propiedades.
			if ( ! bEsSimulado )
			{
				// Maps the configured connector type to a two-letter code and to the ConectorBase
				// class that is created through getObjetoConector. Simulated runs keep the TAPON
				// object that was already chosen.
				switch ( prop.getTipo ( ) )
				{
					// NA and SN are the two cases that set esNA. Their results are validated later
					// through the RETORNO field.
					case Propiedades.CONECTOR_NA :	esNA = true;
								codigoServicio = "NA";
								
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorNA" );

								break;

					case Propiedades.CONECTOR_PLSQL :	codigoServicio = "PL";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorPLSQL" );
								break;

					case Propiedades.CONECTOR_TUXEDO :	codigoServicio = "TX";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorTUXEDO" );
								break;

					case Propiedades.CONECTOR_EJB :	codigoServicio = "EJ";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorEJB" );
								break;

					case Propiedades.CONECTOR_JDBC :	codigoServicio = "JD";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorJDBC" );
								break;

					case Propiedades.CONECTOR_OCS :	codigoServicio = "OC";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorOCS" );
								break;

					case Propiedades.CONECTOR_LDAP :	codigoServicio = "LD";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorLDAP" );
								break;

					case Propiedades.CONECTOR_EXCALIBUR :	codigoServicio = "EX";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorEXCALIBUR" );
								break;

					case Propiedades.CONECTOR_LDAP_CORPORATIVO :	codigoServicio = "LC";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorLDAPCORP" );
								break;

					case Propiedades.CONECTOR_LDAP_COL :	codigoServicio = "LL";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorLDAPCOL" );
								break;

					case Propiedades.CONECTOR_TAPON :	codigoServicio = "TA";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorTAPON" );
								break;

					case Propiedades.CONECTOR_SOAP :	codigoServicio = "SO";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorSOAP" );
								break;

					case Propiedades.CONECTOR_SBUILDER :	codigoServicio = "SB";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorSBUILDER" );
								break;
					case Propiedades.CONECTOR_RPC :	codigoServicio = "RP";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorRPC" );
								break;

					case Propiedades.CONECTOR_MAIL :	codigoServicio = "JM";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorMAIL" );
								break;

					case Propiedades.CONECTOR_CVS :	codigoServicio = "CV";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorCVS" );
								break;
					case Propiedades.CONECTOR_MGU :	codigoServicio = "MG";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorMGU" );
								break;
					case Propiedades.CONECTOR_XML :	codigoServicio = "XM";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorXML" );
								break;
					// EJBJDBC uses the same EJB connector class and the same EJ code as
					// CONECTOR_EJB.
					case Propiedades.CONECTOR_EJBJDBC :	codigoServicio = "EJ";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorEJB" );
								break;
					case Propiedades.CONECTOR_CICS :	codigoServicio = "CI";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorCICS" );
								break;
					case Propiedades.CONECTOR_TOL :	codigoServicio = "TO";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorTOL" );
								break;
					case Propiedades.CONECTOR_DRUIDATRANSACTION :	codigoServicio = "DT";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorDruidaTransaction" );
								break;
					case Propiedades.CONECTOR_MLN :	codigoServicio = "ML";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorMLN" );
								break;
								
					case Propiedades.CONECTOR_SERVICIO_NA :	codigoServicio = "SN";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorSN" );
								
								esNA = true;															
								break;
					case Propiedades.CONECTOR_MQ :	codigoServicio = "MQ";
								objCon = getObjetoConector ( "es.calteto.druida.conector.conectorMQ" );
								
								break;
					case Propiedades.CONECTOR_RBDP :	codigoServicio = "RB";
								// The RBDP connector class is not fixed here: its name is read
								// from the RBDP.CLASE configuration property.
								objCon = getObjetoConector ( Contexto.getPropiedad ( "RBDP.CLASE" ) );
								break;

								
					// An unknown type aborts the call. The exception reaches the caller through
					// procesaError in Conector.
					default :	throw new Exception ("Tipo de conector no definido");
				}
			}
		
			// Post-processing needs a connector object. It is non-null both for simulated runs and
			// for every case of the switch.
			if(objCon!=null)
			{
				prop.setNombreRSPadre(strNombreRSPadre);
			
				if ( ! bEsSimulado )
				{
					// The first vTramado given is kept. A later one does not replace a vector
					// already stored through setvTramado or an earlier run.
					if(vTramado!=null && _vTramado==null)
						_vTramado=vTramado;

					// An Element result is imported into doc. Any other result is kept as
					// _objetoResultado for object mode, and res then keeps whatever value it had
					// before.
					Object res_aux = objCon.LanzaServicio( prop, vDatos, doc, _vTramado, ruta, bDebugDuplicado, bLlamadaJSPForzada, request );

					if ( res_aux instanceof Element )
					{
						res = ( Element ) doc.importNode ( ( Element ) res_aux, true );
					}else
					{
						_objetoResultado = res_aux;
					}
				}
				

				// Si se ha cacheado, almacenar en pool correspondiente.
				if ( prop.getCache ( ) != null )
				{
					// Se guarda en la cache de servidor la nueva recuperacion del servicio
					sfconexpool sfc = new sfconexpool ();
					sfc.Con = null;
					sfc.Estado = 1;
					new Date ( );
					sfc.Al = "--";
					sfc.sNombre = servicio;
					sfc.Elemento = res;
					sfc.strRefresco	= prop.getCache ( );
					DruidaCache.insertar ( poolActual, sfc );
					// Se hace esto para que el recolector de basura ello este libre y pueda
					// usar memoria.
					sfc = null;
				}

				if ( ! bEsSimulado )
				{
					// Paging state comes only from a connector that really ran. Simulated runs
					// keep the empty index and hayMas false.
					strIndice = objCon.getIndice ( );
					hayMas = objCon.hayMas();
				}			

				String sCodigoError = null;
				String sDescError = null;
				
				// The names of the error code and description fields come from the properties and
				// are read through valor. If a field is missing, valor throws and the error is
				// ignored. Setting sDescError to "" here guarantees it is non-null whenever
				// sCodigoError is non-null.
				if ( prop.getCodErrorConector ( ) != null )
				{
					try
					{
						sCodigoError = valor ( prop.getCodErrorConector ( ) );
						sDescError = "";
					}catch ( Exception eve )
					{
					}
				}
				
				if ( prop.getDescErrorConector ( ) != null )
				{
					try
					{
						sDescError = valor ( prop.getDescErrorConector ( ) );
						
						// A description with no code still counts as an error, so the code becomes
						// "" to pass the null test below. For example, code missing and
						// description "timeout" gives the message " timeout".
						if ( sCodigoError == null )
						{
							sCodigoError = "";
						}					
					}catch ( Exception eve )
					{
					}
				}

				// Los tipos 0 (NA) y 23 (SN) se validan despues mediante el campo RETORNO
				if ( sCodigoError != null && ( sCodigoError.length ( ) > 0 || sDescError.trim ( ).length ( ) > 0 ) && prop.getTipo ( ) != Propiedades.CONECTOR_NA && prop.getTipo ( ) != Propiedades.CONECTOR_SERVICIO_NA )
				{
					// Hay código de error
					if ( request != null )
					{
						// The result counts as an error when the code is non-empty or the
						// description is non-blank, except for NA and SN. The failing result is
						// kept in the session under the service name, and the name is appended to
						// DRUIDA_CONECTORES_TEMPO, e.g. A| then A|B|.
						HttpSession ses = request.getSession ( );

						DruidaConector defConector = new DruidaConector ( );
						
						defConector.setXML ( res );
						
						Object sBufferError = ses.getAttribute ( "DRUIDA_CONECTORES_TEMPO" );

						StringBuffer errores = new StringBuffer ( );

						if ( sBufferError != null )
						{
							errores = new StringBuffer ( ( String ) sBufferError );
						}

						errores.append ( servicio ).append ( "|" );

						ses.setAttribute ( servicio, defConector );
						ses.setAttribute ( "DRUIDA_CONECTORES_TEMPO", errores.toString ( ) );
					}

					// The message joins the code and the description with one space, e.g. 100 Not
					// found.
					throw new DruidaConectorException ( sCodigoError  +  " " + sDescError );
				}
				
				// A business trace is written when hot data traces or simulator recording is on.
				// It is written after the error checks, so only calls that did not fail are
				// traced.
				if ( Contexto.getTrazasEnCalienteDat ( ) || Contexto.getTaponesGrabar ( request ) )
				{
					generaTrazaNegocio ( res, vLosDatos, servicio );
				}

				if ( prop.getTipo ( ) == Propiedades.CONECTOR_NA || prop.getTipo ( ) == Propiedades.CONECTOR_SERVICIO_NA )
				{
					// Se comprueba el valor del retorno
					String sRetorno = valor ( "RETORNO" );
					
					// Si no es B valida, sino hay que lanzar una excepción
					if ( sRetorno.equals ( "B" ) )
					{
						
					}else if ( sRetorno.equals ( "I" ) )
					{
						// Unlike the earlier check, the description length is tested here without
						// trim, so a description of only spaces counts as an error.
						if ( sCodigoError != null && ( sCodigoError.length ( ) > 0 || sDescError.length ( ) > 0 ) )
						{
							// Hay código de error
							if ( request != null )
							{
								HttpSession ses = request.getSession ( );

								DruidaConector defConector = new DruidaConector ( );
								
								defConector.setXML ( res );
								
								Object sBufferError = ses.getAttribute ( "DRUIDA_CONECTORES_TEMPO" );

								StringBuffer errores = new StringBuffer ( );

								if ( sBufferError != null )
								{
									errores = new StringBuffer ( ( String ) sBufferError );
								}

								errores.append ( servicio ).append ( "|" );

								ses.setAttribute ( servicio, defConector );
								ses.setAttribute ( "DRUIDA_CONECTORES_TEMPO", errores.toString ( ) );
							}

							throw new DruidaConectorException ( sCodigoError  +  " " + sDescError );
						}else
						{
							throw new DruidaConectorException ( "El conector ha retornado I" );
						}
						
					}else if ( sRetorno.equals ( "E" ) )
					{
						// The COD_ERROR field is read only for E and F. If it is missing, valor
						// throws its own exception instead of this one.
						String sCodError = valor ( "COD_ERROR" );
						throw new DruidaConectorException ( "El conector ha retornado E. Código de error: " + sCodError );
					}else if ( sRetorno.equals ( "F" ) )
					{
						String sCodError = valor ( "COD_ERROR" );
						throw new DruidaConectorException ( "El conector ha retornado F. Código de error: " + sCodError );
					}
				}

				if ( prop.getXSLConector ( ) != null )
				{
					Date oAhora = new Date ( );
					
					if ( Contexto.getTrazasEnCalienteArq ( ) )
					{
						Marcador.addMarca ( new Marca( 
											oAhora, 
											"--", 
											request, 
											( ( request == null ) ? "localhost" : request.getRemoteHost ( ) ), 
											"ON", 
											prop.getXSLConector(), 
											"PA", 
											"I", 
											"S",
											""
										  )
										);
					}
					
					// Se llama al transformador
					transformar ( prop.getXSLConector ( ), doc );

					if ( Contexto.getTrazasEnCalienteArq ( ) )
					{
						Marcador.addMarca ( new Marca( 
								oAhora, 
								"--", 
								request, 
								( ( request == null ) ? "localhost" : request.getRemoteHost ( ) ), 
								"ON", 
								prop.getXSLConector(), 
								"PA", 
								"F", 
								"S",
								""
							  )
							);				
					}
					
					// A second data trace records the transformed result, but only for hot data
					// traces. Simulator recording keeps only the first, untransformed trace.
					if ( Contexto.getTrazasEnCalienteDat ( ) )
					{
						generaTrazaNegocio ( res, vLosDatos, servicio );
					}
				}

				// Calculated fields rebuild res through the recursive transformar, starting from
				// an empty context map. In object mode the object path returns the result
				// unchanged.
				if ( prop.getCamposCalculados ( ).size ( ) > 0 )
				{
					if ( ! prop.getGeneraObjetos ( ) )
					{
						setXML ( transformar (	false, prop, res, doc, new HashMap ( ) ) );
					}else
					{
						_objetoResultado = transformarObjeto (	false, prop, _objetoResultado, doc, new HashMap ( ) );
					}
				}
				
				// TOKEN expansion is the last step in element mode, so it also expands TOKEN
				// fields produced by XSL or calculated fields.
				if ( ! prop.getGeneraObjetos ( ) )
				{
					setXML ( transformarCampoToken ( res, doc ) );
				}else
				{
					_objetoResultado = transformarCampoTokenObjeto ( _objetoResultado, doc );
				}
			}
		}else
		{
			// A fresh cache hit skips the connector, XSL and calculated fields. Only TOKEN
			// expansion is applied, to the cached copy.
			setXML ( transformarCampoToken ( res, doc ) );
		}
	}

	/**
	 * Crea en padre un CAMPO por cada token de xmlHijo, con nombre rowsetNombre_posicion
	 * @param rowsetNombre
	 * @param xmlHijo
	 * @param xmlPadre
	 * @param separador
	 * @param doc
	 * @param padre
	 * @return la lista de campos creados
	 * @throws Exception
	 */	
	private static ArrayList construyeHijos(String rowsetNombre, String xmlHijo, String xmlPadre, String separador, Document doc, Element padre) throws Exception
	{		
		// StringTokenizer treats each character of separador as a delimiter and drops empty
		// tokens. With separator ";" and name L, the value a;b;;c gives CAMPO L_0=a, L_1=b, L_2=c.
		StringTokenizer tokens = new StringTokenizer(xmlHijo, separador);		
		int numTokens = tokens.countTokens();		
		ArrayList hijos = new ArrayList();
		
		for(int y=0; y<numTokens; y++)
		{
			String nuevoValor = tokens.nextToken();
			Element nuevoCampo = doc.createElement("CAMPO");			
			// Names take the token's position among non-empty tokens, starting at 0. Each new
			// CAMPO is typed STRING and holds the token as text.
			nuevoCampo.setAttribute("NOMBRE",rowsetNombre+"_"+Integer.toString(y));
			nuevoCampo.setAttribute("TIPO","STRING");
			nuevoCampo.appendChild(doc.createTextNode(nuevoValor));
			padre.appendChild(nuevoCampo);			
			hijos.add(nuevoCampo);
		}	
		
		return hijos;
	}

	/** Devuelve <B>true</B> si el conector es de tipo NA o SN
	 *
	 * @return
	 */
	public boolean esNA	( )
	{
		return esNA;
	}

	/**
	 * Genera una traza de negocio
	 * 
	 * @param elemento
	 * @param vLosDatos
	 * @param servicio
	 * @throws Exception
	 */
	private void generaTrazaNegocio ( Element elemento, Vector vLosDatos, String servicio ) throws Exception
	{
		// The element is copied into its own document and serialized with the shared parser. The
		// text becomes the payload of a Marca typed DAT, with the remote host or localhost when
		// there is no request.
		if ( Contexto.getTrazasEnCalienteDat ( ) )
		{
			
			Document docTrazaNegocio = Contexto.getParser ( ).crearDocumento ( );
			
			docTrazaNegocio.appendChild ( ( Element ) docTrazaNegocio.importNode ( elemento, true ) );

			ByteArrayOutputStream  	ByteStream		= new ByteArrayOutputStream	( );
			BufferedOutputStream	BufferedOut		= new BufferedOutputStream 	( ByteStream );	

			Contexto.getParser().imprimirDocumento ( docTrazaNegocio, ByteStream );

			Marca oTraza = new Marca ( new Date ( ), "--", request, ( ( request != null ) ? request.getRemoteHost ( ) : "localhost" ), "BA", "", "--", "-", "S", ByteStream.toString ( ) );

			oTraza.setTipoTraza ( "DAT" );
			
			Marcador.addMarca ( oTraza );
		}

		// Traza para poder configurar simuladores analizando el funcionamiento de la aplicación
		if ( Contexto.getTaponesGrabar ( request ) )
		{
			// Simulator recording is decided per request and receives the inputs and the service
			// name, so the recording can be tied to the call that produced it.
			Contexto.generaTrazaSimulador ( elemento, vLosDatos, servicio, request );
		}
    }

	/**
	 * Devuelve el indice que poder acceder a mas informacion
	 * 
	 * @return String
	 *
	 */
	public String getIndice()
	{
		return strIndice;
	}

	/**
	 * Devuelve el objeto conector
	 *
	 * @return
	 * @throws Exception
	 */
	public ConectorBase getObjetoConector ( ) throws Exception
	{
		return objConector;
	}
	
	/**
	 * Crea y devuelve el objeto conector de la clase indicada
	 *
	 * @return
	 * @throws Exception
	 * 
	 */
	public ConectorBase getObjetoConector ( String sClase ) throws Exception
	{
		// Each call creates a new object and replaces objConector. getObjetoConector() and
		// getVectorTramado therefore see the last connector created.
		objConector = null;
		
		objConector = ( ConectorBase ) DruidaConstructor.getObjetoNegocio (	sClase );
		
		return objConector;
	}	
	
	/**
	 * Devuelve el objeto para trabajar	
	 * 
	 * @return Object
	 *
	 */
	public Object getObjetoDatos()
	{
		return _objetoResultado;
	}	

	public int getOcurrencias( String nombreRowset )
	throws Exception
	{
		// The result is copied into a fresh document so that the // search looks only inside this
		// result. getElementsByTagName counts every ROW below the rowset, nested ones included. A
		// rowset with 2 rows, each holding an inner rowset of 3 rows, gives 8, and an unknown
		// rowset gives 0.
		int ocurrencias=0;

		String strXPath = "//ROWSET[@ID='" + nombreRowset + "']";

		Element nodoGenerico = ( Element ) res.cloneNode ( true );
		Document docXML = null;
		docXML = Contexto.getParser ( ).crearDocumento ( );
		Element nodoImportado = (Element) docXML.importNode(nodoGenerico, true);

		if (nodoImportado==null) {
			throw new Exception("Error en getOcurrencias: No se ha encontrado el tag ROWSET cuyo atributo ID sea " + nombreRowset);
		}

		docXML.appendChild(nodoImportado);

		Node nodoRowset = XPathAPI.selectSingleNode (docXML,strXPath);
		
		if ( ( nodoRowset != null ) )
		{
			Element elementoXPath = ( Element ) nodoRowset;
			NodeList nodoRows = elementoXPath.getElementsByTagName("ROW");
			if ( ( nodoRows != null ) ) {
				ocurrencias = nodoRows.getLength();
			}
		}

		return ocurrencias;
	}	

	/**
	 * Devuelve el objeto de propiedades	
	 * 
	 * @return Propiedades
	 *
	 */
	public Propiedades getPropiedades()
	{
 		return prop;
	}

	/**
	 * Devuelve el vector original utilizado para una tramacion anterior
	 * 
	 * @return Vector
	 * @throws Exception
	 *
	 */
	public Vector getVectorTramado() throws Exception
	{
		// Returns the stored vector if there is one, then the connector's own vector, and null
		// when neither exists.
		if(_vTramado!=null)
			return _vTramado;
		else if (objConector!=null)
			return objConector.getVectorTramado();

		return null;
	}

	/** Devuelve el XML asociado al conector.
	 *
	 * @return el Elemento
	 */
	public Element getXML()
	{
		// Returns a deep copy, so callers cannot change res through it. res must already be set.
		return ( ( Element ) res.cloneNode ( true ) );
	}
	
	/** Devuelve el XML asociado al conector en una cadena.
	 *
	 * @return xml
	 * @throws Exception
	 */
	public String getXMLString()
	throws Exception
	{
		ByteArrayOutputStream 	ByteStream = new ByteArrayOutputStream();
		BufferedOutputStream 	BufferedOut = new BufferedOutputStream(ByteStream);	
		// The copy is put in a fresh document so the parser prints a complete document.
		// ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
		Document Documento = Contexto.getParser().crearDocumento();
		Documento.appendChild(	(Element) Documento.importNode(res, true));

		Contexto.getParser().imprimirDocumento(Documento, ByteStream);
		
		return ByteStream.toString();
	}	

	/**
	 * Devuelve TRUE si el conector tiene mas datos
	 * 
	 * @return boolean
	 *
	 */
	public boolean hayMas()
	{
		return hayMas;
	}

	public Object objeto ( String campo ) throws Exception
	{
		try
		{
			// Reads the CAMPO value the same way as valor and decodes it from Base64 into a Java
			// object. A missing CAMPO throws.
			return ( DruidaEncodingBase64.decodeToObject ( verAtributoOculto ( campo, getXML ( ) ) ) );
		}catch ( Exception eje )
		{
			throw eje;
		}			
	}

	public Object objeto ( String rowsetName, String campo, int hijo ) throws Exception
	{
		String retorno = "";
		
		// The first XPath finds the rowset. The second runs in a separate document that holds only
		// that rowset, so it finds CAMPO elements with that NOMBRE inside it, nested rows
		// included.
		String strXPath1	= "//ROWSET[@ID='"+rowsetName+"']";
		String strXPath2	= "//CAMPO[@NOMBRE='"+campo+"']";
		Element nodoGenerico;
		Document docXML			= null;

		nodoGenerico = ( Element ) res.cloneNode ( true );
		docXML = Contexto.getParser ( ).crearDocumento ( );

		Element nodoImportado = (Element) docXML.importNode(nodoGenerico, true);

		if (nodoImportado==null) {
			throw new Exception("Error en valor: No se ha encontrado el CAMPO de nombre " + campo + " en la posición "+hijo+" del tag ROWSET cuyo atributo ID sea " + rowsetName);
		}

		docXML.appendChild(nodoImportado);

		Node nodo=XPathAPI.selectSingleNode (docXML,strXPath1);
		

		Object objetoDevuelto = null;
		
		if ( ( nodo != null ) )
		{
			Element elementoXPath = ( Element ) nodo;

			Document docXML2			= null;
			docXML2 = Contexto.getParser ( ).crearDocumento ( );
			docXML2.appendChild((Element) docXML2.importNode(elementoXPath, true));
			NodeList arCampos=XPathAPI.selectNodeList (docXML2,strXPath2);

			Node hijoFinal = null;

			if ( ( arCampos != null ) )
			{
				// Si el nodo destino es mayor que el tamaño del array
				if ( arCampos.getLength ( ) < hijo )
				{
					// hijo is a zero-based index into the list of matching CAMPO elements.
					// NodeList.item yields null for an index equal to or past the count, and the
					// method then returns null.
					throw new Exception("Error en valor: No se ha encontrado el CAMPO de nombre " + campo + " en la posición "+hijo+" del tag ROWSET cuyo atributo ID sea " + rowsetName + " ya que la posición es superior al número de elementos encontrados.");
				}

				// Se va localizando, hasta encontrar el hijo en cuestion
				hijoFinal = arCampos.item ( hijo );

				if(hijoFinal!=null)
				{
					String snValor = "";
					Element elementoCampo = (Element) hijoFinal;

					// The VALOR attribute takes priority. Otherwise all text below the CAMPO is
					// decoded.
					if(elementoCampo.hasAttribute("VALOR"))
						snValor = elementoCampo.getAttribute("VALOR");
					else
					{
						if(hijoFinal!=null)
						{
							snValor = hijoFinal.getTextContent();
						}
					}

					if ( snValor != null )
					{
						objetoDevuelto = DruidaEncodingBase64.decodeToObject( snValor );
					}

				}
			}
		}

		return objetoDevuelto;
	}	

	/** Maneja los postconectores, generando excepciones si hay errores
	 *
	 * @param e
	 */
	private void procesaError(Exception e)
	throws Exception
	{
		// Failures whose text contains RETORNO="F", "E" or "I" are rethrown as
		// DruidaConectorException. Carriage returns and line feeds become spaces and both quote
		// kinds become '-', so Error "x"\n becomes Error -x- . All other exceptions are rethrown
		// as they are.
		if (e.toString().indexOf ("RETORNO=\"F\"") != -1)
		{
			String mensaje = (e.getMessage ()).replace ( '\r',' ');
			mensaje = mensaje.replace( '\n',' ');
			mensaje = mensaje.replace( '\'','-');
			mensaje = mensaje.replace( '"','-');

			throw new DruidaConectorException ( mensaje );
		}else if (e.toString().indexOf ("RETORNO=\"E\"") != -1)
		{
			String mensaje = (e.getMessage ()).replace ( '\r',' ');
			mensaje = mensaje.replace( '\n',' ');
			mensaje = mensaje.replace( '\'','-');
			mensaje = mensaje.replace( '"','-');

			throw new DruidaConectorException (mensaje);
		}else if (e.toString().indexOf ("RETORNO=\"I\"") != -1)
		{
			String mensaje = (e.getMessage ()).replace ( '\r',' ');
			mensaje = mensaje.replace( '\n',' ');
			mensaje = mensaje.replace( '\'','-');
			mensaje = mensaje.replace( '"','-');

			throw new DruidaConectorException (mensaje);
		}else
		{
			throw e;
		}
	}

	/** Rowset en el XML.
	 *
	 * @param Nombre del rowset
	 * @return el Elemento con todo el <rowset>
	 */
	public DruidaConector rowset ( String campo )
	throws Exception
	{
		// The new holder's res is the matching ROWSET taken from a copy, so changes through it do
		// not touch this conector's result. Its prop is null, so valor on it takes the XML path.
		DruidaConector oDruidaConector = new DruidaConector ( );
		
		Document docXML = Contexto.getParser ( ).crearDocumento ( );
		docXML.appendChild ( ( Element	) docXML.importNode ( getXML ( ), true ) );

		// Only the first ROWSET with that ID in document order is taken, even if nested rowsets
		// share the ID.
		Node elementoEncontrado = XPathAPI.selectSingleNode ( docXML, "//ROWSET[@ID='" + campo + "']" );
		
		if ( elementoEncontrado != null )
		{
			Element elementoXPath =  ( Element )elementoEncontrado;
			oDruidaConector.setXML ( elementoXPath );
		}else
		{
			throw new Exception ( "Error en rowset: No se ha encontrado un ROWSET con nombre " + campo );
		}
		
		return oDruidaConector;
	}

	/** Establece si tiene mas
	 *
	 * @param bHayMas
	 * @throws Exception
	 */
	public void setHayMas(boolean bHayMas) throws Exception
	{
		hayMas = bHayMas;
	}
	
	public void setID( String Nombre )
	throws Exception
	{
		// Changes res in place, not a copy. An existing ID attribute gets the new value, otherwise
		// the attribute is added. res must be an Element that is already set.
		if ( res.getAttributes() != null && res.getAttributes().getNamedItem("ID") != null )
		{
			Node attr = res.getAttributes().getNamedItem("ID");

			if (attr != null)
			{
				attr.setNodeValue ( Nombre );
			}			
		}else
		{
			res.setAttribute ( "ID", Nombre );
		}
	}	

	/**
	 * Guarda el indice para acceder a mas informacion
	 * 
	 * @return void
	 *
	 */
	public void setIndice ( String strIndice ) throws Exception
	{
		this.strIndice = strIndice;
	}
	
	/**
	 * Asigna el nombre del rs padre
	 * 
	 * @param String
	 */
	private void setNombreRSPadre ( String strNombreRSPadre )
	{
		this.strNombreRSPadre = strNombreRSPadre;
	}	

	/** Usar con precaucion.
	 *
	 * @param xml
	 * @param doc
	 */
	public void setXML(String sBuffer, Document doc)
	throws Exception
	{
		// The text is parsed by the shared parser and its root is imported into doc, so later
		// XPath and import steps work on an element owned by the caller's document.
		Document Documento = Contexto.getParser ( ).convierte ( sBuffer );
		res = (Element)doc.importNode((Element)Documento.getDocumentElement(),true);
	}

	/** Usar con precaucion.
	 *
	 * @param xml
	 */
	public void setXML(Element elementoXML)
	{
		// Se asigna el nodo directamente, sin copiarlo
		res = elementoXML;
	}

	/**
	 * Guarda el vector original para una segunda tramacion si se quiere obtener el objeto
	 * 
	 * @param vector
	 * @return void
	 * @throws Exception
	 * 
	 *
	 */
	public void setvTramado (Vector vector) throws Exception
	{
		// Stores the vector that conectorComun will pass to LanzaServicio. A vector stored here is
		// not replaced by a vTramado given later to the flow.
		_vTramado = vector;
	}

	/**
	 * Aplica una hoja xsl al XML del conector y guarda el resultado como nuevo XML
	 * 
	 * @param	NombreFicheroXML
	 *		Nombre de la hoja xsl sin extension
	 * @param	doc
	 *		Document para trabajar
	 * 
	 */
	public void transformar(String NombreFicheroXML, Document doc)
	throws Exception
	{
		try
		{
			// A copy of res is wrapped in a CONECTOR root, so the stylesheet sees /CONECTOR/ROWSET
			// rather than the result alone.
			Document oDocTrabajo		= Contexto.getParser().crearDocumento();

			Element Elemento = (Element)oDocTrabajo.importNode (getXML ( ),true);
			Node oPadre = oDocTrabajo.createElement("CONECTOR");
			oPadre.appendChild(Elemento);
			oDocTrabajo.appendChild ( oPadre );

			ByteArrayOutputStream 	ByteStream = new ByteArrayOutputStream	( );
			BufferedOutputStream 	BufferedOut = new BufferedOutputStream	( ByteStream );

			ByteArrayOutputStream 	ByteStream_resultado = new ByteArrayOutputStream();
			BufferedOutputStream 	BufferedOut_resultado = new BufferedOutputStream(ByteStream_resultado);

			// The document is printed to bytes and reloaded as a stream, because the parser's
			// parse method transforms a stream, not a DOM.
			Contexto.getParser().imprimirDocumento(oDocTrabajo, ByteStream);

			ByteArrayInputStream ByteStreamFuencia2 =	Contexto.getParser().carga(ByteStream.toString());

			// The sheet is looked up under the directory given by the XSL property. Its name gets
			// .xsl added, so resumen becomes resumen.xsl.
			String strProperty = Contexto.getPropiedad("XSL");
			String strFicheroXsl=new StringBuffer().append(NombreFicheroXML).append(".xsl").toString();

			HashMap hParams = new HashMap();

			String sNavegador = "";

			if ( request != null )
			{
				sNavegador = ( String ) request.getHeader ( "User-Agent" );
			}

			// The stylesheet always gets strNavegador, which holds the User-Agent header or ""
			// when there is no request.
			hParams.put ( "strNavegador", sNavegador );

			Contexto.getParser().parse (
									    ByteStreamFuencia2,
										strProperty,
									    strFicheroXsl,
									    ByteStream_resultado,
									    false,
									    null,
										hParams
									  );

			// The transformed text is parsed with a plain JAXP DocumentBuilder, and its root is
			// imported into doc and stored as res. The CONECTOR wrapper is kept only if the sheet
			// outputs it.
			ByteArrayInputStream ByteStreamDevuelto	= Contexto.getParser().carga(ByteStream_resultado.toString());

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder analizador = factory.newDocumentBuilder ();

			Document Documento = analizador.parse(ByteStreamDevuelto);

			setXML((Element) doc.importNode ((Element)Documento.getDocumentElement(),true));

		}catch(Exception e_gen241)
		{
			throw e_gen241;
		}
	}

	/**
	 * Funcion recursiva que procesa los campos calculados.
	 * Recibe un elemento de partida en el dom que valdra tanto para un rowset como para un rowset2
	 * 
	 * @return Element
	 * 		El elemento Nodo procesado
	 * 
	 * @throws Exception
	 * 
	 */
	public Element transformar
	(
		boolean 		bTramando,
		Propiedades 		prop,
		Element 		Nodo,
		Document 		doc,
		HashMap		 	copiaContexto
	)
	throws Exception
	{
		// Campos calculados definidos en las propiedades del conector
		Vector		vCampos = prop.getCamposCalculados ( );
		// Builds a new ROWSET or ROWSET2 tree. Each output ROW holds only the calculated fields:
		// the source CAMPO values feed copiaContexto but are not copied. The same map is shared
		// across rows and recursion levels, so a name missing in the current row still resolves to
		// the latest value read earlier.
		int 		iCampos	= vCampos.size ( );	

		// The DruidaMonitor properties skip the rebuild and return the node unchanged.
		if(prop.getNombreFicheroXML()!=null && prop.getNombreFicheroXML().equals("DruidaMonitor"))
			return Nodo;

		Element ePartida = null;

		try
		{
			// When the node is neither ROWSET nor ROWSET2, this empty CONECTOR element is what is
			// returned.
			ePartida = doc.createElement ( "CONECTOR" );

			Node     nTable2	= null;
			Node     nRow	= null;
			Node     nCount = null;
			Vector   vValores;

			if ( Nodo == null )
			{
				throw new Exception ( "DOM-0020: No se puede procesar un conector nulo" );
			}

			boolean bhaytrasktro = bTramando;

			if ( Nodo.getNodeName ( ).equals ( "ROWSET" ) )
			{
				nTable2 = doc.createElement ( "ROWSET" );
				String	ID	= "";

				try
				{
					// The ID is read as mandatory. A rowset with no ID makes verAtributo throw,
					// and the catch turns that into "", so the output rowset then has no ID.
					ID	= verAtributo ( "ID",Nodo,true );
				}catch ( Exception eid )
				{
					// En el caso del servicio que puede generar rowsets de distinto nombre, no se busca el id en los campos
					ID = "";
				}

				if ( ID.length ( ) > 0 )
				{
					( ( Element )nTable2 ).setAttribute("ID",ID);
				}

				ePartida = (Element) nTable2;

				for ( int j=0; j < Nodo.getChildNodes ( ).getLength ( ); j++ )
				{
					nRow = Nodo.getChildNodes ( ).item(j);

					if ( nRow != null && nRow.getNodeName ( ).equals ( "ROW" ) )
					{
						nCount = doc.createElement ( "ROW" );

						nTable2.appendChild ( nCount );

						vValores = new Vector();

						if ( nRow.getChildNodes ( ) != null )
						{
							for ( int i=0; i < nRow.getChildNodes().getLength(); i++ )
							{
								Node hijo = nRow.getChildNodes().item(i);

								if ( hijo.getNodeName ( ).equals ( "CAMPO" ) )
								{
									// A CAMPO must carry NOMBRE, or getNamedItem returns null and
									// the call fails. The value is taken from VALOR, or else from
									// the last text child.
									String sNombre = hijo.getAttributes ( ).getNamedItem ( "NOMBRE" ).getNodeValue ( );
									String sValor = "";

									Node atributo = hijo.getAttributes ( ).getNamedItem ( "VALOR" );

									if ( atributo != null )
									{
										sValor = atributo.getNodeValue ( );
									}else
									{
										if ( hijo!=null && hijo.getChildNodes ( ) != null )
										{
											for ( int iHijo=0; iHijo < hijo.getChildNodes().getLength(); iHijo++ )
											{
												Node nodoHijo = hijo.getChildNodes().item(iHijo);

												if ( nodoHijo.getNodeType ( ) == Node.TEXT_NODE )
												{
													sValor = nodoHijo.getNodeValue ( );
												}
											}
										}
									}

									copiaContexto.put ( sNombre, sValor );
									vValores.addElement( sValor );
								}else if ( hijo.getNodeName ( ).equals ( "ROWSET" ) )
								{
									// En el caso de que venga un rowset hijo, hay que guardarlo
									Element eRowsetHijo = doc.createElement ( "ROWSET" );

									// A nested rowset found inside a row is added to the output
									// rowset, not to the output row. It is wrapped in a new ROWSET
									// with the same ID around the recursive result.
									nTable2.appendChild ( eRowsetHijo );

									if ( hijo.getAttributes ( ) != null )
									{
										Node attr = hijo.getAttributes ( ).getNamedItem ( "ID" );

										if ( attr!=null )
										{
											eRowsetHijo.setAttribute ( "ID", attr.getNodeValue ( ) );
										}
									}

									eRowsetHijo.appendChild ( transformar ( bhaytrasktro, prop, (Element) hijo, doc, copiaContexto ) );
								}
							}
						}

						// Calculated fields are added to each output row in the order they are
						// configured.
						for ( int i=0; i < iCampos; i++ )
						{
							DruidaCampo oCampo 			= (DruidaCampo) vCampos.elementAt(i);
							
							// Composite field: its parts are concatenated in order, and parts with
							// no value are skipped. Literal parts contribute their own name. Parts
							// A=x, literal -, B=y give x-y. It is emitted even when empty and
							// typed with the field's own type.
							if ( oCampo.getListaCampos ( ) != null )
							{
								Element nuevoCampo = doc.createElement("CAMPO");
								nuevoCampo.setAttribute("NOMBRE",oCampo.getNombre());
								nuevoCampo.setAttribute("TIPO",oCampo.getTipo());

								StringBuffer sValor	= new StringBuffer ( );
								
								int iCampos2 = oCampo.getListaCampos ( ).size ( );
								
								Vector vListaCampos = oCampo.getListaCampos ( );

								for ( int k=0; k<iCampos2; k++ )
								{
									DruidaCampo oCampo2 = ( DruidaCampo ) vListaCampos.elementAt ( k );
									String sValor2 = ( String ) copiaContexto.get ( oCampo2.getNombre ( ) );
									
									if ( oCampo2.getLiteral ( ) )
									{
										sValor2 = oCampo2.getNombre ( );
									}
									
									if ( sValor2 != null )
									{
										sValor.append ( sValor2 );
									}
								}
								
								nuevoCampo.appendChild(doc.createTextNode(sValor.toString ( )));
								
								nCount.appendChild(nuevoCampo);
							}else
							{
								// Simple field: it copies one context value, or its own name when
								// literal, and is typed STRING. It is emitted only when a value is
								// known, so fields not yet read produce no CAMPO.
								String sNombre = oCampo.getNombre ( );
								String sValor = ( String ) copiaContexto.get ( sNombre );
	
								if ( oCampo.getLiteral ( ) )
								{
									sValor = oCampo.getNombre ( );
								}
								
								// Solo se valida el campo calculado cuando se ha introducido el numero de campo efectivamente en el cursor
								if ( sValor != null )
								{
									Element nuevoCampo = doc.createElement("CAMPO");
									nuevoCampo.setAttribute("NOMBRE",sNombre);
									nuevoCampo.setAttribute("TIPO","STRING");
									nuevoCampo.appendChild(doc.createTextNode(sValor));
	
									nCount.appendChild(nuevoCampo);
								}
							}
						}
					}
				}

			}else if ( Nodo.getNodeName ( ).equals ( "ROWSET2" ) )
			{
				// ROWSET2 output copies only the child rowsets that are marked for processing. A
				// child whose ID equals the properties' nombreTrans sets the flag, and the flag
				// stays on for every later sibling.
				nTable2 = doc.createElement ( "ROWSET2" );

				ePartida = (Element) nTable2;

				String	ID	= "";

				for ( int i=0; i < Nodo.getChildNodes ( ).getLength ( ); i++ )
				{
					Node n_rowActual = Nodo.getChildNodes ( ).item(i);
					if ( n_rowActual != null && n_rowActual.getNodeName ( ).equals ( "ROWSET" ) )
					{
						ID	= "";
						if ( n_rowActual.getAttributes ( ) != null )
						{
							Node attr = n_rowActual.getAttributes ( ).getNamedItem ( "ID" );

							// This code reads getNodeValue on the ID attribute without a null
							// check, so child ROWSET elements here are expected to carry an ID.
							ID = attr.getNodeValue ( );

							if (ID.equals(prop.getNombreTrans()))
								bhaytrasktro=true;
						}

						if ( bhaytrasktro )
						{
							Node nNodoNuevo = doc.createElement ( "ROWSET" );

							if ( ID.length ( ) > 0 )
							{
								( ( Element )nNodoNuevo ).setAttribute ( "ID", ID );
							}
	
							nTable2.appendChild ( (Element)nNodoNuevo );
	
							for ( int j=0; j < n_rowActual.getChildNodes ( ).getLength ( ); j++ )
							{
								Node nCount2 = n_rowActual.getChildNodes ( ).item ( j );
								if ( nCount2.getNodeName ( ).equals ( "ROW" ) )
								{
									Element nuevoRow = doc.createElement ( "ROW" );

									if ( nCount2.getAttributes ( ) != null )
									{
										Node attr = nCount2.getAttributes ( ).getNamedItem ( "ID" );
										
										if ( attr!=null )
										{
											// Here the ROW ID is kept, unlike in the ROWSET
											// branch. A nested rowset is added inside the row,
											// through recursion with the current flag.
											nuevoRow.setAttribute ( "ID", attr.getNodeValue ( ) );
										}
									}
	
									nNodoNuevo.appendChild ( nuevoRow );
	
									vValores = new Vector();
	
									if ( nCount2.getChildNodes ( ) != null )
									{
										for ( int j2=0; j2 < nCount2.getChildNodes().getLength(); j2++ )
										{
											Node hijo = nCount2.getChildNodes().item(j2);
	
											String sValor = "";
	
											if ( hijo.getNodeName ( ).equals ( "CAMPO" ) )
											{
												String sNombre = hijo.getAttributes ( ).getNamedItem ( "NOMBRE" ).getNodeValue ( );
												Node atributo = hijo.getAttributes ( ).getNamedItem ( "VALOR" );
												if ( atributo != null )
												{
													sValor = atributo.getNodeValue ( );
												}else
												{
													if ( hijo.getChildNodes ( ) != null )
													{
														for ( int iHijo=0; iHijo < hijo.getChildNodes().getLength(); iHijo++ )
														{
															Node nodoHijo = hijo.getChildNodes().item(iHijo);
	
															if ( nodoHijo.getNodeType ( ) == Node.TEXT_NODE )
															{
																sValor = nodoHijo.getNodeValue ( );
															}														
														}
													}
												}
	
												vValores.addElement ( sValor );
	
												copiaContexto.put ( sNombre, sValor );
											}else if ( hijo.getNodeName ( ).equals ( "ROWSET" ) )
											{
												// En el caso de que venga un rowset hijo, hay que guardarlo
												nuevoRow.appendChild ( transformar  (   bhaytrasktro, prop, (Element) hijo, doc , copiaContexto ) );
											}
										}
									}
	
	
									// The same composite and simple calculated-field rules as in
									// the ROWSET branch, appended to the copied row.
									for ( int m=0; m < iCampos; m++ )
									{
										DruidaCampo oCampo 			= (DruidaCampo) vCampos.elementAt(m);
										
										if ( oCampo.getListaCampos ( ) != null )
										{
											Element nuevoCampo = doc.createElement ( "CAMPO" );
											nuevoCampo.setAttribute ( "NOMBRE", oCampo.getNombre ( ) );
											nuevoCampo.setAttribute ( "TIPO", oCampo.getTipo ( ) );
	
											StringBuffer sValor	= new StringBuffer ( );
											
											int iCampos2 = oCampo.getListaCampos ( ).size ( );
											
											Vector vListaCampos = oCampo.getListaCampos ( );
	
											for ( int k=0; k<iCampos2; k++ )
											{
												DruidaCampo oCampo2 = ( DruidaCampo ) vListaCampos.elementAt ( k );
												String sValor2 = ( String ) copiaContexto.get ( oCampo2.getNombre ( ) );												
												
												if ( oCampo2.getLiteral ( ) )
												{
													sValor2 = oCampo2.getNombre ( );
												}
												
												if ( sValor2 != null )
												{
													sValor.append ( sValor2 );
												}
											}
									
											nuevoCampo.appendChild ( doc.createTextNode ( sValor.toString ( ) ) );
	
											nuevoRow.appendChild (nuevoCampo );
										}else
										{
											String sNombre = oCampo.getNombre ( );
											String sValor  = ( String ) copiaContexto.get ( sNombre );
		
											if ( oCampo.getLiteral ( ) )
											{
												sValor = oCampo.getNombre ( );
											}
											
											// Solo se valida el campo calculado cuando se ha introducido el numero de campo efectivamente en el cursor
											if ( sValor != null )
											{
												Element nuevoCampo = doc.createElement ( "CAMPO" );
												nuevoCampo.setAttribute ( "NOMBRE", sNombre );
												nuevoCampo.setAttribute ( "TIPO", "STRING" );
												nuevoCampo.appendChild  ( doc.createTextNode ( sValor ) );
		
												nuevoRow.appendChild ( nuevoCampo );
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}catch(Exception es)
		{
			throw es;
		}

		return ePartida;
	}

	/**
	 * Sustituye cada CAMPO de tipo TOKEN por un CAMPO por token
	 * (o por un ROWSET si se indica SEPARADORROWSET)
	 * 
	 * @return Element
	 * @throws Exception
	 */	
	public static Element transformarCampoToken(Element nodo, Document doc)
	throws Exception
	{
		// Works on a copy placed in its own document. If there are no CAMPO elements at all, the
		// original node is returned untouched. Otherwise an imported copy is returned, even when
		// no TOKEN field was found.
		Document docTrabajo = Contexto.getParser().crearDocumento();

		Element nodoRealCopia = (Element) docTrabajo.importNode(nodo,true);

		docTrabajo.appendChild(nodoRealCopia);

		NodeList lista = docTrabajo.getElementsByTagName ( "CAMPO" );

		if (lista.getLength()>0)
		{
			int nodos = lista.getLength();
			ArrayList losTokens = new ArrayList();

			// The TOKEN fields are collected first and the tree is changed afterwards, because the
			// NodeList from getElementsByTagName is live. Removing nodes while walking it would
			// shift the indexes.
			for(int i=0; i<nodos; i++)
			{
				Node nod1 = lista.item(i);

				String tipoCampo="";

				if(nod1 != null && nod1.getAttributes() != null)
				{
					Node nodTipo = nod1.getAttributes().getNamedItem("TIPO");
					if(nodTipo != null)
					{
						tipoCampo = nodTipo.getNodeValue();

						if(tipoCampo.equals("TOKEN"))
						{
							Node padre =  nod1.getParentNode();
							ArrayList pareja = new ArrayList();
							pareja.add(padre);

							Node separador = nod1.getAttributes().getNamedItem("SEPARADOR");

							String sepacadorRowset = "";
							String rowsetNombre = "";

							String separadorFinal="";

							// SEPARADOR is required for a TOKEN field. Without it the whole
							// expansion fails.
							if(separador!=null)
							{
								separadorFinal = separador.getNodeValue();

								try
								{
									Node rowsSeparador = nod1.getAttributes().getNamedItem("SEPARADORROWSET");

									if( rowsSeparador != null )
										sepacadorRowset = nod1.getAttributes().getNamedItem("SEPARADORROWSET").getNodeValue();
								}catch (Exception eva7){}

								if(sepacadorRowset==null)
									sepacadorRowset="";

								String valorOri = "";

								Node valorNod = nod1.getAttributes().getNamedItem("VALOR");

								// The value comes from VALOR, or else from the first child node,
								// so a TOKEN CAMPO without VALOR must have content.
								if(valorNod!=null)
									valorOri = nod1.getAttributes().getNamedItem("VALOR").getNodeValue();
								else
								{
									Node hijo = nod1.getFirstChild();
									valorOri = hijo.getNodeValue();
								}

								rowsetNombre = nod1.getAttributes().getNamedItem("NOMBRE").getNodeValue();

								ArrayList nuevosHijos = new ArrayList();

								// With SEPARADORROWSET, the value is first split into rows of a
								// new ROWSET whose ID is the name plus _RS. With name L, separator
								// , and row separator |, the value a,b|c gives ROW(L_0=a, L_1=b)
								// and ROW(L_0=c).
								if(sepacadorRowset.length()!=0)
								{
									StringTokenizer tokens = new StringTokenizer(valorOri, sepacadorRowset);
									int numTokens = tokens.countTokens();

									Element eRowset = docTrabajo.createElement("ROWSET");
									eRowset.setAttribute("ID",rowsetNombre+"_RS");

									for(int k=0; k<numTokens; k++)
									{
										String xmlHijo = tokens.nextToken();

										Element eRow = docTrabajo.createElement("ROW");
										construyeHijos(rowsetNombre, xmlHijo, xmlHijo, separadorFinal, docTrabajo, eRow);
										eRowset.appendChild(eRow);
									}

									nuevosHijos.add(eRowset);
								}
								else
									nuevosHijos = construyeHijos(rowsetNombre, valorOri, valorOri, separadorFinal, docTrabajo, nodoRealCopia);

								pareja.add(nod1);
								pareja.add(nuevosHijos);
								losTokens.add(pareja);
							}else
								throw new Exception("Debe especificar el separador en los objetos CAMPO de tipo TOKEN.");

						}
					}
				}
			}

			int saltos = losTokens.size();
			for(int j=0; j<saltos; j++)
			{
				ArrayList unaPareja = (ArrayList) losTokens.get(j);
				Node padre = (Node) unaPareja.get(0);
				Node yo = (Node) unaPareja.get(1);
				// The TOKEN CAMPO is removed and its replacements are appended at the end of the
				// parent, not at its old position.
				padre.removeChild(yo);

				ArrayList hijos = (ArrayList) unaPareja.get(2);
				int numHijos = hijos.size();
				if(numHijos>0)
				{
					for(int p=0; p<numHijos; p++)
					{
						Element miHijo = (Element) hijos.get(p);
						padre.appendChild(miHijo);
					}
				}
			}

			nodo = (Element) doc.importNode(nodoRealCopia,true);

			return nodo;
		}else
		{
			return nodo;
		}

	}

	/**
	 * Devuelve el objeto recibido sin transformar
	 * 
	 * @return Object
	 * @throws Exception
	 */	
	public static Object transformarCampoTokenObjeto(Object obj, Document doc)
	throws Exception
	{
		// Object results pass through unchanged. conectorComun calls this in object mode so that
		// the step order matches the element path.
		return obj;
	}	

	/**
	 * Devuelve el objeto recibido sin transformar
	 * 
	 * @return Object
	 * @throws Exception
	 */	
	public Object transformarObjeto
	(
		boolean 		bTramando,
		Propiedades		prop,
		Object				Nodo,
		Document		doc,
		HashMap			copiaContexto
	)
	throws Exception
	{
		// Object results pass through unchanged. conectorComun calls this in place of the
		// recursive element transformar when generaObjetos is set.
		return Nodo;
	}

	/** Valor dentro de atributo NOMBRE y VALOR.
	 *
	 * @param nombre
	 * @return el String con el VALOR
	 * @throws Exception
	 */
	public String valor ( String nombre ) throws Exception
	{
		String strNodo = "";

		try
		{
			// In object mode, the result must be an ArrayList. The named property is read from its
			// first element through the GET helper of DruidaGestorConector.
			if ( prop != null && prop.getGeneraObjetos ( ) )
			{
				strNodo = ( String ) DruidaGestorConector._ejecutaMetodoGET ( ( ( ArrayList ) getObjetoDatos ( ) ).get ( 0 ) , nombre );
			}else
			{
				// In element mode, the first CAMPO with that NOMBRE anywhere in a copy of res
				// wins. A missing CAMPO throws.
				strNodo = verAtributoOculto(nombre,getXML());
			}
		}catch(Exception e_gen243)
		{
			throw e_gen243;
		}

		return strNodo;
	}


	/** Valor dentro de atributo NOMBRE y VALOR.
	 *
	 * @param rowsetName
	 * @param campo
	 * @param hijo
	 * @return el String con el valor
	 * @throws Exception
	 */
	public String valor ( String rowsetName, String campo, int hijo ) throws Exception
	{
		String retorno = "";

		// Rowset lookup with an index is supported only for XML results. Object mode fails at
		// once.
		if ( prop != null && prop.getGeneraObjetos ( ) )
		{
			throw new Exception ( "No implementado método valor con OBJETOS para " + rowsetName + ", " + campo + " en la posición " + hijo );
		}

		// The search follows the same two steps as objeto(String, String, int), without the Base64
		// decoding. It returns "" when the rowset is missing or the index finds no CAMPO.
		String strXPath1	= "//ROWSET[@ID='"+rowsetName+"']";
		String strXPath2	= "//CAMPO[@NOMBRE='"+campo+"']";
		Element nodoGenerico;
		Document docXML			= null;

		nodoGenerico = ( Element ) res.cloneNode ( true );
		docXML = Contexto.getParser ( ).crearDocumento ( );

		Element nodoImportado = (Element) docXML.importNode(nodoGenerico, true);

		if (nodoImportado==null) {
			throw new Exception("Error en valor: No se ha encontrado el CAMPO de nombre " + campo + " en la posición "+hijo+" del tag ROWSET cuyo atributo ID sea " + rowsetName);
		}

		docXML.appendChild(nodoImportado);

		Node nodo = XPathAPI.selectSingleNode (docXML,strXPath1);

		if ( ( nodo != null ) )
		{
			Element elementoXPath =  ( Element )nodo;

			Document docXML2			= null;
			docXML2 = Contexto.getParser ( ).crearDocumento ( );
			docXML2.appendChild((Element) docXML2.importNode(elementoXPath, true));
			NodeList arCampos=XPathAPI.selectNodeList (docXML2,strXPath2);

			if ( ( arCampos != null ) )
			{
				// Si el nodo destino es mayor que el tamaño del array
				if ( arCampos.getLength ( ) < hijo )
				{
					throw new Exception("Error en valor: No se ha encontrado el CAMPO de nombre " + campo + " en la posición "+hijo+" del tag ROWSET cuyo atributo ID sea " + rowsetName + " ya que la posición es superior al número de elementos encontrados.");
				}

				Node hijoFinal = arCampos.item ( hijo );
				if(hijoFinal!=null)
				{
					Element elementoCampo = (Element) hijoFinal;
					if(elementoCampo.hasAttribute("VALOR"))
						retorno = elementoCampo.getAttribute("VALOR");
					else
					{
						if(hijoFinal!=null)
						{
							retorno = hijoFinal.getTextContent();
						}
					}
				}
			}
		}

		return retorno;
	}

	/** Valor dentro de atributo NOMBRE y VALOR.
	 *
	 * @param nombre
	 * @return el Vector con el nombre
	 * @throws Exception
	 */
	public static Vector valorRowset ( String nombre, DruidaConector oConector ) throws Exception
	{
		// The rowset is read from a copy of the conector's XML, so DOMManager cannot change the
		// source result.
		return ( DOMManager.getVectorRowset ( nombre, oConector.getXML ( ) ) );
	}	

	/**
	 * Busca el ROWSET con el ID indicado
	 * 
	 * @param	nombre
	 * @return	String
	 * @throws	Exception
	 * 
	 */
	public static String valorRowsetString(String nombre, DruidaConector oConector)
	throws Exception
	{
		// The search runs on a copy of the XML, looking for a ROWSET whose ID attribute equals
		// nombre.
		return DOMManager.buscar("ID",nombre,"ROWSET",false,oConector.getXML());	
	}	

	/**
	 * Busca el ROWSET con el ID indicado
	 * 
	 * @param	configEntrada
	 * @return	String
	 * @throws	Exception
	 * 
	 */
	public static String valorRowsetString(String configEntrada, DruidaConector oConector, String nombreCampo1, String saltosLinea, String nombreCampo2)
	throws Exception
	{
		// Same search on a copy, passing the two field names and the line-break text on to
		// DOMManager.
		return DOMManager.buscar("ID",configEntrada,"ROWSET",false,oConector.getXML(), nombreCampo1, saltosLinea, nombreCampo2);	
	}	

	/**
	 * Recibe un nombre de rowset y un DruidaConector del que 
	 * saca una version ROW-CAMPO en la nueva a partir de la vieja
	 * 
	 * @return Vector
	 * @throws Exception
	 */
	public static Vector valorVector(String nombre, DruidaConector oConector)
	throws Exception
	{
		// DOMManager builds the ROW and CAMPO vector from a copy, leaving the conector's result
		// unchanged.
		return DOMManager.getVector(nombre,oConector.getXML());
	}

	/**
	 * Devuelve su atributo valor o nombre buscado
	 *
	 * @return
	 * @throws Exception
	 */
	private String verAtributo ( String sValor, Node nodo )
	throws Exception
	{
		// The attribute is optional here, so a missing attribute gives "" instead of an exception.
		return verAtributo(sValor,nodo,false);
	}

	/**
	 * Recibe el nombre del atributo e indica si debe estar presente
	 * 
	 * @return String
	 * @throws Exception
	 */
	private String verAtributo
	(
		String sValor,
		Node nodo,
		boolean bMustBePresent
	)
	throws Exception
	{
		String valor="";

		if(nodo == null)
			throw new Exception ("DOM-0006: VerAtributo("+sValor+") El parametro nodo es nulo");

		// Get maps containing the basic attribute declarations.
		NamedNodeMap attrs = nodo.getAttributes();

		// Get required attribute.
		Node attr = attrs.getNamedItem(sValor);

		// When the attribute is mandatory, a missing one throws DOM-0007. When it is optional, a
		// missing one leaves "". In both modes a present attribute with a null value throws.
		if(bMustBePresent)
		{
			if (attr == null)
			{
				throw new Exception ("DOM-0007: El atributo '"+sValor+"' no esta definido en la etiqueta.");
			}

			valor	= attr.getNodeValue();
			if (valor == null)
			{
				throw new Exception ("DOM-0008: No exite el atributo '"+sValor+"'");
			}
		}else
		{
			if(attr != null)
			{
				valor	= attr.getNodeValue();
				if (valor == null)
				{
					throw new Exception ("DOM-0009: No exite el atributo '"+sValor+"'");
				}
			}
		}

		return valor;
	}

	/** Valor de <VALOR>&lt[CDATA...]&gt</VALOR>.
	 *
	 * @param
	 * @return el String
	 */
	private String verAtributoOculto(String nombre,Element nodo)
	throws Exception
	{
		String Atributo = "";

		// The default is "", so a matching CAMPO with neither a VALOR attribute nor text gives an
		// empty string.
		return 	verAtributoOculto(nombre,nodo,Atributo);//Atributo es "" como valor por defecto
	}

	/**
	 * Si existe el atributo oculto retornamos su valor sino lanzaremos una excepcion
	 */
	private String verAtributoOculto(String nombre,Element nodo, String Atributo) throws Exception
	{
		String VALOR=Atributo;
		boolean existe = false;

		NodeList lista=nodo.getElementsByTagName("CAMPO");
		if(lista!=null) {
			int tam = lista.getLength();
			// The loop stops at the first CAMPO in document order whose NOMBRE matches, including
			// CAMPO elements inside nested rowsets.
			for(int i=0; !existe && i<tam; i++) {
				Element hijo  = (Element)lista.item(i);//itero sobre los campos

				Node nodoNombre=null;
				if(hijo!=null && hijo.getAttributes()!=null && hijo.getAttributes().getNamedItem("NOMBRE")!=null) {
					Node nodoNombreAux=hijo.getAttributes().getNamedItem("NOMBRE");
					nodoNombre=nodoNombreAux;
				}

				Node valor =null;
				if(nodoNombre!=null) {
					String nodoNombreValor=nodoNombre.getNodeValue();
					if(nodoNombreValor!=null && nodoNombreValor.equals(nombre))//encontrado el nodo
					{
						existe=true;
						Node nodoValorAux=hijo.getAttributes().getNamedItem("VALOR");

						// The VALOR attribute is preferred. Otherwise every text or CDATA child is
						// visited and the last one wins, so a CAMPO named X holding the CDATA
						// section abc gives abc.
						if(nodoValorAux!=null) {
							valor = nodoValorAux;
							VALOR=valor.getNodeValue();
							existe=true;
						}else {

							//atributo VALOR no definido ==>probamos a sacarlo del texto o de <![CDATA[...]]>
							if(hijo!=null && hijo.getChildNodes()!=null) {
								int tam2=hijo.getChildNodes().getLength();
								for(int j=0;j<tam2;j++) {
									Node hijoValor=hijo.getChildNodes().item(j);
									if(hijoValor!=null && hijoValor.getNodeType()==Node.CDATA_SECTION_NODE ||	hijoValor.getNodeType()==Node.TEXT_NODE) {
										VALOR=hijoValor.getNodeValue();
										existe=true;
									}
								}
							}

						}
					}
				}
			}
		}

		if(!existe) {
			// Only a CAMPO that is entirely missing throws. A CAMPO that is present but empty
			// returns the default value.
			throw new Exception("No existe el CAMPO "+nombre+" que está siendo invocado por el método valor");
		}

		return VALOR;
	}
}
