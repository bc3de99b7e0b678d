package es.calteto.druida.util;

import es.calteto.druida.Contexto;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * En esta clase se incluyen:
 * <OL>
 * <LI> M&eacute;todos de fecha, clave...etc para componer los registros de traza.</LI>
 * <LI> Atributos constantes que definen las distintas aplicaciones que emplean los m&oacute;dulos de
 * aplicaci&oacute;n, u otras entidades (druida 2000) que requieren el uso del trazador.
 * Se utiliza que defina el "emisor" de las trazas.</LI>
 * <LI> El m&eacute;todo s&iacute;ncrono que graba las trazas.</LI>
 * </OL>
 * 
 */
public class trazador {
	/**
	 * Two-letter codes written in the emitter field of a trace record. The OBJETO_ codes name the
	 * module that emits, and the NEGOCIO_ codes name the business back end.
	 */
	public static final String OBJETO_PRESENTACION = "OP";
	public static final String OBJETO_NEGOCIO = "ON";
	public static final String OBJETO_SERVLET = "SR";
	public static final String OBJETO_SERVLET_GRAF = "GR";
	public static final String OBJETO_CONTEXTO = "CT";
	public static final String OBJETO_DRBASE = "BA";
	public static final String OBJETO_DOM = "DO";
	public static final String OBJETO_CANAL = "CN";
	public static final String OBJETO_PAGINADO = "PG";
		
	public static final String NEGOCIO_NA = "NA";
	public static final String NEGOCIO_SERVICIO_NA = "SN";
	public static final String NEGOCIO_PLSQL = "PL";
	public static final String NEGOCIO_LDAP = "LD";
	public static final String NEGOCIO_LDAP_CORPORATIVO = "LC";
	public static final String NEGOCIO_LDAP_COL = "LL";
	public static final String NEGOCIO_JDBC = "JD";
	public static final String NEGOCIO_TUXEDO = "TX";
	public static final String NEGOCIO_OCS = "OC";
	public static final String NEGOCIO_EXCALIBUR = "EX";
	public static final String NEGOCIO_EJB = "EJ";
	public static final String NEGOCIO_TAPON = "TA";
	public static final String NEGOCIO_SBUILDER = "SB";
	public static final String NEGOCIO_RPC = "RP";
	public static final String NEGOCIO_SOAP = "SO";
	public static final String NEGOCIO_MAIL = "JM";
	public static final String NEGOCIO_MGU = "MG";
	public static final String NEGOCIO_XML = "XM";
	public static final String NEGOCIO_CVS = "CV";
	public static final String NEGOCIO_CICS = "CI";
	public static final String NEGOCIO_TOL = "TO";
	public static final String NEGOCIO_DRUIDATRANSACTION = "DT";
	public static final String NEGOCIO_MLN = "ML";
	public static final String NEGOCIO_MQ = "MQ";
	public static final String NEGOCIO_RBDP = "RB";

	private static String path;
	private static String fichTrazas;

	/**
	 * Returns "dd/MM/yyyy#hh:mm:ss#", which fills the first two '#'-separated fields of a record.
	 * hh is the 12-hour field and no AM/PM marker is written.
	 */
	public static String dameFecha(){
		
		String strHoy = "";
		Date d=new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy'#'hh:mm:ss'#'");
		strHoy = sdf.format(d);
		return strHoy;
	}

	public static String dameKey(){

		String strKey = "";
		return strKey;
	}

	/**
	 * Graba s&iacute;ncronamente una l&iacute;nea de traza en el fichero de trazas en caliente,
	 * s&oacute;lo si las trazas en caliente est&aacute;n activadas y <CODE>indTraza</CODE> es "S".
	 * 
	 * @param req petici&oacute;n de la que se toma el host remoto
	 * @param objeto objeto que emite la traza. Se puede utilizar alguna de las
	 * constantes definidas para m&aacute;s legibilidad.
	 * @param metodo metodo dentro del objeto (por ejemplo <B>ApplicationServlet.doPost</B>)
	 * @param estado indica si es el <B><I>inicio</I></B> del metodo, el <B>fin</B>, o un punto intermedio
	 * @param ex la excepci&oacute;n que se registra
	 * @param tipoTraza tipo de traza
	 * @param indTraza indicador de grabaci&oacute;n; s&oacute;lo se graba con "S"
	 * @param datos datos adicionales de la traza
	 * @param trz marcador
	 */
	public static void lanzaTrazador(HttpServletRequest req, String objeto, String metodo, String estado, Exception ex, String tipoTraza, String indTraza, String datos, Marcador trz) throws Exception {
			// If hot tracing is off, or checking it throws, the method returns without writing
			// anything.
			try{
			    if (!Contexto.getTrazasEnCaliente()) return;
			    path = "/var/opt/desa/d3desa/tmp/";
			    fichTrazas = "encaliente";
			}catch(Exception e){
				return;
			}
			    
			// req must not be null, because its remote host is read before any other check.
			String servidor = req.getRemoteHost();
			FileOutputStream f=null;
			StringBuffer grupo=null;
			
			try{
                // The file is opened in append mode before indTraza is checked, so it is created
                // even when nothing is written.
                f = new FileOutputStream(path+"/"+fichTrazas+".trz",true);
				grupo = new StringBuffer();
				// Record layout:
				// date#time#host#object#state#method#type#indicator#data#exception#, ended by
				// CRLF. The exception field is left empty when ex is null.
				if(indTraza.equals("S")){
				
					grupo.append(dameFecha());
					grupo.append(servidor).append("#");
					grupo.append(objeto).append("#");
					grupo.append(estado).append("#");
					grupo.append(metodo).append("#");
					grupo.append(tipoTraza).append("#");
					grupo.append(indTraza).append("#");
					grupo.append(datos).append("#");
					grupo.append(ex != null ? ex.toString() : "").append("#");
                    grupo.append("\r\n");
					
					// getBytes uses the platform default charset.
					f.write(grupo.toString().getBytes());
				}

			}catch(Exception e){
				throw e;
			}finally{
				// A failure while closing is ignored, so it cannot hide an exception thrown during
				// the write.
				if(f!=null){
					try{
						f.close();
					}catch(Exception e){
						// se ignora el fallo al cerrar
					}
				}
			}
			return;
	}
	
}
