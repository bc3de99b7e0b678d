package es.calteto.druida.util;

import es.calteto.druida.Contexto;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;

/** Objecto para controlar los eventos y volcar datos a un fichero log.
 *
 * @param path Path en el que se almacena el fichero log. Este debe ser 
 * la cadena del PATH real.
 * @param request Servlet de donde se podran recoger los atributos.
 *
 */
public class guardian { 

    private  HttpServletRequest request = null;
    private String path = "";

   /**
    * path is the directory holding the .trz trace files, one file per remote host or user.
    */
   public guardian(String path,HttpServletRequest request) {  
	  	 this.request = request;
	  	 this.path = path;
   }

   private static String dameFecha(){
	String strDate="";
	// hh is the 12-hour clock and the pattern has no AM/PM field. G adds the era text.
	SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd G 'at' hh:mm:ss.SSS");
	Date date = new Date();	
	return df.format(date);
   }

  /**
  * Vuelca al fichero de traza del host remoto el error, el objeto de negocio
  * y los parametros de la peticion.
  *
  * @param ex Error producido.
  * @param obj Objeto de negocio.
  *
  */
   public void lanzaGuardian(Exception ex, String obj) throws Exception {
		FileOutputStream fLog;
		StringBuffer sMsgTraza;

		String host = request==null?"":request.getRemoteHost();

		try{

			// true opens the file in append mode, so traces accumulate across calls. The file name
			// comes from the remote host.
			fLog = new FileOutputStream(path  + "/" + host + ".trz",true);

   			sMsgTraza = new StringBuffer("// ERROR /////////////////////////////////////////////////////\r\n");

			sMsgTraza.append("FECHA Y HORA: ").append(new Date().toString()).append("\r\n");

			sMsgTraza.append("\r\nERROR ENCONTRADO:\r\n");
			sMsgTraza.append("----------------\r\n");

			// getBytes uses the platform default charset.
			fLog.write(sMsgTraza.toString().getBytes());

		// The stack trace goes into the same file, between the header and the parameter block.
		ex.printStackTrace(new PrintStream(fLog));


			// Objeto
            sMsgTraza = new StringBuffer("+++++++++++++++++++++++++++++++++++++\r\n");
			sMsgTraza.append("OBJETO DE NEGOCIO: ").append(obj).append("\r\n");
			sMsgTraza.append("+++++++++++++++++++++++++++++++++++++\r\n");

			//Parametros
			sMsgTraza.append("*************************************\r\n");
			sMsgTraza.append("PAR\u00c1METROS:\r\n");
			sMsgTraza.append("----------\r\n");
			Enumeration values = request==null?null:request.getParameterNames();

			while(values!=null && values.hasMoreElements()){
	   			String param = (String)values.nextElement();
				// getParameter returns only the first value of a multi-valued parameter.
				String value = (String)request.getParameter(param);
				sMsgTraza.append(param).append(" = ").append(value).append("\r\n");
			}
			sMsgTraza.append("*************************************\r\n");

			sMsgTraza.append("\r\n");

	    	fLog.write(sMsgTraza.toString().getBytes());

            fLog.close();

        }
		catch(Exception e) {
            throw e;
        }
   }

   /*
	* Guarda en un fichero un objeto.
	*
	*/

   public void lanzaTraza(String traza,Object info) throws Exception {
		FileOutputStream fLog;
		String strInfo= "";

		try{
			// Obtener el nombre del fichero
			String host = request==null?"":request.getRemoteUser();
			fLog = new FileOutputStream(path  + "/" + host + ".trz",true);
			// Objeto
			strInfo = traza + ": " +dameFecha() + "\u00b7\u00b7" + info.toString() + "\u00b7\u00b7" + "\n";
			fLog.write(strInfo.getBytes());
			fLog.close();
        }
		catch(Exception e) {
            throw e;
        }
   }


   /*
	* Guarda en un fichero un objeto.
	*
	*/
   public void lanzaTraza(String traza,String obj,Document datos) throws Exception {
		FileOutputStream fLog;
		String strInfo= "";

			// Obtener el nombre del fichero
			String host = request==null?"":request.getRemoteUser();
			fLog = new FileOutputStream(path  + "/" + host + ".trz",true);

			// Objeto
			strInfo = traza + ": " +dameFecha() + "\u00b7\u00b7" + obj + "\u00b7\u00b7" + "\n";

			fLog.write(strInfo.getBytes());

			//Control de datos.
			Contexto.getParser().imprimirDocumento(datos,fLog);

			fLog.close();
   }

   /**
	* Compone una traza para pintar en la web.
	*
	* @param vTraza Vector de información a mostrar.
	*
	* @return StringBuffer con la traza.
	*/
    public static StringBuffer pintaTrazaWeb(Vector vTraza) throws Exception {
        StringBuffer sbTraza = new StringBuffer();

        for(int i=0;i<vTraza.size();i++) {
            sbTraza.append("<!-- ").append((String)vTraza.elementAt(i)).append(" -->\r\n");
	}

        return sbTraza;
    }

   /*
	* Compone una traza para los mensajes web.
	*
	* @param obj información a mostrar.
	*
	* @return String con la traza.
	*/
   public static String trazaWeb(Object obj) {
		String strMsg = new String();
		//Obtengo la fecha actual.
		strMsg = dameFecha();
		//Obtengo el mensaje y lo compongo.
		strMsg += "\u00b7\u00b7" + obj.toString() + "\u00b7\u00b7";
		return strMsg;
   }
}
