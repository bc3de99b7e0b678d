package es.calteto.druida.util;

import es.calteto.druida.Contexto;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Descripcion de la clase
 *   esta clase recoge la solicitud de un objeto y devuelve al cliente
 */
public class DruidaGestorStub 
{

	//+--------------------------------------------------------------------------------------------
	/**
	 * Recoge el objeto stub enviado.
	 * @param req javax.servlet.http.HttpServletRequest, request del cliente.
	 * @throws java.lang.Exception
	 */
	//+--------------------------------------------------------------------------------------------
	public static Object leeStub(HttpServletRequest req) throws Exception
	{
		Object obj = null;
		Object result = null;
		ObjectInputStream  ois;
		
		try 
		{
			ois = new ObjectInputStream(req.getInputStream());
			ois.setObjectInputFilter(DruidaEncodingBase64.CLASES_ADMITIDAS);
			if (Contexto.getTrazasEnCalienteDesa()) {
			String logMensaje = "Método leeStub";
			Marca marca = new Marca(new java.util.Date(), "", null, "", "SR", "DruidaGestorStub", "I", "-", "S",logMensaje );
			marca.setTipoTraza("DES");
			try{
				Marcador.addMarca(marca);
			}catch(Exception ex){
				// un fallo de la traza no interrumpe el proceso
			}
			}			
			obj = ois.readObject();
			if (Contexto.getTrazasEnCalienteDesa()) {
			Marca marca = new Marca(new java.util.Date(), "", null, "", "SR", "DruidaBase", "I", "-", "S","stub Leido: " + obj );
			marca.setTipoTraza("DES");
			try{
				Marcador.addMarca(marca);
			}catch(Exception ex){
				// un fallo de la traza no interrumpe el proceso
			}
			}			
			ois.close();
			result = obj;
		}
		catch (Exception e)
		{
			throw e;
		}
		return result;
	}


	//+--------------------------------------------------------------------------------------------
	/**
	 * Procesa y devuleve el stub pasado al cliente.
	 * @param req javax.servlet.http.HttpServletRequest, request del cliente.
	 * @param res javax.servlet.http.HttpServletResponse, response para el cliente.
	 * @param objStub Object, Objeto a devolver.
	 * @throws java.lang.Exception
	 * @see javax.servlet.http.HttpServletRequest
	 * @see javax.servlet.http.HttpServletResponse
	 */
	//+--------------------------------------------------------------------------------------------
	static public void procesaStub(HttpServletRequest req, HttpServletResponse res,Object objStub) throws Exception
	{
	
		if (Contexto.getTrazasEnCalienteDesa()) {
			String logMensaje = "Método procesaStub ";
			Marca marca = new Marca(new java.util.Date(), "", null, "", "SR", "DruidaBase", "I", "-", "S",logMensaje );
			marca.setTipoTraza("DES");
			try{
				Marcador.addMarca(marca);
			}catch(Exception ex){
				// un fallo de la traza no interrumpe el proceso
			}
		}		
		
		ObjectOutputStream  oos = null;
		
		
		try
		{
			// Se envia el objeto Stub preparado con los datos del POST
			res.setContentType("application/octet-stream");
			oos   = new ObjectOutputStream(res.getOutputStream()) ;
			oos.flush();

			if (Contexto.getTrazasEnCalienteDesa()) {
				Marca marca = new Marca(new java.util.Date(), "", null, "", "SR", "DruidaBase", "I", "-", "S","procesaStub enviamos: " + objStub );
				marca.setTipoTraza("DES");
				try{
					Marcador.addMarca(marca);
				}catch(Exception ex){
					// un fallo de la traza no interrumpe el proceso
				}
			}
			
		
			
			oos.writeObject(objStub) ;

			oos.flush();
			oos.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// el error se envia al cliente como objeto Exception
			oos.writeObject(new Exception(e.getClass() + ": " + e.getMessage()));
			oos.flush();
			oos.close();
		}
	}
}
