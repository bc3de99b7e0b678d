/*
 * Implements ParserBase with JAXP. It turns posted XML text into a byte stream or a DOM, builds
 * empty or file-based DOM documents, serializes a DOM and runs XSLT transformations into an output
 * stream. The main path is the six-argument parse, which does one of three things depending on
 * arcDrd and imprimir: it writes a literal "Render:" payload, copies a temporary upload file, or
 * transforms xmlDoc with a stylesheet whose compiled Templates are kept in the DruidaCache pool
 * "XSL" under the stylesheet path. Output encoding comes from the CHARSET.CODEPAGE property, with
 * ISO-8859-1 as the fallback. The static DocumentBuilderFactory is shared by every instance, so
 * settings made by crearDocumento and setXML carry over to later calls.
 */
package es.calteto.druida.parser;

import es.calteto.druida.Contexto;
import es.calteto.druida.base.DruidaConstructor;
import es.calteto.druida.base.ObjetoXML;
import es.calteto.druida.conector.sfconexpool;
import es.calteto.druida.util.DruidaCache;
import es.calteto.druida.util.DruidaUtils;
import es.calteto.druida.util.Marca;
import es.calteto.druida.util.Marcador;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class jaxpv11 implements ParserBase, Serializable
{
	/**
	 * Package prefix for business object class names used by getObjeto. It starts empty and
	 * nothing in this class assigns it, so names pass to DruidaConstructor unchanged.
	 */
	private String paqueteON = "";
	/**
	 * Name of the DruidaCache pool where compiled stylesheets are read and stored.
	 */
	private String poolActual="XSL";
	private static String nombrePlantilla="";
	/**
	 * Static and shared by all instances: setXML sets it to "N" when it parses a file from disk
	 * and to "S" when it builds the document from a business object.
	 */
	private static String esProduccion;
	/**
	 * Created lazily on first use by crearDocumento or setXML and then reused; namespace awareness
	 * and entity expansion set on it stay set for all later callers.
	 */
	private static DocumentBuilderFactory dbFactory=null;




  /**
   *  Carga un documento XML recibido por su equivalente en InputStream
   *
   * @param  str                        String resultado del Post
   * @return                            InputStream para poder parsearlo
   * @exception  Exception
   */
  public ByteArrayInputStream carga(String str) throws Exception
  {
    ByteArrayInputStream xmlDoc = null;

    try
    {
      //De String a InputStream
      String strCodePage=Contexto.getPropiedadNoException("CHARSET.CODEPAGE");
      // The characters are encoded with the configured code page, so whoever parses the stream
      // must read it with that same charset; an unknown charset name throws
      // UnsupportedEncodingException.
      xmlDoc = new ByteArrayInputStream(str.getBytes(strCodePage==null ? "ISO-8859-1" : strCodePage));
    }
    catch (Exception e)
    {
      throw e;
    }

    return xmlDoc;
  }

  /**
   * Convierte una cadena de texto por su documento XML
   *
   * @param  str                        String resultado del Post
   * @return                            Document.
   * @exception  Exception
   */
  public Document convierte(String str) throws Exception
  {
    Document xmlDoc = null;

    // A new factory per call keeps these entity settings separate from the shared static factory.
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // El texto llega de fuera: no se resuelven entidades externas
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder db = dbf.newDocumentBuilder();
    InputSource inputsource = new InputSource();
    java.io.Reader  lector = new StringReader(str);
    inputsource.setCharacterStream(lector);
    
    // The input is handed over as a character stream, so no byte decoding step takes place here.
    xmlDoc = db.parse(inputsource);

    return xmlDoc;
  }





/**
  * creamos un document
  * @exception  Exception
  */
	public  Document  crearDocumento() throws Exception
	{
      Document xmlDoc;

	  // crearDocumento always marks the shared factory namespace aware, which also affects later
	  // setXML parses.
	  if (dbFactory==null )
		  dbFactory = DocumentBuilderFactory.newInstance();
	  dbFactory.setNamespaceAware(true);
	  DocumentBuilder db = dbFactory.newDocumentBuilder();
	  xmlDoc = db.newDocument();
	  return xmlDoc;
	}



 /**
  * Joins the list as quoted, comma-separated items, e.g. ["a","b"] gives 'a','b'. A null or empty
  * list gives an empty string, and each element is cast to String.
  */
 public String getArcosSalidaToString(ArrayList arSA) throws Exception
 {
 	StringBuffer sb=null;
 	if (arSA!=null)
  {
 	  int size=arSA.size();
	  sb=new StringBuffer();
 	  sb.append("");
 	  for (int i=0;i < size; i++)
 	  {
 	  	sb.append("'").append((String)arSA.get(i)).append("'").append(",");
 	  }
	  // Drops the trailing comma that the loop leaves after the last item.
	  if (sb.length()!= 0)
 	   sb=new StringBuffer(sb.toString().substring(0,sb.length()-1));
 	  sb.append("");
  }
  else
  {
	sb=new StringBuffer();
  }

 	return (sb.toString());
 }

 /**
  * Milliseconds from dC to dBase as decimal text, e.g. 5000 and 2000 give "3000"; the result is
  * negative when dC is later.
  */
 public String getFechayHoraTotal(Date dBase, Date dC)
 {
    return (new Long(dBase.getTime()-dC.getTime())).toString();
 }

  /**
   * @param strNombre Nombre Tabla y objeto con el que trabajamos
   * @return      ObjetoXML
   * @exception  Exception
   */
  public ObjetoXML getObjeto(String strNombre) throws Exception
  {
      String strDirectorio = paqueteON;
      if (strDirectorio.length() > 0 )
        strDirectorio = strDirectorio + ".";
      Object objeto = null;

      StringBuffer sbNombreClaseON = new StringBuffer().append(strNombre);
      // The object is built by DruidaConstructor and cast to ObjetoXML, so a class of another type
      // fails with ClassCastException.
      objeto = DruidaConstructor.getObjetoNegocio (strDirectorio+sbNombreClaseON.toString());
      return (ObjetoXML)objeto;
  }

  /**
   *  Pinta el documento DOM resultado en un OutputStream
   *
   * @param  ser                        Documento XML
   * @param  out                        OutputStream
   * @exception  Exception
   */
  public void imprimirDocumento(Document ser, OutputStream out) throws Exception
  {
      // The factory is local, so each call creates a new one; the transformer has no stylesheet
      // and copies the DOM as it is.
      TransformerFactory tFactory=null;
    if (tFactory==null)
        tFactory = TransformerFactory.newInstance();
    Transformer transformer = tFactory.newTransformer();
    String strCodePage=Contexto.getPropiedadNoException("CHARSET.CODEPAGE");
    if (strCodePage==null)
     strCodePage="ISO-8859-1";
    // The declared encoding of the serialized XML matches the bytes written to out.
    transformer.setOutputProperty("encoding", strCodePage);
    DOMSource domSource = new DOMSource(ser);
    StreamResult streamResult = new StreamResult(out);
    transformer.transform(domSource, streamResult);
  }

  /**
   *  Parsea el Documento XML con una plantilla XSLT concreta y lo vuelca a una salida
   *
   * @param  xmlDoc                   InputStream al Documento XML obtenido por Post
   * @param  strRuta                Ruta completa al fichero XSLT
   * @param  salida                   OutputStream de salida
   * @exception  Exception
   */
  public void parse(ByteArrayInputStream  xmlDoc, String strRuta, OutputStream salida, boolean imprimir, String arcDrd, HashMap hshParams) throws Exception
  {
	  // Takes strRuta as the full stylesheet path. xmlDoc is only read on the transform branch,
	  // and hshParams must be non-null with String keys when that branch runs.
	  String strFicheroTrans=strRuta;
	  if (Contexto.getTrazasEnCalienteDesa())
	  {
		  Marca m=new Marca(new Date(),"",null,"","SR","Jaxpv11","I","-","S","Parsing 2");
		  m.setTipoTraza("DES");
		  Marcador.addMarca(m);
	  }
	  StringBuffer strWTMP=new StringBuffer("");
	  Date dFechaIni= new Date();
    OutputStreamWriter outStrWTMP=null;
	  boolean bEntra=true;
    try
    {
			String strTMP="";
      // "Render:" is seven characters, so the text after it is written directly to salida and
      // neither the file copy nor the transform runs.
      if (arcDrd!=null && arcDrd.startsWith("Render:"))
      {
        bEntra=false;
        strTMP=arcDrd.substring(7);
        // "8859_1" is Java's name for ISO-8859-1, so characters outside that set cannot be written
        // as they are.
        outStrWTMP=new OutputStreamWriter(salida,"8859_1");
        outStrWTMP.write(strTMP);
      }
		  // Copy branch: the first seven characters of arcDrd are removed and the rest names a
		  // file in the TMP.UPLOAD folder, e.g. "noborraa.xml" gives "a.xml".
		  if (imprimir && bEntra && arcDrd!=null && arcDrd.length()>0)
		  {
			  strTMP=arcDrd.substring(7);
			  // ficheroEnCarpeta throws FileNotFoundException when the name resolves outside the
			  // upload folder.
			  java.io.File ficheroTMP=ficheroEnCarpeta(Contexto.getPropiedad("TMP.UPLOAD"), strTMP);
			  java.io.FileInputStream fis=new java.io.FileInputStream(ficheroTMP);
			  int bufInicial = 2048;
			  byte[] buffer = new byte[bufInicial];
			  int numBytes=0;

			  // Copies the file to salida in blocks of up to 2048 bytes until read returns -1.
			  while((numBytes=fis.read(buffer,0,bufInicial)) != -1)
			  {
				  if (numBytes>0)
					  salida.write(buffer,0,numBytes);
			  }

			  fis.close();
			  // The file is deleted after copying unless arcDrd starts with "noborra".
			  if(!arcDrd.startsWith("noborra"))
			  {
				ficheroTMP.delete();
			  }
		  }
		  // Transform branch: it runs when imprimir is false, or when imprimir is true and arcDrd
		  // is null. With imprimir true and an empty arcDrd, no branch runs and nothing is
		  // written.
		  if (((imprimir && arcDrd==null) || !imprimir) && bEntra)
		  {
		    strWTMP.append("1-").append("file://"+strFicheroTrans);
	    if (Contexto.getTrazasEnCalienteDesa())
		{
			Marca m=new Marca(new Date(),"",null,"","SR","Jaxpv11","I","-","S",strWTMP.toString());
			m.setTipoTraza("DES");
			Marcador.addMarca(m);
		}
		TransformerFactory tFactory=null;
		    if (tFactory==null)
		    {
	    strWTMP.append(" 2-nulo");
				if (Contexto.getTrazasEnCalienteDesa())
				{
					Marca m=new Marca(new Date(),"",null,"","SR","Jaxpv11","I","-","S",strWTMP.toString());
					m.setTipoTraza("DES");
					Marcador.addMarca(m);
				}
				tFactory = TransformerFactory.newInstance();

	    strWTMP.append(" 3-nuloOK");
				if (Contexto.getTrazasEnCalienteDesa())
				{
					Marca m=new Marca(new Date(),"",null,"","SR","Jaxpv11","I","-","S",strWTMP.toString());
					m.setTipoTraza("DES");
					Marcador.addMarca(m);
				}
			}
		    sfconexpool pEntrada=null;
		    javax.xml.transform.Templates cacheTEM=null;
			   // Looks up the compiled stylesheet by its path in the "XSL" pool; on a miss it is
			   // compiled below.
			   pEntrada=DruidaCache.leer(poolActual, strFicheroTrans,true);
			   
		  strWTMP.append(" 4-leo cache");
	    if (Contexto.getTrazasEnCalienteDesa())
	    {
		    Marca m=new Marca(new Date(),"",null,"","SR","Jaxpv11","I","-","S",strWTMP.toString());
			m.setTipoTraza("DES");
			Marcador.addMarca(m);
	    }
			javax.xml.transform.Transformer transformer=null;
		    if (pEntrada!=null)
		    {
		    strWTMP.append(" 5-obtengo cache");
	        if (Contexto.getTrazasEnCalienteDesa())
	        {
		        Marca m=new Marca(new Date(),"",null,"","SR","Jaxpv11","I","-","S",strWTMP.toString());
				m.setTipoTraza("DES");
				Marcador.addMarca(m);
	        }
			    // The cached element is taken to be a Templates object, the compiled and reusable
			    // form of the stylesheet.
			    cacheTEM=(javax.xml.transform.Templates)pEntrada.Elemento;
				strWTMP.append(" 6-obtengo cache OK");
		        if (Contexto.getTrazasEnCalienteDesa())
		        {
			        Marca m=new Marca(new Date(),"",null,"","SR","Jaxpv11","I","-","S",strWTMP.toString());
					m.setTipoTraza("DES");
					Marcador.addMarca(m);
		        }
		    }
	    	strWTMP.append(" 7-sigo");
	        if (Contexto.getTrazasEnCalienteDesa())
	        {
		        Marca m=new Marca(new Date(),"",null,"","SR","Jaxpv11","I","-","S",strWTMP.toString());
				m.setTipoTraza("DES");
				Marcador.addMarca(m);
	        }
		    if (cacheTEM==null)
		    {
		    	// La plantilla no esta en cache: se compila y se guarda
				strWTMP.append(" 8-transformer==nulla");
		        if (Contexto.getTrazasEnCalienteDesa())
		        {
			        Marca m=new Marca(new Date(),"",null,"","SR","Jaxpv11","I","-","S",strWTMP.toString());
					m.setTipoTraza("DES");
					Marcador.addMarca(m);
		        }
				cacheTEM=tFactory.newTemplates(new StreamSource("file://"+strFicheroTrans));
				strWTMP.append(" 8-transformer==nullb");
				strWTMP.append(" 8-transformer==nullc");
		        if (Contexto.getTrazasEnCalienteDesa())
		        {
			        Marca m=new Marca(new Date(),"",null,"","SR","Jaxpv11","I","-","S",strWTMP.toString());
					m.setTipoTraza("DES");
					Marcador.addMarca(m);
		        }
				// Cache entry for the compiled Templates: no connection, state 1, sNombre holding
				// the stylesheet path used as the lookup key, and strRefresco set to "SI".
				sfconexpool pXML=new sfconexpool();
				strWTMP.append(" 8-transformer==nulld");
		        if (Contexto.getTrazasEnCalienteDesa())
		        {
			        Marca m=new Marca(new Date(),"",null,"","SR","Jaxpv11","I","-","S",strWTMP.toString());
					m.setTipoTraza("DES");
					Marcador.addMarca(m);
		        }
				pXML.Con=null;
				strWTMP.append(" 8-transformer==nulle");
				pXML.Estado=1;
				strWTMP.append(" 8-transformer==nullf");
				Date dFecha=new Date();
				strWTMP.append(" 8-transformer==nullg");
				pXML.Al="--";
				strWTMP.append(" 8-transformer==nullh");
				pXML.sNombre=strFicheroTrans;
				strWTMP.append(" 8-transformer==nulli");
		        if (Contexto.getTrazasEnCalienteDesa())
		        {
			        Marca m=new Marca(new Date(),"",null,"","SR","Jaxpv11","I","-","S",strWTMP.toString());
					m.setTipoTraza("DES");
					Marcador.addMarca(m);
		        }
				pXML.Elemento=cacheTEM;
				strWTMP.append(" 8-transformer==nullj");
           pXML.strRefresco="SI";
				strWTMP.append(" 8-transformer==nullk");
		        if (Contexto.getTrazasEnCalienteDesa())
		        {
			        Marca m=new Marca(new Date(),"",null,"","SR","Jaxpv11","I","-","S",strWTMP.toString());
					m.setTipoTraza("DES");
					Marcador.addMarca(m);
		        }
				DruidaCache.insertar(poolActual,pXML);
				strWTMP.append(" 8-transformer==nulll");
				java.io.PrintWriter salidaScript=null;
				strWTMP.append(" 8-transformer==nullm");

		        if (Contexto.getTrazasEnCalienteDesa())
		        {
			        Marca m=new Marca(new Date(),"",null,"","SR","Jaxpv11","I","-","S",strWTMP.toString());
					m.setTipoTraza("DES");
					Marcador.addMarca(m);
		        }

			}
			
		    // A new Transformer is created on every call from the shared Templates, so parameters
		    // set below do not leak into other calls.
		    transformer=cacheTEM.newTransformer();
		    String strCodePage=Contexto.getPropiedadNoException("CHARSET.CODEPAGE");
		    if (strCodePage==null)
		     strCodePage="ISO-8859-1";
		    transformer.setOutputProperty("encoding", strCodePage);
		    
		    // parametro navegador para el xsl
	        if (hshParams.get("strNavegador")!=null)
	        {
	          transformer.setParameter("vDruidaNavegador",(String)hshParams.get("strNavegador"));  
	        }
	        
	        // parametros para el DRD
	        if (hshParams.get("drd_net")!=null && hshParams.get("pDruidaArcoIn")!=null && hshParams.get("pDruidaPlace")!=null)
	        {
	          // These two parameters are also set again by the loop below, since every non-null
	          // map entry is passed under its own key.
	          transformer.setParameter("pDruidaArcoIn",(String)hshParams.get("pDruidaArcoIn"));  
	          transformer.setParameter("pDruidaPlace",(String)hshParams.get("pDruidaPlace")); 
	        }
	        
		    // Each entry with a non-null value becomes a stylesheet parameter through its
		    // toString; entries with null values are skipped.
		    java.util.Set set=hshParams.entrySet(); 
		    java.util.Iterator it=set.iterator();
		    while (it.hasNext()) 
		    {  
	            Map.Entry maEn=(Map.Entry)it.next();
	            String strClaveTMP=(String)maEn.getKey();
	            String strValorTMP=(maEn.getValue()!=null?maEn.getValue().toString():null);
	            if (strValorTMP!=null)
	            {
	              transformer.setParameter(strClaveTMP,strValorTMP);
	            }
	        }
		    // Set last, so pImagenes always comes from the XSL property even if hshParams contains
		    // the same key.
		    transformer.setParameter("pImagenes",Contexto.getPropiedad("XSL"));
		    
		    strWTMP.append(new StringBuffer(" 9-source:").append(xmlDoc==null).toString());
		         if (Contexto.getTrazasEnCalienteDesa())
		         {
		 	        Marca m=new Marca(new Date(),"",null,"","SR","Jaxpv11","I","-","S",strWTMP.toString());
		 			m.setTipoTraza("DES");
		 			Marcador.addMarca(m);
		         }
			// The bytes are read from xmlDoc's current position; a stream that has already been
			// consumed gives no input.
			StreamSource source=new StreamSource(xmlDoc);
		 
		    strWTMP.append(" 10-source==null:").append(source==null);
		    strWTMP.append( " 11-result:").append(salida==null);
		         if (Contexto.getTrazasEnCalienteDesa())
		         {
			        Marca m=new Marca(new Date(),"",null,"","SR","Jaxpv11","I","-","S",strWTMP.toString());
					m.setTipoTraza("DES");
					Marcador.addMarca(m);
		         }

			StreamResult result=new StreamResult(salida);
		    strWTMP.append(" 12-result==null:").append(result==null);
		         if (Contexto.getTrazasEnCalienteDesa())
		         {
			        Marca m=new Marca(new Date(),"",null,"","SR","Jaxpv11","I","-","S",strWTMP.toString());
					m.setTipoTraza("DES");
					Marcador.addMarca(m);
		         }

			// The result is written straight into salida; this method does not flush or close
			// salida except through the Render writer.
			transformer.transform(source,result);
		  }
    }
	catch (Exception e)
    {
		// The writer exists only on the Render branch; closing it also closes salida before the
		// exception is rethrown.
		if (outStrWTMP!=null)
			outStrWTMP.close();
	throw e;
    }
	// On success the Render writer is closed, which flushes its text and closes salida.
	if (outStrWTMP!=null)
		outStrWTMP.close();
	          
	if (Contexto.getTrazasEnCalienteDesa())
		{
			Marca m=new Marca(new Date(),"",null,"","SR","Jaxpv11","F","-","S","Parsing finalizado correctamente");
			m.setTipoTraza("DES");
			Marcador.addMarca(m);
		}
  }

  /**
   * Resolves strNombre inside strCarpeta and throws FileNotFoundException if the canonical path
   * leaves that folder, e.g. "../x" under "/tmp/up".
   */
  private static java.io.File ficheroEnCarpeta(String strCarpeta, String strNombre) throws java.io.IOException
  {
    java.io.File fichero = new java.io.File(strCarpeta + "/" + strNombre);
    String strBase = new java.io.File(strCarpeta + "/").getCanonicalFile().getPath();
    // The trailing separator makes a sibling such as "/tmp/up2/x" fail the prefix check for folder
    // "/tmp/up".
    if (!strBase.endsWith(java.io.File.separator))
      strBase = strBase + java.io.File.separator;
    if (!fichero.getCanonicalFile().getPath().startsWith(strBase))
      throw new java.io.FileNotFoundException(strNombre);
    return fichero;
  }

  public void parse (ByteArrayInputStream xmlDoc, String strRuta, String strFicheroTrans, OutputStream salida, boolean imprimir, String arcDrd, HashMap hshParams) throws Exception
  {
      // Joins folder and file with "/", e.g. "c:/temp" and "imagen2.svg" give
      // "c:/temp/imagen2.svg", then calls the single-path parse.
      parse(xmlDoc, strRuta+"/"+strFicheroTrans, salida, imprimir, arcDrd, hshParams);
  }


  /**
   * The first argument is the script file name and the second is its folder; a null folder throws
   * NullPointerException.
   */
  public Document setXML(String strNameScript, String strRuta) throws Exception
  {
    Document xmlDoc = null;
    try
    {
	    if (strRuta.length()!=0)
        {
			esProduccion="N";
			if (dbFactory==null )
			 dbFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			// Entity references are expanded on the shared factory, and any namespace awareness
			// set earlier by crearDocumento also applies to this parse.
			dbFactory.setExpandEntityReferences(true);
		    xmlDoc=dbFactory.newDocumentBuilder().parse("file://"+strRuta+"/"+strNameScript);

        }
        else
        {
			esProduccion="S";
        	xmlDoc = crearDocumento();
			// Se quitan los guiones y la extension para obtener el nombre del objeto
			String strNombre = DruidaUtils.drd30_Reemplazar(strNameScript,"-","");
			// Removes the last four characters, e.g. "x.xml" becomes "x"; a name shorter than four
			// characters throws StringIndexOutOfBoundsException.
			strNombre = strNombre.substring(0, strNombre.length()-4);

			ObjetoXML ObjetoConXML=getObjeto(strNombre);
			// The business object builds its node from xmlDoc, and that node becomes the
			// document's root element.
			org.w3c.dom.Node nodeON=ObjetoConXML.getXML(xmlDoc);
	        xmlDoc.appendChild(nodeON);
		}
		
      return xmlDoc;
    }
    catch (Exception e)
    {
        throw e;
    }
  }

}
