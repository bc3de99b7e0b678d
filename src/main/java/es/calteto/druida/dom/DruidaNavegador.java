package es.calteto.druida.dom;

import es.calteto.druida.Contexto;
import es.calteto.druida.DruidaBase;
import es.calteto.druida.parser.ParserBase;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * Esta clase permite gestionar el acceso de los perfiles a unas pantallas determinadas.
 *
 */
public class DruidaNavegador {

	private Document doc = null;
	/**
	 * The path belongs to this instance. Instances built with the other constructor read the
	 * business object's connector.
	 */
	private String fich = null;
	private DruidaBase oNegocio = null;
	private ParserBase oParser = null;
	/**
	 * Static and shared. One call to setRefrescaNavegacion makes the next cargaDatos call in any
	 * instance parse the file again.
	 */
	private static boolean seRecarga = false;	
	private boolean bPermisoDefecto = true;

	/**
	 * <PRE>
	 * Constructor 
	 * </PRE>
	 * @param oNegocio Objecto negocio.
	 * @param oParser Objeto Parseador
	 * @param bPermisoDefecto Si se han definido todos los perfiles, define si los perfiles que no vienen poseen o no permiso
	 * @exception Exception Descripci&oacute;n del error.
	 */	
	public DruidaNavegador(DruidaBase oNegocio, ParserBase oParser, boolean bPermisoDefecto) throws Exception {		
		this.oNegocio=oNegocio;
		this.oParser=oParser;
		this.bPermisoDefecto=bPermisoDefecto;
	}
	
	
	/**
	 * <PRE>
	 * Constructor. Indicar&aacute; el fichero donde est&aacute; definida la navegaci&oacute;n y los permisos de acceso.
	 * </PRE>
	 * @param fich Path del fichero  
	 * @exception Exception Descripci&oacute;n del error.
	 */	
	public DruidaNavegador(String fich) throws Exception {
		this.fich = fich;
	}


	/**
	 * <PRE>
	 * Función que carga los datos correspondientes a la Navegaci&oacute;n a partir del fichero o del conector del objeto de negocio.
	 * </PRE>
	 * @exception Exception Descripci&oacute;n del error.
	 */	
	private void cargaDatos() throws Exception {
		// si no se ha cargado antes
		if ((doc == null && fich != null) || (fich != null && seRecarga)) {
            // Without a reload request, the file is parsed once per instance and then served from
            // doc.
            try (FileInputStream    fis    = new FileInputStream(new File(fich))) {
                DocumentBuilderFactory docFac = DocumentBuilderFactory.newInstance();
                docFac.setNamespaceAware(true);
                // no se resuelven entidades externas
                docFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder  docBuild = docFac.newDocumentBuilder();
                this.doc   = docBuild.parse(fis);
            }
            // The flag is cleared only after a successful parse. If opening or parsing throws, the
            // flag stays set and the next call tries again.
            seRecarga=false;
			
		// si lo dinamico
		} else if (fich == null) {		
			// This branch has no cache. Every public call rebuilds doc from the connector.
			if (oNegocio == null) {
				//qué navegación dinamica si no se ha implementado el objeto de negocio
				throw new Exception ("Para realizar una navegación por perfiles dinámica debe implementarse el método setConector");
			}
			if (oNegocio.getConector() == null) {
				//qué navegación dinamica si no se ha implementado el objeto de negocio
				throw new Exception ("Para realizar una navegación por perfiles dinámica debe implementarse el método setConector");
			}
			
			// le importas toda la conexion en el doc
			this.doc = oParser.crearDocumento();
			// importNode with deep=true copies the connector subtree into the new document,
			// because a node from another document cannot be appended directly.
			Element nuevo = (Element) doc.importNode(oNegocio.getConector(),true);
			doc.appendChild(nuevo);
		}
	}
	
