package es.calteto.druida.util;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Implementación del stub común por defecto
 */
public class DruidaStub {

	protected URL url = null;

	public DruidaStub (){
		url = null;
	}

	public DruidaStub(URL p_url) {
		url = p_url;
	}

	/**
	 * Llama al proxy de negocio con un postMethod
	 * @param p_objeto Conjunto de datos de entrada
	 */
	public Object doPost(Object p_objeto) throws Exception{

		Object salida = null;
		ObjectInputStream in = null;
		ObjectOutputStream out = null;
		URLConnection urlconnection = null;

		urlconnection = url.openConnection();
		urlconnection.setRequestProperty("Content-type", "application/octet-stream");
		urlconnection.setDoOutput(true);
		urlconnection.setUseCaches(false);
		out = new ObjectOutputStream(urlconnection.getOutputStream());

		out.writeObject(p_objeto);
		out.flush();
		out.close();

		in = new ObjectInputStream(urlconnection.getInputStream());
		in.setObjectInputFilter(DruidaEncodingBase64.CLASES_ADMITIDAS);
		salida = in.readObject();
		in.close();

	    if (salida != null){
	      	if (salida.getClass().getName().equals("java.lang.Exception")){
	        		throw (Exception)salida;
	      	}
	    }
		return salida;
	}

	/**
	* Asigna el valor de la url
	 */
	public void setUrl(URL p_url) {
		url = p_url;
	}
}
