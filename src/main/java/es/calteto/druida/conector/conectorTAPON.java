/*
 * Returns a fixed, preconfigured XML element in place of a real service call, deep-copied into the
 * caller's document. When the properties name an output file, the same element is also flattened
 * to delimited text and appended to that file. The input and output field lists are read but only
 * stored.
 */
package es.calteto.druida.conector;

import es.calteto.druida.Contexto;
import es.calteto.druida.base.ConectorBase;
import es.calteto.druida.dom.DOMManager;

import java.io.FileOutputStream;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class conectorTAPON implements ConectorBase{
    
    private String NombreServicio="";
    private Vector CamposEntrada,CamposSalida,
                   Total;
    private Vector CamposTrama;   
 
    /** Creates a new instance of conectorTAPON */
    public conectorTAPON(){
        
    }
    
    public Object LanzaServicio(Propiedades objTAPON, Vector ve,Document doc,Vector vTramas,String codAleatorio,boolean swIndice,boolean swCache,HttpServletRequest peticion) throws Exception{ 
      // Nombre del servicio:
      NombreServicio=objTAPON.getNombreServicio();
      
      //Datos de entrada:
      CamposEntrada=new Vector();
      CamposEntrada=objTAPON.getCamposEntrada();
    
      //Datos de salida:
      CamposSalida=new Vector();
      CamposSalida=objTAPON.getCamposSalida();
  
      Element theElement;
      // importNode leaves the template in objTAPON untouched, so each call gets its own copy owned
      // by doc.
      theElement = (Element) doc.importNode(objTAPON.getTapon(), true);
      
      if (objTAPON.getGeneraFichero()!=null) generaDatosFichero(objTAPON,theElement,doc);

      return theElement;
    }

    private void generaDatosFichero(Propiedades objTAPON,Element elemento,Document doc) throws Exception {
    	String strSeparadorItem = null;
    	Object objereferenciada = null;
    	Element elePadre = elemento;
    	String strRSPadre = objTAPON.getNombreRSPadre();
    	
       		
    	String strInformeFic = "";
    	if (strSeparadorItem==null) {
      		// Every FICHERO element in doc is read and the last one wins. Its separador value TAB
      		// becomes a tab, and an absent attribute comes back from DOM as an empty string, which
      		// falls back to a comma.
      		NodeList nlsItem = doc.getElementsByTagName("FICHERO");
      		int ilsItem = nlsItem.getLength();
      		for (int i=0; i<ilsItem; i++) {
      			strSeparadorItem = ((Element)nlsItem.item(i)).getAttribute("separador");
      			if (strSeparadorItem!=null) {
      				if (strSeparadorItem.equals("TAB")) {
      					strSeparadorItem = "\t";
      				}
      			}
      		}
      		if (strSeparadorItem==null || strSeparadorItem.length()==0) strSeparadorItem = ",";
      	}
    	// Rows are built from the copied element under the parent rowset name, ending each line
    	// with CRLF and separating items with the chosen separator.
    	strInformeFic = DOMManager.buscarParaFichero(strInformeFic,strRSPadre,"ninguno",false,elePadre,"","\r\n",strSeparadorItem);

    	
    	
       	// Append mode adds to an existing file rather than replacing it; getBytes uses the
       	// platform default charset.
       	FileOutputStream flout = new FileOutputStream(Contexto.getPropiedad("TMP","UPLOAD")+"/"+objTAPON.getGeneraFichero(), true);
    	flout.write(strInformeFic.getBytes());
    	flout.flush();
    	flout.close();
    }
    
    // IMPLEMENTACIÓN DE LA INTERFAZ   
    public String getIndice()
    {
        return "";
    }
    public Vector getVectorTramado() throws Exception
    {
        return this.CamposTrama;
    }
    /**
     * The stub never pages: one call returns all of its data.
     */
    public boolean hayMas()
    {
    	// Conector no indexado: NO DEBE TENER MÁS!!!!!
       return false;
    }   
}
