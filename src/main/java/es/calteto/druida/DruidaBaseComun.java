package es.calteto.druida;

import es.calteto.druida.base.ObjetoNegocio;
import es.calteto.druida.conector.sfconex;
import es.calteto.druida.dom.DOMManager;
import es.calteto.druida.dom.DruidaDOMObjeto;
import es.calteto.druida.dom.DruidaNavegador;
import es.calteto.druida.parser.ParserBase;
import es.calteto.druida.util.DruidaConectorAction;
import es.calteto.druida.util.DruidaPreprocesador;
import es.calteto.druida.util.Marca;
import es.calteto.druida.util.Marcador;
import es.calteto.druida.util.guardian;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

public abstract class DruidaBaseComun implements ObjetoNegocio {
  private String strVariableCacheo       =  null;
	protected DruidaDataBase 	  DruidaData				=  null;
	private String              strDruidaDocRoot  =  null;

	private boolean         hayStub        	    =  false;
	private Object          objetoStub     	    =  null;
	private boolean         hayInicioTransaccion=  false;
	private boolean         hayFinTransaccion   =  false;
  private boolean         hayAnulaTransaccion =  false;
	private String          FICH_XML           	= "";
    private HttpServletRequest request;
	protected Document      doc;
	private boolean         parsearsn          	= false;
	private String          otroparsear        	= null;
	private String          AppServlet;
	private String          XMLURL;
	private String          objectname         	= "[DruidaBaseComun]";
	private boolean         trz                	= false;
	private Vector          vTraza             	= new Vector();
	private boolean         tipoTrazaFichero 		= false;
	private boolean         tipoTrazaWeb     		= false;
	private String          pathtrazas         	= "";
	private boolean               parseofinal        = true;	
  private ParserBase            oParser;

  private boolean               esNA               = false;
	private DruidaNavegador       oNavegador         = null;
	private String                strPerfilHTML      = null;
  private DruidaConectorAction  cAction;
  private String                strAl              = "";
  private String                strContentType     = "text/html";
  private boolean               bEsFichero         = false;
  private boolean               bEsRender          = false;
	private boolean               bEsInforme         = false;
	private String                strNombreInforme   = null;
	private String                strPlantillaFOP    = null;
  private String                strRender          = null;
	private boolean               bDescargable				 = false;
	private	String								strNombreDruidaFichero = "";
	private String								strExtensionDruidaFichero	=	"";
	
	private Element								conectorDinamico		= null; // set/getConector
  private boolean               bRecargaNavegacion  = false; // set/getRefrescaNavegacion
	private boolean               soyDinamico         = false;
	private String                strCadenaDinamica  = null;
	private String                strNombrePagina    = null;
	private String                strErrorObjetoCanal= "";
	private boolean back  = false;
	private String h_on   = null;
	
	public DruidaBaseComun() {
		super();
	}

	// Métodos vacíos de arquitectura
	public String _getDrdMetodoEjecucion() {
		return "ejecucion";
	}
	public void _setDrdMetodoEjecucion(String metodo) {
	}
	
  /**
   * Escribe una marca de traza de desarrollo si estas trazas están activas
   */
  public void agregarMarca(String opcional) throws Exception {
    // Nothing is recorded unless development hot traces are enabled.
    if (Contexto.getTrazasEnCalienteDesa()) {
      Marca marca = new Marca(
        new Date(),
        "",
        null,
        "",
        "SR",
        "DruidaBase",
        "I",
        "-",
        "S",
        opcional);
       marca.setTipoTraza("DES");
       Marcador.addMarca(marca);
    }
  }
  
  /**
   * Anula una transacción previamente comenzada
   */
  public void anulaTransaccion() throws Exception {
    // The flag is set before the rollback is issued, so hayTransacciones treats an open
    // transaction as expressly cancelled even if the rollback call throws.
    hayAnulaTransaccion = true;
    sfconex.anulaTransaccion(strAl,"JDBC");
  }
	