	/**
	 * <PRE>
	 * Esta funci&oacute;n obtiene los perfiles definidos con acceso en una determinada ventana.
	 * </PRE>
	 * @param sVentana Nombre de la ventana para la que se obtendr&aacute;n los perfiles con acceso.
	 * @param sPerfil Nombre del perfil al que se le dar&aacute; acceso.
	 * @exception Exception Descripci&oacute;n del error.
	 */	
	public Vector getTodosPerfiles(String sVentana,String sPerfil) throws Exception {	
		// Duplicates are possible. The same profile is added once for each matching VENTANA or
		// PERFIL element.
		Vector v = new Vector();
		
		cargaDatos();
		if (doc != null) {
			NodeList vVentana = this.doc.getElementsByTagName("VENTANA");
			for (int i = 0, x=vVentana.getLength(); i<x; i++) {
				Element ventana = (Element) vVentana.item(i);	
				// getElementsByTagName also returns nested VENTANA elements, and each one is
				// matched by its own nombre.
				if(!ventana.getAttribute("nombre").equals(sVentana)) continue;
				
				// This also collects PERFIL elements nested deeper inside the window, not only its
				// direct children.
				NodeList vPerfil = ventana.getElementsByTagName("PERFIL");
				for (int j = 0, y=vPerfil.getLength(); j<y; j++) {
					Element perfil = (Element) vPerfil.item(j);
					
					boolean tiene = false;
					// un perfil tiene acceso si 
					// 1) no tiene atributo acceso
					// 2) el atributo acceso no es "NO"			
					if (perfil.getAttribute("acceso") == null)  {
						tiene = true;
					}else if (!perfil.getAttribute("acceso").equals("NO")) {
						tiene = true;
					}
					
					if (tiene) {
						v.addElement(perfil.getAttribute("nombre"));
					}
				}
			}
		}
		// si tiene permiso y no existe en el vector lo añado
		if (bPermisoDefecto) {
			// A profile listed with acceso="NO" is not in v, so with the default flag set it is
			// still added here.
			if (v.indexOf(sPerfil) == -1) {
				v.addElement(sPerfil);
			}
		}
		
		return v;
	}
	
