/*
 * Abstract HTTP servlet base that runs every request through one fixed pipeline in servicio: read
 * the request into a DruidaWebSesion, resolve which business object to run, run it, close its
 * transaction, prepare and then write the response, and finally flush the output and delete a
 * temporary file. The stages share state through variables on the DruidaWebSesion and through its
 * "htVaris" HashMap, which collects the "cmd" value and the parameters later handed to the XSL
 * parse. Configuration that outlives a request sits in the static Contexto, which subclasses fill
 * from inicio() through the protected setters. Failures at any stage go to _gestionaExcepcion,
 * which rolls back transactions, records the stack trace as trace marks, and either re-enters
 * servicio for a configured error page or writes an HTML error page.
 */
package es.calteto.druida;

import es.calteto.druida.base.DruidaConstructor;
import es.calteto.druida.base.DruidaWebSesion;
import es.calteto.druida.base.ObjetoNegocio;
import es.calteto.druida.conector.sfconex;
import es.calteto.druida.dom.DOMManager;
import es.calteto.druida.dom.DruidaNavegador;
import es.calteto.druida.petri.DruidaNetPetri;
import es.calteto.druida.util.DruidaCache;
import es.calteto.druida.util.DruidaConectorAction;
import es.calteto.druida.util.DruidaGestorStub;
import es.calteto.druida.util.DruidaPreprocesador;
import es.calteto.druida.util.DruidaTokenizer;
import es.calteto.druida.util.DruidaUtils;
import es.calteto.druida.util.Marca;
import es.calteto.druida.util.Marcador;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Subclasses must implement inicio(); init() runs it through comprobarInicio, which then requires
 * a servlet name and a parser to be present in Contexto.
 */
public abstract class DruidaServlet extends HttpServlet {

	/**
	 * Marker that joins a Petri-net place id and a business-object class name into one "cmd"
	 * value, which _obtenComando later splits; for example "P1#DRD_NUEVA_ARQUITECTURA#com.a.MiON"
	 * yields the state "P1" and the command "com.a.MiON".
	 */
	private final String sCadCortar = "#DRD_NUEVA_ARQUITECTURA#";
	/**
	 * Package prefix for commands; because it is empty, getObjetoNegocio adds no "." and uses the
	 * requested names as they are.
	 */
	private final String paqueteON = "";
	/**
	 * Stylesheet name that _generaRespuesta passes to the parser together with the directory from
	 * the XSL property.
	 */
	private final static String xsldocname = "proyecto.xsl";

	/**
	 * _analizaRequest
	 */
	private DruidaWebSesion _analizaRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// A new session object is built for each request, so only HttpSession attributes carry
		// values from one request to the next.
		DruidaWebSesion theSesion = new DruidaWebSesion();
		// Becomes the "htVaris" map; it gathers "cmd", the profile and the trace flags, and is
		// finally passed to the XSL parse as parameters.
		HashMap theVaris = new HashMap();

		// Asignar codigo
		theSesion.setVariable("_strCodi", new Double((Math.random() * 10000))
				.toString());
		// Añado la marca de traza para los tiempos si está activa

		if (request.getSession() != null && Contexto.getTrazasEnCalienteTiempos()) {
			// Timing mark for the start of the request; its label joins drd_comando, drd_perfil
			// and drd_pagina with "-", and String.valueOf turns a missing parameter into the text
			// "null".
			Marca marcaTiempo = new Marca((new Date()), (request != null ? request.getParameter("drd_cod_al"):"desconocido"), request, (request != null ? request.getRemoteHost() : "--"), "BA", (request != null ? new StringBuffer(String.valueOf(request.getParameter("drd_comando"))).append("-").append(request.getParameter("drd_perfil")).append("-").append(request.getParameter("drd_pagina")).toString() : "desconocido"), "--", "-", "S", (request != null ? request.getParameter("drd_tiempo_total"): "desconocido"));
			marcaTiempo.setTipoTraza("TIE");
			Marcador.addMarca(marcaTiempo);

			// Marca para pasar los datos que han activado las trazas
			if (request.getSession() != null && request.getSession().getAttribute("DR_TRAZAS_JS") != null && request.getSession().getAttribute("DR_TRAZAS_JS").equals("SI")) {
				// The stylesheet receives DR_DEBUG_JS=S only when the session attribute
				// DR_TRAZAS_JS holds exactly "SI".
				theVaris.put("DR_DEBUG_JS", "S");
				request.getSession().setAttribute("DR_TRAZAS_JS", "SI");
			}
			
			// The client start time and this request's code go to the stylesheet as
			// drd_tiempo_inicio and drd_cod_al; a missing start time becomes an empty string.
			if (Contexto.getTrazasEnCalienteTiempos()){ //Indicador para el flag de las trazas
				theVaris.put("DR_DEBUG_TIEMPOS","S");
				theVaris.put("drd_tiempo_inicio",(request.getParameter("drd_tiempo_inicio")!= null)? request.getParameter("drd_tiempo_inicio"):"");
				theVaris.put("drd_cod_al",(String)theSesion.getVariable("_strCodi"));
			}
			// Si está activo LAUNCHER también lo procesamos
			if (Contexto.getTrazasEnCalienteParam()
					|| conectorParametroSesion("DR_TRAZAS_LAUNCHER", request) != null) {
				// Parameters are serialised as "--name=value" pairs; the parameters a=1 and b=2
				// give "--a=1--b=2".
				StringBuffer parametros = new StringBuffer();
				for (Enumeration e = request.getParameterNames(); e
						.hasMoreElements();) {
					String nombreParametro = (String) e.nextElement();
					String valor = (String) request.getParameter(nombreParametro);
					parametros.append("--").append(nombreParametro).append("=").append(valor);
				}
				// Parameter tracing takes priority; the launcher file is written only when the
				// DR_TRAZAS_LAUNCHER session attribute is set and parameter tracing is off.
				if (Contexto.getTrazasEnCalienteParam()){
					Marca marcaParam = new Marca((new Date()), (String)theSesion.getVariable("_strCodi"), request, request.getRemoteHost(), "BA", "", "--", "-", "S", parametros.toString());
					marcaParam.setTipoTraza("PAR");
					Marcador.addMarca(marcaParam);
				}
				else{
					// "--" (2 characters) becomes "&amp;" (5 characters), so cutting the first 5
					// characters drops the leading separator: "--a=1--b=2" gives
					// "&amp;a=1&amp;b=2" and then "a=1&amp;b=2".
					String realLaunch = parametros.toString();
					// Vamos a reemplazar los "--" por el & para que quede del revés
					realLaunch = DruidaUtils.drd30_Reemplazar(
							realLaunch, "--", "&amp;");
					// Strings of 5 characters or fewer are kept whole, since there is nothing
					// after a single separator to keep.
					if (realLaunch != null && realLaunch.length() > 5) {
						realLaunch = realLaunch.substring(5, realLaunch.length());
					}
					// One launcher file per user in the HOT LOGS directory; it is opened in append
					// mode, so each request adds one anchor line.
					String nombreFichero = Contexto.getPropiedad("HOT", "LOGS")
							+ File.separator + conectorUsuario(request)
							+ ".launcher";
					FileOutputStream salidaLaunch = new FileOutputStream(
							nombreFichero, true);
					String elEnlace = "<A class=\"boton\" HREF=\"javascript:mostrarLauncher('"
							+ realLaunch + "');\">Enlace</A>";
					elEnlace += "\r\n";
					salidaLaunch.write(elEnlace.getBytes());
				}
			}
		}
		
