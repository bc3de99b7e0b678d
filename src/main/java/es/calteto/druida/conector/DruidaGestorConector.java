/*
 * Abstract base for connectors that build their output either as a DOM tree or as Java objects,
 * chosen by _tipoDatoSalida. The protected helpers (create root, element, text or CDATA, append,
 * set or get attribute, walk children) each switch on that mode, so the same subclass code can
 * build either form. In object mode, values reach objects through reflection: bean setters and
 * getters, or put and get when the shared map flag is on. _generaObjetoCampo reformats one value
 * by its field type and then either appends it to a file or writes it into the current output
 * node. Set the mode before creating the root, because later helpers cast their arguments to the
 * types that mode produces.
 */
package es.calteto.druida.conector;

import es.calteto.druida.Contexto;
import es.calteto.druida.base.ConectorBase;
import es.calteto.druida.base.DruidaConstructor;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class DruidaGestorConector implements ConectorBase {

	/**
	 * Mode value for DOM output; it is the default for _tipoDatoSalida.
	 */
	public static final short _NODO_XML    = 0;
	
	/**
	 * Mode value for Java object output (ArrayList roots, beans or maps as elements).
	 */
	public static final short _NODO_OBJETO = 1;
	
	/**
	 * Collects lines added through _addDAO, each followed by CRLF, and _getDAO returns the whole
	 * text. Nothing shown clears it.
	 */
	private StringBuffer _sbufDAO      = new StringBuffer("");
	private Object       _contenedor   = null;
	/**
	 * Static, so it is shared by every instance. It turns on the first time any instance builds a
	 * java.util.HashMap and nothing shown turns it off again. After that reflective set and get
	 * calls on map objects go through put and get.
	 */
	private static boolean _esPropiedad  = false;
	/**
	 * Output mode read by every helper below. In XML mode the helpers cast their arguments to
	 * Document, Element and Node, and in object mode they work on ArrayList and reflective calls.
	 */
	private short  _tipoDatoSalida = _NODO_XML;
	/**
	 * True until _generaObjetoCampo writes its first value to the file; later values are preceded
	 * by the separator. A subclass that ends a line sets it back to true.
	 */
	protected boolean bGeneraFichero = true;
	
	
	public abstract String getIndice();
	
	public abstract Vector getVectorTramado() throws Exception;
	
	public abstract boolean hayMas();
	
	
	
	/**
	 * For example "SELECT 1" is stored as "SELECT 1\r\n".
	 */
	protected void _addDAO(String strlinea) throws Exception{
		_sbufDAO.append(strlinea + "\r\n");
	}
	
	/**
	 * In object mode a list parent simply receives the child. A non-list parent takes a list child
	 * only when strMetodo is given, through _ejecutaMetodo, so for example "lineas" calls
	 * setLineas(ArrayList). Every other combination leaves the parent untouched. In XML mode this
	 * is a DOM appendChild. Any exception is caught, and the parent is returned as it stood.
	 */
	protected Object _appendChild(Object oPadre,Object oHija,String strMetodo) throws Exception{
		try{
			switch (_tipoDatoSalida){
				case  _NODO_OBJETO : 
					if (oPadre instanceof ArrayList){
						((ArrayList)oPadre).add(oHija);
						oPadre = (ArrayList) oPadre;
					}
					else{
						if (oHija instanceof ArrayList){
							if (strMetodo != null){
								oPadre = _ejecutaMetodo(oPadre,strMetodo,oHija);
							}
						}
					}
			break;

				case _NODO_XML: 
					((Element)oPadre).appendChild((Node)oHija);
				break;
			}
		}
		catch (Exception e){

		}
		return oPadre;
	}	

	/**
	 * Building a HashMap sets the shared property-map flag, so later reflective calls on maps use
	 * put and get by key.
	 */
	private Object _construyeObjeto(String strNombreObjeto) throws Exception{
		
	
		if (strNombreObjeto.equals("java.util.HashMap")){
			_esPropiedad = true;
		}
		
		return DruidaConstructor.getObjetoNegocio(strNombreObjeto);
	}
	
	protected Object _creaCDATASection(Object oDocumento, String strTexto) throws Exception{
		switch (_tipoDatoSalida){
			case _NODO_OBJETO: 
				throw new Exception("Generaci\u00f3n de Objetos no implementado en _creaCDATASection");
			
			case _NODO_XML: 
				return ((Document)oDocumento).createCDATASection(strTexto);
				
			default : 
				throw new Exception("Tipo no implementado en _creaCDATASection");
		}
	}
	
	
	
	/**
	 * In object mode a new object is built from strClass, or from strNodo when strClass is null,
	 * so strNodo must then be a class name such as "java.util.HashMap". XML mode ignores strClass
	 * and creates an element named strNodo.
	 */
	protected Object _creaElemento(Object oDocumento,String strNodo, String strClass) throws Exception{
		switch (_tipoDatoSalida){
			case _NODO_OBJETO :
				Object objeto = null;
				if (strClass != null){
					objeto = _construyeObjeto(strClass);
				}
				else{
					objeto = _construyeObjeto(strNodo);
				}
				return objeto;				
				
			case _NODO_XML : 
				return ((Document)oDocumento).createElement(strNodo);
					
			default : 
				throw new Exception("Tipo no implementado en _creaElemento");
		}
	}
	
	/**
	 * Object mode fills the existing obj: the value goes to the setter named by strClass, or by
	 * the NOMBRE entry of oHash when strClass is blank. For example NOMBRE "importe" calls
	 * setImporte(String). Exceptions are absorbed and obj comes back unchanged. XML mode discards
	 * obj and builds a new element, copies each non-null oHash entry as an attribute, then stores
	 * the value as text, or as a VALOR attribute in version 1.0.
	 */
	protected Object _creaElementoCampo(Propiedades oProps, Object oDocumento, String strNodo, String strClass, HashMap oHash, Object obj, String strValor) throws Exception{
		switch (_tipoDatoSalida){
			case _NODO_OBJETO :
				try{
					if (strClass != null && strClass.trim().length() != 0){
						obj = _ejecutaMetodo(obj,strClass,strValor);
	 				}
					else{
						obj = _ejecutaMetodo(obj, (String)oHash.get("NOMBRE"), strValor);
					}
				}
				catch (Exception e){
				}
				return obj;
				
			case _NODO_XML : 
				obj = _creaElemento(oDocumento, strNodo, strClass);
				
				Map.Entry entry = null;
				String key  = null;
				String value= null;
				for (Iterator j = oHash.entrySet().iterator(); j.hasNext(); ){
					entry = (Map.Entry)j.next();
		
					key  = (String)entry.getKey();
					if(entry.getValue() != null)
						value= (entry.getValue()).toString();
					else
						value = null;
					
					// Null entries are skipped because _setAttribute in XML mode rejects a null
					// value.
					if (value != null){
						obj = _setAttribute(obj, key, value);
					}
				}
				
				if (oProps.getVersion() != 1.0){
					obj = _appendChild(obj, _creaTextNode(oDocumento, strValor),null);
				}
				else{
					obj = _setAttribute(obj,"VALOR",strValor);
				}
				
				return obj;
					
			default : 
				throw new Exception("Tipo no implementado en _creaElemento");
		}
	}
	
	/**
	 * Object mode ignores the document and names and starts a fresh ArrayList; _appendChild then
	 * adds children to it directly.
	 */
	protected Object _creaElementoRaiz(Object oDocumento,String strRoot, String strClase) throws Exception{
		switch (_tipoDatoSalida){
			case _NODO_OBJETO :
				return new ArrayList();				
				
			case _NODO_XML : 
				return _creaElemento(oDocumento, strRoot, strClase);
					
			default : 
				throw new Exception("Tipo no implementado en _creaElemento");
		}
	}	

	protected Object _creaTextNode(Object oDocumento, String strTexto) throws Exception{
		switch (_tipoDatoSalida){
			case _NODO_OBJETO : 
				throw new Exception("Generaci\u00f3n de Objetos no implementado en _creaTextNode");
				
			case _NODO_XML:
				return ((Document)oDocumento).createTextNode(strTexto);
				
			default : 
				throw new Exception("Tipo no implementado en _creaTextNode");
		}
	}
	
	/**
	 * With the map flag on and a Map target this calls put(name, value). Otherwise it calls the
	 * setter "set" plus the capitalized name, so "nombre" becomes setNombre. getMethod matches
	 * parameter types exactly, so the setter must declare the value's runtime class, for example
	 * String and not Object. A null value or an empty name throws.
	 */
	private Object _ejecutaMetodo(Object obj, String strNombreMetodoSet, Object oValorAsignar) throws Exception{
		
		if (_esPropiedad && obj instanceof Map){
			// Map.put is looked up with two Object parameters because that is its signature after
			// erasure.
			obj.getClass().getMethod("put",new Object().getClass(),new Object().getClass()).invoke(obj, strNombreMetodoSet, oValorAsignar);
		}
		else{
			String strMetodoSet = "set" + strNombreMetodoSet.substring(0,1).toUpperCase() + strNombreMetodoSet.substring(1);
			obj.getClass().getMethod(strMetodoSet,oValorAsignar.getClass()).invoke(obj,oValorAsignar);
		}
		return obj;
	}

	/**
	 * With the shared map flag on and a map object, this calls get with the name as key. Otherwise it
	 * calls the bean getter, for example "nombre" calls getNombre(). A null result comes back as
	 * null.
	 */
	public static Object _ejecutaMetodoGET(Object obj, String strNombreMetodoget) throws Exception{
		
		Object oDato = null;
		
		if (_esPropiedad && obj instanceof Map){

			String strMetodoGet = "get";
			Object oElementoBuscado = (obj.getClass().getMethod(strMetodoGet,Object.class).invoke(obj,strNombreMetodoget));
			
			if (oElementoBuscado != null){
				oDato = oElementoBuscado;
			}
		}
		else{
			String strMetodoGet = "get" + strNombreMetodoget.substring(0,1).toUpperCase() + strNombreMetodoget.substring(1);
			
			Object oElementoBuscado = obj.getClass().getMethod(strMetodoGet).invoke(obj);
			if (oElementoBuscado != null){
				oDato = oElementoBuscado;
			}
		}
		return oDato;
	}

	/**
	 * Reformats strValorMostrar by field type. STRING is trimmed. INTEGER loses leading zeros but
	 * keeps a lone "0": "00420" becomes "420" and "000" becomes "0". DATE, TIMESTAMP and XML are
	 * left as they are. DECIMAL splits off numDecimales trailing digits: "0001250" with 2 gives
	 * "00012", stripped to "12", and "50", so "12.50". With a null field the value passes
	 * unchanged. A non-null field must have a type, because getTipo() is dereferenced.
	 */
	protected void _generaObjetoCampo(DruidaCampo oDruidaCampo, Propiedades oProps, Object obj, String strValorMostrar, Document oDocumento) throws Exception{
		String strSeparador = null;
		String strValorMostrarTratado = strValorMostrar;
		
		if (oDruidaCampo != null) {
			if (oDruidaCampo.getTipo().equals("STRING")){
				strValorMostrarTratado = strValorMostrarTratado.trim();
			}
			else{
				if (oDruidaCampo.getTipo().equals("INTEGER")){
					while (strValorMostrarTratado.indexOf("0") == 0 && !strValorMostrarTratado.equals("0")){
						strValorMostrarTratado = strValorMostrarTratado.substring(1);
					}
				}
				else{
					if (oDruidaCampo.getTipo().equals("DATE")){
						
					}
					else{
						if (oDruidaCampo.getTipo().equals("TIMESTAMP")){
							
						}
						else{
							if (oDruidaCampo.getTipo().equals("XML")){
								
							}
							else{
								if (oDruidaCampo.getTipo().equals("DECIMAL")){
									int iDecimales = oDruidaCampo.getNumDecimales();
									// A value shorter than numDecimales makes substring throw. An
									// all-zero integer part is stripped to empty, so "00050" with
									// 2 gives ".50".
									String strEntera = strValorMostrarTratado.substring(0,strValorMostrarTratado.length()-iDecimales);
									String strDecimal= strValorMostrarTratado.substring(strValorMostrarTratado.length()-iDecimales);
									
									while (strEntera.indexOf("0") == 0 ){
										strEntera = strEntera.substring(1);
									}

									while (strDecimal.indexOf("0") == strDecimal.length() ){
										strDecimal = strEntera.substring(0,strDecimal.length() - 1);
									}

									strValorMostrarTratado = strEntera + "." + strDecimal;
								}
							}
						}
					}
				}
			}
		}	
		

		// File mode: the separator comes from the separador attribute of the FICHERO elements. The
		// last one found decides, "TAB" means a tab, and an empty or absent attribute falls back
		// to a comma.
		if (oProps.getGeneraFichero() != null){
			if (strSeparador == null){
				NodeList colFicheros = oDocumento.getElementsByTagName("FICHERO");
				Element oFichero = null;
				int iLargo = colFicheros.getLength();
				for (int i = 0; i < iLargo;i++){
					oFichero = (Element)colFicheros.item(i); 
					strSeparador = oFichero.getAttribute("separador");
					
					if (strSeparador != null && strSeparador.equals("TAB")){
						strSeparador = "\t";
					}
				}
				
				if (strSeparador == null || strSeparador.length() == 0){
					strSeparador = ",";
				}
			}

			
			// The file under the TMP/UPLOAD directory is opened in append mode and closed for each
			// value, so consecutive calls build one line.
			FileOutputStream oFout = new FileOutputStream(Contexto.getPropiedad("TMP","UPLOAD")+"/"+oProps.getGeneraFichero(),true);
			String strBufferGenerar = "";
			
			// Only the first value after bGeneraFichero is true goes without a separator: values
			// "A" then "B" write "A,B". No line break is written here.
			if (bGeneraFichero){
				strBufferGenerar = strValorMostrarTratado;
			}
			else{
				strBufferGenerar = strSeparador + strValorMostrarTratado;
			}
			bGeneraFichero   = false;

			// getBytes uses the platform default charset.
			oFout.write(strBufferGenerar.getBytes());
			oFout.flush();
			oFout.close();
		}
		else{
			// Versions other than 1.0 add the value as a child node, CDATA for XML fields and text
			// otherwise. Version 1.0 stores it in the VALOR attribute, where XML fields get
			// literal CDATA markers as part of the attribute text.
			if (oProps.getVersion() != 1.0){
				if (oDruidaCampo != null){
					if (oDruidaCampo.getTipo().equals("XML")){
						_appendChild(obj, _creaCDATASection(oDocumento, strValorMostrarTratado),null);
					}
					else{
						_appendChild(obj, _creaTextNode(oDocumento, strValorMostrarTratado),null);
					}
				}
				else{
					_appendChild(obj, _creaTextNode(oDocumento, strValorMostrarTratado),null);					
				}
			}
			else{
				if (oDruidaCampo != null){
					if (oDruidaCampo.getTipo().equals("XML")){
						strValorMostrarTratado = "<![CDATA[" + strValorMostrarTratado +"]]>";
					}
				}
				
				_setAttribute(obj, "VALOR", strValorMostrarTratado);
			}
		}
	}
	
	/**
	 * Object mode calls the getter or map get and casts the result to String. Any failure,
	 * including a non-String result, is rethrown with the same missing-GET message.
	 */
	protected String _getAttribute(Object obj, String strAtributo) throws Exception{
		try{
			switch(_tipoDatoSalida){
				case _NODO_OBJETO : 
					return (String)_ejecutaMetodoGET(obj, strAtributo);
					
				case _NODO_XML:
					return ((Element)obj).getAttribute(strAtributo);
					
			}
		}
		catch (Exception e){
			throw new Exception("No existe el m\u00e9todo GET para la propiedad " + strAtributo);
		}
		throw new Exception("No existe el m\u00e9todo GET para la propiedad " + strAtributo);
	}

	/**
	 * In object mode a list yields its element at iPosicion, and an out-of-range index throws. Any
	 * other non-null object is its own single child, whatever the position. In XML mode DOM item
	 * returns null out of range.
	 */
	protected Object _getChildNode(Object obj, int iPosicion) throws Exception{
		switch (_tipoDatoSalida){
			case _NODO_OBJETO: 
				if (obj instanceof ArrayList){
					if (obj != null){
						return ((ArrayList)obj).get(iPosicion);
					}
				}
				else{
					if (obj != null) {
						return obj;
					}
				}
				return null;
				
			case _NODO_XML:
				return ((Node)obj).getChildNodes().item(iPosicion);
			
			default : 
					throw new Exception("No se puede procesar _getChildNode para " + obj);
		}
	}


	/**
	 * Counts children to match _getChildNode: list size, 1 for a lone object, 0 for null, or the
	 * DOM child count.
	 */
	protected int _getChildNodesSize(Object obj) throws Exception{
		switch (_tipoDatoSalida){
			case _NODO_OBJETO: 
				if (obj instanceof ArrayList){
					if (obj != null){
						return ((ArrayList)obj).size();
					}
				}
				else{
					if (obj != null) {
						return 1;
					}
				}
				return 0;
				
			case _NODO_XML:
				return ((Node)obj).getChildNodes().getLength();
			
			default : 
				throw new Exception("No se puede procesar _getChildNodesSize para " + obj);
		}
	}
	

	protected String _getDAO() throws Exception{
		return _sbufDAO.toString();
	}
	
	public short _getTipoDatoSalida(){
		return _tipoDatoSalida;
	}
	
	protected boolean _hasChildNodes(Object obj) throws Exception{
		switch (_tipoDatoSalida){
			case _NODO_OBJETO: 
				if (obj instanceof ArrayList){
					if (obj != null){
						return ((ArrayList)obj).size() > 0;
					}
				}
				else{
					if (obj != null) {
						return true;
					}
				}
				return false;
				
			case _NODO_XML:
				return ((Node)obj).hasChildNodes();
			
			default : 
				throw new Exception("No se puede procesar _hasChildNodes para " + obj);
		}
	}

	/**
	 * Object mode goes through _ejecutaMetodo. XML mode rejects null and needs a String value.
	 * Every exception is caught, so a failed set leaves obj unchanged and reports nothing.
	 */
	protected Object _setAttribute(Object obj, String strNombreAtributo, Object oValor) throws Exception{
		try{
			switch(_tipoDatoSalida){
				case _NODO_OBJETO : 
					obj = _ejecutaMetodo(obj, strNombreAtributo, oValor);
					break;
					
				case _NODO_XML:
					if (oValor == null){
						throw new Exception("El atributo " + strNombreAtributo + "no puede contener un valor nulo");
					}
					((Element)obj).setAttribute(strNombreAtributo, (String)oValor);
					break;	
			}
		}
		catch (Exception e){
		}
		return obj;
	}

	/**
	 * Call this before building any output, since the nodes already created keep the type of the
	 * earlier mode.
	 */
	public void _setTipoDatoSalida(short iTipoDatoSalida){
		_tipoDatoSalida = iTipoDatoSalida;
	}

	public abstract Object LanzaServicio(Propiedades oProps, Vector oDruidaCampos,Document obj,Vector vResultado,String strNodoSuperior, boolean bHayError, boolean bInicio, HttpServletRequest req) throws Exception;
}
