package es.calteto.druida.parser;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.w3c.dom.Document;

/**
 *  Parsea un Documento en XML dados unos ficheros XSL de traducci&oacute;n
 */
public interface ParserBase
{
  /**
   *  Carga un documento XML recibido como texto
   *
   * @param  str                        String resultado del Post
   * @return                            InputStream para poder parsearlo
   * @exception  Exception
   */
  public ByteArrayInputStream carga(String str) throws Exception;


  /**
   * Convierte un documento XML recibido por su equivalente en texto.
   *
   * @param str  String resultado del Post
   * @return  Document
   * @exception  Exception
   */
  public Document convierte(String str) throws Exception;


  /**
   * Returns a new, empty DOM document with no root element, so the caller appends the root node
   * itself.
   */
  public  Document  crearDocumento() throws Exception;

  /**
   *  Pinta el documento DOM resultado en un OutputStream
   *
   * @param  ser                        Documento XML
   * @param  out                        OutputStream
   * @exception  Exception
   */
  public void imprimirDocumento(Document ser, OutputStream out) throws Exception;

  /**
 *  Parsea el Documento XML con una plantilla XSLT concreta y lo vuelca a una salida
 * Esta forma de llamarla se usa para cuando el archivo XML est&aacute; fisicamente en disco
 * Si el parametro es, por ejemplo, "file:///c:/temp/imagen2.svg" entonces
 * strRuta=c:/temp e strFicheroTrans=imagen2.svg
 *
 * @param  xmlDoc                   InputStream al Documento XML obtenido por Post
 * @param  strRuta                Ruta al directorio donde esta el fichero XSLT
 * @param  strFicheroTrans          Fichero de transformacion XSLT concreto
 * @param  salida                   OutputStream de salida
 * @param  imprimir
 * @param  arcDrd
 * @param  hshParams                Parametros para la plantilla XSLT
 * @exception  Exception
 */
  public void parse(ByteArrayInputStream xmlDoc, String strRuta, String strFicheroTrans,
                    OutputStream salida, boolean imprimir, String arcDrd, HashMap hshParams) throws Exception;



/**
 *  Parsea el Documento XML con una plantilla XSLT concreta y lo vuelca a una salida
 * Esta forma de llamarla se usa para cuando el archivo XML esta instanciado en local
 *
 * @param  xmlDoc                   InputStream al Documento XML obtenido por Post
 * @param  strFicheroTrans          Fichero de transformacion XSLT concreto
 * @param  salida                   OutputStream de salida
 * @param  imprimir
 * @param  arcDrd
 * @param  hshParams                Parametros para la plantilla XSLT
 * @exception  Exception
 */
  public void parse(ByteArrayInputStream xmlDoc, String strFicheroTrans, OutputStream salida,
                    boolean imprimir, String arcDrd, HashMap hshParams) throws Exception;

  /**
   * Loads or builds the XML for a script. In jaxpv11 the first argument is the script file name
   * and the second the folder, and an empty folder builds the document from a business object.
   * Tran and Script do not follow that order, so match arguments by position, not by name.
   */
  public Document setXML(String Tran, String Script)throws Exception;

}
