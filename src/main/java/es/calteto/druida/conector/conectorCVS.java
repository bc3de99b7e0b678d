/*
 * Runs `cvs history` through /bin/sh for one module and turns each line of its output into a ROW
 * of CAMPO elements under a new ROWSET element of the supplied DOM document. LanzaServicio gathers
 * the command options (module, user, date, change types, repository root) from the positional
 * input values, which trama fields may override. EjecutaCVS then builds the shell command, starts
 * the process, passes its standard output to ObtenerCVS and reads the error stream afterwards.
 * Every field value goes through generaObjetoCampo, which either appends it to a delimited file or
 * stores it in the element as a VALOR attribute or a text node. The separator and the first-item
 * flag are instance state shared by generaObjetoCampo and generaFinLinea, so values must be
 * written row by row, in order.
 */
package es.calteto.druida.conector;

import es.calteto.druida.Contexto;
import es.calteto.druida.base.ConectorBase;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class conectorCVS implements ConectorBase {
  private String NombreServicio;
  private Vector CamposEntrada;
  private Vector CamposSalida;
  private Vector Total;
  private Vector CamposTrama;
  private boolean hayMas = true;
  /**
   * Separator for the generated file. It is resolved from the document's FICHERO elements when the
   * first value is written and is then kept for the life of the instance, even across later
   * LanzaServicio calls.
   */
  private String strSeparadorItem = null;
  /**
   * True while the next value written is the first on its output line, so no separator goes before
   * it; generaFinLinea sets it back to true after each row.
   */
  private boolean esElPrimero = true;
  /**
   * Repository root passed to cvs -d. It starts empty, is replaced by the CVS.CVSROOT property
   * when that can be read, and is replaced again by a "cvsroot" input value when one is given.
   */
  private String cvsroot = "";
  
  public conectorCVS() {
    NombreServicio = "";
  }

  public Object LanzaServicio(
    Propiedades props,
    Vector vAux,
    Document doc,
    Vector vCampos,
    String strMatriz,
    boolean bIgnoraCampoSQL,
    boolean bCuentaTotal,
    HttpServletRequest oRequest) throws Exception {
      String strUsuario = "";
      String strModulo = "";
      String strFecha = "";
      boolean bAdd = false;
      boolean bModificado = false;
      boolean bBorrado = false;
      int iNumeroTramas = 0;
      int      iTopePeticiones = 0;
      int itPeticiones = 0;
      boolean bUltima = false;

      Object ObjResultado = null;


     // Because this is an instance field, a failed property read keeps whatever value the field
     // already holds from an earlier call.
     try {
      cvsroot=Contexto.getPropiedad("CVS.CVSROOT");
    } catch (Exception e1) {
      //se queda la ruta por defecto (vacia)
    }

      NombreServicio = props.getNombreServicio();
      CamposEntrada = new Vector();
      CamposEntrada = props.getCamposEntrada();
      CamposSalida = new Vector();
      CamposSalida = props.getCamposSalida();

      // Trama fields come from the caller's vector when one is given, otherwise from the service
      // properties; they only supply override values for the input fields below.
      if (vCampos!=null) {
        CamposTrama = new Vector();
        CamposTrama = vCampos;
      } else {
        CamposTrama = new Vector();
        CamposTrama = props.getCamposTrama();
      }

      Element docElement = null;
    
      docElement = doc.createElement("ROWSET");
      int nCamposEntrada;

      nCamposEntrada = CamposEntrada.size();
      DruidaCampo campoEntrada=null;
      DruidaCampo campoTrama=null;
      Object valorCampo;

      //Obtienen los valores de entrada para el comando CVS
      try {
          // Values are matched to field definitions by position: vAux element i belongs to
          // CamposEntrada element i, so vAux needs at least as many elements as there are input
          // fields.
          for (int i=0;i<nCamposEntrada;i++) {
            try{
              campoEntrada = new DruidaCampo();
              campoEntrada = (DruidaCampo)CamposEntrada.elementAt(i);
              valorCampo = vAux.elementAt(i);

                //Comprobar que no vienen tramados
                int nCamposTrama = CamposTrama.size();
                // A trama field with the same name and a non-null condition value replaces the
                // positional value; when several match, the last one in the vector wins.
                for (int j=0;j<nCamposTrama;j++){
                  campoTrama = (DruidaCampo)CamposTrama.elementAt(j);
                  if (campoEntrada.getNombre().equals(campoTrama.getNombre())){
                    if (campoTrama.getValorCondicion()!=null) {
                      valorCampo = campoTrama.getValorCondicion();
                    }
                  }
                }

              // An empty string counts as null for non-STRING fields, and the text "null" counts
              // as null for any type; a null value on a mandatory field aborts the whole call with
              // an exception.
              if (valorCampo!=null && valorCampo.toString().length()==0 &&
                  !campoEntrada.getTipo().equals("STRING") ) {
                valorCampo = null;
              }

              if (valorCampo!=null && valorCampo.toString().equals("null")) {
                valorCampo = null;
              }

              if (valorCampo == null) {
                if (campoEntrada.getObligatorio()) {
                  throw new Exception("Al campo " + campoEntrada.getNombre() +
                                      " no se le puede asignar un valor nulo " +
                                      "porque es un campo obligatorio");
                }
              } else {
                // Only STRING fields are used, and only the listed names become command options.
                // Flags are true only for exactly "S", so add="S" with borrado="N" gives bAdd true
                // and bBorrado false. Other names are ignored.
                if (campoEntrada.getTipo().equals("STRING")){
                  try{
                      if (campoEntrada.getNombre().equals("modulo")){
                        strModulo = valorCampo.toString()==null?"":valorCampo.toString();
                      } else if (campoEntrada.getNombre().equals("usuario")){
                        strUsuario = valorCampo.toString()==null?"":valorCampo.toString();
                      } else if (campoEntrada.getNombre().equals("fecha")){
                        strFecha = valorCampo.toString()==null?"":valorCampo.toString();
                      } else if (campoEntrada.getNombre().equals("add")){
                        bAdd = (valorCampo.toString().equals("S"))?true:false;
                      } else if (campoEntrada.getNombre().equals("modificado")){
                        bModificado = (valorCampo.toString().equals("S"))?true:false;
                      } else if (campoEntrada.getNombre().equals("borrado")){
                        bBorrado = (valorCampo.toString().equals("S"))?true:false;
                      } else if (campoEntrada.getNombre().equals("ultima")){
                        bUltima = (valorCampo.toString().equals("S"))?true:false;
                      } else if (campoEntrada.getNombre().equals("cvsroot")){
                        cvsroot = valorCampo.toString()==null?"":valorCampo.toString();
                      }
                  } catch (Exception ePar) {
                    throw new Exception("El conector espera que al CAMPO " +
                    campoEntrada.getNombre() + " se le asigne un valor de tipo " +
                    campoEntrada.getTipo());
                  }
                }
              }

          } finally {
            valorCampo = null;
          }
        } // Fin for valores de entrada

        // The same properties object is passed twice: once for building fields, once as the
        // general properties that decide whether a file is generated.
        ObjResultado=EjecutaCVS(docElement,props,doc,cvsroot, strUsuario, strModulo, strFecha,
                                        bAdd, bModificado, bBorrado, bUltima);

      } catch(Exception exc) {
        throw exc;
      }

      return ObjResultado;

  }

  /**
   * Each line other than "No records selected." must hold at least ten space-separated tokens,
   * otherwise nextToken throws. Tokens are read in order and any beyond the tenth are ignored. Row
   * IDs count from 0 over accepted lines only.
   */
  private Element ObtenerCVS(InputStream RS,
                            Element eRowset,
                            Propiedades props,
                            Document doc,
                            Propiedades pPropiedadesGen) throws Exception {
    String linea = null;
    
    StringBuffer sb = new StringBuffer();
    Element eRow = null;
    
    int iFila = 0;
    String strEstado ;
    String strFecha ;
    String strHora ;
    String strHoraSegundos ;
    String strUsuario ;
    String strVersion ;
    String strModulo ;
    String strRuta ;
    String strGuiones ;
    String strPath ;

    BufferedReader br = new BufferedReader(new InputStreamReader(RS));

    while ((linea = br.readLine()) != null) {
      if (!linea.equals("No records selected.")) {
        StringTokenizer stk = new StringTokenizer(linea, " ");
        int numT = stk.countTokens();

        strEstado = stk.nextToken();
        strFecha = stk.nextToken();
        strHora = stk.nextToken();
        strHoraSegundos = stk.nextToken();
        strUsuario = stk.nextToken();
        strVersion = stk.nextToken();
        strModulo = stk.nextToken();
        strRuta = stk.nextToken();
        strGuiones = stk.nextToken();
        strPath = stk.nextToken();

        eRow = doc.createElement("ROW");
        eRow.setAttribute("ID", Integer.toString(iFila));
        eRowset.appendChild(eRow);

        // The order of these calls sets the column order in a generated file. It differs from
        // token order: "segundos" is written after "modulo", not after "hora".
        eRow.appendChild(crearCampo("estado",
                                     "STRING",
                                     strEstado,
                                     props,
                                     doc));

        // The date token is parsed as yyyy-MM-dd and written as dd/MM/yyyy; a token that does not
        // parse throws ParseException and aborts the read.
        eRow.appendChild(crearCampo("fecha",
                                     "STRING",
                                     FormateaFecha(strFecha,"yyyy-MM-dd","dd/MM/yyyy"),
                                     props,
                                     doc));

        eRow.appendChild(crearCampo("hora",
                                     "STRING",
                                     strHora,
                                     props,
                                     doc));

        eRow.appendChild(crearCampo("usuario",
                                     "STRING",
                                     strUsuario,
                                     props,
                                     doc));

        eRow.appendChild(crearCampo("version",
                                     "STRING",
                                     strVersion,
                                     props,
                                     doc));

        eRow.appendChild(crearCampo("modulo",
                                     "STRING",
                                     strModulo,
                                     props,
                                     doc));

        eRow.appendChild(crearCampo("segundos",
                                     "STRING",
                                     strHoraSegundos,
                                     props,
                                     doc));

        eRow.appendChild(crearCampo("ruta",
                                     "STRING",
                                     strRuta,
                                     props,
                                     doc));

        eRow.appendChild(crearCampo("guiones",
                                     "STRING",
                                     strGuiones,
                                     props,
                                     doc));

        eRow.appendChild(crearCampo("path",
                                     "STRING",
                                     strPath,
                                     props,
                                     doc));

        strEstado = null;
        strFecha = null;
        strHora = null;
        strHoraSegundos = null;
        strUsuario = null;
        strVersion = null;
        strModulo = null;
        strRuta = null;
        strGuiones = null;
        strPath = null;

        iFila++;

        // In file mode the ten values of the row have already been appended, so the row is closed
        // with a line end here.
        if (pPropiedadesGen.getGeneraFichero()!=null) {
          generaFinLinea(pPropiedadesGen);
        }
      }
    }

    return eRowset;
  }

   /**
   * Obtiene la salida de error del CVS.
   */
  private StringBuffer ObtenerErrorCVS(InputStream RS)
    throws IOException {
      String linea;
      // Lines are collected whole, each followed by "\n"; the result becomes the exception message
      // when cvs exits with a nonzero status.
      StringBuffer sb = new StringBuffer();
      BufferedReader br = new BufferedReader(new InputStreamReader(RS));

      while ((linea = br.readLine()) != null)
        sb.append(linea + "\n");

      return sb;
    }

  /**
   * Crea un campo.
   */
  private Element crearCampo(String nombre,
                             String tipo,
                             String valor,
                             Propiedades props,
                             Document doc)
    throws Exception {
      // In file mode generaObjetoCampo writes the value to the file, so the returned element then
      // carries only NOMBRE and TIPO.
      Element eCampo = doc.createElement("CAMPO");

      eCampo.setAttribute("NOMBRE", nombre);
      eCampo.setAttribute("TIPO", tipo);

      generaObjetoCampo(props, eCampo, valor,doc);

      return eCampo;
    }

  /**
   * Appends CRLF to the file named by the properties, in the directory given by
   * Contexto.getPropiedad("TMP","UPLOAD"), and resets esElPrimero so the next row's first value
   * gets no leading separator.
   */
  private void generaFinLinea(Propiedades props) throws Exception{
      FileOutputStream fileout = new FileOutputStream(Contexto.getPropiedad("TMP",
                                 "UPLOAD") +  "/" + props.getGeneraFichero(),true);
      //Ponemos el final de linea
      fileout.write("\r\n".getBytes());

      fileout.flush();
      fileout.close();
      esElPrimero = true;
  }

  /**
   * Three modes: a file name in the properties means the value is appended to that file; otherwise
   * version 1.0 stores it as a VALOR attribute, and any other version appends a text node.
   */
  private void generaObjetoCampo(Propiedades props, Element eCampo, String sValor,Document doc) throws Exception{
      if(props.getGeneraFichero()!=null) {
        if (strSeparadorItem==null) {
          NodeList listaNodos = doc.getElementsByTagName("FICHERO");
          int longi = listaNodos.getLength();
          // Every FICHERO element is read and the last one's separador attribute wins; "TAB"
          // becomes a tab character. With no FICHERO elements, or an empty attribute, the comma is
          // used.
          for (int i=0;i<longi;i++) {
            strSeparadorItem = ((Element)listaNodos.item(i)).getAttribute("separador");
            if (strSeparadorItem!=null && strSeparadorItem.equals("TAB")) {
              strSeparadorItem = "\t";
            }
          }
          if (strSeparadorItem==null || strSeparadorItem.length()==0) {
            strSeparadorItem = ",";
          }
        }
        // The file is opened in append mode and closed again for every single value.
        FileOutputStream fileout = new FileOutputStream(Contexto.getPropiedad("TMP",
                                      "UPLOAD") +  "/" + props.getGeneraFichero(),true);
        // With a comma separator, values "a" then "b" on one row are written as "a,b".
        if (!esElPrimero) {
          sValor = strSeparadorItem+sValor;
        }

        esElPrimero = false;

        fileout.write(sValor.getBytes());

        fileout.flush();
        fileout.close();
      } else if(props.getVersion() == 1.0) {
        NamedNodeMap pos = eCampo.getAttributes();
        Attr valor = doc.createAttribute("VALOR");
        valor.setValue(sValor);
        pos.setNamedItem(valor);
      } else {
        Text valor;
        valor = doc.createTextNode(sValor);
        eCampo.appendChild(valor);
      }

  }

  /**
   * Always reports that no further batch exists; all history rows are returned by one
   * LanzaServicio call.
   */
  public boolean hayMas() {
    return false;
  }

  public String getIndice() {
    return null;
  }

  public Vector getVectorTramado() throws Exception{
    return CamposTrama;
  }

  /**
   * Parses the trimmed text with the input pattern and formats it with the output pattern.
   * SimpleDateFormat is lenient by default, so out-of-range day or month numbers roll over instead
   * of failing.
   */
  private String FormateaFecha(String fecha, String formatoentrada, String formatosalida) throws ParseException {
    String strFecha = "";
    DateFormat fechaSalida = new SimpleDateFormat(formatosalida);
    DateFormat fechaEntrada = null;
    Date date = null;

    fechaEntrada = new SimpleDateFormat(formatoentrada);
    date = fechaEntrada.parse(fecha.trim());
    strFecha = fechaSalida.format(date);
    return strFecha;
  }

  // Encierra el valor entre comillas simples para que el shell no lo interprete
  private String entreComillas(String valor) {
    // Null and empty values are returned unchanged, so an empty module adds nothing after the
    // trailing space.
    if (valor == null || valor.length() == 0) {
      return valor;
    }
    // Each embedded quote closes the quoted text, adds an escaped quote and reopens it: ab'c
    // becomes 'ab'\''c'.
    return "'" + valor.replace("'", "'\\''") + "'";
  }

  /**
   * Builds and runs `cvs -d <root>/ history <options> <module>`. For root /r, user u, module m and
   * only modificado set, the command is "cvs -d '/r'/ history -x M -u 'u' 'm'".
   */
  private Element EjecutaCVS(Element eRowset,
                                 Propiedades props,
                                 Document doc,
                                 String pRaiz,
                                 String pUsuario,
                                 String pModulo,
                                 String pFecha,
                                 boolean pAdd,
                                 boolean pModificado,
                                 boolean pBorrado,
                                 boolean pUltima) throws Exception {
      Process p = null;
      InputStream RS = null;
      int err = 1;
      String strErr = null;
      String strRuta = null;
      String[] cmd = new String[3];
      StringBuffer sb = null;
      int iValCod = 0;
      // The command is a single string run by /bin/sh -c, so the shell interprets it; this is why
      // user, module and root are quoted.
      cmd[0] = "/bin/sh";
      cmd[1] = "-c";

      StringBuffer sbOpciones = new StringBuffer("");

      // With no change type selected, -c is used; otherwise -x is followed by the letters A, M and
      // R in that fixed order, so add plus borrado gives "-x AR".
      if ((!pAdd)&&
          (!pModificado)&&
          (!pBorrado)){
        sbOpciones.append(" -c ");
      } else {
        sbOpciones.append(" -x ");
        if (pAdd){
          sbOpciones.append("A");
        }
        if (pModificado){
          sbOpciones.append("M");
        }
        if (pBorrado){
          sbOpciones.append("R");
        }
      }

      if (pUltima){
        sbOpciones.append(" -l ");
      }

      // pUsuario is never null here because LanzaServicio starts it as ""; an empty user selects
      // -a instead of -u.
      if (!pUsuario.equals("")){
        sbOpciones.append(" -u ");
        sbOpciones.append(entreComillas(pUsuario));
      } else {
        sbOpciones.append(" -a ");
      }

      if (!pFecha.equals("")){
        sbOpciones.append(" -D ");
        // The date is turned from dd/MM/yyyy into yyyy-MM-dd, and the formatted result is made
        // only of the pattern's digits and dashes, so it is left unquoted.
        sbOpciones.append(FormateaFecha(pFecha, "dd/MM/yyyy", "yyyy-MM-dd"));
      }

      sbOpciones.append(" ");
      sbOpciones.append(entreComillas(pModulo));


      StringBuffer sbCVS = new StringBuffer("cvs ");

      sbCVS.append("-d ");
      sbCVS.append(entreComillas(pRaiz));
      // The slash is added outside the quotes and the shell joins it to the root: '/r'/ becomes
      // /r/. An empty root gives "-d /".
      sbCVS.append("/");

      sbCVS.append(" history");
      sbCVS.append(sbOpciones.toString());

      cmd[2] = sbCVS.toString();

      p = Runtime.getRuntime().exec(cmd);

      RS = (InputStream) p.getInputStream();

      // Standard output is read to the end first, then the error stream, and only after that does
      // the code wait for the exit status.
      eRowset = ObtenerCVS(RS,eRowset,props,doc,props);

      sb = ObtenerErrorCVS(p.getErrorStream());

      p.waitFor();

      err = p.exitValue();

      p.destroy();

      // On a nonzero exit the rows already built are discarded and the error text is thrown.
      if (err != 0) {
        throw new Exception(sb.toString());
      }

      return eRowset;
  }

}
