/*
 * Builds the XML page descriptions for a monitoring console that manages live tracing, and streams
 * trace files from the directory named by the HOT/LOGS property. The main console is assembled as
 * one long string of PAGINA markup with CSS and browser functions. Parts made by the other methods
 * here (a per-user launcher list and the XSL, connector and database pool tables) are built as DOM
 * documents, serialized with convierte and spliced into that string before the whole text is
 * parsed once. Result pages for session, memory, JVM properties and class versions are built
 * directly with DOM calls, chosen by a message string. The browser functions turn form choices
 * into query parameters on the servlet path passed in, so a renamed parameter here changes what
 * reaches that servlet.
 */
package es.calteto.druida.util;

import es.calteto.druida.Contexto;
import es.calteto.druida.DruidaVersionCore;
import es.calteto.druida.base.DruidaConstructor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Declares no fields and only static methods, so calls share nothing through this class; the
 * settings they read come from Contexto.
 */
public class DruidaGestorTrazas {

	/**
	 * Turns a DOM document back into text: the context parser prints it into an in-memory byte
	 * buffer, and ByteArrayOutputStream.toString() decodes those bytes with the platform default
	 * charset. invocaPantallaDruida uses this to get the launcher and pool documents as markup it
	 * can cut and splice into its own page string.
	 */
	public static String convierte( Document aDocument ) throws Exception{
			 ByteArrayOutputStream  baos = new  ByteArrayOutputStream();
			 BufferedOutputStream os = new BufferedOutputStream (baos);		
			 // The parser writes straight into baos, so the bytes are complete when toString runs
			 // and nothing needs flushing first.
			 Contexto.getParser().imprimirDocumento(aDocument,baos);
		 return (baos.toString());
	 }

	/**
	 * Copies one trace file from the HOT/LOGS directory to the given stream. The name is resolved
	 * under that directory and refused when its canonical path leaves it. Unless the name contains
	 * "simulador", the bytes are wrapped in a TRAZAS element, optionally preceded by an XML
	 * declaration, so the file's entries form one XML document; simulator files are sent as
	 * stored. The caller's stream is closed when the method ends, whether it succeeds or fails.
	 */
	public static void download(OutputStream os,String fichero) throws Exception{
		String pathServicios = Contexto.getPropiedad("HOT","LOGS");
		// The name is joined with '/'; the canonical resolution in estaDentroDe then settles the
		// real location, including any '..' segments inside fichero.
		String name = pathServicios+"/"+fichero;
		BufferedOutputStream outs=null;
		BufferedInputStream ins=null;
		FileInputStream in=null;
		File file=null;
		int i=0;
		try{
			file=new File(name);
			// Names such as ../conf/x, whose canonical path falls outside the logs directory, are
			// rejected here, before any file is opened or any byte reaches os.
			if(!estaDentroDe(new File(pathServicios+"/"),file))
				throw new IOException("Fichero fuera del directorio de trazas: "+fichero);
			in=new FileInputStream(file);
			outs=new BufferedOutputStream(os);
			String cabecera = "";
			// A name containing "simulador" skips both the header and the TRAZAS wrapper, so files
			// under the simulador subfolder listed by invocaPantallaDruida go out byte for byte.
			if(fichero != null && fichero.indexOf("simulador") == -1) {
				// The declaration is written only when SUPRIMIR.CABECERAXML is exactly NO; a
				// missing property gives null here instead of an exception, which leaves cabecera
				// empty so only the opening TRAZAS tag is written.
				String save = Contexto.getPropiedadNoException("SUPRIMIR.CABECERAXML");
				if(save != null && save.equals("NO"))
					cabecera = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
				// The opening tag and a CRLF are written before any file content, so every entry
				// in the file ends up a child of TRAZAS.
				outs.write((cabecera+"<TRAZAS>\r\n").getBytes());
				i=0;
			}
			ins=new BufferedInputStream(in);
			// Copies in blocks of 1024 bytes. read returns how many bytes it actually filled, for
			// example 1024, 1024 and then 452 for a 2500-byte file, and -1 at end of file, which
			// ends the loop. The offset i stays 0, so each block overwrites the start of b.
			int bi=1024;
			byte []b=new byte[bi];
			int is=0;
			while((is=ins.read(b,i,bi))!=-1){
				// A zero count writes nothing; only positive counts are forwarded to the output.
				if(is>0)
					outs.write(b,i,is);
			}
			// Closes the wrapper under the same condition that opened it, keeping the tags
			// balanced.
			if(fichero != null && fichero.indexOf("simulador") == -1) {
				outs.write("</TRAZAS>".getBytes());
			}
		}catch(IOException ioe){
			// The IOException, including the one raised for a name outside the directory, leaves
			// unchanged; the finally block still runs first and closes the streams.
			throw ioe;
		}finally{
			try{
				// Closing outs flushes the buffered bytes into os and also closes os itself, so
				// the caller cannot write to that stream after download returns.
				if(outs!=null)outs.close();
				// Closing the buffered input also closes the FileInputStream it wraps.
				if(ins!=null)ins.close();
			}catch(IOException ioe){
				// A failure while closing is only printed to standard error, so it never replaces
				// an exception already thrown from the try block.
				System.err.println("Excepción final: "+ioe.toString());
			}
		}
	}

	/**
	 * Tells whether fichero lies inside base once both are made canonical, which resolves '.',
	 * '..' and symbolic links. Example: with base /srv/logs, /srv/logs/../etc/x becomes /srv/etc/x
	 * and is refused, while /srv/logs/t.xml passes. The base directory itself is refused, since
	 * /srv/logs does not start with /srv/logs/. getCanonicalPath may throw IOException, which
	 * download passes on to its caller.
	 */
	private static boolean estaDentroDe(File base, File fichero) throws IOException {
		String raiz = base.getCanonicalPath();
		String ruta = fichero.getCanonicalPath();
		// Appending the separator keeps a sibling such as /srv/logs2/x from matching the prefix
		// /srv/logs; a root that already ends in the separator is used as it is.
		String prefijo = raiz.endsWith(File.separator) ? raiz : raiz + File.separator;
		return ruta.startsWith(prefijo);
	}