	/**
	 * <PRE>
	 * Esta funci&oacute;n implementa las acciones definidas en el fichero o la estructura a partir del perfil.
	 * </PRE>
	 * @param sVentana Nombre de la ventana para la que se implementar&aacute;n las acciones.
	 * @param sPerfil Nombre del perfil al que se implementar&aacute;n las acciones.
	 * @param doc Documento XML donde se implementar&aacute;n las acciones definidas
	 * @exception Exception Descripci&oacute;n del error.
	 */	
	public Document implementaAcciones(String sVentana,String sPerfil, Document doc) throws Exception {
		
		cargaDatos();
		if (this.doc == null) {
			return doc;
		}
		// The layout must be VENTANA > PERFIL > ACCION. The profile name is read from the parent
		// and the window name from the grandparent, both through their nombre attribute.
		NodeList vAccion = this.doc.getElementsByTagName("ACCION");
		for (int i = 0, x=vAccion.getLength(); i<x; i++) {
			Node accion = (Node) vAccion.item (i);			
			Node perfil =	accion.getParentNode().getAttributes().getNamedItem("nombre");
			// The grandparent must be an element. For a document node getAttributes returns null,
			// and this line throws.
			Node vent   =	accion.getParentNode().getParentNode().getAttributes().getNamedItem("nombre");
			
			// pillamos solo los perfiles pedidos y del formulario pedido
			if (perfil == null || perfil.getNodeValue() == null || !perfil.getNodeValue().equals(sPerfil) || vent.getNodeValue() == null || !vent.getNodeValue().equals(sVentana)) continue;
			if (accion.getAttributes() == null) {
				throw new Exception("NAV-001: Debe definir atributos en el fichero de navegación.");
			}
			// pillamos el tipo de accion, tag, nombre y atributo
			String tipo    = "";
			String tag     = "";
			String nombre  = "";
			Node   attr = accion.getAttributes().getNamedItem("tipo");
			if (attr == null) {
				throw new Exception("NAV-002: Debe definir el atributo tipo en el tag ACCION.");
			}
			tipo = attr.getNodeValue();
			attr = accion.getAttributes().getNamedItem("tag");			
			if (attr == null) {
				throw new Exception("NAV-002: Debe definir el atributo tag en el tag ACCION.");
			}
			tag =attr.getNodeValue();
			attr = accion.getAttributes().getNamedItem("nombre");
			if (attr == null) {
				throw new Exception("NAV-002: Debe definir el atributo nombre en el tag ACCION.");
			}
			nombre = attr.getNodeValue();
			// Tipo is compared case-insensitively. Values other than BORRAR and MODIFICAR are
			// skipped without error.
			if (tipo.toUpperCase().equals("BORRAR")) {
				// es borrar nodo
				DOMManager.eliminarNodo(tag,"nombre",nombre,doc);
			} else if (tipo.toUpperCase().equals("MODIFICAR")) {
				String atributo  = "";
				String valor    = "";
				// pillamos el resto de atributos
				attr = accion.getAttributes().getNamedItem("atributo");
				if (attr == null) {
					throw new Exception("NAV-002: Debe definir el atributo atributo en el tag ACCION.");
				}
				atributo = attr.getNodeValue();
				attr = accion.getAttributes().getNamedItem("valor");
				if (attr == null) {
					throw new Exception("NAV-002: Debe definir el atributo valor en el tag ACCION.");
				}
				valor    = attr.getNodeValue();
				// realizamos la modificacion
				DOMManager.cambiarAtributo(tag,"nombre",nombre,atributo,valor,doc);
			}
		}
		// The caller's document is changed in place and returned. When no navigation data is
		// loaded, it comes back untouched.
		return doc;
	}
	
	
	/**
	 * <PRE>
	 * Esta funci&oacute;n implementa las acciones definidas en el fichero o la estructura a partir de un elemento correspondiente al valor del campo donde se guarda el perfil.
	 * </PRE>
	 * @param sVentana Nombre de la ventana sobre la que se implementar&aacute;n las acciones.
	 * @param oCamposPerfil Elemento nombrado por default CAMPOSPERFIL con la estructura siguiente para guardar los perfiles del usuario:<br>&lt;CAMPOS&gt;<br>&lt;CAMPO&gt;Valor&lt;/CAMPO&gt;<br>&lt;CAMPO&gt;Valor&lt;/CAMPO&gt;<br>&lt;CAMPO&gt;Valor&lt;/CAMPO&gt;<br>&lt;/CAMPOS&gt;<br>Donde "Valor" corresponde al valor de cada perfil.
	 * @param doc Documento XML donde se implementar&aacute;n las acciones definidas.
	 * @exception Exception Descripci&oacute;n del error.
	 */	
	public Document implementaAcciones(String sVentana, Element oCamposPerfil, Document doc) throws Exception {
		cargaDatos();
		// cargo los perfiles en un hashmap
		HashMap oPerfiles = montaPerfiles(oCamposPerfil);
		if (this.doc == null) {
			return doc;
		}
		NodeList vAccion = this.doc.getElementsByTagName("ACCION");
		for (int i = 0, x=vAccion.getLength(); i<x; i++) {
			Node accion= (Node) vAccion.item (i);			
			Node perfil   = accion.getParentNode().getAttributes().getNamedItem("nombre");
			Node vent     = accion.getParentNode().getParentNode().getAttributes().getNamedItem("nombre");
			
			// pillamos todos los perfiles el usuario y del formulario pedido
			if (perfil == null || perfil.getNodeValue() == null || oPerfiles.get(perfil.getNodeValue()) == null || vent.getNodeValue() == null || !vent.getNodeValue().equals(sVentana)) continue;
			if (accion.getAttributes() == null) {
				throw new Exception("NAV-001: Debe definir atributos en el fichero de navegación.");
			}
			// pillamos el tipo de accion, tag, nombre y atributo
			String tipo    = "";
			String tag     = "";
			String nombre  = "";
			Node   attr    = accion.getAttributes().getNamedItem("tipo");
			if (attr == null) {
				throw new Exception("NAV-002: Debe definir el atributo tipo en el tag ACCION.");
			}
			tipo = attr.getNodeValue();
			attr = accion.getAttributes().getNamedItem("tag");			
			if (attr == null) {
				throw new Exception("NAV-002: Debe definir el atributo tag en el tag ACCION.");
			}
			tag =attr.getNodeValue();
			attr = accion.getAttributes().getNamedItem("nombre");
			if (attr == null) {
				throw new Exception("NAV-002: Debe definir el atributo nombre en el tag ACCION.");
			}
			nombre = attr.getNodeValue();
			if (tipo.toUpperCase().equals("BORRAR")) {
				DOMManager.eliminarNodo(tag,"nombre",nombre,doc);
			} else if (tipo.toUpperCase().equals("MODIFICAR")) {
				String atributo  = "";
				String valor    = "";
				// pillamos el resto de atributos
				attr = accion.getAttributes().getNamedItem("atributo");
				if (attr == null) {
					throw new Exception("NAV-002: Debe definir el atributo atributo en el tag ACCION.");
				}
				atributo = attr.getNodeValue();
				attr = accion.getAttributes().getNamedItem("valor");
				if (attr == null) {
					throw new Exception("NAV-002: Debe definir el atributo valor en el tag ACCION.");
				}
				valor    = attr.getNodeValue();
				// realizamos la modificacion
				DOMManager.cambiarAtributo(tag,"nombre",nombre,atributo,valor,doc);
			}
		}
		return doc;
	}
	
	
	/**
	 * <PRE>
	 * Función que carga en un HashMap los perfiles que tiene un usuario a partir del elemento que los contiene.
	 * </PRE>
	 * @param oCampos el elemento.
	 * @exception Exception Descripci&oacute;n del error. 
	 * @return Devuelve un HashMap con los perfiles
	 */
	private HashMap montaPerfiles(Element oCampos) throws Exception {
		HashMap oPerfiles = new HashMap();
		if (oCampos == null) return oPerfiles;
		NodeList vOpciones = oCampos.getElementsByTagName("CAMPO");
		if (vOpciones == null) return oPerfiles;
		for (int i = 0, w=vOpciones.getLength(); i<w; i++) {
			Node oPerfil = vOpciones.item(i);
			if (oPerfil == null) continue;
			
			// obtengo el valor del campo
			String sPerfil = "";
			// A VALOR attribute takes priority over the element's text.
			if (oPerfil.getAttributes() != null && oPerfil.getAttributes().getNamedItem("VALOR") != null) {
				sPerfil = oPerfil.getAttributes().getNamedItem("VALOR").getNodeValue();
			} else if (oPerfil.getChildNodes() != null) {
				// When there are several text nodes, the last one wins.
				for (int j = 0, x=oPerfil.getChildNodes().getLength(); j<x; j++) {
					Node oAux = oPerfil.getChildNodes().item(j);
					if (oAux.getNodeType() == Node.TEXT_NODE) {
						sPerfil = oAux.getNodeValue();
					}
				}
			}
			// Keys and values are the same string, so repeated profiles collapse into one entry. A
			// CAMPO with neither VALOR nor text is stored as the empty string.
			oPerfiles.put(sPerfil,sPerfil);
		}
		return oPerfiles;
	}
	
	
	/**
	 * <PRE>
	 * Indica si todos los perfiles existentes que no vienen en la navegacion tienen la opcion por default.
	 * </PRE>
	 * @param bPermisoDefecto true si tienen el acceso a la opcion por default. False en caso contrario.
	 */	
	public void setPermisoDefecto(boolean bPermisoDefecto) {
		// This affects only later permission checks on this instance.
		this.bPermisoDefecto = bPermisoDefecto;
	}	
	
		
	/**
	 * <PRE>
	 * Permite indicar que se recargue el fichero de configuración, ya que sino se mantiene en memoria 
	 * </PRE>
	 */
	public void setRefrescaNavegacion() {
		// The flag is static, so this request is consumed by whichever instance loads next.
		seRecarga=true;
	}
	
