/*
 * Reads the RUTA and QUERY input values, loads an XML document either over HTTP from RUTA with
 * QUERY as its query string or from the local file at RUTA, and returns its root element imported
 * into the caller's output document. For HTTP it can set a proxy host, port and Basic proxy
 * credentials from Contexto configuration, reads the whole response into a string and parses it
 * with Contexto's parser. Local files go through a DocumentBuilder with external entities switched
 * off.
 */
package es.calteto.druida.conector;

import es.calteto.druida.Contexto;
import es.calteto.druida.base.ConectorBase;
import es.calteto.druida.util.DruidaEncodingBase64;

import java.io.DataInputStream;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Conector que obtiene un documento XML de una URL o de un fichero local
 * y lo importa en el documento de salida.
 */
public class conectorXML implements ConectorBase
{
  private String NombreServicio = "";
  private Vector CamposEntrada;
  private Vector CamposSalida;
  private Vector Total;
  private Vector CamposTrama;
  private java.net.HttpURLConnection connection = null;

  public conectorXML()
  {
  }

  /**
   * Input fields and values are matched by position. RUTA and QUERY are recognised
   * case-insensitively, and a later duplicate overwrites an earlier one. The result is an Element
   * owned by documento.
   */
  public Object LanzaServicio( Propiedades propiedades ,
                               Vector vCamposValores , Document documento ,
                               Vector vPaginado , String strCadenaEntradaCliente ,
                               boolean bLlamadasConcatenadas ,
                               boolean bLoginUsuario , HttpServletRequest request ) throws Exception
  {
    //Propiedades
    this.CamposEntrada = new Vector();
    this.CamposEntrada = propiedades.getCamposEntrada();
    this.CamposSalida = new Vector();
    this.CamposSalida = propiedades.getCamposSalida();

    //Document de salida
    Object objReturn = null;

    int iTam = this.CamposEntrada.size();
    this.CamposSalida.size();

    String strRuta = "";
    String strQuery = "";

    this.NombreServicio = propiedades.getNombreServicio();

    //Builder
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // These features apply only to builder, which parses local files; the HTTP branch uses
    // Contexto's parser instead.
    factory.setFeature( "http://xml.org/sax/features/external-general-entities" , false );
    factory.setFeature( "http://xml.org/sax/features/external-parameter-entities" , false );
    DocumentBuilder builder =  factory.newDocumentBuilder();

    for( int i = 0 ; i < iTam ; i++ )
    {
      //Obtenemos el campo
      DruidaCampo objCampo = ( DruidaCampo ) this.CamposEntrada.elementAt( i );
      String strCampo = objCampo.getNombre();
      // A value list shorter than the field list throws ArrayIndexOutOfBoundsException, and a null
      // value throws NullPointerException.
      String strValorCampo = vCamposValores.elementAt( i ).toString();

      //Si es el campo RUTA
      if ( strCampo.toUpperCase().equals( "RUTA" ) )
      {
        strRuta = strValorCampo;
      }
      else if ( strCampo.toUpperCase().equals( "QUERY" ) )
      {
        strQuery = strValorCampo;
      }
    }

    //Se recoge si es una trama de un servicio web
    if ( strRuta.startsWith( "http" ) )
    {
      //Para leer un documento Web
      java.net.URL urlFile = new java.net.URL( strRuta + "?" + strQuery );
      // Any RUTA starting with "http", including "https", takes this branch; QUERY follows a "?",
      // so an empty QUERY leaves a trailing "?".
      java.net.URLConnection urlconexion = urlFile.openConnection();
      try
      {
        //Obtenemos los datos para el proxy
        if ( Contexto.getPropiedad( "PROXY.HOST" ) != null )
        {
          // The proxy settings go into JVM-wide system properties, and any failure while reading
          // them is ignored.
          System.getProperties().put( "proxySet" , "true" );
          System.getProperties().put( "proxyHost" , Contexto.getPropiedad( "PROXY.HOST" ) );
          System.getProperties().put( "proxyPort" , Contexto.getPropiedad( "PROXY.PORT" ) );
        }
      }
      catch ( Exception e )
      {}
      try
      {
        //Para usar un servidor proxy se necesita autentificarse (Net Proxy Authorization)
        if ( Contexto.getPropiedad( "PROXY.USER" ) != null )
        {
          String strUsuarioProxy = Contexto.getPropiedad( "PROXY.USER" );
          String strPasswordProxy = Contexto.getPropiedad( "PROXY.PASSWORD" );

          // With user a and password b the header value is "Basic " followed by the Base64 of
          // "a:b".
          String strCadena = strUsuarioProxy + ":" + strPasswordProxy;
          String strCodigoBase64 = DruidaEncodingBase64.encodeString( strCadena );
          strCadena = "Basic " + strCodigoBase64;

          //Se setea la propiedad a la conexion a la tarea en curso... Se modifica directamente.
          urlconexion.setRequestProperty( "Proxy-Authorization" , strCadena );
        }
      }
      catch ( Exception e )
      {}

      urlconexion.connect();

      java.io.FilterInputStream dis = new DataInputStream( new java.io.BufferedInputStream( urlconexion.getInputStream() ) );

      java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
      java.io.BufferedOutputStream bos = new java.io.BufferedOutputStream( baos );

      int c = 1;
      // Copies the response byte by byte; baos.toString then decodes it with the platform default
      // charset.
      while ( ( c = dis.read() ) != -1 )
      {
        baos.write( c );
      }
      String strResultado = baos.toString();
      // Carriage returns and line feeds become spaces before parsing, so the text reaches the
      // parser as one line.
      strResultado = strResultado.replace( ( char ) 13 , ' ' );
      strResultado = strResultado.replace( ( char ) 10 , ' ' );
      StringBuffer sb = new StringBuffer();
      sb.append( strResultado );

      //Creamos el parser para generar el documento xml
      Document doc = Contexto.getParser().convierte( sb.toString() );
      // A deep importNode copies the parsed root and its subtree into documento, since a node from
      // another document cannot be inserted there directly.
      objReturn = ( Element ) documento.importNode( doc.getDocumentElement() , true );
    }
    else
    {
      Document doc = builder.parse( "file://" + strRuta );
      objReturn = ( Element ) documento.importNode( doc.getDocumentElement() , true );
    }

    return objReturn;
  }

  public String getIndice()
  {
    return "";
  }

  public Vector getVectorTramado() throws Exception
  {
    // CamposTrama is not assigned anywhere in this class, so this returns null.
    return CamposTrama;
  }

  public boolean hayMas()
  {
    return false;
  }
}
