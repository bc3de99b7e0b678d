package es.calteto.druida.util;

import java.io.FileOutputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class DruidaUtils {

  /**
   * Maps each language code to a map from message code to message text; filled once and reused by
   * every later call.
   */
  private static volatile HashMap _hmLiterales = null;

  public DruidaUtils() {
  }

  /**
   * Builds the translation table from the classpath resource idiomas.xml; synchronized so
   * concurrent first calls do not both parse it.
   */
  public static synchronized void drd30_GeneraTablaTraduccciones() throws Exception {

    if(_hmLiterales != null)
      return; //Si ya existe, la vuelve a utilizar

    // The table is filled in a local map and published only after parsing, so a parse failure
    // leaves it null and a later call builds it again.
    HashMap hmLiterales = new HashMap();

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    // External entities are switched off, so the file cannot pull content from outside the parsed
    // resource.
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder db = dbf.newDocumentBuilder();
    Document doc = db.parse(DruidaTokenizer.class.getClassLoader().getResourceAsStream("idiomas.xml"));

    NodeList listaIdiomas = doc.getElementsByTagName("IDIOMA"); // Lista de idiomas
    for(int i=0, tamano = listaIdiomas.getLength(); i<tamano; i++) {
      String idioma = ((Element)listaIdiomas.item(i)).getAttribute("xml:lang"); // Idioma en curso

      HashMap hmMensajesIdioma = new HashMap();
      Object mensajesIdioma = null;

      NodeList listaMensajesIdioma = ((Element)listaIdiomas.item(i)).getElementsByTagName("MENSAJE"); // Lista de Mensajes
      for(int j=0, tamanoLMI = listaMensajesIdioma.getLength(); j<tamanoLMI; j++) {
        String codigo = ((Element)listaMensajesIdioma.item(j)).getAttribute("CODIGO"); // Codigo del mensaje
        String mensaje = "";
        // An empty MENSAJE element maps to ""; only the first child node is read, so text split
        // across several nodes keeps just its first part.
        mensaje = ((listaMensajesIdioma.item(j)).getFirstChild() != null ? 
                   ((Text)((Element)listaMensajesIdioma.item(j)).getFirstChild()).getNodeValue() : "");
        // A duplicate CODIGO within one language keeps the last message; a duplicate IDIOMA
        // replaces the earlier language map.
        if (codigo != null)
          hmMensajesIdioma.put(codigo, mensaje);
      }
      mensajesIdioma = null;

      hmLiterales.put(idioma, hmMensajesIdioma);
    }
    listaIdiomas = null;
    _hmLiterales = hmLiterales;

    return;
  }

  /**
   * Replaces occurrences of oldvalue, at most as many times as the tokenizer counts pieces; a
   * match right at the end adds no piece, so "a,b," with "," yields 2 and both commas are
   * replaced.
   */
  public static String drd30_Reemplazar(String str, String oldvalue, String newvalue) throws Exception{

    int cuenta=0;
    int inicio=0;
    String subcadena1,subcadena2;

    DruidaTokenizer toke = new DruidaTokenizer(str,oldvalue);
    cuenta = toke.countTokens();

    int longitudOld = oldvalue.length();
    int longitudNew = newvalue.length();
    for(int i=0;i<cuenta;i++){

      inicio=str.indexOf(oldvalue,inicio);

      if (inicio != -1){
        subcadena1=str.substring(0,inicio);
        subcadena2=str.substring(inicio+longitudOld);
        str=subcadena1+newvalue+subcadena2;
        // Skipping past the inserted text keeps a newvalue that contains oldvalue from being
        // replaced again.
        inicio+=longitudNew;
      }
    }
    return str;
  }

  /**
   * Same replacement as drd30_Reemplazar, returning a new buffer; the passed buffer is left
   * unchanged.
   */
  public static StringBuffer drd30_Reemplazar_Buffer(StringBuffer str, String oldvalue, String newvalue) 
                                                                                                throws Exception {
    String str_new = str.toString();
    int cuenta=0;
    int inicio=0;
    String subcadena1,subcadena2;

    DruidaTokenizer toke = new DruidaTokenizer(str_new,oldvalue);
    cuenta = toke.countTokens();
    int longitudOld = oldvalue.length();
    int longitudNew = newvalue.length();
    for(int i=0;i<cuenta;i++){

      inicio = str_new.indexOf(oldvalue, inicio);

      if (inicio != -1) {
          subcadena1=str_new.substring(0,inicio);
          subcadena2=str_new.substring(inicio+longitudOld);
          str_new=subcadena1+newvalue+subcadena2;
          inicio+=longitudNew;
      }
    }
    return new StringBuffer(str_new);
  }

/**
 * Método que traduce los mensajes a traducir que contiene una aplicación.
 * Estos mensajes se leen desde un fichero XML (idiomas.xml) y se guardan en un 
 * {@link HashMap} para facilitar su uso.
 * @param sIdioma Idioma al que se quiere traducir un mensaje.
 * @param sCodigoMensaje Código del mensaje a traducir.
 * @return Mensaje traducido, o "-Idioma no definido" si no existe.
 */
  @SuppressWarnings("unchecked")
  public static String drd30_Traducir(String sIdioma, String sCodigoMensaje) throws Exception {

    // Builds the table on first use; a call never finds a null table afterwards.
    if(_hmLiterales == null)
      drd30_GeneraTablaTraduccciones();

    // A missing language and a missing code in a known language both give "-Idioma no definido".
    if((_hmLiterales.get(sIdioma) == null) || (((HashMap<String, String>)_hmLiterales.get(sIdioma)).get(sCodigoMensaje) == null))
      return "-Idioma no definido";
    return (String)(((HashMap)_hmLiterales.get(sIdioma)).get(sCodigoMensaje));
  }
  
  /**
   * Método que permite sacar mensajes de traza por un fichero.
   * @param mensaje Mensaje de traza que se quiere reflejar.
   * @return No hay retorno.
   */
  public static void traza(String mensaje) throws Exception {
	  // Opens the file without append, so each call overwrites the previous message; the
	  // stream is closed after writing.
	  FileOutputStream trz = new FileOutputStream("/var/opt/desa/kf4desa/logs/misalida.trz");
	  try {
	    trz.write(mensaje.getBytes());
	  } finally {
	    trz.close();
	  }
  }

}
