package es.calteto.druida.util;

import es.calteto.druida.DruidaBase;

/**
	Clase padre de los objetos que gestionan los errores producidos al despachar
	los Objetos de Presentación.
	El mensaje del error se recoge del parámetro de sesión "DruidaEXCEPTION".
*/
public abstract class DruidaError extends DruidaBase
{

	public void ejecucion() throws Exception
	{
		// The message is read before the keys are removed. If gestionaError throws, both
		// DruidaEXCEPTION and DruidaREDIR remain in the session.
		gestionaError((String)conectorParametroSesion("DruidaEXCEPTION"));
		conectorParametroSesionBorrar("DruidaEXCEPTION");
		conectorParametroSesionBorrar("DruidaREDIR");
	}

	/**
		Se debe sobre escribir para tratar la Excepción que ha producido este error.
		@param mensaje  Mensaje que contiene el error
	*/

	abstract public void gestionaError(String mensaje) throws Exception;

}