	/**
	 * Builds the whole console as one string and returns it parsed by the context parser. Styles,
	 * browser functions and the opening of form f come first; the simulator scripts and block are
	 * added only when MONITOR/SIMULADOR is S; then come the trace, memory and version sections,
	 * the launcher list and the three pool tables produced by the other methods here. pathServlet
	 * is written into every script URL, and request only selects the user whose launcher file is
	 * listed.
	 */
	public static Document invocaPantallaDruida( HttpServletRequest request, String pathServlet ) throws Exception {
		// Any failure reading MONITOR/SIMULADOR, such as a missing property, is swallowed and
		// leaves haySimulador at 0, so the page is built without the simulator scripts and without
		// the simulator block.
		int haySimulador=0;
		try{
			String simulador = Contexto.getPropiedad("MONITOR","SIMULADOR");
			if(simulador!=null && simulador.equals("S")){
				haySimulador=1;
			}
		}catch (Exception e) {
		}

		// texto gathers the full page text; everything appended to it must close properly, because
		// the whole string is parsed in a single call at the end.
		StringBuffer texto= new StringBuffer(); 
		
		// The XML declaration is emitted when SUPRIMIR/CABECERAXML equals NO and also when reading
		// it throws; any other value, including null, leaves the page without one.
		try{
			String save = Contexto.getPropiedad("SUPRIMIR","CABECERAXML");
			if(save!=null && save.equals("NO"))
				texto.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" );
		}catch (Exception e) {
			texto.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" );
		}
		// PAGINA is the root element; every section appended from here until its closing tag
		// becomes part of this one tree.
		texto.append("<PAGINA titulo=\"MONITOR DRUIDA\">" );

		// The four rules give links with class boton and with id boton the same look and invert
		// the colors on hover; every button link on this page carries both the class and the id.
		texto.append("           <ESTILO>");
		texto.append("                        a.boton       {  font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: bold; color: #8F4784; text-decoration: none; background-color: #FFFFFF; text-indent: 5px; padding-top: 2px; padding-right: 10px; padding-bottom: 2px; padding-left: 2px; border: 1px #AF73A6 solid; vertical-align: middle; height: 19px}");
		texto.append("                        a.boton:hover {  font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: bold; color: #FFFFFF; text-decoration: none; background-color: #8F4784; text-indent: 5px; padding-top: 2px; padding-right: 10px; padding-bottom: 2px; padding-left: 2px; border: 1px #8F4784 solid; border-style: solid; border-top-width: 1px; border-right-width: 1px; border-bottom-width: 1px; border-left-width: 1px; vertical-align: middle; height: 19px}");
		texto.append("                        a#boton       {  font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: bold; color: #8F4784; text-decoration: none; background-color: #FFFFFF; text-indent: 5px; padding-top: 2px; padding-right: 10px; padding-bottom: 2px; padding-left: 2px; border: 1px #AF73A6 solid; vertical-align: middle; height: 19px}");
		texto.append("                        a#boton:hover {  font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: bold; color: #FFFFFF; text-decoration: none; background-color: #8F4784; text-indent: 5px; padding-top: 2px; padding-right: 10px; padding-bottom: 2px; padding-left: 2px; border: 1px #8F4784 solid; border-style: solid; border-top-width: 1px; border-right-width: 1px; border-bottom-width: 1px; border-left-width: 1px; vertical-align: middle; height: 19px}");
		texto.append("           </ESTILO>");
		texto.append("    <JAVASCRIPT>" );
		// The script sits inside CDATA so that its quotes, operators and any markup-like
		// characters are not read as XML when the page is parsed.
		texto.append("    <![CDATA[ ");
		// cambiar saves the trace settings: it sends DruidaTrazas=S when any of the twelve trace
		// checkboxes holds S and N when none does, then the user name filter and the buffer line
		// count taken from the text fields.
		texto.append("                        function cambiar(){" );
		// pathServlet is concatenated into the script text here and in each function below, so
		// every action returns to the same servlet path with ON=DruidaTrazas first in the query.
		texto.append("                                var ruta='"+pathServlet+"?ON=DruidaTrazas&';" );
		texto.append("                                if ((get('f.activadas')=='S') || (get('f.activadas_detalle')=='S') || (get('f.activadas_desa')=='S') || (get('f.activadas_datos')=='S') || (get('f.activadas_param')=='S') || (get('f.activadas_pila')=='S') || (get('f.activadas_launcher')=='S') || (get('f.activadas_tr_js')=='S') || (get('f.activadas_paginas')=='S')|| (get('f.activadas_pesos')=='S') || (get('f.activadas_tr_tiempos')=='S') || (get('f.activadas_redes')=='S')) {" );
		texto.append("                                        ruta+='DruidaTrazas=S';" );
		texto.append("                                }else{" );
		texto.append("                                        ruta+='DruidaTrazas=N';" );
		texto.append("                                }" );
		texto.append("                                ruta+='&DruidaTrazasUsuario='+get('f.DruidaTrazasUsuario');" );
		texto.append("                                ruta+='&DruidaTrazasLineas='+get('f.DruidaTrazasLineas');" );
		texto.append("                                envia('f',ruta,'DruidaTrazas','N');" );
		texto.append("                        }");
		// mostrar asks for the trace file to be shown and sends only ON and DruidaMostrarTrazas,
		// without the checkbox state.
		texto.append("                        function mostrar(){" );
		texto.append("                                var ruta='"+pathServlet+"?ON=DruidaTrazas&DruidaMostrarTrazas=si';" );
		texto.append("                                envia('f',ruta,'DruidaTrazas','N');" );
		texto.append("                        }");
		
		// vaciar, eliminarFichero, mostrarSesion, mostrarVersion, mostrarPropiedades and
		// mostrarMemoria repeat the same checkbox test as cambiar, so each carries the current
		// on/off choice, and then add one flag naming its action: DruidaTrazasFlush,
		// DruidaTrazasFichero, DruidaTrazasSesion, DruidaTrazasVersion, DruidaTrazasPropiedades or
		// DruidaTrazasMemoria.
		texto.append("                        function vaciar(){" );
		texto.append("                                var ruta='"+pathServlet+"?ON=DruidaTrazas&';" );
		texto.append("                                if ((get('f.activadas')=='S') || (get('f.activadas_detalle')=='S') || (get('f.activadas_desa')=='S') || (get('f.activadas_datos')=='S') || (get('f.activadas_param')=='S') || (get('f.activadas_pila')=='S') || (get('f.activadas_launcher')=='S') || (get('f.activadas_tr_js')=='S') || (get('f.activadas_paginas')=='S')|| (get('f.activadas_pesos')=='S') || (get('f.activadas_tr_tiempos')=='S') || (get('f.activadas_redes')=='S')) {" );
		texto.append("                                        ruta+='DruidaTrazas=S';" );
		texto.append("                                }else{" );
		texto.append("                                        ruta+='DruidaTrazas=N';" );
		texto.append("                                }" );
		texto.append("                                ruta+='&DruidaTrazasFlush=si';" );
		texto.append("                                envia('f',ruta,'DruidaTrazas','N');" );
		texto.append("                        }");
		
		// Bound to the button that deletes the trace file; its distinguishing flag is
		// DruidaTrazasFichero=si.
		texto.append("                        function eliminarFichero(){" );
		texto.append("                                var ruta='"+pathServlet+"?ON=DruidaTrazas&';" );
		texto.append("                                if ((get('f.activadas')=='S') || (get('f.activadas_detalle')=='S') || (get('f.activadas_desa')=='S') || (get('f.activadas_datos')=='S') || (get('f.activadas_param')=='S') || (get('f.activadas_pila')=='S') || (get('f.activadas_launcher')=='S') || (get('f.activadas_tr_js')=='S') || (get('f.activadas_paginas')=='S') || (get('f.activadas_pesos')=='S') || (get('f.activadas_tr_tiempos')=='S') || (get('f.activadas_redes')=='S')) {" );
		texto.append("                                        ruta+='DruidaTrazas=S';" );
		texto.append("                                }else{" );
		texto.append("                                        ruta+='DruidaTrazas=N';" );
		texto.append("                                }" );
		texto.append("                                ruta+='&DruidaTrazasFichero=si';" );
		texto.append("                                envia('f',ruta,'DruidaTrazas','N');" );
		texto.append("                        }");
		
		texto.append("                        function mostrarSesion(){" );
		texto.append("                                var ruta='"+pathServlet+"?ON=DruidaTrazas&';" );
		texto.append("                                if ((get('f.activadas')=='S') || (get('f.activadas_detalle')=='S') || (get('f.activadas_desa')=='S') || (get('f.activadas_datos')=='S') || (get('f.activadas_param')=='S') || (get('f.activadas_pila')=='S') || (get('f.activadas_launcher')=='S') || (get('f.activadas_tr_js')=='S') || (get('f.activadas_paginas')=='S') || (get('f.activadas_pesos')=='S') || (get('f.activadas_tr_tiempos')=='S') || (get('f.activadas_redes')=='S')) {" );
		texto.append("                                        ruta+='DruidaTrazas=S';" );
		texto.append("                                }else{" );
		texto.append("                                        ruta+='DruidaTrazas=N';" );
		texto.append("                                }" );
		texto.append("                                ruta+='&DruidaTrazasSesion=si';" );
		texto.append("                                envia('f',ruta,'DruidaTrazas','N');" );
		texto.append("                        }");
	
		// The argument is a ready-made query string. Redeclaring ruta with var keeps the
		// parameter's value on the right-hand side, so the URL is pathServlet, '?' and then that
		// string.
		texto.append("                        function mostrarLauncher( ruta ){" );
		texto.append("                                var ruta='"+pathServlet+"?'+ruta;" );
		texto.append("                                envia('f',ruta,'DruidaTrazas','N');" );
		texto.append("                        }");
		
		texto.append("                        function mostrarVersion(){" );
		texto.append("                                var ruta='"+pathServlet+"?ON=DruidaTrazas&';" );
		texto.append("                                if ((get('f.activadas')=='S') || (get('f.activadas_detalle')=='S') || (get('f.activadas_desa')=='S') || (get('f.activadas_datos')=='S') || (get('f.activadas_param')=='S') || (get('f.activadas_pila')=='S') || (get('f.activadas_launcher')=='S') || (get('f.activadas_tr_js')=='S') || (get('f.activadas_paginas')=='S') || (get('f.activadas_pesos')=='S') || (get('f.activadas_tr_tiempos')=='S') || (get('f.activadas_redes')=='S')) {" );
		texto.append("                                        ruta+='DruidaTrazas=S';" );
		texto.append("                                }else{" );
		texto.append("                                        ruta+='DruidaTrazas=N';" );
		texto.append("                                }" );
		// mostrarVersion also forwards the DruidaRutaServlet text field; invocaPantallaTrazas
		// reads that parameter as a server directory and rejects a missing or blank value with an
		// exception.
		texto.append("                                ruta+='&DruidaTrazasVersion=si&DruidaRutaServlet='+document.f.DruidaRutaServlet.value;" );
		texto.append("                                envia('f',ruta,'DruidaTrazas','N');" );
		texto.append("                        }");
		
		texto.append("                        function mostrarPropiedades(){" );
		texto.append("                                var ruta='"+pathServlet+"?ON=DruidaTrazas&';" );
		texto.append("                                if ((get('f.activadas')=='S') || (get('f.activadas_detalle')=='S') || (get('f.activadas_desa')=='S') || (get('f.activadas_datos')=='S') || (get('f.activadas_param')=='S') || (get('f.activadas_pila')=='S') || (get('f.activadas_launcher')=='S') || (get('f.activadas_tr_js')=='S') || (get('f.activadas_paginas')=='S') || (get('f.activadas_pesos')=='S') || (get('f.activadas_tr_tiempos')=='S') || (get('f.activadas_redes')=='S')) {" );
		texto.append("                                        ruta+='DruidaTrazas=S';" );
		texto.append("                                }else{" );
		texto.append("                                        ruta+='DruidaTrazas=N';" );
		texto.append("                                }" );
		texto.append("                                ruta+='&DruidaTrazasPropiedades=si';" );
		texto.append("                                envia('f',ruta,'DruidaTrazas','N');" );
		texto.append("                        }");
		
		texto.append("                        function mostrarMemoria(){" );
		texto.append("                                var ruta='"+pathServlet+"?ON=DruidaTrazas&';" );
		texto.append("                                if ((get('f.activadas')=='S') || (get('f.activadas_detalle')=='S') || (get('f.activadas_desa')=='S') || (get('f.activadas_datos')=='S') || (get('f.activadas_param')=='S') || (get('f.activadas_pila')=='S') || (get('f.activadas_launcher')=='S') || (get('f.activadas_tr_js')=='S') || (get('f.activadas_paginas')=='S') || (get('f.activadas_pesos')=='S') || (get('f.activadas_tr_tiempos')=='S') || (get('f.activadas_redes')=='S')) {" );
		texto.append("                                        ruta+='DruidaTrazas=S';" );
		texto.append("                                }else{" );
		texto.append("                                        ruta+='DruidaTrazas=N';" );
		texto.append("                                }" );
		texto.append("                                ruta+='&DruidaTrazasMemoria=si';" );
		// Unlike the others, mostrarMemoria opens the URL with window.open in the window named
		// DruidaTrazas instead of calling envia, so no form fields travel with it; the memory page
		// built by invocaPantallaTrazas carries a one-second refresh.
		texto.append("                                window.open(ruta, 'DruidaTrazas');" );
		texto.append("                        }");
		
		// These two functions post form f to ?ON=DruidaPool after filling its hidden pElemento and
		// pool fields; pool starts as XSL in the form and is set to XSL or CONECTORES here, and
		// tValor is the element to act on.
		texto.append("                        function eliminaDruidaPoolXSL(tValor){document.f.action='"+pathServlet+"?ON=DruidaPool';document.f.pElemento.value=tValor;document.f.pool.value='XSL';document.f.submit();}" ); 
		texto.append("                        function eliminaDruidaPoolCONECTORES(tValor){document.f.action='"+pathServlet+"?ON=DruidaPool';document.f.pElemento.value=tValor;document.f.pool.value='CONECTORES';document.f.submit();}" ); 
		
		// posicion is the zero-based row number printed by invocaPantallaLauncher, and descripcion
		// comes from that row's DruidaLauncherCaja field; both are appended to the URL.
		texto.append("                        function modificaLauncher( posicion, descripcion ){" );
		texto.append("                                var ruta='"+pathServlet+"?ON=DruidaTrazas&DruidaModificarLauncher=si&DruidaLauncherTexto='+descripcion+'&DruidaLauncherPosicion='+posicion;" );
		texto.append("                                envia('f',ruta,'DruidaTrazas','N');" );
		texto.append("                        }");
		
		// borraLauncher sends only the row number, which matches the line position in the user's
		// launcher file.
		texto.append("                        function borraLauncher( posicion ){" );
		texto.append("                                var ruta='"+pathServlet+"?ON=DruidaTrazas&DruidaBorrarLauncher=si&DruidaLauncherPosicion='+posicion;" );
		texto.append("                                envia('f',ruta,'DruidaTrazas','N');" );
		texto.append("                        }");
		
		
		
		// The simulator functions are emitted only under the same flag as the simulator block
		// further down, so the buttons and the functions they call always appear together.
		if(haySimulador !=0){
			//activacion navegacion o simulacion
			texto.append("                        function activadoes(indicador){" );
			// activadoes keeps the two simulator checkboxes exclusive: ticking recording
			// (indicator 1) clears simulation, ticking simulation (indicator 2) clears recording;
			// it returns true so the click goes on as usual.
			texto.append("                                if ((indicador == '1') && ((get('f.activadaNavegacion')) == 'S')){ set('f.activadaSimulacion', 'N'); }");
			texto.append("                                if ((indicador == '2') && ((get('f.activadaSimulacion')) == 'S')){ set('f.activadaNavegacion', 'N'); }");
			texto.append("                                return true;");
			texto.append("                        }");
			
			//borrar ficheros de navegacion
			texto.append("                        function eliminarNavegacion(){" );
			// eliminarNavegacion follows the same pattern as the trace actions and adds
			// DruidaNavegacionFichero=si.
			texto.append("                                var ruta='"+pathServlet+"?ON=DruidaTrazas&';" );
			texto.append("                                if ((get('f.activadas')=='S') || (get('f.activadas_detalle')=='S') || (get('f.activadas_desa')=='S') || (get('f.activadas_datos')=='S') || (get('f.activadas_param')=='S') || (get('f.activadas_pila')=='S') || (get('f.activadas_launcher')=='S') || (get('f.activadas_tr_js')=='S') || (get('f.activadas_paginas')=='S') || (get('f.activadas_pesos')=='S') || (get('f.activadas_tr_tiempos')=='S')) {" );
			texto.append("                                        ruta+='DruidaTrazas=S';" );
			texto.append("                                }else{" );
			texto.append("                                        ruta+='DruidaTrazas=N';" );
			texto.append("                                }" );
			texto.append("                                ruta+='&DruidaNavegacionFichero=si';" );
			texto.append("                                envia('f',ruta,'DruidaTrazas','N');" );
			texto.append("                        }");
			
			//visualizar el fichero de navegacion
			texto.append("                        function mostrarNavegacion(){" );
			// mostrarNavegacion sends ON and DruidaMostrarNavegacion only.
			texto.append("                                var ruta='"+pathServlet+"?ON=DruidaTrazas&DruidaMostrarNavegacion=si';" );
			texto.append("                                envia('f',ruta,'DruidaTrazas','N');" );
			texto.append("                        }");
			
			//cambiar navegacion eliminar / poner simulado
			texto.append("                        function cambiarNavegacion(){" );
			// cambiarNavegacion maps the checkboxes to two flags. Recording is tested first, so if
			// both were S the request would carry Navegacion=S and Simulacion=N; with neither
			// ticked both are N.
			texto.append("                                var ruta='"+pathServlet+"?';" );
			texto.append("                                if ((get('f.activadaNavegacion'))=='S') {" );
			texto.append("                                        ruta+='ON=DruidaTrazas&DruidaTrazasNavegacion=S&DruidaTrazasSimulacion=N';" );
			texto.append("                                } else if ((get('f.activadaSimulacion'))=='S') {" );
			texto.append("                                        ruta+='ON=DruidaTrazas&DruidaTrazasNavegacion=N&DruidaTrazasSimulacion=S';" );
			texto.append("                                } else {" );
			texto.append("                                        ruta+='ON=DruidaTrazas&DruidaTrazasNavegacion=N&DruidaTrazasSimulacion=N';" );
			texto.append("                                }" );
			texto.append("                                envia('f',ruta,'DruidaTrazas','N');" );
			texto.append("                        }");
		}

		// Closes the CDATA section and the script block; the optional simulator functions all end
		// before this point.
		texto.append("    ]]> ");
		texto.append("    </JAVASCRIPT>" );
		// Form f holds every field the scripts read through get('f.…') and document.f; the hidden
		// pool and pElemento fields are the ones the DruidaPool functions fill before submitting.
		texto.append("    <FORMULARIO nombre=\"f\" action=\"DruidaTester\">" );
		texto.append("    <VAR nombre=\"tipo\" valor=\"clasesprepare\" /> ");
		texto.append("    <VAR nombre=\"pool\" valor=\"XSL\"/><VAR nombre=\"pElemento\" valor=\"\"/>" );
		texto.append("    <VAR nombre=\"espacio\" valor=\"N\" /> " );
		// Each section uses the same frame: an outer table with a narrow colored cell of width 8
		// on each side of one wide cell that holds a table named t1.
		texto.append("    <TABLE BORDER=\"0\" WIDTH=\"100%\" cellspacing=\"0\" cellpadding=\"0\" top=\"48\">" );
		texto.append("    <TD width=\"8\" bgcolor=\"FF6633\" /> " );
		texto.append("    <TD>" );
		texto.append("    <TABLE BORDER=\"0\" WIDTH=\"100%\" nombre=\"t1\">" );
		
		// PARAMETROS GENERALES DE DRUIDA
		texto.append("    <TR valign=\"top\">" );
		// The heading cell shows the text returned by DruidaVersionCore.drdInfo(), inserted
		// straight into the markup.
		texto.append("    <TD bgcolor=\"#FFAD42\" style=\"font-family: Arial, Helvetica, sans-serif; font-size: 13px; line-height: normal; font-weight: bolder; font-variant: small-caps; color: #FFFFFF; text-align: left; vertical-align: middle\">" + DruidaVersionCore.drdInfo() + "</TD> " );
		texto.append("    <TD bgcolor=\"#FFAD42\" style=\"font-family: Arial, Helvetica, sans-serif; font-size: 13px;line-height: normal; font-weight: bolder; font-variant: small-caps; text-transform: capitalize; color: #FFFFFF; text-align: left; text-indent: 4px; vertical-align: middle\">OPCIONES DISPONIBLES DRUIDA</TD> " );
		texto.append("    </TR>");
		
		// PARAMETROS LOS SIMULADORES DE  DRUIDA
		if(haySimulador !=0){
			// Renders the simulator file list and the recording and simulation checkboxes whose
			// functions were emitted above under the same condition.
			texto.append("    <TR valign=\"top\">" );
			texto.append("    <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">NAVEGACIÓN CON ACCESO A DATOS SIMULADOS</TD> " );
			texto.append("    <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		
			texto.append("                <TABLE BORDER=\"0\" WIDTH=\"100%\" cellspacing=\"0\" cellpadding=\"0\" top=\"48\">");
			texto.append("                        <TD width=\"8\" bgcolor=\"FF6633\"/>");
			texto.append("                        <TD>");
			texto.append("                                <TABLE BORDER=\"0\" WIDTH=\"100%\" nombre=\"tsim\">");

			texto.append("                                        <TR valign=\"top\">");
			texto.append("                                                <TD bgcolor=\"#FFAD42\" colspan=\"2\" style=\"font-family: Arial, Helvetica, sans-serif; font-size: 13px; font-style: italic; line-height: normal; font-weight: bolder; font-variant: small-caps; text-transform: capitalize; color: #FFFFFF; text-align: left; text-indent: 4px; vertical-align: middle\">");
			texto.append("                                                        MANTENIMIENTO DEL FICHERO DE NAVEGACIÓN SIMULADA");
			texto.append("                                                </TD>");
			texto.append("                                        </TR>");

			texto.append("                                        <TR>");
			texto.append("                                                <TD bgcolor=\"#F5DFC2\" width=\"50%\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
			texto.append("                                                        Fichero seleccionado");
			texto.append("                                                </TD>");
			texto.append("                                                <TD bgcolor=\"#FFEBD8\" width=\"50%\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
			// The combo is filled from a ROWSET whose ROW entries are written below from the
			// simulator directory; req=S marks it as required.
			texto.append("                                                        <COMBO nombre=\"DruidaComboFichero\" max=\"100\" size=\"1\" req=\"S\">");
			texto.append("                                                                <ROWSET ID=\"DatosSimu\">");

			// carga de los ficheros de simulacion
			String pathServicios = Contexto.getPropiedad("HOT","LOGS") + File.separator + "simulador";
			// The folder is the simulador subdirectory of HOT/LOGS. Unlike the flag read at the
			// start, a failure of this property lookup is not caught, so it ends the whole call.
			File myFilePath = new File(pathServicios);
			// A missing folder, or a plain file with that name, leaves the combo empty instead of
			// failing.
			if ( myFilePath.exists() && myFilePath.isDirectory() ) {
				// File.list promises no order, so the combo shows the files in whatever order the
				// file system returns them.
				String arboles[] = myFilePath.list();
				for (int i=0; i<arboles.length;i++){
					// Only names ending in .xml in any letter case are listed, since the test runs
					// on the upper-cased name: ruta1.xml and ruta1.XML both pass, ruta1.txt does
					// not. The file name is used as the row ID, the CODIGO and the DESCRIPCION.
					if( arboles[i].toUpperCase().endsWith(".XML") ){
						texto.append("<ROW ID=\"" + arboles[i] + "\"><CAMPO NOMBRE=\"CODIGO\">" + arboles[i] + "</CAMPO><CAMPO NOMBRE=\"DESCRIPCION\">" + arboles[i] + "</CAMPO></ROW>");
					}
				}
			}

			texto.append("                                                                </ROWSET>");
			texto.append("                                                        </COMBO>");
			texto.append("                                                </TD>");
			texto.append("                                        </TR>");
			
			texto.append("                                        <TR valign=\"top\">");
			texto.append("                                                <TD bgcolor=\"#F5DFC2\" colspan=\"2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
			texto.append("                                                        <CENTER>");
			texto.append("                                                                <A class=\"boton\" ID=\"boton\" HREF=\"javascript:mostrarNavegacion();\">Mostrar fichero de navegación</A>");
			texto.append("                                                        </CENTER>");
			texto.append("                                                </TD>");
			texto.append("                                        </TR>");

			texto.append("                                        <TR valign=\"top\">");
			texto.append("                                                <TD bgcolor=\"#F5DFC2\" colspan=\"2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
			texto.append("                                                        <CENTER>");
			texto.append("                                                                <A class=\"boton\" ID=\"boton\" HREF=\"javascript:eliminarNavegacion();\">Borrar el fichero de navegación</A>");
			texto.append("                                                        </CENTER>");
			texto.append("                                                </TD>");
			texto.append("                                        </TR>");

			// APARTADO DE LAS OPCIONES DE NAVEGACION
			texto.append("                                        <TR valign=\"top\">");
			texto.append("                                                <TD bgcolor=\"#FFAD42\" colspan=\"2\" style=\"font-family: Arial, Helvetica, sans-serif; font-size: 13px; font-style: italic; line-height: normal; font-weight: bolder; font-variant: small-caps; text-transform: capitalize; color: #FFFFFF; text-align: left; text-indent: 4px; vertical-align: middle\">");
			texto.append("                                                        PARÁMETROS DE LA NAVEGACIÓN CON DATOS SIMULADOS");
			texto.append("                                                </TD>");
			texto.append("                                        </TR>");
			
			texto.append("                                        <TR>");
			texto.append("                                                <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
 			texto.append("                                                        Activar la grabación de datos simulados");
 			texto.append("                                                </TD>");
			texto.append("                                                <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
			// onclick calls activadoes with 1, so ticking this box clears the simulation box; both
			// boxes start unticked (check=N) on every page load.
			texto.append("                                                        <CHECKBOX nombre=\"activadaNavegacion\" texto=\"\" onclick=\"activadoes('1')\" validacion=\"\" req=\"N\" id=\"ESTILO\" check=\"N\"/>");
			texto.append("                                                </TD>");
			texto.append("                                        </TR>");

			texto.append("                                        <TR>");
			texto.append("                                                <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
 			texto.append("                                                        Navegar con datos simulados");
 			texto.append("                                                </TD>");
			texto.append("                                                <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
			// Passes 2, the simulation side of the exclusive pair.
			texto.append("                                                        <CHECKBOX nombre=\"activadaSimulacion\" texto=\"\" onclick=\"activadoes('2')\" validacion=\"\" req=\"N\" id=\"ESTILO\" check=\"N\"/>");
			texto.append("                                                </TD>");
			texto.append("                                        </TR>");

			texto.append("                                        <TR>");
			texto.append("                                                <TD colspan=\"2\" bgcolor=\"#FFF2E4\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
			texto.append("                                                        <CENTER>");
			// Saves the two simulator flags through cambiarNavegacion, separately from the trace
			// settings saved by cambiar.
			texto.append("                                                                <A class=\"boton\" ID=\"boton\" HREF=\"javascript:cambiarNavegacion();\">Guardar cambios</A>");
			texto.append("                                                        </CENTER>");
			texto.append("                                                </TD>");
			texto.append("                                        </TR>");
			
			texto.append("                                </TABLE>");
			texto.append("                        </TD>");
			texto.append("                        <TD width=\"8\" bgcolor=\"FF6633\"/>");
			texto.append("                </TABLE>");
			texto.append("    </TD>");
			texto.append("    </TR>");
		}
		
		// PARAMETROS GENERALES DE LAS TRAZAS
		texto.append("    <TR valign=\"top\">" );
		texto.append("    <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">SISTEMA DE TRAZAS EN CALIENTE</TD> " );
		texto.append("    <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		texto.append("                <VAR nombre=\"xml\" valor=\"\"/>");
		texto.append("                <VAR nombre=\"espacio\" valor=\"N\"/>");
		
		texto.append("                <TABLE BORDER=\"0\" WIDTH=\"100%\" cellspacing=\"0\" cellpadding=\"0\" top=\"48\">");
		texto.append("                        <TD width=\"8\" bgcolor=\"FF6633\"/>");
		texto.append("                        <TD>");
		texto.append("                                <TABLE BORDER=\"0\" WIDTH=\"100%\" nombre=\"t1\">");
		
		texto.append("                                        <TR valign=\"top\">");
		texto.append("                                                <TD bgcolor=\"#FFAD42\" colspan=\"2\" style=\"font-family: Arial, Helvetica, sans-serif; font-size: 13px; font-style: italic; line-height: normal; font-weight: bolder; font-variant: small-caps; text-transform: capitalize; color: #FFFFFF; text-align: left; text-indent: 4px; vertical-align: middle\">");
		texto.append("                                                        MANTENIMIENTO DE LAS TRAZAS EN CALIENTE");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");

		texto.append("                                        <TR valign=\"top\">");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" colspan=\"2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
		texto.append("                                                        <CENTER>");
		// Each button is an A link whose HREF runs one of the functions defined in the script
		// block; the name must match a function emitted above for the click to do anything.
		texto.append("                                                                <A class=\"boton\" ID=\"boton\" HREF=\"javascript:mostrar();\">Mostrar fichero de trazas</A>");
		texto.append("                                                        </CENTER>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");

		texto.append("                                        <TR valign=\"top\">");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" colspan=\"2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
		texto.append("                                                        <CENTER>");
		texto.append("                                                                <A class=\"boton\" ID=\"boton\" HREF=\"javascript:vaciar();\">Vaciar el buffer de trazas</A>");
		texto.append("                                                        </CENTER>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");
		
		texto.append("                                        <TR valign=\"top\">");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" colspan=\"2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
		texto.append("                                                        <CENTER>");
		texto.append("                                                                <A class=\"boton\" ID=\"boton\" HREF=\"javascript:eliminarFichero();\">Borrar el fichero de trazas</A>");
		texto.append("                                                        </CENTER>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");

		texto.append("                                        <TR valign=\"top\">");
		texto.append("                                                <TD bgcolor=\"#FFAD42\" colspan=\"2\" style=\"font-family: Arial, Helvetica, sans-serif; font-size: 13px; font-style: italic; line-height: normal; font-weight: bolder; font-variant: small-caps; text-transform: capitalize; color: #FFFFFF; text-align: left; text-indent: 4px; vertical-align: middle\">");
		texto.append("                                                        PARÁMETROS DE LAS TRAZAS");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");
		texto.append("                                        <TR>");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
 		texto.append("                                                        Trazas por Usuario (Nombre)");
 		texto.append("                                                </TD>");
		texto.append("                                                <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		// Free-text user name; cambiar sends it as DruidaTrazasUsuario.
		texto.append("                                                        <TEXT nombre=\"DruidaTrazasUsuario\" max=\"100\" size=\"30\" req=\"N\"/>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");
		
		texto.append("                                        <TR>");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
 		texto.append("                                                        Trazas de Arquitectura");
 		texto.append("                                                </TD>");
		texto.append("                                                <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		// Starts unticked (check=N) on each load; cambiar and the action functions read it as one
		// of the twelve flags in their OR test.
		texto.append("                                                        <CHECKBOX nombre=\"activadas\" texto=\"\" validacion=\"\" req=\"N\" id=\"ESTILO\" check=\"N\"/>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");
		
		texto.append("                                        <TR>");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
 		texto.append("                                                        Trazas de Arquitectura detalladas");
 		texto.append("                                                </TD>");
		texto.append("                                                <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		texto.append("                                                        <CHECKBOX nombre=\"activadas_detalle\" texto=\"\" validacion=\"\" req=\"N\" id=\"ESTILO\" check=\"N\"/>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");

		texto.append("                                        <TR>");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
 		texto.append("                                                        Redes de Navegación");
 		texto.append("                                                </TD>");
		texto.append("                                                <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		// Part of the same OR test, so ticking only this box is still enough to send
		// DruidaTrazas=S.
		texto.append("                                                        <CHECKBOX nombre=\"activadas_redes\" texto=\"\" validacion=\"\" req=\"N\" id=\"ESTILO\" check=\"N\"/>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");

		texto.append("                                        <TR>");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
 		texto.append("                                                        Trazas de Aplicación");
 		texto.append("                                                </TD>");
		texto.append("                                                <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		texto.append("                                                        <CHECKBOX nombre=\"activadas_desa\" texto=\"\" validacion=\"\" req=\"N\" id=\"ESTILO\" check=\"N\"/>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");
		
		texto.append("                                        <TR>");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
 		texto.append("                                                        Trazas de Negocio");
 		texto.append("                                                </TD>");
		texto.append("                                                <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		texto.append("                                                        <CHECKBOX nombre=\"activadas_datos\" texto=\"\" validacion=\"\" req=\"N\" id=\"ESTILO\" check=\"N\"/>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");
		
		texto.append("                                        <TR>");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
 		texto.append("                                                        Parámetros de Entrada");
 		texto.append("                                                </TD>");
		texto.append("                                                <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		texto.append("                                                        <CHECKBOX nombre=\"activadas_param\" texto=\"\" validacion=\"\" req=\"N\" id=\"ESTILO\" check=\"N\"/>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");
		
		texto.append("                                        <TR>");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
 		texto.append("                                                        Pila de errores (StackTrace)");
 		texto.append("                                                </TD>");
		texto.append("                                                <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		texto.append("                                                        <CHECKBOX nombre=\"activadas_pila\" texto=\"\" validacion=\"\" req=\"N\" id=\"ESTILO\" check=\"N\"/>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");

		texto.append("                                        <TR>");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
 		texto.append("                                                        Páginas sin parsear");
 		texto.append("                                                </TD>");
		texto.append("                                                <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		texto.append("                                                        <CHECKBOX nombre=\"activadas_paginas\" texto=\"\" validacion=\"\" req=\"N\" id=\"ESTILO\" check=\"N\"/>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");
		
		texto.append("                                        <TR>");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
 		texto.append("                                                        Peso de las Páginas");
 		texto.append("                                                </TD>");
		texto.append("                                                <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		texto.append("                                                        <CHECKBOX nombre=\"activadas_pesos\" texto=\"\" validacion=\"\" req=\"N\" id=\"ESTILO\" check=\"N\"/>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");
		
		texto.append("                                        <TR>");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
 		texto.append("                                                        Trazas de javascript");
 		texto.append("                                                </TD>");
		texto.append("                                                <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		texto.append("                                                        <CHECKBOX nombre=\"activadas_tr_js\" texto=\"\" validacion=\"\" req=\"N\" id=\"ESTILO\" check=\"N\"/>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");
	
		texto.append("                                        <TR>");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
 		texto.append("                                                        Tiempos desde el Navegador");
 		texto.append("                                                </TD>");
		texto.append("                                                <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		texto.append("                                                        <CHECKBOX nombre=\"activadas_tr_tiempos\" texto=\"\" validacion=\"\" req=\"N\" id=\"ESTILO\" check=\"N\"/>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");

		texto.append("                                        <TR>");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
 		texto.append("                                                        Trazas de Navegación Rápida (DruidaLauncher)");
 		texto.append("                                                </TD>");
		texto.append("                                                <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		// Also in the OR test; each trace checkbox is sent only as part of that single S or N
		// decision in these functions.
		texto.append("                                                        <CHECKBOX nombre=\"activadas_launcher\" texto=\"\" validacion=\"\" req=\"N\" id=\"ESTILO\" check=\"N\"/>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");
	
		texto.append("                                        <TR>");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
 		texto.append("                                                        Tamaño del buffer en líneas");
 		texto.append("                                                </TD>");
		texto.append("                                                <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		// Line count of the trace buffer, required (req=S); cambiar sends it as
		// DruidaTrazasLineas.
		texto.append("                                                        <TEXT nombre=\"DruidaTrazasLineas\" max=\"100\" size=\"30\" req=\"S\"/>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");
		
		texto.append("                                        <TR>");
		texto.append("                                                <TD colspan=\"2\" bgcolor=\"#FFF2E4\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
		texto.append("                                                        <CENTER>");
		// Runs cambiar, the only function on this page that sends the user filter and the line
		// count.
		texto.append("                                                                <A class=\"boton\" ID=\"boton\" HREF=\"javascript:cambiar();\">Guardar cambios</A>");
		texto.append("                                                        </CENTER>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");
		
		texto.append("                                </TABLE>");
		texto.append("                        </TD>");
		texto.append("                        <TD width=\"8\" bgcolor=\"FF6633\"/>");
		texto.append("                </TABLE>");
		
		texto.append("    </TD> " );
		texto.append("    </TR>");
		
		// PARAMETROS GENERALES DE LA MEMORIA
		texto.append("    <TR valign=\"top\">" );
		// Groups the three JVM buttons; each runs the script function of the same name defined
		// above.
		texto.append("    <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">GESTIÓN DE LA MEMORIA</TD> " );
		texto.append("    <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		
		texto.append("                <TABLE BORDER=\"0\" WIDTH=\"100%\" cellspacing=\"0\" cellpadding=\"0\" top=\"48\">");
		texto.append("                        <TD width=\"8\" bgcolor=\"FF6633\"/>");
		texto.append("                        <TD>");
		texto.append("                                <TABLE BORDER=\"0\" WIDTH=\"100%\" nombre=\"t1\">");
		
		texto.append("                                        <TR valign=\"top\">");
		texto.append("                                                <TD bgcolor=\"#FFAD42\" colspan=\"2\" style=\"font-family: Arial, Helvetica, sans-serif; font-size: 13px; font-style: italic; line-height: normal; font-weight: bolder; font-variant: small-caps; text-transform: capitalize; color: #FFFFFF; text-align: left; text-indent: 4px; vertical-align: middle\">");
		texto.append("                                                        INFORMACIÓN DE LA JVM");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");
		
		texto.append("                                        <TR valign=\"top\">");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" colspan=\"2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
		texto.append("                                                        <CENTER>");
		texto.append("                                                                <A class=\"boton\" ID=\"boton\" HREF=\"javascript:mostrarSesion();\">Mostrar objetos almacenados en la sesión del usuario</A>");
		texto.append("                                                        </CENTER>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");

		texto.append("                                        <TR valign=\"top\">");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" colspan=\"2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
		texto.append("                                                        <CENTER>");
		texto.append("                                                                <A class=\"boton\" ID=\"boton\" HREF=\"javascript:mostrarMemoria();\">Memoria disponible</A>");
		texto.append("                                                        </CENTER>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");

		texto.append("                                        <TR valign=\"top\">");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" colspan=\"2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
		texto.append("                                                        <CENTER>");
		texto.append("                                                                <A class=\"boton\" ID=\"boton\" HREF=\"javascript:mostrarPropiedades();\">Información de la máquina virtual Java</A>");
		texto.append("                                                        </CENTER>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");
		
		texto.append("                                </TABLE>");
		texto.append("                        </TD>");
		texto.append("                        <TD width=\"8\" bgcolor=\"FF6633\"/>");
		texto.append("                </TABLE>");
		
		texto.append("    </TD> " );
		texto.append("    </TR>");
		
		// PARAMETROS GENERALES DE LA VERSION
		texto.append("    <TR valign=\"top\">" );
		texto.append("    <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">GESTIÓN DE LAS VERSIONES</TD> " );
		texto.append("    <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		
		texto.append("                <TABLE BORDER=\"0\" WIDTH=\"100%\" cellspacing=\"0\" cellpadding=\"0\" top=\"48\">");
		texto.append("                        <TD width=\"8\" bgcolor=\"FF6633\"/>");
		texto.append("                        <TD>");
		texto.append("                                <TABLE BORDER=\"0\" WIDTH=\"100%\" nombre=\"t1\">");
		
		texto.append("                                        <TR valign=\"top\">");
		texto.append("                                                <TD bgcolor=\"#FFAD42\" colspan=\"2\" style=\"font-family: Arial, Helvetica, sans-serif; font-size: 13px; font-style: italic; line-height: normal; font-weight: bolder; font-variant: small-caps; text-transform: capitalize; color: #FFFFFF; text-align: left; text-indent: 4px; vertical-align: middle\">");
		texto.append("                                                        INFORMACIÓN DE LAS VERSIONES DE COMPONENTES DE LA APLICACIÓN");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");

		texto.append("                                        <TR>");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
		texto.append("                                                        Path donde residen los Servlets");
		texto.append("                                                </TD>");
		texto.append("                                                <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		// Required field read by mostrarVersion; invocaPantallaTrazas treats its value as a
		// directory on the server holding compiled classes.
		texto.append("                                                        <TEXT nombre=\"DruidaRutaServlet\" size=\"30\" req=\"S\"/>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");

		texto.append("                                        <TR valign=\"top\">");
		texto.append("                                                <TD bgcolor=\"#F5DFC2\" colspan=\"2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
		texto.append("                                                        <CENTER>");
		texto.append("                                                                <A class=\"boton\" ID=\"boton\" HREF=\"javascript:mostrarVersion();\">Mostrar versiones de los componentes</A>");
		texto.append("                                                        </CENTER>");
		texto.append("                                                </TD>");
		texto.append("                                        </TR>");
		
		texto.append("                                </TABLE>");
		texto.append("                        </TD>");
		texto.append("                        <TD width=\"8\" bgcolor=\"FF6633\"/>");
		texto.append("                </TABLE>");
		
		texto.append("    </TD> " );
		texto.append("    </TR>");
		
		// PARAMETROS DEL POOL DE NAVEGACIONES
		texto.append("    <TR valign=\"top\">" );
		// Shows the launcher entries of the current user, produced by invocaPantallaLauncher.
		texto.append("    <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">POOL DE NAVEGACIONES</TD> " );
		texto.append("    <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		String auxiliar = "";
		// The launcher file is chosen per user: the remote user from the request, or Druida when
		// no request is given.
		String usrLog = "Druida";
		if( request == null ){
			usrLog = "Druida";
		} else {
			usrLog = request.getRemoteUser();
		}
		// The launcher table is serialized with convierte and the text up to the first '?>' is
		// dropped, so no XML declaration lands inside the page; the TABLE that follows is inserted
		// whole.
		auxiliar = convierte( invocaPantallaLauncher( usrLog ) );
		texto.append( auxiliar.substring(auxiliar.indexOf("?>")+2));
		texto.append("    </TD> " );
		texto.append("    </TR>");

		// PARAMETROS DEL POOL DE PLANTILLAS
		texto.append("    <TR valign=\"top\">" );
		texto.append("    <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">POOL DE PLANTILLAS</TD> " );
		texto.append("    <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		auxiliar = "";
		// XSL selects the template pool; all three pool sections pass a null service.
		auxiliar = convierte( invocaPantallaPool( "XSL", null) );
		auxiliar = auxiliar.substring(auxiliar.indexOf("?>")+2);
		// Only the text from the first <TABLE to </FORMULARIO> is kept, dropping the elements
		// around the pool table. Example: <X><FORMULARIO><TABLE>…</TABLE></FORMULARIO></X> keeps
		// <TABLE>…</TABLE>. Both markers must occur in the serialized text; otherwise substring
		// throws and the console is not built.
		texto.append( auxiliar.substring(auxiliar.indexOf("<TABLE"),auxiliar.indexOf("</FORMULARIO>")));
		texto.append("    </TD> " );
		texto.append("    </TR>");

		// PARAMETROS DEL POOL DE CONECTORES
		texto.append("    <TR valign=\"top\">" );
		texto.append("    <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">POOL DE CONECTORES</TD> " );
		texto.append("    <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		auxiliar = "";
		// Same extraction for the connector pool.
		auxiliar = convierte( invocaPantallaPool( "CONECTORES", null) );
		auxiliar = auxiliar.substring(auxiliar.indexOf("?>")+2);
        texto.append( auxiliar.substring(auxiliar.indexOf("<TABLE"),auxiliar.indexOf("</FORMULARIO>")));
		texto.append("    </TD> " );
		texto.append("    </TR>");
		
		// PARAMETROS DEL POOL DE CONEXIONES BD
		texto.append("    <TR valign=\"top\">" );
		texto.append("    <TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">POOL DE CONEXIONES</TD> " );
		texto.append("    <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">");
		auxiliar = "";
		// Same extraction for the database connection pool, type BD.
		auxiliar = convierte(invocaPantallaPool("BD",null));
		auxiliar = auxiliar.substring(auxiliar.indexOf("?>")+2);
		texto.append( auxiliar.substring(auxiliar.indexOf("<TABLE"),auxiliar.indexOf("</FORMULARIO>")));
		texto.append("    </TD> " );
		texto.append("    </TR>");

		// These closing tags mirror the openings at the start of the form: t1, its cell, the right
		// border cell, the outer table, the form and the page.
		texto.append("    </TABLE>" );
		texto.append("    </TD>" );
		texto.append("    <TD width=\"8\" bgcolor=\"FF6633\" /> " );
		texto.append("    </TABLE>" );
		texto.append("    </FORMULARIO>");
		texto.append("    </PAGINA>" );
		// The assembled string is parsed once here, so a markup mistake anywhere above, including
		// in spliced pool text, shows up as a failure of this call.
		return Contexto.getParser().convierte( texto.toString() );
	}


	/**
	 * Builds the table of the user's saved launcher entries, one row per line of
	 * HOT/LOGS/<mensaje>.launcher, numbered from 0. Each row has a text box and links that call
	 * modificaLauncher and borraLauncher with that number, so the numbers sent back are line
	 * positions in the file. The result is a document whose root is the outer TABLE, which
	 * invocaPantallaDruida serializes and embeds. A missing or unreadable file yields only the
	 * header rows.
	 */
	public static Document invocaPantallaLauncher( String mensaje) throws Exception {
		StringBuffer texto = new StringBuffer(); 
		texto.append("<TABLE border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\" top=\"48\">");
		texto.append("                <TD width=\"7\" bgcolor=\"FF6633\" />");
		texto.append("                <TD>");
		texto.append("                        <TABLE border=\"0\" width=\"100%\" nombre=\"t1\">");
		texto.append("                                <TR valign=\"top\">");
		texto.append("                                        <TD bgcolor=\"#FFAD42\" colspan=\"5\" style=\"font-family: Arial, Helvetica, sans-serif; font-size: 13px; font-style: italic; line-height: normal; font-weight: bolder; font-variant: small-caps; text-transform: capitalize; color: #FFFFFF; text-align: left; text-indent: 4px; vertical-align: middle\">CONTENIDO DEL POOL DRUIDALAUNCHER</TD>");
		texto.append("                                </TR>");
		texto.append("                                <TR valign=\"top\">");
		texto.append("                                        <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">Nº</TD>");
		texto.append("                                        <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">Acceso</TD>");
		texto.append("                                        <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">Descripción</TD>");
		texto.append("                                        <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">Modificar</TD>");
		texto.append("                                        <TD bgcolor=\"#FFEBD8\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px\">Borrar</TD>");
		texto.append("                                </TR>");

		// mensaje is the file's base name; a null value would become the text null through string
		// concatenation.
		String ruta = Contexto.getPropiedad( "HOT", "LOGS" ) + File.separator + mensaje + ".launcher";
		try{
			FileInputStream fIn = new FileInputStream ( ruta );
			String linea = null;
			InputStream in = null;
			BufferedReader breader = new BufferedReader( new InputStreamReader( fIn ) );
			int i = 0;
			// readLine strips line terminators, so each row holds one entry without CR or LF; i
			// counts rows and is the position passed back by the links.
			while ((linea = breader.readLine())!= null){
				texto.append("                                <TR valign=\"top\">");
				texto.append("<TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">" + i + "</TD>");
				// '&' is replaced first so the entities produced for '<' and '>' are not escaped a
				// second time; a<b&c becomes a&lt;b&amp;c, which the parser reads back as the
				// original text.
				texto.append("<TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">" + linea.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</TD>");
				texto.append("<TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
				// The field name carries the row number, e.g. DruidaLauncherCaja2 for row 2, which
				// is how the Modificar link of that row finds its own box through document.f.
				texto.append("        <TEXT nombre=\"DruidaLauncherCaja" + i + "\" max=\"100\" size=\"30\" req=\"N\" />");
				texto.append("</TD>");
				texto.append("<TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
				texto.append("        <A class=\"boton\" ID=\"boton\" HREF=\"javascript:modificaLauncher('" + i + "',document.f.DruidaLauncherCaja" + i + ".value);\">Modificar Descripción</A>");
				texto.append("</TD>");
				texto.append("<TD bgcolor=\"#F5DFC2\" style=\"font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000\">");
				texto.append("        <A class=\"boton\" ID=\"boton\" HREF=\"javascript:borraLauncher('" + i + "');\">Borrar link</A>");
				texto.append("</TD>");
				texto.append("</TR>");
				i++;
			}
		}catch (Exception e){
		}
		// Reached also after a read failure, since the catch above ignores it, so the table is
		// always closed.
		texto.append("                        </TABLE>");
		texto.append("                </TD>");
		texto.append("                <TD width=\"8\" bgcolor=\"FF6633\" />");
		texto.append("</TABLE>");

		// The fragment has a single TABLE root, which is what lets it be parsed as a document.
		return Contexto.getParser().convierte( texto.toString() );
	}

	/**
	 * Returns a document whose root is the element built by DruidaCache.estado for the given pool
	 * type and service; invocaPantallaDruida calls it with XSL, CONECTORES and BD and a null
	 * service. When development live traces are on, a DES mark is recorded before creating the
	 * document, before adding the child and at the end.
	 */
	public static Document invocaPantallaPool( String tipo, String servicio) throws Exception {

		// The flag is checked before each mark so that no Marca is built while development traces
		// are off.
		if(Contexto.getTrazasEnCalienteDesa()) {
			Marca log = new Marca(new Date(),"",null,"","SR","GestorTrazas","I","-","S","creando doc virtual");
			log.setTipoTraza("DES");
			Marcador.addMarca(log);
		}

		// The document must exist before estado runs, because the root element is created from it;
		// a node owned by another document could not be appended.
		Document aDocument = Contexto.getParser().crearDocumento();

		if(Contexto.getTrazasEnCalienteDesa()) {
			Marca log = new Marca(new Date(),"",null,"","SR","GestorTrazas","I","-","S","Insertando hijos");
			log.setTipoTraza("DES");
			Marcador.addMarca(log);
		}

		// Appending to an empty document makes the returned element its root; a DOM document
		// accepts only one element child.
		aDocument.appendChild( DruidaCache.estado(tipo,aDocument,servicio) );

		if(Contexto.getTrazasEnCalienteDesa()) {
			Marca log = new Marca(new Date(),"",null,"","SR","GestorTrazas","I","-","S","finalizando doc virtual");
			log.setTipoTraza("DES");
			Marcador.addMarca(log);
		}

		return aDocument;
	}

	/**
	 * Builds the result page shown in the DruidaTrazas window. With a non-null mensaje it picks a
	 * report by substring (MUESTRA SESION, MUESTRA MEMORIA, MUESTRA VERSION, MUESTRA PROPIEDADES,
	 * or otherwise one status row showing mensaje) and renders it as rows of text cells. With a
	 * null mensaje it builds a smaller trace settings form whose checkboxes reflect the global
	 * live-trace flag. Both branches end with PAGINA as the document root.
	 */
	public static Document invocaPantallaTrazas( String mensaje, HttpServletRequest request, String pathServlet) throws Exception {
		Document aDocument = Contexto.getParser().crearDocumento();
		Element pagina = aDocument.createElement( "PAGINA" );
		pagina.setAttribute( "titulo", "Gestión de las Trazas en Caliente" );
		// When the message mentions DruidaLauncher the page reloads its opener on load, so the
		// window that opened this one is refreshed after a launcher change.
		if(mensaje != null && mensaje.indexOf("DruidaLauncher") != -1) {
			pagina.setAttribute( "onload", "opener.location.reload();");		
		}
		if ( mensaje != null ){
			//MONTAR ESTRUCTURA TABLA PRINCIPAL
			Element tablaExterna = aDocument.createElement( "TABLE" );
			tablaExterna.setAttribute( "BORDER", "0" );
			tablaExterna.setAttribute( "WIDTH", "100%" );
			tablaExterna.setAttribute( "cellspacing", "0" );
			tablaExterna.setAttribute( "cellpadding", "0" );
			tablaExterna.setAttribute( "top", "48" );

			Element currentContainer;
			Element celdaBorde;

			(celdaBorde = aDocument.createElement( "TD" ) ).setAttribute("width","8");
			celdaBorde.setAttribute("bgcolor","FF6633");
			// A clone is appended because a DOM node has only one parent; appending celdaBorde
			// itself twice would move it instead of adding a second border cell.
			tablaExterna.appendChild(celdaBorde.cloneNode(true));

			//MONTAR TABLA INTERIOR
			Element tablaInterna =  aDocument.createElement( "TABLE" );
			tablaInterna.setAttribute("BORDER", "0");
			tablaInterna.setAttribute("WIDTH", "100%");
			tablaInterna.setAttribute("nombre", "t1");
			(currentContainer = aDocument.createElement("TD")).appendChild(tablaInterna);
			tablaExterna.appendChild(currentContainer);
			tablaExterna.appendChild(celdaBorde.cloneNode(true));

			//FILA DE TITULO
			Element current;
			current = aDocument.createElement("TR");
			current.setAttribute("valign","top");

			(currentContainer = aDocument.createElement("TD")).setAttribute("bgcolor","#FFAD42");
			currentContainer.setAttribute("colspan","2");
			currentContainer.setAttribute("style","font-family: Arial, Helvetica, sans-serif; font-size: 13px; font-style: italic; line-height: normal; font-weight: bolder; font-variant: small-caps; text-transform: capitalize; color: #FFFFFF; text-align: left; text-indent: 4px; vertical-align: middle");

			Node nodoTexto = null;
			boolean refrescar = false;
			// Checked in the order sesión, memoria, versión, propiedades; a message matching none
			// gets the generic title and, below, a single status row.
			if ( mensaje!= null && mensaje.indexOf("MUESTRA SESION")!=-1 ) {
				// With no request the title ends in vacio instead of a user name.
				nodoTexto = aDocument.createTextNode("OBJETOS ALMACENADOS EN LA SESIÓN DEL USUARIO "+((request == null)?"vacio":request.getRemoteUser()));
			}
			else if ( mensaje!= null && mensaje.indexOf("MUESTRA MEMORIA")!=-1 ) {
				nodoTexto = aDocument.createTextNode("MEMORIA DISPONIBLE");
				refrescar = true;
			}
			else if ( mensaje!= null && mensaje.indexOf("MUESTRA VERSION")!=-1 ) {
				nodoTexto = aDocument.createTextNode("VERSIONES DISPONIBLES");
			}
			else if ( mensaje!= null && mensaje.indexOf("MUESTRA PROPIEDADES")!=-1 ) {
				nodoTexto = aDocument.createTextNode("INFORMACIÓN DE LA MÁQUINA VIRTUAL JAVA");
			}
			else{ 
				nodoTexto = aDocument.createTextNode("PARÁMETROS DE LAS TRAZAS EN CALIENTE");
			}

			currentContainer.appendChild(nodoTexto);
			
			// Only the memory report sets refrescar; a META refresh with content 1 makes the page
			// reload every second, so the memory figures stay current.
			if(refrescar) {
				Element meta = aDocument.createElement("META");
				meta.setAttribute("http-equiv","refresh");
				meta.setAttribute("content","1");
				pagina.appendChild(meta);
			}
			
			current.appendChild(currentContainer);
			tablaInterna.appendChild(current);
			
			// Each entry of registros is itself a list of strings, one per cell; every row below
			// gets as many TD cells as its list holds, two in each branch here.
			ArrayList registros = new ArrayList();

			if ( mensaje!= null && mensaje.indexOf("MUESTRA SESION")!=-1 ) {
				// request must be non-null on this branch. getSession() creates a session when
				// none exists; each attribute becomes a row with its name and the value's
				// toString().
				HttpSession session = request.getSession();
				Enumeration elementos = session.getAttributeNames();		  
				while ( elementos.hasMoreElements() ){
					currentContainer = null;
					ArrayList registro = new ArrayList();
					String cadena = (String)elementos.nextElement();
					registro.add( cadena.toString() );
					registro.add( session.getAttribute(cadena).toString() );
					registros.add(registro);
				}
  			} else if ( mensaje!= null && mensaje.indexOf("MUESTRA PROPIEDADES")!=-1 ) {
				// Each JVM system property becomes a name and value row, in the order the
				// enumeration yields them.
				java.util.Properties p = java.lang.System.getProperties();
				Enumeration elementos = p.propertyNames();		  
				while ( elementos.hasMoreElements() ){
					currentContainer = null;
					ArrayList registro = new ArrayList();
					String cadena = (String)elementos.nextElement();
					registro.add( cadena.toString() );
					String valor = p.getProperty(cadena);
					registro.add( valor);
					registros.add(registro);
				}
			} else if ( mensaje!= null && mensaje.indexOf("MUESTRA VERSION")!=-1 ) {
				String pathSystem = System.getProperty("java.class.path");
				// The folder comes from the request parameter DruidaRutaServlet sent by
				// mostrarVersion; null and blank values end the call with an exception carrying an
				// explanatory message.
				String pathVersion = ((HttpServletRequest)request).getParameter("DruidaRutaServlet");
				if(pathVersion == null)
					throw new Exception("Debe especificar la ruta donde se encuentran los Servlets de la aplicación");
				if(pathVersion.trim().length() == 0)
					throw new Exception("Debe especificar una ruta correcta");
				File file = new File(pathVersion);
				// Only the top level of the folder is scanned, and only names ending in .class in
				// any case; a path that is not a directory yields no rows.
				if(file.isDirectory()){
					String arboles[] = file.list();
					for (int i=0; i<arboles.length;i++){
						if(arboles[i].toLowerCase().endsWith(".class")) {
							currentContainer = null;
							ArrayList registro = new ArrayList();
							registro.add( arboles[i] );
							String ver = "Sin versión";
							try{
								Class[] params = new Class[0];
								Object[] params2 = new Object[0];
								// The class name is the file name without its extension. The index
								// is taken on the lower-cased copy, which has the same length, so
								// Pedidos.CLASS gives Pedidos. The object is built through
								// DruidaConstructor with no arguments and its public drdInfo
								// method is called by reflection.
								Object o = DruidaConstructor.getObjetoNegocio(arboles[i].substring(0,arboles[i].toLowerCase().indexOf(".class")),params,params2);
								Object resultado = o.getClass().getMethod("drdInfo").invoke ( o ) ;
								if(resultado != null)
									ver = resultado.toString();
							}catch(Exception e) {}
							// Any failure to build the object or call drdInfo, or a null result,
							// leaves Sin versión in the row.
							registro.add(ver);
							registros.add(registro);
						}
					}
				}
			} else if ( mensaje!= null && mensaje.indexOf("MUESTRA MEMORIA")!=-1 ) {
				// Three fixed rows: the remote user (nulo when none), then free and total heap as
				// reported by Runtime, in bytes. request must be non-null here.
				Runtime p = Runtime.getRuntime();
				currentContainer = null;
				ArrayList registro = new ArrayList();
				registro.add("Usuario:");
				registro.add(((request.getRemoteUser()==null)?"nulo":request.getRemoteUser()));
				registros.add(registro);
				currentContainer = null;
				registro = new ArrayList();
				registro.add("Memoria libre:");
				registro.add(new Long(p.freeMemory()).toString());
				registros.add(registro);
				currentContainer = null;
				registro = new ArrayList();
				registro.add("Memoria total:");
				registro.add(new Long(p.totalMemory()).toString());
				registros.add(registro);
			}
			else{
				currentContainer = null;
				ArrayList registro = new ArrayList();
				registro.add("Estado Actual");
				registro.add(mensaje);
				registros.add(registro);
			}

			for(int i=0; i<registros.size();i++){		
				current = aDocument.createElement("TR");
				current.setAttribute("valign", "top");
				ArrayList campos = (ArrayList)registros.get(i);
				for(int k=0; k<campos.size();k++){
					// Values go in as text nodes, so characters such as < or & in a session value
					// or property are escaped when the document is printed instead of being read
					// as markup.
					String campo = (String)campos.get(k);
					Element nodoTD = aDocument.createElement("TD");
					nodoTD.setAttribute("bgcolor","#F5DFC2");
					nodoTD.setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000");
					Node nodoTextoTD = aDocument.createTextNode( campo );
					nodoTD.appendChild(nodoTextoTD);
					current.appendChild(nodoTD);
				}
				tablaInterna.appendChild( current );
			}
			pagina.appendChild(tablaExterna);
			
		} else{
			// activado mirrors the single global flag Contexto.getTrazasEnCaliente(); every
			// checkbox of this form gets that same value.
			String activado = "N";
			if(Contexto.getTrazasEnCaliente())
				activado = "S";
			Node javaScript = aDocument.createElement( "JAVASCRIPT" );
			// This cambiar builds the URL from pathServlet and '?' followed by DruidaTrazas and
			// DruidaTrazasLineas, sets it as the form's action with target DruidaTrazas, and
			// submits, so the form fields are posted as well.
			String auxiliar = "function cambiar(){var ruta='"+pathServlet+"?';";
			auxiliar +="if ((get('f.activadas')=='S') || (get('f.activadas_desa')=='S') || (get('f.activadas_datos')=='S') || (get('f.activadas_param')=='S') || (get('f.activadas_pila')=='S') || (get('f.activadas_launcher')=='S') || (get('f.activadas_tr_js')=='S')) {ruta+='DruidaTrazas=S';}";
			auxiliar +="else{ruta+='DruidaTrazas=N';}";
			auxiliar +="ruta+='&DruidaTrazasLineas='+document.f.DruidaTrazasLineas.value;document.f.action=ruta;document.f.target='DruidaTrazas';document.f.submit();}";

			// mostrar and vaciar post the same form to fixed actions naming ON=DruidaTrazas and
			// the show or flush flag.
			auxiliar +="function mostrar(){document.f.action='"+pathServlet+"?ON=DruidaTrazas&DruidaMostrarTrazas=si';document.f.target='DruidaTrazas';document.f.submit();}";
			auxiliar +="function vaciar(){document.f.action='"+pathServlet+"?ON=DruidaTrazas&DruidaTrazasFlush=si';document.f.target='DruidaTrazas';document.f.submit();}";

			// CDATA keeps the quotes and operators of the script from being escaped or parsed as
			// markup.
			javaScript.appendChild( aDocument.createCDATASection( auxiliar ) ); 
			pagina.appendChild(javaScript);			

			Element formulario = aDocument.createElement( "FORMULARIO" );
			formulario.setAttribute( "nombre", "f" );
			formulario.setAttribute( "action", "DruidaTester" );

			// DruidaTrazasx carries the current S or N state inside the form.
			Element varActivado = aDocument.createElement( "VAR" );
			varActivado.setAttribute( "nombre", "DruidaTrazasx" );
			varActivado.setAttribute( "valor", activado );
		
			Element varResultado = aDocument.createElement( "VAR" );
			varResultado.setAttribute( "nombre", "xml" );
			// The xml field echoes the incoming xml parameter, so request must be non-null in this
			// branch too.
			varResultado.setAttribute( "valor", ((HttpServletRequest)request).getParameter("xml"));
		
			Element varServicio = aDocument.createElement( "VAR" );
			varServicio.setAttribute( "nombre", "espacio" );
			varServicio.setAttribute( "valor", "N" );

			formulario.appendChild(varActivado);
			formulario.appendChild(varResultado);
			formulario.appendChild(varServicio);
		
			Element tablaExterna = aDocument.createElement( "TABLE" );
			tablaExterna.setAttribute( "BORDER", "0" );
			tablaExterna.setAttribute( "WIDTH", "100%" );
			tablaExterna.setAttribute( "cellspacing", "0" );
			tablaExterna.setAttribute( "cellpadding", "0" );
			tablaExterna.setAttribute( "top", "48" );

			Element currentContainer;
			Element currentElement;      
			Element celdaBorde;

			(celdaBorde = aDocument.createElement( "TD" ) ).setAttribute("width","8");
			celdaBorde.setAttribute("bgcolor","FF6633");
			tablaExterna.appendChild(celdaBorde.cloneNode(true));

			//MONTAR TABLA INTERIOR
			Element tablaInterna =  aDocument.createElement( "TABLE" );
			tablaInterna.setAttribute("BORDER", "0");
			tablaInterna.setAttribute("WIDTH", "100%");
			tablaInterna.setAttribute("nombre", "t1");
			(currentContainer = aDocument.createElement("TD")).appendChild(tablaInterna);
			tablaExterna.appendChild(currentContainer);
			tablaExterna.appendChild(celdaBorde.cloneNode(true));

			//FILA DE TITULO
			Element current;
			current = aDocument.createElement("TR");
			current.setAttribute("valign","top");

			(currentContainer = aDocument.createElement("TD")).setAttribute("bgcolor","#FFAD42");
			currentContainer.setAttribute("colspan","2");
			currentContainer.setAttribute("style","font-family: Arial, Helvetica, sans-serif; font-size: 13px; font-style: italic; line-height: normal; font-weight: bolder; font-variant: small-caps; text-transform: capitalize; color: #FFFFFF; text-align: left; text-indent: 4px; vertical-align: middle");

			Node nodoTexto = aDocument.createTextNode("MANTENIMIENTO DE LAS TRAZAS EN CALIENTE");

			currentContainer.appendChild(nodoTexto);
			current.appendChild(currentContainer);
			tablaInterna.appendChild(current);

			current = aDocument.createElement("TR");
			current.setAttribute("valign","top");
			currentContainer = aDocument.createElement("TD");
			currentContainer.setAttribute("bgcolor", "#F5DFC2");
			currentContainer.setAttribute("colspan", "2");
			currentContainer.setAttribute("style", "font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000");
			Node nodoCentro = aDocument.createElement("CENTER");	
			Element nodoA = aDocument.createElement("A");
			nodoA.setAttribute("HREF","javascript:mostrar();");
			nodoA.appendChild(aDocument.createTextNode("Mostrar fichero de trazas"));
			nodoCentro.appendChild(nodoA);
			currentContainer.appendChild( nodoCentro );
 			current.appendChild(currentContainer);
			tablaInterna.appendChild( current );

			current = aDocument.createElement("TR");
			current.setAttribute("valign","top");
			currentContainer = aDocument.createElement("TD");
			currentContainer.setAttribute("bgcolor", "#F5DFC2");
			currentContainer.setAttribute("colspan", "2");
			currentContainer.setAttribute("style", "font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000");
			nodoCentro = aDocument.createElement("CENTER");	
			nodoA = aDocument.createElement("A");
			nodoA.setAttribute("HREF","javascript:vaciar();");
			nodoA.appendChild(aDocument.createTextNode("Vaciar el buffer de trazas"));
			nodoCentro.appendChild(nodoA);
			currentContainer.appendChild( nodoCentro );
 			current.appendChild(currentContainer);
			tablaInterna.appendChild( current );

			current = aDocument.createElement("TR");
			current.setAttribute("valign","top");

			(currentContainer = aDocument.createElement("TD")).setAttribute("bgcolor","#FFAD42");
			currentContainer.setAttribute("colspan","2");
			currentContainer.setAttribute("style","font-family: Arial, Helvetica, sans-serif; font-size: 13px; font-style: italic; line-height: normal; font-weight: bolder; font-variant: small-caps; text-transform: capitalize; color: #FFFFFF; text-align: left; text-indent: 4px; vertical-align: middle");

			nodoTexto = aDocument.createTextNode("PARÁMETROS DE LAS TRAZAS");

			currentContainer.appendChild(nodoTexto);
			current.appendChild(currentContainer);
			tablaInterna.appendChild(current);

			current = aDocument.createElement("TR");
			current.appendChild( (currentContainer = aDocument.createElement( "TD" ) ));
			currentContainer.setAttribute("bgcolor", "#F5DFC2");
			currentContainer.setAttribute("style", "font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000");
			nodoTexto = aDocument.createTextNode("Trazas de Arquitectura");
			currentContainer.appendChild( nodoTexto );

			current.appendChild( (currentContainer = aDocument.createElement( "TD" ) ) );
			currentContainer.setAttribute("bgcolor","#FFEBD8");
			currentContainer.setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px");
			currentElement = aDocument.createElement("CHECKBOX");
			currentElement.setAttribute("nombre", "activadas");
			currentElement.setAttribute("texto", "");
			currentElement.setAttribute("validacion","");
			currentElement.setAttribute("req","N");
			currentElement.setAttribute("id","ESTILO");
			// check takes activado, so the box starts ticked exactly when live traces are on; the
			// other four checkboxes below follow the same rule.
			currentElement.setAttribute("check",activado);
			currentContainer.appendChild( currentElement );
			current.appendChild(currentContainer);
			tablaInterna.appendChild( current );
		
			current = aDocument.createElement("TR");
  			current.appendChild( (currentContainer = aDocument.createElement( "TD" ) ));
			currentContainer.setAttribute("bgcolor", "#F5DFC2");
			currentContainer.setAttribute("style", "font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000");
			// This form offers five checkboxes, activadas, activadas_desa, activadas_datos,
			// activadas_param and activadas_pila, all set from the same flag.
			nodoTexto = aDocument.createTextNode("Trazas de Desarrollo");
			currentContainer.appendChild( nodoTexto );

			current.appendChild( (currentContainer = aDocument.createElement( "TD" ) ) );
			currentContainer.setAttribute("bgcolor","#FFEBD8");
			currentContainer.setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px");
			currentElement = aDocument.createElement("CHECKBOX");
			currentElement.setAttribute("nombre", "activadas_desa");
			currentElement.setAttribute("texto", "");
			currentElement.setAttribute("validacion","");
			currentElement.setAttribute("req","N");
			currentElement.setAttribute("id","ESTILO");
			currentElement.setAttribute("check",activado);
			currentContainer.appendChild( currentElement );
			current.appendChild(currentContainer);
			tablaInterna.appendChild( current );

  			current = aDocument.createElement("TR");
  			current.appendChild( (currentContainer = aDocument.createElement( "TD" ) ));
			currentContainer.setAttribute("bgcolor", "#F5DFC2");
			currentContainer.setAttribute("style", "font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000");
			nodoTexto = aDocument.createTextNode("Trazas de Negocio");
			currentContainer.appendChild( nodoTexto );

			current.appendChild( (currentContainer = aDocument.createElement( "TD" ) ) );
			currentContainer.setAttribute("bgcolor","#FFEBD8");
			currentContainer.setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px");
			currentElement = aDocument.createElement("CHECKBOX");
			currentElement.setAttribute("nombre", "activadas_datos");
			currentElement.setAttribute("texto", "");
			currentElement.setAttribute("validacion","");
			currentElement.setAttribute("req","N");
			currentElement.setAttribute("id","ESTILO");
			currentElement.setAttribute("check",activado);
			currentContainer.appendChild( currentElement );
			current.appendChild(currentContainer);
			tablaInterna.appendChild( current );

  			current = aDocument.createElement("TR");
  			current.appendChild( (currentContainer = aDocument.createElement( "TD" ) ));
			currentContainer.setAttribute("bgcolor", "#F5DFC2");
			currentContainer.setAttribute("style", "font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000");
			nodoTexto = aDocument.createTextNode("Parámetros de entrada");
			currentContainer.appendChild( nodoTexto );
			current.appendChild( (currentContainer = aDocument.createElement( "TD" ) ) );
			currentContainer.setAttribute("bgcolor","#FFEBD8");
			currentContainer.setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px");
			currentElement = aDocument.createElement("CHECKBOX");
			currentElement.setAttribute("nombre", "activadas_param");
			currentElement.setAttribute("texto", "");
			currentElement.setAttribute("validacion","");
			currentElement.setAttribute("req","N");
			currentElement.setAttribute("id","ESTILO");
			currentElement.setAttribute("check",activado);
			currentContainer.appendChild( currentElement );
			current.appendChild(currentContainer);
			tablaInterna.appendChild( current );

  			current = aDocument.createElement("TR");
  			current.appendChild( (currentContainer = aDocument.createElement( "TD" ) ));
			currentContainer.setAttribute("bgcolor", "#F5DFC2");
			currentContainer.setAttribute("style", "font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000");
			nodoTexto = aDocument.createTextNode("Pila de errores (StackTrace)");
			currentContainer.appendChild( nodoTexto );
			current.appendChild( (currentContainer = aDocument.createElement( "TD" ) ) );
			currentContainer.setAttribute("bgcolor","#FFEBD8");
			currentContainer.setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px");
			currentElement = aDocument.createElement("CHECKBOX");
			currentElement.setAttribute("nombre", "activadas_pila");
			currentElement.setAttribute("texto", "");
			currentElement.setAttribute("validacion","");
			currentElement.setAttribute("req","N");
			currentElement.setAttribute("id","ESTILO");
			currentElement.setAttribute("check",activado);
			currentContainer.appendChild( currentElement );
			current.appendChild(currentContainer);
			tablaInterna.appendChild( current );

  			current = aDocument.createElement("TR");
  			current.appendChild( (currentContainer = aDocument.createElement( "TD" ) ));
			currentContainer.setAttribute("bgcolor", "#F5DFC2");
			currentContainer.setAttribute("style", "font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000");
			nodoTexto = aDocument.createTextNode("Tamaño del buffer en líneas");
			currentContainer.appendChild( nodoTexto );
			current.appendChild( (currentContainer = aDocument.createElement( "TD" ) ) );
			currentContainer.setAttribute("bgcolor","#FFEBD8");
			currentContainer.setAttribute("style","font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-style: normal; font-weight: normal; color: #DA851E; padding-left: 12px");
			// The line count field starts empty and is required (req=S); cambiar reads it through
			// document.f.DruidaTrazasLineas.
			currentElement = aDocument.createElement("TEXT");
			currentElement.setAttribute("nombre", "DruidaTrazasLineas");
			currentElement.setAttribute("max","100");
			currentElement.setAttribute("size","30");
			currentElement.setAttribute("req","S");
			currentContainer.appendChild( currentElement );
			current.appendChild(currentContainer);
			tablaInterna.appendChild( current );
		
			current = aDocument.createElement("TR");
			currentContainer = aDocument.createElement("TD");
			currentContainer.setAttribute("colspan", "2");
			currentContainer.setAttribute("bgcolor", "#FFF2E4");
			currentContainer.setAttribute("style", "font-family: Verdana, Arial, Helvetica, sans-serif, Symbol; font-size: 10px; font-weight: normal; color: #000000");
			nodoCentro = aDocument.createElement("CENTER");	
			nodoA = aDocument.createElement("A");
			nodoA.setAttribute("HREF","javascript:cambiar();");
			nodoA.appendChild(aDocument.createTextNode("Guardar cambios"));
			nodoCentro.appendChild(nodoA);
			currentContainer.appendChild( nodoCentro );
 			current.appendChild(currentContainer);
			tablaInterna.appendChild( current );

			currentContainer = aDocument.createElement( "TD" );
			Element elemento = aDocument.createElement( "LITERAL" );
			elemento.setAttribute("valor","pp");
			currentContainer.appendChild( elemento );
			varServicio = aDocument.createElement( "VAR" );
			varServicio.setAttribute( "nombre", "servicio" );
			varServicio.setAttribute( "valor", "ninguno" );
			currentContainer.appendChild( varServicio );

			// The form is attached to the page and the outer table to the form, so every field
			// lies inside f; DOM keeps references, so the order of these two appends does not
			// change the result.
			pagina.appendChild( formulario );
			formulario.appendChild( tablaExterna );
		}
		// In both branches pagina becomes the single root element, appended after all its children
		// are in place.
		aDocument.appendChild( pagina );
		return aDocument;
	}
}