		// The request becomes the session's handler; the later stages read it back through
		// getManejador().
		theSesion.setManejador(request);
		// The request code is also copied into the HttpSession attribute DR_COD_AL.
		request.getSession().setAttribute("DR_COD_AL",
				(String) theSesion.getVariable("_strCodi"));
		// A request without a remote host is recorded as "localhost".
		theSesion
				.setVariable("_strHost", (request.getRemoteHost() == null) ? "localhost"
						: request.getRemoteHost());
		// The base conectorUsuario returns the text "null" rather than null when there is no
		// remote user, so the "usuario" fallback applies only when a subclass override returns
		// null.
		theSesion
				.setVariable("_strRemoteUser", (conectorUsuario(request) == null) ? "usuario"
						: conectorUsuario(request));
		// Default content type; when CHARSET.CODEPAGE is configured it is appended, for example
		// "text/html;charset=UTF-8".
		theSesion.setVariable("_ContentType", "text/html");
		if (Contexto.getPropiedadNoException("CHARSET.CODEPAGE") != null) {
			theSesion.setVariable("_ContentType", "text/html"
					+ ";charset=" + Contexto.getPropiedadNoException("CHARSET.CODEPAGE"));
		}
		// Any of the three trace parameters sets bInvocadasTrazas; getObjetoNegocio then falls
		// back to "DruidaTrazas" instead of throwing when the first parameter carries a value.
		theSesion.setVariable("bInvocadasTrazas", new Boolean((request
				.getParameter("DruidaTrazas") != null || request
				.getParameter("DruidaTrazasFlush") != null || request
				.getParameter("DruidaTrazasFichero") != null)));
		// The navigation and simulation trace flags need the exact value "S"; any other value
		// leaves them false.
		theSesion.setVariable("bInvocadasTrazasNav", new Boolean(
				(request.getParameter("DruidaTrazasNavegacion") != null && request
						.getParameter("DruidaTrazasNavegacion")
						.equals("S"))));
		theSesion.setVariable("bInvocadasTrazasSim", new Boolean(
				(request.getParameter("DruidaTrazasSimulacion") != null && request
						.getParameter("DruidaTrazasSimulacion")
						.equals("S"))));
		theSesion.setVariable("bMostrarTrazas", new Boolean(request
				.getParameter("DruidaMostrarTrazas") != null));
		theSesion.setVariable("bMostrarNav", new Boolean(request
				.getParameter("DruidaMostrarNavegacion") != null));
		theSesion.setVariable("bModificarLauncher", new Boolean(request
				.getParameter("DruidaModificarLauncher") != null));
		theSesion.setVariable("bBorrarLauncher", new Boolean(request
				.getParameter("DruidaBorrarLauncher") != null));
		theSesion.setVariable("bInvocadoPool", new Boolean((false)));
		theSesion.setVariable("bInvocadoDruida", new Boolean((false)));
		// Stub mode is switched on here only by stub=si; _preparaRespuesta can also switch it on
		// when the business object reports a stub.
		theSesion.setVariable("bHayStub", new Boolean((request
				.getParameter("stub") != null && request
				.getParameter("stub").equals("si"))));
		// parsear=no sends the generated XML unparsed as text/xml; DruidaMostrarNavegacion also
		// disables parsing and, being checked second, wins with text/plain.
		boolean bParsearTmp = true;
		if (request.getParameter("parsear") != null
				&& request.getParameter("parsear").equals("no")) {
			bParsearTmp = false;
			theSesion.setVariable("_ContentType", "text/xml");
		}
		if (theSesion.getBoolean("bMostrarNav")) {
			bParsearTmp = false;
			theSesion.setVariable("_ContentType", "text/plain");
		}

