/*
 * Holds one trace mark with these details: the user and request that produced it, the kind of
 * object and back end involved, whether it opens or closes a sequence, and an exception literal.
 * It also keeps a start time supplied by the caller and a creation time taken in the constructor.
 * Plain getters return the raw codes, and each Traducido variant maps its code through chained
 * equals tests to a readable Spanish label. setTipoTraza is the only method that changes a mark
 * after construction, and choosing the stack trace type also turns the mark into an exception
 * mark.
 */
package es.calteto.druida.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class Marca {

  /**
   * Trace type codes stored in strTip and labelled by getTipoTrazaTraducido.
   */
  public static final String TRAZA_ARQUITECTURA = "ARQ";
  public static final String TRAZA_APLICACION   = "APL";
  public static final String TRAZA_DESARROLLO   = "DES";
  public static final String TRAZA_DATOS        = "DAT";
  public static final String TRAZA_PARAMETROS_ENTRADA = "PAR";
  public static final String TRAZA_PILA         = "PIL";
  public static final String TRAZA_PAGINAS      = "PAG";
  public static final String TRAZA_PESOS        = "PES";
  public static final String TRAZA_USUARIO      = "USU";
  public static final String TRAZA_TIEMPOS      = "TIE";
  public static final String TRAZA_NAVEGACION   = "NAV";

  /**
   * Object type codes stored in tObj and labelled by getTipoObjetoTraducido.
   */
  public static final String OBJETO_PRESENTACION = "OP";
  public static final String OBJETO_NEGOCIO      = "ON";
  public static final String OBJETO_SERVLET      = "SR";
  public static final String OBJETO_CONTEXTO     = "CT";
  public static final String OBJETO_DRBASE       = "BA";
  public static final String OBJETO_DOM          = "DO";
  public static final String OBJETO_PRESENTADOR  = "PS";
  public static final String OBJETO_SERVLET_GRAF = "GR";
  public static final String OBJETO_CANAL        = "CN";
  public static final String OBJETO_PAGINADO     = "PG";

  /**
   * Back end codes stored in tNeg; getTipoNegocioTraducido gives each one its own label.
   */
  public static final String NEGOCIO_NA               = "NA";
  public static final String NEGOCIO_PLSQL            = "PL";
  public static final String NEGOCIO_LDAP             = "LD";
  public static final String NEGOCIO_LDAP_CORPORATIVO = "LC";
  public static final String NEGOCIO_LDAP_COL         = "LL";
  public static final String NEGOCIO_JDBC             = "JD";
  public static final String NEGOCIO_TUXEDO           = "TX";
  public static final String NEGOCIO_OCS              = "OC";
  public static final String NEGOCIO_EXCALIBUR        = "EX";
  public static final String NEGOCIO_EJB              = "EJ";
  public static final String NEGOCIO_TAPON            = "TA";
  public static final String NEGOCIO_SBUILDER         = "SB";
  public static final String NEGOCIO_RPC              = "RP";
  public static final String NEGOCIO_SOAP             = "SO";
  public static final String NEGOCIO_MAIL             = "JM";
  public static final String NEGOCIO_MGU              = "MG";
  public static final String NEGOCIO_XML              = "XM";
  public static final String NEGOCIO_CICS             = "CI";
  public static final String NEGOCIO_TOL              = "TO";
  public static final String NEGOCIO_MLN              = "ML";
  public static final String NEGOCIO_SERVICIO_NA      = "SN";
  public static final String NEGOCIO_MQ               = "MQ";
  public static final String NEGOCIO_RBDP             = "RB";

  /**
   * Operation codes share the tNeg field and the getTipoNegocioTraducido method with the back end
   * codes above.
   */
  public static final String PARSE                    = "PA";
  public static final String REDIRECCION              = "RD";
  public static final String CARGA                    = "CA";
  public static final String TRANSFORMAR              = "TR";
  

  /**
   * These initial values are overwritten: both constructors assign every field except strTip, and
   * the shorter constructor also leaves strPar empty.
   */
  private String  rUser         = "--";
  private Date    fyh           = new Date();
  private Date    fyhi          = new Date();
  private String  tObj          = "--";
  private String  objAf         = "--";
  private String  tNeg          = "--";
  private String  tSecuencia    = "--";
  private String  esMarca       = "--";
  private String  strExcepcion  = "--";
  private HttpServletRequest mReq = null;
  private String  strAle        = "";
  private String  strPar        = "";
  /**
   * The trace type starts as architecture and changes only through setTipoTraza.
   */
  private String  strTip        = TRAZA_ARQUITECTURA;

  /**
   * fyh is taken at construction, so it records when the mark was created, while fyhi is the
   * caller's start time. The codes are stored as given, so a null code makes the matching
   * Traducido method throw NullPointerException at its equals call.
   */
  public Marca(Date fyhi, String Aleatorio, HttpServletRequest request, String user, String tObj,
               String objAf, String tNeg, String tSecuencia, String esMarca,
               String strExcepcion) {

    strAle        = Aleatorio;
    mReq          = request;
    rUser         = user;
    this.fyh      = new Date();
    this.fyhi     = fyhi;
    this.tObj     = tObj;
    this.objAf    = objAf;
    this.tNeg     = tNeg;
    this.tSecuencia    = tSecuencia;
    this.esMarca  = esMarca;
    this.strExcepcion = strExcepcion;
  }

  /**
   * Identical to the constructor above, but it also stores the parameter text that getParametros
   * returns.
   */
  public Marca(Date fyhi, String Aleatorio, HttpServletRequest request, String user, String tObj,
               String objAf, String tNeg, String tSecuencia, String esMarca,
               String strExcepcion, String strPar) {

    strAle        = Aleatorio;
    mReq          = request;
    rUser         = user;
    this.fyh      = new Date();
    this.fyhi     = fyhi;
    this.tObj     = tObj;
    this.objAf    = objAf;
    this.tNeg     = tNeg;
    this.tSecuencia    = tSecuencia;
    this.esMarca  = esMarca;
    this.strExcepcion = strExcepcion;
    this.strPar  = strPar;
  }

  /**
   * The quoted parts of the pattern are literal text, so the result is an attribute fragment of
   * the form c="dd/MM/yyyy" d="hh:mm:ss,SSS" with a space on each side. hh is the 12-hour clock,
   * so a time of 14:07:09.045 prints as 02:07:09,045, the same as the morning time. A new
   * formatter is built on each call because SimpleDateFormat instances are not thread-safe.
   */
  public String dameFecha(Date fyh) {
    String    first_part  = "";
    SimpleDateFormat sdf;
    sdf = new SimpleDateFormat(
            "' c=\"'dd/MM/yyyy'\" d=\"'hh:mm:ss,SSS'\" '");
    first_part = sdf.format(fyh);
    return first_part;
  }

  public String getAleatorio() {
    return strAle;
  }

  public String getEsMarca() {
    return esMarca;
  }

  /**
   * Only the exact value S counts as a trace; N and any other value give the exception label.
   */
  public String getEsMarcaTraducido() {
    String traduccion = "";
    if(esMarca.equals("S")) {
      traduccion = "TRAZA";
    } else {
      traduccion = "EXCEPCI\u00d3N";
    }
    return traduccion;
  }

  public Date getFechaYHora() {
    return fyh;
  }

  public Date getFechaYHoraInicial() {
    return fyhi;
  }

  /**
   * Elapsed milliseconds from the caller's start time to the creation time; a start 250 ms before
   * construction yields "250". Exception marks with esMarca N always report "0".
   */
  public String getFechayHoraTotal() {
    Long longitud = new Long(fyh.getTime() - fyhi.getTime());
    if (esMarca.equals("N"))
      longitud = new Long(0);
    return longitud.toString();
  }

  public String getLiteralExcepcion() {
    return strExcepcion;
  }

  public String getObjetoAfectado() {
    return objAf;
  }

  public String getParametros() {
    return strPar;
  }

  public HttpServletRequest getRequest() {
    return mReq;
  }

  /**
   * Both string timestamp getters go through dameFecha, so they differ only in which date they
   * format.
   */
  public String getStrFechaYHora() {
    return dameFecha(fyh);
  }

  public String getStrFechaYHoraInicial() {
    return dameFecha(fyhi);
  }

  public String getTipoNegocio() {
    return tNeg;
  }

  /**
   * Tests tNeg against each back end and operation code in turn; a code with no branch returns an
   * empty string.
   */
  public String getTipoNegocioTraducido() {
    String traduccion = "";
    if (tNeg.equals(NEGOCIO_NA))
      traduccion = "Servicio NA";
    else if (tNeg.equals(NEGOCIO_SERVICIO_NA))
      traduccion = "Servicio de Negocio NA";
    else if (tNeg.equals(NEGOCIO_LDAP))
      traduccion = "Servicio LDAP Gen\u00e9rico";
    else if (tNeg.equals(NEGOCIO_LDAP_CORPORATIVO))
      traduccion = "Servicio LDAP Corporativo Telef\u00f3nica";
    else if (tNeg.equals(NEGOCIO_LDAP_COL))
      traduccion = "Servicio LDAP Canal ON-LINE";
    else if (tNeg.equals(NEGOCIO_JDBC))
      traduccion = "Servicio JDBC";
    else if (tNeg.equals(NEGOCIO_TUXEDO))
      traduccion = "Servicio TUXEDO/BEA-JOLT";
    else if (tNeg.equals(NEGOCIO_OCS))
      traduccion = "Servicio OCS-GLOBAL";
    else if (tNeg.equals(NEGOCIO_PLSQL))
      traduccion = "Servicio PL/SQL";
    else if (tNeg.equals(NEGOCIO_EXCALIBUR))
      traduccion = "Servicio Excalibur";
    else if (tNeg.equals(NEGOCIO_EJB))
      traduccion = "Servicio EJB";
    else if (tNeg.equals(NEGOCIO_TAPON))
      traduccion = "Servicio TAPON";
    else if (tNeg.equals(NEGOCIO_SBUILDER))
      traduccion = "Servicio ServiceBuilder";
    else if (tNeg.equals(NEGOCIO_RPC))
      traduccion = "Servicio SOAP-RPC";
    else if (tNeg.equals(NEGOCIO_SOAP))
      traduccion = "Servicio SOAP-MESSAGE";
    else if (tNeg.equals(NEGOCIO_MAIL))
      traduccion = "Servicio JavaMAIL";
    else if (tNeg.equals(NEGOCIO_MGU))
      traduccion = "Servicio MARE-MGU";
    else if (tNeg.equals(NEGOCIO_XML))
      traduccion = "Servicio XML";
    else if (tNeg.equals(NEGOCIO_CICS))
      traduccion = "Servicio CICS";
    else if (tNeg.equals(NEGOCIO_TOL))
      traduccion = "Servicio TOL";
    else if (tNeg.equals(NEGOCIO_MLN))
      traduccion = "Servicio de Negocio";
    else if (tNeg.equals(NEGOCIO_MQ))
      traduccion = "Servicio NA-MQSeries";
    else if (tNeg.equals(NEGOCIO_RBDP))
      traduccion = "Servicio Iberia-RBDP";
    else if (tNeg.equals(PARSE))
      traduccion = "Parseo de XML";
    else if (tNeg.equals(REDIRECCION))
      traduccion = "Redirecci\u00f3n";
    else if (tNeg.equals(CARGA))
      traduccion = "Carga de XML";
    else if (tNeg.equals(TRANSFORMAR))
      traduccion = "Funci\u00f3n TRANSFORMAR";

    return traduccion;
  }

  public String getTipoObjeto() {
    return tObj;
  }

  /**
   * Ten object codes have labels; any other code returns an empty string.
   */
  public String getTipoObjetoTraducido() {
    String traduccion = "";
    if (tObj.equals(OBJETO_PRESENTACION))
      traduccion = "Objeto de Presentaci\u00f3n";
    else if (tObj.equals(OBJETO_NEGOCIO))
      traduccion = "Objeto de Negocio (CONECTOR)";
    else if (tObj.equals(OBJETO_SERVLET))
      traduccion = "DruidaServlet";
    else if (tObj.equals(OBJETO_CONTEXTO))
      traduccion = "Acceso al Contexto";
    else if (tObj.equals(OBJETO_DRBASE))
      traduccion = "DruidaBase";
    else if (tObj.equals(OBJETO_DOM))
      traduccion = "DOMManager";
    else if (tObj.equals(OBJETO_PRESENTADOR))
      traduccion = "Objeto PRESENTADOR";
    else if (tObj.equals(OBJETO_SERVLET_GRAF))
      traduccion = "DruidaSrvChart";
    else if (tObj.equals(OBJETO_CANAL))
      traduccion = "Objeto Canal";
    else if (tObj.equals(OBJETO_PAGINADO))
      traduccion = "Objeto Paginado";

    return traduccion;
  }

  public String getTipoSecuencia() {
    return tSecuencia;
  }

  public String getTipoSecuenciaTraducido() {
    String traduccion = "";
    if(tSecuencia.equals("I")) {
      traduccion = "Inicio de secuencia";
    } else if(tSecuencia.equals("F")) {
      traduccion = "Fin de secuencia";
    }
    return traduccion;
  }

  public String getTipoTraza() {
    return strTip;
  }

  /**
   * TRAZA_USUARIO has no branch, so it falls through to an empty string like any unknown code.
   */
  public String getTipoTrazaTraducido() {
    String traduccion = "";
    if (strTip.equals(TRAZA_ARQUITECTURA))
      traduccion = "ARQUITECTURA";
    else if (strTip.equals(TRAZA_APLICACION))
      traduccion = "APLICACION";
    else if (strTip.equals(TRAZA_DESARROLLO))
      traduccion = "DESARROLLO";
    else if (strTip.equals(TRAZA_DATOS))
      traduccion = "DATOS";
    else if (strTip.equals(TRAZA_PARAMETROS_ENTRADA))
      traduccion = "PARAMETROS";
    else if (strTip.equals(TRAZA_PILA))
      traduccion = "STACKTRACE";
    else if (strTip.equals(TRAZA_PAGINAS))
      traduccion = "PAGINA SIN PARSEO";
    else if (strTip.equals(TRAZA_PESOS))
      traduccion = "PESOS DE LAS P\u00c1GINAS";
    else if (strTip.equals(TRAZA_TIEMPOS))
      traduccion = "TIEMPOS TOTALES";
    else if (strTip.equals(TRAZA_NAVEGACION))
      traduccion = "REDES DE NAVEGACI\u00d3N";

    return traduccion;
  }

  public String getUsuario() {
    return rUser;
  }

  /**
   * The new type is stored before it is compared, so a null argument is kept and then throws
   * NullPointerException. Choosing TRAZA_PILA also forces esMarca to N, after which
   * getEsMarcaTraducido returns the exception label and getFechayHoraTotal returns "0". No method
   * sets it back to S.
   */
  public void setTipoTraza(String strTip) {
    this.strTip = strTip;
    if (strTip.equals(TRAZA_PILA))
      this.esMarca = "N";
  }

}