	/**
	 * <PRE>
	 * Obtiene si el usuario y/o perfil tiene permiso o no a la ventana 
	 * </PRE>
	 * @param sVentana Nombre de la ventana para la que se consultar&aacute; si se tiene permisos.
	 * @param sPerfil Nombre del perfil para el que se consultar&aacute; si tiene permisos.
	 * @return Devuelve si tiene o no permisos.
	 * @exception Exception Descripci&oacute;n del error.
	 */	
	public boolean tienePermisoON(String sVentana,String sPerfil) throws Exception {
		// Comprobamos si el monitor de trazas está desactivado.
		try {
			// This override applies only to the window named "Druida". It returns false whatever
			// bPermisoDefecto is. Any exception from reading the property is swallowed, and
			// evaluation continues.
			if (Contexto.getPropiedad("DESACTIVAR.MONITORTRAZAS") != null && Contexto.getPropiedad("DESACTIVAR.MONITORTRAZAS").equals("SI") && sVentana != null && sVentana.equals("Druida")) {
				return false;
			}
		} catch (Exception e) { }
		
		boolean bPermiso = bPermisoDefecto;
		
		cargaDatos();		
		if (doc == null) {
			return bPermiso;
		}
		
		// A partir del perfil ir subiendo de ventana para ver si tiene acceso o no.
		NodeList oListaPerfiles = this.doc.getElementsByTagName("PERFIL");
		// The last matching PERFIL in document order decides the result. Only acceso="NO" denies;
		// any other value, or none, grants, as getTodosPerfiles counts it. For example, with a
		// default of false, acceso="NO" followed by acceso="SI" gives true.
		for (int i = 0, x=oListaPerfiles.getLength(); i<x; i++) {
			Node oPerfil = (Node) oListaPerfiles.item (i);
			// Every PERFIL element must have a nombre attribute. Otherwise getNamedItem returns
			// null and this line throws NullPointerException.
			if (!oPerfil.getAttributes().getNamedItem("nombre").getNodeValue().equals(sPerfil)) continue;
			
			Node perfil =	oPerfil.getParentNode().getAttributes().getNamedItem("nombre");
			if (perfil == null || perfil.getNodeValue() == null || !perfil.getNodeValue().equals(sVentana)) continue;
			
			Node permiso =	oPerfil.getAttributes().getNamedItem("acceso");
			if (permiso == null) {
				bPermiso = true;
			} else if (permiso.getNodeValue() != null && permiso.getNodeValue().equals("NO")) {
				bPermiso = false;
			} else {
				bPermiso = true;
			}
		}		
		return bPermiso;
	}
	
	
	/**
	 * <PRE>
	 * Obtiene si el usuario y/o perfil tiene permiso o no a la ventana.
	 * </PRE>
	 * @param sVentana Nombre de la ventana para la que se consultar&aacute; si se tiene permisos.
	 * @param oCampos Elemento por el que se identificar&aacute;n los perfiles a los que corresponde.
	 * @return Devuelve si tiene o no permisos.
	 * @exception Exception Descripci&oacute;n del error.
	 */	
	public boolean tienePermisoON(String sVentana,Element oCampos) throws Exception {
		boolean bPermiso = bPermisoDefecto;
		
		HashMap oPerfiles = montaPerfiles(oCampos);
		
		cargaDatos();		
		if (doc == null) {
			return bPermiso;
		}
		
		// A partir del perfil ir subiendo de ventana para ver si tiene acceso o no.
		NodeList oListaPerfiles = this.doc.getElementsByTagName("PERFIL");
		// The user's profiles are not OR-combined. The last PERFIL in document order that names
		// one of them for this window decides the result.
		for (int i = 0, x=oListaPerfiles.getLength(); i<x; i++) {
			Node oPerfil = (Node) oListaPerfiles.item (i);
			// Every PERFIL element must have a nombre attribute, or this line throws
			// NullPointerException.
			if (oPerfiles.get(oPerfil.getAttributes().getNamedItem("nombre").getNodeValue()) == null) continue;
			
			// El padre es la ventana que comprobaremos si se corresponda con la indicada de entrada.
			Node perfil =	oPerfil.getParentNode().getAttributes().getNamedItem("nombre");
			if (perfil == null || perfil.getNodeValue() == null || !perfil.getNodeValue().equals(sVentana)) continue;
			// Para cada posible perfil peticionado, si es la ventana que buscamos miraremos su permiso.
			Node permiso =	oPerfil.getAttributes().getNamedItem("acceso");
			if (permiso == null) {
				bPermiso = true;
			} else if (permiso.getNodeValue() != null && permiso.getNodeValue().equals("NO")) {
				bPermiso = false;
			} else {
				bPermiso = true;
			}
		}		
		return bPermiso;
	}
}
