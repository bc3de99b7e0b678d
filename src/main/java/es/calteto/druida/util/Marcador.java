package es.calteto.druida.util;

import es.calteto.druida.Contexto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Marcador {
	

	//traza EN CALIENTE mediante fichero.
	private static ArrayList vTrzs; //vector de trazas
	private static ArrayList vKeys; //vector de claves de cada traza
	private static String path = null;
	public static final String fichTrazas = "druida.log";
	public static final String fichSimulador = "simulador";
	private static int iTamTrz = 100; 
	private static boolean bLiberar = false;


// Interfaz	
	public static synchronized void addMarca(Marca marca) throws Exception{
		
		// sKey is always empty, so vKeys only grows in step with vTrzs and holds no real key.
		String sKey = "";
	
		// The buffers are created lazily here and also in vaciar, because vaciar sets vTrzs to
		// null after every flush.
		if ( vTrzs==null ){
			vTrzs = new ArrayList();
			vKeys = new ArrayList();
		}
		
		try {
		    // A mark is kept if it is not a hot trace ("N") or if its trace type matches an
		    // enabled hot-trace category. The user filter below can still turn it off.
		    boolean tratar = false;
		        
		    // Modo debug desactivado 
		    if (marca.getEsMarca().equals("N")){
		            tratar = true;
		    }
		    
		    // Modo debug activo -> chequear tipos de traza debug seleccionados
		    if (Contexto.getTrazasEnCalienteArq() && marca.getTipoTraza().equals("ARQ")){
		        tratar = true;  
		    }else if (Contexto.getTrazasEnCalienteDesa() && marca.getTipoTraza().equals("DES")){
		        tratar = true;  
		    }else if (Contexto.getTrazasEnCalienteDesaAplic() && marca.getTipoTraza().equals("APL")){
		            tratar = true;  
		    }else if (Contexto.getTrazasEnCalienteDat() && marca.getTipoTraza().equals("DAT")){
		            tratar = true;
		    }else if (Contexto.getTrazasEnCalienteParam() && marca.getTipoTraza().equals("PAR")){
		        tratar = true;  
		    }else if (Contexto.getTrazasEnCalientePila() && marca.getTipoTraza().equals("PIL")){
            tratar = true;  
	        }else if (Contexto.getTrazasEnCalientePaginas() && marca.getTipoTraza().equals("PAG")){
	            tratar = true;  
	        }else if (Contexto.getTrazasEnCalientePesos() && marca.getTipoTraza().equals("PES")){
	            tratar = true;  
	        }else if (Contexto.getTrazasEnCalienteTiempos() && marca.getTipoTraza().equals("TIE")){
	            tratar = true;  
	        }else if (Contexto.getTrazasEnCalienteNavegacion() && marca.getTipoTraza().equals("NAV")){
	            tratar = true;  
	        }
	 
	        /* Chequear usuario */
	        if (Contexto.getTrazasEnCalienteUsuario() && marca.getRequest() != null && marca.getRequest().getRemoteUser() != null
                && marca.getRequest().getRemoteUser().trim().length() > 0){
	            // Solo se filtran por usuario las marcas que no son de datos ni de pila
	            if (!marca.getEsMarca().equals("N") && !marca.getTipoTraza().equals("DAT") && !marca.getTipoTraza().equals("PIL")){
	                // With the user filter on, ARQ/DES/APL/etc. marks from any other remote user
	                // are dropped. Non-hot marks and DAT/PIL marks always pass.
	                if (!marca.getRequest().getRemoteUser().equals(Contexto.getTrazasEnCalienteUsuarioNombre())){
	                    tratar = false;
	                }
	            }
	        }
	        if (tratar == false)
	            return;
			
			// The log directory is read once and cached. Later changes to the HOT/LOGS property
			// have no effect until the class is reloaded.
			if (path == null)
				path = Contexto.getPropiedad("HOT", "LOGS");
		
			if (tratar) {
				vTrzs.add(marca);
				vKeys.add(sKey);
			}
		
		}
		catch(Exception ex){
			// Any failure while filtering silently drops the mark. Only errors from writing the
			// file reach the caller.
			return;
		}
		try{
			vaciar(marca);
		}
		catch(Exception e){
			throw e;
		}
	}
	
// Implementación	
	/**
	 * Vuelca el vector de trazas al fichero de trazas cuando se llena, cuando la marca
	 * no es de traza en caliente o cuando se ha pedido liberar.
	 * Si existe la propiedad GUI se escriben los valores traducidos.
	 * @param marca
	 * @throws Exception
	 */
	private static synchronized void vaciar(Marca marca) throws Exception
	{
		 if(vTrzs == null)
			 vTrzs= new ArrayList();

		// A flush runs when the buffer reaches iTamTrz entries, when the mark is not a hot trace
		// (esMarca "N"), or when liberar() was called. Otherwise the mark waits in vTrzs and
		// nothing is written.
		if ( vTrzs.size() >= iTamTrz || marca.getEsMarca().equals("N") || bLiberar ){
		
			int i = 0;
			boolean esVersionBasta = true;
			/* Con propiedad GUI se escriben los valores traducidos */
			try{
				
				// Any non-empty XML/GUI property switches output to the translated getters. A
				// missing property keeps the raw codes.
				if (Contexto.getPropiedad("XML", "GUI").length()!=0)
					esVersionBasta = false;
			}
			catch (Exception e){}
			
			int size = 0;
			String sUsr;
			String sAle;
			// The file is opened in append mode, so earlier flushes are kept. Each mark becomes
			// one <T .../> line ending in CRLF.
			FileOutputStream fos = new FileOutputStream(path + "/" + fichTrazas, true);
			
			size = vTrzs.size();
			for ( i = 0; i<size; i++) {
				Marca pur = (Marca) vTrzs.get(i);
				sUsr = pur.getUsuario();
				sAle = pur.getAleatorio();
				StringBuffer s2 = new StringBuffer("");
				StringBuffer s3 = new StringBuffer("");
				s2.append("<T ");
		
				String sFHT = pur.getFechayHoraTotal();
				if (sFHT!=null && sFHT.length()>0)
					s2.append("a=\"").append(sFHT).append("\" ");
				String sTiT;
				if (esVersionBasta)
					sTiT = pur.getTipoTraza();
				else
					sTiT = pur.getTipoTrazaTraducido();
				if (sTiT!=null && sTiT.length()>0)
					s2.append("b=\"").append(sTiT).append("\" ");
				String sFYH = pur.getStrFechaYHora();
				if (sFYH!=null && sFYH.length()>0)
					s2.append(sFYH);
				String sU = sUsr;
				if (sU!=null && sU.length()>0)
					s2.append("e=\"").append(atributo(sU)).append("\" ");
				String sA = sAle;
				if (sA!=null && sA.length()>0)
					s2.append("f=\"").append(sA).append("\" ");
				/* Usuario remoto */
				if (pur.getRequest()!=null)
				{
					// Unlike the other attributes, g is written even when the remote user is null,
					// giving g="null".
					s2.append("g=\"").append(atributo(String.valueOf(pur.getRequest().getRemoteUser()))).append("\" ");
				}
				String sTO;
				if (esVersionBasta)
					sTO = pur.getTipoObjeto();
				else
					sTO = pur.getTipoObjetoTraducido();
				if (sTO!=null && sTO.length()>0)
					s2.append("h=\"").append(sTO).append("\" ");
				String sTN;
				if (esVersionBasta)
					sTN = pur.getTipoNegocio();
				else
					sTN = pur.getTipoNegocioTraducido();
				if (sTN!=null && sTN.length()>0)
					s2.append("i=\"").append(sTN).append("\" ");
				String sOA = pur.getObjetoAfectado();
				if (sOA!=null && sOA.length()>0)
					s2.append("j=\"").append(atributo(sOA)).append("\" ");
				String sTS;
				if (esVersionBasta)
					sTS = pur.getTipoSecuencia();
				else
					sTS = pur.getTipoSecuenciaTraducido();
				if (sTS!=null && sTS.length()>0)
					s2.append("k=\"").append(sTS).append("\" ");
				String sEMr;
				if (esVersionBasta)
					sEMr = pur.getEsMarca();
				else
					sEMr = pur.getEsMarcaTraducido();
				if (sEMr!=null && sEMr.length()>0)
					s2.append("l=\"").append(sEMr).append("\" ");
					// Parámetros de la traza
					String sP = pur.getParametros();
					if (sP!=null && sP.length()>0)
						s2.append("m=\"").append(atributo(sP)).append("\" ");
				
				// Datos de la excepción.
				s2.append(">");
				String sLE = pur.getLiteralExcepcion();
				if (sLE!=null && sLE.length()>0)
					s2.append("<![CDATA[").append(sLE).append("]]>");
				s2.append("</T>");
				s2.append("\r\n");
				// getBytes() uses the platform default charset.
				fos.write(s2.toString().getBytes());
			}
			fos.flush();
			fos.close();
			fos = null;
		}
		else
			return;

		// After a flush the buffer is set to null, not cleared. addMarca recreates it on the next
		// call, but getTablaMarcas returns null until then.
		vTrzs = null;

		bLiberar = false;
	}	
	
	/**
	 * Escapa el texto de una marca para escribirlo como valor de atributo XML.
	 */
	private static String atributo(String texto) {
		return texto.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	public static void imprimirMarcas(){
	}
	
	/**
	 * Borra el fichero de trazas y vacía el vector de trazas.
	 * Lanza una excepción si el fichero no se ha podido borrar.
	 */
	public static synchronized void eliminar() throws Exception
	{
			if (path == null)
				path = Contexto.getPropiedad("HOT", "LOGS");
	
			File fT = new File(path + "/" + fichTrazas);
			// The buffer is reset before the delete, so pending marks are lost even if the file
			// cannot be deleted.
			vTrzs= null;
			vTrzs= new ArrayList();
					
			if (!fT.delete())
				throw new Exception("El fichero de trazas no se ha podido borrar correctamente. Puede que esté en uso.");
			
			fT = null;
	}	
	
	/* nombre de fichero de salvado de simulador */
	public static synchronized void eliminarFicheroSimulador(String nombre) throws Exception
	{
			if (path == null)
				path = Contexto.getPropiedad("HOT", "LOGS");
	
			File fT = new File(path + File.separator + nombre);
			// The name comes from the caller, so the path is checked to be inside the log
			// directory before deleting.
			comprobarRuta(path, fT.getPath());
			
			if (!fT.delete())
				throw new Exception("El fichero de navegación con acceso a datos simulados no se ha podido borrar correctamente. Puede que esté en uso.");
			
			fT = null;
	}	
	
	/**
	 * Comprueba que la ruta indicada queda dentro del directorio base.
	 */
	private static void comprobarRuta(String base, String ruta) throws Exception
	{
		// Both paths are canonicalised so "..", symlinks and duplicate separators cannot escape
		// the base. The trailing separator keeps "/logs2" from matching the base "/logs".
		String sBase = new File(base + File.separator).getCanonicalPath();
		String sRuta = new File(ruta).getCanonicalPath();
		if (!sBase.endsWith(File.separator))
			sBase += File.separator;
		if (!sRuta.startsWith(sBase))
			throw new Exception("El fichero " + ruta + " no está en el directorio de trazas.");
	}
	
	public static ArrayList getTablaKeys()
	{
		return vKeys;
		
	}
	public static ArrayList getTablaMarcas()
	{
		return vTrzs;
		
	}
	
	public static int numMarcas()
	{
		return iTamTrz;
		
	}
	
	/**
	 * Sets the flush threshold. A value of 0 or less makes every mark flush at once.
	 */
	public static void numMarcas(int i)
	{
		iTamTrz = i;
		
	}

	/**
	 * The flag is consumed by the next flush. It only takes effect when another mark is added.
	 */
	public static void liberar()
	{
		bLiberar = true;
		
	}

	
	/**
	 * Borra en el fichero launcher la linea correspondiente
	 * @param idFrame
	 * @param fichero
	 * @throws Exception
	 */
	public static synchronized void borrarLauncher(String idFrame, String fichero) throws Exception
	{
		
		String nombreAux = null;
		String linea = null;
		int indice = 0;
		BufferedReader in = null;

		/* Cargo el propio fichero fichero.launcher */
		String sNombre = fichero;
	
		/* Nombre del fichero */
		String sDirLogs = Contexto.getPropiedad("HOT", "LOGS");
		// The file is rewritten through a ".copia" rename. The original name is recreated from the
		// copy, leaving out line number idFrame, counted from 0.
		nombreAux = sDirLogs + File.separator + sNombre + ".launcher";
		comprobarRuta(sDirLogs, nombreAux);
		File f = new File(nombreAux);
		/* Lo renombro para poder trabajar */
		if (f != null && f.exists()){
			/* Tomo el nodo a consultar */
			int iNum = new Integer(idFrame).intValue();
			
			if (!f.renameTo(new File(nombreAux + ".copia")))
				throw new Exception("No se ha podido renombrar correctamente el fichero "+sNombre + ".launcher");
			
			f = new File(nombreAux + ".copia");
			File fFich2 = new File(nombreAux);

			// idFrame must parse as an int. It is parsed before the rename, so a bad value leaves
			// the original file in place.
			int iCont = 0;
			FileInputStream fif = new FileInputStream(f);
			FileOutputStream fof = new FileOutputStream(nombreAux, true);
			String salida = null;
			in = new BufferedReader(new InputStreamReader(fif));
			while ((linea = in.readLine())!=null){
				
				salida = linea;
								
				if (!(iCont == iNum)){

					salida+="\r\n";
					// Every line is rewritten with CRLF, whatever ending it had before.
					fof.write(salida.getBytes());
				}
				
				iCont++;
			}
			in.close();
			fof.close();
			
			/* Ya no me hace falta el fichero. */
			f.delete();
		}
			
	}	

	/**
	 * Sustituye en el fichero launcher el texto del enlace de la linea correspondiente
	 * @param idFrame
	 * @param nombre
	 * @param fichero
	 * @throws Exception
	 */
	public static synchronized void modificarLauncher(String idFrame, String nombre, String fichero) throws Exception
	{
		
		String nombreAux = null;
		String linea = null;
		int indice = 0;
		BufferedReader in = null;

		/* Cargo el propio fichero fichero.launcher */
		String sNombre = fichero;
	
		/* Nombre del fichero */
		String sDirLogs = Contexto.getPropiedad("HOT", "LOGS");
		// Same rename-and-copy scheme as borrarLauncher, but the target line is kept with its link
		// text replaced.
		nombreAux = sDirLogs + File.separator + sNombre + ".launcher";
		comprobarRuta(sDirLogs, nombreAux);
		File f = new File(nombreAux);
		
		/* Lo renombro para poder trabajar */
		if (f != null && f.exists()){
		
			if (!f.renameTo(new File(nombreAux + ".copia")))
				throw new Exception("No se ha podido renombrar correctamente el fichero "+sNombre + ".launcher");
					
			f = new File(nombreAux + ".copia");
			File fFich2 = new File(nombreAux);

			/* Tomo el nodo a consultar */
			int iNum = new Integer(idFrame).intValue();
			int iCont = 0;
			FileInputStream fif = new FileInputStream(f);
			FileOutputStream fof = new FileOutputStream(nombreAux, true);
			String salida = null;
			in = new BufferedReader(new InputStreamReader(fif));
			while ((linea = in.readLine())!=null){
				
				salida = linea;
								
				if (iCont == iNum){
					
					//sustituyo una cadena por otra
					String aux = linea.substring(linea.indexOf(">") + 1, linea.indexOf("</A>"));
					String cambio = DruidaUtils.drd30_Reemplazar(salida,aux,nombre);
					salida = cambio;
				}
				salida+="\r\n";
				fof.write(salida.getBytes());
				
				iCont++;
			}
			in.close();
			fof.close();
			
			/* Ya no me hace falta el fichero. */
			f.delete();
		}
			
	}	
}
