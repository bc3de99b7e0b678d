/*
 * Handles one request to the monitoring screen from its request parameters. It first runs any side
 * actions that were asked for: editing or deleting a DruidaLauncher entry, deleting a simulator
 * file or the trace file, flushing the trace buffer, and switching simulated-data recording and
 * playback. Each action adds a status text to sInfo. It then picks a screen by the ON parameter
 * (Druida, DruidaTrazas or DruidaPool) and hands the XML built by DruidaGestorTrazas to setXML.
 * Trace switches are kept in Contexto and in the HTTP session, so they outlive this request, and
 * rutaSimulador keeps simulator file names inside the simulador directory.
 */
package es.calteto.druida.util;

import es.calteto.druida.Contexto;
import es.calteto.druida.DruidaBase;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;

/**
 * Esta clase es la encargada de mostrar en pantalla los datos del pool y de las trazas
 */

public class DruidaMonitor extends DruidaBase{

	/**
	* Realiza la ejecucion de la pantalla
	 */

	public void ejecucion() throws Exception {

		String sesion = null;
		String version = null;
		String memoria = null;
		String propiedades = null;
		StringBuffer sInfo = new StringBuffer();

		// Stays localhost when there is no request; it is only used as the client address in the
		// trace marks written for the Druida screen.
		String ipCliente = "localhost";
		sesion = conectorParametro("DruidaTrazasSesion");
		version = conectorParametro("DruidaTrazasVersion");
		memoria = conectorParametro("DruidaTrazasMemoria");
		propiedades = conectorParametro("DruidaTrazasPropiedades");

		// --- necesitamos sacar el request porque es necesario para añadir la marca cuando se cambia el modo de trazas
		if (getRequest() != null){
			ipCliente = getRequest().getRemoteHost();
		}
		// ---- SE MODIFICA UNA ENTRADA DEL TXT DruidaLauncher
		if (conectorParametro("DruidaModificarLauncher") != null){
			// Each side action catches its own exception and stores the message in sInfo, so one
			// failing action does not stop the later ones or the screen that is shown at the end.
			try {

				// The position and new text come straight from request parameters, and the current
				// user is passed along with them.
				Marcador.modificarLauncher(conectorParametro("DruidaLauncherPosicion"),conectorParametro("DruidaLauncherTexto"),conectorUsuario());
				sInfo.append("Fichero de navegación DruidaLauncher modificado correctamente. ");
			}
			catch(Exception e){
				sInfo.append(e.getMessage()).append(": Error en la modificación de la entrada en el fichero DruidaLauncher. ");
			}
		}

		// ---- SE BORRA UNA ENTRADA DEL TXT DruidaLauncher
		if (conectorParametro("DruidaBorrarLauncher") != null){
			try {

				Marcador.borrarLauncher(conectorParametro("DruidaLauncherPosicion"),conectorUsuario());
				sInfo.append("Modificada correctamente la entrada en el fichero DruidaLauncher modificado. ");
			}
			catch(Exception e){
				sInfo.append(e.getMessage()).append(": Error en el borrado de la entrada en el fichero DruidaLauncher. ");
			}
		}

		// --- SE BORRA LOS TAPONES CON LOS QUE SE ACCEDEN A LOS DATOS SIMULADOS
		if( conectorParametro("DruidaNavegacionFichero") != null){
			try {

				// rutaSimulador runs before the delete, so a name that resolves outside simulador
				// throws and ends up as an error text in sInfo, with nothing deleted.
				Marcador.eliminarFicheroSimulador(rutaSimulador(conectorParametro("DruidaComboFichero")));
				sInfo.append("Fichero de navegación con acceso a datos simulados eliminado correctamente. ");
			}
			catch(Exception e){
				sInfo.append(e.getMessage()).append(": Error en el borrado del fichero de navegación con acceso a datos simulados. ");
			}
		}

		// ---- SE BORRA EL TXT DE TRAZAS
		if (conectorParametro("DruidaTrazasFichero") != null){
			try {

				Marcador.eliminar();
				sInfo.append("Fichero de trazas en caliente eliminado correctamente. ");
			}
			catch(Exception e){
				sInfo.append(e.getMessage()).append(": Error en el borrado del fichero de trazas en caliente. ");
			}
		}

		// ---- SE LIBERA EL BUFFER DE TRAZAS
		if (conectorParametro("DruidaTrazasFlush") != null){

			// Unlike the actions above, the flush has no try, so a failure here ends ejecucion. A
			// flush also suppresses the MUESTRA markers. Without a flush, only the first non-null
			// of sesion, version, memoria and propiedades counts; for example, version and memoria
			// together give only MUESTRA VERSION.
			Marcador.liberar();
			sInfo.append("Buffer de trazas en caliente liberado correctamente. ");
		}
		else if (sesion != null){
			sInfo.append("MUESTRA SESION");
		}
		else if (version != null){
			sInfo.append("MUESTRA VERSION");
		}
		else if (memoria != null){
			sInfo.append("MUESTRA MEMORIA");
		}
		else if (propiedades != null){
			sInfo.append("MUESTRA PROPIEDADES");
		}


		// ---- SE ACTIVAN O DESACTIVAN LAS NAVEGACIONES DE DATOS SIMULADOS
		if(conectorParametro("DruidaTrazasNavegacion") != null || conectorParametro("DruidaTrazasSimulacion") != null){

			// Either parameter alone enters this block, and the one that is absent or not exactly
			// S is switched off. For example, DruidaTrazasNavegacion=S on its own turns recording
			// on and simulation off.
			sInfo.append("Navegación con acceso a datos simulados: ");

			if(conectorParametro("DruidaTrazasNavegacion") != null && conectorParametro("DruidaTrazasNavegacion").equals("S")){

				Contexto.setTaponesGrabar(true,getRequest());
				sInfo.append("GRABANDO DATOS. ");

				// The user is stored only when Contexto holds none yet, so a later user who turns
				// recording on does not replace the first one.
				if (Contexto.getUsuarioTapones(getRequest())==null){
					if (getRequest() != null && conectorUsuario()!=null){
						Contexto.setUsuarioTapones(conectorUsuario());
					}
				}
			}
			else{

				Contexto.setTaponesGrabar(false,getRequest());
				sInfo.append("GRABACIÓN DESACTIVADA. ");
			}

			if(conectorParametro("DruidaTrazasSimulacion") != null && conectorParametro("DruidaTrazasSimulacion").equals("S")){

				Contexto.setTaponesEjecutar(true);
				sInfo.append("SIMULANDO DATOS. ");
			}
			else{

				Contexto.setTaponesEjecutar(false);
				sInfo.append("SIMULACIÓN DESACTIVADA. ");
			}
		}


		// ------- Accede al boton DRUIDA del menu
		if (conectorParametro("ON") != null && conectorParametro("ON").equals("Druida")){

				boolean desactivado = false;
				// Only the exact value SI blocks the screen; a missing property or any other value
				// leaves it open.
				if(Contexto.getPropiedadNoException("DESACTIVAR.MONITORTRAZAS") != null && Contexto.getPropiedadNoException("DESACTIVAR.MONITORTRAZAS").equals("SI")) desactivado = true;
				if (desactivado)
				{   // *** no tiene permisos para el monitor de trazas
					// The exception leaves ejecucion before setXML, so no screen is set for this
					// request.
					throw new Exception("No tiene permiso para ver la página solicitada");
				}

				// ------ Prepara la pantalla DRUIDA
				if (Contexto.getTrazasEnCalienteDesa()){
					// The marks before and after building the screen are added only while detail
					// tracing is on, and each is typed DES.
					Marca marca = new Marca(new Date(),getAl(),getRequest(),ipCliente,"SR","Druida","--","I","S","invocando pantalla Druida");
					marca.setTipoTraza("DES");
					Marcador.addMarca(marca);
				}
				setXML(DruidaGestorTrazas.invocaPantallaDruida(getRequest(),Contexto.getServlet()));

				if (Contexto.getTrazasEnCalienteDesa()){
					Marca marca = new Marca(new Date(),getAl(),getRequest(),ipCliente,"SR","Druida","--","I","S","invocando pantalla Druida OK");
					marca.setTipoTraza("DES");
					Marcador.addMarca(marca);
				}
		}

		// --- Accede al boton TRAZAS del menu
		else if (conectorParametro("ON") != null && conectorParametro("ON").equals("DruidaTrazas")){

			// --- Se muestran las trazas en caliente
			if (conectorParametro("DruidaMostrarTrazas")!= null){
				// The log is downloaded into memory, turned into a string with the platform
				// default charset, and parsed into the XML shown on screen.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				new BufferedOutputStream(out);
				DruidaGestorTrazas.download(out,"druida.log");
				setXML(Contexto.getParser().convierte(out.toString()));
			}
			else if (conectorParametro("DruidaMostrarNavegacion")!= null){
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				new BufferedOutputStream(out);
				// Here a bad file name makes rutaSimulador throw straight out of ejecucion,
				// whereas the delete action above catches it.
				DruidaGestorTrazas.download(out,rutaSimulador(conectorParametro("DruidaComboFichero")));
				setXML(Contexto.getParser().convierte(out.toString()));
			}
			else if (conectorParametro("DruidaTrazas") != null){

				if (conectorParametro("DruidaTrazas") != null){

					// With S, each sub-switch present is set (S turns it on, any other value turns
					// it off), and an absent parameter keeps its current value. N clears every
					// switch, and any other value only reports the global state.
					if (conectorParametro("DruidaTrazas").equals("S")){
						sInfo.append("Trazas en caliente: ");
						if (conectorParametro("activadas") != null && conectorParametro("activadas").equals("S")){
							// Only the architecture switch also turns on the global flag.
							// Enabling, say, only detail leaves the global flag as it was.
							Contexto.setTrazasEnCalienteArq(true);
							Contexto.setTrazasEnCaliente(true);
							sInfo.append("[ARQUITECTURA] ");
						}
						else if (conectorParametro("activadas") != null && !conectorParametro("activadas").equals("S")){
							Contexto.setTrazasEnCalienteArq(false);
						}
						if (conectorParametro("activadas_detalle") != null && conectorParametro("activadas_detalle").equals("S")){
							Contexto.setTrazasEnCalienteDesa(true);
							sInfo.append("[DETALLE] ");
						}
						else if (conectorParametro("activadas_detalle") != null && !conectorParametro("activadas_detalle").equals("S")){
							Contexto.setTrazasEnCalienteDesa(false);
						}
						// Unlike the other switches, the user filter has no keep-current case: an
						// absent DruidaTrazasUsuario turns it off.
						if (conectorParametro("DruidaTrazasUsuario") != null){
							Contexto.setTrazasEnCalienteUsuario(true,conectorParametro("DruidaTrazasUsuario"));
							// The label is added only if Contexto reports the filter as active
							// after the call.
							if (Contexto.getTrazasEnCalienteUsuario())
								sInfo.append(new StringBuffer("[USUARIO - ").append(conectorParametro("DruidaTrazasUsuario")).append("] ").toString());
						}
						else{
							Contexto.setTrazasEnCalienteUsuario(false,null);
						}
						if (conectorParametro("activadas_paginas") != null && conectorParametro("activadas_paginas").equals("S")){
							Contexto.setTrazasEnCalientePaginas(true);
							sInfo.append("[PÁGINAS] ");
						}
						else if (conectorParametro("activadas_paginas") != null && !conectorParametro("activadas_paginas").equals("S")){
							Contexto.setTrazasEnCalientePaginas(false);
						}
						if (conectorParametro("activadas_pesos") != null && conectorParametro("activadas_pesos").equals("S")){
							Contexto.setTrazasEnCalientePesos(true);
							sInfo.append("[PESOS] ");
						}
						else if (conectorParametro("activadas_pesos") != null && !conectorParametro("activadas_pesos").equals("S")){
							Contexto.setTrazasEnCalientePesos(false);
						}
						if (conectorParametro("activadas_desa") != null && conectorParametro("activadas_desa").equals("S")){
							Contexto.setTrazasEnCalienteDesaAplic(true);
							sInfo.append("[APLICACIÓN] ");
						}
						else if (conectorParametro("activadas_desa") != null && !conectorParametro("activadas_desa").equals("S")){
							Contexto.setTrazasEnCalienteDesaAplic(false);
						}
						if (conectorParametro("activadas_datos") != null && conectorParametro("activadas_datos").equals("S")){
							Contexto.setTrazasEnCalienteDat(true);
							sInfo.append("[NEGOCIO] ");
						}
						else if (conectorParametro("activadas_datos") != null && !conectorParametro("activadas_datos").equals("S")){
							Contexto.setTrazasEnCalienteDat(false);
						}
						if (conectorParametro("activadas_param") != null && conectorParametro("activadas_param").equals("S")){
							Contexto.setTrazasEnCalienteParam(true);
							sInfo.append("[PARÁMETROS ENTRADA] ");
						}
						else if (conectorParametro("activadas_param") != null && !conectorParametro("activadas_param").equals("S")){
							Contexto.setTrazasEnCalienteParam(false);
						}
						if (conectorParametro("activadas_pila") != null && conectorParametro("activadas_pila").equals("S")){
							Contexto.setTrazasEnCalientePila(true);
							sInfo.append("[PILA] ");
						}
						else if (conectorParametro("activadas_pila") != null && !conectorParametro("activadas_pila").equals("S")){
							Contexto.setTrazasEnCalientePila(false);
						}
						if (conectorParametro("activadas_redes") != null && conectorParametro("activadas_redes").equals("S")){
							Contexto.setTrazasEnCalienteNavegacion(true);
							sInfo.append("[REDES NAVEGACIÓN] ");
						}
						else if (conectorParametro("activadas_redes") != null && !conectorParametro("activadas_redes").equals("S")){
							Contexto.setTrazasEnCalienteNavegacion(false);
						}

						// The launcher, JavaScript and timing switches are stored as session
						// attributes with the value SI, so they apply to the current session only.
						// Turning timings off clears only the Contexto flag, and DR_TRAZAS_TIEMPOS
						// stays in the session.
						if (conectorParametro("activadas_launcher") != null && conectorParametro("activadas_launcher").equals("S")){

							if (getRequest().getSession() != null) conectorParametroSesion("DR_TRAZAS_LAUNCHER","SI");
							sInfo.append("[DRUIDALAUNCHER] ");
						}
						else if (conectorParametro("activadas_launcher") != null && !conectorParametro("activadas_launcher").equals("S")){

							if (getRequest().getSession() != null) getRequest().getSession().removeAttribute("DR_TRAZAS_LAUNCHER");
						}

						if (conectorParametro("activadas_tr_js") != null && conectorParametro("activadas_tr_js").equals("S")){

							if (getRequest().getSession() != null) getRequest().getSession().setAttribute("DR_TRAZAS_JS","SI");
							sInfo.append("[JAVASCRIPT] ");
						}
						else if (conectorParametro("activadas_tr_js") != null && !conectorParametro("activadas_tr_js").equals("S")){

							if (getRequest().getSession() != null) getRequest().getSession().removeAttribute("DR_TRAZAS_JS");
						}

						if (conectorParametro("activadas_tr_tiempos") != null && conectorParametro("activadas_tr_tiempos").equals("S")){

							if (getRequest().getSession() != null) getRequest().getSession().setAttribute("DR_TRAZAS_TIEMPOS","SI");
							Contexto.setTrazasEnCalienteTiempos(true);
							sInfo.append("[TIEMPOS] ");
						}
						else if (conectorParametro("activadas_tr_tiempos") != null && !conectorParametro("activadas_tr_tiempos").equals("S")){

							Contexto.setTrazasEnCalienteTiempos(false);
						}

						// Appended even when no switch was turned on; DruidaTrazas=S on its own
						// gives "Trazas en caliente:  ACTIVADAS.".
						sInfo.append(" ACTIVADAS.");

						if (conectorParametro("DruidaTrazasLineas") != null){

							int numeroLineas = 0;
							try{
								// A non-numeric or zero value leaves the buffer size unchanged.
								// For example, 500 calls Marcador.numMarcas(500), while abc
								// becomes 0 and nothing happens.
								numeroLineas = Integer.parseInt(conectorParametro("DruidaTrazasLineas"));
							}
							catch(Exception excp){
								numeroLineas = 0;
							}
							if (numeroLineas != 0) Marcador.numMarcas(numeroLineas);
						}
					}
					else if (conectorParametro("DruidaTrazas").equals("N")){
						// Clears every Contexto switch that the S branch can set, plus the
						// JavaScript and launcher session attributes.
						Contexto.setTrazasEnCaliente(false);
						Contexto.setTrazasEnCalienteArq(false);
						Contexto.setTrazasEnCalienteDesaAplic(false);
						Contexto.setTrazasEnCalienteDesa(false);
						Contexto.setTrazasEnCalienteNavegacion(false);
						Contexto.setTrazasEnCalienteDat(false);
						Contexto.setTrazasEnCalienteParam(false);
						Contexto.setTrazasEnCalientePila(false);
						Contexto.setTrazasEnCalientePaginas(false);
						Contexto.setTrazasEnCalientePesos(false);
						Contexto.setTrazasEnCalienteTiempos(false);
						Contexto.setTrazasEnCalienteUsuario(false,null);
						if (getRequest().getSession() != null)
						 getRequest().getSession().removeAttribute("DR_TRAZAS_JS");
						if (getRequest().getSession() != null)
							getRequest().getSession().removeAttribute("DR_TRAZAS_LAUNCHER");
						sInfo.append(" DESACTIVADAS.");
					}
					else{
						if (Contexto.getTrazasEnCaliente())	sInfo.append(" ACTIVADAS.");
						else sInfo.append(" DESACTIVADAS.");
					}
				}

				// sInfo also carries the messages of the side actions run earlier in this request.
				setXML(DruidaGestorTrazas.invocaPantallaTrazas(sInfo.toString(),getRequest(),Contexto.getServlet()));
			}
			else
				setXML(DruidaGestorTrazas.invocaPantallaTrazas(sInfo.toString(),getRequest(),Contexto.getServlet()));
		}
		else if (conectorParametro("ON") != null && conectorParametro("ON").equals("DruidaPool")){
			// pool and pElemento are passed through exactly as received, null included.
			setXML(DruidaGestorTrazas.invocaPantallaPool(conectorParametro("pool"),conectorParametro("pElemento")));
		}
	}

	public void inicio() throws Exception
	{
		setParsear();
	}

	/**
	 * Returns the relative path simulador/name and throws for any name whose canonical form,
	 * resolved against the working directory, falls outside simulador. For example, a/b.txt gives
	 * simulador/a/b.txt on Unix, while ../x or a/../../x throws.
	 */
	private String rutaSimulador(String p_nombre) throws Exception
	{
		// String.valueOf turns a null parameter into the text null, so a missing name becomes a
		// file called null instead of a NullPointerException.
		String nombre = String.valueOf(p_nombre);
		File base = new File("simulador");
		String rutaBase = base.getCanonicalPath();
		String rutaFichero = new File(base, nombre).getCanonicalPath();
		// Appending the separator makes an empty name (which resolves to simulador itself) and
		// siblings such as simulador2 fail the check.
		if (!rutaFichero.startsWith(rutaBase + File.separator)){
			throw new Exception("Fichero de navegación no válido");
		}
		// The path returned is the relative one, not the canonical one, so callers resolve it
		// against the same working directory.
		return new StringBuffer("simulador").append(File.separator).append(nombre).toString();
	}

}