		// hayParsing decides in _generaRespuesta whether the XML goes through the XSL transform or
		// is printed as it is.
		theSesion.setVariable("hayParsing", new Boolean((bParsearTmp)));
		theSesion.setVariable("bDescargable", new Boolean((false)));
		theSesion.setVariable("hayRedir", new Boolean((false)));
		theSesion.setVariable("htVaris", theVaris);
		// drd_estado and drd_evento are kept as the Petri-net state and event; _obtenComando may
		// replace the state with the place id taken from "cmd".
		theSesion.setVariable("_elEstadoSalida", request
				.getParameter("drd_estado"));
		theSesion.setVariable("_miAccionSalida", request
				.getParameter("drd_evento"));
		return theSesion;
	}
	/**
	 * _ejecutaModelo
	 */
	private DruidaWebSesion _ejecutaModelo(DruidaWebSesion theSesion)
			throws Exception {
		// By now _obtenComando has put the resolved class name under "cmd" in this map.
		HashMap theVaris = (HashMap) theSesion.getVariable("htVaris");

		// The start date is stored so that the closing "F" mark in _generaRespuesta carries the
		// same start time as the "I" mark written here.
		Date dni = new Date();
		theSesion.setVariable("_dni", dni);
		if (Contexto.getTrazasEnCalienteArq())
			Marcador.addMarca(new Marca((Date) dni, (String) theSesion
					.getVariable("_strCodi"),
					(HttpServletRequest) theSesion.getManejador(),
					(String) theSesion.getVariable("_strHost"),
					"SR", (String) theSesion
							.getVariable("_comando"),
					"--", "I",
					"S", ""));
		String eta = "iniciobase";
		ObjetoNegocio oNegocio = null;

		// Builds and initialises the business object for the resolved command;
		// preparaObjetoNegocio throws when access to the trace monitor is refused.
		oNegocio = preparaObjetoNegocio((String) theVaris.get("cmd"),
				(HttpServletRequest) theSesion.getManejador());
		oNegocio.setPerfilHTMLActual((String) theSesion
				.getVariable("_strPerfil"));
		agregarMarca("ON preparado", theSesion);
		eta = "inicio";
		agregarMarca("ON inicio", theSesion);
		// The request code and document root are set before inicio(), so they are available to it.
		oNegocio.setAl((String) theSesion.getVariable("_strCodi"));
		oNegocio.setDrdDocRoot(Contexto.getstrDruidaDocRoot());
		// The stub is read from the request only after inicio() and only when the object reports
		// one.
		oNegocio.inicio();
		if (oNegocio.hayStub())
			oNegocio.setStub(DruidaGestorStub
					.leeStub((HttpServletRequest) theSesion
							.getManejador()));
		eta = "ejecucion";
		agregarMarca("ON ejecución", theSesion);
		// A method chosen by the Petri net (drd_metodo) tells the object which method ejecucion()
		// should run.
		if (theVaris != null && theVaris.get("drd_metodo") != null)
			oNegocio
					._setDrdMetodoEjecucion((String) theVaris
							.get("drd_metodo"));
		// Objects of the new architecture receive the Petri state and the drd_loparam parameter
		// before ejecucion().
		if (oNegocio != null && oNegocio.getNuevaArquitectura()) {
			oNegocio.setNuevaArquitecturaEstado((String) theSesion
					.getVariable("_elEstadoSalida"));
			oNegocio.setBase64Request(((HttpServletRequest) theSesion
					.getManejador()).getParameter("drd_loparam"));
		}
		// The object's main work; report generation, rendering and navigation refresh below all
		// depend on its result.
		oNegocio.ejecucion();
		agregarMarca("¿Es FOP?", theSesion);
		if (oNegocio.esDruidaFOP())
			oNegocio.generaInforme();
		if (oNegocio.esDruidaRender())
			theSesion.setVariable("laRutaFiche", oNegocio.getRender());
		// Asks the shared navigation object to refresh when the business object requested it.
		if (oNegocio.getRefrescaNavegacion()) {
			agregarMarca("setRefrescaNavegacion() B", theSesion);
			if (Contexto.getoNavegacion() != null)
				Contexto.getoNavegacion().setRefrescaNavegacion();
			agregarMarca("FIN setRefrescaNavegacion() B", theSesion);
		}
		agregarMarca("ON borrado conectores temporales", theSesion);
		// DRUIDA_CONECTORES_TEMPO holds session attribute names separated by "|"; each named
		// attribute is removed and then the list itself, so "a|b" removes a, b and the list.
		Object conectores = ((HttpServletRequest) theSesion
				.getManejador()).getSession().getAttribute(
				"DRUIDA_CONECTORES_TEMPO");
		String conector = "";
		if (conectores != null) {
			String conectores2 = (String) conectores;
			DruidaTokenizer daticos2 = new DruidaTokenizer(conectores2, "|");
			int numDatos2 = daticos2.countTokens();
			for (int i = 0; i < numDatos2; i++) {
				conector = daticos2.nextToken();
				((HttpServletRequest) theSesion.getManejador())
						.getSession().removeAttribute(conector);
			}
			((HttpServletRequest) theSesion.getManejador()).getSession()
					.removeAttribute("DRUIDA_CONECTORES_TEMPO");
		}
		// The object is stored for _preparaRespuesta, _generaRespuesta and the exception handler,
		// which reads it to roll back transactions.
		theSesion.setVariable("objetoNegocio", oNegocio);
		eta = "response.getOutputStream()";
		theSesion.setVariable("htVaris", theVaris);
		return theSesion;
	}

	/**
	 * _generaRespuesta
	 */

	private DruidaWebSesion _generaRespuesta(DruidaWebSesion theSesion,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// Response stage; the first matching branch below writes the stub, the back form or the
		// redirect page directly and returns, while the other cases go on to serialise the
		// document.
		HashMap theVaris = (HashMap) theSesion.getVariable("htVaris");
		Document theXML = null;
		Object[] theActions = null;
		// The document is serialised into memory first so it can be traced and then reloaded as a
		// string by the parser.
		ByteArrayOutputStream theOutStream = new ByteArrayOutputStream();
		BufferedOutputStream theStream = new BufferedOutputStream(theOutStream);
		// The stored business object is cast to DruidaBase here, so it must be one.
		DruidaBase oNegocio = (DruidaBase) theSesion
				.getVariable("objetoNegocio");
		// A content type set by the business object overrides the one chosen from the request.
		if (oNegocio.getDruidaContentType() != null)
			theSesion.setVariable("_ContentType", oNegocio
					.getDruidaContentType());
		if (theSesion.getBoolean("bHayStub")) {
			DruidaGestorStub.procesaStub(request, response, oNegocio
					.getStub());
			return theSesion;
		} else if (oNegocio.getDruidaBack() != null) {
			// The object's back key selects which d3history_ parameter holds the saved parameters;
			// back "p1" matches the parameter "d3history_p1", the prefix being 10 characters long.
			String d3history_d3_back_mod = oNegocio.getDruidaBack();

			String d3history_d3_back_actual = null;
			// History is not read while stub recording or stub execution is active.
			if (!Contexto.getTaponesGrabar(request)
					&& !Contexto.getTaponesEjecutar()) {
				for (Enumeration e = oNegocio.conectorParametros(); e
						.hasMoreElements();) {
					String clave = (String) e.nextElement();
					String valor = oNegocio.conectorParametro(clave);
					if (clave.startsWith("d3history_")) {

						String modificado = clave.substring(10);
						if (modificado.equals(d3history_d3_back_mod))
							d3history_d3_back_actual = valor;
					}
				}
			}
			// A page whose form posts back to the servlet; the action object writes its own HTML
			// between the html tag and the form.
			response.getOutputStream().println("<html>");
			DruidaConectorAction aAction = oNegocio.getObjetoAccion();
			aAction.generaHTMLAction(response);
			response.getOutputStream().println(
					"<FORM name='form1' method='POST' action='"
							+ Contexto.getServlet() + "'>");
			if (!Contexto.getTaponesGrabar(request)
					&& !Contexto.getTaponesEjecutar()) {
				// The history value is echoed back with a leading "*" in a hidden field.
				String d3history_d3_back = oNegocio
						.conectorParametro("d3history_d3_back");
				response
						.getOutputStream()
						.println(
								"<INPUT TYPE='HIDDEN' NAME='d3history_d3_back' VALUE='*"
										+ escaparHTML(d3history_d3_back) + "'>");
				if (d3history_d3_back_actual != null) {

					String param = null;
					// The saved value has the form "name=value;name=value" with URL-encoded
					// values; "a=1;b=x%20y" becomes hidden inputs a="1" and b="x y".
					StringTokenizer t = new StringTokenizer(
							d3history_d3_back_actual, ";");
					while (t.hasMoreTokens()) {
						param = t.nextToken();
						int pos = param.indexOf("=");
						String nombre = param.substring(0, pos);
						String valor = param.substring(pos + 1);
						valor = URLDecoder.decode(valor);
						response.getOutputStream().println(
								"<INPUT TYPE='HIDDEN' NAME='" + escaparHTML(nombre)
										+ "' VALUE='" + escaparHTML(valor) + "'>");
					}
				}
			}
			response.getOutputStream().println("</FORM>");
			response.getOutputStream().println("</body></html>");
			theSesion.setVariable("hayParsing", new Boolean((false)));
			return theSesion;
		} else {
			// hayRedir comes from _preparaRespuesta; the page calls mf() on load, with mf's body
			// written by generaHTMLAction2.
			if (theSesion.getBoolean("hayRedir")) {
				response.getOutputStream()
						.println("<html><head><script>function mf() {");
				DruidaConectorAction aAction = oNegocio.getObjetoAccion();
				aAction.generaHTMLAction2(response, Contexto.getServlet());

				response.getOutputStream().println("<body onload='mf()'>");
				// With no redirect parameters the body stays empty; otherwise they are placed
				// inside a form posting to the servlet.
				response
						.getOutputStream()
						.println(
								oNegocio
										.redireccionParametros()
										.equals(
												"") ? ""
										: "<FORM name='form1' method='POST' action='"
												+ Contexto.getServlet()
												+ "'>\r\n"
												+ oNegocio.redireccionParametros()
												+ "</FORM>");
				response.getOutputStream().println("</body></html>");
				theSesion.setVariable("hayParsing", new Boolean((false)));
				return theSesion;
			} else if (oNegocio.getXML() == null)
				throw new Exception(
						"Debe implemetar el método pagina en inicio");
			else if (oNegocio.esDruidaFichero()) {
				// File output is marked as downloadable; the object's content type is used only
				// when it also gives an extension, otherwise application/octet-stream.
				theSesion.setVariable("bDescargable", new Boolean((true)));
				theSesion.setVariable("laRutaFiche", DOMManager
						.obtenerRutaFiche(oNegocio.getXML()));
				if (oNegocio.getDruidaExtensionFichero() != null)
					theSesion.setVariable("_ContentType", oNegocio
							.getDruidaContentType());
				else
					theSesion.setVariable("_ContentType",
							"application/octet-stream");
				// ZIP files are sent inline with an unquoted name; other downloadable files as an
				// attachment, so name "inf" with extension "pdf" gives attachment;
				// filename="inf.pdf";.
				if (oNegocio.esDruidaDescargable())
					if (oNegocio.getDruidaExtensionFichero() != null
							&& oNegocio.getDruidaExtensionFichero().toUpperCase()
							.equals("ZIP"))
						response.setHeader("Content-Disposition", "inline"
								+ "; filename="
								+ oNegocio.getDruidaNombreFichero() + "."
								+ oNegocio.getDruidaExtensionFichero() + ";");
					else
						response.setHeader("Content-Disposition",
								"attachment; filename=\""
										+ oNegocio.getDruidaNombreFichero()
										+ "."
										+ oNegocio
												.getDruidaExtensionFichero()
										+ "\";");

			} else if (oNegocio != null && oNegocio.esDruidaRender())
				theSesion.setVariable("laRutaFiche", oNegocio.getRender());
			else if (request.getParameter("DruidaRunner") != null) {
				// The DruidaRunner instruction is escaped for JavaScript, wrapped as
				// DrdRunner('...') and injected into the document.
				String instruccion = request.getParameter("DruidaRunner");
				oNegocio.setXML(DOMManager.transformarDruidaRunner(oNegocio
						.getXML(), "DrdRunner('" + DOMManager.escaparJs(instruccion) + "');"));
			}
		}
		agregarMarca("ON set idioma", theSesion);
		// Navigation actions are applied to every command except the trace monitor, using the
		// single profile from getPerfil when there is one and otherwise the XML of getPerfiles.
		Document aDocument = oNegocio.getXML();

		// La navegación viene del fichero o del objeto de navegación
		if (aDocument != null && Contexto.getoNavegacion() != null
				&& !((String) theVaris.get("cmd")).equals("es.calteto.druida.util.DruidaMonitor"))
			if (theSesion.getVariable("_strPerfil") != null)
				aDocument = Contexto.getoNavegacion().implementaAcciones(
						(String) theVaris.get("cmd"),
						(String) theSesion.getVariable("_strPerfil"),
						oNegocio.getXML());
			else
				aDocument = Contexto.getoNavegacion().implementaAcciones(
						(String) theVaris.get("cmd"),
						getPerfiles(request).getXML(), oNegocio
								.getXML());
		// Preprocesado por idioma
		if (request.getSession() != null
				&& request.getSession().getAttribute("DruidaLang") != null) {
			// A DruidaLang session attribute selects the language into which the page is
			// translated.
			String idioma = (String) request.getSession().getAttribute(
					"DruidaLang");
			if (idioma != null) {
				aDocument = DruidaPreprocesador.transformarIdioma(aDocument,
						Contexto.getServlet(),
						(String) theSesion.getVariable("_strCodi"), idioma);
			}
		}

		// Componentes de la página: el que genera un fichero da su nombre y su tipo
		java.util.ArrayList componente = DruidaPreprocesador.transformarComponente(aDocument,
				Contexto.getServlet(), (String) theSesion.getVariable("_strCodi"));
		// transformarComponente returns a list: index 0 is the attachment name or "nulo", 1 the
		// content type, 2 the downloadable flag and 3 the transformed document.
		aDocument = (Document) componente.get(3);
		if (!componente.get(0).equals("nulo")) {
			theSesion.setVariable("elAttachment", componente.get(0));
			theSesion.setVariable("_ContentType", componente.get(1));
			theSesion.setVariable("bDescargable", componente.get(2));
		}

		// Para indicar el COdepage del HTML y el CONTENT-TYPE
		String codepage = Contexto
				.getPropiedadNoException("CHARSET.CODEPAGE");
		if (codepage != null) {
			codepage = codepage.trim();
		}
		String tContentType = (String) theSesion.getVariable("_ContentType");
		// The charset is appended only to content types that contain text/html.
		if (tContentType != null && tContentType.indexOf("text/html") != -1) {
			if (codepage != null) {
				tContentType = tContentType.trim() + "; charset=" + codepage;
			}
		}
		theSesion.setVariable("_ContentType", tContentType);
		// Headers for a component that produces a file: application/zip is sent inline, other
		// downloads as an attachment only while parsing is on, and parsing is then switched on.
		if (theSesion.getVariable("elAttachment") != null) {
			if (theSesion.getVariable("_ContentType") != null)
				response.setContentType((String) theSesion
						.getVariable("_ContentType"));
			if (theSesion.getBoolean("bDescargable")) {
				theSesion.setVariable("laRutaFiche", DOMManager
						.obtenerRutaFiche(aDocument));
				if (((String) theSesion.getVariable("_ContentType"))
						.toLowerCase().equals("application/zip"))
					response.setHeader("Content-Disposition", "inline"
							+ "; filename="
							+ (String) theSesion.getVariable("elAttachment") + ";");
				else if (theSesion.getBoolean("hayParsing"))
					response
							.setHeader(
									"Content-Disposition",
									"attachment; filename=\""
											+ (String) theSesion.getVariable("elAttachment")
											+ "\";");
				theSesion.setVariable("hayParsing", new Boolean((true)));
			} else if (oNegocio != null && oNegocio.esDruidaRender())
				theSesion.setVariable("laRutaFiche", oNegocio.getRender());
		}
		agregarMarca("¿ON render?", theSesion);
		// Render objects skip serialisation here; their output path was stored as laRutaFiche.
		if (!oNegocio.esDruidaRender())
			Contexto.getParser().imprimirDocumento(
					DOMManager.transformarPaginados(aDocument, (String) theSesion
							.getVariable("_strCodi"), request), theOutStream);
		// Both the header and the content type declare ISO-8859-1, with the session content type
		// placed in front.
		response.setHeader("Content-type",
				(String) theSesion.getVariable("_ContentType")
				+ "; charset=ISO-8859-1");
		response.setContentType((String) theSesion
				.getVariable("_ContentType")
				+ "; charset=ISO-8859-1");
		// The buffered bytes are decoded with the configured codepage, or ISO-8859-1 when none is
		// set.
		String cadena = theOutStream.toString(codepage != null ? codepage : "ISO-8859-1");
		// Page tracing stores the generated text with CDATA markers replaced by spaces.
		if (Contexto.getTrazasEnCalientePaginas()) {
			// pasamos a marcas los datos generados
			String traza = cadena;
			traza = DruidaUtils.drd30_Reemplazar(traza, "<![CDATA[", " ");
			traza = DruidaUtils.drd30_Reemplazar(traza, "]]>", " ");
			Marca marcaTemp = new Marca((new Date()), (String) theSesion
					.getVariable("_strCodi"), request, (String) theSesion.getVariable("_strHost"), "BA", (String) theVaris.get("cmd"), "--", "-", "S", traza);
			marcaTemp.setTipoTraza("PAG");
			Marcador.addMarca(marcaTemp);
		}

		// With parsing on, the text is reloaded and transformed with the project stylesheet
		// straight into the response, together with the downloadable flag, the file path and
		// htVaris.
		if (theSesion.getBoolean("hayParsing")) {
			ByteArrayInputStream aStream = Contexto.getParser().carga(cadena);
			Contexto.getParser().parse(
					aStream,
					Contexto.getPropiedad("XSL"),
					xsldocname,
					response.getOutputStream(),
					theSesion.getBoolean("bDescargable"),
					(String) theSesion.getVariable("laRutaFiche"),
					theVaris);

		} else
			Contexto.getParser().imprimirDocumento(
					Contexto.getParser().convierte(cadena),
					response.getOutputStream());

		theSesion.setVariable("htVaris", theVaris);
		// Closing "F" mark, paired with the "I" mark from _ejecutaModelo through the shared start
		// date and request code.
		if (Contexto.getTrazasEnCalienteArq())
			Marcador.addMarca(new Marca((Date) theSesion
					.getVariable("_dni"), (String) theSesion
					.getVariable("_strCodi"),
					(HttpServletRequest) theSesion.getManejador(),
					(String) theSesion.getVariable("_strHost"),
					"SR", (String) theSesion
							.getVariable("_comando"),
					"--", "F",
					"S", ""));

		return theSesion;

	}

	/**
	 * Escapa los caracteres especiales de HTML para usar el texto como valor
	 * de atributo
	 */
	private static String escaparHTML(String texto) {
		// null is returned unchanged; "&" is replaced first so the entities added afterwards are
		// not escaped again, and "a<'b" becomes "a&lt;&#39;b".
		if (texto == null)
			return null;
		return texto.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/**
	 * _gestionaExcepcion
	 */

	private void _gestionaExcepcion(DruidaWebSesion theSesion,
			Exception theExcep, HttpServletRequest request,
			HttpServletResponse response) {
		String request2;
		String DEBUGJS = "";
		String DEBUGTIEMPOS = "";
		try {
			// Open transactions of the business object are cancelled before the error is logged
			// and shown.
			if (theSesion != null) {
				if (theSesion.getVariable("objetoNegocio") != null
						&& ((DruidaBase) theSesion
								.getVariable("objetoNegocio"))
								.hayTransacciones())
					((DruidaBase) theSesion.getVariable("objetoNegocio"))
							.anulaTransaccion();
				String codigo = (String) theSesion.getVariable("_strCodi");
				String strHost = (String) theSesion.getVariable("_strHost");
				String olst = (String) theSesion.getVariable("cmd");
				// The error is first recorded as trace marks and then shown to the user.
				generaErrorPila(codigo, request, strHost, olst, theExcep);
				exception(codigo, request, response, theExcep, olst);
			} else
				System.err.println(theExcep.toString());
		} catch (Exception ee) {
			// A failure while handling the error also falls back to standard error, so service()
			// returns normally.
			System.err.println(theExcep.toString());
		}

	}

	/**
	 * _liberaRecursos
	 */

	private DruidaWebSesion _liberaRecursos(DruidaWebSesion theSesion,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// The output is flushed and closed before the file named by _ficEliminar is deleted; names
		// ending in ZIP, in any case, are kept, so "x.zip" survives.
		response.getOutputStream().flush();
		response.getOutputStream().close();
		if (theSesion.getVariable("_ficEliminar") != null
				&& !((String) theSesion.getVariable("_ficEliminar"))
						.toUpperCase().endsWith("ZIP")) {
			File f = new File((String) theSesion
					.getVariable("_ficEliminar"));
			f.delete();
		}
		return theSesion;
	}

	/**
	 * _obtenComando
	 */
	private DruidaWebSesion _obtenComando(DruidaWebSesion theSesion)
			throws Exception {
		String cmd = "";
		String redir = "";
		try {
			redir = (String) conectorParametroSesion("DruidaREDIR",
					(HttpServletRequest) theSesion.getManejador());
		} catch (Exception ee) {
			redir = "";
		}
		// The profile comes from getPerfil, which subclasses override; the base version returns
		// null.
		theSesion.setVariable("_strPerfil", getPerfil((HttpServletRequest) theSesion
				.getManejador()));

		redir = (String) conectorParametroSesion("DruidaREDIR",
				(HttpServletRequest) theSesion.getManejador());

		HashMap theVaris = (HashMap) theSesion.getVariable("htVaris");
		theVaris.put("_strPerfil", (String) theSesion.getVariable("_strPerfil"));

		// Resolves the command and the Petri-net values from the request or from the state and
		// event passed to servicio.
		theVaris = getObjetoNegocio(((Boolean) theSesion.getBoolean("bInvocadasTrazas"))
				.booleanValue(), (HttpServletRequest) theSesion.getManejador(),
				(String) theSesion.getVariable("_elEstadoSalida"), (String) theSesion
						.getVariable("_miAccionSalida"), theVaris);

		// A "cmd" holding the new-architecture marker is split into the Petri state, which
		// replaces _elEstadoSalida, and the class name that is actually run.
		if (theVaris != null && theVaris.get("cmd") != null)
			cmd = (String) theVaris.get("cmd");
		// /COMPROBAMOS SI ES LA NUEVA ARQUITECTURA
		if (cmd != null && cmd.indexOf(sCadCortar) != -1) {
			// Extraemos el estado
			int pos = cmd.indexOf(sCadCortar);
			theSesion.setVariable("_elEstadoSalida", cmd.substring(0, pos));
			// Extraemos el comando
			cmd = cmd.substring(pos + sCadCortar.length());
			theVaris.put("cmd", cmd);
		}
		// A pending DruidaREDIR session attribute replaces the resolved command.
		if (redir != null && redir != null) {
			theVaris.put("cmd", redir);
			cmd = redir;
		}
		// Modificamos el cmd para pasar por la página de error porque hay en la conf
		if (Contexto.getGestionErrores() != null) {
			// With error management configured, the stylesheet gets the modal settings and the
			// error URL, to which the exception text is appended.
			theVaris.put("pLoModal",Contexto.getPropiedad("ERROR.LOMODAL"));
			theVaris.put("pLoModalFeatures",Contexto.getPropiedad("ERROR.LOMODAL.FEATURES"));
			theVaris.put("pLoModalUrl",Contexto.getPropiedad("ERROR.URL")+"?ON=drd_error&drd_exception=");
		}
		// drd_error logs the reported exception text, keeps it in the session and redirects to the
		// error page named by ERROR.LP.
		if (cmd != null && cmd.equals("drd_error") && Contexto.getGestionErrores() != null) {
			generaErrorPila((String)theSesion.getVariable("_strCodi"), (HttpServletRequest) theSesion.getManejador(), (String)theSesion.getVariable("_strCodi"), cmd, new Exception((String) ((HttpServletRequest) theSesion.getManejador()).getParameter("drd_exception")));
			conectorParametroSesion("DruidaEXCEPTION", (String) ((HttpServletRequest) theSesion.getManejador()).getParameter("drd_exception"), (HttpServletRequest) theSesion.getManejador());
			conectorParametroSesion("DruidaREDIR", Contexto.getPropiedad("ERROR.LP"), (HttpServletRequest) theSesion.getManejador());
			cmd = Contexto.getPropiedad("ERROR.LP");
			theVaris.put("cmd", cmd);
		}
		if (Contexto.getTrazasEnCalienteTiempos()) {
			theVaris.put("drd_comando", cmd);
		}
		// Si solicitan algún ON o lo redirigen para el que no tiene permisos
		// reseteamos el contenido de la página
		if (! lanzarObjetoNegocio(cmd, (HttpServletRequest)theSesion.getManejador()))
			throw new Exception(
					"No tiene permiso para ejecutar el objeto de negocio "
							+ cmd);
		// Permission was checked just above; lanzarObjetoNegocio grants it whenever DruidaREDIR is
		// set, and the redirect command is then kept.
		if (redir != null) {
			cmd = redir;
		}
		agregarMarca("Redirección comprobada", theSesion);
		// The monitor aliases Druida, DruidaTrazas and DruidaPool all run DruidaMonitor.
		if (cmd.equals("Druida") || cmd.equals("DruidaTrazas")
				|| cmd.equals("DruidaPool")) {
			cmd = "es.calteto.druida.util.DruidaMonitor";
			theVaris.put("cmd", cmd);
		}
		theSesion.setVariable("htVaris", theVaris);
		// _comando is the label used by the architecture marks of this request.
		theSesion.setVariable("_comando", cmd);
		return theSesion;
	}

	private DruidaWebSesion _preparaRespuesta(DruidaWebSesion theSesion,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		HashMap theVaris = (HashMap) theSesion.getVariable("htVaris");

		// Obtengo ObjetoNegocio actual y compruebo si tiene redireccion
		ObjetoNegocio elNegocio = ((ObjetoNegocio) theSesion
				.getVariable("objetoNegocio"));
		// A redirecting object makes _generaRespuesta write the auto-submit page instead of the
		// document.
		if (elNegocio.redireccion())
			theSesion.setVariable("hayRedir", new Boolean((true)));

		if (theSesion.getVariable("objetoNegocio") != null
				&& ((ObjetoNegocio) theSesion.getVariable("objetoNegocio"))
						.hayStub())
			theSesion.setVariable("bHayStub", new Boolean((true)));
		// The browser's User-Agent is passed to the stylesheet as strNavegador.
		theVaris.put("strNavegador", (String) request
				.getHeader("User-Agent"));

		// Dynamic pages get a static HTML path of base + separator +
		// cmd-profile-page-cacheVariable; base "/c", cmd "a.B", no profile, page "p1" and no cache
		// variable give "/c/a.B-Perfil-p1-".
		if (elNegocio.esDruidaDinamico()) {
			theVaris.put("pDinamico", "S");
			theVaris.put("pGeneroHTML", "N");
			theVaris.put("pHTMLEstatico", new StringBuffer(
					String.valueOf(elNegocio.getCadenaHTMLDinamico())).append(File.separator)
					.append((String) theVaris.get("cmd")).append("-").append(
							theVaris.get("_strPerfil") != null ? (String) theVaris
									.get("_strPerfil")
									: "Perfil").append("-").append(
							elNegocio.getNombrePagina()).append("-").append(
							((DruidaBase) elNegocio).getVariableCacheo() != null ? ((DruidaBase) elNegocio)
									.getVariableCacheo()
									: "").toString());
		} else
			theVaris.put("pDinamico", "N");

		theSesion.setVariable("htVaris", theVaris);

		// An object that declines parsing switches the XSL step off.
		if (!((DruidaBase) elNegocio).parsear())
			theSesion.setVariable("hayParsing", new Boolean((false)));
		return theSesion;
	}

	private void agregarMarca(String mensaje, DruidaWebSesion theSesion)
			throws Exception {
		// Developer trace marks (type DES) are written only when that trace switch is on.
		if (Contexto.getTrazasEnCalienteDesa()) {
			HashMap theVaris = (HashMap) theSesion.getVariable("htVaris");

			Marca marca1 = new Marca((new Date()), (String) theSesion
					.getVariable("_strCodi"),
					(HttpServletRequest) theSesion.getManejador(),
					(String) theSesion.getVariable("_strHost"),
					"SR",
					(String) theVaris.get("cmd"), "--",
					"I", "S", mensaje);
			marca1.setTipoTraza("DES");
			Marcador.addMarca(marca1);
		}
	}

	/**
	 * Implementar este método para rellenar los local de idiomas automaticos
	 */
	protected void asignaLocales(HttpServletResponse theResponse)
			throws Exception {
	}

	/**
	 * Asignar las propiedades generales de seguridad
	 * 
	 * @throws Exception
	 */
	protected void asignarPropiedades(String propiedades, String trazas)
			throws Exception {
		// The Contexto constructor does the work; the reference itself is not kept.
		Contexto x = new Contexto(propiedades, new Vector(), trazas);
	}

	/**
	 * Añadir paginas que No tiemblan los datos.
	 */
	protected void cacheaPagina(String pagina) throws Exception {
		// Adds the page to Contexto's list of pages to cache.
		Contexto.addACachear(pagina);

	}

	/**
	 * Comprobar que no hay errores en el fichero de la aplicación
	 */
	public void comprobarInicio() throws Exception {

		// inicio() must run first because it is what sets the servlet name and parser checked
		// below.
		inicio(); // El inicio es abstracto

		if (Contexto.getServlet() == null)
			throw new Exception("No se ha especificado el nombre del servlet.");
		if (Contexto.getParser() == null)
			throw new Exception("No se ha especificado el Parser.");
	}

	/**
	 * compruebaTransaccion
	 */

	private void compruebaTransaccion(ObjetoNegocio aNegocio) throws Exception {
		// Closes the JDBC transaction identified by the object's request code when the object
		// reports transactions.
		if (aNegocio.hayTransacciones())
			sfconex.cierraTransaccion(aNegocio.getAl(), "JDBC");
	}

	/**
	 * Returns the client's IP address as reported by the servlet container.
	 */
	protected String conectorIP(HttpServletRequest theManejador)
			throws Exception {
		return theManejador.getRemoteAddr();
	}

	/**
	 * Writes an HttpSession attribute; a null request is ignored.
	 */
	protected void conectorParametroSesion(String Nombre, Object Valor,
			HttpServletRequest theManejador) throws Exception {
		if (theManejador != null)
			theManejador.getSession().setAttribute(Nombre, Valor);
	}

	protected Object conectorParametroSesion(String ParamName,
			HttpServletRequest theManejador) throws Exception {
		if (theManejador != null)
			return theManejador.getSession().getAttribute(ParamName);
		else
			return null;
	}

	protected void conectorParametroSesionBorrar(String Nombre,
			HttpServletRequest theManejador) {
		if (theManejador != null)
			theManejador.getSession().removeAttribute(Nombre);
	}

	/**
	 * Removes every attribute of the HttpSession, not just the request's own values.
	 */
	protected void conectorParametroSesionBorrar(
			HttpServletRequest theManejador) {
		// Sí, se está usando el request más que el session, pero.... si es la
		// misma interfaz lo mismo...
		if (theManejador != null) {
			Enumeration myParams = theManejador.getSession()
					.getAttributeNames();
			while (myParams.hasMoreElements()) {
				String key2 = (String) myParams.nextElement();
				theManejador.getSession().removeAttribute(key2);
			}
		}
	}

	protected String conectorUsuario(HttpServletRequest theManejador)
			throws Exception {

		// Without a remote user this returns the text "null".
		if (theManejador.getRemoteUser() == null)
			return "null";
		// In stub-execution mode the user comes from simulador.xml in the HOT LOGS directory; with
		// several SIMULADOR elements the last one wins, and with none the real remote user is
		// kept.
		if (Contexto.getTaponesEjecutar()) {
			// Leemos el fichero
			Document elDocu = Contexto.getParser().setXML("simulador.xml",
					Contexto.getPropiedad("HOT", "LOGS"));
			NodeList nodes = elDocu.getElementsByTagName("SIMULADOR");
			String usuario = theManejador.getRemoteUser();
			try {
				int n = nodes.getLength();
				for (int ii = 0; ii < n; ii++) {
					Element cursor = (Element) nodes.item(ii);
					usuario = cursor.getAttribute("usuario");
				}
			} catch (Exception e) {
			}
			return usuario;
		} else
			return theManejador.getRemoteUser();
	}

	/**
	 * Switches off the traces kept in Contexto.
	 */
	protected void desactivarTrazas() {
		Contexto.desactivarTrazas();
	}

	/**
	 * The page opens a "druidaError" pop-up on load and writes into it the exception, the stack
	 * trace held in a hidden textarea and every request parameter.
	 */
	private void errorHTMLDesarrollo(ServletOutputStream res, Exception e,
			HttpServletRequest req) throws IOException {
		res
				.println("<html><head><title>Error en la aplicación</title><script>function carga(){");
		res
				.println("var v=window.open('','druidaError','toolbar=no,location=no,directories=no,status=no,menubar=no,scrollbars=yes,resizable=yes,top=50,left=50,width=700,height=450');");
		res
				.println("v.document.write('<html><head><title>Error en la aplicación</title></head><body>');");
		res.println("v.document.write('<h1>Error en ProxyServlet:</h1><br>');");
		res.println("v.document.write('<b>"
				+ escaparJS(e.toString()) + "</b><br><br>');");
		res
				.println("v.document.write((document.all?document.f1.ta.value:document.c1.document.f1.ta.value));");
		res
				.println("v.document.write('<br><br><b>Parámetros de entrada: </b><br>');");
		for (Enumeration enume = req.getParameterNames(); enume
				.hasMoreElements();) {
			String theNombre = (String) enume.nextElement();
			String theValor = (String) req.getParameter(theNombre);
			res.println("v.document.write('"
					+ escaparJS(theNombre)
					+ " = "
					+ escaparJS(theValor) + "<br>');");
		}
		res.println("v.document.write('</body></html>');v.document.close();");
		// A window whose name starts with "DruidaOculto" closes itself after opening the pop-up.
		res
				.println("v.focus();if (window.name.substring(0,12)=='DruidaOculto') {self.close();}}</script></HEAD><body onload='carga()'><div id='c1' style='position:absolute;visibility:hidden'><form name='f1'><textarea name='ta'>");
		ByteArrayOutputStream pilaStream = new ByteArrayOutputStream();
		e.printStackTrace(new PrintStream(pilaStream, true));
		// El valor del textarea se escribe después como HTML en la ventana
		res.println(escaparHTML(escaparHTML(pilaStream.toString())));
		res.println("</textarea></form></div></body></html>");
	}

	/**
	 * Escapa el texto para escribirlo como HTML dentro de una cadena
	 * JavaScript entre comillas simples
	 */
	private static String escaparJS(String texto) {
		// HTML escaping already turns single quotes into &#39;; backslashes are then doubled and
		// CR, LF, U+2028 and U+2029 become spaces so the text stays one single-quoted JavaScript
		// string.
		if (texto == null)
			return null;
		return escaparHTML(texto).replace("\\", "\\\\").replace('\r', ' ')
				.replace('\n', ' ').replace((char) 0x2028, ' ')
				.replace((char) 0x2029, ' ');
	}

	/**
	 * By default production errors use the same page as development; subclasses override this to
	 * show something else.
	 */
	protected void errorHTMLProduccion(ServletOutputStream res, Exception e,
			HttpServletRequest req) throws IOException {
		errorHTMLDesarrollo(res, e, req);
	}

	private void exception(String sesionShortName, HttpServletRequest request,
			HttpServletResponse response, Exception e, String olst)
			throws IOException {
		boolean produccion = false, redirigido = false;
		try {
			// Production means the GUI XML property is empty, or reading it throws.
			produccion = (Contexto.getPropiedad("XML", "GUI").length() == 0);
		} catch (Exception ee) {
			produccion = true;
		}
		// Si hay página de errores
		if (Contexto.getGestionErrores() != null) {
			// The first error stores the exception and ERROR.LP as a redirect and runs servicio
			// again; if DruidaEXCEPTION is already set, both attributes are cleared and the raw
			// error page is written, so an error on the error page cannot loop.
			redirigido = true;
			try {
				if (conectorParametroSesion("DruidaEXCEPTION", request) == null) {
					// Voy a la página de error tecleada
					conectorParametroSesion("DruidaEXCEPTION", e.toString(),
							request);
					conectorParametroSesion("DruidaREDIR", Contexto
							.getPropiedad("ERROR.LP"), request);
					servicio(request, response, null, null);
					redirigido = true;
				} else {
					// Muestro el error inicial
					conectorParametroSesionBorrar("DruidaEXCEPTION", request);
					conectorParametroSesionBorrar("DruidaREDIR", request);
					redirigido = false;
				}
			} catch (Exception e2) {
				redirigido = false;
			}
		}
		if (!redirigido) {
			if (produccion) {
				errorHTMLProduccion(response.getOutputStream(), e, request);
			} else {
				errorHTMLDesarrollo(response.getOutputStream(), e, request);
			}
		}
	}

	/**
	 * generaErrorPila
	 */

	private void generaErrorPila(String name, HttpServletRequest theManejador,
			String theIP, String theCmd, Exception theExcep) throws Exception {
		// Escribimos el error leve
		Marcador.addMarca(new Marca((new Date()), name, theManejador, theIP,
				"SR", theCmd, "--", "--",
				"N", theExcep.toString()));
		// The stack trace is captured as text and stored as a PIL mark, after the one-line mark
		// above.
		String pila = "";
		ByteArrayOutputStream theOutStream = new ByteArrayOutputStream();
		BufferedOutputStream theStream = new BufferedOutputStream(theOutStream);
		theExcep.printStackTrace(new PrintStream(theOutStream));
		pila = theOutStream.toString();
		Marca marca1 = new Marca((new Date()), name, theManejador, theIP, "SR", "DruidaServlet", "I", "-", "S", pila);
		marca1.setTipoTraza("PIL");
		Marcador.addMarca(marca1);
	}

	/**
	 * Carga una clase-Objeto de negocio partiendo del nombre como parametro de
	 * entrada
	 */
	public ObjetoNegocio getObjetoNegocio(String nombre) throws Exception {
		// "DruidaTrazas" yields null and is handled as the trace monitor; every other name is
		// built by DruidaConstructor.
		if (nombre.equals("DruidaTrazas"))
			return null;// No devolvemos ObjetoNegocio (para DruidaMonitor)
		else
			return (ObjetoNegocio) DruidaConstructor
					.getObjetoNegocio(nombre);
	}

	/**
	 * Coge la clase-ObjetoNegocio partiendo del request
	 */
	protected String getObjetoNegocio(boolean hayTrazas,
			HttpServletRequest request) throws Exception {
		// Convenience form that returns only the resolved "cmd", or null.
		HashMap theVaris = getObjetoNegocio(hayTrazas, request, null, null,
				new HashMap());
		if (theVaris != null && theVaris.get("cmd") != null)
			return (String) theVaris.get("cmd");
		return null;
	}

	/**
	 * Coge la clase-ObjetoNegocio partiendo del request
	 */
	protected HashMap getObjetoNegocio(boolean hayTrazas,
			HttpServletRequest request, String INestado, String INevento,
			HashMap hashFinal) throws Exception {
		// Command resolution order: Petri net (drd_net), then conectorAction, then ON, and finally
		// the first request parameter.
		String prefijo = paqueteON;
		if (prefijo.length() > 0)
			prefijo += ".";

		// // COMPROBAR SI EXISTE EL PARAMETRO DE PETRI
		String parametroNet = request.getParameter("drd_net");
		boolean esNacional = false;
		String arcoEntrada = parametroNet;

		if (parametroNet != null // Si hay parámetro net
				&& parametroNet.trim().length() > 0 && Contexto.hayPetri()) { // Y
																				// con
																				// uso
																				// de
																				// PETRI
			// Obtenemos el valor en un String, del-al método que nos dice la
			// red de petri

			// Nodo lugar | ON a ejecutar (o campo nulo) | método de ejecución
			// (o campo nulo)
			String sTempo = DruidaNetPetri.getNodoArco(request
					.getParameter("drd_net"), (INestado != null ? INestado
					: (String) request.getParameter("drd_estado")),
					(INevento != null ? INevento : (String) request
							.getParameter("drd_evento")));
			String metodoEjecucion = null; // Objeto negocio a ejecutar por
			// defecto
			DruidaTokenizer daticos = new DruidaTokenizer(sTempo, "|");
			parametroNet = daticos.nextToken(); // valor a pasar a ejecutar
			sTempo = daticos.nextToken();// campo id de la plaza
			if (daticos.hasMoreTokens())// Si hay método-net lo leo
				metodoEjecucion = daticos.nextToken();
			// The Petri route fills the input arc, the place, the output arcs and their types, the
			// state and the event, then builds cmd as place + marker + command.
			if (parametroNet != null) { // Hay parametro net
				esNacional = true;
				hashFinal.put("pDruidaArcoIn", arcoEntrada);
				hashFinal.put("pDruidaPlace", sTempo); // Id del lugar
				hashFinal.put("drd_net", request.getParameter("drd_net"));
				// Obtenemos las salidas sin eventologia
				hashFinal.put("pDruidaArcosOut", DruidaNetPetri
						.getArcosSalidaToString(DruidaNetPetri.getArcosSalida(
								request.getParameter("drd_net"), sTempo,
								(INevento != null ? INevento : (String) request
										.getParameter("drd_evento")))));
				hashFinal
						.put("pDruidaTipoArcosOut", DruidaNetPetri
								.getTipoArcosSalidaToString(DruidaNetPetri
										.getArcosSalida(request
												.getParameter("drd_net"),
												sTempo, (INevento != null ? INevento
														: (String) request
																.getParameter("drd_evento"))),
										(String) request.getParameter("drd_net"),
										sTempo));
				hashFinal.put("drd_estado", (sTempo != null ? sTempo
						: INestado)); // Devolvemos el ID de la plaza
				hashFinal.put("drd_evento",
						(request.getParameter("drd_evento") != null) ? request
								.getParameter("drd_evento") : "");
				if (metodoEjecucion != null) { // Metodo Net
					hashFinal.put("drd_metodo", metodoEjecucion);
				}
				// Estado + separador + ON a ejecutar
				hashFinal.put("cmd", sTempo + sCadCortar + prefijo
						+ parametroNet);
				// Returning here means conectorAction and ON are not looked at when the Petri net
				// resolves a command.
				return hashFinal;
			}
		}
		parametroNet = request.getParameter("conectorAction");
		if (parametroNet != null) {
			// DruidaTest is mapped to DruidaTester; the built-in names listed below bypass the
			// package prefix.
			if (parametroNet.equals("DruidaTest"))
				parametroNet = "DruidaTester";
			if (parametroNet.equals("DruidaPool")
					|| parametroNet.equals("DruidaTrazas")
					|| parametroNet.equals("DruidaTest")
					|| parametroNet.equals("ObjetoCanal")
					|| parametroNet.equals("ObjetoPaginado")
					|| parametroNet.equals("ObjetoFichero")
					|| parametroNet.equals("Druida"))
				prefijo = "";
			hashFinal.put("cmd", prefijo + parametroNet);
			return hashFinal;
		}

		// Compruebo si es una accion de página Boton X.
		parametroNet = request.getParameter("ON");
		// ON follows the same renaming and prefix rules as conectorAction.
		if (parametroNet != null) {
			if (parametroNet.equals("DruidaTest"))
				parametroNet = "DruidaTester";
			if (parametroNet.equals("DruidaPool")
					|| parametroNet.equals("DruidaTrazas")
					|| parametroNet.equals("DruidaTest")
					|| parametroNet.equals("ObjetoCanal")
					|| parametroNet.equals("ObjetoPaginado")
					|| parametroNet.equals("ObjetoFichero")
					|| parametroNet.equals("Druida"))
				prefijo = "";
			hashFinal.put("cmd", prefijo + parametroNet);
			return hashFinal;
		}

		// Finalmente comprueba el objetoNegocio
		for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
			// Only the first parameter decides, since each branch returns or throws: a name with
			// an empty value is the command, so "?com.a.X" gives cmd "com.a.X".
			String theNombre = (String) e.nextElement();
			String theValor = (String) request.getParameter(theNombre);
			if (theNombre.equals("ON")) {
				hashFinal.put("cmd", theValor);
				return hashFinal;
			} else if (theValor.equals("")) {
				hashFinal.put("cmd", theNombre);
				return hashFinal;
			} else if (hayTrazas) {
				hashFinal.put("cmd", new String("DruidaTrazas"));
				return hashFinal;
			} else if (!hayTrazas)
				throw new Exception(
						"El servlet no tiene como primer parámetro el objeto de negocio");
		}

		// Reached only when the request has no parameters at all.
		throw new Exception("El servlet no tiene ningún parámetro");
	}

	/**
	 * Carga dinámica, caliente, del objeto de negocio a partir del nombre
	 */
	public ObjetoNegocio getObjetoNegocioCaliente(String nombre)
			throws Exception {
		// Like getObjetoNegocio, but builds the object through getObjetoNegocioPerfil.
		if (nombre.equals("DruidaTrazas"))
			return null;// No devolvemos ObjetoNegocio (para DruidaMonitor)
		else
			return (ObjetoNegocio) DruidaConstructor
					.getObjetoNegocioPerfil(nombre);
	}

	/**
	 * Base version has no profile; lanzarObjetoNegocio and _generaRespuesta then use getPerfiles
	 * instead.
	 */
	protected String getPerfil(HttpServletRequest theManejador)
			throws Exception {
		return null;
	}

	/**
	 * Subclasses that use navigation override this to supply the profile document.
	 */
	protected DruidaConector getPerfiles(HttpServletRequest request)
			throws Exception {
		return null;
	}

	/**
	 * Implementar este método para crear el servlet. Es necesario indicar las
	 * cadenas del fichero xml y del xsl
	 */
	abstract protected void inicio() throws Exception;

	/**
	 * Llama a comprobarInicio(). Inicializa el servlet.
	 */

	public void init() {
		// Configuration errors are printed to standard error instead of being thrown out of
		// init().
		try {
			comprobarInicio();
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	protected Object invocarObjetoNegocio(String oNegocio,
			HttpServletRequest request) throws Exception {
		ObjetoNegocio temp;
		// Runs inicio() and ejecucion() directly, without stub handling or trace marks.
		temp = preparaObjetoNegocio2(oNegocio, request);
		((ObjetoNegocio) temp).inicio();
		((ObjetoNegocio) temp).ejecucion();
		if (((ObjetoNegocio) temp).getRefrescaNavegacion()) {
			if (Contexto.getoNavegacion() != null)
				Contexto.getoNavegacion().setRefrescaNavegacion();
		}

		Object objeto = temp;
		temp = null;
		return objeto;
	}

	private boolean lanzarObjetoNegocio(String cmd, HttpServletRequest request)
			throws Exception {
		boolean tienePermiso = false;
		// The navigation object is created lazily on the first permission check and stored in
		// Contexto, where all later requests share it.
		if (Contexto.getstrObjetoNavegacion() != null
				&& Contexto.getoNavegacion() == null) {
			DruidaBase dTemp = (DruidaBase) invocarObjetoNegocio(Contexto
					.getstrObjetoNavegacion(), request);
			Contexto.setoNavegacion(new DruidaNavegador(dTemp, Contexto.getParser(), Contexto.getbPermisoDefecto()));
		}
		// Without navigation every command is allowed, and a pending DruidaREDIR is allowed as
		// well.
		if (Contexto.getoNavegacion() == null)
			tienePermiso = true;
		else {
			String redir = (String) conectorParametroSesion("DruidaREDIR",
					request);
			if (redir != null)
				tienePermiso = true;
			else {
				String nombre = getPerfil(request);
				if (nombre != null)
					tienePermiso = Contexto.getoNavegacion().tienePermisoON(
							cmd, nombre);
				else
					tienePermiso = Contexto.getoNavegacion().tienePermisoON(
							cmd, getPerfiles(request).getXML());
			}
		}
		return tienePermiso;
	}

	/**
	 * Invoca a getObjetoNegocioCaliente. Coge la clase-ObjetoNegocio partiendo
	 * del nombre como parametro de entrada La clase ObjetoNegocio se
	 * inicializa.
	 */
	protected ObjetoNegocio preparaObjetoNegocio(String cmd,
			HttpServletRequest request) throws Exception {
		// seguir set to true means the request is refused: DESACTIVAR.MONITORTRAZAS=SI blocks the
		// monitor for everyone.
		boolean seguir = false;
		try { // Comprobamos si tenemos que desactivar porque haya desactiva
				// trazas (las dos claves son opcionales)
			if (Contexto.getPropiedadNoException("DESACTIVAR.MONITORTRAZAS") != null
					&& Contexto.getPropiedad("DESACTIVAR.MONITORTRAZAS")
							.equals("SI") && cmd != null
					&& cmd.equals("es.calteto.druida.util.DruidaMonitor"))
				seguir = true;
			// A user equal to one comma-separated entry of PIN.MONITORTRAZAS is also refused; with
			// "ana,luis" the user "luis" matches, while with "ana, luis" the token " luis" does
			// not.
			if (Contexto.getPropiedadNoException("PIN.MONITORTRAZAS") != null
					&& Contexto.getPropiedad("PIN.MONITORTRAZAS").indexOf(
							conectorUsuario(request)) != -1 && cmd != null
					&& cmd.equals("es.calteto.druida.util.DruidaMonitor")) {
				// Pasamos el "pin" a un tokenizer para sacar los datos y comparar de uno en uno
				DruidaTokenizer daticos = new DruidaTokenizer(Contexto.getPropiedad("PIN.MONITORTRAZAS"), ",");
				int numDatos = daticos.countTokens();
				String usuario = conectorUsuario(request).trim();
				for (int i=0;i<numDatos && !seguir;i++){
					String pin = daticos.nextToken();
					if (usuario.equals(pin)){
						seguir=true;
					}
				}
			}
		} catch (Exception ignored) {
			seguir = false;
		}
		if (seguir)
			throw new Exception("No tiene permiso para ver la página solicitada");
		else {
			// DruidaTrazas is mapped to DruidaMonitor before loading, so getObjetoNegocioCaliente
			// does not get that name from here.
			if (cmd != null && cmd.equals("DruidaTrazas"))
				cmd = "es.calteto.druida.util.DruidaMonitor";

			ObjetoNegocio temp = getObjetoNegocioCaliente(cmd);
			if (temp != null) {
				((ObjetoNegocio) temp).iniciobase(request, Contexto
						.hayTrz(), Contexto.getPathTrazas(), cmd, Contexto
						.getServlet(), Contexto.getParser());
				((ObjetoNegocio) temp).setNavegacion(Contexto.getoNavegacion());
			}
			// Each object gets its own data helper bound to this request and the shared parser.
			DruidaDataBase x2 = new DruidaDataBase();
			x2.setRequest(request);
			x2.setParser(Contexto.getParser());
			if (temp != null)
				temp.setDruidaData(x2);
			return temp;
		}
	}

	/**
	 * Like preparaObjetoNegocio but without the monitor checks, and it loads through
	 * getObjetoNegocio.
	 */
	protected ObjetoNegocio preparaObjetoNegocio2(String parcmd,
			HttpServletRequest request) throws Exception {
		ObjetoNegocio temp;
		temp = getObjetoNegocio(parcmd);
		if (temp != null) {
			((ObjetoNegocio) temp).iniciobase(request, Contexto
					.hayTrz(), Contexto.getPathTrazas(), parcmd, Contexto
					.getServlet(), Contexto.getParser());
			((ObjetoNegocio) temp).setNavegacion(Contexto.getoNavegacion());
		}
		DruidaDataBase x2 = new DruidaDataBase();
		x2.setRequest(request);
		x2.setParser(Contexto.getParser());

		((ObjetoNegocio) temp).setDruidaData(x2);
		return temp;
	}

	protected void propiedad(String Clave) throws Exception {

	}

	protected void propiedadGrupo(String Clave) throws Exception {

	}

	/**
	 * Punto de entrada del servlet; delega en servicio().
	 */
	public void service(HttpServletRequest theManejador,
			HttpServletResponse theResponse) {
		// Overrides HttpServlet.service, so every HTTP method takes the same path.
		servicio(theManejador, theResponse, null, null);
	}

	public void servicio(HttpServletRequest theManejador,
			HttpServletResponse theResponse, String INestado, String INevento) {
		DruidaWebSesion theSesion = null;
		// The stages must run in this order, since each reads session variables set by the ones
		// before it.
		try {
			asignaLocales(theResponse);
			// Extraemos información de la request
			theSesion = _analizaRequest(theManejador, theResponse);
			// Instanciamos el objeto de Negocio
			theSesion = _obtenComando(theSesion);
			// Ejecutamos cada uno de los métodos independientes
			theSesion = _ejecutaModelo(theSesion);
			// The transaction is closed after the model runs and before any response is written.
			compruebaTransaccion((ObjetoNegocio) theSesion.getVariable("objetoNegocio"));
			theSesion = _preparaRespuesta(theSesion, theManejador,
					theResponse);
			theSesion = _generaRespuesta(theSesion, theManejador,
					theResponse);
			theSesion = _liberaRecursos(theSesion, theManejador, theResponse);
		} catch (Exception theExce) {
			// Any stage's exception ends the pipeline here, so _liberaRecursos does not run on
			// failure.
			_gestionaExcepcion(theSesion, theExce, theManejador, theResponse);
		}
		// Liberamos toda la memoria de sesion
		theSesion = null;
	}

	protected void setDruidaError() throws Exception {
		// A non-null value is enough to enable error management; the code only checks it against
		// null.
		Contexto.setGestionErrores(" ");
	}

	/**
	 * Asigna que no tenga Cabecera Externa
	 */
	protected void setNACabeceraExterna() throws Exception {
		// Records in Contexto that there is no external header.
		Contexto.setNACabeceraExterna(true);
	}

	/**
	 * Asigna la navegación de las clases ON.
	 */
	protected void setNavegacion(String cadena) throws Exception {
		// Stores the navigation definition string in Contexto.
		Contexto.setNavegacion(cadena);
	}

	/**
	 * Selecciona un Objeto de redirección
	 */
	public void setONRedir(String Redirec, HttpServletRequest theManejador) {
		// Any previous redirect is cleared first, so a null argument simply cancels it.
		theManejador.getSession().removeAttribute("DruidaREDIR");
		if (Redirec != null) {
			try {
				conectorParametroSesion("DruidaREDIR", Redirec, theManejador);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Selecciona un Objeto de navegación para las clases ON que se ejecuten.
	 */
	protected void setObjetoNavegacion(String cadena) throws Exception {
		// Names the business object that lanzarObjetoNegocio runs to build the shared navigation.
		Contexto.setstrObjetoNavegacion(cadena);
	}

	/**
	 * Instancia el objeto parser. Debe tener como parametro la ruta a la clase
	 * del parser
	 */
	protected void setParser(String par) {
		// Stores the parser class path in Contexto.
		Contexto.setTheParser(par);
	}

	protected void setPermisoDefecto(boolean permisoDefecto) {
		// Default permission passed to DruidaNavegador when the navigation object is built.
		Contexto.setbPermisoDefecto(permisoDefecto);
	}

	/**
	 * Activa el uso de redes de Petri
	 */
	protected void setPetri(String Valor) {
		// Switches Petri-net routing on; the argument is not used.
		Contexto.hayPetri(true);
	}

	protected void setPool(String modo) throws Exception {

	}

	/**
	 * Método para establecer Propiedad especial
	 */
	protected void setPropiedad(String Clave, String Valor) throws Exception {
		// Stores a plain key-value property in Contexto.
		Contexto.setPropiedad(Clave, Valor);
	}

	/**
	 * Método para establecer Propiedad especial de tipo DUAL: GRUPO-Clave
	 */
	protected void setPropiedad(String Grupo, String Clave, String Valor)
			throws Exception {
		// Stores a property under a group and a key in Contexto.
		Contexto.setPropiedad(Grupo, Clave, Valor);
	}

	/**
	 * Define el nombre del servlet.
	 */
	protected void setServlet(String nombre) {
		// The name is given to both Contexto and DruidaCache.
		Contexto.setServlet(nombre);
		DruidaCache.setServlet(nombre);
	}

	protected void setTrazas(String DesInt, String Valor) {
		// Passes the trace setting and its value to Contexto.
		Contexto.setTrazas(DesInt, Valor);
	}

	protected void traza(Object obj) throws Exception {

	}

}