	/** 
	 *  Carga el XML de un fichero o de un informe y lee sus atributos de salida
	 *  @param nombre nombre del fichero
	 *  @param strTemplate nombre de la plantilla FOP
	 *  @param esInforme true si es un informe, false si es un fichero
	 */	 	 	 	 	 	
	private void archivo(String nombre,String strTemplate,boolean esInforme) throws Exception {
		try{
      Date fechaActual = new Date();
      if (Contexto.getTrazasEnCalienteArq()) {
        Marcador.addMarca(
          new Marca(
            fechaActual,
            getAl(),
            getRequest(),
            (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
            "BA",
            nombre,
            "CA",
						"I",
            "S",
						""));
      }

      StringBuffer sb = new StringBuffer();
      sb.append(nombre);
      sb.append(".xml");
			FICH_XML = sb.toString();
			// Replaces the working document entirely, so anything assigned before this call is
			// lost.
			doc = oParser.setXML(FICH_XML,XMLURL);
			setParsear();
			String tipoMarca = (esInforme?"INFORME":"FICHERO");
			bEsFichero         = true;
			// The attributes are read from the element named INFORME or FICHERO, depending on the
			// kind of load, in the document just parsed.
			strContentType     = DOMManager.verAtributo(tipoMarca,"contenido",doc);
			strNombreDruidaFichero  = DOMManager.verAtributo(tipoMarca,"nombre",doc);
			strExtensionDruidaFichero = DOMManager.verAtributo(tipoMarca,"extension",doc);
			// A descargable value of "SI", in any letter case, forces the content type to
			// application/octet-stream and overrides the contenido attribute read just above.
			if (DOMManager.verAtributo(tipoMarca,"descargable",doc).toUpperCase().equals("SI")) {
				bDescargable		   = true;
				strContentType		 = "application/octet-stream";
			}
			if (esInforme) {
				strPlantillaFOP	 = strTemplate;
        StringBuffer sbTmp = new StringBuffer();
        sbTmp.append(nombre);
        sbTmp.append(getAl());
				// The report name is the base name plus the language code. For example, "ventas"
				// with "es" gives "ventases". generaInforme writes and looks up its files under
				// this name.
				strNombreInforme = sbTmp.toString();
				bEsInforme			 = true;
			}
      if (Contexto.getTrazasEnCalienteArq()) {
        Marcador.addMarca(
          new Marca(
            fechaActual,
            getAl(),
            getRequest(),
            (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
            "BA",
            nombre,
            "CA",
						"F",
            "S",
						""));
      }
    } catch (MalformedURLException eu) {
      StringBuffer sb2 = new StringBuffer();
      sb2.append("La lectura del documento '");
      sb2.append(FICH_XML);
      sb2.append("' ha causado una MalformedURLException");
      throw new Exception(em(sb2.toString()));
		} catch (IOException ei) {
			throw ei;
		} catch (Exception e) {
			throw e;		
		}
  }
  
	/**
   * Asigna conectores a sendas etiquetas ROWSET/REJILLA de la p&aacute;gina
   * @param tag REJILLA para sustituir el nodo; en otro caso se asigna a un ROWSET
   * @param nombre Identificador del tag a buscar
   * @param conector Contenido con el que rellenar el ROWSET/REJILLA
   */
	public void asignar(String tag, String nombre, DruidaConector conector) throws Exception {
    if ( conector != null ) {
			if (tag.equals("REJILLA")) {
				// The connector XML is imported into this document before insertion, because DOM
				// nodes cannot be moved between documents. REJILLA replaces the node; other tags
				// fill a ROWSET.
				DOMManager.cambiarNodo("REJILLA",nombre, (Element)doc.importNode(conector.getXML(),true), getXML());
			} else { 
				DOMManager.asignar("ROWSET","nombre",nombre, (Element)doc.importNode(conector.getXML(),true), getXML());
			}
    } else {
      throw new Exception("No puede asignar un conector nulo");
    }
  }

	public void asignar(String tag, String nombre, DruidaConector conector1, DruidaConector conector2, String nombreColumna) throws Exception {
	}
	
	/**
   * Asigna los campos de un ROWSET del conector en el TAG id, nombre, del DOCUMENTO XML base
   * @param tag		String. Es el TAG sobre el que se aplica el cambio. (lista, combo, etc.)
   * @param id String. Codigo del TAG sobre el que se aplica el cambio
   * @param conector		DRUIDACONECTOR. Es el conector con los datos
   * @param columna	String. Nombre de la columna que aportará el dato
   */
	public void asignar(String tag, String id, DruidaConector conector,String columna) throws Exception {
    if ( conector != null ) {
			// These tag types receive the whole rowset. Every other tag receives only the single
			// value of the column, read through conector.valor.
			if (tag.equals("FICHERO") || tag.equals("COMBO") || tag.equals("LISTA") 
				|| tag.equals("LISTAEDITABLE") || tag.equals("LISTADOA")
				|| tag.equals("GRAFICO") || tag.equals("MATRIZJS")) {
				asignarRowset(tag,id,conector,columna);
			} else {
				asignar(tag,id,conector.valor(columna));
			}
    } else {
      throw new Exception("No puede asignar un conector nulo");
    }	
  }
	/**
   * Asigna los campos de un ROWSET del conector en un COMBO del DOCUMENTO XML base
   * @param tag		String. Es el TAG sobre el que se aplica el cambio. Solo admite COMBO
   * @param id String. Codigo del TAG sobre el que se aplica el cambio
   * @param conector		DRUIDACONECTOR. Es el conector con los datos
   * @param columna String. Nombre de la columna que aportará el dato
	 * @param key String. Clave del campo sobre el que se aplica el cambio
	 * @param value	String. Valor del campo sobre el que se aplica el cambio
   */
	public void asignar(String tag, String id, DruidaConector conector,String columna, String key, String value) throws Exception {
    if ( conector != null ) {
			// Only COMBO accepts key and value. The rowset is assigned first so that the key and
			// value refer to the options just inserted.
			if (tag.equals("COMBO")) {
				asignar(tag,id,conector,columna);
				DOMManager.asignar(tag, "nombre", id, getXML(),"del conector","de la página", key, value);
			} else {
				throw new Exception("El metodo asignar (key, value) solo se puede utilizar con objetos del tipo COMBO");
			}
    } else {
      throw new Exception("No puede asignar un conector nulo");
    }	
  }
	  	  
	/**
   * Asigna un objeto en TAGS de tipo input en el XML para su posterior recuperación en el CONECTOR
   * @param tag Tipo de objeto a buscar en el DOC XML
   * @param nombre Código del objeto a buscar en el DOC XML.
   * @param objeto Contenido al que se le aplicará el cambio.
   */	 	 	 	 
	public void asignar(String tag, String nombre, DruidaDOMObjeto objeto) throws Exception {
		asignar(tag, "nombre", nombre, objeto);
	}	 	 	 	 

	/**
   * Asigna un objeto en TAGS de tipo input en el XML para su posterior recuperación en el CONECTOR
   * @param tag Tipo de objeto a buscar en el DOC XML
   * @param nombre Código del objeto a buscar en el DOC XML.
   * @param valor Contenido al que se le aplicará el cambio.
   */	 	

	public void asignar(String tag, String nombre, String valor) throws Exception {
		String tAsignearTmp   = tag;
    String nombrePropStr  = "nombre";
    String valorPropStr   = "valor";
		// On preparsed pages, a language ending in "PR" means the XML already holds HTML INPUT
		// elements. VAR and LABELC are then written as INPUT elements keyed by NAME and VALUE.
		// LABELC also targets the hidden input named "h" + nombre; for example, "total" becomes
		// "htotal".
		if (strAl!=null) {
			if (strAl.endsWith("PR")) {
				if (tag.equals("VAR")) {
					tAsignearTmp  = "INPUT";
          nombrePropStr = "NAME";
          valorPropStr  = "VALUE";
        } else if (tag.equals("LABELC")) {
					tAsignearTmp  = "INPUT";
          nombrePropStr = "NAME";
          valorPropStr  = "VALUE";
          StringBuffer sbTmp = new StringBuffer();
					sbTmp.append("h"); 
					sbTmp.append(nombre);
          nombre = sbTmp.toString();
        }
      }
    }
		DOMManager.asignar(tAsignearTmp,nombrePropStr, nombre, valorPropStr, valor, getXML());
	}	 	 	 
	
	public void asignar(String tag, String id, String destino, DruidaDOMObjeto objeto) throws Exception {
		DOMManager.colgar(tag, id, destino, objeto.getXML(), getXML());
	}	 	 
	
	public void asignar(String tag, String nombrePropiedad, String nombre, String valorPropiedad, String valor) throws Exception {
		DOMManager.asignar(tag, nombrePropiedad, nombre, valorPropiedad, valor, getXML());
	}
		
	/**
   * Asigna los campos de varios ROWSET DE VARIOS CONECTORES en el TAG id, nombre, del DOCUMENTO XML base
   * @param tag String. Los tags VAR, TEXT, LABEL y LABELC no se tratan
   * @param nombre String. nombre del nodo a localizar en el documento
   * @param vector Vector de objetos DRUIDACONECTOR. Son los conectores con datos a aportar 
   * @param campo String. nombre del campo que tendrá el dato a aportar
   */	 
	public void asignar(String tag, String nombre, Vector vector,String campo) throws Exception {
		if (vector != null) {
			if (vector.size() == 0) throw new Exception("El vector de conectores debe tener al menos un elemento");
      // For VAR, TEXT, LABEL and LABELC this method silently does nothing. An empty vector throws,
      // while null elements or elements with null XML are skipped.
      if ( !tag.equals("VAR") && !tag.equals("TEXT") && !tag.equals("LABEL") && !tag.equals("LABELC") ) {
        Vector vTmpCn = new Vector();
				int n = vector.size();
				for (int i=0;i<n;i++) {
					if ( vector.elementAt( i ) != null ) {
						Element drdTmp = ((DruidaConector)vector.elementAt( i )).getXML();
						if ( drdTmp != null )
							vTmpCn.addElement((Element)doc.importNode(drdTmp,true));
						drdTmp = null;
          }
        }
        DOMManager.asignar("ROWSET","ID", campo, "nombre" , nombre , vTmpCn  , getXML(),"del conector","de la página");
        vTmpCn = null;
      }
		} else {
			throw new Exception("No puede asignar un conector nulo");
		}
	}
	
	/**
   * Asigna un atributo a un nodo con TAG propiedad y valor 'nombre' en el XML para su posterior recuperación en el CONECTOR
	 * @param tag
   * @param nombre Código del objeto a buscar en el DOC XML.
	 * @param propiedad propiedad a asignar
   * @param valor Contenido al que se le aplicará el cambio.
   */	 
	public void asignarAtributo(String tag, String nombre, String propiedad, String valor) throws Exception {
		DOMManager.cambiarAtributo(tag, "nombre", nombre, propiedad, valor, getXML());
	}
	
	/**
   * Asigna un valor dentro de un documento
	 * @param tag
   * @param nombre Código del objeto a buscar en el DOC XML.
	 * @param nombrePropiedad
   * @param valorPropiedad Contenido al que se le aplicará el cambio.
   */	 
	public void asignarDentro(String tag, String nombre, String nombrePropiedad, String valorPropiedad) throws Exception {
		setXML(DOMManager.asignarDentro(tag, nombre, nombrePropiedad, valorPropiedad, getXML()));
	}
	
	/** 
	 * Genera un fichero a partir de un módulo de datos y lo asigna como FICHERO en el XML.
   * @param tag No se utiliza
   * @param nombre Código del objeto en el DOC XML
   * @param paramBusqueda Identificador del módulo de datos
   * @param campo Identificador del campo en el CONECTOR; si está vacío se usa el nombre
   * @param vector Vector de parámetros para generar el conector
   */ 	 	 

	public void asignarFichero(String tag, String nombre, String paramBusqueda, String campo, Vector vector) throws Exception {
	  StringBuffer sb = new StringBuffer();
    sb.append(nombre);
    sb.append(getAl());
    // The template name is nombre plus the language code. The rowset built below refers to the
    // file as "fichero" followed by that name, with FICHEROSTREAM as its type.
    String strNombreTemplate = sb.toString();
		conectarFichero(strNombreTemplate, paramBusqueda, campo, vector);
    String campoTmp = (campo==null?"":campo);
    // When campo is null or blank, the page tag name doubles as the rowset ID and column.
    String tmp      = (campoTmp.trim().length()==0?nombre:campo);
    StringBuffer sbXml = new StringBuffer();
    sbXml.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
    sbXml.append("<ROWSET ID=\"");
    sbXml.append(tmp);
    sbXml.append("\">");
    sbXml.append("<ROW>");
    sbXml.append("<CAMPO NOMBRE=\"SALIDA\" TIPO=\"FICHEROSTREAM\">");
    sbXml.append("fichero");
    sbXml.append(strNombreTemplate);
    sbXml.append("</CAMPO>");
    sbXml.append("</ROW>");
    sbXml.append("</ROWSET>");
		String xmlTmp = sbXml.toString();
		Document xmlFichero = oParser.convierte(xmlTmp);
		xmlTmp = null;
	  DruidaConector aux = new DruidaConector();
		aux.setXML(xmlFichero.getDocumentElement());
		// The synthetic connector is assigned through the FICHERO branch of asignar, so it goes
		// through asignarRowset rather than a plain value assignment.
		asignar("FICHERO",nombre,aux,tmp);
	}
	
  public void asignarRowset(String tag, String nombre, DruidaConector conector,String id) throws Exception {
    Date fechaActual = new Date();
    if (Contexto.getTrazasEnCalienteArq()) {
      Marcador.addMarca(
        new Marca(
          fechaActual,
          getAl(),
          getRequest(),
          (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
          "BA",
          nombre,
          "asignarRowset",
					"I",
          "S",
					""));
    }
		String name = "ROWSET";
		String nombreProp = "nombre";
		String valorProp  = "valor";
		String idProp     = "ID";
		if (strAl!=null) {
			// This uses the same preparsed-page convention as asignar(String, String, String): the
			// rowset is located by NAME rather than by nombre.
			if (strAl.endsWith("PR")) {
				nombreProp = "NAME";
				valorProp  = "VALUE";
			}
		}
		DOMManager.asignar(name,idProp,id,nombreProp,nombre, (Element)doc.importNode(conector.getXML(),true), getXML(),"del conector","de la página");
    if (Contexto.getTrazasEnCalienteArq()) {
      Marcador.addMarca(
        new Marca(
          fechaActual,
          getAl(),
          getRequest(),
          (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
          "BA",
          nombre,
          "asignarRowset",
					"F",
          "S",
					""));
    }
  }
	  	  
	/** 
	* Borra el fichero de TMP.UPLOAD y el de igual nombre de TMP.UPLOAD2
	* @param strNombre nombre del fichero
	*/
	public boolean borrarFichero(String strNombre) throws Exception {
		String strBaseUpload = Contexto.getPropiedad("TMP.UPLOAD");
		StringBuffer sb = new StringBuffer();
		sb.append(strBaseUpload);
		sb.append("/");
		sb.append(strNombre);
		File fPdf							= new File(sb.toString());
		// The file is deleted only if its canonical path is inside TMP.UPLOAD, so a name carrying
		// ".." or an absolute path cannot delete anything outside that directory. The &&
		// short-circuits, so delete is never attempted on a name that fails the test.
		boolean blBorradoPDF	= estaDentroDe(strBaseUpload, fPdf) && fPdf.delete();
		boolean blBorradoFO		= true;
		// A failure while reading TMP.UPLOAD2 or resolving paths under it is swallowed, and
		// blBorradoFO keeps its initial true. A missing second directory therefore does not make
		// the overall result false.
		try {
      String strBaseUpload2 = Contexto.getPropiedad("TMP.UPLOAD2");
      StringBuffer sbTmp = new StringBuffer();
      sbTmp.append(strBaseUpload2);
      sbTmp.append("/");
      sbTmp.append(strNombre);
			File fFo	= new File(sbTmp.toString());
			// The second copy is deleted only if it lies inside TMP.UPLOAD2.
			blBorradoFO					= estaDentroDe(strBaseUpload2, fFo) && fFo.delete();
		} catch (Exception e) {
    }
		// Returns true only when both deletions succeeded, or when the second step threw before
		// assigning its flag.
		return (blBorradoPDF && blBorradoFO);
	}

	/**
	* Indica si el fichero queda dentro del directorio base indicado
	* @param strBase directorio base
	* @param fichero fichero a comprobar
	*/
	private static boolean estaDentroDe(String strBase, File fichero) throws IOException {
		// Both sides are compared as canonical paths, so "..", "." and symbolic links are resolved
		// before the prefix test. The separator appended to the base stops a sibling directory
		// that shares a prefix from passing: with base /tmp/up, the file /tmp/upload/x gives
		// "/tmp/upload/x", which does not start with "/tmp/up/".
		String strRaiz = new File(strBase + "/").getCanonicalPath();
		if (!strRaiz.endsWith(File.separator)) {
			strRaiz = strRaiz + File.separator;
		}
		return fichero.getCanonicalPath().startsWith(strRaiz);
	}	 	 	  
   	  
	/**
   * Borra nodos del documento XML
   * @param tag Tipo de objeto a buscar en el DOC XML
   * @param nombre Código del objeto a buscar en el DOC XML.
	 */
	public void borrarNodo(String tag,String nombre) throws Exception {
		borrarNodo(tag,"nombre",nombre);
	}	 
		  	  
	/**
   * Borra nodos del documento XML
   * @param tag Tipo de objeto a buscar en el DOC XML
	 * @param nombre Nombre de la propiedad del TAG
   * @param nombrePropiedad Valor de la propiedad del TAG
   */
	public void borrarNodo(String tag,String nombre,String nombrePropiedad) throws Exception {
		DOMManager.eliminarNodo(tag,nombre,nombrePropiedad,getXML());
	}
  
	/**
   * Carga el CONECTOR paginado
	 */
	public DruidaConector cargaPaginado(String ts) throws Exception {
		return DOMManager.cargaPaginado(ts, getXML(), getAl(), getRequest());
	}
	
	/**
   * Carga el CONECTOR excluible de paginación
	 */
	public DruidaConector cargaPaginadoExcepcion(String ts) throws Exception {
		return DOMManager.cargaPaginadoExcepcion(ts, getXML(), getAl(), getRequest());
	}
	
	/**
   * Checkea un combo para dejar seleccionada la opción que dicte el parametro 2
   * @param tAsignearTmp Nombre del objeto XML a buscar
   * @param valor Valor a buscar
	 */
	public void checkCombo(String tAsignearTmp,String valor) throws Exception {
		DOMManager.checkeaCombo("COMBO","nombre",tAsignearTmp,getXML(),valor);
	}
	 	 
	/**
   * Cierra la apertura de una transacción de BBDD
   */
  
	public void cierraTransaccion() {
		hayFinTransaccion = true;
	}
  /** 
   * Concatena valores a atributos de los nodos en el DOM
   */
	public void concatenarAtributo() throws Exception {
    String tag = "CONCATENARATRIBUTO";
  	agregarMarca(tag);
		modificarAtributoNodo(tag);
  	agregarMarca(tag);
	}
		 	 
	/**
   * Genera un CONECTOR que viene al método DIRECTAMENTE DESDE LA CAPA DE NEGOCIO. Además, asigna los parámetros
   * inicio de transacción e idioma por defecto.
   *	Con éste método no es necesario pasar parámetro como vector de String. Sólo recibe
   * el identificador del módulo de datos
   *
   * @param ts Código del objeto a buscar
   */
	protected DruidaConector conectar(String ts) throws Exception {
		try {
			Date fechaActual = new Date();
      if (Contexto.getTrazasEnCalienteArq()) {
        Marcador.addMarca(
          new Marca(
            fechaActual,
            getAl(),
            getRequest(),
            (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
            "ON",
            ts,
            "conectar6",
						"I",
            "S",
						"",
						"-nada-"));
      }
      DruidaConector drdTmp = null;
      String idioma = getAl();
			// The transaction flags are passed to the connector as they stand at this moment.
			// iniciaTransaccion or cierraTransaccion must therefore be called before conectar for
			// them to apply.
			drdTmp = new DruidaConector(ts,getXML(),request,idioma,hayInicioTransaccion,hayFinTransaccion);
			// esNA always reflects the most recent connector created, whichever overload created
			// it.
			esNA	 	= drdTmp.esNA();
			if (Contexto.getTrazasEnCalienteArq()) {
        Marcador.addMarca(new Marca(
          fechaActual,
          getAl(),
          getRequest(),
          (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
          "ON",
          ts,
          "conectar6",
					"F",
          "S",
					""));
      }
      return drdTmp;
		}catch(Exception e) {
			throw e;
		}
	}
	 					
	/**
   * Genera un CONECTOR que viene al método DIRECTAMENTE DESDE LA CAPA DE NEGOCIO. Además, asigna los parámetros
   * inicio de transacción e idioma por defecto.
   *	Con éste método no es necesario pasar parámetro como vector de String. Sólo recibe
   * el identificador del módulo de datos y un parámetro
   *
   * @param ts Código del objeto a buscar
   * @param p1 Parámetro para las variables en el CONECTOR
   */
	protected DruidaConector conectar(String ts, String p1) throws Exception {
		try {
			Date fechaActual = new Date();
      if (Contexto.getTrazasEnCalienteArq()) {
        Marcador.addMarca(
          new Marca(
            fechaActual,
            getAl(),
            getRequest(),
            (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
            "ON",
            ts,
            "conectar5",
						"I",
            "S",
						"",
						p1));
      }
      DruidaConector drdTmp = null;
      String idioma = getAl();
      drdTmp = new DruidaConector(ts,p1,getXML(),request,idioma,hayInicioTransaccion,hayFinTransaccion);
      esNA  	= drdTmp.esNA();
		  if (Contexto.getTrazasEnCalienteArq()) {
        Marcador.addMarca(new Marca(
          fechaActual,
          getAl(),
          getRequest(),
          (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
          "ON",
          ts,
          "conectar5",
					"F",
          "S",
					""));
      }
      return drdTmp;
	  	}catch(Exception e) {
			throw e;
	  	}
	}
	 	 
	/**
   * Genera un CONECTOR que viene al método DIRECTAMENTE DESDE LA CAPA DE NEGOCIO. Además, asigna los parámetros
   * inicio de transacción e idioma por defecto.
   *	Con éste método no es necesario pasar parámetro como vector de String. Sólo recibe
   * el identificador del módulo de datos y dos parámetros
   *
   * @param ts Código del objeto a buscar
   * @param p1 Parámetro 1 para las variables en el CONECTOR
   * @param p2 Parámetro 2 para las variables en el CONECTOR
   */
	protected DruidaConector conectar(String ts, String p1, String p2) throws Exception{
    try {
      StringBuffer sbTmp = new StringBuffer();
      sbTmp.append(p1);
      sbTmp.append("-");
      sbTmp.append(p2);
      Date fechaActual = new Date();
      if (Contexto.getTrazasEnCalienteArq()) {
        Marcador.addMarca(
          new Marca(
            fechaActual,
            getAl(),
            getRequest(),
            (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
            "ON",
            ts,
            "conectar4",
						"I",
            "S",
						"",
						sbTmp.toString()));
      }
      DruidaConector drdTmp = null;
      String idioma = getAl();
      drdTmp = new DruidaConector(ts,p1,p2,getXML(),request,idioma,hayInicioTransaccion,hayFinTransaccion);
      esNA  	= drdTmp.esNA();
      if (Contexto.getTrazasEnCalienteArq()) {
        Marcador.addMarca(new Marca(
          fechaActual,
          getAl(),
          getRequest(),
          (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
          "ON",
          ts,
          "conectar4",
					"F",
          "S",
					""));
      }
      return drdTmp;
    }catch(Exception e) {
      throw e;
    }
	}	 	 	 	
	/**
   * Genera un CONECTOR que viene al método DIRECTAMENTE DESDE LA CAPA DE NEGOCIO. Además, asigna los parámetros
   * inicio de transacción e idioma por defecto.
   *	Con éste método no es necesario pasar parámetro como vector de String. Sólo recibe
   * el identificador del módulo de datos y tres parámetros
   *
   * @param ts Código del objeto a buscar
   * @param p1 Parámetro 1 para las variables en el CONECTOR
   * @param p2 Parámetro 2 para las variables en el CONECTOR
   * @param p3 Parámetro 3 para las variables en el CONECTOR
   */
	protected DruidaConector conectar(String ts, String p1, String p2, String p3) throws Exception{
    try {
      StringBuffer sbTmp = new StringBuffer();
      sbTmp.append(p1);
      sbTmp.append("-");
      sbTmp.append(p2);
      sbTmp.append("-");
      sbTmp.append(p3);
      Date fechaActual = new Date();
      if (Contexto.getTrazasEnCalienteArq()) {
        Marcador.addMarca(
          new Marca(
            fechaActual,
            getAl(),
            getRequest(),
            (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
            "ON",
            ts,
            "conectar3",
						"I",
            "S",
						"",
						sbTmp.toString()));
      }
      DruidaConector drdTmp = null;
      String idioma = getAl();
      drdTmp = new DruidaConector(ts,p1,p2,p3,getXML(),request,idioma,hayInicioTransaccion,hayFinTransaccion);
      esNA  	= drdTmp.esNA();

      if (Contexto.getTrazasEnCalienteArq()) {
        Marcador.addMarca(new Marca(
          fechaActual,
          getAl(),
          getRequest(),
          (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
          "ON",
          ts,
          "conectar3",
					"F",
          "S",
					""));
      }
      return drdTmp;
    }catch(Exception e) {
      throw e;
    }
	}	 	 	 	
	
	/**
   * Genera un CONECTOR que viene al método DIRECTAMENTE DESDE LA CAPA DE NEGOCIO. Además, asigna los parámetros
   * inicio de transacción e idioma por defecto.
   *	Con éste método no es necesario pasar parámetro como vector de String. Recibe
   * el identificador del módulo de datos y tiene como parámetros un array de SQLPLUS aportado por un ArrayList.
   *
   * @param ts Código del objeto a buscar
   * @param arrayList ArrayList con la lista de parámetros
   */
	protected DruidaConector conectar(String ts, ArrayList arrayList) throws Exception {
    try {
      Vector vTmp = new Vector();
      // The ArrayList is copied into a Vector so all parameter lists go through the Vector
      // overload.
      for (int i=0;i<arrayList.size();i++) {
        vTmp.addElement(arrayList.get(i));
      }
      return conectar(ts,vTmp);
    }catch(Exception e) {
      throw e;
    }
	}	 	 	 	 
		 	 	 	 
	/**
   * Genera un CONECTOR que viene al método DIRECTAMENTE DESDE LA CAPA DE NEGOCIO. Además, asigna los parámetros
   * inicio de transacción e idioma por defecto.
   *	Con éste método no es necesario pasar parámetro como vector de String. Recibe
   * el identificador del módulo de datos y tiene como parámetros un array de SQLPLUS como parámetro.
   *
   * @param ts Código del objeto a buscar
   * @param vector Vector con la lista de parámetros
   */
	protected DruidaConector conectar(String ts, Vector vector) throws Exception {
    try {
      Date fechaActual = new Date();
      if (Contexto.getTrazasEnCalienteArq()) {
        Marcador.addMarca(
          new Marca(
            fechaActual,
            getAl(),
            getRequest(),
            (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
            "ON",
            ts,
            "conectar2",
						"I",
            "S",
						"",
						vector.toString()));
      }
      DruidaConector drdTmp = null;
      String idioma = getAl();
      drdTmp = new DruidaConector(ts,vector,getXML(),request,idioma,hayInicioTransaccion,hayFinTransaccion);
      esNA  	= drdTmp.esNA();

      if (Contexto.getTrazasEnCalienteArq()) {
        Marcador.addMarca(new Marca(
          fechaActual,
          getAl(),
          getRequest(),
          (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
          "ON",
          ts,
          "conectar2",
					"F",
          "S",
					""));
      }
      return drdTmp;
    }catch(Exception e) {
      throw e;
    }
	}	 	 	 	 
	/**
   * Genera un CONECTOR que viene al método DIRECTAMENTE DESDE LA CAPA DE NEGOCIO. Además, asigna los parámetros
   * inicio de transacción e idioma por defecto
   *	Recibe como parámetros el identificador del módulo de datos, la lista de parámetros con el formato SQLPLUS y
   * el documento resultante de la acción anterior del canal.
   *
   * @param ts Código del objeto a buscar
   * @param vector Vector con la lista de parámetros
	 * @param parametros Documento a enviar al XML, incluídos los parciales.
   */
	protected DruidaConector conectar(String ts, Vector vector, Document parametros) throws Exception {
    try {
      Date fechaActual = new Date();
      if (Contexto.getTrazasEnCalienteArq()) {
        Marcador.addMarca(
          new Marca(
            fechaActual,
            getAl(),
            getRequest(),
            (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
            "ON",
            ts,
            "conectar1",
						"I",
            "S",
						"",
						vector.toString()));
      }
      DruidaConector drdTmp = null;
      String idioma = getAl();
      // The caller's document is passed to the connector in place of the page document.
      drdTmp = new DruidaConector(ts,vector,parametros,request,idioma,hayInicioTransaccion,hayFinTransaccion);
      esNA  	= drdTmp.esNA();
      if (Contexto.getTrazasEnCalienteArq()) {
        Marcador.addMarca(new Marca(
          fechaActual,
          getAl(),
          getRequest(),
          (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
          "ON",
          ts,
          "conectar1",
					"F",
          "S",
					""));
      }
      return drdTmp;
    }catch(Exception e) {
      throw e;
    }
	}
	/**
   * Genera el CONECTOR que produce un fichero a partir de un módulo de datos
   *
   * @param nombre Nombre del fichero a generar
   * @param ts Código del módulo de datos
   * @param campo Identificador del campo en el CONECTOR
   * @param vector Vector con la lista de parámetros
   */
	private DruidaConector conectarFichero(String nombre, String ts, String campo, Vector vector) throws Exception {
    try {
      Date fechaActual = new Date();
      if (Contexto.getTrazasEnCalienteArq()) {
        Marcador.addMarca(
          new Marca(
            fechaActual,
            getAl(),
            getRequest(),
            (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
            "ON",
            ts,
            "asignarFichero",
						"I",
            "S",
						"",
						vector.toString()));
      }
      DruidaConector drdTmp = null;
      String idioma = getAl();
      // The file name and field are handed to the connector so that it produces the file.
      // asignarFichero then refers to that file by the same name.
      drdTmp = new DruidaConector(ts,vector,getXML(),request,idioma,hayInicioTransaccion,hayFinTransaccion,nombre,campo);
      esNA  	= drdTmp.esNA();
      if (Contexto.getTrazasEnCalienteArq()) {
        Marcador.addMarca(new Marca(
          fechaActual,
          getAl(),
          getRequest(),
          (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
          "ON",
          ts,
          "asignarFichero",
					"F",
          "S",
					""));
      }
      return drdTmp;
    }catch(Exception e) {
      throw e;
    }
	}
	  	  
	/** Llama al método Action al que lance en nombre del ON; es decir,
   * ejecucionAction si el nombre es pru.ON.
   *	@param ts		String, si este método es llamado desde otro ON cualquiera debe poner ts=""
   */
	protected void conectorAction(String ts) {
		if (cAction!=null) {
			cAction.conectorAction(ts,request);
		}
	}
  	 	 	 	  	 	 	 	  
	/** Llama al método Action al que lance en nombre del ON; es decir,
   * ejecucionActionVista si el nombre es pru.ON.
   *	 @param ts		String
   *	 @param vista	Boolean, que determina si el Action ha de volver al mismo ON (vista=true) o si ha de
   *	 llevar al ON original (vista=false)
   */
	protected void conectorAction(String ts, boolean vista) {
		if (cAction!=null) {
			cAction.conectorAction(ts,vista,request);
		}
	}
	 	 	 	  
  /**
	 * Indica al conector de acciones si la redirección se hace sobre el opener
	 *	 @param bOpener	Boolean
   */
	protected void conectorActionOpener(boolean bOpener) {
		if (cAction!=null) {
			cAction.conectorActionOpener(bOpener);
		}
	}
	  	  
	/** Asigna un parámetro que se pone en el conector de
   * acciones para que acompañe al canal en su vuelta a la vista.
   *	 @param nombre	String
   *	 @param valor	String
   */
	protected void conectorActionParametro(String nombre, String valor) throws Exception {
		if (cAction!=null) {
			cAction.conectorActionParametro(nombre, valor);
		}
	}
	protected void conectorAviso(String s) {
		if (cAction!=null) {
			cAction.conectorAviso(s);
		}
	}
	protected void conectorAviso(String s1, String s2) {
		if (cAction!=null) {
			cAction.conectorAviso(s1, s2);
		}
	}
	protected void conectorAvisoModal(String s) {
		if (cAction!=null) {
			cAction.conectorAvisoModal(s,request);
		}
	}
	protected void conectorAvisoModal(String s, boolean b) {
		if (cAction!=null) {
			cAction.conectorAvisoModal(s,b,request);
		}
	}	 	 	 	 
	protected void conectorAvisoModalOpener(boolean b) {
		if (cAction!=null) {
			cAction.conectorAvisoModalOpener(b);
		}
	}
	protected void conectorAvisoModalParametro(String s1, String s2) throws Exception {
		if (cAction!=null) {
			cAction.conectorAvisoModalParametro(s1,s2);
		}
	}
	/**
	   *	 Retorna la Direccion IP del cliente
	   * @return
	   * @throws Exception
	   */
	protected String conectorIP() throws Exception{
		// Assumes a request is present. conectorIP fails when there is none.
		String dir = ((ServletRequest)request).getRemoteAddr();
		return dir;
	}

	protected String conectorNombreServlet() {
		return AppServlet;
	}

	/**
	   *	 Devuelve un HashMap con todos los parámetros recibidos por la acción
	   * @return
	   */
	public HashMap conectorParametro() {
    // Each value comes from conectorParametro, so attributes shadow parameters of the same name.
    // conectorParametros returns null when there is no request, and this loop would then fail on
    // it.
    HashMap vector = new HashMap();
    Enumeration en = conectorParametros();
		while (en.hasMoreElements()) {
      String clave = (String)en.nextElement();
      vector.put(clave,((ServletRequest)request).getParameter(clave));
      clave = null;
    }
    return vector;
	}
	/**
	   *	 Devuelve un String con el parametro que se busca en el ServletRequest
	   * @param p
	   * @return
	   */
	public String conectorParametro(String p)  {
		// The parameter "URI" is always read from the request parameters. Any other name first
		// looks at request attributes, which conectorParametro(nombre, valor) may have set, and
		// falls back to the parameter. With no request it returns null. A non-String attribute
		// under that name causes a ClassCastException.
		if ((p!=null) && (p.equals("URI")) && (request!=null)) {
			return ((ServletRequest)request).getParameter(p);
		} else {
			return (request==null?null:(((ServletRequest)request).getAttribute(p)==null?
	                        ((ServletRequest)request).getParameter(p):
	                        (String)((ServletRequest)request).getAttribute(p)));
		}
  }
  
  /**
	   * Asigna un parámetro a la petición que llega al servidor
   * @param nombre Nombre del parámetro a asignar
   * @param valor Valor que se le quiere asignar al parametro anterior
   */
	public void conectorParametro(String nombre, String valor) throws Exception {
    if (request!=null) {
      ((ServletRequest)request).setAttribute(nombre,valor);
    }
  }
  
	public String conectorParametroContexto(String p) throws Exception {
		return Contexto.getPropiedad(p);
	}
	/**
   * Llama a la clase Contexto para que devuelva el valor del
   * parámetro que se le envía. Si no está lo sustituye por defecto.
	 * @param contexto
	 * @param defecto
	 * @return String
	 * @throws Exception
	 */
	public String conectorParametroContexto(String contexto, String defecto) throws Exception {
		return Contexto.getPropiedad(contexto,defecto);
	}
  /**
   * Devuelve el parámetro, o el valor por defecto si no existe, recortado si se pide
	 * @param conectorParamStr
	 * @param defaultTmp
	 * @param trimTmp
	 * @return
	 */
	public String conectorParametroLimpia(String conectorParamStr, String defaultTmp, 
                       boolean trimTmp) {
    // When the value is missing, the default is returned as given and is never trimmed.
    String tmpStr = conectorParametro(conectorParamStr);
    if ( tmpStr == null )
      return( defaultTmp );
    else
      return( trimTmp ? tmpStr.trim() : tmpStr );
	}

	/**
	   * Devuelve un atributo de la petición
	   * @param objeto
	   * @return
	   * @throws Exception
	   */
	public Object conectorParametroObjeto(String objeto) throws Exception {
		return (request!=null?((ServletRequest)request).getAttribute(objeto):null);
	}
	/**
	   * Añade un atributo a la petición
	   * @param objeto1
	   * @param objeto2
	   * @throws Exception
	   */
	public void conectorParametroObjeto(String objeto1, Object objeto2) throws Exception {
		if (request!=null) {
      ((ServletRequest)request).setAttribute(objeto1,objeto2);
    }
	}
	/**
	   * carga de la sesion el parametro String p
	   * @param p
	   * @return
	   */
	public Object conectorParametroSesion(String p) {
		// Unlike the other session helpers, this has no null check on request. It also creates a
		// session if none exists.
		return request.getSession().getAttribute(p);
	}

	public void  conectorParametroSesion(String nombre,Object objeto) {
		request.getSession().setAttribute(nombre,objeto);
  }
  
  /**
	   *	 borra todos los datos de la sesión del usuario
	   */
  public void  conectorParametroSesionBorrar() {
    // Every session attribute is removed. The enumeration is taken before the removals start.
    if (request!=null) {
      Enumeration params = request.getSession().getAttributeNames();
      while (params.hasMoreElements()) {
        request.getSession().removeAttribute((String)params.nextElement());
      }
    }
  }
  
	/**
	   *	 borra un dato de la sesión del usuario
	   */
  public void  conectorParametroSesionBorrar(String nombre) {
    if (request!=null) {
      request.getSession().removeAttribute(nombre);
    }
	}
  
   
	/**
	   * Devuelve los nombres de los parámetros del request, o null si no hay request
	   */
	public Enumeration conectorParametros() {
    // Returns null rather than an empty enumeration when there is no request. Callers must check
    // for null, as pagina does.
    return (request==null?null:request.getParameterNames());
	}	 	 
  	 	 	 	  	 	 	 	  	 	 	 	  	 	 	 	  
  /**
	   *	 Devuelve el nombre de usuario.
	   * @return
	   * @throws Exception
	   */
	protected String conectorUsuario() throws Exception{
    // A remote user is always required, even when stub users are in use.
    if (request.getRemoteUser() == null) throw new Exception("Usuario nulo. Imposible recuperar el usuario remoto. "+
                                                       "Por favor, revise la configuración de su plataforma.");
		if (Contexto.getTaponesEjecutar()) {
      StringBuffer sbTmp = new StringBuffer();
      sbTmp.append("simulador");
      sbTmp.append(".xml");
      ParserBase parserTmp = Contexto.getParser();
      Document xml = parserTmp.setXML(sbTmp.toString(),Contexto.getPropiedad("HOT","LOGS"));
			parserTmp = null;
			NodeList nUsuarios = xml.getElementsByTagName("SIMULADOR");
			xml = null;
			String s2 = request.getRemoteUser();
			try {
				// The loop keeps overwriting s2, so the usuario attribute of the last SIMULADOR
				// element wins. With no such element the real remote user is returned.
				for (int i=0;i<nUsuarios.getLength();i++) {
					Element e = (Element)nUsuarios.item(i);
					s2 = e.getAttribute("usuario");
					e = null;
				}
			} catch (Exception e) {
        // en caso de error de recuperación de un fichero de tapones
        // se usa el usuario remoto
      }
			nUsuarios = null;
			return s2;
		} else
			return request.getRemoteUser();
	}
	public DruidaDOMObjeto crearCHECKBOX(String id, String valor, String checked, String criterio, String limpiar, String longitud, String Alt1, String Alt2) throws Exception{
		DruidaDOMObjeto oTmp = new DruidaDOMObjeto();
		oTmp.crearCHECKBOX(id,valor,checked,criterio,limpiar,longitud,Alt1,Alt2,getXML());
		return oTmp;
	}

  public DruidaDOMObjeto crearCaja(String criterio, String name, String id, String alineacion, String justificado, String Alt1, String Alt2, String value, String checked, String sl) throws Exception{
		DruidaDOMObjeto oTmp = new DruidaDOMObjeto();
		oTmp.crearCAJA(criterio,name,id,alineacion,justificado,Alt1,Alt2,value,checked,sl,getXML());
		return oTmp;
	}
	public DruidaDOMObjeto crearCombo(String nombreTmp, String Alt1, String Alt2, String Alt3, String Alt4, String Alt5, String Alt6, Vector oparams) throws Exception{
		DruidaDOMObjeto oTmp = new DruidaDOMObjeto();
		oTmp.crearCOMBO(nombreTmp,Alt1,Alt2,Alt3,Alt4,Alt5,Alt6,oparams,getXML());
		return oTmp;
	}
	public DruidaDOMObjeto crearJAVASCRIPT(String valor) throws Exception{
		DruidaDOMObjeto oTmp = new DruidaDOMObjeto();
		oTmp.crearJAVASCRIPT(valor,getXML());
		return oTmp;
	}	
	public DruidaDOMObjeto crearLABEL(String id, String i, String a, String j, String criterio) throws Exception{
		DruidaDOMObjeto oTmp = new DruidaDOMObjeto();
		oTmp.crearLABEL(id,i,a,j,criterio,getXML());
		return oTmp;
	}
	public DruidaDOMObjeto crearLABELC(String id, String criterio, String i, String a, String dato, String textoMostrar) throws Exception{
		DruidaDOMObjeto oTmp = new DruidaDOMObjeto();
		oTmp.crearLABELC(id,criterio,i,a,dato,textoMostrar,getXML());
		return oTmp;
	}	
	public DruidaDOMObjeto crearOCULTO(String id, String op) throws Exception{
		DruidaDOMObjeto oTmp = new DruidaDOMObjeto();
		oTmp.crearOCULTO(id,op,getXML());
		return oTmp;
	}
	
  public DruidaDOMObjeto crearTAG(String id) throws Exception{
		DruidaDOMObjeto oTmp = new DruidaDOMObjeto();
		oTmp.crearTAG(id,getXML());
		return oTmp;
	}
  public DruidaDOMObjeto crearTD(String id, String criterio, String alineacion, String justificado, String Alt1, String Alt2, String valor) throws Exception{
		DruidaDOMObjeto oTmp = new DruidaDOMObjeto();
		oTmp.crearTD(id,criterio,alineacion,justificado,Alt1,Alt2,valor,getXML());
		return oTmp;
	}
	public DruidaDOMObjeto crearTEXTAREA(String id, String i, String a, String j, String criterio, String criterio1, String Alt1, String Alt2, String dato, String dato1) throws Exception{
		DruidaDOMObjeto oTmp = new DruidaDOMObjeto();
		oTmp.crearTEXTAREA(id,i,a,j,criterio,criterio1,Alt1,Alt2,dato,dato1,getXML());
		return oTmp;
	}
	public DruidaDOMObjeto crearTR(String id, String criterio, String alineacion, String justificado) throws Exception{
		DruidaDOMObjeto oTmp = new DruidaDOMObjeto();
		oTmp.crearTR(id, criterio, alineacion, justificado, getXML());
		return oTmp;
	}	
  
  /**
   * Guarda el ON de vuelta atrás
   */
  public void druidaBack(String s){
    h_on = s;
  }

	/**
   * Ejecución del canal
   */
	public abstract void ejecucion() throws Exception;
  
  public void ejecucionCache() throws Exception {}// Para cachear un determinado DE

	/**
   * Ejecución personalizada del canal
   */
	public void ejecutarAccion(int index) throws Exception {}
  
  /** Elimina nodos del DOM indicados por tags ELIMINAR */
	public void eliminar() throws Exception {
    String tag = "ELIMINAR";
  	agregarMarca(tag);
		modificarAtributoNodo(tag);
  	agregarMarca(tag);
	}
	/**
   * @param s String mensaje sin modificar por parte de la clase
   * @return Retorna el mensaje modificado por DruidaMensaje
   */
	private String em(String s) {
    StringBuffer sb = new StringBuffer();
    sb.append(objectname);
    sb.append(".java");
		return (DruidaMensaje.em(sb.toString(), s));
	}
	/**
   * @param s String mensaje sin modificar por parte de la clase
   * @param Alt1 String no se utiliza
   * @return Retorna el mensaje modificado por DruidaMensaje
   */
	private String em(String s,String Alt1) {
    StringBuffer sb = new StringBuffer();
    sb.append(objectname);
    sb.append(".java");
		return (DruidaMensaje.em(sb.toString(), s));
	}
	/** Construye un mensaje a partir de uno de error
	 * que utiliza una cadena %s
   * @param s String mensaje sin modificar por parte de la clase
   * @param p1 String sustituto de %s
   * @param p2 String
   */
	private String em(String s,String p1,String p2) {
    StringBuffer sb = new StringBuffer();
    sb.append(objectname);
    sb.append(".java");
		return (DruidaMensaje.em(sb.toString(), s,p1,p2));
	}
	
  public boolean esDruidaDescargable() {
		// Querying this can change the state it reports: a FICHERO marked descargable switches the
		// content type to octet-stream. Read errors leave the previous values.
		try {
			if (DOMManager.verAtributo("FICHERO","descargable",doc).toUpperCase().equals("SI")) {
				bDescargable		   = true;
				strContentType		 = "application/octet-stream";
			}
    } catch (Exception e) {}
		return bDescargable;
	}
  
  public boolean esDruidaDinamico() {
		return soyDinamico;
	}
	
  public boolean esDruidaFOP() {
		return bEsInforme;
	}
        
  public boolean esDruidaFichero() {
		return bEsFichero;
    }
          
  public boolean esDruidaRender() {
		return bEsRender;
	}
  
  public void esDruidaRender(boolean b) {
    bEsRender = b;
	}
	
  /**
	   * Informa si el último Conector no ha obtenido resultados.
	   * @return TRUE si no ha obtenido resultados. FALSE si ha obtenido resultados
	   */
	public boolean esNA(){
		return esNA;
  }
	
	/**
	 * Búsqueda genérica a través del XML del conector
   * @param s4 Cadena que identifica el nodo
   * @param s5 Objeto a buscar en el DOC XML.
   * @param s6 Nombre de la propiedad del TAG
   */	 	 	 	 	 
	public boolean existe(String s4, String s5, String s6, DruidaConector oConectorTmp) throws Exception {
    return (DOMManager.existe(s4, s5, s6, oConectorTmp.getXML()));
  }
     
	/** 
	* Genera un fichero
	* @param nombre nombre del fichero
	*/	  	  
	public void fichero(String nombre) throws Exception {
		archivo(nombre,"",false);
	}	 	 	
	/**
	 * Genera un fichero a partir de un objeto conector
	 * @param obj Objeto conector
	 * @return Id del fichero
	 */	
	public String generaFichero(DruidaConector obj) throws Exception {
		Document s = Contexto.getParser().crearDocumento();
		// The file name is a random double rendered as text, for example "4821.337...", followed
		// by the FICHERO name. Two calls can produce the same name.
		String strNombreFichero = new Double(Math.random()*10000).toString();
	Element nuevoNodo = (Element) s.importNode(obj.getXML(), true);
		s.appendChild(nuevoNodo);
    StringBuffer sb = new StringBuffer();
    sb.append(Contexto.getPropiedad("TMP.UPLOAD"));
    sb.append(File.separator);
    sb.append(strNombreFichero);
    sb.append(strNombreDruidaFichero);
		FileOutputStream fos = new FileOutputStream(sb.toString());
		oParser.imprimirDocumento(s,fos);
		fos.close();
    StringBuffer sbTmp = new StringBuffer();
    sbTmp.append(strNombreFichero); 
    sbTmp.append(strNombreDruidaFichero);
		return sbTmp.toString();
	}
  	 
	private void generaFicheroSalida(String templateFO, String nombreSalida,Node nodoPadre) throws Exception {
    DruidaConector drdTmp = new DruidaConector();
    Document xml = oParser.crearDocumento();
    xml.appendChild((Element)xml.importNode(nodoPadre,true));
    drdTmp.setXML(xml.getDocumentElement());
    drdTmp = transformarInforme(templateFO, drdTmp, null);
    Document parse = Contexto.getParser().crearDocumento(); 
    if (xml.getDocumentElement()!=null)
      parse.appendChild((Element)parse.importNode(drdTmp.getXML(),true));
    drdTmp = null;
    StringBuffer sbTmp = new StringBuffer();
    sbTmp.append(Contexto.getPropiedad("TMP.UPLOAD"));
    sbTmp.append(File.separator);
    sbTmp.append(nombreSalida);
    FileOutputStream fosTmp = new FileOutputStream(sbTmp.toString());
		oParser.imprimirDocumento(parse,fosTmp);
		fosTmp.close();
  }
  	 	 	 

  public void generaInforme() throws Exception {
    StringBuffer sbTmp = new StringBuffer();
    sbTmp.append(strNombreInforme);
    sbTmp.append(getAl());
    String nombre = sbTmp.toString();
		strNombreDruidaFichero = DOMManager.verAtributo("INFORME","nombre",doc);
    DruidaConector drdTmp = new DruidaConector();
    Document xml  = oParser.crearDocumento();
    xml.appendChild((Element)xml.importNode(getXML().getDocumentElement(),true));
    drdTmp.setXML(xml.getDocumentElement());
		drdTmp = transformarInforme(strPlantillaFOP, drdTmp, null);
    Document parse = getXML();
    // The page root is removed and replaced by the transformed result. It is then overwritten
    // again below by a one-row ROWSET that points at the generated .fo file.
    parse.removeChild(parse.getDocumentElement());
    if (xml.getDocumentElement()!=null)
      parse.appendChild((Element)parse.importNode(drdTmp.getXML(),true));
    setXML(parse);
    sbTmp = new StringBuffer();
    sbTmp.append(Contexto.getPropiedad("TMP.UPLOAD"));
    sbTmp.append(File.separator);
    sbTmp.append(strNombreInforme);
    FileOutputStream fos = new FileOutputStream(sbTmp.toString());
		oParser.imprimirDocumento(getXML(),fos);
		fos.close();
		// The FOP step reads the file written just above under strNombreInforme, so the write must
		// finish before this call.
		DruidaPreprocesador.generaInformeFOP(strNombreInforme,true);
    String tmp = null;
    sbTmp = new StringBuffer();
    sbTmp.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
    sbTmp.append("<ROWSET ID=\"");
    sbTmp.append(strNombreInforme);
    sbTmp.append("\">");
    sbTmp.append("<ROW>");
    sbTmp.append("<CAMPO NOMBRE=\"SALIDA\" TIPO=\"FICHEROSTREAM\">");
    sbTmp.append("fichero");
    sbTmp.append(strNombreInforme);
    sbTmp.append(".fo");
    sbTmp.append("</CAMPO>");
    sbTmp.append("</ROW>");
    sbTmp.append("</ROWSET>");
		tmp = sbTmp.toString();
		setXML(oParser.convierte(tmp));
	}
  
  /**
	* Genera un informe FOP a partir de una plantilla
	* @param templateFO nombre de la plantilla FOP
	* @return nombre del fichero .fo generado
	*/	
	public String generaInforme(String templateFO) throws Exception {
    // The output name is derived from a random number, with the decimal point replaced. For
    // example, 1234.5678 gives "c1234c5678", and the method returns "c1234c5678.fo". The leading
    // 'c' keeps the name from starting with a digit.
    String tmp = new Double(Math.random()*10000).toString();
    StringBuffer sbTmp = new StringBuffer();
    sbTmp.append('c');
    sbTmp.append(tmp.replace('.','c'));
    String nombreSalida = sbTmp.toString();
		strNombreDruidaFichero = DOMManager.verAtributo("INFORME","nombre",doc);
    generaFicheroSalida(templateFO, nombreSalida, getXML().getDocumentElement());
		DruidaPreprocesador.generaInformeFOP(nombreSalida,true);
    sbTmp = new StringBuffer();
    sbTmp.append(nombreSalida);
    sbTmp.append(".fo");
		return sbTmp.toString();
	}
	 	
	/**
	* Genera un informe FOP a partir de una plantilla y un DruidaConector
	* @param templateFO nombre de la plantilla FOP
	* @param obj DruidaConector que tiene toda la información necesaria	 
	* @return nombre del PDF.  
	*/	
	public String generaInforme(String templateFO, DruidaConector obj) throws Exception {
    return generaInformeAux(templateFO,obj.getXML());
	}

	/**
	* Genera un informe FOP a partir de una plantilla y un documento xml en formato string 
	* @param templateFO nombre de la plantilla FOP
	* @param xmlString String que tiene toda la información necesaria	 
	* @return nombre del PDF.  
	*/	
	public String generaInforme(String templateFO, String xmlString) throws Exception {
    Element doc = Contexto.getParser().convierte(xmlString).getDocumentElement();
    return generaInformeAux(templateFO, doc);
	}

	/**
	* Operacion común al generaInforme con distintos parámetros
	* @param templateFO nombre de la plantilla FOP
	* @param nodo Nodo del documento XML con la información para generar el INFORME
	* @return nombre del PDF.  
	*/
  public String generaInformeAux(String templateFO, Node nodo) throws Exception {
    // The language code alone is used as the file name. Concurrent calls with the same language
    // share the same .fo and .pdf paths.
    String nombreSalida = getAl();
    generaFicheroSalida(templateFO,nombreSalida, nodo);
		DruidaPreprocesador.generaInformeFOP(nombreSalida,true);
    StringBuffer sbTmp = new StringBuffer();
    sbTmp.append(Contexto.getPropiedad("TMP.UPLOAD"));
    sbTmp.append(File.separator);
    sbTmp.append(nombreSalida);
    sbTmp.append(".fo");
    File fFO           = new File(sbTmp.toString());
    sbTmp = new StringBuffer();
    sbTmp.append(Contexto.getPropiedad("TMP.UPLOAD"));
    sbTmp.append(File.separator);
    sbTmp.append(nombreSalida);
    sbTmp.append(".pdf");
    File fPDF          = new File(sbTmp.toString());
    // The generated .fo file is renamed to .pdf. The renameTo result is not checked, and the
    // returned name ends in .pdf either way.
    fFO.renameTo(fPDF);
    sbTmp = new StringBuffer();
    sbTmp.append(nombreSalida);
    sbTmp.append(".pdf");
		return sbTmp.toString();
	}
	
  /**
	* Genera una traza de datos de negocio con el documento indicado
	* @param Alt1 Documento a escribir como traza
	*/	
  private void generaTrazaNegocio(Document Alt1) throws Exception {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    BufferedOutputStream bos = new BufferedOutputStream(baos);
		// The whole document is serialised into the mark's payload, so large documents produce
		// large traces.
		oParser.imprimirDocumento(Alt1,baos);
    Marca marcaTmp = new Marca(
      new Date(),
			strAl,
      request,
      (request!=null?request.getRemoteHost():"localhost"),
			"BA",
      "",
			"--",
			"-",
			"S",
      baos.toString());      
		marcaTmp.setTipoTraza("DAT");
		Marcador.addMarca(marcaTmp);
		baos = null;
		bos  = null;
  }
  	 	 	 
	/**
   * Get para recoger el parametro del mandato visual
   */
	public Object get(Object objeto) {
		return objeto;
	}	 		
	  	  
  /**
  * Devuelve el idioma (al) actual
  */
  public String getAl() {
		return strAl;
	}	 	 	
	  
  public HashMap getBase64Request() {
		return null;
	}
	  	 	 	   	 
	public String getCadenaHTMLDinamico() {
		return strCadenaDinamica;
	}

  /**
	* Obtiene el conectorDinamico
	* @return
	* @throws Exception
	*/
    public Element getConector() throws Exception {
  		return conectorDinamico;
  	}

	public String getDrdDocRoot() {
    try {
      // The document root is read again from PDF.IMG on every call, so any value set through
      // setDrdDocRoot is overwritten here. If the property cannot be read, it falls back to "/".
      strDruidaDocRoot = Contexto.getPropiedad("PDF.IMG");
    } catch (Exception e) {
      strDruidaDocRoot = "/";
    }
		return strDruidaDocRoot;
  }

  public String getDruidaBack(){
    return h_on;
  }

	public String getDruidaContentType() {
		return strContentType;
	}	 	
	public String getDruidaExtensionFichero() {
		try {
			// The value is re-read from the current document on each call. If that fails, the
			// value cached by the last successful read or load is returned.
			strExtensionDruidaFichero = DOMManager.verAtributo("FICHERO","extension",doc);
    } catch (Exception e) {}
		return strExtensionDruidaFichero;
	}	 	

	/** Get del nombre del fichero
	 */
	public String getDruidaNombreFichero() {
		try {
			strNombreDruidaFichero = DOMManager.verAtributo("FICHERO","nombre",doc);
    } catch (Exception e) {}
		return strNombreDruidaFichero;
	}	 	 	

	/**
	   *	 Devuelve el mensaje recibido
	   * @param message
	   * @return
	   */
	protected String getErrorObjetoCanal(String message) {
		return message;
  }

	public Object getFrame() {
		return "";
	}

	public String getNombrePagina() { 
		return strNombrePagina;
	}
	/**
	   * Indica si se accede a la nueva arquitectura. En esta clase base devuelve false
	   *
	   * @return
	   */
	public boolean getNuevaArquitectura() {
		return false;
	}
	public String getNuevaArquitecturaAccion() {
    return null;
	}		 	 
	public ArrayList getNuevaArquitecturaArcosSalida() {
		return null;
	}
	public String getNuevaArquitecturaEstado() {
		return null;
	}
	public DruidaConectorAction getObjetoAccion() throws Exception {
		return this.cAction;
	}
	public ParserBase getParser() {
		return Contexto.getParser();
	}
	/**
	   *	 Getter de perfilHTMLActual
	   * @return
	   */
	public String getPerfilHTMLActual() {
		return strPerfilHTML;
	}

  public boolean getRefrescaNavegacion(){
    try {
      StringBuffer sbTmp = new StringBuffer();
      sbTmp.append("getRefrescaNavegacion()=");
      sbTmp.append(bRecargaNavegacion);
      agregarMarca(sbTmp.toString());
    } catch (Exception e) {}
		return bRecargaNavegacion;
  }
  
  /**
   * get del atributo render
   * @return String con el código a renderizar
   */
  public String getRender() {
    return strRender;
	}	 	 	 	 

	public HttpServletRequest getRequest() {
		return request;
	}
	
  public HashMap getSesion() {
    return new HashMap();
}	 

	public Object getStub() throws Exception {
    if (Contexto.getTrazasEnCalienteDesa()) {
      StringBuffer sb = new StringBuffer();
      sb.append("Método setStub: ");
      sb.append(objetoStub);
      Marca marcaTraza = new Marca(
        new Date(),
        "",
        null,
        "",
        "SR",
        "DruidaBase",
        "I",
        "-",
        "S",
        sb.toString());
      marcaTraza.setTipoTraza("DES");
      try {
		    Marcador.addMarca(marcaTraza);
      } catch (Exception e){}
    }
    return objetoStub;
	}
	/**
   * get del atributo para cachear DE
   * @return String con la variable que debe tener en cuenta el cache de la página,
   * por ejemplo cuando dependa de una variable de sesión
   */
	protected String getVariableCacheo() {
		return strVariableCacheo;
	}
	public Document getXML() throws Exception {
		return doc;
	}	
	public boolean hayStub() {
    if (Contexto.getTrazasEnCalienteDesa()) {
      Marca marcaTraza = new Marca(
        new Date(),
        "",
        null,
        "",
        "SR",
        "DruidaBase",
        "I",
        "-",
        "S",
        "Método hayStub");
      marcaTraza.setTipoTraza("DES");
      try {
        Marcador.addMarca(marcaTraza);
      } catch (Exception e) {}
    }
    return hayStub;
	}
  /**
	   * Método interno de control de las transacciones de base de datos
	   * @throws Exception
	   */
  public boolean hayTransacciones() throws Exception {
		// This checks that iniciaTransaccion and cierraTransaccion were both called, or neither.
		// Start and end together returns true. Start without end returns false only after an
		// explicit anulaTransaccion; otherwise it rolls back and throws. End without start also
		// rolls back and throws. Neither flag set returns false.
		if (hayInicioTransaccion) {
			if (hayFinTransaccion) {
        return true;
			} else {
        // En este punto el par iniciaTransaccion-cierraTransaccion esta descompensado
        if (hayAnulaTransaccion)
					return false;
				else {
          // Existe un inicio de Transacción sin fin ni rollback expreso mediante anulaTransaccion:
          // se aborta la transacción en curso
          anulaTransaccion();
          throw new Exception("Se ha abierto una transacción que no se ha cerrado. Se ha realizado ROLLBACK.");
        }
			}
		} else {
      // Inside this else hayInicioTransaccion is always false, so the inner else branch is never
      // reached.
      if (!hayInicioTransaccion) {
        if (hayFinTransaccion) {
          //Estamos cerrando una transacción no iniciada por este ON
          anulaTransaccion();
          throw new Exception("Se ha cerrado una transacción que no se ha abierto previamente");
        } else {
          return false;
        }
      } else {
        anulaTransaccion(); // Rollback
        throw new Exception("El par iniciaTransaccion()-cierraTransaccion() está incompleto");
      }
		}
	}
  
  /**
   * Sustituye el primer tag INCLUIR por el primer hijo del GRUPO indicado en el fichero XML referenciado,
   * y repite mientras queden tags INCLUIR
   */
	public void incluir() throws Exception {
  	// Only the first INCLUIR element is processed per call. It is replaced by the first element
  	// child of the GRUPO whose nombre matches, or removed if that group has no element child. The
  	// method then recurses while INCLUIR tags remain, so included content may itself contain
  	// INCLUIR.
  	boolean encontrado = false;
  	String tag = "INCLUIR";
  	agregarMarca(tag);
    NodeList nodos = doc.getElementsByTagName(tag);
  	agregarMarca("2");
    if (nodos != null && nodos.getLength() > 0) {
    	agregarMarca("3");
    	int tamano = nodos.getLength();
  		agregarMarca(new Integer(tamano).toString());
    	agregarMarca("4");
			Node nodoIncluir = nodos.item(0);
  		Element eIncluir = (Element) nodoIncluir;
      StringBuffer sb = new StringBuffer();
  		if (eIncluir.getAttributes()==null) {
        sb.append("Debe informar el atributo nombre en el tag ");
        sb.append(tag);
  			throw new Exception(sb.toString());
      } else {
    		if (eIncluir.getAttributes().getNamedItem("nombre")==null) {
          sb.append("Debe informar el atributo nombre en el tag ");
          sb.append(tag);
  				throw new Exception(sb.toString());
        } else {
    			if (eIncluir.getAttributes().getNamedItem("grupo")==null) {
            sb.append("Debe informar el atributo nombre en el tag ");
            sb.append(tag);
    				throw new Exception(sb.toString());
    			}
    		}
  		}
      String nombre = eIncluir.getAttributes().getNamedItem("nombre").getNodeValue();
			String grupo  = eIncluir.getAttributes().getNamedItem("grupo").getNodeValue();
			String errorTmp = null;
    	StringBuffer sbTraza = new StringBuffer();
      sbTraza.append("nombre=");
    	sbTraza.append(nombre);
      sbTraza.append("grupo=");
      sbTraza.append(grupo);
    	agregarMarca(sbTraza.toString());
      String propiedadTmp = "";
      try {
    		agregarMarca("5");
        sb = new StringBuffer();
        sb.append(nombre);
        sb.append(".xml");
      	Document xmlDocumentTmp = oParser.setXML(sb.toString(),XMLURL);
      	boolean grupoEncontrado = false;
			  agregarMarca("6");
			  NodeList grupos = xmlDocumentTmp.getElementsByTagName("GRUPO");
    	  int tamanoNodo = grupos.getLength();
    	  agregarMarca(new Integer(tamanoNodo).toString());
				xmlDocumentTmp = null;
				for (int i=0;(i<tamanoNodo&&!encontrado);i++) {
    			agregarMarca("7");
					Node grupoTmp = grupos.item(i);
    			// A group that is empty or holds only text records an error. The search still
    			// continues, and the error is thrown only after the method's own work is done.
    			if ( (grupoTmp != null) && (grupoTmp.hasChildNodes()==false || (grupoTmp.hasChildNodes() 
        	              && grupoTmp.getChildNodes().getLength()==1 
        	              && grupoTmp.getFirstChild().getNodeType() == Node.TEXT_NODE)) ) {
						String n = ((Element) grupoTmp).getAttribute("nombre");
						sb = new StringBuffer();
						sb.append("El tag GRUPO de nombre ");
						sb.append(n);
						sb.append(" del fichero ");
						sb.append(nombre);
						sb.append(" deben tener al menos 1 nodo hijo");
        		errorTmp= new String(sb.toString());
						sb = null;
					}
					if (grupoTmp.getAttributes().getNamedItem("nombre")==null) {
	        	errorTmp= new String("Debe informar el atributo nombre en el tag GRUPO");
	      	}
					String n = grupoTmp.getAttributes().getNamedItem("nombre").getNodeValue();
    			agregarMarca(n);
        	if (n.equals(grupo)) {
    				agregarMarca("encontrado");
    				grupoEncontrado = true;
        		int tamanoHijos = grupoTmp.getChildNodes().getLength();
    				agregarMarca(new Integer(tamanoHijos).toString());
        		for (int hijos=0;hijos<tamanoHijos;hijos++) {
    					agregarMarca("vuelta");
        			if (!encontrado && grupoTmp.getChildNodes().item(hijos).getNodeType() == Node.ELEMENT_NODE) {
    						agregarMarca("cambio");
      					// The node is cloned and imported so the included file's DOM is never
      					// modified and the new node belongs to the page document.
      					Node nuevoTmp = doc.importNode(grupoTmp.getChildNodes().item(hijos).cloneNode(true),true);
								nodoIncluir.getParentNode().replaceChild(nuevoTmp,nodoIncluir);
    						agregarMarca("cambiado");
								encontrado = true;
        			}
        		}
						if (!encontrado) {
							nodoIncluir.getParentNode().removeChild(nodoIncluir);
				  	}
        	  // The check is repeated on the live document, because the replacement may itself
        	  // have introduced new INCLUIR tags.
        	  if (doc.getElementsByTagName(tag).getLength() > 0) {
							agregarMarca("incluyo");
    					this.incluir();
    					agregarMarca("incluyo OK");
				  	}
					}
					grupoTmp = null;
				}
				if (!grupoEncontrado) {
					nodoIncluir.getParentNode().removeChild(nodoIncluir);
					if (doc.getElementsByTagName(tag).getLength() > 0) {
						this.incluir();
					}
				}
				grupos = null;
      } catch (Exception e) {
      	try {
          if (nodoIncluir != null) {
            nodoIncluir.getParentNode().removeChild(nodoIncluir);
      		  this.incluir();
          }
      	} catch (Exception f) {}
      }
			if (errorTmp!=null)
				throw new Exception(errorTmp);
    }
    agregarMarca(tag);
	}
	public void informe(String nombre) throws Exception {
    StringBuffer sb = new StringBuffer();
    sb.append("druida");
    sb.append(File.separator);
    sb.append("drd30_FOP");
    archivo(nombre,sb.toString(),true);
  }
	/**
	* Genera un informe a partir de un documento XML y un fichero de plantilla FOP con el formato interno de archivos
	* @param strXML String nombre del fichero xml
	* @param strTemplate String nombre del fichero plantilla con las instrucciones FOP
	*/	
  public void informe(String strXML, String strTemplate) throws Exception {
    archivo(strXML,strTemplate,true);
  }
	/**
   * Marca el inicio de una transacción de BBDD
   */
  public void iniciaTransaccion() {
		hayInicioTransaccion = true;
	}
	
  /**
	   *  Metodo de inicio del canal
	   * @throws Exception
	   */
  public abstract void inicio() throws Exception;
  public void iniciobase(
    HttpServletRequest request,
		boolean trz,
    String pathtrazas,
    String obn,
    String strAppServlet,
    ParserBase parser) throws Exception {
    try {
      AppServlet  = strAppServlet;
      this.request = request;
      this.trz = trz;
      this.pathtrazas = pathtrazas;
      this.objectname = obn;
      XMLURL      = Contexto.getPropiedad("XML","GUI");
      oParser     = parser;
      // The document starts as an empty PAGINA, so getXML is never null before pagina, fichero or
      // informe load a real page.
      doc         = oParser.convierte("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><PAGINA/>");
      // A request parameter parsear=no turns off final parsing for this call. Any other value
      // leaves the current setting.
      if (conectorParametro("parsear") != null){
        parseofinal = (conectorParametro("parsear").equals("no")? false : parseofinal);
      }
      vTraza.removeAllElements();
      cAction = new DruidaConectorAction();
      // A new action connector is created on every initialisation, so redirection state never
      // carries over between requests handled by the same instance.
      cAction.comprueba(this.request);
    } catch (Exception e) {
      throw e;
    }
  }
	/** Modifica atributos de los nodos en el DOM indicados por tags MODIFICARATRIBUTO
   */
	public void modificarAtributo() throws Exception {
    String tag = "MODIFICARATRIBUTO";
  	agregarMarca(tag);
		modificarAtributoNodo(tag);
  	agregarMarca(tag);
	}
  
	/** Aplica el primer tag de control indicado (ELIMINAR, MODIFICARATRIBUTO o CONCATENARATRIBUTO)
	 * sobre el nodo que referencia, y repite mientras queden tags de ese tipo
   */
	private void modificarAtributoNodo(String tag) throws Exception {
		// Handles only the first control tag of the given kind. ELIMINAR removes the node of type
		// "tag" whose nombre matches. MODIFICARATRIBUTO replaces the attribute named "atributo"
		// with "valor". CONCATENARATRIBUTO appends "valor" to it. Afterwards the control tag is
		// removed, and the method recurses while tags of that kind remain.
		boolean encontrado = false;
    NodeList nodos = doc.getElementsByTagName(tag);
		agregarMarca("2");
    if (nodos != null && nodos.getLength() > 0) {
			agregarMarca("3");
			int tamano = nodos.getLength();
  		agregarMarca(new Integer(tamano).toString());
			agregarMarca("4");
			Node nodoTmp = nodos.item(0);
			Element eTmp = (Element) nodoTmp;
  		StringBuffer sbTmp = new StringBuffer();
  		if (eTmp.getAttributes()==null) {
        sbTmp.append("Debe informar el atributo nombre en el tag ");
        sbTmp.append(tag);
				throw new Exception(sbTmp.toString());
      } else {
    		if (eTmp.getAttributes().getNamedItem("nombre")==null) {
          sbTmp.append("Debe informar el atributo nombre en el tag ");
          sbTmp.append(tag);
					throw new Exception(sbTmp.toString());
        } else {
    			if (tag.equals("ELIMINAR")) {
    				if (eTmp.getAttributes().getNamedItem("tag")==null) {
              sbTmp = new StringBuffer();
              sbTmp.append("Debe informar el atributo tag en el tag ");
              sbTmp.append(tag);
    					throw new Exception(sbTmp.toString());
    				}
    			} else {
    				if (eTmp.getAttributes().getNamedItem("atributo")==null) {
  		    		sbTmp = new StringBuffer();
  	        	sbTmp.append("Debe informar el atributo atributo en el tag ");
  		    		sbTmp.append(tag);
						throw new Exception(sbTmp.toString());
            } else {
    			    if (eTmp.getAttributes().getNamedItem("valor")==null) {
      			    sbTmp = new StringBuffer();
                sbTmp.append("Debe informar el atributo valor en el tag ");
      			    sbTmp.append(tag);
						    throw new Exception(sbTmp.toString());
      			  } else {
      				  if (eTmp.getAttributes().getNamedItem("tag")==null) {
        			    sbTmp = new StringBuffer();
                  sbTmp.append("Debe informar el atributo tag en el tag ");
        			    sbTmp.append(tag);
							    throw new Exception(sbTmp.toString());
      				  } else {
      					  if (eTmp.getAttributes().getNamedItem("nombre")==null) {
          				  sbTmp = new StringBuffer();
                    sbTmp.append("Debe informar el atributo nombretag en el tag ");
          				  sbTmp.append(tag);
									  throw new Exception(sbTmp.toString());
      					  }
      				  }
        		  }
            }
          }
        }
      }
  		String nombre 	= eTmp.getAttribute("nombre");
    	String grupo	  = eTmp.getAttribute("tag");
    	String atributo = eTmp.getAttribute("atributo");
    	String valor	  = eTmp.getAttribute("valor");
			String errorTmp = null;
    	StringBuffer sbTraza = new StringBuffer();
      sbTraza.append("nombre=");
    	sbTraza.append(nombre);
      sbTraza.append(" grupo=");
      sbTraza.append(grupo);
    	agregarMarca(sbTraza.toString());
      String propiedadTmp = "";
      try {
    		agregarMarca("5");
			  NodeList grupos = doc.getElementsByTagName(grupo);
      	agregarMarca("6");
    	  int tamanoNodo = (grupos==null?0:grupos.getLength());
    	  agregarMarca(new Integer(tamanoNodo).toString());
				for (int i=0;(i<tamanoNodo&&!encontrado);i++) {
    			agregarMarca("7");
					Node grupoTmp = grupos.item(i);
					String n = (grupoTmp.getAttributes()!=null && grupoTmp.getAttributes().getNamedItem("nombre")!=null?
                      grupoTmp.getAttributes().getNamedItem("nombre").getNodeValue():
                      "-- Sin atributos --");
    			agregarMarca(n);
        	if (n.equals(nombre)) {
    				agregarMarca("encontrado");
    				if (tag.equals("ELIMINAR")) {
    					grupoTmp.getParentNode().removeChild(grupoTmp);
							encontrado = true;
							if (nodoTmp!=null)
								nodoTmp.getParentNode().removeChild(nodoTmp);
        	  	if (doc.getElementsByTagName(tag).getLength() > 0) {
								agregarMarca("elimino");
    						this.modificarAtributoNodo(tag);
    						agregarMarca("elimino OK");
				  	}
						} else {
							String prop = (grupoTmp.getAttributes()!=null && grupoTmp.getAttributes().getNamedItem(atributo)!=null?
                       grupoTmp.getAttributes().getNamedItem(atributo).getNodeValue():
                       null);
    					// A target that lacks the attribute is left untouched, and the control tag
    					// stays in the document.
    					if (prop!=null) {
    						if (tag.equals("CONCATENARATRIBUTO")) {
                  StringBuffer sbTmpLocal = new StringBuffer();
                  sbTmpLocal.append(prop);
                  // For example, class="a" with valor " b" becomes class="a b".
                  sbTmpLocal.append(valor);
                  grupoTmp.getAttributes().getNamedItem(atributo).setNodeValue(sbTmpLocal.toString());
      				  } else {
    							grupoTmp.getAttributes().getNamedItem(atributo).setNodeValue(valor);
    						}
								encontrado = true;
								if (nodoTmp!=null)
									nodoTmp.getParentNode().removeChild(nodoTmp);
            	  if (doc.getElementsByTagName(tag).getLength() > 0) {
									agregarMarca("elimino");
    							this.modificarAtributoNodo(tag);
    							agregarMarca("elimino OK");
					  		}
							}
    				}
        	}
					n = null;
					grupoTmp = null;
				}
				grupos = null;
        eTmp = null;
      } catch (Exception e) {
      	try {
        	if (nodoTmp != null) {
        		nodoTmp.getParentNode().removeChild(nodoTmp);
        		this.modificarAtributoNodo(tag);
        		nodoTmp = null;
      		}
      	} catch (Exception f) {}
      }
			if (errorTmp!=null) {
				throw new Exception(errorTmp);
			}
		}
	}

  /** Sobreescribe un nodo completo del DOC con el contenido de un GRUPO de otro fichero XML
   */
	public void modificarNodo() throws Exception {
    boolean encontrado = false;
    String tag = "MODIFICARNODO";
		agregarMarca(tag);
    NodeList nodos = doc.getElementsByTagName(tag);
		agregarMarca("2");
    if (nodos != null && nodos.getLength() > 0) {
			agregarMarca("3");
			int tamano = nodos.getLength();
  		agregarMarca(new Integer(tamano).toString());
			agregarMarca("4");
			Node nodoTmp = nodos.item(0);
			Element eTmp = (Element) nodoTmp;
  		StringBuffer sbTmp = new StringBuffer();
  		if (eTmp.getAttributes()==null) {
        sbTmp.append("Debe informar el atributo nombre en el tag ");
        sbTmp.append(tag);
				throw new Exception(sbTmp.toString());
      } else {
    		if (eTmp.getAttributes().getNamedItem("nombre")==null) {
          sbTmp.append("Debe informar el atributo nombre en el tag ");
          sbTmp.append(tag);
					throw new Exception(sbTmp.toString());
        } else {
					if (eTmp.getAttributes().getNamedItem("grupo")==null) {
						sbTmp.append("Debe informar el atributo nombre en el tag ");
						sbTmp.append(tag);
						throw new Exception(sbTmp.toString());
					} else {
						if (eTmp.getAttributes().getNamedItem("tag")==null) {
							sbTmp.append("Debe informar el atributo nombre en el tag ");
							sbTmp.append(tag);
							throw new Exception(sbTmp.toString());
						} else {
							if (eTmp.getAttributes().getNamedItem("nombretag")==null) {
								sbTmp.append("Debe informar el atributo nombre en el tag ");
								sbTmp.append(tag);
								throw new Exception(sbTmp.toString());
							}
						}
					}
    		}
  		}
  		String nombre 	 			= eTmp.getAttributes().getNamedItem("nombre").getNodeValue();
  		String grupo	   			= eTmp.getAttributes().getNamedItem("grupo").getNodeValue();
  		String tagAReemplazar	= eTmp.getAttributes().getNamedItem("tag").getNodeValue();
  		String nombreTag      = eTmp.getAttributes().getNamedItem("nombretag").getNodeValue();
			Node nodoAReemplazar   = null;
			// If several candidates share the nombretag, the last one in document order is the one
			// replaced.
			if (tagAReemplazar!=null) {
				NodeList nodosARemplazar  = doc.getElementsByTagName(tagAReemplazar);
  			int tamanoNodosAReemplazar 		   = (nodosARemplazar==null?0:nodosARemplazar.getLength());
      	for (int i=0;i<tamanoNodosAReemplazar;i++) {
					Element nodoTmp2 = (Element)nodosARemplazar.item(i);
					if ( nodoTmp2.getAttributes() 					                 !=null 
           	    && nodoTmp2.getAttributes().getNamedItem("nombre")          !=null
                && nodoTmp2.getAttributes().getNamedItem("nombre").getNodeValue()!=null
                && nodoTmp2.getAttributes().getNamedItem("nombre").getNodeValue().equals(nombreTag) )
        	{
	  				nodoAReemplazar = (Element)nodosARemplazar.item(i);
	  			}
	  		}
				nodosARemplazar = null;
			}
			String errorTmp = null;
    	StringBuffer sbTraza = new StringBuffer();
      sbTraza.append("nombre=");
    	sbTraza.append(nombre);
      sbTraza.append("grupo=");
      sbTraza.append(grupo);
    	agregarMarca(sbTraza.toString());
      String propiedadTmp = "";
      try {
    		agregarMarca("5");
        sbTraza = new StringBuffer();
        sbTraza.append(nombre);
        sbTraza.append(".xml");
      	Document xmlDocumentTmp = oParser.setXML(sbTraza.toString(),XMLURL);
				agregarMarca("6");
			  NodeList grupos = xmlDocumentTmp.getElementsByTagName("GRUPO");
      	int tamanoNodo = grupos.getLength();
      	agregarMarca(new Integer(tamanoNodo).toString());
				xmlDocumentTmp  = null;
				for (int i=0;(i<tamanoNodo&&!encontrado);i++) {
    			agregarMarca("7");
					Node grupoTmp = grupos.item(i);
    			if (!grupoTmp.hasChildNodes()) {
	        	errorTmp= new String("El tag GRUPO debe tener al menos 1 nodo hijo");
      		}
    			if (grupoTmp.getAttributes().getNamedItem("nombre")==null) {
	        	errorTmp= new String("Debe informar el atributo nombre en el tag GRUPO");
	      	}
					String n = grupoTmp.getAttributes().getNamedItem("nombre").getNodeValue();
    			agregarMarca(n);
        	if (n.equals(grupo)) {
    				agregarMarca("encontrado");
        		int tamanoHijos 									= grupoTmp.getChildNodes().getLength();
    				agregarMarca(new Integer(tamanoHijos).toString());
        		for (int hijos=0;hijos<tamanoHijos;hijos++) {
    					agregarMarca("vuelta");
        			// Nothing is replaced when no node matched nombretag. The MODIFICARNODO tag is
        			// then simply removed below.
        			if (nodoAReemplazar!=null &&!encontrado && grupoTmp.getChildNodes().item(hijos).getNodeType() == Node.ELEMENT_NODE) {
            		agregarMarca("cambio");
      		  		Node nuevoTmp = doc.importNode(grupoTmp.getChildNodes().item(hijos).cloneNode(true),true);
				  			nodoAReemplazar.getParentNode().replaceChild(nuevoTmp,nodoAReemplazar);
        				nuevoTmp 																	   = null;
								nodoTmp.getParentNode().removeChild(nodoTmp);
        				agregarMarca("cambiado");
								encontrado = true;
        			}
        		}
						if (!encontrado) {
							nodoTmp.getParentNode().removeChild(nodoTmp);
				  	}
        	  if (doc.getElementsByTagName(tag).getLength() > 0) {
							agregarMarca("incluyo");
    					this.modificarNodo();
    					agregarMarca("incluyo OK");
				  	}
					}
					grupoTmp = null;
				}
			} catch (Exception f) {
      	try {
        	if ( nodoTmp!=null ) {
        		nodoTmp.getParentNode().removeChild(nodoTmp);
        		this.modificarNodo();
        		nodoTmp = null;
      		}
      	} catch (Exception g) {}
      }
			if (errorTmp!=null) {
				throw new Exception(errorTmp);
			}
		}
		StringBuffer sbTraza = new StringBuffer();
    sbTraza.append("FIN ");
    sbTraza.append(tag);
    agregarMarca(sbTraza.toString());
	}
	/**
   * @return otroparsear String con el nombre del fichero con el parseo asociado a la página
   */
	public String otroParsear() {
		return otroparsear;
	}
  
  /**
	   * Carga el XML de la página, genera su histórico de navegación y aplica los tags de control
	   * @param strFich Nombre del XML de la página
	   */
	public void pagina(String strFich) throws Exception {
    try {
      Date fechaActual = new Date();
      if (Contexto.getTrazasEnCalienteArq()) {
        Marcador.addMarca(
          new Marca(
            fechaActual,
            getAl(),
            getRequest(),
            (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
            "BA",
            strFich,
            "CA",
						"I",
            "S",
						""));
      }
      strNombrePagina = strFich;
      StringBuffer sbTmp = new StringBuffer();
      sbTmp.append(strFich);
      sbTmp.append(".xml");
			FICH_XML = sbTmp.toString();
			doc = oParser.setXML(FICH_XML,XMLURL);
			setParsear();
			// A page whose root element is PREPARSEADO gets "PR" appended to the language code.
			// asignar and asignarRowset check for that suffix to switch to NAME and VALUE
			// attributes. Calling pagina twice on such pages appends the suffix again.
			if (getXML()!=null && strAl!=null) {
				if (getXML().getDocumentElement()!=null && getXML().getDocumentElement().getTagName()!=null)  {
					if (getXML().getDocumentElement().getTagName().equals("PREPARSEADO")) {
            sbTmp = new StringBuffer();
            sbTmp.append(strAl);
            sbTmp.append("PR");
						strAl = sbTmp.toString();
					}
				}
			}
      if (Contexto.getTrazasEnCalienteArq()) {
        Marcador.addMarca(
          new Marca(
            fechaActual,
            getAl(),
            getRequest(),
            (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
            "BA",
            strFich,
            "CA",
						"F",
            "S",
						""));
      }

			if (getRequest()!=null && getRequest().getSession()!=null 
					&& getRequest().getSession().getAttribute("TRANSFORMACION_LOCAL")!=null) {
				Object laTransformacion = getRequest().getSession().getAttribute("TRANSFORMACION_LOCAL");
				// The stylesheet instruction is inserted before the root so that a browser applies
				// the XSL itself. PATH.XSL overrides the default path when it is set.
				if (laTransformacion.equals("SI")) {
					// Se aplica la transformación local
					String xslPath = "../xsl/proyectoCompact.xsl";// <-- Path que se usa de defecto
					try {
						xslPath = Contexto.getPropiedad("PATH.XSL");// <-- Es por si se ha seteado en las propiedades
					} catch (Exception e) {}
          sbTmp = new StringBuffer();
          sbTmp.append("type=\"text/xsl\" href=\"");
          sbTmp.append(xslPath);
          sbTmp.append("\"");
					ProcessingInstruction xslStyle = doc.createProcessingInstruction("xml-stylesheet", sbTmp.toString());
					Element root = doc.getDocumentElement();
					doc.insertBefore(xslStyle,root);
					
				}
			}
			// Tratamiento del History
			Node oHistory  = doc.createElement("HISTORY");
			NodeList oPagina = doc.getElementsByTagName("PAGINA");
			if (oPagina!=null && oPagina.getLength()>0) {
				oPagina.item(0).appendChild(oHistory);
        sbTmp = new StringBuffer();
				Enumeration en = conectorParametros();
				boolean encontrado = false;
				HashMap backURIParams = new HashMap();
				if (en!=null) {
					while (en.hasMoreElements()) {
						String nombre = (String)en.nextElement();
						String valor  = conectorParametro(nombre);
						// When going back, every non-empty request parameter is URL-encoded and
						// joined into "k1=v1;k2=v2". That string becomes the parametros of an ON
						// entry for this object.
						if (this.back) {
							// Así quedan expresados los parámetros a partir del request activo
              String valorTmp = URLEncoder.encode(valor);
              if (  valor    != null 
                 && valorTmp != null
                 && valorTmp.length() != 0 )
                backURIParams.put(nombre,valorTmp);
							valorTmp = null;
						}
						// Parameters named d3history_X become ON entries named X, except the
						// current object's own. The flag tracks only whether the last d3history_
						// parameter seen was d3history_d3_back.
						if (nombre.startsWith("d3history_")) {
							encontrado = (nombre.equals("d3history_d3_back")?true:false);
							String nombreOn = nombre.substring("d3history_".length());
							if (!nombreOn.equals(this.objectname)) {
								Element oOn = doc.createElement("ON");
								oOn.setAttribute("nombre",nombreOn);
								oOn.setAttribute("parametros",valor);
								oHistory.appendChild(oOn);
							}
						}
					}
				}
        Set backURIParamsKeySet   = backURIParams.keySet();
        int backURIParamsKeySize  = backURIParamsKeySet.size();
        Object[] backURIParamsKey = backURIParamsKeySet.toArray();  
        String valorTmp           = null;
        for (int i=0;i<backURIParamsKeySize;i++) {
          String key = (String)backURIParamsKey[i];
          valorTmp = (String)backURIParams.get(key);
          if (valorTmp.length() > 0) {
            sbTmp.append(";").append(key).append("=").append(valorTmp);
          }
          key = null;
          valorTmp = null;
        }
        backURIParamsKeySet   = null;
        backURIParamsKey      = null;
        valorTmp              = null;
        en  = null;
				// A d3_back entry with no parameters is added unless one already came in from the
				// request.
				if (!encontrado) {
					Element oOn = doc.createElement("ON");
					oOn.setAttribute("nombre","d3_back");
					oOn.setAttribute("parametros","");
					oHistory.appendChild(oOn);
				}
				if (this.back) {
          // Drops the leading ';' left by the join loop above.
          if (sbTmp.length()!=0)
            sbTmp = new StringBuffer(sbTmp.substring(1));
					Element oOn = doc.createElement("ON");
					oOn.setAttribute("nombre",this.objectname);
					oOn.setAttribute("parametros",sbTmp.toString());
					oHistory.appendChild(oOn);
				}
				oPagina  = null;
				oHistory = null;
			}
		  // The control tags are applied only when DESACTIVAR/INCLUIR is exactly "N". A missing
		  // property leaves them unapplied. The order matters: includes are resolved first, so
		  // later control tags can target nodes that were brought in.
		  boolean bIncluir = false;
		  try {
    		String strIncluirVariablePropiedad = Contexto.getPropiedad("DESACTIVAR","INCLUIR");
    		bIncluir= strIncluirVariablePropiedad != null && strIncluirVariablePropiedad.equals("N");
    	} catch (Exception e) {
	    	bIncluir = false;
	    }
	    if (bIncluir) {
				this.incluir();
				this.modificarAtributo();
				this.modificarNodo();
				this.concatenarAtributo();
				this.eliminar();
			}
			// For cached pages, ejecucionCache runs only the first time for this page, object,
			// HTML profile and caching variable. The page is then cached on every call.
			if (Contexto.seDebeCachear(strFich)) {
				soyDinamico      = true;
				strCadenaDinamica = Contexto.getPropiedad("PAGINAS","URL");
        this.strNombrePagina = strFich;  
 				if (!Contexto.yaEstaCacheado(strFich,objectname,this.strPerfilHTML,strVariableCacheo)) {
  				this.ejecucionCache();
  			}
				Contexto.cacheaPagina(strFich,doc,objectname,this.oNavegador,this.request,this.strPerfilHTML,strVariableCacheo);
			}
    } catch (MalformedURLException eu) {
      StringBuffer sb = new StringBuffer();
      sb.append("La lectura del documento '");
      sb.append(FICH_XML);
      sb.append("' ha causado una MalformedURLException");
      throw new Exception(em(sb.toString()));
		} catch (IOException ei) {
			throw ei;
		} catch (Exception e) {
			throw e;		
		}
	}
  
  /**
	   * Prepara un ON indicando si se añade la vuelta atrás al histórico
     * @param nombre Nombre del XML de la página
     * @param atras true para añadir el ON actual con sus parámetros al histórico
     */
  public void pagina(String nombre, boolean atras) throws Exception {
    back = atras;
    pagina(nombre);
  }
  
	/**
	 * Transforma un documento XML con una plantilla XSL del directorio druida
	 * @param strTemplate
	 * @param docParcial
	 * @return el resultado de la transformación como cadena
	 * @throws Exception
	 */  
   private String parseaDocumento(String strTemplate, Document docParcial) throws Exception {
    Date fechaActual = new Date();
    if (Contexto.getTrazasEnCalienteArq()) {
  		Marcador.addMarca(
        new Marca(
          fechaActual,
          getAl(),
          getRequest(),
          (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
          "BA",
          "docParcial",
          "TR",
					"I",
          "S",
					""));
    }

    ByteArrayOutputStream baosXML = new ByteArrayOutputStream();
    BufferedOutputStream bosXML = new BufferedOutputStream(baosXML);
    ByteArrayOutputStream baosOut = new ByteArrayOutputStream();
    BufferedOutputStream bosOut = new BufferedOutputStream(baosOut);
    oParser.imprimirDocumento(docParcial,baosXML);
    // Los bytes se leen con el juego de caracteres de la página, con el que se escribieron
    String strCodePage = Contexto.getPropiedadNoException("CHARSET.CODEPAGE");
    if (strCodePage == null) strCodePage = "ISO-8859-1";
    ByteArrayInputStream bis = oParser.carga(baosXML.toString(strCodePage));
    StringBuffer sbTmp = new StringBuffer();
    // Templates for this path are looked up in the druida subfolder of the XSL property, unlike
    // transformarAux, which uses the XSL directory itself.
    sbTmp.append(Contexto.getPropiedad("XSL"));
    sbTmp.append("/druida");
    String strDirectorioXSL = sbTmp.toString();
    HashMap transVec = new HashMap();
    transVec.put("strNavegador","");
    sbTmp = new StringBuffer();
    sbTmp.append(strTemplate);
    sbTmp.append(".xsl");
    oParser.parse(bis,strDirectorioXSL,sbTmp.toString(),baosOut,false,null,transVec);
    return baosOut.toString(strCodePage);
  }
	/**
   * @return true para parsear o false en caso contrario
   */
	public boolean parsear() {
		return parsearsn;
	}

  /**
	   * Conector con PintaTrazaWeb()
	   * @return String con todas las trazas de las capas inferiores con tag de reconocimiento de etiquetas
	   */
	public String pintarTraza() throws Exception {
		// Web traces are returned only when tracing is on and the web type is set. The development
		// mark is always recorded regardless.
		StringBuffer sTrazasFinales = new StringBuffer("");
		if (trz) {
			if (tipoTrazaWeb) {
				sTrazasFinales = guardian.pintaTrazaWeb(vTraza);
			}
		}
    Marca marcaTmp = new Marca(
      new Date(),
			getAl(),
      getRequest(),
      (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
      "BA",
			guardian.pintaTrazaWeb(vTraza).toString(),
      "--",
      "-",
      "S",
			"");
    marcaTmp.setTipoTraza("DES");
		Marcador.addMarca(marcaTmp);
		return sTrazasFinales.toString();
	}
  	 	 	 	  
	/** Indica si hay redirección
	   */
	public boolean redireccion() {
		return (cAction!=null?cAction.redireccion():false);
  }
  
	public String redireccionMensaje() {
		return (cAction!=null?cAction.redireccionMensaje():"");
  }

	public String redireccionMensajeRetorno() {
		return (cAction!=null?cAction.redireccionMensajeRetorno():"");
	}
	public boolean redireccionOpener() {
		return (cAction!=null?cAction.redireccionOpener():false);
	}
  /**
   * Método que informa si se desea utilizar modal
   * @return
   */
	public boolean redireccionOpenerModal() {
		return (cAction!=null?cAction.redireccionOpenerModal():false);
  }
  
	public String redireccionParametros() {
		return (cAction!=null?cAction.redireccionParametros():"");
	}

	/**
	   * Asigna el idioma (al) del usuario
	   */
  public void setAl(String al) {
		strAl = al;
  }
  public void setBase64Request(String strXML) throws Exception {
	}
	
  /**
	   * Setter del DOMDocument del CONECTOR cuando el ON es dinámico.
	   * @param p
	   * @throws Exception
	   */
  public void setConector(DruidaConector p) throws Exception {
  	// Only the connector's XML element is kept, not the connector itself.
  	conectorDinamico = p.getXML();
  }

	public void setDrdDocRoot(String strDruidaDocRoot) {
		this.strDruidaDocRoot = strDruidaDocRoot;
	}

	public void setDruidaContentType(String strDruidaContentType) {
		strContentType = strDruidaContentType;
	}
	public void setDruidaData(DruidaDataBase DruidaData) throws Exception {
		   this.DruidaData = DruidaData;
	}
	   
  public void setFrame(Object frame) {}

	/**
	   *	 Setter del objeto idioma
	   * @param p
	   * @throws Exception
	   */
	public void setIdioma(String p) throws Exception {
		conectorParametroSesion("DruidaLang",p);
  }

	/**
	   * El objeto DruidaNavegador contendrá la información de toda la historia de esta navegación,
	   * que desde este ON se podrá recuperar
	   * @param oNavegador
	   */
  public void setNavegacion(DruidaNavegador oNavegador) {
		this.oNavegador = oNavegador;
	}	 	 
	public void setNuevaArquitecturaAccion(String accion) {}

	public void setNuevaArquitecturaArcosSalida(ArrayList p) {}
	public void setNuevaArquitecturaEstado(String estado) {}
	/** Asigna el nombre del fichero con el parseo asociado a la página
	   @param p
	   */
  protected void setOtroParsear(String p) {
		otroparsear = p;
	}
	/**
	 * Copies the final-parse flag into the value reported by parsear(). It is called after every
	 * page or file load so that a setParsear(boolean) made earlier takes effect.
	 */
	protected void setParsear() {
		parsearsn = parseofinal;
	}
	/** Indica si se parsea la salida; el contenido pasa a ser text/xml
     * @param p true para parsear o false en caso contrario
	   */
  protected void setParsear(boolean p) {
		parseofinal  = p;
		parsearsn    = parseofinal;
		// Enabling or disabling parsing here always forces the content type to text/xml,
		// overriding any earlier setDruidaContentType.
		strContentType = "text/xml";
	}
	/**
	   * Guarda el password en la sesión
	   * @param p
	   * @throws Exception
	   */
  public void setPassword(String p) throws Exception {
		conectorParametroSesion("DruidaPassword",p);
  }	 
  
  /**
	   *	 Setteo del perfilHTMLActual
	   * @param perfilHTMLActual
	   */
  public void setPerfilHTMLActual(String perfilHTMLActual) {
		this.strPerfilHTML = perfilHTMLActual;
  }
  
	public void setRefrescaNavegacion(){
    try {
      agregarMarca("Refrescamos la Navegación");
    } catch (Exception e) {}
		bRecargaNavegacion = true;
  }
  
  /**
   * Método rellena el atributo que se usará en el mandato visual para
   * ser renderizado y volcado al objeto fichero resultado de la llamada
   * @param strRender String con el código a renderizar
   */
  public void setRender(String strRender) {
    this.strRender = strRender;
  }
	
  public void setSesion(HashMap mapaSesion) {
	}
  
  public void setStub(Object request) throws Exception {
    if (Contexto.getTrazasEnCalienteDesa()) {
      StringBuffer sb = new StringBuffer();
      sb.append("Método setStub: ");
      sb.append(request);
      Marca marcaTraza = new Marca(
        new Date(),
        "",
        null,
        "",
        "SR",
        "DruidaBase",
        "I",
        "-",
        "S",
        sb.toString());
      marcaTraza.setTipoTraza("DES");
      try {
    		Marcador.addMarca(marcaTraza);
      } catch (Exception e){}
    }
    objetoStub = request;
	}
	
	protected void setTrazaFichero() {
    boolean propiedad = false;
    try {
   		String strPropiedad = Contexto.getPropiedad("XML","GUI");
   		propiedad = !(strPropiedad==null || strPropiedad.length()==0);
    } catch (Exception e) {}
   	// The flag is turned on only when XML/GUI is set and non-empty. It is never turned back off
   	// here.
   	tipoTrazaFichero = (propiedad ? true : tipoTrazaFichero);
	}
	protected void setTrazaWeb() {
    boolean propiedad = false;
    try {
   		String strPropiedad = Contexto.getPropiedad("XML","GUI");
   		propiedad = !(strPropiedad==null || strPropiedad.length()==0);
    } catch (Exception e) {}
 		tipoTrazaWeb     = (propiedad? true : tipoTrazaWeb);
	}
	/**
	   * Guarda el usuario en la sesión
	   * @param p
	   * @throws Exception
	   */
  public void setUsuario(String p) throws Exception {
		conectorParametroSesion("DruidaUsuario",p);
  }
	/**
	   * Asigna la variable que debe tener en cuenta el cache de la página
	   * @param strVariableCacheo
	   */
  protected void setVariableCacheo(String strVariableCacheo) {
    this.strVariableCacheo = strVariableCacheo; 
  }
  public void setXML(Document oDocXML) throws Exception {
		try {
			doc = oDocXML;
		} catch (Exception e) {
			throw e;
		}
	}
	public void stub() throws Exception {
		hayStub = true;
	}
	/**
   * Transforma un DruidROWSET de un conector a formato HTML de acuerdo a una hoja de estilo XSLT definida.
   *
   * @param strTemplate hoja de estilo XSLT
   * @param obj conector con la informacion a transformar
   * @return un conector con el documento transformado
   */
  public DruidaConector transformar(String strTemplate, DruidaConector obj) throws Exception {
    return this.transformar(strTemplate, obj, null);
  }

	/**
   * Transforma un DruidROWSET de un conector a formato HTML de acuerdo a una hoja de estilo XSLT definida.
   *
   * @param strTemplate hoja de estilo XSLT
   * @param obj conector con la informacion a transformar
   * @param transVec HashMap con los parametros que se usaran en la transformación
   * @return un conector con el documento transformado
   */
	public DruidaConector transformar(String strTemplate, DruidaConector obj, HashMap transVec) throws Exception {
		return this.transformarAux(strTemplate, obj, transVec, false);
  }

	/**
   * Transforma un DruidROWSET de un conector a formato HTML de acuerdo a una hoja de estilo XSLT definida.
   *
   * @param strTemplate hoja de estilo XSLT
   * @param vector Vector de conectores con la informacion a transformar
   */
  public DruidaConector transformar(String strTemplate,Vector vector) throws Exception {
		return this.transformar(strTemplate, vector, null);
	}
	/**
   * Transforma un DruidROWSET de un conector a formato HTML de acuerdo a una hoja de estilo XSLT definida.
   *
   * @param strTemplate hoja de estilo XSLT
   * @param vector Vector de conectores con la informacion a transformar
   * @param transVec HashMap con los parametros que se usaran en la transformación
   */
  public DruidaConector transformar(String strTemplate,Vector vector, HashMap transVec) throws Exception {
		Document docTmpXML = Contexto.getParser().crearDocumento();
      Node nuevoNodo = docTmpXML.createElement("ROWSET2");
      docTmpXML.appendChild(nuevoNodo);
		if (vector!=null) {
			// An empty vector throws, whereas a vector holding only nulls produces an empty
			// ROWSET2 that still gets transformed.
			if (vector.size() == 0) throw new Exception("El vector de conectores debe tener al menos un elemento");
			int n = vector.size();
   		for (int i=0;i<n;i++) {
        // Null connectors are skipped, and only the first ROWSET of each connector (its root when
        // the root is a ROWSET) is copied under the common ROWSET2 root.
        if ( vector.elementAt(i)==null ) 
					continue;
				Element raiz = ((DruidaConector)vector.elementAt(i)).getXML();
				Element rowset = raiz.getTagName().equals("ROWSET") ? raiz : (Element)raiz.getElementsByTagName("ROWSET").item(0);
		  	nuevoNodo = (Element) docTmpXML.importNode(rowset,true);
		  	docTmpXML.getDocumentElement().appendChild(nuevoNodo);
				rowset = null;
   		}
      DruidaConector oDConectorTmp = new DruidaConector();
      Document docTmpXMLResult = Contexto.getParser().crearDocumento();
			Element nuevoNodoElement = (Element) docTmpXMLResult.importNode((Element)docTmpXML.getDocumentElement().cloneNode(true),true);
      docTmpXMLResult.appendChild(nuevoNodoElement);
			oDConectorTmp.setXML(nuevoNodoElement);
      docTmpXML = null;
			nuevoNodo = null;
      oDConectorTmp = transformar(strTemplate,oDConectorTmp,transVec);
      docTmpXMLResult = null;
			nuevoNodoElement = null;
      return oDConectorTmp;
    } else {
      throw new Exception("No puede asignar un conector nulo");
    }
	}

	/**
   * Transforma un DOCUMENTO de a formato HTML de acuerdo a una hoja de estilo XSLT definida.
   *
   * @param strTemplate hoja de estilo XSLT
   * @return un document con el documento transformado
   */
  public Document transformar(String strTemplate, Document docParcial) throws Exception {    
		try {
			String strXML        = this.parseaDocumento(strTemplate,docParcial);
	 		ByteArrayInputStream bis       = oParser.carga(strXML);
			DocumentBuilderFactory factory  = DocumentBuilderFactory.newInstance();
			// Sin entidades externas
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder  = factory.newDocumentBuilder();
	 		Document document        = builder.parse(bis);

			if (Contexto.getTrazasEnCalienteArq()) {
				Marcador.addMarca(
	        new Marca(
	          new Date(),
	          getAl(),
	          getRequest(),
	          (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
	          "BA",
	          "docParcial",
	          "TR",
						"F",
	          "S",
						""));
	    }
      // generamos traza negocio
      if (Contexto.getTrazasEnCalienteDat())
        generaTrazaNegocio(document);
      
	  	return document;
			} catch (Exception p) {
				throw p;
			}
  }

	private DruidaConector transformarAux(String strTemplate, DruidaConector obj, HashMap transVec, boolean isInforme) throws Exception {
		Date fechaActual = new Date();
		if (Contexto.getTrazasEnCalienteArq()) {
			Marcador.addMarca(
	      new Marca(
	        fechaActual,
	        getAl(),
	        getRequest(),
	        (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
	        "BA",
					strTemplate,
	        "TR",
					"I",
	        "S",
					""));
	    }
		Document document = null;
    try {
			Document docTmpXML = Contexto.getParser().crearDocumento();
			
			// Ordinary transformations wrap the connector in a CONECTOR root so the stylesheet can
			// match it. Reports pass the connector XML as the root unchanged.
			if (isInforme==false) {
				Element nuevoNodoElemen = (Element) docTmpXML.importNode((Element)obj.getXML().cloneNode(true),true);
	      Node nuevoNodo       = docTmpXML.createElement("CONECTOR");
	      nuevoNodo.appendChild(nuevoNodoElemen);
	      docTmpXML.appendChild(nuevoNodo);
				nuevoNodoElemen = null;
			} else {
				docTmpXML.appendChild((Element) docTmpXML.importNode((Element)obj.getXML().cloneNode(true),true));
			}
      ByteArrayOutputStream baosInput = new ByteArrayOutputStream();
			BufferedOutputStream bosIn = new BufferedOutputStream(baosInput);
      ByteArrayOutputStream baosOutput = new ByteArrayOutputStream();
			BufferedOutputStream bosOut = new BufferedOutputStream(baosOutput);

      oParser.imprimirDocumento(docTmpXML,baosInput);
      // Los bytes se leen con el juego de caracteres de la página, con el que se escribieron
      String strCodePage = Contexto.getPropiedadNoException("CHARSET.CODEPAGE");
      if (strCodePage == null) strCodePage = "ISO-8859-1";
      ByteArrayInputStream bis = oParser.carga(baosInput.toString(strCodePage));
			String strDirectorioXSL = Contexto.getPropiedad("XSL");
      StringBuffer sb = new StringBuffer();
      sb.append(strTemplate);
      sb.append(".xsl");
      String templateFO = sb.toString();
			// A map supplied by the caller is modified in place: strNavegador is always set to
			// empty, and druida_document_root is added for reports.
			if (transVec==null) {
        transVec = new HashMap();
        transVec.put("strNavegador","");
        if (isInforme)
          transVec.put("druida_document_root",this.getDrdDocRoot());
        oParser.parse(bis,strDirectorioXSL,templateFO,baosOutput,false,null,transVec); 
			} else {
        transVec.put("strNavegador","");
        if (isInforme)
          transVec.put("druida_document_root",this.getDrdDocRoot());
        oParser.parse(bis,strDirectorioXSL,templateFO,baosOutput,false,null,transVec);
      }

			bis = oParser.carga(baosOutput.toString(strCodePage));

      DocumentBuilderFactory factory  = DocumentBuilderFactory.newInstance();
      // Sin entidades externas
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder  = factory.newDocumentBuilder();
      document        = builder.parse(bis);

      // The result is imported into the page document so it can later be inserted into the page by
      // asignar without another import.
      Element	cNodo       = (Element) doc.importNode((Element)document.getDocumentElement().cloneNode(true),true);

      DruidaConector oDConectorTmp = new DruidaConector();
      oDConectorTmp.setXML(cNodo);

      if (Contexto.getTrazasEnCalienteArq()) {
        Marcador.addMarca(
          new Marca(
            fechaActual,
            getAl(),
            getRequest(),
            (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
            "BA",
						strTemplate,
            "TR",
						"F",
            "S",
						""));
      }
      // Generamos traza negocio
      if (!isInforme & Contexto.getTrazasEnCalienteDat()) {
        generaTrazaNegocio(document);
			}
      return oDConectorTmp;
    }catch(Exception e){
      throw e;
    }
  }

	/**
   * Toma un campo alfanumérico de un registro del conector y los transforma a html
   * de acuerdo al template indicado. El campo alfanumérico debe estar en formato xml
   *
   * @param obj conector con el dato a transformar
   * @param campo nombre del campo con el XML
   * @param templateFO el template xslt con el formato final
   * return conector con un rowset con el resultado final para que lo pinte el mandato visual
   */
  public DruidaConector transformarCampo(DruidaConector obj, String campo, String templateFO) throws Exception {
    DruidaConector oDConectorTmp = new DruidaConector();
    Document docTmpXML                = oParser.crearDocumento();
    docTmpXML.appendChild((Element)docTmpXML.importNode(Contexto.getParser().convierte(obj.valor(campo)).getDocumentElement(),true));
    oDConectorTmp.setXML(docTmpXML.getDocumentElement());
    return this.transformar(templateFO,oDConectorTmp);
  }
	  
  /**
   * Transforma un conector con una plantilla de informe FOP
   *
   * @param strTemplate el template xslt del informe
   * @param obj conector con los datos a transformar
   * @param transVec HashMap con los parametros de la transformación
   * return conector con el resultado de la transformación
   */
  public DruidaConector transformarInforme(String strTemplate, DruidaConector obj, HashMap transVec) throws Exception {
		return this.transformarAux(strTemplate,obj,transVec,true);
  }
	

  /**
   * Transforma un documento especificado en formato JavaXML.Document  
	 * de acuerdo a una hoja de estilo XSLT definida. 
	 * El XSLT debe adaptarse al contenido del  documento de partida (campo que compone el XML)
   * para que la transformación sea correcta
	 * 
   * @param strTemplate hoja de estilo XSLT
   * @param docParcial Documento a parsear/transformar
   * @return un String con el documento transformado
   */
  public String transformarRender(String strTemplate, Document docParcial) throws Exception {
		try {
    	String strXML        = this.parseaDocumento(strTemplate,docParcial);
			if (Contexto.getTrazasEnCalienteArq()) {
				Marcador.addMarca(
	        new Marca(
	          new Date(),
	          getAl(),
	          getRequest(),
	          (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
	          "BA",
				    "docParcial",
	          "TR",
						"F",
	          "S",
						""));
	    }
				return strXML;
			} catch (Exception p) {
				throw p;
			}
  }

	/**
   * Escribe información de traza
   * @param valor Información que se desea mostrar
   */
	protected void traza(Object valor) throws Exception {
		try {
			if (trz) {
        // File and web outputs are independent. Both depend on trz and on the type flags that
        // setTrazaFichero and setTrazaWeb turn on.
        guardian guardianTraza = new guardian(pathtrazas,request);
				if (tipoTrazaFichero)
					guardianTraza.lanzaTraza(objectname,valor);
				if (tipoTrazaWeb)
					vTraza.addElement(guardian.trazaWeb(valor));
			}
			if (Contexto.getTrazasEnCalienteDesaAplic()) {
        Marca marcaTmp = new Marca(
          new Date(),
					getAl(),
          getRequest(),
          (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
          "BA",
					valor.toString(),
          "--",
					"-",
					"S",
					"");
        marcaTmp.setTipoTraza("APL");
				Marcador.addMarca(marcaTmp);
      }
		} catch (Exception e) {
			throw e;
    }
	}
	/**
   * Escribe información de traza con el contenido de un conector
   * @param texto Texto que precede a la información que se desea mostrar
   * @param oConectorTmp Información que se desea mostrar
   */
	protected void traza(String texto, DruidaConector oConectorTmp) throws Exception {

		Document valorXMLConectorTmp = Contexto.getParser().crearDocumento();
    guardian guardianTraza;
	guardianTraza = new guardian(pathtrazas,request);
	String valorStringConectorTmp = "";
		if (trz) {
			// The connector XML is serialised only when trz is on. Otherwise the development mark
			// receives an empty payload.
			valorXMLConectorTmp.appendChild((Element) valorXMLConectorTmp.importNode((Element)((DruidaConector)oConectorTmp).getXML(),true));
			ByteArrayOutputStream baosOutput = new ByteArrayOutputStream();
			BufferedOutputStream bosOut = new BufferedOutputStream(baosOutput);
			oParser.imprimirDocumento(valorXMLConectorTmp,baosOutput);
			valorStringConectorTmp = baosOutput.toString();
			if (tipoTrazaFichero)
				guardianTraza.lanzaTraza(objectname, new StringBuffer(String.valueOf(texto)).append(valorStringConectorTmp).toString());
			if (tipoTrazaWeb) {
		        StringBuffer sb = new StringBuffer();
		        sb.append(texto);
		        sb.append(valorStringConectorTmp);
				vTraza.addElement(guardian.trazaWeb(sb.toString()));
      }
    }
		if (Contexto.getTrazasEnCalienteDesaAplic()) {
      Marca marcaTmp = new Marca(
        new Date(),
        getAl(),
        getRequest(),
        (getRequest()!=null?getRequest().getRemoteHost():"localhost"),
        "BA",
        texto,
        "--",
        "-",
        "S",
        valorStringConectorTmp);
      marcaTmp.setTipoTraza("APL");
      Marcador.addMarca(marcaTmp);
    }
	}
	public Vector valorRowset(String obj, DruidaConector oConectorTmp) throws Exception {
	    return DOMManager.getVectorRowset(obj, oConectorTmp.getXML());
	}
	public String valorRowsetString(String obj, DruidaConector oConectorTmp)throws Exception {
		return  DOMManager.buscar("ID", obj, "ROWSET", false, oConectorTmp.getXML());
	}
	/**
	 * Metodo que devuelve el objeto String del ROWSET buscado
	 * 
	 * @param obj
	 * @param oConectorTmp
	 * @param s5
	 * @param s6
	 * @param s7
	 */
	public String valorRowsetString(String obj, DruidaConector oConectorTmp, String s5, String s6, String s7)throws Exception {
		return  DOMManager.buscar("ID", obj, "ROWSET", false, oConectorTmp.getXML(),s5,s6,s7);
	}
	public Vector valorVector(String obj, DruidaConector oConectorTmp) throws Exception {
		return DOMManager.getVector(obj, oConectorTmp.getXML());
	}
}
