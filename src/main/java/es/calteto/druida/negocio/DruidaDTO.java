package es.calteto.druida.negocio;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Property bag passed to a DON. It is Serializable, but the values placed in it are not checked to
 * be serializable.
 */
public class DruidaDTO implements Serializable
{
	/**
     * Tabla Hash necesaria para el almacenamiento de las propiedades
     */
    private HashMap _hm = new HashMap();

    /**
     * Flag auxiliar para indicar si hay algún conector almacenado
     */
    private boolean _esConector = false;

    /**
     * Lee la propiedad solicitada
     * @param nombre_propiedad String con el nombre de la propiedad
     * @return Objeto conteniendo la propiedad solicitada
     */
    public Object get(String nombre_propiedad) throws Exception
    {
        // Missing keys and keys mapped to null are treated alike and both throw, so callers cannot
        // use null to mean "absent".
        Object valor = _hm.get(nombre_propiedad);
        if (valor == null)
            throw new Exception("No se ha encontrado la propiedad " + nombre_propiedad + " en el DTO de entrada.");
        else
            return valor;
    }//get
    
/*********** añadimos get y set para el uso del flag de conector *************************/    
	public boolean getConector() throws Exception {
		return _esConector;
	}
	public void setConector(boolean conector) throws Exception {
		_esConector = conector;
	}

    /**
     * Inserta la propiedad solicitada
     * @param nombre_propiedad String con el nombre de la propiedad
     * @param valor Objeto conteniendo la vlor de la propiedad
     */
    public void set(String nombre_propiedad, Object valor) throws Exception
    {
        // Storing null is allowed, but a later get of that key throws.
        _hm.put(nombre_propiedad, valor);
    }//set

    /**
     * Inserta la propiedad solicitada
     * @param mapa Map conteniendo los datos a insertar en el DTO
     */
    public void set(Map mapa) throws Exception
    {
        Set set = mapa.keySet();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            // Keys must be Strings, or a ClassCastException is thrown; existing keys are
            // overwritten.
            String clave = (String)it.next();
            Object valor = mapa.get(clave);
            _hm.put(clave, valor);
        }
    }//set

    /**
     * Inserta la propiedad solicitada
     * @param request HttpServletRequest conteniendo los datos a insertar en el DTO
     */
    public void set(HttpServletRequest request) throws Exception
    {
        Enumeration parametros = request.getParameterNames();
        while (parametros.hasMoreElements()) {
            String clave = (String)parametros.nextElement();
            // Only the first value of multi-valued parameters is kept.
            String valor = request.getParameter(clave);
            _hm.put(clave, valor);
        }
    }//setdesdeRequest    
        
    /**
     * Para trazas, sacamos la información de datos del DTO
     */
    public String toString()
    {
    	StringBuffer buffer = new StringBuffer();
    	
    	// Exceptions are swallowed so that tracing never breaks the caller; the output may then be
    	// partial.
    	try{
	        Set set = _hm.keySet();
	        Iterator it = set.iterator();
	        while (it.hasNext()) {
	            String clave = (String)it.next();
	            Object valor = _hm.get(clave);	            
	            buffer.append(clave+"="+valor+"\r\n");
	        }
    	}catch(Exception ex){
    		
    	}
        	
    	return buffer.toString();
    }//toString
}//Clase DruidaDTO
